/*
 * Keeps one process-wide Weibo OAuth session: it builds an OAuthV2 client from GameConfig values,
 * restores a cached openid, token and expiry from shared preferences, and reports state through
 * EventManager events. Login, share, requestUserInfo and the getters each go through getInstance,
 * ensureInitialized and isTokenValid. When the token is missing or expired, login launches
 * QQWeiboLogin, and share and requestUserInfo also store a PendingAction. The login activity calls
 * back into onLoginResult, which caches the new token and runs the stored action. Shares and
 * user-info requests run on worker threads whose callbacks post the result events.
 */
package com.evnenex.qqwb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.EventManager;
import com.evnenex.config.PalmUtils;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;

import app.device.BitmapImage;

public final class WeiboLoginHelper {
	/**
	 * Read by the response callbacks, which drop results while it is null.
	 */
	static WeiboLoginHelper instance;
	private String accessToken;
	private String openid;
	/**
	 * Epoch milliseconds after which the token counts as expired; 0 when there is none.
	 */
	private long expireTime;
	
	private Context context;
	/**
	 * True only if all three GameConfig values were present when this instance was first
	 * initialized.
	 */
	private boolean ready;
	private boolean initialized;
	private OAuthV2 client;
	/**
	 * Set while the authorization activity is open so login does not open it twice; cleared by
	 * onLoginResult and on token expiry.
	 */
	private boolean loginPending;
	private PendingAction pendingAction;
	String userInfoJson;
	
	private WeiboLoginHelper(Context context){
		this.context=context;
	}
	
	/**
	 * Clears the session in memory only; the preferences cache stays, so the next instance
	 * restores a saved unexpired token.
	 */
	public static void reset(){
		if(instance!=null){
			instance.accessToken=null;
			instance.openid=null;
			instance.initialized=false;
			instance.context=null;
			instance.pendingAction=null;
			instance.userInfoJson=null;
			instance.client=null;
		}
		instance=null;
	}
	
	public static void onLoginResult(int requestCode, int resultCode, Intent data){
		// If no instance exists yet, the result is ignored.
		WeiboLoginHelper helper=instance;
		if(helper!=null){
			helper.loginPending = false;
			// Only request code 1818 with result code 2 counts; any other result, including the 0
			// sent by QQWeiboLogin on error, falls through to onQQWBLoginFailed.
			if(requestCode==1818&&resultCode==2) {
				boolean haveResult=false;
				helper.client = (OAuthV2) data.getExtras().getSerializable("oauth");
				if(helper.client != null ) {
					if(helper.client.getStatus() == 0 ) { // success
						// expires_in is in seconds and ten are kept as a margin, so 3600 gives an
						// expiry 3,590,000 ms from now.
						long expires_in = Long.valueOf(helper.client.getExpiresIn());
						if(expires_in > 0) {
							// cached expire time and client info
							helper.expireTime = System.currentTimeMillis() + (expires_in-10)*1000;
							helper.openid = helper.client.getOpenid();
							helper.accessToken = helper.client.getAccessToken();
							// The cache is written only when both values are present; haveResult
							// is set either way, so the login still succeeds for this session.
							if(helper.accessToken!=null&&helper.openid!=null){
								SharedPreferences prefs=helper.context.getSharedPreferences("_qqwb_login_cache", 0);
								Editor ed=prefs.edit();
								ed.putString("_qqwb_login_cache_openid", helper.openid);
								ed.putString("_qqwb_login_cache_accesstoken", helper.accessToken);
								ed.putLong("_qqwb_login_cache_expire", helper.expireTime);
								ed.commit();
							}
							haveResult=true;
						}
					} 
				}
				// 授权成功
				if(haveResult) {
					EventManager.postEvent("onQQWBLoginSuccess");
					// The pending action is cleared after it runs, so a later successful login
					// does not replay it.
					if(helper.pendingAction!=null)
					switch(helper.pendingAction.kind){
					case 0: requestUserInfo(helper.context); break;
					case 1: if(helper.pendingAction.media==null)
						 share(helper.context,helper.pendingAction.text,helper.pendingAction.extra);
						 else{
						  	// The image branch checks the session again, writes the bitmap to a
						  	// file named qqweiboshare plus the current time and posts it with
						  	// ShareResultCallback; if no file is written, nothing is posted and no
						  	// event fires.
						  	Context context=helper.context;
		                    String text = helper.pendingAction.text;
		                    BitmapImage img = helper.pendingAction.media;
		                    if(context==null) break;
		                    WeiboLoginHelper helper_;
		                    helper_=getInstance(context);
		        			helper_.ensureInitialized();
		        			if(!helper_.ready) break;
		        			boolean hasLogined=helper_.isTokenValid();
		        			if(!hasLogined){
		        				WeiboLoginHelper.login(context);
		        				helper_.pendingAction=new PendingAction(1,text,null,img);
		        				break;
		        			}
		        			String filePath = PalmUtils.saveBitmapToFile(img,"qqweiboshare" + System.currentTimeMillis());
		        			if(filePath!=null){
		        			   WeiboPublisher.publish(helper_.client,text,filePath,new ShareResultCallback());
		        			}
						 }break;
					} // continue pending action
					helper.pendingAction=null;
					return;
				}
			}
			EventManager.postEvent("onQQWBLoginFailed");
		}
		// 授权失败
	}
	
	/**
	 * 进入授权流程，如果需要，显示授权UI
	 */
	public static boolean login(Context context){
		// Returns false only for a null context or missing configuration; true means success was
		// posted or authorization is under way.
		if(context==null) return false;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return false;
		boolean hasLogined=helper.isTokenValid(); 
		if(hasLogined) {
			EventManager.postEvent("onQQWBLoginSuccess");
			return true;
		}
		// 已经在登录授权中，不应重复弹出
		if(helper.loginPending) return true;
		try {
			Intent intent = new Intent(context, QQWeiboLogin.class);
			intent.putExtra("oauth", helper.client);
			context.startActivity(intent);
			// The flag is set only once startActivity returns, so a failed launch leaves it false
			// and posts the failure event instead.
			helper.loginPending = true;
		} catch (Exception e) {
			e.printStackTrace();
			helper.loginPending = false;
			EventManager.postEvent("onQQWBLoginFailed");
		}
		return true;
	}

	/**
	 * 分享某段文字QQ微博，要求用户已经授权，否则会提前弹出授权UI
	 */
	public static boolean share(Context context,String text,String picfile){
		if(context==null) return false;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return false;
		boolean hasLogined=helper.isTokenValid();
		// Without a valid token the text and path become a kind 1 action that runs after a
		// successful login; true is returned though nothing was posted yet.
		if(!hasLogined){
			login(context);
			helper.pendingAction=new PendingAction(1,text,picfile,null);
			return true;
		}
		WeiboPublisher.publish(helper.client,text,picfile,new ShareTextCallback());
		return true;
	}
	
	public static String getOpenid(Context context){
		if(context==null) return null;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return null;
		boolean hasLogined=helper.isTokenValid(); 
		if(!hasLogined) return null;
		return helper.openid;
	}
	
	public static String getAccessToken(Context context){
		if(context==null) return null;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return null;
		boolean hasLogined=helper.isTokenValid(); 
		if(!hasLogined) return null;
		return helper.accessToken;
	}
	
	/**
	 * Runs once per instance: initialized is set before the config check, so missing values keep
	 * ready false until reset or a new Context creates another instance.
	 */
	private void ensureInitialized(){
		if(initialized) return;
		initialized=true;
		if(GameConfig.regionCode==null||GameConfig.channelId==null||GameConfig.messageBody==null){
			ready=false; return;
		}else{
			ready=true;
		}
		client = new OAuthV2(GameConfig.messageBody);
		client.setClientId(GameConfig.regionCode);
		client.setClientSecret(GameConfig.channelId);
		OAuthV2Client.getQHttpClient().shutdownConnection();
		
		SharedPreferences prefs=context.getSharedPreferences("_qqwb_login_cache", 0);
		String openid=prefs.getString("_qqwb_login_cache_openid", null);
		String accessToken=null;
		long exptime=0;
		if(openid!=null){
			 accessToken=prefs.getString("_qqwb_login_cache_accesstoken", null);
			 if(accessToken!=null){
				 exptime=prefs.getLong("_qqwb_login_cache_expire", 0);
				 // An expired cache is wiped from preferences; the openid stays in memory, but
				 // isTokenValid fails without a token.
				 if(System.currentTimeMillis()>=exptime){
					  Editor ed=prefs.edit();
					  ed.clear(); ed.commit();
                      accessToken=null; exptime=0;  
				 }
			 }
		}
		this.accessToken=accessToken;
		this.openid=openid;
		this.expireTime=exptime;
		client.setAccessToken(accessToken); 
		client.setOpenid(openid);
	}

	public static String getUserInfo(Context context){
		if(context==null) return null;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return null;
		boolean hasLogined=helper.isTokenValid();
		// Returns the profile stored by the last successful user-info request, only while the
		// token is valid; nothing is fetched here.
		return hasLogined? helper.userInfoJson : null;
	}
	
	/**
	 * Valid only with a client and both token and openid set before expireTime; on expiry it
	 * clears them and loginPending, so the next login opens the authorization UI again.
	 */
	private boolean isTokenValid(){
		if(client==null) return false;
		if(this.accessToken!=null&&this.openid!=null){
			if(System.currentTimeMillis()<this.expireTime){
			     return true;
			}
			this.accessToken=null;
			this.openid=null;
			this.expireTime=0;
			this.loginPending=false;
		}
		return false;
	}
	
	public static void requestUserInfo(Context context){
		if(context==null) return ;
		WeiboLoginHelper helper=getInstance(context);
		helper.ensureInitialized();
		if(!helper.ready) return ;
		boolean hasLogined=helper.isTokenValid();
		// Kind 0 makes onLoginResult repeat this request once the login succeeds.
		if(!hasLogined) {
			login(context);
			helper.pendingAction=new PendingAction(0,null,null,null);
			return;
		}
		OAuthV2 client=helper.client;
		ResponseCallback callback=new UserInfoCallback();
		if(client!=null) new UserInfoThread(client,callback).start();
	}
	
	/**
	 * A different Context replaces the instance with a fresh, uninitialized one, losing any
	 * pending action and fetched profile; a null Context is refused only when no instance exists
	 * yet.
	 */
	private static WeiboLoginHelper getInstance(Context ref){
		if(instance==null){
			if(ref==null) throw new NullPointerException("weibo login helper getInstace failed, need Context object!");
		    instance=new WeiboLoginHelper(ref);
		}else if(ref!=null&&ref!=instance.context){
			instance=new WeiboLoginHelper(ref);
		}
		return instance;
	}
}
