/*
 * Turns two broadcasts into starts of DalretraService. After boot it starts the service with no
 * extras, so onStart takes its default branch and schedules the repeating alarm. That alarm's
 * REPEAT broadcast comes back here and starts the service with action 4, which makes onStart fetch
 * and post the pending notice.
 */
package com.dalretra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class DalretraReceiver extends BroadcastReceiver
{
	private File cacheFile = null;

	@Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
        	Log.i("onReceive","---------------->>>>>>android.intent.action.BOOT_COMPLETED");
        	
        	Intent startServiceIntent = new Intent(context, DalretraService.class);
    		// onStart never reads this action string. Only the "action" extra matters, and it is
    		// absent here, so the start resolves to SERVICE_ACTION_DEFAULT.
    		startServiceIntent.setAction("com.dalretra.action.DalretraService");
    		
    		context.startService(startServiceIntent);
    		
        }
        // 定时广播：通知服务去拉取通知消息
        if (intent.getAction().equals("com.dalretra.action.REPEAT"))
        {
        	Log.i("onReceive","---------------->>>>>>onReceive REPEAT_ACTION");
        	
        	// Unlike the boot path (no extras: onStart sets the alarm), this passes action 4 so
        	// onStart fetches and posts the pending notice.
        	Intent startServiceIntent = new Intent(context, DalretraService.class);
    		
    		Bundle bundle = new Bundle();
    		bundle.putInt("action", DalretraService.SERVICE_ACTION_GET_MESSAGE_CONTENT);
    		startServiceIntent.putExtras(bundle);
    		startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		context.startService(startServiceIntent);
        }
    }
}
