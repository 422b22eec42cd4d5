/*
 * Paged reply of lightweight branch entries, each with a name, an address, a distance in mPosition
 * (-1 when unset) and float coordinates. mNextPn holds the next page number, -1 when unset.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultSimpleVendorList extends Result
{
	private static final MyLogger logger = MyLogger
			.getLogger("ResultSimpleVendorList");

	public static class SimpleVendor
	{
		// 名称
		public String mName = null;

		public String mAddress = null;

		// distance
		public int mPosition = -1;
		
		public float mLongtidude = 0;

		public float mLatitude = 0;

	}

	public ArrayList<SimpleVendor> mVendorList = new ArrayList<SimpleVendor>();

	// next means subset's page number
	public int mNextPn = -1;

}
