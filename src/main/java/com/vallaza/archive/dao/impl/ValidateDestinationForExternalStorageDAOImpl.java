/*
 * Checks that an external-storage destination directory exists and is writable, and, when seamless
 * access is configured, brings the entity's table in the seamless-access database in line with its
 * source table. Source columns are read, internal bookkeeping columns are removed, and either one
 * CREATE entry or a set of ALTER statements is queued in a map keyed by statement text. Each
 * queued entry runs in its own try, and the last failure is rethrown after all have been tried.
 * Restore processes (TXN_RESTORE, JOB_RESTORE) refuse DDL and skip the job-id column, user-defined
 * type compilation and index dropping, and the JDBC templates are closed in a finally block.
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
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class ValidateDestinationForExternalStorageDAOImpl extends ValidateDestinationDAOImpl

{ 

	/**
	 * Runs in three stages: resolve the source schema, validate the output directory, then, only
	 * when seamless access is on, synchronise the destination table's structure.
	 */
	@Override
	public void createTable(int jobId,int jobStepId,EntityTableBean entityTableBean, DefinitionBean definitionBean) throws Exception
	{
		String entityTableName = entityTableBean.getName();
		logTableWorking(jobStepId, entityTableName);
		String schemaName = entityTableBean.getSchema();
		String sourceAppsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityTableBean.getEntityId());
		archiveMetadataDAO.getProductFamilyVersionId(entityTableBean.getEntityId());
		entityTableBean.getEntityId();
		
		// The entity's schema is replaced by the source APPS_USERNAME when it is SYSADM or SIEBEL
		// in any case, or when the metadata DAO says the meta schema is not used for this product
		// family; for example, a schema of "siebel" becomes the APPS_USERNAME value.
		if(("SYSADM".equalsIgnoreCase(schemaName)||"SIEBEL".equalsIgnoreCase(schemaName))||(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean,productFamilyId)))
		{
			schemaName = sourceAppsSchemaName;
		}
		PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",getHomePlatformId());
		DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
		platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		// These -1 values stay in place unless SEAMLESS_ACCESS_REQD is exactly "Y", and a
		// targetRepId of -1 skips the whole table block, so the method then only validates the
		// directory.
		int targetRepId = -1;
		int targetPlatformId = -1;
		String dataTablespace = null;
		String indexTablespace = null;
		String destinationSchemaName = null;
		Map<String,String> repAttrNameValue = new HashMap<String,String>();
		String directory = null;
		
			RepositoryAttributeBean repAttrBean = definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE");
		    // The attribute value is trimmed and compared ignoring case; for this storage type the
		    // directory is read straight from REP_DIRECTORY, and for any other type it is looked
		    // up through the container repository.
		    if("EMC_XDB".equalsIgnoreCase(repAttrBean.getAttributeValue().trim())){
		    	directory = definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();
		    }else{
		    	//file storage: the directory comes from the archive container repository
		    	String flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
		        //Get the repAttrNameValue properties
		        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
		        // The container repository attribute must hold a numeric id, or the Integer
		        // constructor throws NumberFormatException.
		        repAttrNameValue =  (dataRepDAO.getRepositoryAttributeNameValue(new Integer(flat_File_RepId)));
				directory =  (repAttrNameValue.get("REP_DIRECTORY"));
				System.err.println("Check access to "+directory);
		    }	
			
		  //Check that the directory exists and is writable
		    if(directory == null)
		    	throw new NullPointerException("Define an output directory.");
			// Checks run in order: a null directory throws NullPointerException, a path that is
			// not a directory throws, and a directory without write permission throws, so only a
			// writable directory gets past this point.
			File f = new File(directory);
            if(f.isDirectory() == false)
            	throw new Exception("The following directory is  not valid: "+directory);
            if(!f.canWrite())
            	throw new Exception("There are no write permissions on the following directory: "+directory);
            System.err.println("No issues on directory "+directory);
		
		if("Y".equals(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue()))
		{
			// The seamless data repository id must be numeric; its tablespaces and APPS_USERNAME
			// become the destination settings for the create and alter steps below.
			targetRepId = Integer.parseInt(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID").getAttributeValue());
            targetPlatformId = repDAO.getPlatformIdOfRepository(targetRepId);
			dataTablespace = repDAO.getRepositoryAttributeValue("DATA_TABLESPACE", targetRepId).getAttributeValue();
			indexTablespace = repDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", targetRepId).getAttributeValue();
			destinationSchemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME", targetRepId).getAttributeValue();
		}
		String processName = null;
		String tableSchemaName = null;
		String tableName = null;
		JdbcTemplate sourceJdbcTemplate = null;
		ArchiveDefnDAO archiveDefnDAO = null;
		JdbcTemplate destinationJdbcTemplate = null;
		String useStaging = null;
		List<ColumnBean> sourceColumnList = null;
		List<ColumnBean> applColumns = null;
		if(targetRepId>-1)
		{
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",targetPlatformId);
			archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
			processName =  archiveDefnDAO.getProcessName(definitionBean.getId());
			try
			{
			// The templates are assigned inside the try so that the finally block closes whichever
			// ones were obtained; any not yet obtained are still null there.
			destinationJdbcTemplate = getJdbcTemplateForApps(targetRepId,jobId);
			useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
			// With staging on, columns are read from the staging schema under the table name that
			// the staging schema uses for this entity table and process.
			if("Y".equals(useStaging))
			{
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
				tableSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
				//entity table name as known in the staging schema
				tableName = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(),jobId,processName);
			}
			else
			{
				sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
				// Non-restore processes read from the resolved schemaName, while restore processes
				// read from the source APPS_USERNAME schema; both use the entity table name.
				if(!("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)))
				{
					tableSchemaName = schemaName;
					tableName = entityTableName;
				}
				else
				{
					tableSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
					tableName = entityTableName;
				}
			}
			// For restore processes the destination schema becomes the entity's own schema, unless
			// the seamless repository's APPS_USERNAME is SYSADM or SIEBEL, in which case it is
			// kept.
			if(("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)))
			{
				if("SYSADM".equalsIgnoreCase(destinationSchemaName) || ("SIEBEL".equalsIgnoreCase(destinationSchemaName)))
				{
				}
				else
				{
					destinationSchemaName = entityTableBean.getSchema();
				}
			}
			// Existence is checked by the entity table name even when columns are read from a
			// staging table under a different name.
			boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(entityTableBean.getName(), destinationSchemaName,destinationJdbcTemplate);
			String alterStatement = null;
			boolean allowDDL = true;
			Map<String,Object> statements = new HashMap<String, Object>();
			TableSchemaColumnList tableSchemaColumnList = null;
			sourceColumnList = dbUtilsDAO.getColumnDetails(tableName,tableSchemaName,sourceJdbcTemplate);
			applColumns = new ArrayList<ColumnBean>();
			// VALLAZA_ROWID and VALLAZA_LOB_ID are always collected for removal, and
			// VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID only for restore processes; removal happens
			// in a second loop so the list is not changed while it is being iterated.
			for(ColumnBean columnBean:sourceColumnList)
			{
				if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName()))
				{
					applColumns.add(columnBean);
				}
				else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName()))
				{
					applColumns.add(columnBean);
				}
				if("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName))
				{
					if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName()))
					{
						applColumns.add(columnBean);
					}
					else if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName()))
					{
						applColumns.add(columnBean);
					}
				}
			}
			for(ColumnBean columnBean:applColumns)
			{
				sourceColumnList.remove(columnBean);
			}		
			if(!("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)))
			{
				// Only non-restore processes compile the user-defined types found among the
				// remaining source columns from the source schema into the destination.
				HashMap<String,String> userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumnList, sourceJdbcTemplate);
				dbUtilsDAO.compileUserDefinedDataType(userDefinedDataTypes,schemaName,sourceJdbcTemplate,destinationSchemaName,destinationJdbcTemplate);
			}
			// If the table exists, only column differences are applied. If it does not exist, a
			// CREATE entry is queued with VALLAZA_JOB_ID appended.
			if(tableAlreadyExists)
			{
				// Source columns are compared with the existing destination columns, and each
				// differing column is mapped to a mode: "A" produces an add script and "M" a
				// modify script.
				List<ColumnBean> destColumnList = dbUtilsDAO.getColumnDetails(entityTableName,destinationSchemaName,destinationJdbcTemplate);
				Map<ColumnBean,String> diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList);					
				if(diffCols.size()>0)
				{
					Iterator diffColiterator = diffCols.keySet().iterator();
					ColumnBean columnBean;
					String mode;
					while(diffColiterator.hasNext())
					{
						columnBean = (ColumnBean)(diffColiterator.next());
						mode = diffCols.get(columnBean);
						alterStatement = "";	
						if("A".equals(diffCols.get(columnBean)))
						{
							//column missing in destination: add it
							columnBean.setColumnTypeOwner(null);
							alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,columnBean,true);						
						}
						else
						{
							if("M".equals(mode))
							{
								//column differs in destination: modify it
								columnBean.setColumnTypeOwner(null);
								alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,columnBean,false);
							}
						}
					System.err.println(alterStatement.toString());
					// Keying by statement text means two identical scripts collapse into one
					// entry, and "ALTER" marks it as a statement to execute directly.
					statements.put(alterStatement.toString(), "ALTER");
					}
				}
			if(!("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)))
			{
				/*	The destination table needs an VALLAZA_JOB_ID column;
    		 	* add it if it does not exist yet*/
				if(!dbUtilsDAO.doesColumnExist("VALLAZA_JOB_ID", entityTableName, destinationSchemaName,destinationJdbcTemplate))
				{
					ColumnBean columnBean = new ColumnBean();
					columnBean.setColumnName("VALLAZA_JOB_ID");
					columnBean.setColumnType("NUMERIC");
					columnBean.setNullable(setNullableForVallazaJobId());
					alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,columnBean,true);
					statements.put(alterStatement.toString(), "ALTER");
				}
			}
			}
			else
			{
				// A missing table gets VALLAZA_JOB_ID appended to the source columns, and the
				// entry key starts with "CREATE", which is how the execution loop tells it apart
				// from ALTER text.
				ColumnBean columnBean = new ColumnBean();
				columnBean.setColumnName("VALLAZA_JOB_ID");
				columnBean.setColumnType("NUMERIC");
				columnBean.setNullable(setNullableForVallazaJobId());
				sourceColumnList.add(columnBean);
				tableSchemaColumnList = new TableSchemaColumnList();
				tableSchemaColumnList.setTableName(entityTableBean.getName());
				tableSchemaColumnList.setSchemaName(destinationSchemaName);
				tableSchemaColumnList.setColumnList(sourceColumnList);
				statements.put("CREATE"+entityTableBean.getName(),tableSchemaColumnList);
			}
			Exception e = null;
			List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityTableBean.getEntityId());
			Iterator<EntityStepBean> entityStepIterator;
			EntityStepBean entityStep;
			List<ColumnBean> createTableColumns;
			boolean isPartOfCopyToStaging;
			int enityTableId;
			// The map is a HashMap, so statements run in no defined order.
			for(String statement:statements.keySet())
			{
				isPartOfCopyToStaging = false;
				enityTableId = -1;
				allowDDL = true;
				try{
					if("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName))
					{
						//DDL is never allowed for restore jobs
						allowDDL = false;
					}
					else
					{
						// allowDDL comes from the first entity step that is part of the
						// copy-to-staging step and matches this entity table's id; if no step
						// matches, DDL stays allowed.
						entityStepIterator = entitySteps.iterator();
						while(entityStepIterator.hasNext())
						{
							entityStep = entityStepIterator.next();
							
							isPartOfCopyToStaging = entityStep.isPartOfCopyToStagingStep();
							enityTableId = entityStep.getEntityTableId();
							if(isPartOfCopyToStaging&&enityTableId==entityTableBean.getId())
							{
								allowDDL = entityStep.isAllowDDL();
								break;
							}
						
						}
					}
				System.err.println("Attempting for "+statement);
					if(!allowDDL)
					{
						String errorMessage = "ERROR!" +" "+"DDL Operations are not allowed"+" "+"and Entity Table"+" "+entityTableBean.getName()+" "+"exist in destination, but has different columns.!";
						// The message depends on the key prefix: a CREATE entry means the table is
						// missing, and anything else means its columns differ.
						if(statement.startsWith("CREATE"))
						{
							errorMessage = "ERROR!" +" "+"DDL Operations are not allowed"+" "+"and Entity Table"+" "+entityTableBean.getName()+" "+"does not exist in destination!";
						}
						throw new Exception(errorMessage);
					}
					if(statement.startsWith("CREATE"))
					{
						tableSchemaColumnList = (TableSchemaColumnList)statements.get(statement);
						createTableColumns = tableSchemaColumnList.getColumnList();
						for(ColumnBean column:createTableColumns)
						{
							// Type owners are cleared on every column before the create, matching
							// what the alter path does for each changed column.
							column.setColumnTypeOwner(null);
						}						
						dbUtilsDAO.createTable(destinationJdbcTemplate,tableSchemaColumnList.getTableName(),tableSchemaColumnList.getSchemaName(),createTableColumns,dataTablespace,indexTablespace);
					}
					else
					{
						dbUtilsDAO.executeAlterTable(destinationJdbcTemplate,new StringBuffer(statement));
					}
				}
				catch(Exception se)
				{
					// Failures do not stop the loop, so the remaining statements are still tried,
					// and each new failure replaces the previous one, so only the last is
					// rethrown.
					e = se;
				}
			}
			if(e!=null)
			{
				throw e;
			}
			if(!("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)))
			{
				//drop the destination indexes unless DROP_INDEX is N
				String dropIndex = definitionBean.getDestinationRepositoryAttribute("DROP_INDEX").getAttributeValue();
				// Indexes are dropped unless DROP_INDEX is exactly "N"; a null value or any other
				// value leads to the drop.
				if(!"N".equals(dropIndex))
				{
					dbUtilsDAO.dropTableIndexes(destinationJdbcTemplate,destinationSchemaName,entityTableName);
				}
			}
			}
			finally
			{
			// The templates are closed whether or not a lookup or statement failed.
			closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate,definitionBean.getSourceRepositoryId(),targetRepId,jobId);
			}
		}
	}


	
	
}
