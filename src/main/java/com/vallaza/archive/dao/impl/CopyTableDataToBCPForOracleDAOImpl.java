/*
 * Writes Oracle table rows into flat archive files, extending the generic copy class in two ways.
 * handleType intercepts Oracle-specific column types and streams binary, long-text, date and array
 * values either into the main file or into a separate large-object file; every other type goes to
 * the parent. copyTableDataToXMLFile either hands the whole copy to the parent class or, on its
 * staging path, counts the rows and splits them into numbered ranges. Each range becomes a worker
 * thread that re-enters the parent copy through copyTableDataToXMLFileFromThread. The staging path
 * then rethrows the last worker error, drops the per-job temp table in the staging schema, and
 * closes the staging JdbcTemplate in a finally block.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.archive.services.thread.CopyToDestinationThread;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;
import com.sun.corba.se.impl.ior.ByteBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.RAW;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Oracle variant of the BCP copier; its instance state is limited to the JDBC template, the home
 * platform id used for bean lookups and the CDATA markers.
 */
public class CopyTableDataToBCPForOracleDAOImpl extends CopyTableDataToBCPDAOImpl {
	private final static Log logger = LogFactory.getLog(CopyTableDataToBCPForOracleDAOImpl.class);
	/**
	 * Kept here because the setter and getter override the parent's, so the parent accessors
	 * resolve to this field.
	 */
	private AMJdbcTemplate amJdbcTemplate;
	/**
	 * Passed to AMBeanFactory.get whenever a DAO is looked up; worker threads build a fresh
	 * instance, so they see this default of 1 rather than a value set on the caller.
	 */
	private int homePlatformId = 1;
    public HashMap<String, String> tempTableMap=new HashMap<String, String>();

	@Override
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	@Override
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

    /**
     * Opening and closing markers written around an empty value when a large column is null in
     * output format 1.
     */
    final  String  cDataStringStart = new String("<![CDATA[");
    final  String  cDataStringEnd = new String("]]>");

    /**
     * Shared by all instances; decides whether setThreadPriority appends flatFileThreadNamePostfix
     * to the table name when it looks up the copy-to-destination thread.
     */
    private static boolean postfixFlatFileThreadNames;
    private static String flatFileThreadNamePostfix;
    static{
    	SimpleDateFormat simpleDateFormatForDB;
		 simpleDateFormatForDB = new SimpleDateFormat();
		  simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS");
    	
    	// Postfixing is on unless the system property below is present.
    	postfixFlatFileThreadNames = true;
    	flatFileThreadNamePostfix = "$FLAT_FILE";
    	String propertyValue = System.getProperty("informia.postfixFlatFileThreadNames");
    	if(propertyValue != null){
    		// Boolean parsing treats only "true" (any case) as true, so any other present value,
    		// even a misspelt one, turns postfixing off.
    		postfixFlatFileThreadNames = new Boolean(propertyValue);
    	}
    } 

	/**
	 * Writes one column of the current row to amFileOutputStream, choosing the encoding by JDBC
	 * type code. Large values can instead go to a per-column file, in which case only a
	 * path|offset|length reference is written to the main file. Output format 1 adds element
	 * markup through columnPrefix and columnSuffix.
	 */
	@Override
	protected void handleType(String pathName,String tableName, ResultSet sourceDataResultSet, String columnName, int columnType,
			int columnIndex,String columnPrefix,String columnseparator,String columnSuffix ,String structSeparatorStart,
			String structSeparatorEnd, ArchiveOutputStream amFileOutputStream,
			int jobId, long maxFileSize,boolean useSeparateFileForLargeDataTypes,boolean valueAsElement,DefinitionBean definitionBean, Integer retentionSchedule ,List<String> primaryKeyColumns, boolean isBulkExtractModeEnabled,int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate, int metaTableId )
			throws Exception {

		// Per-column large-object stream; it is opened and closed within a single case, so nothing
		// stays open between calls.
		ArchiveOutputStream outputStream = null;
		switch(columnType) {
        case -102: {
        	// Oracle TIMESTAMP WITH LOCAL TIME ZONE: read the value with GMT as time zone.
        	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // The timestamp is fetched twice, once for the null test and once for writing; a null
            // value produces an empty field.
            if ( sourceDataResultSet.getTimestamp(columnIndex,cal) != null) {
            	amFileOutputStream.write(sourceDataResultSet.getTimestamp(columnIndex, cal).toString());
            } else {
            	amFileOutputStream.write("");
            }
            break;
        }
        // Both are read through the parent's VARCHAR handling, so their string form is written.
        case Types.ROWID:
        case Types.OTHER:
            super.handleType(pathName, tableName, sourceDataResultSet, columnName, Types.VARCHAR, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd, amFileOutputStream,
            		jobId, maxFileSize,useSeparateFileForLargeDataTypes,valueAsElement, definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,concatenatedColumnCout, sourceJdbcTemplate,metaTableId );
            break;
        // Long binary values are copied byte by byte from the binary stream in chunks of at most
        // 1,000,000 bytes, so a value never has to be buffered whole in memory.
        case Types.LONGVARBINARY:
        	if ( sourceDataResultSet != null ) {
        		InputStream inputStream = sourceDataResultSet.getBinaryStream(columnIndex);
        		ByteBuffer bb=null;
        		int chars=0;
        		if(inputStream != null ){

        			// The separate file grows with every row, so its length before and after the
        			// write gives this value's offset and size.
        			if (useSeparateFileForLargeDataTypes) {

        				// The large-object file is named after the main file without its
        				// extension; the main file name must contain a dot, otherwise substring
        				// receives -1 and throws.
        				String largeObjectFileName = amFileOutputStream.getFileName().substring(0,amFileOutputStream.getFileName().lastIndexOf("."));
        				outputStream = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
        				String datFileAbsPath = outputStream.getPathFileName();
        				File mblobFile = new File(datFileAbsPath);
        				RandomAccessFile datFileraf = null;
        				long newLength = 0;
        				long seekPoint = 0;
        				long sizeIs = 0;
        				// Data is appended, so remember where this value starts.
        				if (mblobFile.exists()) {
        					datFileraf = new RandomAccessFile(datFileAbsPath, "r");
        					datFileraf.seek(datFileraf.length());
        					seekPoint = datFileraf.getFilePointer();
        					datFileraf.close();
        				}

        				bb=new ByteBuffer();
        				int noduplicatetimes=0;
        				// Fills the first chunk. The loop stops after 1,000,000 bytes or at end of
        				// stream, so a 2,500,000-byte value is written as chunks of 1,000,000,
        				// 1,000,000 and 500,000.
        				while((chars=inputStream.read()) != -1){
        					bb.append(new Integer(chars).byteValue());

        					if ( ++noduplicatetimes == 1000000) // batch 1 MB at a time
        						break;
        				}
        				bb.trimToSize();
        				// A chunk that comes back empty means the stream is exhausted; an empty
        				// value therefore writes nothing.
        				while(!bb.isEmpty()){

        					outputStream.write(bb.toArray());

        					bb=new ByteBuffer();
        					noduplicatetimes=0;
        					while((chars=inputStream.read()) != -1){
        						bb.append(new Integer(chars).byteValue());
        						if ( ++noduplicatetimes == 1000000 )  {
        							break;
        						}
        					}

        					bb.trimToSize();
        				}
        				datFileraf = new RandomAccessFile(datFileAbsPath, "r");

        				newLength = datFileraf.length();
        				datFileraf.close();
        				// For example, if the file held 5,000 bytes and this value added 1,200,
        				// the reference written is path|5000|1200.
        				sizeIs = newLength - seekPoint;
        				// Reference to the value in the separate file: path|offset|length
        				amFileOutputStream.write(datFileAbsPath + "|" + seekPoint + "|" + sizeIs);

        				outputStream.close();

        			}else{
        				logger.debug("Before encoding inputStream data for BCP file not useSeparateFileForLargeDataTypes");

        				// Inline mode writes the same 1,000,000-byte chunks straight into the main
        				// file.
        				bb=new ByteBuffer();
        				int noduplicatetimes=0;
        				while((chars=inputStream.read()) != -1){
        					bb.append(new Integer(chars).byteValue());
        					if ( ++noduplicatetimes == 1000000)
        						break;
        				}
        				bb.trimToSize();
        				while(!bb.isEmpty()){
        					amFileOutputStream.write(bb.toArray());
        					bb=new ByteBuffer();
        					noduplicatetimes=0;
        					while((chars=inputStream.read()) != -1){
        						bb.append(new Integer(chars).byteValue());
        						if ( ++noduplicatetimes == 1000000)
        							break;
        					}
        					bb.trimToSize();
        				}
        			}
        		} else {
        			// A null binary value in format 1 still produces an element with an empty
        			// CDATA section, so the column is present in the output.
        			if ( m_OutputFileFormat == 1 ) {
        				writeSeparators(amFileOutputStream, columnPrefix, columnName);
        				amFileOutputStream.write(cDataStringStart.toString());
        				amFileOutputStream.write(cDataStringEnd.toString());

        			}
        		}
        	}
	    	 // Format 1 closes the column element whether or not a value was written.
	    	 if ( m_OutputFileFormat == 1 ) {
	    		 amFileOutputStream.write(columnSuffix.getBytes());
	    	 }
	    	 break;
	    
        case Types.VARBINARY:
	    	 if ( sourceDataResultSet != null ) {
	    		 // Clearing the flag here means RAW values are always written inline into the main
	    		 // file, whatever the caller asked for.
	    		 useSeparateFileForLargeDataTypes = false;
	    		 OracleResultSet oraRS = (OracleResultSet) sourceDataResultSet;
	    		 // The result set must be an OracleResultSet, otherwise the cast throws
	    		 // ClassCastException.
	    		 RAW rawData = oraRS.getRAW(columnIndex);
	    		 boolean isAsciiString = false;
	    		 InputStream inputStream = null ;
	    		 /// Do Check for Non-ASCII values in Raw Column.
	    		 if (rawData != null ) {
	    			 // checkForASCII consumes the stream it is given, so a new stream is requested
	    			 // from rawData for the actual copy.
	    			 if (checkForASCII(rawData.binaryStreamValue())) {
	    				 inputStream = rawData.binaryStreamValue();
	    			 } else {
	    				 inputStream = rawData.asciiStreamValue();
	    				 isAsciiString = true;
	    			 }
	    		 }
	    		int chars=0;
	    		if (inputStream != null ) {
	    			/// If UseSeperateFileForLobs...then
	    			if (useSeparateFileForLargeDataTypes) {
	    				
	                     String largeObjectFileName = amFileOutputStream.getFileName().substring(0,amFileOutputStream.getFileName().lastIndexOf("."));
	                      outputStream = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	                     String datFileAbsPath = outputStream.getPathFileName();
	              		File mblobFile = new File(datFileAbsPath);
	              		RandomAccessFile datFileraf = null;
	              		long newLength = 0;
	              		long seekPoint = 0;
	              		long sizeIs = 0;
	              		if (mblobFile.exists()) {
	              			datFileraf = new RandomAccessFile(datFileAbsPath, "r");					
	              			datFileraf.seek(datFileraf.length());
	              			seekPoint = datFileraf.getFilePointer();
	              			datFileraf.close();
	              		}

	                      if (isAsciiString) {
	                			int size = inputStream.available();
	                			char[] theChars = new char[size];
	                			byte[] bytes = new byte[size];

	                			inputStream.read(bytes, 0, size);
	                			for (int i = 0; i < size;) {
	                				theChars[i] = (char) (bytes[i++]);
	                			}

	                			/// Convert to String and write the bytes.
	                			outputStream.write(new String(theChars).getBytes());
	                		} else {
	                			ByteBuffer bb=new ByteBuffer();

		                		while((chars=inputStream.read()) != -1){
		                			bb.append(new Integer(chars).byteValue());
		                    	}
		                    	bb.trimToSize();
		                        outputStream.write(bb.toArray());
	                		}
	                      datFileraf = new RandomAccessFile(datFileAbsPath, "r");

	                      newLength = datFileraf.length();
	                      datFileraf.close();
	                      sizeIs = newLength - seekPoint;

	                      amFileOutputStream.write(datFileAbsPath + "|" + seekPoint + "|" + sizeIs);

	                      outputStream.close();
	                  } else {
	              		logger.debug("Before encoding inputStream data for BCP file not useSeparateFileForLargeDataTypes");
	                          // Reads available() bytes in one call and widens each byte with &
	                          // 0xFF, so every byte maps to the char of the same value before the
	                          // string is encoded back to bytes.
	                          if (isAsciiString) {
	              			int size = inputStream.available();
	              			char[] theChars = new char[size];
	              			byte[] bytes = new byte[size];

	              			inputStream.read(bytes, 0, size);
	              			for (int i = 0; i < size;) {
	              				theChars[i] = (char) (bytes[i++] & 0xFF);
	              			}

	              			/// Convert to String and write the bytes.
	              			amFileOutputStream.write(new String(theChars).getBytes());
	              		} else {
	              			// Binary RAW values are buffered whole before a single write; there is
	              			// no chunking here as there is for LONGVARBINARY.
	              			ByteBuffer bb=new ByteBuffer();

	                  		while((chars=inputStream.read()) != -1){
	                  			bb.append(new Integer(chars).byteValue());
	                      	}
	                      	bb.trimToSize();
	                          amFileOutputStream.write(bb.toArray());
	              		}
	                  }
	    		}
	           }
	           // As with binary columns, format 1 always appends the suffix.
	           if ( m_OutputFileFormat == 1 ) {
	        	   amFileOutputStream.write(columnSuffix.getBytes());
	           }
	    	 break;
	     // Long text is read through a BufferedReader over the column's character stream.
	     case Types.LONGVARCHAR :
	         if ( sourceDataResultSet != null ) {
	        	 BufferedReader reader = null;
	             // The character stream is requested once and read through the reader.
	             Reader characterStream = sourceDataResultSet.getCharacterStream(columnIndex);
	             if (characterStream != null ){
	            	 reader = new BufferedReader(characterStream);
	            	 int countNo = 0;
	            	 char[] charBytes = new char[1024];
	            
	            	 if ( reader != null ) {
	            		 if ( useSeparateFileForLargeDataTypes ) {
	            			 String largeObjectFileName = amFileOutputStream.getFileName().substring(0,amFileOutputStream.getFileName().lastIndexOf("."));
	            			 outputStream = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	            			 String datFileAbsPath = outputStream.getPathFileName();
	            			 File mblobFile = new File(datFileAbsPath);
	            			 RandomAccessFile datFileraf = null;
	            			 long newLength = 0;
	            			 long seekPoint = 0;
	            			 long sizeIs = 0;
	            			 if (mblobFile.exists()) {
	            				 datFileraf = new RandomAccessFile(datFileAbsPath, "r");
	            				 datFileraf.seek(datFileraf.length());
	            				 seekPoint = datFileraf.getFilePointer();
	            				 datFileraf.close();
	            			 }

	            			 // Reads up to 1024 chars at a time; getBytes uses the platform
	            			 // default charset, so the offset and length in the reference count
	            			 // bytes, not characters.
	            			 while((countNo=reader.read(charBytes)) > 0)
	            				 outputStream.write(new String(charBytes,0, countNo).getBytes());
	            			 datFileraf = new RandomAccessFile(datFileAbsPath, "r");

	            			 newLength = datFileraf.length();
	            			 datFileraf.close();
	            			 sizeIs = newLength - seekPoint;
	            			 amFileOutputStream.write(datFileAbsPath + "|" + seekPoint + "|" + sizeIs);
	            			 outputStream.close();

	            		 } else {
	            			 // Inline mode writes each 1024-char block as a string into the main
	            			 // file.
	            			 while((countNo=reader.read(charBytes)) > 0)
	            				 amFileOutputStream.write(new String(charBytes,0, countNo));
	            		 }
	            	 }
	             } else if ( m_OutputFileFormat == 1 ) {
	            	 // A null text value in format 1 becomes an element with an empty CDATA
	            	 // section.
	            	 writeSeparators(amFileOutputStream, columnPrefix, columnName);
	            	 amFileOutputStream.write(cDataStringStart.toString());
	            	 amFileOutputStream.write(cDataStringEnd.toString());
	             }
	          }

	          if ( m_OutputFileFormat == 1 ) {
	        	  amFileOutputStream.write(columnSuffix);
	          }
	          break;
		// Dates are formatted with getColumnDateFormat and can be shifted by the retention
		// schedule before writing.
		case Types.DATE: {
			if ( m_OutputFileFormat == 1 ) {
				// For format 1 the prefix gains the quoted column name, a closing bracket and an
				// opening CDATA; for column X this gives prefix"X"><![CDATA[ followed by a space.
				columnPrefix = columnPrefix + "\"" + columnName + "\"" + ">" + "<![CDATA[" + " ";
				columnSuffix = " ]]>" + columnSuffix;
			}
			Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
			if (timeStamp != null) {
				if (retentionSchedule != null) {
					timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
				}
				if ( m_OutputFileFormat == 1 ) {
					amFileOutputStream.write(columnPrefix + getColumnDateFormat().format(timeStamp) + columnSuffix);
				} else {
					amFileOutputStream.write(getColumnDateFormat().format(timeStamp));
				}
			} else if (!m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null) {
				amFileOutputStream.write(FAS_NULL_REPRESNTATION);
			}
			break;
		}
		// Arrays are not written here: this case builds the prefix and suffix, picks an optional
		// large-object stream, and hands both to the parent's array overload of handleType.
		case Types.ARRAY: {     
			ARRAY array=(ARRAY) sourceDataResultSet.getArray(columnIndex);
        if ( array != null ) {
	            int arrayType=array.getBaseType();
	            array.getOracleArray();
	         	  
	            ArchiveOutputStream outputStreamForLargeObj=null;
	            if ( m_OutputFileFormat == 1 ) {
	                columnPrefix = columnPrefix + "\"" + columnName + "\"";
	            }
	           
	                // The large-object file name is derived as for the other large columns, so the
	                // main file name must contain a dot.
	                String largeObjectFileName = amFileOutputStream.getFileName().substring(0, amFileOutputStream.getFileName().lastIndexOf("."));
	                 // The base element type decides the markup: for large or string-like bases,
	                 // separate-file mode marks the element EXTERNAL, and inline format 1 wraps it
	                 // in CDATA marked INTERNAL.
	                 switch ( arrayType ) {
	                    case -13: // Oracle BFILE
	                    case Types.LONGVARBINARY:
	                    case Types.VARBINARY:
	                    case Types.LONGVARCHAR:
	                    case Types.VARCHAR :
	                    case Types.STRUCT:
	                    case Types.BLOB :
	                    case Types.CLOB:
	                    	// The break inside this if skips the INTERNAL CDATA markup when a
	                    	// separate file is used.
	                    	if (useSeparateFileForLargeDataTypes) {
	                    		if ( m_OutputFileFormat == 1 ) {
	                    			columnPrefix = columnPrefix + " DOCUMENT=\"EXTERNAL\">";
	                    			outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"XML",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	                    		} else {
	                    			outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	                    		}
	                    		break;
	                    	}
	                    	if ( m_OutputFileFormat == 1 ) {
	                    		//-- Render Output as CDATA..
	                    		columnPrefix = columnPrefix + " DOCUMENT=\"INTERNAL\"><![CDATA[ ";
	                    		columnSuffix = " ]]>" + columnSuffix;
	                    	}
	                    	break;
	                    default:
	                    	break;
	                }
	            
	            // Base types not listed above still get an external stream when separate files are
	            // requested, so every array in that mode has one.
	            if ( useSeparateFileForLargeDataTypes && outputStreamForLargeObj == null ) {
	                if ( m_OutputFileFormat == 1 ) {
	                    columnPrefix = columnPrefix + " DOCUMENT=\"EXTERNAL\">";
	                    outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"XML",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	                } else {
	                    outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName,metaTableId,columnIndex);
	                }
	            } else if ( !useSeparateFileForLargeDataTypes ) {
	                 if ( m_OutputFileFormat == 1){
	                     if (valueAsElement){
	                         
	                         columnPrefix = columnPrefix + ">";
	                     }else{
	                     columnPrefix = columnPrefix + " VALUE=" + "\"";
	                     columnSuffix = "\">";
	                     }
	                 }
	            
	            }
	            // The parent's array overload receives the prepared prefix and suffix together
	            // with the large-object stream, which is null in inline mode.
	            super.handleType(sourceDataResultSet, columnType, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd, amFileOutputStream, outputStreamForLargeObj, tableName, pathName, jobId, columnName, retentionSchedule, isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate);        
	        }
	        break;
	        }
	     // All other column types use the parent's handling unchanged.
	     default: super.handleType(pathName,tableName, sourceDataResultSet, columnName, columnType, columnIndex, columnPrefix, columnseparator, columnSuffix, structSeparatorStart, structSeparatorEnd, amFileOutputStream, jobId, maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, definitionBean, retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate, metaTableId);
	     	break;
		}

	}
	
	
	/**
	 * Writes the opening of a column element: prefix P and name X produce P"X">. A null prefix
	 * writes only X">.
	 */
	public void writeSeparators(ArchiveOutputStream amFileOutputStream, String columnSeparatorStart, String columnName) throws Exception {
		if (columnSeparatorStart!=null) {
            amFileOutputStream.write(columnSeparatorStart.concat("\"").getBytes());
        }

        amFileOutputStream.write(columnName.getBytes());
        amFileOutputStream.write("\">".getBytes());
	}
	
	/**
	 * Writes P"X" DOCUMENT=" and leaves the attribute value open for the caller to finish; the
	 * prefix must not be null here, because concat is called on it.
	 */
	public void writeSeparatorsForLargeObject(ArchiveOutputStream amFileOutputStream, String columnSeparatorStart, String columnName) throws Exception {
        amFileOutputStream.write(columnSeparatorStart.concat("\""));
        amFileOutputStream.write(columnName);
        amFileOutputStream.write("\"");
        amFileOutputStream.write(" DOCUMENT=");
        amFileOutputStream.write("\"");
    }

	/**
	 * Copies one table's selected rows into archive files, either by delegating to the parent
	 * class or by splitting the rows into VALLAZA_ROWNUM ranges handled by queued worker threads.
	 */
	@Override
	 public void copyTableDataToXMLFile( String pathName, String schemaName, String tableName, String fileNamePart,
		      long maxFileSize,boolean useSeparateFileForLargeDataTypes,String selectStmt, int jobId, String fetchSizeValue, int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,boolean isRefDataThread,DefinitionBean definitionBean, Integer retentionSchedule,int metaTableID)throws Exception {
		validateSeparators();
		int totalNoOdThreads = 0;
		/** Default value for no of rows */
		int noOfRowsForThreads = 150000;
		RepositoryAttributeBean repAttrBean = null;
		/** No of rows per thread comes from the repository attribute NO_ROWS_PER_XMLFILE */
		DataRepositoryDAO datarepDAO =null;
		ArchiveMetadataDAO archiveMetadataDAO =null;
		boolean useStaging = false;
		JdbcTemplate stagingJdbcTemplate = null;

 		String useRowIdforFileGen = null;
		if(definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN") != null) {
			useRowIdforFileGen = definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN").getAttributeValue();
		}
		useRowIdforFileGen="N";
		// When the flag is not Y, the whole copy is delegated to the parent class and none of the
		// threading below runs.
		if(useRowIdforFileGen != null && !"Y".equalsIgnoreCase(useRowIdforFileGen)) {
		
      super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId,
				sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule,metaTableID);
	} 
		else {
		try {
			// USE_STAGING must exist as a source repository attribute, otherwise getAttributeValue
			// is called on null.
			if ("Y".equalsIgnoreCase(definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue()))
				useStaging = true;
			datarepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
			
			/** Default value for no of rows */
			noOfRowsForThreads = 150000;
			repAttrBean = datarepDAO.getRepositoryAttributeValue("NO_ROWS_PER_XMLFILE",
					definitionBean.getDestinationRepositoryId());
			// NO_ROWS_PER_XMLFILE must be numeric; a non-numeric value throws
			// NumberFormatException before any thread is built.
			noOfRowsForThreads=new Integer(repAttrBean.getAttributeValue());
			archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

			
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			// This template is closed in the finally block at the end, whichever branch runs.
			stagingJdbcTemplate = AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
			int insertDOP = 0;
			// A blank or missing degree leaves insertDOP at 0, so the count queries carry no
			// PARALLEL hint.
			String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
			if(strInsertDop != null && strInsertDop.trim().length() > 0) {
				insertDOP = Integer.parseInt(strInsertDop.trim());
			}
			
			if (useStaging) {
				// Get the meta table id for this entity.
				if (isRefDataThread) {		
					int metaTableId = archiveMetadataDAO.getMetaTableId(tableName, productFamilyVersionId);
					createThreadsForRefDataTable(selectStmt, stagingJdbcTemplate, schemaName, tableName, stagingSchemaName, noOfRowsForThreads, pathName, fileNamePart,
							maxFileSize, useSeparateFileForLargeDataTypes, jobId, fetchSizeValue, productFamilyVersionId,
							sourceJdbcTemplate, definitionBean, isRefDataThread, metaTableId, insertDOP);
					
				}else {
					// Takes the first token after " FROM " as schema.table; for "SELECT A.X FROM
					// STG.T1 A" this yields schema STG and table T1. An unqualified name leaves no
					// second element and throws.
					String stagingTableTemp = selectStmt.substring(selectStmt.indexOf(" FROM ") + 5,selectStmt.length());
					String[] schemaTableName1 =stagingTableTemp.trim().split(" ");
					String[] schemaTableName2 =schemaTableName1[0].split("\\.");
					String stagingTableName=schemaTableName2[1];
					int insertCountEntityTable = getRowCountForTable(stagingTableName, schemaTableName2[0], stagingJdbcTemplate, null, false, insertDOP);
					if (insertCountEntityTable > 0) {
						setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), tableName);
						long startRowNo = 1;
						long endRowNum = 1;
						/** If Threads Do not satisfy total entity table records, then One more thread to be added. */
						totalNoOdThreads = 0;
						log.debug("NO_ROWS_PER_XMLFILE: " + noOfRowsForThreads);
	
						// Integer division gives whole batches; a result above 1 gets one more
						// thread, and a remainder adds another. For 350,000 rows at 150,000 per
						// thread: 2, then 3, and 3 × 150,000 covers all rows, so 3 threads. For
						// 100,000 rows: 0, then 1 via the remainder check.
						totalNoOdThreads = Math.round(insertCountEntityTable / noOfRowsForThreads);
						/** For 1st thread additional thread. */
						totalNoOdThreads = ((totalNoOdThreads > 1) ? (totalNoOdThreads + 1) : totalNoOdThreads);
						log.debug("totalNoOfThreads: " + totalNoOdThreads);
	
						if (insertCountEntityTable > (noOfRowsForThreads * totalNoOdThreads)) {
							totalNoOdThreads = totalNoOdThreads + 1;
						}
						String selectStmtForThread = null;
						List<AMThread> lstThreads = new ArrayList<AMThread>();
	
						startRowNo = 1;
						endRowNum = noOfRowsForThreads;
	
						for (int i = 1; i <= totalNoOdThreads; i++) {
							// The range is appended as a new WHERE clause, so selectStmt must not
							// already contain one.
							selectStmtForThread = selectStmt + " WHERE " + "VALLAZA_ROWNUM" + " BETWEEN "
									+ startRowNo + " AND " + endRowNum;
	
							log.debug("Select statement for thread# " + i + " is: " + selectStmtForThread);
	
							CopyTableDataToBCPForOracleDAOImplThread thread = new CopyTableDataToBCPForOracleDAOImplThread();
							thread.setPathName(pathName);
							thread.setSchemaName(schemaName);
							thread.setTableName(tableName);
							// Appending #i keeps each thread's output files distinct.
							thread.setFileNamePart(fileNamePart + "#" + i);
							thread.setMaxFileSize(maxFileSize);
							thread.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
							thread.setProductFamilyVersionId(productFamilyVersionId);
							thread.setSelectStmt(selectStmtForThread);
							thread.setJobId(jobId);
							thread.setFetchSizeValue(fetchSizeValue);
							thread.setRefDataJdbcTemplate(refDataJdbcTemplate);
							thread.setTableId(metaTableID);
							thread.setThreadNumber(i);
							thread.setSourceRepId(definitionBean.getSourceRepositoryId());
							thread.setDefintionBean(definitionBean);
							thread.setRefDataThread(isRefDataThread);
							log.debug(" before calling setRetentionSchedule (1): tableName = "+ tableName + " :: retentionSchedule=" + retentionSchedule);
							thread.setRetentionSchedule(retentionSchedule);
	
							lstThreads.add(thread);
							// Ranges are contiguous and inclusive. Thread i reads
							// VALLAZA_ROWNUM from (i-1)*R+1 to i*R, so the last range may run
							// past the row count and return fewer rows.
							startRowNo = startRowNo + noOfRowsForThreads;
							endRowNum = endRowNum + noOfRowsForThreads;
						}
						// Each range thread is queued in one list, sharing the group id of this
						// job and table.
						AMThreadQueueManager.queueThreadList(lstThreads);
						Exception errorStack = null;
						// Every thread not marked complete has its error printed; the last such
						// error found is rethrown after the loop.
						for (AMThread amThread : lstThreads) {
							CopyTableDataToBCPForOracleDAOImplThread thread = (CopyTableDataToBCPForOracleDAOImplThread) amThread;
							if (!thread.isComplete()) {
								errorStack = thread.getErrorStack();
								errorStack.printStackTrace();
							}
						}
						if (errorStack != null)
							throw errorStack;
					}else {
						// With no rows in the staging table, the parent class copies directly
						// using the original statement.
						super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
								useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue,
								productFamilyVersionId, sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread,
								definitionBean, retentionSchedule, metaTableID);
					}
				}
			} else {
				
					// The metadata table id selects the temp table of row ids that the threads
					// join against.
					int metaTableId = archiveMetadataDAO.getMetaTableId(tableName, productFamilyVersionId);
					if (isRefDataThread) {
						createThreadsForRefDataTable(selectStmt, stagingJdbcTemplate, schemaName, tableName, stagingSchemaName, noOfRowsForThreads, pathName, fileNamePart,
							maxFileSize, useSeparateFileForLargeDataTypes, jobId, fetchSizeValue, productFamilyVersionId,
							sourceJdbcTemplate, definitionBean, isRefDataThread, metaTableId, insertDOP);
					} else {
						// The count comes from the temp table in the staging schema and is 0 for
						// views or when the lookup fails.
						int insertCountForTable = getRowCountForTempTable(tableName, stagingSchemaName, stagingJdbcTemplate, metaTableId, jobId, insertDOP, definitionBean);
						String tempTableName=null;
						log.debug("Insert count for table " + tableName + " is: " + insertCountForTable);
	
						totalNoOdThreads = 0;
						log.debug("NO_ROWS_PER_XMLFILE: " + noOfRowsForThreads);
	
						List <CopyTableDataToBCPForOracleDAOImplThread> lstThread=new ArrayList<CopyTableDataToBCPForOracleDAOImplThread>();
	
						if (insertCountForTable > 0) {
							setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), tableName);
							long startRowNo = 1;
							long endRowNum = 1;
							totalNoOdThreads = Math.round(insertCountForTable / noOfRowsForThreads);
	
							/** For 1st thread additional thread. */
							totalNoOdThreads = ((totalNoOdThreads > 1) ? (totalNoOdThreads + 1) : totalNoOdThreads);
	
							if (insertCountForTable > (noOfRowsForThreads * totalNoOdThreads)) {
								totalNoOdThreads = totalNoOdThreads + 1;
							}
							log.debug("totalNoOfThreads for table " + tableName + ":" + totalNoOdThreads);
							List<AMThread> lstThreads = new ArrayList<AMThread>();
	
							startRowNo = 1;
							endRowNum = noOfRowsForThreads;
							
							String selectClausestmtwithFrom = null;
							String selectClausestmt = null;
							String whereClausePart = null;
							String fromCalusePart = null;
							
							if(selectStmt.contains("VALLAZA_RETENTION_DATE")) {

								logger.debug("********Retention Management******** selectStmt = " + selectStmt);

								// The split looks for the first " WHERE " and " FROM " after the
								// VALLAZA_RETENTION_DATE column, so that text earlier in the
								// select list cannot be mistaken for the clause boundary. The
								// offsets 7 and 5 skip " WHERE " and " FROM", which leaves a
								// leading space on the FROM part.
								int indexOfWhere = selectStmt.indexOf(" WHERE ", selectStmt.indexOf("VALLAZA_RETENTION_DATE"));
								selectClausestmtwithFrom = selectStmt.substring(0,indexOfWhere);
								whereClausePart = selectStmt.substring(indexOfWhere + 7, selectStmt.length());

								int indexOfFrom = selectClausestmtwithFrom.indexOf(" FROM ", selectStmt.indexOf("VALLAZA_RETENTION_DATE"));
								selectClausestmt = selectClausestmtwithFrom.substring(0,indexOfFrom);
								fromCalusePart = selectClausestmtwithFrom.substring(indexOfFrom + 5, selectClausestmtwithFrom.length());

								logger.debug("********Retention Management******** selectClausestmtwithFrom = " + selectClausestmtwithFrom);
								logger.debug("********Retention Management******** whereClausePart = " + whereClausePart);
								logger.debug("********Retention Management******** selectClausestmt = " + selectClausestmt);
								logger.debug("********Retention Management******** fromCalusePart = " + fromCalusePart);
								
							} else {
								 
								 // Without the retention column, the first " WHERE " and " FROM "
								 // split the statement into select list, FROM list and WHERE
								 // clause.
								 selectClausestmtwithFrom = selectStmt.substring(0, selectStmt.indexOf(" WHERE "));
							      selectClausestmt = selectClausestmtwithFrom.substring(0, selectClausestmtwithFrom.indexOf(" FROM "));
							      whereClausePart = selectStmt.substring(selectStmt.indexOf(" WHERE ") + 7, selectStmt.length());
							      fromCalusePart = selectClausestmtwithFrom.substring(selectClausestmtwithFrom.indexOf(" FROM ") + 5, selectClausestmtwithFrom.length());
							}
							
							String parallelEntityRun =null;
							if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
							 parallelEntityRun =  definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
							
							// Temp table names are TT_ plus the id, or TT_M plus the absolute id
							// when it is negative. The _jobId suffix is added unless
							// PARALLEL_ENTITY_RUN is set to a value other than Y; for id -42, job
							// 7 and no attribute the name is TT_M42_7.
							if (metaTableId < 0) {
								metaTableId = metaTableId * (-1);
                                 //use the jobId suffix unless PARALLEL_ENTITY_RUN is set to something other than 'Y'
     							if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
     								tempTableName =	"TT_M" + metaTableId + "";
    							else
    								tempTableName =	"TT_M" + metaTableId + "_" + jobId ;
							} else {
								if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
									tempTableName = "TT_"+ metaTableId + "";
								else
									tempTableName = "TT_"+ metaTableId + "_"+ jobId ;
							}
							
							// The temp table joins the FROM list under alias TEMP.
							fromCalusePart = fromCalusePart + "," + stagingSchemaName + "." + tempTableName + " TEMP";
							
							for (int i = 1; i <= totalNoOdThreads; i++) {
								// Each thread's query replaces the original WHERE clause with a
								// row-id join to the temp table and this thread's VALLAZA_ROWNUM
								// range; the source table must carry the alias A.
								String secondartOfWhereClause = " A.ROWID = TEMP.VALLAZA_ROWID AND TEMP.VALLAZA_ROWNUM BETWEEN " + startRowNo+ " AND " + endRowNum;
								
								String strSelectStmtForThread = selectClausestmt+ " FROM " + fromCalusePart;

								strSelectStmtForThread = strSelectStmtForThread + " WHERE " + secondartOfWhereClause;

								logger.debug("Query to be executed is:" + strSelectStmtForThread);

								// Optimizer hint: drive the join from the temp table index.
								strSelectStmtForThread = strSelectStmtForThread.replaceFirst("SELECT ",
										"SELECT /*+ INDEX(TEMP) ROWID(A) CARDINALITY(TEMP,1) */ ");
								log.debug("Select statement for thread# " + i + " is: " + strSelectStmtForThread);
								

								CopyTableDataToBCPForOracleDAOImplThread thread = new CopyTableDataToBCPForOracleDAOImplThread();

								thread.setPathName(pathName);
								thread.setSchemaName(schemaName);
								thread.setTableName(tableName);
								thread.setFileNamePart(fileNamePart + "#" + i);
								thread.setMaxFileSize(maxFileSize);
								thread.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
								thread.setProductFamilyVersionId(productFamilyVersionId);
								thread.setSelectStmt(strSelectStmtForThread);

								thread.setJobId(jobId);
								thread.setFetchSizeValue(fetchSizeValue);
								thread.setDefintionBean(definitionBean);
								// Threads receive the metaTableID parameter, not the local id that
								// may have been negated above.
								thread.setTableId(metaTableID);
								thread.setThreadNumber(i);
								thread.setSourceRepId(definitionBean.getSourceRepositoryId());

								thread.setRefDataThread(isRefDataThread);
								
								log.debug(" before calling setRetentionSchedule (2): tableName = "+ tableName + " :: retentionSchedule=" + retentionSchedule);
								thread.setRetentionSchedule(retentionSchedule);
	
								lstThreads.add(thread);
								startRowNo = startRowNo + noOfRowsForThreads;
								endRowNum = endRowNum + noOfRowsForThreads;
								lstThread.add(thread);
							}
	
	
							AMThreadQueueManager.queueThreadList(lstThreads);
	
							Exception errorStack = null;
							for (AMThread amThread : lstThreads) {
								CopyTableDataToBCPForOracleDAOImplThread thread = (CopyTableDataToBCPForOracleDAOImplThread) amThread;
								if (!thread.isComplete()) {
									errorStack = thread.getErrorStack();
									errorStack.printStackTrace();
								}
							}
							if (errorStack != null)
								throw errorStack;
	
							/** Droping Temp Table */
							log.debug("Droping TempTable : " + tempTableName);
							// The temp table is dropped only after every thread has finished
							// without error; a rethrown error skips the drop.
							dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
							log.debug("Droped TempTable : " + tempTableName);
	
						}else {
							// With no rows in the temp table, the parent copies using the original
							// statement and no reference-data template.
							super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
									useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue,
									productFamilyVersionId, sourceJdbcTemplate, null, isRefDataThread,
									definitionBean, retentionSchedule, metaTableID);
							// Even with nothing to split, the temp table is still dropped; any
							// failure in naming or dropping it is logged and swallowed.
							try{
								String parallelEntityRun =null;
								if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
								parallelEntityRun =  definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
								
								if (metaTableId < 0) {
									metaTableId = metaTableId * (-1);

                    if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
     								tempTableName =	"TT_M" + metaTableId + "";
    							else
    								tempTableName =	"TT_M" + metaTableId + "_" + jobId ;
							} else {
									if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
									tempTableName = "TT_"+ metaTableId + "";
								else
									tempTableName = "TT_"+ metaTableId + "_"+ jobId ;
								}
								/** Droping Temp Table */
								log.debug("Droping TempTable (insertCountForTable <= 0): " + tempTableName);
								dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
								log.debug("Droped TempTable (insertCountForTable <= 0): " + tempTableName);
							}catch(Exception tte){
								log.debug("Exception (insertCountForTable <= 0): " + tte.getMessage());
								tte.printStackTrace();
							}
	
						}
					}
				}
		} finally {
			// Closing here releases the staging connection even when a thread error or count
			// failure propagates.
			if (stagingJdbcTemplate != null)
				AbstractArchiveEngineDAOImpl.closeJdbcTemplate(stagingJdbcTemplate,
						definitionBean.getSourceRepositoryId(), jobId);
		}
	}
	}
	
	/**
	 * Reference-data version of the threaded split: it counts the temp table, builds range queries
	 * joined on alias R, runs them as worker threads, then drops the temp table. With zero rows it
	 * falls back to the parent copy.
	 */
	private void createThreadsForRefDataTable(String selectStmt, JdbcTemplate stagingJdbcTemplate, String schemaName,
			String tableName, String stagingSchemaName, int noOfRowsForThreads, String pathName, String fileNamePart,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes, int jobId, String fetchSizeValue,
			int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, DefinitionBean definitionBean,
			boolean isRefDataThread, int metaTableId, int insertDOP) throws Exception{
		// The count runs on sourceJdbcTemplate, while the drop at the end uses
		// stagingJdbcTemplate.
		int insertCountForTable = getRowCountForTempTable(tableName, stagingSchemaName, sourceJdbcTemplate, metaTableId, jobId, insertDOP, definitionBean);
		String tempTableName=null;
		log.debug("Insert count for table " + tableName + " is: " + insertCountForTable);

		int totalNoOdThreads = 0;
		log.debug("NO_ROWS_PER_XMLFILE: " + noOfRowsForThreads);

		List <CopyTableDataToBCPForOracleDAOImplThread> lstThread=new ArrayList<CopyTableDataToBCPForOracleDAOImplThread>();

		if (insertCountForTable > 0) {
			// The copy-to-destination thread is looked up under REF_ plus the table name.
			setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), "REF_" + tableName);
			long startRowNo = 1;
			long endRowNum = 1;
			StringBuffer selectStmtsb = new StringBuffer(selectStmt.substring(0,selectStmt.indexOf(" WHERE ")));
			totalNoOdThreads = Math.round(insertCountForTable / noOfRowsForThreads);

			/** For 1st thread additional thread. */
			totalNoOdThreads = ((totalNoOdThreads > 1) ? (totalNoOdThreads + 1) : totalNoOdThreads);

			if (insertCountForTable > (noOfRowsForThreads * totalNoOdThreads)) {
				totalNoOdThreads = totalNoOdThreads + 1;
			}
			log.debug("totalNoOfThreads for table " + tableName + ": " + totalNoOdThreads);
			List<AMThread> lstThreads = new ArrayList<AMThread>();

			startRowNo = 1;
			endRowNum = noOfRowsForThreads;
			
			String selectClausestmtwithFrom = selectStmt.substring(0, selectStmt.indexOf(" WHERE "));
		      String selectClausestmt = selectClausestmtwithFrom.substring(0, selectClausestmtwithFrom.indexOf(" FROM "));
		      String whereClausePart = selectStmt.substring(selectStmt.indexOf(" WHERE ") + 7, selectStmt.length());
		      String fromCalusePart = selectClausestmtwithFrom.substring(selectClausestmtwithFrom.indexOf(" FROM ") + 5, selectClausestmtwithFrom.length());
			
			String parallelEntityRun =null;
			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
			 parallelEntityRun =  definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
			
			if (metaTableId < 0) {
				metaTableId = metaTableId * (-1);
                 //use the jobId suffix unless PARALLEL_ENTITY_RUN is set to something other than 'Y'
     				if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
     					tempTableName =	"TT_M" + metaTableId + "";
    				else
    					tempTableName =	"TT_M" + metaTableId + "_" + jobId ;
					} else {
					if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
					tempTableName = "TT_"+ metaTableId + "";
					else
					tempTableName = "TT_"+ metaTableId + "_"+ jobId ;
					}
			
			// Same TT_ or TT_M naming rule as in copyTableDataToXMLFile, with the id already made
			// positive.
			fromCalusePart = fromCalusePart + "," + stagingSchemaName + "." + tempTableName + " TEMP";
			
			for (int i = 1; i <= totalNoOdThreads; i++) {
				// The reference table must use alias R in selectStmt for this join to resolve.
				String secondartOfWhereClause = " R.ROWID = TEMP.VALLAZA_ROWID AND TEMP.VALLAZA_ROWNUM BETWEEN " + startRowNo+ " AND " + endRowNum;
				
				String strSelectStmtForThread = selectClausestmt+ " FROM " + fromCalusePart;

				strSelectStmtForThread = strSelectStmtForThread + " WHERE " + secondartOfWhereClause;

				log.debug("Select statement for thread# " + i + " is: " + strSelectStmtForThread);
				CopyTableDataToBCPForOracleDAOImplThread thread = new CopyTableDataToBCPForOracleDAOImplThread();

				thread.setPathName(pathName);
				thread.setTableName(tableName);
				thread.setFileNamePart(fileNamePart + "#" + i);
				thread.setMaxFileSize(maxFileSize);
				thread.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
				thread.setProductFamilyVersionId(productFamilyVersionId);
				thread.setSelectStmt(strSelectStmtForThread);

				thread.setJobId(jobId);
				thread.setFetchSizeValue(fetchSizeValue);
				thread.setDefintionBean(definitionBean);
				// These threads receive the positive id, and no schema name or retention schedule
				// is set on them.
				thread.setTableId(metaTableId);
				thread.setThreadNumber(i);
				thread.setSourceRepId(definitionBean.getSourceRepositoryId());

				thread.setRefDataThread(isRefDataThread);

				lstThreads.add(thread);
				startRowNo = startRowNo + noOfRowsForThreads;
				endRowNum = endRowNum + noOfRowsForThreads;
				lstThread.add(thread);
			}

			AMThreadQueueManager.queueThreadList(lstThreads);

			Exception errorStack = null;
			for (AMThread amThread : lstThreads) {
				CopyTableDataToBCPForOracleDAOImplThread thread = (CopyTableDataToBCPForOracleDAOImplThread) amThread;
				if (!thread.isComplete()) {
					errorStack = thread.getErrorStack();
					errorStack.printStackTrace();
				}
			}
			if (errorStack != null)
				throw errorStack;
			/** Droping Temp Table */
			log.debug("Droping TempTable : " + tempTableName);
			dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
			log.debug("Droped TempTable : " + tempTableName);
		}else {
			// The fallback passes null retention, so dates in reference data are not shifted.
			super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
					useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue,
					productFamilyVersionId, sourceJdbcTemplate,null, isRefDataThread,
					definitionBean, null, metaTableId);
			try{
				String parallelEntityRun =null;
				if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
				parallelEntityRun =  definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
				
				if (metaTableId < 0) {
					metaTableId = metaTableId * (-1);

        if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
     				tempTableName =	"TT_M" + metaTableId + "";
    			else
    				tempTableName =	"TT_M" + metaTableId + "_" + jobId ;
			} else {
					if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
					tempTableName = "TT_"+ metaTableId + "";
				else
					tempTableName = "TT_"+ metaTableId + "_"+ jobId ;
				}
				/** Droping Temp Table */
				log.debug("Droping TempTable (insertCountForTable <= 0): " + tempTableName);
				dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
				log.debug("Droped TempTable (insertCountForTable <= 0): " + tempTableName);
			}catch(Exception tte){
				log.debug("Exception (insertCountForTable <= 0): " + tte.getMessage());
				tte.printStackTrace();
			}
		}
		
	}
	
	public int getRowCountForTable(String tableName, String schemaname, JdbcTemplate stagingJdbcTemplate, String whereClause, boolean isRefDataTable, int insertDOP) {
		String schemaTableName=schemaname.trim() + "." + tableName;
		StringBuffer stmt = new StringBuffer("SELECT ") ;
		if (insertDOP > 0) {
			if(!isRefDataTable){
			stmt.append(" /*+ PARALLEL (A," + insertDOP + ") */");
				}
			else{
			stmt.append(" /*+ PARALLEL (R," + insertDOP + ") */");
				}
			stmt.append(" COUNT(*)" ).append( " FROM ");
		}else{
			stmt.append(" COUNT(*)" ).append( " FROM ");
		}
			stmt.append(schemaTableName);
			if(!isRefDataTable){
			stmt.append(" A ");
				}
			else{
			stmt.append(" R ");
				}
		if (whereClause != null && !"".equalsIgnoreCase(whereClause)) {
			stmt.append(" WHERE ");
			stmt.append(whereClause);
		}
		
		
		int insertCount = stagingJdbcTemplate.queryForInt(stmt.toString());
		return insertCount;
	}
	
	/**
	 * Counts rows in the temp table for metaTableId under the same naming rule as its callers. Any
	 * exception, including a failed table-type lookup, is logged at info level and yields 0.
	 */
	public int getRowCountForTempTable(String tableName, String schemaname, JdbcTemplate stagingJdbcTemplate, int metaTableId, int jobId, int insertDOP, DefinitionBean definitionBean) {
		String schemaTableName=null;
		int insertCount = 0;
		String parallelEntityRun =null;
		if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
		parallelEntityRun =  definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
	try{
	
		
		ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		// A table type of V skips the count, leaving 0.
		String tableType = archiveMetadataDao.getTableType(metaTableId);
		// Views have no temp table to count.
		if(!"V".equalsIgnoreCase(tableType)){
		// The negation changes only this method's copy of the id.
		if (metaTableId < 0) {
			metaTableId = metaTableId * (-1);
			if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
            	schemaTableName=new StringBuilder().append(schemaname.trim()).append(".").append("TT_M").append(metaTableId).toString();
           else
            	schemaTableName = new StringBuilder().append(schemaname.trim()).append(".").append("TT_M").append(metaTableId).append("_").append(jobId).toString();
		} else {
				if (! "Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null)
					schemaTableName = new StringBuilder().append(schemaname.trim()).append(".").append("TT_").append(metaTableId).toString();
				else
					schemaTableName = new StringBuilder().append(schemaname.trim()).append(".").append("TT_").append(metaTableId).append("_").append(jobId).toString();
				}
		
		StringBuffer stmt = new StringBuffer("SELECT ") ;
		if (insertDOP > 0) {
			
			stmt.append(" /*+ PARALLEL (A," + insertDOP + ") */");
			stmt.append(" COUNT(*)" ).append( " FROM ");
		}else{
			stmt.append(" COUNT(*)" ).append( " FROM ");
		}
			stmt.append(schemaTableName + " A ");
		
		// The hint always uses alias A, matching the alias appended on the previous line.
		insertCount = stagingJdbcTemplate.queryForInt(stmt.toString());
	}}catch(Exception e){
			logger.info("error while getting table type"+e.getMessage());
		}
		
		return insertCount;
	}
	
	
	/**
	 * Drops schema.tempTableName; SQL failures are printed and not rethrown, but a null schema
	 * name fails on trim before the try.
	 */
	public void dropTempTable(String stagingSchemaName, JdbcTemplate stagingJdbcTemplate, String tempTableName) throws Exception {
		String sql = "DROP TABLE " + stagingSchemaName.trim() + "." + tempTableName;
		try{
			stagingJdbcTemplate.execute(sql);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives worker threads the parent's single-statement copy directly, so a range query is not
	 * split into threads a second time.
	 */
	public void copyTableDataToXMLFileFromThread(String pathName, String schemaName, String tableName,
			String fileNamePart, long maxFileSize, boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate,
			JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, DefinitionBean definitionBean, Integer retentionSchedule, int metaTableId)throws Exception{
		super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId,
				sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule, metaTableId);
	}
	
	/**
	 * One range worker. The fields are filled through setters before queueing; run copies the
	 * range and records completion or the error for the queueing method to inspect.
	 */
	public class CopyTableDataToBCPForOracleDAOImplThread implements AMThread {
		private String pathName;
		private String schemaName;
		private String tableName;
		private int tableId; 
		private String fileNamePart;
		private long maxFileSize;
		private boolean useSeparateFileForLargeDataTypes;
		private String selectStmt;
		private int jobId;
		private String fetchSizeValue;
		private int productFamilyVersionId;
		private JdbcTemplate sourceJdbcTemplate;
		private JdbcTemplate refDataJdbcTemplate;
		private int priority;
		private int threadNumber;
		/**
		 * Read by the queueing method after queueThreadList: complete false plus errorStack tells
		 * it the range failed.
		 */
		private Exception errorStack;
		private boolean complete;
		private int jobStepId;
		
		private int sourceRepId;
		
		private DefinitionBean definitionBean;
        boolean isRefDataThread;

		Integer retentionSchedule;

		public String getSchemaName() {
			return schemaName;
		}
		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}
		
		public boolean isPaused() {
			return false;
		}

		public Integer getRetentionSchedule() {
			return retentionSchedule;
		}

		public void setRetentionSchedule(Integer retentionSchedule) {
			log.debug("In setRetentionSchedule tableName = " + tableName + "::retentionSchedule" + retentionSchedule);
			this.retentionSchedule = retentionSchedule;
		}

		public boolean isRefDataThread() {
			return isRefDataThread;
		}

		public void setRefDataThread(boolean isRefDataThread) {
			this.isRefDataThread = isRefDataThread;
		}

		public DefinitionBean getDefintionBean() {
			return definitionBean;
		}

		public void setDefintionBean(DefinitionBean definitionBean) {
			this.definitionBean = definitionBean;
		}

		public int getSourceRepId() {
			return sourceRepId;
		}

		public void setSourceRepId(int sourceRepId) {
			this.sourceRepId = sourceRepId;
		}

		public int getJobStepId() {
			return jobStepId;
		}

		public void setJobStepId(int jobStepId) {
			this.jobStepId = jobStepId;
		}
		public boolean isComplete() {
			return complete;
		}
		public void setComplete(boolean complete) {
			this.complete = complete;
		}

		public Exception getErrorStack() {
			return errorStack;
		}
		public void setErrorStack(Exception errorStack) {
			this.errorStack = errorStack;
		}

		/**
		 * Returns false and stores the error instead of throwing, so the queueing side sees
		 * failures only through isComplete and getErrorStack.
		 */
		public boolean run() {
			boolean status = true;
			try {
				log.debug("In Run method for Table Thread:" + this.getTableName() + " For Thread no :" + this.getThreadNumber() + " getRetentionSchedule "  + this.getRetentionSchedule());
				// Each worker opens its own staging template and replaces any template set
				// earlier, so threads never share a connection.
				JdbcTemplate sourceJdbcTemplateTempThread= AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(this.getDefintionBean().getSourceRepositoryId(), this.getJobId());
				this.sourceJdbcTemplate = sourceJdbcTemplateTempThread;
				// A fresh DAO is created per run, so values set on the outer instance, such as its
				// JDBC template or home platform id, are not carried over.
				CopyTableDataToBCPForOracleDAOImpl dao=new CopyTableDataToBCPForOracleDAOImpl();
				dao.copyTableDataToXMLFileFromThread(this.getPathName(), this.getSchemaName(), this.getTableName(), this.getFileNamePart(), this.getMaxFileSize(),
								 this.isUseSeparateFileForLargeDataTypes(), this.getSelectStmt(), this.getJobId(), this.getFetchSizeValue(), this.getProductFamilyVersionId(),
								 this.getSourceJdbcTemplate(), this.getRefDataJdbcTemplate(), isRefDataThread, definitionBean, getRetentionSchedule(), this.tableId);
				complete = true;

			} catch (Exception e) {
				complete = false;
				status = false;
				errorStack = e;
				e.printStackTrace();
			} catch (Error e) {
				// Errors are wrapped in a RuntimeException so errorStack can hold them as an
				// Exception and be rethrown.
				complete = false;
				status = false;
				e.printStackTrace();
				errorStack = new RuntimeException(e);
			}
			finally
			{
				// The template opened at the start of run is closed whether the copy succeeded or
				// failed.
				AbstractArchiveEngineDAOImpl.closeJdbcTemplate(this.getSourceJdbcTemplate(),this.getSourceRepId(),this.getJobId());
			}

			return status;
		}
		public void abort() {

		}
		/**
		 * For example, job 7 and table T1 give 7_COPYTABLEDATATOBCPFORORACLE_T1, shared by every
		 * range thread of that table.
		 */
		public String getGroupId() {
			return ""+jobId+"_COPYTABLEDATATOBCPFORORACLE_"+getTableName();
		}
		@Override
		public int getId() {
			return threadNumber;
		}
		/**
		 * Adding the thread number makes each range thread's name unique within the table.
		 */
		public String getName() {
			return "COPYTABLEDATATOBCPFORORACLE_" + getTableName()+"_"+threadNumber;
		}
		public int[] getParentIds() {
			return null;
		}
		/**
		 * Always 0; the value stored by setPriority is not returned here.
		 */
		public int getPriority() {
			return 0;
		}
		public void notifyCompletion() {
		}
		public String getFetchSizeValue() {
			return fetchSizeValue;
		}
		public void setFetchSizeValue(String fetchSizeValue) {
			this.fetchSizeValue = fetchSizeValue;
		}
		public String getFileNamePart() {
			return fileNamePart;
		}
		public void setFileNamePart(String fileNamePart) {
			this.fileNamePart = fileNamePart;
		}
		public int getJobId() {
			return jobId;
		}
		public void setJobId(int jobId) {
			this.jobId = jobId;
		}
		public long getMaxFileSize() {
			return maxFileSize;
		}
		public void setMaxFileSize(long maxFileSize) {
			this.maxFileSize = maxFileSize;
		}
		public String getPathName() {
			return pathName;
		}
		public void setPathName(String pathName) {
			this.pathName = pathName;
		}
		public int getProductFamilyVersionId() {
			return productFamilyVersionId;
		}
		public void setProductFamilyVersionId(int productFamilyVersionId) {
			this.productFamilyVersionId = productFamilyVersionId;
		}
		public JdbcTemplate getRefDataJdbcTemplate() {
			return refDataJdbcTemplate;
		}
		public void setRefDataJdbcTemplate(JdbcTemplate refDataJdbcTemplate) {
			this.refDataJdbcTemplate = refDataJdbcTemplate;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}
		public String getSelectStmt() {
			return selectStmt;
		}
		public void setSelectStmt(String selectStmt) {
			this.selectStmt = selectStmt;
		}
		public JdbcTemplate getSourceJdbcTemplate() {
			return sourceJdbcTemplate;
		}
		public void setSourceJdbcTemplate(JdbcTemplate sourceJdbcTemplate) {
			this.sourceJdbcTemplate = sourceJdbcTemplate;
		}
		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public int getThreadNumber() {
			return threadNumber;
		}
		public void setThreadNumber(int threadNumber) {
			this.threadNumber = threadNumber;
		}
		public boolean isUseSeparateFileForLargeDataTypes() {
			return useSeparateFileForLargeDataTypes;
		}
		public void setUseSeparateFileForLargeDataTypes(boolean useSeparateFileForLargeDataTypes) {
			this.useSeparateFileForLargeDataTypes = useSeparateFileForLargeDataTypes;
		}
		public boolean pause() {
			return false;
		}
		public int getTableId() {
			return tableId;
		}
		public void setTableId(int tableId) {
			this.tableId = tableId;
		}
	}

	@Override
	public int getHomePlatformId() {
		return homePlatformId;
	}
	@Override
	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}
	
	/**
	 * Raises the priority of the flat file copy-to-destination thread of the given table.
	 */
	private void setThreadPriority(int jobId, int repId, String tableName) {
		// Looks up the job's Copy To Destination step, then the thread named after the table
		// within it, and changes its priority only if that thread is a CopyToDestinationThread.
		AMThread jobStepThread = AMThreadQueueManager.findJobStepThread(jobId, repId, "Copy To Destination");
		if (jobStepThread!=null) {
			AMThread myThread=AMThreadQueueManager.findThread(jobStepThread.getId(), repId,	
					postfixFlatFileThreadNames ? tableName+flatFileThreadNamePostfix : tableName);
			if ( myThread!=null && myThread instanceof CopyToDestinationThread ) {
				log.debug("Changing priority of CTD thread for table "+tableName);
				((CopyToDestinationThread) myThread).setPriority(-1);
			}
		}
	}
	
	/**
	 * Reads available() bytes from the stream, maps each byte to a char via & 0xFF, and tests the
	 * result against the printable range from space to tilde. A null stream returns true; an empty
	 * value returns false, because the pattern needs at least one char.
	 */
	private boolean checkForASCII(InputStream binaryStreamValue) throws Exception {
		boolean isPrintableASCII = true;
		if (binaryStreamValue != null) {

			// Only the bytes reported by available() are read, in a single read call.
			int size = binaryStreamValue.available();
			char[] theChars = new char[size];
			byte[] bytes = new byte[size];

			binaryStreamValue.read(bytes, 0, size);
			for (int i = 0; i < size;) {
				theChars[i] = (char) (bytes[i++] & 0xFF);
			}
			String c = new String(theChars);
			// One char outside the range, such as a byte 0x0A, makes the whole value false.
			isPrintableASCII = c.matches("[ -~]+");
		}
		log.debug("is Printable ASCII " + isPrintableASCII);
		return isPrintableASCII;
	}
	
}
