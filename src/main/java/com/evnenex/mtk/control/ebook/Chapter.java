/*
 * Chapter entry parsed from book.info, holding its index, title, source path and downloaded flag.
 */
package com.evnenex.mtk.control.ebook;

final class Chapter
{
	final EBook book;

	int index;
	String title, path;
	boolean downloaded;

	Chapter(EBook book) {
		this.book = book;
	}
}
