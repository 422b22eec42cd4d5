/*
 * Check-in reply carrying the branch id (-1 when unset), any prop, medal, bonus or level-up task
 * won, and the bucks awarded, where 0 means none.
 */
package com.ixlevel.zhaoyoudian.control;

import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ResultCheckIn extends Result
{
  // 分店ID
  public int mCheckinVendorID = -1;

  public ResultTaskList.Prop mCheckinProp = null;

  public ResultMedalList.Medal mCheckinMedal = null;

  public ResultBonusList.Bonus mCheckinBonus = null;
  
  public ResultTaskList.Task mLevelUpTask = null;

  // 签到奖励的酷币，0表示没有
  public int mBucks = 0;

  private static final MyLogger logger = MyLogger.getLogger("ResultCheckIn");
}
