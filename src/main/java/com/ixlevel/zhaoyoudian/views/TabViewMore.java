/*
 * Controller for the "more" tab: its parent animator holds the menu page at index 0 and the help
 * page at index 1, and the help page has its own animator whose child 0 is a topic list. The
 * constructor wires clicks for menu entries and help topics, shows login or logout and register or
 * config entries from the Person instance, then shows the menu. A topic click inflates that
 * topic's layout, appends it to the help animator and shows it at index 1; a back press or
 * reopening help removes it again. Logout asks for confirmation, stores the logged-out status,
 * sends a request through the network manager, finishes the activity and starts the login screen,
 * and the reply comes back through onGetResult.
 */
package com.ixlevel.zhaoyoudian.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.ui.AcountConfig;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.LoginActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;
import com.ixlevel.zhaoyoudian.ui.SendMsgActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class TabViewMore extends TabViewManager implements View.OnClickListener,
        OnTabItemClickListener {

    private static final MyLogger logger = MyLogger.getLogger("TabViewMore");

    public static final int INDEX_MORE = 0;
    public static final int INDEX_HELP = 1;

    /**
     * Index of the topic list in mTableMainHelp; an opened topic is always added after it, at
     * index 1.
     */
    public static final int INDEX_HELP_MAIN = 0;

    View mRelocate = null;
    View mLogin = null;
    View mRegist = null;
    View mLogout = null;
    View mConfig = null;
    View mSurgest = null;
    View mHelp = null;
    View mAbout = null;

    public ViewAnimator mTableMainHelp = null;

    public TabViewMore(CouponMainActivity context, ViewAnimator parent) {
        super(context, parent);

        initMoreMainPage();
        initHelpPage();
        
        mParent.setDisplayedChild(INDEX_MORE);
    }

    private void initMoreMainPage() {
        mRelocate = mParent.findViewById(R.id.fresh);
        mRelocate.setOnClickListener(this);

        mLogin = mParent.findViewById(R.id.login);
        mLogin.setOnClickListener(this);

        mLogout = mParent.findViewById(R.id.logout);
        mLogout.setOnClickListener(this);
        // setLogin uses mLogin and mLogout, so it must run after both are found.
        setLogin();

        mConfig = mParent.findViewById(R.id.config);
        mConfig.setOnClickListener(this);

        mRegist = mParent.findViewById(R.id.regist);
        mRegist.setOnClickListener(this);
        // setRegist uses mConfig and mRegist, so it must run after both are found.
        setRegist();

        mSurgest = mParent.findViewById(R.id.sugest);
        mSurgest.setOnClickListener(this);

        mHelp = mParent.findViewById(R.id.help);
        mHelp.setOnClickListener(this);

        mAbout = mParent.findViewById(R.id.about);
        mAbout.setOnClickListener(this);
    }

    private void initHelpPage() {
        mTableMainHelp = (ViewAnimator) mParent.findViewById(R.id.mainhelptable);

        mParent.findViewById(R.id.helpwhatisyoudian).setOnClickListener(this);
        mParent.findViewById(R.id.helpdaodian).setOnClickListener(this);
        mParent.findViewById(R.id.helpguanzhu).setOnClickListener(this);
        mParent.findViewById(R.id.helpsaomiao).setOnClickListener(this);
        mParent.findViewById(R.id.helpdaojuhongbao).setOnClickListener(this);
        mParent.findViewById(R.id.helpdengjijingyan).setOnClickListener(this);
        mParent.findViewById(R.id.helphuodong).setOnClickListener(this);
        mParent.findViewById(R.id.helpxiaotubiao).setOnClickListener(this);
    }

    public void showViewByIndex(int index) {
        mParent.setDisplayedChild(index);
    }
    
    /**
     * Logout shows only when the status is LOGIN and the account is an email address; a LOGIN
     * status with a non-email account still shows the login entry.
     */
    public void setLogin(){
        if (Person.getPersonInstance().mLoginStatus == Person.LOGIN
                && Util.isEmailAddress(Person.getPersonInstance().mAcount)) {
            // 登陆了
            mLogout.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
        } else {
            // 没有登陆
            mLogout.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
        }
    }
    
    public void setRegist(){
        // An email-address account counts as registered and shows config in place of regist,
        // whatever the login status.
        if (Util.isEmailAddress(Person.getPersonInstance().mAcount)) {
            // 注册了
            mConfig.setVisibility(View.VISIBLE);
            mRegist.setVisibility(View.GONE);
        } else {
            // 没有注册
            mConfig.setVisibility(View.GONE);
            mRegist.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.fresh:
                mContext.relocation();
                break;

            case R.id.login:
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("fromjustplay", true);
                intent.putExtra("showback", true);
                mContext.startActivity(intent);
                break;

            case R.id.logout:
                onLogoutClick();
                break;

            case R.id.config:
                mContext.startActivity(new Intent(mContext, AcountConfig.class));
                break;

            case R.id.regist:
                mContext.startActivity(new Intent(mContext, RegistActivity.class));
                break;

            case R.id.sugest:
                sendSugest();
                break;

            case R.id.help:
                mParent.setDisplayedChild(INDEX_HELP);
                // Runs after the page switch, so the activity sees the help page as displayed.
                mContext.updateBackButton();
                // The help animator is reset to the topic list and a topic left open is removed,
                // so a previously opened topic is not shown when help is reopened.
                mTableMainHelp.setDisplayedChild(INDEX_HELP_MAIN);
                // With only the list present the count is 1 and no view is removed; with one topic
                // open the count is 2 and one view is removed.
                mTableMainHelp.removeViews(1, mTableMainHelp.getChildCount() - 1);
                break;

            case R.id.about:
                mContext.showDialog(CouponMainActivity.DIALOG_ABOUT);
                break;

            case R.id.helpwhatisyoudian:
                // Every topic case appends its layout and shows index 1, which holds only while
                // the list is the sole child, so the open topic is removed before another can be
                // opened.
                mTableMainHelp.addView(mInflater.inflate(R.layout.viewhelpyoudian, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpxiaotubiao:
                mTableMainHelp
                        .addView(mInflater.inflate(R.layout.viewhelpxiaotubiao, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpguanzhu:
                mTableMainHelp.addView(mInflater
                        .inflate(R.layout.viewhelpdeyoudianfangshi, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpdaodian:
                mTableMainHelp.addView(mInflater.inflate(R.layout.viewhelpqiandao, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpsaomiao:
                mTableMainHelp.addView(mInflater.inflate(R.layout.viewhelpscan, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpdaojuhongbao:
                mTableMainHelp.addView(mInflater.inflate(R.layout.viewhelpdaoju, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helpdengjijingyan:
                mTableMainHelp.addView(mInflater.inflate(R.layout.viewhelpdengji, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            case R.id.helphuodong:
                mTableMainHelp.addView(mInflater
                        .inflate(R.layout.viewhelpteshuhuodong, null));
                mTableMainHelp.setDisplayedChild(1);
                break;

            default:
                break;
        }
    }

    private void sendSugest()
    {
        Intent intent = new Intent(mContext, SendMsgActivity.class);
        intent.putExtra("msgtype", 1);
        mContext.startActivity(intent);
    }

    @Override
    public void onTabItemClick(int viewID) {
    }

    protected void onLogoutClick() {
        // Runs only on the confirm button; the cancel button has a null listener, so it just
        // closes the dialog.
        DialogInterface.OnClickListener comfig = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 退出登陆
                Util.saveInt(mContext, "loginstatus", Person.LOGOUT);

                // 通知服务器已经退出了登陆
                String url = Constants.HOST + "u_logout.do?"
                        + Util.getCommonParam(mContext)
                        + "&" + mNetWorker.getRequestParam();
                
                mNetWorker.logout(url);
                
                // 清空数据，重新去登陆
                mContext.releaseResource();
                mContext.finish();
                
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("recordpasswa", false);
                mContext.startActivity(intent);
            }
        };

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(R.string.logout_title);
        ad.setMessage(R.string.logout_msg);
        ad.setPositiveButton(R.string.confirm, comfig);
        ad.setNegativeButton(R.string.cancel, null);
        // The back key cannot dismiss the dialog; one of the two buttons must be pressed.
        ad.setCancelable(false);
        ad.show();
    }

    @Override
    public boolean onButtonBack() {
        boolean bHandle = false;
        // The help animator is checked first, so a back press with a topic open returns to the
        // topic list; otherwise the base class moves mParent back, from help (1) to the menu (0),
        // and on the menu returns false.
        int index = mTableMainHelp.getDisplayedChild();
        if (index != INDEX_HELP_MAIN) {
            // 不是主页面
            mTableMainHelp.setDisplayedChild(INDEX_HELP_MAIN);
            // Drops the open topic, leaving the list as the only child, so the next topic again
            // lands at index 1.
            mTableMainHelp.removeViewAt(1);
            
            bHandle = true;
        } else {
            bHandle = super.onButtonBack();
        }

        return bHandle;
    }

    @Override
    public boolean onGetResult(int action, byte[] data) {

        // 23: logout response
        if (action == Constants.ACTION_TYPE_LOGOUT) {
            onLogoutFinished(data);
        }

        // Returns true for every action, including ones other than logout.
        return true;
    }
    
    public void onLogoutFinished(byte[] data) {
        logger.v("onLogoutFinished");

        // Null data skips parsing; the logged-out status was already stored when the user
        // confirmed.
        if (data != null) {
            InputStream in = new ByteArrayInputStream(data);
            Result result = XMLParser.parseCommonXML(in);
            // The status is stored only when the parsed return code equals RETURN_CODE_OK; any
            // other code leaves the stored value unchanged.
            if(result.mRC == Constants.RETURN_CODE_OK){
                // 退出成功
                Util.saveInt(mContext, "loginstatus", Person.LOGOUT);
            }
        }

        data = null;
    }
    
}
