/*
 * Plain mutable record; new instances start with dirty set to true.
 */
package com.evnenex;

public final class DataRecord {
	public byte type;
	public int index;
	public boolean dirty = true;
	public Object payload,extra;
}
