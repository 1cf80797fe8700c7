/*
 * Sends a contact pick back to whoever asked for it. A caller stores its request with setRequest
 * and starts the picker from createPickIntent under PICK_REQUEST. When the result arrives,
 * onContactPicked takes the pending request and clears it. A ContactPickRequest then gets the
 * phone number; a ContactRequest gets the name and the photo found for that number. Only one
 * request waits at a time: a second setRequest replaces the first, which then never hears back.
 */
package com.dalretra.android.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.device.BitmapImage;
import com.dalretra.android.GameActivity;
import com.dalretra.android.contacts.ContactRequest;

import java.io.InputStream;

/**
 * Holds the one contact pick under way (a ContactPickRequest or a contacts.ContactRequest) and
 * hands it the contact that GameActivity reads from the pick result (request code 2003).
 */
public final class ContactManager {
	/** Request code the pick activity is started with; GameActivity.onActivityResult answers it. */
	public static final int PICK_REQUEST = 2003;

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static ContactManager instance = null;

	/**
	 * Holds either request type, or null when nothing waits; Object because the two types share no
	 * base.
	 */
	private Object pending = null;

	public static synchronized ContactManager getInstance() {
		if (instance == null) {
			instance = new ContactManager();
		}
		return instance;
	}

	/** The intent that lets the user pick one contact. */
	public static Intent createPickIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	public final boolean isAvailable() {
		Context context = GameActivity.activityContext;
		// False while no activity context exists or no installed app answers a pick.
		return context != null && createPickIntent().resolveActivity(context.getPackageManager()) != null;
	}

	/** Makes the request the one the next picked contact goes to. */
	public final void setRequest(ContactPickRequest request) {
		pending = request;
	}

	public final void setRequest(ContactRequest request) {
		pending = request;
	}

	public final void onContactPicked(String phone, String name) {
		Object request = pending;
		// Cleared before the listener runs, so a listener that starts a new pick from its callback
		// keeps its new request; a result with nothing pending does nothing.
		pending = null;
		if (request instanceof ContactPickRequest) {
			ContactPickRequest pick = (ContactPickRequest) request;
			// Set before the listener runs, so the request no longer reads as cancelled inside the
			// callback; a null phone leaves it cancelled.
			pick.result = phone;
			pick.listener.onContactPicked(pick);
		} else if (request instanceof ContactRequest) {
			((ContactRequest) request).deliver(name, loadPhoto(phone));
		}
	}

	/** The photo of the contact that has this phone number, or null. */
	private static BitmapImage loadPhoto(String phone) {
		Context context = GameActivity.activityContext;
		// A null or empty number skips the lookup altogether.
		if (context == null || phone == null || phone.length() == 0) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
				new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// No contact with that number gives no photo; the cursor is closed on every path by
			// the finally block.
			if (!cursor.moveToFirst()) {
				return null;
			}
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0)));
			return in == null ? null : new BitmapImage(in);
		} finally {
			cursor.close();
		}
	}
}
