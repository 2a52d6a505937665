/*
 * Builds, in the staging schema of a definition's source repository, an empty table with the
 * columns of one entity table. createTable first picks the schema to read columns from, then drops
 * or adds a few bookkeeping columns. It then checks any staging table of the same name: a
 * non-empty one is an error, an empty one with matching columns is kept, and otherwise the table
 * is created or dropped and recreated, but only when the entity's copy-to-staging step allows DDL.
 * The staging JdbcTemplate is obtained before the work and released in a finally block, so it is
 * freed on failure as well. main drives createTable for every table of one entity.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.BuildStagingDAO;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Each call to createTable works on one entity table; besides the static logger, the class has no
 * fields of its own.
 */
public class BuildStagingDAOImpl extends AbstractArchiveEngineDAOImpl implements BuildStagingDAO, InformiaArchiveConstants {

    private static final Log logger = LogFactory.getLog(BuildStagingDAOImpl.class);

    /**
     * Every failure reaches the caller as an exception: a virtual view, a non-empty staging table,
     * a structural mismatch when DDL is not allowed, or any DAO error.
     */
    @Override
    public void createTable(int jobId, int jobStepId,
                            EntityTableBean entityTableBean, DefinitionBean definitionBean) throws Exception {
        logger.debug("********Retention Management******** Start of createTable method");
        String tableName = entityTableBean.getName();
        String schemaName = entityTableBean.getSchema();
        // This attribute bean is later passed to useMetaSchema to decide whether the table's own
        // schema or the source's APPS_USERNAME schema is read.
        RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");

        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        int sourcePlatformId = definitionBean.getSourcePlatformId();
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
        // The template is obtained outside the try, so if obtaining it fails, the finally block
        // that closes it never runs.
        JdbcTemplate sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
        try {
            String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
            int metaTableId = entityTableBean.getMetaTableId();
            // get the table type
            ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory
                    .get("archiveMetadataDAO", getHomePlatformId());
            String tableType = archiveMetadataDao.getTableType(metaTableId);
            log.info("table type=" + tableType);
            int entityId = entityTableBean.getEntityId();
            int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityId);
            archiveMetadataDAO.getProductFamilyVersionId(entityId);
            // Example: a table in schema SIEBEL, or any schema when meta schema is not used for
            // this product family, has its columns read from the APPS_USERNAME schema.
            if ("SYSADM".equalsIgnoreCase(schemaName) || "SIEBEL".equalsIgnoreCase(schemaName) || "DELTEK".equalsIgnoreCase(schemaName) ||
                    (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId))) {
                schemaName = sourceSchemaName;
            }

            boolean archiveFromHistory = false;
            int refDataRepId = -1;
            String refDataRepIdStr = null;
            // A purge-only definition reads REF_DATA_REP_ID from the source repository, and every
            // other process reads it from the destination repository.
            if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
                refDataRepIdStr = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            } else {
                refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            }
            // Any non-blank value marks an archive from history. For example, "12" sets the flag,
            // while null or "  " leaves it false.
            if (refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0) {
                archiveFromHistory = true;
            }
            String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
            // Restores and history archives read from the source schema even when the check above
            // kept the entity table's own schema.
            if ("TXN_RESTORE".equals(processName) ||
                    "JOB_RESTORE".equals(processName) ||
                    archiveFromHistory) {
                schemaName = sourceSchemaName;
            }
            List<ColumnBean> sourceColumns = null;
            // The comparison ignores case, so type "v" is rejected too, before any column is read.
            if ("V".equalsIgnoreCase(tableType)) {
                logger.info("Virtual Views do not support Staging");
                throw new Exception(
                        "Virtual views do not support staging. Create a new source database connection and disable the Use Staging option.");
            } else {
                sourceColumns = dbUtilsDAO.getColumnDetails(tableName, schemaName,
                        sourceJdbcTemplate);
            }
            // The matches are collected first and removed in a second loop, because removing from
            // sourceColumns while iterating it with for-each would throw
            // ConcurrentModificationException.
            List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
            if ("TXN_RESTORE".equals(processName) ||
                    "JOB_RESTORE".equals(processName) ||
                    archiveFromHistory) {
                for (ColumnBean columnBean: sourceColumns) {
                    if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                        applColumns.add(columnBean);
                    } else if ("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                        applColumns.add(columnBean);
                    }
                }
            }
            // For restores and history archives, VALLAZA_JOB_ID and APP_ENTITY_TABLE_ID are
            // left out of the staging table. The beans come from sourceColumns itself, so remove
            // finds each one.
            for (ColumnBean columnBean: applColumns ) {
                sourceColumns.remove(columnBean);
            }

            int destinationPlatformId = definitionBean.getDestinationPlatformId();
            PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
            PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
            // Column additions below happen only for a FAS or LEGACY_FAS destination with
            // USE_STAGING set to Y, in any case. Other destinations keep the source columns as
            // they are.
            String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
            //If Archive (to FAS), do the below only when marked for staging
            if (("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) ||   "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
                    && "Y".equalsIgnoreCase(useStaging)) {
                //If rownumber column is supported, add Rownumber column to column list
                DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
                String[] rownumColumn = dbUtils.getRowNumberColumnDetails();
                // The row number column is added only when the source platform reports one and its
                // name is VALLAZA_ROWNUM.
                if (rownumColumn != null && rownumColumn[0]
                        .equalsIgnoreCase("VALLAZA_ROWNUM")) {
                    ColumnBean rowNumColumn = new ColumnBean();
                    rowNumColumn.setColumnName("VALLAZA_ROWNUM");
                    // The row number column is added as a nullable NUMERIC column at the end of
                    // the list, after the source columns.
                    rowNumColumn.setColumnType("NUMERIC");
                    rowNumColumn.setNullable(true);
                    sourceColumns.add(rowNumColumn);
                }
                // The retention date column is added only when the entity policy row has a
                // non-null second element and this table is the entity's driving table.
                try {
                    //If Archive to FAS, add retention date column
                    String[] row = archiveMetadataDAO.getEntityPolicyDetails(jobId,
                                                                             entityTableBean
                                                                                     .getEntityId());
                    if (row != null && row[1] != null &&
                            archiveMetadataDAO.isEntityDrivingTable(entityTableBean.getEntityId(),
                                                                                   entityTableBean
                                                                                           .getMetaTableId())) {
                        ColumnBean columnBean = new ColumnBean();
                        columnBean.setColumnName("VALLAZA_RETENTION_DATE");
                        columnBean.setColumnType("DATE ");
                        columnBean.setNullable(true);
                        sourceColumns.add(columnBean);
                        logger.debug("********Retention Management******** VALLAZA_RETENTION_DATE column added");
                    }
                } catch (EmptyResultDataAccessException erdae) {
                    // No policy details found; the retention date column is not added.
                } catch (Exception e) {
                    // The trace is printed and the same exception is rethrown, so the caller still
                    // sees the failure. Only an empty policy lookup is absorbed above.
                    e.printStackTrace();
                    throw e;
                }
            }
            String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
            // The owner map is built from the final column list, including any added columns, and
            // passed to createSynonymForUserDefinedDataType before the staging table is created.
            HashMap<String, String> userDefinedDataTypes = dbUtilsDAO.getColumnTypeOwnersMap(sourceColumns, sourceJdbcTemplate);
            dbUtilsDAO.createSynonymForUserDefinedDataType(userDefinedDataTypes, schemaName, stagingSchemaName, sourceJdbcTemplate);

            // The staging table name comes from the metadata DAO and can differ from the source
            // table name, which is why the log message shows both.
            String tableNameInStagingSchema = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableBean.getId(), jobId, processName);
            logToDB(jobStepId, "Creating table " + tableNameInStagingSchema + " [" + tableName + "]");
            // Outcomes: no table leads to creation; a non-empty table throws; an empty table with
            // the same columns is kept as it is; an empty table with different columns is dropped
            // and recreated.
            boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
            boolean createTable = true;
            if (tableAlreadyExists) {
                boolean emptyTable = dbUtilsDAO.isTableEmpty(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
                if (!emptyTable) {
                    String errorMessage = "Error! Table " + tableNameInStagingSchema + " in staging schema is not empty!!";
                    Exception e = new Exception(errorMessage);
                    throw e;
                } else {
                    // compare the structure for drop and create
                    List<ColumnBean> stagingColumns = dbUtilsDAO.getColumnDetails(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
                    // The staging columns are compared against the list after removals and
                    // additions, so a staging table without, say, VALLAZA_ROWNUM counts as
                    // different.
                    if (!dbUtilsDAO.areColumnsSame(sourceColumns, stagingColumns)) {
                        // The table is dropped below, once DDL is known to be allowed.
                    } else {
                        createTable = false;
                    }
                }
            }
            if (createTable) {
                // scenario - drop and create and allow DDL is NO!
                List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityTableBean
                                                                                             .getEntityId());
                // DDL stays allowed when no step matches. Otherwise, the first step that is part
                // of copy-to-staging for this entity table decides.
                boolean isAllowDdl = true;

                for (EntityStepBean entityStep : entitySteps) {
                    if (entityStep.isPartOfCopyToStagingStep()
                            && entityStep.getEntityTableId() == entityTableBean.getId()) {
                        isAllowDdl = entityStep.isAllowDDL();
                        break;
                    }
                }

                // This check runs before the drop, so a table whose structure differs is left in
                // place when DDL is not allowed.
                if (!isAllowDdl) {
                    String errorMessage = "ERROR! DDL Operations are not allowed and Entity Table " + tableNameInStagingSchema + " does not exist in staging!";
                    throw new Exception(errorMessage);
                }
                // Only a table that exists and was found empty with different columns reaches this
                // drop.
                if (tableAlreadyExists) {
                    dbUtilsDAO
                            .dropTable(tableNameInStagingSchema, stagingSchemaName,
                                    sourceJdbcTemplate);
                }
                // The STAGING_TABLESPACE value is passed for both tablespace arguments.
                dbUtilsDAO.createTable(sourceJdbcTemplate, tableNameInStagingSchema, stagingSchemaName, sourceColumns,
                                       definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                       definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 2);
            }

        } finally {
            // The template is released on success and on every exception thrown inside the try.
            closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
        }

    }

    /**
     * Runs createTable for each table of one entity, using fixed job, step, definition and
     * platform ids. A failure on one table is printed and the loop moves on to the next.
     */
    public static void main(String[] args) throws Exception {
        BuildStagingDAOImpl dao = new BuildStagingDAOImpl();

        dao.setHomePlatformId(1);

        ArchiveDefnDAOImpl adao = new ArchiveDefnDAOImpl();
        adao.setHomePlatformId(1);
        // The metadata DAO comes from the bean factory, while the definition DAO is constructed
        // directly and given the same home platform id.
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
                .get("archiveMetadataDAO", 1);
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

}
