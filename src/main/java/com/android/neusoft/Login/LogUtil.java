/*
 * Appends bracketed log lines to one file on external storage. A lazily created single instance
 * creates the file if it does not exist. Each log call opens the file in append mode, writes the
 * entry built by getLog followed by the platform line separator, and closes the file. Errors are
 * swallowed: if the file cannot be created, logFile stays null and every log call does nothing.
 */
package com.android.neusoft.Login;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LogUtil
{
  public static final String INFO = "INFO";
  public static final String DEBUG = "DEBUG";
  public static final String ERROR = "ERROR";
  private static LogUtil log = null;

  private File logFile = null;

  private LogUtil()
  {
    try {
      this.logFile = new File("/sdcard/LCOPLocation.log");
      if (!this.logFile.exists())
        this.logFile.createNewFile();
    }
    catch (Exception e) {
      // With logFile null here, every later log(String...) call returns at once.
      this.logFile = null;
    }
  }

  public static String getDateString()
  {
    // The time is always formatted in the fixed GMT+8 zone, whatever the device zone is.
    Calendar cld = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      .format(cld.getTime());
    return date;
  }

  public static LogUtil getInstance()
  {
    // The class lock makes the instance get created only once, even when callers run at the same
    // time.
    synchronized (LogUtil.class) {
      if (log == null) {
        log = new LogUtil();
      }
    }
    return log;
  }

  /**
   * Wraps each part in brackets, so ("INFO", "start") gives "[INFO][start]". No arguments give "".
   */
  public static String getLog(String... logs)
  {
    StringBuffer logBuffer = new StringBuffer();
    for (int i = 0; i < logs.length; i++) {
      logBuffer.append("[");
      logBuffer.append(logs[i]);
      logBuffer.append("]");
    }
    return logBuffer.toString();
  }

  public void log(String... logs)
  {
    log(this.logFile, logs);
  }

  public void log(File file, String... logs)
  {
    // Nothing is written for a null or empty argument list or a null file.
    if ((logs == null) || (logs.length <= 0) || (file == null))
      return;
    FileOutputStream fout = null;
    try
    {
      fout = new FileOutputStream(file, true);
      String log = getLog(logs);
      // getBytes uses the platform's default charset.
      fout.write(new StringBuilder(String.valueOf(log))
        .append(Constants.LINE_SEPARATOR).toString().getBytes());
      fout.flush();
    } catch (Exception e) {
    }
    finally {
      if (fout != null)
        try {
          fout.close();
        } catch (Exception ignored) {
        }
    }
  }
}
