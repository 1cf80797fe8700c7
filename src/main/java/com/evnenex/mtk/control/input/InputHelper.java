/*
 * Manages one Android text field laid over the game canvas, shared through the static instance. A
 * caller attaches a LogSink, configures it through setters, then calls showInput, which builds the
 * field in a TouchLayout container on the UI thread or reuses it while the keyboard is visible.
 * Keyboard calls go through InputMethodManager methods found by reflection, with
 * SelfResultReceiver setting imeVisible; ImeHandler messages carry out teardown, suggestions and
 * repositioning, and updateLayout moves the canvas through MainCanvas.setTranslate so the field
 * sits above the keyboard. Remembered texts persist as one record: a tag string followed by the
 * joined texts.
 */
package com.evnenex.mtk.control.input;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.recordstore.RecordStore;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.TextField;
import com.dalretra.android.GameActivity;
import com.dalretra.android.IntListener;
import com.dalretra.android.ThreeIntListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 本类为应用程序提供输入视图的管理
 */
public final class InputHelper implements ThreeIntListener, IntListener {

	static Logger logger = Logger.forTag("InputHelper");
	/**
	 * Set once by the first constructor together with imService and the two reflected methods; all
	 * later helpers share them.
	 */
	private static Class imClass = null;
	static Object imService = null;
	static Method hideSoftInputMethod = null;
	private static Method showSoftInputMethod = null;
	static boolean imeVisible = false;
	static InputHelper instance = null;
	/**
	 * Starts at half of GameConfig.gameHeight and is overwritten with the new layout bottom
	 * whenever the visible area shrinks.
	 */
	static int halfScreenHeight = GameConfig.gameHeight >> 1;
	private static boolean firstShow = true;
	/**
	 * Monitor that LayoutListener and releaseLayoutListeners notify to wake the hide watcher
	 * thread.
	 */
	static byte[] lock = new byte[0];
	private static String memoryTag = "INPUTTEXT";
	/**
	 * Key of the single entry in each suggestion map, also the resource id name of the row
	 * TextView.
	 */
	static String itemTextKey = "itemText";
	/**
	 * 提示文字
	 */
	private String hintText;
	/**
	 * 自动补全列表高度
	 */
	int listHeight;
	/**
	 * 输入框x坐标
	 */
	private int posX;
	/**
	 * 输入框y坐标
	 */
	private int posY;
	/**
	 * 输入类型
	 */
	private int inputType;
	int paddingLeft;
	int paddingRight;
	int paddingTop;
	int paddingBottom;
	/**
	 * 输入框宽
	 */
	int inputWidth;
	/**
	 * 输入框高
	 */
	int inputHeight;
	int textSize = 16;
	/**
	 * 字体颜色
	 */
	private int textColor = 0xFF000000;
	/**
	 * 最长文本
	 */
	private int maxLength = -1;
	/**
	 * 非TextField输入是否多行
	 */
	private boolean multiline = true;
	/**
	 * 是否启用输入记忆(自动补全)
	 */
	boolean memoryEnabled = false;
	/**
	 * 输入记忆是否已加载
	 */
	boolean inputStarted = false;
	/**
	 * Y位置
	 */
	private int translateY = 0;
	/**
	 * Sink that receives the trimmed text when input ends or another sink attaches; null while
	 * none is attached.
	 */
	LogSink callback = null;
	/**
	 * 容器
	 */
	LinearLayout container = null;
	/**
	 * 文本框类
	 */
	EditText editText = null;
	/**
	 * 显示
	 */
	boolean showing = false;
	/**
	 * 隐藏
	 */
	boolean hiding = false;
	ResultReceiver resultReceiver = new SelfResultReceiver(this);
	/**
	 * 显示观察者类
	 */
	FetchHeightThread showWatcher = null;
	/**
	 * 显示观察者停止
	 */
	boolean showWatcherStopped = false;
	/**
	 * 隐藏观察者类
	 */
	CheckSoftKeyboardThread hideWatcher = null;
	/**
	 * 记录的触摸按下时间
	 */
	long lastDownTime = 0;
	/**
	 * 布局变动监听
	 */
	private OnGlobalLayoutListener layoutListener = null;
	int lastScrollY = 0;
	/**
	 * Bound to the main looper so every message runs on the UI thread; teardown sets it to null.
	 */
	Handler handler = new ImeHandler(this, Looper.getMainLooper());
	/**
	 * 记忆的输入项
	 */
	Hashtable memoryItems = null;
	/**
	 * 自动补全列表数据
	 */
	ArrayList itemList = null;
	/**
	 * 自动补全列表视图
	 */
	ListView memoryList = null;
	/**
	 * 最后的事件时间
	 */
	long lastEventTime = -1;
	/**
	 * 布局是否变动
	 */
	boolean layoutDirty = true;

	/**
	 * 构造(通过反射获取InputMethodManager)
	 */
	private InputHelper() {
		// The reflective lookup runs only while imClass is null; if it throws, the remaining
		// statics stay null and later invocations end in the callers' catch blocks.
		if (imClass == null) {
			try {
				imClass = Class
						.forName("android.view.inputmethod.InputMethodManager");
				imService = GameActivity.activityContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				hideSoftInputMethod = imClass.getMethod(
						"hideSoftInputFromWindow", IBinder.class, int.class,
						ResultReceiver.class);
				showSoftInputMethod = imClass.getMethod("showSoftInput",
						android.view.View.class, int.class,
						ResultReceiver.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 链接至InputHelper
	 * 
	 * @param logSink
	 *            输入信息
	 * @return InputHelper
	 */
	public static InputHelper attach(LogSink logSink) {
		// Returns the shared helper, creating it and registering it as the canvas key listener on
		// first use. If a different sink holds the connection, that sink first receives the
		// current trimmed text, or null without a field, and the list state is reset; the same
		// sink attaching again changes nothing.
		InputHelper inputHelper = instance;
		if (inputHelper == null) {
			inputHelper = new InputHelper();
			GameMidlet.getMainCanvas();
			MainCanvas.setKeyListener(inputHelper);
			instance = inputHelper;
		} else if (inputHelper.callback != null
				&& logSink != inputHelper.callback) {
			logger.debug("release last input connection");
			String text = inputHelper.editText == null ? null
					: inputHelper.editText.getText().toString().trim();
			if (text != null && inputHelper.memoryEnabled && text.length() > 0) {
				if (inputHelper.memoryItems == null)
					inputHelper.memoryItems = new Hashtable();
				// saveMemory runs before the put because it returns early for a text already in
				// memoryItems.
				if (!inputHelper.memoryItems.containsKey(text)) {
					inputHelper.saveMemory(text);
					inputHelper.memoryItems.put(text, false);
				}
			}
			inputHelper.callback.write(text);
			inputHelper.clearInputState();
		}
		inputHelper.callback = logSink;
		return inputHelper;
	}

	/**
	 * 显示虚拟键盘
	 * 
	 * @param view
	 *            文本框
	 */
	void showIme(android.view.View view) {
		// The result arrives later in SelfResultReceiver, which sets imeVisible only while showing
		// is true; a failed invoke clears imeVisible at once.
		try {
			showSoftInputMethod.invoke(imService, view,
					InputMethodManager.SHOW_IMPLICIT, resultReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			imeVisible = false;
		}

	}

	/**
	 * @param editText
	 *            输入框
	 * @param inputType
	 *            输入类型
	 */
	private static void applyInputType(EditText editText, int inputType) {
		// Codes 0 to 5 and 65536 map to Android input classes; any other code, such as 6, falls
		// back to plain text.
		switch (inputType) {
		// 文字
		case 0:
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		// 邮箱
		case 1:
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		// 数字
		case 2:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		// 电话号码
		case 3:
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		// 网址
		case 4:
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI);
			break;
		// 小数
		case 5:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		// 密码
		case 65536:
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		// 默认
		default:
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}
	}

	/**
	 * 储存欲保存的Memory IM
	 * @param text 内容
	 * 
	 */
	void saveMemory(String text) {
		// Writes the new text followed by every key already in memoryItems, joined with the
		// separator literal, as the second UTF string after memoryTag; for example c with
		// remembered a and b stores c, then a and b in Hashtable order. Empty or already
		// remembered text returns early. The store keeps one record: record 1 is replaced when
		// present, otherwise added.
		text = text.trim();
		if (text == null || text.length() == 0
				|| (!(memoryItems == null || !memoryItems.containsKey(text))))
			return;

		StringBuffer memoryTextBuffer = new StringBuffer(256);
		memoryTextBuffer.append(text);
		if (memoryItems != null && memoryItems.size() > 0) {
			Enumeration enumeration = memoryItems.keys();
			while (enumeration.hasMoreElements()) {
				String k = (String) enumeration.nextElement();
				memoryTextBuffer.append("!@#qp#@!").append(k);
			}
		}
		RecordStore recordStore = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			recordStore = RecordStore.openStore("_input_new");
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(memoryTag);
			dos.writeUTF(memoryTextBuffer.toString().trim());
			byte[] ar = baos.toByteArray();
			if (recordStore.getRecordCount() > 0)
				recordStore.setRecord(1, ar, ar.length);
			else
				recordStore.addRecord(ar, ar.length);
		} catch (Exception ignored) {
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeStore();
				if (dos != null)
					dos.close();
				if (baos != null)
					baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前实例
	 * 
	 * @return 当前实例
	 */
	public static InputHelper getInstance() {
		return instance;
	}

	/**
	 * 隐藏输入框请求
	 */
	public static void requestHide() {
		if (instance != null) {
			logger.debug("send hide IME message");
			// The hide runs later on the main looper, but the sink gets the current text at once.
			instance.handler.sendEmptyMessage(0);
			if (instance.callback != null && instance.editText != null) {
				String text = instance.editText.getText().toString().trim();
				instance.callback.write(text);
			}
		}
	}

	/**
	 * 重置首次显示标记并隐藏输入框
	 */
	public static void resetAndHide() {
		// With firstShow true the next showInput starts a FetchHeightThread again, provided
		// GameConfig.allowRetry is set.
		firstShow = true;
		requestHide();
	}

	/**
	 * 设置整体Y位置.
	 * 
	 * @param translateY
	 *            Y位置
	 */
	final void setTranslate(int translateY) {
		// MainCanvas receives the offset together with this helper; teardown passes 0 to restore
		// the canvas.
		logger.debug("setTranslate >>>>> :" + translateY);
		this.translateY = translateY;
		GameMidlet.getMainCanvas();
		MainCanvas.setTranslate(translateY, this);
	}

	/**
	 * ,调整输入框的位置 让键盘上升的时候，输入框在键盘的上面 调整布局
	 */
	final void updateLayout() {
		// Moves the canvas so the field, bottom margin and suggestion list fit in the visible area
		// above the keyboard. Example with gameHeight 800, posY 700, inputHeight 50 and listHeight
		// 0: 700+50+10 exceeds 800, so bottomMargin is 800-750 = 50.
		int normalZone = halfScreenHeight;
		GameMidlet.getMainCanvas();
		int keyboardHeight = MainCanvas.getKeyboardHeight();
		int relativeY = posY - getScrollY();
		int editDist = relativeY + keyboardHeight;
		// bottomMargin is 10 when field, list and 10 pixels fit in gameHeight, the leftover space
		// when only field and list fit, and 0 when they overflow.
		int bottomMargin = (posY + inputHeight + 10 + listHeight > GameConfig.gameHeight ? (posY
				+ inputHeight + listHeight > GameConfig.gameHeight ? 0
				: (GameConfig.gameHeight - (posY + inputHeight + listHeight)))
				: 10);
		int shownHeight = inputHeight + editDist + bottomMargin + listHeight;
		// Continuing the example with keyboardHeight 0, no scroll and halfScreenHeight 400:
		// shownHeight is 50+700+50 = 800, above 400, and the translate is 0 - min(710, 800-400) =
		// -400, lifting the canvas by 400.
		if (shownHeight > normalZone) {
			boolean needLayout = true;
			// No move is made when the list is at least as tall as the margin and field, list and
			// their distance together stay under the zone.
			if (listHeight >= bottomMargin
					&& (inputHeight + editDist + listHeight) < normalZone)
				needLayout = false;
			if (needLayout) {
				setTranslate(keyboardHeight
						- Math.min(
								editDist + 10,
								(listHeight >= bottomMargin ? shownHeight
										- (bottomMargin >> 1) : shownHeight)
										- normalZone));
			}
		} else if (editDist < bottomMargin) {
			int shift = bottomMargin - editDist;
			if (posY < bottomMargin)
				shift = posY - editDist;
			if (shownHeight + shift > normalZone) {
				// If that push would leave the zone, field and list are centred in it; the shift
				// binds after the subtractions, so the term is (normalZone - inputHeight -
				// listHeight) / 2.
				setTranslate((normalZone - inputHeight - listHeight >> 1)
						- relativeY);

			} else {
				setTranslate(shift + keyboardHeight);
			}
		}
		if (container != null)
			container.setPadding(this.posX, keyboardHeight + this.posY, 0, 0);
	}

	/**
	 * 获取窗口根视图父级的ScrollY
	 */
	static int getScrollY() {
		// Reads the private mScrollY field of the decor view's parent by reflection; returns 0
		// when there is no parent or the read fails.
		int ScrollY = 0;
		Window window = ((GameActivity) (GameActivity.activityContext))
				.getWindow();
		View view = window.getDecorView();
		ViewParent viewroot = view.getRootView().getParent();
		if (viewroot != null) {
			Class cls = viewroot.getClass();
			try {
				Field f = cls.getDeclaredField("mScrollY");
				f.setAccessible(true);
				ScrollY = f.getInt(viewroot);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ScrollY;
	}

	/**
	 * 清除输入状态
	 */
	final void clearInputState() {
		// Acts only while a field exists: drops the suggestion list from the container, zeroes
		// listHeight so updateLayout ignores it, and flags every remembered text as unlisted so
		// the next message 1 rebuilds the list from the prefix.
		try {
			if (container != null && editText != null) {
				layoutDirty = false;
				lastEventTime = -1;
				listHeight = 0;
				for (int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					if (!child.equals(editText))
						container.removeView(child);
				}
				if (itemList != null)
					itemList.clear();
				if (memoryItems != null) {
					Enumeration enumeration = memoryItems.keys();
					while (enumeration.hasMoreElements()) {
						String k = (String) enumeration.nextElement();
						memoryItems.put(k, false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 清空系统监听
	 */
	final void releaseLayoutListeners() {
		// Removes the global layout listener only while the observer is alive, then stops the hide
		// watcher and notifies lock after stopRunning, the same monitor LayoutListener uses to
		// wake it.
		OnGlobalLayoutListener listener = layoutListener;
		if (listener != null) {
			ViewTreeObserver observer = ((GameActivity) (GameActivity.activityContext))
					.getWindow().getDecorView().getViewTreeObserver();
			if (observer != null && observer.isAlive())
				observer.removeGlobalOnLayoutListener(listener);

			layoutListener = null;
		}

		CheckSoftKeyboardThread thread = hideWatcher;
		if (thread != null) {
			thread.stopRunning();
			synchronized (lock) {
				lock.notify();
			}
			hideWatcher = null;
		}
	}

	public final LogSink getListener() {
		return callback;
	}

	@Override
	public final void onValue(int value) {
		// Acts only while the keyboard is visible and a container exists: the value becomes
		// translateY and shifts the container's top padding, and the full layout is redone only
		// when the window scroll changed since the last call.
		if (!(!imeVisible || container == null)) {
			translateY = value;
			container.setPadding(this.posX, this.posY + translateY, 0, 0);
			int currScrollY = getScrollY();
			if (lastScrollY != currScrollY) {
				updateLayout();
				lastScrollY = currScrollY;
			}
		}
	}

	/**
	 * @param x
	 *            X位置
	 * @param bottom
	 *            底部布局
	 * @param oldBottom
	 *            旧的底部
	 */
	@Override
	public final void accept(int x, int bottom, int oldBottom) {
		// A shrinking bottom means the visible area got smaller: the first-show watcher is told to
		// stop, the new bottom becomes halfScreenHeight and a layout is posted. Any other change
		// requests a hide; for example 800 to 450 sets the zone to 450, while 450 back to 800
		// hides the field.
		if (bottom - oldBottom < 0 && instance != null) {
			if (showWatcher != null && showWatcher.isAlive()) {
				showWatcherStopped = true;
				showWatcher = null;
			}
			halfScreenHeight = bottom;
			instance.scheduleLayout();
		} else {
			requestHide();
		}
	}

	/**
	 * 设置输入框内边距
	 * 
	 * @param left
	 *            左边
	 * @param right
	 *            右边
	 * @param top
	 *            顶部
	 * @param bottom
	 *            底部
	 */
	public final void setInputRect(int left, int right, int top, int bottom) {
		paddingLeft = left;
		paddingRight = right;
		paddingTop = top;
		paddingBottom = bottom;
	}

	/**
	 * 显示虚拟键盘
	 * 
	 * @param posX
	 *            X位置
	 * @param posY
	 *            Y位置
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @param text
	 *            文本
	 */
	public final void showInput(final int posX, final int posY, final int width, final int height,
			final String text) {
		// A hide posted earlier is cancelled so it cannot tear down the field being shown.
		handler.removeMessages(0);
		// Views are built on the UI thread: a call from the engine thread is handed over.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					showInput(posX, posY, width, height, text);
				}
			});
			return;
		}
		// While the keyboard is visible the existing field is reused; only a new field gets the
		// listeners, so they are not attached twice.
		EditText input = imeVisible ? editText : new EditText(
				GameActivity.activityContext);
		if (!imeVisible) {
			input.addTextChangedListener(new EditTextWatcher(this));
			input.setOnFocusChangeListener(new EditTextFocusListener(this));
			input.setOnKeyListener(new EditTextKeyListener(this));
			input.setOnClickListener(new EditTextClickListener(this));
		}

		editText = input;
		this.posX = posX;
		this.posY = posY;
		inputWidth = width;
		inputHeight = height;
		layoutDirty = true;

		input.setTextColor(textColor | 0xFF000000);
		input.setTextSize(textSize);
		input.setPadding(2 + paddingLeft, 2 + paddingTop, paddingRight,
				paddingBottom);
		input.setIncludeFontPadding(false);
		input.setHint(hintText);
		if (memoryEnabled) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}

		if (maxLength != -1) {
			InputFilter[] inputFilters = new InputFilter[1];
			inputFilters[0] = new InputFilter.LengthFilter(maxLength);
			input.setFilters(inputFilters);
		}
		if (callback != null) {
			// TextField sinks get a single centred line with the configured inputType; other sinks
			// get plain text whose line mode follows multiline. TextField and ScrollLabel sinks
			// have their own displayed text cleared.
			if (callback instanceof TextField) {
				((TextField) callback).setDisplayText("");
				input.setSingleLine();
				applyInputType(input, inputType);
				input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				applyInputType(input, 0);
				input.setSingleLine(!multiline);
				input.setGravity(Gravity.TOP | Gravity.LEFT);
			}

			if (callback instanceof ScrollLabel) {
				((ScrollLabel) callback).setTextAndRelayout("");
			}
		}
		if (text != null && text.length() > 0) {
			input.setText(text);
		} else {
			input.setText("");
		}
		RelativeLayout mainLayout = ((GameActivity) GameActivity.activityContext)
				.getContentLayout();
		// A first show builds a full-screen transparent container in the content layout, offsets
		// the field by padding posX and posY, sets showing so SelfResultReceiver accepts the show
		// result, and replaces the global layout listener.
		if (!imeVisible) {
			container = new TouchLayout(this, GameActivity.activityContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			container.addView(input, params);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundColor(Color.TRANSPARENT);
			container.setPadding(posX, posY, 0, 0);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			mainLayout.addView(container, lp);
			showing = true;
			releaseLayoutListeners();
			layoutListener = new LayoutListener(this);
			ViewTreeObserver observer = ((GameActivity) GameActivity.activityContext)
					.getWindow().getDecorView().getViewTreeObserver();
			observer.addOnGlobalLayoutListener(layoutListener);

		} else {
			// A reshow resizes the field, asks for the keyboard again and reapplies the current
			// translate to the padding.
			input.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			showIme(input);
			container.setPadding(this.posX, this.posY + translateY, 0, 0);
		}
		input.setBackgroundColor(Color.TRANSPARENT);
		input.requestFocus();
		input.setFocusableInTouchMode(true);
		input.requestFocusFromTouch();
		input.setSelection(text == null ? 0 : input.getText().length());
		// The first show with allowRetry starts a FetchHeightThread, during which TouchLayout
		// swallows touches and accept can stop it; every other show schedules layout at once.
		if (GameConfig.allowRetry && firstShow) {
			firstShow = false;
			showWatcher = new FetchHeightThread(this);
			showWatcher.start();
		} else {
			scheduleLayout();
		}

	}

	/**
	 * 设置提示文字
	 * 
	 * @param text
	 *            提示文字
	 */
	public final void setHint(String text) {
		hintText = text;
	}

	/**
	 * 设置自动补全
	 * 
	 * @param state
	 *            状态
	 */
	public final void setMemoryEnabled(boolean state) {
		memoryEnabled = state;
	}

	/**
	 * 设置字体大小
	 * 
	 * @param size
	 *            字体大小
	 */
	public final void setTextSize(int size) {
		// Size 0 falls back to GameConfig.tickCount; the pixel size is divided by display density,
		// so 32 at density 2.0 gives 16.
		if (size == 0)
			size = GameConfig.tickCount;
		DisplayMetrics metrics = new DisplayMetrics();
		((GameActivity) GameActivity.activityContext).getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		textSize = (int) (size / metrics.density);
	}

	/**
	 * 设置文本颜色
	 * 
	 * @param color
	 *            颜色
	 */
	public final void setTextColor(int color) {
		textColor = color;
	}

	public final void scheduleLayout() {
		if (handler != null)
			handler.sendEmptyMessage(2);
	}

	/**
	 * 设置最大输入长度
	 * 
	 * @param length
	 *            长度
	 */
	public final void setMaxLength(int length) {
		maxLength = length;
	}

	public final void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	/**
	 * 设置输入类型
	 * 
	 * @param type
	 *            类型
	 */
	public final void setInputType(int type) {
		inputType = type;
	}

	/**
	 * 加载缓存
	 */
	public final void loadMemory() {
		RecordStore recordStore = null;
		DataInputStream dis = null;

		try {
			// Reads record 1, checks memoryTag, splits the text on the separator and adds each
			// non-empty trimmed part as unlisted, alongside any texts already held. A missing
			// record or any read error leaves memory as it was.
			recordStore = RecordStore.openStore("_input_new");
			if (recordStore.getRecordCount() > 0) {
				byte[] record = recordStore.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(record));
				String tag = dis.readUTF();
				String v = dis.readUTF();
				if (memoryTag.equals(tag)) {
					String[] arr = v.split("!@#qp#@!");
					if (arr != null && arr.length > 0) {
						if (memoryItems == null)
							memoryItems = new Hashtable();
						for (int i = 0; i < arr.length; i++)
							if (arr[i].trim().length() > 0)
								memoryItems.put(arr[i].trim(), false);
					}
				}
			}
		} catch (Exception e) {

		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (recordStore != null)
				recordStore.closeStore();
		}

	}
}
