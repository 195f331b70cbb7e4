/*
 * Reads, adds and removes search keys in a table named searchhis through the persistence proxy,
 * separate from the table SearchDao uses. Every method builds a fresh PersistProxy from the given
 * context and returns the proxy's result unchanged.
 */
package com.norvitia.traffic.activity.search;

import android.content.ContentValues;
import android.content.Context;

import com.norvitia.traffic.service.persistence.IPersistProxy;
import com.norvitia.traffic.service.persistence.impl.PersistProxy;
import com.norvitia.traffic.util.Sqlite3TableColumn;
import com.norvitia.traffic.util.Sqlite3TableColumnType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchHisCache {

	public List<Map<String, Object>> getValue(Context context) {
		List<Map<String, Object>> reList = null;
		String sql = "SELECT * FROM searchhis";
		IPersistProxy persist = new PersistProxy(context);
		// Describes the one column to read, key as SQLite text, and passes it to the proxy along
		// with the query.
		List<Sqlite3TableColumn> list = new ArrayList<Sqlite3TableColumn>();
		Sqlite3TableColumn stc = new Sqlite3TableColumn();
		stc.setColumnName("key");
		stc.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
		list.add(stc);
		reList = persist.query(sql, null, list);

		return reList;
	}

	public long save(String key, Context context) {
		IPersistProxy persist = new PersistProxy(context);
		ContentValues args = new ContentValues();
		args.put("key", key);
		// Stores one row whose only value is the key and returns whatever long the proxy's insert
		// gives back.
		return persist.insert("searchhis", null, args);
	}
	
	public long delete(String key, Context context) {
		IPersistProxy persist = new PersistProxy(context);
		// Deletes by exact key match with the key bound as an argument, so every row with that key
		// goes.
		return persist.delete("searchhis", "key=?", new String[]{key});
	}
}
