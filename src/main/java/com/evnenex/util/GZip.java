/*
 * Inflates a whole gzip byte array in memory and returns its uncompressed bytes, or null when the
 * stream cannot be read as gzip.
 */
package com.evnenex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses gzip data with java.util.zip; gives null when the data is not valid gzip.
 */
public class GZip {

	public static byte[] inflate(byte[] gzipData) {
		return inflateNDK(gzipData);
	}

	public static byte[] inflateNDK(byte[] gzipData) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipData));
			// The buffer starts at four times the input size and grows past that as needed. For
			// example, 1,000 input bytes give a 4,000-byte buffer.
			ByteArrayOutputStream out = new ByteArrayOutputStream(gzipData.length * 4);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

}
