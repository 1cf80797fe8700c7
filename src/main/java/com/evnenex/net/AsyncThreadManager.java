/*
 * Keeps a pool of at most five NetHandler workers and the per-worker timeouts that watch them.
 * Every change to the pool goes through one synchronized command method, so creating, removing,
 * clearing and timeout posting never interleave. obtainThread hands out the least busy worker, or
 * a new one while slots remain. Each new worker gets this manager as its TaskListener, and its
 * scheduleTimeout and cancelTimeout calls post a delayed message on the main-looper
 * TimeoutHandler, keyed by the worker's hashCode.
 */
package com.evnenex.net;

import android.os.Looper;
import com.evnenex.config.Logger;

/**
 * @description 线程池，管理多线程异步。
 */
public final class AsyncThreadManager implements TaskListener
{
    private Logger log = Logger.forTag("NetHandlerHelper");
    private NetHandler[] threads = null;
    /**
     * Sizes the worker array here and again on every clear. The first threadCount slots always
     * hold live workers and the rest are null.
     */
    private int maxThreads = 5;
    private int threadCount = 0;
    private int threadSeq = 0;
    private TimeoutHandler handler;
	/**
	 * setTimeout clamps the delay into the range between minTimeout and maxTimeout, in
	 * milliseconds.
	 */
	private final int maxTimeout = 120000;
	private final int minTimeout = 30000;

	/**
	 * Package-visible so that TimeoutHandler.postTimeout can use it as the delay of every timeout
	 * message.
	 */
	long timeout = maxTimeout;

	public AsyncThreadManager()
    {
        // Bound to the main looper, so expired timeouts are handled on the main thread.
        this.handler = new TimeoutHandler(this, Looper.getMainLooper());
        this.threads = new NetHandler[this.maxThreads];
    }

    /**
     * 处理各种命令，包括清空，移除，创建等
     */
    private synchronized NetHandler handleCommand(NetHandler task, byte cmd)
    {
        // The bits are tested in the order 1, 2, 4, 8, and only the first set bit is acted on, so
        // a value of 3 clears the pool and removes nothing.
        if ((cmd & 0x1) == 1)
        {
            for (int i = 0; i < this.threadCount; i++) {
                // Pending timeout messages are dropped before each worker is released, so none
                // fires later for a worker that has left the pool.
                this.handler.removeMessages(this.threads[i].hashCode());
                this.threads[i].release();
            }
            this.threads = new NetHandler[this.maxThreads];
            this.threadCount = 0;
            this.log.debug("Clear asynchrozied thread");
        }
        else if ((cmd & 0x2) == 2)
        {
            int index = indexOf(task);
            if (index != -1)
            {
                this.handler.cancelTimeout(task);

                // Shifts later entries left to keep the live slots packed. For example, with
                // threadCount 3 and index 0, slots 1 and 2 move to 0 and 1, and slot 2 is nulled.
                System.arraycopy(this.threads, index + 1, this.threads, index, this.threadCount - (index + 1));
                this.threads[(--this.threadCount)] = null;

                this.log.debug("remove asynchrozied thread: " + task.toString());
            }
        }
        else if ((cmd & 0x4) == 4)
        {
            // Only workers still in the pool get a timeout posted.
            if (indexOf(task) != -1) {
                this.handler.postTimeout(task);
            }
        }
        else if ((cmd & 0x8) == 8) {
            task = null;
            // Folds over the workers: each pickLessBusy call receives the best candidate so far,
            // starting from null.
            for (int i = 0; i < this.threadCount; i++) {
                task = this.threads[i].pickLessBusy(task);
            }
            // Creates a worker only while a slot is free and there is no candidate or the
            // candidate is not idle. With an empty pool one is always created, and with a full
            // pool a busy worker is returned.
            if ((this.threadCount < this.threads.length) && ((task == null) || (!task.isIdle())))
            {
                task = NetHandler.createChild();
                this.threads[(this.threadCount++)] = task;

                task.setCallback(this);
                // threadSeq is never reset by clear, so tags keep counting up across clears.
                task.setTag("AsynNetHanlder" + ++this.threadSeq);

                this.log.debug("create asynchrozied thread: " + task.toString());
            }
            return task;
        }
        return null;
    }

    /**
     * 检查当前启动的线程
     */
    private int indexOf(NetHandler task)
    {
        for (int i = 0; i < this.threadCount; i++) {
            if (this.threads[i].equals(task)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获得当前的线程数，最多5个
     */
    public final int getThreadCount()
    {
        return this.threadCount;
    }


	/**
	 * Example: 10000 becomes 30000 and 200000 becomes 120000. The value only affects timeouts
	 * posted after this call.
	 */
	public final void setTimeout(int timeout) {
		if(timeout > maxTimeout) {
			timeout = maxTimeout;
		} 
		if(timeout < minTimeout) {
			timeout = minTimeout;
		}
		this.timeout = timeout;
	}

    /**
     * 设置超时
     */
	@Override
	public final void scheduleTimeout(NetHandler task)
    {
        handleCommand(task, (byte)4);
    }

    /**
     * 得到一个可用线程，用于数据的请求。最多5个
     */
    public final NetHandler obtainThread() {
        return handleCommand(null, (byte)8);
    }

    /**
     * 按索引获取线程
     */
    public final NetHandler getThread(int index) {
        // Indexes at or beyond threadCount give null.
        return index < this.threadCount ? this.threads[index] : null;
    }

    /**
     * 与scheduleTimeout相同，重新开始超时计时
     */
    @Override
    public final void cancelTimeout(NetHandler task) {
        handleCommand(task, (byte)4);
    }

    /**
     * 清空线程池
     */
    public final void clear() {
        handleCommand(null, (byte)1);
    }
}
