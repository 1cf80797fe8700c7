/*
 * Keeps a grid view and a list view of the shelf as two full-size children, built lazily on the
 * first layout pass and switched by a mode byte where 0 shows the grid and any other value shows
 * the list. It also asks the user to confirm removing a book: requestRemove stores the book in
 * pendingBook, and the RemoveBookConfirm listener handed to the dialog reads that field together
 * with gridPanel, listPanel and library.
 */
package com.evnenex.mtk.control.ebook;

import com.evnenex.GameMessageDispatcher;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.StringResources;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.DialogConfig;
import com.dalretra.android.GameActivity;

/**
 * Combined panel that hosts both GridShelfView and ListShelfView and toggles
 * between them based on the current mode.
 */
public final class DirectoryPanel2 extends UiComponent {
	GridShelfView gridPanel;
	ListShelfView listPanel;
	/**
	 * Starts at 0, matching the list view being created hidden, so a first setMode(0) changes
	 * nothing.
	 */
	private byte mode = 0;
	EbookScreen library;
	EBook pendingBook;

	public DirectoryPanel2(String name) {
		super(name);
	}

	public final void requestRemove(EBook book) {
		GameActivity.removeAlertDialog();
		DialogConfig config = new DialogConfig(
				12,
				-1,
				-1,
				StringResources.getStringResourceId("remove_ebook"),
				StringResources.getStringResourceId("ok"),
				StringResources.getStringResourceId("cancel"),
				new RemoveBookConfirm(this), null,
				null);
		((GameActivity) GameActivity.activityContext)
				.showCustomDialog(config);
		// Stored after the dialog is shown; the confirm listener does nothing while this is null.
		this.pendingBook = book;
		GameMidlet.getEngine().vibrate(50);
	}

	@Override
	public final void updateLayout(boolean force) {
		super.updateLayout(force);
		if (this.gridPanel == null) {
			this.gridPanel = new GridShelfView(name + "_gridpanel"
					+ this.hashCode(), this);
			this.gridPanel.width = PalmUtils.parsePercent("100%");
			this.gridPanel.height = PalmUtils.parsePercent("100%");
			this.gridPanel.title = this.name;
			GameMessageDispatcher.attachComponent(this.gridPanel);
		}

		if (this.listPanel == null) {
			this.listPanel = new ListShelfView(name + "_listpanel"
					+ this.hashCode(), this);
			this.listPanel.width = PalmUtils.parsePercent("100%");
			this.listPanel.height = PalmUtils.parsePercent("100%");
			this.listPanel.title = this.name;
			this.listPanel.visible = false;
			GameMessageDispatcher.attachComponent(this.listPanel);
		}

	}

	/**
	 * Expects updateLayout to have run so both views exist; only an actual change of mode flips
	 * visibility and requests a repaint.
	 */
	public final void setMode(byte mode) {
		if (this.mode != mode) {
			this.mode = mode;
			if (mode == 0) {
				this.gridPanel.visible = true;
				this.listPanel.visible = false;
			} else {
				this.gridPanel.visible = false;
				this.listPanel.visible = true;
			}

			UiComponent.markRepaintNeeded();
		}
	}

	@Override
	public final void destroy() {
		super.destroy();
		// Fields are cleared so a later updateLayout would build fresh views instead of reusing
		// destroyed ones.
		if (this.listPanel != null) {
			this.listPanel.destroy();
			this.listPanel = null;
		}

		if (this.gridPanel != null) {
			this.gridPanel.destroy();
			this.gridPanel = null;
		}

	}
}
