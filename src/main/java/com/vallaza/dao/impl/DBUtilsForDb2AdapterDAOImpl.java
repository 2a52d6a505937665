package com.vallaza.dao.impl;

import java.sql.SQLException;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Dialect of the DB2 adapter platforms: DB2 has no row id pseudo column and no TRUNCATE without
 * IMMEDIATE, so rows are deleted. Its callers wrap JDBC failures in Db2SqlException.
 */
public class DBUtilsForDb2AdapterDAOImpl extends DBUtilsDAOImpl {

	/** A DB2 statement failure, unchecked so that it passes through callers without throws clauses. */
	public static class Db2SqlException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public Db2SqlException(String message, SQLException cause) {
			super(message, cause);
		}
	}

	@Override
	public String[] getRowIdColumnDetails() {
		return null;
	}

	@Override
	public void purgeTable(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		execute(jdbcTemplate, "DELETE FROM " + qualify(schemaName, tableName));
	}
}
