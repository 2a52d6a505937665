/*
 * Writes DB2 UDB column values to the archive output and overrides the parent's per-column
 * handling in two cases. LONG VARCHAR columns are treated as VARCHAR. TIMESTAMP columns get their
 * fractional seconds cut or padded to the column's scale from the DB2 catalog, which is looked up
 * once per table and cached per thread. Every other type goes to the parent's handleType.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class CopyTableDataToBCPDAOForDb2AdapterUDBDAOImpl extends CopyTableDataToBCPDAOImpl {
	private static final Log logger = LogFactory.getLog(CopyTableDataToBCPDAOForDb2AdapterUDBDAOImpl.class);
	
	/**
	 * Keyed by schema, table and column name, and loaded once per table per thread. After that the
	 * catalog is not queried again for that table on that thread.
	 */
	private static ThreadLocal<HashMap<String,Integer>> columnScaleMap= new ThreadLocal<HashMap<String,Integer>>();;
	


	@Override
    protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName,  
			int columnType, int columnIndex,String columnPrefix, String columnseparator,String columnSuffix,String structSeparatorStart,String structSeparatorEnd, ArchiveOutputStream transOutputStream, int jobId, long maxFileSize, boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,
	DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns,
	boolean isBulkExtractModeEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate, int metaTableId) throws Exception {
		boolean useYYYYMMDDHHmmDateFormat = false;
		logger.info("tableName " + tableName + " coltype :: " + columnType + " colName::" + columnName + " rs.columnName :: " + sourceDataResultSet.getMetaData().getColumnTypeName(columnIndex));
		// The driver's type name, not the JDBC code, decides this, and the changed code also
		// reaches the parent below.
		if (sourceDataResultSet.getMetaData().getColumnTypeName(columnIndex).equalsIgnoreCase("LONG VARCHAR")) {
			columnType = Types.VARCHAR;
		}
		ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		String schemaName = rsmd.getSchemaName(columnIndex);
		
		// Metadata files are always XML; other files use the destination's OUTPUT_FILE_FORMAT. The
		// result is stored in an inherited field.
		if("metadata".equalsIgnoreCase(fileType)){
	  		outputFileFormat="XML";
	  	} else {
	  		outputFileFormat =  definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
	  	}   
		
		
		
		switch (columnType) {
	      case Types.BINARY:
	    	  transOutputStream.write(sourceDataResultSet.getString(columnIndex));
	    	  break;
	      case Types.TIMESTAMP:      
	    	  if("XML".equalsIgnoreCase(outputFileFormat)) {
	  	    	
	  	      // XML output closes the prefix with the quoted column name and opens a CDATA
	  	      // section. Example: column CREATED gives the prefix followed by "CREATED"><![CDATA[
	  	      // and a suffix starting with ]]>.
	  	      columnPrefix = columnPrefix + "\""+ columnName + "\"" + ">" + "<![CDATA["+" ";
	  	      columnSuffix= " ]]>" + columnSuffix;
	  	    	}
	    
	    	  Timestamp timeStamp = null;
	    	  timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
	    	  int scale = 0;
	    	  // The scale is 0 when the catalog has no entry for the column, which leaves the
	    	  // fraction off non-XML output.
	    	  scale = getColumnScale(schemaName, tableName, columnName, sourceJdbcTemplate);
	    	  String fractionalSecondsPart = "";
	    	  if(timeStamp!=null) {
	    		  log.debug("In Types.TIMESTAMP tableName+columnName = " + tableName + columnName + " :: retentionSchedule = " + retentionSchedule);
	    		  log.debug("scale::" + scale);
	    		  int fractionalSecondsPartTemp = timeStamp.getNanos();
	    		  // nanoseconds padded to nine digits so leading zeros are kept
	    		  String fractionalPartTemp = String.format("%09d", fractionalSecondsPartTemp);
	    		  // The nine digits are cut to the scale, or padded with zeros past nine. Example:
	    		  // 120000 ns gives 000120000, which becomes 000120 for scale 6, 000 for scale 3
	    		  // and 000120000000 for scale 12.
	    		  if (fractionalPartTemp.length() >= scale) {
	    			  fractionalSecondsPart = fractionalPartTemp.substring(0, scale);
	    		  } else {
	    			  fractionalSecondsPart = fractionalPartTemp;
	    			  for (int i = 1; i <= (scale - fractionalPartTemp.length()); i++) {
	    				  fractionalSecondsPart += "0";
	    			  }
	    		  }
	    	  }
	    	  if(timeStamp!=null) {
	    		  if (retentionSchedule != null) {
	    			  // The fraction was already taken from the unshifted timestamp; the retention
	    			  // months are added only to the value that gets formatted.
	    			  timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
	    		  }
	    		  if("XML".equalsIgnoreCase(outputFileFormat)) {
	    			  // XML output uses the date format alone and never appends the fraction.
	    			  transOutputStream.write((columnPrefix + getColumnDateFormat().format(timeStamp).toString()+columnSuffix));          
	    		  } else {
	    			  if (scale > 0)
	    				  transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString() + "." + fractionalSecondsPart);
	    			  else
	    				  transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString());
	    		  }
	    	  } else if(!m_isMetadataFileType &&  (sourceDataResultSet.getObject(columnIndex) == null)) {          	
	    		  transOutputStream.write(FAS_NULL_REPRESNTATION);
	    	  }
	    	  break;
	      default:
	    	  super.handleType(pathName, tableName, sourceDataResultSet, columnName,    columnType, columnIndex,columnPrefix,columnseparator,columnSuffix,structSeparatorStart,structSeparatorEnd,  
	    			  transOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes,valueAsElement,    definitionBean, retentionSchedule, primaryKeyColumns,    isBulkExtractModeEnabled,
	    			  concatenatedColumnCout, sourceJdbcTemplate, metaTableId);
	    	  break;
		}
	}

	/**
	 * Keys are SCHEMA.TABLE. for a loaded-table marker and SCHEMA.TABLE.COLUMN for each scale,
	 * e.g. S.ORDERS.CREATED, matched case-sensitively against the catalog NAME. For a loaded
	 * table, a column with no entry gives 0 without a new query.
	 */
	private int getColumnScale(String schemaName, String tableName, String columnName, JdbcTemplate sourceJdbcTemplate) {
		HashMap<String,Integer> columnsScaleMap = null;
		// column scales are cached per thread and table after the first lookup
		String tableKey = schemaName + "." + tableName + ".";
		columnsScaleMap = columnScaleMap.get();
		if (columnsScaleMap != null && columnsScaleMap.containsKey(tableKey)) {
			if(columnsScaleMap.containsKey(tableKey + columnName)){return columnsScaleMap.get(tableKey + columnName);}
			return 0;
		}
		// TBNAME and TBCREATOR are bound to the table name and to the schema name that the driver
		// reported for the column.
		String queryToGetMap = "SELECT NAME,SCALE FROM SYSIBM.SYSCOLUMNS WHERE TBNAME = ? AND TBCREATOR = ?";
		log.debug("queryTogetMap::"+queryToGetMap);
		List<String[]> rows = (List<String[]>) sourceJdbcTemplate.query(queryToGetMap, new Object[] {tableName, schemaName}, new RowMapper(){
			public Object mapRow(ResultSet rs, int rownum)throws SQLException {
				String[] row = new String[2];
				row[0] = rs.getString("NAME");
				row[1] = rs.getString("SCALE");
				return row;
			}
		});
		if (columnsScaleMap == null) {
			columnsScaleMap = new HashMap<String,Integer>();
		}
		// The marker goes in before the rows, so a table with no catalog rows still counts as
		// loaded and is not queried again on this thread.
		columnsScaleMap.put(tableKey, 0);
		for (String[] list : rows) {
			log.debug("column name"+list[0]);
			log.debug("scale"+list[1]);
			columnsScaleMap.put(tableKey + list[0], Integer.parseInt(list[1]));
		}
		columnScaleMap.set(columnsScaleMap);
		if (columnsScaleMap.containsKey(tableKey + columnName)) { return columnsScaleMap.get(tableKey + columnName);}
		return 0;
	}
}
