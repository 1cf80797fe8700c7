/*
 * Manages APN rows in the Android telephony carriers provider: it reads and updates the preferred
 * APN through the preferapn URI and inserts preset APN rows through CarriersUri. Callers get the
 * shared instance through getInstance, which also records the platform SDK version that insertApn
 * checks later. Each add method fills an ApnEntry with fixed values plus an mcc and mnc taken from
 * the SIM operator, then hands it to insertApn, which returns the new row id or -1. A static
 * semaphore with no initial permits lets one thread block in waitForRelease until another calls
 * releasePermit.
 */
package app.apn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Description:APN 管理器<br>
 * </p>
 */
public final class ApnProvider{
	public static byte[] lock = new byte[0];
	/**
	 * The one shared instance, replaced whenever getInstance is given a context that is not equal
	 * to the stored one.
	 */
	public static ApnProvider instance = null;
	/**
	 * Starts with zero permits, so waitForRelease waits until some thread calls releasePermit.
	 * Each successful wait consumes one permit.
	 */
	public static Semaphore permits = new Semaphore(0);
	protected Context context = null;


	/**
	 * Stays 1 if both reflective reads in getInstance fail. insertApn writes the preloaded column
	 * only when this is above 3.
	 */
	private int sdkVersion = 1;//for lower sdk apn operation
	/**
	 * Preferred-APN view of the telephony provider, used by hasApnId, the preferred-APN getters
	 * and setPreferredApn.
	 */
	private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	private ApnProvider(Context context){
		this.context = context;
	}

	public static ApnProvider getInstance(Context context){
		if (context == null)return null;
		if(instance == null ||(instance != null && !instance.context.equals(context))){
			instance =new ApnProvider(context);
		}
		// The SDK version is re-read on every call: SDK_INT first, then the older SDK string
		// parsed as an integer. If both fail, the outer catch keeps the previous value.
		try {
		  Class<?> clazz = Class.forName("android.os.Build$VERSION");
		  try {
		    // get the SDK_INT value
		    Field sdkIntField = clazz.getField("SDK_INT");
		    instance.sdkVersion = sdkIntField.getInt(null);
		  } catch (Exception e) {
		    // failed to get SDK_INT - fall back to the SDK string
			  Field sdkField = clazz.getField("SDK");
			  String sdkStr = (String)sdkField.get(null);
		      instance.sdkVersion = Integer.valueOf(sdkStr);
		  }
		} catch (Exception e) {
		}
		 return instance;
	}
	/**
	 * 等待信号量被释放，最多尝试约100次，每次等待 totalWaitTime/100 ms（至少1ms）；
	 * totalWaitTime<=0时每次等待300ms，且不限尝试次数
	 * @param totalWaitTime 总共的等待处理时间(ms)
     */
	public static void waitForRelease(long totalWaitTime){
			int maxWaitCount = 100;
			// The wait per attempt is 300 ms when totalWaitTime <= 0, 1 ms when it is 1 to 100,
			// and totalWaitTime/100 otherwise. Example: 5000 gives 50 ms.
			long itemWaitTime = totalWaitTime<=0?300*1L:(totalWaitTime<=100?1L:totalWaitTime/100);
			int times = 1;
			// times starts at 1 and the loop stops at 100, so a positive total allows at most 99
			// attempts; 5000 gives about 4950 ms. With totalWaitTime <= 0, times never grows and
			// the loop ends only once a permit is taken. The caller is not told whether a permit
			// was obtained.
			while(times < maxWaitCount && !acquirePermit(itemWaitTime)){
				if(totalWaitTime > 0)times++;
			};
	}
	
	/**
	 * 对信号量进行等待状态设置
	 * @param time
	 */
	private static boolean acquirePermit(long time){
		try {
			// A positive time waits with a timeout; otherwise acquire blocks without limit. An
			// interrupt is printed and reported as false, which waitForRelease counts as a failed
			// attempt.
			if(time > 0){
				return permits.tryAcquire(time, TimeUnit.MILLISECONDS);
			}else{
				permits.acquire();
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 释放该锁
	 */
	public static void releasePermit(){
		// Adds one permit. If no thread is waiting, the permit is kept, so the next waitForRelease
		// returns at once, and several releases add up.
		permits.release();
	}
	public final int getSdkVersion(){
		return sdkVersion;
	}

	public final boolean hasApnId(int apnId){
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(preferApnUri, null, "_id = ?", new String[]{String.valueOf(apnId)}, null);
		try{
			// True when the query filtered by _id yields at least one row. The finally block
			// closes the cursor on both paths.
			if(cursor.getCount()>0){
				return true;
			}
		}finally{
			cursor.close();
		}
		return false;
	}

	public final String getPreferredApnName(){
		try{
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(preferApnUri, null, null, null, null);
			if(cursor != null){
				try{
					// Reads the apn column of the first row. An empty result or a missing column
					// throws inside the try and is swallowed, giving null.
					cursor.moveToFirst();
					return cursor.getString(cursor.getColumnIndex("apn"));
				}finally{
					cursor.close();
				}
			}
		}catch(Exception _ex){}
		return null;
	}
	/**
	 * 设置当前的默认连接APN
	 *
	 * @param apnId
	 */
	public final boolean setPreferredApn(int apnId){
		boolean ret = false;
		ContentResolver rsv = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("apn_id", Integer.valueOf(apnId));
		Cursor cursor = null;
		try{
			// Writes the given id into the apn_id column of the preferred-APN URI, then queries
			// that id back.
			rsv.update(preferApnUri, values, null, null);
			cursor = rsv.query(preferApnUri, new String[]{
					"name", "apn"
			}, (new StringBuilder("_id=")).append(apnId).toString(), null, null);
			// Success means only that the query returned a cursor; the row count is not checked.
			// Any exception leaves the result false.
			if(cursor != null){
				ret = true;
				cursor.close();
			}
		}catch(Exception _ex){}
		return ret;
	}

	public final ApnEntry getPreferredApn(){
		try{

			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(preferApnUri, null, null, null, null);
			if(cursor != null)
			{
				// Copies the first row into a fresh entry. A read failure is swallowed, and the
				// partly filled entry is still returned with its unread fields at their
				// constructor defaults.
				cursor.moveToFirst();
				ApnEntry apnEntry = new ApnEntry();
				try{
					apnEntry.name = cursor.getString(cursor.getColumnIndex("name"));
					apnEntry.id = cursor.getInt(cursor.getColumnIndex("_id"));
					apnEntry.apn = cursor.getString(cursor.getColumnIndex("apn"));
					// Only name, apn, proxy and port are turned from null into empty strings.
					// user, password, mcc, mnc and type may stay null, and matches then returns
					// false through its caught exception.
					apnEntry.name = apnEntry.name != null ? apnEntry.name : "";
					apnEntry.apn = apnEntry.apn != null ? apnEntry.apn : "";
					apnEntry.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
					apnEntry.port = cursor.getString(cursor.getColumnIndex("port"));
					apnEntry.proxy = apnEntry.proxy != null ? apnEntry.proxy : "";
					apnEntry.port = apnEntry.port != null ? apnEntry.port : "";
					apnEntry.user = cursor.getString(cursor.getColumnIndex("user"));
					apnEntry.password = cursor.getString(cursor.getColumnIndex("password"));
					apnEntry.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
					apnEntry.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
					apnEntry.type = cursor.getString(cursor.getColumnIndex("type"));
					cursor.close();
				}catch(Exception _ex){}
				return apnEntry;
			}
		}catch(Exception _ex){}

		// Reached only when the query returns no cursor or fails before the entry is built.
		return null;
	}

	public final String getSimOperator2()
	{
		// getSimOperator returns the SIM's MCC and MNC as one string, which each add method below
		// splits.
		return ((TelephonyManager)context.getSystemService("phone")).getSimOperator();
	}


	/**
	 * 添加APN（cmnet）
	 *
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addCmnetApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "cmnet";
		apnEntry.name = "CM-CMNET";
		apnEntry.proxy = "";
		apnEntry.port = "";
		apnEntry.user = "";
		apnEntry.password = "";

		// A null operator, or one of three characters or fewer, falls back to fixed defaults.
		// Otherwise the first three characters become mcc, the rest become mnc, and numeric keeps
		// the whole string. Example: '12345' gives mcc '123' and mnc '45'. Each add method below
		// repeats this split.
		if ((operator == null) || (operator.length() <= 3))
		{
			apnEntry.mcc = "460";
			apnEntry.mnc = "00";
			apnEntry.numeric = "46000";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}
		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = ("internet");
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（cmwap）
	 *
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addCmwapApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "cmwap";
		apnEntry.name = "CM-CMWAP";
		// The wap presets (this one, add3gwapApn and addUniwapApn) set a proxy host with port 80
		// and type wap. The net presets leave the proxy empty and use type internet.
		apnEntry.proxy = "10.0.0.172";
		apnEntry.port = "80";
		apnEntry.user = "";
		apnEntry.password = "";

		if (operator == null || operator.length() <= 3)
		{
			apnEntry.mcc = "460";
			apnEntry.mnc = "00";
			apnEntry.numeric = "46000";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}

		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = "wap";
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（3gnet）
	 *
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int add3gnetApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "3gnet";
		apnEntry.name = "CU-3GNET";
		apnEntry.proxy = "";
		apnEntry.port = "";
		apnEntry.user = "";
		apnEntry.password = "";

		if (operator == null || operator.length() <= 3)
		{
			apnEntry.mcc = "460";
			// This fallback mnc is '01', not the '00' used above. add3gwapApn, addUninetApn and
			// addUniwapApn use it too.
			apnEntry.mnc = "01";
			apnEntry.numeric = "46001";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}
		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = "internet";
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（3gwap）
	 *
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int add3gwapApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "3gwap";
		apnEntry.name = "CU-3GWAP";
		apnEntry.proxy = "10.0.0.172";
		apnEntry.port = "80";
		apnEntry.user = "";
		apnEntry.password = "";

		if (operator == null || operator.length() <= 3)
		{
			apnEntry.mcc = "460";
			apnEntry.mnc = "01";
			apnEntry.numeric = "46001";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}

		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = "wap";
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（uninet）
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addUninetApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "uninet";
		apnEntry.name = "CU-UNINET";
		apnEntry.proxy = "";
		apnEntry.port = "";
		apnEntry.user = "";
		apnEntry.password = "";

		if (operator == null || operator.length() <= 3)
		{
			apnEntry.mcc = "460";
			apnEntry.mnc = "01";
			apnEntry.numeric = "46001";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}
		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = "internet";
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（uniwap）
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addUniwapApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "uniwap";
		apnEntry.name = "CU-UNIWAP";
		apnEntry.proxy = "10.0.0.172";
		apnEntry.port = "80";
		apnEntry.user = "";
		apnEntry.password = "";

		if (operator == null || operator.length() <= 3)
		{
			apnEntry.mcc = "460";
			apnEntry.mnc = "01";
			apnEntry.numeric = "46001";
		}
		else
		{
			apnEntry.mcc = operator.substring(0, 3);
			apnEntry.mnc = operator.substring(3);
			apnEntry.numeric = operator;
		}

		apnEntry.mmsc = "";
		apnEntry.mmsProxy = "";
		apnEntry.mmsPort = "";
		apnEntry.type = "wap";
		apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（ctnet）
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addCtnetApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		// Both CT presets use the same apn value and, unlike the other presets, carry a user name
		// and password. Their fallback mnc is '03', and this one uses type default.
		apnEntry.apn = "#777";
		apnEntry.name = "CT-CTNET";
		apnEntry.proxy = "";
		apnEntry.port = "";
		apnEntry.user = "ctnet@mycdma.cn";
		apnEntry.password = "vnet.mobi";

		  if ((operator == null) || (operator.length() <= 3)) {
		      apnEntry.mcc = "460";
		      apnEntry.mnc = "03";
		      apnEntry.numeric = "46003";
		    } else {
		      apnEntry.mcc = operator.substring(0, 3);
		      apnEntry.mnc = operator.substring(3);
		      apnEntry.numeric = operator;
		    }

		    apnEntry.mmsc = "";
		    apnEntry.mmsProxy = "";
		    apnEntry.mmsPort = "";
		    apnEntry.type = "default";
		    apnEntry.server = "";

		return insertApn(apnEntry);
	}

	/**
	 * 添加APN（ctwap）
	 * @return 添加成功时返回新的id，失败时返回-1
	 */
	public final int addCtwapApn()
	{
		ApnEntry apnEntry = new ApnEntry();
		String operator = this.getSimOperator2();

		apnEntry.apn = "#777";
		apnEntry.name = "CT-CTWAP";
		apnEntry.proxy = "10.0.0.200";
		apnEntry.port = "80";
		apnEntry.user = "ctwap@mycdma.cn";
		apnEntry.password = "vnet.mobi";

		  if ((operator == null) || (operator.length() <= 3)) {
		      apnEntry.mcc = "460";
		      apnEntry.mnc = "03";
		      apnEntry.numeric = "46003";
		    } else {
		      apnEntry.mcc = operator.substring(0, 3);
		      apnEntry.mnc = operator.substring(3);
		      apnEntry.numeric = operator;
		    }

		    // Only this preset fills the MMS fields, and it uses type '*'.
		    apnEntry.mmsc = "http://mmsc.vnet.mobi";
		    apnEntry.mmsProxy = "10.0.0.200";
		    apnEntry.mmsPort = "80";
		    apnEntry.type = "*";
		    apnEntry.server = "";

		return insertApn(apnEntry);
	}


	private int insertApn(ApnEntry apnEntry)
	{
		// Stays -1 unless the insert yields a row URI and that row's _id can be read.
		int id = -1;
		Cursor cursor = null;
		ContentResolver resolver = this.context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("name", apnEntry.name);
		cv.put("apn", apnEntry.apn);
		cv.put("proxy", apnEntry.proxy);
		cv.put("port", apnEntry.port);
		cv.put("user", apnEntry.user);
		cv.put("password", apnEntry.password);
		cv.put("mcc", apnEntry.mcc);
		cv.put("mnc", apnEntry.mnc);
		cv.put("numeric", apnEntry.numeric);
		cv.put("type", apnEntry.type);
		cv.put("mmsc", apnEntry.mmsc);
		cv.put("mmsproxy", apnEntry.mmsProxy);
		cv.put("mmsport", apnEntry.mmsPort);
		cv.put("server", apnEntry.server);
		// current is always written as 1. preloaded is written as 0 only when sdkVersion is above
		// 3, so older platforms receive no such column.
		cv.put("current", Integer.valueOf(1));
		
		if (sdkVersion > 3)
		{
			cv.put("preloaded", Integer.valueOf(0));
		}
		try
		{
			// Inserts into the full carriers table, then queries the returned row URI to learn the
			// assigned _id, which is read with getShort.
			Uri newRow = resolver.insert(CarriersUri.carriersUri,cv); 
			if(newRow != null)
			{
				cursor = resolver.query(newRow, null, null, null, null);
				int idx = cursor.getColumnIndex("_id");
				cursor.moveToFirst();
				id = cursor.getShort(idx);

				Log.d("ApnTrace", (new StringBuilder("New ID: ")).append(id).append(": Inserting new APN succeeded!").toString());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Closed after the try, so the cursor is released whether the query succeeded or threw.
		if(cursor != null)
			cursor.close();

		return id;
	}

}
