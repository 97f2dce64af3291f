/*
 * Sends tagged messages to the Android log and, once file logging is started, also appends them to
 * a text file on external storage. Each public log method builds a tag from the caller's stack
 * frame, writeLog splits long messages into pieces, and emitLog filters by level, writes to logcat
 * and queues a LogEntry. A HandlerThread created by startLogging drains the shared queue through
 * LogHandler into a file under an SLK directory. No entry reaches the file until startLogging has
 * created the handler, even if fileLogging is set to true directly.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Logger {
  /**
   * Prefix of the log file name and part of the handler thread's name; it is not reassigned here,
   * so it stays "Default".
   */
  private static String tagName = "Default";

  /**
   * When true, emitLog also queues every message that passes the level check for the file.
   */
  public static boolean fileLogging = false;
  /** 要打印的日志等级，默认等级为3 */
  public static int logLevel = Log.DEBUG;

  /**
   * One shared builder, reused by every emitLog call and reset before each use; emitLog holds the
   * class lock while it does.
   */
  private static final StringBuilder messageBuilder = new StringBuilder();
  /**
   * Reused by flushLogs for each written line, so file entries carry the time they were written,
   * not the time they were logged.
   */
  private static final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

  public static void setVerboseLogging(boolean enableVerboseLogging) {
    // Log.ASSERT is above every level these methods use, so with verbose logging off only errors
    // still pass emitLog's check.
    logLevel = enableVerboseLogging ? Log.DEBUG : Log.ASSERT;
  }

  /**
   * 日志类型：verbose 优先级：最低
   */
  public static void logVerbose(String tag, String message) {
    writeLog(Log.VERBOSE, buildMessageTag(tag), message);
  }

  /**
   * 用于 info 日志， 优先级：高
   */
  public static void logInfo(String message) {
    // An empty tag leaves nothing between "SLK: " and the colon, giving a tag such as "SLK:
    // :[Foo.bar(Line:12)]".
    writeLog(Log.INFO, buildMessageTag(""), message);
  }

  /**
   * 用于 info 日志， 优先级：高
   */
  public static void logInfo(String tag, String message) {
    writeLog(Log.INFO, buildMessageTag(tag), message);
  }

  /**
   * 用于 调试阶段 日志， 优先级：中
   */
  public static void logDebug(String message) {
    writeLog(Log.DEBUG, buildMessageTag(""), message);
  }

  /**
   * 用于 调试阶段 日志， 优先级：中
   */
  public static void logDebug(String tag, String message) {
    writeLog(Log.DEBUG, buildMessageTag(tag), message);
  }

  /**
   * 用于异常日志， 优先级：最高
   */
  public static void logError(String message) {
    writeLog(Log.ERROR, buildMessageTag(""), message);
  }

  /**
   * 用于异常日志， 优先级：最高
   */
  public static void logError(String tag, String message) {
    writeLog(Log.ERROR, buildMessageTag(tag), message);
  }

  /**
   * 用于警告日志， 优先级：高
   */
  public static void logWarn(String message) {
    writeLog(Log.WARN, buildMessageTag(""), message);
  }

  /**
   * 用于警告日志， 优先级：高
   */
  public static void logWarn(String tag, String message) {
    writeLog(Log.WARN, buildMessageTag(tag), message);
  }

  private static void writeLog(final int logLevel, final String tag, final String message) {
    // Messages over 2000 characters go out as 2000-character pieces, each preceded by a line
    // naming its offsets. For 4500 characters num is 2 and the pieces are 0-2000, 2000-4000 and
    // 4000-4500; for exactly 4000 the third round has start equal to end and is skipped.
    if (message != null && message.length() > 2000) {
      final int SIZE = message.length();
      final int LIMIT = 2000;
      int num = SIZE / LIMIT;
      for (int i = 0; i <= num; i++) {
        int start = LIMIT * i;
        int end = (i + 1) * LIMIT;
        end = end > SIZE ? SIZE : end;
        if (start < end) {
          emitLog(logLevel, tag, "start: " + start + "   end: " + end);
          emitLog(logLevel, tag, message.substring(start, end));
        }
      }
    } else {
      // Null messages and messages of at most 2000 characters are emitted in one call.
      emitLog(logLevel, tag, message);
    }
  }

  /**
   * Synchronized so that concurrent callers cannot interleave their use of the shared
   * messageBuilder.
   */
  private static synchronized void emitLog(int logLevel, String tag, String message) {
    // Errors always pass; other levels pass only at or above the threshold, so with the default
    // DEBUG threshold VERBOSE is dropped and DEBUG through WARN are kept.
    boolean output = (Log.ERROR == logLevel || logLevel >= Logger.logLevel);
    if (!output) return;
    switch (logLevel) {
      case Log.VERBOSE:
        Log.v(tag, message, null);
        break;
      case Log.DEBUG:
        Log.d(tag, message, null);
        break;
      case Log.INFO:
        Log.i(tag, message, null);
        break;
      case Log.WARN:
        Log.w(tag, message, null);
        break;
      case Log.ERROR:
        Log.e(tag, message, null);
        break;
      // Any other level, such as Log.ASSERT, is written as verbose.
      default:
        Log.v(tag, message, null);
        break;
    }

    messageBuilder.setLength(0);
    try {
      if (null != message) {
        messageBuilder.append(message);
      }
    } catch (Exception e) {
      messageBuilder.append(e.getMessage());
    }
    if (fileLogging) {
      LogEntry logEntry = new LogEntry();
      logEntry.level = logLevel;
      logEntry.tag = tag;
      logEntry.message = messageBuilder.toString();
      try {
        // The queue has no capacity bound, so put does not wait for space.
        logQueue.put(logEntry);
        // The handler is null if fileLogging was switched on without startLogging; entries then
        // wait in the queue until startLogging sends its first message.
        if (logHandler != null) {
          logHandler.sendEmptyMessage(1);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public static final class LogEntry {
    public int level;
    public String tag;
    public String message;
  }

  /**
   * Filled by the logging threads and drained by the handler thread in flushLogs.
   */
  private static BlockingQueue<LogEntry> logQueue = new LinkedBlockingQueue<LogEntry>();
  /**
   * Set only by startLogging; when true, LogHandler writes every queued entry instead of only full
   * batches of 20.
   */
  private static boolean flushReady = false;
  /**
   * Created on the first flush and kept for the rest of the process, so later flushes append to
   * the same file.
   */
  private static File logFile;
  private static WeakReference<Context> contextRef;

  /**
   * Looper of the single HandlerThread, kept so repeated startLogging calls reuse that thread.
   */
  private static Looper logLooper = null;

  static final class LogHandler extends Handler {

    public LogHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // With 20 or more entries waiting, exactly 20 are written and the rest wait for a later
          // message.
          if (logQueue.size() >= 20) {
            flushLogs(20);
            return;
          }

          // Below 20, everything queued is written at once, provided startLogging has run.
          if (flushReady && !logQueue.isEmpty()) flushLogs(logQueue.size());
          break;
        default:
          break;
      }
    }
  }

  private static LogHandler logHandler = null;

  private static String buildMessageTag(String messageTag) {

    String format = "[%s.%s(Line:%d)]";
    // The fixed index assumes this method is called directly from a public log method; calling it
    // through one more wrapper would report a different frame.
    StackTraceElement[] traces = Thread.currentThread().getStackTrace();
    // frame of the code that called one of the public log methods
    StackTraceElement element = traces[4];
    String className = element.getClassName();
    className = className.substring(className.lastIndexOf(".") + 1);
    int lineNumber = element.getLineNumber();
    String methodName = element.getMethodName();
    String messageHeader = String.format(format, className, methodName, lineNumber);
    messageTag = TextUtils.isEmpty(messageTag) ? "" : messageTag;
    final String baseTag = "SLK: ";
    return baseTag + messageTag + ":" + messageHeader;
  }

  static void flushLogs(int num) {
    // If external storage is not mounted, nothing is written and queued entries stay for a later
    // flush.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      try {
        if (logFile == null) {
          File dir =
              new File(
                  Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SLK");
          if (!dir.exists()) dir.mkdir();
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
          String fileName = String.valueOf(System.currentTimeMillis());
          if (tagName != null) {
            String deviceInfo = null;
            Context context = contextRef != null ? Logger.contextRef.get() : null;
            if (context != null) {
              // the device description is built but not put into the file name
              String description =
                  "(MANUFACTURER:" + Build.MANUFACTURER + ")"
                      + "\t(MODEL:" + Build.MODEL + ")"
                      + "\t(VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ")"
                      + "\t(SDK versionName:3.1.5)";
            }
            fileName = tagName + "-" + deviceInfo + "-" + sdf.format(new Date()) + ".log";
          }
          logFile = new File(dir.getAbsolutePath() + File.separator + fileName);
        }

        // An IOException here ends the flush before any entry is taken, so the entries stay
        // queued.
        if (!logFile.exists()) logFile.createNewFile();
      } catch (IOException ioe) {
        ioe.printStackTrace();
        return;
      }

      BufferedWriter writer = null;
      try {
        // Opened in append mode and closed after each batch, so earlier lines are kept and each
        // batch reaches the file.
        writer = new BufferedWriter(new FileWriter(logFile, true));
        // At most num entries are written; take does not block while only this thread removes
        // entries, because size was read first.
        int size = logQueue.size() > num ? num : logQueue.size();
        for (int i = 0; i < size; i++) {
          LogEntry logEntry = logQueue.take();
          writer.append(getLogLevelString(logEntry.level) + "\t");
          timestamp.setTime(System.currentTimeMillis());
          // Each line reads: level letter, tab, write time, the tag in parentheses, tab, message.
          writer.append(timestamp.toString() + " (" + logEntry.tag + ")\t" + logEntry.message);
          writer.newLine();
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        try {
          if (writer != null) {
            writer.close();
          }
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Levels outside VERBOSE to ERROR fall back to "V", matching emitLog's default branch.
   */
  private static String getLogLevelString(int logLevel) {
    String levelString = "V";
    switch (logLevel) {
      case Log.VERBOSE:
        levelString = "V";
        break;
      case Log.DEBUG:
        levelString = "D";
        break;
      case Log.INFO:
        levelString = "I";
        break;
      case Log.WARN:
        levelString = "W";
        break;
      case Log.ERROR:
        levelString = "E";
        break;
    }
    return levelString;
  }

  public static void startLogging() {
    fileLogging = true;
    flushReady = true;
    if (logLooper == null) {
      HandlerThread ht = new HandlerThread("LogExThread-" + tagName);
      ht.start();
      // getLooper waits until the new thread has prepared its looper.
      logLooper = ht.getLooper();
    }
    // A new handler is made on each call and replaces the one emitLog sends to.
    logHandler = new LogHandler(logLooper);

    // Writes out anything already queued, such as entries logged while fileLogging was set but no
    // handler existed.
    logHandler.sendEmptyMessage(1);
  }
}
