/*
 * Runs a login screen that switches between a login form and a forgot-password form inside one
 * activity, with mCurrentViewIndex recording which one is shown. Accounts saved through DBOperator
 * fill an autocomplete list, and picking one fills in its stored password. Login, password reset
 * and the just-play action each build a request URL on Constants.HOST, pass it to mNetWorker and
 * show a loading dialog. Replies come back through onSubGetResult, which routes them by action
 * code to a handler that parses the XML into a Result and then updates the Person singleton, the
 * saved values and the next screen. A broadcast receiver registered in onCreate and released in
 * onDestroy lets other screens close this one.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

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
 * Of the implemented listeners, onCheckedChanged is empty and is only there to satisfy the
 * interface. onClick serves every button, and onItemClick serves the account dropdown.
 */
public class LoginActivity extends AbstractLBSActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private static final MyLogger logger = MyLogger.getLogger("LoginActivity");
    View mLogin = null;
    View mForget = null;
    View mJustPlay = null;
    AutoCompleteTextView mAcount = null;
    EditText mPassWord = null;
    CheckBox mSavePassWord = null;
    CheckBox mAutoLogin = null;
    EditText mEmailInput = null;
    View mSendPasswd = null;

    View mLoginLayout = null;
    View mForgetPdLayout = null;
    /**
     * Holds either INDEX_LOGIN or INDEX_FORGETPD. showView sets it, and the back key and the
     * forgetpd_back button read it to decide whether to return to the login form.
     */
    int mCurrentViewIndex = 0;
    private static final int INDEX_LOGIN = 0;
    private static final int INDEX_FORGETPD = 1;
    /**
     * These intent extra keys control this screen. RECORD_PASSWD (default true) allows prefilling
     * the saved password. ISJUSTPLAY shows the just-play button. SHOWBACK shows the back button.
     * FROM_JUST_PLAY changes what happens after a successful login.
     */
    public static final String RECORD_PASSWD = "recordpasswa";
    public static final String ISJUSTPLAY = "isjustplay";
    public static final String FROM_JUST_PLAY = "fromjustplay";
    public static final String SHOWBACK = "showback";
    View mLoginBack = null;

    // the account and password in local
    Accounts mAllAccount = null;
    
    /**
     * Finishes the activity for any intent it receives. The filter holds only one action, so the
     * action is just logged.
     */
    protected BroadcastReceiver mFinishListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            logger.v("onReceive intent action = " + action);
            LoginActivity.this.finish();
        }

    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is copied into a new IntentFilter before registering. The receiver must be
        // unregistered in onDestroy, which is done there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevel.intent.action.Finishlogin");
        registerReceiver(mFinishListener, new IntentFilter(filter));
        setContentView(R.layout.login_activity);
        // init looks up views by id, so it must run after setContentView.
        init();
    }

    private void init() {
        mLoginLayout = findViewById(R.id.login_layout);
        mForgetPdLayout = findViewById(R.id.forgetpd_layout);

        mAcount = (AutoCompleteTextView) findViewById(R.id.acount_input);
        // Loads the saved accounts before the listeners are attached, so the dropdown adapter is
        // in place when typing starts.
        setAccountList();
        // Hides the hint while the empty field has focus and restores it when focus leaves an
        // empty field. A non-empty field is left alone in both cases.
        mAcount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String s = mAcount.getText().toString();
                if (hasFocus) {
                    if (s == null || s.length() <= 0) {
                        mAcount.setHint("");
                    }
                } else {
                    if (s == null || s.length() <= 0) {
                        mAcount.setHint(R.string.acounthint);
                    }
                }
            }
        });
        // Restores the hint as soon as the text is cleared, even while the field has focus.
        // Without this, deleting every character while focused would leave the field blank with no
        // hint.
        mAcount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (len <= 0) {
                    mAcount.setHint(R.string.acounthint);
                }
            }
        });
        mPassWord = (EditText) findViewById(R.id.passwd_input);
        mLogin = findViewById(R.id.button_login);
        mLogin.setOnClickListener(this);
        mForget = findViewById(R.id.button_forgetpasswd);
        mForget.setOnClickListener(this);
        mJustPlay = findViewById(R.id.button_playjust);
        mJustPlay.setOnClickListener(this);
        Intent intent = getIntent();
        // The just-play button is shown only when the caller asks for it. It defaults to hidden.
        boolean isshow = intent.getBooleanExtra(LoginActivity.ISJUSTPLAY, false);
        if (isshow) {
            mJustPlay.setVisibility(View.VISIBLE);
        } else {
            mJustPlay.setVisibility(View.GONE);
        }
        findViewById(R.id.send_pd).setOnClickListener(this);
        findViewById(R.id.button_regist).setOnClickListener(this);

        // read preference
        boolean recordpasswd = intent.getBooleanExtra(LoginActivity.RECORD_PASSWD, true);
        // The password is prefilled only when the saved loginstatus equals Person.LOGIN. The
        // account text itself is filled later, in onResume.
        if (recordpasswd) {
            int loginstatus = Util.loadInt(this, "loginstatus");
            if (loginstatus == Person.LOGIN) {
                mPassWord.setText(Util.loadString(this, "password"));
            }
        }
        mEmailInput = (EditText) findViewById(R.id.input_email);

        mSendPasswd = findViewById(R.id.send_pd);
        mSendPasswd.setOnClickListener(this);

        mLoginBack = findViewById(R.id.login_back);
        // Reuses isshow for the back button's visibility. It also defaults to hidden.
        isshow = intent.getBooleanExtra(SHOWBACK, false);
        if (isshow) {
            mLoginBack.setVisibility(View.VISIBLE);
        } else {
            mLoginBack.setVisibility(View.GONE);
        }
        mLoginBack.setOnClickListener(this);

        findViewById(R.id.forgetpd_back).setOnClickListener(this);
    }
    
    /**
     * The cursor is closed once its rows are copied into mAllAccount, so the adapter only holds
     * plain strings. With no saved rows, mAllAccount stays null and neither the adapter nor the
     * item-click listener is set.
     */
    private void setAccountList() {
        Cursor cursor = DBOperator.getAllAcount(this);
        mAllAccount = getAllAccount(cursor);
        if (cursor != null) {
            cursor.close();
        }
        if (mAllAccount != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, mAllAccount.accounts);
            mAcount.setAdapter(adapter);

            // With a threshold of 1, suggestions appear after the first typed character.
            mAcount.setThreshold(1);
            mAcount.setOnItemClickListener(this);
        }
    }

    /**
     * Copies each row into parallel arrays, so index i of accounts and of passwds comes from the
     * same row. For example, 3 rows give two arrays of length 3. It returns null for a null cursor
     * or zero rows, so callers must check for null.
     */
    private Accounts getAllAccount(Cursor cursor) {
        if (cursor != null) {
            // The loop reads the current row and then advances, so the cursor must start on the
            // first row.
            cursor.moveToFirst();
            int total = cursor.getCount();
            if (total > 0) {
                logger.v("account total = " + total);
                int col_account = cursor.getColumnIndexOrThrow("account");
                int col_passwd = cursor.getColumnIndexOrThrow("passwd");
                Accounts result = new Accounts();
                result.accounts = new String[total];
                result.passwds = new String[total];
                for (int i = 0; i < cursor.getCount(); i++) {
                    result.accounts[i] = cursor.getString(col_account);
                    result.passwds[i] = cursor.getString(col_passwd);
                    logger.v("account = " + result.accounts[i]);
                    cursor.moveToNext();
                }
                return result;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Only a saved value accepted by Util.isEmailAddress is put in the field.
        // onJustPlayFinished stores mNetWorker.getImei() under the same "acount" key.
        String acount = Util.loadString(this, "acount");
        if(Util.isEmailAddress(acount)){
            mAcount.setText(Util.loadString(this, "acount"));
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the forgot-password form is showing, back returns to the login form and consumes
        // the event. Otherwise the default handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (INDEX_FORGETPD == mCurrentViewIndex) {
                    showView(INDEX_LOGIN);
                    mCurrentViewIndex = INDEX_LOGIN;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Entering the forgot-password form prefills the email. Typed account text is copied as-is,
     * even if it is not email-shaped. When the field is empty, the saved account is used only if
     * it is email-shaped. Any index is recorded, but only the two known values change visibility.
     */
    void showView(int index) {
        if (index == INDEX_FORGETPD) {
            mLoginLayout.setVisibility(View.GONE);
            mForgetPdLayout.setVisibility(View.VISIBLE);
            
            String email = mAcount.getText().toString();
            if(email!=null && email.length()>0){
                mEmailInput.setText(email);
            }else {
                email = Util.loadString(this, "acount");
                if (email != null && email.length() > 0) {
                    if(Util.isEmailAddress(email)){
                        mEmailInput.setText(email);
                    }
                }
            }
        } else if (index == INDEX_LOGIN) {
            mLoginLayout.setVisibility(View.VISIBLE);
            mForgetPdLayout.setVisibility(View.GONE);
        }
        mCurrentViewIndex = index;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Ids not listed are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.login_back:
                finish();
                break;
            case R.id.button_login:
                login();
                break;
            case R.id.button_forgetpasswd:
                logger.v("onClick forgetpasswd");
                showView(INDEX_FORGETPD);
                break;
            case R.id.button_regist:
                Intent intent = new Intent(this, RegistActivity.class);
                startActivity(intent);
                break;
            case R.id.button_playjust:
                justPlay();
                break;
            case R.id.forgetpd_back:
                if (INDEX_FORGETPD == mCurrentViewIndex) {
                    showView(INDEX_LOGIN);
                    mCurrentViewIndex = INDEX_LOGIN;
                }
                break;
            case R.id.send_pd:
                sendPasswd();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in this order: empty account, email format, empty password, then network. Each
     * failure returns before any request is sent, and every check except the network check shows a
     * dialog. The URL is HOST plus "u_login.do?account=...&passwd=...&" plus mNetWorker's request
     * parameters.
     */
    private void login() {
        String msg = null;
        String acount = mAcount.getText().toString();
        if (Util.isStringHasEmpty(acount)) {
            msg = mResources.getString(R.string.no_empty, mResources
                    .getString(R.string.acount));
            showMsgDialog(this, msg, R.string.confirm, null);
            return;
        }
        if (!Util.isEmailAddress(acount)) {
            showMsgDialog(this, R.string.acountwrong, R.string.confirm, null);
            return;
        }

        String passwd = mPassWord.getText().toString();
        if (Util.isStringHasEmpty(passwd)) {
            msg = mResources.getString(R.string.no_empty, mResources
                    .getString(R.string.passwd));
            showMsgDialog(this, msg, R.string.confirm, null);
            return;
        }

        if (!checkNetWorkOK(null)) {
            return;
        }
        StringBuilder url = new StringBuilder(Constants.HOST);
        url.append("u_login.do?");
        url.append("account").append("=").append(Uri.encode(acount));
        url.append("&").append("passwd").append("=")
                .append(Uri.encode(passwd));
        url.append("&").append(mNetWorker.getRequestParam());
        // onSubGetResult routes the ACTION_TYPE_LOGIN reply to onLoginFinished. The loading dialog
        // shown next is hidden there.
        mNetWorker.login(url.toString());
        showLoadingDialog(true, mResources.getString(R.string.logining));
    }

    /**
     * Validates the email (empty, then format) before building "u_resetpasswd.do?email=..." with
     * Util.getCommonParam and mNetWorker's request parameters. Unlike login, it does not call
     * checkNetWorkOK first.
     */
    private void sendPasswd() {
        String email = mEmailInput.getText().toString();
        if (Util.isStringHasEmpty(email)) {
            showMsgDialog(this, mResources.getString(R.string.no_empty,
                    mResources.getString(R.string.email)), R.string.confirm, null);
            return;
        }
        if (!Util.isEmailAddress(email)) {
            showMsgDialog(this, mResources.getString(R.string.wrong_email),
                    R.string.confirm, null);
            return;
        }
        StringBuilder url = new StringBuilder(Constants.HOST);
        url.append("u_resetpasswd.do?");
        url.append("email").append("=").append(email);
        url.append("&").append(Util.getCommonParam(this));
        url.append("&").append(mNetWorker.getRequestParam());
        mNetWorker.updatePasswd(url.toString());
        showLoadingDialog(true, mResources.getString(R.string.resetingpasswd));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Routes each network reply to its handler by action code and ignores unknown codes. A null
     * bytes value is handled inside each handler as a network error.
     */
    @Override
    public void onSubGetResult(int action, byte[] bytes) {
        switch (action) {
            case Constants.ACTION_TYPE_LOGIN:
                logger.v("onGetResult login ok");
                onLoginFinished(bytes);
                break;
            case Constants.ACTION_TYPE_RESET_PASSWD:
                onResetPasswdFinished(bytes);
                break;
            case Constants.ACTION_TYPE_JUSTPLAY:
                logger.v("onGetResult action =" + action);
                onJustPlayFinished(bytes);
                break;
            default:
                break;
        }
    }

    /**
     * The loading dialog is hidden first. A null reply, unparsable XML or RETURN_CODE_SERVER_ERROR
     * all show the network error dialog. For any other code, returnResultOK decides whether to
     * continue. On success, Person is filled in as a device-id account with an empty password and
     * gender, and CouponMainActivity is opened.
     */
    private void onJustPlayFinished(byte[] bytes) {
        logger.v("onJustPlayFinished");
        showLoadingDialog(false, null);
        DialogInterface.OnClickListener en = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                LoginActivity.this.finish();
            }
        };
        if (bytes == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        } else {
            Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(bytes));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            } else if (r.mRC == Constants.RETURN_CODE_SERVER_ERROR) {// 失败
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            } else {// 成功
                if (returnResultOK(this, r)) {
                    Person p = Person.getPersonInstance();
                    p.mAcount = mNetWorker.getImei();
                    // The device id is saved as the account. onResume fills the account field from
                    // this key only if Util.isEmailAddress accepts it.
                    Util.saveString(this, "acount", p.mAcount);
                    p.mPasswd = "";
                    p.mProfile = r.mProfile;
                    p.mGendor = "";
                    p.mLoginStatus = Person.LOGIN;
                    // The ssid is saved only when the reply has one, so an earlier ssid is kept
                    // otherwise.
                    if (r.mSSID != null) {
                        Util.saveString(this, "ssid", r.mSSID);
                    }
                    ComponentName comp = new ComponentName(this, CouponMainActivity.class);
                    Intent intent = new Intent();
                    intent.setComponent(comp);
                    startActivity(intent);
                    // Finishing removes the login screen, so back from the main screen does not
                    // return here.
                    finish();
                }
            }
        }
    }

    /**
     * The loading dialog is hidden on both branches. RETURN_CODE_OK shows a confirmation whose
     * button returns to the login form. RETURN_CODE_INVILIDATA reports that no such account
     * exists. Any other code, or unparsable XML, shows nothing further.
     */
    private void onResetPasswdFinished(byte[] bytes) {
        if (bytes != null) {
            Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(bytes));
            showLoadingDialog(false, null);
            if (r != null) {
                if (r.mRC == Constants.RETURN_CODE_OK) {// 重设密码成功
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            showView(INDEX_LOGIN);
                        }
                    };
                    showMsgDialog(this, R.string.resetok, R.string.confirm, l);
                } else if (Constants.RETURN_CODE_INVILIDATA == r.mRC) {
                    showMsgDialog(this, R.string.noaccount, R.string.confirm, null);
                }
            }
        } else {
            showLoadingDialog(false, null);
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        }
    }

    private void onLoginFinished(byte[] bytes) {
        // hide the loading dialog after 1.5s
        mHander.postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoadingDialog(false, null);
            }
        }, 1500);
        // A null reply, unparsable XML and RETURN_CODE_SERVER_ERROR all show the same network
        // error dialog.
        if (bytes == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        } else {
            Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(bytes));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            } else if (r.mRC == Constants.RETURN_CODE_SERVER_ERROR) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            } else if(r.mRC == Constants.RETURN_CODE_OK) {
                Person p = Person.getPersonInstance();
                p.mAcount = mAcount.getText().toString();
                p.mPasswd = mPassWord.getText().toString();
                p.mProfile = r.mProfile;
                p.mLoginStatus = Person.LOGIN;
                p.mGendor = r.mProfile.mGender;
                sendBroadcast(new Intent("com.ixlevel.intent.action.UpdateScore"));
                if(r.mActive == Person.ACTIVE_OK){
                    p.mActiveStatus = Person.ACTIVE_OK;
                }
                if (r.mSSID != null) {
                    Util.saveString(this, "ssid", r.mSSID);
                }

                // Saving loginstatus, account and password lets the next launch prefill both
                // fields, through init and onResume.
                Util.saveInt(this, "loginstatus", Person.LOGIN);
                // The previous account is read before being overwritten, so the FROM_JUST_PLAY
                // branch can tell whether the user switched accounts.
                String olduser= Util.loadString(this, "acount");
                logger.v("old user = "+olduser+"  new accout = "+mAcount.getText().toString());
                Util.saveString(this, "acount", mAcount.getText().toString());
                Util.saveString(this, "password", mPassWord.getText().toString());
                boolean isback = getIntent().getBooleanExtra(LoginActivity.FROM_JUST_PLAY,
                        false);
                // A normal login opens CouponMainActivity and passes along any promotion message.
                if (!isback) {
                    
                    // On a level-up, the congratulation message is shown first, and navigation
                    // waits until the message ends.
                    if(r.mProfile.mLevelUp==Constants.LEVELUP){
                        String msg ="恭喜您升到"+p.mProfile.mLevel+"级！\n";
                        msg+="可以得到更多红包！\n";
                        showMsg(msg, new MsgEndListener(){

                            @Override
                            public void onShowMsgEnd() {
                                ComponentName comp = new ComponentName(LoginActivity.this,
                                        CouponMainActivity.class);
                                Intent intent = new Intent();
                                intent.setComponent(comp);
                                if (r.mPromotionMsg != null) {
                                    intent.putExtra("promotion", r.mPromotionMsg);
                                }
                                startActivity(intent);
                                finish();
                            }
                        });
                    }else{
                        ComponentName comp = new ComponentName(this, CouponMainActivity.class);
                        Intent intent = new Intent();
                        if (r.mPromotionMsg != null) {
                            intent.putExtra("promotion", r.mPromotionMsg);
                        }
                        intent.setComponent(comp);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // When coming from just-play, the screen sends ResetData and closes only if a
                    // different account was saved before. With the same account, or no saved
                    // account, the screen stays open.
                    if (olduser != null && !olduser.equals(mAcount.getText().toString())) {
                        logger.v("put intent to actitivy");
                        sendBroadcast(new Intent("com.ixlevel.intent.action.ResetData"));
                        finish();
                    }
                }
                // update acount
                if (mAllAccount != null) {
                    // Adds the user to the database only if the account is missing from the list
                    // loaded at startup. This still runs after finish, because finish does not
                    // stop the method.
                    if (mAllAccount.findIndexByAccount(p.mAcount) == -1) {
                        DBOperator.addUser(this, p);
                    }
                } else {
                    DBOperator.addUser(this, p);
                }
            } else {// 登录失败
                // Any other code hides the loading dialog at once. Only RETURN_CODE_PASSED_WRONG
                // shows a dialog, and confirming it clears the password field.
                showLoadingDialog(false,null);
                if (Constants.RETURN_CODE_PASSED_WRONG == r.mRC) {
                    DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mPassWord.setText(null);
                        }
                    };
                    showMsgDialog(this, R.string.passwdwrong, R.string.confirm, lis);
                }
            }
        }
    }

    /**
     * Requires the network first, then sends "u_regaccount.do?account=" with mNetWorker.getImei()
     * plus the request parameters. onSubGetResult routes the ACTION_TYPE_JUSTPLAY reply to
     * onJustPlayFinished.
     */
    private void justPlay() {
        if (!checkNetWorkOK(null)) {
            return;
        }
        StringBuilder param = new StringBuilder();
        param.append(Constants.HOST).append("u_regaccount.do?");
        param.append("account").append("=").append(mNetWorker.getImei());
        param.append("&").append(mNetWorker.getRequestParam());
        mNetWorker.justPlay(param.toString());
        showLoadingDialog(true, mResources.getString(R.string.connecting));
    }

   
    /**
     * Detaches this activity from mNetWorker so later replies are not delivered to a destroyed
     * screen. It also unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNetWorker != null) {
            mNetWorker.removeListener(this);
        }
        if(mFinishListener!=null){
            unregisterReceiver(mFinishListener);
        }
    }

    @Override
    protected void onStop() {
        // Hides any loading dialog so it is not left behind when the screen stops while a request
        // is pending.
        showLoadingDialog(false, null);
        super.onStop();
    }

    /**
     * Holds the saved accounts and passwords as parallel arrays filled by getAllAccount. The same
     * index in both arrays refers to one stored row.
     */
    public static class Accounts {
        public String[] accounts = null;
        public String[] passwds = null;

        /**
         * Returns the first exact, case-sensitive match, or -1 when there is no match or accounts
         * is null. The argument must be non-null, since equals is called on it.
         */
        public int findIndexByAccount(String account) {
            if (accounts != null) {
                for (int i = 0; i < accounts.length; i++) {
                    if (account.equals(accounts[i])) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        logger.v("onItemClick pos = " + pos);
        // Looks up the password by the text the selection just placed in the field, not by pos,
        // which is only logged. The password comes from the first stored row with that account.
        int index = mAllAccount.findIndexByAccount(mAcount.getText().toString());
        mPassWord.setText(mAllAccount.passwds[index]);
    }
}
