/*
 * Loads the game's settings into the static fields of GameConfig in three layers, each overriding
 * the one before. The first layer is the defaults of a new Config object. The second is a config
 * text, read from the private file when an id is given, or else from the raw resource named
 * config. The third is an optional file named config in a folder named after the app_name string
 * on external storage. load copies the defaults and calls readConfig, which parses the text
 * layers, then logs every resulting value with the two secrets masked.
 */
package com.evnenex.config;

import android.content.Context;
import android.os.Environment;

import com.evnenex.commons.Config;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.dalretra.android.GameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 配置文件读取
 */
public final class ConfigLoader {
    /**
     * Created once when the class loads, before load can change GameConfig.requestCount, so
     * whether this is a tagged Logger or the shared empty-tagged one depends on the level at that
     * moment; every call still checks the current level.
     */
    private static Logger log = Logger.forTag("ConfigParser");

    /** Reads the settings: the private folder's config for aID, else raw/config through context. */
    public static void load(String aID, Context context) {
        // Readingfailures are caught inside readConfig, so this catch only sees failures while
        // copying defaults or logging; fields already assigned keep their new values.
        try {
            // The id is stored first and also decides in readConfig whether the private file is
            // tried; a null id goes straight to the raw resource.
            GameConfig.orderId = aID;
            // Every default is copied before parsing, so a key the text does not set, or sets to a
            // blank value, keeps the Config value; the pairing here, not the field names, tells
            // which default feeds which field, and the log labels below name the keys used in the
            // text.
            Config config = new Config();
            GameConfig.serverIp = config.cfgConnectionHost;
            GameConfig.serverPort = config.cfgSocketPort;
            GameConfig.backupPort = config.cfgHttpPort;
            // useHttps only ever receives this default: the autoDetect key is matched during
            // parsing but its branch is empty.
            GameConfig.useHttps = config.cfgConnectionAutoDetected;
            // retryCount is not derived here; it is only recomputed when the text sets
            // connectType, so with the default mode it keeps whatever value GameConfig starts
            // with.
            GameConfig.transportMode = config.cfgConnectType;

            GameConfig.isMuted = config.cfgSocketHeadDeclare;
            GameConfig.httpByProxy = config.cfgHttpByProxy;
            GameConfig.proxyAddress = config.cfgHttpProxyAddress;
            GameConfig.activeSocketId = config.cfgMaxMuteTime;
            GameConfig.activeChannel = config.cfgHttpRefreshTime;
            GameConfig.cachedFlag = config.cfgSocketReadBlock;

            GameConfig.logoFile = config.cfgFlashScreenName;
            GameConfig.appVersion = config.cfgPublishVersion;
            GameConfig.subscriberCode = config.cfgPublishChanner;
            GameConfig.lastCommand = config.cfgAssignedMobile;
            GameConfig.isUpdating = config.cfgGetPhoneNumber;
            GameConfig.spiUrl = config.cfgGetNumberUrl;

            // requestCount is the level Logger compares against: a message prints when its level
            // number is at least this value.
            GameConfig.requestCount = config.cfgRootLogger;
            GameConfig.isRegistered = config.cfgUseNIO;
            GameConfig.isFirstRun = config.cfgShowTip;
            GameConfig.debugLog = config.cfgPrintLog;
            GameConfig.pendingOrder = config.cfgScreenWidth;
            GameConfig.pendingSlot = config.cfgScreenHeight;
            GameConfig.isSoundReady = config.cfgNeedSysAlertDialog;
            GameConfig.skipIntro = config.cfgShowPackageNotify;
            GameConfig.showLogo = config.cfgShowNetchangeNotify;
            GameConfig.lastTitle = config.cfgPlayerPhoneModel;
            GameConfig.allowRetry = config.cfgIsFullScreen;
            GameConfig.autoPlay = config.cfgOpenInputMemory;
            GameConfig.isCharging = config.cfgUseDefaultApn;
            GameConfig.maxRetries = config.cfgUserUnrespond;
            GameConfig.inGameMenu = config.cfgCmccPrefered;
            GameConfig.bgmPlaying = config.cfgKeepScreenOn;
            GameConfig.sfxPlaying = config.cfgCloseCmccOnExit;
            GameConfig.lastPayCode = config.cfgCreateShortCut;
            GameConfig.isTrial = config.cfgUseLbs;
            GameConfig.pendingNotice = config.cfgNotifyMsgUrl;
            GameConfig.refreshInterval = config.cfgNotifyRefreshTime;
            GameConfig.isExpired = config.cfgRequestLocation;
            GameConfig.cookieValue = config.cfgQQAuthAppID;
            GameConfig.authToken = config.cfgQQAuthRedirectURI;
            GameConfig.regionCode = config.cfgQQWeiboAppKey;
            GameConfig.channelId = config.cfgQQWeiboAppSecret;
            GameConfig.messageBody = config.cfgQQWeiboRedirectURL;

            GameConfig.phoneNumber = config.cfgSinaWeiboAppKey;
            GameConfig.serviceCode = config.cfgSinaWeiboAppSecret;
            GameConfig.contentUrl = config.cfgSinaWeiboRedirectURI;
            
            GameConfig.chargeId = config.cfgWeixinAppID;

            // Parsing must follow the copy above, since each parsed key only overwrites its own
            // field.
            readConfig(aID, context);
            log.debug("hostAddress set to:" + GameConfig.serverIp);
            log.debug("socketPort set to:" + GameConfig.serverPort);
            // Config.LANGUAGE is not copied above; only a language key changes it, storing it
            // lowercased with a leading underscore, e.g. ZH becomes _zh.
            log.debug("language set to:" + Config.LANGUAGE);
            log.debug("httpPort set to:" + GameConfig.backupPort);
            log.debug("autoDetect set to:" + GameConfig.useHttps);
            log.debug("connectType set to:" + GameConfig.transportMode);
            log.debug("socketHead set to:" + GameConfig.isMuted);
            log.debug("httpByProxy set to:" + GameConfig.httpByProxy);
            log.debug("httpGateWay set to:" + GameConfig.proxyAddress);
            log.debug("maxMuteTime set to:" + GameConfig.activeSocketId);
            log.debug("httpRefreshTime set to:" + GameConfig.activeChannel);
            log.debug("socketReadBlock set to:" + GameConfig.cachedFlag);

            log.debug("flashScreen set to:" + GameConfig.logoFile);
            log.debug("version set to:" + GameConfig.appVersion);
            log.debug("channelCode set to:" + GameConfig.subscriberCode);
            log.debug("appointedMobile set to:" + GameConfig.lastCommand);

            log.debug("rootLogger set to:" + GameConfig.requestCount);
            log.debug("accessPhoneNumber set to:" + GameConfig.isUpdating);
            log.debug("getNumberUrl set to:" + GameConfig.spiUrl);
            log.debug("assignedScreenWidth set to:" + GameConfig.pendingOrder);
            log.debug("assignedScreenHeight set to:" + GameConfig.pendingSlot);
            log.debug("useNio set to:" + GameConfig.isRegistered);
            log.debug("showTip set to:" + GameConfig.isFirstRun);
            log.debug("printLog set to:" + GameConfig.debugLog);
            log.debug("playerPhoneModel set to:" + GameConfig.lastTitle);

            log.debug("isFullScreen set to:" + GameConfig.allowRetry);
            log.debug("isOpenInputMemory set to:" + GameConfig.autoPlay);
            log.debug("showAlertDialog set to:" + GameConfig.isSoundReady);
            log.debug("showPackageNotify set to:" + GameConfig.skipIntro);
            log.debug("showNetchangeNotify set to:" + GameConfig.showLogo);
            log.debug("useDefaultApn set to:" + GameConfig.isCharging);
            log.debug("userUnrespond set to:" + GameConfig.maxRetries);
            log.debug("cmccPrefered set to:" + GameConfig.inGameMenu);
            log.debug("keepScreenOn set to:" + GameConfig.bgmPlaying);
            log.debug("closeCmccOnExit set to:" + GameConfig.sfxPlaying);
            log.debug("createShortCut set to:" + GameConfig.lastPayCode);
            log.debug("useLbs set to:" + GameConfig.isTrial);
            log.debug("notifyMsgUrl set to:" + GameConfig.pendingNotice);
            log.debug("notifyRefreshTime set to:" + GameConfig.refreshInterval);
            log.debug("requestLocation set to:" + GameConfig.isExpired);
            log.debug("qqAuthAppID set to:" + GameConfig.cookieValue);
            log.debug("qqAuthRedirectURI set to:" + GameConfig.authToken);
            log.debug("qqWeiboAppKey set to:" + GameConfig.regionCode);
            // 密钥不写入日志
            log.debug("qqWeiboAppSecret set to:" + (GameConfig.channelId == null ? "null" : "***"));
            log.debug("qqWeiboRedirectURL set to:" + GameConfig.messageBody);
            log.debug("sinaWeiboAppKey set to:" + GameConfig.phoneNumber);
            // A null secret still prints as null, so a missing setting stays visible while a set
            // one is hidden.
            log.debug("sinaWeiboAppSecret set to:" + (GameConfig.serviceCode == null ? "null" : "***"));
            log.debug("sinaWeiboRedirectURI set to:" + GameConfig.contentUrl);
            log.debug("weixinAppID set to:" + GameConfig.chargeId);
            
        } catch (Exception ex) {
            GameActivity.printException(ex);
        }
    }

    /**
     * Parses one or two config texts into GameConfig: first the private file or raw resource,
     * then, on a second pass of the labelled loop, the external file if it exists. Any failure
     * that reaches the outer catch ends reading with a debug log, leaving every field already
     * parsed in place.
     */
    private static void readConfig(String appId, Context context) {
        try {
            // isGetConfig keeps the outer loop running and readFromSDcard makes sure the external
            // file is looked for only once, so the loop runs at most twice.
            boolean isGetConfig = true;
            boolean readFromSDcard = false;
            InputStream fis = null;

            // 获得Config文件，首先尝试读取本地config文件，有的话直接取
            if (appId != null) {
                // Any failure to open the private file, not only its absence, falls back to the
                // raw resource.
                try {
                    fis = PalmUtils.openPrivateFile("config");
                } catch (Exception e) {
                    fis = null;
                }
            }

            // 没有的话，就只有从默认配置里面取
            if (fis == null) {
                // getIdentifier returns 0 when the package has no raw resource named config, and
                // openRawResource then throws Resources.NotFoundException, which the outer catch
                // logs.
                fis = context.getResources().openRawResource(
                        context.getResources().getIdentifier("config", "raw", context.getPackageName()));
            }

            // The second pass reuses this body with fis pointing at the external file, so its keys
            // override those from the first pass.
            in_SDCard: while (isGetConfig) {
                // The buffer is sized by available(); kept bytes never outnumber bytes read, since
                // only bytes inside # pairs are kept and each closing # becomes one '|'.
                int fileLength = fis.available();
                byte[] temp = new byte[fileLength];
                int c;
                boolean tend = false; // 是否处于两个#之间
                boolean isComment = false; // 注释标志
                int tempI = 0;

                // 只保留#...#之间的内容，每段以'|'结尾；<...>之间的内容跳过
                c = fis.read();
                // Example: the text '#set socketPort=80# note #set version=2#' leaves 'set
                // socketPort=80|set version=2|' in temp; the word note lies outside any pair and
                // is dropped.
                while (c != -1) {
                    // A '<' opens a comment even inside a # pair and is never kept. While a
                    // comment is open a '#' neither opens nor closes a segment, but other
                    // characters are still kept if a segment is already open, and the closing '>'
                    // is dropped. A '>' with no open comment is kept like any other character.
                    if (c == '<') {
                        isComment = true;
                    } else if (c == '>' && isComment) {
                        isComment = false;
                    } else if (c == '#' && !isComment) {
                        // A final # with no partner never gets a '|', so its text is ignored by
                        // the split below.
                        if (!tend) {
                            tend = true;
                        } else {
                            temp[tempI] = '|';
                            tempI++;
                            tend = false;
                        }
                    } else if (tend) {
                        temp[tempI] = (byte) c;
                        tempI++;
                    }
                    c = fis.read();
                }

                fis.close();

                String configInfo = new String(temp);
                // beginString starts at -1 because indexOf treats a negative start as 0, and the
                // increment at the top of each pass moves the start past the previous '|'.
                int beginString = -1;
                int endString = -1;
                // Each pass takes the text between two '|' marks. For 'set a=1|set b=2|' the first
                // pass cuts 0..7 giving 'set a=1'; then begin becomes 7, is bumped to 8, and the
                // next '|' at 15 gives 'set b=2'.
                for (endString = configInfo.indexOf("|", beginString); endString != -1; beginString = endString, endString = configInfo
                        .indexOf("|", beginString + 1)) {
                    String thisConfig = null;
                    beginString++;
                    thisConfig = configInfo.substring(beginString, endString);
                    if (thisConfig == null) {
                        continue;
                    }
                    // Only a segment containing 'set' is used, and everything up to and including
                    // its first occurrence is discarded, so text before it is ignored.
                    int setPosi = thisConfig.indexOf("set");
                    if (setPosi == -1) {
                        continue;
                    }
                    // Trimming here only removes spaces around the whole assignment. The key and
                    // value are not trimmed, so 'set socketPort = 80' yields the key 'socketPort '
                    // which matches nothing, and a value with stray spaces makes the numeric
                    // parses throw.
                    String assignment = thisConfig.substring(setPosi + 3).trim();
                    if (assignment == null) {
                        continue;
                    }
                    // The split is at the first '=', so a value may itself contain '=', as in a
                    // URL query string.
                    int equalPosi = assignment.indexOf("=");
                    String key = assignment.substring(0, equalPosi);
                    String value = assignment.substring(equalPosi + 1);
                    if (key == null || value == null) {
                        continue;
                    }
                    // A blank value is skipped, so 'set version=' leaves the previous value in
                    // place.
                    if (value == null || !value.trim().equals("")) {
                    	// Each segment is parsed under its own catch, so a bad number such as 'set
                    	// httpPort=abc' only prints a stack trace and the following segments still
                    	// apply.
                    	try {

	                        // The key checks are independent ifs compared without case, so a
	                        // repeated key takes its last value and an unknown key is silently
	                        // ignored.
	                        if (key.equalsIgnoreCase("hostAddress") && value != null) {
	                            GameConfig.serverIp = value.trim();
	                            // Any ':port' suffix is cut off, e.g. 'host:9000' keeps only
	                            // 'host'; the port must come from socketPort.
	                            int posi = GameConfig.serverIp.indexOf(':');
	                            if (posi != -1) {
	                                GameConfig.serverIp = GameConfig.serverIp.substring(0, posi).trim();
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("socketPort") && value != null) {
	                            GameConfig.serverPort = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("language") && value != null) {
	                            Config.LANGUAGE = "_" + value.toLowerCase();
	                        }
	
	                        if (key.equalsIgnoreCase("httpPort") && value != null) {
	                            GameConfig.backupPort = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("autoDetect")) {
	                        }
	
	                        if (key.equalsIgnoreCase("connectType") && value != null) {
	                            GameConfig.transportMode = value.toLowerCase();
	                            // retryCount becomes 2 for the http transport and 1 for any other
	                            // value; 'HTTP' is lowercased first and also gives 2.
	                            GameConfig.retryCount = GameConfig.transportMode.equals("http") ? 2 : 1;
	                        }
	
	                        if (key.equalsIgnoreCase("socketHead") && value != null) {
	                            // Flags like this are true only for the word true in any case; any
	                            // other text, such as yes or 1, stores false rather than keeping
	                            // the default.
	                            GameConfig.isMuted = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("httpByProxy") && value != null) {
	                            GameConfig.httpByProxy = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("httpGateWay") && value != null) {
	                            GameConfig.proxyAddress = value;
	                        }
	
	                        if (key.equalsIgnoreCase("maxMuteTime") && value != null) {
	                            GameConfig.activeSocketId = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("httpRefreshTime") && value != null) {
	                            GameConfig.activeChannel = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("socketReadBlock") && value != null) {
	                            GameConfig.cachedFlag = new Boolean(value.toLowerCase().equals("true"));
	                        }
	
	                        if (key.equalsIgnoreCase("flashScreen") && value != null) {
	                            // The word null, in any case, clears the logo file name; any other
	                            // text is stored unchanged.
	                            if (value.toLowerCase().equals("null")) {
	                                GameConfig.logoFile = null;
	                            } else {
	                                GameConfig.logoFile = value;
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("version") && value != null) {
	                            GameConfig.appVersion = value;
	                        }
	
	                        if (key.equalsIgnoreCase("channelCode") && value != null) {
	                            GameConfig.subscriberCode = value;
	                        }
	
	                        if (key.equalsIgnoreCase("appointedMobile") && value != null) {
	                            if (!value.trim().equals("")) {
	                                GameConfig.lastCommand = value;
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("rootLogger") && value != null) {
	                            // A word or a number is accepted. true gives level 0 so every
	                            // level prints, false gives 4 so debug, info and error are all
	                            // off, and a number such as 3 leaves only error. debug still
	                            // reaches GameActivity.logDebug whenever printLog is true.
	                            if (value.trim().equalsIgnoreCase("true")) {
	                                GameConfig.requestCount = 0;
	                            } else if (value.trim().equalsIgnoreCase("false")) {
	                                GameConfig.requestCount = 4;
	                            } else {
	                                GameConfig.requestCount = Integer.valueOf(value).intValue();
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("accessPhoneNumber") && value != null) {
	                        	// Any nonzero integer turns this flag on; a word such as true is
	                        	// not a number, throws, and leaves the default.
	                        	GameConfig.isUpdating = Integer.valueOf(value).intValue() != 0;
	                        }
	
	                        if (key.equalsIgnoreCase("getNumberUrl") && value != null) {
	                            GameConfig.spiUrl = value;
	                        }
	
	                        if (key.equalsIgnoreCase("assignedScreenWidth") && value != null) {
	                            GameConfig.pendingOrder = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("assignedScreenHeight") && value != null) {
	                            GameConfig.pendingSlot = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("useNio") && value != null) {
	                            GameConfig.isRegistered = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("showTip") && value != null) {
	                            GameConfig.isFirstRun = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("printLog") && value != null) {
	                            GameConfig.debugLog = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("playerPhoneModel") && value != null) {
	                            GameConfig.lastTitle = value.toLowerCase();
	                        }
	
	                        if (key.equalsIgnoreCase("isFullScreen") && value != null) {
	                            // Once the key is set, only the word false turns this off, so 'no'
	                            // still stores true.
	                            if ("false".equals(value.toLowerCase())) {
	                                GameConfig.allowRetry = false;
	                            } else {
	                                //不设置默认是true
	                                GameConfig.allowRetry = true;
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("isOpenInputMemory") && value != null) {
	                            // This and the useLbs and requestLocation flags can only be
	                            // switched on from the text. The word false leaves whatever the
	                            // defaults or the first pass set, so the external file cannot turn
	                            // them off.
	                            if ("true".equals(value.toLowerCase())) {
	                                GameConfig.autoPlay = true;
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("showAlertDialog") && value != null) {
	                            GameConfig.isSoundReady = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("showPackageNotify") && value != null) {
	                            GameConfig.skipIntro = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("showNetchangeNotify") && value != null) {
	                            GameConfig.showLogo = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("useDefaultApn") && value != null) {
	                            GameConfig.isCharging = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("userUnrespond") && value != null) {
	                            GameConfig.maxRetries = Integer.parseInt(value);
	                        }
	
	                        if (key.equalsIgnoreCase("cmccPrefered") && value != null) {
	                            GameConfig.inGameMenu = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("keepScreenOn") && value != null) {
	                            GameConfig.bgmPlaying = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("closeCmccOnExit") && value != null) {
	                            GameConfig.sfxPlaying = value.toLowerCase().equals("true");
	                        }
	
	                        if (key.equalsIgnoreCase("createShortCut") && value != null) {
	                            GameConfig.lastPayCode = value.toLowerCase();
	                        }
	
	                        if (key.equalsIgnoreCase("useLbs") && value != null) {
	                            if ("true".equals(value.toLowerCase())) {
	                                GameConfig.isTrial = true;
	                            }
	                        }
	
	                        if (key.equalsIgnoreCase("notifyMsgUrl") && value != null) {
	                            GameConfig.pendingNotice = value;
	                        }
	
	                        // The push server host and port are set only from the text; load
	                        // neither copies a default for them nor logs them.
	                        if (key.equalsIgnoreCase("pushServerHost") && value != null) {
	                            GameConfig.pushServerHost = value.trim();
	                        }

	                        if (key.equalsIgnoreCase("pushServerPort") && value != null) {
	                            GameConfig.pushServerPort = Integer.parseInt(value.trim());
	                        }

	                        if (key.equalsIgnoreCase("notifyRefreshTime") && value != null) {
	                            GameConfig.refreshInterval = Long.parseLong(value);
	                        }
	
	                        if (key.equalsIgnoreCase("requestLocation") && value != null) {
	                            if ("true".equals(value.toLowerCase())) {
	                                GameConfig.isExpired = true;
	                            }
	                        }
	
	                        // The ids, keys, secrets and redirect addresses below are all
	                        // lowercased before being stored, so mixed-case text in the file is
	                        // not kept as written.
	                        if (key.equalsIgnoreCase("qqAuthAppID") && value != null) {
	                            GameConfig.cookieValue = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("qqAuthRedirectURI") && value != null) {
	                            GameConfig.authToken = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("qqWeiboAppKey") && value != null) {
	                            GameConfig.regionCode = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("qqWeiboAppSecret") && value != null) {
	                            GameConfig.channelId = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("qqWeiboRedirectURL") && value != null) {
	                            GameConfig.messageBody = value.toLowerCase();
	                        }
	
	                        if (key.equalsIgnoreCase("sinaWeiboAppKey") && value != null) {
	                            GameConfig.phoneNumber = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("sinaWeiboAppSecret") && value != null) {
	                            GameConfig.serviceCode = value.toLowerCase();
	                        }
	                        if (key.equalsIgnoreCase("sinaWeiboRedirectURI") && value != null) {
	                            GameConfig.contentUrl = value.toLowerCase();
	                        }
	                        
	                        if (key.equalsIgnoreCase("weixinAppID") && value != null) {
	                            GameConfig.chargeId = value.toLowerCase();
	                        }
                    	} catch(Exception ex) {
                    		// The failure goes only to the stack trace output, not to the tag
                    		// logger, and the loop moves to the next segment.
                    		ex.printStackTrace();
                    	}
                    }
                }

                // 再尝试读取SD卡上的外部配置，只读一次
                File cf = null;
                // Reached after every pass; the first pass flips readFromSDcard, so the second
                // pass skips this block and ends the loop.
                if (!readFromSDcard) {
                    readFromSDcard = true;
                    // The folder is named by the app_name string, e.g. a name Game gives <external
                    // storage>/Game/config.
                    String prefix = StringResources.getStringByKey("app_name");
                    cf = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + prefix + File.separator + "config");
                    // Only an existing regular file is read; a missing file or a directory ends
                    // the loop after the first pass.
                    if (cf.exists() && cf.isFile()) {
                        isGetConfig = true;
                        fis = new FileInputStream(cf);
                        log.debug("read external config from sdcard");
                        continue in_SDCard;
                    }
                }
                isGetConfig = false;
            }
        } catch (Exception ex) {
            log.debug("read config failed!" + ex.getMessage());
        }
    }
}
