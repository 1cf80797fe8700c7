package com.evnenex.util;

/**
 * Decompresses gzip data in native code; the class initializer loads the native library before
 * inflate can run.
 */
public class GZip {

	static {
		System.loadLibrary("riaclient");
	}
	public static byte[] inflate(byte[] gzipData) {
		return inflateNDK(gzipData);
	}

	public static native byte[] inflateNDK(byte[] gzipData);

}
