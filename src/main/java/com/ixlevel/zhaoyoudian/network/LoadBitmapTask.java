package com.ixlevel.zhaoyoudian.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

/**
 * This class load the picture in the got url through the NetWordManager, and
 * send the pictures to the UI. One task can download many urls.
 *  
 */
public class LoadBitmapTask extends UserTask<String[], Photo, Object> {

	private static final MyLogger logger = MyLogger.getLogger(LoadBitmapTask.class.getSimpleName());
	private onLoadPhotoListener mLPListener = null;
	private boolean mIsCheckPreload = false;
	private boolean mIsCheckCache = true;
	private NetWorkManager mNetWorker;
	Context mContext = null;
	private int mStart = 0;
	private int mEnd = 0;

	/**
	 * No context or listener is set here, so the preload check must stay off and no callbacks are
	 * made.
	 */
	public LoadBitmapTask(final int start, final int end, final NetWorkManager netWorker) {
		mStart = start;
		mEnd = end;
		mNetWorker = netWorker;
	}

	public LoadBitmapTask(final Context context, final int start, final int end, final NetWorkManager netWorker,
			final onLoadPhotoListener listener, final boolean checkPreload, final boolean checkCache) {
		mStart = start;
		mEnd = end;
		mNetWorker = netWorker;
		mLPListener = listener;
		mIsCheckPreload = checkPreload;
		mIsCheckCache = checkCache;
		mContext = context;
	}

	/**
	 * Handles list[mStart, mEnd), and mEnd must not exceed the array length. A photo is looked up
	 * in preload, then cache, then network, and the first hit is published.
	 */
	@Override
	public String[] doInBackground(final String[]... params) {

		// mark the task as running
		isRunning = true;

		String[] list = params[0];

		// Cancellation is checked before each url and again after the download, so a cancelled
		// task publishes nothing more.
		for (int index = mStart; index < mEnd && !isCancelled(); index++) {
			String url = list[index];

			// Null or empty urls are skipped without publishing, so the listener can receive fewer
			// photos than the range holds.
			if (url != null && url.length() > 0) {

				Photo p = null;

				if (mIsCheckPreload) {
					Bitmap bitmap = Util.getPictureFromPreload(mContext, url);
					if (bitmap != null) {
						logger.v("find the picture from preload============ ");
						p = new Photo();
						p.mBitmap = bitmap;
						// mIndex is the position in the full url array, not in this task's range,
						// so photos from several tasks can fill one list.
						p.mIndex = index;
						p.mUrl = url;
						publishProgress(p);
						continue;
					}
				}
				if (mIsCheckCache) {
					// look in the cache if the picture is already downloaded.
					Bitmap bitmap = Util.getPictureFromCache(url);
					if (bitmap != null) {
						logger.v("find the picture from cache ");
						p = new Photo();
						p.mBitmap = bitmap;
						p.mIndex = index;
						p.mUrl = url;
						publishProgress(p);
						continue;
					}
				}

				logger.v("can not find the picture from cache, downloading... ");

				Bitmap bitmap = mNetWorker.downloadBitmap(url);

				if (!isCancelled() && bitmap != null) {
					p = new Photo();
					p.mBitmap = bitmap;
					p.mIndex = index;
					p.mUrl = url;
					publishProgress(p);
				}

			}

		}
		// The result is not used; onPostExecute calls onLoadFinished with no photos.
		return null;
	}

	@Override
	public void onPostExecute(final Object result) {
		// the task is no longer running
		isRunning = false;
		if (mLPListener != null)
			mLPListener.onLoadFinished();
	}

	@Override
	public void onProgressUpdate(final Photo... value) {
		if (mLPListener != null)
			mLPListener.onLoadUpdate(value);
	}

	/**
	 * This interface handle the event when the picture has been downloaded
	 */
	public interface onLoadPhotoListener {
		/** when finished load photos. */
		public void onLoadFinished(Photo... params);

		/** when this task is still in downloading state. */
		public void onLoadUpdate(Photo... progress);
	}

}
