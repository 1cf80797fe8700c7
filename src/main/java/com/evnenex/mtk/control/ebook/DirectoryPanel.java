/*
 * Builds a full-screen contents view for an e-book and slides it in and out over the activity's
 * content. The constructor lays out, top to bottom, a title bar with a back button and heading, a
 * row with cover and description, a divider, and the chapter list. show fills these from a book,
 * attaches the panel and slides it in from the right. hide slides it out to the right, and
 * onAnimationEnd detaches it using the hiding and pendingShow flags. The listeners share
 * loadBitmap's per-panel image cache.
 */
package com.evnenex.mtk.control.ebook;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.dalretra.android.GameActivity;
import com.dalretra.android.widget.EllipsizingTextView;

import app.device.BitmapImage;

import java.util.Hashtable;

public final class DirectoryPanel implements AnimationListener {
    EBook book;
    GameActivity activity;
    EbookScreen reader;

    /**
     * Maps asset names to drawables so repeated presses reuse one decoded image.
     */
    private Hashtable bitmapCache;

    private LinearLayout panel;
    private ImageView coverView;
    private TextView titleView;
    private ListView chapterList;

    private boolean visible;
    private boolean hiding;
    /**
     * Tells onAnimationEnd whether the finishing animation was a show rather than a hide.
     */
    private boolean pendingShow;

    public DirectoryPanel(EbookScreen reader) {
        bitmapCache = new Hashtable(4);
        this.reader = reader;
        activity = (GameActivity) GameActivity.activityContext;

        // 初始化panel
        DirectoryLayout root = new DirectoryLayout(this, activity);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(0xffffffff);
        root.setOrientation(LinearLayout.VERTICAL);
        panel = root;

        // 初始化标题
        int w = reader.width;
        int h = reader.height;
        RelativeLayout title = new RelativeLayout(activity);
        title.setBackgroundColor(0xff5aa7f7);
        // The title bar is a tenth of the height but at least 60 pixels: 480 gives 48, raised to
        // 60, while 800 gives 80.
        int innerHeight = (int) (h * .1f);
        if (innerHeight < 60) {
            innerHeight = 60;
        }
        title.setPadding(w / 30, 0, 0, 0);
        root.addView(title, w, innerHeight);

        Button goButton = new Button(activity);
        goButton.setText("续读");
        // Text size is in pixels, a third of the bar: 80 gives about 26.7.
        goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, innerHeight / 3f);
        goButton.setTextColor(0xff000000);
        goButton.setGravity(Gravity.CENTER);
        goButton.setBackgroundDrawable(loadBitmap("reader_directory_back_n.png"));
        goButton.setIncludeFontPadding(false);
        goButton.setSingleLine();
        goButton.setOnTouchListener(new BackButtonTouchListener(this));
        // The button is a quarter of the width and two thirds of the bar's height.
        LayoutParams backParams = new LayoutParams(w >> 2,
                (innerHeight * 2) / 3);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);
        title.addView(goButton, backParams);

        TextView titleText = new TextView(activity);
        titleText.setTextColor(0xffffffff);
        titleText.setText("目录");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (innerHeight * 1) / 2f);
        LayoutParams textParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        title.addView(titleText, textParams);

        // 初始化信息
        w = reader.width;
        h = reader.height;
        int padding = w / 30;
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setPadding(padding, padding, padding, padding);
        // The info row takes 30 percent of the height and the list takes 60 percent below a
        // 2-pixel divider.
        innerHeight = (int) (h * .3f);
        root.addView(info, w, innerHeight);

        // With width 480 and padding 16, the cover column is (480 - 32) / 3 = 149 pixels.
        int coverWidth = ((w - (padding << 1)) / 3);

        ImageView cover = new ImageView(activity);
        cover.setScaleType(ScaleType.FIT_START);
        cover.setMaxHeight(innerHeight - padding);
        info.addView(
                cover,
                new LayoutParams(coverWidth, innerHeight - (padding << 1)));

        EllipsizingTextView description = new EllipsizingTextView(activity);
        description.setTextColor(0xff000000);
        description.setPadding(padding, 0, 0, 0);
        info.addView(description, ViewGroup.LayoutParams.WRAP_CONTENT,
                innerHeight - (padding << 1));

        // The cover and description views are kept in fields so that show can refill them for each
        // book.
        coverView = cover;
        titleView = description;

        // 分隔条
        View divide = new View(activity);
        divide.setBackgroundColor(0xff000000);

        root.addView(divide, reader.width, 2);

        int listWidth = reader.width;
        int listHeight = (int) ((float) reader.height * .6f);

        // 初始化目录列表
        ListView list = new ListView(activity);
        list.setAdapter(new ChapterAdapter(this));
        list.setCacheColorHint(0);
        list.setOnItemClickListener(new ItemClickListener(this));
        chapterList = list;

        root.addView(chapterList, listWidth, listHeight);
    }

    /**
     * A failed load returns null and is not cached, so the asset is tried again on the next call.
     */
    BitmapDrawable loadBitmap(String item) {
        BitmapDrawable bitmap = (BitmapDrawable) (bitmapCache).get(item);
        if (bitmap == null) {
            Bitmap b = EbookAssets.loadEbookBitmap(activity, item);
            if (b != null) {
                bitmap = new BitmapDrawable(activity.getResources(), b);
                bitmapCache.put(item, bitmap);
            }
        }
        return bitmap;
    }

    public final void hide() {
        if (panel != null) {
            // Moves from the current position to one full parent width to the right over 300 ms.
            // The view is removed only when the animation ends.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            animation.setDuration(300);
            animation.setAnimationListener(this);
            panel.startAnimation(animation);
            hiding = true;
            // Clearing pendingShow makes onAnimationEnd treat the finished animation as a hide.
            pendingShow = false;
        }
        if (reader != null) {
            reader.getText();
        }
        GameMidlet.getMainCanvas();
        MainCanvas.clearLastRequest();
        // The book reference is dropped, so a later show without a book keeps the old views'
        // contents but leaves this field null.
        book = null;
    }

    public final void show(EBook book) {
        // With a null book, the views keep whatever they showed last and only the slide-in runs.
        if (book != null) {
            this.book = book;
            BitmapImage cover = this.book.getCover();
            Bitmap coverBitmap = null;
            if (cover != null) {
                coverBitmap = cover.getBitmap();
            } else {
                // Without a book cover, the bundled default is used. If that also fails to load,
                // the previous image stays.
                coverBitmap = EbookAssets.loadEbookBitmap(activity,
                        "reader_cover_default.png");
            }

            if (coverBitmap != null) {
                coverView.setImageBitmap(coverBitmap);
            }
            titleView.setText(this.book.getDescription());
            ((ChapterAdapter) chapterList.getAdapter()).items = this.book
                    .getChapters();
            ((BaseAdapter) chapterList.getAdapter()).notifyDataSetChanged();
        }

        if (panel != null) {
            // 先从原来的父容器中移除，再重新添加
            if (panel.getParent() != null) {
                ((ViewGroup) panel.getParent()).removeView(panel);
            }
            activity.addContentView(panel, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);

            animation.setDuration(300);
            animation.setAnimationListener(this);
            panel.startAnimation(animation);
            // Focus is needed for DirectoryLayout to receive the back key.
            panel.requestFocus();
            // Setting pendingShow and clearing hiding keeps a later animation end from detaching
            // the panel.
            pendingShow = true;
            hiding = false;
        }
    }

    public final void onAnimationStart(Animation animation) {

    }

    public final void onAnimationEnd(Animation animation) {
        // Detaching here, rather than in hide, lets the slide-out finish while the panel is still
        // visible.
        if (hiding) {
            visible = false;
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        if (pendingShow) {
            visible = true;
        }

        hiding = false;
        pendingShow = false;
    }

    public final void onAnimationRepeat(Animation animation) {

    }
}
