/*
 * Image view that shows one of two bitmaps decoded from resources, one for the active state and
 * one for the inactive state; setResource loads both and setStatus picks which is displayed.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class TabImageView extends ImageView {
	private static final MyLogger logger = MyLogger.getLogger("TabImageView");
	Paint mPaint = null;
	Context mContext = null;
	/**
	 * Starts inactive and is kept so setResource can reapply the current state once new bitmaps
	 * are loaded.
	 */
	int mStatus = STATUS_UNACTIVE;
	Bitmap mActiveBit = null;
	Bitmap mUnActiveBit = null;
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_UNACTIVE = 1;
	public TabImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public void setResource(int activeid, int unactiveid)
	{
		mActiveBit = BitmapFactory.decodeResource(mContext.getResources(), activeid);
		mUnActiveBit = BitmapFactory.decodeResource(mContext.getResources(), unactiveid);
		setStatus(mStatus);
	}
	public void setStatus(int type)
	{
		mStatus = type;
		switch (mStatus) {
		case STATUS_ACTIVE:
			setImageBitmap(mActiveBit);
			break;
		case STATUS_UNACTIVE:
			setImageBitmap(mUnActiveBit);
			break;
		// Any other status value is stored but leaves the displayed image as it was.
		default:
			break;
		}
	}

}
