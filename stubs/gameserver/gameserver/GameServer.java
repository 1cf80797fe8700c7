/*
 * Stand-in for the game server: the remote page server that the client (NetHandler, GmlCodec)
 * talks to over HTTP and over a plain socket. It is not that server; it speaks the same wire
 * format so the client's own code can run against this machine. Plain Java SE, nothing from the
 * app is used at run time.
 *
 * What it does: it listens on loopback on the HTTP and socket ports that src/main/res/raw/config
 * names (#set httpPort=..#, #set socketPort=..#; 9003 and 9001 when absent), undoes the scrambling
 * of each request (GmlCodec.encode), logs the request's key/value pairs, and answers with the page
 * the request names in its "requestPath" value: pages/<requestPath>.page, a page description that
 * it encodes itself into a server frame (the format is described at PageEncoder below). A socket
 * heartbeat (a header-only frame) and a request that names no page get a frame with empty sections.
 *
 * Start it (from the project directory; Ctrl-C stops it):
 *   java stubs/gameserver/gameserver/GameServer.java [--config src/main/res/raw/config]
 *        [--pages stubs/gameserver/pages] [--http PORT] [--socket PORT]
 * A port of 0 takes a free port, -1 leaves that listener off.
 *
 * Encode one page description into a frame file without a server (this makes res/raw/logo):
 *   java stubs/gameserver/gameserver/GameServer.java --encode stubs/gameserver/pages/logo.page src/main/res/raw/logo
 *
 * Wire format, as the client reads and writes it:
 *  - Every message on the wire starts with the marker 7E 21 40 23 ("~!@#"); readers skip bytes
 *    before it.
 *  - Client request (GmlCodec.encode): marker, int length (everything after the marker), byte 2,
 *    byte 0, byte event, 16-byte MD5, byte v1, byte v2, then int n and n x {writeUTF key, byte type,
 *    value} with type 10 = writeUTF, 1 = byte, 5 = int, 6 = long, 26 = short tag + int length +
 *    bytes, 29 = int count + count x writeUTF. Every byte from offset 29 (counting the marker) is
 *    scrambled with mode |v1| % 4: 0 NOT, 1 XOR v2, 2 + v2, 3 - v2. The MD5 is taken over the bytes
 *    from offset 27 on (v1, v2 and the scrambled payload) followed by a key: GameConfig.saveBuffer,
 *    or the client's fixed key 13 20 08 10 03 when that is not set.
 *  - Client header-only frame (GmlCodec.buildHeaderOnly, the socket heartbeat): marker, int 11,
 *    byte 2, byte 0, byte event, int 0.
 *  - Server frame (GmlCodec.decode): int total (13 + name length + body length, the marker not
 *    counted), byte event (4 = whole page), byte 0, int request id, byte 0, byte compressed
 *    (1 = body is GZip), byte name length, name bytes, body = four sections HEAD, VARS, CSS, BODY,
 *    each an int length and that many bytes (length 0 = empty).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class GameServer {
    static final byte[] MARKER = {0x7E, 0x21, 0x40, 0x23};
    /** The client's fixed digest key (used while GameConfig.saveBuffer is null). */
    static final byte[] DEFAULT_KEY = {0x13, 0x20, 0x08, 0x10, 0x03};
    /** The keys this server adds to a decoded request; everything else came from the client. */
    static final List<String> OWN_KEYS = Arrays.asList("_event", "_digest", "_via", "_session");

    private final File pagesDir;
    private final PrintStream log;
    private final List<Map<String, Object>> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ServerSocket socketServer;
    private volatile boolean running;
    private int sessionCount;

    private GameServer(File pagesDir, PrintStream log) {
        this.pagesDir = pagesDir;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        String config = "src/main/res/raw/config";
        String pages = "stubs/gameserver/pages";
        Integer httpPort = null;
        Integer socketPort = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--encode":
                    PageEncoder page = new PageEncoder(new File(args[i + 1]), null);
                    byte[] frame = page.frame(page.event, 0, page.compress);
                    Files.write(new File(args[i + 2]).toPath(), frame);
                    System.out.println("wrote " + args[i + 2] + " (" + frame.length + " bytes)");
                    return;
                case "--config": config = args[++i]; break;
                case "--pages": pages = args[++i]; break;
                case "--http": httpPort = Integer.valueOf(args[++i]); break;
                case "--socket": socketPort = Integer.valueOf(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Map<String, String> settings = readConfig(new File(config));
        int hp = httpPort != null ? httpPort : Integer.parseInt(settings.getOrDefault("httpPort", "9003"));
        int sp = socketPort != null ? socketPort : Integer.parseInt(settings.getOrDefault("socketPort", "9001"));
        GameServer server = start(new File(pages), hp, sp, System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /** The #set key=value# entries of the client's raw/config (ConfigLoader's format). */
    static Map<String, String> readConfig(File file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (!file.exists()) {
            return map;
        }
        Matcher m = Pattern.compile("#set ([^=#]+)=([^#]*)#").matcher(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            map.put(m.group(1).trim(), m.group(2).trim());
        }
        return map;
    }

    /** Opens the listeners on loopback (port 0 = any free port, -1 = none). */
    public static GameServer start(File pagesDir, int httpPort, int socketPort, PrintStream log) throws IOException {
        GameServer server = new GameServer(pagesDir, log);
        server.running = true;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (httpPort >= 0) {
            server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            server.http.createContext("/", server::serveHttp);
            server.http.start();
            log.println("[gameserver] http on " + loopback.getHostAddress() + ":" + server.httpPort());
        }
        if (socketPort >= 0) {
            server.socketServer = new ServerSocket(socketPort, 50, loopback);
            Thread accept = new Thread(server::acceptSockets, "gameserver-accept");
            accept.setDaemon(true);
            accept.start();
            log.println("[gameserver] socket on " + loopback.getHostAddress() + ":" + server.socketPort());
        }
        log.println("[gameserver] pages from " + pagesDir.getPath());
        return server;
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public int socketPort() {
        return socketServer == null ? -1 : socketServer.getLocalPort();
    }

    /** The requests decoded so far, oldest first: their key/value pairs plus "_event", "_via", "_session". */
    public List<Map<String, Object>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Closes the listeners and every open socket, as a server going away would. */
    public void stop() {
        running = false;
        if (http != null) {
            http.stop(0);
        }
        try {
            if (socketServer != null) {
                socketServer.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        log.println("[gameserver] stopped");
    }

    // ------------------------------------------------------------------ transports

    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            log.println("[gameserver] http " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " _sys_session=" + exchange.getRequestHeaders().getFirst("_sys_session")
                    + " _sys_package_type=" + exchange.getRequestHeaders().getFirst("_sys_package_type")
                    + " _sys_req_id=" + exchange.getRequestHeaders().getFirst("_sys_req_id")
                    + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            int requestId = 0;
            try {
                requestId = Integer.parseInt(exchange.getRequestHeaders().getFirst("_sys_req_id"));
            } catch (RuntimeException ignored) {
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int pos = 0;
            while ((pos = indexOf(body, MARKER, pos)) >= 0) {
                pos += MARKER.length;
                if (pos + 4 > body.length) {
                    break;
                }
                int length = readInt(body, pos);
                byte[] frame = Arrays.copyOfRange(body, pos, Math.min(body.length, pos + length));
                pos += length;
                answer.write(MARKER);
                answer.write(answer(frame, "http", requestId, exchange.getRequestHeaders().getFirst("_sys_session")));
            }
            byte[] out = answer.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            log.println("[gameserver] http error: " + e);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void acceptSockets() {
        while (running) {
            try {
                Socket socket = socketServer.accept();
                clients.add(socket);
                log.println("[gameserver] socket client " + socket.getRemoteSocketAddress());
                Thread t = new Thread(() -> serveSocket(socket), "gameserver-socket");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log.println("[gameserver] accept error: " + e);
                }
            }
        }
    }

    private void serveSocket(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String session = newSession();
            while (running) {
                if (!seekMarker(in)) {
                    break;
                }
                byte[] head = readFully(in, 4);
                int length = readInt(head, 0);
                byte[] frame = new byte[Math.max(4, length)];
                System.arraycopy(head, 0, frame, 0, 4);
                System.arraycopy(readFully(in, frame.length - 4), 0, frame, 4, frame.length - 4);
                byte[] answer = answer(frame, "socket", 0, session);
                out.write(MARKER);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            if (running) {
                log.println("[gameserver] socket closed: " + e);
            }
        } finally {
            clients.remove(socket);
        }
    }

    private static boolean seekMarker(InputStream in) throws IOException {
        int matched = 0;
        while (matched < MARKER.length) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            if ((byte) b == MARKER[matched]) {
                matched++;
            } else {
                matched = ((byte) b == MARKER[0]) ? 1 : 0;
            }
        }
        return true;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                throw new EOFException("stream ended inside a frame");
            }
            off += r;
        }
        return buf;
    }

    // ------------------------------------------------------------------ requests and answers

    /** Decodes one client frame (from its length field on), logs it and builds the answer frame. */
    private byte[] answer(byte[] frame, String via, int requestId, String session) throws IOException {
        Map<String, Object> request = decodeRequest(frame);
        request.put("_via", via);
        requests.add(request);
        StringBuilder line = new StringBuilder("[gameserver] " + via + " request event=" + request.get("_event"));
        if (request.containsKey("_digest")) {
            line.append(" digest=").append(request.get("_digest"));
        }
        log.println(line);
        for (Map.Entry<String, Object> e : request.entrySet()) {
            if (!OWN_KEYS.contains(e.getKey())) {
                log.println("    " + e.getKey() + " = " + show(e.getValue()));
            }
        }
        int event = (Integer) request.get("_event");
        if (session == null || session.isEmpty()) {
            session = newSession();
        }
        request.put("_session", session);
        Object path = request.get("requestPath");
        File page = path == null ? null : pageFile(path.toString());
        if (page == null) {
            if (path != null) {
                log.println("[gameserver] no page for requestPath " + path);
            }
            return PageEncoder.emptyFrame(event, requestId);
        }
        log.println("[gameserver] answering with " + page.getPath());
        PageEncoder encoder = new PageEncoder(page, request);
        encoder.head.putIfAbsent("_sys_session", new Object[] {10, session});
        return encoder.frame(encoder.event, requestId, encoder.compress);
    }

    /** A session id for a client that has none yet (it comes back as GameConfig.lastUrl). */
    private synchronized String newSession() {
        return "gs" + (++sessionCount);
    }

    /** pages/<path>.page, with a leading '/' and a ".ui" ending dropped; null when absent. */
    private File pageFile(String path) {
        String name = path.trim();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.endsWith(".ui")) {
            name = name.substring(0, name.length() - 3);
        }
        if (name.isEmpty() || name.contains("..") || !name.matches("[A-Za-z0-9_./-]+")) {
            return null;
        }
        File f = new File(pagesDir, name + ".page");
        return f.isFile() ? f : null;
    }

    /**
     * Reads a client frame that starts at its length field: a header-only frame gives only
     * "_event"; a request frame is unscrambled and gives its pairs, "_event" and "_digest" (ok when
     * the MD5 matches the client's fixed key, "other key" when it does not).
     */
    static Map<String, Object> decodeRequest(byte[] frame) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_event", (int) frame[6]);
        if (frame.length < 25) {
            return map;
        }
        byte v1 = frame[23];
        byte v2 = frame[24];
        byte[] scrambled = Arrays.copyOfRange(frame, 25, frame.length);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(frame, 23, frame.length - 23);
            md5.update(DEFAULT_KEY);
            map.put("_digest", Arrays.equals(md5.digest(), Arrays.copyOfRange(frame, 7, 23)) ? "ok" : "other key");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        int mode = Math.abs((int) v1) % 4;
        for (int i = 0; i < scrambled.length; i++) {
            switch (mode) {
                case 0: scrambled[i] = (byte) ~scrambled[i]; break;
                case 1: scrambled[i] = (byte) (scrambled[i] ^ v2); break;
                case 2: scrambled[i] = (byte) (scrambled[i] - v2); break;
                default: scrambled[i] = (byte) (scrambled[i] + v2); break;
            }
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(scrambled));
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            byte type = in.readByte();
            switch (type) {
                case 1: map.put(key, in.readByte()); break;
                case 5: map.put(key, in.readInt()); break;
                case 6: map.put(key, in.readLong()); break;
                case 10: map.put(key, in.readUTF()); break;
                case 26: {
                    short tag = in.readShort();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    map.put(key, new Object[] {tag, data});
                    break;
                }
                case 29: {
                    String[] values = new String[in.readInt()];
                    for (int j = 0; j < values.length; j++) {
                        values[j] = in.readUTF();
                    }
                    map.put(key, values);
                    break;
                }
                default:
                    throw new IOException("request value of unknown type " + type + " for " + key);
            }
        }
        return map;
    }

    private static String show(Object value) {
        if (value instanceof String[]) {
            return Arrays.toString((String[]) value);
        }
        if (value instanceof Object[]) {
            Object[] tagged = (Object[]) value;
            return "tag " + tagged[0] + ", " + ((byte[]) tagged[1]).length + " bytes";
        }
        return String.valueOf(value);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    // ------------------------------------------------------------------ page descriptions

    /**
     * Encodes a page description (a .page text file) into a server frame.
     *
     * One statement per line; blank lines and lines starting with '#' are skipped.
     *   page NAME                 BODY page name and frame name (default: the file name)
     *   event N                   frame event byte (default 4, a whole page)
     *   compress                  GZip the four sections (frame flag 1)
     *   head KEY = TEXT           HEAD entry of type 10 (UTF); keys ending in "()" are scripts:
     *                             preLoad(), onLoad(), onNetBreak() or page functions
     *   head16 KEY = TEXT         HEAD entry of type 9 (U16)
     *   var NAME [package=P] [kind=K] [flags=F] TYPE VALUE
     *                             VARS entry (kind 21/31 persist, 22 deletes; flags only with 31)
     *   css TYPE                  starts a style group for component type TYPE
     *   component NAME TYPE [op=N] [style=M]
     *                             starts a BODY component; op 0 add, 1 remove, 2 update,
     *                             3 replace, 4 remove children; style = style mode byte
     *   prop ID [kind=K] [flags=F] TYPE VALUE
     *                             property of the current css group or component; kind 0 is a
     *                             literal, 11 names a stored packet or a resource (res/raw,
     *                             res/drawable) to load
     *   attrs TEXT                attribute string of the previous prop or var (e.g. "color=0x204060" or "frame=1")
     *   on EVENT = SCRIPT         event handler of the current component (e.g. onBtnConfirm)
     * TYPE is a name or the wire number: byte 1, bool 2, short 4, int 5, long 6, u16 9, utf 10,
     * bytes 21, bools 22, ints 25, tagged 26, shorts 27, u16s 29, utfs 30, layer 50, ref 100.
     * VALUE: numbers in decimal or 0x hex; lists of numbers or bools separated by ','; lists of
     * strings separated by '|'; text runs to the end of the line with \n, \t and \\ escapes; bytes
     * are hex digits or file:PATH (relative to the page file); tagged is "TAG TEXT" or
     * "TAG file:PATH"; layer is "INDEX TEXT" (a background layer, e.g. "3 0,0,100%,100%").
     * ${KEY} in any text is replaced by the request's value for KEY (empty when absent).
     */
    static final class PageEncoder {
        final Map<String, Object[]> head = new LinkedHashMap<>();
        final List<Prop> vars = new ArrayList<>();
        final List<Block> css = new ArrayList<>();
        final List<Block> components = new ArrayList<>();
        String name;
        int event = 4;
        boolean compress;
        private final File file;
        private final Map<String, Object> request;

        /** A css group or a component with its encoded properties and events. */
        static final class Block {
            final String name;
            final int type;
            final int op;
            final int style;
            final List<Prop> props = new ArrayList<>();
            final List<String[]> events = new ArrayList<>();

            Block(String name, int type, int op, int style) {
                this.name = name;
                this.type = type;
                this.op = op;
                this.style = style;
            }
        }

        /** An encoded value with its header, waiting for its attribute string. */
        static final class Prop {
            final byte[] encoded;
            String attrs = "";

            Prop(byte[] encoded) {
                this.encoded = encoded;
            }
        }

        PageEncoder(File file, Map<String, Object> request) throws IOException {
            this.file = file;
            this.request = request;
            this.name = file.getName().replaceFirst("\\.page$", "");
            parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }

        private void parse(String text) throws IOException {
            Block current = null;
            Prop last = null;
            String[] lines = text.split("\r?\n");
            for (int n = 0; n < lines.length; n++) {
                String line = lines[n].trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    String word = line.split("\\s+", 2)[0];
                    String rest = line.substring(word.length()).trim();
                    switch (word) {
                        case "page": name = rest; break;
                        case "event": event = (int) number(rest); break;
                        case "compress": compress = true; break;
                        case "head":
                        case "head16": {
                            int eq = rest.indexOf('=');
                            head.put(rest.substring(0, eq).trim(),
                                    new Object[] {word.equals("head") ? 10 : 9, text(rest.substring(eq + 1).trim())});
                            break;
                        }
                        case "var": {
                            String[] t = rest.split("\\s+", 2);
                            Map<String, String> opts = new LinkedHashMap<>();
                            String valuePart = options(t.length > 1 ? t[1] : "", opts);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            writeU16(out, t[0]);
                            out.writeUTF(opts.getOrDefault("package", ""));
                            writeTypedValue(out, opts, valuePart);
                            last = new Prop(bytes.toByteArray());
                            vars.add(last);
                            break;
                        }
                        case "css":
                            current = new Block(null, (int) number(rest), 0, 0);
                            css.add(current);
                            last = null;
                            break;
                        case "component": {
                            String[] t = rest.split("\\s+");
                            int op = 0;
                            int style = 0;
                            for (int i = 2; i < t.length; i++) {
                                if (t[i].startsWith("op=")) {
                                    op = (int) number(t[i].substring(3));
                                } else if (t[i].startsWith("style=")) {
                                    style = (int) number(t[i].substring(6));
                                } else {
                                    throw new IOException("unknown component option " + t[i]);
                                }
                            }
                            current = new Block(t[0], (int) number(t[1]), op, style);
                            components.add(current);
                            last = null;
                            break;
                        }
                        case "prop": {
                            if (current == null) {
                                throw new IOException("prop outside css or component");
                            }
                            String[] t = rest.split("\\s+", 2);
                            Map<String, String> opts = new LinkedHashMap<>();
                            String valuePart = options(t[1], opts);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            out.writeShort((int) number(t[0]));
                            writeTypedValue(out, opts, valuePart);
                            last = new Prop(bytes.toByteArray());
                            current.props.add(last);
                            break;
                        }
                        case "attrs":
                            if (last == null) {
                                throw new IOException("attrs without a prop or var before it");
                            }
                            last.attrs = text(rest);
                            break;
                        case "on": {
                            if (current == null || current.name == null) {
                                throw new IOException("on outside a component");
                            }
                            int eq = rest.indexOf('=');
                            current.events.add(new String[] {rest.substring(0, eq).trim(), text(rest.substring(eq + 1).trim())});
                            break;
                        }
                        default:
                            throw new IOException("unknown statement " + word);
                    }
                } catch (RuntimeException | IOException e) {
                    throw new IOException(file.getPath() + ":" + (n + 1) + ": " + e.getMessage(), e);
                }
            }
        }

        /** Takes the leading kind=/flags=/package= options off, returns "TYPE VALUE". */
        private static String options(String s, Map<String, String> opts) {
            String rest = s.trim();
            while (rest.matches("^(kind|flags|package)=\\S*(\\s.*)?$")) {
                String[] t = rest.split("\\s+", 2);
                int eq = t[0].indexOf('=');
                opts.put(t[0].substring(0, eq), t[0].substring(eq + 1));
                rest = t.length > 1 ? t[1].trim() : "";
            }
            return rest;
        }

        /** byte kind, [short flags when kind is 31], byte type, value (GmlCodec.readComponent / readVariable). */
        private void writeTypedValue(DataOutputStream out, Map<String, String> opts, String typeAndValue) throws IOException {
            int kind = (int) number(opts.getOrDefault("kind", "0"));
            out.writeByte(kind);
            if (kind == 31) {
                out.writeShort((int) number(opts.getOrDefault("flags", "0")));
            }
            String[] t = typeAndValue.split("\\s+", 2);
            int type = typeCode(t[0]);
            out.writeByte(type);
            writeValue(out, type, t.length > 1 ? t[1] : "");
        }

        private static int typeCode(String name) {
            switch (name) {
                case "byte": return 1;
                case "bool": return 2;
                case "short": return 4;
                case "int": return 5;
                case "long": return 6;
                case "u16": return 9;
                case "utf": return 10;
                case "bytes": return 21;
                case "bools": return 22;
                case "ints": return 25;
                case "tagged": return 26;
                case "shorts": return 27;
                case "u16s": return 29;
                case "utfs": return 30;
                case "layer": return 50;
                case "ref": return 100;
                default: return Integer.parseInt(name);
            }
        }

        /** One value in the layout GmlCodec.readValue reads for its type. */
        private void writeValue(DataOutputStream out, int type, String v) throws IOException {
            switch (type) {
                case 1: out.writeByte((int) number(v)); break;
                case 2: out.writeBoolean(bool(v)); break;
                case 4: out.writeShort((int) number(v)); break;
                case 5: out.writeInt((int) number(v)); break;
                case 6: out.writeLong(number(v)); break;
                case 9: writeU16(out, text(v)); break;
                case 10:
                case 100: out.writeUTF(text(v)); break;
                case 21: {
                    byte[] b = bytes(v);
                    out.writeShort(b.length);
                    out.write(b);
                    break;
                }
                case 22: {
                    String[] items = list(v, ",");
                    out.writeShort(items.length);
                    for (String s : items) {
                        out.writeBoolean(bool(s));
                    }
                    break;
                }
                case 25:
                case 27: {
                    String[] items = list(v, ",");
                    out.writeShort(items.length);
                    for (String s : items) {
                        if (type == 25) {
                            out.writeInt((int) number(s));
                        } else {
                            out.writeShort((int) number(s));
                        }
                    }
                    break;
                }
                case 26: {
                    String[] t = v.trim().split("\\s+", 2);
                    out.writeShort((int) number(t[0]));
                    byte[] b = t.length < 2 ? new byte[0]
                            : t[1].startsWith("file:") ? bytes(t[1]) : text(t[1]).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length);
                    out.write(b);
                    break;
                }
                case 29:
                case 30: {
                    String[] items = list(v, "\\|");
                    out.writeShort(items.length);
                    for (String s : items) {
                        if (type == 29) {
                            writeU16(out, text(s));
                        } else {
                            out.writeUTF(text(s));
                        }
                    }
                    break;
                }
                case 50: {
                    String[] t = v.trim().split("\\s+", 2);
                    out.writeByte((int) number(t[0]));
                    out.writeUTF(t.length > 1 ? text(t[1]) : "");
                    break;
                }
                default:
                    throw new IOException("value type " + type + " has no encoding");
            }
        }

        private static String[] list(String v, String separator) {
            return v.trim().isEmpty() ? new String[0] : v.trim().split("\\s*" + separator + "\\s*", -1);
        }

        private static boolean bool(String v) {
            String s = v.trim();
            return s.equals("true") || s.equals("1");
        }

        private static long number(String v) {
            String s = v.trim();
            boolean negative = s.startsWith("-");
            String digits = negative ? s.substring(1) : s;
            long n = digits.startsWith("0x") || digits.startsWith("0X")
                    ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
            return negative ? -n : n;
        }

        private byte[] bytes(String v) throws IOException {
            String s = v.trim();
            if (s.startsWith("file:")) {
                File f = new File(s.substring(5));
                if (!f.isAbsolute()) {
                    f = new File(file.getAbsoluteFile().getParentFile(), s.substring(5));
                }
                return Files.readAllBytes(f.toPath());
            }
            String hex = s.replaceAll("\\s", "");
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }

        /** Unescapes \n, \t and \\ and fills in ${KEY} from the request. */
        private String text(String v) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == '\\' && i + 1 < v.length()) {
                    char d = v.charAt(++i);
                    sb.append(d == 'n' ? '\n' : d == 't' ? '\t' : d);
                } else {
                    sb.append(c);
                }
            }
            Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(sb.toString());
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                Object value = request == null ? null : request.get(m.group(1));
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : show(value)));
            }
            m.appendTail(out);
            return out.toString();
        }

        static void writeU16(DataOutputStream out, String s) throws IOException {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16BE);
            out.writeShort(b.length);
            out.write(b);
        }

        /** The four sections, each an int length and its bytes. */
        byte[] sections() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);

            ByteArrayOutputStream section = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(section);
            if (!head.isEmpty()) {
                s.writeShort(head.size());
                for (Map.Entry<String, Object[]> e : head.entrySet()) {
                    writeU16(s, e.getKey());
                    int type = (Integer) e.getValue()[0];
                    s.writeByte(type);
                    if (type == 9) {
                        writeU16(s, (String) e.getValue()[1]);
                    } else {
                        s.writeUTF((String) e.getValue()[1]);
                    }
                }
            }
            writeSection(out, section);

            if (!vars.isEmpty()) {
                s.writeShort(vars.size());
                for (Prop p : vars) {
                    s.write(p.encoded);
                    s.writeUTF(p.attrs);
                }
            }
            writeSection(out, section);

            if (!css.isEmpty()) {
                s.writeShort(css.size());
                for (Block b : css) {
                    s.writeShort(b.type);
                    writeProps(s, b);
                }
            }
            writeSection(out, section);

            if (!components.isEmpty()) {
                writeU16(s, name);
                s.writeShort(components.size());
                for (Block b : components) {
                    writeU16(s, b.name);
                    s.writeShort(b.type);
                    s.writeByte(b.op);
                    s.writeByte(b.style);
                    writeProps(s, b);
                    s.writeShort(b.events.size());
                    for (String[] e : b.events) {
                        s.writeUTF(e[0]);
                        s.writeUTF(e[1]);
                    }
                }
            }
            writeSection(out, section);
            return all.toByteArray();
        }

        private static void writeProps(DataOutputStream s, Block b) throws IOException {
            s.writeShort(b.props.size());
            for (Prop p : b.props) {
                s.write(p.encoded);
                s.writeUTF(p.attrs);
            }
        }

        private static void writeSection(DataOutputStream out, ByteArrayOutputStream section) throws IOException {
            out.writeInt(section.size());
            section.writeTo(out);
            section.reset();
        }

        /** The frame as GmlCodec.decode reads it, without the wire marker. */
        byte[] frame(int event, int requestId, boolean gzip) throws IOException {
            byte[] body = sections();
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                    z.write(body);
                }
                body = zipped.toByteArray();
            }
            return frame(event, requestId, name, body, gzip);
        }

        static byte[] emptyFrame(int event, int requestId) throws IOException {
            return frame(event, requestId, "", new byte[16], false);
        }

        private static byte[] frame(int event, int requestId, String name, byte[] body, boolean gzip) throws IOException {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            if (nameBytes.length > 127) {
                nameBytes = Arrays.copyOf(nameBytes, 127);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(13 + nameBytes.length + body.length);
            out.writeByte(event);
            out.writeByte(0);
            out.writeInt(requestId);
            out.writeByte(0);
            out.writeByte(gzip ? 1 : 0);
            out.writeByte(nameBytes.length);
            out.write(nameBytes);
            out.write(body);
            return bytes.toByteArray();
        }
    }
}
