/*
 * End-to-end tests of the main screen and its district tab, started through the launcher with the
 * device's last GPS fix, cell and Wi-Fi set on the shadows. Some tests wrap StubServer handlers to
 * record what the app sends (record, replies) or to change an answer. They then read the district
 * list and a shop's page as the user sees them: list rows, offers, dialogs and pop-up windows.
 * Most tests follow one path: main(fix), then located, which waits for the list a fix leads to,
 * then open for a shop's page. Taps use real touch events where a view picks its target by
 * position.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ixlevel.zhaoyoudian.ui.ActivityDianPingList;
import com.ixlevel.zhaoyoudian.ui.ActivityShangChangFloor;
import com.ixlevel.zhaoyoudian.ui.ActivityShowVendorList;
import com.ixlevel.zhaoyoudian.ui.ActivityVendorIntroduce;
import com.ixlevel.zhaoyoudian.ui.ActivityZhouBian;
import com.ixlevel.zhaoyoudian.ui.CouponDetailActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.MsgBoxActivity;
import com.ixlevel.zhaoyoudian.ui.StoreMapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The main screen and its district tab, run as the user does, against the server replacement. */
public class DistrictTest extends AppTestBase {
	/**
	 * Each request's parameters, in the order the app sent them.
	 */
	private final List<Map<String, String>> sent = new ArrayList<>();
	private CouponMainActivity m;
	private ListView list;

	/** Records the requests of an endpoint the app sends. */
	private void record(String endpoint) {
		// The current handler is kept so recording adds to the stub's answer without changing it.
		StubServer.Handler h = server.handler(endpoint);
		server.on(endpoint, r -> {
			sent.add(r.params);
			return h.handle(r);
		});
	}

	/** Plays just from the launcher to the main screen with the device's last fix (or none). */
	private void main(Location fix) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A null fix leaves the device with no last known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		m = start(CouponMainActivity.class, welcome());
		list = m.findViewById(R.id.districtlist);
	}

	/** A GPS fix taken age ms ago. */
	private static Location fix(double lon, double lat, long age) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		// The fix's age decides how it is used: tests at 1 s old send coordinates, while one 200 s
		// old makes the app send cell and Wi-Fi instead.
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	/** The location is read 5 s after the tab asks; waits for the list it leads to. */
	private void located() {
		// The list before is kept so the wait sees a new adapter, not the one the screen already
		// had.
		Object before = list.getAdapter();
		// Moves the clock past the 5 s delay so the location is read and the request goes out.
		later(5000);
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
		settle();
	}

	private View row(String name) {
		// Looks only at rows laid out on screen, so a shop scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView n = list.getChildAt(i).findViewById(R.id.district_name);
			if (n != null && name.contentEquals(n.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The shop names the list shows, in order. */
	private List<String> names() {
		List<String> l = new ArrayList<>();
		// Builds each adapter view afresh, so rows off screen count too; views without a name
		// field, like the footer, are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView n = v.findViewById(R.id.district_name);
			if (n != null)
				l.add(n.getText().toString());
		}
		return l;
	}

	/** Opens a shop's page from its row and waits for its offers. */
	private ViewGroup open(String shop) {
		row(shop).findViewById(R.id.district_info).performClick();
		ViewGroup offers = m.findViewById(R.id.vendorofferlist);
		// The offers load on a request after the click, so the page is ready only once rows
		// appear.
		waitFor(() -> offers.getChildCount() > 0);
		settle();
		return offers;
	}

	/** Taps a view as a finger would (press and release). */
	private static void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs whatever the tap posted, such as a click handler.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The tappable part of the offer with this title. */
	private View offer(ViewGroup offers, String title) {
		for (int i = 0; i < offers.getChildCount(); i++)
			for (int id : new int[] { R.id.title, R.id.commentstitle }) {
				TextView t = offers.getChildAt(i).findViewById(id);
				if (t != null && title.contentEquals(t.getText()))
					return offers.getChildAt(i).findViewById(R.id.belowroot);
			}
		return null;
	}

	/** A window the app added through the WindowManager (popups) holding this view id. */
	private static View window(int id) {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v.findViewById(id) != null && v.getParent() != null)
				return v;
		return null;
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog is showing, so callers can wait for one to appear.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** Presses the shown dialog's positive button. */
	private static void ok() {
		// Unlike AccountSteps.ok, this does not wait, so a dialog must already be showing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Intent next() {
		return shadowOf(m).getNextStartedActivity();
	}

	private int score() {
		return Integer.parseInt(((TextView) m.findViewById(R.id.score)).getText().toString());
	}

	@Test
	public void mainScreenTabsScorePopupAndExit() {
		main(null);
		ViewGroup tabs = m.findViewById(R.id.tab_panel);
		ViewAnimator pages = m.findViewById(R.id.listFlipper);
		int[] titles = { R.string.myspace, R.string.zandaoju, 0, R.string.wolipin, R.string.gengduo };
		// Tab 2 is visited last; its title entry is 0 because that page hides the help title.
		for (int i : new int[] { 0, 1, 3, 4, 2 }) {
			View t = tabs.getChildAt(i);
			tap(tabs, (t.getLeft() + t.getRight()) / 2f, t.getHeight() / 2f);
			assertEquals(i, pages.getDisplayedChild());
			TextView title = m.findViewById(R.id.helptitle);
			if (titles[i] != 0)
				assertEquals(m.getString(titles[i]), title.getText().toString());
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, title.getVisibility());
		}

		m.findViewById(R.id.scro_click).performClick();
		View pop = window(R.id.scoreclose);
		stubserver.State.Account a = server.state.account(IMEI);
		assertEquals(String.valueOf(a.score), ((TextView) pop.findViewById(R.id.score)).getText().toString());
		// The pop-up shows the experience still needed for the next level, nextExp minus exp.
		assertEquals(String.valueOf(a.nextExp() - a.exp), ((TextView) pop.findViewById(R.id.exp)).getText().toString());
		pop.findViewById(R.id.scoreclose).performClick();
		assertNull(window(R.id.scoreclose));

		// The back key on the main screen asks before exiting.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(m.getString(R.string.exit_msg), dialog());
		ok();
		assertTrue(m.isFinishing());
	}

	@Test
	public void withoutLocationOrNetworkItsDialogsShowAndPollAfterTheSettings() {
		main(null);
		located();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both location providers off, a refresh asks the user to turn location on and then
		// opens the location settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		m.findViewById(R.id.freshdistrict).performClick();
		assertEquals(m.getString(R.string.openlocation), dialog());
		ok();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		// the device's airplane setting, where the app reads it
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, "1");
		m.findViewById(R.id.freshdistrict).performClick();
		assertEquals(m.getString(R.string.airnetworkisse), dialog());

		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, "0");
		m.findViewById(R.id.freshdistrict).performClick();
		assertEquals(m.getString(R.string.networkissue), dialog());
		ok();
		Intent settings = next();
		assertEquals("com.android.settings.WirelessSettings", settings.getComponent().getClassName());
		shadowOf(m).receiveResult(settings, CouponMainActivity.RESULT_CANCELED, null);
		// After the settings screen returns, the clock moves 13 s (3 s plus 10 s), by which time
		// the app has given up with cannotlink.
		later(3000 + 10 * 1000);
		assertEquals(m.getString(R.string.cannotlink), dialog());
	}

	@Test
	public void newMessagesAreStoredCountedAndOpenTheMessageBox() {
		main(null);
		// The app fetches messages at start and announces new ones with the viewmessage dialog.
		waitFor(() -> m.getString(R.string.viewmessage).equals(dialog()));
		Context c = app;
		// The last message id, the unread count and the stored rows all agree on the server's two
		// messages.
		assertEquals(2, c.getSharedPreferences("ZhaoYouDian", 0).getInt(IMEI + "_lastmsgid", 0));
		assertEquals(2, c.getSharedPreferences("ZhaoYouDian", 0).getInt(IMEI + "_unreadmsgcount", 0));
		android.database.Cursor cur = c.getContentResolver().query(Uri.parse("content://com.ixlevel.provider/tabmsg"),
				null, null, null, null);
		assertEquals(2, cur.getCount());
		cur.close();
		ok();
		assertEquals(MsgBoxActivity.class.getName(), next().getComponent().getClassName());

		// a message more on the server: the next fetch asks after the last id and adds only that one
		stubserver.State.Msg msg = new stubserver.State.Msg();
		msg.id = 3;
		msg.name = "签到有礼";
		msg.description = "今天签到送双倍优点。";
		server.state.messages.add(msg);
		// The ResetData broadcast makes the app fetch again; asking after id 2 brings only message
		// 3, so unread goes from 2 to 3.
		m.sendBroadcast(new Intent("com.ixlevel.intent.action.ResetData"));
		waitFor(() -> c.getSharedPreferences("ZhaoYouDian", 0).getInt(IMEI + "_lastmsgid", 0) == 3);
		assertEquals(3, c.getSharedPreferences("ZhaoYouDian", 0).getInt(IMEI + "_unreadmsgcount", 0));
	}

	@Test
	public void aFixListsTheNearestShopsThenTheFooterPagesAndFreshRelocates() {
		record("u_searchpoi");
		main(fix(116.3975, 39.8990, 1000));
		located();
		// The longitude is sent as given, but the latitude as "39.899": 39.8990 loses its trailing
		// zero when turned into text.
		assertEquals("116.3975", sent.get(0).get("longitude"));
		assertEquals("39.899", sent.get(0).get("latitude"));
		assertEquals("2", sent.get(0).get("qttype"));
		// the mall framed first, then the shops nearest first
		assertEquals(List.of("金街购物中心", "京味炸酱面馆", "百合婚庆", "悠然咖啡"), names());
		View shop = row("京味炸酱面馆");
		// The row shows the distance, the check-in count and the walk-in reward of 20.
		assertEquals("约50米", ((TextView) shop.findViewById(R.id.district_position)).getText().toString());
		assertEquals("5", ((TextView) shop.findViewById(R.id.checkintext)).getText().toString());
		TextView walkin = shop.findViewById(R.id.walkinbucks);
		assertEquals("20", walkin.getText().toString());
		assertEquals(View.VISIBLE, walkin.getVisibility());

		// the footer asks for page 2 with the same fix
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> names().size() == 5);
		assertEquals("2", sent.get(1).get("pn"));
		assertEquals("39.899", sent.get(1).get("latitude"));
		assertEquals("京华快捷酒店", names().get(4));
		// Once the last page is loaded the footer is removed.
		assertEquals(0, list.getFooterViewsCount());

		// freshdistrict locates again
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(116.3220, 39.9830, 1000));
		m.findViewById(R.id.freshdistrict).performClick();
		located();
		// A new fix at another place gives a different list, so the second shop changes.
		assertEquals("丽人坊美发", names().get(1));
	}

	@Test
	public void withoutAFreshFixTheCellAndWifiAreSent() {
		record("u_searchpoi");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(17, 9999);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		// Two access points, one at -40 dBm and one at -80 dBm; the test expects the -40 one's
		// BSSID to be sent.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
				ShadowScanResult.newInstance("cafe", "00:1a:2b:3c:4d:5e", "", -40, 2412),
				ShadowScanResult.newInstance("far", "00:00:00:00:00:01", "", -80, 2412)));
		// A fix 200 s old is not used: the request carries no longitude but the cell and Wi-Fi
		// instead.
		main(fix(116.3220, 39.9830, 200 * 1000));
		located();
		Map<String, String> p = sent.get(0);
		assertEquals("9999", p.get("cellid"));
		assertEquals("17", p.get("lac"));
		assertEquals("00:1a:2b:3c:4d:5e", p.get("wifibssid"));
		assertNull(p.get("longitude"));
		// the cell is unknown, the access point is at the cafe
		assertEquals("悠然咖啡", names().get(1));
	}

	@Test
	public void failedAnswersShowTheDefaultListAndNotInBeijing() throws Exception {
		main(null);
		located();
		// With no fix, the app shows defaultlist over a default list of shops.
		assertEquals(m.getString(R.string.defaultlist), dialog());
		assertTrue(names().contains("京味炸酱面馆"));
		// The app writes the cell it read to cellid.txt in its files directory.
		assertTrue(Files.readString(new File(m.getFilesDir(), "cellid.txt").toPath()).startsWith("cellid="));

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A fix far from the others gives the notinbeijing dialog.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(121.4737, 31.2304, 1000));
		m.findViewById(R.id.freshdistrict).performClick();
		located();
		assertEquals(m.getString(R.string.notinbeijing), dialog());
	}

	@Test
	public void aShopsPageShowsItsOffersAndLogoAndChecksIn() {
		stubserver.State.Account a = server.state.newAccount(IMEI);
		// The score goes from 98 to 103 with the check-in's 5 points, as the test checks below.
		a.add(88); // 98 experience: the check-in's 5 reach level 2 and its task
		main(fix(116.3975, 39.8990, 1000));
		located();
		ViewGroup offers = open("京味炸酱面馆");
		// The shop's page holds ten offer rows, among them a coupon and the comments entry with 13
		// comments.
		assertEquals(10, offers.getChildCount());
		assertNotNull(offer(offers, "午餐8折券"));
		TextView comments = offer(offers, "网友点评").findViewById(R.id.commentssum);
		assertEquals("共13条点评", comments.getText().toString());
		assertEquals("010-67021234 13801012345", ((TextView) m.findViewById(R.id.vendor_phone)).getText().toString());
		// The logo is loaded by a separate request, so the test waits for its drawable.
		waitFor(() -> ((ImageView) m.findViewById(R.id.vendorlogo)).getDrawable() != null);
		assertEquals(View.VISIBLE, m.findViewById(R.id.share_address).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.shoptreasurescan).getVisibility());

		waitFor(() -> score() == 103);
		assertEquals(103, a.score);
		assertEquals("2", ((TextView) m.findViewById(R.id.level_text)).getText().toString());
		String pop = ((TextView) window(R.id.pop_msg).findViewById(R.id.pop_msg)).getText().toString();
		// The pop-up message lists points, experience and the level gained; the medal dialog
		// follows it.
		assertEquals("恭喜您:  优点 + 5\n经验 + 5  等级 + 1！\n可以得到新的道具红包组合哦！\n", pop);
		assertEquals("恭喜您:\n获得签到新星\n请进入我页面查看", dialog());
		assertTrue(a.medals.contains(2));

		// the header's back returns to the list, whose row shows the check-in
		m.findViewById(R.id.main_back).performClick();
		settle();
		ImageView mark = row("京味炸酱面馆").findViewById(R.id.checkinimage);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// Back on the list, the row shows the checked-in image for this shop.
		assertEquals(R.drawable.checkined, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPropCheckInThenOnlyOneADayAndTheSinglePhoneCalls() {
		record("u_checkin");
		main(fix(116.4550, 39.9370, 1000));
		located();
		open("悠然咖啡");
		// This shop's check-in awards a prop, announced in a dialog, and the server adds prop 2 to
		// the account.
		waitFor(() -> dialog() != null && dialog().contains("金钥匙"));
		assertTrue(server.state.account(IMEI).props.contains(2));
		// this shop has treasures to scan
		assertEquals(View.VISIBLE, m.findViewById(R.id.shoptreasurescan).getVisibility());

		View phone = m.findViewById(R.id.phoneroot);
		// This shop has one phone number, so a tap asks to confirm and then calls it directly with
		// ACTION_CALL.
		tap(phone, 1, 1);
		assertEquals(m.getString(R.string.ifdailphone), dialog());
		ok();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65901234", call.getDataString());

		// relocated, the list marks today's check-in and a tap sends none
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.findViewById(R.id.freshdistrict).performClick();
		located();
		ImageView mark = row("悠然咖啡").findViewById(R.id.checkinimage);
		assertEquals(R.drawable.checkined, shadowOf(mark.getDrawable()).getCreatedFromResId());
		row("悠然咖啡").findViewById(R.id.district_info).performClick();
		settle();
		// Only the first visit sent a check-in; reopening the shop on the same day sends none.
		assertEquals(1, sent.size());
	}

	@Test
	public void fromThePageCallShareMapAndOffers() {
		main(fix(116.3975, 39.8990, 1000));
		located();
		ViewGroup offers = open("京味炸酱面馆");

		tap(m.findViewById(R.id.phoneroot), 1, 1);
		// With two numbers, the tap shows a chooser, and picking the second item dials it with
		// ACTION_DIAL.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		settle();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13801012345", dial.getDataString());

		// Only opening hours are ticked, so the SMS holds name, hours, address and phone but not
		// the unticked fields.
		m.findViewById(R.id.check_shoptime).performClick();
		m.findViewById(R.id.share_address).performClick();
		Intent sms = next();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith(m.getString(R.string.sharetitle) + "\n京味炸酱面馆\n"));
		assertTrue(body, body.contains("营业时间: 10:00-22:00\n地址: 东城区前门大街38号\n电话: 010-67021234 13801012345\n"));
		assertFalse(body, body.contains("人均") || body.contains("公交"));

		tap(m.findViewById(R.id.addressroot), 1, 1);
		Intent map = next();
		StoreMapActivity sm = start(StoreMapActivity.class, map);
		// The map screen lays out and centres after a delay, hence 4 s on the clock.
		later(4000);
		MapView mv = sm.findViewById(R.id.mapview);
		assertEquals(1, mv.getOverlays().size());
		// The shop's coordinates in microdegrees: 39.899 × 1e6 = 39899000 and 116.3975 × 1e6 =
		// 116397500 project to the map's centre.
		Point p = mv.getProjection().toPixels(new GeoPoint(39899000, 116397500), null);
		assertEquals(new Point(mv.getWidth() / 2, mv.getHeight() / 2), p);

		// Each offer opens its own screen: the coupon's detail with couponid 1, the shop's
		// introduction, and the comments list with the total of 13.
		tap(offer(offers, "午餐8折券"), 1, 1);
		Intent coupon = next();
		assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(1, coupon.getIntExtra("couponid", 0));
		tap(offer(offers, "店铺介绍"), 1, 1);
		Intent intro = next();
		assertEquals(ActivityVendorIntroduce.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.getStringExtra("vendordes").startsWith("京味炸酱面馆是"));
		tap(offer(offers, "网友点评"), 1, 1);
		Intent comments = next();
		assertEquals(ActivityDianPingList.class.getName(), comments.getComponent().getClassName());
		assertEquals(13, comments.getIntExtra("commentstotal", 0));
	}

	@Test
	public void aNearbyCategoryRowReusedForAValidShopDropsTheInvalidMark() {
		StubServer.Handler h = server.handler("u_searchpoi");
		// the category search answers its first shop as not valid
		server.on("u_searchpoi", r -> "1".equals(r.param("qttype"))
				? h.handle(r).toString().replaceFirst("<valid>1</valid>", "<valid>0</valid>") : h.handle(r));
		main(fix(116.3975, 39.8990, 1000));
		located();
		list.getChildAt(0).findViewById(R.id.gozhoubian).performClick();
		ActivityZhouBian z = start(ActivityZhouBian.class, next());
		z.findViewById(R.id.zhoubianmeishi).performClick();
		ListView shops = start(ActivityShowVendorList.class, shadowOf(z).getNextStartedActivity())
				.findViewById(R.id.showvendorslist);
		waitFor(() -> shops.getAdapter() != null && shops.getAdapter().getCount() >= 2);
		View row = shops.getAdapter().getView(0, null, shops);
		// The shop that is not valid gets a background on checkinarea.
		assertNotNull(row.findViewById(R.id.checkinarea).getBackground());
		// scrolled, the list binds its row to the next shop, a valid one
		row = shops.getAdapter().getView(1, row, shops);
		assertEquals("美食广场", ((TextView) row.findViewById(R.id.district_name)).getText().toString());
		assertNull(row.findViewById(R.id.checkinarea).getBackground());
	}

	@Test
	public void theMallRowOpensItsFloorsWhoseSecondCheckInTodayIsRefused() {
		// Replies are added on the server's threads and read by the test, so the list is
		// synchronized.
		List<Object> replies = Collections.synchronizedList(new ArrayList<>());
		StubServer.Handler h = server.handler("u_checkin");
		server.on("u_checkin", r -> {
			Object o = h.handle(r);
			replies.add(o);
			return o;
		});
		main(fix(116.3975, 39.8990, 1000));
		located();
		list.getChildAt(0).findViewById(R.id.gozhoubian).performClick();
		assertEquals(ActivityZhouBian.class.getName(), next().getComponent().getClassName());
		row("金街购物中心").findViewById(R.id.district_info).performClick();
		Intent floors = next();
		assertEquals(ActivityShangChangFloor.class.getName(), floors.getComponent().getClassName());
		// The mall row opens its floors screen with vendor id 7.
		assertEquals(7, floors.getIntExtra("vendor_id", 0));

		// Opening the floors screen sends a check-in on its own.
		start(ActivityShangChangFloor.class, floors);
		waitFor(() -> replies.size() == 1);
		settle();
		assertEquals(20, server.state.account(IMEI).score);
		start(ActivityShangChangFloor.class, floors);
		waitFor(() -> replies.size() == 2);
		assertTrue(replies.get(1).toString().contains("<rc>18</rc>"));
		// The second check-in on the same day is answered with rc 18, and the score stays at 20.
		assertEquals(20, server.state.account(IMEI).score);
	}
}
