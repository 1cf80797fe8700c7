/*
 * Drives the program against a local game server that serves the widgets/moves pages, and checks
 * what is drawn by reading pixels from Host.screen(). Each test gets a new server and host in
 * start, which waits 1.5 s for the first page. stop quits the host before stopping the server.
 * Under Robolectric a frame is drawn only when the screen is read, so frames keeps reading it
 * every 40 ms while time passes, and reports whether any one frame matched a pair of colours. near
 * absorbs the small error of a 16-bit capture.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.UiComponent;
import gameserver.GameServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 5: page transitions drawn frame by frame until they end, and the frame that
 * GameSurfaceController shows sliding and turning. Under Robolectric a frame is drawn only when
 * the screen is read, so the tests read it as a display would, every 40 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class DrawingTest {
    /**
     * These are the colours the tests expect at (5, 600): ONE while page one shows, TWO once page
     * two has replaced it. They are compared after rgb has dropped the alpha byte.
     */
    private static final int ONE = 0x602020;
    private static final int TWO = 0x206020;
    private GameServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/widgets/moves"));
        host = Host.start(server);
        host.waitFor(1500);
    }

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    private static UiComponent find(String name) {
        return GameMidlet.getMainCanvas().getContainer().findByName2(name);
    }

    private static int rgb(Bitmap screen, int x, int y) {
        // Masking off the alpha byte lets the expected values be written as six hex digits, so a
        // pixel 0xFF602020 compares equal to ONE.
        return screen.getPixel(x, y) & 0xFFFFFF;
    }

    /** Equal but for the low bits a 16-bit capture of the screen loses. */
    private static boolean near(int c, int d) {
        // Each 8-bit channel is compared separately, and a difference above 8 in any one fails.
        // For example, 0x602020 and 0x682820 are near, but 0x602020 and 0x692020 are not.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((c >> shift) & 0xFF) - ((d >> shift) & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Shows frames for ms; true when one of them had colour a at (x1, y) and colour b at (x2, y). */
    private boolean frames(int ms, int x1, int a, int x2, int b, int y) throws Exception {
        boolean seen = false;
        // Reading the screen is what draws a frame, so the loop reads at every step even when the
        // caller passes zeros and ignores the result. With ms 1200 that is 30 reads.
        for (int t = 0; t < ms; t += 40) {
            Bitmap screen = host.screen();
            // The |= keeps a match once it has been seen, so the result is true when any single
            // frame showed both colours together.
            seen |= near(rgb(screen, x1, y), a) && near(rgb(screen, x2, y), b);
            host.waitFor(40);
        }
        return seen;
    }

    @Test
    public void pageTransitionsRunAndEnd() throws Exception {
        assertEquals(ONE, rgb(host.screen(), 5, 600));
        // page two wipes in over the captured page one, which shrinks to the left
        host.tap(120, 130);
        // This holds only if some frame in mid-transition had page one's colour at the left edge
        // and page two's colour at the right edge at the same time.
        assertTrue(frames(1200, 5, ONE, 470, TWO, 600));
        // A transition still attached after 1.2 s of frames would mean it never ran to its end.
        assertNull(find("two").getTransition());
        assertEquals(TWO, rgb(host.screen(), 5, 600));
    }

    @Test
    public void editingALowFieldSlidesTheFrameUp() throws Exception {
        // The zeros are only there to keep frames being drawn while the page settles; the match
        // result is thrown away.
        frames(1000, 0, 0, 0, 0, 0);
        host.tap(100, 720);
        frames(800, 0, 0, 0, 0, 0);
        Bitmap screen = host.screen();
        // the field (y 700) sits 350 px higher, above where the keyboard comes up
        assertEquals(0xFFFFFF, rgb(screen, 100, 370));
        // The top of the page still shows page one's colour, so the whole frame moved rather than
        // only the field.
        assertEquals(ONE, rgb(screen, 100, 100));
    }

    @Test
    public void scriptTurnsTheScreen() throws Exception {
        // the portrait lock of the manifest, which Robolectric does not apply to the activity
        host.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Frames are drawn for 1 s so that the requested orientation has taken effect before the
        // taps start.
        frames(1000, 0, 0, 0, 0, 0);
        host.tap(120, 130);
        frames(1000, 0, 0, 0, 0, 0);
        // The tap at (120, 130) moves to page two, as in the transition test; the tap at (120,
        // 430) on that page runs the script that turns the screen. The 300 ms wait lets the
        // request reach the activity.
        host.tap(120, 430);
        host.waitFor(300);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity().getRequestedOrientation());
    }
}
