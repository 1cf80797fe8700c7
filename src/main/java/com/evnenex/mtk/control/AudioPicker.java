package com.evnenex.mtk.control;

import android.content.Context;
import android.content.Intent;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

/**
 * AudioPicker opens the system audio picker (request code 2001).
 */
public final class AudioPicker extends UiComponent {
    public AudioPicker(String id) {
        super(id);
    }

    @Override
    public final void updateLayout(boolean force) {
        super.updateLayout(force);
    }

    /**
     * Pauses the running game, if there is one, before handing control to the system picker.
     * GameConfig.activeItem is set to this picker before the picker activity starts. The chosen
     * audio comes back to the activity under request code 2001.
     */
    public final void pickAudio() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("audio/amr");
        GameConfig.activeItem = this;
        Context context = GameActivity.activityContext;
        if (GameActivity.getGameInstance() != null) {
            Context context2 = GameActivity.activityContext;
            GameActivity.getGameInstance().onStop();
        }
        ((GameActivity) GameActivity.activityContext).startActivityForResult(intent, 2001);
    }
}
