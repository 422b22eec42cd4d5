/*
 * Runs the app's main tabbed screen: a score and level header, five tab views inside one
 * ViewAnimator, location lookup, message fetching, and the blinking check button with its timeout.
 * onCreate registers the call-state listener, then init builds the header and tab views, then it
 * fetches messages, broadcasts a version-update action and registers a receiver for score-refresh
 * and data-reset broadcasts. For location, startListenLocation asks both providers for updates; 5
 * seconds later runGetLocation picks a last-known fix and useLocation either locates by
 * coordinates or falls back to cell ID. Network replies come back through onSubGetResult, and most
 * results are written into the shared Person profile and echoed into the header and tab views.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.control.ResultOfferList;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.control.ResultTreasureScan;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.DBOperator;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;
import com.ixlevel.zhaoyoudian.views.OnTabItemClickListener;
import com.ixlevel.zhaoyoudian.views.TabImageView;
import com.ixlevel.zhaoyoudian.views.TabPanelHome;
import com.ixlevel.zhaoyoudian.views.TabViewBonus;
import com.ixlevel.zhaoyoudian.views.TabViewDistrict;
import com.ixlevel.zhaoyoudian.views.TabViewMore;
import com.ixlevel.zhaoyoudian.views.TabViewReward;
import com.ixlevel.zhaoyoudian.views.TabViewSelf;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * The activity also acts as the tab, list-item and view click listener, and it routes update calls
 * from other code to the tab view that owns the data.
 */
public class CouponMainActivity extends AbstractLBSActivity
	implements OnTabItemClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
	
	private static final MyLogger logger = MyLogger.getLogger("CouponMainActivity");
	
	/**
	 * These indices are passed to TabPanelHome and also used directly as child positions in
	 * mListFlipper, so the flipper's children must be laid out in this same order.
	 */
	public static final int INDEX_TAB_SELF = 0;
	public static final int INDEX_TAB_BONUS = 1;
	public static final int INDEX_TAB_DISTRICT = 2;
	public static final int INDEX_TAB_REWARD = 3;
	public static final int INDEX_TAB_MORE = 4;
	TabPanelHome mTabPanel = null;
	/**
	 * -1 means no tab has been shown yet. onTabItemClick treats it as a change, and onKeyBack
	 * returns false for it.
	 */
	int mCurrentTab = -1;
	
	private ViewAnimator mListFlipper = null;
	
	private TabViewSelf mTabViewSelf = null;
	private TabViewBonus mTabViewBonus = null;
	private TabViewDistrict mTabViewDistrict = null;
	private TabViewReward mTabViewReward = null;
	private TabViewMore mTabViewMore = null;

	/**
	 * Ids for showDialog/onCreateDialog; the two public ones can be shown by code outside this
	 * class.
	 */
	private static final int DIALOG_EXIT_APP = 4;
	private static final int DIALOG_VIEW_MSG = 5;
	public static final int DIALOG_ABOUT = 6;
	public static final int DIALOG_IN_VERIFING = 7;
	
	private TextView mScoreView = null;
	ProgressBar mLevel = null;
	private TextView mLevelText = null;
	View back = null;
	private TextView mTitleView = null;
	WindowManager.LayoutParams mWindowParams = null;

	/**
	 * Kept in a field so onDestroy can pass the same instance back with LISTEN_NONE.
	 */
	PhoneCallListener mPhoneCallListner = null;
	
	/**
	 * Created lazily in startListenLocation; runGetLocation reads it without a null check, and
	 * stopListenLocation checks it.
	 */
	public LocationManager mLocationManager = null;
    /**
     * Fixes delivered here are only logged; the fix that is used is read later by runGetLocation
     * through getLastKnownLocation.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            logger.v("onLocationChanged called ============================");
            if (location != null) {
            	float ac = location.getAccuracy();
            	
                double lo = location.getLongitude();
                double la = location.getLatitude();
                // Age of the fix in milliseconds, measured against the device clock.
                long time = System.currentTimeMillis() - location.getTime();
                logger.v("onLocationChanged() " + location.getProvider() + "  log "
                        + la + " Lng: " + lo + 
                        "  ac = " + ac + " time = " + time);

                String str;
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                	str = " onLocationChanged provider=" +
                			location.getProvider();
                }
            }
        }

        public void onProviderDisabled(String provider) {
            logger.v("onProviderDisabled called " + provider);
        }

        public void onProviderEnabled(String provider) {
            logger.v("onProviderEnabled called");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            logger.v("onStatusChanged called provider = " + provider + "  status = " + status);
        }

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mCouponContext is a base-class field; it is set before super.onCreate, and
		// onTreasureScanFinished later routes updates through it.
		mCouponContext = this;
		super.onCreate(savedInstanceState);
		
        // The content view must be set before any findViewById call below, or they would all
        // return null.
        setContentView(R.layout.coupon_main_activity);
        mKuDianLogo = (ImageView)findViewById(R.id.kudianlogo);
        mKuDianLogoLeft = (ImageView)findViewById(R.id.kudianlogoleft);
        mKuDianClick = (ImageView)findViewById(R.id.checkdialog);
        mKuDianClick.setOnClickListener(this);
        mTitleView = (TextView)findViewById(R.id.helptitle);
        // Registered before init(). The listener only uses mIxleVelBucker, not the tab views.
        startListenPhoneStatus();
        
        
        // init builds the tab views before the receiver is registered, so a ResetData broadcast
        // never reaches null tab views.
        init();
        getMsg();
        checkUpdate();
        
    	// One receiver handles both actions and tells them apart by the action string. The filter
    	// is copied into a new IntentFilter when it is registered.
    	IntentFilter f = new IntentFilter();
        f.addAction("com.ixlevel.intent.action.UpdateScore");
        f.addAction("com.ixlevel.intent.action.ResetData");
        registerReceiver(mUpdateListener, new IntentFilter(f));
        
        // Each non-empty promotion string gets its own message dialog, so several entries open
        // several dialogs.
        ArrayList<String> prom = getIntent().getStringArrayListExtra("promotion");
        if (prom != null && prom.size() > 0) {
        	for (int j = 0; j < prom.size(); j++) {
        		String msg = prom.get(j);
        		if (msg != null && msg.length() > 0) {
        			showMsgDialog(this, prom.get(j), R.string.confirm, null);
        		}
        	}
        }
        // When the launching intent sets this flag, the account configuration screen opens on top
        // of the tabs.
        if (getIntent().getBooleanExtra(Constants.SHOW_ACOUNT_CONFIG, false)) {
        	startActivity(new Intent(this, AcountConfig.class));
        }
	}

    /**定位处理**/
    public boolean checkProviderOK() {
    	// Needs mLocationManager to be set, which startListenLocation does first. If both
    	// providers are off, it offers the location settings screen, clears the district tab's
    	// loading spinner and flag, and returns false so no updates are requested.
    	boolean bNet = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	logger.v("network enable = " + bNet);
    	boolean bGps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	logger.v("gps enable = " + bGps);
    	if (!bNet && !bGps) {
            final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(mIntent); 
                }
            };
            showMsgDialog(this, R.string.openlocation, R.string.confirm, ok, null);
            mTabViewDistrict.mLoadingDistrictListProgress.setVisibility(View.GONE);
            mTabViewDistrict.isLoadingDistrict = false;
    		return false;
    	}
    	return true;
    }
    
    public void startListenLocation() {
    	logger.v("startListenLocation ==========");
    	if (mLocationManager == null) {
        	mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	}
    	if (checkProviderOK()) {
	        // Minimum time and distance of 0 ask for every update from both providers.
	        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
	        		0, 0, mLocationListener);
	        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
	        		0, 0, mLocationListener);
	        // Removing the pending runnable first means a repeat call restarts the 5000 ms wait
	        // instead of queuing a second lookup.
	        mHander.removeCallbacks(runGetLocation);
	        mHander.postDelayed(runGetLocation, 5000);
    	}
    }
    
    public void useLocation(Location location) {
        // A fix is used only when its age is above 0 and at most Constants.THREE_MINUTES. An age
        // of 0, a negative age (fix time ahead of the clock) or an older fix falls back to cell-ID
        // location.
        long lasttime = location.getTime();
        long current = System.currentTimeMillis();
        long sec = current - lasttime;
        logger.v("the time dis = " + sec);
        if (sec <= Constants.THREE_MINUTES && sec > 0) {	
	        double lo = location.getLongitude();
	        double la = location.getLatitude();
	        logger.v("Get the lastknown location " + location.getProvider() + "  latitude  " + la
	                + " Longitude: = " + lo);
	        // Coordinates are stored in the shared Person before the district tab locates by them.
	        Person p = Person.getPersonInstance();
	        p.mLastLatitude = la;
	        p.mLastLongitude = lo;
	        mTabViewDistrict.locateByLonLat(lo, la, 1);
        } else {
        	mTabViewDistrict.locateByCellID(true);
        }

    }
    
	public void stopListenLocation() {
		// Does nothing when startListenLocation has never created the manager.
		if (mLocationManager != null)
			mLocationManager.removeUpdates(mLocationListener);
	}
	
    public class PhoneCallListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            // RINGING has no break, so ringing and off-hook both stop the check process. IDLE only
            // logs and does not restart it.
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                logger.v("phone is idle");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                //incoming call
            case TelephonyManager.CALL_STATE_OFFHOOK:
                logger.v("phone ringing or offhook");
                mIxleVelBucker.stopCheckKuDianInfoProcess();
                break;
            }
        }
    }
	
    void startListenPhoneStatus() {
    	mPhoneCallListner =  new PhoneCallListener();
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	tm.listen(mPhoneCallListner,
    			PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onStart() {
    	// isShownToUser is true only between onStart and onStop, and onSubGetResult uses it to
    	// drop treasure-scan results while the screen is hidden.
    	isShownToUser = true;
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	isShownToUser = false;
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// A check's timeout and blinking, and the call listener, end with the screen.
    	stopKuDianTimer();
    	stopFreshKudianLogo();
    	((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneCallListner, PhoneStateListener.LISTEN_NONE);
    	super.onDestroy();
    }
    
    void getMsg() {

		// The stored last message id, clamped to at least 0, goes into the query. For example, a
		// stored 42 gives last_msg_id=42 followed by the worker's and common parameters.
		int lastid = Util.loadInt(this, Util.getLastMsgKey());
		if (lastid < 0) lastid = 0;
		String url = new StringBuilder(String.valueOf(Constants.HOST))
									.append("u_getmessage.do?")
									.append("last_msg_id=").append(lastid).append("&")
									.append(mNetWorker.getRequestParam()).append("&")
									.append(Util.getCommonParam(this))
									.toString();
		// The reply reaches onGetMsgFinished through onSubGetResult with ACTION_TYPE_GET_MSGS.
		// That method saves the newest id, so the next request carries it.
		mNetWorker.getMessages(url);
    }

    void checkUpdate() {
    	// Only broadcasts the action; nothing in this class receives it.
    	final Intent i = new Intent("com.ixlevel.zhaoyoudian.VERSION_UPDATE");
    	sendBroadcast(i);
    }
    
    @Override
    protected void onResume() {
    	// The header and tabs are refreshed from Person each time the activity resumes, so profile
    	// changes made while another screen was in front show up here.
    	setScore();
    	setLevel();
    	mTabViewSelf.updateMsgCount();
    	mTabViewMore.setLogin();
    	mTabViewMore.setRegist();
    	logger.v("onResume finished");
    	super.onResume();
    }
    
    private void init() {
        mScoreView = (TextView)findViewById(R.id.score);
        mScoreView.setText(String.valueOf(Person.getPersonInstance().mProfile.mScore));
        
        mLevel = (ProgressBar)findViewById(R.id.level);
		// The level area opens the score popup through onClick's scro_click case.
		findViewById(R.id.scro_click).setOnClickListener(this);
        
		mLevelText = (TextView)findViewById(R.id.level_text);
		setLevel();
		
		back = findViewById(R.id.main_back);
		back.setOnClickListener(this);
		
        mTabPanel = (TabPanelHome)findViewById(R.id.tab_panel);
        intTabButton();
        mTabPanel.setOnTabItemClickListener(this);

        mListFlipper = (ViewAnimator)findViewById(R.id.listFlipper);
        
        // Each tab view is built on its own ViewAnimator from the layout; the "more" tab uses
        // view_main.
        ViewAnimator selfView = (ViewAnimator)findViewById(R.id.view_self);
        mTabViewSelf = new TabViewSelf(this, selfView);
        
        ViewAnimator bonusView = (ViewAnimator)findViewById(R.id.view_bonus);
        mTabViewBonus = new TabViewBonus(this, bonusView);
        
        ViewAnimator districtView = (ViewAnimator)findViewById(R.id.view_district);
        mTabViewDistrict = new TabViewDistrict(this, districtView);

        ViewAnimator rewardView = (ViewAnimator)findViewById(R.id.view_reward);
        mTabViewReward = new TabViewReward(this, rewardView);
        
        ViewAnimator moreView = (ViewAnimator)findViewById(R.id.view_main);
        mTabViewMore = new TabViewMore(this, moreView);
        
        // Selects the district tab only after the click listener and all five tab views exist.
        mTabPanel.setTabSelected(INDEX_TAB_DISTRICT);
        // Routes the check process's results and timeout messages to mKuDianHandler.
        mIxleVelBucker.setHanlder(mKuDianHandler);
    }
    
    public void setTabSelect(int t) {
    	mTabPanel.setTabSelected(t);
    }
    
    private void intTabButton() {
        ((TabImageView)mTabPanel.findViewById(R.id.tab_self)).setResource(
                R.drawable.tab_me_s, R.drawable.tab_me_uns);
        
        ((TabImageView)mTabPanel.findViewById(R.id.tab_bonus)).setResource(
                R.drawable.tab_bonus_s, R.drawable.tab_bonus_uns);
        
        ((TabImageView)mTabPanel.findViewById(R.id.tab_district)).setResource(
                R.drawable.tab_main_s, R.drawable.tab_main_uns);
        
        ((TabImageView)mTabPanel.findViewById(R.id.tab_gift)).setResource(
                R.drawable.tab_gift_s, R.drawable.tab_gift_uns);
        
        ((TabImageView)mTabPanel.findViewById(R.id.tab_more)).setResource(
                R.drawable.tab_more_s, R.drawable.tab_more_uns);
    }
    
    public void setLevel() {
        Person p = Person.getPersonInstance();
        // The progress bar shows mPercent and the label shows mLevel, both read from the shared
        // profile.
        mLevel.setProgress(p.mProfile.mPercent);
    	mLevelText.setText(String.valueOf(p.mProfile.mLevel));
    }
    
    public void setScore() {
    	logger.v("setScore ");
		Person p = Person.getPersonInstance();
    	mScoreView.setText(String.valueOf(p.mProfile.mScore));
    }
    
    // notification
    // score / level / task
    // msg
    // medal / prop / bonus
    public String updateInfo(Result.Profile r, String medalname, String propname,
    						 String bonusname, 
    						 ResultTaskList.Task newTask, String vendorName,
    						 boolean notice) {
    	// Builds two texts. msg holds the vendor welcome, score gain, experience gain and level-up
    	// lines, and is shown with showMsg. dialogmsg lists the prop, bonus and medal and where to
    	// view them, and is shown as a dialog. r, when non-null, is also written into Person and
    	// the header. Both texts are shown only when notice is true, but msg is returned either
    	// way.
    	String dialogmsg = "";
    	String msg = "";
    	Person p = Person.getPersonInstance();
    	if (vendorName != null) {
    		msg += "欢迎进入  " + vendorName + "\n";
    	}
    	if (r != null) {
        	// The gain is shown only when positive; a lower score is still stored, with no
        	// message. For example, an old 100 and a new 130 add a "+ 30" line.
        	int addScore = r.mScore - p.mProfile.mScore;
        	logger.v("updateScore srore = " + r.mScore + "  old score = " + p.mProfile.mScore);
        	if (addScore > 0) {
        		msg += "优点 + " + addScore + "\n";
        	}
        	mScoreView.setText(String.valueOf(r.mScore));
        	p.mProfile.mScore = r.mScore;    
        	p.mProfile.mPercent = r.mPercent;
        	mLevel.setProgress(p.mProfile.mPercent);
        	p.mProfile.mNextLevelUp = r.mNextLevelUp;
    	}

    	if (propname != null) {
    		dialogmsg += "获得道具\"" + propname + "\"\n";
        	// The bonus line is added only when a prop was also given.
        	if (bonusname != null) {
        		dialogmsg += "获得" + bonusname + "\n";
        	}
    	}
    	if (medalname != null) {
    		dialogmsg += "获得" + medalname + "\n";
    	}
    	// The hint depends on which of medal and prop are present. With neither, dialogmsg stays
    	// empty and no dialog appears.
    	if (medalname != null && propname == null) {
    		dialogmsg += "请进入我页面查看";
    	} else if (medalname == null && propname != null) {
    		dialogmsg += "请进入红包页面查看";
    	} else if (propname != null && medalname != null) {
    		dialogmsg += "请进入我和红包页面查看";
    	}
    	if (r != null) {
	    	logger.v("updateScore old exp = " + p.mProfile.mExp + "  new exp = " + r.mExp);
	    	// For example, an old 50 and a new 80 give "+ 30". A level-up is reported only when
	    	// experience rose, and only then are the new task and the self tab's level refreshed.
	    	int addexp = r.mExp - p.mProfile.mExp;
	    	if (addexp > 0) {
	    		msg += "经验 + " + addexp;
		    	if (r.mLevelUp == Constants.LEVELUP) {
		    		msg += "  等级 + 1！\n";
		    		if (newTask != null) {
		    			mTabViewBonus.updateTasks(newTask);
		    			msg += "可以得到新的道具红包组合哦！\n";
		    		}
		    		mTabViewSelf.updateLevel();
		    	} else {
		    		msg += "\n";
		    	}
	    	}
	    	// Experience and level are overwritten from r even when no gain was reported.
	    	p.mProfile.mExp = r.mExp;  
	    	p.mProfile.mLevel = r.mLevel;
	    	mLevelText.setText(String.valueOf(p.mProfile.mLevel));
    	}
    	if (dialogmsg != null && dialogmsg.length() > 0 && notice == true) {
    		dialogmsg = "恭喜您:\n" + dialogmsg;
    		showMsgDialog(this, dialogmsg, R.string.confirm, null);
    	}
    	if (msg != null && msg.length() > 0) {
    		// The returned text carries the congratulation prefix whenever it is non-empty, which
    		// onTreasureScanFinished relies on when it passes notice as false.
    		msg = "恭喜您:  " + msg;
    		if (notice)
    			showMsg(msg, null);
    	}
    	return msg;
    }
    
    public void updateInfo2(Result.Profile r, String medalname, String propname,
			 String bonusname, 
			 ResultTaskList.Task newTask, String vendorName,
			 boolean notice) {
    	
    	// Updates only the header from r; it does not write r into the Person profile and composes
    	// no message. r is dereferenced at once, so it must be non-null.
    	Person p = Person.getPersonInstance();
		logger.v("updateScore srore = " + r.mScore + "  old score = " + p.mProfile.mScore);
    	mScoreView.setText(String.valueOf(r.mScore));
    	mLevel.setProgress(r.mPercent);
    	
    	logger.v("updateScore old exp = " + p.mProfile.mExp + "  new exp = " + r.mExp);
    	if (r.mLevelUp == Constants.LEVELUP) {
    		if (newTask != null)
    			mTabViewBonus.updateTasks(newTask);
    		mTabViewSelf.updateLevel();
    	}
    	mLevelText.setText(String.valueOf(r.mLevel));
    }
    
	// notification
	// score / level / task
	// msg
	// medal / prop / bonus
	public String updateInfo3(Result.Profile r, String medalname, String propname,
									 String bonusname, 
									 ResultTaskList.Task newTask, String vendorName,
									 boolean notice) {
	// Follows the same steps as updateInfo, but returns dialogmsg, the item list with its viewing
	// hint. That text gets the congratulation prefix only when notice is true and the list is
	// non-empty.
	String dialogmsg = "";
	String msg = "";
	Person p = Person.getPersonInstance();
	if (vendorName != null) {
		msg += "欢迎进入  " + vendorName + "\n";
	}
	if (r != null) {
	int addScore = r.mScore - p.mProfile.mScore;
	logger.v("updateScore srore = " + r.mScore + "  old score = " + p.mProfile.mScore);
	if (addScore > 0) {
		msg += "优点 + " + addScore + "\n";
	}
	mScoreView.setText(String.valueOf(r.mScore));
	p.mProfile.mScore = r.mScore;    
	p.mProfile.mPercent = r.mPercent;
	mLevel.setProgress(p.mProfile.mPercent);
	p.mProfile.mNextLevelUp = r.mNextLevelUp;
	}
	
	if (propname != null) {
	dialogmsg += "获得道具\"" + propname + "\"\n";
	if (bonusname != null) {
		dialogmsg += "获得" + bonusname + "\n";
	}
	}
	if (medalname != null) {
	dialogmsg += "获得" + medalname + "\n";
	}
	if (medalname != null && propname == null) {
	dialogmsg += "请进入我页面查看";
	} else if (medalname == null && propname != null) {
	dialogmsg += "请进入红包页面查看";
	} else if (propname != null && medalname != null) {
	dialogmsg += "请进入我和红包页面查看";
	}
	if (r != null) {
	logger.v("updateScore old exp = " + p.mProfile.mExp + "  new exp = " + r.mExp);
	int addexp = r.mExp - p.mProfile.mExp;
	if (addexp > 0) {
		msg += "经验 + " + addexp;
	if (r.mLevelUp == Constants.LEVELUP) {
		msg += "  等级 + 1！\n";
		if (newTask != null) {
			mTabViewBonus.updateTasks(newTask);
			msg += "可以得到新的道具红包组合哦！\n";
		}
		mTabViewSelf.updateLevel();
	} else {
		msg += "\n";
	}
	}
	p.mProfile.mExp = r.mExp;  
	p.mProfile.mLevel = r.mLevel;
	mLevelText.setText(String.valueOf(p.mProfile.mLevel));
	}
	if (dialogmsg != null && dialogmsg.length() > 0 && notice == true) {
	dialogmsg = "恭喜您:\n" + dialogmsg;
	showMsgDialog(this, dialogmsg, R.string.confirm, null);
	}
	if (msg != null && msg.length() > 0) {
	msg = "恭喜您:  " + msg;
		if (notice)
		showMsg(msg, null);
	}
	return dialogmsg;
	}

    public void onTabItemClick(int viewID) {
    	logger.v("onTabItemClick " + mCurrentTab + "  " + viewID);
    	// Clicking the tab already shown does nothing. Otherwise the tab being left releases its
    	// memory; the "more" tab has nothing to release, and -1 matches no case.
    	if (mCurrentTab == -1 || mCurrentTab != viewID) {
    		switch (mCurrentTab) {
    		case INDEX_TAB_SELF:
    			mTabViewSelf.releaseMemory();
    			break;
    			
    		case INDEX_TAB_BONUS:
    			mTabViewBonus.releaseMemory();
    			break;
    			
    		case INDEX_TAB_DISTRICT:
    			mTabViewDistrict.releaseMemory();
    			break;
    			
    		case INDEX_TAB_REWARD:
    			mTabViewReward.releaseMemory();
    			break;
    			
    		case INDEX_TAB_MORE:
    			break;
    		}
    		mCurrentTab = viewID;
            // Besides switching the displayed child, every other flipper child is made invisible.
            setVisible(mCurrentTab);
    		// The check button is shown only on the district tab.
    		if (mCurrentTab == INDEX_TAB_DISTRICT) {
    			mKuDianClick.setVisibility(View.VISIBLE);
    		} else {
    			mKuDianClick.setVisibility(View.GONE);
    		}
            switch(viewID) {
            case INDEX_TAB_SELF:
            	logger.v("onTabItemClick tab_self");
                mListFlipper.setDisplayedChild(INDEX_TAB_SELF);
                mTabViewSelf.showCurrent();
                break;
            case INDEX_TAB_BONUS:
            	logger.v("onTabItemClick tab_bonus");
            	mListFlipper.setDisplayedChild(INDEX_TAB_BONUS);
				// Each entry starts that tab's own loading. The district tab runs a system
				// location again every time it is entered.
				mTabViewBonus.startLoadTaskList();
                break;
            case INDEX_TAB_DISTRICT:
            	logger.v("onTabItemClick tab_district");
            	mListFlipper.setDisplayedChild(INDEX_TAB_DISTRICT);
            	mTabViewDistrict.locateBySystem(false);
                mTabViewDistrict.showCurrent();
                break;
            case INDEX_TAB_REWARD:
            	logger.v("onTabItemClick tab_reward");
            	mListFlipper.setDisplayedChild(INDEX_TAB_REWARD);
            	mTabViewReward.startLoadGiftList();
                break;
            case INDEX_TAB_MORE:
            	logger.v("onTabItemClick tab_more");
            	mListFlipper.setDisplayedChild(INDEX_TAB_MORE);
            	mTabViewMore.setLogin();
                break;
            }
            // Runs after the switch so the title and back button match the new tab's inner page.
            updateBackButton();
    	}

    }
    
    void setVisible(int index) {
        // Only the child at index stays VISIBLE. An index outside the child range hides them all.
        for (int i = 0; i < mListFlipper.getChildCount(); i++) {
            if (i == index) {
                mListFlipper.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                mListFlipper.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void relocation() {
    	// Forces the district page and tab selection before that tab relocates.
    	mListFlipper.setDisplayedChild(INDEX_TAB_DISTRICT);
        mTabPanel.setTabSelected(INDEX_TAB_DISTRICT);
    	mTabViewDistrict.relocation();
    }
    
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
    	// Only logs the position.
    	logger.v("position = " + position);
    }
    
    /* 
     * key handling 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean ret = true;
      logger.v("onKeyDown code = " + keyCode);
      switch(keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // The current tab first tries to step back inside its own pages. Only when it
              // declines does the exit dialog appear.
              if (onKeyBack()) {
            	  updateBackButton();
            	  break;
              }
              updateBackButton();
              showDialog(DIALOG_EXIT_APP);
            break;
            
          default:
              ret = super.onKeyDown(keyCode, event);
      }
      return ret;
    }
    
    boolean onKeyBack() {
    	// Only the district, reward and more tabs have inner back navigation. The self tab, the
    	// bonus tab and the -1 start state return false, so back from them asks to exit.
    	boolean ret = false;
    	switch(mCurrentTab) {
    	case INDEX_TAB_DISTRICT:
    		ret = mTabViewDistrict.onButtonBack();
    		break;
    	case INDEX_TAB_REWARD:
    		ret = mTabViewReward.onButtonBack();
    		break;
    	case INDEX_TAB_MORE:
    		ret = mTabViewMore.onButtonBack();
    		break;
    	}
    	return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	logger.v("onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    	case Constants.REQUEST_CODE_UPDATE_PHOTO:
        	if (resultCode == RESULT_OK) {
        		// The picked image's URI is resolved to a file path through the MediaStore DATA
        		// column, then compressed by Util.zipSelfPhoto and given to the self tab.
        		Uri photoUri = data.getData();
        		if (photoUri != null) {
        			logger.v("imageFilePath = " + photoUri.toString());
        			String[] filePathColumn = {MediaStore.Images.Media.DATA};
        			Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
        			boolean found = cursor.moveToFirst();
        			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        			// No row or no DATA column gives no path, and nothing is shown.
        			String filePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        			cursor.close();
        			if (filePath != null) {
        				Bitmap b = Util.zipSelfPhoto(filePath);
        				setSelfPhoto(b, filePath);
        			}
        		}
        	}
            break;
    	case Constants.REQUEST_CODE_SEND_COMMENT:

    		// A successfully sent comment makes the district tab reload its comments.
    		if (resultCode == RESULT_OK) {
    			mTabViewDistrict.loadComments();
    		}
    		break;
    	}
    }
    
    private void setSelfPhoto(Bitmap b, String filepath) {
    	mTabViewSelf.setSelfPhoto(b, filepath);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb;
        Dialog dialog = null;
        // Activity-managed dialogs are built once per id and reused on later showDialog calls.
        switch (id) {
        case DIALOG_EXIT_APP:
            // Confirming exit releases resources and listeners before finish. setCancelable(false)
            // means only the two buttons close the dialog.
            final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	releaseResource();
					stopListenLocation();
					mNetWorker.clearListeners();
                    finish();
                }  
            };
            adb = new AlertDialog.Builder(this);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setTitle(R.string.exit_title);
            adb.setMessage(R.string.exit_msg);
            adb.setPositiveButton(R.string.confirm, lis);
            adb.setNegativeButton(R.string.cancel, null);
            adb.setCancelable(false);
            dialog = adb.create();
            break;
            
        case DIALOG_VIEW_MSG:
            final DialogInterface.OnClickListener lis2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// "Yes" opens the message box screen.
                	startActivity(new Intent(CouponMainActivity.this, MsgBoxActivity.class));
                }  
            };
            adb = new AlertDialog.Builder(this);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setMessage(R.string.viewmessage);
            adb.setPositiveButton(R.string.yes, lis2);
            adb.setNegativeButton(R.string.no, null);
            adb.setCancelable(false);
            dialog = adb.create();
            break;
            
        case DIALOG_ABOUT:
        	String strVersionName = "1.1.2.3";
        	
        	Util.getChannelID(this);
        	int resID = R.string.about_content;
        	// The test wording is chosen when Constants.HOST contains "test.example". The version
        	// string is formatted into the chosen resource.
        	if (Constants.HOST.contains("test.example"))
        		resID = R.string.about_content_test;
        	String strAboutContent = String.format(getString(resID), strVersionName);

        	adb = new AlertDialog.Builder(this);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setTitle(R.string.about_title);
            adb.setMessage(strAboutContent);
            adb.setPositiveButton(R.string.close, null);
            dialog = adb.create();
            break;
            
        case DIALOG_IN_VERIFING:
        	adb = new AlertDialog.Builder(this);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            // A plain notice that only the confirm button closes.
            adb.setMessage(R.string.during_verify);
            adb.setPositiveButton(R.string.confirm, null);
            adb.setCancelable(false);
            dialog = adb.create();
            break;
            
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    public void releaseResource() {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, so a second call only logs a stack trace.
    	if (mUpdateListener != null) {
    		try {
    			unregisterReceiver(mUpdateListener);
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		}
    	}
    	// Stops the check process, tab resources, location updates, pending network locate and
    	// login, and the pending location lookup. Person is released last, after everything that
    	// reads it has stopped.
    	releaseBigPicCache();
        mNetWorker.removeListener(this);
        mIxleVelBucker.stopCheckKuDianInfoProcess();
        mTabViewBonus.releaseResource();
        mTabViewSelf.releaseResource();
        mTabViewDistrict.releaseResource();
        mTabViewReward.releaseResource();
        stopListenLocation();
        if (mNetWorker != null) {
        	mNetWorker.cancelLocate();
    		mNetWorker.cancelLogin();
        }
        if (mHander != null) {
        	mHander.removeCallbacks(runGetLocation);
        }
        Person.getPersonInstance().release();
    }
    
    @Override
    protected void onSubGetResult(int action, byte[] content) {
        switch (action) {
        case Constants.ACTION_TYPE_SCAN_TREASURE:
			logger.v("action = " + action);
			// A scan result that arrives while the screen is hidden is dropped.
			if (isShownToUser)
				onTreasureScanFinished(content);
			break;
        case Constants.ACTION_TYPE_GET_MSGS:
        	logger.v("action = " + action);
        	onGetMsgFinished(content);
        	break;
        }
    }
    
    private void onTreasureScanFinished(byte[] content) {
		logger.v("onTreasureScanFinished");
		// The loading dialog is closed first. An empty reply or one the parser rejects shows the
		// network error dialog.
		showLoadingDialog(false, null);
		
		if (content == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
			return ;
		} else {
			ResultTreasureScan r = XMLParser.parseTreasureScanXML(new ByteArrayInputStream(content));
			if (r == null) {
				showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
				return ;
			} else {
				String propname = null;
				String bonusname = null;
		    	if (returnResultOK(this, r)) {
		    		// The task list is updated by the prop's id, and a bonus is recorded only when
		    		// a prop came with it.
		    		if (r.mCheckinProp != null) {
		    			propname = r.mCheckinProp.mName;
		    			mCouponContext.updateTaskList(r.mCheckinProp.mID);
		        		if (r.mCheckinBonus != null) {
		        			bonusname = r.mCheckinBonus.mName;
			    			mCouponContext.updateMyBonus(r.mCheckinBonus);
		        		}
		    		}
		    		if (r.mProfile != null) {
		    			
		    			// notice is false, so updateInfo only returns its text. That text is
		    			// prefixed with the scan-success line, extended with any special task's
		    			// name, and shown once via showMsg. With no profile in the reply, no
		    			// message is shown.
		    			String msg = mCouponContext.updateInfo(r.mProfile, 
														 null, 
														 propname,
														 bonusname, 
														 r.mLevelUpTask, 
														 null,
														 false);
						popSpecialBonusMsg(null, propname, bonusname, true);
	                	msg = "扫描成功!\n" + msg;
	    				if (r.mSpecialTask != null) {
	    					msg += "得到了特殊红包\"" + r.mSpecialTask.mName + "\"";
	        				mCouponContext.updateTasks(r.mSpecialTask);
	    				}
	    				showMsg(msg, null);
		    		}
		    	}
			}
		}
	}
	
    private void onGetMsgFinished(byte[] content) {
    	if (content != null) {
    		ResultMsgList r = XMLParser.parseMsgListXML(new ByteArrayInputStream(content));
			if (r != null && returnResultOK(this, r)) {
				// An empty list changes nothing. Otherwise the id of the list's last entry becomes
				// the new last id, the messages go to the database, and the unread count grows by
				// the list size (for example, 3 unread plus 2 new gives 5) before the
				// view-messages dialog appears.
				if (r.mMsgList.size() > 0) {
					int size = r.mMsgList.size();
					int lastid = r.mMsgList.get(size - 1).mId;
					Util.saveInt(this, Util.getLastMsgKey(), lastid);

					DBOperator.addMsg(this, r);
					int oldmsg = Util.loadInt(this, Util.getUnreadMsgKey());
					Util.saveInt(this, Util.getUnreadMsgKey(), r.mMsgList.size() + oldmsg);
					showDialog(DIALOG_VIEW_MSG);
				}
			}
    	}
    }
    
	/** 积分更新及数据重置广播. */
	private BroadcastReceiver mUpdateListener = new BroadcastReceiver() {
		// UpdateScore only refreshes the header from Person. ResetData resets the self, bonus,
		// reward and district tabs, returns to the district view, cancels pending network locate
		// and login, stops the check and blinking, drops the pending location lookup, and fetches
		// messages again.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logger.v("onReceive intent action = " + action);
			if (action.equals("com.ixlevel.intent.action.UpdateScore")) {
				setScore();
				setLevel();
			} else if (action.equals("com.ixlevel.intent.action.ResetData")) {
				mTabViewSelf.resetResource();
				mTabViewBonus.resetResource();
				mTabViewReward.resetResource();
				mTabViewDistrict.resetDistrict();
				mTabViewDistrict.resetTreasureScan();
				mTabViewDistrict.jumpToDistrictView();
				if (mNetWorker != null) {
					mNetWorker.cancelLocate();
					mNetWorker.cancelLogin();
				}
				stopKuDianCheck();
				stopFreshKudianLogo();
				if (mHander != null)
					mHander.removeCallbacks(runGetLocation);
				System.gc();
				getMsg();
			}
		}
	};
	
	Runnable runGetLocation = new Runnable() {
		public void run() {
			logger.v("begin run cancel location runable");
			// Posted only by startListenLocation after it has created mLocationManager.
			Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location gpslocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			long current = System.currentTimeMillis();
			if ((location != null) && (gpslocation != null)) {
				logger.v("need to compair the location timegps = " + gpslocation.getTime() 
						+ " timenetwork = " + location.getTime());
				long gpstime = gpslocation.getTime();
				long networktime = location.getTime();
				// With both fixes present, GPS wins when its time is not earlier than the
				// network's and lies in the past. For example, GPS at 1000, network at 900 and now
				// at 2000 picks GPS; otherwise the network fix is used.
				if ((gpstime >= networktime) && (current - gpstime > 0)) 
					useLocation(gpslocation);
				else
					useLocation(location);
			} else if (location != null) {
				logger.v("use network provider location ");
				useLocation(location);
			} else if (gpslocation != null) {
				logger.v("use gps provider location ");
				useLocation(gpslocation);
			} else {
				// With neither provider having a fix, location falls back to cell ID.
				mTabViewDistrict.locateByCellID(true);
			}
			// Updates stop after a single lookup, whichever branch ran.
			stopListenLocation();
		}
	};

	/**
	 * The score popup view is inflated once and reused by every showLevelScore call.
	 */
	View mView = null;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.main_back:
        	// The on-screen back button behaves like the back key.
        	if (onKeyBack()) {
        		updateBackButton();
        		break;
        	}
        	showDialog(DIALOG_EXIT_APP);
        	break;
        	
        case R.id.checkdialog:
        	// The check is treated as running if either the check process or the district tab
        	// reports it, and then only a notice is shown.
        	if (mIxleVelBucker.isCheckingKudian() || mTabViewDistrict.isCheckingKuDian) {
        		showMsgDialog(this, R.string.checkyest, R.string.confirm, null);
        	} else {
        		try {
        			// Any IllegalStateException from the walk-in demo is logged instead of
        			// propagated.
        			mTabViewDistrict.showWalkinDemo();
        		} catch (IllegalStateException e) {
        			e.printStackTrace();
        		}
        	}
        	break;
        case R.id.scro_click:
        	showLevelScore();
        	break;
        }
    }
    
    public void showLevelScore() {
		// Only the first call inflates the popup; later calls reuse and refill the same view.
		if (mView == null)
			mView = mInflater.inflate(R.layout.score_level, null);
		mView.setFocusable(true);
		mView.setFocusableInTouchMode(true);
		setPopViewListener(mView);
		
		Person p = Person.getPersonInstance();
		updateLevel(mView);
		TextView score = (TextView)mView.findViewById(R.id.score);
		TextView exp = (TextView)mView.findViewById(R.id.exp);
		TextView popexp = (TextView)mView.findViewById(R.id.pop_exp_text);
		popexp.setText(String.valueOf(p.mProfile.mExp));
		ProgressBar levelPro = (ProgressBar)mView.findViewById(R.id.levelpro);
		levelPro.setProgress(p.mProfile.mPercent);
		View scoreclose = mView.findViewById(R.id.scoreclose);
		// The popup is added straight to the window manager as a full-screen translucent
		// application window, and its close button removes it again.
		mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
                , WindowManager.LayoutParams.TYPE_APPLICATION
                , WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.CENTER;
		// WindowManager throws IllegalStateException when the same view is already added, so
		// opening the popup again while it is shown only logs.
		try {
			mWindowManager.addView(mView, mWindowParams);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		scoreclose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 mWindowManager.removeView(mView);
			}
		});
		logger.v("showLevelScore score =  " + p.mProfile.mScore);
		score.setText(String.valueOf(p.mProfile.mScore));
		// Experience left to the next level, for example 200 - 150 = 50.
		int cha =p.mProfile.mNextLevelUp - p.mProfile.mExp;
		exp.setText(String.valueOf(cha));
    }
    
    public void updateLevel(View v) {
    	Person p = Person.getPersonInstance();
    	// The level is drawn as one icon per digit. For example, 47 sets icons 4 and 7 and shows
    	// the second; 305 sets 3, 0 and 5 and shows all three. Below 10 only the first icon is
    	// set, and 1000 or more changes no icon.
    	int level = p.mProfile.mLevel;
    	ImageView mLevel1 = (ImageView)v.findViewById(R.id.poplevel1);
    	ImageView mLevel2 = (ImageView)v.findViewById(R.id.poplevel2);
    	ImageView mLevel3 = (ImageView)v.findViewById(R.id.poplevel3);
    	int ten;
    	int hunderd;
    	int bits;
    	if (level < 10) {
    		Util.setLevelIcon(mLevel1, level);
    	} else if (level < 100) {
    		ten = level / 10;
    		bits = level % 10;
        	Util.setLevelIcon(mLevel1, ten);
        	Util.setLevelIcon(mLevel2, bits);
    		mLevel2.setVisibility(View.VISIBLE);
    	} else if (level < 1000) {
    		hunderd = level / 100;
    		ten = (level % 100) / 10;
    		bits = level % 10;
    		Util.setLevelIcon(mLevel1, hunderd);
    		Util.setLevelIcon(mLevel2, ten);
    		Util.setLevelIcon(mLevel3, bits);
    		mLevel2.setVisibility(View.VISIBLE);
    		mLevel3.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void useBonus(ResultBonusList.Bonus b) {
    	// Forwards to the self tab, which holds the user's bonuses.
    	mTabViewSelf.useBonus(b);
    }
    
    public void updateTasks(ResultTaskList.Task t) {
    	// These update methods only route each result to the tab view that owns that list.
    	logger.v("updateTasks taskid = " + t.mTaskID);
    	mTabViewBonus.updateTasks(t);
    }
    
    public void updateTaskList(int propid) {
    	logger.v("updateTaskList propid = " + propid);
    	mTabViewBonus.updateList(propid);
    }
    
    public void updateTreasureStatus(int treasureid) {
    	logger.v("updateTreasureStatus treasureid = " + treasureid);
    	mTabViewDistrict.updateTreasureStatus(treasureid);
    }
    
    public void updateMyGift(ResultGiftList.Gift g) {
    	logger.v("updateTaskList giftid = " + g.mID);
    	mTabViewSelf.updateMyGift(g);
    }
    
    public void updateMyBonus(ResultBonusList.Bonus b) {
    	logger.v("updateMyBonus bonusid = " + b.mID);
    	mTabViewSelf.updateMyBonus(b);
    }
    
    public void updateMyMedal(ResultMedalList.Medal b) {
    	logger.v("updateMyMedal medalid = " + b.mID);
    	mTabViewSelf.updateMyMedal(b);
    }
    
    public void getCouponInOffer(final ResultOfferList.Offer o) {
		final View v = mInflater.inflate(R.layout.dialog_input_phonenumber, null);
		final EditText phonenum = (EditText)v.findViewById(R.id.phonenumber);
		final Person p = Person.getPersonInstance();
		// The field is prefilled with the profile's number, or else with the number mNetWorker
		// reports, when it has one.
		if (p.mProfile.mMobileNumber != null) {
			phonenum.setText(p.mProfile.mMobileNumber);
		} else {
			String localNo = mNetWorker.getPhoneNum();
			if (localNo != null)
				phonenum.setText(localNo);
		}
		final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "OK" passes whatever text is in the field to the district tab; "cancel" does
				// nothing.
				mTabViewDistrict.getCouponInOffer(o, phonenum.getText().toString());
			}
		};
		final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		new AlertDialog.Builder(this)
		.setTitle(R.string.inputnumber)
		.setView(v)
		.setPositiveButton(android.R.string.ok, ok)
		.setNegativeButton(android.R.string.cancel, cancel)
		.show();
    }
    
    public void showGift() {
    	// Each of these switches to the self tab before opening its sub-page.
    	mTabPanel.setTabSelected(INDEX_TAB_SELF);
    	mTabViewSelf.showGift();
    }
    
    public void showBonus() {
    	mTabPanel.setTabSelected(INDEX_TAB_SELF);
    	mTabViewSelf.showBonus();
    }
    
    public void showMedal() {
    	mTabPanel.setTabSelected(INDEX_TAB_SELF);
    	mTabViewSelf.showMedal();
    }
    
    /**获取窗口顶部主菜单信息专用**/
    public void updateBackButton() {
    	// Sets the title, the logo position and the check button, then shows back only when the
    	// current tab's inner ViewAnimator is past its first child (index not 0).
    	int index = 0;
    	switch (mCurrentTab) {
    	case INDEX_TAB_SELF:
    		mTitleView.setVisibility(View.VISIBLE);
    		mTitleView.setText(R.string.myspace);
    		mKuDianLogo.setVisibility(View.GONE);
    		mKuDianLogoLeft.setVisibility(View.VISIBLE);
    		index = mTabViewSelf.getParent().getDisplayedChild();
    		break;
    	case INDEX_TAB_BONUS:
    		mTitleView.setVisibility(View.VISIBLE);
    		mTitleView.setText(R.string.zandaoju);
    		mKuDianLogo.setVisibility(View.GONE);
    		mKuDianLogoLeft.setVisibility(View.VISIBLE);
    		index = mTabViewBonus.getParent().getDisplayedChild();
    		break;
    	case INDEX_TAB_DISTRICT:
    		mTitleView.setVisibility(View.GONE);
    		mKuDianLogoLeft.setVisibility(View.GONE);
    		mKuDianLogo.setVisibility(View.VISIBLE);
    		// For the district tab, index is read only when the scan table shows child 0. On the
    		// scan page, index stays 0, so back is hidden there.
    		int tab = mTabViewDistrict.mTableDisScan.getDisplayedChild();
    		if (tab == 0) {
    			index = mTabViewDistrict.mTableMainDistricts.getDisplayedChild();
    			if (index == 0) {
    				mKuDianClick.setVisibility(View.VISIBLE);
    			} else {
    				mKuDianClick.setVisibility(View.GONE);
    				mTitleView.setVisibility(View.VISIBLE);
    				mTitleView.setText(R.string.venmain);
        			mKuDianLogo.setVisibility(View.GONE);
    			}
    		} else {
    			mKuDianClick.setVisibility(View.GONE);
    		}
    		break;
    	case INDEX_TAB_REWARD:
    		mTitleView.setVisibility(View.VISIBLE);
    		mTitleView.setText(R.string.wolipin);
    		mKuDianLogo.setVisibility(View.GONE);
    		mKuDianLogoLeft.setVisibility(View.VISIBLE);
    		index = mTabViewReward.getParent().getDisplayedChild();
    		break;

    	case INDEX_TAB_MORE:
    		mTitleView.setVisibility(View.VISIBLE);
    		mTitleView.setText(R.string.gengduo);
    		mKuDianLogo.setVisibility(View.GONE);
    		mKuDianLogoLeft.setVisibility(View.VISIBLE);
    		index = mTabViewMore.getParent().getDisplayedChild();
    		// Child 1 of the "more" tab is the help page, which gets its own title.
    		if (index == 1) {
    			mTitleView.setVisibility(View.VISIBLE);
    			mTitleView.setText(R.string.menu_help);
    			mKuDianLogoLeft.setVisibility(View.GONE);
    		}
    		break;
    	}
		if (index == 0) {
			back.setVisibility(View.GONE);
		} else {
			back.setVisibility(View.VISIBLE);
		}
    }
    
    /** 检测酷点菜单选择 **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Adds no items of its own.
		 return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Item id 0 starts a check with a fresh timeout, and id 1 stops the check.
		 switch (item.getItemId()) {
			 case 0:
			 {
			  startKuDianCheck(true);
			 }
			 break;
			 case 1:
			 {
				 stopKuDianCheck();
			 }
			 break;
		 }
		return true;
	}
	/** 酷点定位动画及检测 *************************************************/
	private ImageView mKuDianLogo = null;
	private ImageView mKuDianLogoLeft = null;
	private ImageView mKuDianClick = null;
	/**
	 * Its parity picks the check button image, and stopFreshKudianLogo resets it to 0.
	 */
	private int refrehnumber = 0;
	final static int FRESH_KUDIAN_LOGO = 2;
	private Handler mKuDianHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Each FRESH_KUDIAN_LOGO message flips the image and posts itself again after 500 ms,
			// so the button blinks with a 1-second period until stopFreshKudianLogo removes the
			// pending message.
			if (FRESH_KUDIAN_LOGO == what) {
				if (refrehnumber % 2 == 0) {
					mKuDianClick.setImageResource(R.drawable.check_s);
				} else {
					mKuDianClick.setImageResource(R.drawable.check_uns);
				}
				refrehnumber++;
				sendEmptyMessageDelayed(FRESH_KUDIAN_LOGO, 500);
			} else if (msg.what == Constants.MSG_FIND_KUDIAN_OK) {
				// A found code goes to the district tab to look up its details.
				String result = msg.getData().getString("kudian_code");
				mTabViewDistrict.detectKuDianInfo(result);
			} else if (msg.what == Constants.MSG_FIND_KUDIAN_TIMEOUT) {
				logger.v("check kudian time out");
				// A timeout reported by the process stops the blinking and offers a retry, which
				// restarts the check with a fresh timer.
				stopFreshKudianLogo();
		      	 final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
		 			 public void onClick(DialogInterface dialog, int which) {
		 	        	 startKuDianCheck(true);
		 	         }
		 		};
		    	showMsgDialog(CouponMainActivity.this, R.string.findkudiantimeout, R.string.tryagain, ok, null);
			}
		}
	};
	
	/** 酷点检测  开始**/
	public void startKuDianCheck(boolean resetTimer) {
		// Starts the blinking and the check process. When resetTimer is true, any pending timeout
		// is replaced with one 30000 ms from now.
		mKuDianHandler.sendEmptyMessage(FRESH_KUDIAN_LOGO);
		mIxleVelBucker.startCheckKuDianInfoProcess();
        if (resetTimer == true) {
    		mKuDianHandler.removeCallbacks(runCheckKuDianTimeOut);
    		mKuDianHandler.postDelayed(runCheckKuDianTimeOut, 30000);
        }
	}
	
    public void stopKuDianTimer() {
    	// Removes only the pending timeout; the check process and blinking keep running.
    	mKuDianHandler.removeCallbacks(runCheckKuDianTimeOut);
    }
    /** 酷点检测  取消**/
    public void stopKuDianCheck() {
    	mIxleVelBucker.stopCheckKuDianInfoProcess();
		stopFreshKudianLogo();
    }
    
    public void stopFreshKudianLogo() {
    	// Leaves the unselected image showing, resets the parity counter and removes the pending
    	// blink message.
    	mKuDianClick.setImageResource(R.drawable.check_uns);
    	refrehnumber = 0;
    	mKuDianHandler.removeMessages(FRESH_KUDIAN_LOGO);
    }
	private Runnable runCheckKuDianTimeOut = new Runnable() {
		public void run() {
        	// When 30 s pass without a result, the check and blinking stop and a retry is offered.
        	stopKuDianCheck();
			logger.v("check kudian time out");
	      	 final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
	 			 public void onClick(DialogInterface dialog, int which) {
	 	        	 startKuDianCheck(true);
	 	         }
	 		};
	    	showMsgDialog(CouponMainActivity.this, R.string.findkudiantimeout, R.string.tryagain, ok, null);
		}
	};
}
