package com.vallaza.dao;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.vallaza.domain.impl.ColumnBean;

/**
 * Copies the rows a select statement returns into a target table through JDBC: the rows are read
 * from the source connection with the given fetch size and inserted in batches into the target
 * table, committing every commitInterval rows. Returns the number of rows copied.
 */
public interface CopyTableDataDAO {

	long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId,
			String commitInterval, String fetchSize, String insertDop, String dbLinkName, boolean addLobId);

	long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId,
			String commitInterval, String fetchSize, String insertDop, String dbLinkName, boolean addLobId,
			boolean commitTransactionByTable);

	long copyTableDataUsingJDBC(String targetTableName, String targetSchemaName, List<ColumnBean> columns,
			String selectStmt, JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			int sourcePlatformId, int targetPlatformId, int sourceRepId, int targetRepId,
			String commitInterval, String fetchSize, String insertDop, String dbLinkName, boolean addLobId,
			boolean commitTransactionByTable, int useAppendHint);
}
