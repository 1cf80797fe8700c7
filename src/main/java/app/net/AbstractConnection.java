/*
 * Supplies a Connection whose operations do nothing: the stream openers return null, and setOption
 * and close are no-ops for subclasses to override.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AbstractConnection implements Connection {

	public AbstractConnection() {

	}


	@Override
	public InputStream openInputStream() throws IOException {
		return null;
	}
	
	public OutputStream openOutputStream() throws IOException{
		return null;
	}

	@Override
	public void setOption(byte option) {
	}


	public void close() throws IOException {

	}
}
