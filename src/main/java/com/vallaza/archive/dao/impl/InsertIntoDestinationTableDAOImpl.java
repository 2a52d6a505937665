/*
 * Moves the rows of one archive entity's tables from a source repository to a destination. The
 * destination is either a database, loaded through copyTableDataUsingJDBC and optionally a
 * database link, or a file platform (FAS, LEGACY_FAS or DELIMITER_FILE) that receives data files.
 * copyTableToDestination drives each table: it picks connections, reads the column list, builds a
 * SELECT through getSelectStmt or getSelectStmtForRefData, can clear rows an earlier run of the
 * same job left behind, and hands the statement to a copy DAO. Where clauses of reference tables
 * are rewritten by addArchiveInsertStmt, replaceEntityTable and replaceTableName, which swap
 * entity table names for staging or interim ones. createMetadataXml writes the metadata file that
 * lists exported metadata rows and the data files found per table, so it is meant to run once
 * those files are written. Static flags read once from system properties at class load steer
 * row-count validation, threading indexes and append hints.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.CopyTableDataToBCPDAO;
import com.vallaza.archive.dao.CopyTableDataToDelimiterFileDAO;
import com.vallaza.archive.dao.CopyTableDataToFileDAO;
import com.vallaza.archive.dao.CopyTableDataToXmlFileDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.archive.dao.InsertIntoDestinationTableDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.dao.TriggerStatePersistorDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Takes its connection helpers (getJdbcTemplateForApps, getJdbcTemplateForStaging,
 * closeJdbcTemplate), step logging and the entity-table select builder from its superclass chain.
 * The constants interface supplies INVALID_SEPARATORS. The class declares no instance fields, so
 * each copy gets what it needs through parameters. The static flags below are shared by every
 * instance and are fixed once the class has loaded.
 */
public class InsertIntoDestinationTableDAOImpl extends InsertIntoTableDAOImpl implements InsertIntoDestinationTableDAO, InformiaArchiveConstants{

    
	/* Constant to denote APP_ENTITY_TABLE_ID is not in use */
	protected final static int APP_ENTITY_TABLE_ID_NOT_IN_USE = 0; 
	
	/**
	 * Set once at class load from the validateRowCountBeforeDelete system property, and only "Y"
	 * in any case turns it on. When it is on, copies store the inserted row count per meta table
	 * through insertRowCountInRowCountValidationTable, and the file path also runs the count query
	 * that the entity-table select builder may return as a third element.
	 */
	public static boolean validateRowCountBeforeDelete = false;
	
	/**
	 * Characters that the DELIMITER_FILE branch turns into underscores when it builds a file name
	 * from the entity table name. The default is slash and backslash. The special-chars system
	 * property replaces the whole list with its value split on single spaces, so a value of "/ \
	 * :" yields three entries.
	 */
	public static String []splChars = {"/", "\\" };
	public static final String INFORMIA_BCP_SPECIAL_CHARS_LIST ="informia.bcp.specialChars";
	
	/**
	 * When true, populateTempTableForThreading adds a unique index on the ROWNUM and ROWID helper
	 * columns of each temp table it fills, right after loading it.
	 */
	private static boolean createIndexOnThreadingTable = false;
	private static final String CREATE_INDEX_ON_THREADING_TABLE = "informia.createIndexOnThreadingTable";
	/**
	 * When true, restore copies pass 0 as the last argument of copyTableDataUsingJDBC, and 1 when
	 * false. Non-restore copies call the overload that has no such argument.
	 */
	private static boolean useAppendHintForRestore = false;
	private static final String USE_APPEND_HINT_FOR_RESTORE = "informia.useAppendHintForRestore";
	
	static{
		// Each flag keeps its default unless its property is set, so a missing property never
		// flips a value.
		String validateRowCountBeforeDeleteProperty = System.getProperty("informia.validateRowCountBeforeDelete");
		if("Y".equalsIgnoreCase(validateRowCountBeforeDeleteProperty)) {
			validateRowCountBeforeDelete = true;
		}
		if (System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST)!=null)
		{
			splChars = System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST).split(" ");
		}
		String propertyValue = System.getProperty(CREATE_INDEX_ON_THREADING_TABLE);
		if (propertyValue != null) {
			// Boolean.valueOf gives true only for "true" in any case, so any other value, "Y"
			// included, sets the flag to false.
			createIndexOnThreadingTable = Boolean.valueOf(propertyValue);
		}
		propertyValue = System.getProperty(USE_APPEND_HINT_FOR_RESTORE);
		if (propertyValue != null) {
			useAppendHintForRestore = Boolean.valueOf(propertyValue);
		}
	}
	 /**
	  * Copies a table to the destination repository
	  * @param jobId Job ID
	  * @param jobStepId Job Step ID
	  * @param entityTableBean Entity Table Bean for the table that needs to be copied
	  * @param tableName Name of the table
	  * @param definitionBean DefinitionBean Object Containing Metadata for that Defn id
	  * @throws Exception
	  */
    public void copyTableToDestination(int jobId, 
            int jobStepId, 
            EntityTableBean entityTableBean,
            int entityId,
            String tableName, 
            DefinitionBean definitionBean, 
            boolean isResumeMode, 
            boolean isRefDataThread,
            EntityRefTableBean entityRefTableBean,
            EntityStepBean entityStepBean) throws Exception {
    	
    	// Copies one entity table, or one reference table when isRefDataThread is true, for the
    	// given job step. An executable attached to the entity step replaces the copy entirely.
    	// The FAS and LEGACY_FAS platforms register columns and write data files. Other
    	// destinations may write delimited files and are then loaded row by row while writeToDB
    	// stays true. The USE_META_SCHEMA attribute read here is passed to useMetaSchema wherever
    	// the code chooses between a table's meta schema and the source apps schema.
    	RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
    	int metaTableId =0;
    	metaTableId=entityTableBean.getMetaTableId();
    	log.debug("metaTableId:"+metaTableId);
    	
    	ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		// The table type comes from home-platform metadata. Type "V" marks a table whose columns
		// come from getColumnDetailsForVirtualView rather than the database, and such a table
		// never gets a threading temp table.
		String tableType = archiveMetadataDao.getTableType(metaTableId);
		
    	boolean isSubsetMode=false;
    	boolean commitTransactionByTable=true;
    	// Subset mode is global and comes from the archiveMode system property. It keeps the
    	// entity table id literal out of the generated selects and strips the helper columns
    	// before the final copy. commitTransactionByTable starts true, and only a committing
    	// transaction restore clears it.
    	if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode"))) {
    		isSubsetMode = true;
    	}
    	
    	
        /* Mark that processing table has started */
        logTableWorking(jobStepId, tableName);
        int sourcePlatformId = definitionBean.getSourcePlatformId();
        int destinationPlatformId = definitionBean.getDestinationPlatformId();
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        // Two metadata DAOs are in play. archiveMetadataDao belongs to the home platform and
        // serves table type, virtual views and row-count validation. archiveMetadataDAO belongs to
        // the source platform and serves staging names, schemas and columns. Each is looked up by
        // platform id, so swapping them changes which platform's bean answers.
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", sourcePlatformId);
        int defnId = definitionBean.getId();
        // The process name drives most branches below. TXN_RESTORE and JOB_RESTORE are restores,
        // and ARCHIVE_ONLY, PURGE_ONLY and ARCHIVE_PURGE are the processes that may run an
        // executable.
        String processName = archiveDefnDAO.getProcessName(defnId);
        
        // For archive and purge processes, a step with a non-blank executable name runs that class
        // through executeStep and returns. This happens before any connection is opened, so the
        // outer try and its finally are never entered.
        if (entityStepBean!=null &&("ARCHIVE_ONLY".equals(processName) || "PURGE_ONLY".equals(processName) || "ARCHIVE_PURGE".equals(processName))) {
        	String executeableName = entityStepBean.getExecutableName();
        	if(executeableName!=null && executeableName.trim().length()>0) {
        		log.info(" Calling Executable :"+executeableName);   
        		String javaClassName=null;
        		HashMap<String, String> xecutableParams = new HashMap<String, String>();
        		executeableName = StringUtil.replaceAll(executeableName, "java://", "");
        		if(executeableName != null && executeableName.contains("(")){
        			try {
	        			javaClassName=executeableName.substring(0, executeableName.indexOf("("));
	        			String params = executeableName.substring(executeableName.indexOf("(") + 1, executeableName.indexOf(")"));
	        			String[] paramsArr = params.split(",");
	        			for (String p : paramsArr) {
	        				String[] paramEles = p.split("=");
							xecutableParams.put(paramEles[0],paramEles[1]);
						}
				 
        			} catch (Exception e) {
        				throw new Exception("Exception occured while parsing executable: " + executeableName + " Details: " + e.getMessage());
					}
        		}else {
        			javaClassName = executeableName;
        		}
	       		 
	       		// The comparison is against this object's runtime class name, so an executable
	       		// that names this same copier is rejected before any class is loaded.
	       		if(this.getClass().getCanonicalName().equals(javaClassName)){
	       			 throw new Exception("Invalid executable name: " + javaClassName);
	       	    }
	       		
	            // The named class needs a no-argument constructor and must extend
	            // EntityStepDAOImpl, or newInstance or the cast fails. It receives the JDBC
	            // template, the home platform id and the parsed parameters before executeStep runs
	            // with a null last argument.
	            EntityStepDAOImpl deletePfvDAO=(EntityStepDAOImpl)Class.forName(javaClassName).newInstance();
	            deletePfvDAO.setAmJdbcTemplate(getAmJdbcTemplate());
	            deletePfvDAO.setHomePlatformId(getHomePlatformId());
	            deletePfvDAO.setXecutableParams(xecutableParams);
	            deletePfvDAO.executeStep(jobId, jobStepId, definitionBean, entityStepBean,null);
	            return;
        	}
        }
        
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
        ArchiveUtilsDAO archiveUtils = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO",sourcePlatformId);
        int entityTableId = entityTableBean.getId();
        String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        int productFamilyId=archiveMetadataDAO.getProductFamilyId(entityId);
        // An entity table id of 0 (APP_ENTITY_TABLE_ID_NOT_IN_USE) skips the staging name lookup.
        // tableNameInStagingSchema then stays null, and the staging and ROWID branches below pass
        // that null on.
        String tableNameInStagingSchema = null;

        /* get the table name in staging schema only if entityTableId is non-zero */
        if (entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE)
        { 	
        	tableNameInStagingSchema = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableId, jobId, processName);
        }
        String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        // The staging schema comes from the source repository's STAGING_USERNAME, while both apps
        // schemas come from APPS_USERNAME of their own repository.
        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
        /*
         * For source operations, a JDBC connection is required since it is executing
         * queries with a large volume of data that have to be fetched using the 
         * specified fetch size. The source connections must be open as long as
         * the data is being fetched. 
         */
        JdbcTemplate sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
        // The templates start as null so the outer finally can tell which connections were
        // actually opened. refDataRepId also decides whether refJdbcTemplate gets closed there.
        JdbcTemplate destinationJdbcTemplate = null;
        JdbcTemplate triggerJdbcTemplate = null;
        JdbcTemplate refJdbcTemplate = null;
        String refDataRepId=null;
        try {
            // rowCount is replaced only by a real count: from the ROWID staging copy, from the
            // optional count query on the file path, or from the main JDBC copy. If validation is
            // on and none of these ran, -1 is what gets stored.
            long rowCount =-1;
        	String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
        	PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",getHomePlatformId());
        	PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
        	// Database destinations get a destination connection here. For FAS and LEGACY_FAS it
        	// stays null unless a seamless-access repository supplies one later.
        	if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName())) {
        		// A restore that commits per transaction reuses a connection persisted per job and
        		// repository, so every table goes through one session. Setting
        		// commitTransactionByTable to false keeps the outer finally from closing that
        		// connection.
        		if("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)){ //Handle locked tables by using the same database connection
        			destinationJdbcTemplate = AbstractArchiveEngineDAOImpl.getPersistedJdbcTemplateForApps(jobId,definitionBean.getDestinationRepositoryId());
        			commitTransactionByTable=false;	
        		}else{	
        			// Every other case opens a connection of its own for this table, and the outer
        			// finally closes it.
        			destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(),jobId);
                	commitTransactionByTable=true;
        		}
        	}
            /* For restore jobs, open another connection for disabling and enabling the triggers */
            if(("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName))) {
        		log.debug("Opening trigger connection for rep "+definitionBean.getDestinationRepositoryId());
            	triggerJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(),jobId); 
            } 
        	
            /* Get a list of columns for the table from the source schema */
            List<ColumnBean> sourceColumnList = new ArrayList<ColumnBean>();
            boolean addLobId = false;
            String selectStmt = "";
            String selectStmtNoJobId = "";
            // USE_STAGING makes the staging copy the select source. CUST_ATTR1 names a version
            // table to compare. DBLINK_NAME makes selects remote and allows parallel hints.
            // PARALLEL_DEGREE_INSERT, COMMIT_INTERVAL_INSERT and FETCH_SIZE tune the copy. For
            // seamless-access repositories the link, degree and commit interval are replaced
            // further down.
            String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
            String customTableName = definitionBean.getSourceRepositoryAttribute("CUST_ATTR1").getAttributeValue();
            String dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();
            String insertDop = definitionBean.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
            String commitIntervalValue = definitionBean.getDestinationRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
            String fetchSizeValue =  definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
            
            /* History and ERP versions comparison */
            if(customTableName!=null && customTableName.trim().length()>0){
            	// For a table T and link L the query reads "select 1 from T@L a, T b" joined on
            	// parameter_1 to parameter_3, so it returns a row only when both sides agree. An
            	// empty result stops the copy with the version-mismatch error. More than one
            	// matching row raises a different Spring exception, which is not caught here.
            	StringBuffer customQuery = new StringBuffer();
            	customQuery.append("select 1 from ");
            	customQuery.append(customTableName+"@");
            	customQuery.append(dbLinkName+ " a,");
            	customQuery.append(customTableName+ " b ");
            	customQuery.append("WHERE a.parameter_1 = b.parameter_1 ");
            	customQuery.append("AND a.parameter_2 = b.parameter_2 ");
            	customQuery.append("AND a.parameter_3 = b.parameter_3");

            	try{          		
            		destinationJdbcTemplate.queryForObject(customQuery.toString(),String.class);
            	}
            	catch(EmptyResultDataAccessException e) {
                    log.error("ERP/History Versions Do Not Match");
                    String errorMessage = "ERROR: History and ERP Table Versions not the same. Please update SYSTEM_PARAMETER table on history once changes are made.";
                    throw new Exception(errorMessage);
            	}
            }
            
            // Archiving from history is on whenever REF_DATA_REP_ID is non-blank. Both restore
            // processes and history runs clear includeJobId, so the job id literal is not put in
            // front of their selects.
            boolean archiveFromHistory = false;
			refDataRepId =   definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			if(refDataRepId!=null && refDataRepId.trim().length()>0)
				archiveFromHistory =true;
			DataRepositoryDAO repDao = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
			// The product family version id of the source repository is passed to the file writers
			// as pfvId.
			int pfvId = repDao.getProductFamilyVersionId(definitionBean.getSourceRepositoryId());
			boolean includeJobId=true;
			if("TXN_RESTORE".equals(processName))
				includeJobId = false;
			if("JOB_RESTORE".equals(processName))
				includeJobId = false;
			if(archiveFromHistory)
				includeJobId = false;
 
            // Staging branch: the columns are read from the staging copy of the table, not from
            // the application table.
            if("Y".equals(useStaging)) {
                // Get the column details from the source table
            	if (tableNameInStagingSchema != null)
            	{	sourceColumnList = dbUtilsDAO.getColumnDetails(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);}
            	
                // Remove VALLAZA_ROWID, if any from the list. It cannot
                // be used to insert data
                List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
                // The ROWID and LOB id helper columns are gathered first and removed after the
                // loop, because removing them inside a for-each would throw
                // ConcurrentModificationException.
                for(ColumnBean columnBean : sourceColumnList) {
                    if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())) {
                        applColumns.add(columnBean);
                    }
                    else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                        applColumns.add(columnBean);
                    }
                }
                for(ColumnBean columnBean : applColumns)
                    sourceColumnList.remove(columnBean);
                // Formula columns are dropped for every destination except the two file platforms,
                // which keep them.
                if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName()))
                	sourceColumnList = dbUtilsDAO.removeFormulaColumn(sourceColumnList);
                // addLobId true is passed to the final copy.
                addLobId = true;
                String []selectStmtAndDop = null;
                // Restores and history runs carry neither the job id column nor
                // APP_ENTITY_TABLE_ID, so both are removed with the iterator before any select is
                // built.
                if( "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) ||archiveFromHistory ) {
                    // Restore jobs do not carry the job id or entity table id column
                    for(Iterator<ColumnBean> colIt = sourceColumnList.iterator(); colIt.hasNext();) {
                        ColumnBean columnBean = colIt.next();
                        if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName()) ||
                         "APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                            colIt.remove();
                        }
                    }
                    // The two selects share a column list. selectStmtAndDop, with entity table id
                    // 0, feeds the database copy. selectStmtNoJobId, with the real id, feeds the
                    // file writers. With appendJobId false, neither starts with the job id
                    // literal.
                    selectStmtAndDop = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0,true,entityTableBean);
                    selectStmtNoJobId = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, entityTableId,true,entityTableBean)[0];
                } else {
                	// File archive destinations: drop the row number column from the column list
                	if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) {
	                	DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",definitionBean.getSourcePlatformId());
						// The first element of the returned array is a column name. The column is
						// dropped only when that name is the ROWNUM helper name.
						String []rownumColumn = dbUtils.getRowNumberColumnDetails();
						if(rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")) {
		                	List<ColumnBean> sourceColmnListTemp = sourceColumnList;
		    				for(ColumnBean colBean : sourceColumnList) {
		    					if("VALLAZA_ROWNUM".equalsIgnoreCase(colBean.getColumnName())) {
		    						sourceColmnListTemp.remove(colBean);
		    						break;
		    					}	
		    				}
		                	sourceColumnList = sourceColmnListTemp;
						}
                	}
	                // Subset mode passes entity table id 0 to both selects, so neither gets an
	                // entity table id literal.
	                if(isSubsetMode) {
	                	selectStmtNoJobId = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0,true,entityTableBean)[0];
	                	selectStmtAndDop = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0,true,entityTableBean);
	                }
	                else {
	                	// Outside subset mode, the file select omits the job id, while the
	                	// database select includes it when includeJobId allows.
	                	selectStmtNoJobId = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, entityTableId,true,entityTableBean)[0];
	                	selectStmtAndDop = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId,true,entityTableBean);  
	                }
                }
                // The second element is the degree getSelectStmt settled on: the configured value
                // when a link is set, otherwise "0".
                selectStmt = selectStmtAndDop[0];
                insertDop = selectStmtAndDop[1];
            } else {
            	// Non-staging branch: the schema is the entity table's or reference table's own,
            	// subject to the check below.
            	String schemaName = null;
            	if(!isRefDataThread)
            		schemaName=entityTableBean.getSchema();
            	else
            		schemaName=entityRefTableBean.getSchemaName();
		    		
            	archiveMetadataDAO.getProductFamilyVersionId(entityId);
            	// The table's own schema is kept only when useMetaSchema allows it and the schema
            	// is none of the three fixed application schema names. Otherwise the source apps
            	// schema replaces it.
            	if("SYSADM".equalsIgnoreCase(schemaName) || "SIEBEL".equalsIgnoreCase(schemaName) || "DELTEK".equalsIgnoreCase(schemaName) ||  !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
            		schemaName = sourceSchemaName;
            	}
            	// Restores read their column layout from the source apps schema by plain table
            	// name.
            	if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
            		sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, sourceJdbcTemplate);
            	}
            	else {
            		if(archiveFromHistory) {
            			// History reference-table threads read column details from the reference
            			// data repository. The connection is opened just for this lookup and
            			// closed in the finally even when the lookup fails.
            			if(isRefDataThread){
            				JdbcTemplate refDataSourceJdbcTemplate = getJdbcTemplateForApps(new Integer(refDataRepId),jobId);
            				try {
            					sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, schemaName, refDataSourceJdbcTemplate);
            				} finally {
            					closeJdbcTemplate(refDataSourceJdbcTemplate, Integer.parseInt(refDataRepId), jobId);
            				}
            			}
            			else
            				sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, sourceJdbcTemplate);
            		}
            		else if("LEGACY_ADAPTER".equalsIgnoreCase(platformBean.getPlatformName())) {
            			sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, sourceJdbcTemplate);
            		}
            		else if("V".equalsIgnoreCase(tableType)) {
            			AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
            			sourceColumnList = archiveMetadataDao.getColumnDetailsForVirtualView(metaTableId,amJdbcTemplate);
            		}
            		else                   
            			sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, schemaName, sourceJdbcTemplate);
            	}
            
            	// Remove JOB_ID, if any from the list. It cannot
            	// be used to insert data
            	List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
            	// The job id and entity table id columns are removed here. For non-restores they
            	// are added back in fixed positions after the select is built.
            	for(ColumnBean columnBean : sourceColumnList) {
            		if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName()) || "APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
            			applColumns.add(columnBean);
            		}
            	}
            	for(ColumnBean columnBean : applColumns) {
            		sourceColumnList.remove(columnBean);
            	}
            
            	// Remove FORMULA columns
            	if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName()))
            		sourceColumnList = dbUtilsDAO.removeFormulaColumn(sourceColumnList);
            
            	// With USE_ROWID set to "Y", the ROWID staging block further down runs.
            	String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();

            	String [] selectStmtAndDop =null;
            
            	// Entity tables go through the entity-table select builder with the bean and the
            	// definition. Subset mode passes 0 there too, so no entity table id literal is
            	// added.
            	if (entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE) {
            		if(isSubsetMode){
            			selectStmtAndDop = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N",jobId, false,jobStepId,0,true);
            			selectStmtNoJobId = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N",jobId, false,jobStepId,0,true)[0];	
            		}else{
            			selectStmtAndDop = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N",jobId, includeJobId,jobStepId,entityTableId,true);
            			selectStmtNoJobId = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N",jobId, false,jobStepId,entityTableId,true)[0];
            		}
            	}
            	else
            	{
            		// Without an entity table id, the select reads straight from the staging copy
            		// or from the source table itself.
            		if("Y".equalsIgnoreCase(useStaging)){
            			selectStmtAndDop = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId,true,entityTableBean);
            		}
            		else
            			selectStmtAndDop = getSelectStmt(jobId, jobStepId, tableName, schemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId,true,entityTableBean);
            	}
            	// addLobId stays true on this branch as well.
            	addLobId = true;
            
            	// Use the rowid of the table to retrieve data
            	if("Y".equals(useRowId)) {
            		ColumnBean columnBean = new ColumnBean();
            		columnBean.setColumnName("VALLAZA_ROWID");
            		columnBean.setColumnType(dbUtilsDAO.getRowIdColumnDetails()[1]);
            		columnBean.setNullable(setNullableForVallazaJobId());
            		List<ColumnBean> columnList = new ArrayList<ColumnBean>();
            		List<String> primaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(entityTableBean.getMetaTableId());
            		if(primaryKeyColumns.size() > 0) {
            			for(ColumnBean column : sourceColumnList) {
            				if(primaryKeyColumns.contains(column.getColumnName()))
            					columnList.add(column);
            			}
            			// An existing staging table must be empty. A non-empty one stops the copy
            			// with an exception, and an empty one is dropped so executeCreateTable
            			// below can create it fresh.
            			if(dbUtilsDAO.doesTableExist(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate) ) {
            				if(!dbUtilsDAO.isTableEmpty(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate)) {
            					throw new Exception("The staging table " + stagingSchemaName + "." + tableNameInStagingSchema + " must be empty in order to perform a delete using RowID.");
            				}
            				else 
            					dbUtilsDAO.dropTable(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
            			}
            			String [] selectStmtAndDopForRowId = null;
            			if(entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE) {
            				// For entity tables, the select comes from the key columns with "Y" as
            				// its mode flag. Otherwise the all-columns staging select is reused.
            				selectStmtAndDopForRowId = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, columnList, "Y", jobId, false,jobStepId, false);
            			}
            			else
            			{
            				// If the table was not populated in staging schema, the select statement generated
            				// in getSelectStmt will be used to insert data into the staging schema
            				selectStmtAndDopForRowId = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId,false,entityTableBean);                        
            			}
            			// The ROWID helper column is appended after the select was built, so it
            			// comes last in both the create script and the insert column list. Its
            			// type is getRowIdColumnDetails()[1], and its nullability comes from
            			// setNullableForVallazaJobId.
            			columnList.add(columnBean);                    
            			String createTableScript = dbUtilsDAO.getCreateTableScript(tableNameInStagingSchema, stagingSchemaName, columnList);                    
            			// The staging tablespace attribute is passed as both tablespace arguments.
            			dbUtilsDAO.executeCreateTable(sourceJdbcTemplate, new StringBuffer(createTableScript),
            					definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
            					definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
            			selectStmt=selectStmtAndDopForRowId[0];
            			// History runs point unmanaged tables at the job's database link and
            			// rewrite entity schema names to the source apps schema before copying.
            			if (archiveFromHistory) {
            				refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            				Integer refDataRepIdInt = null;
            				if(refDataRepId!=null && refDataRepId.trim().length()>0)
            					refDataRepIdInt = Integer.parseInt(refDataRepId.trim());
            				int srcRepId = definitionBean.getSourceRepositoryId();
            				String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
            				selectStmt = archiveUtils.replaceUnmanagedTableSchemaName(selectStmt, entityId, getDblinkName(jobId, jobStepId),srcRepId,refDataRepIdInt);
            				selectStmt = archiveUtils.replaceSchemaName(selectStmt,archiveMetadataDAO.getEntityTables(entityId),appsSchemaName);
            			}
            			CopyTableDataDAO copyTableDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", ((destinationPlatformId == 10) ? sourcePlatformId : destinationPlatformId) );
            			long count = 0 ;
            			// Source and target of this copy are both the source repository. Only
            			// restores pass the append-hint argument.
            			if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
            				count = copyTableDAO.copyTableDataUsingJDBC(tableNameInStagingSchema, 
            						stagingSchemaName,
            						columnList,
            						selectStmt,
            						sourceJdbcTemplate,
            						sourceJdbcTemplate,
            						sourcePlatformId,
            						sourcePlatformId,
            						definitionBean.getSourceRepositoryId(),
            						definitionBean.getSourceRepositoryId(),
            						commitIntervalValue,
            						fetchSizeValue,
            						selectStmtAndDopForRowId[1],
            						null,
            						false,
            						commitTransactionByTable
            						,useAppendHintForRestore ? 0 : 1
            						);
            			}	else{
            				count = copyTableDAO.copyTableDataUsingJDBC(tableNameInStagingSchema, 
            						stagingSchemaName,
            						columnList,
            						selectStmt,
            						sourceJdbcTemplate,
            						sourceJdbcTemplate,
            						sourcePlatformId,
            						sourcePlatformId,
            						definitionBean.getSourceRepositoryId(),
            						definitionBean.getSourceRepositoryId(),
            						commitIntervalValue,
            						fetchSizeValue,
            						selectStmtAndDopForRowId[1],
            						null,
            						false,
            						commitTransactionByTable
            						);
            			}
            			// The log names the staging table with the entity table in brackets, such
            			// as "T_STG [T]".
            			logTableInserted(jobStepId, tableNameInStagingSchema + " [" + entityTableBean.getName() + "]", count);
            			rowCount=count;
            		}
            	}
            	// The main select and degree are taken after the ROWID block, so the ROWID
            	// statement only feeds the staging copy above.
            	selectStmt=selectStmtAndDop[0];
            	insertDop = selectStmtAndDop[1];
            }
            
            if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
                // If it is resume mode, it is necessary to delete existing data for this job
                if(isResumeMode && ("JOB_RESTORE".equals(processName) || ("TXN_RESTORE".equals(processName) && !"Y".equals(commitTransaction)))) {
                    log.debug("Calling deleteExistingDataForRestore");
                    deleteAnyExistingDataInDestinationForRestore(jobId, jobStepId, definitionBean, sourceJdbcTemplate, entityTableBean);
                    log.debug("Back from deleteExistingDataForRestore");
                }
            	archiveMetadataDAO.getProductFamilyVersionId(entityId);
                // Under the same rule as the source schema choice, but inverted, restores write
                // into the entity table's own schema when useMetaSchema allows and the apps schema
                // is none of the three fixed names.
                if(!"SYSADM".equalsIgnoreCase(destinationSchemaName) && !"SIEBEL".equalsIgnoreCase(destinationSchemaName) && !"DELTEK".equalsIgnoreCase(destinationSchemaName) && archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)){
    			    destinationSchemaName = entityTableBean.getSchema();
    		     }
            }
            else {
               /* If it is resume mode and an entity id is there, it is necessary to delete any data from the 
                * destination schema for the current job
                */
               if (!("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) &&
                   isResumeMode == true && entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE) {
                // On resume, database destinations first delete the rows this job already wrote
                // for the entity table. File platforms skip this step, and so does entity table id
                // 0.
                deleteAnyExistingDataInDestinationForCurrentJob(jobId, jobStepId, entityTableId, destinationSchemaName, tableName, destinationJdbcTemplate, definitionBean);
               } 
                // Add the VALLAZA_JOB_ID and ENTITY_TABLE_ID
            ColumnBean columnBean = new ColumnBean();
            // The job id column goes first and APP_ENTITY_TABLE_ID last, matching getSelectStmt,
            // which emits the job id literal before the columns and the entity table id after
            // them. For example, [A, B] becomes [job id, A, B, APP_ENTITY_TABLE_ID] against SELECT
            // 42, "A", "B", 7.
            columnBean.setColumnName("VALLAZA_JOB_ID");
            columnBean.setColumnType("NUMERIC");
            columnBean.setPrecision(10);
            columnBean.setLength(10);
            columnBean.setNullable(false);
            sourceColumnList.add(0, columnBean);
            columnBean = new ColumnBean();
            columnBean.setColumnName("APP_ENTITY_TABLE_ID");
            columnBean.setColumnType("NUMERIC");
            columnBean.setPrecision(10);
            columnBean.setLength(10);
            columnBean.setNullable(true);
            // Adding at index size() appends, so APP_ENTITY_TABLE_ID ends up as the last column.
            int last = sourceColumnList.size();
            sourceColumnList.add(last, columnBean);
            }
            
            String strMaxFileSize = definitionBean.getDestinationRepositoryAttribute("MAX_FILE_SIZE").getAttributeValue();
            // The default is 1024*1024*1024 = 1,073,741,824 bytes, which still fits in an int. A
            // configured value is in megabytes and is multiplied as a long, so "500" gives
            // 524,288,000. A non-numeric value throws NumberFormatException.
            long maxFileSize = 1024*1024*1024;
            if(strMaxFileSize != null && strMaxFileSize.trim().length() > 0)
                maxFileSize = Long.parseLong(strMaxFileSize)*1024*1024;
            
            String strExternalLargeObjects = definitionBean.getDestinationRepositoryAttribute("EXTERNAL_LARGE_OBJECTS").getAttributeValue();
            boolean externalLargeObjects = false;
            if("Y".equals(strExternalLargeObjects)) {
                externalLargeObjects = true;
            }
            /*  For FAS, large objects are always written to separate files */
            if("FAS".equalsIgnoreCase(platformBean.getPlatformName())) {
                externalLargeObjects = true;
            }
            String directory =  definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();
            String seamlessAccessRepId = null;
            String includeRefData = definitionBean.getDestinationRepositoryAttribute("INCLUDE_REF_DATA").getAttributeValue();
            String seamlessAccessReqd = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue();
            boolean compressFile = "Y".equals(definitionBean.getDestinationRepositoryAttribute("COMPRESS_FILE").getAttributeValue());
            // The reference and seamless repository ids are read only when their "Y" switches are
            // set. Otherwise refDataRepId keeps its earlier value, and seamlessAccessRepId stays
            // null.
            if("Y".equals(includeRefData))
            	refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            if("Y".equals(seamlessAccessReqd))
            	seamlessAccessRepId = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID").getAttributeValue();
            
            refJdbcTemplate = null;
            boolean writeToDB = true;
            // File platforms write to a database only when a seamless-access repository is set.
            // Without one, writeToDB is false and only files are produced.
            if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())){
                if(seamlessAccessRepId==null || seamlessAccessRepId.trim().length()==0){
                	writeToDB = false;
                }
                else {
                	writeToDB = true;
                	// The seamless repository's link, degree, commit interval, connection and apps
                	// schema replace the destination values used by the database copy below.
                	DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
                	HashMap<String, String> repAttrs = dataRepDAO.getRepositoryAttributeNameValue(Integer.parseInt(seamlessAccessRepId));
                	dbLinkName = repAttrs.get("DBLINK_NAME");
                	insertDop = repAttrs.get("PARALLEL_DEGREE_INSERT");
                	commitIntervalValue = repAttrs.get("COMMIT_INTERVAL_INSERT");
                	destinationJdbcTemplate = getJdbcTemplateForApps(Integer.parseInt(seamlessAccessRepId),jobId);
                    destinationSchemaName = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", Integer.parseInt(seamlessAccessRepId)).getAttributeValue();
            		// On the seamless repository, rows of this job and entity table are deleted
            		// whether or not the run resumes, so each run reloads them.
            		if(entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE)
                        deleteAnyExistingDataInDestinationForCurrentJob(jobId, jobStepId, entityTableId, destinationSchemaName, tableName, destinationJdbcTemplate,definitionBean);
                }
                // If reference data is wanted but no reference repository is set, the source
                // connection is shared. The outer finally closes refJdbcTemplate only when
                // refDataRepId is non-blank, so a shared source connection is not closed twice.
                if("Y".equals(includeRefData) && (refDataRepId==null || refDataRepId.trim().length()==0)){
                	refJdbcTemplate = sourceJdbcTemplate;
                }
                else if("Y".equals(includeRefData)) {
                	// Get the connection for Ref data repository
                	refJdbcTemplate = getJdbcTemplateForApps(Integer.parseInt(refDataRepId),jobId);	
                }
            }
            CopyTableDataToXmlFileDAO copyTableToXmlFileDAO = null;
            CopyTableDataToBCPDAO copyTableToBCPDAO = null; 
            
            if(!("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName())){
            	if("DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())){
		        	// DELIMITER_FILE output: the retention schedule in months is computed per
		        	// table and passed to the writer.
		        	int retentionSchedule = archiveMetadataDAO.getRetentionScheduleInMonths(jobId, definitionBean, entityTableBean);
		        	String rowSep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_ROW_SEP").getAttributeValue();
		            String colSep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_COL_SEP").getAttributeValue();
		            String arraySep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_ARRAY_SEP").getAttributeValue();
		            // Missing separators default to a newline, a comma and "$".
		            if(rowSep==null)
		            	rowSep = "\n";
		            if(colSep==null)
		            	colSep = ",";
		            if(arraySep==null)
		            	arraySep = "$";
		            // Typed escape pairs become real control characters, so a row separator
		            // entered as the four characters \r\n becomes CR LF.
		            rowSep = StringUtil.replaceAll(rowSep, "\\n", "\n");
		            rowSep = StringUtil.replaceAll(rowSep, "\\r", "\r");
		        	// The file name part is the table name with the special characters turned into
		        	// underscores, plus "_" and the entity table id.
		        	String fileNamePart = StringUtil.replaceSpaceAndSpecialCharsWithUnderscore(entityTableBean.getName(), splChars) + "_" + entityTableBean.getIdString();
		        	CopyTableDataToDelimiterFileDAO copyTableToDelimterFileDAO= (CopyTableDataToDelimiterFileDAO)AMBeanFactory.get("copyTableDataToDelimiterFileDAO",definitionBean.getSourcePlatformId());
		        	copyTableToDelimterFileDAO.setCompressFile(compressFile);    
		        	// Files from an earlier run for this job and table are deleted before writing.
		        	// writeToDB stays true on this path, so the database copy below also runs.
		        	copyTableToDelimterFileDAO.delete(jobId,directory, entityTableBean.getName(), fileNamePart);
		        	copyTableToDelimterFileDAO.copyTableDataToFile(directory, entityTableBean.getName(), fileNamePart,colSep,rowSep,arraySep, externalLargeObjects, selectStmtNoJobId,jobId,fetchSizeValue,pfvId,maxFileSize,false,sourceJdbcTemplate,refJdbcTemplate,retentionSchedule,definitionBean);
            	}
            }
            else if("FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){				
        		// FAS writes through the BCP DAO and LEGACY_FAS through the XML file DAO. Each
        		// later call picks the DAO that matches the platform again.
        		if("FAS".equalsIgnoreCase(platformBean.getPlatformName()))
                	copyTableToBCPDAO = (CopyTableDataToBCPDAO)AMBeanFactory.get("copyTableDataToBCPDAO",definitionBean.getSourcePlatformId());
                else if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()))
                	copyTableToXmlFileDAO = (CopyTableDataToXmlFileDAO)AMBeanFactory.get("copyTableDataToXmlFileDAO",definitionBean.getSourcePlatformId());
                 Integer retentionScheduleInMonths = archiveMetadataDAO.getRetentionScheduleInMonths(jobId, definitionBean, entityTableBean);
                 int srcRepId = definitionBean.getSourceRepositoryId();
                 String metaTableName = null; 
                 String metaSchemaName =null;
                 String stagingSchmemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
                 String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
                 int pfId = repDao.getProductFamilyId(definitionBean.getSourceRepositoryId());
                 // The source connection is swapped from the staging login to the apps login, so
                 // the column reads and extracts below run as the apps user. The outer finally
                 // closes the new connection.
                 if(sourceJdbcTemplate!=null)
                	 closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId);
                 sourceJdbcTemplate  = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
                 // The staging connection is used only to fill the threading temp table, and it is
                 // closed in the inner finally.
                 JdbcTemplate stagingJdbcTemplate = null;
                 DBUtilsDAO dbUtils = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",definitionBean.getSourcePlatformId());
                 String useRowIdforFileGen = null;
                 if(definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN")!=null){
                	 useRowIdforFileGen = definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN").getAttributeValue();
                 }
                 useRowIdforFileGen="N";
                 String []rownumColumn = dbUtils.getRowNumberColumnDetails();
                 try {
                	 stagingJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
                 if(!isRefDataThread) {
                	 metaTableId=entityTableBean.getMetaTableId();
	                 metaTableName = entityTableBean.getName();
	                 archiveMetadataDAO.getProductFamilyVersionId(entityId);
	                 // The meta schema is swapped for the source schema when useMetaSchema
	                 // declines, and history runs always use the source apps schema.
	                 if(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId))
	                	 metaSchemaName = archiveMetadataDAO.replaceMetaSchemaNameWithSourceSchemaName(entityTableBean.getSchema(), definitionBean, false); 
	                 else
	                	 metaSchemaName = entityTableBean.getSchema();
	                 if(archiveFromHistory)
	                	 metaSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
                // The threading temp table is filled only when the platform's row-number column is
                // the ROWNUM helper, the file-generation ROWID flag is null or "Y", staging is
                // off, and the table is not a virtual view.
                if(	rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM"))
                {	if((useRowIdforFileGen==null || "Y".equalsIgnoreCase(useRowIdforFileGen)) && !"Y".equalsIgnoreCase(useStaging)) {
                	String whereClause = entityTableBean.getInsertStmt();
                	// For two of the fixed schema names, or when useMetaSchema declines, the
                	// entity table's schema in the insert statement is changed to the source apps
                	// schema.
                	if("SYSADM".equalsIgnoreCase(entityTableBean.getSchema()) || "SIEBEL".equalsIgnoreCase(entityTableBean.getSchema()) || !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId))
                		whereClause = archiveUtils.fixSourceSchemaNameInStatement(whereClause, entityTableBean.getSchema(), sourceSchemaName);
                	if(!"V".equalsIgnoreCase(tableType)) {
                		populateTempTableForThreading(jobId,stagingJdbcTemplate,metaTableName, definitionBean, dbUtilsDAO,stagingSchmemaName,fetchSizeValue,metaSchemaName,whereClause,entityId,processName,isRefDataThread, useStaging,entityTableBean.getMetaTableId(),archiveFromHistory,jobStepId);
                	}
                	}
                }
                 }
                 else {
                	 // Reference tables use their own meta table id, name, schema and where clause
                	 // for the temp table.
                	 metaTableId=entityRefTableBean.getMetaTableId();
                	 metaTableName=entityRefTableBean.getMetaTableName();
                 archiveMetadataDAO.getProductFamilyVersionId(entityId);
                 if(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId)) 
                 	metaSchemaName = archiveMetadataDAO.replaceMetaSchemaNameWithSourceSchemaName(entityRefTableBean.getSchemaName(), definitionBean, true);
                 else
                	 metaSchemaName = entityRefTableBean.getSchemaName();
                if(rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")
                		&& ( useRowIdforFileGen==null || "Y".equalsIgnoreCase(useRowIdforFileGen)) && !"V".equalsIgnoreCase(tableType)) {
                	populateTempTableForThreading(jobId,stagingJdbcTemplate,metaTableName, definitionBean, dbUtilsDAO, stagingSchmemaName, fetchSizeValue, metaSchemaName,entityRefTableBean.getWhereClause(),entityId, processName, isRefDataThread,useStaging,entityRefTableBean.getMetaTableId(),archiveFromHistory,jobStepId);
                }
                 }
                 }
                 finally {
                	 // Only the staging connection opened in this block is closed here. The apps
                	 // source connection stays open for the extract.
                	 if(stagingJdbcTemplate!=null)
                	 closeJdbcTemplate(stagingJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId);
                 }
                  // Column registration: the table's rows in AM_REP_TABLE_COLUMNS are replaced
                  // with the current column list, numbered from 1 in list order.
                  int colOrder=1;
                  archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
                  processName = archiveDefnDAO.getProcessName(defnId);
                  DBUtilsDAO dbUtilsDAOObj = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
                  DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
                  int pfv = dataRepositoryDAO.getProductFamilyVersionId(srcRepId);
                  List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
                  // The columns are read again under the resolved schema. History reference
                  // threads again use a short-lived connection to the reference repository.
                  if(archiveFromHistory) {
                  	if(isRefDataThread) {
                  		JdbcTemplate refDataSourceJdbcTemp = getJdbcTemplateForApps(new Integer(refDataRepId),jobId);
                  		try {
                  			sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, metaSchemaName, refDataSourceJdbcTemp);
                  		} finally {
                  			closeJdbcTemplate(refDataSourceJdbcTemp, Integer.parseInt(refDataRepId), jobId);
                  		}
                  	}
                  	else
                  		sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, sourceSchemaName, sourceJdbcTemplate);
                  }
                  else if("V".equalsIgnoreCase(tableType)) {
              		AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
              		sourceColumnList = archiveMetadataDao.getColumnDetailsForVirtualView(metaTableId,amJdbcTemplate);
                  }
                  else
                  	sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, metaSchemaName, sourceJdbcTemplate);
                  // Outside subset mode, the ROWID and LOB id helper columns are not registered.
                  // They are collected first and then removed, as above.
                  for(ColumnBean columnBean : sourceColumnList) {
                      if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName()) && !isSubsetMode) {
                          applColumns.add(columnBean);
                      }
                      else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName()) && !isSubsetMode) {
                          applColumns.add(columnBean);
                      }
                  }
                  for(ColumnBean columnBean : applColumns) {
                      sourceColumnList.remove(columnBean);
                  }
                  // Existing column rows for this meta table and repository are deleted before the
                  // insert, so a rerun does not leave duplicate column orders.
                  boolean columnsExist = archiveMetadataDAO.doesColumnsExistForMetaTable(metaTableId, srcRepId);
                  if(columnsExist ) {
                      log.debug("Deleting existing columns....for table "+tableName );
                       archiveMetadataDAO.deleteColumnsForMetaTable(metaTableId, srcRepId);
                  }
                  // The type owner map is built only for a non-empty list. An empty list leaves
                  // the map empty, and no column is marked as a UDT.
                  HashMap<String, String> mapColTypeOwner = new HashMap<String, String>();
                  if (sourceColumnList!=null && sourceColumnList.size()>0){
                  	mapColTypeOwner= dbUtilsDAOObj.getColumnTypeOwnersMap(sourceColumnList,sourceJdbcTemplate);
                  }
                 log.debug("Inserting into AM_REP_TABLE_COLUMNS FOR TABLE:" + tableName);
                  for(ColumnBean colBean : sourceColumnList) {
                  	// A column type found as a key in the owner map is a user-defined type and is
                  	// registered under the marker type string set here.
                  	if(mapColTypeOwner.get(colBean.getColumnType()) != null)
                  		colBean.setColumnType("INFA_UDT");
					log.debug(" : ColumnName ="+colBean.getColumnName()+" :: ColumnType ="+colBean.getColumnType());                  	
                    // Timestamp columns get scale 6 for source platforms 22 and 50. For platform
                    // 30 they get it only when length is 10 and scale is 0.
                    if((definitionBean.getSourcePlatformId()== 22 || definitionBean.getSourcePlatformId()==50) && 
                    		    (colBean.getColumnType().trim().toUpperCase().equals("TIMESTAMP")|| colBean.getColumnType().trim().toUpperCase().equals("TIMESTMP"))){
                    	colBean.setScale(6);
                    }
                    if(definitionBean.getSourcePlatformId()==30 && 
                		    (colBean.getColumnType().trim().toUpperCase().equals("TIMESTAMP")|| colBean.getColumnType().trim().toUpperCase().equals("TIMESTMP")) &&
                		      colBean.getLength() == 10 && colBean.getScale()==0){
                	colBean.setScale(6);
                    }
                      archiveMetadataDAO.insertIntoAMRepTableColumns(colBean,srcRepId,metaTableId,pfv,colOrder,tableName);
                      colOrder++;
                  }
                  log.debug("Inserted into AM_REP_TABLE_COLUMNS FOR TABLE:" + tableName);
                  if(!isRefDataThread) {
		        	// An entity table's file name part is its id and its meta table id, such as
		        	// "12_345". Old files under that part are deleted before the new extract.
		        	String fileNamePart = entityTableBean.getIdString() + "_" + entityTableBean.getMetaTableId();
		        	if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
		        		copyTableToXmlFileDAO.setCompressFile(compressFile);
		        		copyTableToXmlFileDAO.delete(jobId,directory, entityTableBean.getName(), fileNamePart);
		        	}
		        	else{
		        		copyTableToBCPDAO.setCompressFile(compressFile);        	
		        		copyTableToBCPDAO.delete(jobId,directory, entityTableBean.getName(), fileNamePart, Integer.valueOf(entityTableBean.getId()));
		        	}
		        	// History runs without staging point the file select at the job's database
		        	// link before it is used.
		        	if(archiveFromHistory && "N".equalsIgnoreCase(useStaging))
		        		selectStmtNoJobId = replaceAllSchemaNamesWhenArchiveFromHistory(jobId, jobStepId, selectStmtNoJobId, definitionBean,entityId);
                    log.debug("Extracting in Bulk Mode for Table :"+entityTableBean.getMetaTableName());
                    // With staging, the file select is rebuilt from the staging table. Otherwise
                    // it comes from the entity-table builder.
                    if("Y".equals(useStaging)){
                    	selectStmtNoJobId = getSelectStmt(jobId, jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, entityTableId,true,entityTableBean)[0];		                	
		            }
                    else{                    	
		        		String []selectStmtArray = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N", jobId, false,jobStepId,entityTableId,true);
		        		selectStmtNoJobId = selectStmtArray[0];
		            	// When validation is on and the builder returned three elements, the third
		            	// is a count query whose result becomes rowCount.
		            	if (validateRowCountBeforeDelete) {
		    				String selectStmtForRowCount = null;
		    				if(selectStmtArray.length==3){
		    					selectStmtForRowCount = selectStmtArray[2];
		    					rowCount = sourceJdbcTemplate.queryForLong(selectStmtForRowCount);
		    				}
		    			}
		        	}
                    EntityBean entityBean = archiveDefnDAO.getEntityDetails(entityId, definitionBean.getId(), jobId);
                    List<EntityParamBean> entityParams =  entityBean.getEntityParams();
                    // The entity's parameter values are bound into the select before the extract
                    // runs.
                    selectStmtNoJobId = archiveUtils.bindParams(selectStmtNoJobId,entityParams, definitionBean.getSourceRepositoryId());	
                    if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
                    	copyTableToXmlFileDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityTableBean.getName(),fileNamePart,maxFileSize, externalLargeObjects, selectStmtNoJobId,jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths);
                    }else{                   	
                    	copyTableToBCPDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityTableBean.getName(),fileNamePart,maxFileSize, externalLargeObjects, selectStmtNoJobId,jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths,entityTableBean.getId());
                    }
                  } else {
                	  // Reference tables name their files by meta table id followed by the
                	  // reference table id, the reverse of entity tables.
                	  String whereClauseStmt = entityRefTableBean.getWhereClause();
                	  String refFileNamePart = entityRefTableBean.getMetaTableId() + "_"+ entityRefTableBean.getIdString();
                	  if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
                  		copyTableToXmlFileDAO.setCompressFile(compressFile);
                  		copyTableToXmlFileDAO.delete(jobId,directory, entityRefTableBean.getMetaTableName(),refFileNamePart);
                  	}else{
                    	copyTableToBCPDAO.setCompressFile(compressFile);          		
                  		copyTableToBCPDAO.delete(jobId,directory, entityRefTableBean.getMetaTableName(),refFileNamePart, Integer.valueOf(entityRefTableBean.getEntityRefTableId()));
                  	}
                	  // With staging, the where clause points at staging or source schemas, and
                	  // the select gets no entity insert statement. Without staging, the entity
                	  // table's insert statement is passed for addArchiveInsertStmt to weave in.
                	  if("Y".equalsIgnoreCase(useStaging)) {
                		    
                		    	if(archiveFromHistory) {
                		    		whereClauseStmt = archiveUtils.replaceSchemaName(whereClauseStmt, archiveMetadataDAO.getEntityTables(entityId), appsSchemaName);
                		    	}
                		    	else {
                		            whereClauseStmt = archiveUtils.fixSourceSchemaNameInStatement(entityRefTableBean.getWhereClause(), appsSchemaName, metaSchemaName,pfId);
                		        }
	                		    if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
	                		    	copyTableToXmlFileDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(), refFileNamePart,maxFileSize,externalLargeObjects,getSelectStmtForRefData(entityRefTableBean,stagingSchemaName,processName, sourceJdbcTemplate, dbUtilsDAO,whereClauseStmt,null,jobId,definitionBean,useStaging,entityRefTableBean.getEntityId(),sourceColumnList,archiveFromHistory,jobStepId),jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths);
	                		    }else{                    	
		                		    copyTableToBCPDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(), refFileNamePart,maxFileSize,externalLargeObjects,getSelectStmtForRefData(entityRefTableBean,stagingSchemaName,processName, sourceJdbcTemplate, dbUtilsDAO,whereClauseStmt,null,jobId,definitionBean,useStaging,entityRefTableBean.getEntityId(),sourceColumnList,archiveFromHistory,jobStepId),jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths,entityRefTableBean.getMetaTableId());
		                		}
                	  } else {
                		  	if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
                		  		copyTableToXmlFileDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(), refFileNamePart,maxFileSize,externalLargeObjects,getSelectStmtForRefData(entityRefTableBean,stagingSchemaName,processName, sourceJdbcTemplate, dbUtilsDAO,whereClauseStmt,entityTableBean.getInsertStmt(),jobId,definitionBean,useStaging,entityRefTableBean.getEntityId(),sourceColumnList,archiveFromHistory,jobStepId),jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths);
                		  	}else{                    	
                		  		copyTableToBCPDAO.copyTableDataToXMLFile(directory, entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(), refFileNamePart,maxFileSize,externalLargeObjects,getSelectStmtForRefData(entityRefTableBean,stagingSchemaName,processName, sourceJdbcTemplate, dbUtilsDAO,whereClauseStmt,entityTableBean.getInsertStmt(),jobId,definitionBean,useStaging,entityRefTableBean.getEntityId(),sourceColumnList,archiveFromHistory,jobStepId),jobId,fetchSizeValue,pfvId,sourceJdbcTemplate,null,isRefDataThread,definitionBean,retentionScheduleInMonths,entityRefTableBean.getMetaTableId());
                		  	}
                  }
                  }
            }
            // The database copy runs for database destinations and for file platforms with a
            // seamless repository.
            if(writeToDB){
	            // Disable triggers on the destination table during restore
	            if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)){
	                String disableTriggers = definitionBean.getDestinationRepositoryAttribute("DISABLE_TRIGGERS").getAttributeValue();
	                // With DISABLE_TRIGGERS set to "Y", restores turn off INSERT and UPDATE
	                // triggers on the target table through the trigger connection. The inner
	                // finally re-enables them.
	                if(disableTriggers != null && "Y".equals(disableTriggers)) {
	                    TriggerStatePersistorDAO tspDAO = (TriggerStatePersistorDAO)AMBeanFactory.get("triggerStatePersistorDAO", destinationPlatformId);
	                    tspDAO.disableTriggers(jobId, jobStepId, triggerJdbcTemplate, entityTableBean.getName(), destinationSchemaName, "INSERT,UPDATE");
	                }
	            }
	            CopyTableDataDAO copyTableDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", destinationPlatformId );
				// For restores, a source column that already has a type owner takes the owner of
				// the same-named destination column. Columns with no match keep theirs.
				if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
					List<ColumnBean> destinationColumnList = dbUtilsDAO.getColumnDetails(entityTableBean.getName(), destinationSchemaName, destinationJdbcTemplate);
        			for (ColumnBean sourceColumnBean : sourceColumnList) {
        				for (ColumnBean destColumnBean : destinationColumnList) {
            				if(destColumnBean.getColumnName().equalsIgnoreCase(sourceColumnBean.getColumnName())) {
            					if(sourceColumnBean.getColumnTypeOwner()!=null){
            						sourceColumnBean.setColumnTypeOwner(destColumnBean.getColumnTypeOwner());
            						break;
            					}	
            					
            				}
        				}
					}// End for List ( sourceColumnList )        			
        		}else{
            	// Other processes point every owned type at the destination schema.
            	for(ColumnBean sourceColumnBean : sourceColumnList) {
    	            if(sourceColumnBean.getColumnTypeOwner()!=null){
    	            	sourceColumnBean.setColumnTypeOwner(destinationSchemaName);
    	            }	
    	        }
        	}
                boolean dropVallazaRowId = false;
                boolean dropVallazaJobId = false;
                // Staging non-restores adjust the column layout before copying. The ROWID column
                // is dropped from the destination table when both sides have it.
                if("Y".equals(useStaging) && !"TXN_RESTORE".equals(processName) && !"JOB_RESTORE".equals(processName)) {
                 
                    if(dbUtilsDAO.doesColumnExist("VALLAZA_ROWID", tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate))  {
                        if(dbUtilsDAO.doesColumnExist("VALLAZA_ROWID", entityTableBean.getName(), destinationSchemaName, destinationJdbcTemplate))
                        dbUtilsDAO.dropColumnFromTable(entityTableBean.getName(), "VALLAZA_ROWID", 
                                                       destinationSchemaName, destinationJdbcTemplate);
                    }
                    // The job id column is dropped from the staging table, and APP_ENTITY_TABLE_ID
                    // is added to the destination table when missing.
                    if(dbUtilsDAO.doesColumnExist("VALLAZA_JOB_ID", tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate))  {
                        dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema, "VALLAZA_JOB_ID", 
                                                       stagingSchemaName, sourceJdbcTemplate);
                    }
                    /* now, add the APP_ENTITY_TABLE_ID column to the archive table */
                    if (!dbUtilsDAO.doesColumnExist("APP_ENTITY_TABLE_ID", entityTableBean.getName(), destinationSchemaName, destinationJdbcTemplate))  {
                        dbUtilsDAO.addColumnToTable(entityTableBean.getName(), "APP_ENTITY_TABLE_ID", "NUMERIC",
                                                       destinationSchemaName, destinationJdbcTemplate);
                    }                
                }
              
                try {
                        // Copy the table data
                        if(isSubsetMode){
                    		
                    		// Subset copies carry none of the four helper columns, so they are
                    		// removed from the insert list before the copy.
                    		List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
                            for(ColumnBean columnBean : sourceColumnList) {
                            	if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())) {
                                    applColumns.add(columnBean);
                                }
                                else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                                    applColumns.add(columnBean);
                                }
                            	else if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                                    applColumns.add(columnBean);
                                }
                                else if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                                    applColumns.add(columnBean);
                                }
                            }
                            for(ColumnBean columnBean : applColumns) {
                                sourceColumnList.remove(columnBean);
                            }
                    	}
		                long count = 0;
		    		        if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
		    		        	// Restores copy with degree "1" and pass the append-hint flag.
		    		        	// Other processes use the degree from getSelectStmt.
		    		        	count = copyTableDAO.copyTableDataUsingJDBC(
		                                entityTableBean.getName(),
		                                destinationSchemaName,
		                                sourceColumnList,
		                                selectStmt,
		                                sourceJdbcTemplate,
		                                destinationJdbcTemplate,
		                                sourcePlatformId,
		                                destinationPlatformId,
		                                definitionBean.getSourceRepositoryId(),
		                                definitionBean.getDestinationRepositoryId(),
		                                commitIntervalValue,
		                                fetchSizeValue,
		                                "1",
		                                dbLinkName,
		                                addLobId,
		                                commitTransactionByTable
		                                ,useAppendHintForRestore ? 0 : 1
		                                );
						            }	else{
		                	 count = copyTableDAO.copyTableDataUsingJDBC(
		                            entityTableBean.getName(),
		                            destinationSchemaName,
		                            sourceColumnList,
		                            selectStmt,
		                            sourceJdbcTemplate,
		                            destinationJdbcTemplate,
		                            sourcePlatformId,
		                            destinationPlatformId,
		                            definitionBean.getSourceRepositoryId(),
		                            definitionBean.getDestinationRepositoryId(),
		                            commitIntervalValue,
		                            fetchSizeValue,
		                            insertDop,
		                            dbLinkName,
		                            addLobId,
		                            commitTransactionByTable
		                            );
						            }
		                	// The copied count becomes rowCount and is logged. Non-staging
		                	// restores and ARCHIVE_PURGE runs also store it for validation when
		                	// that flag is on.
		                	rowCount=count;
		                    logTableInserted(jobStepId, entityTableBean.getName(), count);
							if(!"Y".equals(useStaging) && ("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "ARCHIVE_PURGE".equals(processName) ) 
									&& validateRowCountBeforeDelete){
								archiveMetadataDao.insertRowCountInRowCountValidationTable(jobId, metaTableId, count);
							}
                    } finally {
                        // Drop the VALLAZA_ROWID column, if added
                        if(dropVallazaRowId) {
                            dbUtilsDAO.dropColumnFromTable(entityTableBean.getName(), "VALLAZA_ROWID", destinationSchemaName, destinationJdbcTemplate);
                        }
                            
                        // Drop the VALLAZA_JOB_ID column, if added
                        if(dropVallazaJobId) {
                            dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema, "VALLAZA_JOB_ID", stagingSchemaName, 
                                                           sourceJdbcTemplate);
                        }
                        // Re-enable the triggers on the destination table
                        String disableTriggers = definitionBean.getDestinationRepositoryAttribute("DISABLE_TRIGGERS").getAttributeValue();
                        if(disableTriggers != null && "Y".equals(disableTriggers)) {
                            TriggerStatePersistorDAO tspDAO = (TriggerStatePersistorDAO)AMBeanFactory.get("triggerStatePersistorDAO", destinationPlatformId);
                            tspDAO.enableTriggers(jobId, jobStepId, triggerJdbcTemplate, entityTableBean.getName(), destinationSchemaName);
                        }
                    }
                  }
					// On the files-only path, the validation row gets whatever rowCount holds: the
					// count query's result, or -1.
					if(!writeToDB && !"Y".equals(useStaging) && ("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "ARCHIVE_PURGE".equals(processName) )
							&& validateRowCountBeforeDelete){
						archiveMetadataDao.insertRowCountInRowCountValidationTable(jobId, metaTableId, rowCount);
					}
        } finally {         
            // Close all JDBC resources
	    	if(!commitTransactionByTable){
	    		if(sourceJdbcTemplate != null)
	    			closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId);
	    	}else{    	    	  
	            if(sourceJdbcTemplate != null)
	            	closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId);
	            
				if(destinationJdbcTemplate != null)
                    closeJdbcTemplate(destinationJdbcTemplate, definitionBean.getDestinationRepositoryId(),jobId);
	    	}
        	// The trigger connection opened for restores is closed on every exit path.
        	if (triggerJdbcTemplate != null) {
    			log.debug("Closing trigger connection for rep " + definitionBean.getDestinationRepositoryId());
                closeJdbcTemplate(triggerJdbcTemplate, definitionBean.getDestinationRepositoryId(),jobId);
        	}
        	// refJdbcTemplate is closed only when a reference repository id is set, because
        	// otherwise it is the source connection closed above.
        	if(refJdbcTemplate != null && (refDataRepId!=null && refDataRepId.trim().length()!=0))
          	  closeJdbcTemplate(refJdbcTemplate, Integer.parseInt(refDataRepId),jobId);
        }
    }
    
    /**
     * Builds the extract SELECT for a reference table, aliased R. It lists the quoted columns of
     * sourceColumnList, or uses the bulk select clause for the COPY_TO_DESTINATION step on
     * LEGACY_FAS. The where clause is then pointed at staging tables or merged with the archive
     * insert statements, and history runs are redirected through a database link.
     */
    public String getSelectStmtForRefData(EntityRefTableBean entityRefTable,String stagingSchemaName,
    		String processName,JdbcTemplate jdbcTemplate,DBUtilsDAO dbUtilsDao,
    		String whereClauseStmt, String archiveInsertStmt,int jobId,DefinitionBean definitionBean,String useStage,int entityId,List<ColumnBean> sourceColumnList, boolean archiveFromHistory, int jobStepId)
    {
    	RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
    	JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
    	// The program name of the matching job step decides bulk mode. If no step matches, it
    	// stays null, and the per-column list is used.
    	List<JobStepsBean> jobSteps = jobDAO.getJobSteps(jobId);
    	String programName = null;
    	for (JobStepsBean jobStep : jobSteps) {
    		if(jobStepId==jobStep.getJobStepId()){
    			programName = jobStep.getProgram().getProgramName();
    			break;
    		}
    	}
    	ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
    	ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO) AMBeanFactory.get(("archiveMetadataDAO"),definitionBean.getSourcePlatformId());
    	String selectStmtString = null;  	
    	StringBuffer sbfSelectStmt = new StringBuffer(" SELECT  ");    	
    	boolean appendComma = false;
    	int destinationPlatformId = definitionBean.getDestinationPlatformId();
    	PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
    	if(archiveMetadataDaoForSource.isBulkExtractModeEnabled() && "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && "COPY_TO_DESTINATION".equalsIgnoreCase(programName)){
    		getSelectClauseForBulkMode(jobId,sourceColumnList,false,sbfSelectStmt,archiveMetadataDaoForSource,"R");
    	}else {
        	// Columns are quoted and comma-separated. For example, [A, B] gives SELECT "A","B".
        	for(ColumnBean colBean : sourceColumnList) {
        		if(appendComma) {
    		    	sbfSelectStmt.append(",");
    		    	sbfSelectStmt.append(StringUtil.surroundWith(colBean.getColumnName(),"\""));
    		    }
    		    else {
    		    	appendComma = true;
    		    	sbfSelectStmt.append(StringUtil.surroundWith(colBean.getColumnName(),"\""));
    		    }
            }
    	}
    	String refTableSchemaName = null;
    	
    	int sourcePlatformId = definitionBean.getSourcePlatformId();
        ArchiveMetadataDAO archiveMetadataDAOSRC= (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",sourcePlatformId);
       // The reference table's schema is kept when useMetaSchema allows it. Otherwise it is mapped
       // to the source schema.
       int productFamilyId=archiveMetadataDAOSRC.getProductFamilyId(entityId);
		 	archiveMetadataDAOSRC.getProductFamilyVersionId(entityId);
		
		 if(!archiveMetadataDAOSRC.useMetaSchema(useMetaSchemaBean, productFamilyId))
		   		refTableSchemaName = archiveMetadataDao.replaceMetaSchemaNameWithSourceSchemaName(entityRefTable.getSchemaName().trim(), definitionBean, true); 
		 else
			 refTableSchemaName=entityRefTable.getSchemaName();
    	sbfSelectStmt.append(" FROM ");
        sbfSelectStmt.append(refTableSchemaName+"."+StringUtil.surroundWithQuotes(entityRefTable.getMetaTableName())+" R ");
        sbfSelectStmt.append(" WHERE ");                  
        // With staging, every occurrence of SCHEMA.TABLE of an entity table in the where clause is
        // replaced by the staging schema and that table's staging name.
        if("Y".equalsIgnoreCase(useStage)){
	        	
	        	ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
	        	List<EntityTableBean> entityTableList = archiveMetadataDAO.getEntityTables(entityId);
	        	for(EntityTableBean entityTableBean : entityTableList) 
	        	{
	        	
	        		String matchToFind = entityTableBean.getSchema().trim()+"."+entityTableBean.getName();
	        	
	        		String tableNameForstagingSchema =archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(), jobId, processName);
	        	
	        		String strToReplace = stagingSchemaName.trim()+"."+tableNameForstagingSchema;
	        		String resultantStr = replaceTableName(whereClauseStmt, matchToFind, strToReplace);
	        		if(resultantStr != null)
	        			whereClauseStmt = resultantStr;
    	
        		}
        		sbfSelectStmt.append(whereClauseStmt);
	    }else{
	    	// Without staging, the entity tables' insert statements are merged into the clause by
	    	// addArchiveInsertStmt.
	    	sbfSelectStmt.append(addArchiveInsertStmt(entityId,jobId,whereClauseStmt,stagingSchemaName,definitionBean));
	    }
	    selectStmtString = sbfSelectStmt.toString();
		// History runs create a link from the reference repository to the source, then rewrite
		// unmanaged table schemas to use it and entity schemas to the source apps schema.
		if( archiveFromHistory){
			String refDataRepId =	definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			Integer refDataRepIdInt = null;
			if(refDataRepId!=null && refDataRepId.trim().length()>0)
				refDataRepIdInt = Integer.parseInt(refDataRepId.trim());
			int srcRepId = definitionBean.getSourceRepositoryId();
			try{
				createDbLink(new Integer(refDataRepId), new Integer(srcRepId), jobId, jobStepId) ;
			}catch(Exception e)
			{
				
			}
			String dbLinkName =getNewDblinkName(jobId, jobStepId);
			ArchiveUtilsDAO archiveUtilsDAO= (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",definitionBean.getSourcePlatformId());
			
			selectStmtString = archiveUtilsDAO.replaceUnmanagedTableSchemaName(selectStmtString, entityId, dbLinkName,srcRepId,refDataRepIdInt);
			List<EntityTableBean> lstentityTableBean =   archiveMetadataDao.getEntityTables(entityId);
			selectStmtString = archiveUtilsDAO.replaceSchemaName(selectStmtString, lstentityTableBean,definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue());
			
		}
		
        log.info("ReferenceData Query for Table "+entityRefTable.getMetaTableName()+" is :"+selectStmtString);

        return selectStmtString;
    	
    }
      
       
    /**
     * Creates an Metadata Xml File that contains information about 
     * data output
     * @param jobId int Job Id
     * @param definitionBean DefinitionBean Defn for which the table is being run
     * @param entityId int Entity for which xml file is being created
     */
    public void createMetadataXml( int jobId, DefinitionBean definitionBean, int entityId) throws Exception {
      
        // Get values for the filename     
        String strMaxFileSize = definitionBean.getDestinationRepositoryAttribute("MAX_FILE_SIZE").getAttributeValue();
        // Reads the size and LOB settings the same way the table copy does and writes an
        // uncompressed metadata file. The fetch size comes from the source repository.
        long maxFileSize = 1024*1024*1024;
        if(strMaxFileSize != null && strMaxFileSize.trim().length() > 0)
            maxFileSize = Long.parseLong(strMaxFileSize)*1024*1024;
        
        String strExternalLargeObjects = definitionBean.getDestinationRepositoryAttribute("EXTERNAL_LARGE_OBJECTS").getAttributeValue();
        boolean externalLargeObjects = false;
        if("Y".equals(strExternalLargeObjects)) {
            externalLargeObjects = true;
        }
        String directory =  definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();
        String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
        // No compression
         boolean compressFile = false;
        createMetadataXml(jobId,directory, maxFileSize, compressFile, externalLargeObjects, fetchSizeValue, definitionBean, entityId);
    }
    /**
     * Writes one XML file: a header, a GLOBAL block with the date format and BCP separators, a
     * METADATA block holding rows of the named export queries, and a TRANSACTION_DATA block
     * listing the data files per entity, reference and interim table. The stream is closed in the
     * finally on every path.
     */
    protected void createMetadataXml(int jobId, String directory, long maxFileSize, boolean compressFile, boolean externalLargeObjects, String fetchSizeValue, DefinitionBean definitionBean, int entityId) throws Exception {
        String selectStmt = "";
        String tableName = "";
        String fileName = "";
        String path = "";
        ArchiveOutputStream fileOs=null;
        String dateFormatForMetadata = "";
        /* Create and write metadata information to a metadata.xml file */
        PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",getHomePlatformId());
        PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
        String fileOutputFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT").getAttributeValue();
        
        int definitionId = definitionBean.getId();
        CopyTableDataToXmlFileDAO copyTableToXmlFileDAO= (CopyTableDataToXmlFileDAO)AMBeanFactory.get("copyTableDataToXmlFileDAO",getHomePlatformId());
        CopyTableDataToBCPDAOImpl copyTableToBCPDAO = (CopyTableDataToBCPDAOImpl)AMBeanFactory.get("copyTableDataToBCPDAO",getHomePlatformId());
        // Any earlier metadata file for the job is deleted through the DAO that matches the
        // platform. Both branches set the same date format.
        if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())){
        	copyTableToXmlFileDAO.setCompressFile(compressFile);        
        	copyTableToXmlFileDAO.deleteMetadataFile(jobId,directory);
            dateFormatForMetadata ="yyyy-MM-dd-HH.mm.ss.SSS";
        }
        else {
        	copyTableToBCPDAO.setCompressFile(compressFile);        
        	copyTableToBCPDAO.deleteMetadataFile(jobId,directory);
        	dateFormatForMetadata ="yyyy-MM-dd-HH.mm.ss.SSS";
        }
        // The file name always comes from the BCP DAO, whatever the platform.
        fileName = copyTableToBCPDAO.getMetadataFileName(jobId);
        path = "";
        copyTableToBCPDAO.setFileType("metadata");
        // A directory ending in the separator is not given a second one, so "/data/" and "/data"
        // both give "/data/<name>".
        if(directory.endsWith(File.separator)) {
        	path = directory + fileName;
        }
        else {
        	path = directory + File.separator + fileName;
        }
        fileOs = (ArchiveOutputStream)AMBeanFactory.get("archiveOutputStream",getHomePlatformId());
        fileOs.initializeOutputStream(new File(path), null, null);
        try {
        
        if(compressFile) {
    		fileOs.setCompress(true);
    	}
        // The declared XML encoding is the JVM's file.encoding at the time of writing.
        fileOs.write("<?xml version=\"1.0\" encoding=\""
                         + System.getProperty("file.encoding") + "\"?>");
        fileOs.writeNewLine();
        fileOs.write(CopyTableDataToFileDAO.XML_FILE_CONTINUE_TAGS[0]);
        //Set the File tags
        fileOs.setFileContinueTags(new String[]{CopyTableDataToFileDAO.XML_FILE_CONTINUE_TAGS[0],null,null,null});
        fileOs.writeNewLine();
        fileOs.write("<XML_ARCHIVE>");
        fileOs.writeNewLine();
        
        // print global element in case of bulk
        if(!"BCP".equalsIgnoreCase(fileOutputFormat) && fileOutputFormat!=null){
        	fileOs.write("<GLOBAL><DATE_FORMAT>yyyy-MM-dd-HH.mm.ss.SSS</DATE_FORMAT></GLOBAL>");
        	fileOs.writeNewLine();
        }
        else {
        	fileOs.write("<GLOBAL>");
        	fileOs.writeNewLine();
        	fileOs.write("<DATE_FORMAT>" + dateFormatForMetadata + "</DATE_FORMAT>");
        	fileOs.writeNewLine();
        	
        	String columnSeparator =System.getProperty("informia.bcp.columnSeparator");

        	boolean invalidColumnSeparator = false;
        	boolean invalidRowSeparator = false;

        	// The column separator is rejected when it contains any INVALID_SEPARATORS entry.
        	if(columnSeparator != null && ! "".equalsIgnoreCase(columnSeparator)){

        		for(String invalidStr:INVALID_SEPARATORS){
        			if(columnSeparator.contains(invalidStr))
        				invalidColumnSeparator = true;
        		}

        		if(invalidColumnSeparator)
        			throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");

        		// The separator is also rejected when it consists of one repeated character, such
        		// as "##". A single-character value always fails this test, since it trivially
        		// holds only its first character.
        		char character = columnSeparator.charAt(0);  
        		if(StringUtils.containsOnly(columnSeparator, new char[] {character}))
        			throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");
        		// Trimming happens after the checks, so the checks see the raw property value.
        		columnSeparator = columnSeparator.trim();
        	}

        	// Only the first typed backslash-n pair is removed. For example, "#@\n%" becomes
        	// "#@%".
        	if(columnSeparator != null && columnSeparator.indexOf("\\n") !=-1)
        		columnSeparator = columnSeparator.substring(0, columnSeparator.indexOf("\\n")) + columnSeparator.substring(columnSeparator.indexOf("\\n") + 2);
        	// An unset or emptied separator falls back to the built-in default.
        	if(columnSeparator == null || "".equalsIgnoreCase(columnSeparator))
        		columnSeparator = "#@%";
        	fileOs.write("<INFORMIA_BCP_COLUMN_SEPARATOR><![CDATA[" + columnSeparator + "]]>" + "</" + "INFORMIA_BCP_COLUMN_SEPARATOR" + ">");
        	fileOs.writeNewLine();
        	fileOs.write("<INFORMIA_BCP_COLUMN_SUFFIX><![CDATA[" + System.getProperty("informia.bcp.columnSuffix") + "]]>" + "</" + "INFORMIA_BCP_COLUMN_SUFFIX" + ">");
        	fileOs.writeNewLine();
        	fileOs.write("<INFORMIA_BCP_COLUMN_PREFIX><![CDATA[" + System.getProperty("informia.bcp.columnPrefix") + "]]>" + "</" + "INFORMIA_BCP_COLUMN_PREFIX" + ">");
        	fileOs.writeNewLine();

        	// The row separator follows the same rules: no invalid entries, no single repeated
        	// character, trimmed, the first backslash-n removed, and a built-in default.
        	String rowSeparator =System.getProperty("informia.bcp.rowSeparator");
    		if(rowSeparator != null && ! "".equalsIgnoreCase(rowSeparator)){

    			for(String invalidStr:INVALID_SEPARATORS){
    				if(rowSeparator.contains(invalidStr))
    					invalidRowSeparator = true;
    			}

    			if(invalidRowSeparator)
    				throw new Exception("The row separator value contains an invalid character or a space.  Edit the row separator value in the conf.properties file.");

    			char character = rowSeparator.charAt(0);  
    			if(StringUtils.containsOnly(rowSeparator, new char[] {character}))
    				throw new Exception("Invalid row separator value.  Contact the Data Archive administrator to review the row separator value.");
    			rowSeparator = rowSeparator.trim();
    		}
    		if(rowSeparator != null && rowSeparator.indexOf("\\n") !=-1)
    			rowSeparator = rowSeparator.substring(0, rowSeparator.indexOf("\\n")) + rowSeparator.substring(rowSeparator.indexOf("\\n") + 2);
    		if(rowSeparator == null || "".equalsIgnoreCase(rowSeparator))
    			rowSeparator = "%#%#";

    		// When the Windows-host system property is "Y" and the entity has special tables, a
    		// typed backslash-r is appended to the row separator.
    		String isSapOnWindows = System.getProperty("informia.isSapOnWindows");
    		if(isSapOnWindows != null && "Y".equalsIgnoreCase(isSapOnWindows)){
    			ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
    			if(archiveDefnDAO.isEntityHasSplTabs(entityId)){
    				rowSeparator = rowSeparator + "\\r";
    			}
    		}
    		fileOs.write("<INFORMIA_BCP_ROW_SEPARATOR><![CDATA[" + rowSeparator + "]]>" + "</" + "INFORMIA_BCP_ROW_SEPARATOR" + ">");
    		fileOs.writeNewLine();
			fileOs.write("</GLOBAL>");
			fileOs.writeNewLine();
        }
        
        fileOs.write("<METADATA>");
        fileOs.writeNewLine();
        // Each group names export queries that differ only in the ids bound to their '?' marks:
        // definition, job, entity, definition plus entity, platform, none, repository and process.
        String [] defnIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_DATA_REPOSITORY#SELECT",
                "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_DEFN_ATTR_VALUES#SELECT",
                "ARCHIVE#META_DATA_EXPORT#AM_DEFN#SELECT",
                "ARCHIVE#META_DATA_EXPORT#AM_DEFN_STEPS#SELECT"};
         
         
         String [] jobIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_JOBS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_JOB_STEPS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_JOB_STEP_PARAMS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_JOB_POLICY#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_POLICY#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_POLICY_ROLE#SELECT"};
         
         
         String [] entityIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_META_CONSTRAINTS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_META_TABLES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_META_CONS_COLUMNS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITIES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_PARAMS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_TABLES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_INTERIMS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_INTERIM_COLUMNS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_INTERIM_DEFAULT_COLUMNS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_META_COLUMNS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_META_SCHEMAS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_REF_TABLES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_CONSTRAINTS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_TABLE_EXT_COLS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_TABLE_EXT_COL_PAR#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_APP_VIEW_MAPPING#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_STEPS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_PRODUCT_FAMILY_VERSIONS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_PRODUCT_FAMILY#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_META_APPLICATIONS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_DRIVING_TABLES_EXT#SELECT"};
         
         
         String [] defnEntityStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#XA_DEFN_ENTITY#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_DEFN_ENTITY_PARAM_VALUES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_ENTITY_POLICY#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#XA_DEFN_RETIRE_ATTR#SELECT"};
         
         
         String [] platformIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_MAP#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_MAP_DETAIL#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_ATTR_PLATFORM#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_USAGE#SELECT"};
         
         
         String [] noArgsStatementLabel = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_PLATFORMS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_LOOKUPS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_OPERATORS#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_ROLES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_ATTR_VALUES#SELECT",
                 "ARCHIVE#META_DATA_EXPORT#AM_DATA_REP_ATTR#SELECT"};
         
         String [] repIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_REP_TABLE_COLUMNS#SELECT"};
         String [] processIdStatementLabels = new String[] { "ARCHIVE#META_DATA_EXPORT#AM_PROCESS#SELECT"};
      
           
           int srcRepId = definitionBean.getSourceRepositoryId();
          
           
           for(String statement : defnIdStatementLabels) {
               // Every '?' is replaced by the definition id as plain text, not by binding.
               selectStmt = StringUtil.replaceAll(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + definitionId);
               // The table name is the label without its prefix and suffix, so
               // "ARCHIVE#META_DATA_EXPORT#AM_JOBS#SELECT" gives AM_JOBS.
               tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");  
                  tableName = tableName.replaceAll("#SELECT", "");                    
                  copyTableToBCPDAO.copyTableDataToXMLFile(path,fileOs,null,tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
              }
               
              for(String statement : jobIdStatementLabels) {
               // Job queries take the job id in every '?'.
               selectStmt = StringUtil.replaceAll(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + jobId);
               tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
               tableName = tableName.replaceAll("#SELECT", "");          
               
               copyTableToBCPDAO.copyTableDataToXMLFile(path,fileOs,null,tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
              }
              
              for(String statement : entityIdStatementLabels) {
                // Entity queries take the entity id in every '?'.
                selectStmt = StringUtil.replaceAll(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + entityId);
                tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
                tableName = tableName.replaceAll("#SELECT", "");
                
                copyTableToBCPDAO.copyTableDataToXMLFile(path,fileOs,null,tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
            }
              
             for(String statement : defnEntityStatementLabels) {
               // The first '?' gets the definition id, and the next one gets the entity id.
               selectStmt = StringUtil.replaceFirst(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + definitionId);
               selectStmt = StringUtil.replaceFirst(selectStmt, "?", "" + entityId);
               tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
               tableName = tableName.replaceAll("#SELECT", "");
               copyTableToBCPDAO.copyTableDataToXMLFile(path, fileOs,null,tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
              } 
             for(String statement : repIdStatementLabels) {
                 // The first '?' gets the source repository id, and every later one gets the
                 // entity id.
                 selectStmt = StringUtil.replaceFirst(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + srcRepId);
                selectStmt = StringUtil.replaceAll(selectStmt, "?", "" + entityId);
                 tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
                tableName = tableName.replaceAll("#SELECT", "");
               copyTableToBCPDAO.copyTableDataToXMLFile(path,fileOs, null, tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
               }
              for(String statement : platformIdStatementLabels) {
                // The first '?' gets the destination platform id, and every later one gets the
                // source platform id.
                selectStmt = StringUtil.replaceFirst(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + definitionBean.getDestinationPlatformId());
                selectStmt = StringUtil.replaceAll(selectStmt, "?", "" + definitionBean.getSourcePlatformId());
                tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
                tableName = tableName.replaceAll("#SELECT", "");
                copyTableToBCPDAO.copyTableDataToXMLFile(path, fileOs, null, tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
              }
             for(String statement : noArgsStatementLabel) {
               // These queries take no ids and run as stored.
               selectStmt = getAmJdbcTemplate().getStatement(statement,getHomePlatformId());
               tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
               tableName = tableName.replaceAll("#SELECT", "");
              
               copyTableToBCPDAO.copyTableDataToXMLFile(path, fileOs,null, tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
               } 
             for(String statement : processIdStatementLabels) {
                 // The process query binds the definition's process id into its first '?'.
                 selectStmt = StringUtil.replaceFirst(getAmJdbcTemplate().getStatement(statement,getHomePlatformId()), "?", "" + definitionBean.getProcessId());
                 tableName = statement.replaceAll("ARCHIVE#META_DATA_EXPORT#", "");
                 tableName = tableName.replaceAll("#SELECT", "");
               copyTableToBCPDAO.copyTableDataToXMLFile(path, fileOs,null, tableName, "", maxFileSize, externalLargeObjects, selectStmt,jobId,fetchSizeValue,0,getAmJdbcTemplate(),null,definitionBean);
             }
             //set the continue tags
             fileOs.setFileContinueTags(new String[]{null,CopyTableDataToFileDAO.XML_FILE_CONTINUE_TAGS[1],CopyTableDataToFileDAO.XML_FILE_CONTINUE_TAGS[2],CopyTableDataToFileDAO.XML_FILE_CONTINUE_TAGS[3]});
             
             fileOs.writeNewLine();
             fileOs.write("</METADATA>");
             fileOs.writeNewLine();
                               
            // TRANSACTION_DATA lists one TABLE element per data set, each with its FILENAME
            // entries.
            fileOs.write("<TRANSACTION_DATA>");
            fileOs.writeNewLine();
            
            ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
            List<EntityTableBean> entityTables = archiveMetadataDAO.getEntityTables(entityId);	
            String isSupportSourceStructureSelected= null;
            // SUPPORT_SOURCE_STRUCTURE set to "Y" adds the schema name to each TABLE element.
            if(definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE")!=null){
				isSupportSourceStructureSelected =definitionBean.getDestinationRepositoryAttribute("SUPPORT_SOURCE_STRUCTURE").getAttributeValue(); 
			}
            // A file name part already handled is skipped, so an entity table listed twice
            // produces one TABLE element.
            List<String> processedTables=new ArrayList<String>();
            for(EntityTableBean entityTableBean : entityTables) {
	        	// Entity table parts are id, meta table id and a trailing underscore, such as
	        	// "12_345_".
	        	String fileNamePart = entityTableBean.getIdString() + "_" + entityTableBean.getMetaTableId() + "_";
	        	String entityTableName = entityTableBean.getName();

	        	if(!processedTables.contains(fileNamePart)){
	        		processedTables.add(fileNamePart);
        		String entityTableNameWithOutSpChars = entityTableName;
        		// The characters '&' and '<' in table names are replaced with x0026 and x003C so
        		// the NAME attribute stays well-formed.
        		entityTableNameWithOutSpChars = entityTableNameWithOutSpChars.replace("&","x0026");
        		entityTableNameWithOutSpChars = entityTableNameWithOutSpChars.replace("<","x003C");
        		if("Y".equalsIgnoreCase(isSupportSourceStructureSelected))
        			fileOs.write("<TABLE NAME=\""+entityTableNameWithOutSpChars +"\" SCHEMA_NAME=\""+entityTableBean.getSchema()+"\">");
        		else
        			fileOs.write("<TABLE NAME=\""+entityTableNameWithOutSpChars +"\">");
        		fileOs.writeNewLine();
	        	// Each file found for the table under that part becomes a FILENAME entry.
	        	List<String> allTableFiles = copyTableToBCPDAO.getAllFiles(jobId,directory, entityTableName,fileNamePart,entityTableBean.getMetaTableId());
	        	
	        	for(String tableFileName : allTableFiles){
		        	fileOs.write("<FILENAME>"+tableFileName+"</FILENAME>");
		        	fileOs.writeNewLine();
	        	}
	        	fileOs.write("</TABLE>");
	        	fileOs.writeNewLine();
            	}
            }
            
        	List<EntityTableBean> entityRefTables = archiveMetadataDAO.getRefTables(entityId);
        	
        	for(EntityTableBean entityTableBean : entityRefTables) {
	        	// Reference table parts put the meta table id first, such as "345_12_", matching
	        	// the names the copy wrote.
	        	String fileNamePart = entityTableBean.getMetaTableId() + "_"+entityTableBean.getIdString()+"_";
	         	String entityTableName = entityTableBean.getName();
	         	if(!processedTables.contains(fileNamePart)){
	         		processedTables.add(fileNamePart);
	         	
	      		String entityTableNameWithOutSpChars = entityTableName;
	    		entityTableNameWithOutSpChars = entityTableNameWithOutSpChars.replace("&","x0026");
	    		entityTableNameWithOutSpChars = entityTableNameWithOutSpChars.replace("<","x003C");
	    		if("Y".equalsIgnoreCase(isSupportSourceStructureSelected))
	    			fileOs.write("<TABLE NAME=\""+entityTableNameWithOutSpChars +"\" SCHEMA_NAME=\""+entityTableBean.getSchema()+"\">");
	    		else
	    			fileOs.write("<TABLE NAME=\""+entityTableNameWithOutSpChars +"\">");
	    		fileOs.writeNewLine();
	         	
	         	List<String> allTableFiles = copyTableToBCPDAO.getAllFiles(jobId,directory, entityTableName,fileNamePart,entityTableBean.getMetaTableId());
	         	
		        	for(String tableFileName : allTableFiles){
		        	fileOs.write("<FILENAME>"+tableFileName+"</FILENAME>");
		        	fileOs.writeNewLine();
		         	}
		        	fileOs.write("</TABLE>");
		        	fileOs.writeNewLine();	      	
	        	}
        	}
	        
		    // Only steps that create an interim table add a TABLE element. Their files are looked
		    // up by interim name and interim id, with meta table id 0.
		    List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityId);
		    
		    for(EntityStepBean entityStepBean : entitySteps) {
		        if(archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)) {
		        	
		            String interimName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
		            fileOs.write("<TABLE NAME=\""+interimName+"\">");
		            fileOs.writeNewLine();
		            
		            String fileNamePart = interimName + "_" + entityStepBean.getInterimIdString();
		            List<String> allTableFiles = copyTableToBCPDAO.getAllFiles(jobId,directory, interimName, fileNamePart,0);
		            for(String tableFileName : allTableFiles){
		            	fileOs.write("<FILENAME>"+tableFileName+"</FILENAME>");
		            	fileOs.writeNewLine();
		            }
					fileOs.write("</TABLE>");
					fileOs.writeNewLine();
		        }
		    }

            fileOs.write("</TRANSACTION_DATA>");
            fileOs.writeNewLine();
            
            fileOs.write("</XML_ARCHIVE>");
            fileOs.writeNewLine();
        } finally {
        	// The stream is closed even if a query or a write fails.
        	if(fileOs!=null)
        		fileOs.close();
        }
    }

	/**
     * This method copies the XSL data files to destination location
     * for the XSL data views created for entity ids
     * @param entityId
     * @param repId
     * @param jobId
     * @throws Exception
     */

    public void copyXSL(int entityId,int repId,int jobId) throws Exception {

    	// Copies each XSL view file of the entity from the web application's XSL folder into the
    	// repository directory, using the platform's copy command. A missing source file is
    	// reported and skipped, and a failing copy throws with the process's error output.
    	String fileName = null;
    	String osName = System.getProperty("os.name");
    	String command = null;
    	String strWebPath = null;
    	String strDestFolder = null;
    	String srcPath = null;
    	String destPath = null;
    	RepositoryAttributeBean refAttrBean = null;
    	DataRepositoryDAO dataRepDAOObj = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    	// Get the destination path for the Destination repository configured by the user

    	// Get the destination repository attributes for the destination repository id
    	refAttrBean = dataRepDAOObj.getRepositoryAttributeValue("REP_DIRECTORY",repId);
    	strDestFolder  = refAttrBean.getAttributeValue();
    	strWebPath = AMBeanFactory.getContext().getRealPath("/web");
    	// The last three characters of the /web real path are cut off. For example, "/opt/app/web"
    	// gives "/opt/app/", and the last character "/" becomes the path delimiter.
    	String strContextPath = strWebPath.substring(0, strWebPath.length() - 3);
    	String strDelimiter = strContextPath.substring(strContextPath.length() - 1, strContextPath.length());
    	List<String> lstFileName = getXSLViewFileNames(entityId);
    	System.out.println("ListFiles are :"+lstFileName);

    	if(lstFileName!=null) {

    		Iterator<String> ite = lstFileName.iterator();
    		while(ite.hasNext()) // Its gives the file name
    		{
    			fileName = ite.next();
    			
    			// The source is the context path plus XSL and the file name, such as
    			// "/opt/app/XSL/v.xsl".
    			srcPath= strContextPath+"XSL"+strDelimiter+fileName;
    			destPath = strDestFolder+strDelimiter;
    			System.out.println(" Processing File :"+srcPath+"  ");
    			
    			// Getting the the XSL file from its src path
    			File srcFile = new File(srcPath);

    			if (srcFile.exists()) {
    				// On Windows the copy keeps the file name and overwrites an existing file.
    				if (osName.indexOf("Windows") != -1) {

    					System.out.println("Source path XSL file is : " + srcPath);
    					System.out.println("Destination path XSL file is : " + destPath);
    					
    					destPath = destPath + fileName;
    					command  = " cmd /c copy /Y \""+srcPath + "\"" + " " + "\"" + destPath + "\"" ;
    					
    					System.out.println("Command is:"+command);
    					// The command runs as one string, and the quotes keep paths with spaces
    					// together.
    					Process ps = Runtime.getRuntime().exec(command);
    					try {

    					// Wait for completion of the copy command
    					ps.waitFor();
    					// Check for any exceptions
    					if(ps.getErrorStream() != null)
    					{
    						// The error stream is read only after waitFor returns.
    						InputStreamReader isr = new InputStreamReader(ps.getErrorStream());
    						BufferedReader br = new BufferedReader(isr);
    						StringBuffer strErrorMsg = new StringBuffer();
    						String line = null;
    						while ( (line = br.readLine()) != null) { 
    							strErrorMsg.append(line);
    		        
    						}

    						// A non-zero exit code turns the collected error text into an
    						// exception.
    						if (ps.exitValue() != 0) {
    							throw new Exception(strErrorMsg.toString());
    						}
    					}
    					} finally {
    						closeProcessStreams(ps);
    					}
    				}
    				else{	
						  // Elsewhere the target name gets the job id in front, such as
						  // "42_v.xsl".
						  destPath = destPath + jobId+"_"+fileName;
						  System.out.println("Source path XSL file is : " + srcPath);
						  System.out.println("Destination path XSL file is : " + destPath);
						  String strPathForSHFile = strContextPath+"command.sh";
						  File fileObj = new File(strPathForSHFile);
						  if (fileObj.exists()){
							    fileObj.delete();
						  }
						  // cp runs with an argument array, so no shell parses the paths.
						  String copyCommmand[]={"cp",srcPath,destPath};
						  Process ps = Runtime.getRuntime().exec(copyCommmand);
						  try {
						  // Wait for completion of the copy command
						  ps.waitFor();
						  // Check for any exceptions
						  if(ps.getErrorStream() != null)
						  {
							  InputStreamReader isr = new InputStreamReader(ps.getErrorStream());
						      BufferedReader br = new BufferedReader(isr);
						      StringBuffer strErrorMsg = new StringBuffer();
						      String line = null;
						      while ( (line = br.readLine()) != null) { 
						    	  strErrorMsg.append(line);
						      }

						      if (ps.exitValue() != 0) {
						    	  throw new Exception(strErrorMsg.toString());
						      }
						  }
						  } finally {
							  closeProcessStreams(ps);
						  }
	    				}
    			}else
    				System.err.println("File "+fileName + " not found  ");
    		}
    	}
    	else {
    		System.out.println("No XSL file found");
    	}
    }
        
    /**
     * Each stream is closed in its own try, so a failure closing one does not leave the others
     * open.
     */
    private void closeProcessStreams(Process ps) {
    	try { ps.getInputStream().close(); } catch (IOException e) { }
    	try { ps.getErrorStream().close(); } catch (IOException e) { }
    	try { ps.getOutputStream().close(); } catch (IOException e) { }
    }

    /**
     * This method returns  list of view names for any entity
     * for a given entity id
     * @param entityId
     * @return
     */
    public List<String> getXSLViewFileNames(int entityId) {
    	
    	// Runs the named XSL view query for the entity and returns the file names as strings.
    	AMJdbcTemplate amJdbcTemp = getAmJdbcTemplate();
		
		List<String> lstfileNames =  amJdbcTemp.queryForList("ARCHIVE#GET_XSL_VIEW_FILENAMES_FOR_ENTITY",getHomePlatformId(),
	    		new Object[]{new Integer(entityId) },String.class);
		
		return lstfileNames;
    }
    
    /**
     * Copies an Interim Table to the destination location
     * @param jobId Job ID
     * @param jobStepId Job Step ID
     * @param entityStepBean Entity step that creates the interim table
     * @param definitionBean DefinitionBean Object Containing Metadata for that Defn id
     * @throws Exception
     */
    public void copyInterimTableToDestination(int jobId,
                                              int jobStepId,
                                              EntityStepBean entityStepBean,
                                              DefinitionBean definitionBean,
                                              boolean isResumeMode,
                                              EntityTableBean entityTableBean) throws Exception {
    	// Copies an interim table from staging to the destination. Delimited files are written for
    	// DELIMITER_FILE, and a database copy follows whenever writeToDB holds. Subset mode
    	// returns at once without touching the interim table.
    	if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode"))) {
    		return; // Nothing to copy in subset mode
    	}
    	
        int sourcePlatformId = definitionBean.getSourcePlatformId();
        int destinationPlatformId = definitionBean.getDestinationPlatformId();
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
        String interimName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
        
        // The staging interim name gets the job id appended when PARALLEL_ENTITY_RUN is "Y" or
        // unset. Only an explicit other value keeps the bare name.
        String interimNameWithJobId = interimName;
        String parallelEntityRun = null;
        if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null) {
        	parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
 		}
        
        if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun==null) {
        	interimNameWithJobId = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimName.trim(),null);
        }
        
        /* Mark that processing table has started */
        logTableWorking(jobStepId, interimName);
        String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        String insertDop = "";
        String commitIntervalValue = "";
        String fetchSizeValue = "";
        String dbLinkName = "";
        PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",getHomePlatformId());
        PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        archiveDefnDAO.getProcessName(definitionBean.getId());
        definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
        
        boolean writeToDB = true;
        JdbcTemplate destinationJdbcTemplate = null;
        JdbcTemplate sourceJdbcTemplate = null;
        try {

        	// Database destinations take the link, degree, commit interval and fetch size from the
        	// destination repository.
        	if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName())) {
        		destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(),jobId);
                insertDop = definitionBean.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
                commitIntervalValue = definitionBean.getDestinationRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
                fetchSizeValue = definitionBean.getDestinationRepositoryAttribute("FETCH_SIZE").getAttributeValue();
                dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();
        	}
        	else {
                // File platforms copy into a database only through a seamless-access repository.
                // Without one, writeToDB is false.
                String seamlessAccessReqd = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue();
                String seamlessAccessRepId = "";
             	if("Y".equals(seamlessAccessReqd))
                		seamlessAccessRepId = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID").getAttributeValue();                 
                	if(seamlessAccessRepId==null || seamlessAccessRepId.trim().length()==0){
                		writeToDB = false;
                	} else {
                		writeToDB = true;
                		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
                	    HashMap<String, String> repAttrs = dataRepDAO.getRepositoryAttributeNameValue(Integer.parseInt(seamlessAccessRepId));
                        dbLinkName = repAttrs.get("DBLINK_NAME");
                    	insertDop = repAttrs.get("PARALLEL_DEGREE_INSERT");
                    	commitIntervalValue = repAttrs.get("COMMIT_INTERVAL_INSERT");
                    	fetchSizeValue = repAttrs.get("FETCH_SIZE");
                    	destinationJdbcTemplate = getJdbcTemplateForApps(Integer.parseInt(seamlessAccessRepId),jobId);
                        destinationSchemaName = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", Integer.parseInt(seamlessAccessRepId)).getAttributeValue();	
                	}
        	}
            String directory =  definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();
            String strMaxFileSize = definitionBean.getDestinationRepositoryAttribute("MAX_FILE_SIZE").getAttributeValue();
            // The size rules are the same as in the table copy: 1 GiB by default, and a configured
            // value in megabytes.
            long maxFileSize = 1024*1024*1024;
            if(strMaxFileSize != null && strMaxFileSize.trim().length() > 0)
                maxFileSize = Long.parseLong(strMaxFileSize)*1024*1024;
            
            String strExternalLargeObjects = definitionBean.getDestinationRepositoryAttribute("EXTERNAL_LARGE_OBJECTS").getAttributeValue();
            boolean externalLargeObjects = false;
            if("Y".equals(strExternalLargeObjects)) {
                externalLargeObjects = true;
            }
            boolean compressFile = "Y".equals(definitionBean.getDestinationRepositoryAttribute("COMPRESS_FILE").getAttributeValue());
            
            sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
            List<ColumnBean> sourceColumnList = null;
            String selectStmt = "";
            // The columns come from the staging interim table, and its ROWID and LOB id helper
            // columns are removed after the loop.
            sourceColumnList = dbUtilsDAO.getColumnDetails(interimNameWithJobId, stagingSchemaName, sourceJdbcTemplate);
            List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
            for(ColumnBean columnBean : sourceColumnList) {
                if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())) {
                    applColumns.add(columnBean);
                }
                else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                    applColumns.add(columnBean);
                }
            }
            for(ColumnBean columnBean : applColumns)
                sourceColumnList.remove(columnBean);
            // The file select has no job id. The database select starts with the job id literal,
            // which lines up with the job id column added first below.
            String selectStmtNoJobId = getSelectStmt(jobId, jobStepId, interimNameWithJobId, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0,true,entityTableBean)[0];
            String []selectStmtAndDop = getSelectStmt(jobId, jobStepId, interimNameWithJobId, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, true, 0,true,entityTableBean);
            selectStmt = selectStmtAndDop[0];
            insertDop = selectStmtAndDop[1];
            
        	// Interim files are named by interim name and interim id.
        	String fileNamePart = interimName + "_" + entityStepBean.getInterimIdString();
        	// Only DELIMITER_FILE destinations write delimited files here. The same staging
        	// connection is passed as both source and reference connection.
        	if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())) {
        		String rowSep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_ROW_SEP").getAttributeValue();
                String colSep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_COL_SEP").getAttributeValue();
                String arraySep = definitionBean.getDestinationRepositoryAttribute("DELIMITER_FILE_ARRAY_SEP").getAttributeValue();
                if(rowSep==null)
                	rowSep = "\n";
                if(colSep==null)
                	colSep = ",";
                if(arraySep==null)
                	arraySep = "$";        		
        		CopyTableDataToDelimiterFileDAO copyTableToDelimterFileDAO= (CopyTableDataToDelimiterFileDAO)AMBeanFactory.get("copyTableDataToDelimiterFileDAO",definitionBean.getSourcePlatformId());
        		copyTableToDelimterFileDAO.setCompressFile(compressFile);  
        		copyTableToDelimterFileDAO.delete(jobId, directory, interimName, fileNamePart);
        		copyTableToDelimterFileDAO.copyTableDataToFile(directory, interimName, fileNamePart, colSep, rowSep, arraySep, externalLargeObjects, selectStmtNoJobId,jobId,fetchSizeValue,0,maxFileSize,false,sourceJdbcTemplate,sourceJdbcTemplate,null,definitionBean);
        	}
            
        	if(writeToDB) {
	            boolean addLobId = true;
	            
	            // If it is resume mode, it is necessary to delete existing data for this job
	            if(isResumeMode) {
	            	// On resume, this job's interim rows are deleted from the destination. Entity
	            	// table id 0 keeps the delete to the job filter.
	            	deleteAnyExistingDataInDestinationForCurrentJob(jobId, jobStepId, 0, "", destinationSchemaName, interimName, destinationJdbcTemplate,definitionBean);
	            }
	
	            // Add the VALLAZA_JOB_ID
	            ColumnBean columnBean = new ColumnBean();
	            // The job id column is inserted first to match the job id literal at the front of
	            // the select.
	            columnBean.setColumnName("VALLAZA_JOB_ID");
	            columnBean.setColumnType("NUMERIC");
	            columnBean.setNullable(setNullableForVallazaJobId());
	            sourceColumnList.add(0, columnBean);
	            // Copy the table data
	            CopyTableDataDAO copyTableDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", destinationPlatformId );
	            
	            // Owned column types are pointed at the destination schema before the copy.
	            for(ColumnBean sourceColumnBean : sourceColumnList) {
	                if(sourceColumnBean.getColumnTypeOwner()!=null){
	                	sourceColumnBean.setColumnTypeOwner(destinationSchemaName);
	                }	
	            }
	            long count = copyTableDAO.copyTableDataUsingJDBC(
	                    interimName,
	                    destinationSchemaName,
	                    sourceColumnList,
	                    selectStmt,
	                    sourceJdbcTemplate,
	                    destinationJdbcTemplate,
	                    sourcePlatformId,
	                    destinationPlatformId,
	                    definitionBean.getSourceRepositoryId(),
	                    definitionBean.getDestinationRepositoryId(),
	                    commitIntervalValue,
	                    fetchSizeValue,
	                    insertDop,
	                    dbLinkName,
	                    addLobId);
	            logTableInserted(jobStepId, interimName, count);
        	} // end if writeToDB
        } finally {
            // Close all JDBC resources
            if(sourceJdbcTemplate != null)
            	closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId);
			if(destinationJdbcTemplate != null)
                closeJdbcTemplate(destinationJdbcTemplate, definitionBean.getDestinationRepositoryId(),jobId);
            	
        }
    }
    

        
    /**
     * Returns a select statement to fetch all data from a given table in the 
     * source schema.
     * @param tableName String Table name
     * @param schemaName String Schema name of the table
     * @param columnList List List of columns in the table
     * @param dbLinkName String Database link name
     * @param strInsertDop String Value of Insert Degree of Parallelism
     * @param appendJobId boolean True to append JOB_ID as a column in the select statement or false to omit it
     * @param useBulkMode  
     * @return String Select statement to fetch all data from the table
     * @throws Exception 
     */
    protected String [] getSelectStmt(int jobId, int jobStepId, String tableName, String schemaName, List<ColumnBean> columnList, String dbLinkName, String strInsertDop, boolean appendJobId, int entityTableId,boolean useBulkMode,EntityTableBean entityTableBean) throws Exception {
    	
    	// Returns a SELECT over schema.table (through the link when one is set, aliased A) and the
    	// insert degree as a string. The FAS and LEGACY_FAS platforms in the COPY_TO_DESTINATION
    	// step take the bulk select clause and an expiry date column. Otherwise the job id
    	// literal, the quoted columns and the entity table id literal follow one another.
    	JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
    	List<JobStepsBean> jobSteps = jobDAO.getJobSteps(jobId);
    	String programName = null;
    	for (JobStepsBean jobStep : jobSteps) {
    		if(jobStepId==jobStep.getJobStepId()){
    			programName = jobStep.getProgram().getProgramName();
    			break;
    		}
    	}
    	
        StringBuffer selectStatementBuffer = new StringBuffer("SELECT ");
        int insertDop = 0;
        // A parallel degree is honoured only with a database link. Without one, the returned
        // degree is forced to "0".
        if (dbLinkName != null && dbLinkName.trim().length() > 0) {
            if (strInsertDop != null && strInsertDop.trim().length() > 0) {
                insertDop = Integer.parseInt(strInsertDop.trim());
            }            
        } else {
            //not supported through dblink, hence we ignore parallel DML support
            strInsertDop = "0"; // this setting will cause parallel ddl_level = 0
            insertDop = 0;
        }
        // A degree above 1 adds a PARALLEL hint on alias A. The hint holds '#' in place of the
        // number, and the degree itself goes back as the second element.
        if (insertDop > 1) {
            selectStatementBuffer.append("/*+ PARALLEL (A,").append("#").append(") */");
        }
        boolean appendComma = false;
        ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
        DefinitionBean defnBean =archiveDefnDao.getDefinitionDetails(this.getDefnId(jobId));
        
        ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO) AMBeanFactory.get(("archiveMetadataDAO"),defnBean.getSourcePlatformId());
        int destinationPlatformId = defnBean.getDestinationPlatformId();
    	PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
		
    	// Bulk mode needs the caller's flag, the source platform's bulk setting, a file platform
    	// and the COPY_TO_DESTINATION step all together.
    	if(useBulkMode && archiveMetadataDaoForSource.isBulkExtractModeEnabled() && ("LEGACY_FAS".equals(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) && "COPY_TO_DESTINATION".equalsIgnoreCase(programName)){
    		getSelectClauseForBulkMode(jobId,columnList,appendJobId,selectStatementBuffer,archiveMetadataDaoForSource,"A");
    	} else {
	        // The job id literal comes first, and the job id and APP_ENTITY_TABLE_ID columns of
	        // the list are skipped. For jobId 42, columns [A, B] and entity table id 7, this gives
	        // "SELECT 42, "A", "B", 7".
	        if (appendJobId) {
	        	// The job id is selected as a literal value in the first column
	        	selectStatementBuffer.append(" ").append(jobId);
	            appendComma = true;
	        }
	        for(ColumnBean columnBean : columnList) {
	            if(!"APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName()) && !"VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
	                if (appendComma) {
				  		selectStatementBuffer.append(", ");
		            }
	                else
		                appendComma = true;
	                selectStatementBuffer.append("\""+ columnBean.getColumnName() + "\"");
	            }
	        } 
	        
	        // Append the entity table id only for database destinations
	        if(!("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) && entityTableId!=APP_ENTITY_TABLE_ID_NOT_IN_USE)
	        	selectStatementBuffer.append(", " + entityTableId);  
	      }
        // Add the expiry date column to the select statement for file archive destinations
        if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equals(platformBean.getPlatformName())) && "COPY_TO_DESTINATION".equalsIgnoreCase(programName)) {
        	// File platforms in the COPY_TO_DESTINATION step get an expiry date column after the
        	// data columns and before FROM.
        	addExipryDateColumn(entityTableBean, jobId, archiveMetadataDaoForSource, selectStatementBuffer,insertDop);
        }
        selectStatementBuffer.append(" FROM ");
        selectStatementBuffer.append(schemaName);
        selectStatementBuffer.append(".");
        selectStatementBuffer.append(StringUtil.surroundWithQuotes(tableName));
        if (dbLinkName != null && dbLinkName.trim().length() > 0) {
            selectStatementBuffer.append("@").append(dbLinkName);
        }
        selectStatementBuffer.append(" A ");
        log.info("Copy to destination select query "+selectStatementBuffer.toString());
        return new String[]{selectStatementBuffer.toString(),strInsertDop};
    }
    
    /**
     * Delete any existing data in the destination schema for the current archive
     * (only for incremental runs)
     * @param jobId int Job Id
     * @param entityTableId int Entity Table Id
     * @param schemaName String Schema name for the tables
     * @param jdbcTemplate JdbcTemplate Jdbctemplate
     * @throws Exception
     */
    protected void deleteAnyExistingDataInDestinationForCurrentJob(int jobId, int jobStepId, int entityTableId, String schemaName, String tableName, JdbcTemplate jdbcTemplate, DefinitionBean definitionBean) throws 
                                                                                                                                Exception 
    {
    	// Looks up the entity table's meta schema and deletes through the eight-argument overload.
    	// Entity table id 0 uses the given schema as the meta schema.
    	AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
    	String metaTableSchema = null;
    	if ( entityTableId == APP_ENTITY_TABLE_ID_NOT_IN_USE  )
    		metaTableSchema=schemaName;
    	else
    	{
	    	List<String> metaSchemas;
			metaSchemas = amJdbcTemplate.query("ARCHIVE#ENTITY_TABLE_FOR_ENTITY_TABLE_ID#SELECT", getHomePlatformId(), 
					                                        new Object[] {new Integer(entityTableId)},new RowMapper() { 
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString("META_SCHEMA_NAME");
				}});
			// Only the first META_SCHEMA_NAME row is used. No row at all makes get(0) throw
			// IndexOutOfBoundsException.
			metaTableSchema = metaSchemas.get(0);
    	}
    	deleteAnyExistingDataInDestinationForCurrentJob(jobId,jobStepId,entityTableId,metaTableSchema,schemaName,tableName,jdbcTemplate,definitionBean);
    }

    /**
     * Delete any existing data in the destination schema for the current archive
     * (only for incremental runs)
     * @param jobId int Job Id
     * @param entityTableId int Entity Table Id
     * @param metaTableSchema String Schema name for the tables
     * @param schemaName String Schema name for delete from archive only
     * @param jdbcTemplate JdbcTemplate Jdbctemplate
     * @throws Exception
     */
    protected void deleteAnyExistingDataInDestinationForCurrentJob(int jobId, 
                                                                   int jobStepId,
    												               int entityTableId,
    												               String metaTableSchema,
    												               String schemaName, 
    												               String tableName,
    												               JdbcTemplate jdbcTemplate,
    												               DefinitionBean definitionBean) throws Exception {
    	
    	// Deletes the job's rows, or in subset mode all rows, from schemaName.tableName on the
    	// given connection, then commits and logs the count. Subset mode first returns quietly if
    	// the table does not exist.
    	boolean isSubsetMode=false;
    	if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode")))
    		isSubsetMode = true;

    	if (isSubsetMode){
    		//If Table Does Not Exist then return from here
    		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",definitionBean.getDestinationPlatformId());
    		if(!dbUtilsDAO.doesTableExist(tableName, schemaName, jdbcTemplate))
    			return;
    		
    	}
    	
    	// With jobId 42 and entity table id 7, the result is DELETE FROM S."T" WHERE <job id
    	// column> = 42 AND APP_ENTITY_TABLE_ID = 7. Entity table id 0 keeps only the job filter.
    	String sqlStr =" DELETE FROM " + schemaName + "." + StringUtil.surroundWithQuotes(tableName) +
                       " WHERE " + "VALLAZA_JOB_ID" + " = " + jobId;
    	if(entityTableId!= APP_ENTITY_TABLE_ID_NOT_IN_USE)
    		sqlStr = sqlStr + " AND APP_ENTITY_TABLE_ID = " + entityTableId;
    	
    	// In subset mode the whole table is cleared
    	if (isSubsetMode){
    		// Subset mode clears the whole table and uses the table name unquoted.
    		sqlStr = "DELETE FROM " + schemaName + "."+tableName;
    	}
    	PreparedStatement pStmt = null;
        try {
            // Mark that processing table has started
    		logTableWorking(jobStepId, tableName);

            log.debug("[deleteAnyExistingDataInDestinationForCurrentJob] " + sqlStr);
            // The delete runs on a connection taken straight from the data source and is committed
            // explicitly. setArithabortOn lets subclasses prepare the session first.
            Connection conn = jdbcTemplate.getDataSource().getConnection();
            setArithabortOn(conn);
            pStmt = conn.prepareStatement(sqlStr);
            long count = pStmt.executeUpdate();
            conn.commit();
            // Mark that processing table has ended
            logTableDeleted(jobStepId, tableName, count);
        
        } catch (SQLException e) {
            e.printStackTrace();
            // An SQLException is rethrown with the failing statement in its message. Other
            // exceptions pass through unchanged.
            throw new Exception("SQL exception " + e.getMessage() + " occurred while executing statement: " + sqlStr);
        } finally {
            if (pStmt != null)
            {    
            	pStmt.close();
            }
        }
        
    }
    
    /**
     * Delete any existing data in the destination schema for the current archive
     * (only for restore jobs)
     * @param jobId int Job Id
     * @param definitionBean DefinitionBean Defn for which the table is being run
     * @param jdbcTemplate JdbcTemplate for the source platform
     * @throws Exception
     */
    protected void deleteAnyExistingDataInDestinationForRestore(int jobId, int jobStepId,
                                                                DefinitionBean definitionBean, 
                                                                JdbcTemplate jdbcTemplate, 
                                                                EntityTableBean entityTableBean) throws Exception {
	
		// Deletes rows this job already restored, matching on primary keys. The key values are
		// read from the staging copy when USE_STAGING is "Y", otherwise from the source table, and
		// the delete targets the destination table through the job's database link.
		DeleteFromAppsDAO deleteFromAppsDAO = (DeleteFromAppsDAO)AMBeanFactory.get("deleteFromAppsDAO", definitionBean.getDestinationPlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
        int entityTableId = entityTableBean.getId();
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
        String tableNameInStagingSchema = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableId, jobId, processName);
        String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
        String useRowId = "N";
        String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
        String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        
        String schemaName = stagingSchemaName;
        String tableName = tableNameInStagingSchema;
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",definitionBean.getSourcePlatformId());
        // useRowId is fixed at "N" above, so the choice rests on USE_STAGING alone: staging keeps
        // the staging table, and anything else reads the source apps table.
        if (!("Y".equals(useRowId) && (dbUtilsDAO.getRowIdColumnDetails() != null)) && !("Y".equals(useStaging))) {
            schemaName = sourceSchemaName;
            tableName = entityTableBean.getName();
        }

        // The destination table is written as name@link. For example, "T" with link "L" gives
        // "T@L".
        String destinationTableName = entityTableBean.getName() + "@" + getDblinkName(jobId, jobStepId);
        deleteFromAppsDAO.deleteAnyExistingDataUsingPrimaryKeys(jobId,jobStepId,useRowId, entityTableBean.getMetaTableId(), jdbcTemplate,  definitionBean, 
                                                                entityTableBean.getSchema(), schemaName, tableName, destinationSchemaName, destinationTableName);
    }
    
    /**
     * Does nothing here. It runs on the delete connection right before the statement is prepared,
     * so a subclass can set a session option there.
     */
    protected void setArithabortOn(Connection conn) throws Exception {
        
    }
    
    /**
     * Gives the nullability of the ROWID helper column and of the job id column added to interim
     * copies. It returns false here.
     */
    protected boolean setNullableForVallazaJobId() {
        return false;
    }
    
    /**
     * Replaces every whole-word occurrence of matchStr in the clause with replaceStr, ignoring
     * case. For example, with "S.T1" replaced by "STG.T1_42", "X.A = S.T1.B" becomes "X.A =
     * STG.T1_42.B".
     */
    private String replaceTableName( String whereClause, String matchStr,String replaceStr){
            
            
            String strToModify = " "+whereClause+" ";
            // A match must have whitespace or one of the listed punctuation characters on each
            // side. So "(S.T1)" matches and "XS.T1" does not, and the spaces padded around the
            // clause let a match sit at either end.
            String regex = "[ \t\n\r.,()-+*:/<>=!\"\'](" + matchStr + ")[ \t\n\r.,()-+*:/<>=!\"\']";
                    
            // Each pass compiles the pattern, replaces the first match found from the start, and
            // loops until nothing matches.
            while (true) {
                    Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
                    Matcher m = pat.matcher(strToModify);
                     if (!(m.find() && m.groupCount() > 0)) 
                            break;
                    StringBuffer buf = new StringBuffer(strToModify.substring(0, m.start(1)));
                    buf.append(replaceStr);
                    buf.append(strToModify.substring(m.end(1)));
                    strToModify = buf.toString();
            }
            // The two padding spaces are removed before returning.
            strToModify = strToModify.substring(1);
            strToModify = strToModify.substring(0,strToModify.length()-1);
            return strToModify;
    }
    
    /**
     * Reads the definition id of a job through the named home-platform query.
     */
    public int getDefnId (int jobId){

        AMJdbcTemplate homeJdbc = getAmJdbcTemplate();
        int defnId = homeJdbc.queryForInt("ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT",getHomePlatformId(), new Object[]{new Integer(jobId)});
        return defnId;
    }
    
    
    /**
     * Returns the interim table names of a definition through the named home-platform query.
     */
    @SuppressWarnings("unchecked")
    public List<String> getInterimTablesForDefnId(int defnId){
        
        AMJdbcTemplate homeJdbc = getAmJdbcTemplate();
        List<String> lstInterimName =  homeJdbc.queryForList("ARCHIVE#GET_INTERIMTABLE_NAME_FOR_DEFN#SELECT", getHomePlatformId(), new Object[]{new Integer(defnId)},String.class);
        return lstInterimName;
        
    }
    
    /**
     * Fills the staging table <interim>_T1 with ROWNUM and ROWID of the interim rows whose
     * PURGEABLE_FLAG is 'Y'. The table is purged when it exists and created with those two columns
     * when it does not.
     */
    public void populateTempIntrimTable(int jobId,JdbcTemplate stagingJdbcTemplate,
			                            String interimTableName, DefinitionBean definitionBean,
			                            DBUtilsDAO dbUtilsDAO, String stagingSchemaName,String fetchSizeValue )  throws Exception{
		
			// For example, interim "INT_ORD" gives the temp table "INT_ORD_T1".
			String tempInterimtableName = interimTableName+"_T1";
			List<ColumnBean> columns = new ArrayList<ColumnBean>();
			ColumnBean rowNumColumnBean = new ColumnBean();
			rowNumColumnBean.setColumnName("VALLAZA_ROWNUM");
			rowNumColumnBean.setColumnType("NUMERIC");
			rowNumColumnBean.setNullable(false);
			rowNumColumnBean.setPrimaryKey(false);
			columns.add(rowNumColumnBean);
			ColumnBean rowIdColumnBean = new ColumnBean();
			rowIdColumnBean.setColumnName("VALLAZA_ROWID");
			rowIdColumnBean.setColumnType("ROWID");
			rowIdColumnBean.setNullable(false);
			rowIdColumnBean.setPrimaryKey(false);
			columns.add(rowIdColumnBean);
			if(dbUtilsDAO.doesTableExist(tempInterimtableName, stagingSchemaName, stagingJdbcTemplate))
                dbUtilsDAO.purgeTable(tempInterimtableName,stagingSchemaName, stagingJdbcTemplate);
            else  {
            	dbUtilsDAO.createTable(stagingJdbcTemplate, tempInterimtableName, 
			    		stagingSchemaName,columns, definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
			    		definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),false);
            	log.debug("Temp Interim Table created successfully");
            }
			
		//Fetch the Source Data
		
		 DBUtilsDAO dbUtils = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",getHomePlatformId());
		 String []rownumColumn = dbUtils.getRowNumberColumnDetails();
		 StringBuffer sql = new StringBuffer();
		
		 // The SELECT prefix is added only when the home platform reports the ROWNUM helper as its
		 // row-number column.
		 if(rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM"))
		 sql = new StringBuffer("SELECT ROWNUM,ROWID FROM ");

		 sql.append(interimTableName);
		 sql.append(" WHERE PURGEABLE_FLAG ='Y'");
		 System.out.println("select stmt for Insert :"+sql.toString());
		 
		 String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
		 String insertCommitIntervalValue= definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
		 CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", definitionBean.getSourcePlatformId());

		 // The insert runs within the staging repository, which is both source and target, using
		 // the source repository's degree and commit interval.
		 copyTableDataDAO.copyTableDataUsingJDBC(tempInterimtableName, stagingSchemaName, columns, sql.toString(), stagingJdbcTemplate, stagingJdbcTemplate, 
		    		definitionBean.getSourcePlatformId(), definitionBean.getSourcePlatformId(), definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(), insertCommitIntervalValue, fetchSizeValue, strInsertDop, null, true);
}
    
    /**
     * Fills a staging temp table with ROWNUM and ROWID of the rows a table will extract, for the
     * file platforms' threaded extract. The where clause is resolved the same way as for the
     * extract, history runs are redirected through the database link, and a unique index can
     * follow.
     */
    public void populateTempTableForThreading(int jobId,JdbcTemplate stagingJdbcTemplate,
            String tableName, DefinitionBean definitionBean,
            DBUtilsDAO dbUtilsDAO, String stagingSchemaName,String fetchSizeValue,String schemaName,
            		String whereClause,int entityId,String processName,boolean isRefTable,String useStage
            		,int metaTableId,boolean archiveFromHistory,int jobStepId)  throws Exception{
    	
    	ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
    	int insertDOP = 0;
        String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
        // Unlike getSelectStmt, the degree here is the source repository's value and is used as a
        // number in the hint, with no link needed.
        if (strInsertDop != null && strInsertDop.trim().length() > 0) {
            insertDOP = Integer.parseInt(strInsertDop.trim());
        }
        String refTableNameTemp=null;
    	String parallelEntityRun = null;
    	if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null) {
        	parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
        }
        
        // A negative meta table id is negated and marked with M. With jobId 42 and
        // PARALLEL_ENTITY_RUN unset, id -15 gives TT_M15_42 and id 15 gives TT_15_42. An explicit
        // value other than "Y" drops the job id suffix.
        if(metaTableId<0){
	         metaTableId=metaTableId*-1;
	         if ( parallelEntityRun!=null && !"Y".equalsIgnoreCase(parallelEntityRun)){
		         refTableNameTemp = "TT_M"+metaTableId;
		     }else{
		         refTableNameTemp = "TT_M"+metaTableId+"_"+jobId;
		     }  
       }else{
            if ( parallelEntityRun!=null && !"Y".equalsIgnoreCase(parallelEntityRun)){
	            refTableNameTemp = "TT_"+metaTableId;
	        }else{
	          refTableNameTemp = "TT_"+metaTableId+"_"+jobId;  
	        }
                           
         }
    	long insertCount = 0 ;
        List<ColumnBean> columns = new ArrayList<ColumnBean>();
        ColumnBean rowNumColumnBean = new ColumnBean();
        rowNumColumnBean.setColumnName("VALLAZA_ROWNUM");
        rowNumColumnBean.setColumnType("NUMERIC");                       
        rowNumColumnBean.setNullable(false);
        rowNumColumnBean.setPrimaryKey(false);
        columns.add(rowNumColumnBean);
        ColumnBean rowIdColumnBean = new ColumnBean();
        rowIdColumnBean.setColumnName("VALLAZA_ROWID");
        rowIdColumnBean.setColumnType("ROWID");                
        rowIdColumnBean.setNullable(false);
        rowIdColumnBean.setPrimaryKey(false);
        columns.add(rowIdColumnBean);
        // An existing temp table is purged so each run starts empty. A missing one is created with
        // the two helper columns.
        if(dbUtilsDAO.doesTableExist(refTableNameTemp, stagingSchemaName, stagingJdbcTemplate)){
        	log.debug("Table "+refTableNameTemp+" already exists ,purging  it..");
             dbUtilsDAO.purgeTable(refTableNameTemp,stagingSchemaName, stagingJdbcTemplate);
             log.debug("Table "+refTableNameTemp+" purged successfully..");
        }
        else  {
        	dbUtilsDAO.createTable(stagingJdbcTemplate, refTableNameTemp, 
		    		stagingSchemaName,columns, definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
		    		definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),false);
        	log.debug("Temp  Table created successfully");

        }
        
        StringBuffer sql = new StringBuffer();
        String sqlString = null;
        
        List<EntityTableBean> entityTableList = archiveMetadataDAO.getEntityTables(entityId);

        sql = new StringBuffer("SELECT ");
        if(insertDOP>0){
        	if(!isRefTable)
	        	sql.append(" /*+ PARALLEL (A,"+insertDOP+") */");
	    	else
	    		sql.append(" /*+ PARALLEL (R,"+insertDOP+") */");
        }
        sql.append(" ROWNUM,ROWID FROM ");
         sql.append(schemaName );
         sql.append(".");
         if(isRefTable)
        	 sql.append(StringUtil.surroundWithQuotes(tableName)+" R ");
         else
         	sql.append(StringUtil.surroundWithQuotes(tableName)+" A ");
         sql.append(" WHERE ");
        
		    // Reference tables with staging point entity table names at their staging copies.
		    // Without staging, the entity insert statements are merged in through
		    // addArchiveInsertStmt.
		    if(isRefTable){
			    if("Y".equalsIgnoreCase(useStage)){
			    	for(EntityTableBean entityTableBean : entityTableList) 
			    	{    	
			    		String	matchToFind = entityTableBean.getSchema().trim()+"."+entityTableBean.getName();    	
			    		String tableNameForstagingSchema =	archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(), jobId, processName);    	
			    		String strToReplace = stagingSchemaName.trim()+"."+tableNameForstagingSchema;
			    		String resultantStr = replaceTableName(whereClause, matchToFind, strToReplace);
			    		if(resultantStr != null)
			    			whereClause = resultantStr;    	
			    		}
			    	sql.append(whereClause);
			    }	else{
			    	sql.append(addArchiveInsertStmt(entityId,jobId,whereClause,stagingSchemaName,definitionBean));
			 	}
			}	else {
				// Entity tables use their where clause as is when PARALLEL_ENTITY_RUN is
				// explicitly something other than "Y". Otherwise appendJobIdtoInterim adjusts the
				// interim references.
				if ( parallelEntityRun !=null && !"Y".equalsIgnoreCase(parallelEntityRun)){
					sql.append(whereClause);
				}else{
					sql.append(archiveMetadataDAO.appendJobIdtoInterim(jobId, whereClause, stagingSchemaName));
				}
			}
		    
		    sqlString = sql.toString();
		    // History runs redirect unmanaged tables through the link and rewrite schema names
		    // before the insert.
		    if(archiveFromHistory)
		    	sqlString =  replaceAllSchemaNamesWhenArchiveFromHistory(jobId, jobStepId, sqlString, definitionBean,entityId);
		    	
		 
		 log.debug("select stmt for Insert into Temp Table :"+refTableNameTemp+" is "+sqlString);
		 
		 String insertCommitIntervalValue= definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
		 CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", definitionBean.getSourcePlatformId());
		 logTableWorking(jobStepId, refTableNameTemp+" ["+tableName+"]");
		 // The insert runs within the staging repository, and the count is logged under the temp
		 // table name with the source table in brackets.
		 insertCount =  copyTableDataDAO.copyTableDataUsingJDBC(refTableNameTemp, stagingSchemaName, columns, 
		    		sqlString, stagingJdbcTemplate, stagingJdbcTemplate, 
		    		definitionBean.getSourcePlatformId(), definitionBean.getSourcePlatformId(), definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(),
		    		insertCommitIntervalValue, fetchSizeValue, strInsertDop, null, true);
		 logTableInserted(jobStepId, refTableNameTemp+" ["+tableName+"]", insertCount);
	 	 
		 // The index takes the temp table's own name and covers ROWNUM and ROWID. Its creation is
		 // logged to the job step.
		 if (createIndexOnThreadingTable) {
	         StringBuffer createIndexStmt = new StringBuffer();
	         createIndexStmt.append("CREATE UNIQUE INDEX " + refTableNameTemp + " ON " + refTableNameTemp);
	         createIndexStmt.append("(VALLAZA_ROWNUM, VALLAZA_ROWID)");
             dbUtilsDAO.executeCreateIndex(stagingJdbcTemplate, createIndexStmt, definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
            		 definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
	         logToDB(jobStepId, "Index " + refTableNameTemp + " [" + tableName + "] created");
		 } 
    }

    /**
     * Merges each entity table's insert statement into a reference where clause. The clause is cut
     * into pieces at ')' (the returned delimiters are kept). Each piece naming "SCHEMA.TABLE " of
     * an entity table goes through replaceEntityTable, part by part across " OR " or " UNION ",
     * and the pieces are joined back in order.
     */
    public String addArchiveInsertStmt(int entityId,int jobId,String whereClause, String stagingSchemaName,DefinitionBean definitionBean){
		
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		System.out.println(whereClause);
		
		List<EntityTableBean> lstEntityTables = archiveMetadataDAO.getEntityTables(entityId);
		// Delimiters are returned as tokens. For example, "(R.ID) IN (SELECT X.ID FROM S.T X )"
		// splits into "(R.ID", ")", " IN (SELECT X.ID FROM S.T X " and ")".
		StringTokenizer strTokenizer = new StringTokenizer(whereClause.trim(), "\\)", true);
		StringBuffer buildStrBuffr = new StringBuffer();
		String stmtWithWhereCluase = null;
		
		while(strTokenizer.hasMoreTokens()){
			String partOfWhrClause = strTokenizer.nextToken();
			if(stmtWithWhereCluase!=null)
				stmtWithWhereCluase = null;
			// The first entity table whose upper-cased "SCHEMA.NAME " appears in the piece wins. A
			// piece that matches none is kept as it is.
			for(EntityTableBean bean : lstEntityTables){
				
				if(partOfWhrClause != null && partOfWhrClause.toUpperCase().indexOf(bean.getSchema().trim().toUpperCase()+"."+bean.getName().trim().toUpperCase()+" ")!=-1){
					
					// A piece with " OR " is split there, and each part matching an entity table
					// is rewritten on its own. The parts are then joined with " OR " again.
					if(partOfWhrClause.toUpperCase().indexOf(" OR ")!=-1){
						String[] StrArrOR = partOfWhrClause.split(" OR ");
						StringBuffer sbfOR = new StringBuffer();
						for(int j=0; j < StrArrOR.length;j++ )
						{
							String strOR = StrArrOR[j];
							if(stmtWithWhereCluase!=null)
								stmtWithWhereCluase = null;
							for(EntityTableBean bean2 : lstEntityTables){
								if(strOR.toUpperCase().indexOf(bean2.getSchema().trim().toUpperCase()+"."+bean2.getName().trim().toUpperCase()+" ")!=-1)
								{
									stmtWithWhereCluase = replaceEntityTable(jobId,strOR, bean2, stagingSchemaName,archiveMetadataDAO,definitionBean);
									break;
								}
							}
								if(stmtWithWhereCluase == null)
								stmtWithWhereCluase = strOR;
								if(j!=0){
									sbfOR.append(" OR ");
									sbfOR.append(stmtWithWhereCluase);
									}
								else
									sbfOR.append(stmtWithWhereCluase);
						}
					
						stmtWithWhereCluase = sbfOR.toString();
					}else if(partOfWhrClause.toUpperCase().indexOf(" UNION ")!=-1){
						// The same holds for " UNION ": each matching branch is rewritten with its
						// own table's statement.
						String[] StrArrUnion = partOfWhrClause.split(" UNION ");
						StringBuffer sbfUnion = new StringBuffer();
						for(int j=0; j < StrArrUnion.length;j++ )
						{
							String strUnion = StrArrUnion[j];
							if(stmtWithWhereCluase!=null)
									stmtWithWhereCluase = null;
							for(EntityTableBean bean2 : lstEntityTables){
								if(strUnion.toUpperCase().indexOf(bean2.getSchema().trim().toUpperCase()+"."+bean2.getName().trim().toUpperCase()+" ")!=-1)
								{
									stmtWithWhereCluase = replaceEntityTable(jobId,strUnion, bean2, stagingSchemaName, archiveMetadataDAO,definitionBean);
									break;
								}
							}
								if(stmtWithWhereCluase == null)
									stmtWithWhereCluase = strUnion;
								if(j!=0){
									sbfUnion.append(" UNION ");
									sbfUnion.append(stmtWithWhereCluase);
									}
								else
									sbfUnion.append(stmtWithWhereCluase);
						}
					
						stmtWithWhereCluase = sbfUnion.toString();
					}else{
							
							// A piece without OR or UNION is rewritten whole for the matched
							// table.
							stmtWithWhereCluase = replaceEntityTable(jobId,partOfWhrClause,bean,stagingSchemaName,archiveMetadataDAO,definitionBean);
					}
						
					break;
						
				}
				else
					stmtWithWhereCluase = partOfWhrClause;
			}
			// Each piece is appended in its original order, so the delimiter tokens rebuild the
			// parentheses.
			buildStrBuffr.append(stmtWithWhereCluase);
		}
		
		System.out.println(" "+buildStrBuffr.toString());
		
		return buildStrBuffr.toString();
	}
	
	/**
	 * Appends the entity table's insert statement as an extra condition to one select fragment.
	 * The "A." prefixes of the statement are renamed to the fragment's own alias, and interim
	 * names get the staging schema. The condition is added with " WHERE " when the fragment has
	 * none and with " AND " when it does.
	 */
	public String replaceEntityTable(int jobId, String selectStmt,EntityTableBean bean, String stagingSchemaName,ArchiveMetadataDAO archiveMetadataDAO,DefinitionBean definitionBean){
			String selectClause = null;
			String fromWhereClause = null;
			String temp3 = null;
			String parallelEntityRun = null;
			String alias = null;
			// The interim names are needed only when PARALLEL_ENTITY_RUN is explicitly not "Y". In
			// that case each "<interim> " in the fragment becomes "<staging>.<interim> ".
			List<String> interims = archiveMetadataDAO.getAllInterimTableNamesForEntity(jobId);
			if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null) {
    			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
	 		}
			// The split is at the first " FROM ". The rest keeps a leading space, so " IN (SELECT
			// X.ID FROM S.T X " gives select part " IN (SELECT X.ID" and rest " S.T X ".
			selectClause = selectStmt.substring(0, selectStmt.indexOf(" FROM "));
			fromWhereClause = selectStmt.substring(selectStmt.indexOf(" FROM ")+5);
			
			if(fromWhereClause.indexOf(" WHERE ")!=-1){
				String []whereStmtArry = fromWhereClause.split(" WHERE ");
				String conditionStmt = whereStmtArry[whereStmtArry.length-1];
				
				// If the text after the last " WHERE " has its own " FROM ", the alias is taken
				// from that inner FROM and a new " WHERE " condition is appended.
				if(conditionStmt.indexOf(" FROM ")!=-1){
					String fromclause = conditionStmt.substring(conditionStmt.indexOf(" FROM ")).trim();
					String []temp4 = fromclause.trim().split(" ");
					
						for(int j=1 ; j< temp4.length;j++){
							if (!"".equalsIgnoreCase(temp4[j])) 
						        alias = temp4[j];
						}
						if (!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null) {
							fromWhereClause = fromWhereClause + " WHERE "+ StringUtil.replaceAll(bean.getInsertStmt().trim() ,"A.", alias.trim()+".");
							for(String interimName : interims){
								fromWhereClause =  fromWhereClause.replaceAll(interimName+" ", stagingSchemaName+"."+interimName+" ");
							}
						}
						else{
							fromWhereClause = fromWhereClause + " WHERE "+ StringUtil.replaceAll(archiveMetadataDAO.appendJobIdtoInterim(jobId, bean.getInsertStmt().trim(), stagingSchemaName).trim() ,"A.", alias.trim()+".");
						}
					
				}
				else {
				// The alias is the last non-empty word after the table name. For example, " S.T X
				// WHERE c=1" gives alias X, and an insert statement "A.ID = 5" becomes " AND X.ID
				// = 5".
				temp3 = fromWhereClause.substring(0,fromWhereClause.indexOf(" WHERE "));
				String []temp4 = temp3.trim().split(" ");
					for(int j=1 ; j< temp4.length;j++){
						if (!"".equalsIgnoreCase(temp4[j])) 
					        alias = temp4[j];
					}
					if (!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null) {
						fromWhereClause = fromWhereClause + " AND " +StringUtil.replaceAll(bean.getInsertStmt().trim() ,"A.", alias.trim()+".");
						for(String interimName : interims){
							fromWhereClause =  fromWhereClause.replaceAll(interimName+" ", stagingSchemaName+"."+interimName+" ");
						}
					}
					else{
						fromWhereClause = fromWhereClause + " AND " +StringUtil.replaceAll(archiveMetadataDAO.appendJobIdtoInterim(jobId, bean.getInsertStmt().trim(), stagingSchemaName).trim() ,"A.", alias.trim()+".");
					}
				}
			}
			else {
				// A fragment with no WHERE takes the same alias rule over the whole remainder and
				// gains " WHERE " plus the insert statement.
				String []temp4 = fromWhereClause.trim().split(" ");
				for(int j=1 ; j< temp4.length;j++){
					if (!"".equalsIgnoreCase(temp4[j])) 
				        alias = temp4[j];
				}
				if (!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null) {
					fromWhereClause = fromWhereClause + " WHERE "+ StringUtil.replaceAll(bean.getInsertStmt().trim() ,"A.", alias.trim()+".");
					for(String interimName : interims){
						fromWhereClause =  fromWhereClause.replaceAll(interimName+" ", stagingSchemaName+"."+interimName+" ");
					}
				}
				else{
					fromWhereClause = fromWhereClause + " WHERE "+ StringUtil.replaceAll(archiveMetadataDAO.appendJobIdtoInterim(jobId, bean.getInsertStmt().trim(), stagingSchemaName).trim() ,"A.", alias.trim()+".");
				}
			}
			
			// The fragment is rebuilt around " FROM ", so the select part comes back unchanged.
			String strWithInsertStmt = selectClause +" FROM "+fromWhereClause;
			
			return strWithInsertStmt;
	}
	
	
	/**
	 * Redirects a statement for archiving from history. It creates a link from the reference
	 * repository to the source, points unmanaged tables at that link, and rewrites entity schema
	 * names to the source apps schema. A blank REF_DATA_REP_ID makes new Integer throw
	 * NumberFormatException.
	 */
	protected String replaceAllSchemaNamesWhenArchiveFromHistory(int jobId, int jobStepId, String stmt,
			DefinitionBean definitionBean, int entityId) {
		String refDataRepId =	definitionBean.getDestinationRepositoryAttribute(
						"REF_DATA_REP_ID").getAttributeValue();
		int srcRepId = definitionBean.getSourceRepositoryId();
		try{
			createDbLink(new Integer(refDataRepId), srcRepId, jobId, jobStepId) ;
		}
		catch(Exception e)
		{
			
		}
		String dbLinkName =getNewDblinkName(jobId, jobStepId);
		ArchiveUtilsDAO archiveUtilsDAO= (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",definitionBean.getSourcePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = 	(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		// The reference repository id is passed as a primitive int here.
		stmt = 	archiveUtilsDAO.replaceUnmanagedTableSchemaName(stmt, entityId, dbLinkName,definitionBean.getSourceRepositoryId(),new Integer(refDataRepId).intValue());
		List<EntityTableBean> lstentityTableBean =  archiveMetadataDAO.getEntityTables(entityId);
		stmt =  archiveUtilsDAO.replaceSchemaName(stmt, lstentityTableBean,  
				definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue());
	
		return stmt;
	
 }
	
	/**
	 * Command-line harness: it loads the Spring bean definitions and properties from fixed local
	 * files, registers them with AMBeanFactory, and prints what addArchiveInsertStmt makes of a
	 * sample where clause.
	 */
	public static void main(String[] args) throws Exception {
    
    args = new String[5];  
    
    args[1] = "C:\\apache-tomcat-5.5.27\\webapps\\SG2235\\WEB-INF\\archive-core.xml" ;
    args[2] = "C:\\apache-tomcat-5.5.27\\webapps\\SG2235\\WEB-INF\\amhome.properties" ;
    args[3] ="C:\\Apache-5.5.25\\apache-tomcat-5.5.25\\webapps\\applimation\\WEB-INF\\quartz.properties";
    
    
   // The incoming arguments are replaced by a new five-element array. Only elements 1 to 3 get
   // values.
   Resource resource =  new FileSystemResource(new File(args[1]));
    XmlBeanFactory factory = new XmlBeanFactory(resource);
    
    
    
    PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
    cfg.setLocation(new FileSystemResource(new File(args[2])));
    // Property placeholders are resolved before the factory is handed to AMBeanFactory, so beans
    // fetched later see real values.
    cfg.postProcessBeanFactory(factory);
    AMBeanFactory.setBeanFactory(factory);
  
    DefinitionBean def = new DefinitionBean();
    def.setId(1);
    RepositoryAttributeBean bean = new RepositoryAttributeBean();
    bean.setAttributeName("OUTPUT_FILE_FORMAT");
    bean.setAttributeValue(null);
    RepositoryAttributeBean srcbean = new RepositoryAttributeBean();
    srcbean.setAttributeName("PARALLEL_ENTITY_RUN");
    srcbean.setAttributeValue(null);
    HashMap<String , RepositoryAttributeBean> map = new HashMap<String,RepositoryAttributeBean>();
    map.put("OUTPUT_FILE_FORMAT", bean);
    HashMap<String , RepositoryAttributeBean> srcmap = new HashMap<String,RepositoryAttributeBean>();
    srcmap.put("PARALLEL_ENTITY_RUN", srcbean);
    def.setSourceRepositoryAttributes(srcmap);
    
    // The definition has PARALLEL_ENTITY_RUN with a null value, so replaceEntityTable takes its
    // appendJobIdtoInterim branch for the sample clause, run with entity 888 and job 3.
    InsertIntoDestinationTableDAOImpl dest = new InsertIntoDestinationTableDAOImpl();
    String whrClause = "(R.ROW_ID) IN (SELECT X.DCP_ID FROM  SIEBEL.S_SRC_DCP X   WHERE X.ROW_ID IN (SELECT Z.PROMO_DCP_ID   FROM  SIEBEL.S_ORDER Z))";
    System.out.println("Str is :"+dest.addArchiveInsertStmt(888, 3, whrClause,"HK_STG", def));
	}
   
   
	}
