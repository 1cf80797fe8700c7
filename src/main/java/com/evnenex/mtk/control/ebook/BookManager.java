/*
 * Keeps the list of stored e-books and tracks the one being read, passing page, chapter and
 * loading events between the books and the host screen. openBook shows and focuses the host, saves
 * the previous book's history, swaps in a same-id entry at its old position or prepends a new
 * book, then wires listener and layout and resumes it. Chapter loading shows a spinner and posts a
 * script event carrying the path and a session slot id; finishLoading or hideProgress dismiss the
 * spinner. release clears host, context and the dialog, so it belongs after all other calls.
 */
package com.evnenex.mtk.control.ebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.evnenex.GameMidlet;
import com.evnenex.GameMessageDispatcher;
import com.evnenex.config.Logger;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.net.SessionSlot;
import com.dalretra.android.GameActivity;

import java.util.ArrayList;

public final class BookManager implements BookListener
{
	private Logger log = Logger.forTag("EBookManager");

	private Context context;
	private EBook currentBook;
	/**
	 * Raw list whose entries are cast to EBook; the constructor guarantees it is not null.
	 */
	private ArrayList books;
	private EbookScreen host;
	private ProgressDialog progress;

	public BookManager(EbookScreen host, Context context) {
		this.host = host;
		this.context = context;
		// A null result from storage becomes an empty list, so the loops and adds below need no
		// null check.
		this.books = EbookStorage.listBooks(context);
		if (this.books == null) {
			this.books = new ArrayList();
		}
		// Cancelling the spinner is handed to a ManagerCancelListener that holds this manager.
		ProgressDialog progress = new ProgressDialog(GameActivity.activityContext);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(true);
		progress.setOnCancelListener(new ManagerCancelListener(this));
		this.progress = progress;
	}

	/**
	 * Linear scan comparing ids with equals; the first match wins and null means no book has that
	 * id.
	 */
	public final EBook findBook(String bookId) {
		if (books != null) {
			for (int i = 0; i < books.size(); i++) {
				if (((EBook) books.get(i)).getBookId().equals(bookId)) {
					return (EBook) books.get(i);
				}
			}
		}
		return null;
	}

	@Override
	public final void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public final void switchChapter(int index) {
		if (currentBook != null) {
			currentBook.openChapter(index);
		}
	}

	@Override
	public final void onPageChanged(int direction, PageContent cp, PageContent np) {
		host.setOverlay(new PageTurnAnimation(direction, cp, np,
				host.layout, 0L));
	}

	/**
	 * Brings the reader to the front and makes the given book the current one.
	 */
	public final void openBook(EBook book) {
		if (book != null) {
			ComponentContainer container = GameMidlet.getMainCanvas().getContainer();
			// The host is attached only when the container does not already hold it under that
			// name, so a repeat open does not attach it twice.
			if (container.findByName2("_RIA_RUNTIME_") != host) {
				GameMessageDispatcher.attachComponent(host);
			}
			container.setRunning(host, true);
			if (container.focused != host) {
				container.requestFocus(host);
				container.refocus();
			}
			host.getText();
			// Reopening the current book only refreshes visibility and focus; it neither saves
			// history nor resumes again.
			if (book == currentBook) {
				return;
			}
			if (currentBook != null) {
				currentBook.saveHistory();
			}
			// An incoming book replaces a same-id entry at its position: with [A, B, C] and a new
			// B' sharing B's id, B is closed and the list becomes [A, B', C]; an unknown id is put
			// first.
			EBook existing = findBook(book.getBookId());
			if (existing != null) {
				if (existing != book) {
					int index = books.indexOf(existing);
					existing.close();
					books.remove(existing);
					books.add(index, book);
				}
			} else {
				this.books.add(0, book);
			}
			book.setListener(this);
			book.setSettings(host.layout);
			book.resume();
			this.currentBook = book;
			log.debug("start read book: " + book.getBookId());
		}
		// A repaint is requested even when the book was null.
		UiComponent.markRepaintNeeded();
	}

	public final void openBookAt(EBook b, int index) {
		if (b != null) {
			openBook(b);
			// The chapter switch follows openBook so it acts on the book just made current.
			switchChapter(index);
		}
	}

	@Override
	public final void onChapterLoading(final String path, final EbookBook chapter) {
		// The progress dialog is shown on the UI thread: a call from the engine thread is handed over,
		// and the chapter is asked for once the dialog shows, so its answer can dismiss it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					onChapterLoading(path, chapter);
				}
			});
			return;
		}
		if (progress != null && !progress.isShowing()) {
			progress.setMessage("\u52a0\u8f7d\u7ae0\u8282\uff1a" + chapter.getFileName());
			progress.show();
		}
		ScriptEvent se = new ScriptEvent("onReadBook");
		// The path is escaped because it sits inside a quoted script string, and the slot id comes
		// from SessionSlot.acquire(chapter) for this chapter.
		se.setScriptText("system.submitMonitor(\"" + escapeScript(path) + "\",\""
				+ SessionSlot.acquire(chapter).getId() + "\");");
		GameMidlet.getMainCanvas().gameCanvas.registerEvent(se);
	}

	/**
	 * Escapes a value for use inside a double-quoted script string.
	 */
	private static String escapeScript(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again: a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public final void openBookFromBytes(byte[] buffer) {
		EBook book = EBook.fromBytes(context, buffer);
		if (book != null) {
			openBook(book);
		}
	}

	@Override
	public final void finishLoading() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public final void removeBook(String bookId) {
		if (currentBook != null && currentBook.getBookId().equals(bookId)) {
			currentBook = null;
		}
		EBook book = findBook(bookId);
		if (book != null) {
			this.books.remove(book);
			book.close();
		}
		// Stored data is deleted even when no book in the list has this id.
		EbookStorage.deleteBook(context, bookId);
	}

	public final ArrayList getBooks() {
		return books;
	}

	public final PageContent getCurrentPage() {
		if (currentBook != null) {
			EbookBook book = currentBook.getCurrentChapter();
			if (book != null) {
				// The host's current layout is applied before the page is read, so the page
				// follows the latest settings.
				book.updateLayout(host.layout);
				return book.getCurrentPage();
			}
		}
		return null;
	}

	public final EbookBook getCurrentChapter() {
		return currentBook != null ? currentBook.getCurrentChapter() : null;
	}

	public final EBook getCurrentBook() {
		return currentBook;
	}

	public final void nextPage() {
		if (currentBook != null) {
			currentBook.nextPage();
		}
	}

	public final void previousPage() {
		if (currentBook != null) {
			currentBook.previousPage();
		}
	}

	public final void release() {
		host = null;
		if (currentBook != null) {
			currentBook.close();
			currentBook = null;
		}
		context = null;
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
}
