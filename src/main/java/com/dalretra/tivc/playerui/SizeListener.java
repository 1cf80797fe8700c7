package com.dalretra.tivc.playerui;

/**
 * 播放器窗口尺寸改变监听者
 */
public interface SizeListener {
	/**
	 * 当播放器窗口尺寸改变时候回调，该回调只会发生一次
	 * @param width 窗口宽度
	 * @param height 窗口高度
	 */
	public void onSizeChanged(int width, int height);

}
