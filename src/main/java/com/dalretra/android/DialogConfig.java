/*
 * Holds the settings for building a dialog. The first constructor fills resource ids for the icon,
 * title, message and three buttons, plus their listeners. The second fills only the date picker
 * fields and iconRes, leaving the other resource ids at 0. setCheckedItem can follow either
 * constructor to add a checkable item.
 */
package com.dalretra.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

public final class DialogConfig {
    DatePickerDialog.OnDateSetListener dateSetListener;
    boolean checkEnabled;
    boolean checkFlag;
    /**
     * Stays -1 until setCheckedItem supplies an index.
     */
    int checkedItem = -1;
    CompoundButton.OnCheckedChangeListener checkListener;
    int dateYear;
    int dateMonth;
    int dateDay;

    public int iconRes;
    public int titleRes;
    public int messageRes;
    public int positiveRes;
    public int negativeRes;
    public int neutralRes;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnKeyListener keyListener;

    public DialogConfig(int iconRes, int titleRes, int messageRes, int positiveRes, int negativeRes, int neutralRes,
                        DialogInterface.OnClickListener positiveListener,
                        DialogInterface.OnClickListener negativeListener,
                        DialogInterface.OnKeyListener keyListener) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.positiveRes = positiveRes;
        this.negativeRes = negativeRes;
        this.neutralRes = neutralRes;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        this.keyListener = keyListener;
    }

    public DialogConfig(DatePickerDialog.OnDateSetListener dateSetListener, int year, int month) {
        this.iconRes = 113;
        this.dateSetListener = dateSetListener;
        this.dateYear = year;
        this.dateMonth = month;
        // The day always starts at 1, so only the year and month come from the caller.
        this.dateDay = 1;
    }

    public final void setCheckedItem(int checkedItem, CompoundButton.OnCheckedChangeListener checkListener) {
        this.checkEnabled = true;
        // checkFlag is cleared on every call, so a repeated call resets it to false.
        this.checkFlag = false;

        this.checkedItem = checkedItem;
        this.checkListener = checkListener;
    }
}
