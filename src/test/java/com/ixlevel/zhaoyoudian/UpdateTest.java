/*
 * Runs the app's update flow under Robolectric against the stub server. The main screen's
 * broadcast, or a boot, starts UpdaterSvc, and the check posts a notification with id
 * R.string.update. Taps on that notification start the service again to download the release,
 * verify it and open the package installer. Tests assert on the notification text, read by
 * shown(), and on the "ZhaoYouDian" preferences, which they also set. Every step that starts the
 * service must be followed by runStarted, with type 1 for boot, 2 for a check and 3 for a tap.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.ixlevel.zhaoyoudian.bucks.DialogWrapper;
import com.ixlevel.zhaoyoudian.bucks.UpdaterSvc;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** The update check from the main screen to the package installer, and its rules. */
public class UpdateTest extends AppTestBase {

	/**
	 * Mode 0 is Context.MODE_PRIVATE. The assertions read the service's update state, version,
	 * file name and last check time from this file.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("ZhaoYouDian", 0);
	}

	/**
	 * Gives null when no update notification is posted or it was cancelled; otherwise gives its
	 * main text, which the service changes as the flow moves on.
	 */
	private String shown() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.update);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * The service of the latest start, null before the first one; every runStarted call in a test
	 * shares it.
	 */
	private ServiceController<UpdaterSvc> running;

	/** Starts the service for the last startService: the one running, else a new one, as Android does. */
	private UpdaterSvc runStarted(int type) {
		Intent i = shadowOf(app).getNextStartedService();
		assertNotNull(i);
		assertEquals(type, i.getIntExtra(UpdaterSvc.STARTUP_TYPE, 0));
		// A service that stopped itself is gone, so the next start builds a new one. While one
		// still runs, the intent only reaches its onStartCommand, which lets a second tap reach a
		// download in progress.
		if (running == null || shadowOf(running.get()).isStoppedBySelf())
			running = Robolectric.buildService(UpdaterSvc.class, i).create();
		return running.withIntent(i).startCommand(0, 1).get();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Runs the receivers now, so any startService they make is recorded before runStarted
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The update check as the main screen's broadcast starts it. */
	private void check() {
		broadcast(Constants.INTENT_VERSION_UPDATE);
		UpdaterSvc svc = runStarted(2);
		// The notification only settles once the service has stopped itself; reading it earlier
		// could see the state from before the check.
		waitFor(() -> shadowOf(svc).isStoppedBySelf());
	}

	/** Taps the update notification, and waits for its download to end if it starts one. */
	private void tap() throws Exception {
		tapOnly();
		// While downloading, the text starts with update_downloading. The wait ends when that text
		// changes or the notification is gone, so callers never assert on progress text.
		waitFor(() -> shown() == null || !shown().startsWith(app.getString(R.string.update_downloading)));
	}

	private void tapOnly() throws Exception {
		// Fails with a NullPointerException when no update notification is posted, so a check must
		// come first.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.update).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		runStarted(3);
	}

	private File local() {
		// The "none" fallback names a file the tests never create, so exists() reads false when no
		// download is recorded.
		return new File(app.getFilesDir(), prefs().getString(UpdaterSvc.UPDATE_INFO_LOCALFILE, "none"));
	}

	private void downloaded() throws Exception {
		check();
		tap();
		assertEquals(app.getString(R.string.update_downloaded), shown());
	}

	/**
	 * The app asks through an activity started on DialogWrapper. These tests expect DIALOG_ID 1
	 * for the unknown sources prompt and 2 for the file error.
	 */
	private AlertDialog dialogOf(Intent i, int id) {
		assertEquals(DialogWrapper.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra(DialogWrapper.DIALOG_ID, 0));
		start(DialogWrapper.class, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mainScreenFindsDownloadsAndInstallsTheUpdate() throws Exception {
		start(CouponMainActivity.class, welcome());
		UpdaterSvc svc = runStarted(2);
		waitFor(() -> shadowOf(svc).isStoppedBySelf());
		assertEquals(app.getString(R.string.update_available) + ": " + server.state.release.link, shown());

		// With unknown sources allowed, the tap after the download installs at once instead of
		// asking.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		tap();
		assertEquals(app.getString(R.string.update_downloaded), shown());
		assertArrayEquals(server.state.release.bytes, Files.readAllBytes(local().toPath()));
		tap();
		// The second tap finds the file already downloaded and opens it with ACTION_VIEW.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(local().getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void unknownSourcesOffAsksToAllowThem() throws Exception {
		downloaded();
		tap();
		Intent ask = shadowOf(app).getNextStartedActivity();
		AlertDialog d = dialogOf(ask, 1);
		assertEquals(app.getString(R.string.allow_install_non_market_detail), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// allowed by the time the asking screen starts: it closes, asking nothing
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		// Started again after the setting was turned on, the same asking intent finishes at once.
		assertTrue(start(DialogWrapper.class, ask).isFinishing());
	}

	@Test
	public void tappingTheRunningDownloadCancelsIt() throws Exception {
		check();
		AtomicInteger asked = new AtomicInteger();
		// The apk handler waits on this latch for at most 5 s. The first download is therefore
		// still blocked when the second tap arrives and cancels it.
		CountDownLatch sent = new CountDownLatch(1);
		StubServer.Handler h = server.handler("apk");
		server.on("apk", r -> {
			asked.incrementAndGet();
			sent.await(5, TimeUnit.SECONDS);
			return h.handle(r);
		});
		tapOnly();
		tapOnly();
		sent.countDown();
		String found = app.getString(R.string.update_available) + ": " + server.state.release.link;
		waitFor(() -> found.equals(shown()));
		settle();
		// One request only: the second tap cancelled the running download rather than starting
		// another, and the partial file was removed.
		assertEquals(1, asked.get());
		assertFalse(local().exists());
	}

	@Test
	public void corruptPackageShowsFileErrorAndResets() throws Exception {
		downloaded();
		File f = local();
		// Three bytes that form no package, written after the download passed its checks, so only
		// the install step can find the fault.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		tap();
		AlertDialog d = dialogOf(shadowOf(app).getNextStartedActivity(), 2);
		assertEquals(app.getString(R.string.update_file_error), shadowOf(d).getMessage());
		assertFalse(f.exists());
		// The error resets everything: the file is deleted, the notification cancelled, the state
		// set back to normal and the update URL removed.
		assertNull(shown());
		assertEquals(UpdaterSvc.UPDATE_STATE_NORMAL, prefs().getInt(UpdaterSvc.UPDATE_STATE, -1));
		assertFalse(prefs().contains(UpdaterSvc.UPDATE_INFO_URL));
	}

	@Test
	public void noNewerVersionShowsNothing() {
		// A release version of 1 is stored but counts as nothing newer, so nothing is posted and
		// the state stays normal.
		server.state.release.ver = 1;
		check();
		assertNull(shown());
		assertEquals(1, prefs().getInt(UpdaterSvc.UPDATE_INFO_VER, 0));
		assertEquals(UpdaterSvc.UPDATE_STATE_NORMAL, prefs().getInt(UpdaterSvc.UPDATE_STATE, -1));
	}

	@Test
	public void sizeAndMd5OfTheDownloadAreChecked() throws Exception {
		check();
		byte[] good = server.state.release.bytes;
		server.state.release.bytes = good.clone();
		// Flipping one bit of byte 100 keeps the size but changes the MD5; dropping the last byte
		// below changes the size. Each failure removes the file and keeps the notification, so the
		// next tap retries.
		server.state.release.bytes[100] ^= 1;
		tap();
		assertEquals(app.getString(R.string.update_downloadfailed), shown());
		assertFalse(local().exists());
		server.state.release.bytes = Arrays.copyOf(good, good.length - 1);
		tap();
		assertEquals(app.getString(R.string.update_downloadfailed), shown());
		server.state.release.bytes = good;
		tap();
		assertEquals(app.getString(R.string.update_downloaded), shown());
	}

	@Test
	public void checksAtMostOnceADay() {
		check();
		long last = prefs().getLong(UpdaterSvc.UPDATE_LAST_TIME, 0);
		// With the last check at T, storing T − DAY_MILLI_SECONDS + 60000 puts it one minute short
		// of that span ago, so the broadcast starts no service. Storing one millisecond past the
		// span lets check() run again.
		prefs().edit().putLong(UpdaterSvc.UPDATE_LAST_TIME, last - UpdaterSvc.DAY_MILLI_SECONDS + 60000).commit();
		broadcast(Constants.INTENT_VERSION_UPDATE);
		assertNull(shadowOf(app).getNextStartedService());
		prefs().edit().putLong(UpdaterSvc.UPDATE_LAST_TIME, last - UpdaterSvc.DAY_MILLI_SECONDS - 1).commit();
		check();
	}

	@Test
	public void bootShowsThePendingNotificationAgain() {
		check();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The notification was cancelled, so boot must rebuild it from the preferences. The last
		// check is moved two DAY_MILLI_SECONDS back, past the once-a-day limit.
		prefs().edit().putLong(UpdaterSvc.UPDATE_LAST_TIME, System.currentTimeMillis() - 2L * UpdaterSvc.DAY_MILLI_SECONDS).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		runStarted(1);
		assertEquals(app.getString(R.string.update_available) + ": " + server.state.release.link, shown());
	}
}
