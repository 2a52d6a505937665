/*
 * Sends every column to the inherited handleType, first turning the type code into VARCHAR when
 * the driver reports the column type name timestamp, in any letter case.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToXmlFileForMicrosoftSqlServerDAOImpl extends CopyTableDataToXmlFileDAOImpl{
	
	/**
	 * This field is public and non-final, so the matched name can be changed from outside; the
	 * match ignores case.
	 */
	public  String  TIMESTAMP = "timestamp";

	 @Override
	protected void handleType(String pathName, String tableName,ResultSet sourceDataResultSet, String columnName, int columnType,int columnIndex, String columnPrefix, String columnSeparator,String columnSuffix, String structSeparatorStart, String structSeparatorEnd,ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize,boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,DefinitionBean definitionBean,Integer retentionSchedule,List<String> primaryKeyColumns,boolean isBulkExtractModeEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception{
		 // The choice uses the type name from metadata rather than the type code, so every other
		 // column, whatever its code, keeps its columnType.
		 ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		 String columnTypeName = rsmd.getColumnTypeName(columnIndex);
		 
		 // SQL Server "timestamp" is a row version, not a date, so it is written as VARCHAR
		 if(TIMESTAMP.equalsIgnoreCase(columnTypeName)){
			 columnType = Types.VARCHAR; 
		 }
		 super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, columnSeparator, columnSuffix, structSeparatorStart, structSeparatorEnd, amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement,definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,concatenatedColumnCout,sourceJdbcTemplate);
	  }
	 
	 
}
