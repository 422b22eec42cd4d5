/*
 * Fan list reply in which each Fans entry has an id (-1 when unset), a name, a message, an avatar
 * URL and bitmap, and a string-valued fan flag.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultFansList extends Result
{
	public static class Fans
	{
		public int mFansID = -1;

		public String mName = null;

		public String mMsg = null;

		public String mPicUrl = null;

		public Bitmap mPhoto = null;

		public String mIsFans = null;

	}

	public ArrayList<Fans> mFansList = new ArrayList<Fans>();

	private static final MyLogger logger = MyLogger
			.getLogger("ResultFansList");

}
