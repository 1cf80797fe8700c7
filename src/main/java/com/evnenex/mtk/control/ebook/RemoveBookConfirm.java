/*
 * Listener for the remove-book dialog: when a book is pending it removes it from the library's
 * shelf by id, calls getText on each shelf view that exists and asks the main canvas to repaint.
 */
package com.evnenex.mtk.control.ebook;

import android.content.DialogInterface;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;

final class RemoveBookConfirm implements DialogInterface.OnClickListener {
	final DirectoryPanel2 panel;

	RemoveBookConfirm(DirectoryPanel2 panel) {
		this.panel = panel;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (this.panel.pendingBook != null) {
			// The library is looked up from the main canvas menu panel once and cached on the
			// panel for later removals.
			if (this.panel.library == null) {
				this.panel.library = GameMidlet.getMainCanvas()
						.getMenuPanel();
			}

			this.panel.library.getBookShelf().removeBook(
					this.panel.pendingBook.getBookId());
			if (this.panel.gridPanel != null) {
				this.panel.gridPanel.getText();
			}

			if (this.panel.listPanel != null) {
				this.panel.listPanel.getText();
			}

			GameMidlet.getMainCanvas();
			MainCanvas.requestRepaint();
		}
	}
}
