package com.ixlevel.zhaoyoudian.bucks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

/**
 * <p>Register this receiver with system, then the {@link #onReceive(Context, Intent)}
 * will be invoked by system when the request action is fired.
 * 
 * <p>Make sure your receiver is robust if your receiver can be triggered by
 * your calling activities (so double click won't cause problems) 
 */
public class EventRecv extends BroadcastReceiver {
  /** Logger */
  private static final MyLogger logger = MyLogger.getLogger("EventRecv");

  /**
   * How to differentiate which action triggers the receiver? The
   * <code>intent#getAction</code> will tell
   */
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Both boot and version-update broadcasts start the updater service, so each trigger must
    // tolerate repeats.
    String strAction = intent.getAction();
    logger.v("EventRecv: " + strAction);

    if (strAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
      logger.v("================== system boot completed ==================");

      // Boot passes 1 and the version-update action passes 2; any other action is ignored.
      Util.startUpdaterSvc(ctx, UpdaterSvc.STARTUP_TYPE_BOOT);
    } else if (strAction.equals("com.ixlevel.zhaoyoudian.VERSION_UPDATE")) {
      Util.startUpdaterSvc(ctx, UpdaterSvc.STARTUP_TYPE_NORMAL);
    }
  }
}
