/*
 * A process-wide singleton logger that writes messages to the Android log under the tag
 * "TMBPlayer" when enabled, and appends them line by line to a UTF-8 file when file output is on.
 * setFileOutput only chooses the directory and file path; the file itself is created on the first
 * write, replacing any older one. log, logDebug and logError behave the same. close drops the
 * writer and the instance, so the next call gets a fresh logger with both outputs off.
 */
package com.dalretra.tivc;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * the SDK logger class 
 */
public final class Logger {

    /**
     * Set by setFileOutput; writeLine needs it to be non-null at the moment it opens the file.
     */
    private String logFilePath;
    private boolean enabled;
    private boolean fileOutput;
    /**
     * Opened lazily by writeLine; null before the first write, after close, and after any write
     * failure.
     */
    private BufferedWriter writer;
    private static Logger instance = new Logger();

    private Logger() {
        super();
    }

    /**
     * close the logger
     */
    public static void close() {
        Logger instance = Logger.getInstance();
        instance.logFilePath = null;
        if (instance.writer != null) {
            try {
                instance.writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instance.writer = null;
        }
        Logger.instance = null;
    }

    /**
     * write the debug message to the log
     * @param s the content
     */
    public static final void log(String s) {
        Logger instance = Logger.getInstance();
        if (instance.enabled) {
            Log.i("TMBPlayer", s);
        }
        if (instance.fileOutput) {
            instance.writeLine(s);
        }
    }

    /**
     * set log enabled or not
     * @param enabled the flag
     */
    public static void setEnabled(boolean enabled) {
        Logger.getInstance().enabled = enabled;
    }

    /**
     * set writing the log to a file enabled or not
     * @param enabled the flag
     * @param path the log directory, or null for the external storage
     */
    public static void setFileOutput(boolean enabled, String path) {
        Logger instance = Logger.getInstance();
        instance.fileOutput = enabled;
        // With a null path, file output needs mounted external storage and is switched back off
        // otherwise. The default directory is "tivc" under the storage root, and the file name is
        // always "logger.txt".
        if (enabled) {
            String directoryPath = path;
            if (directoryPath == null) {
                String state = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Log.e("TMBPlayer", "External Storage is: " + state);
                    instance.fileOutput = false;
                    return;
                }
                directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "tivc";
            }

            File directory = new File(directoryPath);

            if (!directory.exists() || directory.isFile()) {
                directory.mkdirs();
            }

            instance.logFilePath = directoryPath + File.separator + "logger.txt";
        }
    }

    /**
     * get the logger instance
     */
    private static Logger getInstance() {
        // close sets the instance to null, so this recreates a logger whose flags are all false.
        if (instance == null) {

            instance = new Logger();
        }
        return instance;
    }

    /**
     * write the debug message to the log
     * @param s the content
     */
    public static final void logDebug(String s) {
        Logger instance = Logger.getInstance();
        if (instance.enabled) {
            Log.i("TMBPlayer", s);
        }
        if (instance.fileOutput) {
            instance.writeLine(s);
        }
    }

    /**
     * write the error message to the log
     * @param s the content
     */
    public static final void logError(String s) {
        Logger instance = Logger.getInstance();
        if (instance.enabled) {
            Log.i("TMBPlayer", s);
        }
        if (instance.fileOutput) {
            instance.writeLine(s);
        }
    }
    
    /**
     * Opening deletes any existing file at the path, so each new writer starts an empty file,
     * including a reopen after a failure. If createNewFile returns false, the writer stays null,
     * the write throws, and the line is dropped. Any exception closes the writer so the next call
     * tries to open it again. Lines reach the file only when the buffer fills or the writer is
     * closed.
     */
    private void writeLine(String s) {
        try {
            if (writer == null) {
                File file = new File(logFilePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                if (file.createNewFile()) {
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                            logFilePath), "utf-8"));
                }
            }
            writer.write(s);
            writer.newLine();
        } catch (Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                writer = null;
            }
        }
    }

}
