/*
 * Wraps content-provider access for the gift, bonus, user and message tables, and scopes rows to
 * the account held by the Person singleton. The add methods first query by the item id and insert
 * only when no row matches, so repeated server results do not create duplicates. The get methods
 * return open cursors that the caller must close. Because query swallows
 * UnsupportedOperationException and yields null, every caller has to check for a null cursor.
 */
package com.ixlevel.zhaoyoudian.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.provider.IxlevelDB;

public class DBOperator
{
  private static final MyLogger logger = MyLogger.getLogger("DBOperator");

  /**
   * Returns null when the context has no resolver or the provider throws
   * UnsupportedOperationException; any other exception still reaches the caller.
   */
  public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    Cursor c;
    c = null;
    try
    {      
      ContentResolver resolver = context.getContentResolver();      
      c = (resolver == null) ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    } catch (UnsupportedOperationException e)
    {
      // Ignore
    }
    return c;
  }

  /**
   * Does nothing when a row with this giftid already exists; the existence check matches on giftid
   * alone, without the account.
   */
  public static void addMyGift(Context context, ResultGiftList.Gift gift)
  {
    logger.v("addMyGift================");
    Cursor c = null;
    String columns[] = new String[] { "giftid" };
    String where = "giftid" + "=" + gift.mID;
    c = query(context, IxlevelDB.MyGiftTable.URI, columns, where, null, null);
    try
    {
      // A null cursor counts as not found, so the insert still goes ahead.
      if (c != null && c.getCount() > 0)
        return;
      ContentValues values = new ContentValues();
      values.put("giftid", gift.mID);
      values.put("name", gift.mName);
      values.put("msg", gift.mDescription);
      values.put("url", gift.mPhotoUrl);
      values.put("account", Person.getPersonInstance().mAcount);

      // The row id is taken from the second path segment of the returned Uri, e.g. segments
      // [table, "42"] give 42, and is only logged; a non-numeric segment makes Long.valueOf throw
      // NumberFormatException.
      Uri uri = context.getContentResolver().insert(IxlevelDB.MyGiftTable.URI, values);
      String uriString = uri.getPathSegments().get(1);
      long rowid = Long.valueOf(uriString);
      logger.v("addMyGift row id = " + rowid);
    } finally
    {
      if (c != null)
      {
        c.close();
      }
    }
  }
  
  /**
   * Returns the current account's gifts ordered by giftid; the cursor may be null, and the caller
   * must close it.
   */
  public static Cursor getMyGift(Context context)
  {
    Cursor c;
    
    String selection = "account" + "=?";
    String[] selectionArgs = new String[] { Person.getPersonInstance().mAcount };
    String[] columns = new String[] { 
        "giftid", 
        "name", 
        "msg",
        "url",
        "count",
        "account", 
      };
    c = query(context, IxlevelDB.MyGiftTable.URI, columns, selection, selectionArgs, "giftid");

    return c;
  }

  
  /**
   * Uses the same check-then-insert flow as addMyGift, keyed on bonusid in the bonus table; an
   * existing bonusid means nothing is written.
   */
  public static void addBonus(Context context, ResultBonusList.Bonus bonus)
  {
    logger.v("addBonus================");
    Cursor c = null;
    String columns[] = new String[] { "bonusid" };
    String where = "bonusid" + "=" + bonus.mID;
    c = query(context, IxlevelDB.MyBonusTable.URI, columns, where, null, null);
    try
    {
      if (c != null && c.getCount() > 0)
        return;
      ContentValues values = new ContentValues();
      values.put("bonusid", bonus.mID);
      values.put("name", bonus.mName);
      values.put("msg", bonus.mDescription);
      values.put("url", bonus.mPhotoUrl);
      values.put("account", Person.getPersonInstance().mAcount);

      Uri uri = context.getContentResolver().insert(IxlevelDB.MyBonusTable.URI, values);
      String uriString = uri.getPathSegments().get(1);
      long rowid = Long.valueOf(uriString);
      logger.v("addBonus row id = " + rowid);
    } finally
    {
      if (c != null)
      {
        c.close();
      }
    }
  }
  
  /**
   * Works like getMyGift but for bonuses, ordered by bonusid and without the count column.
   */
  public static Cursor getMyBonus(Context context)
  {
    Cursor c;
    
    String selection = "account" + "=?";
    String[] selectionArgs = new String[] { Person.getPersonInstance().mAcount };
    String[] columns = new String[] { 
        "bonusid", 
        "name", 
        "msg",
        "url",
        "account", 
      };
    c = query(context, IxlevelDB.MyBonusTable.URI, columns, selection, selectionArgs, "bonusid");

    return c;
  }

  /**
   * Has no filter, so it returns the account and password of every stored user, not just the
   * current one.
   */
  public static Cursor getAllAcount(Context context)
  {
    Cursor c;
    String selection = null;
    String[] selectionArgs = null;
    String[] columns = new String[] { "account", "passwd" };
    c = query(context, IxlevelDB.UserTable.URI, columns, selection, selectionArgs, null);
    return c;
  }

  /**
   * Inserts with no existence check, so calling it twice for one account sends two inserts.
   */
  public static void addUser(Context context, Person me)
  {
    logger.v("addUser================");
    ContentValues values = new ContentValues();
    values.put("account", me.mAcount);
    values.put("nickname", me.mProfile.mNickName);
    values.put("passwd", me.mPasswd);
    values.put("gender", me.mGendor);

    Uri uri = context.getContentResolver().insert(IxlevelDB.UserTable.URI, values);
    String uriString = uri.getPathSegments().get(1);
    long rowid = Long.valueOf(uriString);
    logger.v("addUser row id = " + rowid);

  }

  /**
   * Changes the password only on rows whose account equals the current Person's account, which is
   * bound as an argument.
   */
  public static void updateUser(Context context, String newpasswd)
  {
    logger.v("updateUser================");
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put("passwd", newpasswd);
    String where = "account" + "=?";
    resolver.update(IxlevelDB.UserTable.URI, values, where, new String[] { Person.getPersonInstance().mAcount });
  }

  /**
   * Loads every msgid already stored for this account into an array, then inserts each incoming
   * message whose id is not in it, marked unread with readed 0. For example, stored ids {3, 5} and
   * incoming 3, 4, 5 insert only message 4. The check is a linear scan, so its cost grows with
   * stored times incoming messages.
   */
  public static void addMsg(Context context, ResultMsgList msglist)
  {
    logger.v("addMsg================");
    Cursor c;
    int idarray[] = null;
    c = getMsgCursor2(context);
    // getMsgCursor2 returns null when the account has no messages, which leaves idarray null so
    // every incoming message is inserted.
    if (c != null && c.getCount() > 0)
    {
      idarray = new int[c.getCount()];
      final int idx = c.getColumnIndexOrThrow("msgid");
      // A fresh cursor sits before the first row, so moveToFirst must come before reading.
      c.moveToFirst();
      logger.v("addMsg exist msg counts = " + c.getCount());
      for (int i = 0; i < c.getCount(); i++)
      {
        idarray[i] = c.getInt(idx);
        c.moveToNext();
      }
      // The cursor is closed only in this branch because getMsgCursor2 already closes empty
      // cursors itself.
      c.close();
    }
    ContentResolver resolver = context.getContentResolver();
    // Read once, so all inserted rows share the account that was current when the call started.
    final String account = Person.getPersonInstance().mAcount;
    for (int i = 0; i < msglist.mMsgList.size(); i++)
    {
      ResultMsgList.Msg msg = msglist.mMsgList.get(i);
      boolean isMsgExist = false;
      if (idarray != null)
        for (int j = 0; j < idarray.length; j++)
        {
          if (idarray[j] == msg.mId)
          {
            isMsgExist = true;
            break;
          }
        }
      if (!isMsgExist)
      {
        ContentValues values = new ContentValues();
        values.put("msgid", msg.mId);
        values.put("name", msg.mName);
        values.put("description", msg.mDescription);
        values.put("readed", 0);
        values.put("account", account);
        Uri uri = resolver.insert(IxlevelDB.MsgTable.URI, values);
        String uriString = uri.getPathSegments().get(1);
        long rowid = Long.valueOf(uriString);
      }
    }
  }

  /**
   * Returns all columns of the current account's messages, or null when there are none; an empty
   * cursor is closed before returning null, so a non-null result always has rows.
   */
  public static Cursor getMsgCursor(Context context)
  {
    logger.v("getMsgCursor================");
    Cursor c = null;

    final String[] columns = new String[] { "_id", "name", "description", "msgid", "readed",
        "account" };

    final String selection = "account" + "=?";
    c = query(context, IxlevelDB.MsgTable.URI, columns, selection, new String[] { Person.getPersonInstance().mAcount }, null);

    if (c != null && c.getCount() > 0)
    {
      return c;
    }
    if (c != null)
      c.close();

    return null;
  }

  /**
   * Same as getMsgCursor but projects only msgid, for the duplicate check in addMsg.
   */
  public static Cursor getMsgCursor2(Context context)
  {
    logger.v("getMsgCursor2================");
    Cursor c = null;

    final String[] columns = new String[] { "msgid" };

    final String selection = "account" + "=?";
    c = query(context, IxlevelDB.MsgTable.URI, columns, selection, new String[] { Person.getPersonInstance().mAcount }, null);

    if (c != null && c.getCount() > 0)
    {
      return c;
    }
    if (c != null)
      c.close();

    return null;
  }

  /**
   * Sets readed to 1 for this message id within the current account only.
   */
  public static void updateMsg(final Context context, ResultMsgList.Msg msg)
  {
    logger.v("updateMsg================");
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put("readed", 1);
    String where = "msgid" + "=" + msg.mId + " and " + "account" + "=?";
    resolver.update(IxlevelDB.MsgTable.URI, values, where, new String[] { Person.getPersonInstance().mAcount });
  }

  /**
   * Deletes by message id and current account, so the same msgid stored under another account is
   * kept.
   */
  public static void deleteMsg(final Context context, ResultMsgList.Msg msg)
  {
    logger.v("deleteMsg================");
    ContentResolver resolver = context.getContentResolver();
    String where = "msgid" + "=" + msg.mId + " and " + "account" + "=?";
    resolver.delete(IxlevelDB.MsgTable.URI, where, new String[] { Person.getPersonInstance().mAcount });
  }

}
