/*
 * Callbacks an open book uses to report chapter fetches, page turns and loading progress.
 */
package com.evnenex.mtk.control.ebook;

interface BookListener
{
	void onChapterLoading(String path, EbookBook chapter);

	void onPageChanged(int direction, PageContent cp, PageContent np);

	void hideProgress();

	void finishLoading();
}
