/*
 * Shows an alert dialog inside its own activity, so a dialog can be raised through an intent.
 * onCreate reads the dialog ID extra and, for a known ID, calls showDialog, which makes the
 * framework call onCreateDialog to build the matching AlertDialog. Unknown IDs close the activity
 * at once. Each button of both dialogs finishes the activity, so the activity lasts only as long
 * as its dialog.
 */
package com.ixlevel.zhaoyoudian.bucks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

/**
 * Dialog in its own Activity.
 */
public class DialogWrapper extends Activity {
  // supported dialog IDs
  public static final int DIALOG_INVALID = -1;
  public static final int DIALOG_CHANGE_NON_MARKET_APP = 1;
  public static final int DIALOG_UPDATE_FILE_ERROR = 2;

  // the dialog ID
  public static final String DIALOG_ID = "dialog_id";

  /** Logger */
  private static final MyLogger logger = MyLogger.getLogger("DialogWrapper");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before setContentView, because Android rejects window feature requests once content
    // has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_wrapper);

    Intent intent = getIntent();
    // A missing extra yields DIALOG_INVALID (-1), which reaches the default branch and closes the
    // activity.
    final int nDialogID = intent.getIntExtra(DIALOG_ID, DIALOG_INVALID);

    switch (nDialogID) {
    case DialogWrapper.DIALOG_CHANGE_NON_MARKET_APP:
      // The dialog appears only while non-market installs read as disallowed (0); else this
      // activity closes.
      if (this.getNonMarketAppSetting() == 0) {
        this.showDialog(DIALOG_CHANGE_NON_MARKET_APP);
      } else {
        super.finish();
      }
      break;
    case DIALOG_UPDATE_FILE_ERROR:
      this.showDialog(nDialogID);
      break;
    default:
      logger.v("Dialog ID not found: " + nDialogID);
      super.finish();
      break;
    }
  }

  private int getNonMarketAppSetting() {
    // If the secure setting is absent, the default 0 makes it count as disallowed, so the dialog
    // is shown.
    int nOpt =
        Settings.Secure.getInt(this.getContentResolver(),
            Settings.Secure.INSTALL_NON_MARKET_APPS, 0); // default is false

    return nOpt;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder adb = new AlertDialog.Builder(this);

    // "close" event listener, used by 2 dialogs
    OnClickListener oclClose = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        DialogWrapper.this.finish();
      }
    };

    switch (id) {
    case DIALOG_CHANGE_NON_MARKET_APP:
      OnClickListener ocl = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          logger.v("user allowed to install non-market apps");

          // open the system's application settings screen
          Intent intentChangeAppSettings = new Intent();
          // Starting the settings screen before finishing leaves the user there once this activity
          // closes.
          intentChangeAppSettings
              .setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
          DialogWrapper.this.startActivity(intentChangeAppSettings);

          DialogWrapper.this.finish();
        }
      };

      adb.setIcon(android.R.drawable.ic_dialog_info);
      adb.setTitle(R.string.allow_install_non_market);
      adb.setMessage(R.string.allow_install_non_market_detail);
      adb.setPositiveButton(R.string.yes, ocl);
      adb.setNegativeButton(R.string.no, oclClose);

      break;
    case DIALOG_UPDATE_FILE_ERROR:
      adb.setIcon(android.R.drawable.ic_dialog_alert);
      adb.setTitle(R.string.app_name);
      adb.setMessage(R.string.update_file_error);
      adb.setPositiveButton(R.string.close, oclClose);

      break;
    default:
      // Here the builder has no title, message or buttons, but onCreate only ever requests the two
      // IDs handled above.
      break;
    }

    // Managed dialogs are built once per ID and then reused by later showDialog calls for that ID.
    return (adb.create());
  }
}
