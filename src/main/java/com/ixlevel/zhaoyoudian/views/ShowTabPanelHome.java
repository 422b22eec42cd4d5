/*
 * Lays out a horizontal strip in which the child at index 2 gets a third of the width and the
 * other children share the rest in quarters. The row height is chosen once in the constructor from
 * the screen's pixel area. onMeasure forces every child to an exact size from that height, and
 * onLayout places the side children mTop pixels down while the center child starts at the top.
 * Layout needs at least three children, and the strip handles no touches itself.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ShowTabPanelHome extends LinearLayout {
	private static final MyLogger logger = MyLogger.getLogger("TabPanelHome");
	/**
	 * Row height in pixels, also used as the bottom edge of every child in onLayout.
	 */
	private int mHeight = 58;
	private int CENTER = 2;
	private int mTop = 20;
	Context mContext;

	public ShowTabPanelHome(Context context, AttributeSet attrs) {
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
		// Example: a 480x800 screen at density 1.5 has area 384000, above 76800, 153600 and the
		// third bound (854/1.5)*(480/1.5) of about 182187, so mHeight becomes 80.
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
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int totalwidth = r - l;
		// For a width of 480: center 160, each side slot (480-160)/4 = 80, giving slots 0-80 and
		// 80-160, the center 160-320, then 320-400 and 400-480.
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
		centerView.layout(i*width,0,i*width+centerwidth,mHeight);
		// layout the right view.
		for(i++; i < count; i++)
		{
			v = getChildAt(i);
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
        // The height spec's size is not used; the panel always reports mHeight as its height.
        setMeasuredDimension(widthSpecSize, childheigth);
	}
}
