/*
 * Paged branch search reply. It holds the vendors, a location string, the next page number (-1
 * when unset), a flag for no result within the radius, the extended radius, and an addedspace
 * marker.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultVendorList extends Result
{
	private static final MyLogger logger = MyLogger
			.getLogger("ResultLocateByCellIdOK");

	public ArrayList<Vendor> mVendorList = new ArrayList<Vendor>();

	public String mLocation = null;

	// next means subset's page number
	public int mNextPn = -1;

	// 没有在一定半径内找到
	public int mFailed = 0;

	// 扩充的半径
	public int mExtendRadius = 0;

	public boolean addedspace = false;
}
