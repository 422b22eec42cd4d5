/*
 * Splash screen that decides at every start how to sign in, using the account, password and login
 * status saved through Util. With no saved account it registers anonymously ("justPlay") under the
 * device IMEI. A non-email account is first tried without a password, a saved LOGIN status logs in
 * with the password, and otherwise LoginActivity opens after two seconds. Requests go through
 * mNetWorker. Replies come back through onSubGetResult, which routes them by action to handlers
 * that parse an XML Result, update the Person singleton and preferences, and open
 * CouponMainActivity. On failure those handlers show a dialog that leads to LoginActivity.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class WelcomeActivity2 extends AbstractLBSActivity {

	private static final MyLogger logger = MyLogger
			.getLogger("WelcomeActivity2");

	private View mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome2_activity);
	}

	@Override
	protected void onStart() {
		// Runs on every onStart, so coming back to this activity sends the request again.
		start();
		super.onStart();
	}

	private void start() {
		mProgress = findViewById(R.id.progress_bar);
		String acount = Util.loadString(this, "acount");
		String passwd = Util.loadString(this, "password");
		if (Util.isStringHasEmpty(acount)) {
			justPlay();
		} else {
			// The status check right after only reads the saved value; if it is LOGIN the method
			// returns so the password login is not also sent. Otherwise flow continues to the
			// check below, which schedules the LoginActivity redirect while the passwordless
			// request is pending.
			if (acount != null && !Util.isEmailAddress(acount)) {
				logger.v("acount = " + acount);
				login(acount, null);
				if (Util.loadInt(this, "loginstatus") == Person.LOGIN)
					return;
			}
			int loginstatus = Util.loadInt(this, "loginstatus");
			if (loginstatus == Person.LOGIN) {
				login(acount, passwd);
			} else {
				mHander.postDelayed(new Runnable() {

					@Override
					public void run() {
						WelcomeActivity2.this.startActivity(new Intent(
								WelcomeActivity2.this, LoginActivity.class));
						finish();
					}
				}, 2000L);
			}
		}
	}

	private void justPlay() {
		// When the network check fails, the progress bar is hidden and no request is sent.
		if (checkNetWorkOK(defaultcancel)) {
			mProgress.setVisibility(View.VISIBLE);
			String url = Constants.HOST;
			url += "u_regaccount.do?";
			// The IMEI is appended without encoding, giving HOST +
			// "u_regaccount.do?account=<imei>&<request params>".
			url += "account=" + mNetWorker.getImei();
			url += "&" + mNetWorker.getRequestParam();
			mNetWorker.justPlay(url);
		} else {
			mProgress.setVisibility(View.GONE);
		}
	}

	private void login(String acount, String passwd) {
		if (checkNetWorkOK(defaultcancel)) {
			mProgress.setVisibility(View.VISIBLE);
			String url = Constants.HOST;
			url += "u_login.do?";
			url += "account" + "=" + Uri.encode(acount);
			// A null password leaves out the passwd parameter entirely; the non-email path relies
			// on this.
			if (passwd != null) {
				url += "&passwd" + "=" + Uri.encode(passwd);
			}
			url += "&" + mNetWorker.getRequestParam();
			url += "&" + Util.getCommonParamForLogin(this);
			mNetWorker.login(url);
		} else {
			mProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSubGetResult(int action, byte[] bs) {
		// Actions other than login and justPlay are ignored.
		switch (action) {
		case Constants.ACTION_TYPE_LOGIN:
			logger.v("onGetResult login ok");
			onLoginFinished(bs);
			break;
		case Constants.ACTION_TYPE_JUSTPLAY:
			logger.v("onGetResult action =" + action);
			onJustPlayFinished(bs);
			break;
		default:
			break;
		}
	}

	private void onJustPlayFinished(byte[] bs) {
		logger.v("onJustPlayFinished");
		// The progress bar is hidden 1.5 s later whatever the outcome.
		mHander.postDelayed(new Runnable() {

			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
			}
		}, 1500L);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				jumpToLogin(true);
			}
		};
		DialogInterface.OnClickListener ccl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		// A missing body, an unparseable reply and a server-error code all show the network error
		// dialog, whose confirm opens LoginActivity via jumpToLogin(true).
		if (bs == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		}
		Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(bs));
		if (r == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		} else if (r.mRC == Constants.RETURN_CODE_SERVER_ERROR) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		} else if (returnResultOK(this, r)) {
			Person p = Person.getPersonInstance();
			p.mAcount = mNetWorker.getImei();
			// Saving the IMEI as the account means the next start sees a non-email account and
			// logs in without a password instead of registering again.
			Util.saveString(this, "acount", p.mAcount);
			p.mPasswd = "";
			p.mProfile = r.mProfile;
			p.mGendor = "";
			p.mLoginStatus = Person.LOGIN;
			if (r.mSSID != null) {
				Util.saveString(this, "ssid", r.mSSID);
			}
			ComponentName comp = new ComponentName(this,
					CouponMainActivity.class);
			Intent intent = new Intent();
			intent.setComponent(comp);
			startActivity(intent);
			finish();
		}
	}

	private void jumpToLogin(boolean isJustPlay) {
		Intent i = new Intent(this, LoginActivity.class);
		// recordpasswa is always the opposite of isJustPlay, and both extras are always set.
		if (!isJustPlay) {
			i.putExtra("recordpasswa", true);
		} else {
			i.putExtra("recordpasswa", false);
		}
		i.putExtra("isjustplay", isJustPlay);
		startActivity(i);
		finish();
	}

	private void onLoginFinished(byte[] bs) {
		logger.v("onLoginFinished");
		mHander.postDelayed(new Runnable() {

			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
			}
		}, 1500L);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				jumpToLogin(false);
			}
		};
		DialogInterface.OnClickListener ccl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		if (bs == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		}
		Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(bs));
		if (r == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		} else if (r.mRC == Constants.RETURN_CODE_SERVER_ERROR) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					ocl);
			return;
		} else if (r.mRC == Constants.RETURN_CODE_PASSED_WRONG) {
			showMsgDialog(this, R.string.passwdwrong, R.string.confirm, ocl);
			return;
		} else if (returnResultOK(this, r)) {
			Person p = Person.getPersonInstance();
			p.mProfile = r.mProfile;
			p.mLoginStatus = Person.LOGIN;
			p.mGendor = r.mProfile.mGender;
			// Account and password are re-read from preferences rather than taken from the request
			// arguments.
			p.mAcount = Util.loadString(this, "acount");
			p.mPasswd = Util.loadString(this, "password");
			
			// Only raises the active status; any other value leaves the status Person already
			// holds.
			if(r.mActive==Person.ACTIVE_OK){
				p.mActiveStatus=Person.ACTIVE_OK;
			}
			// Persisting LOGIN makes the next start log in automatically with the saved password.
			Util.saveInt(this, "loginstatus", Person.LOGIN);
			if (r.mSSID != null) {
				Util.saveString(this, "ssid", r.mSSID);
			}
			ComponentName comp = new ComponentName(this,
					CouponMainActivity.class);
			Intent intent = new Intent();
			intent.setComponent(comp);
			// The promotion extra is attached only when there is at least one message.
			if (r.mPromotionMsg != null && r.mPromotionMsg.size() > 0) {
				intent.putExtra("promotion", r.mPromotionMsg);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.v("onKeyDown code = " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mNetWorker != null) {
				// Both are cancelled because start may have sent either request.
				mNetWorker.cancelLogin();
				mNetWorker.cancelJustPlay();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
