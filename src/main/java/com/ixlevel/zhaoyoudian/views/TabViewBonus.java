/*
 * Runs the bonus-task tab: it requests the task list from the server, parses the returned XML into
 * a TaskListAdapter for the bonus ListView, and shows dialogs for special tasks. Network results
 * arrive through onGetResult, which routes the task-list action to onGetTaskListFinished.
 * needLoadTask decides whether startLoadTaskList sends a new request or only restarts the
 * adapter's downloads, and resetResource sets it back so the next call requests again. onClick
 * passes any view other than the intro close button to the activity's showDetail.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.adapter.TaskListAdapter;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class TabViewBonus extends TabViewManager implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final MyLogger logger = MyLogger
			.getLogger("TabViewBonus");
	ListView mBonusList = null;
	TaskListAdapter mAdapterTask = null;
	/**
	 * True until a task list has been parsed; while true, startLoadTaskList sends a network
	 * request.
	 */
	boolean needLoadTask = true;
	/**
	 * Inflated at most once, so the footer is added to the list only one time.
	 */
	private View mLevelUp = null;// 升级控件
	/**
	 * Full-screen intro overlay added to the window manager; null until showIntroduceBonus runs.
	 */
	private ViewAnimator mIntroBonusTab = null;
	View mProgressLoadTask = null;

	public TabViewBonus(CouponMainActivity activity,
			ViewAnimator viewAnimator) {
		super(activity, viewAnimator);
		init();
	}

	/**
	 * Views are looked up from mParent, so these ids must exist in that hierarchy before the
	 * constructor runs.
	 */
	private void init() {
		mBonusList = (ListView) mParent.findViewById(R.id.bonuslist);
		mBonusList.setItemsCanFocus(true);
		mBonusList.setDrawingCacheEnabled(true);
		mProgressLoadTask = mParent.findViewById(R.id.progress_loadtask);
	}

	public void startLoadTaskList() {
		// With the list already loaded, only the adapter's downloads restart and no request is
		// sent.
		if (!needLoadTask) {
			if(mAdapterTask != null)
			{
				mAdapterTask.startDownload();
			}
		} else {
			if (mContext.checkNetWorkOK(null)) {
				// The URL joins the host, the task-list path, the common parameters and the
				// network worker's parameters; the spinner shows until onGetTaskListFinished hides
				// it.
				String url = new StringBuilder(Constants.HOST).append(
						"u_tasklist.do?").append(
						Util.getCommonParam(mContext)).append("&").append(
						mNetWorker.getRequestParam()).toString();
				mNetWorker.getTaskList(url);
				mProgressLoadTask.setVisibility(View.VISIBLE);
			} else {
				// Without a connection needLoadTask stays true, so the next call tries again.
				mProgressLoadTask.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds a one-task sample list from bundled images, props 0 and 1 active and prop 2 inactive
	 * with only an inactive photo, plus the bonus image, and shows it in the list.
	 */
	private void setIntroduceBonus() {
		ResultTaskList mTaskList = new ResultTaskList();
		Bitmap xiaohuagouPhoto = BitmapFactory.decodeResource(mResources,
				R.drawable.xiaohuagou);
		Bitmap pingziPhoto = BitmapFactory.decodeResource(mResources,
				R.drawable.pingzi);
		Bitmap daopingziPhoto = BitmapFactory.decodeResource(mResources,
				R.drawable.daopingzi);
		Bitmap hongbaoPhoto = BitmapFactory.decodeResource(mResources,
				R.drawable.hongbao);
		for (int i = 0; i < 1; i++) {
			ResultTaskList.Task t = new ResultTaskList.Task();
			t.mProps[1].mPhoto = xiaohuagouPhoto;
			t.mProps[1].mFlagActive = ResultTaskList.Prop.ACTIVE;

			t.mProps[2].mUnActivePhoto = pingziPhoto;
			t.mProps[2].mFlagActive = ResultTaskList.Prop.UNACTIVE;

			t.mProps[0].mPhoto = daopingziPhoto;
			t.mProps[0].mFlagActive = ResultTaskList.Prop.ACTIVE;

			t.mBonus.mPhoto = hongbaoPhoto;

			mTaskList.mTaskList.add(t);
		}
		mAdapterTask = new TaskListAdapter(mContext,this, mTaskList);
		mBonusList.setAdapter(mAdapterTask);
	}

	/**
	 * Adds the intro as a full-screen translucent window; onClick removes it when its close button
	 * is tapped.
	 */
	private void showIntroduceBonus() {
		mIntroBonusTab = (ViewAnimator) mInflater.inflate(
				R.layout.introduce_bonus, null);
		mIntroBonusTab.setFocusable(true);
		mIntroBonusTab.setFocusableInTouchMode(true);
		mIntroBonusTab.addView(generateBonusIntroView());
		mIntroBonusTab.setDisplayedChild(0);
		mWindowParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
		mWindowParams.gravity = Gravity.CENTER;
		mWindowManager.addView(mIntroBonusTab, mWindowParams);
	}

	private View generateBonusIntroView() {
		RelativeLayout root = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lp);

		float mDensity = mContext.getDensity();
		// Margins below are multiplied by scale, which is 1.0, so they act as raw pixels.
		float scale = 1.0f;

		LinearLayout textIntroduce = (LinearLayout) mInflater.inflate(
				R.layout.introduce_bonus_one, null);
		textIntroduce.findViewById(R.id.intro_bonus_close)
				.setOnClickListener(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, (int) (177.0f * scale), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textIntroduce.setLayoutParams(lp2);
		root.addView(textIntroduce);

		ImageView arrow = new ImageView(mContext);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		logger.v("destiny scale =  " + scale);
		lp1.setMargins((int) (30.0f * scale), (int) (100.0f * scale), 0, 0);
		arrow.setBackgroundResource(R.drawable.leftarrow);
		arrow.setLayoutParams(lp1);
		root.addView(arrow);
		return root;
	}

	/**
	 * Frees the adapter's memory but keeps the adapter and needLoadTask, unlike resetResource.
	 */
	public void releaseMemory() {
		if(mAdapterTask != null)
		{
			mAdapterTask.releaseMemory();
		}
	}
	/**
	 * Drops the adapter and makes the next startLoadTaskList request the list again.
	 */
	public void resetResource() {
		needLoadTask = true;
		if(mAdapterTask != null)
		{
			mAdapterTask.release();
			mAdapterTask = null;
		}
	}
	public void releaseResource() {
		// Stops receiving network results before clearing the state.
		mNetWorker.removeListener(this);
		resetResource();
	}

	public void onGetTaskListFinished(byte[] result) {
		logger.v("onGetTaskListFinished");
		// The spinner hides whether or not data arrived.
		mProgressLoadTask.setVisibility(View.GONE);
		if (result != null) {

			ResultTaskList mTaskList = XMLParser
					.parseTaskListXML(new ByteArrayInputStream(result));
			// A null parse result keeps the previous adapter and needLoadTask and adds no footer.
			if (mTaskList != null) {

				mAdapterTask = new TaskListAdapter(mContext,this,
						mTaskList);
				if(mTaskList.mHasSpecialTask)
				{
					// Special-task dialogs start at index 0 and chain through popGetSpecialBonus.
					popGetSpecialBonus(0);
				}
				needLoadTask = false;
				// On older Android versions ListView accepts footers only before setAdapter, hence
				// this order.
				addFootView();
				mBonusList.setAdapter(mAdapterTask);
				mAdapterTask.startDownload();
			}
		} else {
			// A null result means the request failed: an error dialog shows and needLoadTask stays
			// true.
			mContext.showMsgDialog(mContext, R.string.errormsg_network,
					R.string.confirm, null);
			addFootView();
		}
	}
	// shows one dialog per special task; confirming a dialog shows the next one
	public void popGetSpecialBonus(final int index)
	{
		// The chain ends once index reaches the special-task count; with two special tasks, 0
		// shows a dialog, confirming calls 1, and confirming that calls 2, which shows nothing.
		if(index < mAdapterTask.getSpecialTaskCount())
		{
			final int nextIndex = index+1;
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					popGetSpecialBonus(nextIndex);
				}
			};
			String taskName = mAdapterTask.getSpecialTaskNameByIndex(index);
			// A null or empty name shows no dialog, and since only confirming calls the next
			// index, the chain stops here.
			if(taskName != null && taskName.length() > 0)
			{
				mContext.showMsgDialog(mContext, "恭喜你:" +
						"\n获得特殊红包道具组合\"" + taskName+"\"", R.string.confirm, ok);
			}
		}
	}
	public void releaseBitMapMemory() {
		if(mAdapterTask != null)
		{
			mAdapterTask.releaseMemory();
		}
	}

	public void addFootView() {
		if (mLevelUp == null) {
			logger.v("add FootView=========()");
			mLevelUp = mInflater.inflate(R.layout.levelupview,
					null);
			mBonusList.addFooterView(mLevelUp);
		}
	}

	public void showViewByIndex(int mCurrentId) {
		// Switches mParent's displayed child to the one at mCurrentId.
		mParent.setDisplayedChild(mCurrentId);
	}

	@Override
	public void onClick(View v) {
		logger.v("onClick ");
		int id = v.getId();
		switch (id) {
		// Closing the intro releases the current adapter, removes the overlay window, then loads
		// the task list.
		case R.id.intro_bonus_close:
			if(mAdapterTask != null)
			{
				mAdapterTask.release();
				mAdapterTask.notifyDataSetChanged();
			}
			if(mIntroBonusTab != null)
			{
				mWindowManager.removeView(mIntroBonusTab);
			}
			startLoadTaskList();	
			break;
		default:
			mContext.showDetail(v);
			break;
		}
	}

	@Override
	public boolean onGetResult(int action, byte[] result) {
		switch (action) {
		case Constants.ACTION_TYPE_GET_TASK_LIST:
			onGetTaskListFinished(result);
			break;
		}
		// Other actions are ignored, yet true is still returned.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		logger.v("arg1"+view.getClass().toString());
	}

	public void updateList(int propid)
	{
		// Ignored until a task list adapter exists.
		if(mAdapterTask != null)
		{
			mAdapterTask.updateProp(propid);
		}
	}
	public void updateTasks(ResultTaskList.Task newTask)
	{
		// A null task or missing adapter is ignored; adding a task restarts downloads so its
		// images load.
		if(mAdapterTask != null && newTask != null)
		{
			mAdapterTask.add(newTask);
			mAdapterTask.startDownload();
		}
	}
}
