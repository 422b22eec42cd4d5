/*
 * Wraps a ListView, which must be its second child, in a vertical LinearLayout that can be pulled
 * down while the list shows its first row or up while it shows its last. Acting as the list's
 * scroll listener, it records the top and bottom flags and passes each onScroll on to the caller.
 * onInterceptTouchEvent takes over a qualifying drag, and onTouchEvent scrolls the layout by half
 * the finger's movement. On release, a layout pass scrolls it back. An OnMoveListener hears when a
 * pull from the top starts and ends.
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

public class DropFreshListViewWrapper extends LinearLayout implements AbsListView.OnScrollListener
{
	
	private static final MyLogger logger = MyLogger.getLogger("DropFreshListViewWrapper");
	Context mContext = null;
	int mPage = 0;
	public DropFreshListViewWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
	}
	
	private AbsListView.OnScrollListener mOnScrollListener = null;
	public void setOnScrollListener(AbsListView.OnScrollListener l)
	{
		mOnScrollListener = l;
	}

	/**
	 * Start fires when a downward drag from the top is taken over. Finish fires on release after a
	 * net downward pull while the list is still at its top.
	 */
	public interface OnMoveListener
	{
		public void onStartMoveFromTop();
		public void onFinishMoveFromTop();
	}
	private OnMoveListener mOnMoveListener = null;
	public void  setOnMoveListener(OnMoveListener l)
	{
		mOnMoveListener = l;
	}
	
	/**
	 * The list is looked up once, on the first layout. Every layout, including the one requested
	 * on release, resets the drag offset with scrollTo(0, 0).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		logger.v(" "+l+" "+t+" "+r+" "+b+" "+changed);
		if(mListView == null){
			mListView = (ListView)getChildAt(1);
			mListView.setOnScrollListener(this);
		}
		scrollTo(0, 0);
	}
	
	float SPAN = 20;
	float lasty;
	
	boolean isDragVer = false;
	/**
	 * Each MOVE scrolls by minus half the truncated step. For example, a 30 px step down gives
	 * scrollBy(0, -15), which moves the content 15 px down, and adds 15 to totaly.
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
	 * lasty is not updated on MOVE here, so dely is the distance from the DOWN point. Down at 100
	 * and a move to 125 gives 25 > 20, so the gesture is taken when the list is at its top.
	 * isDragVer keeps later MOVEs intercepted until onTouchEvent sees UP.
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
        		if(mOnMoveListener != null) {
        			mOnMoveListener.onStartMoveFromTop();
        		}
        		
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
      * The requestLayout leads to onLayout, whose scrollTo(0, 0) returns the content to rest.
      */
     void onActionUp(float delty) {
    	int fy = Math.abs((int)delty);
    	scrollBy(-fy, 0);
    	requestLayout();
    	
    	if(isTop && delty > 0 &&  mOnMoveListener != null){
    		mOnMoveListener.onFinishMoveFromTop();
    	}
 	}
     
     
     	/**
     	 * moveRight and moveLeft step mPage by one and clamp it. For example, with 3 children and
     	 * mPage 2, moveLeft reaches 3 and is clamped back to 2.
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
	 * Each flag changes only when its row view exists, so an empty list keeps the last values.
	 * isTop needs the first visible row's top at 0 or below in the list's coordinates.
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
			logger.v("topView is not null top = "+top+" listview top = "+mListView.getTop());
			if(top >= 0){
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
			// isBottom needs the last adapter item visible and its bottom not below the list's
			// bottom edge, both in the list's own coordinates.
			if(bottom <= mListView.getHeight() && last == totalItemCount -1){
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
