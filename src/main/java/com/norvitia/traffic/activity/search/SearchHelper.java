/*
 * Opens the database file search.db at version 1 and, on first creation, makes the table search
 * with one TEXT column named key, which SearchDao reads and writes.
 */
package com.norvitia.traffic.activity.search;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchHelper extends SQLiteOpenHelper {

	public SearchHelper(Context context) {
		super(context, "search.db", null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The table has no primary key or unique constraint, so duplicate keys are allowed. A
			// failure here is only printed, which leaves later SearchDao calls to hit their own
			// catch blocks.
			db.execSQL("CREATE TABLE search(key TEXT)");

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {

			if (db.isOpen()) {

			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
