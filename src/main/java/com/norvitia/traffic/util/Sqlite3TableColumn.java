/*
 * Describes one column to read from a query, as a name and a type. PersistProxy.query looks each
 * column up in the cursor by getColumnName; the type has only a setter.
 */
package com.norvitia.traffic.util;

/**
 * sqlite3 表字段描述：字段名和类型，查询时按它读取每一列
 */
public class Sqlite3TableColumn {
	/** 字段名 */
	private String columnName;

	/** 字段类型 */
	private Sqlite3TableColumnType columnType;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setColumnType(Sqlite3TableColumnType columnType) {
		this.columnType = columnType;
	}
}
