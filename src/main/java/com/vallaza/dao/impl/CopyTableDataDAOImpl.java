/*
 * The first two overloads funnel into the third, passing false for per-table commit and 1 for the
 * append hint. The third parses the commit interval and fetch size with toInt, builds a
 * parameterized INSERT with getInsertStatement, then streams the source result set row by row,
 * binding each value through setValue. Both connections come from DataSourceUtils, so a connection
 * already bound to the thread is reused. Statements and connections are closed or released in the
 * finally block whether the copy succeeds or fails.
 */
package com.vallaza.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.domain.impl.ColumnBean;

/**
 * Copies rows through JDBC: the select statement runs on the source connection (fetch size as
 * given), and each row is inserted into schema.table (the columns in list order, taking the
 * select's columns by position) in batches on the target connection, committed every
 * commitInterval rows and at the end. With commitTransactionByTable the target commits once, at
 * the end. A target connection that is not in auto-commit mode (a transaction its caller holds)
 * is never committed or rolled back here. The insert degree, db link and append hint do not apply to a JDBC copy.
 */
public class CopyTableDataDAOImpl implements CopyTableDataDAO {

	private static final Log log = LogFactory.getLog(CopyTableDataDAOImpl.class);

	/**
	 * Used when commitInterval is missing, not a number or not positive; DEFAULT_FETCH_SIZE plays
	 * the same role for fetchSize.
	 */
	private static final int DEFAULT_COMMIT_INTERVAL = 10000;

	private static final int DEFAULT_FETCH_SIZE = 1000;

	public long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId, String commitInterval,
			String fetchSize, String insertDop, String dbLinkName, boolean addLobId) {
		return copyTableDataUsingJDBC(targetTableName, targetSchemaName, columns, selectStmt, sourceJdbcTemplate,
				targetJdbcTemplate, sourcePlatformId, targetPlatformId, sourceRepId, targetRepId, commitInterval,
				fetchSize, insertDop, dbLinkName, addLobId, false, 1);
	}

	public long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId, String commitInterval,
			String fetchSize, String insertDop, String dbLinkName, boolean addLobId, boolean commitTransactionByTable) {
		return copyTableDataUsingJDBC(targetTableName, targetSchemaName, columns, selectStmt, sourceJdbcTemplate,
				targetJdbcTemplate, sourcePlatformId, targetPlatformId, sourceRepId, targetRepId, commitInterval,
				fetchSize, insertDop, dbLinkName, addLobId, commitTransactionByTable, 1);
	}

	public long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId, String commitInterval,
			String fetchSize, String insertDop, String dbLinkName, boolean addLobId, boolean commitTransactionByTable,
			int useAppendHint) {
		int interval = toInt(commitInterval, DEFAULT_COMMIT_INTERVAL);
		int fetch = toInt(fetchSize, DEFAULT_FETCH_SIZE);
		String insertSql = getInsertStatement(targetTableName, targetSchemaName, columns);
		log.debug("Copy: " + selectStmt + " -> " + insertSql);

		Connection source = DataSourceUtils.getConnection(sourceJdbcTemplate.getDataSource());
		Connection target;
		// If the target connection cannot be obtained, the source connection already taken is
		// released before rethrowing, because the finally block only covers the code after this
		// point.
		try {
			target = DataSourceUtils.getConnection(targetJdbcTemplate.getDataSource());
		} catch (RuntimeException e) {
			DataSourceUtils.releaseConnection(source, sourceJdbcTemplate.getDataSource());
			throw e;
		}
		Statement select = null;
		ResultSet rs = null;
		PreparedStatement insert = null;
		// Starts as true, so if getAutoCommit itself throws, the catch block rolls back and the
		// finally block sets auto-commit back to true.
		boolean autoCommit = true;
		long rows = 0;
		try {
			// The prior mode decides ownership: only a connection that was auto-committing is
			// committed or rolled back here. Auto-commit is switched off meanwhile so batches are
			// grouped into explicit commits.
			autoCommit = target.getAutoCommit();
			target.setAutoCommit(false);
			select = source.createStatement();
			select.setFetchSize(fetch);
			rs = select.executeQuery(selectStmt);
			ResultSetMetaData meta = rs.getMetaData();
			// Select columns past the end of the column list are ignored, and list columns past
			// the select's columns are bound as NULL. Example: 5 listed columns and a 3-column
			// select give NULL at positions 4 and 5.
			int count = Math.min(columns.size(), meta.getColumnCount());
			insert = target.prepareStatement(insertSql);
			int pending = 0;
			while (rs.next()) {
				for (int i = 1; i <= columns.size(); i++) {
					if (i > count) {
						insert.setNull(i, Types.NULL);
					} else {
						setValue(insert, i, rs, meta.getColumnType(i));
					}
				}
				insert.addBatch();
				rows++;
				pending++;
				// Example: interval 10000 and 25000 rows run batches at 10000 and 20000, each
				// committed unless commitTransactionByTable is set. The last 5000 rows are
				// executed after the loop.
				if (pending >= interval) {
					insert.executeBatch();
					pending = 0;
					if (autoCommit && !commitTransactionByTable) {
						target.commit();
					}
				}
			}
			// With zero rows no batch runs, but the commit below still does.
			if (pending > 0) {
				insert.executeBatch();
			}
			// The final commit runs even with commitTransactionByTable, which only suppresses the
			// intermediate commits.
			if (autoCommit) {
				target.commit();
			}
			log.debug(rows + " rows copied into " + targetTableName);
			return rows;
		} catch (SQLException e) {
			if (autoCommit) {
				try {
					target.rollback();
				} catch (SQLException rollbackFailure) {
					log.warn("Rollback failed: " + rollbackFailure.getMessage());
				}
			}
			// The SQLException is translated into Spring's DataAccessException hierarchy with the
			// source template's translator, reporting the select as the failing SQL.
			throw sourceJdbcTemplate.getExceptionTranslator().translate("copyTableDataUsingJDBC", selectStmt, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(select);
			JdbcUtils.closeStatement(insert);
			try {
				// Gives the connection back in the mode it had before the copy; a failure here is
				// only logged so it cannot mask the result.
				target.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				log.warn("Could not reset auto-commit: " + e.getMessage());
			}
			DataSourceUtils.releaseConnection(source, sourceJdbcTemplate.getDataSource());
			DataSourceUtils.releaseConnection(target, targetJdbcTemplate.getDataSource());
		}
	}

	/**
	 * Example: table T, blank or null schema and columns A, B give INSERT INTO T (A, B) VALUES (?,
	 * ?). The order of the placeholders follows the list, matching the positions used when
	 * binding.
	 */
	protected String getInsertStatement(String tableName, String schemaName, List<ColumnBean> columns) {
		StringBuffer sql = new StringBuffer("INSERT INTO ");
		if (schemaName != null && schemaName.trim().length() > 0) {
			sql.append(schemaName).append('.');
		}
		sql.append(tableName).append(" (");
		StringBuffer values = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(columns.get(i).getColumnName());
			values.append(i == 0 ? "?" : ", ?");
		}
		return sql.append(") VALUES (").append(values).append(")").toString();
	}

	/** LOBs are read as strings or bytes so they outlive the source row. */
	private static void setValue(PreparedStatement insert, int index, ResultSet rs, int type) throws SQLException {
		switch (type) {
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			insert.setString(index, rs.getString(index));
			break;
		case Types.BLOB:
		case Types.LONGVARBINARY:
			insert.setBytes(index, rs.getBytes(index));
			break;
		// Other types go through getObject. A SQL NULL is bound with setNull, using the source
		// column's type code.
		default:
			Object value = rs.getObject(index);
			if (value == null) {
				insert.setNull(index, type);
			} else {
				insert.setObject(index, value);
			}
		}
	}

	/**
	 * Surrounding whitespace is trimmed before parsing. Example: "500" gives 500, while null, "",
	 * "abc", "0" or "-3" give the default.
	 */
	private static int toInt(String value, int defaultValue) {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			int parsed = Integer.parseInt(value.trim());
			return parsed > 0 ? parsed : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
