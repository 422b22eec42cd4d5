/*
 * Backs a list view with the entries of a ResultCommentsList, showing each entry's time and
 * trimmed text and making long entries open a detail screen. Later pages are appended with
 * addComments, which also updates the page number returned by nextPage. Rows carry their comment
 * as the view tag so the single shared openComment listener can tell which entry was tapped.
 * startLoad downloads each entry's picture in list order and stores the bitmaps on the entries,
 * which release later recycles before dropping the list.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultCommentsList;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.ui.ActivityDianDetail;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class DianPingListAdapter extends BaseAdapter {

	private static final MyLogger logger = MyLogger.getLogger("CommentsListAdapter");
	/**
	 * Public shared list; release sets it to null, after which getView and downloadImage must not
	 * run since they read it without a check.
	 */
	public ResultCommentsList mComments = null;
	private LayoutInflater mInflater;
	Context mContext;

	private DownLoadPhotoTask mDownloadPhotoTask = null;
	private NetWorkManager mNetWorker = null;

	public DianPingListAdapter(Context c, ResultCommentsList result) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mComments = result;
		mNetWorker = NetWorkManager.getInstance(mContext);
	}

	/**
	 * Copies each new comment onto the end of the current list in order, then adopts the new
	 * page's next page number and refreshes the list.
	 */
	public void addComments(ResultCommentsList result) {
		for (int i = 0; i < result.mCommentList.size(); i++) {
			mComments.mCommentList.add(result.mCommentList.get(i));
		}
		mComments.mNextPn = result.mNextPn;
		this.notifyDataSetChanged();
	}

	/**
	 * Gives -1 once the list has been released.
	 */
	public int nextPage() {
		if (mComments != null) {
			return mComments.mNextPn;
		}
		return -1;
	}

	/**
	 * Bitmaps are recycled and cleared on every entry before the list is dropped.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dianping_item, null);
		}

		View canClick = convertView.findViewById(R.id.dianclick);
		ResultCommentsList.Comment c = mComments.mCommentList.get(position);
		TextView comments = (TextView) convertView.findViewById(R.id.fans_comments);
		TextView time = (TextView) convertView.findViewById(R.id.comments_time);
		time.setText(c.mTime);
		// Null text clears the view so a recycled row does not keep an earlier entry's text.
		if (c.mText != null) {
			comments.setText(c.mText.trim());
		} else {
			comments.setText(null);
		}
		// The tag is what openComment reads; it is reset on every bind, so a recycled row always
		// points at its current entry.
		convertView.setTag(c);
		// Long comments open in a detail page
		if (c.mText != null && c.mText.trim().length() > 136) {
			// The check uses the trimmed length, so 136 characters plus trailing spaces stays
			// unclickable, while 137 shows the indicator, the click listener and a selector
			// background.
			canClick.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(openComment);
			convertView.setBackgroundResource(R.drawable.selector_linkclick);
		} else {
			// Short entries drop the listener and indicator and go back to a white background,
			// undoing what a recycled long row may have set.
			canClick.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
			convertView.setBackgroundColor(0xFFFFFFFF);
		}
		return convertView;
	}

	public void startLoad() {
		downloadImage();
	}

	private void downloadImage() {
		// URL i belongs to entry i; updatePicture maps a photo's mIndex back to the same position.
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
		// A previous download is stopped first, so only one task delivers photos at a time.
		if (mDownloadPhotoTask != null) {
			mDownloadPhotoTask.stop();
			mDownloadPhotoTask = null;
		}
		mDownloadPhotoTask = new DownLoadPhotoTask(mContext, urls, mNetWorker, listener, false, false);

		mDownloadPhotoTask.start();
	}

	public void updatePicture(Photo... value) {
		// Only the first Photo in each update is applied.
		Photo p = value[0];
		ResultCommentsList.Comment g = mComments.mCommentList.get(p.mIndex);
		g.mPhoto = p.mBitmap;
		this.notifyDataSetInvalidated();
	}

	/**
	 * One listener shared by all long rows; it reads the entry from the clicked view's tag and
	 * passes its time and full, untrimmed text to ActivityDianDetail.
	 */
	private View.OnClickListener openComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object o = v.getTag();
			if (o != null && o instanceof ResultCommentsList.Comment) {
				ResultCommentsList.Comment c = (ResultCommentsList.Comment) o;
				Intent i = new Intent(mContext, ActivityDianDetail.class);
				i.putExtra("dianpingtime", c.mTime);
				i.putExtra("dianpingtext", c.mText);
				mContext.startActivity(i);
			}
		}
	};
}
