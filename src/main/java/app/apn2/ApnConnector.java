/*
 * Picks a mobile data APN for a carrier and transport mode, activates the WAP network feature on
 * two specific device models, and reports whether the managed APN is up. The constructor runs
 * detectApn against ApnList to choose a primary APN and a separate access APN, then uses
 * reflection to find which NetworkInfo and ConnectivityManager methods and data-connection
 * settings the device has. getConnectInfo snapshots the chosen state, and connectWith restores
 * such a snapshot, re-detecting when the saved entries no longer match the table. connectWithApn
 * routes a name either to activateWapApn, which polls the system and then hands renewal to
 * ApnResetHandler, or to an APN id. startListening attaches a NetStateMonitor whose receiver uses
 * matchesApn against curApnName or curApnType, and disconnect resets the link and then nulls the
 * context, table and APN state.
 */
package app.apn2;

import app.apn.ApnEntry;
import app.apn.ApnProvider;
import app.apn.ConnectInfo;
import app.apn.ConnectionController;
import app.apn.ConnectionListener;
import app.apn.StateCallback;
import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;

public class ApnConnector implements ConnectionController, ConnectionListener {
    public Logger logger = Logger.forClass(getClass());
    /**
     * Table of APN rows that detectApn, connectWith and connectWithApn look up and create entries
     * in.
     */
    protected ApnList apnTable = null;            //ApnList，apn的数据列表
    protected String operator ="unknow";
    public Context context = null;            // Context，上下文空间
    protected String connectType = null;            //连接类型 -- 是否需要代理
    /**
     * Set to 1 when detection picks an APN for socket mode and to 2 for http or auto mode;
     * connectWith overwrites it and getConnectInfo copies it out as connectType.
     */
    protected int apnMode = 1;
    /**
     * False when detectApn finds no usable APN; the constructor then returns before the reflection
     * probes run.
     */
    protected boolean ready = true;
    protected boolean connecting = false;            // boolean，在连接动作中标志
    protected boolean connected = false;            // boolean，apn已连接标志
    // 当前上网使用的apn
    public ApnEntry apnInfo = null;                        //当前使用的apn
    /**
     * Entry used for the access number; it is the same entry as apnInfo when that one already
     * carries a proxy.
     */
    protected ApnEntry accessApnInfo = null;                        //当前使用的接入号码apn
    protected String apnName = "none";                        //当前使用的apn名称
    public String apnProxy = "none";
    protected String accessApnName = "none";                        //当前使用的接入号码apn
    protected String accessApnProxy = "none";

    // 联网代理
    protected boolean useProxy = false;                        //是否使用代理
    public ConnectivityManager connectivityManager = null;    //联接管理
    /**
     * NetworkInfo.getInterfaceName by default, replaced by a two-argument ConnectivityManager
     * method on the special device models; activateWapApn needs it to be non-null to succeed.
     */
    protected Method interfaceNameMethod = null;                //如果是9008L获取接口名称要反射
    protected NetStateMonitor netStateMonitor = null;     //wap网络的状态监听

    /**
     * Upper bound on polling in activateWapApn, which raises it to 40000 ms each time it runs.
     */
    protected long timeoutMillis = 10000;
    /**
     * Name that matchesApn compares when hasDataConnSettings is false; connectWithApn sets it
     * before the WAP activation path.
     */
    protected String curApnName = "";            //需要监听的apn的名称
    /**
     * Type that matchesApn compares when hasDataConnSettings is true; activateWapApn sets it to
     * "enableWAP".
     */
    protected String curApnType = null;
    /**
     * Must be something other than -1, and an id known to ApnProvider, before matchesApn's name
     * comparison can return true.
     */
    protected int apnIndex = -1;
    /**
     * Interface name returned for the enableWAP feature; activateWapApn counts as a success only
     * once this is non-null.
     */
    public String netInterface = null;
    protected ApnProvider dataManager = null;
    /**
     * NetworkInfo.getApType, found by reflection; NetStateReceiver invokes it on mobile
     * CONNECTIVITY_CHANGE events, and it stays null when the method is absent.
     */
    public Method apTypeMethod = null;
    /**
     * True when either data-connection settings probe in the constructor succeeds; it switches
     * matchesApn from name matching to type matching.
     */
    protected boolean hasDataConnSettings = false;
    public StateCallback callback = null;
    /**
     * Read through isInWap by NetStateReceiver to choose how CONNECTIVITY_CHANGE events are
     * handled.
     */
    protected boolean inWap = false;
    /**
     * Created on the main looper by the first activateWapApn that gets an interface name, and
     * reused after that.
     */
    private ApnResetHandler resetHandler = null;

    /**
     * transportMode is compared with "socket", "http" and "auto", and carrier with three known
     * operator strings. If either one is null, detection is skipped and ready stays true.
     */
    public ApnConnector(Context context, String transportMode, boolean proxy, String carrier) {
        this.context = context;
        this.connectType = transportMode;
        this.connected = false;
        this.operator = carrier;
        this.dataManager = ApnProvider.getInstance(context);

        this.connectivityManager =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The table must exist before detectApn runs, because detectApn reads and creates rows
        // through it.
        this.apnTable = new ApnList(context);
        if ((this.connectType != null) && (this.operator != null)) {
            this.ready = detectApn(proxy);
            // On failure the constructor stops here, so apTypeMethod, interfaceNameMethod and
            // hasDataConnSettings keep their defaults of null, null and false.
            if (!ready) {
                this.logger.debug("detected failed!");
                return;
            }
            this.logger.debug("detected apn: " + this.apnName + "(" + this.apnProxy + ")" +
                    ",wap apn: " + this.accessApnName + "(" + this.accessApnProxy + ")");
        }

        // 初始化联网方式常量
        try {
            final Class[] noParamTypes = new Class[0];
            final Class networkInfoCls = Class.forName("android.net.NetworkInfo");
            // Both lookups share one try block, so when getApType is missing, getInterfaceName is
            // never looked up and both stay null.
            this.apTypeMethod = networkInfoCls.getMethod("getApType", noParamTypes);
            this.interfaceNameMethod = networkInfoCls.getMethod("getInterfaceName", noParamTypes);
        } catch (Exception e) {
            this.logger.debug("get NetWorkInfo method exception, details: " + e.getMessage());
        }
        // 亮眼机单独处理apn
        try {
            if (isSpecialDevice()) {
                // On these models the interface name comes from a ConnectivityManager method
                // taking (int, String), matching the TYPE_MOBILE and "enableWAP" arguments that
                // activateWapApn passes.
                this.interfaceNameMethod =
                        ConnectivityManager.class.getMethod("getInterfaceName", new Class[]{Integer.TYPE, String.class});
            }
        } catch (final Exception e) {
            this.logger.debug("I9008L get interfacename function failed!");
        }
        try {
            // Only logs the setting; any reflection failure, including a missing method, is
            // swallowed.
            if (((Boolean) ConnectivityManager.class.getMethod("getBackgroundDataSetting").invoke(
                    this.connectivityManager)).booleanValue()) {
                this.logger.debug("background data setting is opened!");
            } else {
                this.logger.debug("background data setting is closed!");
            }
        } catch (final Exception e) {
        }
        // 是否支持setting中的Data connection开关
        boolean bHasDataConnectionSwitch = false;
        try {
            final Class provider = Class.forName("android.provider.Settings");
            final Class[] classes = provider.getClasses();
            if (classes != null) {
                for (int i = 0; i < classes.length; i++) {
                    // This is a substring match on the fully qualified name of each nested class
                    // of Settings.
                    if (classes[i].getName().indexOf("Data_connection") != -1) {
                        bHasDataConnectionSwitch = true;
                        break;
                    }
                }
            } else {
                bHasDataConnectionSwitch = false;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            bHasDataConnectionSwitch = false;
        }

        // 是否支持OMS中的Data connectivity
        boolean bHasDataConnectivity = false;
        try {
            // Loading the class is the whole test; an absent class throws, which leaves the flag
            // false.
            Class.forName("oms.dcm.DataConnectivityConstants");
            bHasDataConnectivity = true;
        } catch (final Exception e) {
            bHasDataConnectivity = false;
        }

        this.hasDataConnSettings = (bHasDataConnectionSwitch || bHasDataConnectivity);
    }

    //根据当前APN 不为APN配置使用，则发生新的APN检测
    private boolean detectApn(boolean proxy) {
        if ((this.connectType == null) || (this.operator == null)) {
            return false;
        }
        this.apnInfo = null;
        this.accessApnInfo = null;
        this.apnName = "none";
        this.accessApnProxy = "none";

        // 用于上网的apn
        String transApnName = "none";
        // 用于接入号码的apn

        String accAccessApnName = "none";

        // Each known operator string maps to a data APN name and an access APN name. Any other
        // operator leaves both as "none", and that value is still passed to findOrCreateApn.
        if (this.operator.equals("china mobile")) {
            transApnName = "cmnet";
            accAccessApnName = "cmwap";
        } else if (this.operator.equals("china union")) {
            transApnName = "3gnet";
            accAccessApnName = "3gwap";
        } else if (this.operator.equals("china telecom")) {
            transApnName = "ctnet";
            accAccessApnName = "ctwap";
        }
        this.logger.debug("ConnectByApAndroid detect -> iConnectType : " +
                this.connectType +
                ",iCurOperator -> " +
                this.operator +
                ",proxy -> " +
                proxy);
        int id = -1;

        // Socket mode considers only the data APN, with no proxy and mode 1.
        if (this.connectType.equals("socket")) {
            id = this.apnTable.findOrCreateApn(transApnName, this.operator, true);
            if (id != -1) {
                this.apnName = transApnName;
                this.useProxy = false;
                this.apnMode = 1;
            }
        }
        // 优先获取代理的ap
        if ((this.connectType.equals("http")) || (this.connectType.equals("auto"))) {
            // When a proxy is requested in http or auto mode, the access APN is tried first and
            // the data APN only as a fallback.
            if (proxy) {
                if (isSpecialDevice()) {
                    // Integer.MAX_VALUE marks an entry built here rather than read from apnTable,
                    // so the later table lookup leaves this synthesized entry in place.
                    id = 2147483647;
                    this.apnInfo = new ApnEntry();
                    if (!this.operator.equals("china telecom")) {
                        this.apnInfo.proxy = "10.0.0.172";
                        this.apnInfo.port = "80";
                    } else {
                        this.apnInfo.proxy = "10.0.0.200";
                        this.apnInfo.port = "80";
                    }
                    this.apnName = accAccessApnName;
                    this.apnProxy = accAccessApnName;
                    this.useProxy = true;
                    this.apnMode = 2;
                } else {
                    id = this.apnTable.findOrCreateApn(accAccessApnName, this.operator, true);
                    if (id != -1) {
                        this.apnName = accAccessApnName;
                        this.useProxy = true;
                        this.apnMode = 2;
                    }
                }
            }

            // The data APN is a fallback in auto mode, or in http mode only when no proxy was
            // requested. For example, http with proxy true whose access APN lookup gives -1 skips
            // this block, leaving id at -1, so detection fails.
            if ((id == -1) && ((this.connectType.equals("auto")) || (!proxy))) {
                id = this.apnTable.findOrCreateApn(transApnName, this.operator, true);
                if (id != -1) {
                    this.apnName = transApnName;
                    this.useProxy = false;
                    this.apnMode = 2;
                }
            }
        }

        if (id == -1) {
            return false;
        }

        // apnProxy receives the table's APN value for this id; for the marker id it keeps the
        // access name set above.
        if (id != 2147483647) {
            this.apnInfo = this.apnTable.getApnInfo(id);
            this.apnProxy = this.apnTable.getApn(id);
        }

        // An entry with an empty proxy cannot serve the access number, so a separate access entry
        // is found. Here apnInfo.proxy must be non-null, or length() throws.
        if ((this.apnName == null) || (this.apnInfo == null) ||
                (this.apnInfo.proxy.length() <= 0)) {
            if (isSpecialDevice()) {
                this.accessApnInfo = new ApnEntry();
                if (!this.operator.equals("china telecom")) {
                    this.accessApnInfo.proxy = "10.0.0.172";
                    this.accessApnInfo.port = "80";
                } else {
                    this.accessApnInfo.proxy = "10.0.0.200";
                    this.accessApnInfo.port = "80";
                }
                this.accessApnName = accAccessApnName;
                this.accessApnProxy = accAccessApnName;
            } else {
                final int idWap = this.apnTable.findOrCreateApn(accAccessApnName, this.operator, false);
                if (idWap != -1) {
                    this.accessApnInfo = this.apnTable.getApnInfo(idWap);
                    this.accessApnName = accAccessApnName;
                    this.accessApnProxy = this.apnTable.getApn(idWap);
                }
            }
        } else {
            // An entry that already has a proxy serves both roles, so the access fields simply
            // alias it.
            this.accessApnInfo = this.apnInfo;
            this.accessApnName = this.apnName;
            this.accessApnProxy = this.apnProxy;
        }
        return true;
    }

    @Override
    public final void setStateCallback(final StateCallback cb) {
        this.callback = cb;
    }

    /**
     * Dropping the monitor after unregistering makes the next startListening build a fresh one,
     * because unregister has already cleared the old monitor's context and receiver.
     */
    private void stopListening() {
        if (this.netStateMonitor != null) {
            this.netStateMonitor.unregister();
            this.netStateMonitor = null;
        }
    }

    /**
     * Matches exactly two Build.DEVICE values. These devices get synthesized entries with fixed
     * proxies and activate WAP through startUsingNetworkFeature rather than table ids.
     */
    private static boolean isSpecialDevice() {
        return ((Build.DEVICE != null) && (Build.DEVICE.equals("GT-I9008L"))) ||
                ((Build.DEVICE != null) && (Build.DEVICE.equals("GT-I9108")));
    }

    /**
     * Polls startUsingNetworkFeature(TYPE_MOBILE, "enableWAP") under ApnProvider.lock until a
     * reply ends the loop: 0 means active, 1 means pending, and anything else means failure. A
     * pending reply that arrives more than 40000 ms after the start fails. Success also needs a
     * non-null interface name, after which periodic renewal is scheduled.
     */
    private boolean activateWapApn() {
        this.timeoutMillis = 40000;
        final long tmStart = System.currentTimeMillis();
        // wap上网用的apn是enableWAP
        String ret = "enableWAP";
        this.curApnType = ret;
        this.connecting = true;
        this.netInterface = null;
        int iRet = -1;
        // The loop keeps going only while connecting stays true, which happens on a pending reply
        // that is still within the time limit.
        while (this.connecting) {
            synchronized (ApnProvider.lock) {
                iRet = this.connectivityManager.startUsingNetworkFeature(
                        ConnectivityManager.TYPE_MOBILE,
                        "enableWAP");
                // 0：apn已激活；1：请求已发出，继续等待；其他：失败
                switch (iRet) {
                    case 0: {
                        this.logger.debug("apn <enableWAP> actived");
                        this.connected = true;
                        this.connecting = false;
                        try {
                            // 获取网络接口名称
                            if (this.interfaceNameMethod != null) {
                                // Failure of the reflective call is only printed, which leaves
                                // netInterface null and makes the method return false below.
                                this.netInterface = (String) this.interfaceNameMethod.invoke(
                                        this.connectivityManager,
                                        ConnectivityManager.TYPE_MOBILE,
                                        "enableWAP");
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1: {
                        // Elapsed time is measured from tmStart, taken before the first request,
                        // so the waits between polls count toward the limit.
                        if ((System.currentTimeMillis() - tmStart) > this.timeoutMillis) {

                            this.connected = false;
                            this.connecting = false;
                            return false;
                        }
                        break;
                    }
                    default:
                        this.logger.debug("apn <enableWAP> is unaviable");
                        this.connected = false;
                        this.connecting = false;
                        return false;
                }
            }
            // The wait happens outside the synchronized block, so the lock is not held while this
            // thread sleeps between polls.
            if (this.connecting) {
                this.logger.debug("try to active apn <enableWAP>,wait 5 seconds");
                ApnProvider.waitForRelease(5000);
            }
        }

        // The success case set connected to true, so it is cleared again when no interface name
        // was obtained.
        if (this.netInterface == null) {
            this.logger.debug("net interface is null");
            this.connected = false;
            return false;
        }

        if (this.resetHandler == null) {
            this.resetHandler = new ApnResetHandler(this, Looper.getMainLooper());
        }
        // Starts the 9-minute renewal cycle; reset cancels it.
        this.resetHandler.scheduleReset();

        this.connected = true;
        return true;
    }

    @Override
    public void connect() {
    }

    @Override
    public void onConnectionChanged(Intent intent) {
        this.logger.debug("current net has been changed");
    }

    /**
     * Replaces any previous monitor. With a null listener or action, this connector listens to
     * ANY_DATA_STATE itself, so events reach its own callback methods, which only log.
     */
    public final void startListening(String action, ConnectionListener listener) {
        this.stopListening();
        // 简易书写方式
        if ((listener == null) || (action == null)) {
            this.netStateMonitor = new NetStateMonitor(this.context, this, this);
            this.netStateMonitor.register("android.intent.action.ANY_DATA_STATE");
            return;
        }

        // 正常书写方式
        this.netStateMonitor = new NetStateMonitor(this.context, listener, this);
        this.netStateMonitor.register(action);
    }

    public boolean connectById(final int nApnId) {
        return false;
    }

    /**
     * Restores fields from a saved ConnectInfo, then checks them against apnTable. It returns true
     * only when both saved entries still match their table rows, or at once on a special device
     * with a WAP name. Otherwise it re-detects or re-looks up the entries and returns false to
     * signal that they changed.
     */
    @Override
    public boolean connectWith(ConnectInfo apnHandle) {
        if (apnHandle == null) {
            return false;
        }

        this.apnMode = apnHandle.connectType;
        this.apnName = apnHandle.apnName;
        this.useProxy = apnHandle.isProxy;
        this.operator = apnHandle.operator;
        this.accessApnName = apnHandle.apnNameForAccPhoneNumber;

        this.apnInfo = apnHandle.node;
        this.accessApnInfo = apnHandle.nodeForPhoneNumber;
        // 亮眼机的wap apn直接视为可用
        if (isSpecialDevice() &&
                ((this.apnName.equals("cmwap")) || (this.apnName.equals("uniwap")) ||
                        (this.apnName.equals("3gwap")))) {
            return true;
        }

        boolean result = true;
        if ((this.apnName == null) || (this.apnInfo == null) ||
                (!this.apnInfo.matches(this.apnTable.getApnInfo(this.apnInfo.id)))) {
            this.logger.debug("Apn may be deleted, detect normally");
            final String moreInter = GameConfig.transportMode;
            this.connectType = moreInter;
            this.ready = detectApn(this.useProxy);
            result = false;
        }

        // On other devices a missing, "none" or mismatched access entry is found again, using the
        // same operator-to-name mapping as detectApn.
        if (!isSpecialDevice()) {
            if ((this.accessApnName == null) || (this.accessApnName.equals("none")) ||
                    (this.accessApnInfo == null) ||
                    (!this.accessApnInfo.matches(this.apnTable.getApnInfo(this.accessApnInfo.id)))) {
                final String strWapApn = this.operator.equals("china mobile") ? "cmwap" :
                        this.operator.equals("china union") ?
                                "3gwap" : this.operator.equals("china telecom") ? "ctwap" : "none";
                final int idWap = this.apnTable.findOrCreateApn(strWapApn, this.operator, false);
                if (idWap != -1) {
                    this.accessApnInfo = this.apnTable.getApnInfo(idWap);
                    this.accessApnName = this.apnTable.getApn(idWap);
                }
                result = false;
            }
            this.logger.debug("detected apn:" + this.apnName +
                    ",access phone number apn:" + this.accessApnName);
        }

        return result;
    }


    /**
     * The name is routed as follows: a WAP name on a special device goes to activateWapApn; a null
     * or current name goes to the current entry's id; the access name goes to the access entry's
     * id; any other name is looked up or created in apnTable.
     */
    @Override
    public boolean connectWithApn(String apnName) {
        // A null apnName skips the special-device wap branch and uses the current APN.
        if ((isSpecialDevice()) && (apnName != null) &&
                ((apnName.equals("cmwap")) || (apnName.equals("uniwap")) ||
                        (apnName.equals("3gwap")))) {
            this.curApnName = apnName;
            return activateWapApn();
        } else if ((apnName == null) || (apnName.equals(this.apnName))) {
            if ((this.apnInfo == null) || (this.apnInfo.id == -1)) {
                return false;
            }
            return connectById(this.apnInfo.id);
        } else if ((this.accessApnInfo != null) && (apnName.equals(this.accessApnName))) {
            return connectById(this.accessApnInfo.id);
        } else {
            final int id = this.apnTable.findOrCreateApn(apnName, this.operator, true);
            if (id != -1) {
                return connectById(id);
            }
            return false;
        }

    }

    /**
     * Decides whether a broadcast concerns the APN this connector manages. With data-connection
     * settings it is an exact type match: for example, curApnType "enableWAP" and a broadcast type
     * "enableWAP" give true, and either one null gives false. Otherwise it needs connecting to be
     * true, apnIndex known to ApnProvider, and apnName equal to both the preferred APN name and
     * curApnName.
     */
    public boolean matchesApn(final String apnName, final String apnType) {
        if (this.hasDataConnSettings) {
            this.logger.debug("compare:curApnType -> " + this.curApnType + ",connected apn type -> " +
                    apnType);
            if ((apnType == null) || (this.curApnType == null)) {
                return false;
            }
            return apnType.equals(this.curApnType);
        } else {

            this.logger.debug("compare:curApn -> " + this.curApnName + ", apn -> " + apnName);
            if ((apnName == null) || (this.curApnName == null) || (!this.connecting)) {
                return false;
            }
            if (this.apnIndex != -1) {
                if (ApnProvider.getInstance(this.context).hasApnId(this.apnIndex)) {
                    final String preferredApn = ApnProvider.getInstance(this.context).getPreferredApnName();
                    if ((preferredApn != null) && (preferredApn.equals(apnName)) &&
                            (apnName.equals(this.curApnName))) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;

    }

    /**
     * reset runs first because it uses connectivityManager and curApnName, both of which are
     * nulled afterwards. After this, calls that touch context, apnTable or connectivityManager
     * throw NullPointerException, so the connector should not be used again.
     */
    @Override
    public void disconnect() {
        this.stopListening();

        reset();
        this.connecting = false;
        this.connectivityManager = null;
        this.netInterface = null;
        this.curApnName = null;
        this.curApnType = null;
        this.connected = false;
        this.apnTable = null;
        this.apnInfo = null;
        this.accessApnInfo = null;
        this.connectType = null;
        this.operator = null;
        this.context = null;
        this.apnName = null;
        this.accessApnName = null;
        this.interfaceNameMethod = null;
        this.dataManager = null;
        this.apTypeMethod = null;
        this.resetHandler = null;


    }

    @Override
    public void release() {


    }

    /**
     * When this connector is its own listener, NetStateReceiver calls this for a CONNECTING event
     * on the matched APN.
     */
    @Override
    public final void onTimeout() {
        this.logger.debug("current net is CONNECTING, ApnName -> " + this.curApnName + ", ApnType -> " +
                this.curApnType);
    }

    /**
     * When this connector is its own listener, NetStateReceiver calls this for a DISCONNECTED
     * event on the matched APN.
     */
    @Override
    public void onDataStateChanged(Intent intent) {
        this.logger.debug("current net is DISCONNECTING, ApnName -> " + this.curApnName + ", ApnType -> " +
                this.curApnType);
    }

    @Override
    public void onServiceStateChanged(Intent intent) {


    }

    /**
     * Clears both flags, releases the enableWAP feature when a special device was using a WAP
     * name, and removes any pending renewal message.
     */
    public void reset() {
        this.connecting = false;
        this.connected = false;
        // 停用wap的apn
        if ((isSpecialDevice()) && (this.curApnName != null) &&
                (this.curApnName.indexOf("wap") != -1)) {
            this.connectivityManager
                    .stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                            "enableWAP");
            this.logger.debug("ConnectByAp -- > stopUsingNetworkFeature : enableWAP");
        }


        if (this.resetHandler != null) {
            this.resetHandler.cancelReset();
        }

    }

    /**
     * Returns the link state.
     */
    @Override
    public final boolean isConnected() {
        return this.connected;
    }

    @Override
    public final boolean isConnecting() {
        return this.connected;
    }

    /**
     * Returns null until an entry has been chosen. The ConnectInfo holds the same ApnEntry
     * references as this connector, and it is the input connectWith expects.
     */
    @Override
    public ConnectInfo getConnectInfo() {
        if (this.apnInfo == null) {
            return null;
        }
        final ConnectInfo handle = new ConnectInfo();
        handle.apnName = this.apnName;
        handle.connectType = this.apnMode;
        handle.isProxy = this.useProxy;
        handle.operator = this.operator;
        handle.apnNameForAccPhoneNumber = this.accessApnName;
        handle.node = this.apnInfo;
        handle.nodeForPhoneNumber = this.accessApnInfo;
        return handle;
    }

    public final boolean isInWap() {
        return this.inWap;
    }


}
