/*
 * Hosts the game engine in an Android activity and connects the engine, plugin screens and the
 * platform. Static fields (game, gameInstance, resources, activityContext, currentPlugin) are
 * shared by every GameActivity instance, so a relaunched activity can adopt an engine that is
 * already running. onCreate builds the layout and registers itself as render callback, and
 * onScreenReady then either starts a fresh engine or reattaches the surviving one. Requests that
 * change the UI, such as tips, dialogs, view switches and plugin switches, are packed into a
 * Message whose bundle carries "_message_type" and are sent to handler. Lifecycle callbacks, menus
 * and input go to currentPlugin while one is shown, otherwise to gameView and game.
 * releaseResources tears everything down on destroy.
 */
package com.dalretra.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evnenex.GameMidlet;
import com.evnenex.config.ConfigLoader;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.control.auth.PortalUtil;
import com.evnenex.mtk.control.browser.CameraControl;
import com.evnenex.mtk.control.payment.PaymentController;
import com.plugin.PluginActivity;
import com.plugin.PluginHelper;
import com.dalretra.android.contact.ContactManager;
import com.nornezo.plugin.push.WasuServiceBootReceiver;
import com.nornezo.plugin.push.b.PushMessageResponse;
import app.device.BitmapImage;
import app.image.host.HostBase;
import app.platform.GamePlatform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements PluginHelper, through which plugin screens ask to be shown or closed, and
 * RenderCallback, whose onScreenReady the surface controller calls after onCreate passes this to
 * setRenderCallback.
 */
public class GameActivity extends Activity implements PluginHelper,
		RenderCallback {

	/**
	 * Engine entry object made by createMIDlet. It is static so it survives activity recreation,
	 * and releaseResources clears it.
	 */
	static GamePlatform game = null;

	/**
	 * Engine host bound to gameView, replaced through setGame. onScreenReady treats a null value
	 * after game.onStart() as a failed start.
	 */
	static HostBase gameInstance = null;

	/**
	 * Package used by getResourceIdentifier. It is null before onCreate and again after
	 * releaseResources.
	 */
	private static String packageName = null;
	public static Resources resources = null;
	/**
	 * The live GameActivity. Static helpers such as showDatePicker, hideLoading and
	 * implementsPlugin cast it to reach its handler or dialogs, so they need onCreate to have run.
	 */
	public static Context activityContext = null;

	/**
	 * Earlier GameActivity instances set aside when a new one adopts the running engine in
	 * onCreate. releaseResources finishes each of them.
	 */
	private static Vector pendingActivities = new Vector();
	public static String lineSeparator = "\n";

	/**
	 * Plugin screen shown now. Its getOwner chain leads back through the plugins it replaced, and
	 * the chain ends in null where the game view was showing.
	 */
	static PluginActivity currentPlugin = null;
	/**
	 * Plugins kept for teardown. setCurrentPlugin_direct takes a plugin out when it is shown, and
	 * releaseResources stops and destroys whatever is left.
	 */
	static Vector pluginActivities = null;
	private static PrintStream logPrintStream = null;

	String logTag = "MCM_Logger";
	float scaleX, scaleY, offsetX, offsetY, touchX, touchY;
	long startTime, endTime;
	GameSurfaceController gameView = null;
	RelativeLayout contentLayout = null;
	/**
	 * Receives every queued UI request of this instance. releaseResources sets it to null;
	 * backToMCM checks for that, and the other senders do not.
	 */
	GameMessageHandler handler = new GameMessageHandler(this);
	private static DataOutputStream logStream = null;
	/**
	 * When true at onPause, a DeferredCallTask is posted two seconds later. releaseResources
	 * resets it.
	 */
	boolean resumeScheduled = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Whether the wake lock is wanted at all. onCreate seeds it from GameConfig.bgmPlaying and
	 * setWakeLockEnabled updates it; openBackgroundLight and closeBackgroundLight act only while
	 * it is true.
	 */
	private boolean wakeLockHeld = true;
	RelativeLayout overlayLayout = null;
	private PhoneStateListener phoneStateListener = null;
	/**
	 * Intent extra key that carries the shortcut title set by addShortcutWithIcon. onCreate reads
	 * the title from it and leaves the key out of extraParams.
	 */
	private String shortcutKey = "SHORTCUTKEYFORWIRELESS";
	long lastEventTime = -1L;

	/**
	 * Settings for the next dialog to build. showCustomDialog and showDatePicker set it,
	 * onCreateDialog and onPrepareDialog read it, and onPrepareDialog clears it afterwards.
	 */
	DialogConfig dialogInfo = null;

	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	/**
	 * Registered for the accelerometer in onResume and unregistered in onPause.
	 */
	SensorEventListener sensorListener = new ShakeSensorListener(this);

	/**
	 * Looks up a drawable id. getResourceIdentifier describes how the name is trimmed.
	 */
	public static int getResourceId(final String aName) {
		return getResourceIdentifier(aName, "drawable");
	}

	/**
	 * Turns a path-like asset name into a resource id of this package. For drawable, layout and
	 * raw the name is lower-cased first, then the directory part and the extension are cut off, so
	 * "img/Hero.PNG" as a drawable becomes "hero". Returns 0 when an argument is null or resources
	 * is not set yet; Resources.getIdentifier also returns 0 when no match exists.
	 */
	public static int getResourceIdentifier(String aName, final String aType) {
		if ((aName == null) || (aType == null) || (resources == null)) {
			return 0;
		} else {
			if ((aType.equals("drawable")) || (aType.equals("layout"))
					|| (aType.equals("raw"))) {
				aName = aName.toLowerCase();
			}
			// lastIndexOf returns -1 when there is no '/', so start becomes 0 and the name is kept
			// from its first character.
			final int start = aName.lastIndexOf('/') + 1;
			int end = aName.lastIndexOf('.');
			// Without a '.', the cut runs to the end, so "icon" stays "icon".
			if (end == -1) {
				end = aName.length();
			}
			aName = aName.substring(start, end);
			return resources.getIdentifier(aName, aType, packageName);
		}
	}

	/**
	 * Formats ActivityManager.MemoryInfo.availMem, the memory the system reports as free, as a
	 * readable size string.
	 */
	public static String getAvailableMemory(Activity context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return Formatter.formatFileSize(context.getBaseContext(), mi.availMem);
	}

	/**
	 * Intents delivered to the already running instance get the same push handling.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handlePushIntent(intent);
	}

	/**
	 * Opens the URL of a pending push message in a browser. Only a PushMessageResponse under
	 * "PUSH_DATA" with a non-zero status is acted on. Types 1 and 2 carry a URL; other types are
	 * only marked handled. Setting the status to 0 afterwards means the same object is skipped if
	 * it arrives here again.
	 */
	void handlePushIntent(Intent intent) {
		Bundle b = intent.getExtras();

		if (b != null) {
			Serializable obj = b.getSerializable("PUSH_DATA");

			if (obj instanceof PushMessageResponse) {
				PushMessageResponse pmr = (PushMessageResponse) obj;
				int status = pmr.getStatus();

				if (status != 0) {
					int type = pmr.getType();
					String url = null;

					switch (type) {
					case 1:
					case 2:
						url = pmr.getUrl();
						break;

					default:
						break;
					}

					if (url != null) {
						Uri uri = Uri.parse(url);
						Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(openBrowserIntent);
					}

					pmr.setStatus(0);
				}
			}
		}
	}

	/** The plugin on screen is gone; the next one shown does not hand its view back to it. */
	static void resetPluginState() {
		currentPlugin = null;
	}

	public static void printException(final Exception ex) {
		ex.printStackTrace();
	}

	/**
	 * Stores a date-picker DialogConfig and sends type 101, the same type showCustomDialog uses,
	 * so the dialog is built later from dialogInfo rather than here. Always returns true. Needs
	 * activityContext to be a GameActivity, which holds only between onCreate and
	 * releaseResources.
	 */
	public static boolean showDatePicker(DatePickerDialog.OnDateSetListener listener, int year,
			int month) {
		GameActivity act = (GameActivity) activityContext;
		DialogConfig dialog = new DialogConfig(listener, year, month);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("_message_type", 101);
		// Set before sending because onCreateDialog and onPrepareDialog read dialogInfo when the
		// dialog comes up.
		act.dialogInfo = dialog;
		msg.setData(bundle);
		act.handler.sendMessage(msg);
		return true;
	}

	public static GamePlatform getGameInstance() {
		return game;
	}

	/**
	 * Reads the first line of /proc/meminfo, the MemTotal entry, and formats it as a size. The
	 * number between the colon and "kB" is multiplied by 1024, so "MemTotal: 2048 kB" gives
	 * 2097152 bytes. A line without a colon or "kB", or any read or parse error, gives 0.
	 */
	public static String getTotalMemory(Activity context) {
		String memInfoPath = "/proc/meminfo";
		String line;
		long initial_memory = 0;

		try {
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			line = reader.readLine();
			reader.close();
			int index = line.indexOf(':');
			if (index == -1) {
				// full-width colon
				index = line.indexOf('\uFF1A');
			}
			if (index != -1) {
				line = line.substring(index + 1).trim();
				line = line.trim();
				index = line.indexOf("kB");
				if (index != -1) {
					// Multiplying by the long 1024L makes the product a long. An int product would
					// overflow above 2097151 kB.
					initial_memory = Integer
							.valueOf(line.substring(0, index).trim()).intValue() * 1024L;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			initial_memory = 0;
		}
		return Formatter
				.formatFileSize(context.getBaseContext(), initial_memory);
	}

	/**
	 * Writes to the log file only when GameConfig.debugLog is on and an engine host exists.
	 */
	public static void logDebug(String diagnoseMsg) {
		if ((GameConfig.debugLog) && (gameInstance != null)) {
			writeLog(diagnoseMsg);

		}
	}

	/**
	 * Appends one line to a fixed log file on external storage. The stream opens on first use, and
	 * any older file is deleted at that point, so each opening starts an empty file. writeChars
	 * stores every char as two bytes, high byte first, so the file is UTF-16 without a byte-order
	 * mark. On an IOException the stream is closed and dropped, and the next call opens a new
	 * file. Synchronized on the class, so two callers cannot both open the file or interleave
	 * lines.
	 */
	public synchronized static void writeLog(String msg) {
		try {
			if (msg != null) {
				if (logStream == null) {
					File logFile = new File("/sdcard/logger.txt");
					if (logFile.exists()) {
						logFile.delete();
					}
					logFile.createNewFile();
					logStream = new DataOutputStream(new FileOutputStream(
							logFile));
				}
				msg = msg + "\n";
				logStream.writeChars(msg);
			}
		} catch (IOException e) {
			if (logStream != null) {
				try {
					logStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			logStream = null;
		}
	}

	/**
	 * Queues type 112. Does nothing when activityContext is null, that is, before onCreate or
	 * after releaseResources.
	 */
	public static void hideLoading() {
		if (activityContext != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("_message_type", 112);
			msg.setData(bundle);
			GameActivity act = (GameActivity) activityContext;
			act.handler.sendMessage(msg);
		}
	}

	/**
	 * Removes managed dialog 113, the DatePickerDialog of onCreateDialog, so the next showing
	 * builds it again instead of reusing it.
	 */
	public static void removeDatePickerDialog() {
		GameActivity act = (GameActivity) activityContext;
		act.removeDialog(113);
	}

	/**
	 * Same for id 12, the last of the alert ids 1..12 in onCreateDialog.
	 */
	public static void removeAlertDialog() {
		GameActivity act = (GameActivity) activityContext;
		act.removeDialog(12);
	}

	/**
	 * Releases the engine, plugins, listeners, log streams and earlier activities on destroy. All
	 * work depends on gameView being non-null, and gameView is cleared at once, so a second call
	 * on the same instance does nothing. Static fields are reset so that the next onCreate builds
	 * a new engine instead of adopting this one.
	 */
	final synchronized void releaseResources() {

		resumeScheduled = false;
		if (gameView != null) {
			Log.i(logTag, "GameActivity via onDestroy");
			gameView.release();
			gameView = null;

			if (contentLayout != null) {
				contentLayout.removeAllViews();
			}
			contentLayout = null;
			overlayLayout = null;
			handler = null;
			dialogInfo = null;

			if (game != null) {
				game.onResume();
			}
			game = null;
			gameInstance = null;
			resources = null;
			activityContext = null;
			packageName = null;
			wakeLock = null;
			if (currentPlugin != null) {
				PluginActivity temp = currentPlugin;
				// Walks from the shown plugin up its owner chain, so each plugin it replaced is
				// also paused, stopped and destroyed.
				while (temp != null) {
					temp.onPause();
					temp.onStop();
					temp.onDestroy();
					temp = temp.getOwner();
				}
				currentPlugin = null;
			}
			if (phoneStateListener != null) {
				TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				tman.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				phoneStateListener = null;
			}
			// Plugins in the list get onStop and onDestroy but no onPause. Then the list is
			// dropped; setCurrentPlugin_direct creates a new one on demand.
			if (pluginActivities != null && pluginActivities.size() > 0) {
				PluginActivity temp;
				for (int i = 0; i < pluginActivities.size(); i++) {
					temp = (PluginActivity) pluginActivities.elementAt(i);
					temp.onStop();
					temp.onDestroy();
				}
				pluginActivities.removeAllElements();
				pluginActivities = null;
			}

			GameActivity.logDebug("exit ria client sucessfully!");
			if (logPrintStream != null) {
				logPrintStream.close();
				logPrintStream = null;
			}
			if (logStream != null) {
				try {
					logStream.close();
					logStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Finishes every activity that onCreate set aside when it adopted the engine. Each one
			// is removed from the list, and the empty list is then dropped; onCreate creates it
			// again when needed.
			while (pendingActivities != null && pendingActivities.size() > 0) {
				GameActivity pendingActivity = (GameActivity) pendingActivities
						.elementAt(0);
				pendingActivity.finish();
				pendingActivities.remove(0);
			}
			if (pendingActivities != null && pendingActivities.size() <= 0) {
				pendingActivities = null;
			}

			// When GameConfig.sfxPlaying is set and PortalUtil reports the matching network
			// through these two managers, Wi-Fi is switched off as the game exits.
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (GameConfig.sfxPlaying
					&& PortalUtil.isConnectedToCmcc(connectivityManager,
							wifiManager)) {
				wifiManager.setWifiEnabled(false);
			}
		}

	}

	/**
	 * Chooses the logical game size, records the API level, logs density checks and then starts or
	 * reattaches the engine. It depends on gameView set by onCreate.
	 */
	@Override
	public final void onScreenReady() {
		Display display = getWindowManager().getDefaultDisplay();
		GameSurfaceController.screenWidth = display.getWidth();
		GameSurfaceController.screenHeight = display.getHeight();
		// A pendingOrder or pendingSlot of -1 means "use the display size". Any other value
		// overrides the width or the height.
		int width = GameConfig.pendingOrder == -1 ? GameSurfaceController.screenWidth
				: GameConfig.pendingOrder;
		int height = GameConfig.pendingSlot == -1 ? GameSurfaceController.screenHeight
				: GameConfig.pendingSlot;

		// Heights near common panel sizes snap to them: 854 becomes 960, 1200 becomes 1280 and
		// 1794 becomes 1920. Heights of 800 or less, exactly 1000, 1300 to 1500, and 2000 or more
		// stay as they are.
		if ((height > 800) && (height < 1000) && (height != 960)) {
			height = 960;
		} else if ((height > 1000) && (height < 1300) && (height != 1280)) {
			height = 1280;
		} else if ((height > 1500) && (height < 2000) && (height != 1920)) {
			height = 1920;
		}
		GameConfig.gameWidth = width;
		GameConfig.gameHeight = height;
		// Receives the raw pending values, -1 included, not the snapped size. BitmapImage below
		// gets the snapped size.
		gameView.setViewSize(GameConfig.pendingOrder, GameConfig.pendingSlot);

		BitmapImage.init(this, width, height);
		try {
			// SDK_INT is read by reflection, with the string field SDK as fallback when SDK_INT is
			// missing. If both fail, lastLevel keeps its previous value.
			Class verrsionChecker = Class.forName("android.os.Build$VERSION");
			try {
				Field field = verrsionChecker.getField("SDK_INT");
				GameConfig.lastLevel = field.getInt(null);
			} catch (Exception ex) {
				Field sdkField = verrsionChecker.getField("SDK");
				String sdk = (String) sdkField.get(null);
				GameConfig.lastLevel = Integer.valueOf(sdk).intValue();
			}
		} catch (Exception e) {
		}
		// Density checks run only from API level 4, where Bitmap.getDensity and the density
		// constants exist. They only log and change no state, and any exception is swallowed.
		if (GameConfig.lastLevel >= 4) {

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			try {
				// density_test works as a probe: the density the bitmap reports, and its width,
				// show which drawable folder the system picked.
				Bitmap preImage = BitmapFactory.decodeResource(resources,
						getResourceId("density_test"));

				Class bitmapClass = Class.forName("android.graphics.Bitmap");
				Method getDensity = bitmapClass.getMethod("getDensity");

				Class displayMetricsClass = Class
						.forName("android.util.DisplayMetrics");

				Field actualDefDensity = displayMetricsClass
						.getField("DENSITY_DEFAULT");
				Field actualDefLowDensity = displayMetricsClass
						.getField("DENSITY_LOW");
				Field actualDefMediumDensity = displayMetricsClass
						.getField("DENSITY_MEDIUM");
				Field actualDefHighDensity = displayMetricsClass
						.getField("DENSITY_HIGH");
				int defValue = actualDefDensity.getInt(null);

				int defLowDensity = actualDefLowDensity.getInt(null);
				int defMediumDensity = actualDefMediumDensity.getInt(null);
				int defHighDensity = actualDefHighDensity.getInt(null);

				Log.i(logTag, "[Density Info]" + " device density --"
						+ " low:" + defLowDensity + " medium:"
						+ defMediumDensity + " high:" + defHighDensity);

				int density = (Integer) getDensity.invoke(preImage);

				// Rounds the scale times the default density, so a scale of 1.5 with a default of
				// 160 gives 240.
				int defaultScreenDensity = (int) (0.5f + metrics.density
						* defValue);
				Log.i(logTag, "[Density Info]"
						+ " device default density:" + defValue);
				Log.i(logTag, "[Density Info]"
						+ " application density:" + density);
				Log.i(logTag, "[Density Info]"
						+ " screen density:" + defaultScreenDensity);
				// A mismatch means the image was scaled from another density.
				if (density != defaultScreenDensity) {
					Log.w(logTag,
							"[Density Info]"
									+ " compatible mode."
									+ " make sure android:anyDesntiy set to \"true\" in AndroidManifest.xml!");
					Log.w(logTag, "[Density Info]"
							+ " system use default density :" + defValue
							+ "to render graphics. Image resource will bie scaled");
					Log.w(logTag, "[Density Info] width and height of tested image : "
							+ preImage.getWidth() + " x " + preImage.getHeight());
					Log.w(logTag, "[Density Info] readed screen width and height : "
							+ display.getWidth()
							+ " x "
							+ display.getHeight());
					Log.w(logTag, "[Density Info] fact screen width and height : "
							+ (int) (0.5 + display.getWidth()
									* metrics.density)
							+ " x "
							+ (int) (0.5 + display.getHeight()
									* metrics.density));
				} else {
					Log.i(logTag, "[Density Info]"
							+ " system use generalized density "
							+ defaultScreenDensity + " to show resource");
					Log.i(logTag, "[Density Info]"
							+ " image resource will be rendered without scaled");
					if ((density == defLowDensity)
							|| (density == defMediumDensity)
							|| (density == defHighDensity)) {
						if (density == defLowDensity)
							Log.i(logTag, "[Density Info]"
									+ " resource is fetched from drawable-ldpi");
						else if (density == defMediumDensity) {
							Log.i(logTag, "[Density Info]"
									+ " resource is fetched from drawable-mdpi");
						} else {
							Log.i(logTag, "[Density Info]"
									+ " resource is fetched from drawable-hdpi");
						}
					} else if (density >= defLowDensity) {
						if ((density > defLowDensity)
								&& (density < defMediumDensity)) {
							if (preImage.getWidth() < 4) {
								Log.i(logTag,
										"[Density Info]"
												+ " resource is fetched from drawable-ldpi");
							} else
								Log.i(logTag,
										"[Density Info]"
												+ " resource is fetched from drawable-mdpi");
						} else if ((density > defMediumDensity)
								&& (density < defHighDensity)) {
							if (preImage.getWidth() < 16) {
								Log.i(logTag,
										"[Density Info]"
												+ " resource is fetched from drawable-mdpi");
							} else
								Log.i(logTag,
										"[Density Info]"
												+ " resource is fetched from drawable-hdpi");
						} else if (preImage.getWidth() > 16) {
							Log.i(logTag,
									"[Density Info]"
											+ " resource is fetched from drawable-hdpi");
						} else {
							Log.w(logTag,
									"[Density Info]"
											+ " resource is fetched abnormally!");
						}
					}
					if (density != defValue) {
						Log.i(logTag,
								"[Density Info]"
										+ " android:anyDesntiy has been set to \"true\" in AndroidManifest.xml");
					} else if (defValue == 160) {
						Log.i(logTag, "[Density Info]"
								+ " this device is standard HVGA screen");
					} else {
						Log.w(logTag, "[Density Info]"
								+ " this device is a third part OEM. Not standard!");
					}
					Log.i(logTag, "[Density Info] width and height of tested image : "
							+ preImage.getWidth() + " x " + preImage.getHeight());

					Log.i(logTag, "[Density Info] fact width and height of this device : "
							+ display.getWidth()
							+ " x "
							+ display.getHeight());
				}

			} catch (Exception e) {
			}
		}
		Log.d(logTag,
				"[Density Info]" + " screen orientation:"
						+ (getRequestedOrientation() == 1 ? "portrait- height>width"
								: "landscape - width>height"));
		// With no engine left, a GamePlatform is created and started. If that leaves no engine on
		// gameView, no host or no gameInstance, the static state is cleared and the process exits.
		// Otherwise the surviving gameInstance is set on gameView again and the existing game
		// restarts.
		if ((game == null) || (gameInstance == null)) {
			logDebug("start a new instance!");
			game = createMIDlet();
			game.onStart();
			if ((gameView.engine == null) || (gameInstance == null)
					|| (HostBase.getHost() == null)) {
				game = null;
				gameInstance = null;
				packageName = null;
				activityContext = null;
				resources = null;
				Log.w(logTag, "Application initial failed!");
				// System.exit ends the whole process, not just this activity.
				System.exit(0);
			} else {
				Log.i(logTag, "Initailize successfully!");
			}
		} else {
			gameView.engine = gameInstance;
			logDebug("start with old state");
			game.onStart();
			Log.i(logTag, "recover state successfully!");
		}
	}

	/**
	 * Queues type 103 with the attention message id and its text size.
	 */
	public final void sendAttentionMessage(int messageId, int textSize) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("_message_type", 103);
		bundle.putInt("_attention_id", messageId);
		bundle.putInt("_attention_textsize_", textSize);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Wraps the view in a ViewContainer so it can travel in the bundle as a Serializable, then
	 * queues type 110 with the view type. A null view is only logged.
	 */
	public final void setCurrentShowView(View currentView, int viewType) {
		if (currentView == null) {
			Log.w(logTag, " GameActivity->setCurrentShowView : wrong params");
		} else {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			ViewContainer currentViewContainer = new ViewContainer(this,
					currentView);
			bundle.putInt("_message_type", 110);
			bundle.putSerializable("_view_container",
					currentViewContainer);
			bundle.putInt("_view_type", viewType);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Moves gameView to another engine host and registers gameView as the static host again. It is
	 * ignored when gameView is null or the host is already current.
	 */
	public final void setGame(HostBase newGame) {
		if ((gameView != null) && (newGame != gameInstance)
				&& (gameInstance != newGame)) {
			gameView.engine = newGame;
			gameInstance = newGame;
			HostBase.setHost(gameView);
		}
	}

	/**
	 * Asks the launcher to install a home-screen shortcut that reopens this activity with
	 * ACTION_MAIN. "duplicate" set to false asks for no second copy under the same name.
	 */
	public final void addShortcut(String name, int resId) {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, resId);
		shortcutintent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
				icon);
		Intent intent = new Intent(this, getClass()).setAction(
				Intent.ACTION_MAIN);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcutintent);

	}

	/**
	 * Unlike addShortcut, the icon is a bitmap, and the title goes onto the launch intent under
	 * shortcutKey. onCreate reads it from there and passes it to ConfigLoader.load.
	 */
	public final void addShortcutWithIcon(String title, BitmapImage image) {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, image.getBitmap());
		Intent intent = new Intent(this, getClass()).setAction(
				Intent.ACTION_MAIN);
		intent.putExtra(shortcutKey, title);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutintent.putExtra(shortcutKey, title);
		sendBroadcast(shortcutintent);
	}

	/**
	 * Releases the wake lock when music stops. Acquires it when music plays and no exit is
	 * requested. Records the wish in wakeLockHeld in every case. With bgmPlaying true and
	 * exitRequested set, the lock is neither taken nor released.
	 */
	public final void setWakeLockEnabled(boolean bgmPlaying) {
		if (wakeLock != null) {
			if ((!bgmPlaying) || (GameConfig.exitRequested)) {
				if (!bgmPlaying && wakeLock.isHeld())
					wakeLock.release();
			} else {
				wakeLock.acquire();
			}
		}
		wakeLockHeld = bgmPlaying;
	}

	/**
	 * Returns false instead of throwing when dismissDialog rejects an id that is not showing.
	 */
	public final boolean dismissDialogSafely(int dia) {
		boolean back;
		try {
			dismissDialog(dia);
			back = true;
		} catch (IllegalArgumentException e) {
			Log.e(logTag, "Dialog: " + dia + " is not present");
			back = false;
		}
		return back;
	}

	/**
	 * Accepts only configs with iconRes from 1 to 12, the same range as the alert ids of
	 * onCreateDialog; for example 0 or 13 is logged and refused. An accepted config is stored in
	 * dialogInfo and type 101 is queued, as showDatePicker does.
	 */
	public final boolean showCustomDialog(DialogConfig config) {
		boolean back;
		if ((config == null)
				|| (config.iconRes <= 0 || config.iconRes >= 13)) {
			Log.w(logTag, "wrong dialog type:"
					+ (config == null ? null : config.iconRes));
			back = false;
		} else {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("_message_type", 101);
			dialogInfo = config;
			msg.setData(bundle);
			handler.sendMessage(msg);
			back = true;
		}

		return back;
	}

	/**
	 * Queues a return from a plugin to the game as type 106. Pending 105 and 106 messages are
	 * removed first, so only the latest switch, into a plugin or back out, is carried out. Ignored
	 * once releaseResources has cleared handler.
	 */
	@Override
	public void backToMCM(PluginActivity plugin, boolean gotobackground) {
		if ((plugin != null) && (handler != null)) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			GameMessageHandler messageHandler = handler;
			messageHandler.removeMessages(106);
			messageHandler.removeMessages(105);
			// what is set to the type because removeMessages matches on what, not on the bundle.
			msg.what = 106;

			bundle.putInt("_message_type", 106);
			bundle.putSerializable("_backtomcm_", plugin);
			bundle.putBoolean("_gotobackground_", gotobackground);
			msg.setData(bundle);
			handler.sendMessage(msg);

		}
	}

	/**
	 * Releases the wake lock if it is wanted and held. Setting exitRequested also stops
	 * setWakeLockEnabled from acquiring the lock until openBackgroundLight clears the flag.
	 */
	public final void closeBackgroundLight() {
		if ((wakeLock != null) && (wakeLockHeld) && (wakeLock.isHeld())) {
			wakeLock.release();
		}
		GameConfig.exitRequested = true;
		Log.i(logTag, "close background light");
	}

	/**
	 * Engine factory. onScreenReady calls it when no engine survives from an earlier instance.
	 */
	public GamePlatform createMIDlet() {
		return new GameMidlet();
	}

	/**
	 * Acquires the wake lock only when wakeLockHeld is set, and clears exitRequested in every
	 * case.
	 */
	public final void openBackgroundLight() {
		if ((wakeLock != null) && (wakeLockHeld)) {
			wakeLock.acquire();
		}
		GameConfig.exitRequested = false;
		Log.i(logTag, "open background light");
	}

	/**
	 * Queues tip type 100 only while GameConfig.isFirstRun is set. showTipAlways sends the same
	 * message without that condition.
	 */
	public final void showTip(String tipInfo) {
		if ((tipInfo != null) && (GameConfig.isFirstRun)) {
			Log.i(logTag, "show tip -> " + tipInfo);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("_message_type", 100);
			bundle.putString("_tip_info", tipInfo);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public final void showTipAlways(String tipInfo) {
		if (tipInfo != null) {
			Log.i(logTag, "show tip -> " + tipInfo);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("_message_type", 100);
			bundle.putString("_tip_info", tipInfo);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Joins the package names of the installed applications with '|', giving for example
	 * "a.b|c.d". onCreate calls it and discards the result.
	 */
	public final String getInstalledPackages() {
		StringBuilder lists = new StringBuilder(500);
		PackageManager packageManager = getPackageManager();
		List appList = packageManager.getInstalledApplications(1);
		for (int j = 0; j < appList.size(); j++) {
			ApplicationInfo app = (ApplicationInfo) appList.get(j);
			if (app == null)
				continue;
			lists.append(app.packageName);
			if (j < appList.size() - 1) {
				lists.append('|');
			}
		}
		appList.clear();
		return lists.toString();
	}

	public final RelativeLayout getContentLayout() {
		return this.contentLayout;
	}

	/**
	 * Queues type 107 with the plugin in the bundle and its intent in obj. A still-pending 107 is
	 * removed, so only the newest request runs. The handler is taken from activityContext, so the
	 * message goes to the live activity.
	 */
	@Override
	public void implementsPlugin(PluginActivity activity, Intent intent) {
		if (activity != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			GameMessageHandler messageHandler = ((GameActivity) activityContext).handler;
			messageHandler.removeMessages(107);
			msg.what = 107;
			bundle.putInt("_message_type", 107);
			bundle.putSerializable("_implements_", activity);
			msg.obj = intent;
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Launch extras as "key=value" pairs joined by '|', built in onCreate. Null when there were
	 * none.
	 */
	private String extraParams = null;

	public final String getExtraParams() {
		return extraParams;
	}

	/**
	 * Handles results by request code: 100 is payment, 2002 a picked file, 2001 a recording, 2003
	 * a picked contact and 2004 a camera photo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		Cursor cur;
		switch (requestCode) {
		case 100:
			// The payment screen signals success with result code 10, not RESULT_OK.
			if (resultCode == 10) {
				PaymentController.instance.onPaymentResult(true);
			} else {
				PaymentController.instance.onPaymentResult(false);
			}
			break;
		// The path comes from the DATA column of the returned content URI. The file's bytes,
		// tagged 1, and the path go to GameConfig.activeItem, which then gets an
		// onFileSelectFinish event.
		case 2002:
			if (resultCode == Activity.RESULT_OK) {
				uri = data.getData();
				cur = getContentResolver().query(uri, null, null, null, null);
				if (cur.moveToNext()) {
					String filePath = cur.getString(cur
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
					File file = new File(filePath);
					byte[] bytes = PalmUtils.readFileBytes(file);
					Log.i(logTag, "bytes size ===" + bytes.length);
					TaggedBytes bytesEle = new TaggedBytes(1, bytes);
					GameConfig.activeItem.tag = bytesEle;
					GameConfig.activeItem.caption = filePath;
					GameConfig.activeItem.postEvent("onFileSelectFinish");
				}
			}
			// Whether or not a file came back, focus returns to the layout, or to the game view
			// when there is none, and the game is started again after onPause stopped it.
			if (contentLayout != null) {
				contentLayout.requestFocus();
			} else {
				gameView.requestFocusView();
			}

			if (game != null) {
				game.onStart();
			}
			break;
		case 2001:
			if (resultCode == Activity.RESULT_OK) {
				uri = data.getData();
				cur = getContentResolver().query(uri, null, null, null, null);
				if (cur.moveToNext()) {
					String filePath = cur.getString(cur
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
					File file = new File(filePath);
					byte[] bytes = PalmUtils.readFileBytes(file);
					// Same as 2002, but the bytes are tagged 2 and the event is onRecordFinish.
					TaggedBytes bytesEle = new TaggedBytes(2, bytes);
					GameConfig.activeItem.tag = bytesEle;
					GameConfig.activeItem.caption = filePath;
					GameConfig.activeItem.postEvent("onRecordFinish");
				}
			}
			if (contentLayout != null) {
				contentLayout.requestFocus();
			} else {
				gameView.requestFocusView();
			}

			if (game != null) {
				game.onStart();
			}
			break;
		case 2003:
			// The name comes from display_name or, failing that, from name. With neither column
			// the pick is dropped.
			if (resultCode == RESULT_OK && data != null) {
				uri = data.getData();
				cur = getContentResolver().query(uri, null, null, null, null);
				int idx = cur.getColumnIndex("display_name");
				if (idx == -1) {
					idx = cur.getColumnIndex("name");
					if (idx == -1) {
						Log.i(logTag, "Wrong pick, No name Column!!!");
						break;
					}
				}

				// A number column, when present, is read directly. Otherwise, when
				// has_phone_number is positive, the phone table is queried by the contact's _id.
				int phoneIdx = cur.getColumnIndex("number");
				String phoneNum = null;
				String name = null;
				cur.moveToFirst();
				name = cur.getString(idx);
				if (phoneIdx != -1) {
					phoneNum = cur.getString(phoneIdx);
				} else {
					idx = cur.getColumnIndex("has_phone_number");
					if (idx != -1 && (cur.getInt(idx) > 0)) {
						phoneNum = "";
						try {
							String id = cur.getString(cur.getColumnIndex("_id"));

							// ContactsContract is looked up by reflection
							Class phoneClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
							Field contentFiled = phoneClass.getField("CONTENT_URI");
							Field id_contactID = phoneClass.getField("CONTACT_ID");
							Field id_number = phoneClass.getField("NUMBER");
							Uri content_uri = (Uri) contentFiled.get(null);
							String contact_id = (String) id_contactID.get(null);
							String number = (String) id_number.get(null);
							// If reflection or the query fails, phoneNum stays the empty string
							// set above, so the contact is still reported, with a blank number.
							if (content_uri != null && contact_id != null
									&& id != null && number != null) {
								Cursor phones = getContentResolver().query(content_uri, null, contact_id + "=?",
										new String[] { id }, null);
								if (phones.moveToFirst())
								{
									phoneNum = phones.getString(phones.getColumnIndex(number));
								} else {
									phoneNum = "";
								}
								phones.close();
							} else {
								phoneNum = "";
							}
						} catch (Exception e) {
							Log.i(logTag, "fetch number failed!!!");
						}

					} else {
						phoneNum = "";
					}
				}
				// A pick is reported only when both values are non-null. An empty number still
				// counts.
				if (phoneNum != null && name != null) {
					ContactManager.getInstance().onContactPicked(phoneNum, name);
					Log.i(logTag, "pick number:" + phoneNum + ", name:" + name);
				}
				cur.close();
			}
			break;
		case 2004:
			// Loads the photo saved under myphoto with the file name from GameConfig.lastMessage,
			// decodes it reduced to about 200 pixels high, and passes JPEG bytes to CameraControl.
			try {
				File imgFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/myphoto/"
						+ GameConfig.lastMessage);
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// The first pass reads only the size. The sample size is the height divided by
				// 200, rounded down: 1600 gives 8 and 1200 gives 6, while a height under 200 gives
				// 0, which is raised to 1.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
				bmOptions.inJustDecodeBounds = false;
				int ht = (int) (bmOptions.outHeight / 200.0F);
				bmOptions.inSampleSize = ht <= 0 ? 1 : ht;
				Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
						bmOptions);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Re-encoded as JPEG at quality 85 for CameraControl.loadImage. The bitmap is
				// recycled only when CameraControl.instance exists.
				bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				byte[] imgArray = baos.toByteArray();
				if (CameraControl.instance != null) {
					CameraControl.instance.loadImage(imgArray);

					bm.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		logDebug("on create -->start gameActivity ");

		Configuration config = getResources().getConfiguration();
		// A hardware QWERTY keyboard sets GameConfig.isBusy.
		if (config.keyboard == Configuration.KEYBOARD_QWERTY) {
			GameConfig.isBusy = true;
		}

		// The lock is only created here. onResume acquires it later through openBackgroundLight.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.logTag);
		lineSeparator = System.getProperty("line.separator");
		Log.d("System config", "user.region:" + System.getProperty("user.region"));
		Log.d("System config", "user.language:"
				+ System.getProperty("user.language"));
		Log.d("System config", "os.version:" + System.getProperty("os.version"));
		Log.d("System config", "file.encoding:" + System.getProperty("file.encoding"));
		PluginActivity.setActiviy(this);
		Intent intent = getIntent();
		String shortcutTitle = null;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Every extra except the shortcut title becomes "key=value|", and the final '|' is
				// cut off, so extras a=1 and b=2 give "a=1|b=2" in key-set order.
				Iterator ite = bundle.keySet().iterator();
				if (ite.hasNext()) {
					StringBuilder temp = new StringBuilder(100);
					String key;
					while (ite.hasNext()) {
						key = (String) ite.next();
						if (!key.equals(shortcutKey)) {
							temp.append(key + "="
									+ bundle.get(key).toString() + "|");
						}
					}

					if (temp.length() > 0) {
						extraParams = temp.substring(0, temp.length() - 1);
					}
				}
			}
			shortcutTitle = intent.getStringExtra(shortcutKey);
			if (shortcutTitle != null) {
				Log.i(logTag, "short cut para: " + shortcutTitle);
			}
		}
		// Window features must be requested before any setContentView that follows.
		requestWindowFeature(1);
		try {
			// A surviving gameInstance together with leftover static context means an earlier
			// GameActivity exists. The old activity is queued so releaseResources finishes it. If
			// it was showing a plugin, that plugin moves to this activity, which then returns
			// without building a new game view.
			if ((gameInstance != null)
					&& ((packageName != null) || (resources != null) || (activityContext != null))) {
				if (pendingActivities == null) {
					pendingActivities = new Vector();
				}
				if (activityContext != null) {
					pendingActivities.add((GameActivity) activityContext);
				}
				if (currentPlugin != null) {
					View view = ((ViewGroup) ((GameActivity) activityContext)
							.findViewById(android.R.id.content)).getChildAt(0);
					// The plugin takes back its view, and the old activity gets an empty one, so
					// the view has no parent left and can be attached here.
					currentPlugin.resetContectView(view);
					((GameActivity) activityContext).setContentView(new View(activityContext));

					activityContext = this;
					gameView = HostBase.getHost();
					PluginActivity temp = currentPlugin;
					PluginActivity owner = temp.getOwner();
					// currentPlugin is cleared so setCurrentPlugin_direct treats this as a fresh
					// show. That call sets the owner to null, so the saved owner is put back
					// afterwards.
					currentPlugin = null;
					setCurrentPlugin_direct(temp, null);
					temp.setOwner(owner);
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					accelerometer = sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

					if (GameConfig.allowRetry) {
						getWindow().setFlags(1024, 1024);
					}
					return;
				}
				// An engine survived but no plugin was showing, so the stale context is dropped
				// and full setup follows. The kept gameInstance is reattached in onScreenReady.
				packageName = null;
				resources = null;
				activityContext = null;
			}
			packageName = getApplication().getPackageName();
			resources = getResources();
			activityContext = this;
			// Runs before GameConfig.bgmPlaying and allowRetry are read below.
			ConfigLoader.load(shortcutTitle, this);
			wakeLockHeld = GameConfig.bgmPlaying;
			if (GameConfig.allowRetry) {
				getWindow().setFlags(1024, 1024);
			}
			GameSurfaceController.setFullScreen(GameConfig.allowRetry);
			contentLayout = new RelativeLayout(this);
			contentLayout.setBackgroundColor(Color.TRANSPARENT);
			// The surface controller's root layout fills the content. Registering it as host and
			// this activity as its render callback is what leads to the later onScreenReady call.
			gameView = new GameSurfaceController(this);
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			gameView.setLayoutParams(param);
			contentLayout.addView(gameView.getRootLayout());
			setContentView(contentLayout, param);
			HostBase.setHost(gameView);
			gameView.setRenderCallback(this);
			this.getInstalledPackages();

			try {
				// setSoftInputMode and SOFT_INPUT_ADJUST_RESIZE are reached by reflection, and a
				// failure is only printed.
				Class window = Class.forName("android.view.Window");
				Method setSoftInputMode = window.getDeclaredMethod(
						"setSoftInputMode", new Class[] { int.class });
				Class windowManagerLP = Class.forName("android.view.WindowManager$LayoutParams");
				Field field = windowManagerLP.getDeclaredField("SOFT_INPUT_ADJUST_RESIZE");
				setSoftInputMode
						.invoke(getWindow(), new Object[] { field.getInt(null) });
			} catch (Exception e) {
				e.printStackTrace();
			}

			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			int signalLevel;
			// From API level 7, signal strength is watched through LISTEN_SIGNAL_STRENGTHS, found
			// by reflection; below that the older LISTEN_SIGNAL_STRENGTH flag is used. Service
			// state is always included.
			if (GameConfig.lastLevel >= 7) {
				try {
					Class phoneStateListenerClass = Class.forName("android.telephony.PhoneStateListener");
					Field listenlevel = phoneStateListenerClass.getField("LISTEN_SIGNAL_STRENGTHS");
					signalLevel = listenlevel.getInt(null)
							| PhoneStateListener.LISTEN_SERVICE_STATE;
				} catch (Exception e) {
					signalLevel = PhoneStateListener.LISTEN_SERVICE_STATE;
				}
			} else {
				signalLevel = PhoneStateListener.LISTEN_SIGNAL_STRENGTH
						| PhoneStateListener.LISTEN_SERVICE_STATE;
			}

			// Kept in a field so that releaseResources can unsubscribe it.
			phoneStateListener = new PhoneStateMonitor(this);
			telManager.listen(phoneStateListener, signalLevel);
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} catch (Exception ex) {
			ex.printStackTrace();
			ex.printStackTrace();
			Log.e(logTag, "Initailize failed! Unexpected Exception:" + ex.toString());
		}
        // Runs after a full setup or a caught exception, but not after the adopt path's early
        // return. It starts the push service and posts a StartIntentTask five seconds later.
        WasuServiceBootReceiver.startPushService(this);
        (new Handler()).postDelayed(new StartIntentTask(this), 5000);
	}


	/**
	 * A shown plugin builds every dialog. Otherwise 113 becomes a date picker and ids 1 to 12 an
	 * alert built from dialogInfo, and any other id gives null. dialogInfo must be set before the
	 * dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog = null;
		if (currentPlugin != null) {
			dialog = currentPlugin.onCreateDialog(type);
		} else {
			AlertDialog.Builder dialogBuilder;
			DialogConfig dialogInfo = this.dialogInfo;
			switch (type) {
			case 113:
				dialog = new DatePickerDialog(this, dialogInfo.dateSetListener,
						dialogInfo.dateYear, dialogInfo.dateMonth,
						dialogInfo.dateDay);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				// The fields map across: the icon comes from titleRes, the title from messageRes,
				// the message from positiveRes, the positive button from negativeRes and the
				// negative button from neutralRes. A value of 0 or less leaves that part out.
				int dialogIconRes = dialogInfo.titleRes;
				int dialogTitleRes = dialogInfo.messageRes;
				int dialogmessageRes = dialogInfo.positiveRes;
				int dialogDBPositiveRes = dialogInfo.negativeRes;
				int dialogDBNegativeRes = dialogInfo.neutralRes;
				DialogInterface.OnClickListener dialogPositiveListener = dialogInfo.positiveListener;
				DialogInterface.OnClickListener dialogNegativeListener = dialogInfo.negativeListener;
				// A missing listener is replaced by PositiveClickListener or
				// NegativeClickListener.
				if (dialogPositiveListener == null) {
					dialogPositiveListener = new PositiveClickListener(this);
				}
				if (dialogNegativeListener == null) {
					dialogNegativeListener = new NegativeClickListener(this);
				}

				dialogBuilder = new AlertDialog.Builder(this);
				if (dialogIconRes > 0) {
					dialogBuilder.setIcon(dialogIconRes);
				}
				if (dialogTitleRes > 0) {
					dialogBuilder.setTitle(dialogTitleRes);
				}

				if (dialogmessageRes > 0) {
					dialogBuilder.setMessage(dialogmessageRes);
				}
					if (dialogDBPositiveRes > 0) {
						dialogBuilder.setPositiveButton(dialogDBPositiveRes,
								dialogPositiveListener);
					}
					
					if (dialogDBNegativeRes > 0) {
						dialogBuilder.setNegativeButton(dialogDBNegativeRes,
								dialogNegativeListener);
					}
				if(dialogInfo.keyListener != null){
					dialogBuilder.setOnKeyListener(dialogInfo.keyListener);
				}
				AlertDialog alertDialog = dialogBuilder.create();
				dialog = alertDialog;
				// An optional checkbox goes in the dialog body with the configured text, state and
				// listener.
				if (dialogInfo.checkEnabled) {
					CheckBox cBox = new CheckBox(this);
					cBox.setOnCheckedChangeListener(dialogInfo.checkListener);
					cBox.setText(dialogInfo.checkedItem);
					cBox.setChecked(dialogInfo.checkFlag);
					LinearLayout checkBoxLayout = new LinearLayout(this);
					checkBoxLayout.setGravity(Gravity.CENTER);
					checkBoxLayout.setPadding(10, 10, 10, 10);
					checkBoxLayout.addView(cBox, -2, -2);
					alertDialog.setView(checkBoxLayout);
				}
				dialog.setCanceledOnTouchOutside(false);
			}
		}
		return dialog;
	}

	/**
	 * Only a shown plugin has a menu. Marking it created stops onPrepareOptionsMenu from building
	 * it a second time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (currentPlugin != null) {
			menu.clear();
			currentPlugin.setMenuCreated(true);
			result = currentPlugin.onCreateOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	/**
	 * A shown plugin gets the key first, and a Back it does not use closes it. Without a plugin,
	 * Back while GameConfig.webView is visible goes to the main canvas as a released key and is
	 * consumed. Other keys go to gameView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (currentPlugin != null) {
			if (currentPlugin.onKeyDown(keyCode, event)) {
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				currentPlugin.exit();
				return true;
			}
		} else {

			if (keyCode == KeyEvent.KEYCODE_BACK && GameConfig.webView != null && GameConfig.webView.getVisibility() == View.VISIBLE) {
				TouchState touchState = new TouchState();
				touchState.pressed = false;
				touchState.keyCode = keyCode;
				GameMidlet.getMainCanvas().shouldHandle(touchState);
				GameMidlet.getMainCanvas().isReady(touchState);
				return true;
			}

			if (gameView != null && gameView.onKeyDown(keyCode)) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Unlike onKeyDown, a key the plugin does not use falls through to gameView.
		if (currentPlugin != null) {
			if (currentPlugin.onKeyUp(keyCode, event)) {
				return true;
			}
		}
		if (gameView != null && gameView.onKeyUp(keyCode)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (currentPlugin != null) {
			result = currentPlugin.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		if (currentPlugin != null) {
			currentPlugin.onOptionsMenuClosed(menu);
		}
	}

	/**
	 * Releases the wake lock, pauses the game view and stops the game and the plugin. When
	 * resumeScheduled is set, a DeferredCallTask runs two seconds later. sensorManager is set on
	 * both paths of onCreate.
	 */
	@Override
	public void onPause() {
		Log.i(this.logTag, "onPause");
		super.onPause();
		if (gameView != null) {
			closeBackgroundLight();
			gameView.pause();
			if (game != null) {
				game.onStop();
			}
			if (currentPlugin != null) {
				currentPlugin.onPause();
			}
			if (resumeScheduled) {
				handler.postDelayed(new DeferredCallTask(this), 2000L);
			}

			sensorManager.unregisterListener(sensorListener);
		}
	}

	/**
	 * A managed dialog is created once and then reused, so the date picker's date is updated on
	 * every showing. dialogInfo is cleared for every id, so each showing needs a new config.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 113:
			DialogConfig dialogInfo = this.dialogInfo;
			((DatePickerDialog) dialog).updateDate(dialogInfo.dateYear,
					dialogInfo.dateMonth, dialogInfo.dateDay);
			break;
		}
		dialogInfo = null;
	}

	/**
	 * Builds the plugin menu here when onCreateOptionsMenu has not built it yet.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		if (currentPlugin != null) {
			if (!currentPlugin.isMenuCreated()) {
				menu.clear();
				currentPlugin.setMenuCreated(true);
				currentPlugin.onCreateOptionsMenu(menu);
			}

			result = currentPlugin.onPrepareOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Undoes onPause: takes the wake lock again, resumes gameView and the plugin, restarts the
	 * game only when the surface is attached, and registers the shake listener at game rate again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		GameActivity.logDebug("resume ria client!");
		openBackgroundLight();
		if (gameView != null) {
			gameView.resume();
			if (currentPlugin != null) {
				currentPlugin.onResume();
			}
			if (gameView.isAttached() && game != null) {
				game.onStart();
			}

			sensorManager.registerListener(sensorListener, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Stops drawing and calls game.onPause. onPause, by contrast, calls game.onStop.
	 */
	@Override
	public void onStop() {
		Log.i(logTag, "onStop");
		super.onStop();
		if (gameView != null) {
			gameView.pauseDrawing();
			if (game != null) {
				game.onPause();
			}
			if (currentPlugin != null) {
				currentPlugin.onStop();
			}
		}
	}

	/**
	 * A shown plugin receives every touch, and its result is returned unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentPlugin != null) {
			return currentPlugin.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows a plugin's content at once and makes it current. The outgoing plugin first takes back
	 * its content view. The new plugin's owner becomes the outgoing plugin, or null when the game
	 * was showing, in which case the game view is paused and the game stopped. Showing the current
	 * plugin again does nothing, and a plugin without a content view is ignored.
	 */
	@Override
	public void setCurrentPlugin_direct(PluginActivity activity,
			ViewGroup.LayoutParams param) {
		if (currentPlugin != null) {
			if (currentPlugin.equals(activity)) {
				return;
			}
			ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
			View content = group.getChildAt(0);
			if (content != null) {
				currentPlugin.resetContectView(content);
			}
		}
		Object contentView = activity.getContentView();
		if (contentView != null) {
			// An Integer content view is a layout resource id; anything else is a View.
			if (contentView instanceof Integer) {
				setContentView(((Integer) contentView).intValue());
			} else {
				if (param != null) {
					setContentView((View) contentView, param);
				} else {
					setContentView((View) contentView);
				}
			}
			if (pluginActivities == null) {
				pluginActivities = new Vector();
			}
			// Removed from the list while it sits in the owner chain, so releaseResources reaches
			// it through the chain.
			if (pluginActivities.contains(activity)) {
				pluginActivities.removeElement(activity);
			}
			activity.setOwner(currentPlugin);
			if (currentPlugin != null) {
				currentPlugin.onPause();
			} else {
				gameView.pause();
				game.onStop();
			}
			// A plugin in state 0 is left alone. Any other state is resumed, and a plugin flagged
			// as in background has the flag cleared and is shown through a PluginShowTask posted
			// to handler.
			if (activity.getState() != 0) {
				activity.onResume();
				if (activity.isInBackGround()) {
					activity.setBackGround(false);
					handler.post(new PluginShowTask(this, activity));
				}

			}

			currentPlugin = activity;

		}
	}

	/**
	 * Queues type 105 instead of switching at once, with the layout params in obj. Pending 105 and
	 * 106 messages are removed first, so only the latest switch is carried out.
	 */
	@Override
	public void setCurrentPlugin_indirect(PluginActivity activity,
			ViewGroup.LayoutParams param) {
		if (activity != null) {
			GameMessageHandler messageHandler = handler;
			messageHandler.removeMessages(105);
			messageHandler.removeMessages(106);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 105;
			bundle.putInt("_message_type", 105);
			bundle.putSerializable("_plugin_", activity);
			msg.obj = param;
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}
}
