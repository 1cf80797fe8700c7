/*
 * Polls for a notice on a timer and shows it as a status-bar notification. onCreate sets notifyUrl
 * and refreshInterval from stored preferences, falling back to GameConfig and saving those values.
 * onStart dispatches on the intent's "action" extra. With no extras it schedules a repeating alarm
 * whose REPEAT broadcast returns through DalretraReceiver as action 4; that records the network
 * type in currentApnName and starts a ContentFetchTask thread. Action 5 comes from the
 * notification's PendingIntent and delivers noticeParam to the game. httpGet picks a proxy from
 * currentApnName, and handleNotifyMessage parses a "number|title|text|param" string into the
 * notice fields and posts it.
 */
package com.dalretra.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.config.ConfigLoader;
import com.evnenex.config.PalmUtils;

public class DalretraService extends Service
{
	private final static int SERVICE_ACTION_DEFAULT = -1;
	/**
	 * Package-private so DalretraReceiver can put it in the REPEAT start intent.
	 */
	final static int SERVICE_ACTION_GET_MESSAGE_CONTENT = 4;
	private final static int SERVICE_ACTION_NOTIFICATION_CLICK = 5;
	

	// Static
	public static boolean clickPending = false;
	public static File filesDir = null;
	private final static Uri PREFER_APN_URIS = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * One fixed id, used through notificationId, so each posted notice cancels and replaces the
	 * previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID=10000;
	private Notification notification = null;
	private Intent mNoticeIntent=null;
	private PendingIntent mStartPendingIntent=null;
	//PRIVATE
	private Resources resources;
	private final int defaultAction = 1;
	private int notificationId = NOTIFICATION_ID;
	
	private NotificationManager notificationManager = null;

	String notifyUrl = "";
	String noticeTitle;
	String noticeText;
	String noticeParam;
	int notifyNumber  = 1;
	/**
	 * Five minutes in milliseconds (300000). onCreate always replaces it with the stored or
	 * configured interval before any alarm is scheduled.
	 */
	long refreshInterval = 1000 * 60 * 5;
	/**
	 * Set by checkTopActivity: true when this app's task was found with a paused game canvas.
	 */
	boolean appForeground ;
	String currentApnName = "";
	AlarmManager alarmManager = null;
	PendingIntent pendingIntent = null;
	TelephonyManager telephonyManager = null;
	
	

	/**
	 * Returns "wifi", "none", the lowercased APN of the last preferred-APN row, or "" when that query
	 * has no rows or no cursor.
	 */
	private String getNetworkType() {
		String type = "";
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// When a network type is missing, the state is null, which fails the CONNECTED test
		// instead of throwing.
		NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();
		// 判断wifi
		if (NetworkInfo.State.CONNECTED == wifiState) {
			type = "wifi";
		} else {
			// 判断2G/3G状态
			NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State gprsState = mobileInfo == null ? null : mobileInfo.getState();

			if (NetworkInfo.State.CONNECTED != gprsState) {
				type = "none";
			} else {
				final Cursor c = getContentResolver().query(PREFER_APN_URIS,
						null, null, null, null);
				if (c == null)
				{
					type = "";
				}
				else 
				{
					type = "";
					try {
					// The other columns are read only for the log line.
					while (c != null && c.moveToNext()){
						String _id = c.getString(c.getColumnIndex("_id"));
						String name = c.getString(c.getColumnIndex("name"));
						String apn = c.getString(c.getColumnIndex("apn")).toLowerCase();
						String proxy = c.getString(c.getColumnIndex("proxy"));
						String proxyport = c.getString(c.getColumnIndex("port"));
						String mcc = c.getString(c.getColumnIndex("mcc"));
						String mnc = c.getString(c.getColumnIndex("mnc"));
						String proxytype = c.getString(c.getColumnIndex("type"));
						String numeric = c.getString(c.getColumnIndex("numeric"));
						type = apn;
						Log.i("oncreate", "default Apn info:" + _id + "_" + name
								+ "_" + apn + "_" + proxy + "_" + proxyport + "_"
								+ mcc + "_" + mnc + "_" + proxytype + "_" + numeric);
					}
					} finally {
						c.close();
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Scans up to 20 running tasks for one whose top and base activities both belong to this
	 * package and whose game canvas exists. Returns true only if that canvas is not paused. If the
	 * canvas is paused, it returns false but sets appForeground. Matching tasks with a null canvas
	 * are skipped and the scan goes on; with no match, both results stay false.
	 */
	private boolean checkTopActivity() {
		boolean flag = false;
		appForeground = false;
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(20);
		for (ActivityManager.RunningTaskInfo runningTaskInfo : taskList) {
			if (runningTaskInfo.topActivity.getPackageName().equals(
					this.getPackageName())
					&& runningTaskInfo.baseActivity.getPackageName().equals(
							this.getPackageName())) {
				if(GameMidlet.getMainCanvas() != null){
					if (!GameMidlet.getMainCanvas().isPaused())
					{
						flag = true;
					}else{
						appForeground = true;
					}
					break;
				}
			}
		}

		return flag;
	}
	
	/**
	 * Returns the response body decoded as UTF-8 for status 200 and null for any other status; an
	 * IOException from execute propagates. A fresh client is built per call, and its connection
	 * manager is shut down in finally on every path.
	 */
	public final String httpGet(String url) throws IOException
	{
		HttpClient httpClient = null;
		try
		{
			HttpResponse httpRespose;
			String result = null;
			DefaultHttpClient httpClient1 = new DefaultHttpClient();
			httpClient = httpClient1;
				if (currentApnName.toLowerCase().indexOf("wap") != -1 && !currentApnName.equals("ctwap")) {
				// 通过代理访问网络
				HttpHost proxy = new HttpHost("10.0.0.172", 80);
				httpClient1.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else if (currentApnName.equals("ctwap")) {
				// 电信wap必须使用10.0.0.200代理访问
				HttpHost proxy = new HttpHost("10.0.0.200", 80);
				httpClient1.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else {
				// 默认情况下wifi网络
				httpClient1.getParams().removeParameter(
						ConnRoutePNames.DEFAULT_PROXY);
			}
			HttpGet httpGet = new HttpGet(url);
			httpRespose = httpClient.execute(httpGet);

			if (httpRespose.getStatusLine().getStatusCode() == 200) 
			{
				result = EntityUtils.toString(httpRespose.getEntity(), "utf-8");
			}
			else
			{
				result=null;
			}

			return result;
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Expects exactly four '|'-separated fields. For example, "3|Title|Body|p1" sets notifyNumber
	 * 3, title "Title", text "Body" and noticeParam "p1", then posts a notification. Any other
	 * field count resets the fields. String.split drops trailing empty strings, so "3|T|B|" has
	 * three fields and also resets. Null or blank input returns with the fields unchanged.
	 */
	public final void handleNotifyMessage(String notifyMessage)
	{
		
		if( notifyMessage == null || notifyMessage.trim().equals("") ) return;
		
		String[] temp = notifyMessage.split("\\|");
		if( temp.length == 4 )
		{
			try
			{
				// A non-numeric count throws here and is caught below, leaving every field at its
				// previous value.
				notifyNumber = Integer.parseInt(temp[0]);
				noticeTitle = temp[1];
				noticeText = temp[2];
				noticeParam = temp[3];
				
				// The fields are already updated at this point, even when a blank title or text
				// means nothing is posted.
				if( noticeTitle != null && noticeTitle.trim().length() > 0 
							&& noticeText != null && noticeText.trim().length() > 0 )
				{
					try
					{
						notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(notificationId);
						
						notification = new Notification();
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.number = notifyNumber;
						// Looks the icon up by resource name at runtime; getIdentifier returns 0
						// if no drawable named "icon" exists.
						notification.icon = resources.getIdentifier("icon", "drawable", getPackageName());
						notification.tickerText = noticeTitle;
						
						mNoticeIntent = new Intent(this, DalretraService.class);
						mNoticeIntent.setAction("com.dalretra.notification.CLICK");
						Bundle bundle = new Bundle();
						// Action 5 sends the click back through onStart's notification-click
						// branch.
						bundle.putInt("action", SERVICE_ACTION_NOTIFICATION_CLICK);
						mNoticeIntent.putExtras(bundle);
						mNoticeIntent.setFlags(0);
						mStartPendingIntent = PendingIntent.getService(this, 0, mNoticeIntent, 0);

						notification.setLatestEventInfo(this, noticeTitle, noticeText, mStartPendingIntent);
						notificationManager.notify(notificationId, notification);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		else
		{
			notifyNumber = 1;
			noticeTitle = "";
			noticeText = "";
			noticeParam = "";
		}
	}
	
	
	
	

	private Vector pendingQueue = new Vector();

	private boolean started = false;

	private final IBinder binder = new ServiceBinder(this);

	Handler handler = new ServiceMessageHandler(this);


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{

		super.onCreate();

		resources = getResources();
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		filesDir = getFilesDir().getAbsoluteFile();

		String tmpUrl= PalmUtils.getPreference( this, "notifyMsgUrl", "");
		// A stored refresh time of "0", the default, means none was saved yet.
		long refreshTime= Long.parseLong(PalmUtils.getPreference(this, "notifyRefreshTime", "0"));
		Log.i("oncreate","getPreference url ===>>>>>>"+ this.notifyUrl+",notifyRefreshTime="+this.refreshInterval);
		// A stored URL wins. Otherwise the config is loaded, and a non-blank
		// GameConfig.pendingNotice is saved and used, so later starts read it from preferences.
		if( tmpUrl != null && !tmpUrl.trim().equals("") )
		{
			notifyUrl = tmpUrl;
		}
		else
		{
			ConfigLoader.load(null, this);
			if( GameConfig.pendingNotice != null && !GameConfig.pendingNotice.trim().equals("") )
			{
				PalmUtils.savePreference(this, "notifyMsgUrl", GameConfig.pendingNotice);
				notifyUrl = GameConfig.pendingNotice;
			}
		}
		if( refreshTime ==  0 )
		{
			// Saved as a string to match the Long.parseLong read above, so the next onCreate takes
			// the else branch unless the configured interval is 0.
			PalmUtils.savePreference(this, "notifyRefreshTime", ""+ GameConfig.refreshInterval);
			this.refreshInterval= GameConfig.refreshInterval;
		}	
		else
		{
			this.refreshInterval= refreshTime ;
		}	
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	

	/**
	 * <b>FUNCTION: 处理TemobiReceiver及通知点击转发过来的请求，处理的类型由action字段标识</b>
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{

		if (intent == null)
		{
			return;
		}
		Bundle bun = intent.getExtras();
		// No extras gives SERVICE_ACTION_DEFAULT. Extras lacking "action" give getInt's 0, which
		// matches no case and does nothing.
		int action = bun != null ? bun.getInt("action") : SERVICE_ACTION_DEFAULT;
		Log.i("DalretraService", "action ----->>>=" + action);
		switch (action)
		{
			case SERVICE_ACTION_DEFAULT:
			{
				try
				{
		    		alarmManager =  (AlarmManager)getSystemService(ALARM_SERVICE);

		    		Intent intentBroadcast = new Intent( this, DalretraReceiver.class );
		    		intentBroadcast.setAction("com.dalretra.action.REPEAT");
		    		intentBroadcast.setFlags(0);

		    		// 这个是指向广播，ELAPSED_REALTIME 表示就是本次开机之后到现在的时间。 RTC则是真正的时间，包括开机前的。

		    		// pendingIntent 的参数分别是 context ,requestcode,intent,flag.第一个就是上下文，第二个是这个PendingIntent的id，用于取消使用，第三个就是要执行的广播，第四个常量PendingIntent.FLAG_UPDATE_CURRENT则表示让这个Intent 替换旧的Intent

		    		pendingIntent = PendingIntent.getBroadcast( this, 0,  intentBroadcast,  PendingIntent.FLAG_UPDATE_CURRENT);

		    		// The first REPEAT fires 1000 ms from now on the elapsed-since-boot clock,
		    		// then every refreshInterval ms, waking the device. Reusing request code 0
		    		// with FLAG_UPDATE_CURRENT means a repeat of this branch replaces the earlier
		    		// alarm rather than adding one.
		    		long triggerTime = 1000 + SystemClock.elapsedRealtime();
		    		alarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, refreshInterval, pendingIntent );
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			}
			case SERVICE_ACTION_GET_MESSAGE_CONTENT:
			{
				try
				{
					// Re-read on every tick so a URL saved after onCreate is picked up.
					String tmpUrl= PalmUtils.getPreference(this, "notifyMsgUrl", "");
					if( tmpUrl != null && !tmpUrl.trim().equals("") )
					{
						notifyUrl = tmpUrl;
					}
					// Set before the fetch thread starts so httpGet's proxy choice matches the
					// network at this tick.
					currentApnName = getNetworkType();
					Log.i("oncreate","notifyUrl="+ this.notifyUrl+",notifyRefreshTime="+this.refreshInterval+",currenApnName="+currentApnName);
					Thread contentFetchTask=new Thread(new ContentFetchTask(this));
					contentFetchTask.start();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			}
			case SERVICE_ACTION_NOTIFICATION_CLICK:
			{
				try
				{
					clickPending = true;
					String className = "";
					// When the game is visible and running, noticeParam goes straight to the
					// canvas without relaunching.
					if (checkTopActivity()) {

						GameMidlet.getMainCanvas().gameCanvas.dispatch("onPointerRelease",
								noticeParam, null, false);
						return;
					}

					// Otherwise the package's launcher activity is started; NEW_TASK is needed
					// because a Service has no task of its own.
					PackageManager packageManager = this.getPackageManager();
					Intent intent1 = packageManager
							.getLaunchIntentForPackage(this.getPackageName());
					className = intent1.getComponent().getClassName();

					Log.i("------------", "classname=" + className);
					Class clazz = Class.forName(className);
					Intent startActivity = new Intent(this, clazz);
					startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startActivity);
					// appForeground comes from the checkTopActivity call above. A paused but
					// existing canvas gets noticeParam now; otherwise a PointerReleaseTask thread
					// is started.
					if (appForeground) {
						GameMidlet.getMainCanvas().gameCanvas.dispatch("onPointerRelease",
								noticeParam, null, false);
						return;
					} else {

						Thread contentFetchTask = new Thread(
								new PointerReleaseTask(
										this));
						contentFetchTask.start();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The click case has no break and falls into this branch, which only breaks.
			default:
			{
				
				break;
			}

		}
	}

	

}
