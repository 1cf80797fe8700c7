/*
 * Stream-based transport over an app.net SocketConnection that returns at most one packet per
 * receive call, with the same framing as NioConnection: a marker from LookupTables.charMap, a
 * 13-byte header, extra bytes counted by header byte 12, then the rest. In blocking mode
 * receivePacket reads a whole packet before returning. In non-blocking mode receive reads only
 * what available() reports and keeps packetBuffer and remaining between calls, returning null
 * until the packet is complete. A returned packet resets that state for the next one.
 */
package com.evnenex.net;

import app.net.Connector;
import app.net.SocketConnection;
import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.LookupTables;
import com.evnenex.core2.GmlCodec;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description 流式网络连接
 */
public final class StreamConnection implements Connection
{
    private Logger log = Logger.forClass(getClass());
    private String address;
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Bytes still owed after the header. parseHeader sets it, and readFully or the non-blocking
     * read counts it down.
     */
    private int remaining = 0;
    private int packetSize = 0;
    private ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
    private boolean running = true;
    /**
     * Chooses between the non-blocking path in receive and the blocking receivePacket.
     */
    private boolean nonBlocking = false;
    private int packetLength = 0;
    private byte type = -1;
    private NetHandler task = null;
    /**
     * Sliding window used by seekHeader. It is set to null after a match, so the next search
     * starts with a fresh window.
     */
    private byte[] headerWindow = null;

    /**
     *
     * @param address    地址，包含网络地址和端口号
     * @param nonBlocking  是否使用异步
     */
    public StreamConnection(String address, boolean nonBlocking, NetHandler task)
    {
        this.address = address;
        this.nonBlocking = nonBlocking;
        this.task = task;
    }

    /**
     * 从Inputstream读取数据，直到填满缓冲区
     */
    private void readFully(InputStream in, byte[] buffer) throws IOException
    {
        // Loops until the buffer is full or running is cleared, so after close it can return a
        // partly filled buffer.
        int readSize = 0;
        long wastedTime = System.currentTimeMillis();
        while ((readSize < buffer.length) && (this.running))
        {
            // 时间控制.每1000毫秒通知一次进度
            if ((System.currentTimeMillis() - wastedTime > 1000L) && (this.packetSize > 0))
            {
				wastedTime = System.currentTimeMillis();
				
				GameMidlet.getMainCanvas().logRunningTime();

				// Progress is derived from the counters: packetSize 1000 with remaining 250 logs
				// 75%.
				this.log.debug("received : " + (this.packetSize - this.remaining) * 100 / this.packetSize + "%");
			}
			int newSize = in.read(buffer, readSize, buffer.length - readSize);
			if (newSize == -1)
				throw sneakyThrow(new Exception("NET_ABNORMITY"));
			readSize += newSize;
			// Header bytes are read before parseHeader sets remaining, which is zero then, so only
			// extra and body bytes are counted.
			if (this.remaining > 0)
				this.remaining -= newSize;
		}
	}

	/**
	 * 查找包头标记
	 */
	private boolean seekHeader(InputStream in) throws IOException
	{
        // Any half-built packet is discarded before a new search starts. An empty marker means no
        // search is needed.
        resetPacketBuffer();
        if (LookupTables.charMap.length == 0)
            return true;
        if ((this.headerWindow == null) || (this.headerWindow.length != LookupTables.charMap.length))
            this.headerWindow = new byte[LookupTables.charMap.length];
        byte[] tmpBuffer = this.headerWindow;
        for (;;)
        {
            byte[] b = new byte[1];
            // In non-blocking mode the search stops when no byte is ready. The window is kept, so
            // a partial marker match carries over to the next call.
            if ((this.nonBlocking) && (in.available() == 0))
                return false;
            int isFull = in.read(b);
            if (isFull == -1)
                throw sneakyThrow(new Exception("NET_ABNORMITY"));
            if (isFull <= 0)
                return false;
            System.arraycopy(tmpBuffer, 1, tmpBuffer, 0, LookupTables.charMap.length - 1);
            tmpBuffer[(tmpBuffer.length - 1)] = b[0];
            int pos = 0;
            for (pos = 0; pos < LookupTables.charMap.length; pos++)
            {
                if (tmpBuffer[pos] != LookupTables.charMap[pos]) {
                    break;
                }
            }
            // pos reaches the marker length only when every byte of the window matched.
            if (pos == LookupTables.charMap.length)
            {
                this.headerWindow = null;
                return true;
            }
        }
    }

    private boolean parseHeader(byte[] hb)
    {
        this.packetLength = PalmUtils.readBigEndianInt(hb, 0);
        this.log.debug("VerifyDataPack packSize = " + this.packetLength);
        if ((this.packetLength > 100000) && (GameConfig.skipIntro)) {
            GameMidlet.mainCanvas.showLargePackageTip();
        }
        ((GameActivity) GameActivity.activityContext).showTip("获得第" + GameConfig.packetCount++ + "个包");
        // Same validity rule as NioConnection: the length covers the 13-byte header plus the extra
        // bytes in byte 12. The tip above is shown for every header, valid or not.
        boolean found = this.packetLength >= 13 && this.packetLength >= hb[12] + 13;
        if (found)
        {
            this.packetSize = this.packetLength;
            this.remaining = (this.packetLength - 13);
            this.type = hb[4];
            if (this.type == 4)
                GameMidlet.getMainCanvas().dispatchKey((byte) 1);
            this.task.resetTimer(System.currentTimeMillis());
        }
        else
        {
            this.packetSize = 0;
            this.remaining = 0;
        }
        return found;
    }

    /**
     * 获得数据包
     */
    private byte[] receivePacket() throws IOException {
        try {
            seekHeader(this.inputStream);
            // Times the header and body reads for the debug log.
            long tBeg = System.currentTimeMillis();
            byte[] headerBuf = new byte[13];
            readFully(this.inputStream, headerBuf);
			if (parseHeader(headerBuf))
			{
				this.packetBuffer.write(headerBuf, 0, headerBuf.length);

				byte dataLen = headerBuf[12];

				if (dataLen > 0)
				{
					byte[] data = new byte[dataLen];
					readFully(this.inputStream, data);
					this.packetBuffer.write(data, 0, data.length);

					byte temp = this.type;
					GmlCodec.init();
				}
				// Reads the rest in chunks of at most 10240 bytes. For example, remaining 25000 is
				// read as 10240, 10240 and 4520, with readFully counting each down.
				while ((this.remaining > 0) && (this.running))
				{
					byte[] remBuf = new byte[Math.min(this.remaining, 10240)];
					readFully(this.inputStream, remBuf);
					this.packetBuffer.write(remBuf, 0, remBuf.length);
				}
				this.log.debug("recvDataTime:" + (System.currentTimeMillis() - tBeg));
				return this.packetBuffer.toByteArray();
			}
		} catch (Exception ex) {
			// After close, read errors are swallowed and null is returned.
			if (this.running)
				throw ex;
		}
		return null;
	}

	private void resetPacketBuffer() throws IOException
	{
		if (this.packetBuffer == null)
			this.packetBuffer = new ByteArrayOutputStream();
		else if (this.packetBuffer.size() > 0)
		{
			this.packetBuffer.close();
			this.packetBuffer = null;
			this.packetBuffer = new ByteArrayOutputStream();
		}
	}

	/** 获得状态 */
	@Override
	public final int getStatus()
	{
		return this.type;
	}

	/** socket连接开始 */
	@Override
	public final void connect(long timeout) throws IOException
	{
		this.log.debug("Now Start connect: " + this.address);
		this.socket = (SocketConnection) Connector.open(this.address, timeout);
		this.socket.setOption((byte) 0);
		this.socket.setOption((byte) 2);

		this.inputStream = this.socket.openInputStream();
		this.outputStream = this.socket.openOutputStream();
		// Enables the read loops in readFully and receivePacket.
		this.running = true;
	}

	@Override
	public final void setLogTag(String tag)
	{
		if (tag.length() > 1)
			this.log = Logger.forTag("AsynSocketClient" + tag.substring(tag.length() - 1));
	}

	/**
	 * 数据发送
	 */
	@Override
	public final void send(byte[] data, int length) throws IOException
	{
		try
		{
			this.outputStream.write(data, 0, length);
			this.outputStream.flush();
		}
		catch (Exception ex) {
			// Errors after close are ignored; while open they are rethrown.
			if (!(this.running))
				return;
			throw ex;
		}
	}

	/**
	 * 数据接收
	 */
	@Override
	public final byte[] receive() throws IOException
	{
		byte[] result = null;
		if (this.nonBlocking)
		{
			// Returns null before connect or after close.
			if ((this.socket == null) || (this.inputStream == null)) {
				return null;
			}
			if (this.inputStream.available() > 0)
			{
				// remaining 0 means no packet is in progress, so a new marker and header are
				// needed. A header of length 13 with no extra bytes leaves remaining 0, and the
				// packet is returned at once.
				if (this.remaining == 0)
				{
					if (!(seekHeader(this.inputStream))) {
						return null;
					}

					byte[] headerBuf = new byte[13];
					readFully(this.inputStream, headerBuf);
					if (parseHeader(headerBuf))
					{
						this.packetBuffer.write(headerBuf, 0, headerBuf.length);
						byte dataLen = headerBuf[12];
						if (dataLen > 0)
						{
							byte[] data = new byte[dataLen];
							readFully(this.inputStream, data);
							this.packetBuffer.write(data, 0, data.length);
							byte temp = this.type;
							GmlCodec.init();
						}
					} else {
						resetPacketBuffer();
						this.remaining = 0;
						return null;
					}
				}
				if (this.remaining > 0)
				{
					// Reads only what is already available, capped at remaining so bytes of the
					// next packet stay in the stream.
					int read = this.inputStream.available();

					byte[] bs = new byte[Math.min(read, this.remaining)];
					read = this.inputStream.read(bs, 0, bs.length);
					this.packetBuffer.write(bs, 0, read);
					this.remaining -= read;
				}
				// Incomplete packets stay in packetBuffer and remaining until a later call
				// finishes them.
				if ((this.remaining != 0) || (this.packetBuffer.size() <= 0)) {
					return null;
				}
				result = this.packetBuffer.toByteArray();
			}
		}
		else
		{
			result = receivePacket();
		}

		if (result != null)
		{
			// Reset only after a packet is delivered, so the next call starts a fresh search.
			resetPacketBuffer();
			this.packetSize = 0;
			this.remaining = 0;
			this.type = -1;
		}
		return result;
	}

	/** 获得数据包大小 */
	@Override
	public final int getPacketSize() {
		return this.packetSize;
	}

	/** 获得剩余大小 */
	@Override
	public final int getRemaining()
	{
		return ((this.remaining < 0) ? 0 : this.remaining);
	}

	/** 关闭连接 */
	@Override
	public final void close()
	{
		try
		{
			this.running = false;
			if (this.socket != null)
			{
				this.socket.close();
				this.socket = null;
			}
			if (this.inputStream != null)
			{
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream != null)
			{
				this.outputStream.close();
				this.outputStream = null;
			}
			this.task = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final byte[][] receiveAll() {
		return null;
	}

	/** 不经声明抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so checked exceptions pass without a
		// throws clause. The RuntimeException return type lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
