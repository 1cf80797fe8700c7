/*
 * Carries one contact pick whose answer is a name and a photo. The caller stores string extras and
 * later copies them into its own table with readExtras. ContactManager calls deliver, which stores
 * the contact and then calls the listener.
 */
package com.dalretra.android.contacts;

import app.device.BitmapImage;

import java.util.Hashtable;

/**
 * One contact pick for a field that shows the contact: the caller's extras go along with it and
 * come back with the picked name and photo.
 */
public final class ContactRequest {
	private final ContactListener listener;
	private final Hashtable extras = new Hashtable();
	private String displayName;
	private BitmapImage image;

	public ContactRequest(ContactListener listener) {
		this.listener = listener;
	}

	public final void putExtra(String key, String value) {
		extras.put(key, value);
	}

	/** True while no contact has come back for this request. */
	public final boolean isCancelled() {
		// A null name counts as cancelled even after deliver, so a contact delivered without a
		// name reads as cancelled.
		return displayName == null;
	}

	public final void readExtras(Hashtable target) {
		target.putAll(extras);
	}

	public final String getDisplayName() {
		return displayName;
	}

	/** The contact's photo, or null when it has none. */
	public final BitmapImage getImage() {
		return image;
	}

	/** Called by ContactManager with the picked contact. */
	public final void deliver(String name, BitmapImage photo) {
		// Both fields are set before the listener runs, so the getters return this contact inside
		// the callback.
		displayName = name;
		image = photo;
		listener.onContactResult(this);
	}
}
