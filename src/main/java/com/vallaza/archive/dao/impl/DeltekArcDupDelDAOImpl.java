/*
 * Deletes rows from an entity's destination tables whose primary-key values appear in the job's
 * interim table as duplicate, purgeable rows. It acts only for the PURGE_ONLY, ARCHIVE_ONLY and
 * ARCHIVE_PURGE processes, only when the step's destination table exists and has rows, and only
 * when the P_DELETE parameter is Y. The key columns come from the interim default columns flagged
 * as primary keys, and each of them becomes a select list, bind conditions and a join condition.
 * When a database link name is available, one DELETE ... WHERE EXISTS per entity table runs across
 * the link. Otherwise the distinct keys are read from staging and deleted row by row with bound
 * parameters. Subclasses change how the link name is found, how the link statement is written and
 * how it is run.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeltekArcDupDelDAOImpl
    extends EntityStepDAOImpl
    implements InformiaArchiveConstants
{

    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    protected transient Log log = LogFactory.getLog(getClass());

    @Override
    public void executeStep (int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean,
        List<EntityParamBean> entityParams) throws Exception
    {

        // Deletes duplicate rows from the target
        ArchiveDefnDAO archiveDefnDAO =
            (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",
                getHomePlatformId());

        // A null process name also fails all three equalsIgnoreCase checks, so the step returns
        // without touching any connection.
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());

        if (!("PURGE_ONLY".equalsIgnoreCase(processName) || "ARCHIVE_ONLY"
            .equalsIgnoreCase(processName) || "ARCHIVE_PURGE"
            .equalsIgnoreCase(processName)))
        {
            return;
        }
        else {
            JdbcTemplate destJdbcTemplate = null;
            JdbcTemplate stagingJdbcTemplate = null;
            try {
                // The bean is cast to the implementation class, so a differently typed
                // archiveMetadataDAO bean fails here with a ClassCastException.
                ArchiveMetadataDAOImpl archiveMetadataDAOImpl =
                    (ArchiveMetadataDAOImpl) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

                int sourceRepId = definitionBean.getSourceRepositoryId();
                int destRepId = definitionBean.getDestinationRepositoryId();
                int destPlatformId = definitionBean.getDestinationPlatformId();

                // The helper comes from the destination platform because the existence and row
                // checks below run against the destination schema.
                DBUtilsDAO dbUtilsDAO =
                    (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destPlatformId);

                destJdbcTemplate = getJdbcTemplateForApps(destRepId, jobId);

                // Both templates are closed in the outer finally block, each only if it was
                // assigned, so a failure while getting the staging template still closes the
                // destination one.
                stagingJdbcTemplate = getJdbcTemplateForStaging(sourceRepId, jobId);

                int entityTableId = entityStepBean.getEntityTableId();
                int interimId = entityStepBean.getInterimId();
                int entityId = entityStepBean.getEntityId();

                // This is the base interim name, and the job-specific table is always referred to
                // below as interimName + "_" + jobId, for example INT_INV_1905 for job 1905.
                String interimName = archiveMetadataDAOImpl.getInterimTableName(interimId);

                EntityTableBean entityTableBean =
                    archiveMetadataDAOImpl.getEntityTableDetails(entityTableId);

                String tableName = entityTableBean.getName();

                // APPS_USERNAME names the destination schema, and it is used only to check the
                // step's own table.
                String destSchemaName =
                    definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME")
                        .getAttributeValue();
                String qryTargetsubPeriods;

                String deltefromArchive = null;
                // If the step's table is missing or empty in the destination, nothing is deleted
                // from any entity table, even when the other entity tables hold rows.
                if (dbUtilsDAO.doesTableExist(tableName, destSchemaName, destJdbcTemplate)
                    && !dbUtilsDAO.isTableEmpty(tableName, destSchemaName, destJdbcTemplate)) {
                    // The loop does not stop at a match, so if P_DELETE appears more than once the
                    // last value wins. The name is trimmed and compared without case.
                    for (EntityParamBean entityParamBean : entityParams) {
                        if (entityParamBean.getParamName().trim().equalsIgnoreCase("P_DELETE")) {
                            deltefromArchive = entityParamBean.getParamValue();
                        }
                    }

                    // A missing P_DELETE or a null value leaves deltefromArchive null, which is
                    // not equal to Y, so no rows are deleted.
                    if("Y".equalsIgnoreCase(deltefromArchive)){
                        String qryStagesubPeriods = null;
                        String interimSelect = null;
                        String interimWhere = null;
                        String targetSelect = null;
                        String targetWhere = null;
                        String directJoin = null;


                        InterimTableClauseBean intTabClause = archiveMetadataDAOImpl.getInterimTableClause(interimId);
                        intTabClause.getFromClause();
                        intTabClause.getWhereClause();

                        // The deletes apply to every table of the entity, not only to the step's
                        // table.
                        List<EntityTableBean> entityTables =
                            archiveMetadataDAOImpl.getEntityTables(entityId);

                        // Only the columns whose primary-key flag is Y are used, and they are
                        // taken in list order. That order fixes both the staging select list and
                        // the order of the placeholders in targetWhere, which are later bound by
                        // position.
                        List<InterimDefaultColumnBean> intDefCols = archiveMetadataDAOImpl.getDefaultColumns(entityId, interimId);

                        for (int i = 0; i < intDefCols.size(); i++)
                        {
                            if (intDefCols.get(i).getPrimaryKeyColumn().equalsIgnoreCase("Y"))
                            {
                                // A non-blank interimSelect marks that an earlier key column was
                                // seen, so the first key column sets all five strings and each
                                // later one appends to them. For example, keys INV_ID
                                // (t.INVOICE_ID) and LINE_NO (t.LINE_NUM) give targetWhere
                                // "INVOICE_ID = ? AND LINE_NUM = ?".
                                if (interimSelect != null && interimSelect.trim().length() != 0)
                                {
                                    String sourceSelectVal = intDefCols.get(i).getSourceSelectValue();
                                    // Everything up to and including the first dot is removed, so
                                    // "t.INVOICE_ID" becomes "INVOICE_ID". A value without a dot
                                    // has indexOf -1, which gives substring(0), and stays
                                    // unchanged.
                                    sourceSelectVal = sourceSelectVal.substring(sourceSelectVal.indexOf(".") + 1);

                                    interimSelect += ", " + intDefCols.get(i).getColumnName();
                                    targetSelect += ", " + sourceSelectVal;
                                    interimWhere += " AND " + intDefCols.get(i).getColumnName() + " = ?";
                                    targetWhere += " AND " + sourceSelectVal + " = ?";
                                    // The join ties the interim column to the step's table column,
                                    // for example INT_INV_1905.INV_ID = INVOICES.INVOICE_ID. The
                                    // link statement later rewrites only the right-hand table
                                    // qualifier for each entity table.
                                    directJoin += " AND " + interimName + "_" + jobId + "." + intDefCols.get(i).getColumnName() + " = " + tableName + "." + sourceSelectVal;
                                }
                                else
                                {
                                    String sourceSelectVal = intDefCols.get(i).getSourceSelectValue();
                                    sourceSelectVal = sourceSelectVal.substring(sourceSelectVal.indexOf(".") + 1);

                                    interimSelect = intDefCols.get(i).getColumnName();
                                    targetSelect = sourceSelectVal;
                                    interimWhere = intDefCols.get(i).getColumnName() + " = ?";
                                    targetWhere = sourceSelectVal + " = ?";
                                    directJoin = interimName + "_" + jobId + "." + intDefCols.get(i).getColumnName() + " = " + tableName + "." + sourceSelectVal;
                                }
                            }
                        }

                        // DISTINCT stops the same key from producing repeated deletes, and only
                        // rows flagged DUPLICATE_ROWS1 = 1 and PURGEABLE_FLAG = 'Y' are selected.
                        // This query is used only when there is no link.
                        qryStagesubPeriods = "SELECT DISTINCT " + interimSelect + " FROM " + interimName + "_" + jobId + " WHERE DUPLICATE_ROWS1 = 1 AND PURGEABLE_FLAG = 'Y' ";

                        // The link name is resolved before either path is chosen. Any non-blank
                        // name sends the deletes through the link, and a null or blank name falls
                        // back to row-by-row deletes.
                        String dbLinkName =
                            createAndFetchDBLinkName(sourceRepId,
                                destRepId, jobId, jobStepId, definitionBean);

                        Connection stageConnection = null;
                        Connection targetConnection = null;
                        PreparedStatement stageStmt = null;
                        PreparedStatement targetStmt = null;
                        ResultSet stageRslt = null;
                        ResultSetMetaData metaData = null;
                        try {
                            if (dbLinkName != null
                                && dbLinkName.trim().length() != 0) {
                                // Delete through the DB link, one statement per entity table
                                try {
                                for (int i = 0; i < entityTables.size(); i++)
                                {
                                    String tName = entityTables.get(i).getName();
                                    // The statement is built for each entity table, with the
                                    // step's table name in the join retargeted to it.
                                    String updQryDblink =
                                        createAndFetchUpdQryDblink(
                                            interimName, dbLinkName, jobId,
                                            directJoin, tableName, tName, definitionBean);

                                    // In this class each table's statement is committed before the
                                    // next one runs, so a failure part way through leaves the
                                    // earlier tables already deleted.
                                    executeStatement(destJdbcTemplate,
                                        updQryDblink);
                                }
                                }
                                finally {
                                // Only a link whose name matches the one generated for this job
                                // and step is dropped. A configured DBLINK_NAME with any other
                                // name is left in place, and because this runs in finally the drop
                                // happens even when a delete fails.
                                if (dbLinkName.equalsIgnoreCase(AbstractArchiveEngineDAOImpl
                                    .getNewDblinkName(jobId,jobStepId)))
                                {
                                    AbstractArchiveEngineDAOImpl.dropDbLink(destRepId, jobId, jobStepId);
                                }
                                }
                            }
                            else {
                                // These raw connections are taken outside the templates and are
                                // closed in the inner finally block below.
                                stageConnection =
                                    stagingJdbcTemplate.getDataSource()
                                        .getConnection();

                                targetConnection =
                                    destJdbcTemplate.getDataSource()
                                        .getConnection();

                                if (!(stageConnection.isClosed() && targetConnection
                                    .isClosed()))
                                {
                                    stageStmt =
                                        stageConnection
                                            .prepareStatement(qryStagesubPeriods);
                                    // The staging query runs directly on the staging connection,
                                    // and its result set stays open while the deletes run on the
                                    // destination template.
                                    stageRslt = stageStmt.executeQuery();
                                    metaData = stageRslt.getMetaData();
                                    // The column count equals the number of key columns, which is
                                    // also the number of ? placeholders in targetWhere.
                                    int columnCount = metaData.getColumnCount();
                                    int columnType;
                                    int columnIndex;


                                    // Each staging row causes one DELETE per entity table. For
                                    // example, 50 distinct keys and 3 entity tables make 150
                                    // update calls.
                                    while (stageRslt.next()) {
                                        for (int i = 0; i < entityTables.size(); i++) {
                                            // Delete the rows matching the staging row's key values.
                                            tableName = entityTables.get(i).getName();
                                            qryTargetsubPeriods = "DELETE FROM " + tableName + " WHERE " + targetWhere;
                                            // The bind types come from the staging result
                                            // metadata, so every placeholder is bound with the
                                            // JDBC type of the matching interim column. JDBC
                                            // columns start at 1, while the arrays start at 0.
                                            int[] argTypes = new int[columnCount];
                                            Object[] args = new Object[columnCount];
                                            for (columnIndex = 1; columnIndex <= columnCount; columnIndex++)
                                            {
                                                columnType = metaData.getColumnType(columnIndex);
                                                argTypes[columnIndex - 1] = columnType;

                                                args[columnIndex - 1] = stageRslt.getObject(columnIndex);
                                            }
                                            // The number of rows each delete affects is not
                                            // checked, so a key with no matching row is simply
                                            // skipped.
                                            destJdbcTemplate.update (qryTargetsubPeriods, args, argTypes);
                                        }
                                    }

                                    // On this path a single COMMIT follows all deletes for all
                                    // keys and tables.
                                    destJdbcTemplate.execute("COMMIT");
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // The exception is rethrown, so the outer finally block still closes
                            // both templates and the caller sees the failure.
                            throw e;
                        }
                        finally {
                            // Failures while closing are swallowed, so they cannot hide an
                            // exception already thrown by the delete logic.
                            try {
                                if (stageRslt != null) {
                                    stageRslt.close();
                                }
                                if (targetStmt != null) {
                                    targetStmt.close();
                                }
                                if (stageStmt != null) {
                                    stageStmt.close();
                                }
                                if (targetConnection != null) {
                                    targetConnection.close();
                                }
                                if (stageConnection != null) {
                                    stageConnection.close();
                                }
                            }
                            catch (Exception ex) {

                            }
                        }
                    }
                }

            }
            finally {
                if (stagingJdbcTemplate != null) {
                    JdbcTemplateFactory.closeJdbcTemplate(stagingJdbcTemplate);
                }
                if (destJdbcTemplate != null) {
                    JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
                }
            }
        }
    }

    /**
     * Copies the value at columnIndex of the result set into the same parameter index of the
     * statement, choosing the setter by JDBC type. For the primitive getters the null check is
     * needed because getInt, getShort and getFloat return 0 for SQL NULL, and without it a NULL
     * would be bound as 0.
     */
    public void setrsltColType(PreparedStatement stmt, ResultSet rslt, int columnIndex, int columnType) throws Exception {


            System.out.println(rslt.getObject(columnIndex));
            switch (columnType) {
                // BIGINT values are moved as BigDecimal, which holds the full 64-bit range.
                case Types.BIGINT:
                    stmt.setBigDecimal(columnIndex, rslt.getBigDecimal(columnIndex));
                    break;
                case Types.NUMERIC:
                case Types.DOUBLE:
                    if (rslt.getObject(columnIndex) == null) {
                        stmt.setNull(columnIndex, columnType);
                    } else {
                        stmt.setBigDecimal(columnIndex, rslt.getBigDecimal(columnIndex));
                    }
                    break;
                // DECIMAL values are passed through as whatever object the driver returns.
                case Types.DECIMAL:
                    stmt.setObject(columnIndex, rslt.getObject(columnIndex));
                    break;
                case Types.FLOAT:
                    if (rslt.getObject(columnIndex) == null) {
                        stmt.setNull(columnIndex, columnType);
                    } else {
                        stmt.setFloat(columnIndex, rslt.getFloat(columnIndex));
                    }
                    break;
                case Types.SMALLINT:
                    if (rslt.getObject(columnIndex) == null) {
                        stmt.setNull(columnIndex, columnType);
                    } else {
                        stmt.setShort(columnIndex, rslt.getShort(columnIndex));
                    }
                    break;
                case Types.INTEGER:
                    if (rslt.getObject(columnIndex) == null) {
                        stmt.setNull(columnIndex, columnType);
                    } else {
                        stmt.setInt(columnIndex, rslt.getInt(columnIndex));
                    }
                    break;
                case Types.BOOLEAN:
                    stmt.setBoolean(columnIndex, rslt.getBoolean(columnIndex));
                    break;
                case Types.VARCHAR:
                    stmt.setString(columnIndex, rslt.getString(columnIndex));
                    break;
                case Types.DATE:
                    stmt.setDate(columnIndex, rslt.getDate(columnIndex));
                    break;
                case Types.TIME:
                    stmt.setTime(columnIndex, rslt.getTime(columnIndex));
                    break;
                case Types.TIMESTAMP:
                    stmt.setTimestamp(columnIndex, rslt.getTimestamp(columnIndex));
                    break;
                case Types.NULL:
                    stmt.setNull(columnIndex,  columnType);
                    break;
                // Any other type is copied as a generic object, or set to NULL with the reported
                // type when the value is null.
                default:
                    try {
                        Object object = rslt.getObject(columnIndex);
                        if (object == null) {
                            stmt.setNull(columnIndex, columnType);
                        } else {
                            stmt.setObject(columnIndex, object);
                            }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        throw e;
                    }
            }
    }

    /**
     * Builds one Oracle-style DELETE for entity table tName. It removes the rows that have a
     * matching key in the job's interim table, reached as schema.table@link, and it uses optimizer
     * hints for parallel degree, full scan and cardinality.
     */
    protected String createAndFetchUpdQryDblink (String interimName, String dbLinkName, int jobId,
                                                 String directJoin, String tableName, String tName, DefinitionBean definitionBean)
            throws Exception {
        String updQryDblink = "";

        // The staging user name is the schema that owns the interim table on the linked database.
        String agentSchemaName =
                definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

        // PARALLEL_DEGREE_DELETE sets the degree of the DELETE hint. The source attribute keyed
        // "#" below sets the degree used inside the subquery.
        String strDeleteDop = definitionBean.
                getDestinationRepositoryAttribute("PARALLEL_DEGREE_DELETE").
                getAttributeValue();
        String strDop = definitionBean.
                getSourceRepositoryAttribute("#").
                getAttributeValue();
        // A missing value falls back to degree 1.
        strDop = (strDop == null) ? "1" : strDop;
        strDeleteDop = (strDeleteDop == null) ? "1" : strDeleteDop;

        updQryDblink = "DELETE /*+ PARALLEL(" + tName + "," + strDeleteDop + ") */ FROM " + tName
                        + " WHERE EXISTS ( SELECT /*+ FULL(" + interimName + "_" + jobId +
                        ") CARDINALITY(" + interimName + "_" + jobId +
                        ",1) PARALLEL(" + interimName + "_" + jobId + "," + strDop + ") */ " +
                        "1 FROM "
                        + agentSchemaName + "." + interimName + "_" + jobId + "@"
                        + dbLinkName + " WHERE "
                        + directJoin.replace(" = " + tableName + ".", " = " + tName + ".") + " )";
        // Only the target-side column qualifiers in directJoin are retargeted, as literal text.

        return updQryDblink;
    }

    /**
     * Returns the configured DB link name, creating a new DB link when none is configured.
     */
    protected String createAndFetchDBLinkName (int sourceRepId,
                                               int destRepId, int jobId, int jobStepId,
                                               DefinitionBean definitionBean)
            throws Exception {
        String dbLinkName = null;

        dbLinkName =
                definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();
        // When no name is configured, a link from the destination repository to the source
        // repository is created. Its name is generated from the job and step ids, and executeStep
        // compares against that same generated name when deciding whether to drop the link.
        if (dbLinkName == null) {

            AbstractArchiveEngineDAOImpl.createDbLink(destRepId, sourceRepId, jobId,
                jobStepId);
            dbLinkName =
                    AbstractArchiveEngineDAOImpl.getNewDblinkName(jobId,
                            jobStepId);

        }

        return dbLinkName;
    }



    /**
     * Runs the statement and then an explicit COMMIT through the same template. Subclasses can
     * replace this, for example to rely on autocommit instead.
     */
    protected void executeStatement(JdbcTemplate jdbcTemplate, String sql)
        throws Exception
    {
        jdbcTemplate.execute(sql);
        jdbcTemplate.execute("COMMIT");
    }


  /**
   * Runs the step outside the application container against a hand-built definition with one
   * STAGING_USERNAME, one APPS_USERNAME and a P_DELETE parameter set to Y.
   */
  public static void main(String[] args) throws Exception {
        DeltekArcDupDelDAOImpl dao = new DeltekArcDupDelDAOImpl();

        Resource resource = new FileSystemResource(new File("C:\\Downloads\\archiveTest.xml"));
        XmlBeanFactory factory = new XmlBeanFactory(resource);
        // The bean factory has to be installed before executeStep, because every DAO and helper it
        // uses is looked up by name through AMBeanFactory.
        AMBeanFactory.setBeanFactory(factory);

        DefinitionBean definitionBean = new DefinitionBean();
        definitionBean.setId(1460);
        definitionBean.setProcessId(3);
        definitionBean.setSourceRepositoryId(161);
        definitionBean.setSourcePlatformId(6);
        definitionBean.setDestinationRepositoryId(162);
        definitionBean.setDestinationPlatformId(6);

        RepositoryAttributeBean stagingUsernameAttributeBean = new RepositoryAttributeBean();
        stagingUsernameAttributeBean.setAttributeId(8);
        stagingUsernameAttributeBean.setAttributeValueId(588);
        stagingUsernameAttributeBean.setAttributeName("STAGING_USERNAME");
        stagingUsernameAttributeBean.setAttributeValue("SRCP51STG");
        stagingUsernameAttributeBean.setAttributeDataType("C");

        Map<String, RepositoryAttributeBean> sourceRepositoryAttributesMap = new HashMap<String, RepositoryAttributeBean>();
        sourceRepositoryAttributesMap.put(stagingUsernameAttributeBean.getAttributeName(), stagingUsernameAttributeBean);
        definitionBean.setSourceRepositoryAttributes(sourceRepositoryAttributesMap);

        RepositoryAttributeBean appsUsernameAttributeBean = new RepositoryAttributeBean();
        appsUsernameAttributeBean.setAttributeId(6);
        appsUsernameAttributeBean.setAttributeValueId(602);
        appsUsernameAttributeBean.setAttributeName("APPS_USERNAME");
        appsUsernameAttributeBean.setAttributeValue("AMHIST");
        appsUsernameAttributeBean.setAttributeDataType("C");

        Map<String, RepositoryAttributeBean> destinationRepositoryAttributes = new HashMap<String, RepositoryAttributeBean> ();
        destinationRepositoryAttributes.put(appsUsernameAttributeBean.getAttributeName(), appsUsernameAttributeBean);
        definitionBean.setDestinationRepositoryAttributes(destinationRepositoryAttributes);

        EntityStepBean entityStepBean = new EntityStepBean();
        entityStepBean.setEntityTableId(6586);
        entityStepBean.setEntityId(982);
        entityStepBean.setInterimId(639);

        EntityParamBean entityParamBean = new EntityParamBean();
        entityParamBean.setMandatoryFlag("Y");
        entityParamBean.setEntityParamId(10840);
        entityParamBean.setParamDisplayValue("Yes");
        entityParamBean.setParamDataType("Varchar");
        entityParamBean.setParamName("P_DELETE");
        entityParamBean.setParamValue("Y");
        List<EntityParamBean> entityParams = new ArrayList<EntityParamBean>();
        entityParams.add(entityParamBean);

        // The two leading arguments are the job id and the job step id, which feed the interim
        // table suffix and the generated link name.
        dao.executeStep(1905, 13105, definitionBean, entityStepBean, entityParams);

    }

}
