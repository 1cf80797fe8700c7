/*
 * Listens for key presses on the chat input field and closes input on Back or Enter by clearing
 * focus, detaching the shared field from GameConfig and requesting a refresh; it never consumes
 * the event.
 */
package com.evnenex.mtk.control.chat;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.control.TextField;

final class BackEnterKeyListener implements View.OnKeyListener {
    final ChatInputActivity panel;
    final InputEditText editText;

    BackEnterKeyListener(ChatInputActivity panel, InputEditText editText) {
        this.panel = panel;
        this.editText = editText;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        Log.i("MCM_Logger", "msg keycode = " + keyCode);
        // Only key-down counts; 4 is Back and 66 is Enter, and Enter counts only when the panel's
        // inputHandler is a TextField.
        if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == 66 || keyCode == 4) && (this.panel.inputHandler instanceof TextField || keyCode != 66)) {
            this.editText.clearFocus();
            if(GameConfig.errorCount != 0) {
                // A nonzero errorCount has its sign flipped, so 3 becomes -3, and isNetworkBusy is
                // raised; zero is left alone.
                GameConfig.errorCount = -GameConfig.errorCount;
                GameConfig.isNetworkBusy = true;
            }

            GameConfig.editText = null;
            GameConfig.autoRefresh = true;
        }

        return false;
    }
}
