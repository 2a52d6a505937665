/*
 * Deletes one entity table's rows from the source application schema as a step of an archive,
 * purge or restore job, and clears history interim rows for restores. executeStep reads the
 * process name and repository attributes, may hand the step to a configured custom class, and
 * picks a JDBC template. It then runs one of three deletes: by restored job id (JOB_RESTORE), by
 * key match against a staging table, or by the entity's where clause, with triggers disabled
 * around the last two. Each delete goes through executeQuery, which commits unless a transaction
 * restore keeps its transaction open. A static synchronized map keyed by job, step and table holds
 * running delete counts.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.TriggerStatePersistorDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteFromAppsDAOImpl extends EntityStepDAOImpl implements
		DeleteFromAppsDAO, InformiaArchiveConstants {
	protected final Logger log = Logger
			.getLogger(DeleteFromAppsDAOImpl.class);

	/**
	 * Set once when the class loads: true only when the system property
	 * informia.validateRowCountBeforeDelete equals "Y", ignoring case. When true, each delete path
	 * first counts the rows it would remove, records that count and validates it before deleting.
	 */
	public static boolean validateRowCountBeforeDelete = false;
	static {
		String validateRowCountBeforeDeleteProperty = System
				.getProperty("informia.validateRowCountBeforeDelete");
		if ("Y".equalsIgnoreCase(validateRowCountBeforeDeleteProperty)) {
			validateRowCountBeforeDelete = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.vallaza.archive.dao.impl.EntityStepDAOImpl#executeStep(int, int, com.vallaza.domain.impl.DefinitionBean, com.vallaza.archive.domain.impl.EntityStepBean, java.util.List)
	 */
	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {
		int entityTableId = entityStepBean.getEntityTableId();
		// Passed with the product family id to useMetaSchema, which decides whether the table
		// schema comes from entity metadata or from getTableSchemaName.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean
				.getSourceRepositoryAttribute("USE_META_SCHEMA");

		log.debug("Into DeleteFromAppsDAOImpl");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean
						.getSourcePlatformId());
		// Definition lookups such as the process name use the home platform, while table metadata
		// and utilities come from the source platform.
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean
						.getSourcePlatformId());
		ArchiveUtilsDAO archiveUtilsDAOForSource = (ArchiveUtilsDAO) AMBeanFactory
				.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());

		String processName = archiveDefnDAO.getProcessName(definitionBean
				.getId());
		// getAttributeValue is called straight on the returned attribute, so the source repository
		// must define COMMIT_TRANSACTION.
		String commitTransaction = definitionBean.getSourceRepositoryAttribute(
				"COMMIT_TRANSACTION")
				.getAttributeValue();

		// Check if the Archive/Purge process goes over the default
		// implementation and is custom
		if ("ARCHIVE_ONLY".equals(processName)
				|| "PURGE_ONLY".equals(processName)
				|| "ARCHIVE_PURGE".equals(processName)) {
			String executeableName = entityStepBean.getExecutableName();
			if ((executeableName != null)
					&& (executeableName.trim().length() > 0)) {
				String javaClassName = StringUtil.replaceAll(executeableName,
						"java://", "");
				// Naming this class would create a new instance of this class and call executeStep
				// again with the same beans, which would take this branch again without end, so it
				// is rejected.
				if (getClass().getCanonicalName().equals(javaClassName)) {
					throw new Exception("Invalid executable name: "
							+ javaClassName);
				} else {
					// Custom code for Archive/Purge
					EntityStepDAOImpl deletePfvDAO = (EntityStepDAOImpl) Class
							.forName(javaClassName).newInstance();
					deletePfvDAO.setAmJdbcTemplate(getAmJdbcTemplate());
					deletePfvDAO.setHomePlatformId(getHomePlatformId());
					
					deletePfvDAO.executeStep(jobId, jobStepId, definitionBean,
							entityStepBean, entityParams);
					return;
				}
			}
		}

		EntityTableBean entityTableBean = archiveMetadataDAO
				.getEntityTableDetails(entityTableId);
		// The entity table's delete statement serves as the starting where clause. It is later
		// rewritten by getEntityTableFromAndWhereClause.
		String whereClause = entityTableBean.getDeleteSourceStmt();
		String tableName = entityTableBean.getName();

		boolean archiveFromHistory = false;
		String refDataRepId = null;
		
		// If it is purge process
		if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO
				.getProcessName(definitionBean.getId()))) { 
			// Purge reads REF_DATA_REP_ID from the source repository and other processes read it
			// from the destination. A non-blank value means reference data comes from history.
			refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID")
					.getAttributeValue();
		} else {
			refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID")
					.getAttributeValue();
		}
		if((refDataRepId != null) && (refDataRepId.trim().length()>0)) {
			archiveFromHistory = true;
		}
		
		// This is needed for archive types of scenarios where reference data is sourced from history
		log.debug("deleteFromAppsDAOImpl refDataRepId is " + refDataRepId);
		
		// if purge from history is permitted
		if ("PURGE_ONLY".equals(processName)) {
			// For a purge, a source repository set to include reference data also counts as
			// working from history.
			ArchiveWebDefnDAO webDefn = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO", getHomePlatformId());
			boolean isSourceHistory = webDefn.getIncludeRefData(definitionBean.getSourceRepositoryId());
			if(isSourceHistory) {
				archiveFromHistory = true;
			}
		}
		
		log.debug("archive / purge from history is " + archiveFromHistory);
		
		
		int entityId = entityTableBean.getEntityId();
		int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityId);
		
		String tableSchemaName;
		// Transaction restores and history runs delete from the APPS_USERNAME schema. Otherwise
		// the schema comes from metadata or from getTableSchemaName, depending on USE_META_SCHEMA.
		if ("TXN_RESTORE".equals(processName) || archiveFromHistory) {
			tableSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
			log.debug("tableSchemaName for trans restore is " + tableSchemaName);
		} else {
			if (archiveMetadataDAOForSource.useMetaSchema(
					useMetaSchemaBean, productFamilyId)) {
				tableSchemaName = entityTableBean.getSchema();
			} else {
				tableSchemaName = getTableSchemaName(definitionBean, entityTableBean);
			}
		}
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute(
				"STAGING_USERNAME")
				.getAttributeValue();

		String deleteSqlStr = "";
		String countBeforeDeleteSQLStr = "";
		JdbcTemplate jdbcTemplate = null;
		// jdbcTemplate to be used for disabling/enabling of triggers.
		JdbcTemplate triggerJdbcTemplate = null;
		String useStagingUserToDelete = definitionBean
				.getSourceRepositoryAttribute(
						"USE_STAGING_USER_TO_DELETE")
				.getAttributeValue();

		// Chooses connection handling. Entities with only default steps get a fresh template that
		// is closed in finally. Others get the job's persisted template, which is released in
		// finally.
		boolean hasOnlyDefaultSteps = archiveMetadataDAO
				.hasOnlyDefaultSteps(entityStepBean.getEntityId());

		boolean transactionCommit = false;
		// A transaction restore with COMMIT_TRANSACTION "Y" keeps one open transaction across
		// steps. It uses the persisted template, executeQuery skips the commit, and finally
		// neither closes nor releases it.
		if ("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
			log.debug("Do nothing because trans restore and commit is Y");
			transactionCommit = true;
		}

		try {
			// Get the jdbcTemplate for staging/apps
			if (transactionCommit) {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
							definitionBean.getSourceRepositoryId()); // staging
				} else {
					jdbcTemplate = getPersistedJdbcTemplateForApps(jobId,
							definitionBean.getSourceRepositoryId()); // apps
				}
			} else if (hasOnlyDefaultSteps) {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getJdbcTemplateForStaging(definitionBean
							.getSourceRepositoryId(), jobId); // staging
				} else {
					jdbcTemplate = getJdbcTemplateForApps(definitionBean
							.getSourceRepositoryId(), jobId); // apps
				}
			} else {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
							definitionBean.getSourceRepositoryId()); // staging
				} else {
					jdbcTemplate = getPersistedJdbcTemplateForApps(jobId,
							definitionBean.getSourceRepositoryId()); // apps
				}
			}
			if (transactionCommit) {
				// open a trigger connection if trans restore
				log.debug("Opening trigger connection for rep " 
						+ definitionBean
						.getSourceRepositoryId());
				// Trigger disable and enable use this separate apps template while the delete
				// stays on the held transaction connection. This template is always closed in
				// finally.
				triggerJdbcTemplate = getJdbcTemplateForApps(
						definitionBean.getSourceRepositoryId(), jobId);
			}

			String useRowId = definitionBean.getSourceRepositoryAttribute(
					"USE_ROWID").getAttributeValue();
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get(
					"dbUtilsDAO", definitionBean.getSourcePlatformId());

			// The delete statements run on this connection, and executeQuery commits on it.
			Connection conn = jdbcTemplate.getDataSource().getConnection();

			String stagingTableName = archiveMetadataDAO
					.getEntityTableNameForStagingSchema(entityTableId, jobId,
							processName);
			String appsSchemaName = definitionBean
					.getSourceRepositoryAttribute("APPS_USERNAME")
					.getAttributeValue();
			String[] fromWhereClause;
			// Without the meta schema, the from and where clauses are built with
			// getTableSchemaName, and tableSchemaName is switched to the apps user name for the
			// delete target.
			if (!archiveMetadataDAOForSource.useMetaSchema(
					useMetaSchemaBean, productFamilyId)) {
				fromWhereClause = archiveMetadataDAO
						.getEntityTableFromAndWhereClause(getTableSchemaName(
								definitionBean, entityTableBean), tableName,
								whereClause, definitionBean, entityId);
				tableSchemaName = appsSchemaName;
			} else {// do something for USE_METASCHEMA
				fromWhereClause = archiveMetadataDAO
						.getEntityTableFromAndWhereClause(tableSchemaName,
								tableName, whereClause, definitionBean,
								entityId);
				System.out.println("From clause for custom " + fromWhereClause[0]);
			}
			// Element 0 of the array is the from clause and element 1 is the rewritten where
			// clause.
			String fromClause = fromWhereClause[0];
			whereClause = fromWhereClause[1];

			String useStaging = definitionBean.getSourceRepositoryAttribute(
					"USE_STAGING").getAttributeValue();

			// A job restore removes the rows that carry the restored job's id. For example,
			// restoreJobId 42 gives DELETE FROM APPS."T" WHERE VALLAZA_JOB_ID = 42.
			if ("JOB_RESTORE".equals(processName)) {
				int restoreJobId = archiveDefnDAO
						.getJobIdToRestore(definitionBean.getId());

				deleteSqlStr = "DELETE FROM "
						+ appsSchemaName
						+ "."
						+ StringUtil.surroundWith(tableName, "\"") + " WHERE "
						+ "VALLAZA_JOB_ID" + " = " + restoreJobId;
				if (validateRowCountBeforeDelete) {
					countBeforeDeleteSQLStr = "SELECT COUNT(*) FROM "
							+ appsSchemaName
							+ "."
							+ StringUtil.surroundWithQuotes(tableName)
							+ " WHERE " + "VALLAZA_JOB_ID" + " = " + restoreJobId;
					// The count is stored in the row-count validation table before
					// validateRowCount checks it, so the validation sees this run's count.
					Long rowCount = jdbcTemplate.queryForLong(countBeforeDeleteSQLStr);
					archiveMetadataDAO.updateRowCountInRowCountValidationTable(
							jobId, entityTableBean.getMetaTableId(), rowCount);
					archiveMetadataDAO.validateRowCount(jobId,
							entityTableBean.getMetaTableId());
				}
				executeQuery(jobId, jobStepId, deleteSqlStr, conn,
						"DELETE_USING_WHERE", appsSchemaName, tableName,
						definitionBean, stagingTableName);
			} else {
				// For these three schema names the apps user name stays the delete schema.
				// Otherwise, for product family 1 it is replaced by the restore or history schema
				// or by getTableSchemaName.
				if ("SYSADM".equalsIgnoreCase(appsSchemaName)
						|| "SIEBEL".equalsIgnoreCase(appsSchemaName)
						|| "DELTEK".equalsIgnoreCase(appsSchemaName)) {
					// do nothing
				} else {
					if (productFamilyId == 1) { // ERP
						if ("TXN_RESTORE".equals(processName) || archiveFromHistory) {
							appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
							log.debug("Source Schema for trans restore is " + appsSchemaName);
						} else {
							appsSchemaName = getTableSchemaName(definitionBean, entityTableBean);
						}
					}
				}
				String disableTriggers = definitionBean
						.getSourceRepositoryAttribute(
								"DISABLE_TRIGGERS")
						.getAttributeValue();
				List<Map<String, String>> disabledTriggers = new ArrayList<Map<String, String>>();
				// before executing the delete check if triggers need to be disabled
				if ("Y".equals(disableTriggers) || disableTriggers == null) {
					// use the trigger jdbcTemplate if it is not null
					TriggerStatePersistorDAO persistorDAO = (TriggerStatePersistorDAO)AMBeanFactory.get("triggerStatePersistorDAO", definitionBean.getSourcePlatformId());
					// Triggers are disabled when DISABLE_TRIGGERS is "Y" or has no value. The
					// trigger template is used when one is open, otherwise the delete template.
					// Triggers are re-enabled after the delete with the same template choice and
					// schema.
					persistorDAO.disableTriggers(jobId, jobStepId,
							triggerJdbcTemplate != null ? triggerJdbcTemplate
									: jdbcTemplate, entityTableBean.getName(),
							appsSchemaName, "DELETE");
				}
				// A key-matched delete needs primary keys. It is chosen when USE_STAGING is "Y",
				// or when USE_ROWID is "Y" and the process is not a purge.
				List<String> primaryKeyColumns = archiveMetadataDAO
						.getPrimaryKeyColumns(entityTableBean.getMetaTableId());
				if ((primaryKeyColumns != null) && (primaryKeyColumns.size() > 0)
						// USE_STAGING || (USE_ROWID && !PURGE_ONLY)
					&& ("Y".equals(useStaging) ||
							(("Y".equals(useRowId)) && !"PURGE_ONLY".equalsIgnoreCase(processName)))) {
					if (archiveMetadataDAOForSource.useMetaSchema(
							useMetaSchemaBean, productFamilyId)) {
						String dboStr = null;
						// Copies the part of the apps schema from its first dot onward. For
						// example, apps "DB.dbo" and table schema "DB2" give "DB2.dbo".
						if(appsSchemaName.contains(".") && (!tableSchemaName.contains("."))) {
							//Append dbo 
							dboStr = appsSchemaName.substring(appsSchemaName.indexOf("."));
							tableSchemaName = tableSchemaName + dboStr;
						}
						// The staging schema and staging table form the sub-select side of the key
						// match. tableSchemaName and tableName are the table the rows are deleted
						// from.
						deleteAnyExistingDataUsingPrimaryKeys(jobId, jobStepId,
								useRowId, entityTableBean.getMetaTableId(),
								jdbcTemplate, definitionBean, tableSchemaName,
								stagingSchemaName, stagingTableName,
								tableSchemaName, tableName, stagingTableName);
					} else {
						deleteAnyExistingDataUsingPrimaryKeys(jobId, jobStepId,
								useRowId, entityTableBean.getMetaTableId(),
								jdbcTemplate, definitionBean,
								entityTableBean.getSchema(), stagingSchemaName,
								stagingTableName, tableSchemaName, tableName,
								stagingTableName);
					}
				} else {
					log.debug("deleteFromAppsDAOImpl refDataRepId is " + refDataRepId);
					//This is needed for archive types of scenarios where reference data is sourced from history
					if((refDataRepId != null) && (refDataRepId.trim().length()>0)) {
						archiveFromHistory = true;
					}
					
					// for trans restore, replace the schema names in the from and where clauses
					if("TXN_RESTORE".equals(processName)) {
						log.debug("deleteFromAppsDAOImpl calling replaceUnmangedTableSchemaName ");
						// For a transaction restore, the entity tables' schema names in both
						// clauses are replaced with the apps schema. Unmanaged tables in the where
						// clause are then renamed using the job's database link and both
						// repository ids.
						whereClause = archiveUtilsDAOForSource.replaceSchemaName(whereClause, archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId()), appsSchemaName);
						fromClause = archiveUtilsDAOForSource.replaceSchemaName(fromClause, archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId()), appsSchemaName);
						
						whereClause = archiveUtilsDAOForSource.replaceUnmanagedTableSchemaName(whereClause, entityTableBean.getEntityId(), 
								getDblinkName(jobId, jobStepId), definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId());
						log.debug("deleteFromAppsDAOImpl fromClause " + fromClause);
						log.debug("deleteFromAppsDAOImpl whereClause " + whereClause);
					}
					if (archiveMetadataDAOForSource.useMetaSchema(
							useMetaSchemaBean, productFamilyId)) {
						String dboStr = null;
						if(appsSchemaName.contains(".") && (!tableSchemaName.contains("."))) {
							//Append dbo 
							dboStr = appsSchemaName.substring(appsSchemaName.indexOf("."));
							tableSchemaName = tableSchemaName + dboStr;
						}
						// The helper returns only "DELETE FROM ", so the from clause supplies the
						// table reference. The result is "DELETE FROM " + from + " " + where.
						deleteSqlStr = addSchemaNameAndTableNameToDeleteSqlStmt(
								tableSchemaName, tableName)
								+ fromClause + " " + whereClause;
					} else {
						deleteSqlStr = addSchemaNameAndTableNameToDeleteSqlStmt(
								appsSchemaName, tableName)
								+ fromClause + " " + whereClause;
					}					
					log.debug("Delete from in DeleteFromAppsDAOImpl is " + deleteSqlStr);
						
					String parallelEntityRun = null;
					// PARALLEL_ENTITY_RUN may be missing, so its presence is checked before its
					// value is read. A missing attribute or a null value is treated like "Y".
					if (definitionBean
							.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
						parallelEntityRun = definitionBean
								.getSourceRepositoryAttribute(
										"PARALLEL_ENTITY_RUN")
								.getAttributeValue();
					}

					if ("Y".equalsIgnoreCase(parallelEntityRun)
							|| (parallelEntityRun == null)) {
						// With parallel runs, appendJobIdtoInterim adapts the interim references
						// to this job and the staging schema.
						deleteSqlStr = archiveMetadataDAO.appendJobIdtoInterim(
								jobId, deleteSqlStr, stagingSchemaName);
					} else {
						Map<Integer, String> interims = archiveMetadataDAO
								.getAllInterims(entityStepBean.getEntityId());
						// Without parallel runs, each interim name followed by a space is prefixed
						// with the staging schema, ignoring case. For example, "XX_INT " becomes
						// "STG.XX_INT ".
						Iterator<Integer> itr = interims.keySet().iterator();
						while (itr.hasNext()) {
							Integer interim = itr.next();
							String interimTable = interims
									.get(interim);
							deleteSqlStr = StringUtil.replaceAllIgnoreCase(
									deleteSqlStr, interimTable + " ",
									stagingSchemaName + "." + interimTable
											+ " ");
						}
					}
					if (validateRowCountBeforeDelete) {
						// Builds the count query from everything after the first upper-case
						// "FROM". For example, "DELETE FROM A.T WHERE x" becomes "SELECT COUNT(*)
						// FROM A.T WHERE x".
						countBeforeDeleteSQLStr = "SELECT COUNT(*) FROM "
								+ deleteSqlStr.substring(deleteSqlStr
										.indexOf("FROM") + 4);
						Long rowCount = jdbcTemplate
								.queryForLong(countBeforeDeleteSQLStr);
						archiveMetadataDAO
								.updateRowCountInRowCountValidationTable(jobId,
										entityTableBean.getMetaTableId(),
										rowCount);
						archiveMetadataDAO.validateRowCount(jobId,
								entityTableBean.getMetaTableId());
					}
					
					executeQuery(jobId, jobStepId, deleteSqlStr, conn,
							"DELETE_USING_WHERE", appsSchemaName, tableName,
							definitionBean, stagingTableName);
				}
				
				// after executing the delete enable triggers
				if ("Y".equals(disableTriggers) || disableTriggers == null) {
					// use the trigger jdbcTemplate if it is not null
					TriggerStatePersistorDAO persistorDAO = (TriggerStatePersistorDAO)AMBeanFactory.get("triggerStatePersistorDAO", definitionBean.getSourcePlatformId());
					persistorDAO.enableTriggers(jobId, jobStepId,
							triggerJdbcTemplate != null ? triggerJdbcTemplate :jdbcTemplate, entityTableBean.getName(),
							appsSchemaName);
				}
			}
			// if the table has not been dropped yet, drop
			if (!"Y".equals(useStaging) && "Y".equals(useRowId)) {
				// With USE_ROWID and no staging, the job's staging copy of the table is dropped if
				// it still exists. This uses its own staging template, which is closed even if the
				// drop fails.
				log.debug("useStaging is false");
				String tableNameInStagingSchema = archiveMetadataDAO
						.getEntityTableNameForStagingSchema(entityTableId,
								jobId, processName);
				JdbcTemplate sourceJdbcTemplate = getJdbcTemplateForStaging(
						definitionBean.getSourceRepositoryId(), jobId);
				try {
					if (dbUtilsDAO.doesTableExist(tableNameInStagingSchema,
							stagingSchemaName, sourceJdbcTemplate)) {
						dbUtilsDAO.dropTable(tableNameInStagingSchema,
								stagingSchemaName, sourceJdbcTemplate);
					}
				} finally {
					closeJdbcTemplate(sourceJdbcTemplate, definitionBean
							.getSourceRepositoryId(), jobId);
				}
			} else if ("Y".equals(useStaging) && "Y".equals(useRowId)) {
			}
		} finally {
			// close or release the connection unless it is kept for the transaction
			if (hasOnlyDefaultSteps) {
				// The held transaction template is kept open for later steps. Otherwise a
				// default-steps template is closed and a persisted one is released.
				if (!transactionCommit) {
					closeJdbcTemplate(jdbcTemplate, definitionBean
							.getSourceRepositoryId(), jobId);
				}
			} else {
				if (!transactionCommit) {
					releaseJdbcTemplate(jdbcTemplate);
				}
			}
			// The trigger template exists only for a transaction restore that keeps its
			// transaction open, and it is always closed here.
			if (triggerJdbcTemplate != null) {
				log.debug("Closing trigger connection for rep " 
						+ definitionBean
						.getSourceRepositoryId());
				closeJdbcTemplate(triggerJdbcTemplate, definitionBean
						.getSourceRepositoryId(), jobId);
			}
		}
	}

	/**
	 * This function performs either delete, update or insert against one of the
	 * base tables in apps schema. It also updates the table status as
	 * appropriate. Note: Though validateRowCountBeforeDelete hook is provided
	 * but is not being used.
	 */
	@Override
	public void executeQuery(int jobId, int jobStepId, String stmt,
			Connection conn, String statementType, String metaTableSchema,
			String tableName, DefinitionBean definitionBean) throws Exception {
		// Delegates with no staging table name.
		executeQuery(jobId, jobStepId, stmt, conn, statementType,
				metaTableSchema, tableName, definitionBean, null);
	}

	/**
	 * Prepares and runs the statement, logs the table as in progress, then logs the deleted row
	 * count once the commit is done or skipped. The caller owns the connection, and only the
	 * statement is closed here. A SQLException is rethrown as an Exception that carries the
	 * statement text.
	 */
	protected void executeQuery(int jobId, int jobStepId, String stmt,
			Connection conn, String statementType, String metaTableSchema,
			String tableName, DefinitionBean definitionBean,
			String stagingTable) throws Exception {
		PreparedStatement pStmt = null;
		String commitTransaction = definitionBean.getSourceRepositoryAttribute(
				"COMMIT_TRANSACTION").getAttributeValue();

		try {
			log.debug("[executeQuery] " + stmt);
			pStmt = conn.prepareStatement(stmt);
			logTableWorking(jobStepId, tableName);
			long count = pStmt.executeUpdate();

			log.info("[executeQuery] " + count + " row(s) deleted from "
					+ metaTableSchema + "." + tableName);
			ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory
					.get("archiveDefnDAO", getHomePlatformId());
			// The process name is looked up on each call to decide whether to commit.
			String processName = archiveDefnDAO.getProcessName(definitionBean
					.getId());
			// A transaction restore with COMMIT_TRANSACTION "Y" leaves the delete uncommitted so
			// it stays in the open transaction. Every other case commits right after the update.
			if ("Y".equals(commitTransaction) && "TXN_RESTORE".equals(processName)) {
				// do nothing
				log.info("[executeQuery] Skipping commit (" 
					+ metaTableSchema + "." + tableName + ")");
			} else {
				log.info("[executeQuery] COMMIT " + metaTableSchema + "." + tableName);
				conn.commit();
			}

			logTableDeleted(jobStepId, tableName, count);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new Exception("SQL exception '" + sqle.getMessage()
					+ "' occurred while executing statement: " + stmt);
		} finally {
			if (pStmt != null) {
				pStmt.close();
			}
		}
	}

	@Override
	public void deleteAnyExistingDataUsingPrimaryKeys(int jobId, int jobStepId,
			String useRowId, int sourceMetaTableId, JdbcTemplate jdbcTemplate,
			DefinitionBean definitionBean, String metaTableSchema,
			String schemaName, String tableName, String destinationSchemaName,
			String destinationTableName) throws Exception {
		// Passes a null staging table name, so the overload below never runs the row-count check.
		deleteAnyExistingDataUsingPrimaryKeys(jobId, jobStepId, useRowId,
				sourceMetaTableId, jdbcTemplate, definitionBean,
				metaTableSchema, schemaName, tableName, destinationSchemaName,
				destinationTableName, null);
	}

	@Override
	public void deleteFromHistoryInterim(int jobId, int jobStepId,
			DefinitionBean definitionBean, int entityId, String processName)
			throws Exception {
		// Only TXN_RESTORE and JOB_RESTORE delete anything here. Any other process name leaves the
		// method without touching the database.
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		JdbcTemplate jdbcTemplate = null;
		Connection conn = null;

		PreparedStatement pStmt = null;

		String useStagingUserToDelete = definitionBean
				.getSourceRepositoryAttribute(
						"USE_STAGING_USER_TO_DELETE")
				.getAttributeValue();

		String historySchema = definitionBean.getSourceRepositoryAttribute(
				"APPS_USERNAME").getAttributeValue();
		if ("TXN_RESTORE".equals(processName)) {
			String commitTransaction = definitionBean
					.getSourceRepositoryAttribute(
							"COMMIT_TRANSACTION")
					.getAttributeValue();
			// When COMMIT_TRANSACTION is not "Y", a fresh template is used, the delete is
			// committed and the template is closed. When it is "Y", the persisted template is
			// used, with no commit and no close.
			Boolean commit = !"Y".equals(commitTransaction);
			try {
				if (commit) {
					if ("Y".equals(useStagingUserToDelete)) {
						jdbcTemplate = getJdbcTemplateForStaging(
								definitionBean.getSourceRepositoryId(), jobId);
					} else {
						jdbcTemplate = getJdbcTemplateForApps(definitionBean
								.getSourceRepositoryId(), jobId);
					}
				} else {
					if ("Y".equals(useStagingUserToDelete)) {
						jdbcTemplate = getPersistedJdbcTemplateForStaging(
								jobId, definitionBean.getSourceRepositoryId());
					} else {
						jdbcTemplate = getPersistedJdbcTemplateForApps(jobId,
								definitionBean.getSourceRepositoryId());
					}
				}
				conn = jdbcTemplate.getDataSource().getConnection();

				// The first parameter fixes the interim table and later ones are joined with AND.
				// For example, (ID, =, 10) and (CODE, =, A) give DELETE FROM H.INT WHERE  "ID" = ?
				// AND  "CODE" = ?, bound to BigDecimal 10 and String "A". With no parameters, the
				// statement is only "DELETE FROM H." and the interim name stays null.
				List<TxnRestoreParamsBean> txnRestoreParamsBean = archiveDefnDAO
						.getTxnRestoreParams(definitionBean.getId());

				// bean to string
				StringBuffer tempBuff = new StringBuffer("DELETE FROM "
						+ historySchema + ".");
				// count serves only to tell the first parameter from the rest.
				long count = 0;
				String interimName = null;
				List<Object> columnValues = new ArrayList<Object>();

				Iterator<TxnRestoreParamsBean> itr = txnRestoreParamsBean
						.iterator();
				while (itr.hasNext()) {
					TxnRestoreParamsBean restoreParam = itr
							.next();
					if (count == 0) {
						interimName = archiveMetadataDAO.getInterimTableName(
								restoreParam.getInterimId());
						tempBuff.append(interimName + " WHERE ");
						count += 1;
					} else {
						tempBuff.append(" AND ");
					}
					tempBuff.append(" ")
							.append(
									StringUtil.surroundWith(restoreParam
											.getInterimColumnName(), "\"")); // columName
					tempBuff.append(" ").append(restoreParam.getOperatorValue()); // operator
					// Bind a numeric value for numeric columns and a character value otherwise
					String columnType = getInterimColumnType(restoreParam
							.getInterimColumnName(), restoreParam
							.getInterimId(), entityId);
					// The column type is cut to its first six characters. "NUMBER(10)" gives
					// "NUMBER", "DECIMAL" gives "DECIMA", and "FLOAT" stays whole. A type that is
					// not found becomes "" and is bound as a string.
					String partialColumnType = columnType == null ? "" : columnType.length() > 6 ? columnType
							.substring(0, 6)
							: columnType;
					if ("NUMBER".equalsIgnoreCase(partialColumnType)
							|| "DECIMA".equalsIgnoreCase(partialColumnType)
							|| "INTEGE".equalsIgnoreCase(partialColumnType)
							|| "BIGINT".equalsIgnoreCase(partialColumnType)
							|| "FLOAT".equalsIgnoreCase(partialColumnType)) {
						// Numeric values are bound as BigDecimal of the trimmed text, so a
						// non-numeric value throws NumberFormatException before the statement
						// runs.
						tempBuff.append(" ?"); // columnValue for
																		// numeric
																		// data types
						columnValues.add(new BigDecimal(String.valueOf(
								restoreParam.getColumnValue()).trim()));
					} else {
						tempBuff.append(" ?"); // columnValue
						columnValues.add(String.valueOf(restoreParam
								.getColumnValue()));
					}
					tempBuff.append(" ");
				}

				logTableWorking(jobStepId, interimName);
				String stmt = tempBuff.toString();
				log.debug("[deleteFromHistoryInterim] [" + stmt + "] using " + columnValues);
				pStmt = conn.prepareStatement(stmt);
				// The placeholders are bound in the order they were added, and JDBC indexes start
				// at 1.
				for (int i = 0; i < columnValues.size(); i++) {
					pStmt.setObject(i + 1, columnValues.get(i));
				}
				long rowsDeleted = pStmt.executeUpdate();
				// conn commit
				if (commit) {
					conn.commit();
				} else {
					log.debug("[deleteFromHistoryInterim] Skipping Commit");
				}
				logTableDeleted(jobStepId, interimName, rowsDeleted);
			} finally {
				if (pStmt != null) {
					pStmt.close();
				}
				if (commit) {
					closeJdbcTemplate(jdbcTemplate, definitionBean
							.getSourceRepositoryId(), jobId);
				}
			}
		} else if ("JOB_RESTORE".equals(processName)) {

			// A job restore clears, from each interim table that exists in the history schema, the
			// rows tagged with the restored job id. Each table's delete is committed on its own.
			try {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getJdbcTemplateForStaging(definitionBean
							.getSourceRepositoryId(), jobId);
				} else {
					jdbcTemplate = getJdbcTemplateForApps(definitionBean
							.getSourceRepositoryId(), jobId);
				}
				conn = jdbcTemplate.getDataSource().getConnection();

				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get(
						"dbUtilsDAO", definitionBean.getSourcePlatformId());
				int restoreJobId = archiveDefnDAO.getJobIdToRestore(definitionBean
						.getId());

				List<String> interims = archiveMetadataDAO
						.getAllInterimTableNamesForEntity(restoreJobId);
				Iterator<String> itr = interims.iterator();
				while (itr.hasNext()) {
					String interimName = itr.next();
					if (dbUtilsDAO.doesTableExist(interimName, historySchema,
							jdbcTemplate)) {
						logTableWorking(jobStepId, interimName);

						String stmt = "DELETE FROM " + historySchema + "."
								+ interimName + " WHERE " + "VALLAZA_JOB_ID" + " = ?";
						log.debug("[deleteFromHistoryInterim] [" + stmt + "] using " + restoreJobId);
						pStmt = conn.prepareStatement(stmt);
						pStmt.setInt(1, restoreJobId);

						long count = pStmt.executeUpdate();
						conn.commit();
						pStmt.close();
						// Set to null after closing so the finally block does not close the same
						// statement again.
						pStmt = null;

						logTableDeleted(jobStepId, interimName, count);
					}
				}
			} finally {
				if (pStmt != null) {
					pStmt.close();
				}
				closeJdbcTemplate(jdbcTemplate, definitionBean
						.getSourceRepositoryId(), jobId);
			}
		}
	}

	/**
	 * This function performs a delete from the base table using the primary key
	 * columns.
	 */
	public void deleteAnyExistingDataUsingPrimaryKeys(int jobId, int jobStepId,
			String useRowId, int sourceMetaTableId, JdbcTemplate jdbcTemplate,
			DefinitionBean definitionBean, String metaTableSchema,
			String schemaName, String tableName, String destinationSchemaName,
			String destinationTableName, String stagingTableName)
			throws Exception {
		// Builds a delete whose key tuple must appear in a select from the given schema and table,
		// which is aliased X. Without primary keys it returns without deleting.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getSourcePlatformId());

		List<String> primaryKeyColumns = archiveMetadataDAO
				.getPrimaryKeyColumns(sourceMetaTableId);
		if ((primaryKeyColumns == null) || (primaryKeyColumns.size() <= 0)) {
			return;
		}

		String type = "DELETE_USING_PK";
		StringBuffer stagePrimaryKeys = new StringBuffer();
		StringBuffer sourcePrimaryKeys = new StringBuffer();

		// split off the dblink

		String[] tabSplit = destinationTableName.split("@");
		String tabName = "";
		String dbLinkName = "";
		if (tabSplit.length > 0) {
			tabName = tabSplit[0];
		}
		if (tabSplit.length > 1) {
			dbLinkName = "@" + tabSplit[1];
		}
		String deleteSqlStr = "DELETE FROM " + destinationSchemaName + "."
				+ (StringUtil.surroundWithQuotes(tabName)) + dbLinkName
				+ "  WHERE (";
		String countBeforeDeleteSQLStr = "SELECT COUNT(*) FROM "
				+ destinationSchemaName + "."
				+ (StringUtil.surroundWithQuotes(tabName)) + dbLinkName
				+ "  WHERE (";

		// For non-restore runs with USE_ROWID "Y" and platform rowid details present, the
		// platform's rowid column is matched first against VALLAZA_ROWID in the staging table, and
		// the statement type becomes DELETE_USING_ROWID.
		ArchiveDefnDAO defnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", definitionBean.getSourcePlatformId());
		// For non-restore runs with USE_ROWID "Y" and platform rowid details present, the
		// platform's rowid column is matched first against VALLAZA_ROWID in the staging table.
		// The match then continues across the key columns.
		if (!"JOB_RESTORE".equals(defnDAO.getProcessName(definitionBean.getId()))
				&& !"TXN_RESTORE".equals(defnDAO.getProcessName(definitionBean.getId())) 
				&& "Y".equals(useRowId)
				&& (dbUtilsDAO.getRowIdColumnDetails() != null)) {
			stagePrimaryKeys.append("VALLAZA_ROWID");
			sourcePrimaryKeys.append(dbUtilsDAO.getRowIdColumnDetails()[0]);

			type = "DELETE_USING_ROWID";
		}

		// Each key column is added to both lists with a comma before it unless the list is empty,
		// so both lists stay in the same order and the tuples line up.
		Iterator<String> itr = primaryKeyColumns.iterator();
		String primaryKeyColumn;
		while (itr.hasNext()) {
			primaryKeyColumn = itr.next();

			if (stagePrimaryKeys.length() > 0) {
				stagePrimaryKeys.append(",");
				sourcePrimaryKeys.append(",");
			}
			stagePrimaryKeys.append(primaryKeyColumn);
			sourcePrimaryKeys.append(primaryKeyColumn);
		}

		// This produces, for example, "DELETE FROM D."T"  WHERE (r,ID1,ID2) IN (SELECT
		// VALLAZA_ROWID,ID1,ID2 FROM S.ST X)", where r is the platform rowid column. Without
		// rowid details the match is on the keys alone.
		deleteSqlStr = deleteSqlStr + sourcePrimaryKeys.toString()
				+ ") IN (" + "SELECT " + stagePrimaryKeys.toString() + " FROM "
				+ schemaName + "." + tableName + " X" + ")";
		countBeforeDeleteSQLStr = countBeforeDeleteSQLStr
				+ sourcePrimaryKeys.toString() + ") IN (" + "SELECT "
				+ stagePrimaryKeys.toString() + " FROM " + schemaName + "."
				+ tableName + " X" + ")";

		// The pre-delete count runs only when a non-blank staging table name is given and the
		// system property is on.
		if ((stagingTableName != null)
				&& (stagingTableName.trim().length() > 0) &&
				validateRowCountBeforeDelete) {
			Long rowCount = jdbcTemplate.queryForLong(countBeforeDeleteSQLStr);
			archiveMetadataDAO.updateRowCountInRowCountValidationTable(jobId,
					sourceMetaTableId, rowCount);
			archiveMetadataDAO.validateRowCount(jobId, sourceMetaTableId);
		}
		
		// A new connection is taken from the template's data source, and executeQuery commits on
		// it unless a transaction restore keeps it open.
		executeQuery(jobId, jobStepId, deleteSqlStr, jdbcTemplate
				.getDataSource().getConnection(), type, metaTableSchema,
				destinationTableName, definitionBean, stagingTableName);
	}

	/**
	 * Default schema for the delete target is the entity table's own schema. Subclasses can
	 * override this protected method.
	 */
	protected String getTableSchemaName(DefinitionBean definitionBean,
			EntityTableBean entityTableBean) {
		return entityTableBean.getSchema();
	};

	/**
	 * Returns only the fixed prefix and does not use either argument.
	 */
	protected String addSchemaNameAndTableNameToDeleteSqlStmt(
			String schemaName, String tableName) {
		return "DELETE FROM ";
	};

	/**
	 * Finds the interim column by name, ignoring case, among the entity's default columns. Returns
	 * its type, or null when no column matches.
	 */
	private String getInterimColumnType(String columnName, int interimId,
			int entityId) {
		// get the column types
		ArchiveMetadataDAO metadataDao = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		List<InterimDefaultColumnBean> defaultColumnList = metadataDao
				.getDefaultColumns(entityId, interimId);
		Iterator<InterimDefaultColumnBean> itr = defaultColumnList.iterator();
		while (itr.hasNext()) {
			InterimDefaultColumnBean columnBean = itr.next();
			if (columnBean.getColumnName().equalsIgnoreCase(columnName)) {
				return columnBean.getColumnType();
			}
		}
		return null;
	}

	
	/**
	 * Holds running delete counts under keys of the form jobId_jobStepId_tableName, such as
	 * "5_7_EMP". Every accessor is static synchronized, so they all share the class lock.
	 */
	private static HashMap<String, Integer> deleteCountMap = new HashMap<String, Integer>();

	/**
	 * Removes table from map
	 * 
	 */
	public synchronized static void removeTableFromDeleteCountMap(int jobId,
			int jobStepId, String tableName) {
		// Removing a key that is absent leaves the map unchanged.
		String key = "" + jobId + "_" + jobStepId + "_" + tableName;
		if (deleteCountMap.containsKey(key)) {
			deleteCountMap.remove(key);
		}
	}

	/**
	 * Resets the delete count against the given job and jobstep
	 * 
	 */
	public synchronized static void resetDeleteCount(int jobId, int jobStepId,
			String tableName) {

		String key = "" + jobId + "_" + jobStepId + "_" + tableName;
		// Creates the key or overwrites it with zero.
		deleteCountMap.put(key, new Integer(0));
	}

	/**
	 * Increases the delete count against the given job and jobstep
	 * 
	 */
	public synchronized static int increaseDeleteCount(int jobId,
			int jobStepId, String tableName, int count) {
		// Adds count to the stored total and returns the sum, for example 3 plus 4 gives 7. An
		// absent key starts at count itself.
		String key = "" + jobId + "_" + jobStepId + "_" + tableName;
		if (deleteCountMap.containsKey(key)) {
			int newCount = (deleteCountMap.get(key)).intValue() + count;
			deleteCountMap.put(key, new Integer(newCount));
			return newCount;
		}
		deleteCountMap.put(key, new Integer(count));
		;
		return count;
	}

	/**
	 * Returns the delete count set in the map. -1 means nothing exists
	 * against this key.
	 * 
	 */
	public synchronized static int getDeleteCount(int jobId, int jobStepId,
			String tableName) {
		String key = "" + jobId + "_" + jobStepId + "_" + tableName;
		if (deleteCountMap.containsKey(key)) {
			return (deleteCountMap.get(key)).intValue();
		}
		// -1 means the key is absent, as distinct from a stored count of zero.
		return -1;
	}
}
