/*
 * Robolectric tests that drive the program through Host against a GameServer serving the media
 * pages. They check the in-page player through screen pixels, its time label and the server's
 * request log, and the TMBPlayer activity through its views, its breakpoint dialog and the
 * "played" request. A last test checks what PlayTimeRecorder saves. Each test starts its own host,
 * and @After quits it before stopping the server. Timing comes from host.waitFor, so most checks
 * accept a range rather than an exact value.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dalretra.tivc.TMBPlayer;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ScrollLabel;
import com.video.statistics.PlayTimeRecorder;
import java.time.Duration;
import com.dalretra.tivc.playerui.ControlBar;
import com.dalretra.tivc.playerui.ForwardButton;
import com.dalretra.tivc.playerui.PlayPauseButton;
import com.dalretra.tivc.playerui.TopBar;
import gameserver.GameServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 11: the page player (type 30), the TMBPlayer activity and its play time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class VideoTest {
    /**
     * Made anew for each test by startServer; its requests() log is what paths() and the play-time
     * checks read.
     */
    private GameServer server;
    /**
     * Stays null until a test calls Host.start; the recorder test never does.
     */
    private Host host;

    @Before
    public void startServer() throws Exception {
        // the media player the host gives plays each source for 60 s
        server = Host.serve(new File("src/test/resources/pages/media"));
    }

    @After
    public void stop() throws Exception {
        // Guards the recorder test, which leaves host null.
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    /** The pages the server was asked for, oldest first (the player's events ask for pages of their names). */
    private List<String> paths() {
        // A request with no requestPath becomes the string "null" through String.valueOf.
        List<String> paths = new ArrayList<>();
        for (Map<String, Object> request : server.requests()) {
            paths.add(String.valueOf(request.get("requestPath")));
        }
        return paths;
    }

    private String lastPath() {
        List<String> paths = paths();
        // Throws if the server has had no request; callers only use it after the start page has
        // loaded.
        return paths.get(paths.size() - 1);
    }

    /** How far the position slide's red fill reaches along its 400 px track (x 40..440 at y 310). */
    private int slideFill() {
        android.graphics.Bitmap screen = host.screen();
        int x = 40;
        // Masks off alpha and counts unbroken pure-red pixels from x 40, so the result is 0..400;
        // red through x 99 gives 60.
        while (x < 440 && (screen.getPixel(x, 310) & 0xffffff) == 0xff0000) {
            x++;
        }
        return x - 40;
    }

    /**
     * Depth-first and pre-order, the view itself first; it returns the first match, or null if
     * nothing in the tree is of the type.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pagePlayerPlaysAndItsSlideFollowsSeeksPausesAndResumes() throws Exception {
        // Host.start gets no settings here, unlike the widget tests.
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(100, 44);
        host.waitFor(1000);
        // The tap at (100, 44) opens the video page, whose player then reports connecting and
        // started.
        assertEquals(Arrays.asList("main", "video", "connecting", "started"), paths());
        int early = slideFill();
        host.waitFor(6000);
        // 6 s of 60 move the fill by a tenth of the track (40 px; more on a slow host)
        assertTrue(slideFill() - early >= 20);
        // the time label: elapsed / length as hh:mm:ss
        String time = ((ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2("video_time")).getText();
        // Requires the length to read exactly one minute, and the elapsed time to stay under it.
        assertTrue(time, time.matches("00:00:\\d\\d/00:01:00"));
        // The tap lands (340 - 40) / 400 = 75 % along the track, about 300 px; the 20 px margin
        // allows for roughly three seconds of play at about 6.7 px a second.
        host.tap(340, 310);
        host.waitFor(1000);
        int seeked = slideFill();
        assertTrue(seeked >= 300 && seeked <= 320);
        host.waitFor(3000);
        // Three seconds should add about 20 px; 15 is asked to leave room for timing.
        assertTrue(slideFill() - seeked >= 15);
        host.tap(120, 424);
        host.waitFor(500);
        assertEquals("paused", lastPath());
        int paused = slideFill();
        host.waitFor(2000);
        // A paused player must not move the fill at all across two seconds.
        assertEquals(paused, slideFill());
        host.tap(360, 424);
        host.waitFor(2000);
        // resumed where it stood, not opened again
        List<String> paths = paths();
        // Only "paused" then "started" close the log, with no second "connecting", so the clip was
        // resumed rather than reopened.
        assertEquals(Arrays.asList("paused", "started"), paths.subList(paths.size() - 2, paths.size()));
        assertTrue(slideFill() > paused);
    }

    @Test
    public void pagePlayerResumesAClipLeftUnfinishedWhereItStood() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        host.tap(100, 44);
        host.waitFor(7000);
        // This tap leaves the player for the main page, which is asked for again.
        host.tap(120, 504);
        host.waitFor(1500);
        assertEquals("main", lastPath());
        host.tap(100, 44);
        host.waitFor(1000);
        // about 7 s of 60 in, not 1
        assertTrue(slideFill() >= 40);
    }

    @Test
    public void pagePlayerWithoutAnAddressRefusesToPlay() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        // The script submits "novideo" directly, without any tap.
        GameMidlet.getMainCanvas().gameCanvas.runScript("test", "system.submit(\"novideo\");", true);
        host.waitFor(1500);
        assertEquals(Arrays.asList("main", "novideo", "refused"), paths());
    }

    /** A tap on "tmb" runs system.playVideo; the host opens the activity it starts. */
    private TMBPlayer openTmbPlayer() throws Exception {
        host.tap(360, 44);
        host.waitFor(1200);
        // The cast fails if the top activity is not the player.
        return (TMBPlayer) host.top();
    }

    /** The seconds the player's elapsed label (hh:mm:ss) shows. */
    private static int elapsedSeconds(TopBar bar) {
        String[] t = bar.getElapsedLabel().getText().toString().split(":");
        // "00:01:05" gives 0 * 3600 + 1 * 60 + 5 = 65; a non-numeric part throws
        // NumberFormatException.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private static Bitmap drawn(View view) {
        // Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    private static void touch(View view, int action) {
        // One pointer at (1, 1) inside the view, with down time and event time both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void scriptOpensTmbPlayerWhichKeepsItsBreakpointAndSubmitsThePlayTime() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        TMBPlayer first = openTmbPlayer();
        host.waitFor(3000);
        View decor = first.getWindow().getDecorView();
        TopBar top = find(decor, TopBar.class);
        assertEquals(first.getString(R.string.playing_cn), top.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, find(decor, ControlBar.class).getVisibility());
        // The three-second wait less start-up time gives at least 2.
        assertTrue(elapsedSeconds(top) >= 2);
        PlayPauseButton playPause = find(decor, PlayPauseButton.class);
        Bitmap normal = drawn(playPause);
        touch(playPause, MotionEvent.ACTION_DOWN);
        assertFalse(normal.sameAs(drawn(playPause)));          // the icon that shows lights up
        touch(playPause, MotionEvent.ACTION_UP);
        // The title changes only when the touch is released.
        assertEquals(first.getString(R.string.play_pause_cn), top.getTitleView().getText().toString());
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitFor(300);
        assertTrue(first.isDestroyed());
        Map<String, Object> played = server.requests().get(server.requests().size() - 1);
        assertEquals("played", played.get("requestPath"));
        // The playtime field is in whole seconds: about three seconds of waiting plus the time the
        // activity was open.
        int playtime = Integer.parseInt(String.valueOf(played.get("playtime")));
        assertTrue(playtime >= 3 && playtime <= 4);

        // the next start offers the kept breakpoint; yes goes on from there
        TMBPlayer second = openTmbPlayer();
        // press is true only when a dialog with a positive button is showing.
        assertTrue(host.press(AlertDialog.BUTTON_POSITIVE));
        host.waitFor(700);
        assertTrue(elapsedSeconds(find(second.getWindow().getDecorView(), TopBar.class)) >= 3);
    }

    @Test
    public void tmbPlayerOffersTheBreakpointOfAStreamWithoutAQueryString() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        // The address has no query string; the same call is run twice, so both starts use one key
        // for the breakpoint.
        String play = "system.playVideo(\"http://127.0.0.1/movies/ocean.mp4\", \"played\");";
        GameMidlet.getMainCanvas().gameCanvas.runScript("test", play, true);
        // 4.2 s of play, so a breakpoint is kept.
        host.waitFor(4200);
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitFor(300);
        GameMidlet.getMainCanvas().gameCanvas.runScript("test", play, true);
        host.waitFor(1200);
        assertTrue(host.press(AlertDialog.BUTTON_POSITIVE));
    }

    /** A clip played to its end keeps no breakpoint: the next start offers none. */
    @Test
    public void tmbPlayerKeepsNoBreakpointOfAClipPlayedToItsEnd() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        TMBPlayer player = openTmbPlayer();
        host.waitFor(1000);
        ForwardButton forward = find(player.getWindow().getDecorView(), ForwardButton.class);
        // Each press is a full down and up, with a pause so that each seek is handled before the
        // next.
        for (int i = 0; i < 2; i++) {
            touch(forward, MotionEvent.ACTION_DOWN);
            touch(forward, MotionEvent.ACTION_UP);
            host.waitFor(500);
        }
        // Gives the clip time to finish after the seeks.
        host.waitFor(6000);
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitFor(300);
        openTmbPlayer();
        // No dialog means that the second start offered no breakpoint.
        assertEquals(null, Host.dialog());
    }

    /** A live broadcast has no duration: the player hides its seek bar, does not seek and keeps no breakpoint. */
    @Test
    public void tmbPlayerPlaysALiveBroadcastWithoutSeekingOrABreakpoint() throws Exception {
        host = Host.start(server);
        host.waitFor(2000);
        // Switches the host's media to the live source before the player opens.
        Host.media(true);
        TMBPlayer live = openTmbPlayer();
        host.waitFor(2000);
        View decor = live.getWindow().getDecorView();
        TopBar top = find(decor, TopBar.class);
        assertEquals(View.INVISIBLE, top.getSeekBar().getVisibility());
        ForwardButton forward = find(decor, ForwardButton.class);
        touch(forward, MotionEvent.ACTION_DOWN);
        touch(forward, MotionEvent.ACTION_UP);
        host.waitFor(500);
        // A seek would have jumped the elapsed time well past the two-and-a-half seconds played.
        assertTrue(elapsedSeconds(top) < 30);
        host.key(KeyEvent.KEYCODE_BACK);
        openTmbPlayer();
        assertEquals(null, Host.dialog());
    }

    /**
     * TMBPlayer with "record" starts, stops and commits PlayTimeRecorder's "wasu" record (nothing
     * in the tree passes "record" yet). The package is instrumented so that its clock is Robolectric's.
     */
    @Test
    @Config(instrumentedPackages = "com.video.statistics")
    public void playTimeRecordCountsARestartAfterTenMinutesAsANewPlay() throws Exception {
        // Uses the application context, because no activity is started in this test.
        Context context = RuntimeEnvironment.getApplication();
        PlayTimeRecorder recorder = PlayTimeRecorder.getInstance();
        recorder.startRecord(context, "wasu");
        // The Robolectric clock is moved forward with no real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        recorder.stopRecord("wasu");
        // The eleven-minute gap is longer than the ten minutes after which a restart counts as a
        // new play.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        recorder.startRecord(context, "wasu");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        recorder.stopRecord("wasu");
        recorder.commitRecord(context, "wasu");
        // saved at the new play (the first one's 60 s), then by the commit (the new one's 30 s)
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(context.getContentResolver()).getInsertStatements();
        // One insert comes when the second start saves the first play; the other comes from
        // commitRecord.
        assertEquals(2, saved.size());
        assertEquals("content://com.aliyun.video.provider/statistics/wasu", saved.get(0).getUri().toString());
        assertEquals(60000L, saved.get(0).getContentValues().getAsLong("play_time").longValue());
        assertEquals(30000L, saved.get(1).getContentValues().getAsLong("play_time").longValue());
        // The count belongs to the new play alone, not both.
        assertEquals(1, saved.get(1).getContentValues().getAsInteger("play_count").intValue());
    }
}
