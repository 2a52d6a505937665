/*
 * Streams the rows of one source table query into archive files in one of three layouts: XML with
 * TABLE, ROWS, ROW and COLUMN tags, XDB_XML with one element per column under a table element, or
 * BCP delimited text. A public copyTableDataToXMLFile picks the tag or separator strings and calls
 * the private worker. The worker opens the stream through getOutputStream, writes the table header
 * and runs the select through a row callback. That callback writes each row via handleType and
 * rolls to a new numbered file by row count (XML, BCP) or by file size (XDB_XML), and the worker
 * then writes the closing tags. createBundledXmlFile writes the opening TRANSACTION_DATA wrapper
 * of a bundled XML file, and closeBundledXmlFile appends its closing tag to the highest-numbered
 * matching file. Separator settings are static and shared by every instance, while fileType,
 * storageType and outputFileFormat are per-instance state that the public overload changes and
 * handleType reads.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CopyTableDataToXmlFileDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Relies on inherited helpers such as getTransactionFileName, getFileCount, isCompressFile and the
 * superclass handleType; this class adds the XML and XDB_XML framing and the file rollover rules.
 */
public class CopyTableDataToXmlFileDAOImpl extends CopyTableDataToFileDAOImpl implements CopyTableDataToXmlFileDAO, InformiaArchiveConstants {
	
	/**
	 * Selects the handling mode: "metadata" forces XML tagging in the worker and handleType, the
	 * XDB storage value switches to per-column elements, and any other value defers to the
	 * destination's OUTPUT_FILE_FORMAT attribute.
	 */
	public String fileType = "transactional";
	
	/**
	 * Set only by the public overload when the destination is external XDB storage; this class
	 * reads it only through the getter.
	 */
	public String storageType="";
	
	
	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	/**
	 * Read by handleType and the public overload; the worker declares a final local of the same
	 * name, so inside the worker and its row callback that local, not this field, decides the
	 * format.
	 */
	public String outputFileFormat = "XML";
	
	/**
	 * Package-private name of the system property that overrides the XDB_XML size threshold; it is
	 * read again for every row written in XDB_XML format.
	 */
	String XDB_XML_MAX_SIZE_PROPERTY = "informia.xdbxmlMaxfilesize";
		
	public static final String NOTIFICATION_INTERVAL = "informia.NotificationInterval";
	
	/**
	 * Number of rows between progress log messages; the static initializer may replace it from the
	 * NOTIFICATION_INTERVAL system property.
	 */
	public static long notificationInterval = 50000;
	
	public String getFileType() {
		return fileType;
	}

	@Override
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	/**
	 * Static, so one set of BCP separators is shared by every instance and thread; they are filled
	 * once at class load and are used only when the output format is BCP or null.
	 */
	public static String rowSeparator = null;
	public static String columnSeparator=null;
	public static String columnSuffix=null;
	public static String columnPrefix=null;
	/**
	 * Raised when a configured separator contains an INVALID_SEPARATORS entry; validateSeparators
	 * turns either flag into a RuntimeException at the start of each copy.
	 */
	public static boolean invalidRowSeparator=false;
	public static boolean invalidColumnSeparator=false;
	public static String invalidSeparatorMessage="";

	static{
		  // Reads the four BCP formatting properties once at class load; later changes to these
		  // system properties have no effect on this class.
		  String columnSeparatorTemp=System.getProperty("informia.bcp.columnSeparator");
		  String rowSeparatorTemp=System.getProperty("informia.bcp.rowSeparator");
	      String columnSuffixTemp=System.getProperty("informia.bcp.columnSuffix");
	      String columnPrefixTemp=System.getProperty("informia.bcp.columnPrefix");		

	      // Removes only the first two-character sequence backslash plus n, so a property value of
	      // AB\nCD (with a literal backslash) becomes ABCD.
	      if (rowSeparatorTemp != null && rowSeparatorTemp.indexOf("\\n") != -1) {
		    	   rowSeparatorTemp=rowSeparatorTemp.substring(0, rowSeparatorTemp.indexOf("\\n"))+rowSeparatorTemp.substring(rowSeparatorTemp.indexOf("\\n")+2);
		    } 
		   
		   // A failed check throws only to skip the remaining checks, including all column checks;
		   // the exception is printed, class loading continues, and the stored message and flags
		   // are what validateSeparators acts on later.
		   try{			   
		
		    if (null != rowSeparatorTemp && !"".equalsIgnoreCase(rowSeparatorTemp)) {
			     // Any entry of INVALID_SEPARATORS from the constants interface found as a
			     // substring marks the row separator invalid; every entry is tested, and the flag
			     // is never reset.
			     for (String invalidStr : INVALID_SEPARATORS) {
			    	 if (rowSeparatorTemp.contains(invalidStr)) {
			    		 invalidRowSeparator=true;
			    	 }
			     }
			     
			     if (invalidRowSeparator){
			    	 invalidSeparatorMessage="Invalid RowSeparator "+rowSeparatorTemp+" :RowSeparator having invalid character or having space";
			    	 throw new Exception(invalidSeparatorMessage);
			    	 
			     }
			     // Rejects a separator built from one repeated character, for example "##" or a
			     // single "|", since containsOnly with its own first character is then true.
			     char character = rowSeparatorTemp.charAt(0);
			     boolean isAllCharactersSame = StringUtils.containsOnly(rowSeparatorTemp, new char[]{character});
			     if (isAllCharactersSame) {
			    	 invalidSeparatorMessage="Invalid RowSeparator - "+rowSeparatorTemp+" :RowSeparator should have different characters";           
			    	 throw new Exception(invalidSeparatorMessage);
			     } 
            }

		    // Reached only when the row separator passed its checks, because a row failure jumps
		    // to the catch block.
		    if (null != columnSeparatorTemp && !"".equalsIgnoreCase(columnSeparatorTemp)) {
			     for (String invalidStr : INVALID_SEPARATORS) {
			    	 if (columnSeparatorTemp.contains(invalidStr)) {
			    		 invalidColumnSeparator=true;
			    	 }
			     }
			     
			     if (invalidColumnSeparator){
			    	 invalidSeparatorMessage="Invalid ColumnSeparator "+columnSeparatorTemp+" :ColumnSeparator having invalid character or having space";
			    	 throw new Exception(invalidSeparatorMessage);
			     }
			     
			     
			     char character = columnSeparatorTemp.charAt(0);
			     boolean isAllCharactersSame = StringUtils.containsOnly(columnSeparatorTemp, new char[]{character});
			     if (isAllCharactersSame) {
			    	 invalidSeparatorMessage="Invalid ColumnSeparator"+columnSeparatorTemp+" :ColumnSeparator having invalid character or having space";
			    	 throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");   
			     } 
            }
		   } catch(Exception e)
		   {
			   e.printStackTrace();
		   }

		  // Defaults apply when a property is missing or empty, even after a failed check, so
		  // rowSeparator and columnSeparator are never null after class load.
		  if (null == rowSeparatorTemp || "".equalsIgnoreCase(rowSeparatorTemp)) {
		   rowSeparatorTemp = "%#%#";
		  }
		  
		  if (null == columnSeparatorTemp || "".equalsIgnoreCase(columnSeparatorTemp)) {
		   columnSeparatorTemp = "#@%";
		  }
		 columnSeparator = ( columnSeparatorTemp == null ? null : columnSeparatorTemp.trim() );
	     rowSeparator = ( rowSeparatorTemp == null ? null : rowSeparatorTemp.trim() );	  
	     // Prefix and suffix stay null when unset, and the BCP branch passes them unchanged to the
	     // worker.
	     columnSuffix=(columnSuffixTemp==null? null : columnSuffixTemp.trim());
	     columnPrefix=(columnPrefixTemp==null? null : columnPrefixTemp.trim());
	     
	     /* Retrieving the NOTIFICATION_INTERVAL property */
		  String notificationIntTemp = System.getProperty(NOTIFICATION_INTERVAL);
		  // Long.parseLong throws on a non-numeric value, and an exception here fails class
		  // initialization because this part is outside the try block.
		  if (null != notificationIntTemp && notificationIntTemp.length()>0) {
		   notificationInterval = Long.parseLong(notificationIntTemp);
		  }
		  
	}
	
	
	
	/**
	 * Called first by the worker, so an invalid separator fails every copy at run time, whatever
	 * the output format, instead of failing class loading.
	 */
	public void validateSeparators() {
		if (invalidRowSeparator || invalidColumnSeparator) {
			throw new RuntimeException(invalidSeparatorMessage);
		}
	}
	
	/**
	 * Writes into a caller-supplied stream with the XML tag set and no column separator; retention
	 * scheduling is off and the refData flag is false. The worker does not close a stream it was
	 * given.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName, ArchiveOutputStream transOutputStream, String schemaName, String tableName, String fileNamePart, long maxFileSize, boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue,int productFamilyVersionId,JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, DefinitionBean definitionBean) throws Exception{
			copyTableDataToXMLFile(pathName, transOutputStream, schemaName,  tableName,  fileNamePart, "<TABLE NAME=",  "</TABLE>",
				"<COLUMN NAME=", null, "</COLUMN>", "<ROW>", "</ROW>", "<ROWS>", "</ROWS>",
				"<NESTED_COLUMNS>", "</NESTED_COLUMNS>", maxFileSize, useSeparateFileForLargeDataTypes, selectStmt,
				jobId, fetchSizeValue,productFamilyVersionId, "<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, false,definitionBean,null);
	}
	
	/**
	 * Chooses the tag or separator set for the destination and delegates to the worker, which
	 * opens and closes its own stream because it passes null for the stream.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName, String schemaName, String tableName, String fileNamePart,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes, String selectStmt, int jobId,
			String fetchSizeValue,int productFamilyVersionId,JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread,DefinitionBean definitionBean, Integer retentionSchedule)
			throws Exception {
		// Looks up the destination platform so external XDB storage can be recognised before any
		// tags are chosen.
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
			PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
			  // A metadata copy keeps the current outputFileFormat; other copies take it from the
			  // destination's OUTPUT_FILE_FORMAT attribute.
			  if(!"metadata".equalsIgnoreCase(fileType))
			  {
			      setOutputFileFormat(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue());
			  }
			 // For external XDB storage the three instance fields are overwritten, and nothing in
			 // this class sets them back, so later calls on the same instance stay in XDB mode.
			 if("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()))
			 {
				 if("EMC_XDB".equalsIgnoreCase( definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue().trim()))
				 {
					 storageType="EMC_XDB";
					 fileType="EMC_XDB";
					 outputFileFormat="XDB_XML";
				 }
			 }
		
		if(outputFileFormat!=null && !"BCP".equalsIgnoreCase(outputFileFormat)){
			if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
				// XDB_XML: the table start is "<" plus the table name, completed later by the
				// worker with the stream namespace and ">"; each row is a RECORD element and
				// column tags come from handleType.
				copyTableDataToXMLFile(pathName, null, schemaName, tableName, fileNamePart, "<" + tableName, "</" + tableName + ">", "", "",
						"", "  <RECORD>", "  </RECORD>", "", "", "<NESTED_COLUMNS>", "</NESTED_COLUMNS>", maxFileSize,
						useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, "<REF>",
						"</REF>", sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule);
			}
			else{
				// XML: produces <TABLE NAME="T"><ROWS><ROW> with one COLUMN element per value;
				// handleType appends the quoted column name to the COLUMN prefix.
				copyTableDataToXMLFile(pathName, null, schemaName, tableName, fileNamePart, "<TABLE NAME=", "</TABLE>",
						"<COLUMN NAME=", "", "</COLUMN>", "<ROW>", "</ROW>", "<ROWS>", "</ROWS>", "<NESTED_COLUMNS>",
						"</NESTED_COLUMNS>", maxFileSize, useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue,
						productFamilyVersionId, "<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread,
						definitionBean,retentionSchedule);
			}
		}else{
			// BCP or a null format: the static separators replace the tags, rowSeparator is
			// written after each row and the row end is empty, so a row carries no closing tag.
			copyTableDataToXMLFile(pathName, null, schemaName, tableName, fileNamePart, "<TABLE NAME=", "</TABLE>",
					columnPrefix, columnSeparator, columnSuffix, rowSeparator, "", "<ROWS>", "</ROWS>", "<NESTED_COLUMNS>",
					"</NESTED_COLUMNS>", maxFileSize, useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue,
					productFamilyVersionId, "<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread,
					definitionBean,retentionSchedule);
		}
	}

	public String getOutputFileFormat() {
		return outputFileFormat;
	}

	public void setOutputFileFormat(String outputFileFormat) {
		this.outputFileFormat = outputFileFormat;
	}
	
	/**
	 * Worker shared by the public overloads: opens or reuses the stream, writes the header,
	 * streams the query through a row callback, writes the trailer and closes only the stream it
	 * opened itself.
	 */
	private void copyTableDataToXMLFile(String pathName, ArchiveOutputStream fileOs, String schemaName, String tableName, String fileNamePart, String tableSeparatorStart, String tableSeparatorEnd,
			String columnPrefix, String columnSeparator, String columnSuffix, String rowSeparatorStart, String rowSeparatorEnd, String rowsSeparatorStart, String rowsSeparatorEnd, 
			String structSeparatorStart, String structSeparatorEnd, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt, int jobId, String fetchSizeValue, int productFamilyVersionId, String refColumnTagStart, String refColumnTagEnd, JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, DefinitionBean definitionBean, Integer retentionSchedule)
			 throws Exception{
		
		// Runs before any stream is opened, so an invalid separator creates no output file.
		validateSeparators();
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO");
		int fileNameCounter = 1;
		// Closes the retention prefix that handleType sets for the VALLAZA_RETENTION_DATE
		// column.
		String retentionColumnEnd="</dds:date>\n    </dds:retention>  ";
		File dataFile = new File(pathName);
		// Defaults to 5000 rows; a non-numeric fetchSizeValue makes Integer.parseInt throw before
		// any output is written.
		int fetchSize=5000;
		if(null!=fetchSizeValue && fetchSizeValue.trim().length()>0){
			fetchSize=Integer.parseInt(fetchSizeValue);
		}
		// Returns a new stream for a directory path, or the caller's stream or one opened on the
		// existing file otherwise; any header is written there.
		ArchiveOutputStream transOutputStream = getOutputStream(dataFile, fileNamePart, jobId, maxFileSize, pathName, fileOs, 1,definitionBean);

		try {
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
			PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
			ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
			// The step id is used only to tag progress messages; it stays -1 when the job has no
			// COPY_TO_DESTINATION step.
			List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
			int jobStepIdTemp = -1;
			for (JobStepsBean jsb : jobStepList) {
				if ("COPY_TO_DESTINATION".equals(jsb.getProgram().getProgramName())) {
					jobStepIdTemp = jsb.getJobStepId();
					break;
				}
			}
			final int jobStepId = jobStepIdTemp;
			// Fetched once and captured by the callback, so the source bulk-extract setting is
			// read once per table.
			final boolean isBulkExtractModeEnabled = archiveMetadataDaoForSource.isBulkExtractModeEnabled();
			List<String> primaryKeyColumnstemp=null;
			// Primary keys are loaded only for external XDB storage, where handleType joins their
			// values into attachment file names; elsewhere the list stays null.
			if("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())){
				if("EMC_XDB".equalsIgnoreCase(fileType)){
					// Get the primary key column
					primaryKeyColumnstemp = archiveMetadataDAO.getPrimaryKeyColumns(jobId, tableName, productFamilyVersionId); 
			    }
			}
			final List<String> primaryKeyColumns = primaryKeyColumnstemp;

			final String flat_File_RepId;
			final Map<String, String> repAttrNameValue = new HashMap<String, String>();
			// Get the no of Rows per xml/xdb_xml file
			int noOfRowsForFileTemp=0;
			if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) {
				if (!"EMC_XDB".equalsIgnoreCase(fileType)) {
					flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
					DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
					repAttrNameValue.putAll(dataRepDAO
							.getRepositoryAttributeNameValue(new Integer(flat_File_RepId)));
					// Integer parsing throws if NO_ROWS_PER_XMLFILE is missing or not numeric in
					// the repository attributes.
					noOfRowsForFileTemp = new Integer(repAttrNameValue.get("NO_ROWS_PER_XMLFILE")).intValue();

				}
			} else {
				DataRepositoryDAO datarepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
				RepositoryAttributeBean repAttrBean= definitionBean.getDestinationRepositoryAttribute("NO_ROWS_PER_XMLFILE");
				noOfRowsForFileTemp = new Integer(repAttrBean.getAttributeValue()).intValue();
			}
			final int noOfRowsForFile = noOfRowsForFileTemp;

			// Must run before the callback, which refreshes column information from the result set
			// metadata on every row.
			initColumnInformation();
			String outputFileFormatTemp =null;
			 // The worker's format comes from fileType first, then the destination attribute,
			 // which need not match the outputFileFormat field that handleType reads.
			 if ("metadata".equalsIgnoreCase(fileType))
			   {
				  outputFileFormatTemp = "XML";
			   }
			 else if ("EMC_XDB".equalsIgnoreCase(fileType) ) {  
				 outputFileFormatTemp = "XDB_XML";
			 }
			 else {
			   outputFileFormatTemp = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
			   }
			final String outputFileFormat = outputFileFormatTemp;
			// XML header: <TABLE NAME="ORDERS"> then <ROWS>; BCP writes nothing before the first
			// row.
			if ("XML".equalsIgnoreCase(outputFileFormat)) {
				transOutputStream.write(tableSeparatorStart + "\"" +tableName+"\">");
				transOutputStream.writeNewLine();
				transOutputStream.write(rowsSeparatorStart);
				transOutputStream.writeNewLine();
			}
			else if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
				// XDB_XML header: "<ORDERS" plus the stream namespace plus ">"; the file's XML
				// declaration was already written by getOutputStream.
				transOutputStream.write(tableSeparatorStart + transOutputStream.getNamespace() + ">");
				transOutputStream.writeNewLine();
			}
			// Computed before the placeholder is replaced, so the helper still sees
			// ###DERIVED_COLUMN_SEPARATOR###; a null result makes each column count as 1.
			List<Integer> concatenatedColumnCountList = getConcatenatedColumnCount(selectStmt,columnSeparator);
			// Turns the derived-column placeholder into a plain SQL comma so the statement can
			// run.
			String selectStmtLocal = selectStmt.replace("###DERIVED_COLUMN_SEPARATOR###", " , ");
			boolean isDirectory = false;
			// Captured for the trailer, which closes TRANSACTION_DATA and XML_ARCHIVE only when
			// getOutputStream opened a fresh file in a directory.
			if(dataFile.isDirectory()){
				isDirectory = true;
			}
			// Changes the fetch size on the passed template itself, so any later query on the same
			// template uses it too.
			sourceJdbcTemplate.setFetchSize(fetchSize);
			ArchiveRowCallBackHandler rch = new ArchiveRowCallBackHandler(){
				// Called once per row by the query; every branch writes the full row, and they
				// differ only in what follows it: a rollover to the next file or nothing.
				public void processRow(ResultSet sourceDataResultSet, long rowIndex) {
					try {
						ResultSetMetaData metaData = sourceDataResultSet.getMetaData();
						// Column names and types are refreshed from the metadata on each row
						// before getColumnName and getColumnType are used below.
						setColumnInformation(sourceDataResultSet.getMetaData());
						int columnCount = metaData.getColumnCount();
						// ResultSet.getRow is 1-based, so the first row is 1; it drives both the
						// BCP first-row flag and the row-count rollover.
						int rowNum = sourceDataResultSet.getRow();
						// BCP only: flags the stream with 1 on the first row and with 2 once the
						// current file is larger than maxFileSize.
						if(outputFileFormat==null || "BCP".equalsIgnoreCase(outputFileFormat)){
							if(rowNum == 1){
								transOutputStream.setNewFileCreated(1);
							}
							else if (maxFileSize < transOutputStream.getCurrFileSize()) {
								transOutputStream.setNewFileCreated(2);
							}
						}
						boolean closeAndOpen=false;
						// With noOfRowsForFile 1000, rows 1000, 2000 and so on are written and
						// then the file is switched, so each file holds 1000 rows. Testing XDB_XML
						// first also keeps the modulus away from the 0 limit left for external XDB
						// storage.
						if(!"XDB_XML".equalsIgnoreCase(outputFileFormat) && (rowNum % noOfRowsForFile) == 0){
							// Without a file-name part the next file cannot be named, so the row
							// is written as usual and no rollover happens.
							if(null != fileNamePart && fileNamePart.trim().length() != 0){
								
								if ("XML".equalsIgnoreCase(outputFileFormat)
										|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write(rowSeparatorStart);
									if (!"XDB_XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
								}
								for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
									// Only the retention-date column receives retentionSchedule,
									// and for XDB_XML its suffix closes the retention wrapper;
									// every other column gets null and, for XDB_XML, a closing tag
									// of its own name.
									if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
										handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
												getColumnType(columnIndex), columnIndex,
												columnPrefix,
												columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
														: columnSuffix, structSeparatorStart, structSeparatorEnd,
												transOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, true,
												definitionBean,retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,
												concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList
														.get(columnIndex - 1).intValue(), sourceJdbcTemplate);
									} else {
										handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
												getColumnType(columnIndex), columnIndex,
												columnPrefix,
												columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"
														+ getColumnName(columnIndex) + ">" : columnSuffix,
												structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
												useSeparateFileForLargeDataTypes, true, definitionBean,null, primaryKeyColumns,
												isBulkExtractModeEnabled, concatenatedColumnCountList == null ? 1
														: concatenatedColumnCountList.get(columnIndex - 1).intValue(),
												sourceJdbcTemplate);
									}
									
									
									if ("XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
									// Separators go only between columns, so a two-column row is
									// written as value1, separator, value2 with no trailing
									// separator.
									if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount) {
										transOutputStream.write(columnSeparator);
									}

								}
								if ("XML".equalsIgnoreCase(outputFileFormat)
										|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
									transOutputStream.write(rowSeparatorEnd);
								}
								// In BCP the row separator ends the row in place of a closing tag,
								// and it is written before the file is switched.
								if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write(rowSeparatorStart);
								}
								if (!"XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.writeNewLine();
								}
								
								if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
									transOutputStream.write(tableSeparatorEnd);
									transOutputStream.writeNewLine();
								}else{
									// XML and BCP. The current file is closed (with its XML
									// closing tags) and the next numbered file is opened.
									closeAndOpenNewStream(dataFile, fileNamePart, jobId, maxFileSize, pathName, null, transOutputStream, rowsSeparatorEnd, tableSeparatorEnd, rowsSeparatorStart, tableSeparatorStart, schemaName, tableName,
											definitionBean);	
								}
							}
							else{
								// Same row output as the ordinary path; XDB_XML never reaches this
								// branch because of the check above.
								if ("XML".equalsIgnoreCase(outputFileFormat)
										|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write(rowSeparatorStart);
									if (!"XDB_XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
								}
								for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
									if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
										handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
												getColumnType(columnIndex), columnIndex,
												columnPrefix,
												columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
														: columnSuffix, structSeparatorStart, structSeparatorEnd,
												transOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, true,
												definitionBean,retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,
												concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList
														.get(columnIndex - 1).intValue(), sourceJdbcTemplate);
									} else {
										handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
												getColumnType(columnIndex), columnIndex,
												columnPrefix,
												columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"
														+ getColumnName(columnIndex) + ">" : columnSuffix,
												structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
												useSeparateFileForLargeDataTypes, true, definitionBean,null, primaryKeyColumns,
												isBulkExtractModeEnabled, concatenatedColumnCountList == null ? 1
														: concatenatedColumnCountList.get(columnIndex - 1).intValue(),
												sourceJdbcTemplate);
									}
									
									if ("XML".equalsIgnoreCase(outputFileFormat)
											|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
									if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount) {
										transOutputStream.write(columnSeparator);
									}
								}
								if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write(rowSeparatorStart);
								}
								if ("XML".equalsIgnoreCase(outputFileFormat)
										|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
										transOutputStream.writeNewLine();
									}
								}
								// For BCP the row end is the empty string from the public
								// overload, so only the newline is added after the row separator.
								transOutputStream.write(rowSeparatorEnd);
								transOutputStream.writeNewLine();
							}
						}
						else{
							
							// Ordinary row: XML gets <ROW>, a newline after each column and
							// </ROW>; XDB_XML gets the record tag and a newline before its end;
							// BCP gets separators and a trailing row separator.
							if ("XML".equalsIgnoreCase(outputFileFormat)
									|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
								transOutputStream.write(rowSeparatorStart);
								if (!"XDB_XML".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.writeNewLine();
								}
							}
							for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
								if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex,
											columnPrefix,
											columnSeparator,
											"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
													: columnSuffix, structSeparatorStart, structSeparatorEnd,
											transOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, true,
											definitionBean,retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,
											concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList
													.get(columnIndex - 1).intValue(), sourceJdbcTemplate);
								} else {
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex,
											columnPrefix,
											columnSeparator,
											"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"
													+ getColumnName(columnIndex) + ">" : columnSuffix,
											structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
											useSeparateFileForLargeDataTypes, true, definitionBean,null, primaryKeyColumns,
											isBulkExtractModeEnabled, concatenatedColumnCountList == null ? 1
													: concatenatedColumnCountList.get(columnIndex - 1).intValue(),
											sourceJdbcTemplate);
								}
								
								if ("XML".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.writeNewLine();
								}
								
								// For columns ID and NAME the callback writes the ID value, then
								// columnSeparator, then the NAME value, then rowSeparator and a
								// newline.
								if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount) {
									transOutputStream.write(columnSeparator);
								}

							}
							if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
								transOutputStream.write(rowSeparatorStart);
							}
							if ("XML".equalsIgnoreCase(outputFileFormat)
									|| "XDB_XML".equalsIgnoreCase(outputFileFormat)) {
								
								if("XDB_XML".equalsIgnoreCase(outputFileFormat))
								transOutputStream.writeNewLine();
								transOutputStream.write(rowSeparatorEnd);
								
							}
							transOutputStream.writeNewLine();
						}
						
						
						
						// XDB_XML rolls over by size instead of row count, checked after each full
						// row, so a record is never split across files.
						if("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
							// default size limit, overridable through the system property
							double maxFileSize = 2.0401094656E09;
							
							// The override is parsed as an int, so it cannot exceed
							// Integer.MAX_VALUE and a non-numeric value throws inside the
							// callback.
							if(System.getProperty(XDB_XML_MAX_SIZE_PROPERTY)!=null){
								maxFileSize=(double)Integer.parseInt(System.getProperty(XDB_XML_MAX_SIZE_PROPERTY).trim());
							}
							
							// The current file gets its table end tag and is closed, then the
							// stream continues under the next numbered name with a fresh XML
							// declaration and table start.
							if (transOutputStream.getCurrFileSize() >= maxFileSize) {
								transOutputStream.write(tableSeparatorEnd);
								transOutputStream.writeNewLine();
								String oldFileName = transOutputStream.getFileName();
								transOutputStream.close();
								// The counter is read between the last underscore and the first
								// dot: ORDERS_3.xml gives 3, and a_b_3.xml gives 3 as well.
								int counter = Integer.parseInt(oldFileName.substring(oldFileName.lastIndexOf("_") + 1, oldFileName.indexOf(".")));
								// Keeps everything up to the last underscore and from the last
								// dot, so ORDERS_3.xml becomes ORDERS_4.xml.
								String newFileName = oldFileName.substring(0, oldFileName.lastIndexOf("_") + 1) + ++counter + oldFileName.substring((oldFileName.lastIndexOf(".", oldFileName.length())));
	                     		transOutputStream.setFileName(newFileName);
	                     		transOutputStream.write("<?xml version=\"1.0\" encoding=\""+ System.getProperty("file.encoding") + "\"?>");
	                     		transOutputStream.writeNewLine();
	                     		transOutputStream.write(tableSeparatorStart + transOutputStream.getNamespace() + ">");
	                     		transOutputStream.writeNewLine();
							}
						}
						
						
						// Log a progress message every notificationInterval rows
						if(getRowCount() % notificationInterval == 0){
							((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,"Processed "+getRowCount()+" Rows of "+tableName+" in "+transOutputStream.getFileName());
						}

					} 
					catch (Exception ex) {
						// The exception is wrapped in an unchecked DataRetrievalFailureException
						// so it leaves the callback and the query, which stops the copy.
						ex.printStackTrace();
						throw new DataRetrievalFailureException(ex.getMessage(), ex);	
					}
				}
				
			};
			
			// Drives processRow once per row; the trailer below is written only if the whole
			// result set was processed.
			sourceJdbcTemplate.query(selectStmtLocal, rch);
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,"Completed Processing "+tableName+" . Total Rows "+rch.getRowCount());

			// If the stream was already closed, no trailer is written.
			if(transOutputStream.isOpen()){
				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					transOutputStream.write(rowsSeparatorEnd);
					transOutputStream.writeNewLine();
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
					// A fresh file in directory mode opened XML_ARCHIVE and TRANSACTION_DATA in
					// getOutputStream, so both are closed here; an appended or caller-supplied
					// file leaves them open.
					if(isDirectory){
						transOutputStream.write("</TRANSACTION_DATA>");
						transOutputStream.writeNewLine();
						transOutputStream.write("</XML_ARCHIVE>");
						transOutputStream.writeNewLine();
					}
				} 
				else if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
				}
			}
		} finally {
			// A caller-supplied stream stays open, so the caller can write more tables into it and
			// must close it.
			if(null==fileOs && null!=transOutputStream)
				transOutputStream.close();
			
		}

	}

	/**
	 * Builds the tag text around one column value and passes it to the superclass handleType,
	 * along with a separate stream when a large object is written to its own file.
	 */
	protected void handleType(String pathName, String tableName, ResultSet sourceDataResultSet, String columnName, int columnType, int columnIndex, String columnPrefix,
			String columnSeparator, String columnSuffix, String structSeparatorStart, String structSeparatorEnd, ArchiveOutputStream amFileOutputStream, int jobId,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,DefinitionBean definitionBean , Integer retentionSchedule, List<String> primaryKeyColumns, boolean isBulkExtractModeEnabled, final int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception{
		// The XML test reads the destination attribute, not the worker's format, so a metadata
		// copy or an XML destination always takes the quoted-name path.
		if(!("metadata".equalsIgnoreCase(fileType))  && !("XML".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue()))){
			if ("EMC_XDB".equalsIgnoreCase(fileType)) {
				// The retention-date column opens a retention wrapper that the worker's
				// retentionColumnEnd closes; other columns open an element named after the column,
				// for example <AMOUNT>.
				if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
					columnPrefix ="\n    <dds:retention>\n      <dds:date>";
				}
				else {
					columnPrefix = "\n    <" + columnName + ">";
				}
			}
		}
		else{
			// Turns "<COLUMN NAME=" into <COLUMN NAME="AMOUNT"; in BCP with an XML destination
			// attribute a null prefix would become the text null"AMOUNT".
			columnPrefix = columnPrefix + "\"" + columnName +"\"";
		}
		ArchiveOutputStream outputStreamForLargeObj = null; 
 		StringBuffer fileNamePart = new StringBuffer();
 		// Large-object types get special framing; every other type uses the default branch.
 		switch (columnType) {
 			case Types.BLOB :
 			case Types.CLOB :
 			case Types.LONGVARCHAR:
 			case Types.VARBINARY:
 			case Types.LONGVARBINARY :
 				// Reads the outputFileFormat field, not the worker's local, and BCP output leaves
 				// large objects unframed.
 				if(outputFileFormat!=null && !"BCP".equalsIgnoreCase(outputFileFormat)){
 					if(useSeparateFileForLargeDataTypes){
 	 					if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
 	 						// The attachment name part joins the row's primary key values with
 	 						// underscores, for example keys ID 7 and REGION EU give 7_EU.
 	 						for (String keyColumn : primaryKeyColumns) {
								if(fileNamePart.length() > 0)
									fileNamePart.append("_");
								fileNamePart.append(sourceDataResultSet.getString(keyColumn));
							}
 	 						// The attachment tag from the stream replaces the element tags, so the
 	 						// suffix is cleared.
 	 						columnPrefix = amFileOutputStream.getAttachmentTag(getLargeObjFileName(tableName,jobId, fileType, fileNamePart.toString()));
 	 						columnSuffix ="";
 	 						outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName, jobId, maxFileSize, fileType, definitionBean, fileNamePart.toString());
 	 					}
 	 					else{
 	 						// The value goes to a separate XML-type file and the COLUMN tag is
 	 						// marked as referring to an external document.
 	 						columnPrefix = columnPrefix +" DOCUMENT=\"EXTERNAL\" DOCUMENT_TYPE=\"\"" + ">";
 	 						outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName, jobId, maxFileSize, "XML", definitionBean, null);	
 	 					}
 	 				}
 	 				else{
 	 					// Inline large object: the value is wrapped in CDATA, giving <COLUMN
 	 					// NAME="NOTE" DOCUMENT="INTERNAL"
 	 					// DOCUMENT_TYPE=""><![CDATA[...]]></COLUMN>.
 	 					columnPrefix = columnPrefix +" DOCUMENT=\"INTERNAL\" DOCUMENT_TYPE=\"\"" + "><![CDATA[";
 	 					columnSuffix ="]]>" + columnSuffix;
 	 				}
 				}
 				break;
 
			default:
				// Each call in this class passes true, so scalar XML values become <COLUMN
				// NAME="AMOUNT"><![CDATA[12.50]]></COLUMN>; the attribute form VALUE="..." is used
				// only when false is passed.
				if(valueAsElement){
					if("metadata".equalsIgnoreCase(fileType) || "XML".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue())){
					columnPrefix = columnPrefix + "><![CDATA[";
					columnSuffix = "]]>" + columnSuffix;
					}
				}
				else{
					if("metadata".equalsIgnoreCase(fileType) || "XML".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue())){
					columnPrefix = columnPrefix + " VALUE=\"";
					columnSuffix = "\">";
					}
				}

		}
 		// Tells the superclass that values are written in XDB mode; the setting is made on each
 		// XDB_XML column and is not reset here.
 		if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
 			super.setOutPutFileFormat("EMC_XDB");	
 		}
 		super.handleType(sourceDataResultSet, columnType, columnIndex, columnPrefix, columnSeparator, columnSuffix,
				structSeparatorStart, structSeparatorEnd, amFileOutputStream, outputStreamForLargeObj,
				tableName,pathName, jobId, columnName,retentionSchedule, isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate);
	    
	}
	
	/* (non-Javadoc)
	 * @see com.vallaza.archive.dao.CopyTableDataToXmlFileDAO#createBundledXmlFile(java.lang.String, long, int, java.lang.String)
	 */
	@Override
	public String createBundledXmlFile(String entityName, long maxFileSize, int jobId, String pathName) throws Exception{
		// Clears earlier output for this entity and job before the bundle is started, so the
		// bundle is created afresh rather than appended to.
		delete(jobId, pathName, entityName, null);
		ArchiveOutputStream transOutputFile = null;
		// The bundle name is built with the XML extension and no file counter.
		String fileName = getTransactionFileName(entityName, jobId, "XML");
		File transOutput = new File(pathName, fileName);
		transOutputFile = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream");
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("MAXFILESIZE", maxFileSize);
		// No FILECOUNT is passed here, unlike closeBundledXmlFile, which reopens the last numbered
		// file.
		transOutputFile.initializeOutputStream(transOutput, null, args);
		if (isCompressFile()) {
			transOutputFile.setCompress(true);
		}
		// Continue tags are set only while the header is written and are cleared before close.
		transOutputFile.setFileContinueTags(XML_FILE_CONTINUE_TAGS);
		transOutputFile.write("<?xml version=\"1.0\" encoding=\"" + System.getProperty("file.encoding") + "\"?>");
		transOutputFile.writeNewLine();
		transOutputFile.write("<TRANSACTION_DATA>");
		transOutputFile.writeNewLine();
		transOutputFile.setFileContinueTags(null);
		transOutputFile.close();
		// Returns the full path so the caller can pass it, or its directory, to later table copies
		// and to closeBundledXmlFile.
		return transOutputFile.getPathFileName();
	}
	/* (non-Javadoc)
	 * @see com.vallaza.archive.dao.CopyTableDataToXmlFileDAO#closeBundledXmlFile(java.lang.String, long, int, java.lang.String)
	 */
	@Override
	public void closeBundledXmlFile(String entityName, long maxFileSize, int jobId, String pathName) throws Exception{
		
		// Accepts either the bundle directory or a file inside it.
		File file = new File(pathName);
		File newFile = null;
		if (file.isDirectory()) {
			newFile = file;
		} else {
			newFile = new File(file.getParent());
		}
		String[] fileNames = newFile.list();
		// Matches any file whose name contains entity_jobId; the one with the highest getFileCount
		// value receives the closing tag.
		String key = entityName + "_" + jobId;
		int maxFileCounter = 0, currentFileCounter;
		String maxCounterFileName = "";
		for (String fileName : fileNames) {
			if (fileName.indexOf(key) > -1) {
				currentFileCounter = getFileCount(fileName);
				if (currentFileCounter > maxFileCounter) {
					maxFileCounter = currentFileCounter;
					maxCounterFileName = fileName;
				}
			}
		}
		
		ArchiveOutputStream transOutputFile = null;
		transOutputFile = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream", getHomePlatformId());
		File bundledFile = new File(newFile, maxCounterFileName);
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("MAXFILESIZE", maxFileSize);
		// FILECOUNT and the file's current length are passed so the stream is initialised on the
		// existing last file instead of a new one.
		args.put("FILECOUNT", maxFileCounter);
		args.put("CURRFILESIZE", bundledFile.length());
		transOutputFile.initializeOutputStream(bundledFile.getAbsolutePath(), "TABLE", args);
		if (isCompressFile()) {
			transOutputFile.setCompress(true);
		}
		transOutputFile.setFileContinueTags(XML_FILE_CONTINUE_TAGS);
		// Closes the TRANSACTION_DATA element opened by createBundledXmlFile.
		transOutputFile.write("</TRANSACTION_DATA>");
		transOutputFile.writeNewLine();
		transOutputFile.close();

	}

	/**
	 * Rolls over to the next numbered file once the row-count limit is reached: closes the current
	 * file, names the next one from the highest existing counter and, for XML, rewrites the full
	 * header down to <ROWS>.
	 */
	public void closeAndOpenNewStream(File dataFile, String fileNamePart, int jobId, long maxFileSize, String pathName,
			ArchiveOutputStream fileOs, ArchiveOutputStream transOutputStream, String rowsSeparatorEnd,
			String tableSeparatorEnd, String rowsSeparatorStart, String tableSeparatorStart, String schemaName,
			String tableName, DefinitionBean definitionBean) throws Exception {

		// The format comes from the destination attribute, so BCP and any non-XML value only close
		// and reopen, without tags.
		String fileOutputFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
		String isSupportSourceStructureSelected=null;
		if (definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE") != null) {
			isSupportSourceStructureSelected=	definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE").getAttributeValue();
		}
		// Closes every element the header opened, so each rolled file is a complete XML document.
		if ("XML".equalsIgnoreCase(fileOutputFormat)) {
			transOutputStream.write(rowsSeparatorEnd);
			transOutputStream.writeNewLine();
			transOutputStream.write(tableSeparatorEnd);
			transOutputStream.writeNewLine();
			transOutputStream.write("</TRANSACTION_DATA>");
			transOutputStream.writeNewLine();
			transOutputStream.write("</XML_ARCHIVE>");
			transOutputStream.writeNewLine();
		}
		transOutputStream.close();
		// Scans the directory for the highest counter used so far with this job and name part; for
		// example, with counter 2 in use the next file gets 3.
		int maxFileCount = getMaxFileCount(jobId + "_" + fileNamePart, dataFile);
		
		String fileName =null;
		if("XML".equalsIgnoreCase(fileOutputFormat))
		    fileName = getTransactionFileName(fileNamePart, jobId, "XML", maxFileCount + 1);
		else
		    fileName = getTransactionFileName(fileNamePart, jobId, "BCP", maxFileCount + 1);
		dataFile = new File(pathName, fileName);
		// Reuses the same stream object on the new path, so the row callback keeps writing to it
		// without being handed a new reference.
		transOutputStream.open(dataFile.getAbsolutePath(), maxFileSize, maxFileCount + 1);
		transOutputStream.setFileContinueTags(null);

		if (isCompressFile()) {
			transOutputStream.setCompress(true);
		}
		if ("XML".equalsIgnoreCase(fileOutputFormat)) {
			transOutputStream.write("<?xml version=\"1.0\" encoding=\"" + System.getProperty("file.encoding")
					+ "\"?>");
			transOutputStream.writeNewLine();
			transOutputStream.write(XML_FILE_CONTINUE_TAGS[0]);
			transOutputStream.setFileContinueTags(XML_FILE_CONTINUE_TAGS);
			transOutputStream.writeNewLine();
			transOutputStream.write("<XML_ARCHIVE>");
			transOutputStream.writeNewLine();
			transOutputStream
					.write("<GLOBAL><DATE_FORMAT>yyyy-MM-dd-HH.mm.ss.SSS</DATE_FORMAT></GLOBAL>");
			transOutputStream.writeNewLine();
			transOutputStream.write("<METADATA><FILENAME>" + getMetadataFileName(jobId)
					+ "</FILENAME></METADATA>");
			transOutputStream.writeNewLine();
			transOutputStream.write("<TRANSACTION_DATA>");
			transOutputStream.writeNewLine();
			 // The SCHEMA_NAME attribute is added only when the destination has
			 // SUPPORT_SOURCE_STRUCTURE set to Y and a schema name was passed.
			 if(schemaName!=null && "Y".equalsIgnoreCase(isSupportSourceStructureSelected)){
				 transOutputStream.write(tableSeparatorStart + "\"" +tableName+"\""+ " SCHEMA_NAME=\""+ schemaName+"\""+">");
			 }else{
				 transOutputStream.write(tableSeparatorStart + "\"" +tableName+"\""+">");
			 }
			transOutputStream.writeNewLine();
			transOutputStream.write(rowsSeparatorStart);
			transOutputStream.writeNewLine();
		}
		
	}
	
	public ArchiveOutputStream getOutputStream(File dataFile, String fileNamePart, int jobId, long maxFileSize,
			String pathName, ArchiveOutputStream fileOs, int fileCount,DefinitionBean definitionBean) throws Exception {
		ArchiveOutputStream transOutputStreamTemp = null;
		boolean isDirectory = false;
		// For XDB storage the format becomes XDB_XML whatever OUTPUT_FILE_FORMAT holds, which
		// matches the override in the public overload.
		String outputFileFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
	 	if("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) && "EMC_XDB".equalsIgnoreCase( definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue())){
	 		outputFileFormat="XDB_XML";
	 	}
		// A directory path gets a new generated file with a full header; an existing file path is
		// appended to with continue tags and no header.
		if (dataFile.isDirectory()) {
			isDirectory = true;
			String fileName =null;
			// Counter 1 uses the name without a number, and counts above 1 add the counter,
			// matching the scheme that closeAndOpenNewStream and getMaxFileCount read back.
			if(outputFileFormat!=null && !"BCP".equalsIgnoreCase(outputFileFormat)){
			  if(outputFileFormat!=null && !"XDB_XML".equalsIgnoreCase(outputFileFormat)){
			  if(fileCount>1) fileName = getTransactionFileName(fileNamePart, jobId, "XML", fileCount);
			  else  fileName = getTransactionFileName(fileNamePart, jobId, "XML");
			  }
			  else{
				  if(fileCount>1) fileName = getTransactionFileNameForXdb(fileNamePart, jobId, "XML", fileCount);
				  else  fileName = getTransactionFileNameForXdb(fileNamePart, jobId, "XML");
			  }
			}
			else{
				if(fileCount>1) fileName = getTransactionFileName(fileNamePart, jobId, "BCP", fileCount);
				else fileName = getTransactionFileName(fileNamePart, jobId, "BCP");
			}
			dataFile = new File(pathName, fileName);
			Map<String, Object> args = new HashMap<String, Object>();
			// XDB storage uses a separate stream bean that receives the dataset and directory
			// attributes; other destinations use the standard archive stream.
			if("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) && "EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue())){
				 transOutputStreamTemp = (ArchiveOutputStream)AMBeanFactory.get("infaXdbOutputStream", getHomePlatformId());
				 args.put("ARCHIVE_DATASET", definitionBean.getDestinationRepositoryAttribute("ARCHIVE_DATASET").getAttributeValue());
				 args.put("ATTACHMENT_DOMAIN", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_DOMAIN").getAttributeValue());
				 args.put("ATTACHMENT_STORE", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_STORE").getAttributeValue());
				 args.put("ATTACHMENT_DATASET", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_DATASET").getAttributeValue());
				 args.put("ARCHIVE_DATASET_PATH", definitionBean.getDestinationRepositoryAttribute("ARCHIVE_DATASET_PATH").getAttributeValue());
				 args.put("REP_DIRECTORY", definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue());
				 args.put("INCOMING_DIRECTORY", definitionBean.getDestinationRepositoryAttribute("INCOMING_DIRECTORY").getAttributeValue());
				 args.put("OUTGOING_DIRECTORY", definitionBean.getDestinationRepositoryAttribute("OUTGOING_DIRECTORY").getAttributeValue());
			}
			else {
				transOutputStreamTemp =(ArchiveOutputStream) AMBeanFactory.get("archiveOutputStream", getHomePlatformId());
			}
			args.put("MAXFILESIZE", maxFileSize);
			args.put("FILECOUNT", fileCount);
			transOutputStreamTemp.initializeOutputStream(dataFile.getAbsolutePath(), "TABLE", args);
			// For XDB storage compression is on unless the attribute is N, and a missing value
			// turns it off; for other destinations it is on unless the value is something other
			// than Y, and a missing value turns it on.
			String compressFile = definitionBean.getDestinationRepositoryAttribute("COMPRESS_FILE").getAttributeValue();
			if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) && "EMC_XDB".equalsIgnoreCase( definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue())) {
				if (compressFile != null && !"N".equalsIgnoreCase(compressFile)) {
					setCompressFile(true);
				} else {
					setCompressFile(false);
				}
			} else {
				if (compressFile != null && !"Y".equalsIgnoreCase(compressFile)) {
					setCompressFile(false);
				} else {
					setCompressFile(true);
				}
			}
			if (isCompressFile()) {
				transOutputStreamTemp.setCompress(true);
			}
			// The XML header opens XML_ARCHIVE and TRANSACTION_DATA, which the worker's trailer or
			// closeAndOpenNewStream must close.
			if ("XML".equalsIgnoreCase(outputFileFormat)) {
				transOutputStreamTemp.write("<?xml version=\"1.0\" encoding=\""
						+ System.getProperty("file.encoding") + "\"?>");
				transOutputStreamTemp.writeNewLine();
				transOutputStreamTemp.write(XML_FILE_CONTINUE_TAGS[0]);
				transOutputStreamTemp.setFileContinueTags(XML_FILE_CONTINUE_TAGS);
				transOutputStreamTemp.writeNewLine();
				transOutputStreamTemp.write("<XML_ARCHIVE>");
				transOutputStreamTemp.writeNewLine();
				transOutputStreamTemp
						.write("<GLOBAL><DATE_FORMAT>yyyy-MM-dd-HH.mm.ss.SSS</DATE_FORMAT></GLOBAL>");
				transOutputStreamTemp.writeNewLine();
				transOutputStreamTemp.write("<METADATA><FILENAME>" + getMetadataFileName(jobId)
						+ "</FILENAME></METADATA>");
				transOutputStreamTemp.writeNewLine();
				transOutputStreamTemp.write("<TRANSACTION_DATA>");
				transOutputStreamTemp.writeNewLine();
			}else if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
				
				// XDB_XML gets only the declaration here; the worker writes the namespace-bearing
				// table start next.
				transOutputStreamTemp.write("<?xml version=\"1.0\" encoding=\""
						+ System.getProperty("file.encoding") + "\"?>");
				transOutputStreamTemp.writeNewLine();
			}
		} else {
			// With a caller-supplied stream, that stream is returned unchanged and no new one is
			// opened.
			if (fileOs == null) {
				Map<String, Object> args = new HashMap<String, Object>();
				if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) && "EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue())) {
					transOutputStreamTemp = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream", getHomePlatformId());
					args.put("ARCHIVE_DATASET", definitionBean.getDestinationRepositoryAttribute("ARCHIVE_DATASET").getAttributeValue());
					args.put("ATTACHMENT_DOMAIN", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_DOMAIN").getAttributeValue());
					args.put("ATTACHMENT_STORE", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_STORE").getAttributeValue());
					args.put("ATTACHMENT_DATASET", definitionBean.getDestinationRepositoryAttribute("ATTACHMENT_DATASET").getAttributeValue());
					args.put("ARCHIVE_DATASET_PATH", definitionBean.getDestinationRepositoryAttribute("ARCHIVE_DATASET_PATH").getAttributeValue());
				}
				else {
					transOutputStreamTemp = (ArchiveOutputStream) AMBeanFactory.get("archiveOutputStream", getHomePlatformId());
				}
				args.put("MAXFILESIZE", maxFileSize);
				// FILECOUNT and CURRFILESIZE are taken from the existing file so counting and size
				// limits continue from where that file left off.
				args.put("FILECOUNT", getFileCount(pathName));
				args.put("CURRFILESIZE", dataFile.length());
				transOutputStreamTemp.initializeOutputStream(pathName, "TABLE", args);
			} else {
				transOutputStreamTemp = fileOs;
			}
			// Appending to an existing XML file uses the file variant of the continue tags and
			// writes no new header.
			if ("XML".equalsIgnoreCase(outputFileFormat)) {
				transOutputStreamTemp.setFileContinueTags(XML_FILE_CONTINUE_TAGS_FILE);
			}
		}
		return transOutputStreamTemp;
	}

	/**
	 * Returns the highest numeric counter among files in the directory whose names contain the
	 * given part, or 0 when none match.
	 */
	public int getMaxFileCount(String filePartName, File file ) {
		int charIndex = -1;
		String[] fileNames = file.list();
		int fileCount = 0;
		int maxFileCount=0;
		charIndex = 0;
		// only the part before '#' is matched against existing file names
		if (filePartName.contains("#")) {
			// A part such as 12_ORDERS#X is cut to 12_ORDERS before matching.
			filePartName = filePartName.substring(0, filePartName.indexOf("#"));
		}
		for (String name : fileNames) {
			// A name must also contain an underscore, since the counter is read after its last
			// underscore.
			if (name.contains(filePartName) && name.indexOf("_") != -1) {
				if(name.lastIndexOf(".") != -1)
					charIndex = name.indexOf(".");
				// The counter runs from after the last underscore to the first dot:
				// 12_ORDERS_4.xml gives 4.
				String temp = name.substring(name.lastIndexOf("_") + 1,
						charIndex);
				// A non-numeric counter makes this parse throw, which stops the scan.
				fileCount = (new Integer(temp)).intValue();
				if(fileCount>maxFileCount)	
					maxFileCount=fileCount;
				
			}
		}
		return maxFileCount;
	}	
}
