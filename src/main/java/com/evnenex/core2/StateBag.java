/*
 * Holds one parsed element: a name, string-keyed and integer attribute tables, child properties,
 * list items, raw bytes and a count, plus an owner and a read state that moves one way from
 * unstarted to finished. The fields are public and filled by other code; the methods add
 * null-tolerant access to the attribute tables.
 */
package com.evnenex.core2;

import java.util.Hashtable;
import java.util.Vector;

public final class StateBag {
	
	private Object owner;
	
	/**
	 * 表达对象类型
	 */
	public String name = "";
	
	/**
	 * 属性
	 */
	public Hashtable attributes = null;
	
	/**
	 * 所有子元素
	 */	
	public Property[] children = null;
	
	/**
	 * int型属性值
	 */
	public Hashtable intAttributes = null;
	
	/**
	 * 列表数据。
	 */
	public Vector items = null;
	
	/**
	 * 对象类别
	 */
	public byte kind = 0;
	
	/**
	 * 数量
	 */
	public int count = 0;
	
	/**
	 * 字节数据
	 */
	public byte[] data = null;
	
	/**
	 * 读取状态（1：未开始，2：已完成）
	 */
	private byte state = 1;
	
	public final Object getAttribute(String key) {
		return (attributes == null) ? null: attributes.get(key);
	}
	
	/**
	 * No method sets the state back, so finished is permanent for this object.
	 */
	public final void markFinished() {
		this.state = 2;
	}
	
	public final boolean isFinished() {
		return (state == 2);
	}
	
	public final void setOwner(Object owner) {
		this.owner = owner;
	}
	
	public final Object getOwner() {
		return this.owner;
	}
	
	/**
	 * Null keys or values are dropped silently because Hashtable rejects nulls; the table is
	 * created on first use.
	 */
	public final void setAttribute(String k, Object v) {
		if(k == null || v == null) {
			return;
		}
		
		if(this.attributes == null) {
			this.attributes = new Hashtable();
		}
		
		this.attributes.put(k, v);
	}
	
	/**
	 * Returns 0 both for a missing key and for a stored 0; a value that is not an Integer would
	 * fail the cast.
	 */
	public final int getIntAttribute(String k) {
		if(this.intAttributes == null) {
			return 0;
		}
		
		Integer v = (Integer)this.intAttributes.get(k);
		
		return (v == null) ? 0: v.intValue();
	}
}
