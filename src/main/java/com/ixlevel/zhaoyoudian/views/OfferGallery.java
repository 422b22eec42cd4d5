/*
 * Replaces each fling's horizontal speed with a fixed 300 in the gesture's direction, so flings
 * scroll the gallery by a similar amount; vertical speed passes to Gallery unchanged.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class OfferGallery extends Gallery {

	private static final MyLogger logger = MyLogger.getLogger("OfferGallery");
	private static final int velocity = 300;
	
	public OfferGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float lastX = e1.getX();
		float currentX = e2.getX();
		float resultVelocity = 0;
		// fling with a fixed speed in the direction of the gesture
		if(velocityX > 0)
		{
			resultVelocity = velocity;
		}
		else
		{
			resultVelocity = -velocity;
		}
		return super.onFling(e1, e2, resultVelocity, velocityY);
	}
}
