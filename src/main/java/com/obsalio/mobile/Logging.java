package com.obsalio.mobile;

import android.util.Log;

/**
 * The Class Logging is the static logging facility of Obsalio Client API.
 */
public class Logging {

  /*
   * PUBLIC LOG LEVELS
   */

  /**
   * Log level verbose.</br></br> 
   *
   * Priority constant for the println method; use Log.v.
   */
  public static final int VERBOSE = Log.VERBOSE;

  /**
   * Log level debug.</br></br> 
   *
   * Priority constant for the println method; use Log.d.
   */
  public static final int DEBUG = Log.DEBUG;

  /**
   * Log level info.</br></br> 
   *
   * Priority constant for the println method; use Log.i.
   */
  public static final int INFO = Log.INFO;

  /**
   * Log level warning.</br></br> 
   *
   * Priority constant for the println method; use Log.w.
   */
  public static final int WARNING = Log.WARN;

  /**
   * Log level error.</br></br> 
   *
   * Priority constant for the println method; use Log.e.
   */
  public static final int ERROR = Log.ERROR;

  /**
   * Log level none, disables all logging.
   */
  public static final int NONE = Integer.MAX_VALUE;


  /*
   * CLASS VARIABLES
   */

  /** The log level. */
  private static int logLevel = ERROR;


  /*
   * CLASS METHODS
   */

  /**
   * Sets the log level.
   *
   * @param logLevel the new log level
   */
  public static void setLogLevel(int logLevel) {
    // No range check is done. Pass one of the constants above; any value above ERROR silences
    // every call, as NONE does.
    Logging.logLevel = logLevel;
  }

  /**
   * Gets the log level.
   *
   * @return the log level
   */
  public static int getLogLevel() {
    return Logging.logLevel;
  }

  /**
   * Instantiates a new logging.
   */
  private Logging() {}

  /**
   * Logs a message with the given level to the given tag.
   * If throwable is not null, the stacktrace
   * will also be logged.
   *
   * @param level the log level
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  private static void log(int level, String tag, String msg, Throwable tr) {
    // Levels are Android Log priorities, and a message is written only when its level is at or
    // above the threshold. Example: with INFO (4), info, warn and error pass, while debug (3) and
    // verbose (2) are dropped. The default ERROR shows only error calls.
    if (level >= logLevel) {
      if (tr == null) {
        // Log.println takes the priority as given, so VERBOSE to ERROR must keep Android's values
        // 2 to 6. NONE is never used as a message level.
        Log.println(level, tag, msg);
      } else {
        // The stack trace goes into the same println so it stays in one entry under the same tag
        // and priority.
        Log.println(level, tag, msg + '\n' + Log.getStackTraceString(tr));
      }
    }
  }

  /**
   * Log a message at the {@link Logging#VERBOSE} level.
   *
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  public static void verbose(String tag, String msg, Throwable tr) {
    log(VERBOSE, tag, msg, tr);
  }

  /**
   * Log a message at the {@link Logging#VERBOSE} level.
   *
   * @param tag the log tag
   * @param msg message log message
   */
  public static void verbose(String tag, String msg) {
    // The two-argument overloads pass a null throwable, so only the message is printed.
    verbose(tag, msg, null);
  }

  /**
   * Log a message at the {@link Logging#DEBUG} level.
   *
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  public static void debug(String tag, String msg, Throwable tr) {
    log(DEBUG, tag, msg, tr);
  }

  /**
   * Log a message at the {@link Logging#DEBUG} level.
   *
   * @param tag the log tag
   * @param msg the log message
   */
  public static void debug(String tag, String msg) {
    debug(tag, msg, null);
  }

  /**
   * Log a message at the {@link Logging#INFO} level.
   *
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  public static void info(String tag, String msg, Throwable tr) {
    log(INFO, tag, msg, tr);
  }

  /**
   * Log a message at the {@link Logging#INFO} level.
   *
   * @param tag the tag
   * @param msg the log message
   */
  public static void info(String tag, String msg) {
    info(tag, msg, null);
  }

  /**
   * Log a message at the {@link Logging#WARNING} level.
   *
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  public static void warn(String tag, String msg, Throwable tr) {
    log(WARNING, tag, msg, tr);
  }

  /**
   * Log a message at the {@link Logging#WARNING} level.
   *
   * @param tag the log tag
   * @param msg the log message
   */
  public static void warn(String tag, String msg) {
    warn(tag, msg, null);
  }

  /**
   * Log a message at the {@link Logging#ERROR} level.
   *
   * @param tag the log tag
   * @param msg the log message
   * @param tr the throwable
   */
  public static void error(String tag, String msg, Throwable tr) {
    log(ERROR, tag, msg, tr);
  }

  /**
   * Log a message at the {@link Logging#ERROR} level.
   *
   * @param tag the log tag
   * @param msg the log message
   */
  public static void error(String tag, String msg) {
    error(tag, msg, null);
  }
}
