/*
 * Background thread that makes one connector.login call with the stored credentials, keeping that
 * work off the thread that called loginWithCredentials.
 */
package com.evnenex.mtk.control.auth;

final class LoginThread extends Thread {
    final CmccLoginHost owner;
    final String account;
    final String password;

    LoginThread(CmccLoginHost plogto, String accountName, String accountPassword) {
        super();
    	owner = plogto;
    	account = accountName;
    	password = accountPassword;
    }

    @Override
    public final void run() {
    	owner.connector.login(account, password);
    }
}
