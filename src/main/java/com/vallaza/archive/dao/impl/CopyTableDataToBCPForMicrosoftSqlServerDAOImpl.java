/*
 * Adjusts the JDBC type of SQL Server columns before handing them to the base handler. Columns
 * whose type name is timestamp, in any case, and short VARBINARY columns are passed on as VARCHAR;
 * every other column goes through unchanged.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToBCPForMicrosoftSqlServerDAOImpl extends CopyTableDataToBCPDAOImpl{
	public String TIMESTAMP="timestamp";
	private static boolean treatSqlServerVarBinaryAsVarchar = true;
    
    static {
    	
    	// Read once when the class loads: only the exact value N turns the VARBINARY rewrite off,
    	// and a missing or any other value leaves it on.
    	if( "N".equals(System.getProperty("informia.sqlServerVarBinaryAsVarchar")) ) 
    		treatSqlServerVarBinaryAsVarchar = false;
    }
	
	@Override
	protected void handleType(String pathName,String tableName,ResultSet sourceDataResultSet, String columnName, int columnType, 
			int columnIndex,String columnPrefix, String columnSeparator, String columnSuffix, String structSeparatorStart, 
			String structSeparatorEnd, ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize, boolean useSeparateFileForLargeDataTypes, 
			boolean valueAsElement,DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns,boolean isBulkExtractModeEnabled,int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate ,
			int metaTableId) throws Exception {
		
		final ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		String columnTypeName = rsmd.getColumnTypeName(columnIndex);
		// The comparison uses the public TIMESTAMP field, so changing that field on an instance
		// changes which type name is rewritten.
		if(TIMESTAMP.equalsIgnoreCase(columnTypeName))
			columnType=Types.VARCHAR;
		
		// Treat varbinary columns with a precision below 2000 as varchar, unless disabled by system property.
		if( treatSqlServerVarBinaryAsVarchar && "VARBINARY".equalsIgnoreCase(columnTypeName) && rsmd.getPrecision(columnIndex) < 2000 )
			columnType=Types.VARCHAR;
		
		// For example, a VARBINARY column with precision 1999 reaches the base class as VARCHAR,
		// while one with precision 2000 keeps its original type.
		super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, 
				columnSeparator, columnSuffix, structSeparatorStart, 
				structSeparatorEnd, amFileOutputStream, jobId, maxFileSize, 
				useSeparateFileForLargeDataTypes, valueAsElement,definitionBean, retentionSchedule, primaryKeyColumns,isBulkExtractModeEnabled,concatenatedColumnCout, sourceJdbcTemplate, metaTableId);	
	}
	
	
		
}
