package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.CopyTableDataToXmlFileDAO;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Subclass of the database insert implementation that keeps its select builders, connection
 * helpers and logging, and replaces the per-table copy and the metadata XML step with
 * file-oriented versions.
 */
public class InsertIntoDestinationTableForExternalStorageDAOImpl extends
		InsertIntoDestinationTableDAOImpl {

	/**
	 * Handles one table per call. entityTableBean describes the table on entity threads, and
	 * entityRefTableBean does so when isRefDataThread is true. entityTableBean must be non-null on
	 * both paths, since its schema is read for reference files as well.
	 */
	@Override
	public void copyTableToDestination(int jobId, int jobStepId, EntityTableBean entityTableBean, int entityId, String tableName,
			DefinitionBean definitionBean, boolean isResumeMode, boolean isRefDataThread, EntityRefTableBean entityRefTableBean, 
			EntityStepBean entityStepBean) throws Exception {
		
	    // Passed to useMetaSchema below to choose between the table's own schema and the source
	    // APPS_USERNAME schema.
	    RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
	  	// Fixed at true, passed to every copyTableDataUsingJDBC call, and tested at the end before
	  	// the source, staging and destination connections are closed.
	  	boolean commitTransactionByTable = true;
        
        Integer retentionScheduleInMonths = null;

        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
        .get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
					
		// The retention schedule reaches only the entity table's XML file; reference data files
		// are written with null.
		retentionScheduleInMonths = archiveMetadataDAO.getRetentionScheduleInMonths(jobId, definitionBean, entityTableBean);
			
		logTableWorking(jobStepId, tableName);
		
		int sourcePlatformId = definitionBean.getSourcePlatformId();
		int destinationPlatformId = definitionBean.getDestinationPlatformId();
		
		// The definition DAO is taken for the home platform, not the source platform, so process
		// names come from the home repository.
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
		ArchiveUtilsDAO archiveUtils = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", sourcePlatformId);
		
		int entityTableId = entityTableBean.getId();
		
		// Source APPS schema, used in place of the table's schema when the meta schema is not
		// used, and for column lookups when archiving from history.
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue(); 
		
		int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityId);
		
		String tableNameInStagingSchema = null;
		// With an entity table id of 0 no staging name is looked up, so the staging column lookup,
		// existence check and create further down get a null table name.
		if(entityTableId != 0) {
    		tableNameInStagingSchema = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableId, jobId, processName);
		}
		
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		
		// Starts as the staging connection; it is closed and replaced by the apps connection
		// before the file write.
		JdbcTemplate sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
		JdbcTemplate destinationJdbcTemplate = null;
		
		definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
		platformDAO.getPlatformDetails(destinationPlatformId);

		String selectStmt = "";
		String selectStmtNoJobId = "";
		
		
		String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue(); 
		String dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue(); 
		// insertDop and commitIntervalValue are replaced by the seamless access repository's
		// values when one is configured, and insertDop is also overwritten by the degree that
		// getSelectStmt returns.
		String insertDop = definitionBean.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
		String commitIntervalValue = definitionBean.getDestinationRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
		String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();

		boolean archiveFromHistory = false;
		// Any non-blank REF_DATA_REP_ID turns on history mode, for example "12" gives true while
		// null or "  " gives false.
		String refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		if(refDataRepId != null && refDataRepId.trim().length() > 0) {
			archiveFromHistory = true;
		}
		
		DataRepositoryDAO repDao = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId()); 
		// Product family version of the source repository, passed to every XML file write.
		int pfvId = repDao.getProductFamilyVersionId(definitionBean.getSourceRepositoryId());
		
		boolean includeJobId = true;
		// Restores and history archiving leave the job id out of the select and keep
		// VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID out of the final insert column list.
		if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || archiveFromHistory) {
			includeJobId = false;
		}
		
		List <ColumnBean> sourceColumnList = new ArrayList<ColumnBean>();
		boolean addLobId = false;
		// Staging path, taken only for an exact "Y". Columns come from the staging copy of the
		// table, and the list stays empty when no staging name was found.
		if("Y".equals(useStaging)) {
			if(tableNameInStagingSchema != null) {
				sourceColumnList = dbUtilsDAO.getColumnDetails(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
			}
			
			List <ColumnBean> applColumns = new ArrayList<ColumnBean>();
			
			// The VALLAZA_ROWID and VALLAZA_LOB_ID columns are collected first and removed
			// in a second loop, because removing while iterating the same list would throw
			// ConcurrentModificationException.
			for (ColumnBean columnBean : sourceColumnList) {
				if ("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())) {
					applColumns.add(columnBean);
				} else if ("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
					applColumns.add(columnBean);
				}
			}
			for (ColumnBean columnBean : applColumns) {
				sourceColumnList.remove(columnBean);
			}
			// addLobId is set in both the staging and source branches and is handed to the final
			// database insert.
			addLobId = true;
			String[] selectStmtAndDop = null;
			
			if(archiveFromHistory) {
				// Both the job-id and the entity-table-id columns are dropped; the loop walks a
				// copy, so removing from the list does not throw ConcurrentModificationException.
				for (ColumnBean columnBean : new ArrayList<ColumnBean>(sourceColumnList)) {
					if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName()) || "APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
						sourceColumnList.remove(columnBean);
					}
				}
				
				// Both history selects are built with includeJobId false, and the job id and
				// entity table id columns have already been removed. Only the first select's
				// parallel degree is kept.
				selectStmtAndDop = getSelectStmt(jobId,jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0, false, entityTableBean);
				selectStmtNoJobId = getSelectStmt(jobId,jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, entityTableId, false, entityTableBean)[0];
			} else {
				DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
				// Element 0 of the returned array is the platform's row number column name.
				String rownumColumn[] = dbUtils.getRowNumberColumnDetails();

				// The platform's row number column is excluded from the staged column list when it
				// is VALLAZA_ROWNUM.
				if (rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")){
					// This is the same list object, not a copy. The loop removes only the first
					// VALLAZA_ROWNUM match and breaks at once, so iteration never continues on the
					// changed list.
					List <ColumnBean> sourceColmnListTemp = sourceColumnList;

					for (ColumnBean colBean : sourceColumnList) 
					{
						if ("VALLAZA_ROWNUM".equalsIgnoreCase(colBean.getColumnName())) 
						{
							sourceColmnListTemp.remove(colBean);	
							break;
						}				
					}
					sourceColumnList = sourceColmnListTemp;
				}

				// The file select carries no job id and entity table id 0. The select on the next
				// line carries both and also supplies the insert degree.
				selectStmtNoJobId = getSelectStmt(jobId,jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, false, 0, false, entityTableBean)[0];
				selectStmtAndDop = getSelectStmt(jobId,jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId, false, entityTableBean);
			}
			selectStmt = selectStmtAndDop[0];
			insertDop = selectStmtAndDop[1];
		} else {
			String schemaName = null;
			// The schema comes from whichever bean describes the table on this thread.
			if(!isRefDataThread) {
				schemaName = entityTableBean.getSchema();
			} else {
				schemaName = entityRefTableBean.getSchemaName();
			}
			
			archiveMetadataDAO.getProductFamilyVersionId(entityId);
			if ("SYSADM".equalsIgnoreCase(schemaName) || "SIEBEL".equalsIgnoreCase(schemaName)) {
				//DO NOTHING - the schema is SYSADM
			} else if(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
				//For applications other than Siebel, schemaName will be same as sourceSchemaName or usually APPS
				schemaName = sourceSchemaName;
			}
			
			// Restores read the columns of tableName from the source APPS schema, ignoring the
			// schema chosen above.
			if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
				sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, sourceJdbcTemplate);
			} else {
				if(archiveFromHistory) {
					if(isRefDataThread) {
						// In history mode a reference table's columns are read through the
						// reference data repository. That connection is closed in finally even if
						// the lookup throws.
						JdbcTemplate refDataSourceJdbcTemplate = getJdbcTemplateForApps(new Integer(refDataRepId), jobId);
						try {
							sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, schemaName, refDataSourceJdbcTemplate);
						} finally {
							closeJdbcTemplate(refDataSourceJdbcTemplate, Integer.parseInt(refDataRepId), jobId);
						}
					} else {
						sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, sourceJdbcTemplate);
					}
				} else {
					sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, schemaName, sourceJdbcTemplate);
				}
			}
			// Job id and entity table id columns are gathered first and removed afterwards, for
			// the same reason as the two-loop removal in the staging branch.
			List <ColumnBean> applColumns = new ArrayList<ColumnBean>();
			
			for (ColumnBean columnBean : sourceColumnList) {
				if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName()) || "APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
					applColumns.add(columnBean);
				}
			}
			for (ColumnBean columnBean : applColumns) {
				sourceColumnList.remove(columnBean);
			}
			
			String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();
			
			String[] selectStmtAndDop = null;
			// A non-zero entity table id uses the definition-based builder with "N". Otherwise the
			// staging table or the source table is selected from directly.
			if(entityTableId != 0) {
				selectStmtAndDop = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N", jobId, includeJobId,jobStepId,entityTableId,false) ;
				selectStmtNoJobId = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, "N", jobId, false, jobStepId, 0,false)[0];
			} else if("Y".equalsIgnoreCase(useStaging)) {
				selectStmtAndDop = getSelectStmt(jobId,jobStepId, tableNameInStagingSchema, stagingSchemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId, false, entityTableBean);
			} else {
				selectStmtAndDop = getSelectStmt(jobId,jobStepId, tableName, schemaName, sourceColumnList, dbLinkName, insertDop, includeJobId, entityTableId, false,entityTableBean);
			}
				
			selectStmt = selectStmtAndDop[0];
			insertDop = selectStmtAndDop[1];
			addLobId = true;

			// With USE_ROWID set, a staging table holding the primary key columns plus
			// VALLAZA_ROWID is rebuilt and filled from the source. Nothing happens when the
			// meta table has no primary key columns.
			if("Y".equals(useRowId)) {
				ColumnBean columnBean = new ColumnBean();
				columnBean.setColumnName("VALLAZA_ROWID");
				// Element 1 of the row id details is the type given to the VALLAZA_ROWID column.
				columnBean.setColumnType(dbUtilsDAO.getRowIdColumnDetails()[1]);
				columnBean.setNullable(setNullableForVallazaJobId());

				ArrayList <ColumnBean> columnList = new ArrayList<ColumnBean>();
				List <String> primaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(entityTableBean.getMetaTableId());
				if(primaryKeyColumns.size() > 0) {
					for (ColumnBean column : sourceColumnList) {
						// Key column names are matched case-sensitively, so a column reported as
						// "Id" does not match a key listed as "ID".
						if(primaryKeyColumns.contains(column.getColumnName())) {
							columnList.add(column);
						}
					}
				
					// An existing staging table is dropped only when empty; a table with rows
					// stops the copy with an exception before anything is created.
					if(dbUtilsDAO.doesTableExist(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate)) {
						if(!dbUtilsDAO.isTableEmpty(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate)) {
							throw new Exception("The staging table "+ stagingSchemaName+"."+tableNameInStagingSchema+ " must be empty in order to perform a delete using RowID.");
						}
						dbUtilsDAO.dropTable(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
					}

					String selectStmtAndDopForRowId[] = null;
					if(entityTableId != 0) {
						// This variant receives the key-only column list and "Y", so the select it
						// builds feeds the row id table rather than the archive files.
						selectStmtAndDopForRowId = getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, columnList, "Y", jobId, false, jobStepId, false);						
					} else {
						selectStmtAndDopForRowId = getSelectStmt(jobId,jobStepId, tableName, schemaName, columnList, dbLinkName, insertDop, false, entityTableId, false, entityTableBean);
					}
					// VALLAZA_ROWID is appended only after the key-only select was built. It
					// is part of the created table and the copy column list, but not of the list
					// given to getSelectStmt.
					columnList.add(columnBean);
					
					String createTableScript = dbUtilsDAO.getCreateTableScript(tableNameInStagingSchema, stagingSchemaName, columnList);
					// STAGING_TABLESPACE is passed for both tablespace arguments.
					dbUtilsDAO.executeCreateTable(sourceJdbcTemplate, new StringBuffer(createTableScript),
								definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
		
					selectStmt = selectStmtAndDopForRowId[0];
					
					// In history mode, schema names in the row id select are rewritten twice:
					// first for unmanaged tables using the job's database link and the reference
					// repository, then for the entity's tables to the source APPS schema.
					if(archiveFromHistory) {
						String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
						selectStmt = archiveUtils.replaceUnmanagedTableSchemaName(selectStmt, entityId, getDblinkName(jobId,jobStepId), definitionBean.getSourceRepositoryId(), new Integer(refDataRepId).intValue());
						selectStmt= archiveUtils.replaceSchemaName(selectStmt, archiveMetadataDAO.getEntityTables(entityId), appsSchemaName);
					}
					
					CopyTableDataDAO copyTableDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO", sourcePlatformId);
					// Source and target are both the staging connection, no database link is given
					// and LOB ids are off, so the rows stay inside the source database. The degree
					// is the one returned with the row id select.
					long count = copyTableDAO.copyTableDataUsingJDBC(
							tableNameInStagingSchema, stagingSchemaName,  columnList, selectStmt, sourceJdbcTemplate, sourceJdbcTemplate, 
							sourcePlatformId, sourcePlatformId, definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(), 
							commitIntervalValue, fetchSizeValue, selectStmtAndDopForRowId[1], null, false, commitTransactionByTable);
					
					logTableInserted(jobStepId, tableNameInStagingSchema, count);
				}
			}
			// The row id select only fills the staging table; the seamless access write below
			// takes the table's own select.
			selectStmt = selectStmtAndDop[0];
		}

        String strMaxFileSize = definitionBean.getDestinationRepositoryAttribute("MAX_FILE_SIZE").getAttributeValue();
        // MAX_FILE_SIZE is in megabytes, and the default of 1073741824 bytes is 1024 MB. For
        // example "500" gives 500 * 1048576 = 524288000 bytes.
        long maxFileSize = 1073741824L;
        if(strMaxFileSize != null && strMaxFileSize.trim().length() >0) {
        	maxFileSize = Long.parseLong(strMaxFileSize) * (1024*1024);
        }
        String strExternalLargeObjects = definitionBean.getDestinationRepositoryAttribute("EXTERNAL_LARGE_OBJECTS").getAttributeValue();
        boolean externalLargeObjects = false;
        // External large objects default to on: a missing value or "Y" enables them and any other
        // value disables them. createMetadataXml enables them only for "Y".
        if(strExternalLargeObjects == null || "Y".equals(strExternalLargeObjects)) {
        	externalLargeObjects = true;
        }
       
        String stagingDirectory = null;
        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
        // EMC_XDB storage writes into the destination's REP_DIRECTORY. Any other type reads
        // REP_DIRECTORY from the container repository whose id is stored in
        // ILM_ARCHIVE_CONTAINER_REPOSITORY.
        if("EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue().trim())) {
			stagingDirectory = definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();
		} else {	
			String flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
	        Map <String, String> repAttrNameValue = dataRepDAO.getRepositoryAttributeNameValue(new Integer(flat_File_RepId));
	        stagingDirectory = repAttrNameValue.get("REP_DIRECTORY");
		}
        
        String seamlessAccessRepId = null;
        String includeRefData = definitionBean.getDestinationRepositoryAttribute("INCLUDE_REF_DATA").getAttributeValue();
        String seamlessAccessReqd = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue();

        boolean compressFile = "Y".equals(definitionBean.getDestinationRepositoryAttribute("COMPRESS_FILE").getAttributeValue());
        
        if("Y".equals(includeRefData)) {
        	refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
        }
        
        if("Y".equals(seamlessAccessReqd)) {
        	seamlessAccessRepId = definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID").getAttributeValue();
        }
        
        JdbcTemplate refJdbcTemplate = null;
        boolean closeRefJdbcTemplate = false;
        boolean writeToDB = true;
        // No database insert happens when SEAMLESS_ACCESS_REQD is not "Y" or its repository id is
        // blank; destinationJdbcTemplate then stays null.
        if(seamlessAccessRepId == null || seamlessAccessRepId.trim().length() == 0) {
        	writeToDB = false;
        } else {
        	writeToDB = true;
			HashMap <String, String> repAttrs = dataRepDAO.getRepositoryAttributeNameValue(Integer.parseInt(seamlessAccessRepId));
			// The seamless access repository's own link, degree, commit interval and APPS schema
			// replace the destination definition's values for the final insert.
			dbLinkName = repAttrs.get("DBLINK_NAME");
			insertDop = repAttrs.get("PARALLEL_DEGREE_INSERT");
			commitIntervalValue = repAttrs.get("COMMIT_INTERVAL_INSERT");
			
			destinationJdbcTemplate = getJdbcTemplateForApps(Integer.parseInt(seamlessAccessRepId), jobId);
			destinationSchemaName = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", Integer.parseInt(seamlessAccessRepId)).getAttributeValue();
			
			//Delete from seamless access repository before proceeding
			if(entityTableId != 0) {
	        	// Clears this job's rows for the entity table in the seamless access repository
	        	// before the insert at the end. Reference threads with an entity table id of 0
	        	// skip it.
	        	deleteAnyExistingDataInDestinationForCurrentJob(jobId, jobStepId, entityTableId, destinationSchemaName, entityTableBean.getName(), destinationJdbcTemplate, definitionBean);
	        }
        }	        
        
    	// With reference data included and no reference repository id, the source connection is
    	// reused. Otherwise a dedicated connection is opened and flagged so it is closed at the
    	// end.
    	if("Y".equals(includeRefData) && (refDataRepId == null || refDataRepId.trim().length()==0)) {
        	refJdbcTemplate = sourceJdbcTemplate;
        } else if("Y".equals(includeRefData)) {
        	closeRefJdbcTemplate = true;
        	refJdbcTemplate = getJdbcTemplateForApps(Integer.parseInt(refDataRepId), jobId);
        }
        
        CopyTableDataToXmlFileDAO copyTableToXmlFileDAO = (CopyTableDataToXmlFileDAO) AMBeanFactory
		.get("copyTableDataToXmlFileDAO",
				definitionBean.getSourcePlatformId());

		int srcRepId = definitionBean.getSourceRepositoryId();
		int metaTableId = 0;

		String metaTableName = null;
		String metaSchemaName = null;
		
		String stagingSchmemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();		
		// From here sourceJdbcTemplate is the apps connection rather than the staging one it held
		// above, which is closed first. Column lookups and the file copy below read through it, and
		// it is the one closed at the end.
		closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
		sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
		JdbcTemplate stagingJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
		DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
		
		String useRowIdforFileGen=null;
		if(definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN")!=null)
		{
		  useRowIdforFileGen = definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN").getAttributeValue();
		}
		useRowIdforFileGen = "N";
		String rownumColumn[] = dbUtils.getRowNumberColumnDetails();
		
		// The meta table name, schema and id come from the entity table or the reference table.
		// They drive the temp table fill, the column metadata rewrite and the file names below.
		if (!isRefDataThread)
		{ 
			metaTableId = entityTableBean.getMetaTableId();
			metaTableName = entityTableBean.getName();
			metaSchemaName = entityTableBean.getSchema();

		   // The temp table for threading is filled only when the platform's row number column is
		   // VALLAZA_ROWNUM and staging is not used.
		   if(rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")&&   (useRowIdforFileGen == null || "Y".equalsIgnoreCase(useRowIdforFileGen) )         ) 	  {            
               if (!"Y".equalsIgnoreCase(useStaging))
                 {
			 	// The entity's insert statement serves as the where clause. Its schema is switched
			 	// to the source APPS schema under the same SYSADM/SIEBEL and meta-schema rule used
			 	// when the select was built.
			 	String whereClause = entityTableBean.getInsertStmt();
				if("SYSADM".equalsIgnoreCase(entityTableBean.getSchema()) || "SIEBEL".equalsIgnoreCase(entityTableBean.getSchema())) {
					//DO NOTHING - the schema is SYSADM, SYSADM is same in staging and source
				} else if (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)){
					whereClause = archiveUtils.fixSourceSchemaNameInStatement(whereClause, entityTableBean.getSchema(), sourceSchemaName);		
				}
				
				populateTempTableForThreading(jobId,
						 stagingJdbcTemplate, metaTableName, definitionBean
							, dbUtilsDAO, stagingSchmemaName
							, fetchSizeValue, metaSchemaName, whereClause, entityId, processName, isRefDataThread,useStaging, entityTableBean.getMetaTableId(), archiveFromHistory, jobStepId);
                 }
		   }

		} 

		else
		{  metaTableId = entityRefTableBean.getMetaTableId();
		   metaTableName = entityRefTableBean.getMetaTableName();
		   metaSchemaName = entityRefTableBean.getSchemaName();

		   // Reference threads fill the temp table whenever the row number column is
		   // VALLAZA_ROWNUM, regardless of staging, using the reference table's own where clause.
		   if(rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")) {
		
		
			populateTempTableForThreading(jobId, 
					stagingJdbcTemplate, metaTableName, definitionBean
						, dbUtilsDAO, stagingSchmemaName
						, fetchSizeValue, metaSchemaName, entityRefTableBean.getWhereClause(), entityId, processName, isRefDataThread,useStaging, entityRefTableBean.getMetaTableId(), archiveFromHistory, jobStepId);
		   }
		}
		int colOrder = 1;
		archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
	    processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		DBUtilsDAO dbUtilsDAOObj =  (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		// Version id looked up through the default-platform repository DAO and stored with every
		// column row inserted below.
		int pfv = dataRepositoryDAO.getProductFamilyVersionId(srcRepId);
		List <ColumnBean> applColumns = new ArrayList<ColumnBean>();
	
		// Column lookup for the metadata repeats the earlier rule by meta table name. History
		// reference tables go through the reference repository, history entity tables use the APPS
		// schema, and everything else uses the meta schema.
		if(archiveFromHistory) {
			if(isRefDataThread) {
				JdbcTemplate refDataSourceJdbcTemp = getJdbcTemplateForApps(new Integer(refDataRepId), jobId);
				try {
					sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, metaSchemaName, refDataSourceJdbcTemp);
				} finally {
					closeJdbcTemplate(refDataSourceJdbcTemp, Integer.parseInt(refDataRepId), jobId);
				}
			} else {
				sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, sourceSchemaName, sourceJdbcTemplate);
			}
		} else {
			sourceColumnList = dbUtilsDAOObj.getColumnDetails(metaTableName, metaSchemaName, sourceJdbcTemplate);		
		}
		// Only the row id and LOB id columns are dropped here. Job id columns that exist on the
		// table stay in the list that is recorded and later used for the insert.
		for (ColumnBean columnBean : sourceColumnList) {
			if ("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())) {
				applColumns.add(columnBean);
			} else if ("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
				applColumns.add(columnBean);
			}
		}
		for (ColumnBean columnBean : applColumns) {
			sourceColumnList.remove(columnBean);
		}
		// Any column rows already stored for this meta table and source repository are deleted, so
		// the loop below rebuilds them rather than adding duplicates.
		boolean columnsExist = archiveMetadataDAO.doesColumnsExistForMetaTable(metaTableId, srcRepId);
        
		if (columnsExist){
			System.out.println("Deleting existing columns....for table "+ tableName);
			archiveMetadataDAO.deleteColumnsForMetaTable(metaTableId, srcRepId);
		}
		HashMap <String, String> mapColTypeOwner = new HashMap<String, String>();
        // The owner map is fetched only for a non-empty column list; otherwise it stays empty and
        // no column types change.
        if(sourceColumnList != null && sourceColumnList.size() > 0) {
        	mapColTypeOwner = dbUtilsDAOObj.getColumnTypeOwnersMap(sourceColumnList, sourceJdbcTemplate);
        }
        
        log.debug("Inserting into AM_REP_TABLE_COLUMNS FOR TABLE:" + tableName);
        for (ColumnBean colBean : sourceColumnList) {
        	// A type with a non-null owner entry becomes CLOB, and so does BLOB when mapped to
        	// null. The beans themselves change, so the reference select and the final insert also
        	// see CLOB.
        	if(mapColTypeOwner.get(colBean.getColumnType()) != null) {
        		colBean.setColumnType("CLOB");
        	} else if ("BLOB".equalsIgnoreCase(colBean.getColumnType()) && mapColTypeOwner.containsKey(colBean.getColumnType())) {
        		colBean.setColumnType("CLOB");
        	}
        	// Positions are recorded from 1 in list order, so three columns get orders 1, 2 and 3.
        	archiveMetadataDAO.insertIntoAMRepTableColumns(colBean, srcRepId,
				metaTableId, pfv,colOrder , tableName);
			colOrder ++;
		}
		log.debug("Inserted into AM_REP_TABLE_COLUMNS FOR TABLE:" + tableName);
		
		if(!isRefDataThread) {
		    // Files are named by table and entity table id, for example table ORDERS with id "42"
		    // gives ORDERS_42.
		    String fileNamePart = entityTableBean.getName()
				+ "_" + entityTableBean.getIdString();
		copyTableToXmlFileDAO.setCompressFile(compressFile);
		// Existing files for this job, table and name part are deleted before the new files are
		// written.
		copyTableToXmlFileDAO.delete(jobId, stagingDirectory,
				entityTableBean.getName(), fileNamePart);

		// Only in history mode with useStaging "N" (any case) are schema names in the file select
		// rewritten; a null useStaging leaves it unchanged.
		if(archiveFromHistory && "N".equalsIgnoreCase(useStaging)) {
			selectStmtNoJobId = replaceAllSchemaNamesWhenArchiveFromHistory(jobId, jobStepId, selectStmtNoJobId, definitionBean, entityId);
		}

		// Entity files are written from the select without job id, read through the apps
		// connection, and are the only ones carrying the retention schedule.
		copyTableToXmlFileDAO.copyTableDataToXMLFile(stagingDirectory,
				entityTableBean.getSchema(), entityTableBean.getName(),
				fileNamePart, maxFileSize,
				externalLargeObjects, selectStmtNoJobId,
				jobId, fetchSizeValue, pfvId, sourceJdbcTemplate, null,
				isRefDataThread, definitionBean, retentionScheduleInMonths);
		} else {
			String refEntityTableID = entityRefTableBean.getIdString();			
			String whereClauseStmt = entityRefTableBean.getWhereClause();
			String refFileNamePart = entityRefTableBean.getMetaTableName() + "_" + refEntityTableID;
			
			copyTableToXmlFileDAO.setCompressFile(compressFile);
			copyTableToXmlFileDAO.delete(jobId, stagingDirectory,
					entityRefTableBean.getMetaTableName(), refFileNamePart);
			
			// With staging, the reference select is built against the staging schema with no
			// entity insert statement. Otherwise the entity's insert statement is passed in to
			// restrict the reference rows.
			if("Y".equalsIgnoreCase(useStaging)) {
				copyTableToXmlFileDAO.copyTableDataToXMLFile(stagingDirectory,
						entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(),
						refFileNamePart, maxFileSize, 
						externalLargeObjects, getSelectStmtForRefData(entityRefTableBean, stagingSchemaName, processName, sourceJdbcTemplate, dbUtilsDAO, whereClauseStmt, null, jobId, definitionBean, useStaging, entityRefTableBean.getEntityId(), sourceColumnList, archiveFromHistory, jobStepId),
						jobId, fetchSizeValue, pfvId, sourceJdbcTemplate, null,
						isRefDataThread, definitionBean, null);
			} else {
				copyTableToXmlFileDAO.copyTableDataToXMLFile(stagingDirectory,
						entityTableBean.getSchema(), entityRefTableBean.getMetaTableName(),
						refFileNamePart, maxFileSize,
						externalLargeObjects, getSelectStmtForRefData(entityRefTableBean, stagingSchemaName, processName, sourceJdbcTemplate, dbUtilsDAO, whereClauseStmt, entityTableBean.getInsertStmt(),  jobId, definitionBean, useStaging, entityRefTableBean.getEntityId(), sourceColumnList, archiveFromHistory, jobStepId),
						jobId, fetchSizeValue, pfvId, sourceJdbcTemplate, null,
						isRefDataThread, definitionBean, null);
			}
		}
		// With a seamless access repository an entity table's rows are inserted there too. The
		// select leads with the job id and ends with the entity table id, which the delete above
		// matches on.
		if(writeToDB && !isRefDataThread) {
			if(includeJobId) {
				// The added beans carry only a name; the job id column goes first and the entity
				// table id column last, matching the select's column order.
				ColumnBean columnBean = new ColumnBean();
				columnBean.setColumnName("VALLAZA_JOB_ID");
				sourceColumnList.add(0, columnBean);
				columnBean = new ColumnBean();
				columnBean.setColumnName("APP_ENTITY_TABLE_ID");
				sourceColumnList.add(columnBean);
			}
			CopyTableDataDAO copyTableDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO", destinationPlatformId);
			// The insert uses the table's own select from the earlier branch, and the seamless
			// repository's link, degree and commit interval when one was configured.
			long count = copyTableDAO.copyTableDataUsingJDBC(entityTableBean.getName(), destinationSchemaName, sourceColumnList, selectStmt,
					sourceJdbcTemplate, destinationJdbcTemplate, sourcePlatformId, destinationPlatformId, definitionBean.getSourceRepositoryId(),
					definitionBean.getDestinationRepositoryId(), commitIntervalValue, fetchSizeValue, insertDop, dbLinkName, addLobId, commitTransactionByTable);
			logTableInserted(jobStepId, entityTableBean.getName(), count);
		}
		// commitTransactionByTable is set true at the top, so the source, staging and destination
		// connections are closed after each table.
		if(commitTransactionByTable) {
   	    	// The apps source connection opened for the file write, the seamless destination
   	    	// connection and the staging connection are released here.
   	    	closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(),jobId);
   	    	closeJdbcTemplate(stagingJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
		}
   	    // Only a reference connection opened by this method is closed; a reused source connection
   	    // was closed above.
   	    if(closeRefJdbcTemplate) {
   	    	closeJdbcTemplate(refJdbcTemplate, Integer.parseInt(refDataRepId), jobId);
   	    }
	}

	/**
	 * Builds the metadata XML for an entity. It resolves the maximum file size (megabytes, 1024 MB
	 * by default), large-object handling and the container repository directory, then passes them
	 * to the superclass with compression turned off.
	 */
	@Override
	public void createMetadataXml(int jobId, DefinitionBean definitionBean, int entityId) throws Exception{
		String strMaxFileSize = definitionBean.getDestinationRepositoryAttribute("MAX_FILE_SIZE").getAttributeValue();
		long maxFileSize = 1073741824L;
		if (strMaxFileSize != null && strMaxFileSize.trim().length() > 0) {
			maxFileSize = Long.parseLong(strMaxFileSize) * (1024 * 1024);
		}
		String strExternalLargeObjects = definitionBean.getDestinationRepositoryAttribute(
				"EXTERNAL_LARGE_OBJECTS").getAttributeValue();

		boolean externalLargeObjects = false;
		// Unlike the table copy, a missing EXTERNAL_LARGE_OBJECTS value leaves large objects
		// inline; only "Y" turns them on.
		if ("Y".equals(strExternalLargeObjects)) {
			externalLargeObjects = true;
		}
		String flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
        // The container repository id must be numeric; new Integer throws NumberFormatException
        // otherwise.
        Map <String, String> repAttrNameValue = dataRepDAO.getRepositoryAttributeNameValue(new Integer(flat_File_RepId));
		String flatFileDirOnServer = repAttrNameValue.get("REP_DIRECTORY");
        String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
		boolean compressFile = false;
		
		super.createMetadataXml(jobId, flatFileDirOnServer, maxFileSize, compressFile, externalLargeObjects, fetchSizeValue, definitionBean, entityId);

	}
}
