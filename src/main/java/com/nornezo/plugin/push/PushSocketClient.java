package com.nornezo.plugin.push;

import android.util.Log;

import com.nornezo.plugin.push.b.PushMessageRequest;
import com.nornezo.plugin.push.b.PushMessageResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket client that exchanges one request and response with the push server.
 */
public final class PushSocketClient {
	
	private final String host;
	private final int    port;
	private Socket socket = null;
	
	public PushSocketClient(String host, int port){
		super();
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Sends the request as XML and parses the reply; returns null on failure.
	 */
	public final PushMessageResponse exchange(PushMessageRequest cmd) {
		
		PushMessageResponse resp = null;
		OutputStream        out  = null;
		InputStream         in   = null;
		try {
			PushXmlCodec codec      = new PushXmlCodec();
			InetSocketAddress remoteAddr= new InetSocketAddress(host, port);
			socket = new Socket();
			if (socket.isClosed() || !socket.isConnected()) {
			     socket.connect(remoteAddr, 15000 );
			}
			out = socket.getOutputStream();
			String reqXml = PushXmlCodec.buildRequest(cmd);
			Log.v("push", "send to server msg = " + reqXml);
			// the request is terminated by a zero byte
			out.write(reqXml.getBytes("utf-8"));
			out.write("\0".getBytes("utf-8"));
			out.flush();
			in = socket.getInputStream();
			resp = (PushMessageResponse)PushXmlCodec.parseResponse(in);
		} catch (Exception e) {
			resp = null;
		}
		finally{
			try{
				socket.close();
				out.close();
				in.close();
				socket=null;
			}catch(Exception e){
			}
		}
		return resp;
	}
	
	 
	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}
}
