/*
 * Keeps one LogBuffer per event code in a lazily created static singleton. recordEvent creates the
 * map and the buffer on first use and adds entries to it. postEvent flushes a buffer and asks
 * MainCanvas to repaint, but leaves the buffer registered. endEvent disposes of the buffer and
 * drops it. Nothing is synchronized, so all calls must come from one thread.
 */
package com.evnenex.mtk;

import com.evnenex.MainCanvas;
import com.evnenex.config.Logger;
import com.evnenex.core2.LogBuffer;

import java.util.HashMap;

/**
 * A simple and non-Thread-Safe Event Manager.
 * 
 * 
 */
public final class EventManager {
	/**
	 * Singleton object instance.
	 */
	private static EventManager instance;

	/**
	 * the hash map to store events log buffer, the value is a
	 * {@link LogBuffer} object, and the key is the event code.
	 */
	private HashMap events;

	private Logger logger = Logger.forTag("SingleEventManager");

	/**
	 * Creates a new <CODE>EventManager</CODE> instance.
	 */
	private EventManager() {
	}

	/**
	 * Gets singleton object instance.
	 * 
	 * @return singleton object instance.
	 */
	private static EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}

		return instance;
	}

	/**
	 * Removes record when app event is finished.
	 */
	public static void endEvent(String eventCode) {
		EventManager manager = getInstance();

		if (eventCode != null && manager.events != null) {
			LogBuffer bf = (LogBuffer) manager.events.get(eventCode);

			// Unknown codes are ignored; the buffer is disposed before removal, and a later
			// recordEvent with the same code starts a fresh buffer.
			if (bf != null) {
				bf.dispose();
				manager.events.remove(eventCode);
			}
		}
	}

	/**
	 * Records a key-value pair. Nothing is recorded if
	 * <CODE>eventCode</CODE> or <CODE>entryKey</CODE> is null or
	 * <CODE>entryValue</CODE> is 0.
	 * 
	 * @param eventCode
	 *            record event code.
	 * @param entryKey
	 *            key of this data item.
	 * @param entryValue
	 *            value of this data item.
	 */
	public static void recordEvent(String eventCode, String entryKey,
			int entryValue) {
		EventManager manager = getInstance();

		if (eventCode != null && entryKey != null && entryValue != 0) {
			if (manager.events == null) {
				manager.events = new HashMap();
			}
			// Entries for one code accumulate in the same buffer across calls until endEvent
			// removes it.
			LogBuffer bf = (LogBuffer) manager.events.get(eventCode);
			if (bf == null) {
				bf = new LogBuffer(eventCode);

				manager.events.put(eventCode, bf);
			}
			bf.addEntry(entryKey, entryValue);
		}
	}

	/**
	 * Flushes the recorded entries of a single event immediately.
	 * 
	 * @param eventCode
	 *            event code.
	 */
	public static void postEvent(String eventCode) {
		EventManager manager = getInstance();

		manager.logger.debug(" Try to postSingleEvent " + eventCode);

		if (eventCode != null && manager.events != null) {
			LogBuffer bf = (LogBuffer) manager.events.get(eventCode);
			// The buffer is flushed but stays in the map, so later entries for this code keep
			// going into the same buffer.
			if (bf != null) {
				bf.flush();
				manager.logger.debug(" postSingleEvent " + eventCode
						+ " success!");

				MainCanvas.requestRepaint();
			}
		}
	}

}
