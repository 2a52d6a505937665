package com.vallaza.dao;

import java.util.List;
import java.util.Map;

import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProgramDetailsBean;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.SchedulerBean;

/**
 * Schedules (AM_SCHEDULES: one definition due at START_DATE; STATUS D held, N waiting, R taken by
 * the scheduler, C complete, E error) and job control requests (AM_JOB_REQUESTS: PAUSE, RESUME or
 * TERMINATE of a job, carried out by the scheduler; STATUS N new, R taken, C done, E failed).
 */
public interface SchedulerDAO {

	String ACTION_PAUSE = "PAUSE";
	String ACTION_RESUME = "RESUME";
	String ACTION_TERMINATE = "TERMINATE";

	/** The newest job of the definition, or null. */
	Integer getJobId(int defnId);

	/** The processes (AM_PROCESS) with the name. */
	List<ProcessBean> getProcessDetails(String processName);

	/** The programs of the process's steps, in step order. */
	List<ProgramDetailsBean> getProgramDetails(int processId);

	List<ProgramParamBean> getProgramParamDetails(int programId);

	/**
	 * Inserts a held schedule (status D) for each of the bean's definitions, in list order, and
	 * returns the id of the first.
	 */
	int createScheduleOnly(SchedulerBean schedulerBean, int userId);

	/** Makes the held schedule due now (status N). */
	void startScheduleOnly(SchedulerBean schedulerBean, int userId, int scheduleId);

	/** Inserts a schedule due now (status N) for each of the bean's definitions and returns the id of the first. */
	int createSchedule(SchedulerBean schedulerBean, int userId);

	/** Inserts a waiting schedule for one definition, due now, and returns its id. */
	int insertScheduleForDefinition(int defnId, int userId);

	/** Asks the scheduler to pause the job (a PAUSE request). */
	void pauseJob(int jobId, int userId);

	/** Asks the scheduler to resume the job (a RESUME request). */
	void resumeJob(int jobId, int userId);

	/** Asks the scheduler to terminate the job (a TERMINATE request). */
	void terminateJob(int jobId, int userId);

	// used by the scheduler

	/** Ids of the waiting schedules whose START_DATE has passed, oldest first. */
	List<Integer> getDueScheduleIds();

	/** Sets the schedule from N to R (and LAST_RUN_DATE); false when another pass took it first. */
	boolean claimSchedule(int scheduleId);

	/** The AM_SCHEDULES row (upper-case column keys: SCHEDULE_ID, DEFINITION_ID, USER_ID, ...). */
	Map<String, Object> getSchedule(int scheduleId);

	/** Sets the schedule status (C, E). */
	void updateScheduleStatus(int scheduleId, String statusCode);

	/** The new job control requests: rows with REQUEST_ID, JOB_ID, ACTION_CODE, USER_ID, oldest first. */
	List<Map<String, Object>> getPendingJobRequests();

	/** Sets the request from N to R; false when another pass took it first. */
	boolean claimJobRequest(int requestId);

	/** Sets the request status (C done, E failed). */
	void updateJobRequestStatus(int requestId, String statusCode);
}
