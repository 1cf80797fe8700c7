package app.net;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public final class Connector {
	public static Connection open(String spec, long timeout) {
		Connection conn = null;
		if (spec == null) {
			return null;
		}
		// Blank input is logged and rejected before any parsing.
		if (spec.trim().equals("")) {
			Log.e("MCM_Logger", "Connector open Connection with Wrong URL: " + spec);
			return null;
		}
		try {
			String u = spec.trim();
			boolean socket_flag = false;
			boolean sms_flag = false;
			boolean cbs_flag = false;
			if (u.startsWith("socket://")) {
				socket_flag = true;
			} else if (u.startsWith("sms://")) {
				sms_flag = true;
			} else if (u.startsWith("cbs://")) {
				cbs_flag = true;
			}
			if (sms_flag || cbs_flag) {
				// sms and cbs connections are not supported
			} else if (socket_flag) {
				int index = -1;
				int port = 0;
				String addr = u.substring("socket://".length());
				index = addr.lastIndexOf(":");
				if (index == -1) {
					Log.e("MCM_Logger", "Connector open Connection with Wrong URL whithout port");
					return null;
				} else {
					// The connect timeout is a fifth of the overall timeout, raised to at least
					// 3000 ms, so 20000 gives 4000 and 10000 gives 3000.
					int timetOut = (int)(timeout / 5);

					if(timetOut < 3000) {
						timetOut = 3000;
					}
					String host = addr.substring(0, index);
					port = Integer.valueOf(addr.substring(addr.indexOf(":") + 1));
					int count = 5;
					// Makes up to five attempts, each after a collection request and a 100 ms
					// pause. A failed attempt is printed and retried, and if all five fail the
					// method returns null.
					while (count-- > 0) {
						try {
							System.gc();
							Thread.sleep(100);
							Socket socket = new Socket();
							// A timeout of -1 means no read or connect limit.
							if (timeout != -1) {
								socket.setSoTimeout((int) timeout);
							}
							InetSocketAddress address = new InetSocketAddress(host, port);
							if (timeout != -1) {
								socket.connect(address, timetOut);
							} else {
								socket.connect(address);
							}
							return new SocketConnection(socket);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// A malformed URL throws here and is caught below, which yields null.
				URL url = new URL(u);
				HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
				conn2.setDoInput(true);
				conn2.setDoOutput(true);
				if (timeout != -1) {
					conn2.setConnectTimeout((int) timeout);
					conn2.setReadTimeout((int) timeout);
				}
				return new HttpConnection(conn2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
}
