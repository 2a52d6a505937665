/*
 * One step parameter, held as name, value and display value, with ids linking it to its step and
 * its program parameter; JobStepsBean.clone clones these beans so that each step copy gets its own
 * parameters.
 */
package com.vallaza.domain.impl;

/**
 * One parameter value of a job step (AM_JOB_STEP_PARAMS).
 */
public class JobStepParamsBean extends DomainImpl implements Cloneable {

	private int jobStepParamId;
	private int jobStepId;
	private int programParamId;
	private String name;
	private String value;
	private String displayValue;
	private int createdBy;

	public void setJobStepParamId(int jobStepParamId) {
		this.jobStepParamId = jobStepParamId;
	}

	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	public int getProgramParamId() {
		return programParamId;
	}

	public void setProgramParamId(int programParamId) {
		this.programParamId = programParamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}


	/**
	 * A shallow copy: every field is a String or an int.
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies every field; CloneNotSupportedException cannot arise because the
			// class implements Cloneable, and it is rethrown unchecked so that clone declares no
			// checked exception.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
