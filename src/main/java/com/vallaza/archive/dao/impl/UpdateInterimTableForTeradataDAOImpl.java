/*
 * Recomputes the business-rule columns of an interim staging table for one rule order, then sets
 * each row's PURGEABLE_FLAG, using Teradata's UPDATE ... FROM form. executeStep loads the interim
 * columns for the rule order and rewrites each column's condition SQL for job-suffixed tables and,
 * when reference data is used, for other schemas. It then runs one or more updates per column over
 * one staging connection. Loop conditions are only collected during that pass and are rerun until
 * a full round changes no rows. Otherwise, unless a full condition appeared, the first order flags
 * rows whose summed columns are zero, and later orders unflag rows whose sum is positive.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Only the per-rule control flow and the statement text live here; binding, execution, logging and
 * template handling come from inherited methods such as bindParamsAndExecute and logTableUpdated.
 */
public class UpdateInterimTableForTeradataDAOImpl extends UpdateInterimTableDAOImpl {

	@Override
	@SuppressWarnings("unchecked")
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {
		// May be null; it is passed as is to useMetaSchema, which decides whether a meta schema
		// name is looked up.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		// Every UPDATE target is qualified with this staging schema; getAttributeValue is called
		// directly, so the attribute has to exist.
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute(
				"STAGING_USERNAME").getAttributeValue();
		// Metadata and definition DAOs are fetched for the home platform, while the utils DAO is
		// fetched for the source platform that runs the SQL.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
				.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		int interimId = entityStepBean.getInterimId();
		int entityId = entityStepBean.getEntityId();
		int businessRuleOrder = entityStepBean.getBusinessRuleOrder();
		// Only columns belonging to this businessRuleOrder are processed, so each rule order is a
		// separate call to this step.
		List<InterimColumnBean> interimColumns = archiveMetadataDAO.getInterimColumnsForBusinessRuleOrder(
				interimId, businessRuleOrder);
		// Collects the sum expression over all included columns; the purge flag updates after the
		// loop compare it with zero.
		StringBuffer purgeConditionStmtBuffer = new StringBuffer();
		StringBuffer extraPurgeClauseBuffer = new StringBuffer();
		String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
		String parallelEntityRun = null;
		// A missing attribute leaves parallelEntityRun null, and null is treated the same as "Y"
		// below.
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")
				.getAttributeValue();
		}
		// For "Y" or an unset value the job id is appended to the table name, so the name differs
		// per job; any other value keeps the plain name.
		if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
			interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null);
		}
		logToDB(jobStepId, "Updating interim table " + interimTableName + " (" + businessRuleOrder + ")");
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")
				.getAttributeValue();
		JdbcTemplate sourceJdbcTemplate = null;
		// Fixed to false, so the persisted staging template is used here and released in the
		// finally block.
		boolean hasOnlyDefaultSteps = false;
		try {
			if (hasOnlyDefaultSteps) {
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean
						.getSourceRepositoryId(), jobId); 
			} else {
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
						definitionBean.getSourceRepositoryId());
			}
			// This one connection is shared by every update issued for this rule order.
			Connection conn = sourceJdbcTemplate.getDataSource().getConnection();
			AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory
					.get(AMJdbcTemplate.BEAN_NAME);
			String metaSchemaName = null;
			DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
			int pfId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
			archiveMetadataDAO.getProductFamilyVersionId(entityId);
			// metaSchemaName stays null unless useMetaSchema returns false; the null is then
			// passed to every bindParamsAndExecute call.
			if (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId)) {
				metaSchemaName = amJdbcTemplate.queryForObject(
					"ARCHIVE#ENTITY#META_SCHEMA_NAME", getHomePlatformId(),
					new Object[] { Integer.valueOf(entityId) }, String.class);
				log.info("Using metaSchemaName " + metaSchemaName);
			}
			
			String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")
					.getAttributeValue();
			boolean archiveFromHistory = false;
			String refDataRepId = null;
			// A PURGE_ONLY process reads REF_DATA_REP_ID from the source repository; any other
			// process reads it from the destination repository.
			if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
				refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID") == null ? null
						: definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			} else {
				refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID") == null ? null
						: definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();	
			}
			// A non-blank id switches on history mode, and that id is later parsed with
			// Integer.parseInt, so it must be numeric.
			if (refDataRepId != null && refDataRepId.trim().length() > 0) {
				archiveFromHistory = true;
			}
			boolean containsLoopCondition = false;
			boolean containsNonLoopCondition = false;
			boolean containsFullCondition = false;
			String conditionStmt = null;
			List<String> updateStmtListForLoopCondition = new ArrayList<String>();
			for (int i = 0; i < interimColumns.size(); i++) {
				InterimColumnBean interimColumnBean = interimColumns.get(i);
				String conditionType = interimColumnBean.getConditionType();
				String interimColumnName = interimColumnBean.getColumnName();
				logToDB(jobStepId, "Business rule: " + interimColumnName + " (" + conditionType + ")");
				// Applies the same job-id rule as the table name, so condition SQL refers to the
				// job-specific interim tables in the staging schema.
				if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
					conditionStmt = archiveMetadataDAO.appendJobIdtoInterim(jobId,
							interimColumnBean.getConditionStatement(), stagingSchemaName);
				}
				else {
					conditionStmt = interimColumnBean.getConditionStatement();
				}
				// In history mode, unmanaged table schemas are rewritten using the dblink and
				// reference repository, then the entity tables' schema is set to the apps schema.
				if (archiveFromHistory) {
					conditionStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(conditionStmt, 
							entityStepBean.getEntityId(), getDblinkName(jobId, jobStepId), 
							definitionBean.getSourceRepositoryId(), Integer.parseInt(refDataRepId));
					conditionStmt = archiveUtilsDAO.replaceSchemaName(conditionStmt, 
							archiveMetadataDAO.getEntityTables(entityStepBean.getEntityId()), appsSchemaName);
				}
				boolean excludeFromSum = interimColumnBean.isExcludeFromSumFlag();
				// Check for mixing loop condition with any other condition. 
				// Mixing with another loop condition is OK.
				if ((containsNonLoopCondition && "L".equalsIgnoreCase(conditionType))
						|| (containsLoopCondition && !"L".equalsIgnoreCase(conditionType))) {
					// Raised at the first conflicting column, after earlier columns' updates have
					// already run; for example S then L fails when L is reached, and L then W
					// fails at W.
					String errorMessage = "Error! Loop condition type mixed with other condition type with same business rule order.";
					throw new Exception(errorMessage);
				}
				// Excluded columns add nothing to the sum; two included columns C1 and C2 give
				// "fn(C1,0)+fn(C2,0)", where fn comes from getNullCheckFuntionName.
				if (!excludeFromSum) {
					if (purgeConditionStmtBuffer.length() > 0) {
						purgeConditionStmtBuffer.append("+");
					}
					purgeConditionStmtBuffer.append(getNullCheckFuntionName());
					purgeConditionStmtBuffer.append("(");
					purgeConditionStmtBuffer.append(interimColumnName);
					purgeConditionStmtBuffer.append(",0)");
				}
				// Clauses are appended raw with no separator and later placed after the sum
				// comparison, so each is spliced verbatim into the WHERE text.
				String extraPurgeClause = interimColumnBean.getExtraPurgeClause();
				if (extraPurgeClause != null && !"".equals(extraPurgeClause.trim())) {
					extraPurgeClauseBuffer.append(extraPurgeClause);
				}
				String updateStmt = "";
				// S sets the column to the condition expression; with a null condition the builder
				// adds no WHERE, so every row is updated.
				if ("S".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					String setClause = interimColumnName + " = " + conditionStmt;
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, setClause, null);
					int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams,
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, true);
					logTableUpdated(jobStepId, interimTableName, count);
				} else if ("W".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					String setClause = interimColumnName + " = 1 ";
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, setClause, conditionStmt);
					int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams,
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, true);
					logTableUpdated(jobStepId, interimTableName, count);
					setClause = interimColumnName + " = 0 ";
					String whereClause = interimColumnName + " IS NULL";
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, setClause, whereClause);
					count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams,
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, false);
					logTableUpdated(jobStepId, interimTableName, count);
				} else if ("F".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					String setClause = interimColumnName + " = NULL ";
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, setClause, conditionStmt);
					int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams,
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, true);
					logTableUpdated(jobStepId, interimTableName, count);
					containsFullCondition = true;
				} else if ("L".equalsIgnoreCase(conditionType)) {
					containsLoopCondition = true;
					String setClause = interimColumnName + " = NULL " + ", " + "PURGEABLE_FLAG"
							+ " = 'N'";
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, setClause, conditionStmt);
					updateStmtListForLoopCondition.add(updateStmt);
				}
			}
			String extraPurgeClause = extraPurgeClauseBuffer.toString();
			if (containsLoopCondition) {
				// Repeat the loop updates until no more rows are affected.
				while (true) {
					// Sums the rows changed by all loop statements in one round, and the loop ends
					// only when a whole round changes zero rows.
					int count = 0;
					for (String updateStmtForLoopCondition : updateStmtListForLoopCondition) {
						// Reassigns the loop variable only, so the list keeps the unbound text and
						// every round starts from the stored statements.
						updateStmtForLoopCondition = archiveUtilsDAO.bindParams(
								updateStmtForLoopCondition, entityParams, definitionBean
										.getSourceRepositoryId());						
						int temp = bindParamsAndExecute(conn, jobId, updateStmtForLoopCondition, entityParams, 
								sourceSchemaName, metaSchemaName, interimTableName, definitionBean, true);
						logTableUpdated(jobStepId, interimTableName, temp);
						count += temp;
					}
					if (count == 0) {
						break;
					}
				}
			} else if (businessRuleOrder == 1 && !containsFullCondition) {
				// First rule order without a full condition: this establishes the initial Y or N
				// flag on each row.
				String updateStmt = "";
				if (purgeConditionStmtBuffer != null && purgeConditionStmtBuffer.toString().trim().length() > 0) {
					// For example "fn(C1,0)+fn(C2,0) = 0 " plus any extra clauses marks rows 'Y'
					// when every included column is zero or null.
					String condition = purgeConditionStmtBuffer.toString() + " = 0 " + extraPurgeClause;
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, "PURGEABLE_FLAG" + " = 'Y'", condition);
					int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams, 
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, false);
					logTableUpdated(jobStepId, interimTableName, count);
				}
				// Rows left with a NULL flag get 'N'; the "A." alias matches the alias written by
				// getPlatformSpecificUpdateStatement.
				updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
						interimTableName, "PURGEABLE_FLAG" + " = 'N'",
						"A." + "PURGEABLE_FLAG" + " is NULL");
				int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams, 
				sourceSchemaName, metaSchemaName, interimTableName, definitionBean, false);
				logTableUpdated(jobStepId, interimTableName, count);
			} else if (!containsFullCondition) {
				// Later rule orders can only demote rows: a row flagged 'Y' whose sum is positive
				// becomes 'N', and rows already 'N' stay 'N'.
				String updateStmt = "";
				if (purgeConditionStmtBuffer != null && purgeConditionStmtBuffer.toString().trim().length() > 0) {
					String condition = "A." + "PURGEABLE_FLAG"
							+ " = 'Y' AND " + purgeConditionStmtBuffer.toString() + "> 0 "
							+ extraPurgeClause;
					updateStmt = getPlatformSpecificUpdateStatement(stagingSchemaName,
							interimTableName, "PURGEABLE_FLAG" + " = 'N' ",
							condition);
					
					int count = bindParamsAndExecute(conn, jobId, updateStmt, entityParams, 
							sourceSchemaName, metaSchemaName, interimTableName, definitionBean, false);
					logTableUpdated(jobStepId, interimTableName, count);
				}
			}
		} finally {
			// Closes or releases the template to match the way it was obtained in the try block.
			if (hasOnlyDefaultSteps) {
				closeJdbcTemplate(sourceJdbcTemplate, definitionBean
						.getSourceRepositoryId(), jobId); 
			} else {
				releaseJdbcTemplate(sourceJdbcTemplate);
			}
		}
	}

	// Teradata-specific statement is used here.
	protected String getPlatformSpecificUpdateStatement(String schemaName,
			String tableName, String setClause, String condition) {
        // For schema STG, table T, set "X = 0 " and condition "X IS NULL" this builds "UPDATE  A
        // FROM STG.T AS A  SET X = 0  WHERE X IS NULL".
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("UPDATE ");
        sqlBuffer.append(" A FROM ");
        sqlBuffer.append(schemaName);
        sqlBuffer.append(".");
        sqlBuffer.append(tableName);
        sqlBuffer.append(" AS A ");
        sqlBuffer.append(" SET ");
        sqlBuffer.append(setClause);
        // A null or blank condition omits the WHERE clause, so the update applies to every row of
        // the table.
        if (condition != null && !"".equals(condition.trim())) {
        	sqlBuffer.append(" WHERE ");
        	sqlBuffer.append(condition);
        }
        return sqlBuffer.toString();
	}
}
