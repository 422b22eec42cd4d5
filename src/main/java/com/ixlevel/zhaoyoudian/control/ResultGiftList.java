/*
 * Reply holding a list of gifts, with the Gift item type. Gift extends ResultShowItem with a
 * redeem message and use date, and is Parcelable so it can be passed between Android components.
 * getGiftIds flattens the list into an id array and logs each id.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultGiftList extends Result
{
  private static final MyLogger logger = MyLogger.getLogger("ResultGiftList");
  
  public ArrayList<Gift> mGiftList = new ArrayList<Gift>();

  public static class Gift extends ResultShowItem implements Parcelable
  {
    public String mRedeem_msg = "";

    public String mUseDate = "";
    
    public Gift()
    {
      super();
    }
    
    /**
     * Reads in writeToParcel's order: id, name, description, photo URL, bucks, then the bitmap.
     * Unlike Bonus, no big photo URL is parceled. mRedeem_msg and mUseDate are not read, so their
     * field initializers leave them as empty strings, not null.
     */
    private Gift(Parcel in)
    {
      mID = in.readInt();
      mName = in.readString();
      mDescription = in.readString();
      mPhotoUrl = in.readString();
      mBucks = in.readInt();
      mPhoto = (Bitmap)in.readValue(null);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

      @Override
      public Gift createFromParcel(Parcel source) {
        return new Gift(source);
      }

      @Override
      public Gift[] newArray(int size) {
        return new Gift[size];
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
      dest.writeValue(mPhoto);
    }

    
  }

  /**
   * Keeps list order; for example, gifts with ids 3 and 5 give {3, 5} and two verbose log lines.
   * An empty list gives an empty array and no log output.
   */
  public int[] getGiftIds()
  {
    int[] ids = new int[mGiftList.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = mGiftList.get(i).mID;
      logger.v("ResultGiftList id["+i+"]= "+ids[i]);
    }
    
    return ids;

  }
}
