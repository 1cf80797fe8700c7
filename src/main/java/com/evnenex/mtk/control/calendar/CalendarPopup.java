/*
 * Keeps at most one CalendarView on screen through static state. Show builds the view or reuses a
 * held one, gives it the rules and listener, adds it over the activity's content layout and slides
 * it in from the right. Dismiss detaches it, closes any open date picker dialog and frees the
 * view's bitmaps. The showing flag turns repeated show or dismiss calls into no-ops, and show
 * moves itself onto the UI thread before touching views.
 */
package com.evnenex.mtk.control.calendar;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dalretra.android.GameActivity;

/**
 * 日历弹出视图.
 */
public final class CalendarPopup {
    /** 日历视图. */
    private static CalendarView view;
    /** 是否显示中. */
    private static boolean showing;
    /** 播放打开动画. */
    private static boolean animate = true;

    /**
     * 关闭日历视图.
     */
    public static final void dismiss() {
        // Nothing to undo unless show ran to its end, because the flag is only set as show's last
        // step.
        if (!showing) {
            return;
        }
        showing = false;
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            // 关闭日期选择对话框
            GameActivity.removeDatePickerDialog();
            // After recycle2 the view's bitmaps are unusable, so the reference is dropped and the
            // next show builds a fresh CalendarView.
            view.recycle2();
            view = null;
        }
    }

    /**
     * 显示日历视图.
     *
     * @param listener 选择日期的侦听器.
     * @param rulesJson 起始日期规则
     */
    public static final void show(final DateSelectListener listener,
            final String rulesJson) {
        if (showing) {
            return;
        }
        // Views are built on the UI thread: a call from the engine thread is handed over.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((GameActivity) GameActivity.activityContext).runOnUiThread(new Runnable() {
                public void run() {
                    show(listener, rulesJson);
                }
            });
            return;
        }

        // 添加到当前主窗体
        RelativeLayout parent = ((GameActivity) GameActivity.activityContext)
                .getContentLayout();
        // The rules are set before addView because the view builds its cells when it is first
        // sized.
        if (view == null) {
            view = new CalendarView(parent.getContext());
            // 设置日期规则
            view.setRulesJson(rulesJson);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
        view.setOnDateSelectListener(listener);
        parent.addView(view);
        view.requestFocus();

        // 开启动画
        if (animate) {
            // Starts one parent width to the right (1.0 relative to the parent on X) and settles
            // at its layout position over 200 ms, slowing near the end.
            Animation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            slide.setDuration(200);
            slide.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(slide);
        }
        // Set last, so an exception above leaves the popup marked as not shown.
        showing = true;
    }
}
