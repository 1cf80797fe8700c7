/*
 * Refilters the history list as the overlay field's text changes, only for TextField handlers with
 * suggestions on and history loaded. Refilters are throttled to one per 500 ms, except that an
 * empty field always refilters. Each accepted change rebuilds the list, removes the old list and
 * shadow overlays, starts a FilterDelayTask and redraws the list if anything matches.
 */
package com.evnenex.mtk.control.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Timer;

final class InputTextWatcher implements TextWatcher {
	final ChatInputActivity activity;
	
	final InputEditText editText;
	
	InputTextWatcher(ChatInputActivity activity,InputEditText editText){
		this.activity=activity;
		this.editText=editText;
	}
	
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public final void afterTextChanged(Editable editable) {
		if(activity.inputHandler instanceof com.evnenex.mtk.control.TextField&&"on".equals(activity.suggestSetting)){
	        ///////////过滤显示
			if(activity.historyItems!=null){
				long curTime=System.currentTimeMillis();
     			// Example: after a long pause, changes at 0, 300 and 600 ms refilter at 0 and 600;
     			// the one at 300 leaves the list as it was.
     			if(curTime-activity.lastChangeTime>=500||(editable!=null&&editable.toString().length()<=0)){
     				activity.lastChangeTime=curTime;
     				activity.filterReady=false;
					
					activity.suggestions=new ArrayList();
					for(int i=0; i<activity.historyItems.length; i++){
						if("".equals(editText.getText().toString().trim())){//全部
							activity.suggestions.add(activity.historyItems[i]);
						}else if(activity.historyItems[i].toLowerCase().startsWith(editText.getText().toString().toLowerCase())){//开头匹配
							activity.suggestions.add(activity.historyItems[i]);
						}
					 }
			       
 	  				// The old containers must go first, since showSuggestions adds new ones on
 	  				// every call.
 	  				if(activity.listContainer!=null){
						if(activity.listContainer.getParent()!=null){
							((ViewGroup)activity.listContainer.getParent()).removeView(activity.listContainer);
						}
						activity.listContainer=null;
 	  				}
 	  				if(activity.shadowContainer!=null){
						if(activity.shadowContainer.getParent()!=null){
							((ViewGroup)activity.shadowContainer.getParent()).removeView(activity.shadowContainer);
						}
						activity.shadowContainer=null;
 	  				}
 	  				activity.filterReady=false;
 	  				activity.filterTimer=new Timer();
	    	  	    activity.filterTimer.schedule(new FilterDelayTask(this),0,500);
			        if(activity.suggestions.size()>0){
			    	    activity.showSuggestions(activity.inputX,activity.inputY,activity.inputWidth,activity.inputHeight,activity.textSize);  
			        }
     			}
			}
		}
		
	}
}
