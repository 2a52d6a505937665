/*
 * Passes each column to the base handler unchanged, except that a value read back as null has its
 * type replaced by Types.NULL, so the base class takes its null path whatever the declared type.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToBCPForLegacyAdapterDAOImpl extends CopyTableDataToBCPDAOImpl {
	
	@Override
	protected void handleType(String pathName,String tableName,ResultSet sourceDataResultSet, String columnName, int columnType, 
			int columnIndex,String columnPrefix, String columnSeparator, String columnSuffix, String structSeparatorStart, 
			String structSeparatorEnd, ArchiveOutputStream amFileOutputStream, int jobId, long maxFileSize, boolean useSeparateFileForLargeDataTypes, 
			boolean valueAsElement,DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns,boolean isBulModeExtracted,int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate,
			int metaTableId) throws Exception {
		
		
		// getString is called on every value before the base class reads the column; for a null
		// value the original columnType is discarded, so type-specific handling never sees it.
		super.handleType(pathName, tableName, sourceDataResultSet, columnName, 
				(sourceDataResultSet.getString(columnIndex) == null) ? Types.NULL : columnType, columnIndex, columnPrefix, 
				columnSeparator, columnSuffix, structSeparatorStart, 
				structSeparatorEnd, amFileOutputStream, jobId, maxFileSize, 
				useSeparateFileForLargeDataTypes, valueAsElement,definitionBean, retentionSchedule, primaryKeyColumns,isBulModeExtracted,concatenatedColumnCout, sourceJdbcTemplate, metaTableId);	
	}
	
}
