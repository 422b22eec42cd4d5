/*
 * Treasure list reply with a flag saying whether the user has entered the treasure store
 * (NOT_WALKINED 0, WALKINED 1). Each Treasure extends ResultShowItem with a barcode, a scan type,
 * a branch name, a reward type (-1 invalid) and a display flag. It is Parcelable so it can be
 * passed between components.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultTreasureList extends Result
{
  private static final MyLogger logger = MyLogger.getLogger("ResultTreasureList");
  
  public static final int NOT_WALKINED = 0;
  
  public static final int WALKINED = 1;

  public static class Treasure extends ResultShowItem implements Parcelable
  {
    /**
     * The scan type defaults to SCAN_TYPE_SUISHOU (1); SCAN_TYPE_DAODIAN (2) is the other defined
     * value.
     */
    public static final int SCAN_TYPE_SUISHOU = 1;
    
    public static final int SCAN_TYPE_DAODIAN = 2;
    
    public String mBarcode = null;
    
    public int mScanType = SCAN_TYPE_SUISHOU;
    
    // 分店名称
    public String mVenderName = null;
    
    // 凭证类型，-1 表示无效
    public int mRewardType = -1;
    
    // 是否可以展示
    public static final int EFFECTIVE = 1;
    
    public static final int UNEFFECTIVE = 0;
    
    /**
     * Starts as EFFECTIVE (1), so a treasure is shown unless the reply sets UNEFFECTIVE (0).
     */
    public int mEffective = EFFECTIVE;
    
    public Treasure()
    {
      super();
    }
    
    /**
     * Reads in writeToParcel's order, where the bitmap sits in the middle: id, name, description,
     * photo URL, bucks, scan type, bitmap, branch name, reward type, effective flag. mBarcode and
     * mBigPhotoUrl are not parceled and come back null.
     */
    private Treasure(Parcel in)
    {
      mID = in.readInt();
      mName = in.readString();
      mDescription = in.readString();
      mPhotoUrl = in.readString();
      mBucks = in.readInt();
      mScanType = in.readInt();
      mPhoto = (Bitmap)in.readValue(null);
      mVenderName = in.readString();
      mRewardType = in.readInt();
      mEffective = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

      @Override
      public Treasure createFromParcel(Parcel source) {
        return new Treasure(source);
      }

      @Override
      public Treasure[] newArray(int size) {
        return new Treasure[size];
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
      dest.writeInt(mBucks);
      dest.writeInt(mScanType);
      dest.writeValue(mPhoto);
      dest.writeString(mVenderName);
      dest.writeInt(mRewardType);
      dest.writeInt(mEffective);
    }
  }
  
  // 用户是否进过宝库
  public int mWalkined = NOT_WALKINED;
  
  public ArrayList<Treasure> mTreasureList =
      new ArrayList<Treasure>();
}
