/*
 * Main-looper task that sends an asynchronous GET for user/get_simple_userinfo with the job page
 * as listener, or, when the SDK session is not valid, passes a UiError 100014 to the page's
 * onError.
 */
package com.evnenex.qqlogin;

import com.tencent.tauth.UiError;

final class UserInfoTask implements Runnable {
    
    final QQJobActivity owner;
    
    UserInfoTask(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void run() {
        
        if (owner.tencent.isSessionValid()) {
            owner.tencent.requestAsync("user/get_simple_userinfo", null, "GET",
                    owner, null);
            if (owner.progressDialog != null) {
                owner.progressDialog.show();
            }
        } else {
            UiError e = new UiError(100014, "access token is out of date", "");
            owner.onError(e);
        }
    }
}
