/*
 * Drives a page from the push resources through Host against a local GameServer and checks which
 * request the page's location handlers send back. Each test sets the location state (Host.location
 * or the GPS provider shadow), starts the host, waits for main_locate, taps a control at a fixed
 * point and reads the last request the server logged. stop quits the host only if one was started,
 * but it always clears LocationService2 and stops the server.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import com.dalretra.android.location.LocationService2;
import com.evnenex.GameMidlet;
import gameserver.GameServer;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 17: a page asks for a fix; the answer reaches the page's onLocationSuccess / onLocationFailed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LocationTest {
    /**
     * Made fresh in startServer for every test.
     */
    private GameServer server;
    /**
     * Stays null until a test calls Host.start, which is why stop checks it.
     */
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/push"));
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        LocationService2.destroy();
        server.stop();
    }

    private String lastRequest() {
        // Takes the last entry of server.requests(); with nothing logged, get(-1) throws
        // IndexOutOfBoundsException, so the test fails instead of getting null.
        return (String) server.requests().get(server.requests().size() - 1).get("requestPath");
    }

    /** Waits until the server's page is built. */
    private void showPage() throws InterruptedException {
        // Polls at most 100 times with 100 ms waits, about 10 s; it returns quietly if main_locate
        // never appears, so a missing page shows up later as a failed assertion.
        for (int i = 0; i < 100 && GameMidlet.getMainCanvas().getContainer().findByName2("main_locate") == null; i++) {
            host.waitFor(100);
        }
    }

    /** The button's LocationService2.start answers with the provider's last fix: onLocationSuccess runs. */
    @Test
    public void fixOfTheLocationProviderReachesThePage() throws Exception {
        // Set before the host starts, so it is already the provider's last fix when the button
        // asks.
        Host.location(30.25, 120.125);
        host = Host.start(server);
        showPage();
        // Screen coordinates in the w480dp-h800dp mdpi screen from @Config; changing that
        // qualifier or the page layout moves the target.
        host.tap(80, 174);
        host.waitFor(1000);
        assertEquals("located", lastRequest());
        // Delta 0 demands exact equality; 30.25 and 120.125 are exact binary doubles, so no
        // rounding can break it.
        assertEquals(30.25, LocationService2.getLatitude(), 0);
        assertEquals(120.125, LocationService2.getLongitude(), 0);
    }

    /** No provider has a fix: onLocationFailed runs and no location is kept. */
    @Test
    public void noFixPostsTheFailureEvent() throws Exception {
        host = Host.start(server);
        showPage();
        host.tap(80, 174);
        host.waitFor(1000);
        assertEquals("nofix", lastRequest());
        // Compared with "", so a null location text would fail this check too.
        assertEquals("", LocationService2.getLocationText());
    }

    /** The LBS component (type 38) asks the Neusoft SDK it loads by name; the GPS fix reaches its page and the server. */
    @Test
    public void lbsComponentShowsTheGpsFixAndSendsIt() throws Exception {
        host = Host.start(server);
        showPage();
        // Unlike the first test, the fix is set after the page is up, so it only has to exist when
        // the control is tapped.
        Host.location(39.5, 116.25);
        host.tap(80, 244);
        host.waitFor(1000);
        assertEquals("lbslocated", lastRequest());
        Map<String, Object> sent = server.requests().get(server.requests().size() - 1);
        // The coordinates arrive as strings, written as 39.5 and 116.25 with no trailing zeros.
        assertEquals("39.5", sent.get("main_lat"));
        assertEquals("116.25", sent.get("main_lon"));
    }

    /** With GPS on but no fix yet, the SDK answers no result: the page's onLocationError runs. */
    @Test
    public void lbsComponentWithoutAFixPostsItsError() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled and no location was set, so the provider is on but has no fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = Host.start(server);
        showPage();
        host.tap(80, 244);
        host.waitFor(1000);
        assertEquals("lbserror", lastRequest());
    }
}
