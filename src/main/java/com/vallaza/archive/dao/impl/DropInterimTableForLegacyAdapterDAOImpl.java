package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Class DropInterimTableForLegacyAdapterDAOImpl.
 *
 * This class is an alternative to DropInterimTableDAOImpl 
 * that purges the interim table without appending the job id to its name.
 */
public class DropInterimTableForLegacyAdapterDAOImpl extends
		EntityStepDAOImpl {
	
	// Log 
	private static Logger log = Logger.getLogger(DropInterimTableForLegacyAdapterDAOImpl.class);
	
	
	/**
	 * Execute Step - Implementation follows.
	 * 
	 * @param jobId
	 *            jobId
	 * @param jobStepId
	 *            jobStepId
	 * @param definitionBean
	 *            definitionBean
	 * @param entityStepBean
	 *            entityStepBean
	 * @param entityParams
	 *            entityParams
	 * @throws Exception
	 *             Exception
	 * @see com.vallaza.archive.dao.impl.EntityStepDAOImpl#executeStep(int,
	 *      int, com.vallaza.domain.impl.DefinitionBean,
	 *      com.vallaza.archive.domain.impl.EntityStepBean, java.util.List)
	 */
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {

		// Unlike the standard drop step, this one always purges and never appends the job id,
		// whatever PARALLEL_ENTITY_RUN says.
		int interimId = entityStepBean.getInterimId();
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		// JDBC Template for staging database

		JdbcTemplate sourceJdbcTemplate = null;
		// Always false here, so the persisted staging template for the job is fetched and later
		// released.
		boolean hasOnlyDefaultSteps = false;
		if (hasOnlyDefaultSteps)
			sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean
					.getSourceRepositoryId(), jobId);
		else
			// Fetch a persisted template for this job
			sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
					definitionBean.getSourceRepositoryId());

		try {
		String interimTableName = null;

		// The stored name is used as is: no job id suffix and no upper-casing.
		interimTableName = archiveMetadataDAO.getInterimTableName(interimId);

		String stagingSchemaName = "";
		stagingSchemaName = definitionBean.getSourceRepositoryAttribute(
				"STAGING_USERNAME").getAttributeValue();

		int sourcePlatformId = definitionBean.getSourcePlatformId();
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory
				.get("dbUtilsDAO", sourcePlatformId);
		boolean interimTableExists = dbUtilsDAO.doesTableExist(interimTableName,
				stagingSchemaName, sourceJdbcTemplate);
		// Purging keeps the table structure for later runs; a missing table is skipped.
		if (interimTableExists) {
			log.debug(" purging the table..." + interimTableName);
			dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName,
					sourceJdbcTemplate);
		}

		} finally {
		// Reached whether or not the lookup and purge completed without an exception.
		if (hasOnlyDefaultSteps)
			closeJdbcTemplate(sourceJdbcTemplate, definitionBean
					.getSourceRepositoryId(), jobId);
		else
			releaseJdbcTemplate(sourceJdbcTemplate);
		}
	}
}
