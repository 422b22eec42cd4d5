/*
 * Drives the coupon, comment, introduction and suggestion pages against the stub server, checking
 * both what they show and what server.state records afterwards. Pages are started with the extras
 * their callers put in. Dialogs are read through Robolectric's latest alert dialog, and waitFor
 * and settle let background replies arrive before an assertion. To make a request fail, a test
 * swaps a handler in with server.on and later restores the one it saved from server.handler, so
 * the saved handler must be taken before the swap.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.control.ResultOfferList;
import com.ixlevel.zhaoyoudian.ui.ActivityDianDetail;
import com.ixlevel.zhaoyoudian.ui.ActivityDianPingList;
import com.ixlevel.zhaoyoudian.ui.ActivityVendorIntroduce;
import com.ixlevel.zhaoyoudian.ui.CouponDetailActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.SendMsgActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.State;
import stubserver.StubServer;

/** A shop's comments, introduction and coupons (the intents its page builds), and the suggestion. */
public class ShopOffersTest extends AppTestBase {
	/**
	 * The line number given to the shadow telephony service and typed into the phone dialog;
	 * coupons taken are recorded under it in server.state.coupons.
	 */
	static final String PHONE = "13912345678";


	/**
	 * Only the newest dialog is returned, so after several dialogs a check sees the last one;
	 * waitDialog tests it for null before reading it.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Waits for a dialog with this message. */
	void waitDialog(int msg) {
		// Compared with the resolved string resource, so the check follows the app's own wording
		// of each message.
		waitFor(() -> dialog() != null && shadowOf(dialog()).getMessage() != null && message().equals(app.getString(msg)));
	}

	/** The coupon page as the shop page's coupon offer opens it. */
	CouponDetailActivity coupon(int id) {
		// The extras mirror the offer stored in the stub server, with the validity period built
		// from its start and end in the form the page shows.
		State.Offer o = State.byId(server.state.offers, id);
		return start(CouponDetailActivity.class, new Intent().putExtra("couponname", o.name)
				.putExtra("coupondes", o.description).putExtra("couponid", o.id).putExtra("offertype", o.type)
				.putExtra("coupontime", "有效期: " + o.start + " 至  " + o.end));
	}

	/** The phone number dialog: its prefilled number; sends number when not null. */
	String phone(String number) {
		// The phone dialog must already be the latest one; its custom layout holds the number
		// field.
		EditText e = (EditText) dialog().findViewById(R.id.phonenumber);
		// Read before any typing, so it is the number the page prefilled.
		String shown = e.getText().toString();
		if (number != null) {
			e.setText(number);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Settles after the click so the request it starts proceeds before the caller checks
			// for the answer dialog.
			settle();
		}
		return shown;
	}

	@Test
	public void couponGoesToThePhonesOwnNumber() {
		welcome();
		// Set after welcome and before the coupon page opens, so the phone's own number is the one
		// the dialog offers.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
		CouponDetailActivity c = coupon(1);
		assertEquals("午餐8折券", ((TextView) c.findViewById(R.id.detailcname)).getText().toString());
		c.findViewById(R.id.button_c_gcoupon).performClick();
		// Returns the prefilled number and also submits the same number.
		assertEquals(PHONE, phone(PHONE));
		waitDialog(R.string.getcoupon_ok);
		assertEquals(List.of(1), server.state.coupons.get(PHONE));
	}

	@Test
	public void profileNumberFirstAndAnInvalidNumberIsRefused() {
		// The profile's mobile is set before welcome, and no line number is set on the phone here,
		// so the profile number is the one prefilled.
		server.state.newAccount(IMEI).mobile = "13800001111";
		welcome();
		CouponDetailActivity c = coupon(11);
		c.findViewById(R.id.button_c_gcoupon).performClick();
		// Seven digits are refused with invalidphone, and no coupon reaches the server.
		assertEquals("13800001111", phone("1380000"));
		waitDialog(R.string.invalidphone);
		assertTrue(server.state.coupons.isEmpty());
	}

	@Test
	public void walkInCouponIsCheckedFirst() {
		welcome();
		// Offer 10 is checked against the walkins entry for key 1; a date of yesterday must give
		// notwalkinedcoupon and no phone dialog.
		server.state.account(IMEI).walkins.put(1, java.time.LocalDate.now().minusDays(1).toString()); // yesterday's
		CouponDetailActivity c = coupon(10);
		c.findViewById(R.id.button_c_gcoupon).performClick();
		waitDialog(R.string.notwalkinedcoupon);

		// With today's date the same button now reaches the phone dialog, so the check is made on
		// each click, not once per page.
		server.state.account(IMEI).walkins.put(1, java.time.LocalDate.now().toString());
		c.findViewById(R.id.button_c_gcoupon).performClick();
		// The earlier notwalkinedcoupon dialog is still the latest until the new one appears, so
		// wait for the phone field itself.
		waitFor(() -> dialog().findViewById(R.id.phonenumber) != null);
		phone(PHONE);
		waitDialog(R.string.getcoupon_ok);
		assertEquals(List.of(10), server.state.coupons.get(PHONE));
	}

	@Test
	public void theMainScreensCouponRequestShowsItsAnswer() {
		CouponMainActivity m = start(CouponMainActivity.class, welcome());
		// An offer carrying only an id of 1, whose coupon must then be recorded under PHONE.
		ResultOfferList.Offer o = new ResultOfferList.Offer();
		o.mID = 1;
		m.getCouponInOffer(o); // the district tab's own request, by a number typed in its dialog
		phone(PHONE);
		waitDialog(R.string.getcoupon_ok);
		assertEquals(List.of(1), server.state.coupons.get(PHONE));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows' text measured as the phone does
	public void commentsPageOnAndALongOneOpensWhole() {
		// With commentstotal 13, the first reply fills ten rows plus a footer, and the footer's
		// page brings the remaining three: 10 + 3 = 13.
		ActivityDianPingList d = start(ActivityDianPingList.class,
				new Intent().putExtra("vendor_id", 1).putExtra("commentstotal", 13));
		ListView l = (ListView) d.findViewById(R.id.dianpinglist);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(11, l.getAdapter().getCount()); // 10 and the footer
		// Row 0 shows comment 13, the highest id of the thirteen.
		View first = l.getAdapter().getView(0, null, l);
		String text = State.byId(server.state.comments, 13).text;
		assertEquals(text, ((TextView) first.findViewById(R.id.fans_comments)).getText().toString());
		View row = l.getAdapter().getView(2, null, l); // 132 characters: no 查看全文, so it shows whole
		// Measuring at the list's width lays the text out so its ellipsis count can be read; a
		// height spec of 0 leaves the height unspecified.
		row.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY), 0);
		TextView t = row.findViewById(R.id.fans_comments);
		assertEquals(View.GONE, row.findViewById(R.id.dianclick).getVisibility());
		// No ellipsis on the last line means the whole comment is shown.
		assertEquals(0, t.getLayout().getEllipsisCount(t.getLineCount() - 1));
		// Position 10 is the footer after ten rows; clicking it fetches the next page.
		l.getAdapter().getView(10, null, l).performClick();
		waitFor(() -> l.getAdapter().getCount() == 13);
		// Once all thirteen are loaded the footer is gone and row 12 is the last comment.
		assertEquals("面很筋道，酱香浓郁。", ((TextView) l.getAdapter().getView(12, null, l)
				.findViewById(R.id.fans_comments)).getText().toString());

		// Clicking a row starts the detail page; it is then built from the intent the list page
		// recorded.
		first.performClick();
		ActivityDianDetail full = start(ActivityDianDetail.class, shadowOf(d).getNextStartedActivity());
		assertEquals(text, ((TextView) full.findViewById(R.id.dianpingtext)).getText().toString());
	}

	/** The comment list of a shop, opened as the shop page opens it; the server's reply handled. */
	ActivityController<ActivityDianPingList> comments(int shop) {
		// setup runs the page through create, start and resume, and the wait ends once the loading
		// indicator is hidden, whether the reply succeeded or failed.
		ActivityController<ActivityDianPingList> c = Robolectric.buildActivity(ActivityDianPingList.class,
				new Intent().putExtra("vendor_id", shop).putExtra("commentstotal", 13)).setup();
		waitFor(() -> !c.get().findViewById(R.id.progress_load_dianpinglist).isShown());
		return c;
	}

	@Test
	public void aShopsCommentsAreItsOwnAndAFailedPageIsAskedAgain() {
		// Saved so the real answer can be put back after the endpoint is made to fail.
		StubServer.Handler answer = server.handler("u_getnfcomments");
		ActivityController<ActivityDianPingList> one = comments(1);
		ListView l = (ListView) one.get().findViewById(R.id.dianpinglist);
		// A handler returning null makes the request fail, which the page reports with
		// errormsg_network.
		server.on("u_getnfcomments", r -> null); // the server fails
		l.getAdapter().getView(10, null, l).performClick();
		waitDialog(R.string.errormsg_network);
		server.on("u_getnfcomments", answer);
		l.getAdapter().getView(10, null, l).performClick(); // the footer asks again
		waitFor(() -> l.getAdapter().getCount() == 13);
		one.pause().stop().destroy(); // back

		server.on("u_getnfcomments", r -> null);
		// Shop 2's page is opened and closed while the request fails; a fresh page for shop 2 must
		// then show no rows, not comments carried over from shop 1.
		comments(2).pause().stop().destroy();
		server.on("u_getnfcomments", answer);
		ListView two = (ListView) comments(2).get().findViewById(R.id.dianpinglist);
		assertEquals(0, two.getAdapter().getCount()); // shop 2 has none
	}

	@Test
	public void introductionShowsTheShopsText() {
		// Offer 3's description is used as the introduction text; the page shows whatever
		// vendordes it is given.
		String des = State.byId(server.state.offers, 3).description;
		ActivityVendorIntroduce v = start(ActivityVendorIntroduce.class, new Intent().putExtra("vendordes", des));
		assertEquals(des, ((TextView) v.findViewById(R.id.vendordes)).getText().toString());
	}

	@Test
	public void suggestionFromTheMoreTab() {
		CouponMainActivity main = start(CouponMainActivity.class, welcome());
		View more = main.findViewById(R.id.tab_more), tabs = (View) more.getParent();
		long t = SystemClock.uptimeMillis();
		// A single ACTION_UP one pixel inside the bar's right end hits the rightmost tab; the
		// assertion then confirms the more tab's content is shown.
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, tabs.getWidth() - 1, 1, 0));
		settle();
		assertTrue(main.findViewById(R.id.sugest).isShown());
		main.findViewById(R.id.sugest).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		// msgtype 1 is expected for a suggestion; the default 0 makes a missing extra fail.
		assertEquals(1, i.getIntExtra("msgtype", 0));
		SendMsgActivity s = start(SendMsgActivity.class, i);
		// Sending with an empty field must show suggestnotnull at once, without waiting on the
		// server.
		s.findViewById(R.id.sendcomment).performClick();
		assertEquals(app.getString(R.string.suggestnotnull), message());
		((EditText) s.findViewById(R.id.comments_input)).setText("希望增加更多商场");
		s.findViewById(R.id.sendcomment).performClick();
		waitDialog(R.string.sendok);
		// The server stores the feedback prefixed with the sender's IMEI and a colon.
		assertEquals(List.of(IMEI + ": 希望增加更多商场"), server.state.feedback);
		// Confirming the sendok dialog must finish the message page.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(s.isFinishing());
	}
}
