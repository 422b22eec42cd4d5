/*
 * Shows a help screen. It inflates a shared help layout and appends one help page, chosen by the
 * integer extra stored under HELPINDEX.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ActivityHelp extends AbstractLBSActivity {
    public static final String HELPINDEX = "index";
    private static final MyLogger logger = MyLogger.getLogger("ActivityHelp");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.activity_help, null);

        int index = getIntent().getIntExtra(HELPINDEX, 0);
        logger.v("index = " + index);
        // Index 0 adds the scan page, and it is also the value used when the extra is absent.
        // Index 1 adds the qiandao page. Any other value leaves only the bare help layout.
        switch (index) {
        case 0:
            layout.addView(mInflater.inflate(R.layout.viewhelpscan, null));
            break;

        case 1:
            layout.addView(mInflater.inflate(R.layout.viewhelpqiandao, null));
            break;

        default:
            break;
        }

        setContentView(layout);
        // The back button closes the screen through the inherited mBackListener.
        findViewById(R.id.daodianhb).setOnClickListener(mBackListener);
    }

    @Override
    protected void onSubGetResult(int action, byte[] bs) {
    }

}
