/*
 * Holds one NetStateReceiver and registers it with the context for a single broadcast action,
 * keeping the listener, connector and flags that the receiver reads. register and unregister are
 * synchronized and do nothing when the registered flag already matches. unregister also clears
 * context and receiver, so a monitor cannot be registered again, and startListening builds a new
 * one.
 */
package app.apn2;

import app.apn.ConnectionListener;
import com.evnenex.config.Logger;

import android.content.Context;
import android.content.IntentFilter;

/**
 * wap网络的状态监听
 */
public final class NetStateMonitor {
    Logger logger = Logger.forTag("NetStateListnerDefault");
    Context context = null;
    ConnectionListener listener = null;
    boolean registered = false;
    String action = null;
    private NetStateReceiver receiver = null;
    boolean skipFirstEvent = true;
    ApnConnector connector = null;

    /**
     * Set to true when a broadcast carries the reason trySetupDataDenied, and cleared by a matched
     * CONNECTED event.
     */
    public boolean desertConnected = false;

    /**
     * 构造函数
     *
     * @param context   上下文
     * @param listener  监听器
     * @param connector 所属的连接器
     */

    public NetStateMonitor(Context context, ConnectionListener listener, ApnConnector connector) {
        this.context = context;
        this.listener = listener;
        this.connector = connector;

        this.receiver = new NetStateReceiver(this);
    }


    /**
     * 注销广播接收器
     * 注销之后不接收wap 的网络状态的广播。
     * 网络状态的监听，将结束
     */
    public synchronized void unregister() {
        if (registered) {
            this.logger.debug("unregister net state Receiver FOR action: " + this.action);
            this.context.unregisterReceiver(this.receiver);
            this.skipFirstEvent = false;
            this.context = null;
            this.action = null;
            this.receiver = null;
            registered = false;
        }

    }

    /**
     * 注册广播接收器
     * 注册之后将监听wap 网络的状态。
     * 网络状态的改变，都将被监听。
     *
     * @param strAction 获取广播的action
     */
    public synchronized void register(String strAction) {
        if (!registered) {
            this.action = strAction;
            IntentFilter filter = new IntentFilter(strAction);
            // A negative priority places this receiver after default-priority receivers for
            // ordered broadcasts.
            filter.setPriority(-1000);
            this.logger.debug("Register net state Receiver FOR action: " + strAction);
            // Re-armed on every registration so that the receiver drops the first event that
            // follows, on SDK versions above 3.
            this.skipFirstEvent = true;
            this.context.registerReceiver(this.receiver, filter);
            registered = true;
        }

    }

}
