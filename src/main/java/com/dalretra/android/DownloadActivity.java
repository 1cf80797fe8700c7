/*
 * Downloads a file over HTTP on a worker thread, optionally switching the device network first,
 * then installs, registers or unpacks it depending on the mode and file extension. On the activity
 * path, onCreate reads the intent extras and calls prepareDownload. prepareDownload settles the
 * network type and target path and starts a DownloadThread. connect opens the connection with
 * retries and sets state, and finishDownload acts once state reaches 3. The worker reaches the UI
 * only through Bundle messages to uiHandler and blocks until each is handled. The static entry
 * points run the same logic with notifyUi off.
 */
package com.dalretra.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.BitmapImage;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.plugin.PluginActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 系统下载程序：http 下载/本地缓存/自动解压 异步通知
 *
 * state: 0 connecting, 1 error, 2 downloading, 3 finished, 5 installing,
 * 6 installed, -1 destroyed
 */
public class DownloadActivity extends PluginActivity implements
		PluginActivity.PluginCallBack {
	static Logger LOG = Logger.forClass(DownloadActivity.class);

	// intent start parameter
	private String downloadUrl = null;
	/**
	 * Requested network type; "none" means connect and onDestroy leave the device network alone.
	 */
	private String networkType = "none";

	String filePath = null;

	// state var:
	public int state = 0;
	// UI
	TextView notificationView = null;
	ProgressBar progressBar = null;
	Button positiveButton = null;
	Button negativeButton = null;
	Button backgroundButton = null;

	TextView infoBox = null;
	/**
	 * Checked by connect before each attempt and after each response; when true, no further
	 * attempt is made.
	 */
	boolean cancelled = false;
	/**
	 * Set by cancelDownload; connect clears it again after dropping a WML response.
	 */
	boolean aborted = false;
	/**
	 * Set when a 200 response carried a WML content type instead of the file.
	 */
	boolean wmlDetected = false;

	DownloadThread downloadThread = null;
	HttpClient httpClient = null;
	HttpResponse response = null;
	FileOutputStream fileOutput = null;
	InputStream inputStream = null;
	/**
	 * Taken from the response entity in loadStream; the entity reports a negative value when the
	 * length is unknown.
	 */
	long contentLength = 0;
	long downloadedBytes = 0;
	long bytesWritten = 0;
	/**
	 * From extra PARA6, default true; when false, installApk only relabels a button instead of
	 * launching the installer.
	 */
	private boolean autoInstall = true;
	/**
	 * From extra PARA7; when true, finishDownload tells the main canvas the download finished and
	 * onPluginShow does not close the activity.
	 */
	private boolean silentMode = false;
	/**
	 * From extra PARA11; the file goes to prepareDownload's saveDir instead of external storage,
	 * and only URLs ending in .jar are started.
	 */
	boolean pluginMode = false;
	private String pluginPath = null;
	private String pluginName = null;

	String title = "";

	DecimalFormat decimalFormat = null;
	private UiUpdateHandler uiHandler = null;
	String externalDir = null;
	/**
	 * When true and not silent, onPluginShow clears it and finishes the activity after a 2 s
	 * pause.
	 */
	boolean pendingFinish = false;
	/**
	 * False for the static entry points: every send* and disableButton call becomes a no-op, and
	 * prepareDownload skips its widget updates.
	 */
	boolean notifyUi = true;

	/**
	 * Set only by startDownloadToFile; makes finishDownload unpack a downloaded .zip into a
	 * private app directory.
	 */
	private boolean unzipMode = false;

	/**
	 * Every UI update travels as a Bundle whose SET_TYPE key names the action, here SET_VIEWTEXT
	 * carrying a string resource id.
	 */
	final void sendTextId(int textId) {
		if (notifyUi) {
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SET_TYPE", "SET_VIEWTEXT");
			bundle.putInt("VIEW_TEXT", textId);
			m.setData(bundle);

			sendUiMessage(m);
		}
	}

	/**
	 * Sends while holding this object's monitor, then wait()s, which releases the monitor and
	 * blocks the calling thread until notify is called on this object, so each update is handled
	 * before the worker goes on. With no handler, whether headless or after onDestroy, it returns
	 * at once. An interrupt or other exception is printed and swallowed.
	 */
	private void sendUiMessage(Message msg) {
		synchronized (this) {
			try {
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
					wait();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After connect, only state 2 hands the live entity stream to the callback. The callback must
	 * read it inside onStream, because the finally block closes the stream, drops the response and
	 * shuts the client down. Callback exceptions are printed, not passed on; any other state
	 * reports onError.
	 */
	final void loadStream(StreamCallback callback, Object reserved) {
		connect();
		if (state == 2) {
			try {
				inputStream = response.getEntity().getContent();
				contentLength = response.getEntity().getContentLength();
				callback.onStream(inputStream, reserved);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					inputStream = null;
				}
				response = null;
				closeConnection();
			}
		} else {
			callback.onError(reserved);
		}
	}

	final void sendNotificationText(String text) {
		if (notifyUi) {
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SET_TYPE", "SET_NOTIFICATION");
			// A null text is sent as an empty string.
			bundle.putString("VIEW_TEXT", text == null ? "" : text);
			m.setData(bundle);

			sendUiMessage(m);
		}
	}

	/**
	 * The new instance is never shown, so notifyUi is off and only the URL and the global network
	 * type are set. True only means the StreamLoadThread was started; false when url or callback
	 * is null.
	 */
	public static boolean startDownload(String url, StreamCallback callback,
			Object reserved) {
		if (url != null && callback != null) {

			DownloadActivity activity = new DownloadActivity();
			activity.networkType = GameConfig.networkType;
			activity.notifyUi = false;
			activity.downloadUrl = url;

			StreamLoadThread thread = new StreamLoadThread(activity, callback,
					reserved);
			thread.start();
			return true;
		}

		return false;
	}

	/**
	 * Downloads a file without UI, zip files are unpacked when finished
	 * 
	 * @param url
	 *            download uri
	 * @param savedAs
	 *            saved file name without ext
	 * @return success
	 */
	public static boolean startDownloadToFile(String url, String savedAs) {
		if (url != null && savedAs != null) {
			DownloadActivity activity = new DownloadActivity();
			String ext = url.substring(url.lastIndexOf(".") + 1);
			activity.networkType = GameConfig.networkType;
			activity.notifyUi = false;
			// With unzipMode set, finishDownload unpacks a .zip after the download; pluginMode
			// stays false, so the file goes to external storage.
			activity.unzipMode = true;
			return activity.prepareDownload(url, savedAs, ext, null);
		}

		return false;
	}

	/**
	 * Returns false without starting anything when external storage is removed outside plugin
	 * mode, or when no fileName/ext is given and the URL has no separator. Otherwise it deletes
	 * any old file at the target and starts a DownloadThread, so true does not mean the download
	 * succeeded.
	 */
	private boolean prepareDownload(String url, String fileName, String ext,
			String saveDir) {
		// While charging, the global network type always wins; otherwise the requested type is
		// reconciled with it in the steps below.
		if (GameConfig.isCharging) {
			networkType = GameConfig.networkType;
		} else {
			if (networkType != null) {
				networkType = networkType.toLowerCase();
			}

			// An empty or "none" request, or a global type of "none", falls back to the global
			// type.
			if (networkType == null || networkType.equals("") ||
					networkType.equals("none") ||
					GameConfig.networkType.equals("none")) {
				networkType = GameConfig.networkType;
			}

			// Wifi is used whenever the global type is wifi, and a wifi request is replaced by the
			// global type when it is not.
			if (GameConfig.networkType.equals("wifi")) {
				networkType = "wifi";
			} else {
				if (networkType.toLowerCase().equals("wifi")) {
					networkType = GameConfig.networkType;
				}
			}

			// Same family with a different prefix takes the global type, e.g. request "abnet" with
			// global "cdnet" gives "cdnet".
			if ((networkType.indexOf("net") != -1 &&
					GameConfig.networkType.indexOf("net") != -1
					&& !networkType.equals(GameConfig.networkType)) ||
					(
							networkType.indexOf("wap") != -1 &&
									GameConfig.networkType.indexOf("wap") != -1
									&& !networkType.equals(GameConfig.networkType))) {
				networkType = GameConfig.networkType;
			}

			// Opposite families keep the requested family but take the global prefix, e.g. "abnet"
			// with global "cdwap" gives "cdnet", while "cdnet" with "cdwap" stays unchanged.
			if (networkType.indexOf("net") != -1
					&& GameConfig.networkType.indexOf("wap") != -1) {
				String usingHead = networkType.substring(0, networkType.indexOf("net"));
				String licName = GameConfig.networkType
						.substring(0,
								GameConfig.networkType.indexOf("wap"));
				if (!usingHead.equals(licName)) {
					networkType = licName + "net";
				}
			} else if (networkType.indexOf("wap") != -1 &&
					GameConfig.networkType
							.indexOf("net") != -1) {
				String usingHead = networkType.substring(0, networkType.indexOf("wap"));
				String licName = GameConfig.networkType
						.substring(0,
								GameConfig.networkType.indexOf("net"));
				if (!usingHead.equals(licName)) {
					networkType = licName + "wap";
				}
			}
		}

		downloadUrl = url;

		String dir;
		if (!pluginMode) {
			// This local state shadows the state field within this block.
			final String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_REMOVED)
					|| state.equals(Environment.MEDIA_BAD_REMOVAL)) {
				externalDir = null;
				LOG.debug("external storage is unpresent!!!");

				// On the activity path the user sees the message, and FinishTask is posted to run
				// 2000 ms later.
				if (notifyUi) {
					infoBox.setText(StringResources
							.getStringResourceId("no_external_storage"));
					notificationView.setText(StringResources
							.getStringResourceId("no_external_storage"));
					positiveButton.setEnabled(false);
					uiHandler.postDelayed(new FinishTask(this), 2000);
				}

				return false;
			} else {

				dir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + "download";
				// external directory
				externalDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// Read-only or other unmounted states are only logged; the download still goes
				// ahead with the same path.
				if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {

				} else {

					if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY
							.equals(state)) {
						// we can only read external storage!!!
						LOG.debug("external storage is only readable!!!");

					} else {
						// we can't read nor write external storage!!!
						LOG.debug("external storage is not avliable!!!");
					}
				}
			}
		} else {
			// plugin mode saves into the given directory
			dir = saveDir;
		}

		// Appending a separator lets the file path below be built by plain concatenation.
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}

		File fileparent = new File(dir);
		// make sure the path is ok
		if (!fileparent.exists()
				|| (fileparent.exists() && !fileparent.isDirectory())) {
			fileparent.mkdir();
		}

		if (fileName != null && ext != null) {
			filePath = dir + fileName + "." + ext;
		} else {
			int sp = url.lastIndexOf('/');
			int dp = url.lastIndexOf('\\');
			sp = sp > dp ? sp : dp;
			if (sp == -1) {
				LOG.debug("download error : invalidate download url ->" + url);
				return false;
			}
			filePath = dir + url.substring(sp + 1);
		}

		File file = new File(filePath);
		// ensure the file is new
		if (file.exists() && file.isFile()) {
			file.delete();
		}
		LOG.debug("current file store path :" + filePath);

		downloadThread = new DownloadThread(this);

		downloadThread.start();

		return true;
	}

	/**
	 * A null response counts as WML. Header names are compared ignoring case, but the content-type
	 * value is matched by substring as written, so a value with a charset suffix still matches.
	 */
	private static boolean isWmlResponse(HttpResponse hr) {
		if (hr == null) {
			return true;
		}

		Header[] allHeaders = hr.getAllHeaders();
		if (allHeaders != null && allHeaders.length > 0) {
			for (int i = 0; i < allHeaders.length; i++) {
				Header header = allHeaders[i];
				if (header == null) {
					continue;
				}

				String key = header.getName();

				if (key != null) {
					String value = header.getValue();

					LOG.debug("Head Info--> key: " + key + " ,value: " + value);
					if (key.toLowerCase().equals("content-type")) {
						// vnd.wap.wmlc, vnd.wap.wml
						if (value.indexOf("application/vnd.wap.wmlc") != -1
								||
								value.indexOf("application/vnd.wap.wml") != -1) {
							return true;
						}
					}

				}

			}
		}

		return false;
	}

	final void sendButtonText(int textId) {
		if (notifyUi) {
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SET_TYPE", "SET_BUTTONTEXT");
			bundle.putInt("BUTTON_TEXT", textId);
			m.setData(bundle);

			sendUiMessage(m);
		}

	}

	/**
	 * Shows the unpacking text and disables all three buttons, then unpacks every entry of src
	 * under dstDirectory. Directory entries are created; file entries get their parent directories
	 * first and are then copied. An IOException ends extraction at that entry and is printed, not
	 * thrown.
	 */
	private void unzip(String src, String dstDirectory) {
		sendTextId(StringResources.getStringResourceId("upcompresing"));
		sendButtonText(StringResources.getStringResourceId("upcompresing"));

		disableButton(0);
		disableButton(1);
		disableButton(2);

		try {
			/*
			 * 获取一个ZipInputStream指向Zip文件
			 */
			FileInputStream fis = new FileInputStream(src);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					fis));

			int count;
			ZipEntry entry;
			byte data[] = new byte[2048];

			/* 枚举解压文件中的所有文件 */
			/*
			 * 建立Zip解压输入流 建立单个文件输出流
			 */
			File filediretory = new File(dstDirectory);
			filediretory.mkdirs();
			// The prefix ends with a separator so that a sibling such as "/d/app_x2" does not pass
			// as lying inside "/d/app_x".
			String baseCanonical = filediretory.getCanonicalPath();
			String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical
					: baseCanonical + File.separator;

			while ((entry = zis.getNextEntry()) != null) {
				String currentFileName = null;

				if (entry != null) {
					currentFileName = dstDirectory + File.separator
							+ entry.getName();
				} else {
					continue;
				}

				File currentfile = new File(currentFileName);
				String entryCanonical = currentfile.getCanonicalPath();
				// Entries whose canonical path falls outside the target, e.g. "../x.txt", are
				// skipped instead of written.
				if (!entryCanonical.equals(baseCanonical)
						&& !entryCanonical.startsWith(basePrefix)) {
					LOG.debug("skip zip entry outside target directory: " + entry.getName());
					continue;
				}

				if (entry.isDirectory()) {

					currentfile.mkdirs();

					continue;
				} else {
					File fileParent = new File(currentFileName.substring(0,
							currentFileName.lastIndexOf(File.separator)));

					if (!fileParent.exists() || fileParent.isFile()) {
						fileParent.mkdirs();
					}

				}

				FileOutputStream fos = new FileOutputStream(currentfile);

				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);

				/* 读取并输出当前解压文件 */
				while ((count = zis.read(data, 0, 2048)) != -1) {
					dest.write(data, 0, count);
				}

				dest.flush();
				dest.close();

			}

			zis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		LOG.debug("decode " + src + " sucessfully!");
	}

	/**
	 * Shutting down the connection manager releases the open connection; clearing the field makes
	 * repeated calls no-ops.
	 */
	final void closeConnection() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	/**
	 * which is 0, 1 or 2 in the calls here; the handler decides which button each code means.
	 */
	final void disableButton(int which) {
		if (notifyUi) {
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SET_TYPE", "DISABLE_BUTTON");
			bundle.putInt("BUTTON_CODE", which);
			m.setData(bundle);

			sendUiMessage(m);
		}

	}

	/**
	 * Runs only in state 3, with checks in priority order: an .apk is installed, a plugin download
	 * is registered, and a .zip in unzip mode is unpacked. Other files are left as they are.
	 */
	final void finishDownload() {
		if (state == 3) {
			if (filePath.toLowerCase().endsWith(".apk")) {
				// install apk now
				installApk();
			} else if (pluginMode && pluginPath != null) {
				sendTextId(StringResources.getStringResourceId("prepare_install"));
				sendButtonText(StringResources.getStringResourceId("prepare_install"));
				disableButton(0);
				disableButton(1);
				disableButton(2);
				state = 5;
				try {
					// Pauses a random number of milliseconds, taken modulo 2000, before
					// registering, with state held at 5 meanwhile.
					Thread.sleep(Math.abs(new Random().nextInt()) % 2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				registerPlugin(pluginPath, pluginName);
				state = 6;
				sendTextId(StringResources.getStringResourceId("installed"));

				sendButtonText(StringResources.getStringResourceId("ok"));
			} else if (unzipMode && filePath.toLowerCase().endsWith(".zip")) {

				// Archive name without extension, e.g. "/sdcard/download/pack.zip" gives "pack";
				// getDir then creates or opens the private directory for that name.
				String fileName = filePath.substring(filePath.lastIndexOf(File.separator)
						+ 1, filePath.lastIndexOf("."));

				File privateFileParent = getContext().getDir(fileName, Context.MODE_PRIVATE);
				String filePathName = privateFileParent.getAbsolutePath();
				unzip(filePath, filePathName);

				// If the archive brought an icon.png, a shortcut named after the archive is added
				// with it. The activity's onDestroy runs afterwards, even when loading the icon
				// fails.
				File exPicFileParent = new File(filePathName + File.separator + "icon.png");
				if (exPicFileParent.exists() && exPicFileParent.isFile()) {
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(exPicFileParent);
						BitmapImage bitmapImage = BitmapImage.load(fileInputStream);

						// add a shortcut
						((GameActivity) GameActivity.activityContext).addShortcutWithIcon(fileName, bitmapImage);
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						if (fileInputStream != null) {
							try {
								fileInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						DownloadActivity.this.onDestroy();
					}
				}
			}

			// Silent downloads report completion to the main canvas instead of through the UI.
			if (silentMode) {
				GameMidlet.getMainCanvas().setDownloadFinished(true);
			}
		}

	}// end of finish download

	final void sendProgress(int percent) {
		if (notifyUi) {
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SET_TYPE", "SET_PROGRESS");
			bundle.putInt("PROGRESS_PERCENT", percent);
			m.setData(bundle);

			sendUiMessage(m);
		}
	}

	/**
	 * With autoInstall on, waits 2 s and opens the file with an ACTION_VIEW intent of the APK MIME
	 * type, which hands it to the system package installer. On the UI path it then leaves via
	 * exit(). A failure to start the intent is only logged, and state stays 5.
	 */
	final void installApk() {
		if (!autoInstall) {
			disableButton(2);
			sendButtonText(StringResources.getStringResourceId("back"));
		} else {
			// try to install
			sendTextId(StringResources.getStringResourceId("prepare_install"));
			sendButtonText(StringResources.getStringResourceId("prepare_install"));

			// hide buttons
			disableButton(0);
			disableButton(1);
			state = 5;

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");

				startActivity(intent);

				if (notifyUi) {
					exit();
				}
			} catch (Exception e) {
				LOG.debug("install failed!");
			}
		} // end if
	}

	/**
	 * Marks the download aborted, shuts down the connection and closes both streams. It then marks
	 * the partial file for deletion when the VM exits rather than deleting it now. Any failure is
	 * logged and skips the remaining steps.
	 */
	final void cancelDownload() {
		aborted = true;
		cancelled = false;

		try {
			closeConnection();
			if (fileOutput != null) {
				fileOutput.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}

			File fh = new File(filePath);
			fh.deleteOnExit();

		} catch (Exception e) {
			LOG.debug("cancel download exception: " + e.getMessage());
		}
	}

	/**
	 * Makes up to three GET attempts and sets state: 2, with the response left open, on the first
	 * 200 that is not WML; otherwise 1. A non-200 status, an exception or a WML page moves on to
	 * the next attempt, and the cancelled flag ends the loop. A null URL sets 1 straight away.
	 */
	public final void connect() {
		if (downloadUrl != null) {
			state = 0;

			sendTextId(StringResources.getStringResourceId("connecting"));

			sendButtonText(StringResources.getStringResourceId("connecting"));
			disableButton(1);

			// The device network is switched only when a concrete type differing from the global
			// one was requested; onDestroy restores it under the same test.
			if (!networkType.equals("none") && !networkType.equals(GameConfig.networkType)) {
				GameMidlet.getMainCanvas().beforeNetworkSwitch();

				PalmUtils.initNetwork(networkType);
			}

			sendTextId(StringResources.getStringResourceId("ftp_connection"));

			for (int i = 3; i > 0; i--) {
				if (cancelled) {
					break;
				}

				long ct = System.currentTimeMillis();

				try {
					httpClient = new DefaultHttpClient();
					// Both timeouts are in milliseconds, so a connect or read stalled for 10 s
					// fails and counts as a failed attempt.
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 10000);

					// WAP types route through a fixed HTTP proxy on port 80, with a different host
					// for ctwap.
					if (networkType.toLowerCase().indexOf("wap") != -1) {
						// wap network
						String proxy = "10.0.0.172";
						if (networkType.equals("ctwap")) {
							proxy = "10.0.0.200";
						}

						HttpHost hh = new HttpHost(proxy, 80);
						httpClient.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, hh);
					}

					HttpGet httpget = new HttpGet(downloadUrl);
					response = httpClient.execute(httpget);

					int code = response.getStatusLine().getStatusCode();

					if (code == 200) {
						if (!cancelled) {
							if (isWmlResponse(response)) {
								wmlDetected = true;
								// The WML response is dropped and another attempt is made; aborted
								// is reset because cancelDownload set it.
								cancelDownload();
								aborted = false;
								continue;
							} else {
								state = 2;
								sendTextId(StringResources.getStringResourceId("verifing_download_file"));

								disableButton(1);
								LOG.debug("open connection to :" + downloadUrl
										+ " successfully,use time:"
										+ (System.currentTimeMillis() - ct));
								return;
							}
						}
					} else {
						if (!cancelled) {
							continue;
						}
					}
					closeConnection();
				} catch (Exception e) {
					closeConnection();
					continue;
				}

				// Reached only when cancelled was set while a response was in hand; the loop stops
				// without further attempts.
				break;
			}

			// Attempts are used up or the loop was broken, so no usable connection is left.
			state = 1;

			return;
		}
		state = 1;
	}

	/**
	 * Binds views and listeners, then reads the extras. PARA0 is the URL; PARA1 and PARA2 become
	 * prepareDownload's file name and extension, and PARA3 its save directory. PARA4 is the
	 * network type and PARA5 the title; PARA6, PARA7 and PARA11 to PARA13 fill the flags and
	 * plugin settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId("download_ui"));
		setPluginCallBack(this);

		String url = null;
		String rPath = null;
		String wAccess = null;
		String postfix = null;

		positiveButton = (Button) this.findViewById(this
				.getIDId("download_positive_button"));
		negativeButton = (Button) this.findViewById(this
				.getIDId("download_negative_button"));
		backgroundButton = (Button) this.findViewById(this
				.getIDId("gotobackround_button"));
		infoBox = (TextView) this.findViewById(this
				.getIDId("download_infoBox"));

		notificationView = (TextView) this.findViewById(this
				.getIDId("download_notification"));
		progressBar = (ProgressBar) this.findViewById(this
				.getIDId("download_progressbar"));

		ButtonClickListener pl = new ButtonClickListener(this);

		negativeButton.setOnClickListener(pl);
		positiveButton.setOnClickListener(pl);
		backgroundButton.setOnClickListener(new HideClickListener(this));

		negativeButton.setText(StringResources.getStringResourceId("cancel"));
		positiveButton
				.setText(StringResources.getStringResourceId("connecting"));
		backgroundButton.setText(StringResources.getStringResourceId("run_backround"));
		notificationView.setText(StringResources.getStringResourceId("connecting"));

		Intent mIntent = getIntent();
		Bundle bd = null;

		if (mIntent != null) {
			bd = mIntent.getExtras();
			if (bd != null) {
				url = bd.getString("PARA0");
				postfix = bd.getString("PARA1");
				rPath = bd.getString("PARA2");
				wAccess = bd.getString("PARA3");

				networkType = bd.getString("PARA4");
				title = bd.getString("PARA5");
				autoInstall = Boolean.valueOf(bd.getBoolean("PARA6", true));
				silentMode = Boolean.valueOf(bd.getBoolean("PARA7", false));

				pluginMode = Boolean.valueOf(bd.getBoolean("PARA11", false));
				if (pluginMode) {
					pluginPath = bd.getString("PARA12");
					pluginName = bd.getString("PARA13");

					// In plugin mode, the value returned by uninstallPlugin replaces the save
					// directory from PARA3.
					if (pluginPath != null) {
						// uninstall plugin first
						wAccess = uninstallPlugin(pluginPath);
					}
				}
			}
		}

		if (url != null) {
			// set title if not null
			if (title != null) {
				infoBox.setText(title);
				infoBox.setTextSize(20);
				infoBox.setPadding(20, 20, 20, 20);
				infoBox.setClickable(false);
			}

			// A plugin URL must end in .jar; otherwise nothing starts and uiHandler stays null, so
			// no updates are sent.
			if (pluginMode && !url.toLowerCase().endsWith(".jar")) {
				LOG.debug("wrong Plugin download url!");
			} else {
				// The handler must exist before prepareDownload starts the worker, because the
				// worker's updates go through it.
				uiHandler = new UiUpdateHandler(this);
				prepareDownload(url, postfix, rPath, wAccess);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		switch (state) {
		// case 0 falls through to case 2, so both connecting and downloading sessions are
		// cancelled.
		case 0:
		case 2:
			cancelDownload();
		}

		if (networkType != null && !networkType.equals("none")
				&& !networkType.equals(GameConfig.networkType)) {
			GameMidlet.getMainCanvas().restoreNetwork();
		}

		closeConnection();
		state = -1;
		fileOutput = null;
		inputStream = null;
		downloadThread = null;
		downloadUrl = null;
		networkType = null;
		filePath = null;
		decimalFormat = null;
		// With uiHandler cleared, later worker calls to sendUiMessage return without waiting.
		uiHandler = null;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPluginHide(PluginActivity arg0) {
	}

	@Override
	public void onPluginShow(PluginActivity arg0) {
		// finishDownload does nothing unless state is 3; the 2 s pause before finish() below runs
		// on the calling thread.
		finishDownload();
		if (pendingFinish && !silentMode) {
			pendingFinish = false;

			try {
				Thread.sleep(2000);
				this.finish();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
