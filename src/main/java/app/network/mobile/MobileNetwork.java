/*
 * Opens a mobile data connection through a platform class reached only by reflection. The
 * constructor resolves that class's singleton and five methods. If that fails the fields stay
 * null, and later calls throw inside their try blocks and report no connection. connectById opens
 * the connection for the table's APN id under ApnProvider.lock, then polls until it reports open
 * or 40 seconds pass. reset closes an open connection, while disconnect drops the Method
 * references, after which connectById cannot succeed.
 */
package app.network.mobile;

import app.apn.ApnProvider;
import app.apn2.ApnConnector;

import android.content.Context;

import java.lang.reflect.Method;

public final class MobileNetwork extends ApnConnector {
	
	private int currentType = -1;
	/**
	 * True once openConnection or the poll reports the connection up; cleared by reset, connect
	 * and disconnect.
	 */
	private boolean networkUp = false;

	private Class<?> connectionClass;
	private Object connectionInstance;

	private Method setTimeOutMethod;
	private Method openConnectionMethod;
	private Method closeConnectionMethod;
	private Method connectionOpenedMethod;
	private Method interfaceNameMethod2;

	public MobileNetwork(final Context ctx, final String transportMode,
			final boolean proxy, final String carrier)
	{
		super(ctx, transportMode, proxy, carrier);

		// The data connection API is not public, so it is looked up by reflection
		try {
			this.connectionClass = Class.forName("android.net.DataConnection");
			this.connectionInstance = this.connectionClass.getMethod(
					"getInstance", new Class[0]).invoke(null, new Object[0]);

			this.setTimeOutMethod = this.connectionClass.getMethod(
					"setTimeOut", new Class[]
					{ Integer.TYPE });

			this.openConnectionMethod = this.connectionClass.getMethod(
					"openConnection", new Class[]
					{ Context.class, Integer.TYPE });

			this.interfaceNameMethod2 = this.connectionClass.getMethod(
					"getInterfaceName", new Class[0]);

			this.connectionOpenedMethod = this.connectionClass.getMethod(
					"connectionOpened", new Class[0]);

			this.closeConnectionMethod = this.connectionClass.getMethod(
					"closeConnection", new Class[0]);
		} catch (final Exception e) {
			logger.debug("init android.net.DataConnection failed!");
			e.printStackTrace();
		}
	}

	@Override
	public final void connect()
	{
		super.connect();

		this.networkUp = false;
		this.connected = false;
		this.currentType = -1;
	}

	@Override
	public final boolean connectById(final int apnId)
	{
		if (!this.ready) {
			return false;
		}

		if ((this.connected) && ((this.currentType != -1))
				&& (apnId == this.currentType))
		{
			return true;
		}

		synchronized (ApnProvider.lock) {
			// A different id resets first, which closes any open connection and clears networkUp.
			if (apnId != this.currentType) {
				reset();
				this.currentType = apnId;
			}

			// Same id with the connection still up: mark connected without reopening.
			if (this.networkUp) {
				return this.connected = true;
			}

			this.timeoutMillis = 40000L;
			try {
				// A failure here or in openConnection is caught and leaves networkUp false, so the
				// call returns false below.
				this.setTimeOutMethod.invoke(this.connectionInstance,
						new Object[]
						{ Integer.valueOf(40) });

				this.networkUp = ((Boolean) this.openConnectionMethod.invoke(
						this.connectionInstance, new Object[]
						{ this.context, Integer.valueOf(this.apnTable.getApnId(apnId)) }))
						.booleanValue();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		logger.debug("networking  mNetworkUp -->" + this.networkUp);

		if (!this.networkUp) {
			this.connected = false;
			return false;
		}

		// Poll until the connection reports open or the timeout passes
		final long pollStart = System.currentTimeMillis();
		try {
			// Checks about every 50 ms for up to 40000 ms, roughly 800 checks; the sleep follows
			// each check, so even an immediate success waits 50 ms. For example, a connection that
			// opens on the third check returns after about 150 ms. An exception such as an
			// interrupt ends the loop with the last value read.
			while (System.currentTimeMillis() - pollStart < 40000L) {
				this.networkUp = ((Boolean) this.connectionOpenedMethod
						.invoke(this.connectionInstance, new Object[0]))
						.booleanValue();
				Thread.sleep(50L);

				if (this.networkUp) {
					break;
				}
			}

		} catch (final Exception e) {
			;
		}
		logger.debug("networking  open result -->" + this.networkUp);

		// Failing to read the interface name is only logged; the call still returns true.
		if (this.networkUp) {
			this.connected = true;
			try {
				this.netInterface = ((String) this.interfaceNameMethod2
						.invoke(this.connectionInstance, new Object[0]));
				logger.debug("Globe.netInterface - > " + this.netInterface);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return this.networkUp;
	}

	@Override
	public final void disconnect()
	{
		super.disconnect();

		this.networkUp = false;
		this.currentType = -1;

		// connectionInstance is kept but every Method reference is cleared, so later connectById
		// or reset calls fail inside their try blocks.
		this.connectionClass = null;
		this.setTimeOutMethod = null;
		this.openConnectionMethod = null;
		this.interfaceNameMethod2 = null;
		this.connectionOpenedMethod = null;
		this.closeConnectionMethod = null;
	}

	@Override
	public final void reset()
	{
		// Closes the connection only if it reports open; the flags are cleared even when that
		// check throws.
		super.reset();
		try {
			if (((Boolean) this.connectionOpenedMethod.invoke(
					this.connectionInstance, new Object[0])).booleanValue()) {
				this.closeConnectionMethod.invoke(this.connectionInstance,
						new Object[0]);

				logger.debug("connection will be closed");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		this.connected = false;
		this.networkUp = false;
		this.currentType = -1;
	}
}
