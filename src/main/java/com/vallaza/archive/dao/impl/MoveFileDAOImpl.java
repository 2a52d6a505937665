/*
 * Moves the external attachment files of an archive job step between folders configured on the
 * repositories. It takes the attachment names from a job-specific interim table, from a query
 * built on the entity table, or from a list the caller passes in. It then writes a Windows batch
 * script and/or a shell script of copy, move, delete or zip-command lines into a temporary folder.
 * That script is run locally, unless an add-on URL is set and the source is flagged XML or the
 * destination platform is named FAS or LEGACY_FAS; in that case a JSP is asked to run it.
 * executeStep and the two short moveFile overloads all end in the twelve-argument moveFile, which
 * shares the compressedFileExt field with executeStep's row mapper. The script files are deleted
 * afterwards in synchronous mode, or when no file was scripted.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.dao.impl.AMHomeDAOImpl;
import com.vallaza.dao.impl.DataRepositoryDAOImpl;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import sun.misc.BASE64Decoder;

/** Class to move attachments.
 *  If source or destination is XML and an add-on URL is configured, a script is written to the temporary
 *  location and the add-on JSP is called to zip and unzip the attachments.
 *  Otherwise a copy/move/delete script is generated and run.
 *  By keeping 'SYNCHRONOUS_MODE' as 'N' in Repository Attributes, the generated script is neither run nor deleted.
 *  'attachment_Src_Location' property in attachments.properties decides whether the attachments are written
 *  from the AM_ATTACHMENTS table ("FileArchiveService") before being moved.
 */
public class MoveFileDAOImpl extends EntityStepDAOImpl implements InformiaArchiveConstants {


	final String PART_OF_SELECT_STMT_LABEL 			= "ARCHIVE#PART_OF_SELECTCLAUSE_FOR_ATTACHMENT_LIST#SELECT";
	final String PART_OF_WHERE_STMT_LABEL 			= "ARCHIVE#PART_OF_WHERECLAUSE_FOR_ATTACHMENT_LIST#SELECT";
	final String GET_ATTACHMENT_DETAILS_TABLE_NAME 	= "ARCHIVE#SELECT_ATTACHMENT_DETAILS_TABLE_NAME#SELECT";
	/**
	 * Label whose SQL text AMJdbcTemplate.getStatement returns for the source platform;
	 * executeStep replaces &interimTableName in it and reads the ATTACHMENT_NAME and
	 * ZIPPED_FILE_EXT columns of each row.
	 */
	final String GET_ATTACHMENT_NAMES_FROM_INTERIM_TABLE = "ARCHIVE#SELECT_ATTACHMENT_NAMES_FROM_INTERIM#SELECT";
	/**
	 * Key in the attachmentSource message bundle giving the default compressed extension, used
	 * only when no extension came from the interim table.
	 */
	final String COMPRESSED_FILE_EXT_PROPERTY		= "compressed_File_Ext";
	final String SBL_ZIP_UTIL						= "SBL_ZIP_UTIL";
	final String SBL_UNZIP_UTIL						= "SBL_UNZIP_UTIL";
	public static final String TEMP_UNDERSCORE				    = "TEMP_";
	/**
	 * Prefix of the generated script names and of the FILE_NAME request value; job 42 gives
	 * MOVE_ATTACHMENTS_42.bat and MOVE_ATTACHMENTS_42.sh.
	 */
	public static final String FILE_NAME						= "MOVE_ATTACHMENTS_";
	/**
	 * Compared with the attachment_Src_Location property; on a match, a restore with job id 0
	 * first writes each file from the AM_ATTACHMENTS data before scripting it.
	 */
	public static final String FILE_ARCHIVE_SERVICE          = "FileArchiveService";
	final String FORWARD_SLASH						= "/";
	final String WINDOWS							= "Windows";
	/**
	 * Key read from the destination repository's attributes; a non-blank value turns on the
	 * zip/unzip path for XML-type sources or destinations.
	 */
	final String ADD_ON_URL							= "ADD_ON_URL";
	final String REQUEST_PARAM_FILE_NAME			= "FILE_NAME";
	final String REQUEST_PARAM_PROCESS_NAME			= "PROCESS_NAME";
	final String ADD_ON_JSP							= "ZipUnzipFileJSP.jsp";
	/**
	 * Bean name under which AMBeanFactory returns the ReloadableResourceBundleMessageSource
	 * holding the select, where, extension and source-location properties.
	 */
	private static String BUNDLE_NAME			= "attachmentSource";
	private static String SELECT_CLAUSE_PROPERTY = "attachment_Select_Clause";

	private static String SOURCE_LOCATION_PROPERTY = "attachment_Src_Location";
	private static String WHERE_CLAUSE_PROPERTY = "attachment_Where_Clause";

	/**
	 * Instance state that outlives a call: the row mapper in executeStep overwrites it for each
	 * interim row, so the last row wins, and moveFile only falls back to the property when it is
	 * still blank.
	 */
	String compressedFileExt 						= null;
	String ATTACHMENTS_LOGS_FOLDER					= "ATTACHMENT_LOGS";

	/**
	 * Label of the query returning JOB_ID rows for a schedule id, used by
	 * getArchiveJobForSchedule.
	 */
	private static final String GET_ARCHIVE_JOB_DETAILS = "DISCOVERY#GET_ARCHIVE_JOB#SELECT";
	/**
	 * Moves the attachments listed in the interim table of the entity step.
	 * @throws Exception
	 */
	@Override
	public void executeStep(int jobId,int jobStepId,DefinitionBean definitionBean,EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {
			// A destination id is always passed on, even for PURGE_ONLY; moveFile ignores the
			// destination platform type in that case.
			int srcRepId 					=	  definitionBean.getSourceRepositoryId();
			int destRepId 					=	  definitionBean.getDestinationRepositoryId();

			// Staging schema passed to appendJobIdtoInterim so that the rewritten insert statement
			// points at the job's own interim table.
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

			ArchiveMetadataDAOImpl archiveMetadataDAOImpl = (ArchiveMetadataDAOImpl)AMBeanFactory.get("archiveMetadataDAO",this.getHomePlatformId());
			archiveMetadataDAOImpl.getProductFamilyId(entityStepBean.getEntityId());

			String processName 				= null;
			boolean archiveFromHistory	 	= false;
			EntityTableBean EntityTableBean =	archiveMetadataDAOImpl.getEntityTableDetails(entityStepBean.getEntityTableId());

			// A missing PARALLEL_ENTITY_RUN attribute is treated like "Y", so the job id is
			// appended to both the insert statement and the interim table name; only an explicit
			// other value keeps the shared names.
			String parallelEntityRun = null;
			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null)
				parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();

			if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
				EntityTableBean.setInsertStmt(archiveMetadataDAOImpl.appendJobIdtoInterim(jobId, EntityTableBean.getInsertStmt(), stagingSchemaName));
			}

			ArchiveDefnDAO archiveDefnDAO   =   (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", this.getHomePlatformId());
			String refDataRepId = null;
			// REF_DATA_REP_ID is read from the source repository for PURGE_ONLY and from the
			// destination otherwise; any non-blank value marks the run as archiving from history.
			if ("PURGE_ONLY".equalsIgnoreCase( archiveDefnDAO.getProcessName(definitionBean.getId()))) {
				refDataRepId =  definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			} else {
				refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}


			if( refDataRepId!= null && refDataRepId.trim().length()>0) {
				archiveFromHistory = true;
			}
			processName = archiveDefnDAO.getProcessName(definitionBean.getId());

			JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForStaging(srcRepId);
			DataRepositoryDAO dataRepDAOObj = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO",this.getHomePlatformId());
			// The repository DAO is fetched again for the source repository's own platform, so the
			// attribute lookup below runs against that platform.
			int sourcePlatformId  = dataRepDAOObj.getPlatformIdOfRepository(srcRepId);

			dataRepDAOObj   =   (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",sourcePlatformId );

			Map<String,String> sourceRepAttributes = dataRepDAOObj.getRepositoryAttributeNameValue(srcRepId);
			String appsSchemaName	=	sourceRepAttributes.get("APPS_USERNAME");

			// The owner is appended with a dot; for example APPS_USERNAME "APP" and
			// APPS_DATABASE_OWNER "DBO" give the schema "APP.DBO".
			if(sourceRepAttributes.containsKey("APPS_DATABASE_OWNER"))
				appsSchemaName       = appsSchemaName+"."+sourceRepAttributes.get("APPS_DATABASE_OWNER");

			// Restores and history runs always query the entity table in the apps schema; other
			// runs do so only when the source product family id is not 1, and otherwise keep the
			// schema already on the table bean.
			if ("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "FULL_RESTORE".equalsIgnoreCase(processName) || archiveFromHistory) {
				EntityTableBean.setSchema(appsSchemaName);
			} else if(dataRepDAOObj.getProductFamilyId(srcRepId)!=1){
				EntityTableBean.setSchema(appsSchemaName);
			}

			String interimTableName = archiveMetadataDAOImpl.getInterimTableName(entityStepBean.getInterimId());
			// Same rule as for the insert statement, so the interim table read here matches the
			// one the job filled.
			if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
				interimTableName = archiveMetadataDAOImpl.appendJobIdtoInterim(jobId, interimTableName, null);
			}

			AMJdbcTemplate amJdbcTemplate = archiveMetadataDAOImpl.getAmJdbcTemplate();
			String sql = amJdbcTemplate.getStatement(GET_ATTACHMENT_NAMES_FROM_INTERIM_TABLE, definitionBean.getSourcePlatformId());

			sql = sql.replace("&interimTableName",interimTableName);

			// Each mapped row also stores its ZIPPED_FILE_EXT in the shared field; with no rows
			// the field keeps whatever value it held before.
			List<String> lstAttacmentNames = jdbcTemplate.query(sql, new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                	String attachmentName = rs.getString("ATTACHMENT_NAME");
                	compressedFileExt = rs.getString("ZIPPED_FILE_EXT");
                    return attachmentName;
                }
            });

			// Passing a non-null name list makes moveFile skip its own entity-table query;
			// isSourceXML is false and the schema is null, so AM_ATTACHMENTS is left unqualified.
			moveFile(jobId, jdbcTemplate, srcRepId, destRepId, processName, EntityTableBean, archiveFromHistory, sourcePlatformId, false, lstAttacmentNames,definitionBean,null);

	}

	/**
	 * Moves the attachments of the given entity table as a transaction restore.
	 * @param sourceJdbctemplate
	 * @param destRepId
	 * @param entityTableBean
	 * @param schemaName
	 * @throws Exception
	 */
	public void moveFile(JdbcTemplate sourceJdbctemplate, int destRepId, EntityTableBean entityTableBean,String schemaName) throws Exception {

		// Job id 0 and source id 0 make moveFile treat the destination repository as the source;
		// the null name list makes it build its file query from the entity table, and the source
		// is flagged XML.
		moveFile(0, sourceJdbctemplate, 0, destRepId, "TXN_RESTORE", entityTableBean, false, 1, true, null, null,schemaName);
	}


	/**
	 * Moves the given attachments as a transaction restore.
	 * @param destRepId
	 * @param lstAttachmentNames
	 * @throws Exception
	 */
	public void moveFile(int destRepId, List<String> lstAttachmentNames) throws Exception {

		// The given names are used as they stand; source id 0 again falls back to the destination
		// repository's attributes.
		moveFile(0, null, 0,destRepId,"TXN_RESTORE",null,false,1, true,lstAttachmentNames,null,null);

	}


	/**
	 * Builds and runs the script that copies, moves or deletes the attachments,
	 * or calls the add-on JSP to zip and unzip them.
	 * @param jobId
	 * @param sourceJdbctemplate
	 * @param srcRepId
	 * @param destRepId
	 * @param processName
	 * @param entityTableBean
	 * @param archiveFromHistory
	 * @param sourcePlatformId 
	 * @param isSourceXML 
	 * @param lstAttachmentNames 
	 * @param definitionBean 
	 * @param schemaName 
	 * @throws Exception
	 */
	public void moveFile(int jobId, JdbcTemplate sourceJdbctemplate, int srcRepId, int destRepId, String processName, EntityTableBean entityTableBean, boolean archiveFromHistory, int sourcePlatformId, boolean isSourceXML, List<String> lstAttachmentNames, DefinitionBean definitionBean, String schemaName) throws Exception {

		// A zero source id means the destination repository's SBL_FROM, SBL_TO, SBL_SERVER and
		// SYNCHRONOUS_MODE attributes are used.
		if(srcRepId ==0)
			srcRepId = destRepId;

		String insertStmt = null;
		String tableName = null;
		String srcLocation = null;
		String tempFolderLocation = null;
		String destLocation = null;
		String srcPath = null;
		String destPath = null;
		String compressedFileName = null;
		String uncompressedFileName = null;
		String addOnURL = null;
		// The host OS name decides between batch and shell commands and path separators throughout
		// this method.
		String osName = System.getProperty("os.name");
		String command = null;
		StringBuffer batchFileContents = null;
		StringBuffer shFileContents = null;
		String ATTACHMENT_TABLE_NAME = "AM_ATTACHMENTS";

		// Fetches one attachment's stored data by name; the table is qualified when a schema is
		// given, for example "ARC" gives ARC.AM_ATTACHMENTS.
		String qureyToGetFileData = "SELECT ATTACHMENT_DIRECTORY,ATTACHMENT_DATA FROM &tableName WHERE ATTACHMENT_NAME = ? ";
		String attachmentTableName = "";

		if(schemaName != null && schemaName.trim().length() > 0)
		 	attachmentTableName = schemaName+"."+ATTACHMENT_TABLE_NAME;
		 else
		 	attachmentTableName = ATTACHMENT_TABLE_NAME;

		qureyToGetFileData = qureyToGetFileData.replace("&tableName", attachmentTableName);

		List<String>  lstFileName = new ArrayList<String>();
		PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
		DataRepositoryDAOImpl dataRepositoryDAOImpl = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO",sourcePlatformId);

		dataRepositoryDAOImpl.getAmJdbcTemplate();
		int destPlatformId  = dataRepositoryDAOImpl.getPlatformIdOfRepository(destRepId);

		// Only the source attributes drive folders, temp location and synchronous mode; the
		// destination attributes are read only for ADD_ON_URL.
		Map<String,String> repAtributes = dataRepositoryDAOImpl.getRepositoryAttributeNameValue(srcRepId);
		Map<String,String> destRepAtributes = dataRepositoryDAOImpl.getRepositoryAttributeNameValue(destRepId);
		ReloadableResourceBundleMessageSource properties = (ReloadableResourceBundleMessageSource)AMBeanFactory.get(BUNDLE_NAME);
		Connection srcConn = null;

		String[] multipleSrcLocations = null;
		// SBL_FROM may list several source folders separated by commas, for example "/a,/b" gives
		// two entries; an empty value leaves the array null.
		if(repAtributes.containsKey("SBL_FROM") ) {
			srcLocation = repAtributes.get("SBL_FROM");
			String delimiter = ",";
		    if( srcLocation!=null && srcLocation.length() > 0) {
	    		multipleSrcLocations = srcLocation.split(delimiter);
	 	    }
		}
		if(repAtributes.containsKey("SBL_TO"))
			destLocation = repAtributes.get("SBL_TO");

		if(repAtributes.containsKey("SBL_SERVER"))
				tempFolderLocation = repAtributes.get("SBL_SERVER");

			// With source and destination set, the temp folder is required and its absence throws.
			// In every other case the method returns quietly if the temp folder is blank or
			// SBL_FROM is absent.
			if (multipleSrcLocations != null && multipleSrcLocations.length > 0 && destLocation != null && destLocation.trim().length() > 0) {
				if (tempFolderLocation == null || tempFolderLocation.trim().length() == 0) {
					log.error("temp folder location is not provided, It is mandatory in order to move the attachemnts");
					throw new Exception(
							"To move the attachments, provide a temporary " + "folder location.");
				}
			} else {
				if (tempFolderLocation == null || tempFolderLocation.trim().length() == 0 || !repAtributes.containsKey("SBL_FROM")) {
					log.info(
						"Source, destination and temp folder locations are not provided, means user does not want to move the external attachments, "
						+ " returning.");
						return;
				}
			}

		// A missing extension property is only logged at debug level; any other lookup failure is
		// rethrown.
		if(compressedFileExt == null || "".equals(compressedFileExt.trim())) {
			try {
				compressedFileExt		=	properties.getMessage(COMPRESSED_FILE_EXT_PROPERTY, new Object[0], Locale.ENGLISH);
			} catch (Exception e) {
				if(e instanceof NoSuchMessageException) {
					log.debug(COMPRESSED_FILE_EXT_PROPERTY + " not found in attachments.properties ");
				} else {
					throw e;
				}
			}
		}


		if(lstAttachmentNames == null) {
			//No attachment names given, so read them from the entity table.
			insertStmt = entityTableBean.getInsertStmt();
			tableName = entityTableBean.getName();


			// No catch here, so a missing attachment_Select_Clause key throws
			// NoSuchMessageException. &alias becomes the bare table name and &tableName a quoted
			// literal, for example ORDERS becomes 'ORDERS'.
			String selectClause = properties.getMessage(SELECT_CLAUSE_PROPERTY, new Object[0], Locale.ENGLISH);
			selectClause = selectClause.replace("&alias", tableName);
			selectClause = selectClause.replace("&tableName", "'" + tableName + "'");

			String whereClause= null;
			try {
				whereClause		=	properties.getMessage(WHERE_CLAUSE_PROPERTY, new Object[0], Locale.ENGLISH);
			} catch (Exception e) {
				if(e instanceof NoSuchMessageException) {
					log.debug(WHERE_CLAUSE_PROPERTY + " not found in attachments.properties ");
				} else {
					throw e;
				}
			}


			String qryForFileList = null;
			StringBuffer strBuff = new StringBuffer("SELECT ");
			strBuff.append(selectClause);
			// For an XML source the insert statement is appended straight after the select clause,
			// so it must supply the rest of the query; the where clause is joined with AND.
			if(isSourceXML) {
				strBuff.append(insertStmt);
				if(whereClause != null && whereClause.trim().length() > 0){
					strBuff.append(" AND "+whereClause.replace("&alias", tableName));
				}
			} else {
				// Builds SELECT, then the select clause, then schema.table with alias A, then the
				// optional where clause and the insert condition. For example, schema APP, table
				// ORDERS, no where clause and insert "ID>5" give "... APP.ORDERS A  WHERE ID>5".
				if(entityTableBean.getSchema()!=null && entityTableBean.getSchema().trim().length() > 0) {
					strBuff.append(entityTableBean.getSchema()+".");
				}
				strBuff.append(tableName);
				strBuff.append(" A ");
				if(whereClause != null && whereClause.trim().length() > 0){
					whereClause = whereClause.replace("&alias", tableName);
					strBuff.append(" WHERE ");
					strBuff.append(whereClause);
				}

			    if(insertStmt != null && !"".equalsIgnoreCase(insertStmt.trim())) {
					if(whereClause != null && whereClause.trim().length() > 0){
						strBuff.append(" AND ");
					} else {
						strBuff.append(" WHERE ");
					}
					strBuff.append(insertStmt);
				}
			}
			qryForFileList = strBuff.toString();
			log("qryForFileList is :" + qryForFileList);

			Statement stmt = null;

			try {
				srcConn       = sourceJdbctemplate.getDataSource().getConnection();
				stmt = srcConn.createStatement();

				// Only the first column of each row is taken as an attachment name.
				ResultSet srcRs = stmt.executeQuery(qryForFileList);
				while (srcRs.next()) {
					lstFileName.add(srcRs.getString(1));
				}
			} catch (EmptyResultDataAccessException e) {

			} finally {
				// Statement and connection are closed in turn, each failure swallowed so the other
				// still gets closed.
				try {
					if(stmt != null)
						stmt.close();
				} catch (Exception e2) {	}
				try {
					if(srcConn != null)
						srcConn.close();
				} catch (Exception e2) {	}

			}

		} else {
			lstFileName = lstAttachmentNames;
		}

		log(" List of Attachment Files for table :"+tableName+ "are :" +lstFileName);

		// With no names, no script is written and nothing runs.
		if(lstFileName.size() > 0 ) {
			//Generate batch file contents
			shFileContents = new StringBuffer("#!/bin/sh");
			shFileContents.append("\n");
			batchFileContents = new StringBuffer();
			String []param = new String[lstFileName.size()];
			for(int filecount = 0; filecount < lstFileName.size(); filecount++){
				param[filecount] = lstFileName.get(filecount);
			}
			// Writes batch lines that map each source folder to a param variable starting at 3. Up
			// to %9 the argument is read directly; later folders use shift /8 and then %9. For
			// example, the eighth folder (index 7) writes shift /8 followed by set param10=%9.
			for(int loccount = 0; multipleSrcLocations != null && loccount < multipleSrcLocations.length; loccount++){
				if(loccount + 3 < 10) {
					batchFileContents.append("\n\nset param" + (loccount + 3) + "=%" + (loccount + 3) + "\n");
				} else {
					batchFileContents.append("shift /8\n");
					batchFileContents.append("set param" + (loccount + 3) + "=%9\n");
				}

			}

			// Check for extra characters at the end of a directory.

			if(repAtributes.containsKey("SBL_FROM")) {
				// Folders are split again from the attribute and one trailing slash or backslash
				// is cut, for example "/data/att/" becomes "/data/att", so the separator added
				// later is not doubled.
				srcLocation = repAtributes.get("SBL_FROM");
				String delimiter = ",";


					multipleSrcLocations = srcLocation.split(delimiter);
					for (int i=0; i <multipleSrcLocations.length ;i++ ) {
						//If source location has been specified with / at the end.
						if(multipleSrcLocations[i] != null && (multipleSrcLocations[i].trim().endsWith("\\") || multipleSrcLocations[i].trim().endsWith("/"))){
							multipleSrcLocations[i] = multipleSrcLocations[i].trim().substring(0,multipleSrcLocations[i].trim().length() -1);
							System.out.println("multipleSrcLocations[i]=="+multipleSrcLocations[i]);
						}
					}

			}

			if(repAtributes.containsKey("SBL_TO")) {
				//If destination location has been specified with / at the end.
				destLocation = repAtributes.get("SBL_TO");
				// Same trailing-separator trim for the destination folder, and below for the temp
				// folder used in the script names.
				if(destLocation != null && (destLocation.trim().endsWith("\\") || destLocation.trim().endsWith("/")))
				destLocation = destLocation.substring(0,destLocation.trim().length() -1);
			}
			if(repAtributes.containsKey("SBL_SERVER")) {
				//If tempory location has been specified with / at the end.
				tempFolderLocation = repAtributes.get("SBL_SERVER");
				if(tempFolderLocation != null && (tempFolderLocation.trim().endsWith("\\") || tempFolderLocation.trim().endsWith("/")))
					tempFolderLocation = tempFolderLocation.substring(0,tempFolderLocation.trim().length() -1);
			}


			System.out.println("temp folder location is "+tempFolderLocation);

			if(destRepAtributes.containsKey(ADD_ON_URL)) {
				addOnURL = destRepAtributes.get(ADD_ON_URL);
			}
			//Zip and unzip only when an add-on url is provided.
			boolean zipUnzipRequired = false;
			if(addOnURL!= null && addOnURL.trim().length() > 0) {
					zipUnzipRequired = true;
			}
			Iterator<String> iteFileName = lstFileName.iterator();
			boolean isDestinationXML = false;
			// The destination counts as XML only when its platform is named FAS or LEGACY_FAS, and
			// never for PURGE_ONLY, which has no destination copy.
			if(!"PURGE_ONLY".equalsIgnoreCase(processName))  {
				PlatformBean platformBean = platformDAO.getPlatformDetails(destPlatformId);
				if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())){
					isDestinationXML = true;
				}
			}
			String batchfileName =null,shFileName = null,folderName=null;
			String uniqueValueForFileName = null;
			String moveSynchronously = null;
			if(repAtributes.containsKey("SYNCHRONOUS_MODE")) {
				moveSynchronously = repAtributes.get("SYNCHRONOUS_MODE");
			}
			// On the zip path a job id of 0 is replaced by the current time in milliseconds so
			// that restore scripts get distinct names. For example, job 42 gives
			// <temp>/MOVE_ATTACHMENTS_42.sh. The JSP later receives the same value.
			if((isSourceXML || isDestinationXML) && zipUnzipRequired	) {
			    if(jobId == 0) {
			          uniqueValueForFileName = Calendar.getInstance().getTimeInMillis()+"";
			    } else {
	    			uniqueValueForFileName = jobId+"";
			    }

			    batchfileName = tempFolderLocation+"/"+FILE_NAME+uniqueValueForFileName+".bat";
				shFileName = tempFolderLocation+"/"+FILE_NAME+uniqueValueForFileName+".sh";
		    } else {
				// On the local path the job id is used as is, so every restore (job id 0) writes
				// MOVE_ATTACHMENTS_0.
				batchfileName = tempFolderLocation+File.separator+FILE_NAME+jobId+".bat";
				shFileName = tempFolderLocation+File.separator+FILE_NAME+jobId+".sh";
			}

			// Any old script is removed first because writeToFile appends; leftover commands would
			// otherwise run again.
			try {
				File file = new File(batchfileName);
				if (file.exists()) {
	    	    	file.delete();
				}
			} catch( Exception e ) {
				throw new RuntimeException(batchfileName+ " Unable to delete because a script file exists.  Details: " + e);
			}

			try {
				File file = new File(shFileName);
				if (file.exists()) {
	    	    	file.delete() ;
				}
			} catch( Exception e ) {
				throw new RuntimeException(shFileName+ "Unable to delete because a script file exists.  Details: " + e);
			}
			log.debug("sh file location is "+shFileName);

			File srcFile = null;
			shFileContents = new StringBuffer("#!/bin/sh");
			shFileContents.append("\n");
			// batchCount counts files buffered since the last write to disk. srcFileLocationCtr
			// holds the param number (folder index plus 3) of the folder where the file was found.
			int batchCount = 0;
			int srcFileLocationCtr = 0;
			boolean fileExists = false;

			while(iteFileName.hasNext()) {
				uncompressedFileName = iteFileName.next();
				// The extension after the last dot is replaced, for example "report.pdf" with
				// extension "zip" becomes "report.zip"; a name with no dot just gets ".zip" added.
				if(compressedFileExt != null && compressedFileExt.trim().length() > 0) {
					int index = uncompressedFileName.lastIndexOf(".");
					if(index == -1)
						index = uncompressedFileName.length();
					compressedFileName =  uncompressedFileName.substring(0,index)+ "."+ compressedFileExt;
				} else {
					compressedFileName =  uncompressedFileName;
				}
				// Unquoted copies are kept for the database lookup and script building, because
				// the working variables are quoted further down.
				String attachmentName = uncompressedFileName;
				String compressedName = compressedFileName;
				String scriptSrcPath = null;
				String scriptDestPath = null;

   				// Tries each source folder in order and stops at the first where the file exists.
   				// If none has it, the counter is 3 and srcFile points into the last folder. XML
   				// sources are looked up by the plain name, others by the compressed name.
   				for (int i=0; i <multipleSrcLocations.length;i++ ) {
					if(osName.indexOf("Windows") != -1 )  {
						if(multipleSrcLocations[i]!=null && !multipleSrcLocations[i].endsWith("\\") ){
							multipleSrcLocations[i] = multipleSrcLocations[i]+"\\";
						}
						if( destLocation!=null  && destLocation.trim().length()>0 && !destLocation.trim().endsWith("\\")) {
							destPath = destLocation+"\\"+compressedFileName;
						}
					} else {
						if(multipleSrcLocations[i]!=null && !multipleSrcLocations[i].endsWith("/") )
							multipleSrcLocations[i] = multipleSrcLocations[i]+"/";
						// On non-Windows hosts the destination is the folder itself, so cp or mv
						// keep the file's name.
						destPath = destLocation;
					}
					if(isSourceXML) {
						srcPath = multipleSrcLocations[i]+uncompressedFileName;
					} else {
						srcPath = multipleSrcLocations[i]+compressedFileName;
					}
					log(" Processing File :"+srcPath+ "  ");
					srcFile = new File(srcPath);
					scriptSrcPath = srcPath;
					scriptDestPath = destPath;
					// The quoted forms are used only in log messages; the script lines are built
					// from scriptSrcPath and scriptDestPath.
					srcPath = StringUtil.surroundWithQuotes(srcPath);
					destPath = StringUtil.surroundWithQuotes(destPath);
					if(srcFile.exists()) {
						srcFileLocationCtr = i+3;
						System.out.println("srcFile exists and srcFileLocationCtr is"+srcFileLocationCtr);
						break;
					} else {
						srcFileLocationCtr = 3;
					}
			}
				compressedFileName = StringUtil.surroundWithQuotes(compressedFileName);
				uncompressedFileName = StringUtil.surroundWithQuotes(uncompressedFileName);

				// The property is read for every file, with no catch. Only restores with job id 0
				// whose property names FileArchiveService decode the stored data and write it to
				// srcFile, so the script can then move it. A name with no row writes nothing.
				String attsrcLocation =	properties.getMessage(SOURCE_LOCATION_PROPERTY, new Object[0], Locale.ENGLISH);
				//While restoring, write the attachment data stored in the attachments
				//table to the source path.
 				if(jobId == 0 && "TXN_RESTORE".equalsIgnoreCase(processName) && attsrcLocation.equals(FILE_ARCHIVE_SERVICE)) {
 					String []args =  new String[1];
 					args[0] = uncompressedFileName;
 					String fileData = null;
 					String attachDirectory = null;
 					// A new connection is opened for each attachment and closed in the finally
 					// block below.
 					srcConn       = sourceJdbctemplate.getDataSource().getConnection();
 					PreparedStatement pStmt  = srcConn.prepareStatement(qureyToGetFileData);
 					ResultSet srcRs = null;
 					try {
						pStmt.setString(1, attachmentName);
						srcRs = pStmt.executeQuery();
						if (srcRs.next()) {
							attachDirectory = srcRs.getString(1)+"/";
							fileData = srcRs.getString(2);

							BASE64Decoder decoder = new BASE64Decoder();
							// The stored text is decoded as Base64 and written with
							// FileOutputStream, which replaces any existing file at that path.
							byte[] fileDataInBytes = decoder.decodeBuffer(fileData);
							try{
							    FileOutputStream fos = new FileOutputStream(srcFile);
							    try {
							    fos.write(fileDataInBytes);
							    log.debug("File Generated Succesfully at " + srcPath);
							    } finally {
							    fos.close();
							    }

							  } catch (FileNotFoundException ex) {
							    System.out.println("FileNotFoundException : " + ex);
							    log.debug("File Generation Failed with Exception " + ex);
							  	throw new Exception(ex);
							  } catch (IOException ioe) {
							    System.out.println("IOException : " + ioe);
							    log.debug("File Generation Failed with Exception " + ioe);
							    throw new Exception(ioe);
							  }
						}
 					} finally {
 						try {
							if(srcRs  != null)
								srcRs.close();
							if(pStmt  != null)
								pStmt.close();
						} catch (Exception ex) {	}
						try {
							if(srcConn  != null)
								srcConn.close();
						} catch (Exception ex) {	}

					}
 				}

				// On the local path a missing file is skipped. On the zip path every name is
				// scripted, because the JSP side does the work. The first file scripted sets
				// fileExists.
				if (!srcFile.exists() && !zipUnzipRequired) {
					System.err.println("File " + compressedFileName + " not found  ");
					continue;
				} else {
					fileExists = true;
					if( (isDestinationXML || isSourceXML) && zipUnzipRequired) {
						log("In MoveFileDAOImpl is : " +srcPath);
						// Archiving to an XML destination, or reading from an XML source, writes
						// "%1 %paramN%\compressed %2\name", or "$1 $N/compressed $2/name" in the
						// shell script. The shell line is followed by a check that exits the
						// script on a non-zero status.
						if((isDestinationXML && ("ARCHIVE_ONLY".equalsIgnoreCase(processName) || "ARCHIVE_PURGE".equalsIgnoreCase(processName))) || isSourceXML){
							batchFileContents.append("%1" +" %param"+srcFileLocationCtr+"%\\"+quoteForBatch(compressedName)+" %2\\"+quoteForBatch(attachmentName)+"\n");
							shFileContents.append("$1"+" "+" $"+srcFileLocationCtr+"/"+quoteForShell(compressedName)+" $2"+"/"+quoteForShell(attachmentName)+"\n");
							shFileContents.append("if [ $? != 0 ]; then \n exit \n fi \n");
						}
						// For purge processes to an XML destination, the compressed source file is
						// deleted after it has been handled.
						if(isDestinationXML && ("ARCHIVE_PURGE".equalsIgnoreCase(processName) || "PURGE_ONLY".equalsIgnoreCase(processName))){
							batchFileContents.append("del /F /Q "+" %param"+srcFileLocationCtr+"%\\"+quoteForBatch(compressedName)+"\n");
							shFileContents.append("rm -f  "+" $"+srcFileLocationCtr+"/"+quoteForShell(compressedName)+"\n");
							shFileContents.append("if [ $? != 0 ]; then \n exit \n fi \n");

						}
						// For an XML source, the uncompressed file in the %2 or $2 folder is
						// deleted after it is handled.
						if(isSourceXML)	 {
							batchFileContents.append("del /F /Q "+" %2\\"+quoteForBatch(attachmentName)+"\n");
							shFileContents.append("rm -f  "+" $2"+"/"+quoteForShell(attachmentName)+"\n");
							shFileContents.append("if [ $? != 0 ]; then \n exit \n fi \n");
						}

						// Buffers are appended to disk when the counter reads 100 before this
						// file's increment. The 101st file triggers the first write, and later
						// writes carry 100 files each.
						if(batchCount == 100) {
							writeToFile(batchfileName, batchFileContents);
							writeToFile(shFileName, shFileContents);
							batchFileContents = new StringBuffer();
							shFileContents = new StringBuffer();
							batchCount = 0;
						}

					} else {
						log("Source is : " +srcPath);
						log("Destination is : " +destPath);

						// ARCHIVE_ONLY and FULL_RESTORE copy, ARCHIVE_PURGE, TXN_RESTORE and
						// JOB_RESTORE move, and PURGE_ONLY deletes. The two restore names match
						// case-sensitively, the others ignore case.
						if(osName.indexOf("Windows") != -1 )  {
							if ("ARCHIVE_ONLY".equalsIgnoreCase(processName) || "FULL_RESTORE".equalsIgnoreCase(processName)) {
								command = "copy /Y " + quoteForBatch(scriptSrcPath) + " " + quoteForBatch(scriptDestPath);
							} else if ("ARCHIVE_PURGE".equalsIgnoreCase(processName) || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
								command = "move /Y " + quoteForBatch(scriptSrcPath) + " " + quoteForBatch(scriptDestPath);
							} else if ("PURGE_ONLY".equalsIgnoreCase(processName)) {
								command = "del /F /Q " + quoteForBatch(scriptSrcPath);
							}
							batchFileContents.append(command+"\n");
							if(batchCount == 100) {
								writeToFile(batchfileName, batchFileContents);
								batchFileContents = new StringBuffer();
								batchCount = 0;
							}

						} else {

							// Shell forms of the same mapping; paths are single-quoted by
							// quoteForShell so that spaces and quotes in file names survive.
							if ("ARCHIVE_ONLY".equalsIgnoreCase(processName) || "FULL_RESTORE".equalsIgnoreCase(processName)) {
								command = " cp -f " + quoteForShell(scriptSrcPath) + " " + quoteForShell(scriptDestPath);
							} else if ("ARCHIVE_PURGE".equalsIgnoreCase(processName) || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
								command = " mv -f " + quoteForShell(scriptSrcPath) + " " + quoteForShell(scriptDestPath);
							} else if ("PURGE_ONLY".equalsIgnoreCase(processName)) {
								command = " rm -f " + quoteForShell(scriptSrcPath);
							}

							shFileContents.append(command+"\n");

							if(batchCount == 100) {
								writeToFile(shFileName, shFileContents);
								shFileContents = new StringBuffer();
								batchCount = 0;
							}
						}

					}
					batchCount++;
				}
			}
			// Writes whatever is still buffered. Any XML case writes both scripts, Windows hosts
			// write only the batch file, and other hosts only the shell file.
			try{
				if (fileExists){
					if((isDestinationXML || isSourceXML) && batchCount > 0) {
						writeToFile(batchfileName, batchFileContents);
						writeToFile(shFileName, shFileContents);
						batchFileContents = new StringBuffer();
						shFileContents = new StringBuffer();
						batchCount = 0;
					} else if(osName.indexOf("Windows") != -1 && batchCount > 0 ){
						writeToFile(batchfileName, batchFileContents);
						batchFileContents = new StringBuffer();
						batchCount = 0;
					} else if(batchCount > 0){
						writeToFile(shFileName, shFileContents);
						shFileContents = new StringBuffer();
						batchCount = 0;
					}
					// Runs locally unless an XML side is involved and an add-on URL is set.
					// Windows runs the .bat directly; other hosts run chmod 777 and then sh. A
					// chmod failure is only logged.
					if(!isDestinationXML && !isSourceXML || !zipUnzipRequired) {
						String[] moveCmd = null;
						if(osName.indexOf("Windows") != -1 ){
							moveCmd = new String[1];
							moveCmd[0] = batchfileName;
						} else {
							String[] executePermissionsCmd = new String[3];
							executePermissionsCmd[0] = "chmod";
							executePermissionsCmd[1] = "777";
							executePermissionsCmd[2] = shFileName;
							try {
								runOSCommand(executePermissionsCmd);
							} catch (Exception e) {
								log.error("error while setting permissions");
							}
							moveCmd = new String[2];
							moveCmd[0] = "sh";
							moveCmd[1] = shFileName;

						}

						// An absent SYNCHRONOUS_MODE counts as "Y"; any other value leaves the
						// script on disk without running it.
						if(moveSynchronously == null || "Y".equalsIgnoreCase(moveSynchronously)) {
							runOSCommand(moveCmd);
						}

						} else {
						if(addOnURL == null || addOnURL.trim().length() == 0) {
							log.debug(" http URl is not provided as destination repository parameter, we assume there is no wrapping required for attachments.");
						} else {
							// The JSP gets the process name and the unique value so it can find
							// the MOVE_ATTACHMENTS_<value> script written above.
							if(moveSynchronously==null || "Y".equalsIgnoreCase(moveSynchronously)) {
								sendRequestToJSP(addOnURL,processName,uniqueValueForFileName);
							}

						}
					}
				}
			} catch (ConnectException ce) {
	    		// A refused connection stays a ConnectException with a service message; every
	    		// other failure is wrapped in a RuntimeException.
	    		log.debug(ce.getMessage());
	    		throw new ConnectException("Class name: " + this.getClass() +
	                    " The File Attachment Service is not running. Restart the service. " + ce);
	    	} catch (Exception e) {
	    		log.debug(e.getMessage());
	    		throw new RuntimeException("Class name: " + this.getClass() + " The following error occurred while moving the attachments: " + e);
	    	}finally {
	    		// Scripts are kept only in asynchronous mode when at least one file was scripted;
	    		// otherwise both are removed, even after a failure.
	    		if(moveSynchronously == null || "Y".equalsIgnoreCase(moveSynchronously) || !fileExists) {
	    			deleteTempFolder(shFileName,batchfileName);
	    		}
	    	}

		}

	}

	/** Deletes the generated script files.
	 *  @param fileOne stores sh file.
	 *  @param fileTwo stores bat file.
	 *  @throws Exception */
	public void deleteTempFolder(String fileOne, String fileTwo)
	throws Exception {
		// Forward slashes are turned into the platform separator before deleting, which matters
		// for zip-path names built with '/'. Delete results are not checked.
		if (fileTwo != null && new File(fileTwo).exists()) {
			fileTwo = fileTwo.replace("/", File.separator );
			new File(fileTwo).delete();
		}
		if ((new File(fileOne).exists())) {
			fileOne = fileOne.replace("/", File.separator );
			new File(fileOne).delete();
		}
	}

	/** Runs OS command.
	 *  @param command Array of String comprising command to be run.
	 * @return 0 when the command exits with code 0.
	 *  @throws Exception  */
	public int runOSCommand(String[] command) throws Exception
	{
		try
		{
		  // Standard error is merged into standard output, so one reader sees all of the command's
		  // messages.
		  ProcessBuilder pb = new ProcessBuilder(command);
		  pb.redirectErrorStream(true);

			Process ps = pb.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			String line = null;
			boolean error = false;
			// Output is read to the end before waiting, so the process cannot block on a full
			// pipe. Any line at all only raises a warning; it does not fail the call.
			line=br.readLine();
			while (line!= null)
			{
	        	log.debug(line);
	    		error = true;
				line=br.readLine();
			}

			int exitValue = ps.waitFor();

			if (error) {
				log.warn("All Attachments might not get moved, please see the logs ");
			}
			// Only a non-zero exit code fails the call; it returns 0 whenever the code is 0.
			if (exitValue != 0)  {
				throw new Exception("Some of the attachments were not moved.  Check the logs.");
			}

			return 0;

		}
		catch (Exception e)
		{
			// Every failure, including the exit-code exception above, is rethrown with the same
			// message prefix.
			throw new Exception("The following error occurred while moving the attachments: " + e);
		}

	}


	/**
	 *  @param fileName The name of the file to append to.
	 *  @param contentsToBeWritten The text to be written.
	 */
	public void writeToFile(String fileName, StringBuffer contentsToBeWritten) throws IOException {
		// Opens in append mode, so repeated calls add chunks to the same script; a write failure
		// becomes a RuntimeException and the writer is closed in every case.
		FileWriter fileWriter = getFileWriter(fileName, true);
		try {
			fileWriter.write(contentsToBeWritten.toString());
			fileWriter.flush();
		}
		catch (IOException ioe) {
			throw new RuntimeException("Class Name: " + this.getClass() + " An error occurred while writing to the file " + fileName.toString() + ".");
		}
		finally {
			fileWriter.close();
		}
	}


	/**
	 *  @param fileName The name of the text file to be opened.
	 *  @param appendTextToEnd
	 */
	private FileWriter getFileWriter(String fileName, boolean appendTextToEnd) {
		FileWriter fileWriter = null;
		try {
			// An open failure, such as a missing temp folder, is wrapped in an unchecked
			// RuntimeException.
			fileWriter = new FileWriter(fileName, appendTextToEnd);
		}
		catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

		return fileWriter;
	}
	/**
	 * This method will send a GET request to the add-on JSP with the process name and the script file name.
	 * @param url
	 * @param processName
	 * @param uniqueValueForFileName
	 * @return
	 * @throws Exception
	 */
	public String sendRequestToJSP(String url,String processName,String uniqueValueForFileName )throws Exception{
		URL serverAddress = null;
		HttpURLConnection httpConn = null;
		String line = null;
		BufferedReader serverOutput   = null;
		StringBuilder outputString   = null;

		try {
			// For example, base U, process ARCHIVE_ONLY and value 42 give
			// U/ZipUnzipFileJSP.jsp?PROCESS_NAME=ARCHIVE_ONLY&FILE_NAME=MOVE_ATTACHMENTS_42. The
			// same two values are also sent as request headers.
			serverAddress = new URL(url + FORWARD_SLASH+ADD_ON_JSP+"?"+REQUEST_PARAM_PROCESS_NAME+"="+processName+"&"+REQUEST_PARAM_FILE_NAME+"="+FILE_NAME+uniqueValueForFileName);
			httpConn = (HttpURLConnection) serverAddress.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.addRequestProperty(REQUEST_PARAM_PROCESS_NAME, processName);
			httpConn.addRequestProperty(REQUEST_PARAM_FILE_NAME, FILE_NAME+uniqueValueForFileName);
			httpConn.connect();


		   // A code other than 200 is not treated as an error here; reading the body of an error
		   // response throws and ends up in the catch below.
		   int responseCode = httpConn.getResponseCode();

		   if(200==responseCode)
			  log("Success");

		   serverOutput = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
		   outputString = new StringBuilder();

		   while ((line = serverOutput.readLine()) != null) {
		    outputString.append(line + "\n");
		   }
		   System.out.println(outputString);
		} catch (ConnectException ce) {
    		log.info("The File Attachment Service is down. Restart the service.");
    		throw ce;
    	} catch (Exception e) {
    		// A ConnectException is rethrown unchanged, so moveFile can report that the service is
    		// down; other errors carry whatever output was read.
    		throw new RuntimeException(outputString+""+e);
		} finally {
			if(httpConn != null){
				httpConn.disconnect();
			}
			if(null != serverOutput){
				serverOutput.close();
			}
		}

		// The returned text is always "success"; failures surface only as exceptions.
		return "success";
	}


	/**This method will return the names of the attachment detail tables of the entity
	 * @param entityId
	 * @return List<String>
	 */
	public List<String> getAttachmentDetailsTableName(int entityId) {
		AMJdbcTemplate amJdbcTemplate = this.getAmjdbcTemplate();
		List listInstanceBean = null;
		List<String> lstTableName = new ArrayList<String>();

		try {
			// Reads META_TABLE_NAME from each row for the entity id on the home platform; an
			// empty-result exception yields an empty list.
			listInstanceBean	= amJdbcTemplate.queryForList(GET_ATTACHMENT_DETAILS_TABLE_NAME, this.getHomePlatformId(), new Object[]{entityId});
			for(Object obj : listInstanceBean) {
				Map lom = (ListOrderedMap)obj;
				lstTableName.add((String)lom.get("META_TABLE_NAME"));
			}
		} catch (EmptyResultDataAccessException erdae) {

		}
		return lstTableName;
	}

	/**This method will return whether the repository is Siebel or not
	 * @param repId
	 * @return boolean
	 */
	public boolean isPFSiebel(int repId) {
		DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
		// True only when the repository's product family id is 3.
		int pfId = repDAO.getProductFamilyId(repId);
		if (pfId == 3) {
			return true;
		}
		return false;
	}

	/**
	 * This method will return the AMJdbcTemplate Object of the AM home DAO
	 *
	 * @return AMJdbcTemplate
	 */
	private AMJdbcTemplate getAmjdbcTemplate() {
		// Uses the home DAO's template, not the archive metadata DAO's template used in
		// executeStep.
		AMHomeDAOImpl AMos = (AMHomeDAOImpl) AMBeanFactory.get("amhomeDao");
		return AMos.getAmJdbcTemplate();
	}

	/** This method returns archive job details
	 * @param loaderJobId
	 * @return ArrayList<Integer>
	 * @throws Exception
	 */
	public ArrayList<Integer> getArchiveJobForSchedule(int loaderJobId) throws Exception {
		// Finds the loader job's schedule id, then the JOB_ID of each archive job recorded for
		// that schedule.
		JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao", this.getHomePlatformId());
		int scheduleId = jobDAO.getScheduleId(loaderJobId);
		List archiveJobDetails = getAmjdbcTemplate().query(GET_ARCHIVE_JOB_DETAILS, this.getHomePlatformId(), new Object[]{new Integer(scheduleId)},
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getInt("JOB_ID");
					}
		});

		// Returns null only if the query itself returns null; no matching jobs give an empty list.
		if (archiveJobDetails == null)
			return null;


		ArrayList<Integer> lstArchiveJobs = new ArrayList<Integer>();
		for (Object rec : archiveJobDetails) {
			int archiveJobId = ((Integer) rec).intValue();
			lstArchiveJobs.add(new Integer(archiveJobId));
		}

		return lstArchiveJobs;
	}




	public static void main(String[] args) throws Exception {

	}



	private void log(String msg) {
		// Writes straight to standard error, bypassing the logger used elsewhere.
		System.err.println(msg);
	}

	/**
	 * Wraps the value in single quotes and writes each embedded quote as '\'', for example it's
	 * becomes 'it'\''s'; null becomes an empty quoted argument.
	 */
	private static String quoteForShell(String value) {
		if (value == null)
			return "''";
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Wraps the value in double quotes and doubles each % so cmd does not expand it, for example
	 * 50%off.txt becomes "50%%off.txt". Names containing a double quote, CR or LF are refused with
	 * IllegalArgumentException.
	 */
	private static String quoteForBatch(String value) {
		if (value == null)
			return "\"\"";
		if (value.indexOf('"') != -1 || value.indexOf('\r') != -1 || value.indexOf('\n') != -1)
			throw new IllegalArgumentException("Invalid characters in file name: " + value);
		return "\"" + value.replace("%", "%%") + "\"";
	}

}
