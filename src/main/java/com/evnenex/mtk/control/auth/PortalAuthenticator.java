/*
 * Signs in to a captive-portal Wi-Fi network over HTTP. It probes a verification site and follows
 * portal redirects found in hidden inputs, script or XML until a page with the login-request tag
 * appears. It then posts credentials merged with that page's form fields, and later posts the form
 * returned on success to log out. Outcomes are read from pipe-separated tags in responses and
 * reported to the host as named events, with the latest error kept for takeLastErrorCode.
 * formParams carries state between steps: login fills it from the guide page and refills it from
 * the success page, and logout consumes it, so logout relies on an earlier successful login. The
 * cancelled flag lets another thread stop login between steps.
 */
package com.evnenex.mtk.control.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dalretra.android.GameActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * CMCC WLAN Portal认证处理.
 */
public final class PortalAuthenticator {
	/** Protocol prefix of tags in portal response pages. */
	private final String protocolPrefix = "cmcccs";

	/** tag of login request. */
	private final String loginReqTag = "login_req";

	/** tag of login response. */
	private final String loginResTag = "login_res";

	/** tag of applypwd response. */
	private final String applypwdResTag = "applypwd_res";

	/** tag of logout response. */
	private final String offlineResTag = "offline_res";
	
	/** url used to verify connection validity. */
	private final String baiduUrl = "http://www.baidu.com";

	/** host of verification site. */
	private final String baiduHost = "www.baidu.com";

	/** last error code. */
	private int lastErrorCode = -1;

	/**
	 * One client serves every step. Each step reads getResponse and getLastUrl straight after its
	 * own request, so those values always belong to the most recent call.
	 */
	private PortalHttpClient httpClient;
	/**
	 * Receives string event names. login, logout and applyPassword post one event on every return
	 * path except login's three direct returns on cancellation.
	 */
	private CmccLoginHost callback;
	
	/**
	 * map of form parameters extract from Guide page. key is parameter name, value is parameter value,
	 * 'action' key stands for form action. 
	 */
	private Map formParams = new HashMap();
	
	/** default URL of portal. */
	private final String defaultPortalUrl = "https://221.176.1.140/wlan/index.php";
	
	/** login action URL. */
	private String loginUrl = defaultPortalUrl;

	/** logout action URL. */
	private String logoutUrl = defaultPortalUrl;

	/** tag of Portal URL in Guide page.  e.g. <input name="portalurl" value="https://m.yahoo.com/;"></input> */
	private final String portalUrlKey = "portalurl";
	
	/** name of ac parameter in url query, portal url is concatenated as portalUrl?wlanacname=xxx&wlanuserip=ddd.ddd.ddd.ddd */
	private String acNameKey = "wlanacname";

	/** name of ip parameter in url query, portal url is concatenated as portalUrl?wlanacname=xxx&wlanuserip=ddd.ddd.ddd.ddd */
	private String userIpKey = "wlanuserip";

	/** parameter name of username in authentication request post data. */
	private String userParam = "USER";
	
	/** parameter name of password in authentication request post data. */
	private String pwdParam = "PWD";
	
	/** parameter name of authentication type in authentication request post data. */
	private String pwdTypeParam = "pwdtype";
	
	/** authentication type value in authentication request post data, like 1, 2, etc. */
	private int pwdType = 1;
	
	/** parameter name of identify authentication type in authentication request post data. */
	private String authenKey = "authen";

	/** identify authentication type value in authentication request post data, like 1, 2, etc. */
	private int authenValue = 1;
	
	/** parameter name of language type in authentication request post data. */
	private String languageTypeKey = "languagetype";

	/** language type value in authentication request post data, like zh_CN */
	private String languageValue = "zh_CN";
	
	/** name of Login form in Guide page. */
	private final String loginFormName = "loginform";
	
	/** parameter name of action type in applypwd request url. */
	private String actionTypeKey = "actiontype";
	
	/** retry count when request Guide page, Login page(contains Logout page) failed. default is 3 count. */
	private int maxRetries = 3;
	
	/** cancelled in iteration. */
	private Boolean cancelled = false;
	
	/** the last login success time. */
	private String loginTime;
	
	/** the last logout success time. */
	private String logoutTime;
	
	/** Wifi manager. */
	private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    
    /**
     * Set by each constructor call, so getInstance returns the most recently created
     * authenticator, or null before any exists.
     */
    public static PortalAuthenticator instance=null;

	/**
	 * Construct PortalAuthenticator instance.
	 */
	public PortalAuthenticator(CmccLoginHost callback) {
		this.callback = callback;
		instance=this;
		httpClient = new PortalHttpClient();
		// Both system services come from the static activity context, which must already be set
		// when this constructor runs.
		wifiManager = (WifiManager) GameActivity.activityContext.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) GameActivity.activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	
	/**
	 * check whether already logined.  check URL and response at first.
	 * @param lastUrl	last Url after http head redirection.
	 * @param response	http response page.
	 * @return  true if already logined, false if not logined.
	 */
	private static boolean isAlreadyLoggedIn(String lastUrl, String response) {
		// Online means the last URL reported by the client equals the verification host, ignoring
		// case, and the body mentions that host. A portal that intercepts the probe ends on a
		// different URL and fails the first test.
		boolean isLogined = false;
		
		// first check whether already logined or not.
		if ("www.baidu.com".equalsIgnoreCase(lastUrl)) {  
			if (response.indexOf("www.baidu.com") >= 0) {
				Log.i("AnthenPortal", "Already loginned!~");
				PortalUtil.writeLog("Already loginned!~");
				isLogined = true;
			}
		}
		return isLogined;
	}
	public static PortalAuthenticator getInstance() {
		return instance;
		
	}
	/**
	 * Remove all comment blank (<!-- -->) in html string.
	 * @param html		html string.
	 * @return   html string contains no comments.
	 */
	private static String stripComments(String html) {
		// Strip html comment sub-string: '<!-- ... -->'
		String[] chunks = html.split("<!--");
		// Splitting on the opening marker leaves every later chunk starting inside a comment, and
		// only the text after its first closing marker is kept. Example: 'a<!--x-->b' splits into
		// 'a' and 'x-->b', giving 'ab'. A chunk with no closing marker, or whose marker ends the
		// chunk, is appended whole.
		StringBuffer sb = new StringBuffer();
		for (String lv : chunks) {
			int end = lv.indexOf("-->");
			if (end < 0 || (end + "-->".length()) >= lv.length()) {
				sb.append(lv);
			} else {
				sb.append(lv.substring(end + "-->".length()));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Extract inputs' value from html string.  e.g. <input name="URL" value="" />.
	 * @param html		html string.
	 * @return  map contains inputs' name-value pairs, input name is key, value of input is map value,
	 * 			  empty if there is no input.
	 */
	private static Map extractInputValues(String html) {
		Parser parser;
		Map params = new HashMap();

		// The whole page is lowercased before parsing, so both the names and the values in the
		// returned map are lowercase, and callers must look keys up in lowercase.
		parser = Parser.createParser(html.toLowerCase(), "gb2312");
		
		// InputTag filter, like <input ... />
		NodeClassFilter inputFilter = new NodeClassFilter(InputTag.class);
		NodeList inputList;
		try {
			inputList = parser.extractAllNodesThatMatch(inputFilter);
			for (int i = 0; i < inputList.size(); i++) {
				String value = null;
				String name = null;
				InputTag inputTag = (InputTag) inputList.elementAt(i);
				name = inputTag.getAttribute("name");
				value = inputTag.getAttribute("value");
				// Inputs that lack either attribute are skipped. A repeated name keeps the last
				// value seen.
				if (name != null && value != null) {
					params.put(name.trim(), value.trim());
				}
			}
		} catch (ParserException e) {
			// A parse error is only printed, and the map comes back empty.
			e.printStackTrace();
		}
		return params;
	}


	/**
	 * Extract action and inputs of the named form into form parameters.
	 */
	private boolean loadLoginForm(String response, String formName) {
		Parser parser;
		NodeList formList;
		boolean ok = false;
		
		// Comments are removed first, so a commented-out form with the same name cannot be picked.
		response = stripComments(response);
		parser = Parser.createParser(response, "gb2312");
		NodeClassFilter filter = new FormNameFilter(this, formName);
		try {
			formList = parser.parse(filter);
			if (formList != null && formList.size() > 0) {
				FormTag formTag = (FormTag)formList.elementAt(0);
				// formParams is cleared only once a matching form is found. A failed lookup leaves
				// the previous parameters untouched, and only the first matching form is used.
				formParams.clear();
				
				// The action is stored under the reserved key 'action', which login and logout
				// remove before they build the post body.
				String action = formTag.getFormLocation();
				if (action != null & action.trim().length() > 0) {
					formParams.put("action", action.trim());
				}

				NodeList inputTags = formTag.getFormInputs();
				for (int i = 0; i < inputTags.size(); i++) {
					InputTag inputTag = (InputTag)inputTags.elementAt(i);
					String name = inputTag.getAttribute("name");
					String value = inputTag.getAttribute("value");
					if (name == null || value == null) {
						continue;
					}
					formParams.put(name.trim(), value.trim());
				}
				// Succeeds whenever the named form exists, even if it has no usable inputs.
				ok = true;
			}
		} catch (ParserException e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * parse error code from response string with specified tag.
	 * @param tag	tag string, has contains a separator( '|' ), he code is between tag and next '|' separator.
	 * @param response	response string contains the tag.
	 * @return error code, -1 if can not parse it.
	 */
	private static int parseErrorCode(String tag, String response) {
		// Returns the number between the tag and the next pipe. Example: tag 'p|login_res' and
		// response 'p|login_res|0|' give '0', then 0. With no pipe after the code, or text that is
		// not an integer, the result is -1. Callers only call it after finding the tag in the
		// response.
		int index = 0;
		if (!tag.endsWith("|")) {
			tag = tag + "|";
		}
		index = response.indexOf(tag);
		String code = response.substring(index + tag.length());
		int separator = code.indexOf("|");
		int errorCode = -1;
		if (separator != -1) {
			code = code.substring(0, separator);
			try {
				errorCode = Integer.valueOf(code);
			} catch (NumberFormatException e) {
				errorCode = -1;
				Log.i("AuthenPortal", "Invalid response code: " + code);
				PortalUtil.writeLog("Invalid response code: " + code);
			}
		}
		return errorCode;
	}

	private static String encodeParam(String value) {
		try {
			// Form-encodes the value in the GB2312 charset. If that charset is unavailable, the
			// raw value is returned unchanged.
			return URLEncoder.encode(value, "gb2312");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private boolean isCancelled() {
		synchronized (cancelled) {
			return cancelled;
		}
	}
	
	public final String getLoginTime() {
		return loginTime;
	}

	public final void setPwdType(int pwdType) {
		// Only 1 and 2 are kept, and any other value becomes 1. Type 2 adds the authen and
		// language fields to the login post.
		if (pwdType != 1 && pwdType != 2) {
			pwdType = 1;
		}
		this.pwdType = pwdType;
	}
	public final void setCallback(CmccLoginHost callback) {
		this.callback=callback;
	}
	
	public final boolean applyPassword(String phoneNumber) {
		boolean result = false;

		// The number must be exactly eleven digits. Otherwise code 1000 is recorded and no request
		// is sent.
		Pattern pattern = Pattern.compile("^[0-9]{11}$");
		boolean match = pattern.matcher(phoneNumber).find();
		if (!match) {
			lastErrorCode = 1000;
			callback.postEvent("onApplypwdError");
			return false;
		}

		// The phone number goes into the query string under the same parameter name that login
		// uses for the username.
		String guideUrl = "http://211.138.105.17:8080/g3wlan.do?" + actionTypeKey + "=APPLYPWD&" + userParam + "="
				+ phoneNumber;
		Log.i("AuthenPortal", " applypwd request :" + guideUrl);
		PortalUtil.writeLog(" applypwd request :" + guideUrl);
		boolean ok = false;
	
		if (httpClient.request(guideUrl)) {
			ok = true;
		} else {
			ok = false;
			// 10001 marks a failed request and 10002 a response without the applypwd tag. Both are
			// kept apart from the portal's own codes.
			lastErrorCode = 10001;
		}
		if (!ok) {
			callback.postEvent("onApplypwdError");
			return false;
		}
		String response = httpClient.getResponse();
		Log.i("AuthenPortal", "autopassword response:\r\n" + response);
		PortalUtil.writeLog("autopassword response:\r\n" + response);
		String tag = protocolPrefix + "|" + applypwdResTag;
		// A code of 0 means success. Any other parsed value, including -1 for an unreadable code,
		// becomes the last error.
		if (tag != null && response.indexOf(tag) != -1) {
			int error = parseErrorCode(tag, response);
			if (error != 0) {
				PortalUtil.writeLog("applypwd failed! error code: " + error);
				lastErrorCode = error;
				ok = false;
			} else {
				ok = true;
			}
		} else {
			Log.i("AuthenPortal", "Invalid applypwd response.");
			PortalUtil.writeLog("Invalid applypwd response.");
			ok = false;
			lastErrorCode = 10002;
		}

		if (!ok) {
			Log.i("AuthenPortal", "Invalid applypwd Response!");
			PortalUtil.writeLog("Invalid applypwd Response!");
			callback.postEvent("onApplypwdError");
			return false;
		}else{
			callback.postEvent("onApplypwdSuccess");
			return true;
		}
		
	}
	public final boolean login(String username, String password) {
		boolean ok = false;
		// Login is attempted only on a connected Wi-Fi network whose SSID is one of the portal
		// names checked by PortalUtil.
		if (!PortalUtil.isConnectedToCmcc(connectivityManager, wifiManager)) {
			Log.i("AuthenPortal", "is not connected to cmcc.");
			PortalUtil.writeLog("is not connected to cmcc.");
			callback.postEvent("onNotConnetedCMCC");
			return false;
		}
		
		if (isCancelled()) {
			Log.i("AuthenPortal", "cancelled before requestGuidePage.");
			PortalUtil.writeLog("cancelled before requestGuidePage.");
			return false;
		}

		{	// 获取Guide页面(即认证页面)
			// Makes up to maxRetries fetches of the verification URL, and the first success ends
			// the loop. Running out of retries records the network error code, while cancelling
			// leaves the code as it was. Both paths report onInvalidWlan.
			for (int i = 0; ; i++) {
				if (i >= maxRetries) {
					lastErrorCode = ErrorMessages.networkErrorCode;
					break;
				}
				if (isCancelled()) {
					PortalUtil.writeLog("cancelled in requestGuidePage.");
					break;
				}
				if (httpClient.get(baiduUrl)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				Log.i("AuthenPortal", "Fail to get Guide Page html!");
				PortalUtil.writeLog("Fail to get Guide Page html!");
				callback.postEvent("onInvalidWlan");
				return false;
			}
		}

		// 获取认证参数
		{
			if (isCancelled()) {
				Log.i("AuthenPortal", "cancelled before processGuideData.");
				PortalUtil.writeLog("cancelled before processGuideData.");
				return false;
			}
			
			// If the probe reached the verification site directly, no portal is in the way.
			// Success is reported without sending credentials, and loginTime is not updated.
			if (isAlreadyLoggedIn(httpClient.getLastUrl(), httpClient.getResponse())) {
				Log.i("AnthenPortal", "Already loginned!~");
				PortalUtil.writeLog("Already loginned!~");
				callback.postEvent("onLoginedCMCC");
				return true;
			}
			
			String response = httpClient.getResponse();
			ok = false;

			// Each pass either finds the login-request tag and parses the login form, or extracts
			// a redirect URL and fetches it, replacing response. There is no hop limit: the loop
			// ends only on the tag, a missing redirect, a failed fetch or cancellation.
			while (true) { // as long as redirect occurs, continue to repeat the loop.
				Log.i("AuthenPortal", "guide response:\r\n" + response);
				PortalUtil.writeLog("guide response:\r\n" + response);

				String tag = protocolPrefix + "|" + loginReqTag;
				if (tag != null && response.indexOf(tag) != -1) {
					// ok takes loadLoginForm's result, so a tagged page that lacks the named form
					// still fails.
					ok = loadLoginForm(response, loginFormName);
					break;
				}
			
				String redirectUrl = null;  // redirect url(script window.location.href) after parsed.
				String guideData = stripComments(response);

				{
					String portalUrl = null;  // portal url after parsed.

					// portal url may like this:
					//   <input name="portalurl" value="..." />
					Map params = extractInputValues(guideData);
					if (params.size() > 0) {
						String AC = (String) params.get(portalUrlKey);
						String NAS = (String) params.get(acNameKey);
						String IP = (String) params.get(userIpKey);
						if (AC != null && AC.length() > 0
									&& NAS != null && NAS.length() > 0
									&& IP != null && IP.length() > 0) {
							StringBuffer buffer = new StringBuffer(AC);
							buffer.append("?");
							buffer.append(acNameKey).append("=").append(NAS);
							buffer.append("&");
							buffer.append(userIpKey).append("=").append(IP);
							portalUrl = buffer.toString();
						}
					}
					if (portalUrl != null) {
						redirectUrl = portalUrl;
					}
				}
				if (redirectUrl == null) {
					// redirect url is in javascript:
					//   window.location.href = "...?wlanacname=xxx&wlanuserip=ddd.ddd.ddd.ddd"
					String WINDOW_LOCATION_HREF = "window.location.href";
					int index = guideData.indexOf(WINDOW_LOCATION_HREF);
					String URL = null;
					if (index != -1) {
						String equalValue = guideData.substring(index + WINDOW_LOCATION_HREF.length());
						index = equalValue.indexOf("=");
						if (index != -1 && index < equalValue.length() - 1) {
							String value = equalValue.substring(index + 1).trim();

							if (value.length() > 0) {
								int start = 0;
								int end = -1;
								if (value.startsWith("\"")) {  // url string like "xxxx", get text between two ".
									start = 1;
									end = value.indexOf("\"", start);
								} else {
									end = value.indexOf(";", start);
								}
								if (end > start) {
									URL = value.substring(start, end);
								}
							}
						}
					}
					if (URL != null) {
						redirectUrl = URL;
					}
				}
				// Last fallback is the text between the first nexturl open and close tags. The
				// tags are found case-insensitively, but the URL keeps its original case.
				if (redirectUrl == null) {
					// redirect url is in XML:
					//     <nexturl>...?wlanacname=xxx&wlanuserip=ddd.ddd.ddd.ddd</nexturl>
					String URL = null;
					int start = guideData.toLowerCase().indexOf("<nexturl>");
					int end = guideData.toLowerCase().indexOf("</nexturl>");
					if (start != -1 && end != -1) {
						URL = guideData.substring(start + "<nexturl>".length(), end);
					}
					if (URL != null) {
						redirectUrl = URL;
					}
				}
				// A blank redirect counts as none and ends the loop with failure.
				if (redirectUrl != null && redirectUrl.trim().length() > 0) {
					if (isCancelled()) {
						PortalUtil.writeLog("cancelled before send redirect request in processRedirectData.");
						break;
					}
					Log.i("AuthenPortal", "redirect url is:" + redirectUrl);
					if (httpClient.get(redirectUrl)) {
						response = httpClient.getResponse();
					} else {
						// A failed redirect fetch is not retried and records the network error
						// code.
						ok = false;
						lastErrorCode = ErrorMessages.networkErrorCode;
						break;
					}
				} else {
					ok = false;
					break;
				}
			}
		}

		if (!ok) {
			Log.i("AnthenPortal", "Fail to get Guide Parameters from Guide page!~");
			PortalUtil.writeLog("Fail to get Guide Parameters from Guide page!~");
			callback.postEvent("onInvalidCMCC");
			return false;
		}

		// 发送认证请求
		{
			if (isCancelled()) {
				Log.i("AuthenPortal", "cancelled before requestAuth.");
				PortalUtil.writeLog("cancelled before requestAuth.");
				return false;
			}
			
			// The login URL may be changed by the form action.
			// Remove the action from form parameter list.
			StringBuffer postData = new StringBuffer();
			
			// Removing 'action' updates loginUrl and also keeps the action out of the post body.
			// If the form had no action, loginUrl keeps its previous value.
			String myloginUrl = (String)formParams.remove("action");
			if (myloginUrl != null && myloginUrl.trim().length() > 0) {
				loginUrl = myloginUrl.trim();
			}
			
			// The scheme of the final URL decides whether the post is sent over HTTPS.
			boolean enableHttps = loginUrl.startsWith("https");
			
			// The caller's credentials and the password type are written first and encoded. Form
			// fields with the same names are skipped below, so the caller's values are the ones
			// sent.
			String encodedPassword = encodeParam(password);
			postData.append(userParam + "=" + encodeParam(username));
			postData.append("&" + pwdParam + "=" + encodedPassword);
			postData.append("&" + pwdTypeParam + "=" + pwdType);
			if (pwdType == 2) {
				postData.append("&" + authenKey + "=" + authenValue);
				postData.append("&" + languageTypeKey + "=" + languageValue);
			}
			
			Set keys = formParams.keySet();
			for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
				String name = (String) iter.next();
				if (userParam.equals(name) || pwdParam.equals(name) || pwdTypeParam.equals(name)) {
					continue;
				}
				if (pwdType == 2 && (authenKey.equals(name) || languageTypeKey.equals(name))) {
					continue;
				}
				String value = (String) formParams.get(name);
				
				// Form values are appended exactly as parsed, without encoding.
				postData.append("&" + name + "=" + value);
			}
			// the password is not written to logs
			String loggedData = postData.toString().replace("&" + pwdParam + "=" + encodedPassword, "&" + pwdParam + "=******");
			Log.i("AuthenPortal", "login request: " + loginUrl + "?" + loggedData);
			PortalUtil.writeLog("login request: " + loginUrl + "?" + loggedData);
			ok = false;
			for (int i = 0; ; i++) {
				if (i >= maxRetries) {
					lastErrorCode = ErrorMessages.networkErrorCode;
					break;
				}
				if (isCancelled()) {
					PortalUtil.writeLog("cancelled before send login request in requestAuth.");
					break;
				}
				// Uses the same retry pattern as the probe: up to maxRetries posts, stopping early
				// on success or cancellation.
				if (httpClient.post(enableHttps, loginUrl, postData.toString())) {
					ok = true;
					break;
				}
			}

			if (!ok) {
				Log.i("AuthenPortal", "Fail to request Portal authentication!");
				PortalUtil.writeLog("Fail to request Portal authentication!");
				callback.postEvent("onLoginCMCCError");
				return false;
			}

			String response = httpClient.getResponse();
			Log.i("AuthenPortal", "login response:\r\n" + response);
			PortalUtil.writeLog("login response:\r\n" + response);
			
			String tag = protocolPrefix + "|" + loginResTag;
			// Success requires the login-response tag with code 0. A nonzero code becomes the last
			// error.
			if (tag != null && response.indexOf(tag) != -1) {
				int error = parseErrorCode(tag, response);
				if (error != 0) {
					PortalUtil.writeLog("Login failed! error code: " + error);
					lastErrorCode = error;
					ok = false;
				} else {
					String html = response;
					// The success page is expected to carry a form of the same name, which becomes
					// the logout form. If it is missing, formParams still holds the guide form
					// without its action, and login still succeeds.
					if (!loadLoginForm(html, loginFormName)) {
						Log.i("AuthenPortal", "extract logout params failed.");
						PortalUtil.writeLog("extract logout params failed.");
					}
					ok = true;
				}
			} else {
				Log.i("AuthenPortal", "Invalid Login response.");
				PortalUtil.writeLog("Invalid Login response.");
				ok = false;
				// A response without the tag is recorded as a network error.
				lastErrorCode = ErrorMessages.networkErrorCode;
			}

			if (!ok) {
				Log.i("AuthenPortal", "Invalid Login Response!");
				PortalUtil.writeLog("Invalid Login Response!");
				callback.postEvent("onLoginCMCCError");
				return false;
			}
		}
		// Cancellation after authentication is only logged. The portal has already accepted the
		// credentials, so success is still reported.
		if (isCancelled()) {	// 认证已完成
			// cancelled is true, but the authentication has done.
			Log.i("AuthenPortal", "cancelled after login success, ignore!");
			PortalUtil.writeLog("cancelled after login success, ignore!");
		}
		loginTime = PortalUtil.currentTimestamp();
		callback.postEvent("onLoginedCMCC");
		return ok;
	}
	public final String getLogoutTime() {
		return logoutTime;
	}
	
	public final boolean logout() {
		boolean ok = true;
		StringBuffer postData = new StringBuffer();
		
		// Consumes the action stored by the last successful loadLoginForm call. If none is left,
		// the previous logoutUrl is reused, which starts as the default portal URL.
		String myLogoutUrl = (String)formParams.remove("action");
		if (myLogoutUrl != null && myLogoutUrl.trim().length() > 0) {
			logoutUrl = myLogoutUrl.trim();
		}
		
		boolean enableHttps = logoutUrl.startsWith("https");
		
		// Joins every remaining form field as name=value with '&' between them, unencoded, in the
		// map's iteration order. With no fields the body is empty.
		Iterator iter = formParams.keySet().iterator();
		if (iter.hasNext()) {
			String name = (String) iter.next();
			String value = (String) formParams.get(name);
			postData.append(name + "=" + value);
			while (iter.hasNext()) {
				name = (String) iter.next();
				value = (String) formParams.get(name);
				postData.append("&" + name + "=" + value);
			}
		}
		
		Log.i("AuthenPortal", "logout request: " + logoutUrl + "?" + postData);
		PortalUtil.writeLog("logout request: " + logoutUrl + "?" + postData);
		ok = false;
		// Retries up to maxRetries times, and unlike login it never checks the cancel flag.
		for (int i = 0; ; i++) {
			if (i >= maxRetries) {
				lastErrorCode = ErrorMessages.networkErrorCode;
				break;
			}
			if (httpClient.post(enableHttps, logoutUrl, postData.toString())) {
				ok = true;
				break;
			}
		}
		if (!ok) {
			Log.i("AuthenPortal", "Fail to logout request!");
			PortalUtil.writeLog("Fail to logout request!");
			callback.postEvent("onLogoutCMCCError");
			return false;
		}

		String response = httpClient.getResponse();
		Log.i("AuthenPortal", "logout response:\r\n" + response);
		PortalUtil.writeLog("logout response:\r\n" + response);
		
		String tag = protocolPrefix + "|" + offlineResTag;
		if (tag != null && response.indexOf(tag) != -1) {
			int error = parseErrorCode(tag, response);
			if (error != 0) {
				PortalUtil.writeLog("Logout failed! error code: " + error);
				lastErrorCode = error;
				ok = false;
			} else {
				ok = true;
			}
		} else {
			Log.i("AuthenPortal", "Invalid Login response.");
			PortalUtil.writeLog("Invalid Login response.");
			ok = false;
		}
		if(ok) {
			logoutTime = PortalUtil.currentTimestamp();
			callback.postEvent("onLogoutCMCC");
			
		} else {
			callback.postEvent("onLogoutCMCCError");
		}
		return ok;
	}
	public final void cancel() {
		synchronized (cancelled) {
			// Nothing in this class resets the flag. After a cancel, every later login on this
			// instance returns false at its first check.
			cancelled = true;
		}
	}
	public final int takeLastErrorCode() {
		// take last error code.
		int ret = lastErrorCode;
		// Reading resets the code to -1, so each error is reported only once.
		lastErrorCode = -1;
		return ret;
	}
	/**
	 * Check whether already online, i.e. the verification site is reached without portal redirection.
	 *
	 * @return true if online, false otherwise.
	 */
	public final boolean isOnline() {
		boolean isOnline = false;
		// Only a failed request is retried. The first response received decides the result and
		// ends the loop.
		for (int i = 0; i < maxRetries; i++) {
			if (httpClient.get(baiduUrl)) {
				String response = httpClient.getResponse();
				String lastUrl = httpClient.getLastUrl();
				if (response != null && lastUrl != null) {
					if (isAlreadyLoggedIn(lastUrl, response)) {
						isOnline = true;
					}
				}
				break;
			}
		}
		return isOnline;
	}
}
