/*
 * Builds an Oracle "data access" schema that reaches a source schema's and a destination schema's
 * data through views and synonyms, with a database link between the two databases.
 * createSeamlessAccess drives the whole run. It checks the link, installs a LOB scratch table and
 * the AA_DATA_ACCESS_UTIL_PKG package, and fills the XA_WORK_* work tables with the destination's
 * tables and the source views that depend on them. It then creates views for managed tables,
 * synonyms for the remaining objects, copies of dependent views, LOB-reading views, optional
 * row-level security policies and a logoff trigger. The work tables are the state the steps share,
 * so they must be filled before the view and synonym steps read them. Per-object failures are
 * gathered as warnings or errors and reported at the end, while a FatalException stops the run at
 * once.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.SynonymBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.util.SQLTextUtil;
import com.vallaza.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleTypes;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** 
* This implementation is specific for the Oracle database platform.
* 
*/
public class DataAccessForOracleDAOImpl extends DataAccessDAOImpl {
    /**
     * Chooses between the DBA_ and ALL_ data dictionary views in every generated dictionary query.
     * It is set once when the class loads, so changing the system property afterwards has no
     * effect in the same JVM.
     */
    private static boolean dbaViewAccess;

    /**
     * Name of the system property that the static initializer reads to set dbaViewAccess.
     */
    private static final String USE_DBA_VIEWS = "informia.useDbaViewsInSeamlessAccess";
    /**
     * Platform ids compared with sourcePlatformId in storeDependentViewNames. They choose which
     * reference types count as dependencies and which owner is recorded for each managed table.
     */
    private static final int PLATFORM_ID_ORACLE10G = 14;
    private static final int PLATFORM_ID_ORACLE11G = 21;
    
    static {
        // Defaults to true, and only an explicit property value overrides it. Boolean.valueOf
        // returns true only for "true" in any letter case, so "TRUE" keeps DBA_ views while "yes",
        // "1" or "false" switch to ALL_ views.
        dbaViewAccess = true;
        String propertyValue = System.getProperty(USE_DBA_VIEWS);
        if (propertyValue != null) {
            dbaViewAccess = Boolean.valueOf(propertyValue);
        }
    }
    

    /**
     * Runs the whole data access build in a fixed order: link check, LOB table, package, work
     * tables, managed-table views, three synonym sets, dependent views, LOB views, policies,
     * recompilation, trigger and report. It returns normally only when no error was collected, no
     * warning was recorded, no view in the schema is invalid and the trigger was created.
     * Otherwise it throws CompletedWithWarningsException, or a combined Exception when any error
     * was collected. FatalException and the exceptions of unguarded steps propagate immediately.
     */
    @Override
    public void createSeamlessAccess(
            String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, 
            String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
            String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, 
            int productFamilyVersionId, int productFamilyId, 
            int sourcePlatformId, int destinationPlatformId,
            boolean createViewsInSource, boolean createCombinedViews,
            int jobStepId, String actualTableOwner)
            throws Exception {
    	// Names are upper-cased because Oracle stores unquoted identifiers in upper case, and
    	// later queries compare OWNER and names literally. A null value for any of these four
    	// arguments throws NullPointerException here, before anything is created.
    	sourceSchemaName = sourceSchemaName.toUpperCase();
    	destinationSchemaName = destinationSchemaName.toUpperCase();
        dataAccessUserName = dataAccessUserName.toUpperCase();
        actualTableOwner = actualTableOwner.toUpperCase();
        // Entries in exceptions make the run fail and leave the work tables in place. Entries in
        // warningExceptions only turn a successful run into CompletedWithWarningsException.
        List<Exception> exceptions = new ArrayList<Exception>();
        List<Exception> warningExceptions = new ArrayList<Exception>();
        int dataAccessRepPlatformId = -1;
        // Platform of the database that holds the data access schema: the source platform when
        // views are created in the source, otherwise the destination platform. It selects the
        // DBUtilsDAO bean used to create and drop work tables.
        if (createViewsInSource) {
            dataAccessRepPlatformId = sourcePlatformId;
        }
        else {
            dataAccessRepPlatformId = destinationPlatformId;
        }
        
        // Verify that a valid DB link has been provided
        String sql = "SELECT TO_CHAR(SYSDATE) FROM DUAL@" + dbLink;
        // Querying DUAL through the link makes a bad or unreachable link fail before any object is
        // created. "".getClass() asks Spring for a String result. On failure the run stops with
        // the SQL and link name in the message, and no work table exists yet.
        try {
            dataAccessJdbcTemplate.queryForObject(sql, "".getClass());
        }
        catch (Exception e) {
            throw new Exception("Error executing SQL: " + sql + ". " + 
                  "Invalid database link: " + dbLink + ". " + 
                  "Details: " + e.getMessage());
        }
        
        // The LOB table and the package come before every view, because the generated view texts
        // call AA_DATA_ACCESS_UTIL_PKG. createDataAccessPackage throws when the package is missing
        // or invalid, which ends the run here.
        createLobTempTable(dataAccessJdbcTemplate, dataAccessUserName, 
        		dataAccessRepPlatformId, jobStepId);            
        createDataAccessPackage(dataAccessJdbcTemplate, getAmJdbcTemplate(), dataAccessUserName, jobStepId);
		// All three switches are fixed to true, so every phase below runs. They only group the
		// phases.
		boolean createBaseViews = true;
		boolean createSynonyms = true;
		boolean createDependentViews = true;
		
        // Holds the link used for one synonym in the second synonym loop. It is set to null when
        // that synonym's target is a managed table.
        String dbLinkTemp = null;

		// createWorkTables drops and recreates XA_WORK_HISTORY_TABLES, XA_WORK_MANAGED_TABLES and
		// XA_WORK_DEPENDENT_VIEWS. storeManagedTables then copies the destination's table names
		// in, reading ALL_TABLES over the link only when the views live in the source, that is,
		// when the destination is the remote side.
		createWorkTables(dataAccessJdbcTemplate, dataAccessUserName, dataAccessRepPlatformId, jobStepId);
		storeManagedTables(dataAccessJdbcTemplate, dataAccessUserName, dataAccessRepPlatformId, 
                destinationSchemaName,
                createViewsInSource ? dbLink : null);
		// Populates XA_WORK_DEPENDENT_VIEWS table
		storeDependentViewNames(
                sourceSchemaName, sourceJdbcTemplate,
                destinationSchemaName, destinationJdbcTemplate,
                dbLink,
				dataAccessUserName, dataAccessJdbcTemplate, 
                sourcePlatformId, destinationPlatformId,
                productFamilyId,
                createViewsInSource, 
				actualTableOwner,
                productFamilyVersionId); 
		// All CREATE VIEW texts are built first, and only then executed.
		// createViewsFromSqlStmtList throws an unchecked RuntimeException that is not caught here,
		// so a failed managed-table view stops the run before any synonym is made.
		if (createBaseViews) {
            logToDB(jobStepId, "Creating views for managed tables");
            
            HashMap<String, String> createViewStatements =
                getCreateViewStatementsForManagedTables(jobStepId, 
                    sourceSchemaName, sourceJdbcTemplate, 
                    destinationSchemaName, destinationJdbcTemplate,
                    dbLink, 
                    dataAccessUserName, dataAccessJdbcTemplate, 
                    productFamilyId, productFamilyVersionId, 
                    createViewsInSource, createCombinedViews);
            
            createViewsFromSqlStmtList(jobStepId, createViewStatements,
            		dataAccessJdbcTemplate, productFamilyId, 
					productFamilyVersionId, dataAccessUserName,
					sourceSchemaName, sourceJdbcTemplate);
		}
        if (createSynonyms) {
            // Create synonyms
        	logToDB(jobStepId, "Creating synonyms");
            // First synonym set: source schema synonyms whose target is neither a managed table
            // nor a dependent view, and whose name is not a managed table. Synonyms that the data
            // access schema already holds in identical form are left out.
            List<SynonymBean> synonymsForNonManagedTables =
                getSynonymsForNonManagedTables(
                    sourceSchemaName, sourceJdbcTemplate, 
                    destinationSchemaName, destinationJdbcTemplate,
                    dbLink,
                    dataAccessUserName, dataAccessJdbcTemplate, 
                    createViewsInSource);

            // Each synonym is handled on its own. Any Spring DataAccessException or SQLException,
            // whatever its vendor code, is logged and kept as a warning. Any other exception type
            // is kept as an error that fails the run at the end.
            for (SynonymBean synonymBean : synonymsForNonManagedTables) {
                try {
                    log.debug("Creating synonym " + synonymBean.getName());
            
                    // When the views are not created in the source schema, drop
                    // any existing view that will be replaced by a synonym.
                    if (!createViewsInSource) {
                        // Views and synonyms share one namespace in an Oracle schema, so a view
                        // left by an earlier run under the same name would block the CREATE OR
                        // REPLACE SYNONYM. dropView ignores SQL errors, so a missing view costs
                        // nothing.
                        dropViewIfExists(dataAccessJdbcTemplate, dataAccessUserName,
                                synonymBean.getName());                        
                    }
                    
                    createSynonym(jobStepId,
                            dataAccessJdbcTemplate, 
                            dataAccessUserName,
                            synonymBean, 
                            dbLink, 
                            createViewsInSource);
                }
                catch (Exception e) {
                    if (e instanceof DataAccessException ||
                        e instanceof SQLException) {
                        // getErrorCode returns the vendor code only when the cause is an
                        // SQLException, and 0 otherwise, including for a null cause.
                        int errorCode = getErrorCode(e.getCause());
                        if (errorCode == 955) {
                            logWarningToDB(jobStepId, e.getMessage());
                            warningExceptions.add(e);    
                        }
                        else {
                            logWarningToDB(jobStepId, e.getMessage());
                            warningExceptions.add(e);    
                        }
                    }
                    else {
                        exceptions.add(e);    
                    }
                }
            }
        	
        	// Second set: source synonyms whose own name differs from the name of their target.
        	// Managed targets are not excluded by the query; the loop below redirects them
        	// instead.
        	logToDB(jobStepId, "Creating synonyms where synonym name is different than table name");
            List<SynonymBean> synonymsForObjectsThatAreNotTablesOrViews =
                getSynonymsForObjectsThatAreNotTablesOrViews(
                    sourceSchemaName, sourceJdbcTemplate, 
                    destinationSchemaName, destinationJdbcTemplate,
                    dbLink,
                    dataAccessUserName, dataAccessJdbcTemplate, 
                    createViewsInSource);
            
            for (SynonymBean synonymBean : synonymsForObjectsThatAreNotTablesOrViews) {
                // Reset for every synonym, so a null link set for a managed target is not carried
                // over to the next synonym.
                dbLinkTemp = dbLink;

                try {
                    // If the table behind the synonym is a managed table, point the
                    // synonym at the object in the data access schema without a
                    // database link. Otherwise the database link is used.
                    if (isManagedTable(dataAccessJdbcTemplate, synonymBean.getTableName())) {
                        synonymBean.setTableOwner(dataAccessUserName);
                        synonymBean.setDbLink(null);
                        dbLinkTemp = null;
                    }
                    
                    log.debug("Creating synonym " + synonymBean.getName());
                    createSynonym(jobStepId,
                            dataAccessJdbcTemplate, 
                            dataAccessUserName, 
                            synonymBean, 
                            dbLinkTemp, 
                            createViewsInSource);
                }
                catch (Exception e) {
                    // In this loop every failure, whatever its type, only adds a warning.
                    logWarningToDB(jobStepId, e.getMessage());
                    warningExceptions.add(e);    
                }
            }

    		// Third set, taken from the XA_WORK_OBJECTS snapshot: source objects that are not
    		// synonyms or excluded types, that are not managed tables, and whose names are not
    		// already used in the data access schema. Each synonym carries its object's name.
    		logToDB(jobStepId, "Creating synonyms for other objects");
            List<SynonymBean> synonymsForOtherObjects = 
                getSynonymsForOtherObjects(
                    sourceSchemaName, sourceJdbcTemplate, 
                    destinationSchemaName, destinationJdbcTemplate, 
                    dbLink,
                    dataAccessUserName, dataAccessJdbcTemplate, 
                    createViewsInSource,
                    productFamilyId,
                    dataAccessRepPlatformId,
                    jobStepId);
            
            for (SynonymBean synonymBean : synonymsForOtherObjects) {
                try {
                    log.debug("Creating synonym " + synonymBean.getName());
                    createSynonym(jobStepId,
                            dataAccessJdbcTemplate, 
                            dataAccessUserName, 
                            synonymBean, 
                            dbLink, 
                            createViewsInSource);
                }
                catch (Exception e) {
                    logWarningToDB(jobStepId, e.getMessage());
                    warningExceptions.add(e);    
                }
            }
		}
		// A FatalException means view texts could not be read or the plan table could not be
		// created, and it ends the run. Any other exception, normally the WarningException that
		// lists failed views, is only kept as a warning.
		if (createDependentViews) {
            logToDB(jobStepId, "Creating dependent views");
			try {
				createDependentViews(
                    sourceSchemaName, sourceJdbcTemplate,
                    destinationSchemaName, destinationJdbcTemplate,
                    dbLink,
					dataAccessUserName, dataAccessJdbcTemplate, 
                    sourcePlatformId, destinationPlatformId,
                    createViewsInSource, 
					jobStepId,
                    createCombinedViews,
                    productFamilyId,
                    actualTableOwner
					);
			} catch (FatalException fe) {
				throw fe;
			} catch (Exception e) {
			    warningExceptions.add(e);
			}
		}
        // Runs only when the views live in the destination, and after the synonym phase, because
        // it selects tables that already have a synonym in the data access schema.
        // actualTableOwner is passed as the owner of the LOB tables. A WarningException is a
        // warning; any other exception is logged and fails the run.
        if (createSynonyms && !createViewsInSource) {
            // If a given table has one or more LOB/LONG columns, then the
            // accompanying synonym is replaced with a view that invokes the
            // methods of the data access package to retrieve the LOB value
            // from the source schema.
            logToDB(jobStepId, "Replacing synonyms with views for tables with lob/long columns");
            try {
                createViewsForNonManagedLobTables(jobStepId,
                        actualTableOwner,
                        sourceJdbcTemplate, 
                        destinationSchemaName,
                        destinationJdbcTemplate,
                        dbLink,
                        dataAccessUserName, dataAccessJdbcTemplate, 
                        productFamilyId,
                        productFamilyVersionId,
                        createViewsInSource, 
                        false);
            }
            catch (WarningException we) {
                warningExceptions.add(we);
            }
            catch (Exception e) {
                logErrorToDB(jobStepId, e.getMessage());
                exceptions.add(e);    
            }
        }
        // Policies are copied only for product family version ids 60 and 61, and only when the
        // data access schema sits in the source database. The policies are both read and added
        // through the source connection.
        if (((productFamilyVersionId == 60) || (productFamilyVersionId == 61))
                && createViewsInSource) {
			addR12SecurityPolicies(jobStepId, productFamilyVersionId, 
                sourceJdbcTemplate, sourceSchemaName, 
                dataAccessJdbcTemplate, dataAccessUserName);
        }
        // Recompiling before the count gives views whose referenced objects were created later in
        // the run a chance to become valid, so they are not counted as invalid.
        logToDB(jobStepId, "Recompiling invalid views");
		recompileInvalidViews(dataAccessJdbcTemplate, dataAccessUserName, jobStepId);
        logToDB(jobStepId, "Creating logoff trigger for " + dataAccessUserName + " schema");
		// triggerCreated stays false when createLogoffTrigger throws. The failure was already
		// logged there, so here it only downgrades the result to warnings.
		boolean triggerCreated = false;
		try
		{
			this.createLogoffTrigger(dataAccessJdbcTemplate, dataAccessUserName, jobStepId);
			triggerCreated = true;
		}
		catch (Exception e) {
             // The error/warning has already been logged
        } 
		// reportStatistics only logs object summaries. invalidViewsCount is taken after
		// recompilation and decides, together with the lists, how the run ends.
		reportStatistics(dataAccessJdbcTemplate, dataAccessUserName, jobStepId);
		int invalidViewsCount = dataAccessJdbcTemplate.queryForInt(
                "SELECT COUNT(*) FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'VIEW' AND STATUS <> 'VALID' AND OWNER = ?",
                new Object[] { dataAccessUserName });
		// Exit Gracefully.Drop the work tables
		// if any exception is thrown before processing reaches here no tables are deleted.
		try {
			// The work tables are dropped only when no error was collected, so after a failed run
			// they remain in the schema. The next run's createWorkTables drops and recreates them
			// anyway. An error while dropping becomes an error itself.
			if (exceptions.size() == 0) {
				dropWorkTables(dataAccessJdbcTemplate, dataAccessUserName, dataAccessRepPlatformId);
			}
		} catch (Exception e) {
			exceptions.add(e);
		}
		// Success needs zero invalid views, a created trigger and no warnings. Any shortfall
		// throws CompletedWithWarningsException, and the message is the same in each of these
		// cases.
		if (exceptions.size() == 0) {
            if ((invalidViewsCount == 0) && triggerCreated &&
                    (warningExceptions.size() == 0)) {
                return;
            }
            else {
                throw new CompletedWithWarningsException(
                        "Some " + dataAccessUserName + " objects are invalid.");
            }
		} 
		else {
			// All errors are merged into one Exception. Messages are joined with newlines and the
			// stack traces are concatenated in list order. For example, errors "A" and "B" with 3
			// and 4 frames give the message "A\nB" and 7 frames, plus the invalid-views note and
			// its frames when invalidViewsCount is above zero.
			if (exceptions.size() > 0) {
				if (invalidViewsCount > 0) {
					exceptions.add(new Exception("Some " + dataAccessUserName
							+ " views may be invalid"));
				}
				List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
				StringBuffer message = new StringBuffer("");
				for (Exception e : exceptions) {
					if (!"".equals(message.toString().trim())) {
						message.append("\n");
					}
					message.append(e.getMessage());
					stackTrace.addAll(Arrays.asList(e.getStackTrace()));
				}
				StackTraceElement[] stackTraceArray = new StackTraceElement[stackTrace
						.size()];
				for (int i = 0; i < stackTrace.size(); i++) {
					stackTraceArray[i] = stackTrace.get(i);
				}
				Exception e = new Exception(message.toString());
				e.setStackTrace(stackTraceArray);
                e.printStackTrace();
				throw e;
			}
		}
	}	

    /**
     * The bean's own link, when the source synonym had one, takes precedence. The caller's link is
     * passed on only when the synonym is created in the destination. After creating a linked
     * synonym, the remote target is checked. A failed check logs a warning and rethrows, although
     * the synonym has already been created.
     */
    protected void createSynonym(int jobStepId, JdbcTemplate jdbcTemplate, String synonymOwner,
            SynonymBean synonymBean, String dataAccessDBLink, boolean createSynonymInSource)
            throws Exception {

        createSynonym(jobStepId, jdbcTemplate, synonymOwner, 
                synonymBean.getName(), 
                synonymBean.getTableOwner(), synonymBean.getTableName(), 
                synonymBean.getDbLink(),
                createSynonymInSource ? null : dataAccessDBLink);

        // Only synonyms whose source definition itself used a database link are checked, against
        // the remote dictionary through that link.
        if (synonymBean.getDbLink() != null) {
            try {
                validateSynonymDBLink(jobStepId, jdbcTemplate, 
                        synonymBean.getTableOwner(), synonymBean.getTableName(), 
                        synonymBean.getDbLink());
            }
            catch (Exception e) {
                logWarningToDB(jobStepId, "Synonym \"" + synonymBean.getName() + 
                        "\" may be invalid");
                
                throw e;
            }
        }
    }
    
    protected void createSynonym(int jobStepId, JdbcTemplate jdbcTemplate, String synonymOwner,
        String synonymName,
        String targetObjectOwner, String targetObject, String targetDBLink,
        String dataAccessDBLink)
        throws Exception {
        
        StringBuffer buf = 
            new StringBuffer("CREATE OR REPLACE SYNONYM " + synonymOwner + "." + 
                    "\"" + synonymName + "\" FOR ");
        if (targetObjectOwner != null) {
            buf.append(targetObjectOwner + ".");
        }
        buf.append("\"" + targetObject + "\"");

        // If there is a database link defined for the source object,
        // then use it. Otherwise, use the data access database link
        // defined in the work parameters.
        if (targetDBLink != null) {
            buf.append("@" + targetDBLink);
        }
        else
        if (dataAccessDBLink != null) {
            buf.append("@" + dataAccessDBLink);
        }
        
        String sql = buf.toString();
        try {
            jdbcTemplate.execute(sql);
        }
        catch (DataAccessException e) {
        	logWarningToDB(jobStepId, sql);
            throw e;    
        }
        catch (Exception e) {
            logErrorToDB(jobStepId, sql);
            throw e;
        }
    }
    
    /**
     * Runs a COUNT against ALL_OBJECTS through the given link, binding the owner first when one is
     * present and then the object name. The count is not read, so only a failing statement, such
     * as an unreachable link or missing remote access, raises an exception.
     */
    protected void validateSynonymDBLink(int jobStepId,
            JdbcTemplate jdbcTemplate, 
            String targetObjectOwner, String targetObject, String targetDBLink)
        throws Exception {
        
        StringBuffer buf =  new StringBuffer("SELECT COUNT(1) FROM ALL_OBJECTS@" + targetDBLink + " WHERE ");
        if (targetObjectOwner != null) {
            buf.append(" OWNER = ? AND ");
        }
        buf.append(" OBJECT_NAME = ?");
        
        String sql = buf.toString();
        // A raw connection from the DataSource is used instead of the template, so a JDBC
        // SQLException reaches the caller untranslated. The statement and the connection are
        // closed in finally.
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = jdbcTemplate.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            if (targetObjectOwner != null) {
                pstmt.setString(1, targetObjectOwner);
                pstmt.setString(2, "\"" + targetObject + "\"");
            }
            else {
                pstmt.setString(1, "\"" + targetObject + "\"");
            }
            pstmt.execute();
        }
        finally {
            if (pstmt != null) pstmt.close();
            if (conn != null) conn.close();
        }
    }
    
    /**
     * Executes a ready DROP SYNONYM statement. Any SQLException, such as a synonym that does not
     * exist, is swallowed and the method returns. Exceptions raised while closing still propagate
     * from finally.
     */
    protected void dropSynonym(JdbcTemplate jdbcTemplate, String sql)
        throws Exception {
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = jdbcTemplate.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.execute();
        }
        catch (SQLException e) {
            return;    
        }
        finally {
            if (pstmt != null) pstmt.close();
            if (conn != null) conn.close();
        }
        
    }
    
	/**
	 * Builds DROP SYNONYM owner."name", quoting only the synonym name, and runs it through the
	 * error-swallowing overload.
	 */
	protected void dropSynonym(JdbcTemplate jdbcTemplate, String synonymOwner,
			String synonymName) throws Exception {
        String sql = "DROP SYNONYM " + synonymOwner + "." + 
            "\"" + synonymName + "\"";

        dropSynonym(jdbcTemplate, sql);
	}

    /**
     * Uses the same raw-connection pattern as dropSynonym, so a missing view or any other SQL
     * error is silently ignored.
     */
    private void dropView(JdbcTemplate jdbcTemplate, String viewOwner, String viewName)
            throws Exception {
        String sql = "DROP VIEW " + viewOwner + "." + 
            "\"" + viewName + "\"";
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = jdbcTemplate.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.execute();
        }
        catch (SQLException e) {
            // Ignore the exception. The view may not exist.
            return;    
        }
        finally {
            if (pstmt != null) pstmt.close();
            if (conn != null) conn.close();
        }
    }

    private void dropViewIfExists(JdbcTemplate jdbcTemplate, String viewOwner,
            String viewName) throws Exception {
        // The drop is always attempted; dropView ignores a missing view.
        int viewExists = 1;
        
        if (viewExists == 1) dropView(jdbcTemplate, viewOwner, viewName);
    }
    
	/**
	 * The query runs on the data access connection and reads the synonym view locally when
	 * synonyms go in the source, and over the link otherwise. The MINUS removes rows that the data
	 * access user already owns with the same name, owner, target and link, so a rerun skips
	 * synonyms that are unchanged.
	 */
	protected List<SynonymBean> getSynonymsForNonManagedTables(
            String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
            String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
            String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            boolean createSynonymsInSource)
			throws Exception {

		String synonymsSqlStr = 
			"SELECT SYNONYM_NAME, TABLE_OWNER, TABLE_NAME, DB_LINK " + 
			" FROM " + (dbaViewAccess ? "DBA" : "ALL") + 
            "_SYNONYMS " + (createSynonymsInSource ? "" : "@" + dbLink) + " WHERE OWNER = ? " + 
            " AND TABLE_NAME NOT IN (SELECT M.TABLE_NAME from " + 
			"XA_WORK_HISTORY_TABLES" + " M) " +
			" AND SYNONYM_NAME NOT IN (SELECT M.TABLE_NAME FROM " + 
			"XA_WORK_HISTORY_TABLES" + " M) " +
            " AND TABLE_NAME NOT IN (SELECT OBJECT_NAME FROM " + dataAccessUserName +
            "." + "XA_WORK_DEPENDENT_VIEWS" + ") " +
            " MINUS " +
            " SELECT SYNONYM_NAME, TABLE_OWNER, TABLE_NAME, DB_LINK FROM " + (dbaViewAccess ? "DBA" : "ALL") + "_SYNONYMS WHERE OWNER = ? ";
        
		// The first placeholder is the source owner in the main query. The second is the data
		// access user in the MINUS branch.
		Object[] args2 = new Object[] {
				sourceSchemaName, dataAccessUserName};
		
		// Each row becomes a SynonymBean. DB_LINK is null for synonyms that point inside their own
		// database, which createSynonym treats as "use the caller's link".
		List<SynonymBean> synonymList = dataAccessJdbcTemplate.query(
				synonymsSqlStr, args2, 
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) 
                        throws SQLException {
                        
                        SynonymBean synonymBean = new SynonymBean();
                        synonymBean.setName(rs.getString("SYNONYM_NAME"));
                        synonymBean.setTableName(rs.getString("TABLE_NAME"));
                        synonymBean.setTableOwner(rs.getString("TABLE_OWNER"));
                        synonymBean.setDbLink(rs.getString("DB_LINK"));

                        return synonymBean;
                    }
                    });
        
		return synonymList;
	}
    
    /**
     * Same shape as getSynonymsForNonManagedTables, but it keeps only synonyms whose name differs
     * from their target's name. It does not exclude managed targets or dependent views; the caller
     * redirects managed targets.
     */
    private List<SynonymBean> getSynonymsForObjectsThatAreNotTablesOrViews(
        String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
        String dbLink,
        String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            boolean createSynonymsInSource)
        throws Exception {
        
		String stmt = 
			"SELECT SYNONYM_NAME, TABLE_OWNER, TABLE_NAME, DB_LINK " + 
			" FROM " + (dbaViewAccess ? "DBA" : "ALL") + 
            "_SYNONYMS " + (createSynonymsInSource ? "" : "@" + dbLink) + 
            " WHERE OWNER = ? " +
            " AND SYNONYM_NAME <> TABLE_NAME " +
            " AND SYNONYM_NAME NOT IN (SELECT M.TABLE_NAME FROM " + 
            "XA_WORK_HISTORY_TABLES" + " M) " +
            " MINUS " +
            " SELECT SYNONYM_NAME, TABLE_OWNER, TABLE_NAME, DB_LINK FROM " + (dbaViewAccess ? "DBA" : "ALL") + "_SYNONYMS WHERE OWNER = ? ";
        
		// Binds the source owner for the main query and the data access user for the MINUS branch.
		Object[] args = new Object[] {
				sourceSchemaName, dataAccessUserName};
		
		List<SynonymBean> synonymList = dataAccessJdbcTemplate.query(
				stmt, args, 
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) 
                        throws SQLException {
                        
                        SynonymBean synonymBean = new SynonymBean();
                        synonymBean.setName(rs.getString("SYNONYM_NAME"));
                        synonymBean.setTableName(rs.getString("TABLE_NAME"));
                        synonymBean.setTableOwner(rs.getString("TABLE_OWNER"));
                        synonymBean.setDbLink(rs.getString("DB_LINK"));

                        return synonymBean;
                    }
                });

        return synonymList;
        
    }

    /****************************************************************************************************************
    * This procedure creates a work table called XA_WORK_OBJECTS from the objects view. <br>
    * The table is then used to create synonyms for all database objects other than <br>
    * tables. <br>
    */
    protected List<SynonymBean> getSynonymsForOtherObjects(
        String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
        String dbLink,
        String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
        boolean createSynonymsInSource, 
        int productFamilyId,
        int dataAccessRepPlatformId,
        int jobStepId)
        throws Exception {
        
        // XA_WORK_OBJECTS is rebuilt on every call: dropped when present, then created with CREATE
        // TABLE AS SELECT from the object dictionary.
        log.debug("Creating table XA_WORK_OBJECTS");
        DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
                dataAccessRepPlatformId);
        boolean tableExists = dbUtilsDAO.doesTableExist(
            "XA_WORK_OBJECTS", dataAccessUserName, dataAccessJdbcTemplate);
        if (tableExists) {
            dbUtilsDAO.dropTable("XA_WORK_OBJECTS", dataAccessUserName, dataAccessJdbcTemplate);
        }
        
        // Create work table for objects
        String stmt = 
            "create table XA_WORK_OBJECTS (owner not null, object_type not null, object_name not null) " +
            " as " +
            "SELECT OWNER, OBJECT_TYPE, OBJECT_NAME FROM " + (dbaViewAccess ? "DBA" : "ALL") + 
            "_OBJECTS" + (createSynonymsInSource ? "" : "@" + dbLink) + 
            " WHERE OWNER " + (productFamilyId == 1 ?
                "IN ('" + sourceSchemaName + "', 'APPLSYS', 'FND')" :
                "= '" + sourceSchemaName + "'") +
            " AND OBJECT_TYPE NOT IN (" +
            "'CONSUMER GROUP'" + 
            ",'DATABASE LINK'" +
            ",'EVALUATION CONTEXT'" +
            ",'INDEX PARTITION'" +
            ",'INDEX'" +
            ",'JAVA RESOURCE'" +
            ",'JAVA SOURCE'" +
            ",'LOB PARTITION'" +
            ",'LOB'" +
            ",'PACKAGE BODY'" +
            ",'RESOURCE PLAN'" +
            ",'SYNONYM'" +
            ",'TRIGGER'" +
            ",'TYPE BODY'" +
            ")";
        // For product family 1 the objects of APPLSYS and FND are included as well as the source
        // schema's. The schema name is written into the text as a literal rather than bound. The
        // listed object types are left out of the snapshot, so no synonym is made for indexes,
        // triggers, package bodies, existing synonyms and the other listed types.
        dataAccessJdbcTemplate.execute(stmt);
        
        // Create indexes
        stmt = "create index XA_OBJECTS_I1 on XA_WORK_OBJECTS (object_name)";
        // The index on object_name supports the name lookups in the query below. analyzeTable then
        // gathers statistics on the new table through the platform's DBUtilsDAO.
        dataAccessJdbcTemplate.execute(stmt);
        
        // Analyze table
        dbUtilsDAO.analyzeTable(dataAccessJdbcTemplate, 
            dataAccessUserName, "XA_WORK_OBJECTS", "10", null); 
        
        // Query the work table
        log.debug("Building synonym list for other objects");
        // Keeps objects whose names do not start with BIN$, which Oracle uses for objects in the
        // recycle bin. It drops names the data access user already owns under any type, and names
        // of managed tables. Only the data access user is bound.
        StringBuffer stmtBuf = 
            new StringBuffer(
                "SELECT A.OBJECT_NAME, A.OWNER FROM XA_WORK_OBJECTS A");
        stmtBuf.append(" WHERE A.OBJECT_NAME NOT LIKE 'BIN$%'");
        stmtBuf.append(" AND A.OBJECT_NAME NOT IN " +
            "(SELECT OBJECT_NAME FROM " + (dbaViewAccess ? "DBA" : "ALL") + "_OBJECTS WHERE OWNER = ?)");
        stmtBuf.append(" AND A.OBJECT_NAME NOT IN (SELECT M.TABLE_NAME from " + 
            "XA_WORK_HISTORY_TABLES" + " M)");
        
        String sqlStr = stmtBuf.toString();

        Object[] args = new Object[] { dataAccessUserName };
        
        List<SynonymBean> objectList = 
            dataAccessJdbcTemplate.query(
            sqlStr, args, 
            new RowMapper() {
                // The synonym name and the target name are the same object name, and the link
                // stays null, so createSynonym appends the caller's link when the synonym is
                // created in the destination.
                public Object mapRow(ResultSet rs, int rowNum) 
                    throws SQLException {
                                        
                    SynonymBean synonymBean = new SynonymBean();
                    String objectName = rs.getString("OBJECT_NAME");
                    synonymBean.setName(objectName);
                    synonymBean.setTableName(objectName);
                    synonymBean.setTableOwner(rs.getString("OWNER")); 
                    
                    return synonymBean;
                }
            }
        );
        
        return objectList;
    }

    /**
     * Reads the managed table names in name order from the data access schema's
     * XA_WORK_HISTORY_TABLES. Callers use the list as a working copy, and
     * getCreateViewStatementsForManagedTables removes entries from it.
     */
    private List<String> getManagedTableList (JdbcTemplate dataAccessJdbcTemplate) {
		List<String> managedTableList = null;
		// 	Create temp list of managed tables
		managedTableList = dataAccessJdbcTemplate.queryForList(
		    "SELECT TABLE_NAME FROM XA_WORK_HISTORY_TABLES ORDER BY TABLE_NAME",
            String.class);
        
		return managedTableList;
    }

    /**
     * Returns a map from managed table name to its CREATE VIEW text. Because it is a HashMap,
     * createViewsFromSqlStmtList executes the statements in hash order, not name order. Only
     * managed tables that AM_META_TABLES lists for the product family version get a view. For
     * example, managed A, B and C with meta tables A, C and D yield views for A and C.
     */
    protected HashMap<String, String> getCreateViewStatementsForManagedTables(
        int jobStepId, String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
        String dbLink,
        String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
        int productFamilyId, int pfvId, 
        boolean createViewsInSource, boolean createCombinedView)
        throws Exception
    {
        log.debug("Building CREATE VIEW statements for managed tables");

		List<String> managedTableList = getManagedTableList(dataAccessJdbcTemplate);
		
		// AM_META_TABLES is read through the repository AMJdbcTemplate bean, not through the data
		// access or source connections.
		List<String> sourceTables = ((AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME)).queryForList("SELECT META_TABLE_NAME FROM AM_META_TABLES " +
				"WHERE PRODUCT_FAMILY_VERSION_ID = ?",
				new Object[] { pfvId }, String.class);
		List<String> removableTables = new ArrayList<String>();
		for (String managedTable : managedTableList) {
			if (!sourceTables.contains(managedTable)) {
				removableTables.add( managedTable);
			}
		}
		managedTableList.removeAll( removableTables);
        HashMap<String, String> createViewTextList = new HashMap<String, String>();
		// One source connection is shared by every getCreateViewStatement call to describe the
		// tables. It is closed in finally, even when a describe fails midway.
		Connection sourceConnection = null;
		try {
			// The source connection is used to describe the managed
			// tables in order to get their column list
			sourceConnection = 
					sourceJdbcTemplate.getDataSource().getConnection();
		 
			String createViewStmt = null;
			for (String managedTableName : managedTableList) {
				createViewStmt = getCreateViewStatement(jobStepId,
					sourceSchemaName, managedTableName, sourceJdbcTemplate, sourceConnection, 
                    destinationSchemaName, destinationJdbcTemplate, 
					dbLink,
                    dataAccessUserName, dataAccessJdbcTemplate,
                    productFamilyId, pfvId,
                    createViewsInSource, createCombinedView, false);
                // Table names are unique, because the unique index on XA_WORK_HISTORY_TABLES
                // allows each name once, so no entry is overwritten.
                createViewTextList.put(managedTableName, createViewStmt);
			}
			 
            return createViewTextList;
		}
		finally {
			if (sourceConnection != null && !sourceConnection.isClosed()) {
				sourceConnection.close();
			}
		}
	}
	
	/**
	 * Works in three stages. First it maps each managed table to an owning schema and inserts the
	 * pairs into XA_WORK_MANAGED_TABLES. Then it inserts, as level 1, the source views that
	 * reference those tables or their synonyms. Finally it adds views of views one level at a time
	 * until a level adds no rows. All writes go through one raw data access connection with
	 * explicit commits.
	 */
	public void storeDependentViewNames (
        String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
        String dbLink,
        String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
        int sourcePlatformId, int destinationPlatformId,
        int productFamilyId,
        boolean createViewsInSource, 
		String actualTableOwner,
        int productFamilyVersionId)
        throws Exception {

		log.debug("Building dependent view list");
        
		AMJdbcTemplate amJdbcTemplate = getAmJdbcTemplate();
		
		List<String> managedTableList = getManagedTableList(dataAccessJdbcTemplate);

		// An empty managed list means the destination schema has no tables, and the run stops here
		// before any view or synonym is built.
		if (managedTableList.size() == 0) {
			throw new Exception("Cannot create a data access schema, "
					+ "because there are no ERP tables on the target schema.");
		}

		// retrieve schema name for each table on the list
		Object[] args = new Object[managedTableList.size()];
		StringBuffer questionMarkList = new StringBuffer("");

		// &questionMarkList is a text placeholder for the bind list. The product family version id
		// is concatenated as a number.
		String sqlStr = "SELECT AMT.META_TABLE_NAME," + 
			"AMS.META_SCHEMA_NAME " +
			" FROM AM_META_TABLES AMT, AM_META_SCHEMAS AMS " +
			" WHERE AMT.META_SCHEMA_ID = AMS.META_SCHEMA_ID AND " +
			"AMT.PRODUCT_FAMILY_VERSION_ID = " + productFamilyVersionId +
                " AND AMT.META_TABLE_NAME IN ( &questionMarkList )";

		// The IN list is split into chunks of at most 1000 bind values.
        if (managedTableList.size() <= 1000) {
            // With up to 1000 names a single list is built, for example "?,?,?" for three tables,
            // and args holds the names in the same order.
            for (int i = 0; i < managedTableList.size(); i++) {
                if (!"".equals(questionMarkList.toString().trim())) {
                    questionMarkList.append(",");
                }
                questionMarkList.append("?");
                args[i] = managedTableList.get(i);
            }
            sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", questionMarkList
                    .toString());
        } else {
            // Oracle accepts at most 1000 expressions in one IN list, so longer lists are split.
            // For 2500 names the array gets 3 slots holding 1000, 1000 and 500 markers, while args
            // keeps all 2500 names in order, so bind positions follow the marker order across
            // chunks. For exactly 2000 names the third slot stays null.
            String[] larrQuestionMarks = new String[managedTableList.size() / 1000 + 1];

            for (int i = 0; i < managedTableList.size(); i++) {
                // A new chunk starts at every multiple of 1000. It is stored when its index ends
                // in 999, or at the last name.
                if (i % 1000 == 0) {
                    questionMarkList = new StringBuffer("");
                }
                if (!"".equals(questionMarkList.toString().trim())) {
                    questionMarkList.append(",");
                }
                questionMarkList.append("?");
                if ((i % 1000 == 999) || (i == managedTableList.size() - 1)) {
                    larrQuestionMarks[i / 1000] = questionMarkList.toString();
                }
                args[i] = managedTableList.get(i);
            }
            // The first chunk fills the original placeholder. Each later chunk appends "OR
            // AMT.META_TABLE_NAME IN ( &questionMarkList )" and fills it at once, so only one
            // placeholder exists at any time. Null slots, as in the 2000-name case, are skipped.
            for (int i = 0; i < larrQuestionMarks.length; i++) {
                if (i == 0) {
                    sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", larrQuestionMarks[i]);
                } else {
                    if (larrQuestionMarks[i] != null) {
                        sqlStr = sqlStr + " OR AMT.META_TABLE_NAME IN ( &questionMarkList ) ";
                        sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", larrQuestionMarks[i]);
                    }
                }
            }
        }
		// Copy of the platform id that the row mapper below captures; the dependency query later
		// in the method reuses it.
		final int sourcePlatformIdF = sourcePlatformId;

		log.debug("[storeDependentViewNames] [1] " + sqlStr);
		for (int i = 0; i < args.length; i++) {
			log.debug("Bind #" + i + ": " + args[i].toString());
		}

		// Each row is returned as "TABLE,SCHEMA". For product family 1 on a source platform other
		// than the two constants, the meta schema name is kept. Otherwise the source schema is
		// used, or actualTableOwner when it is non-empty and different. For example, source APPS
		// and actual owner GL give "GL_JE_LINES,GL".
		List<String> managedTableAndSchemaNameList = 
            amJdbcTemplate.query(sqlStr, args, 
                new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum)
					    throws SQLException {
                        
						String tableName = rs.getString("META_TABLE_NAME");
						String schemaName = rs.getString("META_SCHEMA_NAME");
						if (productFamilyId == 1
								&& sourcePlatformIdF != PLATFORM_ID_ORACLE10G 
								&& sourcePlatformIdF != PLATFORM_ID_ORACLE11G) {
							return tableName + "," + schemaName;
						} 
						else {
							if (
                                (sourceSchemaName != null
                                     && !sourceSchemaName.equals(actualTableOwner)
                                     && sourceSchemaName.length() > 0)) {
								return tableName + "," + actualTableOwner;
							}
							return tableName + "," + sourceSchemaName;
						}
					}
				});
        
        // This connection carries all inserts of this method and is closed in the outermost
        // finally.
        Connection conn =
            dataAccessJdbcTemplate.getDataSource().getConnection();
        try {
        
        PreparedStatement pstmt = null;
        pstmt = conn.prepareStatement(
            "INSERT INTO XA_WORK_MANAGED_TABLES (SCHEMA_NAME, TABLE_NAME) VALUES (?, ?)");
        try {
            for (String tableNameAndSchema : managedTableAndSchemaNameList) {
                String tableName = null, schemaName = null;
                
                // The mapper always joins the two parts with a comma, so the split finds it.
                // Everything after the first comma is the schema.
                int offset = tableNameAndSchema.indexOf(",");
                if (offset >= 0) {
                    tableName = tableNameAndSchema.substring(0, offset);
                    schemaName = tableNameAndSchema.substring(offset + 1); 
                }

                pstmt.setString(1, schemaName);
                pstmt.setString(2, tableName);
                pstmt.executeUpdate();
            }
        }
        finally {
            if (pstmt != null) pstmt.close();
        }
        // Commits the managed-table rows on this connection before the statistics run and before
        // the dependency query reads them.
        conn.commit();

        // Same platform choice as in createSeamlessAccess, used to pick the DBUtilsDAO that
        // analyzes the table.
        int dataAccessRepPlatformId = -1;
        
        if (createViewsInSource) {
        	dataAccessRepPlatformId = sourcePlatformId;
        }
        else {
        	dataAccessRepPlatformId = destinationPlatformId;
        }
        
        // Analyze table
        DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
			dataAccessRepPlatformId);
		dbUtilsDAO.analyzeTable(dataAccessJdbcTemplate, 
            dataAccessUserName, "XA_WORK_MANAGED_TABLES", "10", null); 

		// Store the first level of dependent views (views that
		// reference the managed tables or their synonyms)
        StringBuffer sb = new StringBuffer();
        // Level 1 holds distinct views of the table owner that reference a managed table directly,
        // or through a synonym in that owner's schema whose name differs from the table's. For
        // product family 1, version ids 60 and 61 accept both SYNONYM and TABLE references, and
        // the two platform constants accept synonyms only. Every other case accepts tables only.
        sb.append(
			"INSERT INTO " + dataAccessUserName + ".XA_WORK_DEPENDENT_VIEWS ");
        sb.append(
			"(OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL)");
        sb.append(
			" SELECT DISTINCT D.NAME, D.TYPE, D.OWNER, 1 " + 
			"FROM " + (dbaViewAccess ? "DBA" : "ALL") + "_DEPENDENCIES" + 
            (createViewsInSource ? "" : "@" + dbLink) + " D");
        sb.append(" WHERE D.OWNER = ? AND D.TYPE = 'VIEW'");

		if (productFamilyId == 1) {
			if (productFamilyVersionId == 60 ||	productFamilyVersionId == 61) {
				sb.append(" AND D.REFERENCED_TYPE IN ('SYNONYM','TABLE')");
			} else
			if (sourcePlatformIdF == PLATFORM_ID_ORACLE10G
					|| sourcePlatformIdF == PLATFORM_ID_ORACLE11G) {
				sb.append(" AND D.REFERENCED_TYPE = 'SYNONYM'");
			} else {
				sb.append(" AND D.REFERENCED_TYPE = 'TABLE'");
			}
		} else {
			sb.append(" AND D.REFERENCED_TYPE = 'TABLE'");
		}
		sb.append(" AND (D.REFERENCED_NAME, D.REFERENCED_OWNER) IN (");
		sb.append("  SELECT W.TABLE_NAME, W.SCHEMA_NAME FROM XA_WORK_MANAGED_TABLES W");
		sb.append("  UNION");
		sb.append("  SELECT B.SYNONYM_NAME, B.OWNER FROM XA_WORK_MANAGED_TABLES A, " + (dbaViewAccess ? "DBA" : "ALL") + "_SYNONYMS" + 
            (createViewsInSource ? "" : "@" + dbLink) + " B");
		sb.append("  WHERE B.OWNER = ?");
		sb.append("  AND A.TABLE_NAME = B.TABLE_NAME AND B.SYNONYM_NAME != B.TABLE_NAME");
		sb.append(")");
        sqlStr = sb.toString();
        
        try {
            pstmt = conn.prepareStatement(sqlStr);

			log.debug("[storeDependentViewNames] [2] " + sqlStr);
			
			// Both placeholders get the same owner: D.OWNER for the views and B.OWNER for the
			// synonyms. actualTableOwner replaces the source schema when it is non-empty and
			// differs from it.
			if (!sourceSchemaName.equals(actualTableOwner)
					&& actualTableOwner != null && actualTableOwner.length() > 0) {
				log.info("Setting source schema to actualTableOwner " + actualTableOwner);
				pstmt.setString(1, actualTableOwner);
				log.debug("[storeDependentViewNames] [2] Bind value: " + actualTableOwner);
				pstmt.setString(2, actualTableOwner);
			} else {
				pstmt.setString(1, sourceSchemaName);
				log.debug("[storeDependentViewNames] [2] Bind value: " + sourceSchemaName);
				pstmt.setString(2, sourceSchemaName);
			}
            int count = pstmt.executeUpdate();
            conn.commit();
			log.debug("[storeDependentViewNames] [2] " + count + " row(s) inserted");
        }
        finally {
            if (pstmt != null) pstmt.close();
        }
        
		// Views of views: store each next level until no more rows are found
		int initialLevel = 1;
		// DEPENDENCE_LEVEL_PARAM is a text placeholder replaced on each pass by the new level
		// number. The binds are the owner and the level being expanded. Only views that reference
		// views of the same owner are followed.
		sqlStr =
			"INSERT INTO " + dataAccessUserName + ".XA_WORK_DEPENDENT_VIEWS " +
			"(OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL) " +
			" SELECT NAME, TYPE, OWNER , DEPENDENCE_LEVEL_PARAM " +
			" FROM " + (dbaViewAccess ? "DBA" : "ALL") + "_DEPENDENCIES" + (createViewsInSource ? "" : "@" + dbLink) + " " +
			"WHERE OWNER = ? AND TYPE = 'VIEW' " +
			" AND REFERENCED_OWNER = OWNER AND REFERENCED_TYPE = 'VIEW' " +
			" AND REFERENCED_NAME IN ("+
			" SELECT ATT1.OBJECT_NAME FROM " +
			dataAccessUserName + ".XA_WORK_DEPENDENT_VIEWS ATT1 " +
			" WHERE ATT1.DEPENDENCE_LEVEL = ? AND ATT1.OBJECT_TYPE = 'VIEW')";

        args = new Object[2];
		if (!sourceSchemaName.equals(actualTableOwner)
				&& actualTableOwner != null && actualTableOwner.length() > 0) {
			args[0] = actualTableOwner;
		} else {
			args[0] = sourceSchemaName;
		}

		// On each pass, views that reference views of the current level are stored at the next
		// level. Starting from level 1, the first pass inserts level 2; the loop stops after the
		// first pass that inserts zero rows and commits after every pass.
		while (true) {
			String sqlStmt = sqlStr.replace("DEPENDENCE_LEVEL_PARAM",
					Integer.toString(initialLevel + 1));
			args[1] = initialLevel;
            int rowCount = 0;
            
            // Execute Populate XA_WORK_DEPENDENT_VIEWS insert statement
			try {
				log.debug("[storeDependentViewNames] [3] " + sqlStmt 
                  + "\n" + "Bind values: " + args[0] + ", " + args[1]);
                // A new statement is prepared on every pass because the level number is part of
                // the SQL text. It is closed in finally before the next pass.
                pstmt = conn.prepareStatement(sqlStmt);
                // Set values for the bind parameters
                pstmt.setString(1, (String)args[0]);
                pstmt.setInt(2, ((Integer)args[1]).intValue());
                rowCount = pstmt.executeUpdate();
                log.debug("[storeDependentViewNames] [3] " + rowCount + " row(s) inserted");
                conn.commit();
            }
            finally {
                if (pstmt != null) pstmt.close();
            }
            if (rowCount == 0) break;
            initialLevel++;
		}
        }
        finally {
            conn.close();
        }
	}

	/**
	 * Recreates each stored dependent view in the data access schema: it reads the view's text and
	 * columns from the source dictionary, then rewrites ROWID columns or adds a ROW_ID column when
	 * combined views are requested. EXPLAIN PLAN probes test each rewrite without running it.
	 * Per-view failures are gathered into one WarningException. Unreadable view texts or an
	 * unusable plan table raise FatalException.
	 */
	public void createDependentViews(
        String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
        String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
        String dbLink,
		String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, 
        int sourcePlatformId, int destinationPlatformId,
        boolean createViewsInSource, 
		int jobStepId,
        boolean createCombinedViews,
        int productFamilyId,
        String actualTableOwner)
        throws Exception 
    {
        // select the name of the view from the dependent views table
		String depenendViewsStmt = "SELECT OBJECT_NAME FROM " + dataAccessUserName + ".XA_WORK_DEPENDENT_VIEWS"
				+ " ORDER BY DEPENDENCE_LEVEL";
		
		// Ordered by dependence level, so views of lower levels are created first. viewTextList is
		// filled in the same order, and j pairs each text with its name.
		List<String> dependentViews = dataAccessJdbcTemplate.queryForList(depenendViewsStmt, new Object[]{}, String.class);
       
        // Create a list of the all of the view text of all of the dependent views.
        boolean sourceUserHasDbaViewsAccess = dbaViewAccess;
        // The text is read through the source template, from DBA_VIEWS or ALL_VIEWS according to
        // the static flag. The owner is chosen the same way as in storeDependentViewNames.
        String getViewTextStmt =
                "SELECT TEXT FROM " + 
                    (sourceUserHasDbaViewsAccess ? "DBA_VIEWS" : "ALL_VIEWS") +
                    " WHERE VIEW_NAME = ? AND OWNER = ?";
        
        Object[] args = new Object[2];
		if (!sourceSchemaName.equals(actualTableOwner)
				&& actualTableOwner != null && actualTableOwner.length() > 0) {
			log.info("Setting source schema to actualTableOwner " + actualTableOwner);
			args[1] = actualTableOwner;
		} else {
			args[1] = sourceSchemaName;
		}

        // Put the view text of each dependent view into the list of Strings.
        List<String> viewTextList = new ArrayList<String>();
        try {
	        for (String dependentView : dependentViews) {
				args[0] = dependentView;

				// TEXT is a LONG column, so it is read as a character stream in 1024-character
				// chunks. queryForObject fails when the view has no row, and that failure becomes
				// a FatalException below.
				String viewText =
					(String)
						sourceJdbcTemplate.queryForObject(getViewTextStmt, args,
								new RowMapper() {
									public Object mapRow(ResultSet rs, int rowNum)
										throws SQLException {
										Reader reader = rs.getCharacterStream(1);
										BufferedReader input = new BufferedReader(reader);
										char[] charBytes = new char[1024];
										int count;
										StringBuffer buffer =
													new StringBuffer();
										try {
											while ((count = input.read(charBytes)) != -1) {
												buffer.append(charBytes, 0, count);
											}
											input.close();
										} catch (IOException ioe) {
											// The IOException is wrapped because mapRow may only
											// throw SQLException. It ends up as the FatalException
											// below.
											SQLException sqle =	new SQLException(ioe
																	.getMessage());
											throw sqle;
										}
										return buffer.toString();
									}
								});
										viewTextList.add(viewText);
	        }
        }
        catch (Exception e) {
            // One unreadable view aborts the whole phase, and the caller rethrows FatalException,
            // ending the run.
            throw new FatalException(e.getMessage());
        }
        List<Exception> exceptions = new ArrayList<Exception>();
		int j = 0;
        int planTableExists = 0;
        try {
            // createPlanTable returns 1 when VALLAZA_PLAN_TABLE already existed and 0 when it
            // created the table. Only a table created by this call is dropped at the end.
            planTableExists = createPlanTable(dataAccessJdbcTemplate, dataAccessUserName,  
                createViewsInSource ? sourcePlatformId : destinationPlatformId);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new FatalException("Error creating PLAN_TABLE. Details: " + 
                e.getMessage());
        }
		boolean explainPlanDone = false;
		// One dedicated connection runs all EXPLAIN PLAN probes in the loop and is closed in
		// finally.
		Connection explainConnection = dataAccessJdbcTemplate.getDataSource().getConnection();
		try {
		
        // Iterate through the views. Replace the table and function references.
        for (String viewText : viewTextList) {
			// Takes the name that belongs to this text, by position.
			String dependentView = dependentViews.get(j);
            log.debug("Creating dependent view " + dependentView);
			// optional parameter
            String dropSynonymSql = "";
            // synonymExists returns true for every input, so the DROP SYNONYM text is always
            // prepared. dropSynonymAndCreateView ignores its failure when no synonym exists.
            if (synonymExists(dataAccessJdbcTemplate,
                dataAccessUserName, dependentView)) {

                try {
                    dropSynonymSql = "DROP SYNONYM " + dataAccessUserName + "." + "\"" + dependentView + "\"";
                }
                catch (Exception e) {
                    log.debug("Error dropping synonym", e);
                }
            }
			// FORCE creates the view even when referenced objects are missing or invalid.
			// tempCreateViewText keeps the header up to and including "(" so ROW_ID can later be
			// inserted as the first column.
			StringBuffer createViewText = 
				new StringBuffer("CREATE OR REPLACE FORCE VIEW " + dataAccessUserName + ".\"" + dependentView +
					"\"(");
            String tempCreateViewText = createViewText.toString();
			
            String getColumnsStmt =
                "SELECT COLUMN_NAME FROM " + 
				(sourceUserHasDbaViewsAccess ? "DBA_TAB_COLUMNS" : "ALL_TAB_COLUMNS") +
                " WHERE TABLE_NAME = ? AND OWNER = ? ORDER BY COLUMN_ID";
            
            args = new Object[2];
			args[0] = dependentView;
            if (!sourceSchemaName.equals(actualTableOwner)
                    && actualTableOwner != null && actualTableOwner.length() > 0) {
            	args[1] = actualTableOwner;
            } 
        	else {
            	args[1] = sourceSchemaName;
            }
            // The source view's columns are listed in column order, each quoted. The last comma is
            // cut off. For example, columns A and B give ("A","B") AS.
            List<String> viewColumnList =
                sourceJdbcTemplate.queryForList(getColumnsStmt, args, String.class);
		    for (String columnName : viewColumnList) {
				createViewText.append("\"" + columnName + "\",");
			}
			createViewText =
				new StringBuffer(createViewText.substring(0, createViewText.length() - 1));
			createViewText.append(") AS ");

            // Find the columns of the view that hold ROWID values
            String getRowidsStmt = 
                "SELECT COLUMN_ID FROM ( " + 
                "SELECT COLUMN_NAME, DATA_TYPE, COLUMN_ID FROM " + 
					(sourceUserHasDbaViewsAccess ? "DBA_TAB_COLUMNS" : "ALL_TAB_COLUMNS") +
                " WHERE TABLE_NAME = ? AND OWNER = ?) " +
                " WHERE COLUMN_NAME LIKE '%_ROWID' OR DATA_TYPE = 'ROWID'";
            
            // Column positions of the view's columns whose name matches the LIKE pattern or whose
            // type is ROWID.
            List<Integer> lstColumnOrders =
                sourceJdbcTemplate.queryForList(getRowidsStmt, args, Integer.class);
                
            // For now, we deal with the first column found with ROWID
            int columnOrder = -1;
            // -1 means the view has no such column and is handled by the plain branch below.
            if (lstColumnOrders.size() > 0) {
                columnOrder = lstColumnOrders.get(0);
            }
            

            // For product family 1 the listed views are forced into the plain branch, even when
            // they have a ROWID column.
            if (productFamilyId == 1) {
                // ROWID columns of these views are left unchanged
                String[] doNotChangeRowIds =
                        new String[] { "SSP_SAP_ENTRIES_V", "SSP_SMP_ENTRIES_V", "SSP_SPPA_ENTRIES_V",
                                "SSP_SSP_ENTRIES_V", "SO_MTL_DEMAND_INT_DELIVERY", "SO_MTL_DEMAND_INT_LINE_ID" };
                for (String doNotChangeRowId : doNotChangeRowIds) {
                    if (dependentView.equalsIgnoreCase(doNotChangeRowId)) {
                        columnOrder = -1;
                        break;
                    }
                }
            }
            
            // The combined-view rewrite splits the text into SELECT parts and connectors. Within
            // each SELECT it replaces every ROWID column found above with an
            // AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE call aliased ROW_ID. Each rewrite works on
            // the result of the previous one.
            if ((columnOrder != -1) && (createCombinedViews)) {
                // Parse the view text into its select statements
                List<String> selectStmts = getSelectStmtsFromViewText(viewText);                
                
                String completeSelectStmt = "";
                
                // The list alternates SELECT text and connector and ends with a SELECT. For
                // example, "SELECT A FROM T UNION ALL SELECT B FROM U" gives three entries with
                // "UNION ALL" in the middle.
                for (int i = 0; i < selectStmts.size(); i++) {
                    // Even indexes hold the SELECT statements, odd indexes
                    // the connectors (UNION, UNION ALL, MINUS).
                    if ((i % 2 == 0)) {
                        String selectStmt = "";
                        
                        for (int rowIdCount = 0; rowIdCount < lstColumnOrders.size(); rowIdCount++) {
                            columnOrder = lstColumnOrders.get(rowIdCount);
	                        
	                        // The first ROWID column is rewritten in the original SELECT text.
	                        // Each later one is rewritten in the statement produced for the
	                        // previous column.
	                        if (rowIdCount == 0) {
	                        	selectStmt = selectStmts.get(i);
	                        }
	                        else {
	                        	selectStmt = completeSelectStmt;
	                        }
	                        
	                        selectStmt = fixViewStatement(productFamilyId, dependentView, selectStmt);
                            // Returns the character index where the column at that position
                            // starts, counting commas outside brackets. In "SELECT A, B, C FROM
                            // T", column 2 starts at index 9, the space after the first comma.
                            int rowIdColumnIndex =
                                getLocationOfColumnInSelectStmt(selectStmt, columnOrder);
                            
                            int bracketCount = 0;
                            int hintCount = 0;
                            
                            StringBuffer rowIdColumnBuffer = new StringBuffer();
                            
                            // Copies characters from the column start until a comma or a " FROM "
                            // keyword that is outside brackets and hints. Commas inside function
                            // calls or hints therefore stay part of the column. For example, "
                            // ROWIDTOCHAR(T.ROWID) ROW_ID, X" yields " ROWIDTOCHAR(T.ROWID)
                            // ROW_ID".
                            for (int k = rowIdColumnIndex; k < selectStmt.length(); k++) {
                                char ch = selectStmt.charAt(k);
                                
                                if (((ch == ',') && (bracketCount == 0) && (hintCount == 0)) ||
                                    ((ch == 'F') && (bracketCount == 0) && (hintCount == 0) &&
                                     (selectStmt.indexOf(" FROM ", k - 1) == (k - 1)))){ 
                                    break;
                                }
                                else
                                if (ch == '(') {
                                    bracketCount++;
                                }
                                else
                                if (ch == ')') {
                                    bracketCount--;
                                }
                                else
                                if ((ch == '*' && selectStmt.charAt(k-1) == '/')) {
                                    hintCount++;
                                }
                                else
                                if (ch == '*' && ((selectStmt.length() > k + 1) && selectStmt.charAt(k+1) == '/')) {
                                    hintCount--;
                                }
                                
                                rowIdColumnBuffer.append(ch);
                            }
                            
                            String rowIdStr = rowIdColumnBuffer.toString().trim();
                            String theRowIdString = null;
                            String theNewRowIdString = null;
                            
                            // If there is a hint present, strip it out.
                            if (rowIdStr.contains("/*") && rowIdStr.contains("*/")) {
                                rowIdStr = rowIdStr.substring(rowIdStr.indexOf("*/") + 2);
                            }
                            
                            // The first whitespace-separated token that mentions ROWID or NULL is
                            // the expression to rewrite. Later, all other occurrences of it in the
                            // SELECT are replaced too.
                            StringTokenizer rowIdTokens = new StringTokenizer(rowIdStr);
                            
                            while (rowIdTokens.hasMoreTokens()) {
                            	String tempToken = rowIdTokens.nextToken();
                            	
                            	if (tempToken.contains("ROWID") || tempToken.contains("NULL")) {
                            		if (theRowIdString == null) {
                            			theRowIdString = tempToken;
                            			
                            		    break;
                            		}
                            	}
                            }
                            
                            // Uses the same protect, replace and restore sequence as below. For
                            // example, "ROWIDTOCHAR(T.ROWID)" becomes "RIDTOCHAR(T.ROWID)", then
                            // "RIDTOCHAR(T.ROW_ID)", and finally "ROWIDTOCHAR(T.ROW_ID)".
                            if (theRowIdString != null) {
	                            String temp = theRowIdString.toString();

	                            temp = temp.replaceAll("CHARTOROWID", "CHARTORID");
	                            temp = temp.replaceAll("ROWIDTOCHAR", "RIDTOCHAR");
	                            temp = temp.replaceAll("ROWID", "ROW_ID");
	                            temp = temp.replaceAll("CHARTORID", "CHARTOROWID");
	                            temp = temp.replaceAll("RIDTOCHAR", "ROWIDTOCHAR");
	                            
	                            theNewRowIdString = temp;
                            }
                            
                            /**
                             * Here we are replacing ROWID with ROW_ID. But ROWID is part
                             * of functions like CHARTOROWID and ROWIDTOCHAR, which would
                             * be changed as well. So these are first replaced with
                             * CHARTORID and RIDTOCHAR and afterwards restored to
                             * CHARTOROWID and ROWIDTOCHAR.
                             */
                            rowIdStr = rowIdStr.replaceAll("CHARTOROWID", "CHARTORID");
                            rowIdStr = rowIdStr.replaceAll("ROWIDTOCHAR", "RIDTOCHAR");
                            rowIdStr =  rowIdStr.replaceAll("ROWID", "ROW_ID");
                            rowIdStr = rowIdStr.replaceAll("CHARTORID", "CHARTOROWID");
                            rowIdStr = rowIdStr.replaceAll("RIDTOCHAR", "ROWIDTOCHAR");
                            // Takes the first space-separated token that mentions ROW_ID, ROWID or
                            // NULL; when none does, it ends with the last token. For example,
                            // "ROWIDTOCHAR(T.ROW_ID) ROW_ID" yields "ROWIDTOCHAR(T.ROW_ID)".
                            StringTokenizer rowIdStrTokenizer = new StringTokenizer(rowIdStr, " ");

                            String finalRowIdStr="";
                            
                            while(rowIdStrTokenizer.hasMoreTokens()){
                                finalRowIdStr = rowIdStrTokenizer.nextToken();
                                
                                if (finalRowIdStr.indexOf("ROW_ID") != -1 
                                    ||
                                    finalRowIdStr.indexOf("ROWID") != -1
                                    ||
                                    finalRowIdStr.indexOf("NULL") != -1
                                    ) {
                                    
                                    // Stop at the first token that refers to the row id
                                    break;
                                }
                            }
                            
                            // Any text from " FROM" onward in the scanned column is kept and
                            // emitted again after the new column expression, so it is not lost in
                            // the splice.
                            int fromIndex    = rowIdStr.indexOf(" FROM");
                            String fromClause = "";
                            if ( fromIndex != -1 ) {
                                fromClause  = rowIdStr.substring(fromIndex)+ " ";
                               }
                            
                            // The fallback form points back at ROWID and is used when the explain
                            // probe rejects ROW_ID.
                            String revertFinalRowIdStr = finalRowIdStr.replaceAll("ROW_ID", "ROWID");
                            
                            //Prepare the final rowIdString
                            if( finalRowIdStr.toUpperCase().contains("DISTINCT") ){
                                finalRowIdStr = StringUtil.replaceAllIgnoreCase(
                                        finalRowIdStr, "DISTINCT", "");
                               finalRowIdStr=" DISTINCT(AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE("+
                                            finalRowIdStr +
                                            ")) ROW_ID ";
                               
                                revertFinalRowIdStr = StringUtil.replaceAllIgnoreCase(
                                    revertFinalRowIdStr, "DISTINCT", "");
                               revertFinalRowIdStr=" DISTINCT(AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE( "+
                                       revertFinalRowIdStr +
                                       ")) ROW_ID ";
                               
                            }else{
                               // Without DISTINCT the token is simply wrapped. For example,
                               // "ROWIDTOCHAR(T.ROW_ID)" becomes "
                               // AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE(ROWIDTOCHAR(T.ROW_ID))
                               // ROW_ID ". The package is not schema-qualified, so it resolves in
                               // the schema that owns the view.
                               finalRowIdStr=" AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE("+
                                       finalRowIdStr +
                                       ") ROW_ID ";
                               
                               revertFinalRowIdStr=" AA_DATA_ACCESS_UTIL_PKG.GET_ROW_ID_VALUE("+
                                       revertFinalRowIdStr +
                                       ") ROW_ID ";
                            }
                            
                            //Replace only the desired rowidtochar clause with all the AA... stuff
                            completeSelectStmt = selectStmt.substring(0, rowIdColumnIndex) + finalRowIdStr + 
                                                 fromClause +       
                                                (selectStmt.substring(
                                                  rowIdColumnIndex + rowIdColumnBuffer.length(),
                                                  selectStmt.length()));
                        
                            // Other occurrences of the original token, for example in WHERE or
                            // GROUP BY, get the ROW_ID form too.
                            if (theRowIdString != null && theNewRowIdString != null) {
	                         	
	                            // Now replace the select statement in this column
	                            completeSelectStmt = StringUtil.replaceAll(completeSelectStmt, 
	                            theRowIdString, theNewRowIdString);
	                        }
                        
                            // Now we try to explain this statement. If it fails
                            // with an error on ROW_ID, then we reverse what we just did.
                            boolean revert = false;

							// EXPLAIN PLAN resolves names without running the statement. Only an
							// "invalid identifier" error that mentions ROW_ID triggers a revert.
							// Any other error is ignored and the rewrite is kept.
							try {
								String completeSelectStmtTemp =  completeSelectStmt;

								explainPlanDone = true;
								explainStatement(explainConnection, completeSelectStmtTemp);
							} catch (Exception e) {
                                // If the error message contains the reference to
                                // the ROW_ID literal, then revert the statement
                                // to use the rowidtochar function.
                                String rowIdMsg = e.getMessage();
                                
                                if ((rowIdMsg != null) && (rowIdMsg.contains("ROW_ID") && (rowIdMsg.contains("invalid identifier")))) {
                                    revert = true;
                                }
                            }
                            
                            // On revert, the new column becomes the package call around ROWID, and
                            // the original token is restored wherever it was replaced.
                            if (revert) {
                            	completeSelectStmt = StringUtil.replaceAll(completeSelectStmt, finalRowIdStr, revertFinalRowIdStr);
                                
                            	if (theRowIdString != null && theNewRowIdString != null) {
                                    completeSelectStmt = StringUtil.replaceAll(completeSelectStmt, 
                                            theNewRowIdString, theRowIdString);
                                }
                            }
                            
                        }// rowIdCount
                        
                    }
                    else {
                        // Connectors are appended with a space on each side so they do not merge
                        // with the SELECT texts around them.
                        completeSelectStmt = " " + selectStmts.get(i) + " ";
                    }
                    
                    createViewText.append(completeSelectStmt);
                }
                
                // A failed CREATE is logged as a warning and collected, and the loop goes on with
                // the next view.
                try {
                    dropSynonymAndCreateView(jobStepId, dataAccessJdbcTemplate, dropSynonymSql,
                        createViewText.toString());
                }
    
                catch (Exception e) {
                    logWarningToDB(jobStepId, e.getMessage());
                    exceptions.add(e);
                }
            }
            else {
                // Plain branch: the view text is used almost unchanged. For product family 1 with
                // combined views, a ROW_ID column is prepended when the view reads a single object
                // that exposes ROW_ID.
                boolean addRowId = false;
                
                viewText = fixViewStatement(productFamilyId, dependentView, viewText);
                
                // Only views with a single SELECT statement get a ROW_ID column.
                // With DISTINCT the ROW_ID is added after the DISTINCT keyword,
                // and a GROUP BY clause also gets the ROW_ID column.
                if ((productFamilyId == 1) &&
                    (createCombinedViews)) {
                    
                    // Only views made of one SELECT, with no UNION or MINUS, are candidates.
                    List<String> selectStmts = getSelectStmtsFromViewText(viewText);

                    if (selectStmts.size() == 1) {
                       String selectStatement = selectStmts.get(0);
                       StringTokenizer tokens = new StringTokenizer(selectStatement);
                       int fromCount = 0, whereCount = 0;
                       
                       // Counts whitespace-separated FROM and WHERE words, case-insensitively,
                       // across the whole SELECT, subqueries included.
                       while (tokens.hasMoreTokens()) {
                           String text = tokens.nextToken();
                           
                           if ("FROM".equalsIgnoreCase(text)) {
                               fromCount++;
                           }
                           
                           if ("WHERE".equalsIgnoreCase(text)) {
                               whereCount++;
                           }
                       }
                        
                       boolean canAddRowId = false;
                       
                       // If there is only one FROM clause in the SELECT statement
                       // and the FROM clause does not contain a comma, we assume 
                       // that a ROW_ID column can be added. This is an heuristic.
                       // Inline views (more than one FROM) get no ROW_ID.
                       if (fromCount == 1) {
                          canAddRowId = true;
                       }
                       // HXT_TIMECARDS becomes a candidate even when its text has more than one
                       // FROM.
                       String[] ADD_ROWID_OBJECTS = new String[] {
                          "HXT_TIMECARDS"
                       };
                       
                       for (String addRowIdObject : ADD_ROWID_OBJECTS) {
                          if (addRowIdObject.equalsIgnoreCase(dependentView)) {
                              canAddRowId = true;
                          }
                       }
                       
                       if (canAddRowId) {
                           // The text between " FROM " and " WHERE ", or the end of the text, must
                           // contain no comma, which means a single object. For example, " FROM
                           // APPS.PO_HEADERS_ALL PH WHERE ..." gives "APPS.PO_HEADERS_ALL PH",
                           // which is cut to its first word and then past the dot, leaving
                           // PO_HEADERS_ALL.
                           int substringEnd = selectStatement.length();
                           // The FROM keyword is always preceded by a space,
                           // which is included in the start position.
                           int substringStart = selectStatement.toUpperCase().indexOf(" FROM ");
                           if (whereCount > 0) {
                               substringEnd = selectStatement.toUpperCase().indexOf(" WHERE ");
                            }

                           if (selectStatement.substring(substringStart, substringEnd)
                                   .indexOf(",") == -1 ) {
                               String objectName =
                                   selectStatement.substring(substringStart + " FROM ".length(),
                                                             substringEnd);
                               objectName = objectName.trim();
                               
                               // Get the object name.
                               if (objectName.contains(" ")) {
                                   objectName =
                                           objectName.substring(0, objectName.indexOf(" "));
                               }
                               if (objectName.contains(".")) {
                                   objectName =
                                           objectName.substring(objectName.indexOf(".") + 1);
                               }
                               
                               // The probe succeeds only when the object visible to the data
                               // access schema has a ROW_ID column, such as a managed-table view
                               // built with ROW_ID. A failed probe leaves addRowId false without
                               // any message.
                               String rowIdSql = "SELECT ROW_ID FROM " + objectName + " WHERE 1=2";
                               
                               try {
                                   explainPlanDone = true;
                                   explainStatement(explainConnection, rowIdSql);                          
                                   addRowId = true;
                                   
                                   // If the select includes a UNIQUE keyword, we can't
                                   // add the ROW_ID function.
                                   if (selectStatement.toUpperCase().contains("UNIQUE(")) {
                                       addRowId = false;
                                   }
                               }
                               catch (Exception e) {
                               }
                           }
                       }
                    }
                }
                
                if (addRowId) {
                    
                    // ROW_ID becomes the first column of the header. With DISTINCT, "SELECT
                    // DISTINCT A FROM T" first loses its DISTINCT and then becomes "SELECT
                    // DISTINCT ROW_ID, A FROM T". A GROUP BY clause gets ROW_ID as its first
                    // grouping expression so the added column is allowed.
                    createViewText = 
                        new StringBuffer(StringUtil.replaceAll(createViewText.toString(), 
                            tempCreateViewText, tempCreateViewText + "ROW_ID,"));
                    
                    if (viewText.toUpperCase().contains("DISTINCT")) {
                        viewText = StringUtil.replaceFirstIgnoreCase(viewText, " DISTINCT", " ");
                        viewText = StringUtil.replaceFirstIgnoreCase(viewText, 
                            "SELECT ", "SELECT DISTINCT ROW_ID,");
                    }
                    else {
                        viewText = SQLTextUtil.replaceFirstIgnoreCase(viewText, 
                            "SELECT", "SELECT ROW_ID,");
                    }
                    
                    if (viewText.toUpperCase().contains("GROUP BY")) {
                        viewText = StringUtil.replaceFirstIgnoreCase(viewText, 
                            "GROUP BY", "GROUP BY ROW_ID,");
                    }
                }
                
                // Joins the header, which ends in "AS ", with the possibly rewritten view text.
                String createViewStmt = createViewText + viewText;
                
               try
               {
                  dropSynonymAndCreateView(jobStepId, dataAccessJdbcTemplate, dropSynonymSql, createViewStmt);
               }
               catch (Exception e)
               {
                  logWarningToDB(jobStepId, e.getMessage());
                  exceptions.add(e);
               }               
               // Rows that the probes left in VALLAZA_PLAN_TABLE are cleared after each view
               // of this branch.
               if (explainPlanDone) {
                  dataAccessJdbcTemplate.execute("TRUNCATE TABLE VALLAZA_PLAN_TABLE");
               }
         }
			// The index advances after every view, even a failed one, so names and texts stay
			// paired.
			j++;
		}
		} finally {
			explainConnection.close();
		}
		
        // The plan table is dropped only when createPlanTable created it for this call. A table
        // that existed before is kept.
        if (planTableExists == 0) {
            dropPlanTable(dataAccessJdbcTemplate, 
                dataAccessUserName,
    			createViewsInSource ? sourcePlatformId : destinationPlatformId);
        }
        // Without failures the method returns normally. Otherwise all messages and stack traces
        // are merged into one WarningException, which the caller counts as a warning.
        if (exceptions.size() == 0) {
		} else {
			StringBuffer cause = new StringBuffer("");
			List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
            for (Exception e : exceptions) {
                e.printStackTrace();
                if (!"".equals(cause.toString().trim())) {
                    cause.append("\n");
                }
                cause.append(e.getMessage());
                stackTrace.addAll(Arrays.asList(e.getStackTrace()));
            }

			Exception e = new WarningException(cause.toString());
			StackTraceElement[] stackTraceArray = new StackTraceElement[stackTrace.size()];
			for (int i = 0; i < stackTrace.size(); i++) {
				stackTraceArray[i] = stackTrace.get(i);
			}
			e.setStackTrace(stackTraceArray);
            throw e;
		}
	}
	
    /**
	 * Fixes known problems in the text of specific Oracle E-Business Suite
	 * views: in CZ_PROPERTY_PICKER_V, CZ_INTL_TEXTS is replaced with
	 * CZ_LOCALIZED_TEXTS_VL.
	 * @param productFamilyId
	 * @param dependentView
	 * @param selectStmt
	 */

	private String fixViewStatement(int productFamilyId, String dependentView,
			String selectStmt) {
		if ((productFamilyId == 1)
				&& ("CZ_PROPERTY_PICKER_V".equalsIgnoreCase(dependentView))) {
			selectStmt = StringUtil.replaceAll(selectStmt, "CZ_INTL_TEXTS", "CZ_LOCALIZED_TEXTS_VL");
		}
		
		return selectStmt;
	}

    /**
     * Errors from the drop are ignored, both the swallowed SQL errors and anything else, so the
     * CREATE is always attempted. A failed CREATE propagates as a Spring DataAccessException.
     */
    private void dropSynonymAndCreateView(int jobStepId, JdbcTemplate dataAccessJdbcTemplate,
                                          String dropSynonymSql, String createViewText) {
        if (dropSynonymSql.length() > 0) {
            try {
                dropSynonym(dataAccessJdbcTemplate, dropSynonymSql);
            }
            catch (Exception e) {
            }        
        }

        dataAccessJdbcTemplate.execute(createViewText);
    }

    /**
     * Upper-cases the text, turns newlines and tabs into spaces, and splits it at UNION and MINUS
     * keywords that follow each SELECT's top-level FROM, outside brackets. The result alternates
     * SELECT and connector and always ends with a SELECT. A view with no connector gives a
     * one-element list.
     */
    private List<String> getSelectStmtsFromViewText(String viewText) throws Exception{

        int startPosition = 0;
                
        String sqlStr = viewText.toUpperCase().trim().replace('\n', ' ');
        sqlStr = sqlStr.replace('\t', ' ');

        // Get the position of the FROM keyword
        int fromStrIndex = getFromIndexPosition(sqlStr, startPosition);
        List<String> sqlList = new ArrayList<String>();
        
        // Get the position of the end of the FROM statement
        int endOfFromStatement = getEndOfFromStatement(sqlStr, fromStrIndex + 5);
        String selectStmt, connectorString = "";
        
//MAIN                
while (true)
{

    // Reaching the last index means no connector follows, and the remaining text is taken as the
    // final SELECT after the loop.
    if (endOfFromStatement == sqlStr.length() - 1)
    {
        break;
    }

    selectStmt = sqlStr.substring(startPosition, endOfFromStatement + 1).trim();                                                
                                                
    // The five characters after the SELECT statement hold the connector
    // (UNION, MINUS).
    connectorString = sqlStr.substring(endOfFromStatement + 1, endOfFromStatement + 6);    
    
    // A leading "ALL" left on a SELECT part is cut off, so it is not kept as part of the
    // statement.
    if (selectStmt.indexOf("ALL ") == 0) {
        selectStmt = selectStmt.substring(3, selectStmt.length());
    }
    
    // If the next minus, union keyword is followed by ALL, we add the ALL keyword
    // to the connectorString
    String tempStr = sqlStr.substring(endOfFromStatement + 6, sqlStr.length()).trim();    
    if (tempStr.indexOf("ALL ") == 0) {
        connectorString = connectorString + " ALL";
        startPosition = endOfFromStatement + 6 + 5;
    }
    else
        startPosition = endOfFromStatement + 6;
    
    // We have an even index for the SELECT statement and an ODD
    // index for the connector string (like UNION, MINUS)
    sqlList.add(selectStmt);
    sqlList.add(connectorString);
    
    // This time the position will be from the starting point to the next FROM
    // clause
    fromStrIndex = getFromIndexPosition(sqlStr, startPosition);
    
    // If no FROM is present in the String Indicating that it is already 
    // reached end Of the String
    if (fromStrIndex == -1){
        endOfFromStatement = sqlStr.length() - 1;
        break;
    }    

    endOfFromStatement = getEndOfFromStatement(sqlStr, fromStrIndex + 5);

} // MAIN

// Take out the last select statement in the String
selectStmt = sqlStr.substring(startPosition, endOfFromStatement+1).trim();    
if(selectStmt.indexOf("ALL ") == 0) {
    selectStmt = selectStmt.substring(3, selectStmt.length());
}

sqlList.add(selectStmt);

return sqlList;
        
    }

    /**
     * The scan starts at the space after the first "SELECT ". It counts commas outside brackets
     * until the required column is reached. Column 1 starts at that space. A position beyond the
     * last column returns 0.
     */
    private int getLocationOfColumnInSelectStmt(String selectStmt, int requiredColumn)
    {
        String stmt = selectStmt;
        int bracketCount = 0, columnLocation = 0;
        int count = 0;

        for (int i = selectStmt.indexOf("SELECT ") + 6; i < stmt.length(); i++)
    {
            char ch = stmt.charAt(i);
            
            if (count == (requiredColumn - 1)) {
                columnLocation = i;
                break;                                    
            }
            else 
            if ((ch == ',') && (bracketCount == 0)) {
                count++;
                }
            else
            if (ch == '(') {
                    bracketCount++;
                    }
            else
            if (ch == ')') {
                        bracketCount--;
                }                                
    }
    
    return columnLocation;
    }

    /**
     * Java evaluates && before ||, so the condition is either a 'U' that starts " UNION " or an
     * 'M' that starts " MINUS ", in both cases outside brackets. The returned index is the
     * keyword's leading space. Connectors inside subqueries are skipped because of the bracket
     * count.
     */
    private int getEndOfFromStatement(String sqlStr, int startPosition)
    {
        int bracketCount = 0;
        int requiredPosition = -1;
        
        for (int i = startPosition; i < sqlStr.length(); i++)
        {
            char ch = sqlStr.charAt(i);
            
            if (ch == 'U'
                &&
                (bracketCount == 0)
                &&
                (sqlStr.indexOf(" UNION ", i - 1) == (i - 1))
                ||
                (ch == 'M')
                &&
                (bracketCount == 0)
                &&
                (sqlStr.indexOf(" MINUS ", i - 1) == (i - 1))) {
                    
                requiredPosition = i - 1;                                    
                break;
            }
            else
            if (ch == '(') {                                        
                bracketCount++;
            }
            else
            if (ch == ')') {                                        
                bracketCount--;
            }    
        }
        
        // Taking care of the case where no UNION or MINUS is found.
        if (requiredPosition == -1) {
            requiredPosition = sqlStr.length() - 1;
        }
        
        return requiredPosition;
    }

    /**
     * Finds the first "SELECT " at or after the start, then the first " FROM " after it outside
     * brackets. It returns the index of the space before FROM, or -1 when none is found.
     */
    private int getFromIndexPosition(String sqlStr, int startPosition)
    {
        int selectIndex = sqlStr.indexOf("SELECT ", startPosition);
        int fromIndex = -1;
        
        int bracketCount = 0;
                
       startPosition = selectIndex + 6;
        
        for (int i = startPosition; i < sqlStr.length(); i++)
        {
            char ch = sqlStr.charAt(i);
            
            if ((ch == 'F') 
                && (bracketCount == 0) 
                && (sqlStr.indexOf(" FROM ", i - 1) == (i - 1))) {
                                    
                fromIndex = i - 1;
                break;
            }
            else
            if (ch == '(') {                                        
                bracketCount++;
            }
            else
            if (ch == ')') {                                        
                bracketCount--;
            }
        } // for                                
        
        return fromIndex;
    }
    
    /**
     * For product family 1, these managed names get a synonym to the table's owner instead of a
     * view in createViewsFromSqlStmtList. For any other family the result is null, and every
     * managed table gets a view.
     */
    private String[] getViewsThatShouldBeSynonyms(int productFamilyId) {
        if (productFamilyId == 1) {
            return new String[] { "FND_CONCURRENT_REQUESTS", "FND_IMP_MENU_DEP_SUMMARY2_VL", 
                "FND_USER_RESP_GROUPS", "FND_USER_RESP_GROUPS_ALL", "FND_USER_RESP_GROUPS_DIRECT",
                "FND_USER_RESP_GROUPS_INDIRECT", "WF_ACTIVITIES", "WF_ACTIVITIES_TL",
                "WF_ACTIVITIES_VL", "WF_ACTIVITY_ATTRIBUTES", "WF_ACTIVITY_ATTRIBUTES_TL",
                "WF_ACTIVITY_ATTRIBUTES_VL", "WF_ACTIVITY_ATTR_VALUES", "WF_ACTIVITY_INFO",
                "WF_ACTIVITY_TRANSITIONS", "WF_ALL_ROLES_VL", "WF_ALL_USER_ROLES",
                "WF_ALL_USER_ROLE_ASSIGNMENTS", "WF_DIG_SIGS", "WF_FND_RESP_UR",
                "WF_FND_USR_ROLES", "WF_FND_USR_UR", "WF_HA_NTFA_V", "WF_HA_NTF_V",
                "WF_HZ_PARTY_UR", "WF_LOCAL_ROLES", "WF_LOCAL_USER_ROLES",
                "WF_PROCESS_ACTIVITIES", "WF_ROLES", "WF_ROLE_LOV_VL",
                "WF_RUNNABLE_PROCESSES_V", "WF_USERS", "WF_USER_LOV_VL",
                "WF_USER_ROLES", "WF_USER_ROLE_ASSIGNMENTS", "WF_USER_ROLE_ASSIGNMENTS_V",
                "WF_WORKLIST_V", "IBC_PENDING_APPROVALS_V", "IBC_PENDING_TRANSLATIONS_V",
                "JTF_BRM_WF_ATTR_V", "JTF_BRM_WF_ATTR_VALUES_V", "OKE_K_HOLDS_V",
                "POR_VIEW_REQS_TO_APPR_V", "UMX_CURRENT_ROLES_V", "FND_USR_ROLES", 
                "FND_USR_UR", "HZ_PARTY_WF_USER_ROLES_V" };
        }
        else {
            return null;
        }
    }

	/**
	 * Tries every entry, creating either a synonym or a view. A DataAccessException whose cause
	 * carries vendor code 955 is only logged as a warning. Every other failure is collected, and
	 * after all entries are tried the collected failures are thrown as one unchecked
	 * RuntimeException that the caller does not catch.
	 */
	private void createViewsFromSqlStmtList(int jobStepId, 
	    HashMap<String, String> createViewStmtsAndObjectName,
        JdbcTemplate jdbcTemplate,
		int productFamilyId, int pfvId, String dataAccessUserName,
		String sourceSchemaName, JdbcTemplate sourceJdbcTemplate)
    { 
        List<Exception> exceptions = new ArrayList<Exception>();
        String[] viewsThatShouldBeSynonyms = getViewsThatShouldBeSynonyms(productFamilyId);
        
        for (Map.Entry<String, String> createViewObject : createViewStmtsAndObjectName.entrySet()) {
            
            try {
                log.debug("Creating view " + createViewObject);
                
                boolean viewShouldBeSynonym = false;
                
                if (viewsThatShouldBeSynonyms != null) {
                    
                    for (String viewName : viewsThatShouldBeSynonyms) {
                        if (viewName.equalsIgnoreCase(createViewObject.getKey())) {
                            viewShouldBeSynonym = true;
                            break;
                        }
                    }
                }
                
                if (viewShouldBeSynonym) {
                    // The synonym targets the owner returned by getAppsSchemaNameForTable. No link
                    // is given, so it points inside the data access schema's own database.
                    String targetOwner = getAppsSchemaNameForTable(createViewObject.getKey(), sourceSchemaName,
                        productFamilyId, pfvId, sourceJdbcTemplate);

                    createSynonym(jobStepId, jdbcTemplate, dataAccessUserName, 
                        createViewObject.getKey(), targetOwner, createViewObject.getKey(), null, null);
                }
                else {
                    try {
                        // A synonym of the same name must go before the view can take the name.
                        // Any failure here is ignored and the CREATE is still attempted.
                        if (synonymExists(jdbcTemplate, dataAccessUserName,
                            createViewObject.getKey())) {
                                dropSynonym(jdbcTemplate, dataAccessUserName, 
                                    createViewObject.getKey());
                        }
                    }
                    catch (Exception e) {
                    }                
                    
                    // The value is the CREATE OR REPLACE FORCE VIEW text built by
                    // getCreateViewStatement.
                    jdbcTemplate.execute(createViewObject.getValue());
                }
            } 
            catch (Exception e) {
            	if (e instanceof DataAccessException) {
            		int errorCode = getErrorCode(e.getCause());
            		if (errorCode == 955) {
            			logWarningToDB(jobStepId, e.getMessage());
            		}
            		else
            		{
            			log.error(e);
                        exceptions.add(e);
            		}
            	}
            	else {
            		log.error(e);
                    exceptions.add(e);
            	}
			}
		}
        if (exceptions.size() == 0) {
        }
        else {
			StringBuffer cause = new StringBuffer("");
			List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
            for (Exception e : exceptions) {
                e.printStackTrace();
                if (!"".equals(cause.toString().trim())) {
                    cause.append("\n");
                }
                cause.append(e.getMessage());
                stackTrace.addAll(Arrays.asList(e.getStackTrace()));
            }

			// The merged error uses RuntimeException because this method declares no checked
			// exceptions. Messages are joined by newlines and the traces are concatenated.
			RuntimeException e = new RuntimeException(cause.toString());
			StackTraceElement[] stackTraceArray = new StackTraceElement[stackTrace.size()];
			for (int i = 0; i < stackTrace.size(); i++) {
				stackTraceArray[i] = stackTrace.get(i);
			}
			e.setStackTrace(stackTraceArray);
			throw e;
		}
	}

    /**
     * Drops the four work tables when they are present. AA_DATA_ACCESS_LOBS and
     * VALLAZA_PLAN_TABLE are not dropped here.
     */
    private void dropWorkTables(JdbcTemplate dataAccessTemplate,
			String dataAccessSchemaName, int dataAccessRepPlatformId) {
		// Drop work tables
		DBUtilsDAO dao = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
					dataAccessRepPlatformId);

		// Each drop is guarded by an existence check, because a run that failed early may never
		// have created some of these tables. XA_WORK_OBJECTS, for example, exists only after the
		// synonym phase.
		if (dao.doesTableExist("XA_WORK_DEPENDENT_VIEWS", dataAccessSchemaName, dataAccessTemplate)) {
				dao.dropTable("XA_WORK_DEPENDENT_VIEWS", dataAccessSchemaName, dataAccessTemplate);
		}
		if (dao.doesTableExist("XA_WORK_HISTORY_TABLES", dataAccessSchemaName, dataAccessTemplate)) {
				dao.dropTable("XA_WORK_HISTORY_TABLES", dataAccessSchemaName, dataAccessTemplate);
		}
		if (dao.doesTableExist("XA_WORK_MANAGED_TABLES", dataAccessSchemaName, dataAccessTemplate)) {
				dao.dropTable("XA_WORK_MANAGED_TABLES", dataAccessSchemaName, dataAccessTemplate);
		}
		// This is the temp Table for Synonyms
		if (dao.doesTableExist("XA_WORK_OBJECTS", dataAccessSchemaName, dataAccessTemplate)) {
				dao.dropTable("XA_WORK_OBJECTS", dataAccessSchemaName, dataAccessTemplate);
		}
	}
   
	/**
	 * Recompiles every view of the schema that ALL_OBJECTS does not show as VALID. A failed ALTER
	 * VIEW ... COMPILE is ignored, and the view is counted as invalid by the caller afterwards.
	 */
	private void recompileInvalidViews(JdbcTemplate dataAccessTemplate,
			String dataAccessSchemaName, int jobStepId) {
		Object[] args = new Object[] { dataAccessSchemaName };
		List<String> invalidViewNames = dataAccessTemplate.queryForList(
				"SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OBJECT_TYPE='VIEW' AND STATUS <> 'VALID' AND OWNER = ?", args,
                String.class);
		for (String viewName : invalidViewNames) {
			log.debug("Recompiling " + viewName);
			String sqlStr = "ALTER VIEW " + dataAccessSchemaName + "."
					+ "\"" + viewName + "\"" + " compile";
			try {
				dataAccessTemplate.execute(sqlStr);
			} 
			catch (DataAccessException e) {
                // Views that still fail to compile are reported later.
			}
		}
	}

    /**
     * Reads the package spec and the package body texts from AM_META_API_TEXT through the
     * repository template, substitutes the schema name and runs both. Failures when running them
     * are only printed. Success is judged afterwards from ALL_OBJECTS, and the method throws when
     * the package is missing or any part of it is invalid.
     */
    public void createDataAccessPackage(JdbcTemplate jdbcTemplate, 
        JdbcTemplate homeJdbcTemplate, 
        String dataAccessUserName, 
        int jobStepId)
        throws Exception {
        
        logToDB(jobStepId, "Creating AA_DATA_ACCESS_UTIL_PKG package");
        
        Object[] args = new Object[] { "AA_DATA_ACCESS_UTIL_PKG" };
        // queryForObject requires exactly one API text row for each of the two types. A missing or
        // repeated row throws and ends the run.
        Clob packageSpecClob = 
            homeJdbcTemplate.queryForObject(
                "SELECT API_TEXT FROM AM_META_API_TEXT where META_API_ID in " + 
                "(SELECT META_API_ID FROM AM_META_API WHERE API_TYPE = 'PACKAGE' AND API_NAME = ?)",
                args, Clob.class);
        Clob packageBodyClob = 
            homeJdbcTemplate.queryForObject(
                "SELECT API_TEXT FROM AM_META_API_TEXT where META_API_ID in " + 
                "(SELECT META_API_ID FROM AM_META_API WHERE API_TYPE = 'PACKAGE BODY' AND API_NAME = ?)",
                args, Clob.class);
        
        String packageSpec = readClob(packageSpecClob);
        // Every &SCHEMANAME occurrence is replaced by the data access user in both texts.
        packageSpec = StringUtil.replaceAll(packageSpec, "&SCHEMANAME", dataAccessUserName);
        
        String packageBody = readClob(packageBodyClob);
        packageBody = StringUtil.replaceAll(packageBody, "&SCHEMANAME", dataAccessUserName);
                
        System.out.println("Package Spec: " + packageSpec);
        try {
            jdbcTemplate.execute(packageSpec);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        System.out.println("Package Body: " + packageBody);
        try {
            jdbcTemplate.execute(packageBody);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Make sure that the object was created
        int objectCreationStatus = 
                jdbcTemplate.queryForInt("SELECT COUNT(*) FROM ALL_OBJECTS " +
                "WHERE OWNER = ? AND OBJECT_NAME = 'AA_DATA_ACCESS_UTIL_PKG'",
            new Object[] { dataAccessUserName });
        if (objectCreationStatus == 0) {
            throw new Exception(
                "The data access package was not created in " +
                    dataAccessUserName + " schema.");
        }
        // Make sure that the object is valid
        int invalidObjects = 
            jdbcTemplate.queryForInt("SELECT COUNT(*) FROM ALL_OBJECTS " +
                "WHERE OWNER = ? AND OBJECT_NAME = 'AA_DATA_ACCESS_UTIL_PKG' " + 
                "AND STATUS <> 'VALID'",
            new Object[] { dataAccessUserName });
        if (invalidObjects > 0) {
            throw new Exception(
                "The data access package is not valid.");           
        }
    }

	/**
	 * Recreates AA_DATA_ACCESS_LOBS on every run. Rows are keyed by session audsid, row id and
	 * column name, with one data column per LOB kind. The unique index allows one row per session,
	 * row and column. The logoff trigger deletes rows by audsid.
	 */
	private void createLobTempTable(JdbcTemplate jdbcTemplate,
			String dataAccessUserName, int dataAccessRepPlatformId,
			int jobStepId) throws Exception {
        logToDB(jobStepId, "Creating table AA_DATA_ACCESS_LOBS");
        
        DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
                dataAccessRepPlatformId);
        boolean tableExists = 
            dbUtilsDAO.doesTableExist("AA_DATA_ACCESS_LOBS", dataAccessUserName, 
                jdbcTemplate);
        
        if (tableExists) {
            dbUtilsDAO.dropTable("AA_DATA_ACCESS_LOBS", dataAccessUserName, 
                jdbcTemplate);
        }
        
        // Creates the temp table
        String stmt = "create table AA_DATA_ACCESS_LOBS (audsid number, " +
            "row_id rowid, column_name varchar2(30), clob_data clob, blob_data blob, " +
            "nclob_data nclob, bfile_data bfile)";
        jdbcTemplate.execute(stmt);
        
        // Creates the indexes
        stmt = "create unique index AA_DATA_ACCESS_LOBS_U1 " +
            "on AA_DATA_ACCESS_LOBS (audsid, row_id, column_name)";
        jdbcTemplate.execute(stmt);
    }


	/**
	 * Installs a trigger that fires before a session of the data access schema logs off. It
	 * deletes that session's rows and any rows whose audsid no longer appears in gv$session, in an
	 * autonomous transaction with its own commit. Creation errors are only logged. The trigger's
	 * presence and compile errors are then checked, and the method throws when it is missing or
	 * has errors.
	 */
	private void createLogoffTrigger(JdbcTemplate jdbcTemplate,
			String dataAccessUserName, int jobStepId) throws Exception {
        String stmt = 
            "create or replace trigger " + dataAccessUserName + ".LOGOFF_TRIGGER\n" + 
            "before logoff\n" +
            "on " + dataAccessUserName + ".schema\n" +
            "declare\n" +
            "    procedure cleanup_lob_table(p_audsid in number)\n" + 
            "    is\n" +
            "        pragma autonomous_transaction;\n" + 
            "    begin\n" +
            "        delete /*+ index(t) */ from AA_DATA_ACCESS_LOBS t where audsid = p_audsid;\n" +
            "        delete from AA_DATA_ACCESS_LOBS l where l.audsid not in (select s.audsid from gv$session s);\n" +
            "        commit;\n" +
            "    end;\n" +
            "begin\n" + 
            "    cleanup_lob_table(userenv('SESSIONID'));\n" + 
            "end;";

        try {
            jdbcTemplate.execute(stmt);
        }
        catch (Exception e) {
            logToDB(jobStepId, e.getMessage());
        }

        // USER_OBJECTS describes the connection's own user, so the template must connect as the
        // data access user for this check to find the trigger.
        stmt = "select count(*) from USER_OBJECTS where object_name = 'LOGOFF_TRIGGER'" +
            " and object_type = 'TRIGGER'";
        int count = jdbcTemplate.queryForInt(stmt);
        if (count == 0) {
            logWarningToDB(jobStepId, "Unable to create trigger.");
            logWarningToDB(jobStepId, "Please make sure that " + dataAccessUserName + 
                " has the CREATE TRIGGER privilege.");
            
            throw new Exception("Unable to create a trigger."); 
        }
        else {
            // Compile errors are read in sequence order and each line is logged before the warning
            // is raised.
            stmt = "select text from user_errors where name = 'LOGOFF_TRIGGER' order by sequence";
            List<String> errors = jdbcTemplate.query(stmt, new Object[0],
                        new RowMapper() {
                        public Object mapRow(ResultSet rs, int rowNum) 
                            throws SQLException {
                            
                            return rs.getString("TEXT");
                        }
                        });
            if (errors.size() > 0) {
                for (String error : errors) {
                    logToDB(jobStepId, error);
                }
                logWarningToDB(jobStepId, "Trigger created with errors.");
                logWarningToDB(jobStepId, "Please make sure that " + dataAccessUserName + 
                    " has select privileges on GV_$SESSION.");
                throw new Exception("Warning: trigger created with errors."); 
            }
        }
    }

	private void createWorkTables(JdbcTemplate jdbcTemplate,
			String dataAccessUserName, int dataAccessRepPlatformId, int jobStepId) throws Exception {
		// Three work tables are created here:
		// 1 "XA_WORK_HISTORY_TABLES" holds all the tables of the
		// destination schema (the managed tables)
		// 2 "XA_WORK_MANAGED_TABLES" holds the managed tables with
		// their schema names
		// 3 "XA_WORK_DEPENDENT_VIEWS" holds the views that depend on the
		// managed tables, with their dependence level
		// The tables are dropped in the dropWorkTables method
		DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
                    dataAccessRepPlatformId);
        
        // Used for table XA_WORK_HISTORY_TABLES
        log.debug("Creating table XA_WORK_HISTORY_TABLES");
		boolean tableExists = 
            dbUtilsDAO.doesTableExist("XA_WORK_HISTORY_TABLES", dataAccessUserName, 
				jdbcTemplate);
		if (tableExists) {
            dbUtilsDAO.dropTable("XA_WORK_HISTORY_TABLES", dataAccessUserName, jdbcTemplate);
		}

        // Create work tables for the archive DB schema.
		String stmt = "create table XA_WORK_HISTORY_TABLES (table_name varchar2(30))";
		// The unique index keeps each table name once. The names are at most 30 characters,
		// matching the column width.
		jdbcTemplate.execute(stmt);
		stmt = "create unique index XA_WORK_HISTORY_TABLES_U1 on XA_WORK_HISTORY_TABLES (table_name)";
		jdbcTemplate.execute(stmt);
        
		// used for table XA_WORK_MANAGED_TABLES
        log.debug("Creating table XA_WORK_MANAGED_TABLES");
		tableExists = 
            dbUtilsDAO.doesTableExist("XA_WORK_MANAGED_TABLES", dataAccessUserName, jdbcTemplate);
		if (tableExists) {
            dbUtilsDAO.dropTable("XA_WORK_MANAGED_TABLES", dataAccessUserName, jdbcTemplate);
		}
		
		// XA_WORK_MANAGED_TABLES has no index, and storeDependentViewNames fills and analyzes it.
		stmt = "create table XA_WORK_MANAGED_TABLES (schema_name varchar2(30), table_name varchar2(30))";
		jdbcTemplate.execute(stmt);

        // Despite its name, this is a table.
        log.debug("Creating table XA_WORK_DEPENDENT_VIEWS");

		tableExists = 
            dbUtilsDAO.doesTableExist("XA_WORK_DEPENDENT_VIEWS", dataAccessUserName, 
                jdbcTemplate);
		if (tableExists) {
			dbUtilsDAO.dropTable("XA_WORK_DEPENDENT_VIEWS", dataAccessUserName, jdbcTemplate);
		}
		
		// XA_WORK_DEPENDENT_VIEWS is created qualified by the data access user, matching the
		// qualified references to it in the dependency and synonym queries.
		stmt = 
            "CREATE TABLE " + dataAccessUserName + "." + "XA_WORK_DEPENDENT_VIEWS" + 
				"(OBJECT_NAME VARCHAR2(30),OBJECT_TYPE VARCHAR2(30)," + 
				"OBJECT_OWNER VARCHAR2(30),DEPENDENCE_LEVEL NUMBER(15,0))";
		jdbcTemplate.execute(stmt);
	}
 

	/**
	 * Copies the destination schema's table names from ALL_TABLES into XA_WORK_HISTORY_TABLES with
	 * one INSERT ... SELECT, reading over the link when one is given. It commits, then analyzes
	 * the table. Any failure is logged and rethrown, and the statement and the connection are
	 * always closed.
	 */
	private void storeManagedTables(JdbcTemplate dataAccessJdbcTemplate,
			String dataAccessUserName, int dataAccessRepPlatformId, String destinationSchemaName,
            String dbLink)
        throws Exception {
        
		log.debug("Saving managed table list");

		Connection conn = null;
        PreparedStatement pstmt = null;
		try {
            String stmt =  
                "insert into XA_WORK_HISTORY_TABLES (table_name) " +
                " select table_name from ALL_TABLES" + (dbLink != null ? "@" + dbLink : "") +
                " where owner = ?";
            
            conn = dataAccessJdbcTemplate.getDataSource().getConnection();
            pstmt = conn.prepareStatement(stmt);
            // The destination name is upper-cased again here, because ALL_TABLES stores unquoted
            // owner names in upper case.
            pstmt.setString(1, destinationSchemaName.toUpperCase());
            int count = pstmt.executeUpdate();
            
            log.debug("Inserted " + count + " row(s) into XA_WORK_HISTORY_TABLES");
            conn.commit();

            // Analyze table
            DBUtilsDAO dbUtilsDAO = 
                (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
				dataAccessRepPlatformId);
			dbUtilsDAO.analyzeTable(dataAccessJdbcTemplate, 
                dataAccessUserName, "XA_WORK_HISTORY_TABLES", "10", null); 
		} 
        catch (Exception e) {
			log.error(e);
            throw e;
		}
		finally {
            if (pstmt != null) pstmt.close();
			if (conn != null) conn.close();
		}
	}
    
    /**
     * Reads the CLOB character by character until the end of the stream or a character with value
     * 65535. An IOException in mid-read is swallowed, and the text read so far is returned.
     */
    private String readClob(Clob clob)
        throws Exception {
        
        StringBuffer finalString = new StringBuffer("");
        Reader in = clob.getCharacterStream();
        
        try {
            int ch = 0;
            while ((ch = in.read()) != -1 && ch != 65535) {
                finalString.append((char)ch);
            }
        }
        catch (IOException ioe) {
        }
        
        in.close();
        
        return finalString.toString();
    }

    /**
     * Looks up the owning schema of a table through the repository statement key, binding the
     * product family version id and the table name. Unless exactly one row is found, the source
     * schema is returned. A single SYSADM or SIEBEL result, or any product family other than 1,
     * also gives the source schema. For example, family 1 with the single row GL returns GL.
     */
    private String getAppsSchemaNameForTable(String tableName, String sourceSchemaName, 
            int productFamilyId, int pfvId, JdbcTemplate sourceJdbcTemplate)
            throws Exception {
        String schemaName;
        try {
            List<String> schemaNames =
                getAmJdbcTemplate().query(
                    "ARCHIVE#DATA_ACCESS#META_SCHEMA#SELECT", 
                    getHomePlatformId(), 
                    new Object[] { pfvId, tableName },
                    new RowMapper() {
                        public Object mapRow(ResultSet rs, int rowNum) 
                            throws SQLException {
                            
                            return rs.getString("META_SCHEMA_NAME");
                        }
                    });
            if (schemaNames.size() != 1) {
                return sourceSchemaName;
            }
        
            schemaName = schemaNames.get(0);
        
            if ("SYSADM".equals(schemaName) || "SIEBEL".equals(schemaName) ||
                productFamilyId != 1) {
                schemaName = sourceSchemaName;
            }
        }
        catch (EmptyResultDataAccessException erdae) {
            throw new Exception("There is no meta schema name defined for " + tableName);
        }

        return schemaName;
    }
    
    /**
     * Marks failures that createSeamlessAccess rethrows at once, ending the run.
     */
    private static class FatalException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public FatalException(String message)
        {
            super(message);
        }
    }

    /**
     * Marks per-object failures gathered into one exception; createSeamlessAccess only counts it
     * as a warning.
     */
    private static class WarningException extends Exception 
    {
        private static final long serialVersionUID = 2L;
        
        public WarningException(String message)
        {
            super(message);
        }
    }
    
    /**
     * Returns true for every input. Callers therefore always attempt the drop and rely on
     * dropSynonym ignoring SQL errors for synonyms that do not exist.
     */
    protected boolean synonymExists(JdbcTemplate jdbcTemplate, String owner,
        String synonymName) {
    	return true;
    }

    /**
     * VALLAZA_PLAN_TABLE must exist for the connection's schema. Explaining checks that names
     * resolve without running the statement, and leaves rows behind in the plan table.
     */
    private void explainStatement(Connection conn, String stmt) 
        throws SQLException
    {
        PreparedStatement pstmt = null;
        
        try {
            // The statement is concatenated into EXPLAIN PLAN without a statement id, so the plan
            // rows of every probe collect in VALLAZA_PLAN_TABLE until it is truncated.
            pstmt = conn.prepareStatement(
                "explain plan into VALLAZA_PLAN_TABLE for " + stmt);
            
            pstmt.execute();
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    /**
     * Logs, for the connection's own user, a count per object type of valid and of invalid
     * objects, leaving out tables, indexes and LOBs. When any object is invalid it also logs every
     * USER_ERRORS line. Query failures propagate, and createSeamlessAccess does not catch them.
     */
    private void reportStatistics(JdbcTemplate dataAccessJdbcTemplate, 
        String dataAccessUserName, int jobStepId)
    {
        logToDB(jobStepId, "********************************************************************************");
        logToDB(jobStepId, "Valid objects summary");
        logToDB(jobStepId, "********************************************************************************");
        
        try {
            // Each row is one log line, for example "  VIEW: 120".
            String stmt = 
                "select '  ' || object_type || ': ' || count(*)" +
                "from USER_OBJECTS " +
                "where object_type not in ('TABLE','INDEX','LOB') and" + 
                " status = 'VALID'" +
                "group by object_type " +
                "order by object_type";
    
            List<String> result = new ArrayList<String>();
            
            result = dataAccessJdbcTemplate.queryForList(stmt, String.class);
            
            for (String line : result) {
                logToDB(jobStepId, line);
            }
        }
        catch (Throwable e) {
        	throw e;
        }
        
        logToDB(jobStepId, "********************************************************************************");
        logToDB(jobStepId, "Invalid objects summary");
        logToDB(jobStepId, "********************************************************************************");
        
        try {
    		 String stmt = 
                "select '  ' || object_type || ': ' || count(*)" +
                "from USER_OBJECTS " +
                "where object_type not in ('TABLE','INDEX','LOB') and " + 
                "status != 'VALID'" +
                "group by object_type " +
                "order by object_type";
    		 
            List<String> result = new ArrayList<String>();
            
            result = dataAccessJdbcTemplate.queryForList(stmt, String.class);
            
            if (result.size() > 0) {
                for (String line : result) {
                    logToDB(jobStepId, line);
                }
            }
            else {
                logToDB(jobStepId, "  <no objects found>");
            }
        }
        catch (Throwable e) {
        	throw e;
        }

        String stmt = "select count(*) from USER_OBJECTS " + 
            "WHERE object_type not in ('TABLE','INDEX','LOB') and " + 
            "STATUS != 'VALID'";
        
        // The full error listing is logged only when this count is above zero, that is, when at
        // least one non-table object is invalid.
        int invalidCount = dataAccessJdbcTemplate.queryForInt(stmt);
        
        if (invalidCount > 0) {        
            logToDB(jobStepId, "********************************************************************************");
            logToDB(jobStepId, "Invalid objects");
            logToDB(jobStepId, "********************************************************************************");
            
            String errors = "select '  ' || type || ' ' || name || ': ' || text from USER_ERRORS " + 
                "order by type, name";
    
            List<String> result = new ArrayList<String>();
            
            result = dataAccessJdbcTemplate.queryForList(errors, 
                String.class);
            
            for (String line : result) {
                logToDB(jobStepId, line);
            }
            
            logToDB(jobStepId, "********************************************************************************");
        }
    }

	/**
	 * Builds a CREATE OR REPLACE FORCE VIEW for one table in one of three modes. In combined mode,
	 * source and destination rows are joined with UNION ALL. The unmanaged mode reads the source
	 * table alone, and the managed mode the destination table alone. The columns come from
	 * describing the table. LOB, LONG and BFILE columns become AA_DATA_ACCESS_UTIL_PKG calls that
	 * take schema, table, column, the row id as text, and a link or NULL.
	 */
	private String getCreateViewStatement(int jobStepId,
			String sourceSchemaName, String managedTableName,
			JdbcTemplate sourceJdbcTemplate,
            Connection sourceConnection, 
			String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate,
			String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            int productFamilyId, int pfvId,
            boolean createViewsInSource, boolean createCombinedView,
            boolean createViewForUnmanagedTable)
        throws Exception {

        boolean useRowId = false;
        
        // The generated ROW_ID column is used only for product family 1 in combined mode.
        if ((productFamilyId == 1) &&
            (createCombinedView)) {
            useRowId = true;
        }
        
        String schemaName = getAppsSchemaNameForTable(managedTableName, sourceSchemaName,
            productFamilyId, pfvId, sourceJdbcTemplate);
            
		/* The CREATE VIEW column list and the select queries are built
		* in parallel from the column list of the table.
		*/
		StringBuffer createViewStrBuffer = new StringBuffer("CREATE OR REPLACE FORCE VIEW ");
		// The view's column list is built in step with the SELECT lists, so the header and the
		// queries have the same number and order of columns.
		createViewStrBuffer.append(dataAccessUserName + "." + "\"" + managedTableName + "\" (");
        
        if (useRowId) {
           createViewStrBuffer.append("ROW_ID,");
        }

        // selectBuffer1 later gets the source FROM clause in combined and unmanaged mode, and
        // selectBuffer2 is used only in combined mode, for the destination. bufferDefault and
        // bufferToBeHandled are aliases that decide which of them gets the local form and which
        // the remote form of each column.
        StringBuffer selectBuffer1 = new StringBuffer("SELECT ");
        StringBuffer selectBuffer2 = new StringBuffer(""); // Optional

		ResultSet rs = null;
		PreparedStatement pStmt = null;
        try {
            // WHERE 1=2 returns no rows but still gives the column metadata. A failure logs the
            // statement as an error and is rethrown.
            String describeStmt =
                "SELECT * FROM " + schemaName + ".\"" + managedTableName + "\" WHERE 1=2";
            try {
                pStmt = sourceConnection.prepareStatement(describeStmt);
                rs = pStmt.executeQuery();
            } catch (Exception e) {
                logErrorToDB(jobStepId, describeStmt);
                throw e;
            }
            OracleResultSetMetaData metaData = (OracleResultSetMetaData) rs
                    .getMetaData();
            int columnCount = metaData.getColumnCount();
            StringBuffer bufferDefault = selectBuffer1;
            StringBuffer bufferToBeHandled = null;
            
            // Local and foreign schema names may differ
            // depending on whether the view is being created
            // in the source or destination schema.
            String remoteSchemaName = "";
            String localSchemaName = "";
            
            if (createCombinedView) {
                if (createViewsInSource) {
                    remoteSchemaName = destinationSchemaName;
                    localSchemaName = sourceSchemaName;
                    
                    bufferToBeHandled = selectBuffer2;  
                    bufferToBeHandled.append("SELECT ");
                    bufferDefault = selectBuffer1;
                }
                else {
                    remoteSchemaName = sourceSchemaName;
                    localSchemaName = destinationSchemaName;
                    
                    bufferToBeHandled = selectBuffer1;
                    bufferDefault = selectBuffer2;
                    bufferDefault.append("SELECT ");
                }
            }
            else
            if (createViewsInSource) {
                localSchemaName = destinationSchemaName;
            }
            else
            if (createViewForUnmanagedTable) {
                localSchemaName = sourceSchemaName;
            }
            else {
                localSchemaName = destinationSchemaName;
            }
            
            // ROWIDTOCHAR(ROWID) ROW_ID goes first in both halves, so the UNION ALL columns line
            // up.
            if (useRowId) {
               String rowIdSqlStr = "ROWIDTOCHAR(ROWID) ROW_ID";
               bufferDefault.append( rowIdSqlStr +",");

               if (createCombinedView) {
                   bufferToBeHandled.append(rowIdSqlStr + ",");
               }
            }
            for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
                int columnType = metaData.getColumnType(columnIndex);
                String columnName = metaData.getColumnName(columnIndex);
                boolean isNchar = metaData.isNCHAR(columnIndex);
                // Skip an existing ROW_ID column when the ROW_ID column
                // has already been added above
                if (columnName.equalsIgnoreCase("ROW_ID") && useRowId) {
                   continue;
                }
                
                // In the remote half, LOB, LONG and BFILE columns go through the package with the
                // remote schema and the link. For example, CLOB NOTES of table T with remote SRC
                // and link L gives
                // DA.AA_DATA_ACCESS_UTIL_PKG.GET_CLOB_VALUE('SRC','T','NOTES',rowidtochar(rowid),'L')
                // followed by the quoted name. STRUCT and ARRAY columns become NULL.
                if (createCombinedView) {
                    switch (columnType) {
                    case OracleTypes.BFILE:
                    case Types.LONGVARBINARY:
                    case Types.LONGVARCHAR:
                    case Types.BLOB:
                    case Types.CLOB:
                        bufferToBeHandled.append(dataAccessUserName +
                                ".AA_DATA_ACCESS_UTIL_PKG.");
                        
                        switch (columnType) {
                        case OracleTypes.BFILE:
                            bufferToBeHandled.append("GET_BFILE_VALUE(");
                            break;
                        case Types.LONGVARBINARY:
                            bufferToBeHandled.append("GET_LONGRAW_VALUE(");
                            break;
                        case Types.LONGVARCHAR:
                            bufferToBeHandled.append("GET_LONG_VALUE(");
                            break;
                        case Types.BLOB:
                            bufferToBeHandled.append("GET_BLOB_VALUE(");
                            break;
                        case Types.CLOB:
                            if (isNchar) {
                                bufferToBeHandled.append("GET_NCLOB_VALUE(");
                            }
                            else {
                                bufferToBeHandled.append("GET_CLOB_VALUE(");
                            }
                            break;
                        default:
                            break;
                        }
                        
                        bufferToBeHandled.append(
                          "'" + remoteSchemaName + "','" + managedTableName + "','" + columnName + 
                          "',rowidtochar(rowid),'" +
                          dbLink + "') " + quote(columnName));                        
                        break;
                    case Types.STRUCT:
                    case Types.ARRAY:
                        bufferToBeHandled.append("NULL " + quote(columnName));
                        break;
                    default:
                        bufferToBeHandled.append(quote(columnName));
                        break;
                    }
                }
                
                // The local or single half uses the link only in unmanaged mode, or for
                // non-combined views in the source. In those cases every LOB kind goes through the
                // package. Otherwise the link argument is NULL, CLOB columns are selected
                // directly, and the other kinds still use the package.
                switch (columnType) {
                case OracleTypes.BFILE:
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case Types.BLOB:
                case Types.CLOB:
                    StringBuffer tempBuffer = new StringBuffer();
                    tempBuffer.append(dataAccessUserName
                              + ".AA_DATA_ACCESS_UTIL_PKG.");

                    switch (columnType) {
                    case OracleTypes.BFILE:
                        tempBuffer.append("GET_BFILE_VALUE(");
                        break;
                    case Types.LONGVARBINARY:
                        tempBuffer.append("GET_LONGRAW_VALUE(");
                        break;
                    case Types.LONGVARCHAR:
                        tempBuffer.append("GET_LONG_VALUE(");
                        break;
                    case Types.BLOB:
                        tempBuffer.append("GET_BLOB_VALUE(");
                        break;
                    case Types.CLOB:
                        if (isNchar) {
                            tempBuffer.append("GET_NCLOB_VALUE(");
                        }
                        else {
                        	tempBuffer.append("GET_CLOB_VALUE(");
                        }
                        break;
                    default:
                        break;
                    }
                    
                tempBuffer.append("'" + localSchemaName + "','" + managedTableName + "','" + columnName +
                    "',rowidtochar(rowid)");

                    if (createViewForUnmanagedTable || createViewsInSource && !createCombinedView) {
                    	tempBuffer.append(",'" + dbLink + "') ");
                    }
                    else {
                        tempBuffer.append(",NULL) ");
                    }

                    tempBuffer.append(quote(columnName));
                    
                    if (createViewForUnmanagedTable || createViewsInSource && !createCombinedView) {
                        bufferDefault.append(tempBuffer);
                    }
                    else {
                        if (columnType == Types.CLOB) {
                            // Local CLOB columns are selected directly
                            bufferDefault.append(quote(columnName));
                        }
                        else {
                            bufferDefault.append(tempBuffer);
                        }
                    }
                    break;
                // STRUCT and ARRAY columns become NULL only for non-combined views created in the
                // source. All other cases select the column itself.
                case Types.STRUCT:
                case Types.ARRAY:
                    if (createViewsInSource && !createCombinedView) {
                        bufferDefault.append("NULL " + quote(columnName));
                    }
                    else {
                        bufferDefault.append(quote(columnName));
                    }
                    break;
                default:
                    bufferDefault.append(quote(columnName));
                    break;
                }
                // A comma follows every column in every buffer. The trailing comma is removed
                // after the loop, and the header's trailing comma becomes ") ".
                if (createCombinedView) {
                    bufferToBeHandled.append(",");
                }
                
               bufferDefault.append(",");
                createViewStrBuffer.append(quote(columnName) + ",");
            }
            bufferDefault.replace(bufferDefault.length() - 1, bufferDefault.length(),
                "");
            if (createCombinedView) {
                bufferToBeHandled.replace(bufferToBeHandled.length() - 1, 
                    bufferToBeHandled.length(), "");
            }
			createViewStrBuffer.replace(
				createViewStrBuffer.length() - 1, createViewStrBuffer.length(),
				") ");

		} 
		catch (Exception e) {
            throw e;
        }
        finally {
			if (rs != null)
				rs.close();
			if (pStmt != null)
				pStmt.close();
		}

        // FROM clauses are added. In combined mode the remote half gets the @link. The unmanaged
        // source table uses the link when the views are in the destination, and the managed
        // destination table when the views are in the source.
        if (createCombinedView) {
            selectBuffer1.append(" FROM " + sourceSchemaName + ".\"" + managedTableName + "\"");
            selectBuffer2.append(" FROM " + destinationSchemaName + ".\"" + managedTableName + "\"");
            
            if (createViewsInSource) {
                selectBuffer2.append("@" + dbLink);
            }
            else {
                selectBuffer1.append("@" + dbLink);
            }
        }
        else if (createViewForUnmanagedTable) {
            selectBuffer1.append(" FROM " + sourceSchemaName + ".\"" + managedTableName + "\"");
            
            if (!createViewsInSource) {
        	selectBuffer1.append("@" + dbLink);
            }
        }
        else {
            selectBuffer1.append(" FROM " + destinationSchemaName + ".\"" + managedTableName + "\"");
            
            if (createViewsInSource) {
        	selectBuffer1.append("@" + dbLink);
            }
        }

        // For example, a managed table T with columns A and B, no LOBs and views in the
        // destination gives CREATE OR REPLACE FORCE VIEW DA."T" (A,B) AS SELECT A,B FROM DEST."T",
        // with quoted column names.
        StringBuffer createViewBuffer = new StringBuffer(createViewStrBuffer.toString() +
            "\nAS\n");

        // In both combined cases the remote half comes first and the local half follows after
        // UNION ALL.
        if (createCombinedView) {
            if (createViewsInSource) {
                createViewBuffer.append(selectBuffer2.toString() + 
                        "\nUNION ALL\n" + 
                        selectBuffer1.toString());
            }
            else {
                createViewBuffer.append(selectBuffer1.toString() + 
                        "\nUNION ALL\n" + 
                        selectBuffer2.toString());
            }
        }
        else {
            createViewBuffer.append(selectBuffer1.toString());
        }
		
		return createViewBuffer.toString();
	}

    // Replaces the synonyms of non-managed tables with LOB/LONG columns by views.
    protected void createViewsForNonManagedLobTables(int jobStepId,
            String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
            String destinationSchemaName,
            JdbcTemplate destinationJdbcTemplate,
            String dbLink,
            String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
            int productFamilyId, int pfvId,
            boolean createViewsInSource, boolean createCombinedView)
        throws Exception {
    	
        // Finds the owner's tables, read over the link when one is given, that have a BLOB, CLOB,
        // LONG or LONG RAW column and a synonym of the same name in the connection user's schema.
        // Each is rebuilt in unmanaged mode, so it reads the table over the link and fetches LOB
        // values through the package with that link.
        String stmt = 
            "select distinct t.table_name from ALL_TABLES" + (dbLink != null ? "@" + dbLink : "") + " t, " +
            "      ALL_TAB_COLUMNS" + (dbLink != null ? "@" + dbLink : "") + " c " + 
            " where t.owner = c.owner and t.table_name = c.table_name" +
            " and t.owner = ? and c.data_type in ('BLOB', 'CLOB', 'LONG', 'LONG RAW')" + 
            " and exists (select 1 from USER_SYNONYMS s where s.synonym_name = t.table_name)" + 
            " order by 1";
	
        List<String> tableNames = null;
        
        Object[] args = new Object[] { sourceSchemaName };
        tableNames = dataAccessJdbcTemplate.queryForList(stmt, args, String.class);

        List<Exception> exceptions = new ArrayList<Exception>();
        Connection sourceConnection = null;
        try {
            // The source connection is used to describe the tables
            // in order to get their column list
            sourceConnection = 
                    sourceJdbcTemplate.getDataSource().getConnection();
            
            for (String tableName : tableNames) {
                log.debug("Creating view " + tableName);
                
                String createViewStmt =
                    getCreateViewStatement(
                        jobStepId, 
                        sourceSchemaName, tableName, 
                        sourceJdbcTemplate, sourceConnection, 
                        destinationSchemaName, 
                        destinationJdbcTemplate, 
                        dbLink,
                        dataAccessUserName, 
                        dataAccessJdbcTemplate, 
                        productFamilyId, pfvId, 
                        false, false, true);

                // The synonym must go before the view can take its name. Failures here are ignored
                // and the CREATE is still attempted.
                try {
                    if (synonymExists(dataAccessJdbcTemplate,
                        dataAccessUserName, tableName)) {
                        
                        dropSynonym(dataAccessJdbcTemplate, dataAccessUserName, tableName);
                    }
                }
                catch (Exception e) {
                }
                                
                // Only a DataAccessException is collected as a warning. Any other exception leaves
                // the method at once and is counted as an error by the caller.
                try {
                    dataAccessJdbcTemplate.execute(createViewStmt);
                }
                catch (DataAccessException e) {
                    logWarningToDB(jobStepId, e.getMessage());
                    exceptions.add(e);
                }
            }
        }
        finally {
            if (sourceConnection != null && !sourceConnection.isClosed()) {
                sourceConnection.close();
            }
        }
        // Collected failures are thrown as one WarningException with joined messages and
        // concatenated stack traces.
        if (exceptions.size() == 0) {
        }
        else {
            StringBuffer cause = new StringBuffer("");
            List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
            for (Exception e : exceptions) {
                e.printStackTrace();
                if (!"".equals(cause.toString().trim())) {
                    cause.append("\n");
                }
                cause.append(e.getMessage());
                stackTrace.addAll(Arrays.asList(e.getStackTrace()));
            }

            Exception e = new WarningException(cause.toString());
            StackTraceElement[] stackTraceArray = new StackTraceElement[stackTrace.size()];
            for (int i = 0; i < stackTrace.size(); i++) {
                stackTraceArray[i] = stackTrace.get(i);
            }
            e.setStackTrace(stackTraceArray);
            throw e;
        }
    }
	
	/**
	 * The vendor code is read only from an SQLException cause. Any other cause, null included,
	 * gives 0, which matches no special case in the callers.
	 */
	private int getErrorCode(Throwable cause) {
		if (cause instanceof SQLException) {
			SQLException se = (SQLException) cause;
			return se.getErrorCode();
		}
		return 0;
	}
	
	/**
	 * A table counts as managed when XA_WORK_HISTORY_TABLES in the connection's schema lists its
	 * exact name.
	 */
	protected boolean isManagedTable(JdbcTemplate jdbcTemplate, String objectName) {
		String sql = 
		    "SELECT COUNT(*) FROM XA_WORK_HISTORY_TABLES WHERE TABLE_NAME = ?";
		int count = 1;
		count = jdbcTemplate.queryForInt(sql, new Object[]{objectName});
        
		return count > 0;
	}

    /**
     * Runs one statement on the given connection without Spring's exception translation, and
     * closes the statement even on failure.
     */
    private void executeDDL(Connection conn, String sql) 
        throws Exception {
        
        PreparedStatement pstmt = null;
        
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.execute();
        }
        finally {
            if (pstmt != null) pstmt.close();
        }
    }

    /**
     * Runs only for data access schemas in the source database. It first drops every ORG_SEC
     * policy already attached to the data access schema. It then reads the source schema's ORG_SEC
     * policies and adds each again on the same-named object in the data access schema with the
     * same policy function. Every call failure is only logged as a warning.
     */
    protected void addR12SecurityPolicies(int jobStepId, int productFamilyVersionId,
            JdbcTemplate sourceJdbcTemplate, String sourceSchemaName,
            JdbcTemplate dataAccessJdbcTemplate, String dataAccessUserName) 
        throws Exception {
        
        logToDB(jobStepId, "Adding Oracle Applications R12 Multi-Org Access Control Policies");
        
        // Drop the existing security policies from the data access schema
        log.info("Dropping existing security policies");
        Connection conn = 
                sourceJdbcTemplate.getDataSource().getConnection();  
        
        try {
            StringBuffer buf = new StringBuffer();
            
            buf.append("select\n");
            // The dictionary query itself produces one DBMS_RLS.DROP_POLICY call per policy, with
            // owner, object and policy name written in as quoted literals.
            buf.append("    'DBMS_RLS.DROP_POLICY(' || \n");
            buf.append("        'object_schema => ''' || object_owner || ''', ' || \n");
            buf.append("        'object_name => ''' || object_name || ''', ' || \n");
            buf.append("        'policy_name => ''' || policy_name || ''');' sql \n");
            buf.append("from " + (dbaViewAccess ? "DBA" : "ALL") + "_POLICIES\n");
            buf.append("where object_owner = ?\n");
            buf.append("and policy_name = ?\n");
            buf.append("order by object_owner, object_name\n");
            
            List<String> statements = 
                sourceJdbcTemplate.queryForList(
                        buf.toString(),
                        new Object[] { dataAccessUserName.toUpperCase(), "ORG_SEC" },
                        String.class);
            
            for (String statement : statements) {                
                try {
                    // Wrapping the generated call in BEGIN ... END; makes it a runnable PL/SQL
                    // block.
                    statement = "BEGIN " + statement + " END;";
                    log.info(statement);
                    executeDDL(conn, statement);
                }
                catch (Exception e) {
                    logWarningToDB(jobStepId, statement);
                    logWarningToDB(jobStepId, e.getMessage());
                }
            }
    
            // Re-add the security policies
            log.info("Adding security policies");
            
            // Turn the rows of the policies view of the source schema into
            // DBMS_RLS.ADD_POLICY calls for the data access schema.
            buf = new StringBuffer();
            buf.append("select\n");
            buf.append("    'DBMS_RLS.ADD_POLICY(' || \n");
            // The data access user is written into the generated text as the object schema, so the
            // new policy protects the data access schema's objects. For example:
            // DBMS_RLS.ADD_POLICY(object_schema => 'DA', object_name => 'T', policy_name =>
            // 'ORG_SEC', ...).
            buf.append("        'object_schema => ''' || '" + dataAccessUserName.toUpperCase() + "' || ''', ' || \n");
            buf.append("        'object_name => ''' || object_name || ''', ' ||\n");
            buf.append("        'policy_name => ''' || policy_name || ''', ' || \n");
            buf.append("        'function_schema => ''' || pf_owner || ''', ' || \n");
            buf.append("        'policy_function => ''' || policy_function || ''', ' || \n");
            buf.append("        'statement_types => ''' || statement_types || ''', ' || \n");
            buf.append("        'update_check => ' || chk_option || ', ' || \n");
            buf.append("        'enable => ' || enable || ', ' ||\n");
            buf.append("        'static_policy => ' || static_policy || ', ' || \n");
            buf.append("        'policy_type => DBMS_RLS.' || policy_type || ', ' || \n");
            buf.append("        'long_predicate => ' || long_predicate || \n");
            buf.append("        ');' sql\n");
            buf.append("from (\n");
            buf.append("    select\n");
            buf.append("        object_owner,\n");
            buf.append("        object_name,\n");
            buf.append("        policy_name,\n");
            buf.append("        pf_owner,\n");
            buf.append("        package || '.' || function policy_function,\n");
            // The statement types are joined from the YES flags, each with a trailing comma. For
            // example, SEL and UPD set to YES give 'SELECT,UPDATE,'.
            buf.append("        decode(sel, 'YES', 'SELECT,', null) || \n");
            buf.append("        decode(ins, 'YES', 'INSERT,', null) || \n");
            buf.append("        decode(upd, 'YES', 'UPDATE,', null) || \n");
            buf.append("        decode(del, 'YES', 'DELETE,', null) statement_types,\n");
            // YES/NO flags become the PL/SQL literals TRUE or FALSE, written unquoted into the
            // call.
            buf.append("        decode(chk_option, 'YES', 'TRUE', 'FALSE') chk_option,\n");
            buf.append("        decode(enable, 'YES', 'TRUE', 'FALSE') enable,\n");
            buf.append("        decode(static_policy, 'YES', 'TRUE', 'FALSE') static_policy,\n");
            buf.append("        policy_type,\n");
            buf.append("        decode(long_predicate, 'YES', 'TRUE', 'FALSE') long_predicate\n");
            buf.append("    from " + (dbaViewAccess ? "DBA" : "ALL") + "_POLICIES\n");
            buf.append("    where object_owner = ?\n");
            buf.append("    and policy_name = ?\n");
            buf.append("    order by object_owner, object_name\n");
            buf.append(")\n");
            
            statements = 
                    sourceJdbcTemplate.queryForList(
                        buf.toString(),
                        new Object[] { sourceSchemaName.toUpperCase(), "ORG_SEC" },
                        String.class);
            
            for (String statement : statements) {            
                try {
                    statement = "BEGIN " + statement + " END;";
                    log.info(statement);
                	
                    executeDDL(conn, statement);
                }
                catch (Exception e) {
                    logWarningToDB(jobStepId, statement);
                    logWarningToDB(jobStepId, e.getMessage());
                }
            }
        }
        finally {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        }
    }

    /**
     * Returns 1 when VALLAZA_PLAN_TABLE already existed, in which case it is truncated, and 0
     * when it was created here. The closing explain of SELECT * FROM DUAL makes an unusable plan
     * table fail here rather than inside the view loop.
     */
    private int createPlanTable(JdbcTemplate jdbcTemplate, String userName, int platformId) 
        throws Exception {
        // Return codes: 1 when the plan table already existed, 0 when it was created here.
        int none = 0, table = 1;
        
        DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", platformId);

        boolean tableExists =
            dbUtilsDAO.doesTableExist("VALLAZA_PLAN_TABLE", userName, jdbcTemplate);
        
        if (tableExists) {
            // An existing plan table is emptied so rows from earlier runs do not remain.
            jdbcTemplate.execute("TRUNCATE TABLE VALLAZA_PLAN_TABLE");
        }
        else {
            log.debug("Creating table VALLAZA_PLAN_TABLE");
            
            jdbcTemplate.execute("create table VALLAZA_PLAN_TABLE (" +
            		"statement_id \tvarchar2(30)," +
            		"timestamp    \tdate," +
            		"remarks      \tvarchar2(80)," +
            		"operation    \tvarchar2(30)," +
            		"options       \tvarchar2(255)," +
            		"object_node  \tvarchar2(128)," +
            		"object_owner \tvarchar2(30)," +
            		"object_name  \tvarchar2(30)," +
            		"object_instance numeric," +
            		"object_type     varchar2(30)," +
            		"optimizer       varchar2(255)," +
            		"search_columns  number," +
            		"id\t\tnumeric," +
            		"parent_id\tnumeric," +
            		"position\tnumeric," +
            		"cost\t\tnumeric," +
            		"cardinality\tnumeric," +
            		"bytes\t\tnumeric," +
            		"other_tag       varchar2(255)," +
            		"partition_start varchar2(255)," +
            		"partition_stop  varchar2(255)," +
            		"partition_id    numeric," +
            		"other\t\tlong," +
            		"distribution    varchar2(30)," +
            		"cpu_cost\tnumeric," +
            		"io_cost\t\tnumeric," +
            		"temp_space\tnumeric," +
            		"access_predicates varchar2(4000)," +
            		"filter_predicates varchar2(4000))");
        }
        
        String explainPlanCheckSql = "explain plan into VALLAZA_PLAN_TABLE for SELECT * FROM DUAL";
        
        jdbcTemplate.execute(explainPlanCheckSql);
        
        return tableExists ? table : none;
    }
    
    /**
     * Drops VALLAZA_PLAN_TABLE through the platform's DBUtilsDAO, only after checking that it
     * exists.
     */
    private void dropPlanTable(JdbcTemplate jdbcTemplate, String userName, int platformId) 
        throws Exception {
        
        log.debug("Dropping table VALLAZA_PLAN_TABLE");

        DBUtilsDAO dbUtilsDAO = 
            (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", platformId);
        
        boolean tableExists =
            dbUtilsDAO.doesTableExist("VALLAZA_PLAN_TABLE", userName, jdbcTemplate);
        
        if (tableExists) {
            dbUtilsDAO.dropTable("VALLAZA_PLAN_TABLE", userName, jdbcTemplate);
        }
    }
    
	private String replaceSingleLineComments(String sql) {
	    StringBuffer strSQL = new StringBuffer(sql);

	    while(strSQL.toString().contains("--")){
	            int commentStartIndex = strSQL.indexOf("--");
	            int commentEndIndex = strSQL.indexOf("\n", commentStartIndex);

	            strSQL.replace(commentStartIndex, commentStartIndex+2, "/*");
	            strSQL.replace(commentEndIndex, commentEndIndex+1, "*/\n");
	    }
		
		return strSQL.toString();
	}
	
    /**
     * Every column name in generated view text passes through here.
     */
    private static String quote(String str) {
        return StringUtil.surroundWithQuotes(str);
    }
}
