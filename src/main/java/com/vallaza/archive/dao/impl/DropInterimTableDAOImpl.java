/*
 * Clears out a step's staging interim table. The name gets the job id appended, then is
 * upper-cased, only when PARALLEL_ENTITY_RUN is explicitly Y. If the table exists in the staging
 * schema, it is dropped when the step allows DDL and purged otherwise; if it is absent, nothing
 * happens. Because hasOnlyDefaultSteps is fixed at false, the template always comes from the job's
 * persisted staging template and is released, not closed, in the finally block.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * StepDAO Implementation class for 
 * dropping the staging interim table
 */
public class DropInterimTableDAOImpl extends EntityStepDAOImpl
{
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception
	{
		int interimId = entityStepBean.getInterimId();
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		// JDBC Template for staging database
		// If no steps run after this then force close 
		JdbcTemplate sourceJdbcTemplate = null;
		// Fixed at false, so only the persisted-template and release branches ever run.
		boolean hasOnlyDefaultSteps = false;
		try
		{
			if( hasOnlyDefaultSteps )
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
			else
				// Fetch a persisted template for this job
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
		
			String parallelEntityRun = null;
			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
				parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
			String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
			// Unlike a null check, this leaves the name unchanged when the attribute is missing;
			// only "Y", in any case, appends the job id.
			if ("Y".equalsIgnoreCase(parallelEntityRun))
			{
				interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(),null).toUpperCase();
			}
			String stagingSchemaName = "";
			// STAGING_USERNAME must be present, since its value is read without a null check.
			stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		
			int sourcePlatformId = definitionBean.getSourcePlatformId();
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
			boolean interimTableExists = dbUtilsDAO.doesTableExist(interimTableName, stagingSchemaName, sourceJdbcTemplate);
			if (interimTableExists)
			{
				// isAllowDDL decides between removing the table and only emptying it; either way
				// the call goes to the source platform's DBUtilsDAO.
				if(entityStepBean.isAllowDDL()){
					dbUtilsDAO.dropTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);}
				else
				{
					dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
				}
			}
		
		}
		finally
		{
			// Reached even when the name lookup or the drop fails, so the template is always
			// handed back.
			if( hasOnlyDefaultSteps )
				closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
			else
				releaseJdbcTemplate(sourceJdbcTemplate);
		}
	}
}
