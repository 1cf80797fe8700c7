/*
 * Sends a Weibo post on its own thread, either as text alone or, when a picture path is given, as
 * text plus that file. The JSON response goes to the supplied callback, any exception posts
 * onQQWBShareFailed, and the API connection is shut down in either case.
 */
package com.evnenex.qqwb;

import com.evnenex.mtk.EventManager;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;

final class PostThread extends Thread {
  final String picPath;
  final OAuthV2 oauth;
  final String content;
  final ResponseCallback callback;
  PostThread(final String filename,final OAuthV2 oauth,final String content,final ResponseCallback callback){
	  this.picPath=filename;
	  this.oauth=oauth;
	  this.content=content;
	  this.callback=callback;
  }
  /**
	 * 异步处理，发布微博
	 */
	@Override
	public final void run(){
		TAPI tapi = new TAPI("2.a");
		try {
			String response = null;
			// A null path selects the text-only call; content may be null here when only a picture
			// is sent.
			if(picPath==null){
			   response = tapi.add(this.oauth, "json", this.content,"127.0.0.1");
			}else{
			   response = tapi.addPic(this.oauth,"json",this.content,"127.0.0.1",this.picPath);
			}
			// The callback runs on this worker thread; a request that throws posts the share's
			// failure event instead.
			callback.onResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
			EventManager.postEvent("onQQWBShareFailed");
		}
		tapi.shutdownConnection();
	}
}
