/*
 * Non-blocking socket transport built on a java.nio channel and selector. connect waits on the
 * selector until the connection completes within the timeout, then registers for reads. receiveAll
 * blocks in select, appends the new bytes to a pending buffer, and runs a state machine: 0 scans
 * for the LookupTables.charMap marker, 1 reads the 13-byte header, 2 reads the extra bytes counted
 * by header byte 12, and 3 reads the rest. One call can complete several packets. Unparsed bytes,
 * state, packetBuffer and remaining carry over between calls, so a packet may span reads, and
 * close resets all of it.
 */
package com.evnenex.net;

import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.LookupTables;
import com.evnenex.core2.GmlCodec;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

public final class NioConnection implements Connection {
	private Logger log;
	private String address;
	/**
	 * Bytes of the current packet still owed after its 13-byte header. States 2 and 3 count it
	 * down to zero.
	 */
	private int remaining;
	private int packetSize;
	/**
	 * Bytes received but not yet parsed. Position is the parse point, and the parse loop treats
	 * capacity, not limit, as the end.
	 */
	private ByteBuffer pending;
	private ByteArrayOutputStream packetBuffer;
	private boolean running = true;
	private final short bufferSize = 10240;
	private int packetLength;
	/**
	 * -1 means no valid header has been seen yet. Otherwise it holds header byte 4.
	 */
	private byte type = -1;
	private NetHandler task;

	private SocketChannel channel;
	private ByteBuffer readBuffer;
	private Selector selector;
	/**
	 * Sliding window as long as LookupTables.charMap holding the last bytes scanned. It survives
	 * across reads, so a marker split between two reads is still found.
	 */
	private byte[] headerWindow;
	/**
	 * Parse state 0 to 3, as used by receiveAll. Only a completed packet, an invalid header or
	 * close return it to 0.
	 */
	private int state;
	/**
	 * Running total of bytes read from the channel. Neither close nor connect resets it.
	 */
	int totalRead;

	public NioConnection(String address, NetHandler task) {
		this.remaining = 0;
		this.packetSize = 0;
		this.packetBuffer = new ByteArrayOutputStream();
		this.packetLength = 0;
		this.task = null;

		this.channel = null;
		this.readBuffer = null;
		this.selector = null;
		this.headerWindow = null;
		this.state = 0;
		this.totalRead = 0;
		this.log = Logger.forClass(getClass());
		this.pending = null;
		this.address = address.trim().toLowerCase();
		this.task = task;
	}

	private void clearPending() {
		if (this.pending != null) {
			this.pending.clear();
			this.pending = null;
		}
	}

	/**
	 * Replaces the buffer only when it holds data, so an empty buffer is reused.
	 */
	private void resetPacketBuffer() throws IOException {
		if (this.packetBuffer == null)
			this.packetBuffer = new ByteArrayOutputStream();
		else if (this.packetBuffer.size() > 0) {
			this.packetBuffer.close();
			this.packetBuffer = null;
			this.packetBuffer = new ByteArrayOutputStream();
		}
	}

	@Override
	public final int getStatus() {
		return this.type;
	}

	@Override
	public final void connect(long timeout) throws IOException {
		this.log.debug("Now Start connect with NIO: " + this.address);

		// Dropping any old channel and parse state first makes connect usable for reconnecting.
		// close also clears running, which is set again once the new channel is open.
		close();
		if (this.address.startsWith("socket://")) {
			this.address = this.address.substring("socket://".length());
		}
		int i = this.address.lastIndexOf(":");
		if (i > 0) {
			String address = this.address.substring(0, i);
			int port = Integer.valueOf(this.address.substring(i + 1));
			InetSocketAddress remote = new InetSocketAddress(address, port);
			this.channel = SocketChannel.open();
			this.channel.configureBlocking(false);
			this.selector = Selector.open();
			this.channel.register(this.selector, SelectionKey.OP_CONNECT);
			this.channel.connect(remote);
			this.readBuffer = ByteBuffer.allocate(10240);
			this.headerWindow = new byte[LookupTables.charMap.length];
			this.running = true;
			this.state = 0;

			boolean connecting = true;
			// A timeout of 0 or less disables the deadline, and select(0) then blocks until a key
			// is ready.
			long deadline = System.currentTimeMillis() + timeout;
			while (connecting) {
				long wait = deadline - System.currentTimeMillis();
				// The remaining time is checked before each select. With a 30000 ms timeout and 31
				// s already gone, wait is negative and the connect fails.
				if (timeout > 0 && wait <= 0)
					throw new IOException("connect timeout");
				this.selector.select(timeout > 0 ? wait : 0);
				for (Iterator<SelectionKey> iter = this.selector.selectedKeys().iterator(); iter.hasNext();) {
					SelectionKey key = (SelectionKey) iter.next();
					// The selector never removes handled keys from the selected set, so each is
					// removed here.
					iter.remove();
					if (key.isConnectable()) {
						SocketChannel socketChannel = (SocketChannel) key.channel();
						// finishConnect completes the handshake and throws IOException if it
						// failed. Registering again on the same selector switches the key's
						// interest to reads.
						if (socketChannel.isConnectionPending())
							socketChannel.finishConnect();

						socketChannel.register(this.selector, SelectionKey.OP_READ);
						connecting = false;
						break;
					}
				}
			}
		}
	}

	@Override
	public final void setLogTag(String tag) {
		// Only the last character of the tag is kept: "AsynNetHanlder3" gives "AsynSocketClient3".
		// Tags of one character or less keep the current logger.
		if (tag.length() > 1)
			this.log = Logger.forTag("AsynSocketClient" + tag.substring(tag.length() - 1));
	}

	@Override
	public final void send(byte[] data, int length) throws IOException {
		try {
			if (this.channel != null) {
				ByteBuffer out = ByteBuffer.wrap(data, 0, length);
				// A non-blocking write may take only part of the buffer, so it is repeated until
				// nothing remains.
				while (out.hasRemaining())
					this.channel.write(out);
			}
		} catch (Exception ex) {
			// Once close has cleared running, send errors are swallowed, so a send that races a
			// close reports nothing.
			if (this.running)
				throw ex;
		}
	}

	

	@Override
	public final byte[] receive() {
		return null;
	}

	@Override
	public final int getPacketSize() {
		return this.packetSize;
	}

	@Override
	public final int getRemaining() {
		return ((this.remaining < 0) ? 0 : this.remaining);
	}

	@Override
	public final void close() {
		try {
			// running is cleared before anything is closed, so a send still in progress suppresses
			// its error.
			this.running = false;

			clearPending();
			resetPacketBuffer();
			if (this.channel != null) {
				this.channel.close();
				this.channel = null;
			}
			if (this.selector != null) {
				this.selector.close();
				this.selector = null;
			}
			if (this.readBuffer != null) {
				this.readBuffer.clear();
				this.readBuffer = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// State goes back to 0 even if closing something threw.
			this.state = 0;
		}
	}

	/** 读取通道中的数据，按包头标记拆分出所有完整的数据包 */
	@Override
	public final byte[][] receiveAll() throws IOException {
		Vector collected = null;
		byte[][] arrayOfByte = null;
		if (this.channel != null) {
			// select has no timeout, so this call blocks until the channel is readable.
			this.selector.select();
			for (Iterator<SelectionKey> iter = this.selector.selectedKeys().iterator(); iter.hasNext();) {
				SelectionKey key = (SelectionKey) iter.next();
				iter.remove();

				if (key.isReadable()) {
					SocketChannel socketChannel = (SocketChannel) key.channel();
					// A read of -1 means the peer closed the stream, which is reported as
					// NET_ABNORMITY.
					int read = socketChannel.read(this.readBuffer);
					if (read == -1)
						throw new IOException("NET_ABNORMITY");
					this.totalRead += read;
					if (read > 0) {
						// The first chunk is a slice over readBuffer's flipped contents, so
						// pending's capacity is exactly the bytes read and it shares memory with
						// readBuffer until it is copied or cleared below.
						if (this.pending == null) {
							this.readBuffer.flip();
							this.pending = this.readBuffer.slice();
						} else {
							this.readBuffer.flip();
							// The merged buffer holds the carried bytes followed by the new ones.
							// For example, 5 leftover bytes and 100 new give capacity 105, and
							// parsing restarts at position 0.
							ByteBuffer merged = ByteBuffer.allocate(this.pending.capacity() + this.readBuffer.limit());
							merged.put(this.pending);
							merged.put(this.readBuffer);
							this.pending = merged;
							this.pending.position(0);
						}
						collected = new Vector();
						boolean hasMore;
						// 数据不足以读完包头或附加数据时，保留剩余部分等待下次读取
						boolean partial = false;
						byte bodyLen = 0;
						do {
							// Inside this do-while, each continue jumps to this test, so setting
							// hasMore to false ends the loop.
							hasMore = (this.pending.position() < this.pending.capacity());
							if (hasMore) {
								if (this.state == 0) {
									// Shifts the window one byte left, appends the next byte and
									// compares the window with the marker. On a match, state
									// becomes 1 with the position just past the marker.
									while (this.pending.position() < this.pending.capacity()) {
										System.arraycopy(this.headerWindow, 1, this.headerWindow, 0,
												LookupTables.charMap.length - 1);
										this.headerWindow[(this.headerWindow.length - 1)] = this.pending.get();
										boolean found = true;
										for (int i = 0; i < LookupTables.charMap.length; i++)
											if (this.headerWindow[i] != LookupTables.charMap[i]) {
												found = false;
												break;
											}
										if (found) {
											this.state = 1;
											break;
										}
									}
									// The whole buffer was scanned without a match. Those bytes
									// are dropped, since partial stays false, but their tail lives
									// on in headerWindow.
									if ((this.state == 0) && (this.pending.position() == this.pending.capacity())) {
										hasMore = false;

										continue;
									}

								}

								if (this.state == 1) {
									// Fewer than 13 bytes remain, so they are kept as partial data
									// and state 1 resumes on the next read. Example: 8 bytes after
									// the marker.
									if (this.pending.position() + 13 > this.pending.capacity()) {
										hasMore = false;
										partial = true;

										continue;
									}

									byte[] header = new byte[13];
									this.pending.get(header, 0, 13);

									// The first four header bytes give the total packet length
									// including the header. Worked example: length 50 with byte 12
									// equal to 7 leaves remaining 37; state 2 takes 7, leaving 30,
									// and state 3 takes the last 30.
									this.packetLength = PalmUtils.readBigEndianInt(header, 0);
									// Only shows a tip; parsing carries on.
									if ((this.packetLength > 100000) && (GameConfig.skipIntro)) {
										GameMidlet.mainCanvas.showLargePackageTip();
									}
									// header[12] is a signed byte. A negative value passes this
									// test, and state 2 then skips the extra read because bodyLen
									// is not positive.
									boolean valid = this.packetLength >= 13 && this.packetLength >= header[12] + 13;
									if (valid) {
										this.packetSize = this.packetLength;
										this.remaining = (this.packetLength - 13);
										this.type = header[4];
										if (this.type == 4)
											GameMidlet.getMainCanvas().dispatchKey((byte) 1);
										this.task.resetTimer(System.currentTimeMillis());
									} else {
										this.packetSize = 0;
										this.remaining = 0;
									}
									// An invalid header discards all buffered data, including
									// packets completed earlier in this call, and returns null
									// with state 0.
									if (!(valid)) {
										this.state = 0;
										this.remaining = 0;
										clearPending();
										resetPacketBuffer();
										this.readBuffer.clear();
										return null;

									}

									((GameActivity) GameActivity.activityContext).showTip("获得第"
											+ GameConfig.packetCount++ + "个包");
									// bodyLen is local and starts at 0 on every call. If state 2
									// waits for more data, the next call skips the extra read, and
									// state 3 takes those bytes instead because remaining still
									// counts them.
									bodyLen = header[12];
									this.packetBuffer.write(header);
									this.state = 2;
								}
								if (this.state == 2) {
									if (bodyLen > 0) {
										// The extra bytes must be present in full, or they are
										// kept as partial data with state left at 2.
										if (this.pending.position() + bodyLen > this.pending.capacity()) {
											hasMore = false;
											partial = true;

											continue;
										}

										byte[] body = new byte[bodyLen];
										this.pending.get(body, 0, bodyLen);
										this.remaining -= bodyLen;
										this.packetBuffer.write(body);

										byte temp = this.type;
										GmlCodec.init();
									}

									this.state = 3;
								}

								if (this.state == 3) {
									// Takes as much as is buffered, up to remaining. A long body
									// stays in state 3 across many reads.
									if (this.remaining > 0) {
										int available = this.pending.capacity() - this.pending.position();
										int toRead = Math.min(available, this.remaining);
										byte[] chunk = new byte[toRead];
										this.pending.get(chunk, 0, chunk.length);
										this.remaining -= toRead;
										this.packetBuffer.write(chunk);
									}
									// The packet is complete: its bytes are moved to collected,
									// packetBuffer is emptied, and state 0 looks for the next
									// marker.
									if (this.remaining == 0) {
										this.state = 0;
										if (this.packetBuffer.size() > 0) {
											byte[] completed = this.packetBuffer.toByteArray();
											resetPacketBuffer();
											collected.addElement(completed);
										}
										// Ends the loop only if nothing in pending was consumed.
										// Otherwise parsing continues while bytes remain.
										if (this.pending.position() == 0)
											hasMore = false;
									}

								}

							}

						} while (hasMore);

						// With no partial data everything was consumed or dropped. Otherwise the
						// unread tail is copied into a new buffer at position 0, which stops
						// sharing memory with readBuffer before it is cleared below.
						if (!(partial)) {
							clearPending();
						} else {
							byte[] remainder = new byte[this.pending.remaining()];
							this.pending.get(remainder);
							ByteBuffer rebuilt = ByteBuffer.wrap(remainder);
							this.pending.clear();
							this.pending = rebuilt;
						}

						// null means no packet was completed by this read.
						if (collected.size() == 0) {
							arrayOfByte = null;
						} else {
							arrayOfByte = new byte[collected.size()][];
							for (int p = 0; p < collected.size(); p++) {
								arrayOfByte[p] = ((byte[]) collected.elementAt(p));
							}
						}
						this.readBuffer.clear();
						// Only one channel is registered, so the first readable key is the only
						// one handled.
						break;
					}
				}
			}
		}

		// packetSize and type are reset only when packets are returned. state and remaining are
		// kept for a packet still in progress.
		if (arrayOfByte != null) {
			this.packetSize = 0;
			this.type = -1;
		}

		return arrayOfByte;
	}
}
