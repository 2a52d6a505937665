package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * One archive job (cycle) that can be restored. The start date is kept as display text.
 */
public class RestoreCycleBean extends DomainImpl {

	private int jobId;
	private String jobName;
	private String jobType;
	private String startDate;

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
