package com.ixlevel.zhaoyoudian.network;

import android.content.Context;

import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;

/**
 * This class start a few threads to load photos which defined in urls.
 * 
 */
public class DownLoadPhotoTask {
	private static final MyLogger logger = MyLogger.getLogger("DownLoadPhotoTask");
	private UserTask<?, ?, ?> mTask1 = null;
	private UserTask<?, ?, ?> mTask2 = null;
	private UserTask<?, ?, ?> mTask3 = null;

	/** the network manger helps to load the photos. */
	NetWorkManager mNetWorker = null;
	/** the url list of the photos to load. */
	String[] mUrls = null;

	boolean mIsMultiThread = false;

	boolean mIsCheckPreload = false;

	boolean mIsCheckCache = true;

	private Context mContext = null;

	/** when load photo finish/updated will return. */
	LoadBitmapTask.onLoadPhotoListener mLPl;

	/**
	 * It will start multi threads to download pictures
	 * from the urls[]. try to divide the pictures into 3 groups to download.
	 * @param context
	 * @param urls
	 * @param netWorker
	 * @param listener
	 * @param checkPreload
	 * @param checkCache
	 */
	public DownLoadPhotoTask(final Context context, final String[] urls, final NetWorkManager netWorker,
			final LoadBitmapTask.onLoadPhotoListener listener, final boolean checkPreload,
			final boolean checkCache) {
		this.mNetWorker = netWorker;
		this.mUrls = urls;
		this.mLPl = listener;
		this.mIsCheckPreload = checkPreload;
		this.mIsCheckCache = checkCache;
		this.mContext = context;
	}

	public void start() {
		// Splits the urls into three ranges. With 10 urls divide is 3, giving [0,3), [3,6) and
		// [6,10); the last task takes the remainder.
		int divide = mUrls.length / Constants.MAX_LOADBITMAP_THREAD_COUNT;
		// With fewer than three urls divide is 0 and one task covers the whole array; an empty
		// array gives a task with an empty range.
		if (divide >= 1) {
			mIsMultiThread = true;
			int index = 0;
			mTask1 = new LoadBitmapTask(mContext, index, index + divide, mNetWorker, mLPl, this.mIsCheckPreload, mIsCheckCache)
					.execute(mUrls);
			index += divide;
			mTask2 = new LoadBitmapTask(mContext, index, index + divide, mNetWorker, mLPl, this.mIsCheckPreload, mIsCheckCache)
					.execute(mUrls);
			index += divide;
			mTask3 = new LoadBitmapTask(mContext, index, mUrls.length, mNetWorker, mLPl, this.mIsCheckPreload,
					mIsCheckCache).execute(mUrls);

		} else {
			mIsMultiThread = false;
			mTask1 = new LoadBitmapTask(mContext, 0, mUrls.length, mNetWorker, mLPl, this.mIsCheckPreload, mIsCheckCache)
					.execute(mUrls);
		}
	}

	public void stop() {
		// mIsMultiThread records which path start() took, so only the tasks that were created are
		// cancelled.
		if (mIsMultiThread) {
			if (mTask1 != null) {
				mTask1.cancel(true);
				// Dropping the reference makes isRunning() report false for this task from now on.
				mTask1 = null;
			}
			if (mTask2 != null) {
				mTask2.cancel(true);
				mTask2 = null;
			}
			if (mTask3 != null) {
				mTask3.cancel(true);
				mTask3 = null;
			}
		} else {
			if (mTask1 != null) {
				mTask1.cancel(true);
				mTask1 = null;
			}
		}
	}

	public boolean isRunning() {
		if (mIsMultiThread) {
			// True while any task has not yet reached onPostExecute.
			return (mTask1 != null && mTask1.isRunning)
					|| (mTask2 != null && mTask2.isRunning)
					|| (mTask3 != null && mTask3.isRunning);
		} else {
			return mTask1 != null && mTask1.isRunning;
		}
	}
}
