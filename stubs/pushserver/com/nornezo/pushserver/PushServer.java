/*
 * Stand-in for the push server that WasuPushMessageService21 polls (not rebuilt here). Plain Java,
 * no Android: it listens on the loopback address, reads each request (the UTF-8 XML of
 * PushXmlCodec.buildRequest, ended by a zero byte), answers the XML reply that PushXmlCodec.parseResponse
 * reads and closes the connection. The message it was given goes once to each device (by the
 * request's <imei>); later polls of that device get status 0 (nothing new).
 *
 * Start it (the client takes host and port from raw/config: pushServerHost=127.0.0.1, pushServerPort):
 *   javac -d /tmp/pushserver stubs/pushserver/com/nornezo/pushserver/PushServer.java
 *   java -cp /tmp/pushserver com.nornezo.pushserver.PushServer PORT TITLE MESSAGE URL [TYPE [ID]]
 *   java -cp /tmp/pushserver com.nornezo.pushserver.PushServer PORT @message.properties
 * The file holds the same values as keys title, message, url, type, id and images (image URLs
 * separated by commas). TYPE is 1 unless given (the client opens the URL for types 1 and 2); ID is 1.
 * PORT 0 takes a free port; the port is printed. In a test: new Thread(new PushServer(0, message)).start().
 */
package com.nornezo.pushserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushServer implements Runnable {
  private static final Pattern IMEI = Pattern.compile("<imei>([^<]*)</imei>");

  private final ServerSocket serverSocket;
  private final Properties message;
  private final Set<String> served = new HashSet<String>();

  /** Binds the loopback port (0: a free one); message holds title, message, url, type, id, images. */
  public PushServer(int port, Properties message) throws IOException {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.message = message;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void close() throws IOException {
    serverSocket.close();
  }

  /** Answers connections one after another until close(). */
  public void run() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        try {
          socket.setSoTimeout(15000);
          String request = readRequest(socket.getInputStream());
          OutputStream out = socket.getOutputStream();
          out.write(answer(request).getBytes("UTF-8"));
          out.flush();
        } finally {
          socket.close();
        }
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          System.err.println("push server: " + e);
        }
      }
    }
  }

  /** The reply to one request: the message for a device that has not had it, else status 0. */
  synchronized String answer(String request) {
    Matcher m = IMEI.matcher(request);
    String device = m.find() ? m.group(1) : "";
    StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?><root>");
    if (served.add(device)) {
      xml.append("<status>1</status>");
      element(xml, "type", message.getProperty("type", "1"));
      element(xml, "id", message.getProperty("id", "1"));
      element(xml, "title", message.getProperty("title", ""));
      element(xml, "message", message.getProperty("message", ""));
      element(xml, "url", message.getProperty("url", ""));
      String images = message.getProperty("images", "");
      if (images.length() > 0) {
        xml.append("<image_list>");
        for (String image : images.split(",")) {
          element(xml, "image", image.trim());
        }
        xml.append("</image_list>");
      }
      System.out.println("push server: sent \"" + message.getProperty("title", "") + "\" to " + device);
    } else {
      xml.append("<status>0</status>");
      System.out.println("push server: nothing new for " + device);
    }
    return xml.append("</root>").toString();
  }

  private static String readRequest(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) > 0) {
      bytes.write(b);
    }
    return bytes.toString("UTF-8");
  }

  private static void element(StringBuilder xml, String name, String text) {
    xml.append('<').append(name).append('>');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '<') {
        xml.append("&lt;");
      } else if (c == '>') {
        xml.append("&gt;");
      } else if (c == '&') {
        xml.append("&amp;");
      } else {
        xml.append(c);
      }
    }
    xml.append("</").append(name).append('>');
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: PushServer PORT TITLE MESSAGE URL [TYPE [ID]] | PushServer PORT @file");
      System.exit(2);
    }
    Properties message = new Properties();
    if (args[1].startsWith("@")) {
      InputStream in = new FileInputStream(args[1].substring(1));
      try {
        message.load(new InputStreamReader(in, "UTF-8"));
      } finally {
        in.close();
      }
    } else {
      String[] keys = {"title", "message", "url", "type", "id"};
      for (int i = 1; i < args.length && i <= keys.length; i++) {
        message.setProperty(keys[i - 1], args[i]);
      }
    }
    PushServer server = new PushServer(Integer.parseInt(args[0]), message);
    System.out.println("push server: listening on " + server.serverSocket.getInetAddress().getHostAddress() + ":" + server.getPort());
    server.run();
  }
}
