/*
 * Base reply object that server responses are parsed into. It holds a result code (mRC, -1 until
 * set), a message, an activation flag, and optional payloads: the user profile, promotion
 * messages, one medal, bonus or gift, a check-in SSID and weibo share text. Subclasses add their
 * own list-shaped payloads on top of these.
 */
package com.ixlevel.zhaoyoudian.control;

import java.util.ArrayList;

public class Result
{
	// result code
	public int mRC = -1;

	public String mMsg = null;

	// 0:(No), 1:(yes)
	public int mActive = 0;

	public static class Profile
	{
		// 积分
		public int mScore = 0;
		// 级别
		public int mLevel = 0;
		// 级别百分比
		public int mPercent = 0;
		// 上次升级时的分数
		public int mLevelUp = 0;
		// 当前显示的用户经验值
		public int mExp = 0;
		// 下一级升级时的分数
		public int mNextLevelUp = 0;

		public String mNickName = null;
		public String mGender = null;

		public String mMobileNumber = "";
		public String mPortrait = null;
		
		// 是否绑定了微博
		public int mWeiBoBind = 0;
		// 是否用微博分享
		public int mWeiBoSetting = 2;
		// 微博名字
		public String mWeiBoName = null;
	}

	public Profile mProfile = null;

	// 与宝库信息并列的两个消息
	public ArrayList<String> mPromotionMsg = null;

	public ResultMedalList.Medal mActiveMedal = null;

	public ResultBonusList.Bonus mActiveBonus = null;

	// 兑奖的时候，返回兑奖的信息
	public ResultGiftList.Gift mExchangeGify = null;
	
	// 签到返回的SSID
	public String mSSID = null;

	// 分享weibo的信息
	public String mShareWeiBoMsg = null;
}
