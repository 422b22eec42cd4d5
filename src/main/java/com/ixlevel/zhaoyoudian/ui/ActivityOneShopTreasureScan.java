/*
 * Shows a grid of treasures for the one vendor passed in the "vendor" parcelable extra. onCreate
 * requests that vendor's treasure list over the network. The reply comes back through
 * onSubGetResult, is parsed from XML and is fed into a ShowItemListAdapter. Tapping a tile opens
 * ActivityTreasureScan for it. When that screen returns OK, or when an UpdateTreasure broadcast
 * arrives, the matching treasure is marked uneffective in place. Any UpdateWalkin broadcast closes
 * the screen, and it first records the walk-in state if its vendor_id matches this vendor.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.ShowItemListAdapter;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ActivityOneShopTreasureScan extends AbstractLBSActivity implements
        AdapterView.OnItemClickListener {
    private static final MyLogger logger = MyLogger
            .getLogger("ActivityOneShopTreasureScan");

    /**
     * Raw bytes of the last successful treasure-list reply, held in a static field so they outlive
     * this activity instance.
     */
    private static byte[] mCacheBs = null;
    /**
     * Static, so it holds the vendor id of the most recently created instance rather than of this
     * one.
     */
    private static int mVId = -1;

    private Vendor mVendor = null;

    private GridView mTreasureGrid = null;
    private ShowItemListAdapter mAdapterTreasure = null;
    private boolean needReloadTreasure = true;
    View mLoadingTreasure = null;

    /**
     * Walk-in state forwarded to ActivityTreasureScan. It starts at 0, is overwritten by the
     * server result, and is set to WALKINED by an UpdateWalkin broadcast for this vendor.
     */
    private int mWalkined = 0;

    /**
     * The adapter is still null until the list has loaded, hence the check before release.
     */
    protected View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapterTreasure != null) {
                mAdapterTreasure.release();
            }
            finish();
        }
    };

    protected BroadcastReceiver mStatureListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ixlevel.intent.action.UpdateWalkin")) {
                int vid = intent.getIntExtra("vendor_id", -1);
                logger.v("onReceive intent action = " + action + "  vendorid = "
                        + vid);
                // mVendor is assigned in onCreate before the receiver is registered.
                if (vid == mVendor.mID) {
                    mWalkined = ResultTreasureList.WALKINED;
                }
                // The screen closes on every UpdateWalkin broadcast, not only on those for this
                // vendor.
                finish();
            } else if (action.equals("com.ixlevel.intent.action.UpdateTreasure")) {
                int tid = intent.getIntExtra("treasure", -1);
                // This mutates the Treasure object held by the adapter; the grid is not explicitly
                // refreshed here.
                ResultTreasureList.Treasure t = (ResultTreasureList.Treasure) mAdapterTreasure.getItemById(tid);
                if (t != null) {
                    t.mEffective = ResultTreasureList.Treasure.UNEFFECTIVE;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure_oneshop);
        findViewById(R.id.troneb).setOnClickListener(mBackListener);
        // Required extra, since the next line dereferences it.
        mVendor = getIntent().getParcelableExtra("vendor");
        logger.v("mVendorId = " + mVendor.mID);
        mTreasureGrid = (GridView) findViewById(R.id.gridoneshoptreasure);
        mTreasureGrid.setOnItemClickListener(this);
        mLoadingTreasure = findViewById(R.id.progress_load_oneshoptreasure);
        loadTreasureOneShop();
        mVId = mVendor.mID;
        IntentFilter f = new IntentFilter();
        f.addAction("com.ixlevel.intent.action.UpdateWalkin");
        // UpdateTreasure (sent by ActivityTreasureScan after a scan) marks the scanned tile.
        f.addAction("com.ixlevel.intent.action.UpdateTreasure");
        // The receiver is unregistered in onDestroy.
        registerReceiver(mStatureListener, new IntentFilter(f));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is consumed here; every other key goes to the superclass.
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mAdapterTreasure != null) {
                mAdapterTreasure.release();
            }
            finish();
            break;

        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        if (mStatureListener != null) {
            unregisterReceiver(mStatureListener);
        }
        // Release can run twice, because the back paths also release before calling finish.
        if (mAdapterTreasure != null) {
            mAdapterTreasure.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long itemId) {
        // The tapped tile's tag is cast to Treasure and sent with canscan=true, the current
        // walk-in state and the vendor. The request code routes the answer to onActivityResult.
        int id = parent.getId();
        switch (id) {
        case R.id.gridoneshoptreasure:
            Object o = view.getTag();
            Intent i = new Intent(this, ActivityTreasureScan.class);
            i.putExtra("treasure", (ResultTreasureList.Treasure) o);
            i.putExtra("canscan", true);
            i.putExtra("walkin", mWalkined);
            i.putExtra("vendor", mVendor);
            startActivityForResult(i, Constants.REQUEST_CODE_UPDATE_TREASURE);
            break;

        default:
            break;
        }
    }

    private void loadTreasureOneShop() {
        // If the check fails, nothing is requested, so onGetTreasureListOneShopFinished never runs
        // and the loading view is never hidden.
        if (checkNetWorkOK(null)) {
            // Common params, then the networker's request params, then vendor_id, all appended to
            // HOST plus the endpoint path.
            String url = Constants.HOST + "u_vendortreasurelist.do?"
                    + Util.getCommonParam(this) + "&"
                    + mNetWorker.getRequestParam() + "&vendor_id="
                    + mVendor.mID;
            mNetWorker.getTreasureListOneShop(url);
        }
    }

    @Override
    protected void onSubGetResult(int action, byte[] bs) {
        if (action == Constants.ACTION_TYPE_GET_TREASURE_LIST_ONESHOP) {
            logger.v("action = " + action);
            onGetTreasureListOneShopFinished(bs);
        }
    }

    private void onGetTreasureListOneShopFinished(byte[] bs) {
        logger.v("onGetAllTreasureFinished");
        // The loader is hidden before the outcome is checked, so it disappears on both success and
        // failure.
        mLoadingTreasure.setVisibility(View.GONE);
        // A null reply and an unparsable reply both show the same network-error dialog.
        if (bs == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
        } else {
            ResultTreasureList r = XMLParser.parseTreasureListXML(new ByteArrayInputStream(bs));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                        null);
            } else if (returnResultOK(this, r)) {
                mWalkined = r.mWalkined;
                needReloadTreasure = false;
                // The Treasure entries are copied into a ResultShowItem list because that is the
                // type the adapter is built from.
                ArrayList<ResultShowItem> list = new ArrayList<ResultShowItem>();
                for (int i = 0; i < r.mTreasureList.size(); i++) {
                    list.add(r.mTreasureList.get(i));
                }
                mAdapterTreasure = new ShowItemListAdapter(this, ShowItemListAdapter.TYPE_TREASURE_ALL, list);
                mTreasureGrid.setAdapter(mAdapterTreasure);
                // The adapter is created and started only after a successful reply, so the click
                // and update paths depend on it existing.
                mAdapterTreasure.startLoad();
                mCacheBs = bs;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.v("onActivityResult resultCode = " + resultCode
                + " requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case Constants.REQUEST_CODE_UPDATE_TREASURE:
            // scan treasure from detail
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing extra yields -1, which is passed on to getItemById.
                    int tid = data.getIntExtra("treasure", -1);
                    ResultTreasureList.Treasure t = (ResultTreasureList.Treasure) mAdapterTreasure.getItemById(tid);
                    if (t != null) {
                        t.mEffective = ResultTreasureList.Treasure.UNEFFECTIVE;
                    }
                }
            }
            break;
        default:
            break;
        }
    }

}
