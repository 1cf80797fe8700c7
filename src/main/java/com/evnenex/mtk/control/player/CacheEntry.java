/*
 * A doubly linked list node for PlayerCache, holding a url and two integers saved with it.
 */
package com.evnenex.mtk.control.player;

public final class CacheEntry {

	final PlayerCache owner;
	String url;
	int abend;
	int ntime;
	CacheEntry prev;
	CacheEntry next;
	
	public CacheEntry(PlayerCache own) {
		owner = own;
		url = null;
		abend = 0;
		ntime = -1;
		prev = null;
		next = null;
	}
}
