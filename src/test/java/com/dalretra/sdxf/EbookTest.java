/*
 * Checks the ebook flow from the server's bytes to the reader's screen. serve writes the page
 * files, a book.bin (optionally cut short) and a c2.bin into a temporary folder and starts a
 * server on that folder. start then launches the program, getBook fetches the book, and the tests
 * check the shelf's state through BookManager and the pixels through Host.screen(). serve must run
 * before start. Every test first clears EBook's static folder so that EBook does not keep an
 * earlier test's folder. stop quits the host only when a test got as far as starting it.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ebook.BookManager;
import com.evnenex.mtk.control.ebook.EBook;
import gameserver.GameServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: a book the server sends, the reader, the bookshelf (pages/ebook). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class EbookTest {
    /**
     * The rule gives each test a new, empty folder and deletes it afterwards, so served files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    private GameServer server;
    private Host host;

    /** Robolectric gives every test a new data folder; EBook keeps the first one it was told of. */
    @Before
    public void forgetTheLastTestsFolder() throws Exception {
        // The field is private and static, so it is reached by reflection and set with a null
        // target. Clearing it lets EBook take this test's data folder when it is next told of one.
        Field baseDir = EBook.class.getDeclaredField("baseDir");
        baseDir.setAccessible(true);
        baseDir.set(null, null);
    }

    @After
    public void stop() throws Exception {
        // host stays null when a test fails inside serve, before start has run.
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    /**
     * The book's bytes (EBook.fromBytes): UTF id, length-prefixed info (name, author, description,
     * chapter count, then "title|path" per chapter), length-prefixed cover JPEG, int count and that
     * many length-prefixed chapters; the last cut bytes are left off.
     */
    private void serve(int cut) throws IOException {
        // The three page files are copied next to the generated book files, so that one folder
        // serves both.
        for (String name : new String[] {"main.page", "book.page", "c2.page"}) {
            Files.copy(new File("src/test/resources/pages/ebook", name).toPath(), pages.getRoot().toPath().resolve(name));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("b1");
        // The info block ends with a chapter count of 2 and one title|path line per chapter. c2 is
        // the path the reader later asks the server for.
        block(out, "Two Chapters\nAn Author\nMade for the run\n2\nChapter One|c1\nChapter Two|c2\n".getBytes(StandardCharsets.UTF_8));
        // A 60x80 cover of one flat colour, whose blue part is above 0x80 and whose red part is
        // below it. The restart test checks exactly this in the first grid cell, which also leaves
        // room for JPEG loss.
        Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xff3366aa);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        block(out, jpeg.toByteArray());
        out.writeInt(2);
        // The 80 lines make chapter one run over several pages, so a fling turns a page inside it.
        // Chapter two gets 10 lines, about 241 bytes.
        block(out, lines("First chapter", 80));
        block(out, lines("Second chapter", 10));
        byte[] book = bytes.toByteArray();
        // Cutting bytes from the end damages only the last block. With cut 100, chapter two's
        // length prefix promises more bytes than remain, which the third test expects to make the
        // reader ask the server for c2.
        Files.write(pages.getRoot().toPath().resolve("book.bin"), Arrays.copyOf(book, book.length - cut));
        // chapter 2 alone, for the reader that asks for it (c2.page, property 502)
        bytes.reset();
        // The same DataOutputStream writes on into the emptied buffer. c2.bin holds only the id, a
        // count of 1 and the lone chapter, with no info or cover block.
        out.writeUTF("b1");
        out.writeInt(1);
        block(out, "Second chapter, sent alone.\n".getBytes(StandardCharsets.UTF_8));
        Files.write(pages.getRoot().toPath().resolve("c2.bin"), bytes.toByteArray());
        // The server starts only after both files exist, so the first request already finds them.
        server = Host.serve(pages.getRoot());
    }

    private static void block(DataOutputStream out, byte[] data) throws IOException {
        // A 4-byte big-endian length, as DataInputStream.readInt reads it back, followed by the
        // raw bytes.
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] lines(String text, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append(text).append(", line ").append(i).append(".\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void start() throws InterruptedException {
        host = Host.start(server);
        // The wait lets the first page build before any tap reaches it.
        host.waitFor(2000);
    }

    /** Time for animations (the canvas slide, Android views) to end. */
    private void settle() throws InterruptedException {
        host.waitFor(1000);
    }

    private void getBook() throws InterruptedException {
        // The tap near the bottom right is where the page puts the button that fetches the book;
        // each test asserts the book afterwards.
        host.tap(400, 764);
        settle();
    }

    private void fling() throws InterruptedException {
        // A 300 px drag from right to left across the middle of the page, in ten moves, which the
        // reader takes as turning forward.
        host.drag(400, 400, 100, 400);
        settle();
    }

    private static BookManager shelf() {
        return GameMidlet.getMainCanvas().getMenuPanel().getBookShelf();
    }

    /** The page between the reader's top and bottom button bars. */
    private Bitmap page() {
        // Crops rows 100 to 699 of the 480-wide screen, so that changes in the button bars do not
        // affect sameAs comparisons of the text.
        return Bitmap.createBitmap(host.screen(), 0, 100, 480, 600);
    }

    private static int brightness(Bitmap screen, int x, int y) {
        int p = screen.getPixel(x, y);
        // The three channels are summed, giving 0 for black and up to 765 for white. The tests
        // split light paper (above 600) from dark ink (below 300).
        return (p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff);
    }

    private static ListView list(View view) {
        // A depth-first search that returns the first ListView found, or null. The contents
        // panel's list is the one the test then reads.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void touch(int action, long down, float x, float y) {
        // Host's own touch is private, and tap holds for only 100 ms. The long press is built here
        // instead, with one down time for both events, and sent to RIAActivity's window.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        host.activity().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theReaderShowsTheBookTurnsPagesAndItsButtonsWork() throws Exception {
        serve(0);
        start();
        getBook();
        assertEquals("b1", shelf().getCurrentBook().getBookId());
        assertEquals(0, shelf().getCurrentPage().getSelectedIndex());
        // "First chapter, line 1." in dark letters at the top left
        Bitmap first = host.screen();
        // A bright pixel in the right margin shows that the page background is light.
        assertTrue(brightness(first, 470, 400) > 600);
        int dark = 0;
        // Counts the dark pixels along row 60, from x 16 to 119. More than 5 of them means text is
        // drawn at the top left.
        for (int x = 16; x < 120; x++) {
            dark += brightness(first, x, 60) < 300 ? 1 : 0;
        }
        assertTrue(dark > 5);

        fling();
        assertTrue(shelf().getCurrentPage().getSelectedIndex() > 0);
        // sameAs compares pixel by pixel, so a differing screen shows that the turned page was
        // actually drawn.
        assertTrue(!first.sameAs(host.screen()));

        // the middle of the page shows the buttons: font, night, contents
        host.tap(240, 400);
        settle();
        Bitmap text = page();
        // The font button changes the text layout, so the cropped page area must differ from
        // before.
        host.tap(141, 764);
        settle();
        assertTrue(!text.sameAs(page()));
        // Night mode must at least halve the brightness of the same margin pixel. For example,
        // starting from 765 it must end below 382.
        int light = brightness(host.screen(), 470, 400);
        host.tap(240, 764);
        settle();
        assertTrue(brightness(host.screen(), 470, 400) < light / 2);

        host.tap(337, 764);
        settle();
        // This pixel at the top right is sampled while the contents panel is open; it must change
        // once the panel has gone.
        int contents = host.screen().getPixel(460, 40);
        // Row 1 of the list is the second chapter. It is tapped at its centre in screen
        // coordinates.
        View row = list(host.activity().getWindow().getDecorView()).getChildAt(1);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        host.tap(at[0] + row.getWidth() / 2, at[1] + row.getHeight() / 2);
        settle();
        assertEquals(1, shelf().getCurrentChapter().getBookIndex());
        assertEquals(0, shelf().getCurrentPage().getSelectedIndex());
        // the contents panel has slid away
        assertNotEquals(contents, host.screen().getPixel(460, 40));
    }

    @Test
    public void afterARestartTheBookIsOnTheShelfOpensAtTheKeptPageAndCanBeRemoved() throws Exception {
        serve(0);
        start();
        getBook();
        fling();
        // The page reached before quitting. The reopened book must start on this page, so the
        // position has to survive the restart.
        int kept = shelf().getCurrentPage().getSelectedIndex();
        host.quit();
        start();
        // the cover (blue) stands in the first cell of the grid
        int cover = host.screen().getPixel(80, 80);
        // Blue high and red low means the cover is drawn there, not an empty cell.
        assertTrue((cover & 0xff) > 0x80 && (cover >> 16 & 0xff) < 0x80);
        host.tap(80, 100);
        settle();
        assertEquals("b1", shelf().getCurrentBook().getBookId());
        assertEquals(kept, shelf().getCurrentPage().getSelectedIndex());

        // back to the shelf; a long press asks whether to remove the book
        host.key(KeyEvent.KEYCODE_BACK);
        settle();
        // The down and up events share one down time and are 1000 ms apart, which makes a long
        // press.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 80, 100);
        host.waitFor(1000);
        touch(MotionEvent.ACTION_UP, down, 80, 100);
        host.waitFor(300);
        assertTrue(host.press(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertTrue(shelf().getBooks().isEmpty());
        // Removing the book deletes its files, leaving the ebook folder empty.
        assertEquals(0, host.activity().getDir("ebook", 0).list().length);
        assertNotEquals(cover, host.screen().getPixel(80, 80));
    }

    @Test
    public void aChapterCutShortInTheBookIsAskedOfTheServerAndShowsWhenItComes() throws Exception {
        // A cut of 100 falls inside the second chapter's block, so that chapter cannot be read
        // from the book.
        serve(100);
        start();
        getBook();
        // Flings until the reader reaches chapter two, at most four times, so the test still ends
        // if it never does.
        for (int i = 0; i < 4 && shelf().getCurrentChapter().getBookIndex() == 0; i++) {
            fling();
        }
        // The last request the server logged names c2, the path given for chapter two in the info
        // block.
        assertEquals("c2", server.requests().get(server.requests().size() - 1).get("requestPath"));
        // "loading" showed while the chapter was on its way
        Dialog loading = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        // This is the last dialog shown; by now it must have closed again because the chapter
        // arrived.
        assertTrue(loading instanceof ProgressDialog);
        assertTrue(!loading.isShowing());
        assertEquals(1, shelf().getCurrentChapter().getBookIndex());
        assertEquals("Second chapter, sent alone.\n", shelf().getCurrentChapter().getText());
        // The chapter received from the server is stored in the book's chapters folder, in a file
        // named by its index, 1.
        File stored = new File(EBook.getChaptersDir(host.activity(), "b1"), "1");
        assertEquals("Second chapter, sent alone.\n", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }
}
