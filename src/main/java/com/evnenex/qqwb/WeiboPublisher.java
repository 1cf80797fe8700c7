/*
 * Starts a PostThread, silently skipping the post when both content and picture path are null or
 * the client is null.
 */
package com.evnenex.qqwb;

import com.tencent.weibo.oauthv2.OAuthV2;

final public class WeiboPublisher {
	/**
	 * 发布文字+图片微博
	 */
	public static void publish(OAuthV2 client,String content,String picfile,ResponseCallback callback)
	{
		if(content==null&&picfile==null) return;
		if(client==null) return;
		new PostThread(picfile,client,content,callback).start();
	}
}
