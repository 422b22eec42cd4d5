/*
 * Serves the app's local data through a content provider over one SQLite database. Each of the
 * five table URIs is mapped by sUriMatcher to a code, and query, insert, update and delete switch
 * on that code to pick the table name. The database is opened lazily through DatabaseHelper on the
 * first call that needs it, which creates the tables then. Every write calls notifyChange, and
 * query registers returned cursors on the request URI, so open cursors hear about later writes.
 */
package com.ixlevel.zhaoyoudian.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ixlevel.zhaoyoudian.util.MyLogger;

/**
 * Provider for authority com.ixlevel.provider. All five tables live in one SQLite file, and each URI
 * addresses a whole table; paths with a row id appended are not matched.
 */
public class IxlevelDBProvider extends ContentProvider {

	private static final MyLogger logger = MyLogger
			.getLogger(IxlevelDBProvider.class.getSimpleName());

	/**
	 * Creates all five tables on first open; when the version number changes it drops and
	 * recreates them, so an upgrade leaves every table empty.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				logger.v("database  created=========");
				// If one statement throws, the remaining tables are not created and the exception
				// is only printed.
				db.execSQL(DATABASE_CREATE_TABLE_MYBONUS);
				db.execSQL(DATABASE_CREATE_TABLE_MYGIFT);
				db.execSQL(DATABASE_CREATE_TABLE_USER);
				db.execSQL(DATABASE_CREATE_TABLE_TASK);
				db.execSQL(DATABASE_CREATE_TABLE_MSG);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logger.v("onUpgrade");
			// IF EXISTS keeps the drop from failing when a table is absent, and onCreate then
			// rebuilds the schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MYBONUS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MYGIFT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TASK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MSG);
			onCreate(db);
		}
	}

	/**
	 * Must equal the host of every URI in IxlevelDB, or sUriMatcher returns NO_MATCH for them.
	 * Changing DATABASE_VERSION makes DatabaseHelper.onUpgrade wipe the stored data.
	 */
	public static final String AUTHORITY = "com.ixlevel.provider";

	// 数据库文件名
	private static final String DATABASE_NAME = "ixlevel.db";
	// 数据库版本
	private static final int DATABASE_VERSION = 1;

	// 各个数据库表名
	public static final String TABLE_NAME_MYMEDAL = "tabmymedal";
	public static final String TABLE_NAME_MYPROP = "tabmyprop";
	/**
	 * These names serve both as SQLite table names and as URI paths registered in sUriMatcher.
	 */
	public static final String TABLE_NAME_MYBONUS = "tabmybonus";
	public static final String TABLE_NAME_MYGIFT = "tabmygift";
	public static final String TABLE_NAME_USERS = "tabusers";
	public static final String TABLE_NAME_TASK = "tabtask";
	public static final String TABLE_NAME_MSG = "tabmsg";
	
	/**
	 * Column names here must match the constants in IxlevelDB.
	 */
	private static final String DATABASE_CREATE_TABLE_USER = "create table "
			+ TABLE_NAME_USERS
			+ " (_id integer primary key autoincrement, "
			+ "account text, passwd text, nickname text, gender integer, "
			+ "photolocal text, photoonline text);";

	private static final String DATABASE_CREATE_TABLE_TASK = "create table "
			+ TABLE_NAME_TASK
			+ " (_id integer primary key autoincrement, "
			+ "taskid integer, prop1 integer, prop2 integer, "
			+ "prop3 integer, bonusid integer, account text);";
	
	
	private static final String DATABASE_CREATE_TABLE_MSG = "create table "
		+ TABLE_NAME_MSG
		+ " (_id integer primary key autoincrement, "
		+ "msgid integer, name text, description text, readed integer, account text);";

	/**
	 * Columns here line up with IxlevelDB.MyBonusTable; _id is filled in by SQLite on insert.
	 */
	private static final String DATABASE_CREATE_TABLE_MYBONUS = "create table "
			+ TABLE_NAME_MYBONUS
			+ " (_id integer primary key autoincrement, "
			+ " bonusid integer, name text, msg text, url text, account text);";

	private static final String DATABASE_CREATE_TABLE_MYGIFT = "create table "
			+ TABLE_NAME_MYGIFT
			+ " (_id integer primary key autoincrement, "
			+ " giftid integer, name text, msg text, url text, count integer, account text);";

	/**
	 * Set in onCreate; the database file is opened only when getReadableDatabase or
	 * getWritableDatabase is first called.
	 */
	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Match codes returned by sUriMatcher; they need only be distinct from each other and from
	 * NO_MATCH.
	 */
	private static final int TAB_INDEX_MYBONUS = 1;
	private static final int TAB_INDEX_MYGIFT = 2;
	private static final int TAB_INDEX_USERS = 3;
	private static final int TAB_INDEX_TASK = 4;
	private static final int TAB_INDEX_MSG = 5;

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Paths carry no wildcard, so a URI such as .../tabmsg/5 does not match any code.
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME_MYBONUS, TAB_INDEX_MYBONUS);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME_MYGIFT, TAB_INDEX_MYGIFT);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME_USERS, TAB_INDEX_USERS);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME_TASK, TAB_INDEX_TASK);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME_MSG, TAB_INDEX_MSG);
	}

	@Override
	public boolean onCreate() {
		// Returns true without opening the database, keeping provider start-up cheap.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row of the chosen table, and the returned count is the
		// number of rows removed.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count = 0;
		
		switch (sUriMatcher.match(uri)) {
		case TAB_INDEX_MYBONUS:
			count = db.delete(TABLE_NAME_MYBONUS, selection, selectionArgs);
			break;
		case TAB_INDEX_MYGIFT:
			count = db.delete(TABLE_NAME_MYGIFT, selection, selectionArgs);
			break;
		case TAB_INDEX_USERS:
			count = db.delete(TABLE_NAME_USERS, selection, selectionArgs);
			break;
		case TAB_INDEX_TASK:
			count = db.delete(TABLE_NAME_TASK, selection, selectionArgs);
			break;
		case TAB_INDEX_MSG:
			count = db.delete(TABLE_NAME_MSG, selection, selectionArgs);
			break;
		default:
			// An unknown URI throws here, before any change notification is sent.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent even when no row was deleted, so cursors watching this URI requery either way.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// With null values nothing is written and null is returned.
		if (initialValues != null) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			ContentResolver cr = getContext().getContentResolver();

			long rowID = 0;
			// 根据URI匹配确定具体插入什么值
			switch (sUriMatcher.match(uri)) {
			case TAB_INDEX_MYBONUS:
				rowID = db.insert(TABLE_NAME_MYBONUS, null, initialValues);
				if (rowID >= 0) {
					uri = ContentUris
							.withAppendedId(IxlevelDB.MyBonusTable.URI, rowID);
					// Cursors register for descendants of their URI, so this row URI also reaches
					// cursors opened on the whole table.
					cr.notifyChange(uri, null);
					logger.v("database  insert tabmyfav = " + uri.toString());
					return uri;
				}
				break;
			case TAB_INDEX_MYGIFT:
				rowID = db.insert(TABLE_NAME_MYGIFT, null, initialValues);
				if (rowID >= 0) {
					uri = ContentUris
							.withAppendedId(IxlevelDB.MyGiftTable.URI, rowID);
					cr.notifyChange(uri, null);
					logger.v("database  insert tabmygift = " + uri.toString());
					return uri;
				}
				break;
			case TAB_INDEX_USERS:
				rowID = db.insert(TABLE_NAME_USERS, null, initialValues);
				if (rowID >= 0) {
					uri = ContentUris.withAppendedId(IxlevelDB.UserTable.URI,
							rowID);
					cr.notifyChange(uri, null);
					logger.v("database  insert tabusers = " + uri.toString());
					return uri;
				}
				break;
			case TAB_INDEX_TASK:
				rowID = db.insert(TABLE_NAME_TASK, null, initialValues);
				if (rowID >= 0) {
					uri = ContentUris.withAppendedId(IxlevelDB.TaskTable.URI,
							rowID);
					cr.notifyChange(uri, null);
					logger.v("database  insert tabtask = " + uri.toString());
					return uri;
				}
				break;
			case TAB_INDEX_MSG:
				rowID = db.insert(TABLE_NAME_MSG, null, initialValues);
				if (rowID >= 0) {
					uri = ContentUris.withAppendedId(IxlevelDB.MsgTable.URI,
							rowID);
					cr.notifyChange(uri, null);
					logger.v("database  insert tabmsg = " + uri.toString());
					return uri;
				}
				break;
			default:
				break;
			}
			// Reached when the insert returned -1 or the URI matched no table; uri is still the
			// caller's URI because it is reassigned only on success.
			throw new SQLException("Failed to insert row into " + uri);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Reads open the database through the same helper, so a first query also creates the
		// tables.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		switch (sUriMatcher.match(uri)) {
		case TAB_INDEX_MYBONUS:
			qb.setTables(TABLE_NAME_MYBONUS);
			break;
		case TAB_INDEX_MYGIFT:
			qb.setTables(TABLE_NAME_MYGIFT);
			break;
		case TAB_INDEX_USERS:
			qb.setTables(TABLE_NAME_USERS);
			break;
		case TAB_INDEX_TASK:
			qb.setTables(TABLE_NAME_TASK);
			break;
		case TAB_INDEX_MSG:
			qb.setTables(TABLE_NAME_MSG);
			break;
		}

		// No grouping or having clause is applied; projection, selection and sort order pass
		// straight to SQLite.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registering the URI lets the cursor learn of later insert, update and delete calls, all
		// of which call notifyChange.
		if (c != null) {
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count = -1;
		// A null selection updates every row of the chosen table, and the count is the number of
		// rows changed.
		switch (sUriMatcher.match(uri)) {
		case TAB_INDEX_MYBONUS:
			break;
		case TAB_INDEX_MYGIFT:
			count = db.update(TABLE_NAME_MYGIFT, values, selection,
					selectionArgs);
			break;
		case TAB_INDEX_USERS:
			count = db.update(TABLE_NAME_USERS, values, selection,
					selectionArgs);
			break;
		case TAB_INDEX_TASK:
			count = db.update(TABLE_NAME_TASK, values, selection, selectionArgs);
			break;
		case TAB_INDEX_MSG:
			count = db.update(TABLE_NAME_MSG, values, selection, selectionArgs);
			break;
		}

		// Observers are notified with the table URI that was passed in, matching the URI that
		// query registers on cursors.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
