/*
 * Pairs a byte array with a sequence number, -1 by default, and an optional label.
 */
package com.evnenex.core2;

public final class TaggedBytes {
	
	/**
	 * 序列号
	 */
	public int sequence = -1;
	
	/**
	 * 字节数据
	 */
	public byte[] data = null;
	
	/**
	 * 注释
	 */
	public String label = null;
	
	public TaggedBytes(int sequence, byte[] data) {
		this.sequence = sequence;
		this.data = data;
	}
}
