/*
 * Paged comment reply. Each Comment holds poster name, gender, avatar URL and bitmap, text, time
 * and an open flag. mNextPn gives the next page number (-1 when unset) and mTotal the overall
 * count.
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultCommentsList extends Result
{
	private static final MyLogger logger = MyLogger.getLogger("ResultCommentsList");
	
	public static class Comment
  {
    public int mID = -1;
    
    public String mPicUrl = null;
    
    public Bitmap mPhoto = null;
    
    public String mName = null;
    
    public String mText = null;
    
    public String mTime = null;
    
    public String mGender = null;
    
    public boolean mIsOpen = false;
  }

	public ArrayList<Comment> mCommentList = new ArrayList<Comment>();

	// next means subset's page number
	public int mNextPn = -1;

  public int mTotal = 0;
}
