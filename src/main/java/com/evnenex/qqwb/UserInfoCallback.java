/*
 * Parses the user-info response: on ret 0 the data object is stored as a string in the helper's
 * userInfoJson, where getUserInfo later returns it, and onQQWBGetInfoSuccess is posted. Otherwise
 * msg is logged and onQQWBGetInfoFailed is posted, and a JSON parse error fires no event.
 */
package com.evnenex.qqwb;

import android.util.Log;

import com.evnenex.mtk.EventManager;

import org.json.JSONException;
import org.json.JSONObject;

final class UserInfoCallback implements ResponseCallback {
	@Override
	public final void onResponse(String jsonData){
		 try {
            JSONObject jsonObj = new JSONObject(jsonData);
            int ret = jsonObj.getInt("ret");
            String um = jsonObj.getString("msg");
            if(ret==0){
            	final JSONObject data = jsonObj.getJSONObject("data");
            	if(data!=null){
            	   if(WeiboLoginHelper.instance!=null) WeiboLoginHelper.instance.userInfoJson=data.toString();
            	   EventManager.postEvent("onQQWBGetInfoSuccess");
            	   Log.i("MCM_Logger",WeiboLoginHelper.instance.userInfoJson);
            	}
            } else {
            	Log.i("MCM_Logger","GET User info failed, msg: "+um);
            	EventManager.postEvent("onQQWBGetInfoFailed");
            }
		 } catch(JSONException e) {
			 e.printStackTrace();
		 }
		 return;
	}
}
