/*
 * Robolectric tests that run the program against a local GameServer serving the media pages, then
 * open a page and tap its view. One test takes a picture and checks where it is sent and shown,
 * one removes storage first, and one feeds pictures to the QR reader. host is made per test and
 * quit before the server stops.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.control.ScrollLabel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import gameserver.GameServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the camera (type 29) and the QR code reader (type 42). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CameraTest {
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/media"));
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.quit();
        }
        server.stop();
    }

    private Map<String, Object> lastRequest() {
        // The last request the server got; this fails if it got none.
        return server.requests().get(server.requests().size() - 1);
    }

    /** Each channel of pixel within 40 of rgb's (JPEG shifts colours a little). */
    private static boolean near(int pixel, int rgb) {
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is never looked at. E.g.
        // 0xffe01010 against 0xff0000 differs by 31, 16 and 16, so it counts as near.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the program (with settings made before its first page, or null), opens the page of
     * the main page's button at (x, y) and taps its view.
     */
    private void openAndTap(int x, int y, Runnable settings) throws Exception {
        host = Host.start(server, settings);
        host.waitFor(2000);
        host.tap(x, y);
        host.waitFor(1500);
        // A point inside the opened page's view.
        host.tap(100, 180);
        host.waitFor(500);
    }

    @Test
    public void cameraPictureComesBackShownAndGoesToTheServer() throws Exception {
        openAndTap(360, 264, null);
        // the camera application takes a 240 x 320 picture, its upper half red, its lower half blue
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(0xffff0000);
        // The clip covers rows 160 to 319, so the second fill turns only the lower half blue.
        canvas.clipRect(0, 160, 240, 320);
        canvas.drawColor(0xff0000ff);
        File taken = File.createTempFile("photo", ".jpg");
        taken.deleteOnExit();
        try (FileOutputStream file = new FileOutputStream(taken)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        assertTrue(host.photo(taken));
        host.waitFor(1000);
        // onCameraFinish submitted the page: the picture went with it
        assertEquals("photo", lastRequest().get("requestPath"));
        Object[] photo = (Object[]) lastRequest().get("camera_view");
        // The value is a pair: the short 1, then the JPEG bytes.
        assertEquals((short) 1, photo[0]);
        byte[] jpeg = (byte[]) photo[1];
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(240, sent.getWidth());
        assertTrue(near(sent.getPixel(120, 40), 0xff0000) && near(sent.getPixel(120, 280), 0x0000ff));
        // shown in the view's 120 x 160 box at (40, 100), its halves in place
        Bitmap screen = host.screen();
        // The picture is shown at half size, so screen (100, 130) lies 30 rows into the box, at
        // picture row 60 (red), and (100, 230) lies 130 rows in, at picture row 260 (blue).
        assertTrue(near(screen.getPixel(100, 130), 0xff0000) && near(screen.getPixel(100, 230), 0x0000ff));
    }

    @Test
    public void withoutStorageTheCameraTapOnlyTellsTheUser() throws Exception {
        openAndTap(360, 264, () -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED));
        // No camera application was started; the user only got the toast checked next.
        assertNull(host.started());
        assertEquals("\u8BF7\u63D2\u5165SD\u5361", ShadowToast.getTextOfLatestToast());
    }

    /** A PNG of a QR code holding text, or of a white page when text is null. */
    private static File qr(String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A new 200-square BitMatrix has every bit clear, so the null case comes out all white.
        BitMatrix code = text == null ? new BitMatrix(200)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File png = File.createTempFile("code", ".png");
        png.deleteOnExit();
        try (FileOutputStream file = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        return png;
    }

    @Test
    public void qrCaptureReadsTheCodeOfAPreviewFrame() throws Exception {
        openAndTap(120, 334, null);
        host.waitFor(500);
        // a picture without a code first: the reader asks for frame after frame
        assertTrue(host.photo(qr(null)));
        // After the blank picture failed to decode, this one's code is read and shown.
        assertTrue(host.photo(qr("sdxf-run")));
        host.waitFor(1000);
        assertEquals("sdxf-run", ((ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2("qr_text")).getText());
        // Reading the code also submitted the page.
        assertEquals("scanned", lastRequest().get("requestPath"));
    }
}
