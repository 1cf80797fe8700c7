/*
 * Full-screen layer of the reader's navigation overlay that keeps a link back to its
 * ReaderNavigation and swallows every touch it receives.
 */
package com.evnenex.mtk.control.ebook;

import com.evnenex.config.PalmUtils;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.TouchState;

public final class NavigationPanel extends UiComponent {
	final ReaderNavigation owner;

	public NavigationPanel(ReaderNavigation owner, String name,
			EbookScreen parent) {
		super(name);
		this.owner = owner;
		this.width = PalmUtils.parsePercent("100%");
		this.height = PalmUtils.parsePercent("100%");
		this.title = parent.name;
	}

	// Always consumes the pointer event
	@Override
	protected final byte dispatchPointer(byte action, TouchState state) {
		// Its handlers still run before the event is reported as taken.
		super.dispatchPointer(action, state);
		return 1;
	}
}
