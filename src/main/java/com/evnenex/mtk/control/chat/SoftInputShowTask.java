/*
 * Runs once from the timer InputFocusListener starts on focus gain: it cancels that timer, asks
 * the input method by reflection to show the keyboard for the field again, waits 500 ms and then
 * sets filterReady.
 */
package com.evnenex.mtk.control.chat;

import android.view.View;

import java.lang.reflect.Method;
import java.util.TimerTask;

final class SoftInputShowTask extends TimerTask {
	
	final InputFocusListener focusListener;
	
	SoftInputShowTask(InputFocusListener focusListener){
		this.focusListener=focusListener;
	}
	
	public final void run() {
		focusListener.activity.filterTimer.cancel();
		try {
	        try {	  
	          Class[] argsType = new Class[2];
		      argsType[0] = View.class;
		      argsType[1] = int.class;         		
		      Method method = focusListener.targetClass.getMethod("showSoftInput", argsType);
		      method.invoke(focusListener.inputMethodManager, focusListener.editText, 1);
	        } catch(Exception e) {
		      e.printStackTrace();
	        }
		
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		focusListener.activity.filterReady=true;
	}
}
