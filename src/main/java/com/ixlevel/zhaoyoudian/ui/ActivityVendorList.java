/*
 * Shows the vendors for one prop or treasure id, taken from the launching intent, and fetches them
 * page by page. onCreate either replays the first-page response kept in the static fields when the
 * id matches, or stores the id and requests page one. Results from the network worker come through
 * onSubGetResult into onGetSimpleVendorListFinished, which parses them, builds or extends the
 * adapter, and adds or drops a load-more footer. Clicking that footer requests the next page
 * number the adapter holds, and loadingMoreDistrict blocks a second request until a result
 * arrives. The map button opens the map with every loaded vendor's coordinates, and a row click
 * opens it with one vendor's.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultSimpleVendorList;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class ActivityVendorList extends AbstractLBSActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	private static final MyLogger logger = MyLogger.getLogger("ActivityVendorList");
	public static final String TREASUREID = "treasure_id";
	public static final String PROPID = "prop_id";
	public static final String LISTTYPE = "listtype";
	/**
	 * Values of the LISTTYPE extra; any other value, including a missing extra read as -1, leaves
	 * the screen with no title, no request and no list.
	 */
	public static final int TYPE_PROPTYPE = 0;
	public static final int TYPE_TREASURE_VENDORLIST = 1;
	// Last loaded id and first-page response, kept across instances
	private static int mTreasureID = -1;
	private static int mPropID = -1;
	/**
	 * Only the first page is kept, because onGetSimpleVendorListFinished stores the bytes only
	 * when it creates the adapter; a replay therefore shows page one again, with the footer for
	 * page two if that page reported one.
	 */
	private static byte[] mTreasureBs = null;
	private static byte[] mPropBs=null;
	private TextView mTitle = null;
	private int mCurrentType = -1;
	private ListView mVenderList = null;
	private SimpleVendorAdapter mAdapterSimpleVendorList = null;
	private View mLoadingView = null;
	/**
	 * Load-more footer; it is taken off the list but not set back to null, so it is null only
	 * until a first page with a next page arrives.
	 */
	View mLoadMoreDistrict = null;
    /**
     * True from a pn>0 request until any result arrives, including a failed one, since
     * onGetSimpleVendorListFinished clears it before checking the bytes.
     */
    boolean loadingMoreDistrict = false;
    /**
     * First visible row, updated by onScroll and selected again after each setAdapter call.
     */
    private int mLastVisibelDistract = 0;
    View mMapAll = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendorlist);
		mLoadingView = findViewById(R.id.progress_load_venlist);
		findViewById(R.id.vlistb).setOnClickListener(mBackListener);
		mMapAll=findViewById(R.id.mapall);
		mMapAll.setOnClickListener(this);
		mVenderList = (ListView) findViewById(R.id.vendorslist);
		mVenderList.setOnItemClickListener(this);
		mVenderList.setOnScrollListener(this);
		mTitle = (TextView) findViewById(R.id.venlistt);
		Intent i = getIntent();
		mCurrentType = i.getIntExtra(LISTTYPE, -1);
		// A response is replayed only when an earlier id was stored, the requested id equals it
		// and bytes were kept; e.g. opening prop 7 a second time parses the kept bytes without a
		// network request.
		if (mCurrentType == TYPE_PROPTYPE) {
			mTitle.setText(R.string.propspos);
			int pid = i.getIntExtra(PROPID, -1);
			logger.v("pid  = " + pid);
			if(mPropID!=-1&&mPropID==pid&&mPropBs!=null){
				this.onGetSimpleVendorListFinished(mPropBs);
			}else{
				mLoadingView.setVisibility(View.VISIBLE);
				// The id is stored before the request because findPropShop reads mPropID when it
				// builds the URL. The previous id's page is dropped with it.
				mPropID=pid;
				mPropBs=null;
				findPropShop(-1);
			}
		} else if (mCurrentType == TYPE_TREASURE_VENDORLIST) {
			mTitle.setText(R.string.trvenlist);
			int tid = i.getIntExtra(TREASUREID, -1);
			logger.v("tid = " + tid);
			if(mTreasureID!=-1&&mTreasureID==tid&&mTreasureBs!=null){
				onGetSimpleVendorListFinished(mTreasureBs);
			}else{
				mLoadingView.setVisibility(View.VISIBLE);
				mTreasureID = tid;
				mTreasureBs = null;
				findTreaureShop(-1);
			}
		}

	}
	
	/**
	 * Builds the URL from the common and worker parameters, the treasure id and the cell id.
	 * Location comes from the mEx coordinates with offset=0 when both are non-zero, otherwise from
	 * the last coordinates with offset=1, otherwise it is left out. A pn of 0 or less asks for the
	 * first page; a positive pn is appended, marks a page load as running and shows the footer's
	 * progress view.
	 */
	private void findTreaureShop(int pn) {
		Person p=Person.getPersonInstance();
		String url = Constants.HOST + "u_findtreasure.do?"
				+ Util.getCommonParam(this) + "&"
				+ mNetWorker.getRequestParam() + "&" + TREASUREID + "="
				+ mTreasureID + "&" + "cellid" + "=" +mNetWorker.getCellID();
		if(p.mExLongitude!=0&&p.mExLatitude!=0){
			url+= "&longitude="+ p.mExLongitude + "&"
					+ "latitude" + "=" + p.mExLatitude+"&"+"offset"+"=0";
		}else if(p.mLastLatitude!=0&&p.mLastLongitude!=0){
			url+= "&longitude="+ p.mLastLongitude + "&"
				+ "latitude" + "=" + p.mLastLatitude+"&"+"offset"+"=1";
		}
		if(pn>0){
			url+="&pn="+pn;
			this.loadingMoreDistrict=true;
			if(mLoadMoreDistrict!=null){
				mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.VISIBLE);
			}
		}
		mNetWorker.findTreasure(url);
	}
	
	/**
	 * Same URL and paging rules as findTreaureShop, with the prop id and the worker's findProp
	 * call.
	 */
	private void findPropShop(int pn) {
		Person p=Person.getPersonInstance();
		String url = Constants.HOST + "u_findprop.do?"
				+ Util.getCommonParam(this) + "&"
				+ mNetWorker.getRequestParam() + "&" + PROPID + "="
				+ mPropID + "&" + "cellid" + "=" +mNetWorker.getCellID();
		if(p.mExLongitude!=0&&p.mExLatitude!=0){
			url+= "&longitude="+ p.mExLongitude + "&"
					+ "latitude" + "=" + p.mExLatitude+"&"+"offset"+"=0";
		}else if(p.mLastLatitude!=0&&p.mLastLongitude!=0){
			url+= "&longitude="+ p.mLastLongitude + "&"
				+ "latitude" + "=" + p.mLastLatitude+"&"+"offset"+"=1";
		}
		if(pn>0){
			url+="&pn="+pn;
			this.loadingMoreDistrict=true;
			if(mLoadMoreDistrict!=null){
				mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.VISIBLE);
			}
		}
		mNetWorker.findProp(url);
	}

	@Override
	protected void onSubGetResult(int action, byte[] bs) {
		switch (action) {
		case Constants.ACTION_TYPE_FIND_TREASURE:
		case Constants.ACTION_TYPE_FIND_PROP:
			logger.v("action = " + action);
			onGetSimpleVendorListFinished(bs);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles both fresh and replayed responses. Null bytes or a body the parser can't read show
	 * the network error; a result that passes returnResultOK either creates the adapter for the
	 * first page or is appended to it for later pages.
	 */
	private void onGetSimpleVendorListFinished(byte[] bs) {
		logger.v("onGetSimpleVendorListFinished");
		// Hidden and cleared before any check, so a failed page load lets the footer be clicked
		// again.
		mLoadingView.setVisibility(View.GONE);
		loadingMoreDistrict=false;
		if (bs == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
					null);
		} else {
			ResultSimpleVendorList r = XMLParser
					.parseSimpleVendorListXML(new ByteArrayInputStream(bs));
			if (r == null) {
				showMsgDialog(this, R.string.errormsg_network, R.string.confirm,
						null);
			} else if (returnResultOK(this, r)) {
				if (mAdapterSimpleVendorList == null) {
					mAdapterSimpleVendorList = new SimpleVendorAdapter(this, r);
					if (mCurrentType == TYPE_PROPTYPE) {
						mPropBs=null;
						mPropBs=bs;
					} else if (mCurrentType == TYPE_TREASURE_VENDORLIST) {
						mTreasureBs=null;
						mTreasureBs=bs;
					}
				} else {
					mAdapterSimpleVendorList.addDistrictList(r);
				}
				// A positive next page means more results, so the footer is recreated; otherwise
				// it is taken off the list.
				if (mAdapterSimpleVendorList.nextPage() > 0) {
					addLoadMoreDistrictView();
				}else{
					if(mLoadMoreDistrict!=null){
						this.mVenderList.removeFooterView(mLoadMoreDistrict);	
					}
				}
				// The adapter is set again for every page, and the saved first visible row is then
				// selected so the list returns to where the user was before the reset.
				mVenderList.setAdapter(mAdapterSimpleVendorList);
				mVenderList.setSelection(mLastVisibelDistract);
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.mapall:
			// Does nothing until the first page has built the adapter.
			if(this.mAdapterSimpleVendorList!=null){
				Util.startMapActivity(this, mAdapterSimpleVendorList.getVendorPositions());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getView tags each row with its vendor; a view without such a tag is ignored.
		Object o=view.getTag();
		if(o instanceof ResultSimpleVendorList.SimpleVendor){
			ResultSimpleVendorList.SimpleVendor sv=(ResultSimpleVendorList.SimpleVendor) o;
			Util.startMapActivity(this, new float[]{sv.mLatitude,sv.mLongtidude});
		}
	}
	
	/**
	 * Wraps the first page's result and grows its vendor list in place as later pages arrive,
	 * while mNextPn holds the page number the latest result reported.
	 */
	public class SimpleVendorAdapter extends BaseAdapter{
		public ResultSimpleVendorList mVendorList=null;
		private Context mContext=null;
		private int mNextPn=-1;
		public SimpleVendorAdapter(Context context,ResultSimpleVendorList ms){
			mVendorList=ms;
			mContext=context;
			mNextPn=ms.mNextPn;
			
		}
		
		public int nextPage(){
			return mNextPn;
		}
		
		public void addDistrictList(ResultSimpleVendorList result){
			// Later pages go into the first result's list, so getCount, getView and
			// getVendorPositions cover every loaded page.
			for(int i=0;i<result.mVendorList.size();i++){
				mVendorList.mVendorList.add(result.mVendorList.get(i));
			}
			// The newest page's number replaces the old one; a value of 0 or less ends paging in
			// onGetSimpleVendorListFinished.
			mNextPn=result.mNextPn;
			this.notifyDataSetChanged();
		}
		
		// Flat array of latitude/longitude pairs
		public float[] getVendorPositions(){
			if(mVendorList!=null){
				int size=mVendorList.mVendorList.size();
				// E.g. three vendors give six floats, with vendor 1's latitude at index 2 and its
				// longitude at index 3.
				float[] f=new float[size*2];
				for(int i=0;i<size;i++){
					ResultSimpleVendorList.SimpleVendor sv=mVendorList.mVendorList.get(i);
					f[2*i]=sv.mLatitude;
					f[2*i+1]=sv.mLongtidude;
				}
				return f;
			}
			return null;
		}
		
        @Override
        public int getCount() {
        	return mVendorList!=null?mVendorList.mVendorList.size():0;
        }

        @Override
        public Object getItem(int position) {
        	return mVendorList!=null?mVendorList.mVendorList.get(position):null;
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are refilled in full, including the tag that onItemClick reads.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_simplevendor_item, null);
            }
            ResultSimpleVendorList.SimpleVendor sv=mVendorList.mVendorList.get(position);
            TextView name=(TextView) convertView.findViewById(R.id.name);
            name.setText(sv.mName);
            TextView address=(TextView) convertView.findViewById(R.id.address);
            address.setText(sv.mAddress);
            TextView distance=(TextView) convertView.findViewById(R.id.distance);
    		String dis=Util.getDistance(sv.mPosition);
    		distance.setText(dis);
            convertView.setTag(sv);
            return convertView;
        }
		
	}
	
	
	/**
	 * Removing the old footer first keeps at most one attached; the fresh one gets a listener that
	 * requests nextPage() for the current list type.
	 */
	private void addLoadMoreDistrictView(){
		if(mLoadMoreDistrict!=null){
			mVenderList.removeFooterView(mLoadMoreDistrict);
			mLoadMoreDistrict=null;
		}
		logger.v("addLoadMorePropVendorView");
		mLoadMoreDistrict=mInflater.inflate(R.layout.page_loading_view, null);
		mVenderList.addFooterView(mLoadMoreDistrict);
		mLoadMoreDistrict.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A click while a page is loading shows a wait message instead of sending a second
				// request.
				if (loadingMoreDistrict) {
					ActivityVendorList.this.showMsgDialog(ActivityVendorList.this, R.string.waitfreshmoredis,R.string.confirm, null);
				} else {
					int pn= mAdapterSimpleVendorList.nextPage();
					if (mAdapterSimpleVendorList != null&&pn>0 && !loadingMoreDistrict) {
						if (mCurrentType == TYPE_PROPTYPE) {
							findPropShop(pn);
						}else if(mCurrentType ==TYPE_TREASURE_VENDORLIST){
							mTitle.setText(R.string.trvenlist);
							findTreaureShop(pn);
						}
					}
				}
			}});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Saved for the setSelection call that follows each setAdapter.
		mLastVisibelDistract=firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
}
