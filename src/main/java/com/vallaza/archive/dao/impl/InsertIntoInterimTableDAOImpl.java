/*
 * Fills an interim table in the staging schema for one entity step. It builds a SELECT statement
 * and a matching column list, then hands both to a copy DAO that reads from and writes to the same
 * staging connection. executeStep picks the builder by process name: restore processes select from
 * an existing interim table, filtered by job id or by transaction parameters. Other processes
 * build the statement from interim metadata (default columns, condition columns, FROM and WHERE
 * clauses), then rewrite schema names and bind entity parameters. After the copy, the table may be
 * analyzed, depending on a repository attribute.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Inherits the staging JDBC template handling, logging and dblink lookup from EntityStepDAOImpl
 * and uses the constant keys of InformiaArchiveConstants.
 */
public class InsertIntoInterimTableDAOImpl extends EntityStepDAOImpl implements InformiaArchiveConstants {

    /**
     * Passed as the first argument to AMJdbcTemplate.queryForObject, with the entity id as its
     * only parameter, to fetch the meta schema name used when rewriting source schema references.
     */
    public static final String GET_META_SCHEMA_FOR_ENTITY = "ARCHIVE#ENTITY#META_SCHEMA_NAME";

    /**
     * Type-name prefixes that mark a restore parameter column as numeric, so that its value is
     * written into the WHERE clause unquoted. Matching uses startsWith, so "NUMBER(10,2)" matches
     * "NUMBER".
     */
    private static final String[] NUMBER_VARIANTS = { "NUMBER", "NUMERIC", "DECIMAL", "FLOAT", "INT", "DOUBLE", "SMALLINT", "BIGINT", "INTEGER" };

    /**
     * Resolves the target interim table name, obtains a staging template, builds the select,
     * copies rows into the interim table, logs the count and optionally analyzes the table. The
     * template is released in the finally block even when building or copying throws.
     */
    @Override
    public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {

        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

        int interimId = entityStepBean.getInterimId();

        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());

        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());

        InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO.getInterimTableClause(interimId);
        String interimTableName = interimTableClauseBean.getInterimTableName();

        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
        String parallelEntityRun = null;
        if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
            parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
        }
        // A missing PARALLEL_ENTITY_RUN attribute is treated the same as "Y", so the job id is
        // worked into the table name unless the attribute is present with some other value. The
        // two builders below apply the same test, so the names they produce stay consistent with
        // this one.
        if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
            interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null);
        }

        // Logged before the template is acquired, so the working table is recorded even if a later
        // step fails.
        logTableWorking(jobStepId, interimTableName);

        JdbcTemplate sourceJdbcTemplate = null;
        // With the flag false, the persisted staging template for this job is used, and the
        // finally block releases it rather than closing it.
        boolean hasOnlyDefaultSteps = false;
        try {
            if (hasOnlyDefaultSteps) {
                sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
            } else {
                sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
            }

            CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO",
                    definitionBean.getSourcePlatformId());
            
            // These three attributes are read with no null check, so each must be defined on the
            // source repository or this line throws.
            String commitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
            String fetchSizeValue =  definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
            String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
            Object[] selectStmtAndColumns = null;

            // Only the exact names TXN_RESTORE and JOB_RESTORE take the restore path; every other
            // process name, including null, goes through the archive builder.
            if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName))
                selectStmtAndColumns = getRestoreSelectStatement(jobId, jobStepId, sourceJdbcTemplate, entityStepBean, definitionBean, processName);
            else
                selectStmtAndColumns = getArchiveSelectStatement(jobId, jobStepId, sourceJdbcTemplate, entityStepBean, entityParams, definitionBean);

            String selectStmt = (String) selectStmtAndColumns[0];
            System.err.println(selectStmt);
            // Positional with the select list: the copy DAO relies on element i of this list
            // describing expression i of the SELECT.
            List<ColumnBean> columnListForTableInStagingSchema = (List<ColumnBean>) selectStmtAndColumns[1];

            // When the statement has no degree-of-parallelism parameter, the insert DOP is forced
            // to "0" before it reaches the copy DAO.
            if (!containsDopParam(selectStmt)) {
                strInsertDop = "0";
            }

            // Source and target are the same template, platform and repository, so rows move
            // within the staging connection from the select into the interim table.
            long count = copyTableDataDAO.copyTableDataUsingJDBC(interimTableName, stagingSchemaName, columnListForTableInStagingSchema, selectStmt,
                    sourceJdbcTemplate, sourceJdbcTemplate, definitionBean.getSourcePlatformId(), definitionBean.getSourcePlatformId(),
                    definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(), commitIntervalValue, fetchSizeValue, strInsertDop,
                    null, true);


            logTableInserted(jobStepId, interimTableName, count);
            String analyzeInterim = definitionBean.getSourceRepositoryAttribute("ANALYZE_INTERIM").getAttributeValue();
            DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
            // Analysis runs only for AFTER_INSERT or BOTH, which are compared case-sensitively.
            // The estimate percent and DOP are read only in that case.
            if("AFTER_INSERT".equals(analyzeInterim) || "BOTH".equals(analyzeInterim)) {
                String estimatePercent = definitionBean.getSourceRepositoryAttribute("ANALYZE_ESTIMATE_PERCENT").getAttributeValue();
                String dop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
                dbUtilsDAO.analyzeTable(sourceJdbcTemplate, stagingSchemaName, interimTableName, estimatePercent, null, dop);
            }

        } finally {
            if (hasOnlyDefaultSteps) {
                closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
            } else {
                releaseJdbcTemplate(sourceJdbcTemplate);
            }
        }
    }

    /**
     * Returns { select text, column list } for the archive path. The select takes the form "
     * SELECT [DISTINCT] <default exprs>[,<condition exprs>] FROM <from> WHERE <where>", and its
     * columns are the default columns followed by the type-"I" condition columns.
     */
    protected Object[] getArchiveSelectStatement(int jobId, int jobStepId, JdbcTemplate sourceJdbcTemplate, EntityStepBean entityStepBean,
            List<EntityParamBean> entityParams, DefinitionBean definitionBean) throws Exception {

        int interimId = entityStepBean.getInterimId();

        RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");

        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

        InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO.getInterimTableClause(interimId);

        String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

        String parallelEntityRun = null;

        // Unlike executeStep, this looks the name up through getInterimTableName rather than the
        // clause bean, then applies the same parallel-run job id rule.
        String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
        if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
            parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
        }

        if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
            interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null);
        }

        int entityId = entityStepBean.getEntityId();

        String stagingSchmemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

        List<InterimDefaultColumnBean> defaultColumnList = archiveMetadataDAO.getDefaultColumns(entityId, interimId);

        String sourceSelectValue = "";

        StringBuffer sourceSelectBuffer = new StringBuffer();
        ArrayList<ColumnBean> columnListForTableInStagingSchema = new ArrayList<ColumnBean>();

        boolean archiveFromHistory = false;
        String refDataRepId = null;
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());

        // For PURGE_ONLY the reference data repository id comes from the source repository, and
        // otherwise from the destination. A non-blank value switches the build into history mode.
        if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
            refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
        } else {
            refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
        }

        if (refDataRepId != null && refDataRepId.trim().length() > 0) {
            archiveFromHistory = true;
        }

        for (InterimDefaultColumnBean interimDefaultColumnBean : defaultColumnList) {
            if (sourceSelectBuffer.length() > 0) {
                sourceSelectBuffer.append(",");
            }

            sourceSelectValue = interimDefaultColumnBean.getSourceSelectValue();

            // In history mode, a PURGEABLE_FLAG default column with no select value is given the
            // literal 'Y', so that the rows copied are marked purgeable.
            if (archiveFromHistory && "PURGEABLE_FLAG".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim()) && sourceSelectValue == null) {
                sourceSelectValue = "'Y'";
            }

            // An empty select value becomes null, and StringBuffer.append(String) writes null as
            // the text "null". A blank expression therefore yields a SQL NULL column rather than
            // an empty gap between commas.
            if (sourceSelectValue != null && sourceSelectValue.isEmpty()) {
                sourceSelectValue = null;
            }

            sourceSelectBuffer.append(sourceSelectValue);

            ColumnBean columnBean = new ColumnBean();
            columnBean.setColumnName(interimDefaultColumnBean.getColumnName());
            String columntype = interimDefaultColumnBean.getColumnType();

            String length = "";
            String dataType = columntype;

            // Splits a declared type into name and size. For example, "NUMBER(10,2)" gives type
            // NUMBER, length 10 and scale 2, and "VARCHAR2(30)" gives length 30. A type with no
            // parenthesis, such as "DATE", leaves the length unset.
            if (columntype.indexOf("(") > -1) {
                dataType = columntype.substring(0, columntype.indexOf("("));
                length = columntype.substring(columntype.indexOf("(") + 1, columntype.indexOf(")"));
            }

            columnBean.setColumnType(dataType);
            // Zero or blank precision and scale are not applied, so "NUMBER(0,2)" keeps length 0
            // and sets only scale 2. Text that is not an integer makes Integer.parseInt throw
            // NumberFormatException, which ends the whole build.
            if (length.indexOf(",") > -1) {
                columnBean.setLength(0);
                String dataPrecision = length.substring(0, length.indexOf(","));
                String scale = length.substring(length.indexOf(",") + 1);
                if (dataPrecision.trim().length() > 0) {
                    if (Integer.parseInt(dataPrecision.trim()) > 0) {
                        columnBean.setLength(Integer.parseInt(dataPrecision.trim()));
                    }
                }

                if (scale.trim().length() > 0) {
                    if (Integer.parseInt(scale.trim()) > 0) {
                        columnBean.setScale(Integer.parseInt(scale.trim()));
                    }
                }
            } else {
                if (length.trim().length() > 0) {
                    if (Integer.parseInt(length.trim()) > 0) {
                        columnBean.setLength(Integer.parseInt(length.trim()));
                    }
                }
            }

            // All staging columns are declared nullable regardless of the source definition.
            columnBean.setNullable(true);
            columnListForTableInStagingSchema.add(columnBean);
        }
        if (refDataRepId != null && refDataRepId.trim().length() > 0) {
            archiveFromHistory = true;
        }
        List<InterimColumnBean> interimColumnList = archiveMetadataDAO.getInterimColumns(interimId);

        StringBuffer conditionValuesBuffer = new StringBuffer();

        for (InterimColumnBean interimColumnBean : interimColumnList) {
            // Only condition type "I" columns join the select, and none do in history mode. Each
            // one contributes its condition statement as a select expression and a ColumnBean
            // parsed the same way as the default columns.
            if ("I".equals(interimColumnBean.getConditionType()) && !archiveFromHistory) {
                if (conditionValuesBuffer.length() > 0) {
                    conditionValuesBuffer.append(",");
                }
                conditionValuesBuffer.append(interimColumnBean.getConditionStatement());
                ColumnBean columnBean = new ColumnBean();
                columnBean.setColumnName(interimColumnBean.getColumnName());
                String columntype = interimColumnBean.getColumnType();

                String length = "";
                String dataType = columntype;

                if (columntype.indexOf("(") > -1) {
                    dataType = columntype.substring(0, columntype.indexOf("("));
                    length = columntype.substring(columntype.indexOf("(") + 1, columntype.indexOf(")"));
                }

                columnBean.setColumnType(dataType);
                if (length.indexOf(",") > -1) {
                    columnBean.setLength(0);
                    String dataPrecision = length.substring(0, length.indexOf(","));
                    String scale = length.substring(length.indexOf(",") + 1);
                    if (dataPrecision.trim().length() > 0) {
                        if (Integer.parseInt(dataPrecision.trim()) > 0) {
                            columnBean.setLength(Integer.parseInt(dataPrecision.trim()));
                        }
                    }

                    if (scale.trim().length() > 0) {
                        if (Integer.parseInt(scale.trim()) > 0) {
                            columnBean.setScale(Integer.parseInt(scale.trim()));
                        }
                    }
                } else {
                    if (length.trim().length() > 0) {
                        if (Integer.parseInt(length.trim()) > 0) {
                            columnBean.setLength(Integer.parseInt(length.trim()));
                        }
                    }
                }

                columnBean.setNullable(true);
                columnListForTableInStagingSchema.add(columnBean);
            }

        }

        StringBuffer selectStmtBuffer = new StringBuffer();
        selectStmtBuffer.append(" SELECT ");

        // DISTINCT comes from the interim clause bean and applies to the whole row, including the
        // condition expressions.
        selectStmtBuffer.append(interimTableClauseBean.isDistinct() ? " DISTINCT " : "");
        selectStmtBuffer.append(sourceSelectBuffer.toString());

        // The separating comma is added only when condition expressions exist, which keeps the
        // select list free of a trailing comma.
        if (conditionValuesBuffer.length() > 0) {
            selectStmtBuffer.append(",");
            selectStmtBuffer.append(conditionValuesBuffer);
        }

        selectStmtBuffer.append(" FROM ");

        String fromClause = null;
        String whereClause = null;

        // The FROM and WHERE clauses get the same job id treatment as the table name, qualified
        // with the staging schema, so that they refer to this job's interim tables.
        if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
            fromClause = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableClauseBean.getFromClause(), stagingSchmemaName);
            whereClause = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableClauseBean.getWhereClause(), stagingSchmemaName);
        } else {
            fromClause = interimTableClauseBean.getFromClause();

            whereClause = interimTableClauseBean.getWhereClause();

        }

        selectStmtBuffer.append(fromClause);

        selectStmtBuffer.append(" WHERE ");
        selectStmtBuffer.append(whereClause);

        AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);

        String metaSchemaName = null;

        DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());

        int pfId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());

        archiveMetadataDAO.getProductFamilyVersionId(entityId);

        // The meta schema name is fetched only when useMetaSchema returns false for this setting
        // and product family. Otherwise it stays null, and bindParams then uses the two-argument
        // schema fix.
        if (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId))
        {
            metaSchemaName = amJdbcTemplate.queryForObject(GET_META_SCHEMA_FOR_ENTITY, getHomePlatformId(), new Object[] { entityId }, String.class);
            System.out.println("Using metaSchemaName " + metaSchemaName);
        }

        String selectStmt = selectStmtBuffer.toString();

        // In history mode, entity table references are repointed to the apps schema, and unmanaged
        // tables are rewritten using the dblink name for this job step.
        if (archiveFromHistory) {
            ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
            String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
            selectStmt = archiveUtilsDAO.replaceSchemaName(selectStmt, archiveMetadataDAO.getEntityTables(entityId), appsSchemaName);

            selectStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(selectStmt, entityId, getDblinkName(jobId, jobStepId), null, null);

        }

        // Both branches pass the statement through a staging-schema rewrite before binding: the
        // job id variant for parallel runs, and schema qualification of interim names otherwise.
        if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
            selectStmt = bindParams(sourceJdbcTemplate, archiveMetadataDAO.appendJobIdtoInterim(jobId, selectStmt, stagingSchmemaName), entityParams,
                    sourceSchemaName, metaSchemaName, definitionBean);
        } else {
            selectStmt = bindParams(sourceJdbcTemplate, archiveMetadataDAO.addSchemaNameToInterims(jobId, selectStmt, stagingSchmemaName), entityParams,
                    sourceSchemaName, metaSchemaName, definitionBean);
        }

        return new Object[] { selectStmt, columnListForTableInStagingSchema };
    }

    /**
     * Returns { select text, column list } for a restore. Columns are read from the live interim
     * table in the apps schema, minus the job id column, each quoted with double quotes.
     */
    protected Object[] getRestoreSelectStatement(int jobId, int jobStepId, JdbcTemplate sourceJdbcTemplate, EntityStepBean entityStepBean,
            DefinitionBean definitionBean, String processType) throws Exception {

        int interimId = entityStepBean.getInterimId();

        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", getHomePlatformId());
        int sourcePlatformId = definitionBean.getSourcePlatformId();
        String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO.getInterimTableClause(interimId);
        String interimTableName = interimTableClauseBean.getInterimTableName();

        DBUtilsDAO dbUtilsDAOForSourcePlatform = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);

        List<ColumnBean> columns = dbUtilsDAOForSourcePlatform.getColumnDetails(interimTableName, sourceSchemaName, sourceJdbcTemplate);

        StringBuffer sourceSelectBuffer = new StringBuffer();

        boolean purgeableFlagExists = false;
        // the job id column is left out of the restore select
        for (ColumnBean columnBean : columns) {
            if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
                columns.remove(columnBean);
                break;
            }
        }
        for (ColumnBean columnBean : columns) {
            if ("PURGEABLE_FLAG".equalsIgnoreCase(columnBean.getColumnName())) {
                purgeableFlagExists = true;
            }
            if (sourceSelectBuffer.length() > 0) {
                sourceSelectBuffer.append(",");
            }
            sourceSelectBuffer.append(StringUtil.surroundWith(columnBean.getColumnName(), "\""));
        }

        StringBuffer selectStmtBuffer = new StringBuffer();
        selectStmtBuffer.append(" SELECT ");
        selectStmtBuffer.append(sourceSelectBuffer);
        selectStmtBuffer.append(" FROM ");
        // Restore reads the interim table under the apps schema by its base name from the clause
        // bean, with no job id applied.
        selectStmtBuffer.append(sourceSchemaName).append(".");
        selectStmtBuffer.append(interimTableName);
        selectStmtBuffer.append(" WHERE ");

        // For JOB_RESTORE, the filter is the job id column equal to the job being restored. A
        // process type that is neither restore name leaves the statement ending in " WHERE ".
        if ("JOB_RESTORE".equals(processType)) {
            int restoreJobId = archiveDefnDAO.getJobIdToRestore(definitionBean.getId());
            selectStmtBuffer.append("VALLAZA_JOB_ID").append(" = ").append(restoreJobId);
            if (purgeableFlagExists) {
                selectStmtBuffer.append(" AND PURGEABLE_FLAG = 'Y'");
            }
        } else if ("TXN_RESTORE".equals(processType)) {
            List<TxnRestoreParamsBean> txnRestoreParamsBean = archiveDefnDAO.getTxnRestoreParams(definitionBean.getId());

            boolean paramMatched = false;
            // Each parameter whose interim id matches this step appends "<quoted column>
            // <operator> <value> " followed by its condition type, if that type is present and not
            // the text "null". This lets a condition type such as a logical connector join it to
            // the next matching parameter.
            for (TxnRestoreParamsBean restoreParam : txnRestoreParamsBean) {
                if (interimId == restoreParam.getInterimId()) {
                    paramMatched = true;
                    selectStmtBuffer.append(" ").append(StringUtil.surroundWith(restoreParam.getInterimColumnName(), "\""));
                    selectStmtBuffer.append(" ").append(restoreParam.getOperatorValue());

                    // Quote with single quote for VARCHAR/CHAR datatypes
                    // If the column type is NUMBER, do not quote
                    String columnType = getInterimColumnType(restoreParam.getInterimColumnName(), interimId, entityStepBean.getEntityId());
                    boolean isNumberVariant = false;
                    for (String numberVariant : NUMBER_VARIANTS) {
                        if (columnType != null && columnType.startsWith(numberVariant)) {
                            isNumberVariant = true;
                            break;
                        }
                    }
                    String columnValue = restoreParam.getColumnValue();
                    // A numeric column with a parseable value is written bare, so "42" gives = 42.
                    // A null value on a numeric column is written as the text null. Anything else
                    // is quoted: "O'Brien" becomes 'O''Brien', and "abc" on a NUMBER column is
                    // quoted too.
                    if (isNumberVariant && (columnValue == null || isNumericLiteral(columnValue))) {
                        selectStmtBuffer.append(" ").append(columnValue);
                    } else {
                        selectStmtBuffer.append(" ").append(quoteLiteral(columnValue));
                    }

                    selectStmtBuffer.append(" ");
                    if (restoreParam.getConditionType() != null && !"null".equalsIgnoreCase(restoreParam.getConditionType()) ) {
                        selectStmtBuffer.append(restoreParam.getConditionType());
                    }
                }
            }
            // With no matching parameter, "1=2" keeps the WHERE clause valid while selecting no
            // rows.
            if (!paramMatched) {
                selectStmtBuffer.append("1=2");
            }
            // The purgeable filter is ANDed after the parameter conditions whenever the table has
            // that column.
            if (purgeableFlagExists) {
                selectStmtBuffer.append(" AND PURGEABLE_FLAG = 'Y'");
            }
        }

        return new Object[] { selectStmtBuffer.toString(), columns };
    }

    /**
     * A meta schema name that differs case-insensitively from the source schema is passed to the
     * three-argument schema fix; otherwise, including when it is null, the two-argument form is
     * used. Entity parameters are bound afterwards against the source repository id.
     */
    protected String bindParams(JdbcTemplate sourceJdbcTemplate, String stmt, List<EntityParamBean> entityParams, String sourceSchemaName,
            String metaSchemaName, DefinitionBean definitionBean) throws Exception {

        ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
        String selectStmt = null;
        if (metaSchemaName != null && !metaSchemaName.equalsIgnoreCase(sourceSchemaName)) {
            selectStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt, metaSchemaName, sourceSchemaName);
        } else {
            selectStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt, sourceSchemaName);
        }

        selectStmt = archiveUtilsDAO.bindParams(selectStmt, entityParams, definitionBean.getSourceRepositoryId());
        return selectStmt;
    }

    /**
     * Accepts any text that BigDecimal parses after trimming, such as " 42 ", "-3.5" or "1e3". The
     * caller checks for null first, so trim is never called on null here.
     */
    private static boolean isNumericLiteral(String value) {
        try {
            new java.math.BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Doubles each embedded single quote to escape it inside a SQL string literal. String.valueOf
     * turns a null value into the text null before quoting.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Looks up the declared type among the entity's default columns for this interim, matching
     * names case-insensitively. It returns null when none matches, which makes the caller quote
     * the value.
     */
    private String getInterimColumnType(String columnName, int interimId, int entityId) {
        ArchiveMetadataDAO metadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
                getHomePlatformId());
        List<InterimDefaultColumnBean> defaultColumnList = metadataDao.getDefaultColumns(entityId, interimId);
        for (InterimDefaultColumnBean columnBean : defaultColumnList) {
            if (columnBean.getColumnName().equalsIgnoreCase(columnName)) {
                return columnBean.getColumnType();
            }
        }
        return null;
    }

}
