/*
 * Holds one named event's script, parsing it once into a command array and deriving from the last
 * command whether the event is blocked, passed through or handed to the parent. loadScript trims
 * and parses text only while the event is unparsed, and parsing drops the raw text afterwards.
 * copy makes a shallow duplicate that shares the binding, payload and command array.
 */
package com.evnenex.core2;

import com.evnenex.mtk.UiComponent;
import com.evnenex.config.PalmUtils;

/**
 * 表示一个脚本事件。
 */
public class ScriptEvent {

	/**
	 * 触发某一事件动作的UI控件对象。
	 */
	public UiComponent binding = null;

	/**
	 * 事件名称
	 */
	public String eventName = null;

	/**
	 * 对应的脚本命令
	 */
	public String scriptText = null;

	/**
	 * 事件拦截模式（1：拦截，2：穿透，3：传递给父控件）
	 */
	public byte eventMode = 1;

	/**
	 * 脚本命令是否已解析化。
	 */
	public boolean parsed = false;

	/**
	 * 解析后的脚本命令数组
	 */
	public String[] commands = null;

	/**
	 * 是否键盘或触屏事件
	 */
	public boolean inputEvent = false;

	/**
	 * 是否处理或忽略
	 */
	public boolean enabled = false;

	/**
	 * 事件注释
	 */
	public String label = null;
		
	public ScriptEvent(String eventName) {
		this.eventName = eventName;
	}
	
	private Object payload;
	
	public final Object getPayload() {
		return payload;
	}

	public final void setPayload(Object value) {
		payload = value;
	}
	
	/**
	 * Takes effect at most once; when scriptText is null it leaves parsed false, so a later
	 * loadScript can still supply text.
	 */
	public final void parse() {
		if(parsed) return;
		
		if(scriptText != null) {
			commands = PalmUtils.splitScriptBlocks(scriptText);
			
			if(commands != null && commands.length > 0) {
				// A last command other than these three leaves eventMode as it was, 1 by default.
				if(commands[commands.length - 1].equals("system.eventPass()")) {
					eventMode = 2;
				} else if(commands[commands.length - 1].equals("system.eventTransParent()")) {
					eventMode = 3;
				} else if(commands[commands.length - 1].equals("system.eventBlock()")) {
					eventMode = 1;
				}
			}
			
			// eventName must be non-null here, or startsWith throws a NullPointerException.
			if(eventName.startsWith("onKey") || eventName.startsWith("onPointer")) {
				inputEvent = true;
			}
			
			parsed = true;
		}
		
		// 字符数组表达后，不再需要字符串格式。
		this.scriptText = null;
	}
	
	public final void setScriptText(String txt) {
		if(txt == null) {
			this.scriptText = null;
		} else {
			this.scriptText = txt.trim();
		}
	}
	
	/**
	 * Ignored once parsed, so calling this again cannot replace an event's script.
	 */
	public final void loadScript(String txt) {
		if(parsed || txt == null) {
			return;
		}
		
		setScriptText(txt);
		parse();
	}
	
	/**
	 * The commands array is shared rather than copied, so changing an element through one event
	 * affects the other.
	 */
	public final ScriptEvent copy() {
		ScriptEvent clones = new ScriptEvent(this.eventName);
		clones.binding = this.binding;
		clones.parsed = this.parsed;
		clones.scriptText = this.scriptText;
		clones.eventMode = this.eventMode;
		clones.inputEvent = this.inputEvent;
		clones.enabled = this.enabled;
		clones.label = this.label;
		clones.payload = this.payload;
		clones.commands = this.commands;
		
		return clones;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public final int getCommandCount() {
		return (commands == null) ? 0: commands.length;
	}
}
