/*
 * Adapts a java.net.Socket to Connection, passing streams and close to it and mapping option codes
 * to socket settings. A null socket gives null streams and makes close and setOption do nothing.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class SocketConnection implements Connection {

	private Socket socket = null;

	public SocketConnection(Socket socket) {
		super();
		this.socket = socket;
	}


	@Override
	public InputStream openInputStream() throws IOException {
		return socket == null ? null : socket.getInputStream();
	}


	@Override
	public void setOption(byte option) {
		if (socket != null) {
			// Code 0 keeps Nagle batching on, 1 makes close reset the connection at once by
			// lingering zero seconds, and 2 turns keep-alive off. Other codes are ignored, and
			// failures are only printed.
			switch (option) {
				case 0:
					try {
						socket.setTcpNoDelay(false);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						socket.setSoLinger(true, 0);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						socket.setKeepAlive(false);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return socket == null ? null : socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

}
