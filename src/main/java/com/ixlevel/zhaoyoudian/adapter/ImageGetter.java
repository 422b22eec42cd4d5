/*
 * Loads bitmaps for URLs on one background thread and hands each result to a callback on the
 * thread that created the shared instance. getInstance builds the single instance, and its
 * constructor starts the thread. addWorkItem pushes onto a bounded queue guarded by the queue's
 * own monitor. The thread takes items oldest first, tries the preload store and then the cache,
 * and posts the callback through mHandler.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

import java.util.ArrayList;

public class ImageGetter {
	private static final MyLogger logger = MyLogger.getLogger("ImageGetter");
	private static ImageGetter mImageGetter = null;
	Thread loadThread = null;
	boolean isLoading = false;

	private ArrayList<WorkItem> mQueue = new ArrayList<ImageGetter.WorkItem>();
	/**
	 * Created during construction, so callbacks are posted to the Looper of the thread that made
	 * the first getInstance call.
	 */
	private Handler mHandler = new Handler();

	public static final int LOAD_POOL_CACHE = 20;

	private ImageGetter(Context c) {
		// Set before startLoading because the load thread reads mContext. The null initializer on
		// the field declaration runs before this body, so it does not undo this assignment.
		mContext = c;
		startLoading();
	}

	public static interface LoadedCallback {
		void run(Bitmap b);
	}

	public static class WorkItem {
		public String mUrl;
		public LoadedCallback mOnLoadedRunnable;

		WorkItem(String url, LoadedCallback r) {
			mUrl = url;
			mOnLoadedRunnable = r;
		}
	}

	/**
	 * Only the Context from the first call is kept; later arguments are ignored.
	 */
	public static ImageGetter getInstance(Context c) {
		if (mImageGetter == null){
			mImageGetter = new ImageGetter(c);
		}
		return mImageGetter;

	}
	Context mContext = null;

	private void startLoading() {
		isLoading = true;
		loadThread = new Thread() {

			@Override
			public void run() {
				while (isLoading) {
					WorkItem workItem = null;
					synchronized (mQueue) {
						if (mQueue.size() <= 0) {
							try {
								// The one-second timeout makes the loop recheck isLoading even
								// when no work arrives.
								mQueue.wait(1000);
								continue;
							} catch (InterruptedException e) {

							}
						} else {
							logger.v("begin load thread the queue's size is " + mQueue.size());
							workItem = mQueue.remove(0);
						}
					}
					if (workItem != null) {
						Bitmap b = null;
						try {
							// preload first;
							b = Util.getPictureFromPreload(mContext, workItem.mUrl);
							if (b == null) {
								b = Util.getPictureFromCache(workItem.mUrl);
							}
						} catch (Exception ex) {

							logger.v("couldn't load miniThumbBitmap " + ex.toString());
						}

						// The callback still runs, with a null bitmap, when both lookups fail or
						// throw.
						if (workItem.mOnLoadedRunnable != null) {
							if (isLoading) {
								final WorkItem w1 = workItem;
								final Bitmap bResult = b;

								mHandler.post(new Runnable() {

									@Override
									public void run() {
										w1.mOnLoadedRunnable.run(bResult);
									}
								});
							}

						}
					} else {
						logger.v("why workitem is null===========");
					}
				}

				logger.v("quit load thread");
				loadThread = null;
			}

		};
		loadThread.setPriority(Thread.MIN_PRIORITY);
		loadThread.start();
	}

	public void addWorkItem(WorkItem w) {
		synchronized (mQueue) {
			// Once LOAD_POOL_CACHE items are pending, the oldest is dropped to make room, and its
			// callback is never called.
			if (mQueue.size() == LOAD_POOL_CACHE) {
				logger.v("queue size reach to max");
				mQueue.remove(0);
			}
			mQueue.add(w);
			logger.v("after add item mQueue's size is " + mQueue.size());
			mQueue.notifyAll();
		}
	}
}
