/*
 * Runs one update step of an archive job against a source table. It picks a JdbcTemplate for the
 * staging or apps user, loads the entity table metadata and rewrites its update clause so interim
 * tables resolve for this job. It then may disable triggers, builds and runs the UPDATE,
 * re-enables triggers and releases the template. Subclasses change the SQL through
 * generateUpdateStatementScript and prepare the connection through beforeExecuteUpdate.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.TriggerStatePersistorDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class UpdateAppsTableDAOImpl extends EntityStepDAOImpl
implements InformiaArchiveConstants {
	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {
		Log logger = LogFactory.getLog(UpdateAppsTableDAOImpl.class);
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO"
				,getHomePlatformId());
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getSourcePlatformId());
		// The staging schema qualifies interim tables in the update clause. The apps schema is the
		// schema passed to the trigger calls.
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		JdbcTemplate jdbcTemplate = null;
		boolean hasOnlyDefaultSteps = false;
		try {
			// Only "Y" selects the staging user's template; any other value selects the apps
			// user's.
			String useStagingUserToDelete = definitionBean.getSourceRepositoryAttribute("USE_STAGING_USER_TO_DELETE").getAttributeValue();
			if (hasOnlyDefaultSteps) {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
				} else {
					jdbcTemplate =getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
				}
			} else {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,definitionBean.getSourceRepositoryId());
				} else {
					jdbcTemplate = getPersistedJdbcTemplateForApps(jobId,definitionBean.getSourceRepositoryId());
				}
			}
			EntityTableBean entityTableBean = archiveMetadataDAO.getEntityTableDetails(entityStepBean.getEntityTableId());
			String metaTableName = entityTableBean.getName();
			String metaSchemaName = entityTableBean.getSchema() ;
			logTableWorking(jobStepId,metaTableName);

			String updateClause = entityTableBean.getSelectSourceStmt();
			String parallelEntityRun = null;
			// PARALLEL_ENTITY_RUN may be absent, so it is read only when the attribute exists.
			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
				parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
			}
			// When the attribute is absent or "Y" in any case, interim tables are tied to the job
			// id and entity id; otherwise only the schema name is added. For example, a missing
			// attribute leaves parallelEntityRun null and takes the job-id path.
			if("Y".equalsIgnoreCase(parallelEntityRun)  || parallelEntityRun == null){
				updateClause = archiveMetadataDAO.appendJobIdtoInterim(jobId, entityTableBean.getEntityId(), updateClause, 
						stagingSchemaName);
			}
			else{
				updateClause = archiveMetadataDAO.addSchemaNameToInterims(jobId,
						updateClause.toString(), stagingSchemaName);
			}
			int entityId = entityTableBean.getEntityId();
			int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityId);
			// The apps schema is replaced by the table's own schema only for product family 1 when
			// the apps schema is neither SYSADM nor SIEBEL. For example, "APPS" with family 1
			// becomes the table schema, while "SYSADM" is kept.
			if (!("SYSADM".equalsIgnoreCase(appsSchemaName))
					&& !("SIEBEL".equalsIgnoreCase(appsSchemaName))
					&& (productFamilyId == 1)) {
				appsSchemaName = entityTableBean.getSchema();
				}
			/** Code for disabling triggers **/
			String disableTriggers = definitionBean.getSourceRepositoryAttribute("DISABLE_TRIGGERS").getAttributeValue();
			ArrayList<String> triggerNames = new ArrayList<String>();
			// Triggers are disabled when DISABLE_TRIGGERS is exactly "Y" or null; the comparison
			// is case-sensitive, so "y" leaves triggers on.
			if ("Y".equals(disableTriggers) || disableTriggers == null) {
				TriggerStatePersistorDAO tspDAO = (TriggerStatePersistorDAO) AMBeanFactory.get("triggerStatePersistorDAO", definitionBean.getSourcePlatformId());
				// The same template and schema used for the update are passed, with "UPDATE" as
				// the operation.
				tspDAO.disableTriggers(jobId,jobStepId,jdbcTemplate ,
						entityTableBean.getName(),appsSchemaName,"UPDATE");
			}
			// The statement text comes from an overridable method so database-specific subclasses
			// can change its form.
			String updateQuery = generateUpdateStatementScript(definitionBean,
					productFamilyId, metaTableName, metaSchemaName, appsSchemaName, updateClause);
			
    		executeAndCommitUpdateStatement(logger, jobStepId, updateQuery,
    				metaTableName, jdbcTemplate);
		    // This is reached only after a successful update, because the execute helper rethrows
		    // SQLException.
		    if("Y".equals(disableTriggers)|| disableTriggers == null){
			TriggerStatePersistorDAO tspDAO = (TriggerStatePersistorDAO) AMBeanFactory.get("triggerStatePersistorDAO", definitionBean.getSourcePlatformId());
			tspDAO.enableTriggers(jobId,jobStepId,jdbcTemplate ,
					entityTableBean.getName(),appsSchemaName);
		    }
		    
		} finally {
			if (hasOnlyDefaultSteps) {
				closeJdbcTemplate(jdbcTemplate,definitionBean.getSourceRepositoryId(),jobId);
			} else {
				// The template is released on both success and failure, because this sits in the
				// finally block.
				releaseJdbcTemplate(jdbcTemplate);
			}
		}
	}

	/**
	 * Builds "UPDATE  schema.table A SET clause" with alias A, so the stored clause may refer to
	 * A. For example, schema "S", table "T" and clause "X = 1" give "UPDATE  S.T A SET X = 1".
	 */
	protected String generateUpdateStatementScript(DefinitionBean definitionBean,
			int productFamilyId, String metaTableName, String metaSchemaName,
			String appsSchemaName, String updateClause) {
		return "UPDATE  " + metaSchemaName + "." + metaTableName + " A SET "
		+ updateClause;
	}

	/**
	 * Commits explicitly after the update, then logs the row count. An SQLException is printed and
	 * rethrown as a RuntimeException, so the step fails.
	 */
	private void executeAndCommitUpdateStatement(Log logger, int jobStepId,
			String updateQuery,String metaTableName, JdbcTemplate jdbcTemplate) {
    	// The full generated statement is logged at debug level before it runs.
    	logger.debug("[" + this.getClass().getSimpleName() + "] updateQuery = " + updateQuery);
		PreparedStatement pStmt = null;
		try {
			Connection conn = jdbcTemplate.getDataSource().getConnection();
			// The hook runs on the connection before the update is prepared; pStmt is still null
			// at this point.
			beforeExecuteUpdate(pStmt,conn);
			pStmt = conn.prepareStatement(updateQuery);
			int count = pStmt.executeUpdate();
			// The commit is issued on the same connection right after the update.
			conn.commit();
			// count is the number of rows the update reported as affected.
			logTableUpdated(jobStepId,metaTableName,count);
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} finally {
			if (pStmt != null) {
				try {
					pStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	
	/**
	 * Hook for work on the source connection before the update runs; the base version does
	 * nothing.
	 */
	protected void beforeExecuteUpdate( PreparedStatement pStmt, Connection sourceConn)
			throws SQLException {
		// Do nothing
	}

}
