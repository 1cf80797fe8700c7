/*
 * Dialog button listener that only logs the negative press under the activity's log tag; it
 * changes no state.
 */
package com.dalretra.android;

import android.content.DialogInterface;
import android.util.Log;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final GameActivity activity;

    NegativeClickListener(GameActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Log.i(activity.logTag, "pressed negative button");
    }
}
