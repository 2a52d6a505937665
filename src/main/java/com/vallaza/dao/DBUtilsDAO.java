package com.vallaza.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.IndexBean;
import com.vallaza.domain.impl.NestedTableBean;

/**
 * The dialect layer for source and destination databases: table and column details, DDL scripts
 * and their execution, indexes, triggers, constraints, statistics, trace and parallel DML,
 * user-defined types and partitions. Tablespace clauses are written only when a tablespace is given.
 */
public interface DBUtilsDAO {

	void addColumnToTable(String tableName, String columnName, String columnType, String schemaName,
			JdbcTemplate jdbcTemplate);

	void analyzeTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName, String estimatePercent,
			Object partitionName);

	void analyzeTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName, String estimatePercent,
			Object partitionName, String degree);

	/** True when both lists hold the same column names with the same types, lengths and scales. */
	boolean areColumnsSame(List<ColumnBean> columns1, List<ColumnBean> columns2);

	void compileNestedTableTypes(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			List<NestedTableBean> nestedTables);

	void compileUserDefinedDataType(HashMap<String, String> typeOwners, String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String targetSchemaName, JdbcTemplate targetJdbcTemplate);

	void createSynonymForUserDefinedDataType(HashMap<String, String> typeOwners, String sourceSchemaName,
			String targetSchemaName, JdbcTemplate jdbcTemplate);

	void createTable(JdbcTemplate jdbcTemplate, String tableName, String schemaName, List<ColumnBean> columns,
			String dataTablespace, String indexTablespace);

	/** options: an int of option bits (4 compress, 8 partition, 2 no logging ...) or a Boolean. */
	void createTable(JdbcTemplate jdbcTemplate, String tableName, String schemaName, List<ColumnBean> columns,
			String dataTablespace, String indexTablespace, Object options);

	void createTable(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate, String sourceSchemaName,
			String tableName, String targetSchemaName, List<ColumnBean> columns, String dataTablespace,
			String indexTablespace, int options);

	void disableConstraints(JdbcTemplate jdbcTemplate, String schemaName, String tableName, Object constraintType,
			boolean cascade);

	/** Disables the enabled triggers of the table on the event and returns their names. */
	List<String> disableEnabledTriggers(JdbcTemplate jdbcTemplate, String schemaName, String tableName,
			String triggeringEvent);

	void disableParallelDml(Connection connection);

	void disableTrace(Connection connection);

	boolean doesColumnExist(String columnName, String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	boolean doesTableExist(String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	/** includeViews: views count as tables too. */
	boolean doesTableExist(String tableName, String schemaName, JdbcTemplate jdbcTemplate, boolean includeViews);

	void dropColumnFromTable(String tableName, String columnName, String schemaName, JdbcTemplate jdbcTemplate);

	void dropTable(String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	void dropTableIndexes(JdbcTemplate jdbcTemplate, String schemaName, String tableName);

	void dropUniqueIndexesOnTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName);

	void enableConstraints(JdbcTemplate jdbcTemplate, String schemaName, String tableName, Object constraintType);

	void enableDisabledTriggers(JdbcTemplate jdbcTemplate, List<String> triggerNames, String schemaName);

	void enableParallelDml(Connection connection);

	void enableTrace(Connection connection, String traceLevel, String traceFileIdentifier);

	void executeAlterTable(JdbcTemplate jdbcTemplate, StringBuffer statement);

	void executeCreateIndex(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace);

	void executeCreateTable(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace);

	void executeCreateTable(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace, int options);

	List<String> getAllUserTables(JdbcTemplate jdbcTemplate);

	/** ALTER TABLE script that adds (add true) or modifies the column. */
	String getAlterTableScript(String tableName, String schemaName, ColumnBean column, boolean add);

	String getAlterTableScript(String tableName, String schemaName, ColumnBean column, boolean add,
			List<ColumnBean> currentColumns);

	List<ColumnBean> getColumnDetails(String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	/** Source columns missing in the target ("A") or wider or of another type there ("M"). */
	Map<ColumnBean, String> getColumnDifferences(List<ColumnBean> sourceColumns, List<ColumnBean> targetColumns);

	/** mode 1: additions only ("A"), columns are never modified. */
	Map<ColumnBean, String> getColumnDifferences(List<ColumnBean> sourceColumns, List<ColumnBean> targetColumns,
			int mode);

	/** Type name to owner schema of the columns of user-defined types. */
	HashMap<String, String> getColumnTypeOwnersMap(List<ColumnBean> columns, JdbcTemplate jdbcTemplate);

	String getCreateIndexScript(IndexBean index, String tableName, String schemaName);

	String getCreateTableScript(String tableName, String schemaName, List<ColumnBean> columns);

	List<IndexBean> getIndexDetailsForTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName);

	/** Adds the source index's partitioning to the create index script (unchanged when it has none). */
	String getIndexPartitionCreateScript(JdbcTemplate sourceJdbcTemplate, String createIndexScript, String indexName,
			String sourceSchemaName, String tableName, String dataTablespace, String indexTablespace, int options);

	List<NestedTableBean> getNestedTables(JdbcTemplate jdbcTemplate, List<ColumnBean> columns);

	/** {row id pseudo column, the type to keep it in}, or null when the platform has none. */
	String[] getRowIdColumnDetails();

	/** {row number column, its type}, or null when the platform does not number rows. */
	String[] getRowNumberColumnDetails();

	ArrayList<String> getUserDefinedDataType(HashMap<String, String> typeOwners, String schemaName,
			JdbcTemplate jdbcTemplate);

	boolean isTableEmpty(String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	boolean isTableNested(JdbcTemplate jdbcTemplate, List<ColumnBean> columns);

	/** Prefixes the owner schema to the type of every user-defined-type column, in place; returns the list. */
	List<ColumnBean> prefixSourceSchemaNameToCustomType(List<ColumnBean> columns, HashMap<String, String> typeOwners);

	/** Deletes every row of the table. */
	void purgeTable(String tableName, String schemaName, JdbcTemplate jdbcTemplate);

	/** Drops computed (formula) columns from the list; returns the list. */
	List<ColumnBean> removeFormulaColumn(List<ColumnBean> columns);

	/** Creates on the target the partitions the source table has and the target lacks; returns how many. */
	int syncPartitions(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate, String sourceSchemaName,
			String tableName, String targetSchemaName, String dataTablespace, String indexTablespace, int options);
}
