/*
 * Exports a PFV's column metadata rows to a CSV file and returns the file's bytes, and imports
 * such a CSV to update quick-search index values. Both methods run the named statement
 * "AM#SELECT#PFV_META_COLUMNS" with the pfvId put in place of "?", so the header the export writes
 * is the same column list the import checks against. The export writes a "#" comment line, a
 * header line and one line per row, then reads the file back into memory and deletes it. The
 * import skips the first line, checks the header's count and order, then updates rows in batches
 * inside one transaction that commits only if every row updated.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.IndexColumnsDAO;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.MetaDataUtil;
import com.vallaza.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexColumnsDAOImpl implements IndexColumnsDAO {
	
	public AMJdbcTemplate amJdbcTemplate;
	
	private int homePlatformId;

	public static final Log logger = LogFactory.getLog(IndexColumnsDAOImpl.class);

	/**
	 * Matches a comma only when an even number of double quotes follows it up to the end of the
	 * line, so commas inside a quoted value do not split it; for example a,"b,c",d splits into a,
	 * "b,c" and d.
	 */
	public static final String regExpForHandlingCommaWithInWord=",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	
	public List<String> refTables = new ArrayList<String>();
	
	private AMEngineLogAdvice advice;

	public static final String NEW_LINE = "\n";
	public static final String COMMA = ",";
	
	/**
	 * Number of rows added to the prepared statement before each executeBatch call during import.
	 */
	public static final int BATCH_COUNT = 5000;
	
	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int platformId) {
		this.homePlatformId = platformId;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	
	public AMEngineLogAdvice getAdvice() {
		return advice;
	}

	public void setAdvice(AMEngineLogAdvice advice) {
		this.advice = advice;
	}
	
	@Override
	public byte[] generateExportColumnsMetaData(long pfvId, String pfvName, File exportFile)throws Exception {
		byte[] byteArray = null;
		Connection connection = null;
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		FileWriter writer = null;
		ResultSet resultSet = null;
		Statement stmnt = null;
		try {
			connection = amJdbcTemplate.getDataSource().getConnection();
			stmnt = connection.createStatement();
			// The pfvId is written into the statement text in place of "?" instead of being bound
			// as a parameter.
			resultSet = stmnt.executeQuery(amJdbcTemplate.getStatement("AM#SELECT#PFV_META_COLUMNS",getHomePlatformId()).replace("?", pfvId+""));
			// The metadata column names fix both the header order and the order in which each
			// row's values are written.
			List<String> displayColumnList = MetaDataUtil.getColumnNameList(resultSet.getMetaData(), false);
			writer = new FileWriter(exportFile);
			writer.append("#Export index columns for "+pfvName+NEW_LINE);
			int columnCount = displayColumnList.size(); 
			int count =0;
			for (String columnName : displayColumnList) {
				writer.append(columnName);	
				// A comma follows every column except the last: with 3 columns, count becomes 1
				// and 2 (both below 3) and gets a comma, then 3 gets none.
				if((++count)<columnCount)
					writer.append(COMMA);
			}
			writer.append(NEW_LINE);
			String columnValue="";
			while (resultSet.next()) {
				count =0;
				for (String columnName : displayColumnList) {
					columnValue = resultSet.getString(columnName);
					// Values holding a comma are wrapped in quotes so the import's regular
					// expression keeps them as a single field.
					if(columnValue.contains(COMMA)){
					writer.append(StringUtil.surroundWithQuotes(columnValue));	
					}else {
						writer.append(resultSet.getString(columnName));	
					}
					if((++count)<columnCount)
						writer.append(COMMA);
				}
				writer.append(NEW_LINE);	
			}
			resultSet.close();
			stmnt.close();
			writer.flush();
			// The writer is closed before the file is read back so all buffered text is on disk.
			writer.close();
			// The file is copied into memory in 4096-byte chunks; the returned array is the
			// caller's only copy, since the file is deleted in the finally block.
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			ios = new FileInputStream(exportFile);
			int read = 0;
			while ((read = ios.read(buffer)) != -1) {
				ous.write(buffer, 0, read);
			}
			byteArray = ous.toByteArray();
			ous.close();
		} catch (Exception e) {
			logger.error("Error while generate metadata for index columns",e);
			e.printStackTrace();
			throw e;
		}finally
		{
			try {
				if(resultSet!=null)
					resultSet.close();
				if(stmnt!=null)
					stmnt.close();
				if (connection != null && !connection.isClosed())
				{
					connection.close();
				}
				// Runs whether the export succeeded or failed.
				exportFile.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(writer!=null)
				writer.close();
			if(ios!=null)
				ios.close();
			if(ous!=null)
				ous.close();
		}
		
		
		return byteArray;
		
	}
	
	
	
	
	@Override
	public void validateImportFileAndUpdateIndexColumns(long pfvId,
			String importFileAbsolutePath, File importFile) throws Exception {
		// The metadata connection is closed before the file is read, so only the column name list
		// is kept.
		Connection metaConnection = amJdbcTemplate.getDataSource().getConnection();
		List<String> displayColumnList;
		try {
			Statement stmnt = metaConnection.createStatement();
			stmnt.setFetchSize(10);
			ResultSet resultSet = stmnt.executeQuery(amJdbcTemplate.getStatement("AM#SELECT#PFV_META_COLUMNS",getHomePlatformId()).replace("?", pfvId+""));
			displayColumnList = MetaDataUtil.getColumnNameList(resultSet.getMetaData(), false);
			resultSet.close();
			stmnt.close();
		} finally {
			metaConnection.close();
		}
		int columnSize = displayColumnList.size();
		
		BufferedReader bReader = new BufferedReader(new FileReader(importFile));
		// The first line, the "#Export" comment written by the export, is discarded; the second
		// line must be the header.
		String dataRow = bReader.readLine();
		dataRow=bReader.readLine();
		String[] dataArray=null;
		int count = 0;
		// The header is split on plain commas and must give exactly one name per metadata column;
		// any other count, or an empty file, ends in the "header line is missing" exception.
		if(dataRow!=null && dataRow.split(COMMA).length ==columnSize){
			if(dataRow.split(COMMA).length!=columnSize)
			{
				throw new Exception("CSV file located at "+importFileAbsolutePath+" is not a valid file as the columns count in columns header is not correct");
			}
			
			dataArray = dataRow.split(COMMA);
			for(String columnName : displayColumnList){
				// Header names are compared in order and without regard to case.
				if(!columnName.equalsIgnoreCase(dataArray[count])){
					throw new Exception("CSV File located at "+importFileAbsolutePath+" is not a valid file as the column order is not matching");
				}
				 count++;
			}
			
			int totalRecordToUpdate=0;
			Connection connection = null;
			PreparedStatement pstmt = null;
			int updatedRecordsCount=0;
			try{
				connection = amJdbcTemplate.getDataSource().getConnection();
				// Auto-commit is off so all batches commit together or are rolled back together.
				connection.setAutoCommit(false);
				pstmt = connection.prepareStatement(getAmJdbcTemplate().getStatement("AM#UPDATE#AM_META_COLUMNS_QUICK_SEARCH_INDEX",getHomePlatformId()));
				
				dataRow=bReader.readLine();
				int rowCount = 0;
				// Data rows are sent in batches of BATCH_COUNT
				while(dataRow!=null){
					
					// A limit of -1 keeps trailing empty fields, so a row ending in a comma still
					// yields columnSize fields.
					dataArray = dataRow.split(regExpForHandlingCommaWithInWord, -1);
					if(dataArray.length ==0 ||  dataArray.length!= columnSize)
					{
						throw new Exception("CSV File located at "+importFile.getAbsoluteFile()+" is not a valid file");
					}else{
						totalRecordToUpdate ++;				
						// Fields at positions 7 and 4 of the header order are bound as parameters
						// 1 and 2, the second parsed as a long; pfvId is parameter 3.
						pstmt.setString(1,dataArray[7]);
						pstmt.setLong(2,(Long.parseLong(dataArray[4])));
						pstmt.setLong(3,pfvId);
						pstmt.addBatch();
						
						if (++rowCount == BATCH_COUNT)
						{
							int[] updateCountArray = pstmt.executeBatch();
							for(int updateCount : updateCountArray){
								// A statement counts as updated when it reports exactly 1 row or
								// -2 (Statement.SUCCESS_NO_INFO).
								if(updateCount==1 || updateCount==-2)
									updatedRecordsCount++;
							}
							pstmt.clearBatch();
							rowCount=0;
						}
					}
					dataRow=bReader.readLine();
				
				}
				// Sends the rows left after the last full batch; for 12,000 rows, two batches of
				// 5000 run inside the loop and the remaining 2000 run here.
				int[] updateCountArray = pstmt.executeBatch();
				for(int updateCount : updateCountArray){
					if(updateCount==1 || updateCount==-2)
						updatedRecordsCount++;
				}
				pstmt.clearBatch();
				pstmt.close();
				logger.debug("Total rows to update:"+totalRecordToUpdate+" and total rows that got updated:"+updatedRecordsCount);
				// Any row that matched zero or several rows makes the counts differ, which throws
				// and triggers the rollback.
				if(totalRecordToUpdate!=updatedRecordsCount){
					throw new Exception("CSV File located at "+importFile.getAbsoluteFile()+" is not a valid file as some of the data inside the csv file is not correct");	
				}
				connection.commit();
		}catch(Exception e){
			connection.rollback();
			e.printStackTrace();
			throw e;
		}finally
		{
			try {
				if (pstmt != null)
				{
					pstmt.close();
				}
				if(connection!=null && !connection.isClosed()){
					connection.close();
				}
				bReader.close();
				// The import file is deleted whether the update committed or rolled back.
				importFile.delete();	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		}else
		{
			throw new Exception("CSV file located at "+importFileAbsolutePath+" is not a valid file as the columns header line is missing");
		}
		
	}

}
