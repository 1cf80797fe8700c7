/*
 * Drives one network channel, either a TCP socket (connectType 1) or HTTP (connectType 2), and
 * relays received packets to a NetCallback listener. Socket connects are made by NetConnectThread,
 * while HTTP starts lazily on the first queued request. Outgoing data passes through sendQueue
 * under the lock monitor. The run loop, started once per connection and keyed by runCount,
 * receives data, drains the queue and paces itself with short sleeps. Timeouts and heartbeats are
 * messages on the main looper handled by NetMessageHandler, armed by startTimeout and resetTimer.
 * Child instances from createChild serve asynchronous HTTP requests from a pool and report back
 * through the main instance, which is their listener.
 */
package com.evnenex.net;

import android.os.Handler;
import android.os.Looper;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.GmlCodec;
import com.dalretra.android.GameActivity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 网络处理类，主要为Socket和Http两种连接方式
 */
public final class NetHandler implements NetCallback,Runnable {
	/**
	 * setTag replaces both the logger and the tag; the tag is also handed to each new connection
	 * or HTTP client for its own log.
	 */
	Logger log = Logger.forTag("NetHandler");
	
    /** 通信的tag */
    String tag = "";
    /** TCP连接 */
    Connection connection = null;
    AsyncHttpClient httpClient = null;
    private  HttpRequest httpRequest = null;

    String Address;                 //网络连接地址
    boolean connected = false;      //是否已连接 
    
    /**
     * Set by startConnect and cleared by the thread itself when it ends; disconnect uses it to
     * stop a connect in progress.
     */
    NetConnectThread connectThread = null; //连接线程

    /** 套接字连接尝试次数 */
    int connectCount;

    /**
     * In stream socket mode, true means the run loop itself sends one queued packet per pass.
     * False starts a DispatchThread, and sendData wakes a waiter on lock.
     */
    boolean queueMode = true;   //是否采用单线程模式

    int connectType = 1;          //连接类型  1：socket,2:http

    //缓存区
    Vector sendQueue = new Vector(); 
    /**
     * This is the packet or request taken from sendQueue and not yet finished; isIdle treats a
     * non-null value as busy.
     */
    Object item = null;           //当前发送队列的值

    /**
     * Stored in milliseconds, although setTimeout and the constructors take seconds.
     */
    int timeout;                        // 连接和响应超时时间,以毫秒为单位
    boolean timerOn = false;            // 连接通讯提示符
    /**
     * A live socket adds 2 while receiving and 4 while sending, so 6 means both are under way;
     * getStatus returns this raw value.
     */
    int connectStatus;                  // 连接状态(0:成功,-1:连接中,-2:中断)
    int maxConnectCount;                // 最大重连次数
    private int retryCount;             // http通讯重试次数
    /**
     * The retry phase lasts until one HTTP response arrives or three fail; disconnect turns it
     * back on.
     */
    private boolean proxyRetry = true;  // 是否允许重试
    long lastActiveTime;                // 上次通讯的时间
    private boolean bTimeOutScheduled = false;    // 通讯超时计时
    private boolean paused = false;               // 是否被暂停 

    /** 线程停止自增变量 */
    int runCount = 0;

    NetCallback listener = null;                  // 事件处理回调接口
    private TaskListener callback = null;         // 任务超时回调接口

    /**
     * True only for instances from createChild. These block between requests, and on disconnect
     * they wake their waiters instead of clearing global session state.
     */
    private boolean forChild = false;             // 联网通信类型标记
    MainCanvas netMonitor = null;                 // 主画布实例

    // http通讯用异步线程组合
    private AsyncThreadManager childrenGroup = null;

    // socket通讯数据分发线程
    private DispatchThread readThread = null;

    // 心跳重试次数
    int retryTimes = 0x00;
    
    /**
     * A zero-length array used only as a monitor guarding sendQueue, item and connectStatus, and
     * as the object a waiting sender is notified on.
     */
    final byte[] lock = new byte[0]; // 锁对象

    public static boolean asyncEnable = false;      // 是否启用异步Http
    
	/**
	 * Bound to the main looper, so timeout and heartbeat messages run on the UI thread, not on the
	 * network threads.
	 */
	Handler handler = new NetMessageHandler(this, Looper.getMainLooper());
	
    /**
     * 构造联网通信处理
     * @param address       连接地址
     * @param timeout       通讯超时时间（单位为：秒）
     * @param maxConnectNum 最大连接次数
     * @param listener      事件监听
     */
    private NetHandler(String address, int timeout, int maxConnectNum,
            NetCallback listener) {
        this.Address = address;
        this.maxConnectCount = maxConnectNum;
        this.listener = listener;
        this.setTimeout(timeout);
        // Starts disconnected; startConnect sets -1 and a successful connect sets 0.
        this.connectStatus = -2;
        this.netMonitor = GameMidlet.getMainCanvas();

    }

    /**
     * 用默认配置创建实例<br>
     * <li>	timeout	  ：	  50 秒
     * <li> maxConnect：     3 次
     */
    public NetHandler(String address, NetCallback listener) {
        // Defaults to a 50 s timeout and 3 connect attempts.
        this(address, 50, 3, listener);
    }

	@Override
	public final void onTaskData(byte targetData[], NetHandler targetNet) {
        // Because children are created with this instance as their listener, their data reaches
        // this instance's own listener through here.
        if (listener != null)
        	listener.onTaskData(targetData, targetNet);
    }

	@Override
	public final void onTaskFinish(NetHandler targetNet) {
	}

	@Override
	public final void onPause() {
	}

	@Override
	public final void onTaskStart(NetHandler targetNet) {
		targetNet.disconnect(false, false);
	}
	
	@Override
	public final void onTaskError(NetHandler targetNet) {
		// When this instance is a child's listener, a failing child is disconnected, which ends
		// its run loop and wakes it if it is waiting.
		targetNet.disconnect(false, false);
	}

    /**
     * 复制实例，并克隆部分连接配置属性
     */
	public final static NetHandler createChild() {
		// Settings are copied from the main canvas's handler. The timeout is divided by 1000
		// because the constructor expects seconds, e.g. 50000 ms goes back to 50.
		NetHandler base = com.evnenex.GameMidlet.getMainCanvas().getNetHandler();
        NetHandler child = new NetHandler(base.Address,
                base.timeout / 1000, base.maxConnectCount, base);
        child.connectType = base.connectType;
        child.forChild = true;
        child.queueMode = base.queueMode;
        return child;
    }

    /**
     * 启动异步Http线程
     * @param r Http一次请求需要的数据
     */
    private void startHttpRequest(ResponseData r) {
    	// The request is queued before any loop is started, so a loop started here finds it on its
    	// first pass.
    	synchronized(lock) {
	        sendQueue.addElement(r);
    	}
        // Only the first request after a disconnect builds the client and request and starts a
        // loop; later ones only queue. The request keeps the Address current when it was built,
        // until setAddress or disconnect.
        if (!connected) {
            log.debug("NetHandler Debug ->initHttp");
            if (httpClient == null) {
                httpClient = new AsyncHttpClient(this);
                httpClient.setLogTag(tag);
            }
            if(httpRequest==null){
                httpRequest = new HttpRequest(); 
                httpRequest.method = 1;
                httpRequest.setUrl(Address);
            }
            connected = true;
            runCount++;
            // Bumping runCount before the start retires any older loop whose captured key no
            // longer matches.
            new Thread(this).start();
        }
    }
    /**
     * 发送一段数据
     * @param dataToSend    待发送数据
     * @param len           待发送的长度
     */
    boolean sendBytes(byte dataToSend[], int len) {
        // Also false for every HTTP instance, since isSocketReady requires connectType 1.
        if (!isSocketReady()) { //连接还没有成功，不能发送数据
            log.debug("Socket is not available.");
            return false;
        }
        try {
            synchronized (lock) {
                // Adds 4 while sending: a connected 0 reads 4, or 6 if a receive is also under
                // way.
                connectStatus += 4;
            }
            // 发送数据
            connection.send(dataToSend, len);
            log.debug("Socket sent data " + len + " bytes.");
            netMonitor.logRunningTime();
            return true;
        } catch (Exception e) {
            synchronized (lock) {
                // A failure forces -2, and the finally block then leaves it alone, because it only
                // subtracts while the status is above -2.
                connectStatus = -2;
            }
            notifyError("NET_ABNORMITY");
            log.error("Socket send data failed.");
        } finally {
            // 重置发送状态标记
            synchronized (lock) {
                if (connectStatus > -2) {
                    connectStatus -= 4;
                }
            }
        }
        return false;
    }

    /**
     * 接收数据包
     * @return 接收到的数据包
     */
    private byte[] receiveSocket() {
    	byte[] data = null;
    	// Used only in stream mode; in NIO mode receiveSocketBatch reads instead, and this returns
    	// null without touching the status.
    	if (!isSocketReady()) {
    		return null;
    	}
    	// NIO模式下由receiveSocketBatch读取
        if (GameConfig.isRegistered) {
            return null;
        }
        try {
            synchronized (lock) {
                connectStatus += 2;
            }
            // The timeout is armed before the blocking receive, so a stalled read makes the
            // handler call onTimeout.
            startTimeout();
            data = connection.receive();
            // In queue mode the timer stays armed while the connection still holds buffered
            // packets, so the deadline also covers those.
            if (!queueMode || connection.getRemaining() == 0) {
                stopTimeout();
            }
        } catch (Exception e) {
            stopTimeout();
            synchronized (lock) {
                connectStatus = -2;
            }
            // An exception whose message is PACKAGE_ILLEGIMATE is reported under that name; any
            // other failure is reported as NET_ABNORMITY.
            if ("PACKAGE_ILLEGIMATE".equals(e.getMessage())) {
                notifyError("PACKAGE_ILLEGIMATE");
            } else {
                notifyError("NET_ABNORMITY");
            }
        } finally {
            //重置读标记
            synchronized (lock) {
                if (connectStatus > -2) {
                	connectStatus -= 2;
                }
            }
        }
        return data;
    }

    /**
     * 接收所有到达的数据包
     * @return 接收到的数据包数组
     */
    private byte[][] receiveSocketBatch() {
    	// Same status and timeout handling as receiveSocket, but it returns every packet that has
    	// arrived, and only in NIO mode.
    	byte[][] datas = null;
    	if (!isSocketReady()) {
    		return null;
    	}
    	// 仅NIO模式下批量读取
        if (!GameConfig.isRegistered) {
            return null;
        }
        try {
            synchronized (lock) {
                connectStatus += 2;
            }
            startTimeout();
            datas = connection.receiveAll();
            if (!queueMode || connection.getRemaining() == 0) {
                stopTimeout();
            }
        } catch (Exception e) {
            stopTimeout();
            synchronized (lock) {
                connectStatus = -2;
            }
            if ("PACKAGE_ILLEGIMATE".equals(e.getMessage())) {
                notifyError("PACKAGE_ILLEGIMATE");
            } else {
                notifyError("NET_ABNORMITY");
            }
        } finally {
            //重置读标记
            synchronized (lock) {
                if (connectStatus > -2) {
                	connectStatus -= 2;
                }
            }
        }
        return datas;
    }

    /**
     * 接收http数据包
     * @return 接收到的数据包
     */
    private byte[] receiveHttp(ResponseData r) {
        // Returns null on any failure, after stopping the timer and reporting NET_ABNORMITY.
        byte data[] = null;
        try {
            startTimeout();
            long start = System.currentTimeMillis();
            // The run loop passes null while httpClient still reports connected, and then the
            // stored request is left untouched.
            if (r != null) {
                httpRequest.body = r.data;
                // The headers map is reused and cleared for each request. Pairs with a null name
                // or value are skipped, and an error while copying keeps the headers copied so
                // far.
                if(r.table != null){
                    if( httpRequest.headers == null ){
                           httpRequest.headers = new Hashtable<String, String>();
                    }else{
                       httpRequest.headers.clear();
                    }
                    try{
                        int len = r.table.length;
                        for ( int i=0; i < len; i++ ) {
							if (r.table[i][0] != null && r.table[i][1] != null) {
								httpRequest.headers.put(r.table[i][0], r.table[i][1]);
							}
    					}
                    }catch(Exception e){}//! 数组越界会异常
                }
                netMonitor.logRunningTime();
                data = httpClient.sendAndReceive(httpRequest);
            } else {
                data = httpClient.sendAndReceive((HttpRequest) null);
            }
            log.debug("receiveHttpData use time: "
                    + (System.currentTimeMillis() - start) + ",Data len: "
                    + (data == null ? -1 : data.length));
            stopTimeout();
        } catch (Exception e) {
            stopTimeout();
            notifyError("NET_ABNORMITY");
        }
        return data;
    }

    /**
     * 通知通信异常
     * @param errorMessage 错误描述
     */
    void notifyError(String errorMessage) {
        // Does nothing without a listener; the text is only logged, and the listener receives just
        // this instance.
        if (listener != null) {
            NetCallback target = listener;
            log.error(errorMessage);
            target.onTaskError(this);
        }
    }

    /**
     * 联网停止处理
     * @param isCloseRMS    是否关闭RMS
     * @param isResetUser   是否重置用户
     */
    public final void disconnect(boolean isCloseRMS, boolean isResetUser) {
        // Clearing connected first makes the run loop end on its next check.
        connected = false;
        if (connectType == 1) {
            try {
                log.debug("...Socket cleanup");
                // Stops a connect in progress; that thread then closes the connection it opened
                // instead of installing it.
                if (connectThread != null && connectThread.isAlive()) {
                    connectThread.stopThread();
                }
                // In queue mode the remaining packets are sent synchronously while lock is held.
                // sendBytes drops each one if the socket is not ready.
                if (queueMode) {
                    synchronized(lock) {
                        while (sendQueue.size() > 0) {
                            item = sendQueue.elementAt(0);
                            sendQueue.removeElementAt(0);
                            sendBytes((byte[]) item,((byte[]) item).length);
                            item = null;
                        }
                    }
                } else if (readThread != null) {
                    readThread.stopRunning();
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                // In stream mode, a thread waiting on lock is woken so it can see the closed
                // state.
                if (!GameConfig.isRegistered) {
                    synchronized(lock) {
                        lock.notify();
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                GameActivity.printException(e);
            } finally {
                // The instance always ends at -2 with an empty queue, even if cleanup threw.
                connectStatus = -2;
                sendQueue.removeAllElements();
            }
        } else if (connectType == 2) {
            try {
                log.debug("...Http cleanup");
                if (httpClient != null) {
                    httpClient.close();
                    httpClient = null;
                }
                // Dropping the request makes the next startHttpRequest build a new one with the
                // current Address.
                httpRequest = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sendQueue.removeAllElements();
            }
        }
        if (timeout > 0) {
            timerOn = false;
            cancelTimeoutMessage();
        }
        // Pooled children are cleared together with their parent.
        if (childrenGroup != null) {
            childrenGroup.clear();
            childrenGroup = null;
        }
        // A child wakes its run loop in case it waits for work. The main instance instead resets
        // the shared codec pool and idle timer and, when asked, clears the session and the saved
        // buffer.
        if (forChild) {
            synchronized (this) {
                notifyAll();
            }
        } else {
            GmlCodec.clearComponentPool();
            netMonitor.resetIdleTimer();
            if (isResetUser) {
                GameConfig.lastUrl = null;           // 清空分配的session
            }
            if (isCloseRMS) {
                GameConfig.saveBuffer = null;  //清空RMS session
            }
        }
        // Counters are reset so the next startConnect begins at attempt 1 and generation 1, and
        // pending timeout and heartbeat messages are dropped.
        proxyRetry = true;
        lastActiveTime = 0x00;
        connectCount = 0x00;
        connectGeneration = 0x00;
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    /**
     * 发送数据包
     * @param content
     */
    public final void sendData(byte[] content) {
        // Without queue mode and without a ready socket, the packet is dropped. In queue mode it
        // is queued even before the socket is ready.
        if (!queueMode && !isSocketReady()) { //连接还没有成功，不能发送数据
            log.debug("Socket is not available.");
        } else if (content != null) {
            // In NIO mode the caller's thread sends at once, bypassing the queue.
            if (GameConfig.isRegistered) {
                sendBytes(content, content.length);
            } else {
                synchronized(lock) {
                    sendQueue.addElement(content);
                    if (!queueMode) {
                        // Wakes a sender waiting on lock; in queue mode the run loop picks items
                        // up by itself.
                        lock.notify();
                    }
                }
            }
        }
    }

    /**
     * 发送数据包（忽略空数据）
     * @param content 待发送数据
     */
    public final void postData(byte[] content) {
        if (content != null) {
            sendData(content);
        }
    }

    /**
     * 直接发送一个包类型的包
     * @param packType  包类型
     */
    public final void sendPackage(byte packType) {
        // A socket sends a header-only packet. HTTP sends a default request with session and
        // package type headers, but only when GameConfig.lastUrl holds a session.
        switch(this.connectType){
            case 1:
                sendData(GmlCodec.buildHeaderOnly(packType));
                break;
            case 2:
                if (GameConfig.lastUrl != null) {
                    ResponseData resp = new ResponseData();
                    resp.data = GmlCodec.buildDefaultRequest(packType);
                    resp.table = new String[2][2];
                    resp.table[0][0] = "_sys_session";
                    resp.table[0][1] = GameConfig.lastUrl;
                    resp.table[1][0] = "_sys_package_type";
                    resp.table[1][1] = String.valueOf(packType);
                    startHttpRequest(resp);
                }
                break;
        }
    }

    /**
     * 发送http数据包
     * @param r
     * @param asynch
     */
    public final void sendRequest(ResponseData r, boolean asynch) {
        // The request goes synchronous when async is not asked for, when this is itself a child,
        // when the canvas is offline, or when asyncEnable is off.
        if (!asynch || forChild || !this.netMonitor.netOnline || !asyncEnable) {
            startHttpRequest(r);
        } else {
            if (childrenGroup == null) {
                childrenGroup = new AsyncThreadManager(); // 初始化利用池
                // Children get twice this timeout, e.g. 50000 ms becomes 100000 ms.
                childrenGroup.setTimeout(timeout << 1);   // 超时时间放大为自己的2倍
            }
            NetHandler client = childrenGroup.obtainThread();
            client.startHttpRequest(r);              // 启动联网
            // notifyAll wakes the child if its run loop is waiting on its own monitor because its
            // queue was empty.
            synchronized (client) {
                client.notifyAll();
                Thread.yield();
            }
        }
    }

    /**
     * 设置任务超时回调
     * @param callback 回调接口
     */
    public final void setCallback(TaskListener callback) {
        this.callback = callback;
    }

    /**
     * 获取超时时间
     * @return 超时时间（毫秒）
     */
    public final int getTimeout() {
        return timeout;
    }
    
    final static int TIMEOUT_MESSAGE_WHAT = 1;
    final static int KEEPALIVE_MESSAGE_WHAT = 2;
    /**
     * 停止发送超时检测
     */
    public final void stopTimeout() {
        // A timeout of 0 or less disables the check, though setTimeout never stores less than
        // 5000.
        if (timeout > 0) {
            bTimeOutScheduled = false;
            cancelTimeoutMessage();
        }
    }
    
    /**
     * 开始发送超时检测
     */
    public final void startTimeout() {
    	if (timeout > 0) {
    		if (!this.timerOn) {
                timerOn = true;
            }
            // Only one timeout message is pending at a time, so calling again before stopTimeout
            // does not push the deadline back.
            if (!bTimeOutScheduled) {
            	bTimeOutScheduled = true;
                handler.sendMessageDelayed(handler.obtainMessage(TIMEOUT_MESSAGE_WHAT), timeout);
            }
    	}
    }
    
    /**
     * 设置超时时间
     * @param second 超时时间
     */
    public final void setTimeout(int second) {
        //!!!timeout单位为毫秒
    	if (second < 5) {
            // For example, 2 becomes 5, so the timeout is 5000 ms; children receive the same
            // seconds value.
            second = 5;
        }
        timeout = second * 1000;
        if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
            for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
            	childrenGroup.getThread(i).setTimeout(second);
            }
        }
    }
    private void cancelTimeoutMessage() {
    	handler.removeMessages(TIMEOUT_MESSAGE_WHAT);
	}

    /**
     * 重新连接
     */
    public final void reconnect() {
        // Only tears down, with both session flags set; it does not open a new connection itself.
        disconnect(true, true);
    }

	/**
     * 获取连接的状态
     * @return >=0表示连接正常(+2:正在接收,+4:正在发送) -1:连接中 -2:断开
     */
    public final int getStatus() {
    	// For HTTP, 0 means the client reports an open exchange, and anything else reads as -2.
    	switch (this.connectType) {
    	case 1 :
    		return connectStatus;
    	case 2 :
    		return (httpClient != null && httpClient.isConnected()) ? 0 : -2;
    	default :
    		return -2;
    	}
    }

    /**
     * 获取当前连接报告的状态值
     * @return 断开或没有连接时返回-1
     */
    public final int getQueueSize() {
    	// Returns -1 when disconnected; otherwise the connection's or client's own status value.
    	if (getStatus() == -2)
    		return -1;
    	
    	switch (this.connectType) {
    	case 1:
    		if (connection != null) {
    			return connection.getStatus();
    		}
    	case 2:
    		if (httpClient != null) {
    			return httpClient.getPackType();
    		}
    	}
    	return -1;
    }

    /**
     * 从本实例和另一实例中选出较空闲的一个
     * @param other 另一实例
     * @return 较空闲的实例
     */
    public final NetHandler pickLessBusy(NetHandler other) {
        // The shorter send queue wins. On a tie, a socket prefers status 0 (connected, neither
        // sending nor receiving), HTTP prefers a client not in an exchange, and last the lower
        // status wins. E.g. with equal queues and sockets at 4 and 0, the one at 0 is picked.
        if (other == null) {
            return this;
        }
        if (sendQueue.size() != other.sendQueue.size()) {
            return sendQueue.size() < other.sendQueue.size() ? this : other;
        }
        switch (connectType) {
            case 1:
                if (getStatus() == 0) {
                    return this;
                }
                if (other.getStatus() == 0) {
                    return other;
                }
                break;
            case 2:
                if (getStatus() != 0) {
                    return this;
                }
                if (other.getStatus() != 0) {
                    return other;
                }
                break;
        }
        return getStatus() < other.getStatus() ? this : other;
    }

    /**
     * 暂停联网线程（降低轮询频率）
     */
    public final void pause() {
        // Only the run loop's sleep changes, from 30 ms to 100 ms per pass; children follow the
        // same setting.
        paused = true;
        if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
            for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
            	childrenGroup.getThread(i).pause();
            }
        }
    }

    /**
     * 恢复联网线程执行
     */
    public final void resume() {
    	// Resuming counts as activity, so the HTTP heartbeat measures idle time from now.
    	lastActiveTime = System.currentTimeMillis();
        paused = false;
        if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
            for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
            	childrenGroup.getThread(i).resume();
            }
        }
    }

    /**
     * 切换连接类型：<br>
     * <li> 1: Socket 2: Http
     * @param type 连接类型
     */
    public final void setConnectType(int type) {
        // Children switch first. reconnect then tears this instance down by its old type, since
        // connectType is assigned only afterwards.
        if (this.connectType != type) {
            log.debug("ConnectType change form " + this.connectType + " to " + type);
            if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
                for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
                	childrenGroup.getThread(i).setConnectType(type);
                }
            }
            reconnect();       // 重新连接
        }
        connectType = type;
    }

    /**
     * 设置http请求的标志
     * @param flag 标志值
     */
    public final void setRequestFlag(boolean flag) {
        if (httpRequest != null) {
            httpRequest.useProxy = flag;
        }
        if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
            for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
            	childrenGroup.getThread(i).setRequestFlag(flag);
            }
        }
    }

    /**
     * 获取连接类型
     * @return 连接类型
     */
    public final int getConnectType() {
        return connectType;
    }

    /**
     * 检查联网线程是否被停止（或未启动）
     * @return true表示联网线程已停止
     */
    public final boolean isIdle() {
        // A disconnected instance counts as idle even if packets remain queued.
        return !connected || (sendQueue.size() == 0 && item == null);
    }
    /**
     * 设置实例的名字，日志的标志
     * @param name
     */
    public final void setTag(String name) {
        log = Logger.forTag(name);
        tag = name;
    }
    
	/**
     * 设置发送队列模式
     * @param qMode true表示按照发包的顺序正序依次发送数据
     */
	public final void setQueueMode(boolean qMode) {
		queueMode = qMode;
	}

    /**
     * 启动socket连接线程
     */
    public final void startConnect() {
        // Applies only to sockets; HTTP starts on its first request.
        if (connectType == 1) {
            if (connectThread != null && connectThread.isAlive()) {
                connectThread.stopThread();
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            connectStatus = -1;
            // Each start gets a new generation number, so any older connect thread still running
            // treats itself as superseded.
            connectThread = new NetConnectThread(this,this,++connectGeneration);
            connectThread.start();
        }
    }

    int connectGeneration=0;

    @Override
    public final String toString() {
        return tag.length() > 0 ? tag : "NetHandler";
    }


    /**
     * 返回socket连接是否可用<br>
     * 如果socket不正常,返回false
     * @return true表示连接正常
     */
    public final boolean isSocketReady() {
        return connectType != 1 ? false
                : (connectStatus >= 0 && connection != null);
    }

    /**
     * optional: 设置http代理服务器地址
     */
    public final void setSession(String oa){
       if(httpRequest != null){
          httpRequest.setProxyAddress(oa);//代理服务器地址
       }
       //异步模式的处理
       if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
           for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
        	   childrenGroup.getThread(i).setSession(oa);
           }
       }
    }

    /**
     * optional: 设置或修改目标服务器地址(地址,端口)
     */
    public final void setAddress(String oa){
       this.Address = oa;
       if(connectType == 2){
          if(httpRequest!=null){
              httpRequest.setUrl(oa);
          }
       }
       //异步模式的处理
       if (childrenGroup != null && childrenGroup.getThreadCount() > 0) {
           for (int i = 0; i < childrenGroup.getThreadCount(); i++) {
        	   childrenGroup.getThread(i).setAddress(oa);
           }
       }
    }

    /**
     * 关闭资源
     */
    public final void release(){
       // Disconnects with both flags set, then drops the listener, callback and canvas.
       disconnect(true, true);
       listener = null;
       callback = null;
       netMonitor = null;
    }

    /**
     * 超时后的处理<br>
     * 通知监听器出错并停止超时检测
     */
    public final void onTimeout() {
    	// For sockets, an error is reported on a live connection, or while still connecting once
    	// all attempts are used; a timeout during earlier attempts only stops the timer. HTTP
    	// always reports.
    	if (connectType == 1) {
    		if (isSocketReady()) {
    			if (listener != null)
            		listener.onTaskError(this);
    		} else if (connectStatus == -1 && connectCount >= this.maxConnectCount) {
    			if (listener != null)
            		listener.onTaskError(this);
    		}
    	} else if (connectType == 2) {
    		if (listener != null)
        		listener.onTaskError(this);
    	}
    	stopTimeout();
        // With timerOn false, heartbeat messages are also ignored until startTimeout runs again.
        timerOn = false;
        retryTimes = 0;
    }

    /**实现通信**/
	@Override
	public final void run() {
		// recoveryCounter limits the gc call to at most once a minute.
		long recoveryCounter = System.currentTimeMillis();
		// The loop runs only while runCount keeps this value; a later start or connect bumps it,
		// and this loop ends on its next pass.
		int connectKey = runCount;
		if (connectType == 1) {
			// Without queue mode a DispatchThread is started, and this loop only receives.
			if (!queueMode) {
                readThread = new DispatchThread(this);
                readThread.start(); // 启动数据分发线程
            }
		}else{
			if(netMonitor != null && !netMonitor.isPendingConnect()){
				log.debug("Nethandler Run -> Wait for net connected");
			}
			// HTTP polls every 100 ms until the canvas reports a pending connect.
			while(netMonitor != null && !netMonitor.isPendingConnect()){//等待联网后才开始发送包
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			log.debug("Nethandler Run -> net connected");
		}
		// The task timeout is scheduled once per loop and cancelled each time data arrives.
		if (callback != null) {
			callback.scheduleTimeout(this);//设置超时回调
        }
		byte[] data = null;
		byte[][] datas = null;
		while (connected && connectKey == runCount) {
			try {
				switch(connectType){
				case 1:
					if(GameConfig.isRegistered) {//Non-blocking IO
						datas = receiveSocketBatch();
						if (datas != null && datas.length > 0) {
							if (callback != null) {
								callback.cancelTimeout(this);
							}
							resetTimer(System.currentTimeMillis());
							if (listener != null){
								for (int i = 0; i < datas.length; i++) {
									listener.onTaskData(datas[i], this);
								}
							}
						}
					}else{
						data = receiveSocket();
						if (data != null && data.length > 0) {
							if (callback != null) {
								callback.cancelTimeout(this);
							}
							resetTimer(System.currentTimeMillis());
							if (listener != null){
								listener.onTaskData(data, this);
							}
						}
						// 检查发送队列
						if (queueMode && sendQueue.size() > 0) {
							// At most one queued packet is sent per pass, after a 20 ms pause, so
							// a long queue drains at the loop's pace.
							synchronized(lock) {
								item = sendQueue.elementAt(0);
								sendQueue.removeElementAt(0);
							}
							// 暂停以便执行回收
							System.gc();Thread.sleep(20);
							sendBytes((byte[]) item,((byte[]) item).length);
							item = null;
						}
					}
					break;
				case 2:
					// While the client reports connected, the open exchange is continued with
					// null; a new request is taken only once it is not.
					if (httpClient.isConnected()) {
						data = receiveHttp(null);
					} else if (sendQueue.size() > 0) {
						// 取出待发送的请求
						SessionSlot sessionSlot = null;
						synchronized(lock) {
							item = sendQueue.elementAt(0);
							sendQueue.removeElementAt(0);
				            sessionSlot = (SessionSlot) ((ResponseData) item).payload;
						}
						log.debug("Http send data size : " + ((ResponseData) item).data.length);
			            data = receiveHttp((ResponseData) item);
			            if (item == null) {
		            		data = null;
			            }
			            item = null;
			            // The request's session slot learns whether a response arrived and is then
			            // released.
			            if (sessionSlot != null) {
				            if (data != null) { //响应成功
				            	sessionSlot.notifyOpened();
				            } else {
				            	sessionSlot.notifyClosed();
				            }
				            sessionSlot.release();
			            }
				        // 重试处理
					    if (proxyRetry) {
				            // For example, the first two null responses raise retryCount to 1 and
				            // 2 and pause the listener; the third reaches 3 and ends the retry
				            // phase, as does any response.
				            if (data == null && ++retryCount < 3) {
				                if(listener != null)
				                    listener.onPause();
				            } else {
				                proxyRetry = false;
				            }
				        }
					} else {
						// A child with nothing to do blocks on its own monitor until sendRequest
						// or disconnect notifies it; the main instance just polls.
						if (forChild) {
							synchronized (this) {
								if (sendQueue.size() == 0) {
									wait();
								}
							}
						}
						data = null;
					}
					// Data from either branch refreshes the task timeout and the heartbeat before
					// it goes to the listener.
					if (data != null && data.length > 0) {
						if (callback != null) {
							callback.cancelTimeout(this);
						}
						resetTimer(System.currentTimeMillis());
						if (listener != null) {
							listener.onTaskData(data, this);
						}
					}
					break;
				}
				// 检查内存
				if (System.currentTimeMillis() - recoveryCounter > (60 * 1000)) {
					// 一分钟后才做资源回收
					recoveryCounter = System.currentTimeMillis();
					System.gc(); // 回收资源
				}
				if (paused) {
					// 休眠
					Thread.sleep(100);
				} else {
					// 暂停等待执行其它线程
					Thread.sleep(30);
				}
			} catch (Exception e) {
				// Errors are logged and the loop continues; only connected or runCount end it.
				log.error(e.getMessage());
			}
		}
		if (callback != null) {
			TaskListener finished = callback;
		}
		if (forChild) {
			log.debug(" Nethandler Run -> asynchronized net thread end!");
		} else {
			log.debug(" Nethandler Run -> main net thread end!");
		}
	}
    /**
     * 读取连接缓存的包数
     * @return 缓存的包数
     */
	public final int getBufferedCount() {
		// Packets already read and held by the connection or client.
		switch(connectType) {
			case 1: return connection != null ? connection.getRemaining() : 0;
			case 2: return httpClient != null ? httpClient.getRemaining() : 0;
			default: return 0;
		}
	}

    /**
     * 读取待处理的包数
     * @return 待处理的包数
     */
	public final int getPendingCount() {
		switch(connectType) {
			case 1: return connection != null ? connection.getPacketSize() : 0;
			case 2: return httpClient != null ? httpClient.getTotalLength() : 0;
			default: return 0;
		}
	}

	/**
     * 重置活跃时间并重新安排心跳检测（子实例转交主实例处理）
	 */
    public final void resetTimer(long counter) {
        // The heartbeat is always kept on the main instance, so a child steps to the canvas's
        // handler first. Nothing happens while GameConfig.activeSocketId is negative.
        NetHandler current = this;
        while(GameConfig.activeSocketId >= 0) {
            if (current.forChild) {
                current = current.netMonitor.getNetHandler();
            } else {
                current.lastActiveTime = counter;
                current.retryTimes = 0;
                current.handler.removeMessages(KEEPALIVE_MESSAGE_WHAT);
                switch(current.connectType) {
		            case 1:
	                    // For example, activeSocketId 60000 puts the first socket heartbeat 30000
	                    // ms after the last data; HTTP uses the smaller of the two settings and
	                    // schedules nothing if that is 0 or less.
	                    current.handler.sendMessageDelayed(current.handler.obtainMessage(KEEPALIVE_MESSAGE_WHAT), GameConfig.activeSocketId >> 1);
	                    break;
		            case 2:
	                    int nTime = Math.min(GameConfig.activeSocketId, GameConfig.activeChannel);
	                    if (nTime > 0) {
	                        current.handler.sendMessageDelayed(current.handler.obtainMessage(KEEPALIVE_MESSAGE_WHAT), nTime);
	                    }
	                    break;
                }
                break;
            }
        }
    }

}
