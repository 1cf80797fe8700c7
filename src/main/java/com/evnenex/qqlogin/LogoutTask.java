/*
 * Main-looper task that logs the SDK out through the application context, then finishes the job
 * page.
 */
package com.evnenex.qqlogin;

final class LogoutTask implements Runnable {
    
    final QQJobActivity owner;
    
    LogoutTask(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void run() {
        
        owner.tencent.logout(owner.getActivity().getApplicationContext());
        owner.dismissProgress();
    }
}
