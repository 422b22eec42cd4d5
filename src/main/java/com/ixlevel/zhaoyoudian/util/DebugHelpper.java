/*
 * Reads the private "debug" preferences and applies debug overrides only when the stored key
 * equals DEBUG_VALIDATION_KEY and is_enabled is true. The overrides can turn on logging, replace
 * Constants.HOST or replace UpdaterSvc.UPDATE_URL. Each method repeats the same validity check and
 * changes nothing when it fails.
 */
package com.ixlevel.zhaoyoudian.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlevel.zhaoyoudian.bucks.UpdaterSvc;

public class DebugHelpper
{
  private final static String perf ="debug";
  private static final  MyLogger logger = MyLogger.getLogger("DebugHelpper");
  private static final String DEBUG_VALIDATION_KEY = "{28AC3019-7386-48d7-A6E3-CF61FB0807D6}";

  /**
   * Logging is switched on only for a positive log_level; this method never sets sIsLoggerEnable
   * back to false.
   */
  public static void updateLogLevel(Context ctx)
  {
    boolean mIsValid;
    int level;
    SharedPreferences mSP = ctx.getSharedPreferences(perf, ctx.MODE_PRIVATE);    
    mIsValid = mSP.getString("key", "asdf").equals(DEBUG_VALIDATION_KEY) && mSP.getBoolean("is_enabled", false);
    if (mIsValid)
    {
      level = mSP.getInt("log_level", 0);
      if (level>0)
        MyLogger.sIsLoggerEnable = true;
    }
  }
  
  public static void updateHostURL(Context ctx)
  {
    boolean mIsValid;
    String url;
    SharedPreferences mSP = ctx.getSharedPreferences(perf, ctx.MODE_PRIVATE);    
    mIsValid = mSP.getString("key", "asdf").equals(DEBUG_VALIDATION_KEY) && mSP.getBoolean("is_enabled", false);
    if (mIsValid)
    {
      // An empty or absent host_url leaves the current host in place.
      url=mSP.getString("host_url", "");
      logger.v("updateHostURL host url = "+url);
      if (!url.equals(""))
      {
        Constants.HOST = url;
      } 
    }    
  }

  /**
   * Returns the stored update_url when the check passes, even an empty one, and null otherwise;
   * UPDATE_URL is overwritten only for a non-empty value.
   */
  public static String getUpdateURL(Context ctx)
  {
    String url=null;
    boolean mIsValid;
    SharedPreferences mSP = ctx.getSharedPreferences(perf, ctx.MODE_PRIVATE);    
    mIsValid = mSP.getString("key", "asdf").equals(DEBUG_VALIDATION_KEY) && mSP.getBoolean("is_enabled", false);
    if (mIsValid)
    {
      url=mSP.getString("update_url", null);
      logger.v("update url = "+url);
      if (url != null && !url.equals(""))
        UpdaterSvc.UPDATE_URL = url;
   }
    return url;
  }

}
