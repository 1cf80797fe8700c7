package com.evnenex.qqwb;

import com.evnenex.mtk.EventManager;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Fetches user info off the main thread and passes the raw JSON to the callback.
 */
final class UserInfoThread extends Thread {
  final OAuthV2 oauth;
  final ResponseCallback callback;
  UserInfoThread(final OAuthV2 oauth,final ResponseCallback callback){
	  this.oauth=oauth;
	  this.callback=callback;
  }
  @Override
  public final void run(){
	 UserAPI userAPI = new UserAPI("2.a");
     try {
          String response = userAPI.info(this.oauth, "json");
          // The callback runs on this worker thread; a request that throws posts the failure event
          // instead.
          callback.onResponse(response);
       } catch (Exception e) {
            e.printStackTrace();
            EventManager.postEvent("onQQWBGetInfoFailed");
       }
       // Runs after both success and failure, because the exception is caught above.
       userAPI.shutdownConnection();
  }
}
