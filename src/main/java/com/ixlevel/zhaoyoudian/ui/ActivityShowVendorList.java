/*
 * Shows a list of vendors in one of two modes picked from intent extras in onCreate: a nearby
 * search (searchPoi) or the vendors of one shopping mall (getShoppingMallVendors). It also lets
 * the user open a vendor's detail page inside the same screen. Requests are built as URL strings
 * and sent through mNetWorker; replies come back through onSubGetResult, which routes search and
 * mall results alike to onSearchPoiFinish, one shop's offers to onGetOfferOneShopFinished, and
 * check-ins to their own handlers. Tapping a row hides the list, fills the vendor header, requests
 * that vendor's offers and may send a check-in; the back button or back key returns to the list
 * before it finishes the screen. The refresh button listens to both location providers for five
 * seconds, stores a recent last-known fix in the shared Person singleton, and reruns the search
 * with isFresh set so the list is replaced rather than extended.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.DistrictListAdapter2;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultCheckIn;
import com.ixlevel.zhaoyoudian.control.ResultOfferList;
import com.ixlevel.zhaoyoudian.control.ResultSMFloorList;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;
import com.ixlevel.zhaoyoudian.views.BelowHuduView;

import java.io.ByteArrayInputStream;

/**
 * 显示商家列表的activity
 */
public class ActivityShowVendorList extends AbstractLBSActivity implements View.OnClickListener, AdapterView.OnItemClickListener , AbsListView.OnScrollListener{

    private static final MyLogger logger = MyLogger.getLogger("ActivityShowVendorList");
    
    /**
     * Intent extra key for the list mode, read in onCreate. Only LIST_TYPE_SHANGJIA and
     * LIST_TYPE_SHANGCHANG start a request; a missing extra defaults to -1, which sends nothing
     * and leaves both header views as the layout defines them.
     */
    public static final String LIST_TYPE = "listtype";
    public static final int LIST_TYPE_SHANGJIA = 0;
    public static final int LIST_TYPE_SHANGCHANG = 1;
    /**
     * Extra key for the search keyword. The keyword is handed to mNetWorker.searchPoi next to the
     * URL rather than appended to the URL by searchPoi.
     */
    public static final String KEYWORD = "keyword";
    /**
     * Extra key for the keyword type, sent as kwtype; it defaults to 1 when absent.
     */
    public static final String KEYTYPE = "keytype";
    /**
     * Extra key for the search radius; the -1 default makes searchPoi leave the radius parameter
     * out.
     */
    public static final String RADIUS = "radius";
    /**
     * Extra key for the mall floor; it is appended as the floor parameter only when non-empty.
     */
    public static final String FLOOR_VALUE = "floorvalue";
    /**
     * Extra key whose value is compared with ResultSMFloorList.DI_XIA to pick the underground icon
     * for the mall header.
     */
    public static final String FLOOR_OVERGROUND = "overground";
    //显示这个Activity的title
    private TextView mTitle = null;
    //列表加载中的View
    private View mLoadingView = null;
    
    //如果要显示某个商场的列表,这个值就必须要赋值
    private int mVendorId = -1;
    /**
     * Mall name from the "name" extra; it is written into the mall header only when non-null and
     * non-empty.
     */
    private String mVendorName = null;
    //商场在地上或者地下
    private int mGround = 1;
    
    /**
     * 周边搜索相关
     */
    //当前所处的List类型
    private int mCurrentListType = -1;
    //当前所处的categoryID
    private int mCurrentZhouBianCategory = -1;
    /**
     * -1 means no radius parameter is sent; any value of 0 or more is appended as radius.
     */
    private int mSearchRadios = -1;
    private String mSearchKeyWord = null;
    /**
     * Sent as kwtype on every nearby search; defaults to 1.
     */
    private int mSearchType = 1;
    /**
     * Mall floor filter; null or empty sends no floor parameter.
     */
    private String mFloorValue = null;
    //商家列表相关
    private ListView mDistrictListView = null;
    /**
     * Null until the first non-empty successful result, and set back to null when a refresh result
     * arrives. Its nextPage() value greater than 0 means more pages exist; that value drives the
     * load-more footer and the pn parameter.
     */
    private DistrictListAdapter2 mAdapterDistrictList = null;
    /**
     * Set true when a search or mall request is sent and false only in onSearchPoiFinish. It
     * blocks a second load-more request and stops onScroll from recording a position while a page
     * is loading.
     */
    public boolean isLoadingDistrict = false;
    /**
     * Load-more footer; addLoadMoreDistrictView replaces it with a freshly inflated view each time
     * it runs.
     */
    View mLoadMoreDistrict = null;
    /**
     * Position restored with setSelection after each setAdapter, so appending a page does not jump
     * the list back to the top. onScroll records it, and a refresh result resets it to 0.
     */
    private int mLastVisibelDistract = 0;
    /**
     * 单个的商家活动
     */
    private ScrollView mScrollDis = null;
    //最后请求了Offer到的商店
    private Vendor mLastVendor = null;
    //用于显示offerlist的布局
    private LinearLayout mOfferList = null;
    //商家的大logo
    ImageView mVendorLogo = null;
    //只在新到一个商店的时候需要重新载入offer
    boolean needReloadOfferoOneShop = true;
    //分享的选择框布局
    View mShareLayout = null;
    /**
     * The five detail checkboxes below start disabled and grey (resetCheckStatus) and are enabled
     * by buildOfferView only when the matching offer field is non-empty; getShareSms reads their
     * checked state.
     */
    CheckBox mCheckAddress = null;
    CheckBox mCheckPhone = null;
    CheckBox mCheckTime = null;
    CheckBox mCheckGongJiao = null;
    CheckBox mCheckRenJun = null;
    /**
     * Share-link option; unlike the other boxes it is never made unclickable, and resetCheckStatus
     * checks it by default.
     */
    CheckBox mCheckShareYouDian = null;
    //分享地址按钮
    View mButtonShareAddress = null;
    //offerlist正在加载的时候显示
    private View mShopOfferLoadingView = null;
    //最后的offerlist的结果， 用来load的时候回收作用
    private ResultOfferList mLastOfferList = null;
    //最后选中的offer
    private ResultOfferList.Offer mLastOffer = null;
    //周边商家和商场列表的标题
    View ShangJiaTitle = null;
    /**
     * Mall header, shown instead of ShangJiaTitle when the list type is LIST_TYPE_SHANGCHANG;
     * onClickBack restores whichever header matches the list type.
     */
    View ShangChangTitle = null;
    /**
     * Translucent overlay shown while a refresh runs; onSearchPoiFinish hides it on any response,
     * and startListenLocation hides it when no provider is available.
     */
    View mFreshShowListView = null;
    /**
     * Container for the list area; it is hidden while a vendor's detail page is shown and shown
     * again on back or refresh.
     */
    View mListLayout = null;
    /**
     * Refresh mode flag. While it is true, searchPoi omits pn and onSearchPoiFinish discards the
     * old adapter.
     */
    boolean isFresh = false;
    
    /**
     * 定位相关
     */
    public LocationManager mLocationManager = null;
    /**
     * Posted five seconds after location updates are requested. It chooses between the last known
     * network and GPS fixes, lets useLocation store the chosen one, then runs the search and stops
     * the updates. The listener itself stores nothing, so only these last-known fixes reach the
     * search.
     */
    Runnable runGetLocation = new Runnable() {
        
        @Override
        public void run() {
            logger.v("begin run cancel location runable");
            Location locationgBase = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location locationgGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            long current = System.currentTimeMillis();
            if (locationgBase != null && locationgGps != null) {
                logger.v("need to compair the location timegps = " + locationgGps.getTime() + " timenetwork = " + locationgBase.getTime() + "current = " + current);
                long gpstime = locationgGps.getTime();
                long networktime = locationgBase.getTime();
                // When both fixes exist, GPS wins if it is at least as new as the network fix and
                // its timestamp lies before the current clock. Example: gps=1000, network=900,
                // current=1500 gives GPS. If gps equals or exceeds current, the network fix is
                // used; if network is newer, network is used.
                if (gpstime >= networktime) {
                    if (current - gpstime > 0) {
                        useLocation(locationgGps);
                    }else{
                        useLocation(locationgBase);
                    }
                }else{
                    useLocation(locationgBase);
                }
            }else if(locationgBase != null){
                logger.v("use network provider location ");
                useLocation(locationgBase);
            }else if(locationgGps != null){
                logger.v("use gps provider location ");
                useLocation(locationgGps);
            }
            
            // The search runs even when neither provider has a fix, or when useLocation rejects
            // the fix; the URL then carries whatever coordinates Person already held.
            searchPoi( mCurrentZhouBianCategory , mSearchRadios , mSearchKeyWord , mSearchType);
            stopListenLocation();
        }
    };
    
    /**
     * Registered with both providers so they keep producing fixes during the five-second wait.
     * Every callback here only logs; runGetLocation later reads the result through
     * getLastKnownLocation.
     */
    private final LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(final Location location)
        {
            String s = null;
            logger.v("onLocationChanged called ============================");
            if (location != null)
            {
                float ac = location.getAccuracy();
                double lo = location.getLongitude();
                double la = location.getLatitude();
                // Age of the fix in milliseconds, used only in the log line.
                long time = System.currentTimeMillis() - location.getTime();
                logger.v("onLocationChanged() " + location.getProvider() + "  log "
                    + la + " Lng: " + lo + "  ac = " + ac +" time = " + time);
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
                {
                    s = " onLocationChanged provider=" + location.getProvider();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            logger.v("onProviderDisabled called " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            logger.v("onProviderEnabled called");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            logger.v("onStatusChanged called provider = " + provider + "  status = " + status);
        }
    };
    /**
     * Wires up the views, reads the extras that describe the list, and sends the first request for
     * the chosen mode. The views reached later through mShareLayout and the title views must be
     * found here before any response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showvendorlist);
        
        findViewById(R.id.showlistb).setOnClickListener(this);
        mLoadingView = findViewById(R.id.progress_load_showlist);
        mTitle = (TextView) findViewById(R.id.svenlistt);
        mFreshShowListView = findViewById(R.id.progress_load_showdistrictlist);
        mListLayout = findViewById(R.id.listlayout);
        //商家的ListView相关
        mDistrictListView = (ListView)findViewById(R.id.showvendorslist);
        mDistrictListView.setOnItemClickListener(this);
        mDistrictListView.setOnScrollListener(this);
        
        //offer相关
        mShopOfferLoadingView = findViewById(R.id.progress_load_vendordetail);
        //单个商家页面
        mScrollDis = (ScrollView)findViewById(R.id.scrollshowvenderdetail);
  
        mOfferList = (LinearLayout)findViewById(R.id.vendorofferlist);
        //商家logo
        mVendorLogo = (ImageView)findViewById(R.id.vendorlogo);
        //分享布局
        mShareLayout = findViewById(R.id.checkshare);

        // These boxes are looked up inside the share layout rather than the whole window.
        mCheckAddress = (CheckBox)mShareLayout.findViewById(R.id.check_address);
        mCheckPhone = (CheckBox)mShareLayout.findViewById(R.id.check_phone);
        mCheckTime = (CheckBox)mShareLayout.findViewById(R.id.check_shoptime);
        mCheckGongJiao = (CheckBox)mShareLayout.findViewById(R.id.check_gongjiao);
        mCheckRenJun = (CheckBox)mShareLayout.findViewById(R.id.check_renjun);
        mCheckShareYouDian = (CheckBox)mShareLayout.findViewById(R.id.check_sharebythis);
        // Only the share-link box gets the normal selector here; the other five switch between the
        // nocheck and selector drawables in resetCheckStatus and buildOfferView.
        mCheckShareYouDian.setButtonDrawable(R.drawable.selector_checkbox);

        mButtonShareAddress = findViewById(R.id.share_address);
        mButtonShareAddress.setOnClickListener(this);
        
        Intent i = getIntent();
        //接受前两个界面传过来的信息
        //既可能是周边的
        mCurrentListType = i.getIntExtra(LIST_TYPE, -1);
        // The category key is a literal rather than a constant. A missing value gives -1, which
        // keeps the generic search title and sends no category parameter.
        mCurrentZhouBianCategory = i.getIntExtra("category", -1);
        mSearchRadios = i.getIntExtra(RADIUS, -1);
        mSearchKeyWord = i.getStringExtra(KEYWORD);
        mSearchType = i.getIntExtra(KEYTYPE, 1);
        mFloorValue= i.getStringExtra(FLOOR_VALUE);
        //商场的
        mVendorId = i.getIntExtra("vendor_id", -1);
        mVendorName = i.getStringExtra("name");
        mGround = i.getIntExtra(FLOOR_OVERGROUND, 1);
        ShangJiaTitle = findViewById(R.id.zbiantitle);
        ShangChangTitle = findViewById(R.id.shangchangtitle);
        findViewById(R.id.fredis).setOnClickListener(this);
        //如果是周边商家的列表
        if (mCurrentListType == LIST_TYPE_SHANGJIA) {
            ShangJiaTitle.setVisibility(View.VISIBLE);
            ShangChangTitle.setVisibility(View.GONE);
            mTitle.setText(R.string.search);
            // A category title replaces the generic search title; getCategoryName returns null for
            // a type it does not list, and that null is then set as the title.
            if (mCurrentZhouBianCategory != -1) {
                mTitle.setText(getCategoryName(mCurrentZhouBianCategory));
            }
            // The first search starts in append mode; with no adapter yet, searchPoi adds no
            // paging parameters.
            isFresh = false;
            searchPoi(mCurrentZhouBianCategory, mSearchRadios, mSearchKeyWord, mSearchType);
        }else if(mCurrentListType == LIST_TYPE_SHANGCHANG){//如果是商场列表
            ShangJiaTitle.setVisibility(View.GONE);
            ShangChangTitle.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.shangchang);
            TextView tv = (TextView)findViewById(R.id.shangchangname);
            if (mVendorName != null && mVendorName.length() > 0) {
                tv.setText(mVendorName);
            }
            ImageView iv = (ImageView)findViewById(R.id.shangchangicon);
            // Only the underground value swaps the icon; any other value keeps the icon from the
            // layout.
            if (mGround == ResultSMFloorList.DI_XIA) {
                iv.setImageResource(R.drawable.louxia);
            }
            getShoppingMallVendors();
        }
    }
    /**
     * Creates the location manager once and reuses it. It asks both providers for updates with
     * zero minimum time and distance, and the search itself happens only in runGetLocation.
     */
    public void startListenLocation(){
        logger.v("startListenLocation ==========");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // When the provider check fails, nothing is requested or posted, so no search follows this
        // call: the refresh overlay goes and refresh mode ends here.
        boolean checkok = mCouponContext.checkProviderOK();
        if (checkok) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            // Removing the pending runnable before posting means repeated refresh taps lead to one
            // search, five seconds after the last tap.
            mHander.removeCallbacks(runGetLocation);
            mHander.postDelayed(runGetLocation, 5000);
        } else {
            mFreshShowListView.setVisibility(View.GONE);
            isFresh = false;
        }
    }
    /**
     * Stores the fix in the Person singleton only when its age in milliseconds is above 0 and at
     * most Constants.THREE_MINUTES. A stale fix or one timestamped in the future leaves the stored
     * coordinates unchanged. searchPoi and getShoppingMallVendors send these coordinates with
     * offset=1.
     */
    public void useLocation(Location location){
        long lasttime = location.getTime();
        long current = System.currentTimeMillis();
        long sec = current - lasttime;
        logger.v("the time dis = " + sec);
        if (Constants.THREE_MINUTES >= sec && sec > 0) {
            double lo = location.getLongitude();
            double la = location.getLatitude();
            logger.v("Get the lastknown location " + location.getProvider() + "  latitude  " + la + " Longitude: = " + lo);
            Person p = Person.getPersonInstance();
            p.mLastLatitude = la;
            p.mLastLongitude = lo;
        }
    }
    /**
     * Does nothing if startListenLocation never created the manager; the pending runnable is
     * removed separately by its callers.
     */
    public void stopListenLocation(){
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
    @Override
    protected void onDestroy() {
        // A refresh still waiting for its fix ends with the screen.
        mHander.removeCallbacks(runGetLocation);
        // Releases the listener so the providers stop delivering updates to a finished screen.
        stopListenLocation();
        super.onDestroy();
    }
    /**
     * 请求服务器返回商场的商家
     */
    public void getShoppingMallVendors(){
        logger.v("getShoppingMallVendors()");
        isLoadingDistrict = true;
        String url = Constants.HOST + "u_showsmvendors.do?" + Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam();
        if (mVendorId != -1) {
            url += "&vendor_id=" + mVendorId;
        }
        if (mFloorValue != null && mFloorValue.length() > 0) {
            url += "&floor=" + mFloorValue;
        }
        // Coordinate choice, repeated in searchPoi. The ex pair is used with offset=0 when both
        // values are nonzero; otherwise the last fix is used with offset=1. If each pair has a
        // zero, no location is sent, so an exact 0 coordinate counts as missing.
        Person p = Person.getPersonInstance();
        if (p.mExLongitude != 0 && p.mExLatitude != 0) {
            url += "&longitude=" + p.mExLongitude + "&" + "latitude" + "=" + p.mExLatitude + "&" + "offset" + "=" + "0";
        }else if(p.mLastLatitude != 0 && p.mLastLongitude != 0){
            url += "&longitude=" + p.mLastLongitude + "&" + "latitude" + "=" + p.mLastLatitude + "&" + "offset" + "=" + "1";
        }
        // The reply arrives as ACTION_TYPE_GET_SHOPPINGMALL_VENDOR and is handled by
        // onSearchPoiFinish, the same way as a nearby search.
        mNetWorker.getShoppingMallVendors(url);
    }
    /**
     * Builds the nearby-search URL from the common parameters, cell ID, cooperation type and
     * keyword type, then adds paging, location, category and radius.
     */
    public void searchPoi(int category, int radius ,String keyword ,int keytype){
        logger.v("searchPoi()");
        isLoadingDistrict = true;
        String url = Constants.HOST + "u_searchpoi.do?" + Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam() + "&"+ "cellid"+"="+mNetWorker.getLastCellID() + "&"
        +"qttype"+"="+ Constants.UNCOOPERATION +"&kwtype="+keytype;
        // Paging starts once the adapter reports a next page: extend_radius is then sent on every
        // request, but pn only outside refresh mode. Example: nextPage()=3 and isFresh false adds
        // "&pn=3&extend_radius=..."; with isFresh true only extend_radius is added, so the first
        // page is fetched again.
        if (mAdapterDistrictList != null && mAdapterDistrictList.nextPage() > 0) {
            if (!isFresh) {
                url += "&pn=" + mAdapterDistrictList.nextPage();
            }
            url += "&extend_radius="+mAdapterDistrictList.extendRadius();
        }
        Person p = Person.getPersonInstance();
        if (p.mExLongitude != 0 && p.mExLatitude != 0) {
            url += "&longitude=" + p.mExLongitude + "&" + "latitude" + "=" + p.mExLatitude + "&" + "offset" + "=" + "0";
        }else if(p.mLastLatitude != 0 && p.mLastLongitude != 0){
            url += "&longitude=" + p.mLastLongitude + "&" + "latitude" + "=" + p.mLastLatitude + "&" + "offset" + "=" + "1";
        }
        // Negative values coming from missing extras leave category and radius out of the request.
        if (category >  -1) {
            url += "&category="+category;
        }
        if (radius > -1) {
            url += "&radius="+radius;
        }
        mNetWorker.searchPoi(url ,keyword);
    }
    /**
     * 每一个category对应的中文名字
     */
    public String getCategoryName(int type){
        String value = null;
        switch (type) {
        case ActivityZhouBian.ZHOUBIAN_TYPE_MEISHI:
            value = mResources.getString(R.string.meishi);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_XIUXIAN:
            value = mResources.getString(R.string.xiuxianyule);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_GOUWU_SHANGCHANG:
            value = mResources.getString(R.string.shangchang);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_GOUWU_SHANGJIA:
            value = mResources.getString(R.string.shangjia);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_LIREN:
            value = mResources.getString(R.string.liren);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_JIUDIAN:
            value = mResources.getString(R.string.jiudian);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_HUNQING:
            value = mResources.getString(R.string.hunqing);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_YUNDONG:
            value = mResources.getString(R.string.yundong);
            break;
        case ActivityZhouBian.ZHOUBIAN_TYPE_SHENGHUOFUWU:
            value = mResources.getString(R.string.shenghuo);
            break;
        }
        return value;
    }
    /**
     * Dispatches network replies by action code. result is null when the request failed, and each
     * handler shows the network-error dialog in that case; unlisted action codes are ignored.
     */
    @Override
    protected void onSubGetResult(int action, byte[] result) {
        switch (action) {
        case Constants.ACTION_TYPE_SEARCH_POI:
            logger.v("action = "+action);
            onSearchPoiFinish(result);
            break;
        case Constants.ACTION_TYPE_CHECKIN:
            logger.v("action = "+action);
            onCheckinFinished(result);
            break;
        case Constants.ACTION_TYPE_GET_PROP:
            logger.v("action = "+action);
            onGetPropFinished(result);
            break;
        case Constants.ACTION_TYPE_GET_OFFER_ONESHOP:
            logger.v("action = "+action);
            onGetOfferOneShopFinished(result);
            break;
        case Constants.ACTION_TYPE_GET_SHOPPINGMALL_VENDOR:
            logger.v("action = "+action);
            onSearchPoiFinish(result);
            break;
        }
    }
    
    /**
     * Handles the reply to a prop-type check-in. The prop and any bonus are applied only when the
     * result is OK and a prop is present, but the medal is applied whenever one is returned. The
     * combined message from updateInfo3 is shown if non-empty, and the vendor row is then marked
     * as checked in without regard to returnResultOK.
     */
    private void onGetPropFinished(byte[] result){
        logger.v("onGetPropFinished");
        if (result == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        }else{
            ResultCheckIn r = XMLParser.parseCheckInXML(new ByteArrayInputStream(result));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            }else{
                String propname = null;
                String medalname = null;
                String bonusname = null;
                if (returnResultOK(this, r) && r.mCheckinProp != null) {
                    propname = r.mCheckinProp.mName;
                    //更新商家的状态
                    logger.v("onGetPropFinished vendorid = "+r.mCheckinVendorID);
                    // The task list is updated with the prop's ID before the bonus is applied.
                    mCouponContext.updateTaskList(r.mCheckinProp.mID);
                    if (r.mCheckinBonus != null) {
                        bonusname = r.mCheckinBonus.mName;
                        mCouponContext.updateMyBonus(r.mCheckinBonus);
                    }
                }
                if (r.mCheckinMedal != null) {
                    medalname = r.mCheckinMedal.mName;
                    mCouponContext.updateMyMedal(r.mCheckinMedal);
                }
                String msg = mCouponContext.updateInfo3(r.mProfile, medalname, propname,bonusname, r.mLevelUpTask,null,false);
                if (msg != null && msg.length() > 0) {
                    showMsgDialog(this, msg, R.string.confirm, null);
                }
                updateCheckinStatus(r.mCheckinVendorID);
            }
        }
    }
    /**
     * Handles a plain check-in reply. Unlike onGetPropFinished, the row update, medal and message
     * happen only when returnResultOK accepts the result.
     */
    private void onCheckinFinished(byte[] result){
        logger.v("onCheckinFinished");
        if (result == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        }else{
            ResultCheckIn r = XMLParser.parseCheckInXML(new ByteArrayInputStream(result));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            }else{
                if (returnResultOK(this, r)) {
                    logger.v("onCheckinFinished checkinid = "+r.mCheckinVendorID);
                    updateCheckinStatus(r.mCheckinVendorID);
                    String medalname = null;
                    if (r.mCheckinMedal != null) {
                        medalname = r.mCheckinMedal.mName;
                        mCouponContext.updateMyMedal(r.mCheckinMedal);
                    }
                    String msg = mCouponContext.updateInfo(r.mProfile, medalname,null,null, r.mLevelUpTask,null,false);
                    showMsg(msg,null);
                }
            }
        }
    }
    /**
     * Setting mEffective to 0 makes checkinOneDistrict skip this vendor on later taps. Nothing
     * happens when no adapter exists or the ID is not in the list.
     */
    private void updateCheckinStatus(int vendorid){
        if (mAdapterDistrictList != null) {
            Vendor v = mAdapterDistrictList.findVendorByID(vendorid);
            if (v != null) {
                v.mCheckIn.mEffective = 0;
                mAdapterDistrictList.updateCheckinStatus(v);
            }
        }
    }
    /**
     * Opens the screen that matches an offer's type and remembers the offer in mLastOffer. The two
     * coupon types share one branch; the message type adds a validity line only when both times
     * are present. The comments type uses the vendor whose page is open, and other types do
     * nothing.
     */
    private void handleOfferClick(ResultOfferList.Offer f){
        mLastOffer = f;
        int type = f.mType;
        switch (type) {
        case Constants.OFFER_TYPE_COUPON://优惠信息
        case Constants.OFFER_TYPE_SPECIAL_COUPON://电子优惠券
        {
            Intent i = new Intent(this , CouponDetailActivity.class);
            i.putExtra("couponname", f.mName);
            i.putExtra("coupondes", f.mDescription);
            i.putExtra("couponid", f.mID);
            i.putExtra("offertype", f.mType);
            String time = "有效期: "+f.mStartTime +" 至  "+ f.mEndTime;
            i.putExtra("coupontime", time);
            startActivity(i);
        }
            break;
        case Constants.OFFER_TYPE_MSG://信息折扣
        {   Intent i = new Intent(this, CouponDetailActivity.class);
            i.putExtra("couponname", f.mName);
            i.putExtra("coupondes", f.mDescription);
            i.putExtra("offertype", f.mType);
            if (f.mStartTime != null && f.mEndTime != null) {
                String s = "有效期: "+f.mStartTime +" 至  "+ f.mEndTime;
                i.putExtra("coupontime", s);
            }
            startActivity(i);
        }
            break;
        case Constants.OFFER_TYPE_SHOP_INTRODUCE://简介
        {
            Intent i = new Intent(this, ActivityVendorIntroduce.class);
            i.putExtra("vendordes", f.mDescription);
            startActivity(i);
        }
            break;
        case Constants.OFFER_TYPE_COMMENTS://评论及大众点评
        {
            Intent i = new Intent(this , ActivityDianPingList.class);
            i.putExtra("vendor_id", mLastVendor.mID);
            i.putExtra("commentstotal",f.mCommentsCount);
            startActivity(i);
        }
            break;
        default:
            break;
        }
    }
    /**
     * Offer views built by couponView, msgZheView, shopCommentsView and shopIntroduceView carry
     * their Offer as the tag, so the tag's type separates offer taps from the header buttons,
     * which are then told apart by ID.
     */
    @Override
    public void onClick(View v) {
        /**
         * 判断是否是offer的点击
         */
        Object f = v.getTag();
        if (f instanceof ResultOfferList.Offer) {
            if (f != null) {
                handleOfferClick((ResultOfferList.Offer)f);
            }
        }else{
            int id = v.getId();
            switch (id) {
            case R.id.showlistb:
                onClickBack();
                break;
            case R.id.fredis:
            {
                // isFresh stays true after this refresh until the "load more" footer resets it
                // (or startListenLocation, finding no provider on).
                // While it is true, searchPoi omits pn and onSearchPoiFinish replaces the list
                // instead of appending.
                isFresh = true;
                mListLayout.setVisibility(View.VISIBLE);
                mFreshShowListView.setVisibility(View.VISIBLE);
                mFreshShowListView.setBackgroundResource(R.drawable.translucent);
                TextView vt = ((TextView)mFreshShowListView.findViewById(R.id.profret));
                vt.setText(R.string.freshh);
                vt.setTextColor(Color.WHITE);
                // No search is sent here; runGetLocation sends it once the five-second wait ends.
                startListenLocation();
                long current = System.currentTimeMillis();
                logger.v("current = " + current);
                break;
            }
            // The share button is shown only after a vendor's offers load, so mLastOfferList and
            // mLastVendor are set whenever it can be tapped.
            case R.id.share_address:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String smsbody = getShareSms();
                if (smsbody != null && smsbody.length() > 0) {
                    // Message layout: share title, vendor name, then the selected detail lines;
                    // ACTION_VIEW with the SMS MIME type hands it to the messaging app as the
                    // sms_body extra.
                    String msg = mResources.getString(R.string.sharetitle) + "\n" + mLastVendor.mName + "\n" + smsbody;
                    //相当于给intent载入了一个键值对
                    intent.putExtra("sms_body", msg);
                    intent.setType("vnd.android-dir/mms-sms"); //设置为短信类型
                    startActivity(intent); 
                }else{
                    // An empty body, meaning no checked box had data behind it, shows a prompt to
                    // choose something to share.
                    showMsgDialog(this, R.string.choseshare, R.string.confirm, null);
                }
                break;
            default:
                break;
            }
        }
   
    }
    /**
     * Back works in two steps: from a vendor's page it restores the list and the header for the
     * current list type; from the list it finishes the screen.
     */
    private void onClickBack(){
        //如果处于显示单个商家的页面上
        if (mScrollDis.getVisibility() == View.VISIBLE) {
            mDistrictListView.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.VISIBLE);
            mScrollDis.setVisibility(View.GONE);
            if (mCurrentListType == LIST_TYPE_SHANGJIA) {
                ShangJiaTitle.setVisibility(View.VISIBLE);
            }else if(mCurrentListType == LIST_TYPE_SHANGCHANG){
                ShangChangTitle.setVisibility(View.VISIBLE);
            }

        }else{
            finish();    
        }
    }
    /**
     * Returning true for the back key stops the default finish, so onClickBack decides; other keys
     * go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode ,KeyEvent event){
        logger.v("onKeyDown code = "+keyCode);
        boolean flag = true;
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            onClickBack();
            break;
            default:
                flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    /**
     * Only the shop-time and shop-info offers contribute lines, and each line needs both a
     * non-null field and a checked box. Example: with the address box checked and the phone box
     * unchecked, only "地址: ...\n" is added. The share link is appended when its box is checked,
     * and with no offers the result is the empty string.
     */
    public String getShareSms(){
        int count = mLastOfferList.mOfferList.size();
        String msg = "";
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ResultOfferList.Offer f = mLastOfferList.mOfferList.get(i);
                int type = f.mType;
                if (type == Constants.OFFER_TYPE_SHOPTIME) {
                    logger.v("getShareSms offer 5");
                    if (f.mShopHour != null && mCheckTime.isChecked()) {
                        msg += "营业时间: " + f.mShopHour + "\n";
                    }
                    if (f.mTrafic != null && mCheckGongJiao.isChecked()) {
                        msg += "公交: " + f.mTrafic + "\n";
                    }
                }else if(type == Constants.OFFER_TYPE_SHOPINFO){
                    logger.v("getShareSms offer 6");
                    if (f.mAddress != null && mCheckAddress.isChecked()) {
                        msg += "地址: " + f.mAddress +  "\n";
                    }
                    if (f.mPhone != null && mCheckPhone.isChecked()) {
                        msg += "电话: " + f.mPhone + "\n";
                    }
                    if (f.mPercapia != null && mCheckRenJun.isChecked()) {
                        msg += "人均: " + f.mPercapia + "\n";
                    }
                }
            }
            if (mCheckShareYouDian.isChecked()) {
                msg += "\"找优点\"网址: http://m.shopfinder.example/";
            }
            return msg;
        }
        return msg;
    }
    /**
     * Clears the loading flag and hides every progress indicator before looking at the reply, so a
     * failed request also ends the spinners. A failed refresh keeps the old list, and isFresh
     * stays true.
     */
    private void onSearchPoiFinish(byte[] result){
        isLoadingDistrict = false;
        mLoadingView.setVisibility(View.GONE);
        mFreshShowListView.setVisibility(View.GONE);
        if (mLoadMoreDistrict != null) {
            mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.GONE);
        }
        if (result == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        }else{
            ResultVendorList r = XMLParser.parseShowVendorListXML(new ByteArrayInputStream(result));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            }else{
                if (returnResultOK(this, r)) {
                    // A successful refresh discards the old adapter and scroll position, so the
                    // rows are built into a new adapter instead of being appended.
                    if (isFresh) {
                        if (mAdapterDistrictList != null) {
                            mAdapterDistrictList.clear();
                            mAdapterDistrictList = null;
                        }
                        mLastVisibelDistract = 0;
                        mDistrictListView.setSelection(mLastVisibelDistract);
                    }
                    // The first page creates the adapter and adds a footer if more pages exist.
                    // Later pages are appended, and the footer is either re-added or removed when
                    // the adapter reports no next page.
                    if (r.mVendorList != null && r.mVendorList.size() > 0) {
                        if (mAdapterDistrictList == null) {
                            mAdapterDistrictList = new DistrictListAdapter2(this, r);
                            if (mAdapterDistrictList.nextPage() > 0) {
                                addLoadMoreDistrictView();
                            }
                        }else{
                            mAdapterDistrictList.addDistrictList(r);
                            if (mAdapterDistrictList.nextPage() > 0) {
                                addLoadMoreDistrictView();
                            }else{
                                if (mLoadMoreDistrict != null) {
                                    mDistrictListView.removeFooterView(mLoadMoreDistrict);
                                }
                            }
                        }
                        // A failed code of 1 or 2 only adds a notice dialog; the returned rows are
                        // still shown.
                        if (r.mFailed == 1) {
                            showMsgDialog(this, R.string.defaultlist, R.string.confirm, null);
                        }else if(r.mFailed == 2){
                            showMsgDialog(this, R.string.notinbeijing, R.string.confirm, null);
                        }
                        // The adapter is set again after every page, followed by restoring the
                        // position recorded in onScroll.
                        mDistrictListView.setAdapter(mAdapterDistrictList);
                        mDistrictListView.setSelection(mLastVisibelDistract);
                    }else{
                        // An empty vendor list ends the screen once the dialog is confirmed. This
                        // holds for any successful reply, including a later page or a refresh.
                        ShangJiaTitle.setVisibility(View.GONE);
                        DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        };
                        showMsgDialog(this, R.string.noresult, R.string.confirm,okl );
                    }
                }
            }
        }
    }
    /**
     * Rows carry their Vendor as the view tag; a view without one is ignored. The vendor page
     * opens first, and only a vendor marked VALID gets a check-in attempt.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Vendor v = (Vendor)view.getTag();
        logger.v("onItemClick");
        if (v != null) {
            showVendorPage(v);
            if (v.mValid == Vendor.VALID) {
                checkinOneDistrict(v);
            }
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Records a position only when the last row is visible, more pages exist and no load is
        // running. Example: first=20, visible=8, total=28 gives 28 >= 28, so 20 is stored. Loading
        // itself starts from the footer tap, not from scrolling.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            if (mAdapterDistrictList != null && mAdapterDistrictList.nextPage() > 0 && !isLoadingDistrict) {
                mLastVisibelDistract = firstVisibleItem;
            }
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }
    /**
     * Sends nothing when the network check fails or the vendor is already marked as checked in
     * (mEffective 0). Prop-type check-ins go through getProp and all others through checkin, on
     * the same URL.
     */
    public void checkinOneDistrict(Vendor v){
        logger.v("checkinOneDistrict type = "+v.mCheckIn.mType);
        if (!checkNetWorkOK(null)) {
            return;
        }
        if (v.mCheckIn.mEffective == 0) {
            return;
        }
        String url = Constants.HOST + "u_checkin.do?" + "index_id="+v.mID +"&" + Util.getCommonParam(this) +"&" + mNetWorker.getRequestParam();
        if (v.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
            mNetWorker.getProp(url);
        }else{
            mNetWorker.checkin(url);
        }
    }
    /**
     * 显示单个活动的页面的
     */
    public void showVendorPage(Vendor v){
        mDistrictListView.setVisibility(View.GONE);
        mScrollDis.setVisibility(View.VISIBLE);
        ShangJiaTitle.setVisibility(View.GONE);
        ShangChangTitle.setVisibility(View.GONE);
        mListLayout.setVisibility(View.GONE);
        // The same vendor again keeps its page, unless its offers never loaded.
        if (mLastVendor != null && v.mID == mLastVendor.mID && !needReloadOfferoOneShop) {
            needReloadOfferoOneShop = false;
        }else{
            // The old offer views, logo and share boxes are cleared before mLastVendor changes,
            // because showOfferOneShop builds its request from mLastVendor.mID. The share button
            // stays hidden until the new offers arrive.
            resetAllPaper();
            resetCheckStatus();
            needReloadOfferoOneShop = true;
            mLastVendor = v;
            setDistrictTitle(v);
            showOfferOneShop();
            mButtonShareAddress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Requests the offer list for mLastVendor and shows the offer spinner. If the network check
     * fails it returns before the spinner appears, and needReloadOfferoOneShop stays true so the
     * next tap on the vendor retries.
     */
    private void showOfferOneShop(){
        if (!checkNetWorkOK(null)) {
            return;
        }
        String url = Constants.HOST + "u_showvendormainpage.do?" + Util.getCommonParam(this) +"&" + mNetWorker.getRequestParam() + "&" +"vendor_id"+"="+ mLastVendor.mID;
        mNetWorker.getOfferList(url);
        mShopOfferLoadingView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills the detail header from the row's Vendor: name, category, badge icons, discount, score
     * or recommendation icons, distance, check-in badge and walk-in bucks. Absent values clear or
     * hide their view.
     */
    private void setDistrictTitle(Vendor v){
        View titleview = findViewById(R.id.vendor_detail);
        logger.v("setDistrictTitle id = "+v.mID +"  pos = "+v.mPosition);
        TextView name = ((TextView)titleview.findViewById(R.id.district_name));
        name.setText(v.mName);
        TextView districtcategory = ((TextView)titleview.findViewById(R.id.district_category)) ;
        if (v.mCategory != null) {
            districtcategory.setText(v.mCategory);
        }else{
            districtcategory.setText(null);
        }
        //商品优惠券信息
        ImageView coupon = (ImageView)titleview.findViewById(R.id.district_coupon);
        if (v.mCoupon != null) {
            coupon.setVisibility(View.VISIBLE);
        }else{
            coupon.setVisibility(View.INVISIBLE);
        }
        //会员卡信息
        ImageView card = (ImageView)titleview.findViewById(R.id.district_card);
        if (v.mCard != null) {
            card.setVisibility(View.VISIBLE);
        }else{
            card.setVisibility(View.INVISIBLE);
        }
        //促销信息
        ImageView promotion = (ImageView)titleview.findViewById(R.id.district_promotion);
        if (v.mPromotion != null) {
            promotion.setVisibility(View.VISIBLE);
        }else{
            promotion.setVisibility(View.INVISIBLE);
        }
        //折扣信息
        TextView discount = ((TextView)titleview.findViewById(R.id.district_discount));
        if (v.mDiscount != null) {
            discount.setText(v.mDiscount);
        }else{
            discount.setText(null);
        }
        //分数信息
        ImageView[] pers = new ImageView[5];
        pers[0] = (ImageView)titleview.findViewById(R.id.per1);
        pers[1] = (ImageView)titleview.findViewById(R.id.per2);
        pers[2] = (ImageView)titleview.findViewById(R.id.per3);
        pers[3] = (ImageView)titleview.findViewById(R.id.per4);
        pers[4] = (ImageView)titleview.findViewById(R.id.per5);
        
        ImageView tuijian = (ImageView)titleview.findViewById(R.id.district_tuijian);
        ImageView scan = (ImageView)titleview.findViewById(R.id.district_treasure);
        // A recommendation or treasure replaces the five score icons entirely; whichever of the
        // two is present is shown.
        if (v.mRecommendation != null || v.mTreasure != null) {
            for (int i = 0; i < 5; i++) {
                pers[i].setVisibility(View.GONE);
            }
            if (v.mRecommendation != null) {
                tuijian.setVisibility(View.VISIBLE);
            }else{
                tuijian.setVisibility(View.GONE);
            }
            if (v.mTreasure != null) {
                scan.setVisibility(View.VISIBLE);
            }else{
                scan.setVisibility(View.GONE);
            }
        }else{
            tuijian.setVisibility(View.GONE);
            scan.setVisibility(View.GONE);
            // The grade is scaled by 10 and truncated, whole units become full icons, and a
            // remainder adds one half icon. Example: 3.5 gives 35, so three full icons, a half
            // icon at index 3 and an empty one at index 4; 4.0 gives four full icons and one
            // empty. A grade of 5 or more fills all five.
            int grade = (int)(v.mGrade * 10);
            int posfull = grade / 10;
            int mo = grade % 10;
            for (int  i = 0; i <  5 ; i++) {
                if (i < posfull) {
                    pers[i].setBackgroundResource(R.drawable.per1);
                    pers[i].setVisibility(View.VISIBLE);
                }else if(i == posfull && mo != 0){
                    pers[i].setBackgroundResource(R.drawable.permidle);
                    pers[i].setVisibility(View.VISIBLE);
                }else{
                    pers[i].setBackgroundResource(R.drawable.per0);
                    pers[i].setVisibility(View.VISIBLE);
                    
                }
            }
        }
        TextView position = (TextView)titleview.findViewById(R.id.district_position);
        // A null distance hides the distance view instead of leaving old text in it.
        String dis = Util.getDistance(v.mPosition);
        if (dis != null) {
            position.setText(dis);
            position.setVisibility(View.VISIBLE);
        }else{
            position.setText("");
            position.setVisibility(View.GONE);
        }
        
        ImageView checkprop = (ImageView)titleview.findViewById(R.id.checkinimage);
        TextView checkbuck = (TextView)titleview.findViewById(R.id.checkintext);
        logger.v("checkin type = "+v.mCheckIn.mType);
        // Prop check-ins show the prop icon, bucks check-ins show the bucks count as text, and any
        // other type shows the star icon.
        if (v.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
            checkprop.setVisibility(View.VISIBLE);
            checkbuck.setVisibility(View.GONE);
            checkprop.setImageResource(R.drawable.prop);
        }else if(v.mCheckIn.mType == Constants.CHECKIN_TYPE_BUCKS){
            checkprop.setVisibility(View.GONE);
            checkbuck.setVisibility(View.VISIBLE);
            checkbuck.setText(String.valueOf(v.mCheckIn.mBucks));
        }else{
            checkprop.setVisibility(View.VISIBLE);
            checkprop.setImageResource(R.drawable.star);
            checkbuck.setVisibility(View.GONE);
        }
        //走进商家的积分
        TextView walkinbucks = (TextView)titleview.findViewById(R.id.walkinbucks);
        walkinbucks.setText(String.valueOf(v.mWalkIn.mBucks));
        ImageView walkin = (ImageView)titleview.findViewById(R.id.walkin);
        // Walk-in type 1 shows the highlighted icon with the bucks count; any other type hides the
        // count.
        if (v.mWalkIn.mType == 1) {
            walkin.setBackgroundResource(R.drawable.walkin_h);
            walkinbucks.setVisibility(View.VISIBLE);
            walkinbucks.setTextColor(Constants.COLOR_BUCKS);
        }else{
            walkin.setBackgroundResource(R.drawable.walkin);
            walkinbucks.setVisibility(View.GONE);
        }
    }
    /**
     * Puts the share boxes back to their state before any offers load. The five detail boxes
     * become unchecked, unclickable and grey, and the share-link box becomes checked. The whole
     * layout is hidden until buildOfferView shows it.
     */
    public void resetCheckStatus(){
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
        mCheckAddress.setTextColor(Color.GRAY);
        mCheckPhone.setTextColor(Color.GRAY);
        mCheckTime.setTextColor(Color.GRAY);
        mCheckGongJiao.setTextColor(Color.GRAY);
        mCheckRenJun.setTextColor(Color.GRAY);
    }
    /**
     * Scrolls the detail page to the top and removes every offer view. The cached shop-time,
     * shop-info, comments and intro layouts must be detached here before buildOfferView adds them
     * again, because Android rejects adding a view that still has a parent.
     */
    private void resetAllPaper(){
        //滚动到顶部
        mScrollDis.scrollTo(0, 0);
        try {
            mOfferList.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mVendorLogo != null) {
            mVendorLogo.setImageBitmap(null);
        }
    }
    //底部添加加载更多的view
    private void addLoadMoreDistrictView(){
        if (mLoadMoreDistrict != null) {
            mDistrictListView.removeFooterView(mLoadMoreDistrict);
            mLoadMoreDistrict = null;
        }
        logger.v("addLoadMoreDistrictView");
        mLoadMoreDistrict = mInflater.inflate(R.layout.page_loading_view, null);
        mDistrictListView.addFooterView(mLoadMoreDistrict);
        mLoadMoreDistrict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.v("loadmore districe");
                if (isLoadingDistrict) {
                    showMsgDialog(ActivityShowVendorList.this, R.string.waitfresh, R.string.confirm, null);
                }else if(mAdapterDistrictList != null && mAdapterDistrictList.nextPage() > 0 && !isLoadingDistrict){
                    mLoadMoreDistrict.findViewById(R.id.pageprogress).setVisibility(View.VISIBLE);
                    isFresh = false;
                    searchPoi( mCurrentZhouBianCategory , mSearchRadios , mSearchKeyWord , mSearchType);
                }
            }
        });
    }
    /**
     * 获取到一个商家的offerList
     * @param result
     */
    private void onGetOfferOneShopFinished(byte[] result){
        logger.v("onGetOfferOneShopFinished");
        //隐藏正在进行请求的View
        mShopOfferLoadingView.setVisibility(View.GONE);
        if (result == null) {
            showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
        }else{
            ResultOfferList r = XMLParser.parseOfferListXML(new ByteArrayInputStream(result));
            if (r == null) {
                showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
            }else{
                if (returnResultOK(this, r)) {
                    //如果载入过
                    if (mLastOfferList != null && mLastOfferList.mOfferList != null) {
                        int size = mLastOfferList.mOfferList.size();
                        for (int i = 0; i < size; i++) {
                            ResultOfferList.Offer offer = mLastOfferList.mOfferList.remove(0);
                        }
                        mLastOfferList.mOfferList.clear();
                        mLastOfferList = null;
                        System.gc();
                    }
                    mLastOfferList = r;
                    // Cleared only on success; a failed load leaves it true, so showVendorPage
                    // reloads the same vendor next time.
                    needReloadOfferoOneShop = false;
                    // Errors while building the views are only logged: OutOfMemoryError from
                    // inflating or loading images, IllegalStateException from adding a view that
                    // is still attached. The share button is shown either way.
                    try {
                        buildOfferView(r);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }
                    mButtonShareAddress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Adds one view per offer in list order, starts loading the logo when a URL is present, and
     * enables the share boxes whose data this vendor provides. Offer types not listed are skipped,
     * and the share layout appears only when there is at least one offer.
     */
    private void buildOfferView(ResultOfferList r){
        if(r.mLogoUrl != null){
            startLoadSinglePicture(mVendorLogo, r.mLogoUrl, false ,false );
        }
        int count = r.mOfferList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ResultOfferList.Offer f = r.mOfferList.get(i);
                int type = f.mType;
                switch (type) {
                case Constants.OFFER_TYPE_COUPON://优惠信息
                case Constants.OFFER_TYPE_SPECIAL_COUPON://电子优惠券
                    logger.v("add a offer 1, 10");
                    mOfferList.addView(couponView(f));
                    break;
                case Constants.OFFER_TYPE_MSG:
                    logger.v("add a offer 2");
                    mOfferList.addView(msgZheView(f));
                    break;
                case Constants.OFFER_TYPE_SHOP_INTRODUCE://简介
                    logger.v("add a offer 3");
                    // Introductions longer than 90 characters use the six-line comments-style
                    // layout that opens the full text when tapped; shorter ones use the plain,
                    // non-clickable two-text layout.
                    if (f.mDescription.length() >90) {
                        mOfferList.addView(shopIntroduceView(f));
                    }else{
                        mOfferList.addView(twoTextView(f.mName,f.mDescription , type));
                    }
                    break;
                case Constants.OFFER_TYPE_SUGGEST://ICON小优惠
                case Constants.OFFER_TYPE_PROMOTION://活动信息
                    logger.v("add a offer 4 9");
                    mOfferList.addView(twoTextView(f.mName,f.mDescription , type));
                    break;
                case Constants.OFFER_TYPE_TUIJIE://首页推荐
                    logger.v("add a offer 8");
                    mOfferList.addView(twoTextView(f.mName,f.mDescription , type));
                    break;
                case Constants.OFFER_TYPE_SHOPTIME://公交 营业时间
                    logger.v("add a offer 5");
                    mOfferList.addView(shopTimeView(f));
                    if (f.mShopHour != null && f.mShopHour.length() > 0) {
                        mCheckTime.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckTime.setClickable(true);
                        mCheckTime.setTextColor(Color.BLACK);
                    }
                    if (f.mTrafic != null && f.mTrafic.length() > 0) {
                        mCheckGongJiao.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckGongJiao.setClickable(true);
                        mCheckGongJiao.setTextColor(Color.BLACK);
                    }
                    break;
                case Constants.OFFER_TYPE_SHOPINFO://地址电话人均
                    logger.v("add a offer 6");
                    mOfferList.addView(shopInfoView(f));
                    // Address and phone are also pre-checked when present, while shop hours,
                    // traffic and per-capita cost are only made selectable.
                    if (f.mAddress != null && f.mAddress.length() > 0) {
                        mCheckAddress.setChecked(true);
                        mCheckAddress.setClickable(true);
                        mCheckAddress.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckAddress.setTextColor(Color.BLACK);
                    }
                    if (f.mPhone != null && f.mPhone.length() > 0) {
                        mCheckPhone.setTextColor(Color.BLACK);
                        mCheckPhone.setClickable(true);
                        mCheckPhone.setChecked(true);
                        mCheckPhone.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckPhone.setTextColor(Color.BLACK);
                    }
                    if (f.mPercapia != null && f.mPercapia.length() > 0) {
                        mCheckRenJun.setButtonDrawable(R.drawable.selector_checkbox);
                        mCheckRenJun.setClickable(true);
                        mCheckRenJun.setTextColor(Color.BLACK);
                    }
                    break;
                case Constants.OFFER_TYPE_COMMENTS://评论 大众点评
                    logger.v("add a offer 7");
                    mOfferList.addView(shopCommentsView(f));
                    break;
                }
            }
            mShareLayout.setVisibility(View.VISIBLE);
        }
        
    }
    /**
     * Inflates a new layout for each coupon offer. The offer becomes the tag of the clickable
     * root, so onClick sends a tap to handleOfferClick.
     */
    private LinearLayout couponView(ResultOfferList.Offer f ){
        LinearLayout offerLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t1, null);
        
        BelowHuduView b = (BelowHuduView)offerLayout.findViewById(R.id.belowroot);
        b.setMidAndBelowResource(R.drawable.white, R.drawable.xiahudu);
        //标题
        TextView title = (TextView)offerLayout.findViewById(R.id.title);
        title.setText(f.mName);
        ImageView tv = (ImageView)offerLayout.findViewById(R.id.titleicon);
        tv.setImageResource(R.drawable.iconquan);
        //内容
        TextView des = (TextView)offerLayout.findViewById(R.id.des);
        des.setText(f.mDescription);
        b.setTag(f);
        b.setMyOnClickListener(this);
        
        return offerLayout;
    }
    /**
     * Uses the same layout as couponView, with the discount icon and the description cut to six
     * lines.
     */
    private LinearLayout msgZheView(ResultOfferList.Offer f){
        LinearLayout offerLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t1, null);
        
        BelowHuduView b = (BelowHuduView)offerLayout.findViewById(R.id.belowroot);
        b.setMidAndBelowResource(R.drawable.white, R.drawable.xiahudu);
        //标题
        TextView title = (TextView)offerLayout.findViewById(R.id.title);
        title.setText(f.mName);
        ImageView tv = (ImageView)offerLayout.findViewById(R.id.titleicon);
        tv.setImageResource(R.drawable.iconzhe);
        //内容
        TextView des = (TextView)offerLayout.findViewById(R.id.des);
        des.setText(f.mDescription);
        b.setTag(f);
        des.setMaxLines(6); 
        b.setMyOnClickListener(this);
        return offerLayout;
    }
    /**
     * Builds a title-and-text view that has no click handler. Only the four listed types set an
     * icon; any other type keeps the layout's default icon.
     */
    private LinearLayout twoTextView(String sTitle,String sDes, int type){
        LinearLayout textLayout = (LinearLayout) mInflater.inflate(R.layout.offer_t2, null);
        //标题
        TextView title = (TextView)textLayout.findViewById(R.id.title);
        title.setText(sTitle);
        ImageView tv = (ImageView)textLayout.findViewById(R.id.titleicon);
        switch (type) {
        case Constants.OFFER_TYPE_SHOP_INTRODUCE:
            tv.setImageResource(R.drawable.iconintro);
            break;
        case Constants.OFFER_TYPE_SUGGEST:
            tv.setImageResource(R.drawable.iconjian);
            break;
        case Constants.OFFER_TYPE_PROMOTION:
            tv.setImageResource(R.drawable.iconhuodong);
            break;
        case Constants.OFFER_TYPE_TUIJIE:
            tv.setImageResource(R.drawable.iconshtuijian);
            break;
        }
        //内容
        TextView des = (TextView)textLayout.findViewById(R.id.des);
        des.setText(sDes);
        return textLayout;
    }
    /**
     * A single instance is inflated once and reused for every vendor; resetAllPaper detaches it
     * before it is added again.
     */
    LinearLayout shopTimeLayout = null;
    /**
     * Shows the traffic and opening-hours sections only when their text is non-empty; the icons
     * are set every time because the layout is shared.
     */
    private LinearLayout shopTimeView(ResultOfferList.Offer f ){
        if (shopTimeLayout == null) {
            shopTimeLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t5, null);
        }
        View trafic = shopTimeLayout.findViewById(R.id.vendor_trafic);
        if (f.mTrafic != null && f.mTrafic.length() > 0) {
            trafic.setVisibility(View.VISIBLE);
            ((TextView)trafic.findViewById(R.id.title)).setText(R.string.gongjiao);
            TextView des = (TextView)trafic.findViewById(R.id.des);
            des.setText(f.mTrafic);
        }else{
            trafic.setVisibility(View.GONE);
        }
        ImageView tv = (ImageView)trafic.findViewById(R.id.titleicon);
        tv.setImageResource(R.drawable.icongongjiao);
        View hour = shopTimeLayout.findViewById(R.id.vendor_hour);
        ImageView tv1 = (ImageView)hour.findViewById(R.id.titleicon);
        tv1.setImageResource(R.drawable.iconyingye);
        if (f.mShopHour != null && f.mShopHour.length() > 0) {
            ((TextView)hour.findViewById(R.id.title)).setText(R.string.yingyeshijian);
            TextView des = (TextView)hour.findViewById(R.id.des);
            des.setText(f.mShopHour);
            hour.setVisibility(View.VISIBLE);
        }else{
            hour.setVisibility(View.GONE);
        }
        
        return shopTimeLayout;
    }
    /**
     * Cached layout reused across vendors, like shopTimeLayout.
     */
    LinearLayout shopInfoLayout = null;
    /**
     * Fills address, phone and per-capita cost, and copies the address into mLastVendor. The
     * address tap opens the map at the coordinates mLastVendor holds when the tap happens. Click
     * listeners are set again on every call because the layout is reused.
     */
    private LinearLayout shopInfoView(final ResultOfferList.Offer f ){
        if (shopInfoLayout == null) {
            shopInfoLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t6, null);
        }
        TextView address = (TextView)shopInfoLayout.findViewById(R.id.vendor_address);
        address.setText("地址: "+f.mAddress);
        ((ImageView)shopInfoLayout.findViewById(R.id.titleaddressicon)).setImageResource(R.drawable.iconaddress);
        mLastVendor.mAddress = f.mAddress;
        
        BelowHuduView aRoot = (BelowHuduView)shopInfoLayout.findViewById(R.id.addressroot);
        aRoot.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.startMapActivity(ActivityShowVendorList.this, new float[]{mLastVendor.mLatitude , mLastVendor.mLongtidude});
            }
        });

        ((ImageView)shopInfoLayout.findViewById(R.id.titlephoneicon)).setImageResource(R.drawable.iconphone);
        TextView phone = (TextView)shopInfoLayout.findViewById(R.id.vendor_phone);
        //用于电话空不空
        BelowHuduView pRoot = (BelowHuduView)shopInfoLayout.findViewById(R.id.phoneroot);
        View pTitleRoot = shopInfoLayout.findViewById(R.id.phonetitleroot);
        if (f.mPhone != null && f.mPhone.length() > 0) {
            pRoot.setVisibility(View.VISIBLE);
            pTitleRoot.setVisibility(View.VISIBLE);
            phone.setText(f.mPhone);
            // The phone text is split on whitespace. Example: "123 456" gives two numbers and a
            // picker dialog that dials the chosen one; a single number asks for confirmation and
            // then dials the full original text directly.
            final String[] numbers = f.mPhone.split("\\s+");
            if (numbers.length > 1) {
                logger.v("more phone number");
                pRoot.setMyOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ActivityShowVendorList.this)
                     .setTitle(R.string.choosenumber)
                     .setItems(numbers, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // The 'which' argument contains the index position
                             // of the selected item
                             Util.dailThePhone(ActivityShowVendorList.this, numbers[which]);
                         }
                  }).setNeutralButton(R.string.cancel, null)
                    .show();
                    }
                });
            }else{
                pRoot.setMyOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.v("phone click");
                        DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Util.dailThePhoneDirect(ActivityShowVendorList.this, f.mPhone);
                            }
                        };
                        showMsgDialog(ActivityShowVendorList.this, R.string.ifdailphone, R.string.confirm, okl, null);
                    }
                });
            }
        }else{
            pRoot.setVisibility(View.GONE);
            pTitleRoot.setVisibility(View.GONE);
        }
        View percapia = shopInfoLayout.findViewById(R.id.vendor_percapia);
        ((ImageView)percapia.findViewById(R.id.titleicon)).setImageResource(R.drawable.iconpercapia);
        if (f.mPercapia != null && f.mPercapia.length() > 0) {
            percapia.setVisibility(View.VISIBLE);
            ((TextView)percapia.findViewById(R.id.title)).setText(R.string.renjun);
            TextView des = (TextView)percapia.findViewById(R.id.des);
            des.setText(f.mPercapia);
        }else{
            percapia.setVisibility(View.GONE);
        }
        return shopInfoLayout;
    }
    /**
     * Cached comments layout. Its root is tagged with the offer, so a tap goes through
     * handleOfferClick to ActivityDianPingList with the comment count.
     */
    LinearLayout shopCommentsLayout = null;
    private LinearLayout shopCommentsView(ResultOfferList.Offer f ){
        if (shopCommentsLayout == null) {
            shopCommentsLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t7 , null);
        }
        TextView commenttitle = (TextView)shopCommentsLayout.findViewById(R.id.commentstitle);
        commenttitle.setText(f.mName);
        ImageView tv = (ImageView)shopCommentsLayout.findViewById(R.id.titleicon);
        tv.setImageResource(R.drawable.icondianping);
        TextView commentsum = (TextView)shopCommentsLayout.findViewById(R.id.commentssum);
        commentsum.setText(f.mDescription);
        
        BelowHuduView b = (BelowHuduView)shopCommentsLayout.findViewById(R.id.belowroot);
        b.setTag(f);
        b.setMyOnClickListener(this);
        return shopCommentsLayout;
    }
    LinearLayout shopIntroduceLayout = null;
    /**
     * Builds the long-introduction view from the same layout as the comments view, but as a
     * separate cached instance. Its tagged root sends a tap through handleOfferClick to
     * ActivityVendorIntroduce, which receives the full description.
     */
    private LinearLayout shopIntroduceView(ResultOfferList.Offer f ){
    if (shopIntroduceLayout == null) {
        shopIntroduceLayout = (LinearLayout)mInflater.inflate(R.layout.offer_t7 , null);
    }
    TextView commenttitle = (TextView)shopIntroduceLayout.findViewById(R.id.commentstitle);
    commenttitle.setText(f.mName);
    ImageView tv = (ImageView)shopIntroduceLayout.findViewById(R.id.titleicon);
    tv.setImageResource(R.drawable.iconintro);
    TextView commentsum = (TextView)shopIntroduceLayout.findViewById(R.id.commentssum);
    commentsum.setMaxLines(6);
    commentsum.setText(f.mDescription);
    
    BelowHuduView b = (BelowHuduView)shopIntroduceLayout.findViewById(R.id.belowroot);
    b.setTag(f);
    b.setMyOnClickListener(this);
    return shopIntroduceLayout;
}
}
