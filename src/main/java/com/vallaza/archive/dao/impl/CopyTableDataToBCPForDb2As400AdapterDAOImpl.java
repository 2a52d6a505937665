/*
 * Writes DB2 for IBM i column values into the archive output, overriding the base handler only for
 * BINARY and TIMESTAMP columns and passing every other type up unchanged. For TIMESTAMP values,
 * the number of fractional-second digits comes from the column's DATETIME_PRECISION.
 * getColumnScale reads it from QSYS2.SYSCOLUMNS and caches it in two ThreadLocals that must stay
 * in step: the column-to-precision map and the schema.table key it belongs to.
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

public class CopyTableDataToBCPForDb2As400AdapterDAOImpl extends CopyTableDataToBCPDAOImpl {
	
	/**
	 * Per-thread cache of column name to DATETIME_PRECISION. It is filled on the first lookup for a
	 * table in a thread and reused for later lookups on the same table on that thread, and its keys
	 * are column names only.
	 */
	private static ThreadLocal<HashMap<String, Integer>> columnScaleMap = new ThreadLocal<HashMap<String, Integer>>();
	
	/** Schema and table whose columns are held in columnScaleMap on this thread. */
	private static ThreadLocal<String> columnScaleMapTable = new ThreadLocal<String>();
	
	@Override
	protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName, int columnType, int columnIndex, String columnPrefix,
			String columnseparator, String columnSuffix, String structSeparatorStart, String structSeparatorEnd, ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, boolean valueAsElement, DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns,boolean isBulkExtractModeEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate, int metaTableId)
					throws Exception {
		java.sql.ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		// The schema comes from the result set metadata and, with tableName, keys the precision
		// lookup in getColumnScale.
		String schemaName = rsmd.getSchemaName(columnIndex);		
		// outputFileFormat is reset on every call: metadata output is always XML, and anything
		// else follows the definition's OUTPUT_FILE_FORMAT attribute.
		if("metadata".equalsIgnoreCase(fileType))
	       outputFileFormat = "XML";
       else
	       outputFileFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
		
		switch (columnType) {
		case Types.BINARY:
			
			
			// Only a column whose type name is exactly BINARY, case included, keeps BINARY
			// handling; any other type name reported under Types.BINARY is handed to the base
			// class as VARCHAR, so its value is written as text.
			if (rsmd.getColumnTypeName(columnIndex).equals("BINARY"))
			{
				super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd,
					amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, definitionBean, retentionSchedule, primaryKeyColumns,isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate,metaTableId);
			}
			else
			{
				
				super.handleType(pathName, tableName, sourceDataResultSet, columnName, Types.VARCHAR, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd,
						amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, definitionBean, retentionSchedule, primaryKeyColumns,isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate,metaTableId);
			}
			break;
		case Types.TIMESTAMP:
			if ("metadata".equalsIgnoreCase(fileType))
			{
				// For metadata output the prefix closes the tag with the quoted column name and
				// opens a CDATA section, and the suffix closes it, so the formatted date sits
				// inside CDATA with a space on each side.
				columnPrefix = columnPrefix + "\"" + columnName + "\"" + ">" + "<![CDATA[" + " ";
				columnSuffix = " ]]>" + columnSuffix;
			}
			
			
			
			Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
			String fractionalSecondsPart = "";
			int fractionalSecondsPartTemp = 0;
			int scale = 0;
			// The precision is looked up even for null values, though after the first lookup for a
			// table on this thread it comes from the cache.
			scale = getColumnScale(schemaName, tableName, columnName,sourceJdbcTemplate);
			
			
			if (timeStamp != null) {
				
				log.debug("In Types.TIMESTAMP tableName+columnName = "+tableName+columnName+" :: retentionSchedule = "+retentionSchedule);

				log.debug("scale::"+scale);
				fractionalSecondsPartTemp = timeStamp.getNanos();

				// nanoseconds padded to nine digits so leading zeros of the fraction are kept
				String fractionalPartTemp = String.format("%09d", fractionalSecondsPartTemp);
				fractionalSecondsPart = "";
				// The fraction keeps the first scale digits of the nine-digit string: nanos
				// 123450000 with scale 6 give 123450, nanos 5000 with scale 3 give 000, and scale
				// 0 gives an empty fraction.
				if (fractionalPartTemp.length() >= scale)
					fractionalSecondsPart = fractionalPartTemp.substring(0, scale);
				else {
					fractionalSecondsPart = fractionalPartTemp;
					// Reached only when scale exceeds nine; the fraction is right-padded with
					// zeros, so scale 12 turns 123450000 into 123450000000.
					for (int i = 1; i <= (scale - fractionalPartTemp.length()); i++) {
						fractionalSecondsPart = fractionalSecondsPart + "0";
					}
				}
			}
			
		if (timeStamp != null) {
			if (retentionSchedule != null) {
				// Retention months are applied after the fraction has already been taken from the
				// original nanoseconds.
				timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
			}
			if ("metadata".equalsIgnoreCase(fileType)) {
				amFileOutputStream.write(columnPrefix + getColumnDateFormat().format(timeStamp).toString() + columnSuffix);
			} else
			{
				// A zero scale, which includes columns absent from SYSCOLUMNS, writes the
				// formatted timestamp with no dot or fraction.
				if (scale > 0) {
				amFileOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString() + "."+ fractionalSecondsPart);
				} else {
					amFileOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString());
				}
			}
		}
			else
			{
				// A null timestamp writes FAS_NULL_REPRESNTATION only when m_isMetadataFileType is
				// false and the raw object is null; otherwise nothing is written for it, not even
				// the prefix.
				if (!m_isMetadataFileType) {
					if (sourceDataResultSet.getObject(columnIndex) == null) {
						amFileOutputStream.write(FAS_NULL_REPRESNTATION);
					}
				}
			}
			break;
		default:
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd,
					amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, definitionBean, retentionSchedule, primaryKeyColumns,isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate, metaTableId);

		}

	}
	private int getColumnScale(String schemaName, String tableName,	String columnName, JdbcTemplate sourceJdbcTemplate) 
	{
		HashMap<String,Integer> columnsScaleMap = null;
		
		columnsScaleMap = columnScaleMap.get();
		String tableKey = schemaName + "." + tableName;
		// The cache answers only for the same schema.table; a call for another table replaces both
		// ThreadLocals, so alternating between tables requeries each time.
		if(columnsScaleMap != null && tableKey.equals(columnScaleMapTable.get()))
		{	// previously populated <columnname-> scale> 
			if(columnsScaleMap.containsKey(columnName))
			{
				return columnsScaleMap.get(columnName);
			}
			else return 0;
		}
		
		//get DATETIME_PRECISION of every column in the table
		String queryToGetMap = "SELECT COLUMN_NAME,DATETIME_PRECISION FROM QSYS2.SYSCOLUMNS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = ?";
		log.debug("queryTogetMap::"+queryToGetMap);
		// Arguments bind in placeholder order, tableName then schemaName; a null or empty
		// DATETIME_PRECISION becomes "0", so non-datetime columns map to scale 0.
		List<String[]> rows = sourceJdbcTemplate.query(queryToGetMap, new RowMapper<String[]>() {
			public String[] mapRow(ResultSet rs, int rownum) throws SQLException {
				return new String[] { rs.getString("COLUMN_NAME"), (rs.getString("DATETIME_PRECISION") != null && rs.getString("DATETIME_PRECISION").toString().length() > 0) ? rs.getString("DATETIME_PRECISION") : "0" };
			}
		}, tableName, schemaName);
		
		columnsScaleMap = new HashMap<>();
		for (String[] list : rows) {
			log.debug("column name" + list[0]);
			log.debug("scale"+list[1]);
			// A non-numeric precision makes Integer.parseInt throw NumberFormatException before
			// the cache is replaced; a column name read twice keeps its last precision.
			columnsScaleMap.put(list[0], Integer.parseInt(list[1]));
		}
		
		// Cached even when the query returns no rows. An empty map then makes every later lookup
		// for this table on this thread return 0 without querying.
		columnScaleMap.set(columnsScaleMap);
		columnScaleMapTable.set(tableKey);
		
		if(columnsScaleMap.containsKey(columnName))
		{
			return columnsScaleMap.get(columnName);
		}
		else return 0;
	}
	
}
