/*
 * Drives the app's launch path against the stub server. welcome() runs the start screen and
 * returns the intent it forwards, and start() turns that intent into the main screen. The first
 * test checks that just play saves the device's IMEI as the account and shows the server's score.
 * It then wraps the login handler to record the passwd of every request sent on a second launch.
 * The second test rewrites the login reply to carry a promotion block and checks the list the
 * forwarded intent holds.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

public class StartTest extends AppTestBase {

	@Test
	public void justPlayThenLoginWithTheSavedAccount() {
		Intent first = welcome();
		assertEquals(CouponMainActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(IMEI, app.getSharedPreferences("ZhaoYouDian", 0).getString("acount", null));
		CouponMainActivity main = start(CouponMainActivity.class, first);
		String score = String.valueOf(server.state.account(IMEI).score);
		assertEquals(score, ((TextView) main.findViewById(R.id.score)).getText().toString());

		int logins = server.state.sessions.size();
		// a password an earlier account left in the prefs
		app.getSharedPreferences("ZhaoYouDian", 0).edit().putString("password", "secret1").commit();
		List<String> passwds = new CopyOnWriteArrayList<>();
		// The stock handler is taken before on() replaces it, so the wrapper can record each
		// request and still answer exactly as before.
		StubServer.Handler h = server.handler("u_login");
		server.on("u_login", r -> {
			passwds.add(r.param("passwd"));
			return h.handle(r);
		});
		Intent again = welcome();
		assertEquals(CouponMainActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(server.state.sessions.size() > logins);
		settle();
		// A list with one null entry means exactly one u_login request reached the server, and its
		// passwd parameter read as null even though the prefs hold one.
		assertEquals("one login, by the device's account alone", Collections.singletonList(null), passwds);
	}

	@Test
	public void anEmptyPromotionMessageLeavesTheOthers() {
		welcome();
		StubServer.Handler h = server.handler("u_login");
		server.on("u_login", r -> h.handle(r).toString()
				.replace("</rc>", "</rc><promotion><msg></msg><msg>新店开张</msg></promotion>"));
		Intent again = welcome();
		assertEquals(CouponMainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(Arrays.asList(null, "新店开张"), again.getStringArrayListExtra("promotion"));
	}
}
