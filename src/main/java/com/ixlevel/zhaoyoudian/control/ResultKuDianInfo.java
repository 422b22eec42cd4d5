/*
 * Walk-in reply for a branch. It holds the bucks granted (-1 means none), the branch as a Vendor,
 * medals, bonuses, a task and offers, and its own walk-in result code, which starts at -1 apart
 * from the inherited mRC.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.ArrayList;

public class ResultKuDianInfo extends Result
{
  private static final MyLogger logger = MyLogger.getLogger("ResultKuDianInfo");

  // -1 代表没有酷币
  public int mWalkInBucks = -1;
  
  public Vendor mWalkinVendor = null;
  
  public ArrayList<ResultMedalList.Medal> mWalkinMedals = null;
  
  public ArrayList<ResultBonusList.Bonus> mWalkinBonuss = null;
  
  public ResultTaskList.Task mWalkTask = null;
  
  public ArrayList<ResultOfferList.Offer> mOfferList = null;
  
  public int mWalkinRC = -1;
}
