/*
 * EditText used as the chat input, whose IME action and pre-IME Back key both close input: the
 * field held in GameConfig loses focus and is cleared from it, a nonzero errorCount is negated,
 * and a refresh is requested. Other pre-IME keys are passed to the superclass method, invoked on a
 * new plain instance.
 */
package com.evnenex.mtk.control.chat;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

public final class InputEditText extends EditText {
    public InputEditText(Context context) {
        super(context);
    }

    @Override
    public final void onEditorAction(int actionCode) {
        // Acts on the field stored in GameConfig, not necessarily this view; with none stored the
        // action does nothing.
        if(GameConfig.editText != null) {
            GameConfig.editText.clearFocus();
            if(GameConfig.errorCount != 0) {
                GameConfig.errorCount = -GameConfig.errorCount;
                GameConfig.isNetworkBusy = true;
            }

            GameConfig.editText = null;
            GameConfig.autoRefresh = true;
        }
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled;
        // Key code 4 is Back, reported as handled so the IME does not act on it too.
        if(keyCode == 4 && GameConfig.editText != null) {
            GameConfig.editText.clearFocus();
            if(GameConfig.errorCount != 0) {
                GameConfig.errorCount = -GameConfig.errorCount;
                GameConfig.isNetworkBusy = true;
            }

            GameConfig.editText = null;
            GameConfig.autoRefresh = true;
            handled = true;
        } else {
            // Stays true if the reflective call below throws, so a failure still consumes the key.
            handled = true;

            // delegate to the default implementation on a fresh instance of the superclass
            try {
                Class[] paramTypes = new Class[]{Context.class};
                // The superclass is found at run time and built with the activity context; the key
                // goes to onKeyPreIme on that new object, not on this view.
                Object plainEditText = this.getClass().getSuperclass().getConstructor(paramTypes).newInstance(new Object[]{GameActivity.activityContext});
                handled = ((Boolean)this.getClass().getSuperclass().getMethod("onKeyPreIme", new Class[]{Integer.TYPE, KeyEvent.class}).invoke(plainEditText, new Object[]{Integer.valueOf(keyCode), event})).booleanValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handled;
    }

    @Override
    public final void setInputType(int type) {
        super.setInputType(type);
    }
}
