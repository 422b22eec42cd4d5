/*
 * Holds one shared record of the current user: account and password, gender, activity and login
 * status, the profile taken from server results, and two saved coordinate pairs. The private
 * constructor and getPersonInstance keep a single lazily created instance. release resets the two
 * status fields.
 */
package com.ixlevel.zhaoyoudian.control;

// 只有一个个人对象，无论是否处于活动状态
public class Person
{
	public static final int ACTIVE_NOT = 0;
	public static final int ACTIVE_OK = 1;
	public static final int ACTIVE_ING = 2;
	
	public static final int LOGIN = 0;
	public static final int LOGOUT = 1;

	public static final int UNBIND = 0;
	public static final int BINDED = 1;
	
	// 这三个是用户设置的通知结伴的类型
	public static final int ALWAYSNOTICE = 0;
	public static final int AUTOSHARE = 1;
	public static final int NOTNOTICEANDSHARE = 2;

	private static Person mPerson = null;

  	// user 
	public String mAcount = null;
	public String mPasswd = null;

	public String mGendor = "m";
	public int mActiveStatus = ACTIVE_NOT;
	public int mLoginStatus = LOGOUT;

	public Result.Profile mProfile = null;

	// 上次正常定位坐标
	public double mLastLongitude  = 0.0;
	public double mLastLatitude = 0.0;
	
	// 例外坐标
	public double mExLongitude = 0.0;
	public double mExLatitude = 0.0;

	private Person()
	{
		mProfile = new Result.Profile();
	}

	/**
	 * Builds the instance on the first call and returns that same object afterwards; the check has
	 * no synchronization.
	 */
	public static Person getPersonInstance()
	{
		if (null == mPerson)
		{
			mPerson = new Person();
		}
		return mPerson;
	}

	/**
	 * Account, password, profile and both coordinate pairs are left as they are.
	 */
	public void release()
	{
		mActiveStatus = ACTIVE_NOT;
		mLoginStatus = LOGOUT;
	}
}
