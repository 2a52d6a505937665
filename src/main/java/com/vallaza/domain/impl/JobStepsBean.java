package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One step of a job (AM_JOB_STEPS): the program it runs, its place in the job (steps with the same
 * stepSeq run side by side), its flags, status and parameter values.
 */
public class JobStepsBean extends DomainImpl implements Cloneable {

	private static final long serialVersionUID = 1L;

	private int jobStepId;
	private int jobId;
	private String stepName;
	private int stepSeq;
	private String statusCode;
	private boolean notifyFlag;
	private boolean pauseFlag;
	private int createdBy;
	private Date startTime;
	private Date endTime;
	private ProgramBean program;
	private List<JobStepParamsBean> jobStepParams = new ArrayList<JobStepParamsBean>();

	public int getJobStepId() {
		return jobStepId;
	}

	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public int getStepSeq() {
		return stepSeq;
	}

	public void setStepSeq(int stepSeq) {
		this.stepSeq = stepSeq;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isNotifyFlag() {
		return notifyFlag;
	}

	public void setNotifyFlag(boolean notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	public boolean isPauseFlag() {
		return pauseFlag;
	}

	public void setPauseFlag(boolean pauseFlag) {
		this.pauseFlag = pauseFlag;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public ProgramBean getProgram() {
		return program;
	}

	public void setProgram(ProgramBean program) {
		this.program = program;
	}

	public List<JobStepParamsBean> getJobStepParams() {
		return jobStepParams;
	}

	public void setJobStepParams(List<JobStepParamsBean> jobStepParams) {
		this.jobStepParams = jobStepParams;
	}

	/**
	 * A copy that has its own parameter list holding copies of the parameters, so setting a
	 * parameter value on one clone leaves the original and the other clones as they are. The
	 * program bean is shared.
	 */
	@Override
	public Object clone() {
		JobStepsBean copy;
		try {
			copy = (JobStepsBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		if (jobStepParams != null) {
			copy.jobStepParams = new ArrayList<JobStepParamsBean>(jobStepParams.size());
			for (JobStepParamsBean param : jobStepParams) {
				copy.jobStepParams.add(param == null ? null : (JobStepParamsBean) param.clone());
			}
		}
		return copy;
	}

	@Override
	public String toString() {
		return "step " + jobStepId + " \"" + stepName + "\" seq " + stepSeq + " (" + statusCode + ")";
	}
}
