/*
 * Portrait reply that adds only the portrait string to the base result fields.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ResultPortrait extends Result
{
	public ResultPortrait()
	{
		super();
	}

	private static final MyLogger logger = MyLogger.getLogger("ResultPortrait");
	
	public String mPortrait = null;
}
