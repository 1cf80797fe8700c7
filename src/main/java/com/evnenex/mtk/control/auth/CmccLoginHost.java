/*
 * UI component that fronts a shared PortalAuthenticator: updateLayout binds it, and the other
 * methods either query it directly or hand login, logout and dynamic-password requests to
 * short-lived threads. The connector field stays null until updateLayout has run, so every method
 * that reads connector, including the started threads, depends on that call happening first.
 */
package com.evnenex.mtk.control.auth;

import android.content.Intent;
import android.provider.Settings;

import app.device.Graphics;

import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

public final class CmccLoginHost extends UiComponent {
	PortalAuthenticator connector;

	public CmccLoginHost(String name) {
		super(name);
	}

	@Override
	protected void paintForeground(Graphics g) {
	}

	@Override
	public void updateLayout(boolean selected) {
		super.updateLayout(selected);

		// Reuse the shared authenticator if one exists, otherwise create it
		connector = PortalAuthenticator.getInstance();
		if (connector == null) {
			connector = new PortalAuthenticator(this);
		} else {
			// Points the existing authenticator's callback at this component instead of an earlier
			// host.
			connector.setCallback(this);
		}
	}

	public void disconnect() {
		connector.cancel();
	}

	public static void openWifiSettings() {
		GameActivity.activityContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public boolean checkLogin() {
		boolean isOnline = connector.isOnline();

		// Exactly one of the two events is posted on each call, and the same boolean is returned.
		if (isOnline) {
			this.postEvent("onLoginedCMCC");
		} else {
			this.postEvent("onDisconnectedCMCC");
		}

		return isOnline;
	}

	public String getStatusMessage() {
		// An unmapped code returns the generic code-99 text.
		return ErrorMessages.getMessage(connector.takeLastErrorCode());
	}

	public String getUserId() {
		return connector.getLogoutTime();
	}

	public String getUserName() {
		return connector.getLoginTime();
	}

	public void getText() {
		new LogoutThread(this).start();
	}

	public void loginWithCredentials(String userName, String password) {
		new LoginThread(this, userName, password).start();
	}

	public void requestDynamicPassword(String mobilePhone) {
		new SmsCodeThread(this, mobilePhone).start();
	}

	public void setAccessMode(int loginMode) {
		connector.setPwdType(loginMode);
	}

}
