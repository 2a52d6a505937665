package com.vallaza.util;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Helpers on JDBC metadata. */
public class MetaDataUtil {

	/**
	 * The columns of a result, in order: their labels (the names the query gives them, what a user
	 * sees), or with useColumnName the underlying column names.
	 */
	public static List<String> getColumnNameList(ResultSetMetaData metaData, boolean useColumnName)
			throws SQLException {
		List<String> names = new ArrayList<String>();
		int count = metaData.getColumnCount();
		for (int i = 1; i <= count; i++) {
			String name = useColumnName ? metaData.getColumnName(i) : metaData.getColumnLabel(i);
			if (name == null || name.length() == 0) {
				name = metaData.getColumnName(i);
			}
			names.add(name);
		}
		return names;
	}
}
