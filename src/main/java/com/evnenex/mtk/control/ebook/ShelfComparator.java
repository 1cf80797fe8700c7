/*
 * Compares books by lastModified with explicit comparisons, returning 1 when the second book is
 * newer and 0 when they are equal.
 */
package com.evnenex.mtk.control.ebook;

import java.util.Comparator;

final class ShelfComparator implements Comparator {
	// 最近修改的书排在前面
	@Override
	public final int compare(Object obj2, Object obj3) {
		EBook book2 = (EBook) obj2;
		EBook book3 = (EBook) obj3;
		return book3.lastModified > book2.lastModified ? 1 : (book3.lastModified < book2.lastModified ? -1 : 0);
	}
}
