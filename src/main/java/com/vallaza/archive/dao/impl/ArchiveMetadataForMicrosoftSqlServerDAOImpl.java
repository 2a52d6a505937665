/*
 * Adapts archive metadata handling to SQL Server: it decides which column types may be extracted
 * in bulk mode and builds, per column, a varchar select expression that turns NULL into
 * FAS_NULL_REPRESNTATION. Several overrides call the superclass first and then rewrite the SQL
 * text it returns, mostly through modifySqlStatement. That method turns a '(columns) IN
 * (subquery)' condition into EXISTS by finding bracket pairs with getClosingBracket and handing
 * the pieces to parseSub, which recurses into nested IN conditions and builds the EXISTS body with
 * parse, parseUnion or parseMinus. The static type lists and the varbinary flag are filled once
 * when the class loads and are shared by all instances.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimStatementBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.RowMapper;

/**
 * This class takes care of optimizing the extraction queries. It generates the
 * select clause for all the columns in that meta table.
 */
public class ArchiveMetadataForMicrosoftSqlServerDAOImpl extends ArchiveMetadataDAOImpl {

    private static final String SINGLE_QUOTE = "'";

    private static final String AND_SPACE = " AND ";

    private static final String EQUAL_SPACE = " = ";

    private static final String WHERE_SPACE = " WHERE ";

    private static final String EXISTS = " EXISTS ";

    private static final String NOT_EXISTS = " NOT EXISTS ";

    private static final String NOT = "NOT";

    private static final String TIMESTAMP = "timestamp";
    
    private static final String CONCAT_OPERATOR = "+";

    /**
     * Upper-case type names accepted for bulk extraction; lookups upper-case the column type
     * first. After the static block it holds the seven names added directly plus the eleven date
     * and number names, 18 in all.
     */
    public static ArrayList<String> compatibleTypes = new ArrayList<String>();

    /**
     * Built in the static block as the date types followed by the number types, then appended to
     * compatibleTypes.
     */
    public static ArrayList<String> specialTypes = new ArrayList<String>();
    
    /**
     * Date types whose bulk select formats the value through convert style 121 instead of a plain
     * varchar conversion.
     */
    public static ArrayList<String> specialDateTypes = new ArrayList<String>();

    /**
     * Number types that the bulk select casts to varchar(8000).
     */
    public static ArrayList<String> specialNumberTypes = new ArrayList<String>();

    /**
     * Read by insertIntoAMRepTableColumns and fixed when the class loads.
     */
    private static boolean treatSqlServerVarBinaryAsVarchar = true;
    // Setting the informia.sqlServerVarBinaryAsVarchar system property to N keeps varbinary columns unconverted.

    static {
        // Only the exact value N switches it off; an unset property, a lower-case n or any other
        // value keeps the default true.
        if ("N".equals(System.getProperty("informia.sqlServerVarBinaryAsVarchar"))) {
            treatSqlServerVarBinaryAsVarchar = false;
        }
        compatibleTypes.add("VARCHAR");
        compatibleTypes.add("CHAR");
        compatibleTypes.add("NVARCHAR");
        compatibleTypes.add("NCHAR");
        compatibleTypes.add("BIT");
        compatibleTypes.add("SMALLMONEY");
        compatibleTypes.add("TIME");

        specialDateTypes.add("DATE");
        specialDateTypes.add("SMALLDATETIME");
        specialDateTypes.add("DATETIME");
        specialDateTypes.add("DATETIME2");
        specialDateTypes.add("DATETIMEOFFSET");

        specialNumberTypes.add("BIGINT");
        specialNumberTypes.add("INT");
        specialNumberTypes.add("SMALLINT");
        specialNumberTypes.add("TINYINT");
        specialNumberTypes.add("DECIMAL");
        specialNumberTypes.add("NUMERIC");

        // specialTypes must be complete before it is copied into compatibleTypes below, which is
        // why the date and number lists are filled first.
        specialTypes.addAll(specialDateTypes);
        specialTypes.addAll(specialNumberTypes);

        compatibleTypes.addAll(specialTypes);
    }

    /**
     * The method getConcatOperator returns the SQL Server string concat operator.
     */
    @Override
    public String getConcatOperator() {
        return CONCAT_OPERATOR;
    }

    /**
     * The method getbulkModeCompatibleColList returns the column types supported in bulk mode.
     * 
     * @return List of column types
     */
    @Override
    public List<String> getbulkModeCompatibleColList() {
        // Returns the shared static list itself, so anything a caller adds to or removes from it
        // also changes what both isBulkModeSupported methods accept.
        return compatibleTypes;
    }

    /**
     * The method isBulkModeSupported checks whether the bulk extraction mode
     * is enabled and supported for the column.
     * 
     * @return boolean - true if bulk extraction is supported for the column else false
     */
    @Override
    public boolean isBulkModeSupported(ColumnBean column, int destinationPlatformId) {
        // The maximum length is looked up on the metadata DAO registered for the destination
        // platform, not on this one.
        ArchiveMetadataDAO archiveMetadataDAOImplforDest = (ArchiveMetadataDAO) AMBeanFactory
                .get("archiveMetadataDAO", destinationPlatformId);
        log.debug("ArchiveMetadataForMicrosoftSqlServerDAOImpl " + column.getColumnType());

        // Three conditions must hold: the inherited bulkExtractionMode flag is on, the upper-cased
        // type is in compatibleTypes, and the length check below passes. A null column type throws
        // NullPointerException here.
        if (bulkExtractionMode && compatibleTypes.contains(column.getColumnType().toUpperCase())) {
            int maxSupportedlength = archiveMetadataDAOImplforDest.getMaxSupportedLengthOfDataType(column.getColumnType().toUpperCase());
            // A length of -1 is refused before the destination limit is considered. Otherwise a
            // destination limit of -9999 accepts any length; a limit of 4000 accepts a column of
            // length 4000 and refuses one of 8000.
            if (column.getLength() == -1) {
                return false;
            } else if (maxSupportedlength == -9999 || maxSupportedlength >= column.getLength()) {
                // This is special types without maxlength return true for these types.
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The method isBulkModeSupported checks whether the bulk extraction mode
     * is enabled and supported for the data type.
     * 
     * @return boolean - true if bulk extraction is supported for the data type else false
     */
    @Override
    public boolean isBulkModeSupported(String columnDataType) {
        // Type-only check with no length or destination limit; it ignores case because the type is
        // upper-cased before the lookup.
        if (bulkExtractionMode && compatibleTypes.contains(columnDataType.toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * Uses alias A, the alias getEntityTableFromAndWhereClause gives a single-table FROM clause.
     */
    @Override
    public String getSelectStmtForBulkModeColumn(ColumnBean columnBean) {
        return getSelectStmtForBulkModeColumn(columnBean, "A");
    }

    /**
     * Every branch wraps its expression in coalesce with FAS_NULL_REPRESNTATION, so the select
     * item never yields NULL, and the column is written as "alias"."name". The branch is picked by
     * type: date types, number types, money types, then a generic varchar(8000) conversion for the
     * rest.
     */
    @Override
    public String getSelectStmtForBulkModeColumn(ColumnBean columnBean, String tableAlias) {
        StringBuffer splStmt = new StringBuffer();
        // Upper-cased once so the list lookups match; the DATETIMEOFFSET, DATE and money tests
        // also ignore case.
        String columnType = columnBean.getColumnType().toUpperCase();
        if (specialDateTypes.contains(columnType)) {
            if ("DATETIMEOFFSET".equalsIgnoreCase(columnType)) {
                // DATETIMEOFFSET: characters 1 to 11 and 12 to 27 of the style 121 text are
                // joined, and the last seven characters of the column's string form are appended
                // after them.
                splStmt.append("coalesce((substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append("\",121),1,11)");
                splStmt.append(" + ");
                splStmt.append("+ substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append(
                        "\",121),12,16)+ right(\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append("\",7)),'" + FAS_NULL_REPRESNTATION + "')");
            } else if ("DATE".equalsIgnoreCase(columnType)) {
                splStmt.append("coalesce((convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append("\",121))").append(" + '-' + ").append(
                        "'00.00.00.000','" + FAS_NULL_REPRESNTATION + "')"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                // Other date types keep the first ten characters, add '-', then take the time from
                // character 12 with length 9 plus the scale, turning ':' into '.'. With scale 3
                // the length is 12, so hh:mi:ss.mmm becomes hh.mi.ss.mmm; with scale 0 only
                // hh:mi:ss is kept and becomes hh.mi.ss.
                if (columnBean.getScale() > 0) {
                    splStmt.append("coalesce((substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append("\",121),1,10)");
                    splStmt.append("+'-'+").append("+ replace(substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append(
                            "\",121),12,9+" + columnBean.getScale() + "),':','.')),'" + FAS_NULL_REPRESNTATION + "')");
                } else {
                    splStmt.append("coalesce((substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append("\",121),1,10)");
                    splStmt.append("+'-'+").append("+replace(substring (convert(varchar,\"").append(tableAlias + "\".\"").append(columnBean.getColumnName()).append(
                            "\",121),12,8),':','.')),'" + FAS_NULL_REPRESNTATION + "')");
                }

            }
        } else if (specialNumberTypes.contains(columnType)) {
            splStmt.append(" coalesce(cast( \"" + tableAlias + "\".\"");
            splStmt.append(columnBean.getColumnName());
            splStmt.append("\" as varchar(8000)),'" + FAS_NULL_REPRESNTATION + "')");
        } else if ("SMALLMONEY".equalsIgnoreCase(columnType) || "MONEY".equalsIgnoreCase(columnType)) {
            // Money types go through str() with a field width of the value's len() plus 2 and four
            // decimal places.
            splStmt.append(" coalesce(str(").append("\"" + tableAlias + "\".\"" + columnBean.getColumnName() + "\"").append(",len(").append(
                    "\"" + tableAlias + "\".\"" + columnBean.getColumnName() + "\"").append(")+2,4)").append(",'" + FAS_NULL_REPRESNTATION + "')");
        } else {

            // Any other type, including the character types, BIT and TIME, is converted to
            // varchar(8000).
            splStmt.append(" coalesce(convert(varchar(8000),\"" + tableAlias + "\".\"").append(columnBean.getColumnName()).append("\"),'" + FAS_NULL_REPRESNTATION + "')");
        }

        return splStmt.toString();
    }

    @Override
    public List<String> getCreateInterimIndexStatements(int interimId) {
        Object[] args = { new Integer(interimId) };
        // Each row's CREATE_INDEX_STMT is cut at the first PCTFREE, matched ignoring case,
        // dropping it and everything after it; 'CREATE INDEX I ON T(C) PCTFREE 10' becomes 'CREATE
        // INDEX I ON T(C) '. A null column value is returned as null.
        List<String> createIndexStmts = getAmJdbcTemplate().query("ARCHIVE#INTERIM_INDEX_STMTS#SELECT", getHomePlatformId(), args, new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                String indexStmt = rs.getString("CREATE_INDEX_STMT");
                if (indexStmt != null && indexStmt.toUpperCase().indexOf("PCTFREE") > -1) {
                    indexStmt = indexStmt.substring(0, indexStmt.toUpperCase().indexOf("PCTFREE"));
                }
                return indexStmt;
            }
        });
        return createIndexStmts;
    }

    /**
     * Returns a two-element array, FROM text then WHERE text. Unless the schema is exempt, the
     * schema names in insertArchiveStmt are rewritten first and tableSchemaName may change; that
     * final value is used both to fix the statement and to prefix a single-table FROM clause.
     */
    @Override
    public String[] getEntityTableFromAndWhereClause(String tableSchemaName, String tableName, String insertArchiveStmt, DefinitionBean definitionBean, int entityId) {

        String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        // SYSADM is compared ignoring case but SIEBEL and DELTEK must match exactly; all three are
        // compared after trimming.
        if (!"SYSADM".equalsIgnoreCase(tableSchemaName.trim()) && !"SIEBEL".equals(tableSchemaName.trim()) && !"DELTEK".equals(tableSchemaName.trim())) {
            ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
            ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
            RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
            DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
            int productFamilyId = repDAO.getProductFamilyId(definitionBean.getDestinationRepositoryId());
            // With the meta schema in use the table's own schema is kept, but if the apps schema
            // is dotted and the table schema is not, the part from the first dot on is appended:
            // apps schema DB1.dbo and table schema SALES give SALES.dbo. Otherwise the apps schema
            // replaces the table schema outright.
            if (archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
                String dboStr = null;
                if (appsSchemaName.contains(".") && !tableSchemaName.contains(".")) {
                    dboStr = appsSchemaName.substring(appsSchemaName.indexOf("."));
                    tableSchemaName = tableSchemaName + dboStr;
                }
                // getEntityTables is this class's override, so the entity statements it supplies
                // have already gone through modifySqlStatement.
                insertArchiveStmt = archiveUtilsDAO.replaceSchemaName(insertArchiveStmt, getEntityTables(entityId), tableSchemaName);
            } else {
                insertArchiveStmt = archiveUtilsDAO.replaceSchemaName(insertArchiveStmt, getEntityTables(entityId), appsSchemaName);
                tableSchemaName = appsSchemaName;
            }
        }
        String fromClause = "";
        String whereClause = "";

        ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
        // A null statement leaves both clauses empty.
        if (insertArchiveStmt != null) {

            String stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(insertArchiveStmt, tableSchemaName);

            // The statement is split into FROM text and WHERE text only when an upper-case WHERE
            // appears after position 0, no '(' comes before it, and, after stripping leading
            // spaces, a '(' and spaces again, it does not begin with A. So 'ORDERS O WHERE O.ID =
            // 1' splits at WHERE, while 'A.ID = 1' gets the quoted table name as FROM and ' WHERE
            // A.ID = 1'.
            int whereClausePos = stmt.indexOf("WHERE");
            int leftParenPos = stmt.indexOf("(");
            if (whereClausePos > 0 && (leftParenPos == -1 || leftParenPos > whereClausePos) && !StringUtil.ltrim(StringUtil.ltrim(StringUtil.ltrim(stmt, " "), "("), " ").startsWith("A.")) {
                fromClause = stmt.substring(0, whereClausePos);
                whereClause = stmt.substring(whereClausePos);
            } else {
                fromClause = StringUtil.surroundWithQuotes(tableName);
                whereClause = WHERE_SPACE + stmt;
            }

        }
        // A FROM text containing a comma is kept as a table list; otherwise it is prefixed with
        // the schema and given alias A, so with schema SALES a quoted table name Q becomes SALES.Q
        // A.
        if (fromClause.indexOf(",") == -1)
            fromClause = tableSchemaName + "." + fromClause + " A";
        String fromWhere[] = { fromClause, whereClause };
        return fromWhere;

    }

    @Override
    public EntityTableBean getEntityTableDetails(int entityTableId) {
        // Same insert and delete-source rewrite as getEntityTables, applied to one bean.
        EntityTableBean entityTableBean = super.getEntityTableDetails(entityTableId);
        entityTableBean.setInsertStmt(modifySqlStatement(entityTableBean.getInsertStmt()));
        entityTableBean.setDeleteSourceStmt(modifySqlStatement(entityTableBean.getDeleteSourceStmt()));
        return entityTableBean;
    }

    @Override
    public List<EntityTableBean> getEntityTables(int entityId) {
        // The superclass beans are changed in place; the new list holds the same objects in the
        // same order.
        List<EntityTableBean> entityTables = super.getEntityTables(entityId);
        List<EntityTableBean> entityTablesModified = new ArrayList<EntityTableBean>();
        for (EntityTableBean entityTableBean : entityTables) {
            entityTableBean.setInsertStmt(modifySqlStatement(entityTableBean.getInsertStmt()));
            entityTableBean.setDeleteSourceStmt(modifySqlStatement(entityTableBean.getDeleteSourceStmt()));
            entityTablesModified.add(entityTableBean);
        }
        return entityTablesModified;
    }

    @Override
    public List<InterimColumnBean> getInterimColumnsForBusinessRuleOrder(int interimId, int businessRuleOrder) {
        // Condition statements are rewritten in place, bean by bean, in the superclass order.
        List<InterimColumnBean> interimColumns = super.getInterimColumnsForBusinessRuleOrder(interimId, businessRuleOrder);
        List<InterimColumnBean> interimColumnsModified = new ArrayList<InterimColumnBean>();
        for (InterimColumnBean interimColumnBean : interimColumns) {
            interimColumnBean.setConditionStatement(modifySqlStatement(interimColumnBean.getConditionStatement()));
            interimColumnsModified.add(interimColumnBean);
        }
        return interimColumnsModified;
    }

    /**
     * index is the space that starts ' IN '. The loop steps left over further spaces; each time a
     * step lands on T and the three characters ending there read NOT, it jumps past that word too.
     * The first other character is returned, so '(A.X)  IN' yields ')'. With a single space before
     * IN, the character just before that space is returned as it is.
     */
    private static char getCharBeforeIndexOfIN(String str, int index) {
        int i = 1;
        while (str.charAt(index - i) == ' ') {
            i++;
            if ("T".equalsIgnoreCase(str.charAt(index - i) + "")) {
                if ("NOT".equalsIgnoreCase(str.substring(index - (i + 2), index - (i - 1)))) {
                    i = i + 3;
                }
            }
        }
        return str.charAt(index - i);
    }

    /**
     * Returns the first non-space character after index.
     */
    private static char getCharAfterIndex(String str, int index) {
        int i = 1;
        while (str.charAt(index + i) == ' ' && index + i != str.length()) {
            i++;

        }
        return str.charAt(index + i);
    }

    /**
     * Rewrites only the first ' IN ' of the trimmed statement, and only when the nearest non-space
     * character before it is ')'; otherwise the text comes back unchanged, as do null and blank
     * input. Example: 'WHERE (A.X, A.Y) IN (SELECT B.X, B.Y FROM T B)' becomes 'WHERE  EXISTS
     * (SELECT 1 FROM T B WHERE (A.X = B.X AND A.Y = B.Y) )'.
     */
    public static String modifySqlStatement(String sql) {
        if (sql != null && sql.trim().length() > 0) {
            sql = sql.trim();

            //Get the closing bracket positions of the brackets in the statement
            getBraces(sql);
            boolean indi = false;

            String sql1 = null;
            String sql2 = null;
            String sql3 = null;
            String sql4 = null;

            int x3 = 0;
            int x1 = sql.toUpperCase().indexOf(" IN ");
            //Only statements with a ') IN' clause are parsed
            if (x1 == -1 || ')' != getCharBeforeIndexOfIN(sql, x1))
                return sql;
            // A NOT right before IN lies inside the span that is replaced, so it is remembered
            // here and written back in front of EXISTS.
            boolean notIn = sql.substring(0, x1).trim().toUpperCase().endsWith(NOT);

            // The nearest '(' before IN is taken as the start of the column list.
            int x2 = sql.toUpperCase().lastIndexOf("(", x1);
            int x4, x5;

            // Without any '(' before IN, the left operand starts after the last AND, OR or WHERE
            // before IN, or at the start of the text; the added offsets move past the keyword. The
            // span is then cut out and the positions recomputed inside it.
            if (x2 == -1) {
                //No opening brace found, just an example - STATION.NUMBER IN (SELECT STATION_NUMBER FROM STATION)
                x2 = sql.toUpperCase().lastIndexOf(" AND ", x1);
                if (x2 == -1) {
                    x2 = sql.toUpperCase().lastIndexOf(" OR ", x1);
                    if (x2 == -1) {
                        x2 = sql.toUpperCase().lastIndexOf(" WHERE ", x1);
                        if (x2 == -1) {
                            x2 = 0;
                            x3 = x1;
                        } else {
                            x2 = x2 + 6;
                            x3 = x1 - 1;
                        }
                    } else {
                        x2 = x2 + 3;
                        x3 = x1 - 1;
                    }
                } else {
                    x2 = x2 + 4;
                    x3 = x1 - 1;
                }
                x4 = sql.indexOf("(", x1);

                x5 = getClosingBracket(sql, x4);

                sql1 = sql.substring(x2, x5 + 1);

                sql2 = sql.substring(0, x2);
                sql3 = sql.substring(x5 + 1);

                x1 = sql1.toUpperCase().indexOf(" IN ");

                x4 = sql1.indexOf("(", x1);

                x5 = getClosingBracket(sql1, x4);
                x2 = 0;
                x3 = x1;
            } else {
                //Opening brace found
                x4 = sql.indexOf("(", x1);
                // x4 and x5 are the subquery's brackets: the first '(' after IN and its matching
                // ')'.
                x5 = getClosingBracket(sql, x4);

                sql1 = sql.substring(x2, x5 + 1);

                sql2 = sql.substring(0, x2);
                sql3 = sql.substring(x5 + 1);

                // x3 is the ')' that closes the column list opened at x2.
                x3 = getClosingBracket(sql, x2);
                System.out.println("bracs " + x2 + " ---- " + x3);
                // Positions are rebased to index into sql1, which starts at x2; if x2 is 6 and x3
                // is 15, x3 becomes 9 and x2 becomes 0.
                x1 -= x2; x3 -= x2; x4 -= x2; x5 -= x2;
                x2 = 0;
                indi = true;
            }
            // parseSub returns the EXISTS (...) text that replaces the whole span.
            sql1 = parseSub(sql1, x1, x2, x3, x4, x5, indi);

            // The text before the column list and after the subquery is kept around the rewritten
            // condition.
            sql = sql2 + " " + (notIn ? NOT + " " : "") + sql1 + sql3;

        }
        return sql;
    }

    /**
     * Looks up the source repository id recorded for the job.
     */
    private int getSourceRepId(int jobId) {
        int repId = getAmJdbcTemplate().queryForInt("ARCHIVE#JOB_HANDLER#JOB_SRC_REP_ID#SELECT", getHomePlatformId(), new Object[] { jobId });
        return repId;
    }

    @Override
    public String getRefColumnsDisplayQuery(String columnName, int productFamilyVersionId, String metaTableName, String columnValue, int jobId, String refSchemaName) throws Exception {
        // Any SYSADM., SIEBEL. or DELTEK. prefix in the inherited query is replaced, ignoring
        // case, by the given reference schema; these are the same three schemas that
        // getEntityTableFromAndWhereClause leaves unrewritten.
        String returnningQuery = super.getRefColumnsDisplayQuery(columnName, productFamilyVersionId, metaTableName, columnValue, jobId, refSchemaName);
        returnningQuery = StringUtil.replaceAllIgnoreCase(returnningQuery, "SYSADM.", refSchemaName + ".");
        returnningQuery = StringUtil.replaceAllIgnoreCase(returnningQuery, "SIEBEL.", refSchemaName + ".");
        returnningQuery = StringUtil.replaceAllIgnoreCase(returnningQuery, "DELTEK.", refSchemaName + ".");
        return returnningQuery;
    }

    public static void main(String args[]) {
        // Prints the bulk select for a SMALLMONEY column under alias A, which takes the str()
        // branch.
        ArchiveMetadataForMicrosoftSqlServerDAOImpl dataSurce = new ArchiveMetadataForMicrosoftSqlServerDAOImpl();
        ColumnBean columnBean = new ColumnBean();
        columnBean.setColumnType("SMALLMONEY");
        columnBean.setColumnName("COL_SMALLMONEY");
        String select = dataSurce.getSelectStmtForBulkModeColumn(columnBean);
        System.out.println(" select " + select + " from TAB_NUMERICS A");
    }

    // Replaces SYSDATE with the SQL Server GETDATE() function.
    @Override
    public List<InterimStatementBean> getInterimStatements(int interimId) {
        // The beans of the superclass list are changed in place, so the list returned holds the
        // GETDATE() form; the match ignores case.
        List<InterimStatementBean> statements = super.getInterimStatements(interimId);
        List<InterimStatementBean> modifiedStatements = new ArrayList<InterimStatementBean>();
        for (InterimStatementBean stmt : statements) {
            stmt.setSqlStatement(StringUtil.replaceAllIgnoreCase(stmt.getSqlStatement(), "SYSDATE", "GETDATE()"));
            modifiedStatements.add(stmt);
        }
        return statements;
    }

    @Override
    public String replaceMetaSchemaNameWithSourceSchemaName(String metaSchemaName, DefinitionBean definitionBean, boolean isRefDataThread) {
        // The incoming metaSchemaName is overwritten on every path, so the result depends only on
        // the definition. For a reference-data thread, REF_DATA_REP_ID comes from the source
        // repository when the process is PURGE_ONLY and from the destination repository otherwise.
        DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", definitionBean.getSourcePlatformId());
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        if (isRefDataThread) {
            String refDataRepId = null;
            if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
                refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            } else {
                refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
            }
            // A non-blank id selects that repository's APPS_USERNAME; a non-numeric id or a failed
            // lookup is logged and rethrown as RuntimeException. A null or blank id falls back to
            // the source APPS_USERNAME.
            if (refDataRepId != null && refDataRepId.trim().length() > 0) {
                try {
                    metaSchemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME", Integer.parseInt(refDataRepId)).getAttributeValue();
                } catch (Exception e) {
                    log.error("Error getting ref repository apps schema name " + e);
                    throw new RuntimeException(e);
                }
            } else
                metaSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

        } else {
            metaSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        }
        return metaSchemaName;
    }

    @Override
    public String convertFromWhereClasueToUpperCase(String stmt, int pfvId) {
        // Returns the statement as given, with no case change.
        return stmt;
    }

    /**
     * Returns the INTERIM_NAME column of the row found for the interim id.
     */
    @Override
    public String getInterimTableName(int interimId) {
        return (String) amJdbcTemplate.queryForObject("ARCHIVE#INTERIM_TABLE_NAME#SELECT", homePlatformId, new Object[] { new Integer(interimId) }, new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("INTERIM_NAME");

            }
        });

    }

    @Override
    public EntityRefTableBean getEntityRefTableDetails(int metaTableId, int entityId) {
        // The where clause is logged before and after modifySqlStatement turns a '(columns) IN
        // (subquery)' form into EXISTS.
        EntityRefTableBean entityRefTableBean = super.getEntityRefTableDetails(metaTableId, entityId);
        log.info(" where clasue  " + entityRefTableBean.getWhereClause());
        entityRefTableBean.setWhereClause(modifySqlStatement(entityRefTableBean.getWhereClause()));
        log.info(" where clasue after modifying the 'in' clause to 'exists' " + entityRefTableBean.getWhereClause());
        return entityRefTableBean;
    }

    @Override
    public boolean hasMultipleSchemas(int pfId, int pfvId, int entityId) {
        return super.hasMultipleSchemas(pfId, pfvId, entityId);

    }

    // returns the positions of each opening bracket (index 0) and its closing bracket (index 1) in the space-padded statement
    public static int[][] getBraces(String s) {

        int openingBracesCount = 0;

        // Padding puts a space at index 0, so searches that start at i1 + 1 from 0 cannot miss a
        // bracket at the start of s.
        s = " " + s + " ";
        //Finding the number of opening brackets
        int i1 = 0;

        // The first pass counts the '(' characters to size the array; the second pass records
        // their positions.
        while (i1 != -1) {
            i1 = s.indexOf("(", i1 + 1);
            if (i1 != -1) {
                openingBracesCount++;
            }
        }

        int brackets[][] = new int[openingBracesCount][2];

        openingBracesCount = 0;

        //Loading the opening bracket positions into the array
        i1 = 0;
        while (i1 != -1) {
            i1 = s.indexOf("(", i1 + 1);
            if (i1 != -1) {
                brackets[openingBracesCount][0] = i1;
                brackets[openingBracesCount][1] = 0;
                openingBracesCount++;
            }
        }

        //Loading the closing bracket positions into the array
        for (int i = 0; i < brackets.length; i++) {
            // Each closing position is found on its own with getClosingBracket.
            brackets[i][1] = getClosingBracket(s, brackets[i][0]);
        }
        return brackets;
    }

    //Getting closing brackets of the braces
    private static int getClosingBracket(String s, int m) {
        // Starting after the '(' at m, if no further '(' exists or the next ')' comes before the
        // next '(', that ')' is the match. Otherwise both cursors advance one bracket at a time,
        // and the search stops at the first step where the counts of further '(' and ')' differ or
        // the ')' cursor lies before the '(' cursor. For ' (a(b)) ' and m = 1: next '(' is 3, next
        // ')' is 5; one step finds ')' at 6 and no '(', counts 0 and 1 differ, so 6 is returned.
        // With no ')' after m the result is -1.
        int countOfOpeningBracket = 0;
        int countOfClosingBraket = 0;
        boolean notFound = true;
        int indexOfClosingBracket = 0;
        int tempOpeningBracket = s.indexOf('(', m + 1);
        int tempClosingBracket = s.indexOf(')', m + 1);

        if (tempOpeningBracket == -1 || tempClosingBracket < tempOpeningBracket) {
            notFound = false;
            indexOfClosingBracket = tempClosingBracket;
        }
        while (notFound) {
            if (tempOpeningBracket < s.length() - 1) {
                tempOpeningBracket = s.indexOf('(', tempOpeningBracket + 1);
                if (tempOpeningBracket != -1) {
                    countOfOpeningBracket++;
                }
            }
            if (tempClosingBracket < s.length() - 1) {
                tempClosingBracket = s.indexOf(')', tempClosingBracket + 1);
                if (tempClosingBracket != -1) {
                    countOfClosingBraket++;
                }
            }
            if (countOfOpeningBracket != countOfClosingBraket || tempClosingBracket < tempOpeningBracket) {
                notFound = false;
                indexOfClosingBracket = tempClosingBracket;
            }

        }
        return indexOfClosingBracket;
    }

    /**
     * Turns one SELECT into the EXISTS body: the select list becomes 1, and "column = item" terms
     * go in front of the existing WHERE conditions, or into a new WHERE. An item with an AS alias
     * is cut before AS, dropping its alias. Example: "SELECT B.ID AS K FROM T B" with column A.ID
     * gives "SELECT 1 FROM T B WHERE (A.ID = B.ID ) ".
     */
    public static String parse(String s, String sqlA1[], int t1) {
        String finalSQL = "";
        String tsql = "";
        String rsql = "";
        int xl1;
        xl1 = sqlA1.length;
        int counter = 0;

        int iSel, iFrm, iWhr;
        counter++;
        String sql1 = s;

        // Only the first SELECT, the first FROM after it and the first WHERE after it are used,
        // matched ignoring case; any text before SELECT is kept.
        iSel = sql1.toUpperCase().indexOf("SELECT", 0);
        iFrm = sql1.toUpperCase().indexOf("FROM", iSel);
        iWhr = sql1.toUpperCase().indexOf("WHERE", iSel);
        String sql3 = sql1.substring(iSel + 6, iFrm).trim();
        // Select items are split at every comma and column i is paired with piece i, so there must
        // be at least as many pieces as columns.
        String selCr[] = sql3.split(",");
        int i;

        tsql = "";
        for (i = 0; i < xl1; i++) {
            tsql = tsql + sqlA1[i].toString().trim() + " = " + stripAlias(selCr[i].toString().trim());
            if (i < xl1 - 1)
                tsql = tsql + " AND ";
        }
        // With a WHERE, the pairing goes right after the keyword, ahead of the old conditions:
        // 'SELECT B.ID FROM T B WHERE B.S=1' with column A.ID gives 'SELECT 1 FROM T B WHERE (A.ID
        // = B.ID) AND  B.S=1'.
        if (iWhr != -1)
            rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm, iWhr + 5) + " (" + tsql + ") AND " + sql1.substring(iWhr + 5);
        else
            rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm) + " WHERE (" + tsql + ") ";

        finalSQL = finalSQL + rsql;

        System.out.println(finalSQL);

        return finalSQL;
    }

    /**
     * Cuts at the first ' AS ' in any case and keeps the space before it: 'B.ID AS K' gives 'B.ID
     * '. An item without ' AS ' is returned as is.
     */
    private static String stripAlias(String item) {
        int as = item.toUpperCase().indexOf(" AS ");
        return as == -1 ? item : item.substring(0, as + 1);
    }

    /**
     * Applies the same rewrite to each branch separated by " UNION ", joined again with UNION.
     * The separator search starts at t1.
     */
    public static String parseUnion(String s, String sqlA1[], int t1) {
        int iUn = 0;
        int iUn1 = 0;
        String finalSQL = "";
        String tsql = "";
        String rsql = "";
        int xl1 = sqlA1.length;
        int counter = 0;

        // Branch text runs from iUn1 to the next separator, or to the end of s for the last
        // branch; every branch is paired with the same outer columns.
        iUn = s.toUpperCase().indexOf(" UNION ", t1);
        while (iUn1 != -1) {

            counter++;
            String sql1 = (iUn == -1) ? s.substring(iUn1) : s.substring(iUn1, iUn);
            int iSel = sql1.toUpperCase().indexOf("SELECT", 0);
            int iFrm = sql1.toUpperCase().indexOf("FROM", iSel);
            int iWhr = sql1.toUpperCase().indexOf("WHERE", iSel);
            String sql3 = sql1.substring(iSel + 6, iFrm).trim();

            String selCr[] = sql3.split(",");
            tsql = "";
            int i = 0;
            for (i = 0; i < xl1; i++) {
                tsql = tsql + sqlA1[i].toString().trim() + " = " + stripAlias(selCr[i].toString().trim());
                if (i < xl1 - 1)
                    tsql = tsql + " AND ";
            }
            if (iWhr != -1)
                rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm, iWhr + 5) + " (" + tsql + ") AND " + sql1.substring(iWhr + 5);
            else
                rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm) + " WHERE (" + tsql + ") ";

            // Branches after the first are joined with ' UNION '; 'SELECT B.X FROM T B UNION
            // SELECT C.X FROM U C' with column A.X gives 'SELECT 1 FROM T B WHERE (A.X = B.X)
            // UNION  SELECT 1 FROM U C WHERE (A.X = C.X) '.
            if (counter > 1)
                finalSQL = finalSQL + " UNION " + rsql;
            else
                finalSQL = finalSQL + rsql;

            System.out.println(finalSQL);
            // iUn + 6 is the space after UNION, so the next branch starts there. After the last
            // branch iUn1 becomes -1.
            iUn1 = (iUn == -1) ? -1 : iUn + 6;
            iUn = (iUn == -1) ? -1 : s.toUpperCase().indexOf(" UNION ", iUn + 1);
        }
        return finalSQL;
    }

    /**
     * Rewrites the MINUS branches of s in place, keeping the ' MINUS ' separators, and returns the
     * whole rewritten text; t1 sets where the first separator search begins.
     */
    public static String parseMinus(String s, String sqlA1[], int t1) {
        int iUn = 0;
        int iUn1 = 0;
        String tsql = "";
        String rsql = "";
        int xl1 = sqlA1.length;
        int counter = 0;

        iUn = s.toUpperCase().indexOf(" MINUS ", t1);
        // Each pass rewrites the branch between iUn1 and the separator at iUn and splices the
        // result back into s, which shifts the text after it.
        while (iUn != -1) {

            counter++;
            String sql1 = s.substring(iUn1, iUn);
            int iSel = sql1.toUpperCase().indexOf("SELECT", 0);
            int iFrm = sql1.toUpperCase().indexOf("FROM", iSel);
            int iWhr = sql1.toUpperCase().indexOf("WHERE", iSel);
            String sql3 = sql1.substring(iSel + 6, iFrm).trim();
            String selCr[] = sql3.split(",");
            tsql = "";
            int i = 0;
            for (i = 0; i < xl1; i++) {
                tsql = tsql + sqlA1[i].toString().trim() + " = " + selCr[i].toString().trim();
                if (i < xl1 - 1)
                    tsql = tsql + " AND ";
            }
            if (iWhr != -1)
                rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm, iWhr + 5) + " (" + tsql + ") AND " + sql1.substring(iWhr + 5);
            else
                rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm) + " WHERE (" + tsql + ") ";
            s = s.substring(0, iUn1) + rsql + s.substring(iUn);
            i = 0;
            // Moves iUn1 to the space after a separator and iUn to the next ' MINUS ', taking up
            // to counter + 1 steps while separators remain.
            while ((i <= counter) & (iUn != -1)) {
                iUn1 = iUn + 6;
                iUn = s.toUpperCase().indexOf(" MINUS ", iUn + 1);
                i++;
            }
        }

        // The text from iUn1 to the end is the last branch and is rewritten the same way.
        String sql1 = s.substring(iUn1);
        int iSel = sql1.toUpperCase().indexOf("SELECT", 0);
        int iFrm = sql1.toUpperCase().indexOf("FROM", iSel);
        int iWhr = sql1.toUpperCase().indexOf("WHERE", iSel);
        String sql3 = sql1.substring(iSel + 6, iFrm).trim();
        String selCr[] = sql3.split(",");
        tsql = "";
        int i = 0;
        for (i = 0; i < xl1; i++) {
            tsql = tsql + sqlA1[i].toString().trim() + " = " + selCr[i].toString().trim();
            if (i < xl1 - 1)
                tsql = tsql + " AND ";
        }
        if (iWhr != -1)
            rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm, iWhr + 5) + " (" + tsql + ") AND " + sql1.substring(iWhr + 5);
        else
            rsql = sql1.substring(0, iSel + 6) + " 1 " + sql1.substring(iFrm) + " WHERE (" + tsql + ") ";
        s = s.substring(0, iUn1) + rsql;

        return s;
    }

    /**
     * s holds '(columns) IN (subquery)', with x2 and x3 around the column list and x4 and x5
     * around the subquery; the result is the EXISTS (...) text. A nested ' IN ' inside the
     * subquery is rewritten first by recursion, so the innermost condition becomes EXISTS before
     * its parent.
     */
    public static String parseSub(String s, int x1, int x2, int x3, int x4, int x5, boolean indi) {

        boolean indi1 = false;

        String sql1 = null;
        String sql2 = null;
        String sql3 = null;
        String sql4 = "";
        int t1, t2, t3, t4, t5;

        // sql1 is the subquery body without its brackets.
        sql1 = s.substring(x4 + 1, x5);

        // When a ' NOT IN ' appears and the first ' IN ' does not lie past it, the search moves to
        // the first ' IN ' after the last ' NOT IN ', so NOT IN conditions inside the subquery
        // stay as they are.
        t1 = sql1.toUpperCase().indexOf(" IN ");
        int t9 = sql1.toUpperCase().lastIndexOf(" NOT IN ");
        if (t9 != -1) {
            if (t9 + 8 > t1)
                t1 = sql1.toUpperCase().indexOf(" IN ", t9 + 8);
        }
        // The nested IN is bounded with the same rules modifySqlStatement uses: nearest '(' before
        // it, else the last AND, OR or WHERE, else the start.
        if (t1 != -1) {
            t2 = sql1.toUpperCase().lastIndexOf("(", t1);
            if (t2 == -1) {
                t2 = sql1.toUpperCase().lastIndexOf(" AND ", t1);
                if (t2 == -1) {
                    {
                        t2 = sql1.toUpperCase().lastIndexOf(" OR ", t1);
                        if (t2 == -1) {
                            t2 = sql1.toUpperCase().lastIndexOf(" WHERE ", t1);
                            if (t2 == -1) {
                                t2 = 0;
                                t3 = t1 - 1;
                            } else {
                                t2 = t2 + 6;
                                t3 = t1 - 1;
                            }
                        } else {
                            t2 = t2 + 3;
                            t3 = t1 - 1;
                        }
                    }
                } else {
                    t2 = t2 + 4;
                    t3 = t1 - 1;
                }
            } else {
                // Here the indices stay relative to sql1, since the recursive call works on sql1
                // itself.
                t3 = getClosingBracket(sql1, t2);
                indi1 = true;
            }
            t4 = sql1.indexOf("(", t1);
            t5 = getClosingBracket(sql1, t4);
            sql2 = sql1.substring(t2, t5 + 1);

            sql3 = parseSub(sql1, t1, t2, t3, t4, t5, indi1);

            // The recursive result replaces the text from the character before t2 through the
            // character after t5, rejoined with single spaces.
            sql2 = sql1.substring(0, t2 - 1);

            if (sql1.length() >= t5 + 2)
                sql4 = sql1.substring(t5 + 2);

            String sql5 = sql2 + " " + sql3 + " " + sql4;
            sql1 = sql5;
        }

        String insql = null;
        // The column list runs from just after x2 to x3 and is split at commas; in the bracketed
        // case x2 is the '(' and x3 its ')'.
        indi = true;
        if (indi == true)
            insql = s.substring(x2 + 1, x3).trim();
        else
            insql = s.substring(x2, x3).trim();

        String sqlA1[] = insql.split(",");

        // When the body already holds an EXISTS from the nested rewrite, UNION and MINUS are
        // searched only after that EXISTS's closing bracket, so separators inside it are not split
        // on; otherwise they are searched from the start. UNION is tested before MINUS, so a body
        // with both goes to parseUnion.
        t1 = sql1.toUpperCase().indexOf("EXISTS");
        int t8 = 0, t6 = 0, t7 = 0;
        if (t1 != -1) {
            t2 = sql1.toUpperCase().indexOf("(", t1);
            t3 = getClosingBracket(sql1, t2);
            t1 = sql1.toUpperCase().indexOf(" UNION ", t3);
            t7 = sql1.toUpperCase().indexOf(" MINUS ", t3);
        } else {

            t6 = sql1.toUpperCase().indexOf(" UNION ");
            t8 = sql1.toUpperCase().indexOf(" MINUS ");
            t1 = 0;
            t7 = 0;
        }
        if ((t1 != -1) & (t6 != -1)) {
            sql1 = sql1.trim();
            sql1 = parseUnion(sql1, sqlA1, t1);
        } else if ((t7 != -1) & (t8 != -1)) {

            sql1 = sql1.trim();
            sql1 = parseMinus(sql1, sqlA1, t1);
        } else {
            sql1 = parse(sql1, sqlA1, t1);
        }

        sql1 = "EXISTS (" + sql1 + ")";
        return sql1;
    }

    /**
     * Same split as modifySqlStatement, but s is used untrimmed, any ' IN ' qualifies without the
     * ')' check, and the result is only the text before the condition, the optional NOT and the
     * EXISTS; nothing after the subquery's closing bracket is kept.
     */
    public String getParsed(String s) {
        boolean indi;
        getBraces(s);
        indi = false;

        String sql1 = null;
        String sql2 = null;
        String sql3 = null;
        String sql4 = null;

        int x1;
        int x2 = 0;
        int x3 = 0;
        int x4 = 0;
        int x5 = 0;

        x1 = s.toUpperCase().indexOf(" IN ");
        if (x1 == -1)
            return s;
        boolean notIn = s.substring(0, x1).trim().toUpperCase().endsWith(NOT);
        x2 = s.toUpperCase().lastIndexOf("(", x1);

        if (x2 == -1) {
            //No opening brace found, just an example - STATION.NUMBER IN
            // (SELECT STATION_NUMBER FROM STATION)
            x2 = s.toUpperCase().lastIndexOf(" AND ", x1);
            if (x2 == -1) {
                x2 = s.toUpperCase().lastIndexOf(" OR ", x1);
                if (x2 == -1) {
                    x2 = s.toUpperCase().lastIndexOf(" WHERE ", x1);
                    if (x2 == -1) {
                        x2 = 0;
                        x3 = x1;
                    } else {
                        x2 = x2 + 6;
                        x3 = x1 - 1;
                    }
                } else {
                    x2 = x2 + 3;
                    x3 = x1 - 1;
                }
            } else {
                x2 = x2 + 4;
                x3 = x1 - 1;
            }
            x4 = s.indexOf("(", x1);

            x5 = getClosingBracket(s, x4);

            sql1 = s.substring(x2, x5 + 1);

            sql2 = s.substring(0, x2);

            x1 = sql1.toUpperCase().indexOf(" IN ");

            x4 = sql1.indexOf("(", x1);

            x5 = getClosingBracket(sql1, x4);
            x2 = 0;
            x3 = x1;
        } else {
            //Opening brace found
            x4 = s.indexOf("(", x1);
            x5 = getClosingBracket(s, x4);

            sql1 = s.substring(x2, x5 + 1);

            sql2 = s.substring(0, x2);

            x3 = getClosingBracket(s, x2);
            System.out.println("bracs " + x2 + " ---- " + x3);
            x1 -= x2; x3 -= x2; x4 -= x2; x5 -= x2;
            x2 = 0;
            indi = true;
        }
        sql1 = parseSub(sql1, x1, x2, x3, x4, x5, indi);

        s = sql2 + " " + (notIn ? NOT + " " : "") + sql1;

        return s;
    }

    /**
     * Each whole-word occurrence of schemaName, matched ignoring case, is replaced by
     * dblink.schemaName with schemaName written as passed: 'SELECT * FROM hr.T' with schema HR and
     * link L gives 'SELECT * FROM L.HR.T'. A word counts only when a delimiter such as a space,
     * tab, newline, '.', ',', quote, bracket or operator character sits on both sides.
     */
    @Override
    public String appenddbLinkToInterim(final int jobId, String dblink, String sqlText, List<String> interimNames, final String schemaName, String parallelEntityRun) {
        // Spaces are added on both ends so a name at the very start or end still has a delimiter
        // around it; they are removed before returning.
        String sql = " " + sqlText + " ";
        String regex = "[ \t\n\r.,()-+*:/<>=!\"'](" + schemaName + ")[ \t\n\r.,()-+*:/<>=!\"']";
        // Search resumes after the last prefixed schema name so it is not matched again
        int searchFrom = 0;
        while (true) {
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher matcher = p.matcher(sql);
            // The pattern is rebuilt on every pass over the grown string, and the loop ends when
            // no match is left from searchFrom on.
            if (matcher.find(searchFrom) && matcher.groupCount() > 0) {
                StringBuffer buf = new StringBuffer(sql.substring(0, matcher.start(1)));
                buf.append(dblink + "." + schemaName);
                searchFrom = buf.length();
                buf.append(sql.substring(matcher.end(1)));
                sql = buf.toString();
            } else {
                break;
            }

        }
        sql = sql.substring(1);
        sql = sql.substring(0, sql.length() - 1);
        return sql;
    }

    /**
     * TIMESTAMP columns are stored as VARCHAR of length 100, and afterwards the bean is set back
     * to 'timestamp' with its original length. With the varbinary flag on, a VARBINARY column
     * whose length is not -1 and below 2000 is stored as VARCHAR of twice the length, so 16
     * becomes 32, and the bean keeps that change. If the superclass call throws, the TIMESTAMP
     * bean is not set back.
     */
    @Override
    public void insertIntoAMRepTableColumns(ColumnBean colBean, int repId, int metaTableId, int pfv, int colOrder, String metaTableName) throws Exception {
        boolean modified = false;
        int length = -1;
        if (TIMESTAMP.equalsIgnoreCase(colBean.getColumnType())) {
            colBean.setColumnType("VARCHAR");
            length = colBean.getLength();
            colBean.setLength(100);
            modified = true;
        }

        if (treatSqlServerVarBinaryAsVarchar && "VARBINARY".equalsIgnoreCase(colBean.getColumnType())) {
            if (colBean.getLength() != -1 && colBean.getLength() < 2000) {
                colBean.setColumnType("VARCHAR");
                length = colBean.getLength();
                colBean.setLength(length * 2);
            }
        }

        super.insertIntoAMRepTableColumns(colBean, repId, metaTableId, pfv, colOrder, metaTableName);

        if (modified) {
            colBean.setColumnType(TIMESTAMP);
            colBean.setLength(length);
        }
    }

    @Override
    public boolean isBulkExtractModeEnabled() {
        // Returns the inherited bulkExtractionMode flag unchanged.
        return bulkExtractionMode;
    }

}
