package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class HuduListView extends ListView
{
	private static final MyLogger logger = MyLogger.getLogger("HuduListView");
	private Bitmap mUpBound = null;
	private Bitmap mDownBound = null;
	private Bitmap mMiddArea = null;
	
	private Resources mR = null;

	public HuduListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mR = context.getResources();
		mUpBound = BitmapFactory.decodeResource(mR, R.drawable.hudushang);
		mDownBound = BitmapFactory.decodeResource(mR, R.drawable.huduxia);
		mMiddArea = BitmapFactory.decodeResource(mR, R.drawable.white);
		
		
		sPaint = new Paint();

		
	}
	private Paint sPaint;

	@Override
	protected void onDraw(Canvas canvas)
	{
		int viewH = getHeight();
		int viewW = getWidth();
		Rect srcRc = new Rect(0,0,mUpBound.getWidth(),mUpBound.getHeight());
		Rect upDesRec = new Rect(0,0,viewW,mUpBound.getHeight());
		canvas.drawBitmap(mUpBound, srcRc, upDesRec, sPaint);
		
		Rect downDesRec = new Rect(0,viewH-mDownBound.getHeight(),viewW,viewH);
		canvas.drawBitmap(mDownBound, srcRc, downDesRec, sPaint);
		
		Rect midsrcRc = new Rect(0,0,mMiddArea.getWidth(),mMiddArea.getHeight());
		Rect middesRc = new Rect(0,mUpBound.getHeight(),viewW,viewH-mDownBound.getHeight());
		canvas.drawBitmap(mMiddArea, midsrcRc, middesRc, sPaint);
		
		super.onDraw(canvas);
	}
	
	
	

}
