/*
 * Task list reply in which each Task bundles PROP_COUNT props and one bonus, plus a global
 * special-activity flag and special task names. Prop extends ResultShowItem with an activation
 * flag and a second set of not-yet-active pictures, and is Parcelable so it can cross component
 * boundaries. A new Task has no null slots: its constructor fills every prop position, and the
 * field initializer creates an empty Bonus.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultTaskList extends Result
{
  /**
   * Sets the length of every Task's mProps array and the bound of the fill loop in its
   * constructor, so changing it changes both together.
   */
  private static final int PROP_COUNT = 3;

  private static final MyLogger logger = MyLogger.getLogger("ResultTaskList");
  
	public static class Prop extends ResultShowItem implements Parcelable
	{
		/**
		 * UNACTIVE and ACTIVE are static but not final, so any assignment elsewhere would change
		 * the default flag given to new Prop and Bonus objects.
		 */
		public static int UNACTIVE = 0;
		
		public static int ACTIVE = 1;
		
		public int mFlagActive = UNACTIVE;
		
		// 拖动之前的Picture
    public String mUnActivePhotoUrl = null;
    
    public String mUnActiveBigPhotoUrl = null;
      
    public Bitmap mUnActivePhoto = null;
    
    public Prop()
    {
      super();
    }
    
    /**
     * Reads in writeToParcel's order: id, name, description, the four URLs, bucks, flag, then both
     * bitmaps last. A mismatch between the two methods would put values into the wrong fields.
     */
    private Prop(Parcel in)
    {
      mID = in.readInt();
      mName = in.readString();
      mDescription = in.readString();
      mPhotoUrl = in.readString();
      mBigPhotoUrl = in.readString();
      mUnActivePhotoUrl = in.readString();
      mUnActiveBigPhotoUrl = in.readString();
      mBucks = in.readInt();
      mFlagActive = in.readInt();
      mPhoto = (Bitmap)in.readValue(null);
      mUnActivePhoto = (Bitmap)in.readValue(null);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

      @Override
      public Prop createFromParcel(Parcel source) {
        return new Prop(source);
      }

      @Override
      public Prop[] newArray(int size) {
        return new Prop[size];
      }
      
    };
    
    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(mID);
      dest.writeString(mName);
      dest.writeString(mDescription);
      dest.writeString(mPhotoUrl);
      dest.writeString(mBigPhotoUrl);
      dest.writeString(mUnActivePhotoUrl);
      dest.writeString(mUnActiveBigPhotoUrl);
      dest.writeInt(mBucks);
      dest.writeInt(mFlagActive);
      dest.writeValue(mPhoto);
      dest.writeValue(mUnActivePhoto);
    }
	}

	// 三个道具一个奖励
	public static class Task
	{
		public int mTaskID = -1;
		
		public String mName = "找优点";
		
		public boolean mIsSpecial = false;

		// 三个道具
		public Prop[] mProps = new Prop[PROP_COUNT];

		// 酷币
		public ResultBonusList.Bonus mBonus = new ResultBonusList.Bonus();

		public String mExpired = null;
		
		public Task()
		{
			// Replaces the null entries of the new array with empty Props, so callers can set
			// fields on mProps[0] through mProps[2] without null checks.
			for (int i = 0; i < PROP_COUNT; i++)
				mProps[i] = new Prop();
		}
	}

	public ArrayList<Task> mTaskList = new ArrayList<Task>();

	// 全局有没有正在特殊活动
	public boolean mHasSpecialTask = false;

	// 特殊任务的名字
  public String[] mSpecialTaskName = null;
}
