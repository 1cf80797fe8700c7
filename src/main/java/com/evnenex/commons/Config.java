/*
 * Collects client settings as public fields with default values: server host and ports, socket and
 * HTTP connection options, logging, screen and UI switches, and authorization parameters for
 * external login and sharing services. Only LANGUAGE is static and so is shared by every instance;
 * all other settings belong to each Config object. Nothing here loads or validates values, so
 * other code reads and assigns the fields directly.
 */
package com.evnenex.commons;

public class Config {
	public final static String LANGUAGE_CN =    "";
	public final static String LANGUAGE_DE =    "";
	public final static String LANGUAGE_EN =    "";
	public final static String LANGUAGE_IT =    "";
	public final static String LANGUAGE_JP =    "";
	public final static String LANGUAGE_PT =    "";
	public final static String LANGUAGE_RU =    "";
	public final static String LANGUAGE_SP =    "";
	

	/**
	 * Mutable, unlike the final language constants above, and starts out as the LANGUAGE_CN
	 * constant; because it is static, assigning it through any instance changes it for all.
	 */
	public static String LANGUAGE = Config.LANGUAGE_CN;

	// Socket服务器地址
	public String cfgConnectionHost = "";
	
	// Socket服务器端口
	public int cfgSocketPort = 9001;
	// HTTP服务器通讯端口
	public int cfgHttpPort = 9003;
	
	// Socket连接是否有自适应处理
	public boolean cfgConnectionAutoDetected = false;
	
	// 连接方式。默认为http方式。
		public String cfgConnectType = "http";
		
	// Socket消息头部是否声明大小。
	public boolean cfgSocketHeadDeclare = false;
	// HTTP请求是否采用代理方式
	public boolean cfgHttpByProxy = false;
	// 代理地址
	public String cfgHttpProxyAddress = "";
	// 最长屏蔽时间。
	public int  cfgMaxMuteTime = 24*60*60*1000;
	// 调用HTTP方式刷新游戏时间的时间值
	public int cfgHttpRefreshTime = 24*60*60*1000;
	// Socket读取数据是否阻塞等待。
	public Boolean cfgSocketReadBlock = null;
	// 闪屏图片的名称。
	public String cfgFlashScreenName = "logo.jpg";
	// 版本名
	public String cfgPublishVersion = "1.0.3";
	// 渠道名称
	public String cfgPublishChanner = "";
	// 指定的运营商
	public String cfgAssignedMobile = "none";
	// 是否启用手机自动取号方式获取手机号码
	public boolean cfgGetPhoneNumber = false;
	// 获取号码url
	public String cfgGetNumberUrl = "";
	// 日志输出级别
	public int cfgRootLogger = 4;
	// 是否使用NIO ByteBuffer进行读取
	public boolean cfgUseNIO = false;
	// 是否以弹出层对话框的方式显示提示信息
	public boolean cfgShowTip = false;
	// 是否打印日志
	public boolean cfgPrintLog = false;
	// 当前设备型号。
	public String cfgPlayerPhoneModel = "";
	
	// 屏幕宽、高。
	public int cfgScreenWidth = -1;
	/**
	 * Width and height both start at -1, outside any real pixel size, until other code assigns
	 * them.
	 */
	public int cfgScreenHeight = -1;
	/**
	 * Declared long, unlike the int time values above; 10 * 60 * 1000 is 600000.
	 */
	public long cfgNotifyRefreshTime = 10 * 60 * 1000;
	// 是否需要使用系统的AlertDialog
	public boolean cfgNeedSysAlertDialog = true;
	// 是否全屏
	public boolean cfgIsFullScreen = false;
	// 是否开启内存输入法
	public boolean cfgOpenInputMemory = false;
	// 是否显示流量提示
	public boolean cfgShowPackageNotify = false;
	// 是否显示网络切换提示
	public boolean cfgShowNetchangeNotify = false;
	// 是否使用默认的apn参数。
	public boolean cfgUseDefaultApn = true;
	// 用户未回应次数设置
	public int cfgUserUnrespond = 10;
	// 是否cmcc优先
	public boolean cfgCmccPrefered = false;
	// 是否有实体按键。默认为false。
	public boolean cfgHasPhysicalKeyboard = false;
	// 通知消息读取url地址
	public String cfgNotifyMsgUrl = "";
	// 是否请求位置信息
	public boolean cfgRequestLocation = false;
	// 是否创建游戏快捷方式
	public String cfgCreateShortCut = "none";
	// 是否保持屏幕常亮
	public boolean cfgKeepScreenOn = true;
	// 退出时是否关闭短信中心
	public boolean cfgCloseCmccOnExit = true;
	// 是否使用位置服务
	public boolean cfgUseLbs = false;
	
	
	// 获取QQ授权页面时传递appid参数。
	public String cfgQQAuthAppID = null;
	// 获取QQ授权页面时传递redirect参数。
	public String cfgQQAuthRedirectURI = null;
	
	// 获取QQ微博应用授权。
	public String cfgQQWeiboAppKey = "";
	/**
	 * The secret and redirect URL default to empty strings, while the matching fields below
	 * default to null, so a check for an unset value must differ between the two groups.
	 */
	public String cfgQQWeiboAppSecret = "";
	public String cfgQQWeiboRedirectURL = "";
	
	
	// 获取新浪微博授权页面参数。
	public String cfgSinaWeiboAppKey = null;
	public String cfgSinaWeiboAppSecret = null;
	public String cfgSinaWeiboRedirectURI = null;
	
	// 微信公众号的appid。
	public String cfgWeixinAppID = null;
	
}
