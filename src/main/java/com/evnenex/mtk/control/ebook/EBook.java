/*
 * Represents one stored book: a folder under the app's private ebook directory holding book.info,
 * cover.jpg and a chapters folder with one file per chapter index. A book is built from an
 * existing folder (openBook) or from a packed byte buffer (fromBytes), which writes those files.
 * While reading, it keeps the current chapter, a cache of loaded chapters and a saved reading
 * record. nextPage and previousPage cross chapter boundaries and report each turn to the listener.
 * A chapter with no stored text is requested through the listener's onChapterLoading, and its text
 * arrives later through setChapterContent.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;

import app.device.BitmapImage;

import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class EBook
{
	private static final Logger log = Logger.forTag("EBookInfo");

	private Context context;
	private String bookId;
	private BitmapImage cover;
	private Hashtable chapters;
	private EbookBook previous, current;
	/**
	 * Saved chapter index, character offset and update time. It is loaded by the constructor for
	 * an existing folder or by resume, and saveHistory and close write into it.
	 */
	ReadingRecord history;

	private String bookName, author, description, remark, note, bookDir, chaptersDir;
	private int chapterCount;

	private PageLayout settings;
	private BookListener listener;

	/**
	 * Both fields stay -1 until they are set from the reading record, the folder time or the
	 * clock.
	 */
	public long lastReadTime = -1;
	public long lastModified = -1;

	/**
	 * Shared by all books and resolved once from the first context given.
	 */
	private static String baseDir;
	/**
	 * Chapters whose text is ready, keyed by index; close sets this to null.
	 */
	private Hashtable loadedChapters = new Hashtable();

	private EBook(Context context) {
		this(context, null);
	}
	private EBook(Context context, String bookId) {
		// With a null id, or a folder that does not exist, nothing is read: fields keep their
		// defaults and history stays null.
		this.context = context;
		this.bookId = bookId;
		if (bookId != null) {
			File dir = new File(getBookRoot());
			if (dir.exists() && !dir.isFile()) {
				this.lastModified = dir.lastModified();
				loadBookInfo(dir);

				// the book's own cover, else the shared one in the parent folder
				File cf = new File(dir, "cover.jpg");
				// The assignment inside the condition switches to the parent folder's cover only
				// when the book has none; if loading fails, cover stays null.
				if (cf.exists() || (cf = new File(dir.getParentFile(), "cover.jpg")).exists()) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(cf);
						cover = BitmapImage.load(fis);
					} catch (Exception e) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							fis = null;
						}
					}
				} else {
					log.debug("no default cover.jpg!!!");
				}
				history = ReadingRecord.load(this.context, bookId);
				lastReadTime = history.updateTime;
			}
		}
	}

	/**
	 * Reads a packed book: its id, the book info block, the cover image and
	 * then the chapter texts, each block preceded by its length.
	 */
	public static EBook fromBytes(Context context, byte[] buffer) {
		// Returns null only when the id resolves outside the base folder. Other read or write
		// errors are swallowed, and the partly filled book is returned.
		DataInputStream dis = null;
		EBook book = new EBook(context);
		try {
			ByteArrayInputStream fis = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(fis);

			book.bookId = dis.readUTF();
			// The id becomes a folder name, so an id like ../x resolves outside the base and is
			// refused.
			if (!isWithinBaseDir(context, book.bookId)) {
				log.debug("book id outside of book folder: " + book.bookId);
				return null;
			}
			if (book.bookId != null) {
				// The cached paths are cleared so getBookRoot and getChapterFolder derive them
				// from the id just read.
				book.bookDir = null;
				book.chaptersDir = null;
			}
			buffer = new byte[dis.readInt()];
			dis.readFully(buffer);
			// The info is parsed before the chapters are written, so getChapter below finds the
			// entries to flag as downloaded.
			book.saveBookInfo(buffer);

			buffer = new byte[dis.readInt()];
			dis.readFully(buffer);
			String dir = book.getBookRoot();
			FileOutputStream fos = null;
			try {
				// If decoding throws, the folder creation and file write in this block are skipped
				// too.
				book.cover = BitmapImage.decode(buffer, buffer.length);
				File mdir = new File(dir);
				if (!mdir.exists()) {
					mdir.mkdirs();
					book.lastModified = mdir.lastModified();
				}
				fos = new FileOutputStream(dir + File.separator + "cover.jpg");
				fos.write(buffer);
				fos.flush();
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fos = null;
				}
			}

			// Chapter blocks are stored in order as files named 0, 1, 2 and so on; an empty block
			// writes no file.
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				buffer = new byte[dis.readInt()];
				dis.readFully(buffer);
				book.writeChapterFile(i, buffer);
				Chapter c = book.getChapter(i);
				if (c != null) {
					c.downloaded = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return book;
	}

	/**
	 * Compares canonical paths, which resolves .. and links. The book folder must lie strictly
	 * inside the base: base/x passes, while base/../x or the base itself fails.
	 */
	private static boolean isWithinBaseDir(Context context, String bookId) throws IOException {
		if (bookId == null) {
			return false;
		}
		File base = new File(getBaseDir(context)).getCanonicalFile();
		File dir = new File(base, bookId).getCanonicalFile();
		return dir.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * Later calls ignore their context once the path is cached.
	 */
	private static String getBaseDir(Context context) {
		if (baseDir == null) {
			File dir = context.getDir("ebook", Context.MODE_PRIVATE);
			baseDir = dir.getAbsolutePath();
		}
		return baseDir;
	}

	public static String getBookDir(Context context, String bookId) {
		if (baseDir == null) {
			baseDir = getBaseDir(context);
		}
		return baseDir + File.separator + bookId;
	}

	private void notifyPageChange(int dir, PageContent cp, PageContent np) {
		if (listener != null) {
			listener.onPageChanged(dir, cp, np);
		}
	}

	/**
	 * A parse error stops reading at that line; fields already parsed are kept.
	 */
	private void loadBookInfo(File dir) {
		File bf = new File(dir, "book.info");
		if (bf.exists() && !bf.isDirectory()) {
			BufferedReader br = null;
			try {
				String line;
				FileInputStream fis = new FileInputStream(bf);
				br = new BufferedReader(new InputStreamReader(fis, "utf-8"));
				for (int i = 0; (line = br.readLine()) != null; i++) {
					parseLine(line, i);
				}
			} catch (Exception e) {
			} finally {
				try {
					if (br != null) {
						br.close();
						br = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lines 0-3 hold name, author, description and chapter count; every
	 * further line is a chapter as "title|path".
	 */
	private void parseLine(String line, int index) {
		if (index == 0) {
			bookName = line.trim();
			log.debug("book name: " + bookName);
		} else if (index == 1) {
			author = line.trim();
			log.debug("book author: " + author);
		} else if (index == 2) {
			description = line.trim();
			log.debug("book description: " + description);
		} else if (index == 3) {
			// A non-numeric count throws; both callers catch the exception, so reading stops
			// there.
			chapterCount = Integer.parseInt(line.trim());
			log.debug("book chapter count: " + chapterCount);
		} else {
			if (chapters == null) {
				chapters = new Hashtable(100);
			}
			index -= 4;
			int offset = line.indexOf('|');
			if (offset != -1 && index < chapterCount) {
				Chapter c = new Chapter(this);
				c.index = index;
				c.title = line.substring(0, offset).trim();
				c.path = line.substring(offset + 1).trim();
				// Downloaded means the chapter file exists on disk.
				c.downloaded = new File(getChapterFolder() + File.separator + index).exists();
				chapters.put(index, c);
				log.debug("chapter " + index + ": " + line);
			}
		}
	}

	/**
	 * Parses the block into this book, then writes it unchanged as book.info so the constructor
	 * can read it back.
	 */
	private void saveBookInfo(byte[] binary) {
		String dir = getBookRoot();
		FileOutputStream fos = null;
		BufferedReader br = null;
		try {
			String line;
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(binary), "utf-8"));
			for (int i = 0; (line = br.readLine()) != null; i++) {
				parseLine(line, i);
			}
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
				this.lastModified = f.lastModified();
			}

			fos = new FileOutputStream(dir + File.separator + "book.info");
			fos.write(binary);
			fos.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (br != null) {
					br.close();
					br = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private Chapter getChapter(int index) {
		return chapters != null ? (Chapter) chapters.get(index) : null;
	}

	public static String getChaptersDir(Context context, String bookId) {
		return getBookDir(context, bookId) + File.separator + "chapters";
	}

	/**
	 * Overwrites chapters/<index>; null or empty content is ignored.
	 */
	private void writeChapterFile(int index, byte[] buffer) {
		if (buffer == null || buffer.length <= 0) {
			return;
		}
		String dir = getChapterFolder();
		File cd = new File(dir);
		if (!cd.exists()) {
			cd.mkdirs();
		}
		File cf = new File(cd, "" + index);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cf);
			fos.write(buffer);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the cached or stored chapter; when its text is missing the
	 * listener is asked to fetch it and null is returned.
	 */
	private EbookBook loadChapter(int index) {
		if (index < 0 || index >= chapterCount) {
			return null;
		}
		EbookBook b = null;
		// Only text that loads is cached. When the text is missing, a fresh chapter goes to the
		// listener to be filled and the caller gets null for now.
		if (loadedChapters != null && loadedChapters.size() > 0) {
			b = (EbookBook) loadedChapters.get(index);
		}
		if (b == null) {
			b = createChapter(index);
			if (!EbookStorage.loadBookText(context, b)) {
				boolean ok = false;
				if (b != null) {
					Chapter chapter = getChapter(b.getBookIndex());
					if (chapter != null && listener != null) {
						listener.onChapterLoading(chapter.path, b);
						ok = true;
					}
				}
				if (!ok) {
					log.debug("load chapter " + index + " failed in book : "
							+ bookId);
				}
				b = null;
			} else {
				loadedChapters.put(index, b);
			}
		}
		return b;
	}

	/**
	 * Returns null unless the book's folder exists.
	 */
	public static EBook openBook(Context context, String bookId) {
		EBook b = null;
		File dir = new File(getBookDir(context, bookId));
		if (dir.exists() && !dir.isFile()) {
			b = new EBook(context, bookId);
		}
		return b;
	}

	private EbookBook createChapter(int index) {
		Chapter c = getChapter(index);
		String cn = c != null ? c.title : null;
		return new EbookBook(this, index, cn);
	}

	/**
	 * Loads chapter 0 lazily when no chapter is current.
	 */
	private PageContent getFirstPage() {
		if (current == null) {
			current = loadChapter(0);
		}
		return current != null ? current.gotoFirstPage() : null;
	}

	private String getBookRoot() {
		// Cached on first use, so bookId must already be set; fromBytes clears the cache after
		// reading the id.
		return bookDir != null ? bookDir : (bookDir = (getBaseDir(context) + File.separator + bookId));
	}

	private String getChapterFolder() {
		return chaptersDir != null ? chaptersDir : (chaptersDir = (getBaseDir(context) + File.separator + bookId + File.separator + "chapters"));
	}

	public final EbookBook getCurrentChapter() {
		return current;
	}

	public final void openChapter(int index) {
		// Nothing happens without a current chapter, or when the index is already current. If the
		// text still has to be fetched, the switch waits for setChapterContent.
		if (current != null && current.getBookIndex() != index) {
			EbookBook np = loadChapter(index);
			if (np != null) {
				np.updateLayout(this.settings);
				np.gotoFirstPage();
				previous = current;
				current = np;
			}
		}
	}

	/**
	 * Stores a downloaded chapter text and shows it if this book is open.
	 */
	public final void setChapterContent(int index, byte[] content) {
		// Out-of-range indexes or null content are ignored.
		if (index >= 0 && index < chapterCount && content != null) {
			Chapter chapter = getChapter(index);
			if (chapter != null) {
				chapter.downloaded = true;
			}
			EbookBook eb = null;
			if (loadedChapters != null && loadedChapters.size() > 0) {
				eb = (EbookBook) loadedChapters.get(index);
			}
			// The chapter is cached even before its text is set, so a later loadChapter reuses
			// this object.
			if (eb == null) {
				eb = createChapter(index);
				if (loadedChapters != null) {
					loadedChapters.put(index, eb);
				}
			}
			String text = null;
			try {
				text = new String(content, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			eb.setText(text);
			writeChapterFile(index, content);
			eb.updateLayout(settings);
			BookManager manager = GameMidlet.getMainCanvas().getMenuPanel().getBookShelf();
			EBook book = manager.getCurrentBook();
			if (book != null) {
				// Compares ids in a way that allows null.
				if (bookId != null ? bookId.equals(book.bookId) : book.bookId == null) {
					if (current != null) {
						PageContent cp = current.getCurrentPage();
						PageContent np = eb.getCurrentPage();
						if (cp != null && np != null) {
							// The new chapter is ahead when its index is higher: e.g. current 2,
							// new 3 reports direction 1 as (old, new); otherwise direction -1 puts
							// the earlier page first, as previousPage does.
							if (current.getBookIndex() < eb.getBookIndex()) {
								notifyPageChange(1, cp, np);
							} else {
								notifyPageChange(-1, np, cp);
							}
						}
						// current switches even when no turn was reported because a page was
						// missing.
						current = eb;
					} else {
						eb.gotoFirstPage();
						current = eb;
					}
				} else {
					// The shelf's current book is another one, so only this book's own chapter
					// position moves.
					openChapter(index);
				}
			} else {
				// No book is open, so this book is opened at the chapter, which brings the reader
				// forward.
				manager.openBookAt(this, index);
			}
		}
	}

	public final void setSettings(PageLayout settings) {
		this.settings = settings;
	}

	public final void setListener(BookListener listener) {
		this.listener = listener;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final Hashtable getChapters() {
		return this.chapters;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final PageContent nextPage() {
		PageContent next = null;
		// With no chapter yet, the first page of chapter 0 is returned and no turn is reported.
		if (current == null) {
			next = getFirstPage();
		} else {
			PageContent cp = current.getCurrentPage();
			next = current.nextPage();
			if (next == null) {
				// At a chapter's end, the next chapter starts at its first page. If that chapter
				// isn't loaded, null is returned and the position stays.
				EbookBook np = loadChapter(current.getBookIndex() + 1);
				if (np != null) {
					np.updateLayout(settings);
					next = np.gotoFirstPage();
					previous = current;
					current = np;
				}
			}

			if (cp != null && next != null) {
				notifyPageChange(1, cp, next);
			}
		}
		return next;
	}

	public final PageContent previousPage() {
		PageContent next = null;
		if (current == null) {
			next = getFirstPage();
		} else {
			PageContent cp = current.getCurrentPage();
			next = current.prevPage();
			if (next == null) {
				// Going back enters the previous chapter at its last page. The turn is reported as
				// (earlier, later) with direction -1.
				EbookBook np = loadChapter(current.getBookIndex() - 1);
				if (np != null) {
					np.updateLayout(settings);
					next = np.gotoLastPage();
					previous = current;
					current = np;
				}
			}

			if (cp != null && next != null) {
				notifyPageChange(-1, next, cp);
			}
		}
		return next;
	}

	public final void resume() {
		// On first open, the saved chapter and character offset are restored; without a record, or
		// if loading fails, chapter 0 is used. Settings must be set beforehand for the relayout.
		previous = current;
		if (current == null) {
			if (history == null) {
				history = ReadingRecord.load(context, bookId);
				lastReadTime = history.updateTime;
			}
			EbookBook book = null;
			if (history.chapterIndex >= 0) {
				book = loadChapter(history.chapterIndex);
				if (book != null) {
					book.setScrollTarget(history.charOffset);
				} else {
					log.error("History Chapter is NULL!!!");
				}
			}
			current = book;
		}
		if (current == null) {
			current = loadChapter(0);
		}
		if (current != null) {
			current.updateLayout(settings);
		}
		lastReadTime = System.currentTimeMillis();
	}

	/**
	 * Saves only while a page is shown, though lastReadTime is updated either way.
	 */
	public final void saveHistory() {
		lastReadTime = System.currentTimeMillis();
		if (current != null) {
			PageContent page = current.getCurrentPage();
			if (page != null) {
				history.chapterIndex = current.getBookIndex();
				history.charOffset = page.getSelectedIndex();
				history.updateTime = lastReadTime;
				ReadingRecord.save(context, history);
			}
		}
	}

	public final String getBookId() {
		return bookId;
	}

	public final String getAuthor() {
		return author;
	}

	public final String getDescription() {
		return description;
	}

	public final String getBookName() {
		return bookName;
	}

	public final BitmapImage getCover() {
		return cover;
	}

	public final int getChapterCount() {
		return chapterCount;
	}

	/**
	 * @return number of chapter files stored on disk
	 */
	public final int getDownloadedCount() {
		// Counts every entry in the chapters folder, so it reflects files written rather than the
		// downloaded flags.
		File cmdir = new File(getChapterFolder());
		if (cmdir.exists() && cmdir.isDirectory()) {
			String[] list = cmdir.list();
			return list.length;
		} else {
			return 0;
		}
	}

	/**
	 * Saves the position like saveHistory, without touching lastReadTime, then drops cached
	 * chapters, the context and the listener.
	 */
	public final void close() {
		if (current != null) {
			PageContent page = current.getCurrentPage();
			if (page != null) {
				history.chapterIndex = current.getBookIndex();
				history.charOffset = page.getSelectedIndex();
				history.updateTime = System.currentTimeMillis();
				ReadingRecord.save(context, history);
			}
			current.clearPages();
			current = null;
		}
		previous = null;
		context = null;
		if (cover != null) {
			cover = null;
		}
		if (chapters != null) {
			chapters.clear();
			chapters = null;
		}
		if (loadedChapters != null) {
			loadedChapters.clear();
			loadedChapters = null;
		}
		listener = null;
		settings = null;
	}

	/**
	 * Both notifiers do nothing once close has cleared the listener.
	 */
	public final void notifyProgressHide() {
		if (listener != null) {
			listener.hideProgress();
		}
	}

	public final void notifyLoadDone() {
		if (listener != null) {
			listener.finishLoading();
		}
	}
}
