package com.ixlevel.zhaoyoudian.network;

import android.graphics.Bitmap;

/**
 * A loaded photo.
 *
 */
public class Photo{

	/** the picture of the photo. */
	public Bitmap mBitmap = null;
	/** the url of the photo. */
	public String mUrl = null;
	/** the index of the picture. */
	public int mIndex;
}
