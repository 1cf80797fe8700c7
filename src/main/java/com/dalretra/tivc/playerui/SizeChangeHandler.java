/*
 * Handles the size message that PlayerView sends on the main looper. It applies the reported width
 * and height to the player view, then creates the surface view, top bar and control bar if they do
 * not yet exist. It lays the top bar at the top and the control bar at the bottom, sized at a
 * sixth and a seventh of the height. The SizeListener is notified last, once every child exists.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalretra.tivc.Logger;

final class SizeChangeHandler extends Handler {
	
	private final PlayerView playerView;

	SizeChangeHandler( final PlayerView playerView,final  Looper looper) {
		super(looper);
		this.playerView=playerView;
	}

	@Override
	public final void handleMessage(final  Message msg) {
           //处理收到的消息
           Bundle data = msg.getData();

           // The keys come from the player view's own fields, so they match what onSizeChanged
           // stored.
           int width = data.getInt(this.playerView.widthKey);
           int height = data.getInt(this.playerView.heightKey);
           // 先修改一下自己的layout size
           ViewGroup.LayoutParams layoutParams = this.playerView.getLayoutParams();
           layoutParams.width =  width;
           layoutParams.height = height;
           this.playerView.setLayoutParams(layoutParams);


           Context context = this.playerView.getContext();

           // 创建各控件并布局
           Logger.log("create player view layout: " + width + "," + height);

           // For a height of 720 the top bar gets 120 px and the control bar 102 px, after integer
           // division.
           final int mini_processingHeight = height/6;
           final int mini_controlBarHeight = height / 7;

           if (this.playerView.surfaceView == null) {


        	   // Added before the bars, so the bars come after it in child order and draw over it.
        	   this.playerView.surfaceView = new SurfaceView(context);
        	   this.playerView.surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
                       ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

               this.playerView.addView(this.playerView.surfaceView);
           }
   			
   		if (this.playerView.topBar == null) {
   			this.playerView.topBar = new TopBar(context, width, mini_processingHeight);
   			this.playerView.addView(this.playerView.topBar);
   		}
   		
   		//设置局部更新对象实例
       	RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams
       			              (ViewGroup.LayoutParams.FILL_PARENT, mini_processingHeight);
       	
       	//设定这是上对其
       	 topBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       	
       	this.playerView.topBar.setLayoutParams(topBarLayoutParams);
       	// The bars are given fresh layout params on every handled message, even when they already
       	// existed.
       	this.playerView.updateViewLayout(this.playerView.topBar, topBarLayoutParams);
       	
   		if (this.playerView.controlBar == null) {
   			this.playerView.controlBar = new ControlBar(context, width, mini_controlBarHeight);
   			this.playerView.addView(this.playerView.controlBar);
   		}
   		
   	    //设置局部更新对象实例
       	RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams
       			              (ViewGroup.LayoutParams.FILL_PARENT, mini_controlBarHeight);
       	
       	//设定这是下对齐
       	 controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       	
       	this.playerView.controlBar.setLayoutParams(controlLayoutParams);
       	this.playerView.updateViewLayout(this.playerView.controlBar, controlLayoutParams);
           
   		//报告size
           if (this.playerView.sizeListener != null) {
        	   // Called after all children exist, so the listener can use PlayerView's getters.
        	   this.playerView.sizeListener.onSizeChanged(width, height);
           }
	}
}
