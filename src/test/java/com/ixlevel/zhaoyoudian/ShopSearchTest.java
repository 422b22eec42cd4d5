/*
 * Exercises the nearby-shop flow. Category tiles and the search panel on the nearby page build
 * intents for the vendor list page. That page loads rows from the stub server, pages through a
 * footer row, refreshes around a location fix and opens a shop's own page. The mall floor page
 * opens a floor's shop list the same way. Each test takes the intent a page started with next and
 * starts the following page from it, so extras are checked at each hand-off; list then waits until
 * the expected number of rows has loaded.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.ui.ActivityShangChangFloor;
import com.ixlevel.zhaoyoudian.ui.ActivityShowVendorList;
import com.ixlevel.zhaoyoudian.ui.ActivityZhouBian;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Nearby categories, the keyword search, its pages and refresh; the malls' floors. */
public class ShopSearchTest extends AppTestBase {

	/**
	 * Robolectric pops the recorded intent, so a second call gives the one started after it.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Reads the message of the newest dialog only.
	 */
	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The rows' names (the footer left out). */
	static List<String> rows(ListView l, int id) {
		// Items whose getItem is null, the footer, are skipped. A missing adapter yields an empty
		// list rather than an error, so waitFor can poll before the reply arrives.
		List<String> r = new ArrayList<>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) != null)
				r.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString());
		return r;
	}

	/**
	 * Waits for exactly n rows; more or fewer keep the wait going until waitFor gives up.
	 */
	ActivityShowVendorList list(Intent i, int n) {
		ActivityShowVendorList a = start(ActivityShowVendorList.class, i);
		waitFor(() -> rows(shops(a), R.id.district_name).size() == n);
		return a;
	}

	static ListView shops(Activity a) {
		return (ListView) a.findViewById(R.id.showvendorslist);
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.svenlistt)).getText().toString();
	}

	/** The search page with a kind, a range (drop-down position) and a keyword. */
	Intent search(boolean byAddress, int range, String keyword) {
		// Starts a fresh nearby page with no extras each time.
		return search(start(ActivityZhouBian.class, new Intent()), byAddress, range, keyword);
	}

	/** The same on a nearby screen already open. */
	Intent search(ActivityZhouBian z, boolean byAddress, int range, String keyword) {
		z.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // on screen, as on the phone
		z.findViewById(R.id.zhoubiansearch).performClick();
		// Submitting before a range is picked must show the zhidingfanwei prompt.
		z.findViewById(R.id.button_sousuo).performClick();
		assertEquals(app.getString(R.string.zhidingfanwei), dialog());
		if (byAddress)
			z.findViewById(R.id.radiotypedizhi).performClick();
		AutoCompleteTextView d = (AutoCompleteTextView) z.findViewById(R.id.searchjuliInput);
		d.performClick();
		settle();
		// The range drop-down opens on click with two choices; range is the position picked among
		// them, 0 or 1.
		assertTrue(d.isPopupShowing());
		assertEquals(2, d.getAdapter().getCount());
		((ListPopupWindow) ReflectionHelpers.getField(d, "mPopup")).performItemClick(range);
		((EditText) z.findViewById(R.id.searchkeywordinput)).setText(keyword);
		// Submits with the range picked and the keyword typed, and returns the intent started for
		// the caller to check.
		z.findViewById(R.id.button_sousuo).performClick();
		return next(z);
	}

	@Test
	public void categoryTilesListTheirShops() {
		ActivityZhouBian z = start(ActivityZhouBian.class, new Intent());
		// The tile starts the list page for its category, and list waits for its two shops.
		z.findViewById(R.id.zhoubianmeishi).performClick();
		ActivityShowVendorList l = list(next(z), 2);
		assertEquals(List.of("京味炸酱面馆", "美食广场"), rows(shops(l), R.id.district_name));
		assertEquals("美食", rows(shops(l), R.id.district_category).get(0));
		assertEquals("美食", title(l));
		assertEquals(0xffffffff, ((ColorDrawable) shops(l).getBackground()).getColor()); // the rows' black names readable

		z.onContextItemSelected(new RoboMenuItem(0)); // 购物 > 商场
		assertEquals(List.of("金街购物中心"), rows(shops(list(next(z), 1)), R.id.district_name));
	}

	@Test
	public void aRowOpensTheShopsPageAndChecksIn() {
		Robolectric.buildActivity(CouponMainActivity.class, welcome()).setup().pause().stop(); // left for ZhouBian
		// The score before the shop's page is opened; a successful visit must add 5.
		int score = server.state.account(IMEI).score;
		ActivityZhouBian z = start(ActivityZhouBian.class, new Intent());
		z.findViewById(R.id.zhoubianmeishi).performClick();
		ActivityShowVendorList l = list(next(z), 2);
		ListView v = shops(l);
		stubserver.StubServer.Handler page = server.handler("u_showvendormainpage");
		server.on("u_showvendormainpage", r -> null); // the shop's page fails: back, and the row again
		v.performItemClick(v.getAdapter().getView(0, null, v), 0, 0);
		// The failed load ends with the detail progress hidden; showlistb then returns to the
		// list.
		waitFor(() -> !l.findViewById(R.id.progress_load_vendordetail).isShown());
		l.findViewById(R.id.showlistb).performClick();
		server.on("u_showvendormainpage", page);
		v.performItemClick(v.getAdapter().getView(0, null, v), 0, 0);
		android.view.ViewGroup offers = (android.view.ViewGroup) l.findViewById(R.id.vendorofferlist);
		// Both the shop's offers and the score raised by 5 must arrive; either alone keeps the
		// wait going.
		waitFor(() -> offers.getChildCount() > 0 && server.state.account(IMEI).score == score + 5);
		assertEquals(View.VISIBLE, l.findViewById(R.id.scrollshowvenderdetail).getVisibility());
		assertEquals("京味炸酱面馆", ((TextView) l.findViewById(R.id.district_name)).getText().toString());
	}

	@Test
	public void addressSearchPagesThroughTheFooter() {
		// Address search with range position 1 and keyword 区; that range is sent as radius 0.
		Intent i = search(true, 1, "区");
		assertEquals(0, i.getIntExtra("radius", -1));
		// The first page holds five shops and a footer.
		ActivityShowVendorList l = list(i, 5);
		assertEquals(app.getString(R.string.search), title(l));
		ListView v = shops(l);
		// On a page with more to come, the last adapter position is the footer.
		v.getAdapter().getView(v.getAdapter().getCount() - 1, null, v).performClick();
		waitFor(() -> rows(v, R.id.district_name).size() == 7);
		// The second page adds two shops after the five: 5 + 2 = 7.
		assertEquals(List.of("百合婚庆", "金街购物中心"), rows(v, R.id.district_name).subList(5, 7));
		assertEquals(7, v.getAdapter().getCount()); // the last page has no footer
	}

	@Test
	public void refreshSearchesAgainAroundTheFix() {
		start(CouponMainActivity.class, welcome()); // the main screen, whose location check the refresh asks
		ActivityShowVendorList l = list(search(false, 0, ""), 5);
		// A network fix ten seconds old at these coordinates, which the refresh is expected to
		// search around.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(116.3975);
		fix.setLatitude(39.899);
		fix.setTime(System.currentTimeMillis() - 10000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		l.findViewById(R.id.fredis).performClick();
		later(5000);
		// Waiting on the second row tells the refreshed reply apart before the whole order is
		// checked.
		waitFor(() -> rows(shops(l), R.id.district_name).get(1).equals("美食广场"));
		assertEquals(List.of("京味炸酱面馆", "美食广场", "金街购物中心", "运动潮牌店", "时尚女装"),
				rows(shops(l), R.id.district_name));

		// location off: no search follows, and the refresh's cover goes
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the loading cover must already be gone when checked, with no
		// wait.
		l.findViewById(R.id.fredis).performClick();
		assertEquals(View.GONE, l.findViewById(R.id.progress_load_showdistrictlist).getVisibility());
	}

	@Test
	public void theSearchPageStartsAfreshAndATypedRangeIsTheOnePicked() {
		ActivityZhouBian z = start(ActivityZhouBian.class, new Intent());
		z.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		z.findViewById(R.id.zhoubiansearch).performClick();
		z.findViewById(R.id.radiotypedizhi).performClick(); // by address
		AutoCompleteTextView d = (AutoCompleteTextView) z.findViewById(R.id.searchjuliInput);
		d.performClick();
		d.requestFocus();
		d.setText("不"); // the list keeps 不限 alone
		// Typing filters the drop-down to one choice; the popup must be showing it before the
		// pick.
		waitFor(() -> d.isPopupShowing() && d.getAdapter().getCount() == 1);
		settle();
		((ListPopupWindow) ReflectionHelpers.getField(d, "mPopup")).performItemClick(0);
		z.findViewById(R.id.button_sousuo).performClick();
		Intent i = next(z);
		// The single filtered entry gives radius 0, and address search gives keytype 2.
		assertEquals(0, i.getIntExtra("radius", -1));
		assertEquals(2, i.getIntExtra("keytype", 0));

		z.findViewById(R.id.back_zhoubian).performClick(); // and the search page again: a range asked, by name
		// Name search gives keytype 1, and search asserts that the range prompt appears again, so
		// no pick survives leaving the panel.
		assertEquals(1, search(z, false, 0, "区").getIntExtra("keytype", 0));
	}

	@Test
	public void noShopFoundSaysSoAndCloses() {
		// No shop matches this keyword, so the list page answers with noresult.
		ActivityShowVendorList l = start(ActivityShowVendorList.class, search(false, 1, "火星"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog().equals(app.getString(R.string.noresult)));
		// Confirming the dialog must finish the list page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(l.isFinishing());
	}

	@Test
	public void mallFloorsOpenTheirShops() {
		// The mall's id 7 and name; the name is later joined with a floor name for the floor
		// page's heading.
		Intent i = new Intent(app, ActivityShangChangFloor.class).putExtra("vendor_id", 7).putExtra("name", "金街购物中心");
		ActivityShangChangFloor f = start(ActivityShangChangFloor.class, i);
		ListView floors = (ListView) f.findViewById(R.id.floorlist);
		waitFor(() -> floors.getAdapter() != null);
		// The floor rows in the order the server gives them.
		assertEquals(List.of("B1", "1F", "2F"), rows(floors, R.id.floorname));
		assertEquals("商家: 1", rows(floors, R.id.floorcontent).get(0));
		View b1 = floors.getAdapter().getView(0, null, floors);
		floors.performItemClick(b1, 0, 0);
		Intent in = next(f);
		// Floor B1 sends overground 0; the default of 1 makes a missing extra fail.
		assertEquals(0, in.getIntExtra("overground", 1));
		ActivityShowVendorList l = list(in, 1);
		// The heading joins mall name and floor name with no space between them.
		assertEquals("金街购物中心B1", ((TextView) l.findViewById(R.id.shangchangname)).getText().toString());
		assertEquals(List.of("美食广场"), rows(shops(l), R.id.district_name));
	}
}
