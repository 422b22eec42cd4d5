/*
 * Backs a list view with the comments held in one ResultCommentsList, appending later pages into
 * it and remembering the next page number. Rows are filled from each comment's name, time, text
 * and gender. startLoad collects every comment's picture URL in list order and runs a
 * DownLoadPhotoTask. Each photo update stores the bitmap on the comment at the photo's index and
 * refreshes the list. release recycles those bitmaps and drops the list, so getView and the
 * download code, which read mComments without a null check, must not run afterwards.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultCommentsList;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class CommentsListAdapter extends BaseAdapter {

	private static final MyLogger logger = MyLogger.getLogger("CommentsListAdapter");
	/**
	 * Public shared list that addComments appends into; outside code can read it directly.
	 */
	public ResultCommentsList mComments = null;
	private LayoutInflater mInflater;
	Context mContext;

	/**
	 * The download currently running, if any; downloadImage stops it before starting a new one so
	 * only one task feeds updatePicture.
	 */
	private DownLoadPhotoTask mDownloadPhotoTask = null;
	private NetWorkManager mNetWorker = null;

	public CommentsListAdapter(Context c, ResultCommentsList result) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mComments = result;
		mNetWorker = NetWorkManager.getInstance(mContext);
	}

	/**
	 * Copies the new page's comments onto the end of the existing list and takes its page number
	 * as the next one. Photos for the added rows are not fetched until startLoad runs again.
	 */
	public void addComments(ResultCommentsList result) {
		for (int i = 0; i < result.mCommentList.size(); i++) {
			mComments.mCommentList.add(result.mCommentList.get(i));
		}
		mComments.mNextPn = result.mNextPn;
		this.notifyDataSetChanged();
	}

	/**
	 * Returns -1 when no data is held, e.g. after release.
	 */
	public int nextPage() {
		if (mComments != null) {
			return mComments.mNextPn;
		}
		return -1;
	}

	/**
	 * Recycles every downloaded bitmap before dropping the list, so no row may display them
	 * afterwards.
	 */
	public void release() {
		if (mComments != null && mComments.mCommentList != null) {
			int size = mComments.mCommentList.size();
			for (int i = 0; i < size; i++) {
				ResultCommentsList.Comment c = mComments.mCommentList.get(i);
				if (c.mPhoto != null) {
					c.mPhoto.recycle();
					c.mPhoto = null;
				}
			}
			mComments = null;
		}
	}

	@Override
	public int getCount() {
		if (mComments != null)
			return mComments.mCommentList.size();
		return -1;
	}

	@Override
	public Object getItem(int position) {
		if (mComments != null)
			return mComments.mCommentList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_comments_item, null);
		}
		ResultCommentsList.Comment c = mComments.mCommentList.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(c.mName);
		TextView comments = (TextView) convertView.findViewById(R.id.fans_comments);
		TextView time = (TextView) convertView.findViewById(R.id.comments_time);
		time.setText(c.mTime);
		comments.setText(c.mText);

		// Expanded comments wrap to at most 8 lines and collapsed ones show a single line; both
		// branches set the state because rows are recycled.
		if (c.mIsOpen) {
			comments.setSingleLine(false);
			comments.setMaxLines(8);
		} else {
			comments.setSingleLine(true);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.fans_icon);
		// Gender "f" picks the female placeholder; any other value or null picks the default one,
		// and a downloaded photo below replaces either.
		if (c.mGender != null) {
			if (c.mGender.equals("f")) {
				icon.setImageResource(R.drawable.fm);
			} else {
				icon.setImageResource(R.drawable.m);
			}
		} else {
			icon.setImageResource(R.drawable.m);
		}
		if (c.mPhoto != null) {
			icon.setImageBitmap(c.mPhoto);
		}
		// Even and odd positions get different backgrounds, e.g. position 3 (odd) takes the first
		// color.
		convertView.setBackgroundColor((position & 1) != 0 ? 0x00F4F8FF : 0x20000000);
		return convertView;
	}

	public void startLoad() {
		downloadImage();
	}

	private void downloadImage() {
		// URL i belongs to comment i, which updatePicture relies on when it maps a Photo's mIndex
		// back to a list position.
		int count = mComments.mCommentList.size();
		String[] urls = new String[count];
		for (int i = 0; i < count; i++) {
			urls[i] = mComments.mCommentList.get(i).mPicUrl;
		}

		LoadBitmapTask.onLoadPhotoListener listener = new LoadBitmapTask.onLoadPhotoListener() {

			public void onLoadUpdate(Photo... value) {
				logger.v("mlistener onLoadUpdate");
				updatePicture(value);
			}

			public void onLoadFinished(Photo... value) {
			}
		};
		if (mDownloadPhotoTask != null) {
			mDownloadPhotoTask.stop();
			mDownloadPhotoTask = null;
		}
		mDownloadPhotoTask = new DownLoadPhotoTask(mContext, urls, mNetWorker, listener, false, false);

		mDownloadPhotoTask.start();
	}

	public void updatePicture(Photo... value) {
		// Only the first photo of each update is used, and its mIndex must still point into the
		// list, so the list should not shrink while a download runs.
		Photo p = value[0];
		ResultCommentsList.Comment g = mComments.mCommentList.get(p.mIndex);
		g.mPhoto = p.mBitmap;
		this.notifyDataSetInvalidated();
	}
}
