/*
 * Tab bar with a wider center tab: the child at index 2 takes a third of the width, the others
 * share the remaining two thirds in quarters, and the row height is chosen from the screen's pixel
 * area. A touch release is mapped back through the same split to a child index, which makes that
 * TabImageView active and the others inactive and is passed to the listener. Children must be
 * TabImageView instances, and layout needs at least three of them.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class TabPanelHome extends LinearLayout {
	private static final MyLogger logger = MyLogger.getLogger("TabPanelHome");
	private int mHeight = 58;
	private int CENTER = 2;
	/**
	 * Side tabs start this many pixels below the top while the center tab starts at 0, so the
	 * center stands taller.
	 */
	private int mTop = 8;
	Context mContext;
	private OnTabItemClickListener mOnClickListener;
	public TabPanelHome(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		WindowManager windowManager = (WindowManager) mContext
		.getSystemService(Context.WINDOW_SERVICE);
		
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float mDensity = dm.density;
		logger.v("width ======== "+width + "  height = "+height + " mDensity = "+mDensity);
		// Bounds are raw pixel areas: 76800 and 153600, then 854x480 divided by density squared; a
		// 480x854 screen at density 1.0 has area 409920, equal to the third bound, so mHeight is
		// 58.
		if(width*height <=320*240)
		{
			mHeight = 30;
		}
		else if(width*height <= 480*320)
		{
			mHeight = 58;
		}
		else if(width*height <= (854.0f/mDensity)*(480.0f/mDensity))
		{
			mHeight = 58;
		}
		else
		{
			mHeight = 80;
		}
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void setOnTabItemClickListener(OnTabItemClickListener l)
	{
		mOnClickListener = l;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int totalwidth = r - l;
		// This split must agree with onMeasure and getViewIndex, or touches would map to the wrong
		// tab.
		int centerwidth = totalwidth/3;
		int width = (totalwidth-centerwidth)/4;
		int i = 0;
		View v = null;
		// layout the horizontally list.
		for(i = 0; i< CENTER; i++)
		{
			v = getChildAt(i);
			v.layout(i*width, mTop, (i+1)*width, mHeight);
		}
		// layout the center view
		View centerView = getChildAt(i);
		// The center child spans the full height from 0 to mHeight.
		centerView.layout(i*width,0,i*width+centerwidth,mHeight);
		// layout the right view.
		for(i++; i < count; i++)
		{
			v = getChildAt(i);
			// Each right child skips past the center: for width 480 the child at index 3 covers
			// 320 to 400.
			v.layout((i-1)*width+centerwidth, mTop, i*width+centerwidth,mHeight);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // An unspecified mode gives no width to divide, so measuring refuses it.
        if(widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("Panel cannot have UNSPECIFIED dimensions");
        }
        int width = widthSpecSize;
        int count = getChildCount();
        int childheigth = mHeight;
        int centerwidth = width/3;
        int childwidth = (width- centerwidth)/4;
        for(int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            int childWidthSpec = 0;
            
            if(i == CENTER)
            {
            	childWidthSpec= MeasureSpec.makeMeasureSpec(centerwidth, MeasureSpec.EXACTLY);
            }
            else
            {
            	childWidthSpec = MeasureSpec.makeMeasureSpec(childwidth, MeasureSpec.EXACTLY);
            }
            int childheightSpec = MeasureSpec.makeMeasureSpec(childheigth, MeasureSpec.EXACTLY);
            child.measure(childWidthSpec, childheightSpec);
        }
        // The height spec's size is not used; the panel always reports mHeight.
        setMeasuredDimension(widthSpecSize, childheigth);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		case MotionEvent.ACTION_UP:
			int index = getViewIndex(x, y);
			if(index != -1)
			{
				refreshViews(index);
			}
			// The listener is notified even when index is -1, meaning the release fell outside
			// every tab.
			if(mOnClickListener != null)
			{
				mOnClickListener.onTabItemClick(index);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private int getViewIndex(float x, float y) {
		int viewIndex = -1;
		if(x > getWidth() || x < 0)
		{
			viewIndex = -1;
		}
		else
		{
			float width = getWidth();
			float centerW = width/3;
			float childwidth = (width-centerW)/4;
			int which;
			// Left region reaches up to one third of the width; with width 480, centerW is 160 and
			// childwidth 80, so x = 100 gives tab 1.
			if(x <= centerW)
			{
				which = (int) (x / childwidth);
			}
			else if(x > centerW && x < 2*centerW)
			{
				return CENTER;
			}
			else
			{
				logger.v("x = "+x+"  w = "+centerW + "  cw = "+childwidth);
				// Right slots are counted from the two-thirds mark: x = 400 gives 2 + 1 + 1 = 4,
				// and x = 480 gives 5, which the check below rejects when there are five children.
				which = CENTER + (int) ((x-2*centerW)/childwidth)+1;
			}
			if(which >= 0 && which <= getChildCount()-1)
			{
				viewIndex = which;
			}
		}
		return viewIndex;
	}

	// set the view selected which index is associated with the view.
	public void setTabSelected(int index)
	{
		// Only a real index reaches the listener, but refreshViews still runs, so -1 makes every
		// tab inactive.
		if(index != -1)
		{
			if(mOnClickListener != null)
			{
				mOnClickListener.onTabItemClick(index);
			}
		}
		refreshViews(index);
	}

	private void refreshViews(int index) {
		for(int i = 0; i < getChildCount(); i++)
		{
			TabImageView v = (TabImageView)getChildAt(i);
			if(i == index)
			{
				v.setStatus(TabImageView.STATUS_ACTIVE);
			}
			else
			{
				v.setStatus(TabImageView.STATUS_UNACTIVE);
			}
		}
	}
	
}
