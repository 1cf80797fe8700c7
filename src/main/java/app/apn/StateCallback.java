package app.apn;

/**
 * <p>
 * Description:状态回调<br>
 * </p>
 */
public interface StateCallback {
	/**
	 * 连接成功时的回调
	 */
	public abstract void onSuccess();
	/**
	 * 连接失败时的回调
	 */
	public abstract void onFailure();
}
