/*
 * Account registration screen: the user enters an account that must pass the email checks, a
 * password typed twice and a nickname, and picks a gender. Tapping register runs checkParams,
 * which stops at the first bad field with a dialog. Otherwise regist sends the request through
 * mNetWorker behind a loading dialog. The reply reaches onRegistFinished through onSubGetResult;
 * on success it stores the credentials, fills the shared Person and broadcasts the login. Watchers
 * on each field enforce the Constants length limits and swap the hints on focus.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.DBOperator;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class RegistActivity extends AbstractLBSActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private static final MyLogger logger = MyLogger.getLogger("RegistActivity");

	/*---控制选项fields*/
	View mRegist = null;

	/*---输入项fields*/
	EditText mInputAcount = null;

	EditText mInputPasswd = null;

	EditText mInputPasswdAg = null;

	EditText mInputName = null;

	AutoCompleteTextView mInputGendor = null;

	TextView mLoginDirec = null;

	RadioGroup mSexRadio = null;
	/**
	 * Gender code sent with the request, either "m" or "f". onCheckedChanged keeps it in step with
	 * the radio group, and it is copied into Person.mGendor on success.
	 */
	private String mCurrentSex = "m";

	/**
	 * Read only when the medal dialog is confirmed, to choose between the bind screen and the
	 * active screen.
	 */
	private CheckBox mCheckBindSina = null;

	/*--override methods*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist_activity);
		init();
	}

	private void init() {
		mRegist = findViewById(R.id.button_regist);
		mRegist.setOnClickListener(this);
		mInputAcount = (EditText) findViewById(R.id.input_acount);
		// While the field is empty, the hint is hidden when the field gains focus and shown again
		// when focus leaves. A field that holds text is left alone.
		mInputAcount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String s = mInputAcount.getText().toString();
				if (hasFocus) {
					if (s == null || s.length() <= 0) {
						mInputAcount.setHint("");
					}
				} else {
					if (s == null || s.length() <= 0) {
						mInputAcount.setHint(R.string.acounthint);
					}
				}
			}
		});

		mInputAcount.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// If typing or pasting makes the text longer than MAX_ACCOUNT_LENGTH, a dialog
				// appears and the text is cut to its first MAX_ACCOUNT_LENGTH characters with the
				// cursor at the end. For example, with a limit of 5, pasting seven characters
				// leaves the first five. setText runs this watcher again, but the length then
				// equals the limit, so there is no second dialog or cut.
				int len = s.length();
				if (len <= 0) {
					mInputAcount.setHint(R.string.acounthint);
				}
				if (len > Constants.MAX_ACCOUNT_LENGTH) {
					showMsgDialog(RegistActivity.this, R.string.reach_account_length, R.string.confirm, null);
					if (mInputAcount != null) {
						mInputAcount.setText(s.subSequence(0, Constants.MAX_ACCOUNT_LENGTH));
						mInputAcount.setSelection(Constants.MAX_ACCOUNT_LENGTH);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		// Same hint and cap handling as the account field, using the password hint and
		// MAX_PASSWD_LENGTH.
		mInputPasswd = (EditText) findViewById(R.id.input_passwd);
		mInputPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String s = mInputPasswd.getText().toString();
				logger.v("onFocusChange passwd");
				if (hasFocus) {
					if (s == null || s.length() <= 0) {
						mInputPasswd.setHint("");
					}
				} else {
					if (s == null || s.length() <= 0) {
						mInputPasswd.setHint(R.string.passwdhint);
					}
				}
			}

		});
		mInputPasswd.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int len = s.length();
				logger.v("afterTextChanged passwd");
				if (len <= 0) {
					mInputPasswd.setHint(R.string.passwdhint);
				}
				if (len > Constants.MAX_PASSWD_LENGTH) {
					showMsgDialog(RegistActivity.this, R.string.reach_passwd_length, R.string.confirm, null);
					if (mInputPasswd != null) {
						mInputPasswd.setText(s.subSequence(0, Constants.MAX_PASSWD_LENGTH));
						mInputPasswd.setSelection(Constants.MAX_PASSWD_LENGTH);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		// Uses its own hint but the same MAX_PASSWD_LENGTH as the password field, so both can hold
		// the same longest password.
		mInputPasswdAg = (EditText) findViewById(R.id.input_passwd_again);
		mInputPasswdAg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String s = mInputPasswdAg.getText().toString();
				logger.v("onFocusChange passwd again");
				if (hasFocus) {
					if (s == null || s.length() <= 0) {
						mInputPasswdAg.setHint("");
					}
				} else {
					if (s == null || s.length() <= 0) {
						mInputPasswdAg.setHint(R.string.passwdaghint);
					}
				}
			}

		});
		mInputPasswdAg.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int len = s.length();
				if (len <= 0) {
					mInputPasswdAg.setHint(R.string.passwdaghint);
				}
				if (len > Constants.MAX_PASSWD_LENGTH) {
					showMsgDialog(RegistActivity.this, R.string.reach_passwd_length, R.string.confirm, null);
					if (mInputPasswdAg != null) {
						mInputPasswdAg.setText(s.subSequence(0, Constants.MAX_PASSWD_LENGTH));
						mInputPasswdAg.setSelection(Constants.MAX_PASSWD_LENGTH);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The nickname field has only the length cap, with no focus listener and no hint swapping.
		mInputName = (EditText) findViewById(R.id.input_nickname);
		mInputName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int len = s.length();
				if (len > Constants.MAX_NICKNAME_LENGTH) {
					showMsgDialog(RegistActivity.this, R.string.reachnicknamelength, R.string.confirm, null);
					if (mInputName != null) {
						mInputName.setText(s.subSequence(0, Constants.MAX_NICKNAME_LENGTH));
						mInputName.setSelection(Constants.MAX_NICKNAME_LENGTH);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
		mLoginDirec = (TextView) findViewById(R.id.login_directly);
		mLoginDirec.setOnClickListener(this);

		mSexRadio = (RadioGroup) findViewById(R.id.radiosex);
		RadioButton radioMale = (RadioButton) mSexRadio.findViewById(R.id.radiom);
		// The listener is attached before the male button is checked, so that check runs
		// onCheckedChanged and the starting state matches the "m" default.
		mSexRadio.setOnCheckedChangeListener(this);
		radioMale.setChecked(true);

		// The back view is made focusable in touch mode and takes focus, so the screen opens with
		// no input field focused and all the hints visible.
		View back = findViewById(R.id.regist_back);
		back.setOnClickListener(this);
		back.setFocusableInTouchMode(true);
		back.setFocusable(true);
		back.requestFocus();

		mCheckBindSina = (CheckBox) findViewById(R.id.check_bindsina);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops network replies from reaching this activity after it is destroyed.
		if (mNetWorker != null) {
			mNetWorker.removeListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.button_regist:
				regist();
				break;
			case R.id.regist_back:
				finish();
				break;
			case R.id.login_directly: {
				ComponentName comp = new ComponentName(this, LoginActivity.class);
				Intent intent = new Intent();
				intent.setComponent(comp);
				startActivity(intent);
			}
				break;
		}
	}

	/**
	 * Needs no typed fields: the request carries only the device IMEI and the common request
	 * parameters, with a loading dialog during the wait.
	 */
	private void justPlay() {
		// account：以IMEI作为用户的默认账户

		String url = Constants.HOST + "u_regaccount.do?" + "account=" + mNetWorker.getImei() + "&"
				+ mNetWorker.getRequestParam();
		mNetWorker.justPlay(url);

		showLoadingDialog(true, mResources.getString(R.string.loading));
	}

	/**
	 * Checks run in a fixed order: account (empty, characters, email format), password (empty,
	 * characters), repeat (empty, characters), the two passwords equal, then nickname empty. The
	 * first failure shows one dialog and returns false, so the user sees only one problem at a
	 * time. The no_empty and only_character messages take the field label as a format argument.
	 */
	private boolean checkParams() {
		String acount = mInputAcount.getText().toString();
		String passwd = mInputPasswd.getText().toString();
		String passwdag = mInputPasswdAg.getText().toString();
		String name = mInputName.getText().toString();

		String msg = null;
		if (Util.isStringHasEmpty(acount)) {
			msg = mResources.getString(R.string.no_empty, mResources.getString(R.string.acount));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}

		if (!Util.isStringCharacter(acount)) {
			msg = mResources.getString(R.string.only_character1, mResources.getString(R.string.acount));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}

		if (!Util.isEmailAddress(acount)) {
			showMsgDialog(this, R.string.only_email, R.string.confirm, null);
			return false;
		}

		if (Util.isStringHasEmpty(passwd)) {
			msg = mResources.getString(R.string.no_empty, mResources.getString(R.string.passwd));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}
		if (!Util.isStringBanJiao(passwd)) {
			msg = mResources.getString(R.string.only_character2, mResources.getString(R.string.passwd));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}

		if (Util.isStringHasEmpty(passwdag)) {
			msg = mResources.getString(R.string.no_empty, mResources.getString(R.string.passwd_again));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}
		if (!Util.isStringBanJiao(passwdag)) {
			msg = mResources.getString(R.string.only_character2, mResources.getString(R.string.passwd));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}
		if (!passwd.equals(passwdag)) {
			showMsgDialog(this, R.string.double_wrong, R.string.confirm, null);
			return false;
		}
		if (Util.isStringHasEmpty(name)) {
			msg = mResources.getString(R.string.no_empty, mResources.getString(R.string.name));
			showMsgDialog(this, msg, R.string.confirm, null);
			return false;
		}

		return true;
	}

	/**
	 * Account and password pass through Uri.encode because they go into the query string. The
	 * gender code goes in as is. The nickname goes to mNetWorker.regist as a separate argument
	 * instead of in the URL.
	 */
	void regist() {
		// gender：m 男性；f 女性

		if (checkParams()) {
			String url = Constants.HOST + "u_regaccount.do?" + "account=" + Uri.encode(mInputAcount.getText().toString())
					+ "&passwd=" + Uri.encode(mInputPasswd.getText().toString()) + "&gender=" + mCurrentSex + "&"
					+ mNetWorker.getRequestParam();
			mNetWorker.regist(url, mInputName.getText().toString());
			showLoadingDialog(true, mResources.getString(R.string.registing));
		}
	}

	/**
	 * A null reply, or one XMLParser cannot turn into a Result, shows the network error. Otherwise
	 * the return code chooses the path: OK signs the user in, RETURN_CODE_DUPACOUNT reports that
	 * the account is taken, and any other code shows server busy.
	 */
	void onRegistFinished(byte[] data) {
		if (data == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
		} else {
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(data));
			if (r == null) {
				showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
			} else {
				if (r.mRC == Constants.RETURN_CODE_OK) {
					Util.saveString(this, "password", mInputPasswd.getText().toString());
					Util.saveString(this, "acount", mInputAcount.getText().toString());
					// Fills the shared Person with the typed account and password, the server's
					// profile and the chosen gender, and marks it LOGIN. The login status is also
					// saved with Util.saveInt.
					Person p = Person.getPersonInstance();
					p.mAcount = mInputAcount.getText().toString();
					p.mPasswd = mInputPasswd.getText().toString();
					p.mProfile = r.mProfile;
					p.mGendor = mCurrentSex;
					p.mLoginStatus = Person.LOGIN;
					Util.saveInt(this, "loginstatus", Person.LOGIN);
					// No save call happens when the reply has no session id, so an existing stored
					// value is not overwritten.
					if (r.mSSID != null) {
						Util.saveString(this, "ssid", r.mSSID);
					}
					Util.saveString(this, "acount", p.mAcount);
					Util.saveString(this, "password", p.mPasswd);
					DBOperator.addUser(this, p);
					// Both broadcasts go out before any dialog, so they are sent whether or not a
					// medal is awarded.
					sendBroadcast(new Intent("com.ixlevel.intent.action.Finishlogin"));
					sendBroadcast(new Intent("com.ixlevel.intent.action.ResetData"));

					// Only this dialog's button leads on to startActiveActivity. Without a medal,
					// the activity stays open after a successful registration.
					if (r.mActiveMedal != null) {
						String s = "恭喜您:\n得到\"" + r.mActiveMedal.mName + "\"";
						showMsgDialog(this, s, R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActiveActivity();
							}

						});
					}
					if (r.mPromotionMsg != null && r.mPromotionMsg.size() > 0) {
						for (int i = 0; i < r.mPromotionMsg.size(); i++) {
							String msg = r.mPromotionMsg.get(i);
							if (msg != null && msg.length() > 0) {
								showMsgDialog(this, r.mPromotionMsg.get(i), R.string.confirm, null);
							}
						}
					}
				}
				else if (Constants.RETURN_CODE_DUPACOUNT == r.mRC) {
					showMsgDialog(this, R.string.dupacount, R.string.confirm, null);
				} else {
					showMsgDialog(this, R.string.serverbusy, R.string.confirm, null);
				}
			}
		}
	}

	/**
	 * Opens ActivityBindSina if the bind box is checked, otherwise ActiveActivity; both receive
	 * fromwhere = ActiveActivity.FROM_REGIST. The activity then finishes, so back does not return
	 * to the filled form.
	 */
	private void startActiveActivity() {
		if (mCheckBindSina.isChecked()) {
			ComponentName comp = new ComponentName(this, ActivityBindSina.class);
			Intent intent = new Intent();
			intent.putExtra("fromwhere", ActiveActivity.FROM_REGIST);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			ComponentName comp = new ComponentName(this, ActiveActivity.class);
			Intent intent = new Intent();
			intent.putExtra("fromwhere", ActiveActivity.FROM_REGIST);
			intent.setComponent(comp);
			startActivity(intent);
		}
		this.finish();
	}

	/**
	 * Only registration replies are handled; other action codes are ignored. The loading dialog is
	 * hidden before the reply is processed.
	 */
	@Override
	public void onSubGetResult(final int action, final byte[] data) {
		switch (action) {
			case Constants.ACTION_TYPE_REGIST:
				showLoadingDialog(false, null);
				logger.v("onGetResult regist ok");
				onRegistFinished(data);
				break;

		}
	}

	/**
	 * On an OK reply, the shared Person is signed in with an empty account, password and gender
	 * but with the server's profile. The session id is stored if present, and the coupon main
	 * screen replaces this one. A null, unparseable or non-OK reply does nothing at all.
	 */
	private void onJustPlayFinished(byte[] data) {
		logger.v("onJustPlayFinished");
		if (data != null) {
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(data));
			if (r != null && r.mRC == Constants.RETURN_CODE_OK) {
				Person p = Person.getPersonInstance();
				p.mAcount = "";
				p.mPasswd = "";
				p.mProfile = r.mProfile;
				p.mGendor = "";
				p.mLoginStatus = Person.LOGIN;
				if (r.mSSID != null) {
					Util.saveString(this, "ssid", r.mSSID);
				}
				ComponentName comp = new ComponentName(this, CouponMainActivity.class);
				Intent intent = new Intent();
				intent.setComponent(comp);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected void onStop() {
		showLoadingDialog(false, null);
		super.onStop();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.radiom:
				mCurrentSex = "m";
				break;
			case R.id.radiofm:
				mCurrentSex = "f";
				break;
		}
	}
}
