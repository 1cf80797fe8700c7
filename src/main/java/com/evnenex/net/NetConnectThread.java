/*
 * Opens the socket for a NetHandler on a background thread, retrying up to its attempt limit, and
 * hands the finished connection to the client. The thread first polls the main canvas until it
 * reports a pending connect. It then builds a non-blocking or a stream connection, depending on
 * GameConfig.isRegistered. Each thread carries a generation number; once startConnect launches a
 * newer thread, the older one stops counting attempts and closes its own connection. On success it
 * installs the connection, sets the shared status to 0 and starts the client's read loop.
 */
package com.evnenex.net;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

/**
 * 连接网络线程
 */
final class NetConnectThread extends Thread {

	NetHandler client = null;
	boolean isRunning = true;
	private int threadId = 0;
	final NetHandler netHandler;
	
	/**
	 * 连接网络线程
	 * @param client      网络对象
	 * @param generation  连接识别代
	 */
	public NetConnectThread(NetHandler netHandler, NetHandler client, int generation) {
		this.netHandler = netHandler;
		this.client = client;
		threadId = generation;
	}

	/**
	 * 停止连接
	 */
	public final void stopThread() {
		isRunning = false;
	}

	/**
	 * 线程执行方法
	 */
	@Override
	public final void run() {
		if(netHandler.netMonitor!=null && !netHandler.netMonitor.isPendingConnect()) {
			netHandler.log.debug("Nethandler Run -> Wait for net connected");
		}
		while(netHandler.netMonitor!=null && !netHandler.netMonitor.isPendingConnect()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		netHandler.log.debug("Nethandler Run -> net connected");
		long timer = System.currentTimeMillis();
		Connection sc;
		if (GameConfig.isRegistered) {
			sc = new NioConnection(netHandler.Address, client);
			sc.setLogTag(netHandler.tag);
			netHandler.log.debug("create socketClient_Nio");
		} else {
			sc = new StreamConnection(netHandler.Address, netHandler.queueMode, client);
			sc.setLogTag(netHandler.tag);
			netHandler.log.debug("create SocketClient_Normal");
		}
		netHandler.connectCount = 1;
		// 连接尝试
		while (netHandler.connectCount <= netHandler.maxConnectCount && isRunning) {
			try {
				netHandler.log.debug("Now start connect, thread id:" + threadId);
				netHandler.startTimeout();
				netHandler.connectStatus = -1;
				// Each attempt gets an equal share of the timeout minus five seconds. With the
				// default 50 s and 3 attempts, that is (50000-5000)/3 = 15000 ms.
				sc.connect((netHandler.timeout-5000)/netHandler.maxConnectCount );			
				netHandler.stopTimeout();
				netHandler.log.debug("Now end connect, thread id:" + threadId);
				// 已有更新的连接线程，本线程结束
				if (threadId != client.connectGeneration) {
					// A newer startConnect has bumped the generation, so this thread will close
					// its connection after the loop instead of installing it.
					isRunning = false;
				}
				// The status is still -1 only if nothing changed it during the connect, which
				// counts as success.
				if (netHandler.connectStatus == -1) {
					netHandler.connectStatus = 0;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				netHandler.log.debug("connect error : " + e.toString() + ", times: " + netHandler.connectCount + ", thread id:" + threadId);
				netHandler.stopTimeout();
				// An error is reported only on the last attempt and only by the current
				// generation, so a superseded thread ends silently.
				if (netHandler.connectCount >= netHandler.maxConnectCount && isRunning  && threadId==client.connectGeneration) {
					netHandler.connectStatus = -2;
					netHandler.notifyError("NET_ABNORMITY");
					netHandler.log.debug("Socket Connect Failed!, thread id:" + threadId);
					return;
				} else {
					// 回收资源，等待重试
					try {
						System.gc();
						Thread.sleep(100);
					} catch (Exception ex) {
						//ignored
					}
				}
			}finally {
				// 只有当前代的连接线程才计数，否则退出循环
				if (threadId == client.connectGeneration) {
					netHandler.connectCount++;
				} else {
					break;
				}
			}
		} // end of while
		if (isRunning) {
			if (netHandler.connectStatus == 0) {
				client.connection = sc;
				netHandler.resetTimer(System.currentTimeMillis());
				netHandler.connected = true;
				netHandler.runCount++;
				// Bumping runCount first makes any older read loop see a changed key and end
				// before this new loop starts.
				new Thread(client).start();
				
				((GameActivity) GameActivity.activityContext).showTip("socket connected! Time:"
						+ (System.currentTimeMillis()-timer)/1000F+"s");
				
				if (netHandler.listener != null) {
					netHandler.listener.onTaskFinish(netHandler);
				}
				netHandler.log.info("Socket Connect OK., thread id:"+threadId);
			} else {
				netHandler.log.debug("Socket Connect Failed., thread id:"+threadId);
			}
		}else{
			// A stopped or superseded thread discards its connection rather than installing it.
			sc.close();
		}
		netHandler.connectThread = null;
	}

}
