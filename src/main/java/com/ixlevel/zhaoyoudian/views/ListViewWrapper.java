/*
 * Wraps a ListView, which must be the first child, so it can be pulled down at its first row or up
 * at its last, without start or finish callbacks. Each layout forces the list to fill the wrapper
 * and resets the scroll offset. As the list's scroll listener it sets the top and bottom flags and
 * passes each onScroll on. Drags past SPAN pixels in an allowed direction are taken over and
 * scroll the wrapper by half the finger's movement, and the layout requested on release snaps it
 * back.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ListViewWrapper extends LinearLayout implements AbsListView.OnScrollListener
{
	
	private static final MyLogger logger = MyLogger.getLogger("ListViewWrapper");
	int mHeight = 0;
	
	Context mContext = null;
	int mPage = 0;
	/**
	 * When the view is inflated, children are added after this constructor, so onLayout sets
	 * mListView if it is still null.
	 */
	public ListViewWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mListView = (ListView)getChildAt(0);
	}
	
	private AbsListView.OnScrollListener mOnScrollListener = null;
	public void setOnScrollListener(AbsListView.OnScrollListener l)
	{
		mOnScrollListener = l;
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		logger.v(" "+l+" "+t+" "+r+" "+b+" "+changed);
		// The first child must be a ListView.
		if(mListView == null){
			mListView = (ListView)getChildAt(0);
			mListView.setOnScrollListener(this);
		}
		mHeight = b - t;
		// The list is forced to the wrapper's full width and height on every layout, and the drag
		// offset is reset.
		mListView.layout(0, 0, r-l, b-t);
		scrollTo(0, 0);
	}
	
	float SPAN = 20;
	float lasty;
	
	boolean isDragVer = false;
	/**
	 * Each MOVE scrolls by minus half the truncated step, so a 30 px step down gives scrollBy(0,
	 * -15). totaly adds up the same halves for onActionUp.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
 	   float y = event.getY();
 	   int action = event.getAction();
         switch (action) {
         case MotionEvent.ACTION_DOWN:
              lasty = y;
              totaly = 0;
              break;
         case MotionEvent.ACTION_UP:
        	     onActionUp(totaly);
        	     isDragVer = false;
        	     requestLayout();
        	     break;
         case MotionEvent.ACTION_MOVE:
        	 	float dely = y - lasty;
    		    totaly += dely / 2;
        	    scrollBy(0, -(int)dely /2);
        	    lasty = y;
             break;
         default:
             break;
         }

		return true;
	}
	
	float totaly;
	/**
	 * MOVE measures from the DOWN point, because lasty is not updated here. A drag of more than 20
	 * px down with the list at its top, or up with it at its bottom, is taken over. isDragVer
	 * keeps it until onTouchEvent sees UP.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		float y = ev.getY();
		float dely = 0 ; 
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        		lasty = y;
        		totaly = 0;
             return false;
        case MotionEvent.ACTION_UP:
       	     onActionUp(totaly);
       	     requestLayout();
       	     return false;
        case MotionEvent.ACTION_MOVE:
            dely = y - lasty;
            if(isDragVer){
            		return true;
            }
            
        	if(isTop && Math.abs(dely) > SPAN && dely >= 0){
        		isDragVer = true;
        	    return true;
        	}else if(isBottom && Math.abs(dely) > SPAN && dely < 0){
        		isDragVer = true;
	   	       return true;
	   	    }
            break;
        default:
            return super.onInterceptTouchEvent(ev);

        }
        return false;
	}
	
	
     /**
      * The requestLayout triggers onLayout, whose scrollTo(0, 0) puts the content back.
      */
     void onActionUp(float delty) {
    	int fy = Math.abs((int)delty);
    	scrollBy(-fy, 0);
    	requestLayout();
 	}
     
     
     	/**
     	 * moveRight and moveLeft keep mPage within 0..childCount-1 when at least one child exists.
     	 * For example, with 2 children and mPage 1, moveLeft leaves it at 1.
     	 */
     	void moveRight() {
		mPage--;
		if (mPage <0){
			mPage = 0;
		}
     }
     
     void moveLeft(){
		mPage++;
		int count = getChildCount();
		if (mPage>=count){
			mPage = count-1;
		}
     }
     private boolean isTop = false;
     
     /**
      * Compares the first visible row's top with the list's top in the wrapper's coordinates, and
      * returns false when the list has no rows.
      */
     private boolean isAtTop()
	{		
		View topView=mListView.getChildAt(0);
		int firstVisiblePos = mListView.getFirstVisiblePosition();
		int lastVisiblePos = mListView.getLastVisiblePosition();
		if(topView!=null){
			int topPixs=topView.getTop();
			if (topPixs >= mListView.getTop()){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	private boolean isBottom = false;
 	private ListView mListView = null;
	/**
	 * onLayout places the list at (0, 0), so its getTop() is 0 and its getBottom() is its height,
	 * and the row tests work in the list's own coordinates. Each flag changes only when its row
	 * view exists.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if(mOnScrollListener != null)
		{
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		//isTop
		View topView=mListView.getChildAt(0);
		if(topView != null){
			int top = topView.getTop();
			if(top >= mListView.getTop()){
				isTop = true;
			}else{
				isTop = false;
			}
		}
		
		//isBottom
		View bottomView = mListView.getChildAt(visibleItemCount-1);
		int last = mListView.getLastVisiblePosition();
		if(bottomView != null){
			int bottom = bottomView.getBottom();
			if(bottom <= mListView.getBottom() && last == totalItemCount -1){
				isBottom = true;
			}else{
				isBottom = false;
			}
		}
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		logger.v("onScrollStateChanged state = "+scrollState);
		
	}
}
