/*
 * Writes DB2 timestamp columns to the archive stream with as many fractional-second digits as the
 * catalog scale gives each column, and hands every other column type to the inherited handleType.
 * handleType first sets outputFileFormat, then for TIMESTAMP calls getColumnScale, which reads
 * SYSIBM.SYSCOLUMNS for the value's schema and table. The scales are cached in two static
 * ThreadLocals, so all instances on one thread share one cached table while other threads keep
 * their own.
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

public class CopyTableDataToXmlFileDAOForDb2AdapterUDBDAOImpl extends CopyTableDataToXmlFileDAOImpl {
	/**
	 * Per-thread cache of column name to timestamp scale for one table, refilled by getColumnScale
	 * whenever a thread asks about a different schema and table.
	 */
	private static ThreadLocal<HashMap<String, Integer>> columnScaleMap = new ThreadLocal();

	/** Schema and table whose scales are held in columnScaleMap on this thread. */
	private static ThreadLocal<String> columnScaleTable = new ThreadLocal<String>();

	/**
	 * For a non-null timestamp exactly one form is written, tested in this order: the XDB date
	 * format when the EMC_XDB path has a retention schedule, then the column date format inside
	 * CDATA for XML, then the timestamp format plus a dot and scale digits when scale is above
	 * zero, and otherwise the timestamp format alone. A null value writes no value.
	 */
	@Override
	protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName,
			int columnType, int columnIndex, String columnPrefix, String columnseparator, String columnSuffix,
			String structSeparatorStart, String structSeparatorEnd, ArchiveOutputStream transOutputStream, int jobId,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,DefinitionBean definitionBean,Integer retentionSchedule,List<String> primaryKeyColumns,boolean isBulkExtractModeEnabled, int concatenatedColumnCout,JdbcTemplate sourceJdbcTemplate) throws Exception {
		boolean useYYYYMMDDHHmmDateFormat=false;
		ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
		String ctableName = rsmd.getTableName(columnIndex);

		// Quotes are stripped so a reported name like "ORDERS" is used as ORDERS in the cache key
		// and in the catalog query.
		ctableName = ctableName.replaceAll("\"", "");
		String schemaName = rsmd.getSchemaName(columnIndex);
		// fileType, an inherited field, takes priority: metadata gives XML and EMC_XDB gives
		// XDB_XML, while any other value reads OUTPUT_FILE_FORMAT from the definition bean.
		if("metadata".equalsIgnoreCase(fileType)){
			this.outputFileFormat="XML";
		}else if("EMC_XDB".equalsIgnoreCase(fileType)){
			this.outputFileFormat="XDB_XML";
		}else{
		this.outputFileFormat=definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
		}
		
		switch (columnType) {
		case Types.TIMESTAMP:
			
			
			if("EMC_XDB".equals(this.outPutFileFormat) && retentionSchedule!=null){
					useYYYYMMDDHHmmDateFormat=true;
			}
			// On the EMC_XDB path the prefix is written only for a non-null, non-blank value. The
			// suffix at the end of this case uses the same test, so a blank value gets neither.
			if("EMC_XDB".equals(this.outPutFileFormat)){
				if(sourceDataResultSet.getObject(columnIndex)!=null && sourceDataResultSet.getObject(columnIndex).toString().trim().length() !=0){
				  if(2004!=columnType)
				     transOutputStream.write(columnPrefix);
			}
			}else if("XML".equalsIgnoreCase(this.outputFileFormat)){
				 	// XML mode only extends the prefix and suffix here; they go out with the value
				 	// in a single write below. For column CREATED the prefix gains
				 	// "CREATED"><![CDATA[ followed by a space.
				 	columnPrefix +="\""+ columnName + "\""+ ">" + "<![CDATA[" +" ";
	                columnSuffix = " " + "]]>" + columnSuffix;
	        }
			Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
			int scale = 0;
			scale = getColumnScale(schemaName, ctableName, columnName,sourceJdbcTemplate);

			if (timeStamp != null) {
				super.log.debug("In Types.TIMESTAMP tableName+columnName = " + ctableName + columnName + " :: retentionSchedule = " + retentionSchedule);
				super.log.debug("scale::"+scale);
				
				int fractionalSecondsPartTemp = timeStamp.getNanos();
				// nanoseconds as nine digits so leading zeros of the fraction are kept
				String fractionalPartTemp = String.format("%09d", fractionalSecondsPartTemp);
				String fractionalSecondsPart = "";
				// Keeps the first scale digits and pads with zeros past nine: nanos 123456789 with
				// scale 3 gives 123, nanos 5000 with scale 6 gives 000005, and scale 12 gives
				// 123456789000. It uses the value read before any retention shift.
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
						timeStamp = addMonthsToTimestamp(timeStamp,retentionSchedule);

					if (useYYYYMMDDHHmmDateFormat) {
						transOutputStream.write(super
								.getColumnDateFormatForXdb().format(timeStamp)
								.toString());
					}else if("XML".equalsIgnoreCase(this.outputFileFormat)){
						
						transOutputStream.write(columnPrefix+getColumnDateFormat().format(timeStamp).toString()+columnSuffix);
					} else if (scale > 0) {
						transOutputStream.write(getColumnTimestampFormat()
								.format(timeStamp).toString() + "."
								+ fractionalSecondsPart);
					} else
						transOutputStream.write(getColumnTimestampFormat()
								.format(timeStamp).toString());
				}
			}
			if("EMC_XDB".equals(this.outPutFileFormat) && sourceDataResultSet.getObject(columnIndex)!=null && sourceDataResultSet.getObject(columnIndex).toString().trim().length() !=0){
				  		transOutputStream.write(columnSuffix);
			}
			break;
		default:
			super.handleType(pathName, tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes,valueAsElement,definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,concatenatedColumnCout,sourceJdbcTemplate);
			break;
		}
	}

	/**
	 * Returns the scale for columnName, or 0 when the column is not found. The catalog is queried
	 * when the thread has no cached map for this schema and table.
	 */
	private int getColumnScale(String schemaName, String tableName,
			String columnName,JdbcTemplate sourceJdbcTemplate) {
		HashMap<String, Integer> columnsScaleMap = null;
		String tableKey = schemaName + "." + tableName;
		columnsScaleMap = this.columnScaleMap.get();
		// A hit needs a map built for this schema.table; a column missing from that map returns 0
		// without a new query. A different table replaces the cache, so alternating between two
		// tables queries the catalog on each switch.
		if (columnsScaleMap != null && tableKey.equals(columnScaleTable.get())) {
			if (columnsScaleMap.containsKey(columnName)) {
				return columnsScaleMap.get(columnName).intValue();
			}
			return 0;
		}

		String queryToGetMap = "SELECT NAME,SCALE,LENGTH FROM SYSIBM.SYSCOLUMNS WHERE TBNAME = ? AND TBCREATOR = ?";
		
	
		super.log.debug("queryTogetMap::" + queryToGetMap);

		// Each row holds NAME, SCALE and LENGTH as strings; parseInt below throws
		// NumberFormatException if SCALE or LENGTH is null or not numeric.
		List<String[]> rows = sourceJdbcTemplate.query(queryToGetMap,
				new Object[] { tableName, schemaName },
				new RowMapper() {
					public String[] mapRow(ResultSet rs, int rownum)
							throws SQLException {
						return new String[] { rs.getString("NAME"),
								rs.getString("SCALE"), rs.getString("LENGTH") };
					}
				});

		columnsScaleMap = new HashMap();
		for (String[] list : rows) {
			super.log.debug("column name" + list[0]);
			super.log.debug("scale" + list[1]);
			super.log.debug("length" + list[2]);
			int checkLength = Integer.parseInt(list[2]);
			int checkScale = Integer.parseInt(list[1]);
			// length 10 with scale 0 is treated as a timestamp with six fractional digits
			if (checkLength == 10 && checkScale == 0) {
				System.out.println("SampleUser:: Changed the scale to 6");
				list[1] = "6";
			}
			columnsScaleMap.put(list[0], Integer.parseInt(list[1]));
		}

		this.columnScaleMap.set(columnsScaleMap);
		columnScaleTable.set(tableKey);
		if (columnsScaleMap.containsKey(columnName)) {
			return columnsScaleMap.get(columnName).intValue();
		}

		// Also reached when the catalog lists the table but not this column.
		super.log
				.info("query to get the scale:: "
						+ queryToGetMap
						+ " does not return any result back. Setting the scale to zero by default");
		return 0;
	}
}
