/*
 * Transport contract for one server link: connect within a timeout, send raw bytes, and read
 * framed packets either one at a time or in batches.
 */
package com.evnenex.net;

import java.io.IOException;

/**
 * @description 网络连接接口
 */
public interface Connection
{
	int getStatus();
	
	void connect(long timeout) throws IOException;
	
	void setLogTag(String tag);
	
	void send(byte[] data, int length) throws IOException;
	
	byte[] receive() throws IOException;
	
	byte[][] receiveAll() throws IOException;
	
	int getPacketSize();
	
	int getRemaining();
	
	void close();
}
