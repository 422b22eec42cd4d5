/*
 * Shows the vendor description text from the VENDOR_DES extra, with a back control. Network
 * results arrive through onSubGetResult, which passes only ACTION_TYPE_GET_COUPON results on to
 * onGetCouponFinished.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;

/**
 * 展示商户介绍
 */
public class ActivityVendorIntroduce extends AbstractLBSActivity {
	private static final MyLogger logger = MyLogger.getLogger("ActivityVendorIntroduce");
	
	/**
	 * Key of the intent extra holding the description string shown in the vendordes view.
	 */
	public final static  String VENDOR_DES = "vendordes";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vendor_des);
		findViewById(R.id.vendeb).setOnClickListener(mBackListener);
		
		Intent intent = getIntent();
		TextView des = (TextView) findViewById(R.id.vendordes);
		des.setText(intent.getStringExtra(VENDOR_DES));
	}
	
	/**
	 * 处理网络执行完的结果
	 */
	@Override
	protected void onSubGetResult(int action, byte[] data) {
		// Every action other than ACTION_TYPE_GET_COUPON falls to default and is ignored.
		switch (action) {
		case Constants.ACTION_TYPE_GET_COUPON:
			logger.v("action = " + action);
			onGetCouponFinished(data);
			break;
		default:
			break;
		}
	}
	
	//网络获取优惠券完成，处理获取结果
	private void onGetCouponFinished(byte[] data){
		
	}
}
