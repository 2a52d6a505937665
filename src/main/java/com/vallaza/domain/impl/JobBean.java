/*
 * Holds one job row and its steps as plain properties; beyond getters and setters it adds only a
 * short toString.
 */
package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A job (AM_JOBS): one run of a definition, with its steps in step order. statusCode is one of
 * N new, R running, C complete, W warnings, E error, P paused, T terminated.
 */
public class JobBean extends DomainImpl {

	private static final long serialVersionUID = 1L;

	private int jobId;
	private String name;
	private String description;
	private int definitionId;
	private int scheduleId;
	/**
	 * Any string is accepted, with no check against the listed codes, and the field stays null
	 * until it is set.
	 */
	private String statusCode;
	private int createdBy;
	private Date creationDate;
	/**
	 * startTime and endTime have setters but no getters here, so they cannot be read back through
	 * this class.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Starts as an empty list so steps can be added through getSteps() at once; setSteps replaces
	 * the list itself, and passing null makes getSteps() return null.
	 */
	private List<JobStepsBean> steps = new ArrayList<JobStepsBean>();

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(int definitionId) {
		this.definitionId = definitionId;
	}

	public int getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public List<JobStepsBean> getSteps() {
		return steps;
	}

	public void setSteps(List<JobStepsBean> steps) {
		this.steps = steps;
	}

	@Override
	public String toString() {
		// For example, jobId 42, name Nightly and status R give: job 42 "Nightly" (R); a null name
		// or status prints as null.
		return "job " + jobId + " \"" + name + "\" (" + statusCode + ")";
	}
}
