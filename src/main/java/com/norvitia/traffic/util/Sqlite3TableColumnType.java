package com.norvitia.traffic.util;

/**
 * sqlite3 表字段类型
 */
public enum Sqlite3TableColumnType {
	/** 文本，查询结果按 String 读取 */
	SQLITE3_TEXT
}
