/*
 * Contract for a connection opened by Connector: callers take its streams, may set one socket
 * option byte, and close it.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection opened by Connector: its streams, a socket option (0 no-delay off, 1 linger 0,
 * 2 keep-alive off) and close.
 */
public interface Connection {

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void setOption(byte option);

	void close() throws IOException;
}
