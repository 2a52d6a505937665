/*
 * Declares a quick transaction restore job handler, registered as a bean under BEAN_NAME, that
 * adds jobs from a map of transactions and exposes its home platform, JDBC template, scheduler DAO
 * and running job. The string constants follow a module#name#operation pattern and name the
 * select, insert and delete statements for the restore queue and its parameters, plus lookups of
 * job status and error summary by schedule id.
 */
package com.vallaza.archive.services.jobhandler;

import com.vallaza.archive.domain.impl.QuickTxnRestoreJobBean;
import com.vallaza.dao.impl.SchedulerDAOImpl;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.util.Map;

public interface QuickTxnRestoreJobHandler {
	
	String BEAN_NAME = "quickTxnRestoreJobHandler";

    String SELECT_QUICK_RESTORE_QUEUE = "ARCHIVE#XA_QUICK_RESTORE_QUEUE#SELECT";
    String SELECT_QUICK_RESTORE_QUEUE_LIST = "ARCHIVE#XA_QUICK_RESTORE_QUEUE_LIST#SELECT";
    String INSERT_QUICK_RESTORE_QUEUE = "ARCHIVE#XA_QUICK_RESTORE_QUEUE#INSERT";
    String DELETE_QUICK_RESTORE_QUEUE = "ARCHIVE#XA_QUICK_RESTORE_QUEUE#DELETE";
    String SELECT_STATUS_BY_SCHEDULE_ID = "ARCHIVE#JOB_STATUS_BY_SCHEDULE_ID#SELECT";
    String SELECT_QUICK_RESTORE_QUEUE_PARAMS = "ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#SELECT";
    String DELETE_QUICK_RESTORE_QUEUE_PARAMS = "ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#DELETE";
    String INSERT_QUICK_RESTORE_QUEUE_PARAMS = "ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#INSERT";
    String SELECT_JOB_ERROR_SUMMARY = "ARCHIVE#JOB_ERROR_SUMMARY_BY_SCHEDULE_ID#SELECT";

    /**
     * The two overloads take either a job title or an int job id, each with transactions keyed by
     * string and carrying string-array values, and both return an int.
     */
    int addJob(String jobTitle, Map<String, String[]> queueTxns);
    int addJob(int amJobId, Map<String, String[]> queueTxns);

    int getHomePlatformId();

    void setHomePlatformId(int homePlatformId);

    AMJdbcTemplate getAmJdbcTemplate();

    void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate);

    SchedulerDAOImpl getSchedulerDAO();

    void setSchedulerDAO(SchedulerDAOImpl schedulerDAO);

    /**
     * Reports whether a job is running, next to the getter and setter for that
     * QuickTxnRestoreJobBean.
     */
    boolean isRunningJob();

    QuickTxnRestoreJobBean getRunningJob();

    void setRunningJob(QuickTxnRestoreJobBean runningJob);
}
