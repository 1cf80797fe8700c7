/*
 * Thread that asks the host's connector to apply for a dynamic password for one phone number.
 */
package com.evnenex.mtk.control.auth;

final class SmsCodeThread extends Thread {
    final CmccLoginHost owner;
    final String phoneNumber;

    SmsCodeThread(CmccLoginHost plogto, String phone) {
        super();
    	owner = plogto;
    	phoneNumber = phone;
    }

    @Override
    public final void run() {
    	owner.connector.applyPassword(phoneNumber);
    }
}
