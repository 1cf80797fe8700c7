/*
 * A listener with four methods: a timeout signal and three change notifications, each receiving
 * the Intent that reported the change.
 */
package app.apn;

import android.content.Intent;

/**
 * <p>
 * Description:网络状态变化侦听接口<br>
 * </p>
 */
public interface ConnectionListener {
	public abstract void onTimeout();

	public abstract void onServiceStateChanged(Intent intent);

	public abstract void onDataStateChanged(Intent intent);

	public abstract void onConnectionChanged(Intent intent);
}
