/*
 * Prepares destination tables before an archive or restore job moves data into them. createTable
 * first checks that the configured directories exist and are writable. It then picks the target
 * repository, schema and tablespaces, reads the source columns and compares them with any existing
 * destination table. It collects CREATE or ALTER work in a map and runs that work only where the
 * entity step allows DDL. createInterimTable does the same for an interim table read from the
 * staging schema. Both methods borrow JDBC templates and close them in a finally block, and both
 * skip all database work when no target repository is resolved.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ValidateDestinationDAO;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.NestedTableBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Gets its connection, logging and platform helpers (getJdbcTemplateForApps,
 * getJdbcTemplateForStaging, closeJdbcTemplate, logTableWorking, log, getHomePlatformId) from
 * BuildStagingDAOImpl, since none of them is defined here.
 */
public class ValidateDestinationDAOImpl extends BuildStagingDAOImpl
		implements ValidateDestinationDAO, InformiaArchiveConstants {

	/**
	 * Runs in a fixed order: subset flag, then schema choice, then directory checks, then target
	 * resolution, then column comparison, then statement building, then guarded execution, then
	 * index dropping. Any thrown exception stops the work, and the templates are still closed. The
	 * restore processes (TXN_RESTORE, JOB_RESTORE) differ from archiving at almost every step:
	 * they take columns from the source apps schema, skip type and partition work, never allow DDL
	 * and never drop indexes.
	 */
	@Override
	public void createTable(int jobId, int jobStepId, EntityTableBean entityTableBean, DefinitionBean definitionBean)
			throws Exception {
		// When true, the rowid and lob id columns stay in the source column list, and the two
		// tracking columns are neither added to new tables nor altered into existing ones.
		boolean isSubsetMode = false;
	
		// Read once here because it is used twice: for the source schema choice below and for the
		// restore destination schema later.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		// equalsIgnoreCase returns false for a null argument, so an unset property means normal
		// (non-subset) mode.
		if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode"))){
			
			isSubsetMode = true;
			
		}
		
		// This name is used for logging, for the destination table name and, outside staging, for
		// the source lookup; with staging the source name is resolved separately.
		String entityTableName = entityTableBean.getName();
		
		logTableWorking(jobStepId, entityTableName);

		// the table to be created could be App from which table came or schema to which data was restored

		String schemaName = entityTableBean.getSchema();

		// Fallback schema used whenever the entity table's own schema is not kept by the test
		// below.
		String sourceAppsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		// Stays empty for restore processes, so the schema prefixing step during CREATE is skipped
		// for them.
		HashMap<String, String> userDefinedDataTypes = new HashMap<String, String>();

		// Starts empty so that, in restore processes where nested types are never looked up, the
		// nested-table option check during CREATE sees size 0.
		List<NestedTableBean> lstNestedTableBean = new ArrayList<NestedTableBean>();

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				getHomePlatformId());
		// The product family of the entity, which useMetaSchema uses with the USE_META_SCHEMA
		// attribute.
		int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityTableBean.getEntityId());

		// The entity table's own schema is kept only when it is neither of the two names listed
		// here and the metadata says to use the meta schema. Example: schema "HR" with
		// useMetaSchema true stays "HR"; schema "SYSADM" becomes the source apps username whatever
		// useMetaSchema returns.
		if (!"SYSADM".equalsIgnoreCase(schemaName) && (!"SIEBEL".equalsIgnoreCase(schemaName))
						&&
				archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
			
			
			//schemaName is as is
		} else {
			schemaName = sourceAppsSchemaName;
		}
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());

		// The destination platform name decides below whether the destination is a directory
		// (optionally with seamless access) or a database.
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());

		// set the destination rep id
		// this can be the destination rep Id, or some other specified rep id.
		int targetRepId = -1;

		int targetPlatformId = -1;

		String dataTablespace = null;

		String indexTablespace = null;

		String destinationSchemaName = null;




		// Six optional path attributes, three from the source and three from the destination. Each
		// one is checked only when it is non-null and not blank after trimming.
		String s_src_stg_loc = definitionBean.getSourceRepositoryAttribute("SBL_FROM").getAttributeValue();
		String s_trgt_loc = definitionBean.getSourceRepositoryAttribute("SBL_TO").getAttributeValue();
		String s_stg_script_loc = definitionBean.getSourceRepositoryAttribute("SBL_SERVER").getAttributeValue();

		String t_src_stg_loc = definitionBean.getDestinationRepositoryAttribute("SBL_FROM").getAttributeValue();
		String t_trgt_loc = definitionBean.getDestinationRepositoryAttribute("SBL_TO").getAttributeValue();
		String t_stg_script_loc = definitionBean.getDestinationRepositoryAttribute("SBL_SERVER").getAttributeValue();

		// [START] validation of access/permission on the configured directories
		if (s_src_stg_loc != null && !s_src_stg_loc.trim().equals("")) {
			// The path must be an existing directory and writable by this process. The first
			// failing check throws with the path in the message, so later paths are not checked.
			File file_src_stg_loc = new File(s_src_stg_loc);
			if (!file_src_stg_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + s_src_stg_loc + ".  Check the source connection attributes.");
			}
			if (!file_src_stg_loc.canWrite()) {
				throw new Exception("There are no write permissions on  " + s_src_stg_loc
						+ ".  Check the source connection attributes.");
			}
		}

		if (s_trgt_loc != null && !s_trgt_loc.trim().equals("")) {
			File file_trgt_loc = new File(s_trgt_loc);
			if (!file_trgt_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + s_trgt_loc + ".  Check the source connection attributes.");
			}
			if (!file_trgt_loc.canWrite()) {
				throw new Exception(
						"There are no write permissions on  " + s_trgt_loc + ".  Check the source connection attributes.");
			}
		}

		if (s_stg_script_loc != null && !s_stg_script_loc.trim().equals("")) {
			File file_stg_script_loc = new File(s_stg_script_loc);
			if (!file_stg_script_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + s_stg_script_loc + ".  Check the source connection attributes.");
			}
			if (!file_stg_script_loc.canWrite()) {
				throw new Exception("There are no write permissions on  " + s_stg_script_loc
						+ ".  Check the source connection attributes.");
			}
		}

		// The destination-side paths follow the same rule but name the target connection
		// attributes in their messages.
		if (t_trgt_loc != null && !t_trgt_loc.trim().equals("")) {
			File file_trgt_loc = new File(t_trgt_loc);
			if (!file_trgt_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + t_trgt_loc + ".  Check the target connection attributes.");
			}
			if (!file_trgt_loc.canWrite()) {
				throw new Exception(
						"There are no write permissions on  " + t_trgt_loc + ".  Check the target connection attributes.");
			}
		}

		if (t_src_stg_loc != null && !t_src_stg_loc.trim().equals("")) {
			File file_src_stg_loc = new File(t_src_stg_loc);
			if (!file_src_stg_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + t_src_stg_loc + ".  Check the target connection attributes.");
			}
			if (!file_src_stg_loc.canWrite()) {
				throw new Exception(
						"There are no write permissions on  " + t_src_stg_loc + ".  Check the target connection attributes.");
			}
		}

		if (t_stg_script_loc != null && !t_stg_script_loc.trim().equals("")) {
			File file_stg_script_loc = new File(t_stg_script_loc);
			if (!file_stg_script_loc.isDirectory()) {
				throw new Exception(
						"An invalid directory was specified for " + t_stg_script_loc + ".  Check the target connection attributes.");
			}
			if (!file_stg_script_loc.canWrite()) {
				throw new Exception("There are no write permissions on  " + t_stg_script_loc
						+ ".  Check the target connection attributes.");
			}
		}

		// [END] validation of access/permission on the configured directories

		if ("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
				|| "FAS".equalsIgnoreCase(platformBean.getPlatformName())) {

			// this can be because
			// 1. we are archiving data to a directory, or
			// 2. there is seamless access required

			// check if there is a destination rep directory
			// if yes , its archiving data to a file
			String directory = definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();

			// Read for both platform names, but the check below requires it only for FAS and not
			// for LEGACY_FAS.
			String sctDirectory = definitionBean.getDestinationRepositoryAttribute("SSA_SCT_DIRECTORY").getAttributeValue();

			System.err.println("Check access to " + directory);

			// A missing directory is reported as a NullPointerException with a message; a
			// directory that is present but not valid or not writable throws a plain Exception.
			if (directory == null) {
				throw new NullPointerException("Define an output directory.");
			}

			File file = new File(directory);

			if (!file.isDirectory()) {
				throw new Exception("The following directory is  not valid: " + directory);
			}

			if (!file.canWrite()) {
				throw new Exception("There are no write permissions on the following directory: " + directory);
			}
			// Only the FAS platform also needs a valid, writable SSA_SCT_DIRECTORY; for LEGACY_FAS
			// this value may stay null.
			if("FAS".equalsIgnoreCase(platformBean.getPlatformName())) {
				if (sctDirectory == null) {
					throw new Exception("Define the SSA_SCT_DIRECTORY location.");
				}
				File sctFile = new File(sctDirectory);
				if(!sctFile.isDirectory()) {
					throw new Exception("The following directory is not valid: "+sctDirectory);
				}
				if(!sctFile.canWrite()) {
					throw new Exception("There are no write permissions on the following directory: "+sctDirectory);
				}
			}
			System.err.println("No issues on directory " + directory);
			System.err.println("No issues on sct directory " + sctDirectory);
			
			

			// here, having reached here means that its all good
			if ("Y".equals(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue())) {
				// we need to find out the platform of the seamless archive.

				targetRepId = Integer.parseInt(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID")
						.getAttributeValue());

				// The seamless-access repository id is parsed from a string attribute, so a
				// non-numeric value throws NumberFormatException here. Its platform id then
				// selects the DBUtilsDAO dialect used for the destination.
				targetPlatformId = repDAO.getPlatformIdOfRepository(targetRepId);

				// Tablespaces and the destination schema come from the seamless-access repository,
				// not from the definition's destination attributes.
				dataTablespace = repDAO.getRepositoryAttributeValue("DATA_TABLESPACE", targetRepId).getAttributeValue();
				indexTablespace = repDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", targetRepId).getAttributeValue();
				destinationSchemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME", targetRepId).getAttributeValue();
			}

		} else {
			// normal archiving to database
			targetRepId = definitionBean.getDestinationRepositoryId();

			// For a database destination, every target value comes straight from the definition's
			// destination repository and its attributes.
			targetPlatformId = definitionBean.getDestinationPlatformId();
			dataTablespace = definitionBean.getDestinationRepositoryAttribute("DATA_TABLESPACE").getAttributeValue();
			indexTablespace = definitionBean.getDestinationRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue();
			destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		}

		String processName = null;

		// what schema to use to query for information i.e. apps/staging
		String tableSchemaName = null;
		// tableSchemaName and tableName say where the source column metadata is read from: the
		// staging schema with a staged table name, or an apps schema with the entity table name.
		String tableName = null;

		// sourceJdbcTemplate points at staging or at the source apps schema.
		// sourceJdbcTemplateForApps is set only when staging is used; it lets type owners be
		// looked up in the apps schema.
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate sourceJdbcTemplateForApps = null;

		ArchiveDefnDAO archiveDefnDAO = null;

		JdbcTemplate destinationJdbcTemplate = null;
		String useStaging = null;

		List<ColumnBean> sourceColumnList = null;

		List<ColumnBean> applColumns = null;

		// All database work runs only when a target repository was resolved.
		if (targetRepId > -1) {
			// dbUtilsDAO uses the destination platform's dialect for existence checks, DDL and
			// index work. srcDbUtilsDAO is used only to read the source column details.
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", targetPlatformId);
			DBUtilsDAO srcDbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());

			archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());

			// The process name decides between restore and archive behaviour in every branch
			// below.
			processName = archiveDefnDAO.getProcessName(definitionBean.getId());

			// The finally block closes the templates even when validation or DDL throws.
			try {
				destinationJdbcTemplate = getJdbcTemplateForApps(targetRepId, jobId);

				useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();

				if ("Y".equals(useStaging)) {
					// With staging, the columns are read from the staging schema under a table
					// name resolved per job and process, not from the entity table name.
					sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);

					tableSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

					// resolve the staging table name for this entity table and job
					tableName = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(), jobId, processName);

					// Kept only for the type-owner lookup, because the types belong to the apps
					// schema rather than to staging.
					sourceJdbcTemplateForApps = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);

				} else {
					// For restores, columns are read from the source apps schema; otherwise they
					// are read from the schema chosen at the top of the method.
					sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
					// unless the following cases , then the schema is the one we archived from
					if (("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName))) {
						// its the source apps that we should be using
						tableSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")
								.getAttributeValue();

						// use the table name as is
						tableName = entityTableName;

					} else {

						tableSchemaName = schemaName;

						tableName = entityTableName;

					}

				}
				// for restore processes, create in the entity table's own schema
				if (("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName))) {

					// The switch to the entity table's schema happens only when the destination
					// schema is neither of the two listed names and useMetaSchema agrees. Example:
					// destination "APPS" with useMetaSchema true becomes the entity schema;
					// destination "SIEBEL" is kept.
					if (!"SYSADM".equalsIgnoreCase(destinationSchemaName) && (!"SIEBEL".equalsIgnoreCase(destinationSchemaName))) {
						if ( archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
							destinationSchemaName = entityTableBean.getSchema();
						}
					}
				}
				// check if the table exists in the destination
				boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(entityTableBean.getName(), destinationSchemaName, destinationJdbcTemplate);

				// The key is either the ALTER script text, with value "ALTER", or "CREATE" plus
				// the table name, with a TableSchemaColumnList as value. Because it is a HashMap,
				// the run order is not fixed, and identical ALTER scripts end up as a single
				// entry.
				Map<String, Object> statements = new HashMap<String, Object>();

				// Source columns are read with the source platform's dialect, which may differ
				// from the destination's.
				sourceColumnList = srcDbUtilsDAO.getColumnDetails(tableName, tableSchemaName, sourceJdbcTemplate);

				// exclude rowid,lob if it comes as User columns
				applColumns = new ArrayList<ColumnBean>();

				// The columns to drop are first collected and then removed in a second loop,
				// because removing from a list while iterating over it with for-each would throw
				// ConcurrentModificationException. Outside subset mode the rowid and lob id
				// columns are dropped; for restores the job id and entity table id columns are
				// dropped as well.
				for (ColumnBean columnBean : sourceColumnList) {
					if ("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName()) && (!isSubsetMode)) {
						applColumns.add(columnBean);
					} else if ("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName()) && (!isSubsetMode)) {
						applColumns.add(columnBean);
					}
					if (("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName))) {
						if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
							applColumns.add(columnBean);
						} else if ("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
							applColumns.add(columnBean);
						}
					}
				}

				for (ColumnBean columnBean : applColumns) {
					sourceColumnList.remove(columnBean);
				}

				if (!("TXN_RESTORE".equals(processName)) && !("JOB_RESTORE".equals(processName))) {


					// compile the nested table types on the destination
					lstNestedTableBean = dbUtilsDAO.getNestedTables(sourceJdbcTemplate, sourceColumnList);

					dbUtilsDAO.compileNestedTableTypes(sourceJdbcTemplate, destinationJdbcTemplate,
							lstNestedTableBean);

					// Columns whose type matches a nested table type name are left out, since
					// those types were already compiled above; the remaining columns go to the
					// owner lookup for user-defined types.
					List<ColumnBean> sourceColumnListForUDT = new ArrayList<ColumnBean>();

					for (ColumnBean columnBean : sourceColumnList) {
						boolean isNestedType = false;
						for (NestedTableBean ntb : lstNestedTableBean) {
							if (columnBean.getColumnType().equals(ntb.getTableTypeName())) {
								isNestedType = true;
								break;
							}

						}
						if (!isNestedType) {
							sourceColumnListForUDT.add(columnBean);
						}
					}


					if ("Y".equals(useStaging)) {
						// Owners are looked up through the apps connection when staging is on, and
						// through the source connection otherwise.
						userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumnListForUDT, sourceJdbcTemplateForApps);
					} else {
						userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumnListForUDT, sourceJdbcTemplate);
					}

					// Compiles the user-defined types from the chosen source schema into the
					// destination schema, using the owner map just built.
					dbUtilsDAO.compileUserDefinedDataType(userDefinedDataTypes, schemaName, sourceJdbcTemplate, destinationSchemaName,
							destinationJdbcTemplate);
				}

			
				
				boolean isTableNested = false;

				// Computed from the trimmed column list. It may be recomputed in the CREATE path,
				// and its final value decides which indexes are dropped at the end.
				isTableNested = dbUtilsDAO.isTableNested(sourceJdbcTemplate, sourceColumnList);

				// When the table already exists, only ALTER statements are queued; otherwise a
				// single CREATE entry is queued.
				if (tableAlreadyExists) {

					// check for any possible alterations to the column list
					List<ColumnBean> destColumnList = dbUtilsDAO.getColumnDetails(entityTableName, destinationSchemaName,
							destinationJdbcTemplate);
					

					Map<ColumnBean, String> diffCols = null;

					if (("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName))) {
						// Restores use the overload with an extra argument of 1; archives use the
						// two-argument form.
						diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList, 1);
					} else {
						diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList);
					}

					// Each differing column maps to a mode string. Mode "A" builds a script with
					// flag true; mode "M" builds one with flag false and also passes the
					// destination columns, so the script can refer to the existing definition.
					if (diffCols.size() > 0) {

						// prepare the ALTER script and execute it
						for (ColumnBean columnBean : diffCols.keySet()) {
							String mode = diffCols.get(columnBean);
							String alterStatement = "";
							if ("A".equals(diffCols.get(columnBean))) {
								columnBean.setColumnTypeOwner(null);
								alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,
										columnBean, true);
								
							} else if ("M".equals(mode)) {
								columnBean.setColumnTypeOwner(null);
								alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,
										columnBean, false, destColumnList);
								
							}
							System.err.println(alterStatement);
							// The "ALTER" value makes the DDL-denied message report a column
							// mismatch rather than a missing table.
							statements.put(alterStatement, "ALTER");
						}

					}

					// we need to add vallaza_job_id
					
					if (!(("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName))))
						if (!isSubsetMode) {
						// Existing archive tables outside subset mode get the two tracking columns
						// if they are missing. The job id column is NUMERIC with length and
						// precision 10, and its nullability comes from
						// setNullableForVallazaJobId. The entity table id column is always
						// nullable.
						if (!dbUtilsDAO.doesColumnExist("VALLAZA_JOB_ID", entityTableName, destinationSchemaName,
								destinationJdbcTemplate)) {
							ColumnBean columnBean = new ColumnBean();
							columnBean.setColumnName("VALLAZA_JOB_ID");
							columnBean.setColumnType("NUMERIC");
							columnBean.setLength(10);
							columnBean.setPrecision(10);
							columnBean.setNullable(setNullableForVallazaJobId());

							String alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,
									columnBean, true);
							statements.put(alterStatement, "ALTER");

						}

						// we need to add app_entity_table_id
						if (!dbUtilsDAO.doesColumnExist("APP_ENTITY_TABLE_ID", entityTableName, destinationSchemaName,
								destinationJdbcTemplate)) {
							ColumnBean columnBean = new ColumnBean();
							columnBean.setColumnName("APP_ENTITY_TABLE_ID");
							columnBean.setColumnType("NUMERIC");
							columnBean.setLength(10);
							columnBean.setPrecision(10);
							columnBean.setNullable(true);
							String alterStatement = dbUtilsDAO.getAlterTableScript(entityTableName, destinationSchemaName,
									columnBean, true);
							statements.put(alterStatement, "ALTER");
						}

					}

					// check if partitions need to be added
					// check for txn restore here
					if (!(("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName)))) {
						// if the configuration is enabled, add the partitions
						RepositoryAttributeBean srcPartitionAttr = definitionBean
								.getSourceRepositoryAttribute("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET");
						

						// Partition sync runs only for archives, only on existing tables and only
						// when MAINTAIN_SOURCE_PARTITIONS_ON_TARGET is exactly "Y". It uses the
						// tablespaces resolved earlier and logs the returned count.
						String partition = srcPartitionAttr.getAttributeValue();
						if ("Y".equals(partition)) {

							// sync the partitions from source to destination DB
							int countOfPartitionsAdded = dbUtilsDAO.syncPartitions(sourceJdbcTemplate, destinationJdbcTemplate,
									schemaName, entityTableBean.getName(), destinationSchemaName, dataTablespace, indexTablespace,
									-1);

							log.debug("number of partitions added = " + countOfPartitionsAdded);
						}

					}

				} else {

					// we need to create the table in the destination side
					// in this case we add the vallaza_job_id to the destination columns
					if (!isSubsetMode) {
					// For a new table, the two tracking columns are appended after the source
					// columns, so they come last in the created table. In this path only their
					// length is set.
					ColumnBean columnBean = new ColumnBean();
					columnBean.setColumnName("VALLAZA_JOB_ID");
					columnBean.setColumnType("NUMERIC");
					columnBean.setLength(10);
					columnBean.setNullable(setNullableForVallazaJobId());

					sourceColumnList.add(columnBean);

					columnBean = new ColumnBean();
					columnBean.setColumnName("APP_ENTITY_TABLE_ID");
					columnBean.setColumnType("NUMERIC");
					columnBean.setNullable(true);
					columnBean.setLength(10);

					sourceColumnList.add(columnBean);
					}

					// A CREATE is held as a table, schema and column list rather than as a script,
					// because the create call further down needs the columns themselves.
					TableSchemaColumnList tableSchemaColumnList = new TableSchemaColumnList();

					tableSchemaColumnList.setTableName(entityTableBean.getName());
					tableSchemaColumnList.setSchemaName(destinationSchemaName);
					tableSchemaColumnList.setColumnList(sourceColumnList);

					// The "CREATE" prefix lets the run loop pick out this entry with startsWith;
					// ALTER scripts are keyed by their own text.
					statements.put("CREATE" + entityTableBean.getName(), tableSchemaColumnList);
				}

				// Holds the most recent failure. The loop keeps trying the remaining statements,
				// and only the last exception caught is rethrown after all of them have been
				// attempted.
				Exception e = null;

				// we need the list of steps to get isAllowDDL
				List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityTableBean.getEntityId());

				for (String statement : statements.keySet()) {
					
					// For archives the flag comes from the first entity step that is part of the
					// copy-to-staging step and has this table's id. It stays true when no step
					// matches. Example: one such step for table 7 with allowDDL false makes every
					// statement for table 7 fail.
					boolean isAllowDdl = true;
					try {
						// find if this table has isAllowDdl on
						
						if (!(("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName)))) {
							for (EntityStepBean entityStep : entitySteps) {
								if (entityStep.isPartOfCopyToStagingStep() && (entityStep.getEntityTableId() == entityTableBean.getId())) { 
										isAllowDdl = entityStep.isAllowDDL();
									break;
								}
							} 	
						} else { // restore processes never allow DDL
							isAllowDdl = false;
						}
					

						
						System.err.println("Attempting for " + statement);

						// When DDL is not allowed, every queued statement fails. The message says
						// "does not exist" for the CREATE entry and "different columns" for ALTER
						// entries.
						if (!isAllowDdl) {

							String errorMessage = "ERROR! DDL Operations are not allowed and Entity Table "
									+ entityTableBean.getName() + " exist in destination, but has different columns.!";

							if (statements.get(statement) instanceof TableSchemaColumnList) {
								errorMessage = "ERROR! DDL Operations are not allowed and Entity Table "
										+ entityTableBean.getName() + " does not exist in destination!";
							}

							throw new Exception(errorMessage);
						}

						if (statement.startsWith("CREATE")) {

							TableSchemaColumnList tableSchemaList = (TableSchemaColumnList) statements.get(statement);

							List<ColumnBean> createTableColumns = tableSchemaList.getColumnList();
							
							

							// prefix Schema name to the column type
							if (userDefinedDataTypes.size() > 0 &&
									JdbcTemplateFactory.areJdbcTemplateSame(sourceJdbcTemplate, destinationJdbcTemplate)) {
								dbUtilsDAO.prefixSourceSchemaNameToCustomType(createTableColumns, userDefinedDataTypes);
							}
							
							for (ColumnBean columnBean : createTableColumns) {
								columnBean.setColumnTypeOwner(null);
							}
							
							
							// Option bits are combined with OR: compression "Y" adds 4, partitions
							// "Y" adds 8, and a nested table adds 6 (bits 4 and 2). Example:
							// partitions "Y" on a nested table gives 8|6 = 14; compression alone
							// gives 4.
							int final_options = 0;
							String compress =
									definitionBean.getSourceRepositoryAttribute("MAINTAIN_SOURCE_COMPRESSION_ON_TARGET")
											.getAttributeValue();
							String partition =
									definitionBean.getSourceRepositoryAttribute("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET")
											.getAttributeValue();
							if ("Y".equals(compress)) {
								final_options = final_options | 4;
							}
							if ("Y".equals(partition)) {
								final_options = final_options | 8;
							}
							// The nested check is redone on the final column list only when nested
							// types were found earlier; otherwise isTableNested keeps the value
							// computed before the existence check.
							if(lstNestedTableBean != null && lstNestedTableBean.size() > 0 ) {
								isTableNested = dbUtilsDAO.isTableNested(sourceJdbcTemplate, createTableColumns);
								if(isTableNested) {
									final_options = final_options | 6;
								}
							}
							// With no compression, no partitions and no nesting, the
							// destination-only create runs with a fixed option of 2. Otherwise the
							// overload that also takes the source template and schema is called
							// with final_options.
							if(!"Y".equals(compress) && !"Y".equals(partition) && !isTableNested) {
								dbUtilsDAO.createTable(destinationJdbcTemplate, tableSchemaList.getTableName(),
										tableSchemaList.getSchemaName(), createTableColumns, dataTablespace,
										indexTablespace, 2);
							}else {
								dbUtilsDAO.createTable(sourceJdbcTemplate, destinationJdbcTemplate, schemaName, tableSchemaList.getTableName(),
										tableSchemaList.getSchemaName(), createTableColumns, dataTablespace, indexTablespace, final_options);
							}
							
						} else {
							
							// ALTER scripts run on the destination connection as they were
							// generated.
							dbUtilsDAO.executeAlterTable(destinationJdbcTemplate, new StringBuffer(statement));
						}
					} catch (Exception se) {
						
						e = se;
					}
				}

				// Rethrown only after every statement was tried, so the statements that succeeded
				// stay applied.
				if (e != null) {
					throw e;
				}

				// execute the following only for non CB and Restore
				if (!(("TXN_RESTORE".equals(processName)) || ("JOB_RESTORE".equals(processName)))) {
					// check here whether to to drop the index or not
					String dropIndex = definitionBean.getDestinationRepositoryAttribute("DROP_INDEX").getAttributeValue();

					// Indexes are dropped unless DROP_INDEX is exactly "N", so null or any other
					// value leads to a drop. Nested tables lose only their unique indexes; other
					// tables lose all their indexes.
					if (!"N".equals(dropIndex)) {
						
						if (isTableNested) {
							dbUtilsDAO.dropUniqueIndexesOnTable(destinationJdbcTemplate, destinationSchemaName, entityTableName);
						} else {
							dbUtilsDAO.dropTableIndexes(destinationJdbcTemplate, destinationSchemaName, entityTableName);
						}
					}

				}

			} finally {
				// Closes the source template that was actually used (staging or apps) and the
				// destination template, keyed by repository ids and job.
				closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(),
						targetRepId, jobId);
			}
		}
	}

	/**
	 * Mirrors createTable for one interim table. The source is always the staging schema, no
	 * tracking column other than the job id is added, no type, nested or partition handling is
	 * done, and permission comes directly from the step bean.
	 */
	@Override
	public void createInterimTable(int jobId, int jobStepId, EntityStepBean entityStepBean,
			DefinitionBean definitionBean) throws Exception {
		
		// In subset mode nothing is done at all: no logging, no directory checks, no DDL.
		if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode"))){
			
			return;
			
		}

		int sourcePlatformId = definitionBean.getSourcePlatformId();

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				getHomePlatformId());

		// The staging schema that holds the interim table read as the source.
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

		// The plain name is used on the destination; the staging copy may have the job id
		// appended.
		String interimName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
		String interimNameOnStaging = interimName;

		String parallelEntityRun = null;
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
		}

		// The job id is appended when PARALLEL_ENTITY_RUN is "Y" in any case, or when its value is
		// null. Example: "N" reads the staging table under the plain interim name.
		if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
			interimNameOnStaging = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimNameOnStaging.trim(), null);
		}
		

		logTableWorking(jobStepId, interimName);

		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());

		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());

		// set the destination rep id
		// this can be the destination rep Id, or some other specified rep id.
		int targetRepId = -1;

		int targetPlatformId = -1;

		String dataTablespace = null;

		String indexTablespace = null;

		String destinationSchemaName = null;

		// Same directory and seamless-access resolution as in createTable, but without the SBL
		// path checks and without the SSA_SCT_DIRECTORY check.
		if ("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
				|| "FAS".equalsIgnoreCase(platformBean.getPlatformName())) {

			// this can be because
			// 1. we are archiving data to a directory, or
			// 2. there is seamless access required

			// check if there is a destination rep directory
			// if yes , its archiving data to a file
			String directory = definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue();

			System.err.println("Check access to " + directory);

			if (directory == null) {
				throw new NullPointerException("Define an output directory.");
			}

			File file = new File(directory);

			if (!file.isDirectory()) {
				throw new Exception("The following directory is  not valid: " + directory);
			}

			if (!file.canWrite()) {
				throw new Exception("There are no write permissions on the following directory: " + directory);
			}

			System.err.println("No issues on directory " + directory);

			// here, having reached here means that its all good
			if ("Y".equals(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_REQD").getAttributeValue())) {

				targetRepId = Integer.parseInt(definitionBean.getDestinationRepositoryAttribute("SEAMLESS_ACCESS_DATA_REP_ID")
						.getAttributeValue());

				dataTablespace = repDAO.getRepositoryAttributeValue("DATA_TABLESPACE", targetRepId).getAttributeValue();
				indexTablespace = repDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", targetRepId).getAttributeValue();

				targetPlatformId = repDAO.getPlatformIdOfRepository(targetRepId);

				destinationSchemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME", targetRepId).getAttributeValue();

			}

		} else {
			// normal archiving to database
			targetRepId = definitionBean.getDestinationRepositoryId();

			targetPlatformId = definitionBean.getDestinationPlatformId();

			dataTablespace = definitionBean.getDestinationRepositoryAttribute("DATA_TABLESPACE").getAttributeValue();
			indexTablespace = definitionBean.getDestinationRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue();
			destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		}

		JdbcTemplate destinationJdbcTemplate = null;

		JdbcTemplate sourceJdbcTemplate = null;

		// Database work runs only when a target repository was resolved.
		if (targetRepId > -1) {

			try {

				destinationJdbcTemplate = getJdbcTemplateForApps(targetRepId, jobId);

				// Always the staging template, because interim tables are read from staging.
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);

				// columns of the interim table on staging
				List<ColumnBean> sourceColumnList = dbUtilsDAO.getColumnDetails(interimNameOnStaging, stagingSchemaName,
						sourceJdbcTemplate);

				// destination work uses the destination platform's dialect
				dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", targetPlatformId);

				// Unlike createTable, both kinds of entry are keyed by script text, and the value
				// is "CREATE" or "ALTER".
				Map<String, String> statements = new HashMap<String, String>();

				// check if the table exists in the destination
				
				if (dbUtilsDAO.doesTableExist(interimName, destinationSchemaName, destinationJdbcTemplate)) {
					
					// check for any possible alterations to the column list
					List<ColumnBean> destColumnList = dbUtilsDAO.getColumnDetails(interimName, destinationSchemaName,
							destinationJdbcTemplate);

					// Always the two-argument comparison, since restore rules do not apply to
					// interim tables.
					Map<ColumnBean, String> diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList);

					if (diffCols.size() > 0) {

						// prepare the ALTER script and execute it
						for (ColumnBean columnBean : diffCols.keySet()) {
							String mode = diffCols.get(columnBean);
							String alterStatement = "";
							if ("A".equals(diffCols.get(columnBean))) {
								columnBean.setColumnTypeOwner(null);
								alterStatement = dbUtilsDAO.getAlterTableScript(interimName, destinationSchemaName,
										columnBean, true);
							} else if ("M".equals(mode)) {
								columnBean.setColumnTypeOwner(null);
								alterStatement = dbUtilsDAO.getAlterTableScript(interimName, destinationSchemaName,
										columnBean, false, destColumnList);
							}

							statements.put(alterStatement, "ALTER");
						}

					}

				} else {

					// we need to create the table in the destination side
					// in this case we add the vallaza_job_id to the destination columns

					ColumnBean columnBean = new ColumnBean();
					// Only the job id column is appended, and no length is set for it.
					columnBean.setColumnName("VALLAZA_JOB_ID");
					columnBean.setColumnType("NUMERIC");
					columnBean.setNullable(setNullableForVallazaJobId());

					sourceColumnList.add(columnBean);


					// Owners are cleared on all columns before the create script is generated from
					// them.
					for (ColumnBean tempColumnBean : sourceColumnList) {
						tempColumnBean.setColumnTypeOwner(null);
					}

					// we need to use dbUtilsDAO to create the script and then run it
					String createTableScript = dbUtilsDAO.getCreateTableScript(interimName, destinationSchemaName,
							sourceColumnList);

					statements.put(createTableScript, "CREATE");

				}

				Exception e = null;

				// Taken straight from the step bean, so the same flag applies to every queued
				// statement.
				boolean isAllowDdl = entityStepBean.isAllowDDL();


				for (String statement : statements.keySet()) {
					try {

						if (!isAllowDdl) {
							String errorMessage = "ERROR! DDL Operations are not allowed and Interim Table " + interimName
									+ " exist in destination, but has different columns.!";

							if ("CREATE".equals(statements.get(statement))) {
								errorMessage = "ERROR! DDL Operations are not allowed and Interim Table " + interimName
										+ " does not exist in destination!";
							}

							throw new Exception(errorMessage);
						}

						if ("CREATE".equals(statements.get(statement))) {
							// NO_LOGGING_MODE "Y" passes option 0 to the create call; any other
							// value passes 2.
							String nologging = definitionBean.getSourceRepositoryAttribute("NO_LOGGING_MODE").getAttributeValue();
							if ("Y".equals(nologging)) {
								dbUtilsDAO.executeCreateTable(destinationJdbcTemplate, new StringBuffer(statement),
										dataTablespace, indexTablespace, 0);
							} else {
								dbUtilsDAO.executeCreateTable(destinationJdbcTemplate, new StringBuffer(statement),
										dataTablespace, indexTablespace, 2);
							}

						} else {
							dbUtilsDAO.executeAlterTable(destinationJdbcTemplate, new StringBuffer(statement));
						}

					} catch (Exception se) {
						e = se;
					}
				}

				if (e != null) {
					throw e;
				}

				// check here whether to to drop the index or not
				String dropIndex = definitionBean.getDestinationRepositoryAttribute("DROP_INDEX").getAttributeValue();

				// Unless DROP_INDEX is exactly "N", all indexes on the interim table are dropped.
				if (!"N".equals(dropIndex)) {
					dbUtilsDAO.dropTableIndexes(destinationJdbcTemplate, destinationSchemaName, interimName);
				}

			} finally {

				// Closes the staging and destination templates whether or not the DDL succeeded.
				closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(),
						targetRepId, jobId);
			}
		}
	}

	/**
	 * Holds a pending CREATE for createTable. The setter stores the given list itself, so clearing
	 * type owners during execution changes the same ColumnBean objects that were read from the
	 * source.
	 */
	protected class TableSchemaColumnList {

		private String tableName;

		private List<ColumnBean> columnList;

		private String schemaName;

		/**
		 * @return the columnList
		 */
		public List<ColumnBean> getColumnList() {
			return columnList;
		}

		/**
		 * @param columnList
		 *            the columnList to set
		 */
		public void setColumnList(List<ColumnBean> columnList) {
			this.columnList = columnList;
		}

		/**
		 * @return the schemaName
		 */
		public String getSchemaName() {
			return schemaName;
		}

		/**
		 * @param schemaName
		 *            the schemaName to set
		 */
		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}

		/**
		 * @return the tableName
		 */
		public String getTableName() {
			return tableName;
		}

		/**
		 * @param tableName
		 *            the tableName to set
		 */
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

	}

	/**
	 * Loads one definition and the entity tables of one entity through platform 1 beans, then runs
	 * createTable for each table with job and step id 1. It prints any failure and continues with
	 * the next table.
	 */
	public static void main(String[] args) throws Exception {

		ValidateDestinationDAOImpl dao = new ValidateDestinationDAOImpl();

		dao.setHomePlatformId(1);
		ArchiveDefnDAOImpl adao = new ArchiveDefnDAOImpl();

		adao.setHomePlatformId(1);

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", 1);

		DefinitionBean definitionBean = adao.getDefinitionDetails(1);

		List<EntityTableBean> entityTables = archiveMetadataDAO.getEntityTables(10726);

		for (EntityTableBean table : entityTables) {

			try {
				dao.createTable(1, 1, table, definitionBean);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The value used for the job id column's nullability in all three places where that column is
	 * built. Subclasses can override it; here the column is created not nullable.
	 */
	protected boolean setNullableForVallazaJobId() {

		return false;
	}
}
