/*
 * Reads and writes three local SQLite tables through the persistence proxy: message rows (title
 * and content), a cache table of key/value pairs, and monitorInfo rows describing monitoring
 * points. Each method builds its own PersistProxy from the given Context and holds no state
 * between calls, so calls may come in any order. Reads pass the SQL, bound arguments and a list of
 * text-typed column descriptors to the proxy's query, which returns one map per row. Any exception
 * is swallowed: reads then give an empty list or null, and writes give 0.
 */
package com.norvitia.traffic.logic;

import android.content.ContentValues;
import android.content.Context;

import com.norvitia.traffic.service.persistence.IPersistProxy;
import com.norvitia.traffic.service.persistence.impl.PersistProxy;
import com.norvitia.traffic.util.Sqlite3TableColumn;
import com.norvitia.traffic.util.Sqlite3TableColumnType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheOpt {
	/**
	 * Column name for the cache key. It is shared by save, delete, update and getValue, but the
	 * SQL literal in getValue spells the same name directly, so a rename here must be matched
	 * there.
	 */
	private final String KEY="key";
	/**
	 * Column name for the cached value, used the same way as KEY, including the hardcoded copy in
	 * getValue's SQL.
	 */
	private final String VALUE="val";
	/**
	 * Returns every message row with the newest first, sorted on the times column in descending
	 * order, or an empty list if the proxy throws.
	 */
	public List<Map<String, Object>> getMessage(Context context){
		try{
			String sql="select id,title,content,times from message order by times desc";
			IPersistProxy dao=new PersistProxy(context);
			// Each descriptor names one selected column and declares it text, so id and times also
			// come back as text.
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName("id");
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName("title");
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			Sqlite3TableColumn sc3=new Sqlite3TableColumn();
			sc3.setColumnName("content");
			sc3.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc3);
			Sqlite3TableColumn sc4=new Sqlite3TableColumn();
			sc4.setColumnName("times");
			sc4.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc4);
			return dao.query(sql, null, scols);		
		}catch(Exception e){
			e.printStackTrace();
			return new ArrayList<Map<String, Object>>();
		}
	}
	/**
	 * Inserts a message with only title and content set, so id and times take whatever the table
	 * itself supplies. Returns the proxy's insert result, or 0 after printing the stack trace on
	 * failure.
	 */
	public long saveMessage(String title,String content,Context context){
	try{
		IPersistProxy dao=new PersistProxy(context);
		ContentValues cv=new ContentValues();
		cv.put("title", title);
		cv.put("content", content);
		return dao.insert("message", null, cv);
	}catch(Exception e){
		e.printStackTrace();
		return 0;
	}
}
	/**
	 * Always inserts a new cache row and never checks for an existing key, so calling it twice
	 * with the same key leaves two rows. Use update to change an existing key. Returns 0 on
	 * failure without logging anything.
	 */
	public long save(String key,String val,Context context){
		try{
			IPersistProxy dao=new PersistProxy(context);
			ContentValues cv=new ContentValues();
			cv.put(KEY, key);
			cv.put(VALUE, val);
			return dao.insert("cache", null, cv);
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Removes every cache row whose key equals the argument, bound as a parameter, so duplicate
	 * rows left by save go together. The ContentValues built here is never passed on. Returns 0 on
	 * failure, which callers cannot tell apart from zero rows deleted.
	 */
	public long delete(String key,Context context){
		try{
			IPersistProxy dao=new PersistProxy(context);
			ContentValues cv=new ContentValues();
			return dao.delete("cache", KEY+"=?", new String[]{key});
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Sets val on all rows matching the key and leaves the key column untouched. If no row has
	 * that key, nothing is inserted and the proxy's update result reflects no change.
	 */
	public long update(String key,String val,Context context){
		try{
			IPersistProxy dao=new PersistProxy(context);
			ContentValues cv=new ContentValues();
			cv.put(VALUE, val);
			return dao.update("cache", cv, KEY+"=?", new String[]{key});
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Looks up the value for a key by reading the first returned row. With no ORDER BY, which row
	 * comes first is unspecified when save has left duplicates. Gives null when nothing matches,
	 * when the first map is empty, or on any exception, including a ClassCastException if val
	 * comes back as something other than a String.
	 */
	public String getValue(String key,Context context){
		try{
			String sql="select key,val from cache where key = ?";
			IPersistProxy dao=new PersistProxy(context);
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName(KEY);
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName(VALUE);
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			List<Map<String, Object>> reList=dao.query(sql, new String[]{key}, scols);
			if(null!=reList&&!reList.isEmpty()){
				Map<String, Object> map=reList.get(0);
				if(null!=map&&!map.isEmpty()){
					return (String) map.get(VALUE);
				}
			}
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}		
	}
	/**
	 * Despite its name, this always inserts a new monitorInfo row built from the map; it never
	 * updates an existing one. Every field is cast to String, so a non-String value throws, is
	 * caught, and yields 0. A missing key stores null in that column.
	 */
	public long updateMonitor(Map<String, Object> m,Context context){
		try{
			IPersistProxy dao=new PersistProxy(context);
			ContentValues cv=new ContentValues();
			cv.put("DISPLAY_NAME", (String)m.get("DISPLAY_NAME"));
			cv.put("DIRECTION", (String)m.get("DIRECTION"));
			cv.put("POINT_NO", (String)m.get("POINT_NO"));
			cv.put("POINT_ENAME", (String)m.get("POINT_ENAME"));
			cv.put("SEGMENT_ID", (String)m.get("SEGMENT_ID"));
			cv.put("POINT_NAME", (String)m.get("POINT_NAME"));
			cv.put("LONGITUDE", (String)m.get("LONGITUDE"));
			cv.put("LATITUDE", (String)m.get("LATITUDE"));
			// The column is PIC but the source map key is lowercase pic, so a map that carries PIC
			// in upper case leaves this column null.
			cv.put("PIC", (String)m.get("pic"));
			cv.put("ISPOINT", (String)m.get("ISPOINT"));
			cv.put("KEYS", (String)m.get("KEYS"));
			cv.put("POINTLEVEL", (String)m.get("POINTLEVEL"));
			cv.put("ROAD_NAME", (String)m.get("ROAD_NAME"));
			return dao.insert("monitorInfo", null, cv);
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Passes a null selection and null arguments, so the proxy gets no row filter for monitorInfo.
	 * Returns 0 on failure.
	 */
	public long deleteMonitor(Context context){
		try{
			IPersistProxy dao=new PersistProxy(context);
			return dao.delete("monitorInfo", null, null);
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Finds monitoring points whose ROAD_NAME or KEYS contains the key anywhere. For example, key
	 * G4 becomes the pattern %G4%, which matches a ROAD_NAME of "G4 ring". Results are sorted on
	 * POINT_ENAME ascending.
	 */
	public List<Map<String, Object>> getMonitor(String key,Context context){
		try{
			String sql="select DISPLAY_NAME,DIRECTION,POINT_NO,POINT_ENAME,SEGMENT_ID,POINT_NAME,LONGITUDE,LATITUDE,PIC,POINTLEVEL from monitorInfo where (ROAD_NAME like ? or KEYS like ?)"+"order by POINT_ENAME ASC";
			// Percent or underscore characters inside key act as LIKE wildcards, since the key is
			// wrapped but not escaped. A null key turns into the literal text %null%.
			String pattern="%"+key+"%";
			IPersistProxy dao=new PersistProxy(context);
			// The descriptors list SEGMENT_ID ninth while the SELECT lists it fifth. All ten
			// selected columns, including POINTLEVEL, are described as text.
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName("DISPLAY_NAME");
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName("DIRECTION");
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			Sqlite3TableColumn sc3=new Sqlite3TableColumn();
			sc3.setColumnName("POINT_NO");
			sc3.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc3);
			Sqlite3TableColumn sc4=new Sqlite3TableColumn();
			sc4.setColumnName("POINT_ENAME");
			sc4.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc4);
			Sqlite3TableColumn sc5=new Sqlite3TableColumn();
			sc5.setColumnName("POINT_NAME");
			sc5.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc5);
			Sqlite3TableColumn sc6=new Sqlite3TableColumn();
			sc6.setColumnName("LONGITUDE");
			sc6.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc6);
			Sqlite3TableColumn sc7=new Sqlite3TableColumn();
			sc7.setColumnName("LATITUDE");
			sc7.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc7);
			Sqlite3TableColumn sc8=new Sqlite3TableColumn();
			sc8.setColumnName("PIC");
			sc8.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc8);
			Sqlite3TableColumn sc9=new Sqlite3TableColumn();
			sc9.setColumnName("SEGMENT_ID");
			sc9.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc9);
			Sqlite3TableColumn sc10=new Sqlite3TableColumn();
			sc10.setColumnName("POINTLEVEL");
			sc10.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc10);			
			// The same pattern is bound twice, once for each of the two placeholders in the OR
			// condition.
			return dao.query(sql, new String[]{pattern, pattern}, scols);		
		}catch(Exception e){
			return new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * The caller's text is appended verbatim after "where ", so it must be a complete SQL
	 * condition, for example POINTLEVEL = '1'. It becomes part of the statement rather than a
	 * bound argument, and no arguments are passed to the query. The rows come back with no
	 * ordering.
	 */
	public List<Map<String, Object>> getMonitorAll(String where,Context context){
		try{
			String sql="select DISPLAY_NAME,DIRECTION,POINT_NO,POINT_ENAME,SEGMENT_ID,POINT_NAME,LONGITUDE,LATITUDE,PIC,POINTLEVEL from monitorInfo where "+where;
			IPersistProxy dao=new PersistProxy(context);
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName("DISPLAY_NAME");
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName("DIRECTION");
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			Sqlite3TableColumn sc3=new Sqlite3TableColumn();
			sc3.setColumnName("POINT_NO");
			sc3.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc3);
			Sqlite3TableColumn sc4=new Sqlite3TableColumn();
			sc4.setColumnName("POINT_ENAME");
			sc4.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc4);
			Sqlite3TableColumn sc5=new Sqlite3TableColumn();
			sc5.setColumnName("POINT_NAME");
			sc5.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc5);
			Sqlite3TableColumn sc6=new Sqlite3TableColumn();
			sc6.setColumnName("LONGITUDE");
			sc6.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc6);
			Sqlite3TableColumn sc7=new Sqlite3TableColumn();
			sc7.setColumnName("LATITUDE");
			sc7.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc7);
			Sqlite3TableColumn sc8=new Sqlite3TableColumn();
			sc8.setColumnName("PIC");
			sc8.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc8);
			Sqlite3TableColumn sc9=new Sqlite3TableColumn();
			sc9.setColumnName("SEGMENT_ID");
			sc9.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc9);
			Sqlite3TableColumn sc10=new Sqlite3TableColumn();
			sc10.setColumnName("POINTLEVEL");
			sc10.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc10);
			return dao.query(sql, null, scols);
		}catch(Exception e){
			return new ArrayList<Map<String, Object>>();
		}
	}
	
	/**
	 * Returns the points on one segment using an exact match on SEGMENT_ID. Unlike getMonitor, it
	 * neither selects nor describes POINTLEVEL, and it applies no ordering.
	 */
	public List<Map<String, Object>> getMonitorBySegmentId(String segmentid,Context context){
		try{
			String sql="select DISPLAY_NAME,DIRECTION,POINT_NO,POINT_ENAME,SEGMENT_ID,POINT_NAME,LONGITUDE,LATITUDE,PIC from monitorInfo where SEGMENT_ID = ?";
			IPersistProxy dao=new PersistProxy(context);
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName("DISPLAY_NAME");
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName("DIRECTION");
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			Sqlite3TableColumn sc3=new Sqlite3TableColumn();
			sc3.setColumnName("POINT_NO");
			sc3.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc3);
			Sqlite3TableColumn sc4=new Sqlite3TableColumn();
			sc4.setColumnName("POINT_ENAME");
			sc4.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc4);
			Sqlite3TableColumn sc5=new Sqlite3TableColumn();
			sc5.setColumnName("POINT_NAME");
			sc5.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc5);
			Sqlite3TableColumn sc6=new Sqlite3TableColumn();
			sc6.setColumnName("LONGITUDE");
			sc6.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc6);
			Sqlite3TableColumn sc7=new Sqlite3TableColumn();
			sc7.setColumnName("LATITUDE");
			sc7.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc7);
			Sqlite3TableColumn sc8=new Sqlite3TableColumn();
			sc8.setColumnName("PIC");
			sc8.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc8);
			Sqlite3TableColumn sc9=new Sqlite3TableColumn();
			sc9.setColumnName("SEGMENT_ID");
			sc9.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc9);
			// String.valueOf on a null String gives the text "null", so a null id only matches
			// rows whose SEGMENT_ID is that exact text.
			return dao.query(sql, new String[]{String.valueOf(segmentid)}, scols);		
		}catch(Exception e){
			return new ArrayList<Map<String, Object>>();
		}
	}
	
	/**
	 * Same shape as getMonitorBySegmentId, but matches POINT_NO exactly, so several rows are
	 * returned if several share that number.
	 */
	public List<Map<String, Object>> getMonitorByPOINT_NO(String POINT_NO,Context context){
		try{
			String sql="select DISPLAY_NAME,DIRECTION,POINT_NO,POINT_ENAME,SEGMENT_ID,POINT_NAME,LONGITUDE,LATITUDE,PIC from monitorInfo where POINT_NO = ?";
			IPersistProxy dao=new PersistProxy(context);
			List<Sqlite3TableColumn> scols=new ArrayList<Sqlite3TableColumn>();
			Sqlite3TableColumn sc1=new Sqlite3TableColumn();
			sc1.setColumnName("DISPLAY_NAME");
			sc1.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc1);
			Sqlite3TableColumn sc2=new Sqlite3TableColumn();
			sc2.setColumnName("DIRECTION");
			sc2.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc2);
			Sqlite3TableColumn sc3=new Sqlite3TableColumn();
			sc3.setColumnName("POINT_NO");
			sc3.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc3);
			Sqlite3TableColumn sc4=new Sqlite3TableColumn();
			sc4.setColumnName("POINT_ENAME");
			sc4.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc4);
			Sqlite3TableColumn sc5=new Sqlite3TableColumn();
			sc5.setColumnName("POINT_NAME");
			sc5.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc5);
			Sqlite3TableColumn sc6=new Sqlite3TableColumn();
			sc6.setColumnName("LONGITUDE");
			sc6.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc6);
			Sqlite3TableColumn sc7=new Sqlite3TableColumn();
			sc7.setColumnName("LATITUDE");
			sc7.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc7);
			Sqlite3TableColumn sc8=new Sqlite3TableColumn();
			sc8.setColumnName("PIC");
			sc8.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc8);
			Sqlite3TableColumn sc9=new Sqlite3TableColumn();
			sc9.setColumnName("SEGMENT_ID");
			sc9.setColumnType(Sqlite3TableColumnType.SQLITE3_TEXT);
			scols.add(sc9);
			// As in the segment query, a null POINT_NO is bound as the text "null". An empty list
			// comes back both when nothing matches and when the proxy throws.
			return dao.query(sql, new String[]{String.valueOf(POINT_NO)}, scols);		
		}catch(Exception e){
			return new ArrayList<Map<String, Object>>();
		}
	}
}
