/*
 * Checks the layout, painting and hit-test rules of widgets on a 480 x 800 mdpi screen. Most tests
 * build components or a Graphics by hand, paint into a bitmap and read its pixels. Tests that lay
 * out or paint components start a Host first and quit it at the end. The hit-test test loads a
 * list page from a local server and checks which component lies under a point before and after a
 * drag. The URL-encoding and fling tests need no host.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.Property;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import gameserver.GameServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The layout, drawing and hit-test rules the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class WidgetRulesTest {

    /**
     * Drops the alpha byte so comparisons see only RGB; a pixel nothing painted reads 0.
     */
    private static int rgb(Bitmap b, int x, int y) {
        return b.getPixel(x, y) & 0xFFFFFF;
    }

    /** A background layer as a page's "prop 20001 layer KIND GEOMETRY" with "attrs ATTRS" gives it. */
    private static TileLayer layer(int kind, String geometry, String attrs) {
        Property p = new Property();
        p.state = 20001;
        p.valueType = 50;
        p.setAttributes(attrs);
        // The kind and geometry go in as the two string arguments, and attributes such as the
        // colour go through the property.
        return ComponentFactory.createGeneralGraph(p, new String[] {String.valueOf(kind), geometry});
    }

    @Test
    public void spriteLayersTakePercentGeometryAndStayInsideTheComponent() throws Exception {
        Host host = Host.start();
        UiComponent c = new UiComponent("c");
        c.anchorX = 20;
        c.anchorY = 10;
        c.width = 200;
        c.height = 100;
        // 25%,50%,50%,50% of the 200 x 100 component gives an offset of (50, 50) and a size of 100
        // x 50. With the anchor at (20, 10), the fill covers x 70..169 and y 60..109.
        c.addSprite(layer(3, "25%,50%,50%,50%", "color=0xFF0000"));
        // A full-size kind 2 layer frames x 20..219 and y 10..109.
        c.addSprite(layer(2, "0,0,100%,100%", "color=0x00FF00"));
        c.updateLayout(true);
        c.updateGeometry();
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        c.paintWithChildren(new Graphics(b), false);
        // the fill: 25 % and 50 % of the component's size from its corner, half its size
        assertEquals(0xFF0000, rgb(b, 71, 61));
        // (168, 108) is just inside the fill's far corner, while (69, 80) and (100, 59) are one
        // pixel outside it.
        assertEquals(0xFF0000, rgb(b, 168, 108));
        assertNotEquals(0xFF0000, rgb(b, 69, 80));
        assertNotEquals(0xFF0000, rgb(b, 100, 59));
        // the outline frames the 200 x 100 box on its last pixels, not one past them
        assertEquals(0x00FF00, rgb(b, 219, 50));
        assertEquals(0x00FF00, rgb(b, 100, 109));
        assertEquals(0, rgb(b, 220, 50));
        host.quit();
    }

    @Test
    public void lockedComponentGetsTheParentOriginOnceOnItsDragMinimum() throws Exception {
        Host host = Host.start();
        UiComponent parent = new UiComponent("p");
        parent.anchorX = 100;
        parent.anchorY = 50;
        parent.updateLayout(true);
        UiComponent child = new UiComponent("c");
        child.parent = parent;
        child.locked = true;
        child.minX = 10;
        child.minY = 20;
        child.updateLayout(true);
        // The second layout must not add the parent origin again. 10 + 100 = 110 and 20 + 50 = 70,
        // where a repeat would give 210 and 120.
        child.updateLayout(true);
        assertEquals(110, child.minX);
        assertEquals(70, child.minY);
        host.quit();
    }

    @Test
    public void imageCacheKeyEncodesTheUtf8BytesOfChineseText() {
        // Each UTF-8 byte becomes an upper-case %XX, and '@' is escaped as %40.
        assertEquals("%E7%9B%B8%E5%86%8C%402", PalmUtils.urlEncode("\u76F8\u518C@2"));
    }

    @Test
    public void flingKeepsGoingWhenTwoFramesShareATime() {
        FlingAnimation fling = new FlingAnimation(-600, 1000);
        Transformation2 t = new Transformation2();
        assertTrue(fling.getTransformation(1000, t));
        // A second frame at the same time, with no elapsed time, must not end the animation.
        assertTrue(fling.getTransformation(1000, t));
        assertTrue(fling.getTransformation(1020, t));
        assertTrue(t.getPositionY() < -5);
        // it ends once it has slowed down and turned back
        boolean more = true;
        // Steps in 20 ms frames and gives up at 5000 ms, so the fling must report its end before
        // then.
        for (long time = 1040; more && time < 5000; time += 20) {
            more = fling.getTransformation(time, t);
        }
        assertTrue(!more);
    }

    @Test
    public void graphicsAnchorsImagesAndClipsInTranslatedSpace() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(b);
        BitmapImage square = BitmapImage.createEmpty(10, 10);
        square.getPixelAccessor().setColor(0x0000FF);
        square.getPixelAccessor().fillRect(0, 0, 10, 10);
        g.drawImage(square, 50, 50, 1 | 2);                // HCENTER | VCENTER: 45..54
        assertEquals(0x0000FF, rgb(b, 45, 45));
        assertEquals(0x0000FF, rgb(b, 54, 54));
        assertEquals(0, rgb(b, 55, 50));
        g.drawImage(square, 30, 30, 8 | 32);               // RIGHT | BOTTOM: 20..29
        assertEquals(0x0000FF, rgb(b, 20, 20));
        assertEquals(0, rgb(b, 30, 25));
        // a clip set after a translation is in the translated space, and a later clip replaces it
        g.translate(60, 60);
        // After translate(60, 60), this clip covers screen pixels 60..69. The fill therefore
        // reaches (65, 65) but leaves the blue square at (50, 50).
        g.setClip(0, 0, 10, 10);
        g.setColor(0xFF0000);
        g.fillRect(-60, -60, 100, 100);
        assertEquals(0xFF0000, rgb(b, 65, 65));
        assertEquals(0x0000FF, rgb(b, 50, 50));
        // In translated space this is screen 0..19. Red at (5, 5) shows it replaced the earlier
        // clip: an intersection with 60..69 would be empty.
        g.clipRect(-60, -60, 20, 20);
        g.fillRect(-60, -60, 100, 100);
        assertEquals(0xFF0000, rgb(b, 5, 5));
        // The clip is reported in translated coordinates.
        assertEquals(-60, g.getClipX());
    }

    @Test
    public void hitTestFindsTheDeepestComponentInsideTheVisibleListArea() throws Exception {
        GameServer server = Host.serve(new File("src/test/resources/pages/widgets/lists"));
        Host host = Host.start(server);
        try {
            host.waitFor(2000);
            ComponentContainer container = GameMidlet.getMainCanvas().getContainer();
            assertEquals("l0", container.findComponentAt(null, 100, 20).name);
            // item 3 (y 190..250) shows only down to the list's bottom at 210
            assertEquals("l3", container.findComponentAt(null, 100, 205).name);
            // Below the list's bottom at 210, the hit goes to the component behind the list.
            assertEquals("w", container.findComponentAt(null, 100, 230).name);
            // The drag and its fling take l0 from 10 to -150, so l2 (60 px items) spans -30..30
            // and holds y 20.
            host.drag(100, 180, 100, 110);
            host.waitFor(1000);
            assertEquals("l2", container.findComponentAt(null, 100, 20).name);
        } finally {
            // Runs even when an assertion fails, so the next test gets a fresh host and server.
            host.quit();
            server.stop();
        }
    }
}
