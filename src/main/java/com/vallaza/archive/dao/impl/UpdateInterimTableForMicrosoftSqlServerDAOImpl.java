/*
 * Recomputes the per-row condition columns and the PURGEABLE_FLAG of a job's interim table in the
 * staging schema for one business rule order, using SQL Server syntax. executeStep reads the
 * interim columns for the step's rule order and rewrites each column's condition statement for the
 * right schema. It then builds an UPDATE per column according to its condition type (S, W, F or L)
 * and runs each one through bindParamsAndExecute. That method fixes schema names, binds parameters
 * through bindParams, executes on one staging connection and commits after every statement.
 * Loop-type statements are rerun until a pass changes no rows; otherwise PURGEABLE_FLAG is set
 * from the sum of the non-excluded columns.
 */
package com.vallaza.archive.dao.impl;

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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This is responsible for updating the interim table.
 */
public class UpdateInterimTableForMicrosoftSqlServerDAOImpl extends
		UpdateInterimTableDAOImpl {

/**
 * This method is created to replace aliases with the interim table name	
 * @param stmt
 * @param tableName
 * @return
 */
private String replaceAliasForSQLServer(String stmt, String tableName) {
	//The pattern in the regular expression should be matched with the entity alias in the condition stmt 
    String regexStr = "[\\s\\,\\(]A\\.";
    // Matches "A." only when it follows whitespace, a comma or an opening parenthesis, ignoring
    // case. For example, with tableName "STG.INT_1", "WHERE A.ID = X.A.ID" becomes "WHERE
    // STG.INT_1.ID = X.A.ID", and an "A." at the very start of the string is not matched because
    // it has no preceding character.
    Matcher m = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE).matcher(stmt);
    StringBuffer strBuffer= new StringBuffer();
    while(m.find()){
		String groupStr = m.group();
		// Only the "A." part of the match is replaced, so the leading space, comma or parenthesis
		// stays in place.
		groupStr = groupStr.replaceAll("(?i)A\\.", tableName+".");
		m.appendReplacement(strBuffer, groupStr);
	}
    // Copies the text after the last match; when nothing matched, the result equals the input
    // statement.
    m.appendTail(strBuffer);
    return strBuffer.toString();
}
	
/**
 * Runs the parent's binding first and then points alias A at the staging-schema-qualified interim
 * table. This override always returns "N" as the second element, so bindParamsAndExecute never
 * toggles parallel DML for statements it prepares.
 */
protected String[] bindParams(Connection conn, String stmt,
			List<EntityParamBean> entityParams,
			String sourceSchemaName,String interimTableName,DefinitionBean definitionBean, boolean validateBeforeAddingDop) throws Exception {
		// Only the bound statement is kept; the parent's parallel flag is replaced by "N" below.
		stmt = super.bindParams(conn, stmt, entityParams, sourceSchemaName,interimTableName, definitionBean, validateBeforeAddingDop)[0];
		RepositoryAttributeBean stagingSchemaBean = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME");
		String stagingSchemaName  = stagingSchemaBean.getAttributeValue();		
		return new String[] {replaceAliasForSQLServer(stmt,stagingSchemaName+"."+interimTableName),"N"};
		}
	
	
	/**
	 * Processes every interim column of the step's business rule order on one staging connection.
	 * It returns early after the loop-condition passes, so in that case none of the purge-flag
	 * updates at the end run.
	 */
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {
		
		
		RepositoryAttributeBean useMetaSchemaBean = definitionBean
				.getSourceRepositoryAttribute("USE_META_SCHEMA");	
	
		// This flag is false when the branch is reached, so the persisted staging template is used
		// and the finally block releases it rather than closing it.
		boolean hasOnlyDefaultSteps = false;

		JdbcTemplate sourceJdbcTemplate = null;
		
		
		try {
			
			
			RepositoryAttributeBean stagingSchemaBean = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME");
			String stagingSchemaName  = stagingSchemaBean.getAttributeValue();
			ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
					.get("archiveMetadataDAO", definitionBean
							.getSourcePlatformId());
			
			ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
			.get("archiveUtilsDAO", definitionBean
					.getSourcePlatformId());
			ArchiveDefnDAO  archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory
											.get("archiveDefnDAO",getHomePlatformId());
			//Get the business rule order
			int interimId = entityStepBean.getInterimId();
			int entityId = entityStepBean.getEntityId();
			int businessRuleOrder = entityStepBean.getBusinessRuleOrder();
			// These columns drive everything below: each contributes one condition statement and,
			// unless excluded, one term of the purge sum.
			List<InterimColumnBean> interimColumns = archiveMetadataDAO.getInterimColumnsForBusinessRuleOrder(interimId,businessRuleOrder);
			StringBuffer purgeConditionStmtBuffer = new StringBuffer();
			StringBuffer extraPurgeClauseBuffer = new StringBuffer();
			String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
			
			
			String parallelEntityRun = null;
    		// When PARALLEL_ENTITY_RUN is missing or "Y", the table name is passed through
    		// appendJobIdtoInterim with this job id; any other value keeps the stored name.
    		if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
    			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();	
    		}
    		if(("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null ))
    		interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId,interimTableName.trim(),null);
    		
			logTableWorking(jobStepId, interimTableName);
			
			String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();	
			
			hasOnlyDefaultSteps = false;
			
			if (hasOnlyDefaultSteps) {
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean
						.getSourceRepositoryId(), jobId);
			} else {
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(
						jobId, definitionBean
								.getSourceRepositoryId());
			}
		
                // All statements of this step run on this single connection, and
                // bindParamsAndExecute commits after each one.
                Connection conn = sourceJdbcTemplate.getDataSource().getConnection();
                AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
                // Stays null unless the meta schema applies; null selects the source-schema
                // rewriting below and the two-argument schema fix in bindParamsAndExecute.
                String metaSchemaName = null;
            //Check if the USE_META_SCHEMA flag is set 
            
            DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());
            int pfId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
            archiveMetadataDAO.getProductFamilyVersionId(entityId);
            if(archiveMetadataDAO.useMetaSchema(useMetaSchemaBean,pfId)){
                
            	metaSchemaName = amJdbcTemplate.queryForObject("ARCHIVE#ENTITY#META_SCHEMA_NAME", getHomePlatformId(), new Object[] {entityId},String.class);
            	System.out.println("Using metaSchemaName "+metaSchemaName);

                  // Keeps the part after the first dot of the source schema. For example, source
                  // "DB1.dbo" and meta "META" give "META.dbo".
                  if(sourceSchemaName.contains(".")){
                        metaSchemaName = metaSchemaName + "." + sourceSchemaName.substring(sourceSchemaName.indexOf(".")+1,sourceSchemaName.length());
                  }
     
            	System.out.println("Using metaSchemaName "+metaSchemaName);
            }
			
            boolean archiveFromHistory = false;
			String  refDataRepId = null;
			// PURGE_ONLY definitions read REF_DATA_REP_ID from the source repository and all
			// others from the destination; a non-blank value switches condition rewriting to the
			// history path.
			if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId())))
				 refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID") == null ? null : definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			else
				 refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID") == null ? null : definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
    		if(refDataRepId != null && refDataRepId.trim().length()>0)
    			archiveFromHistory = true;
    		
    		boolean containsLoopCondition = false;
			boolean containsNonLoopCondition = false;
			boolean containsFullCondition = false;
			String conditionStmt = null;
			// Loop statements are only collected in the column loop and are executed later in
			// repeated passes.
			List<String> updateStmtListForLoopCondition = new ArrayList<String>();
			
			for (int i = 0; i < interimColumns.size(); i++) {
				InterimColumnBean interimColumnBean = interimColumns
						.get(i);

				String conditionType = interimColumnBean.getConditionType();
				String interimColumnName = interimColumnBean.getColumnName();
				
				
				// Each column's condition statement is taken from metadata and passed through
				// appendJobIdtoInterim with the job id and the staging schema name.
				conditionStmt = archiveMetadataDAO.appendJobIdtoInterim(jobId,interimColumnBean.getConditionStatement(),stagingSchemaName);
				
				if(archiveFromHistory){
					// On the history path, refDataRepId must parse as an integer, or a
					// NumberFormatException ends the step.
					conditionStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(conditionStmt, entityStepBean.getEntityId(), getDblinkName(jobId, jobStepId),definitionBean.getSourceRepositoryId(), Integer.parseInt(refDataRepId));
                    conditionStmt = archiveUtilsDAO.replaceSchemaName(conditionStmt, archiveMetadataDAO.getEntityTables(entityStepBean.getEntityId()), sourceSchemaName);
				}else if(metaSchemaName != null){
					// Outside the history path, only product families 3 and 7 get a schema
					// substitution, using the meta schema if one was resolved and the source
					// schema otherwise; other families keep the statement as it is.
					if(pfId == 3){
							conditionStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(conditionStmt,"SIEBEL", metaSchemaName); 
					}else if(pfId == 7){
							conditionStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(conditionStmt,"DELTEK", metaSchemaName);	
					}
				}else{
					if(pfId == 3){
						conditionStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(conditionStmt,"SIEBEL", sourceSchemaName); 
					}else if(pfId == 7){
						conditionStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(conditionStmt,"DELTEK", sourceSchemaName);	
				}
				
				}
				
				boolean excludeFromSum = interimColumnBean.isExcludeFromSumFlag();
				// The flags are set only after this check, so the first column always passes. For
				// example, an S column followed by an L column throws on the L, and an L followed
				// by any non-L type throws as well.
				if ((containsNonLoopCondition && 
						"L"
							.equalsIgnoreCase(conditionType))
						|| (containsLoopCondition && 
							!("L"
								.equalsIgnoreCase(conditionType)))) {

					String errorMessage = "Error! Loop condition type mixed with other condition type with same business rule order.";
					throw new Exception(errorMessage);
				}

				// Builds the purge sum from the non-excluded columns only. For example, columns C1
				// and C2 give "COALESCE(C1,0)+COALESCE(C2,0)".
				if (excludeFromSum == false) {

					if (purgeConditionStmtBuffer.length() > 0) {
						purgeConditionStmtBuffer.append("+");
					}
					purgeConditionStmtBuffer.append("COALESCE(");
					purgeConditionStmtBuffer.append(interimColumnName);
					purgeConditionStmtBuffer.append(",0)");
				}

				String extraPurgeClause = interimColumnBean
						.getExtraPurgeClause();
				// Non-blank clauses are joined with no separator and later appended directly after
				// the sum comparison, so each clause has to supply its own leading keyword and
				// spacing.
				if (extraPurgeClause != null
						&& !(""
								.equals(extraPurgeClause.trim()))) {
					extraPurgeClauseBuffer.append(extraPurgeClause);
				}

				String updateStmt = "";

				if ("S"
						.equalsIgnoreCase(conditionType)) {

					containsNonLoopCondition = true;
					// For S, the condition statement is the value expression assigned to the
					// column for every row.
					updateStmt = "UPDATE " + stagingSchemaName + "." + interimTableName
							+ " SET " + stagingSchemaName +"."+interimTableName+"." +
									 interimColumnName +
							" = " + conditionStmt;
					
					
					int count = bindParamsAndExecute(conn,jobId, updateStmt,
							entityParams,sourceSchemaName,metaSchemaName,interimTableName, definitionBean,true);
					logTableUpdated(jobStepId, interimTableName, count);

				} else if ("W"
						.equalsIgnoreCase(conditionType)) {

					containsNonLoopCondition = true;
					// For W, rows matching the condition get 1, and the next statement sets every
					// remaining null to 0.
					updateStmt = " UPDATE " + stagingSchemaName +"." + interimTableName
							+ " SET " + stagingSchemaName +"."+ interimTableName+
							"." + interimColumnName + " = 1 "
							+ " WHERE " + conditionStmt;

				int count = bindParamsAndExecute(conn,jobId, updateStmt,
							entityParams,sourceSchemaName,metaSchemaName,interimTableName, definitionBean,true);

					logTableUpdated(jobStepId, interimTableName, count);

					updateStmt = "UPDATE " + stagingSchemaName +"." + interimTableName
							+ " SET " + stagingSchemaName +"."+interimTableName+"."+interimColumnName
							+ " = 0 " + " WHERE " + stagingSchemaName +"." + interimTableName
							+ "." + interimColumnName +" IS NULL";

					// The null-to-0 statement passes false for validateBeforeAddingDop.
					count = bindParamsAndExecute(conn,jobId, updateStmt, entityParams,sourceSchemaName,metaSchemaName,
							interimTableName, definitionBean,false);

					logTableUpdated(jobStepId, interimTableName, count);

				} else if ("F"
						.equalsIgnoreCase(conditionType)) {

					containsNonLoopCondition = true;
					// For F, matching rows get NULL, and containsFullCondition then skips both
					// purge-flag sections after the loop.
					updateStmt = " UPDATE " + stagingSchemaName +"." + interimTableName
							+ " SET " + stagingSchemaName +"."+interimTableName+"." +
							interimColumnName
							+ " = NULL " + "WHERE " + conditionStmt;

	int count = bindParamsAndExecute(conn,jobId, updateStmt, entityParams,sourceSchemaName,metaSchemaName,
							interimTableName, definitionBean,true);
					logTableUpdated(jobStepId, interimTableName, count);
					containsFullCondition = true;

				} else if ("L"
						.equalsIgnoreCase(conditionType)) {

					containsLoopCondition = true;
					// For L, matching rows get NULL and are marked non-purgeable; the statement is
					// stored to be rerun.
					updateStmt = " UPDATE " + stagingSchemaName +"."
							+ interimTableName + " SET " + stagingSchemaName +"."+interimTableName+"."
									+ interimColumnName
							+ " = NULL " + " ," + stagingSchemaName +"."
							+ interimTableName + ".PURGEABLE_FLAG = 'N' "
							+ " WHERE " + conditionStmt;

					updateStmtListForLoopCondition.add(updateStmt);

				}
			}
			String extraPurgeClause = extraPurgeClauseBuffer.toString();
			if (containsLoopCondition) {
				
				// Each pass rebinds and runs every stored loop statement and adds up the affected
				// rows. The method returns only when a full pass changes nothing, so it ends only
				// once the conditions stop matching any rows.
				while (true) {
				
					int count = 0;
					String updateStmtForLoopCondition;
					for (Iterator<String> iter = updateStmtListForLoopCondition
							.iterator(); iter.hasNext();) {
						
						updateStmtForLoopCondition = iter.next();
						// Each pass binds from the stored unbound text, and bindParamsAndExecute
						// then binds the result again through bindParams.
						updateStmtForLoopCondition = archiveUtilsDAO
								.bindParams(updateStmtForLoopCondition,
										entityParams, definitionBean.getSourceRepositoryId());
						
						int temp = bindParamsAndExecute(conn,jobId,
								updateStmtForLoopCondition, entityParams,sourceSchemaName,metaSchemaName,
								interimTableName, definitionBean,true);
						logTableUpdated(jobStepId, interimTableName, temp);
						count += temp;

					}
					if (count == 0) {
						return;
					} else {
						count = 0;
						continue;
					}

				}

			}

			// Rule order 1 starts the flag: rows whose sum is 0 and that satisfy the extra clause
			// become 'Y', and every row still null becomes 'N'. For example, C1=0 and C2=NULL give
			// 0, so the row is 'Y', while C1=1 leaves the row null and it becomes 'N'.
			if (businessRuleOrder == 1 && !containsFullCondition) {

				String updateStmt = "";

				// If every column is excluded from the sum, the 'Y' step is skipped and every null
				// flag ends up 'N'.
				if (purgeConditionStmtBuffer != null
						&& purgeConditionStmtBuffer
								.toString().trim().length() > 0) {
					updateStmt = "UPDATE " + stagingSchemaName + "." + interimTableName
							+ " SET " + stagingSchemaName +"." + interimTableName
							+ ".PURGEABLE_FLAG = 'Y' WHERE "
							+ purgeConditionStmtBuffer.toString() + " = 0 "
							+ extraPurgeClause;
					
					int count = bindParamsAndExecute(conn,jobId, updateStmt, entityParams,sourceSchemaName,metaSchemaName,
							interimTableName, definitionBean,false);
					
					logTableUpdated(jobStepId, interimTableName, count);

				}

				updateStmt = "UPDATE " + stagingSchemaName + "."+ interimTableName
						+ " SET " + stagingSchemaName +"."+interimTableName+".PURGEABLE_FLAG = 'N' WHERE "
						+ stagingSchemaName + "."+ interimTableName + ".PURGEABLE_FLAG is NULL";

				int count = bindParamsAndExecute(conn,jobId, updateStmt, entityParams,sourceSchemaName,metaSchemaName,
						interimTableName, definitionBean,false);

				logTableUpdated(jobStepId, interimTableName, count);

			} else if (!containsFullCondition) {

				String updateStmt = "";
				if (purgeConditionStmtBuffer != null
						&& purgeConditionStmtBuffer
								.toString().trim().length() > 0) {
					updateStmt = "UPDATE " + stagingSchemaName +"."
							+ interimTableName + " SET " + stagingSchemaName +"."+interimTableName+".PURGEABLE_FLAG = 'N' "
							+ "WHERE " + stagingSchemaName +"."+interimTableName+".PURGEABLE_FLAG = 'Y' "
							+ "AND "
							+ purgeConditionStmtBuffer.toString() + "> 0 "
							+ extraPurgeClause;
					int count = bindParamsAndExecute(conn,jobId, updateStmt, entityParams,sourceSchemaName,metaSchemaName,
							interimTableName, definitionBean,false);

					logTableUpdated(jobStepId, interimTableName, count);
				}

			} 
   		
		} finally {

			// The template is released on both normal and exceptional exits, including the early
			// return from the loop passes.
			if (hasOnlyDefaultSteps && sourceJdbcTemplate != null) {
				closeJdbcTemplate(sourceJdbcTemplate, definitionBean
						.getSourceRepositoryId(), jobId);
			} else if (sourceJdbcTemplate != null) {
				releaseJdbcTemplate(sourceJdbcTemplate);
			}

		}
	}	

	
	
	/**
	 * Returns the row count of one statement after schema fixing, parameter binding and execution,
	 * committing the connection before it returns.
	 */
	protected int bindParamsAndExecute(Connection conn,int jobId,String stmt,
			List<EntityParamBean> entityParams,String sourceSchemaName, String metaSchemaName, String interimTableName,DefinitionBean definitionBean, boolean validateBeforeAddingDop) throws Exception {
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory
						.get("dbUtilsDAO", definitionBean
							.getSourcePlatformId());
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
				.get("archiveUtilsDAO", definitionBean
					.getSourcePlatformId());

		// When a meta schema is set and differs from the source schema, the three-argument form
		// receives both names; otherwise the two-argument form receives only the source schema.
		if(metaSchemaName != null && !metaSchemaName.equalsIgnoreCase(sourceSchemaName))
		    stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt,metaSchemaName, sourceSchemaName);
        else
            stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt,sourceSchemaName);


		// Dispatches to this class's bindParams override, which returns the bound statement and
		// the parallel flag.
		String[] stmtAndDop = bindParams(conn,stmt,entityParams,sourceSchemaName,interimTableName,definitionBean,validateBeforeAddingDop);

		stmt = stmtAndDop[0];
		PreparedStatement pstmt = conn.prepareStatement(stmt);
		System.err.println(stmt);
		int count = 0;
		try {
			// Parallel DML is switched on only for a "Y" flag, with a commit before it is enabled
			// and another before it is disabled; with the "N" from this class's bindParams, only
			// the final commit runs.
			if("Y".equals(stmtAndDop[1]))
			{
				conn.commit();
				dbUtilsDAO.enableParallelDml(conn);
		    }
			count = pstmt.executeUpdate();
			
			if("Y".equals(stmtAndDop[1]))
			{
				conn.commit();
				
				dbUtilsDAO.disableParallelDml(conn);

			}
			// Committing after every statement means updates already executed in this step stay in
			// place if a later statement fails.
			conn.commit();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// A SQLException is wrapped with the failing statement text; the prepared statement is
			// still closed by the finally block.
			throw new Exception("SQL exception " + sqle.getMessage()
					+ " occurred while executing statement: " + stmt);
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
		}
		return count;
	}

	
}
