/*
 * Horizontal tab bar that splits its width equally among its children, which must all be
 * TabImageView. On a touch release it maps the x position to a child index, marks that child
 * active and the others inactive, and reports the index to the listener; setTabSelected does the
 * same from code. Every touch event still goes on to normal LinearLayout dispatch afterwards.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class TabPanel extends LinearLayout {
	private static final MyLogger logger = MyLogger.getLogger("TabPanel");
	Context mContext;
	private OnTabItemClickListener mOnClickListener;
	private int mCurrentViewIndex = -1;
	public TabPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		WindowManager windowManager = (WindowManager) mContext
		.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		setOrientation(LinearLayout.HORIZONTAL);
		
	}
	
	public void setOnTabItemClickListener(OnTabItemClickListener l)
	{
		mOnClickListener = l;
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
			// The listener is called even when the release fell outside every tab, in which case
			// it receives -1.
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
			int width = getWidth();
			// Example: width 480 with four children gives 120 per tab, so x = 250 maps to 2; when
			// the width is not divisible by the count, the leftover pixels on the right map past
			// the last index and return -1.
			int childwidth = width/getChildCount();
			int which = (int) (x / childwidth);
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
		// Unlike the touch path, the listener is notified before the views refresh, and an index
		// of -1 leaves every tab inactive.
		if(mOnClickListener != null)
		{
			mOnClickListener.onTabItemClick(index);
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
