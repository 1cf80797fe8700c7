/*
 * Parses the response to an image share started after login: ret 0 logs the new post's id and
 * posts onQQWBShareSuccess, and any other ret logs msg and errcode and posts onQQWBShareFailed.
 * The response is dropped when no helper instance exists, and malformed JSON only prints a stack
 * trace, so no event fires.
 */
package com.evnenex.qqwb;

import android.util.Log;

import com.evnenex.mtk.EventManager;

import org.json.JSONException;
import org.json.JSONObject;

final class ShareResultCallback implements ResponseCallback {
	@Override
	public final void onResponse(String jsonData){
		 if(WeiboLoginHelper.instance==null) return;
		 final WeiboLoginHelper helper=WeiboLoginHelper.instance;
		 try {
            JSONObject root = new JSONObject(jsonData);
            int ret = root.getInt("ret");
            String um = root.getString("msg");
            if(ret==0){
            	final JSONObject jsonObj = root.getJSONObject("data");
              if(jsonObj!=null){
            	  Log.i("MCM_Logger","share weibo success, id: "+jsonObj.getString("id"));
              }
              EventManager.postEvent("onQQWBShareSuccess");
            } else {
            	Log.i("MCM_Logger","GET User info failed, msg: "+um+", errorcode: "+root.getString("errcode"));
            	EventManager.postEvent("onQQWBShareFailed");
            }
		 } catch(JSONException e) {
			 e.printStackTrace();
		 }
	}
}
