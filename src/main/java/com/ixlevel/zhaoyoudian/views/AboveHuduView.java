/*
 * Paints a two-part background behind a RelativeLayout's children and makes the whole view behave
 * as one button. The top band is a bitmap stretched to the view's width at its own height, and a
 * middle bitmap is stretched over the rest. The constructor decodes a normal and a highlighted
 * version of each part. dispatchTouchEvent swaps the pair that onDraw paints as a finger goes down
 * and up, and fires the listener from setMyOnClickListener on release.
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

public class AboveHuduView extends RelativeLayout
{
	private static final MyLogger logger = MyLogger.getLogger("AddressTextView");
	/**
	 * mUpBound and mMiddArea are the bitmaps onDraw paints right now, and they are only ever set
	 * to one of the four decoded bitmaps below.
	 */
	private Bitmap mUpBound = null;
	private Bitmap mMiddArea = null;
	
	private Bitmap Bimtmap_Up_Normal = null;
	private Bitmap Bimtmap_Up_HighLight = null;
	private Bitmap Bitmap_Mid_Normal = null;
	private Bitmap Bitmap_Mid_HighLight = null;
	
	private Resources mR = null;

	private OnClickListener mOnClickListener = null;
	public AboveHuduView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mR = context.getResources();
		Bimtmap_Up_Normal = BitmapFactory.decodeResource(mR, R.drawable.shanghudu);
		Bimtmap_Up_HighLight = BitmapFactory.decodeResource(mR, R.drawable.shanghuduhigh);
		Bitmap_Mid_Normal = BitmapFactory.decodeResource(mR, R.drawable.white);
		Bitmap_Mid_HighLight = BitmapFactory.decodeResource(mR, R.drawable.midhigh);
		
		mUpBound = this.Bimtmap_Up_Normal;
		mMiddArea =  this.Bitmap_Mid_Normal;
		sPaint = new Paint();

		// ViewGroups skip onDraw by default, so without this the bands would never be painted.
		setWillNotDraw(false);	
		
	}
	
	/**
	 * The view highlights on touch and reports clicks only while a listener is set.
	 */
	public void setMyOnClickListener(OnClickListener l)
	{
		mOnClickListener = l;
	}
	
	/**
	 * Returns true on every event, with or without a listener, so this view consumes the whole
	 * gesture and its children never receive touches. DOWN shows the highlighted pair, and UP,
	 * CANCEL and OUTSIDE restore the normal pair. Only UP counts as a click, and it is followed by
	 * the system click sound.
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
					mUpBound = Bimtmap_Up_HighLight;
					mMiddArea = this.Bitmap_Mid_HighLight;

					invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					logger.v("action up ============");
					mUpBound = Bimtmap_Up_Normal;
					mMiddArea = this.Bitmap_Mid_Normal;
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

	
	
	private Paint sPaint;
	


	/**
	 * For example, a 480×200 view with a 30 px tall top bitmap gets the top band at y 0..30 and
	 * the middle at 30..200. Children are drawn after onDraw, so they sit above both bands.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		int viewH = getHeight();
		int viewW = getWidth();
		Rect srcRc = new Rect(0,0,mUpBound.getWidth(),mUpBound.getHeight());
		Rect upDesRec = new Rect(0,0,viewW,mUpBound.getHeight());
		canvas.drawBitmap(mUpBound, srcRc, upDesRec, sPaint);
		
		Rect midsrcRc = new Rect(0,0,mMiddArea.getWidth(),mMiddArea.getHeight());
		Rect middesRc = new Rect(0,mUpBound.getHeight(),viewW,viewH);
		canvas.drawBitmap(mMiddArea, midsrcRc, middesRc, sPaint);
		
		super.onDraw(canvas);
	}
	
	
	

}
