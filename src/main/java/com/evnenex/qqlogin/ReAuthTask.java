/*
 * UI-thread task asking the SDK to re-authorize the listener's scope, with the job page receiving
 * the result.
 */
package com.evnenex.qqlogin;

final class ReAuthTask implements Runnable {
    
    final QQJobActivity owner;
    
    ReAuthTask(QQJobActivity owner) {
        
        this.owner = owner;
    }
    
    public final void run() {
        
        owner.tencent.reAuth(owner.getActivity(), owner.listener.getScope(), owner);
    }
}
