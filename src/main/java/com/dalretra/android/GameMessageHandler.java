/*
 * Main-thread dispatcher for the game activity: each Message carries an integer "_message_type" in
 * its data bundle, and handleMessage switches on it to show dialogs or tips, swap plugin screens,
 * add content views, slide an attention bar in and out, or finish the activity. Plugin state lives
 * in static fields of GameActivity, so several cases read and reset that shared state. The
 * attention bar is a chain: 103 starts the slide-in, its listener posts 104 two seconds later, and
 * 104's listener hides the overlay.
 */
package com.dalretra.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.plugin.PluginActivity;

final class GameMessageHandler extends Handler {
	final GameActivity activity;

	GameMessageHandler(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		Log.i(activity.logTag, "main thread handler,handleMessage->" + message);
		Bundle bundle = message.getData();
		if (bundle == null) {
			return;
		}
		// A missing key reads as 0, which matches no case, so such messages are ignored.
		int state = bundle.getInt("_message_type");
		View contentView;
		switch (state) {
		case 101:
			if (activity.dialogInfo != null) {
				// The icon resource of dialogInfo is passed as the showDialog id.
				activity.showDialog(activity.dialogInfo.iconRes);
			}
			break;
		case 100:
			// tips shown within 2 seconds of the previous one are dropped
			if (activity.lastEventTime == -1
					|| System.currentTimeMillis() - activity.lastEventTime >= 2000) {
				// The timestamp is updated even when _tip_info is absent, so a tip without text
				// still blocks others for 2 s.
				activity.lastEventTime = System.currentTimeMillis();
				String msg = bundle.getString("_tip_info");
				if (msg != null) {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case 105:
			// Synchronizes on the activity around the plugin switch; message.obj carries the
			// layout params handed to the new plugin.
			synchronized (activity) {
				activity.setCurrentPlugin_direct(
						(PluginActivity) bundle.getSerializable("_plugin_"),
						(ViewGroup.LayoutParams) message.obj);
			}
			break;
		case 106:
			PluginActivity plugin = (PluginActivity) bundle
					.getSerializable("_backtomcm_");
			boolean gotoBackground = bundle.getBoolean("_gotobackground_");
			// Only the plugin currently on screen may return; a request from any other plugin is
			// ignored.
			if (GameActivity.currentPlugin == null
					|| !GameActivity.currentPlugin.equals(plugin)) {
				break;
			}
			GameActivity.currentPlugin.onPause();
			// Backgrounded plugins are paused, keep their view and join pluginActivities;
			// otherwise they are stopped and destroyed.
			if (gotoBackground) {
				contentView = ((ViewGroup) activity
						.findViewById(android.R.id.content)).getChildAt(0);
				if (contentView != null) {
					GameActivity.currentPlugin.resetContectView(contentView);

				}
				GameActivity.pluginActivities.addElement(GameActivity.currentPlugin);
				GameActivity.currentPlugin.setBackGround(true);
				// Posted, so the hide callback starts after this message finishes, and then runs
				// on its own thread.
				post(new PluginHideRunnable(this, plugin));
			} else {
				GameActivity.currentPlugin.onStop();
				GameActivity.currentPlugin.onDestroy();
			}
			// A plugin opened from another plugin returns to its owner; a top-level plugin returns
			// to the game view, which is re-attached, focused and resumed.
			PluginActivity temp = GameActivity.currentPlugin.getOwner();
			if (temp != null) {
				GameActivity.resetPluginState();
				activity.setCurrentPlugin_direct(temp, null);
			} else {
				// With a contentLayout the game root goes inside it; otherwise the game root
				// becomes the content view itself.
				if (activity.contentLayout != null) {
					activity.contentLayout.removeAllViews();
					activity.contentLayout.addView(activity.gameView.getRootLayout());
					activity.setContentView(activity.contentLayout);
					activity.contentLayout.requestFocus();
				} else {
					activity.setContentView(activity.gameView.getRootLayout());
					activity.gameView.requestFocusView();
				}

				if (activity.gameView != null)
					activity.gameView.resume();
				if (GameActivity.game != null)
					GameActivity.game.onStart();
				GameActivity.resetPluginState();
			}
			break;
		case 107:
			PluginActivity implementation = (PluginActivity) bundle.getSerializable("_implements_");
			// message.obj is the Intent; onCreate gets no saved state and onResume follows at
			// once.
			implementation.setIntent((Intent) message.obj);
			implementation.onCreate(null);
			implementation.onResume();
			break;
		case 109:
			// CREATEEXTRAVIEW
			Object actPlug = message.obj;
			String varName = bundle.getString("_extra_method");
			if (actPlug == null || varName == null) {
				break;
			}

			try {
				// Looks up a public no-argument method by the given name on message.obj and calls
				// it; any lookup or call failure is only logged.
				java.lang.reflect.Method method = actPlug.getClass().getMethod(
						varName);
				method.invoke(actPlug);
			} catch (Exception e) {
				Log.i(activity.logTag,
						("invoke CREATEEXTRAVIEW message failed! detailes:" + e
								.getMessage()));
			}

			break;
		case 110:
			ViewContainer container = (ViewContainer) bundle
					.getSerializable("_view_container");
			if (container == null) {
				break;
			}
			// nextView removes each view as it returns it, so the loop stops at null; views
			// without layout params fill the parent.
			contentView = container.nextView();

			while (contentView != null) {
				ViewGroup.LayoutParams layoutparams = contentView
						.getLayoutParams();
				if (layoutparams != null) {
					activity.addContentView(contentView, layoutparams);
				} else {
					activity
							.addContentView(contentView,
									new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
				}
				contentView = container.nextView();
			}
			break;
		case 111:
			ViewContainer container2 = (ViewContainer) bundle
					.getSerializable("_view_container");
			if (container2 == null) {
				break;
			}
			// Without a contentLayout these views are not added; unlike type 110, each view is
			// added with its own layout params.
			if (activity.contentLayout != null) {
				contentView = container2.nextView();
				while (contentView != null) {
					activity.contentLayout.addView(contentView, contentView
							.getLayoutParams());
					contentView = container2.nextView();
				}
			}
			break;
		case 103:
			// Ignored while an attention is on screen, so attentions never overlap.
			if (activity.overlayLayout != null
					&& activity.overlayLayout.isShown()) {
				break;
			}
			// setText(int) below treats this as a string resource id; a missing text size reads as
			// 0.
			int attentionID = bundle.getInt("_attention_id");
			int size = bundle.getInt("_attention_textsize_");
			TextView textView;
			// The overlay is built once: a transparent full-screen RelativeLayout with one gray
			// bar aligned to the bottom; later attentions reuse child 0.
			if (activity.overlayLayout == null) {
				activity.overlayLayout = new RelativeLayout(activity);

				activity.overlayLayout.setBackgroundColor(0);

				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				textView = new TextView(activity);
				textView.setBackgroundColor(Color.GRAY);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextColor(Color.WHITE);
				activity.overlayLayout.addView(textView, layoutParam);
				activity.addContentView(activity.overlayLayout,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				activity.overlayLayout.setVisibility(View.VISIBLE);

				textView = (TextView) activity.overlayLayout.getChildAt(0);
			}

			textView.setTextSize(size);
			textView.setText(attentionID);
			// Y moves from 1 to 0 parent heights: the bar starts one parent height down and slides
			// up into place over 1.5 s.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
					0, Animation.RELATIVE_TO_PARENT, 1,
					Animation.RELATIVE_TO_PARENT, 0);

			animation
					.setAnimationListener(new AttentionShowListener(this));
			animation.setDuration(1500);
			textView.startAnimation(animation);
			break;
		case 104:
			TextView textView2 = (TextView) activity.overlayLayout
					.getChildAt(0);
			// The reverse move, 0 to 1 parent height, slides the bar off the bottom; its listener
			// then sets the overlay GONE.
			TranslateAnimation animation2 = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
					0, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 1);

			animation2.setAnimationListener(new AttentionHideListener(
					this));
			animation2.setDuration(1500);
			textView2.startAnimation(animation2);
			break;
		case 112:
			activity.finish();
			activity.releaseResources();
			// The plugin fields are static, so they are cleared here as well as finishing the
			// activity.
			GameActivity.resetPluginState();
			break;
		}

	}
}
