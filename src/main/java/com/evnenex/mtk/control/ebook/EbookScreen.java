/*
 * Full-screen reader component that draws the current page of the book held by its BookManager
 * over either a paper image or a solid color. Pages turn on a tap in the left or right third or on
 * a fast horizontal fling. Static entry points open a book that is already on the shelf or on
 * disk, and otherwise hand the request to script as a submit event. Font size cycles through the
 * canvas's three sizes, is saved to the ebookrecord preferences on destroy and is restored on the
 * first layout. While a page-turn animation is set, it replaces normal page drawing until it
 * reports finished.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.PalmUtils;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;

import app.device.BitmapImage;
import app.device.Graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 电子书阅读界面，书籍与翻页状态由 BookManager 管理
 */
public final class EbookScreen extends UiComponent {

    public static byte THEME_LIGHT = 0; // 浅色模式
    public static byte THEME_DARK = 1; // 深色模式

    /**
     * setTheme passes these colors to PageLayout.setIndent.
     */
    public static int DARK_THEME_COLOR = 14737632; // 深色模式字体颜色
    public static int LIGHT_THEME_COLOR = 0; // 浅色模式字体颜色

    /**
     * Paper image drawn behind the page in light theme only; when it loaded, light theme leaves
     * the solid background unset.
     */
    private BitmapImage background2;

    private byte theme;

    /**
     * Shared page geometry and font settings, passed to each page draw and to the page-turn
     * animation.
     */
    PageLayout layout = new PageLayout();

    /**
     * Owns books, chapters and the current page; all page turns go through it, and destroy
     * releases it and sets it to null.
     */
    private BookManager bookShelf = new BookManager(this, GameActivity.activityContext);

    private PageTurnAnimation overlay;
    private ReaderNavigation toolbar;
    private DirectoryPanel contentsMenu;
    /**
     * Set when a fling turned the page so that the same gesture is not handled again; cleared on
     * event type 25.
     */
    private boolean gestureConsumed;

    public EbookScreen() {
        super("_RIA_RUNTIME_");
        paddingBottom = paddingTop = paddingRight = paddingLeft = 5;
        height = width = PalmUtils.parsePercent("100%");
        background = new StringValue("0xffffff");
        lockedMode = true;
        background2 = EbookAssets.loadEbookImage(GameActivity.activityContext, "reader_background.jpg");
        createHandlers(1);
        // The back key hides this screen and returns focus to the last focused screen through
        // script.
        ScriptEvent back = new ScriptEvent("onKeyReleaseExit");
        back.setScriptText(this.name + ".setVisible(false);system.getLastFocusScreen().setFocus(true);");
        registerEvent(back);
    }

    /**
     * Prefers the shelf's copy of the book and falls back to opening it from storage; nothing
     * happens when neither finds it or no reader screen exists.
     */
    public static void jumpToPage(String key, int pageIndex) {
        EbookScreen canvas = GameMidlet.getMainCanvas().getMenuPanel();
        if (canvas != null) {
        	EBook book = canvas.bookShelf.findBook(key);
            if (book == null) {
                book = EBook.openBook(GameActivity.activityContext, key);
            }
            if (book != null) {
                canvas.bookShelf.openBookAt(book, pageIndex);
            }
        }
    }

    /**
     * Opens the book directly only when every chapter is downloaded, storing the url as its
     * remark; in every other case a script event submits the url instead.
     */
    public static void downloadBook(String key, String url) {
        EbookScreen canvas = GameMidlet.getMainCanvas().getMenuPanel();
        if (canvas != null) {
        	EBook book = canvas.bookShelf.findBook(key);
            if (book == null) {
                book = EBook.openBook(GameActivity.activityContext, key);
            }
            if (book != null && book.getDownloadedCount() == book.getChapterCount()) {
                book.setRemark(url);
                canvas.bookShelf.openBook(book);
                return;
            }
        }
        ScriptEvent dl = new ScriptEvent("onDownloadBook");
        // The url is escaped because it is placed inside a double-quoted script literal.
        dl.setScriptText("system.submit(\"" + escapeScriptString(url) + "\");");
        GameMidlet.getMainCanvas().gameCanvas.registerEvent(dl);
    }

    /**
     * A book found locally opens with the title stored as its note; only when none is found does
     * the title go to script.
     */
    public static void readBook(String key, String title) {
        EbookScreen canvas = GameMidlet.getMainCanvas().getMenuPanel();
        if (canvas != null) {
        	EBook book = canvas.bookShelf.findBook(key);
            if (book == null) {
                book = EBook.openBook(GameActivity.activityContext, key);
            }
            if (book != null) {
                book.setNote(title);
                canvas.bookShelf.openBook(book);
                return;
            }
        }
        ScriptEvent open = new ScriptEvent("onReadBook");
        open.setScriptText("system.submit(\"" + escapeScriptString(title) + "\");");
        GameMidlet.getMainCanvas().gameCanvas.registerEvent(open);
    }

    /**
     * Escapes backslash, both quote characters, newline and carriage return so the value can sit
     * inside a quoted script string. Example: say "hi" becomes say \"hi\". A null value becomes
     * the text null through String.valueOf.
     */
    public static String escapeScriptString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
	public final void destroy() {
        super.destroy();
        if (this.bookShelf != null) {
        	this.bookShelf.release();
        	this.bookShelf = null;
        }
        if(this.toolbar != null){
            ReaderNavigation nav = this.toolbar;
            this.toolbar = null;
        }
        GameMidlet.getMainCanvas().setMenuPanel((EbookScreen) null);
        Context activityContext = GameActivity.activityContext;
        int textFontSize = layout.getTextSize();
        SharedPreferences.Editor editor = activityContext.getSharedPreferences("ebookrecord", Context.MODE_PRIVATE).edit();
        editor.putInt("ebookFontSize", textFontSize);
        editor.commit();
        layout = null;
    }

    public final void setOverlay(PageTurnAnimation animation) {
        overlay = animation;
    }

    @Override
    public final void updateLayout(boolean recompute) {
        // Read before the superclass call, so the check tells whether a layout had already
        // happened before this call.
        boolean wasLaidOut = this.laidOut;
        super.updateLayout(recompute);
        // Page geometry follows the component bounds; PageLayout.setBounds recomputes margins only
        // when the bounds change.
        this.layout.setBounds(this.x, this.y, this.width, this.height);
        // The toolbar and the release event that fades it in are built once, on the first layout
        // that finds no toolbar.
        if (toolbar == null) {
            createHandlers(1);
            toolbar = new ReaderNavigation(this);
            ScriptEvent showNav = new ScriptEvent("onPointerRelease");
            String navName = toolbar.getNavigationName();
            showNav.setScriptText(navName + ".setVisible(true);" + navName + ".fadeIn(300);");
            registerEvent(showNav);
        }
        if (!wasLaidOut) {
            SharedPreferences prefs = GameActivity.activityContext.getSharedPreferences("ebookrecord", Context.MODE_PRIVATE);
            int savedFontSize = prefs.getInt("ebookFontSize", -1);
            if (savedFontSize > 0) {
                // setTextSize drops the cached font, so the next pagination uses the restored
                // size.
                layout.setTextSize(savedFontSize);
            }
        }
    }

    @Override
    protected final byte dispatchPointer(byte type, TouchState state) {
    	if (type == 25) {
            gestureConsumed = false;
        } else if (type == 27 && !gestureConsumed) {
            if (state.startX < this.x + this.width / 3) {
                prevPage();
                return 1;
            }
            if (state.startX > this.x + this.width * 2 / 3) {
                nextPage();
                return 1;
            }
        } else if (type == 30) {
            if (state.velocityX > 300) {
                prevPage();
                gestureConsumed = true;
                return 1;
            }
            if (state.velocityX < -300) {
                nextPage();
                gestureConsumed = true;
                return 1;
            }
        }
        // After a fling, every later event is swallowed until type 25 clears the flag.
        return this.gestureConsumed ? (byte) 1 : super.dispatchPointer(type, state);
    }

    /**
     * Does nothing when the theme is unchanged; the text color is stored through layout.setIndent,
     * and the dark theme always gets a solid dark background.
     */
    public final void setTheme(byte theme) {
        if (this.theme != theme) {
            this.theme = theme;
            if (this.theme == THEME_LIGHT) {
                this.layout.setIndent(LIGHT_THEME_COLOR);
            } else {
                this.layout.setIndent(DARK_THEME_COLOR);
            }
            StringValue bg = null;
            // In light mode the solid color is set only when there is no background image, because
            // paintForeground draws the image instead.
            if (this.theme == THEME_LIGHT) {
            	bg = this.background2 == null ? new StringValue("0xffffff") : null;
            } else {
            	bg = new StringValue("0x404040");;
            }
            this.background = bg;
            markRepaintNeeded();
        }
    }

    public final void loadBookData(byte[] data) {
        this.bookShelf.openBookFromBytes(data);
    }

    @Override
    protected final void paintForeground(Graphics g) {
        // The paper image is drawn, clipped to the component, only in light theme.
        if (this.background2 != null && this.theme == THEME_LIGHT) {
            g.clipRect(this.x, this.y, this.width, this.height);
            g.drawImage(this.background2, (float) this.x, (float) this.y, (float) this.width, (float) this.height);
        }
        // While an animation is set it draws instead of the page, advancing one step per paint and
        // removing itself once finished; both branches draw in component-local coordinates, so the
        // translate pairs must match.
        if ((overlay != null ? 1 : 0) != 0) {
            g.translate((float) this.x, (float) this.y);
            this.overlay.update();
            this.overlay.draw(g, this.layout);
            if (this.overlay.isFinished()) {
                this.overlay = null;
            }
            g.translate((float) (-this.x), (float) (-this.y));
        } else {
            PageContent currentP = this.bookShelf.getCurrentPage();
            if (currentP != null) {
                g.translate((float) this.x, (float) this.y);
                currentP.draw(g, this.layout);
                g.translate((float) (-this.x), (float) (-this.y));
            }
        }
    }

    /**
     * Hides the toolbar's navigation component at once by clearing its visibility and alpha; does
     * nothing before the toolbar exists.
     */
    public final void getText() {
        if (toolbar != null) {
            UiComponent comp = toolbar.getNavigation();
            comp.visible = false;
            comp.setAlpha(0);
        }
    }

    public final void prevPage() {
        bookShelf.previousPage();
        markRepaintNeeded();
    }

    public final void nextPage() {
        bookShelf.nextPage();
        markRepaintNeeded();
    }

    /**
     * Cycles small to medium to large and back to small; any size below small, or at least large,
     * goes to small.
     */
    public final void applyFontSize() {
        int current = layout.getTextSize();
        int next;
        if (current >= MainCanvas.fontSizeSmall) {
            if (current < MainCanvas.fontSizeMedium) {
                next = MainCanvas.fontSizeMedium;
            } else if (current < MainCanvas.fontSizeLarge) {
                next = MainCanvas.fontSizeLarge;
            } else {
                next = MainCanvas.fontSizeSmall;
            }
        } else {
            next = MainCanvas.fontSizeSmall;
        }
        layout.setTextSize(next);
        // The current page's selected index becomes the chapter's scroll target, so the next
        // pagination returns to the page holding that text.
        EbookBook currentChapter = this.bookShelf.getCurrentChapter();
        if (currentChapter != null) {
            currentChapter.setScrollTarget(currentChapter.getCurrentPage().getSelectedIndex());
        }
        markRepaintNeeded();
    }

    public final void showContents() {
        // The contents are Android views: a call from the engine thread is handed to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((GameActivity) GameActivity.activityContext).runOnUiThread(new Runnable() {
                public void run() {
                    showContents();
                }
            });
            return;
        }
        // The panel is created once and reused for later calls.
        if (this.contentsMenu == null) {
            this.contentsMenu = new DirectoryPanel(this);
        }
        contentsMenu.show(this.bookShelf.getCurrentBook());
    }

    public final BookManager getBookShelf() {
        return this.bookShelf;
    }

    /**
     * Switches chapter, hides the toolbar navigation and asks the canvas to repaint.
     */
    public final void selectBook(int index) {
        bookShelf.switchChapter(index);
        getText();
        GameMidlet.getMainCanvas();
        MainCanvas.requestRepaint();
    }

    /**
     * Expects a UTF book key, an int chapter index, an int length and then that many content
     * bytes. An unknown book is ignored, and an exception abandons the update without any report.
     */
    public final void loadBookState(byte[] data) {
        BookManager shelf = this.bookShelf;
        DataInputStream in = null;
        try {
        	ByteArrayInputStream bis = new ByteArrayInputStream(data);
        	in = new DataInputStream(bis);
            EBook book = shelf.findBook(in.readUTF());
            if (book != null) {
                int chapterIndex = in.readInt();
                int len = in.readInt();
                byte[] content = new byte[len];
                in.read(content);
                book.setChapterContent(chapterIndex, content);
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
