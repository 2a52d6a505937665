/*
 * Exports one source table to a delimited data file, choosing between a Teradata Parallel
 * Transporter (tbuild) run and a JDBC FastExport read. copyTableDataToXMLFile hands any non-BCP
 * output format to the parent class. For BCP it weighs the USE_TPT attribute, the table type,
 * derived columns, restore processes and bulk-mode support to pick a path. The TPT path fills a
 * script template from the home repository, writes it to a per-job temp directory and runs tbuild
 * on it. It then reads tbuild's output for the exported row count, optionally zips the produced
 * file, and deletes the script. The FastExport path opens a FastExport JDBC connection and streams
 * each row through the inherited column handlers into an ArchiveOutputStream. Separators,
 * fileType, outputFileFormat, column information and the row counter are shared with the parent
 * class.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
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
import com.vallaza.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.Clob;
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
 * Inherited state such as fileType, outputFileFormat, rowSeparator, columnSeparator,
 * notificationInterval and log is read here as well as in the parent, so changes there affect both
 * export paths.
 */
public class CopyTableDataToBCPForTeradataDAOImpl extends CopyTableDataToBCPDAOImpl {
	/**
	 * One attribute name serves two paths: it fills &SESSION in the TPT script and the SESSIONS=
	 * URL parameter of the FastExport connection.
	 */
	private static final String MAX_PARALLEL_SESSIONS = "MAX_PARALLEL_SESSIONS";
	private static final String NEW_LINE ="\n";
	private static final String REP_DIRECTORY = "REP_DIRECTORY";
	
	/**
	 * Output names are jobId + "_" + fileNamePart + suffix; for job 42 and part ORDERS_1 these
	 * give 42_ORDERS_1.bcp and 42_ORDERS_1.bcp.zip.
	 */
	final static String BCP_ZIP_FILE = ".bcp.zip";
	final static String BCP_FILE = ".bcp";
	
	/**
	 * Used when the source repository has no TEMPLATE_SCRIPT_NAME attribute or its value is blank.
	 */
	private static final String TPT_DEFAULT_TEMPLATE_NAME="TPT_EXTRACT_SCRIPT_TEMPLATE";
	private static final String TEMPLATE_REP_ATTR_NAME = "TEMPLATE_SCRIPT_NAME";
	/**
	 * Lookup argument passed to amJdbcTemplate.queryForObject together with the home platform id;
	 * the template name is its only bind argument.
	 */
	private static final String TEMPLATE_QUERY = "XA#META_API_TEXT#SELECT";
	
	/**
	 * Extra tbuild command-line text, read once when the class loads; setting the system property
	 * later has no effect, and null means tbuild gets only -f and the job name.
	 */
	private static String tptOptions= null;
	
	static{
		if(System.getProperty("informia.TPTOptions") != null){
			tptOptions=System.getProperty("informia.TPTOptions");
		}
	}
	
	/**
	 * Placeholders in the script template; replacePattern compiles each one as a regular
	 * expression, and '&' and letters have no special regex meaning, so they match literally.
	 */
	private static final String JOB_ID_PARAM = "&JOB_ID";
	private static final String TABLE_NAME_PARAM = "&TABLE_NAME";
	private static final String SELECT_STMT_PARAM = "&SELECT_STMT";
	private static final String DIR_PATH_PARAM = "&DIR_PATH";
	private static final String SESSION_PARAM = "&SESSION";
	private static final String FILE_NAME_PARAM = "&FILE_NAME";
	private static final String PASSWORD_PARAM = "&PASSWORD";
	private static final String USER_NAME_PARAM = "&USER_NAME";
	private static final String TDPID_PARAM = "&TDPID";
	/**
	 * Read from the source repository attribute map and honoured only when the value is exactly
	 * "Y".
	 */
	private static final String COMPRESS_OUTPUT_FILE = "COMPRESS_FILE";	
	/**
	 * Source repository attribute that enables the TPT path when its value is "Y", in any case.
	 */
	private static final String USE_TPT = "USE_TPT";

	/**
	 * Routes one table export: non-BCP formats go to the parent class, while BCP output goes to
	 * tbuild or FastExport. TPT is used only when USE_TPT is "Y" and the object is not of table
	 * type "V". The process must not be a restore, the select must carry no derived-column marker,
	 * and the source must report bulk mode as supported. After either BCP path returns normally, a
	 * completion message is logged for the step.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName, String schemaName,
			String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,boolean isRefDataThread,
			DefinitionBean definitionBean,Integer retentionSchedule, int metaTableID) throws Exception {
		boolean useTPT=false;
		boolean isTPTSupported=false;
		// Finds the COPY_TO_DESTINATION step for progress messages. There is no break, so the last
		// match wins, the name match is case-insensitive, and the id stays 0 if no step matches.
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
		List<JobStepsBean> jobStepsList = jobDAO.getJobSteps(jobId);
		int jobStepId = 0;
		for(JobStepsBean jobStep:jobStepsList){
			if("COPY_TO_DESTINATION".equalsIgnoreCase(jobStep.getProgram().getProgramName())){
				jobStepId = jobStep.getJobStepId();
			}
		}
		int defnId = jobDAO.getJob(jobId).getDefinitionId();
		ArchiveDefnDAO defnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO");
		
		// The DAO for the home platform replaces the previous lookup; it serves getEntityId and
		// getProcessName below.
		defnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		
		// For the metadata file type the inherited outputFileFormat is left as it is; otherwise it
		// is refreshed from the destination's OUTPUT_FILE_FORMAT attribute.
		if(!"metadata".equalsIgnoreCase(fileType)){
			setOutputFileFormat(definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue());
		}
		// A null format counts as BCP, so only a non-null non-BCP value, such as XML, goes to the
		// parent implementation.
		if(outputFileFormat != null  && !"BCP".equalsIgnoreCase(outputFileFormat)){
			super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize, useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule, metaTableID);
		}else{
			RepositoryAttributeBean useTPTBean = definitionBean.getSourceRepositoryAttribute(USE_TPT);
			if(useTPTBean!=null && useTPTBean.getAttributeValue()!=null && "Y".equalsIgnoreCase(useTPTBean.getAttributeValue())){
				useTPT=true;
			}
			ArchiveMetadataDAO archiveMetaDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
			// Resolves the table's type code through entity, product family version and meta table
			// id, all looked up on the source platform.
			int entityId = defnDAO.getEntityId(jobId);
			int pfvId = archiveMetaDAO.getProductFamilyVersionId(entityId);
			int metaTableId = archiveMetaDAO.getMetaTableId(tableName,pfvId);
			String tableCode= archiveMetaDAO.getTableType(metaTableId);
			if("V".equalsIgnoreCase(tableCode)){
				useTPT=false;
			}
			// Bulk-mode support is queried only when TPT is still wanted; otherwise isTPTSupported
			// stays false and the JDBC path is taken.
			if(useTPT)
				isTPTSupported=archiveMetaDAO.isBulkModeSupportedForTable(tableName, schemaName,definitionBean.getSourcePlatformId(),sourceJdbcTemplate);
			long currTime = System.currentTimeMillis();
			// Derived columns are marked in the select text by this separator; their presence
			// alone disables TPT.
			if(selectStmt.contains("###DERIVED_COLUMN_SEPARATOR###")){
				//We do not support derived columns using TPT at this time
				isTPTSupported=false;
			}
			String processName = defnDAO.getProcessName(defnId);
			// A restore process clears useTPT even after the bulk-mode check, so restores always
			// use JDBC.
			if("TXN_RESTORE".equalsIgnoreCase(processName) || "JOB_RESTORE".equalsIgnoreCase(processName)){
				//Currently we don't support restore using TPT 
				useTPT=false;
			}
			if(useTPT && isTPTSupported){
				AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
				service.message(jobStepId,"Table "+schemaName+"."+tableName+" being processed using Teradata Parallel Transporter utility");
				currTime = System.currentTimeMillis();
				log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : Start Time : "+currTime);
				copyTableDataToFileUsingTPT(pathName, schemaName, tableName,
						fileNamePart, maxFileSize, useSeparateFileForLargeDataTypes,
						selectStmt, jobId, fetchSizeValue, productFamilyVersionId,
						sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread,
						definitionBean,retentionSchedule,jobStepId);
				log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : Stop Time : "+System.currentTimeMillis());
				log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : Elapsed Time : "+String.valueOf(System.currentTimeMillis() - currTime));
			}else{
				currTime = System.currentTimeMillis();	
				AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
				service.message(jobStepId,"Table "+schemaName+"."+tableName+" being processed using JDBC");
				log.debug("Operation : copyTableDataUsingFastExport "+tableName+" : Start Time : "+currTime);	
				// A null fileOs makes copyTableDataUsingFastExport open and close its own output
				// stream. The XML-style tags are written only for the metadata file type or passed
				// on to closeAndOpenNewStream.
				copyTableDataUsingFastExport(pathName, null, schemaName, tableName,
						fileNamePart, "<TABLE NAME=", "</TABLE>", columnPrefix, columnSeparator,
						columnSuffix, rowSeparator, "", "<ROWS>", "</ROWS>",
						"<NESTED_COLUMNS>","</NESTED_COLUMNS>",
						maxFileSize, useSeparateFileForLargeDataTypes, selectStmt, jobId,
						fetchSizeValue, productFamilyVersionId, "<REF>", "</REF>",
						sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule, metaTableID);
				log.debug("Operation : copyTableDataUsingFastExport "+tableName+" : Stop Time : "+System.currentTimeMillis());
				log.debug("Operation : copyTableDataUsingFastExport "+tableName+" : Elapsed Time : "+String.valueOf(System.currentTimeMillis() - currTime));
			}	 
				// Runs after either BCP path, but only when that path returns without throwing.
				AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
				service.message(jobStepId,"Completed processing "+schemaName+"."+tableName);
		}
	}
	/**
	 * Runs the TPT export in three steps: build the script, run tbuild, then optionally compress.
	 * repAttr holds the source repository's attributes by name; it feeds both template
	 * substitution and the COMPRESS_FILE switch. Script creation sits before the try, so the
	 * finally cleanup covers only the run and the post-processing.
	 */
	private void copyTableDataToFileUsingTPT(String pathName, String schemaName, String tableName, String fileNamePart, long maxFileSize, 
			boolean useSeparateFileForLargeDataTypes, String selectStmt, int jobId, String fetchSizeValue, int productFamilyVersionId, 
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate,boolean isRefDataThread,
			DefinitionBean definitionBean,Integer retentionSchedule, int jobStepId)throws Exception {
		DataRepositoryDAO dataRepDao = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		HashMap<String,String> repAttr = dataRepDao.getRepositoryAttributeNameValue(definitionBean.getSourceRepositoryId());
		long currTime = System.currentTimeMillis();
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : createScriptFileFromTemplate : Start Time : "+currTime);
		File tptScriptFile=createScriptFileFromTemplate(pathName, schemaName, tableName, fileNamePart, maxFileSize, 
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate, 
				refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule, repAttr,jobStepId);
		log.debug("Operation : copyTableDataToFileUsingTPT , Script File  "+tptScriptFile.getAbsolutePath()+" , "+tableName+" : createScriptFileFromTemplate : Stop Time : "+System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : createScriptFileFromTemplate : Elapsed Time : "+String.valueOf(System.currentTimeMillis() - currTime));
		try{
	        currTime = System.currentTimeMillis();
	        log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : executeScriptFile : Start Time : "+currTime);
		String outputFile=executeScriptFile(pathName, schemaName, tableName, fileNamePart, maxFileSize, 
				useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate, 
				refDataJdbcTemplate, isRefDataThread, definitionBean,retentionSchedule, tptScriptFile, repAttr,jobStepId);
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : executeScriptFile : Stop Time : "+System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : executeScriptFile : Elapsed Time : "+String.valueOf(System.currentTimeMillis() - currTime));
		 currTime = System.currentTimeMillis();
		 log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : processOutputFile : Start Time : "+currTime);
		 boolean compressTPT = false;
    		 // Unlike USE_TPT, this comparison is case-sensitive: "y" leaves the output
    		 // uncompressed.
    		 if(repAttr.get(COMPRESS_OUTPUT_FILE) != null && "Y".equals(repAttr.get(COMPRESS_OUTPUT_FILE))){
    			compressTPT = true;
    		 }
		// The produced file path comes from executeScriptFile; the zip, when made, is written
		// under pathName.
		processOutputFile(outputFile,fileNamePart,jobId,pathName,false,compressTPT,false,jobStepId);
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : processOutputFile : Stop Time : "+System.currentTimeMillis());
		log.debug("Operation : copyTableDataToFileUsingTPT "+tableName+" : processOutputFile : Elapsed Time : "+String.valueOf(System.currentTimeMillis() - currTime));
		}finally{
		// Removes this table's script, and the job's temp directory if it is then empty, whether
		// tbuild succeeded or threw.
		clearTempLocation(jobId, tableName);
		}
	}
	/**
	 * Only compressFile changes anything. When it is set, the tbuild output is copied into a zip
	 * with one entry and then deleted; otherwise the file stays where tbuild wrote it.
	 */
	private void processOutputFile(String outputFile, String fileNamePart, int jobId, String pathName, boolean removeHeader, boolean compressFile,boolean splitFile,int jobStepId)throws Exception {
		if(compressFile){
			AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
			service.message(jobStepId,"Compressing the output file  "+outputFile);
			String[] filenames=new String[1];
			byte[] buf = new byte[1024];
			filenames[0]=outputFile;
			// For pathName /arc, job 42 and part T_1 this is /arc/42_T_1.bcp.zip.
			String outFilename = pathName + File.separator  + jobId + "_" +  fileNamePart + BCP_ZIP_FILE;
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
			for (int i=0; i<filenames.length; i++) {
				File sourceFile = new File(filenames[i]);
				FileInputStream in = new FileInputStream(sourceFile);
				// The entry name is built from jobId and fileNamePart, not from the source file's
				// name, so unzipping yields 42_T_1.bcp for the example above.
				out.putNextEntry(new ZipEntry(jobId + "_" + fileNamePart + BCP_FILE));
				int len;
				// Copies the file in 1 KB chunks until read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();
				in.close();
				// The source is deleted only after its entry is written and closed, leaving the
				// zip as the sole output.
				sourceFile.delete();
			}
			out.close();
			}	
		
	}
	
	/**
	 * Runs tbuild on the generated script and waits for it to finish. It returns the expected
	 * output path on success, and throws with the collected output when the exit code is nonzero
	 * or the file is missing.
	 */
	private String executeScriptFile(String pathName, String schemaName, String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt, int jobId, String fetchSizeValue,
			int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, 
			DefinitionBean definitionBean, Integer retentionSchedule, File tptScriptFile, HashMap<String, String> repAttr, int jobStepId)throws Exception {
		// The stage directory comes from the destination's REP_DIRECTORY. The log and the expected
		// output both live there, while the template's &DIR_PATH is filled from pathName, so the
		// file is found only when the script writes into this directory.
		String stageDirLocation=definitionBean.getDestinationRepositoryAttribute(REP_DIRECTORY).getAttributeValue();
		// For table ORDERS and job 42 this is <stage dir>/ORDERS_42.log.
		String logFilename = stageDirLocation + File.separator + tableName + "_" + jobId + ".log";
		AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
		service.message(jobStepId,"Generating output for table "+schemaName+"."+tableName);
		String command="tbuild";
		if(tptOptions!=null)
			command=command+" "+tptOptions;
		// Gives, for example, "tbuild -f <temp dir>/ORDERS_42 ORDERS_42", with any tptOptions
		// placed between tbuild and -f; the last argument is the job name handed to tbuild.
		command=command+" -f "+tptScriptFile+" "+tableName+"_"+jobId;
                String outputFileLocation =  stageDirLocation+File.separator+jobId+"_"+fileNamePart+BCP_FILE;
        	Runtime rt = Runtime.getRuntime();
        	command = command.trim();
        	// Runtime.exec(String) splits the command on whitespace to form the argument list.
        	Process proc = rt.exec(command);
        	// Standard error is only collected in memory, while standard output is also copied to
        	// the log file. Each stream is drained on its own thread so the child process cannot
        	// stall on a full pipe.
        	ReaderThread errorReader=new ReaderThread(proc.getErrorStream(),null);
        	final RandomAccessFile logFile = new RandomAccessFile(new File(logFilename),"rw");
        	ReaderThread outReader=new ReaderThread(proc.getInputStream(),logFile);
        	Thread errorThread=new Thread(errorReader);
        	Thread outThread=new Thread(outReader);
        	errorThread.start();
        	outThread.start();
        	Integer exitValue;
        	try{
        		// Both reader threads are joined after the process exits, so their output lists
        		// are complete before they are read below.
        		exitValue=proc.waitFor();
        		errorThread.join();
        		outThread.join();
        	}finally{
        		// The log file is closed even if waitFor or join is interrupted.
        		logFile.close();
        	}
        	try{
        		// Diagnostic logging only; the decision uses the values computed after this block.
        		log.debug("AFTER PROCESS EXIT VALUE : "+outputFileLocation+" : "+exitValue);
        		log.debug("AFTER PROCESS FILE CHECK : "+outputFileLocation+" : "+new File(outputFileLocation).exists());
        	}catch(Exception e){
        		log.debug("AFTER Process File Not Found");
        	}
        	List<String> output=outReader.getOutput();
        	StringBuffer buff=new StringBuffer();
        	boolean foundFile=new File(outputFileLocation).exists();
        	// Success needs both exit code 0 and the output file present at the stage location.
        	if(exitValue==0 && foundFile){
        		String rows_processed = null;
        		if(output==null || output.size()==0)
        			output=outReader.getOutput();
        		for(String out:output){
        			// For the line "SQL_Selector: Total Rows Exported: 1200", the split gives "
        			// Total Rows Exported: 1200", trimmed into the message; if several lines
        			// match, the last one wins.
        			if(out.contains("SQL_Selector: Total Rows Exported:")){
        				String[] tempOut = out.split("SQL_Selector:");
        				if(tempOut != null && tempOut[1] != null){
        					rows_processed = tempOut[1].trim();
        				}
        			}
        		}
        		if(rows_processed != null){
        			service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
        			service.message(jobStepId,"Completed processing "+schemaName+"."+tableName+". " + rows_processed);
        		}
        		return outputFileLocation;
        	}else{
        		// Error details come from standard error, falling back to standard output when
        		// that is empty. The lines are joined with "\n" into both the debug log and the
        		// exception text.
        		output=errorReader.getOutput();
        		if(output==null || output.size()==0)
        			output=outReader.getOutput();
        		for(String out:output){
        			buff.append(out).append(NEW_LINE);
        		}
        		log.debug(buff.toString());
        		throw new Exception("The Teradata Parallel Transporter utility returned an error for table "+tableName+" Exit Code "+exitValue+". Details: "+buff.toString());
        	}
	}
	
	/**
	 * Builds the tbuild script for one table. It loads the named template, substitutes the fixed
	 * placeholders, and then substitutes every source repository attribute by name. The result is
	 * written to <temp dir>/<table>_<jobId>, the path clearTempLocation later deletes.
	 */
	private File createScriptFileFromTemplate(String pathName, String schemaName, String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt, int jobId, String fetchSizeValue,
			int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, 
			DefinitionBean definitionBean, Integer retentionSchedule,HashMap<String,String> repAttr, int jobStepId) throws Exception {
		//Final script will be created in the temp location
		String templateScriptName=repAttr.get(TEMPLATE_REP_ATTR_NAME);
		// A missing or whitespace-only template name falls back to the default template.
		if(templateScriptName==null || templateScriptName.trim().length()==0)
			templateScriptName=TPT_DEFAULT_TEMPLATE_NAME;
		StringBuffer matchingString = getScriptTemplate(templateScriptName);
		
		matchingString = replacePattern(JOB_ID_PARAM, matchingString, String.valueOf(jobId));
		matchingString = replacePattern(TABLE_NAME_PARAM, matchingString, tableName);
		String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();	
		
		// With staging enabled, the select is rewritten against the table's staging copy under the
		// STAGING_USERNAME schema instead of the source schema and table.
		if("Y".equals(useStaging)){
			ArchiveMetadataDAO archiveMetaDAO = (ArchiveMetadataDAO) AMBeanFactory.get(
					"archiveMetadataDAO", definitionBean.getSourcePlatformId());
			ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
					"archiveDefnDAO", getHomePlatformId());		
			int entityId = archiveMetaDAO.getEntityIdForArchiveJob(jobId);
			int entityTableId = 0;
			List<EntityTableBean> entityTables = archiveMetaDAO.getEntityTables(entityId);			
			// Matches the entity table by name, ignoring case; the last match wins, and the id
			// stays 0 when none matches.
			for(EntityTableBean entityTable : entityTables ){
				if(tableName.equalsIgnoreCase(entityTable.getName())){										
					entityTableId = entityTable.getId();
				}
			}	
			String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			String tableNameInStagingSchema = archiveMetaDAO.getEntityTableNameForStagingSchema(entityTableId,jobId,processName);
			matchingString = replacePattern(SELECT_STMT_PARAM, matchingString,formattedSelectWithEscapeChars(selectStmt,definitionBean,rowSeparator,columnSeparator,tableNameInStagingSchema,stagingSchemaName));
		}else{
			matchingString = replacePattern(SELECT_STMT_PARAM, matchingString,formattedSelectWithEscapeChars(selectStmt,definitionBean,rowSeparator,columnSeparator,tableName,schemaName));	
		}
		
		// Directory paths handed to the script use forward slashes.
		matchingString = replacePattern(DIR_PATH_PARAM, matchingString, escapeSpecialChars(pathName));
		// This must equal the name executeScriptFile checks for, jobId + "_" + fileNamePart +
		// ".bcp".
		matchingString = replacePattern(FILE_NAME_PARAM, matchingString, jobId+"_"+fileNamePart+BCP_FILE);
		// Without a MAX_PARALLEL_SESSIONS attribute the script gets a single session.
		if(definitionBean.getSourceRepositoryAttribute(MAX_PARALLEL_SESSIONS)!=null)
			matchingString = replacePattern(SESSION_PARAM, matchingString, definitionBean.getSourceRepositoryAttribute(MAX_PARALLEL_SESSIONS).getAttributeValue());
		else
			matchingString = replacePattern(SESSION_PARAM, matchingString, "1");
		String password=definitionBean.getSourceRepositoryAttribute("APPS_PASSWORD").getAttributeValue();
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor",definitionBean.getSourcePlatformId());
		// The stored APPS_PASSWORD is decrypted with the source platform's encryptor before it is
		// substituted.
		password = encryptor.decrypt(password);
		matchingString = replacePattern(PASSWORD_PARAM, matchingString, password);
		matchingString= replacePattern(USER_NAME_PARAM,matchingString,definitionBean.getSourceRepositoryAttribute("APPS_LOGIN").getAttributeValue());
		matchingString= replacePattern(TDPID_PARAM,matchingString,definitionBean.getSourceRepositoryAttribute("HOST").getAttributeValue());
		// Runs after the fixed placeholders, so any template text equal to a repository attribute
		// name, treated as a regex, is replaced by that attribute's value.
		for (Map.Entry<String, String> entrySet : repAttr.entrySet()) {
			matchingString = replacePattern(entrySet.getKey(), matchingString, entrySet.getValue());
        }
		
		// All tables of one job share the temp directory, and each script is named <table>_<jobId>
		// inside it.
		String tempDirAbsolutePath = getTempLocation(jobId);
		File scriptFileForTable = new File(tempDirAbsolutePath+File.separatorChar+tableName+"_"+jobId);
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFileForTable));
		bw.write(matchingString.toString());
		bw.close();
		return scriptFileForTable;
	}
	/**
	 * Example: C:\arc\out becomes C:/arc/out; paths without backslashes are returned unchanged.
	 */
	private String escapeSpecialChars(String pathName) {
		//Use forward slashes in the directory path handed to TPT
		String modifiedPath = pathName;
		if(pathName.contains("\\")){
			modifiedPath = modifiedPath.replace("\\",  "/");
		}
		return modifiedPath;
	}
	/**
	 * Loads the template text through amJdbcTemplate as a CLOB and copies it character by
	 * character. Reading stops at end of stream or at the value 65535. A null result raises an
	 * exception naming the template.
	 */
	private StringBuffer getScriptTemplate(String templateName) throws Exception{
                Object[] args={templateName};
		Clob metaAPIText = amJdbcTemplate.queryForObject(TEMPLATE_QUERY,getHomePlatformId(),args,Clob.class);
		if(metaAPIText==null)
			throw new Exception("Unrecognized template name : "+templateName);
		StringBuffer finalString =  new StringBuffer("");
        	Reader in = metaAPIText.getCharacterStream();
        	int ch;

        	try {
	            while((ch = in.read()) != -1 && ch != 65535) {
        	        finalString.append((char)ch);
	            }
        	} catch (IOException e) {
	
        	}
        	in.close();
        	return finalString;
		}
	
/**
 * Rewrites the select so that it returns one column, OUT_VALUE. The text between the first
 * "SELECT" and the last "FROM <schema>.<table quoted by StringUtil.surroundWithQuotes>" is
 * concatenated with the row separator and cast to VARCHAR(8000). The FROM clause and everything
 * after it are kept. Every single quote is then doubled. If either marker is missing, the
 * substring call throws StringIndexOutOfBoundsException.
 */
private String formattedSelectWithEscapeChars(String selectStmt,
			DefinitionBean definitionBean,String rowSeparator,String columnSeparator,String tableName,String schemaName) {
		//Format select statement for it to execute at Teradata.
		String tempSelect = selectStmt.substring(selectStmt.indexOf("SELECT")+6, selectStmt.lastIndexOf("FROM "+schemaName+"."+ StringUtil.surroundWithQuotes(tableName))); 
		String fromClause = selectStmt.substring(selectStmt.lastIndexOf("FROM "+schemaName+"."+ StringUtil.surroundWithQuotes(tableName)),selectStmt.length());
		// For select list "A"||'|'||"B" and row separator ~, this gives SELECT TRIM(CAST(
		// "A"||'|'||"B" ||'~' AS VARCHAR(8000))) "OUT_VALUE" FROM ..., before the quotes are
		// doubled.
		String selectStmtLocal = "SELECT TRIM(CAST( "+tempSelect+"||'"+rowSeparator+"' AS VARCHAR(8000))) \"OUT_VALUE\" "+fromClause;
		return selectStmtLocal.replaceAll("'", "''");
	}
	
	/**
	 * Replaces every regex match of replacementPattern with replaceValue taken literally, because
	 * quoteReplacement escapes $ and \. It returns a new buffer; for example, "&JOB_ID" with "42"
	 * turns "log_&JOB_ID" into "log_42".
	 */
	private StringBuffer replacePattern(String replacementPattern, StringBuffer matchingString, String replaceValue){
		Pattern p = Pattern.compile(replacementPattern);
	    Matcher m = p.matcher(matchingString);
	    StringBuffer sb = new StringBuffer();
	    boolean result = m.find();
        while (result) {
            m.appendReplacement(sb, Matcher.quoteReplacement(replaceValue));
            result = m.find();	
        }
        m.appendTail(sb);
        return sb;
	}
	/**
	 * Returns <AMBeanFactory.mainPath>/tmp/tpt_<jobId> as an absolute path, creating the
	 * directories when they are missing.
	 */
	private static String getTempLocation(int jobId){
		StringBuffer resourcePath = new StringBuffer(AMBeanFactory.mainPath).append(File.separatorChar).append("tmp").append(File.separatorChar).append("tpt").append("_").append(jobId);
		File tempFile = new File(resourcePath.toString());
		boolean exists = tempFile.exists();
		if(!exists){
			tempFile.mkdirs();
		}
		return tempFile.getAbsolutePath();
	}
	/**
	 * Setting the system property DELETE_TEMP_DIR to "N" keeps scripts on disk. Otherwise this
	 * table's script is deleted, and the job directory is removed only when no other files remain
	 * in it.
	 */
	private static void clearTempLocation(int jobId, String tableName){
		String s=System.getProperty("DELETE_TEMP_DIR");
		if(s != null && "N".equals(s)){
			return;
		}
		String tempDirPath = getTempLocation(jobId);
		File tempScriptFile = new File(tempDirPath+File.separator+tableName+"_"+jobId);
		if(tempScriptFile.exists()){
			tempScriptFile.delete();
		}
		File tempDir = new File(tempDirPath);
		File[] lfiles= tempDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read; both that
		// case and an empty listing lead to the delete.
		if(lfiles==null || (lfiles!=null && lfiles.length==0)){
			tempDir.delete();
		}
	}
	/**
	 * Drains one process stream line by line on its own thread, keeping every line in memory. When
	 * outFile is given, it also writes each line with a "\n" ending. getOutput returns the live
	 * list, so callers read it only after the thread is joined.
	 */
	class ReaderThread implements Runnable{
		private BufferedReader input;
		private List<String> output=new ArrayList<String>();
		private RandomAccessFile outFile=null;
		public ReaderThread(InputStream stream,RandomAccessFile outFile){
			this.input=new BufferedReader(new InputStreamReader(stream));
			this.outFile=outFile;
		}
		public List<String> getOutput() {
			return output;
		}
		@Override
		public void run() {
			try{
			String tmp=input.readLine();
			while(tmp!=null){
				if(outFile!=null){
					// RandomAccessFile.writeBytes writes only the low eight bits of each
					// character.
					outFile.writeBytes(tmp);
					outFile.writeBytes(NEW_LINE);
					output.add(tmp);
				}else{
					output.add(tmp);
				}
				tmp=input.readLine();
			}
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * JDBC path: runs the select on a FastExport connection and writes each row into an
	 * ArchiveOutputStream. The inherited handleType writes each column value, and separators and
	 * file rollover follow the output format and row counts. When fileOs is null, the stream is
	 * opened and closed here; otherwise the caller's stream is passed to getOutputStream and left
	 * open.
	 */
	protected void copyTableDataUsingFastExport(String pathName,ArchiveOutputStream fileOs,String schemaName,String tableName,
			String fileNamePart,String tableSeparatorStart,String tableSeparatorEnd, String columnPrefix,String columnSeparator, String columnSuffix,
			String rowSeparatorStart, String rowSeparatorEnd,String rowsSeparatorStart, String rowsSeparatorEnd,String structSeparatorStart, String structSeparatorEnd,long maxFileSize,
			boolean useSeparateFileForLargeDataTypes,String selectStmt,int jobId, String fetchSizeValue, int productFamilyVersionId, 
			String refColumnTagStart,String refColumnTagEnd,JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread, DefinitionBean definitionBean,Integer retentionSchedule, int metaTableId) throws Exception{
		
		JdbcTemplate teradataFastExportJdbcTemplate=null;
		File dataFile = new File(pathName);
		// Default fetch size is 5000; a non-blank value must parse as an int or
		// NumberFormatException is thrown.
		int fetchSize = 5000;
		if(fetchSizeValue!=null && fetchSizeValue.trim().length()>0){
			fetchSize = Integer.parseInt(fetchSizeValue);
		}
		final ArchiveOutputStream transOutputStream = getOutputStream(dataFile,fileNamePart,jobId,maxFileSize,pathName,fileOs,1,definitionBean);	
		try{
			ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
			
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
			List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
			// Uses the first step whose program is exactly COPY_TO_DESTINATION, with -1 when there
			// is none, and captures it as a final value for the callback.
			int jobStepIdTemp = -1;
			for(JobStepsBean jsb : jobStepList){
				if("COPY_TO_DESTINATION".equals(jsb.getProgram().getProgramName())){
					jobStepIdTemp = jsb.getJobStepId();
					break;
				}
			}
			final int jobStepId = jobStepIdTemp;
			
			boolean isBulkExtractModeEnabled = archiveMetadataDaoForSource.isBulkExtractModeEnabled();
			List<String> primaryKeyColumns = null; 
			
			int noOfRowsForFileTemp =0;
			final RepositoryAttributeBean repAttrBean = definitionBean.getDestinationRepositoryAttribute("NO_ROWS_PER_XMLFILE");
			// NO_ROWS_PER_XMLFILE must be a nonzero integer, since every row takes rowNum modulo
			// this value.
			noOfRowsForFileTemp = new Integer(repAttrBean.getAttributeValue());
			
			final int noOfRowsForFile = noOfRowsForFileTemp;
			
			initColumnInformation();
			String outputFileFormatTemp =null;
			// The metadata file type always writes XML, whatever the destination's
			// OUTPUT_FILE_FORMAT says.
			if("metadata".equalsIgnoreCase(fileType)){
				outputFileFormatTemp = "XML";
			}else{
				outputFileFormatTemp = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
			}
			final String outputFileFormat = outputFileFormatTemp;
			
			if("metadata".equalsIgnoreCase(fileType)){
				// Given the caller's tags, this opens with <TABLE NAME="ORDERS"> and then <ROWS>,
				// each on its own line.
				transOutputStream.write(tableSeparatorStart + "\"" + tableName + "\">");
				transOutputStream.writeNewLine();
				transOutputStream.write(rowsSeparatorStart);
				transOutputStream.writeNewLine();
			}
			
			// Counts are computed from the original select with its derived-column markers. Entry
			// columnIndex-1 is passed to handleType, and 1 is used when the list is null.
			final List<Integer> concatenatedColumnCountList=getConcatenatedColumnCount(selectStmt, columnSeparator);
			// Turns each derived-column marker into a plain column separator in the SQL actually
			// run.
			String selectStmtLocal=selectStmt.replace("###DERIVED_COLUMN_SEPARATOR###", " , ");
			
			boolean isDirectory = false;
			if(dataFile.isDirectory()){
				isDirectory = true;
			}
		
			sourceJdbcTemplate.setFetchSize(fetchSize);
			ArchiveRowCallBackHandler rch = new ArchiveRowCallBackHandler(){
				@Override
				public void processRow(ResultSet sourceDataResultSet,long i){
					try{
							ResultSetMetaData metaData = sourceDataResultSet.getMetaData();
							// Column names and types are refreshed from every row's metadata
							// before getColumnName and getColumnType are read.
							setColumnInformation(sourceDataResultSet.getMetaData());
							
							int columnCount = metaData.getColumnCount();
							
							int rowNum = sourceDataResultSet.getRow();
							
							// In BCP mode, the first row calls setNewFileCreated(1). A later row
							// calls setNewFileCreated(2) once the current file has grown past
							// maxFileSize.
							if(outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat)){
								if(rowNum ==1 ){
									transOutputStream.setNewFileCreated(1);
								}else if(maxFileSize <transOutputStream.getCurrFileSize()){
									transOutputStream.setNewFileCreated(2);
								}
							}
							
							boolean closeAndOpen = false;
							// With 1000 rows per file, rows 1000, 2000 and so on take this branch.
							// If fileNamePart is non-blank, the row is written and the stream is
							// closed and reopened, so the next row starts a new file.
							if(rowNum  % noOfRowsForFile == 0){
								if(fileNamePart!=null && fileNamePart.trim().length()!=0){
									int columnIndex=1;
									for(;columnIndex <= columnCount;columnIndex++){
										// Only the VALLAZA_RETENTION_DATE column receives
										// retentionSchedule; every other column gets null.
										if("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))){
												handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
														columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
														useSeparateFileForLargeDataTypes,true,definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,
														concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
										}else{
												handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
														columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd,transOutputStream, jobId, maxFileSize,
														useSeparateFileForLargeDataTypes,true,definitionBean, null,primaryKeyColumns,isBulkExtractModeEnabled,
														concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
										}
										// In BCP mode, separators go only between columns, so
										// three columns give two separators, and the row ends with
										// rowSeparatorStart.
										if((outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount)	
										    transOutputStream.write(columnSeparator);
									}
									if(outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat))
			    					transOutputStream.write(rowSeparatorStart);
									transOutputStream.writeNewLine();
									

									closeAndOpenNewStream(dataFile,fileNamePart,jobId,maxFileSize,pathName,null,transOutputStream,rowsSeparatorEnd, tableSeparatorEnd, rowsSeparatorStart, 
											tableSeparatorStart,schemaName, tableName, definitionBean);
									
								}else{
									if("metadata".equalsIgnoreCase(fileType)){
										transOutputStream.write(rowSeparatorStart);
										transOutputStream.writeNewLine();
									}
									int columnIndex=1;
									for(;columnIndex <= columnCount;columnIndex++){
										if("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))){
												handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
														columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
														useSeparateFileForLargeDataTypes,true,definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,
														concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
										}else{
												handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
														columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
														useSeparateFileForLargeDataTypes,true,definitionBean,null,primaryKeyColumns,isBulkExtractModeEnabled,
														concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
										}
										if((outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount)										
											transOutputStream.write(columnSeparator);
									}
									if(outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat))
									transOutputStream.write(rowSeparatorStart);
									transOutputStream.write(rowSeparatorEnd);
									transOutputStream.writeNewLine();
								}
							}else{
								if("metadata".equalsIgnoreCase(fileType)){
									transOutputStream.write(rowSeparatorStart);
									transOutputStream.writeNewLine();
								}
								int columnIndex=1;
								for(;columnIndex <= columnCount;columnIndex++){
									if("VALLAZA_RETENTION_DATE".equals(getColumnName(columnIndex))){
											handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
													columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
													useSeparateFileForLargeDataTypes,true,definitionBean,retentionSchedule,primaryKeyColumns,isBulkExtractModeEnabled,
													concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
									}else{
											handleType(pathName,tableName, sourceDataResultSet, getColumnName(columnIndex), getColumnType(columnIndex),columnIndex,columnPrefix,
													columnSeparator,columnSuffix, structSeparatorStart, structSeparatorEnd, transOutputStream, jobId, maxFileSize,
													useSeparateFileForLargeDataTypes,true,definitionBean,null,primaryKeyColumns,isBulkExtractModeEnabled,
													concatenatedColumnCountList == null ? 1 : concatenatedColumnCountList.get(columnIndex-1), sourceJdbcTemplate, metaTableId);
									}
									// The metadata format puts each column on its own line.
									if("metadata".equalsIgnoreCase(fileType)){
										transOutputStream.writeNewLine();
									}
									if((outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat)) && columnIndex < columnCount)	
										transOutputStream.write(columnSeparator);
								}
								if(outputFileFormat ==null || "BCP".equalsIgnoreCase(outputFileFormat))
								transOutputStream.write(rowSeparatorStart);
								if("metadata".equalsIgnoreCase(fileType)){
									transOutputStream.write(rowSeparatorEnd);
								}
								
								transOutputStream.writeNewLine();
							}
							// A progress message is sent every notificationInterval rows, counted
							// by the inherited row counter.
							if(getRowCount()%notificationInterval==0){
								AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
								service.message(jobStepId,"Processed "+getRowCount()+" Rows of "+tableName+" in "+transOutputStream.getFileName());
							}
							
					}catch(Exception ex){
						ex.printStackTrace();
						// Wrapping in an unchecked Spring exception lets the failure leave the row
						// callback and stop the query.
						throw new DataRetrievalFailureException(ex.getMessage(),ex);
					}
				}
			};
			
			
			teradataFastExportJdbcTemplate = createTerdataFastExportJDBCTemplate(definitionBean);
			
			// The query runs on this FastExport template, so its fetch size is the one in effect
			// for the read.
			teradataFastExportJdbcTemplate.setFetchSize(fetchSize);
			
			// No bind parameters are used; all values are already in the select text.
			teradataFastExportJdbcTemplate.query(selectStmtLocal, new Object[]{}, rch);
			AMEngineLogAdvice service = (AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice");
			service.message(jobStepId,"Completed Processing "+tableName+" . Total Rows "+rch.getRowCount());
			// The closing rows and table tags are written only for the metadata type, and only if
			// the stream is still open after any rollover.
			if(transOutputStream.isOpen()){
				if("metadata".equalsIgnoreCase(fileType)){
					transOutputStream.write(rowsSeparatorEnd);
					transOutputStream.writeNewLine();
					transOutputStream.write(tableSeparatorEnd);
					transOutputStream.writeNewLine();
				}
			}
			

		}finally{
			// A caller-supplied stream stays open for the caller to close.
			if(fileOs==null && transOutputStream!=null){
				transOutputStream.close();
			}
		}
		
	}
	
	/**
	 * Builds a JdbcTemplate for FastExport reads. It starts from the platform's JDBC URL, or the
	 * source JDBC_URL attribute when that is non-blank, and appends FastExport settings the URL
	 * lacks. It stores the result back as JDBC_URL before creating the template from the attribute
	 * list.
	 */
	private JdbcTemplate createTerdataFastExportJDBCTemplate(
			DefinitionBean definitionBean) throws Exception {
		JdbcTemplate jdbcTemplate = new JdbcTemplate();
		
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getSourcePlatformId());
		
		String url = platformBean.getJdbcUrl();
		Map<String,RepositoryAttributeBean> attributeNameValues = definitionBean.getSourceRepositoryAttributes();
		if(attributeNameValues.containsKey("JDBC_URL")){
			if(attributeNameValues.get("JDBC_URL") != null && attributeNameValues.get("JDBC_URL").getAttributeValue().trim().length()>0){
				url = attributeNameValues.get("JDBC_URL").getAttributeValue();	
			}
			
		}
		if(!url.contains("TYPE=FASTEXPORT")){
			url = url+","+"TYPE=FASTEXPORT";
		}
		
		if(!url.contains("SPOOLMODE")){
			url = url+","+"SPOOLMODE=NOSPOOL";
		}
		
		// SESSIONS is added only when MAX_PARALLEL_SESSIONS has a non-blank value; otherwise the
		// URL carries no session count.
		if(!url.contains("SESSIONS")){
			if(attributeNameValues.get(MAX_PARALLEL_SESSIONS)!=null && attributeNameValues.get(MAX_PARALLEL_SESSIONS).getAttributeValue().trim().length()>0){
				url = url+","+"SESSIONS="+ attributeNameValues.get(MAX_PARALLEL_SESSIONS).getAttributeValue();
			}
		}
		log.debug("Teradata URL after adding FastExportParameters : "+url);
		  
		RepositoryAttributeBean urlRepAttrBean = new RepositoryAttributeBean();
		urlRepAttrBean.setAttributeName("JDBC_URL");
		urlRepAttrBean.setAttributeValue(url);
		//Set the new URL
		attributeNameValues.put("JDBC_URL", urlRepAttrBean);
		List<RepositoryAttributeBean> repAttrList = new ArrayList<RepositoryAttributeBean>(attributeNameValues.values());
		
		// The template is created from every source attribute, including the rewritten URL, for
		// the source platform.
		jdbcTemplate = JdbcTemplateFactory.createJdbcTemplateForUserType(repAttrList, definitionBean.getSourcePlatformId(), "APPS_USERNAME", 1, false);
		
		return jdbcTemplate;
	}
}
