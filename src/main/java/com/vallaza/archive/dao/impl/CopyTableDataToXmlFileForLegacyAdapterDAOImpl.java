/*
 * Passes every column to the inherited handleType, replacing its type code with Types.NULL when
 * getString returns null, so null values of any type take the inherited NULL handling.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToXmlFileForLegacyAdapterDAOImpl extends CopyTableDataToXmlFileDAOImpl{

	 @Override
	protected void handleType(String pathName, String tableName,ResultSet sourceDataResultSet, String columnName, int columnType,int columnIndex, String columnPrefix, String columnSeparator,String columnSuffix, String structSeparatorStart, String structSeparatorEnd,ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize,boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,DefinitionBean definitionBean,Integer retentionSchedule,List<String> primaryKeyColumns,boolean isBulModeExtracted, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception{
		 // getString reads the column before the inherited handler does, and only a null result
		 // changes the type; an empty string keeps the original type.
		 super.handleType(pathName, tableName, sourceDataResultSet, columnName, sourceDataResultSet.getString(columnIndex)==null?Types.NULL:columnType, columnIndex, columnPrefix, columnSeparator, columnSuffix, structSeparatorStart, structSeparatorEnd, amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement,definitionBean,retentionSchedule,primaryKeyColumns,isBulModeExtracted,concatenatedColumnCout,sourceJdbcTemplate);
	  }
	 
}
