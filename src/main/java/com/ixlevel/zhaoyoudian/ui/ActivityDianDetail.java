/*
 * Shows one comment in full. The time and text arrive as string extras under DIANPING_TIME and
 * DIANPING_TEXT, which ActivityDianPingList sets for comments longer than
 * Constants.DIANPINGCHANGDU. The back view uses the inherited mBackListener.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ActivityDianDetail extends AbstractLBSActivity{

    private static final MyLogger logger = MyLogger
    .getLogger("ActivityDianPingMain");
    
	public static final String DIANPING_TIME = "dianpingtime";

	public static final String DIANPING_TEXT = "dianpingtext";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dianping_detail);
        findViewById(R.id.diandetb).setOnClickListener(mBackListener);
        Intent intent = getIntent();
        final TextView time =(TextView) findViewById(R.id.dianpingtime);
        time.setText(intent.getStringExtra(DIANPING_TIME));
        final TextView text = (TextView) findViewById(R.id.dianpingtext);
        text.setText(intent.getStringExtra(DIANPING_TEXT));
        

        
    }
    
    
	/**
	 * No request is made here, so there are no replies to handle.
	 */
	@Override
	protected void onSubGetResult(int action, byte[] bs) {

	}
      
}
