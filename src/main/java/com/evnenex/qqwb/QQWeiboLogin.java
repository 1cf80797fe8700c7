/*
 * Bridges the helper and the OAuth web view: it passes the OAuthV2 object from its own intent to
 * the web view, started for result with request code 1818. It then hands whatever result comes
 * back to WeiboLoginHelper.onLoginResult and finishes.
 */
package com.evnenex.qqwb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evnenex.core.GameConfig;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

/**
 * 该callback只做Activity转换，
 * 不参与业务逻辑处理
 */
public class QQWeiboLogin extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		WeiboLoginHelper.onLoginResult(requestCode,resultCode,data);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainView();
	}

	private void setMainView() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(GameConfig.allowRetry){
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);}
	    try{
	    	Bundle extras = getIntent().getExtras();
	    	OAuthV2 oauth = (OAuthV2) extras.getSerializable("oauth");
			Intent intent = new Intent(this, OAuthV2AuthorizeWebView.class);
			intent.putExtra("oauth", oauth);
			startActivityForResult(intent, 1818);
	    }catch(Exception ex){
	    	 // If the extras are missing or the web view cannot start, result code 0 is reported
	    	 // directly, which clears the helper's pending flag and posts onQQWBLoginFailed.
	    	 onActivityResult(1818,0,null);
	    }
	}
}
