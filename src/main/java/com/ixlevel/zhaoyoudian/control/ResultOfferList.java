/*
 * Offer list reply for a branch. It holds the offers, a HAS/HASNOT flag telling the screen whether
 * to show scan-generated offers, and the branch logo URL. addOffer prepends offers to the list.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultOfferList extends Result
{
	private static final MyLogger logger = MyLogger.getLogger("ResultOfferList");

	public static final int HAS = 1;
	
	public static final int HASNOT = 0;

	public static class Offer extends ResultShowItem
	{
		public String mEndTime = null;

		// 优惠类型
		public int mType = -1;

		public String mStartTime = null;

		// 其他信息
		public String mExtra = null;

		public String mPhone = null;

		public String mAddress = null;

		public String mComments = null;

		// 推荐菜
		public String mRecommendation = null;

		// 营业时间
		public String mShopHour = null;

		// 交通信息
		public String mTrafic = null;

		// 分店评分
		public float mGrade = 0;

		public String mPercapia = null;

		// 评论数
		public int mCommentsCount = 0;

	}

	public ArrayList<Offer> mOfferList = new ArrayList<Offer>();

	// 告诉界面要不要显示扫码生成的优惠
	public int bHasScan = HASNOT;

	// 分店LOGO URL
	public String mLogoUrl = null;

	// 把给出的优惠逐个插到列表最前面
	public void addOffer(ArrayList<Offer> offerlist)
	{
		// Each item goes to index 0, so the incoming order is reversed: current [C] plus [A, B]
		// becomes [B, A, C]. A null argument throws NullPointerException at size().
		for (int i = 0; i < offerlist.size(); i++)
		{
			Offer offer = offerlist.get(i);
			mOfferList.add(0, offer);
		}
		
	}

}
