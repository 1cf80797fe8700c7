/*
 * Main-looper task that sends the share stored in the job data as a POST to share/add_share, with
 * the job page as request listener, and shows the progress dialog. When the SDK session is not
 * valid or no share content is present, it builds a UiError with code 100014 and passes it to the
 * page's onError, which forwards it and finishes the page.
 */
package com.evnenex.qqlogin;

import android.os.Bundle;

import com.tencent.tauth.UiError;

final class ShareTask implements Runnable {
    
    final QQJobActivity owner;
    
    ShareTask(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void run() {
        
        ShareInfo info = owner.jobData.getShareInfo();
        
        if (owner.tencent.isSessionValid() && info != null) {
            Bundle b = new Bundle();
            b.putString("title", info.getTitle());
            b.putString("url", info.getUrl());
            b.putString("comment", info.getComment());
            b.putString("summary", info.getSummary());
            b.putString("images", info.getImages());
            b.putString("type", info.getType());
            b.putString("playurl", info.getPlayUrl());
            
            owner.tencent.requestAsync("share/add_share", b, "POST", owner,
                    null);
            if (owner.progressDialog != null) {
                owner.progressDialog.show();
            }
        } else {
            UiError e = new UiError(100014, "access token is out of date", "");
            owner.onError(e);
        }
    }
}
