/*
 * Cancel listener attached to the job page's cancelable progress dialog, keeping that page as
 * owner.
 */
package com.evnenex.qqlogin;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    
    final QQJobActivity owner;
    
    CancelListener(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void onCancel(DialogInterface dialog) {
        
    }
}
