/*
 * Message list reply. Each Msg carries an account, an id (-1 when unset), a type name, text and a
 * read flag, which starts at 0 (equal to UNREAD), with READ as 1.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultMsgList extends Result
{
	public static class Msg
	{
		public static final int UNREAD = 0;

		public static final int READ = 1;

		public String mAccount = null;

		public int mId = -1;

		// 消息的类型，私信，大赛的公告等等
		public String mName = null;

		// 消息的内容文字
		public String mDescription = null;

		// 读/未读
		public int mReaded = 0;

	}

	public ArrayList<Msg> mMsgList = new ArrayList<Msg>();

	private static final MyLogger logger = MyLogger.getLogger("ResultMsgList");
}
