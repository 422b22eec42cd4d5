/*
 * Builds the personal page for the profile held by Person.getPersonInstance(): nickname, level
 * digits, unread-message badge, portrait, and a three-tab panel of bonus, gift and medal grids.
 * Tab selection reaches onTabItemClick, which switches mSelfTable to the matching child, requests
 * that list from the server only while its needReload flag is set, and releases the memory of the
 * other two adapters. Server replies come back through onGetResult, which dispatches by action
 * type to handlers that parse the XML, rebuild the matching adapter and clear its flag.
 * resetResource drops the adapters and sets every flag again, so the next visit refetches. For a
 * portrait change, onClick opens a gallery pick; setSelfPhoto, given a bitmap and its path, asks
 * for confirmation and uploads, and onUploadPhotoFinished shows the kept bitmap once the server
 * accepts it.
 */
package com.ixlevel.zhaoyoudian.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.ShowItemListAdapter;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultPortrait;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.ui.AbstractLBSActivity;
import com.ixlevel.zhaoyoudian.ui.AllMedalActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.ui.MsgBoxActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class TabViewSelf extends TabViewManager implements AdapterView.OnItemClickListener,
		View.OnClickListener, OnTabItemClickListener {
	private static final MyLogger logger = MyLogger.getLogger("TabViewSelf");

	/**
	 * These three values serve as tab indexes for mPanel, as child positions in mSelfTable and as
	 * the type argument to ShowItemListAdapter, so their order must match the layout's tab and
	 * child order.
	 */
	private static final int INDEX_BONUS = 0;
	private static final int INDEX_GIFT = 1;
	private static final int INDEX_MEDAL = 2;

	TabPanel	mPanel = null;
	ViewAnimator mSelfTable = null;
	TextView mNickName = null;
	ImageView mPhoto = null;
	ImageView mMsgBox = null;
	ImageView mLevel1 = null,mLevel2 = null,mLevel3 = null;
	TextView mMsgCount = null;
	GridView mGridBonus = null;
    private ShowItemListAdapter mAdapterBonus = null;
	View mLoadingBonus = null;
	View mNoBonus = null;
	GridView mGridGift = null;
	 private ShowItemListAdapter mAdapterGifts = null;
	View mLoadingGift = null;
	View mNoGifts = null;
	GridView mGridMedals = null;
	 private ShowItemListAdapter mAdapterMedals = null;
	View mLoadingMedal = null;
	View mNoMedal = null;
	/**
	 * Remembered so that showCurrent can reselect the same tab when the page is shown again.
	 */
	int mCurrentTabIndex = INDEX_BONUS;
	
	/**
	 * Created by useBonus and dismissed when the reply reaches onGetUseBonusFinished.
	 */
	ProgressDialog mLoadingPageDialog = null;
	
	/**
	 * A Handler made with no arguments binds to the looper of the thread that builds this object;
	 * onUploadPhotoFinished posts its dialog and image updates through it.
	 */
	Handler mHandler = new Handler();
	
    //是否需要重新加载
    boolean needReloadBonus = true;
    //是否需要重新加载
    boolean needReloadGift = true;
    //是否需要重新加载
    boolean needReloadMedal = true;
    /**
     * setPhoto does work only while this is true; it is cleared once a portrait source is found
     * and set again by resetResource.
     */
    boolean needResetPhoto = true;
    
    
    /**
     * Holds the bitmap given to setSelfPhoto so that onUploadPhotoFinished can display it after
     * the server accepts the upload.
     */
    Bitmap mUserSelcetTemp = null;
    
	/**
	 * init reads every view from mParent, so it has to run after the superclass constructor.
	 */
	public TabViewSelf(CouponMainActivity context, ViewAnimator parent) {
		super(context, parent);
		init();
	}

	/**
	 * Looks up all header and tab views in mParent, wires the click listeners and fills the header
	 * from the current profile; no list is requested here, since each grid loads when its tab is
	 * first selected.
	 */
	private void init(){
		mNickName = (TextView)mParent.findViewById(R.id.nickname);
		mNickName.setText(Person.getPersonInstance().mProfile.mNickName);
		mNickName.setOnClickListener(this);
		
		mMsgCount = (TextView)mParent.findViewById(R.id.msgcount);
		updateMsgCount();
		
		mLevel1 = (ImageView)mParent.findViewById(R.id.level1);
        mLevel2 = (ImageView)mParent.findViewById(R.id.level2);
        mLevel3 = (ImageView)mParent.findViewById(R.id.level3);
        updateLevel();
		mParent.findViewById(R.id.level_layout).setOnClickListener(this);
		
		mMsgBox = (ImageView)mParent.findViewById(R.id.msgbox);
		mMsgBox.setOnClickListener(this);
		
		mSelfTable = (ViewAnimator)mParent.findViewById(R.id.selfinfo_table);
		mPanel = (TabPanel) mParent.findViewById(R.id.selfpanel);
		initPanel();
		mPanel.setOnTabItemClickListener(this);
		mGridBonus = (GridView)mParent.findViewById(R.id.viewselfinfobonuslist);
		mGridBonus.setOnItemClickListener(this);
		mGridBonus.setDrawingCacheEnabled(true);
		mLoadingBonus = mParent.findViewById(R.id.self_load_bonus);
		mNoBonus = mParent.findViewById(R.id.no_bonus);
				
		mGridGift = (GridView)mParent.findViewById(R.id.viewselfinfogiftlist);
		mGridGift.setOnItemClickListener(this);
        mGridGift.setDrawingCacheEnabled(true);

		mLoadingGift = mParent.findViewById(R.id.self_load_gift);
		mNoGifts = mParent.findViewById(R.id.no_gifts);
		
		mGridMedals = (GridView)mParent.findViewById(R.id.viewselfinfomedallist);		
		mGridMedals.setOnItemClickListener(this);
	        mGridMedals.setDrawingCacheEnabled(true);

		mParent.findViewById(R.id.button_viewallmedal).setOnClickListener(this);
		mLoadingMedal = mParent.findViewById(R.id.self_load_medal);
		mNoMedal = mParent.findViewById(R.id.no_medal);
		
		mPhoto = (ImageView)mParent.findViewById(R.id.photo);
		mPhoto.setOnClickListener(this);
		setPhoto();
	}
	/**
	 * Asks each existing adapter to free its memory and refresh, while keeping the adapters and
	 * the reload flags, so the lists themselves are not refetched; resetResource, by contrast,
	 * discards them.
	 */
	public void releaseMemory() {
		if (mAdapterBonus != null) {
            mAdapterBonus.releaseMemory();
            mAdapterBonus.notifyDataSetChanged();
        }
        if (mAdapterGifts != null) {
            mAdapterGifts.releaseMemory();
            mAdapterGifts.notifyDataSetChanged();
        }
        if (mAdapterMedals != null) {
            mAdapterMedals.releaseMemory();
            mAdapterMedals.notifyDataSetChanged();
        }
    }
	/**
	 * Splits the level into decimal digits and shows one icon per digit. For level 47: tens 4 and
	 * ones 7 give the level4 and level7 icons, with the third icon hidden. For level 305: the
	 * digits 3, 0 and 5 fill all three icons. Levels of 1000 or more match no branch and leave the
	 * icons unchanged.
	 */
	public void updateLevel(){
	    int level = Person.getPersonInstance().mProfile.mLevel;
	    if (level<10) {
	        setLevelIcon(mLevel1, level);
	        mLevel2.setVisibility(View.GONE);
	        mLevel3.setVisibility(View.GONE);
        }else if (level<100) {
            int tens = level/10;
            int ones = level%10;
            setLevelIcon(mLevel1, tens);
            setLevelIcon(mLevel2, ones);
            // Icons for digits the level does not have are hidden, as the layout starts them.
            mLevel2.setVisibility(View.VISIBLE);
            mLevel3.setVisibility(View.GONE);
        }else if (level<1000) {
            int hundreds = level/100;
            int tens = (level%100)/10;
            int ones = level%10;
            setLevelIcon(mLevel1, hundreds);
            setLevelIcon(mLevel2, tens);
            setLevelIcon(mLevel3, ones);
            // Both extra icons are made visible again because an earlier call with a smaller level
            // may have set them GONE.
            mLevel2.setVisibility(View.VISIBLE);
            mLevel3.setVisibility(View.VISIBLE);
        }
	}
	/**
	 * Reads the stored unread count. Counts from 1 to 9 show as the digit, 10 or more show as "9+"
	 * (for example 12 becomes "9+"), and zero or below hides the badge.
	 */
	public void updateMsgCount(){
		int count = Util.loadInt(mContext, Util.getUnreadMsgKey());
		logger.v("updateMsgCount count = "+count);
		if (count>0) {
			if (count<10) {
				mMsgCount.setText(String.valueOf(count));
			}else {
				mMsgCount.setText("9+");
			}
			mMsgCount.setVisibility(View.VISIBLE);
		}else {
			mMsgCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a single digit from 0 to 9 to its drawable; any other value leaves the image unchanged,
	 * so callers must pass one digit at a time.
	 */
	private void setLevelIcon(ImageView img,int lev){
	    switch (lev) {
        case 0:
            img.setImageResource(R.drawable.level0);
            break;
        case 1:
            img.setImageResource(R.drawable.level1);
            break;
        case 2:
            img.setImageResource(R.drawable.level2);
            break;
        case 3:
            img.setImageResource(R.drawable.level3);
            break;
        case 4:
            img.setImageResource(R.drawable.level4);
            break;
        case 5:
            img.setImageResource(R.drawable.level5);
            break;
        case 6:
            img.setImageResource(R.drawable.level6);
            break;
        case 7:
            img.setImageResource(R.drawable.level7);
            break;
        case 8:
            img.setImageResource(R.drawable.level8);
            break;
        case 9:
            img.setImageResource(R.drawable.level9);
            break;
        default:
            break;
        }
	}
	/**
	 * Selection goes through mPanel rather than mSelfTable. mPanel has this object registered as
	 * its tab listener, and the grid switch and loading happen in onTabItemClick.
	 */
	public void showGift(){
		mPanel.setTabSelected(INDEX_GIFT);
	}
	public void showBonus(){
		mPanel.setTabSelected(INDEX_BONUS);
	}
    public void showMedal(){
        mPanel.setTabSelected(INDEX_MEDAL);
    }
	/**
	 * Gives each tab its selected and unselected drawables.
	 */
	void initPanel(){
	    TabImageView bonus = (TabImageView)mPanel.findViewById(R.id.tab_bonus);
	    bonus.setResource(R.drawable.bonus_s, R.drawable.bonus_uns);

	    TabImageView gift = (TabImageView)mPanel.findViewById(R.id.tab_gift);
        gift.setResource(R.drawable.gift_s, R.drawable.gift_uns);

	    TabImageView medal = (TabImageView)mPanel.findViewById(R.id.tab_medal);
        medal.setResource(R.drawable.medal_s, R.drawable.medal_uns);
	}
	
	@Override
	public void onItemClick(AdapterView<?> grid, View view, int pos, long id) {
		logger.v("onItemClick===");
        int aid = grid.getId();
        ResultShowItem item = (ResultShowItem) view.getTag();
        if (item != null) {
            // an item with id -1 is the "more" placeholder entry
            if (item.mID == ResultShowItem.INVALID) {
                switch (aid) {
                case R.id.viewselfinfogiftlist:
                    mContext.showMsgDialog(mContext, R.string.moregift, R.string.confirm, null);
                    break;
                case R.id.viewselfinfobonuslist:
                    mContext.showMsgDialog(mContext, R.string.morebonus, R.string.confirm, null);
                    break;
                case R.id.viewselfinfomedallist:
                    mContext.showMsgDialog(mContext, R.string.moremedal, R.string.confirm, null);
                    break;
                default:
                    break;
                }
            }else{
                mContext.showDetail(view);
            }
        }
	}
	
	
	/**
	 * Switches the outer mParent animator, not the tab content in mSelfTable.
	 */
	public void showViewByIndex(int index){
		mParent.setDisplayedChild(index);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.photo: {
		    // pick a new portrait from the gallery
		    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        mContext.startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE_PHOTO);
			break;
		}
		case R.id.level_layout:
		case R.id.nickname:
			mContext.showLevelScore();
			break;
		case R.id.msgbox:
            Intent in = new Intent(mContext, MsgBoxActivity.class);
            mContext.startActivity(in);
			break;
		case R.id.button_viewallmedal: {
			Intent intent = new Intent(mContext, AllMedalActivity.class);
			mContext.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * The bitmap is stored at once, before the user confirms; on cancel it stays stored but is not
	 * shown. On confirm, nothing happens unless the network check passes. The local path is saved
	 * as soon as the upload starts, not in the reply handler, so a later setPhoto with
	 * needResetPhoto set loads this file whatever the server answers.
	 */
	public void setSelfPhoto(final Bitmap b,final String filePath){
	    mUserSelcetTemp = b;
	    DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
		
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mContext.checkNetWorkOK(null)) {
    			    String url = Constants.HOST+"u_uploadportrait.do?"+mNetWorker.getRequestParam()+"&"+Util.getCommonParam(mContext);
    			    mNetWorker.uploadPhoto(url, b);
    			    Util.saveString(mContext, Util.getLocalProtraitKey(), filePath);
    			    mContext.showLoadingDialog(true,mResources.getString(R.string.uploadphoto));
                }
            }
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setMessage(R.string.ifupdatephoto);
        adb.setPositiveButton(R.string.confirm,lis);
        adb.setNegativeButton(R.string.cancel,null);
        adb.setCancelable(false);
        adb.create().show();
	}
	  /**
	   * Sources are tried in order: the placeholder image first, then the locally saved file
	   * decoded by zipSelfPhoto, then the profile's portrait address through startLoadPortrait. If
	   * neither source exists, the flag stays true and the next call tries again.
	   */
	  public void setPhoto(){
	        if (needResetPhoto) {
	            mPhoto.setImageResource(R.drawable.huantouxiang);
	            String path = Util.loadString(mContext, Util.getLocalProtraitKey());
                if (path!=null && path.length()>0) {
                    Bitmap b = Util.zipSelfPhoto(path);
                    if (b!=null) {
                        mPhoto.setImageBitmap(b);
                        needResetPhoto = false;
                        return;
                    }
                }
                path = Person.getPersonInstance().mProfile.mPortrait;
                logger.v("initphoto path = "+path);
                if (path!=null&& path.length()>0) {
                    mContext.startLoadPortrait(mPhoto, path, false, false);
                    needResetPhoto = false;
                }
        }
	}
	  
	@Override	
	public boolean onGetResult(int actionType, byte[] bytes) {
		switch (actionType) {
		case Constants.ACTION_TYPE_GET_MY_BONUS:
			logger.v("action = "+actionType);
			onGetMyBonusFinished(bytes);
			break;
		case Constants.ACTION_TYPE_GET_MY_GIFT:
			logger.v("action = "+actionType);
			onGetMyGiftFinished(bytes);
			break;
		case Constants.ACTION_TYPE_GET_MY_TRACE:
			logger.v("action = "+actionType);
			onGetMyTraceFinished(bytes);
			break;
		case Constants.ACTION_TYPE_GET_MY_MEDAL:
			logger.v("action = "+actionType);
			onGetMyMedalFinished(bytes);
			break;
			
		case Constants.ACTION_TYPE_USE_BONUS:
			onGetUseBonusFinished(bytes);
			break;
		case Constants.ACTION_TYPE_UPLOAD_PHOTO:
			onUploadPhotoFinished(bytes);
			break;
		default:
			break;
		}
		return true;
	}
	
	
	/**
	 * The loading view is hidden first on every path. A null reply or an unparsable one shows the
	 * network error with an empty grid and leaves needReloadBonus true, so the next tab visit
	 * fetches again. A reply that returnResultOK rejects leaves the adapter and the flag
	 * untouched. An accepted empty list still clears the flag, so no refetch happens. startLoad is
	 * called only when the list has items.
	 */
	void onGetMyBonusFinished(byte[] bytes){
		logger.v("onGetMyBonusFinished");
		mLoadingBonus.setVisibility(View.GONE);
		ArrayList<ResultShowItem> temps = new ArrayList<ResultShowItem>();
		if (bytes==null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
			mAdapterBonus = new ShowItemListAdapter(mContext, INDEX_BONUS, temps);
			mGridBonus.setAdapter(mAdapterBonus);
		}else {
			ResultBonusList mBonusList = XMLParser.parseBonusListXML(new ByteArrayInputStream(bytes));
			if (mBonusList==null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
				mAdapterBonus = new ShowItemListAdapter(mContext, INDEX_BONUS, temps);
		        mGridBonus.setAdapter(mAdapterBonus);
			}else{
				if (mContext.returnResultOK(mContext,mBonusList)) {
					if (mBonusList!=null&&mBonusList.mBonusList.size()>0) {
						for (int i = 0; i < mBonusList.mBonusList.size(); i++) {
							temps.add(mBonusList.mBonusList.get(i));
						}
				        mAdapterBonus = new ShowItemListAdapter(mContext, INDEX_BONUS, temps);
				        mGridBonus.setAdapter(mAdapterBonus);
				        mAdapterBonus.startLoad();
				        needReloadBonus=false;
					}else{
						//没有红包
						mAdapterBonus = new ShowItemListAdapter(mContext, INDEX_BONUS, temps);
				        mGridBonus.setAdapter(mAdapterBonus);
						needReloadBonus=false;
					}
				}
			}
		}

	}
	
	/**
	 * Fills the shared empty-state layout with its own text and icon; both children are looked up
	 * inside mNoMedal, so each panel's copy of the layout is updated independently.
	 */
	void showNoMedal(boolean b){
		if (b) {
			mNoMedal.setVisibility(View.VISIBLE);
			TextView comments = (TextView)mNoMedal.findViewById(R.id.empty_comments);
			ImageView icon = (ImageView)mNoMedal.findViewById(R.id.empty_item);
			comments.setText("您还未得到勋章");
			icon.setImageResource(R.drawable.nomedal);
		}else{
			mNoMedal.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Same as showNoMedal, applied to the bonus panel's empty view.
	 */
	void showNoBonus(boolean b){
		if (b) {
			mNoBonus.setVisibility(View.VISIBLE);
			TextView comments = (TextView)mNoBonus.findViewById(R.id.empty_comments);
			ImageView icon = (ImageView)mNoBonus.findViewById(R.id.empty_item);
			comments.setText("您还未得到红包");
			icon.setImageResource(R.drawable.nobonus);
		}else{
			mNoBonus.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Same as showNoMedal, applied to the gift panel's empty view.
	 */
	void showNoGifts(boolean b){
		if (b) {
			mNoGifts.setVisibility(View.VISIBLE);
			TextView comments = (TextView)mNoGifts.findViewById(R.id.empty_comments);
			ImageView icon = (ImageView)mNoGifts.findViewById(R.id.empty_item);
			comments.setText("您还未得到礼品");
			icon.setImageResource(R.drawable.nogift);
		}else{
			mNoGifts.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Same flow as onGetMyBonusFinished, applied to the gift grid and needReloadGift: errors leave
	 * the flag set, and any accepted list, including an empty one, clears it.
	 */
	void onGetMyGiftFinished(byte[] bytes) {
		logger.v("onGetMyGiftFinished");
		mLoadingGift.setVisibility(View.GONE);
		ArrayList<ResultShowItem> temps = new ArrayList<ResultShowItem>();
		if (bytes==null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
			mAdapterGifts = new ShowItemListAdapter(mContext, INDEX_GIFT, temps);
	        mGridGift.setAdapter(mAdapterGifts);			
		}else {
			ResultGiftList mGiftsList = XMLParser.parseGiftsListXML(new ByteArrayInputStream(bytes));
			if (mGiftsList==null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
				mAdapterGifts = new ShowItemListAdapter(mContext, INDEX_GIFT, temps);
		        mGridGift.setAdapter(mAdapterGifts);
			}else{
				if (mContext.returnResultOK(mContext,mGiftsList)) {
					if (mGiftsList!=null&&mGiftsList.mGiftList.size()>0) {
						for (int i = 0; i < mGiftsList.mGiftList.size(); i++) {
								temps.add(mGiftsList.mGiftList.get(i));
						}
				        mAdapterGifts = new ShowItemListAdapter(mContext, INDEX_GIFT, temps);
				        mGridGift.setAdapter(mAdapterGifts);
				        mAdapterGifts.startLoad();
				        needReloadGift=false;
					}else{
						mAdapterGifts = new ShowItemListAdapter(mContext, INDEX_GIFT, temps);
				        mGridGift.setAdapter(mAdapterGifts);
						needReloadGift=false;
					}
				}
			}
		}
	}
	
	void onGetMyTraceFinished(byte[] bytes) {
		
	}
	
	/**
	 * Same flow as onGetMyBonusFinished, applied to the medal grid and needReloadMedal.
	 */
	void onGetMyMedalFinished(byte[] bytes) {
		logger.v("onGetMyMedalFinished");
		mLoadingMedal.setVisibility(View.GONE);
		ArrayList<ResultShowItem> temps = new ArrayList<ResultShowItem>();
		if (bytes==null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
			mAdapterMedals = new ShowItemListAdapter(mContext, INDEX_MEDAL, temps);
	        mGridMedals.setAdapter(mAdapterMedals);
		}else {
			ResultMedalList mMedalList = XMLParser.parseMedalListXML(new ByteArrayInputStream(bytes));
			if (mMedalList==null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
				mAdapterMedals = new ShowItemListAdapter(mContext, INDEX_MEDAL, temps);
		        mGridMedals.setAdapter(mAdapterMedals);
			}else{
				if (mContext.returnResultOK(mContext,mMedalList)) {
					if (mMedalList!=null&&mMedalList.mMedalList.size()>0) {
						for (int i = 0; i < mMedalList.mMedalList.size(); i++) {
							temps.add(mMedalList.mMedalList.get(i));
						}
				        mAdapterMedals = new ShowItemListAdapter(mContext, INDEX_MEDAL, temps);
				        mGridMedals.setAdapter(mAdapterMedals);
				        mAdapterMedals.startLoad();
				        needReloadMedal=false;
					}else{
						//没有勋章
						mAdapterMedals = new ShowItemListAdapter(mContext, INDEX_MEDAL, temps);
				        mGridMedals.setAdapter(mAdapterMedals);
						needReloadMedal=false;
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Handles the reply to useBonus. The progress dialog from useBonus is closed before anything
	 * else, so it does not outlive an error. On an accepted result, a returned profile refreshes
	 * the header through updateInfo, a returned active bonus marks the matching grid item as used,
	 * and a returned medal is announced and appended to the medal grid.
	 */
	void onGetUseBonusFinished(byte[] bytes){
		logger.v("onGetUseBonusFinished");
		if (mLoadingPageDialog!=null) {
			mLoadingPageDialog.dismiss();
		}
		if (bytes==null) {
			mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
		}else {
			Result result = XMLParser.parseCommonXML(new ByteArrayInputStream(bytes));
			if (result==null) {
				mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
			}else{
				if (mContext.returnResultOK(mContext,result)) {
					if (result.mProfile!=null) {
						mContext.updateInfo(result.mProfile, null, null, null, null,null,true);
					}
					if (result.mActiveBonus!=null) {
						//确认消息
						//更新红包为无效状态
						for (int i = 0; i < mAdapterBonus.mShowItems.size(); i++) {
							ResultBonusList.Bonus b = (ResultBonusList.Bonus)mAdapterBonus.mShowItems.get(i);
							if (b.mID == result.mActiveBonus.mID) {
								logger.v("find the used bonus");
								b.mUseDate = result.mActiveBonus.mUseDate;
								b.mFlagActive = ResultTaskList.Prop.UNACTIVE;
								break;
							}
						}
						// The server's notes are shown only when they are present and non-empty.
						if (result.mActiveBonus!=null&&result.mActiveBonus.mNotes!=null&&result.mActiveBonus.mNotes.length()>0) {
							mContext.showMsgDialog(mContext, result.mActiveBonus.mNotes, R.string.confirm, null);
						}
					}
					if (result.mActiveMedal!=null) {
						//获得勋章
                        showMsg("恭喜您获得\n"+result.mActiveMedal.mName, new AbstractLBSActivity.MsgEndListener() {
                            
                            @Override
                            public void onShowMsgEnd() {
                                showViewMedalDialog();
                            }
                        });
					    //更新勋章
						updateMyMedal(result.mActiveMedal);
					}
				}
			}
			
		}
	}
	   /**
	    * The loading dialog is hidden directly, while every dialog and image change is posted
	    * through mHandler onto its thread. A reply that returnResultOK rejects posts nothing
	    * further here.
	    */
	   void onUploadPhotoFinished(byte[] bytes){
	        logger.v("onUploadPhotoFinished"); 
	        mContext.showLoadingDialog(false, null);
	        if (bytes==null) {
	            mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
                    }
                });
	        }else {
	            ResultPortrait r = XMLParser.parseUpdatePhotoXML(new ByteArrayInputStream(bytes));
	            if (r==null) {
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            mContext.showMsgDialog(mContext, R.string.errormsg_network, R.string.confirm, null);
                        }
                    });
	            }else{
	                if (mContext.returnResultOK(mContext,r)) {
	                    mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // Shows the bitmap stored by setSelfPhoto; the server reply itself
                                // is not used for the image.
                                mPhoto.setImageBitmap(mUserSelcetTemp);
                                mContext.showMsgDialog(mContext, R.string.uploadphotook, R.string.confirm, null);
                            }
                        });
	                }
	            }
	        }
	    }
	/**
	 * The dialog cannot be dismissed by the back key or an outside tap; the positive button
	 * switches to the medal tab through showMedal.
	 */
	public void showViewMedalDialog(){
		DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    showMedal();
			}
		};
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setMessage(R.string.getmedalok);
        adb.setPositiveButton(R.string.view,lis);
        adb.setNegativeButton(R.string.cancel,null);
        adb.setCancelable(false);
        adb.create().show();
	}

	
	
	@Override
	public void onTabItemClick(int viewID) {
		logger.v("onTabItemClick " + mCurrentTabIndex + "   "
				+ viewID);
		mCurrentTabIndex = viewID;
		switch (viewID){
		case INDEX_BONUS:
			logger.v("bonus tab selected");
			mSelfTable.setDisplayedChild(INDEX_BONUS);
			onTabBonusClick();
			if (mAdapterGifts!=null) {
                mAdapterGifts.releaseMemory();
                mAdapterGifts.notifyDataSetChanged();
            }
            if (mAdapterMedals!=null) {
                mAdapterMedals.releaseMemory();
                mAdapterMedals.notifyDataSetChanged();
            }
			break;
		case INDEX_GIFT:
			logger.v("gift tab selected");
			mSelfTable.setDisplayedChild(INDEX_GIFT);
			onTabGiftClick();
			if (mAdapterBonus!=null) {
                mAdapterBonus.releaseMemory();
                mAdapterBonus.notifyDataSetChanged();
            }
            if (mAdapterMedals!=null) {
                mAdapterMedals.releaseMemory();
                mAdapterMedals.notifyDataSetChanged();
            }
			break;
		case INDEX_MEDAL:
			logger.v("medal tab selected");
			mSelfTable.setDisplayedChild(INDEX_MEDAL);
			onTabMedalClick();
            if (mAdapterBonus!=null) {
                mAdapterBonus.releaseMemory();
                mAdapterBonus.notifyDataSetChanged();
            }
            if (mAdapterGifts!=null) {
                mAdapterGifts.releaseMemory();
                mAdapterGifts.notifyDataSetChanged();
            }
			break;
		default:
			break;
		}
	}
	
	/**
	 * While a reload is needed and the network is up, it sends the request and shows the spinner;
	 * the reply arrives later in onGetResult. When offline, an empty adapter (the existing one is
	 * reused) is attached so the grid is not left without one, and the flag stays set so the next
	 * visit retries. With no reload needed, startLoad is called on the kept adapter, the
	 * counterpart to the releaseMemory that other tabs apply to it.
	 */
	private void onTabMedalClick() {
		//请求勋章
		if (needReloadMedal) {
	        if (mContext.checkNetWorkOK(null)) {
                String url = Constants.HOST+"u_showmymedal.do?"+Util.getCommonParam(mContext)+"&"+mNetWorker.getRequestParam();
                mNetWorker.getMyMedalList(url);
                mLoadingMedal.setVisibility(View.VISIBLE);                
	        }else{
	            mLoadingMedal.setVisibility(View.GONE);
	            if (mAdapterMedals==null) {
	                mAdapterMedals = new ShowItemListAdapter(mContext, INDEX_MEDAL, new ArrayList<ResultShowItem>());
	            }
                mGridMedals.setAdapter(mAdapterMedals);
	        }	        
		}else if (mAdapterMedals!=null) {
            mAdapterMedals.startLoad();
        }
	}

	/**
	 * Same logic as onTabMedalClick, applied to the bonus list, mLoadingBonus and needReloadBonus.
	 */
	private void onTabBonusClick() {
		if (needReloadBonus) {
            //链接网络	
            if (mContext.checkNetWorkOK(null)) {
                String url = Constants.HOST+"u_getbonuslist.do?"+Util.getCommonParam(mContext)+"&"+mNetWorker.getRequestParam();
                mNetWorker.getMyBonusList(url);
                mLoadingBonus.setVisibility(View.VISIBLE);                
            }else{
                mLoadingBonus.setVisibility(View.GONE);
                if (mAdapterBonus==null) {
                    mAdapterBonus = new ShowItemListAdapter(mContext, INDEX_BONUS, new ArrayList<ResultShowItem>());
                }
                mGridBonus.setAdapter(mAdapterBonus);
            }        
        }else if (mAdapterBonus!=null) {
            mAdapterBonus.startLoad();
        }
		
		
		
	}
	

	/**
	 * Same logic as onTabMedalClick, applied to the gift history, mLoadingGift and needReloadGift.
	 */
	private void onTabGiftClick() {
		if (needReloadGift) {
            //链接网络	
            if (mContext.checkNetWorkOK(null)) {
                String url = Constants.HOST+"u_gifthistory.do?"+Util.getCommonParam(mContext)+"&"
                                                   +mNetWorker.getRequestParam();
                mNetWorker.getMyGiftList(url);
                mLoadingGift.setVisibility(View.VISIBLE);                
            }else{
                mLoadingGift.setVisibility(View.GONE);
                if (mAdapterGifts==null) {
                    mAdapterGifts = new ShowItemListAdapter(mContext, INDEX_GIFT, new ArrayList<ResultShowItem>());
                }
                mGridGift.setAdapter(mAdapterGifts);
            }        
            
        }else if (mAdapterGifts!=null) {
            mAdapterGifts.startLoad();
        }
	}
	
	/**
	 * Linear search that returns true if type appears in values; an empty array returns false.
	 */
	private boolean isExit(int[] values,int type){
		for (int i = 0; i < values.length; i++) {
			if (type==values[i]) {
				return true;
			}
		}
		return false;
	}


  /**
   * Reselects the remembered tab and refreshes the header from the current profile; setPhoto only
   * does work if needResetPhoto has been set since the last successful load.
   */
  public void showCurrent(){

    mPanel.setTabSelected(mCurrentTabIndex);
    updateMsgCount();
    mNickName.setText(Person.getPersonInstance ().mProfile.mNickName);
    updateLevel();
    setPhoto();
  }


	/**
	 * Releases and discards all three adapters and sets every reload flag and the photo flag, so
	 * the next tab selection fetches from the server and the next setPhoto reloads the portrait.
	 */
	public void resetResource() {
	    logger.v("resetResource ================ ");
	    if (mAdapterMedals!=null) {
            mAdapterMedals.release();
            mAdapterMedals = null;
        }
        needReloadMedal = true;
        if (mAdapterBonus!=null) {
            mAdapterBonus.release();
            mAdapterBonus = null;
            needReloadBonus = true;
        }
        needReloadBonus = true;
        if (mAdapterGifts!=null) {
            mAdapterGifts.release();
            mAdapterGifts = null;
        }
        needReloadGift = true;
        needResetPhoto = true;
    }
	/**
	 * Listener removal comes first, so replies arriving afterwards no longer reach onGetResult,
	 * and then the adapters are dropped.
	 */
	public void releaseResource() {
	    mNetWorker.removeListener(this);
	    resetResource();
	}

	
	/**
	 * Sends the bonus id with the common parameters and shows a progress dialog.
	 * onGetUseBonusFinished dismisses the dialog and looks this bonus up in mAdapterBonus by id.
	 */
	public void useBonus(ResultBonusList.Bonus b) {
		//使用这个红包
	    String url = Constants.HOST+"u_openbonus.do?"+Util.getCommonParam(mContext)+"&"+
                                        "bonus_id="+b.mID+"&"+mNetWorker.getRequestParam();
	    mNetWorker.useBonus(url);
	    mLoadingPageDialog = Util.createProgressDialog(mContext, "连接中...",null);
	    mLoadingPageDialog.show();
	}

	/**
	 * The gift is appended only when the gift adapter exists; otherwise nothing is kept, and the
	 * grid shows whatever the next fetch returns.
	 */
	public void updateMyGift(ResultGiftList.Gift gift) {
	    if (mAdapterGifts!=null) {
	        //Adapter.add and notifydatachanged
	        mAdapterGifts.add(gift);
	        mAdapterGifts.notifyDataSetChanged();
        }
	}
    /**
     * Appends the bonus to an existing bonus adapter and starts downloading just that item's image
     * instead of reloading the whole list.
     */
    public void updateMyBonus(ResultBonusList.Bonus bonus) {
        if (mAdapterBonus!=null) {
            mAdapterBonus.add(bonus);
            mAdapterBonus.downloadSingleImage(bonus);
            
        }
    }
    /**
     * Same as updateMyBonus, applied to the medal adapter; onGetUseBonusFinished calls it when a
     * medal is awarded.
     */
    public void updateMyMedal(ResultMedalList.Medal medal) {
        if (mAdapterMedals!=null) {
            mAdapterMedals.add(medal);
            mAdapterMedals.downloadSingleImage(medal);
        }
    }
}
