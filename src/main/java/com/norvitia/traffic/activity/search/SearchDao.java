/*
 * Keeps a plain search-history list of strings in the single-column table of the local database
 * that SearchHelper creates. Each of query, insert and delete opens its own database handle and
 * closes it before returning. Errors are printed and swallowed, so callers get no failure signal.
 */
package com.norvitia.traffic.activity.search;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SearchDao {
	/**
	 * Owns the database file and table; SearchDao only opens handles from it.
	 */
	private SearchHelper helper= null;

	public SearchDao(Context context) {

		helper = new SearchHelper(context);
	}

	/**
	 * Reads every row's first column in the order SQLite returns it. Callers treat that order as
	 * oldest first. Any exception yields the empty list built before the try.
	 */
	public List<String> query() {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<String> searchhis = new ArrayList<String>();
		try {
			db = helper.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM search", null);

			searchhis = new ArrayList<String>();

			while (c.moveToNext()) {
				searchhis.add(c.getString(0));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed before the database, and each close is guarded so a failed open
			// does not throw again here.
			if (c != null && !c.isClosed()) {
				c.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return searchhis;
	}

	public synchronized void insert(String his) {
		SQLiteDatabase db = null;
		try {

			db = helper.getWritableDatabase();

			// The key is bound as a parameter. The table has no uniqueness rule, so calling this
			// twice stores two rows.
			db.execSQL("INSERT INTO search(key) VALUES(?)", new Object[] {
					his});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {

			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	public void delete(String his) {
		SQLiteDatabase db = null;
		try {

			db = helper.getWritableDatabase();

			// Removes every row whose key matches, including duplicates.
			db.execSQL("DELETE FROM search WHERE key=?", new Object[] { his});

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {

			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	

}
