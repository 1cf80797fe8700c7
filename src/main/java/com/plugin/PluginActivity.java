/*
 * Lets plugin classes run inside one host activity. Each plugin extends this class, its
 * Context-style calls forward to the activity stored by setActiviy, and its screen changes, hiding
 * and exit go to that activity when it implements PluginHelper. Installed plugins are kept in
 * PluginDB, a file-backed table from class name to source string, mirrored in
 * mInstalledPluginList. Plugin code is a .jar in a files-directory folder named after the class,
 * loaded through a DexClassLoader when the class is not already reachable. setActiviy must run
 * before the static calls that use the activity or table, and live instances sit in a shared list
 * from onCreate until onDestroy.
 */
package com.plugin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PluginActivity implements Serializable {
	private static final long serialVersionUID = 8362755446749233276L;

	public static final String TAG = "MCM_Logger";
	/**
	 * File name of the plugin table inside files/plugindb.
	 */
	public static final String RMS_PLUGIN_DB = "_plugin_infO_";
	/**
	 * The lifecycle callbacks below move curState through these values, and setState can store any
	 * of them.
	 */
	public static final int STATE_CREATING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_DESTROY = 3;

	/**
	 * One host activity shared by every plugin instance; it stays null until setActiviy, and most
	 * calls that use it throw NullPointerException before then.
	 */
	private static Activity mContext;
	/**
	 * Instances between onCreate and onDestroy, searched by class name in getActiviyPlugin.
	 */
	private static Vector<PluginActivity> mPluginList = new Vector<PluginActivity>();
	/**
	 * Class name to source string; listInstalledPlugin keeps only entries whose folder holds a
	 * .jar, while registerPlugin adds entries without checking.
	 */
	private static Hashtable<String, String> mInstalledPluginList = new Hashtable<String, String>();
	private static PluginDB pluginDB = null;

	/**
	 * Holds an Integer layout id or a View, depending on which setContentView ran last, and is
	 * null before either.
	 */
	private Object curShowedView = null;
	private PluginActivity owner = null;
	/**
	 * Starts at STATE_DESTROY and becomes STATE_CREATING in onCreate.
	 */
	private int curState = STATE_DESTROY;// 当前插件的状态
	private Intent mIntent = null;
	/**
	 * Changed only through setBackGround; hide and show read it but never set it.
	 */
	private boolean inBackground = false;
	private boolean menuHasCreate = false;
	private PluginCallBack mPluginCallBack = null;
	/**
	 * Parent loader for the DexClassLoader built in loadPlugin. It is static, so setClassLoader on
	 * any instance affects all later loads, and it is null until set.
	 */
	private static ClassLoader myClassLoader = null;
	private static String inner_version = "1.1.55 - default";

	/**
	 * Scans the live list in order and returns the first instance whose runtime class name equals
	 * plugin_id exactly, such as "com.x.Game". It returns null for a null id or when nothing
	 * matches.
	 */
	public static PluginActivity getActiviyPlugin(String plugin_id) {
		PluginActivity r = null;
		if (plugin_id != null) {
			if (mPluginList.size() > 0) {
				for (int i = 0; i < mPluginList.size(); i++) {
					PluginActivity activity = mPluginList.elementAt(i);
					if (activity.getClass().getName().equals(plugin_id)) {
						r = activity;
						break;
					}
				}
			}
		}
		return r;
	}

	public static ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}

	public static Context getContext() {
		return mContext;
	}

	//根据资源名称获取R资源的id
	private static int getIdByName(String name, String type) {
		// Stays -1 only when name or type is null; for an unknown name getIdentifier itself
		// returns 0.
		int id = -1;
		if (name != null && type != null) {
			// Example: "res/Icon.png" as a drawable becomes "res/icon.png". The last '/' at index
			// 3 gives a = 4 and the last '.' at index 8 gives b = 8, leaving "icon". With no '/' a
			// becomes 0, and with no '.' b is the full length.
			name = (type.equals("drawable") || type.equals("layout") || type
					.equals("raw")) ? name.toLowerCase() : name;
			int a = name.lastIndexOf('/');
			int b = name.lastIndexOf('.');
			b = (b == -1) ? name.length() : b;
			a++;
			name = name.substring(a, b);
			// Searches only the host activity's package.
			id = mContext.getResources().getIdentifier(name, type,
					mContext.getPackageName());
		}
		return id;
	}

	// 获取本地所有已安装的插件列表（需先调用listInstalledPlugin()方法）
	public static final Hashtable<String, String> getInstalledPluginList() {
		return mInstalledPluginList;
	}

	//打开某个插件的实例（使用拦截器逻辑）
	public static void implementsPlugin(PluginActivity plugin,
			android.content.Intent startIntent) {
		// A live instance of the same class wins over the new one: it is shown again, which does
		// nothing unless it is in the background, and plugin is not passed on. Otherwise the host
		// starts plugin with startIntent.
		if (plugin != null) {
			String plugin_id = plugin.getClass().getName();
			PluginActivity pc = getActiviyPlugin(plugin_id);
			if (pc != null) {
				pc.show();
			} else {
				if (mContext instanceof PluginHelper) {
					((PluginHelper) mContext).implementsPlugin(plugin,
							startIntent);
				}
			}
		}
	}

	//侦测当前所有登记过的插件
	public static final void listInstalledPlugin() {
		// Needs setActiviy first. While pluginDB is null, the NullPointerException lands in the
		// catch before the clear, so the previous list stays as it was.
		try {
			// getList reloads the file and returns a copy, or null when the table is empty, which
			// leaves the list cleared.
			Hashtable<String, String> plugins = pluginDB.getList();
			mInstalledPluginList.clear();
			if (plugins != null && plugins.size() > 0) {
				Enumeration<String> keys = plugins.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String val = plugins.get(key);
					if (key != null && val != null) {
						// Drops entries whose folder no longer holds a .jar from the map, though
						// they stay in the file.
						if (validatePlugin(key)) {
							mInstalledPluginList.put(key, val);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//根据插件类名，加载插件字节码
	public static final PluginActivity loadPlugin(String plugin) {
		try {
			Class<?> clazz = null;
			try {
				// A class already reachable through this class's loader is used directly, with no
				// folder lookup.
				clazz = Class.forName(plugin);
			} catch (Exception e) {
			}
			if (clazz == null) {
				File dir = mContext.getFilesDir();
				// Example: plugin "com.x.Game" is searched for as files/com.x.Game/ holding some
				// .jar file.
				File pluginDir = new File(dir.getAbsolutePath()
						+ File.separator + plugin);
				// True only when the path exists and is not a plain file, that is, when it is a
				// directory.
				if (pluginDir.exists()
						&& (!pluginDir.exists() || !pluginDir.isFile())) {
					String[] libFiles = pluginDir.list();
					if (libFiles.length != 0) {
						String lib = null;
						for (int i = 0; i < libFiles.length; i++) {
							// Takes the first name ending in .jar in any letter case, in whatever
							// order File.list returns, which is not sorted.
							if (libFiles[i].toLowerCase().endsWith(".jar")) {
								lib = libFiles[i];
								break;
							}
						}
						if (lib != null) {
							// DexClassLoader is reached by reflection. Its constructor takes the
							// dex path, the directory for optimized output (here the files
							// directory), a native library path (none here) and the parent loader.
							Class<?> PathClassLoader = Class
									.forName("dalvik.system.DexClassLoader");
							Constructor<?> cons = PathClassLoader
									.getConstructor(new Class[] { String.class,
											String.class, String.class,
											ClassLoader.class });
							Object dexClassLoader = cons.newInstance(new Object[] {
									pluginDir.getAbsolutePath()
											+ File.separator + lib,
									dir.getAbsolutePath(), null, myClassLoader });
							Method loadClassMethod = PathClassLoader.getMethod(
									"loadClass", new Class[] { String.class });
							clazz = (Class<?>) loadClassMethod.invoke(dexClassLoader, new Object[] { plugin });
							Log.i(TAG, "PluginActivity [Debug] load plugin :"
									+ plugin + " successful!");
						}
					}
				}
			}
			if (clazz != null) {
				// Needs an accessible no-argument constructor; a class that is not a
				// PluginActivity yields null rather than an exception.
				Object instance = clazz.newInstance();
				if (instance instanceof PluginActivity)
					return (PluginActivity) instance;
			}
		} catch (Exception e) {
			// Exceptions from lookup, reflection or the constructor are printed and the method
			// returns null.
			e.printStackTrace();
		}
		return null;
	}

	//注册插件
	public static final void registerPlugin(String plugin_name,
			String plugin_src) {
		// Writes the file before the in-memory map, and does not check that the plugin's folder or
		// .jar exists.
		pluginDB.put(plugin_name, plugin_src);
		Log.i(TAG, "PluginActivity [Debug] register plugin :" + plugin_name);
		mInstalledPluginList.put(plugin_name, plugin_src);
	}

	//设置当前插件所依赖的Activity
	public static void setActiviy(Activity act) {
		// Replaces the host for every plugin and opens a new table object over the same file name,
		// so it must come before the static calls that read pluginDB or mContext.
		mContext = act;
		pluginDB = new PluginDB(RMS_PLUGIN_DB, mContext);
	}

	//卸载插件
	public static final String uninstallPlugin(String pluginName) {
		pluginDB.remove(pluginName);
		mInstalledPluginList.remove(pluginName);
		File dir = mContext.getFilesDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File pluginDir = new File(dir.getAbsolutePath() + File.separator
				+ pluginName);
		// Creates the folder when it is missing so that the listing below has a directory to read.
		if (!pluginDir.exists()
				|| (pluginDir.exists() && pluginDir.isFile())) {
			pluginDir.mkdir();
		}
		String[] libFiles = pluginDir.list();
		if (libFiles != null && libFiles.length > 0) {
			String dd = pluginDir.getAbsolutePath();
			// Deletes only plain files directly inside the folder; the final delete of the folder
			// succeeds only if nothing else is left in it.
			for (int i = 0; i < libFiles.length; i++) {
				File f = new File(dd + File.separator + libFiles[i]);
				if (f.isFile())
					f.delete();
			}
		}
		pluginDir.delete();
		Log.i(TAG, "PluginActivity [Debug] unregister plugin :" + pluginName);
		// Returns the folder path whether or not the delete succeeded.
		return pluginDir.getAbsolutePath();
	}

	/**
	 * Applies the same folder and .jar test as loadPlugin without loading anything, and returns
	 * true at the first .jar name found.
	 */
	private static boolean validatePlugin(String plugin) {
		boolean result = false;
		File dir = mContext.getFilesDir();
		File pluginDir = new File(dir.getAbsolutePath() + File.separator
				+ plugin);
		if (pluginDir.exists()
				&& (!pluginDir.exists() || !pluginDir.isFile())) {
			String[] libFiles = pluginDir.list();
			if (libFiles.length != 0) {
				for (int i = 0; i < libFiles.length; i++) {
					if (libFiles[i].toLowerCase().endsWith(".jar")) {
						return true;
					}
				}
			}
		}
		return result;
	}

	//检查权限
	public int checkPermission(String permission, int pid, int uid) {
		return mContext.checkPermission(permission, pid, uid);
	}

	public final void dismissDialog(int id) {
		mContext.dismissDialog(id);
	}

	//退出当前Activity，退回到MCM
	public void exit() {
		// Passes history as false, where hide passes true.
		if (mContext instanceof PluginHelper) {
			((PluginHelper) mContext).backToMCM(this, false);
		}
	}

	public String[] fileList() {
		return mContext.fileList();
	}

	public View findViewById(int id) {
		return mContext.findViewById(id);
	}

	/**
	 * Finishing a plugin goes through exit and does not call finish on the host activity.
	 */
	public void finish() {
		exit();
	}

	public final Application getApplication() {
		return mContext.getApplication();
	}

	public AssetManager getAssets() {
		return mContext.getAssets();
	}

	public File getCacheDir() {
		return mContext.getCacheDir();
	}

	/**
	 * Returns the Integer layout id or the View, whichever was set last.
	 */
	public Object getContentView() {
		return curShowedView;
	}

	public File getDatabasePath(String name) {
		return mContext.getDatabasePath(name);
	}

	//根据资源名称获取drawable资源的id
	public int getDrawableId(String name) {
		return getIdByName(name, "drawable");
	}

	public File getDir(String name, int mode) {
		return mContext.getDir(name, mode);
	}

	public final File getFilesDir() {
		return mContext.getFilesDir();
	}

	//根据资源名称获取ID资源的id
	public int getIDId(String name) {
		return getIdByName(name, "id");
	}

	//获取当前Intent
	public Intent getIntent() {
		return mIntent;
	}

	//根据资源名称获取layout资源的id
	public int getLayoutId(String name) {
		return getIdByName(name, "layout");
	}

	public Looper getMainLooper() {
		return mContext.getMainLooper();
	}

	public PluginActivity getOwner() {
		return owner;
	}

	public PackageManager getPackageManager() {
		return mContext.getPackageManager();
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}

	//获取当前插件的回调对象
	public PluginCallBack getPluginCallBack() {
		return mPluginCallBack;
	}

	//根据资源名称获取raw资源的id
	public int getRawId(String name) {
		return getIdByName(name, "raw");
	}

	//获取Resource的资源句柄
	public Resources getResource() {
		// Returns null instead of throwing when no host has been set.
		return mContext != null ? mContext.getResources() : null;
	}

	//根据资源名称和类型名称获取资源的id
	public int getResourceId(String name, String type) {
		return getIdByName(name, type);
	}

	public final SharedPreferences getSharedPreferences(String name, int mode) {
		return mContext.getSharedPreferences(name, mode);
	}

	//获取当前插件的状态
	public int getState() {
		return curState;
	}

	//根据资源名称获取string资源的id
	public int getStringId(String name) {
		return getIdByName(name, "string");
	}

	public Object getSystemService(String name) {
		return mContext.getSystemService(name);
	}

	public String getVersion() {
		return inner_version;
	}

	public final Window getWindow() {
		return mContext.getWindow();
	}

	public final WindowManager getWindowManager() {
		return mContext.getWindowManager();
	}

	//将当前插件隐藏到后台
	public void hide() {
		// Asks the host to take the screen back only when the plugin is not flagged as in the
		// background.
		if (!inBackground) {
			if (mContext instanceof PluginHelper) {
				((PluginHelper) mContext).backToMCM(this, true);
			}
		}
	}

	//判断当前插件，是否为后台状态
	public boolean isInBackGround() {
		return inBackground;
	}

	//判断当前插件的菜单是否已创建
	public boolean isMenuCreated() {
		return menuHasCreate;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Joins the shared live list here, so a subclass that overrides onCreate without calling
		// super cannot be found by getActiviyPlugin.
		curState = STATE_CREATING;
		mPluginList.addElement(this);
	}

	public Dialog onCreateDialog(int id) {
		return null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Marks the menu as built; setMenuCreated can clear the flag again.
		if (!menuHasCreate) {
			menuHasCreate = true;
		}
		return false;
	}

	public void onDestroy() {
		curState = STATE_DESTROY;
		// Leaves the live list, so a later implementsPlugin with the same class starts a new
		// instance.
		mPluginList.removeElement(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onOptionsMenuClosed(Menu menu) {

	}

	public void onPause() {
		curState = STATE_PAUSE;
	}

	public void onPrepareDialog(int id, Dialog dialog) {

	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	public void onResume() {
		curState = STATE_RUNNING;
	}

	public void onStop() {
		// Stopping and pausing share STATE_PAUSE; there is no separate stopped state.
		curState = STATE_PAUSE;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public final FileInputStream openFileInput(String name)
			throws FileNotFoundException {
		return mContext.openFileInput(name);
	}

	public final FileOutputStream openFileOutput(String name, int mode)
			throws FileNotFoundException {
		return mContext.openFileOutput(name, mode);
	}

	public final void removeDialog(int id) {
		mContext.removeDialog(id);
	}

	//重新设定当前可视化的组件渲染
	public void resetContectView(View view) {
		// Replaces what getContentView returns without telling the host, unlike setContentView.
		curShowedView = view;
	}

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	public void sendBroadcast(Intent intent, String receiverPermission) {
		mContext.sendBroadcast(intent, receiverPermission);
	}

	//设定当前插件是否隐藏到后台
	public void setBackGround(boolean inBack) {
		inBackground = inBack;
	}

	public void setClassLoader(ClassLoader classLoader) {
		myClassLoader = classLoader;
	}

	//根据资源的id设置当前插件所需要显示的界面组件id
	public void setContentView(int layoutId) {
		// Rejects -1, which getIdByName returns for null input, with NullPointerException; a 0
		// from an unknown name passes.
		if (layoutId != -1) {
			// The host is told only when the id changes, so two calls with the same layout id
			// notify it once, while a switch from a View to an id always notifies it.
			if (curShowedView == null || (!(curShowedView instanceof Integer))
					|| !((Integer) curShowedView).equals(layoutId)) {
				curShowedView = new Integer(layoutId);
				if (mContext instanceof PluginHelper) {
					((PluginHelper) mContext).setCurrentPlugin_direct(this,
							null);
				}
			}
		} else {
			throw new NullPointerException("view resource id with -1!");
		}
	}

	public void setContentView(View view) {
		setContentView(view, null);
	}

	//根据组件自身设置当前插件所需要显示的界面组件
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (view != null) {
			// Uses the same change check for Views through equals; params reach the host only from
			// this overload, since the int overload passes null.
			if (curShowedView == null || (!(curShowedView instanceof View))
					|| !curShowedView.equals(view)) {
				curShowedView = view;
				if (mContext instanceof PluginHelper) {
					((PluginHelper) mContext).setCurrentPlugin_direct(this,
							params);
				}
			}
		} else {
			throw new NullPointerException("null view resource!");
		}
	}

	//设置当前插件的Intent
	public void setIntent(Intent newIntent) {
		mIntent = newIntent;
	}

	public void setMenuCreated(boolean created) {
		menuHasCreate = created;
	}

	public void setOwner(PluginActivity activity) {
		owner = activity;
	}

	//设置插件回调函数
	public void setPluginCallBack(PluginCallBack callback) {
		mPluginCallBack = callback;
	}

	//设置当前插件的状态
	public void setState(int curState) {
		this.curState = curState;
	}

	//将插件的后台运行状态，重新设置成可显示状态
	public void show() {
		// Hands the plugin back to the host only when it is flagged as in the background; a
		// visible plugin is left as it is.
		if (inBackground) {
			if (mContext instanceof PluginHelper) {
				((PluginHelper) mContext).setCurrentPlugin_indirect(this, null);
			}
		}
	}

	public final void showDialog(int id) {
		mContext.showDialog(id);
	}

	public final void showDialog(int id, Bundle args) {

		// Stays 0 if both reads fail, and then no dialog is shown.
		int version = 0;
		try {
			Class<?> versionClass = Class.forName("android.os.Build$VERSION");
			try {
				// Reads SDK_INT first and falls back to the string SDK field where SDK_INT is
				// absent.
				Field sdkIntField = versionClass.getField("SDK_INT");
				version = sdkIntField.getInt(null);
			} catch (Exception e) {
				Field sdkField = versionClass.getField("SDK");
				String sdk = (String) sdkField.get(null);
				version = Integer.valueOf(sdk);
			}
		} catch (Exception e) {

		}
		// Activity.showDialog(int, Bundle) exists from API level 8, so it is looked up by
		// reflection and called only from that level on.
		if (version >= 8) {
			try {
				Class<?> activityClass = Class.forName("android.app.Activity");
				Method showDialogMethod = activityClass.getDeclaredMethod(
						"showDialog", new Class[] { Integer.TYPE, Bundle.class });
				if (showDialogMethod != null)
					showDialogMethod.invoke(mContext, new Object[] { id,
							args });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	/**
	 * Small key-value table stored in files/plugindb/<dbName>. The file holds one count byte, then
	 * one 256-byte slot per entry with the key and value written by DataOutputStream.writeUTF.
	 * Every put or remove reloads the whole file into keyVal and then rewrites it.
	 */
	private static class PluginDB {
		private static final String PLUGIN_DB = "plugindb";
		/**
		 * writeUTF adds a two-byte length before each string. For example, key "com.x.Game" (10
		 * ASCII chars) and value "a" take 2+10+2+1 = 15 of the slot's 256 bytes.
		 */
		private static final int reserve_len = 256;
		private String dbName = null;
		/**
		 * Filled by openDB and cleared by closeDB.
		 */
		private Hashtable<String, String> keyVal = new Hashtable<String, String>();
		private Context mContext = null;
		private File mFile = null;

		public PluginDB(String dbname, Context ctx) {
			dbName = dbname;
			mContext = ctx;
		}

		//获取本地数据库文件，不存在时创建
		private File getDBFile() {
			// Creates files/plugindb and an empty table file when they are missing, and returns
			// null when the file cannot be created.
			File file = null;
			try {
				File dir = mContext.getFilesDir();
				if (!dir.exists()
						|| (dir.exists() && dir.isFile())) {
					dir.mkdirs();
				}
				File db = new File(dir.getAbsoluteFile() + File.separator
						+ PLUGIN_DB);
				if (!db.exists() || (db.exists() && db.isFile())) {
					db.mkdirs();
				}
				file = new File(db, dbName);
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		}

		//打开本地数据库
		private boolean openDB() {
			FileInputStream fff = null;
			boolean result = false;
			try {
				// Cleared first so the map mirrors the file exactly, even when the file is empty.
				keyVal.clear();
				mFile = getDBFile();
				if (mFile != null) {
					fff = new FileInputStream(mFile);
					// After the count byte, available() is the length of the slots. The count is one
					// unsigned byte, so at most 255 entries can be recorded.
					if (fff != null && fff.available() > 0) {
						int count = fff.read();
						byte[] bb = new byte[fff.available()];
						fff.read(bb);
						if (count > 0) {
							// Slot i starts i * 256 bytes into bb. With count 2, bb must hold at
							// least 512 bytes, or no entry is loaded at all.
							if (bb.length >= (count * reserve_len)) {
								for (int i = 0; count > i; i++) {
									String key = null;
									String value = null;
									ByteArrayInputStream bis = new ByteArrayInputStream(
											bb, i * reserve_len, reserve_len);
									DataInputStream dis = new DataInputStream(
											bis);
									key = dis.readUTF();
									value = dis.readUTF();
									// Entries with an empty key or value are dropped when loading.
									if (key != null && key.length() > 0
											&& value != null
											&& value.length() > 0) {
										keyVal.put(key, value);
									}
									dis.close();
									bis.close();
								}
							}
						}
					}
					// True once the file has opened, whether or not it held entries; false when
					// getDBFile returned null or reading threw.
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fff != null) {
					try {
						fff.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return result;
		}

		//关闭本地数据库
		public void closeDB() {
			if (mFile != null) {
				mFile.deleteOnExit();
			}
			mFile = getDBFile();
			if (keyVal.size() > 0 && mFile != null) {
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(mFile);
					// write(int) keeps only the low eight bits of the size as the count byte.
					fout.write(keyVal.size());
					// One buffer is reused for every slot, so leftover bytes from a longer earlier
					// entry stay as padding. An entry longer than 256 bytes only logs a warning,
					// and is written as an empty slot, which openDB skips.
					byte[] b = new byte[reserve_len];
					Enumeration<String> keys = keyVal.keys();
					while (keys.hasMoreElements()) {
						ByteArrayOutputStream bbos = new ByteArrayOutputStream();
						DataOutputStream dds = new DataOutputStream(bbos);
						String key = keys.nextElement();
						String val = keyVal.get(key);
						dds.writeUTF(key);
						dds.writeUTF(val);
						byte[] v = bbos.toByteArray();
						if (v != null && v.length <= reserve_len) {
							// nothing to do
						} else {
							Log.w(TAG,
									"PluginDB[Debug] too long plugin package name and function name, expecting total length of the two name shorter than "
											+ reserve_len);
						}
						dds.close();
						bbos.close();
						if (v != null && v.length <= reserve_len) {
							System.arraycopy(v, 0, b, 0, v.length);
							fout.write(b);
						} else {
							fout.write(new byte[reserve_len]);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Cleared after writing so the next call rebuilds the map from the file.
			keyVal.clear();
		}

		public Hashtable<String, String> getList() {
			// Reloads from disk on each call and returns a copy, so callers cannot change the
			// table through it; returns null when the table is empty.
			openDB();
			Hashtable<String, String> result = (keyVal.size() > 0 ? (Hashtable<String, String>) keyVal
					.clone() : null);
			return result;
		}

		public void put(String key, String val) {

			if (key == null || val == null) {
				throw new NullPointerException();
			}

			if (openDB()) {
				try {
					boolean exist = keyVal.containsKey(key);
					// Storing the same value again returns before closeDB, so the file is not
					// rewritten.
					if (exist) {
						String value = (String) keyVal.get(key);
						if (value.equals(val)) {
							return;
						}
					}
					keyVal.put(key, val);
				} catch (Exception e) {
				}
				closeDB();
			}
		}

		public void remove(String key) {
			if (key == null) {
				throw new NullPointerException();
			}
			// Removing a key that is absent still rewrites the file through closeDB.
			if (openDB()) {
				try {
					if (keyVal.containsKey(key)) {
						keyVal.remove(key);
					}
				} catch (Exception e) {
				}
				closeDB();
			}
		}
	}

	/**
	 * Listener for hide and show notices; each instance stores one through setPluginCallBack.
	 */
	public interface PluginCallBack {
		void onPluginHide(PluginActivity activity);

		void onPluginShow(PluginActivity activity);
	}
}
