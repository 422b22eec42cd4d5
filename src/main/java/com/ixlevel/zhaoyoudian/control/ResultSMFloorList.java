/*
 * Floor list reply. Each Floor has a name, a value, a POI count (-1 when unset) and a ground flag
 * that defaults to DI_SHANG (1), with DI_XIA (0) as the other value.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultSMFloorList extends Result
{
	private static final MyLogger logger = MyLogger.getLogger("ResultSMFloorList");

	public static class Floor
	{
		public String mName = null;

		public String mValue = null;

		// the number of this floor's poi's
		public int mPoiNum = -1;

		public int mOverGround = DI_SHANG;

	}

	public static final int DI_XIA = 0;

	public static final int DI_SHANG = 1;

	public ArrayList<Floor> mFloorList = new ArrayList<Floor>();
}
