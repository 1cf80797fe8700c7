/*
 * Callback through which ContactRequest.deliver returns the picked contact.
 */
package com.dalretra.android.contacts;

/**
 * Told when the contact picked for a ContactRequest comes back.
 */
public interface ContactListener {
	void onContactResult(ContactRequest request);
}
