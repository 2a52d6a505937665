/*
 * Purges the job's interim table from the staging schema of the source repository when that table
 * exists. The step looks up the interim table name by the step's interim id and makes it
 * job-specific unless the source repository's PARALLEL_ENTITY_RUN attribute is set to something
 * other than Y. It checks for the table and purges it through a staging template obtained for the
 * source repository. The matching release in the finally block returns that template whether the
 * purge succeeds or fails.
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

public class DeleteInterimTableDAOImpl
    extends EntityStepDAOImpl
{
    @Override
    public void executeStep (int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean,
        List<EntityParamBean> entityParams) throws Exception
    {
        int interimId = entityStepBean.getInterimId();

        ArchiveMetadataDAO archiveMetadataDAO =
            (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        JdbcTemplate sourceJdbcTemplate = null;

        boolean hasOnlyDefaultSteps = false;

        // The branch taken here must match the one in the finally block: a template from
        // getJdbcTemplateForStaging is closed, a persisted one is released.
        try {

            if (hasOnlyDefaultSteps) {
                sourceJdbcTemplate =
                    getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
            }
            else {
                sourceJdbcTemplate =
                    getPersistedJdbcTemplateForStaging(jobId, definitionBean
                        .getSourceRepositoryId());
            }

            String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
            String stagingSchemaName = "";

            // The staging user name is the schema that holds the interim table, and it is used for
            // both the existence check and the purge.
            stagingSchemaName =
                definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

            int sourcePlatformId = definitionBean.getSourcePlatformId();
            String parallelEntityRun = null;
            if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
                parallelEntityRun =
                    definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")
                        .getAttributeValue();
            }

            // A missing attribute (null) counts the same as Y, so only an explicit non-Y value
            // keeps the base name, which is then used untrimmed and in its stored case.
            if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
                interimTableName =
                    archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null)
                        .toUpperCase();
            }

            DBUtilsDAO dbUtilsDAO =
                (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
            // The helper is looked up by the source platform because the table lives in the source
            // repository's staging schema.
            boolean interimTableExists =
                dbUtilsDAO.doesTableExist(interimTableName, stagingSchemaName,
                    sourceJdbcTemplate);
            // Purging only an existing table lets the step run again, or run after the table was
            // already removed, without failing; nothing is logged when the table is absent.
            if (interimTableExists) {
                dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
                logMessage(jobStepId, "Purged Table " + interimTableName);
            }
        }
        finally {
            if (hasOnlyDefaultSteps) {
                closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),
                    jobId);
            }
            else {
                releaseJdbcTemplate(sourceJdbcTemplate);
            }
        }
    }

}
