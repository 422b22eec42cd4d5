/*
 * Runs the reward tab, which lists gifts, shows one gift's details and exchanges it for points.
 * startLoadGiftList asks mNetWorker for the gift list, and replies come back through onGetResult,
 * which passes each one to the list handler or the exchange handler by its action code. Tapping a
 * grid cell stores the gift in mCurrentGift and adds a full-screen detail view to the
 * WindowManager. The exchange button then goes through registration and activation checks and a
 * confirmation dialog before the request is sent. mCurrentGift and fullView are shared by these
 * steps, so a gift must be chosen before any detail or exchange call.
 */
package com.ixlevel.zhaoyoudian.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.ShowItemListAdapter;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.ui.ActiveActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Show gift list
 * 
 */
public class TabViewReward extends TabViewManager implements View.OnClickListener,AdapterView.OnItemClickListener{
    private final static MyLogger logger = MyLogger.getLogger("TabViewReward");//日志
    private ShowItemListAdapter mAdapterGifts=null;                 //奖励适配器
    private GridView mImageGrid;                                   //GrdView
    DownLoadPhotoTask mLoadGiftTask=null;                          //下载图片任务
    View mProgressLoadReward=null;                                 //正在加载View
    /**
     * Set only by onItemClick; showRewardDetail, updateButton, the exchange request and its result
     * handler all read it without a null check.
     */
    private ResultGiftList.Gift mCurrentGift=null;                 //当前兑换的奖品
    /**
     * mFindmore, mExchange and mCancel are looked up again inside each newly inflated detail view,
     * so they always point at the latest one.
     */
    View mFindmore=null;                                           //积分不足时显示的View
    View mExchange=null;                                           //兑换View
    /**
     * The detail overlay added to the WindowManager. Null means none is shown, and every removal
     * path resets it so removeView is not repeated on the same view.
     */
    View fullView=null;                                             //全屏View
    View mCancel=null;                                              //关闭当前View
    /**
     * Created on the first exchange and reused afterwards.
     */
    private ProgressDialog mExchangeDialog=null;                   //正在兑换对话框
    View mNoGift=null;                                              //没有礼品的View
    
    public TabViewReward(CouponMainActivity context,
            ViewAnimator parent) {
        super(context, parent);
        // init looks up views through mParent, so it must run after super(context, parent).
        init();
    }
    
    
    private void init(){
        mImageGrid=(GridView)mParent.findViewById(R.id.reward_grid);
        mImageGrid.setDrawingCacheEnabled(true);
        // Cell taps go to onItemClick below.
        mImageGrid.setOnItemClickListener(this);
        mProgressLoadReward=mParent.findViewById(R.id.progress_load_gift);
        mNoGift=mParent.findViewById(R.id.nogiftshow);
    }
    
    /**
     * 依据当前已有积分情况显示按钮
     */
    void updateButton(){
        // Having exactly enough points counts as enough. For example, a gift costing 500 with a
        // score of 300 shows only the find-more button; with a score of 500, exchange and cancel
        // are shown instead. The three button fields must already be set by showRewardDetail.
        if(mCurrentGift.mBucks>Person.getPersonInstance().mProfile.mScore){
            mFindmore.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.GONE);
            mExchange.setVisibility(View.GONE);
        }else{
            mExchange.setVisibility(View.VISIBLE);
            mFindmore.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
        }
        
    }
    
    public void releaseMemory() {
        if (mAdapterGifts != null) {
            mAdapterGifts.releaseMemory();
            // Notifying after the release makes the grid redraw its cells to match the released
            // state.
            mAdapterGifts.notifyDataSetChanged();
        } 
    }    

    /**
     * 加载所有礼品列表
     */
    public void startLoadGiftList() {
        logger.v("getGift()   called");
        // Once a list has been received, the adapter exists and is reused; only its item loading
        // is restarted and the server is not asked again.
        if (mAdapterGifts != null) {
            mAdapterGifts.startLoad();
        } else if (mContext.checkNetWorkOK(null)) {
            // The request result arrives asynchronously in onGetResult as
            // ACTION_TYPE_GET_ALL_GIFT_LIST, where the spinner shown below is hidden again.
            String url = Constants.HOST + "u_giftlist.do?"
                    + Util.getCommonParam(mContext) + "&"
                    + mNetWorker.getRequestParam();
            mNetWorker.getAllGiftList(url);
            mProgressLoadReward.setVisibility(View.VISIBLE);
            mNoGift.setVisibility(View.GONE);
        } else {
            // Without a usable network nothing is requested, so the spinner is simply hidden.
            mProgressLoadReward.setVisibility(View.GONE);
        }
    }

    public void showViewByIndex(int index) {
        mParent.setDisplayedChild(index);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch(id){
        case R.id.button_cancel_ec:
        // Cancel and find-more both just close the detail overlay; the null check keeps a second
        // click from removing it twice.
        case R.id.button_findmore:
            if(fullView!=null){
                mWindowManager.removeView(fullView);
                fullView=null;
            }
            break;
        case R.id.button_exchange:
            onExchangeClick();
            break;
        default:
                break;
        }
    }
    
    /**
     * 兑换奖品
     */
    private void onExchangeClick(){   
        showIfRegistDialog();
    }

    @Override
    public boolean onGetResult(int action,byte[] result) {

        // Actions other than the two gift actions are ignored, and true is returned in every case.
        switch (action) {
        case Constants.ACTION_TYPE_GET_ALL_GIFT_LIST:
            logger.v("action = " + action);
            onGetGiftListFinished(result);
            break;
        case Constants.ACTION_TYPE_EXCHANGE_GIFT:
            logger.v("action = " + action);
            onExchangeGiftFinished(result);
		break;
        default:
            break;

        }

        return true;
    }

    /**
     * 显示所有的礼品
     * @param result
     */
    private void onGetGiftListFinished(byte[] result) {
        logger.v("onGetGiftListFinished");
        // Dismissing here is harmless when no progress dialog exists or is showing.
        showExchangeDialog(false);
        mProgressLoadReward.setVisibility(View.GONE);
        if(result==null){
            mContext.showMsgDialog(mContext,R.string.errormsg_network,R. string.confirm, null);
            return;
        }
        ResultGiftList mGifts = XMLParser.parseGiftsListXML(new ByteArrayInputStream(result));
        if(mGifts==null){
            mContext.showMsgDialog(mContext,R.string.errormsg_network,R. string.confirm, null);
        }
        // When returnResultOK reports the result as unusable, the grid and adapter are left as
        // they were.
        if(!mContext.returnResultOK(mContext,mGifts)){
            return;
        }

        if (mGifts.mGiftList.size() > 0) {
            ArrayList<ResultShowItem> list = new ArrayList<ResultShowItem>();
            for (int i = 0; i < mGifts.mGiftList.size(); i++) {
                list.add(mGifts.mGiftList.get(i));
            }
            // Once mAdapterGifts is set, later calls to startLoadGiftList reuse it instead of
            // requesting the list again.
            mAdapterGifts=new ShowItemListAdapter(mContext, 
                    ShowItemListAdapter.TYPE_REWARD, list);
            mImageGrid.setAdapter(mAdapterGifts);
            mAdapterGifts.startLoad();
        }else{
            // An empty list leaves mAdapterGifts null, so the next startLoadGiftList call requests
            // the list again.
            mNoGift.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 兑换礼品完成处理
     * @param result
     */
    private void onExchangeGiftFinished(byte[] result) {
        logger.v("onExchangeGiftFinished");
        showExchangeDialog(false);
        if (result == null) {
            mContext.showMsgDialog(mContext,R.string.errormsg_network,R. string.confirm, null);
            return;
        }
        Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(result));
        if (r == null) {
            mContext.showMsgDialog(mContext,R.string.errormsg_network,R. string.confirm, null);
        }
        // Nothing below runs unless returnResultOK accepts the parsed result.
        if (mContext.returnResultOK(mContext, r)) {
            Person p = Person.getPersonInstance();
            if (r.mProfile != null) {
                // 更新积分和等级

                p.mProfile = r.mProfile;                
                // The whole profile is replaced, so the updateButton call below compares the gift
                // price against the new score.
                mContext.setScore();
                mContext.setLevel();
            }
            if (r.mExchangeGify != null) {
                // The redeem message and use date are copied into the gift before it is passed to
                // mContext.updateMyGift.
                mCurrentGift.mRedeem_msg = r.mExchangeGify.mRedeem_msg;
                mCurrentGift.mUseDate = r.mExchangeGify.mUseDate;
            }
            //移除礼品详细图
            if(fullView!=null){
                mWindowManager.removeView(fullView);
                fullView=null;
            }
            // The success dialog is shown only after the detail overlay has been removed.
            showViewGiftDialog();
            // 更新按钮
            updateButton();            
            mContext.updateMyGift(mCurrentGift);
            if (mAdapterGifts != null) {
                mAdapterGifts.notifyDataSetChanged();
            }
        }

    }
    

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        // The gift is read from the tapped cell's tag and cast to Gift; it becomes mCurrentGift
        // for every later step.
        mCurrentGift=(ResultGiftList.Gift)v.getTag();
        showRewardDetail();
    }

    @Override
    public void setPopViewListener(final View popview){
        popview.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v,
                    int keyCode, KeyEvent event) {
                logger.v("onKey = "+keyCode);
                switch(keyCode){
                // Pressing back removes the popup and clears fullView. Returning false leaves the
                // key event unconsumed.
                case KeyEvent.KEYCODE_BACK:
                    mWindowManager.removeView(popview);
                    fullView=null;
                    break;
                }
                return false;
            }
            
        });
    }
    
    /**
     * 显示礼品细节
     */
    public void showRewardDetail() {
        WindowManager.LayoutParams mWindowParams;
        // A fresh detail view is inflated on each call, so the button fields are bound to this
        // view.
        fullView = (LinearLayout) mInflater.inflate(
                R.layout.viewrewarddetail,null);
        // The view must be focusable for the key listener set at the end to receive the back key.
        fullView.setFocusable(true);
        fullView.setFocusableInTouchMode(true);
        // Full-screen application-window parameters with a translucent pixel format, so the
        // overlay covers the tab.
        mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        ImageView photo=(ImageView)fullView.findViewById(R.id.rewardphoto);
        TextView name=(TextView)fullView.findViewById(R.id.rewardname);
        TextView introduce=(TextView)fullView.findViewById(R.id.rewardintro);
        mExchange=fullView.findViewById(R.id.button_exchange);
        mExchange.setOnClickListener(this);
        mFindmore=fullView.findViewById(R.id.button_findmore);
        mFindmore.setOnClickListener(this);
        mCancel=fullView.findViewById(R.id.button_cancel_ec);
        mCancel.setOnClickListener(this);

        photo.setImageBitmap(mCurrentGift.mPhoto);
        name.setText(mCurrentGift.mName);
        introduce.setText(mCurrentGift.mDescription);
        // Button visibility is set before addView, so the first drawn frame already shows the
        // right buttons.
        updateButton();
        mWindowManager.addView(fullView,mWindowParams); 
        mContext.playDetailAnimation(photo, true);
        setPopViewListener(fullView);
    }
    
    public void releaseResource() {
        // After this the tab gets no more network results, and dropping the adapter makes the next
        // startLoadGiftList fetch the list again.
        mNetWorker.removeListener(this);
        if (mAdapterGifts != null) {
            mAdapterGifts.release();
            mAdapterGifts = null;
        }
    }
    
    public void resetResource(){
        if (mAdapterGifts != null) {
            mAdapterGifts.notifyDataSetChanged();
        } 
    }
    
    /**
     * 显示兑换礼品成功对话框
     */
    private void showViewGiftDialog(){        
        DialogInterface.OnClickListener lis=new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.showGift();
                    }
                };
        // The dialog is skipped while the activity is finishing, so none is attached to an
        // activity that is going away.
        if(!mContext.isFinishing()){
        AlertDialog.Builder adb=new AlertDialog.Builder(mContext);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setMessage(R.string.msg_exchangeok);
        adb.setPositiveButton(R.string.confirm, lis);
        // Not cancelable, so the user must confirm, and confirming always leads to
        // mContext.showGift.
        adb.setCancelable(false);
        adb.create().show();
        }
    }
    
    private static final byte INDEX_REWARD_LIST=0;
    
    private void showIfRegistDialog(){
        String msg;
        DialogInterface.OnClickListener lis;
        final Person p=Person.getPersonInstance();
        // The checks run in order. An account that is not an email address gets the register
        // prompt first; a registered but inactive one gets the activation prompt; only an active
        // account reaches the exchange confirmation.
        if(!Util.isEmailAddress(p.mAcount)){
            msg=mResources.getString(R.string.msg_regist_first);
            lis=new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            Intent i=new Intent(mContext,RegistActivity.class);
                            mContext.startActivity(i);
                        }
            };
        }else if(p.mActiveStatus!=Person.ACTIVE_OK){
            msg=mResources.getString(R.string.msg_active_first);
            lis=new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The status is read when the button is clicked, not when the dialog was
                    // built, so a verification still in progress shows the waiting dialog instead
                    // of opening ActiveActivity again.
                    if(p.mActiveStatus==Person.ACTIVE_ING){
                        mContext.showDialog(CouponMainActivity.DIALOG_IN_VERIFING);
                    }else{
                        Intent i=new Intent(mContext,ActiveActivity.class);
                        mContext.startActivity(i);
                    }
                }
            };
        }else{
            //正常兑换
            lis=new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    // For gift id 12 this builds HOST + "u_getgift.do?gift_id=12&" followed by the
                    // common and request parameters joined by "&".
                    String url = Constants.HOST + "u_getgift.do?"
                            + "gift_id=" + mCurrentGift.mID + "&"
                            + Util.getCommonParam(mContext) + "&"
                            + mNetWorker.getRequestParam();
                    mNetWorker.exchangeGist(url);
                    // The progress dialog shown here is dismissed by whichever gift result handler
                    // runs next.
                    showExchangeDialog(true);
                }
            };
            // The confirmation message is formatted with the gift's point cost.
            msg=mResources.getString(R.string.exchange_notie,mCurrentGift.mBucks);
        }
        AlertDialog.Builder adb=new AlertDialog.Builder(mContext);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setMessage(msg);
        adb.setPositiveButton(R.string.confirm, lis);
        // The cancel button has no listener, so pressing it only closes the dialog and sends
        // nothing.
        adb.setNegativeButton(R.string.cancel, null);
        adb.setCancelable(false);
        adb.create().show();   
    }
    
    void showExchangeDialog(boolean show){
        // Hiding only dismisses a dialog that exists and is showing; it never creates one.
        if(!show){
            if(mExchangeDialog!=null&&
                    mExchangeDialog.isShowing()){
                mExchangeDialog.dismiss();
            }
            return;
        }
        if(mExchangeDialog!=null){
            mExchangeDialog.show();
        }else{
            DialogInterface.OnClickListener l=new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            };
            // Created only once, with a button listener that cancels it; later calls reuse the
            // same dialog.
            mExchangeDialog= Util.createProgressDialog(mContext,R.string.exchangeing,l);
            mExchangeDialog.show();
        }
    }

}
