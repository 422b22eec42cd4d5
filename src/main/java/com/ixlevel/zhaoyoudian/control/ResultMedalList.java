/*
 * Medal list reply. Medal adds nothing to ResultShowItem, so a medal carries only the shared id,
 * name, text, pictures and bucks.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultMedalList extends Result
{
	private static final MyLogger logger = MyLogger.getLogger("ResultMedalList");
	
	public static class Medal extends ResultShowItem
	{
	}

	public ArrayList<Medal> mMedalList = 
	      new ArrayList<Medal>();
}
