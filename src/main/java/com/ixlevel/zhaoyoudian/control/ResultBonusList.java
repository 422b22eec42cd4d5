/*
 * Reply holding a list of bonuses, with the Bonus item type. Bonus extends ResultShowItem with an
 * activation flag, use date, notes and an extra picture URL, and is Parcelable so it can be passed
 * between Android components. getBonusIds flattens the list into an id array.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultBonusList extends Result
{
	private static final MyLogger logger = MyLogger.getLogger("ResultBonusList");
	public ArrayList<Bonus> mBonusList = new ArrayList<Bonus>();
	
	public static class Bonus extends ResultShowItem implements Parcelable
	{
    
    /**
     * Reads Prop.UNACTIVE at construction; that field is static but not final.
     */
    public int mFlagActive = ResultTaskList.Prop.UNACTIVE;
    
    public String mUseDate = null;
    
    public String mNotes = null;
    
    public String mExtraPicUrl = null;
    
    public Bonus()
    {
      super();
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other shifts every later field. mUseDate, mNotes and mExtraPicUrl are not parceled and
     * come back null.
     */
    private Bonus(Parcel in)
    {
      mID = in.readInt();
      mName = in.readString();
      mDescription = in.readString();
      mPhotoUrl = in.readString();
      mBigPhotoUrl = in.readString();
      mBucks = in.readInt();
      mFlagActive = in.readInt();
      // The bitmap goes last and is restored from the value written by writeValue.
      mPhoto = (Bitmap)in.readValue(null);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

      @Override
      public Bonus createFromParcel(Parcel source) {
        return new Bonus(source);
      }

      @Override
      public Bonus[] newArray(int size) {
        return new Bonus[size];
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
      dest.writeInt(mBucks);
      dest.writeInt(mFlagActive);
      dest.writeValue(mPhoto);
    }
	}
	
	/**
	 * Keeps list order, and an empty list gives an empty array; for example, bonuses with ids 7
	 * and 9 give {7, 9}.
	 */
	public int[] getBonusIds()
	{
		int[] ids = new int[mBonusList.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = mBonusList.get(i).mID;
		}
		
		return ids;

	}
}
