/*
 * Handles a tap on a suggestion row: the row's text replaces the contents of the shared
 * GameConfig.editText, then the suggestion list and its shadow container are detached from their
 * parents and dropped from the panel.
 */
package com.evnenex.mtk.control.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnenex.core.GameConfig;

final class CandidateClickListener implements AdapterView.OnItemClickListener {
    final ChatInputActivity panel;

    CandidateClickListener(ChatInputActivity panel) {
        this.panel = panel;
    }

    @Override
    public final void onItemClick(AdapterView parent, View itemView, int position, long id) {
        // Assumes each row view is a ViewGroup whose first child is the TextView holding the
        // suggestion.
        TextView itemText = (TextView)((ViewGroup)itemView).getChildAt(0);
        // Clearing first puts the insert below into an empty field, so the chosen text replaces
        // what was typed; GameConfig.editText must be non-null here.
        GameConfig.editText.setText("");
        int selectionStart = GameConfig.editText.getSelectionStart();
        GameConfig.editText.getText().insert(selectionStart, itemText.getText());
        // Each container is removed from its parent only if still attached, and the panel field is
        // nulled either way so later checks find it gone.
        if(this.panel.listContainer != null) {
            if(this.panel.listContainer.getParent() != null) {
                ((ViewGroup)this.panel.listContainer.getParent()).removeView(this.panel.listContainer);
            }

            this.panel.listContainer = null;
        }

        if(this.panel.shadowContainer != null) {
            if(this.panel.shadowContainer.getParent() != null) {
                ((ViewGroup)this.panel.shadowContainer.getParent()).removeView(this.panel.shadowContainer);
            }

            this.panel.shadowContainer = null;
        }

    }
}
