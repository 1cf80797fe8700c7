/*
 * Three threads meet here. Host callbacks turn input into DataRecords queued in records. The loop
 * thread started by stubStart drains them one per pass. The init thread runs device start-up and
 * pauses in ask() on waitLock while a prompt is open. The loop's work in run() and painting in
 * canProcess(Graphics) both lock this instance, so a frame never sees a half-applied message.
 * Outgoing requests pass through canProcess(StateBag), which holds them in sendQueue until
 * pendingConnect is set and a NetHandler exists; flushPending and retryConnect send them later.
 * Prompts come from showDialog and are answered by listener classes that receive this instance.
 */
package com.evnenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.device.BitmapImage;
import app.apn.ConnectInfo;
import app.apn.StateCallback;
import app.device.Graphics;
import app.image.host.HostBase;
import app.net.apn.connect.ConnectByApAndroid;
import app.net.apn.wifi.ApnRefreshable;
import app.platform.GamePlatform;
import app.sms.SmsSender;
import com.dalretra.android.DialogConfig;
import com.dalretra.android.GameActivity;
import com.dalretra.android.GameSurfaceController;
import com.dalretra.android.TouchState;
import com.dalretra.android.contact.ContactManager;
import com.dalretra.android.contact.ContactPickRequest;
import com.dalretra.android.contacts.ContactRequest;
import com.dalretra.network.ApnManager;
import com.evnenex.cache.EvnenexCache;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.core2.GmlCodec;
import com.evnenex.core2.StateBag;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.GameBridge;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.StageProgressBar;
import com.evnenex.mtk.control.f.VideoPlayer;
import com.evnenex.mtk.control.ebook.EbookScreen;
import com.evnenex.mtk.control.input.InputHelper;
import com.evnenex.net.NetCallback;
import com.evnenex.net.NetHandler;
import com.evnenex.net.ResponseData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The engine. It turns the host's touch and key callbacks into DataRecords, runs the loop that
 * hands them to the GameMessageDispatcher, runs queued scripts, updates the components and asks
 * the host for a frame when something changed; the host then paints through canProcess(Graphics).
 * Frames from the network arrive through NetCallback and are handed on as type-40 records.
 */
public final class MainCanvas extends HostBase implements NetCallback {
    public static int fontSizeSmall = 16;
    public static int fontSizeMedium = 20;
    public static int fontSizeLarge = 24;
    /**
     * Static, so one switch covers every instance; while it is false, canProcess(Graphics) paints
     * nothing.
     */
    private static boolean renderEnabled = true;
    /**
     * Name to flags as given to bindVariable; binding a name again replaces its flags.
     */
    private static final Hashtable boundVariables = new Hashtable();

    public final Logger log = Logger.forTag("MainCanvas");
    /**
     * Monitor the init thread blocks on in ask(); onActivate after a settings visit, and release,
     * wake it with notifyAll.
     */
    public final Object waitLock = new Object();
    public final GamePlatform platform;
    public ComponentContainer container = null;
    public GameMessageDispatcher view = null;
    public GameBridge gameCanvas = null;
    public NetHandler netHandler = null;
    public Thread initThread = null;
    /**
     * Requests waiting for the network, oldest first; added and removed only while holding this
     * instance's lock.
     */
    public Vector sendQueue = new Vector();
    public volatile boolean running = false;
    public volatile boolean connecting = false;
    /**
     * True means requests may go out now. resetConnectState and switchConnectType set it,
     * beforeNetworkSwitch clears it, and canProcess(StateBag) queues while it is false.
     */
    public volatile boolean pendingConnect = false;
    public volatile boolean netOnline = false;
    public boolean started = true;
    /** What the user went to do from a prompt: 1 portal page, 2 network settings, 3 and 4 Wi-Fi settings, 5 location settings. */
    public volatile int connectAction = 0;

    /**
     * Records for the loop thread, first in first out, guarded by their own monitor, which post
     * notifies and run waits on.
     */
    private final Vector records = new Vector();
    private Thread loopThread = null;
    /**
     * Starts true, so the program counts as paused until the host calls onActivate.
     */
    private boolean paused = true;
    private final long startTime = System.currentTimeMillis();
    /**
     * Time of the last input or network activity; logRunningTime reports how long ago it was.
     */
    private long lastActiveTime = startTime;
    private String netBreakScript = null;
    /**
     * The request most recently sent, not merely queued; retryConnect sends it again and
     * clearLastRequest drops it.
     */
    private StateBag lastRequest = null;
    private UiComponent currentScreen = null;
    private EbookScreen menuPanel = null;
    private StageProgressBar progressBar = null;
    /**
     * Static and only ever set to true in this class, so once one player registers, every later
     * onActivate and onDeactivate notifies VideoPlayer.
     */
    private static boolean playersRegistered = false;
    /**
     * Id of the prompt showDialog last tried, kept for removeMyDialog.
     */
    private int dialogId = 0;
    /**
     * Bound to the main looper, so retryTask runs retryConnect on the UI thread;
     * setConnectRetryTimer posts it and clearRetryState withdraws it.
     */
    private final Handler retryTimer = new Handler(Looper.getMainLooper());
    private final Runnable retryTask = new Runnable() {
        public void run() {
            retryConnect();
        }
    };

    public MainCanvas(GameMidlet midlet) {
        this.platform = midlet;
        // The runtime component (_RIA_RUNTIME_ of a page) is the ebook reader; it is built on the
        // UI thread, which constructs the midlet.
        this.menuPanel = new EbookScreen();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the device initialisation and the engine loop once; later calls do nothing. */
    public final void stubStart() {
        if (running) {
            return;
        }
        // Set before either thread starts, so the loop thread finds it true on its first check.
        running = true;
        // The two threads run side by side; a record the loop takes before view is set is dropped,
        // not put back.
        initThread = new DeviceInitThread(this);
        initThread.start();
        loopThread = new Thread(this, "MainCanvas");
        loopThread.start();
    }

    public final void onActivate() {
        paused = false;
        if (playersRegistered) {
            VideoPlayer.notifyVisibility(true, false);
        }
        // Back from a settings page that a prompt opened: the waiting thread goes on; back from the
        // network settings of the network-error prompt, what waited or failed is sent again.
        if (connectAction != 0) {
            // After the network settings page (action 2) the queued requests go first, and only
            // when flushPending sent none is the last request resent. Other actions resend
            // nothing.
            if (connectAction == 2 && !flushPending()) {
                retryConnect();
            }
            // Cleared before notifying, so the woken init thread finds no action pending.
            connectAction = 0;
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
        requestRepaint();
    }

    public final void onDeactivate() {
        paused = true;
        if (playersRegistered) {
            VideoPlayer.notifyVisibility(false, false);
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void releaseInput() {
        InputHelper.requestHide();
    }

    /** Ends the loop and the network and lets go of the page. */
    public final void release() {
        // Cleared first, so the loop and any thread in ask() find running false once the notifies
        // below wake them.
        running = false;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        synchronized (records) {
            records.notifyAll();
        }
        if (netHandler != null) {
            netHandler.disconnect(false, false);
            // With no handler left, canProcess(StateBag) queues requests instead of sending them.
            netHandler = null;
        }
        if (view != null) {
            view.release();
        }
        // The reader keeps its reading position and font size (ebookrecord) when it is destroyed.
        if (menuPanel != null) {
            menuPanel.destroy();
        }
        // The network watch is registered on this activity's context.
        if (GameConfig.netService != null) {
            GameConfig.netService.disconnect();
            GameConfig.netService = null;
        }
    }

    public final void clearPendingEvents() {
        synchronized (records) {
            // Records not yet taken by the loop are thrown away; one already taken still runs.
            records.removeAllElements();
        }
    }

    public final ComponentContainer getContainer() {
        return container;
    }

    public final NetHandler getNetHandler() {
        return netHandler;
    }

    /** The runtime component of the pages (_RIA_RUNTIME_): the ebook reader. */
    public final EbookScreen getMenuPanel() {
        return menuPanel;
    }

    public final void setMenuPanel(EbookScreen panel) {
        menuPanel = panel;
    }

    /** The page's loading bar, which dispatchKey and dispatchKeyAction move on. */
    public final void setMenuPanel(StageProgressBar bar) {
        progressBar = bar;
    }

    public final void clearKeyListener() {
        progressBar = null;
    }

    /** A registered component (UiComponent.create): painted above the page until released. */
    public final UiComponent getCurrentScreen() {
        return currentScreen;
    }

    public final void register(UiComponent component) {
        // Replaces any component registered before; only one is painted above the page.
        currentScreen = component;
        requestRepaint();
    }

    public final void unregister(UiComponent component) {
        // Only the registered component can clear the slot, so releasing an older one leaves a
        // newer one in place.
        if (currentScreen == component) {
            currentScreen = null;
        }
        requestRepaint();
    }

    // ------------------------------------------------------------------ the loop

    private void post(byte type, Object payload) {
        DataRecord record = new DataRecord();
        record.type = type;
        record.payload = payload;
        // Adding and notifying under one monitor means the loop cannot miss the wake-up between
        // its size check and its wait.
        synchronized (records) {
            records.addElement(record);
            records.notifyAll();
        }
    }

    @Override
    public final void run() {
        // Each pass takes at most one record, then runs pending scripts and updates every
        // component, so a burst of input is spread over several passes.
        while (running) {
            try {
                DataRecord record = null;
                synchronized (records) {
                    if (records.size() > 0) {
                        record = (DataRecord) records.elementAt(0);
                        records.removeElementAt(0);
                    }
                }
                // Holding this lock for the whole pass blocks canProcess(Graphics), so painting
                // waits until the message and updates are complete.
                synchronized (this) {
                    if (record != null && view != null) {
                        view.dispatchMessage(record);
                    }
                    if (gameCanvas != null) {
                        gameCanvas.runPending();
                    }
                    if (container != null) {
                        container.updateAll();
                    }
                }
                if (UiComponent.isRepaintNeeded() || UiComponent.hasActiveEffects()) {
                    // Cleared before the host wakes, so a repaint marked during the frame leads to
                    // another one.
                    UiComponent.clearRepaintNeeded();
                    HostBase.resumeHost();
                }
                synchronized (records) {
                    // Waits only while idle and still running, and for at most 30 ms, so updates
                    // and effects run at up to about 33 passes a second without input. post ends
                    // the wait early.
                    if (running && records.size() == 0) {
                        records.wait(30L);
                    }
                }
            } catch (Exception e) {
                // A failing pass is printed and the loop carries on with the next one.
                GameActivity.printException(e);
            }
        }
    }

    /** Paints the page into the host's frame; a null Graphics (host paused) paints nothing. */
    @Override
    public final synchronized boolean canProcess(Graphics g) {
        // False when there is nothing to paint: no frame, no container yet, or rendering switched
        // off.
        if (g == null || container == null || !renderEnabled) {
            return false;
        }
        // The clip is reset to the whole canvas first, so a clip left from the last frame cannot
        // hide part of this one.
        g.setClip(0, 0, GameSurfaceController.getCanvasWidth(), GameSurfaceController.getCanvasHeight());
        // Graphics keeps only the RGB bits, so the background is black at whatever alpha was last
        // set on g.
        g.setColor(0xff000000);
        g.fillRect(0, 0, GameSurfaceController.getCanvasWidth(), GameSurfaceController.getCanvasHeight());
        container.paintAll(g);
        return true;
    }

    /** The canvas took a new size (rotation, keyboard). */
    @Override
    public final void accept(int width, int height, int oldHeight) {
        GameConfig.gameWidth = width;
        GameConfig.gameHeight = height;
        requestRepaint();
    }

    public static void requestRepaint() {
        // Marks the flag the loop reads and wakes the host at once, so a change made on any thread
        // is painted without waiting for the next pass.
        UiComponent.markRepaintNeeded();
        HostBase.resumeHost();
    }

    public static void setRenderEnabled(boolean enabled) {
        renderEnabled = enabled;
        requestRepaint();
    }

    public final void resetIdleTimer() {
        lastActiveTime = System.currentTimeMillis();
    }

    public final void touchActivity() {
        // Input from outside the record queue counts as activity and gets a frame at once.
        resetIdleTimer();
        requestRepaint();
    }

    public final void logRunningTime() {
        log.debug("running time: " + (System.currentTimeMillis() - startTime) + " ms, idle: "
                + (System.currentTimeMillis() - lastActiveTime) + " ms");
    }

    // ------------------------------------------------------------------ input from the host

    /**
     * Android key codes to the engine's bit codes (UiComponent.handleKeyEvent): directions 1, 2,
     * 4, 8, fire 16, digits 32..16384, star, pound, menu (option), back (exit), search (shortcut),
     * volume up and down. Other keys stay with Android.
     */
    private static int toKeyBit(int keyCode) {
        switch (keyCode) {
            case 19: return 1;
            case 20: return 2;
            case 21: return 4;
            case 22: return 8;
            case 23: return 16;
            case 17: return 32768;
            case 18: return 65536;
            case 82: return 131072;
            case 4: return 262144;
            case 84: return 524288;
            case 24: return 1048576;
            case 25: return 2097152;
            default:
                // Digit codes 7 to 16 map to one bit each: 7 gives 32, 12 gives 32 << 5 = 1024,
                // and 16 gives 16384. Any other code gives 0 and is left to Android.
                return (keyCode >= 7 && keyCode <= 16) ? 32 << (keyCode - 7) : 0;
        }
    }

    private boolean postKey(byte type, TouchState state) {
        int bit = toKeyBit(state.keyCode);
        // Returning false leaves Android the keys with no engine bit, and every key before the
        // dispatcher exists.
        if (bit == 0 || view == null) {
            return false;
        }
        // The record gets its own copy, so the host may reuse its TouchState; the copy carries the
        // key bit in metaState with pressed cleared.
        TouchState copy = state.copyState();
        copy.pressed = false;
        copy.metaState = bit;
        resetIdleTimer();
        post(type, copy);
        return true;
    }

    private void postPointer(byte type, TouchState state) {
        resetIdleTimer();
        // Pointer records are posted even before view exists; the loop drops those it cannot
        // dispatch.
        post(type, state.copyState());
    }

    @Override
    public final boolean shouldHandle(TouchState state) {
        // Each host callback posts its own record type for the dispatcher: 21 for this one, 23 for
        // isReady.
        return postKey((byte) 21, state);
    }

    @Override
    public final boolean isReady(TouchState state) {
        return postKey((byte) 23, state);
    }

    @Override
    public final void handleEvent(TouchState state, int pointer) {
        // The first pointer posts type 25 and any other pointer 32; onStateChanged splits 27 and
        // 33 the same way.
        postPointer(pointer == 0 ? (byte) 25 : (byte) 32, state);
    }

    @Override
    public final void onStart(TouchState state) {
        postPointer((byte) 26, state);
    }

    @Override
    public final void onStateChanged(TouchState state, int pointer) {
        postPointer(pointer == 0 ? (byte) 27 : (byte) 33, state);
    }

    @Override
    public final void onPause(TouchState state) {
        postPointer((byte) 28, state);
    }

    @Override
    public final void onResume(TouchState state) {
        postPointer((byte) 29, state);
    }

    @Override
    public final void onStop(TouchState state) {
        postPointer((byte) 30, state);
    }

    @Override
    public final void onDestroy(TouchState state) {
        postPointer((byte) 31, state);
    }

    /** A shake of the device reaches the page as the onShake event of the focused component. */
    public final void onShake() {
        if (container != null && container.focused != null) {
            container.focused.postEvent("onShake");
        }
    }

    // ------------------------------------------------------------------ network

    @Override
    public final void onTaskData(byte[] data, NetHandler task) {
        // The data is dispatched later by the loop thread, in order with input records; any data
        // marks the network online.
        netOnline = true;
        StateBag record = new StateBag();
        record.data = data;
        post((byte) 40, record);
    }

    @Override
    public final void onTaskStart(NetHandler task) {
        log.debug("request started: " + task);
    }

    @Override
    public final void onTaskFinish(NetHandler task) {
        netOnline = true;
    }

    @Override
    public final void onTaskError(NetHandler task) {
        // Marks the network offline and posts a type-44 record, with no payload, for the
        // dispatcher.
        netOnline = false;
        post((byte) 44, null);
    }

    /** The HTTP handler asks for one more try of a request that failed through the proxy. */
    @Override
    public final void onPause() {
        retryConnect();
    }

    public final void setNetBreakScript(String script) {
        netBreakScript = script;
    }

    /** The page's onNetBreak() script runs when it has one; otherwise the network prompt shows. */
    public final void handleNetBreak() {
        if (netBreakScript != null) {
            // The script goes through the record queue as type 41, so it runs on the loop thread
            // like any other message.
            post((byte) 41, netBreakScript);
        } else {
            showDialog(5);
        }
    }

    public final void onNetOnline() {
        netOnline = true;
        resetIdleTimer();
    }

    public final boolean isPendingConnect() {
        return pendingConnect;
    }

    /**
     * Sends a request. Until the network is set up (pendingConnect) or when no handler exists, it
     * waits in sendQueue for flushPending.
     */
    public final boolean canProcess(StateBag request) {
        synchronized (this) {
            // Checked under this lock, the same one flushPending holds while taking from the
            // queue; the send itself happens outside the lock.
            if (!pendingConnect || netHandler == null) {
                sendQueue.addElement(request);
                return false;
            }
        }
        // Only requests actually sent become the one retryConnect repeats.
        lastRequest = request;
        // Event 2 is a page request; the first one (no session yet) carries the full client info.
        byte event = request.kind != 0 ? request.kind : 2;
        GmlCodec.fillHeaders(request, event, false, false);
        byte[] data = GmlCodec.encode(request, event);
        // Type 2 goes over HTTP with a table of session, package type and request id, and a null
        // lastUrl is sent as an empty session. Any other type writes the encoded bytes straight to
        // the connection.
        if (netHandler.getConnectType() == 2) {
            ResponseData http = new ResponseData();
            http.data = data;
            http.payload = request.getOwner();
            http.table = new String[][] {{"_sys_session", GameConfig.lastUrl == null ? "" : GameConfig.lastUrl},
                    {"_sys_package_type", String.valueOf(event)},
                    {"_sys_req_id", String.valueOf(GmlCodec.getSeqNum())}};
            netHandler.sendRequest(http, false);
        } else {
            netHandler.sendData(data);
        }
        return true;
    }

    /** Sends what waited for the network; false when nothing was sent. */
    public final boolean flushPending() {
        StateBag request;
        boolean sent = false;
        while (true) {
            // Each request is taken under the lock and sent outside it; if the network stops
            // taking requests in between, canProcess puts it back at the end of the queue.
            synchronized (this) {
                // Stops at an empty queue, or as soon as requests can no longer go out; sent tells
                // whether any were handed on.
                if (sendQueue.size() == 0 || !pendingConnect || netHandler == null) {
                    return sent;
                }
                request = (StateBag) sendQueue.elementAt(0);
                sendQueue.removeElementAt(0);
            }
            canProcess(request);
            sent = true;
        }
    }

    public final void retryConnect() {
        // With nothing sent yet this does nothing; while the network is unavailable the resend
        // waits in sendQueue like any other request.
        if (lastRequest != null) {
            canProcess(lastRequest);
        }
    }

    public static void clearLastRequest() {
        if (GameMidlet.mainCanvas != null) {
            GameMidlet.mainCanvas.lastRequest = null;
        }
    }

    public final void cancelPendingConnect() {
        if (view != null) {
            view.cancelRequest();
        }
    }

    /** Cancels a retry that setConnectRetryTimer armed; the last request stays for retryConnect. */
    public final void clearRetryState() {
        retryTimer.removeCallbacks(retryTask);
    }

    public final void resetConnectState() {
        // Requests may go out again, but those already queued wait for flushPending.
        connecting = false;
        pendingConnect = true;
    }

    /** The socket connects once the network is chosen. */
    public final void reconnectIfNeeded() {
        // Only a socket handler (type 1) that is not ready is started; HTTP handlers and ready
        // sockets are left alone.
        if (netHandler != null && netHandler.getConnectType() == 1 && !netHandler.isSocketReady()) {
            netHandler.startConnect();
        }
    }

    /** In "auto" mode a socket that cannot connect gives way to HTTP on the backup port. */
    public final void switchConnectType() {
        if (netHandler != null && netHandler.getConnectType() == 1 && !netHandler.isSocketReady()) {
            // The socket handler is closed and replaced by an HTTP handler (type 2) for serverIp
            // on backupPort.
            netHandler.disconnect(false, false);
            netHandler = new NetHandler("http://" + GameConfig.serverIp + ":" + GameConfig.backupPort, this);
            netHandler.setConnectType(2);
        }
        // Requests are released and the queue flushed whether or not the handler was switched.
        pendingConnect = true;
        flushPending();
    }

    public final void setConnectRetryTimer() {
        // One resend of the last request 10 seconds from now; each call posts another.
        retryTimer.postDelayed(retryTask, 10000L);
    }

    /** Before the APN changes: requests wait until restoreNetwork. */
    public final void beforeNetworkSwitch() {
        pendingConnect = false;
    }

    public final void restoreNetwork() {
        // Each call starts a new StartupThread.
        new StartupThread(this).start();
    }

    /**
     * Chooses the network service: the network as it is on Wi-Fi or with the default APN, else the
     * APN the transport needs. The last choice ("_connection_") is tried first and the new one
     * kept; initNetwork then connects to expectedResult.
     */
    public final void initConnection(Context context, boolean init) {
        if (init && GameConfig.netService != null) {
            // With init, the old service is disconnected before the new one replaces it.
            GameConfig.netService.disconnect();
        }
        // The player's ApnManager is made anew for each player; this one only tells the carrier.
        ApnManager carrier = ApnManager.getInstance(context);
        GameConfig.operatorName = carrier.getCarrierName();
        carrier.release();
        // Wi-Fi or charging selects ApnRefreshable; otherwise ConnectByApAndroid gets the
        // transport, proxy and carrier settings.
        if (isWifiOn() || GameConfig.isCharging) {
            GameConfig.netService = new ApnRefreshable(context, GameConfig.inGameMenu);
        } else {
            GameConfig.netService = new ConnectByApAndroid(context, GameConfig.transportMode, GameConfig.httpByProxy,
                    GameConfig.operatorName);
        }
        ConnectInfo saved = (ConnectInfo) PalmUtils.loadSettingValue("_connection_");
        // The saved choice is handed to the new service before its connect info is read.
        if (saved != null) {
            GameConfig.netService.connectWith(saved);
        }
        ConnectInfo info = GameConfig.netService.getConnectInfo();
        // Without connect info nothing is saved, and expectedResult and networkType keep their
        // earlier values.
        if (info != null) {
            PalmUtils.storeStartupValue("_connection_", info.toString());
            GameConfig.expectedResult = info.apnName;
            GameConfig.networkType = info.apnName;
        }
        // The callback belongs to this service; initConnection with init true builds a new service
        // with a new callback, then restoreNetwork starts the start-up thread again.
        GameConfig.netService.setStateCallback(new StateCallback() {
            public void onSuccess() {
                if (GameConfig.showLogo) {
                    showToast(StringResources.getStringByKey("change_conn_atte"));
                }
                // the network changed: it is chosen anew (networkType, "_connection_") and joined
                initConnection(GameActivity.activityContext, true);
                restoreNetwork();
            }

            public void onFailure() {
                showDialog(2);
            }
        });
    }

    public static boolean isWifiOn() {
        ConnectivityManager manager = (ConnectivityManager) GameActivity.activityContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the Wi-Fi network is connected; a missing service or network info counts
        // as off.
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static String getServerAddress() {
        return GameConfig.serverIp;
    }

    /** A page's video player is on screen: it hears when the program is paused and resumed. */
    public static void registerComponent(VideoPlayer player) {
        playersRegistered = true;
    }

    /**
     * A page's loading reached a stage (1 receiving, 2 decoding, 3 building, 4 done): the page's
     * loading bar moves to it.
     */
    public final void dispatchKey(byte stage) {
        // Without a registered loading bar, this and dispatchKeyAction do nothing.
        if (progressBar != null) {
            progressBar.advanceStage(stage);
        }
    }

    public final void dispatchKeyAction(byte stage, int progress) {
        if (progressBar != null) {
            progressBar.setStageProgress(stage, progress);
        }
    }

    /** A download started without its page (silent mode) has finished. */
    public final void setDownloadFinished(boolean finished) {
        log.info("silent download finished: " + finished);
    }

    public final void showLargePackageTip() {
        ((GameActivity) GameActivity.activityContext).showTipAlways(StringResources.getStringByKey("large_package"));
    }

    public final void loadResVersion() {
        log.info("res version: " + EvnenexCache.getInstance().getString("_resVerInfo_new"));
    }

    public final void clearNeedInitState() {
        GameConfig.isUpdating = false;
    }

    public final void clearInitingState() {
        connecting = false;
    }

    public final void refreshState() {
        requestRepaint();
    }

    public final int getTaskbarHeight() {
        return GameSurfaceController.getBottomOffset();
    }

    public static void bindVariable(String name, short flags) {
        boundVariables.put(name, Short.valueOf(flags));
    }

    public static void unbindVariable(String name) {
        boundVariables.remove(name);
    }

    // ------------------------------------------------------------------ prompts

    /**
     * Shows prompt id (1 shortcut, 2 CMCC Wi-Fi, 3 connect failed, 4 CMCC portal check, 5 network
     * error, 6 location) through GameActivity; the listeners of this package answer it. Returns
     * false when the activity refused it.
     */
    public final boolean showDialog(int id) {
        int message;
        int positive;
        int negative;
        android.content.DialogInterface.OnClickListener yes;
        android.content.DialogInterface.OnClickListener no;
        // Each case picks the message and button strings and the two button listeners; the back
        // key gets the same listener for every prompt.
        switch (id) {
            case 1:
                message = StringResources.getStringResourceId("create_short_cut");
                positive = StringResources.getStringResourceId("ok");
                negative = StringResources.getStringResourceId("cancel");
                yes = new ShortcutCreateListener(this);
                no = new ShortcutCancelListener(this);
                break;
            case 2:
                message = StringResources.getStringResourceId("find_cmcc");
                positive = StringResources.getStringResourceId("open_wifi");
                negative = StringResources.getStringResourceId("cancel");
                yes = new WifiSettingsClickListener(this);
                no = new CmccNotSelectedListener(this);
                break;
            case 3:
                message = StringResources.getStringResourceId("connect_failed");
                positive = StringResources.getStringResourceId("connect_retry");
                negative = StringResources.getStringResourceId("cancel");
                yes = new RetryClickListener(this);
                no = new CloseClickListener(this);
                break;
            case 4:
                message = StringResources.getStringResourceId("cmcc_verify");
                positive = StringResources.getStringResourceId("ok");
                negative = StringResources.getStringResourceId("cancel");
                yes = new NetworkCheckClickListener(this);
                no = new ProceedClickListener(this);
                break;
            case 5:
                message = StringResources.getStringResourceId("network_error");
                positive = StringResources.getStringResourceId("goto_net_setting");
                negative = StringResources.getStringResourceId("connect_again");
                yes = new NetworkSettingsListener(this);
                no = new ConnectRetryListener(this);
                break;
            case 6:
                message = StringResources.getStringResourceId("open_gps");
                positive = StringResources.getStringResourceId("setting");
                negative = StringResources.getStringResourceId("cancel");
                yes = new LocationSettingsListener(this);
                no = new CancelClickListener(this);
                break;
            default:
                // An unknown id shows nothing and leaves dialogId as it was.
                return false;
        }
        DialogConfig config = new DialogConfig(id, GameActivity.getResourceId("icon"),
                StringResources.getStringResourceId("Tips"), message, positive, negative, yes, no,
                new BackKeyListener(this));
        // Only the location prompt gets the never-show-again check box.
        if (id == 6) {
            config.setCheckedItem(StringResources.getStringResourceId("never_show_again"), new GpsToggleListener(this));
        }
        // Recorded before showing, so dialogId names this prompt even when the activity refuses
        // it.
        dialogId = id;
        return ((GameActivity) GameActivity.activityContext).showCustomDialog(config);
    }

    public final boolean showAlertDialog(int id) {
        return showDialog(id);
    }

    /** Shows a prompt from the init thread and waits for its answer. */
    private void ask(int id) {
        // Blocks only when the prompt was shown; a refused prompt returns at once.
        if (showDialog(id)) {
            synchronized (waitLock) {
                try {
                    // A single wait with no condition: any notifyAll on waitLock ends it, such as
                    // onActivate after a settings visit, or release.
                    waitLock.wait();
                } catch (InterruptedException e) {
                    GameActivity.printException(e);
                }
            }
        }
    }

    public final void removeMyDialog() {
        // The id is read now, so a prompt shown before the UI thread runs this does not change
        // which dialog is removed.
        final int id = dialogId;
        final GameActivity activity = (GameActivity) GameActivity.activityContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.removeDialog(id);
            }
        });
    }

    public final void showToast(String text) {
        ((GameActivity) GameActivity.activityContext).showTipAlways(text);
    }

    /** With createShortCut=auto the home-screen shortcut is made once, without asking. */
    public final void createShortcutIfNeeded() {
        if ("auto".equals(GameConfig.lastPayCode) && EvnenexCache.getInstance().getString("_mcm_short_cut__") == null) {
            ((GameActivity) GameActivity.activityContext).addShortcut(StringResources.getStringByKey("app_name"),
                    GameActivity.getResourceId("icon"));
            // The marker is stored after the shortcut, so the shortcut is made at most once.
            EvnenexCache.getInstance().putString("_mcm_short_cut__", "created");
        }
    }

    /** With CMCC preferred (inGameMenu) and no Wi-Fi, the CMCC Wi-Fi prompt asks first. */
    public final void runInGameMenu() {
        if (!isWifiOn()) {
            ask(2);
        }
    }

    /** With a location request (isExpired) and GPS not declined before, the location prompt asks first. */
    public final void showExpiredPrompt() {
        // Only the stored value true skips the prompt.
        if (!"true".equals(EvnenexCache.getInstance().getString("_mcm_open_gps__"))) {
            ask(6);
        }
    }

    /** With any other createShortCut setting (not none) the user is asked once; the answer is kept. */
    public final void checkSingleOrderIfNeeded() {
        // Nothing here stores the marker, so the prompt is asked on every call until it exists.
        if (!"auto".equals(GameConfig.lastPayCode) && EvnenexCache.getInstance().getString("_mcm_short_cut__") == null) {
            ask(1);
        }
    }

    /** While the network starts (isUpdating) the phone number is asked of the number service. */
    public final void onCycle() {
        String number = PalmUtils.getRespondString(GameConfig.spiUrl, false, 10000);
        // A null answer keeps the old playerName; otherwise the number is stored trimmed.
        if (number != null) {
            GameConfig.playerName = number.trim();
        }
    }

    // ------------------------------------------------------------------ platform

    public final void callPhone(String number) {
        // A bare number gains the tel: prefix, and one that has it is passed unchanged, so openUrl
        // always gets a tel: URI.
        platform.openUrl(number.startsWith("tel:") ? number : "tel:" + number);
    }

    /** Picks a contact with the system picker; GameActivity hands the answer (request 2003) back. */
    public final void pickContact(ContactPickRequest request) {
        // Stored before the picker starts, so the answer finds it; a second pick before the first
        // answer replaces the first request.
        ContactManager.getInstance().setRequest(request);
        startContactPick();
    }

    public final void startContactsPlugin(ContactRequest request) {
        ContactManager.getInstance().setRequest(request);
        startContactPick();
    }

    private void startContactPick() {
        final GameActivity activity = (GameActivity) GameActivity.activityContext;
        // The picker is started on the UI thread, whichever thread asks for it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivityForResult(ContactManager.createPickIntent(), ContactManager.PICK_REQUEST);
            }
        });
    }

    public final void sendSms(String address, String text, boolean mms) {
        if (address == null || address.length() == 0) {
            // an indirect send: the phone's messaging app takes the text, and the user picks the recipient
            GameActivity.activityContext.startActivity(
                    new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text));
            return;
        }
        // With an address the text goes straight to SmsSender, without the messaging app.
        SmsSender.create(GameActivity.activityContext).send(address, text);
    }

    public final BitmapImage createImage(int width, int height) {
        return BitmapImage.createEmpty(width, height);
    }

    /** The last frame the host showed. */
    public final BitmapImage getScreen() {
        return HostBase.getCurrentImage();
    }

    public final BitmapImage copyScreenBuffer(int x, int y, int width, int height) {
        BitmapImage screen = getScreen();
        // Before the host has shown a frame, a blank image of the asked size comes back instead of
        // a crop.
        return screen == null ? createImage(width, height) : BitmapImage.crop(screen, x, y, width, height);
    }

    public final BitmapImage captureScreen(int x, int y, int width, int height) {
        return copyScreenBuffer(x, y, width, height);
    }

    public final BitmapImage getCachedBuffer(int width, int height) {
        return createImage(width, height);
    }

    /** The handler hears each step of the canvas sliding (setTranslate). */
    public static void addHandler(Handler handler) {
        HostBase.submit(handler);
    }

    public static void removeHandler(Handler handler) {
        HostBase.dispatch(handler);
    }

    /** The input overlay hears of size changes (the soft keyboard). */
    public static void setKeyListener(InputHelper helper) {
        HostBase.notify(helper);
    }

    public static void removeKeyListener(InputHelper helper) {
        HostBase.broadcast(helper);
        HostBase.dispatch(helper);
    }

    /**
     * Slides the canvas to the vertical offset translateY (negative moves it up) so the input
     * overlay stays above the keyboard; the helper hears each step as the same offset (onValue).
     */
    public static void setTranslate(int translateY, InputHelper helper) {
        HostBase.sendEvent(translateY, helper);
    }

    public static int getKeyboardHeight() {
        return HostBase.getHostState();
    }
}
