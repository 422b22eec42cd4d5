/*
 * Hands out one logger per class name, cached in a shared table. Each logger prefixes its messages
 * with the class name and writes to the Android log under one common tag. All output is gated by
 * the static sIsLoggerEnable flag, which is off by default and which DebugHelpper can switch on.
 */
package com.ixlevel.zhaoyoudian.util;

import android.util.Log;

import java.util.Hashtable;

public class MyLogger
{
  /**
   * Shared by every logger instance; while it is false, every call returns without formatting or
   * writing anything.
   */
  public static boolean sIsLoggerEnable = false;
  private final static String LOG_TAG = "[=====ZhaoYouDian=====]";
  private String mClassName;
  private static Hashtable<String, MyLogger> loggerTable = new Hashtable<String, MyLogger>();

  /**
   * The same name always gets the cached instance. Hashtable makes get and put individually
   * synchronized, but two threads asking for a new name at once can each create a logger, and the
   * later put wins.
   */
  public static MyLogger getLogger(String className)
  {
    MyLogger classLogger = loggerTable.get(className);
    if (classLogger == null)
    {
      classLogger = new MyLogger(className);
      loggerTable.put(className, classLogger);
    }
    return classLogger;
  }

  private MyLogger(String className)
  {
    this.mClassName = className;
  }

  public void v(String msg)
  {
    if (sIsLoggerEnable)
    {
      Log.v(LOG_TAG, "[" + mClassName + ":] " + msg);
    }
  }

  public void d(String msg)
  {
    if (sIsLoggerEnable)
    {
      Log.d(LOG_TAG, "[" + mClassName + ":] " + msg);
    }
  }

  public void i(String msg)
  {
    if (sIsLoggerEnable)
    {
      Log.i(LOG_TAG, "[" + mClassName + ":] " + msg);
    }
  }

  /**
   * Appends the throwable's stack trace on a new line after the message.
   */
  public void i(String msg, Throwable tr)
  {
    if (sIsLoggerEnable)
    {
      Log.i(LOG_TAG, "[" + mClassName + ":] " + msg + "\n" + Log.getStackTraceString(tr));
    }
  }

  public void w(String msg)
  {
    if (sIsLoggerEnable)
    {
      Log.w(LOG_TAG, "[" + mClassName + ":] " + msg);
    }
  }

  public void w(String msg, Throwable tr)
  {
    if (sIsLoggerEnable)
    {
      Log.w(LOG_TAG, "[" + mClassName + ":] " + msg + "\n" + Log.getStackTraceString(tr));
    }
  }

  public void e(String msg)
  {
    if (sIsLoggerEnable)
    {
      Log.e(LOG_TAG, "[" + mClassName + ":] " + msg);
    }
  }

  public void e(String msg, Throwable tr)
  {
    if (sIsLoggerEnable)
    {
      Log.e(LOG_TAG, "[" + mClassName + ":] " + msg + "\n" + Log.getStackTraceString(tr));
    }
  }
}
