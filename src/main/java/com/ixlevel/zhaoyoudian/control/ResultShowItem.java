/*
 * Common fields shared by displayable reward items: id, name, description, small and big picture
 * URLs, a bitmap and bucks. Both id and bucks start at INVALID (-1).
 */
package com.ixlevel.zhaoyoudian.control;

import android.graphics.Bitmap;

public class ResultShowItem
{
  public static final int INVALID = -1;
  
  public int mID = INVALID;
  
  public String mPhotoUrl = null;
  
  public Bitmap mPhoto = null;
  
  public String mName = null;
  
  public String mDescription = null;
 
  public int mBucks = INVALID;
  
  public String mBigPhotoUrl = null;
}
