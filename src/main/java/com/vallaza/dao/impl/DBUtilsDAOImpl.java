/*
 * Implements the generic JDBC dialect of DBUtilsDAO, reading schema details from DatabaseMetaData
 * and emitting plain DDL strings. Every metadata read goes through withMetaData, which holds a
 * lock on the template's DataSource and gives a callback the connection and its metadata.
 * findTable first resolves the stored schema and table names, and the column, index and drop paths
 * then use those names. Generated statements all pass through execute, which logs them before
 * running. On H2, triggers are disabled by rebuilding their CREATE TRIGGER text, keeping it in a
 * static map and dropping them, so enableDisabledTriggers must later be called with the returned
 * names to recreate them.
 */
package com.vallaza.dao.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.IndexBean;
import com.vallaza.domain.impl.NestedTableBean;

/**
 * The base dialect: works through JDBC DatabaseMetaData and plain DDL (runs on H2 in any mode).
 * Names are looked up as given and, when not found, in upper case. Tablespace clauses are
 * appended only when a tablespace is given and the database knows tablespaces (not H2).
 * Platforms without user-defined or nested types, partitions, trace or parallel DML get no-ops
 * for those.
 */
public class DBUtilsDAOImpl implements DBUtilsDAO {

	/**
	 * Every statement sent through execute is logged here at debug level before it runs.
	 */
	private static final Log log = LogFactory.getLog(DBUtilsDAOImpl.class);

	/** CREATE TRIGGER statements of triggers disabled (dropped) by disableEnabledTriggers, by schema.name. */
	private static final Map<String, String> disabledTriggerDdl = new ConcurrentHashMap<String, String>();

	// ------------------------------------------------------------------ names and metadata

	protected static String qualify(String schemaName, String name) {
		// A null or blank schema yields the bare name, so qualify(" ", "T") gives "T" and
		// qualify("S", "T") gives "S.T"; nothing is quoted, so names keep the case they were
		// given.
		if (schemaName == null || schemaName.trim().length() == 0) {
			return name;
		}
		return schemaName + "." + name;
	}

	/**
	 * Whitespace-only strings count as empty, the same as null.
	 */
	protected static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** Runs the callback with the template's connection metadata. */
	protected <T> T withMetaData(JdbcTemplate jdbcTemplate, final MetaDataCallback<T> callback) {
		// The threads of a step share the template's one connection, whose metadata calls must not overlap.
		synchronized (jdbcTemplate.getDataSource()) {
			// The lock is the DataSource object itself, so any templates built on the same
			// DataSource also queue here; an SQLException thrown in the callback reaches callers
			// as Spring's DataAccessException.
			return jdbcTemplate.execute(new ConnectionCallback<T>() {
				public T doInConnection(Connection con) throws SQLException, DataAccessException {
					return callback.doWith(con.getMetaData(), con);
				}
			});
		}
	}

	/**
	 * The callback gets the connection as well as its metadata so it can make connection calls
	 * such as getSchema inside the same locked block.
	 */
	protected interface MetaDataCallback<T> {
		T doWith(DatabaseMetaData meta, Connection con) throws SQLException;
	}

	/**
	 * toUpperCase without an argument uses the JVM default locale.
	 */
	protected static String upper(String value) {
		return value == null ? null : value.toUpperCase();
	}

	/** The table's real {schema, table} names as the database stores them, or null when there is no such table. */
	protected String[] findTable(JdbcTemplate jdbcTemplate, final String tableName, final String schemaName,
			final boolean includeViews) {
		return withMetaData(jdbcTemplate, new MetaDataCallback<String[]>() {
			public String[] doWith(DatabaseMetaData meta, Connection con) throws SQLException {
				// The names are tried as given and then upper-cased, so ("app", "orders") first
				// looks for app/orders and then for APP/ORDERS; the first matching row wins.
				String[][] candidates = { { schemaName, tableName }, { upper(schemaName), upper(tableName) } };
				for (String[] candidate : candidates) {
					// A blank schema is passed as null so that it does not narrow the search, and
					// the catalog is always null.
					ResultSet rs = meta.getTables(null, isEmpty(candidate[0]) ? null : candidate[0], candidate[1], null);
					try {
						while (rs.next()) {
							// String.valueOf turns a null TABLE_TYPE into "NULL", which matches
							// neither test; any type containing TABLE, such as TABLE or BASE
							// TABLE, is accepted.
							String type = String.valueOf(rs.getString("TABLE_TYPE")).toUpperCase();
							if (type.contains("TABLE") || (includeViews && type.contains("VIEW"))) {
								// When the caller gave no schema, only rows from the connection's
								// current schema count, so a table with the same name in another
								// schema is not picked.
								if (isEmpty(schemaName) && !isCurrentSchema(con, rs.getString("TABLE_SCHEM"))) {
									continue;
								}
								return new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") };
							}
						}
					} finally {
						rs.close();
					}
				}
				// Reached only when neither the given nor the upper-cased names matched an
				// accepted row.
				return null;
			}
		});
	}

	/**
	 * A null value on either side counts as a match, and any Throwable from getSchema, including
	 * linkage errors, also yields true, which effectively switches the current-schema filter off.
	 */
	private static boolean isCurrentSchema(Connection con, String schema) {
		try {
			String current = con.getSchema();
			return current == null || schema == null || current.equalsIgnoreCase(schema);
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * The check is a case-insensitive search for H2 in the product name; each call makes a fresh
	 * locked metadata round trip.
	 */
	protected boolean isH2(JdbcTemplate jdbcTemplate) {
		return withMetaData(jdbcTemplate, new MetaDataCallback<Boolean>() {
			public Boolean doWith(DatabaseMetaData meta, Connection con) throws SQLException {
				return Boolean.valueOf(String.valueOf(meta.getDatabaseProductName()).toUpperCase().contains("H2"));
			}
		}).booleanValue();
	}

	/**
	 * Failures surface as Spring DataAccessException, and callers such as purgeTable and
	 * dropIndexes depend on that type to recover.
	 */
	protected void execute(JdbcTemplate jdbcTemplate, String sql) {
		log.debug(sql);
		jdbcTemplate.execute(sql);
	}

	// ------------------------------------------------------------------ tables and columns

	public boolean doesTableExist(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		return doesTableExist(tableName, schemaName, jdbcTemplate, false);
	}

	public boolean doesTableExist(String tableName, String schemaName, JdbcTemplate jdbcTemplate,
			boolean includeViews) {
		// The four-argument overload leaves views out, so an existing view reports false there.
		return findTable(jdbcTemplate, tableName, schemaName, includeViews) != null;
	}

	public boolean doesColumnExist(String columnName, String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		// The name is compared without regard to case; a missing table yields an empty column list
		// and therefore false.
		for (ColumnBean column : getColumnDetails(tableName, schemaName, jdbcTemplate)) {
			if (column.getColumnName().equalsIgnoreCase(columnName)) {
				return true;
			}
		}
		return false;
	}

	public List<ColumnBean> getColumnDetails(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		// Views are included here, so the columns of a view can also be read; an unknown table
		// gives an empty list rather than an error.
		final String[] table = findTable(jdbcTemplate, tableName, schemaName, true);
		if (table == null) {
			return new ArrayList<ColumnBean>();
		}
		return withMetaData(jdbcTemplate, new MetaDataCallback<List<ColumnBean>>() {
			public List<ColumnBean> doWith(DatabaseMetaData meta, Connection con) throws SQLException {
				// Primary-key columns are collected and their result set closed before the column
				// query opens; membership is then tested by the exact stored name.
				Set<String> keys = new HashSet<String>();
				ResultSet rs = meta.getPrimaryKeys(null, table[0], table[1]);
				try {
					while (rs.next()) {
						keys.add(rs.getString("COLUMN_NAME"));
					}
				} finally {
					rs.close();
				}
				List<ColumnBean> columns = new ArrayList<ColumnBean>();
				rs = meta.getColumns(null, table[0], table[1], null);
				try {
					while (rs.next()) {
						ColumnBean column = new ColumnBean();
						column.setColumnName(rs.getString("COLUMN_NAME"));
						column.setColumnType(rs.getString("TYPE_NAME"));
						// COLUMN_SIZE serves as the length for every column and also as the
						// precision for numeric types; getInt returns 0 for SQL NULL, which later
						// leaves the type without a size.
						int size = rs.getInt("COLUMN_SIZE");
						column.setLength(size);
						if (isNumericType(column.getColumnType())) {
							column.setPrecision(size);
							column.setScale(rs.getInt("DECIMAL_DIGITS"));
						}
						// Only columnNoNulls makes a column NOT NULL, so columnNullableUnknown is
						// treated as nullable.
						column.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
						column.setPrimaryKey(keys.contains(column.getColumnName()));
						columns.add(column);
					}
				} finally {
					rs.close();
				}
				return columns;
			}
		});
	}

	/**
	 * Only these exact names count, so INTEGER or BIGINT are not numeric here and are written
	 * without a precision.
	 */
	protected static boolean isNumericType(String type) {
		String t = upper(type);
		return t != null && (t.equals("NUMERIC") || t.equals("NUMBER") || t.equals("DECIMAL") || t.equals("DEC"));
	}

	/**
	 * LOB and LONG types are excluded before the CHAR test, so CHARACTER LARGE OBJECT and LONG
	 * VARCHAR return false while CHARACTER VARYING and VARCHAR return true.
	 */
	protected static boolean isLengthType(String type) {
		String t = upper(type);
		if (t == null || t.contains("LARGE OBJECT") || t.contains("LOB") || t.contains("LONG")) {
			return false;
		}
		return t.contains("CHAR") || t.contains("VARYING") || t.equals("RAW") || t.equals("BINARY")
				|| t.equals("VARBINARY");
	}

	/** The column's type as written in DDL, e.g. CHARACTER VARYING(50), NUMERIC(12,2), TIMESTAMP. */
	protected String getColumnTypeDefinition(ColumnBean column) {
		String type = column.getColumnType();
		// A type that already carries a size, such as VARCHAR(20), is returned unchanged.
		if (type == null || type.contains("(")) {
			return type;
		}
		// For example, CHARACTER VARYING with length 50 becomes CHARACTER VARYING(50), while a
		// length of 0 leaves the bare type.
		if (isLengthType(type) && column.getLength() > 0) {
			return type + "(" + column.getLength() + ")";
		}
		if (isNumericType(type)) {
			// Precision falls back to length, so NUMERIC with precision 12 and scale 2 becomes
			// NUMERIC(12,2), scale 0 gives NUMERIC(12), and 0 for both gives plain NUMERIC.
			int precision = column.getPrecision() > 0 ? column.getPrecision() : column.getLength();
			if (precision > 0) {
				return column.getScale() > 0 ? type + "(" + precision + "," + column.getScale() + ")"
						: type + "(" + precision + ")";
			}
		}
		return type;
	}

	public String getCreateTableScript(String tableName, String schemaName, List<ColumnBean> columns) {
		// Only names, types and NOT NULL are written, in list order; no primary key or defaults
		// are included, and an empty list produces "CREATE TABLE T ()".
		StringBuffer script = new StringBuffer("CREATE TABLE ").append(qualify(schemaName, tableName)).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			ColumnBean column = columns.get(i);
			script.append(i == 0 ? "" : ", ").append(column.getColumnName()).append(' ')
					.append(getColumnTypeDefinition(column));
			if (!column.isNullable()) {
				script.append(" NOT NULL");
			}
		}
		return script.append(")").toString();
	}

	public void createTable(JdbcTemplate jdbcTemplate, String tableName, String schemaName, List<ColumnBean> columns,
			String dataTablespace, String indexTablespace) {
		// The script is wrapped and passed on so that the tablespace handling lives in
		// executeCreateTable alone.
		executeCreateTable(jdbcTemplate, new StringBuffer(getCreateTableScript(tableName, schemaName, columns)),
				dataTablespace, indexTablespace);
	}

	public void createTable(JdbcTemplate jdbcTemplate, String tableName, String schemaName, List<ColumnBean> columns,
			String dataTablespace, String indexTablespace, Object options) {
		createTable(jdbcTemplate, tableName, schemaName, columns, dataTablespace, indexTablespace);
	}

	public void createTable(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate, String sourceSchemaName,
			String tableName, String targetSchemaName, List<ColumnBean> columns, String dataTablespace,
			String indexTablespace, int options) {
		createTable(targetJdbcTemplate, tableName, targetSchemaName, columns, dataTablespace, indexTablespace);
	}

	public void executeCreateTable(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace) {
		String sql = statement.toString();
		// The emptiness test runs first, so isH2 queries the metadata only when a tablespace is
		// given; the result looks like "CREATE TABLE S.T (A INT) TABLESPACE DATA1".
		if (!isEmpty(dataTablespace) && !isH2(jdbcTemplate)) {
			sql = sql + " TABLESPACE " + dataTablespace;
		}
		execute(jdbcTemplate, sql);
	}

	public void executeCreateTable(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace, int options) {
		executeCreateTable(jdbcTemplate, statement, dataTablespace, indexTablespace);
	}

	public void executeCreateIndex(JdbcTemplate jdbcTemplate, StringBuffer statement, String dataTablespace,
			String indexTablespace) {
		String sql = statement.toString();
		// The same rule as for tables, except that the index tablespace is the one appended.
		if (!isEmpty(indexTablespace) && !isH2(jdbcTemplate)) {
			sql = sql + " TABLESPACE " + indexTablespace;
		}
		execute(jdbcTemplate, sql);
	}

	public void executeAlterTable(JdbcTemplate jdbcTemplate, StringBuffer statement) {
		execute(jdbcTemplate, statement.toString());
	}

	public void addColumnToTable(String tableName, String columnName, String columnType, String schemaName,
			JdbcTemplate jdbcTemplate) {
		// The column type is inserted verbatim, so it must already be valid DDL such as
		// VARCHAR(30).
		execute(jdbcTemplate, "ALTER TABLE " + qualify(schemaName, tableName) + " ADD " + columnName + " " + columnType);
	}

	public void dropColumnFromTable(String tableName, String columnName, String schemaName, JdbcTemplate jdbcTemplate) {
		execute(jdbcTemplate, "ALTER TABLE " + qualify(schemaName, tableName) + " DROP COLUMN " + columnName);
	}

	public String getAlterTableScript(String tableName, String schemaName, ColumnBean column, boolean add) {
		return getAlterTableScript(tableName, schemaName, column, add, null);
	}

	public String getAlterTableScript(String tableName, String schemaName, ColumnBean column, boolean add,
			List<ColumnBean> currentColumns) {
		String table = qualify(schemaName, tableName);
		if (add) {
			// added columns stay nullable: the table may hold rows already
			return "ALTER TABLE " + table + " ADD " + column.getColumnName() + " " + getColumnTypeDefinition(column);
		}
		// Only the data type is changed, for example "ALTER TABLE S.T ALTER COLUMN NAME SET DATA
		// TYPE CHARACTER VARYING(100)"; nullability is not touched.
		return "ALTER TABLE " + table + " ALTER COLUMN " + column.getColumnName() + " SET DATA TYPE "
				+ getColumnTypeDefinition(column);
	}

	public void dropTable(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		// An absent table raises a DataAccessException, since no existence check is made.
		execute(jdbcTemplate, "DROP TABLE " + qualify(schemaName, tableName));
	}

	public void purgeTable(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		String table = qualify(schemaName, tableName);
		try {
			// TRUNCATE is tried first; if it fails, the DELETE runs instead, and a failure of the
			// DELETE propagates to the caller.
			execute(jdbcTemplate, "TRUNCATE TABLE " + table);
		} catch (DataAccessException e) {
			// e.g. the table is referenced by foreign keys
			log.debug("TRUNCATE of " + table + " failed, deleting: " + e.getMessage());
			execute(jdbcTemplate, "DELETE FROM " + table);
		}
	}

	public boolean isTableEmpty(String tableName, String schemaName, JdbcTemplate jdbcTemplate) {
		// setMaxRows(1) means at most one row is fetched, and closing the statement in finally
		// also closes its result set under JDBC rules; this path does not take the metadata lock.
		final String sql = "SELECT 1 FROM " + qualify(schemaName, tableName);
		return jdbcTemplate.execute(new ConnectionCallback<Boolean>() {
			public Boolean doInConnection(Connection con) throws SQLException, DataAccessException {
				Statement statement = con.createStatement();
				try {
					statement.setMaxRows(1);
					ResultSet rs = statement.executeQuery(sql);
					return Boolean.valueOf(!rs.next());
				} finally {
					statement.close();
				}
			}
		}).booleanValue();
	}

	public List<String> getAllUserTables(JdbcTemplate jdbcTemplate) {
		return withMetaData(jdbcTemplate, new MetaDataCallback<List<String>>() {
			public List<String> doWith(DatabaseMetaData meta, Connection con) throws SQLException {
				List<String> tables = new ArrayList<String>();
				// The current schema from getSchema is the filter, and a null schema there lists
				// tables of every schema; names are returned unqualified.
				ResultSet rs = meta.getTables(null, con.getSchema(), null, null);
				try {
					while (rs.next()) {
						if (String.valueOf(rs.getString("TABLE_TYPE")).toUpperCase().contains("TABLE")) {
							tables.add(rs.getString("TABLE_NAME"));
						}
					}
				} finally {
					rs.close();
				}
				return tables;
			}
		});
	}

	public boolean areColumnsSame(List<ColumnBean> columns1, List<ColumnBean> columns2) {
		// Equal sizes are required first; the differences are then taken in both directions
		// because one pass flags only a source side that is wider or of another type.
		if (columns1.size() != columns2.size()) {
			return false;
		}
		return getColumnDifferences(columns1, columns2).isEmpty() && getColumnDifferences(columns2, columns1).isEmpty();
	}

	public Map<ColumnBean, String> getColumnDifferences(List<ColumnBean> sourceColumns, List<ColumnBean> targetColumns) {
		return getColumnDifferences(sourceColumns, targetColumns, 0);
	}

	/**
	 * A source column missing from the target is marked "A", and a wider or different source
	 * column is marked "M"; mode 1 reports only the "A" entries. Target-only columns never appear,
	 * and the LinkedHashMap keeps source order.
	 */
	public Map<ColumnBean, String> getColumnDifferences(List<ColumnBean> sourceColumns, List<ColumnBean> targetColumns,
			int mode) {
		Map<ColumnBean, String> differences = new LinkedHashMap<ColumnBean, String>();
		for (ColumnBean source : sourceColumns) {
			ColumnBean target = null;
			// Columns are matched by name without regard to case, using a linear scan of the
			// target list for each source column.
			for (ColumnBean candidate : targetColumns) {
				if (candidate.getColumnName().equalsIgnoreCase(source.getColumnName())) {
					target = candidate;
					break;
				}
			}
			if (target == null) {
				differences.put(source, "A");
			} else if (mode != 1 && isWiderOrOtherType(source, target)) {
				differences.put(source, "M");
			}
		}
		return differences;
	}

	/**
	 * Type names are compared without regard to case, and a null source type skips that test. Only
	 * a wider source is flagged, so VARCHAR(50) against VARCHAR(40) is flagged but not the
	 * reverse, and NUMERIC(10,3) against NUMERIC(12,2) is flagged on its scale.
	 */
	private static boolean isWiderOrOtherType(ColumnBean source, ColumnBean target) {
		String sourceType = upper(source.getColumnType());
		if (sourceType != null && !sourceType.equals(upper(target.getColumnType()))) {
			return true;
		}
		if (isLengthType(sourceType) && source.getLength() > target.getLength()) {
			return true;
		}
		return isNumericType(sourceType)
				&& (source.getPrecision() > target.getPrecision() || source.getScale() > target.getScale());
	}

	/** ColumnBean carries no formula flag, so the base platform keeps every column. */
	public List<ColumnBean> removeFormulaColumn(List<ColumnBean> columns) {
		// The same list instance is returned.
		return columns;
	}

	// ------------------------------------------------------------------ user-defined and nested types

	public HashMap<String, String> getColumnTypeOwnersMap(List<ColumnBean> columns, JdbcTemplate jdbcTemplate) {
		// Only columns with a non-blank owner are recorded, keyed by type name; if the same type
		// appears with two owners, the later one wins.
		HashMap<String, String> owners = new HashMap<String, String>();
		for (ColumnBean column : columns) {
			if (!isEmpty(column.getColumnTypeOwner())) {
				owners.put(column.getColumnType(), column.getColumnTypeOwner());
			}
		}
		return owners;
	}

	public List<ColumnBean> prefixSourceSchemaNameToCustomType(List<ColumnBean> columns,
			HashMap<String, String> typeOwners) {
		// The beans are changed in place and the same list is returned; types already containing a
		// dot are skipped, so repeat calls do not prefix twice, e.g. ADDRESS_T with owner SRC
		// becomes SRC.ADDRESS_T once.
		for (ColumnBean column : columns) {
			String owner = typeOwners.get(column.getColumnType());
			if (owner != null && !column.getColumnType().contains(".")) {
				column.setColumnType(owner + "." + column.getColumnType());
			}
		}
		return columns;
	}

	public void compileUserDefinedDataType(HashMap<String, String> typeOwners, String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String targetSchemaName, JdbcTemplate targetJdbcTemplate) {
		// No DDL is issued; the only effect is a warning that lists the type names.
		if (!typeOwners.isEmpty()) {
			log.warn("User-defined types are not supported on this platform: " + typeOwners.keySet());
		}
	}

	public void createSynonymForUserDefinedDataType(HashMap<String, String> typeOwners, String sourceSchemaName,
			String targetSchemaName, JdbcTemplate jdbcTemplate) {
		compileUserDefinedDataType(typeOwners, sourceSchemaName, jdbcTemplate, targetSchemaName, jdbcTemplate);
	}

	public ArrayList<String> getUserDefinedDataType(HashMap<String, String> typeOwners, String schemaName,
			JdbcTemplate jdbcTemplate) {
		// This runs the same warning path and always returns an empty list.
		compileUserDefinedDataType(typeOwners, schemaName, jdbcTemplate, schemaName, jdbcTemplate);
		return new ArrayList<String>();
	}

	public List<NestedTableBean> getNestedTables(JdbcTemplate jdbcTemplate, List<ColumnBean> columns) {
		// A fresh empty list, so isTableNested always reports false on this platform.
		return new ArrayList<NestedTableBean>();
	}

	public boolean isTableNested(JdbcTemplate jdbcTemplate, List<ColumnBean> columns) {
		return !getNestedTables(jdbcTemplate, columns).isEmpty();
	}

	public void compileNestedTableTypes(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			List<NestedTableBean> nestedTables) {
		if (nestedTables != null && !nestedTables.isEmpty()) {
			log.warn("Nested tables are not supported on this platform");
		}
	}

	// ------------------------------------------------------------------ indexes

	public List<IndexBean> getIndexDetailsForTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName) {
		// Views are excluded, so a view yields an empty index list.
		final String[] table = findTable(jdbcTemplate, tableName, schemaName, false);
		if (table == null) {
			return new ArrayList<IndexBean>();
		}
		return withMetaData(jdbcTemplate, new MetaDataCallback<List<IndexBean>>() {
			public List<IndexBean> doWith(DatabaseMetaData meta, Connection con) throws SQLException {
				// Indexes backing the primary key are left out of the result, so neither copying
				// nor dropIndexes touches them.
				Set<String> keyIndexes = getKeyIndexNames(meta, table);
				Map<String, IndexBean> indexes = new LinkedHashMap<String, IndexBean>();
				// Passing false for unique lists every index, with one row per index column; rows
				// with no index or column name, such as table statistics, are skipped. JDBC orders
				// rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so columns are added
				// in key order.
				ResultSet rs = meta.getIndexInfo(null, table[0], table[1], false, false);
				try {
					while (rs.next()) {
						String name = rs.getString("INDEX_NAME");
						String column = rs.getString("COLUMN_NAME");
						if (name == null || column == null || keyIndexes.contains(name)) {
							continue;
						}
						IndexBean index = indexes.get(name);
						if (index == null) {
							index = new IndexBean();
							index.setIndexName(name);
							// Uniqueness is taken from the first row seen for each index name.
							index.setUniqueRule(rs.getBoolean("NON_UNIQUE") ? "NONUNIQUE" : "UNIQUE");
							index.setIndexColumns(new ArrayList<String>());
							indexes.put(name, index);
						}
						index.getIndexColumns().add(column);
					}
				} finally {
					rs.close();
				}
				return new ArrayList<IndexBean>(indexes.values());
			}
		});
	}

	/** Names of the indexes that back the primary key. */
	private static Set<String> getKeyIndexNames(DatabaseMetaData meta, String[] table) throws SQLException {
		// PK_NAME holds the constraint name, which counts as an index name only where the two
		// match; the second, unique-only query runs only when the table has key columns.
		Set<String> names = new HashSet<String>();
		ResultSet rs = meta.getPrimaryKeys(null, table[0], table[1]);
		Set<String> keyColumns = new HashSet<String>();
		try {
			while (rs.next()) {
				keyColumns.add(rs.getString("COLUMN_NAME"));
				if (rs.getString("PK_NAME") != null) {
					names.add(rs.getString("PK_NAME"));
				}
			}
		} finally {
			rs.close();
		}
		if (!keyColumns.isEmpty()) {
			// H2 names the index of the primary key PRIMARY_KEY_xx
			rs = meta.getIndexInfo(null, table[0], table[1], true, false);
			try {
				while (rs.next()) {
					String name = rs.getString("INDEX_NAME");
					if (name != null && name.toUpperCase().startsWith("PRIMARY_KEY")) {
						names.add(name);
					}
				}
			} finally {
				rs.close();
			}
		}
		return names;
	}

	public String getCreateIndexScript(IndexBean index, String tableName, String schemaName) {
		// The index name is qualified with the same schema as the table, e.g. "CREATE UNIQUE INDEX
		// S.IX_A ON S.T (A, B)"; any rule other than UNIQUE produces a plain INDEX.
		StringBuffer script = new StringBuffer("CREATE ");
		if ("UNIQUE".equalsIgnoreCase(index.getUniqueRule())) {
			script.append("UNIQUE ");
		}
		script.append("INDEX ").append(qualify(schemaName, index.getIndexName())).append(" ON ")
				.append(qualify(schemaName, tableName)).append(" (");
		for (int i = 0; i < index.getIndexColumns().size(); i++) {
			script.append(i == 0 ? "" : ", ").append(index.getIndexColumns().get(i));
		}
		return script.append(")").toString();
	}

	public String getIndexPartitionCreateScript(JdbcTemplate sourceJdbcTemplate, String createIndexScript,
			String indexName, String sourceSchemaName, String tableName, String dataTablespace,
			String indexTablespace, int options) {
		// With no partitions on this platform, the given script is passed back unchanged.
		return createIndexScript;
	}

	public void dropTableIndexes(JdbcTemplate jdbcTemplate, String schemaName, String tableName) {
		dropIndexes(jdbcTemplate, schemaName, tableName, false);
	}

	public void dropUniqueIndexesOnTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName) {
		dropIndexes(jdbcTemplate, schemaName, tableName, true);
	}

	private void dropIndexes(JdbcTemplate jdbcTemplate, String schemaName, String tableName, boolean uniqueOnly) {
		// The table is resolved here so that DROP INDEX uses the stored schema name; an unknown
		// table drops nothing.
		String[] table = findTable(jdbcTemplate, tableName, schemaName, false);
		if (table == null) {
			return;
		}
		for (IndexBean index : getIndexDetailsForTable(jdbcTemplate, schemaName, tableName)) {
			// When only unique indexes are wanted, every NONUNIQUE entry is skipped.
			if (uniqueOnly && !"UNIQUE".equalsIgnoreCase(index.getUniqueRule())) {
				continue;
			}
			try {
				// Each failure is logged and the loop moves on, so one undroppable index does not
				// stop the rest.
				execute(jdbcTemplate, "DROP INDEX " + qualify(table[0], index.getIndexName()));
			} catch (DataAccessException e) {
				// an index that belongs to a constraint stays
				log.warn("Index " + index.getIndexName() + " not dropped: " + e.getMessage());
			}
		}
	}

	// ------------------------------------------------------------------ constraints and triggers

	public void disableConstraints(JdbcTemplate jdbcTemplate, String schemaName, String tableName,
			Object constraintType, boolean cascade) {
		// On H2 the table's referential checks are switched off as a whole; other platforms only
		// get a warning and no exception.
		if (isH2(jdbcTemplate)) {
			execute(jdbcTemplate, "ALTER TABLE " + qualify(schemaName, tableName) + " SET REFERENTIAL_INTEGRITY FALSE");
		} else {
			log.warn("Disabling constraints is not supported on this platform");
		}
	}

	public void enableConstraints(JdbcTemplate jdbcTemplate, String schemaName, String tableName, Object constraintType) {
		// This reverses disableConstraints, and on H2 the table's foreign keys are checked again
		// from this point on.
		if (isH2(jdbcTemplate)) {
			execute(jdbcTemplate, "ALTER TABLE " + qualify(schemaName, tableName) + " SET REFERENTIAL_INTEGRITY TRUE");
		} else {
			log.warn("Enabling constraints is not supported on this platform");
		}
	}

	/**
	 * The CREATE TRIGGER statements of the table's triggers that fire on the event (all when the
	 * event is null), by trigger name. H2 keeps triggers in INFORMATION_SCHEMA.TRIGGERS, one row per event.
	 */
	public Map<String, String> getTriggerDefinitions(JdbcTemplate jdbcTemplate, String schemaName, String tableName,
			final String triggeringEvent) {
		final Map<String, String> ddl = new LinkedHashMap<String, String>();
		// A missing table or a non-H2 database yields an empty map, so no triggers are disabled
		// there.
		String[] table = findTable(jdbcTemplate, tableName, schemaName, false);
		if (table == null || !isH2(jdbcTemplate)) {
			return ddl;
		}
		final Map<String, List<String>> events = new LinkedHashMap<String, List<String>>();
		final Map<String, String[]> rows = new HashMap<String, String[]>();
		// H2 returns one row per trigger event; events collects those events per name in row
		// order, while rows keeps the first row's other fields at indexes 0 schema, 1 timing, 2
		// orientation, 3 Java class, 4 queue, 5 no-wait, 6 table schema and 7 table name.
		jdbcTemplate.query("SELECT TRIGGER_SCHEMA, TRIGGER_NAME, EVENT_MANIPULATION, ACTION_TIMING, "
				+ "ACTION_ORIENTATION, JAVA_CLASS, QUEUE_SIZE, NO_WAIT, EVENT_OBJECT_SCHEMA, EVENT_OBJECT_TABLE "
				+ "FROM INFORMATION_SCHEMA.TRIGGERS WHERE EVENT_OBJECT_SCHEMA = ? AND EVENT_OBJECT_TABLE = ?",
				new Object[] { table[0], table[1] }, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						String name = rs.getString("TRIGGER_NAME");
						if (!events.containsKey(name)) {
							events.put(name, new ArrayList<String>());
							rows.put(name, new String[] { rs.getString("TRIGGER_SCHEMA"), rs.getString("ACTION_TIMING"),
									rs.getString("ACTION_ORIENTATION"), rs.getString("JAVA_CLASS"),
									rs.getString("QUEUE_SIZE"), rs.getString("NO_WAIT"),
									rs.getString("EVENT_OBJECT_SCHEMA"), rs.getString("EVENT_OBJECT_TABLE") });
						}
						// For example, trigger TR firing on INSERT and UPDATE produces two rows,
						// and events ends up holding [INSERT, UPDATE].
						events.get(name).add(rs.getString("EVENT_MANIPULATION"));
					}
				});
		for (String name : events.keySet()) {
			List<String> triggerEvents = events.get(name);
			// A trigger is kept when any one of its events matches, ignoring case and surrounding
			// spaces.
			if (triggeringEvent != null && !containsIgnoreCase(triggerEvents, triggeringEvent)) {
				continue;
			}
			String[] row = rows.get(name);
			// A trigger without a Java class cannot be rebuilt from these fields, so it is left
			// out and is never dropped by disableEnabledTriggers.
			if (row[3] == null) {
				log.warn("Trigger " + name + " has no Java class and cannot be disabled");
				continue;
			}
			// The text is assembled like "CREATE TRIGGER PUBLIC.TR BEFORE INSERT, UPDATE ON
			// PUBLIC.T FOR EACH ROW QUEUE 1024 NOWAIT CALL "a.b.AuditTrigger"".
			StringBuffer sql = new StringBuffer("CREATE TRIGGER ").append(row[0]).append('.').append(name).append(' ')
					.append(row[1]).append(' ');
			for (int i = 0; i < triggerEvents.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(triggerEvents.get(i));
			}
			sql.append(" ON ").append(row[6]).append('.').append(row[7]);
			if ("ROW".equalsIgnoreCase(row[2])) {
				sql.append(" FOR EACH ROW");
			}
			if (row[4] != null) {
				sql.append(" QUEUE ").append(row[4]);
			}
			if ("TRUE".equalsIgnoreCase(row[5])) {
				sql.append(" NOWAIT");
			}
			sql.append(" CALL \"").append(row[3]).append('"');
			// The schema.name key is also what DROP TRIGGER receives and what
			// enableDisabledTriggers looks up.
			ddl.put(row[0] + "." + name, sql.toString());
		}
		return ddl;
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		for (String candidate : values) {
			// Null candidates are skipped, and both sides are trimmed before the case-insensitive
			// comparison.
			if (candidate != null && candidate.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * H2 cannot disable a trigger, so it is dropped and its CREATE statement kept until
	 * enableDisabledTriggers creates it again. Returns the schema-qualified trigger names.
	 */
	public List<String> disableEnabledTriggers(JdbcTemplate jdbcTemplate, String schemaName, String tableName,
			String triggeringEvent) {
		List<String> names = new ArrayList<String>();
		// Only triggers that getTriggerDefinitions could rebuild are dropped, which keeps every
		// dropped trigger restorable.
		Map<String, String> ddl = getTriggerDefinitions(jdbcTemplate, schemaName, tableName, triggeringEvent);
		for (Map.Entry<String, String> trigger : ddl.entrySet()) {
			// The definition is stored before the DROP, so it is kept even if the DROP fails; the
			// static map is shared across instances and threads, and disabling the same trigger
			// again overwrites the entry.
			disabledTriggerDdl.put(trigger.getKey(), trigger.getValue());
			execute(jdbcTemplate, "DROP TRIGGER " + trigger.getKey());
			names.add(trigger.getKey());
		}
		return names;
	}

	public void enableDisabledTriggers(JdbcTemplate jdbcTemplate, List<String> triggerNames, String schemaName) {
		if (triggerNames == null) {
			return;
		}
		for (String name : triggerNames) {
			// Names without a dot are qualified with schemaName, but the map is case-sensitive, so
			// "tr" does not find "PUBLIC.TR"; passing the names returned by disableEnabledTriggers
			// matches exactly.
			String key = name.contains(".") ? name : qualify(schemaName, name);
			// remove ensures each stored definition is recreated at most once; a repeated call
			// only logs a warning, and the entry has already left the map when the CREATE runs.
			String ddl = disabledTriggerDdl.remove(key);
			if (ddl == null) {
				log.warn("No disabled trigger " + key);
				continue;
			}
			execute(jdbcTemplate, ddl);
		}
	}

	// ------------------------------------------------------------------ statistics, session, partitions

	public void analyzeTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName, String estimatePercent,
			Object partitionName) {
		// Delegates with a null degree.
		analyzeTable(jdbcTemplate, schemaName, tableName, estimatePercent, partitionName, null);
	}

	public void analyzeTable(JdbcTemplate jdbcTemplate, String schemaName, String tableName, String estimatePercent,
			Object partitionName, String degree) {
		// Only H2 receives an ANALYZE statement; on other platforms nothing happens and no warning
		// is logged.
		if (isH2(jdbcTemplate)) {
			execute(jdbcTemplate, "ANALYZE TABLE " + qualify(schemaName, tableName));
		}
	}

	/**
	 * The trace and parallel-DML methods are no-ops that only log at debug level, so callers may
	 * invoke them on any platform.
	 */
	public void enableTrace(Connection connection, String traceLevel, String traceFileIdentifier) {
		log.debug("SQL trace is not available on this platform");
	}

	public void disableTrace(Connection connection) {
		log.debug("SQL trace is not available on this platform");
	}

	public void enableParallelDml(Connection connection) {
		log.debug("Parallel DML is not available on this platform");
	}

	public void disableParallelDml(Connection connection) {
		log.debug("Parallel DML is not available on this platform");
	}

	public int syncPartitions(JdbcTemplate sourceJdbcTemplate, JdbcTemplate targetJdbcTemplate,
			String sourceSchemaName, String tableName, String targetSchemaName, String dataTablespace,
			String indexTablespace, int options) {
		// Returns 0, the number of partitions handled, since no partitions are synced here.
		return 0;
	}

	/** H2 tables have the _ROWID_ pseudo column (a BIGINT). */
	public String[] getRowIdColumnDetails() {
		// The pair is {column name, column type}, and a new array is built on every call.
		return new String[] { "_ROWID_", "NUMBER(19)" };
	}

	public String[] getRowNumberColumnDetails() {
		// Callers receive null rather than an empty array and must check for it.
		return null;
	}
}
