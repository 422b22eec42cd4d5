/*
 * Shows one treasure passed in the launching intent and lets the customer scan its barcode so the
 * server can verify it. onCreate reads the treasure, can-scan flag, walk-in state and vendor from
 * the intent, then picks the buttons: casual-scan treasures get the scan button at once, while
 * in-store treasures go through setButton or a "not in shop" notice with a vendor-list button.
 * Tapping scan opens CaptureActivity for a result; onActivityResult hands the barcode to
 * scanTreasure, which sends the request and shows a loading dialog. The reply comes back through
 * onSubGetResult to onTreasureScanFinished, which updates mCouponContext, marks the treasure used
 * and broadcasts its ID. A walk-in receiver, registered in onCreate and unregistered in onDestroy,
 * can refresh the button and then closes the screen.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.barcode.client.android.CaptureActivity;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.control.ResultTreasureScan;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

/**
 * 展示宝藏信息，顾客可扫码并将扫描结果发送到服务器验证。
 */
public class ActivityTreasureScan extends AbstractLBSActivity implements
		View.OnClickListener {
	private static final MyLogger   logger = MyLogger.getLogger("ActivityTreasureScan");

	/**
	 * Read from the CANSCAN extra; for in-store treasures false shows the vendor-list button
	 * instead of any scan button.
	 */
	private boolean                         mCanScan       = false;
	/**
	 * Walk-in state from the WALKIN extra, compared with ResultTreasureList.WALKINED in setButton;
	 * the walk-in receiver sets it to that value.
	 */
	private int                             mWalkined      = 0;
	/**
	 * Null when the "vendor" extra is absent; setCannotScanNotice then uses the treasure's own
	 * vendor name, and the receiver ignores every walk-in.
	 */
	private Vendor                          mVendor        = null;
	private ResultTreasureList.Treasure     mTreasure      = null;

	private TextView                        mScanType = null;
	private TextView						mScanTypeIndroduce = null;
	private TextView                        mButtonScan    = null;
	private TextView                        mButtonViewList = null;
	private TextView                        mButtonWhatisDS = null;
	/**
	 * Extra keys; TREASURE is also the key under which the UpdateTreasure broadcast carries the
	 * treasure ID.
	 */
	public final static String      TREASURE       = "treasure";
	public final static String      CANSCAN        = "canscan";
	public final static String      WALKIN         = "walkin";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Everything below reads mTreasure, so the launching intent is expected to supply this
		// extra.
		mTreasure = intent.getParcelableExtra(TREASURE);
		mCanScan = intent.getBooleanExtra(CANSCAN, false);
		mWalkined = intent.getIntExtra(WALKIN, 0);
		mVendor = intent.getParcelableExtra("vendor");
		setContentView(R.layout.activity_treasure_scan);
		mScanType = (TextView)findViewById(R.id.scantype);
		mScanTypeIndroduce = (TextView)findViewById(R.id.scantypeintroduce);
		mButtonScan = (TextView)findViewById(R.id.button_scan);
		mButtonScan.setOnClickListener(this);
		mButtonViewList = (TextView)findViewById(R.id.button_viewshoplist);
		mButtonViewList.setOnClickListener(this);
		mButtonWhatisDS = (TextView)findViewById(R.id.button_whatdaodiansao);
		mButtonWhatisDS.setOnClickListener(this);
		// Casual-scan treasures need no walk-in: the scan button is shown directly and only its
		// text depends on mEffective.
		if(mTreasure.mScanType == ResultTreasureList.Treasure.SCAN_TYPE_SUISHOU){//随手扫
			mScanType.setText(R.string.scansuishou);
			mScanTypeIndroduce.setText(mResources.getString(R.string.scaninsuishou, mTreasure.mBucks));
			updateScanButton();
			mButtonScan.setVisibility(View.VISIBLE);
			mButtonViewList.setVisibility(View.GONE);
			mButtonWhatisDS.setVisibility(View.GONE);
		}else{//到店扫
			mScanType.setText(R.string.scandaodian);
			// mCanScan only chooses between setButton and the notice; setButton still checks
			// mWalkined, so a true flag without a walk-in gives a grey, unclickable scan button
			// plus a dialog.
			if(mCanScan){//顾客已进店
				setButton();
			}else{//顾客未进店
				setCannotScanNotice();
				mButtonScan.setVisibility(View.GONE);
				mButtonViewList.setVisibility(View.VISIBLE);
				mButtonViewList.setText(R.string.viewvlist);
			}
			mButtonWhatisDS.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.trscb).setOnClickListener(mBackListener);

		TextView title = (TextView)findViewById(R.id.trsctitle);
		title.setText(mTreasure.mName);

		TextView des = (TextView)findViewById(R.id.trscdes);
		logger.v("des =  " + mTreasure.mDescription);
		des.setText(mTreasure.mDescription);

		ImageView pic = (ImageView)findViewById(R.id.trscpic);
		// Catching OutOfMemoryError lets the screen open without the picture when the bitmap
		// cannot be set.
		try{
			pic.setImageBitmap(mTreasure.mPhoto);
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixlevel.intent.action.UpdateWalkin");
		registerReceiver(mWalkinListener, new IntentFilter(filter));
	}

	/**
	 * 监听顾客进店广播消息，如果进入的是当前商户则更新扫描按钮，随后关闭本界面
	 */
	protected BroadcastReceiver mWalkinListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ixlevel.intent.action.UpdateWalkin")) {
				// A missing vendor_id gives -1, which is not expected to equal any vendor ID.
				int vid = intent.getIntExtra("vendor_id", -1);
				logger.v("onReceive intent action = " + action + "  vendorid = " + vid);
				if (mVendor != null && vid == mVendor.mID) {
					mWalkined = ResultTreasureList.WALKINED;
					setButton();
				}
				// finish runs for every UpdateWalkin broadcast, whether or not the vendor matched.
				finish();
			}
		}
	};

	protected View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			releaseTreasure();
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		if (mWalkinListener != null) {
			unregisterReceiver(mWalkinListener);
		}
		super.onDestroy();
	}

	/**
	 * Walked in: white, clickable scan button. Otherwise: grey, unclickable button and a dialog
	 * whose button opens ActivityHelp with index 1.
	 */
	private void setButton(){
		if (mWalkined == ResultTreasureList.WALKINED) {//客户进店了
			mScanTypeIndroduce.setText(R.string.scaninshop);
			mButtonScan.setVisibility(View.VISIBLE);
			mButtonViewList.setVisibility(View.GONE);
			mButtonScan.setTextColor(Color.WHITE);
			mButtonScan.setClickable(true);
			updateScanButton();
		} else {//客户未进店
			setCannotScanNotice();
			mButtonScan.setVisibility(View.VISIBLE);
			mButtonScan.setTextColor(Color.GRAY);
			mButtonScan.setClickable(false);
			mButtonViewList.setVisibility(View.GONE);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					Intent intent = new Intent(ActivityTreasureScan.this, ActivityHelp.class);
					intent.putExtra("index", 1);
					startActivity(intent);
				}
			};
			showMsgDialog(this, R.string.notscan, R.string.ruhedaodian, listener, null);
		}
	}
	
	private void updateScanButton() {// 根据有效扫描次数，调整按钮的显示文字
		// Once UNEFFECTIVE, the button text changes and a tap closes the screen instead of
		// launching the scanner (see onClick).
		if (mTreasure.mEffective == ResultTreasureList.Treasure.UNEFFECTIVE) {// 不能再扫描了 
			mButtonScan.setText(R.string.scantb);
			setScanedNotice();
		} else {
			mButtonScan.setText(R.string.scan);
		}
	}
	
	private void setCannotScanNotice(){
		String name, msg = null;
		if (mVendor != null) {
			name = mVendor.mName;
		} else {
			name = mTreasure.mVenderName;
		}
		
		// Reward type 1 puts the vendor name and buck count in the message, type 3 only the name;
		// any other type leaves msg null and the intro text is set to null.
		if(mTreasure.mRewardType == 1){
			msg = mResources.getString(R.string.scannotinshopbuck, name, mTreasure.mBucks);
		}else if(mTreasure.mRewardType == 3){
			msg = mResources.getString(R.string.scannotinshopprop, name);
		}
		mScanTypeIndroduce.setText(msg);
	}
	
	private void setScanedNotice(){
		String msg = null;
		String line1 = mResources.getString(R.string.daosaocheng);
		if(mTreasure.mRewardType == 1){
			msg = mResources.getString(R.string.scanokgetb, mTreasure.mBucks);
		}else if(mTreasure.mRewardType == 3){
			msg = mResources.getString(R.string.scanokgetp);
		}
		// Example: type 1 shows line1, a newline, then the bucks message; a type with no message
		// shows line1 alone.
		mScanTypeIndroduce.setText(msg == null ? line1 : line1 + "\n" + msg);
	}

	@Override
	protected void onSubGetResult(int action, byte[] data) {
		switch (action) {
		case Constants.ACTION_TYPE_SCAN_TREASURE:
			logger.v("action == " + action);
			onTreasureScanFinished(data);
			break;
		}
	}

	private void onTreasureScanFinished(byte[] data) {
		logger.v("onTreasureScanFinished");
		// Closes the loading dialog that scanTreasure opened, before any result dialog appears.
		showLoadingDialog(false, null);
		// A null body and an unparseable reply both show the same network-error dialog.
		if (data == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
		} else {
			ResultTreasureScan result = XMLParser.parseTreasureScanXML(new ByteArrayInputStream(data));
			if (result == null) {
				showMsgDialog(this, R.string.errormsg_network,R.string.confirm, null);
			} else {
				String propname = null;
				String bonusname = null;
				// Nothing is updated when returnResultOK rejects the result.
				if (returnResultOK(this, result)) {
					if (result.mCheckinProp != null) {
						propname = result.mCheckinProp.mName;
						mCouponContext.updateTaskList(result.mCheckinProp.mID);
						// The bonus is only read when a prop came back as well.
						if (result.mCheckinBonus != null) {
							bonusname = result.mCheckinBonus.mName;
							mCouponContext.updateMyBonus(result.mCheckinBonus);
						}
					}

					mCouponContext.updateTreasureStatus(mTreasure.mID);

					String msg;
					// The success message appears only when a profile came back; the treasure
					// below is marked used either way.
					if (result.mProfile != null) {
						msg = mCouponContext.updateInfo(result.mProfile,null, propname, bonusname, result.mLevelUpTask, null, false);
						popSpecialBonusMsg(null, propname, bonusname, true);
						msg = "扫描成功!\n" + msg;
						if (result.mSpecialTask != null) {
							msg += "得到了特殊红包\"" + result.mSpecialTask.mName + "\"";
							mCouponContext.updateTasks(result.mSpecialTask);
						}
						showMsg(msg, null);
					}
					
					// Marking it used locally makes a later scan tap close the screen; the
					// broadcast lets other screens refresh this treasure by ID.
					mTreasure.mEffective = ResultTreasureList.Treasure.UNEFFECTIVE;
					updateScanButton();
					mButtonWhatisDS.setVisibility(View.GONE);
					setScanedNotice();
					
					Intent intent = new Intent("com.ixlevel.intent.action.UpdateTreasure");
					intent.putExtra(TREASURE, mTreasure.mID);
					sendBroadcast(intent);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; other keys go to the superclass.
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			releaseTreasure();
			ActivityTreasureScan.this.finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	private void releaseTreasure(){
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_whatdaodiansao:{
			Intent intent = new Intent(this, ActivityHelp.class);
			startActivity(intent);
			break;
		}
		case R.id.button_scan:{
			if(mTreasure.mEffective == ResultTreasureList.Treasure.UNEFFECTIVE){
				releaseTreasure();
				ActivityTreasureScan.this.finish();
			}else{
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.putExtra("barcode", mTreasure.mBarcode);
				// The request code is matched in onActivityResult; the expected barcode travels to
				// the scanner in the "barcode" extra.
				startActivityForResult(intent, Constants.REQUEST_CODE_SCAN);
			}
			break;
		}
		case R.id.button_viewshoplist:{
			Intent intent = new Intent(this, ActivityVendorList.class);
			intent.putExtra("listtype", ActivityVendorList.TYPE_TREASURE_VENDORLIST);
			intent.putExtra("treasure_id", mTreasure.mID);
			startActivity(intent);
			break;
		}
		default:break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.v("onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case Constants.REQUEST_CODE_SCAN:
			// A cancelled scan or a missing data intent sends nothing.
			if(resultCode == RESULT_OK){
				if(data != null){//掉起摄像头扫描成功
					scanTreasure(data.getStringExtra("barcode"));
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void scanTreasure(String result){
		// Uri.encode escapes the scanned text so characters such as & or = cannot break the query
		// string.
		String url = Constants.HOST + "u_scantreasure.do?" + Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam() + "&barcode=" + Uri.encode(result) + "&treasure_id=" + mTreasure.mID;
		// Only in-store scans add vendor_id, and this reads mVendor directly, so those treasures
		// expect the "vendor" extra.
		if(mTreasure.mScanType == ResultTreasureList.Treasure.SCAN_TYPE_DAODIAN){//到店扫
			url += "&vendor_id=" + mVendor.mID;//商户id
		}
		mNetWorker.scanTreasure(url);
		showLoadingDialog(true, mResources.getString(R.string.verifyscan));
	}
}
