/*
 * Shows help images in a swipeable Gallery with a row of page dots beneath it. init attaches an
 * ImageAdapter of three drawables and adds one dot per image to the indicator layout. On each
 * gallery selection, updateIndicater lights the dot whose index matches the selected position. The
 * screen sends no requests, and its back button just finishes.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

/**
 * show help
 * 
 */
public class HelpActivity extends AbstractLBSActivity implements
		View.OnClickListener {
	private static final MyLogger logger = MyLogger.getLogger("HelpActivity");

	Gallery mHelpGallery = null;
	ImageAdapter mAdapterHelp = null;
	LinearLayout mIndicater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpactivity);
		logger.v("onCreate");
		init();
	}

	private void init() {
		mHelpGallery = (Gallery) findViewById(R.id.helpgallery);
		mIndicater = (LinearLayout) findViewById(R.id.helperindicater);
		// The adapter is created only once and reused if init runs again.
		if (mAdapterHelp == null) {
			mAdapterHelp = new ImageAdapter(this);
		}

		mHelpGallery.setAdapter(mAdapterHelp);
		// The container is cleared first so the dot count always equals the adapter count.
		mIndicater.removeAllViews();
		// One off dot is added per image, so three images give dots at indices 0 to 2, matching
		// the gallery positions updateIndicater relies on.
		for (int i = 0; i < mAdapterHelp.getCount(); i++) {
			ImageView mUnSelectImage = new ImageView(this);
			mUnSelectImage.setImageResource(R.drawable.now_page_off);
			mUnSelectImage.setPadding(4, 0, 4, 0);
			mIndicater.addView(mUnSelectImage, i);// 该视图在容器中的位置
		}

		mHelpGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				updateIndicater(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		findViewById(R.id.help_back).setOnClickListener(this);
	}

	/**
	 * This screen makes no requests, so there are no results to handle.
	 */
	@Override
	protected void onSubGetResult(int action, byte[] data) {
	}

	/**
	 * Only the child at pos is switched on and all others off; a pos outside 0 to count-1 leaves
	 * every dot off.
	 */
	void updateIndicater(int pos) {
		int count = mIndicater.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) mIndicater.getChildAt(i);
			if (i == pos) {
				v.setImageResource(R.drawable.now_page_on);
			} else {
				v.setImageResource(R.drawable.now_page_off);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.help_back: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The image set is a fixed array of three drawables; getItem and getItemId both return the
	 * position itself rather than the image.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext = null;
		// 图片资源id
		int[] imgList = { R.drawable.helpbao, R.drawable.helpbuck, R.drawable.helpdao };

		public ImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return imgList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is not reused.
			ImageView i = new ImageView(mContext);
			i.setPadding(20, 0, 20, 0);
			i.setImageResource(imgList[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			return i;
		}
	}
}
