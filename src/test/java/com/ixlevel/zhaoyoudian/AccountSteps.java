/*
 * Steps the account tests share: create a server account, fill and submit screens, wait for and
 * confirm dialogs, and read the app's preferences, users provider and pop-up windows. Dialog
 * helpers wait on the latest alert dialog and skip ProgressDialogs, which only show loading. ok
 * waits, clicks, then settles, so the work a confirmation starts has run before the next
 * assertion.
 */
package com.ixlevel.zhaoyoudian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.ui.LoginActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.State;

/** The user's steps the account tests share. */
abstract class AccountSteps extends AppTestBase {
	static final String EMAIL = "li@example.com", PASSWD = "secret1";

	State.Account account(String email, String passwd) {
		// Every account gets the same nickname and gender "f", on top of the given email and
		// password.
		State.Account a = server.state.newAccount(email);
		a.passwd = passwd;
		a.nickname = "小李";
		a.gender = "f";
		return a;
	}

	/**
	 * Sets the text directly, with no key events; watchers on the field still see the change.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Waits for a message dialog (not a loading one) and returns it. */
	AlertDialog awaitDialog() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog can be a loading ProgressDialog shown during a request, so the
			// wait goes on until a message dialog is up.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String awaitMessage() {
		return shadowOf(awaitDialog()).getMessage().toString();
	}

	/** Confirms the shown dialog. */
	void ok() {
		awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settling lets the activity or request the confirmation started run before the caller
		// checks it.
		settle();
	}

	/** Logs in from LoginActivity; returns the started main screen's intent. */
	Intent login(String email, String passwd) {
		LoginActivity l = start(LoginActivity.class, new Intent());
		type(l, R.id.acount_input, email);
		type(l, R.id.passwd_input, passwd);
		l.findViewById(R.id.button_login).performClick();
		// peek leaves the intent in place until the wait ends; getNext then takes it, so the next
		// peek sees only later starts.
		waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
		return shadowOf(l).getNextStartedActivity();
	}

	/** The text of the app's pop-up message (showMsg) on screen, or null. */
	static String popMsg() {
		// Pop-up messages are windows added through the WindowManager, not dialogs, so the global
		// list of window root views is read by reflection.
		List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View v : views) {
			TextView t = v.findViewById(R.id.pop_msg);
			if (t != null)
				return t.getText().toString();
		}
		return null;
	}

	/** A view in one of the windows the app added (pop-ups), or null. */
	static View windowView(int id) {
		List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View v : views)
			if (v.findViewById(id) != null)
				return v.findViewById(id);
		return null;
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("ZhaoYouDian", 0);
	}

	String storedPasswd(String email) {
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.ixlevel.provider/tabusers"),
				new String[] { "passwd" }, "account=?", new String[] { email }, null)) {
			// Returns null when the provider has no row for the account.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	RegistActivity fillRegist(String email, String pw, String pwAgain, String nick) {
		// Only fills the form; the caller picks options and presses register.
		RegistActivity r = start(RegistActivity.class, new Intent());
		type(r, R.id.input_acount, email);
		type(r, R.id.input_passwd, pw);
		type(r, R.id.input_passwd_again, pwAgain);
		type(r, R.id.input_nickname, nick);
		return r;
	}
}
