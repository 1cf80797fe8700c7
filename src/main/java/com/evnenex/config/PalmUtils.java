/*
 * Collects the static helpers the game runtime uses for text, dates, files, caches, HTTP, network
 * setup and packet serialization. Image and byte loading falls through several sources in turn: a
 * packet stored in EvnenexCache, then a file in the app's private order directory (a screen-size
 * subfolder first), then an Android resource named with the screen size, then the plain name.
 * savePacket writes a type byte, a type-specific payload and an attributes string into the shared
 * EvnenexCache, and loadPacket reads the same layout back, so the two must change together.
 * Startup values live in a separate "_startup_" cache whose keys storeStartupValue and
 * loadSettingValue must agree on. splitScriptBlocks relies on findStatementEnd to cut script text
 * into statements outside quoted strings.
 */
package com.evnenex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.apn.ApnEntry;
import app.apn.ConnectInfo;
import app.device.BitmapImage;
import app.device.TextMetrics;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.cache.EvnenexCache;
import com.evnenex.core.GameConfig;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.GmlCodec;
import com.evnenex.core2.Property;
import com.evnenex.core2.StringValue;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.ImageBrowser;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class PalmUtils {
	private static Logger log = Logger.forTag("");
	private static boolean ready = false;
	private static long cacheTimes[] = null;


	/**
	 * Returns the text between the first "<title>" and the first "</title>"; the start skips the
	 * opening tag, whose length is the title length plus 2. Example: title "id" in "<id>42</id>"
	 * gives start 0+2+2=4 and end 6, so the result is "42".
	 */
	public static java.lang.String extractTag(java.lang.String text, java.lang.String title) {
		if (title == null) {
			return null;
		}
		// Cheap early exit when the title text appears nowhere; a null text throws here instead of
		// returning null.
		if (text.indexOf(title) == -1) {
			return null;
		}
		int i = 0;
		int j = 0;
		i = text.indexOf("<" + title + ">") + 2 + title.length();
		j = text.indexOf("</" + title + ">");
		if ((i == -1) || (j == -1)) {
			return null;
		} else {
			return text.substring(i, j);
		}

	}

	//以十个汉字的平均宽度作为单字宽度
	public static int readCount(TextMetrics gw) {
		// Integer division truncates, so a measured total width of 125 yields a per-character
		// width of 12.
		java.lang.String s = "一二三四五六七八九十";
		return (int) (gw.stringWidth(s) / 10);
	}

	/**
	 * Literal, non-regex replacement of every occurrence, scanned left to right; if any argument
	 * is null the original string comes back unchanged.
	 */
	public static java.lang.String replaceAll(java.lang.String ori, java.lang.String st, java.lang.String des) {
		java.lang.String result = "";
		if ((ori == null) || (st == null) || (des == null)) {
			return ori;
		}
		java.lang.String temp = ori;
		int irst = -1;
		// Each pass moves the text before the match plus the replacement into the result and keeps
		// scanning after the match. Example: "a.b.c" with "." to "/" gives "a/b/c".
		while ((irst = temp.indexOf(st)) != -1) {
			java.lang.String ll = temp.substring(0, irst);
			temp = temp.substring(irst + st.length());
			result = result + ll + des;
		}
		result = result + temp;
		return result;
	}



	/**
	 * Any failure, including a null array, makes this return null rather than throw.
	 */
	public static java.lang.String decodeUtf8(byte[] byteBuffer) {
		java.lang.String sRet = null;
		try {

			sRet = new java.lang.String(byteBuffer, 0, byteBuffer.length, "UTF-8");
		}

		catch (java.lang.Exception e) {
			return null;
		}
		return sRet;
	}

	/**
	 * Fills placeholder runs in the pattern with the current year, month, day, hour, minute,
	 * second and weekday, in that order. Each field replaces the span from the first to the last
	 * occurrence of its marker, so the span width decides how many digits are kept.
	 */
	public static java.lang.String formatDatePattern(java.lang.String timeString) {
		if (timeString == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		java.lang.StringBuilder builder = new java.lang.StringBuilder(timeString);
		int year_r, year_r2;
		year_r = builder.indexOf("");
		if (year_r != -1)
			year_r2 = builder.lastIndexOf("");
		else
			year_r2 = -1;
		if (year_r2 != -1) {
			java.lang.String year = java.lang.String.valueOf(calendar.get(Calendar.YEAR));
			// A year longer than the span keeps only its last digits: a four-digit year in a span
			// of width 2 keeps its last two digits.
			if (year.length() >= year_r2 - year_r + 1) {
				year = year.substring(year.length() - (year_r2 - year_r + 1));
			}

			builder.replace(year_r, year_r2 + 1, year);
		}

		int mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {
			java.lang.String mon = java.lang.String.valueOf(calendar.get(Calendar.MONTH) + 1);
			// A value shorter than the span gets exactly one leading zero, so month 3 in a span of
			// width 2 becomes "03". A span of width 3 still receives only "03".
			if (mon.length() >= year_r - mon_r + 1) {
				mon = mon.substring(mon.length() - (year_r - mon_r + 1));
			} else {
				mon = "0" + mon;
			}
			builder.replace(mon_r, year_r + 1, mon);
		}

		mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {
			java.lang.String day = java.lang.String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			if (day.length() >= year_r - mon_r + 1) {
				day = day.substring(day.length() - (year_r - mon_r + 1));
			} else {
				day = "0" + day;
			}
			builder.replace(mon_r, year_r + 1, day);
		}

		mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {
			java.lang.String hour = java.lang.String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			if (hour.length() >= year_r - mon_r + 1) {
				hour = hour.substring(hour.length() - (year_r - mon_r + 1));
			} else {
				hour = "0" + hour;
			}
			builder.replace(mon_r, year_r + 1, hour);
		}

		mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {
			java.lang.String minute = java.lang.String.valueOf(calendar.get(Calendar.MINUTE));
			if (minute.length() >= year_r - mon_r + 1) {
				minute = minute.substring(minute.length() - (year_r - mon_r + 1));
			} else {
				minute = "0" + minute;
			}
			builder.replace(mon_r, year_r + 1, minute);
		}

		mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {
			java.lang.String second = java.lang.String.valueOf(calendar.get(Calendar.SECOND));
			if (second.length() >= year_r - mon_r + 1) {
				second = second.substring(second.length() - (year_r - mon_r + 1));
			} else {
				second = "0" + second;
			}
			builder.replace(mon_r, year_r + 1, second);
		}

		mon_r = builder.indexOf("");
		if (mon_r != -1)
			year_r = builder.lastIndexOf("");
		else
			year_r = -1;
		if (year_r != -1) {

			java.lang.String week = "";
			int iw = calendar.get(Calendar.DAY_OF_WEEK);
			// The weekday span width chooses the prefix: width 2 or less uses the short form,
			// anything wider uses the long form.
			int weeklen = year_r - mon_r + 1;
			if (weeklen <= 2) {
				week = "";
			} else {
				week = "";
			}
			// Calendar.DAY_OF_WEEK runs from SUNDAY to SATURDAY, so every value hits a case and
			// the default never adds text.
			switch (iw) {
			case Calendar.SUNDAY:
				week += "";
				break;
			case Calendar.MONDAY:
				week += "";
				break;
			case Calendar.TUESDAY:
				week += "";
				break;
			case Calendar.WEDNESDAY:
				week += "";
				break;
			case Calendar.THURSDAY:
				week += "";
				break;
			case Calendar.FRIDAY:
				week += "";
				break;
			case Calendar.SATURDAY:
				week += "";
				break;

			default:
				break;
			}
			builder.replace(mon_r, year_r + 1, week);

		}

		return builder.toString();
	}

	/**
	 * Uses a 20000 ms connect and read timeout.
	 */
	public static java.lang.String getRespondString(java.lang.String strUrl, boolean bproxy) {
		return getRespondString(strUrl, bproxy, 20000);
	}

	public static java.lang.String getRespondString(java.lang.String strUrl, boolean bproxy, int nTimeout) {
        try {
			log.debug("getRespondString from \"" + strUrl + "\", proxy : " + bproxy);
			URL url = new URL(strUrl);
			HttpURLConnection con = null;
			// The proxy comes from GameConfig.proxyAddress in "host:port" form; without a colon,
			// the whole string is parsed as the port.
			if (bproxy) {
				String proxyHost = "";
				int proxyPort = 80;
				if (GameConfig.proxyAddress != null) {
					log.debug(GameConfig.proxyAddress + "\"");
					int split = GameConfig.proxyAddress.indexOf(':');
					if (split != -1)
						proxyHost = GameConfig.proxyAddress.substring(0, split);
					try {
						// A port that does not parse makes the whole request return null before
						// any connection is opened.
						proxyPort = Integer.valueOf(GameConfig.proxyAddress
								.substring(split + 1));
					} catch (Exception e) {
						return null;
					}
				}
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new InetSocketAddress(proxyHost, proxyPort));
				con = (HttpURLConnection) url.openConnection(proxy);
			} else
				con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(nTimeout);// 设置超时时间
			con.setReadTimeout(nTimeout);
			con.setRequestMethod("GET");
			con.connect();
			// 得到服务返回的数据流
			InputStream is = con.getInputStream();

			// 得到服务返回的消息头
			Map<String, List<String>> headers = con.getHeaderFields();
			Iterator<String> iterator = headers.keySet().iterator();

			java.lang.String strencoding = "utf-8";// 默认编码
			while (iterator.hasNext()) {
				java.lang.String key = iterator.next();
				// The header value list is turned into its bracketed string form, e.g.
				// "[text/html; charset=utf-8]", which is why a "]" is stripped below.
				java.lang.String value = headers.get(key).toString()
						.toLowerCase().toLowerCase();
				log.debug("Head Info--> key:" + key + "value:" + value);
				if (key != null && key.equalsIgnoreCase("content-type")) {
					int nindex = value.indexOf("charset=");
					if (nindex != -1) {
						// Everything after "charset=" is taken as the encoding: "[text/html;
						// charset=utf-8]" yields "utf-8" once the "]" is removed.
						strencoding = value.substring(nindex + 8).replace("]",
								"");// 获取编码
						if (strencoding == null)// 若编码类型为null,设置默认类型
							strencoding = "utf-8";
					}
				}
			}
			log.debug("strencoding:" + strencoding);
			// The body is read in 10000-byte chunks until read returns -1, then decoded in one go
			// with the detected charset.
			int nums = 10000;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				int bytedata = 0;
				byte buf[] = new byte[nums];
				while (bytedata != -1) {
					bytedata = is.read(buf, 0, nums);// 读取数据
					if (bytedata != -1)
						bos.write(buf, 0, bytedata);
				}
			}
			is.close();
			con.disconnect();
			byte[] buf = bos.toByteArray();// 流转数据
			bos.close();
			// An unknown charset name throws UnsupportedEncodingException here, which the catch
			// turns into a null result.
			java.lang.String respond = new java.lang.String(buf, strencoding);
			log.debug("respond string:" + respond);
			return respond;
		} catch (Exception e) {
			// Every failure, including timeouts and HTTP error statuses that make getInputStream
			// throw, ends in the null return below.
			GameActivity.printException(e);
			e.printStackTrace();
		}
		log.debug("no response from \"" + strUrl + "\"");
		return null;
	}

	public static byte[] loadStoredBytes(java.lang.String sStoreName,
			java.lang.String szResource) {
		// Both names are required; the lookup itself is done by the shared EvnenexCache singleton.
		if (sStoreName != null && szResource != null) {
			return EvnenexCache.getInstance().getBytesOfEntry(sStoreName,
					szResource);
		}
		return null;
	}

	public static BitmapImage decodeBitmap(byte[] imgBytes) {
		BitmapImage image = null;
		try {

			// A null array or undecodable data leaves the result null; callers must check.
			image = BitmapImage
					.decode(imgBytes, imgBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public static void markReady() {
		ready = true;
	}

	public static void ensureCacheDir(){
		// mkdir creates only the last directory level, so the parent of GameConfig.storageRoot
		// must already exist.
		File file = new File(GameConfig.storageRoot);
		if(!file.exists()){
			file.mkdir();
		}
	}

	//从 assets 目录载入图片
	public static BitmapImage loadAssetImage(Context context, java.lang.String fileName) {
		// Returns null when the asset is missing, because AssetManager.open throws and the catch
		// clears the image.
		BitmapImage image;
		try {
			InputStream stream = context.getAssets().open(fileName);
			if (stream == null) {
				log.debug("file: " + fileName + " is not present in /assets/tivcplayer directory!");
				image = null;
			} else {
				image = BitmapImage.wrap(BitmapFactory.decodeStream(stream));
			}
		} catch (Exception e) {
			log.debug(e.toString());
			image = null;
		}
		return image;
	}

	public static BitmapImage loadImage(java.lang.String szResource) {
		// Blank or whitespace-only names are rejected before any lookup.
		if (szResource == null || szResource.trim().equals("")) {
			return null;
		}

		BitmapImage image = null;
		try {
			java.lang.String name = szResource;
			// Strips everything up to the last '/' and then the last '\\', so "img/ui\\btn.png"
			// becomes "btn.png", the key used for every source below.
			int i = name.lastIndexOf('/');
			if (i != -1)
				name = name.substring(i + 1);
			i = name.lastIndexOf('\\');
			if (i != -1)
				name = name.substring(i + 1);

			Property packet = loadPacket(name);
			// Only a packet of value type 26 counts as a stored image; its resolved value supplies
			// bytes from either TileLayer.tileData or TaggedBytes.data.
			if (packet == null || packet.valueType != 26) {
				image=null;
			} else {
				Object value = packet.resolveDeep();
				if (value != null) {
					byte[] bytes = null;
					if(value instanceof TileLayer)bytes=((TileLayer) value).tileData;
					else if(value instanceof TaggedBytes)bytes=((TaggedBytes) value).data;
					if (bytes != null) {
						image = PalmUtils.decodeBitmap(bytes);
					}											
				} else {
					image = null;
				}
			}

			// Fallback order when the packet gives nothing: a file in the private order directory,
			// then BitmapImage.fromResource with the same bare name.
			if (image == null) {
				byte[] bytes = loadPrivateBytes(name);
				if (bytes != null) {
					image = BitmapImage.decode(bytes,
							bytes.length);
				}
				if (image == null) {
					image = BitmapImage.fromResource(name);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
    //载入已经缓存下的图片
	public static BitmapImage loadCachedImage(java.lang.String szResource) {
		BitmapImage image = null;
		try {
			// Names are appended directly to GameConfig.storageRoot, which must therefore end with
			// a path separator; a ".jpg" copy wins over a ".png" one.
			java.io.File f = new java.io.File(GameConfig.storageRoot+szResource + ".jpg");
			if(f.isFile()&&f.exists()){
				image = BitmapImage.wrap(BitmapFactory.decodeFile(GameConfig.storageRoot + szResource + ".jpg"));
			}else{
				f = new java.io.File(GameConfig.storageRoot + szResource + ".png");
				if(f.isFile()&&f.exists()){
					image = BitmapImage.wrap(BitmapFactory.decodeFile(GameConfig.storageRoot + szResource + ".png"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
    //保存图片到文件中
	public static java.lang.String saveBitmapToFile(Object gimg,java.lang.String resourcename) {
		// Accepts either a BitmapImage, whose state picks the format, or a raw Bitmap, which
		// always saves as JPEG; other types return null.
		if (gimg == null)
			return null;

		BitmapImage image = null;
		Bitmap tmpimg=null;
		int imgType=-1;
		if(gimg instanceof BitmapImage){
		    image = (BitmapImage)gimg;
		    tmpimg=image.getBitmap();
		    imgType=image.getState();
		}else if(gimg instanceof Bitmap){
            tmpimg=(Bitmap)gimg;
		}
		else return null;
		//按图片类型选择 png 或 jpg 文件名，先删除旧的缓存文件
		try {
			File file = new File(GameConfig.storageRoot+resourcename+".jpg");
			// Both extensions are removed first so that loadCachedImage, which prefers ".jpg",
			// cannot pick up a stale copy in the other format.
			if(file.isFile()&&file.exists()){
				file.delete();
			}
			file = new File(GameConfig.storageRoot+resourcename+".png");
			if(file.isFile()&&file.exists()){
				file.delete();
			}
			// State 0 selects ".png"; every other state, and the -1 used for raw Bitmaps, selects
			// ".jpg".
			file = new File(GameConfig.storageRoot+resourcename+(imgType == 0?".png":".jpg"));
			java.io.FileOutputStream newimagefile = new java.io.FileOutputStream(file);
			// Quality 80 affects JPEG only; PNG compression is lossless and ignores it.
			tmpimg.compress((imgType == 0?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG), 80, newimagefile);
		    newimagefile.close();

		   return GameConfig.storageRoot+resourcename+(imgType == 0?".png":".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
    //读取资源：先查私有目录，再查按屏幕尺寸命名的资源，最后查原名资源
	private static byte[] loadRawResource(java.lang.String szResource) {
		// Resolves a resource name to bytes: a private-directory file first, then a resource named
		// with the screen size, then the plain resource. Any failure, including an unknown
		// resource id, returns null.
		java.io.DataInputStream dis = null;
		String filename = null;

		try {

			if (szResource == null || szResource.trim().equals("")) {
				return null;
			}
			if (!szResource.substring(0, 1).equals("/"))
				filename = "" + szResource;
			else
				filename = szResource;
			java.lang.String fileType = "raw";
			java.lang.String fileName = filename.substring((filename
					.lastIndexOf("/") + 1));
			java.lang.String typeName = "";
			if (fileName.indexOf("\\") != -1)
				fileName = fileName.substring((fileName.indexOf("\\") + 1));
			// The extension starts at the first dot of the bare name: "/res/logo.png" gives name
			// "logo", extension ".png" and resource type "drawable"; other extensions use "raw".
			int index = fileName.indexOf('.');
			if (index != -1) {
				typeName = fileName.substring(index).toLowerCase();
				fileName = fileName.substring(0, index);
				if (typeName.equals(".png") || typeName.equals(".jpg")
						|| typeName.equals(".gif"))
					fileType = "drawable";
				else if (typeName.equals(""))
					fileType = "raw";
			}

			//动态加载资源

			byte[] destData = loadPrivateBytes(fileName+typeName);
			// A private file with the full name wins over anything packaged in the APK.
			if(destData != null)return destData;

			int resID = 0;
			// Width and height are joined without a separator: with a 240 by 320 screen,
			// "logo.png" becomes "logo_240320.png".
			java.lang.String sizedName = fileName + "_" + GameConfig.gameWidth + ""
					+ GameConfig.gameHeight + typeName;
			log.debug("" + sizedName);

			resID = GameActivity.getResourceIdentifier(sizedName,
					fileType);
			// Id 0 means no screen-size variant exists, so the plain name is looked up next.
			if (resID == 0) {
				log.debug("load " + sizedName + " failed, load " + fileName + typeName);
				resID = GameActivity.getResourceIdentifier(fileName + typeName,
						fileType);
			}
			// If neither name resolves, openRawResource(0) throws Resources.NotFoundException,
			// which the catch turns into null.
			dis = new DataInputStream(GameActivity.resources
					.openRawResource(resID));
			destData = readAllBytes(dis);
			return destData;

		} catch (Exception e) {
			log.debug("Error while loadData(): " + e.toString());
			return null;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception ignore) {
			}
		}
	}
    //读取私有文件夹中的资源
	public static InputStream openPrivateFile(java.lang.String strfile)
			throws FileNotFoundException {
		// Nothing is returned unless GameConfig.orderId names the private directory, and the
		// caller must close the returned stream.
		if (GameConfig.orderId != null) {

			java.io.File datafile = GameActivity.activityContext.getDir(
					GameConfig.orderId, android.content.Context.MODE_PRIVATE);
			if (datafile.exists()) {
				File file = null;
				File image_path = null;
				String filepath = null;
				// The screen-size subfolder is only tried once a main canvas exists; otherwise
				// only the top of the private directory is searched.
				if (GameMidlet.getMainCanvas() != null) {
					filepath = datafile.getAbsoluteFile() + java.io.File.separator+GameConfig.gameWidth+""+GameConfig.gameHeight;
					image_path = new java.io.File(filepath);
					file = new File(image_path .toString() + java.io.File.separator
							+ strfile);
				}
				// Falls back to the top of the private directory when the size-specific file is
				// absent or is not a regular file.
				if (file == null || !file.exists() || !file.isFile()) {
					file = new File(datafile.getAbsoluteFile()
							+ java.io.File.separator + strfile);
				}
				if (file.exists() && file.isFile()) {
					log.debug("private data is exist: " + strfile);
					java.io.FileInputStream inputStream = new FileInputStream(
							file);
					return inputStream;

				}
			}
		}
		return null;
	}
    //读取流中的全部数据，无数据时返回 null
	private static byte[] readAllBytes(java.io.InputStream inputStream) throws IOException {
		// Returns null for an empty stream, so callers cannot tell an empty file from a missing
		// one.
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		int nLength = 0;
		int nReaded = 0;
		byte[] buf = new byte[5000];
		// The offset stays 0, so each read refills the start of the 5000-byte buffer, which is
		// copied out before the next read.
		while ((nReaded = inputStream.read(buf, nLength, 5000)) != -1) {
			bos.write(buf, 0, nReaded);
		}
		byte[] result = null;
		if (bos.size() > 0) {
			result = bos.toByteArray();
		}
		return result;
	}

	/**
	 * Opens and fully reads a private file, always closing the stream; a missing file or any read
	 * error gives null.
	 */
	private static byte[] loadPrivateBytes(java.lang.String szResource) {
		java.io.InputStream inputStream = null;
		byte[] data = null;
		try {
			if ((inputStream = openPrivateFile(szResource)) != null) {
				data = readAllBytes(inputStream);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Public entry to the resource lookup; it already returns null on failure, so the catch is
	 * only a second guard.
	 */
	public static byte[] loadBytes(java.lang.String szResource) {
		byte[] data=null;
		try {
			data = loadRawResource(szResource);
		} catch (Exception e) {
			data=null;
			return null;
		}

		return data;

	}

	//读取整个文件
	public static byte[] readFileBytes(File file) {
		// Reads in 1000-byte chunks; an IOException returns null, and the stream is left open in
		// that case.
		if (file == null) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] buf = new byte[1000];
			while (true) {
				int nReaded = fis.read(buf);
				if (nReaded == -1) {
					break;
				}
				bos.write(buf, 0, nReaded);
			}
			fis.close();
			bos.close();
			return bos.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Only five keys are accepted; "_firststart_" always stores "true" whatever value is passed,
	 * and other keys are silently ignored.
	 */
	public static void storeStartupValue(java.lang.String key, java.lang.String value) {
		EvnenexCache cache = new EvnenexCache("_startup_");
		try {
			if (key.equals("_phonenumber_") || key.equals("_imsi_") || key.equals("_connection_") || key.equals("_config_")) {
				cache.putString(key, value);

			} else if (key.equals("_firststart_")) {

				cache.putString(key, "true");
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Reads back what storeStartupValue wrote. Phone number, IMSI and config come back as raw
	 * strings, and any other key not handled below returns null.
	 */
	public static Object loadSettingValue(java.lang.String key) {
		EvnenexCache cache = new EvnenexCache("_startup_");
		try {
			if (!key.equals("_phonenumber_") && !key.equals("_imsi_") && !key.equals("_config_")) {

				// Returns Boolean true only while nothing has been stored for this key, i.e. until
				// storeStartupValue("_firststart_", ...) has run once.
				if (key.equals("_firststart_")) {

					java.lang.String t = cache.getString(key);
					if (t == null) {
						return true;
					} else {
						return false;
					}

				} else if (key.equals("_connection_")) {
					java.lang.String con = cache.getString(key);
					if (con == null) {
						return null;
					}
					// The stored text is "|"-separated key=value pairs:
					// "operator=x|connectType=2|isProxy=true" sets operator "x", connectType 2 and
					// isProxy true. Pairs without '=' and unknown keys are skipped.
					java.lang.String[] conarr = splitString(con, "|");
					ConnectInfo conInfo = new ConnectInfo();
					for (int i = 0; i < conarr.length; i++) {
						int pos = conarr[i].indexOf("=");
						if (pos == -1) {
							continue;
						} else {
							java.lang.String left = conarr[i].substring(0, pos);
							java.lang.String right = conarr[i].substring(pos + 1);
							// The literal text "null" stands for an absent value, so a null field
							// round-trips as null.
							if (right.equals("null")) {
								right = null;
							}
							if (left.equals("operator")) {
								conInfo.operator = right;
							} else if (left.equals("connectType")) {
								if (right != null) {
									// A non-numeric connectType throws, and the outer catch makes
									// the whole lookup return null instead of a partial
									// ConnectInfo.
									conInfo.connectType = Integer.valueOf(right);
								}
							} else if (left.equals("isProxy")) {
								if (right != null)
									conInfo.isProxy = Boolean.parseBoolean(right);
							} else if (left.equals("node")) {

								conInfo.node = ApnEntry.parse(right);

							} else if (left.equals("nodeForPhoneNumber")) {

								conInfo.nodeForPhoneNumber = ApnEntry.parse(right);

							} else if (left.equals("apnName")) {
								conInfo.apnName = right;
							} else if (left.equals("apnNameForAccPhoneNumber")) {
								conInfo.apnNameForAccPhoneNumber = right;
							}

						}

					}
					return conInfo;
				}
				return null;
			} else {
				return cache.getString(key);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Sums sizes of files in the cache directory whose names start with the prefix; a null or
	 * empty prefix counts every entry. The first failure ends the loop and returns the total so
	 * far.
	 */
	public static int getCacheSizeFor(java.lang.String szStartWith) {
		int nTotalCapacity = 0;
		File f = new File(GameConfig.storageRoot);

		if (!f.exists() || f.isFile()) {
			return 0;
		}
		java.lang.String list[] = f.list();
		if ((list == null) || (list.length <= 0))
			return 0;

		int count = list.length;

		try {
			for (int i = 0; i < count; i++) {
				java.lang.String name = list[i];

				if ((szStartWith == null) || (szStartWith.length() <= 0)) {
					FileInputStream fis = new FileInputStream(
							GameConfig.storageRoot + name);
					// FileInputStream.available() stands in for the file length here; a directory
					// entry fails to open and ends the count.
					nTotalCapacity += fis.available();
					fis.close();
				} else if (name.startsWith(szStartWith)) {
					FileInputStream fis = new FileInputStream(
							GameConfig.storageRoot + name);
					nTotalCapacity += fis.available();
					fis.close();
				}
			}
		} catch (Exception e) {
		}
		return nTotalCapacity;
	}

	public static int getCacheSize() {
		return getCacheSizeFor(null);
	}

    //删除缓存目录中以指定前缀开头的文件，前缀为空时全部删除
	public static void deleteCacheFiles(java.lang.String szStartWith) {

		// Deletes matching entries in the cache directory; a null or empty prefix matches all.
		// File.delete cannot remove non-empty subdirectories, so those remain.
		File f = new File(GameConfig.storageRoot);

		if (!f.exists() || f.isFile()) {
			return;
		}
		java.lang.String list[] = f.list();
		if ((list == null) || (list.length <= 0)) {
			return;
		}
		int count = list.length;
		for (int i = 0; i < count; i++) {
			java.lang.String name = list[i];

			if ((szStartWith == null) || (szStartWith.length() <= 0)) {
				new File(GameConfig.storageRoot + name).delete();
			} else if (name.startsWith(szStartWith)) {
				new File(GameConfig.storageRoot + name).delete();
			}
		}
	}

	/**
	 * Big-endian read of four bytes: 0x00 0x00 0x01 0x02 gives 258; the caller must ensure
	 * offset+3 is inside the array.
	 */
	public static int readBigEndianInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}

	public static void savePreference(android.content.Context context, java.lang.String key, java.lang.String value) {
		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously and its boolean result is
		// not checked.
		SharedPreferences settings = context.getSharedPreferences("notify_pref",
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static java.lang.String getPreference(android.content.Context context, java.lang.String key, java.lang.String defvalue) {
		SharedPreferences settings = context.getSharedPreferences("notify_pref",
				0);
		return settings.getString(key, defvalue);

	}

	/**
	 * Maps level 0, 1 and 2 to the canvas's small, medium and large sizes; any other level returns
	 * 0.
	 */
	public static int getLevelValue(int level) {

		int font_level = 0;
		switch (level) {
		case 0:
			font_level = MainCanvas.fontSizeSmall;
			break;

		case 1:
			font_level = MainCanvas.fontSizeMedium;
			break;

		case 2:
			font_level = MainCanvas.fontSizeLarge;
			break;

		default:
			break;
		}
		return font_level;
	}

	//优先使用预先创建好的字体，否则新建
	public static TextMetrics getFont(int style, int size) {
		// Reuses the shared font objects only when the style equals GameConfig.tickCount and the
		// size matches one of the known sizes.
		TextMetrics font = null;
		if (style == GameConfig.tickCount) {
			if (size == GameConfig.loadProgress) {
				font = GameConfig.fontCache;
			} else if (size == MainCanvas.fontSizeSmall) {
				font = UiComponent.mainScreen;
			} else if (size == MainCanvas.fontSizeMedium) {
				font = UiComponent.overlayScreen;
			} else if (size == MainCanvas.fontSizeLarge) {
				font = UiComponent.currentScreen;
			}
		}
		// Any combination not matched above gets a fresh TextMetrics with face 0.
		return font == null ? TextMetrics.create(0, style, size) : font;
	}

	/**
	 * Example: 3725000 ms is 3725 s, i.e. 1 hour, 2 minutes and 5 seconds, formatted as
	 * "01:02:05"; hours are not capped at 24.
	 */
	public static java.lang.String formatDuration(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		return java.lang.String.format("%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
				Integer.valueOf(seconds - hours * 3600 - minutes * 60));
	}

	public static java.lang.String[][] loadAttachProperties() {
		// The ".png" extension sends loadRawResource down the drawable lookup, but the content is
		// parsed as key=value text.
		return loadPropertyTable("attach.png");
	}

	/**
	 * Parses a text resource into {key, value} pairs, one per line; it returns null when the
	 * resource is missing, nothing qualifies, or reading fails.
	 */
	private static java.lang.String[][] loadPropertyTable(java.lang.String name) {
		try {
			java.lang.String[][] data = null;
			byte[] bFile = loadRawResource(name);
			if (bFile == null)
				return null;

			Vector msgVec = new Vector();
			int i = 0, j = 0;
			for (i = 0, j = 0; i < bFile.length; i++) {
				if (bFile[i] == '\n') {
					// Lines are cut at '\n' and decoded with the platform default charset; trim
					// removes a trailing '\r'.
					byte[] tempBytes = new byte[i - j];
					System.arraycopy(bFile, j, tempBytes, 0, tempBytes.length);

					java.lang.String temp = new java.lang.String(tempBytes).trim();
					// A line is kept only if it has '=' after its first character and does not
					// start with "//", so "=x" and "// a=b" are both skipped.
					if ((temp.indexOf('=') > 0) && (temp.indexOf("//") != 0))
						msgVec.addElement(temp);

					j = i + 1;

				}
			}
			// The text after the last newline is parsed only when more than one byte remains.
			if (bFile.length - 1 > j) {
				byte[] tempBytes = new byte[bFile.length - j];
				System.arraycopy(bFile, j, tempBytes, 0, tempBytes.length);
				java.lang.String temp = new java.lang.String(tempBytes).trim();
				if ((temp.indexOf('=') > 0) && (temp.indexOf("//") != 0))
					msgVec.addElement(temp);
			}

			java.lang.String strLine;
			if (msgVec.size() > 0) {

				data = new java.lang.String[msgVec.size()][2];
				for (i = 0; i < msgVec.size(); i++) {
					strLine = (java.lang.String) msgVec.elementAt(i);

					// The split is at the first '=', so "url = a=b" gives key "url" and value
					// "a=b", both trimmed.
					int pos = strLine.indexOf('=');
					if (pos > 0) {
						data[i][0] = strLine.substring(0, pos).trim();
						data[i][1] = strLine.substring(pos + 1).trim();
					}
				}
				return data;
			}
		} catch (NullPointerException e) {
		} catch (Exception e) {
			log.debug("Property [" + name + "] read failed : " + e.getMessage());
		}

		return null;
	}

	/**
	 * Rectangles are {x, y, width, height}. Example: {0,0,10,10} and {5,5,10,10} overlap in
	 * {5,5,5,5}.
	 */
	public static int[] intersectRects(int[] rect1, int[] rect2) {
		if ((rect1 == null) || (rect2 == null))
			return null;
		int x1 = rect1[0];
		int y1 = rect1[1];
		int x2 = rect1[2];
		int y2 = rect1[3];
		int x3 = rect2[0];
		int y3 = rect2[1];
		int x4 = rect2[2];
		int y4 = rect2[3];

		int rx1 = Math.max(x1, x3);
		int ry1 = Math.max(y1, y3);
		y2 += y1;
		y4 += y3;
		x2 += x1;
		x4 += x3;

		int flag1 = Math.min(x2, x4);
		int flag2 = Math.min(y2, y4);
		// Strict comparisons make rectangles that only touch along an edge return null instead of
		// a zero-size rectangle.
		return rx1 < flag1 && ry1 < flag2 ? new int[] { rx1, ry1,
				flag1 - rx1, flag2 - ry1 } : null;
	}

	/**
	 * A leading '@' means a lookup of the remaining name in the main canvas container's
	 * properties, which may give null; any other text is wrapped as a literal StringValue.
	 */
	public static StringValue resolveProperty(java.lang.String v) {
		if (v == null)
			return null;
		StringValue s = null;
		if (v.startsWith("@")) {
			s = GameMidlet.getMainCanvas().getContainer()
					.getProperty(v.substring(1));
			if (s == null) {
				log.debug("get system property failed!!!");
			}else{
				log.debug("get system property:"+v+s.toString());
			}
		}else{
		    s=new StringValue();
		    s.setText(v);
		}
		return s;
	}

	public static StringValue toPropertyItem(Object v) {
		if (v == null)
			return null;
		if (v instanceof StringValue)
			return (StringValue) v;
		return resolveProperty(v.toString());
	}

	/**
	 * Converts with String.valueOf, falling back to the default only for null.
	 */
	public static java.lang.String toStringOr(Object v, java.lang.String dft) {
		java.lang.String r = dft;
		try {
			if (v == null)
				r = dft;
			else
				r = String.valueOf(v);
		} catch (Exception e) {
		}
		return r;

	}

	/**
	 * Byte, Short and Integer are read directly; everything else is parsed as text, with "0x" hex
	 * allowed. Any parse failure, such as a Long beyond int range, returns the default.
	 */
	public static int toIntOr(Object v, int dft) {
		int r = dft;
		try {
			if (v == null) {
				r = dft;
			} else if (v instanceof Byte) {
				r = ((Byte) v).byteValue();
			} else if (v instanceof Short) {
				r = ((Short) v).shortValue();
			} else if (v instanceof Integer) {
				r = ((Integer) v).intValue();
			} else
				r = parseIntValue(String.valueOf(v));
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Only Boolean and String are understood; a string is true only when it equals "true" ignoring
	 * case, and any other type keeps the default.
	 */
	public static boolean toBooleanOr(Object v, boolean dft) {
		boolean r = dft;
		try {
			if (v == null) {
				r = dft;
			} else if (v instanceof Boolean) {
				r = ((Boolean) v).booleanValue();
			} else if (v instanceof java.lang.String) {
				r = ((java.lang.String) v).toLowerCase().equals("true");
			}
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Non-Long values are parsed from their text form, so "42" and Integer 42 both give 42;
	 * unparseable text keeps the default.
	 */
	public static long toLongOr(Object v, long dft) {
		long r = dft;
		try {
			if (v == null)
				r = dft;
			else if (v instanceof Long)
				r = ((Long) v).longValue();
			else
				r = Long.parseLong(String.valueOf(v));
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * A failed cast returns null instead of throwing, so a wrong type and a null input look the
	 * same to the caller.
	 */
	public static byte[] toByteArray(Object v) {
		byte[] r = null;
		try {
			r = (byte[]) v;
		} catch (Exception e) {
		}
		return r;

	}

	public static int[] toIntArray(Object v) {
		int[] r = null;
		try {
			r = (int[]) v;
		} catch (Exception e) {
		}
		return r;

	}

	public static java.lang.String[] toStringArray(Object v) {
		java.lang.String[] r = null;
		try {
			r = (java.lang.String[]) v;
		} catch (Exception e) {
		}
		return r;

	}

	public static BitmapImage toGraphicImage(Object v) {
		BitmapImage r = null;
		try {
			r = (BitmapImage) v;
		} catch (Exception e) {
		}
		return r;

	}

	/**
	 * Writes each char as two big-endian bytes and leaves one extra zero byte at the end. Example:
	 * "A" becomes {0x00, 0x41, 0x00}; readUtf16String's halving of the length drops that extra
	 * byte.
	 */
	private static byte[] stringToUtf16Bytes(java.lang.String input) {
		int len = input.length();
		char[] tempChars = input.toCharArray();
		byte[] output = new byte[tempChars.length * 2 + 1];

		int i;
		for (i = 0; i < len; i++) {
			output[i * 2 + 1] = (byte) tempChars[i];
			output[i * 2] = (byte) (tempChars[i] >> 8);
		}

		if (i * 2 + 1 < output.length) {
			output[i * 2 + 1] = 0;
			output[i * 2] = 0;
		}

		return output;
	}

//读取数据包
	public static Property loadPacket(
			java.lang.String key) {
		// Looks the key up in EvnenexCache and decodes a type byte, a value through GmlCodec and
		// an attribute string, mirroring savePacket's layout. A missing or empty entry gives null.
		Property packet = null;
		try {
			byte[] data = EvnenexCache.getInstance().getBytes(key);
			if (data == null || data.length == 0) {
				return null;
			}
			java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(
					data);
			DataInputStream dis = new DataInputStream(bis);
			packet = new Property();
			packet.valueType  = dis.readByte();
			
			packet.setValue(GmlCodec.readValue(packet.valueType, dis,null));
			// Attributes come last; an empty attribute string is read back as null.
			packet.setAttributes(PalmUtils.readPrefixedUtf(dis,(int[])null));
			dis.close();
			bis.close();
		} catch (Exception e) {
			// If decoding fails partway, the partly filled packet is still returned, not null.
			e.printStackTrace();
		}
		return packet;
	}
	public static void savePacket(
			Property packet) {
		java.lang.String key = packet.name;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			Object value;
			// An unresolved type-26 packet is saved from its raw value, so its bytes are written
			// without resolving them first.
			if(!packet.resolved){
				if (packet.valueType == 26) {
					value = packet.getValue();
				} else {
					value=packet.resolveDeep();
				}
			}else value=packet.resolveDeep();
			if(packet.resolved&&value instanceof TileLayer){
				//外部文件类型的数据改以类型 26 保存
				TileLayer assets = (TileLayer) value;
				// A resolved TileLayer of kind 8 is stored as a type-26 entry: sequence 0, then an
				// int length and its tile bytes.
				if(assets.layerKind == 8){
					packet.valueType = 26;
					// This changes the caller's packet too: it becomes type 26 and unresolved,
					// matching what was written.
					packet.resolved=false;
					dos.writeByte(packet.valueType);
					dos.writeShort(0);
					byte[] buf=assets.tileData;
					if(buf!=null){
						dos.writeInt(buf.length);
						dos.write(buf,0,buf.length);
					}else dos.writeInt(0);
				}
			}else{
				// Each branch casts the value to the type its tag implies, and a mismatch throws
				// ClassCastException, which the outer catch logs so nothing is stored. Unknown
				// tags write only the type byte.
				dos.writeByte(packet.valueType);
				switch (packet.valueType) {
				case 1:
					dos.writeByte(((Byte) value).byteValue());
					break;
	
				case 4:
					dos.writeShort(((Short) value).shortValue());
					break;
	
				case 5:
					dos.writeInt(((Integer) value).intValue());
					break;
	
				case 6:
					dos.writeLong(((Long) value).longValue());
					break;
				case 2:
					dos.writeBoolean(((Boolean) value).booleanValue());
					break;
	
				case 100:
					dos.writeUTF((java.lang.String) value);
					break;
	
				case 9:
					java.lang.String tmps = (java.lang.String) value;
	
					if ((tmps != null) && (tmps.length() > 0)) {
						byte[] sbuf = stringToUtf16Bytes(tmps);
						// The short length counts bytes, including the trailing zero from
						// stringToUtf16Bytes, so "ab" is written as length 5.
						dos.writeShort(sbuf.length);
						dos.write(sbuf);
					} else {
						dos.writeShort(0);
					}
					break;
	
				case 10:
					java.lang.String tmpu = (java.lang.String) value;
					if ((tmpu != null) && (tmpu.length() > 0)) {
						dos.writeUTF(tmpu);
					} else {
						// A zero short is exactly what writeUTF emits for an empty string, so
						// readers using readUTF get "" for a null value too.
						dos.writeShort(0);
					}
					break;
				case 26:
					TaggedBytes bytes = (TaggedBytes) value;
					dos.writeShort(bytes.sequence);
					if(bytes.data==null){
						dos.writeInt(0);
					}else{
						dos.writeInt(bytes.data.length);
						dos.write(bytes.data,0,bytes.data.length);
					}

					break;
				case 21:
					byte[] bs = (byte[]) value;
					dos.writeShort(bs.length);
					dos.write(bs);
					break;

				case 22: {
					boolean[] flags = (boolean[]) value;
					dos.writeShort(flags.length);
					for (int i = 0; i < flags.length; i++) {
						dos.writeBoolean(flags[i]);
					}
					break;
				}
	
				case 27: {
					int[] arr = (int[]) value;
					dos.writeShort(arr.length);
					for (int i = 0; i < arr.length; i++) {
						// Each element is written as a short, so values outside -32768..32767 lose
						// their upper bits.
						dos.writeShort(arr[i]);
					}
					break;
				}
	
				case 25: {
					int[] arr = (int[]) value;
					dos.writeShort(arr.length);
					for (int i = 0; i < arr.length; i++) {
						dos.writeInt(arr[i]);
					}
					break;
				}
				case 30: {
					java.lang.String[] strs = (java.lang.String[]) value;
					dos.writeShort(strs.length);
					for (int i = 0; i < strs.length; i++) {
						dos.writeUTF(strs[i]);
					}
					break;
				}
				case 29: {
					java.lang.String[] strs = (java.lang.String[]) value;
					dos.writeShort(strs.length);
					for (int i = 0; i < strs.length; i++) {
						java.lang.String tstr = strs[i];
						try {
							if (tstr != null && tstr.length() > 0) {
								byte[] sbufn = stringToUtf16Bytes(tstr);
								dos.writeShort(sbufn.length);
								dos.write(sbufn);
							} else {
								dos.writeShort(0);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
				default:
					break;
				}
			}
			
			// A null attribute string is written as empty; loadPacket turns that empty string back
			// into null.
			dos.writeUTF(packet.getAttributes()==null?"":packet.getAttributes());
			byte[] bData = bos.toByteArray();

			// The cache write happens only after the whole packet has been serialized, so a
			// failure above leaves any earlier entry untouched.
			if ((bData != null) && (bData.length > 0)) {
				
				EvnenexCache.getInstance().putBytes(
						key, bData);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds "MM/dd HH:mm" with zero padding; for example month 3, day 7, 9:05 gives "03/07
	 * 09:05".
	 */
	public static java.lang.String currentTimestamp() {
		java.lang.String timestamp = null;
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);

		java.lang.String months = "" + month;
		if (months.length() < 2) {
			months = "0" + month;
		}

		java.lang.String days = "" + day;
		if (days.length() < 2) {
			days = "0" + day;
		}
		java.lang.String hours = "" + hour;
		if (hours.length() < 2) {
			hours = "0" + hour;
		}
		java.lang.String minutes = "" + minute;
		if (minutes.length() < 2) {
			minutes = "0" + minute;
		}
		timestamp = months + "/" + days + " " + hours + ":" + minutes;
		return timestamp;
	}

	/**
	 * Empty pieces are dropped: "a,,b," split on ',' gives {"a", "b"}.
	 */
	public static java.lang.String[] splitByChar(java.lang.String text, char cSplit) {
		Vector array = new Vector();
		int i = 0;
		int j = 0;
		for (i = 0; i < text.length(); i = j + 1) {
			j = text.indexOf(cSplit, i);
			if (j == -1)
				j = text.length();
			java.lang.String tempStr = text.substring(i, j);
			if (tempStr.length() > 0)
				array.addElement(tempStr);
		}
		java.lang.String[] temp = new java.lang.String[array.size()];
		array.copyInto(temp);
		return temp;
	}

	/**
	 * Splits on a delimiter string and drops empty pieces: "a|b||c" on "|" gives {"a", "b", "c"}.
	 */
	public static java.lang.String[] splitString(java.lang.String text, java.lang.String cSplit) {
		Vector array = new Vector();
		int i = 0;
		java.lang.String srctext = text;
		while (i >= 0) {

			i = srctext.indexOf(cSplit);

			java.lang.String tempStr = null;
			if (i < 0) {
				tempStr = srctext;
			} else
				tempStr = srctext.substring(0, i);
			if (tempStr.length() > 0)
				array.addElement(tempStr);
			srctext = srctext.substring(i + cSplit.length());
		}
		java.lang.String[] temp = new java.lang.String[array.size()];
		array.copyInto(temp);
		return temp;
	}

	/**
	 * Cuts a script into statements at unquoted '{', ';' and '}', and adds an "endif" block after
	 * an if-branch's closing brace unless "else" follows. Example: "if(a){b;}else{c;}" gives
	 * {"if(a)", "b", "else", "c", "endif"}. An empty result is returned as null.
	 */
	public static java.lang.String[] splitScriptBlocks(java.lang.String script) {

		int nifflag = 0;
		int nlbranch = 0;
		Vector array = new Vector();

		java.lang.String srctext = script.trim();
		int i = 0;
		int pos = 0;
		try {
			do {
				i = findStatementEnd(srctext, pos);
				if (i >= 0) {
					// An empty statement, such as a '}' right after ';', first closes any pending
					// if-branch and then records whether this brace ends one.
					if (i == pos) {
						if (nifflag > 0) {
							array.addElement("endif");
							nlbranch--;
							nifflag--;
						}
						char c = srctext.charAt(i);
						if (nlbranch > 0) {
							if (c == '}') {
								nifflag++;
							}
						}
						pos = i + 1;
						continue;
					}
					java.lang.String tempStr = srctext.substring(pos, i).trim();
					if (nifflag > 0) {
						// "else" consumes the pending brace without an "endif", so the branch
						// stays open until the else block closes.
						if (!tempStr.trim().equals("else")) {
							array.addElement("endif");
							nlbranch--;
						}
						nifflag--;
					}
					pos = i + 1;
					if (tempStr.length() > 0) {
						array.addElement(tempStr);
						if (tempStr.startsWith("if")) {
							java.lang.String tmpData = tempStr.substring(2);
							tmpData = tmpData.trim();
							// Only "if" followed by '(' counts as a branch; a statement that is
							// exactly "if" throws here and ends splitting with the blocks found so
							// far.
							char c = tmpData.charAt(0);
							if (c == '('){
								nlbranch++;
							}
						}
					}
					// A '}' ending a statement while a branch is open marks it pending; the next
					// statement decides between "endif" and "else".
					if (nlbranch > 0 && srctext.charAt(i) == '}') {
						nifflag++;
					}
				} else {
					// Text after the last delimiter becomes the final block, and a still-pending
					// branch gets its "endif" before it.
					java.lang.String tempStr = srctext.substring(pos).trim();
					if (nifflag > 0) {
						array.addElement("endif");
						nlbranch--;
						nifflag--;
					}
					if (tempStr.length() > 0) {
						array.addElement(tempStr);
					}
				}
			} while (i != -1);
		} catch (Exception e) {
			// On an exception the blocks collected so far are still returned.
			e.printStackTrace();
		}
		java.lang.String[] temp = null;
		if (array.size() == 0) {
			temp = null;
		} else {
			temp = new java.lang.String[array.size()];
			array.copyInto(temp);
		}
		return temp;
	}

	//从 from 起查找不在引号内的 '{'、';' 或 '}'，找不到返回 -1
	private static int findStatementEnd(java.lang.String statement, int from) {
		// Returns the index of the first '{', ';' or '}' at or after from that is outside a quoted
		// string, or -1. Example: in say("a;b"); the ';' inside quotes is skipped and index 10 is
		// returned.
		if (statement == null) {
			return -1;
		}
		int i = from;
		int depth = 0;
		while (i < statement.length()) {
			char c = statement.charAt(i);
			// Inside quotes a backslash skips itself and the next character, so an escaped quote
			// never changes the depth.
			if (c == '\\' && depth != 0) {
				i += 2;
				continue;
			}
			if (c == '"') {
				if (depth != 0) {
					boolean isEndQuot;
					int m = i + 1;
					if (m < statement.length()) {
						isEndQuot = false;
						while (m < statement.length()) {
							char d = statement.charAt(m);

							if (d != ' ') {
								// A quote inside quotes closes a string only when the next
								// non-space character is ')' or ',', or the text ends; otherwise
								// it opens a nested level.
								isEndQuot = (d == ')') || (d == ',');
								break;
							}
							m++;
						}
					} else {
						isEndQuot = true;
					}

					if (isEndQuot) {
						depth--;
					} else {
						depth++;
					}
				} else {
					// Outside quotes every '"' opens a string.
					depth++;
				}

			}

			if (((c == '{') || (c == ';') || (c == '}')) && (depth == 0)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Reads one modified-UTF string; when len is given, len[0] receives the bytes consumed. An
	 * empty string and any failure both return null.
	 */
	public static java.lang.String readPrefixedUtf(DataInputStream dis, int[] len) {
		java.lang.String s = null;
		try {
			DataInputStream dis2;
			if ((len == null) || (len.length <= 0)) {
				dis2 = dis;
			} else {
				len[0] = 0;
				// The two length bytes are peeked and pushed back so that readUTF still sees them.
				// Example: 00 03 'a' 'b' 'c' sets len[0] to 5 and returns "abc".
				PushbackInputStream pis = new PushbackInputStream(dis, 2);
				int ch1 = pis.read();
				int ch2 = pis.read();
				len[0] += 2;
				if ((ch1 | ch2) < 0)
					throw new EOFException();
				len[0] += (ch1 << 8) + ch2;
				pis.unread(ch2);
				pis.unread(ch1);
				dis2 = new DataInputStream(pis);
			}
			s = dis2.readUTF();

		} catch (Exception e) {
			e.printStackTrace();
			return s;
		}
		if ((s != null) && (s.length() == 0))
			s = null;
		return s;
	}

	/**
	 * Reads a short byte count and then big-endian UTF-16 pairs, as written by stringToUtf16Bytes;
	 * len[0] receives 2 plus the byte count.
	 */
	public static java.lang.String readUtf16String(DataInputStream dis, int[] len) {
		java.lang.String s = null;
		try {

			short sl = dis.readShort();

			if ((len != null) && (len.length > 0)) {
				len[0] = 0;
				len[0] += 2;

			}
			// A zero or negative count returns null after only the two length bytes, which len[0]
			// still reports as 2.
			if (sl <= 0) {
				return null;
			}
			if ((len != null) && (len.length > 0)) {
				len[0] += sl;
			}
			byte[] sbuf = new byte[sl];
			dis.read(sbuf);
			// Odd counts lose their last byte: 5 bytes from "ab" give 2 chars.
			char[] temp = new char[sbuf.length / 2];
			int i = 0;
			for (; i < temp.length; i++) {
				if ((sbuf[i * 2 + 0] == 0) && (sbuf[i * 2 + 0 + 1] == 0)) {
					break;
				}
				temp[i] = (char) ((sbuf[i * 2 + 0] & 0xff) << 8 | sbuf[i * 2
						+ 0 + 1] & 0xff);
			}

			s = new java.lang.String(temp);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Returns 0 on failure, which cannot be told apart from a stored zero byte.
	 */
	public static byte readByteSafe(DataInputStream dis) {
		byte retVal = 0;
		try {
			retVal = dis.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns -1 on failure, which cannot be told apart from a stored -1.
	 */
	public static int readShortSafe(DataInputStream dis) {
		int retVal = -1;
		try {
			retVal = dis.readShort();
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Example: 0xFF 0xFE gives 65534, which the cast turns into -2.
	 */
	public static short readBigEndianShort(byte[] buf, int offset) {

		return (short) (((buf[offset] & 0xFF) << 8) + (buf[offset + 1] & 0xFF));

	}

	/**
	 * Only a lowercase "0x" prefix selects hex: "0x1F" gives 31, while "0X1F" throws
	 * NumberFormatException.
	 */
	public static int parseIntValue(java.lang.String s) {
		int result = 0;
		if (s.startsWith("0x")) {
			result = Integer.parseInt(s.substring(2), 16);
		} else
			result = Integer.parseInt(s);
		return result;

	}

	/**
	 * A trailing '%' adds 20000 to the number: "50%" gives 20050 and "120" gives 120. Surrounding
	 * spaces are trimmed first.
	 */
	public static int parsePercent(java.lang.String value) {
		java.lang.String s = value.trim();
		int result = 0;

		if (s.endsWith("%")) {
			result = Integer.parseInt(s.substring(0, s.length() - 1)) + 20000;
		} else {
			result = Integer.parseInt(s);
		}
		return result;
	}

	public static java.lang.String getImsi() {
		 // Returns whatever GameActivity.getTotalMemory gives for the current activity.
		 return GameActivity
		 .getTotalMemory((GameActivity) GameActivity.activityContext);
	}

	public static java.lang.String getPhoneNumber() {
		 // Returns whatever GameActivity.getAvailableMemory gives for the current activity.
		 return GameActivity
		 .getAvailableMemory((GameActivity) GameActivity.activityContext);
	}

	/**
	 * Does nothing for a null name or when no net service is set; otherwise connects through the
	 * named APN entry and shows progress tips.
	 */
	public static void initNetwork(java.lang.String init) {
		if (init == null)
			return;

		if(GameConfig.netService==null)return;
		try {

			// The calling thread sleeps in one-second steps until pendingPurchase turns false, so
			// this call can block for an unbounded time.
			if (GameConfig.pendingPurchase) {
				((GameActivity) GameActivity.activityContext).showTip("wait for net break");
				while (GameConfig.pendingPurchase) {
					Thread.sleep(1000);
					log.debug("wait for net break");
				}
			}
			log.debug("ToolKit initNet : create " + init);
			((GameActivity) GameActivity.activityContext).showTip("create " + init);

			boolean ret = false;
			int depth = 0;
			int reconnect = 0;
			// The loop ends after the first try because reconnect becomes 1, so connectWithApn is
			// called exactly once.
			while (!ret) {
				if (reconnect > 0)
					break;
				log.debug("ToolKit initNet : try for " + (depth + 1) + " time");
				ret = GameConfig.netService.connectWithApn(init);
				reconnect++;
			}
			if (!ret) {
				// A failed attempt disconnects the service so no half-open connection is left
				// behind.
				GameConfig.netService.disconnect();
				log.debug("ToolKit initNet :" + init + " failed");
			} else {
				log.debug("ToolKit initNet :" + init + " succeed!");
				((GameActivity) GameActivity.activityContext).showTip("ToolKit init :" + init + " succeed!");
			}
		} catch (Exception e) {
			log.debug("initnet error:" + e.getMessage());
			return;
		}

	}

	/**
	 * Form-encodes text as UTF-8: letters and digits pass through, space becomes '+', and every
	 * other byte becomes %XX. Unlike java.net.URLEncoder, '.', '-', '*' and '_' are encoded too.
	 */
	public static java.lang.String urlEncode(java.lang.String str) {

		// the UTF-8 bytes are encoded, each in at most three characters
		byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		char[] out = new char[bytes.length * 3];// 缓冲区

		char[] alpha = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };

		int outpos = 0;
		for (int i = 0; i < bytes.length; ++i) {
			// Example: "a b/é" becomes "a+b%2F%C3%A9", since 'é' is the two UTF-8 bytes C3 A9.
			int c = bytes[i] & 0xff;
			if (('0' <= c && c <= '9') || ('a' <= c && c <= 'z')
					|| ('A' <= c && c <= 'Z')) {
				out[outpos++] = (char) c;
			} else if (c == ' ') {
				out[outpos++] = '+';
			} else {
				out[outpos++] = '%';
				out[outpos++] = alpha[c / 16];
				out[outpos++] = alpha[c % 16];
			}
		}

		StringBuilder dest = new StringBuilder(1024);
		return dest.append(out, 0, outpos).toString();

	}

	/**
	 * 若名称对应的是当前有图片的图片浏览控件，返回其保存当前帧后的文件名，否则返回原名称
	 */
	public static java.lang.String resolveDisplayName(java.lang.String szResource) {
		if (szResource == null) {
			return null;
		}
		UiComponent comp = GameMidlet.getMainCanvas().getContainer()
				.findByName2(szResource);
		if (comp == null) {
			return szResource;
		}
	     int k=0;
		// k becomes 1 only for an ImageBrowser that currently holds an image, so the cast below
		// only runs in that case.
		if ((comp instanceof ImageBrowser)) {
			if(((ImageBrowser) comp).getCurrentImage()!=null){
				k=1;
			}
		}
		return k==1?((ImageBrowser) comp).saveCurrentFrame():szResource;
	}


public static void clearCache() {
	// Empties the whole cache directory; non-empty subdirectories remain because File.delete
	// cannot remove them.
	deleteCacheFiles(null);
	return;
}

public static Hashtable loadHashtable(java.lang.String sid){
	// A null id returns null; otherwise the bundle comes from the shared EvnenexCache.
	if(sid == null)return null;
	return EvnenexCache.getInstance().readBundle(sid);
}
}
