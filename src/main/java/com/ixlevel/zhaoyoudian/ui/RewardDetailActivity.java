/*
 * Shows one reward gift's photo, name and description. onCreate removes the title bar, sets the
 * layout and calls init, which fills the views from the Gift parcel in the launching intent. No
 * network reply is handled, and the exchange button gets no listener.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class RewardDetailActivity extends AbstractLBSActivity {

	private static final MyLogger logger = MyLogger.getLogger("RewardDetailActivity");

	/*---显示数据用*/
	ImageView mPhoto = null;
	TextView mName = null;
	TextView mIntroduce = null;
	Button mExchange = null;

	/*-------------------------------------------------------------------------------*
	 * ---- override methods
	 *-------------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.reward_detail_activity);
		init();
	}

	private void init() {
		mPhoto = (ImageView) this.findViewById(R.id.rewardphoto);
		mName = (TextView) this.findViewById(R.id.rewardname);
		mIntroduce = (TextView) this.findViewById(R.id.rewardintro);
		mExchange = (Button) this.findViewById(R.id.button_exchange);

		Intent intent = getIntent();
		// The caller must always put a ResultGiftList.Gift under the "gift" extra, because init
		// reads its fields immediately.
		ResultGiftList.Gift g = (ResultGiftList.Gift) intent.getParcelableExtra("gift");
		mPhoto.setImageBitmap(g.mPhoto);
		mName.setText(g.mName);
		mIntroduce.setText(g.mDescription);
	}

	/*-------------------------------------------------------------------------------*
	 * ---- implement methods
	 *-------------------------------------------------------------------------------*/
	@Override
	protected void onSubGetResult(int action, byte[] data) {
	}
}
