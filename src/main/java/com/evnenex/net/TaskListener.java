/*
 * Timeout hooks that a pooled NetHandler calls on its pool.
 */
package com.evnenex.net;

/**
 * @description 记录网络状态，回传给线程池
 */
public interface TaskListener
{
	void scheduleTimeout(NetHandler netHandler);
	void cancelTimeout(NetHandler netHandler);
}
