package com.norvitia.traffic.service.persistence;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.norvitia.traffic.util.Sqlite3TableColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据持久化接口.
 * <P>
 * 用于规范具体实现方法.
 * </P>
 */
public interface IPersistProxy
{
    /** 执行SQL语句. */
    public void execute(String sql);

    /** 执行SQL语句, 带输入参数. */
    public void execute(String sql, Object[] bindArgs);

    /** 保存数据. */
    public long insert(String table, String nullColumnHack, ContentValues values);

    /** 删除指定条件的数据. */
    public int delete(String table, String whereClause, String[] whereArgs);

    /** 修改指定条件的数据. */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /** 查询数据. */
    public ArrayList<Map<String, Object>> query(String statement, String[] args, List<Sqlite3TableColumn> table);

    /** 关闭数据连接. */
    public void close(SQLiteDatabase db);
}
