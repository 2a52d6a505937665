/*
 * Generates DB2 DDL for an archive job's interim tables and for the entity tables named in the
 * archive metadata. The DDL is either executed on a destination connection or written to a script
 * file. Both two-repository execute overloads follow the same path. They load the entities for the
 * source repository's product family version and keep one entity table per name. They create each
 * interim table once per interim id, then copy the column layout of every entity table that exists
 * in the source schema. The static createTableonDest flag, set by the calling overload, decides
 * how getCreateTableScript qualifies names and adds tablespace clauses. The single-location
 * overload always throws.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.util.StringUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DB2 variant of the create-table job: the three execute overloads are the entry points, and the
 * remaining methods are helpers they share.
 */
public class CreateTableForDb2AdapterDAOImpl extends CreateTableDAOImpl {

	/* The logger instance */
	private final transient Log log = LogFactory.getLog(CreateTableForDb2AdapterDAOImpl.class);
	
	/**
	 * createInterimScript replaces &groupName with the destination's APPS_LOGIN value and
	 * &InterimTable with the interim table name, unquoted and in its original case.
	 */
	public static final String GRANT_STMT = "GRANT SELECT,INSERT,DELETE ON &InterimTable TO &groupName ";
	
	public static final String MF_GROUP_NAME = "MF_GROUP_NAME";
	
	/**
	 * Compared with the destination repository's platform id: this id gets "IN tablespace" on
	 * tables and "USING STOGROUP" on indexes.
	 */
	public static final int ZOS_PLATFORM_ID = 22; // DB2_ZOS_PLATFORM_ID
	
	/**
	 * For this platform id the table clause also carries "INDEX IN" when an index tablespace is
	 * configured.
	 */
	public static final int LUW_PLATFORM_ID = 30; // DB2_PLATFORM_ID
	
	/**
	 * Static, so one value is shared by every instance and thread. The destination overload sets
	 * it to true and the script overload sets it to false, and getCreateTableScript reads it. It
	 * keeps the last value written until another execute call changes it.
	 */
	public static boolean createTableonDest = false;
	
	public static final String GET_INTERIMS_FOR_ENTITY = "ARCHIVE#GET_INTERIMS_FOR_ENTITY#SELECT";
	
	final static String GET_METADATA_API = "PLATFORM#METADATA_API#SELECT";
	
	private static String INSTALL_FUNCTION_TO_CHAR1 = "Platform#Install#FunctionForDb2#ToChar1";
	private static String INSTALL_FUNCTION_TO_CHAR2 = "Platform#Install#FunctionForDb2#ToChar2";
	private static String INSTALL_FUNCTION_TO_DATE = "Platform#Install#FunctionForDb2#ToDate";
	private static String INSTALL_FUNCTION_TO_YEAR = "Platform#Install#FunctionForDb2#ToYear";

	public static final String[] INSTALL_USER_DEFINED_FUNCTIONS = {
		INSTALL_FUNCTION_TO_CHAR1, 
		INSTALL_FUNCTION_TO_CHAR2,
		INSTALL_FUNCTION_TO_DATE,
		INSTALL_FUNCTION_TO_YEAR  };
	
	/**
	 * Instance field used by the script overload: reset to null at its start, opened on first use,
	 * and flushed and closed in its finally block.
	 */
	Writer createTableWriter = null;
	
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, String outputLocation) throws Exception {
        // Ignores all arguments: a DB2 run needs both a script location and a destination
        // connection, so this overload only reports a warning.
        throw new CompletedWithWarningsException("Running Create Table Job for DB2 requires Destination connection. Please run the job by selecting the Script location as well as the Destination Connection.");
	}
	
	/**
	 * Executes the DDL directly on the destination connection instead of writing a script.
	 */
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, int destRepId) throws Exception {
		
		// These two beans are fetched without a platform argument, unlike the later lookups keyed
		// by getHomePlatformId or by a repository's platform id.
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory	.get("archiveMetadataDAO");
		
		// When set, getCreateTableScript qualifies the tables with the destination schema name
		createTableonDest = true;
		
		// Declared before the try so the finally block can close whichever templates were opened.
		JdbcTemplate destJdbcTemplate = null;
		JdbcTemplate srcJdbcTemplate = null;
		try	{
			// The source repository's product family version id selects which entities, and so
			// which tables, are processed.
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			
			List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();
			// The destination template is opened with the job id; the source template later is
			// opened without it.
			destJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(destRepId, jobId);		
			
			for (EntityBean entity : entities){
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}
	
			// The first bean seen for each table name is kept and later beans with the same name
			// are dropped. For example, if entities 1 and 2 both list ORDERS, only the bean that
			// comes first in entityTables is kept. Iterating the HashSet gives no defined order,
			// so tables are not created in metadata order.
			Set<String> uniqueTableNames = new HashSet<String>();
			Set<EntityTableBean> uniqueEntityTables = new HashSet<EntityTableBean>();
	
			for (EntityTableBean table : entityTables) {
				if (uniqueTableNames.add(table.getName())) {
					uniqueEntityTables.add(table);
				}
			}
			// Keyed by interim id, so an interim shared by the entities of several tables is
			// created only once.
			Map<Integer, String> allInterims = new HashMap<Integer, String>();
			
			for (EntityTableBean table : uniqueEntityTables) {
				
				int entityId = table.getEntityId();
				Map<Integer, String> interims = metaDataDAO.getAllInterims(entityId);
				Set<Integer> interim = interims.keySet();
				for (Integer integer : interim) {
					int interimId = integer.intValue();
					
					if(!allInterims.containsKey(interimId)) {
						allInterims.put(interimId, interims.get(interimId));
						
						String interimTableName = interims.get(interimId);
						
						// Looked up again for every new interim, using the platform returned by
						// getHomePlatformId.
						ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
						DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
						
						List<InterimDefaultColumnBean> interimDefaultColumns = archiveMetadataDAO.getDefaultColumns(entityId, interimId);
						List<InterimColumnBean> interimColumns = archiveMetadataDAO.getAllInterimColumns(interimId);
						
						// The destination's APPS_USERNAME serves as the schema that qualifies the
						// new interim table.
						String destSchemaName = dataRepDAO.getRepositoryAttributeValue(
								"APPS_USERNAME", destRepId).getAttributeValue();
						
						StringBuffer createStatement = new StringBuffer();
						createStatement.append("CREATE TABLE ");
						// Only the table name goes through surroundWithQuotes; the schema name is
						// appended as it is.
						createStatement.append(destSchemaName).append(".").append(StringUtil.surroundWithQuotes(interimTableName));
						createStatement.append("(");
						
						// The first default column is written without a leading comma. Its name is
						// also recorded in tableCols so that an interim column with the same name
						// is skipped later.
						int i=0;
						boolean defaultColumnsExist = false;
						InterimDefaultColumnBean interimDefaultColumnBean = null;
						
						ArrayList<String> tableCols = new ArrayList<String>();
						if(interimDefaultColumns != null && interimDefaultColumns.size() > 0) {
							// Create the first default column w/o any comma...
							interimDefaultColumnBean = interimDefaultColumns.get(i);
							createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()));
							createStatement.append(" ").append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
							tableCols.add(interimDefaultColumnBean.getColumnName()); // Add to table columns to prevent having columns with the same name. i.e. Job_Id
							// Each further default column is preceded by a comma, and its type
							// goes through getUpdatedColumnType.
							for(i=1; i<interimDefaultColumns.size(); i++) {
								createStatement.append(",");
								interimDefaultColumnBean = interimDefaultColumns.get(i);
								createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()));						
								tableCols.add(interimDefaultColumnBean.getColumnName());
								
								createStatement.append(" ").append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
							}
							defaultColumnsExist = true;
						}
						
						// Interim columns are matched against tableCols with an exact,
						// case-sensitive comparison (List.contains), and their names are appended
						// without surroundWithQuotes.
						if (interimColumns != null && interimColumns.size() > 0) {
							// Interim columns already added as default columns are skipped
	        				InterimColumnBean interimColumnBean = null;
	        				boolean addedInterimColumn = false;
	        				for (i=0; i<interimColumns.size(); i++) {
	        					interimColumnBean = interimColumns.get(i);
	           					if(!tableCols.contains(interimColumnBean.getColumnName())) {
	           						// Only the first interim column added needs a comma from the
	           						// default columns, and only if default columns exist; every
	           						// later one is always preceded by a comma. For example,
	           						// default columns A and B plus interim columns C and D give
	           						// "(A t,B t, C t,D t".
	           						if(addedInterimColumn)
	           							createStatement.append(",");
	           						else {
	           							// Need to add one ',' since we have already added default columns
	           							if(defaultColumnsExist)
	           								createStatement.append(",");
	           							
	           							addedInterimColumn = true;
	           							createStatement.append(" ");
	           						}
	           							
	            					createStatement.append(interimColumnBean.getColumnName());
		            				createStatement.append(" ").append(	getUpdatedColumnType(interimColumnBean.getColumnType()));
	           					} else
	           						log.debug("Skipping column: "+interimColumnBean.getColumnName());
       					}				
       				} 

	       			// VALLAZA_JOB_ID is always the last column of every interim table.
	       			createStatement.append(", ");
	       			// Unlike the script path, this table always ends with VALLAZA_JOB_ID and never
	       			// gets a VALLAZA_ROWID column.
	       			createStatement.append(StringUtil.surroundWithQuotes("VALLAZA_JOB_ID"));
	       			createStatement.append(" INTEGER NOT NULL ");
	       			
	       			createStatement.append(")");
	       			
	       			// The destination's platform id selects the DBUtilsDAO implementation that
	       			// runs the DDL, so the statement is executed by the target platform's code.
	       			int destPlatformID = dataRepositoryDAO.getPlatformIdOfRepository(destRepId);
	       			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destPlatformID);
		   			// The statement is sent without tablespace clauses. The DATA_TABLESPACE and
		   			// INDEX_TABLESPACE values are passed separately and are looked up again on
		   			// each call.
		   			dbUtilsDAO.executeCreateTable(destJdbcTemplate, createStatement, dataRepDAO.getRepositoryAttributeValue(
	   					"DATA_TABLESPACE", destRepId).getAttributeValue(),
	       				dataRepDAO.getRepositoryAttributeValue(
	       					"INDEX_TABLESPACE", destRepId).getAttributeValue());
		
	       			// Index statements stored for this interim are rewritten before they run on
	       			// the destination.
	       			List<String> createInterimIndexStatements = archiveMetadataDAO.getCreateInterimIndexStatements(interimId);
		    			
					for (String createInterimIndexStatement : createInterimIndexStatements) {
						
						// If the metadata name of the interim differs from the name in the
						// interims map, every occurrence of the metadata name is replaced,
						// ignoring case, so the index targets the table just created.
						String origInterimName = archiveMetadataDAO.getInterimTableName(interimId);
				    	if(!origInterimName.equals(interimTableName)) {
				    		// Need to replace interim table name...
				    		createInterimIndexStatement = StringUtil.replaceAllIgnoreCase(createInterimIndexStatement, origInterimName, interimTableName);
				    	}
				    	// Qualifies the table name with the destination schema, for example
				    	// "CREATE INDEX IX1 ON ARC_T (A)" with schema APPS becomes "CREATE INDEX
				    	// IX1 ON APPS.ARC_T (A)".
				    	createInterimIndexStatement = StringUtil.replaceAllIgnoreCase(createInterimIndexStatement, interimTableName, destSchemaName+"."+interimTableName);
				    	
				    	
				    	// Cuts everything from the first upper-case "STORAGE" onward, so "... ON T
				    	// (A) STORAGE (INITIAL 1M)" becomes "... ON T (A) ".
				    	if(createInterimIndexStatement.indexOf("STORAGE") != -1) {
				    		createInterimIndexStatement = createInterimIndexStatement.substring(0, createInterimIndexStatement.indexOf("STORAGE"));
				    	}
			    	
				    	// Statements that are blank after trimming are not executed.
				    	if(createInterimIndexStatement != null && !("".equals(createInterimIndexStatement.trim()))) {
			    		   dbUtilsDAO.executeCreateIndex(destJdbcTemplate, new StringBuffer(createInterimIndexStatement), dataRepDAO.getRepositoryAttributeValue(
				   					"DATA_TABLESPACE", destRepId).getAttributeValue(),
				       			dataRepDAO.getRepositoryAttributeValue(
				       					"INDEX_TABLESPACE", destRepId).getAttributeValue());
			    	}
			    	
			    } // End of loop for create interim indexes
		    } // End of if interim exist
		  } // End of loop for all interims
		 } // End of EntityTableBean	
		
		// Create the entity tables found in the source schema on the destination.
		int srcPlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);
		// Existence checks and column details come from the source platform's DBUtilsDAO, read
		// from the source schema.
		DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", srcPlatformId);
		
		// The source's APPS_USERNAME is the schema searched for each entity table.
		String appsSchemaName = dataRepDAO.getRepositoryAttributeValue(
				"APPS_USERNAME", sourceRepId).getAttributeValue();
		srcJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
		
		for (EntityTableBean table : uniqueEntityTables) {
			
			// Tables that are not found in the source schema are skipped without any message.
			boolean tableExist = dbUtils.doesTableExist(table.getName(), appsSchemaName, srcJdbcTemplate);
			
			if(tableExist) {
				// The table name is passed to amEngineLogAdvice under this job step before its DDL
				// is built.
				AMEngineLogAdvice amEngineLogAdvice = (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
   				amEngineLogAdvice.process(jobStepId, table.getName());
			
   				List<ColumnBean> columns = dbUtils.getColumnDetails(table.getName(), appsSchemaName, srcJdbcTemplate); 		
				// With createTableonDest true, the script comes back qualified with the
				// destination schema and without tablespace clauses. The column list may gain
				// VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID.
				String entityTableCreateScript = getCreateTableScript(srcPlatformId, destRepId, table.getName(), columns);
				
				// Put a newline after every comma
				entityTableCreateScript = entityTableCreateScript.replaceAll(",", ",\n");
				
				
				DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
				
				// Here destination repository id is for destination platform. if we pass source repository id then we get create table statement as per source platform...
				int destPlatformID = dataRepositoryDAO.getPlatformIdOfRepository(destRepId);
				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destPlatformID);
				
				// As with the interim tables, the tablespaces are handed to executeCreateTable
				// separately rather than being embedded in the script.
				dbUtilsDAO.executeCreateTable(destJdbcTemplate, new StringBuffer(entityTableCreateScript), 
						dataRepDAO.getRepositoryAttributeValue("DATA_TABLESPACE", destRepId).getAttributeValue(),
					    dataRepDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", destRepId).getAttributeValue());
			}
		 }
    	return;
		
		}	catch (Exception e)	{
		// Every exception, including the warning type thrown elsewhere, leaves this method wrapped
		// in a RuntimeException that keeps the original as its cause.
		throw new RuntimeException(e);
		} finally {
			// Both templates are closed whether the run succeeded or failed.
			JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
			JdbcTemplateFactory.closeJdbcTemplate(srcJdbcTemplate);
		}
	 
	}
	
	/**
	 * Writes all DDL to outputLocation + "CREATE_TABLE_" + jobId + ".DDL"; for example "/out/" and
	 * job 42 give "/out/CREATE_TABLE_42.DDL". No separator is added, so outputLocation must end
	 * with one.
	 */
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, int destRepId, String outputLocation) throws Exception {
	
		// createTableonDest false makes getCreateTableScript return unqualified names with the
		// tablespace clause appended; the names then resolve through the SET SCHEMA line.
		createTableWriter = null;
		createTableonDest = false;
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory	.get("archiveMetadataDAO");
		
		// Starts at 1 so that the SET SCHEMA line is written once, as the first statement of the
		// file.
		int schemaCount =1;
		JdbcTemplate srcJdbcTemplate = null;
		
		try	{
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			
			List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();
			
			//Code for overriding DB scripting schema name
			String targetSchemaName = dataRepDAO.getRepositoryAttributeValue(
					"APPS_USERNAME", destRepId).getAttributeValue();
			// Every later statement in the file is unqualified and relies on this line to resolve
			// to the destination's APPS_USERNAME schema.
			String createSetSchemaScript = "SET SCHEMA " + targetSchemaName;
			//End code for overriding DB scripting schema name
			
		  	if (createTableWriter == null) {
		  		// Opened in append mode, so running the same job id again adds to the existing
		  		// file instead of replacing it.
		  		createTableWriter = getFileWriter(outputLocation + "CREATE_TABLE_" + jobId + ".DDL");
		  	}
		  	
  			try {
  			    if(schemaCount ==1) {
			   		writeIntoFile(createTableWriter, createSetSchemaScript);
  			        schemaCount=2;
  			    }
			} catch (IOException ioe) {
				// Only the IOException's text goes into the message; the exception itself is not
				// attached as the cause.
				throw new RuntimeException("Error writing to file "+ioe+".");
			}
			
			for (EntityBean entity : entities){
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}
	
			Set<String> uniqueTableNames = new HashSet<String>();
			Set<EntityTableBean> uniqueEntityTables = new HashSet<EntityTableBean>();
	
			for(EntityTableBean table : entityTables) {
				if(uniqueTableNames.add(table.getName())) {
					uniqueEntityTables.add(table);
				}
			}
			
			Map<Integer, String> allInterims = new HashMap<Integer, String>();
			
			for(EntityTableBean table : uniqueEntityTables) {
				int entityId = table.getEntityId();
				Map<Integer, String> interims = metaDataDAO.getAllInterims(entityId);
				Set<Integer> interim = interims.keySet();
				for (Integer integer : interim) {
					int interimId = integer.intValue();
					
					if(!allInterims.containsKey(interimId)) {
						allInterims.put(interimId, interims.get(interimId));
						// Passing true means no VALLAZA_ROWID identity column is added to these
						// interim tables.
						String createInterimScript = createInterimScript(entityId, interimId, interims.get(interimId), sourceRepId, destRepId, true);
						
			    		if (createTableWriter == null){
			    			createTableWriter = getFileWriter(outputLocation + "CREATE_TABLE_"+jobId+".DDL");
			    		}
			    		
			    		try {
			    			// The interim script already separates its table and index statements
			    			// with "/" lines; writeIntoFile adds the closing one after the GRANT.
			    			writeIntoFile(createTableWriter, createInterimScript);
			    		} catch (IOException ioe) {
							throw new RuntimeException("Error writing to file "+ioe+".");
			    		}
    				} 
				}
	    	}
		
			// Create the entity tables found in the source schema.
	    	int srcPlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);
	    	DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", srcPlatformId);
	    	
	    	String appsSchemaName = dataRepDAO.getRepositoryAttributeValue(
	    				"APPS_USERNAME", sourceRepId).getAttributeValue();
	    	srcJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
	    		
    		for (EntityTableBean table : uniqueEntityTables) {
    			boolean tableExist = dbUtils.doesTableExist(table.getName(), appsSchemaName, srcJdbcTemplate);
    			
    			if(tableExist) {
    				AMEngineLogAdvice amEngineLogAdvice = (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
	   				amEngineLogAdvice.process(jobStepId, table.getName());
    			
	   				List<ColumnBean> columns = dbUtils.getColumnDetails(table.getName(), appsSchemaName, srcJdbcTemplate);
	    			
	    			// The source platform builds the script from the source's columns, and the
	    			// destination's tablespace clause is appended.
	    			String entityTableCreateScript = getCreateTableScript(srcPlatformId, destRepId, table.getName(), columns);
					// Put a newline after every comma
	    			entityTableCreateScript = entityTableCreateScript.replaceAll(",", ",\n");
	    			
    				try {
    			   		writeIntoFile(createTableWriter, entityTableCreateScript);
    				} catch (IOException ioe) {
    					throw new RuntimeException("Error writing to file "+ioe+".");
    	    		}	    				
    			}
    		}
    	} catch(Exception e) {
    		throw new RuntimeException(e);
    	} finally {
    		// The writer is flushed and closed here even after an error, so statements already
    		// written stay in the file.
    		JdbcTemplateFactory.closeJdbcTemplate(srcJdbcTemplate);
    		if (createTableWriter != null) {
    			try {
	    			createTableWriter.flush();
	    			createTableWriter.close();
    			} catch (IOException ioe) {
    				throw new RuntimeException(ioe);
    			}
    		}
    	}
	}
	
	private FileWriter getFileWriter(String fileName) {
		FileWriter fileWriter = null;
		try {
			// The second argument makes the writer append. The writer uses the platform's default
			// character encoding.
			fileWriter = new FileWriter(fileName, true);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return fileWriter;
	}
	
	
	/**
	 * Builds the CREATE TABLE, its index statements and the GRANT as one script, with statements
	 * separated by "/" lines. forHistory false adds an identity VALLAZA_ROWID column.
	 */
	private String createInterimScript(int entityId, int interimId, String interimTableName, int sourceRepId, int destRepId, boolean forHistory) {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		// The destination's platform id decides between the "IN", "INDEX IN" and "USING STOGROUP"
		// clauses below.
		int destPlatformID = dataRepositoryDAO.getPlatformIdOfRepository(destRepId);
		String tableSpaceName = "";
		String indexTbSpaceName="";
		try {
			// Each attribute lookup that fails is rethrown with a message naming that attribute;
			// only the cause's text is kept.
			indexTbSpaceName = dataRepositoryDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", destRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving index table space name. Details: "+e + ".");
		}
		String mfGroupName="";
		try { 
			tableSpaceName = dataRepositoryDAO.getRepositoryAttributeValue(
		    				"DATA_TABLESPACE", destRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving data table space name "+e +".");
		}
	  try { 
			// APPS_LOGIN becomes the grantee of the GRANT statement.
			mfGroupName = dataRepositoryDAO.getRepositoryAttributeValue(
		    				"APPS_LOGIN", destRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving target application usre name " + e + "." );
		}
		String grantPermissionStmtForInterim="";
		List<InterimDefaultColumnBean> interimDefaultColumns = archiveMetadataDAO.getDefaultColumns(entityId, interimId);
		// Calls getInterimColumns, while the destination path calls getAllInterimColumns.
		List<InterimColumnBean> interimColumns = archiveMetadataDAO.getInterimColumns(interimId);
		
		StringBuffer createStatement = new StringBuffer();
		createStatement.append("CREATE TABLE ");
		// The quoted name is upper-cased as a whole, so mixed-case interim names appear in upper
		// case in the DDL.
		createStatement.append(StringUtil.surroundWithQuotes(interimTableName).toUpperCase());
		createStatement.append("(");
		int i=0;
		boolean defaultColumnsExist = false;
		InterimDefaultColumnBean interimDefaultColumnBean = null;
		if(interimDefaultColumns != null && interimDefaultColumns.size() > 0) {
			// Create the first default column w/o any comma...
			interimDefaultColumnBean = interimDefaultColumns.get(i);
			createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()).toUpperCase());
			// Types here go through convertOracleDataTypeToDb2Zos, not getUpdatedColumnType, so
			// the two paths can map the same type differently.
			createStatement.append(" ").append(convertOracleDataTypeToDb2Zos(interimDefaultColumnBean.getColumnType()));
			for(i=1; i<interimDefaultColumns.size(); i++) {
				createStatement.append(",\n");
				interimDefaultColumnBean = interimDefaultColumns.get(i);
				createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()).toUpperCase());
				createStatement.append(" ").append(convertOracleDataTypeToDb2Zos(interimDefaultColumnBean.getColumnType()));
			}
			defaultColumnsExist = true;
		}
		
		if(interimColumns != null && interimColumns.size() > 0) {
			
			// A comma is written before an interim column only if default columns were written or
			// an earlier interim column was added. The default-column check ignores case.
			boolean addComma = defaultColumnsExist;
			for(InterimColumnBean interimColumnBean : interimColumns) {
				
				if(!isDefaultColumn(interimColumnBean.getColumnName(), interimDefaultColumns)) {
					if(addComma) { // This check is just to take care of extra ','
						createStatement.append(",\n");
					}
					createStatement.append(StringUtil.surroundWithQuotes(interimColumnBean.getColumnName()).toUpperCase());
					createStatement.append(" ");
					createStatement.append(convertOracleDataTypeToDb2Zos(interimColumnBean.getColumnType()));
					addComma = true;
				}
			}
		}
		
		// Written unconditionally, because VALLAZA_JOB_ID always follows the other columns.
		createStatement.append(",\n");
		if(!forHistory){ // Identity row id column
			createStatement.append("VALLAZA_ROWID").append(" INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY");
			createStatement.append(",\n"); 			
		}
		createStatement.append(StringUtil.surroundWithQuotes("VALLAZA_JOB_ID"));
		createStatement.append(" INTEGER NOT NULL ");
		// With DATA_TABLESPACE TS1 and INDEX_TABLESPACE IX1, a destination with platform id 22
		// gets ") IN TS1", one with id 30 gets ") IN TS1 INDEX IN IX1", and any other platform
		// gets ")". An empty data tablespace always gives ")". Each form ends with a "/" line.
		if(tableSpaceName != null && tableSpaceName.toString().trim().length() != 0 ){ 
			if(destPlatformID == ZOS_PLATFORM_ID){
				createStatement.append(") IN "+tableSpaceName+" \n / \n");
			}else if(destPlatformID == LUW_PLATFORM_ID){
				if(indexTbSpaceName != null && indexTbSpaceName.toString().trim().length() != 0 ){
				createStatement.append(") IN "+tableSpaceName+" INDEX IN "+indexTbSpaceName+" \n / \n");
				}else
					createStatement.append(") IN "+tableSpaceName+" \n / \n");
				}else
					createStatement.append(") "+" \n / \n"); 
		}else{
			createStatement.append(") "+" \n / \n"); 			
		}
						
	    grantPermissionStmtForInterim = GRANT_STMT.replace("&groupName", mfGroupName);
		// The grant names the table unquoted and in its original case, unlike the upper-cased
		// quoted name in the CREATE TABLE.
		grantPermissionStmtForInterim = grantPermissionStmtForInterim.replace("&InterimTable", interimTableName);
		
		List<String> createInterimIndexStatements = archiveMetadataDAO.getCreateInterimIndexStatements(interimId);
		// Index statements are appended as stored, after the table's "/" line, without schema
		// qualification or renaming.
		for (String createInterimIndexStatement : createInterimIndexStatements) {
			if(createInterimIndexStatement != null && !("".equals(createInterimIndexStatement.trim()))) {
				createStatement.append(createInterimIndexStatement);
			
			// Remove PCTFREE from the statement... since this is not required for index clause..
			if(createStatement.toString().toUpperCase().contains("PCTFREE")) {
				createStatement.replace(createStatement.toString().toUpperCase().indexOf("PCTFREE"), createStatement.length(), "");
			}
			// Inserts the job id into the last parenthesised list, which is the index column list
			// once the trailing clauses are cut. For example "CREATE INDEX IX ON T (A, B)" becomes
			// "CREATE INDEX IX ON T (A, B, VALLAZA_JOB_ID)".
			int  start = createStatement.lastIndexOf(")");
			createStatement.replace(start, start, ", VALLAZA_JOB_ID");
			// For example, with index tablespace IX1 a destination with platform id 22 gets "
			// USING STOGROUP IX1". Every other case ends the index with only the "/" line.
			if(indexTbSpaceName != null && indexTbSpaceName.toString().trim().length() >0 ){
				//if db2zos, add stoGroups clause in DDL
				if(destPlatformID == ZOS_PLATFORM_ID){
					createStatement.append(" USING STOGROUP "+indexTbSpaceName);
					createStatement.append(" \n / \n");
				}else{
					createStatement.append(" \n / \n");
				}		
			}else{
				createStatement.append(" \n / \n");					
			}
		  }
		}
			// The GRANT is the last statement and is not followed by "/"; writeIntoFile adds that.
			createStatement.append(grantPermissionStmtForInterim);
		
		// Removes the word BITMAP wherever it stands between spaces, for example "CREATE BITMAP
		// INDEX" becomes "CREATE INDEX". The match is case-sensitive.
		return createStatement.toString().replaceAll(" BITMAP ", " ");
	}
	
	/**
	 * Reads the destination's schema and tablespace attributes, may append columns to the caller's
	 * list, and returns the source platform's CREATE TABLE text. Its form depends on the static
	 * createTableonDest flag.
	 */
	public String getCreateTableScript(int srcPlatformId, int destRepId, String tableName, List<ColumnBean> columns) {
		
		boolean addVallazaJobId = Boolean.TRUE;
		String tableSpaceName = "";
		String indexTableSpaceName = "";
		String appSchemaName = "";
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		
		// Each of the three attribute lookups fails with its own message; only the cause's text is
		// kept.
		try {
			appSchemaName = dataRepositoryDAO.getRepositoryAttributeValue(
						"APPS_USERNAME", destRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving the application schema name for the target connection. Details: "+e+".");
		}
		
		try {
			tableSpaceName = dataRepositoryDAO.getRepositoryAttributeValue(
    				"DATA_TABLESPACE", destRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving the data table space name "+e+".");
		}
		
		try{
			indexTableSpaceName = dataRepositoryDAO.getRepositoryAttributeValue(
       				"INDEX_TABLESPACE", destRepId).getAttributeValue();
		}catch(Exception e){
			throw new  RuntimeException("Error retrieving the index table space name "+e+".");
		}
		
		// Check whether table has 'Vallaza_Job_Id' column or not...
		// If it has then no need to add job id in the create table script...
		for(ColumnBean column : columns) {
			// Compared ignoring case, so an existing Vallaza_Job_Id column in any case
			// prevents adding both extra columns.
			if("VALLAZA_JOB_ID".equalsIgnoreCase(column.getColumnName())) {
				addVallazaJobId = false;
				break;
			}
		}
		
		// Adds columns to the caller's list itself, so the caller sees both new columns
		// afterwards. APP_ENTITY_TABLE_ID is added only when VALLAZA_JOB_ID is absent.
		if(addVallazaJobId) {
			// Add 'Vallaza_job_id' and APP_ENTITY_TABLE_ID columns to the end of the list...
			ColumnBean column = new ColumnBean();
			column.setColumnName("VALLAZA_JOB_ID"); 
			column.setColumnType("INTEGER"); 
			column.setNullable(false);
			columns.add(column);
			
			// Adding 'APP_ENTITY_TABLE_ID'
			column = new ColumnBean();
			column.setColumnName("APP_ENTITY_TABLE_ID"); 
			column.setColumnType("INTEGER"); 
			column.setNullable(false);
			columns.add(column);			
			
		}
		
		int destPlatformID = dataRepositoryDAO.getPlatformIdOfRepository(destRepId);
		
		// For example, DATA_TABLESPACE TS1 gives " IN TS1", and on the destination with platform
		// id 30 with INDEX_TABLESPACE IX1 it gives " IN TS1 INDEX IN IX1". An empty data
		// tablespace leaves the suffix empty.
		String addTableSpace = "";
		if(tableSpaceName != null && tableSpaceName.toString().trim().length() > 0){ 
			addTableSpace = " IN " + tableSpaceName;
			
			if(destPlatformID == LUW_PLATFORM_ID){
				if(indexTableSpaceName != null && indexTableSpaceName.toString().trim().length() >0 ){
					addTableSpace = addTableSpace + " INDEX IN " + indexTableSpaceName;
				}					
			}
		}
		
		// Uses the source platform's implementation to render the columns read from the source.
		DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", srcPlatformId);
		if(!createTableonDest){
			
			// A null schema leaves the table name unqualified, and the tablespace suffix is
			// appended directly after the script text.
			String createTableScript = dbUtils.getCreateTableScript(tableName, null, columns);
			return createTableScript + addTableSpace;
			
		}else{
			// The name is qualified with the destination schema and no tablespace suffix is added;
			// the destination overload passes the tablespaces to executeCreateTable itself.
			String createTableScript = dbUtils.getCreateTableScript(tableName, appSchemaName, columns);
			return createTableScript;
			
		}
		
	}
	
	/**
	 * Only the first matching rule is applied. For example, VARCHAR2(30) becomes CHAR VARYING(30),
	 * DTTM becomes TIMESTAMP and LONGVAR becomes CHAR VARYING. A type that matches no rule, such
	 * as DATE, is returned unchanged.
	 */
	private String convertOracleDataTypeToDb2Zos(String columnType) {
		if(columnType.toUpperCase().contains("DTTM")) {
			log.debug("data type : "+columnType);
		}
		
		if(columnType.toUpperCase().contains("VARCHAR2"))
			columnType = columnType.replace("VARCHAR2", "CHAR VARYING");
		else if(columnType.toUpperCase().contains("TIMESTMP"))
			columnType = columnType.replace("TIMESTMP", "TIMESTAMP");
		else if(columnType.toUpperCase().contains("DTTM"))
			columnType = columnType.replace("DTTM", "TIMESTAMP");
		else if(columnType.toUpperCase().contains("LONGVAR"))
			columnType = columnType.replace("LONGVAR", "CHAR VARYING");
		else {
			if(columnType.toUpperCase().contains("NUMBER")){
				// Only the first matching rule applies. A NUMBER with a length and no "." or "," maps by
				// precision: NUMBER(4) becomes SMALLINT, NUMBER(8) becomes INTEGER, and NUMBER(12)
				// becomes DECIMAL(12). A plain NUMBER becomes DECIMAL.
				if(columnType.contains("(") && !columnType.contains(".") && !columnType.contains(",")) {
				// Takes the text between the first "(" and the first ")". A length that is not an
				// integer, such as "*", throws NumberFormatException out of this method.
				String strLength = columnType.substring(columnType.indexOf("(")+1, columnType.indexOf(")"));
					int length = Integer.parseInt(strLength);
					
					if(length <= 4) {
						columnType = "SMALLINT";
					} else if(length <=9) {
						columnType = "INTEGER";
					} else {
						// Keeps the length, so NUMBER(12) becomes DECIMAL(12).
						columnType = columnType.replaceAll("NUMBER", "DECIMAL");
					}
				} else {
					// Reached by a plain NUMBER and by scaled forms, so NUMBER(10,2) becomes
					// DECIMAL(10,2).
					columnType = columnType.replaceAll("NUMBER", "DECIMAL");
				}			
			}
		}
		return columnType;
	}
	
	/**
	 * Each script is followed by a line holding only "/", and the writer is flushed after every
	 * script, so the file keeps all statements written before a later failure.
	 */
	private void writeIntoFile(Writer createTableWriter, String script) throws IOException{
    	createTableWriter.write(script);
	    createTableWriter.write("\n");
	    createTableWriter.write("/");
	    createTableWriter.write("\n");
	    createTableWriter.flush();
	}
	
	/**
	 * All rules apply in sequence, and each match upper-cases the whole type. For example,
	 * NUMBER(5) becomes DECIMAL(5), where the script path would give SMALLINT. DTTM(6) becomes
	 * TIMESTAMP(6) and then TIMESTAMP, and varchar2(20) becomes VARCHAR(20). Types that match no
	 * rule keep their case and are only trimmed.
	 */
	protected String getUpdatedColumnType(String columnType) {
		String updatedColumnType = columnType;
		if (updatedColumnType.toUpperCase().contains("NUMBER")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("NUMBER", "DECIMAL"); 
		}

		if (updatedColumnType.toUpperCase().contains("DTTM")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("DTTM", "TIMESTAMP"); 
		}
		
		if (updatedColumnType.toUpperCase().contains("VARCHAR2")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("VARCHAR2", "VARCHAR"); 
		}
		
		// INTEGER and TIMESTAMP lose any length or precision in parentheses; DECIMAL and VARCHAR
		// keep theirs.
		if((updatedColumnType.toUpperCase().contains("INTEGER") || updatedColumnType.toUpperCase().contains("TIMESTAMP"))
			&& updatedColumnType.indexOf("(") != -1) {
			updatedColumnType = updatedColumnType.substring(0, updatedColumnType.indexOf("("));
		}
		
		log.debug("********** in CreateInterimTableForDB2DAOImpl ********** updatedColumnType="+updatedColumnType);
		return updatedColumnType.trim();
	}
	
	/**
	 * Returns false for a null list. Otherwise it reports whether any default column has the same
	 * name, ignoring case.
	 */
	private boolean isDefaultColumn(String interimColumnName, List<InterimDefaultColumnBean> defaultColumns) {
		if(defaultColumns == null) return false;
		
		for(InterimDefaultColumnBean defaultColumn : defaultColumns) {
			if(interimColumnName.equalsIgnoreCase(defaultColumn.getColumnName())) {
				return true;
			}
		}
		return false;
	}
}
