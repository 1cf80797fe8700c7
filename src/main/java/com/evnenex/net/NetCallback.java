/*
 * Callbacks through which a NetHandler reports a request's start, its data, its finish or an
 * error, plus a pause notice.
 */
package com.evnenex.net;

/**
 * 网络状态回调
 *
 */
public abstract interface NetCallback
{
	/**
	 * 数据获取后返回
	 */
public abstract void onTaskData(byte[] data, NetHandler task);
/**
 * 请求开始
 */
public abstract void onTaskStart(NetHandler task);
/**
 * 请求完成
 */
public abstract void onTaskFinish(NetHandler task);
/**
 * 错误
 */
public abstract void onTaskError(NetHandler task);

public abstract void onPause();
}
