/*
 * Builds a full-size white directory panel and attaches it to the dispatcher, but only when the
 * static flag is switched on.
 */
package com.evnenex;

import com.evnenex.core2.StringValue;
import com.evnenex.mtk.control.ebook.DirectoryPanel2;

public final class BookShelfHelper {
	public static boolean bookShelfEnabled = false;

	public static boolean showBookShelf() {
		// Returning false lets the caller load its default UI instead.
		if (!bookShelfEnabled)
			return false;

		DirectoryPanel2 panel = new DirectoryPanel2("book_shelf_panel");
		panel.width = 20100;
		panel.height = 20100;
		panel.background = new StringValue("0xffffff");

		GameMessageDispatcher.attachComponent(panel);
		return true;
	}
}
