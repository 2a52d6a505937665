/*
 * Applies one business-rule order's conditions to an interim table in the staging schema, then
 * sets that table's PURGEABLE_FLAG column. executeStep loads the interim columns for the step's
 * order and rewrites each column's condition statement for job-specific interim names and, when
 * history is used, for schema names. It then issues an UPDATE for the column according to its
 * condition type, while loop-type updates are only collected and rerun until a pass changes no
 * rows. Every UPDATE goes through bindParamsAndExecute, which fixes schema names, binds entity
 * parameters through bindParams and commits on one shared connection. Columns that are not
 * loop-type also add to a COALESCE sum, which later decides which rows are purgeable.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Inherits logToDB, logTableUpdated, log and the staging JdbcTemplate acquire and release methods
 * from EntityStepDAOImpl.
 */
public class UpdateInterimTableDAOImpl extends EntityStepDAOImpl implements
		InformiaArchiveConstants {

	/**
	 * Query key passed to AMJdbcTemplate.queryForObject with the entity id as its only argument,
	 * returning a single schema name string.
	 */
	public static final String GET_META_SCHEMA_FOR_ENTITY = "ARCHIVE#ENTITY#META_SCHEMA_NAME";
	
	/**
	 * The source repository attributes STAGING_USERNAME and APPS_USERNAME must be present, because
	 * getAttributeValue is called on them with no null check.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {

		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get(
				"archiveUtilsDAO", definitionBean.getSourcePlatformId());
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
		int interimId = entityStepBean.getInterimId();
		int entityId = entityStepBean.getEntityId();
		int businessRuleOrder = entityStepBean.getBusinessRuleOrder();
		List<InterimColumnBean> interimColumns = archiveMetadataDAO
				.getInterimColumnsForBusinessRuleOrder(interimId,
						businessRuleOrder);
		// Builds a sum such as COALESCE("C1",0)+COALESCE("C2",0) over the columns included in the
		// sum. Extra purge clauses are joined with no separator, so each clause must carry its own
		// leading space and AND.
		StringBuffer purgeConditionStmtBuffer = new StringBuffer();
		StringBuffer extraPurgeClauseBuffer = new StringBuffer();

		String interimTableName = archiveMetadataDAO
				.getInterimTableName(interimId);
		// done for Parallel Entity Run Feature
		String parallelEntityRun = null;
		if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null)
	    {
		    parallelEntityRun = definitionBean
			.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")
			.getAttributeValue();
		
		}

		// A missing attribute counts as enabled, so both null and "Y" switch to the job-specific
		// interim table name, and any other value keeps the shared name.
		if ("Y".equalsIgnoreCase(parallelEntityRun)
			|| parallelEntityRun == null) {
		    interimTableName = archiveMetadataDAO.appendJobIdtoInterim(
					jobId, interimTableName.trim(), null);
		}
		
		logToDB(jobStepId, "Updating interim table " + interimTableName + " ("
				+ businessRuleOrder + ")");
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String metaSchemaName = null;
		JdbcTemplate sourceJdbcTemplate = null;
		// the flag is always false, so the connection is obtained from the persisted pool
		boolean hasOnlyDefaultSteps = false;
		try {
			if (hasOnlyDefaultSteps) {
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
			} else {
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,definitionBean.getSourceRepositoryId());
			}
			Connection conn = sourceJdbcTemplate.getDataSource().getConnection();

			AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
			DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
			int pfId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
			archiveMetadataDAO.getProductFamilyVersionId(entityId);
			// metaSchemaName stays null when useMetaSchema returns true, and bindParamsAndExecute
			// then rewrites statements with the source schema only.
			if(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId)){
				metaSchemaName = amJdbcTemplate.queryForObject(GET_META_SCHEMA_FOR_ENTITY,getHomePlatformId(), new Object[] {Integer.valueOf(entityId)},String.class);
				log.info("Using metaSchemaName " + metaSchemaName);
			}
			String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
			boolean archiveFromHistory = false;
			String refDataRepId = null;
			String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
			// For PURGE_ONLY the reference repository comes from the source side, otherwise from
			// the destination side. A non-blank value turns on archiveFromHistory, and the value
			// must then parse as an int for replaceUnmanagedTableSchemaName.
			if("PURGE_ONLY".equalsIgnoreCase(processName)){
				refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID") == null ? null : definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}else{
				refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID") == null ? null : definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}
			if((refDataRepId != null) && (refDataRepId.trim().length() > 0))
				archiveFromHistory = true;
	
			boolean containsLoopCondition = false;
			boolean containsNonLoopCondition = false;
			boolean containsFullCondition = false;
			String conditionStmt = null;
			List<String> updateStmtListForLoopCondition = new ArrayList<String>();
			for (int i = 0; i < interimColumns.size(); i++) {
				// get column name and business rule
				InterimColumnBean interimColumnBean = interimColumns.get(i);
				String conditionType = interimColumnBean.getConditionType();
				String interimColumnName = interimColumnBean.getColumnName();
				logToDB(jobStepId, "Business rule: " + interimColumnName + " ("
						+ conditionType + ")");
				// Read again from the bean for every column, so rewrites from one column never
				// carry into the next.
				conditionStmt = interimColumnBean.getConditionStatement();

				// unless parallel entity run is disabled, point the rule at the job's interim tables
				if ("Y".equalsIgnoreCase(parallelEntityRun) || (parallelEntityRun == null)) {
					conditionStmt = archiveMetadataDAO.appendJobIdtoInterim(jobId,
							interimColumnBean.getConditionStatement(),stagingSchemaName);
		    	}
				
				if(archiveFromHistory){
					conditionStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(conditionStmt, entityStepBean.getEntityId(), getDblinkName(jobId,jobStepId) , definitionBean.getSourceRepositoryId(),  Integer.parseInt(refDataRepId));
					conditionStmt = archiveUtilsDAO.replaceSchemaName(conditionStmt,archiveMetadataDAO.getEntityTables(entityStepBean.getEntityId()),appsSchemaName);
				}
				boolean excludeFromSum = interimColumnBean.isExcludeFromSumFlag();
				// && binds tighter than ||, so this rejects an L column after any S, W or F
				// column, and the reverse. The check runs per column, so the earlier columns'
				// updates are already committed when it throws.
				if (containsNonLoopCondition && "L".equalsIgnoreCase(conditionType) || 
						containsLoopCondition && !"L".equalsIgnoreCase(conditionType)) {
					String errorMessage = "Error! Loop condition type mixed with other condition type with same business rule order.";
					throw new Exception(errorMessage);
				}		
				
				// Excluded columns are still updated below but add nothing to the purge sum.
				if (!excludeFromSum) {
					// sum of the rule columns, used for the purgeable flag update
					if (purgeConditionStmtBuffer.length() > 0) {
						purgeConditionStmtBuffer.append("+");
					}
					purgeConditionStmtBuffer.append(getNullCheckFuntionName());
					purgeConditionStmtBuffer.append("(");
					purgeConditionStmtBuffer.append(interimColumnName);
					purgeConditionStmtBuffer.append(",0)");
				}
				
				String extraPurgeClause = interimColumnBean.getExtraPurgeClause();
				if (extraPurgeClause != null && !("".equals(extraPurgeClause.trim()))) {
					extraPurgeClauseBuffer.append(extraPurgeClause);
				}

				// execute update
				String updateStmt = "";
				// S has no WHERE clause, so every row's column gets the value of the condition
				// expression.
				if ("S".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					// update table set intxt1=condition_str

					updateStmt = "UPDATE "
							+ (StringUtil.surroundWithQuotes(stagingSchemaName)) 
							+ "."
							+ (StringUtil
									.surroundWithQuotes(interimTableName))
							+ " A "
							+ "SET A."
							+ (StringUtil
									.surroundWithQuotes(interimColumnName))
							+ " = "
							+ conditionStmt;
					int count = bindParamsAndExecute(conn, jobId, updateStmt,
							entityParams, sourceSchemaName, metaSchemaName,
							interimTableName, definitionBean, true);
					logTableUpdated(jobStepId, interimTableName, count);
				} else if ("W".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					updateStmt = " UPDATE "

							+ (StringUtil.surroundWithQuotes(stagingSchemaName)) + "."
							+ (StringUtil
									.surroundWithQuotes(interimTableName))
							+ " A " + "SET A."
							+ (StringUtil
									.surroundWithQuotes(interimColumnName))
							+ " = 1 " + " WHERE " + conditionStmt;
					int count = bindParamsAndExecute(conn, jobId, updateStmt,
							entityParams, sourceSchemaName, metaSchemaName,
							interimTableName, definitionBean, true);
					logTableUpdated(jobStepId, interimTableName, count);
					// replace the remaining condition columns with 0
					updateStmt = "UPDATE "
							+ (StringUtil.surroundWithQuotes(stagingSchemaName))
							+ "."
							+ (StringUtil
									.surroundWithQuotes(interimTableName))
							+ " A "
							+ "SET A."
							+ (StringUtil
									.surroundWithQuotes(interimColumnName))
							+ " = 0 " + "WHERE A."
							+ (StringUtil
									.surroundWithQuotes(interimColumnName))
							+ " IS NULL";
					count = bindParamsAndExecute(conn, jobId, updateStmt,
							entityParams, sourceSchemaName, metaSchemaName,
							interimTableName, definitionBean, false);
							logTableUpdated(jobStepId, interimTableName, count);
				} else if ("F".equalsIgnoreCase(conditionType)) {
					containsNonLoopCondition = true;
					updateStmt = " UPDATE " + (StringUtil.surroundWithQuotes(stagingSchemaName))
							+ "." + (StringUtil.surroundWithQuotes(interimTableName)) + " A "
							+ "SET A." + (StringUtil.surroundWithQuotes(interimColumnName)) + " = NULL "
							+ "WHERE " + conditionStmt;
					int count = bindParamsAndExecute(conn, jobId, updateStmt,
							entityParams, sourceSchemaName, metaSchemaName,
							interimTableName, definitionBean, true);
							logTableUpdated(jobStepId, interimTableName, count);
					containsFullCondition = true;
				} else if ("L".equalsIgnoreCase(conditionType)) {
					containsLoopCondition = true;
					updateStmt = " UPDATE " + (StringUtil.surroundWithQuotes(stagingSchemaName)) +"." + (StringUtil.surroundWithQuotes(interimTableName)) + " A "
							 + " SET A." + (StringUtil.surroundWithQuotes(interimColumnName)) + " = NULL "
							 + " ,A.\"PURGEABLE_FLAG\" = 'N' "
							 + " WHERE " + conditionStmt;
					updateStmtListForLoopCondition.add(updateStmt);
				}
				
			}
	
			String extraPurgeClause = extraPurgeClauseBuffer.toString();
			// count totals the rows changed across one full pass over all loop statements. For
			// example, passes changing 5, then 2, then 0 rows stop after the third pass. The
			// return skips every PURGEABLE_FLAG step that follows.
			if (containsLoopCondition) {
				// repeat the loop updates until none of them changes a row
				int count = 0;
				while (true) {
					for (String updateStmtForLoopCondition : updateStmtListForLoopCondition) {	
						updateStmtForLoopCondition = archiveUtilsDAO.bindParams(updateStmtForLoopCondition, entityParams, definitionBean.getSourceRepositoryId());
						 int temp = bindParamsAndExecute(conn, jobId, updateStmtForLoopCondition,
								entityParams, sourceSchemaName, metaSchemaName,
								interimTableName, definitionBean, true);
						logTableUpdated(jobStepId, interimTableName, temp);
						count += temp;						
					}
					if (count == 0)
						break;
					count = 0;
				}
				
				return;
				
			}
			// Order 1 first marks rows whose rule sum is 0 as 'Y', then sets every flag still NULL
			// to 'N'. For example, C1=0 and C2=1 give a sum of 1, so that row ends 'N'.
			if ((businessRuleOrder == 1) && !containsFullCondition) {
			
				String updateStmt = "";
				// The buffer is empty when no columns were read or every column is excluded from
				// the sum; then no row becomes 'Y', and the next update marks all unflagged rows
				// 'N'.
				if ((purgeConditionStmtBuffer != null) && (purgeConditionStmtBuffer.toString().trim().length() > 0)) {
					updateStmt = "UPDATE "
							+ (StringUtil.surroundWithQuotes(stagingSchemaName))
							+ "."
							+ (StringUtil
									.surroundWithQuotes(interimTableName))
							+ " A "
							+ "SET A.\"PURGEABLE_FLAG\" = 'Y'"
							+ " WHERE " + purgeConditionStmtBuffer.toString()
							+ " = 0 " + extraPurgeClause;
					int count = bindParamsAndExecute(conn, jobId, updateStmt,
							entityParams, sourceSchemaName, metaSchemaName,
							interimTableName, definitionBean, false);
					logTableUpdated(jobStepId, interimTableName, count);
				}
				// set PURGEABLE_FLAG = N where PURGEABLE_FLAG is blank
				updateStmt = "UPDATE "
						+ (StringUtil.surroundWithQuotes(stagingSchemaName))
						+ "."
						+ (StringUtil.surroundWithQuotes(interimTableName))
						+ " A "
						+ "SET A.\"PURGEABLE_FLAG\" = 'N'"
						+ " WHERE A.\"PURGEABLE_FLAG\""
						+ " is NULL";
				
				int count = bindParamsAndExecute(conn, jobId, updateStmt,
						entityParams, sourceSchemaName, metaSchemaName,
						interimTableName, definitionBean, false);
				logTableUpdated(jobStepId, interimTableName, count);
			} else {
				// Orders after 1 never add 'Y'. They only turn 'Y' rows to 'N' when any of this
				// order's included columns is non-zero, for example a sum of 0+1 = 1 > 0.
				if (!containsFullCondition) {
					String updateStmt = "";
					if ((purgeConditionStmtBuffer != null) && (purgeConditionStmtBuffer.toString().trim().length() > 0)) {
						updateStmt = "UPDATE "
								+ (StringUtil.surroundWithQuotes(stagingSchemaName))
								+ "."
								+ (StringUtil
										.surroundWithQuotes(interimTableName))
								+ " A "
								+ "SET A.\"PURGEABLE_FLAG\" = 'N'"
								+ " "
								+ "WHERE A.\"PURGEABLE_FLAG\""
								+ " = 'Y'" + " AND "
								+ purgeConditionStmtBuffer.toString()
								+ "> 0 " + extraPurgeClause;
						int count = bindParamsAndExecute(conn, jobId,
								updateStmt, entityParams, sourceSchemaName,
								metaSchemaName, interimTableName, definitionBean,
								false);
						logTableUpdated(jobStepId, interimTableName, count);
					}
				}
			}

		} finally{
			// Must mirror the branch that acquired the template, closing a per-job template or
			// releasing a persisted one.
			if(hasOnlyDefaultSteps)
			{
				closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
			}
			else{
				releaseJdbcTemplate(sourceJdbcTemplate);
			}
		}
	}

	/**
	 * The returned name wraps each rule column as NAME(col,0) in the purge sum, so NULL columns
	 * count as 0; a subclass that overrides it changes the SQL function used.
	 */
	protected String getNullCheckFuntionName() {
		log.debug("********** in getNullCheckFuntionName ********** returning COALESCE ");
		return "COALESCE";
	}

	/**
	 * Rewrites schema names, binds entity parameters, executes one UPDATE and commits, returning
	 * the affected row count. validateBeforeAddingDop is passed through to bindParams unchanged.
	 */
	protected int bindParamsAndExecute(Connection conn, int jobId,
			String stmt, List<EntityParamBean> entityParams,
			String sourceSchemaName, String metaSchemaName,
			String interimTableName, DefinitionBean definitionBean, boolean validateBeforeAddingDop)
			throws Exception {

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getSourcePlatformId());
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get(
				"archiveUtilsDAO", definitionBean.getSourcePlatformId());

    // A meta schema distinct from the source schema is passed alongside it; otherwise, including
    // when metaSchemaName is null or equal ignoring case, only the source schema is used.
    if ((metaSchemaName != null)
	    && !metaSchemaName.equalsIgnoreCase(sourceSchemaName)) {
		stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt,
			metaSchemaName, sourceSchemaName);
    }
    else {
		stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt,
			sourceSchemaName);
    }

		// put bind parameter constants like ${sysdate}
		String[] stmtAndDop = bindParams(conn, stmt, entityParams, sourceSchemaName, interimTableName, definitionBean, validateBeforeAddingDop);
		// Element 1 is the parallel DML flag. bindParams in this class always returns "N", so the
		// parallel branches below run only when a subclass returns "Y".
		stmt = stmtAndDop[0];
		
		PreparedStatement pstmt = conn.prepareStatement(stmt);
		log.info(stmt);
		int count = 0;
		try {
			// With parallel DML, a commit comes before enabling it and another after the update
			// before disabling it. A final commit follows in every case, so each statement is
			// committed on its own.
			if("Y".equals(stmtAndDop[1])){
				conn.commit();
				dbUtilsDAO.enableParallelDml(conn);
			}
			count = pstmt.executeUpdate();
			if("Y".equals(stmtAndDop[1])){
				conn.commit();
				dbUtilsDAO.disableParallelDml(conn);
			}
			conn.commit();
		} 
		catch (SQLException sqle){
			sqle.printStackTrace();
			throw new Exception("SQL exception " + sqle.getMessage() + " occurred while executing statement: " + stmt);
		}
		finally {
			if (pstmt != null)
				pstmt.close();
		}
		return count;
	}

	/**
	 * This binds values from a list of bind params
	 * @param conn 
	 * @param stmt
	 * @param entityParams
	 * @param sourceSchemaName 
	 * @param interimTableName 
	 * @param definitionBean
	 * @param validateBeforeAddingDop
	 * @return the bound statement and the parallel DML flag
	 * @throws Exception 
	 */
	protected String[] bindParams(Connection conn, String stmt, List<EntityParamBean> entityParams, String sourceSchemaName, String interimTableName, DefinitionBean definitionBean, boolean validateBeforeAddingDop) throws Exception {
	    // This implementation uses only stmt, entityParams and the definition's source platform
	    // and repository ids, and always reports parallel DML as "N".
	    ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
		.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
	    stmt = archiveUtilsDAO.bindParams(stmt, entityParams, definitionBean.getSourceRepositoryId()); 
	    return new String[]{stmt,"N"};
	} 

}
