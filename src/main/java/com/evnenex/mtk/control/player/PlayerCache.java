/*
 * Keeps up to 50 urls, each with two integers, in a doubly linked most-recently-used list, and
 * persists them as one string in an EvnenexCache store. findOrAdd moves a known url to the head,
 * or inserts a new one at the head and reuses the tail node when full, then saves. load parses the
 * stored string and appends the entries in order through addEntry. save writes from head to tail,
 * so a later load rebuilds the same order.
 */
package com.evnenex.mtk.control.player;

import com.evnenex.cache.EvnenexCache;
import com.evnenex.config.Logger;

public final class PlayerCache {

	private Logger log = Logger.forClass(this.getClass());
	
	private final String separator = "|";
	private final String itemSeparator = "@";
	
	private EvnenexCache store = null;
	
	CacheEntry head = null;
	int size = 0;	
	
	public PlayerCache() {
		store = new EvnenexCache("__player_list__"); 
	}

	/**
	 * Appends at the tail by walking the whole list. Once size reaches 50, the entry is ignored.
	 */
	private void addEntry(String url, int abend, int ntime) {
		{
			if (size < 50) {
				CacheEntry item = new CacheEntry(this);
				item.url = url;
				item.abend = abend;
				item.ntime = ntime;
				
				item.prev = null;
				item.next = null;
				size++;
				if (head == null) {
					head = item;
				} else {
					CacheEntry iterator = head;
					for (; iterator.next != null; iterator = iterator.next);
					iterator.next = item;
					item.prev = iterator;
				}
			}
			return;
		}		
	}
	
	// Moves a known url to the front and returns it; otherwise inserts it at the
	// front (reusing the last entry when full), saves the list and returns null.
	public final CacheEntry findOrAdd(String url) {
		CacheEntry ret = null;
		CacheEntry item = head;
		for (; item != null; item = item.next) {
			if (item.url.compareTo(url) == 0) {
				if (item != head) {
					if (item.prev != null) {
						item.prev.next = item.next;
					}
					if (item.next != null) {
						item.next.prev = item.prev;
					}
					item.prev = null;
					item.next = head;
					head.prev = item;
					head = item;
				}
				ret = head; 
				break;
			}
		}
		if (ret == null) {
			if (size >= 50) {
				// full
				item = head;
				// The tail node is reused, and its prev is non-null because a full list has more
				// than one node.
				for (; item.next != null; item = item.next);
				item.url = url;
				item.abend = 0;
				item.ntime = 0;
				item.prev.next = null;
				item.prev = null;
				item.next = head;
				head.prev = item;
				head = item;
				size = 50;
			} else {
				item = new CacheEntry(this);
				item.url = url;
				item.abend = 0;
				item.ntime = 0;
				item.prev = null;
				item.next = null;
				size++;
				item.next = head;
				if (head != null) {
					head.prev = item;
				}
				head = item;
			}
			// Only inserts are saved here, so a reordering caused by a hit is stored on the next
			// insert or explicit save.
			save();
			ret = null;
		}
		return ret;
	}
	
	final void load() {
		if (store.getCount() == 0) {
			return ;
		}
		String str = store.getString("__player_list_key__");
		int offset = 0;
		if (str != null) {
			String url = null;
			int abend = 0;
			int ntime = 0;
			// addEntry stops adding at 50, so any further segments are parsed and then dropped.
			while (size <= 50 && offset < str.length()) {
				int end = str.indexOf(separator, offset);
				String ustr;
				if (end != -1) {
					ustr = str.substring(offset, end);
					offset = end + 1;
				} else {
					ustr = str.substring(offset);
					offset = str.length();
				}
				
				if (ustr != null) {
					end = ustr.indexOf(itemSeparator);
					if (end != -1) {
						url = ustr.substring(0, end);
						// For example, the segment "u@3@1200" gives url u, abend 3 and ntime 1200.
						int secondEnd = ustr.indexOf(itemSeparator, end + 1);
						if (secondEnd != -1) {
							abend = Integer.valueOf(ustr.substring(end + 1, secondEnd));
							ntime = Integer.valueOf(ustr.substring(secondEnd + 1));
						}
					}
				}
				
				// ntime is logged divided by 1000 as seconds, so 1200 is shown as 1s.
				log.debug("append player list : url=" + url + ",abend=" + abend + ",ntime=" + ntime / 1000 + "s");
				addEntry(url, abend, ntime);
			}
		}
	}
	
	// Stored as url@abend@ntime entries joined by '|'.
	public final synchronized void save() {
		CacheEntry last = head;
		
		StringBuilder sb = new StringBuilder();
		while (last != null) {
			sb.append(last.url).append(itemSeparator).append(last.abend).append(itemSeparator).append(last.ntime);
			last = last.next;
			sb.append(separator);
		}
		// An empty list writes nothing, so any previously stored string is left in place.
		if (sb.length() > 0) {
			// Drops the trailing separator added after the last entry.
			String str = sb.substring(0, sb.length() - 1);
			store.putString("__player_list_key__", str);
		}
	}	

}
