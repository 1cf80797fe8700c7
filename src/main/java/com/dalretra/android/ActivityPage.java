/*
 * Abstract page tied to a host Activity, which package code stores in the activity field;
 * subclasses supply view setup and resource release.
 */
package com.dalretra.android;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityPage {
	protected abstract void initView();
	protected abstract void releaseResources();
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	}
	
	Activity activity;
	
	public final Activity getActivity() {
		return this.activity;
	}

    public final void finishActivity() {
        // Does nothing until the activity field has been set.
        if (this.activity != null) {
            this.activity.finish();
        }
    }
}
