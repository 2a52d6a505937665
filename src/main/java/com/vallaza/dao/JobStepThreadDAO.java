package com.vallaza.dao;

import java.util.List;

import com.vallaza.domain.impl.JobStepThreadBean;

/**
 * The threads of a job step (AM_JOB_STEP_THREADS). A step records each thread it starts; when the
 * step runs again after a failure or pause, it resumes only the rows that did not complete.
 */
public interface JobStepThreadDAO {

	/** True when one of the threads in the list has the id. */
	boolean doesJobStepThreadIdExistInList(int jobStepThreadId, List<JobStepThreadBean> threads);

	/** The step's thread rows whose status is not C, in the order they were inserted. */
	List<JobStepThreadBean> getExistingIncompleteJobStepThreads(int jobStepId);

	boolean hasAnyCompletedThreads(Integer jobStepId);

	/** Inserts a thread row with status N and returns its new id. parentThreadIds may be null. */
	int insertNewJobStepThreadDetails(int jobStepId, String threadName, int[] parentThreadIds);

	void updateJobStepThreadStatus(int jobStepThreadId, String statusCode);
}
