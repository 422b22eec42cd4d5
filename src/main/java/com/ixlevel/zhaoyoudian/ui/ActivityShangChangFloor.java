/*
 * Lists the floors of one vendor, given by the "vendor_id" extra, and also sends a check-in for
 * that vendor when the screen opens. Both requests go through mNetWorker, and their replies return
 * via onSubGetResult, dispatched by action type. The floor reply feeds FloorAdapter. The check-in
 * reply updates the medal and profile data in mCouponContext and shows the returned message.
 * Tapping a floor opens ActivityShowVendorList for that floor.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultCheckIn;
import com.ixlevel.zhaoyoudian.control.ResultSMFloorList;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class ActivityShangChangFloor extends AbstractLBSActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final MyLogger logger = MyLogger
            .getLogger("ActivityShangChangFloor");

    private ListView mFloorList = null;
    private FloorAdapter mFloorAdapter = null;
    /**
     * Stays -1 when the extra is missing and is still sent in both request URLs.
     */
    private int mVendorId = -1;

    private View mLoadingView = null;

	private String mVendorName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floor_list);
        mFloorList = (ListView) findViewById(R.id.floorlist);
        mFloorList.setOnItemClickListener(this);
        findViewById(R.id.floorback).setOnClickListener(mBackListener);

        mLoadingView = findViewById(R.id.progress_load_floorlist);

        mVendorId = getIntent().getIntExtra("vendor_id", -1);
        TextView title = (TextView) findViewById(R.id.scname);
        mVendorName = getIntent().getStringExtra("name");
        // A null or empty name keeps the title from the layout.
        if (mVendorName != null && mVendorName.length() > 0) {
            title.setText(mVendorName);
        }
        // Both requests are asynchronous, so their replies may arrive in either order.
        getSmFloor();
        checkinOneDistrict();
    }

    public void checkinOneDistrict() {
        // The check-in is skipped without network, whereas getSmFloor sends its request without
        // this check.
        if (checkNetWorkOK(null)) {
            // The vendor id travels as index_id here but as vendor_id in the floor request.
            String url = Constants.HOST + "u_checkin.do?"
                    + "index_id=" + mVendorId + "&"
                    + Util.getCommonParam(this) + "&"
                    + mNetWorker.getRequestParam();
            mNetWorker.checkin(url);
        }
    }

    private void getSmFloor() {
        // The floor loader is hidden again in onGetSMFloorFinished.
        mLoadingView.setVisibility(View.VISIBLE);
        String url = Constants.HOST + "u_showsmfloors.do?"
                + Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam() + "&"
                + "vendor_id" + "=" + mVendorId;
        mNetWorker.getSMFloor(url);
    }

    @Override
    protected void onSubGetResult(int action, byte[] bs) {
        switch (action) {
        case Constants.ACTION_TYPE_CHECKIN:
            onCheckinFinished(bs);
            break;
            
        case Constants.ACTION_TYPE_GET_SMFLOOR:
            onGetSMFloorFinished(bs);
            break;

        default:
            break;
        }
    }

    private void onCheckinFinished(byte[] bs) {
        logger.v("onCheckinFinished");
        // A null or failed check-in reply is dropped silently, with no dialog, unlike the floor
        // reply.
        if (bs != null) {
            ResultCheckIn r = XMLParser.parseCheckInXML(new ByteArrayInputStream(bs));
            if (r != null && returnResultOK(this, r)) {
                logger.v("onCheckinFinished checkinid = "
                        + r.mCheckinVendorID);
                String medalname = null;
                // A medal is optional. When present, its name goes into the message and the medal
                // is stored.
                if (r.mCheckinMedal != null) {
                    medalname = r.mCheckinMedal.mName;
                    mCouponContext.updateMyMedal(r.mCheckinMedal);
                }
                // updateInfo returns the text that showMsg then displays.
                String msg = mCouponContext.updateInfo(r.mProfile, medalname, null,
                        null, r.mLevelUpTask, null, false);
                showMsg(msg, null);
            }
        }
    }

    private void onGetSMFloorFinished(byte[] bs) {
        mLoadingView.setVisibility(View.GONE);
        if (bs == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
                    null);
        } else {
            ResultSMFloorList r = XMLParser
                    .parseSMFloorXML(new ByteArrayInputStream(bs));
            // A null reply and an unparsable reply share the network-error dialog.
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            } else if (returnResultOK(this, r)) {
                mFloorAdapter = new FloorAdapter(this, r);
                mFloorList.setAdapter(mFloorAdapter);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The tag is the Floor that getView stores on each row.
        ResultSMFloorList.Floor f = (ResultSMFloorList.Floor) view.getTag();
        Intent i = new Intent(this, ActivityShowVendorList.class);
        i.putExtra("listtype", ActivityShowVendorList.LIST_TYPE_SHANGCHANG);
        i.putExtra("floorvalue", f.mValue);
        i.putExtra("vendor_id", mVendorId);
        i.putExtra("overground", f.mOverGround);
        if (mVendorName != null && mVendorName.length() > 0) {
            // The names are joined with no separator; for example, vendor "A" and floor "1F" give
            // "A1F". With no vendor name, no name extra is sent.
            i.putExtra("name", mVendorName + f.mName);
        }
        startActivity(i);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.v("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * An inner class, so it can use the activity's mInflater.
     */
    public class FloorAdapter extends BaseAdapter {
        private ResultSMFloorList mFloorList = null;
        private Context mContext = null;

        public FloorAdapter(Context context, ResultSMFloorList f) {
            mContext = context;
            mFloorList = f;
        }

        @Override
        public int getCount() {
            // Returns 0 rows when no list has been set.
            return mFloorList != null ? mFloorList.mFloorList.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since floors carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every field is rewritten below, so stale values never
            // show.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_floor_item, null);
            }
            ResultSMFloorList.Floor f = mFloorList.mFloorList.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.floorname);
            name.setText(f.mName);
            TextView content = (TextView) convertView
                    .findViewById(R.id.floorcontent);
            // Shows the floor's POI count after a fixed label.
            content.setText("商家: " + f.mPoiNum);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.loushangxia);
            // DI_XIA selects the louxia icon; any other value selects loushang.
            if (f.mOverGround == ResultSMFloorList.DI_XIA) {
                icon.setImageResource(R.drawable.louxia);
            } else {
                icon.setImageResource(R.drawable.loushang);
            }
            // onItemClick reads this tag to find the tapped floor.
            convertView.setTag(f);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when no list is set. Otherwise the position must be within getCount.
            return mFloorList != null ? mFloorList.mFloorList.get(position)
                    : null;
        }

    }
}
