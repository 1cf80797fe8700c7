/*
 * Android activity that plays a live or on-demand stream through a TMPCPlayer, drawing it on a
 * SurfaceView inside a PlayerView. onCreate loads PlayerConfig from the intent and builds the
 * view. The first onSizeChanged computes the layout sizes, wires the control listeners and, when
 * the network is up, posts a delayed message to retryHandler. surfaceCreated stores the holder
 * that tryOpenPlayer and openPlayer need before a player can be created. Player callbacks then
 * drive setState, which updates the buttons, the message text, the progress messages on
 * monitorHandler and a SectionTimer of played time. For seekable streams the position is kept in
 * shared preferences as a breakpoint and offered again when the same address is opened, and exit
 * or onDestroy stop and release the player.
 */
package com.dalretra.tivc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Region;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.statistics.PlayTimeRecorder;
import com.dalretra.android.player.TMPCPlayer;
import com.dalretra.network.ApnManager;
import com.dalretra.tivc.playerui.ControlBar;
import com.dalretra.tivc.playerui.FullscreenButton;
import com.dalretra.tivc.playerui.ForwardButton;
import com.dalretra.tivc.playerui.PlayPauseButton;
import com.dalretra.tivc.playerui.PlayerView;
import com.dalretra.tivc.playerui.RewindButton;
import com.dalretra.tivc.playerui.SizeListener;
import com.dalretra.tivc.playerui.StateImageView;
import com.dalretra.tivc.playerui.TopBar;
import com.dalretra.tivc.playerui.VolumeButton;
import com.dalretra.tivc.playerui.VolumeController;

import java.lang.reflect.Method;

/**
 * TMBPlayer——流媒体播放器，支持直播流以及点播流
 */
public class TMBPlayer extends Activity implements SurfaceHolder.Callback, TMPCPlayer.OnBufferingUpdateListener, TMPCPlayer.OnCompletionListener, TMPCPlayer.OnErrorListener, TMPCPlayer.OnPreparedListener, TMPCPlayer.OnSeekCompleteListener, TMPCPlayer.OnVideoSizeChangedListener, SizeListener {
	/* App Resources */
	public static android.content.res.Resources appResources = null;
	/**
	 * onCreate sets both statics; getLocalizedText uses them to look up string resources, so they
	 * must be set before any message is shown.
	 */
	public static String appPackageName = null;

	/* Player view */
	private PlayerView rootView;
	TopBar topControls;
	ControlBar bottomControls;
	FullscreenButton screenLayer;
	PlayPauseButton playButton;
	ForwardButton fastForwardButton;
	RewindButton rewindButton;
	VolumeButton touchOverlay;
	StateImageView gestureView;
	private TextView messageView;
	TextView timeView;
	private TextView durationView;
	SeekBar seekBar;
	SurfaceView videoSurface;
	SurfaceHolder surfaceHolder;
	VolumeController volumeController;

	PlayerConfig playConfig = new PlayerConfig();

	private int screenWidth;
	int screenHeight;
	int videoWidth;
	int videoLeftMargin;
	int smallVideoWidth;
	int smallVideoHeight;
	int smallVideoLeftMargin;
	int smallVideoTopMargin;
	int videoSourceWidth;
	int videoSourceHeight;

	/* Player Execution control */
	private PlayerHandler monitorHandler = new PlayerHandler(this);
	/**
	 * Created at most once by openPlayer, and set back to null by exit or onDestroy after release.
	 * Most methods check it for null, because callbacks and touch events can arrive before it
	 * exists or after it is released.
	 */
	TMPCPlayer player = null;
	boolean destroyed;
	private final int playTimeout = 30 * 1000;
	/**
	 * Playback position in milliseconds. findHistory reads it from the stored record, and
	 * saveBreakpoint overwrites it with the current position before writing it back.
	 */
	int breakpoint = 0;
	/**
	 * seekTo reads this field rather than its parameter, so callers set it before calling seekTo.
	 */
	int seekPosition = 0;
	/**
	 * Tracks whether the top and bottom bars are shown, so that showControlPanel and
	 * hideControlPanel act only on a real change.
	 */
	boolean controlsVisible = true;
	boolean fullScreen = true;
	boolean playedToEnd = false;
	boolean muted = false;
	/**
	 * Localized text containing the token "[count]". onBufferingUpdate replaces that token with
	 * the buffered percentage.
	 */
	String bufferedText = null;
	private String renderMode = "MODE_DALRETRA";	// 默认的渲染模式
	/**
	 * True only in the JAVA_RENDER mode. onSizeChanged sets it, and setFullScreen and
	 * onVideoSizeChanged use it to decide whether the surface buffer is resized together with the
	 * layout.
	 */
	private boolean displayOutside = false; //是否是输出图像
	/**
	 * <ul>
	 * <li>0: Connecting</li>
	 * <li>1: Stopped</li>
	 * <li>2: Playing</li>
	 * <li>3: Paused</li>
	 * <li>4: Buffering</li>
	 * <li>5: Exited</li>
	 * <li>6: Error</li>
	 * <li>7: Playback complete</li>
	 * </ul>
	 */
	protected int playState = -1;

	/**
	 * What codes for monitorHandler. Pending messages are removed by code, so each delayed task is
	 * cancelled or replaced without disturbing the others.
	 */
	static final int MSG_SHOW_CONTROLS = 100;
	static final int MSG_UPDATE_PROGRESS = 101;
	static final int MSG_RESET_PROGRESS = 102;
	static final int MSG_RETRY_PLAY = 103;
	static final int MSG_SETUP_LAYOUT = 104;
	/**
	 * Receives the delayed message 1 posted by onSizeChanged and tryOpenPlayer once the network
	 * check has passed.
	 */
	ProgressHandler retryHandler = new ProgressHandler(this);

	private boolean viewInitialized = false;
	private boolean activityVisible = true;
	private boolean resumedFromPause = false;		// Keep icons in consistence
	private boolean firstBuffering = true;
	boolean portraitSeen = false;
	boolean reapplyFullScreen = false;
	
	//主要用于记录播放时间
	private SectionTimer playTimer = new SectionTimer();
	
	/**
	 * 是否已经发送过播放时长
	 * */
	private boolean commitSent = false;
	
	/**
	 * 暂停记录点区间
	 * */
	private static final String HISTORY_PAUSE_KEY = "history_pause_total";
	/**
	 * Slot of the stored record for the current address, or -1 when there is none. It is reset by
	 * findHistory, assigned by saveBreakpoint and cleared from storage by onCompletion.
	 */
	private int historyIndex = -1;
	/**
	 * Number of record slots in use, mirrored in preferences under HISTORY_PAUSE_KEY.
	 */
	private int historyCount = 0;
	/**
	 * 显示控制面板
	 */
	final void showControlPanel() {
		// The bars are shown only when they are hidden. Showing them also queues a fresh
		// auto-hide, so they disappear again five seconds later unless something cancels it.
		if (!controlsVisible) {
			Logger.log("...show all control panel");
			if (topControls != null) {
				topControls.setVisibility(View.VISIBLE);
			}
			if (bottomControls != null) {
				bottomControls.setVisibility(View.VISIBLE);
			}
			controlsVisible = true;
			scheduleHideControls();
		}
	}
	private void scheduleLayoutMonitor(long delay) {
		if (monitorHandler != null) {
			// A delay of 0 posts the layout message at once; onBufferingComplete does this one
			// time, after the first buffering finishes.
			monitorHandler.sendEmptyMessageDelayed(MSG_SETUP_LAYOUT, delay);
			Logger.log("send monitor layout message, delay " + delay);
		}
	}

	/**
	 * 检测网络后打开播放地址，必要时先获取新的播放地址
	 */
	void tryOpenPlayer() {
		// Opening needs both an available APN and a live connection; otherwise only the network
		// error text is shown.
		ApnManager appMgr = ApnManager.getInstance(this);
		if (appMgr.isApnAvailable() && appMgr.isConnected()) {
			// In loop mode the address is first resolved through playConfig.host. loop is then
			// cleared, so the next pass reaches the branch that opens the player.
			if (playConfig.loop) {
				String newUrl = MediaUtils.fetchRedirectedContent(playConfig.host, appMgr);
				Logger.log("newUrl:" + newUrl);
				if (newUrl == null) {
					showMessage(getLocalizedText("network_error"));
					return;
				}
				playConfig.setPlayUrl(newUrl);
				playConfig.loop = false;
			} else if (surfaceHolder != null) {
				Logger.log("open: " + playConfig.playUrl);
				openPlayer(playConfig.playUrl, surfaceHolder);
				return;
			}
			// Reached after a successful redirect, or while no surface holder has arrived yet. The
			// retry is posted 100 ms later, so opening waits for the surface.
			retryHandler.sendEmptyMessageDelayed(1, 100);
		} else {
			showMessage(getLocalizedText("network_error"));
		}
	}

	/**
	 * 开始播放
	 */
	private void openPlayer(String url, SurfaceHolder holder) {
		// A null address does nothing. An existing player makes the call return at once, so
		// repeated retries never create a second instance.
		if (url != null) {
			String packageName=this.getApplicationContext().getPackageName();
			if (player != null) {
				return;
			}
			try {
				ApnManager appMgr = ApnManager.getInstance(this);
				boolean isProxy = appMgr.hasProxy();
				// 软件调试模式
				TMPCPlayer.IS_DEBUG_MODE = playConfig.showControls;
				TMPCPlayer.DEBUG_PRINT_INFO_DELAY = 10;
				// The proxy form of createPlayer is used only when the APN reports a proxy and the
				// config allows proxy use. The proxy port string is parsed to an int, and a parse
				// failure falls into the outer catch and sets the error state.
				if (isProxy && playConfig.proxy) {
					player = TMPCPlayer.createPlayer(packageName, null, (byte) 1, appMgr.getProxy(), Integer.valueOf(appMgr.getPort()).intValue(), appMgr.interfaceName, holder);
				} else {
					player = TMPCPlayer.createPlayer(packageName, null, (byte) 0, null, holder);
				}
				// The link type picks the transport mode. "udp" gives SetInstantMode(false, 0).
				// "tcp" or no link type gives 1 for rtsp addresses, or 2 if a proxy exists. Other
				// link types and non-rtsp addresses leave the mode at the player's default.
				if (playConfig.linkType != null && playConfig.linkType.equalsIgnoreCase("udp")) {
					player.SetInstantMode(false, 0);
				} else if (playConfig.linkType == null || playConfig.linkType.equalsIgnoreCase("tcp")) {
					if (url.toLowerCase().startsWith("rtsp://")) {
						if (isProxy) {
							player.SetInstantMode(false, 2);
						} else {
							player.SetInstantMode(false, 1);
						}
					}
				}
				// 设置数据源
				player.setDataSource(url);

				// The listeners are registered on this activity. From here on, the buffering,
				// completion, error and size callbacks drive the state machine through setState.
				player.setDisplay(holder);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.setScreenOnWhilePlaying(true);
				player.setOnSeekCompleteListener(this);
				player.setOnPreparedListener(this);
				// 指定缓冲时长
				player.SetShouldBufferTime(6000);

				// SetRenderParam and SetDisplayOutside are looked up by reflection. If the player
				// class lacks them, the exception is swallowed and playback continues with its
				// default rendering.
				try {
					Method method = player.getClass().getMethod("SetRenderParam", String.class, String.class);
					// The renderMode is matched against column 0 of RENDER_MODE_TABLE, and columns
					// 1 and 2 of the first matching row are passed on. For example, the default
					// "MODE_DALRETRA" passes "MODE_DALRETRA" and "PIXEL_FORMAT_RGB_565".
					if (renderMode != null && renderMode.length() > 0) {
						for (int i = 0; i < RENDER_MODE_TABLE.length; i++) {
							if (renderMode.equals(RENDER_MODE_TABLE[i][0])) {
								method.invoke(player, RENDER_MODE_TABLE[i][1], RENDER_MODE_TABLE[i][2]);
								break;
							}
						}
					}
					if (renderMode != null && renderMode.equals("JAVA_RENDER")) {
						method = player.getClass().getMethod("SetDisplayOutside", boolean.class);
						method.invoke(player, displayOutside);
					}
				} catch (Exception e) {
				}
			}
			catch (Exception e) {
				// Any failure while creating or configuring the player lands here, which moves
				// playState to 6 and shows the error text.
				Logger.logError("TMPCPlayer.open:" + e.getMessage());
				e.printStackTrace();
				setState(6);
				return;
			}
			Logger.log("onStartPlay()");
			// The catch above returns after setState(6), so the error state is kept.
			if (destroyed) {
				return;
			}
			// Shows the connecting text and the control bars while the stream is being prepared.
			setState(0);
			try {
				// 从历史纪录中找断点
				findHistory(playConfig.playUrl);
				// 如果断点 > 0，则可以弹出对话框，从断点开始观看
				if (breakpoint > 0) {
					// A stored breakpoint above zero asks the user whether to resume. The dialog
					// listeners decide between resuming and a fresh start, so start is not called
					// on this path.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setTitle(getLocalizedText("Tips"));
					builder.setMessage(getLocalizedText("play_from_breakpoint"));
					builder.setPositiveButton(getLocalizedText("Yes"),new PlayDialogListener(this));
					builder.setNegativeButton(getLocalizedText("No"),new ErrorDialogListener(this));
					builder.setOnKeyListener(new DialogKeyListener(this));
					builder.show();
				} else if (startPlayer(false)) {
					setState(0);
				}
			} catch (Exception e) {
				setState(6);
				Logger.logError("TMPCPlayer.Start:" + e.toString());
			}
		}
	}
	
	/**
	 * Does nothing until a player exists. Full screen uses videoWidth by screenHeight at
	 * videoLeftMargin, and the small mode uses the centred small sizes. All of these come from
	 * onSizeChanged or onVideoSizeChanged.
	 */
	void setFullScreen(boolean value) {
		if (player != null) {
			Logger.log("onSetFullScreen : " + value);
			fullScreen = value;
			screenLayer.setFullscreen(fullScreen);
			android.widget.RelativeLayout.LayoutParams lp;
			if (fullScreen) {
				lp = new android.widget.RelativeLayout.LayoutParams(videoWidth, screenHeight);
				lp.setMargins(videoLeftMargin, 0, 0, 0);
				// In JAVA_RENDER mode the surface buffer is resized to match the new layout as
				// well as the view.
				if (displayOutside) {
					videoSurface.getHolder().setFixedSize(lp.width, lp.height);
					videoSurface.setLayoutParams(lp);
				}
			} else {
				lp = new android.widget.RelativeLayout.LayoutParams(smallVideoWidth, smallVideoHeight);
				lp.setMargins(smallVideoLeftMargin, smallVideoTopMargin, 0, 0);
				if (displayOutside) {
					videoSurface.getHolder().setFixedSize(lp.width, lp.height);
					videoSurface.setLayoutParams(lp);
				}
			}
			// The params are applied to the view and passed to the parent, so the new size takes
			// effect even when the buffer is not resized.
			videoSurface.setLayoutParams(lp);
			rootView.updateViewLayout(videoSurface, lp);
			// A change of size counts as user activity and restarts the five second auto-hide.
			scheduleHideControls();
		}
	}
	
	/**
	 * Returns false when there is no player or the activity is destroyed. It shows a toast and
	 * returns false for keepScreenOn streams or non-seekable players, and returns true once a seek
	 * was attempted or refused with a toast.
	 */
	boolean seekTo(int position) {
		Logger.log("seekTo value:" + position);
		if (player != null && !destroyed) {
			// keepScreenOn is the flag set by setControlsHidden(true) for streams without a
			// duration, so such streams never seek.
			if (playConfig.keepScreenOn || player == null || !player.isSeekable()) {
				showToast(getLocalizedText("nosupport_this_action"));
				return false;
			}
			try {
				resetProgressTimer();
				if (player.isPlaying()) {
					setState(0);
					// The target is clamped into the stream. With a duration of 600000 ms, a
					// seekPosition of 700000 becomes 595000, five seconds before the end.
					if (seekPosition < 0) {
						seekPosition = 0;
					} else if (seekPosition >= player.getDuration()) {
						seekPosition = player.getDuration() - 5 * 1000;
					}
					player.seekTo(seekPosition);
				} else {
					// 显示：buffering, please wait
					showToast(getLocalizedText("buffering_and_wait"));
				}
			} catch (Exception e) {
				Logger.logError("seekTo:" + e.toString());
				showToast(getLocalizedText("fast_play_wait"));
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Only String and Integer values are written. Any other non-null value still commits an
	 * unchanged editor. A null key or value returns false without touching the preferences.
	 */
	private boolean putPreference(String key, Object value) {
		if (key != null && value != null) {
			SharedPreferences config = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = config.edit();
			if (value instanceof String) {
				edit.putString(key, (String) value);
			} else if (value instanceof Integer) {
				edit.putInt(key, ((Integer) value).intValue());
			}
			// commit writes synchronously and returns whether the write succeeded.
			return edit.commit();
		}
		return false;
	}

	/**
	 * Integer division rounded up, for positive inputs. For example, 1441 / 4 is 360.25 as a
	 * double, which exceeds 360, so the result is 361. An exact 1440 / 4 stays 360.
	 */
	private static int divideRoundUp(int n, int divisor) {
		double temp = n;
		temp /= divisor;
		if (temp > n / divisor) {
			return (n / divisor) + 1;
		}
		return n / divisor;
	}

	/**
	 * 延时隐藏控制面板
	 */
	final void scheduleHideControls() {
		if (monitorHandler != null) {
			// Removing the pending message first keeps a single auto-hide in the queue. Each call
			// pushes the hide time back to five seconds from now. The Boolean false payload is
			// what the handler receives with MSG_SHOW_CONTROLS.
			monitorHandler.removeMessages(MSG_SHOW_CONTROLS);
			monitorHandler.sendMessageDelayed(monitorHandler.obtainMessage(MSG_SHOW_CONTROLS, Boolean.valueOf(false)), 5 * 1000);
		}
	}
	
	/**
	 * 设置播放器状态
	 * 
	 * <ul>
	 * <li>0: Connecting</li>
	 * <li>1: Stopped</li>
	 * <li>2: Playing</li>
	 * <li>3: Paused</li>
	 * <li>4: Buffering</li>
	 * <li>5: Exited</li>
	 * <li>6: Error</li>
	 * <li>7: Playback complete</li>
	 * </ul>
	 * 
	 * @param state
	 */
	private void setState(int state) {
		// A repeated state is ignored, so the UI work and the timer stop/start are not redone.
		// After onDestroy nulls playTimer, every later state change is dropped.
		if (playState == state || playTimer == null) {
			return;
		}
		Logger.log("setState:" + state);
		playState = state;
		// Periodic progress updates stop on every transition; only state 2 starts them again
		// below.
		resetProgressTimer();
		if (player != null) {
			// For seekable streams the play timer is stopped at the current position, or at the
			// full duration on completion. Non-positive values and non-seekable or absent players
			// stop it with -1.
			if (player.isSeekable()) {
				long duration = 0;
				if(state==7){
					duration = player.getDuration();
				} else {
					duration = player.getCurrentPosition();
				}
				
				if(duration>0){
					playTimer.stop(duration);
				} else {
					playTimer.stop(-1L);
				}
			}
		} else {
			playTimer.stop(-1L);
		}
		
		// States 0, 2 and 4 enable the seek bar and show the pause icon. States 1, 3, 6, 7 and the
		// default disable it and show the play icon. State 5 takes the default branch.
		switch (state) {
		case 0:
			if (playButton != null) {
				playButton.setPlaying(false);
			}
			if (seekBar != null) {
				seekBar.setEnabled(true);
			}
			showControlPanel();
			showMessage(getLocalizedText("net_connecting"));
			break;
		case 1:
			if (playButton != null) {
				playButton.setPlaying(true);
			}
			if (seekBar != null) {
				seekBar.setEnabled(false);
			}
			showControlPanel();
			showMessage(getLocalizedText("play_pause"));
			break;
		case 2:
			if (playButton != null) {
				playButton.setPlaying(false);
			}
			if (seekBar != null) {
				seekBar.setEnabled(true);
			}
			scheduleHideControls();
			if (!destroyed) {
				// The duration label is filled only when keepScreenOn is false and
				// playConfig.volume is not 1.
				if(!playConfig.keepScreenOn && (playConfig.keepScreenOn || playConfig.volume != 1)) {
					int totalTime = player.getDuration() / 1000;
					if (totalTime < 0) {
						totalTime = 0;
					}
					int second, minute, hour;
					second = minute = hour = 0;
					// Duration formatting as hh:mm:ss. For example, 3725000 ms gives 3725 s, which
					// becomes 62 minutes and 5 seconds, then 1 hour and 2 minutes, shown as
					// "01:02:05". A negative duration is shown as zero.
					if (totalTime >= 60) {
						minute = totalTime / 60;
						second = totalTime % 60;
					}
					else{
						second = totalTime;
					}
					if (minute >= 60) {
						hour = minute / 60;
						minute = minute % 60;
					}
					String str_second = "";
					String str_minute = "";
					String str_hour = "";
					if (hour < 10) {
						str_hour = "0" + hour;
					} else {
						str_hour = hour + "";
					}
					if (minute < 10) {
						str_minute = "0" + minute;
					} else {
						str_minute = minute + "";
					}
					if (second < 10) {
						str_second = "0" + second;
					} else {
						str_second = second + "";
					}

					if (durationView != null) {
						durationView.setText(str_hour + ":" + str_minute + ":" + str_second);
					}
					Logger.log("displayDuration: totaltime is " + str_hour + ":" + str_minute + ":" + str_second);
				}
			}
			// A configured token replaces the localized "playing" text.
			showMessage(playConfig.token == null ? getLocalizedText("playing") : playConfig.token);
			if (monitorHandler != null) {
				// A pending reset is dropped before the update message is sent, so it cannot clear
				// the progress that is restarting.
				monitorHandler.removeMessages(MSG_RESET_PROGRESS);
				monitorHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}
			
			// The timer restarts from the current position. The time between a stop and the next
			// start is therefore left out of getElapsed.
			if(player != null && player.isSeekable()) {
				playTimer.start(player.getCurrentPosition());
			}
			break;
		case 3:
			if (playButton != null) {
				playButton.setPlaying(true);
			}
			if (seekBar != null) {
				seekBar.setEnabled(false);
			}
			showControlPanel();
			showMessage(getLocalizedText("play_pause"));
			break;
		case 4:
			if (playButton != null) {
				playButton.setPlaying(false);
			}
			if (seekBar != null) {
				seekBar.setEnabled(true);
			}
			showMessage(getLocalizedText("buffering"));
			showControlPanel();
			break;
		case 6:
			if (playButton != null) {
				playButton.setPlaying(true);
			}
			if (seekBar != null) {
				seekBar.setEnabled(false);
			}
			showControlPanel();
			showMessage(getLocalizedText("play_error"));
			break;
		case 7:
			if (playButton != null) {
				playButton.setPlaying(true);
			}
			// Completion resets the bar to 0 here. onCompletion set it to 100 just before calling
			// this method.
			if (seekBar != null) {
				seekBar.setProgress(0);
				seekBar.setEnabled(false);
			}
			showMessage(getLocalizedText("play_completed"));
			// The played time is sent on completion. commitSent keeps onDestroy from sending it a
			// second time.
			sendPlayTimeBroadcast();
			break;
		default:
			if (playButton != null) {
				playButton.setPlaying(true);
			}
			if (seekBar != null) {
				seekBar.setEnabled(false);
			}
			break;
		}
	}
	
	/**
	 * 显示信息文本框，用于提示播放状态
	 * 
	 * @param msg
	 *            提示信息
	 */
	private void showMessage(String msg) {
		// Null text, including the null returned by getLocalizedText after destruction, leaves the
		// current text unchanged.
		if (msg != null && messageView != null) {
			messageView.setText(msg.toCharArray(), 0, msg.length());
		}
	}

	/**
	 * 显示或隐藏进度条、总时长以及快进快退按钮
	 * 
	 * @param hidden
	 */
	private void setControlsHidden(boolean hidden) {
		if (destroyed) {
			return;
		}
		// The hidden flag is stored in playConfig.keepScreenOn. seekTo, pausePlayer, requestPause,
		// saveBreakpoint and updateProgress read it as the sign of a stream that cannot be
		// positioned.
		playConfig.keepScreenOn = hidden;
		// Hiding makes the seek bar and duration invisible and disables both skip buttons with
		// state 2. Showing reverses this with state 0.
		if (hidden) {
			if (seekBar != null) {
				seekBar.setVisibility(View.INVISIBLE);
			}
			if (durationView != null) {
				durationView.setVisibility(View.INVISIBLE);
			}
			if (fastForwardButton != null) {
				fastForwardButton.setEnabled(false);
				fastForwardButton.setState(2);
			}
			if (rewindButton != null) {
				rewindButton.setEnabled(false);
				rewindButton.setState(2);
			}
			
		} else {
			if (seekBar != null) {
				seekBar.setVisibility(View.VISIBLE);
			}
			if (durationView != null) {
				durationView.setVisibility(View.VISIBLE);
			}
			if (fastForwardButton != null) {
				fastForwardButton.setEnabled(true);
				fastForwardButton.setState(0);
			}
			if (rewindButton != null) {
				rewindButton.setEnabled(true);
				rewindButton.setState(0);
			}
		}
	}

	/**
	 * 取消隐藏控制面板
	 */
	final void cancelHideControls() {
		if (monitorHandler != null) {
			monitorHandler.removeMessages(MSG_SHOW_CONTROLS);
		}
	}

	void setMuted(boolean muted) {
		this.muted = muted;
		// volumeController is assigned in onSizeChanged and nulled in onDestroy, so this must only
		// run between those two.
		volumeController.setMuted(muted);
	}

	void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns false when no player exists or start throws; in the throw case state 6 is set. While
	 * buffering or playing it returns true without calling start again.
	 */
	boolean startPlayer(boolean fromClick) {
		if (player == null) {
			return false;
		}
		Logger.log("onPlayerStart");
		try {
			if (playState == 4 || playState == 2) {
				return true;
			}
			player.start();
			// Only a user click sets the state here. A keepScreenOn stream, or a restart after an
			// error or completion, goes to connecting and waits for buffering. Otherwise it goes
			// straight to playing.
			if (fromClick) {
				if (playConfig.keepScreenOn || playState == 6 || playState == 7) {
					setState(0);
				} else {
					setState(2);
				}
			}
			return true;
		} catch (Exception e) {
			setState(6);
			Logger.logError("TMPCPlayer.Start:" + e.toString());
		}
		return false;
	}

	/**
	 * Cancels pending progress refreshes and asks the handler to reset the display. setState(2)
	 * later restarts the refreshes with MSG_UPDATE_PROGRESS.
	 */
	private void resetProgressTimer() {
		if (monitorHandler != null) {
			monitorHandler.removeMessages(MSG_UPDATE_PROGRESS);
			monitorHandler.sendEmptyMessage(MSG_RESET_PROGRESS);
		}
	}
	
	/**
	 * Leaves breakpoint at 0 and historyIndex at -1 unless a stored record's address matches. The
	 * search stops at the first match.
	 */
	private void findHistory(String playUrl) {
		if(playUrl == null || playUrl.length() == 0){
			return;
		}
		
		// Preferences hold historyCount slots named PROGRAM_KEY plus an index, each holding a
		// string of the form "<position>#<address>".
		historyCount = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).getInt(HISTORY_PAUSE_KEY, 0);
		breakpoint=0;
		historyIndex=-1;
		if (historyCount <= 0) {
			return;
		}
		String temp = playUrl;
		// Any query string is dropped before comparing, so only the part of playUrl before "?"
		// must equal the stored address.
		int index = playUrl.indexOf("?");
		if (index != -1) {
			temp = playUrl.substring(0, index);
		}
		for (int i = 0; i < historyCount; i++) {
			// A missing slot yields the default text, which has no "#" and is logged and skipped
			// below.
			String record = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).getString(PROGRAM_KEY+i,"No data record");
			index=record.indexOf("#");
			if(index<0){
				Logger.logError("error record info : "+record);
				continue;
			}
			String ip = record.substring(index+1);
			if (ip.equals(temp)) {
				// Text before "#" that is not a number throws NumberFormatException. openPlayer's
				// try catches it and sets the error state.
				breakpoint = Integer.parseInt(record.substring(0, index));
				if (breakpoint > 0) {
					historyIndex=i;
				}
				// historyIndex is set only for a positive breakpoint. A zero record matches but
				// leaves historyIndex at -1, so saveBreakpoint would allocate a new slot.
				return;
			}
		}
	}
	
	private void resetPlayIcons() {
		Logger.log("resetPlayIcons on state: " + playState);
		// Icons are reset only in the paused or stopped states, where playback waits for the user.
		// onCompletion and onResume rely on this.
		if (playState == 3 || playState == 1) {
			if (playButton != null) {
				playButton.setPlaying(true);
				playButton.setState(0);
			}
			if (fastForwardButton != null) {
				fastForwardButton.setState(0);
			}
			if (rewindButton != null) {
				rewindButton.setState(0);
			}
		}
	}

	/**
	 * 隐藏控制面板
	 */
	void hideControlPanel() {
		// Hides the bars only while playing, so paused, buffering and error states keep the
		// controls on screen.
		if (controlsVisible && playState == 2) {
			Logger.log("...hide all control panel");
			if (topControls != null) {
				topControls.setVisibility(View.INVISIBLE);
			}
			if (bottomControls != null) {
				bottomControls.setVisibility(View.INVISIBLE);
			}
			controlsVisible = false;
			cancelHideControls();
		}
	}
	
	/**
	 * Acts only in state 2. A seekable stream without keepScreenOn is paused (state 3) so it can
	 * continue; anything else is stopped (state 1).
	 */
	private void pausePlayer() {
		Logger.log("onPlayerStop");
		if (player == null || destroyed) {
			return;
		}
		try {
			if (playState == 2) {
				if (!playConfig.keepScreenOn && player.isSeekable()) {
					player.pause();
					setState(3);
				} else {
					player.stop();
					setState(1);
				}
			}
		} catch (Exception e) {
			setState(6);
			Logger.logError("TMPCPlayer.Start:" + e.toString());
		}
	}
	
	/**
	 * Saves the breakpoint before stopping, while the position can still be read. It does not
	 * release the player; exit and onDestroy do that.
	 */
	void closePlayer() {
		Logger.log("onPlayerClose()");
		if (player != null && !destroyed) {
			// 记录断点
			saveBreakpoint();
			try {
				player.stop();
			} catch (Exception e) {
				Logger.logError("closePlayer:" + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	final void exit() {
		Logger.log("onPlayerExit");
		closePlayer();
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
				Logger.logError("release:" + e.toString());
			}
			player = null;
		}
		// State 5 is set after the player is nulled, so setState stops the timer with -1 and takes
		// the default branch.
		setState(5);
		if (videoSurface != null) {
			videoSurface.setDrawingCacheBackgroundColor(0xFF000000);
		}
		if (rootView != null) {
			rootView.setDrawingCacheBackgroundColor(0xFF000000);
		}
		Logger.log("Call activity finish");
		// destroyed is set only after finish returns, so closePlayer and setState above still run
		// their normal paths.
		finish();
		destroyed = true;
	}

	/**
	 * 记录断点
	 */
	final void saveBreakpoint() {
		try {
			// Breakpoints are saved only for seekable non-live streams with a positive position.
			if (player != null && player.isSeekable() && !playConfig.keepScreenOn && playState != 7) {
				breakpoint = player.getCurrentPosition();
				if (breakpoint > 0) {
					// A new address takes the next free slot: with 3 records it writes slot 3 and
					// raises the count to 4. Once 21 or more records exist, slot 0 is reused.
					if(historyIndex<0){
						if(historyCount>=21){
							historyIndex=0;
						}else{
							//记录未满时，加在已有记录后面
							historyIndex=historyCount++;
						}
					}
					// The record is keyed to playConfig.host. The slot count is rewritten each
					// time, so the stored count follows any slot that was appended.
					putPreference(PROGRAM_KEY+historyIndex, breakpoint + "#" + playConfig.host);
					putPreference(HISTORY_PAUSE_KEY, Integer.valueOf(historyCount));	
				}
			}
		} catch (Exception e) {
			Logger.logError("closePlayer:" + e.toString());
			e.printStackTrace();
		}
	}
	
	private void sendPlayTimeBroadcast() {
		// The broadcast is sent at most once per activity, and only when a commit URL was
		// configured. It carries the elapsed time kept by playTimer.
		if(playConfig.commitUrl != null && !commitSent) {
			commitSent = true;
			
			Intent intent = new Intent("com.dalretra.tivc.PLAY_TIME_SUBMIT");
			intent.putExtra("commitUrl", playConfig.commitUrl);
			intent.putExtra("playTime", playTimer.getElapsed());
			
			sendBroadcast(intent);
		}
	}

	/**
	 * 暂停播放
	 */
	void requestPause() {
		Logger.log("onPlayerPause");
		if (player != null && !destroyed) {
			try {
				// Buffering shows a wait toast, and non-seekable or keepScreenOn streams show a
				// not-supported toast. Only a seekable stream that is playing is paused, and its
				// breakpoint is saved right away.
				if (playState == 4 && !playConfig.keepScreenOn) {
					showToast(getLocalizedText("buffering_and_wait"));
				} else if (!playConfig.keepScreenOn && player.isSeekable()) {
					if (playState == 2 || player.isPlaying()) {
						player.pause();
						setState(3);
						saveBreakpoint();
					}
				} else {
					showToast(getLocalizedText("nosupport_pause"));
				}
			} catch (Exception e) {
				setState(6);
				Logger.logError("TMPCPlayer.Start:" + e.toString());
			}
		}
	}

	/**
	 * 刷新已播放时间和进度条
	 */
	void updateProgress() {
		// Runs only while the player reports playing. Paused, buffering and stopped states keep
		// the last shown time.
		if (!destroyed && player != null && player.isPlaying()) {
			// Elapsed time is shown as hh:mm:ss; for example 3725000 ms shows "01:02:05".
			int second = player.getCurrentPosition() / 1000;
			int minute;
			if (second >= 60) {
				minute = second / 60;
				second = second % 60;
			} else {
				minute = 0;
			}
			int hour;
			if (minute >= 60) {
				hour = minute / 60;
				minute = minute % 60;
			} else {
				hour = 0;
			}
			String str_hour = hour < 10 ? "0" + hour : "" + hour;
			String str_minute = minute < 10 ? "0" + minute : "" + minute;
			String str_second = second < 10 ? "0" + second : "" + second;
			if (timeView != null) {
				timeView.setText(str_hour + ":" + str_minute + ":" + str_second);
			}
			if (!playConfig.keepScreenOn && seekBar != null) {
				int duration = player.getDuration();
				if (duration > 0) {
					// Progress is scaled to the bar's maximum. With a maximum of 100, a position
					// of 30000 and a duration of 120000, the result is 25. A zero or negative
					// duration leaves the bar unchanged.
					int progress = seekBar.getMax() * player.getCurrentPosition() / duration;
					seekBar.setProgress(progress);
				}
			}
		}
	}
	
	/**
	 * 获取本地语言，以便显示不同的提示信息
	 * 
	 * @param name
	 *            资源对应的name
	 * @return 国际化后的字符
	 */
	public final String getLocalizedText(String name) {
		// Returns null once destroyed, which showMessage ignores.
		if (destroyed) {
			return null;
		}
		// Resource names are the text key followed by playConfig.language, so each language has
		// its own set of string resources.
		String key = name + playConfig.language;
		int resId = -1;
		if (key != null && appResources != null) {
			String type = "string";
			if (type.equals("drawable") || type.equals("layout") || type.equals("raw")) {
				key = key.toLowerCase();
			}
			// Any path prefix up to the last "/" and any suffix from the last "." are cut off
			// before the identifier is looked up.
			int s = key.lastIndexOf('/');
			int e = key.lastIndexOf('.');
			if (e == -1) {
				e = key.length();
			}
			// getIdentifier resolves the name in appPackageName, which onCreate sets.
			resId = appResources.getIdentifier(key.substring(s + 1, e), type, appPackageName);
		}
		return getString(resId);
	}
	// PlayerView.SizeListener
	/**
	 * 初始化播放器界面
	 */
	@Override
	public final void onSizeChanged(int w, int h) {
		// Runs its body only on the first size report; later size changes keep the sizes computed
		// here.
		if (!viewInitialized) {
			Logger.log("initilize player view: w=" + w + ", h=" + h);
			viewInitialized = true;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// 获取分辨率
			int widthPixel = metrics.widthPixels;
			int heightPixel = metrics.heightPixels;
			// 获取屏幕密度
			float density = metrics.density;
			screenWidth = w;
			screenHeight = h;
			Logger.log("float:" + density);
			Logger.log("widthPixels:" + widthPixel + " heightPixels:" + heightPixel);
			Logger.log("screenWidth:" + screenWidth + " screenHeight:" + screenHeight);
			// 保证宽大于高
			if (screenWidth < screenHeight) {
				int temp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = temp;
			}
			// Until the stream reports its size, a 4:3 frame is assumed. On a 480-pixel-high,
			// 800-pixel-wide view this gives a width of 640 and a left margin of 80. The small
			// mode is 288 high, 384 wide, 208 from the left and 96 from the top.
			videoWidth = screenHeight * 4 / 3;
			videoLeftMargin = (screenWidth - videoWidth) / 2;
			// 小屏模式的尺寸
			smallVideoHeight = screenHeight * 3 / 5;
			smallVideoWidth = smallVideoHeight * 4 / 3;
			smallVideoLeftMargin = (screenWidth - smallVideoWidth) / 2;
			smallVideoTopMargin = (screenHeight - smallVideoHeight) / 2;
			
			// 计算透明区域
			PlayerView view = rootView;
			// The whole view area is passed to gatherTransparentRegion before the controls are
			// looked up.
			Region region = new Region(0, 0, screenWidth, screenHeight);
			view.gatherTransparentRegion(region);

			// 找到控件的引用
			topControls = view.getTopBar();
			gestureView = view.getReturnButton();
			messageView = view.getTitleView();
			timeView = view.getElapsedLabel();
			durationView = view.getDurationLabel();
			seekBar = view.getSeekBar();
			videoSurface = view.getSurfaceView();
			// The surface starts at the full-screen 4:3 size, before any player exists.
			android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(videoWidth, screenHeight);
			lp.setMargins(videoLeftMargin, 0, 0, 0);
			videoSurface.setLayoutParams(lp);
			bottomControls = view.getControlBar();
			screenLayer = view.getFullscreenButton();
			rewindButton = view.getRewindButton();
			fastForwardButton = view.getForwardButton();
			playButton = view.getPlayPauseButton();
			volumeController = view.getVolumeController();
			touchOverlay = volumeController.getVoiceButton();
			// 绑定事件
			rootView.setOnClickListener(new LayoutClickListener(TMBPlayer.this));
			screenLayer.setOnTouchListener(new PlayTouchListener(TMBPlayer.this));
			gestureView.setOnTouchListener(new SeekTouchListener(TMBPlayer.this));
			// 初始化进度条
			seekBar.setProgress(0);
			seekBar.setVisibility(View.INVISIBLE);
			seekBar.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
			seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(TMBPlayer.this));
			playButton.setOnTouchListener(new PauseTouchListener(TMBPlayer.this));
			rewindButton.setOnTouchListener(new SeekBackTouchListener(TMBPlayer.this));
			fastForwardButton.setOnTouchListener(new SeekForwardTouchListener(TMBPlayer.this));
			touchOverlay.setOnTouchListener(new ToggleTouchListener(TMBPlayer.this));
			volumeController.setSeekListener(new PlayerSeekListener(TMBPlayer.this));
			// 检测网络是否可用，并尝试进行连接
			if (playConfig.playUrl != null && !playConfig.playUrl.equals("") && playConfig.playUrl.length() >= 15) {
				// 下面检测是否有可用的apn并连接----->>
				showMessage(getLocalizedText("net_connecting"));
				ApnManager appMgr = ApnManager.getInstance(this);
				if (appMgr.isApnAvailable() && appMgr.isConnected()) {
					// The open is posted 100 ms later instead of being run at once, giving
					// surfaceCreated time to supply the holder that tryOpenPlayer needs.
					retryHandler.sendEmptyMessageDelayed(1, 100);
				} else {
					showMessage(getLocalizedText("network_error"));
				}
				// <-- Setup Surface
				if (renderMode != null && renderMode.equals("JAVA_RENDER")) {
					// displayOutside must be set before openPlayer runs, which uses it through
					// renderMode to call SetDisplayOutside.
					displayOutside = true;
				} else {
					displayOutside = false;
				}
				// Except in JAVA_RENDER mode, the surface is set to the normal type.
				if (!displayOutside) {
					videoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				// The callback is registered last, after displayOutside has been decided.
				videoSurface.getHolder().addCallback(TMBPlayer.this);
				// -->>
			} else {// Invalid Address, display hint.
				showMessage(getLocalizedText("invalid_addr"));
			}
		}
	}

	// <-- MediaControllerPanel
	@Override
	public void onBufferingBegin(TMPCPlayer mp) {
		Logger.log("onBufferingBegin");
		if (player == null || destroyed) {
			return;
		}
		// A positive duration marks a stream that can be positioned and shows the seek controls.
		// Zero or less hides them and sets keepScreenOn for the later checks.
		if (player.getDuration() > 0) {
			setControlsHidden(false);
		} else {
			setControlsHidden(true);
		}

		setState(4);
		// When the activity is in the background, pausePlayer is called; it acts only if the state
		// is 2.
		if (!activityVisible) {
			pausePlayer();
		}
	}

	@Override
	public void onBufferingComplete(TMPCPlayer mp) {
		Logger.log("onBufferingComplete");
		if (player == null || destroyed) {
			return;
		}
		// Buffering finished means playing. If the activity is hidden, pausePlayer then pauses or
		// stops it at once.
		setState(2);
		if (!activityVisible) {
			pausePlayer();
		}
		// 设置为透明背景
		if (Build.MODEL.equals("OMS1_5")) {
			// A particular device model needs the surface background cleared to transparent after
			// buffering.
			videoSurface.setBackgroundColor(0x00000000);
		}

		// The layout monitor is started once, after the first buffering completes.
		if (firstBuffering) {
			firstBuffering = false;
			scheduleLayoutMonitor(0);
		}
	}

	@Override
	public void onBufferingUpdate(TMPCPlayer mp, int percent) {
		if (bufferedText != null) {
			StringBuffer buf = new StringBuffer(bufferedText);
			// The "[count]" token in bufferedText is replaced with the percentage, for example "37
			// %".
			int start = buf.indexOf("[count]");
			buf.replace(start, start + "[count]".length(), percent + " %");
			showMessage(buf.toString());
		}
	}

	@Override
	public void onCompletion(TMPCPlayer mp) {
		Logger.log("onCompletion");
		// 清除当前的历史记录
		if (player != null && player.isSeekable() && !playConfig.keepScreenOn) {
			// On completion the record for this address is removed and the count lowered, so the
			// next open starts from the beginning.
			if(historyIndex >= 0) {
				int index = historyIndex;
				SharedPreferences.Editor edit = getSharedPreferences(PREFERENCE_NAME,MODE_PRIVATE).edit();
				edit.remove(PROGRAM_KEY+index);
				edit.commit();
				putPreference(HISTORY_PAUSE_KEY, Integer.valueOf(--historyCount));
			}
		}
		// playedToEnd is set only if playback ended in full-screen mode.
		if (fullScreen) {
			playedToEnd = true;
		}
		showControlPanel();
		cancelHideControls();
		if (seekBar != null) {
			seekBar.setProgress(100);
		}
		if (timeView != null && durationView != null) {
			timeView.setText(durationView.getText());
		}
		// State 7 is set before closePlayer, so saveBreakpoint skips the write and the record
		// removed above is not stored again.
		setState(7);
		closePlayer();
		resetPlayIcons();
		resetProgressTimer();
		// With closeOnFinish the activity exits right after completion instead of staying on the
		// finished screen.
		if (playConfig.closeOnFinish) {
			exit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		Logger.logDebug("onConfigurationChanged");
		super.onConfigurationChanged(conf);

		// Nothing is done after exit. Full screen is re-applied on a return to landscape only
		// after a portrait orientation has been seen.
		if (playState != 5) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Logger.logDebug("orientation = landscape");
				// reapplyFullScreen makes surfaceChanged apply the layout once more, after the
				// surface has taken its new size.
				if (portraitSeen && player != null) {
					reapplyFullScreen = true;
					setFullScreen(fullScreen);
				}
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Logger.logDebug("orientation = portrait");
				portraitSeen = true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("TMBPlayer inner verison :1.0.0.12");// 内部版本号
		Logger.log("TMBPlayer publish verison :2.5.0.1");// 发布版本号
		Logger.log("The android.os.Build.MODEL :" + android.os.Build.MODEL);
		Logger.log("The render mode : " + renderMode);
		// These statics and the config are set before the view exists, because the first
		// getLocalizedText call below needs them.
		appResources = this.getResources();
		appPackageName = getApplication().getPackageName();
		PlayerConfig.loadFromIntent(playConfig, this.getIntent());
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (playConfig.fullScreen) {
			// 设置窗口全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		Logger.log("create player view");
		PlayerView playerView = new PlayerView(this);
		// The size listener is what triggers onSizeChanged, where the controls are wired and the
		// open begins.
		playerView.setSizeListener(this);
		this.setContentView(playerView);
		rootView = playerView;
		// Read once here. onBufferingUpdate shows the buffered percentage only if this text was
		// found.
		bufferedText = getLocalizedText("buffered");
		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onDestroy() {
		Logger.log("onDestroy");
		// closePlayer runs before destroyed is set, because it does nothing once destroyed is
		// true.
		if (player != null) {
			closePlayer();
			try {
				player.release();
			} catch (Exception e) {
				Logger.logError("release:" + e.toString());
			}
			player = null;
		}
		destroyed = true;
		monitorHandler.removeMessages(MSG_SHOW_CONTROLS);
		monitorHandler.removeMessages(MSG_UPDATE_PROGRESS);
		monitorHandler.removeMessages(MSG_RESET_PROGRESS);
		monitorHandler.removeMessages(MSG_RETRY_PLAY);
		// monitorHandler becomes null after its messages are removed; the null checks in
		// scheduleLayoutMonitor, scheduleHideControls, cancelHideControls and resetProgressTimer
		// rely on this.
		monitorHandler = null;
		ApnManager.getInstance(this).release();
		if (volumeController != null) {
			volumeController.saveVolume(volumeController.getVolume());
			volumeController = null;
		}
		rewindButton = null;
		playButton = null;
		fastForwardButton = null;
		messageView = null;
		timeView = null;
		durationView = null;
		videoSurface = null;
		rootView = null;
		screenLayer = null;
		touchOverlay = null;
		gestureView = null;
		// The played time is sent before the timer is reset. Nulling playTimer then makes every
		// later setState call return at once.
		if(null != playTimer) {
			sendPlayTimeBroadcast();
			playTimer.reset();
			playTimer = null;
		}
		
		Logger.close();
		
		//点播类型需要提交鉴权日志
		if(playConfig != null && playConfig.record){
			// Playback-time records are started in onResume, stopped in onPause and committed
			// here, each only when playConfig.record is true.
			PlayTimeRecorder.getInstance().commitRecord(this, "wasu");
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(TMPCPlayer mp, int what, int extra) {
		Logger.log("onError:" + what);
		// setState(6) shows the generic error text first; the specific text chosen below replaces
		// it.
		setState(6);
		// Error codes 0 to 10 each map to their own text; any other code shows the unknown error
		// text.
		switch (what) {
		case 0:
			showMessage(getLocalizedText("memory_insufficient"));
			break;
		case 1:
			showMessage(getLocalizedText("equipment_error"));
			break;
		case 2:
			showMessage(getLocalizedText("file_not_exist"));
			break;
		case 3:
			showMessage(getLocalizedText("init_stream_error"));
			break;
		case 4:
			showMessage(getLocalizedText("network_error"));
			break;
		case 5:
			showMessage(getLocalizedText("reqire_authorized"));
			break;
		case 6:
			showMessage(getLocalizedText("network_timeout"));
			break;
		case 7:
			showMessage(getLocalizedText("format_error"));
			break;
		case 8:
			showMessage(getLocalizedText("format_unsupported"));
			break;
		case 9:
			showMessage(getLocalizedText("unknown_error"));
			break;
		case 10:
			showMessage(getLocalizedText("invalid_addr"));
			break;
		default:
			showMessage(getLocalizedText("unknown_error"));
		}
		// 播放失败时只给予提示
		return true;
	}

	/**
	 * 音量键调节音量，返回键退出播放
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by the player's own controller and never reach the system.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && volumeController != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				volumeController.volumeUp();
			} else {
				volumeController.volumeDown();
			}
			return true;
		}
		// Back exits the player and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log("onPause()");
		// activityVisible tells the buffering callbacks and onResume that the activity went to the
		// background.
		activityVisible = false;
		// Playback that is running or buffering is paused or stopped, and the controls stay
		// visible for the user's return.
		if (playState == 2 || playState == 4) {
			showControlPanel();
			cancelHideControls();
			pausePlayer();
		}
		if(playConfig != null && playConfig.record){
			PlayTimeRecorder.getInstance().stopRecord("wasu");
		}
	}

	@Override
	public void onPrepared(TMPCPlayer mp) {
		Logger.log(">>>>>>>> onPrepared");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Logger.log("onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("onResume");
		// 从后台切换回来
		if (!activityVisible) {
			// resumedFromPause tells surfaceCreated to toggle the layout once on particular device
			// models.
			resumedFromPause = true;
			activityVisible = true;
			resetPlayIcons();
			showControlPanel();
		}
		if(playConfig != null && playConfig.record){
			PlayTimeRecorder.getInstance().startRecord(this, "wasu");
		}
	}

	@Override
	public void onSeekComplete(TMPCPlayer mp) {
		Logger.log(">>>>>>>> onSeekComplete");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.log("onStop");
	}

	@Override
	public void onVideoSizeChanged(TMPCPlayer mp, int width, int height) {
		Logger.log("onVideoSizeChanged: w/h-->" + width + "/" + height);
		videoSourceWidth = width;
		videoSourceHeight = height;
		// The frame is scaled to the screen height while keeping the source aspect. A 320x240
		// source on a 480-high screen gives divideRoundUp(153600, 240) = 640.
		videoWidth = divideRoundUp(screenHeight * width, height);
		videoLeftMargin = (screenWidth - videoWidth) / 2;
		// 小屏模式的尺寸
		smallVideoHeight = screenHeight * 3 / 5;
		// The small mode keeps three fifths of the height and the same aspect; with the numbers
		// above it is 288 high and 384 wide.
		smallVideoWidth = divideRoundUp(smallVideoHeight * width, height);
		smallVideoLeftMargin = (screenWidth - smallVideoWidth) / 2;
		smallVideoTopMargin = (screenHeight - smallVideoHeight) / 2;
		// 三星I5700(GT-I5700)播放有问题
		if (Build.MODEL.equals("GT-I5700")) {
			if (displayOutside) {
				videoWidth = videoWidth + 1;
				screenHeight = screenHeight - 1;
				videoLeftMargin = videoLeftMargin - 1;
			}
		}
		if (!displayOutside) {
			// Outside JAVA_RENDER mode the buffer keeps the source size, and the view is first
			// centred at that size.
			videoSurface.getHolder().setFixedSize(videoSourceWidth, videoSourceHeight);
			int left = (screenWidth - videoSourceWidth) / 2;
			int top = (screenHeight - videoSourceHeight) / 2;
			android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(videoSourceWidth, videoSourceHeight);
			lp.setMargins(left, top, 0, 0);
			videoSurface.setLayoutParams(lp);
			rootView.updateViewLayout(videoSurface, lp);
			// setFullScreen then replaces those params with the full or small layout computed
			// above.
			setFullScreen(fullScreen);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.logDebug("--> surfaceChanged to " + holder + "; width: " + width + "; height: " + height);
		// A pending re-apply from onConfigurationChanged runs once the surface reports its new
		// size, and the flag is cleared so it runs once.
		if (reapplyFullScreen) {
			setFullScreen(fullScreen);
			reapplyFullScreen = false;
		}
		showControlPanel();
		scheduleHideControls();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logDebug("--> surfaceCreaeted: " + holder);
		
		// Before a player exists, the holder is only stored, and tryOpenPlayer waits for it. The
		// screen is kept on while the surface exists.
		if (player == null) {
			holder.setKeepScreenOn(true);
			surfaceHolder = holder;
		} else {
			if (Build.MODEL.equals("MT710") || Build.MODEL.equals("OMS1_5")) {
				// On particular device models, returning from the background toggles the
				// full-screen state once to redraw the video.
				if (resumedFromPause) {
					resumedFromPause = false;
					// 重新切换一次全屏状态
					if (fullScreen) {
						setFullScreen(false);
					} else {
						setFullScreen(true);
					}
					if (Build.MODEL.equals("OMS1_5")) {
						videoSurface.setBackgroundColor(0xff000000);
					}
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logDebug("--> surfaceDestroyed: " + holder);
	}
	
	/**
	 * Each row holds a renderMode key followed by the two arguments that openPlayer passes to
	 * SetRenderParam. A renderMode with no matching row skips that call.
	 */
	public static final String[][] RENDER_MODE_TABLE = { 
			{ "PUSH_BUFFER", "PUSH_BUFFER", "DISPLAY_OUTSIDE(JAVA)" },
			// 外部显示模式，用于处理JNI的显示
			{ "JAVA_RENDER", "JAVA_RENDER", "PUSH_BUFFER" },
			// 默认模式
			{ "MODE_DALRETRA", "MODE_DALRETRA", "PIXEL_FORMAT_RGB_565" },
			// SAMSUNG_I7680__ OverlayControlMode=OMAP3__ PixelFormat=YCbYCr_422_I
			{ "SAMSUNG_I7680", "OVERLAY_OMAP3", "OVERLAY_FORMAT_YCbYCr_422_I" },
			// MOTO_MT810__ OverlayControlMode=OMAP3__ PixelFormat=CbYCrY_422_I
			{ "MOTO MT810", "OVERLAY_OMAP3", "OVERLAY_FORMAT_CbYCrY_422_I" },
			// Lenovo_O3__ OverlayControlMode=ANDROID__ PixelFormat=YCBCR_420_SEMI_SP
		    { "LENOVO_O3", "OVERLAY_ANDROID", "PIXEL_FORMAT_YCBCR_420_SEMI_SP" },
		    // ZTE_U880/U900__ OverlayControlMode=PXA__ PixelFormat=YCbCr_420_SP
			{ "ZTE_U900", "OVERLAY_PXA", "OVERLAY_FORMAT_YCbCr_420_SP" },
			{ "ASUS T10", "OVERLAY_PXA2", "OVERLAY_FORMAT_YCbCr_420_SP" },
			// DOPOD_A8188__ OverlayControlMode=OMAP3__ PixelFormat=CBYCRY_420_I
			{ "DOPOD A8188", "OVERLAY_OMAP3", "OVERLAY_FORMAT_CBYCRY_420_I" },
			// DOPOD3380__ OverlayControlMode=POSTBUFFER__ PixelFormat=RGB_565
			{ "Dopod 3380", "POSTBUFFER", "PIXEL_FORMAT_RGB_565" }, };
	
	/**
	 * Private preferences file holding the breakpoint records and their count.
	 */
	private static final String PREFERENCE_NAME = "dalretra_tplayer_program_cache";
	/**
	 * A record key is this prefix followed by its slot index, from 0 up to historyCount - 1.
	 */
	public static final String PROGRAM_KEY = "program";

}
