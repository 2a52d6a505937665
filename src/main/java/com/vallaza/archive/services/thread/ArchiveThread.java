/*
 * Holds the identity, job and step ids, and in-memory flags shared by archive step threads, and
 * writes each thread's status code to the job step thread table. A subclass's run calls
 * threadPreProcess ("R") before its work and threadPostProcess ("C") after success. On failure it
 * calls threadErrorProcess ("E"), or pauseThread ("P") when pausing. Each DAO is looked up through
 * AMBeanFactory with the home platform id. The aborted flag is only set in memory, with no status
 * write.
 */
package com.vallaza.archive.services.thread;

import com.vallaza.dao.JobDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;

/**
 * Base class for archive job step threads. Tracks thread state and records
 * the thread status in the job step thread table.
 */
public abstract class ArchiveThread implements AMThread {

	private static final String GROUP_PREFIX = "STEP$";

	/**
	 * Defaults to platform 1 and picks the platform passed to every AMBeanFactory lookup in this
	 * class, so it must be set before any status method runs.
	 */
	private int homePlatformId = 1;

	private int threadId;

	private int[] parentThreadIds;

	private String threadName;

	private int threadPriority = 1;

	Exception errorStack;

	private int jobId;

	private int jobStepId;

	private boolean aborted = false;

	protected boolean paused = false;

	private boolean completed = false;

	/**
	 * Starts as true, so a thread resumes unless setRunOrResumeMode is called with "N" or null.
	 */
	private boolean isResumeMode = true;

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return this.homePlatformId;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void abort() {
		this.aborted = true;

	}

	public boolean pause() {
		return false;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Joins the prefix with the job step id, e.g. step 42 gives "STEP$42".
	 */
	public String getGroupId() {
		return GROUP_PREFIX + getJobStepId();
	}

	@Override
	public int getId() {
		return this.threadId;
	}

	public String getName() {
		return this.threadName;
	}

	public int[] getParentIds() {
		return this.parentThreadIds;
	}

	public int getPriority() {
		return this.threadPriority;
	}

	public void setPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public void notifyCompletion() {

	}

	public int[] getParentThreadIds() {
		return parentThreadIds;
	}

	public void setId(int threadId) {
		this.threadId = threadId;

	}

	public void setParentIds(int[] parentThreadIds) {
		this.parentThreadIds = parentThreadIds;

	}

	public void setName(String threadName) {
		this.threadName = threadName;

	}

	public Exception getErrorStack() {
		return errorStack;
	}

	public void setComplete(boolean complete) {
		completed = complete;
	}

	public boolean isComplete() {
		return completed;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getJobStepId() {
		return jobStepId;
	}

	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	/**
	 * Writes status "E" first, then the exception message, then one job step log row per stack
	 * frame, and keeps the exception for getErrorStack last. If a DAO call throws, the later steps
	 * are skipped.
	 */
	public void threadErrorProcess(Exception ex) {
		ex.printStackTrace();

		// Update step status as Error
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get(
				"jobStepThreadDAO", this.getHomePlatformId());
		amJobStepThreadDAO.updateJobStepThreadStatus(this.threadId, "E");

		// write error to job step log
		JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao", this.getHomePlatformId());
		jobDAO.insertJobStepLog(this.jobStepId, ex.getMessage());
		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++){
			jobDAO.insertJobStepLog(this.jobStepId, elements[i].toString());
		}

		this.errorStack = ex;
	}

	public void threadPreProcess() {
		// Update Thread status as Running
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get(
				"jobStepThreadDAO", this.getHomePlatformId());
		amJobStepThreadDAO.updateJobStepThreadStatus(this.threadId, "R");

	}

	public void threadPostProcess() {
		// Update Thread status as Completed
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get(
				"jobStepThreadDAO", this.getHomePlatformId());
		amJobStepThreadDAO.updateJobStepThreadStatus(this.threadId, "C");

		// Set only after the status write returns, so a failing DAO call leaves the thread not
		// complete.
		completed = true;
	}

	/**
	 * Update Thread status as Pause
	 */
	public void pauseThread() {
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get(
				"jobStepThreadDAO", this.getHomePlatformId());
		amJobStepThreadDAO.updateJobStepThreadStatus(this.threadId, "P");

		// Like completion, the paused flag changes only after the "P" status write succeeds.
		paused = true;
	}

	public boolean isResumeMode() {
		return isResumeMode;
	}

	/**
	 * SetRunMode or resume
	 * 
	 * @param flag
	 *            ("N" or null = run, anything else = resume)
	 */
	public void setRunOrResumeMode(String flag) {
		// The match is case-sensitive: "N" or null selects run mode, while "n", "" or "Y" select
		// resume mode.
		if ("N".equals(flag)
				|| flag == null) {
			isResumeMode = false;
		} else {
			isResumeMode = true;
		}
	}
}
