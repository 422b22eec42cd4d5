/*
 * Content URIs and column names that clients use to reach the five tables of IxlevelDBProvider.
 * Each nested class pairs one table URI under the authority com.ixlevel.provider with that table's
 * column names, and BaseColumns adds the _id key that every create statement declares.
 */
package com.ixlevel.zhaoyoudian.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs and column names for the provider's tables. Each URI path must equal a table name
 * registered in IxlevelDBProvider's matcher.
 */
public class IxlevelDB {

	/**
	 * Each column value must equal a name in the provider's create statement for this table, since
	 * SQLite rejects unknown column names in queries and inserts.
	 */
	public static class MyBonusTable implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.ixlevel.provider/tabmybonus");
		public static final String _BID = "bonusid";
		public static final String _NAME = "name";
		public static final String _MSG = "msg";
		public static final String _URL = "url";
		public static final String _ACCOUNT = "account";
	}

	public static class MyGiftTable implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.ixlevel.provider/tabmygift");
		public static final String _GID = "giftid";
		public static final String _NAME = "name";
		public static final String _MSG = "msg";
		public static final String _URL = "url";
		/**
		 * This field hides the _COUNT inherited from BaseColumns, so MyGiftTable._COUNT names the
		 * stored "count" column.
		 */
		public static final String _COUNT = "count";
		public static final String _ACCOUNT = "account";
	}

	// Records: users records, 
	public static class UserTable implements BaseColumns {
		/**
		 * The provider returns this URI with the new row id appended after an insert, for example
		 * .../tabusers/3 for row 3.
		 */
		public static final Uri URI = Uri.parse("content://com.ixlevel.provider/tabusers");
		public static final String _ACCOUNT = "account";
		public static final String _PASSWD = "passwd";
		public static final String _NICKNAME = "nickname";
		public static final String _PHOTOONLINE = "photoonline";
		public static final String _PHOTOLOCAL = "photolocal";
		/**
		 * Gender is stored in an integer column, so values put under this key are kept as numbers.
		 */
		public static final String _GENDER = "gender";
	}
	
	// Records: task of users, 
	public static class TaskTable implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.ixlevel.provider/tabtask");
		public static final String _TID = "taskid";
		public static final String _PROP1 = "prop1";
		public static final String _PROP2 = "prop2";
		public static final String _PROP3 = "prop3";
		public static final String _BID = "bonusid";
	}
	
	// Records of msg, 
	public static class MsgTable implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.ixlevel.provider/tabmsg");
		public static final String _MSGID = "msgid";
		public static final String _NAME = "name";
		public static final String _DESCRIPTION = "description";
		/**
		 * Read state is kept in an integer column of the message table.
		 */
		public static final String _READED = "readed";
		public static final String _ACCOUNT = "account";
	}
}
