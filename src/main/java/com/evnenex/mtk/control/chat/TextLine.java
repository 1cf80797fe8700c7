/*
 * Plain data record with public fields and no behaviour: one instance gives a run's kind, row,
 * place in the message text, drawing position, size, colour and icon cell.
 */
package com.evnenex.mtk.control.chat;

/**
 * One drawn run of a MessageLayout: a piece of text (kind 0) or a quick-phrase icon (kind 1) on
 * one row.
 */
public final class TextLine {

	//0 文字, 1 快捷短语图标
	public int kind;

	//所在行的索引
	public int row;

	//在消息文字中的起始位置
	public int start;

	//所占的字符数(图标为短语的长度)
	public int length;

	public int x;

	//绘制的纵坐标(图标在行内居中)
	public int drawY;

	//所在行的顶部
	public int rowY;

	public int width;

	//文字颜色
	public int tag;

	//图标在表情图中的位置
	public int iconX;
	public int iconY;

	public String text;

	public boolean atLineStart;

	public boolean endOfLine;
}
