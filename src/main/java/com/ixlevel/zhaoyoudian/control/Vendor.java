/*
 * Branch record used in lists and walk-in results. It holds an id, name, distance, coordinates,
 * grade, address and several promotional text fields, plus WalkIn and CheckIn reward details. It
 * implements Parcelable, but only id, name, distance, both coordinates and grade travel through a
 * Parcel; every other field is rebuilt with its default.
 */
package com.ixlevel.zhaoyoudian.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class Vendor implements Parcelable
{
	public static final int VALID = 1;
	
	public static final int INVALID = 0;
	
	private static final MyLogger logger = MyLogger.getLogger("Vendor");
	
	/**
	 * Reward details for entering a branch: mEffective and mBucks start at -1 and mType at 0,
	 * whereas CheckIn's mType starts at -1.
	 */
	public static class WalkIn
	{
		// 是否有酷币
		public int mEffective = -1;

		public int mType = 0;

		public int mBucks = -1;
	}

	public static class CheckIn
	{
		// 是否有酷币
		public int mEffective = -1;

		public int mType = -1;

		public int mBucks = -1;
	}

	// ID
	public int mID;

	// 分店名称
	public String mName = null;

	// distance
	public int mPosition = -1;

	public WalkIn mWalkIn = null;

	public CheckIn mCheckIn = null;

	public float mLongtidude = 0;

	public float mLatitude = 0;

	// 这个分店的评分
	public float mGrade = 0;

	public String mAddress = null;

	// 打折信息
	public String mDiscount = null;

	// 分类信息
	public String mCategory = null;

	// 分店的checkin奖励信息（-->打折信息）
	public String mCoupon = null;

	// 分店的walkin奖励信息（会员->打折）
	public String mCard = null;

	// 分店的walkin奖励信息（寻宝的，寻宝卡）
	public String mTreasure = null;

	public String mRecommendation = null;

	// 分店打折信息
	public String mPromotion = null;
	
	// 分店所属商场
	public String mShoppingmall = null;
	
	/**
	 * Starts INVALID (0) and is not parceled, so a branch passed through a Parcel always arrives
	 * INVALID.
	 */
	public int mValid = INVALID;

	public Vendor()
	{
	}
	
	/**
	 * Reads the six parceled values in writeToParcel's order: int, string, int and three floats.
	 * The strings, mWalkIn and mCheckIn come back null.
	 */
	public Vendor(Parcel in)
	{
		mID = in.readInt();
		mName = in.readString();
		mPosition = in.readInt();
		mLongtidude = in.readFloat();
		mLatitude = in.readFloat();
		mGrade = in.readFloat();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Vendor createFromParcel(Parcel source) {
			return new Vendor(source);
		}

		@Override
		public Vendor[] newArray(int size) {
			return new Vendor[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, name, distance, longitude, latitude and grade; the Parcel constructor must read
	 * them back in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mID);
		dest.writeString(mName);
		dest.writeInt(mPosition);
		dest.writeFloat(mLongtidude);
		dest.writeFloat(mLatitude);
		dest.writeFloat(mGrade);
	}

}
