/*
 * Static check, answered by the shared ContactManager, whether a contact pick can run.
 */
package com.dalretra.android.contacts;

import com.dalretra.android.contact.ContactManager;

public final class ContactsPlugin {

	/** True when the device has a contacts app that answers a pick. */
	public static boolean isAvailable() {
		return ContactManager.getInstance().isAvailable();
	}
}
