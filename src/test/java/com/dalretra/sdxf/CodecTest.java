/*
 * Robolectric tests of GmlCodec. One runs a server page through the program and checks how each
 * operation changed the component tree and that a truncated frame is ignored. One writes each
 * value type in the server's layout and reads it back with readValue. One encodes a request many
 * times and undoes its header, digest and scrambling by hand, with readPairs parsing the plain
 * pairs.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.GmlCodec;
import com.evnenex.core2.StateBag;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.ScrollLabel;
import gameserver.GameServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The GML codec's branches: page operations, value types, cut frames, request scrambling and MD5. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CodecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ScrollLabel label(String name) {
        // Looks the name up in the live container, so it returns whichever component holds the
        // name now.
        return (ScrollLabel) GameMidlet.getMainCanvas().getContainer().findByName2(name);
    }

    /** Operations 0-4 of a server page, then a frame cut short (dropped) and the same frame whole. */
    @Test
    public void pageOperationsAndACutFrame() throws Exception {
        GameServer server = Host.serve(new File("src/test/resources/pages/codec"));
        Host host = Host.start(server);
        try {
            host.waitFor(2000);
            ComponentContainer container = GameMidlet.getMainCanvas().getContainer();
            // Kept so the test can show the replacement made a new object rather than changing
            // this one.
            UiComponent oldB = label("c_b");
            // The script submits "ops", whose answer carries the operations checked next.
            GameMidlet.getMainCanvas().gameCanvas.runScript("test", "system.submit(\"ops\");", true);
            host.waitFor(1500);
            assertEquals("updated", label("c_a").getText());
            // an update without x/y leaves the component where it was
            assertEquals(20, label("c_a").y);
            assertEquals("replaced", label("c_b").getText());
            assertNotSame(oldB, label("c_b"));
            // Both names are gone after the answer.
            assertNull(container.findByName2("c_c"));
            assertNull(container.findByName2("c_alone"));
            assertEquals("new", label("c_new").getText());

            File frame = folder.newFile();
            // The server's own encoder writes late.page as a frame, so the test sends exactly the
            // bytes the server would.
            GameServer.main(new String[] {"--encode", "src/test/resources/pages/codec/late.page", frame.getPath()});
            byte[] whole = Files.readAllBytes(frame.toPath());
            // Cut by 10 bytes, the frame falls short of its length and adds nothing; the whole
            // frame sent next does add the component.
            GameMidlet.getMainCanvas().onTaskData(Arrays.copyOf(whole, whole.length - 10), null);
            host.waitFor(300);
            assertNull(container.findByName2("c_late"));
            GameMidlet.getMainCanvas().onTaskData(whole, null);
            host.waitFor(300);
            assertEquals("late", label("c_late").getText());
        } finally {
            host.quit();
            server.stop();
        }
    }

    /** Each value type of readValue, read from the layout the server writes, with its byte count. */
    @Test
    public void readValueReadsEachTypeAndCountsItsBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The values follow the order of the expected table below, and each one's bytes equal that
        // entry's count.
        out.writeByte(-3);
        out.writeBoolean(true);
        out.writeShort(-300);
        out.writeInt(70000);
        out.writeLong(1L << 40);
        // Type 9 is a byte length of 4 followed by two UTF-16BE chars: 2 + 4 = 6 bytes.
        out.writeShort(4);
        out.write("hi".getBytes(StandardCharsets.UTF_16BE));
        out.writeUTF("utf");
        out.writeShort(2);
        out.write(new byte[] {7, 8});
        out.writeShort(2);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeShort(2);
        out.writeInt(-1);
        out.writeInt(5);
        // Type 26 is short 3, int length 2, then the 2 bytes: 2 + 4 + 2 = 8. It reads as
        // TaggedBytes, so the null in its expected entry is never compared.
        out.writeShort(3);
        out.writeInt(2);
        out.write(new byte[] {1, 2});
        out.writeShort(2);
        out.writeShort(-2);
        out.writeShort(9);
        // Type 29 is count 2, then each string as a byte length and UTF-16BE: 2 + (2 + 2) + (2 +
        // 4) = 12.
        out.writeShort(2);
        out.writeShort(2);
        out.write("a".getBytes(StandardCharsets.UTF_16BE));
        out.writeShort(4);
        out.write("bc".getBytes(StandardCharsets.UTF_16BE));
        out.writeShort(2);
        out.writeUTF("x");
        out.writeUTF("yz");
        // Type 50 is byte 3 and a 13-char writeUTF string (2 + 13), 16 bytes in all, read as {"3",
        // "0,0,100%,100%"}.
        out.writeByte(3);
        out.writeUTF("0,0,100%,100%");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // readValue puts the number of bytes it read for the last value in size[0].
        int[] size = new int[1];
        Object[][] expected = {
            {1, (byte) -3, 1}, {2, true, 1}, {4, (short) -300, 2}, {5, 70000, 4}, {6, 1L << 40, 8},
            {9, "hi", 6}, {10, "utf", 5}, {21, new byte[] {7, 8}, 4}, {22, new boolean[] {false, true}, 4},
            {25, new int[] {-1, 5}, 10}, {26, null, 8}, {27, new int[] {-2, 9}, 6},
            {29, new String[] {"a", "bc"}, 12}, {30, new String[] {"x", "yz"}, 9},
            {50, new String[] {"3", "0,0,100%,100%"}, 16},
        };
        for (Object[] e : expected) {
            Object value = GmlCodec.readValue((Integer) e[0], in, size);
            String type = "type " + e[0];
            if (value instanceof TaggedBytes) {
                assertEquals(type, 3, ((TaggedBytes) value).sequence);
                assertArrayEquals(type, new byte[] {1, 2}, ((TaggedBytes) value).data);
            } else {
                // Arrays are wrapped in Object[] so that deepEquals compares primitive arrays by
                // content.
                assertTrue(type + ": " + value, e[1].getClass().isArray()
                        ? Arrays.deepEquals(new Object[] {e[1]}, new Object[] {value}) : e[1].equals(value));
            }
            assertEquals(type, e[2], size[0]);
        }
        // Nothing is left over, so each type read exactly its own bytes.
        assertEquals(0, in.available());
    }

    /**
     * A request as GmlCodec.encode writes it: its values come back after undoing each of the four
     * scrambling modes, and its digest is the MD5 of bytes 27.. and the key (the fixed one, or
     * GameConfig.saveBuffer once set).
     */
    @Test
    public void encodeScramblesInEachModeAndSignsWithMd5() throws Exception {
        StateBag request = new StateBag();
        request.setAttribute("text", "页面 page");
        request.setAttribute("byte", (byte) -2);
        request.setAttribute("int", 123456);
        request.setAttribute("long", -5L);
        request.setAttribute("tagged", new TaggedBytes(7, new byte[] {9, 8, 7}));
        request.setAttribute("list", new String[] {"a", "b"});
        request.setAttribute("other", Boolean.TRUE);
        // A string of 200 x characters.
        request.setAttribute("long text", new String(new char[200]).replace('\0', 'x'));
        // The tagged and list values are swapped for the markers readPairs reports for them.
        Map<Object, Object> expected = new HashMap<>(request.attributes);
        expected.put("tagged", "tagged ok");
        expected.put("list", "list ok");
        boolean[] modes = new boolean[4];
        try {
            // Stops as soon as all four modes have been seen; if 400 encodes never hit one of
            // them, the last assert fails.
            for (int n = 0; n < 400 && !(modes[0] && modes[1] && modes[2] && modes[3]); n++) {
                // Even rounds leave saveBuffer null so the fixed key signs; odd rounds set
                // saveBuffer, and that key signs instead.
                byte[] key = n % 2 == 0 ? new byte[] {0x13, 0x20, 0x08, 0x10, 0x03} : new byte[] {1, 2, 3};
                GameConfig.saveBuffer = n % 2 == 0 ? null : key;
                byte[] data = GmlCodec.encode(request, (byte) 2);
                // Layout: 4 fixed bytes, an int length of everything after them, bytes 2, 0 and
                // the type given, the 16-byte MD5 at 11..26, the mode byte at 27, its operand at
                // 28, and the scrambled pairs from 29 on.
                assertArrayEquals(new byte[] {0x7E, 0x21, 0x40, 0x23}, Arrays.copyOf(data, 4));
                DataInputStream head = new DataInputStream(new ByteArrayInputStream(data, 4, 7));
                assertEquals(data.length - 4, head.readInt());
                assertEquals(2, head.readByte());
                assertEquals(0, head.readByte());
                assertEquals(2, head.readByte());
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(data, 27, data.length - 27);
                // The digest covers bytes 27 to the end, followed by the key.
                assertArrayEquals(md5.digest(key), Arrays.copyOfRange(data, 11, 27));

                // Math.abs keeps the mode in 0-3 for negative bytes; -128 gives 128, which is mode
                // 0.
                int mode = Math.abs(data[27]) % 4;
                byte v2 = data[28];
                modes[mode] = true;
                byte[] plain = Arrays.copyOfRange(data, 29, data.length);
                for (int i = 0; i < plain.length; i++) {
                    // Each branch undoes one mode: 0 flips every bit, 1 XORs with v2, 2 subtracts
                    // v2 and 3 adds it. E.g. in mode 2 with v2 = 5, a stored 0x46 comes back as
                    // 0x41.
                    plain[i] = (byte) (mode == 0 ? ~plain[i] : mode == 1 ? plain[i] ^ v2
                            : mode == 2 ? plain[i] - v2 : plain[i] + v2);
                }
                assertEquals(expected, readPairs(plain));
            }
        } finally {
            // Restored so that later tests sign with the fixed key.
            GameConfig.saveBuffer = null;
        }
        assertTrue(modes[0] && modes[1] && modes[2] && modes[3]);
    }

    /** The pairs of an unscrambled request, values in the form they were given. */
    private static Map<Object, Object> readPairs(byte[] plain) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        Map<Object, Object> pairs = new HashMap<>();
        // An int count of pairs, each a writeUTF key, a type byte and the value.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            switch (in.readByte()) {
                case 1: pairs.put(key, in.readByte()); break;
                case 5: pairs.put(key, in.readInt()); break;
                case 6: pairs.put(key, in.readLong()); break;
                case 10: {
                    String text = in.readUTF();
                    // Booleans travel as text under type 10, so "other" is turned back into one.
                    pairs.put(key, key.equals("other") ? Boolean.valueOf(text) : text);
                    break;
                }
                case 26: {
                    int tag = in.readShort();
                    // A short tag, then an int length and the bytes.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    pairs.put(key, tag == 7 && Arrays.equals(data, new byte[] {9, 8, 7}) ? "tagged ok" : "tagged wrong");
                    break;
                }
                case 29: {
                    // Unlike readValue's type 29, this is an int count followed by writeUTF
                    // strings.
                    String[] list = new String[in.readInt()];
                    for (int i = 0; i < list.length; i++) {
                        list[i] = in.readUTF();
                    }
                    pairs.put(key, Arrays.equals(list, new String[] {"a", "b"}) ? "list ok" : "list wrong");
                    break;
                }
                // Any other type byte fails the test.
                default: throw new AssertionError("type of " + key);
            }
        }
        assertEquals(0, in.available());
        return pairs;
    }
}
