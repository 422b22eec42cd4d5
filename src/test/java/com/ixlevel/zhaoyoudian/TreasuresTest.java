/*
 * Follows treasures from the grids to the scan screen and back against the stub server. main()
 * builds the main screen from the launcher and keeps its controller, so open() can pause and stop
 * it when another screen comes to the front. shop() and open() pass intents through a Parcel, so
 * only extras that survive marshalling reach the new screen. scan() drives the capture screen with
 * a synthetic NV21 preview frame holding a QR code, or with a back press, then hands the result to
 * the treasure screen. dialog() and popup() read the latest alert and pop-up message, which the
 * tests compare with the server's answers.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlevel.zhaoyoudian.barcode.client.android.CaptureActivity;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.ui.ActivityHelp;
import com.ixlevel.zhaoyoudian.ui.ActivityOneShopTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityPropBonus;
import com.ixlevel.zhaoyoudian.ui.ActivityTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityVendorList;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.StoreMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.State;
import stubserver.StubServer;

public class TreasuresTest extends AppTestBase {
	/**
	 * Set by main() and kept for the whole test; shop() takes null to mean the main screen has not
	 * been built yet.
	 */
	private ActivityController<CouponMainActivity> main;

	/** Just play to the main screen, whose district tab shows first. */
	private CouponMainActivity main() {
		main = Robolectric.buildActivity(CouponMainActivity.class, welcome()).setup();
		// the new messages' dialog: not now
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button declines the messages so the main screen is left in front.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		return main.get();
	}

	/** A shop's treasure screen, opened after just play as the shop page opens it (the page's vendor travels as a parcel). */
	private ActivityOneShopTreasureScan shop(int id) {
		// The main screen is built at most once per test.
		if (main == null)
			main();
		Vendor v = new Vendor();
		// Only id and name are filled on the vendor handed to the screen.
		v.mID = id;
		v.mName = server.state.shop(id).name;
		ActivityOneShopTreasureScan s = start(ActivityOneShopTreasureScan.class,
				parcel(new Intent(app, ActivityOneShopTreasureScan.class).putExtra("vendor", v)));
		// The grid's adapter appears once the shop's treasures have loaded.
		waitFor(() -> grid(s, R.id.gridoneshoptreasure).getAdapter() != null);
		return s;
	}

	private static AdapterView<?> grid(Activity a, int id) {
		return (AdapterView<?>) a.findViewById(id);
	}

	/** Taps the tile of the treasure with this name and opens the screen it starts, as Android would. */
	private ActivityTreasureScan tap(Activity a, int gridId, String name) {
		AdapterView<?> g = grid(a, gridId);
		// Tiles are built from the adapter, so names match even for tiles the grid has not laid
		// out. A missing name fails the test.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View tile = g.getAdapter().getView(i, null, g);
			if (name.equals(((TextView) tile.findViewById(R.id.title)).getText().toString())) {
				g.performItemClick(tile, i, i);
				return open(a, ActivityTreasureScan.class);
			}
		}
		throw new AssertionError("no tile " + name);
	}

	/** Starts what `from` started; the intent crosses a Parcel and the main screen goes to the background. */
	private <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Only a main screen still shown is paused and stopped, so a second open() does not stop
		// it again.
		if (main != null && main.get().isShownToUser)
			main.pause().stop();
		return start(cls, parcel(i));
	}

	private static Intent parcel(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// The parcel is rewound to the start before reading, and the copy is read before recycle()
		// returns the parcel to the pool.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** button_scan, then the camera sees a QR code of `code` (null: the user backs out); the answer goes back. */
	private void scan(ActivityTreasureScan a, String code) throws Exception {
		a.findViewById(R.id.button_scan).performClick();
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// Started from the request intent, so it finishes with a result the test can pass back.
		CaptureActivity cap = start(CaptureActivity.class, req.intent);
		if (code == null) {
			cap.onBackPressed();
		} else {
			SurfaceView sv = cap.findViewById(R.id.preview_view);
			// The fake holder's callbacks are fired by hand so the capture screen opens its
			// camera.
			for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(sv.getHolder());
			// The private mCamera field is read to learn the preview size and to feed the camera a
			// frame.
			Field f = CaptureActivity.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			Camera camera = (Camera) f.get(cap);
			Camera.Size size = camera.getParameters().getPreviewSize();
			shadowOf(camera).invokePreviewCallback(nv21(code, size.width, size.height));
		}
		// Both a decode and a back press must finish the capture screen.
		assertTrue(cap.isFinishing());
		shadowOf(a).receiveResult(req.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		settle();
	}

	/** A preview frame: the QR code in the middle of a white picture (Y plane), neutral chroma. */
	private static byte[] nv21(String code, int w, int h) throws Exception {
		// The code fills three quarters of the shorter side and is centred. For a 480x320 preview,
		// side = 240, x0 = 120 and y0 = 40.
		int side = Math.min(w, h) * 3 / 4, x0 = (w - side) / 2, y0 = (h - side) / 2;
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. Filling with 128
		// leaves the chroma neutral, and the loop then overwrites the luma.
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Bounds use the matrix's own size, so pixels outside it stay white.
				boolean in = x >= x0 && y >= y0 && x - x0 < m.getWidth() && y - y0 < m.getHeight();
				// Dark modules become luma 0; everything else becomes 255.
				f[y * w + x] = (byte) (in && m.get(x - x0, y - y0) ? 0 : 255);
			}
		return f;
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no dialog or the latest one is dismissed, so an answer already
		// dismissed does not count as a new one.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** The text of the pop-up message the screen shows over its window. */
	private static String popup(Activity a) {
		// Pop-up messages sit in their own window, found through the shadow window manager.
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v.findViewById(R.id.pop_msg) != null)
				return ((TextView) v.findViewById(R.id.pop_msg)).getText().toString();
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void allTreasuresTabShowsGridAndTileOpensTreasure() {
		CouponMainActivity m = main();
		m.findViewById(R.id.tabdisscant).performClick();
		waitFor(() -> grid(m, R.id.gridalltreasure).getAdapter() != null);
		assertEquals(server.state.treasures.size(), grid(m, R.id.gridalltreasure).getAdapter().getCount());
		ActivityTreasureScan t = tap(m, R.id.gridalltreasure, "神秘金钥匙");
		assertEquals("神秘金钥匙", text(t, R.id.trsctitle));
		assertEquals("到店扫", text(t, R.id.scantype));
		assertEquals("到悠然咖啡店内扫描此宝贝，可得道具", text(t, R.id.scantypeintroduce));
		// From the all-treasures grid, the scan button stays GONE for this treasure.
		assertEquals(View.GONE, t.findViewById(R.id.button_scan).getVisibility());
	}

	@Test
	public void scanningTheCodeGivesTheScore() throws Exception {
		CouponMainActivity m = main();
		m.findViewById(R.id.tabdisscant).performClick();
		waitFor(() -> grid(m, R.id.gridalltreasure).getAdapter() != null);
		ActivityTreasureScan t = tap(m, R.id.gridalltreasure, "咖啡买一送一");
		// The QR text is what the server matches against the treasure.
		scan(t, "ZYD-T001");
		waitFor(() -> popup(t) != null);
		assertEquals("扫描成功!\n恭喜您:  优点 + 20\n经验 + 20\n", popup(t));
		// Both the server's score and the main screen's score reach 30.
		assertEquals(30, server.state.account(IMEI).score);
		assertEquals("30", text(m, R.id.score));
		assertEquals("已扫过", text(t, R.id.button_scan));
	}

	@Test
	public void scanAnswersWrongCodeScannedTodayAndBackSendsNothing() throws Exception {
		AtomicInteger sent = new AtomicInteger();
		StubServer.Handler h = server.handler("u_scantreasure");
		// Counts every scan request that reaches the server, then answers as the stock handler
		// does.
		server.on("u_scantreasure", r -> {
			sent.incrementAndGet();
			return h.handle(r);
		});
		ActivityTreasureScan t = tap(shop(2), R.id.gridoneshoptreasure, "咖啡买一送一");
		// Backing out must send no request and show no dialog.
		scan(t, null);
		assertEquals(0, sent.get());
		assertNull(dialog());

		scan(t, "ZYD-T003");
		waitFor(() -> dialog() != null);
		assertEquals("没有这个宝贝", dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// scanned today on the account's other phone
		server.state.scans.add(State.today(server.state.account(IMEI), 1));
		scan(t, "ZYD-T001");
		waitFor(() -> dialog() != null);
		assertEquals("今天您已扫过这个宝贝了", dialog());
		// Two requests were sent, the wrong code and the one already scanned, and neither changed
		// the score from 10.
		assertEquals(2, sent.get());
		assertEquals(10, server.state.account(IMEI).score);
	}

	@Test
	public void shopTreasureScannedInShopGivesPropBonusLevelTaskAndMarksTile() throws Exception {
		// a player from before, one prop short of a task and close to level 2, walked into the shop today
		State.Account a = server.state.newAccount(IMEI);
		a.props.add(2);
		a.props.add(5);
		a.exp = 80;
		// The walk-in is dated today in ISO form, as LocalDate.toString gives it.
		a.walkins.put(4, LocalDate.now().toString());
		main();
		ActivityOneShopTreasureScan s = shop(4);
		assertEquals(2, grid(s, R.id.gridoneshoptreasure).getAdapter().getCount());
		ActivityTreasureScan t = tap(s, R.id.gridoneshoptreasure, "幸运宝箱");
		assertEquals("您已进店，可以扫描宝贝了", text(t, R.id.scantypeintroduce));
		scan(t, "ZYD-T005");
		waitFor(() -> popup(t) != null);
		assertEquals("扫描成功!\n恭喜您:  优点 + 30\n经验 + 30  等级 + 1！\n可以得到新的道具红包组合哦！\n", popup(t));
		assertEquals("恭喜您:\n获得道具\"幸运星\"\n获得免费咖啡一杯\n请进入红包页面查看", dialog());
		assertTrue(a.props.contains(4) && a.bonuses.contains(2));

		// Pressing the button after a scan closes the screen; opening the tile again shows it as
		// scanned.
		t.findViewById(R.id.button_scan).performClick();
		assertTrue(t.isFinishing());
		assertEquals("已扫过", text(tap(s, R.id.gridoneshoptreasure, "幸运宝箱"), R.id.button_scan));
	}

	@Test
	public void inShopTreasureNeedsWalkInToday() throws Exception {
		server.state.newAccount(IMEI).walkins.put(2, LocalDate.now().toString());
		ActivityTreasureScan t = tap(shop(2), R.id.gridoneshoptreasure, "神秘金钥匙");
		// Visible because of today's walk-in.
		assertEquals(View.VISIBLE, t.findViewById(R.id.button_scan).getVisibility());
		// the day turns before the user scans: yesterday's walk-in no longer counts
		server.state.account(IMEI).walkins.clear();
		scan(t, "ZYD-T002");
		waitFor(() -> dialog() != null);
		assertEquals("您还未进店，不能扫描", dialog());
		// The refused scan granted no prop.
		assertFalse(server.state.account(IMEI).props.contains(2));
	}

	@Test
	public void helpPagesFromTheTreasureScreen() {
		ActivityTreasureScan t = tap(shop(2), R.id.gridoneshoptreasure, "神秘金钥匙");
		// Without a walk-in the screen warns at once, and the warning's positive button opens a
		// help screen.
		assertEquals("您还未进店，进店后才能扫描此宝贝", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(texts(open(t, ActivityHelp.class).getWindow().getDecorView()).contains("到店签到："));
		t.findViewById(R.id.button_whatdaodiansao).performClick();
		assertTrue(texts(open(t, ActivityHelp.class).getWindow().getDecorView()).contains("扫描宝贝："));
	}

	private static String texts(View v) {
		// Depth first: each TextView's text on its own line, in child order.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void shopsForATreasureOrAPropShowDistanceFromTheFixAndMap() {
		// A GPS fix one second old, delivered before main() so the app's location read can pick it
		// up.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9235);
		fix.setLongitude(116.4550);
		fix.setTime(System.currentTimeMillis() - 1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		CouponMainActivity m = main();
		later(5000);
		m.findViewById(R.id.tabdisscant).performClick();
		waitFor(() -> grid(m, R.id.gridalltreasure).getAdapter() != null);
		ActivityTreasureScan t = tap(m, R.id.gridalltreasure, "神秘金钥匙");
		t.findViewById(R.id.button_viewshoplist).performClick();
		ActivityVendorList v = open(t, ActivityVendorList.class);
		waitFor(() -> ((ListView) v.findViewById(R.id.vendorslist)).getAdapter() != null);
		// The row joins name, address and distance from the fix, one per line.
		assertEquals("悠然咖啡\n朝阳区三里屯路19号\n约1.5公里\n", row(v, 0));

		v.findViewById(R.id.mapall).performClick();
		StoreMapActivity map = open(v, StoreMapActivity.class);
		// positions holds a latitude then a longitude per shop, so one shop gives two floats.
		assertTrue(Arrays.equals(new float[] { 39.937f, 116.455f }, map.getIntent().getFloatArrayExtra("positions")));
		later(4000);
		// One overlay once the map has had time to load.
		assertEquals(1, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());

		// Only id and name are set on the prop handed to the screen.
		ResultTaskList.Prop p = new ResultTaskList.Prop();
		p.mID = 2;
		p.mName = "金钥匙";
		ActivityPropBonus pb = start(ActivityPropBonus.class,
				parcel(new Intent(app, ActivityPropBonus.class).putExtra("prop_or_bonus", p)));
		pb.findViewById(R.id.findprop).performClick();
		ActivityVendorList pv = open(pb, ActivityVendorList.class);
		waitFor(() -> ((ListView) pv.findViewById(R.id.vendorslist)).getAdapter() != null);
		assertEquals(1, ((ListView) pv.findViewById(R.id.vendorslist)).getAdapter().getCount());
		assertEquals("悠然咖啡\n朝阳区三里屯路19号\n约1.5公里\n", row(pv, 0));
	}

	/** The shops for a prop, as its screen lists them once the server has answered. */
	private ActivityController<ActivityVendorList> props(int prop) {
		// listtype 0 with prop_id lists the shops for a prop. The helper waits until the loading
		// view is hidden.
		ActivityController<ActivityVendorList> c = Robolectric.buildActivity(ActivityVendorList.class,
				new Intent().putExtra("listtype", 0).putExtra("prop_id", prop)).setup();
		waitFor(() -> !c.get().findViewById(R.id.progress_load_venlist).isShown());
		return c;
	}

	@Test
	public void eachPropListsItsOwnShopsAndNoShopIsAnEmptyMap() {
		main();
		StubServer.Handler find = server.handler("u_findprop");
		props(2).pause().stop().destroy(); // 悠然咖啡's, and back
		// A null answer from the handler makes the request fail; the stock handler is restored
		// before the next screen opens.
		server.on("u_findprop", r -> null); // the server fails
		props(4).pause().stop().destroy();
		server.on("u_findprop", find);
		ActivityController<ActivityVendorList> star = props(4);
		// With the handler restored, a fresh screen lists prop 4's shop even though the previous
		// request failed.
		assertEquals("动感健身中心", row(star.get(), 0).split("\n")[0]);
		star.pause().stop().destroy();

		ActivityVendorList none = props(3).get(); // no shop gives it
		none.findViewById(R.id.mapall).performClick();
		StoreMapActivity map = open(none, StoreMapActivity.class);
		// With no shop, the map is given an empty positions array rather than none.
		assertEquals(0, map.getIntent().getFloatArrayExtra("positions").length);
	}

	private static String row(ActivityVendorList v, int i) {
		ListView l = v.findViewById(R.id.vendorslist);
		// Builds the row from the adapter and flattens its texts.
		return texts(l.getAdapter().getView(i, null, l));
	}
}
