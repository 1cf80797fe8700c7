/*
 * Callback through which ContactManager returns a picked phone number.
 */
package com.dalretra.android.contact;

/**
 * Told when a contact picked for a ContactPickRequest comes back.
 */
public interface ContactPickListener {
	void onContactPicked(ContactPickRequest request);
}
