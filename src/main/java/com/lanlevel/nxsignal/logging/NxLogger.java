package com.lanlevel.nxsignal.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Logging for the SDK: formats the message with its arguments and writes it to the Android log.
 */
public class NxLogger {

  /**
   * On by default; false drops every message, fatal ones included.
   */
  private static boolean isOutputLoggingToConsole = true;

  public static void setIsOutputLoggingToConsole(boolean outputLoggingToConsole) {
    isOutputLoggingToConsole = outputLoggingToConsole;
  }

  public static void verbose(String tag, String format, Object... args) {
    log(Log.VERBOSE, tag, format, args);
  }

  public static void info(String tag, String format, Object... args) {
    log(Log.INFO, tag, format, args);
  }

  public static void warn(String tag, String format, Object... args) {
    log(Log.WARN, tag, format, args);
  }

  public static void error(String tag, String format, Object... args) {
    log(Log.ERROR, tag, format, args);
  }

  /**
   * Written at Log.ASSERT, the highest Android log priority.
   */
  public static void fatal(String tag, String format, Object... args) {
    log(Log.ASSERT, tag, format, args);
  }

  private static void log(int priority, String tag, String format, Object... args) {
    if (isOutputLoggingToConsole) {
      // A message without arguments is written as is, so a '%' in it is not read as a format.
      Log.println(priority, tag, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
  }
}
