/*
 * End-to-end tests of the account settings screen, run through the real activities against
 * StubServer. Each test builds an account in server.state, logs in through AccountSteps, and
 * drives the screens by clicks and typed text. It then checks three places: the app's dialogs and
 * pop-up messages, the app's stored state (Person profile, preferences, the users provider), and
 * the server's account record. The Weibo tests stand in for the browser with fetch and signIn.
 * These read the sign-in page the WebView was told to load, post its form, and hand the resulting
 * URL back to the app's WebViewClient.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.ui.AcountConfig;
import com.ixlevel.zhaoyoudian.ui.ActiveActivity;
import com.ixlevel.zhaoyoudian.ui.ActivityBindSina;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.State;
import stubserver.StubServer;

/** Phone activation, password change, Weibo setting, binding and sharing. */
public class AccountConfigTest extends AccountSteps {

	/**
	 * Order matters: the account must exist on the server before login, and AcountConfig is
	 * started only after login so it finds a logged-in profile.
	 */
	AcountConfig config() {
		account(EMAIL, PASSWD);
		login(EMAIL, PASSWD);
		return start(AcountConfig.class, new Intent());
	}

	@Test
	public void activateAPhoneNumberThenVerifyTheCode() {
		AcountConfig c = config();
		c.findViewById(R.id.verify_phone).performClick();
		// Taking the request for result here lets the test feed ActiveActivity's outcome back to
		// AcountConfig later through receiveResult.
		ShadowActivity.IntentForResult forResult = shadowOf(c).getNextStartedActivityForResult();
		ActiveActivity act = start(ActiveActivity.class, forResult.intent);
		act.findViewById(R.id.button_active).performClick();
		// Seven digits are rejected with invalidphone before the eleven-digit number is accepted.
		type(act, R.id.phonenum_input, "1380013");
		act.findViewById(R.id.button_sendphoneno).performClick();
		assertEquals(app.getString(R.string.invalidphone), awaitMessage());
		ok();
		type(act, R.id.phonenum_input, "13800138000");
		act.findViewById(R.id.button_sendphoneno).performClick();
		assertEquals(app.getString(R.string.activeok), awaitMessage());
		ok();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// Only after this result does AcountConfig show the input_v_code row checked next.
		shadowOf(c).receiveResult(forResult.intent, Activity.RESULT_OK, null);

		View input = c.findViewById(R.id.input_v_code);
		assertEquals(View.VISIBLE, input.getVisibility());
		input.performClick();
		// Prefixing "x" makes a code that differs from the server's, so the server rejects it with
		// activefail.
		type(c, R.id.vcode_input, "x" + server.state.account(EMAIL).code);
		c.findViewById(R.id.button_senvconfirm).performClick();
		assertEquals(app.getString(R.string.activefail), awaitMessage());
		ok();
		type(c, R.id.vcode_input, server.state.account(EMAIL).code);
		c.findViewById(R.id.button_senvconfirm).performClick();
		// Success shows the app's pop-up message rather than a dialog, so the test polls popMsg.
		waitFor(() -> popMsg() != null);
		assertEquals(app.getString(R.string.verifyok, "13800138000"), popMsg());
		assertEquals(app.getString(R.string.verifyed, "13800138000"),
				((TextView) c.findViewById(R.id.verify_phone)).getText().toString());
		assertEquals("13800138000", Person.getPersonInstance().mProfile.mMobileNumber);
		assertTrue(server.state.account(EMAIL).activated);
	}

	@Test
	public void changeThePasswordOrBeToldTheOldOneIsWrongOrTheNetworkFailed() {
		AcountConfig c = config();
		c.findViewById(R.id.change_passwd).performClick();
		type(c, R.id.oldpasswd, "guess");
		type(c, R.id.newpasswd, "newpw9");
		type(c, R.id.passwdag, "newpw9");
		c.findViewById(R.id.confirm).performClick();
		assertEquals(app.getString(R.string.oldpasswdwrong), awaitMessage());
		ok();
		type(c, R.id.oldpasswd, PASSWD);
		// The original handler is saved so the endpoint can be restored after the failure case.
		StubServer.Handler h = server.handler("u_updatepasswd");
		// With this handler answering null, the app shows errormsg_network, and the old password
		// typed earlier is still in place for the retry.
		server.on("u_updatepasswd", r -> null);
		c.findViewById(R.id.confirm).performClick();
		assertEquals(app.getString(R.string.errormsg_network), awaitMessage());
		ok();
		server.on("u_updatepasswd", h);
		c.findViewById(R.id.confirm).performClick();
		assertEquals(app.getString(R.string.changepassok), awaitMessage());
		// The new password must reach all three stores: preferences, the users provider and the
		// server.
		assertEquals("newpw9", prefs().getString("password", null));
		assertEquals("newpw9", storedPasswd(EMAIL));
		assertEquals("newpw9", server.state.account(EMAIL).passwd);
		ok();
		// After success the flipper is back on its first page and the form is cleared.
		assertEquals(0, ((ViewAnimator) c.findViewById(R.id.acountfliper)).getDisplayedChild());
		assertEquals("", ((TextView) c.findViewById(R.id.oldpasswd)).getText().toString());
	}

	@Test
	public void weiboSettingIsKeptForTheNextLogin() {
		State.Account a = account(EMAIL, PASSWD);
		// The bound state and screen name are set before login, so the login answer carries them
		// into the profile.
		a.weibo = 1;
		a.screenName = "小李爱逛街";
		login(EMAIL, PASSWD);
		AcountConfig c = start(AcountConfig.class, new Intent());
		// The label shows the prefix, a colon, two spaces, then the server's screen name.
		assertEquals("新浪微博:  小李爱逛街", ((TextView) c.findViewById(R.id.bind_sina)).getText().toString());
		c.findViewById(R.id.weibosetting).performClick();
		c.findViewById(R.id.radioshare).performClick();
		c.findViewById(R.id.button_weibosetconfirm).performClick();
		assertEquals(app.getString(R.string.updateweibosettingok), awaitMessage());
		// radioshare stands for setting 1 on the server.
		assertEquals(1, a.weiboSetting);

		// A second login reloads the setting from the server, so a fresh AcountConfig must show
		// radioshare checked.
		login(EMAIL, PASSWD);
		assertEquals(1, Person.getPersonInstance().mProfile.mWeiBoSetting);
		c = start(AcountConfig.class, new Intent());
		assertTrue(((RadioButton) c.findViewById(R.id.radioshare)).isChecked());
	}

	/** GETs the url, or POSTs the form when one is given. */
	static String fetch(URL url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The form is sent as given; callers URL-encode the parts that need it.
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream sends the request and reads the whole body as UTF-8.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Does the browser's part: signs in on the page the WebView loaded, hands its client the URL it leads to. */
	static void signIn(WebView web, String name, String passwd) throws IOException {
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		// Without DOTALL, "." does not cross line breaks, so the form action and the ssid value
		// must sit on one line of the page.
		Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"ssid\" value=\"([^\"]+)\"").matcher(fetch(page, null));
		assertTrue(form.find());
		// The action is resolved against the page's URL, so a relative action posts back to the
		// same server.
		String result = fetch(new URL(page, form.group(1)), "ssid=" + form.group(2) + "&screen_name="
				+ URLEncoder.encode(name, "UTF-8") + "&passwd=" + passwd);
		// Takes the target from a url= attribute in the reply, up to the closing quote.
		Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(result);
		assertTrue(next.find());
		// The app's client gets the URL the way a WebView would report a redirect, which is where
		// the binding completes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
	}

	@Test
	public void registerWithTheBoxThenBindSinaWeibo() throws IOException {
		RegistActivity r = fillRegist("wang@example.com", "abc123", "abc123", "小王");
		// Ticking the bind box makes registration continue to ActivityBindSina once the medal
		// dialog is confirmed.
		r.findViewById(R.id.check_bindsina).performClick();
		r.findViewById(R.id.button_regist).performClick();
		ok();
		Intent bind = shadowOf(r).getNextStartedActivity();
		assertEquals(ActivityBindSina.class.getName(), bind.getComponent().getClassName());
		ActivityBindSina b = start(ActivityBindSina.class, bind);
		WebView web = b.findViewById(R.id.bindsinapage);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "u_bindsinaweibo.do?"));

		// A screen name with a space checks that the name survives URL encoding on the way to the
		// server and back.
		signIn(web, "小王 爱吃", "pw");
		assertEquals(app.getString(R.string.bindweibook), awaitMessage());
		ok();
		// After binding, the app moves on to phone activation.
		assertEquals(ActiveActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, Person.getPersonInstance().mProfile.mWeiBoBind);
		assertEquals("小王 爱吃", Person.getPersonInstance().mProfile.mWeiBoName);
		State.Account a = server.state.account("wang@example.com");
		assertEquals(1, a.weibo);
		assertEquals("小王 爱吃", a.screenName);

		b = start(ActivityBindSina.class, new Intent());
		// Signing in as a different name with an empty password makes the bind fail, and the
		// activity closes.
		signIn(b.findViewById(R.id.bindsinapage), "别人", "");
		assertEquals(app.getString(R.string.bindweibofail), awaitMessage());
		ok();
		assertTrue(b.isFinishing());
	}

	@Test
	public void shareToWeiboAsksToBindFirstThenShowsTheReward() throws IOException {
		State.Account a = account(EMAIL, PASSWD);
		CouponMainActivity main = start(CouponMainActivity.class, login(EMAIL, PASSWD));
		// The five numeric arguments are recorded by the server joined by slashes, "1/3/-1/-1/-1",
		// checked at the end.
		main.shareWeiBo(1, 3, -1, -1, -1, "我在老北京炸酱面");
		// The first share, before binding, only asks the user to bind and starts ActivityBindSina.
		assertEquals(app.getString(R.string.bindweibonotice), awaitMessage());
		ok();
		ActivityBindSina b = start(ActivityBindSina.class, shadowOf(main).getNextStartedActivity());
		signIn(b.findViewById(R.id.bindsinapage), "小李爱逛街", "pw");
		ok();

		// The score is read after binding, so the check below counts only the share's reward of 5.
		int score = a.score;
		main.shareWeiBo(1, 3, -1, -1, -1, "我在老北京炸酱面");
		// The second share shows a confirmation pop-up window, not an activity, so windowView
		// finds its views.
		assertEquals("我在老北京炸酱面", ((TextView) windowView(R.id.sharetitle)).getText().toString());
		windowView(R.id.oktoshare).performClick();
		waitFor(() -> popMsg() != null);
		assertEquals("分享微博成功，奖励您\n5\n个优点", popMsg());
		assertEquals(score + 5, a.score);
		assertEquals("1/3/-1/-1/-1", a.shares.get(0));
	}
}
