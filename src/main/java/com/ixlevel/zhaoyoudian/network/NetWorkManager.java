/*
 * Wraps the device's connectivity, Wi-Fi and telephony services and runs the app's HTTP requests
 * in the background. One lazily created instance holds the system services, the listener list and
 * one field per request kind; most public request methods cancel the previous task of their kind,
 * then start a new task for the URL. Every finished request hands its action code and response
 * bytes, or null, to all listeners. getData, postData and the form posts share one flow: when the
 * connected network's extra info is "cmwap", the URL is rewritten to a fixed gateway with the real
 * host in X-Online-Host. In that flow a reply whose Content-Type contains CMCC_WAP_PACKAGE is
 * retried up to three more times, and the body is read up to about 128 KiB and gunzipped when its
 * Content-Encoding says so. Device queries such as MAC address, strongest scan result, cell id,
 * LAC, IMEI and MNC are plain synchronous reads.
 */
package com.ixlevel.zhaoyoudian.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class NetWorkManager {

	private static final MyLogger logger = MyLogger.getLogger("NetWorkManager");	

	/**
	 * Sole instance, created by the first getInstance call and never reset in this class.
	 */
	private static NetWorkManager mNetWorker = null;

	/**
	 * System services are looked up once in the constructor; the Wi-Fi and connectivity methods
	 * check them for null and fall back to a default result.
	 */
	ConnectivityManager mConnectivity = null;

	Context mContext = null;

	TelephonyManager mTelephoneManager = null;

	WifiManager mWifiManager = null;

	/**
	 * Shared by every task and by the upload thread: each finished request is delivered to all
	 * entries in insertion order together with its action code, so a listener has to filter by
	 * action itself.
	 */
	ArrayList<NetWorkListener> mListeners = new ArrayList<NetWorkListener>();

	BitmapFactory.Options opts = new BitmapFactory.Options();

	/**
	 * Cell id from the most recent GSM read in getCellID; it stays 0 until one succeeds and keeps
	 * its old value when a later read finds no GSM cell.
	 */
	private int mLastCellid = 0;

	/**
	 * Reachable only through getInstance, so the Context passed first is the one whose services
	 * are used for the life of the instance.
	 */
	private NetWorkManager(Context c) {
		mContext = c;

		mConnectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mTelephoneManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

	}

	/**
	 * Creates the instance on the first call; the Context passed by any later call is ignored.
	 */
	public static NetWorkManager getInstance(Context c) {
		if (mNetWorker == null) {
			mNetWorker = new NetWorkManager(c);
		}
		return mNetWorker;
	}

	/**
	 * Returns the MAC from the current Wi-Fi connection info, or null when the Wi-Fi service or
	 * its connection info is unavailable.
	 */
	public String getMacAddress() {
		WifiInfo mWifiInfo = null;

		if (mWifiManager != null) {
			mWifiInfo = mWifiManager.getConnectionInfo();

			if (mWifiInfo != null) {
				logger.v("getMacAddress = " + mWifiInfo.getMacAddress());
				return mWifiInfo.getMacAddress();
			}
		}
		return null;
	}

	/**
	 * Picks the entry with the highest level from the last Wi-Fi scan results and does not start a
	 * new scan. Null entries are skipped. On a tie the earlier entry wins because only a strictly
	 * greater level replaces it; for example, levels -70, -55, -55 keep the second. Returns null
	 * when there is no service, no result list or an empty list.
	 */
	public ScanResult getWifiInfo() {
		ScanResult bestsr = null;

		if (mWifiManager != null) {
			List<ScanResult> restltList = mWifiManager.getScanResults();
			if (restltList != null) {
				Iterator<ScanResult> iterator = restltList.iterator();
				while (iterator.hasNext()) {
					ScanResult sr = iterator.next();

					if (sr != null) {
						logger.v("getWifiInfo sr " + sr.SSID + " " + sr.level
								+ " " + sr.BSSID + " " + "\n");

						if (bestsr == null) {
							bestsr = sr;
						} else {
							if (sr.level > bestsr.level)
								bestsr = sr;
						}
					}
				}

				if (bestsr != null) {
					logger.v("getWifiInfo best sr " + bestsr.SSID + " "
							+ bestsr.level + " " + "\n");
				}

			}
		}

		return bestsr;
	}

	/**
	 * Returns the GSM cell id and records it in mLastCellid. It returns -1 when there is no
	 * location or the location is not a GSM one, and then leaves mLastCellid untouched.
	 */
	public int getCellID() {
		int result = -1;

		CellLocation c = mTelephoneManager.getCellLocation();
		if (c == null) {
			result = -1;
		}

		else if (c instanceof GsmCellLocation) {
			GsmCellLocation sm = (GsmCellLocation) c;

			logger.v(" cell id  = " + sm.getCid());

			mLastCellid = sm.getCid();

			result = mLastCellid;
		}

		return result;
	}

	/**
	 * Cached value for callers that do not want to query the telephony service again; it reads 0
	 * until getCellID has seen a GSM cell.
	 */
	public int getLastCellID() {
		return mLastCellid;
	}

	public String getImei() {
		return mTelephoneManager.getDeviceId();
	}

	public String getPhoneNum() {
		return mTelephoneManager.getLine1Number();
	}

	/**
	 * Returns the SIM operator code with its first three characters dropped; for example, "12345"
	 * gives "45". A code of exactly three characters gives an empty string, and a shorter or null
	 * code gives null.
	 */
	public String getMNC() {
		String mnc = mTelephoneManager.getSimOperator();

		logger.v(" mnc  = " + mnc);

		if (mnc != null && mnc.length() >= 3) {
			logger.v(" mnc  = " + mnc.substring(3));

			return mnc.substring(3);
		}
		return null;
	}

	/**
	 * Same lookup as getCellID but returns the location area code and caches nothing; the result
	 * is -1 for no location or a non-GSM one.
	 */
	public int getLacNumber() {
		int result = -1;

		CellLocation c = mTelephoneManager.getCellLocation();
		if (c == null) {
			result = -1;
		}

		else if (c instanceof GsmCellLocation) {
			GsmCellLocation sm = (GsmCellLocation) c;
			logger.v(" gsm lac number  = " + sm.getLac());
			result = sm.getLac();
		}

		return result;
	}

	/**
	 * Builds a query string from three live reads; for example, IMEI "123", LAC 7 and MNC "45"
	 * give imei=123&lac=7&mnc=45. Values are not URL-encoded, and a null IMEI or MNC appears as
	 * the text null.
	 */
	public String getRequestParam() {
		String result = null;

		result = "imei=" + getImei() + "&lac=" + getLacNumber() + "&mnc="
				+ getMNC();

		return result;
	}

	public void clearListeners() {
		mListeners.clear();
	}

	/**
	 * Skips a listener that is already present by equals, so one listener is not called twice for
	 * the same result.
	 */
	public void addListener(NetWorkListener l) {
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void removeListener(NetWorkListener l) {
		mListeners.remove(l);
	}

	/**
	 * Tracks the running registration so regist can cancel it before starting another.
	 */
	private UserTask<?, ?, ?> mRegistTask;

	/**
	 * Starts a POST for the check action after cancelling any check still held in
	 * mCheckActiveTask, so at most one such task is tracked at a time. Most request methods below
	 * follow the same cancel-then-start pattern with their own field.
	 */
	public void checkActive(String url) {
		if (mCheckActiveTask != null) {
			mCheckActiveTask.cancel(true);
			mCheckActiveTask = null;
		}
		mCheckActiveTask = new DataGetTask(Constants.ACTION_TYPE_CHECK_VERIFT, true).execute(url);
	}

	private UserTask<?, ?, ?> mLoginTask = null;

	public void login(String url) {
		if (mLoginTask != null) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
		mLoginTask = new DataGetTask(Constants.ACTION_TYPE_LOGIN, true).execute(url);
	}

	/**
	 * Cancels the tracked login and clears the field, so a later login call starts without
	 * cancelling anything.
	 */
	public void cancelLogin() {
		if (mLoginTask != null) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
	}

	private UserTask<?, ?, ?> mUpdatePassWDTask = null;

	public void updatePasswd(String url) {
		if (mUpdatePassWDTask != null) {
			mUpdatePassWDTask.cancel(true);
			mUpdatePassWDTask = null;
		}
		mUpdatePassWDTask = new DataGetTask(Constants.ACTION_TYPE_RESET_PASSWD, true).execute(url);
	}

	/**
	 * Uses registTask, which sends the nickname as a form field, instead of DataGetTask's POST
	 * with no body.
	 */
	public void regist(String url, String nickname) {

		if (mRegistTask != null) {
			mRegistTask.cancel(true);
			mRegistTask = null;
		}
		mRegistTask = new registTask(Constants.ACTION_TYPE_REGIST).execute(url, nickname);
	}

	/**
	 * A plain thread rather than a UserTask, so uploadPhoto posts the result to the main looper by
	 * hand.
	 */
	Thread mUploadPhoto = null;

	/**
	 * Only one upload thread is kept. A running upload is interrupted before the next one starts,
	 * and the interrupted one never notifies listeners.
	 */
	public void uploadPhoto(String url, final Bitmap b) {
		if (mUploadPhoto != null) {
			mUploadPhoto.interrupt();
			mUploadPhoto = null;
		}
		// An anonymous Thread subclass, so run can read its own interrupt flag with isInterrupted.
		mUploadPhoto = new Thread() {
			@Override
			public void run() {
				// Blocks this worker thread for the whole PNG encode and HTTP round trip.
				byte[] result = postUploadPhoto(url, b);
				// The flag is read only after the request has returned, so an interrupted upload
				// still runs to the end and its result is then dropped.
				if (isInterrupted())
					return;

				// Listeners run on the main thread, as a task's onPostExecute would. They get
				// action 31 and a result that may be null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mListeners != null) {
							for (int i = 0; i < mListeners.size(); i++) {
								mListeners.get(i).onGetResult(Constants.ACTION_TYPE_UPLOAD_PHOTO, result);
							}
						}
					}
				});
			}
		};

		mUploadPhoto.start();
	}

	private UserTask<?, ?, ?> mJustPlayTask = null;

	/**
	 * POST with no body, like most DataGetTask calls that pass true.
	 */
	public void justPlay(String url) {
		if (mJustPlayTask != null) {
			mJustPlayTask.cancel(true);
			mJustPlayTask = null;
		}
		mJustPlayTask = new DataGetTask(Constants.ACTION_TYPE_JUSTPLAY, true).execute(url);
	}

	/**
	 * Lets a caller drop the tracked play request before its result arrives.
	 */
	public void cancelJustPlay() {
		if (mJustPlayTask != null) {
			mJustPlayTask.cancel(true);
			mJustPlayTask = null;
		}
	}

	private UserTask<?, ?, ?> mUpdateWeiBoSettingTask = null;

	/**
	 * Passes false, so DataGetTask fetches this URL with GET instead of POST.
	 */
	public void updateWeiBoSetting(String url) {
		if (mUpdateWeiBoSettingTask != null) {
			mUpdateWeiBoSettingTask.cancel(true);
			mUpdateWeiBoSettingTask = null;
		}
		mUpdateWeiBoSettingTask = new DataGetTask(Constants.ACTION_TYPE_UPDATE_WEIBO_SETTING, false).execute(url);
	}

	private UserTask<?, ?, ?> mActiveTask = null;

	/**
	 * Sent as GET, unlike the check and login calls, which use POST.
	 */
	public void active(String url) {
		if (mActiveTask != null) {
			mActiveTask.cancel(true);
			mActiveTask = null;
		}
		mActiveTask = new DataGetTask(Constants.ACTION_TYPE_ACTIVE, false).execute(url);
	}

	private UserTask<?, ?, ?> mLocateTask = null;

	/**
	 * Can be stopped with cancelLocate; a new call also cancels the previous one.
	 */
	public void locateByCellid(String url) {
		if (mLocateTask != null) {
			mLocateTask.cancel(true);
			mLocateTask = null;
		}
		mLocateTask = new DataGetTask(Constants.ACTION_TYPE_LOCATE_BY_CELLID, true).execute(url);
	}

	public void cancelLocate() {
		if (mLocateTask != null) {
			mLocateTask.cancel(true);
			mLocateTask = null;
		}
	}

	private UserTask<?, ?, ?> mLoadMoreDistrictTask = null;

	public void loadMoreDistrictCellid(String url) {
		if (mLoadMoreDistrictTask != null) {
			mLoadMoreDistrictTask.cancel(true);
			mLoadMoreDistrictTask = null;
		}
		mLoadMoreDistrictTask = new DataGetTask(Constants.ACTION_TYPE_MORE_DISTRICT, true).execute(url);
	}

	private UserTask<?, ?, ?> mClearActiveTask = null;

	public void clearActive(String url) {
		if (mClearActiveTask != null) {
			mClearActiveTask.cancel(true);
			mClearActiveTask = null;
		}
		mClearActiveTask = new DataGetTask(Constants.ACTION_TYPE_CLEAR_ACTIVE, true).execute(url);
	}

	private UserTask<?, ?, ?> mActivePhoneNumTask = null;

	/**
	 * Sent as GET.
	 */
	public void activePhoneNumber(String url) {
		if (mActivePhoneNumTask != null) {
			mActivePhoneNumTask.cancel(true);
			mActivePhoneNumTask = null;
		}
		mActivePhoneNumTask = new DataGetTask(Constants.ACTION_TYPE_ACTIVE_PHONENUM, false).execute(url);
	}

	private UserTask<?, ?, ?> mActiveAccountTask = null;

	/**
	 * Sent as GET.
	 */
	public void activeAccount(String url) {
		if (mActiveAccountTask != null) {
			mActiveAccountTask.cancel(true);
			mActiveAccountTask = null;
		}
		mActiveAccountTask = new DataGetTask(Constants.ACTION_TYPE_ACTIVE_ACCOUNT, false).execute(url);
	}

	private UserTask<?, ?, ?> mGetMyBonusTask = null;

	public void getMyBonusList(String url) {
		if (mGetMyBonusTask != null) {
			mGetMyBonusTask.cancel(true);
			mGetMyBonusTask = null;
		}
		mGetMyBonusTask = new DataGetTask(Constants.ACTION_TYPE_GET_MY_BONUS, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetMyGiftTask = null;

	public void getMyGiftList(String url) {
		if (mGetMyGiftTask != null) {
			mGetMyGiftTask.cancel(true);
			mGetMyGiftTask = null;
		}
		mGetMyGiftTask = new DataGetTask(Constants.ACTION_TYPE_GET_MY_GIFT, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetMyTraceTask = null;

	public void getMyTraceList(String url) {
		if (mGetMyTraceTask != null) {
			mGetMyTraceTask.cancel(true);
			mGetMyTraceTask = null;
		}
		mGetMyTraceTask = new DataGetTask(Constants.ACTION_TYPE_GET_MY_TRACE, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetMyMedalTask = null;

	public void getMyMedalList(String url) {
		if (mGetMyMedalTask != null) {
			mGetMyMedalTask.cancel(true);
			mGetMyMedalTask = null;
		}
		mGetMyMedalTask = new DataGetTask(Constants.ACTION_TYPE_GET_MY_MEDAL, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetAllMedalTask = null;

	public void getALLMedalList(String url) {
		if (mGetAllMedalTask != null) {
			mGetAllMedalTask.cancel(true);
			mGetAllMedalTask = null;
		}
		mGetAllMedalTask = new DataGetTask(Constants.ACTION_TYPE_GET_ALL_MEDAL, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetTreasureOneShopTask = null;

	public void getTreasureListOneShop(String url) {
		if (mGetTreasureOneShopTask != null) {
			mGetTreasureOneShopTask.cancel(true);
			mGetTreasureOneShopTask = null;
		}
		mGetTreasureOneShopTask = new DataGetTask(Constants.ACTION_TYPE_GET_TREASURE_LIST_ONESHOP, true).execute(url);
	}

	private UserTask<?, ?, ?> mCheckInTask = null;

	/**
	 * Starts an untracked task: repeated calls run side by side, nothing is cancelled, and each
	 * result reaches the listeners.
	 */
	public void checkin(String url) {
		new DataGetTask(Constants.ACTION_TYPE_CHECKIN, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetOfferTask = null;

	public void getOfferList(String url) {
		if (mGetOfferTask != null) {
			mGetOfferTask.cancel(true);
			mGetOfferTask = null;
		}
		mGetOfferTask = new DataGetTask(Constants.ACTION_TYPE_GET_OFFER_ONESHOP, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetBrandListTask = null;

	public void getBrandList(String url) {
		if (mGetBrandListTask != null) {
			mGetBrandListTask.cancel(true);
			mGetBrandListTask = null;
		}
		mGetBrandListTask = new DataGetTask(Constants.ACTION_TYPE_GET_BRAND_LIST_ONESHOP, true).execute(url);
	}

	private UserTask<?, ?, ?> mShareSinaWeiboTask = null;

	/**
	 * Sent as GET.
	 */
	public void shareSinaWeibo(String url) {
		if (mShareSinaWeiboTask != null) {
			mShareSinaWeiboTask.cancel(true);
			mShareSinaWeiboTask = null;
		}
		mShareSinaWeiboTask = new DataGetTask(Constants.ACTION_TYPE_SHARE_WEIBO, false).execute(url);
	}

	private UserTask<?, ?, ?> mGetShoppingMallVendorsTask = null;

	/**
	 * Sent as GET.
	 */
	public void getShoppingMallVendors(String url) {
		if (mGetShoppingMallVendorsTask != null) {
			mGetShoppingMallVendorsTask.cancel(true);
			mGetShoppingMallVendorsTask = null;
		}
		mGetShoppingMallVendorsTask = new DataGetTask(Constants.ACTION_TYPE_GET_SHOPPINGMALL_VENDOR, false).execute(url);
	}

	private UserTask<?, ?, ?> mSearchPoiTask = null;

	/**
	 * Hands the keyword to searchPoiTask, which sends it as a UTF-8 form field.
	 */
	public void searchPoi(String url, String keyword) {
		if (mSearchPoiTask != null) {
			mSearchPoiTask.cancel(true);
			mSearchPoiTask = null;
		}
		mSearchPoiTask = new searchPoiTask(Constants.ACTION_TYPE_SEARCH_POI).execute(url, keyword);
	}

	private UserTask<?, ?, ?> mGetSMFloorTask = null;

	/**
	 * Sent as GET.
	 */
	public void getSMFloor(String url) {
		if (mGetSMFloorTask != null) {
			mGetSMFloorTask.cancel(true);
			mGetSMFloorTask = null;
		}
		mGetSMFloorTask = new DataGetTask(Constants.ACTION_TYPE_GET_SMFLOOR, false).execute(url);
	}

	private UserTask<?, ?, ?> mGetCommentsTask = null;

	public void getFansCommentsList(String url) {
		if (mGetCommentsTask != null) {
			mGetCommentsTask.cancel(true);
			mGetCommentsTask = null;
		}
		mGetCommentsTask = new DataGetTask(Constants.ACTION_TYPE_GET_FANS_COMMENTS, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetDianPingTask = null;

	public void getDianPingList(String url) {
		if (mGetDianPingTask != null) {
			mGetDianPingTask.cancel(true);
			mGetDianPingTask = null;
		}
		mGetDianPingTask = new DataGetTask(Constants.ACTION_TYPE_GET_DIANPING_LIST, true).execute(url);
	}

	private UserTask<?, ?, ?> mPostCommentTask = null;

	/**
	 * The arguments are passed in this order and read back by index in postCommentTask, so the
	 * order url, vendorid, brandid, comments has to match there.
	 */
	public void sendComments(String url, String vendorid, String brandid, String comments) {
		if (mPostCommentTask != null) {
			mPostCommentTask.cancel(true);
			mPostCommentTask = null;
		}
		mPostCommentTask = new postCommentTask(Constants.ACTION_TYPE_SEND_COMMENTS).execute(url, vendorid, brandid, comments);
	}

	private UserTask<?, ?, ?> mPostSuggestTask = null;

	/**
	 * Hands the text to the postSuggest task, which sends it as the content form field.
	 */
	public void sendSuggest(String url, String comments) {
		if (mPostSuggestTask != null) {
			mPostSuggestTask.cancel(true);
			mPostSuggestTask = null;
		}
		mPostSuggestTask = new postSuggest(Constants.ACTION_TYPE_POST_SUGGEST).execute(url, comments);
	}

	private UserTask<?, ?, ?> mJoinFansTask = null;

	public void joinFans(String url) {
		if (mJoinFansTask != null) {
			mJoinFansTask.cancel(true);
			mJoinFansTask = null;
		}
		mJoinFansTask = new DataGetTask(Constants.ACTION_TYPE_JOIN_FANS, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetAllGiftTask = null;

	public void getAllGiftList(String url) {
		if (mGetAllGiftTask != null) {
			mGetAllGiftTask.cancel(true);
			mGetAllGiftTask = null;
		}
		mGetAllGiftTask = new DataGetTask(Constants.ACTION_TYPE_GET_ALL_GIFT_LIST, true).execute(url);
	}

	/**
	 * Untracked like checkin, so overlapping calls each deliver a result.
	 */
	public void getCoupon(String url) {
		new DataGetTask(Constants.ACTION_TYPE_GET_COUPON, true).execute(url);
	}

	private UserTask<?, ?, ?> mExchangeTask = null;

	public void exchangeGist(String url) {
		if (mExchangeTask != null) {
			mExchangeTask.cancel(true);
			mExchangeTask = null;
		}
		mExchangeTask = new DataGetTask(Constants.ACTION_TYPE_EXCHANGE_GIFT, true).execute(url);
	}

	/**
	 * Untracked like checkin.
	 */
	public void getTaskList(String url) {
		new DataGetTask(Constants.ACTION_TYPE_GET_TASK_LIST, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetAllTreasureTask = null;

	public void getAllTreasureList(String url) {
		if (mGetAllTreasureTask != null) {
			mGetAllTreasureTask.cancel(true);
			mGetAllTreasureTask = null;
		}
		mGetAllTreasureTask = new DataGetTask(Constants.ACTION_TYPE_GET_ALL_TREASURE_LIST, true).execute(url);
	}

	private UserTask<?, ?, ?> mLocateKDTask = null;

	public void locateByKD(String url) {
		if (mLocateKDTask != null) {
			mLocateKDTask.cancel(true);
			mLocateKDTask = null;
		}
		mLocateKDTask = new DataGetTask(Constants.ACTION_TYPE_LOCATE_BY_KD, true).execute(url);
	}

	private UserTask<?, ?, ?> mGetProp = null;

	/**
	 * Untracked like checkin; the mGetProp field is not involved.
	 */
	public void getProp(String url) {
		new DataGetTask(Constants.ACTION_TYPE_GET_PROP, true).execute(url);
	}

	/**
	 * Untracked like checkin.
	 */
	public void getMessages(String url) {
		new DataGetTask(Constants.ACTION_TYPE_GET_MSGS, true).execute(url);
	}

	private UserTask<?, ?, ?> mCheckActiveTask = null;

	private UserTask<?, ?, ?> mLogoutTask = null;

	public void logout(String url) {
		if (mLogoutTask != null) {
			mLogoutTask.cancel(true);
			mLogoutTask = null;
		}
		mLogoutTask = new DataGetTask(Constants.ACTION_TYPE_LOGOUT, true).execute(url);
	}

	private UserTask<?, ?, ?> mModifyPasswdTask = null;

	public void modifyPasswd(String url) {
		if (mModifyPasswdTask != null) {
			mModifyPasswdTask.cancel(true);
			mModifyPasswdTask = null;
		}
		mModifyPasswdTask = new DataGetTask(Constants.ACTION_TYPE_MODIFY_PASSWD, true).execute(url);
	}

	private UserTask<?, ?, ?> mUseBonusTask = null;

	public void useBonus(String url) {
		if (mUseBonusTask != null) {
			mUseBonusTask.cancel(true);
			mUseBonusTask = null;
		}
		mUseBonusTask = new DataGetTask(Constants.ACTION_TYPE_USE_BONUS, true).execute(url);
	}

	private UserTask<?, ?, ?> mScanTreasureTask = null;

	public void scanTreasure(String url) {
		if (mScanTreasureTask != null) {
			mScanTreasureTask.cancel(true);
			mScanTreasureTask = null;
		}
		mScanTreasureTask = new DataGetTask(Constants.ACTION_TYPE_SCAN_TREASURE, true).execute(url);
	}

	private UserTask<?, ?, ?> mfindTreasureShopTask = null;

	public void findTreasure(String url) {
		if (mfindTreasureShopTask != null) {
			mfindTreasureShopTask.cancel(true);
			mfindTreasureShopTask = null;
		}
		mfindTreasureShopTask = new DataGetTask(Constants.ACTION_TYPE_FIND_TREASURE, true).execute(url);
	}

	private UserTask<?, ?, ?> mfindPropShopTask = null;

	public void findProp(String url) {
		if (mfindPropShopTask != null) {
			mfindPropShopTask.cancel(true);
			mfindPropShopTask = null;
		}
		mfindPropShopTask = new DataGetTask(Constants.ACTION_TYPE_FIND_PROP, true).execute(url);
	}

	/**
	 * Untracked like checkin.
	 */
	public void detectKudian(String url) {
		new DataGetTask(Constants.ACTION_TYPE_DETECT_KUDIAN, true).execute(url);
	}

	/**
	 * Returns true as soon as any interface reports CONNECTED, whatever its type, and false when
	 * the service or its info array is missing.
	 */
	public boolean isNetWorkConnected() {
		boolean result = false;

		if (mConnectivity != null) {
			NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
			
			if (info != null) {
				for (int i = 0; i < info.length; i++) {

					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Concatenates the extra info of every connected network; with one connected network whose
	 * extra info is cmwap, the result equals "cmwap", which the request methods compare against.
	 * It returns an empty string when nothing is connected, and a null extra info is appended as
	 * the text null.
	 */
	public String getActiveNetwork() {
		String result = null;

		StringBuffer sb = new StringBuffer();

		if (mConnectivity != null) {
			NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						sb.append(info[i].getExtraInfo());
						logger.v("getActiveNetwork    now conneced apn " + i + "  " + sb);
						
						logger.v("getActiveNetwork now conneced subtype " + i + "  " + info[i].getSubtypeName());
					}
				}
			}
		}

		result = sb.toString();
		return result;
	}

	/**
	 * A connected Wi-Fi interface gives true at once. Otherwise the mobile network type decides:
	 * GPRS and EDGE give false, UMTS and CDMA give true, and any other type gives false. The final
	 * false is reached only when there is no telephony service.
	 */
	public boolean isOkToDownloadBigImage() {
		boolean result = false;

		if (mConnectivity != null) {
			NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {

					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						int n = info[i].getType();
						logger.v("isOkToDownloadBigImage now datatype = " + n);
						if (n == ConnectivityManager.TYPE_WIFI) {
							return true;
						}
					}
				}
			}
		}

		if (mTelephoneManager != null) {
			int n = mTelephoneManager.getNetworkType();
			logger.v("isOkToDownloadBigImage now nettype = " + n);
			switch (n) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return true;

			default:
				return false;
			}
		}

		return result;
	}

	/**
	 * Each call builds a new client with a 40 s connect timeout and a 50 s read timeout, so no
	 * connections are shared between requests.
	 */
	public DefaultHttpClient createHttpClient() {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 40000);
		HttpConnectionParams.setSoTimeout(params, 50000);

		return new DefaultHttpClient(params);
	}

	/**
	 * Performs a GET and returns the body bytes, gunzipped when flagged. It returns null for a
	 * gateway page, an empty body or any exception, which is printed and not rethrown.
	 */
	private byte[] getData(String Url) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		// Compared with the combined extra info of all connected networks; see getActiveNetwork.
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}

		String proxyhot = null;

		// on cmwap the request goes through the carrier gateway, the real host is sent in X-Online-Host
		if (isUseWap) {
			// temp[1] is appended directly after the gateway port, and temp[0] becomes the
			// X-Online-Host value.
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}
		
		// Counts gateway replies; with the tryWap <= 3 test this allows the first request plus at
		// most three retries.
		int tryWap = 0;
		String encodeType = null;
		
		try {
			// Loops only to retry gateway pages; every other path reaches the break at the end
			// after one pass.
			while (true) {

				// Reset on each attempt so an encoding header from a discarded reply is not
				// applied to a later one.
				encodeType = null;
				// A new client and request are built for every attempt.
				DefaultHttpClient httpclient = createHttpClient();
				HttpGet get = new HttpGet(sUrl);
				if (isUseWap) {
					get.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("getData final url = " + sUrl);
				HttpResponse response = httpclient.execute(get);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					// getLastHeader returns null when the header is missing; the exception that
					// follows is caught below and the method returns null.
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					// the gateway answered with its own page instead of the content, retry a few times
					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						// Outside WAP mode, or after the third retry, the gateway page ends the
						// call with the result still null.
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getFirstHeader("Content-Encoding");

					if (eh != null) {
						encodeType = eh.getValue();
					}

					// Growable buffer; 2048 is only the starting capacity.
					bab = new ByteArrayBuffer(2048);

					bab.clear();
					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					// Reads in 1 KiB chunks until end of stream or until 131072 bytes (128 KiB)
					// are gathered. The test runs after each append, so the body can exceed the
					// limit by up to 1023 bytes, for example 131071 + 1024 = 132095, and nothing
					// after that is read. A read of 0 bytes just loops again.
					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {

							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format(
									"getData  end. file size=%d", nTotal));
							break;
						} else {
							logger.v("getData Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("getData downloadQuickSearchResult failed");
					
				}
				
				break;
			}

			// An empty body leaves result null, the same as a failure.
			if (bab != null && bab.length() > 0) {
				// Content-Encoding is matched with contains, so a value that lists gzip among
				// other codings also triggers unzipping.
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("getData  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same flow as getData but sends a POST with no body; it reads the last Content-Encoding
	 * header rather than the first.
	 */
	private byte[] postData(String Url) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}

		String proxyhot = null;

		if (isUseWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}
		
		int tryWap = 0;
		String encodeType = null;
		
		try {
			
			while (true) {
				
				encodeType = null;
				DefaultHttpClient httpclient = createHttpClient();
				HttpPost post = new HttpPost(sUrl);

				if (isUseWap) {
					post.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("postData final url = " + sUrl);

				HttpResponse response = httpclient.execute(post);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getLastHeader("Content-Encoding");

					if (eh != null) {
						encodeType = eh.getValue();
					}
					logger.v("encoding = " + encodeType);

					bab = new ByteArrayBuffer(2048);
					bab.clear();

					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {

							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format(
									"postData  end file size=%d", nTotal));
							break;
						} else {
							logger.v("postData Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("postData downloadQuickSearchResult failed");
					
				}
				
				break;
			}
			if (bab != null && bab.length() > 0) {
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("post  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					logger.v("post  is not  ziped");
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Downloads an image with HttpURLConnection, decodes it and stores the raw bytes through
	 * Util.savePicture under the caller's original URL, not the gateway-rewritten one. Unlike the
	 * byte helpers it has no size cap, no gateway-page retry and no gzip handling. Any status
	 * other than 200 gives null.
	 */
	public Bitmap downloadBitmap(String Url) {
		InputStream inputStream = null;
		ByteArrayBuffer bab = null;
		URL url = null;

		boolean useProxy = false;

		String sUrl = Url;
		
		boolean isUseWap = false;

		try {

			// Inside the try here, so a failure while building the URL is also caught and gives
			// null.
			if (getActiveNetwork().equals("cmwap")) {
				isUseWap = true;
			}

			String proxyhot = null;

			if (isUseWap) {
				String[] temp = Util.getHostPath(sUrl);
				sUrl = "http://10.0.0.172:80" + temp[1];
				proxyhot = temp[0];
			}

			url = new URL(sUrl);

			URLConnection urlCon = null;
			if (useProxy) {
				urlCon = url.openConnection();
			} else {
				urlCon = url.openConnection();
			}

			// The cast expects an http URL; any other scheme fails here and is caught below.
			HttpURLConnection httpCon = (HttpURLConnection) urlCon;

			if (isUseWap) {
				httpCon.setRequestProperty("X-Online-Host", proxyhot);
			}

			// getResponseCode opens the connection and sends the request before the status is
			// checked.
			int response = httpCon.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				inputStream = urlCon.getInputStream();

				bab = new ByteArrayBuffer(2048);

				bab.clear();
				byte[] buffer = new byte[1024];
				int nBytesRead = 0;
				int nTotal = 0;

				// Reads until end of stream with no size limit, so the whole image is held in
				// memory before decoding.
				do {
					if ((nBytesRead = inputStream.read(buffer)) > 0) {

						bab.append(buffer, 0, nBytesRead);
						nTotal += nBytesRead;
					} else if (nBytesRead < 0) {
						break;
					} else {
						logger.v("Network problem: no data recived, wait for network traffic..");
					}
				} while (true);
			} else {
				logger.v("downloadBitmap failed");
			}

			if (bab != null && bab.length() > 0) {

				// decodeByteArray returns null for bytes it cannot decode; the bytes are still
				// saved and that null is returned.
				Bitmap b = BitmapFactory.decodeByteArray(bab.toByteArray(), 0,
						bab.length());
				Util.savePicture(Url, bab);
				return b;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		return null;

	}

	/**
	 * POSTs keyword as a UTF-8 url-encoded form field and returns the reply the way postData does.
	 * The client and request are built once before the loop and reused for gateway retries.
	 */
	private byte[] postSearchPoi(String Url, String keyword) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}
		
		String proxyhot = null;

		if (isUseWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("keyword", keyword));

		int tryWap = 0;
		String encodeType = null;
		try {
			
			// The constructor can throw for an unsupported charset; it sits inside the try, so
			// that case also ends in null.
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
					nameValuePairs, HTTP.UTF_8);
			DefaultHttpClient httpclient = createHttpClient();
			HttpPost post = new HttpPost(sUrl);
			post.setEntity(postEntity);
			post.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			while (true) {
				encodeType = null;

				if (isUseWap) {
					// setHeader replaces any earlier value, so re-setting it on the reused request
					// does not stack duplicate headers.
					post.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("postSearchPoi final url = " + sUrl);

				HttpResponse response = httpclient.execute(post);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getFirstHeader("Content-Encoding");
					if (eh != null) {
						encodeType = eh.getValue();
					}
					
					bab = new ByteArrayBuffer(2048);
					bab.clear();

					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {
							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format(
									"postComments  end file size=%d", nTotal));
							break;
						} else {
							logger.v("postComments Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("postComments  failed");
				}
				
				break;
			}

			if (bab != null && bab.length() > 0) {
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("post  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					logger.v("post  is not  ziped");
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends comment, brand_id and vendor_id as UTF-8 form fields; otherwise it matches
	 * postSearchPoi, including reuse of one request across gateway retries.
	 */
	private byte[] postComments(String Url, String vendorid, String brandid,
			String comment) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}

		String proxyhot = null;

		if (isUseWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}

		// 2 is only the initial capacity; the list grows to hold all three fields.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("comment", comment));
		nameValuePairs.add(new BasicNameValuePair("brand_id", brandid));
		nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorid));

		int tryWap = 0;
		String encodeType = null;
		
		try {
			
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
					nameValuePairs, HTTP.UTF_8);
			DefaultHttpClient httpclient = createHttpClient();
			HttpPost post = new HttpPost(sUrl);
			post.setEntity(postEntity);
			post.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			while (true) {
				encodeType = null;

				if (isUseWap) {
					post.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("postComments final url = " + sUrl);

				HttpResponse response = httpclient.execute(post);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getFirstHeader("Content-Encoding");
					if (eh != null) {
						encodeType = eh.getValue();
					}
					
					bab = new ByteArrayBuffer(2048);
					bab.clear();

					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {
							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format(
									"postComments  end file size=%d", nTotal));
							break;
						} else {
							logger.v("postComments Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("postComments  failed");
				}
				
				break;
			}

			if (bab != null && bab.length() > 0) {
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("post  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					logger.v("post  is not  ziped");
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends the text as the content field; the reply is handled the same way as in postComments.
	 */
	private byte[] postSuggest(String Url, String comment) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}
		
		String proxyhot = null;

		if (isUseWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("content", comment));
		
		int tryWap = 0;
		String encodeType = null;
		
		try {
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
					nameValuePairs, HTTP.UTF_8);
			DefaultHttpClient httpclient = createHttpClient();
			HttpPost post = new HttpPost(sUrl);
			post.setEntity(postEntity);
			post.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			while (true) {
				encodeType = null;

				if (isUseWap) {
					post.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("postSuggest final url = " + sUrl);

				HttpResponse response = httpclient.execute(post);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getFirstHeader("Content-Encoding");
					if (eh != null) {
						encodeType = eh.getValue();
					}
					
					bab = new ByteArrayBuffer(2048);
					bab.clear();

					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {
							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format(
									"postSuggest  end file size=%d", nTotal));
							break;
						} else {
							logger.v("postSuggest Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("postSuggest  failed");
				}

				break;
			}

			if (bab != null && bab.length() > 0) {
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("post  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					logger.v("post  is not  ziped");
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends nickname as the nick_name field; the reply is handled the same way as in the other
	 * form posts.
	 */
	private byte[] postRegist(String Url, String nickname) {
		byte[] result = null;

		InputStream inputStream = null;
		ByteArrayBuffer bab = null;

		String sUrl = Url;

		boolean isUseWap = false;
		
		if (getActiveNetwork().equals("cmwap")) {
			isUseWap = true;
		}

		String proxyhot = null;

		if (isUseWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("nick_name", nickname));

		int tryWap = 0;
		String encodeType = null;
		
		try {
			
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
					nameValuePairs, HTTP.UTF_8);
			DefaultHttpClient httpclient = createHttpClient();
			HttpPost post = new HttpPost(sUrl);
			post.setEntity(postEntity);
			post.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			while (true) {
				encodeType = null;

				if (isUseWap) {
					post.setHeader("X-Online-Host", proxyhot);
				}

				logger.v("postRegist final url = " + sUrl);

				HttpResponse response = httpclient.execute(post);
				inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					
					String contentType = response.getLastHeader("Content-Type").getValue();
					
					logger.v("contentType = " + contentType);

					if(contentType.contains(Constants.CMCC_WAP_PACKAGE)){
						tryWap++;
						if(isUseWap && tryWap <= 3){
							continue;
						}else{
							return result;
						}
					}
					
					Header eh = response.getFirstHeader("Content-Encoding");
					if (eh != null) {
						encodeType = eh.getValue();
					}
					
					bab = new ByteArrayBuffer(2048);
					bab.clear();

					byte[] buffer = new byte[1024];
					int nBytesRead = 0;
					int nTotal = 0;

					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {
							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String
									.format("postRegist  end file size=%d",
											nTotal));
							break;
						} else {
							logger.v("postRegist Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
				} else {
					logger.v("postRegist  failed");
				}
				
				break;
			}

			if (bab != null && bab.length() > 0) {
				if (encodeType != null
						&& encodeType.contains(Constants.TYPE_GZIP)) {
					logger.v("post  is ziped");
					result = Util.unZipResult(bab.toByteArray());
				} else {
					logger.v("post  is not  ziped");
					result = bab.toByteArray();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Encodes the bitmap as PNG and POSTs the raw bytes as the body, with no form wrapping and no
	 * gateway rewriting. Returns the reply bytes, gunzipped when flagged, or null when the stream
	 * is missing or an I/O error occurs.
	 */
	byte[] postUploadPhoto(String url, Bitmap b) {

		logger.v("uploadPhoto url = " + url);

		ByteArrayBuffer bab1 = new ByteArrayBuffer(2048);
		bab1.clear();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Matrix matrix = new Matrix();

		logger.v("initSize = " + "w" + b.getWidth() + " h = " + b.getHeight());

		// The identity Matrix applies no scaling or rotation, so the copy keeps the source's width
		// and height.
		Bitmap temp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
				matrix, true);

		// PNG is lossless, so the quality value 100 does not change the output.
		temp.compress(Bitmap.CompressFormat.PNG, 100, baos);

		byte[] photo = baos.toByteArray();

		// The PNG bytes are copied once more into bab1 before being wrapped in the entity.
		bab1.append(photo, 0, photo.length);

		logger.v("photo length = " + photo.length + " bmw = " + temp.getWidth()
				+ "  bmh = " + temp.getHeight());

		ByteArrayEntity bae = new ByteArrayEntity(bab1.toByteArray());

		HttpPost httppost = new HttpPost(url);
		DefaultHttpClient httpclient = createHttpClient();
		httppost.setEntity(bae);

		HttpResponse response;

		// The loop body runs once: success returns from inside, and every other path reaches the
		// break.
		while(true){
			try {
				response = httpclient.execute(httppost);
				InputStream inputStream = response.getEntity().getContent();
				byte[] result = null;
				String encodeType = null;
	
				if (inputStream != null) {
					logger.v("post data returned=========");
					Header eh = response.getFirstHeader("Content-Encoding");
					if (eh != null) {
						encodeType = eh.getValue();
					}
	
					byte[] buffer = new byte[1024];
					ByteArrayBuffer bab = new ByteArrayBuffer(2048);
	
					bab.clear();
					int nBytesRead = 0;
					int nTotal = 0;
	
					// Same chunked read and 131072-byte limit as getData.
					do {
						if ((nBytesRead = inputStream.read(buffer)) > 0) {
							bab.append(buffer, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							logger.v(String.format("postData  end file size=%d",
									nTotal));
							break;
						} else {
							logger.v("postComments Network problem: no data recived, wait for network traffic..");
						}
					} while (nTotal < 131072);
	
					if (bab != null && bab.length() > 0) {
						if (encodeType != null
								&& encodeType.contains(Constants.TYPE_GZIP)) {
							logger.v("getData  is ziped");
							result = Util.unZipResult(bab.toByteArray());
	
							// Logs the unzipped reply as text in the platform default charset;
							// only the gzip branch logs it.
							String res = new String(result);
							logger.v("upload photo return =========" + res);
	
						} else {
							result = bab.toByteArray();
						}
					}
					// Returns here even for an empty body, which gives null.
					return result;
	
				} else {
					logger.v("post data return null =========");
				}
	
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}

		return null;
	}

	/**
	 * General request task: the constructor fixes the action code reported to listeners and
	 * whether the URL is fetched by POST or GET, and execute takes the URL as its only parameter.
	 */
	private class DataGetTask extends UserTask<String, byte[], byte[]> {
		private int mAction = 0;
		private boolean mIsPost = false;

		public DataGetTask(int action, boolean ispost) {
			mAction = action;
			mIsPost = ispost;
		}

		@Override
		public byte[] doInBackground(String... params) {
			// Only the first parameter is read; any extra ones are ignored.
			String url = params[0];

			byte[] bs = null;

			if (mIsPost)
				bs = postData(url);
			else
				bs = getData(url);

			
			// onProgressUpdate is empty here, so publishing the bytes has no visible effect;
			// listeners hear only from onPostExecute.
			publishProgress(bs);

			return bs;
		}

		@Override
		public void onProgressUpdate(byte[]... value) {

		}

		/**
		 * Hands the same array, or null for a failed request, to every listener in turn, so each
		 * listener has to handle null, and a change one listener makes to the array is seen by the
		 * next.
		 */
		@Override
		public void onPostExecute(byte[] result) {
			if (result != null) {
				logger.v("DataGetTask post full data length = "
						+ result.length);
			}

			if (mListeners != null) {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onGetResult(mAction, result);
				}
			}
		}

	}

	/**
	 * Expects execute(url, nickname), posts the nickname through postRegist and reports to the
	 * listeners the way DataGetTask does.
	 */
	private class registTask extends UserTask<String, byte[], byte[]> {
		private int mAction = 0;

		public registTask(int action) {
			mAction = action;
		}

		@Override
		public byte[] doInBackground(String... params) {
			String url = params[0];
			String nickname = params[1];

			logger.v("registTask  url = " + url);
			logger.v("registTask  nickname = " + nickname);

			byte[] bs = postRegist(url, nickname);

			if (bs != null) {
				logger.v("registTask doInBackground bs length  " + bs.length);
			}
			publishProgress(bs);

			return bs;
		}

		@Override
		public void onProgressUpdate(byte[]... value) {

		}

		@Override
		public void onPostExecute(byte[] result) {
			if (result != null) {
				logger.v("registTask post result= " + result.length);
			}

			if (mListeners != null) {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onGetResult(mAction, result);
				}
			}
		}

	}

	/**
	 * Expects four parameters in the order url, vendorid, brandid, comment; with fewer, reading a
	 * missing index throws inside doInBackground.
	 */
	private class postCommentTask extends UserTask<String, byte[], byte[]> {
		private int mAction = 0;

		public postCommentTask(int action) {
			mAction = action;
		}

		@Override
		public byte[] doInBackground(String... params) {
			String url = params[0];
			String vendorid = params[1];
			String brandid = params[2];
			String comment = params[3];

			logger.v("postCommentTask  url = " + url);
			logger.v("postCommentTask  vendorid = " + vendorid);
			logger.v("postCommentTask  brandid = " + brandid);
			logger.v("postCommentTask  comment = " + comment);

			byte[] bs = postComments(url, vendorid, brandid, comment);

			if (bs != null) {

				logger.v("postCommentTask doInBackground bs length  "
						+ bs.length);
			}

			publishProgress(bs);

			return bs;
		}

		@Override
		public void onProgressUpdate(byte[]... value) {

		}

		@Override
		public void onPostExecute(byte[] result) {
			if (result != null) {
				logger.v("postCommentTask post result= " + result.length);
			}

			if (mListeners != null) {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onGetResult(mAction, result);
				}
			}
		}

	}

	/**
	 * Expects execute(url, text) and posts the text through the outer class's postSuggest method;
	 * results reach the listeners under the action code given to the constructor.
	 */
	private class postSuggest extends UserTask<String, byte[], byte[]> {
		private int mAction = 0;

		public postSuggest(int action) {
			mAction = action;
		}

		@Override
		public byte[] doInBackground(String... params) {
			String url = params[0];
			String comment = params[1];

			logger.v("postSuggest  url = " + url);
			logger.v("postSuggest  comment = " + comment);

			byte[] bs = postSuggest(url, comment);

			if (bs != null) {

				logger.v("postSuggest doInBackground bs length  " + bs.length);
			}

			publishProgress(bs);

			return bs;
		}

		@Override
		public void onProgressUpdate(byte[]... value) {

		}

		@Override
		public void onPostExecute(byte[] result) {
			if (result != null) {
				logger.v("postSuggest post result= " + result.length);
			}

			if (mListeners != null) {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onGetResult(mAction, result);
				}
			}
		}

	}

	/**
	 * Expects execute(url, keyword), posts the keyword through postSearchPoi and reports the reply
	 * bytes, or null, to every listener.
	 */
	private class searchPoiTask extends UserTask<String, byte[], byte[]> {
		private int mAction = 0;

		public searchPoiTask(int action) {
			mAction = action;
		}

		@Override
		public byte[] doInBackground(String... params) {
			String url = params[0];
			String keyword = params[1];

			logger.v("searchPoiTask  url = " + url);
			logger.v("searchPoiTask  keyword = " + keyword);

			byte[] bs = postSearchPoi(url, keyword);

			if (bs != null) {

				logger.v("searchPoiTask doInBackground bs length  "
						+ bs.length);
			}

			publishProgress(bs);

			return bs;
		}

		@Override
		public void onProgressUpdate(byte[]... value) {

		}

		@Override
		public void onPostExecute(byte[] result) {
			if (result != null) {
				logger.v("searchPoiTask post result= " + result.length);
			}

			if (mListeners != null) {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onGetResult(mAction, result);
				}
			}
		}

	}

}
