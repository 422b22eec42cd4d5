/*
 * Paints a TextView's background itself from two bitmaps, and the superclass draws the text over
 * them. The first is a bottom band at its own height along the lower edge, stretched to full
 * width. The second is a middle image stretched over everything above it.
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
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class BelowTextView extends TextView
{
	private static final MyLogger logger = MyLogger.getLogger("BelowTextView");
	private Bitmap mDownBound = null;
	private Bitmap mMiddArea = null;
	
	private Resources mR = null;

	public BelowTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mR = context.getResources();
		mDownBound = BitmapFactory.decodeResource(mR, R.drawable.xiahudu);
		mMiddArea = BitmapFactory.decodeResource(mR, R.drawable.white);
		
		
		sPaint = new Paint();

		
	}
	private Paint sPaint;
	
	/**
	 * Swaps both images, which show on the next draw. Both must decode to non-null bitmaps,
	 * because onDraw reads their sizes directly.
	 */
	public void setMidAndBelowResource(int midid, int belowid)
	{
		mMiddArea = BitmapFactory.decodeResource(mR, midid);
		mDownBound = BitmapFactory.decodeResource(mR, belowid);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int viewH = getHeight();
		int viewW = getWidth();
		Rect srcRc = new Rect(0,0,mDownBound.getWidth(),mDownBound.getHeight());
		// For example, height 60 with a 15 px tall bottom bitmap puts the band at y 45..60 and the
		// middle image at 0..45.
		Rect downDesRec = new Rect(0,viewH-mDownBound.getHeight(),viewW,viewH);
		canvas.drawBitmap(mDownBound, srcRc, downDesRec, sPaint);
		
		Rect upsrcRc = new Rect(0,0,mMiddArea.getWidth(),mMiddArea.getHeight());
		Rect updesRc = new Rect(0,0,viewW,viewH-mDownBound.getHeight());
		canvas.drawBitmap(mMiddArea, upsrcRc, updesRc, sPaint);
		
		// Runs last so the text lands on top of the painted bands.
		super.onDraw(canvas);
	}
	
	
	

}
