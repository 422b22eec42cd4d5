/*
 * Shows one coupon's name, description and time, read from intent extras, and lets the user claim
 * it. For offer type 10 the claim first sends a check request with mobile number 0 and
 * action=check. Other offer types ask for a phone number in a dialog and send that number instead.
 * Both requests reply through ACTION_TYPE_GET_COUPON to onGetCouponFinished. That method reopens
 * the phone dialog when the server returns RETURN_CODE_WALKINEDCOUPON_OK, so a check can lead to a
 * second request with a real number.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class CouponDetailActivity extends AbstractLBSActivity implements
		View.OnClickListener {
	private static final MyLogger logger = MyLogger
			.getLogger("VendorMainPageActivity");
	/**
	 * Intent extra keys read in onCreate; a caller must put its values under these keys.
	 */
	public static final String COUPON_NAME = "couponname";
	public static final String COUPON_DES = "coupondes";
	public static final String COUPON_TIME = "coupontime";
	public static final String OFFER_TYPE = "offertype";
	public static final String COUPON_ID = "couponid";
	/**
	 * Both values stay -1 when the launching intent lacks the extra.
	 */
	private int mCouponID = -1;
	private int mOfferType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_detail);

		findViewById(R.id.coupondeb).setOnClickListener(mBackListener);
		Intent intent = getIntent();
		TextView name = (TextView) findViewById(R.id.detailcname);
		String sname = intent.getStringExtra(COUPON_NAME);
		name.setText(sname);
		TextView des = (TextView) findViewById(R.id.detailcdes);
		des.setText(intent.getStringExtra(COUPON_DES));
		TextView time = (TextView) findViewById(R.id.detailctime);
		String st = intent.getStringExtra(COUPON_TIME);

		// The time row is hidden when the extra is missing or empty.
		if (st != null && st.length() > 0) {
			time.setText(st);
		} else {
			time.setVisibility(View.GONE);
		}
		mOfferType = intent.getIntExtra(OFFER_TYPE, -1);
		mCouponID = intent.getIntExtra(COUPON_ID, -1);
		View get = findViewById(R.id.button_c_gcoupon);
		TextView otitle = (TextView) findViewById(R.id.offername);
		// Offer type 2 gets no claim button and no send indicator, and a different title; any
		// other type wires the button to onClick.
		if (mOfferType == 2) {
			get.setVisibility(View.GONE);
			findViewById(R.id.sendindica).setVisibility(View.GONE);
			otitle.setText(R.string.dazhedetail);
		} else {
			get.setOnClickListener(this);
		}

	}

	@Override
	protected void onSubGetResult(int action, byte[] data) {
		switch (action) {
		case Constants.ACTION_TYPE_GET_COUPON: {
			logger.v("action = " + action);
			onGetCouponFinished(data);
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.button_c_gcoupon: {
			// For type 10 the request carries mobile_number=0 and action=check. The server's reply
			// code then decides whether the phone dialog opens.
			if (mOfferType == 10) {
				showLoadingDialog(true,
						mResources.getString(R.string.gettingcoupon));
				String url = Constants.HOST + "u_getcoupon.do?"
						+ mNetWorker.getRequestParam() + "&"
						+ Util.getCommonParam(CouponDetailActivity.this)
						+ "&coupon_id=" + mCouponID + "&mobile_number=" + 0
						+ "&action=" + "check";
				mNetWorker.getCoupon(url);
			} else {
				getCouponInOffer();
			}
			break;
		}
		}
	}

	/**
	 * The number field is prefilled with the profile's mobile number, else the device number from
	 * mNetWorker, else left empty.
	 */
	public void getCouponInOffer() {
		View v = mInflater.inflate(R.layout.dialog_input_phonenumber, null);
		final EditText phonenum = (EditText) v.findViewById(R.id.phonenumber);
		Person p = Person.getPersonInstance();
		if (p.mProfile.mMobileNumber != null) {
			phonenum.setText(p.mProfile.mMobileNumber);
		} else {
			String localNo = mNetWorker.getPhoneNum();
			if (localNo != null) {
				phonenum.setText(localNo);
			}
		}

		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read only when OK is pressed and then validated by the overload
				// below.
				getCouponInOffer(phonenum.getText().toString());
			}
		};

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		};

		new AlertDialog.Builder(this).setTitle(R.string.inputnumber)
				.setView(v).setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, cancel).show();
	}

	/**
	 * Null input and input that Util.isPhoneNumber rejects each show a message, and no request is
	 * sent.
	 */
	public void getCouponInOffer(String number) {
		if (number == null) {
			showMsgDialog(this, R.string.phonenotnull, R.string.confirm, null);
			return;
		}
		if (!Util.isPhoneNumber(number)) {
			showMsgDialog(this, R.string.invalidphone, R.string.confirm, null);
			return;
		}
		showLoadingDialog(true, mResources.getString(R.string.gettingcoupon));
		// Unlike the type 10 check, this URL has no action parameter and carries the entered
		// number.
		String url = Constants.HOST + "u_getcoupon.do?"
				+ mNetWorker.getRequestParam() + "&"
				+ Util.getCommonParam(this) + "&coupon_id=" + mCouponID
				+ "&mobile_number=" + number;
		mNetWorker.getCoupon(url);
	}

	private void onGetCouponFinished(byte[] data) {
		logger.v("onGetCouponFinished");
		// The loading dialog is closed first so it never stays open after any outcome below.
		showLoadingDialog(false, null);
		if (data == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					null);
			return;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Result r = XMLParser.parseCommonXML(bais);
		if (r == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					null);
			return;
		}

		// Three outcomes are handled: accepted shows success, RETURN_CODE_NOTWALKINED_GETCOUPON
		// shows its own message, and RETURN_CODE_WALKINEDCOUPON_OK opens the phone dialog. Any
		// other rejected code gets nothing further here.
		if (returnResultOK(this, r)) {
			showMsgDialog(this, R.string.getcoupon_ok, R.string.confirm, null);

		} else if (r.mRC == Constants.RETURN_CODE_NOTWALKINED_GETCOUPON) {
			showMsgDialog(this, R.string.notwalkinedcoupon, R.string.confirm,
					null);
		} else if (r.mRC == Constants.RETURN_CODE_WALKINEDCOUPON_OK) {
			getCouponInOffer();
		}

	}
}
