/*
 * Holds an HttpURLConnection but inherits only the no-op stream and option methods.
 */
package app.net;

import java.net.HttpURLConnection;

public final class HttpConnection extends BaseConnection {
	
	private HttpURLConnection connection = null;

	public HttpConnection(HttpURLConnection connection) {
		super();
		this.connection = connection;
	}
	
	
}
