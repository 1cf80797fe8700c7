/*
 * Watches global layout changes and, when the system default input method contains one of three
 * listed package names, closes the chat input as the Back key does: the shared field loses focus,
 * is cleared from GameConfig, a nonzero errorCount is negated and a refresh is requested.
 */
package com.evnenex.mtk.control.chat;

import android.provider.Settings;
import android.view.ViewTreeObserver;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

final class ImeLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatInputActivity panel;

    ImeLayoutWatcher(ChatInputActivity panel) {
        this.panel = panel;
    }

    @Override
    public final void onGlobalLayout() {
        // The default input method id is read from secure settings on every layout pass; a null
        // result skips all work.
        String inputMethod = Settings.Secure.getString(GameActivity.activityContext.getContentResolver(), "default_input_method");
        if(inputMethod != null) {
            boolean knownIme;
            // only these input methods need the input field to be closed on layout changes
            detect: {
                // The labelled block sets knownIme to true on the first substring match and
                // otherwise falls through to false.
                if(inputMethod.indexOf("com.sohu.inputmethod.sogou")!= -1 || 
                		inputMethod.indexOf("com.cootek.smartinput") != -1 ||
                		inputMethod.indexOf("com.baidu.input") != -1 ) {
                    knownIme = true;
                    break detect;
                }
                knownIme = false;
            }

            // filterReady is false while a suggestion toggle is settling, so layout changes in
            // that window leave the input open.
            if(knownIme && this.panel.filterReady && GameConfig.editText != null) {
                GameConfig.editText.clearFocus();
                if(GameConfig.errorCount != 0) {
                    GameConfig.errorCount = -GameConfig.errorCount;
                    GameConfig.isNetworkBusy = true;
                }

                GameConfig.editText = null;
                GameConfig.autoRefresh = true;
            }
        }

    }
}
