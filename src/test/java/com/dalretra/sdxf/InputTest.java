/*
 * Runs the program against a page server that serves the pages/input resources, and checks which
 * component got each key or touch by reading what the page's handlers sent back. Each test gets a
 * fresh server and host from start(), and stop() quits the host before stopping the server.
 * events() reads the server's recorded requests in order and keeps only their "e" values. A test's
 * expected list is therefore the sequence of handler names that fired.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.ComponentContainer;
import gameserver.GameServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4: keys and touches reach the focused or hit component (pages/input). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class InputTest {
    private GameServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/input"));
        host = Host.start(server);
        // Gives the page two seconds to load before a test sends input.
        host.waitFor(2000);
    }

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    /** The events the page's handlers named in their requests, oldest first. */
    private List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> request : server.requests()) {
            // Requests without an "e" entry are skipped, so only handler reports are counted.
            if (request.containsKey("e")) {
                events.add(request.get("e"));
            }
        }
        return events;
    }

    @Test
    public void directionKeysMoveTheFocusAndTheOtherKeysReachTheFocusedButton() throws Exception {
        ComponentContainer container = GameMidlet.getMainCanvas().getContainer();
        // The tap at (120, 50) lands on in_a, which gives it the focus and fires its handler. That
        // handler's report is the first "a" in the expected list.
        host.tap(120, 50);
        host.waitFor(500);
        assertEquals("in_a", container.focused.activeChild.name);
        // A direction key only moves the focus to in_b and fires no handler, which is why nothing
        // comes between "a" and "num5".
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("in_b", container.focused.activeChild.name);
        // Both keys go to in_b, the button that now has the focus, and are reported as "num5" and
        // then "b".
        host.key(KeyEvent.KEYCODE_5);
        host.key(KeyEvent.KEYCODE_ENTER);
        host.waitFor(1000);
        assertEquals(List.of("a", "num5", "b"), events());
    }

    @Test
    public void longPressDragAndFlingReachTheComponentUnderTheFinger() throws Exception {
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 200, 500, 0);
        host.activity().getWindow().getDecorView().dispatchTouchEvent(down);
        host.waitFor(1000);
        // The up reuses the down's down time, so both belong to one gesture. The one-second wait
        // before it makes the press a long press ("long", then "release").
        MotionEvent up = MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 200, 500, 0);
        host.activity().getWindow().getDecorView().dispatchTouchEvent(up);
        host.waitFor(500);
        host.drag(100, 650, 400, 400);
        host.waitFor(1000);
        // each step of the drag is a scroll
        List<Object> events = new ArrayList<>();
        // Only adjacent repeats are dropped. For example, [long, release, scroll, scroll, scroll,
        // fling, release] becomes [long, release, scroll, fling, release], and the second
        // "release" stays because it is not next to the first.
        for (Object event : events()) {
            if (events.isEmpty() || !event.equals(events.get(events.size() - 1))) {
                events.add(event);
            }
        }
        assertEquals(List.of("long", "release", "scroll", "fling", "release"), events);
    }
}
