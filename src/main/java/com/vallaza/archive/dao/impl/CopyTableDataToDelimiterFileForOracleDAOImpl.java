package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.Datum;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Oracle variant. It handles ROWID, binary, long character and Oracle ARRAY columns itself and
 * passes all other types to the delimiter parent.
 */
public class CopyTableDataToDelimiterFileForOracleDAOImpl extends CopyTableDataToDelimiterFileDAOImpl {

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
		ArchiveOutputStream outputStreamForLargeObj = null;

		String fileNameTemp = null;
		String fileName = null;

		switch (columnType) {
		// ROWID is written as VARCHAR and never receives the retention schedule.
		case Types.ROWID:
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, Types.VARCHAR, columnIndex,
					columnSeparator, arraySeparator, amFileOutputStream, jobId, rowSeparator, maxFileSize,
					useSeparateFileForLargeDataTypes, null, isBulkExtractModeEnabled, sourceJdbcTemplate);
			break;

		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			// The cast requires the driver to return a BufferedInputStream. Any other stream type
			// throws ClassCastException.
			BufferedInputStream inputStream = (BufferedInputStream) sourceDataResultSet.getBinaryStream(columnIndex);
			byte[] bytes = new byte[1024];

			// A null stream means SQL NULL, and only the column separator is written.
			if (inputStream != null) {
				if (useSeparateFileForLargeDataTypes) {
					int countNo = 0;
					outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName, jobId, maxFileSize,
							"DAT", null, null);
					while ((countNo = inputStream.read(bytes)) > 0) {
						outputStreamForLargeObj.write(Arrays.copyOf(bytes, countNo));
					}
					amFileOutputStream.write(getOnlyFileName(outputStreamForLargeObj, null));
					outputStreamForLargeObj.close();
				} else {
					int countBytes = 0;
					while ((countBytes = inputStream.read(bytes)) > 0) {
						amFileOutputStream.write(Arrays.copyOf(bytes, countBytes));
					}
				}
			}

			// The separator follows the value in every case, including NULL.
			amFileOutputStream.write(columnSeparator);

			break;

		case Types.LONGVARCHAR:
			Reader characterStream = sourceDataResultSet.getCharacterStream(columnIndex);
			BufferedReader reader = characterStream == null ? null : new BufferedReader(characterStream);
			char[] charBytesForLongVarchar = new char[1024];
			int countBytesForLongVarchar = 0;

			if (reader != null) {

				// With a separate file, the text is copied in chunks of up to 1024 chars into the
				// large-object file, encoded with the platform default charset. Only that file's
				// name goes into the row, and the large-object stream is closed after each value.
				if (useSeparateFileForLargeDataTypes) {
					int countNo = 0;
					outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName, jobId, maxFileSize,
							"DAT", null, null);

					while ((countNo = reader.read(charBytesForLongVarchar)) > 0) {
						outputStreamForLargeObj.write(new String(charBytesForLongVarchar, 0, countNo).getBytes());
					}

					amFileOutputStream.write(getOnlyFileName(outputStreamForLargeObj, null));
					outputStreamForLargeObj.close();
				} else {
					// Without a separate file, the text is written inline in the same 1024-char
					// chunks.
					while ((countBytesForLongVarchar = reader.read(charBytesForLongVarchar)) > 0) {
						amFileOutputStream.write(new String(charBytesForLongVarchar, 0, countBytesForLongVarchar));
					}
				}
			}

			amFileOutputStream.write(columnSeparator);

			break;

		case Types.ARRAY:

			int arrayType;
			// The cast requires the Oracle driver's oracle.sql.ARRAY class.
			ARRAY array=(ARRAY) sourceDataResultSet.getArray(columnIndex);
			Datum[] arrayObjects;
			boolean firstElement = true;
			
			if (array != null) {
				// The element base type decides whether each element gets its own large-object
				// file.
				arrayType = array.getBaseType();
				arrayObjects = array.getOracleArray();
				// Row n of the array's result set holds element n in its second column.
				ResultSet arrayElements = array.getResultSet();

				for (Datum arrayObject : arrayObjects) {
					arrayElements.next();
					// Elements are separated by the array separator; the column separator follows
					// the last one.
					if (!firstElement) {
						amFileOutputStream.write(arraySeparator);
					}
					firstElement = false;
					switch (arrayType) {

					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.LONGVARCHAR:
					case Types.BLOB: 
					case Types.CLOB:
						// A new large-object stream is created for each element of a LOB-typed
						// array.
						if (useSeparateFileForLargeDataTypes) {
							outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName, jobId,
									maxFileSize, "DAT", null, null);
						}
					}

					super.handleType(arrayElements, arrayType, 2, "", "", "", "",
							arraySeparator, amFileOutputStream, outputStreamForLargeObj, tableName, pathName, jobId,
							columnName, retentionSchedule, isBulkExtractModeEnabled, 1, sourceJdbcTemplate);
				}
			}
			// A null array writes only the separator.
			amFileOutputStream.write(columnSeparator);
			break;
		
		default:
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnSeparator,
					arraySeparator, amFileOutputStream, jobId, rowSeparator, maxFileSize, useSeparateFileForLargeDataTypes,
					retentionSchedule, isBulkExtractModeEnabled, sourceJdbcTemplate);
		}
	}
}
