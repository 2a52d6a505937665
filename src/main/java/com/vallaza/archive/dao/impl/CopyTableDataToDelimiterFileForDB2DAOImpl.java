package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;

import java.sql.ResultSet;
import java.sql.Types;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DB2 variant. It maps the long types onto LOB types before delegating, so they take the delimiter
 * parent's large-object path.
 */
public class CopyTableDataToDelimiterFileForDB2DAOImpl extends CopyTableDataToDelimiterFileDAOImpl {

	/**
	 * Handles special data types.
	 * 
	 * @param pathName
	 *            - Path of the archive file
	 * @param tableName
	 *            - fully qualified name of the table whose data needs to be
	 *            copied
	 * @param sourceDataResultSet
	 *            - source resultset
	 * @param columnName
	 *            - name of the Column
	 * @param columnType
	 *            - Type of the column as defined by the JDBC DataType
	 * @param columnIndex
	 *            - Index of the column whose data is getting written
	 * @param columnSeparator
	 *            - the column value separator
	 * @param arraySeparator
	 *            - the array element separator
	 * @param amFileOutputStream
	 *            - the Archive Mate output stream
	 * @param jobId
	 *            - Id of the job
	 * @param rowSeparator
	 *            - the row separator
	 * @param maxFileSize
	 *            - Maximum size of the archive file
	 * @param useSeparateFileForLargeDataTypes
	 *            -whether the data of large types needs to be created in a
	 *            separate file.
	 * @throws Exception
	 */
	protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName,
			int columnType, int columnIndex, String columnSeparator, String arraySeparator,
			ArchiveOutputStream amFileOutputStream, int jobId, String rowSeparator, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, Integer retentionSchedule, boolean isBulkExtractModeEnabled,
			JdbcTemplate sourceJdbcTemplate) throws Exception {
		switch (columnType) {

		// LONGVARBINARY is handled exactly like BLOB, including a separate file when
		// useSeparateFileForLargeDataTypes is set.
		case Types.LONGVARBINARY:
			columnType = Types.BLOB;
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex,
					columnSeparator, arraySeparator, amFileOutputStream, jobId, rowSeparator, maxFileSize,
					useSeparateFileForLargeDataTypes, retentionSchedule, isBulkExtractModeEnabled, sourceJdbcTemplate);

			break;

		// LONGVARCHAR is handled as CLOB. Only the type changes, and every other argument passes
		// through unchanged.
		case Types.LONGVARCHAR:
			columnType = Types.CLOB;
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnSeparator,
					arraySeparator, amFileOutputStream, jobId, rowSeparator, maxFileSize, useSeparateFileForLargeDataTypes, retentionSchedule,
					isBulkExtractModeEnabled, sourceJdbcTemplate);
			break;

		// All other types reach the parent unchanged, including VARBINARY, which the parent still
		// treats as a large object.
		default:
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnSeparator,
					arraySeparator, amFileOutputStream, jobId, rowSeparator, maxFileSize, useSeparateFileForLargeDataTypes,
					retentionSchedule, isBulkExtractModeEnabled, sourceJdbcTemplate);
			break;
		}
	}

}
