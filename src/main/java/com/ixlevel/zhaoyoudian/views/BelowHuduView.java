/*
 * Paints the mirror image of the top-band button: a bottom bitmap at its own height along the
 * lower edge and a middle bitmap over everything above it, both stretched to the view's width.
 * Touches swap between normal and highlighted bitmap pairs, and a release calls the listener set
 * with setMyOnClickListener. setMidAndBelowResource lets callers replace the two images that are
 * currently painted.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.RelativeLayout;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class BelowHuduView extends RelativeLayout
{
	private static final MyLogger logger = MyLogger.getLogger("BelowHuduView");
	private Bitmap mDownBound = null;
	private Bitmap mMiddArea = null;
	
	private Bitmap Bimtmap_Down_Normal = null;
	private Bitmap Bimtmap_Down_HighLight = null;
	private Bitmap Bitmap_Mid_Normal = null;
	private Bitmap Bitmap_Mid_HighLight = null;
	
	private Resources mR = null;

	private OnClickListener mOnClickListener = null;
	

	public BelowHuduView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mR = context.getResources();
		// An OutOfMemoryError here is only printed, so any bitmap not yet decoded stays null.
		// Whenever either current bitmap is null, onDraw skips its own painting.
		try {
			Bimtmap_Down_Normal = BitmapFactory.decodeResource(mR, R.drawable.xiahudu);
			Bimtmap_Down_HighLight = BitmapFactory.decodeResource(mR, R.drawable.xiahuduhigh);
			Bitmap_Mid_Normal = BitmapFactory.decodeResource(mR, R.drawable.white);
			Bitmap_Mid_HighLight = BitmapFactory.decodeResource(mR, R.drawable.midhigh);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		

		mDownBound = Bimtmap_Down_Normal;
		mMiddArea =  Bitmap_Mid_Normal;
		
		sPaint = new Paint();

		setWillNotDraw(false);	
		
	}

	
	/**
	 * Consumes every event, so children never get touches. With a listener set, DOWN switches to
	 * the highlighted pair and UP, CANCEL or OUTSIDE switch back to the normal pair. Only UP fires
	 * onClick and plays the click sound.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(mOnClickListener != null){
			int action = ev.getAction();
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					logger.v("action down =========");
					mDownBound = Bimtmap_Down_HighLight;
					mMiddArea = Bitmap_Mid_HighLight;
					
					invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					logger.v("action up ============");
					mDownBound = Bimtmap_Down_Normal;
					mMiddArea = Bitmap_Mid_Normal;
					invalidate();
					if(action == MotionEvent.ACTION_UP && mOnClickListener != null){
						
						mOnClickListener.onClick(this);		
						playSoundEffect(SoundEffectConstants.CLICK);
					}
					break;
				}
				default:
					break;
			}
		}
		return true;
	}
	
	public void setMyOnClickListener(OnClickListener l)
	{
		mOnClickListener = l;
	}
	private Paint sPaint;
	
	/**
	 * Replaces only the bitmaps being painted, not the normal and highlighted set, so the next
	 * touch brings the default images back. The new images show on the next draw, which this
	 * method does not request. An OutOfMemoryError can leave only the middle image replaced.
	 */
	public void setMidAndBelowResource(int midid, int belowid)
	{
		try {
			mMiddArea = BitmapFactory.decodeResource(mR, midid);
			mDownBound = BitmapFactory.decodeResource(mR, belowid);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int viewH = getHeight();
		int viewW = getWidth();
		// Both bitmaps are needed because the middle rectangle ends where the bottom band begins.
		if(mDownBound != null && mMiddArea != null)
		{
			Rect srcRc = new Rect(0,0,mDownBound.getWidth(),mDownBound.getHeight());
			// For example, a view height of 120 with a 20 px tall bottom bitmap puts the bottom
			// band at y 100..120 and the middle at 0..100.
			Rect downDesRec = new Rect(0,viewH-mDownBound.getHeight(),viewW,viewH);
			canvas.drawBitmap(mDownBound, srcRc, downDesRec, sPaint);
			
			Rect upsrcRc = new Rect(0,0,mMiddArea.getWidth(),mMiddArea.getHeight());
			Rect updesRc = new Rect(0,0,viewW,viewH-mDownBound.getHeight());
			canvas.drawBitmap(mMiddArea, upsrcRc, updesRc, sPaint);
		}
		

		
		super.onDraw(canvas);
	}
	
	
	

}
