/*
 * Builds archive DDL from a source repository: interim tables with their indexes, user-defined
 * types, and the entity tables listed in archive metadata. The four-argument execute runs against
 * a destination repository, creating tables that are missing there and altering existing ones
 * whose columns differ. The outputLocation variant writes comparable statements to a
 * CREATE_TABLE_<jobId>.DDL file instead, and the five-argument form runs the destination pass
 * first and the file pass second. Metadata comes from DAOs fetched from AMBeanFactory, and
 * platform-specific SQL is delegated to a DBUtilsDAO chosen by the source platform id.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CreateTableDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.NestedTableBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.StringUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class CreateTableDAOImpl implements CreateTableDAO,InformiaArchiveConstants{
	private static Log log = LogFactory.getLog(CreateTableDAOImpl.class);

	/**
	 * Defaults to 1 and is the platform id used to pick the named statement in
	 * getPlatformIdsForPlatform and the DAO beans used by the interim script builders.
	 */
	public int homePlatformId = 1;

	/**
	 * Must be injected before either execute path reaches getPlatformIdsForPlatform, which
	 * dereferences it without a null check.
	 */
	private AMJdbcTemplate amJdbcTemplate;

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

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
	 * Order of output is interim tables with their indexes for every entity, then, for each source
	 * table that exists, its not-yet-written user-defined types followed by its CREATE TABLE. The
	 * writer is opened lazily, so the file is created only when the first statement is written.
	 */
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId,
			String outputLocation) throws Exception {
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		Writer createTableWriter = null;//writer for the generated DDL file (interim and entity tables)

		try {
			// Tables are gathered across all entities, so the same table name can appear more than
			// once; duplicates are removed further down before any DDL is produced.
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();
			for(EntityBean entity: entities){
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}
			for(EntityBean entity: entities){
				Map<Integer, String> interims = new HashMap<Integer, String>();
				interims.putAll(metaDataDAO.getAllInterims(entity.getEntityId()));
				Map<Integer, String> allInterims = new HashMap<Integer, String>();
				Set<Integer> allInterimIds = interims.keySet();
				Set<String> uniqueIntrimNames = new HashSet<String>();
				Set<Integer> interimIds = new HashSet<Integer>();
				// Keeps one id per interim table name. Because the ids come from a HashMap key
				// set, which id survives for a duplicated name is not fixed; for example, with
				// {5:"X_INT", 9:"X_INT"} only one of 5 or 9 is processed.
				for(int interimId: allInterimIds){
					if(uniqueIntrimNames.add(interims.get(interimId))){
						interimIds.add(interimId);
					}
				}
				for(int interimId: interimIds){
					if(!allInterims.containsKey(interimId)){
						allInterims.put(interimId, interims.get(interimId));
						String createInterimScript = createInterimScript(entity.getEntityId(), interimId, 
								interims.get(interimId), sourceRepId, true);
						if(createTableWriter == null){
							// outputLocation is concatenated as-is, so it needs its own trailing
							// separator: "/out/" with job 42 gives "/out/CREATE_TABLE_42.DDL".
							createTableWriter = getFileWriter(outputLocation + "CREATE_TABLE_" + jobId + ".DDL");
						}
						try {
							// Every statement is followed by a line holding only "/", the
							// statement terminator that script runners such as SQL*Plus expect.
							// Flushing after each one keeps the file complete up to the last
							// statement written.
							createTableWriter.write(createInterimScript);
							createTableWriter.write("\n");
							createTableWriter.write("/");
							createTableWriter.write("\n");
							createTableWriter.flush();

							// Index statements are written after their table because they
							// reference it.
							List<String> createIntrimIndexScript = createIntrimIndexScript(entity.getEntityId(), interimId, 
									interims.get(interimId), sourceRepId, true);
							for(String scriptDDL:createIntrimIndexScript)
							{
								createTableWriter.write(scriptDDL);
								createTableWriter.write("\n");
								createTableWriter.write("/");
								createTableWriter.write("\n");
								createTableWriter.flush();
							}
						} catch (IOException ioe) {
							// The wrapped IOException is caught again by the outer catch and
							// wrapped a second time.
							throw new RuntimeException("Error writing to a file.  Details: " + ioe);
						}

					}
				}
			}
			// Only the first EntityTableBean seen for a name is kept, so its schema is the one
			// used. The loop below follows HashSet order, not metadata order.
			Set<String> uniqueTableNames = new HashSet<String>();
			Set<EntityTableBean> uniqueEntityTables = new HashSet<EntityTableBean>();
			for(EntityTableBean table: entityTables){
				if (uniqueTableNames.add(table.getName())) {
					uniqueEntityTables.add(table);
				}
			}

			// This connection to the source is used only for existence checks and column metadata,
			// and is closed after the table loop.
			JdbcTemplate sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
			int sourcePlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);
			DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);

			//list of data types, for which the DDL scripts have been generated already
			Set<String> dataTypesWrittenAlready = new HashSet<String>();

			for(EntityTableBean table: uniqueEntityTables){
				String sourceSchemaName = table.getSchema();
				String sourceDbowner = "";
				RepositoryAttributeBean sourceOwnerAttr = null; 
				// For any product family other than 1, the metadata schema is replaced by the
				// repository's APPS_USERNAME attribute.
				int productFamilyId = dataRepDAO.getProductFamilyId(sourceRepId);
				if(productFamilyId != 1){
					sourceSchemaName = 
						dataRepDAO.getRepositoryAttributeValue(
								"APPS_USERNAME",sourceRepId).getAttributeValue();
				}
				// On SQL Server sources the schema becomes "<schema>.<owner>": "APPS" with owner
				// "OWN" gives "APPS.OWN", and a missing owner attribute leaves "APPS.".
				List<Integer> sqlServerPlatformIds = getPlatformIdsForPlatform("MICROSOFT_SQL_SERVER");
				if (sqlServerPlatformIds.contains(new Integer(sourcePlatformId))) {
					sourceOwnerAttr =
						dataRepDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER",sourceRepId);
					if(sourceOwnerAttr != null){
						sourceDbowner = sourceOwnerAttr.getAttributeValue();	
					}
					sourceSchemaName = sourceSchemaName + "." + sourceDbowner;

				}
				// Tables absent from the source are skipped silently, with no DDL and no log
				// entry.
				if(dbUtils.doesTableExist(table.getName(), sourceSchemaName, sourceJdbcTemplate, true)){

					((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, table.getName());

					List<ColumnBean> columns = dbUtils.getColumnDetails(table.getName(), sourceSchemaName, sourceJdbcTemplate);

					// Maps each user-defined type name to its owner, as read by
					// getUserDefinedDataTypesNotCreatedYet below.
					HashMap<String,String> userDefinedDataTypes = dbUtils.getColumnTypeOwnersMap(columns, sourceJdbcTemplate);
					if (userDefinedDataTypes.size() > 0) {
						if(createTableWriter == null){
							createTableWriter = getFileWriter(outputLocation + "CREATE_TABLE_" + jobId + ".DDL");
						}
						// dataTypesWrittenAlready spans all tables, so a type shared by several
						// tables is emitted once, before the first table that uses it.
						Map<String, String> dataTypesToBeCreated = 
							getUserDefinedDataTypesNotCreatedYet(dataTypesWrittenAlready, userDefinedDataTypes);
						if(dataTypesToBeCreated.size() > 0){
							ArrayList<String> dataTypesDDLScripts = 
								dbUtils.getUserDefinedDataType(new HashMap<String, String>(dataTypesToBeCreated), sourceSchemaName, sourceJdbcTemplate);
							for (String script: dataTypesDDLScripts) {
								createTableWriter.write(script);
								createTableWriter.write("\n");
								createTableWriter.write("/");
								createTableWriter.write("\n");
								createTableWriter.flush();
							}
						}
					}

					for(Iterator<ColumnBean> iterator = columns.iterator(); iterator.hasNext();) {
						ColumnBean column = iterator.next();
						if (column.getColumnTypeOwner() != null) {
							//as we are not prefixing source schema to custom datatypes add code to remove the setting if set by dbUtils.getColumnTypeOwnersMap method
							column.setColumnTypeOwner(null);
						}	
					}

					log.debug(" in CreateTableDAOImple before calling dbUtils.getCreateTableScript tableName = " + table.getName());
					
					// This call appends VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID to columns when
					// they are absent, so the list is changed here.
					String createTableScript= getCreateTableScript(sourcePlatformId, table.getName(), columns);
					// Puts each column on its own line. It also splits commas inside type
					// specifications, so NUMBER(10,2) becomes "NUMBER(10,\n2)".
					createTableScript = createTableScript.replaceAll(",",",\n");
					
					// The writer can still be null here when no interim table or user-defined type
					// was written earlier.
					if(createTableWriter == null){
						createTableWriter = getFileWriter(outputLocation + "CREATE_TABLE_" + jobId + ".DDL");
					}
					createTableWriter.write(createTableScript);
					createTableWriter.write("\n");
					createTableWriter.write("/");
					createTableWriter.write("\n");
					createTableWriter.flush();


				}

			}
			JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
		} catch (Exception e) {
			// Every exception, RuntimeExceptions included, leaves this method wrapped in a new
			// RuntimeException.
			throw new RuntimeException(e);
		}
		finally{
			//close the File Writer
			if(createTableWriter != null){
				try {
					createTableWriter.flush();
					createTableWriter.close();
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}
		}
	}

	/**
	 * The destination pass runs first. If it throws, the file pass never runs.
	 */
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, int destRepId, String outputLocation) 
	throws Exception{
		execute(jobId, jobStepId, sourceRepId, destRepId);
		execute(jobId, jobStepId, sourceRepId, outputLocation);
	}

	/**
	 * Creates missing interim and entity tables directly in the destination schema. For entity
	 * tables that already exist there, it applies ALTER statements for the column differences.
	 */
	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, int destRepId) 
	throws Exception{
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO metaDataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		int sourcePlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destJdbcTemplate = null;
		// Selected by the source platform id, yet used for statements on both the source and the
		// destination connection.
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);  


		try {
			int pfvId = dataRepDAO.getProductFamilyVersionId(sourceRepId);
			List<EntityBean> entities = metaDataDAO.getAllEntities(pfvId);
			List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();
			for(EntityBean entity: entities){
				entityTables.addAll(metaDataDAO.getEntityTables(entity.getEntityId()));
			}

			Set<String> uniqueTableNames = new HashSet<String>();
			Set<EntityTableBean> uniqueEntityTables = new HashSet<EntityTableBean>();
			// Keeps the first bean per table name, as the file variant does.
			for(EntityTableBean table: entityTables)
				if(uniqueTableNames.add(table.getName()))
					uniqueEntityTables.add(table);

			// DATA_TABLESPACE, INDEX_TABLESPACE and APPS_USERNAME are dereferenced without null
			// checks, so the destination must define them. APPS_DATABASE_OWNER is optional.
			RepositoryAttributeBean destDataTablespaceAttr =
				dataRepDAO.getRepositoryAttributeValue("DATA_TABLESPACE",destRepId);
			RepositoryAttributeBean destIndexTablespaceAttr =
				dataRepDAO.getRepositoryAttributeValue("INDEX_TABLESPACE",destRepId);
			RepositoryAttributeBean destSchemaAttr =
				dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME",destRepId);
			String destDataTablespace = destDataTablespaceAttr.getAttributeValue();
			RepositoryAttributeBean destAppsOwnerBean =
				dataRepDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER",destRepId);
			String destDbowner = destAppsOwnerBean != null ? destAppsOwnerBean.getAttributeValue():null; 
			String destIndexTablespace = destIndexTablespaceAttr.getAttributeValue();
			String destSchemaName = destSchemaAttr.getAttributeValue();
			List<Integer> sqlServerPlatformIds = getPlatformIdsForPlatform("MICROSOFT_SQL_SERVER");
			// The source platform decides the destination name format: "ARCH" with owner "OWN"
			// gives "ARCH.OWN", and no owner gives "ARCH.".
			if (sqlServerPlatformIds.contains(new Integer(sourcePlatformId))) {
				destSchemaName = destSchemaName + "." + (destDbowner != null ? destDbowner : "");
			}
			// These three source attributes must exist. Each is later compared with exactly "Y",
			// so any other value, including "y", counts as off.
			RepositoryAttributeBean srcCompressAttr =
				dataRepDAO.getRepositoryAttributeValue("MAINTAIN_SOURCE_COMPRESSION_ON_TARGET",sourceRepId);
			String compress = srcCompressAttr.getAttributeValue();
			RepositoryAttributeBean srcPartitionAttr =
				dataRepDAO.getRepositoryAttributeValue("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET",sourceRepId);
			String partition = srcPartitionAttr.getAttributeValue();
			RepositoryAttributeBean srcNoLoggingAttr =
				dataRepDAO.getRepositoryAttributeValue("NO_LOGGING_MODE",sourceRepId);
			String nologging = srcNoLoggingAttr.getAttributeValue();

			sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
			destJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(destRepId);
			RepositoryAttributeBean srcAppsOwnerBean =
				dataRepDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER",sourceRepId);
			String sourceDbOwner = srcAppsOwnerBean != null ? srcAppsOwnerBean.getAttributeValue():null;

			// Interim tables are created only when missing from the destination. Existing ones are
			// left as they are, with no column comparison.
			for(EntityBean entity: entities){
				Map<Integer, String> interims = new HashMap<Integer, String>();
				interims.putAll(metaDataDAO.getAllInterims(entity.getEntityId()));
				Map<Integer, String> allInterims = new HashMap<Integer, String>();
				Set<Integer> allInterimIds = interims.keySet();
				Set<String> uniqueIntrimNames = new HashSet<String>();
				Set<Integer> interimIds = new HashSet<Integer>();
				for(int interimId: allInterimIds){
					if(uniqueIntrimNames.add(interims.get(interimId))){
						interimIds.add(interimId);
					}
				}
				StringBuffer createInterimScript = null;
				for(int interimId: interimIds){
					if(!allInterims.containsKey(interimId)){
						allInterims.put(interimId, interims.get(interimId));
						createInterimScript = new StringBuffer(createInterimScript(entity.getEntityId(), interimId, 
								interims.get(interimId), sourceRepId, true));
						if(!dbUtilsDAO.doesTableExist(interims.get(interimId), destSchemaName, destJdbcTemplate)){
							// With NO_LOGGING_MODE set to "Y" the overload taking an extra 0
							// argument is used; otherwise the four-argument form runs.
							if("Y".equals(nologging))
								dbUtilsDAO.executeCreateTable(destJdbcTemplate, createInterimScript, destDataTablespace, destIndexTablespace,0);
							else
								dbUtilsDAO.executeCreateTable(destJdbcTemplate, createInterimScript, destDataTablespace, destIndexTablespace);
							// Indexes are created only together with a newly created interim
							// table.
							List<String> createIntrimIndexScript = createIntrimIndexScript(entity.getEntityId(), interimId, interims.get(interimId), sourceRepId, true);
							for(String script: createIntrimIndexScript){
								dbUtilsDAO.executeCreateIndex(destJdbcTemplate, new StringBuffer(script), destDataTablespace, destIndexTablespace);
							}
						}
					}
				}
			}
			
			// final_options and isTableNested are reset for every table that gets created.
			int final_options = 0;
			boolean isTableNested = false;
			List<ColumnBean> sourceColumns;
			List<ColumnBean> destinationCoumns;
			
			List<NestedTableBean> lstNestedTableBean = new ArrayList<NestedTableBean>();
			for(EntityTableBean table: uniqueEntityTables){
				List<ColumnBean> columns = null;
				String sourceSchemaName = table.getSchema();
				int productFamilyId = dataRepDAO.getProductFamilyId(sourceRepId);
				if(productFamilyId != 1){
					RepositoryAttributeBean srcSchemaAttr =
						dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME",sourceRepId);
					// Unlike the file variant, a missing APPS_USERNAME attribute here yields a
					// null schema instead of an exception.
					sourceSchemaName = srcSchemaAttr!=null ?srcSchemaAttr.getAttributeValue():null;
				}
				if (sqlServerPlatformIds.contains(new Integer(sourcePlatformId))) {
					sourceSchemaName = sourceSchemaName + "." + sourceDbOwner;
				}
				if(dbUtilsDAO.doesTableExist(table.getName(), sourceSchemaName, sourceJdbcTemplate, true)){

					((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, table.getName());
					// Missing tables in the destination are created from the source definition.
					// Tables that already exist go to the column-difference branch.
					if(!dbUtilsDAO.doesTableExist(table.getName(), destSchemaName, destJdbcTemplate)){
						//handling nested column types
						columns = dbUtilsDAO.getColumnDetails(table.getName(), sourceSchemaName, sourceJdbcTemplate);					
						lstNestedTableBean = dbUtilsDAO.getNestedTables(sourceJdbcTemplate, columns);
						//First of all need to check and compile the nested tables
						dbUtilsDAO.compileNestedTableTypes(sourceJdbcTemplate, destJdbcTemplate, lstNestedTableBean);

						// Columns whose type name equals a nested table type are left out of the
						// user-defined type lookup because those types were compiled just above.
						// For example, a column of type "ITEM_TAB" is skipped when "ITEM_TAB" is
						// in lstNestedTableBean.
						List<ColumnBean> sourceColumnListForUDT = new ArrayList<ColumnBean>();
						for (ColumnBean columnBean : columns) {
							boolean isNestedType = false;
							for (NestedTableBean ntb : lstNestedTableBean) {
								if(columnBean.getColumnType().equals(ntb.getTableTypeName())){
									isNestedType = true;
									break;
								}
							}
							if(!isNestedType){
								sourceColumnListForUDT.add(columnBean);
							}
						}
												
						HashMap<String, String> userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumnListForUDT,sourceJdbcTemplate);						
						//compile the custom types in the destination schema
						dbUtilsDAO.compileUserDefinedDataType(userDefinedDataTypes, sourceSchemaName, sourceJdbcTemplate, destSchemaName, destJdbcTemplate);
						
						for (Iterator<ColumnBean> iterator = columns.iterator(); iterator.hasNext();) {
							ColumnBean column = iterator.next();
							if (column.getColumnTypeOwner() != null) {
								//as we are not prefixing source schema to custom datatypes add code to remove the setting if set by dbUtils.getColumnTypeOwnersMap method
								column.setColumnTypeOwner(null);
							}	
						}
						
						//prefix the type owner to custom types only when source and dest jdbc templates are the same
						if(JdbcTemplateFactory.areJdbcTemplateSame(sourceJdbcTemplate, destJdbcTemplate))
						{
							// Replaces columns with the returned list, so later calls see the
							// prefixed type names.
							columns = dbUtilsDAO.prefixSourceSchemaNameToCustomType(columns, userDefinedDataTypes);
						}
						
						log.debug(" in CreateTableDAOImple before calling dbUtilsDAO.getCreateTableScript tableName = " + table.getName());
						dbUtilsDAO.getCreateTableScript(table.getName(), destSchemaName, columns);

						final_options = 0;
						isTableNested = false;
						// Worked values after the OR with 2 below: compress alone gives 4|2 = 6,
						// partition alone 8|2 = 10, both 4|8|2 = 14, and nesting alone 6|2 = 6.
						if("Y".equals(compress))
							final_options = final_options|4;
						if("Y".equals(partition))
							final_options = final_options|8;

						//handling nesting of inner tables, need to get all nested tables in a 
						//hierarchy
						isTableNested = dbUtilsDAO.isTableNested(sourceJdbcTemplate, columns);
						if(isTableNested)
							final_options = final_options|6;


						final_options = final_options|2;
						
						// With no flag set and no nesting, the simpler overload gets only the
						// destination connection and option value 2. Any flag or nesting sends the
						// source connection, the source schema and the combined options instead.
						if(!"Y".equals(compress) && !"Y".equals(partition) && !isTableNested)
							dbUtilsDAO.createTable(destJdbcTemplate, table.getName(), destSchemaName, columns, destDataTablespace, destIndexTablespace, 2);
						else
							dbUtilsDAO.createTable(sourceJdbcTemplate, destJdbcTemplate, sourceSchemaName, table.getName(), destSchemaName, columns, destDataTablespace, destIndexTablespace, final_options);
					} else if (dbUtilsDAO.doesTableExist(table.getName(), destSchemaName, destJdbcTemplate)){
						sourceColumns = dbUtilsDAO.getColumnDetails(table.getName(), sourceSchemaName, sourceJdbcTemplate);
						destinationCoumns = dbUtilsDAO.getColumnDetails(table.getName(), destSchemaName, destJdbcTemplate);

						// Maps each differing source column to a change code. Only "A" and "M" get
						// a script below.
						Map<ColumnBean,String> columnsDifference = dbUtilsDAO.getColumnDifferences(sourceColumns, destinationCoumns);
						if(columnsDifference.size()>0){
							HashMap<String, String> userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumns,sourceJdbcTemplate);	
							//compile the custom types in the destination schema
							dbUtilsDAO.compileUserDefinedDataType(userDefinedDataTypes, sourceSchemaName, sourceJdbcTemplate, destSchemaName, destJdbcTemplate);
							boolean prefixTypeOwnerName = false;
							if(JdbcTemplateFactory.areJdbcTemplateSame(sourceJdbcTemplate, destJdbcTemplate))
							{
								prefixTypeOwnerName = true;
							}
							
							// Custom-typed columns get the destination schema as owner. On a
							// shared connection the type name is also prefixed with its source
							// owner, matched case-insensitively, so "ADDR_T" owned by "SRC"
							// becomes "SRC.ADDR_T".
							for (Iterator<ColumnBean> iterator = columnsDifference.keySet().iterator(); iterator.hasNext();) {
								ColumnBean column = iterator.next();
								//custom types are owned by the destination schema
								if (column.getColumnTypeOwner() != null) {
									column.setColumnTypeOwner(destSchemaName);
									if(prefixTypeOwnerName)
									{
										for (String typeName : userDefinedDataTypes.keySet()) {
											if(column.getColumnType().equalsIgnoreCase(typeName))
												column.setColumnType(userDefinedDataTypes.get(typeName)+"."+column.getColumnType());
										}
									}
								}
							}
							
							// Each difference is applied as its own ALTER statement, in the map's
							// iteration order.
							for(Iterator<ColumnBean> iterator = columnsDifference.keySet().iterator(); iterator.hasNext();){
								ColumnBean column = iterator.next();
								String alterTableScript = null;
								String changeType = columnsDifference.get(column);
								if(changeType.equals("A")){
									alterTableScript = dbUtilsDAO.getAlterTableScript(table.getName(), destSchemaName, column, true);
								} else if (changeType.equals("M")) {
									// A modification also receives the current destination
									// columns, while an addition passes only the column and true.
									alterTableScript = dbUtilsDAO.getAlterTableScript(table.getName(), destSchemaName, column, false, destinationCoumns);
								}

								dbUtilsDAO.executeAlterTable(destJdbcTemplate,new StringBuffer(alterTableScript));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally{
			// The null checks cover failures that happen before either connection is opened. The
			// destination is closed before the source.
			if(destJdbcTemplate != null)
				JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
			if(sourceJdbcTemplate != null)
				JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
		}
	}

	/**
	 * Opens in overwrite mode, so an existing file for the same job id is replaced. FileWriter
	 * uses the platform default charset, and an IOException is rethrown unchecked.
	 */
	private FileWriter getFileWriter(String fileName){
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(fileName, false);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return fileWriter;
	}

	/**
	 * Runs the named statement for homePlatformId with the platform name bound as its one
	 * argument, and returns the matching ids as Integers for the callers' contains checks.
	 */
	private List<Integer> getPlatformIdsForPlatform(String platform) {
		Object[] args = new Object[]{
				platform
		};
		String stmt = amJdbcTemplate.getStatement("ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT", homePlatformId);
		List<Integer> platformIds = amJdbcTemplate.queryForList(stmt, args, Integer.class);
		return platformIds;
	}

	/**
	 * Changes dataTypesWrittenAlready: Set.add returns true only on first sight. With {"A"}
	 * already written and new types {A:X, B:Y}, the result is {B:Y} and the set becomes {"A","B"}.
	 */
	private Map<String, String> getUserDefinedDataTypesNotCreatedYet(Set<String> dataTypesWrittenAlready,
			Map<String, String> newDataTypes){
		Map<String, String> dataTypesToBeCreated = new HashMap<String, String>();
		for(String dataType: newDataTypes.keySet()){
			if(dataTypesWrittenAlready.add(dataType)){
				String dataTypeOwner = newDataTypes.get(dataType);
				dataTypesToBeCreated.put(dataType, dataTypeOwner);
			}
		}
		return dataTypesToBeCreated;
	}

	/**
	 * Builds the interim CREATE TABLE. Default columns come first, then interim columns, and
	 * always a trailing NOT NULL INTEGER "VALLAZA_JOB_ID". Any failure reading APPS_LOGIN is
	 * rethrown as a RuntimeException, stopping the script.
	 */
	private String createInterimScript(int entityId, int interimId, String interimTableName, int sourceRepId, boolean forHistory){
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				getHomePlatformId());
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",
				getHomePlatformId());
		String mfGroupName = "";
		try {
			// A missing APPS_LOGIN attribute causes a NullPointerException here, which is caught
			// and rethrown as the RuntimeException below.
			mfGroupName = dataRepositoryDAO.getRepositoryAttributeValue("APPS_LOGIN",sourceRepId).getAttributeValue();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving application login name. Details:" + e);
		}
		List<InterimDefaultColumnBean> interimDefaultColumns = 
			archiveMetadataDAO.getDefaultColumns(entityId, interimId);

		List<InterimColumnBean> interimColumns =
			archiveMetadataDAO.getInterimColumns(interimId);




		StringBuffer createStatement = new StringBuffer();
		createStatement.append("CREATE TABLE ");
		createStatement.append(StringUtil.surroundWithQuotes(interimTableName).toUpperCase());
		createStatement.append("(");
		boolean defaultColumnsExist = false;
		// The first default column is written without a separator and every later one is preceded
		// by ",\n". Names are quoted, then upper-cased.
		if(interimDefaultColumns != null && interimDefaultColumns.size() > 0){
			int i = 0;

			InterimDefaultColumnBean interimDefaultColumnBean = 
				interimDefaultColumns.get(i);
			createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()).toUpperCase());
			createStatement.append(" ");
			createStatement.append(interimDefaultColumnBean.getColumnType());
			for(i=1; i<interimDefaultColumns.size(); i++){
				createStatement.append(",\n");
				interimDefaultColumnBean = interimDefaultColumns.get(i);
				createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()).toUpperCase());
				createStatement.append(" ");
				createStatement.append(interimDefaultColumnBean.getColumnType());
			}
			defaultColumnsExist = true;
		}
		if(interimColumns != null && interimColumns.size() > 0){
			// The comma joining the default and interim column groups carries no newline. Defaults
			// D1, D2 and interim I1 give "D1 T,\nD2 T,I1 T".
			if(defaultColumnsExist)
				createStatement.append(",");
			boolean addComma = false;
			for(InterimColumnBean interimColumnBean: interimColumns){
				if(addComma)
					createStatement.append(",\n");
				createStatement.append(StringUtil.surroundWithQuotes(interimColumnBean.getColumnName()).toUpperCase());
				createStatement.append(" ");
				createStatement.append(interimColumnBean.getColumnType());
				addComma = true;
			}
		}
		// The job-id column is always last and always preceded by ",\n".
		createStatement.append(",\n");
		createStatement.append(StringUtil.surroundWithQuotes("VALLAZA_JOB_ID"));
		createStatement.append(" INTEGER NOT NULL ");
		createStatement.append(") \n ");
		return createStatement.toString();
	}

	private List<String> createIntrimIndexScript(int entityId, int interimId, 
			String interimTableName, int sourceRepId, boolean forHistory){
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				getHomePlatformId());
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",
				getHomePlatformId());
		StringBuffer createStatement = new StringBuffer();
		List<String> lstCreateStatement= new ArrayList<String>();

		// Index DDL comes from stored metadata. Null and blank entries are skipped and produce no
		// output.
		List<String> createInterimIndexStatements = archiveMetadataDAO.getCreateInterimIndexStatements(interimId);
		for(String createInterimIndexStatement: createInterimIndexStatements){
			if(createInterimIndexStatement!= null && !"".equals(createInterimIndexStatement.trim())){
				createStatement = new StringBuffer();
				createStatement.append(createInterimIndexStatement);
				// The PCTFREE search is case-insensitive through an upper-cased copy, and
				// everything from PCTFREE to the end is dropped. "CREATE INDEX I ON T (A) PCTFREE
				// 10 TABLESPACE X" becomes "CREATE INDEX I ON T (A) ".
				if(createStatement.toString().toUpperCase().contains("PCTFREE"))
					createStatement.replace(createStatement.toString().toUpperCase().indexOf("PCTFREE"),
							createStatement.length(), "");
				// The statement must contain a closing parenthesis. lastIndexOf returns -1 without
				// one, and replace(-1, -1, …) then throws StringIndexOutOfBoundsException. The
				// job-id column is inserted just before the last ")", so "CREATE INDEX I ON T (A,
				// B)" becomes "CREATE INDEX I ON T (A, B, VALLAZA_JOB_ID)".
				int start = createStatement.lastIndexOf(")");
				createStatement.replace(start, start, ", VALLAZA_JOB_ID");
				createStatement.append(" \n");
				// Only " BITMAP " with spaces on both sides is replaced, so "CREATE BITMAP INDEX"
				// becomes "CREATE INDEX".
				lstCreateStatement.add(createStatement.toString().replaceAll(" BITMAP "," "));
			}
		}
		return lstCreateStatement;	
	}
	
	/**
	 * This changes the caller's list. When no column is named VALLAZA_JOB_ID
	 * (case-insensitive), it appends NOT NULL INTEGER columns VALLAZA_JOB_ID and
	 * APP_ENTITY_TABLE_ID. If VALLAZA_JOB_ID already exists, APP_ENTITY_TABLE_ID is not added
	 * either.
	 */
	public String getCreateTableScript(int srcPlatformId, String tableName, List<ColumnBean> columns){
		// The check ignores case, so an existing "vallaza_job_id" column also suppresses both
		// appended columns.
		boolean addVallazaJobId = true;
		for (ColumnBean column : columns) {
			if("VALLAZA_JOB_ID".equalsIgnoreCase(column.getColumnName())){
				addVallazaJobId = false;
				break;
			}
		}
		if(addVallazaJobId){
			ColumnBean column = new ColumnBean();
			column.setColumnName("VALLAZA_JOB_ID");
			column.setColumnType("INTEGER");
			column.setNullable(false);
			columns.add(column);	
			column = new ColumnBean();
			column.setColumnName("APP_ENTITY_TABLE_ID");
			column.setColumnType("INTEGER");
			column.setNullable(false);
			columns.add(column);
		}
		
		// The DAO is chosen by the given platform id, and the schema argument is null, which asks
		// DBUtilsDAO for DDL without a schema qualifier on the table name.
		DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",srcPlatformId);
		
		String createTableScript= dbUtils.getCreateTableScript(tableName, 
				null, 
				columns);
		return createTableScript;
	}

}
