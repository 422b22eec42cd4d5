/*
 * Posts one "new message" notification a few seconds after the service is started. onStart
 * launches a worker thread that sleeps CHECK_SPAN milliseconds, calls setNotification once and
 * then clears the checking flag, so the loop makes one pass and the thread ends. A new thread is
 * made only when none is alive, so repeated starts during the wait share one thread.
 * setNotification uses the NotificationManager fetched in onCreate.
 */
package com.ixlevel.zhaoyoudian.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class CheckNewsServices extends Service {

	private static final MyLogger logger = MyLogger
			.getLogger(CheckNewsServices.class.getSimpleName());
	/**
	 * Delay in milliseconds before the notification, so 3000 is three seconds.
	 */
	public static final int CHECK_SPAN = 3000;

	private Thread mCheckThread = null;
	private NotificationManager mNotificationManager = null;
	private boolean checking = true;

	@Override
	public void onCreate() {
		super.onCreate();
		logger.v("onCreate");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		logger.v("onStart");
		// Starting again after the thread has ended resets checking and posts a fresh
		// notification.
		if (mCheckThread == null || !mCheckThread.isAlive()) {
			checking = true;
			mCheckThread = new Thread() {
				@Override
				public void run() {
					while (checking) {
						logger.v("begin check is there any news");
						try {
							sleep(CHECK_SPAN);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Passing DEFAULT_LIGHTS as the defaults mask asks only for the default
						// light, with no default sound or vibration.
						setNotification(Notification.DEFAULT_LIGHTS);
						checking = false;
						logger.v("after check is there any news");
					}
				}
			};

			mCheckThread.start();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Show a notification that new messages have arrived.
	 */
	private void setNotification(int flag) {

		Intent intent = new Intent(this, CouponMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		// The text used in the ticker and the expanded notification
		CharSequence text = this.getText(R.string.new_msg_coming);
		// Set the icon, text shown in status bar and time stamp
		Notification notification = new Notification(R.drawable.logo, text,
				System.currentTimeMillis());

		notification.setLatestEventInfo(this,
				getText(R.string.new_msg_coming), text, contentIntent);

		notification.defaults = flag;

		// The string resource id doubles as the notification id, so each post replaces the
		// previous one instead of adding another.
		mNotificationManager.notify(R.string.new_msg_coming, notification);
	}

	/*
	 * The method cancels the notification
	 */
	private void cancelNotify(int id) {
		mNotificationManager.cancel(id);
	}
}
