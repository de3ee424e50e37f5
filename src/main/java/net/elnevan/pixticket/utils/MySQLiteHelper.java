/*
 * Opens the local SQLite database tickets.db at version 1, which holds a single tickets table with
 * an autoincrement _id and text columns checkdate and serial.
 */
package net.elnevan.pixticket.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "tickets.db";
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table tickets(_id integer primary key autoincrement, checkdate text, serial text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so every stored ticket is lost before onCreate
		// rebuilds the table empty.
		db.execSQL("drop table if exists tickets");
		onCreate(db);
	}

}
