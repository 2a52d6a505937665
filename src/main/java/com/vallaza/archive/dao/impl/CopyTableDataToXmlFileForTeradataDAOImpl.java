/*
 * Exports one source table to archive files on a Teradata source. The entry method first settles
 * the output format and storage type. Formats other than BCP go to the parent class. BCP output
 * goes one of two ways. With TPT enabled and a select that contains the column separator, a tbuild
 * script is filled from a template, run as an external process, and its output is optionally
 * zipped. Otherwise rows stream from a FastExport JDBC connection through a row callback into an
 * ArchiveOutputStream. The calls share the inherited format fields, and the static flags are read
 * once from system properties when the class loads.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads and overwrites the inherited fields fileType, storageType and outputFileFormat, so the
 * format chosen by one call stays on the instance for the next call.
 */
public class CopyTableDataToXmlFileForTeradataDAOImpl extends CopyTableDataToXmlFileDAOImpl {
	/**
	 * Source repository attribute key that is read twice: for the &SESSION value in the TPT script
	 * and for the SESSIONS parameter in the FastExport JDBC URL.
	 */
	private static final String MAX_PARALLEL_SESSIONS = "MAX_PARALLEL_SESSIONS";
	private static final String NEW_LINE = "\n";
	private static final String REP_DIRECTORY ="REP_DIRECTORY";
	/**
	 * Name of the archive written by processOutputFile, for example 42_ORDERS_1.BCP.ZIP for jobId
	 * 42 and fileNamePart ORDERS_1.
	 */
	final static String BCP_ZIP_FILE = ".BCP.ZIP";
	/**
	 * Suffix of the file TPT writes and of the entry name inside the zip, for example
	 * 42_ORDERS_1.bcp.
	 */
	final static String BCP_FILE = ".bcp";
	
	@Override
	public void copyTableDataToXMLFile(String pathName, String schemaName,
			String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,
			boolean isRefDataThread, DefinitionBean definitionBean, Integer retentionSchedule) throws Exception {

		// Platform details of the destination are used only to detect the EXTERNAL_STORAGE
		// platform name below.
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		
		// Setting output file format from destination repository attribute "OUTPUT_FILE_FORMAT" if fileType is not metadata
		if (!"metadata".equalsIgnoreCase(fileType)) {
			// Metadata exports keep whatever output format is already set; every other export
			// reads the format from the destination repository on each call.
			setOutputFileFormat(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue());
		}
		
		// Check for storage type and override the default behavior
		if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) 
				&& "EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue().trim())) {
			// This override sets the format to XDB_XML, which is not BCP, so the call is always
			// sent to the parent class below.
			storageType = "EMC_XDB";
			fileType = "EMC_XDB";
			outputFileFormat = "XDB_XML";
		}

		// If output file format is other than BCP, then use super class functionality.
		if (outputFileFormat!=null && !"BCP".equalsIgnoreCase(outputFileFormat)) {
			// A null format does not reach this line; null and BCP both take the Teradata-specific
			// branch.
			super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize, useSeparateFileForLargeDataTypes,
					selectStmt, jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate, 
					refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule);
		} else {
			long currTime = System.currentTimeMillis();
			// TPT is chosen only when the select text contains the column separator and the static
			// useTPT flag is on; in all other cases the FastExport JDBC path is used.
			if (( selectStmt.contains(columnSeparator)) && useTPT) {	
				currTime = System.currentTimeMillis();
				log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
						+ " : Start Time : " + currTime);
				 // Runs under this instance's lock, so TPT exports through one DAO instance run
				 // one after another.
				 copyTableDataToFileUsingTPT( pathName,  schemaName,	 tableName, fileNamePart,	 maxFileSize,
				 useSeparateFileForLargeDataTypes,	 selectStmt,jobId, fetchSizeValue,
				 productFamilyVersionId, sourceJdbcTemplate, refDataJdbcTemplate,  isRefDataThread, definitionBean,  retentionSchedule);
				log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
						+ " : Stop Time : " + System.currentTimeMillis());
				log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
						+ " : Elapsed Time : " + String.valueOf(System.currentTimeMillis() - currTime));
			}else{
				currTime = System.currentTimeMillis();
				log.debug("Operation : copyTableDataUsingFastExport" + " " + tableName
						+ " : Start Time : " + currTime);
				// fileOs is null here, so copyTableDataUsingFastExport opens its own stream and
				// closes it at the end. The row separator is passed as rowSeparatorStart and an
				// empty string as rowSeparatorEnd, so in BCP each row ends with the row separator
				// and then a newline.
				copyTableDataUsingFastExport( pathName, null,  schemaName,  tableName, fileNamePart,  
						 "<TABLE NAME=", "</TABLE>",  columnPrefix, columnSeparator, columnSuffix, rowSeparator,
						"",  "<ROWS>",  "</ROWS>",  "<NESTED_COLUMNS>", "</NESTED_COLUMNS>",  maxFileSize,  
						 useSeparateFileForLargeDataTypes,  selectStmt,  jobId,  fetchSizeValue,
						 productFamilyVersionId, "<REF>", "</REF>",
						 sourceJdbcTemplate,  refDataJdbcTemplate,   isRefDataThread,  definitionBean,  retentionSchedule);
				log.debug("Operation : copyTableDataUsingFastExport" + " " + tableName
						+ " : Stop Time : " + System.currentTimeMillis());
				log.debug("Operation : copyTableDataUsingFastExport" + " " + tableName
						+ " : Elapsed Time : " + String.valueOf(System.currentTimeMillis() - currTime));				
			}
		}
	}
	
	/**
	 * Synchronized, so TPT runs through the same instance happen one at a time. The script is
	 * removed from the temp directory at the end, also when a step throws.
	 */
	private synchronized void copyTableDataToFileUsingTPT(String pathName, String schemaName, String tableName,
			 String fileNamePart, long maxFileSize, boolean useSeparateFileForLargeDataTypes, String selectStmt, 
			 int jobId, String fetchSizeValue, int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, 
			 JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, DefinitionBean definitionBean, 
			 Integer retentionSchedule)
			throws Exception {
		
		
		// The three steps depend on one another: the script path feeds executeScriptFile, and
		// executeScriptFile's returned .bcp path feeds processOutputFile.
		try {
		long currTime = System.currentTimeMillis();
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : createScriptFileFromTemplate : Start Time : " + currTime);
		// Writes the filled-in script to the job's temp directory as tableName_jobId;
		// clearTempLocation removes that same name in the finally block.
		File tptScriptFile = createScriptFileFromTemplate(pathName, schemaName, tableName, fileNamePart, maxFileSize,
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, 
				sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule);
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : createScriptFileFromTemplate : Stop Time : " + System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : createScriptFileFromTemplate : Elapsed Time : " + String.valueOf(System.currentTimeMillis() - currTime));
		
		currTime = System.currentTimeMillis();
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : executeScriptFile : Start Time : " + currTime);
		// Returns the .bcp path only when tbuild exits with 0 and the file exists; in any other
		// case it throws, and the remaining steps are skipped.
		String outputFile = executeScriptFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, 
				sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule,
				tptScriptFile);
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : executeScriptFile : Stop Time : " + System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : executeScriptFile : Elapsed Time : " + String.valueOf(System.currentTimeMillis() - currTime));
		
		currTime = System.currentTimeMillis();
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : processOutputFile : Start Time : " + currTime);
		// Header removal and splitting are passed as false, so only the compressTPT flag changes
		// what happens to the file.
		processOutputFile(outputFile, fileNamePart, jobId, pathName, false, compressTPT, false);
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : processOutputFile : Stop Time : " + System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT" + " " + tableName
				+ " : processOutputFile : Elapsed Time : " + String.valueOf(System.currentTimeMillis() - currTime));
		
		} finally {
		//Clear the Temp Location
		clearTempLocation(jobId, tableName);
		}
		
	}
	
	/**
	 * When compressFile is false this does nothing, and the .bcp file stays where TPT wrote it.
	 * When it is true, the file is zipped into pathName and the original is deleted.
	 */
	private void processOutputFile(String outputFile, String fileNamePart,
			int jobId, String pathName, boolean removeHeader,
			boolean compressFile, boolean splitFile) throws Exception {

		// The array always holds one name, so the loop below runs once.
		if (compressFile) {
			String[] filenames = new String[]{outputFile};
		     
	        // Create a buffer for reading the files
	        byte[] buf = new byte[1024];
	        	        
	        // The zip goes to pathName, for example pathName/42_ORDERS_1.BCP.ZIP, whatever
	        // directory the source file is in.
	        String outFilename = pathName + File.separator + jobId + "_" + fileNamePart + BCP_ZIP_FILE;
	        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
	     
	        // Compress the files
	        for (int i=0; i<filenames.length; i++) {
	        	
	            // The entry name inside the zip is built from jobId and fileNamePart, not from the
	            // source file's own name.
	            File sourceFile = new File(filenames[i]);
	            
	            FileInputStream in = new FileInputStream(sourceFile);
	        
	            // Add ZIP entry to output stream.
	            out.putNextEntry(new ZipEntry(jobId + "_"	+ fileNamePart + BCP_FILE));
	        
	            // Transfer bytes from the file to the ZIP file
	            int len;
	            // A FileInputStream returns at least one byte until end of file, where it returns
	            // -1, so the > 0 test copies the whole file.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        
	            // Complete the entry
	            out.closeEntry();
	            // The input is closed before the delete below, because an open handle can stop the
	            // delete on some platforms.
	            in.close();
	            
	            //Delete the file.
	            sourceFile.delete();
	        }
	     
	        // Complete the ZIP file
	        out.close();
		}
	}

	/**
	 * Builds the tbuild command line, runs it, and drains its output while it runs. It then
	 * decides success from the exit code and whether the expected output file exists.
	 */
	private String executeScriptFile(String pathName, String schemaName,
			String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,
			boolean isRefDataThread, DefinitionBean definitionBean, Integer retentionSchedule,
			File tptScriptFile) throws Exception {
		
		// The stage directory comes from the destination REP_DIRECTORY attribute; both the log and
		// the expected .bcp file live there.
		String stageDirLocation = definitionBean.getDestinationRepositoryAttribute(REP_DIRECTORY).getAttributeValue();
		// Log name example: table ORDERS and job 42 give ORDERS_42.log in the stage directory.
		String logFilename = stageDirLocation + File.separator + tableName + "_" + jobId + ".log";		
		// Resulting command: tbuild, then any extra options from the static tptOptions, then -f
		// and the script path.
		String command = "tbuild";
		if (tptOptions != null){
			command = command + " " + tptOptions;
		}
		
		command = command + " -f " + tptScriptFile;
		
		// The file whose existence decides success below, for example stage/42_ORDERS_1.bcp.
		String outputFileLocation = stageDirLocation + File.separator + jobId + "_" + fileNamePart + BCP_FILE;

		Runtime rt = Runtime.getRuntime();
		command=command.trim();
		
		// Runtime.exec(String) splits the command on whitespace into program and arguments; no
		// shell is involved.
		Process proc = rt.exec(command); 
		// Standard error is kept only in memory; standard output is also copied line by line into
		// the log file.
		ReaderThread errorReader = new ReaderThread(proc.getErrorStream(), null);
		// Mode "rw" creates the log file if it is absent.
		RandomAccessFile logFile = new RandomAccessFile(new File(logFilename), "rw");
		ReaderThread outReader = new ReaderThread(proc.getInputStream(), logFile);
		Thread errorThread = new Thread(errorReader);
		Thread outThread = new Thread(outReader);
		errorThread.start();
		outThread.start();

		try {
			System.out.println("BEFORE PROCESS FILE CHECK : " + outputFileLocation + " : " + (new File(outputFileLocation)).exists());
		} catch (Exception e) {
			System.out.println("BEFORE Process File Not Found : " + outputFileLocation);
		}
		
		// Both streams are drained on their own threads while waitFor blocks. Otherwise the
		// process could stall once an OS pipe buffer fills.
		Integer exitValue = proc.waitFor();
		// The joins make sure both readers have finished before their line lists are read below.
		errorThread.join();
		outThread.join();
		logFile.close();
		
		try {
			System.out.println("AFTER PROCESS EXIT VALUE : " + outputFileLocation + " : " + exitValue);
			System.out.println("AFTER PROCESS FILE CHECK : " + outputFileLocation + " : " + (new File(outputFileLocation)).exists());
		} catch (Exception e) {
			System.out.println("AFTER Process File Not Found");
		}

		List<String> output = outReader.getOutput();
		StringBuffer buff = new StringBuffer();
		// Example: exit code 0 with no .bcp file still counts as failure, and the message then
		// ends with "Output file found: false".
		boolean foundFile = (new File(outputFileLocation)).exists();
		
		if (exitValue==0 && foundFile){
			return outputFileLocation;
		}else{
			// The error text prefers standard error and falls back to standard output when
			// standard error gave no lines.
			output = errorReader.getOutput();
			if (output == null || output.size() == 0){
				output = outReader.getOutput();
			}
			for (String out : output) {
				buff.append(out).append(NEW_LINE);
			}
			log.debug(buff.toString());
			throw new Exception("The Teradata Parallel Transporter utility returned an error for table " + tableName + ". Exit Code: " + exitValue + ". Details: " + buff.toString() + ". Output file found: " + foundFile);
		}
	}
	
	/**
	 * Reads the template text, replaces each placeholder in turn, and writes the result into the
	 * job's temp directory. It returns that file for executeScriptFile.
	 */
	private File createScriptFileFromTemplate(String pathName, String schemaName,
			String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId, 
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, 
			boolean isRefDataThread, DefinitionBean definitionBean, Integer retentionSchedule) throws Exception{
		
		// The default template path is mainPath/file_archive/TptExtractTemplate.txt; a non-null
		// system property set on the next line replaces it.
		String templateScriptPath = new StringBuffer(AMBeanFactory.mainPath).append(File.separatorChar).append("file_archive").append(File.separatorChar).append("TptExtractTemplate.txt").toString();
		
		if (System.getProperty("informia.TeradataScriptTemplatePath") != null) {
			templateScriptPath = System.getProperty("informia.TeradataScriptTemplatePath");
		}
		
		// Lines are joined again with the platform line separator, so the template's own line
		// endings are normalised.
		BufferedReader reader = new BufferedReader(new FileReader(templateScriptPath));
		String line = null;
		StringBuffer matchingString = new StringBuffer();
		String ls = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			matchingString.append(line).append(ls);
		}
		reader.close();

		// Replacements run one after another over the whole text, so a substituted value that
		// contains a later placeholder name is replaced as well.
		matchingString = replacePattern("&JOB_ID", matchingString, String.valueOf(jobId));
		matchingString = replacePattern("&TABLE_NAME", matchingString, tableName);
		// The select is rewritten into a single OUT_VALUE column that already ends with the row
		// separator; see formattedSelectWithEscapeChars.
		matchingString = replacePattern("&SELECT_STMT", matchingString, formattedSelectWithEscapeChars(selectStmt, definitionBean, rowSeparator, columnSeparator));
		matchingString = replacePattern("&DIR_PATH", matchingString, pathName);
		// This file name matches the one executeScriptFile checks for, but the directory comes
		// from pathName here and from the stage directory there.
		matchingString = replacePattern("&FILE_NAME", matchingString, jobId + "_" + fileNamePart + BCP_FILE);
		
		// With no MAX_PARALLEL_SESSIONS attribute on the source repository, the script gets one
		// session.
		if (definitionBean.getSourceRepositoryAttribute(MAX_PARALLEL_SESSIONS) != null){
			matchingString = replacePattern("&SESSION", matchingString, definitionBean.getSourceRepositoryAttribute(MAX_PARALLEL_SESSIONS).getAttributeValue());
		}else{
			matchingString = replacePattern("&SESSION", matchingString, "1");
		}
		
		String password = definitionBean.getSourceRepositoryAttribute("APPS_PASSWORD").getAttributeValue();
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor", definitionBean.getSourcePlatformId());
		// The stored password is decrypted with the source platform's Encryptor before it is put
		// into the script text.
		password = encryptor.decrypt(password);
		
		matchingString = replacePattern("&PASSWORD", matchingString, password);
		matchingString = replacePattern("&USER_NAME", matchingString, definitionBean.getSourceRepositoryAttribute("APPS_LOGIN").getAttributeValue());
		matchingString = replacePattern("&TDPID", matchingString, definitionBean.getSourceRepositoryAttribute("HOST").getAttributeValue());
		
		String tempDirAbsolutePath = getTempLocation(jobId);
		// Example: table ORDERS and job 42 give tmp/tpt_42/ORDERS_42 under mainPath, with no
		// extension.
		File scriptFileForTable = new File(tempDirAbsolutePath + File.separatorChar + tableName + "_" + jobId);
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFileForTable));
		bw.write(matchingString.toString());
		bw.close();
		
		return scriptFileForTable;
	}
	
	
	/**
	 * Expects upper-case SELECT and FROM. Everything between the first SELECT and the last FROM
	 * becomes one concatenated expression, cast to VARCHAR(8000), trimmed, and ended with the row
	 * separator.
	 */
	private String formattedSelectWithEscapeChars(String selectStmt, DefinitionBean definitionBean, String rowSeparator, String columnSeparator) {
		// The +6 skips the six letters of SELECT. If either keyword is missing, indexOf or
		// lastIndexOf gives -1 and substring throws.
		String tempSelect = selectStmt.substring(selectStmt.indexOf("SELECT") + 6, selectStmt.lastIndexOf("FROM"));
        String fromClause = selectStmt.substring(selectStmt.lastIndexOf("FROM"), selectStmt.length());

        // Trace with row separator "~": "SELECT A||B FROM T" gives tempSelect " A||B " and
        // fromClause "FROM T", so the result is SELECT TRIM(CAST(  A||B ||'~' AS VARCHAR(8000)))
        // "OUT_VALUE" FROM T.
        String selectStmtLocal = "SELECT TRIM(CAST( " + tempSelect + "||'" + rowSeparator + "' AS VARCHAR(8000))) \"OUT_VALUE\" " + fromClause;
        // Every single quote is doubled, including the ones just added around the row separator,
        // so the traced example becomes ||''~''.
        return selectStmtLocal.replaceAll("'", "''");
	}
	
	/**
	 * Returns a new buffer with every match replaced and leaves the input buffer as it was. With
	 * no match, the result is an unchanged copy.
	 */
	private StringBuffer replacePattern(String replacementPattern, StringBuffer matchingString, String replaceValue) {
		
		// The placeholder is compiled as a regular expression; & and capital letters have no
		// special meaning there, so it matches literally.
		Pattern p = Pattern.compile(replacementPattern); 
		Matcher m = p.matcher(matchingString); // get a matcher object
		StringBuffer sb = new StringBuffer();
		boolean result = m.find();
		while(result) {
		   // quoteReplacement makes $ and \ in the value literal, which matters for passwords and
		   // SQL text.
		   m.appendReplacement(sb, Matcher.quoteReplacement(replaceValue));
		   result = m.find();
		}

		m.appendTail(sb); 
		return sb;
	}
	
	/**
	 * Example: jobId 42 gives mainPath/tmp/tpt_42 as an absolute path. The directory is created
	 * when missing, even when the caller only wants to clean it up.
	 */
	private static String getTempLocation(int jobId) {

		StringBuffer resourcePath = new StringBuffer(AMBeanFactory.mainPath).append(File.separatorChar).append("tmp").append(File.separatorChar).append("tpt").append("_").append(jobId);

		File tempFile = new File(resourcePath.toString());
		boolean exists = tempFile.exists();

		// The result of mkdirs is not checked; a failure shows up later when the script file is
		// written.
		if (!exists) {
			tempFile.mkdirs();
		}

		return tempFile.getAbsolutePath();
	}
	
	/**
	 * Skipped entirely when the DELETE_TEMP_DIR system property is exactly "N", which is
	 * case-sensitive, unlike the flags in the static block.
	 */
	private static void clearTempLocation(int jobId, String tableName){
		String s = System.getProperty("DELETE_TEMP_DIR");
		if (s != null && "N".equals(s)) {
			return;
		}
		// getTempLocation recreates the directory if it was already gone, so the empty-directory
		// check below still gets a real path.
		String tempDirPath = getTempLocation(jobId) ;
		File tempScriptFile = new File(tempDirPath + File.separator + tableName + "_" + jobId);
		if (tempScriptFile.exists()){
			tempScriptFile.delete();
		}
		File tempDir = new File(tempDirPath) ;
		File[] lfiles = tempDir.listFiles();
			// The directory is removed only when empty, so script files left by other tables of
			// the same job keep it alive.
			if (lfiles == null || (lfiles !=null &&  lfiles.length ==0) ) {
			tempDir.delete();
		}
	}
	

	/**
	 * Streams the select through a FastExport connection and writes each row in the chosen format.
	 * New files start every noOfRowsForFile rows, or in XDB_XML past a size limit. Closing tags
	 * are written at the end.
	 */
	protected void copyTableDataUsingFastExport(String pathName,
			ArchiveOutputStream fileOs, String schemaName, String tableName,
			String fileNamePart, String tableSeparatorStart,
			String tableSeparatorEnd, String columnPrefix,
			String columnSeparator, String columnSuffix,
			String rowSeparatorStart, String rowSeparatorEnd,
			String rowsSeparatorStart, String rowsSeparatorEnd,
			String structSeparatorStart, String structSeparatorEnd,
			long maxFileSize, boolean useSeparateFileForLargeDataTypes,
			String selectStmt, int jobId, String fetchSizeValue,
			int productFamilyVersionId, String refColumnTagStart,
			String refColumnTagEnd, JdbcTemplate sourceJdbcTemplate,
			JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread,
			DefinitionBean definitionBean, Integer retentionSchedule)
			throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO");
		JdbcTemplate teradataFastExportJdbcTemplate = null;
		
		int fileNameCounter=1;
		// In XDB_XML the retention-date column is closed with this text instead of a closing tag
		// named after the column.
		String retentionColumnEnd = "</dds:date>\n    </dds:retention>  ";
		File dataFile = new File(pathName);
		
		// Defaults to 5000 rows per fetch. A non-blank value that is not a number throws
		// NumberFormatException before anything is opened.
		int fetchSize =5000;
		if(fetchSizeValue != null && fetchSizeValue.trim().length()>0){
			fetchSize=Integer.parseInt(fetchSizeValue);			
		}

		// Opened before the try block, with part number 1; if it throws, the finally block below
		// never runs.
		ArchiveOutputStream transOutputStream =
				getOutputStream(dataFile, fileNamePart, jobId,
						maxFileSize, pathName, fileOs, 1, definitionBean);
		
		
		try {
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
			PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
			
			ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
			final JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
			// Progress messages are tagged with the job step whose program is COPY_TO_DESTINATION;
			// the first match wins, and the value stays -1 if none is found.
			List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
			int jobStepIdTemp = -1;
			for (JobStepsBean jsb : jobStepList) {
				if ("COPY_TO_DESTINATION".equals(jsb.getProgram().getProgramName())) {
					jobStepIdTemp = jsb.getJobStepId();
					break;
				}
			}
			final int jobStepId = jobStepIdTemp;
			boolean isBulkExtractModeEnabled = archiveMetadataDaoForSource.isBulkExtractModeEnabled();
			
			List<String> primaryKeyColumnsTemp = null;
			// Primary key columns are loaded only for external storage in XDB_XML; in every other
			// case handleType gets null.
			if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())  && "EMC_XDB".equalsIgnoreCase(fileType) ) {
				primaryKeyColumnsTemp = archiveMetadataDAO.getPrimaryKeyColumns(jobId, tableName,productFamilyVersionId);
			}
			final List<String> primaryKeyColumns = primaryKeyColumnsTemp;
			
			Map<String, String> repAttrNameValue = new HashMap<String, String>();
			int noOfRowsForFileTemp = 0;
			// Rows per file come from the container repository for external storage outside
			// XDB_XML, and from the destination repository for other platforms. XDB_XML leaves the
			// value at 0.
			if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) {
				if (!"EMC_XDB".equalsIgnoreCase(fileType)) {
					String flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
					DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
					repAttrNameValue = dataRepDAO.getRepositoryAttributeNameValue(new Integer(flat_File_RepId));
					noOfRowsForFileTemp = new Integer(repAttrNameValue.get("NO_ROWS_PER_XMLFILE"));
				}
			} else {
				DataRepositoryDAO datarepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO",
						getHomePlatformId());
				RepositoryAttributeBean repAttrBean = 
				definitionBean.getDestinationRepositoryAttribute("NO_ROWS_PER_XMLFILE");
				noOfRowsForFileTemp = new Integer(repAttrBean.getAttributeValue());
			}
			// The value is never used as a divisor in XDB_XML, because the XDB_XML test comes
			// first in the && of the rollover check. A value of 0 in another format would throw
			// ArithmeticException inside the callback.
			final int noOfRowsForFile = noOfRowsForFileTemp;
			
			 initColumnInformation();			 
			 //read rra to get the output format
			 String outputFileFormatTemp = null;
			 // This local format shadows the inherited field inside this method and the callback;
			 // metadata maps to XML, and the XDB file type maps to XDB_XML.
			 if ("metadata".equalsIgnoreCase(fileType)) {
					outputFileFormatTemp = "XML";
			 } else if ("EMC_XDB".equalsIgnoreCase(fileType)) {
					outputFileFormatTemp = "XDB_XML";
			 } else {
					outputFileFormatTemp = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
			 }
			 final String outputFileFormat = outputFileFormatTemp;
			 
			 if ("XML".equalsIgnoreCase(outputFileFormat)) {	
					
				// With the tags passed from copyTableDataToXMLFile and table ORDERS, this writes
				// <TABLE NAME="ORDERS"> and then <ROWS>. BCP output gets no header.
				transOutputStream.write(tableSeparatorStart + "\"" + tableName + "\">");
				transOutputStream.writeNewLine();
				transOutputStream.write(rowsSeparatorStart);
				transOutputStream.writeNewLine();
			 } else if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
					 
				// XDB_XML opens the table element with the stream's namespace text in place of the
				// quoted table name.
				transOutputStream.write(tableSeparatorStart + transOutputStream.getNamespace() + ">");
				transOutputStream.writeNewLine();
			 }
			
						 			
			// The counts are taken while the derived-column marker is still in the select; the
			// next line then turns each marker into a plain comma.
			final List<Integer> concatenatedColumnCountList = getConcatenatedColumnCount(selectStmt, columnSeparator);
			selectStmt=selectStmt.replace("###DERIVED_COLUMN_SEPARATOR###", " , ");
			
			/**
			 * check if output file name is directory
			 */
			boolean isDirectory = false;
			// Only a directory target gets the extra TRANSACTION_DATA and XML_ARCHIVE closing tags
			// at the end.
			if (dataFile.isDirectory()) {
					isDirectory = true;
			}
			
			ArchiveRowCallBackHandler rch = new ArchiveRowCallBackHandler() {
				@Override
				public void processRow(ResultSet sourceDataResultSet , long i) {
					try {
						ResultSetMetaData metaData = sourceDataResultSet
								.getMetaData();
						// Column names and types are refreshed from the metadata on every row
						// before getColumnName and getColumnType are used.
						setColumnInformation(sourceDataResultSet.getMetaData());
						int columnCount = metaData.getColumnCount();
						// getRow is 1-based, which both the first-row check and the rollover
						// modulo depend on.
						int rowNum = sourceDataResultSet.getRow();
						if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
							// In BCP, the first row marks the stream with flag 1. Any later row
							// marks it with flag 2 once the current file is already larger than
							// maxFileSize.
							if (rowNum == 1) {
								transOutputStream.setNewFileCreated(1);
							} else if (maxFileSize < transOutputStream
									.getCurrFileSize()) {
								transOutputStream.setNewFileCreated(2);
							}

						}
						boolean closeAndOpen = false;
						// In formats other than XDB_XML, every row whose 1-based ResultSet row
						// number is a multiple of noOfRowsForFile ends a file after that row is
						// written. With 1000, that is rows 1000, 2000 and so on. The stream is
						// rolled over through closeAndOpenNewStream, which in XML first writes the
						// closing rows, table and archive tags. With a blank fileNamePart the row
						// is written with no rollover.
						if( !("XDB_XML".equalsIgnoreCase(outputFileFormat)) && rowNum % noOfRowsForFile == 0){
							if (fileNamePart != null && fileNamePart.trim().length() != 0) {
								if("XML".equalsIgnoreCase(outputFileFormat) || "XDB_XML".equalsIgnoreCase(outputFileFormat) ){
									transOutputStream.write( rowSeparatorStart);
									if (!("XDB_XML".equalsIgnoreCase(outputFileFormat))){
										transOutputStream.writeNewLine();
									}
								}
								// Example for three BCP columns: v1, separator, v2, separator, v3.
								// A separator follows every column except the last.
								for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
									//adding condition for adding data retention info in XDB XML for retentiondate unique element
									if(("VALLAZA_RETENTION_DATE").equals(getColumnName(columnIndex))){
										handleType(pathName, tableName, sourceDataResultSet,
												getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
												columnIndex, columnPrefix, columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
														: columnSuffix, structSeparatorStart, 
														structSeparatorEnd, transOutputStream, jobId,
												maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
									}else{
										handleType(pathName, tableName, sourceDataResultSet,
												getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
												columnIndex, columnPrefix, columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"+getColumnName(columnIndex)+">"
														: columnSuffix, structSeparatorStart, structSeparatorEnd,
												transOutputStream, jobId, maxFileSize,
												useSeparateFileForLargeDataTypes, true, definitionBean, null, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
									}
									// In this branch XML puts each column on its own line, while
									// XDB_XML columns follow one another with no newline.
									if ("XML".equalsIgnoreCase(outputFileFormat)){
										transOutputStream.writeNewLine();
									}
									if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
										if (columnIndex < columnCount) {
											transOutputStream.write(columnSeparator);
										}
									}
									
								}
								if ("XML".equalsIgnoreCase(outputFileFormat)||"XDB_XML".equalsIgnoreCase(outputFileFormat)){
									if ("XDB_XML".equalsIgnoreCase(outputFileFormat)){
										transOutputStream.writeNewLine();
									}
									transOutputStream.write( rowSeparatorEnd);
								}
								// In BCP the row separator passed in as rowSeparatorStart is
								// written after the last column.
								if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write( rowSeparatorStart);
								}
								if (!("XDB_XML".equalsIgnoreCase(outputFileFormat))){
									transOutputStream.writeNewLine();
								}
								if ("XDB_XML".equalsIgnoreCase(outputFileFormat)){
									transOutputStream.write(tableSeparatorEnd);
									transOutputStream.writeNewLine();
								}else{
									// Rollover happens after the row and its newline are written,
									// so the row that triggers it is the last one in the old file.
									closeAndOpenNewStream(dataFile, fileNamePart, jobId, maxFileSize,
											pathName, null, transOutputStream, 
											rowsSeparatorEnd, tableSeparatorEnd, rowsSeparatorStart,
											tableSeparatorStart, schemaName, tableName, definitionBean);
								}
							}else{
								if("XML".equalsIgnoreCase(outputFileFormat) || "XDB_XML".equalsIgnoreCase(outputFileFormat) ){
									transOutputStream.write( rowSeparatorStart);
									if (!("XDB_XML".equalsIgnoreCase(outputFileFormat))){
										transOutputStream.writeNewLine();
									}
								}
								// Unlike the other two branches, XDB_XML here also gets a newline
								// after each column.
								for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
									//adding condition for adding data retention info in XDB XML for retentiondate unique element
									if(("VALLAZA_RETENTION_DATE").equals(getColumnName(columnIndex))){
										handleType(pathName, tableName, sourceDataResultSet,
												getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
												columnIndex, columnPrefix, columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
														: columnSuffix, structSeparatorStart, 
														structSeparatorEnd, transOutputStream, jobId,
												maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
									}else{
										handleType(pathName, tableName, sourceDataResultSet,
												getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
												columnIndex, columnPrefix, columnSeparator,
												"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"+getColumnName(columnIndex)+">"
														: columnSuffix, structSeparatorStart, structSeparatorEnd,
												transOutputStream, jobId, maxFileSize,
												useSeparateFileForLargeDataTypes, true, definitionBean, null, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
									}
									if ("XML".equalsIgnoreCase(outputFileFormat)||"XDB_XML".equalsIgnoreCase(outputFileFormat)){
										transOutputStream.writeNewLine();
									}
									if(outputFileFormat==null || "BCP".equalsIgnoreCase(outputFileFormat)){
										if (columnIndex < columnCount) {
											transOutputStream.write(columnSeparator);
										}
									} 
								}
								if (outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
									transOutputStream.write( rowSeparatorStart);
								}
								if("XML".equalsIgnoreCase(outputFileFormat) || "XDB_XML".equalsIgnoreCase(outputFileFormat) ){
									if("XDB_XML".equalsIgnoreCase(outputFileFormat) ){
										transOutputStream.writeNewLine();
									}
								}
								// rowSeparatorEnd is written for every format here; on the BCP
								// path it is the empty string passed by copyTableDataToXMLFile.
								transOutputStream.write( rowSeparatorEnd);
								transOutputStream.writeNewLine();
							}
							
						}else{
							if("XML".equalsIgnoreCase(outputFileFormat) || "XDB_XML".equalsIgnoreCase(outputFileFormat) ){
								transOutputStream.write( rowSeparatorStart);
								if (!("XDB_XML".equalsIgnoreCase(outputFileFormat))){
									transOutputStream.writeNewLine();
								}
							}
							for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
								//adding condition for adding data retention info in XDB XML for retentiondate unique element
								if(("VALLAZA_RETENTION_DATE").equals(getColumnName(columnIndex))){
									handleType(pathName, tableName, sourceDataResultSet,
											getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
											columnIndex, columnPrefix, columnSeparator,
											"XDB_XML".equalsIgnoreCase(outputFileFormat) ? retentionColumnEnd
													: columnSuffix, structSeparatorStart, 
													structSeparatorEnd, transOutputStream, jobId,
											maxFileSize, useSeparateFileForLargeDataTypes, true, definitionBean, retentionSchedule, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
								}else{
									handleType(pathName, tableName, sourceDataResultSet,
											getColumnName(columnIndex), getColumnType(columnIndex).intValue(),
											columnIndex, columnPrefix, columnSeparator,
											"XDB_XML".equalsIgnoreCase(outputFileFormat) ? "</"+getColumnName(columnIndex)+">"
													: columnSuffix, structSeparatorStart, structSeparatorEnd,
											transOutputStream, jobId, maxFileSize,
											useSeparateFileForLargeDataTypes, true, definitionBean, null, primaryKeyColumns, isBulkExtractModeEnabled, (concatenatedColumnCountList==null ? 1 : concatenatedColumnCountList.get(columnIndex-1)), sourceJdbcTemplate);
								}
								if ("XML".equalsIgnoreCase(outputFileFormat)){
									transOutputStream.writeNewLine();
								}
								if(outputFileFormat==null || "BCP".equalsIgnoreCase(outputFileFormat)){
									if (columnIndex < columnCount) {
										transOutputStream.write(columnSeparator);
									}
								}
								
							}
							if ( outputFileFormat == null || "BCP".equalsIgnoreCase(outputFileFormat)) {
								transOutputStream.write( rowSeparatorStart);
							}
							if ("XML".equalsIgnoreCase(outputFileFormat)||"XDB_XML".equalsIgnoreCase(outputFileFormat)){
								if ("XDB_XML".equalsIgnoreCase(outputFileFormat)){
									transOutputStream.writeNewLine();
								}
								transOutputStream.write( rowSeparatorEnd);
							}
							// Every row, whatever the format, ends with a newline after its
							// closing text.
							transOutputStream.writeNewLine();
						}
						
						if("XDB_XML".equalsIgnoreCase(outputFileFormat)){
							//We should try to generate the single file of size smaller than 2GB
							double maxFileSize = 2.0401094656E09;
							// This local maxFileSize hides the method parameter inside this block.
							// The property must hold a whole number within int range, or parsing
							// throws.
							if(System.getProperty(XDB_XML_MAX_SIZE_PROPERTY)!=null){						
								maxFileSize=Integer.parseInt(System.getProperty(XDB_XML_MAX_SIZE_PROPERTY).trim());
							}				
							// The check runs after the row is written, so a file can grow past the
							// limit by one row.
							if (transOutputStream
										.getCurrFileSize() >= maxFileSize) {
									
								
									transOutputStream.write(tableSeparatorEnd);
									transOutputStream.writeNewLine();
									
									String oldFileName = transOutputStream.getFileName();
									transOutputStream.close();											
									// The file name must have a number between its last underscore
									// and its first dot. Example: ORDERS_3.xml gives counter 3,
									// which becomes 4.
									int counter = Integer.parseInt(oldFileName.substring(oldFileName.lastIndexOf("_") + 1, oldFileName.indexOf(".")));
									counter++;											
									// Keeps everything up to the last underscore and from the last
									// dot onward, so ORDERS_3.xml becomes ORDERS_4.xml.
									String newFileName = oldFileName.substring(0,oldFileName.lastIndexOf("_") + 1) + counter + oldFileName.substring(oldFileName.lastIndexOf(".", oldFileName.length()));
									transOutputStream.setFileName(newFileName);
									// The new file gets its own XML declaration, using the JVM's
									// file.encoding, and a new table element with the namespace.
									transOutputStream.write("<?xml version=\"1.0\" encoding=\"" +System.getProperty("file.encoding")+"\"?>");
									transOutputStream.writeNewLine();
									transOutputStream.write(tableSeparatorStart + transOutputStream.getNamespace() + ">");
									transOutputStream.writeNewLine();
							}
						}
						// A progress message is logged each time the running row count is a
						// multiple of the parent class's notificationInterval.
						if (getRowCount()
								% CopyTableDataToXmlFileDAOImpl.notificationInterval == 0)
							((AMEngineLogAdvice) AMBeanFactory
									.get("amEngineLogAdvice")).message(jobStepId,
									"Processed " + getRowCount()
											+ " Rows of " + tableName + " in "
											+ transOutputStream.getFileName());
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any exception in a row is wrapped in Spring's unchecked
						// DataRetrievalFailureException. This ends the query and passes the error
						// out of the query call below.
						throw new DataRetrievalFailureException(ex.getMessage(),
								ex);
					}
				}
			};
			
			// Rows are read through a separate FastExport connection built from the source
			// repository attributes, not through sourceJdbcTemplate.
			teradataFastExportJdbcTemplate = createTerdataFastExportJDBCTemplate(definitionBean);
			teradataFastExportJdbcTemplate.setFetchSize(fetchSize);
			// The select takes no bind parameters, so an empty argument array is passed.
			teradataFastExportJdbcTemplate.query(selectStmt, new Object[]{}, rch);
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
					"Completed Processing " + tableName + " . Total Rows " + rch.getRowCount());
			
			
			// Closing tags are written only when the stream is still open after the last row.
			if (transOutputStream.isOpen()) {
				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					transOutputStream.write( rowsSeparatorEnd);
					transOutputStream.writeNewLine();
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
					//if the output file name is directory, then write metadata tag 
					if(isDirectory){
						//write metadata tag 
						transOutputStream.write("</TRANSACTION_DATA>");
						// These two tags are written only when pathName is a directory, as checked
						// before the query.
						transOutputStream.writeNewLine();
					    transOutputStream.write("</XML_ARCHIVE>");
					    transOutputStream.writeNewLine();
					}
				}else if ("XDB_XML".equalsIgnoreCase(outputFileFormat)){
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
				}
			}
			
			
		} finally {
			// A stream passed in by the caller is left open for the caller to close; only a stream
			// opened here is closed.
			if (fileOs == null && transOutputStream != null) {
				transOutputStream.close();
			}
			// The FastExport template is released even when the query fails, provided it was
			// created.
			if (teradataFastExportJdbcTemplate!=null){
				JdbcTemplateFactory.closeJdbcTemplate(teradataFastExportJdbcTemplate) ;				
			}
			}
		
	}
	
	
	/**
	 * Read once in the static block below; changing the system property later has no effect on
	 * this class.
	 */
	private static boolean useTPT;
	/**
	 * When true, processOutputFile zips the TPT output into a .BCP.ZIP archive.
	 */
	private static boolean compressTPT;
	/**
	 * Extra text placed between tbuild and -f on the command line; null adds nothing.
	 */
	private static String tptOptions;
	
	static {
		useTPT = true;
		compressTPT = false;
		tptOptions = null ;
		// TPT stays on unless the property is "N", in any case; any other value, or no value,
		// keeps it on.
		if ((System.getProperty("informia.EnableTPT") != null) && "N".equalsIgnoreCase(System.getProperty("informia.EnableTPT"))) {	
			useTPT = false;
		}

		// Compression is on only when the property is "Y", in any case.
		if ((System.getProperty("informia.EnableTPTOutputCompress") != null) && "Y".equalsIgnoreCase(System.getProperty("informia.EnableTPTOutputCompress"))) {	
			compressTPT = true;
		}
		if (System.getProperty("informia.TPTOptions")!= null){
			tptOptions = System.getProperty("informia.TPTOptions");			
		}
		
	}
	
	/**
	 * Starts from the source platform's JDBC URL and uses a non-blank JDBC_URL repository
	 * attribute instead when one exists. It adds the FastExport parameters that are not already
	 * present and builds a template from the resulting attributes.
	 */
	private JdbcTemplate createTerdataFastExportJDBCTemplate(DefinitionBean definitionBean) throws Exception {
		
		JdbcTemplate jdbcTemplate = new JdbcTemplate();
		
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getSourcePlatformId());
		
		// The platform URL is the fallback when the source repository has no usable JDBC_URL
		// attribute.
		String url = platformBean.getJdbcUrl();
		Map<String, RepositoryAttributeBean> attributeNameValues = definitionBean.getSourceRepositoryAttributes();
		
		if (attributeNameValues.containsKey("JDBC_URL") && attributeNameValues.get("JDBC_URL") != null
				&& attributeNameValues.get("JDBC_URL").getAttributeValue().trim().length() > 0) {
			url = attributeNameValues.get("JDBC_URL").getAttributeValue();
		}
		
		//Modify teradata url to add FastExport parameters
		if (!(url.contains("TYPE=FASTEXPORT") )){
			url = url + "," + "TYPE=FASTEXPORT" ;
		}
		if (!(url.contains("SPOOLMODE") )){
			url = url + "," + "SPOOLMODE=NOSPOOL" ;
		}
		// The checks are plain case-sensitive substring tests, so a URL that already names
		// SESSIONS keeps its own value.
		if (!(url.contains("SESSIONS") )){
			if (attributeNameValues.get(MAX_PARALLEL_SESSIONS)!= null && (attributeNameValues.get(MAX_PARALLEL_SESSIONS).getAttributeValue().trim().length() > 0)){
				url = url + "," + "SESSIONS=" + attributeNameValues.get(MAX_PARALLEL_SESSIONS).getAttributeValue() ;
			}
		}
		
		log.debug("Teradata URL after adding FastExportParameters : " + url);
		
		RepositoryAttributeBean urlRepAttrBean = new RepositoryAttributeBean();
		urlRepAttrBean.setAttributeName("JDBC_URL");
		urlRepAttrBean.setAttributeValue(url);
		// The adjusted URL replaces the JDBC_URL entry in the attribute map returned for the
		// source repository, and the template is then built from that map.
		attributeNameValues.put("JDBC_URL", urlRepAttrBean);
		
		List<RepositoryAttributeBean> repAttrList = new ArrayList<RepositoryAttributeBean>(attributeNameValues.values());
		// Connects with the source repository credentials selected by APPS_USERNAME.
		jdbcTemplate = JdbcTemplateFactory.createJdbcTemplateForUserType(repAttrList, 
				definitionBean.getSourcePlatformId(), "APPS_USERNAME", 1, false);
		return jdbcTemplate;
		
	}
	
	/**
	 * Drains one process stream on its own thread, so the child process never blocks writing to a
	 * full pipe.
	 */
	class ReaderThread implements Runnable {
		private BufferedReader input;
		/**
		 * Collects every line read. Read it only after the thread has been joined, because the
		 * list is filled while the thread runs.
		 */
		private List<String> output = new ArrayList<String>();
		/**
		 * When non-null, each line is also written to this file; when null, lines are kept only in
		 * memory.
		 */
		private RandomAccessFile outFile = null;

		public ReaderThread(InputStream stream, RandomAccessFile outFile) {
			input = new BufferedReader(new InputStreamReader(stream));
			this.outFile = outFile;
		}

		public List<String> getOutput() {
			return output;
		}

		@Override
		public void run() {
			try {
				// The loop ends at end of stream, which comes when the process closes it. A read
				// error also ends the loop and keeps the lines read so far.
				String tmp = input.readLine();
				while (tmp != null) {
					if (outFile != null) {
						// writeBytes writes the low byte of each character, and each line gets a
						// "\n" ending whatever the platform.
						outFile.writeBytes(tmp);
						outFile.writeBytes(NEW_LINE);
						output.add(tmp);
					} else {
						output.add(tmp);
					}
					tmp = input.readLine();
				}
			} catch (Exception e) {
			}
		}
	}
	
}
