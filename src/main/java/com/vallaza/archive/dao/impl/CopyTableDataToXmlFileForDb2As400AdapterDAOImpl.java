/*
 * Writes DB2 timestamp columns with as many fractional-second digits as DATETIME_PRECISION in
 * QSYS2.SYSCOLUMNS gives. Type code -2, which is Types.BINARY, goes to the inherited handleType as
 * VARCHAR, and every other type goes there unchanged. handleType sets outputFileFormat before the
 * switch, and the timestamp case asks getColumnScale for the precision. getColumnScale keeps one
 * static per-thread map that gains one table per catalog query and is shared by all instances on
 * that thread.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class CopyTableDataToXmlFileForDb2As400AdapterDAOImpl extends
		CopyTableDataToXmlFileDAOImpl {
	/**
	 * Per-thread cache of schema, table and column name to DATETIME_PRECISION, filled by the first
	 * getColumnScale call for each table on a thread. Nothing in this class clears it, so every
	 * later lookup on that thread reads this one map.
	 */
	private static ThreadLocal<HashMap<String, Integer>> columnScaleMap = new ThreadLocal();

	@Override
	protected void handleType(String pathName, String tableName,
			ResultSet sourceDataResultSet, String columnName, int columnType,
			int columnIndex, String columnPrefix, String columnseparator,
			String columnSuffix, String structSeparatorStart,
			String structSeparatorEnd,
			ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,
			DefinitionBean definitionBean, Integer retentionSchedule,
			List<String> primaryKeyColumns, boolean isBulkExtractModeEnabled,
			int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate)
			throws Exception {
	     System.out
				.println("***************CopyTableDataToXmlFileForDb2As400AdapterDAOImpl handleType columnType ="
						+ columnType);
		boolean useYYYYMMDDHHmmDateFormat = false;
		System.out
				.println("***************CopyTableDataToXmlFileForDb2As400AdapterDAOImpl handleType columnType ="
						+ columnType);
		ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		String ctableName = rsmd.getTableName(columnIndex);

		ctableName = ctableName.replaceAll("\"", "");
		String schemaName = rsmd.getSchemaName(columnIndex);
		// fileType, an inherited field, wins over the repository setting: metadata gives XML and
		// EMC_XDB gives XDB_XML, while anything else reads OUTPUT_FILE_FORMAT from the definition
		// bean.
		if ("metadata".equalsIgnoreCase(fileType)) {
			this.outputFileFormat = "XML";
		} else if ("EMC_XDB".equalsIgnoreCase(fileType)) {
			this.outputFileFormat = "XDB_XML";
		} else {
			this.outputFileFormat = definitionBean
					.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT")
					.getAttributeValue();
		}

		switch (columnType) {
		case -2:
		    // binary columns are handled as VARCHAR
		    System.out
					.println("***************CopyTableDataToXmlFileForDb2As400AdapterDAOImpl handleType inside  columnType ="
							+ columnType);
			// Only the type code changes; prefix, suffix and every other argument reach the
			// inherited handler as received.
			super.handleType(pathName, tableName, sourceDataResultSet,
					columnName, Types.VARCHAR, columnIndex, columnPrefix,
					columnseparator, columnSuffix, structSeparatorStart,
					structSeparatorEnd, amFileOutputStream, jobId, maxFileSize,
					useSeparateFileForLargeDataTypes, valueAsElement,
					definitionBean, retentionSchedule, primaryKeyColumns,
					isBulkExtractModeEnabled, concatenatedColumnCout,
					sourceJdbcTemplate);
			break;
		case Types.TIMESTAMP:

			// This flag is set only on the EMC_XDB path with a retention schedule, and it wins
			// over every other output form below.
			if ("EMC_XDB".equals(this.outPutFileFormat)
					&& retentionSchedule != null) {
				useYYYYMMDDHHmmDateFormat = true;
			}
			// On the EMC_XDB path the prefix is written only when the value is non-null and
			// non-blank.
			if ("EMC_XDB".equals(this.outPutFileFormat)) {
				if (sourceDataResultSet.getObject(columnIndex) != null
						&& sourceDataResultSet.getObject(columnIndex)
								.toString().trim().length() != 0) {
					if (2004 != columnType)
						amFileOutputStream.write(columnPrefix);
				}
			} else if ("XML".equalsIgnoreCase(this.outputFileFormat)) {
				// XML mode only extends the prefix and suffix here; they are written with the
				// formatted value in one call below, so a null timestamp in XML mode writes
				// nothing.
				columnPrefix += "\"" + columnName + "\"" + ">" + "<![CDATA["
						+ " ";
				columnSuffix = " " + "]]>" + columnSuffix;
			}
			Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
			int scale = 0;
			// The precision is looked up even for a null value, so a table's first timestamp
			// queries the catalog either way.
			scale = getColumnScale(schemaName, ctableName, columnName,
					sourceJdbcTemplate);

			if (timeStamp != null) {
				super.log.debug("In Types.TIMESTAMP tableName+columnName = "
						+ ctableName + columnName
						+ " :: retentionSchedule = " + retentionSchedule);
				super.log.debug("scale::" + scale);

				int fractionalSecondsPartTemp = timeStamp.getNanos();
				// nanoseconds as nine digits so leading zeros of the fraction are kept
				String fractionalPartTemp = String.format("%09d", fractionalSecondsPartTemp);
				String fractionalSecondsPart = "";
				// Nanos 5000 with precision 6 gives 000005, and precision 0 gives an empty string.
				// Precision 12 gives the nine digits plus three zeros.
				if (fractionalPartTemp.length() >= scale) {
					fractionalSecondsPart = fractionalPartTemp.substring(0,
							scale);
				} else {
					fractionalSecondsPart = fractionalPartTemp;
					for (int i = 1; i <= scale - fractionalPartTemp.length(); i++)
						fractionalSecondsPart = fractionalSecondsPart + "0";
				}

				if (timeStamp != null) {
					if (retentionSchedule != null)
						timeStamp = this.addMonthsToTimestamp(timeStamp,
								retentionSchedule);

					// Order matters: the XDB format comes first, then the date format inside CDATA
					// for XML. After that comes the timestamp format with a dot and the fraction
					// when precision is above zero, and otherwise without it.
					if (useYYYYMMDDHHmmDateFormat) {
						amFileOutputStream.write(super
								.getColumnDateFormatForXdb().format(timeStamp)
								.toString());
					} else if ("XML".equalsIgnoreCase(this.outputFileFormat)) {

						amFileOutputStream.write(columnPrefix
								+ getColumnDateFormat().format(timeStamp)
										.toString() + columnSuffix);
					} else if (scale > 0) {
						amFileOutputStream.write(getColumnTimestampFormat()
								.format(timeStamp).toString()
								+ "."
								+ fractionalSecondsPart);
					} else
						amFileOutputStream.write(getColumnTimestampFormat()
								.format(timeStamp).toString());
				}
			}
			break;
		default:
			super.handleType(pathName, tableName, sourceDataResultSet,
					columnName, columnType, columnIndex, columnPrefix,
					columnseparator, columnSuffix, structSeparatorStart,
					structSeparatorEnd, amFileOutputStream, jobId, maxFileSize,
					useSeparateFileForLargeDataTypes, valueAsElement,
					definitionBean, retentionSchedule, primaryKeyColumns,
					isBulkExtractModeEnabled, concatenatedColumnCout,
					sourceJdbcTemplate);
			break;
		}
	}

	/**
	 * Returns the precision for columnName, or 0 when the column is not found. Only the first call
	 * for each schema and table on a thread queries the catalog, and later calls for that table
	 * never query again.
	 */
	private int getColumnScale(String schemaName, String tableName,
			String columnName, JdbcTemplate sourceJdbcTemplate) {
		HashMap<String, Integer> columnsScaleMap = null;
		// The trailing dot lets the bare key mark a loaded table while key plus column name holds
		// each column: schema LIB, table ORD and column TS give LIB.ORD. and LIB.ORD.TS.
		String tableKey = schemaName + "." + tableName + ".";
		columnsScaleMap = this.columnScaleMap.get();
		// Once the marker exists, a column missing from the map returns 0 without querying again.
		if (columnsScaleMap != null && columnsScaleMap.containsKey(tableKey)) {
			if (columnsScaleMap.containsKey(tableKey + columnName)) {
				return columnsScaleMap.get(tableKey + columnName).intValue();
			}
			return 0;
		}

		String queryToGetMap = "SELECT COLUMN_NAME,DATETIME_PRECISION FROM QSYS2.SYSCOLUMNS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = ?";

		super.log.debug("queryTogetMap::" + queryToGetMap);

		List<String[]> rows = sourceJdbcTemplate.query(queryToGetMap,
				new Object[] { tableName, schemaName },
				new RowMapper() {
					public String[] mapRow(ResultSet rs, int rownum)
							throws SQLException {
						// A null or empty DATETIME_PRECISION becomes 0, so the parseInt below
						// never receives null.
						return new String[] {
								rs.getString("COLUMN_NAME"),
								rs.getString("DATETIME_PRECISION") != null
										&& rs.getString("DATETIME_PRECISION")
												.toString().length() > 0 ? rs
										.getString("DATETIME_PRECISION") : "0" };
					}
				});

		// The existing map is reused so earlier tables stay cached. The marker goes in even when
		// no rows return, so a table the catalog does not list is queried once per thread and then
		// reads as 0.
		if (columnsScaleMap == null) {
			columnsScaleMap = new HashMap();
		}
		columnsScaleMap.put(tableKey, 0);
		for (String[] list : rows) {
			super.log.debug("column name" + list[0]);
			super.log.debug("scale" + list[1]);
			columnsScaleMap.put(tableKey + list[0], Integer.parseInt(list[1]));
		}

		this.columnScaleMap.set(columnsScaleMap);
		if (columnsScaleMap.containsKey(tableKey + columnName)) {
			return columnsScaleMap.get(tableKey + columnName).intValue();
		}

		super.log
				.info("query to get the scale:: "
						+ queryToGetMap
						+ " does not return any result back. Setting the scale to zero by default");
		return 0;
	}
}
