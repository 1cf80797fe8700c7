/*
 * One-shot timer task from InputTextWatcher: it cancels the activity's timer, waits 500 ms on that
 * thread, then sets filterReady.
 */
package com.evnenex.mtk.control.chat;

import java.util.TimerTask;

final class FilterDelayTask extends TimerTask {
	final InputTextWatcher watcher;
	
	FilterDelayTask(InputTextWatcher watcher){
		this.watcher=watcher;
	}
	
	public final void run() {
		watcher.activity.filterTimer.cancel();
		try {
	     	Thread.sleep(500);
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    }
	    watcher.activity.filterReady=true;
	}
}
