/*
 * Thread that makes one connector.logout call in the background; the host's getText starts it.
 */
package com.evnenex.mtk.control.auth;

final class LogoutThread extends Thread {
    final CmccLoginHost owner;

    LogoutThread(CmccLoginHost pluginThis) {
      super();
      owner = pluginThis;
    }

    @Override
    public final void run() {
    	owner.connector.logout();
    }
}
