/*
 * Process-wide game settings and runtime state, held in public static fields that any class reads
 * and writes directly. A change takes effect through whichever code reads the field next.
 * TileLayer, for example, takes fontCache as the default font for text layers. resetDefaults
 * restores only the storage, packet, purchase, path, login, exit, network-type and session fields
 * to their declared values, and leaves every other field as it is.
 */
package com.evnenex.core;

import app.apn.ConnectionController;
import app.device.TextMetrics;
import com.evnenex.mtk.UiComponent;

import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Global configuration and state for the game.
 */
public final class GameConfig {
    /**
     * These have no initializer, so this flag starts false and the next three fields start null
     * until they are assigned elsewhere.
     */
    public static boolean statusFlag;
    public static UiComponent activeItem;
    public static WebView webView;
    public static EditText editText;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static int difficulty = 1;
    public static boolean autoPlay = false;
    /**
     * Both stay 0 until they are assigned elsewhere.
     */
    public static int gameWidth = 0;
    public static int gameHeight = 0;
    public static boolean paused = false;
    public static int keyMenu = 82;
    public static int playerSpeed = 4;
    public static int scrollOffset = -8;
    /**
     * An empty string rather than null, so it can be read without a null check.
     */
    public static String playerName = "";
    public static boolean netEnabled = true;
    public static int chargeMode = 1;
    public static int mapStyle = 2;
    public static boolean cheatEnabled = false;
    public static boolean isDemo = false;
    public static String channelCode = "OMS";
    /**
     * Starts null, unlike saveName, which starts as an empty string.
     */
    public static byte[] saveBuffer = null;
    public static String saveName = "";
    /**
     * Both counters start at 0, and nothing in this class bounds or resets them.
     */
    public static int loadProgress = 0;
    public static int tickCount = 0;
    /**
     * Created once, when the class is first initialized. TileLayer copies this reference into a
     * text layer only during initialize or resetLayout, so replacing it affects only layers set up
     * afterwards.
     */
    public static TextMetrics fontCache = TextMetrics.create();
    /** Image sprite layers draw through TileLayer.getTile's scaled-tile cache; false scales at each draw (drawTo). */
    public static boolean useTileCache = true;
    public static boolean vibrationEnabled = true;
    public static boolean wifiOnly = true;
    public static boolean autoSave = true;
    public static int maxEnemies = 200;
    public static int tileSize = 24;
    public static int fontSize = 18;
    public static UiComponent cursorItem = null;
    public static int maxRecords = 100;
    public static boolean isLoading = false;
    public static boolean isConnected = false;
    public static String lastUrl = null;
    public static int retryLimit = 20;
    /**
     * Starts null, so readers must check it before indexing.
     */
    public static int[] scoreTable = null;
    public static boolean wasInterrupted = false;
    /**
     * Null until a ConnectionController is assigned elsewhere.
     */
    public static ConnectionController netService = null;
    public static String storageRoot = "/sdcard/";
    /**
     * This field, lastLevel, pendingOrder, pendingSlot, activeSocketId and activeChannel all start
     * at -1, which is below every valid array index.
     */
    public static int selectedSlot = -1;
    public static boolean showHints = true;
    public static int packetCount = 1;
    public static boolean exitRequested = false;
    public static boolean loggedIn = false;
    public static boolean pendingPurchase = false;
    public static String networkType = "none";
    public static String lastResult = "none";
    public static String pendingPath = null;
    public static int retryCount = 2;
    /**
     * The initial value is spelled exactly as written, so any comparison against it must use that
     * spelling.
     */
    public static String operatorName = "unknow";
    public static boolean gprsEnabled = true;
    public static String sessionToken = null;
    public static String uploadUrl = null;
    public static int lastLevel = -1;
    public static String fieldSeparator = ";";
    public static boolean hasPendingSms = false;
    public static String smsPort = null;
    public static boolean smsEnabled = true;
    public static boolean isGameOver = false;
    public static String orderId = null;
    public static boolean hintsShown = true;
    public static boolean locked = false;
    /**
     * A raw, unsynchronized ArrayList shared by every user of this class, so the type of its
     * elements is not checked.
     */
    public static List pendingMessages = new ArrayList();
    public static boolean autoRefresh = true;
    public static boolean isNetworkBusy = false;
    public static int errorCount = 0;
    public static String lastMessage = "";
    public static String serverIp = "192.168.1.1";
    public static int serverPort = 9001;
    public static int backupPort = 9003;
    public static boolean useHttps = false;
    public static String transportMode = "socket";
    public static boolean isMuted = false;
    public static boolean httpByProxy = true;
    public static String proxyAddress = "10.0.0.172:80";
    public static int activeSocketId = -1;
    public static int activeChannel = -1;
    /**
     * Boxed, so it can hold null as a third state besides true and false.
     */
    public static Boolean cachedFlag = null;
    public static String logoFile = "logo.jpg";
    public static String appVersion = "0.0.0";
    public static String subscriberCode = "000000";
    public static String lastCommand = "none";
    public static boolean isUpdating = false;
    public static String spiUrl = "http://203.0.113.10:80/spi/getmobile.do";
    public static int requestCount = 0;
    public static boolean isRegistered = false;
    public static boolean isFirstRun = false;
    public static boolean debugLog = false;
    public static int pendingOrder = -1;
    public static int pendingSlot = -1;
    public static boolean isSoundReady = true;
    public static boolean skipIntro = false;
    public static boolean showLogo = true;
    public static String lastTitle = "";
    public static boolean allowRetry = true;
    public static boolean isCharging = false;
    public static boolean isBusy = false;
    public static int maxRetries = 3;
    public static boolean inGameMenu = false;
    public static boolean bgmPlaying = true;
    public static boolean enabledFlag = true;
    public static boolean sfxPlaying = false;
    public static int moveState = 0;
    public static String lastPayCode = "none";
    public static boolean isTrial = false;
    public static boolean isOffline = false;
    public static boolean needsRestart = false;
    public static String pendingNotice = "";
    public static long refreshInterval = 300000L;
    /** Push server of WasuPushMessageService21 (config pushServerHost / pushServerPort); unset: the service's own. */
    public static String pushServerHost = null;
    public static int pushServerPort = 0;
    public static boolean isExpired = false;
    public static String cookieValue = null;
    public static String authToken = null;
    public static String regionCode = null;
    public static String channelId = null;
    public static String messageBody = null;
    public static String phoneNumber = null;
    public static String serviceCode = null;
    public static String contentUrl = null;
    public static String chargeId = null;
    /** Set once the map page has loaded in webView. */
    public static boolean inputVisible = false;
    /** The APN that PalmUtils.initNetwork connects to; null leaves the network as it is. */
    public static String expectedResult = null;
    /** Largest size of each component pool; a negative value means no limit. */
    public static int maxPooledComponents = -1;

    /**
     * Resets the storage, packet count, purchase and session settings to their defaults.
     */
    public static void resetDefaults() {
        // Each value assigned here equals the field's declared initializer, so a call right after
        // class load changes nothing; keep the two in step when changing either one. Fields not
        // listed here keep their current values.
        storageRoot = "/sdcard/";
        packetCount = 1;
        pendingPurchase = false;
        pendingPath = null;
        loggedIn = false;
        exitRequested = false;
        networkType = "none";
        sessionToken = null;
    }
}
