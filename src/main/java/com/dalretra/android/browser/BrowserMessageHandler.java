/*
 * Acts on messages from the embedded browser according to the InitNetFinish flag in their bundle.
 * With the flag false, it shows the progress dialog and sends a message. The "indirect" type goes
 * through the main canvas's sendSms: the default text is sent as MMS when the content type is
 * "mms", and otherwise a details prompt with the current URL is sent. Any other type sends that
 * prompt through the game canvas's sendMessage. With the flag true, it loads the current or home
 * page and shows a loading title.
 */
package com.dalretra.android.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.mtk.GameBridge;

final class BrowserMessageHandler extends Handler
{
	final EmbedBrowser browser;
	
	BrowserMessageHandler(EmbedBrowser embedbrowser)
	{
		super();
		this.browser = embedbrowser;
	}
	public final void handleMessage(Message msg)
	{	
		Bundle data = msg.getData();
		if (data != null){
			// getBoolean returns false for a missing key, so a bundle without the flag takes the
			// sending branch.
			Boolean InitfinishCall=	data.getBoolean("InitNetFinish");
			if ((InitfinishCall == null)||(!InitfinishCall)){ 
				
				if(!browser.progressDialog.isShowing()){
					browser.progressDialog.show(); 
				}

				String type = data.getString("MMS_SEND_TYPE");
				String addrlist = data.getString("MMS_CONTENT_ADDR");
				data.getString("MMS_CONTENT_ATTACHURI");
				String messageType = data.getString("MMS_CONTENT_TYPE");
				if(type.equals("indirect"))
				{
					if(messageType.equals("mms")){
						MainCanvas mainCanvas = GameMidlet.getMainCanvas();
						String sText = EmbedBrowser.defaultText;
						browser.webView.getTitle();

						mainCanvas.sendSms(addrlist, sText, true);		
					}
					else
					{
						String sText = "详细信息请登录:" + browser.currentUrl;
						EmbedBrowser.logger.debug(sText);
						MainCanvas mainCanvas = GameMidlet.getMainCanvas();
						browser.webView.getTitle();
						mainCanvas.sendSms(addrlist, sText, false);	
					}
				}
				else
				{
					try {
						String sText = "详细信息请登录:" + browser.currentUrl;
						EmbedBrowser.logger.debug(sText);
						GameBridge myCanvas = GameMidlet.getMainCanvas().gameCanvas;
						myCanvas.sendMessage(sText,addrlist);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Only this branch dismisses the dialog opened above, and it does so
						// whether or not sending throws.
						browser.progressDialog.dismiss();
					}
				}
			}
			else{ //browser
				if(browser.currentUrl == null){
					browser.loadUrl(browser.homeUrl);
				}
				else{
					browser.loadUrl(browser.currentUrl);
				}

				browser.titleView.setText("加载中...");

				browser.webView.requestFocus();	
			}
		}
	}
	
}
