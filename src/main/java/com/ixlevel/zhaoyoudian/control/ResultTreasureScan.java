/*
 * Reply to a treasure scan, carrying any prop or bonus won, a level-up task and a special task;
 * each stays null when absent.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ResultTreasureScan extends Result
{
  private static final MyLogger logger = MyLogger.getLogger("ResultTreasureScan");
  
  public ResultTaskList.Prop mCheckinProp = null;

  public ResultBonusList.Bonus mCheckinBonus = null;
  
  public ResultTaskList.Task mLevelUpTask = null;

  public ResultTaskList.Task mSpecialTask = null;
}
