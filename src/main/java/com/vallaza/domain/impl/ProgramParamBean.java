/*
 * Holds a parameter's id, its name and its value as plain properties; the value stays a String
 * whatever the parameter's kind, and nothing here checks or converts it.
 */
package com.vallaza.domain.impl;

/**
 * A parameter of a program (AM_PROGRAM_PARAMS) and the value chosen for it.
 */
public class ProgramParamBean extends DomainImpl {

	private int programParamId;
	private String paramName;
	private String paramValue;

	public int getProgramParamId() {
		return programParamId;
	}

	public void setProgramParamId(int programParamId) {
		this.programParamId = programParamId;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

}
