/*
 * Static lookup from numeric portal result codes to Chinese user-facing messages, built once in
 * the static initializer. Two tables are filled, and getMessage reads loginMessages.
 */
package com.evnenex.mtk.control.auth;

import java.util.HashMap;
import java.util.Map;

public final class ErrorMessages {

	/**
	 * The maps take this value as a key when the class initializes, so reassigning the field later
	 * does not re-key them.
	 */
	public static int networkErrorCode = 888;
	
	/**
	 * Raw maps whose int keys are autoboxed to Integer; getMessage boxes its argument the same
	 * way, so lookups match by value.
	 */
	private static Map loginMessages = new HashMap();
	private static Map logoutMessages = new HashMap();

	static {
		loginMessages.put(-1, "登录失败！");
		
		loginMessages.put(1, "用户未注册该业务！");
		loginMessages.put(2, "用户当前处于非正常状态！");
		loginMessages.put(3, "用户密码错误！");
		
		loginMessages.put(7, "用户IP地址不匹配！");
		loginMessages.put(8, "AC名称不匹配！");
		loginMessages.put(15, "用户认证被拒绝！");
		loginMessages.put(17, "同一用户正在认证中！");
		loginMessages.put(26, "用户与在线用户名不一致！");
		loginMessages.put(40, "用户免认证到期或者失败！");
		loginMessages.put(55, "同一用户在线中！");
		
		loginMessages.put(105, "登录失败，请联系10086！");
		loginMessages.put(106, "认证前踢同一用户下线失败，请联系10086！");
		loginMessages.put(99, "异常错误，请联系10086。");
		loginMessages.put(networkErrorCode, "登录失败！网络连接失败！");
		
		loginMessages.put(1000, "请输入有效的11位手机号码！");
		loginMessages.put(999, "获取动态密码异常，请联系10086！");
		loginMessages.put(10000, "获取动态密码失败！");
		loginMessages.put(10001, "访问动态密码接口异常！");
		loginMessages.put(10002, "动态密码返回数据无状态码！");
		
		logoutMessages.put(-1, "下线失败！CMCC将在无任何网络访问的情况下，15分钟后自动断开。");
		logoutMessages.put(7, "下线失败！用户IP地址不匹配。");
		logoutMessages.put(9, "下线失败！AC名称不匹配。");
		logoutMessages.put(11, "下线失败！已经超过剩余时长，自动下线。");
		logoutMessages.put(18, "下线失败！下线被拒绝。");
		logoutMessages.put(99, "下线失败！异常错误，请联系10086。");
		logoutMessages.put(networkErrorCode,
				"下线失败！CMCC将在无任何网络访问的情况下，15分钟后自动断开。");
	}

	// Unknown codes fall back to the generic error text (code 99)
	public static String getMessage(int errorCode) {
		// Example: getMessage(42) finds no entry, switches to 99 and returns that text, while
		// getMessage(888) returns the network-failure login message.
		if (loginMessages.get(errorCode) == null) {
			errorCode = 99;
		}

		return (String) loginMessages.get(errorCode);
	}

}
