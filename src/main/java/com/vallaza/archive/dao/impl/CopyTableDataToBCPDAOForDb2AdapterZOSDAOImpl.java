/*
 * Adjusts DB2 z/OS column handling before the parent writes it: a column whose driver type name is
 * ROWID, in any case, is handled as VARCHAR. Every column, changed or not, then goes to the
 * parent's handleType with all other arguments as received.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToBCPDAOForDb2AdapterZOSDAOImpl extends CopyTableDataToBCPDAOImpl{
	private static final Log logger = LogFactory.getLog(CopyTableDataToBCPDAOForDb2AdapterZOSDAOImpl.class);
	  @Override
	    protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName,
	    		 int columnType,int columnIndex, String columnPrefix, String columnSeparator, String columnSuffix, 
	    		 String structSeparatorStart, String structSeparatorEnd, ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize, boolean useSeparateFileForLargeDataTypes, 
	    		 boolean valueAsElement, DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns, 
	    		 boolean isBulkExtractModeEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate, int metaTableId)
	    		 throws Exception {
	    	    ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
	    	    String columnTypeName = rsmd.getColumnTypeName(columnIndex);
	    	    // The check uses the driver's type name for this column index, because the
	    	    // incoming JDBC type code is not used to recognise ROWID.
	    	    if ("ROWID".equalsIgnoreCase(columnTypeName)) {
	    	      columnType = java.sql.Types.VARCHAR;
	    	    }
	    	    

	    	  	
	    	  	super.handleType(pathName, tableName, sourceDataResultSet, columnName, 
	    	  				columnType,columnIndex, columnPrefix, columnSeparator, columnSuffix,  
	    	  				structSeparatorStart, structSeparatorEnd, amFileOutputStream, jobId, 
	    	  				maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, 
	    	  				definitionBean, retentionSchedule, primaryKeyColumns, 
	    	  				isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate, metaTableId);

	    	  	}
	}
