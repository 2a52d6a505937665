/*
 * Writes only VARCHAR values after always writing columnPrefix first. Each string goes either to a
 * separate large-object stream, whose file name is written in its place, or straight into the main
 * stream. Other column types, and null or empty strings, leave just the prefix.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.file.ArchiveOutputStream;

import java.sql.ResultSet;
import java.sql.Types;

import org.springframework.jdbc.core.JdbcTemplate;

import sun.misc.BASE64Decoder;

public class CopyTableDataToBCPForLegacyFasDAOImpl extends CopyTableDataToBCPDAOImpl{

	@Override
	void handleType(ResultSet sourceDataResultSet, int columnType, int columnIndex,
			String columnPrefix, String columnSeparator, String columnSuffix,
			String arraySeparatorStart, String arraySeparatorEnd,
			ArchiveOutputStream transOutputStream,
			ArchiveOutputStream largeObjOutputStream, String tableName,
			String pathName, int jobId,String columnName, Integer retentionSchedule, boolean isBulKModeExtractEnabled,int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception {
								
			transOutputStream.write(columnPrefix);
			
			switch(columnType) {
			
			case Types.VARCHAR:
				String stringValue = sourceDataResultSet.getString(columnIndex);
				if(stringValue == null || stringValue.length() <= 0)
					break;
				if (columnSeparator != null && columnSeparator.trim().length() > 0)
				{
					super.isColumnSeparatorPartOfData(columnName,stringValue,columnSeparator,isBulKModeExtractEnabled,concatenatedColumnCout);
				}
				
				if(largeObjOutputStream != null ) {
					if(stripSpecialChar) {
						largeObjOutputStream.write(stripSpecialChars(stringValue));
						// The large-object stream is closed right after its single write, so each
						// call that receives one uses it up.
						largeObjOutputStream.close();
					} else {
						largeObjOutputStream.write(stringValue);
						largeObjOutputStream.close();
					}
					transOutputStream.write(getOnlyFileName(largeObjOutputStream, outputFileFormat, pathName));
				} else {
					if(stripSpecialChar)
						transOutputStream.write(stripSpecialChars(stringValue));
					else {
						
						int colSize = sourceDataResultSet.getMetaData().getColumnDisplaySize(columnIndex);
						// A display size of 1000000 or more marks the value as Base64 text; it is
						// decoded and the bytes become a String in the platform default charset.
						// This path is skipped when stripSpecialChar is set.
						if(colSize >= 1000000) {
							log.debug("Column size is more than 1000000 : "+colSize);
							log.debug(" Its the Raw type, coming from migration. need to be decoded.");
							log.debug(" Original Value : "+stringValue);
							BASE64Decoder base64 = new BASE64Decoder();
							stringValue = new String(base64.decodeBuffer(stringValue));
							log.debug(" Decoded Value : "+stringValue);
						}
						transOutputStream.write(stringValue);
					}
				}
				
				break;
				default:
				break;
			}
		}

	
}
