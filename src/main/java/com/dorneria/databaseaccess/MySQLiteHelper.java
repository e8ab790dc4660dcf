/*
 * A SQLiteOpenHelper that builds the dev_info table the first time its database file is created.
 * The file name and version come from the caller.
 */
package com.dorneria.databaseaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the device database and creates dev_info, one row per device, with the columns that
 * NVRApplication reads and writes.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is filled in by AUTOINCREMENT, so inserts supply only the other seven columns. The
		// table itself does not refuse a repeated devicename.
		db.execSQL("CREATE TABLE dev_info (id INTEGER PRIMARY KEY AUTOINCREMENT, devtype TEXT, devicename TEXT, "
				+ "ipaddress TEXT, loginport INTEGER, username TEXT, password TEXT, channelNO INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
