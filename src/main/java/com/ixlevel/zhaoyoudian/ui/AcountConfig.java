/*
 * Runs the account settings screen, where the signed-in user can change the password, verify a
 * mobile number with a code, and pick a microblog sharing preference. A ViewAnimator holds four
 * pages: main, change password, enter code and weibo setting. Clicks switch between them, and the
 * back buttons or Back key return to the main page before the activity finishes. Each server
 * action builds a URL from Constants.HOST, the common parameters and mNetWorker's request
 * parameters, then shows a loading dialog. The reply body comes back through onSubGetResult, which
 * hands it to a finish handler chosen by action code. The shared state is the Person singleton:
 * the handlers update its profile and active status, and the AcountVerified broadcast makes
 * updateVerify redraw the labels from it.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.DBOperator;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

/**
 * Receives its own button clicks and radio changes, so onClick and onCheckedChanged route every
 * control on all four pages by view id.
 */
public class AcountConfig extends AbstractLBSActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final MyLogger logger = MyLogger.getLogger("AcountConfig");

    /**
     * These are child positions inside mFliper, so they must follow the order of the children in
     * the layout. The main page is 0, which is why the back handlers treat any index above 0 as a
     * sub-page.
     */
    private static byte Index_account_main = 0;
    private static byte Index_account_change_passed = 1;
    private static byte Index_input_verify_code = 2;
    private static byte Index_weibo_setting = 3;
    TextView mPhoneVerify = null;

    ViewAnimator mFliper = null;

    EditText mOldPass = null;
    EditText mNewPass = null;
    EditText mNewPassAg = null;
    View mConfirm = null;
    TextView mAccount = null;
    View mInputVCode = null;
    EditText mVCodeInput = null;
    TextView mBindSina = null;
    RadioGroup mSettingRadio = null;
    View mWeiBoSetting = null;

    /**
     * Holds the radio choice that the weibo confirm button sends. It is copied into the profile
     * only after the server answers OK, so it can differ from the saved setting until then.
     */
    private int mSelectSetting = Person.NOTNOTICEANDSHARE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acoutconfig_activity);
        init();
    };

    @Override
    protected void onStart() {
        // While the activity is started, listens for the verification broadcast so that
        // updateVerify runs when verification finishes. onActiveAccountFinish sends this broadcast
        // itself.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevel.intent.action.AcountVerified");
        registerReceiver(mStatusListener, new IntentFilter(filter));
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart, so the receiver only fires while the screen is
        // visible.
        if (mStatusListener != null)
            unregisterReceiver(mStatusListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshes the labels before resuming, because the active status or weibo binding may
        // have changed while ActiveActivity or ActivityBindSina was in front.
        updateVerify();
        super.onResume();
    }

    private void init() {
        mFliper = (ViewAnimator) findViewById(R.id.acountfliper);
        mPhoneVerify = (TextView) findViewById(R.id.verify_phone);
        mAccount = (TextView) findViewById(R.id.acount_show);
        mAccount.setText("帐号 " + Person.getPersonInstance().mAcount);
        findViewById(R.id.change_passwd).setOnClickListener(this);

        mNewPass = (EditText) findViewById(R.id.newpasswd);
        // Clears the hint while an empty field has focus and puts it back when focus leaves with
        // the field still empty. A filled field keeps its text and its hint is left alone.
        mNewPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String s = mNewPass.getText().toString();
                if (hasFocus == true) {
                    if (s == null || s.length() <= 0)
                        mNewPass.setHint("");
                } else {
                    if (s == null || s.length() <= 0)
                        mNewPass.setHint(R.string.passwdhint);
                }
            }
        });
        mNewPass.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Puts the hint back when the field is emptied. Over the limit, it warns and cuts
                // the text to the first MAX_PASSWD_LENGTH characters, with the cursor at the end.
                // For example, with a limit of N, pasting N+3 characters leaves N. The setText
                // call runs this watcher again, but the length then equals the limit rather than
                // exceeding it, so it does not loop.
                int len = s.length();
                if (len <= 0)
                    mNewPass.setHint(R.string.passwdhint);
                if (len > Constants.MAX_PASSWD_LENGTH) {
                    showMsgDialog(AcountConfig.this,
                            R.string.reach_passwd_length, R.string.confirm,
                            null);
                    if (mNewPass != null) {
                        mNewPass.setText(s.subSequence(0, Constants.MAX_PASSWD_LENGTH));
                        mNewPass.setSelection(Constants.MAX_PASSWD_LENGTH);
                    }
                }
            }
        });

        mNewPassAg = (EditText) findViewById(R.id.passwdag);
        mNewPassAg.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String s = mNewPassAg.getText().toString();
                if (hasFocus == true) {
                    if (s == null || s.length() <= 0)
                        mNewPassAg.setHint("");
                } else {
                    if (s == null || s.length() <= 0)
                        mNewPassAg.setHint(R.string.passwdaghint);
                }
            }
        });
        mNewPassAg.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Applies the same hint restore and length cap as the new-password field, for the
                // repeat entry.
                int len = s.length();
                if (len <= 0)
                    mNewPassAg.setHint(R.string.passwdaghint);
                if (len > Constants.MAX_PASSWD_LENGTH) {
                    showMsgDialog(AcountConfig.this,
                            R.string.reach_passwd_length, R.string.confirm,
                            null);
                    if (mNewPassAg != null) {
                        mNewPassAg.setText(s.subSequence(0, Constants.MAX_PASSWD_LENGTH));
                        mNewPassAg.setSelection(Constants.MAX_PASSWD_LENGTH);
                    }
                }
            }
        });

        mOldPass = (EditText) findViewById(R.id.oldpasswd);
        mOldPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String s = mOldPass.getText().toString();
                if (hasFocus == true) {
                    if (s == null || s.length() <= 0)
                        mOldPass.setHint("");
                } else {
                    if (s == null || s.length() <= 0)
                        mOldPass.setHint(R.string.passwdhint);
                }
            }
        });
        // The old password only gets the hint restore, with no length cap, because it is compared
        // as typed with the stored value.
        mOldPass.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (len <= 0)
                    mOldPass.setHint(R.string.passwdhint);
            }
        });
        // One confirm button submits the password change. Its click goes through checkPassWd
        // before anything is sent.
        findViewById(R.id.confirm).setOnClickListener(this);
        mPhoneVerify.setOnClickListener(this);

        // 获取验证服务的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevel.intent.action.AcountVerified");
        registerReceiver(mStatusListener, new IntentFilter(filter));

        // All four back buttons share one case in onClick, so each returns to the main page from
        // any sub-page.
        findViewById(R.id.acount_back).setOnClickListener(this);
        findViewById(R.id.button_back2).setOnClickListener(this);
        findViewById(R.id.button_back4).setOnClickListener(this);
        findViewById(R.id.button_back5).setOnClickListener(this);
        mBindSina = (TextView) findViewById(R.id.bind_sina);
        mBindSina.setOnClickListener(this);
        mWeiBoSetting = findViewById(R.id.weibosetting);
        mWeiBoSetting.setOnClickListener(this);
        findViewById(R.id.button_weibosetconfirm).setOnClickListener(this);

        // This row stays hidden until the status is verifying or ActiveActivity returns RESULT_OK.
        // It then lets the user open the code-entry page.
        mInputVCode = findViewById(R.id.input_v_code);
        mInputVCode.setOnClickListener(this);
        mVCodeInput = (EditText) findViewById(R.id.vcode_input);
        mVCodeInput.setOnClickListener(this);
        findViewById(R.id.button_senvconfirm).setOnClickListener(this);

        mSettingRadio = (RadioGroup) findViewById(R.id.radioweibosetting);
        mSettingRadio.setOnCheckedChangeListener(this);
        // Always opens on the main page. updateVerify then fills the verify label and the weibo
        // section from the current Person state.
        mFliper.setDisplayedChild(Index_account_main);
        updateVerify();
    }

    /**
     * Runs the checks in order and shows a dialog only for the first one that fails. It returns
     * true only if all pass. The old password is compared with the value stored under "password"
     * by Util, so a wrong old password is rejected without a network call. An empty new password
     * and an empty repeat show the same message.
     */
    private boolean checkPassWd() {
        boolean ret = false;
        String oldPass = mOldPass.getText().toString();
        String newPass = mNewPass.getText().toString();
        String newPassAgain = mNewPassAg.getText().toString();

        if (Util.isStringHasEmpty(oldPass)) {// 密码
            showMsgDialog(
                    this,
                    mResources.getString(R.string.no_empty,
                            mResources.getString(R.string.oldpasswd)),
                    R.string.confirm, null);
        } else if (!oldPass.equals(Util.loadString(this, "password"))) {
            showMsgDialog(this, R.string.oldpasswdwrong, R.string.confirm, null);
        } else if (Util.isStringHasEmpty(newPass)) {// 新密码

            showMsgDialog(
                    this,
                    mResources.getString(R.string.no_empty,
                            mResources.getString(R.string.newpasswd)),
                    R.string.confirm, null);
        } else if (Util.isStringHasEmpty(newPassAgain)) {// 再次输入密码

            showMsgDialog(
                    this,
                    mResources.getString(R.string.no_empty,
                            mResources.getString(R.string.newpasswd)),
                    R.string.confirm, null);
        } else if (!newPass.equals(newPassAgain)) {// 两次密码不匹配

            showMsgDialog(this, R.string.passwdnotsame, R.string.confirm, null);
        } else
            ret = true;
        return ret;
    }

    /**
     * Shows the weibo entry only when the account is bound, and replaces the bind label with the
     * weibo name when that name is non-empty. It then checks the radio that matches the saved
     * setting. When that changes the check, onCheckedChanged fires and brings mSelectSetting in
     * line with the profile. An unknown setting value leaves the radios as they are.
     */
    private void updateWeiBoSetting() {
        Person p = Person.getPersonInstance();
        RadioButton radioButton = null;
        if (p.mProfile.mWeiBoBind == Person.BINDED) {
            // 显示微博设置选项
            mWeiBoSetting.setVisibility(View.VISIBLE);
            if (p.mProfile.mWeiBoName != null
                    && p.mProfile.mWeiBoName.length() > 0) {
                mBindSina.setText("新浪微博:  " + p.mProfile.mWeiBoName);
            }
        } else {
            // 隐藏微博设置选项
            mWeiBoSetting.setVisibility(View.GONE);
        }

        switch (p.mProfile.mWeiBoSetting) {
        case Person.ALWAYSNOTICE:
            radioButton = (RadioButton) mSettingRadio
                    .findViewById(R.id.radionotice);
            break;
        case Person.NOTNOTICEANDSHARE:
            radioButton = (RadioButton) mSettingRadio
                    .findViewById(R.id.radionotnotice);
            break;
        case Person.AUTOSHARE:
            radioButton = (RadioButton) mSettingRadio
                    .findViewById(R.id.radioshare);
            break;
        default:
            break;
        }
        if (radioButton != null)
            radioButton.setChecked(true);
    }

    /**
     * Chooses the verify label from mActiveStatus and puts the phone number into the format, using
     * "" in place of an empty or null number. Only the verifying status makes the code-entry row
     * visible; onActiveAccountFinish hides it after a successful verification. An unknown status
     * leaves msg null, so the label shows nothing.
     */
    private void updateVerify() {
        Person p = Person.getPersonInstance();
        int type = p.mActiveStatus;
        String phone = Person.getPersonInstance().mProfile.mMobileNumber;
        if (Util.isStringHasEmpty(phone))
            phone = "";
        String msg = null;
        if (type == Person.ACTIVE_OK) {
            msg = mResources.getString(R.string.verifyed, phone);
        } else if (type == Person.ACTIVE_NOT) {
            msg = mResources.getString(R.string.unverify, phone);
        } else if (type == Person.ACTIVE_ING) {
            mInputVCode.setVisibility(View.VISIBLE);
            msg = mResources.getString(R.string.verifying, phone);
        }
        mPhoneVerify.setText(msg);
        // Also refreshes the weibo section, so one call redraws everything on the main page that
        // depends on Person.
        updateWeiBoSetting();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.button_back2:
        case R.id.acount_back:
        case R.id.button_back4:
        case R.id.button_back5:
            // A sub-page goes back to the main page. On the main page itself, the activity
            // finishes.
            int i = mFliper.getDisplayedChild();
            if (i > 0) {
                mFliper.setDisplayedChild(Index_account_main);
            } else
                finish();
            break;
        case R.id.confirm:
            // The loading dialog is shown only after validation passes. It is dismissed in
            // onModifyPasswdFinished whatever the outcome.
            if (checkPassWd()) {
                showLoadingDialog(true, mResources.getString(R.string.changing));
                modifyPasswd();
            }
            break;
        case R.id.verify_phone:
            onVerifyClick();
            break;
        case R.id.input_v_code:
            mFliper.setDisplayedChild(Index_input_verify_code);
            break;
        case R.id.change_passwd:
            mFliper.setDisplayedChild(Index_account_change_passed);
            break;
        case R.id.weibosetting:
            mFliper.setDisplayedChild(Index_weibo_setting);
            // The radios are re-synced from the profile each time the page opens, so a choice left
            // unconfirmed earlier is discarded.
            updateWeiBoSetting();
            break;
        case R.id.bind_sina:
            ComponentName comp = new ComponentName(this,
                    ActivityBindSina.class);
            Intent intent = new Intent();
            intent.setComponent(comp);
            startActivity(intent);
            break;
        case R.id.button_senvconfirm:
            activeAccount();
            break;
        case R.id.button_weibosetconfirm:
            // Sends mSelectSetting as the setting parameter. The profile keeps its old value until
            // onUpdateWeiBoSettingFinish sees an OK return code.
            String url = Constants.HOST + "u_updateweibosetting.do?"
                    + Util.getCommonParam(this) + "&"
                    + mNetWorker.getRequestParam() + "&setting="
                    + mSelectSetting;
            mNetWorker.updateWeiBoSetting(url);
            showLoadingDialog(true, mResources.getString(R.string.connecting));
            break;
        }

    }

    /**
     * Both passwords go through Uri.encode, so characters such as & or = cannot split the query.
     * For example, "a&b" is sent as "a%26b". The reply comes back as ACTION_TYPE_MODIFY_PASSWD.
     */
    private void modifyPasswd() {
        String url = Constants.HOST + "u_updatepasswd.do?"
                + Util.getCommonParam(this) + "&"
                + mNetWorker.getRequestParam() + "&new_passwd="
                + Uri.encode(mNewPass.getText().toString()) + "&old_passwd="
                + Uri.encode(mOldPass.getText().toString());
        mNetWorker.modifyPasswd(url);
    }

    /**
     * Handles three states. While verifying, a dialog's confirm opens ActiveActivity. When not
     * verified, ActiveActivity opens at once. When already verified, a dialog showing the number
     * offers to verify again. Every path uses REQUEST_CODE_ACTIVE_ACCOUNT, so onActivityResult
     * handles the return in the same way.
     */
    private void onVerifyClick() {
        Person p = Person.getPersonInstance();
        if (p.mActiveStatus == Person.ACTIVE_ING) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(AcountConfig.this,
                            ActiveActivity.class);
                    startActivityForResult(i, Constants.REQUEST_CODE_ACTIVE_ACCOUNT);
                }
            };
            showMsgDialog(this, R.string.during_verify, R.string.confirm,
                    okListener, null);
        } else if (p.mActiveStatus == Person.ACTIVE_NOT) {
            Intent i = new Intent(this, ActiveActivity.class);
            startActivityForResult(i, Constants.REQUEST_CODE_ACTIVE_ACCOUNT);
        } else if (p.mActiveStatus == Person.ACTIVE_OK) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(AcountConfig.this,
                            ActiveActivity.class);
                    startActivityForResult(i, Constants.REQUEST_CODE_ACTIVE_ACCOUNT);
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            // A missing number is replaced by "", so String.format prints an empty gap instead of
            // "null".
            String ps = p.mProfile.mMobileNumber;
            if (ps == null || ps.length() <= 0)
                ps = "";
            showMsgDialog(this,
                    String.format(getString(R.string.activeagain), ps),
                    R.string.confirm, okListener, cancelListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on a sub-page returns to the main page and consumes the key. On the main page the
        // default handling applies, which ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int i = mFliper.getDisplayedChild();
            if (i > 0) {
                mFliper.setDisplayedChild(Index_account_main);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSubGetResult(int action, byte[] body) {
        // Routes a finished response to its handler by action code. Other codes are ignored, so
        // each request made here needs a matching case.
        switch (action) {
        case Constants.ACTION_TYPE_MODIFY_PASSWD:
            logger.v("action == " + action);
            onModifyPasswdFinished(body);
            break;
        case Constants.ACTION_TYPE_ACTIVE_ACCOUNT:
            logger.v("action == " + action);
            onActiveAccountFinish(body);
            break;
        case Constants.ACTION_TYPE_UPDATE_WEIBO_SETTING:
            logger.v("action == " + action);
            onUpdateWeiBoSettingFinish(body);
            break;
        default:
            break;
        }
    }

    /**
     * Dismisses the loading dialog first, so every outcome leaves the screen usable. A null body
     * or an unparseable reply shows the network error.
     */
    private void onUpdateWeiBoSettingFinish(byte[] body) {
        showLoadingDialog(false, null);
        if (body == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
            return;
        }
        Result result = XMLParser.parseReturnCodeXML(new ByteArrayInputStream(
                body));
        if (result == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
        } else if (result.mRC == Constants.RETURN_CODE_OK) {
            showMsgDialog(this, R.string.updateweibosettingok,
                    R.string.confirm, null);
            Person.getPersonInstance().mProfile.mWeiBoSetting = mSelectSetting;
        }
    }

    /**
     * A null body or parse failure shows a network error, and a non-OK code shows the failure
     * message. On OK, the status becomes ACTIVE_OK and the AcountVerified broadcast goes out,
     * which also drives this screen's own receiver.
     */
    private void onActiveAccountFinish(byte[] body) {
        showLoadingDialog(false, null);
        if (body == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
            return;
        } else {
            Result result = XMLParser
                    .parseActiveAcountXML(new ByteArrayInputStream(body));
            if (result == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                        null);
            } else if (result.mRC == Constants.RETURN_CODE_OK) {
                Person p = Person.getPersonInstance();
                p.mActiveStatus = Person.ACTIVE_OK;
                Intent verifyIntent = new Intent(
                        "com.ixlevel.intent.action.AcountVerified");
                // The extra is added only when the score did not rise. For example, old 10 and new
                // 15 sends no extra, while old 15 and new 15 sends false. The comparison must run
                // before mScore is overwritten on the next line.
                if (result.mProfile != null) {
                    if (p.mProfile.mScore >= result.mProfile.mScore)
                        verifyIntent.putExtra("isbucksincreace", false);
                    p.mProfile.mScore = result.mProfile.mScore;
                    // Tells other screens the score changed. The server's mobile number is then
                    // stored, so updateVerify shows the verified number.
                    sendBroadcast(new Intent("com.ixlevel.intent.action.UpdateScore"));
                    p.mProfile.mMobileNumber = result.mProfile.mMobileNumber;
                }
                sendBroadcast(verifyIntent);
                // Returns to the main page and hides the code row, since verification is complete.
                mFliper.setDisplayedChild(Index_account_main);
                mInputVCode.setVisibility(View.GONE);
            } else {
                showMsgDialog(this, R.string.activefail, R.string.confirm, null);
            }

        }
    }

    /**
     * On success, stores the new password under "password", so the next checkPassWd compares
     * against it. A failed or unparseable reply shows the busy message instead.
     */
    private void onModifyPasswdFinished(byte[] body) {
        showLoadingDialog(false, null);
        if (body != null) {
            Result result = XMLParser.parseCommonXML(new ByteArrayInputStream(
                    body));
            if (result == null || result.mRC != Constants.RETURN_CODE_OK) {
                showMsgDialog(this, R.string.serverbusy, R.string.confirm, null);
            } else {
                Util.saveString(this, "password", mNewPass
                        .getText().toString());
                // The fields are cleared only when the user confirms the success dialog, not here.
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFliper.setDisplayedChild(Index_account_main);
                        mNewPass.setText(null);
                        mNewPassAg.setText(null);
                        mOldPass.setText(null);
                    }
                };
                showMsgDialog(this, R.string.changepassok, R.string.confirm,
                        l);

                // 更新数据库信息
                DBOperator.updateUser(this, mNewPass.getText().toString());
            }
        } else {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
        }
    }

    /**
     * Reacts only to the verification action, by redrawing the verify label and the weibo section.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.v("onReceive intent action = " + action);
            if (action.equals("com.ixlevel.intent.action.AcountVerified")) {
                updateVerify();
            }

        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 builds an info dialog that cannot be cancelled and carries the verifying message.
        // Every other id goes to the superclass.
        final int DIALOG_IN_VERIFING = 0;
        Dialog dialog;
        switch (id) {
        case DIALOG_IN_VERIFING:
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setMessage(R.string.during_verify);
            adb.setPositiveButton(R.string.confirm, null);
            adb.setCancelable(false);
            dialog = adb.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * An empty code shows a dialog and sends nothing. Otherwise the code is appended to the query,
     * and the loading dialog stays up until onActiveAccountFinish dismisses it.
     */
    private void activeAccount() {
        String code = mVCodeInput.getText().toString();
        if (Util.isStringHasEmpty(code))
            showMsgDialog(this, R.string.phonenotnull, R.string.confirm, null);
        else {
            String url = Constants.HOST + "u_activeaccount.do?"
                    + Util.getCommonParam(this) + "&" + "code"
                    + "=" + code + "&" + mNetWorker.getRequestParam();

            mNetWorker.activeAccount(url);
            showLoadingDialog(true, mResources.getString(R.string.sendingacode));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.v("onActivityResult resultCode = " + resultCode
                + " requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case Constants.REQUEST_CODE_ACTIVE_ACCOUNT:
            // When ActiveActivity returns RESULT_OK, the code-entry row appears so the user can
            // type the code they received. Other results leave the row as it was.
            if (resultCode == RESULT_OK) {
                mInputVCode.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.radionotice:
            mSelectSetting = Person.ALWAYSNOTICE;
            break;
        case R.id.radioshare:
            mSelectSetting = Person.AUTOSHARE;
            break;
        case R.id.radionotnotice:
            mSelectSetting = Person.NOTNOTICEANDSHARE;
            break;
        default:
            break;
        }
    }

}
