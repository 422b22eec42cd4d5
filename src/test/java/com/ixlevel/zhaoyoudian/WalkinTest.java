/*
 * Tests the walk-in check end to end. The check icon turns on the microphone through
 * JiuBucksManager, and a decoder reads a shop code from tones that Air plays into Robolectric's
 * ShadowAudioRecord. The code goes to the stub server as kd_code, and the answer drives popups,
 * dialogs, vibration, a beep, the shop list and the Weibo share. Air is shared between the test
 * and the thread reading the microphone: play swaps the frame, and heard counts the samples read,
 * which listen waits on. spy records requests while they are still answered; main() sets the audio
 * source and silence clears it after each test.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.bucks.JiuBucksManager;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.ui.AbstractLBSActivity;
import com.ixlevel.zhaoyoudian.ui.ActivityOneShopTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityBindSina;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.State;

public class WalkinTest extends AppTestBase {
	/**
	 * BIT is the number of samples in one 10 ms bit, so a 22-bit frame lasts 22 × BIT samples, or
	 * 0.22 s.
	 */
	static final int RATE = JiuBucksManager.SAMPLE_RATE, BIT = RATE / 100;
	/**
	 * Tone frequencies in Hz, as readInShortArray feeds them to the sine.
	 */
	static final int SYNC = 17072, ZERO = 17555, ONE = 18072;

	/**
	 * The air at the phone's microphone: a shop's beacon sending its frame over and over, one tone
	 * for each 10 ms bit, heard from some point of its cycle on, with a little noise, in real time.
	 */
	static class Air implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * volatile because the test thread and the microphone's reader thread both touch these
		 * fields.
		 */
		volatile int[] tones = new int[0];
		volatile long heard;
		/**
		 * A fixed seed gives the same noise on every run.
		 */
		final java.util.Random noise = new java.util.Random(6);

		/** Frame: 2 sync bits, the 16-bit code MSB first, 4 check bits (the count of ones) MSB first. */
		void play(int code, boolean sync, int checkOffset) {
			int[] t = new int[22];
			// Without sync these two bits are 0 Hz, which is noise only, so the frame has no start
			// mark.
			t[0] = t[1] = sync ? SYNC : 0;
			// For example, 4660 is 0001 0010 0011 0100 in binary, sent from the left.
			for (int i = 0; i < 16; i++)
				t[2 + i] = (code >> (15 - i) & 1) == 1 ? ONE : ZERO;
			// 4660 has 5 ones, sent as 0101; an offset of 1 sends 0110, which must be refused.
			// Only the low 4 bits fit, so a code with 16 ones would send 0000.
			int check = Integer.bitCount(code) + checkOffset;
			for (int i = 0; i < 4; i++)
				t[18 + i] = (check >> (3 - i) & 1) == 1 ? ONE : ZERO;
			// The whole frame is swapped in one write, so a read sees either the old frame or the
			// new one, never a mix.
			tones = t;
		}

		@Override
		public int readInShortArray(short[] b, int off, int size, boolean blocking) {
			int[] t = tones;
			for (int i = 0; i < size; i++) {
				long n = heard + 3000 + i; // the phone starts listening 3000 samples into a frame
				// n / BIT gives the bit number, and modulo 22 gives its place in the repeating
				// frame. With no tones, f is 0 and only noise is heard.
				int f = t.length == 0 ? 0 : t[(int) (n / BIT % t.length)];
				// The phase comes from the running count n, so the sine continues without a break
				// from one buffer to the next.
				b[off + i] = (short) (6000 * Math.sin(2 * Math.PI * f * n / RATE) + 200 * noise.nextGaussian());
			}
			heard += size;
			try {
				// Sleeps as long as the samples would take to play, so a read of RATE / 10 samples
				// takes 100 ms and timeouts run at real pace.
				Thread.sleep(size * 1000L / RATE);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the reading thread can still see it.
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	final Air air = new Air();

	@After
	public void silence() {
		// Without this, the next test's recorder would still read this test's air.
		ShadowAudioRecord.clearSource();
	}

	/** Records the requests to an endpoint, which its handler (if any) still answers. */
	List<Map<String, String>> spy(String endpoint) {
		// Copy-on-write, since requests may be added while the test iterates.
		List<Map<String, String>> seen = new CopyOnWriteArrayList<>();
		stubserver.StubServer.Handler h = server.handler(endpoint);
		server.on(endpoint, r -> {
			seen.add(r.params);
			// The earlier handler still answers, so the app gets its usual reply; without one, the
			// answer is null.
			return h == null ? null : h.handle(r);
		});
		return seen;
	}

	/** A view in one of the windows the app added (popups), or null. */
	View window(CouponMainActivity main, int id) {
		// The app's popups are views added to the window manager, not dialogs, so they are
		// searched there; the first view holding the id wins.
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews())
			if (w.findViewById(id) != null)
				return w.findViewById(id);
		return null;
	}

	CouponMainActivity main() {
		// Set before the activity starts, so the microphone it opens reads this air.
		ShadowAudioRecord.setSource(air);
		return start(CouponMainActivity.class, welcome());
	}

	/** The shown dialog with this text, or null. */
	AlertDialog dialog(String text) {
		// String.valueOf turns a missing message into "null", so such dialogs match no real text.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** Taps the check icon and "already in the shop" on the walk-in prompt. */
	void check(CouponMainActivity main) {
		main.findViewById(R.id.checkdialog).performClick();
		// The walk-in prompt is one of those popup windows; this fails with a NullPointerException
		// if the prompt is not up.
		window(main, R.id.alreadyinshop).performClick();
	}

	/** Waits until the microphone has given the decoder this many more buffers (0.44 s each). */
	void listen(int buffers) {
		// For example, listen(3) waits for 3 × 44 × BIT more samples, which is 1.32 s of sound
		// and, at real-time pace, about that long.
		long until = air.heard + buffers * 44L * BIT;
		waitFor(() -> air.heard >= until);
	}

	/** Taps a dialog's OK button; it acts on the main looper. */
	void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void walkInByTheShopsBeacon() throws Exception {
		// Spied before the app starts, so the first requests are caught.
		List<Map<String, String>> fix = spy("u_kdfixposition"), poi = spy("u_searchpoi");
		CouponMainActivity main = main();
		check(main);
		// A second tap while the check runs only shows the checkyest message.
		main.findViewById(R.id.checkdialog).performClick();
		assertEquals(main.getString(R.string.checkyest), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		air.play(4660, true, 0); // 京味炸酱面馆: 20 bucks, the walk-in medal, a bonus, a promotion
		waitFor(() -> window(main, R.id.pop_msg) != null);
		assertEquals("4660", fix.get(0).get("kd_code"));
		String pop = text(window(main, R.id.pop_msg));
		assertTrue(pop, pop.contains("欢迎进入  京味炸酱面馆") && pop.contains("优点 + 20"));
		assertEquals(String.valueOf(server.state.account(IMEI).score), text(main.findViewById(R.id.score)));
		assertTrue(dialog("恭喜您获得进店达人") != null && dialog("恭喜您获得10元代金券") != null);
		// OK on the promotion dialog opens RegistActivity.
		ok(dialog("今日进店消费满50元，送酸梅汤一杯。"));
		assertEquals(RegistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1000, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The beep player is a private field, read by reflection. Either state passes, since the
		// beep may already have ended.
		Field f = AbstractLBSActivity.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		ShadowMediaPlayer.State beep = shadowOf((MediaPlayer) f.get(main)).getState();
		assertTrue(beep == ShadowMediaPlayer.State.STARTED || beep == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		// the shop's page opens and the list reloads around the shop
		assertEquals("京味炸酱面馆", text(main.findViewById(R.id.district_name)));
		waitFor(() -> poi.stream().anyMatch(q -> q.containsKey("longitude")));
		Map<String, String> near = poi.stream().filter(q -> q.containsKey("longitude")).findFirst().get();
		// The shop's longitude in the stub data, within 1e-4; offset 0 asks for the first page.
		assertEquals(116.3975, Double.parseDouble(near.get("longitude")), 1e-4);
		assertEquals("0", near.get("offset"));
		// not bound to Weibo: the share offers the bind screen
		ok(dialog(main.getString(R.string.bindweibonotice)));
		assertEquals(ActivityBindSina.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Both treasure screens are open for vendor 1, the shop behind code 4660, and hearing that
	 * code must finish both.
	 */
	@Test
	public void theOpenTreasureScreensHearOfTheWalkin() {
		CouponMainActivity main = main();
		Vendor shop = new Vendor();
		shop.mID = 1;
		ResultTreasureList.Treasure t = new ResultTreasureList.Treasure();
		t.mScanType = ResultTreasureList.Treasure.SCAN_TYPE_DAODIAN;
		Activity all = start(ActivityOneShopTreasureScan.class, new Intent().putExtra("vendor", shop));
		Activity one = start(ActivityTreasureScan.class, new Intent().putExtra("treasure", t).putExtra("vendor", shop));
		check(main);
		air.play(4660, true, 0);
		waitFor(() -> all.isFinishing() && one.isFinishing());
	}

	@Test
	public void boundToWeiboTheWalkinIsSharedAsTheSettingSays() {
		State.Account a = server.state.newAccount(IMEI);
		// The account exists beforehand with weibo set, so the walk-in offers the share prompt
		// instead of the bind notice.
		a.weibo = 1;
		List<Map<String, String>> share = spy("u_sharezyd2sinawb");
		CouponMainActivity main = main();
		check(main);
		air.play(22136, true, 0); // 悠然咖啡
		waitFor(() -> window(main, R.id.sharetitle) != null);
		assertEquals("我在悠然咖啡进店了，获得10个优点！", text(window(main, R.id.sharetitle)));
		window(main, R.id.oktoshare).performClick();
		waitFor(() -> share.size() == 1);
		assertEquals("2", share.get(0).get("vendor_id"));
		assertEquals("1", share.get(0).get("shared_type"));
		// the reward's pop replaces the walk-in's, still up
		waitFor(() -> window(main, R.id.pop_msg) != null && text(window(main, R.id.pop_msg)).startsWith("分享微博成功"));
		assertEquals("分享微博成功，奖励您\n5\n个优点", text(window(main, R.id.pop_msg)));

		// the Weibo setting "always share" (as the account settings screen stores it)
		Person.getPersonInstance().mProfile.mWeiBoSetting = 1;
		check(main);
		air.play(13107, true, 0); // 动感健身中心
		// Sent with no prompt, so no sharetitle window appears.
		waitFor(() -> share.size() == 2);
		assertEquals("4", share.get(1).get("vendor_id"));
		assertNull(window(main, R.id.sharetitle));
	}

	@Test
	public void aCheckLeftByExitingStopsNoLaterOne() {
		ShadowAudioRecord.setSource(air);
		ActivityController<CouponMainActivity> first = Robolectric.buildActivity(CouponMainActivity.class, welcome()).setup();
		settle();
		check(first.get());
		// Back shows exit_msg, and OK finishes the activity while its check is still running.
		first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ok(dialog(first.get().getString(R.string.exit_msg)));
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		CouponMainActivity main = main(); // the app again, and a check 20 s after the first
		later(20000);
		check(main);
		later(15000); // past the first check's 30 s
		// Thirty-five seconds after the first check began, the new check still runs, so the old
		// one's timeout did not stop it.
		assertTrue(JiuBucksManager.getInstance(null).isCheckingKudian());
		main.stopKuDianCheck(); // the microphone off for the next test
	}

	@Test
	public void theDecoderTakesOnlyWholeFramesWithRightCheckBits() {
		List<Map<String, String>> fix = spy("u_kdfixposition");
		CouponMainActivity main = main();
		// A frame with no sync, then one with wrong check bits, each heard for three buffers;
		// neither may reach the server.
		air.play(22136, false, 0); // no sync bits
		check(main);
		listen(3);
		air.play(4660, true, 1); // check bits one off
		listen(3);

		// After 30 s with no valid code, the timeout dialog offers tryagain.
		later(30000);
		AlertDialog timeout = dialog(main.getString(R.string.findkudiantimeout));
		assertEquals(main.getString(R.string.tryagain), timeout.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		air.play(13107, true, 0); // 0x3333 MSB first; read the other way round it would be 0xCCCC, 京华快捷酒店's
		// Trying again hears the new frame, which is already playing.
		ok(timeout);
		waitFor(() -> window(main, R.id.pop_msg) != null);
		// One request only: the two bad frames were never sent.
		assertEquals(1, fix.size());
		assertEquals("13107", fix.get(0).get("kd_code"));
		assertTrue(text(window(main, R.id.pop_msg)).contains("动感健身中心"));
	}

	@Test
	public void unknownCodesCallsAndASecondWalkinTheSameDay() {
		List<Map<String, String>> fix = spy("u_kdfixposition");
		CouponMainActivity main = main();
		JiuBucksManager mic = JiuBucksManager.getInstance(null);
		air.play(3855, true, 0); // no shop sends it: rc 8, the phone listens on
		check(main);
		// The unknown code is still sent to the server, and the check keeps listening.
		waitFor(() -> fix.size() > 0);
		air.play(4660, true, 0);
		waitFor(() -> window(main, R.id.pop_msg) != null);
		assertEquals("3855", fix.get(0).get("kd_code"));
		assertEquals("4660", fix.get(fix.size() - 1).get("kd_code"));

		// a call stops the check
		int asked = fix.size();
		// An empty frame silences the air.
		air.tones = new int[0];
		check(main);
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The ringing stops the check at once, before any wait.
		assertFalse(mic.isCheckingKudian());
		air.play(4660, true, 0);
		long heard = air.heard;
		later(1000);
		// Allows at most 2048 samples in a second: room for a read already under way, but not for
		// steady listening.
		assertTrue(air.heard - heard <= 2048); // the microphone is off
		assertEquals(asked, fix.size());

		// the same shop again today
		check(main);
		// A second walk-in at the same shop on the same day still reaches the server but ends in
		// the walkined message.
		waitFor(() -> dialog(main.getString(R.string.walkined, "京味炸酱面馆")) != null);
		assertEquals(asked + 1, fix.size());
	}
}
