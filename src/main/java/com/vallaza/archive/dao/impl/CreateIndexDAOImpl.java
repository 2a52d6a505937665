/*
 * Generates CREATE INDEX statements for the tables that a source repository's entities map to. The
 * first `execute` writes them to a DDL file. The second runs them against a destination repository
 * for indexes it lacks. Both overloads gather entity tables from the metadata DAO and keep one
 * table per name. They then resolve each table's source schema from repository attributes and the
 * product family, and skip tables that do not exist. For each remaining table they read its
 * columns and indexes through a platform-specific `DBUtilsDAO`, and drop index columns that are
 * not table columns. `amJdbcTemplate` must be set before either `execute` runs, because the
 * platform-id lookup uses it.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CreateIndexDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.impl.DataRepositoryDAOImpl;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.IndexBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

public class CreateIndexDAOImpl implements CreateIndexDAO {

	/**
	 * Defaults to 1; it selects the statement variant in `getPlatformIdsForPlatform` and the
	 * platform of the attribute DAO used for `TAB_OWNER_SCHEMA`, so change it before calling
	 * `execute`.
	 */
	public int homePlatformId=1;
	
	/**
	 * Stays null until `setAmJdbcTemplate` is called; `getPlatformIdsForPlatform` dereferences it
	 * with no check.
	 */
	private AMJdbcTemplate amJdbcTemplate;


	/**
	 * @param amJdbcTemplate
	 *            the amJdbcTemplate to set
	 */
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	/**
	 * @return the amJdbcTemplate
	 */
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Produces one file named outputLocation + "CREATE_INDEX_" + jobId + ".DDL", so outputLocation
	 * "/out/" with jobId 42 gives /out/CREATE_INDEX_42.DDL. The location is joined as-is, so it
	 * must end with its own separator. Any exception is rethrown wrapped in a `RuntimeException`.
	 */
	@Override
	public void execute(int jobId,int jobStepId,int sourceRepId,String outputLocation){
		//Set up all data access objects
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		// we want to reference the repository in the DR repository
		DataRepositoryDAOImpl dataRepositoryAttributesDAO = (DataRepositoryDAOImpl) AMBeanFactory.get(
				"dataRepositoryDAO", homePlatformId);
		// This DAO instance is used only for the `TAB_OWNER_SCHEMA` lookup, which has to resolve
		// against the home platform.
		dataRepositoryAttributesDAO.setHomePlatformId(homePlatformId);

		JdbcTemplate sourceJdbcTemplate=null;
    	Writer createIndexWriter=null;

		try {
			//Get all data tables of the repository
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			List<EntityTableBean> entityTables = new ArrayList();

			for (EntityBean entity : entities) {
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}

			//Remove duplicate tables from the list
			Set<String> uniqueTableNames = new HashSet();
			// Uniqueness is keyed on the table name, not on bean equality, so the first bean seen
			// for a name wins and its schema is the one used. Two entities that both map table X
			// under different schemas yield only the first.
			Set<EntityTableBean> uniqueEntityTables = new HashSet();
			for(EntityTableBean table : entityTables)
				if(uniqueTableNames.add(table.getName()))
					uniqueEntityTables.add(table);

			sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
			int sourcePlatformId=dataRepDAO.getPlatformIdOfRepository(sourceRepId);
			DBUtilsDAO dbUtils = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);


        	//Write create index scripts of all unique tables
			for( EntityTableBean entityTable : uniqueEntityTables ) {

				String sourceSchemaName = entityTable.getSchema();
				String sourceDbowner="";
				RepositoryAttributeBean sourceOwnerAttr = null;
				// Depends only on sourceRepId, so every table gets the same value.
				int productFamilyId = dataRepDAO.getProductFamilyId(sourceRepId);

				// Fetch the TAB_OWNER_SCHEMA attribute value as this can override behaviour in certain
				// scenarios
				RepositoryAttributeBean actualTableOwnerBean = dataRepositoryAttributesDAO.getRepositoryAttributeValue("TAB_OWNER_SCHEMA", sourceRepId);
				String actualTableOwner = null;
				if (actualTableOwnerBean!=null) {
					actualTableOwner = actualTableOwnerBean.getAttributeValue();
				}

				//These product families can have any custom table, so use the APPS_USERNAME and database owner of the repository
				if( productFamilyId == 3 || productFamilyId == 5 
						|| productFamilyId == 7 || productFamilyId == 15  ) {
						// For families 3, 5, 7 and 15 the table's own schema is replaced by
						// `APPS_USERNAME`, and the owner is taken from `APPS_DATABASE_OWNER`. If
						// the owner attribute is absent, sourceDbowner keeps its empty-string
						// start value. If the `APPS_USERNAME` lookup returns null, the chained
						// call throws and the catch wraps it.
						sourceSchemaName = dataRepDAO.getRepositoryAttributeValue( "APPS_USERNAME" , sourceRepId).getAttributeValue();
						sourceOwnerAttr = dataRepDAO.getRepositoryAttributeValue( "APPS_DATABASE_OWNER" , sourceRepId); 
						if(sourceOwnerAttr != null)
							sourceDbowner=sourceOwnerAttr.getAttributeValue();
					
				} else if( productFamilyId == 100 || productFamilyId < 0 ) {
						// Set the schema name of the tables to the Oracle Applications APPS or TAB_OWNER_SCHEMA
						// user account name
						if ((actualTableOwner != null) && (actualTableOwner.length() > 0)) {
							// For family 100 or a negative id, a non-empty `TAB_OWNER_SCHEMA`
							// takes precedence over `APPS_USERNAME`. Any other family keeps the
							// schema recorded on the table bean.
							sourceSchemaName = actualTableOwner;
							} else {
							sourceSchemaName = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", sourceRepId).getAttributeValue();
							}
				}

				List<Integer> sqlServerPlatformIds;
				// The list holds every platform_id stored for that platform name, and it is
				// re-queried for each table.
				sqlServerPlatformIds = getPlatformIdsForPlatform("MICROSOFT_SQL_SERVER");
				// When the source platform is in that list, the schema becomes "schema.owner", for
				// example "APPS" and "dbo" give "APPS.dbo".
				if(sqlServerPlatformIds.contains(new Integer(sourcePlatformId)))
				sourceSchemaName = sourceSchemaName + "." + sourceDbowner;

				//Do this only if table exists in source schema
				if(dbUtils.doesTableExist(entityTable.getName(),sourceSchemaName,sourceJdbcTemplate)) {
					((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, entityTable.getName());
	    			// These columns are the reference set used below to prune each index's column
	    			// list.
	    			List<ColumnBean> tableColumns = dbUtils.getColumnDetails(entityTable.getName(), sourceSchemaName,sourceJdbcTemplate);
					List<IndexBean> indexes = dbUtils.getIndexDetailsForTable(sourceJdbcTemplate,sourceSchemaName,entityTable.getName());

					IndexBean index=null;
					Iterator<IndexBean> iterator = indexes.iterator();
					while(iterator.hasNext())
					{
					
						index=iterator.next();
						// `getValidIndexColumns` removes entries from the index's own list and
						// returns that same list. Indexes left with no columns produce no script.
						List<String> validIndexColumns = getValidIndexColumns(tableColumns,index.getIndexColumns());

						index.setIndexColumns(validIndexColumns);
						if(index.getIndexColumns().size()>0)
						{
							((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, index.getIndexName());
	   						String createIndexScript = dbUtils.getCreateIndexScript(index, entityTable.getName(), null);
	       					// The writer is opened lazily, so no file is created when no index
	       					// survives pruning. It opens with append off, so an existing file of
	       					// that name is overwritten.
	       					if(createIndexWriter==null)
		        		   		createIndexWriter = getFileWriter(outputLocation + "CREATE_INDEX_" + jobId + ".DDL");
	       					// Each script is followed by a line holding "/" as the statement
	       					// terminator.
	       					createIndexWriter.write(createIndexScript);
	       					createIndexWriter.write("\n");
	       					createIndexWriter.write("/");
	       					createIndexWriter.write("\n");
	       					// Flushing after every index keeps the scripts already written on disk
	       					// if a later table throws.
	       					createIndexWriter.flush();	
						}
					}
				}			
					JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			}					
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		} finally{
			// If the close in this block throws an `IOException`, its `RuntimeException` replaces
			// any exception already propagating from the try.
			if(sourceJdbcTemplate!=null)
				JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			if(createIndexWriter!=null)
				try {
					createIndexWriter.flush();
					createIndexWriter.close();
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
		}

	}

	
	
	/**
	 * Runs DDL on destRepId for source indexes the destination lacks. The tablespace, schema,
	 * compression, partition and logging attributes below are dereferenced without null checks, so
	 * a missing one throws before any table is processed.
	 */
	@Override
	public void execute(int jobId,int jobStepId,int sourceRepId,int destRepId){
		//Set up all data access objects
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		// we want to reference the repository in the DR repository
		DataRepositoryDAOImpl dataRepositoryAttributesDAO = (DataRepositoryDAOImpl) AMBeanFactory.get(
				"dataRepositoryDAO", homePlatformId);
		dataRepositoryAttributesDAO.setHomePlatformId(homePlatformId);

		JdbcTemplate sourceJdbcTemplate=null;
		JdbcTemplate destJdbcTemplate=null;

		try {
			//Get all data tables of the repository
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			List<EntityTableBean> entityTables = new ArrayList();

			for (EntityBean entity : entities) {
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}

			//Remove duplicate tables from the list
			Set<String> uniqueTableNames = new HashSet();
			Set<EntityTableBean> uniqueEntityTables = new HashSet();
			for(EntityTableBean table : entityTables)
				if(uniqueTableNames.add(table.getName()))
					uniqueEntityTables.add(table);

			int sourcePlatformId=dataRepDAO.getPlatformIdOfRepository(sourceRepId);
			DBUtilsDAO dbUtils = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);

			
    			
				RepositoryAttributeBean destDataTablespaceAttr = dataRepDAO.getRepositoryAttributeValue( "DATA_TABLESPACE" , destRepId);
				RepositoryAttributeBean destIndexTablespaceAttr = dataRepDAO.getRepositoryAttributeValue( "INDEX_TABLESPACE" , destRepId);
				RepositoryAttributeBean destSchemaAttr = dataRepDAO.getRepositoryAttributeValue( "APPS_USERNAME" , destRepId);
				String dataTablespace = destDataTablespaceAttr.getAttributeValue();
				String indexTablespace = destIndexTablespaceAttr.getAttributeValue();
				String destSchemaName = destSchemaAttr.getAttributeValue();

				RepositoryAttributeBean srcCompressAttr = dataRepDAO.getRepositoryAttributeValue("MAINTAIN_SOURCE_COMPRESSION_ON_TARGET" , sourceRepId);
				String compress = srcCompressAttr.getAttributeValue();

				RepositoryAttributeBean srcPartitionAttr = dataRepDAO.getRepositoryAttributeValue("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET", sourceRepId);		
				String partition = srcPartitionAttr.getAttributeValue();

				RepositoryAttributeBean srcNoLoggingAttr = dataRepDAO.getRepositoryAttributeValue("NO_LOGGING_MODE", sourceRepId);
				srcNoLoggingAttr.getAttributeValue();

				List<Integer> sqlServerPlatformIds;
				sqlServerPlatformIds = getPlatformIdsForPlatform("MICROSOFT_SQL_SERVER");
				if(sqlServerPlatformIds.contains(new Integer(sourcePlatformId)))
				{	
					// The test uses the source platform id, yet it rewrites the destination schema
					// to "APPS_USERNAME.APPS_DATABASE_OWNER" of the destination.
					String destDbOwner = dataRepDAO.getRepositoryAttributeValue( "APPS_DATABASE_OWNER" , destRepId).getAttributeValue();
					destSchemaName = destSchemaName + "." + destDbOwner;
				}
	
			sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
			destJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(destRepId);


			// The source owner is read once for all tables, unlike the file variant, which reads
			// it only inside the family branch.
			RepositoryAttributeBean srcAppsDbownerBean = dataRepDAO.getRepositoryAttributeValue( "APPS_DATABASE_OWNER" , sourceRepId);
			String srcDbOwner = null;
			if (srcAppsDbownerBean != null) {
				srcDbOwner = srcAppsDbownerBean.getAttributeValue();
			}

        	//Create missing indexes of all unique tables on the destination
			for(EntityTableBean entityTable : uniqueEntityTables)
			{
				String sourceSchemaName = entityTable.getSchema();
				int productFamilyId = dataRepDAO.getProductFamilyId(sourceRepId);

				// Fetch the TAB_OWNER_SCHEMA attribute value as this can override behaviour in certain
				// scenarios
				RepositoryAttributeBean actualTableOwnerBean = dataRepositoryAttributesDAO.getRepositoryAttributeValue("TAB_OWNER_SCHEMA", sourceRepId);
				String actualTableOwner = null;
				if (actualTableOwnerBean!=null) {
					actualTableOwner = actualTableOwnerBean.getAttributeValue();
				}

				//These product families can have any custom table, so use the APPS_USERNAME of the repository
				if( productFamilyId == 5 || productFamilyId == 3 
						|| productFamilyId == 7 || productFamilyId == 15  ) {
					// Families 3, 5, 7 and 15 swap the schema for `APPS_USERNAME` here, and the
					// owner comes from srcDbOwner when the platform check below applies.
					sourceSchemaName = dataRepDAO.getRepositoryAttributeValue( "APPS_USERNAME" , sourceRepId).getAttributeValue();
				} else if( productFamilyId == 100 || productFamilyId < 0 ) {
					// Set the schema name of the tables to the Oracle Applications APPS or TAB_OWNER_SCHEMA
					// user account name
					if ((actualTableOwner != null) && (actualTableOwner.length() > 0)) {
						sourceSchemaName = actualTableOwner;
					} else {
						sourceSchemaName = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", sourceRepId).getAttributeValue();
					}
				}
				if(sqlServerPlatformIds.contains(new Integer(sourcePlatformId)))
					sourceSchemaName = sourceSchemaName + "." + srcDbOwner;					

				//Do this only if table exists in source and destination schemas
				if(dbUtils.doesTableExist(entityTable.getName(),sourceSchemaName,sourceJdbcTemplate) &&
					dbUtils.doesTableExist(entityTable.getName(),destSchemaName,destJdbcTemplate))			
				{
						((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, entityTable.getName());
	    				// These are the source columns; they serve both the existence comparison
	    				// and the pruning.
	    				List<ColumnBean> tableColumns = dbUtils.getColumnDetails(entityTable.getName(), sourceSchemaName,sourceJdbcTemplate);
						JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);

	    				List<IndexBean> sourceIndexes = dbUtils.getIndexDetailsForTable(sourceJdbcTemplate,sourceSchemaName,entityTable.getName());
						JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);

	    				// Destination indexes are fetched once per table, and every source index
	    				// is compared against this list.
	    				List<IndexBean> destIndexes = dbUtils.getIndexDetailsForTable(destJdbcTemplate,destSchemaName,entityTable.getName());
						JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);

						IndexBean index=null;
						Iterator<IndexBean> iterator = sourceIndexes.iterator();
						while(iterator.hasNext())
						{
							index=iterator.next();
							// The existence check runs before pruning, so it compares the source
							// index's full column list.
							if(!indexExistOnDestination(index,destIndexes,tableColumns))
							{
								List<String> validIndexColumns = getValidIndexColumns(tableColumns,index.getIndexColumns());

								index.setIndexColumns(validIndexColumns);
								if(index.getIndexColumns().size()>0)
								{
									((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, index.getIndexName());
	   								String createIndexScript = dbUtils.getCreateIndexScript(index, entityTable.getName(), destSchemaName);
	   								// This is a bitmask: compress "Y" sets 4 and partition "Y"
	   								// sets 8, so both give 12. The script is rewritten only when
	   								// at least one is "Y", and the comparison is case-sensitive,
	   								// so "y" counts as off.
	   								int final_options=0;
	   								if("Y".equals(compress))
	   								{
	   									final_options |= 4;
	   								}
	   								if("Y".equals(partition))
	   								{
	   									final_options |= 8;
	   								}
	   								if("Y".equals(compress) || "Y".equals(partition))
	   								{
	   									createIndexScript=dbUtils.getIndexPartitionCreateScript(sourceJdbcTemplate,createIndexScript ,
	   											index.getIndexName(), sourceSchemaName, 
		       									entityTable.getName(), dataTablespace, indexTablespace ,final_options);
	   								}
	   								// The script is executed on the destination with both
	   								// tablespaces, and the schema-qualified name comes from
	   								// `getCreateIndexScript`.
	   								dbUtils.executeCreateIndex(destJdbcTemplate, new StringBuffer(createIndexScript), dataTablespace,indexTablespace);
									JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
								}
							}
						}
				}	
				JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
	       		JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
			}					
		}
		catch(Exception e){
			throw new RuntimeException(e);
		} finally{
			if(sourceJdbcTemplate!=null)
				JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			if(destJdbcTemplate!=null)
				JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
		}

	}



	/**
	 * Builds a set of the table's column names and removes, through the iterator, each index
	 * column not in that set. It mutates and returns the list it was given. Matching is exact and
	 * case-sensitive, so columns {A, B} with index [A, C, B] leave [A, B], and a lowercase "a"
	 * would be dropped.
	 */
	private List<String> getValidIndexColumns(List<ColumnBean> tableColumns, List<String> indexColumns) {

		Set<String> tableColumnNames=new HashSet<String>();
		for (ColumnBean column : tableColumns)
			tableColumnNames.add(column.getColumnName());
		Iterator<String> iterator=indexColumns.iterator();
		String indexColumnName=null;
		while(iterator.hasNext())
		{
			indexColumnName = iterator.next();
			if(!tableColumnNames.contains(indexColumnName))
				iterator.remove();
		}
		return indexColumns;
	}


	/**
	 * Opens with append false, which truncates any existing file. An `IOException` is rethrown
	 * unchecked so callers need no checked handling.
	 */
	private FileWriter getFileWriter(String fileName){
		FileWriter fileWriter=null;
		try{
			fileWriter = new FileWriter(fileName,false);
			return fileWriter;
		}catch(IOException ioe){
			throw new RuntimeException(ioe);
		}

	}

	/**
	 * Returns true on the first destination index whose name matches case-insensitively. It also
	 * returns true when a source index column matches a table column that has a non-null type
	 * owner and appears, case-insensitively, in that destination index's columns. For example,
	 * source IDX1 on ADDR, where ADDR has a type owner, and destination IDX9 on addr count as
	 * existing despite the different names. Columns without a type owner never match by column,
	 * and an empty destination list yields false.
	 */
	private boolean indexExistOnDestination(IndexBean index, List<IndexBean> indexes, List<ColumnBean> tableColumns)
	{
		Iterator<IndexBean> iterator=indexes.iterator();
		IndexBean destIndex=null;
		while(iterator.hasNext())
		{
			destIndex = iterator.next();
			if(index.getIndexName().equalsIgnoreCase(destIndex.getIndexName()))
				return true;
			for(String sColumn : index.getIndexColumns())
			{
				//Test if the source column is User Defined
				for(ColumnBean sColumnBean:tableColumns)
				{
					if(sColumn.equalsIgnoreCase(sColumnBean.getColumnName()) 
						&& sColumnBean.getColumnTypeOwner()!=null)
					{	
						for(String dColumn : destIndex.getIndexColumns())
						{
							if(sColumn.equalsIgnoreCase(dColumn))
									return true;
						}
					}
				}
			}

		}
	 return false;
	}

	//
	// Get a list of the platform_id for this platform across all repositories
	//
	private List<Integer> getPlatformIdsForPlatform(String platform) {
		Object args[] = { platform };

		// The statement text is looked up by key for the home platform and bound with the platform
		// name. It returns one `Integer` per row, so when no rows match, the `contains` checks in
		// `execute` are false.
		String stmt = amJdbcTemplate.getStatement("ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT", homePlatformId);
		List<Integer> platformIds = amJdbcTemplate.queryForList(stmt, args, Integer.class);

		return platformIds;
	}


}
