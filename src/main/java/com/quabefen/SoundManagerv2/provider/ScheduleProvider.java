/*
 * Keeps schedules in one SQLite table behind a ContentProvider in which every operation targets a
 * single row addressed by its ID appended to CONTENT_URI. insert hands back that per-row URI, and
 * query, update and delete each read the ID back from the URI and match it against _id, leaving
 * the selection and arguments they are given unused. The helper is only built in onCreate; the
 * database file is opened when a method first asks for a readable or writable database.
 */
package com.quabefen.SoundManagerv2.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the schedules that ChangeVolume applies, one row each, served back by
 * CONTENT_URI/<id>.
 */
public class ScheduleProvider extends ContentProvider {
	/**
	 * Base URI; a single schedule is addressed by appending its numeric _id, which is the form
	 * insert returns.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.quabefen.SoundManagerv2.provider/schedules");

	private static final String TABLE = "schedules";

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Version 1 of schedules.db; raising this number runs onUpgrade on the next open.
		dbHelper = new SQLiteOpenHelper(getContext(), "schedules.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _day0 is Sunday through _day6 Saturday; the flags hold 0 or 1
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY,"
						+ " _day0 INTEGER, _day1 INTEGER, _day2 INTEGER,"
						+ " _day3 INTEGER, _day4 INTEGER, _day5 INTEGER,"
						+ " _day6 INTEGER, _volume INTEGER, _vibrate INTEGER,"
						+ " _active_fg INTEGER, _type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// Any version change discards every stored schedule and recreates an empty table.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(db);
			}
		};
		// Returning true reports success even though the database has not been opened yet.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Projection and sort order pass through, but the ID match replaces the caller's
		// selection, so a query yields at most one row because _id is the primary key.
		return dbHelper.getReadableDatabase().query(TABLE, projection,
				"_id = ?", idOf(uri), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row is not written, and that -1 then becomes
		// the returned URI's ID.
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns 1 when the row exists and 0 when it does not.
		return dbHelper.getWritableDatabase().update(TABLE, values, "_id = ?",
				idOf(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, "_id = ?",
				idOf(uri));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// The schedule's ID is the path segment after CONTENT_URI
	private static String[] idOf(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}
}
