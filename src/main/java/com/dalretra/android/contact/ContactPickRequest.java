/*
 * Carries one contact pick: its listener, string params the caller stores and copies back out, and
 * the phone number ContactManager writes into result before calling the listener.
 */
package com.dalretra.android.contact;

import java.util.Hashtable;

/**
 * One contact pick: the caller's parameters go along with it and come back with the picked
 * phone number.
 */
public final class ContactPickRequest {
	final ContactPickListener listener;
	private final Hashtable params = new Hashtable();
	/**
	 * Package-private so ContactManager can fill it; null until then, which isCancelled reports.
	 */
	String result;

	public ContactPickRequest(ContactPickListener listener) {
		this.listener = listener;
	}

	public final void putParam(String key, String value) {
		params.put(key, value);
	}

	/** True while no contact has come back for this request. */
	public final boolean isCancelled() {
		return result == null;
	}

	public final void copyParams(Hashtable target) {
		target.putAll(params);
	}

	/** The picked contact's phone number ("" when it has none). */
	public final String getResult() {
		return result;
	}
}
