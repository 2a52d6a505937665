/*
 * Deletes rows from a DB2 source table in ranges of row numbers, committing after each range, and
 * otherwise falls back to the superclass delete. executeQuery resolves the process name, schemas,
 * primary key columns and commit interval, then decides which path to take. On the range path it
 * calls populateTempTable to copy the staging table's key columns into a _T1 temp table numbered
 * by ROW_NUMBER(). It then builds one DELETE whose key expressions come from
 * getPrimaryKeyColumnList, and runs it once per range through executeRangeDelete on the caller's
 * connection. The temp table must be filled before any range delete runs, and the staging
 * JdbcTemplate is closed in a finally block.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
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
 * <h3> Delete table data (rows) a range of rows at a time, committing after each range. </h3>
 * <p></p>
 * <ol>
 * <h4> Logic for processing </h4>
 *  <li> In the staging schema, create temp working table (if needed) on source table primary key column(s), using the
 *        staging table name with _T1 suffix </li>
 *  <li> Populate temp table with data, adding a column 'VALLAZA_ROWNUM' populated with ROW_NUMBER(). </li>
 *  <li> Delete records from source table by looping using the commit interval and the VALLAZA_ROWNUM.
 *        Null primary key values are matched through COALESCE defaults.</li>
 *  <li> Purge or drop temp table</li>
 * </ol>
 */
public class DeleteFromAppsForDb2AdapterDAOImpl extends DeleteFromAppsDAOImpl {

    /**
     * Static flag shared by every instance and read only by executeQuery; when false, every call
     * goes to the superclass delete. It defaults to true.
     */
    private static boolean useCommitIntervalForDelete = true;

    static {
        // Read once at class load. Boolean parsing treats any value other than "true" (any case)
        // as false, so a value such as "yes" turns range deletes off.
        String propertyValue = System.getProperty("informia.db2.useCommitIntervalForDelete");
        if (propertyValue != null) {
            useCommitIntervalForDelete = new Boolean(propertyValue);
        }
    }
    

    /**
     * Query key for AMJdbcTemplate.queryForObject; the entity id is its single bind value, and the
     * result is the entity's meta schema name.
     */
    public static final String GET_META_SCHEMA_FOR_ENTITY =
        "ARCHIVE#ENTITY#META_SCHEMA_NAME";
    
    
    /**
     * Takes the range path only when all of these hold: the flag is true, the commit interval is
     * positive, USE_STAGING is exactly "Y", primary key columns were found, and the process is
     * ARCHIVE_PURGE or PURGE_ONLY. Otherwise the superclass receives the resolved sourceSchemaName
     * instead of the metaTableSchema argument.
     */
    @Override
    protected void executeQuery(int jobId, int jobStepId,
                                String stmt, Connection conn, String statementType,
                                String metaTableSchema, String tableName, DefinitionBean definitionBean, String stagingTable) throws Exception {
        // Only the exact value "Y" enables the range path; any other value, null included, does
        // not.
        String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
        ArchiveMetadataDAO archiveMetadataDAO =
            (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        DataRepositoryDAO dataRepDAO =
            (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());        
        ArchiveDefnDAO archiveDefnDAO =
            (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",
            getHomePlatformId());

        // For any process other than these two, the entity id stays 0.
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());      
        int entityId = 0;
        if("ARCHIVE_PURGE".equals(processName) || "PURGE_ONLY".equals(processName)) {
            entityId = archiveDefnDAO.getEntityId(jobId);
        }

        // Both ids are used twice: for the multi-schema check and for choosing how the meta table
        // id is looked up below.
        int pfv = dataRepDAO.getProductFamilyVersionId(definitionBean.getSourceRepositoryId());
        int pf = dataRepDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
        boolean hasMultipleSchema = archiveMetadataDAO.hasMultipleSchemas(pf, pfv,entityId);

        boolean useMetaSchema = false;
        System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl] entering with metaSchemaName " + metaTableSchema);
        System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl] entering with stmt " + stmt);
        List<String> primaryKeyColumns = null;
        // Primary key columns are loaded only for these two processes, so for any other process
        // they stay null and the range path cannot be taken.
        if ("ARCHIVE_PURGE".equals(processName) || "PURGE_ONLY".equals(processName)) {
            int sourceMetaTableId = 0;
            AMJdbcTemplate amJdbcTemplate =
                            (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
            RepositoryAttributeBean useMetaSchemaBean =
                definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
            // The USE_META_SCHEMA attribute and the product family id together decide whether the
            // meta schema is used.
            useMetaSchema = archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pf);
            System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl] useMetaSchema is " + useMetaSchema);
            System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl] pfv hasMultiple Schema " + hasMultipleSchema);
          // When either flag is true, the metaTableSchema parameter is overwritten with the
          // queried name. That name feeds getMetaTableId below and may become the delete schema.
          if (useMetaSchema || hasMultipleSchema) {
              /*
                Look up the meta schema name of the entity.
              */                 
                metaTableSchema =
                        amJdbcTemplate.queryForObject(GET_META_SCHEMA_FOR_ENTITY,
                                                               getHomePlatformId(),
                                                               new Object[] { entityId },
                                                               String.class);
         }
               System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl] Using metaSchemaName " + metaTableSchema);

        // Uses the schema-qualified lookup when the product family version is non-zero and either
        // the family id is 1 or the entity has multiple schemas. Otherwise the lookup uses only
        // the table name and version.
        if(pfv != 0 && (pf == 1 || hasMultipleSchema)) {
            /*
              Look up the meta table within the meta table schema.
            */
          
          sourceMetaTableId = archiveMetadataDAO.getMetaTableId(metaTableSchema, tableName, pfv);
        }
        else {
            sourceMetaTableId = archiveMetadataDAO.getMetaTableId(tableName, pfv);
        } 
        // A null or empty result later sends the call to the superclass path.
        primaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(sourceMetaTableId); 
 
      
        }
        // Starts as the meta schema, which may have been replaced above, and may be replaced again
        // by APPS_USERNAME below.
        String sourceSchemaName = metaTableSchema;
        int refDataRepId = -1;
        String referenceDataRepId = null;
        // Here the process name is compared case-insensitively. PURGE_ONLY reads the reference
        // repository id from the source attributes; every other process reads it from the
        // destination attributes.
        if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
            referenceDataRepId =
                definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
        }
        else {
        referenceDataRepId =
            definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
        }
        // A null or blank value leaves -1; non-numeric text throws NumberFormatException.
        if (referenceDataRepId != null && referenceDataRepId.trim().length() > 0) {
            refDataRepId = Integer.parseInt(referenceDataRepId);
        }
        if("ARCHIVE_PURGE".equals(processName)  || "PURGE_ONLY".equals(processName)) {
            // Switches to APPS_USERNAME when a reference repository is set, or when neither the
            // meta schema nor multiple schemas apply. For example, refDataRepId 5 switches even if
            // useMetaSchema is true.
            if(refDataRepId > 0 || (!hasMultipleSchema && !useMetaSchema)) {
                sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();   
            }
        }
        System.out.println("[DeleteFromAppsForDb2AdapterDAOImpl]  Using SourceSchemaName " + sourceSchemaName);
        // Rows per delete range. A blank value keeps the default of 10000, while zero or a
        // negative number sends the work to the superclass.
        String commitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_DELETE").getAttributeValue();
        int commitInterval = 10000;
        if (commitIntervalValue != null && commitIntervalValue.trim().length() > 0) {
            commitInterval = Integer.parseInt(commitIntervalValue);
        }
        // Every condition must hold. A null primary key list is stopped here before its size is
        // read.
        if(useCommitIntervalForDelete && commitInterval > 0 && ("Y".equals(useStaging)) && primaryKeyColumns != null && primaryKeyColumns.size() > 0 && ("ARCHIVE_PURGE".equals(processName) || "PURGE_ONLY".equals(processName))){
            JdbcTemplate jdbcTemplateForStaging = null;
          try {          
            String stagingSchemaName =
               definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
            // A separate staging template, distinct from conn. The finally block below closes it
            // whether or not the delete succeeds.
            jdbcTemplateForStaging = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
            String tempTableNameInStagingSchema1 = stagingTable + "_T1";
            // Must complete before the delete runs, because the delete selects keys from _T1 by
            // VALLAZA_ROWNUM.
            Object[] items =
               populateTempTable(jobId, jobStepId, stmt, statementType, sourceSchemaName, tableName, definitionBean,
                                     jdbcTemplateForStaging, stagingTable, stagingSchemaName, primaryKeyColumns);
        
            // Index 1 holds the boxed row count returned by populateTempTable. It is also the
            // highest VALLAZA_ROWNUM.
            long insertCount = ((Long)items[1]).longValue();
            DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
            // Column details are read again to learn each key column's nullability and type for
            // the COALESCE wrapping.
            List<ColumnBean> sourceTableColumns = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, jdbcTemplateForStaging);
            StringBuffer stagePrimaryKeys = new StringBuffer();
            StringBuffer sourcePrimaryKeys = new StringBuffer();
            // Fills both buffers in the same key order, so the tuples on each side of IN line up.
            getPrimaryKeyColumnList(sourceTableColumns, primaryKeyColumns, sourcePrimaryKeys, stagePrimaryKeys);
            
            StringBuffer buf = new StringBuffer();
            // Produces DELETE FROM "src"."TAB" WHERE (k1,k2) IN (SELECT k1,k2 FROM stg."TAB_T1"
            // WHERE VALLAZA_ROWNUM BETWEEN ? AND ?), with nullable keys wrapped the same way on
            // both sides.
            buf.append("DELETE FROM " + StringUtil.surroundWithQuotes(sourceSchemaName) + "."
                       + StringUtil.surroundWith(tableName,"\""));
            buf.append(" WHERE (" + sourcePrimaryKeys.toString() + ")");
            buf.append(" IN (SELECT " + stagePrimaryKeys.toString());
            // The staging schema name is appended unquoted, unlike the source schema.
            buf.append(" FROM " + stagingSchemaName + "."

                       + StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1));
            buf.append(" WHERE VALLAZA_ROWNUM BETWEEN ? AND ?)");
            String rangeDeleteStmt = buf.toString();
            long totalRowsDeleted = 0;
            // With no copied rows, nothing is deleted. For example, 25000 rows with an interval of
            // 10000 give ranges 1-10000, 10001-20000 and 20001-25000.
            if (insertCount > 0) {
                long startRange = 1;
                long endRange = commitInterval;
                // The first range is clipped when all rows fit in one interval. For example, 4000
                // rows give a single range, 1-4000.
                if (insertCount <= commitInterval) {
                    endRange = (int)insertCount;
                }
                do {
                    totalRowsDeleted += executeRangeDelete(jobId, jobStepId, rangeDeleteStmt, conn,
                                                               sourceSchemaName, tableName, startRange,
                                                               endRange);
                    // Stops after the range that reaches the last row number; ROW_NUMBER() leaves
                    // no gaps, so every row is covered.
                    if (endRange >= insertCount) {
                        break;
                    }
                    startRange = endRange + 1;
                    // Each following range is commitInterval wide, and the last one is clipped to
                    // insertCount.
                    endRange = startRange + commitInterval - 1;
                    if (endRange > insertCount)
                        endRange = insertCount;
                }
                while (true);
            }
            // PARALLEL_ENTITY_RUN set to "Y" (any case), or missing, drops the temp table. Any
            // other value only purges it, and populateTempTable purges an existing table again
            // before reuse.
            String parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
            if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
                dbUtilsDAO.dropTable(StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), stagingSchemaName, jdbcTemplateForStaging);
            } 
            else {
                dbUtilsDAO.purgeTable(StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), stagingSchemaName,
                                          jdbcTemplateForStaging);
            }
          }
          finally {
              // Runs even when populating or deleting throws, so the staging template is always
              // closed.
              closeJdbcTemplate(jdbcTemplateForStaging,definitionBean.getSourceRepositoryId(), jobId);
          }
        
        
        }
        else {
            // The superclass gets sourceSchemaName, which may be APPS_USERNAME or the queried meta
            // schema instead of the original argument.
            super.executeQuery(jobId, jobStepId, stmt, conn, statementType, sourceSchemaName, tableName, definitionBean,stagingTable);
        }
    }
 
    /**
     * Create and fill a temp table in the staging schema holding the primary key columns of the specified table.
     * Also set up a temp column to allow range deletes.
     *
     * @return the temp table columns and the number of rows inserted
     * @throws Exception
     */
    private Object[] populateTempTable(int jobId, int jobStepId,
                                       String stmt, String statementType,
                                       String sourceSchemaName, String tableName,
                                       DefinitionBean definitionBean, JdbcTemplate jdbcTemplate,
                                       String stagingTable, String stagingSchemaName,
                                       List<String> primaryKeyColumns)
        throws Exception {
        // Returns {tempTableColumns, insertCount}; executeQuery reads only index 1, which holds a
        // Long.
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
        log.debug("[populateTempTable] Calling getColumnDetails for " + sourceSchemaName + "." + tableName);
        // Column details come from the source table, so the temp table uses its types and
        // nullability.
        List <ColumnBean> columns =
                dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, jdbcTemplate);
        List<ColumnBean> tempTableColumns = new ArrayList<ColumnBean>();
      
        //primary key columns are kept in table column order.
        for (ColumnBean columnBean : columns) {
            // Names are matched exactly and case-sensitively. A key name with no matching column
            // is left out of the temp table, and the ColumnBean objects from getColumnDetails are
            // changed in place.
            for (String primaryKeyColumn : primaryKeyColumns) {
                if (columnBean.getColumnName().equals(primaryKeyColumn)){
                    /*
                     Primary key columns of the temp table keep the nullability of the source column.
                     Nullable columns are not marked as temp table key columns.
                    */
                    columnBean.setPrimaryKey(!columnBean.isNullable());
                    tempTableColumns.add(columnBean);
                    break;
                }
            }
        }
        // VALLAZA_ROWNUM is added last; the SELECT built below lists columns in this same list
        // order and emits ROW_NUMBER() for it.
        ColumnBean columnBean = new ColumnBean();
        //must add after primary keys.
        columnBean.setColumnName("VALLAZA_ROWNUM");
        // INTEGER, not null and marked as a key, so every copied row must receive a row number.
        columnBean.setColumnType("INTEGER");
        columnBean.setNullable(false);
        columnBean.setPrimaryKey(true);
        tempTableColumns.add(columnBean);
        // This name must match the one executeQuery builds for the DELETE subquery and for the
        // drop or purge.
        String tempTableNameInStagingSchema1 = stagingTable + "_T1";
       
        // For an existing table, platform id 22 drops and recreates it, while other platforms
        // purge its rows. A missing table is created.
        if (dbUtilsDAO.doesTableExist(tempTableNameInStagingSchema1, stagingSchemaName,
                                      jdbcTemplate)) {
            /*
             On platform 22 the existing temp table is recreated instead of purged.
            */
            if(definitionBean.getSourcePlatformId() == 22) {
                    dbUtilsDAO.dropTable(StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), stagingSchemaName,
                                          jdbcTemplate);
                dbUtilsDAO.createTable(jdbcTemplate, tempTableNameInStagingSchema1,
                                       stagingSchemaName, tempTableColumns,
                                       definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                       definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue(),
                                       0);                 

            }
            else {
                dbUtilsDAO.purgeTable(StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), stagingSchemaName,
                                          jdbcTemplate);
            }


        } else {
            dbUtilsDAO.createTable(jdbcTemplate, tempTableNameInStagingSchema1, stagingSchemaName,
                                   tempTableColumns,
                                   definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                   definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue(),
                                   0);
        }
        // Only platform 22 gets this unique index. It covers every temp column, with
        // VALLAZA_ROWNUM last.
        if(definitionBean.getSourcePlatformId() == 22) {
            // The index name is UPK1APP_ followed by the temp table name. Each column is quoted
            // and followed by a comma, and the trailing comma is cut below. For example, ID and
            // VALLAZA_ROWNUM give ( "ID" ,"VALLAZA_ROWNUM" ).
            StringBuffer createStatementBuffer =
                new StringBuffer("Create Unique Index " + stagingSchemaName + ".UPK1APP_" +
                                 tempTableNameInStagingSchema1 + " on " + stagingSchemaName + "." +
                                 tempTableNameInStagingSchema1 + " ( ");
       
            //VALLAZA_ROWNUM is the last column of the unique index.
            for (ColumnBean columnBean2 : tempTableColumns) {
              createStatementBuffer.append("\"").append(columnBean2.getColumnName());
              createStatementBuffer.append("\" ");
              createStatementBuffer.append(",");
            }
            String createIndexStatement =
            createStatementBuffer.substring(0, createStatementBuffer.lastIndexOf(","));
            createIndexStatement += ")";
            log.info("Create Unique Index Statment " +  createIndexStatement);
            // INDEX_TABLESPACE is passed for both tablespace arguments.
            dbUtilsDAO.executeCreateIndex(jdbcTemplate, new StringBuffer(createIndexStatement),
               definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue(), definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue()); 
        }
   
        // The SELECT lists columns in tempTableColumns order, so they line up with the temp
        // table's columns for the copy. For example, SELECT "ID","SEQ",ROW_NUMBER() OVER () FROM
        // stg."STG" T. ROW_NUMBER() OVER () numbers the rows 1..n in no set order, giving the
        // contiguous values that the BETWEEN ranges rely on.
        String sql = "SELECT ";
        int i = 0;
        for (ColumnBean selectColumnBean : tempTableColumns) {
            if (i > 0) {
                sql = sql + ",";
            }
            if ("VALLAZA_ROWNUM".equals(selectColumnBean.getColumnName())){
                sql = sql + "ROW_NUMBER() OVER ()";
            } else {
                sql =
        sql + StringUtil.surroundWithQuotes(selectColumnBean.getColumnName());
            }
     
            i++;
        }
        sql +=
        " FROM " + stagingSchemaName + "." + StringUtil.surroundWithQuotes (stagingTable) + " T";

        // Copy data from staging table to temp table
        CopyTableDataDAO copyTableDataDAO =
            (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO",
                                                 definitionBean.getSourcePlatformId());
        log.debug("[populateTempTable] " + sql);
        // The insert commit interval, fetch size and parallel degree are passed through as raw
        // attribute strings.
        String insertCommitIntervalValue =
            definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
        String fetchSizeValue =
            definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
        String strInsertDop =
            definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
        logTableWorking(jobStepId, tempTableNameInStagingSchema1 + " [" + tableName + "]");
        // The same staging template serves as both source and target, so the copy stays inside the
        // staging database. The returned count becomes insertCount.
        long insertCount = copyTableDataDAO.copyTableDataUsingJDBC(tempTableNameInStagingSchema1, stagingSchemaName,
                           tempTableColumns, sql, jdbcTemplate,
                           jdbcTemplate,definitionBean.getSourcePlatformId(),definitionBean.getSourcePlatformId(),
                           definitionBean.getSourceRepositoryId(),definitionBean.getSourceRepositoryId(),                            
                           insertCommitIntervalValue, fetchSizeValue, strInsertDop, null, false);
        logTableInserted(jobStepId, tempTableNameInStagingSchema1 + " [" + tableName + "]",
                         insertCount);
        // The long is autoboxed to Long, which is the type executeQuery casts index 1 to.
        return new Object[] { tempTableColumns, insertCount };
    }

    /**
     * Delete rows from the source table within a specified range of row numbers.
     *
     * @return the number of rows deleted
     * @throws Exception
     */
    protected long executeRangeDelete(int jobId, int jobStepId, String stmt, Connection conn,
                                      String sourceSchemaName, String tableName, long startRange,
                                      long endRange) throws Exception {
        // Each range is prepared and run on the caller's connection and committed on its own. When
        // a later range fails, the ranges already committed stay deleted.
        PreparedStatement pStmt = null;
        try {
            log.debug("[executeRangeDelete] " + stmt + " (using " + startRange + " and " + endRange +
                      ")");
            pStmt = conn.prepareStatement(stmt);
            logToDB(jobStepId, "Deleting rows " + startRange + " to " + endRange + " from " + tableName);
           
            // Both bounds are inclusive because the statement uses BETWEEN.
            pStmt.setLong(1, startRange);
            pStmt.setLong(2, endRange);
            long count = pStmt.executeUpdate();
            log.info("[executeRangeDelete] " + count + " row(s) deleted from " + sourceSchemaName + "." +
                     tableName);
             
            // Commit current range
            log.info("[executeRangeDelete] COMMIT " + sourceSchemaName + "." + tableName);
            conn.commit();
            logTableDeleted(jobStepId, tableName, count);
            return count;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new Exception("SQL exception '" + sqle.getMessage() +
                                               "' occurred while executing statement: " + stmt);
        } finally {
            // Runs on success and on failure, so each prepared statement is closed before the next
            // range.
            if (pStmt != null) {
                pStmt.close();
            }
        }
    }
    
    /**
     * Create the list of primary key columns taking care of nullable columns.
     * 
     * Numeric columns sub in -1 for null.  
     * Date and Timestamp columns sub in 1900-01-01, Time columns sub in 00:00:00.
     * Other columns sub in 'x'.
     */
    
    protected void getPrimaryKeyColumnList(List<ColumnBean> columns,
                                           List<String> primaryKeyColumns,
                                           StringBuffer sourcePrimaryKeys,StringBuffer stagePrimaryKeys) {
        // Both buffers are filled in parallel in primaryKeyColumns order; a comma is added
        // whenever the stage buffer is non-empty, so both buffers are expected to start empty.
        for (String primaryKeyColumn : primaryKeyColumns) {
            if (stagePrimaryKeys.length() > 0) {
                stagePrimaryKeys.append(",");
                sourcePrimaryKeys.append(",");
            }
            // A key missing from columns keeps these defaults: nullable with an empty type, so it
            // falls to the 'x' branch.
            boolean isColumnNullable = true;
            String columnDataType = "";
            for (ColumnBean columnBean : columns) {
                if (columnBean.getColumnName().equals(primaryKeyColumn)){
                    isColumnNullable = columnBean.isNullable();
                    // The type is trimmed. Comparisons below ignore case, except the TIMESTAMP
                    // prefix checks, which are case-sensitive.
                    columnDataType = columnBean.getColumnType().trim();
                    break;
                }
            }
            
            // The name is quoted here, so the same quoted name appears in both buffers.
            primaryKeyColumn = StringUtil.surroundWith(primaryKeyColumn, "\"");
            // A nullable key is wrapped in COALESCE with a default of its type, the same on both
            // sides of IN, so a null key in the source matches the null copied into the temp
            // table. For example, a nullable INTEGER "LINE_NO" becomes COALESCE("LINE_NO",-1).
            if (isColumnNullable) {
                if("DATE".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",DATE('1900-01-01'))");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",DATE('1900-01-01'))");
                
                }
                else if ("TIME".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",TIME('00:00:00'))");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",TIME('00:00:00'))");
                }
                else if(columnDataType.startsWith("TIMESTAMP") || columnDataType.startsWith("TIMESTMP")) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",TIMESTAMP_FORMAT('1900-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'))");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",TIMESTAMP_FORMAT('1900-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'))");              
                    
                }
                else if("SMALLINT".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("INTEGER".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("BIGINT".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("DECIMAL".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                } 
                else if("NUMERIC".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("REAL".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("DOUBLE".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("FLOAT".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else if("DECFLOAT".equalsIgnoreCase(columnDataType)) {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",-1)");
                }
                else {
                    stagePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",'x')");
                    sourcePrimaryKeys.append("COALESCE(" + primaryKeyColumn + ",'x')");
                }
            } else {
                // Non-nullable keys are compared directly, without COALESCE.
                stagePrimaryKeys.append(primaryKeyColumn);
                sourcePrimaryKeys.append(primaryKeyColumn);
            }
        }
    }
}
