package app.apn;

/**
 * <p>
 * Description:连接状态<br>
 * </p>
 */
public enum ConnectState {
	/**
	 * The states a connection can report, from connecting through suspended.
	 */
	CONNECTED, CONNECTING, DISCONNECTED, SUSPENDED;
}
