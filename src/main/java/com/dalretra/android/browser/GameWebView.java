/*
 * WebView that holds the browser's chrome views and updates them when the clients ask: progress
 * bar visibility and value, title text, and favicon image and visibility. It collects the image
 * resource URLs of the current page in urlHistory, which is cleared at each page start. It also
 * listens to WebIconDatabase, so a favicon fetched through requestIcon ends up in the icon view.
 * Each update is skipped when its view is unset, so calls made before the setters run or after
 * destroy do nothing.
 */
package com.dalretra.android.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

public class GameWebView extends WebView implements WebIconDatabase.IconListener {
	private WebIconDatabase iconDatabase = WebIconDatabase.getInstance();
	private ProgressBar progressBar = null;
	private EditText urlBar = null;
	private TextView titleView = null;
	private ImageView iconView = null;
	/**
	 * Raw Vector of URL strings; getUrlHistory returns this same object, so callers see its
	 * contents change live.
	 */
	private Vector urlHistory = new Vector();

	public GameWebView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public GameWebView(Context contex) {
		super(contex);
	}

	public final void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public final void setProgress(int value) {
		if (progressBar != null) {
			progressBar.setProgress(value);
		}
	}

	public final void setIcon(Bitmap icon) {
		if (iconView != null) {
			iconView.setImageBitmap(icon);
		}
	}

	public final void setIconView(ImageView view) {
		iconView = view;
	}

	public final void setProgressBar(ProgressBar bar) {
		progressBar = bar;
	}

	public final void setTitleView(TextView view) {
		titleView = view;
	}

	public final void setTitle(String title) {
		if (titleView != null) {
			// A null title is shown as empty text rather than passed on to the TextView.
			if (title == null) {
				titleView.setText("");
			} else {
				titleView.setText(title);
			}
		}
	}

	public final void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public final void setUrlText(String url) {
		if (urlBar != null && url != null) {
			urlBar.setText(url.subSequence(0, url.length()));
		}
	}

	public final void showIcon() {
		if (iconView != null) {
			iconView.setVisibility(View.VISIBLE);
		}
	}

	public final void requestIcon(String url) {
		if (iconDatabase != null) {
			// The database later calls onReceivedIcon on this view with the icon for that page
			// URL.
			iconDatabase.requestIconForPageUrl(url, this);
		}
	}

	public final void hideIcon() {
		if (iconView != null) {
			iconView.setVisibility(View.INVISIBLE);
		}
	}

	public final void addImageUrl(String url) {
		urlHistory.addElement(url);
	}

	@Override
	public void destroy() {
		// The references are dropped before the WebView itself is destroyed, so later icon or
		// chrome calls do nothing.
		iconDatabase = null;
		progressBar = null;
		titleView = null;
		iconView = null;
		super.destroy();
	}

	public final Vector getUrlHistory() {
		return urlHistory;
	}

	public final void clearUrlHistory() {
		urlHistory.clear();
	}

	@Override
	public void onReceivedIcon(String url, Bitmap icon) {
		// A null icon is ignored, so the icon already shown stays.
		if (icon != null) {
			setIcon(icon);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An unfocused view takes focus on touch, before the default touch handling runs.
		if ( ! isFocused() ) {
			requestFocus();
		}

		return super.onTouchEvent(event);
	}
}
