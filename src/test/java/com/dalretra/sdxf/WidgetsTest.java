package com.dalretra.sdxf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.RichTextView;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.SoundPlayer;
import com.evnenex.mtk.control.TextField;
import com.evnenex.mtk.control.ToggleButton;
import gameserver.GameServer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 6: the widgets of a page from the stand-in server (src/test/resources/pages/widgets/*) are
 * built, painted, driven by input and run the page's script for the events they post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class WidgetsTest {
    private GameServer server;
    private Host host;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void start(String pages) throws Exception {
        start(pages, null);
    }

    private void start(String pages, Runnable settings) throws Exception {
        server = Host.serve(new File("src/test/resources/pages/widgets/" + pages));
        host = Host.start(server, settings);
        host.waitFor(2000);
    }

    private static UiComponent find(String name) {
        return GameMidlet.getMainCanvas().getContainer().findByName2(name);
    }

    private static String text(String label) {
        return ((ScrollLabel) find(label)).getText();
    }

    /** The RGB of the screen at (x, y). */
    private static int rgb(Bitmap screen, int x, int y) {
        return screen.getPixel(x, y) & 0xFFFFFF;
    }

    /** How many pixels of the box are neither the page background nor black. */
    private static int painted(Bitmap screen, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int c = rgb(screen, i, j);
                if (c != 0x204060 && c != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void pageShowsItsWidgets() throws Exception {
        start("basic");
        Bitmap screen = host.screen();
        assertEquals(0x204060, rgb(screen, 400, 700));       // page background layer
        assertEquals(0xFFFFFF, rgb(screen, 150, 80));        // text field box
        assertEquals(0x808080, rgb(screen, 20, 110));        // button background
        assertTrue(painted(screen, 20, 110, 80, 20) > 10);   // button text
        assertTrue(painted(screen, 200, 110, 50, 20) > 10);  // toggle label
        assertEquals(0x0000FF, rgb(screen, 20, 165));        // progress bar filled to 50 %
        assertNotEquals(0x0000FF, rgb(screen, 200, 165));
        assertTrue(painted(screen, 10, 200, 120, 20) > 20);  // clock text
        assertTrue(painted(screen, 10, 250, 100, 40) > 3000); // frame animation image
    }

    @Test
    public void buttonAndToggleTakeTaps() throws Exception {
        start("basic");
        host.tap(60, 120);
        assertEquals("confirmed", text("w_status"));
        ToggleButton toggle = (ToggleButton) find("w_toggle");
        host.tap(200, 120);
        assertTrue(toggle.isChecked());
        assertEquals("checked", text("w_status"));
        host.tap(200, 120);
        assertTrue(!toggle.isChecked());
        assertEquals("unchecked", text("w_status"));
    }

    @Test
    public void textFieldTakesTypedText() throws Exception {
        start("basic");
        host.tap(100, 70);
        assertTrue(host.type("xyz"));
        host.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("abcxyz", ((TextField) find("w_field")).getText());
    }

    @Test
    public void countdownPostsTimeEnd() throws Exception {
        start("basic");
        assertEquals("time up", text("w_timer_out"));
    }

    @Test
    public void soundPlaysThroughMediaPlayer() throws Exception {
        start("basic", () -> ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0)));
        assertEquals("playing", text("w_sound_out"));
        // at the page's volume, 40 of 100
        Field player = SoundPlayer.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(0.4f, Shadows.shadowOf((MediaPlayer) player.get(find("w_sound"))).getLeftVolume(), 0.001f);
        for (int t = 0; t < 8000 && !"played".equals(text("w_sound_out")); t += 500) {
            host.waitFor(500);
        }
        assertEquals("played", text("w_sound_out"));
    }

    @Test
    public void listScrollsOnDragAndFlings() throws Exception {
        start("lists");
        UiComponent first = find("l0");
        assertEquals(10, first.y);
        host.drag(100, 180, 100, 110);
        host.waitFor(1000);
        // the fling carries the items on past the 70 px the finger moved, up to the end of the
        // list (6 x 60 in 200), and springs back there
        assertEquals(-150, first.y);
        assertEquals("list end", text("w_status"));
    }

    @Test
    public void pagerSnapsToAPanel() throws Exception {
        start("lists");
        host.drag(420, 100, 300, 100);
        host.waitFor(1000);
        assertEquals(250, find("p1").x);
        assertEquals(50, find("p0").x);
        assertEquals("page 1", text("w_status"));
    }

    @Test
    public void rowPanelScrollsAndStyleGroupColoursItsLabels() throws Exception {
        start("lists");
        assertEquals(250 + 3 * 60, find("r3").y);      // one child a row, rows from prop 38
        Bitmap screen = host.screen();
        boolean yellow = false;
        for (int x = 10; x < 60; x++) {
            yellow |= rgb(screen, x, 257) == 0xFFFF00; // "row 0" in the css group's colour
        }
        assertTrue(yellow);
        host.drag(100, 380, 100, 300);
        host.waitFor(500);
        assertEquals(250 + 150 - 60, find("r3").y);    // scrolled to its end: the last row at the bottom
    }

    @Test
    public void wheelListsAndTextWidgetsShowAndMove() throws Exception {
        start("more");
        Bitmap screen = host.screen();
        assertEquals(0x0000FF, rgb(screen, 40, 30));          // wheel item backgrounds
        assertTrue(painted(screen, 250, 90, 100, 30) > 20);   // rich text, at its own x
        assertTrue(painted(screen, 10, 90, 200, 80) > 10000); // image browser's image
        int marquee = find("a0").x;
        host.tap(290, 40);                                      // the wheel moves one item on
        host.waitFor(1500);
        assertEquals("wheel b", text("w_status"));
        assertTrue(find("a0").x < marquee);                    // the panel scrolls by itself
        host.drag(100, 300, 100, 450);                          // pull the list down to refresh
        host.waitFor(300);
        assertEquals("refresh", text("w_status"));
    }

    @Test
    public void verticalWheelsSpaceTheirItemsAndMoveTowardTheTappedOne() throws Exception {
        start("shapes");
        // the straight track's 40 px high items follow each other with no gap: b right above c
        assertEquals(0x0000FF, rgb(host.screen(), 30, 200));
        host.tap(278, 211);                                     // the arc's item above the selected c
        host.waitFor(1500);
        assertEquals("arc b", text("w_status"));
    }

    @Test
    public void labelTextFlowsAroundHotspotRegions() throws Exception {
        start("shapes");
        Bitmap screen = host.screen();
        assertTrue(painted(screen, 10, 482, 85, 28) > 10);     // left of two regions
        assertTrue(painted(screen, 10, 562, 200, 28) > 10);    // left of a region at the right end
    }

    @Test
    public void richTextOfDeepQuotesIsLaidOutAndScrollsToItsEnd() throws Exception {
        start("shapes");
        RichTextView deep = (RichTextView) find("w_deep");
        assertTrue(deep.getRange(0) > 0);                      // a character a line, taller than the box
        deep.scrollToEnd(0);
        assertEquals(Math.min(deep.getRange(0), deep.getViewLength(0)), deep.getPosition(0));
    }

    @Test
    public void nativeGalleryTapSelectsAnItem() throws Exception {
        start("gallery");
        host.tap(300, 150);                                     // the item right of the centred a
        assertEquals("active b", text("w_status"));
    }

    @Test
    public void audioPickerSendsTheChosenRecording() throws Exception {
        byte[] amr = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        File recording = File.createTempFile("voice", ".amr");
        recording.deleteOnExit();
        Files.write(recording.toPath(), amr);
        start("audio");
        int before = server.requests().size();
        host.tap(100, 150);
        // backed out of the file picker: nothing goes, and the picker opens again
        assertTrue(host.cancel());
        assertEquals(before, server.requests().size());
        host.tap(100, 150);
        // the file picker gives the recording
        assertTrue(host.photo(recording));
        host.waitFor(1000);
        // onRecordFinish submitted the page: the recording went with it
        Map<String, Object> sent = server.requests().get(server.requests().size() - 1);
        assertEquals("voice", sent.get("requestPath"));
        Object[] audio = (Object[]) sent.get("w_audio");
        assertEquals((short) 2, audio[0]);
        assertArrayEquals(amr, (byte[]) audio[1]);
    }
}
