/*
 * Message handler for GameSurfaceController. Messages 4 and 5 make the activity's requested
 * orientation follow game.rotation. Any message other than 3, 4 and 5 is treated as a frame tick:
 * it draws through drawFrame in surface mode, calls draw(null) while paused, and otherwise
 * invalidates rootLayout so the view redraws.
 */
package com.dalretra.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler
{
	final GameSurfaceController game;
	
	GameHandler(final GameSurfaceController game)
	{
		this.game = game;
	}
	
	// 仅在没有待处理的刷新消息时才注册，否则消息堆积
	public final void scheduleFrame(long delayMs)
	{
		// For example, calls with delays 16 and then 5 leave only the first message queued, so the
		// later call does not bring the frame forward.
		if(!hasMessages(0)) {
			sendMessageDelayed(obtainMessage(0), delayMs);
		}	
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		if (4 == msg.what || 5 == msg.what)
		{
			if (null != game.engineHolder)
			{
				GameObject holder = game.engineHolder;
			}
			
			// A rotation of 90 or 270 forces landscape when portrait is requested, and 0 or 180
			// forces portrait when landscape is requested; any other requested orientation is left
			// unchanged.
			if (game.rotation % 180 == 90
					&& ((Activity)game.rootLayout.getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			{
				((Activity)game.rootLayout.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (game.rotation % 180 == 0
					&& ((Activity)game.rootLayout.getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				((Activity)game.rootLayout.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} 
		}
		else if (3 == msg.what)
		{
			if (null != game.engineHolder)
			{
				GameObject holder = game.engineHolder;
			}
		}
		else if (game.useSurface)
		{
			GameSurfaceController.drawFrame(game);
		}
		else if (game.paused)
		{
			game.draw((Canvas) null);
		}
		else
		{
			game.rootLayout.invalidate();
		}
	}
}
