/*
 * Gives every screen of the app shared behaviour: network result routing, popup overlays, picture
 * loading, loading and alert dialogs, and sound and vibration feedback. onCreate connects the
 * activity to the shared NetWorkManager, which reports through onGetResult; weibo share results
 * are handled here and every other action goes to the subclass through onSubGetResult. Popups are
 * added straight to the WindowManager as overlay views, while alert dialogs are queued in
 * mNeedPopDialogs whenever isShownToUser is false and shown again from onStart. Large pictures are
 * kept in a static map of soft references by URL, shared by every instance, and emptied once it
 * reaches ten entries.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.bucks.JiuBucksManager;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultCheckIn;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.NetWorkListener;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.DebugHelpper;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractLBSActivity extends Activity implements NetWorkListener {

	private final static MyLogger logger = MyLogger.getLogger("AbstractLBSActivity");

	protected static CouponMainActivity mCouponContext = null;

	/**
	 * The what value for mHander's network poll message; it is also the only case the handler acts
	 * on.
	 */
	public static final int MSG_CHECKNETWORK = 0x1*100;

	/**
	 * Static, so every activity instance shares one map from picture URL to a soft reference to
	 * its bitmap. startLoadSinglePicture reads and fills it, and releaseBigPicCache recycles the
	 * bitmaps and sets the map to null, so callers check for null before using it.
	 */
	protected static HashMap<String, SoftReference<Bitmap>> mBigPhotosCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Called when a showMsg popup goes away, either after its closing animation ends or when the
	 * user taps it.
	 */
	public interface MsgEndListener {
		public void onShowMsgEnd();
	}

	/**
	 * Receives every network result whose action onGetResult does not handle itself; data is
	 * passed on unchanged.
	 */
	protected abstract void onSubGetResult(int action, byte[] data);

	protected LayoutInflater mInflater;
	protected NetWorkManager mNetWorker = null;
	protected JiuBucksManager mIxleVelBucker = null;
	protected WindowManager mWindowManager = null;
	/**
	 * Schedules secmsg, the delayed start of the closing animation of a showMsg popup, so it can
	 * be cancelled with removeCallbacks when the popup is closed early.
	 */
	protected Handler mMsgShowHander = new Handler();
	protected Resources mResources = null;	
	protected Vibrator mVibrator = null;
	/**
	 * Created once on first use by showLoadingDialog and reused after that, with only its message
	 * changed.
	 */
	protected ProgressDialog mLoadingPageDialog = null;
	/**
	 * Prepared once in initPlaySound; set to null if the sound cannot be loaded or once onDestroy
	 * has released it, and playSound checks for that.
	 */
	protected MediaPlayer mMediaPlayer = new MediaPlayer();
	
	/**
	 * Both animations are built in initMsgAnimation from the display size and shared by every
	 * showMsg call. The listener attached to them is replaced each time a message is shown.
	 */
	ScaleAnimation mFirstAnimation = null;
	ScaleAnimation mSecondAnimation = null;

	/**
	 * Counts the one-second retries of the network poll; onActivityResult resets it to zero before
	 * each new round.
	 */
	private int checkNetWorkTimes = 0;
	// 表示界面是否已经显示出来,防止在onSaveInstanceState后显示对话框
	// 在onStart中设置为true,onStop中设置为false
	public boolean isShownToUser = false;

	/**
	 * Polls the connection after the user comes back from the wireless settings screen. While
	 * there is no connection it reposts itself every second, up to ten times; then it closes the
	 * loading dialog.
	 */
	protected Handler mHander = new Handler() {

		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case MSG_CHECKNETWORK: {
				logger.v("get the check network msg");
				// Trace: the first poll comes 3000 ms after onActivityResult. Each failed poll
				// adds one and reposts, so after ten failures, about 13 seconds in all,
				// checkNetWorkTimes is 10 and the else branch runs.
				if (!mNetWorker.isNetWorkConnected() && checkNetWorkTimes < 10) {
					this.sendEmptyMessageDelayed(MSG_CHECKNETWORK, 1000);
					checkNetWorkTimes++;
				} else {
					// This branch runs both when the connection came up and when the retries ran
					// out; only the second case also shows the cannot-link dialog.
					showLoadingDialog(false, "连接网络...");
					if (checkNetWorkTimes >= 10) {
						showMsgDialog(AbstractLBSActivity.this,
								R.string.cannotlink, R.string.confirm, null);
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop, so these broadcasts only reach the
	 * activity while it is started. Both actions end in a showMsg popup.
	 */
	protected BroadcastReceiver mEventListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logger.v("onReceive intent action = " + action);
			if (action.equals("com.ixlevel.intent.action.AcountVerified")) {
				// 手机激活成功，弹出提示
				String msg = null;
				// The extra defaults to true when it is absent, which picks the verifyok text;
				// both texts are formatted with the mobile number from the current Person profile.
				boolean isbucksincrease = intent.getBooleanExtra(
						"isbucksincreace", true);
				if (isbucksincrease) {
					msg = mResources
							.getString(R.string.verifyok,
									Person.getPersonInstance().mProfile.mMobileNumber);
				} else {
					msg = mResources
							.getString(R.string.verifyok1,
									Person.getPersonInstance().mProfile.mMobileNumber);
				}
				showMsg(msg, null);
			} else if (action.equals("com.ixlevel.intent.action.WalkinOK")) {
				// 成功签到
				String msg = intent.getStringExtra("msg");
				showMsg(msg, null);
			}
		}
	};

	/**
	 * Order matters here: the window feature has to be requested before any content view is set,
	 * and mWindowManager has to be assigned before initMsgAnimation reads the display size.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugHelpper.updateHostURL(this);
		DebugHelpper.updateLogLevel(this);
		// Subclasses therefore have to call setContentView only after super.onCreate has returned.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mNetWorker = NetWorkManager.getInstance(this);
		mIxleVelBucker = JiuBucksManager.getInstance(mNetWorker);
		mIxleVelBucker.setContext(this);
		// Registers both this activity and the bucks manager as listeners; onDestroy removes this
		// activity again.
		mNetWorker.addListener(this);
		mNetWorker.addListener(mIxleVelBucker);
		mInflater = LayoutInflater.from(this);
		mResources = getResources();
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initPlaySound();
		initMsgAnimation();
	}

	/**
	 * Builds the two popup animations with absolute pivot points in pixels. The first grows the
	 * message from nothing around the screen centre; the second shrinks it away towards the
	 * top-right corner.
	 */
	private void initMsgAnimation() {
		Display d = mWindowManager.getDefaultDisplay();
		final int width = d.getWidth();
		final int height = d.getHeight();
		// Example: on a 480 by 800 display the pivot is (240, 400). The 500 ms duration applies to
		// both animations.
		mFirstAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, width / 2,
				height / 2);
		mFirstAnimation.setDuration(500);
		// Pivot (width, 0), for example (480, 0), makes the text collapse towards the top-right
		// corner.
		mSecondAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, width, 0);
		mSecondAnimation.setDuration(500);
	}

	/**
	 * Loads the raw beep resource into mMediaPlayer at one tenth volume and prepares it once, so
	 * playSound can start it later without any setup.
	 */
	private void initPlaySound() {
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		AssetFileDescriptor file = getResources().openRawResourceFd(
				R.raw.beep);
		try {
			mMediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			file.close();
			mMediaPlayer.setVolume(0.1f, 0.1f);
			mMediaPlayer.prepare();
		} catch (IOException ioe) {
			mMediaPlayer = null;
		}
	}

	/**
	 * Plays the prepared beep; nothing happens if initPlaySound failed or onDestroy has already
	 * run.
	 */
	public void playSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Vibrates for 1000 ms when a vibrator service is available.
	 */
	public void vibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(1000);
		}
	}

	/**
	 * Called by NetWorkManager for each finished request. It always returns true, whichever branch
	 * runs.
	 */
	@Override
	public boolean onGetResult(int action, byte[] data) {
		switch (action) {
		case Constants.ACTION_TYPE_SHARE_WEIBO:
			// A share result that arrives while the screen is not visible is dropped, so no popup
			// or dialog is attempted after onStop.
			if (isShownToUser) {
				onSharedWeiboFinished(data);
			}
			break;
		default:
			onSubGetResult(action, data);
			break;
		}
		return true;
	}

	/**
	 * 处理 分享到微博 的回调
	 */
	private void onSharedWeiboFinished(byte[] data) {
		// Closes the loading dialog that shareWeiBo opened before anything else. A missing reply
		// or one that cannot be parsed both lead to the network error dialog.
		showLoadingDialog(false, null);
		if (data == null) {
			showMsgDialog(AbstractLBSActivity.this, R.string.errormsg_network,
					R.string.confirm, null);
		} else {
			Result r = XMLParser.parseActiveAcountXML(new ByteArrayInputStream(
					data));
			if (r == null) {
				showMsgDialog(AbstractLBSActivity.this,
						R.string.errormsg_network, R.string.confirm, null);
			} else {
				if (returnResultOK(AbstractLBSActivity.this, r)) {
					if (r.mProfile != null) {
						// The reward is the difference between the returned score and the score
						// held in the current Person profile. Example: returned 120 and stored 100
						// give 20, and only a positive difference is announced.
						int addbucks = r.mProfile.mScore
								- Person.getPersonInstance().mProfile.mScore;
						if (addbucks > 0) {
							showMsg("分享微博成功，奖励您\n" + addbucks + "\n个优点", null);
						}
					}
				}
			}
		}
	}

	/**
	 * One popup view and its text, inflated on the first showMsg call and reused by every later
	 * call.
	 */
	View bucksView = null;
	TextView mPopMsg = null;

	/**
	 * Starts the closing animation. showMsg posts it 5000 ms after the opening animation has
	 * ended.
	 */
	Runnable secmsg = new Runnable() {
		@Override
		public void run() {
			logger.v("start play second animation");
			if (mPopMsg != null) {
				mPopMsg.startAnimation(mSecondAnimation);
			}
		}
	};

	/**
	 * 显示提示信息
	 */
	@SuppressWarnings("deprecation")
	public void showMsg(String msg, final MsgEndListener msglisten) {
		// Shows msg as a full-screen translucent overlay that grows in, stays for five seconds,
		// shrinks out and is removed, then calls msglisten. Nothing happens while the activity is
		// finishing or when msg is null or empty.
		if (isFinishing()) {
			logger.v("showMsg return directly");
			return;
		}
		if (msg == null || msg.length() <= 0)
			return;
		// If an earlier message is still attached, it is removed at once so the reused view can be
		// added again with the new text.
		if (bucksView == null) {
			bucksView = mInflater.inflate(R.layout.pop_msg, null);
		} else {
			try {
				if (bucksView.getWindowToken() != null) {
					mWindowManager.removeViewImmediate(bucksView);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		bucksView.setFocusable(true);
		bucksView.setFocusableInTouchMode(true);
		mPopMsg = (TextView) bucksView.findViewById(R.id.pop_msg);
		mPopMsg.setText(msg);
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
		// A single listener serves both shared animations and tells them apart by identity. The
		// end of the first schedules secmsg; the start of the second hides the text; the end of
		// the second removes the overlay and calls msglisten.
		Animation.AnimationListener animationLis = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mFirstAnimation == animation) {
					mPopMsg.setVisibility(View.VISIBLE);
					logger.v("first animation over");
					// The five-second delay is how long the message stays readable before it
					// shrinks away.
					mMsgShowHander.postDelayed(secmsg, 5000);
				} else if (mSecondAnimation == animation) {
					if (null != bucksView.getWindowToken()) {
						mWindowManager.removeView(bucksView);
					}

					// Clears any secmsg that is still pending so that a stale closing animation
					// does not run later.
					mMsgShowHander.removeCallbacks(secmsg);

					if (msglisten != null) {
						msglisten.onShowMsgEnd();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (animation == mSecondAnimation) {
					mPopMsg.setVisibility(View.GONE);
				}
			}
		};
		mFirstAnimation.setAnimationListener(animationLis);
		mSecondAnimation.setAnimationListener(animationLis);
		// The view is added and animated only when it is not attached; the earlier removal
		// normally makes that true.
		if (bucksView.getWindowToken() == null) {
			try {
				mWindowManager.addView(bucksView, mWindowParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mPopMsg.startAnimation(mFirstAnimation);
			// A tap closes the popup at once and cancels the pending closing animation, so
			// msglisten is still called exactly once on this path.
			bucksView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (bucksView.getWindowToken() != null) {
							mWindowManager.removeView(bucksView);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}

					mMsgShowHander.removeCallbacks(secmsg);

					if (msglisten != null) {
						msglisten.onShowMsgEnd();
					}
				};
			});

			// Adds Back key handling so the overlay can also be closed with the Back button.
			setPopViewListener(bucksView);
		}
	}

	/**
	 * Dialog button listener that closes this activity.
	 */
	DialogInterface.OnClickListener defaultcancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	};

	/**
	 * Click listener for back buttons in layouts; it finishes the activity.
	 */
	protected View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Registers the broadcast receiver and marks the screen as visible before the queued dialogs
	 * are shown, because the showMsgDialog overloads check isShownToUser.
	 */
	@Override
	protected void onStart() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixlevel.intent.action.AcountVerified");
		f.addAction("com.ixlevel.intent.action.WalkinOK");
		registerReceiver(mEventListener, new IntentFilter(f));
		// From here until onStop, dialogs are shown at once instead of being queued.
		isShownToUser = true;
		popBacksDialog();
		super.onStart();
	}
	/**
	 * 弹出界面未显示时托管的对话框,防止在 onSaveInstanceState 之后弹出对话框
	 */
	public void popBacksDialog() {
		logger.v("onstart popBacksDialog ");
		if(mNeedPopDialogs != null && mNeedPopDialogs.size() > 0) {
			int count = mNeedPopDialogs.size();
			for(int i = 0; i < count; i++) {
				// Taking from index 0 shows the queued dialogs in the order they were queued;
				// count is fixed before the loop, so the list shrinks by one on each pass.
				AlertDialog r = mNeedPopDialogs.remove(0);
				if(r != null) {
					r.show();
				}
			}
			mNeedPopDialogs.clear();
		}
	}
	
	/**
	 * Mirrors onStart: unregisters the receiver and clears the flag so that later dialogs are
	 * queued.
	 */
	@Override
	protected void onStop() {
		if (mEventListener != null) {
			unregisterReceiver(mEventListener);
		}
		isShownToUser = false;
		super.onStop();
	}

	/**
	 * Makes Back remove an overlay view from the window and detach the drawable of its photo
	 * child. The listener returns false, so the key event still reaches other handlers.
	 */
	@SuppressWarnings("deprecation")
	public void setPopViewListener(final View popview) {
		popview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				logger.v("onKey = " + keyCode);
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (popview.getWindowToken() != null) {
						mWindowManager.removeView(popview);
					}
					ImageView p = (ImageView) popview.findViewById(R.id.photo);
					releaseImageDrawable(p);
				}
				return false;
			}
		});
	}

	/**
	 * Shows the picture at url in iv, taking it from the shared soft-reference cache when a live
	 * bitmap is there and downloading it otherwise. When checkNetWork is true, the download only
	 * starts if the network manager reports that big images may be loaded.
	 */
	public void startLoadSinglePicture(final ImageView iv, String url,
			boolean checkPreload, boolean checkNetWork) {
		logger.v("startLoadSinglePicture url = " + url);
		if (url == null || url.length() <= 0)
			return;
		// A cache hit still needs the soft reference to be alive and the bitmap not recycled;
		// otherwise the code falls through to a fresh download.
		if (mBigPhotosCache != null && mBigPhotosCache.containsKey(url)) {
			SoftReference<Bitmap> softReference = mBigPhotosCache.get(url);
			Bitmap b = softReference.get();
			if (b != null && !b.isRecycled()) {
				logger.v("startLoadSinglePicture get pic from bigpicture cache,no need load");
				try {
					iv.setImageBitmap(b);
				} catch (OutOfMemoryError er) {
					er.printStackTrace();
				}
				return;
			}
		}

		// Once the cache holds 10 or more entries, every live bitmap in it is recycled and the map
		// is emptied before the new load starts. Example: with ten pictures cached, loading an
		// eleventh first throws all ten away.
		if (mBigPhotosCache != null && mBigPhotosCache.size() >= 10) {
			int count = mBigPhotosCache.size();
			logger.v("startLoadSinglePicture release  count = " + count);
			Object[] os = mBigPhotosCache.keySet().toArray();
			for (int j = 0; j < count; j++) {
				SoftReference<Bitmap> softReference = mBigPhotosCache
						.get(os[j]);
				Bitmap b = softReference.get();
				if (b != null && !b.isRecycled()) {
					logger.v("startLoadSinglePicture releaseBigPic j = "
							+ os[j]);
					b.recycle();
				}
			}
			mBigPhotosCache.clear();
			System.gc();
		}

		LoadBitmapTask.onLoadPhotoListener m = new LoadBitmapTask.onLoadPhotoListener() {

			@Override
			public void onLoadFinished(Photo... value) {
				logger.v("onLoadFinished");

			}

			@Override
			public void onLoadUpdate(Photo... value) {
				logger.v("onLoadUpdate");
				// Recreates the map when releaseBigPicCache has set it to null, then stores the
				// downloaded bitmap under its URL.
				if (mBigPhotosCache == null)
					mBigPhotosCache = new HashMap<String, SoftReference<Bitmap>>();
				mBigPhotosCache.put(value[0].mUrl,
						new SoftReference<Bitmap>(value[0].mBitmap));
				if (value[0].mBitmap != null && !value[0].mBitmap.isRecycled()) {
					try {
						iv.setImageBitmap(value[0].mBitmap);
					} catch (OutOfMemoryError er) {
						er.printStackTrace();
					}
				}
			}
		};
		String[] loadurls = { url };
		// Both branches start the same task; checkNetWork only decides whether the big-image check
		// can stop it.
		if (checkNetWork) {
			if (mNetWorker.isOkToDownloadBigImage()) {
				DownLoadPhotoTask d = new DownLoadPhotoTask(this, loadurls,
						mNetWorker, m, checkPreload, true);
				d.start();
			}
		} else {
			DownLoadPhotoTask d = new DownLoadPhotoTask(this, loadurls,
					mNetWorker, m, checkPreload, true);
			d.start();
		}

	}

	/**
	 * Works like startLoadSinglePicture but never reads or writes the big-picture cache, so each
	 * call downloads again.
	 */
	public void startLoadPortrait(final ImageView iv, String url,
			boolean checkPreload, boolean checkNetWork) {
		logger.v("startLoadSinglePicture22 url = " + url);
		if (url == null || url.length() <= 0)
			return;
		LoadBitmapTask.onLoadPhotoListener m = new LoadBitmapTask.onLoadPhotoListener() {

			@Override
			public void onLoadFinished(Photo... value) {
				logger.v("onLoadFinished");
			}

			@Override
			public void onLoadUpdate(Photo... value) {
				logger.v("onLoadUpdate");
				if (value[0].mBitmap != null && !value[0].mBitmap.isRecycled()) {
					try {
						iv.setImageBitmap(value[0].mBitmap);
					} catch (OutOfMemoryError er) {
						er.printStackTrace();
					}
				}
			}
		};
		String[] loadurls = { url };
		if (checkNetWork) {
			if (mNetWorker.isOkToDownloadBigImage()) {
				DownLoadPhotoTask d = new DownLoadPhotoTask(this, loadurls,
						mNetWorker, m, checkPreload, true);
				d.start();
			}
		} else {
			DownLoadPhotoTask d = new DownLoadPhotoTask(this, loadurls,
					mNetWorker, m, checkPreload, true);
			d.start();
		}
	}

	/**
	 * Does nothing here. It is called by the operate button of the detail popups just before the
	 * popup is removed.
	 */
	public void useBonus(ResultBonusList.Bonus b) {
	}

	/**
	 * The detail overlay, inflated once by showDetail and reused afterwards.
	 */
	LinearLayout fullView = null;

	/**
	 * Fills the reused detail overlay from the view's tag, which may be a bonus, gift, medal or
	 * task prop, then adds it full screen with a grow-in animation. Other tag types get an overlay
	 * with only the close button wired.
	 */
	public void showDetail(View v) {
		Object o = v.getTag();
		if (fullView == null) {
			fullView = (LinearLayout) mInflater.inflate(
					R.layout.item_detail_view, null);
		} else {
			logger.v("use old detail view ");
		}

		fullView.setFocusable(true);
		fullView.setFocusableInTouchMode(true);
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
		TextView title = (TextView) fullView.findViewById(R.id.title);
		ImageView photo = (ImageView) fullView.findViewById(R.id.photo);
		View operate = fullView.findViewById(R.id.operate);
		TextView des = (TextView) fullView.findViewById(R.id.des);
		des.setMovementMethod(ScrollingMovementMethod.getInstance());// 使滚动条可以用MOVE 事件触发
		View popclose = fullView.findViewById(R.id.popclose);
		TextView useDate = (TextView) fullView.findViewById(R.id.usedate);

		ImageView specialphoto = (ImageView) fullView
				.findViewById(R.id.specialphoto);

		// The reused view may still hold the extra picture from an earlier bonus, so it is cleared
		// and hidden before each fill.
		specialphoto.setImageBitmap(null);
		specialphoto.setVisibility(View.GONE);

		// For a bonus, the operate button uses it and closes the overlay. Active bonuses show that
		// button, while inactive ones show their use date instead, and only when a date is
		// present.
		if (o instanceof ResultBonusList.Bonus) {
			final ResultBonusList.Bonus b = (ResultBonusList.Bonus) o;
			logger.v("bonus id = " + b.mID);
			photo.setImageBitmap(b.mPhoto);
			title.setText(b.mName);
			operate.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					useBonus(b);
					mWindowManager.removeView(fullView);
					ImageView p = (ImageView) fullView
							.findViewById(R.id.photo);
					releaseImageDrawable(p);
				}
			});
			des.setText(b.mDescription);
			if (b.mFlagActive == ResultTaskList.Prop.ACTIVE) {
				operate.setVisibility(View.VISIBLE);
				useDate.setVisibility(View.GONE);
			} else {
				if (b.mUseDate != null && b.mUseDate.length() > 0) {
					useDate.setVisibility(View.VISIBLE);
					useDate.setText("使用时间: " + b.mUseDate);
				} else {
					useDate.setVisibility(View.GONE);
				}
				operate.setVisibility(View.GONE);
			}
			// An extra picture URL takes precedence: it loads into the extra image without the
			// network check, and the big photo is then not loaded.
			if (b.mExtraPicUrl != null) {
				specialphoto.setVisibility(View.VISIBLE);
				startLoadSinglePicture(specialphoto, b.mExtraPicUrl, false,
						false);
			} else {
				startLoadSinglePicture(photo, b.mBigPhotoUrl, false, true);
			}
		} else if (o instanceof ResultGiftList.Gift) {
			final ResultGiftList.Gift g = (ResultGiftList.Gift) o;
			operate.setVisibility(View.GONE);
			photo.setImageBitmap(g.mPhoto);
			title.setText(g.mName);
			des.setText(g.mRedeem_msg);
			// The use-date row is set visible only when the gift has a date.
			if (g.mUseDate != null) {
				useDate.setVisibility(View.VISIBLE);
				useDate.setText("领取时间: " + g.mUseDate);

			}
		} else if (o instanceof ResultMedalList.Medal) {
			final ResultMedalList.Medal m = (ResultMedalList.Medal) o;
			photo.setImageBitmap(m.mPhoto);
			title.setText(m.mName);
			useDate.setVisibility(View.GONE);
			des.setText(m.mDescription);
			operate.setVisibility(View.GONE);
			// Medals load their big photo without the network check.
			startLoadSinglePicture(photo, m.mBigPhotoUrl, true, false);
		} else if (o instanceof ResultTaskList.Prop) {
			final ResultTaskList.Prop pRop = (ResultTaskList.Prop) o;
			// Active props show the active photo and big photo; other props show the unactive
			// versions.
			if (pRop.mFlagActive == ResultTaskList.Prop.ACTIVE) {
				photo.setImageBitmap(pRop.mPhoto);
				startLoadSinglePicture(photo, pRop.mBigPhotoUrl, false, true);
			} else {
				photo.setImageBitmap(pRop.mUnActivePhoto);
				startLoadSinglePicture(photo, pRop.mUnActiveBigPhotoUrl, false,
						true);
			}
			title.setText(pRop.mName);
			des.setText(pRop.mDescription);

		}
		// Closing removes the overlay and detaches the photo's drawable callback.
		popclose.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				mWindowManager.removeView(fullView);
				ImageView p = (ImageView) fullView.findViewById(R.id.photo);
				releaseImageDrawable(p);
			}
		});
		// An IllegalStateException from addView is only printed; the animation and key listener
		// are still set up after it.
		try {
			mWindowManager.addView(fullView, mWindowParams);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
		playDetailAnimation(photo, true);
		setPopViewListener(fullView);
	}

	/**
	 * Detaches the image's drawable from its callback and asks for garbage collection; the image
	 * itself stays set on the view.
	 */
	public void releaseImageDrawable(ImageView iv) {
		if (iv == null)
			return;
		Drawable d = iv.getDrawable();
		if (d != null) {
			logger.v("d != nulllllllllllllllllllllllllllll");
			d.setCallback(null);
			System.gc();
		}
	}

	/**
	 * The share prompt overlay, inflated once and reused by shareWeiBo.
	 */
	LinearLayout shareWeiboView = null;

	/**
	 * Shares to the weibo account according to the user's binding and settings. With no binding it
	 * offers to open the bind screen; with automatic sharing it sends the request at once; with
	 * the NOTNOTICEANDSHARE setting it does nothing; otherwise it asks first through an overlay.
	 * No action is taken when no Person is available.
	 */
	@SuppressWarnings("deprecation")
	public void shareWeiBo(final int sharetype, final int vendorid,
			final int couponid, final int promotionid, final int prizeid,
			String msg) {
		Person p = Person.getPersonInstance();
		if (p != null) {
			if (p.mProfile.mWeiBoBind == Person.UNBIND) {
				DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(AbstractLBSActivity.this,
								ActivityBindSina.class);
						startActivity(i);
					}
				};
				showMsgDialog(this, R.string.bindweibonotice, R.string.yes, okl,
						null);
			} else {
				// The automatic path opens no loading dialog, unlike the confirm button of the
				// prompt below.
				if (p.mProfile.mWeiBoSetting == Person.AUTOSHARE) {// 默认分享微博，同意
					mNetWorker
							.shareSinaWeibo(getShareWeiboUrl(sharetype,
									vendorid, couponid, promotionid, prizeid));
				} else if (p.mProfile.mWeiBoSetting == Person.NOTNOTICEANDSHARE) {
					// 默认分享微博，拒绝

				} else {
					// 询问是否到微博分享

					if (shareWeiboView == null) {
						shareWeiboView = (LinearLayout) mInflater.inflate(
								R.layout.share_weibo_view, null);
					} else {
						logger.v("use old shareweibo view ");
					}

					shareWeiboView.setFocusable(true);
					shareWeiboView.setFocusableInTouchMode(true);
					WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							PixelFormat.TRANSLUCENT);
					TextView sharetitle = (TextView) shareWeiboView
							.findViewById(R.id.sharetitle);
					sharetitle.setText(msg);
					View popcancel = shareWeiboView
							.findViewById(R.id.cancelshare);
					View popshare = shareWeiboView.findViewById(R.id.oktoshare);
					// Confirming removes the prompt, sends the share request and shows the
					// connecting dialog, which onSharedWeiboFinished closes later.
					popshare.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							mWindowManager.removeView(shareWeiboView);
							mNetWorker.shareSinaWeibo(getShareWeiboUrl(
									sharetype, vendorid, couponid, promotionid,
									prizeid));
							showLoadingDialog(
									true,
									mResources
											.getString(R.string.connecting));
						}
					});
					popcancel.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							mWindowManager.removeView(shareWeiboView);
						}
					});
					try {
						mWindowManager.addView(shareWeiboView, mWindowParams);
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					}
					setPopViewListener(shareWeiboView);
				}
			}
		}
	}

	/**
	 * Builds the share request URL from the common and session parameters plus shared_type, and
	 * adds each id only when it is zero or more. Example: sharetype 2, vendorid 5 and the others
	 * -1 end with "&shared_type=2&vendor_id=5".
	 */
	private String getShareWeiboUrl(int sharetype, int vendorid, int couponid,
			int promotionid, int prizeid) {
		String url = Constants.HOST + "u_sharezyd2sinawb.do?"
				+ Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam()
				+ "&shared_type=" + sharetype;
		if (vendorid >= 0) {
			url += "&vendor_id=" + vendorid;
		}
		if (couponid >= 0) {
			url += "&coupon_id=" + couponid;
		}
		if (promotionid >= 0) {
			url += "&promotion_id=" + promotionid;
		}
		if (prizeid >= 0) {
			url += "&prize_id=" + prizeid;
		}
		return url;
	}

	/**
	 * Recycles every live bitmap in the shared cache, empties it and sets the field to null, which
	 * affects all activities because the map is static. An empty or null cache is left unchanged.
	 */
	public void releaseBigPicCache() {
		if (mBigPhotosCache != null && mBigPhotosCache.size() > 0) {
			int count = mBigPhotosCache.size();
			logger.v("releaseBigPicCache count = " + count);
			Object[] os = mBigPhotosCache.keySet().toArray();
			for (int j = 0; j < count; j++) {
				SoftReference<Bitmap> softReference = mBigPhotosCache
						.get(os[j]);
				Bitmap b = softReference.get();
				if (b != null && !b.isRecycled()) {
					logger.v("releaseBigPicCache j = " + j);
					b.recycle();
				}
			}
			mBigPhotosCache.clear();
			mBigPhotosCache = null;
		}
	}

	/**
	 * Like the bonus branch of showDetail, but it inflates a new overlay on each call and does not
	 * detach drawables when the overlay closes. Only bonus tags fill it in.
	 */
	public void showBonusInTask(View v) {
		Object o = v.getTag();
		final LinearLayout fullView = (LinearLayout) mInflater.inflate(
				R.layout.item_detail_view, null);
		fullView.setFocusable(true);
		fullView.setFocusableInTouchMode(true);
		View popclose = fullView.findViewById(R.id.popclose);
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
		TextView title = (TextView) fullView.findViewById(R.id.title);
		ImageView photo = (ImageView) fullView.findViewById(R.id.photo);
		View operate = fullView.findViewById(R.id.operate);
		TextView des = (TextView) fullView.findViewById(R.id.des);
		des.setMovementMethod(ScrollingMovementMethod.getInstance());// 使滚动条可以用MOVE 事件触发

		if (o instanceof ResultBonusList.Bonus) {
			final ResultBonusList.Bonus b = (ResultBonusList.Bonus) o;
			photo.setImageBitmap(b.mPhoto);
			title.setText(b.mName);
			operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					useBonus(b);
					mWindowManager.removeView(fullView);
				}
			});
			des.setText(b.mDescription);
			startLoadSinglePicture(photo, b.mBigPhotoUrl, false, true);
		}
		popclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.v("popclose   onclick");
				mWindowManager.removeView(fullView);
			}
		});
		// This addView has no exception handling, unlike the one in showDetail.
		mWindowManager.addView(fullView, mWindowParams);
		playDetailAnimation(photo, true);
		setPopViewListener(fullView);
	}

	/**
	 * Stops network callbacks to this activity and frees the media player; playSound checks for
	 * the null player afterwards.
	 */
	@Override
	protected void onDestroy() {
		if (mNetWorker != null) {
			mNetWorker.removeListener(this);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Scales v over 500 ms around a fixed pixel pivot of (69, 65), growing it when out is true and
	 * shrinking it otherwise.
	 */
	public void playDetailAnimation(View v, boolean out) {
		final ScaleAnimation animation;
		if (out)
			animation = new ScaleAnimation(0f, 1f, 0f, 1f, 69f, 65f);
		else
			animation = new ScaleAnimation(1f, 0f, 1f, 0f, 69f, 65f);
		animation.setDuration(500);
		v.startAnimation(animation);
	}

	/**
	 * With show false, it closes the dialog only if it exists and is showing. With show true, it
	 * reuses the existing dialog and swaps its message, or creates it on first use with a button
	 * that cancels it.
	 */
	public void showLoadingDialog(boolean show, String msg) {
		if (!show) {// 隐藏
			if (mLoadingPageDialog != null && mLoadingPageDialog.isShowing()) {
				try {
					mLoadingPageDialog.dismiss();
				} catch (IllegalArgumentException er) {
					er.printStackTrace();
				}
			}
		} else {
			if (mLoadingPageDialog != null) {
				mLoadingPageDialog.setMessage(msg);
				mLoadingPageDialog.show();
			} else {
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				};
				mLoadingPageDialog = Util.createProgressDialog(this, msg, l);
				mLoadingPageDialog.show();
			}
		}
	}

	/**
	 * Returns the display density scale factor of the default display.
	 */
	public float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	/**
	 * Returns true when connected. Otherwise it shows a dialog offering the wireless settings
	 * screen and returns false; the reconnect check then continues in onActivityResult, and the
	 * cancel listener is passed through to the dialog.
	 */
	public boolean checkNetWorkOK(DialogInterface.OnClickListener cancel) {
		if (mNetWorker.isNetWorkConnected()) {
			logger.v("checkNetWorkOK()");
			return true;
		} else {
			final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent mIntent = new Intent("/");
					ComponentName comp = new ComponentName(
							"com.android.settings",
							"com.android.settings.WirelessSettings");
					mIntent.setComponent(comp);
					mIntent.setAction("android.intent.action.VIEW");
					// The request code brings the user back through onActivityResult, which starts
					// the network poll.
					startActivityForResult(mIntent, Constants.REQUEST_CODE_DISABLE_AIRMODE);
				}
			};
			// The airplane-mode setting only chooses which message text is shown; both paths
			// return false.
			if (Settings.System.getString(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON).equals("1")) {
				showMsgDialog(this, R.string.airnetworkisse, R.string.confirm,
						yes, cancel);
				logger.v("checkNetWorkOK() failed because air");
				return false;
			} else {
				showMsgDialog(this, R.string.networkissue, R.string.confirm,
						yes, cancel);
				logger.v("checkNetWorkOK()  failed");
				return false;
			}
		}
	}

	/**
	 * Only returns from the wireless settings screen are handled: the connecting dialog is shown
	 * and mHander starts polling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.v("onActivityResult resultCode = " + resultCode
				+ " requestCode = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_CODE_DISABLE_AIRMODE:
			showLoadingDialog(true, "连接网络...");
			// The first poll waits 3000 ms. Resetting the counter right after posting works
			// because the message is handled later on this same thread.
			mHander.sendEmptyMessageDelayed(MSG_CHECKNETWORK, 3000);
			checkNetWorkTimes = 0;
			break;
		}
	}

	/**
	 * Builds the reward text: the prop line comes first, the bonus line is added only when there
	 * is a prop, then the medal line, followed by a hint naming which page or pages to check. When
	 * notice is true and the text is not empty, a greeting is put in front and it is shown in a
	 * dialog. Example: all three names null give an empty string and no dialog.
	 */
	public String popSpecialBonusMsg(String medalname, String propname,
			String bonusname, boolean notice) {
		String dialogmsg = "";
		if (propname != null) {
			dialogmsg += "获得道具\"" + propname + "\"\n";
			if (bonusname != null) {
				dialogmsg += "获得" + bonusname + "\n";
			}
		}
		if (medalname != null) {
			dialogmsg += "获得" + medalname + "\n";
		}
		// Medal only points to one page, prop only to another, and both point to both pages.
		if (medalname != null && propname == null) {
			dialogmsg += "请进入我页面查看";
		} else if (medalname == null && propname != null) {
			dialogmsg += "请进入红包页面查看";
		} else if (propname != null && medalname != null) {
			dialogmsg += "请进入我和红包页面查看";
		}
		if (dialogmsg != null && dialogmsg.length() > 0 && notice) {
			dialogmsg = "恭喜您:\n" + dialogmsg;
			showMsgDialog(this, dialogmsg, R.string.confirm, null);
		}
		return dialogmsg;
	}

	/**
	 * Returns true only for a non-null result with the OK code. Each known error code shows its
	 * own dialog and returns false, and any other code returns false with no dialog.
	 */
	public boolean returnResultOK(final Context c, Result r) {
		if (r == null) {
			return false;
		}
		if (r.mRC == Constants.RETURN_CODE_OK)
			return true;
		String msg;
		DialogInterface.OnClickListener ocl;
		switch (r.mRC) {
		case Constants.RETURN_CODE_SSID_EXPIRE:
			ocl = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					c.startActivity(new Intent(c, LoginActivity.class));
				}
			};
			showMsgDialog(c, R.string.ssidtimeput, R.string.confirm, ocl, null);
			break;
		case Constants.RETURN_MAXSMS:
			showMsgDialog(c, R.string.smsreachtotal, R.string.confirm, null);
			break;
		case Constants.RETURN_SCANED_TODAY:
			showMsgDialog(c, R.string.scanyet, R.string.confirm, null);
			break;
		case Constants.RETURN_NOTWALKIN_SCAN:
			showMsgDialog(c, R.string.scannotwalkin, R.string.confirm, null);
			break;
		case Constants.RETURN_NOTHISTREASURE:
			showMsgDialog(c, R.string.scannothist, R.string.confirm, null);
			break;
		// For these two codes r has to be a ResultCheckIn, because its check-in prop name is put
		// into the message.
		case Constants.RETURN_CODE_PROPGETED: {
			ResultCheckIn ci = (ResultCheckIn) r;

			msg = c.getResources().getString(R.string.propgetted,
					ci.mCheckinProp.mName);
			showMsgDialog(c, msg, R.string.confirm, null);
			break;
		}
		case Constants.RETURN_CODE_LEVELLOW: {
			ResultCheckIn ci = (ResultCheckIn) r;
			msg = c.getResources()
					.getString(R.string.levellow, ci.mCheckinProp.mName);
			showMsgDialog(c, msg, R.string.confirm, null);
			break;
		}
		case Constants.RETURN_CODE_NO_GIFT:
			showMsgDialog(c, R.string.nogift, R.string.confirm, null);
			break;
		}
		return false;
	}

	/**
	 * 弹出带确定和取消按钮的对话框
	 * 界面还未显示出来时不直接显示,先托管,在下次onStart时弹出
	 */
	public void showMsgDialog(Context c, int msgid, int okid,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		// When the screen is visible the builder shows its dialog directly; the dialog r built
		// beforehand is used only when it has to be queued for the next onStart.
		AlertDialog.Builder adb = new AlertDialog.Builder(c);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		adb.setMessage(msgid);
		adb.setPositiveButton(okid, ok);
		adb.setNegativeButton(R.string.cancel, cancel);
		adb.setCancelable(false);
		AlertDialog r = adb.create();
		// isShownToUser is false between onStop and the next onStart, which is when a dialog gets
		// queued.
		if(isShownToUser) {
			adb.show();
		} else {
			mNeedPopDialogs.add(r);
		}
	}
	/**
	 * Same as the overload above but takes the message as a string: it has OK and cancel buttons
	 * and cannot be dismissed with Back.
	 */
	public void showMsgDialog(Context c, String msg, int okid,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder adb = new AlertDialog.Builder(c);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		adb.setMessage(msg);
		adb.setPositiveButton(okid, ok);
		adb.setNegativeButton(R.string.cancel, cancel);
		adb.setCancelable(false);
		AlertDialog r = adb.create();
		if(isShownToUser) {
			adb.show();
		} else {
			mNeedPopDialogs.add(r);
		}
	}
	
	/* 连接异常的对话框只保留一个,防止在多次连接异常的情况下弹出多个对话框 */
	AlertDialog mNetErrorDialog = null;
	/**
	 * Single-button dialog given a string resource. It does nothing while the activity is
	 * finishing, and c has to be an Activity because of the cast.
	 */
	public void showMsgDialog(Context c, int msgid, int okid,
			DialogInterface.OnClickListener ok) {
		Activity a = (Activity) c;
		if (a.isFinishing()) return;
		// The network error dialog is made once and kept in mNetErrorDialog; later requests only
		// show it again if it is not already showing.
		if(R.string.errormsg_network == msgid && mNetErrorDialog != null) {
			if(!mNetErrorDialog.isShowing()) {
				mNetErrorDialog.show();
			}
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(c);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setMessage(msgid);
			adb.setPositiveButton(okid, ok);
			adb.setCancelable(false);
			AlertDialog r = adb.create();
			if(R.string.errormsg_network == msgid) {
				mNetErrorDialog = r;
			}
			if (isShownToUser) { // 界面已经弹出来了（onStart执行完毕）
				r.show();
			} else {
				mNeedPopDialogs.add(r);
			}
		}
	}

	/**
	 * Single-button dialog given a message string. Unlike the other overloads it can be dismissed
	 * with Back.
	 */
	public void showMsgDialog(Context c, String msg, int okid,
			DialogInterface.OnClickListener ok) {
		AlertDialog.Builder adb = new AlertDialog.Builder(c);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		adb.setMessage(msg);
		adb.setPositiveButton(okid, ok);
		adb.setCancelable(true);
		AlertDialog r = adb.create();
		if (isShownToUser) { // 界面已经弹出来了（onStart执行完毕）
			adb.show();
		} else {
			mNeedPopDialogs.add(r);
		}
	}
	
	/**
	 * Dialogs queued while the screen is not visible; popBacksDialog shows and empties them in
	 * onStart.
	 */
	private ArrayList<AlertDialog> mNeedPopDialogs = new ArrayList<AlertDialog>();
	
}
