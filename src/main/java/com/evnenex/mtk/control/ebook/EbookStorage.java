/*
 * Static helpers over the private ebook directory: listing stored books, deleting one book with
 * all its files, and reading a chapter's text file into an EbookBook.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 电子书本地存储 - 纯工具类
 */
public final class EbookStorage {

	/**
	 * Each subdirectory name is a book key opened with EBook.openBook, and ones that return null
	 * are skipped; returns null rather than an empty list when the directory holds nothing,
	 * otherwise the books sorted by ShelfComparator.
	 */
	public static ArrayList listBooks(Context context) {
		File[] files = context.getDir("ebook", Context.MODE_PRIVATE).listFiles();
		ArrayList shelf = null;
		if (files != null && files.length > 0) {
			shelf = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					EBook book = EBook.openBook(context, files[i].getName());
					if (book != null) {
						shelf.add(book);
					}
				}
			}
		}
		if (shelf != null) {
			Collections.sort(shelf, new ShelfComparator());
		}
		return shelf;
	}

	public static void deleteBook(Context context, String key) {
		String ebookDir = EBook.getBookDir(context, key);
		deleteRecursively(new File(ebookDir));
	}

	/**
	 * Children are removed before their directory because File.delete only removes empty
	 * directories.
	 */
	private static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteRecursively(f);
			}
		}
		file.delete();
	}

	/**
	 * Reads the file named by the chapter index as UTF-8 and sets it as the chapter text; returns
	 * false for a null chapter, a missing file or any exception.
	 */
	public static boolean loadBookText(Context context, EbookBook book) {
		FileInputStream in = null;
		try {
			if (book != null) {
				String chaptersDir = EBook.getChaptersDir(context, book.getName());
				File file = new File(chaptersDir, "" + book.getBookIndex());
				if (file.exists() && file.isFile()) {
					in = new FileInputStream(file);
					byte[] bArr = new byte[in.available()];
					in.read(bArr);
					book.setText(new String(bArr, "utf-8"));
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return false;
	}

}
