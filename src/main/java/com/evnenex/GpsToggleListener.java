/*
 * Saves the GPS switch's checked state to the shared cache as the string "true" or "false" under
 * the _mcm_open_gps__ key.
 */
package com.evnenex;

import android.widget.CompoundButton;

import com.evnenex.cache.EvnenexCache;

final class GpsToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MainCanvas owner;

    GpsToggleListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EvnenexCache.getInstance().putString("_mcm_open_gps__", "" + isChecked);
    }
}
