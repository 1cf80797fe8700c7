/*
 * Stand-in for the CMCC WLAN access network as the client meets it through its HTTP proxy
 * setting (raw/config httpByProxy / httpGateWay -> GameConfig.httpByProxy / proxyAddress): the
 * hotspot's captive portal with its login and dynamic-password interfaces, and the verification
 * site that the CMCC portal login (PortalAuthenticator) and the start's connectivity check
 * (NetInitThread) fetch. It is not that network: plain Java SE on loopback, an HTTP proxy that
 * answers those addresses itself and relays every other request to the address it names (so the
 * game server stays reachable through it). Nothing from the app is used at run time.
 *
 * What it answers (a client is told apart by its address, as a hotspot does):
 *  - http://www.baidu.com/ : the verification page (it names www.baidu.com) once the client has
 *    logged in; before that a redirect to the portal page
 *    http://portal.wlan.standin/wlan/index.php?wlanacname=..&wlanuserip=.. (the portal's pages
 *    below are answered on any host).
 *  - GET /wlan/index.php : the login page, "cmcccs|login_req" and the form "loginform" (USER, PWD,
 *    pwdtype and the hidden wlanacname / wlanuserip) posting to /wlan/login.do.
 *  - POST /wlan/login.do : "cmcccs|login_res|CODE|", CODE 0 when USER has an account here and PWD is
 *    its password (pwdtype 1) or the last dynamic password given to it (pwdtype 2), 1 for an
 *    unknown user, 3 for a wrong password; with 0 a form "loginform" posting to /wlan/logout.do.
 *  - POST /wlan/logout.do : "cmcccs|offline_res|0|" for a logged-in client, else code 18.
 *  - GET /g3wlan.do?actiontype=APPLYPWD&USER=phone : "cmcccs|applypwd_res|CODE|", 0 and a new
 *    six-digit dynamic password for an account (dynamicPassword(phone) tells it, as the SMS would),
 *    1 for an unknown number.
 *
 * Start it (Ctrl-C stops it; PORT 0 takes a free port, which is printed), then point the client at
 * it with #set httpByProxy=true# and #set httpGateWay=127.0.0.1:PORT# in raw/config:
 *   java stubs/portal/portal/PortalServer.java PORT USER:PASSWORD...
 * In a test: PortalServer.start(0, accounts), proxy address "127.0.0.1:" + port(), stop().
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PortalServer {
    static final String CHARSET = "gb2312";
    static final String VERIFY_HOST = "www.baidu.com";
    /** the portal's own address in its pages; reached through the proxy only, never looked up. */
    static final String PORTAL = "http://portal.wlan.standin";
    static final String AC_NAME = "standin-ac";

    private final Map<String, String> accounts;
    private final Map<String, String> dynamicPasswords = new HashMap<>();
    /** client address -> the user logged in from it. */
    private final Map<String, String> online = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket listener;

    /** One HTTP exchange: the request as read, the answer to write. */
    private static final class Exchange {
        String method;
        URI uri;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        int code = 200;
        final Map<String, String> answerHeaders = new LinkedHashMap<>();
        byte[] answer = new byte[0];
    }

    private PortalServer(Map<String, String> accounts) {
        this.accounts = new HashMap<>(accounts);
    }

    /** Listens on loopback (port 0 = a free port); accounts maps user (phone number) to password. */
    public static PortalServer start(int port, Map<String, String> accounts) throws IOException {
        final PortalServer server = new PortalServer(accounts);
        server.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(server::acceptClients, "portal-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() throws IOException {
        listener.close();
    }

    /** The last dynamic password sent to phone, null when none was asked for. */
    public synchronized String dynamicPassword(String phone) {
        return dynamicPasswords.get(phone);
    }

    private void acceptClients() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "portal-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection (the answer says Connection: close). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Exchange exchange = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            exchange.method = requestLine[0];
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                exchange.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String length = exchange.headers.get("content-length");
            exchange.body = new byte[length == null ? 0 : Integer.parseInt(length)];
            in.readFully(exchange.body);
            String target = requestLine[1];
            exchange.uri = URI.create(target.startsWith("/") ? "http://" + exchange.headers.get("host") + target : target);
            answer(exchange, s.getInetAddress().getHostAddress());
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.code + " " + (exchange.code < 400 ? "OK" : "Error") + "\r\n");
            for (Map.Entry<String, String> header : exchange.answerHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(exchange.answer.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(exchange.answer);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a client that went away or sent no request
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void answer(Exchange exchange, String client) throws IOException {
        String host = exchange.uri.getHost();
        String path = exchange.uri.getPath() == null || exchange.uri.getPath().isEmpty() ? "/" : exchange.uri.getPath();
        if (VERIFY_HOST.equalsIgnoreCase(host)) {
            verify(exchange, client);
        } else if (path.equals("/wlan/index.php")) {
            page(exchange, loginPage(client));
        } else if (path.equals("/wlan/login.do")) {
            page(exchange, login(client, query(new String(exchange.body, CHARSET))));
        } else if (path.equals("/wlan/logout.do")) {
            page(exchange, logout(client));
        } else if (path.equals("/g3wlan.do")) {
            page(exchange, applyPassword(query(exchange.uri.getRawQuery())));
        } else {
            relay(exchange);
        }
    }

    private void verify(Exchange exchange, String client) throws IOException {
        boolean loggedIn;
        synchronized (this) {
            loggedIn = online.containsKey(client);
        }
        if (loggedIn) {
            page(exchange, "<html><head><title>stand-in verification page</title></head>"
                    + "<body><a href=\"http://" + VERIFY_HOST + "/\">" + VERIFY_HOST + "</a></body></html>");
        } else {
            exchange.code = 302;
            exchange.answerHeaders.put("Location",
                    PORTAL + "/wlan/index.php?wlanacname=" + AC_NAME + "&wlanuserip=" + client);
        }
    }
    private static String loginPage(String client) {
        return "<html><head><title>CMCC WLAN</title></head><body><!--cmcccs|login_req|-->"
                + "<form name=\"loginform\" method=\"post\" action=\"" + PORTAL + "/wlan/login.do\">"
                + "<input type=\"hidden\" name=\"wlanacname\" value=\"" + AC_NAME + "\">"
                + "<input type=\"hidden\" name=\"wlanuserip\" value=\"" + client + "\">"
                + "<input type=\"text\" name=\"USER\" value=\"\"><input type=\"password\" name=\"PWD\" value=\"\">"
                + "</form></body></html>";
    }

    private synchronized String login(String client, Map<String, String> form) {
        String user = form.get("USER");
        String password = "2".equals(form.get("pwdtype")) ? dynamicPasswords.get(user) : accounts.get(user);
        int code;
        if (!accounts.containsKey(user)) {
            code = 1;
        } else if (password == null || !password.equals(form.get("PWD"))) {
            code = 3;
        } else {
            code = 0;
            online.put(client, user);
        }
        String page = "<html><body><!--cmcccs|login_res|" + code + "|-->";
        if (code == 0) {
            page += "<form name=\"loginform\" method=\"post\" action=\"" + PORTAL + "/wlan/logout.do\">"
                    + "<input type=\"hidden\" name=\"wlanacname\" value=\"" + AC_NAME + "\">"
                    + "<input type=\"hidden\" name=\"wlanuserip\" value=\"" + client + "\"></form>";
        }
        return page + "</body></html>";
    }

    private synchronized String logout(String client) {
        int code = online.remove(client) != null ? 0 : 18;
        return "<html><body><!--cmcccs|offline_res|" + code + "|--></body></html>";
    }

    private synchronized String applyPassword(Map<String, String> query) {
        String phone = query.get("USER");
        int code = 1;
        if ("APPLYPWD".equals(query.get("actiontype")) && accounts.containsKey(phone)) {
            dynamicPasswords.put(phone, String.format("%06d", random.nextInt(1000000)));
            code = 0;
        }
        return "cmcccs|applypwd_res|" + code + "|";
    }

    /** Passes the request on to the address it names and its answer back, as a proxy does. */
    private static void relay(Exchange exchange) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(exchange.uri.toString()).openConnection(java.net.Proxy.NO_PROXY);
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(exchange.method);
        for (Map.Entry<String, String> header : exchange.headers.entrySet()) {
            if (!header.getKey().equals("host") && !header.getKey().startsWith("proxy-")
                    && !header.getKey().equals("connection") && !header.getKey().equals("content-length")) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (exchange.body.length > 0) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(exchange.body);
            }
        }
        try {
            exchange.code = con.getResponseCode();
            InputStream in = exchange.code >= 400 ? con.getErrorStream() : con.getInputStream();
            exchange.answer = in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            exchange.code = 502;
            return;
        }
        for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
            String name = header.getKey();
            if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Content-Length")
                    && !name.equalsIgnoreCase("Connection")) {
                exchange.answerHeaders.put(name, header.getValue().get(0));
            }
        }
    }

    private static void page(Exchange exchange, String page) throws IOException {
        exchange.answerHeaders.put("Content-Type", "text/html; charset=" + CHARSET);
        exchange.answer = page.getBytes(CHARSET);
    }

    private static Map<String, String> query(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), CHARSET));
                }
            }
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        PortalServer server = start(Integer.parseInt(args[0]), accounts);
        System.out.println("[portal] proxy on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
