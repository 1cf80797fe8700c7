package app.apn;

/**
 * <p>
 * Description:连接控制器抽象接口<br>
 * </p>
 */
public interface ConnectionController
{
	/**
	 * 连接到指定APN服务器
	 * @param connectInfo 连接信息
	 * @return 是否连接成功
	 */
	public boolean connectWith(ConnectInfo connectInfo);

	/**
	 * Takes only an APN name, unlike connectWith, which takes a full ConnectInfo.
	 */
	public boolean connectWithApn(String apnName);
	
	/**
	 * 设置网络状态回调
	 * @param stateCallback 状态回调
	 */
	public void setStateCallback(StateCallback stateCallback);


	/**
	 * 获取当前已连接的APN信息
	 * @return 连接信息
	 */
	public ConnectInfo getConnectInfo();

	/**
	 * 是否已连接
	 * @return 是否已连接
	 */
	public boolean isConnected();

	/**
	 * 是否正在连接中
	 * @return 是否正在连接中
	 */
	public boolean isConnecting();

	/**
	 * 释放资源
	 */
	public void release();

	/**
	 * Carries no parameters, so it acts on the controller's current connection state.
	 */
	public void connect();
	public void disconnect();

}
