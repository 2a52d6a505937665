package com.vallaza.domain.impl;

/**
 * One thread row of a job step (AM_JOB_STEP_THREADS). parentThreadIds are the thread ids that
 * must finish first; null or empty when there are none.
 */
public class JobStepThreadBean extends DomainImpl {

	private int jobStepThreadId;
	private int jobStepId;
	private String threadName;
	private String threadStatus;
	private int[] parentThreadIds;

	public int getJobStepThreadId() {
		return jobStepThreadId;
	}

	public void setJobStepThreadId(int jobStepThreadId) {
		this.jobStepThreadId = jobStepThreadId;
	}

	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getThreadStatus() {
		return threadStatus;
	}

	public void setThreadStatus(String threadStatus) {
		this.threadStatus = threadStatus;
	}

	public int[] getParentThreadIds() {
		return parentThreadIds;
	}

	public void setParentThreadIds(int[] parentThreadIds) {
		this.parentThreadIds = parentThreadIds;
	}

}
