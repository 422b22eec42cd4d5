package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.network.CheckNewsServices;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.HelpActivity;
import com.ixlevel.zhaoyoudian.ui.RewardDetailActivity;
import com.ixlevel.zhaoyoudian.util.DBOperator;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The parts nothing in the app starts: the news service, the help and reward screens, the provider. */
public class UnstartedPartsTest extends AppTestBase {

	@Test
	public void newsServicePostsANotificationThatOpensTheMainScreen() throws Exception {
		Robolectric.buildService(CheckNewsServices.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(R.string.new_msg_coming) != null);
		Notification n = shadowOf(nm).getNotification(R.string.new_msg_coming);
		assertEquals(app.getString(R.string.new_msg_coming), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CouponMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static boolean on(LinearLayout dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.now_page_on;
	}

	@Test
	public void helpShowsItsPicturesWithAPageDotEach() {
		HelpActivity h = start(HelpActivity.class, new Intent());
		Gallery g = h.findViewById(R.id.helpgallery);
		LinearLayout dots = h.findViewById(R.id.helperindicater);
		assertEquals(3, g.getCount());
		assertEquals(3, dots.getChildCount());
		assertTrue(on(dots, 0) && !on(dots, 1));
		g.setSelection(1);
		settle();
		assertTrue(!on(dots, 0) && on(dots, 1) && !on(dots, 2));
		h.findViewById(R.id.help_back).performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void rewardDetailShowsTheGiftHandedToIt() {
		ResultGiftList.Gift gift = new ResultGiftList.Gift();
		gift.mName = "电影票";
		gift.mDescription = "两张电影票";
		gift.mPhoto = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		RewardDetailActivity a = start(RewardDetailActivity.class, new Intent().putExtra("gift", gift));
		assertEquals("电影票", ((TextView) a.findViewById(R.id.rewardname)).getText().toString());
		assertEquals("两张电影票", ((TextView) a.findViewById(R.id.rewardintro)).getText().toString());
		assertSame(gift.mPhoto, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.rewardphoto)).getDrawable()).getBitmap());
	}

	private static int count(Cursor c) {
		int n = c == null ? 0 : c.getCount();
		if (c != null)
			c.close();
		return n;
	}

	@Test
	public void providerKeepsTheTablesDBOperatorUses() {
		Person p = Person.getPersonInstance();
		p.mAcount = "a@b.cn";
		p.mPasswd = "old";
		p.mProfile.mNickName = "阿北";
		DBOperator.addUser(app, p);
		DBOperator.updateUser(app, "new");
		Cursor c = DBOperator.getAllAcount(app);
		assertTrue(c.moveToFirst());
		assertEquals("a@b.cn / new", c.getString(0) + " / " + c.getString(1));
		assertEquals(1, count(c));

		ResultMsgList list = new ResultMsgList();
		for (int id = 1; id <= 2; id++) {
			ResultMsgList.Msg m = new ResultMsgList.Msg();
			m.mId = id;
			m.mName = "消息" + id;
			list.mMsgList.add(m);
		}
		DBOperator.addMsg(app, list);
		DBOperator.addMsg(app, list);
		DBOperator.updateMsg(app, list.mMsgList.get(1));
		c = DBOperator.getMsgCursor(app);
		assertEquals(2, c.getCount());
		c.moveToPosition(1);
		assertEquals("消息2 1", c.getString(c.getColumnIndex("name")) + " " + c.getInt(c.getColumnIndex("readed")));
		count(c);
		DBOperator.deleteMsg(app, list.mMsgList.get(0));
		assertEquals(1, count(DBOperator.getMsgCursor(app)));

		DBOperator.addMyGift(app, new ResultGiftList.Gift());
		DBOperator.addBonus(app, new ResultBonusList.Bonus());
		assertEquals(2, count(DBOperator.getMyGift(app)) + count(DBOperator.getMyBonus(app)));
	}
}
