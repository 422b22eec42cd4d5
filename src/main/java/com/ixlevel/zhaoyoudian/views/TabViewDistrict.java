/*
 * Shows a vendor list located by cell ID, Wi-Fi or coordinates, a page for one vendor built from
 * its offer records, a grid of all treasures, and full-screen intro overlays. User actions build
 * request URLs from Constants.HOST plus common and request parameters and pass them to mNetWorker.
 * Responses come back as raw bytes through onGetResult, which dispatches on the action code to an
 * on...Finished handler; that handler parses the XML with XMLParser and updates the views. Flags
 * such as isLoadingDistrict, loadingMoreDistrict and isLoadingAllTreasure are set when a request
 * goes out and cleared by the matching handler, so the same request is not sent twice. mLastVendor
 * and mLastOfferList describe the vendor page currently built, and the share, comment and map
 * actions read them later.
 */
package com.ixlevel.zhaoyoudian.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.DistrictListAdapter;
import com.ixlevel.zhaoyoudian.adapter.ShowItemListAdapter;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultCheckIn;
import com.ixlevel.zhaoyoudian.control.ResultKuDianInfo;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultOfferList;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.ui.ActiveActivity;
import com.ixlevel.zhaoyoudian.ui.ActivityDianPingList;
import com.ixlevel.zhaoyoudian.ui.ActivityOneShopTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityTreasureScan;
import com.ixlevel.zhaoyoudian.ui.ActivityVendorIntroduce;
import com.ixlevel.zhaoyoudian.ui.CouponDetailActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.RegistActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance is the click listener for tab buttons, offer cards and intro pages, the item
 * listener for the vendor list and treasure grid, and the scroll listener for the vendor list.
 * onClick checks the view's tag before its id, so any view tagged with an Offer is treated as an
 * offer card whatever its id.
 */
public class TabViewDistrict extends TabViewManager implements AdapterView.OnItemClickListener,
		View.OnClickListener, OnTabItemClickListener, AbsListView.OnScrollListener {
	private static final MyLogger logger = MyLogger.getLogger("TabViewDistrict");

	/**
	 * Child indexes shared by mTableDisScan and mParent: 0 is the vendor list and 1 the
	 * all-treasure grid. handleDisPanelClick and the locate methods pass these to
	 * setDisplayedChild, so the order of children in the layout must match.
	 */
	public static final int INDEX_DISTRICT_LIST = 0;
	public static final int INDEX_ALLTREASURE_SCAN = 1;
	public TabPanel mDistrictPanel = null;

	/**
	 * Compared with INDEX_DISTRICT_LIST and INDEX_ALLTREASURE_SCAN in onButtonBack to decide which
	 * table the back key acts on; it starts at the list index.
	 */
	private int mCurrentDisScanIndex = 0;
	public ViewAnimator mTableDisScan = null;
	public View mLoadingDistrictListProgress = null;
	/**
	 * True from the moment a locate request is sent until onLocateFinished runs, whether that
	 * request succeeds or fails. While it is set, relocation and the load-more footer show the
	 * waitfresh dialog instead of sending another request.
	 */
	public boolean isLoadingDistrict = false;

	/**
	 * View id of the selected tab button, R.id.tabdisimage or R.id.tabdisscant, or -1 before
	 * initDistrictPanel runs. handleDisPanelClick ignores a click whose id equals this value, so
	 * the id must be updated whenever the tab changes.
	 */
	private int mCurrentDisPanelID = -1;
	/**
	 * Child 0 of this animator is the vendor list and child 1 the single-vendor page.
	 * showVendorPage moves to 1, and onButtonBack and jumpToDistrictView move back to 0.
	 */
	public ViewAnimator mTableMainDistricts = null;
	public static final int INDEX_DISTRICT_OFFER = 1;
	/**
	 * Set to 1 when a vendor page is shown and to 0 when the list intro is closed.
	 */
	private int mCurrentDisIndex = 0;

	private ImageView mTabDisButton = null;
	private ImageView mTabTreasureScanButton = null;
	private View mTabImagePanel = null;
	private ViewAnimator mIntroDisTab = null;

	private ListView mDistrictListView = null;
	private DistrictListAdapter mAdapterDistrictList = null;
	private View mFreshList = null;
	

	/**
	 * Cleared when showVendorPage reopens the vendor already built and when offers arrive. It is
	 * set again whenever a different vendor is opened.
	 */
	boolean needReloadOfferoOneShop = true;
	private View mShopOfferLoadingView = null;
	private LinearLayout mOfferList = null;
	/**
	 * The offer most recently clicked on the vendor page, stored by handleOfferClick before it
	 * dispatches on the offer type.
	 */
	private ResultOfferList.Offer mLastOffer = null;
	private ScrollView mScrollDis = null;
	
	View mButtonShopTreasureScan = null;
	View mButtonShareAddress = null;
	ImageView mVendorLogo = null;
	View mShareLayout = null;
	CheckBox mCheckAddress = null;
	CheckBox mCheckPhone = null;
	CheckBox mCheckTime = null;
	CheckBox mCheckGongJiao = null;
	CheckBox mCheckRenJun = null;
	CheckBox mCheckShareYouDian = null;
	/**
	 * Message code used with mFreshHander; onLocateFinished removes any pending MSG_FRESH once the
	 * list request has finished.
	 */
	public static final int MSG_FRESH = 0;

	private GridView mTreasureGridAll = null;
	View mLoadingAllTreasureProgress = null;

	/**
	 * Stays true until a treasure list is received with an OK result. resetTreasureScan sets it
	 * back to true, so the next visit to the treasure tab requests the list again.
	 */
	boolean needReloadTreasureAll = true;
	boolean isLoadingAllTreasure = false;
	private ShowItemListAdapter mAdapterAllTreasure = null;
	ViewAnimator mIntroTreasureTab = null;

	/**
	 * Footer row shown under the vendor list while more pages exist, or null when there is none.
	 * Its click listener sends the next-page request and sets loadingMoreDistrict until
	 * onLoadMoreDistrictFinished clears it.
	 */
	View mLoadMoreDistrict = null;
	boolean loadingMoreDistrict = false;

	/**
	 * The vendor whose page is built. showVendorPage compares ids with it to skip reloading, and
	 * the share, map, comment and scan actions read its name, id and coordinates.
	 */
	private Vendor mLastVendor = null;

	/**
	 * Offers of the vendor page currently built. It is replaced on each successful offer response,
	 * and getShareSms reads it to compose the share text.
	 */
	private ResultOfferList mLastOfferList = null;

	boolean needReloadTreasureOneShop = true;

	/**
	 * First visible list row, recorded by onScroll when the list's last row comes into view. The
	 * list handlers restore it with setSelection after replacing the adapter, so the user keeps
	 * their scroll position after a page is appended.
	 */
	private int mLastVisibelDistract = 0;
	private int freshCount = 0;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates this object.
	 */
	private Handler mFreshHander = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        int what = msg.what;
	    }
	    
	};
	
	
	
	/**
	 * Field initializers such as mGestureDetector run after the superclass constructor returns and
	 * before init. init then looks up every view through mParent, so the layout held by mParent
	 * must already contain all the ids that the init methods use.
	 */
	public TabViewDistrict(CouponMainActivity activity,
			ViewAnimator viewAnimator) {
		super(activity, viewAnimator);
		
		init();
	}

	public Vendor getLastVendor() {
		return mLastVendor;
	}

	/**
	 * The init steps only cache views and attach listeners; none of them sends a request.
	 * initDistrictPanel marks the district tab as selected, so
	 * handleDisPanelClick(R.id.tabdisimage) does nothing until the treasure tab has been chosen
	 * once.
	 */
	private void init() {
		initDistrictPanel();
		initDistrictList();

		mParent.setDisplayedChild(0);

		initDistrictOfferPage();
		initDianPingList();
		initCouponDetailPage();

		initAllTreasureScan();
	}

	/**
	 * Fills the list with one hard-coded sample vendor and installs a new adapter for it. w.mType
	 * is written twice, and the later value, 1, is the one the vendor keeps.
	 */
	private void setIntroduceDisList() {
		ResultVendorList list = new ResultVendorList();
		Vendor v = new Vendor();
		v.mName = "示例商户";
		v.mPosition = 50;
		Vendor.CheckIn c = new Vendor.CheckIn();
		c.mBucks = 2;
		v.mCard = "111";
		v.mCoupon = "111";
		v.mGrade = 3.5f;
		v.mRecommendation = "111";
		v.mTreasure = "111";
		v.mDiscount = "示例应用";
		v.mCategory = "示例应用";
		c.mType = 1;
		Vendor.WalkIn w = new Vendor.WalkIn();
		w.mType = 0;
		w.mBucks = 50;
		w.mType = 1;
		v.mCheckIn = c;
		v.mWalkIn = w;
		list.mVendorList.add(v);
		mAdapterDistrictList = new DistrictListAdapter(
				mContext, list,this);
		mDistrictListView.setAdapter(mAdapterDistrictList);
	}
	
	
	

	/**
	 * Clicks on grid cells reach onItemClick under R.id.gridalltreasure. The progress view stays
	 * hidden until onTabAllTreasureScanClick sends a request.
	 */
	void initAllTreasureScan() {
		mTreasureGridAll = (GridView) mParent
		.findViewById(R.id.gridalltreasure);
		mLoadingAllTreasureProgress = mParent
				.findViewById(R.id.progress_load_alltreasure);

		mLoadingAllTreasureProgress.setVisibility(View.GONE);
		mTreasureGridAll.setOnItemClickListener(this);

	}

	void initCouponDetailPage() {

	}

	/**
	 * Looks the two views up on mContext, the activity, rather than on mParent as the other
	 * setters do.
	 */
	void setDianPingDetail(String timeStr, String contentStr) {
		TextView time = (TextView) mContext.findViewById(R.id.dianpingtime);
		time.setText(timeStr);

		TextView text = (TextView) mContext.findViewById(R.id.dianpingtext);
		text.setText(contentStr);
	}

	/**
	 * Fills the coupon detail views from one offer. The validity line is the prefix, then
	 * mStartTime, then the separator, then mEndTime; for start A and end B it reads prefix + A +
	 * separator + B. A null time shows as the text "null".
	 */
	void setCoupon(ResultOfferList.Offer f) {

		TextView name = (TextView) mParent.findViewById(R.id.detailcname);
		name.setText(f.mName);

		TextView des = (TextView) mParent.findViewById(R.id.detailcdes);
		des.setText(f.mDescription);

		String stime = "有效期: " + f.mStartTime + " 至  " + f.mEndTime;

		TextView time = (TextView) mParent.findViewById(R.id.detailctime);
		time.setText(stime);
	}

	void initDianPingList() {

	}

	/**
	 * The scan button's click is wired to its text view, shoptreasurescantext, while
	 * mButtonShopTreasureScan itself is only shown or hidden. The six check boxes are looked up
	 * inside mShareLayout, so they must be children of R.id.checkshare. The share-app box gets the
	 * active selector drawable here, while resetCheckStatus sets the other five up later.
	 */
	void initDistrictOfferPage() {
		mShopOfferLoadingView = mParent
				.findViewById(R.id.progress_load_vendordetail);
		mOfferList = (LinearLayout) mParent.findViewById(R.id.vendorofferlist);
		mScrollDis = (ScrollView) mParent.findViewById(R.id.scrolldis);

		mButtonShopTreasureScan = mParent.findViewById(R.id.shoptreasurescan);
		mParent.findViewById(R.id.shoptreasurescantext).setOnClickListener(this);
		
		mButtonShareAddress = mParent.findViewById(R.id.share_address);
		mButtonShareAddress.setOnClickListener(this);
		
		mShareLayout = mParent.findViewById(R.id.checkshare);
		
		mCheckAddress = (CheckBox) mShareLayout.findViewById(R.id.check_address);
		mCheckPhone = (CheckBox) mShareLayout.findViewById(R.id.check_phone);
		mCheckTime = (CheckBox) mShareLayout.findViewById(R.id.check_shoptime);
		mCheckGongJiao = (CheckBox) mShareLayout.findViewById(R.id.check_gongjiao);
		mCheckRenJun = (CheckBox) mShareLayout.findViewById(R.id.check_renjun);
		mCheckShareYouDian = (CheckBox) mShareLayout.findViewById(R.id.check_sharebythis);
		   mCheckShareYouDian.setButtonDrawable(R.drawable.selector_checkbox);
		mVendorLogo = (ImageView) mParent.findViewById(R.id.vendorlogo);
	}

	/**
	 * The list is registered both as an item-click source and as a scroll source; onScroll uses
	 * the scroll events to remember where the user was. The progress overlay starts hidden, and
	 * mTableDisScan starts on the list child.
	 */
	void initDistrictList() {
		mDistrictListView = (ListView) mParent.findViewById(R.id.districtlist);
		mDistrictListView.setOnItemClickListener(this);
		mDistrictListView.setOnScrollListener(this);
		mTableDisScan = (ViewAnimator) mParent.findViewById(R.id.disscantable);
		mLoadingDistrictListProgress = mParent.findViewById(R.id.progress_load_districtlist);
		mLoadingDistrictListProgress.setVisibility(View.GONE);
		mTableDisScan.setDisplayedChild(0);

		mTableMainDistricts = (ViewAnimator) mParent
				.findViewById(R.id.maindistricttable);
		mFreshList = mParent.findViewById(R.id.freshdistrict);
		mFreshList.setOnClickListener(this);
	}

	/**
	 * Sets mCurrentDisPanelID to the district tab, so the first click on that tab is ignored by
	 * handleDisPanelClick.
	 */
	void initDistrictPanel() {

		mTabImagePanel = mParent.findViewById(R.id.tabimagepanel);
		mTabDisButton = (ImageView) mParent.findViewById(R.id.tabdisimage);
		mTabDisButton.setOnClickListener(this);
		mTabTreasureScanButton = (ImageView) mParent
				.findViewById(R.id.tabdisscant);
		mTabTreasureScanButton.setOnClickListener(this);
		mCurrentDisPanelID = R.id.tabdisimage;
	}

	/**
	 * Sends a check-in only when the network is available and the vendor's check-in is still
	 * effective. updateCheckinStatus sets mEffective to 0 after a successful reply, so a second
	 * tap on the same vendor sends nothing. Vendors of type CHECKIN_TYPE_PROP use getProp with the
	 * same URL, and all other types use checkin.
	 */
	public void checkinOneDistrict(Vendor v) {
		logger.v("checkinOneDistrict type = " + v.mCheckIn.mType);
		if (mContext.checkNetWorkOK(null) && v.mCheckIn.mEffective != 0) {
		    
			String url = Constants.HOST + "u_checkin.do?" + "index_id=" + v.mID
					+ "&" + Util.getCommonParam(mContext) + "&"
					+ mNetWorker.getRequestParam();

			if(v.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
			    mNetWorker.getProp(url);
			} else {
			    mNetWorker.checkin(url);
			}
		}
	}

	/**
	 * Reopening the vendor already built keeps its views and only switches to the page. For a
	 * different vendor the offer views and logo are cleared, the share boxes are reset, the title
	 * is refilled and a new offer request is sent. The share and scan buttons stay hidden until
	 * onGetOfferOneShopFinished shows them. mLastVendor must be assigned before showOfferOneShop
	 * runs, because that method reads it for the vendor_id parameter.
	 */
	public void showVendorPage(Vendor v) {
		mFreshList.setVisibility(View.GONE);
		mTabImagePanel.setVisibility(View.GONE);
		if (mLastVendor != null && v.mID == mLastVendor.mID) {
			needReloadTreasureOneShop = false;
			needReloadOfferoOneShop = false;
		} else {
			clearAllTask();

			resetAllPaper();
			
			resetCheckStatus();

			needReloadTreasureOneShop = true;
			needReloadOfferoOneShop = true;

			
			mLastVendor = v;

			setDistrictTitle(v);

			showOfferOneShop();
			
			mButtonShareAddress.setVisibility(View.GONE);
			mButtonShopTreasureScan.setVisibility(View.GONE);
		}
		mTableMainDistricts.setDisplayedChild(1);
		mCurrentDisIndex = 1;
		
		mContext.updateBackButton();
	}

	

	/**
	 * Does nothing when the network check fails, so the page then stays empty with no spinner.
	 * Otherwise the spinner is hidden again by onGetOfferOneShopFinished or by
	 * mLoadOfferOneShopListener.onLoadUpdate.
	 */
	private void showOfferOneShop() {
		if (mContext.checkNetWorkOK(null)) {
			String url = Constants.HOST + "u_showvendormainpage.do?"
					+ Util.getCommonParam(mContext) + "&"
					+ mNetWorker.getRequestParam() + "&" + "vendor_id" + "="
					+ mLastVendor.mID;

			mNetWorker.getOfferList(url);
			mShopOfferLoadingView.setVisibility(View.VISIBLE);
		}
	}

	private void clearAllTask() {

	
		
	}

	/**
	 * removeAllViews detaches the cached layouts (mShopTimeLayout, mShopInfoLayout and the
	 * others). buildOfferView adds those same instances again, and adding a view that still has a
	 * parent throws IllegalStateException.
	 */
	private void resetAllPaper() {

		mScrollDis.scrollTo(0, 0);
		try {
		    mOfferList.removeAllViews();
		} catch(Exception e) {
		    e.printStackTrace();
		}
		if(mVendorLogo != null) {
		    mVendorLogo.setImageBitmap(null);
		}
	}

	/**
	 * Fills the vendor header from one Vendor. Coupon, card and promotion icons use INVISIBLE, so
	 * they keep their place in the row, while rating icons, recommendation and treasure badges use
	 * GONE. v.mCheckIn and v.mWalkIn must be non-null, because both are dereferenced without
	 * checks.
	 */
	private void setDistrictTitle(Vendor v) {
		View titleview = mParent.findViewById(R.id.vendor_detail);
		logger.v("setDistrictTitle id = " + v.mID + "  pos = " + v.mPosition);
		TextView name = (TextView) titleview.findViewById(R.id.district_name);
		name.setText(v.mName);
		
		TextView districtcategory = (TextView) titleview.findViewById(R.id.district_category);
		if(v.mCategory != null) {
		    districtcategory.setText(v.mCategory);
		} else {
		    districtcategory.setText(null);
		}

		ImageView coupon = (ImageView) titleview.findViewById(R.id.district_coupon);
		if (v.mCoupon != null) {
			coupon.setVisibility(View.VISIBLE);
		} else {
			coupon.setVisibility(View.INVISIBLE);
		}

		ImageView card = (ImageView) titleview.findViewById(R.id.district_card);
		if (v.mCard != null) {
			card.setVisibility(View.VISIBLE);
		} else {
			card.setVisibility(View.INVISIBLE);
		}

		ImageView promotion = (ImageView) titleview.findViewById(R.id.district_promotion);
		if (v.mPromotion != null) {
			promotion.setVisibility(View.VISIBLE);
		} else {
			promotion.setVisibility(View.INVISIBLE);
		}
				
		TextView discount = (TextView) titleview.findViewById(R.id.district_discount);
		if(v.mDiscount == null) {
		    discount.setText(null);
		} else {
		    discount.setText(v.mDiscount);
		}
		
		ImageView[] pers = new ImageView[5];
		pers[0] = (ImageView) titleview.findViewById(R.id.per1);
		pers[1] = (ImageView) titleview.findViewById(R.id.per2);
		pers[2] = (ImageView) titleview.findViewById(R.id.per3);
		pers[3] = (ImageView) titleview.findViewById(R.id.per4);
		pers[4] = (ImageView) titleview.findViewById(R.id.per5);

		ImageView tuijian = (ImageView) titleview
				.findViewById(R.id.district_tuijian);
		ImageView scan = (ImageView) titleview
				.findViewById(R.id.district_treasure);

		// A recommendation or treasure badge replaces the five rating icons; only when neither
		// exists are the ratings drawn.
		if (v.mRecommendation != null || v.mTreasure != null) {
			for (int i = 0; i < 5; i++) {
				pers[i].setVisibility(View.GONE);
			}

			if (v.mRecommendation != null) {
				tuijian.setVisibility(View.VISIBLE);
			} else {
				tuijian.setVisibility(View.GONE);
			}

			if (v.mTreasure != null) {
				scan.setVisibility(View.VISIBLE);
			} else {
				scan.setVisibility(View.GONE);
			}
		} else {
			tuijian.setVisibility(View.GONE);
			scan.setVisibility(View.GONE);

			// The grade is turned into tenths and truncated. For mGrade 3.5: grade 35, posfull 3,
			// remainder 5, so icons 0 to 2 are full, icon 3 is half and icon 4 is empty. Any
			// nonzero remainder gives a half icon: 3.1 gives 31, so three full icons and one half.
			int grade = (int) (v.mGrade * 10);
			int posfull = grade / 10;
			int remainder = grade % 10;

			for (int i = 0; i < 5; i++) {
				if (i < posfull) {
					pers[i].setBackgroundResource(R.drawable.per1);
					pers[i].setVisibility(View.VISIBLE);
				} else if (i == posfull && remainder != 0) {
					pers[i].setBackgroundResource(R.drawable.permidle);
					pers[i].setVisibility(View.VISIBLE);
				} else {
					pers[i].setBackgroundResource(R.drawable.per0);
					pers[i].setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Util.getDistance returns null for positions it does not format, and the distance view is
		// then collapsed rather than left blank.
		TextView position = (TextView) titleview.findViewById(R.id.district_position);
		String dis = Util.getDistance(v.mPosition);
		if(dis != null) {
			position.setText(dis);
			position.setVisibility(View.VISIBLE);
		} else {
			position.setText("");
			position.setVisibility(View.GONE);
		}
		
		ImageView checkprop = (ImageView) titleview.findViewById(R.id.checkinimage);
		TextView checkbuck = (TextView) titleview.findViewById(R.id.checkintext);
		logger.v("checkin type = " + v.mCheckIn.mType);
		// A prop check-in shows the prop image and a bucks check-in shows the bucks number. Any
		// other type falls back to the star image.
		if(v.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
		    checkprop.setVisibility(View.VISIBLE);
		    checkbuck.setVisibility(View.GONE);
			checkprop.setImageResource(R.drawable.prop);
		}else if (v.mCheckIn.mType == Constants.CHECKIN_TYPE_BUCKS) {
			checkprop.setVisibility(View.GONE);
			checkbuck.setVisibility(View.VISIBLE);
			checkbuck.setText(String.valueOf(v.mCheckIn.mBucks));
		} else {
			checkprop.setVisibility(View.VISIBLE);
			checkprop.setImageResource(R.drawable.star);
			checkbuck.setVisibility(View.GONE);
		}
		
		TextView walkinbucks = (TextView) titleview.findViewById(R.id.walkinbucks);
		walkinbucks.setText(String.valueOf(v.mWalkIn.mBucks));
		
		
		ImageView walkin = (ImageView) titleview.findViewById(R.id.walkin);
		// Only walk-in type 1 shows the bucks count, in the 0xffff6600 colour and with the
		// walkin_h background; every other type hides the count.
		if(v.mWalkIn.mType == 1) {
			walkin.setBackgroundResource(R.drawable.walkin_h);
			walkinbucks.setVisibility(View.VISIBLE);
			walkinbucks.setTextColor(0xffff6600);
		} else {
			walkin.setBackgroundResource(R.drawable.walkin);
			walkinbucks.setVisibility(View.GONE);
		}
		
	}	
	
	
	/**
	 * Dropping the adapter to null is what lets locateByCellID and locateBySystem run without
	 * force, since they check for a null adapter. The footer is removed and forgotten, so a later
	 * addLoadMoreDistrictView starts from a clean list.
	 */
	public void resetDistrict() {
		if(mAdapterDistrictList != null) {
			mAdapterDistrictList.clear();
			mAdapterDistrictList = null;
		}
		
		mLastVisibelDistract = 0;
		mDistrictListView.setSelection(mLastVisibelDistract);
		loadingMoreDistrict = false;
		if (mLoadMoreDistrict != null) {
			mDistrictListView.removeFooterView(mLoadMoreDistrict);
			mLoadMoreDistrict = null;
		}
	}

	/**
	 * Runs only when the network is available and either no list exists yet or force is true.
	 * Zeroing both coordinate pairs in Person makes later load-more requests omit longitude and
	 * latitude until new values are stored.
	 */
	public void locateByCellID(boolean force) {
		if (mContext.checkNetWorkOK(null) && (mAdapterDistrictList == null || force)) {
			
			Person p = Person.getPersonInstance();
			p.mExLatitude = 0;
			p.mExLongitude = 0;
			p.mLastLatitude = 0;
			p.mLastLongitude = 0;
		    mParent.setDisplayedChild(INDEX_DISTRICT_LIST);
			mLoadingDistrictListProgress.setVisibility(View.VISIBLE);
			String url = Constants.HOST + "u_searchpoi.do?"+ Util.getCommonParam(mContext) + "&"
			+ mNetWorker.getRequestParam() + "&" + "cellid" + "=" + mNetWorker.getCellID()
			+ "&" + "qttype" + "=" + 2;
			
			// Wi-Fi level, SSID and BSSID are added only when a scan result exists. They are
			// appended unencoded, so an SSID containing '&' or spaces reaches the URL as is.
			ScanResult sr = mNetWorker.getWifiInfo();
			if(sr != null) {
				url += "&wifilevel=" + sr.level + "&" + "wifissid" + "=" + sr.SSID + "&"
				+ "wifibssid" + "=" + sr.BSSID;
			}
			
			isLoadingDistrict = true;
			mNetWorker.locateByCellid(url);
		}
		
	}
	/**
	 * Sends no request itself; it shows the progress overlay, sets isLoadingDistrict and starts
	 * location listening on the activity. isLoadingDistrict is only cleared by onLocateFinished,
	 * so relocation and the footer stay blocked until a locate result arrives.
	 */
	public void locateBySystem(boolean force) {
		if (mContext.checkNetWorkOK(null) && (mAdapterDistrictList == null || force)) {
			
			Person p = Person.getPersonInstance();
			p.mExLatitude = 0;
			p.mExLongitude = 0;
			p.mLastLatitude = 0;
			p.mLastLongitude = 0;
		    mParent.setDisplayedChild(INDEX_DISTRICT_LIST);
			mLoadingDistrictListProgress.setVisibility(View.VISIBLE);
			isLoadingDistrict = true;
			mContext.startListenLocation();
		}
		
	}


	/**
	 * Puts a five-page ViewAnimator into a full-screen translucent window through mWindowManager.
	 * The pages' buttons call back into onClick, where handlePageClick moves between them and
	 * intro_dis_close removes the window. The view is made focusable in touch mode so it can take
	 * focus while shown.
	 */
	private void showIntroduceDisList() {
		mIntroDisTab = (ViewAnimator) mInflater.inflate(
				R.layout.introduce_dislist, null);
		mIntroDisTab.setFocusable(true);
		mIntroDisTab.setFocusableInTouchMode(true);
		mIntroDisTab.addView(generateDisIntroFirstView());
		mIntroDisTab.addView(generateDisIntroTwoView());
		mIntroDisTab.addView(generateDisIntroThreeView());
		mIntroDisTab.addView(generateDisIntroFourView());
		mIntroDisTab.addView(generateDisIntroFiveView());
		mIntroDisTab.setDisplayedChild(0);
		mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.CENTER;
		mWindowManager.addView(mIntroDisTab, mWindowParams);
	}

	/**
	 * First intro page: only a next button, centred horizontally. scale is fixed at 1.0f, so the
	 * 140 top margin is applied as 140 pixels on every screen.
	 */
	private View generateDisIntroFirstView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_dislist_one, null);
		textIntroduce.findViewById(R.id.intro_dis_nextpage1)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (140 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);
		return root;
	}
	/**
	 * Second page: previous and next buttons plus a right arrow placed at left 230 and top 13
	 * pixels, since scale is 1.0f.
	 */
	private View generateDisIntroTwoView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_dislist_two, null);
		textIntroduce.findViewById(R.id.intro_dis_prepage1)
				.setOnClickListener(this);
		textIntroduce.findViewById(R.id.intro_dis_nextpage2)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (120 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (230 * scale), (int) (13 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.rightarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * Third page: text block 210 pixels from the top and a left arrow at 25, 140.
	 */
	private View generateDisIntroThreeView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_dislist_three, null);
		textIntroduce.findViewById(R.id.intro_dis_prepage2)
				.setOnClickListener(this);
		textIntroduce.findViewById(R.id.intro_dis_nextpage3)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (210 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (25 * scale), (int) (140 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.leftarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * Fourth page: text block 80 pixels from the top and a left arrow at 20, 27.
	 */
	private View generateDisIntroFourView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_dislist_four, null);
		textIntroduce.findViewById(R.id.intro_dis_prepage3)
				.setOnClickListener(this);
		textIntroduce.findViewById(R.id.intro_dis_nextpage4)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (80 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (20 * scale), (int) (27 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.leftarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * Last page: it has intro_dis_close instead of a next button, and that button closes the
	 * overlay and starts relocation in onClick.
	 */
	private View generateDisIntroFiveView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_dislist_five, null);
		textIntroduce.findViewById(R.id.intro_dis_prepage4)
				.setOnClickListener(this);
		textIntroduce.findViewById(R.id.intro_dis_close)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (175 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (220 * scale), (int) (130 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.rightarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * resetDistrict runs first, so the null check below always builds a new adapter from this
	 * result and the old rows are discarded. The footer is added only when the adapter reports a
	 * next page above 0. The list is scrolled back to row 0, because resetDistrict zeroed
	 * mLastVisibelDistract.
	 */
	private void handleLocateCellIDResult(ResultVendorList result) {
		logger.v("handleLocateCellIDResult");
		mDistrictListView.setVisibility(View.VISIBLE);

		resetDistrict();
		
		if(mAdapterDistrictList == null) {
			mAdapterDistrictList = new DistrictListAdapter(
					mContext, result,this);
			if(mAdapterDistrictList.nextPage() > 0) {
				addLoadMoreDistrictView();
			}
		}
		
		// mFailed 1 shows the defaultlist message and appends the current cell and location data
		// to a file through saveCellId. mFailed 2 shows the notinbeijing message. Both forget
		// mLastVendor, so the next showVendorPage rebuilds the page even for the same id.
		if(result.mFailed == 1) {
			mContext.showMsgDialog(mContext, R.string.defaultlist, R.string.confirm, null);
			mLastVendor = null;
			saveCellId();
		} else if(result.mFailed == 2) {
			mContext.showMsgDialog(mContext, R.string.notinbeijing, R.string.confirm, null);
			mLastVendor = null;
		} 
		mDistrictListView.setAdapter(mAdapterDistrictList);
		mDistrictListView.setSelection(mLastVisibelDistract);
	}
	
	
	/**
	 * Appends one record per call to cellid.txt in the app's files directory; FileWriter is opened
	 * in append mode, so earlier records stay. A record has the cell id and lac, then an optional
	 * network-fix block and an optional GPS-fix block, and ends with "||   ". An IOException is
	 * printed and the record is lost.
	 */
	public void saveCellId() {
	    
	    logger.v("saveCellId");
	    try {
	        FileWriter fw = new FileWriter(new File(mContext.getFilesDir(), "cellid.txt"), true);
	        String s = "cellid=" + mNetWorker.getLastCellID() + " lac=" + mNetWorker.getLacNumber();
	        
	        Location location = mContext.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        if(location != null) {
	            s += " \"network ";
	            s += "lat=" + location.getLatitude();
	            s += " log=" + location.getLongitude();
	            s += " acc=" + location.getAccuracy();
	            
	            // distime is the age of the fix in milliseconds. A fix stamped 1500 ms before
	            // System.currentTimeMillis gives distime=1500.
	            long t1 = location.getTime();
	            long t2 = System.currentTimeMillis();
	            long dis = t2 - t1;
	            s += " distime=" + dis;
	            s += "\"   ";
	        }
	        
	       Location location1 = mContext.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if(location1 != null) {
	            s += " \"gps ";
	            s += "lat=" + location1.getLatitude();
	            s += " log=" + location1.getLongitude();
	            s += " acc=" + location1.getAccuracy();
	            
	            long t1 = location1.getTime();
	            long t2 = System.currentTimeMillis();
	            long dis = t2 - t1;
	            s += " distime=" + dis;
	            s+="\"";
	        }
	        
	        s += "||   ";
	        
	        fw.write(s);
	        fw.flush();
	        fw.close();
	    }catch(IOException e) {
	        e.printStackTrace();
	    }
	}
	

	/**
	 * Appends the page to the existing adapter; a response that arrives after resetDistrict has
	 * cleared the adapter is dropped. addLoadMoreDistrictView re-creates the footer while more
	 * pages exist, and otherwise the footer is taken off the list. setAdapter resets the scroll,
	 * so setSelection puts back the row recorded by onScroll.
	 */
	private void handleLoadMoreDistrictResult(ResultVendorList result) {
		logger.v("handleLocateCellIDResult");
		mDistrictListView.setVisibility(View.VISIBLE);
		
		if(mAdapterDistrictList != null) {
			mAdapterDistrictList.addDistrictList(result);
			if(mAdapterDistrictList.nextPage() > 0) {
				addLoadMoreDistrictView();
			} else {
			    if(mLoadMoreDistrict != null) {
			        mDistrictListView.removeFooterView(mLoadMoreDistrict);
			    }
			}
		}
		
		if(mAdapterDistrictList != null) {
			mDistrictListView.setAdapter(mAdapterDistrictList);
		}
		mDistrictListView.setSelection(mLastVisibelDistract);
	}

	/**
	 * Unlike the two locate methods, this sends with no network check and no force test. The
	 * offset parameter carries fixpos, and onDetectKuDian passes 0. The reply arrives under the
	 * same action as a cell-ID locate and is handled by onLocateFinished.
	 */
	public void locateByLonLat(double longitude, double latitude, int fixpos) {

		mLoadingDistrictListProgress.setVisibility(View.VISIBLE);
		String url = Constants.HOST + "u_searchpoi.do?"+ Util.getCommonParam(mContext) + "&"
		+ mNetWorker.getRequestParam() + "&" + "cellid" + "=" + mNetWorker.getCellID()
		+ "&" + "longitude" + "=" + longitude + "&" + "latitude"
		+ "=" + latitude + "&" + "offset" + "=" + fixpos
		+ "&" + "qttype" + "=" + 2;
		isLoadingDistrict = true;
		mNetWorker.locateByCellid(url);
	}

	/**
	 * Grid cells must carry a ResultTreasureList.Treasure as their tag; the cast throws
	 * ClassCastException for any other tag. The treasure is passed to ActivityTreasureScan with
	 * canscan false.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int pos,
			long itemId) {
		int id = adapterview.getId();
		
		switch (id) {		
		case R.id.gridalltreasure:
			Intent i = new Intent(mContext, ActivityTreasureScan.class);	
			i.putExtra("treasure", (ResultTreasureList.Treasure)view.getTag());
			i.putExtra("canscan", false);
			mContext.startActivity(i);
			break;

			
		default:
			break;
		}
		

		if(id == R.id.treasure_grid) {
			Object o = view.getTag();
			if(o instanceof ResultTreasureList.Treasure) {
				
				
			}
			
		}
	}
	
	public void showViewByIndex(int index)  {
		mParent.setDisplayedChild(index);
		
	}

	/**
	 * Offer cards are recognised by their Offer tag and go to handleOfferClick. Every other view
	 * is dispatched by id, and ids not listed are ignored.
	 */
	public void onClick(View v) {
		Object f = v.getTag();
		if (f instanceof ResultOfferList.Offer && f != null) {
			handleOfferClick((ResultOfferList.Offer) f);
		} else {
			int id = v.getId();
			Intent intent = null;
			switch (id) {
			// getShareSms reads mLastOfferList, so this branch relies on an offer list having been
			// received for the current vendor. A non-empty body gets the share title and the
			// vendor name on top and is handed to the messaging app through sms_body and the
			// vnd.android-dir/mms-sms type. An empty body means nothing was selected, and the
			// choseshare dialog is shown instead.
			case R.id.share_address:
				intent = new Intent(Intent.ACTION_VIEW);
				String smsbody = getShareSms();
				
				if(smsbody != null && smsbody.length() > 0) {
				    smsbody = mResources.getString(R.string.sharetitle) + "\n" +mLastVendor.mName + "\n" + smsbody;
                    intent.putExtra("sms_body", smsbody); 
                    intent.setType("vnd.android-dir/mms-sms");
                    mContext.startActivity(intent);
                    
				} else {
				    mContext.showMsgDialog(mContext, R.string.choseshare, R.string.confirm, null);
				}
				
				break;
			// All four previous buttons share one handler; handlePageClick works from the
			// displayed index, not from which button was pressed.
			case R.id.intro_dis_prepage4:
			case R.id.intro_dis_prepage3:
			case R.id.intro_dis_prepage2:
			case R.id.intro_dis_prepage1:
				handlePageClick(true);
				break;

			// Removes the overlay window, then resets and reloads the list. The progress overlay
			// is switched back to its plain style (no background, black freshhh text), undoing the
			// translucent style that relocation sets just before.
			case R.id.intro_dis_close:
				if (mIntroDisTab != null) {
					mIntroDisTab.removeAllViews();
					mWindowManager.removeView(mIntroDisTab);
				}
				resetDistrict();
				
				relocation();
				
				mLoadingDistrictListProgress.setBackgroundDrawable(null);
				TextView ttv = (TextView) mLoadingDistrictListProgress.findViewById(R.id.profret);
				ttv.setTextColor(Color.BLACK);
				ttv.setText(R.string.freshhh);

				mCurrentDisIndex = 0;
				break;
			case R.id.intro_dis_nextpage4:
			case R.id.intro_dis_nextpage1:
			case R.id.intro_dis_nextpage3:
			case R.id.intro_dis_nextpage2:
				handlePageClick(false);
				break;
			case R.id.intro_ts_nextpage1:
				mIntroTreasureTab.setDisplayedChild(1);
				break;
			case R.id.intro_ts_prepage:
				mIntroTreasureTab.setDisplayedChild(0);
				break;
			// Removes the treasure intro window, releases the adapter's images and calls
			// onTabAllTreasureScanClick. That call requests a fresh list when
			// needReloadTreasureAll is set, and otherwise restarts loading on the current adapter.
			case R.id.intro_ts_close:
				if (mIntroTreasureTab != null) {
					mWindowManager.removeView(mIntroTreasureTab);
				}
				mAdapterAllTreasure.release();
				mAdapterAllTreasure.notifyDataSetChanged();
				onTabAllTreasureScanClick();
				break;
			case R.id.tabdisimage:
			case R.id.tabdisscant:
				handleDisPanelClick(id);
				break;
			case R.id.freshdistrict:
			    relocation();
				break;
				
			case R.id.shoptreasurescantext:
			    intent = new Intent(mContext, ActivityOneShopTreasureScan.class);
	            intent.putExtra("vendor", mLastVendor);
	            mContext.startActivity(intent);
			    break;
			}
		}
	}
	
	/**
	 * Builds the share text from the current offers and the state of the check boxes: shop-time
	 * offers add hours and transit, and shop-info offers add address, phone and per-capita price.
	 * For example, with Time and Address checked and both fields present, the result is the hours
	 * line, the address line, then the app line if that box is checked. With no offers it returns
	 * "", even when the app box is checked.
	 */
	public String getShareSms() {
	    
	    int count = mLastOfferList.mOfferList.size();
	    String msg = "";
        if (count > 0) {	
            ResultOfferList.Offer f = null;
    	    for(int i=0;i<count;i++) {
    	        f = mLastOfferList.mOfferList.get(i);
    		    int type = f.mType;
    		    
    		    if(type == Constants.OFFER_TYPE_SHOPTIME) {
    		        logger.v("getShareSms offer 5");
    		        if(f.mShopHour != null && mCheckTime.isChecked()) {
    		            msg += "营业时间: " + f.mShopHour + "\n";
    		        }
    		        
                    if(f.mTrafic != null && mCheckGongJiao.isChecked()) {
                        msg += "公交: " + f.mTrafic + "\n";
                    }
    		    }else if(type == Constants.OFFER_TYPE_SHOPINFO) {
    		        logger.v("getShareSms offer 6");
                    if(f.mAddress != null && mCheckAddress.isChecked()) {
                        msg += "地址: " + f.mAddress + "\n";
                    }
    		        
                    if(f.mPhone != null && mCheckPhone.isChecked()) {
                        msg += "电话: " + f.mPhone + "\n";
                    }
                    
                    if(f.mPercapia != null && mCheckRenJun.isChecked()) {
                        msg += "人均: " + f.mPercapia + "\n";
                    }
    		    }
    	    }
        
            if(mCheckShareYouDian.isChecked()) {
                msg += "\"示例应用\"网址: http://m.sample-app.example/";
            }
    	}
        return msg;
	}

	/**
	 * Frees the treasure grid's images but keeps the adapter, so onTabAllTreasureScanClick can
	 * call startLoad on it again later.
	 */
	public void releaseMemory() {
	    
	    if(mAdapterAllTreasure != null) {
            mAdapterAllTreasure.releaseMemory();
            mAdapterAllTreasure.notifyDataSetChanged();
        }
	}

	/**
	 * Only the treasure tab needs work when the screen is shown again: onTabAllTreasureScanClick
	 * either reloads the list or restarts image loading.
	 */
	public void showCurrent() {
		if (mCurrentDisPanelID == R.id.tabdisscant) {
			onTabAllTreasureScanClick();
		}
	}

	/**
	 * Does nothing when viewID is already the current tab. Leaving the treasure tab frees the
	 * grid's images first. The new id is stored before the per-tab work runs, and the activity's
	 * back button is refreshed at the end. The tab button images are only changed here, so callers
	 * that need them set without a tab change must set them themselves.
	 */
	private void handleDisPanelClick(int viewID) {
		logger.v("handleDisPanelClick viewID = " + viewID);
		if (mCurrentDisPanelID == -1 || mCurrentDisPanelID != viewID) {

			switch (mCurrentDisPanelID) {
			case R.id.tabdisscant:
				if (mAdapterAllTreasure != null) {
					mAdapterAllTreasure.releaseMemory();
					mAdapterAllTreasure.notifyDataSetChanged();
				}
				break;
			}
			mCurrentDisPanelID = viewID;

			switch (viewID) {
			case R.id.tabdisimage:
				logger.v("handleDisPanelClick tab INDEX_DISTRICT_LIST");
				onTabDistrictlistClick();
				mTableDisScan.setDisplayedChild(INDEX_DISTRICT_LIST);
				mFreshList.setVisibility(View.VISIBLE);
				
				mTabDisButton.setImageResource(R.drawable.tabdis_s);
				mTabTreasureScanButton.setImageResource(R.drawable.tabscant_uns);
				break;
			case R.id.tabdisscant:
				logger.v("handleDisPanelClick tab INDEX_ALLTREASURE_SCAN");
				onTabAllTreasureScanClick();
				mTableDisScan.setDisplayedChild(INDEX_ALLTREASURE_SCAN);
				mFreshList.setVisibility(View.GONE);
				mTabDisButton.setImageResource(R.drawable.tabdis_uns);
				mTabTreasureScanButton.setImageResource(R.drawable.tabscant_s);
				break;
			}

			mContext.updateBackButton();
		}
	}

	/**
	 * Clamps to the five intro pages: index 0 cannot go back and index 4 cannot go forward. From
	 * page 2, a previous click shows 1 and a next click shows 3.
	 */
	private void handlePageClick(boolean pre) {
		int index = mIntroDisTab.getDisplayedChild();
		if (pre) {
			if (index > 0) {
				mIntroDisTab.setDisplayedChild(index - 1);
			}
		} else {
			if (index < 4) {
				mIntroDisTab.setDisplayedChild(index + 1);
			}
		}
	}

	/**
	 * Coupon and special-coupon offers open CouponDetailActivity with id, type and a validity line
	 * that is always built. Message offers add the validity line only when both times are
	 * non-null, and pass no id. Shop introductions open ActivityVendorIntroduce with the
	 * description. Comment offers open the comment list for mLastVendor's id. Other types do
	 * nothing.
	 */
	private void handleOfferClick(ResultOfferList.Offer f) {

		mLastOffer = f;

		int type = f.mType;
		
		switch (type) {
		case Constants.OFFER_TYPE_COUPON:
		case Constants.OFFER_TYPE_SPECIAL_COUPON:
			Intent i = new Intent(mContext, CouponDetailActivity.class);
			i.putExtra("couponname", f.mName);
			i.putExtra("coupondes", f.mDescription);
			i.putExtra("couponid", f.mID);
			i.putExtra("offertype", f.mType);
			
				String time = "有效期: " + f.mStartTime + " 至  " + f.mEndTime;
				i.putExtra("coupontime", time);
			mContext.startActivity(i);

			break;
		case Constants.OFFER_TYPE_MSG:
			i = new Intent(mContext, CouponDetailActivity.class);
			i.putExtra("couponname", f.mName);
			i.putExtra("coupondes", f.mDescription);
			i.putExtra("offertype", f.mType);
			if (f.mStartTime != null && f.mEndTime != null) {
				String stime = "有效期: " + f.mStartTime + " 至  " + f.mEndTime;
				i.putExtra("coupontime", stime);
			}
			mContext.startActivity(i);
			break;
		case Constants.OFFER_TYPE_SHOP_INTRODUCE:
			i = new Intent(mContext, ActivityVendorIntroduce.class);
			i.putExtra("vendordes", f.mDescription);
			mContext.startActivity(i);
			break;
		case Constants.OFFER_TYPE_COMMENTS:
			i = new Intent(mContext, ActivityDianPingList.class);
			i.putExtra("vendor_id", mLastVendor.mID);
			i.putExtra("commentstotal", f.mCommentsCount);
			mContext.startActivity(i);
			break;
		}

	}

	void loadDianping(ResultOfferList.Offer f) {
	}

	void sendComments() {

	}

	/**
	 * Sends a join-fans request with brand_id=1 and the common parameters only; the reply goes to
	 * onJoinFansFinished through onGetResult.
	 */
	void joinFans() {
		String url = Constants.HOST + "u_joinfans.do?" + "brand_id=" + 1 + "&"
				+ Util.getCommonParam(mContext);

		mNetWorker.joinFans(url);

	}

	void switchFansView(int index) {

	}

	void loadComments(int vendorid, int brandid) {

	}

	public void onTabItemClick(int viewID) {
		logger.v("onTabItemClick  current = " + mCurrentDisScanIndex
				+ " viewID = " + viewID);
		
	}

	private void onTabDistrictlistClick() {

	}

	/**
	 * Requests the list only when a reload is needed and none is in flight; isLoadingAllTreasure
	 * then blocks repeats until onGetAllTreasureFinished. Otherwise the existing adapter restarts
	 * image loading, which brings back images dropped by releaseMemory.
	 */
	private void onTabAllTreasureScanClick() {

		if (needReloadTreasureAll && !isLoadingAllTreasure) {
			String url = Constants.HOST + "u_treasurelist.do?"
					+ Util.getCommonParam(mContext) + "&"
					+ mNetWorker.getRequestParam();

			mNetWorker.getAllTreasureList(url);
			isLoadingAllTreasure = true;
			mLoadingAllTreasureProgress.setVisibility(View.VISIBLE);
		} else {
			if (mAdapterAllTreasure != null) {
				mAdapterAllTreasure.startLoad();
			}
		}
	}

	/**
	 * Builds a two-item demo grid from hard-coded treasures that share one decoded bitmap, and
	 * installs it as mAdapterAllTreasure. It therefore replaces any real list adapter until the
	 * next reload.
	 */
	private void setIntroduceTreasureScan() {
		ArrayList<ResultShowItem> list = new ArrayList<ResultShowItem>();
		Bitmap b = BitmapFactory.decodeResource(mResources,
				R.drawable.scan_xiangji);

		ResultTreasureList.Treasure t = new ResultTreasureList.Treasure();
		t.mName = "示例商户宝贝";
		t.mPhoto = b;
		t.mBucks = 10;
		t.mRewardType = 1;
		t.mScanType = ResultTreasureList.Treasure.SCAN_TYPE_SUISHOU;
		list.add(t);
		ResultTreasureList.Treasure t1 = new ResultTreasureList.Treasure();
		t1.mName = "示例商户宝贝";
		t1.mPhoto = b;
		t1.mBucks = 50;
		t1.mRewardType = 1;
		t1.mScanType = ResultTreasureList.Treasure.SCAN_TYPE_DAODIAN;
		list.add(t1);
		mAdapterAllTreasure = new ShowItemListAdapter(mContext, ShowItemListAdapter.TYPE_TREASURE_ALL, list);
		mTreasureGridAll.setAdapter(mAdapterAllTreasure);
	}

	/**
	 * Two-page overlay for the treasure tab. Its buttons, intro_ts_nextpage1, intro_ts_prepage and
	 * intro_ts_close, are handled directly in onClick rather than through handlePageClick.
	 */
	private void showIntroduceTreasureScan() {
		mIntroTreasureTab = (ViewAnimator) mInflater.inflate(
				R.layout.introduce_treasurescan, null);
		mIntroTreasureTab.setFocusable(true);
		mIntroTreasureTab.setFocusableInTouchMode(true);
		mIntroTreasureTab.addView(generateTreasureScanFirstView());
		mIntroTreasureTab.addView(generateTreasureScanSecondView());
		mIntroTreasureTab.setDisplayedChild(0);
		mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.CENTER;
		mWindowManager.addView(mIntroTreasureTab, mWindowParams);
	}

	/**
	 * First treasure intro page: only a next button, with a left arrow at 30, 230 pixels since
	 * scale is 1.0f.
	 */
	private View generateTreasureScanFirstView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_treasurescan_one, null);
		textIntroduce.findViewById(R.id.intro_ts_nextpage1).setOnClickListener(
				this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (295 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (30 * scale), (int) (230 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.leftarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * Second treasure intro page: previous and close buttons, with a right arrow at 130, 240
	 * pixels.
	 */
	private View generateTreasureScanSecondView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);
		mContext.getDensity();
		float scale = 1.0f;
		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_treasurescan_two, null);

		textIntroduce.findViewById(R.id.intro_ts_prepage).setOnClickListener(
				this);
		textIntroduce.findViewById(R.id.intro_ts_close).setOnClickListener(
				this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (305 * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);

		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (130 * scale), (int) (240 * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.rightarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);

		return root;
	}

	/**
	 * Uses mLastVendor's id with brand 0, so it needs a vendor page to have been opened.
	 */
	public void loadComments() {
		loadComments(mLastVendor.mID, 0);

	}

	public void clearComments() {

	}

	/**
	 * The superclass gets the first chance at each result, and only unhandled actions are
	 * dispatched here. Offer, check-in, prop and coupon results are dropped when the activity is
	 * not shown to the user. Whatever branch runs, this method returns false.
	 */
	@Override
	public boolean onGetResult(int action, byte[] data) {
		boolean handled = super.onGetResult(action, data);
		if (!handled) {

			switch (action) {
			case Constants.ACTION_TYPE_LOCATE_BY_CELLID:
				logger.v("action = " + action);
				onLocateFinished(data);
				break;
			case Constants.ACTION_TYPE_GET_ALL_TREASURE_LIST:
				logger.v("action = " + action);
				onGetAllTreasureFinished(data);
				break;
			case Constants.ACTION_TYPE_GET_OFFER_ONESHOP:
				logger.v("action = " + action);
				if(mContext.isShownToUser) {
				    onGetOfferOneShopFinished(data);
				}
				break;
			case Constants.ACTION_TYPE_CHECKIN:
                logger.v("action = " + action);
                if(mContext.isShownToUser) {
                    onCheckinFinished(data);
                }
                break;
			case Constants.ACTION_TYPE_GET_PROP:
                logger.v("action = " + action);
                if(mContext.isShownToUser) {
                    onGetPropFinished(data);
                }
                break;
				
			case Constants.ACTION_TYPE_GET_BRAND_LIST_ONESHOP:
				logger.v("action = " + action);
				onGetBrandListOneShopFinished(data);
				break;
				
			case Constants.ACTION_TYPE_GET_FANS_COMMENTS:
				logger.v("action = " + action);
				onGetFansCommentsOneShopFinished(data);
				break;
				
			case Constants.ACTION_TYPE_JOIN_FANS:
				logger.v("action = " + action);
				onJoinFansFinished(data);
				break;
				
			case Constants.ACTION_TYPE_GET_COUPON:
				logger.v("action = " + action);
				// CouponDetailActivity sends the same request while this screen is behind it.
				if(mContext.isShownToUser) {
				    onGetCouponFinished(data);
				}
				break;
				
			case Constants.ACTION_TYPE_MORE_DISTRICT:
				logger.v("action = " + action);
				onLoadMoreDistrictFinished(data);
				break;
				
			case Constants.ACTION_TYPE_DETECT_KUDIAN:
			    logger.v("action = " + action);
			    onDetectKuDian(data);
			    break;
				
			}
		}
		return false;
	}

	/**
	 * Looks the treasure up by id in the grid adapter and marks it UNEFFECTIVE in place. The item
	 * found is cast to Treasure, so ids must belong to treasure items.
	 */
	public void updateTreasureStatus(int tid) {
	    
	    if(mAdapterAllTreasure != null) {
	        ResultShowItem rsi = mAdapterAllTreasure.getItemById(tid);
	        if(rsi != null) {
	            ResultTreasureList.Treasure t = (ResultTreasureList.Treasure) rsi;
	            t.mEffective = ResultTreasureList.Treasure.UNEFFECTIVE;
	        }
	    }
	}
	
	/**
	 * Handles the reply to detectKuDianInfo or findTreasure. A missing or unparsable reply shows a
	 * network error and stops the check. When the result is OK, rewards, tasks and messages are
	 * applied; a walkined result shows its messages; an invalid-data result restarts the check and
	 * a server error shows an error, both returning early. In all remaining cases the walk-in
	 * vendor's page is opened and the list is re-centred on it.
	 */
	private void onDetectKuDian(byte[] data) {
	    logger.v("onDetectKuDian");
	    // Cleared first, so a later detectKuDianInfo is not blocked even when this reply turns out
	    // to be an error.
	    isCheckingKuDian = false;
	    if (data == null) {
            mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
            mContext.stopKuDianCheck();
        } else {
            ResultKuDianInfo r = XMLParser.parseKuDianInfoXML(new ByteArrayInputStream(data));
            
            if (r == null) {
                mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
                mContext.stopKuDianCheck();
            } else {
                mContext.stopFreshKudianLogo();
                Vendor v = null;
                String name = null;
                // The walk-in vendor is looked up in the current list so its own row object can be
                // shown. The UpdateWalkin broadcast with its id is sent before the result code is
                // checked.
                if(r.mWalkinVendor != null) {
                    logger.v("onDetectKuDian getvendor id = " + r.mWalkinVendor.mID);
                    if(mAdapterDistrictList != null) {
                        v = mAdapterDistrictList.findVendorByID(r.mWalkinVendor.mID);
                    }
                    Intent i = new Intent("com.ixlevel.intent.action.UpdateWalkin");
                    i.putExtra("vendor_id", r.mWalkinVendor.mID);
                    mContext.sendBroadcast(i);
                }
                // Each medal and bonus is stored and announced in its own dialog, so a reply with
                // two medals and one bonus opens three dialogs.
                if(mContext.returnResultOK(mContext, r)) {
                    
                    if(r.mWalkinMedals != null) {
                        for(int i=0;i<r.mWalkinMedals.size();i++) {
                            ResultMedalList.Medal m = r.mWalkinMedals.get(i);
                            mContext.updateMyMedal(m);
                            mContext.showMsgDialog(mContext, "恭喜您获得" + m.mName, R.string.confirm, null);
                        }
                    }
                    
                    if(r.mWalkinBonuss != null) {
                        for(int i=0;i<r.mWalkinBonuss.size();i++) {
                            ResultBonusList.Bonus b = r.mWalkinBonuss.get(i);
                            mContext.updateMyBonus(b);
                            mContext.showMsgDialog(mContext, "恭喜您获得" + b.mName, R.string.confirm, null);
                        }
                    }
                    
                    if(r.mWalkTask != null) {
                        mContext.updateTasks(r.mWalkTask);
                        mContext.showMsgDialog(mContext, "恭喜您获得了新任务", R.string.confirm, null);
                    }
                    
                    if(r.mWalkinVendor != null) {
                        name = r.mWalkinVendor.mName;
                    }
                    
                    // Empty and null messages are skipped. A NOTREGIST walk-in code makes the
                    // dialog's confirm open RegistActivity and a NOTACTIVE code makes it open
                    // ActiveActivity; any other code shows a plain dialog.
                    if(r.mPromotionMsg != null && r.mPromotionMsg.size() > 0) {
                        for(int i=0;i<r.mPromotionMsg.size();i++) {
                            String msg = r.mPromotionMsg.get(i);
                            if(msg != null && msg.length() > 0) {
                                if(r.mWalkinRC == Constants.RETURN_CODE_WALKIN_NOTREGIST) {
                                    DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                                       
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mContext.startActivity(new Intent(mContext, RegistActivity.class));
                                        }
                                    };
                                    
                                    mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, okl, null);
                                } else if(r.mWalkinRC == Constants.RETURN_CODE_WALKIN_NOTACTIVE) {
                                    DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mContext.startActivity(new Intent(mContext, ActiveActivity.class));
                                        }
                                    };
                                    
                                    mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, okl, null);
                                } else {
                                    mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, null);
                                }
                            }
                        }
                    }
                    
                    // shareWeiBo gets -1 as the vendor id when the reply names no walk-in vendor.
                    int vendorid = -1;
                    if(r.mWalkinVendor != null) {
                        vendorid = r.mWalkinVendor.mID;
                    }
                    mContext.shareWeiBo(1, vendorid, -1, -1, -1, r.mShareWeiBoMsg);
                    
                    mContext.updateInfo(r.mProfile, null, null, null, null, name,true);
                    mContext.stopKuDianTimer();
                     
                } else if(r.mRC == Constants.RETURN_CODE_WALKINED) {
                    
                    // bpop stays true only when no non-empty promotion message was shown. The
                    // fallback walkined dialog then reads r.mWalkinVendor.mName, so it needs a
                    // vendor in the reply.
                    boolean bpop = true;
                    if(r.mPromotionMsg != null) {
                        
                        if(r.mPromotionMsg != null && r.mPromotionMsg.size() > 0) {
                            for(int i=0;i<r.mPromotionMsg.size();i++) {
                                String msg = r.mPromotionMsg.get(i);
                                if(msg != null && msg.length() > 0) {
                                    bpop = false;
                                    if(r.mWalkinRC == Constants.RETURN_CODE_WALKIN_NOTREGIST) {
                                        DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                                           
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mContext.startActivity(new Intent(mContext, RegistActivity.class));
                                            }
                                        };
                                        
                                        mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, okl, null);
                                    } else if(r.mWalkinRC == Constants.RETURN_CODE_WALKIN_NOTACTIVE) {
                                        DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mContext.startActivity(new Intent(mContext, ActiveActivity.class));
                                            }
                                        };
                                        
                                        mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, okl, null);
                                    } else {
                                        mContext.showMsgDialog(mContext, r.mPromotionMsg.get(i), R.string.confirm, null);
                                    }
                                }
                            }
                        } 
                    }
                    
                    if(bpop) {
                        mContext.showMsgDialog(mContext,
                            mResources.getString(R.string.walkined, r.mWalkinVendor.mName), 
                            R.string.confirm, null);
                    }
                    mContext.stopKuDianCheck();
                    mContext.stopKuDianTimer();
                } else if(r.mRC == Constants.RETURN_CODE_INVILIDATA) {
                    // An invalid-data reply restarts the check with false and returns before any
                    // page change, vibration or sound.
                    mContext.startKuDianCheck(false);
                    return;
                } else if(r.mRC == Constants.RETURN_CODE_SERVER_ERROR) {
                    mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
                    return;
                } 
                
                // The list's own Vendor is preferred over the parsed one; either way mPosition is
                // set to 0 before the page is built, so the header distance is computed for
                // position 0.
                if(v != null) {
                    v.mPosition = 0;
                    showVendorPage(v);
                } else if(r.mWalkinVendor != null) {
                    r.mWalkinVendor.mPosition = 0;
                    showVendorPage(r.mWalkinVendor);
                }
                
                // jumpToOneDistrictView ends with the tab image panel hidden, which matches the
                // vendor page that showVendorPage has just displayed.
                jumpToOneDistrictView();
                mContext.vibrate();
                mContext.playSound();
                
                // When mLastVendor's coordinates differ from the stored exact position, they are
                // saved in Person and the list is reloaded around them with offset 0. Later
                // load-more requests then send these coordinates, because they are non-zero.
                Person p = Person.getPersonInstance();
                if(mLastVendor != null && (p.mExLongitude != mLastVendor.mLongtidude
                        || p.mExLatitude != mLastVendor.mLatitude)) {
                    p.mExLongitude = mLastVendor.mLongtidude;
                    p.mExLatitude = mLastVendor.mLatitude;
                    
                   
                    resetDistrict();
                    locateByLonLat(p.mExLongitude, p.mExLatitude, 0);
                }
                
            }
        }
        
    }



    /**
     * Hides the loading dialog opened by getCouponInOffer before any check, so it closes on
     * failure too. Only an OK result shows getcoupon_ok; for other results returnResultOK is left
     * to report.
     */
    private void onGetCouponFinished(byte[] data) {
		logger.v("onGetCouponFinished");
		mContext.showLoadingDialog(false, null);
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {
				if (mContext.returnResultOK(mContext, r)) {
					mContext.showLoadingDialog(false, null);
					mContext.showMsgDialog(mContext, R.string.getcoupon_ok,
							R.string.confirm, null);

				}

			}
		}
	}

	private void onFindTreasureFinished(byte[] data) {
		
	}
	

	/**
	 * The prop name, and the bonus that comes with it, are used only when the result is OK and a
	 * prop is present. The medal and the profile update are applied even for a non-OK result.
	 * updateCheckinStatus always runs on a parsed reply, so the vendor's check-in is marked used
	 * either way.
	 */
	private void onGetPropFinished(byte[] data) {
		logger.v("onGetPropFinished");
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {
			ResultCheckIn r = XMLParser.parseCheckInXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {

			    String propname = null;
			    String medalname = null;
			    String bonusname = null;
                if (mContext.returnResultOK(mContext, r)) {
                    
                    
                    if(r.mCheckinProp != null) {
                        propname = r.mCheckinProp.mName;
                        logger.v("onGetPropFinished vendorid = " + r.mCheckinVendorID);
                        mContext.updateTaskList(r.mCheckinProp.mID);
                        if(r.mCheckinBonus != null) {
                            bonusname = r.mCheckinBonus.mName;
                            mContext.updateMyBonus(r.mCheckinBonus);
                        }
                    } 
                }
                
                if(r.mCheckinMedal != null) {
                    medalname = r.mCheckinMedal.mName;
                    mContext.updateMyMedal(r.mCheckinMedal);
                }
                
                mContext.updateInfo(r.mProfile, medalname, propname, bonusname, r.mLevelUpTask, null,true);
                updateCheckinStatus(r.mCheckinVendorID);
				
			}
		}
	}
	
	
	
	/**
	 * Shows a non-cancelable dialog whose positive button opens the activity's bonus view and
	 * whose negative button only closes it.
	 */
	private void showViewBonusDialog() {
	    
	    DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
           
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContext.showBonus();
            }
        };
	    
        String msg = "激活红包已放入您的收藏夹下,是否查看?";
       
        AlertDialog.Builder    adb = new AlertDialog.Builder(mContext);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setMessage(msg);
        adb.setPositiveButton(R.string.view, lis);
        adb.setNegativeButton(R.string.cancel, null);
        adb.setCancelable(false);
        adb.create().show();
        
    }

    /**
     * On an OK result the vendor's check-in is marked used before the medal and profile are
     * applied; a non-OK result changes nothing here.
     */
    private void onCheckinFinished(byte[] data) {
		logger.v("onCheckinFinished");
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {
			ResultCheckIn r = XMLParser.parseCheckInXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {
			    if (mContext.returnResultOK(mContext, r)) {
                    logger.v("onCheckinFinished checkinid = " + r.mCheckinVendorID);
                    updateCheckinStatus(r.mCheckinVendorID);
                    String medalname = null;
                    
                    if(r.mCheckinMedal != null) {
                        medalname = r.mCheckinMedal.mName;
                        mContext.updateMyMedal(r.mCheckinMedal);
                    }
 
                    mContext.updateInfo(r.mProfile, medalname, null, null, r.mLevelUpTask, null, true);

                } 
            }
		}
	}

	/**
	 * Setting mEffective to 0 is what makes checkinOneDistrict skip this vendor next time. Vendors
	 * not in the current list, or a null adapter, are ignored.
	 */
	private void updateCheckinStatus(int vendorid) {
	    if(mAdapterDistrictList != null) {
            Vendor v = mAdapterDistrictList.findVendorByID(vendorid);
            if(v != null) {
                v.mCheckIn.mEffective = 0;
                mAdapterDistrictList.updateCheckinStatus(v);
            }
            
        }
    }

    private void onJoinFansFinished(byte[] data) {
		
	}
	

	/**
	 * Clears isLoadingDistrict and hides both progress views before parsing, so a failed reply
	 * still lets the user refresh again. Only an OK result replaces the list.
	 */
	private void onLocateFinished(byte[] data) {
		logger.v("onLocateFinished");
		isLoadingDistrict = false;
		mFreshHander.removeMessages(MSG_FRESH);
		if(mLoadMoreDistrict != null) {
			mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.GONE);
		}
		mLoadingDistrictListProgress.setVisibility(View.GONE);
		DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mContext.startListenLocation();

			}
		};
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {
			ResultVendorList r = XMLParser.parseVendorListXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {
				if (mContext.returnResultOK(mContext, r)) {
					handleLocateCellIDResult(r);
				}

			}
		}
	}
	
	/**
	 * Clears loadingMoreDistrict and hides the footer spinner first, so the footer can be tapped
	 * again even after an error. An OK result is appended by handleLoadMoreDistrictResult.
	 */
	private void onLoadMoreDistrictFinished(byte[] data) {
		logger.v("onLoadMoreDistrictFinished");
		loadingMoreDistrict = false;
		if(mLoadMoreDistrict != null) {
			mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.GONE);
		}
		mLoadingDistrictListProgress.setVisibility(View.GONE);
		DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String url = Constants.HOST + "u_searchpoi.do?"
				+ Util.getCommonParam(mContext) + "&" + mNetWorker.getRequestParam() + "&" + "pn"
				+ "=" + mAdapterDistrictList.nextPage() + "&" + "cellid" + "=" + mNetWorker.getLastCellID()
				
				+ "&" + "qttype" + "=" + 2;
				
				mNetWorker.loadMoreDistrictCellid(url);
				loadingMoreDistrict = true;
				mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.VISIBLE);
			}
		};
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {

			ResultVendorList r = XMLParser.parseVendorListXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {
				if (mContext.returnResultOK(mContext, r)) {
					handleLoadMoreDistrictResult(r);
				}

			}
		}
	}
	

	/**
	 * needReloadTreasureAll is cleared only on an OK result, so after any failure the next tab
	 * visit asks again. The treasures are copied into a list of ResultShowItem because the adapter
	 * takes that type, and a new adapter replaces any old one before loading starts.
	 */
	private void onGetAllTreasureFinished(byte[] data) {
		logger.v("onGetAllTreasureFinished");
		isLoadingAllTreasure = false;
		mLoadingAllTreasureProgress.setVisibility(View.GONE);
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {

			ResultTreasureList r = XMLParser.parseTreasureListXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {

				if (mContext.returnResultOK(mContext, r)) {
					logger.v("all treasure ok ");
					needReloadTreasureAll = false;
					ArrayList<ResultShowItem> list = new ArrayList<ResultShowItem>();
					for (int i = 0; i < r.mTreasureList.size(); i++) {
						list.add(r.mTreasureList.get(i));
					}
					mAdapterAllTreasure = new ShowItemListAdapter(mContext, ShowItemListAdapter.TYPE_TREASURE_ALL,
							list);
					mTreasureGridAll.setAdapter(mAdapterAllTreasure);
					mAdapterAllTreasure.startLoad();
				}

			}
		}
	}

	
	/**
	 * The spinner is hidden first, whatever the outcome. On an OK result the old offer list is
	 * emptied and dropped, the new list becomes mLastOfferList, and the views are built.
	 * buildOfferView adds to mOfferList without clearing it; showVendorPage clears it through
	 * resetAllPaper before each new request.
	 */
	private void onGetOfferOneShopFinished(byte[] data) {
		logger.v("onGetOfferOneShopFinished");
		mShopOfferLoadingView.setVisibility(View.GONE);
		if (data == null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
		} else {

			ResultOfferList r = XMLParser.parseOfferListXML(new ByteArrayInputStream(data));
			if (r == null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network,
						R.string.confirm, null);
			} else {

				if (mContext.returnResultOK(mContext, r)) {
				    if (mLastOfferList != null
                            && mLastOfferList.mOfferList != null) {

                        int size = mLastOfferList.mOfferList.size();
                        for (int i = 0; i < size; i++) {
                            ResultOfferList.Offer offer = mLastOfferList.mOfferList.remove(0);
                        }
                        mLastOfferList.mOfferList.clear();
                        mLastOfferList = null;

                        System.gc();
                    }
				    mLastOfferList = r;
					needReloadOfferoOneShop = false;
					// An OutOfMemoryError or IllegalStateException during building is printed and
					// ignored, and the share button is still shown, so the page may then show only
					// part of the offers.
					try {
					    buildOfferView(r);
	                } catch(OutOfMemoryError e) {
	                    e.printStackTrace();
	                   
	                } catch(IllegalStateException e) {
	                    e.printStackTrace();
	                    
	                }
					
					mButtonShareAddress.setVisibility(View.VISIBLE);
					// The in-shop scan entry is shown only when the reply reports
					// ResultOfferList.HAS; any other value hides it.
					if(r.bHasScan == ResultOfferList.HAS) {
					    mButtonShopTreasureScan.setVisibility(View.VISIBLE);
					} else {
					    mButtonShopTreasureScan.setVisibility(View.GONE);
					}

				}
			}
		}
	}

	/**
	 * Returns the share panel to its starting state: panel hidden, the five detail boxes
	 * unchecked, not clickable, drawn with nocheck and grey text, and the share-app box checked.
	 * buildOfferView then enables only the boxes whose data exists, so a box never offers a field
	 * the vendor lacks.
	 */
	public void resetCheckStatus() {
	    mShareLayout.setVisibility(View.GONE);

        mCheckAddress.setChecked(false);
        mCheckPhone.setChecked(false);
        mCheckTime.setChecked(false);
        mCheckGongJiao.setChecked(false); 
        mCheckRenJun.setChecked(false);
        
        mCheckShareYouDian.setChecked(true);
        
        mCheckAddress.setClickable(false);
        mCheckPhone.setClickable(false);
        mCheckTime.setClickable(false);
        mCheckGongJiao.setClickable(false);
        mCheckRenJun.setClickable(false);
        
        mCheckAddress.setButtonDrawable(R.drawable.nocheck);
        mCheckPhone.setButtonDrawable(R.drawable.nocheck);
        mCheckTime.setButtonDrawable(R.drawable.nocheck);
        mCheckGongJiao.setButtonDrawable(R.drawable.nocheck);
        mCheckRenJun.setButtonDrawable(R.drawable.nocheck);

        mCheckAddress.setTextColor(0xff888888);
        mCheckPhone.setTextColor(0xff888888);
        mCheckTime.setTextColor(0xff888888);
        mCheckGongJiao.setTextColor(0xff888888);
        mCheckRenJun.setTextColor(0xff888888);
	}
	
	/**
	 * Starts loading the logo when a URL exists, then adds one view per offer in list order;
	 * unknown types add nothing. Shop-time and shop-info offers also enable the matching share
	 * boxes. Address and phone become checked as well, while hours, transit and per-capita become
	 * clickable but stay unchecked. The share panel is shown only when at least one offer exists.
	 */
	private void buildOfferView(ResultOfferList r) {
		
		
		if(r.mLogoUrl != null) {
			mContext.startLoadSinglePicture(mVendorLogo, r.mLogoUrl, false, false);
		}
		int count = r.mOfferList.size();
		if (count > 0) {			
			ResultOfferList.Offer f = null;
			for(int i=0;i<count;i++) {
				f = r.mOfferList.get(i);
				int type = f.mType;
				switch (type) {
				case Constants.OFFER_TYPE_COUPON:
				case Constants.OFFER_TYPE_SPECIAL_COUPON:
				    logger.v("add a offer 1, 10");
				    mOfferList.addView(couponView(f));
					
					break;
				case Constants.OFFER_TYPE_MSG:
				    logger.v("add a offer 2");
					mOfferList.addView(msgZheView(f));
					break;
				case Constants.OFFER_TYPE_SHOP_INTRODUCE:
				    logger.v("add a offer 3");
				    // Introductions longer than 90 characters use the clickable six-line layout,
				    // and shorter ones a plain title and text. A 120-character description takes
				    // the first path and a 60-character one the second. mDescription must be
				    // non-null here.
				    if(f.mDescription.length() > 90) {
				        mOfferList.addView(shopIntroduceView(f));
				    } else {
				        mOfferList.addView(twoTextView(f.mName, f.mDescription, type));
				    }
					break;
				case Constants.OFFER_TYPE_SUGGEST:
				case Constants.OFFER_TYPE_PROMOTION:
				    logger.v("add a offer 4 9");
					mOfferList.addView(twoTextView(f.mName, f.mDescription, type));
					break;
				case Constants.OFFER_TYPE_SHOPTIME:
					logger.v("add a offer 5");
					mOfferList.addView(shopTimeView(f));
					
					if(f.mShopHour != null && f.mShopHour.length() > 0) {
					    mCheckTime.setButtonDrawable(R.drawable.selector_checkbox);
	                    mCheckTime.setClickable(true);
	                    mCheckTime.setTextColor(0xff000000);
					}
					
					if(f.mTrafic != null && f.mTrafic.length() > 0) {
					    mCheckGongJiao.setButtonDrawable(R.drawable.selector_checkbox);
	                    mCheckGongJiao.setClickable(true);
	                    mCheckGongJiao.setTextColor(0xff000000);
					}
					break;
				case Constants.OFFER_TYPE_SHOPINFO:
					logger.v("add a offer 6");
					mOfferList.addView(shopInfoView(f));
					if(f.mAddress != null && f.mAddress.length() > 0) {
					    mCheckAddress.setChecked(true);
                        mCheckAddress.setClickable(true);
                        mCheckAddress.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckAddress.setTextColor(0xff000000);
					}
					if(f.mPhone != null && f.mPhone.length() > 0) {
					    mCheckPhone.setTextColor(0xff000000);
					    mCheckPhone.setClickable(true);
					    mCheckPhone.setChecked(true);
					    mCheckPhone.setButtonDrawable(R.drawable.selector_checkbox);
					    mCheckPhone.setTextColor(0xff000000);
                    }
					if(f.mPercapia != null && f.mPercapia.length() > 0) {
					    
					    mCheckRenJun.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckRenJun.setClickable(true);
                        mCheckRenJun.setTextColor(0xff000000);
                    }
					break;
				case Constants.OFFER_TYPE_COMMENTS:
					logger.v("add a offer 7");
					mOfferList.addView(shopCommentsView(f));
					break;
				case Constants.OFFER_TYPE_TUIJIE:
				    logger.v("add a offer 8");
					mOfferList.addView(twoTextView(f.mName, f.mDescription, type));
					break;
				default:
					break;
				}
			}
			mShareLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Coupon card: the Offer is stored as the tag of the clickable root, which is how onClick
	 * routes a tap to handleOfferClick.
	 */
	private LinearLayout couponView(ResultOfferList.Offer f) {
		LinearLayout offerLayout = (LinearLayout) mInflater.inflate(
				R.layout.offer_t1, null);
		BelowHuduView b = (BelowHuduView) offerLayout.findViewById(R.id.belowroot);
		b.setMidAndBelowResource(R.drawable.white, R.drawable.xiahudu);
		TextView title = (TextView) offerLayout.findViewById(R.id.title);
		title.setText(f.mName);
		ImageView tv = (ImageView) offerLayout.findViewById(R.id.titleicon);
		tv.setImageResource(R.drawable.iconquan);
		
		TextView des = (TextView) offerLayout.findViewById(R.id.des);
		des.setText(f.mDescription);
		b.setTag(f);
		b.setMyOnClickListener(this);
		return offerLayout;

	}

	/**
	 * Same card layout as couponView but with the discount icon and the description limited to six
	 * lines.
	 */
	private LinearLayout msgZheView(ResultOfferList.Offer f) {
		LinearLayout offerLayout = (LinearLayout) mInflater.inflate(
				R.layout.offer_t1, null);
		BelowHuduView b = (BelowHuduView) offerLayout.findViewById(R.id.belowroot);
		b.setMidAndBelowResource(R.drawable.white, R.drawable.xiahudu);
		TextView title = (TextView) offerLayout.findViewById(R.id.title);
		title.setText(f.mName);
		ImageView tv = (ImageView) offerLayout.findViewById(R.id.titleicon);
		tv.setImageResource(R.drawable.iconzhe);
		
		TextView des = (TextView) offerLayout.findViewById(R.id.des);
		des.setText(f.mDescription);
		b.setTag(f);
		des.setMaxLines(6);
		b.setMyOnClickListener(this);
		return offerLayout;

	}

	/**
	 * Plain title and text layout; the icon is chosen by offer type, and types not listed in the
	 * switch keep the layout's default icon.
	 */
	private LinearLayout twoTextView(String sTitle, String sDes, int type) {
		LinearLayout textLayout = (LinearLayout) mInflater.inflate(
				R.layout.offer_t2, null);
		TextView title = (TextView) textLayout.findViewById(R.id.title);
		title.setText(sTitle);
		ImageView tv = (ImageView) textLayout.findViewById(R.id.titleicon);
		switch (type) {
		case Constants.OFFER_TYPE_SHOP_INTRODUCE:
			tv.setImageResource(R.drawable.iconintro);
			break;
		case Constants.OFFER_TYPE_SUGGEST:
			tv.setImageResource(R.drawable.iconjian);
			break;
		case Constants.OFFER_TYPE_TUIJIE:
			tv.setImageResource(R.drawable.iconshtuijian);
			break;
		case Constants.OFFER_TYPE_PROMOTION:
			tv.setImageResource(R.drawable.iconhuodong);
			break;
		}

		TextView des = (TextView) textLayout.findViewById(R.id.des);
		des.setText(sDes);
		return textLayout;
	}
	
	/**
	 * Inflated once and reused for every vendor; resetAllPaper must detach it before it is added
	 * again.
	 */
	LinearLayout mShopTimeLayout = null;
	/**
	 * Each row of the reused layout is shown only when its text is non-empty, and otherwise
	 * collapsed, so values from the previous vendor cannot stay visible.
	 */
	private LinearLayout shopTimeView(ResultOfferList.Offer f) {
	    if(mShopTimeLayout == null) {
	        mShopTimeLayout = (LinearLayout) mInflater.inflate(R.layout.offer_t5, null);
	    }
	    
		View trafic = mShopTimeLayout.findViewById(R.id.vendor_trafic);
		
		if(f.mTrafic != null && f.mTrafic.length() > 0) {
		    trafic.setVisibility(View.VISIBLE);
		    ((TextView) trafic.findViewById(R.id.title)).setText(R.string.gongjiao);
	        TextView des = (TextView) trafic.findViewById(R.id.des);
	        des.setText(f.mTrafic);
		} else {
		    trafic.setVisibility(View.GONE);
		}
		
		ImageView tv = (ImageView) trafic.findViewById(R.id.titleicon);
        
        tv.setImageResource(R.drawable.icongongjiao);
		
		View hour = mShopTimeLayout.findViewById(R.id.vendor_hour);
		tv = (ImageView) hour.findViewById(R.id.titleicon);
        tv.setImageResource(R.drawable.iconyingye);
        if(f.mShopHour != null && f.mShopHour.length() > 0) {
            ((TextView) hour.findViewById(R.id.title)).setText(R.string.yingyeshijian);
            TextView des = (TextView) hour.findViewById(R.id.des);
            des.setText(f.mShopHour);
            hour.setVisibility(View.VISIBLE);
        } else {
            hour.setVisibility(View.GONE);
        }
		
		return mShopTimeLayout;

	}

	LinearLayout mShopInfoLayout = null;
	/**
	 * Fills the reused address, phone and per-capita layout. The address line is always shown with
	 * its prefix, and a null address shows as "null".
	 */
	private LinearLayout shopInfoView(final ResultOfferList.Offer f) {
	    if(mShopInfoLayout == null) {
	        mShopInfoLayout = (LinearLayout) mInflater.inflate(R.layout.offer_t6, null);
	    }
		
		
		TextView address = (TextView) mShopInfoLayout.findViewById(R.id.vendor_address);
		address.setText("地址: " + f.mAddress);
		
		ImageView tv = (ImageView) mShopInfoLayout.findViewById(R.id.titleaddressicon);
		tv.setImageResource(R.drawable.iconaddress);
		
		// Copies the address into mLastVendor, so the vendor object carries it after this page has
		// been built.
		mLastVendor.mAddress = f.mAddress;
		
		BelowHuduView aRoot = (BelowHuduView) mShopInfoLayout.findViewById(R.id.addressroot);
		// The map is opened with mLastVendor's coordinates read at tap time, in latitude,
		// longitude order.
		aRoot.setMyOnClickListener(new View.OnClickListener() {
		    
            @Override
            public void onClick(View v) {
                Util.startMapActivity(mContext, new float[] { mLastVendor.mLatitude, mLastVendor.mLongtidude });
            }
        });
		
		
		tv = (ImageView) mShopInfoLayout.findViewById(R.id.titlephoneicon);
		tv.setImageResource(R.drawable.iconphone);
		
		
		
		TextView phone = (TextView) mShopInfoLayout.findViewById(R.id.vendor_phone);
		BelowHuduView pRoot = (BelowHuduView) mShopInfoLayout.findViewById(R.id.phoneroot);
		View pTitleRoot = mShopInfoLayout.findViewById(R.id.phonetitleroot);
		if(f.mPhone != null && f.mPhone.length() > 0) {
		    pRoot.setVisibility(View.VISIBLE);
		    pTitleRoot.setVisibility(View.VISIBLE);
		    phone.setText(f.mPhone);
		  
		    // Numbers are split on runs of whitespace: "123 456" gives two entries and a chooser
		    // dialog that dials the picked one, while a single number asks for confirmation and
		    // then dials directly.
		    final String[] numbers = f.mPhone.split("\\s+");
            if (numbers.length > 1) {
                logger.v("more phone number");
                pRoot.setMyOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        new AlertDialog.Builder(mContext).setTitle(R.string.choosenumber)
                                .setItems(numbers, new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Util.dailThePhone(mContext, numbers[which]);
                                    }
                                }).setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                });
            } else {
                pRoot.setMyOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        logger.v("phone click");
                        
                        DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Util.dailThePhoneDirect(mContext, f.mPhone);
                            }
                        };
                        mContext.showMsgDialog(mContext, R.string.ifdailphone, R.string.confirm, okl, null);
                        
                    }
                });
            }
        } else {
            pRoot.setVisibility(View.GONE);
            pTitleRoot.setVisibility(View.GONE);
        }
		
		 // Per-capita row is collapsed when the value is null or empty.
		 View percapia = mShopInfoLayout.findViewById(R.id.vendor_percapia);
		 
		 tv = (ImageView) percapia.findViewById(R.id.titleicon);
		 tv.setImageResource(R.drawable.iconpercapia);
		 if(f.mPercapia != null && f.mPercapia.length() > 0) {
		    percapia.setVisibility(View.VISIBLE);
		    ((TextView) percapia.findViewById(R.id.title)).setText(R.string.renjun);
	        TextView des = (TextView) percapia.findViewById(R.id.des);
	        des.setText(f.mPercapia);
		 } else {
		     percapia.setVisibility(View.GONE);
		 }
		 
	return mShopInfoLayout;

	}
	LinearLayout mShopCommentsLayout = null;
	/**
	 * Reused comments card; its root carries the Offer tag, so a tap goes to handleOfferClick and
	 * opens the comment list.
	 */
	private LinearLayout shopCommentsView(ResultOfferList.Offer f) {
	    if(mShopCommentsLayout == null) {
	        mShopCommentsLayout = (LinearLayout) mInflater.inflate(R.layout.offer_t7, null);
	    }
	    
		TextView commenttitle = (TextView) mShopCommentsLayout.findViewById(R.id.commentstitle);
		commenttitle.setText(f.mName);
		ImageView tv = (ImageView) mShopCommentsLayout.findViewById(R.id.titleicon);
		tv.setImageResource(R.drawable.icondianping);


		TextView commentsum = (TextView) mShopCommentsLayout.findViewById(R.id.commentssum);
		commentsum.setText(f.mDescription);

		BelowHuduView b = (BelowHuduView) mShopCommentsLayout.findViewById(R.id.belowroot);
		b.setTag(f);
		b.setMyOnClickListener(this);

		return mShopCommentsLayout;

	}
	
	LinearLayout mShopIntroduceLayout = null;
	/**
	 * Uses the same offer_t7 layout as the comments card but keeps a separate cached instance, so
	 * both can be in mOfferList at once. The text is limited to six lines.
	 */
	private LinearLayout shopIntroduceView(ResultOfferList.Offer f) {
	    if(mShopIntroduceLayout == null) {
	        mShopIntroduceLayout = (LinearLayout) mInflater.inflate(R.layout.offer_t7, null);
	    }
		
		TextView commenttitle = (TextView) mShopIntroduceLayout.findViewById(R.id.commentstitle);
		commenttitle.setText(f.mName);
		ImageView tv = (ImageView) mShopIntroduceLayout.findViewById(R.id.titleicon);
		tv.setImageResource(R.drawable.iconintro);


		TextView commentsum = (TextView) mShopIntroduceLayout.findViewById(R.id.commentssum);
		commentsum.setMaxLines(6);
		commentsum.setText(f.mDescription);

		BelowHuduView b = (BelowHuduView) mShopIntroduceLayout.findViewById(R.id.belowroot);
		b.setTag(f);
		b.setMyOnClickListener(this);

		return mShopIntroduceLayout;

	}
	
	
	private void onGetBrandListOneShopFinished(byte[] data) {
	
	}
	
	private void onGetFansCommentsOneShopFinished(byte[] data) {
		
	}
	

	/**
	 * When the vendor page (child 1) is showing, goes back to the list, restores the tab panel and
	 * refresh button, and consumes the key by returning true. In all other cases the superclass
	 * decides.
	 */
	@Override
	public boolean onButtonBack() {
		if (mCurrentDisScanIndex == INDEX_DISTRICT_LIST) {
			logger.v("table district");
			int i = mTableMainDistricts.getDisplayedChild();
			switch (i) {
			case 1:
				mTableMainDistricts.setDisplayedChild(--i);
				
				mTabImagePanel.setVisibility(View.VISIBLE);
				mFreshList.setVisibility(View.VISIBLE);

				return true;
			case 0:
				break;
			}
		} else if (mCurrentDisScanIndex == INDEX_ALLTREASURE_SCAN) {
			logger.v("table scan");

		}
		return super.onButtonBack();
	}

	public void releaseVendor() {
	}

	/**
	 * Unregisters this object from mNetWorker before resetting, so results that arrive later are
	 * not delivered to views being torn down.
	 */
	public void releaseResource() {
	    mNetWorker.removeListener(this);
		resetDistrict();
		resetTreasureScan();
		releaseVendor();
	}

	/**
	 * Releases the adapter and forces a reload on the next treasure-tab visit.
	 */
	public void resetTreasureScan() {
		if (mAdapterAllTreasure != null) {
			mAdapterAllTreasure.release();
			mAdapterAllTreasure = null;
		}

		needReloadTreasureAll = true;
	}
	
	/**
	 * handleDisPanelClick does nothing when the list tab is already current, so the list child and
	 * the tab images are also set here directly.
	 */
	public void jumpToDistrictView() {
        mTableMainDistricts.setDisplayedChild(0);
        mTabImagePanel.setVisibility(View.VISIBLE);
        mFreshList.setVisibility(View.VISIBLE);
        handleDisPanelClick(R.id.tabdisimage);

        mTabDisButton.setImageResource(R.drawable.tabdis_s);
        mTabTreasureScanButton.setImageResource(R.drawable.tabscant_uns);
        mTabTreasureScanButton.setImageResource(R.drawable.tabscant_uns);
    }

	/**
	 * Selects the list tab like jumpToDistrictView but leaves mTableMainDistricts where it is, and
	 * ends with the tab image panel hidden, as it is on the vendor page.
	 */
	public void jumpToOneDistrictView() {
		mTabImagePanel.setVisibility(View.VISIBLE);
		mFreshList.setVisibility(View.VISIBLE);
		handleDisPanelClick(R.id.tabdisimage);

		mTabDisButton.setImageResource(R.drawable.tabdis_s);
		mTabTreasureScanButton.setImageResource(R.drawable.tabscant_uns);
		mTabTreasureScanButton.setImageResource(R.drawable.tabscant_uns);
		mTabImagePanel.setVisibility(View.GONE);
	}

	/**
	 * The barcode is encoded with Uri.encode before it is put in the URL. The request goes out
	 * through detectKudian, the same call detectKuDianInfo uses.
	 */
	public void findTreasure(String barcode) {
		logger.v("findtreasure barcode = " + barcode);
		String url = Constants.HOST + "u_findtreasure.do?" + Util.getCommonParam(mContext)
				+ "&" + mNetWorker.getRequestParam() + "&" + "barcode" + "=" + Uri.encode(barcode); 
		
		mNetWorker.detectKudian(url);
	}
	
    /**
     * Set by detectKuDianInfo and cleared when onDetectKuDian starts, so it is true only while
     * such a reply is pending.
     */
    public boolean isCheckingKuDian = false;
	
	/**
	 * The code is appended to kd_code without encoding, unlike the barcode in findTreasure.
	 */
	public void detectKuDianInfo(String kudian) {
		logger.v("detectKuDianInfo barcode = " + kudian);
		isCheckingKuDian = true;
		String url = Constants.HOST + "u_kdfixposition.do?" + Util.getCommonParam(mContext)
				+ "&" + mNetWorker.getRequestParam() + "&" + "kd_code" + "=" + kudian; 
		
		mNetWorker.detectKudian(url);
		
	}

	/**
	 * Walk-in dialog view, inflated once by showWalkinDemo and reused afterwards.
	 */
	View mView = null;
	int mCurrentScroll = 0;

	/**
	 * Adds the reused dialog as a full-screen window. Its already-in-shop button starts a walk-in
	 * check and removes the window, and its back button only removes it.
	 */
	public void showWalkinDemo() {


		if (mView == null) {
			mView = mInflater.inflate(R.layout.walkin_dialog, null);
		}
		mView.setFocusable(true);
		mView.setFocusableInTouchMode(true);
		mContext.setPopViewListener(mView);
		View alreadyInShop = mView.findViewById(R.id.alreadyinshop);
		View inshopclose = mView.findViewById(R.id.inshopback);
		alreadyInShop.setVisibility(View.VISIBLE);
		View.OnClickListener ll = new View.OnClickListener() {

			public void onClick(View v) {
				mContext.startKuDianCheck(true);
				mWindowManager.removeView(mView);
			}
		};
		alreadyInShop.setOnClickListener(ll);
		mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.CENTER;
		mWindowManager.addView(mView, mWindowParams);

		View.OnClickListener l = new View.OnClickListener() {

			public void onClick(View v) {
				mWindowManager.removeView(mView);

			}
		};
		inshopclose.setOnClickListener(l);

	}
	


	
	/**
	 * A null or invalid number only shows a toast. Otherwise a loading dialog opens and the
	 * request is sent with coupon_id and mobile_number; onGetCouponFinished closes the dialog.
	 */
	public void getCouponInOffer(ResultOfferList.Offer o, String number) {
		if(number == null) {
			Util.showToast(mContext, "手机号不合法");
		} else {
			if(!Util.isPhoneNumber(number)) {
				Util.showToast(mContext, "手机号不合法");
			} else {
				mContext.showLoadingDialog(true, "领取中");
				String url = Constants.HOST + "u_getcoupon.do?" + mNetWorker.getRequestParam()
				+ "&" + Util.getCommonParam(mContext) + "&" + "coupon_id" + "=" + o.mID + "&"
				+ "mobile_number" + "=" + number;
				mNetWorker.getCoupon(url);
			}
		}
	}
	

    /**
     * Fires when the last row is in view, e.g. first 10, visible 6, total 16 gives 16 >= 16. Only
     * when more pages exist and none is loading does it store the first visible row, which the
     * list handlers restore after the adapter is replaced.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
        if(firstVisibleItem + visibleItemCount >= totalItemCount
                && view.getId() == R.id.districtlist) {
            
            if(mAdapterDistrictList != null && mAdapterDistrictList.nextPage() > 0
                    && !loadingMoreDistrict) {
                mLastVisibelDistract = firstVisibleItem;
            }
        }
    }

    /**
     * Without network this does nothing at all. Otherwise it switches to the list tab, and when no
     * request is in flight it shows the translucent freshh overlay and forces locateBySystem. A
     * request already in flight makes it show waitfresh instead.
     */
    public void relocation() {
        if(mContext.checkNetWorkOK(null)) {
            jumpToDistrictView();
            if(!loadingMoreDistrict && !isLoadingDistrict) {
                mLoadingDistrictListProgress.setBackgroundResource(R.drawable.translucent);
                TextView v = (TextView) mLoadingDistrictListProgress.findViewById(R.id.profret);
                v.setText(R.string.freshh);
                
                v.setTextColor(Color.WHITE);
                locateBySystem(true);
                
            } else {
                mContext.showMsgDialog(mContext, R.string.waitfresh,
                    R.string.confirm, null);
            }
        }
    }


    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
        
    }
	

	/**
	 * Removing the old footer first keeps exactly one footer under the list, since this runs after
	 * every page that reports more.
	 */
	private void addLoadMoreDistrictView() {
        
        if(mLoadMoreDistrict != null) {
            mDistrictListView.removeFooterView(mLoadMoreDistrict);
            mLoadMoreDistrict = null;
        }
        
        logger.v("addLoadMoreDistrictView");
        mLoadMoreDistrict = mInflater.inflate(R.layout.page_loading_view, null);
        mDistrictListView.addFooterView(mLoadMoreDistrict);
        
        mLoadMoreDistrict.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap while a locate or load-more is in flight shows waitfresh instead of
                // sending a second request.
                if(!isLoadingDistrict && !loadingMoreDistrict) {
                    if (mAdapterDistrictList != null
                            && mAdapterDistrictList.nextPage() > 0
                            && !loadingMoreDistrict) {
                        String url = Constants.HOST + "u_searchpoi.do?"
                                + Util.getCommonParam(mContext) + "&"
                                + mNetWorker.getRequestParam() + "&pn="
                                + mAdapterDistrictList.nextPage() + "&" + "cellid"
                                + "=" + mNetWorker.getLastCellID() + "&" + "qttype" + "=" + 2;

                        // Exact coordinates are sent with offset 0 when both are non-zero.
                        // Otherwise the last coordinates are sent with offset 1 when both are
                        // non-zero, and neither pair is sent when both checks fail.
                        Person p = Person.getPersonInstance();
                        if (p.mExLongitude != 0 && p.mExLatitude != 0) {
                            url += "&longitude=" + p.mExLongitude + "&" + "latitude" + "=" + p.mExLatitude 
                            + "&" + "offset" + "=" + 0;
                        } else {
                            if(p.mLastLatitude != 0 && p.mLastLongitude != 0) {
                                url += "&longitude=" + p.mLastLongitude + "&" + "latitude" + "=" + p.mLastLatitude 
                                + "&" + "offset" + "=" + 1;
                                
                            }
                            
                        }
                        
                        ScanResult sr = mNetWorker.getWifiInfo();
                        if (sr != null) {
                            url += "&wifilevel=" + sr.level + "&"
                                    + "wifissid" + "=" + sr.SSID + "&"
                                    + "wifibssid" + "=" + sr.BSSID;
                        }

                        mNetWorker.loadMoreDistrictCellid(url);
                        loadingMoreDistrict = true;
                        mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    mContext.showMsgDialog(mContext, R.string.waitfresh, R.string.confirm, null);
                }
            }
        });
    }
	
	/**
	 * onFling only logs the horizontal distance, e1 minus e2, so a swipe from x 300 to x 100 logs
	 * 200. It returns false, so the fling is never consumed.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
            
            float distance = e1.getX() - e2.getX();
            logger.v("onFling========= vX = " + velocityX + " distance = " + distance);
            
            
            
            return false;
        }
        
    }
    
    /**
     * Built in a field initializer, which runs after the superclass constructor and before init.
     */
    private GestureDetector mGestureDetector = new GestureDetector(mContext, new MyGestureListener());
    
    /**
     * Forwards every touch to mGestureDetector and returns whether it consumed the event.
     */
    private View.OnTouchListener rootListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };
   
    

	

	/**
	 * The first update hides the offer spinner, and completion marks the offers as loaded.
	 */
	LoadBitmapTask.onLoadPhotoListener mLoadOfferOneShopListener = new LoadBitmapTask.onLoadPhotoListener() {

		@Override
		public void onLoadFinished(Photo... value) {
			logger.v("mLoadOfferOneShopListener onLoadFinished");
			needReloadOfferoOneShop = false;
		}

		@Override
		public void onLoadUpdate(Photo... value) {
			logger.v("mlistener onLoadUpdate");
			mShopOfferLoadingView.setVisibility(View.GONE);
			
		}
		
	};
}
