/*
 * Connects through a mobile network feature of ConnectivityManager and binds sockets to the
 * interface it yields. connectById starts the feature for the APN type taken from apnTable while
 * holding ApnProvider.lock. If the platform says the request has only started, connectById waits
 * on ApnProvider until onServiceStateChanged sets netInterface and releases the permit.
 * onServiceStateChanged handles the connectivity broadcasts registered in the constructor.
 * netInterface carries the outcome: null means failure, an empty string means the default
 * interface, and any other name goes to setSocketInterface.
 */
package app.network.ap;

import app.apn.ApnProvider;
import app.apn2.ApnConnector;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class ApNetwork extends ApnConnector {
	
	/**
	 * APN id of the last connectById request, or -1 when none, so a repeat request for the same id
	 * can return at once.
	 */
	private int currentType = -1;

	/**
	 * Looks up a static setInterface(String) on java.net.Socket by reflection and calls it, with
	 * null clearing the binding. Any failure, including the method being absent, is ignored and
	 * never reaches the caller.
	 */
	private static void setSocketInterface(final String interfaceName) {
		try {
			final Method setInterfaceMethod = Class.forName("java.net.Socket")
					.getMethod("setInterface",
							new Class<?>[]
							{ String.class });
			if (setInterfaceMethod == null) {
				return;
			} else {
				setInterfaceMethod.invoke(null, new Object[]
				{ interfaceName });
			}
		} catch (Exception e) {
			;
		}
	}

	public ApNetwork(final Context ctx, final String transportMode,
			final boolean proxy, final String carrier) {
		super(ctx, transportMode, proxy, carrier);
		// Broadcasts for this action are handled in onServiceStateChanged, and any socket binding
		// from earlier use is cleared.
		startListening("android.net.conn.CONNECTIVITY_CHANGE", this);
		setSocketInterface(null);
	}

	@Override
	public final void connect()
	{
		this.connected = false;
		this.connecting = false;
		this.currentType = -1;
	}

	@Override
	public final boolean connectById(final int apnId)
	{
		if (!this.ready) {
			return false;
		}

		if ((this.connected) && (this.currentType != -1)
				&& (apnId == this.currentType))
		{
			return true;
		}

		int featureResult = -1;

		this.timeoutMillis = 40000L;
		// If another attempt has already set connecting, nothing is started and featureResult
		// stays -1. There is then no wait, and the outcome depends on the netInterface that
		// attempt leaves.
		synchronized (ApnProvider.lock) {
			if (!this.connecting) {
				// Switching APN ids stops the previous feature through reset before the new one is
				// started.
				if (apnId != this.currentType) {
					reset();
					this.currentType = apnId;
				}

				this.curApnName = this.apnTable.getApn(apnId);
				this.curApnType = this.apnTable.getApnType(apnId);

				logger.debug("ConnectByAp -- >apType:" + this.curApnType);

				// Cleared first so a failed start leaves null, which the code below reads as
				// failure.
				this.netInterface = null;
				this.connecting = true;
				// Network type 0 is ConnectivityManager.TYPE_MOBILE. Result 0 means the APN is
				// already active, 1 that the request was started, and anything else is a failure.
				featureResult = this.connectivityManager.startUsingNetworkFeature(0,
						this.curApnType);

				// On failure connecting is cleared so a later call can retry, and netInterface
				// stays null.
				if ((featureResult != 0) && (featureResult != 1)) {
					this.connecting = false;
				}

				if (featureResult == 0) {
					logger.debug("apType:" + this.curApnType
							+ " has iConnected");

					this.connecting = false;

					if (TextUtils.equals("internet", this.curApnType)) {
						this.netInterface = "";
					} else {
						// The name comes, through reflective accessors, from the first connected
						// NetworkInfo whose type matches; if none matches, netInterface stays null
						// and the call fails.
						final NetworkInfo[] networkInfos = this.connectivityManager
								.getAllNetworkInfo();
						for (final NetworkInfo networkInfo : networkInfos) {
							try {
								if ((TextUtils.equals(this.curApnType,
										(String) this.apTypeMethod
												.invoke(networkInfo)))
										&& (networkInfo.isConnected()))
								{
									this.netInterface = ((String) this.interfaceNameMethod
											.invoke(networkInfo));

									if (this.netInterface == null) {
										this.netInterface = "";
									}
									break;
								}
							} catch (final Exception e) {
								;
							}
						}
					}
				}
			}
		}

		// The request was started; wait for the connectivity broadcast
		if (featureResult == 1) {
			logger.debug("wait for 40000ms for connecting ->"
					+ this.curApnType);
			// onServiceStateChanged sets netInterface before calling releasePermit; if no
			// broadcast arrives, netInterface is still null here.
			ApnProvider.waitForRelease(40000L);
		}

		try {
			if (this.netInterface != null) {
				this.connected = true;

				this.connecting = false;

				// Example: the internet type gives an empty name, so null is passed and any
				// earlier binding is cleared; other types bind to their interface name.
				setSocketInterface((this.netInterface.length() > 0) ? this.netInterface
						: null);
			} else {
				this.connected = false;
				// Only the waiting case clears connecting here: failed starts already cleared it,
				// and a -1 result from a concurrent attempt leaves that attempt's flag alone.
				if (featureResult == 1) {
					this.connecting = false;
				}
				logger.debug("connect failed, no interface name return");
			}
		} catch (final Exception e) {
			;
		}

		logger.debug("iNetInterface:" + this.netInterface);

		return this.connected;
	}

	@Override
	public final void disconnect()
	{
		super.disconnect();
		setSocketInterface(null);
	}

	@Override
	public final void onServiceStateChanged(final Intent intent) {
		// While a request is pending, any connectivity broadcast counts as success. For
		// non-internet types the name comes from the broadcast's networkInfo extra; a lookup error
		// leaves netInterface null, so connectById still reports failure.
		if (this.connecting) {
			logger.debug("STATE ATTENTION -  [Result] - SUCCESSED");
			this.connecting = false;
			this.connected = true;

			if (TextUtils.equals("internet", this.curApnType)) {
				this.netInterface = "";
			} else {
				try {
					final NetworkInfo networkInfo = (NetworkInfo) intent
							.getParcelableExtra("networkInfo");
					this.netInterface = ((String) this.interfaceNameMethod
							.invoke(networkInfo));
					if (this.netInterface == null)
						this.netInterface = "";
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			// Lets the waitForRelease call in connectById return.
			ApnProvider.releasePermit();
		} else if ((!this.connected) && (this.callback != null)) {
			logger.debug("[WARNING] "
					+ "Is there some state wrong or timeOut is too short so that uncatch the CONNECTED action?!");

			this.callback.onSuccess();
		}
	}

	@Override
	public final void reset()
	{
		// Does nothing when no feature type is set, so repeated calls are harmless. Otherwise it
		// stops that feature, ignoring errors, and clears all connection state.
		if (this.curApnType != null) {
			try {
				this.connectivityManager
						.stopUsingNetworkFeature(0, this.curApnType);
				logger.debug("ConnectByAp -- > stopUsingNetworkFeature:"
						+ this.curApnType);
			} catch (Exception e) {
				;
			}

			this.connected = false;
			this.connecting = false;
			this.currentType = -1;
			this.curApnType = null;
			this.curApnName = null;
		}
	}
}
