/*
 * Shows a grid of every medal fetched from the server. init sends the list request through
 * mNetWorker, and the reply comes back through onSubGetResult to onGetAllMedalFinished. That
 * method parses the reply into a ResultMedalList, copies its medals into a list for a
 * ShowItemListAdapter, attaches the adapter to the grid and starts its loading. The back button
 * and the back key both release that adapter before finishing, so its loading work is stopped
 * whichever way the user leaves.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.ShowItemListAdapter;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * show all medals
 * 
 */
public class AllMedalActivity extends AbstractLBSActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final MyLogger logger = MyLogger
			.getLogger("AllMedalActivity");

	GridView mMedalsGrid = null;
	View mProgressLoadAllMedal = null;
	/**
	 * Last parsed medal list reply; it stays null until a reply parses, and it is replaced on each
	 * new reply.
	 */
	ResultMedalList mAllMedal = null;
	/**
	 * all medal adapter
	 */
	private ShowItemListAdapter mAdapterAllMedal = null;

	/**
	 * Only ACTION_TYPE_GET_ALL_MEDAL is handled; results for any other action are ignored here.
	 */
	@Override
	protected void onSubGetResult(int action, byte[] data) {
		switch (action) {
		case Constants.ACTION_TYPE_GET_ALL_MEDAL: {
			logger.v("action = " + action);
			onGetAllMedalFinished(data);
			break;
		}
		}
	}

	/**
	 * get all medal finished
	 * 
	 * @param data
	 *            raw response of the medal list request
	 */
	private void onGetAllMedalFinished(byte[] data) {
		logger.v("onGetAllMedalFinished");
		// The progress view is hidden before any check, so it disappears on every outcome,
		// including the error returns below.
		mProgressLoadAllMedal.setVisibility(View.GONE);

		// A null reply is reported as a network error, and the grid is left empty.
		if (data == null) {
			showMsgDialog(AllMedalActivity.this, R.string.errormsg_network,
					R.string.confirm, null);
			return;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		mAllMedal = XMLParser.parseMedalListXML(bais);
		// A reply that fails to parse gets the same network error message as a missing reply.
		if (mAllMedal == null) {
			showMsgDialog(AllMedalActivity.this, R.string.errormsg_network,
					R.string.confirm, null);
			return;
		}

		// The grid is filled only when returnResultOK accepts the reply; otherwise nothing more
		// happens here.
		if (returnResultOK(AllMedalActivity.this, mAllMedal)) {
			logger.v("all medal return ok " + mAllMedal.mRC);
			// Each medal is copied into a new list typed as ResultShowItem, the element type the
			// adapter takes.
			ArrayList<ResultShowItem> a = new ArrayList<ResultShowItem>();
			for (int i = 0; i < mAllMedal.mMedalList.size(); i++) {
				a.add(mAllMedal.mMedalList.get(i));
			}

			mAdapterAllMedal = new ShowItemListAdapter(AllMedalActivity.this,
					ShowItemListAdapter.TYPE_ALLMEDAL, a);
			// The adapter is attached to the grid before startLoad, so loaded items have a view to
			// show in.
			mMedalsGrid.setAdapter(mAdapterAllMedal);
			mAdapterAllMedal.startLoad();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_medal_activity);

		init();
	}

	private void init() {
		mMedalsGrid = (GridView) findViewById(R.id.medals_grid);
		mMedalsGrid.setOnItemClickListener(this);
		mProgressLoadAllMedal = findViewById(R.id.progress_load_allmedal);
		findViewById(R.id.allmedal_back).setOnClickListener(this);

		// Without a network no request is sent, so onGetAllMedalFinished never runs; the progress
		// view is hidden here instead.
		if (checkNetWorkOK(null)) {
			String url = Constants.HOST + "u_showallmedal.do?"
					+ mNetWorker.getRequestParam() + "&"
					+ Util.getCommonParam(AllMedalActivity.this);
			mNetWorker.getALLMedalList(url);
		} else {
			mProgressLoadAllMedal.setVisibility(View.GONE);
		}
	}

	/**
	 * A tap passes only the tapped cell view to showDetail; the position and id are not used.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		logger.v("onItemClick===");
		showDetail(v);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.allmedal_back: {
			releaseAllMedal();
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Behaves like the back button: it releases the adapter, finishes, and returns true so the
		// key is consumed.
		case KeyEvent.KEYCODE_BACK: {
			releaseAllMedal();
			finish();
			return true;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * release all medal adapter
	 */
	public void releaseAllMedal() {
		// After release the field is set to null, so a second call, for example from the button
		// and then the key, does nothing.
		if (mAdapterAllMedal != null) {
			logger.v("release all medal");
			mAdapterAllMedal.release();
			mAdapterAllMedal = null;
		}
	}
}
