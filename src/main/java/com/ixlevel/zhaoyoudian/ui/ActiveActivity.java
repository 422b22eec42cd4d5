/*
 * Lets the user activate an account by phone number. The number is checked, stored on the shared
 * Person singleton and sent to the server through mNetWorker. The reply comes back through
 * onSubGetResult, which routes it by action type to onActivePhoneNumFinish or onActiveFinish. Two
 * layouts share the screen, a start layout and a number-input layout, and the back image, the Back
 * key and the dialogs either switch between them or leave. When the intent carries FROM_REGIST
 * under FROMWHERE, leaving opens CouponMainActivity with show_acount_config set instead of only
 * finishing.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class ActiveActivity extends AbstractLBSActivity implements View.OnClickListener{

	private static final MyLogger logger = MyLogger.getLogger("ActiveActivity"); 
	/**
	 * Intent extra key read in init. ActivityBindSina puts FROM_REGIST under the same literal
	 * string.
	 */
	public static final String FROMWHERE = "fromwhere";
	public static final int FROM_REGIST = 0;
	View mActiveButton = null;
	View mActiveSendPhoneNO = null;
	ImageView activeback;
	private View mActiveLayout = null;
	private View mActiveInputNOLayout = null;
	/**
	 * Stays -1 when the extra is absent, and the code only ever compares it with FROM_REGIST.
	 */
	public int mCurrentFromWhere = -1;

	EditText mInputPhoneNum = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_activity);
		init();
	}

	void init(){
		mCurrentFromWhere =  getIntent().getIntExtra(FROMWHERE, -1);
		mActiveButton = findViewById(R.id.button_active);
		mActiveButton.setOnClickListener(this);
		mActiveLayout = findViewById(R.id.active_layout);
		mActiveInputNOLayout = findViewById(R.id.active_inputno_layout);
		mActiveSendPhoneNO = findViewById(R.id.button_sendphoneno);
		mActiveSendPhoneNO.setOnClickListener(this);

		findViewById(R.id.button_later).setOnClickListener(this);
		mInputPhoneNum =  (EditText)findViewById(R.id.phonenum_input);

		activeback = (ImageView)findViewById(R.id.active_back);
		activeback.setOnClickListener(this);
		// In the registration flow the back image becomes a skip image, and its click opens the
		// main screen instead of switching layouts.
		if(mCurrentFromWhere == FROM_REGIST){
			activeback.setImageResource(R.drawable.selector_tiaoguo);
		}
	}

	@Override
	protected void onSubGetResult(int action, byte[] bs) {

		// Replies with any other action type are ignored.
		switch(action){
		case Constants.ACTION_TYPE_ACTIVE_PHONENUM:
			logger.v("action = "+action);
			onActivePhoneNumFinish(bs);
			break;
		case Constants.ACTION_TYPE_CLEAR_ACTIVE:
			logger.v("action = "+action);
			onActiveFinish(bs);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.active_back:
			// From registration this always leaves for the main screen, whichever layout is
			// showing.
			if(mCurrentFromWhere == FROM_REGIST){
				Intent intent =  new Intent( ActiveActivity.this,
						CouponMainActivity.class);
				intent.putExtra("show_acount_config", true);
				startActivity(intent);
				finish();
			} else {
				// Outside registration, back on the start layout closes the screen, while back on
				// the input layout returns to the start layout.
				if(mActiveLayout.getVisibility()==View.VISIBLE){
					finish();
				} else {
					mActiveLayout.setVisibility(View.VISIBLE);
					mActiveInputNOLayout.setVisibility(View.GONE);
				}
			}

			break;
		case R.id.button_active:
				mActiveLayout.setVisibility(View.GONE);
				mActiveInputNOLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.button_sendphoneno:
			sendPhoneNumber();

			break;
		case R.id.button_later:
			// "Later" finishes in every case; only the registration flow opens the main screen
			// first.
			if(mCurrentFromWhere == FROM_REGIST){
				Intent intent =  new Intent( ActiveActivity.this,
						CouponMainActivity.class);
				intent.putExtra("show_acount_config", true);
				startActivity(intent);
			} 
			finish();
			break;

		}
	}

	/**
	 * The number is stored in the profile before the request goes out, so it is kept even if the
	 * request fails. The URL is the common params, then mobile_number, then the networker's
	 * request params. The loading dialog stays up until onActivePhoneNumFinish hides it. An input
	 * that Util.isPhoneNumber rejects only shows the invalid-phone message.
	 */
	private void sendPhoneNumber(){

		String mPhoneNumber = mInputPhoneNum.getText().toString();

		if(Util.isPhoneNumber(mPhoneNumber)){
			Person.getPersonInstance().mProfile.mMobileNumber = mPhoneNumber;
			String url = Constants.HOST+"u_sendactivationcode.do?"
					+Util.getCommonParam(this)
					+"&"+"mobile_number"+"="+mPhoneNumber
					+"&"+mNetWorker.getRequestParam();
			mNetWorker.activePhoneNumber(url);
			showLoadingDialog(true, mResources.getString(R.string.sendingphonenum));
		} else {
			showMsgDialog(ActiveActivity.this, R.string.invalidphone,R.string.confirm, null);
		}

	}

	private void clearActive(){

		String url = Constants.HOST + "u_resetactivation.do?"
				+Util.getCommonParam(this)
				+"&"+"account"+"="+Person.getPersonInstance().mAcount
				+"&"+mNetWorker.getRequestParam();

		mNetWorker.clearActive(url);
		showLoadingDialog(true, mResources.getString(R.string.clearactive));
	}

	/**
	 * Handles the send-number reply. The loading dialog is hidden first, and a null body or one
	 * that does not parse is reported as a network error. RETURN_CODE_OK marks the person
	 * ACTIVE_ING. The two limit codes each get their own message, and any other code gets the
	 * generic failure.
	 */
	void onActivePhoneNumFinish(byte[] bs){

		showLoadingDialog(false, null);
		if(bs == null ){
			showMsgDialog(ActiveActivity.this, R.string.errormsg_network,R.string.confirm, null);
			return;
		}

		// The string is built only for the log line.
		String result = new String(bs);
		logger.v("onActivePhoneNumFinish =========" +result);

		ByteArrayInputStream in = new ByteArrayInputStream(bs);
		Result r = XMLParser.parseClearActiveXML(in);

		if(r == null){
			showMsgDialog(ActiveActivity.this, R.string.errormsg_network,R.string.confirm, null);
			return;

		}
		if(r.mRC == Constants.RETURN_CODE_OK){
			Person.getPersonInstance().mActiveStatus = Person.ACTIVE_ING;
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// RESULT_OK is set before finish, so a caller that started this screen for a
					// result sees success.
					setResult(RESULT_OK);
					if(mCurrentFromWhere == FROM_REGIST){
						Intent intent =  new Intent( ActiveActivity.this,
								CouponMainActivity.class);
						intent.putExtra("show_acount_config", true);
						startActivity(intent);
					} 
					finish();
				}
			};
			showMsgDialog(ActiveActivity.this, R.string.activeok,R.string.confirm, onClick);
			
			return;
		}
		
		if(r.mRC == Constants.RETURN_CODE_GETCODE_MAXTIME){
			//您已超过最大激活次数
			showMsgDialog(ActiveActivity.this, R.string.activefailmax,R.string.confirm, null);
			return;
		}
		
		if(r.mRC == Constants.RETURN_CODE_GETCODE_DUP){
			//在限定时间内已超过最大激活次数
			showMsgDialog(ActiveActivity.this, R.string.activefailtimer,R.string.confirm, null);
			return;
		}

		showMsgDialog(ActiveActivity.this, R.string.activefail,R.string.confirm, null);
	}

	/**
	 * Handles the reset reply. Only RETURN_CODE_OK goes on to startActive; a null or unparsable
	 * body shows the network error, and other codes show the failure message.
	 */
	void onActiveFinish(byte[] bs) {
		showLoadingDialog(false, null);
		if(bs == null ){
			showMsgDialog(ActiveActivity.this, R.string.errormsg_network,R.string.confirm, null);
			return;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(bs);
		Result r = XMLParser.parseClearActiveXML(in);

		if(r == null){
			showMsgDialog(ActiveActivity.this, R.string.errormsg_network,R.string.confirm, null);

		} else {
			if (r.mRC == Constants.RETURN_CODE_OK) {
				startActive();
			}  else {
				showMsgDialog(ActiveActivity.this, R.string.activefail,R.string.confirm, null);

			}
		}
	}

	/**
	 * Sends the activation SMS, whose body is "9a" followed by the account: account 123 gives
	 * "9a123". When getMNC returns null no SMS is sent. Even then the status still becomes
	 * ACTIVE_ING, the verify check starts and the input layout is shown.
	 */
	void startActive(){
		logger.v("startActive");
		mNetWorker.getPhoneNum();
		String phoneno = null;
		SmsManager sms = SmsManager.getDefault();


		String msg = "9a"+Person.getPersonInstance().mAcount;
		
		// choose the activation SMS number by the operator's MNC
		String type = mNetWorker.getMNC();
		if(type != null){

			// An MNC of "02" or "00" picks the first number; any other non-null MNC picks the
			// second.
			if(type.equals("02") || type.equals("00")){
				phoneno = "10600000000002";
			} else {
				phoneno = "10600000000001";
			}
		}
		
		logger.v("phoneno = "+phoneno+"   msg = "+msg);
		if(phoneno != null)
			sms.sendTextMessage(phoneno,  null, msg, null,null);

		Person.getPersonInstance().mActiveStatus = Person.ACTIVE_ING;
		mIxleVelBucker.startCheckVerifyProcess();
		mActiveLayout.setVisibility(View.GONE);
		mActiveInputNOLayout.setVisibility(View.VISIBLE);
	}

	private static final int DIALOG_ID_ACTIVE = 0;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == DIALOG_ID_ACTIVE){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setMessage(R.string.msg_active);
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent =  new Intent( ActiveActivity.this,
							CouponMainActivity.class);
					intent.putExtra("show_acount_config", true);
					startActivity(intent);
					finish();
				}
			};

			adb.setPositiveButton(R.string.confirm, onClick);
			dialog = adb.create();

		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.v("onKeyDown code = "+keyCode);
		boolean ret = true;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(mActiveLayout.getVisibility()==View.VISIBLE){
				onClick(activeback);
			} else {
				mActiveLayout.setVisibility(View.VISIBLE);
				mActiveInputNOLayout.setVisibility(View.GONE);
				
				if(mCurrentFromWhere == FROM_REGIST){
					activeback.setVisibility(View.GONE);
				}
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
