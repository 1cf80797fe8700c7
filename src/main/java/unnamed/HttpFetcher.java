/*
 * Blocking HTTP GET helper. fetchText opens the URL and, only on a 200 response, reads the whole
 * body through readBytes and decodes it with the given charset name. Any other status returns
 * null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {

	public static String fetchText(String url,String encode) throws IOException {
		String text = null;
		URL httpUrl = new URL(url);
		
		HttpURLConnection connection = (HttpURLConnection) httpUrl
				.openConnection();
		
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(6000);
		if (connection.getResponseCode() == 200) {
			System.out.println("responsecode 200");
			InputStream inputStream = connection.getInputStream();
			byte[] array = readBytes(inputStream);
			// An unknown charset name makes this String constructor throw
			// UnsupportedEncodingException, which is an IOException.
			text = new String(array,encode);
		}
		return text;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams; an
	 * empty stream yields a zero-length array.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];

		while (true) {
			int len = inputStream.read(buffer);

			if (len == -1) {
				break;
			}

			outputStream.write(buffer, 0, len);
		}

		outputStream.close();
		inputStream.close();

		return outputStream.toByteArray();
	}
}
