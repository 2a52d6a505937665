package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CopyTableDataToDelimiterFileDAO;
import com.vallaza.archive.dao.CopyTableDataToFileDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * A JDBC implementation of the CopyTableDataToDelimiterFileDAO interface. 
 * ResultSet are used so that even large amount of data can be handled properly.
 *
 */
 @SuppressWarnings({"rawtypes", "unchecked"})
public class CopyTableDataToDelimiterFileDAOImpl extends CopyTableDataToFileDAOImpl 
implements CopyTableDataToDelimiterFileDAO, InformiaArchiveConstants{

	/**
	 * Copies the table data to a delimiter separated file. 
	 * 
	 * @param pathName - Path of the archive file 
	 * @param fileNamePart - part of the name of the file to be created
	 * @param tableName - fully qualified name of the table whose data needs to be copied 
	 * @param columnSeparator - the column value separator
	 * @param rowSeparator - the row separator
	 * @param arraySeparator - the array element separator
	 * @param useSeparateFileForLargeDataTypes -whether the data of large types needs to be created in a separate file. 
	 * @param selectStmt - the data select statement
	 * @param jobId - Id of the job
	 * @param fetchSizeValue - Database fetchSize parameter
	 * @param productFamilyVersionId - ID of the product family
	 * @param maxFileSize - Maximum size of the archive file 
	 * @param includeColumnHeaders - whether the header row needs to be written to the file.
	 * @param sourceJdbcTemplate - Source platform jdbcTemplate.
	 * @param refDataJdbcTemplate - Ref platform jdbcTemplate.
	 * @throws Exception 
	 */
	public void copyTableDataToFile(String pathName,
									final String tableName,
									String fileNamePart,
									final String columnSeparator,
									final String rowSeparator,
									final String arraySeparator,
									boolean useSeparateFileForLargeDataTypes,
									String selectStmt,
									int jobId,
									String fetchSizeValue,
									final int productFamilyVersionId,
									long maxFileSize,
									final boolean includeColumnHeaders,
									final JdbcTemplate sourceJdbcTemplate,
									final JdbcTemplate refDataJdbcTemplate,
									final Integer retentionSchedule, DefinitionBean definitionBean) throws Exception 
	{
		File dataFile = new File(pathName);
		
		int fetchSize = 5000;
		// The metadata DAO is fetched from the bean factory for the home platform of this DAO.
		final ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", this.getHomePlatformId());
		
		// Always false here, and passed unchanged to every handleType call.
		final boolean isBulkExtractModeEnabled = false;
		// Resolved once before the query, so every reference lookup for every row uses the same
		// schema name.
		final String refSchemaName = archiveMetadataDAO.getRefSchemaNameByJobId(jobId);
		
		// The default of 5000 is kept when the value is null, empty or blank. A non-numeric value
		// throws NumberFormatException before any stream is obtained.
		if (fetchSizeValue != null && fetchSizeValue.trim().length() > 0){
			fetchSize = Integer.parseInt(fetchSizeValue);
		}
			
		// The main file name is built from the name part, the job id and the "BCP" tag.
		String fileName = this.getTransactionFileName(fileNamePart, jobId, "BCP");
		dataFile = new File(pathName, fileName);
		ArchiveOutputStream transOutputStreamTemp = null;
		transOutputStreamTemp = (ArchiveOutputStream) AMBeanFactory
				.get("archiveOutputStream");
		transOutputStreamTemp.initializeOutputStream(dataFile, "TABLE", java.util.Collections.<String, Object>singletonMap("MAXFILESIZE", maxFileSize));
		// The anonymous row handler captures this final reference to the stream.
		final ArchiveOutputStream transOutputStream = transOutputStreamTemp;
		// Compression follows the DAO setting and is switched on before the first write.
		if (this.isCompressFile()) {
			transOutputStream.setCompress(true);
		}
		
		try {
			
			// The fetch size is set on the passed source template itself, so it stays in effect
			// for later queries made through that template.
			sourceJdbcTemplate.setFetchSize(fetchSize);
			
			// Called once per source row. Any exception inside is rethrown as
			// DataRetrievalFailureException, which ends the query, and the finally block still
			// closes the main stream.
			sourceJdbcTemplate.query(selectStmt, new RowCallbackHandler() {
				public void processRow(ResultSet sourceDataResultSet) {
					
					try {
												
						int rowNum = sourceDataResultSet.getRow() - 1; // getRow() is 1-based: 0 is the first row
						// Set out all the column information including the column type
						setColumnInformation(sourceDataResultSet.getMetaData());
						// Column count and column information are read again for every row.
						int columnCount = sourceDataResultSet.getMetaData().getColumnCount();
						
						if (includeColumnHeaders && rowNum == 0) {
							// Handle the column headers as part of processing the first row.
							
							for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
								transOutputStream.write(getColumnName(columnIndex));
								
								if ( columnIndex < columnCount ) {
									transOutputStream.write(columnSeparator);
								}
							}
							
							// The header line always ends with a row separator.
							transOutputStream.write(rowSeparator);
						}
						
						if (rowNum > 0) {
							transOutputStream.write(rowSeparator);
						}

						for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {

							String refColumnDisplayQuery = null;
							
							// A reference query is only built when a reference template is
							// supplied. Without one, each column is written straight from the
							// source row.
							if (refDataJdbcTemplate != null) {
								try {
									refColumnDisplayQuery = getReferenceColumnSql(columnIndex, productFamilyVersionId,
											tableName, sourceDataResultSet, jobId, refSchemaName);
								} catch (Exception e) {
									e.printStackTrace();
									// The table and column name are added so the failing column
									// can be found. The outer catch turns this into a
									// DataRetrievalFailureException.
									throw new Exception("Exception " + e.getMessage()
											+ " while building translation query for " + tableName + "."
											+ getColumnName(columnIndex));
								}
							}
							
							// A null or empty query means the column has no reference data, and
							// only the source value is written.
							if (refColumnDisplayQuery != null && !"".equalsIgnoreCase(refColumnDisplayQuery)) {
								Statement stmt = null;
								Connection refConnection = null;
								ResultSet refColumnDisplayResultSet = null;
								ArchiveOutputStream amRefFileOutputStream = null;
								
								try {
									
									refConnection = refDataJdbcTemplate.getDataSource().getConnection();
									stmt = refConnection.createStatement();
									refColumnDisplayResultSet = stmt.executeQuery(refColumnDisplayQuery);

									ResultSetMetaData refColMetaData = refColumnDisplayResultSet.getMetaData();

									int refColResultSetCount = refColMetaData.getColumnCount();
									
									// The reference file name comes from the table name and job
									// id, not the column. A new stream is opened for each column
									// that has a query.
									String refFileName = getRefFileName(tableName, jobId, "DAT");
									File refDataFile = new File(pathName, refFileName);
									amRefFileOutputStream = (ArchiveOutputStream) AMBeanFactory
											.get("archiveOutputStream");
									
									if (isCompressFile()){
										amRefFileOutputStream.setCompress(true);
									}

									amRefFileOutputStream.setFileContinueTags(CopyTableDataToFileDAO.DAT_FILE_CONTINUE_TAGS);
									amRefFileOutputStream.initializeOutputStream(refDataFile, "TABLE", java.util.Collections.<String, Object>singletonMap("MAXFILESIZE", maxFileSize));
									
									boolean hasRows = false;
									
									while (refColumnDisplayResultSet.next()) {
										hasRows = true;
										int refRowNum = refColumnDisplayResultSet.getRow();

										if (refRowNum > 1) {
											amRefFileOutputStream.write(rowSeparator);
										}

										for (int refColumnIndex = 1; refColumnIndex <= refColResultSetCount; refColumnIndex++) {
											String refColumnName = refColMetaData.getColumnName(refColumnIndex);
											int refColumnType = refColMetaData.getColumnType(refColumnIndex);
											
											// Only the VALLAZA_RETENTION_DATE column gets the
											// retention schedule. Every other column gets null.
											if ("VALLAZA_RETENTION_DATE".equals(refColumnName)) {
												handleType(pathName, tableName, refColumnDisplayResultSet, refColumnName, refColumnType,
														refColumnIndex, columnSeparator, arraySeparator, amRefFileOutputStream, jobId, rowSeparator,
														maxFileSize, useSeparateFileForLargeDataTypes, retentionSchedule,
														isBulkExtractModeEnabled, sourceJdbcTemplate);
											} else {
												handleType(pathName, tableName, refColumnDisplayResultSet, refColumnName, refColumnType,
														refColumnIndex, columnSeparator, arraySeparator, amRefFileOutputStream, jobId, rowSeparator,
														maxFileSize, useSeparateFileForLargeDataTypes, null,
														isBulkExtractModeEnabled, sourceJdbcTemplate);
											}
										}
									}
									
									// With no reference rows, handleType still runs once per
									// column with type 0 (Types.NULL) on a result set that has no
									// current row.
									if (!hasRows) {
										
										for (int refColumnIndex = 1; refColumnIndex <= refColResultSetCount; refColumnIndex++) {
											String refColumnName = refColMetaData.getColumnName(refColumnIndex);
											int refColumnType = 0;
											
											if ("VALLAZA_RETENTION_DATE".equals(refColumnName)) {
												handleType(pathName, tableName, refColumnDisplayResultSet, refColumnName, refColumnType,
														refColumnIndex, columnSeparator, arraySeparator, amRefFileOutputStream, jobId, rowSeparator,
														maxFileSize, useSeparateFileForLargeDataTypes, retentionSchedule,
														isBulkExtractModeEnabled, sourceJdbcTemplate);
											} else {
												handleType(pathName, tableName, refColumnDisplayResultSet, refColumnName, refColumnType,
														refColumnIndex, columnSeparator, arraySeparator, amRefFileOutputStream, jobId, rowSeparator,
														maxFileSize, useSeparateFileForLargeDataTypes, null,
														isBulkExtractModeEnabled, sourceJdbcTemplate);
											}
										}
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									throw new Exception("Exception " + e.getMessage()
											+ " while running query " + refColumnDisplayQuery);
								} finally {

									
									// The result set is closed before the statement, and the
									// reference stream last. An IOException on that close becomes
									// a DataRetrievalFailureException.
									if (refColumnDisplayResultSet != null) {
										refColumnDisplayResultSet.close();
									}
									if(stmt != null){
										stmt.close();
									}
									if (refConnection != null) {
										refConnection.close();
									}
									if (amRefFileOutputStream != null) {
										try {
											amRefFileOutputStream.close();
										} catch (IOException ex) {
											ex.printStackTrace();
											throw new DataRetrievalFailureException(ex.getMessage(),ex);
										}
									}
								}

							}
							
							// The retention rule for reference columns applies to source columns
							// too: only VALLAZA_RETENTION_DATE receives the schedule.
							if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
							handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
									getColumnType(columnIndex), columnIndex, columnSeparator, arraySeparator,
									transOutputStream, jobId, rowSeparator, maxFileSize, useSeparateFileForLargeDataTypes,
									retentionSchedule, isBulkExtractModeEnabled, sourceJdbcTemplate);
							} else {
						handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
								getColumnType(columnIndex), columnIndex, columnSeparator, arraySeparator,
								transOutputStream, jobId, rowSeparator, maxFileSize, useSeparateFileForLargeDataTypes,
								null, isBulkExtractModeEnabled, sourceJdbcTemplate);								
							}			
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new DataRetrievalFailureException(ex.getMessage(),ex);
					}
				}
			});
			
		} finally {
			// Runs whether or not the query fails, so the main stream is closed on every path.
			if (transOutputStream != null)  {
				transOutputStream.close();
			}
		}
	}

	/**
	 * Handles special data types.
	 *  
	 * @param pathName - Path of the archive file 
	 * @param tableName - fully qualified name of the table whose data needs to be copied 
	 * @param sourceDataResultSet - source resultset
	 * @param columnName - name of the Column 
	 * @param columnType - Type of the column as defined by the JDBC DataType
	 * @param columnIndex - Index of the column whose data is getting written
	 * @param columnSeparator - the column value separator
	 * @param arraySeparator - the array element separator
	 * @param amFileOutputStream - the Archive Mate output stream
	 * @param jobId - Id of the job
	 * @param rowSeparator - the row separator
	 * @param maxFileSize - Maximum size of the archive file 
	 * @param useSeparateFileForLargeDataTypes -whether the data of large types needs to be created in a separate file. 
	 * @throws Exception 
	 */
	protected void handleType (String pathName, 
								String tableName, 
								ResultSet sourceDataResultSet,
								String columnName, 
								int columnType,
								int columnIndex, 
								String columnSeparator, 
								String arraySeparator, 
								ArchiveOutputStream amFileOutputStream, 
								int jobId, 
								String rowSeparator, 
								long maxFileSize, 
								boolean useSeparateFileForLargeDataTypes,
								Integer retentionSchedule,
								boolean isBulkExtractModeEnabled,
								JdbcTemplate sourceJdbcTemplate) throws Exception{
		
		// Stays null unless a large-object type is sent to its own file.
		ArchiveOutputStream outputStreamForLargeObj = null;
				
		// The large-object cases have no break and fall through to default. They reach the parent
		// handler together with the separate-file stream, when one was created.
		switch(columnType) {
	        case Types.LONGVARBINARY: 
	        case Types.VARBINARY: 
	        case Types.LONGVARCHAR: 
	        case Types.BLOB: 
	        case Types.CLOB: 
				if (useSeparateFileForLargeDataTypes) {
					outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, 
							tableName, jobId, maxFileSize, "DAT", null, null);
				}
	        default:
	    		super.handleType(sourceDataResultSet, columnType, columnIndex, "", "", columnSeparator, "", 
	    				arraySeparator, amFileOutputStream, outputStreamForLargeObj, tableName, pathName, jobId, columnName, 
	    				retentionSchedule, isBulkExtractModeEnabled, 1, sourceJdbcTemplate);
	        break;
		}
		
	}	
}
