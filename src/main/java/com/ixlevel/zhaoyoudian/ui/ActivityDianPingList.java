/*
 * Shows a vendor's comments in a paged ListView. onCreate either replays a cached first-page reply
 * for the same vendor or requests the first page. Replies reach onGetDianPingFinished through
 * onSubGetResult; it builds a DianPingListAdapter on the first good reply and appends later pages
 * to it. A footer view, kept while the adapter reports a next page, fetches that page on tap.
 * loadingMorePageComment allows only one such fetch at a time.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.DianPingListAdapter;
import com.ixlevel.zhaoyoudian.control.ResultCommentsList;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class ActivityDianPingList extends AbstractLBSActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final MyLogger logger = MyLogger
    .getLogger("ActivityDianPingMain");

	public static final String COMMENT_TOTAL = "commentstotal";
	/**
	 * Cache of the first-page reply, keyed by vendor id. The fields are static, so they outlive
	 * this activity and let a reopened list for the same vendor skip the request.
	 */
	private static int mCacheVId = -1;
	private static byte[] mCacheBs = null;
	private static int mCacheCommentTotal = -1;
	private ListView mDianPingList = null;
	/**
	 * Taken from the intent, -1 when absent; the mCacheVId != -1 check keeps a missing id from
	 * matching the cache.
	 */
	private int mVendorId = -1;
	/**
	 * Total count from the intent, sent as total on every page request.
	 */
	private int mCommentsCount = 0;

	DianPingListAdapter mAdapterComments = null;
	View mPageLoadingCommentView = null;
	/**
	 * True from a footer tap until the next reply arrives.
	 */
	boolean loadingMorePageComment = false;

	/**
	 * First visible row, restored after each setAdapter call.
	 */
	private int mLastVisibelComment = 0;
	View mLoadingDianPingList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dianping_list);
		mLoadingDianPingList = findViewById(R.id.progress_load_dianpinglist);
		findViewById(R.id.dianlistb).setOnClickListener(mBackListener);
		Intent intent = getIntent();
		mVendorId = intent.getIntExtra(
				"vendor_id", -1);
		mCommentsCount = intent
				.getIntExtra(COMMENT_TOTAL, 0);
		mDianPingList = (ListView) findViewById(R.id.dianpinglist);
		mDianPingList.setOnScrollListener(this);

		// A cache hit needs a recorded vendor, the same id and stored bytes. Reopening vendor 42
		// after 42 has loaded replays its bytes with no request, while opening vendor 7 clears the
		// cache and loads.
		if (mCacheVId != -1 && mCacheVId == mVendorId && mCacheBs != null) {
			onGetDianPingFinished(mCacheBs);
		} else {
			mCacheBs = null;
			loadDianping();
		}
		// The vendor id is recorded now. mCacheBs, cleared above for a new load, is filled only when
		// a first page has parsed.
		mCacheVId = mVendorId;
		mCacheCommentTotal = mCommentsCount;
	}

	/**
	 * Requests the first page. It sends no pn parameter, unlike footer requests, which add
	 * pn=nextPage().
	 */
	void loadDianping() {
		String url = Constants.HOST + "u_getnfcomments.do?"
				+ Util.getCommonParam(this) + "&" + mNetWorker.getRequestParam()
				+ "&vendor_id=" + mVendorId + "&total=" + mCommentsCount;
		mNetWorker.getDianPingList(url);
	}

	@Override
	protected void onSubGetResult(int action, byte[] bs) {
		// Other action types are ignored.
		switch (action) {

		case Constants.ACTION_TYPE_GET_DIANPING_LIST:
			logger.v("action = " + action);
			onGetDianPingFinished(bs);
			break;

		}
	}

	/**
	 * 点评列表加载完毕
	 * 
	 * @param bs
	 */
	private void onGetDianPingFinished(byte[] bs) {

		// The first reply that parses with rc 0 builds the adapter and is cached. Later replies
		// append pages to the same adapter.
		logger.v("onGetDianPingFinished");
		mLoadingDianPingList.setVisibility(View.GONE);
		// Any reply, a failed one too, ends a next-page load, so the footer can ask again.
		loadingMorePageComment = false;
		if (mPageLoadingCommentView != null) {
			mPageLoadingCommentView.findViewById(R.id.pageprogress).setVisibility(View.GONE);
		}
		if (bs == null) {
			showMsgDialog(ActivityDianPingList.this,
					R.string.errormsg_network, R.string.confirm, null);
		} else {
			ByteArrayInputStream in = new ByteArrayInputStream(bs);
			ResultCommentsList r = XMLParser.parseCommentsListXML(in);

			if (r == null) {
				showMsgDialog(ActivityDianPingList.this,
						R.string.errormsg_network, R.string.confirm, null);
			} else if (returnResultOK(this, r)) {

				showLoadingDialog(false, null);
				if (mAdapterComments == null) {
					logger.v("load  comments");

					mAdapterComments = new DianPingListAdapter(
							ActivityDianPingList.this, r);
					// nextPage() above zero means more pages remain, so a footer is added.
					if (mAdapterComments.nextPage() > 0) {
						addCommentPageLoadingView();
					}
					// An empty first page hides the list entirely.
					if (r.mCommentList.size() <= 0) {
						mDianPingList.setVisibility(View.GONE);
					} else {
						mDianPingList.setVisibility(View.VISIBLE);

					}

					// Only a first page that parsed with an OK result is cached. A replay in a new
					// instance, whose adapter starts null, therefore takes this same first-page
					// branch.
					mCacheBs = null;
					mCacheBs = bs;
				} else {
					logger.v("add new comments");

					mAdapterComments.addComments(r);
					if (mAdapterComments.nextPage() > 0) {
						addCommentPageLoadingView();
					} else {
						// On the last page the footer is removed, so no further fetch can be
						// started.
						if (mPageLoadingCommentView != null) {
							mDianPingList.removeFooterView(mPageLoadingCommentView);
						}
					}
				}
				// setAdapter runs after every page, which resets the scroll; setSelection then
				// restores the row saved by onScroll.
				mDianPingList.setAdapter(mAdapterComments);
				mDianPingList.setSelection(mLastVisibelComment);
			}
		}
	}

	// 增加评论页面
	private void addCommentPageLoadingView() {
		// Any existing footer is replaced, so the list never holds two.
		if (mPageLoadingCommentView != null) {
			mDianPingList.removeFooterView(mPageLoadingCommentView);
			mPageLoadingCommentView = null;
		}
		logger.v("addCommentPageLoadingView    ");
		mPageLoadingCommentView = mInflater.inflate(
				R.layout.page_loading_view2, null);
		mDianPingList.addFooterView(mPageLoadingCommentView);
		mPageLoadingCommentView.setBackgroundDrawable(null);
		mPageLoadingCommentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap while a page is loading only shows a wait message.
				if (loadingMorePageComment) {
					showMsgDialog(ActivityDianPingList.this,
							R.string.waitfreshmoredianping, R.string.confirm,
							null);
				} else {
					if (mAdapterComments != null
							&& mAdapterComments.nextPage() > 0
							&& !loadingMorePageComment) {
						// Same request as loadDianping plus pn, so a next page of 2 sends pn=2.
						String url = Constants.HOST + "u_getnfcomments.do?"
								+ Util.getCommonParam(ActivityDianPingList.this)
								+ "&" + "vendor_id" + "=" + mVendorId + "&pn"
								+ "=" + mAdapterComments.nextPage() + "&total"
								+ "=" + mCommentsCount + "&"
								+ mNetWorker.getRequestParam();
						mNetWorker.getDianPingList(url);
						// Set after the request is sent; onGetDianPingFinished clears it on any
						// reply.
						loadingMorePageComment = true;
						mPageLoadingCommentView.findViewById(R.id.pageprogress)
								.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The row is recorded only while more pages remain and no fetch is running, so the
		// position from before a load survives until the new page is shown.
		if (mAdapterComments != null && mAdapterComments.nextPage() > 0
				&& !loadingMorePageComment) {
			mLastVisibelComment = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof ResultCommentsList.Comment) {
			ResultCommentsList.Comment c = (ResultCommentsList.Comment) tag;
			if (c.mText.length() > Constants.DIANPINGCHANGDU) {
				Intent intent = new Intent(this, ActivityDianDetail.class);
				intent.putExtra(ActivityDianDetail.DIANPING_TIME, c.mTime);
				intent.putExtra(ActivityDianDetail.DIANPING_TEXT, c.mText);

				startActivity(intent);
			}
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logger.v("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	
}
