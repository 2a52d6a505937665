/*
 * Prepares the destination table for one archive entity table. It works out the source and
 * destination schemas and connections, then reads the source column list and removes internal
 * columns that should not be copied. It then queues ALTER statements for an existing destination
 * table or a single CREATE for a missing one. Queued statements run only when DDL is allowed,
 * which restore processes never are; failures are collected and the last one is rethrown after the
 * JDBC templates are closed. On success the destination indexes may be dropped, and the templates
 * are closed.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Overrides createTable and the VALLAZA_JOB_ID nullability hook of ValidateDestinationDAOImpl;
 * logTableWorking, getJdbcTemplateForApps, getJdbcTemplateForStaging, closeJdbcTemplate and
 * getHomePlatformId come from that parent.
 */
public class ValidateDestinationForMicrosoftSqlServerDAOImpl extends ValidateDestinationDAOImpl{

	/**
	 * Returns nothing and reports problems only by throwing, for example a missing or unwritable
	 * output directory, a non-numeric repository id, or a refused or failed DDL statement.
	 */
	@Override
	public void createTable(int jobId,int jobStepId,EntityTableBean entityTableBean,DefinitionBean definitionBean) throws Exception{
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		boolean isSubsetMode = false;
		// Subset mode comes from a JVM system property; only "subset", in any case, turns it on,
		// and a missing property leaves it off. It changes which internal columns are removed and
		// added below.
		if("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode"))){
			isSubsetMode = true;
		}
		String entityTableName = entityTableBean.getName();
		logTableWorking(jobStepId,entityTableName);
		String schemaName = entityTableBean.getSchema();
		String sourceAppsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        // Fetched for the source platform; it supplies the product family, staging table names and
        // entity steps used later.
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
        int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityTableBean.getEntityId());
        archiveMetadataDAO.getProductFamilyVersionId(entityTableBean.getEntityId());
        entityTableBean.getEntityId();
        // Tables in these three schemas, and entities whose product family does not use the meta
        // schema, are read from the source apps user's schema. The resulting schemaName is also
        // the one passed when compiling user-defined types.
        if("SYSADM".equalsIgnoreCase(schemaName) || "SIEBEL".equalsIgnoreCase(schemaName) || "DELTEK".equalsIgnoreCase(schemaName) || (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId))){
        	schemaName = sourceAppsSchemaName;
        }
        // Platform and repository DAOs come from the home platform, while the destination platform
        // id from the definition selects which platform's details are read.
        PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",getHomePlatformId());
        DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
        PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
        int targetRepId = -1;
        int targetPlatformId = -1;
        String dataTablespace = null;
        String indexTablespace = null;
        String destinationSchemaName = null;
        // A LEGACY_FAS or FAS destination (any case) must have an existing, writable output
        // directory. A database target exists only when seamless access is "Y", and its
        // repository, platform, tablespaces and schema then come from the linked repository.
        if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())){
        	String directory = definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();	
			System.err.println("Check access to "+directory);
			if(directory==null){
				throw new NullPointerException("Define an output directory.");
			}
			File file = new File(directory);
			if(!file.isDirectory()){
				throw new Exception("The following directory is  not valid: "+directory);
			}
			if(!file.canWrite()){
				throw new Exception("There are no write permissions on the following directory: "+directory);
			}
			System.err.println("No issues on directory "+directory);
        	if("Y".equals(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue())){
        		// The linked repository id must be a numeric string; otherwise Integer.parseInt
        		// throws NumberFormatException before any DDL.
        		targetRepId = Integer.parseInt(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID").getAttributeValue());
        		targetPlatformId = repDAO.getPlatformIdOfRepository(targetRepId);
                dataTablespace = repDAO.getRepositoryAttributeValue("DATA_TABLESPACE",targetRepId).getAttributeValue();
                indexTablespace = repDAO.getRepositoryAttributeValue("INDEX_TABLESPACE",targetRepId).getAttributeValue();
                destinationSchemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME",targetRepId).getAttributeValue();
			}
        	
		}else{
			// Any other platform is itself the database target, so ids and attributes come
			// straight from the definition's destination repository.
			targetRepId = definitionBean.getDestinationRepositoryId();
			targetPlatformId = definitionBean.getDestinationPlatformId();
	        dataTablespace = definitionBean.getDestinationRepositoryAttribute("DATA_TABLESPACE").getAttributeValue();
	        indexTablespace = definitionBean.getDestinationRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue();
	        destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		}
        // targetRepId stays -1 only in the file-based branch without seamless access. For example,
        // SEAMLESS_ACCESS_REQD "N" leaves it at -1, so the method ends after the directory check
        // with no DDL.
        if(targetRepId > -1){
		    // dbUtilsDAO matches the target platform and runs destination reads and DDL, while
		    // srcDbUtilsDAO matches the source platform and only reads the source columns.
		    DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",targetPlatformId);
	        DBUtilsDAO srcDbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",definitionBean.getSourcePlatformId());
	        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
	        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
	        JdbcTemplate sourceJdbcTemplate = null;
	        JdbcTemplate destinationJdbcTemplate = getJdbcTemplateForApps(targetRepId,jobId);
	        String tableSchemaName = null;
	        String tableName = null;
	        String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
	        // With staging, columns come from the staging user's copy of the table, whose name is
	        // looked up per job and process; otherwise they come through the apps connection.
	        if("Y".equals(useStaging)){
	        	sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
	        	tableSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
	        	tableName = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(), jobId,processName);
	        }
	        else{
	        	sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
	        	// Restores read the table from the source apps user whatever schema was worked out
	        	// above; other processes use that schema.
	        	if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)){
	        		tableSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
	        		tableName = entityTableName;
	        	}else{
		           	tableSchemaName = schemaName;
		        	tableName = entityTableName;
	        	}
	        }
	        // Checked by table name in the destination schema; the result decides between the
	        // ALTER and CREATE branches below.
	        boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(entityTableBean.getName(),destinationSchemaName,destinationJdbcTemplate);
	        // Keys are ALTER texts or "CREATE" plus the table name; only the CREATE key carries
	        // the column holder as value. Identical ALTER texts collapse into one entry, and
	        // HashMap gives no fixed run order.
	        Map<String,Object> statements = new HashMap<String,Object>();
	        List<ColumnBean> sourceColumnList = srcDbUtilsDAO.getColumnDetails(tableName, tableSchemaName, sourceJdbcTemplate);
	        List<ColumnBean> applColumns =  new ArrayList<ColumnBean>() ; 
	        // Unless in subset mode, VALLAZA_ROWID and VALLAZA_LOB_ID are left out of the
	        // destination definition. VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID are left out only
	        // for restore processes.
	        for (ColumnBean columnBean : sourceColumnList) {
				if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName()) && !isSubsetMode){
					applColumns.add(columnBean);
				}
				else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName()) && !isSubsetMode){
					applColumns.add(columnBean);
				}
				if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)){
					if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
						applColumns.add(columnBean);
					}else if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())){
						applColumns.add(columnBean);
					}
				}
			}
	        // Removing in a second loop keeps sourceColumnList unchanged while the first loop
	        // iterates over it, which its iterator requires.
	        for (ColumnBean columnBean : applColumns) {
	        	sourceColumnList.remove(columnBean);
			}
			// Installing all user defined datatypes
			HashMap<String, String> userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumnList,sourceJdbcTemplate);
			// Types are found from the columns left after removal and compiled into the
			// destination schema before any CREATE or ALTER that may use them.
			dbUtilsDAO.compileUserDefinedDataType(userDefinedDataTypes, schemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate);
	        if(tableAlreadyExists){
	        	List<ColumnBean> destColumnList = dbUtilsDAO.getColumnDetails(entityTableName,destinationSchemaName,destinationJdbcTemplate);
	        	// Each differing column maps to a mode: "A" builds a script with the add flag
	        	// true, and "M" builds one with it false. The type owner is cleared first so the
	        	// script is built without it.
	        	Map<ColumnBean,String> diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList);
				ColumnBean columnBean = null;
				String alterStatement = "";
				if(diffCols.size() > 0){
					for(ColumnBean diffColumn : diffCols.keySet()){
						columnBean = diffColumn;
						String mode= diffCols.get(columnBean);
						alterStatement = "";
						if("A".equals(diffCols.get(columnBean))){
							columnBean.setColumnTypeOwner(null);
							alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName, columnBean,true);
						}else if("M".equals(mode)){
							columnBean.setColumnTypeOwner(null);
							alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName, columnBean,false);
						}
						System.err.println(alterStatement);
						statements.put(alterStatement,"ALTER");
					}
				}
				// Outside restores and subset mode, an existing table gets VALLAZA_JOB_ID and
				// APP_ENTITY_TABLE_ID when it lacks them.
				if(!"TXN_RESTORE".equals(processName) && !"JOB_RESTORE".equals(processName)){
					// In subset mode an existing table gets neither column, matching the new-table
					// branch.
					if(!isSubsetMode){
						// For the scenario, when Entity Table exist in the destination and if the Restore columns VALLAZA_JOB_ID does not exist, 
				        // in destination, we need to add them to Entity Table.
				        if(!dbUtilsDAO.doesColumnExist("VALLAZA_JOB_ID", entityTableName, destinationSchemaName, destinationJdbcTemplate)){
				        	// Both columns are NUMERIC and each is added only when the destination
				        	// lacks it; VALLAZA_JOB_ID takes its nullability from
				        	// setNullableForVallazaJobId, while APP_ENTITY_TABLE_ID is always
				        	// nullable.
				        	columnBean = new ColumnBean();
				        	columnBean.setColumnName("VALLAZA_JOB_ID");
				        	columnBean.setColumnType("NUMERIC");
				        	columnBean.setNullable(setNullableForVallazaJobId());
				        	alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName, columnBean,true);
				        	statements.put(alterStatement,"ALTER");
				        }if(!dbUtilsDAO.doesColumnExist("APP_ENTITY_TABLE_ID", entityTableName, destinationSchemaName, destinationJdbcTemplate)){
				        	columnBean = new ColumnBean();
				        	columnBean.setColumnName("APP_ENTITY_TABLE_ID");
				        	columnBean.setColumnType("NUMERIC");
				        	columnBean.setNullable(true);
				        	alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName, columnBean,true);
				        	statements.put(alterStatement,"ALTER");
				        }	
					}
					
				}
				
			}
			else{
				ColumnBean columnBean = null;
				// A new table gets VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID appended after the
				// source columns, except in subset mode.
				if(!isSubsetMode){
					// Appending keeps the new table's columns in source order, followed by these
					// two.
					columnBean = new ColumnBean();
		        	columnBean.setColumnName("VALLAZA_JOB_ID");
		        	columnBean.setColumnType("NUMERIC");
		        	columnBean.setNullable(setNullableForVallazaJobId());
		        	sourceColumnList.add(columnBean);
		        	columnBean = new ColumnBean();
		        	columnBean.setColumnName("APP_ENTITY_TABLE_ID");
		        	columnBean.setColumnType("NUMERIC");
		        	columnBean.setNullable(true);
		        	sourceColumnList.add(columnBean);
				}
	        	// This holder is the only data the run loop gets for a CREATE, so it carries the
	        	// table name, destination schema and columns.
	        	TableSchemaColumnList tableSchemaColumnList = new TableSchemaColumnList();
	        	tableSchemaColumnList.setTableName(entityTableBean.getName());
	        	tableSchemaColumnList.setSchemaName(destinationSchemaName);
	        	tableSchemaColumnList.setColumnList(sourceColumnList);

	        	statements.put("CREATE"+entityTableBean.getName(),tableSchemaColumnList);
			}
		    Exception e = null;
		    // Steps are loaded once; the permission search below repeats for each statement but
		    // gives the same answer every time.
		    List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityTableBean.getEntityId());
	        for (String statement : statements.keySet()) {
	        	// isAllowDdl starts true, so a table with no matching step allows DDL, and
	        	// restores always refuse it. Otherwise the first copy-to-staging step for this
	        	// entity table decides, and break inner stops the search there.
	        	boolean isAllowDdl = true;
	        	try{
	        		inner : {
			        	if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)){
			        		isAllowDdl = false;
			        	}else{
				        	for (EntityStepBean entityStep : entitySteps) {
				        		if(entityStep.isPartOfCopyToStagingStep() && entityStep.getEntityTableId() == entityTableBean.getId()){
				        			isAllowDdl = entityStep.isAllowDDL();
				        			break inner;
				        		}
				        	}
			        	}
	        		}
		        	System.err.println("Attempting for "+statement);
		        	// The refusal is thrown inside the try, so it is recorded like any other
		        	// failure; the message depends on whether the key is the CREATE entry or an
		        	// ALTER.
		        	if(!isAllowDdl){
		        		String errorMessage="ERROR! DDL Operations are not allowed and Entity Table "+entityTableBean.getName()+" exist in destination, but has different columns.!";
		        		if(statement.startsWith("CREATE")){
		        			errorMessage="ERROR! DDL Operations are not allowed and Entity Table "+entityTableBean.getName()+" does not exist in destination!";	
		        		}
		        		throw new Exception(errorMessage);
		        	}
			        if(statement.startsWith("CREATE")){
			        	TableSchemaColumnList tableSchemaList = (TableSchemaColumnList)statements.get(statement);
			        	List<ColumnBean> createTableColumns = tableSchemaList.getColumnList();
			        	// Type owners are cleared on every column before CREATE, as they are for
			        	// ALTER columns above.
			        	for (ColumnBean columnBean : createTableColumns) {
			        		columnBean.setColumnTypeOwner(null);
			        	}
			        	dbUtilsDAO.createTable(destinationJdbcTemplate,tableSchemaList.getTableName(),tableSchemaList.getSchemaName(),createTableColumns,dataTablespace,indexTablespace);
			        }else{
			        	dbUtilsDAO.executeAlterTable(destinationJdbcTemplate, new StringBuffer(statement));
			        }
	        	}catch(Exception se){
	        		e = se;
	        	}
	        }
	        // Both templates are closed before the rethrow, so this failure path also releases
	        // them.
	        if(e != null){
	        	closeJdbcTemplate(sourceJdbcTemplate,destinationJdbcTemplate,definitionBean.getSourceRepositoryId(),targetRepId,jobId);
	        	throw e;
	        }
	        if(!"TXN_RESTORE".equals(processName) && !"JOB_RESTORE".equals(processName)){
				// Any value other than "N", including null, drops the destination table's indexes;
				// restores skip this step.
				String dropIndex = definitionBean.getDestinationRepositoryAttribute("DROP_INDEX").getAttributeValue();
				if(!"N".equals(dropIndex)){
					dbUtilsDAO.dropTableIndexes(destinationJdbcTemplate, destinationSchemaName, entityTableName);
				}
	        }
	        closeJdbcTemplate(sourceJdbcTemplate,destinationJdbcTemplate,definitionBean.getSourceRepositoryId(),targetRepId,jobId);
        }
	}

	/**
	 * Defines whether or not column VALLAZA_JOB_ID is nullable. Always true for this database.
	 */
	@Override
	protected boolean setNullableForVallazaJobId() {
		return true;
	}
}
