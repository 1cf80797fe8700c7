/*
 * Drives the overlay field's lifetime from its focus changes. On gain it turns
 * GameConfig.autoRefresh off, shows the soft keyboard by reflection and starts a SoftInputShowTask
 * that asks again from the timer thread. On loss it writes the text to the handler, removes every
 * overlay container, drops the cached history and suggestions, hides the keyboard, unregisters the
 * layout watcher, resets the flags and then saves the text to history.
 */
package com.evnenex.mtk.control.chat;

import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;
import java.util.Timer;

final class InputFocusListener implements View.OnFocusChangeListener {
	final ChatInputActivity activity;
	
	final Class targetClass;
	
	final Object inputMethodManager;
	
	final InputEditText editText;
	
	InputFocusListener(ChatInputActivity activity,Class targetClass,Object inputMethodManager,InputEditText editText){
		this.activity=activity;
		this.targetClass=targetClass;
		this.inputMethodManager=inputMethodManager;
		this.editText=editText;
	}
	
	public final void onFocusChange(View arg0, boolean arg1) {
		if(arg1){
			// With autoRefresh off, the next showInput reuses a nonzero errorCount instead of
			// recomputing it.
			GameConfig.autoRefresh=false;
			Class[] argsType = new Class[2];
			argsType[0] = View.class;
			argsType[1] = int.class;
	        try {	        	
			  Method method = targetClass.getMethod("showSoftInput", argsType);
			  method.invoke(inputMethodManager, editText, 1);
		    } catch(Exception e) {
			  e.printStackTrace();
		    }
		    
	    	//工作线程开始
		    
		    activity.filterTimer=new Timer();
	    	// Scheduled with no delay; the task cancels the timer on its first run, so it runs
	    	// once.
	    	activity.filterTimer.schedule(new SoftInputShowTask(this),0,500);
						    
		}else{
			
	        
		    if(activity.inputHandler!=null){		    	
		        // The handler gets the text on every focus loss, an empty string included.
		        activity.inputHandler.write(editText.getText().toString());
		    }
		    
		    if(activity.inputContainer!=null){
		        if(activity.inputContainer.getParent()!=null){
			        ((ViewGroup)activity.inputContainer.getParent()).removeView(activity.inputContainer);
		        }
				activity.inputContainer=null;
			}  		
	    	if(activity.bottomBar!=null){
	    		if(activity.bottomBar.getParent()!=null){
	    			((ViewGroup)activity.bottomBar.getParent()).removeView(activity.bottomBar);
	    		}
			    activity.bottomBar=null;
	    	}		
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
	    	
		    // purge only drops cancelled tasks from the queue; the running task cancels the timer
		    // itself.
		    if(activity.filterTimer!=null){
			    activity.filterTimer.purge();
			    activity.filterTimer=null;
		    }
		    // Dropping the cache makes the next showInput reload the store, so the entry saved
		    // below is offered then.
		    activity.historyItems=null;
		    if(activity.suggestions!=null){
		    	activity.suggestions.clear();
    			activity.suggestions=null;
		    }
		    
			//隐藏输入法
			Class[] args = null;
			// The window token comes from the view holding focus now; with none, the keyboard is
			// left as it is.
			View activeView = ((GameActivity)GameActivity.activityContext).getCurrentFocus();
			if (activeView != null) {
				args = new Class[2];
				args[0] = IBinder.class;
				args[1] = int.class;
				try {
					targetClass.getMethod("hideSoftInputFromWindow", args).invoke(inputMethodManager, activeView.getWindowToken(), 0);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Relies on treeObserver set by showInput; the listener is removed even when isBusy
			// kept it from being added.
			activity.treeObserver.removeGlobalOnLayoutListener(activity.layoutListener);
	    	activity.layoutListener = null;
	    	activity.filterReady = false;
	    	activity.popupShown = false;
	    	
	    	//保存输入时的历史记录
	        if(activity.inputHandler instanceof com.evnenex.mtk.control.TextField&&"on".equals(((com.evnenex.mtk.control.TextField)activity.inputHandler).inputSwitch)){
	           // Saving depends on the TextField's own inputSwitch, not on suggestSetting, and
	           // runs last, after the overlays are gone.
	           ChatInputActivity.saveHistory(editText.getText().toString());
		    }
	    	
			
		}
	}
}
