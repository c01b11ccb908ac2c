/*
 * Stores beacon definitions in a local SQLite table and edits them by row id. Callers call open
 * first, which builds the helper and creates the table on first use, then use the query and write
 * methods, and call close at the end. Inserts and updates share one column mapping, so both fill
 * the same fields.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBBeaconsAdapter {
	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final Context context;
	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * dbHelper and db stay null until this runs, so every other method depends on it; returning
	 * this lets construction and opening be chained.
	 */
	public DBBeaconsAdapter open() {
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the database file does not exist yet; addBeacon always supplies
				// _id itself.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
						+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Sets enabled to 0 on every row (SQLite stores the boolean as an integer) without deleting
	 * any, so updateBeacon can still reach them by id.
	 */
	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	/**
	 * Returns every column of every row in _id order; the caller owns the cursor and has to close
	 * it.
	 */
	public Cursor getAllBeacons() {
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// Returns the new row id, or -1 if the insert fails, for example when the id already
		// exists.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed, so 0 means no beacon has that id; _id itself is
		// never rewritten.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private ContentValues beaconValues(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
