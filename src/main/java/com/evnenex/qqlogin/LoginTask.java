/*
 * Main-looper task that starts SDK login with the job's scope, reporting to the job page, then
 * shows the progress dialog.
 */
package com.evnenex.qqlogin;

final class LoginTask implements Runnable {
    
    final QQJobActivity owner;
    
    LoginTask(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void run() {
        
        owner.tencent.login(owner.getActivity(), owner.jobData.getScope(), owner);
        if (owner.progressDialog != null) {
            owner.progressDialog.show();
        }
    }
}
