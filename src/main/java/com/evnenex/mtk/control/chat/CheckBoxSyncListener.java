/*
 * Keeps the panel's two mode check boxes opposite: changing either one sets the other to the
 * reverse state.
 */
package com.evnenex.mtk.control.chat;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class CheckBoxSyncListener implements CompoundButton.OnCheckedChangeListener {
    final ChatInputActivity panel;

    CheckBoxSyncListener(ChatInputActivity panel) {
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        boolean checked = false;
        // Setting the other box fires this listener again for it, but that call asks for the state
        // the first box already has, so the echo stops there; any other button is ignored.
        if(button.equals(this.panel.modeCheckBoxes[0])) {
            this.panel.modeCheckBoxes[1].setChecked(!isChecked?true:false);
        } else if(button.equals(this.panel.modeCheckBoxes[1])) {
            CheckBox firstBox = this.panel.modeCheckBoxes[0];
            if(!isChecked) {
                checked = true;
            }

            firstBox.setChecked(checked);
        }

    }
}
