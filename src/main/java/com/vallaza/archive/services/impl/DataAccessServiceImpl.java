/*
 * Creates access views between a source and a target repository by calling a DataAccessDAO,
 * fetched with the source platform id, at most twice. The query-user call comes first and the
 * combined-user call second, and each runs only if its user name is non-blank. Failures from
 * either call are logged to the job step instead of propagating, so the second call still runs
 * after the first fails; flags and comma-joined user names record each outcome. After both calls
 * the method throws once: on warnings only, on any error, or when neither user was given.
 * setAMHome must run before execute, which reads the home bean's platform id.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.DataAccessDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;
import com.vallaza.services.exception.CompletedWithWarningsException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the service for the creating the seamless access
 * between source and target databases.
 */
public class DataAccessServiceImpl implements Service, InformiaArchiveConstants {

    /**
     * Assigned only by setAMHome; execute dereferences it, so calling execute first throws
     * NullPointerException.
     */
    private DbDataRepositoryBean homeBean;
    private static final String SRC_REP_PARAM_NAME = "SRC_REP_ID";
    private static final String DEST_REP_PARAM_NAME = "DEST_REP_ID";
    private static final String COMBINED_USER_PARAM_NAME = "COMBINED_USERNAME";
    private static final String USER_LOCATION = "WHERE_IS_USER";
    private static final String QUERY_USER_PARAM_NAME = "QUERY_USERNAME";
    private static final String DB_LINK_PARAM_NAME = "DBLINK";
    /**
     * Compared case-insensitively with WHERE_IS_USER, so "s" also selects the source side, and any
     * other value leaves createViewsInSource false.
     */
    public static final String SOURCE = "S";

    /**
     *   Executes the service.
     *   @param jobId The job id.
     *   @param jobStepId The job step id.
     *   @param args The arguments of the service.
     *   @throws Exception Any kind of exception.
     */
    @SuppressWarnings("unchecked")
    public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {

        // Both ids and DBLINK are required: a missing one throws NullPointerException and a
        // non-numeric id throws NumberFormatException, before any view is attempted or anything is
        // logged.
        int sourceRepId = Integer.parseInt(args.get(SRC_REP_PARAM_NAME).toString());
        int targetRepId = Integer.parseInt(args.get(DEST_REP_PARAM_NAME).toString());
        String dbLink = args.get(DB_LINK_PARAM_NAME).toString();

        // get the platform id for the source repo
        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", homeBean.getPlatformId());
        // Both the DataAccessDAO and the JobDAO used for logging below are fetched with this
        // platform id.
        int sourcePlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);

        // track which views were created and where exceptions or warnings occurred
        boolean createdCombinedViews = false;
        boolean createdQueryViews = false;
        boolean exceptionOccured = false;
        boolean completedWithWarningExceptionOccured = false;
        // Empty strings let the length checks below decide whether a ", " separator is needed
        // before appending a user name.
        String exceptionOccuredInSchema = "";
        String completedWithWarningExceptionOccuredInSchema = "";

        // check if the data access step needs to create query views
        if ( (args.containsKey(QUERY_USER_PARAM_NAME))
              && (args.get(QUERY_USER_PARAM_NAME) != null)
              && (args.get(QUERY_USER_PARAM_NAME).toString().trim().length() > 0)) {

            // this step will create the query views.
            boolean createCombinedViews = false;

            String dataAccessUserName = args.get(QUERY_USER_PARAM_NAME).toString();
            // WHERE_IS_USER is read outside the try, so if it is missing while a user name is
            // given, the NullPointerException escapes uncaught and stops the whole method.
            String dataAccessLocation = args.get(USER_LOCATION).toString();

            DataAccessDAO dataAccessDAO = (DataAccessDAO)
            		AMBeanFactory.get("dataAccessDAO", sourcePlatformId);

            boolean createViewsInSource = false;
            if (dataAccessLocation.equalsIgnoreCase(SOURCE)) {
                createViewsInSource = true;
            }

            // Errors are caught here instead of propagated so the combined-view call still runs.
            // The warning case is matched first, so it is recorded separately from errors.
            try {
                dataAccessDAO.execute(jobId,
                                      jobStepId,
                                      sourceRepId,
                                      targetRepId,
                                      createViewsInSource,
                                      createCombinedViews,
                                      dataAccessUserName,
                                      dbLink);
            } catch (CompletedWithWarningsException e) {
                JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", sourcePlatformId);
            	// The step log gets a fixed message, and the warning's own text goes only to the
            	// class logger.
            	jobDAO.insertJobStepLog(jobStepId, "Job completed with warnings.");
                log.warn(e.getMessage());
                completedWithWarningExceptionOccured = true;
                completedWithWarningExceptionOccuredInSchema = dataAccessUserName;
            } catch (Exception e) {
                JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", sourcePlatformId);
                jobDAO.insertJobStepLog(jobStepId, e.getMessage());
                // get stack trace
                StackTraceElement[] stackTrace = e.getStackTrace();
                // Each stack frame is written as a separate job step log entry after the exception
                // message.
                for (int i = 0; i < stackTrace.length; i++) {
                    jobDAO.insertJobStepLog(jobStepId, stackTrace[i].toString());
                }
                exceptionOccured = true;
                // This is the first possible entry, so it is assigned without a separator.
                exceptionOccuredInSchema = dataAccessUserName;
            }
            // Set even when the call failed. It records that a query user was supplied, which is
            // all the final argument check needs.
            createdQueryViews = true;
        }

        // check if the data access step needs to create combined views
        if ( (args.containsKey(COMBINED_USER_PARAM_NAME))
              && (args.get(COMBINED_USER_PARAM_NAME) != null)
              && (args.get(COMBINED_USER_PARAM_NAME).toString().trim().length() > 0)) {

            boolean createCombinedViews = true;

            String dataAccessUserName = args.get(COMBINED_USER_PARAM_NAME).toString();
            String dataAccessLocation = args.get(USER_LOCATION).toString();

            DataAccessDAO dataAccessDAO = (DataAccessDAO)
            		AMBeanFactory.get("dataAccessDAO", sourcePlatformId);

            boolean createViewsInSource = false;
            if (dataAccessLocation.equalsIgnoreCase(SOURCE)) {
                createViewsInSource = true;
            }

            try {
                dataAccessDAO.execute(jobId,
                                      jobStepId,
                                      sourceRepId,
                                      targetRepId,
                                      createViewsInSource,
                                      createCombinedViews,
                                      dataAccessUserName,
                                      dbLink);
            } catch (CompletedWithWarningsException e) {
                JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", sourcePlatformId);
                jobDAO.insertJobStepLog(jobStepId, "Job completed with warnings.");
                log.warn(e.getMessage());
                completedWithWarningExceptionOccured = true;
                // For example, if query user QU warned above and combined user CU warns now, "QU"
                // becomes "QU, CU"; if only CU warns, the result is "CU".
                if (completedWithWarningExceptionOccuredInSchema.trim().length() > 0) {
                   completedWithWarningExceptionOccuredInSchema = completedWithWarningExceptionOccuredInSchema + ", ";
                }
                completedWithWarningExceptionOccuredInSchema = completedWithWarningExceptionOccuredInSchema + dataAccessUserName;
            } catch (Exception e) {
                JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", sourcePlatformId);
                jobDAO.insertJobStepLog(jobStepId, e.getMessage());
                // get stack trace
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (int i = 0; i < stackTrace.length; i++) {
                    jobDAO.insertJobStepLog(jobStepId, stackTrace[i].toString());
                }
                exceptionOccured = true;
                if (exceptionOccuredInSchema.trim().length() > 0) {
                    exceptionOccuredInSchema = exceptionOccuredInSchema + ", ";
                }
                exceptionOccuredInSchema = exceptionOccuredInSchema + dataAccessUserName;
            }
            // As with createdQueryViews, this means the combined user was supplied, not that the
            // views exist.
            createdCombinedViews = true;
        }

        // These three outcome checks exclude one another. When nothing failed, none of them fires
        // and control reaches the argument check.
        if ((!exceptionOccured)
            && (completedWithWarningExceptionOccured)) {
            throw new CompletedWithWarningsException("Completed With Warnings for " +
                        completedWithWarningExceptionOccuredInSchema + "; please check complete logs");
        }

        if ((exceptionOccured)
        	&& (!completedWithWarningExceptionOccured)) {
            throw new Exception("An exception occured for " + exceptionOccuredInSchema
                                + "; please check complete logs");
        }

        // A mixed outcome is thrown as a plain Exception, so an error takes precedence over a
        // warning. For example: "Completed With Warnings for QU; and an exception occured for CU;
        // please check complete logs".
        if ((exceptionOccured)
            && (completedWithWarningExceptionOccured)) {
            throw new Exception("Completed With Warnings for " +
                                completedWithWarningExceptionOccuredInSchema + "; " +
                                "and an exception occured for " +
                                exceptionOccuredInSchema + "; please check complete logs");
        }

        // Reached only when no call failed. If neither user name was supplied, no DAO call ran,
        // and this rejects the arguments.
        if ((!createdQueryViews)
            && (!createdCombinedViews)) {
            throw new Exception("Provide either combined schema details, query schema " +
                                "details, or both.");
        }
    }

    /**
     *   Sets the AM home data repository.
     *   @param homeBean The AM home data repository.
     */
    public void setAMHome(DbDataRepositoryBean homeBean) {

        this.homeBean = homeBean;
    }

    /**
     * getClass() returns the runtime class, so a subclass logs under its own name; transient keeps
     * the logger out of Java serialization.
     */
    protected transient Log log = LogFactory.getLog(getClass());
}
