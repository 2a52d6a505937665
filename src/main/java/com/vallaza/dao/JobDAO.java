package com.vallaza.dao;

import java.util.List;

import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;

/** Jobs, their steps, step parameters and step logs (AM_JOBS, AM_JOB_STEPS, AM_JOB_STEP_PARAMS, AM_JOB_STEP_LOGS). */
public interface JobDAO {

	/** The job row with its steps; EmptyResultDataAccessException when there is none. */
	JobBean getJob(int jobId);

	/** The job row with its steps (each with program and parameters). */
	JobBean getJobDetails(int jobId);

	/** The job's steps ordered by STEP_SEQ, then JOB_STEP_ID, each with program and parameters. */
	List<JobStepsBean> getJobSteps(int jobId);

	List<JobStepParamsBean> getJobStepParams(int jobStepId);

	/** The step row with program and parameters; EmptyResultDataAccessException when there is none. */
	JobStepsBean getJobStep(int jobStepId);

	/** Jobs of the program's steps whose status is neither C (complete) nor T (terminated). */
	List<JobBean> getJobsOtherThanCompletedAndTerminated(int programId);

	int getScheduleId(int jobId);

	void insertJobStepLog(int jobStepId, String message);

	/** True when no job of the definition is new, running or paused (N, R, P). */
	boolean isDefnRunnable(int defnId);

	void updateJobStatus(Integer jobId, String statusCode);

	void updateJobStepStatus(Integer jobStepId, String statusCode);

	// used by the scheduler

	int[] insertJob(List<JobBean> jobs);

	/**
	 * Status R claims a new job (only from N; false when it is not N) and sets START_DATE; any other
	 * status sets END_DATE (cleared for P). Returns whether the row changed.
	 */
	boolean updateJobStatusWithTime(int jobId, String statusCode);

	/** Sets the step status and START_DATE (status R) or END_DATE (C, W, E, T, P, A). */
	void updateJobStepStatusWithTime(int jobStepId, String statusCode);

	/** Job ids of the schedule, oldest first. */
	List<Integer> getJobIdsForSchedule(int scheduleId);

	/** Job ids with the given status, oldest first. */
	List<Integer> getJobIdsByStatus(String statusCode);
}
