/*
 * Button handler for the dialog path: OK passes the dialog text through submitInput(true), Cancel
 * passes null through submitInput(false). Text is handed over only for ChatPanel, TextField or
 * ScrollLabel handlers, but the activity finishes on every click.
 */
package com.evnenex.mtk.control.chat;

import android.view.View;

final class InputClickListener implements View.OnClickListener {
	
	final ChatInputActivity activity;
	  
	
	InputClickListener(ChatInputActivity activity){
		this.activity=activity;
	}
	
	public final void onClick(View arg0) {
		if(activity.inputHandler instanceof ChatPanel
				||activity.inputHandler instanceof com.evnenex.mtk.control.TextField){
			if(arg0.equals(activity.okButton)){
			    activity.submitInput(true);
			}else if(arg0.equals(activity.cancelButton)){
				activity.submitInput(false);
			}
		}else if(activity.inputHandler instanceof com.evnenex.mtk.control.ScrollLabel){
			if(arg0.equals(activity.okButton)){
			    activity.submitInput(true);
			}else if(arg0.equals(activity.cancelButton)){
				activity.submitInput(false);
			}
		}
		activity.finish();
	}

}
