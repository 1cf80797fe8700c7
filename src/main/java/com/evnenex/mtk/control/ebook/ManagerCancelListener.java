/*
 * Cancel handler for the manager's progress dialog; it keeps the manager and runs nothing on
 * cancel.
 */
package com.evnenex.mtk.control.ebook;

import android.content.DialogInterface;

final class ManagerCancelListener implements DialogInterface.OnCancelListener
{
	final BookManager manager;

	ManagerCancelListener(BookManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
	}
}
