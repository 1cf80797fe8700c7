/*
 * Passes an ActivityPage to a newly created TransparentActivity through a static table keyed by
 * the page's hashCode, so only that int travels in the Intent. start records the page and launches
 * the activity. onCreate looks the page up, attaches itself as the page's activity and calls
 * initView, or finishes if no page is found. onActivityResult is forwarded to the page, and
 * onDestroy releases it and drops its table entry.
 */
package com.dalretra.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Hashtable;

public class TransparentActivity extends Activity
{
	
	/*****************************************
	 * static
	 *****************************************/
	
	private static final String LISTENER_ID = "listener_id";
	// Pending activity listeners keyed by hash code
	private static Hashtable pendingListeners = null;
	/**
	 * 
	 * @param context
	 * @param origIntent	从原来的Activity中传递过来的参数
	 * @param listener 		需要实现ActivityPage，并在onActivityResult中处理业务逻辑
	 */
	public static void start(Context context, Intent origIntent, ActivityPage listener)
	{
		if (listener == null)
		{
			return ;
		}
		Intent transIntent = new Intent(context, TransparentActivity.class);
		
		Bundle bundle = new Bundle();
		// origIntent's extras are merged after this, so a "listener_id" extra there would replace
		// the key.
		bundle.putInt(LISTENER_ID, listener.hashCode());
		transIntent.putExtras(bundle);
		
		// 从原来的Activity中传递过来的参数
		if(origIntent != null){
			transIntent.putExtras(origIntent);
		}
		
		if (pendingListeners == null)
		{
			pendingListeners = new Hashtable();
		}
		// Two listeners with equal hashCode share one slot, and the later put replaces the
		// earlier.
		pendingListeners.put(listener.hashCode(), listener);
		
		context.startActivity(transIntent);
	}
	
	
	/*****************************************
	 * private
	 *****************************************/
	
	private ActivityPage listener;
	
	
	/*****************************************
	 * override
	 *****************************************/
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// A missing key reads as 0 via getInt, which finds no entry unless some listener's
				// hashCode is 0.
				int listenerId = bundle.getInt(LISTENER_ID);
				listener = pendingListeners != null 
									? (ActivityPage)pendingListeners.get(listenerId)
									: null; 
				if (listener != null)
				{
					listener.activity = this;
					listener.initView();
				}
				else
				{
					this.finish();
				}
			}
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		if (listener != null)
		{
			listener.releaseResources();
			ActivityPage listener = this.listener;
			if (pendingListeners != null && listener != null)
			{
				pendingListeners.remove(listener.hashCode());
				// The table is nulled when empty, and start recreates it on the next call.
				if (pendingListeners.size() == 0)
				{
					pendingListeners = null;
				}
			}
		}
	}

	
	public void onPause()
	{
		super.onPause();
		if (listener != null)
		{
			ActivityPage listener = this.listener;
		}
	}

	public void onResume()
	{
		super.onResume();
		if (listener != null)
		{
			ActivityPage listener = this.listener;
		}
	}

	
	public void onStop()
	{
		super.onStop();
		if (listener != null)
		{
			ActivityPage listener = this.listener;
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (listener != null)
		{
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	

	
}
