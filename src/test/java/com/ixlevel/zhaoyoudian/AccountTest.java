/*
 * End-to-end tests of login, forgotten password, registration and logout, run through the app's
 * activities against StubServer. Each test changes accounts or handlers in server.state and then
 * drives the screens with AccountSteps. It checks the dialogs, the stored preferences and provider
 * rows, and the server's records. The tests also cover the login dropdown that restores a saved
 * password, and passwords holding characters that form encoding treats specially. Other cases are
 * the registration checks that stop a request before it leaves the app, and the welcome screen's
 * timed move to login after logout.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.ui.AcountConfig;
import com.ixlevel.zhaoyoudian.ui.ActiveActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.LoginActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;
import com.ixlevel.zhaoyoudian.ui.WelcomeActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

/** Log in, forgot password, register, log out. */
public class AccountTest extends AccountSteps {

	@Test
	public void logInThenTheDropdownFillsThePassword() {
		account(EMAIL, PASSWD);
		Intent main = login(EMAIL, PASSWD);
		assertEquals(CouponMainActivity.class.getName(), main.getComponent().getClassName());
		// A successful login stores the account under "acount", sets loginstatus 0, and keeps the
		// password in the users provider.
		assertEquals(EMAIL, prefs().getString("acount", null));
		assertEquals(0, prefs().getInt("loginstatus", -1));
		assertEquals(PASSWD, storedPasswd(EMAIL));

		// With RECORD_PASSWD false the field starts empty, so the password seen below can only
		// come from the dropdown.
		LoginActivity l = start(LoginActivity.class, new Intent().putExtra(LoginActivity.RECORD_PASSWD, false));
		AutoCompleteTextView acct = l.findViewById(R.id.acount_input);
		TextView pw = l.findViewById(R.id.passwd_input);
		acct.setText("li");
		// Settling lets the dropdown's filter run on "li" before it is shown.
		settle();
		acct.showDropDown();
		((ListPopupWindow) ReflectionHelpers.getField(acct, "mPopup")).performItemClick(0);
		assertEquals(EMAIL, acct.getText().toString());
		// Picking the stored account fills in its saved password.
		assertEquals(PASSWD, pw.getText().toString());
	}

	@Test
	public void wrongPasswordShowsPasswdwrong() {
		account(EMAIL, PASSWD);
		LoginActivity l = start(LoginActivity.class, new Intent());
		type(l, R.id.acount_input, EMAIL);
		type(l, R.id.passwd_input, "nope");
		l.findViewById(R.id.button_login).performClick();
		assertEquals(app.getString(R.string.passwdwrong), awaitMessage());
		// On a failed login no other screen is started.
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSendsANewOneOrSaysNoAccountOrNetworkError() {
		State.Account a = account(EMAIL, PASSWD);
		LoginActivity l = start(LoginActivity.class, new Intent());
		type(l, R.id.acount_input, EMAIL);
		l.findViewById(R.id.button_forgetpasswd).performClick();
		assertEquals(View.VISIBLE, l.findViewById(R.id.forgetpd_layout).getVisibility());
		// The forgot-password form is filled with the account typed on the login form.
		assertEquals(EMAIL, ((TextView) l.findViewById(R.id.input_email)).getText().toString());
		l.findViewById(R.id.send_pd).performClick();
		assertEquals(app.getString(R.string.resetok), awaitMessage());
		// The reset gives the account a new password on the server.
		assertTrue(!PASSWD.equals(a.passwd));
		ok();
		assertEquals(View.VISIBLE, l.findViewById(R.id.login_layout).getVisibility());
		l.findViewById(R.id.button_forgetpasswd).performClick();

		type(l, R.id.input_email, "nobody@example.com");
		l.findViewById(R.id.send_pd).performClick();
		assertEquals(app.getString(R.string.noaccount), awaitMessage());
		ok();

		// With the endpoint answering null, the app shows errormsg_network.
		server.on("u_resetpasswd", r -> null);
		l.findViewById(R.id.send_pd).performClick();
		assertEquals(app.getString(R.string.errormsg_network), awaitMessage());
		// On failure the loading dialog is dismissed as well, not only replaced by the error
		// dialog.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void registerThenTheMedalLeadsToActivation() {
		RegistActivity r = fillRegist("wang@example.com", "abc123", "abc123", "小王");
		// radiofm leads to gender "f" on the server, checked below.
		r.findViewById(R.id.radiofm).performClick();
		r.findViewById(R.id.button_regist).performClick();
		assertEquals("恭喜您:\n得到\"新人勋章\"", awaitMessage());
		State.Account a = server.state.account("wang@example.com");
		assertEquals("小王", a.nickname);
		assertEquals("f", a.gender);
		assertEquals("abc123", storedPasswd("wang@example.com"));
		ok();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(ActiveActivity.class.getName(), next.getComponent().getClassName());
		// FROM_REGIST tells ActiveActivity where it was opened from.
		assertEquals(ActiveActivity.FROM_REGIST, next.getIntExtra(ActiveActivity.FROMWHERE, -1));

		// the back key on its first layout leaves to the main screen, as skip does
		ActiveActivity back = start(ActiveActivity.class, next);
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(back).getNextStartedActivity().getBooleanExtra("show_acount_config", false));

		// a phone number sent: the main screen opens 帐号设置, where the code is typed
		ActiveActivity act = start(ActiveActivity.class, next);
		act.findViewById(R.id.button_active).performClick();
		type(act, R.id.phonenum_input, "13800138000");
		act.findViewById(R.id.button_sendphoneno).performClick();
		assertEquals(app.getString(R.string.activeok), awaitMessage());
		ok();
		// The main screen started after activation immediately opens AcountConfig, where the code
		// arrives.
		CouponMainActivity main = start(CouponMainActivity.class, shadowOf(act).getNextStartedActivity());
		Intent config = shadowOf(main).getNextStartedActivity();
		assertEquals(AcountConfig.class.getName(), config.getComponent().getClassName());
		AcountConfig c = start(AcountConfig.class, config);
		c.findViewById(R.id.input_v_code).performClick();
		type(c, R.id.vcode_input, a.code);
		c.findViewById(R.id.button_senvconfirm).performClick();
		// Activation finishes on a background request, so the test waits on the server flag.
		waitFor(() -> a.activated);
	}

	@Test
	public void aPasswordWithUrlCharactersRegistersLogsInChangesAndLogsInAgain() {
		// Both passwords hold &, +, %, # and =, which would split or change a form body if sent
		// unencoded; pw2's "%41" must stay literal.
		String pw = "a&b+c%d#e", pw2 = "n%41+&#z=";
		fillRegist("wang@example.com", pw, pw, "小王").findViewById(R.id.button_regist).performClick();
		assertEquals("恭喜您:\n得到\"新人勋章\"", awaitMessage());
		State.Account a = server.state.account("wang@example.com");
		assertEquals(pw, a.passwd);
		assertEquals(CouponMainActivity.class.getName(), login("wang@example.com", pw).getComponent().getClassName());

		AcountConfig c = start(AcountConfig.class, new Intent());
		c.findViewById(R.id.change_passwd).performClick();
		type(c, R.id.oldpasswd, pw);
		type(c, R.id.newpasswd, pw2);
		type(c, R.id.passwdag, pw2);
		c.findViewById(R.id.confirm).performClick();
		assertEquals(app.getString(R.string.changepassok), awaitMessage());
		assertEquals(pw2, a.passwd);
		// welcome logs in automatically with the stored new password, so reaching the main screen
		// shows pw2 was saved intact.
		assertEquals(CouponMainActivity.class.getName(), welcome().getComponent().getClassName());
	}

	@Test
	public void registerRejectsATakenAccountAndBadFields() {
		account(EMAIL, PASSWD);
		RegistActivity r = fillRegist(EMAIL, "abc123", "abc123", "小李");
		r.findViewById(R.id.button_regist).performClick();
		// A duplicate account is refused by the server with dupacount.
		assertEquals(app.getString(R.string.dupacount), awaitMessage());
		ok();

		int accounts = server.state.accounts.size();
		// Columns: account, password, password again, nickname, expected message; the cases are an
		// empty account, a non-email account, mismatched passwords and an empty nickname.
		String[][] cases = { { "", "abc", "abc", "n", app.getString(R.string.no_empty, app.getString(R.string.acount)) },
				{ "wang", "abc", "abc", "n", app.getString(R.string.only_email) },
				{ "wu@example.com", "abc", "abd", "n", app.getString(R.string.double_wrong) },
				{ "wu@example.com", "abc", "abc", "", app.getString(R.string.no_empty, app.getString(R.string.name)) } };
		for (String[] c : cases) {
			// Each case uses a fresh screen, so no field carries over from the previous case.
			r = fillRegist(c[0], c[1], c[2], c[3]);
			r.findViewById(R.id.button_regist).performClick();
			assertEquals(c[4], awaitMessage());
			ok();
		}
		// Thirteen characters are one past the limit: the warning appears and the field keeps the
		// first twelve, "123456789012".
		type(r, R.id.input_passwd, "1234567890123");
		assertEquals(app.getString(R.string.reach_passwd_length), awaitMessage());
		assertEquals("123456789012", ((TextView) r.findViewById(R.id.input_passwd)).getText().toString());
		// None of the rejected forms created an account, so the checks stop them before any
		// request.
		assertEquals(accounts, server.state.accounts.size());
	}

	@Test
	public void logOutFromTheMoreTabThenWelcomeGoesToLogin() {
		account(EMAIL, PASSWD);
		CouponMainActivity main = start(CouponMainActivity.class, login(EMAIL, PASSWD));
		View tabs = main.findViewById(R.id.tab_panel);
		// Two pixels in from the right edge of the tab bar lands on the last tab, where logout
		// lives.
		float x = tabs.getWidth() - 2, y = tabs.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Touch events rather than performClick, because the tab bar picks its tab from where it
		// is touched.
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		View logout = main.findViewById(R.id.logout);
		assertTrue(logout.isShown());
		// Taken before logout, so the wait below sees the server drop the session.
		int sessions = server.state.sessions.size();
		logout.performClick();
		ok();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		waitFor(() -> server.state.sessions.size() < sessions);
		// loginstatus 1 after logout is what sends the welcome screen to login.
		assertEquals(1, prefs().getInt("loginstatus", -1));

		WelcomeActivity2 w = start(WelcomeActivity2.class, new Intent(Intent.ACTION_MAIN));
		// At 1.5 s the welcome screen has started nothing yet; after another 0.6 s, 2.1 s in all,
		// it has started LoginActivity.
		later(1500);
		assertNull(shadowOf(w).peekNextStartedActivity());
		later(600);
		assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}
}
