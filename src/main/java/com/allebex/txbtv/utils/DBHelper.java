/*
 * Keeps one SQLite database with a history table of played items (title, image URL, video URL,
 * time) and a playmode table holding an integer mode. Callers read a whole table as a Cursor
 * ordered by _id, add history or playmode rows, delete a row by _id, or overwrite the stored mode.
 */
package com.allebex.txbtv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the play history and the stored play mode.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "txbtv.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_PLAYMODE = "playmode";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, imageURL TEXT, videoURL TEXT, time TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_PLAYMODE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, playmode INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** All rows of the table, oldest first. */
	public Cursor query(String table) {
		// Ordering by the AUTOINCREMENT _id gives rows in insertion order; closing the returned
		// Cursor is left to the caller.
		return getReadableDatabase().query(table, null, null, null, null, null, "_id");
	}

	public void insert(ContentValues values) {
		getWritableDatabase().insert(TABLE_HISTORY, null, values);
	}

	public void delById(String table, String id) {
		getWritableDatabase().delete(table, "_id=?", new String[] { id });
	}

	public Cursor queryPlayMode(String table) {
		return query(table);
	}

	public void insertPlayMode(ContentValues values) {
		getWritableDatabase().insert(TABLE_PLAYMODE, null, values);
	}

	public void updatePlayMode(String table, ContentValues values) {
		// With no where clause this rewrites every row of the table; on an empty table it changes
		// nothing, so a playmode row must have been inserted first.
		getWritableDatabase().update(table, values, null, null);
	}
}
