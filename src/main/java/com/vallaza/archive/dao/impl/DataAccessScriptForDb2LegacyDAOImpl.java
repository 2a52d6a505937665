/*
 * Builds DB2 objects in a data-access schema so that managed tables and the other items of a
 * source schema can be reached through nicknames, views and synonyms. The DDL is either run at
 * once or appended to a script file. createSeamlessAccess drives a fixed sequence of steps. First,
 * views that depend on the managed tables are recorded level by level in XA_OBJ_TEMP_TABLE. Then
 * come nicknames (only with a db link), a view per managed table, nicknames for other source
 * items, synonyms for the rest, and finally the dependent views, rebuilt from their catalog text.
 * DDL is built by filling placeholders in SQL templates, and each executed statement is followed
 * by a commit. In script mode the objectNames field gathers the names of generated views and
 * synonyms.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.impl.DBUtilsForDb2AdapterDAOImpl;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.util.StringUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * This DAO contains db2 specific code to support data access in the target
 * schema. It uses nicknames to access to tables in the source schema. Routines
 * are provided to push relevant definitions to the data access schema and also
 * to create them in a script that is not executed. A multi-step approach is
 * used.
 *
 * This class extends the base class.
 */
public class DataAccessScriptForDb2LegacyDAOImpl extends
        DataAccessScriptDAOImpl {

    /**
     * &schemaName is replaced with the target schema by String.replaceAll before the statement is
     * run or written.
     */
    private static final String CREATE_SCHEMA_SQL = "CREATE SCHEMA &schemaName";

    /**
     * Returns the creator once if any catalog entry exists under it. With no rows, Spring's
     * queryForObject throws, and callers catch that to mean the schema is missing.
     */
    private static final String SCHEMA_QUERY_SQL = "SELECT DISTINCT CREATOR FROM SYSIBM.SYSTABLES where CREATOR = ?";

    /**
     * Yields the full stored CREATE VIEW statement. createDependentViews strips the keyword and
     * requalifies the names in it.
     */
    private static final String VIEW_TEXT_SQL = "SELECT TEXT FROM SYSIBM.SYSVIEWS WHERE CREATOR = ? AND NAME = ?";

    /**
     * Has no TYPE filter, so every name the catalog lists under the creator is treated as a
     * managed table.
     */
    private static final String TABLE_QUERY_SQL = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ?";

    /**
     * Placeholders are filled in turn. With schema SRC, table ORDERS and link LNK, the result is
     * CREATE NICKNAME SRC.ORDERS FOR LNK.SRC.ORDERS.
     */
    private static final String CREATE_NICKNAME_SQL = "CREATE NICKNAME &sourceSchemaName"
            + ".&targetNickName FOR &dbLink" + ".&sourceSchemaName"
            + ".&sourceTableName";

    /**
     * createAliasesForIndependentSourceSchemaItems replaces "&dbLink.&sourceSchemaName" as one
     * unit with the source schema. The synonym therefore always points at a two-part name, e.g.
     * CREATE SYNONYM DAU.ORDERS FOR SRC.ORDERS.
     */
    private static final String CREATE_SYNONYM_SQL = "CREATE SYNONYM &targetSchemaName.&targetNickName FOR &dbLink.&sourceSchemaName.&sourceTableName";

    /**
     * A dbLink equal to this value, compared ignoring case, is turned into null, meaning no link.
     */
    private static final String NO_DB_LINK = "NONE";
    
    /**
     * Stays null unless script mode is on. It is reset to a new list at the start of each script
     * run and later replaced by the view list in createViewsForManagedTables.
     */
    private List<String> objectNames = null;

    /**
     * Entry point for creating seamless access. ${@inheritDoc}
     */
    protected void createSeamlessAccess(String sourceSchemaName,
            JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate, String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            int productFamilyVersionId, int productFamilyId,
            int sourcePlatformId, int destinationPlatformId,
            boolean createViewsInSource, boolean createCombinedViews,
            boolean generateScript, String scriptLocation) throws Exception {
        PrintWriter createScriptWriter = null;

        // After this normalisation, every link-dependent step only has to test dbLink for null.
        if(NO_DB_LINK.equalsIgnoreCase(dbLink)) {
        	dbLink = null;
        }
        
        // Platform id 22 combined with a link is rejected before any file is opened or any DDL is
        // issued.
        if (sourcePlatformId == 22 && dbLink != null) {
        	throw new CompletedWithWarningsException("Seamless access between two DB2 subsystems linked thru  database link " +
        			"is not supported via this job. Please consult the Acme Support Team for the details.");
        }
        
        // The file is opened in append mode, so repeated runs against the same location add to one
        // script.
        if (generateScript) {
            createScriptWriter = getFileWriter(scriptLocation, true);
            objectNames = new ArrayList<String>();
        }

        try {

        // DB2 stores unquoted identifiers in uppercase. The user name must match that form,
        // because it is compared with CREATOR by equality and also embedded in the generated DDL.
        dataAccessUserName = dataAccessUserName.toUpperCase();
        // THE ORDER OF THE FOLLOWING STEPS ARE CRITICAL.
        // (1) STORE the Dependent View details in a temp table (XA_OBJ_TEMP_TABLE)
        storeDependentViewDetailsInTempTable(sourceSchemaName,
                sourceJdbcTemplate, destinationSchemaName,
                destinationJdbcTemplate, dbLink, dataAccessUserName,
                dataAccessJdbcTemplate, sourcePlatformId,
                destinationPlatformId, createViewsInSource, generateScript,
                createScriptWriter);

        // (2) create nicknames for the managed tables (only with a db link)
        // (3) create views for the managed tables
        // (4) create nicknames for the other items in the source schema
        // (only with a db link and when the views are not created in the source)
        // (5) create aliases for the remaining source schema items
        // (6) create the dependent views

        if (dbLink != null) {
            // With a link, this step must come before view creation, because the views read the
            // managed tables through these nicknames.
            createNicknamesForManagedTables(sourceSchemaName,
                    sourceJdbcTemplate, destinationSchemaName,
                    destinationJdbcTemplate, dbLink, dataAccessUserName,
                    dataAccessJdbcTemplate, createViewsInSource, createCombinedViews,
                    generateScript, createScriptWriter);
        }

        // Runs with or without a link. Without one, the views read the destination tables
        // directly.
        createViewsForManagedTables(sourceSchemaName, sourceJdbcTemplate,
                destinationSchemaName, destinationJdbcTemplate, dbLink,
                dataAccessUserName, dataAccessJdbcTemplate,
                createViewsInSource, createCombinedViews, generateScript,
                createScriptWriter);

        // Nicknames for the other source items are only needed when the views live on the
        // destination side and a link reaches back to the source.
        if (!createViewsInSource && dbLink != null) {        
            createNickNamesForSourceSchemaItemsInDestination(sourceSchemaName,
                    sourceJdbcTemplate, destinationSchemaName,
                    destinationJdbcTemplate, dbLink, dataAccessUserName,
                    dataAccessJdbcTemplate, generateScript, createScriptWriter);
        }

        // Runs after the nickname step, so names already present under the data-access user are
        // excluded from the synonym list.
        createAliasesForIndependentSourceSchemaItems(sourceSchemaName,
                sourceJdbcTemplate, destinationSchemaName,
                destinationJdbcTemplate, dbLink, dataAccessUserName,
                dataAccessJdbcTemplate, createViewsInSource, generateScript,
                createScriptWriter);

        // Dependent Views
        createDependentViews(sourceSchemaName, sourceJdbcTemplate,
                destinationSchemaName, destinationJdbcTemplate, dbLink,
                dataAccessUserName, dataAccessJdbcTemplate, sourcePlatformId,
                destinationPlatformId, createViewsInSource, generateScript,
                createScriptWriter);

        // In script mode XA_OBJ_TEMP_TABLE and any XA_TEMP_VIEWDEP_NN nickname are left in place.
        // Only the executing path removes them.
        if (generateScript) {
            createScriptWriter.flush();
        } else {
            dropTempTables(dataAccessUserName, sourceJdbcTemplate,
                    destinationJdbcTemplate, sourcePlatformId,
                    destinationPlatformId, createViewsInSource, generateScript);
        }
        } finally {
            // The writer is closed even when a step throws, so the lines written so far reach the
            // file.
            if (createScriptWriter != null) {
                createScriptWriter.close();
            }
        }
    }

    /**
     * Creates nicknames for the managed tables, in the destination schema when
     * 'createViewsInSource' flag is true, otherwise in the source schema.
     *
     * @param dataAccessJdbcTemplate
     *            It represents the connection either to the 'source' target
     *            databases.
     * @throws Exception
     *
     */
    private void createNicknamesForManagedTables(String sourceSchemaName,
            JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate, String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            boolean createViewsInSource, boolean createCombinedViews, boolean generateScript,
            PrintWriter createScriptWriter) throws Exception {

        String sqlStr = "";
        List<String> managedTableList = null;

        // Both branches follow the same pattern. They differ only in which schema holds the
        // nicknames: the destination schema when views are created in the source, otherwise the
        // source schema.
        if (createViewsInSource) {
            // Some times in a given Database instance the 'Data Access Schema' is different from the 'Source Schema'.
            // But while establishing the data access we should support the scenario by adding this extra code.
            String destSchema = null;
            try {
                // Any failure, including an empty result, leaves destSchema null, and the schema
                // is then created.
                destSchema = dataAccessJdbcTemplate.queryForObject(
                        SCHEMA_QUERY_SQL, new String[]{destinationSchemaName},
                        String.class);
            } catch (Exception e) {
                // it is expected dest schema to be null
            }

            // In script mode CREATE SCHEMA is emitted whenever the catalog lacks the schema at
            // generation time.
            if (destSchema == null) {
                sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName",
                        destinationSchemaName);

                if (generateScript) {
                    createScriptWriter.println(sqlStr + ";");
                } else {
                    dataAccessJdbcTemplate.execute(sqlStr);
                    executeCommit(dataAccessJdbcTemplate);
                }
            }


            // Nicknames of TYPE N that already exist are read first, so a rerun only creates the
            // missing ones.
            List<String> existingNicknames = getExistingObjects(
                    destinationSchemaName, dataAccessJdbcTemplate, "N");

            managedTableList = getManagedTableList(destinationSchemaName,
                    destinationJdbcTemplate);

            // Removes every name that already has a nickname. For tables [A, B, C] with an
            // existing nickname B, nicknames are made for A and C only.
            managedTableList.removeAll(existingNicknames);

            for (String managedTableName : managedTableList) {
                sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName",
                        destinationSchemaName);
                sqlStr = sqlStr.replaceAll("&targetNickName", managedTableName);

                // Without a link, "&dbLink." is removed, including its trailing dot. The result is
                // CREATE NICKNAME SCH.T FOR SCH.T.
                if(dbLink == null) {
                	sqlStr = sqlStr.replaceAll("&dbLink.", "");
                } else {
                	sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                }

                // The remote schema is the same destination schema that holds the nickname, so
                // each nickname mirrors its table's name.
                sqlStr = sqlStr.replaceAll("&sourceSchemaName",
                        destinationSchemaName);
                sqlStr = sqlStr.replaceAll("&sourceTableName", managedTableName);

                if (generateScript) {
                    createScriptWriter.println(sqlStr + ";");
                } else {
                    dataAccessJdbcTemplate.execute(sqlStr);
                    executeCommit(dataAccessJdbcTemplate);
                }
            }
        } else {

        	
        	String destSchema = null;
        	try {
        		destSchema = dataAccessJdbcTemplate.queryForObject(
                        SCHEMA_QUERY_SQL, new String[]{sourceSchemaName},
                        String.class);        	
        	} catch(Exception e) {
        		//it is expected dest schema to be null
        	}

        	if(destSchema == null) {        	
        		sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName", sourceSchemaName);

        		if (generateScript) {
        			createScriptWriter.println(sqlStr + ";");
        		} else {
        			dataAccessJdbcTemplate.execute(sqlStr);
        			executeCommit(dataAccessJdbcTemplate);
        		}
        	}
        	
            List<String> existingNicknames = getExistingObjects(
                    sourceSchemaName, dataAccessJdbcTemplate, "N");

            // The table names come from the destination connection's catalog, looked up under the
            // source schema name.
            managedTableList = getManagedTableList(sourceSchemaName,
                    destinationJdbcTemplate);

            managedTableList.removeAll(existingNicknames);

            for (String managedTableName : managedTableList) {
                sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName",
                        sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&targetNickName", managedTableName);

                if(dbLink == null) {
                	sqlStr = sqlStr.replaceAll("&dbLink.", "");
                } else {
                	sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                }

                sqlStr = sqlStr.replaceAll("&sourceSchemaName",
                        sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&sourceTableName", managedTableName);

                if (generateScript) {
                    createScriptWriter.println(sqlStr + ";");
                } else {
                    dataAccessJdbcTemplate.execute(sqlStr);
                    executeCommit(dataAccessJdbcTemplate);
                }

            }

        }
    }

    private void createViewsForManagedTables(String sourceSchemaName,
            JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate, String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            boolean createViewsInSource, boolean createCombinedView, boolean generateScript,
            PrintWriter createScriptWriter) throws Exception {

        // Views already owned by the data-access user are collected, so that no view is created
        // twice.
        List<String> existingViewNames = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
        
        if(generateScript) {
        	// objects written to the script earlier are not in the catalog yet
        	existingViewNames.addAll(objectNames);
        }
        
        // The field and the local list are now the same list, so the names added at the script
        // step below land in both.
        objectNames = existingViewNames;

        // Every name in the destination schema gets a view unless a view of that name already
        // exists.
        List<String> managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);
        managedTableList.removeAll(existingViewNames);

        String sqlStr = "";
        List<String> createViewTextList = new ArrayList<String>();

        for (String managedTableName : managedTableList) {
            // The WHERE 1=2 filter returns no rows. The query is run only to read the column names
            // from the result-set metadata.
            sqlStr = "SELECT * FROM " + sourceSchemaName + "." + managedTableName + " WHERE 1=2";
            String createViewText = "CREATE VIEW " + dataAccessUserName + "." + managedTableName + " AS SELECT ";

            // retrieve the column Names for the source table
            ResultSet rs = null;
            PreparedStatement pStmt = null;
            Connection conn = null;
            try {

                // Columns are read from the side where the views will live. This matches the
                // schema qualifier used in the SELECT.
                if (createViewsInSource) {
                    conn = sourceJdbcTemplate.getDataSource().getConnection();
                } else {
                    conn = destinationJdbcTemplate.getDataSource()
                            .getConnection();
                }

                pStmt = conn.prepareStatement(sqlStr);
                rs = pStmt.executeQuery();

                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                String colText = "";
                
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnName(i);
                    colText = colText + columnName + ",";
                }

                // Drops the trailing comma, e.g. "ID,NAME," becomes "ID,NAME".
                colText = colText.substring(0, colText.length() -1);
                // Gives e.g. CREATE VIEW DAU.ORDERS AS SELECT ID,NAME FROM DST.ORDERS.
                createViewText = createViewText + colText + " FROM " + destinationSchemaName + "." + managedTableName;
                

                // A combined view appends UNION ALL SELECT ID,NAME FROM SRC.ORDERS. The same
                // column list is reused, so both tables must have matching columns.
                if(createCombinedView) {
                    createViewText = createViewText  + " UNION ALL SELECT " + colText + " FROM " + sourceSchemaName + "." + managedTableName;
                }
                

                createViewTextList.add(createViewText);
                
                if(generateScript) {
                	objectNames.add(managedTableName);
                }
            } catch (SQLException e) {
                //ignore for nickname
            } finally {

                if (rs != null) {
                    rs.close();
                }

                if (pStmt != null) {
                    pStmt.close();
                }

                // The template is handed to JdbcTemplateFactory.closeJdbcTemplate after every
                // table, matching the side whose connection was opened.
                if (createViewsInSource) {
                    JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
                } else {
                    JdbcTemplateFactory
                            .closeJdbcTemplate(destinationJdbcTemplate);
                }
            }
        }

        // All column lists are read before any view DDL is issued. The views are then created or
        // written in table order.
        createViewsFromSqlStmtList(createViewTextList, dataAccessJdbcTemplate,
                generateScript, createScriptWriter);
    }

    private void createNickNamesForSourceSchemaItemsInDestination(
            String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
            String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
            String dbLink, String dataAccessUserName,
            JdbcTemplate dataAccessJdbcTemplate, boolean generateScript,
            PrintWriter createScriptWriter) throws Exception {

        // Collects the names already present in the data-access database under either the source
        // schema or the data-access user. Those names are skipped below.
        String sqlStr = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ? OR CREATOR = ?";
        Object[] args = new Object[]{sourceSchemaName, dataAccessUserName};

        List<String> sourceSchemaItemsAlreadyCreated = dataAccessJdbcTemplate
                .queryForList(sqlStr, args, String.class);

        // Builds one marker per name, e.g. three names give "?,?,?" after the trailing comma is
        // removed.
        String commaSeparatedStr = "";
        for (int i = 0; i < sourceSchemaItemsAlreadyCreated.size(); i++) {
            commaSeparatedStr = commaSeparatedStr + "?" + ",";
        }

        if (commaSeparatedStr.length() > 0) {
            commaSeparatedStr = commaSeparatedStr.substring(0,
                    commaSeparatedStr.length() - 1);
        }

        sqlStr = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ?";
        List<Object> argList = new ArrayList<Object>();
        argList.add(sourceSchemaName);

        // The NOT IN clause is added only when there is at least one name, so no empty IN list is
        // produced.
        if (commaSeparatedStr.length() > 0) {
            sqlStr = sqlStr + " AND NAME NOT IN (" + commaSeparatedStr + ")";
            argList.addAll(sourceSchemaItemsAlreadyCreated);
        }
        args = argList.toArray();

        // Runs against the source catalog, giving the source items that still lack a local object.
        List<String> sourceSchemaItemsToBeCreated = sourceJdbcTemplate
                .queryForList(sqlStr, args, String.class);

        for (String sourceSchemaItemToBeCreated : sourceSchemaItemsToBeCreated) {
            if(dbLink != null) {    
                sqlStr = "CREATE NICKNAME " + sourceSchemaName + "."
                      + sourceSchemaItemToBeCreated + " FOR " + dbLink + "."
                      + sourceSchemaName + "." + sourceSchemaItemToBeCreated;
                // The nickname keeps the item's own name under the source schema and points
                // through the link at the same name.
                sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName",
                        sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&targetNickName",
                        sourceSchemaItemToBeCreated);
                sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
                sqlStr = sqlStr.replaceAll("&sourceSchemaName", sourceSchemaName);
                sqlStr = sqlStr.replaceAll("&sourceTableName",
                        sourceSchemaItemToBeCreated);    
            } 
            if (generateScript) {
                createScriptWriter.println(sqlStr + ";");
            } else {
                dataAccessJdbcTemplate.execute(sqlStr);
                executeCommit(dataAccessJdbcTemplate);
            }
        }
    }

    private void createAliasesForIndependentSourceSchemaItems(
            String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
            String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
            String dbLink, String dataAccessUserName,
            JdbcTemplate dataAccessJdbcTemplate, boolean createViewsInSource,
            boolean generateScript, PrintWriter createScriptWriter)
            throws Exception {

        // Selects the source items that have no object of the same name under the destination
        // schema or the data-access user, and that are not recorded dependent views. The recorded
        // views are rebuilt later instead.
        String sqlStr = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ? "
                + "AND NAME NOT IN (SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ?) "
                + "AND NAME NOT IN (SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ?)"
                + "AND NAME NOT IN (SELECT OBJECT_NAME FROM " + dataAccessUserName + "."
                + "XA_OBJ_TEMP_TABLE" + ")";

        List<String> sourceItems = null;
        Object[] args = new Object[]{sourceSchemaName,
            destinationSchemaName, dataAccessUserName};
        sourceItems = dataAccessJdbcTemplate.queryForList(sqlStr, args,
                String.class);

        // Sets the default schema in the script for the synonym and dependent-view statements that
        // follow.
        if (generateScript) {
            createScriptWriter.println("");
            createScriptWriter.println("SET SCHEMA = " + dataAccessUserName
                    + " ;");
            createScriptWriter.println("");
        }
        for (String sourceItem : sourceItems) {
            sqlStr = CREATE_SYNONYM_SQL;

            sqlStr = StringUtil.replaceAll(sqlStr, "&targetSchemaName",
                    dataAccessUserName);
            sqlStr = StringUtil.replaceAll(sqlStr, "&targetNickName", sourceItem);
            // The link and the schema placeholder are replaced together, so the synonym never
            // carries a link qualifier.
            sqlStr = StringUtil.replaceAll(sqlStr, "&dbLink.&sourceSchemaName",
                    sourceSchemaName);
            sqlStr = StringUtil.replaceAll(sqlStr, "&sourceTableName",
                    sourceItem);
            
            if (generateScript) {
                createScriptWriter.println(sqlStr + ";");
                // Synonym names written to the script are recorded in objectNames.
                objectNames.add(sourceItem);
            } else {
                dataAccessJdbcTemplate.execute(sqlStr);
                executeCommit(dataAccessJdbcTemplate);
            }
        }
    }

    private void storeDependentViewDetailsInTempTable(String sourceSchemaName,
            JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate, String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            int sourcePlatformId, int destinationPlatformId,
            boolean createViewsInSource, boolean generateScript,
            PrintWriter createScriptWriter) throws Exception {
        DBUtilsDAO dbUtilsDAO = null;

        // The DBUtilsDAO is chosen by the platform of the side that holds the data-access objects.
        if (createViewsInSource) {
            dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
        } else {
            dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destinationPlatformId);
        }

        String sqlStr = null;

        // The table is created on first use; otherwise it is emptied and committed. Either way,
        // the level inserts below start from an empty table.
        if (!dbUtilsDAO.doesTableExist("XA_OBJ_TEMP_TABLE",
                dataAccessUserName, dataAccessJdbcTemplate)) {
            sqlStr = "CREATE TABLE " + dataAccessUserName + "."
                    + "XA_OBJ_TEMP_TABLE"
                    + "(OBJECT_NAME VARCHAR(2000),OBJECT_TYPE VARCHAR(2000),"
                    + "OBJECT_OWNER VARCHAR(2000),DEPENDENCE_LEVEL INTEGER)";

            // Passing null arguments makes executeSqlUpdate use a plain Statement.
            executeSqlUpdate(sqlStr, dataAccessJdbcTemplate, null);
        } else {
            sqlStr = "DELETE FROM " + dataAccessUserName + "."
                    + "XA_OBJ_TEMP_TABLE";
            Connection con = null;
            PreparedStatement pstmt = null;
            try {
                con = dataAccessJdbcTemplate.getDataSource().getConnection();
                pstmt = con.prepareStatement(sqlStr);
                pstmt.executeUpdate();
                con.commit();
            } finally {

                if (pstmt != null) {
                    pstmt.close();
                }
                JdbcTemplateFactory.closeJdbcTemplate(dataAccessJdbcTemplate);
            }

        }

        AMJdbcTemplate amJdbcTemplate = getAmJdbcTemplate();
        List<String> managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);

        // With no managed tables the temp table stays empty, so the later steps find no dependent
        // views.
        if (managedTableList.isEmpty()) {
            return;
        }

        // Fills the stored statement's &questionMarkList. On every index where i % 1000 == 999,
        // the current list is closed and a UNION ALL copy of the statement is appended. That
        // copy's "&questionMarkList )" then becomes "?". For 2500 tables the branches hold 999,
        // 1000 and 501 markers, and the original template's closing parenthesis ends the last
        // list.
        String questionMarkList = "?";
        String[] args = new String[managedTableList.size()];
        args[0] = managedTableList.get(0);

        sqlStr = amJdbcTemplate.getStatement("ARCHIVE#DATA_ACCESS#META_TABLES#SELECT", getHomePlatformId());

        for (int i = 1; i < managedTableList.size(); i++) {
            if (i % 1000 == 999) {
                questionMarkList = questionMarkList + ")" + " UNION ALL "
                        + sqlStr;
                questionMarkList = StringUtil.replaceAll(questionMarkList,
                        "&questionMarkList )", "?");
            } else {
                questionMarkList += "," + "?";
            }

            args[i] = managedTableList.get(i);
        }

        sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList",
                questionMarkList);

        // 1. Fetching the meta table names of the tables marked for archiving

        List<String> managedTableAndSchemaNameList = amJdbcTemplate.query(sqlStr, args,
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum)
                    throws SQLException {
                // Each row maps to its META_TABLE_NAME column.
                String tableName = rs.getString("META_TABLE_NAME");
                return tableName;
            }
        });

        // 2. Finding out the views that are DIRECTLY depending on the table
        // list marked for archiving and storing them into the temporary table

        sqlStr = " INSERT INTO " + dataAccessUserName + "."
                + "XA_OBJ_TEMP_TABLE"
                + " (OBJECT_NAME, OBJECT_TYPE,OBJECT_OWNER,DEPENDENCE_LEVEL)    "
                + " SELECT DNAME,'VIEW',DCREATOR, 1 " + " FROM ";

        // Without views in the source, dependencies are read through the XA_TEMP_VIEWDEP_NN
        // nickname in the data-access schema, which dropTempTables later removes. Otherwise
        // SYSIBM.SYSVIEWDEP is read directly.
        if (!createViewsInSource) {
            sqlStr = sqlStr + dataAccessUserName + "."
                    + "XA_TEMP_VIEWDEP_NN";
        } else {
            sqlStr = sqlStr + " SYSIBM.SYSVIEWDEP ";
        }

        sqlStr = sqlStr + "  WHERE DCREATOR = ?" + "   AND BNAME IN   ( ?";

        // args[0] is the owning schema. Each following slot takes the part of a table name before
        // its first comma, which is the whole name when there is no comma, e.g. "ORDERS".
        args = new String[managedTableList.size() + 1];
        args[0] = sourceSchemaName;
        StringTokenizer tokenizer = new StringTokenizer(managedTableList.get(0), ",");
        args[1] = tokenizer.nextToken();

        for (int i = 1; i < managedTableList.size(); i++) {
            sqlStr = sqlStr + ",?";
            tokenizer = new StringTokenizer(managedTableList.get(i), ",");
            args[i+1] = tokenizer.nextToken();
        }

        sqlStr = sqlStr + ")";

        // Making the list of tables marked for archiving bigger than the
        // input value 'fetch size' and 'max rows' gives exception.
        // so increasing 'fetch size' and 'max rows' as a temp fix
        // Ideally, we have to throw a warning message and abort the job.
        dataAccessJdbcTemplate.setFetchSize(250000);
        dataAccessJdbcTemplate.setMaxRows(250000);
        // Inserts the level-1 views, those owned by the source schema and based directly on a
        // managed table.
        executeSqlUpdate(sqlStr, dataAccessJdbcTemplate, args);

        // 3. Finding out level by level the views that are DIRECTLY depending
        // on the views of the previous level and storing them into the
        // temporary table, until a level adds no rows
        sqlStr = "INSERT INTO " + dataAccessUserName + "."
                + "XA_OBJ_TEMP_TABLE"
                + " (OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL) "
                + " SELECT D.DNAME,'VIEW', D.DCREATOR ,DEPENDENCE_LEVEL_PARAM "
                + " FROM ";

        if (!createViewsInSource) {
            sqlStr = sqlStr + dataAccessUserName + "."
                    + "XA_TEMP_VIEWDEP_NN" + " D ";
        } else {
            sqlStr = sqlStr + " SYSIBM.SYSVIEWDEP D ";
        }

        // D.DCREATOR = D.BCREATOR limits each level to views whose base object belongs to the same
        // schema.
        sqlStr = sqlStr + " WHERE D.DCREATOR= ? "
                + " AND D.DCREATOR = D.BCREATOR "
                + " AND D.BNAME IN "
                + " (SELECT ATT1.OBJECT_NAME  FROM " + dataAccessUserName + "."
                + "XA_OBJ_TEMP_TABLE" + " ATT1 "
                + " WHERE ATT1.DEPENDENCE_LEVEL = ? ) ";

        // Each pass inserts views that depend on the previous level's objects, one level higher.
        // Example: V1 on a table is level 1, V2 on V1 becomes level 2 and V3 on V2 level 3. The
        // next pass inserts zero rows and the loop stops.
        int initialLevel = 1;
        args = new String[2];
        args[0] = sourceSchemaName;

        while (true) {
            // The new level is written as a literal in the SELECT list, while the previous level
            // is bound as a string parameter.
            String sqlStmt = sqlStr.replace("DEPENDENCE_LEVEL_PARAM", Integer.toString(initialLevel + 1));
            String initialLevelStr = initialLevel + "";
            args[1] = initialLevelStr;
            int rowCount = executeSqlUpdate(sqlStmt, dataAccessJdbcTemplate, args);

            if (rowCount == 0) {
                break;
            }

            initialLevel = initialLevel + 1;
        }
    }

    private void createDependentViews(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
            String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int sourcePlatformId,
            int destinationPlatformId, boolean createViewsInSource, boolean generateScript, PrintWriter createScriptWriter) throws Exception {

        // Views that already exist under the data-access user are removed from the work list, so
        // only missing dependents are rebuilt.
        List<String> existingViews = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");

        // Get the list of dependent views from the temp table in the ascending
        // order of dependence levels

        String sqlStr = "SELECT OBJECT_NAME FROM " + dataAccessUserName + "."
                + "XA_OBJ_TEMP_TABLE" + " ORDER BY DEPENDENCE_LEVEL";

        // Ordering by level means a view is created after the views it is based on.
        List<String> dependentViews = dataAccessJdbcTemplate.query(sqlStr, new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("OBJECT_NAME");
            }
        });

        dependentViews.removeAll(existingViews);

        // Get textual definition of the views
        Object[] args = new Object[2];
        args[0] = sourceSchemaName;
        List<String> viewTextList = new ArrayList<String>();

        for (String dependentView : dependentViews) {
            args[1] = dependentView;
            // Each dependent view must have exactly one text row under the source schema, as
            // queryForObject requires.
            String viewText = sourceJdbcTemplate.queryForObject(VIEW_TEXT_SQL, args, String.class);
            viewTextList.add(viewText);
        }
        // End get textual definition of the views

        // drop the existing views if any from the target and create the views
        // into the target using the earlier constructed textual definition
        int j = 0;
        // Trimmed names keep the startsWith and contains checks below from failing on padding.
        sourceSchemaName = sourceSchemaName.trim();
        dataAccessUserName = dataAccessUserName.trim();

        for (String viewText : viewTextList) {
            // j keeps dependentViews and viewTextList aligned, since both were filled in the same
            // order.
            String dependentView = dependentViews.get(j);

            try {
                // first drop the dependent view
                String dropViewStmt = " DROP VIEW " + dataAccessUserName + "." + dependentView;

                // When executing, a drop that fails (for instance because the view is absent) is
                // swallowed by the catch below, so creation still proceeds.
                if (dependentView.startsWith(sourceSchemaName + ".")) {
                    dependentView = StringUtil.replaceAllIgnoreCase(dependentView, sourceSchemaName + ".", "");
                }

                if (generateScript) {
                    createScriptWriter.println(dropViewStmt + ";");
                } else {
                    dataAccessJdbcTemplate.execute(dropViewStmt);
                    executeCommit(dataAccessJdbcTemplate);
                }
            } catch (Exception e) {
                // view may not exist yet in the target schema.
            }

            // Logic for create view: Strip off the CREATE VIEW keyword. If the
            // view name is qualified with the source SCHEMA, keep it as is,
            // else prefix the data access user. References to the source
            // SCHEMA are replaced with the data access user.

            int startIndex = viewText.indexOf("CREATE VIEW ") + "CREATE VIEW ".length();
            // Keeps the text after the first "CREATE VIEW ". That match is case-sensitive.
            viewText = viewText.substring(startIndex);

            String createViewText = "";

            // Example: with source SRC and user DAU, "SRC.V2 AS SELECT * FROM SRC.V1" keeps its
            // own qualifier here, and the replacement below turns it into CREATE VIEW DAU.V2 AS
            // SELECT * FROM DAU.V1. An unqualified "V2 AS ..." is prefixed with DAU. instead.
            if (viewText.trim().startsWith(sourceSchemaName + ".")) {
                createViewText = "CREATE VIEW ";
            } else {
                createViewText = "CREATE VIEW " + dataAccessUserName + ".";
            }

            // The contains check is case-sensitive, but the replacement itself ignores case.
            if (viewText.contains(sourceSchemaName + ".")) {
                viewText = StringUtil.replaceAllIgnoreCase(viewText, sourceSchemaName + ".", dataAccessUserName + ".");
            }

            if (generateScript) {
                createScriptWriter.println(createViewText + viewText + ";");
            } else {
                dataAccessJdbcTemplate.execute(createViewText + viewText);
                executeCommit(dataAccessJdbcTemplate);
            }
            j++;
        }

        if (generateScript) {
            createScriptWriter.flush();
        }
    }

    /**
     * Either runs each statement and commits after it, or writes each one to the script with a
     * terminating semicolon.
     */
    private void createViewsFromSqlStmtList(List<String> createViewStmts, JdbcTemplate jdbcTemplate, 
            boolean generateScript, PrintWriter createScriptWriter) throws SQLException {        
        if (generateScript) {
            for (String createViewStmt : createViewStmts) {
                createScriptWriter.println(createViewStmt + ";");
            }
        } else {
            for (String createViewStmt : createViewStmts) {
                jdbcTemplate.execute(createViewStmt);
                executeCommit(jdbcTemplate);
            }
        }
        if (generateScript) createScriptWriter.flush();
    }

    /**
     * Returns every name the given connection's catalog lists under the schema. Callers modify the
     * returned list with removeAll.
     */
    private List<String> getManagedTableList(String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate) {

        List<String> managedTableList = new ArrayList<String>();
        String sqlStr = TABLE_QUERY_SQL;
        Object[] args = new Object[]{destinationSchemaName};

        managedTableList = destinationJdbcTemplate.queryForList(sqlStr, args,
                String.class);
        return managedTableList;
    }

    /**
     * type is matched against SYSTABLES.TYPE: this code passes "V" for views and "N" for
     * nicknames.
     */
    private List<String> getExistingObjects(String schemaName,
            JdbcTemplate jdbcTemplate, String type) {
        List<String> existingObjects = new ArrayList<String>();
        String sqlStr = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ? AND TYPE = ?";
        Object[] args = new Object[]{schemaName, type};
        existingObjects = jdbcTemplate.queryForList(sqlStr, args, String.class);
        return existingObjects;
    }

    private void dropTempTables(String dataAccessSchemaName,
            JdbcTemplate sourceJdbcTemplate,
            JdbcTemplate destinationJdbcTemplate, int sourcePlatformId,
            int destinationPlatformId, boolean createViewsInSource,
            boolean generateScript) throws Exception {

        JdbcTemplate dataAccessJdbcTemplate = null;
        DBUtilsDAO dbUtilsDAO = null;

        // Uses the same side as the earlier steps, chosen by createViewsInSource.
        if (createViewsInSource) {
            dataAccessJdbcTemplate = sourceJdbcTemplate;
            dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
        } else {
            dataAccessJdbcTemplate = destinationJdbcTemplate;
            dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destinationPlatformId);
        }

        // DROP XA_OBJ_TEMP_TABLE TABLE.
        dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE", dataAccessSchemaName, dataAccessJdbcTemplate);

        // DROP THE 'NICKNAME' XA_TEMP_VIEWDEP_NN
        if (!createViewsInSource) {
            // The nickname is dropped only in the case where the dependency step read from it.
            dataAccessJdbcTemplate.execute("DROP NICKNAME XA_TEMP_VIEWDEP_NN");
            executeCommit(dataAccessJdbcTemplate);
        } 
    }

    /**
     * Commits on a connection taken from the template's data source.
     */
    private void executeCommit(JdbcTemplate jdbcTemplate) throws SQLException {
        Connection conn = jdbcTemplate.getDataSource().getConnection();
        conn.commit();
    }

    /**
     * Runs any statement, not only queries, binding every argument as a string. It commits on
     * success. On SQLException it prints the trace, rolls back and rethrows as Db2SqlException,
     * and the finally block closes what was opened.
     */
    public void executeSqlSelect(String sql,
            JdbcTemplate jdbcTemplate, String[] args) {

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;

        try {
            conn = jdbcTemplate.getDataSource().getConnection();

            if (args != null) {
                pstmt = conn.prepareStatement(sql);

                for (int i = 0; i < args.length; i++) {
                    pstmt.setString(i + 1, args[i]);
                }
                pstmt.execute();
            } else {
                stmt = conn.createStatement();
                stmt.execute(sql);
            }
            conn.commit();

        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e1.getMessage(), e1);
            }
            throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e.getMessage(), e);
        } finally {
            try {

                if (stmt != null) {
                    stmt.close();
                }

                if (pstmt != null) {
                    pstmt.close();
                }

                if (conn != null) {
                    conn.close();
                }

            } catch (SQLException e) {
                throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e.getMessage(), e);
            }
        }

    }

    /**
     * Returns the affected-row count. The dependency loop stops once this count is zero. Arguments
     * are bound with setString, so level numbers travel as strings, e.g. "2".
     */
    public int executeSqlUpdate(String sql, JdbcTemplate jdbcTemplate, String[] args) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        int count = 0;

        try {
            conn = jdbcTemplate.getDataSource().getConnection();

            if (args != null) {
                pstmt = conn.prepareStatement(sql);

                for (int i = 0; i < args.length; i++) {
                    pstmt.setString(i + 1, args[i]);
                }
                count = pstmt.executeUpdate();
            } else {
                stmt = conn.createStatement();
                count = stmt.executeUpdate(sql);
            }

            // Commits on the same connection that ran the statement, then closes it in finally.
            conn.commit();

        } catch (SQLException e) {
            e.printStackTrace();
            try {
                // A rollback failure replaces the original error in the exception that is thrown.
                conn.rollback();
            } catch (SQLException e1) {
                throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e1.getMessage(), e1);
            }
            throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e.getMessage(), e);
        } finally {
            try {

                if (stmt != null) {
                    stmt.close();
                }

                if (pstmt != null) {
                    pstmt.close();
                }

                if (conn != null) {
                    conn.close();
                }

            } catch (SQLException e) {
                throw new DBUtilsForDb2AdapterDAOImpl.Db2SqlException(e.getMessage(), e);
            }
        }
        return count;
    }

    /**
     * Any IOException is wrapped in a RuntimeException, so callers need no I/O handling. append
     * controls whether an existing file is extended or overwritten.
     */
    private PrintWriter getFileWriter(String fileName, boolean append) {
        PrintWriter printWriter = null;

        try {
            printWriter = new PrintWriter(new FileWriter(fileName, append));
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        return printWriter;
    }
}
