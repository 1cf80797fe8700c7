/*
 * Root player view: a black RelativeLayout that keeps the screen on and starts empty. It builds
 * its surface, top bar and control bar only after it first gets a positive size. onSizeChanged
 * packs that size into a Message under the width and height keys and sends it to a
 * SizeChangeHandler on the main looper. That handler creates and lays out the children and then
 * tells the SizeListener. The getters read these children, so they return null or fail until the
 * handler has run.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalretra.tivc.Logger;

/**
 * 播放器View, 播放器的所有对应的界面都在这个主界面上实现
 */
public class PlayerView extends RelativeLayout {

    /**
     * These package-private fields are written by SizeChangeHandler, which fills them in when it
     * handles the size message.
     */
    SurfaceView surfaceView;	        // 用以显示视频
    TopBar topBar;						// 顶部的状态栏
    ControlBar controlBar;				// 底部的控制栏
    SizeListener sizeListener;	        // 窗口尺寸改变监听者
    /**
     * Set on the first positive size, so later size changes send no further message.
     */
    private boolean sizeReported = false;	    // 接收到size

    /**
     * Bundle keys shared with SizeChangeHandler, which reads the same fields to pull the width and
     * height back out.
     */
    String widthKey = "width";
    String heightKey = "height";

    /**
     * 创建一个player view
     * @param context
     */
	public PlayerView(Context context) {
		super(context);
		this.setKeepScreenOn(true);
		this.setBackgroundColor(0xff000000);
	}

    /**
     * 返回SurfaceView实例，便于设置该SurfaceView的绑定/丢弃
     * @return SurfaceView实例
     */
    public final SurfaceView getSurfaceView() {
    	return this.surfaceView;
    }

    /**
     * 设置窗口尺寸改变监听者
     * @param sizeListener 窗口尺寸改变监听者
     */
    public final void setSizeListener(SizeListener sizeListener) {
    	this.sizeListener = sizeListener;
    }

    /**
     * 返回顶部状态栏实例
     * @return 返回顶部状态栏实例
     */
    public final TopBar getTopBar() {
    	return this.topBar;
    }

    /**
     * 返回底部控制栏实例
     * @return 返回底部控制栏实例
     */
    public final ControlBar getControlBar() {
    	return this.controlBar;
    }

    /**
     * 返回状态栏左上角的返回按钮
     * @return 用户点击返回后，需要通知播放器程序后续的操作
     */
    public final StateImageView getReturnButton() {
    	// Delegates through topBar, which stays null until the size message is handled. Call this
    	// getter and the other bar getters only after the SizeListener has fired.
    	return this.topBar.getReturnButton();
    }

    /**
     * 返回状态栏上中间影片的名称
     * @return 影片的名称
     */
    public final TextView getTitleView() {
    	return this.topBar.getTitleView();
    }

    /**
     * 返回状态栏上总播放时间标签
     * @return 播放时间
     */
    public final TextView getDurationLabel() {
    	return this.topBar.getDurationLabel();
    }

    /**
     * 返回状态栏已经播放的时间标签
     * @return 已经播放时间
     */
    public final TextView getElapsedLabel() {
    	return this.topBar.getElapsedLabel();
    }

    /**
     * 返回顶部状态栏的播放时间的滚动条
     * @return 顶部播放状态栏的滚动条
     */
    public final SeekBar getSeekBar() {
    	return this.topBar.getSeekBar();
    }

    /**
     * 返回控制栏的全屏/非全屏按钮
     * @return 全屏/退出全屏按钮
     */
    public final FullscreenButton getFullscreenButton() {
    	return this.controlBar.getFullscreenButton();
    }

    /**
     * 返回控制栏的快退按钮
     * @return 快退按钮
     */
    public final RewindButton getRewindButton() {
    	return this.controlBar.getRewindButton();
    }

    /**
     * 返回控制栏的快进按钮
     * @return 快进按钮
     */
    public final ForwardButton getForwardButton() {
    	return this.controlBar.getForwardButton();
    }

    /**
     * 返回控制栏的播放/暂停按钮
     * @return 播放/暂停按钮
     */
    public final PlayPauseButton getPlayPauseButton() {
    	return this.controlBar.getPlayPauseButton();
    }

    /**
     * 返回音量调节控件(VolumeController)实例
     * @return 音量调节控件(VolumeController)实例
     */
    public final VolumeController getVolumeController() {
        return this.controlBar.getVolumeController();
    }

	/**
	 * 窗口尺寸变化通知，经由消息机制，延迟布置布局
	 */
    @Override
    public void onSizeChanged(int width, int height, int oldWd, int oldHt) {
    	Logger.log("playerView size changed to: " + width + "," + height);
        
        // 仅捕获第一次size改变时间，当数据有效时才报告
    	if (width > 0 && height > 0 && !this.sizeReported) {
    		this.sizeReported = true;

            // Layout is not done here inside the size callback. The message is queued, and the
            // children are built later when the main thread handles it.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt(this.widthKey,width);
            data.putInt(this.heightKey,height);
            msg.setData(data);

            this.messageHandler.sendMessage(msg); //send the control layout message
    	}
   }

    /**
     * Created by a field initializer, which runs before the constructor body, so the handler
     * exists before any size change can arrive.
     */
    private Handler messageHandler = new SizeChangeHandler(this, Looper.getMainLooper());
}
