/*
 * Exports the rows of one source query into archive files, as delimited BCP text by default or as
 * an XML layout once setFileType("metadata") has been called. Each public copyTableDataToXMLFile
 * picks XML tags or the separators read from system properties in the static initializer and hands
 * them to the private overload. That overload validates the separators, opens the main stream
 * through getOutputStream and runs the query with a row callback that writes separators, rotates
 * files through closeAndOpenNewStream and reports progress. For each column the outer handleType
 * chooses prefix, suffix and whether createOutputStreamForLargeColumn must open a large-object
 * file; the inner handleType then writes the value, and for values stored elsewhere it puts a
 * path, offset and length reference in the main file. Column maps, file counters and one shared
 * SimpleDateFormat live on the instance and carry over from call to call.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CopyTableDataToBCPDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.archive.file.impl.AMFileOutputStream;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;
import com.vallaza.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.RAW;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

public class CopyTableDataToBCPDAOImpl implements CopyTableDataToBCPDAO, InformiaArchiveConstants {

	 /**
	  * Key of the destination repository attribute that holds the row count after which the
	  * private copy starts a new file. The value is parsed as an integer, so a non-numeric value
	  * throws NumberFormatException, and zero makes the row-number modulo throw
	  * ArithmeticException.
	  */
	 final String NO_ROWS_PER_XMLFILE = "NO_ROWS_PER_XMLFILE";

	
	private static final Log logger = LogFactory.getLog(CopyTableDataToBCPDAOImpl.class);
	    /**
	     * Any value other than "metadata" (case ignored) means the BCP layout. Change it through
	     * setFileType, because assigning the public field directly leaves the format fields
	     * untouched.
	     */
	    public String fileType = "transactional";
	    
	    public String getFileType(){
	    	return fileType;
	    }
	    
	    /**
	     * Switches the three format fields together. "metadata" selects the XML layout and sets
	     * m_isMetadataFileType, which the copy and both handleType methods read to add table, row
	     * and column tags. Any other value sets outputFileFormat to null, so
	     * copyTableDataToXMLFile falls through to its BCP branch while the per-table copy reads
	     * the OUTPUT_FILE_FORMAT attribute itself.
	     */
	    public void setFileType(String fileType){
	    	this.fileType = fileType;
	    	
	    	if ("metadata".equalsIgnoreCase(fileType)) {
	    		this.outputFileFormat = "XML";
	    		this.m_OutputFileFormat = this.m_OUTPUT_FILE_FORMAT_XML;
	    		this.m_isMetadataFileType = true;
	    	}
	    	else {	    		
	    		this.outputFileFormat = null; // taken from the destination repository
	    		this.m_OutputFileFormat = this.m_OUTPUT_FILE_FORMAT_BCP;
	    		this.m_isMetadataFileType = false;
	    	}
	    }
	    
	    protected final int m_OUTPUT_FILE_FORMAT_BCP = 0;
	    protected final int m_OUTPUT_FILE_FORMAT_XML = 1;
	    protected int m_OutputFileFormat = m_OUTPUT_FILE_FORMAT_BCP;
	
	
	/**
	 * Read by the public copyTableDataToXMLFile that takes retention parameters. A non-null value
	 * other than "BCP" selects the XML tags; null or "BCP" selects the configured separators.
	 */
	public String outputFileFormat = null;
	
	private static final String EXTENSION_DAT= ".dat";
	private static final String EXTENSION_XML= ".xml";
	private static final String APPND_STRING_REF= "REF_";
	private static final String APPND_STRING_LOB= "LOB_";
	private static final String DOT_STRING = ".";
	
	public static final String METADATA="METADATA";
	
	public static final String INFORMATICA_UDD_START = "<INFORMATICA_UDD>";
	public static final String INFORMATICA_UDD_END = "</INFORMATICA_UDD>";
	
	/**
	 * Set once per class load when the strip-special-characters property is "Y" in any case. It
	 * then routes CHAR, VARCHAR and BIT values through stripSpecialChars before they are written.
	 */
	static boolean stripSpecialChar = false;
	
	protected AMJdbcTemplate amJdbcTemplate;
	
	protected int homePlatformId = 1;
	
	private  SimpleDateFormat simpleDateFormatForDB =null;
	
	
	/**
	 * Counter suffix used by the three-argument getTransactionFileName for names without "#". This
	 * class only reads it, so those names end in _1 unless a subclass changes it.
	 */
	protected int fileCount = 1;
	
	/**
	 * Counter in large-object file names. getLargeObjFileName raises it by one when the current
	 * file passes the size limit, and it is never reset, so the count continues across columns and
	 * tables handled by the same instance.
	 */
	protected int largeFileCount = 1;
	/**
	 * Non-null only during the getLargeObjFileName call made in createOutputStreamForLargeColumn,
	 * so that the size check looks inside the current sub directory.
	 */
	private String largeObjFileDirPath = null;
	/**
	 * Maps the key "<jobId>_<metaTableId>_<columnIndex>_A<n>" to the number of large-object
	 * streams opened in that sub directory. The count is compared against
	 * maxNumberOfLargeObjectFilesInaFolder.
	 */
	protected Map<String, Long> largeFilesCountInDirMap = new HashMap<String, Long>();
	/**
	 * Maps the key "<jobId>_<metaTableId>_<columnIndex>" to the current sub directory number n,
	 * starting at 1.
	 */
	protected Map<String, Long> largeFileColumnNameSubDirCountMap = new HashMap<String, Long>();
	/**
	 * Caches "table.column" as "Y" or "N" for reference lookups. It is never cleared, so each pair
	 * reaches the metadata DAO at most once per instance.
	 */
	private final HashMap<String, String> columnReferenceMap = new HashMap<String, String>();
	
	/**
	 * Both maps are keyed by the 1-based column index. setColumnInformation fills them from the
	 * first row's metadata, and initColumnInformation empties them at the start of each copy.
	 */
	private HashMap<Integer, String> columnNameMap = new HashMap<Integer, String>();
	private HashMap<Integer, Integer> columnTypeMap = new HashMap<Integer, Integer>();
	
	private boolean bundleFlag = false;
	private boolean compressFile = false;
	
	private static final String EXTENSION_BCP= ".bcp";
	
	/**
	 * Column type names that override the driver's JDBC type. "DATE" maps to 91 and "TIMESTAMP" to
	 * 93, the java.sql.Types codes, so such columns always reach the DATE or TIMESTAMP branch of
	 * handleType.
	 */
	private static HashMap<String, Integer> typeMap = new HashMap<String, Integer>();
	
	public static final String NOTIFICATION_INTERVAL = "informia.NotificationInterval"; 
	/**
	 * Progress is reported whenever the handler's row count is a multiple of this value, e.g. at
	 * 50000, 100000 and so on. A configured 0 would make the modulo throw ArithmeticException.
	 */
	public static long notificationInterval = 50000;
	/**
	 * Filled by the static initializer. The row and column separators default to "%#%#" and "#@%"
	 * when their properties are unset or empty, all four values are trimmed, and prefix and suffix
	 * stay null when unset.
	 */
	public static String rowSeparator = null;
	public static String columnSeparator = null;
	public static String columnSuffix = null;
	public static String columnPrefix = null;
	
	/**
	 * Set while the static initializer checks the separators. The exception raised there is only
	 * printed, so validateSeparators rethrows invalidSeparatorMessage at the start of every copy
	 * instead.
	 */
	public static boolean invalidRowSeparator = false;
	public static boolean invalidColumnSeparator = false;
	public static String invalidSeparatorMessage = "";

	public static final int MAX_NUMBER_OF_LARGE_OBJECT_FILES_IN_A_FOLDER = 10000;//Max LOB FILES IN A FOLDER
	/**
	 * Limit on large-object streams per A<n> sub directory. When the property is present it must
	 * be an integer, or class loading fails with NumberFormatException.
	 */
	public static int maxNumberOfLargeObjectFilesInaFolder = MAX_NUMBER_OF_LARGE_OBJECT_FILES_IN_A_FOLDER;//Max LOB FILES IN A FOLDER
	/**
	 * Passed to StringUtil when delete builds the table directory name from a table name. The
	 * property supplies these as a space-separated list.
	 */
	public static String [] splChars = {"/", "\\"};
	
	public static final String INFORMIA_BCP_MAX_LOB_FILES_IN_FOLDER = "informia.bcp.maxLOBFilesInADir";
	public static final String INFORMIA_BCP_SPECIAL_CHARS_LIST = "informia.bcp.specialChars";
	/**
	 * Text written for SQL NULL values in non-metadata files. It is empty unless the NULL
	 * representation property is set and non-empty, in which case the property value is trimmed.
	 */
	public static String FAS_NULL_REPRESNTATION= "";	
	
	private JobDAO jobDao;

	public boolean isCompressFile() {
		return compressFile;
	}
	
	public String getOutPutFileFormat(){
		return outputFileFormat;
	}
	
	static {
			   // Runs once when the class is loaded, so changes to these system properties made
			   // after that have no effect on any instance.
			   String columnSeparatorTemp = System.getProperty("informia.bcp.columnSeparator");
		   	   String rowSeparatorTemp = System.getProperty("informia.bcp.rowSeparator");
		   	   String columnSuffixTemp = System.getProperty("informia.bcp.columnSuffix");
		   	   String columnPrefixTemp = System.getProperty("informia.bcp.columnPrefix");
		   	   
		   	   if(System.getProperty("informia.bcp.maxLOBFilesInADir") != null){
		   	   maxNumberOfLargeObjectFilesInaFolder = Integer.valueOf(System.getProperty("informia.bcp.maxLOBFilesInADir"));
		   	   }
		   	   
		   	   if(System.getProperty("informia.bcp.specialChars") != null){
		   		   splChars = System.getProperty("informia.bcp.specialChars").split(" ");   
		   	   }
		   	   
		   	   // Removes only the first literal backslash followed by n (two characters, not a
		   	   // newline). A property typed as %#\n%# becomes %#%#, while a second such pair
		   	   // stays.
		   	   if((rowSeparatorTemp != null) && rowSeparatorTemp.indexOf("\\n")!=-1){
		   	   		rowSeparatorTemp = rowSeparatorTemp.substring(0,rowSeparatorTemp.indexOf("\\n"))+
		   	   				rowSeparatorTemp.substring(rowSeparatorTemp.indexOf("\\n")+2);
		   	   }
		   	   
		   	// A row separator fails when it contains any INVALID_SEPARATORS entry or is one
		   	// character repeated. Both paths set the flag and the message before throwing, so the
		   	// catch below can swallow the exception without losing the result.
		   	try{
		   	   if((rowSeparatorTemp != null) && !("".equalsIgnoreCase(rowSeparatorTemp))) {
		   		  
		   		  for(String invalidStr : INVALID_SEPARATORS) {
		   			  if(rowSeparatorTemp.contains(invalidStr)){
		   				  invalidRowSeparator = true;
		   			  }
		   		  }
		   		 if(invalidRowSeparator){
		   			invalidSeparatorMessage = "Invalid RowSeparator "+rowSeparatorTemp+" :RowSeparator having invalid character or having space";
		  			throw new Exception( invalidSeparatorMessage);
				}
		   		  
		   		  // containsOnly is also true for a one-character separator, so "|" is rejected as
		   		  // well as "||". A valid separator needs at least two distinct characters, like
		   		  // the default "%#%#".
		   		  char character = rowSeparatorTemp.charAt(0);
		   		  if (StringUtils.containsOnly(rowSeparatorTemp, new char[] { character })){
		   			// This check sets the message and invalidRowSeparator, so
		   			// validateSeparators throws for it.
		   			invalidRowSeparator = true;
		   			invalidSeparatorMessage  = "Invalid RowSeparator - "+rowSeparatorTemp+" :RowSeparator should have different characters";
		   			throw new Exception(invalidSeparatorMessage );
		   		  }
		   		  
		   	   }
		   	 
		   	 if((columnSeparatorTemp != null) && !("".equalsIgnoreCase(columnSeparatorTemp))) {
		   		  for(String invalidStr : INVALID_SEPARATORS) {
		   			  if(columnSeparatorTemp.contains(invalidStr)){
		   				invalidColumnSeparator = true;

		   			  }
		   		  } 
		   		  
		   		if(invalidColumnSeparator){
		   			invalidSeparatorMessage = "Invalid ColumnSeparator "+columnSeparatorTemp+" :ColumnSeparator having invalid character or having space";
		   			throw new Exception( invalidSeparatorMessage);
				}
		   		  
		   		  char character = columnSeparatorTemp.charAt(0);
		   		  if (StringUtils.containsOnly(columnSeparatorTemp, new char[] { character })){
			   			invalidColumnSeparator = true;
			   			invalidSeparatorMessage = "Invalid ColumnSeparator"+columnSeparatorTemp+" :ColumnSeparator having invalid character or having space";
			   			// The thrown text differs from the stored message; only
			   			// invalidSeparatorMessage reaches callers, through validateSeparators.
			   			throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");
			   		  }
		   	  	}
		   	
		   	}catch(Exception e){
		   		e.printStackTrace();
		   	}
		   	   
		   	   // An invalid separator is kept here because it is non-empty; only the flags stop a
		   	   // copy from using it.
		   	   if((rowSeparatorTemp == null) || "".equalsIgnoreCase(rowSeparatorTemp)) {
		   		   rowSeparatorTemp = "%#%#";
		   	   }
		   	   if((columnSeparatorTemp == null) || "".equalsIgnoreCase(columnSeparatorTemp)) {
		   		   columnSeparatorTemp = "#@%";
		   	   }
		   	   
		   	   columnSeparator = (columnSeparatorTemp != null ? columnSeparatorTemp.trim(): null);
		   	   rowSeparator    = (rowSeparatorTemp != null ? rowSeparatorTemp.trim(): null);
		   	   columnSuffix    = (columnSuffixTemp != null ? columnSuffixTemp.trim(): null);
		   	   columnPrefix    = (columnPrefixTemp != null ? columnPrefixTemp.trim(): null);
		   	   // An unparsable interval throws NumberFormatException outside the try above, which
		   	   // makes class initialization fail.
		   	   String notificationIntTemp= System.getProperty(NOTIFICATION_INTERVAL);  
		   	   if (notificationIntTemp != null && notificationIntTemp.length() > 0) {
						notificationInterval = Long.parseLong(notificationIntTemp);
					}

		   	    if(System.getProperty("informia.NULLRepresentationInBcp")!= null && !System.getProperty("informia.NULLRepresentationInBcp").toString().isEmpty()
		   	    		){
		   	    	FAS_NULL_REPRESNTATION = System.getProperty("informia.NULLRepresentationInBcp").trim();
		   	 }
			   
		   	typeMap.put("DATE", 91);
	   		typeMap.put("TIMESTAMP", 93);
	   		
	   		String strStripSpecialChar = System.getProperty("informia.stripSpecialChars");
	   		if ("Y".equalsIgnoreCase(strStripSpecialChar)) {
	   			stripSpecialChar = true;
	   		}
	}
	
	@Override
	public void setCompressFile(boolean compressFile) {
		this.compressFile = compressFile;
	}

	
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setHomePlatformId( int homePlatformId){
		this.homePlatformId = homePlatformId;
	}
	
	public int getHomePlatformId(){
		return this.homePlatformId;
	}
	
	/**
	 * All three column getters and getTimestampFormat reuse the single simpleDateFormatForDB and
	 * re-apply their pattern on each call, so take the formatted text before another getter
	 * changes the pattern. This pattern prints year-month-day, then hour.minute.second.millis, all
	 * joined by "-".
	 */
	public SimpleDateFormat getColumnDateFormat(){
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		
		simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS");
		return simpleDateFormatForDB;
	}

	/**
	 * Prints whole seconds only; the TIMESTAMP branch of handleType appends the fraction itself,
	 * trimmed to the column scale.
	 */
	public SimpleDateFormat getColumnTimestampFormat(){
		String dateFormat = "yyyy-MM-dd-HH.mm.ss";	
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern(dateFormat);
		return simpleDateFormatForDB;
	}
	/**
	 * Used for TIME values; it prints hour.minute.second.millis with no date part.
	 */
	public SimpleDateFormat getColumnTimeFormat(){
		String timeFormat = "HH.mm.ss.SSS";
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern(timeFormat);
		return simpleDateFormatForDB;
	}
	
    /**
     * Opens the stream for one large value of one column. The first call for a column creates sub
     * directory A1 and records a count of 1. Later calls read the current sub directory and its
     * count from the two maps; once the count has reached the limit they move to A(n+1) with a
     * count of 1, otherwise they add one. With the default 10000, A1 receives 10000 streams and
     * the 10001st goes to A2. The else branch expects both maps to hold this key, so this instance
     * must have created the column directory.
     */
    public  ArchiveOutputStream createOutputStreamForLargeColumn(String pathName,String tableName,int jobId,long maxFileSize,String fileType,DefinitionBean definitionBean,String fileNamePart,String columnName, int metaTableId, int columnIndex) throws Exception{
	   String columnNameForDir = columnIndex+"";
	   String tableNameForDir = metaTableId+"";
	   pathName += File.separator+ jobId + File.separator+ tableNameForDir +File.separator + columnNameForDir;
	   String largeFileDirPath = pathName +File.separator+"A";
	   String key = jobId+"_"+tableNameForDir+"_"+columnNameForDir;
	   String largeFileDirKey = key+"_"+"A";
	   ArchiveOutputStream largeObjOutputStream = null;
	   File columnLevelDir = new File(pathName); 
	   File largeObjDataFile = null;
	   File columnDataDir = new File(pathName);
	   long lobFileCountInSubDir = 1L;
	   long subDirCount = 1L;
	   
	   // large objects go to <path>/<jobId>/<metaTableId>/<columnIndex>/A<n>, a new sub directory per maxNumberOfLargeObjectFilesInaFolder files
	   if(!columnLevelDir.exists()){
		   largeFileColumnNameSubDirCountMap.put(key, subDirCount);
		   largeFileDirKey = largeFileDirKey + subDirCount;
		   largeFileDirPath = largeFileDirPath + subDirCount;
		   largeFilesCountInDirMap.put(largeFileDirKey, lobFileCountInSubDir);
		   largeObjDataFile = new File(largeFileDirPath);
		   largeObjDataFile.mkdirs();
	   }else{
		   subDirCount = largeFileColumnNameSubDirCountMap.get(key);
		   lobFileCountInSubDir = largeFilesCountInDirMap.get(largeFileDirKey+subDirCount);
		   if(maxNumberOfLargeObjectFilesInaFolder  <= lobFileCountInSubDir){
				   subDirCount = subDirCount+1;
				   lobFileCountInSubDir = 1;
				   largeFileDirKey = largeFileDirKey + subDirCount;
				   largeFilesCountInDirMap.put(largeFileDirKey,lobFileCountInSubDir);
				   largeFileColumnNameSubDirCountMap.put(key, subDirCount);
				   largeFileDirPath = largeFileDirPath + subDirCount;
				   largeObjDataFile = new File(largeFileDirPath);
				   largeObjDataFile.mkdirs();
			 }else{
				  largeFileDirPath = largeFileDirPath + subDirCount;
				  largeObjDataFile = new File(largeFileDirPath);
				  largeFileDirKey = largeFileDirKey+subDirCount;
				  largeFilesCountInDirMap.put(largeFileDirKey,largeFilesCountInDirMap.get(largeFileDirKey)+1);
			  }
		  	  
	 }
	 
	  		 PlatformDAO platformDAO  = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId() );
	         Map<String ,Object> args = new HashMap<String, Object>();
	         
		    	largeObjOutputStream = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream");
			    // mkdirs above normally makes this a directory. largeObjFileDirPath is set only
			    // around the name lookup, so getLargeObjFileName checks the size of the file
			    // inside this sub directory; it is then cleared, so other callers resolve names
			    // against the working directory.
			    if(largeObjDataFile.isDirectory()){
			    	largeObjFileDirPath = largeFileDirPath;
			    	String largeObjectsFileName = getLargeObjFileName(tableName,jobId,fileType,fileNamePart);
			    	largeObjFileDirPath = null;
			    	largeObjDataFile  = new File(largeFileDirPath, largeObjectsFileName);
			         args.put("MAXFILESIZE",maxFileSize);
			    	 largeObjOutputStream.initializeOutputStream(largeObjDataFile,"ATTACHMENT",args);
			    }else{
			    	
			    	 String largeObjectsFileName = getLargeObjFileName(tableName,jobId,fileType,fileNamePart);
				     args.put("MAXFILESIZE",maxFileSize);
				     args.put("FILECOUNT",getFileCount(largeObjectsFileName));
				     largeObjOutputStream.initializeOutputStream(largeObjectsFileName,"ATTACHMENT",args);
			    }
	
		     // Creates an empty file when the stream has not yet written one, so handleType can
		     // open it with RandomAccessFile to read the starting offset.
		     String path = largeObjOutputStream.getPathFileName();
		     File megalobFile = new File(path);  
		     if(megalobFile != null && !megalobFile.isDirectory() && !megalobFile.exists()){
		    	  megalobFile.createNewFile();  
		     }
			return largeObjOutputStream;
    }
    
    
    
    /**
     * Formats the job's creation date as yyyyMMdd, so every file of a job shares the same date
     * part even when it runs past midnight. Each call fetches the job through JobDAO.
     */
    public String getCurrentTimeStampString(int jobId){
          JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
          JobBean jobBean = jobDAO.getJobDetails(jobId);
          Date date = jobBean.getCreationDate(); 
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
          simpleDateFormat.applyPattern("yyyyMMdd");
          return  simpleDateFormat.format(date);
    }
    
	/**
	 * Takes the digits between the last "_" and the last ".", so "7_EMP_x_3.bcp" gives 3 and a
	 * non-numeric part gives 1. A name without a "." after its last "_" throws
	 * StringIndexOutOfBoundsException, which is not caught.
	 */
	public int getFileCount(String fileName){
   	  int fileCount=0;
   	  try{
   		  fileCount =Integer.parseInt(fileName.substring(fileName.lastIndexOf("_")+1, fileName.lastIndexOf(".")));
   	  }catch(NumberFormatException nfe){
   		  fileCount=1;
   	  }
   	  
   	  return fileCount;
     }
	
	/**
	 * The metadata file uses the three-argument naming, with METADATA as the table part and an
	 * .xml extension. It gains ".zip" when compression is on, which getOutputStream sets from the
	 * COMPRESS_FILE attribute.
	 */
	@Override
	public String getMetadataFileName(int jobId) {
		String fileName = getTransactionFileName(METADATA, jobId, "XML");
		if(isCompressFile()){
			fileName = fileName + ".zip";
		}
		return fileName;
	}
	  
    /**
     * A table name of the form "name#thread" produces jobId_name_date_thread_1, so job 7 with
     * "EMP#2" gives "7_EMP_<yyyyMMdd>_2_1.bcp". Any other name, including one with two or more
     * "#", keeps its full text and ends with fileCount. Only DAT, XML and BCP (case ignored) add
     * an extension; other types leave the name bare.
     */
    @Override
	  public String getTransactionFileName(String tableName , int jobId  , String fileType ){
		  String [] tableNameArray  = tableName.split("#");
		  String fileName =null;
		  if(tableNameArray.length==2){
			  tableName  = tableNameArray[0];
			  String threadCount  = tableNameArray[1];  
			  fileName =jobId+"_"+tableName+"_"+getCurrentTimeStampString(jobId)+"_"+threadCount+"_"+1;
		  }else{
			  fileName =jobId+"_"+tableName+"_"+getCurrentTimeStampString(jobId)+"_"+fileCount;
		  }
    	 
    	  if(fileType.equalsIgnoreCase("DAT")){
    		  fileName +=EXTENSION_DAT;
    	  }else if(fileType.equalsIgnoreCase("XML")){
    		  fileName +=EXTENSION_XML;
    	  }else if(fileType.equalsIgnoreCase("BCP")){
    		  fileName +=EXTENSION_BCP;
    	  }
    	 
    	  return fileName;
      }
      
      /**
       * Builds the same name without the "#" handling, using the caller's counter;
       * closeAndOpenNewStream passes the highest existing counter plus one.
       */
      public String getTransactionFileName(String tableName , int jobId  , String fileType ,int fileCounter){
    	  String fileName = null;
    	  fileName =jobId+"_"+tableName+"_"+getCurrentTimeStampString(jobId)+"_"+fileCounter;
    	  if(fileType.equalsIgnoreCase("DAT")){
    		  fileName +=EXTENSION_DAT;
    	  }else if(fileType.equalsIgnoreCase("XML")){
    		  fileName +=EXTENSION_XML;
    	  }else if(fileType.equalsIgnoreCase("BCP")){
    		  fileName +=EXTENSION_BCP;
    	  }
    	 
    	  return fileName;
      }
  
      /**
       * The size limit comes from the loader DAT size property in megabytes, so 512 gives
       * 536870912 bytes. It falls back to 1073741824 when the property is missing or not a number.
       * The current file is checked once, so the counter moves forward at most one step per call.
       */
      public String getLargeObjFileName(String tableName , int jobId  , String fileType ,String fileNamePart){
    	  String fileName = null;
    	  long maxDatSize = 0L;
    	  try{	  
    	    	maxDatSize  = Long.parseLong(System.getProperty("informia.LoaderDatFileMaxSizeLimit"));//in MB
    	    	maxDatSize = maxDatSize * 1024 * 1024; 
    	  }catch(Exception e){
    		  maxDatSize = 1073741824;// 1 GB by default
    	  }

    	  if(fileNamePart != null && fileNamePart.trim().length() > 0 ){
    		  // APPND_STRING_LOB already ends in "_", so names contain a double underscore, e.g.
    		  // "part_LOB__1.DAT". The file is looked up in the current large object directory
    		  // when one is set, else relative to the working directory.
    		  fileName = fileNamePart+"_"+APPND_STRING_LOB+"_"+largeFileCount+DOT_STRING+"DAT";
    		  File datFile = new File(largeObjFileDirPath, fileName);
    		  // Only an existing file is measured; a missing file keeps the current counter.
    		  if(datFile.exists() && datFile.length() > maxDatSize){
    			   System.out.println("datfile size is "+datFile.length()+" maxDatSize is "+maxDatSize);
    			   largeFileCount += 1;
   		  }
    		  fileName = fileNamePart+"_"+APPND_STRING_LOB+"_"+largeFileCount+DOT_STRING+"DAT";
    	  }else{
    		  // With a null part, Java string concatenation inserts the text "null" into the name.
    		  fileName = jobId+"_"+fileNamePart+"_"+APPND_STRING_LOB+"_"+getCurrentTimeStampString(jobId)+"_"+ largeFileCount+DOT_STRING+"DAT";
        	  File datFile = new File(largeObjFileDirPath, fileName);
        	  if(datFile.exists() && (datFile.length() > maxDatSize)){
        		  largeFileCount += 1;
       		  }
        	  fileName = jobId+"_"+fileNamePart+"_"+APPND_STRING_LOB+"_"+getCurrentTimeStampString(jobId)+"_"+ largeFileCount+DOT_STRING+"DAT";
    	  }
    	  return fileName;
      }
    
	/**
	 * With both name parts null the match key is just "<jobId>_", so every top-level file of the
	 * job in path is deleted.
	 */
	public void delete(int jobId, String path){		
		delete(jobId,path,null,null);
	}

	@Override
	public void deleteMetadataFile(int jobId, String path){
		delete(jobId,path,METADATA,null);
	}
	
	
	/**
	 * Collects relative names for one job and table. It first takes the top-level entries of path,
	 * or of its parent when path is a file, whose names start with "<jobId>_" plus fileNamePart,
	 * or tableName when fileNamePart is null. It then adds every file below
	 * path/jobId/metaTableId. The sub directory path is built before a trailing separator is
	 * trimmed, so getAllFileNamesFromSubDirs can cut names right after path.
	 */
	@Override
	public List<String> getAllFiles(int jobId,String path,String tableName, String fileNamePart, int metaTableId){
		File newFile=new File(path);
		 String key=jobId+"_";
		 if(fileNamePart!=null)
			 key+=fileNamePart;
		 else if(tableName!=null)
			 key+=tableName;
		 File dirPath = null;
		 List<String> files = new ArrayList<String>();
		 if(newFile.isFile()) {
			 dirPath= new File(newFile.getParent());
		 }
		 else {
			 dirPath=newFile;	
		 }
			 
		 String fileNames[]=dirPath.list();
		 for(String fileName : fileNames){
			  if(fileName.startsWith(key)){
				  files.add(fileName);
			  }
		 }		
		 String subDirPath = path+File.separator+jobId+File.separator+metaTableId;
		 if(path.endsWith("/") || path.endsWith("\\"))
			 path = path.substring(0, path.length()-1);
		 files = getAllFileNamesFromSubDirs(path,subDirPath,files);
		 return files;
	}
	
	
    /**
     * Walks the tree depth-first, appending to and returning the same list. Each file name is cut
     * after the first occurrence of path and the separator that follows, so path "/a" with file
     * "/a/7/3/2/A1/x.DAT" yields "7/3/2/A1/x.DAT". When subDirPath is itself a file, the leading
     * separator is kept.
     */
    public List<String> getAllFileNamesFromSubDirs(String path, String subDirPath,List<String> files){
		File subDir = new File(subDirPath);
		String fileName = "";
		if(!subDir.exists()){
			return files;
		}
		if(subDir.isDirectory()){
			File[] fileNames = subDir.listFiles();
			for(File fName:fileNames){
				 if(fName.isDirectory()){
					 getAllFileNamesFromSubDirs(path, fName.getAbsolutePath(),files);
				 }else{
					  fileName = fName.getAbsolutePath();
					  fileName = fileName.substring(fileName.indexOf(path)+1+path.length());
					  files.add(fileName);
				  }
			 }
		}else if(subDir.isFile()){
			fileName = subDir.getAbsolutePath();
			fileName = fileName.substring(fileName.indexOf(path)+path.length());
			files.add(fileName);
		}
		return files;
    }
	
	@Override
	public void delete(int jobId, String path, String tableName, String fileNamePart){
		delete(jobId,path,tableName,fileNamePart,null);
	}
	
	/**
	 * When path is a directory, deletes the top-level files whose names start with the key, then
	 * removes path/jobId/<metaTableId> recursively, or a directory named from tableName when
	 * metaTableId is null. Otherwise it deletes the file at path alone. The key is a prefix test,
	 * so "7_EMP" also matches "7_EMPLOYEE_…" files.
	 */
	@Override
	public void delete(int jobId, String path, String tableName, String fileNamePart, Integer metaTableId){
			  File fileToDelete = null;
			 
			  File newFile=new File(path);
			  String key=jobId+"_";
			  if(fileNamePart!=null)
				  key+=fileNamePart;
			  else if(tableName!=null)
				  key+=tableName;
			  
			 if(newFile.isDirectory()){
			   String fileNames[]=newFile.list();

			   for(String fileName : fileNames){
				  
				  if(fileName.startsWith(key)){
				     fileToDelete=new File(path+File.separator+fileName);
					 fileToDelete.delete();
				  }	  
			   }
			   String tableNameForPath = null;
			   // createOutputStreamForLargeColumn creates large-object directories under the meta
			   // table id, so passing it removes every column's A<n> tree for the table.
			   if(metaTableId != null){//the directory is named after the meta table id
				   tableNameForPath = metaTableId+"";
			   }else{
				   tableNameForPath = StringUtil.replaceSpaceAndSpecialCharsWithUnderscore(tableName,splChars);
			   }
			   newFile=new File(path+File.separator+jobId+File.separator+tableNameForPath);
			   if(newFile.exists()){
				   fileToDelete=newFile;
				   deleteDirWithSubdir(fileToDelete);
				 
			   }
		   }else{
		     fileToDelete=new File(path);
			 fileToDelete.delete();
		   }
	}


	
	/**
	 * Returns the stream's file path relative to pathName, prefixed with "./": pathName "/arc"
	 * with file "/arc/7/3/2/A1/x.DAT" gives "./7/3/2/A1/x.DAT". The cut assumes the file path
	 * starts with pathName; a blank pathName leaves just the file name.
	 */
	public String getOnlyFileName(ArchiveOutputStream outputStreamForLargeObj, String outputFileFormat, String pathName){
		   

		   String fullFileNameForForLargeObj = outputStreamForLargeObj.getPathFileName();


		String fileNameForForLargeObj = fullFileNameForForLargeObj.substring(fullFileNameForForLargeObj.lastIndexOf(File.separator) + 1);

		if (pathName != null && pathName.trim().length() > 0) {
			if (pathName.endsWith("/") || pathName.endsWith("\\")) {
				fileNameForForLargeObj = fullFileNameForForLargeObj.substring(pathName.length());
			} else {
				fileNameForForLargeObj = fullFileNameForForLargeObj.substring(pathName.length() + 1);
			}
		}
		return "./" + fileNameForForLargeObj;
	}
		
	/**
	 * Fills the maps only while they are empty, so metadata is read once per copy even though the
	 * callback calls this for every row. initColumnInformation must empty the maps before a query
	 * with different columns.
	 */
	protected void setColumnInformation(final ResultSetMetaData rsmd) throws SQLException {

		if (columnNameMap.size() == 0) {
			int columnCount = rsmd.getColumnCount();
			for (int columnIndexForName = 1; columnIndexForName <= columnCount; columnIndexForName++) {
				columnNameMap.put(columnIndexForName, rsmd.getColumnName(columnIndexForName));
				if (typeMap.containsKey(rsmd.getColumnTypeName(columnIndexForName))) {
					// DATE and TIMESTAMP type names are mapped to their JDBC types
					columnTypeMap.put(columnIndexForName, typeMap.get(rsmd.getColumnTypeName(columnIndexForName)));
				} else {
					columnTypeMap.put(columnIndexForName, rsmd.getColumnType(columnIndexForName));
				}
			}
		}
	}
	
	protected void initColumnInformation() {
		columnNameMap = new HashMap<Integer, String>();
		columnTypeMap = new HashMap<Integer, Integer>();
	}
	
	protected String getColumnName(final int columnIndex) {
		return columnNameMap.get(columnIndex);
	}

	protected Integer getColumnType(final int columnIndex) {
		return columnTypeMap.get(columnIndex);
	}
	
	/**
	 * Returns null when the column has no reference information. Otherwise it passes the current
	 * value's text, or null for SQL NULL, to the metadata DAO to build the display query.
	 */
	protected String getReferenceColumnSql(final int columnIndex, int productFamilyVersionId, String metaTableName, final ResultSet rs, int jobId, String refSchemaName) throws Exception {
		String refSql = null;
		
		if (doesReferenceInformationExist(getColumnName(columnIndex), getColumnType(columnIndex), productFamilyVersionId, metaTableName)) {
			String columnValueStr = null;
			ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
			Object columnValueObject = rs.getObject(columnIndex);
			if (columnValueObject != null) {
				columnValueStr = columnValueObject.toString();
			}
			 
			refSql = archiveMetadataDAO.getRefColumnsDisplayQuery(getColumnName(columnIndex), productFamilyVersionId,
					metaTableName, columnValueStr, jobId, refSchemaName);
		}
		
		return refSql;
	}

	/**
	 * The listed codes are the java.sql.Types values for REAL, DOUBLE, NUMERIC, FLOAT, INTEGER,
	 * TINYINT, SMALLINT, BIGINT, CHAR and VARCHAR. Any other type is cached as "N" without a DAO
	 * call, and a reference column id of -1 also means none.
	 */
	private boolean doesReferenceInformationExist(String columnName, int columnType, int productFamilyVersionId, String metaTableName) {
		String key = metaTableName + "." + columnName;
    	
		if (!columnReferenceMap.containsKey(key)) {
			int refColId = -1;
			// only numeric and character columns are looked up
            if (7 == columnType || 8 == columnType || 2 == columnType || 6 == columnType || 4 == columnType
                || -6 == columnType || 5 == columnType || -5 == columnType || 1 == columnType || 12 == columnType) {
                ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
            	refColId = archiveMetadataDAO.getRefColId(columnName,productFamilyVersionId, metaTableName);
            }
			
			if (refColId == -1) {
				columnReferenceMap.put(key, "N");
			} else {
				columnReferenceMap.put(key, "Y");
			}
		}

		return "Y".equals(columnReferenceMap.get(key));
	}
	
	/**
	 * Writes one column value between columnPrefix and columnSuffix on the main stream. For a
	 * value sent to a large-object stream, it measures the file length before writing and again
	 * after closing, and writes "path|offset|length" to the main file. A file of 4096 bytes that
	 * grows by 1000 gives "…|4096|1000". Each branch that uses largeObjOutputStream closes it, so
	 * the caller must open a fresh one per value.
	 */
	void handleType(final ResultSet sourceDataResultSet, int columnType, int columnIndex, String columnPrefix,String columnSeparator, String columnSuffix, String arraySeparatorStart, String arraySeparatorEnd,
			final ArchiveOutputStream transOutputStream, ArchiveOutputStream largeObjOutputStream, String tableName,String pathName
			, int jobId,String columnName,Integer retentionSchedule, boolean isBulKModeExtractEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception {
		
		transOutputStream.write(columnPrefix);
		String stringValue;
		BigDecimal bigDecimal;
		String datFileAbsPath;
		File mblobFile;
		RandomAccessFile datFileraf;
		long seekPoint;
		long newLength;
		long sizeIs;
		
			switch (columnType) {
	
				case Types.BIT:
				case Types.CHAR:
				case Types.VARCHAR: 
					stringValue= sourceDataResultSet.getString(columnIndex);
					if (stringValue != null && stringValue.length() > 0) {
						if ((columnSeparator != null) && (columnSeparator.trim().length() > 0)){
							// Throws RuntimeException when the value would break the column
							// layout; here the check runs only for a non-blank separator.
							this.isColumnSeparatorPartOfData(columnName, stringValue, columnSeparator, isBulKModeExtractEnabled, concatenatedColumnCout);
						}
						// Unlike the binary and LOB branches, a large character value is
						// referenced by its relative "./…" path from getOnlyFileName, with no
						// offset or length.
						if (largeObjOutputStream != null) {// large character column goes to its own file
		                   if(stripSpecialChar){
		                	  largeObjOutputStream.write(stripSpecialChars(stringValue));
		                	  
		                	  largeObjOutputStream.close();
		                  } else {
		                	  largeObjOutputStream.write(stringValue);
		                	  largeObjOutputStream.close();
		                  }
		                  transOutputStream.write(getOnlyFileName(largeObjOutputStream,outputFileFormat,pathName));
		              }else {
		            	  if(stripSpecialChar){
			                	  transOutputStream.write(stripSpecialChars(stringValue));
			              } else {
			            	  transOutputStream.write(stringValue);
			              } 
		              }
					} else {
						// A non-null empty string writes nothing, and so does NULL when the null
						// text is empty, so both read back the same. In metadata files NULL never
						// writes the null text.
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					// Without a large stream, binary values are written as raw bytes with no
					// separator check.
					byte[] bytes = sourceDataResultSet.getBytes(columnIndex);
					if (bytes != null && bytes.length > 0) {
						if (largeObjOutputStream != null) {
							
							datFileAbsPath = largeObjOutputStream.getPathFileName();
							mblobFile = new File(datFileAbsPath);
							datFileraf = null;
							seekPoint = 0;
							if (mblobFile.exists()) {
					            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					            datFileraf.seek(datFileraf.length());
					            seekPoint = datFileraf.getFilePointer();
					            datFileraf.close();
					        }								
	
					        try {
					          largeObjOutputStream.write(bytes);
					          largeObjOutputStream.close();
					        } finally {
					        	
					            largeObjOutputStream.close();
					            largeObjOutputStream = null;
					        }
	
					        datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					        newLength = datFileraf.length();
					        datFileraf.close();
	
					        sizeIs = newLength - seekPoint;
					        transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
						} else {
							transOutputStream.write(bytes);
						}
					}
					break;
				case Types.TINYINT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.DOUBLE:
					// toPlainString avoids exponent notation, so a value held as 1E+3 is written
					// "1000".
					bigDecimal = sourceDataResultSet.getBigDecimal(columnIndex);
					if (bigDecimal != null) {
						transOutputStream.write(bigDecimal.toPlainString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.BIGINT:
					bigDecimal = sourceDataResultSet.getBigDecimal(columnIndex);
					if (bigDecimal != null) {
						transOutputStream.write(bigDecimal.toPlainString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.REAL:
					bigDecimal = sourceDataResultSet.getBigDecimal(columnIndex);
					if (bigDecimal != null) {
						// The value is tested for NULL through getBigDecimal but written from
						// getDouble, so Double.toString rules apply: 1.5 prints "1.5" and 1e10
						// prints "1.0E10".
						double doubleValue = sourceDataResultSet.getDouble(columnIndex);
						transOutputStream.write((new Double(doubleValue)).toString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.NULL:
					transOutputStream.write("");
					break;
				case Types.BOOLEAN:
					// getBoolean returns false for SQL NULL, so wasNull is needed to tell NULL
					// from false.
					Boolean booleanValue = sourceDataResultSet.getBoolean(columnIndex);
					if (sourceDataResultSet.wasNull()) {
						booleanValue = null;
					}
					if (booleanValue != null) {
						transOutputStream.write(booleanValue.toString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.DATE:
					Date date = null;
					try{
					   // When the driver throws NumberFormatException, an empty string is written
					   // and date stays null. The null branch below then also runs and calls
					   // getObject again.
					   date = sourceDataResultSet.getDate(columnIndex);
					} catch(NumberFormatException ne){
					   log.debug("Conversion Exception : Proceeding with NULL value for column "+columnName+" Of table "+tableName);
					   date = null;
					   transOutputStream.write("");
					}
					
					if (date != null) {
						
						// The row callback gives a non-null schedule only to the retention column,
						// so only its dates are shifted by that many months before formatting.
						if (retentionSchedule != null) {
							date = addMonthsToDate(date, retentionSchedule);
						}
						transOutputStream.write(getColumnDateFormat().format(date).toString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				
				case Types.TIME:
					Time time = sourceDataResultSet.getTime(columnIndex);
					if (time != null) {
						transOutputStream.write(getColumnTimeFormat().format(time).toString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
				case Types.TIMESTAMP:
					
					// The column scale is read from metadata on every row and decides how many
					// fractional digits follow the seconds.
					Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
					ResultSetMetaData metaData = sourceDataResultSet.getMetaData();
					int scale = metaData.getScale(columnIndex);
										
					if (timeStamp != null) {
						log.debug("*****Ravel*********In Types.TIMESTAMP tableName+columnName = "+tableName+columnName+" :: retentionSchedule = "+retentionSchedule);
						
						// The nanoseconds are zero-padded to nine digits and cut to the scale:
						// 123456789 ns with scale 3 gives "123", 5000000 ns with scale 6 gives
						// "005000", and a scale above nine pads with zeros. The fraction is taken
						// before the retention shift, which keeps only milliseconds, so full
						// precision survives.
						int fractionalSecondsPartTemp  = timeStamp.getNanos();
						String fractionalPartTemp      = String.format("%09d", fractionalSecondsPartTemp);
						String fractionalSecondsPart   = "";
						
						if(fractionalPartTemp.length()>=scale) {
							fractionalSecondsPart      = fractionalPartTemp.substring( 0, scale);
						}
						else {
							fractionalSecondsPart    = fractionalPartTemp;
							for (int i = 1; i <= (scale - fractionalPartTemp.length()); i++) {
								fractionalSecondsPart = fractionalSecondsPart + "0";
							}
						}
						if (retentionSchedule != null) {
							timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
						}
						// Scale 0 writes whole seconds only, with no trailing dot.
						if(scale>0) {
							transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString() + "." + fractionalSecondsPart );
						}
						else {
							transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString());
						}
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;
					
				case -101://dts with timezone
					// The shift and null handling match TIMESTAMP, but the value is printed
					// through getTimestampFormat rather than with a scale-based fraction.
					Timestamp timeStampwithzone = sourceDataResultSet.getTimestamp(columnIndex);
					if (timeStampwithzone != null) {
						if (retentionSchedule != null) {
							timeStampwithzone = addMonthsToTimestamp(timeStampwithzone, retentionSchedule);
						}
						// The pattern's SSS is milliseconds followed by three zeros, so 123 ms
						// prints as "123000".
						transOutputStream.write(getTimestampFormat().format(timeStampwithzone).toString());
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
					break;

				// A BFILE that is null, or whose file does not exist, writes nothing between
				// prefix and suffix, not even the null text.
				case -13: { // Oracle BFILE
					BFILE bfile = ((OracleResultSet) sourceDataResultSet).getBFILE(columnIndex);
					if (bfile != null && bfile.fileExists()) {
						if (!bfile.isFileOpen()) {
							bfile.openFile();
						}
						BufferedInputStream bfileInputStream = new BufferedInputStream(bfile.getBinaryStream());
						int bfileChars = 0;
						int bfileTarget = 10000;
						// 10000 is rounded up to the next multiple of 12: 10000 % 12 is 4, so the
						// buffer holds 10008 bytes. Short reads are copied into an exact-size
						// array so no stale bytes from the previous read are written.
						int bfileActual = bfileTarget + (12 - bfileTarget % 12);
						byte[] bfileBytes = new byte[bfileActual];
						if (largeObjOutputStream != null) {
							datFileAbsPath = largeObjOutputStream.getPathFileName();
							mblobFile = new File(datFileAbsPath);
							datFileraf = null;
							seekPoint = 0;
							if (mblobFile.exists()) {
					            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					            datFileraf.seek(datFileraf.length());
					            seekPoint = datFileraf.getFilePointer();
					            datFileraf.close();
					        }

					        try {
						 	   while ((bfileChars = bfileInputStream.read(bfileBytes, 0, bfileBytes.length)) != -1) {
						 		   if(bfileChars!=bfileBytes.length){
						 			   byte[] newbytes = new byte[bfileChars];
						 			   System.arraycopy(bfileBytes, 0, newbytes, 0, bfileChars);
						 			   largeObjOutputStream.write(newbytes);
						 		   }else{
						 			   largeObjOutputStream.write(bfileBytes);
						 		   }
						 	   }
					        } finally {
					        	bfile.close();
					            largeObjOutputStream.close();
					            largeObjOutputStream = null;
					        }

					        datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					        newLength = datFileraf.length();
					        datFileraf.close();

					        sizeIs = newLength - seekPoint;
					        transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
						} else {
							try {
							while ((bfileChars = bfileInputStream.read(bfileBytes, 0, bfileBytes.length)) != -1) {
								if(bfileChars!=bfileBytes.length){
									byte[] newbytes = new byte[bfileChars];
									System.arraycopy(bfileBytes, 0, newbytes, 0, bfileChars);
									transOutputStream.write(newbytes);
								}else{
									transOutputStream.write(bfileBytes);
								}
							}
							} finally {
								bfileInputStream.close();
								bfile.close();
							}
						}
					}
					break;
				}
					
				// -2 is java.sql.Types.BINARY. With a large stream, the bytes are decoded with the
				// platform charset only to test for the column separator, then written unchanged.
				case -2:
	                    byte[] binaryData = sourceDataResultSet.getBytes(columnIndex);
	                    if (binaryData != null && binaryData.length > 0) {
	                        if (largeObjOutputStream != null) {
	                            datFileAbsPath = largeObjOutputStream.getPathFileName();
	                            mblobFile = new File(datFileAbsPath);
	                            datFileraf = null;
	                            seekPoint = 0;
	                            if (mblobFile.exists()) {
	                                datFileraf = new RandomAccessFile(datFileAbsPath, "r");
	                                datFileraf.seek(datFileraf.length());
	                                seekPoint = datFileraf.getFilePointer();
	                                datFileraf.close();
	                            }
	                            try {
	                            	String tempString = null;
									 tempString = new String(binaryData);
									 isColumnSeparatorPartOfData(columnName, tempString, columnSeparator, isBulKModeExtractEnabled, concatenatedColumnCout);

									 largeObjOutputStream.write(binaryData);
	                            } finally {
	                                largeObjOutputStream.close();
	                                largeObjOutputStream = null;
	                            }
	
	                            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
	                            newLength = datFileraf.length();
	                            datFileraf.close();
	
	                            sizeIs = newLength - seekPoint;
	                            transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|" + sizeIs);
	                        } else {
	                            transOutputStream.write(binaryData);
	                        }
	                    } else {
					if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
						transOutputStream.write(FAS_NULL_REPRESNTATION);
				}
	                  
	                    break;

				// With a large stream, LONGVARCHAR values get the path|offset|length reference,
				// unlike CHAR and VARCHAR.
				case Types.LONGVARCHAR:
					stringValue = sourceDataResultSet.getString(columnIndex);
					if (stringValue != null && stringValue.length() > 0) {
						if (columnSeparator != null) {
							isColumnSeparatorPartOfData(columnName, stringValue, columnSeparator, isBulKModeExtractEnabled, concatenatedColumnCout);
						}
						if (largeObjOutputStream != null) {
							datFileAbsPath = largeObjOutputStream.getPathFileName();
							mblobFile = new File(datFileAbsPath);
							datFileraf = null;
							seekPoint = 0;
							if (mblobFile.exists()) {
					            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					            datFileraf.seek(datFileraf.length());
					            seekPoint = datFileraf.getFilePointer();
					            datFileraf.close();
					        }

					        try {
					          largeObjOutputStream.write(stringValue);
					          largeObjOutputStream.close();
					        } finally {
					            largeObjOutputStream.close();
					            largeObjOutputStream = null;
					        }

					        datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					        newLength = datFileraf.length();
					        datFileraf.close();

					        sizeIs = newLength - seekPoint;
					        transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
						} else {
							transOutputStream.write(stringValue);
						}
					}
					break;

				case Types.BLOB:
					// A null BLOB, or one of zero length, writes nothing, not even the null text.
					// Data is copied in the same 10008-byte chunks as BFILE.
					Blob blobData = sourceDataResultSet.getBlob(columnIndex);
					// Without a large object stream the BLOB value is written inline to the data
					// file.
					if (blobData != null && blobData.length() > 0) {
						BufferedInputStream is=new BufferedInputStream(blobData.getBinaryStream());
						int chars = 0;
						int target = 10000;
						int actual = target + (12 - target % 12);
						byte[] bytes1 = new byte[actual];
						
						if (largeObjOutputStream != null) {
							datFileAbsPath = largeObjOutputStream.getPathFileName();
							mblobFile = new File(datFileAbsPath);
							datFileraf = null;
							seekPoint = 0;
							if (mblobFile.exists()) {
					            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					            datFileraf.seek(datFileraf.length());
					            seekPoint = datFileraf.getFilePointer();
					            datFileraf.close();
					        }								
	
					        try {
						 	   while ((chars = is.read(bytes1, 0, bytes1.length)) != -1) {
						 		   if(chars!=bytes1.length){
						 			   byte[] newbytes = new byte[chars];
						 			   System.arraycopy(bytes1, 0, newbytes, 0, chars);
						 			  largeObjOutputStream.write(newbytes);
						 		   }else{
						 			  largeObjOutputStream.write(bytes1);
						 		   }
						 	   }
	
					        } finally {
					            largeObjOutputStream.close();
					            largeObjOutputStream = null;
					        }
	
					        datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					        newLength = datFileraf.length();
					        datFileraf.close();
	
					        sizeIs = newLength - seekPoint;
					        transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
						} else {
							while ((chars = is.read(bytes1, 0, bytes1.length)) != -1) {
								if(chars!=bytes1.length){
									byte[] newbytes = new byte[chars];
									System.arraycopy(bytes1, 0, newbytes, 0, chars);
									transOutputStream.write(newbytes);
								}else{
									transOutputStream.write(bytes1);
								}
							}
						}
					}
					break;				
				case Types.CLOB:
					 // Characters are read 1024 at a time. With a large stream each chunk is
					 // tested for the separator before it is written; the inline path writes
					 // chunks without the test.
					 Clob clobData = sourceDataResultSet.getClob(columnIndex);
					 if(clobData != null && clobData.length()>0){
						   BufferedReader reader = new BufferedReader(clobData.getCharacterStream ());
						   char[] charBytes = new char[1024];
						   int count = 0;
						   if (largeObjOutputStream != null) {
							   datFileAbsPath = largeObjOutputStream.getPathFileName();
							   mblobFile = new File(datFileAbsPath);
							   datFileraf = null;
							   seekPoint = 0;
							   if (mblobFile.exists()) {
								   datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					              datFileraf.seek(datFileraf.length());
					              seekPoint = datFileraf.getFilePointer();
					              datFileraf.close();
							   }								

					        try {
					        	String tempString =  null;
					        	while ((count = reader.read(charBytes)) != -1) {
									 tempString = new String(charBytes, 0, count);
									 isColumnSeparatorPartOfData(columnName, tempString, columnSeparator, isBulKModeExtractEnabled, concatenatedColumnCout);
				                	 largeObjOutputStream.write(tempString);
					        	}
					          
					        } finally {
					        	// closing the lob file 
					            largeObjOutputStream.close();
					        	largeObjOutputStream = null;
					        	reader.close();
					        }
	
					        datFileraf = new RandomAccessFile(datFileAbsPath, "r");
					        newLength = datFileraf.length();
					        datFileraf.close();
	
					        sizeIs = newLength - seekPoint;
					        transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
						}else{
							  try {
							  while ((count = reader.read(charBytes)) != -1) {
								  transOutputStream.write(new String(charBytes, 0, count));
								 }
							  } finally {
								  reader.close();
							  }
						}								
					}
					break;
				// Relies on the outer handleType, which always opens a large stream for STRUCT. A
				// type name "HR.ADDR_T" gives owner "HR" and the root tag <ADDR_T
				// DATATYPE="HR.ADDR_T" JAVATYPE="…">; a name without a dot leaves both null. A
				// NULL object writes no XML but still gets a reference, whose length is whatever
				// the closed stream added.
				case Types.STRUCT://written as an XML structure into the large object file
					STRUCT strObj = null;
					Connection conn = null;
					String owner =null;
					String dataType =null;
					
					ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
					String colClassName = rsmd.getColumnClassName(columnIndex);
					String colTypeName = rsmd.getColumnTypeName(columnIndex);
					
					datFileAbsPath = largeObjOutputStream.getPathFileName();
					mblobFile = new File(datFileAbsPath);
					datFileraf = null;
					seekPoint = 0;
					if (mblobFile.exists()) {
			            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
			            datFileraf.seek(datFileraf.length());
			            seekPoint = datFileraf.getFilePointer();
			            datFileraf.close();
			        }								

					
					try{
						String [] colTypeNameArr = colTypeName.split("\\.");
						if(colTypeNameArr.length >1){
							 owner = colTypeNameArr[0] != null ? colTypeNameArr[0] : "";
							 dataType = colTypeNameArr[1];
						}
						strObj = (STRUCT)sourceDataResultSet.getObject(columnIndex);
				    	if(strObj != null){
				    		conn = strObj.getJavaSqlConnection();
				    		largeObjOutputStream.write(INFORMATICA_UDD_START);
				    		largeObjOutputStream.write("<"+dataType+" DATATYPE=\""+owner+"."+dataType+"\""+" JAVATYPE=\""+colClassName+"\">");
				    		handleStruct(conn,colTypeName, strObj, owner, largeObjOutputStream);
				    		largeObjOutputStream.write("</" + dataType + ">");
				    		largeObjOutputStream.write(INFORMATICA_UDD_END);
				    	}
					}finally{
				    	// closing the lob file 
			            largeObjOutputStream.close();
				    	largeObjOutputStream = null;
				    }
				    
					// The length is measured after the finally block has closed the stream, so
					// output buffered by the stream is included.
					datFileraf = new RandomAccessFile(datFileAbsPath, "r");
			        newLength = datFileraf.length();
			        sizeIs = newLength - seekPoint;
			       

			        datFileraf.close();
					transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
					break;
				
					
				// Uses the same layout as STRUCT, but the reference is written only for a non-null
				// array, so a NULL array leaves the column empty between prefix and suffix.
				case Types.ARRAY://written as an XML structure into the large object file
					ARRAY arrayObj = null;
				   	Connection connection = null;
					String arrayOwner =null;
					String arrayDataType =null;
					ResultSetMetaData arrayRsmd = sourceDataResultSet.getMetaData();
					String arrayColClassName = arrayRsmd.getColumnClassName(columnIndex);
					String arrayColTypeName = arrayRsmd.getColumnTypeName(columnIndex);
					
					
					datFileAbsPath = largeObjOutputStream.getPathFileName();
					mblobFile = new File(datFileAbsPath);
					datFileraf = null;
					seekPoint = 0;
					if (mblobFile.exists()) {
			            datFileraf = new RandomAccessFile(datFileAbsPath, "r");
			            datFileraf.seek(datFileraf.length());
			            seekPoint = datFileraf.getFilePointer();
			            datFileraf.close();
			        }								

					
					try{
						 String [] colTypeNameArr = arrayColTypeName.split("\\.");
						  if(colTypeNameArr.length >1){
						   arrayOwner = colTypeNameArr[0] != null ? colTypeNameArr[0] : "";
						   arrayDataType = colTypeNameArr[1];
						  }
						  arrayObj = (ARRAY)sourceDataResultSet.getObject(columnIndex);
						  if(arrayObj != null){
							  connection = arrayObj.getJavaSqlConnection();
							  largeObjOutputStream.write(INFORMATICA_UDD_START);
								largeObjOutputStream.write("<"+arrayDataType + " DATATYPE=\""+arrayOwner + "."+arrayDataType +"\"" +" JAVATYPE=\""+arrayColClassName + "\">");
								handleArray(connection,arrayColTypeName, arrayObj, largeObjOutputStream); 
								largeObjOutputStream.write("</" + arrayDataType + ">");
					    	  	largeObjOutputStream.write(INFORMATICA_UDD_END);
							  
								datFileraf = new RandomAccessFile(datFileAbsPath, "r");
								newLength = datFileraf.length();
						        sizeIs = newLength - seekPoint;
						        datFileraf.close();
								transOutputStream.write(datFileAbsPath + "|" + seekPoint + "|"+ sizeIs);
							  
						  }
					}finally{
				    	// closing the lob file 
			            largeObjOutputStream.close();
				    	largeObjOutputStream = null;
				    }		
					  
					  break;
			
				// Other types, including NCHAR and NVARCHAR, are written as getObject().toString()
				// straight to the main stream; any large stream passed in is not used here.
				default:
					if (sourceDataResultSet.getObject(columnIndex) != null) {
						transOutputStream.write(sourceDataResultSet.getObject(columnIndex).toString());			
					} else {
						if (!this.m_isMetadataFileType && sourceDataResultSet.getObject(columnIndex) == null)
							transOutputStream.write(FAS_NULL_REPRESNTATION);
					}
				}
			// The suffix is written for every type, so each prefix has its suffix even for empty
			// values.
			transOutputStream.write(columnSuffix);
	}
	
	public String getFileNameWithPath(AMFileOutputStream outputStream){
    	String fileNameWithPath  = outputStream.getPathFileName();
    	return  fileNameWithPath;
    }
	public boolean isBundleFlag() {
		return bundleFlag;
	}

	public void setBundleFlag(boolean bundleFlag) {
		this.bundleFlag = bundleFlag;
	}
	/**
	 * Works per UTF-16 char, so non-ASCII letters and DEL (127) pass. The NUL test looks at the
	 * platform-charset bytes of the whole value.
	 */
	public String stripSpecialChars(String stringValue) {

		int i = 0;
		String newStr = "";
		// A value that is a single NUL byte becomes "". Otherwise only characters above 31
		// pass: "a\tb" becomes "ab".
		if (!(stringValue.getBytes().length == 1 && stringValue.getBytes()[0] == 0)) {
			// drop control characters
			byte b[] = stringValue.getBytes();  

			for (i = 0; i < stringValue.length(); i++) {
				 char codeChar= stringValue.charAt(i);

				if (codeChar > 31)
					newStr = newStr + codeChar;

			}

		}
		return newStr;
	}
	/**
	 * This function validates whether the column separator is occurring in
	 * column data. If it is occurring in column data, it throws a runtime
	 * exception
	 * 
	 * @param columnName
	 * @param data
	 * @param columnSeparator
	 * @param bulkModeEnabled
	 * @param concatenatedColumnCout
	 */
	public void isColumnSeparatorPartOfData(String columnName, String data, String columnSeparator, boolean bulkModeEnabled,
			int concatenatedColumnCout) {
		boolean isColumnSeparatorPartOfData = false;
		// With bulk mode off and at most one source column, any occurrence of the separator fails.
		// Otherwise the value is a concatenation and fails only when it has more pieces than
		// expected; with bulk mode on and a count of 1, "a#@%b" splits into 2 pieces and fails.
		if(!bulkModeEnabled && concatenatedColumnCout<=1){
			if ((data.indexOf(columnSeparator) != -1))
			{
				isColumnSeparatorPartOfData = true;
			}
		} else {
			// split takes the separator literally and drops trailing empty strings.
			// Three concatenated columns "a#@%b#@%c" split into 3 and pass, while a fourth piece
			// means the separator occurs inside the data.
			String[] columnData = data.split(Pattern.quote(columnSeparator));
			if(columnData.length>concatenatedColumnCout) {
				log.debug("Expected no of concatenated columns "+concatenatedColumnCout+" Actual concatenated columns"+columnData.length);
				log.debug("Column Sperator is present in  "+data);
				isColumnSeparatorPartOfData = true;		
			}
		}
		if (isColumnSeparatorPartOfData) {
			throw new RuntimeException(
					"The BCP column separator is part of "+columnName +" column data. Change the column separator in the conf.properties file to be unique.");
		}
	}
	
	// writes a user defined type structure as XML
	public void handleStruct(Connection con, String type_Name, Struct javaStrcut,String owner, ArchiveOutputStream transOutputStream ) throws Exception {
		// Writes each attribute of a struct as an element inside the caller's open tag. Names and
		// SQL types come from the type descriptor fetched over the connection, and values come
		// from getAttributes at the same positions. The owner argument is replaced by the owner
		// parsed from each attribute's type name.
		String attr_name,attr_typeName,colType		= "";
		

		
		if(javaStrcut!=null ){
			StructDescriptor desc = StructDescriptor.createDescriptor(type_Name, con);
			ResultSetMetaData md = desc.getMetaData();
			int numAttrs = desc.getLength();
			String classType = javaStrcut.getClass().getName();
			
			Object[] objArr = new Object[0];
			objArr = javaStrcut.getAttributes();
			String dataType = javaStrcut.getSQLTypeName();
			
			
			for (int i = 0; i < numAttrs; i++) {
				attr_name = md.getColumnName(i + 1);
				int attr_type = md.getColumnType(i + 1);
				attr_typeName = md.getColumnTypeName(i + 1);
				
				// The DATATYPE attribute drops the owner part, so "HR.PHONE_T" is written as
				// "PHONE_T".
				String typeNameArr[] = attr_typeName.split("\\.");
				 owner =null;
				if(typeNameArr.length >1){
					owner = typeNameArr[0] != null ? typeNameArr[0] : "";
					attr_typeName = typeNameArr[1];
				}
				colType			= "";
				// JAVATYPE is the text after the last space of Class.toString, so "class
				// java.math.BigDecimal" becomes "java.math.BigDecimal"; a null attribute leaves it
				// empty.
				if(objArr[i] != null){
					colType			= objArr[i].getClass().toString();
					colType = colType.substring(colType.lastIndexOf(" ")+1);
					
				}
				
				switch(attr_type){
				// Nested structs and arrays recurse with the full owner-qualified type name
				// re-read from the metadata, because createDescriptor needs it; the shortened name
				// is used only in the attribute.
				case Types.STRUCT : {

					transOutputStream.write("<"+attr_name +" DATATYPE=\"" +attr_typeName +"\""+" JAVATYPE= \""+colType +"\">");
					if(attr_type == Types.STRUCT){
						attr_typeName = md.getColumnTypeName(i + 1);
						STRUCT oraStruc = (STRUCT)objArr[i];
						handleStruct(con, attr_typeName, oraStruc, null,transOutputStream);
						transOutputStream.write("</"+attr_name+">");
					}
					break;
				}
				case Types.ARRAY :{
					
					
					transOutputStream.write("<"+attr_name +" DATATYPE=\"" +attr_typeName +"\""+" JAVATYPE= \""+colType +"\">");
					if(attr_type == Types.ARRAY){
						attr_typeName = md.getColumnTypeName(i + 1);
						ARRAY oraArray = (ARRAY)objArr[i];
						handleArray(con, attr_typeName, oraArray,transOutputStream);
						transOutputStream.write("</"+attr_name+">");
					}
					break;
					
				}

				case Types.DATE:
				case Types.TIMESTAMP : {
					
					
					transOutputStream.write("<"+attr_name+ " DATATYPE=\""+attr_typeName+"\""+" JAVATYPE=\""+colType+"\">");
					
					if(objArr[i] != null){
						// Date attributes are parsed from the value's text by DateUtil and printed
						// with the column date pattern.
						java.util.Date date = DateUtil.getDate(objArr[i].toString());
						
						Timestamp timeStamp = new Timestamp(date.getTime());
						transOutputStream.write(getColumnDateFormat().format(timeStamp).toString());
						
					}
					transOutputStream.write("</"+attr_name+">");

					break;
				}
				
				case Types.CLOB :{
					
					transOutputStream.write("<"+attr_name+ " DATATYPE=\""+attr_typeName+"\""+" JAVATYPE=\""+colType+"\">");
					handleUDTCLOB(objArr[i], transOutputStream);
					transOutputStream.write("</"+attr_name+">");
					
					 
					break;
				}
				case Types.BLOB :{
					transOutputStream.write("<"+attr_name+ " DATATYPE=\""+attr_typeName+"\""+" JAVATYPE=\""+colType+"\">");
					handleUDTBLOB(objArr[i], transOutputStream);
					transOutputStream.write("</"+attr_name+">");
					break;
				}
				case -2:{ // RAW
					transOutputStream.write("<"+attr_name +" DATATYPE=\"" +attr_typeName +"\""+" JAVATYPE=\""+"RAW" +"\">");
					handleUDTRAW(objArr[i], transOutputStream);
					transOutputStream.write("</"+attr_name+">");
					break;
				}
				// Scalar values are XML-escaped through CopyTableDataToFileDAOImpl.escapeXml; a
				// null value gives an empty element.
				default:{
					
					transOutputStream.write("<"+attr_name+ " DATATYPE=\""+attr_typeName+"\""+" JAVATYPE=\""+colType+"\">"+
											(objArr[i] != null ? CopyTableDataToFileDAOImpl.escapeXml(objArr[i].toString()) : "")+"</"+attr_name+">"); 
				
				}
				
				}
			}
		}
	}
	
	
	/**
	 * Writes each element of an array as an element. Only STRUCT and CHAR elements produce output,
	 * so elements of other Oracle datum types are skipped.
	 */
	public void handleArray(Connection con,String type_Name, ARRAY javaArray,ArchiveOutputStream transOutputStream ) throws Exception {
		
		Struct structObj;
		String attr_Name	= null;
		
		if(javaArray != null){
			
			Datum[] datum = null;	
			 attr_Name	= null;
			 javaArray.getDescriptor();
			 datum = javaArray.getOracleArray();
			 String objName = null;
			 String strObj = null;
			 CHAR chrValue = null;
			 for(int i = 0;i<datum.length;i++){
				 Object object = datum[i];
				 if(object instanceof STRUCT){
					 structObj = (Struct)datum[i];
					 attr_Name = structObj.getSQLTypeName();
					 objName = structObj.getClass().getName();
					 
					 transOutputStream.write("<"+attr_Name+ " DATATYPE=\""+attr_Name+"\""+" JAVATYPE= \""+objName+"\">");
					 handleStruct(con, attr_Name, structObj,null, transOutputStream);
					 transOutputStream.write("</"+attr_Name+">");
				 }
				 // The element name is the element's class name, such as oracle.sql.CHAR, and the
				 // text is written without escaping.
				 if(object instanceof CHAR){
					 strObj = object.toString();
					  objName = "java.lang.String";
					  attr_Name = object.getClass().getName();
					  
					  transOutputStream.write("<"+attr_Name+ " DATATYPE=\""+attr_Name+"\""+" JAVATYPE= \""+objName+"\">"+strObj+"</"+attr_Name+">");
				 }
			 }
		}
	}
	
	/**
	 * Copies the CLOB text in 1024-character chunks; a null attribute writes nothing.
	 */
	public void handleUDTCLOB(Object clobObj, ArchiveOutputStream transOutputStream) throws Exception {
		Clob clobData = null;
		
		 		 clobData = (Clob)clobObj;
		 if(clobData != null){
				 BufferedReader reader = new BufferedReader(clobData.getCharacterStream ());
				 char[] charBytes = new char[1024];
				 int count = 0;
				 while ((count = reader.read(charBytes)) != -1) {
					 transOutputStream.write(new String(charBytes, 0, count));
				 }
			 }
	}
	
	public void handleUDTBLOB(Object blobObj, ArchiveOutputStream transOutputStream) throws Exception {
		Blob blobData = null;
		
		blobData = (Blob)blobObj;
		
		 	if (blobData != null ) {
			    BufferedInputStream is=new BufferedInputStream(blobData.getBinaryStream());
			    int chars = 0;
			    // Each byte is cast to a char, so byte 0xC3 becomes the character U+00C3 before
			    // the stream encodes the text.
			    while ((chars = is.read()) != -1) {
			    	transOutputStream.write("" + (char)chars);
			    }
			 }
	}
	/**
	 * A null attribute writes nothing; otherwise the value is wrapped in RAW and written as its
	 * string value.
	 */
	public void handleUDTRAW(Object obj, ArchiveOutputStream transoutputStream) throws Exception {
		if(obj != null){
			RAW rawData = new RAW(obj);
			transoutputStream.write(rawData.stringValue());
		}
	}
	/**
	 * Fetched lazily from the bean factory without a platform id, unlike the lookups elsewhere
	 * that pass getHomePlatformId.
	 */
	protected JobDAO getJobDao() {
		if(jobDao == null) {
			jobDao = (JobDAO)AMBeanFactory.get("jobDao");
		}
		
		return jobDao;
	}

	/**
	 * Per-instance logger named after the runtime class, so subclasses log under their own name
	 * while the static logger stays on this class.
	 */
	protected transient Log log = LogFactory.getLog(getClass());

		
	/**
	 * Logs the message and also stores it against the job step through JobDAO.
	 */
	protected void logToDB( int jobStepId, String message) {
		log.info(message);
		getJobDao().insertJobStepLog(jobStepId, message);		
	}
	
	/**
	 * Calendar.add clamps to the last valid day, so day 31 plus one month into a 30-day month
	 * lands on day 30. Negative months move backwards, and the new Timestamp keeps only
	 * milliseconds.
	 */
	public Timestamp addMonthsToTimestamp(Timestamp timestamp, int months ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		cal.add(Calendar.MONTH, months);
		return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Same month arithmetic, returning a java.util.Date that the DATE branch formats with the
	 * column date pattern.
	 */
	private Date addMonthsToDate(Date date, int months ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, months);
		return new Date(cal.getTimeInMillis());
	}
	
	/**
	 * Shares the formatter with the column getters; the quoted '000' pads milliseconds to six
	 * digits as literal text.
	 */
	private SimpleDateFormat getTimestampFormat(){
		if(simpleDateFormatForDB==null){
			simpleDateFormatForDB =new SimpleDateFormat(); 
		}
		simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS'000'");
		return simpleDateFormatForDB;
	}
	
	
	/**
	 * Returns one count per derived column: the select is split on the derived column marker, and
	 * each piece is split on the quoted separator. For "SELECT a||'#@%'||b
	 * ###DERIVED_COLUMN_SEPARATOR### c FROM t" the counts are 2 and 1, followed by ten 1s so
	 * lookups for a few extra columns still get 1. Returns null when the separator is null or is
	 * first found before index 2; callers then use 1.
	 */
	public List<Integer> getConcatenatedColumnCount(String sqlStmt,String columnSeparator) {
		List<Integer> concatenatedColumnList = new ArrayList<Integer>();
		if(columnSeparator!=null && sqlStmt.indexOf(columnSeparator)>1) {	
			try{
				String columnArray[] = sqlStmt.split("###DERIVED_COLUMN_SEPARATOR###");

			for (int i = 0; i < columnArray.length; i++) {
				String derivedColumnArray[] = columnArray[i].split(Pattern.quote(columnSeparator));
				concatenatedColumnList.add(derivedColumnArray.length);
			}
			for(int i = 0;i<10;i++) {
				concatenatedColumnList.add(1);	
			}
			
			
		} catch(Throwable t) {
				t.printStackTrace();
				log.error("Error in getConcatenatedColumnCount",t);
			}
			
			return concatenatedColumnList;
	}
		return null;	
}	

	/**
	 * Writes into the caller's stream with XML tags and no retention schedule or meta table id.
	 * Because fileOs is non-null, the private copy leaves the stream open for the caller to close.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName,ArchiveOutputStream transOutputStream,String schemaName,String tableName, String fileNamePart,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes,String selectStmt, int jobId ,String fetchSizeValue,int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, DefinitionBean definitionBean) throws  Exception {
		copyTableDataToXMLFile(pathName,transOutputStream,schemaName,tableName,fileNamePart,"<TABLE NAME=","</TABLE>",
				"<COLUMN NAME=",null,"</COLUMN>","<ROW>","</ROW>","<ROWS>","</ROWS>",
				"<NESTED_COLUMNS>","</NESTED_COLUMNS>",maxFileSize,useSeparateFileForLargeDataTypes,selectStmt,jobId,
				fetchSizeValue,productFamilyVersionId,"<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, false, definitionBean,null, 0);
	}

	/**
	 * Chooses XML tags when outputFileFormat is set to anything but BCP. Otherwise it uses the
	 * static prefix, separators and suffix, with the row separator as the row start and an empty
	 * row end.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName,String schemaName,String tableName, String fileNamePart,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes,String selectStmt, int jobId ,String fetchSizeValue,int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,boolean isRefDataThread,
			DefinitionBean definitionBean,Integer retentionSchedule, int metaTableId) throws  Exception {

		PlatformDAO platformDAO  = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId() );
		platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		if(outputFileFormat!=null && !"BCP".equalsIgnoreCase(outputFileFormat)){
			copyTableDataToXMLFile(pathName,null,schemaName,tableName,fileNamePart,"<TABLE NAME=","</TABLE>",
					"<COLUMN NAME=","","</COLUMN>","<ROW>","</ROW>","<ROWS>","</ROWS>",
					"<NESTED_COLUMNS>","</NESTED_COLUMNS>",maxFileSize,useSeparateFileForLargeDataTypes,selectStmt,jobId,
					fetchSizeValue,productFamilyVersionId,"<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule,  metaTableId);
		}else{
			this.copyTableDataToXMLFile(pathName,null,schemaName,tableName,fileNamePart,"<TABLE NAME=","</TABLE>",
					columnPrefix,columnSeparator,columnSuffix,rowSeparator,"","<ROWS>","</ROWS>",
					"<NESTED_COLUMNS>","</NESTED_COLUMNS>",maxFileSize,useSeparateFileForLargeDataTypes,selectStmt,jobId,
					fetchSizeValue,productFamilyVersionId,"<REF>", "</REF>", sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule,  metaTableId);
		}
	}

	public String getOutputFileFormat() {
		return outputFileFormat;
	}

	public void setOutputFileFormat(String outputFileFormat) {
		this.outputFileFormat = outputFileFormat;
	}
	
	/**
	 * Called first by the private copy, so an invalid separator fails before any file is opened or
	 * any query runs.
	 */
	public void validateSeparators(){
		if(invalidRowSeparator || invalidColumnSeparator)
			throw new RuntimeException(invalidSeparatorMessage);
	}
	
	/**
	 * Runs the whole extraction for one table, in this order: validate separators, open the main
	 * stream, reset the column maps, write the opening tags, take derived-column counts from the
	 * select before its markers are replaced, and only then run the query.
	 */
	private void copyTableDataToXMLFile(String pathName,ArchiveOutputStream fileOs,String schemaName,String tableName,String fileNamePart,String tableSeparatorStart,String tableSeparatorEnd,
			String columnPrefix,String columnSeparator,String columnSuffix,String rowSeparatorStart,String rowSeparatorEnd,String rowsSeparatorStart,String rowsSeparatorEnd,String structSeparatorStart,String structSeparatorEnd,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes,String selectStmt, int jobId, String fetchSizeValue,int productFamilyVersionId,String refColumnTagStart, 
			String refColumnTagEnd, JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, DefinitionBean definitionBean,Integer retentionSchedule, int metaTableId) throws  Exception {
		
		validateSeparators();
		
		File dataFile = new File(pathName);
		// The default fetch size is 5000; a non-numeric value throws NumberFormatException.
		int fetchSize = 5000;
		if (fetchSizeValue != null && fetchSizeValue.trim().length() > 0) {
			fetchSize = Integer.parseInt(fetchSizeValue);
		}
		ArchiveOutputStream transOutputStream = getOutputStream(dataFile,  fileNamePart, jobId, maxFileSize, pathName, fileOs, 1,  definitionBean);
		try{
	        ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
	        JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
			// Progress messages go to the first job step whose program is COPY_TO_DESTINATION, or
			// to -1 when there is none.
			List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
			int jobStepIdTemp = -1;
			for(JobStepsBean jsb : jobStepList){
				if("COPY_TO_DESTINATION".equals(jsb.getProgram().getProgramName())){
					jobStepIdTemp = jsb.getJobStepId();
					break;
				}
			}
			final int jobStepId = jobStepIdTemp;
			final boolean isBulkExtractModeEnabled = archiveMetadataDaoForSource.isBulkExtractModeEnabled();
			List<String> primaryKeyColumnstemp = null;
			final List<String> primaryKeyColumns = primaryKeyColumnstemp;
			int noOfRowsForFileTemp = 0;
	
			// The attribute must exist on the destination repository, because its value is read
			// without a null check.
			RepositoryAttributeBean repAttrBean  = definitionBean.getDestinationRepositoryAttribute(NO_ROWS_PER_XMLFILE);
			noOfRowsForFileTemp = new Integer(repAttrBean.getAttributeValue()).intValue();
	
	
			final int noOfRowsForFile = noOfRowsForFileTemp;
	
			initColumnInformation();
			// read the table data
	
			String outputFileFormatTemp = null;
			// A metadata extract always uses XML. Otherwise the destination's OUTPUT_FILE_FORMAT
			// decides, and null or BCP means delimited output.
			if (this.m_isMetadataFileType) {
				outputFileFormatTemp = "XML";//Standard XML extract in case of a metadata extract.
			}
			else {
				outputFileFormatTemp = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
			}
	
			final String outputFileFormat = outputFileFormatTemp;
	
			// Metadata files open with <TABLE NAME="EMP"> and <ROWS> on separate lines;
			// closeAndOpenNewStream repeats them for each new file.
			if (this.m_isMetadataFileType) {
				transOutputStream.write(tableSeparatorStart + "\"" + tableName + "\">");
				transOutputStream.writeNewLine();
				transOutputStream.write(rowsSeparatorStart);
				transOutputStream.writeNewLine();
			}
			
			// number of columns concatenated into each derived column
			List<Integer> concatenatedColumnCountList = getConcatenatedColumnCount(selectStmt, columnSeparator);
			// The markers are replaced by commas only after counting, so the database receives an
			// ordinary select list.
			selectStmt = selectStmt.replace("###DERIVED_COLUMN_SEPARATOR###", " , ");
			boolean isDirectory = false;
			if(dataFile.isDirectory()){
				isDirectory = true;
			}
			sourceJdbcTemplate.setFetchSize(fetchSize);
	
		ArchiveRowCallBackHandler rch = new ArchiveRowCallBackHandler() {
            ResultSetMetaData metaData = null;
            @Override
            public void processRow(ResultSet sourceDataResultSet, long i) {
                try {	
                	// metaData is taken from the first row and reused for every later row of the
                	// same query.
                	if(metaData == null) {
                		metaData = sourceDataResultSet.getMetaData();
                	}
					setColumnInformation(sourceDataResultSet.getMetaData());
					int columnCount = metaData.getColumnCount();
					// getRow is the 1-based position in the result set and drives both the
					// first-row flag and the rotation test below.
					int rowNum = sourceDataResultSet.getRow();

					// New file needs to be created if the file size exceeded the preset size
					if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
						// The stream is flagged with 1 on the first row and with 2 once its
						// current size passes maxFileSize; what the flag triggers is up to the
						// stream.
						if (rowNum == 1) {
							transOutputStream.setNewFileCreated(1);
						} else if (maxFileSize < transOutputStream.getCurrFileSize()) {
							transOutputStream.setNewFileCreated(2);
						}
					}
					

					// every noOfRowsForFile rows
					if (rowNum % noOfRowsForFile == 0) {

						// a new file is started after this row
						if (fileNamePart != null && fileNamePart.trim().length() != 0) {
							// With 1000 rows per file, rows 1000 and 2000 are written here before
							// the file is rotated, so each file ends on a multiple of 1000.
							// Ignoring prefix and suffix, a BCP row reads v1#@%v2#@%v3%#%#: the
							// separator goes between columns only, and the row separator comes
							// once at the end.
							for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
								// Only the VALLAZA_RETENTION_DATE column receives the
								// retention schedule; every other column is passed null.
								if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
											structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
											maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean,
											retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
								} else {
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
											structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
											maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, null,
											primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
								}
								if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat))
										&& columnIndex < columnCount) {
									transOutputStream.write(columnSeparator);
								}
							}
							
							if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
								transOutputStream.write(rowSeparatorStart);
							}
	
							transOutputStream.writeNewLine();
							// The same stream object is reopened on the next file name, so later
							// rows keep writing through transOutputStream.
							closeAndOpenNewStream(dataFile, fileNamePart, jobId, maxFileSize, pathName, null,
									transOutputStream, rowsSeparatorEnd, tableSeparatorEnd, rowsSeparatorStart,
									tableSeparatorStart, schemaName, tableName, definitionBean);
						}

						// new file not required, so writing to the same file
						else {
							// Without a file name part the row stays in the same file and is
							// written like any other row.
							if (m_isMetadataFileType) {
								transOutputStream.write(rowSeparatorStart);
								transOutputStream.writeNewLine();
							}
							for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
								if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
											structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
											maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean,
											retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
								} else {
									
									handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
											getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
											structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
											maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, null,
											primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
								}
								if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat))
										&& columnIndex < columnCount) {
									transOutputStream.write(columnSeparator);
								}
							}
							
							if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
								transOutputStream.write(rowSeparatorStart);
							}
	
							// In BCP mode the row end is an empty string, so this differs from the
							// ordinary row path only for XML output.
							transOutputStream.write(rowSeparatorEnd);
							transOutputStream.writeNewLine();
							

						}

						
					} else {
						// Metadata rows get <ROW> and </ROW>, with each column on its own line.
						// Non-metadata XML output writes neither, leaving the column tags to mark
						// values.
						if (m_isMetadataFileType) {
							transOutputStream.write(rowSeparatorStart);
							transOutputStream.writeNewLine();
						}
						
						for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
							if ("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))) {
								handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
										getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
										structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
										maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean,
										retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
							} else {
								handleType(pathName, tableName, sourceDataResultSet, getColumnName(columnIndex),
										getColumnType(columnIndex), columnIndex, columnPrefix, columnSeparator, columnSuffix,
										structSeparatorStart, structSeparatorEnd, transOutputStream, jobId,
										maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, null,
										primaryKeyColumns, isBulkExtractModeEnabled,concatenatedColumnCountList==null?1:concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
							}
							if(m_isMetadataFileType)
								transOutputStream.writeNewLine();
							if ((outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat))
									&& columnIndex < columnCount) {
								transOutputStream.write(columnSeparator);
							}
						}
	
						if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
							transOutputStream.write(rowSeparatorStart);
						}
						if (m_isMetadataFileType) {
							transOutputStream.write(rowSeparatorEnd);
						}
						transOutputStream.writeNewLine();
					}
					// Uses the handler's own row count; with the default interval a message naming
					// the current file goes out every 50000 rows.
					if ((getRowCount() %  notificationInterval) == 0) {
						//getting aspect bean for logger 
						((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).
							message(jobStepId, "Processed "+getRowCount()+ " Rows of "+ tableName + " in "+ transOutputStream.getFileName());
					}
                } catch(Exception ex) {
                	// Wrapping the exception in DataRetrievalFailureException, which is unchecked,
                	// lets it leave processRow and stops the query.
                	ex.printStackTrace();
                	throw new DataRetrievalFailureException(ex.getMessage(), ex);
                }
            }
		};
		// The query drives processRow once per row; the completion message reports the handler's
		// total.
		sourceJdbcTemplate.query(selectStmt,rch);
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).
			message(jobStepId, "Completed Processing "+tableName + " . Total Rows "+ rch.getRowCount());
		
			// Closing tags are written only while the stream is still open, so the last metadata
			// file ends with </ROWS> and </TABLE>.
			if (transOutputStream.isOpen()) {
				if (this.m_isMetadataFileType) {
					
					transOutputStream.write(rowsSeparatorEnd);				
					transOutputStream.writeNewLine();
					
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
				}
		      }
			}finally{
			// Only a stream opened here by getOutputStream is closed; a caller-supplied stream
			// stays open.
			if(fileOs == null && transOutputStream != null ){
				transOutputStream.close();
			}
		  }
}

	/**
	 * Set only through setFileType; true means XML tags around tables, rows and columns.
	 */
	protected boolean m_isMetadataFileType = false;
	
	/**
	 * Decides the column's framing and storage, then delegates the write. In metadata files, with
	 * valueAsElement true as the row callback passes it, the prefix grows from "<COLUMN NAME=" to
	 * "<COLUMN NAME="ENAME"><![CDATA[" and the suffix becomes "]]></COLUMN>", so a value abc is
	 * written inside one CDATA element. Large types get a separate stream when the flag asks for
	 * one; STRUCT and ARRAY always do.
	 */
	protected void handleType(
			String pathName,
			String tableName,
			final ResultSet sourceDataResultSet, String columnName, int columnType, int columnIndex, String columnPrefix,String columnSeparator,
			String columnSuffix, String structSeparatorStart, String structSeparatorEnd,
			final ArchiveOutputStream amFileOutputStream, int jobId,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes, boolean valueAsElement, DefinitionBean definitionBean, Integer retentionSchedule, List<String> primaryKeyColumns, boolean isBulKModeExtractEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate, int metaTableId) throws Exception {
		
		ArchiveOutputStream outputStreamForLargeObj = null;
		// The destination platform's metadata DAO supplies the longest value each character type
		// supports there.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",definitionBean.getDestinationPlatformId());
		
		if (this.m_isMetadataFileType) {
			columnPrefix += "\"" + columnName + "\"";
		}
		
		switch(columnType){
			case Types.VARCHAR:           
			case Types.CHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				// Only non-metadata files with a single source column can move a character value
				// out. The display size must be -1 or above the supported length, the supported
				// length must not be -9999, the flag must be set and the column must have a name.
				if(!(this.m_isMetadataFileType) && concatenatedColumnCout==1)
				{
					// columns longer than the destination supports go to a separate file
					ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
					int maxSupportedlength=archiveMetadataDAO.getMaxSupportedLengthOfDataType(rsmd.getColumnTypeName(columnIndex));
				  if(maxSupportedlength != -9999 && (rsmd.getColumnDisplaySize(columnIndex) == -1 || rsmd.getColumnDisplaySize(columnIndex) > maxSupportedlength) && useSeparateFileForLargeDataTypes && rsmd.getColumnName(columnIndex) != null && rsmd.getColumnName(columnIndex).trim().length() > 0){
						// The large-object name part is the main file name without its extension,
						// so "7_EMP_d_1.bcp" leads to "7_EMP_d_1_LOB__1.DAT" in A1.
						String largeObjectFileName =amFileOutputStream.getFileName().substring(0, amFileOutputStream.getFileName().lastIndexOf("."));
				    	outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize,"BCP",definitionBean,largeObjectFileName,columnName, metaTableId, columnIndex);
				    }
					else if (valueAsElement){
						if (this.m_isMetadataFileType) {
							columnPrefix += "><![CDATA[";
							columnSuffix = "]]>" + columnSuffix;
						}
					} else {
						if (this.m_isMetadataFileType) {
							columnPrefix += " VALUE=\"";
							columnSuffix = "\">";
						}
					}
				 } else if (valueAsElement){
					if (this.m_isMetadataFileType) {
						columnPrefix += "><![CDATA[";
						columnSuffix = "]]>" + columnSuffix;
					}
				} else {
					if (this.m_isMetadataFileType) {
						columnPrefix += " VALUE=\"";
						columnSuffix = "\">";
					}
				}
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.DATE:
			case Types.TIME:
			case Types.SMALLINT:
			case Types.BIT:
			case Types.BOOLEAN:
			default:
				if (valueAsElement){
					if (this.m_isMetadataFileType) {
						columnPrefix += "><![CDATA[";
						columnSuffix = "]]>" + columnSuffix;
					}
				} else {
					if (this.m_isMetadataFileType) {
						columnPrefix += " VALUE=\"";
						columnSuffix = "\">";
					}
				}
				break;

			case -13: // Oracle BFILE
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
				// STRUCT and ARRAY always get a separate stream because the inner handleType
				// writes them only there.
				if(useSeparateFileForLargeDataTypes || columnType == Types.STRUCT || columnType == Types.ARRAY){
					String largeObjectFileName = amFileOutputStream.getFileName().substring(0,amFileOutputStream.getFileName().lastIndexOf("."));
					outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName,tableName,jobId,maxFileSize, "BCP", definitionBean,largeObjectFileName,columnName, metaTableId, columnIndex);
				}else if (this.m_isMetadataFileType) {
					// Like the branches above, this one applies only to metadata files; inline
					// large values are wrapped in CDATA with DOCUMENT attributes there.
					columnPrefix += " DOCUMENT=\"INTERNAL\" DOCUMENT_TYPE=\"\"><![CDATA[";
					columnSuffix = "]]>" + columnSuffix;
				}                
				break;
		}
		// outputStreamForLargeObj is null unless a branch above opened it; the inner handleType
		// closes it after use.
		handleType(
				sourceDataResultSet, columnType, columnIndex, columnPrefix, columnSeparator,
				columnSuffix, structSeparatorStart, structSeparatorEnd,
				amFileOutputStream, outputStreamForLargeObj,tableName,pathName,  jobId,columnName, retentionSchedule, isBulKModeExtractEnabled,concatenatedColumnCout, sourceJdbcTemplate);
	}
	
	/**
	 * Closes the existing output stream and opens a new output stream with new dat file
	 * @param dataFile
	 * @param fileNamePart
	 * @param jobId
	 * @param maxFileSize
	 * @param pathName
	 * @param fileOs
	 * @param transOutputStream
	 * @param rowsSeparatorEnd
	 * @param tableSeparatorEnd
	 * @param rowsSeparatorStart
	 * @param tableSeparatorStart
	 * @param schemaName
	 * @param tableName
	 * @param definitionBean
	 * @throws Exception
	 */
	 public void closeAndOpenNewStream(File dataFile, String fileNamePart, int jobId,
				long maxFileSize, String pathName, ArchiveOutputStream fileOs, ArchiveOutputStream transOutputStream,
				String rowsSeparatorEnd, String tableSeparatorEnd,
				String rowsSeparatorStart, String tableSeparatorStart,
				String schemaName, String tableName, DefinitionBean definitionBean) throws Exception {
	
			 
			 	// Finishes the current file and continues on the next one in the same directory.
			 	// It writes the metadata closing tags, closes the stream, then picks a counter one
			 	// above the highest found among existing "<jobId>_<part>" files, so with _1.bcp
			 	// and _2.bcp present the next file is _3.bcp. dataFile must be the output
			 	// directory for that scan. Compression and the metadata opening tags are then
			 	// applied to the reopened stream.
			 	String outputFileFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();   
			 	String isSupportSourceStructureSelected = null;
			 	if(definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE") != null){
			 		isSupportSourceStructureSelected = definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE").getAttributeValue();	
			 	}
	        	
			if (this.m_isMetadataFileType) {
				transOutputStream.write(rowsSeparatorEnd);
				transOutputStream.writeNewLine();
				transOutputStream.write(tableSeparatorEnd);
				transOutputStream.writeNewLine();
			}
			transOutputStream.close();
			int maxFileCount = getMaxFileCount(jobId + "" + "_" + fileNamePart, dataFile); //taking the max file number of created files

			String fileName = null;
			fileName = getTransactionFileName(fileNamePart, jobId, "BCP", maxFileCount + 1);

			dataFile = new File(pathName, fileName);

			transOutputStream.open(dataFile.getAbsolutePath(), maxFileSize, maxFileCount + 1);
			
			transOutputStream.setFileContinueTags(null);
	
			if (this.isCompressFile()) {
				transOutputStream.setCompress(true);
			}

			if (this.m_isMetadataFileType) {
				transOutputStream.write(tableSeparatorStart + "\"" + tableName + "\">");
				transOutputStream.writeNewLine();
				transOutputStream.write(rowsSeparatorStart);
				transOutputStream.writeNewLine();
			}

	}
	/**
	 * Returns the main stream. For a directory, it builds the file name from fileNamePart, using
	 * the three-argument form for counter 1. It then reads COMPRESS_FILE, where null or "Y"
	 * switches compression on for both the stream and this instance. For a file path, it reuses
	 * fileOs when given; otherwise it opens a stream on that path with the counter parsed from its
	 * name and its current length, so size checks continue from there.
	 */
	public ArchiveOutputStream getOutputStream(File dataFile, String fileNamePart, int jobId, long maxFileSize, String pathName, ArchiveOutputStream fileOs, int fileCount, DefinitionBean definitionBean) throws  Exception{
		
		ArchiveOutputStream transOutputStreamTemp = null;
		boolean isDirectory = false;
		String outputFileFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();

		PlatformDAO platformDAO  = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId() );
		platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		
		if(dataFile.isDirectory()){
			isDirectory = true;
			String fileName = null;
			if ( (outputFileFormat== null) || "BCP".equalsIgnoreCase(outputFileFormat)){
				if(fileCount > 1 ){
					fileName = getTransactionFileName(fileNamePart,jobId,"BCP",fileCount);
				}else{
					fileName = getTransactionFileName(fileNamePart,jobId,"BCP");
				}
			}
			dataFile = new File( pathName, fileName);
			
			Map<String,Object> args = new HashMap<String, Object>();
			transOutputStreamTemp = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream", getHomePlatformId());
			args.put("MAXFILESIZE", maxFileSize);
			args.put("FILECOUNT", fileCount);
			transOutputStreamTemp.initializeOutputStream(dataFile.getAbsolutePath(),"TABLE",args);

			String compressFile = definitionBean.getDestinationRepositoryAttribute("COMPRESS_FILE").getAttributeValue();
			if (compressFile == null || "Y".equalsIgnoreCase(compressFile) ) {
				this.setCompressFile(true);
			}
			else {
				this.setCompressFile(false);
			}

			if(this.isCompressFile()){
				transOutputStreamTemp.setCompress(true);
			}
		}else {
	        if(fileOs == null){
	        	Map<String,Object> args = new HashMap<String, Object>();
	        	transOutputStreamTemp = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream", getHomePlatformId());
	        	args.put("MAXFILESIZE", maxFileSize);
	        	args.put("FILECOUNT", getFileCount(pathName));
	        	args.put("CURRFILESIZE", dataFile.length());
				transOutputStreamTemp.initializeOutputStream(pathName,"TABLE",args);
	        } else{
	        	transOutputStreamTemp = fileOs;
	        }
	    }
		
		
		return transOutputStreamTemp;
	}
	
	/**
	 * Returns the highest file counter among the files in the given directory whose names contain the given part
	 * @param filePartName
	 * @param file
	 * @return
	 */
	public int getMaxFileCount(String filePartName,File file){
		// Scans the names that contain the part and reads the counter between the last "_" and the
		// first ".", so "7_EMP_d_12.bcp.zip" gives 12. With no match the result is 0 and the next
		// file gets counter 1. A non-numeric counter throws NumberFormatException.
		String[] fileNames = file.list();
		int fileCount = 0;
		int maxFileCount = 0;
		int dotIndex = 0;
				
		if ("#".contains(filePartName)) {
			filePartName = filePartName.substring(0, filePartName.indexOf("#"));
		}
		
		for(String str : fileNames){
			
			if(str.contains(filePartName)){
				if(!(str.indexOf("_") == -1)){
				
				if(!(str.lastIndexOf(".") == -1)){
					dotIndex = str.indexOf(".");
				}
				
				String temp = str.substring(str.lastIndexOf("_")+1, dotIndex);
				fileCount = new Integer(temp);
				
				if(fileCount > maxFileCount){
					maxFileCount = fileCount;
					
				}
				}
			}
		}
		return maxFileCount; //returning the max file count of the created files.
	}
	
	/**
	 * Prints false, since "#".contains tests whether its argument is inside "#". It then prints
	 * the name without its first two characters, "15\onetow".
	 */
	public static void main(String[] args) {
		String test = "abc#xyz";
		
		if("#".contains(test)){
			
			System.out.println("true");	
		}else{
			System.out.println("false");
		}
		String fileName = "./15\\onetow";
		
		fileName = fileName.substring(2, fileName.length());
		
		System.out.println(fileName);
	}
	 /**
	  * Deletes depth-first: files directly, subdirectories by recursion, then the directory
	  * itself. The result is that final delete, so an already empty directory, removed by the
	  * first delete, reports false.
	  */
	 public boolean deleteDirWithSubdir(File dir) {
	        if (dir.isDirectory()) {            
	            if(dir.list().length == 0){
	            dir.delete();
	            }else{
	            String files[] = dir.list();
	            for (String temp : files) {
	                File fileDelete = new File(dir, temp);
	                if (fileDelete.isDirectory()) {
	                    deleteDirWithSubdir(fileDelete);
	                } else {
	                    fileDelete.delete();	                  
	                }
	                
	            }
	        }        
	        }
	        return (dir.delete());
	}    
	    

}
