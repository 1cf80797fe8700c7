/*
 * Carries the details of one connection request: operator, a numeric connection type, a proxy
 * flag, two ApnEntry records and two APN names. All are public and default to null, 0 or false.
 */
package app.apn;

/**
 * <p>
 * Description:用于连接apn的数据结构<br>
 * </p>
 */
public final class ConnectInfo
{

	/**
	 * 运营商标识
	 */
	public String operator = null;

	/**
	 * APN类型
	 */
	public int connectType;


	/**
	 * 是否使用代理
	 */
	public boolean isProxy;


	/**
	 * APN节点的基本信息
	 */
	public ApnEntry node = null;

	/**
	 * 指定“个性化”APN信息
	 */
	public ApnEntry nodeForPhoneNumber = null;



	/**
	 * 要联网的APN名称
	 */
	public String apnName = null;

	/**
	 * 要联网的“个性化”APN名称
	 */
	public String apnNameForAccPhoneNumber = null;


	@Override
	public final String toString()
	{
		// Fields are joined as name=value separated by '|'. Null fields print as 'null', and the
		// entries use ApnEntry.toString.
		return (new StringBuilder("operator=")).append(operator).append("|").append("connectType=").append(connectType).append("|").append("isProxy=").append(isProxy).append("|").append("node=").append(node).append("|").append("nodeForPhoneNumber=").append(nodeForPhoneNumber).append("|").append("apnName=").append(apnName).append("|").append("apnNameForAccPhoneNumber=").append(apnNameForAccPhoneNumber).toString();
	}
}
