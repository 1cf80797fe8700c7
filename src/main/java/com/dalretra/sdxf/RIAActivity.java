/*
 * Activity that hands all startup to GameActivity and adds no behavior of its own.
 */
package com.dalretra.sdxf;

import android.os.Bundle;

import com.dalretra.android.GameActivity;

public class RIAActivity extends GameActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state goes to GameActivity unchanged.
        super.onCreate(savedInstanceState);
    }
}
