/*
 * Sets up SQL Server views in a data-access database. Some views read managed tables from the
 * destination or the source, depending on createViewsInSource, and can union them with the other
 * side. Others read remaining source tables, and others re-create source views that depend on
 * managed tables. createSeamlessAccess runs a fixed sequence: it records dependent views level by
 * level in XA_OBJ_TEMP_TABLE, then builds a "_COM" database of views that read across dbLink and
 * keeps its name in localRemoteSchema for the later steps. A CREATE VIEW that fails is collected
 * in invalidStatements instead of being thrown; after one retry pass, any still failing turn the
 * run into a CompletedWithWarningsException. Most SQL is made by substituting &-prefixed
 * placeholders in string templates and run on new connections taken from the given templates' data
 * sources.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * The two instance fields carry state between the steps of one createSeamlessAccess run, so
 * concurrent runs on the same instance would share them.
 */
public class DataAccessForMicrosoftSqlserverDAOImpl
        extends DataAccessDAOImpl {
    private static final String TEMP_NICKNAME1 = "XA_TEMP_SYSOBJ_NN";
    private static final String TEMP_NICKNAME2 = "XA_TEMP_SYSDEP_NN";
    private static final String TEMP_NICKNAME3 = "XA_TEMP_VIEW_NN";
    private static final String CREATE_DB_SQL = "CREATE DATABASE &dbName  COLLATE &collation";
    private static final String SUFFIX = "_COM";
    private static final String DB_QUERY_SQL = "SELECT NAME FROM master.dbo.sysdatabases WHERE UPPER(NAME) = UPPER(?)";
    private static final String VIEW_TEXT_SQL = "SELECT text FROM syscomments WHERE id = OBJECT_id(?) ORDER BY colid";
    private static final String TABLE_QUERY_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)";
    private static final String TABLE_QUERY_SQL_WITH_DBNAME = "SELECT DISTINCT (TABLE_NAME) FROM &schemaName.INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)";
    private static final String OBJECTS_QUERY_SQL = "SELECT name FROM &dbName.dbo.sysobjects where xtype= ?";
    private static final String CREATE_SYNONYM_SQL = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName";
    private static final String DEPENDENT_VIEWS_QUERY = "SELECT a.name, 'VIEW', b.TABLE_CATALOG, DEPENDENCE_LEVEL_PARAM FROM &sysobjTable a, &views b WHERE a.xtype = 'V' and UPPER(b.TABLE_CATALOG) = UPPER(?) and b.TABLE_NAME = name AND id IN (SELECT i.id FROM &sysdepTable i, &sysobjTable o where i.depid = o.id and o.name in (&viewList))";
    private static final String CREATE_TABLE_SQL = "SELECT * INTO &sourceSchemaName.INFORMATION_SCHEMA_VIEWS FROM &sourceSchemaNameWOdbo.INFORMATION_SCHEMA.VIEWS";
    private static final String DROP_TABLE_SQL = "DROP TABLE &sourceSchemaName.INFORMATION_SCHEMA_VIEWS";
    /**
     * Name of the "_COM" database, e.g. "arch.dbo" becomes "arch_COM"; set by
     * createNicknamesForManagedTables and read by the view, nickname and alias steps, so that
     * method has to run before them.
     */
    private String localRemoteSchema;
    /**
     * CREATE VIEW statements that failed; added to by createViewsForManagedTables and
     * createViewsFromSqlStmtList, replaced by recompileInvalidViews with those still failing, and
     * checked at the end of createSeamlessAccess.
     */
    private List<String> invalidStatements = new ArrayList();

    private static Log log =
            LogFactory.getLog(DataAccessForMicrosoftSqlserverDAOImpl.class);
    /**
     * Steps run in dependency order: XA_OBJ_TEMP_TABLE must be filled before the alias and
     * dependent-view steps read it, and the nickname step sets localRemoteSchema for the steps
     * after it. An exception thrown by any step leaves createSeamlessAccess at once, skipping the
     * summary and dropTempTables; failed view creations don't, since they are only collected.
     */
    @Override
    protected void createSeamlessAccess(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
                                        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
                                        String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
                                        int productFamilyVersionId, int productFamilyId, int sourcePlatformId,
                                        int destinationPlatformId, boolean createViewsInSource,
                                        boolean createCombinedViews, int jobStepId, String actualTableOwner) throws Exception {
        log("started seamless access");     
        storeDependentViewDetailsInTempTable(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, sourcePlatformId, destinationPlatformId, createViewsInSource, jobStepId);
        logToDB(jobStepId, "*** Nicknames for Managed Tables *** ");
        createNicknamesForManagedTables(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, createCombinedViews, jobStepId);
        logToDB(jobStepId, "*** views for Managed Tables *** ");
        createViewsForManagedTables(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, createCombinedViews, jobStepId);
        // Source items get their own link views only when views are built on the destination side.
        if (!createViewsInSource) {
            logToDB(jobStepId, "*** Nicknames for Source schema objects in Destination *** ");
            createNickNamesForSourceSchemaItemsInDestination(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, jobStepId);
        }
        logToDB(jobStepId, "*** Aliases for Independent Source schema objects *** ");
        createAliasesForIndependentSourceSchemaItems(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, jobStepId);
        logToDB(jobStepId, "*** Creating Dependent Views *** ");

        createDependentViews(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, sourcePlatformId, destinationPlatformId, createViewsInSource, jobStepId);
        logToDB(jobStepId, "********************************************************************************");
        logToDB(jobStepId, "Invalid statements summary");
        logToDB(jobStepId, "********************************************************************************");
        logToDB(jobStepId, " Total Invalid Statements: " + this.invalidStatements.size());
        logToDB(jobStepId, " Recompiling invalid view statements...");
        // Each failed statement is run once more, now that the views it may reference exist; the
        // count logged next is what still fails.
        recompileInvalidViews(dataAccessJdbcTemplate, dataAccessUserName);
        logToDB(jobStepId, " Invalid Statements after recompiling: " + this.invalidStatements.size());
        logToDB(jobStepId, " Invalid Statements: ");
        for (String statement : this.invalidStatements) {
            logToDB(jobStepId, " " + statement);
        }
        logToDB(jobStepId, "********************************************************************************");
        // Temporary objects are dropped before the warning is raised, so a run that ends with
        // warnings still removes them.
        dropTempTables(dataAccessUserName, sourceJdbcTemplate, destinationJdbcTemplate, sourcePlatformId, destinationPlatformId, createViewsInSource, jobStepId);
        if (this.invalidStatements.size() > 0) {
            throw new CompletedWithWarningsException("Some " + dataAccessUserName + " views are not valid.");
        }
        log(" ended seamless access ");
    }
    
    /**
     * Makes sure the "_COM" database exists and fills it with one view per table that selects
     * everything from that table over dbLink. With createViewsInSource the table list and the link
     * targets come from the destination, otherwise from the source. Names that already exist as
     * views in the "_COM" database are skipped, so a rerun only adds the missing ones.
     */
    private void createNicknamesForManagedTables(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, boolean createViewsInSource, boolean createCombinedViews, int jobStepId)  throws Exception {
            String sqlStr = "";
            String sourceSchemaNameWODbo = getSchemaNameWithoutDbOwner(sourceSchemaName);
            String destinationSchemaNameWOdbo = getSchemaNameWithoutDbOwner(destinationSchemaName);
            List<String> managedTableList = null;
            if (createViewsInSource) {
                // Example: destination "arch.dbo" gives localRemoteSchema "arch_COM".
                this.localRemoteSchema = (destinationSchemaNameWOdbo + "_COM");
                String destSchema = null;
            
                try {
                    // Spring's queryForObject throws when no row matches, so a missing database
                    // ends in the catch with destSchema still null, which leads to CREATE DATABASE
                    // below.
                    destSchema = dataAccessJdbcTemplate.queryForObject("SELECT NAME FROM master.dbo.sysdatabases WHERE UPPER(NAME) = UPPER(?)", new String[] { this.localRemoteSchema.toUpperCase().toLowerCase() }, String.class);
                } catch (Exception e) {
                    log.debug("Error fetching database details", e);
                }
            
                if (destSchema == null) {
                    // The new database takes the collation that sp_helpdb reports for the
                    // destination database through dbLink.
                    String collation = getCollation(dataAccessJdbcTemplate, destinationSchemaNameWOdbo, dbLink);
                    sqlStr = "CREATE DATABASE &dbName  COLLATE &collation".replace("&dbName", this.localRemoteSchema);
                    sqlStr = sqlStr.replace("&collation", collation);
                    execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                }
            
                // xtype "V" selects views; removing their names keeps the loop from re-creating
                // views made by an earlier run.
                List<String> existingNicknames = getExistingObjects(this.localRemoteSchema, dataAccessJdbcTemplate, "V");
                managedTableList = getManagedTableList(destinationSchemaNameWOdbo, destinationJdbcTemplate);
                managedTableList.removeAll(existingNicknames);
                // These two names are dropped from the list so no link view is created for them.
                managedTableList.remove("sysconstraints");
                managedTableList.remove("syssegments");
                for (String managedTableName : managedTableList) {
                    log(managedTableName);
                    // Example: table ORDERS, dbLink LNK and destination "arch.dbo" give CREATE
                    // VIEW dbo.ORDERS AS SELECT * FROM LNK.arch.dbo.ORDERS; the schema name goes
                    // in as passed, with its dbo part.
                    sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replace("&targetDbName", destinationSchemaName);
                    sqlStr = sqlStr.replace("&targetNickName", managedTableName);
                    sqlStr = sqlStr.replace("&dbLink", dbLink);
                    sqlStr = sqlStr.replace("&sourceDbName", destinationSchemaName);
                    sqlStr = sqlStr.replace("&sourceTableName", managedTableName);
                    dataAccessJdbcTemplate.execute("use " + this.localRemoteSchema);
                    execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                }
            } else {
                this.localRemoteSchema = (sourceSchemaNameWODbo + "_COM");
            
                // Here the "_COM" name is looked up in the database list of the server reached
                // through dbLink, over plain JDBC; any failure is swallowed and leaves destSchema
                // null.
                sqlStr = "SELECT NAME FROM " + dbLink + ".master.dbo.sysdatabases WHERE UPPER(NAME) = UPPER(?)";
                String destSchema = null;
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                Connection conn = null;
                try {
                    conn = dataAccessJdbcTemplate.getDataSource().getConnection();
                    conn.setAutoCommit(true);
                    pstmt = conn.prepareStatement(sqlStr);
                    // The name is bound unchanged; UPPER on both sides makes the match
                    // case-insensitive.
                    pstmt.setString(1, this.localRemoteSchema);

                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        destSchema = rs.getString("NAME");
                    }
                } catch (Exception e) {
                } finally {
                    // An exception from a close call is not caught here and leaves the method.
                    if (rs != null)
                        rs.close();
                    if (pstmt != null)
                        pstmt.close();
                    if (conn != null) {
                        conn.close();
                    }
                }
                if (destSchema == null) {
                    // Collation comes from the source database in this mode, read through dbLink.
                    String collation = getCollation(dataAccessJdbcTemplate, sourceSchemaNameWODbo, dbLink);
                    // The placeholders contain no regex metacharacters, so replaceAll matches them
                    // literally.
                    sqlStr = "CREATE DATABASE &dbName  COLLATE &collation".replaceAll("&dbName", this.localRemoteSchema);
                    sqlStr = sqlStr.replaceAll("&collation", collation);
                    execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                }
            
                List<String> existingNicknames = getExistingObjects(this.localRemoteSchema, dataAccessJdbcTemplate, "V");
                // Table list comes from the source catalog; every name not yet present as a view
                // gets a link view to the source table.
                managedTableList = getManagedTableList(sourceSchemaNameWODbo, sourceJdbcTemplate);
                managedTableList.removeAll(existingNicknames);
                for (String managedTableName : managedTableList) {
                    sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replaceAll("&targetDbName", sourceSchemaName);
                    sqlStr = sqlStr.replaceAll("&targetNickName", managedTableName);
                    sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                    sqlStr = sqlStr.replaceAll("&sourceDbName", sourceSchemaName);
                    sqlStr = sqlStr.replaceAll("&sourceTableName", managedTableName);
                    dataAccessJdbcTemplate.execute("use " + this.localRemoteSchema);
                    execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                }
            }
        }

       /**
        * Creates in the dataAccessUserName database one view per destination table with an
        * explicit column list. The view reads the destination copy, and with createCombinedView it
        * adds a UNION ALL over the same columns read from the source side. Column names come from
        * the metadata of an empty query.
        */
       private void createViewsForManagedTables(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, boolean createViewsInSource, boolean createCombinedView, int jobStepId) throws Exception {
            String destinationSchemaNameWOdbo = getSchemaNameWithoutDbOwner(destinationSchemaName);
            List<String> existingViewNames = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
            List<String> managedTableList = getManagedTableList(destinationSchemaNameWOdbo, destinationJdbcTemplate);
            // Tables that already have a view of the same name in the data-access database are
            // skipped.
            managedTableList.removeAll(existingViewNames);
            
            // The side opposite the data-access server is reached through the "_COM" link views.
            // When views are built in the destination, the source is replaced by "arch_COM.dbo";
            // when they are built in the source, the destination is replaced.
            if (!createViewsInSource)
                sourceSchemaName = this.localRemoteSchema + ".dbo";
            else {
                destinationSchemaName = this.localRemoteSchema + ".dbo";
            }
            
            String sqlStr = "";
            
            List<String> createViewTextList = new ArrayList<String>();
            for (String managedTableName : managedTableList) {
                log(managedTableName);
                // WHERE 1=2 returns no rows but still carries the result-set metadata, which is
                // all that is read.
                sqlStr = "SELECT * FROM " + sourceSchemaName + "." + managedTableName + " WHERE 1=2";
                String createViewText = "CREATE VIEW dbo." + managedTableName + " AS SELECT ";
                ResultSet rs = null;
                PreparedStatement pStmt = null;
                Connection conn = null;
                try {
                    // The metadata query runs on the repository that holds the views, the same one
                    // chosen for the data-access template by getJdbcTemplateForDataAccess.
                    if (createViewsInSource) {
                        conn = sourceJdbcTemplate.getDataSource().getConnection();
                    } else {
                        conn = destinationJdbcTemplate.getDataSource().getConnection();
                    }
                    pStmt = conn.prepareStatement(sqlStr);
                    rs = pStmt.executeQuery();
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    StringBuffer colText = new StringBuffer("");
                    for (int i = 1; i <= columnCount; i++) {
                        String columnName = metaData.getColumnName(i);
                        colText.append(columnName + ",");
                    }
                    // Example: columns ID and NAME build "ID,NAME," and the trailing comma is cut,
                    // giving CREATE VIEW dbo.T AS SELECT ID,NAME FROM dest.T.
                    colText = new StringBuffer(colText.substring(0, colText.length() - 1));
                    createViewText = createViewText + colText + " FROM " + destinationSchemaName + "." + managedTableName;
                    
                    // The UNION ALL branch repeats the same column list so both halves line up
                    // column by column.
                    if (createCombinedView) {
                        createViewText = createViewText + " UNION ALL " + "SELECT " + colText + " FROM " + sourceSchemaName + "." + managedTableName;
                    }
                    
                    log(createViewText);            
                    createViewTextList.add(createViewText);
                } catch (SQLException e) {
                    log.warn("Error reading columns for view: " + managedTableName, e);
                    this.invalidStatements.add(createViewText);
                } finally {
                    if (rs != null)
                        rs.close();
                    if (pStmt != null)
                        pStmt.close();
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
            
            // All collected statements are created together in the data-access database.
            createViewsFromSqlStmtList(createViewTextList, dataAccessJdbcTemplate,dataAccessUserName,jobStepId);
        }

       /**
        * Adds to the "_COM" database a link view for each source table whose name isn't already
        * listed in INFORMATION_SCHEMA.TABLES on the data-access connection under the source
        * catalog or the dataAccessUserName catalog. Each view reads that source table over dbLink.
        */
       private void createNickNamesForSourceSchemaItemsInDestination(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int jobStepId) throws Exception {
            String sourceSchemaNameWODbo = getSchemaNameWithoutDbOwner(sourceSchemaName);
            String sqlStr = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?) OR TABLE_CATALOG = ?";
            Object[] args = { sourceSchemaNameWODbo.toLowerCase(), dataAccessUserName.toLowerCase() };
            List<String> sourceSchemaItemsAlreadyCreated = dataAccessJdbcTemplate.queryForList(sqlStr,args,String.class);
            StringBuffer commaSeparatedStr = new StringBuffer("");
            for (String sourceSchemaItemAlreadyCreated : sourceSchemaItemsAlreadyCreated) {
                // Single quotes are doubled so each name is a valid SQL literal, e.g. O'NEIL and X
                // become 'O''NEIL','X',.
                commaSeparatedStr.append("'" + sourceSchemaItemAlreadyCreated.replace("'", "''") + "',");
            }
            // The trailing comma is removed; an empty buffer is left as is.
            if (commaSeparatedStr.length() > 0) {
                commaSeparatedStr = new StringBuffer(commaSeparatedStr.substring(0, commaSeparatedStr.length() - 1));
            }
            
            sqlStr = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)";
            args = new Object[1];
            args[0] = sourceSchemaNameWODbo;
            // The NOT IN clause is added only when there are names, since an empty IN list is not
            // valid SQL.
            if (commaSeparatedStr.length() > 0) {
                sqlStr = sqlStr + " AND TABLE_NAME NOT IN (" + commaSeparatedStr + ")";
            }
            
            List<String> sourceSchemaItemsToBeCreated = sourceJdbcTemplate.queryForList(sqlStr,args, String.class);
            for (String sourceSchemaItemToBeCreated : sourceSchemaItemsToBeCreated) {
                log(sourceSchemaItemToBeCreated);
                // Same link-view template as for managed tables, with the source schema as the
                // remote database.
                sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replaceAll("&targetDbName", sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&targetNickName", sourceSchemaItemToBeCreated);
                sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                sqlStr = sqlStr.replaceAll("&sourceDbName", sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&sourceTableName", sourceSchemaItemToBeCreated);
                dataAccessJdbcTemplate.execute("use " + this.localRemoteSchema);
                execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
            }
        }

       /**
        * Creates in the dataAccessUserName database a SELECT * view for each table of the source
        * side. A table is skipped when its name appears in the destination catalog, in the
        * data-access catalog, or among the view names recorded in XA_OBJ_TEMP_TABLE. The side read
        * from depends on createViewsInSource.
        */
       private void createAliasesForIndependentSourceSchemaItems(String sourceSchemaName,JdbcTemplate sourceJdbcTemplate,String destinationSchemaName,JdbcTemplate destinationJdbcTemplate,String dbLink,String dataAccessUserName,JdbcTemplate dataAccessJdbcTemplate,boolean createViewsInSource,int jobStepId) throws Exception
          {
            String dummySourceSchemaName = "";
            String dummySourceSchemaNameWOdbo = "";
            String dummyDestinationSchemaNameWOdbo = "";
            // When views go to the destination, the source side is the "_COM" database of link
            // views, and the destination name loses its dbo part. In the other mode, the
            // destination side is the "_COM" database and the source is read directly.
            if (!createViewsInSource) {
              dummySourceSchemaNameWOdbo = this.localRemoteSchema;
              dummyDestinationSchemaNameWOdbo = getSchemaNameWithoutDbOwner(destinationSchemaName);
            } else {
              dummyDestinationSchemaNameWOdbo = this.localRemoteSchema;
              dummySourceSchemaName = sourceSchemaName;
              dummySourceSchemaNameWOdbo = getSchemaNameWithoutDbOwner(sourceSchemaName);
            }
            
            // Three subqueries over INFORMATION_SCHEMA.TABLES, each bound to one catalog name,
            // plus a NOT IN over XA_OBJ_TEMP_TABLE; the database prefixes are spliced in as text.
            String sqlStr = "SELECT DISTINCT (TABLE_NAME) FROM &schemaName.INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)".replaceAll("&schemaName", dummySourceSchemaNameWOdbo) +" AND TABLE_NAME NOT IN (";
            sqlStr = sqlStr + "SELECT DISTINCT (TABLE_NAME) FROM &schemaName.INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)".replaceAll("&schemaName", dummyDestinationSchemaNameWOdbo) + ") AND TABLE_NAME NOT IN (";
            sqlStr = sqlStr + "SELECT DISTINCT (TABLE_NAME) FROM &schemaName.INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)".replaceAll("&schemaName", dataAccessUserName) + ")AND TABLE_NAME NOT IN (SELECT OBJECT_NAME " + " FROM " + dataAccessUserName + ".dbo." + "XA_OBJ_TEMP_TABLE" + ")";
            
            log("sql to get independent items from source " + sqlStr);
            List<String> sourceItems =  null;
            
            // Order matches the three ? placeholders: source, destination, data-access catalog.
            Object[] args = new Object[]{dummySourceSchemaNameWOdbo,dummyDestinationSchemaNameWOdbo,dataAccessUserName};
            
            sourceItems = dataAccessJdbcTemplate.queryForList(sqlStr,args, String.class);
           
            // Example: "arch_COM" becomes "arch_COM.dbo"; with createViewsInSource the source name
            // is used as passed.
            if (!createViewsInSource) {
                dummySourceSchemaName = dummySourceSchemaNameWOdbo + ".dbo";
            }
            for (String sourceItem : sourceItems) {
              log(sourceItem);
              sqlStr = "CREATE VIEW dbo." + sourceItem + " AS SELECT * FROM " + dummySourceSchemaName + "." + sourceItem;
              log("SQL :" + sqlStr);
              // The check runs inside the loop, so with no items it is never reached.
              if ((dataAccessUserName == null) || (dataAccessUserName.trim().length() <= 0)) {
                throw new RuntimeException("The data access user name is null.");
              }
              execute(dataAccessJdbcTemplate, "use " + dataAccessUserName,jobStepId,null);
              execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
            }
        }
        
       /**
        * Recreates XA_OBJ_TEMP_TABLE in dataAccessUserName.dbo and fills it with source views that
        * depend on a managed table, directly or through other views. Each view gets a level: 1 for
        * views on a managed table, n+1 for views on a level-n view. Managed tables are the
        * destination tables that the metadata statement also returns. When views go to the
        * destination, the source's sysobjects, sysdepends and a copy of INFORMATION_SCHEMA.VIEWS
        * are first made reachable through three link views.
        */
       private void storeDependentViewDetailsInTempTable(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int sourcePlatformId, int destinationPlatformId, boolean createViewsInSource, int jobStepId) throws Exception {
            String sourceSchemaNameWODbo = getSchemaNameWithoutDbOwner(sourceSchemaName);
            String destinationSchemaNameWOdbo = getSchemaNameWithoutDbOwner(destinationSchemaName);
            DBUtilsDAO dbUtilsDAO = null;
            log("start of storeDependentViewDetailsInTempTable");
            // The utility DAO follows the platform of the side that holds the data-access
            // database.
            if (createViewsInSource)
                dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
            else {
                dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO", destinationPlatformId);
            }
            
            log("XA_OBJ_TEMP_TABLE");
            // An existing table is dropped so each run starts with an empty dependency list.
            if (dbUtilsDAO.doesTableExist("XA_OBJ_TEMP_TABLE", dataAccessUserName + ".dbo", dataAccessJdbcTemplate)) {
                dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE", dataAccessUserName + ".dbo", dataAccessJdbcTemplate);
            }
            String sqlStr = new StringBuilder().append("CREATE TABLE ").append(dataAccessUserName).append(".dbo.").append("XA_OBJ_TEMP_TABLE").append("(OBJECT_NAME VARCHAR(2000),OBJECT_TYPE VARCHAR(2000),").append("OBJECT_OWNER VARCHAR(2000),DEPENDENCE_LEVEL INTEGER)").toString();
            execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
            AMJdbcTemplate amJdbcTemplate = getAmJdbcTemplate();
            List<String> managedTableList = getManagedTableList(destinationSchemaNameWOdbo, destinationJdbcTemplate);
            Object[] args = new Object[managedTableList.size()];
            StringBuffer questionMarkList = new StringBuffer("");
            // Statement text is looked up by key for the home platform and must hold the
            // &questionMarkList placeholder, which gets one ? per managed table.
            sqlStr = amJdbcTemplate.getStatement("ARCHIVE#DATA_ACCESS#META_TABLES#SELECT", getHomePlatformId());
            // Up to 1000 names go into a single IN list, with args filled in the same order.
            if (managedTableList.size() <= 1000) {
                for (int i = 0; i < managedTableList.size(); i++) {
                    if (!"".equals(questionMarkList.toString().trim())) {
                        questionMarkList.append(",");
                    }
                    questionMarkList.append("?");
                    args[i] = managedTableList.get(i);
                }
                sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", questionMarkList.toString());
            } else {
                // split the placeholders into IN lists of at most 1000 entries each
                String[] larrQuestionMarks = new String[managedTableList.size() / 1000 + 1];
                for (int i = 0; i < managedTableList.size(); i++) {
                    if (i % 1000 == 0) {
                        questionMarkList = new StringBuffer("");
                    }
                    if (!"".equals(questionMarkList.toString().trim())) {
                        questionMarkList.append(",");
                    }
                    questionMarkList.append("?");
                    // A chunk is closed at every 1000th name and at the last one. Example: 2500
                    // tables give 3 slots closed at i=999, 1999 and 2499 with 1000, 1000 and 500
                    // placeholders. With exactly 2000 tables the third slot stays null.
                    if ((i % 1000 == 999) || (i == managedTableList.size() - 1)) {
                        larrQuestionMarks[(i / 1000)] = questionMarkList.toString();
                    }
                    args[i] = managedTableList.get(i);
                }
                // The first chunk fills the statement's own placeholder and each later non-null
                // chunk appends an OR ... IN clause, so placeholder order matches args.
                for (int i = 0; i < larrQuestionMarks.length; i++) {
                    if (i == 0) {
                        sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", larrQuestionMarks[i]);
                    }
                    else if (larrQuestionMarks[i] != null) {
                        sqlStr = sqlStr + " OR AMT.META_TABLE_NAME IN ( &questionMarkList ) ";
                        sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", larrQuestionMarks[i]);
                    }
                }
            }
            List<String> managedTableAndSchemaNameList = amJdbcTemplate.query(sqlStr, args, new RowMapper(){
                    public Object mapRow(ResultSet rs, int rowNum)
                              throws SQLException
                    {
                        String tableName = rs.getString("META_TABLE_NAME");
                        return tableName;
                    }
                });
            // Iterates over a copy because removing from the list being iterated would throw
            // ConcurrentModificationException; names the statement didn't return are dropped.
            List<String> tempManagedTables = new ArrayList(managedTableList);
            for (String tableName : tempManagedTables) {
                if (!managedTableAndSchemaNameList.contains(tableName)) {
                  managedTableList.remove(tableName);
                }
            }
            if (!createViewsInSource) {
                execute(sourceJdbcTemplate, "use " + sourceSchemaNameWODbo,jobStepId,null);
                // Drops a copy left by an earlier run; the SQLException raised when none exists is
                // ignored.
                sqlStr = "DROP TABLE &sourceSchemaName.INFORMATION_SCHEMA_VIEWS".replaceAll("&sourceSchemaName.", sourceSchemaName + ".");
                try {
                    execute(sourceJdbcTemplate, sqlStr,jobStepId,null);
                } catch (SQLException e) {
                }
                // INFORMATION_SCHEMA.VIEWS is copied into a real table in the source database, and
                // XA_TEMP_VIEW_NN below selects from that copy through dbLink.
                sqlStr = "SELECT * INTO &sourceSchemaName.INFORMATION_SCHEMA_VIEWS FROM &sourceSchemaNameWOdbo.INFORMATION_SCHEMA.VIEWS".replace("&sourceSchemaNameWOdbo.", sourceSchemaNameWODbo + ".");
                sqlStr = sqlStr.replaceAll("&sourceSchemaName.", sourceSchemaName + ".");
                execute(sourceJdbcTemplate, sqlStr,jobStepId,null);
                // Example: dbLink LNK and source "arch" give CREATE VIEW dbo.XA_TEMP_SYSOBJ_NN AS
                // SELECT * FROM LNK.arch.dbo.sysobjects.
                sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replaceAll("&targetDbName", dataAccessUserName);
                sqlStr = sqlStr.replaceAll("&targetNickName", "XA_TEMP_SYSOBJ_NN");
                sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                sqlStr = sqlStr.replaceAll("&sourceDbName", sourceSchemaNameWODbo);
                sqlStr = sqlStr.replaceAll("&sourceTableName", "dbo.sysobjects");
                execute(dataAccessJdbcTemplate, "use " + dataAccessUserName,jobStepId,null);
                execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replaceAll("&targetDbName", dataAccessUserName);
                sqlStr = sqlStr.replaceAll("&targetNickName", "XA_TEMP_SYSDEP_NN");
                sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                sqlStr = sqlStr.replaceAll("&sourceDbName", sourceSchemaNameWODbo);
                sqlStr = sqlStr.replaceAll("&sourceTableName", "dbo.sysdepends");
                execute(dataAccessJdbcTemplate, "use " + dataAccessUserName,jobStepId,null);
                execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
                sqlStr = "CREATE VIEW dbo.&targetNickName AS SELECT * FROM &dbLink.&sourceDbName.&sourceTableName".replaceAll("&targetDbName", dataAccessUserName);
                sqlStr = sqlStr.replaceAll("&targetNickName", "XA_TEMP_VIEW_NN");
                sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                sqlStr = sqlStr.replaceAll("&sourceDbName", sourceSchemaNameWODbo);
                sqlStr = sqlStr.replaceAll("&sourceTableName", "dbo.INFORMATION_SCHEMA_VIEWS");
                execute(dataAccessJdbcTemplate, "use " + dataAccessUserName,jobStepId,null);
                execute(dataAccessJdbcTemplate, sqlStr,jobStepId,null);
            }
            // Level 1 inserts views of the source catalog whose sysdepends rows point at an object
            // named like a managed table.
            sqlStr = new StringBuilder().append(" INSERT INTO ").append(dataAccessUserName).append(".dbo.").append("XA_OBJ_TEMP_TABLE").append(" (OBJECT_NAME, OBJECT_TYPE,OBJECT_OWNER,DEPENDENCE_LEVEL) ").toString();

            sqlStr = sqlStr + "SELECT a.name, 'VIEW', b.TABLE_CATALOG, DEPENDENCE_LEVEL_PARAM FROM &sysobjTable a, &views b WHERE a.xtype = 'V' and UPPER(b.TABLE_CATALOG) = UPPER(?) and b.TABLE_NAME = name AND id IN (SELECT i.id FROM &sysdepTable i, &sysobjTable o where i.depid = o.id and o.name in (&viewList))";
            sqlStr = sqlStr.replace("DEPENDENCE_LEVEL_PARAM", "1");
            // In destination mode the catalog tables are read through the three link views,
            // otherwise directly from the current database.
            if (!createViewsInSource) {
                sqlStr = sqlStr.replaceAll("&sysobjTable", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_SYSOBJ_NN").toString());
                sqlStr = sqlStr.replaceAll("&sysdepTable", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_SYSDEP_NN").toString());
                sqlStr = sqlStr.replaceAll("&views", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_VIEW_NN").toString());
            } else {
                sqlStr = sqlStr.replaceAll("&sysobjTable", "sysobjects");
                sqlStr = sqlStr.replaceAll("&sysdepTable", "sysdepends");
                sqlStr = sqlStr.replaceAll("&views", "INFORMATION_SCHEMA.VIEWS");
            }
            // The first arg is the catalog for UPPER(?), the rest match the IN list, e.g.
            // {"arch","ORDERS","ITEMS"} with IN (?,?).
            StringBuffer viewList = new StringBuffer("?");
            // At least one slot follows the catalog, so the single ? of the IN list always has an
            // arg.
            args = new Object[Math.max(managedTableList.size(), 1) + 1];
            args[0] = sourceSchemaNameWODbo;
            StringTokenizer tokenizer = null;
            for (int i = 0; i < managedTableList.size(); i++) {
                if (i > 0) {
                    viewList.append(",?");
                }
                // Only the text before the first comma of each name is bound.
                tokenizer = new StringTokenizer(managedTableList.get(i), ",");
                args[(i + 1)] = tokenizer.nextToken();
            }
            sqlStr = sqlStr.replaceAll("&viewList", viewList.toString());
            log.debug("DEPENDENT VIEWS UPDATE STMT: " + sqlStr);
            // Args are joined with no separator; the string is only logged.
            String strArgs = "{";
            for (Object arg : args) {
                strArgs = strArgs + arg;
            }
            strArgs = strArgs + "}";
            log("args" + strArgs);
            // The same insert runs on the source or destination connection and again on the
            // data-access connection. Both target dataAccessUserName.dbo.XA_OBJ_TEMP_TABLE, so a
            // view can be recorded twice.
            if (createViewsInSource) {
                update(sourceJdbcTemplate, sqlStr, args);
            } else {
                update(destinationJdbcTemplate, sqlStr, args);
            }
            update(dataAccessJdbcTemplate, sqlStr, args);
            sqlStr = new StringBuilder().append("INSERT INTO ").append(dataAccessUserName).append(".dbo.").append("XA_OBJ_TEMP_TABLE").append(" (OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL) ").toString();

            sqlStr = sqlStr + "SELECT a.name, 'VIEW', b.TABLE_CATALOG, DEPENDENCE_LEVEL_PARAM FROM &sysobjTable a, &views b WHERE a.xtype = 'V' and UPPER(b.TABLE_CATALOG) = UPPER(?) and b.TABLE_NAME = name AND id IN (SELECT i.id FROM &sysdepTable i, &sysobjTable o where i.depid = o.id and o.name in (&viewList))";

            if (!createViewsInSource) {
                sqlStr = sqlStr.replaceAll("&sysobjTable", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_SYSOBJ_NN").toString());
                sqlStr = sqlStr.replaceAll("&sysdepTable", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_SYSDEP_NN").toString());
                sqlStr = sqlStr.replaceAll("&views", new StringBuilder().append(dataAccessUserName).append(".dbo.").append("XA_TEMP_VIEW_NN").toString());
            } else {
                sqlStr = sqlStr.replaceAll("&sysobjTable", "sysobjects");
                sqlStr = sqlStr.replaceAll("&sysdepTable", "sysdepends");
                sqlStr = sqlStr.replaceAll("&views", "INFORMATION_SCHEMA.VIEWS");
            }
            // For the deeper levels the IN list becomes a subquery over object_id of the views
            // stored at the previous level.
            viewList = new StringBuffer(new StringBuilder().append("SELECT object_id(ATT1.OBJECT_NAME)  FROM ").append(dataAccessUserName).append(".dbo.").append("XA_OBJ_TEMP_TABLE").append(" ATT1 ").append(" WHERE ATT1.DEPENDENCE_LEVEL = ?").toString());
            // The match changes from object names to object ids, since the subquery returns ids.
            sqlStr = StringUtil.replaceAll(sqlStr, "o.name in (&viewList)", "o.id in (&viewList)");
            sqlStr = StringUtil.replaceAll(sqlStr, "&viewList", viewList.toString());
            int initialLevel = 1;
            args = new Object[2];
            args[0] = sourceSchemaNameWODbo;
            // insert the next dependency level until no further dependent views are found
            while (true) {
                // Trace: view V1 on table T is level 1; the first pass inserts V2, which uses V1,
                // as level 2; the second pass finds nothing at level 3 and ends the loop.
                String sqlStmt = sqlStr.replace("DEPENDENCE_LEVEL_PARAM", Integer.toString(initialLevel + 1));
                args[1] = Integer.valueOf(initialLevel);
                log("Dependent views SQL: " + sqlStmt + " {" + sourceSchemaNameWODbo + ", " + initialLevel + "}");
                // The loop ends only when a pass inserts no rows.
                int rowCount = update(createViewsInSource ? sourceJdbcTemplate : destinationJdbcTemplate, sqlStmt, args);
                if (rowCount == 0)
                    break;
                initialLevel++;
            }
            log("end  of storeDependentViewDetailsInTempTable");
        }
    
        /**
         * Re-creates in the dataAccessUserName database each recorded dependent view that isn't
         * there yet, lowest level first. Each view starts from its source definition text; the
         * original CREATE VIEW header is replaced, and references to managed tables in the source
         * schema are pointed at the data-access database.
         */
        private void createDependentViews(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int sourcePlatformId, int destinationPlatformId, boolean createViewsInSource, int jobStepId) throws Exception {
            String sourceSchemaNameWOdbo = getSchemaNameWithoutDbOwner(sourceSchemaName);
            String destinationSchemaNameWOdbo = getSchemaNameWithoutDbOwner(destinationSchemaName);
            
            log("start createDependentViews");
            
            List<String> existingViews = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
            
            // GROUP BY collapses duplicate rows for one view, and ordering by the lowest level
            // puts base views before the views built on them.
            String sqlStr = new StringBuilder().append("SELECT OBJECT_NAME FROM ").append(dataAccessUserName).append(".dbo.").append("XA_OBJ_TEMP_TABLE").append(" GROUP BY  OBJECT_NAME  ORDER BY min(DEPENDENCE_LEVEL)").toString();
            
            List<String> dependentViews = dataAccessJdbcTemplate.query(sqlStr, new RowMapper(){
                public Object mapRow(ResultSet rs, int rowNum)
                          throws SQLException
                {
                    return rs.getString("OBJECT_NAME");
                }
            });
            // Views that already exist in the data-access database are skipped.
            dependentViews.removeAll(existingViews);
            Object[] args = null;
            List<String> viewTextList = new ArrayList<String>();
            for (String dependentView : dependentViews) {
                log("dependent view :" + dependentView);
                String viewText = "";
                args = new String[] { dependentView };
                // syscomments stores long definitions in several rows, so the parts are joined in
                // colid order.
                List<String> larrViewText = sourceJdbcTemplate.queryForList("SELECT text FROM syscomments WHERE id = OBJECT_id(?) ORDER BY colid", args, String.class);
                viewText = "";
                for (String strViewText : larrViewText) {
                    viewText = viewText + strViewText;
                }
                viewTextList.add(viewText);
            }
            List<String> createViewTextList = new ArrayList<String>();
            // The table list is read again from the destination, without the metadata filter used
            // when the dependencies were stored.
            List<String> managedTableList = getManagedTableList(destinationSchemaNameWOdbo, destinationJdbcTemplate);
            log.debug("ManagedTableList Size: " + managedTableList.size());
            for (String managedTable : managedTableList) {
                log.debug(managedTable);
            }
            int j = 0;
            for (String viewText : viewTextList) {
                log(" view text  :" + viewText);
                // viewTextList was built in the same order as dependentViews, so index j pairs
                // each text with its view name.
                String dependentView = dependentViews.get(j);
                String createViewText = "CREATE VIEW dbo." + dependentView;
                try {
                    // The "use" runs on the same connection first; the failure when the view
                    // doesn't exist is ignored.
                    execute(dataAccessJdbcTemplate, " DROP VIEW " + dependentView,jobStepId,dataAccessUserName);
                } catch (Exception e) {
                }
                // Example: "CREATE VIEW dbo.[V1] AS SELECT ..." matches up to "]", leaving " AS
                // SELECT ..."; case, brackets and any number of owner prefixes are allowed.
                Matcher viewHeader = Pattern.compile("CREATE\\s+VIEW\\s+(?:\\[?\\w+\\]?\\s*\\.\\s*)*\\[?" + Pattern.quote(dependentView) + "\\]?", Pattern.CASE_INSENSITIVE).matcher(viewText);
                // Without a matching header the whole text is kept.
                int startIndex = viewHeader.find() ? viewHeader.end() : 0;
                viewText = viewText.substring(startIndex);
                // Only references written as " arch.dbo.T", with a leading space and the full
                // three-part name, become " dau.dbo.T", where arch is the source database and dau
                // is dataAccessUserName.
                for (String managedTable : managedTableList) {
                    viewText = viewText.replace(" " + sourceSchemaNameWOdbo + ".dbo." + managedTable, " " + dataAccessUserName + ".dbo." + managedTable);
                }
                log(" view text  :" + viewText);
                createViewTextList.add(createViewText + viewText);
                System.err.println("create view text (dependent)" + createViewText);
                j++;
            }
            createViewsFromSqlStmtList(createViewTextList, dataAccessJdbcTemplate,dataAccessUserName,jobStepId);
            log(" end of createDependentViews");
        }
        
        /**
         * Runs the statements in list order on one auto-commit connection after switching it to
         * schemaName, so views created earlier exist for later ones that reference them. A failing
         * statement is recorded, not thrown.
         */
        private void createViewsFromSqlStmtList(List<String> createViewStmts, JdbcTemplate jdbcTemplate, String schemaName, int jobStepId) throws SQLException {
            log(" start of createViewsFromSqlStmtList");
            Connection conn = jdbcTemplate.getDataSource().getConnection();
            conn.setAutoCommit(true);
            Statement stmt = conn.createStatement();
            
            stmt.execute("use " + schemaName);
            
            for (String createViewStmt : createViewStmts) {
                log(" about to create view stmt :" + createViewStmt);
                // Example: "CREATE VIEW dbo.T AS ..." gives viewName "dbo.T"; the text needs a
                // space after the name, and the name is only logged.
                int startIndex = "CREATE VIEW ".length();
                int endIndex = createViewStmt.indexOf(" ", startIndex);
                String viewName = createViewStmt.substring(startIndex, endIndex);
                log(viewName);
                try {
                    stmt.execute(createViewStmt);
                } catch (SQLException e) {
                    this.invalidStatements.add(createViewStmt);
                }
                
                log(" view created ");
            }
            stmt.close();
            conn.close();
            log(" end of createViewsFromSqlStmtList");
        }
    
        private void recompileInvalidViews(JdbcTemplate jdbcTemplate, String schemaName)
                    throws Exception
          {
            log(" start of recompileInvalidViews");
            System.out.println("Database Name: " + schemaName);
            // Example: "dau.DBO" becomes "dau", since the check ignores case.
            if (schemaName.toLowerCase().endsWith(".dbo")) {
              int len = schemaName.length();
              schemaName = schemaName.substring(0, len - 4);
            }
            // The list is swapped for a fresh one so it ends up holding only the statements that
            // fail again.
            List<String> viewStatements = new ArrayList(this.invalidStatements);
            this.invalidStatements = new ArrayList<String>();
            
            Connection conn = jdbcTemplate.getDataSource().getConnection();
            conn.setAutoCommit(true);
            Statement stmt = conn.createStatement();
            stmt.execute("use " + schemaName);
            for (String strViewStmt : viewStatements) {
              try {
                stmt.execute(strViewStmt);
              } catch (SQLException e) {
                log.warn("Error recompiling View: " + strViewStmt, e);
                this.invalidStatements.add(strViewStmt);
              }
            }
            stmt.close();
            conn.close();
            log(" end of recompileInvalidViews");
          }

          /**
           * Names come from the schema's own INFORMATION_SCHEMA.TABLES, which lists views as well
           * as base tables, since no TABLE_TYPE filter is applied. Callers remove entries from the
           * returned list.
           */
          private List<String> getManagedTableList(String destinationSchemaName,JdbcTemplate destinationJdbcTemplate)
          {
            log(" start of getManagedTableList");
            List<String> managedTableList = null;
            String sqlStr = "SELECT DISTINCT (TABLE_NAME) FROM &schemaName.INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_CATALOG) = UPPER(?)".replace("&schemaName.", destinationSchemaName + ".");
            Object[] args = new Object[1];
            // The name is lowercased, but UPPER on both sides makes the comparison
            // case-insensitive anyway.
            args[0] = destinationSchemaName.toLowerCase();
            managedTableList = destinationJdbcTemplate.queryForList(sqlStr, args, String.class);
            log(" end of getManagedTableList");
            return managedTableList;
          }    
          
          /**
           * Lists the names of objects of one xtype in the given database's sysobjects; callers
           * pass "V" for views.
           */
          private List<String> getExistingObjects(String schemaName, JdbcTemplate jdbcTemplate, String type) {
            log(" start  of getExistingObjects");
            List<String> existingObjects = new ArrayList<String>();
        
            String sqlStr = "SELECT name FROM &dbName.dbo.sysobjects where xtype= ?".replaceAll("&dbName", schemaName);
        
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = jdbcTemplate.getDataSource().getConnection();
                pstmt = conn.prepareStatement(sqlStr);
                pstmt.setString(1, type);
        
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    existingObjects.add(rs.getString("name"));
                }
            } catch (Exception e) {
                log.error("Error fetching existing objects in the schema: ", 
                    e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    log.debug("Error closing database objects", e);
                }
            }
        
            log(" end  of getExistingObjects");
            return existingObjects;
        }
        
        /**
         * Drops XA_OBJ_TEMP_TABLE and, in destination mode, the three link views made by
         * storeDependentViewDetailsInTempTable. A failing drop of a link view raises SQLException.
         */
        private void dropTempTables(String dataAccessSchemaName, JdbcTemplate sourceJdbcTemplate, JdbcTemplate destinationJdbcTemplate, int sourcePlatformId, int destinationPlatformId, boolean createViewsInSource, int jobStepId) throws Exception {
            log(" start of dropTempTables");
            JdbcTemplate dataAccessJdbcTemplate = null;
            DBUtilsDAO dbUtilsDAO = null;
            // The template and platform follow createViewsInSource, as in the setup of the
            // dependency table.
            if (createViewsInSource) {
                dataAccessJdbcTemplate = sourceJdbcTemplate;
                dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
            } else {
                dataAccessJdbcTemplate = destinationJdbcTemplate;
                dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",destinationPlatformId);
            }
            dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE", dataAccessSchemaName + ".dbo", dataAccessJdbcTemplate);
            if (!createViewsInSource) {
                execute(dataAccessJdbcTemplate, "use " + dataAccessSchemaName,jobStepId,null);
                execute(dataAccessJdbcTemplate, "DROP VIEW dbo.XA_TEMP_SYSOBJ_NN",jobStepId,null);
                execute(dataAccessJdbcTemplate, "DROP VIEW dbo.XA_TEMP_SYSDEP_NN",jobStepId,null);
                execute(dataAccessJdbcTemplate, "DROP VIEW dbo.XA_TEMP_VIEW_NN",jobStepId,null);
            }
            log(" end  of dropTempTables");
        }
        
        /**
         * Runs one statement on a new auto-commit connection; a non-null databaseName is switched
         * to first on the same statement, so strSql runs in that database.
         */
        private void execute(JdbcTemplate jdbcTemplate, String strSql,int jobStepId,String databaseName) throws SQLException {
            log(" start of execute");
            Connection conn = null;
            Statement stmt = null;
            try {
                    conn = jdbcTemplate.getDataSource().getConnection();
                    conn.setAutoCommit(true);
                    stmt = conn.createStatement();
                    log(strSql);
                    if (databaseName != null){
                            stmt.execute("use " + databaseName);
                    }
                    stmt.execute(strSql);
            }catch (Exception e) {
                log.error("Error executing SQL: " + strSql, e);
                throw new SQLException("Error executing SQL: " + strSql, e);
            }finally {
                    if (stmt != null) {
                            stmt.close();
                    }                
                    if (conn != null) {
                            // Auto-commit is set back to false before the connection is closed.
                            conn.setAutoCommit(false);
                            conn.close();
                    }
            }
            log(" end of execute");
        }

        /**
         * Binds args to the ? placeholders in order and returns the affected row count; errors are
         * logged and rethrown.
         */
        private int update(JdbcTemplate jdbcTemplate, String strSql,Object[] args)
            throws Exception
		{
                    log(" start of update");
                    int rows = 0;
                    Connection conn = null;
                    PreparedStatement pstmt = null;
                    try {
                            conn = jdbcTemplate.getDataSource().getConnection();
                            conn.setAutoCommit(true);
                            System.out.println("SQL: " + strSql);
                            pstmt = conn.prepareStatement(strSql);
                            for (int i = 0; i < args.length; i++) {
                                    pstmt.setObject(i + 1, args[i]);
                            }
                            rows = pstmt.executeUpdate();
                    }catch (Exception e) {
                        log.error("Error executing update SQL: " + strSql, e);
                        throw e;
                    }finally{
                            if (pstmt != null) {
                                    pstmt.close();
                            }
                            if (conn != null) {
                                    conn.setAutoCommit(false);
                                    conn.close();
                            }
                    }
                    log(" end  of update");
                    return rows;
		}

        /**
         * Writes every message at debug level.
         */
        public static void log(String msg){
            log.debug(msg);
        }

        /**
         * Reads a database's collation by running sp_helpdb on the master database of the server
         * reached through dbLink. The value is taken from the "status" column of the first row.
         * Returns "" when no Collation entry is found.
         */
        private String getCollation(JdbcTemplate jdbcTemplate, String databaseName, String dbLink)
        {
            log(" start  of get collation ");
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            String collation = "";
            try {
              conn = jdbcTemplate.getDataSource().getConnection();
              conn.setAutoCommit(true);
              stmt = conn.createStatement();
              rs = stmt.executeQuery(new StringBuilder().append(dbLink).append(".master.dbo.sp_helpdb ").append(databaseName).toString());
              String status = "";
              if (rs.next()) {
                status = rs.getString("status");
              } else {
                // This exception is caught below and wrapped again with the retrieval message.
                throw new RuntimeException("Error encountered. " + databaseName + " does not exist.");
              }
              // The status column holds comma-separated Key=Value pairs; e.g. "Status=ONLINE,
              // Collation=Latin1_General_CI_AS" yields "Latin1_General_CI_AS". A pair without "="
              // makes nextToken throw, which ends as the RuntimeException below.
              StringTokenizer tokenizer = new StringTokenizer(status, ",");
              while (tokenizer.hasMoreTokens()) {
                StringTokenizer innerTokenizer = new StringTokenizer(tokenizer.nextToken(),"=");
                String key = innerTokenizer.nextToken().trim();
                String value = innerTokenizer.nextToken().trim();
                if ("Collation"
                  .equalsIgnoreCase(key))
                {
                  collation = value;
                  break;
                }
              }
              }
              catch (Exception e) {
                throw new RuntimeException("Error retrieving database collation " + e);
              } finally {
                try {
                  if (rs != null) {
                    rs.close();
                  }
                  if (stmt != null) {
                    stmt.close();
                  }
                  if (conn != null) {
                    conn.close();
                  }
                } catch (Exception e) {
                  log.debug("Error closing database objects", e);
                }
              }
            log(" end  of get collation ");
            return collation;
         }
    /**
     * Picks the repository id from the job step's SRC_REP_ID or DEST_REP_ID parameter, depending
     * on createViewsInSource, and returns the admin template for it.
     */
    @Override
    protected JdbcTemplate getJdbcTemplateForDataAccess(int jobStepId, boolean createCombinedViews , boolean createViewsInSource, String dataAccessUserName) throws Exception{
        JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao", this.getHomePlatformId());
        List<JobStepParamsBean> params = jobDAO.getJobStepParams(jobStepId);
        int sourceRepId = 0;
        int targetRepId = 0;                    
        // A missing parameter leaves its id at 0, a non-numeric value throws
        // NumberFormatException, and a repeated name keeps the last value.
        for(JobStepParamsBean param : params){
            if ("SRC_REP_ID".equals(param.getName())){
                sourceRepId = Integer.parseInt(param.getValue());
            }
            if ("DEST_REP_ID".equals(param.getName())){
                targetRepId = Integer.parseInt(param.getValue());
            }
        }        
        int dataAccessRepId = -1;
        if (createViewsInSource){
            dataAccessRepId = sourceRepId;
        }else{
            dataAccessRepId = targetRepId;
        }
        JdbcTemplate dataAccessJdbcTemplateTemp = JdbcTemplateFactory.getJdbcTemplateForAdmin(dataAccessRepId);
        return dataAccessJdbcTemplateTemp;
    }

    /**
     * Keeps the text before the first dot, e.g. "arch.dbo" gives "arch" and "a.b.c" gives "a"; a
     * name without a dot is returned unchanged.
     */
    private String getSchemaNameWithoutDbOwner(String schemaName) {
        if (schemaName.contains(".")) {
            schemaName = schemaName.substring(0, schemaName.indexOf("."));
        }
        return schemaName;
    }
  }
