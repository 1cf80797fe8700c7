/*
 * Prints messages to the Android log under a fixed tag at four levels, gated by
 * GameConfig.requestCount as read at each call: a message prints when its level number is at least
 * that value. The factories return the shared empty-tagged logger when debug is off at creation,
 * but that object still prints if the level later drops. debug also goes to GameActivity.logDebug
 * whenever GameConfig.debugLog is true. Messages longer than 1000 characters are cut, and null
 * ones are skipped.
 */
package com.evnenex.config;

import android.util.Log;

import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

public final class Logger {
    public static int LEVEL_DEBUG = 0;
    public static int LEVEL_INFO = 1;
    public static int LEVEL_WARN = 2;
    public static int LEVEL_ERROR = 3;
    public static int LEVEL_FATAL = 4;
    private static Logger DISABLED_LOGGER = new Logger("");
    private String tag = null;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger forClass(Class c) {
        if (LEVEL_DEBUG < GameConfig.requestCount) {
            return DISABLED_LOGGER;
        } else {
            // 只保留类的简单名
            String tag = c.getName();
            // Drops everything up to the last dot, e.g. com.evnenex.config.Logger becomes Logger.
            while (true) {
                int posi = tag.indexOf(".");
                if (posi != -1) {
                    tag = tag.substring(posi + 1);
                }
                if (posi == -1) {
                    break;
                }
            }
            return new Logger(tag);
        }
    }

    public static Logger forTag(String tag) {
        if (LEVEL_DEBUG < GameConfig.requestCount) {
            return DISABLED_LOGGER;
        }
        return new Logger(tag);
    }

    final public void debug(String s) {
        if (GameConfig.debugLog) {
            // This branch ignores the level and runs even for a null message, which prints as the
            // word null.
            GameActivity.logDebug(tag + " - DEBUG " + s);
        }

        if (LEVEL_DEBUG >= GameConfig.requestCount) {
            if (s == null) {
                return;
            }
            if (s.length() > 1000) {
                s = s.substring(0, 1000);
            }
            Log.i("MCM_Logger", (tag != null ? tag : "") + " - DEBUG: " + s);
        }
    }

    final public void info(String s) {
        if (LEVEL_INFO >= GameConfig.requestCount) {
            if (s == null) {
                return;
            }
            if (s.length() > 1000) {
                s = s.substring(0, 1000);
            }
            Log.i("MCM_Logger", (tag != null ? tag : "") + " - INFO: " + s);
        }
    }

    final public void error(String s) {
        if (LEVEL_ERROR >= GameConfig.requestCount) {
            if (s == null) {
                return;
            }
            if (s.length() > 1000) {
                s = s.substring(0, 1000);
            }
            Log.i("MCM_Logger", (tag != null ? tag : "") + " - ERROR: " + s);
        }
    }
}
