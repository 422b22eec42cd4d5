/*
 * Exercises the main screen's tabs against the stub server's State. Each test seeds accounts,
 * bonuses, gifts, medals, tasks or images, reaches CouponMainActivity through main(), taps tabs
 * with synthetic touches, and reads the popups, dialogs and lists that result. The helpers rely on
 * Robolectric's window manager and latest-dialog records: popup() and dialogText() always read the
 * newest window or dialog, and press() idles the main looper so a click's follow-ups have run
 * before the next assertion. Gallery answers the media provider's queries so the portrait tests
 * can pick an image by content URI.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.ui.ActiveActivity;
import com.ixlevel.zhaoyoudian.ui.ActivityPropBonus;
import com.ixlevel.zhaoyoudian.ui.AllMedalActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.MsgBoxActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;
import com.ixlevel.zhaoyoudian.util.DBOperator;
import com.ixlevel.zhaoyoudian.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import stubserver.State;

/** The self, bonus, gift and more tabs of the main screen, and the screens they open. */
public class TabsTest extends AppTestBase {

	/** Runs the app from its launcher (the saved account, or just play) to the main screen. */
	CouponMainActivity main(String account, String passwd) {
		// With no account the prefs are left as they are, so the launcher takes the just-play
		// path. Otherwise account and password are committed first, so welcome() logs in with
		// them.
		if (account != null)
			app.getSharedPreferences("ZhaoYouDian", 0).edit().putString("acount", account)
					.putString("password", passwd).commit();
		return start(CouponMainActivity.class, welcome());
	}

	/** Taps the i-th tab of a tab panel. */
	void tab(Activity a, int panel, int i) {
		View p = a.findViewById(panel);
		// The tap lands in the middle of tab i, taking the panel's children to share its width
		// equally. With 5 tabs on a 500-pixel panel, tab 1 gets x = 500 * 1.5 / 5 = 150, and y = 5
		// stays near the top edge.
		float x = p.getWidth() * (i + 0.5f) / ((ViewGroup) p).getChildCount();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			p.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
		// Lets the tab's click handlers, and any loading they start, run before the caller looks
		// at the views.
		settle();
	}

	/** A view in the newest popup window that has it. */
	static View popup(Activity a, int id) {
		// Popups are added as windows of their own, so they are found through the shadow window
		// manager's view list rather than the activity's hierarchy.
		List<View> vs = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		// Walks backwards so the most recently added window holding the id wins; returns null when
		// no window has it.
		for (int i = vs.size() - 1; i >= 0; i--)
			if (vs.get(i).findViewById(id) != null)
				return vs.get(i).findViewById(id);
		return null;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The main looper is idled after the click so the dialog's listener, and whatever it
		// posts, have run before the caller asserts.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickItem(AdapterView<?> grid, int pos) {
		// A fresh row is built from the adapter rather than taken from the list, so an item can be
		// clicked even if the grid has not laid it out. Position and id are both pos.
		View v = grid.getAdapter().getView(pos, null, grid);
		grid.performItemClick(v, pos, pos);
	}

	@Test
	public void gridsShowBonusesGiftsMedalsWithDetails() {
		// Seeded before main(), so the launcher's login finds two bonuses, one medal and one
		// exchanged gift on the account.
		State.Account a = server.state.newAccount(IMEI);
		a.bonuses.add(1);
		a.bonuses.add(2);
		a.medals.add(1);
		State.Exchange e = new State.Exchange();
		e.gift = 2;
		e.date = "2012-06-01 10:00";
		e.redeem = "兑换码 42";
		a.gifts.add(e);
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 0);
		waitFor(() -> m.findViewById(R.id.self_load_bonus).getVisibility() == View.GONE);
		AdapterView<?> bonuses = m.findViewById(R.id.viewselfinfobonuslist);
		assertEquals(9, bonuses.getCount());
		clickItem(bonuses, 1);
		assertEquals("免费咖啡一杯", text(popup(m, R.id.title)));
		// The operate button shows for a bonus not yet opened; bonusOpensOnceAndGivesItsMedal
		// checks it is hidden once the bonus is used.
		assertEquals(View.VISIBLE, popup(m, R.id.operate).getVisibility());
		popup(m, R.id.popclose).performClick();

		tab(m, R.id.selfpanel, 1);
		// Each self-panel list has its own loading view, which turns GONE once the list's data has
		// been bound.
		waitFor(() -> m.findViewById(R.id.self_load_gift).getVisibility() == View.GONE);
		AdapterView<?> gifts = m.findViewById(R.id.viewselfinfogiftlist);
		assertEquals("电影票", text(gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.title)));
		clickItem(gifts, 0);
		// The gift popup's des field shows the redeem text stored on the exchange.
		assertEquals("兑换码 42", text(popup(m, R.id.des)));
		popup(m, R.id.popclose).performClick();

		tab(m, R.id.selfpanel, 2);
		waitFor(() -> m.findViewById(R.id.self_load_medal).getVisibility() == View.GONE);
		AdapterView<?> medals = m.findViewById(R.id.viewselfinfomedallist);
		clickItem(medals, 0);
		assertEquals("新人勋章", text(popup(m, R.id.title)));
		popup(m, R.id.popclose).performClick();

		m.findViewById(R.id.button_viewallmedal).performClick();
		Intent all = shadowOf(m).getNextStartedActivity();
		assertEquals(AllMedalActivity.class.getName(), all.getComponent().getClassName());
		AllMedalActivity am = start(AllMedalActivity.class, all);
		AdapterView<?> grid = am.findViewById(R.id.medals_grid);
		// AllMedalActivity sets its adapter only after its load finishes, so the count waits for
		// it.
		waitFor(() -> grid.getAdapter() != null);
		// Every medal in the server state is listed, not just the one the account holds.
		assertEquals(server.state.medals.size(), grid.getCount());
		clickItem(grid, 3);
		assertEquals("寻宝高手", text(popup(am, R.id.title)));
	}

	@Test
	public void bonusOpensOnceAndGivesItsMedal() {
		server.state.newAccount(IMEI).bonuses.add(1);
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 0);
		waitFor(() -> m.findViewById(R.id.self_load_bonus).getVisibility() == View.GONE);
		AdapterView<?> bonuses = m.findViewById(R.id.viewselfinfobonuslist);
		clickItem(bonuses, 0);
		popup(m, R.id.operate).performClick();
		// Waiting on this text makes sure the server's answer to opening the bonus has been
		// handled before the account is checked.
		waitFor(() -> "到店出示即可使用".equals(dialogText()));
		State.Account a = server.state.account(IMEI);
		assertEquals(String.valueOf(a.score), text(m.findViewById(R.id.score)));
		// a.opened records the opening per bonus id; its value is the date shown later in usedate.
		assertTrue(a.opened.containsKey(1));
		TextView msg = (TextView) popup(m, R.id.pop_msg);
		assertEquals("恭喜您获得\n红包达人", text(msg));
		// Clicking the popup's root dismisses the medal message and brings up the confirmation
		// dialog checked next.
		msg.getRootView().performClick();
		assertEquals(app.getString(R.string.getmedalok), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		AdapterView<?> medals = m.findViewById(R.id.viewselfinfomedallist);
		// After the positive press the medal list is waited on, since its adapter is set only once
		// its data arrives.
		waitFor(() -> medals.getAdapter() != null);
		clickItem(medals, 0);
		assertEquals("红包达人", text(popup(m, R.id.title)));
		popup(m, R.id.popclose).performClick();

		// Back on the bonus list, the same bonus now has no operate button and shows the date held
		// in a.opened.
		tab(m, R.id.selfpanel, 0);
		clickItem(bonuses, 0);
		assertEquals(View.GONE, popup(m, R.id.operate).getVisibility());
		assertEquals("使用时间: " + a.opened.get(1), text(popup(m, R.id.usedate)));
	}

	/** The gallery's part: one picked image, by its content URI, with the file behind it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so every query and every provider instance see it, and a value left by one test
		 * stays until it is set again.
		 */
		static String path; // null: the gallery finds no such image

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// A cursor with only the DATA column, which the pick handling reads to find the file.
			// It is empty when path is null, so the picked item has no row.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (path != null)
				c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/png"; }
		@Override
		public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Taps the portrait, answers the pick request with item 7 under the requested URI, and accepts
	 * the confirmation. Gallery ignores the item number and returns path for any URI.
	 */
	private void pickAndConfirm(CouponMainActivity m) {
		m.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "7")));
		assertEquals(app.getString(R.string.ifupdatephoto), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void portraitUploadsAndShowsOrReportsAnExpiredLogin() throws Exception {
		File f = new File(app.getFilesDir(), "me.png");
		// A 120x90 red PNG written to the app's files dir becomes the picked image.
		Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = f.getPath();
		// Registered under the media authority, so the content URIs the pick intent carries
		// resolve to Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 0);
		pickAndConfirm(m);
		waitFor(() -> app.getString(R.string.uploadphotook).equals(dialogText()));
		State.Account a = server.state.account(IMEI);
		// Strips the portrait URL's directories and its .png suffix to get the key the upload was
		// stored under: for a URL ending in img/abc.png, the key is abc.
		byte[] png = server.state.images.get(a.portrait.replaceAll(".*/|\\.png$", ""));
		// Bytes 1 to 3 of any PNG file are the ASCII letters PNG, following the 0x89 lead byte.
		assertEquals("PNG", new String(png, 1, 3));
		Bitmap shown = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.photo)).getDrawable()).getBitmap();
		// Only the width of the decoded upload and the displayed bitmap is compared.
		assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth(), shown.getWidth());
		// A second launch reads the profile again, so the portrait URL it holds must be the one
		// the upload produced.
		main(null, null);
		assertEquals(a.portrait, Person.getPersonInstance().mProfile.mPortrait);

		// With the stub's sessions cleared, the app holds a session the server no longer knows, so
		// the next upload gets the expired-login answer.
		server.state.sessions.clear();
		pickAndConfirm(m);
		waitFor(() -> app.getString(R.string.ssidtimeput).equals(dialogText()));

		Gallery.path = null; // an image the gallery no longer has: nothing to upload
		m.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "8")));
		// The latest dialog is read straight after the result is delivered, with no upload answer
		// awaited.
		assertEquals(app.getString(R.string.ssidtimeput), dialogText());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPortraitOver128KbShowsWhole() throws Exception {
		// A 300x300 image of random pixels hardly compresses, so its PNG passes 131072 bytes (128
		// KB). Seed 1 gives the same bytes on every run.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				img.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		assertTrue(png.size() > 131072);
		server.state.images.put("big", png.toByteArray());
		// Removing the cached copy makes the app fetch the portrait from the server rather than
		// reuse a file left by an earlier run.
		new File("/data/data/com.ixlevel.zhaoyoudian/.thumbnail/big.png").delete(); // the app's picture cache
		// The URL's last segment, big.png, maps back to the key the image was put under.
		server.state.newAccount(IMEI).portrait = server.baseUrl() + "img/big.png";
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 0);
		ImageView photo = m.findViewById(R.id.photo);
		// The full 300-pixel width shows the whole file was read and decoded.
		waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 300);
		// The bottom-right pixel is the last one written, so a match shows the end of the file
		// arrived intact.
		assertEquals(img.getRGB(299, 299), ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(299, 299));
	}

	@Test
	public void msgBoxExpandsMarksReadAndDeletes() {
		CouponMainActivity m = main(null, null);
		waitFor(() -> Util.loadInt(m, Util.getUnreadMsgKey()) == 2); // the server's two, as the app stored them
		tab(m, R.id.tab_panel, 0);
		// The self tab's badge shows the stored unread count.
		assertEquals("2", text(m.findViewById(R.id.msgcount)));
		m.findViewById(R.id.msgbox).performClick();
		MsgBoxActivity box = start(MsgBoxActivity.class, shadowOf(m).getNextStartedActivity());
		ListView list = box.findViewById(R.id.msglist);
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		// Rows start collapsed, with the message body GONE until the row is tapped.
		assertEquals(View.GONE, row.findViewById(R.id.msg).getVisibility());
		AtomicBoolean told = new AtomicBoolean();
		// Registered before the tap, so the change notification that marking read sends is caught.
		app.getContentResolver().registerContentObserver(Uri.parse("content://com.ixlevel.provider/tabmsg"), false,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean self) {
						told.set(true);
					}
				});
		list.performItemClick(row, 0, 0);
		settle();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.msg).getVisibility());
		assertTrue(told.get()); // marked read: a cursor on the messages hears of it
		// Moving to the more tab and back makes the self tab show the unread count again, now one
		// lower.
		tab(m, R.id.tab_panel, 4);
		tab(m, R.id.tab_panel, 0);
		assertEquals("1", text(m.findViewById(R.id.msgcount)));
		list.performItemClick(list.getChildAt(0), 0, 0); // closed, and opened again: read already
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Still 1: opening a message already read does not count it a second time.
		assertEquals(1, Util.loadInt(m, Util.getUnreadMsgKey()));

		// A long press on the second row opens a context menu as an AlertDialog, and its first
		// item removes the row.
		list.getChildAt(1).performLongClick();
		settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		settle();
		assertEquals(1, list.getCount());
		// Both the list and the database have lost the row.
		assertEquals(1, DBOperator.getMsgCursor(m).getCount());
	}

	@Test
	public void aMessageHeldAlreadyIsNotStoredTwice() {
		CouponMainActivity m = main(null, null);
		waitFor(() -> Util.loadInt(m, Util.getUnreadMsgKey()) == 2);
		// A list holding only a message whose id the server already sent; after addMsg the
		// database must still have two rows.
		ResultMsgList again = new ResultMsgList();
		again.mMsgList.add(new ResultMsgList.Msg());
		again.mMsgList.get(0).mId = server.state.messages.get(0).id;
		DBOperator.addMsg(m, again);
		try (Cursor c = DBOperator.getMsgCursor(m)) {
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void taskListWithNewTaskDialogAndPropBonusScreens() {
		State.Account a = server.state.newAccount(IMEI);
		// Experience 250 and prop 1 are set so that opening the task tab brings up two
		// new-combination dialogs in turn.
		a.exp = 250;
		a.props.add(1);
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("恭喜你:\n获得特殊红包道具组合\"寻宝达人\"", dialogText());
		// Each press dismisses one dialog, and the next one becomes the latest.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("恭喜你:\n获得特殊红包道具组合\"全能玩家\"", dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		ListView list = m.findViewById(R.id.bonuslist);
		assertEquals(3 + 1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("初出茅庐", text(row.findViewById(R.id.specialname)));
		// The first row's bonus view turns visible only after its data arrives, so the clicks wait
		// for it.
		waitFor(() -> list.getChildAt(0).findViewById(R.id.bonus).getVisibility() == View.VISIBLE);
		String[] shown = new String[3];
		// The two props and the bonus each open ActivityPropBonus. The loop records the title plus
		// the text of whichever of prophave and findprop is visible.
		int[] views = { R.id.prop1, R.id.prop2, R.id.bonus };
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).findViewById(views[i]).performClick();
			ActivityPropBonus pb = start(ActivityPropBonus.class, shadowOf(m).getNextStartedActivity());
			shown[i] = text(pb.findViewById(R.id.title));
			for (int b : new int[] { R.id.prophave, R.id.findprop })
				if (pb.findViewById(b).getVisibility() == View.VISIBLE)
					shown[i] += " " + text(pb.findViewById(b));
		}
		// Prop 1 was seeded, so the first entry carries the prophave text and the second the
		// findprop text.
		assertArrayEquals(new String[] { "咖啡豆 已拥有", "金钥匙 去找道具", "10元代金券 关闭" }, shown);
	}

	@Test
	public void aTaskRowReusedForATaskNamedNullShowsNoName() {
		State.Task k = new State.Task(); // a task whose name the server left as "null"
		k.id = 4;
		k.name = "null";
		k.level = 1;
		k.expired = "2012-12-31";
		k.props = List.of(1, 2, 3);
		k.bonus = 1;
		server.state.tasks.add(k);
		CouponMainActivity m = main(null, null);
		tab(m, R.id.tab_panel, 1);
		ListView list = m.findViewById(R.id.bonuslist);
		waitFor(() -> list.getCount() == 2 + 1);
		// getView is called directly so the second call can be handed the first row to reuse, as a
		// scrolling list would.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("初出茅庐", text(row.findViewById(R.id.specialname)));
		row = list.getAdapter().getView(1, row, list); // scrolled, the row is bound to the next task
		// The reused row must be rebound: a task named "null" shows an empty name rather than
		// keeping the previous task's.
		assertEquals("", text(row.findViewById(R.id.specialname)));
	}

	/**
	 * Opens the gift tab, index 3, clicks the first gift and presses exchange; the caller checks
	 * which dialog follows.
	 */
	private void exchangeFirstGift(CouponMainActivity m) {
		tab(m, R.id.tab_panel, 3);
		GridView grid = m.findViewById(R.id.reward_grid);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(server.state.gifts.size(), grid.getCount());
		clickItem(grid, 0);
		assertEquals("咖啡券", text(popup(m, R.id.rewardname)));
		popup(m, R.id.button_exchange).performClick();
	}

	@Test
	public void exchangeTakesBucksAndJoinsGiftHistory() {
		// An activated account with 190 added, which logs in through the saved account and
		// password.
		State.Account a = server.state.newAccount("user@mail.cn");
		a.passwd = "pw";
		a.activated = true;
		a.add(190);
		CouponMainActivity m = main("user@mail.cn", "pw");
		exchangeFirstGift(m);
		// The confirmation quotes a cost of 50; after it, the shown score is 150 and one gift
		// joins the account's history.
		assertEquals(app.getString(R.string.exchange_notie, 50), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getString(R.string.msg_exchangeok).equals(dialogText()));
		assertEquals("150", text(m.findViewById(R.id.score)));
		assertEquals(1, a.gifts.size());
		// Accepting the success dialog leads to the gift list, whose first item shows the new
		// gift.
		press(DialogInterface.BUTTON_POSITIVE);
		GridView gifts = m.findViewById(R.id.viewselfinfogiftlist);
		waitFor(() -> gifts.isShown() && gifts.getAdapter() != null);
		View item = gifts.getAdapter().getView(0, null, gifts);
		assertEquals("咖啡券", text(item.findViewById(R.id.title)));
		// The gettime label is followed by the exchange date the server recorded.
		assertEquals("领取时间:\n" + a.gifts.get(0).date, text(item.findViewById(R.id.gettime)));
	}

	@Test
	public void exchangeAsksToRegisterThenToActivate() {
		CouponMainActivity m = main(null, null);
		exchangeFirstGift(m);
		assertEquals(app.getString(R.string.msg_regist_first), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegistActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// Only the password is set, so this account is not activated.
		server.state.newAccount("vera@mail.cn").passwd = "pw";
		CouponMainActivity m2 = main("vera@mail.cn", "pw");
		exchangeFirstGift(m2);
		assertEquals(app.getString(R.string.msg_active_first), dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ActiveActivity.class.getName(), shadowOf(m2).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns the short class name, relative to the package, of the activity the click started,
	 * e.g. .ui.LoginActivity.
	 */
	private String opens(CouponMainActivity m, int id) {
		m.findViewById(id).performClick();
		return shadowOf(m).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void moreTabRefreshesHelpsAboutAndOpensScreens() {
		CouponMainActivity m = main(null, null);
		later(6000); // the start's own location read ends (else fresh asks to wait)
		tab(m, R.id.tab_panel, 4);
		m.findViewById(R.id.fresh).performClick();
		// Refresh shows the district view with its loading row and the refreshing text.
		assertTrue(m.findViewById(R.id.view_district).isShown());
		View loading = m.findViewById(R.id.progress_load_districtlist);
		assertTrue(loading.isShown());
		assertEquals(app.getString(R.string.freshh), text(loading.findViewById(R.id.profret)));

		tab(m, R.id.tab_panel, 4);
		m.findViewById(R.id.help).performClick();
		ViewAnimator topics = m.findViewById(R.id.mainhelptable);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Each help topic pushes a second child onto the animator, and back pops it, leaving one
		// child.
		for (int h : new int[] { R.id.helpwhatisyoudian, R.id.helpdaodian, R.id.helpguanzhu, R.id.helpsaomiao,
				R.id.helpdaojuhongbao, R.id.helpdengjijingyan, R.id.helphuodong, R.id.helpxiaotubiao }) {
			m.findViewById(h).performClick();
			assertTrue(topics.getChildAt(1).isShown());
			m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(1, topics.getChildCount());
		}
		// A back press with no topic open leaves help, so the more tab's about item shows again.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(m.findViewById(R.id.about).isShown());

		m.findViewById(R.id.about).performClick();
		assertEquals(app.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(".ui.LoginActivity", opens(m, R.id.login));
		assertEquals(".ui.RegistActivity", opens(m, R.id.regist));
		assertEquals(".ui.SendMsgActivity", opens(m, R.id.sugest));

		// The config entry is checked with a registered account logged in.
		server.state.newAccount("user@mail.cn").passwd = "pw";
		CouponMainActivity m2 = main("user@mail.cn", "pw");
		tab(m2, R.id.tab_panel, 4);
		assertEquals(".ui.AcountConfig", opens(m2, R.id.config));
	}
}
