/*
 * Carries one process step together with the options a definition may set for it. Each option
 * comes as a pair: an allowed flag from the process, and the chosen flag or command. The bean sets
 * each half on its own without checking one against the other, so a chosen flag can be true while
 * its allowed flag is false. Several fields, such as the process id, program id, program name and
 * enabled flag, can be set but have no getter here.
 */
package com.vallaza.domain.impl;

/**
 * One step of a process as offered to a definition. The *AllowedFlag fields say what the process
 * permits, the plain flags what the definition chose. programId and stepSequence are kept as text.
 */
public class ProcessStepBean extends DomainImpl {

	private int processStepId;
	private int processId;
	private String programId;
	private String programName;
	private String programDesc;
	private String stepSequence;
	/**
	 * Boolean flags default to false, so an option that is never set is neither allowed nor
	 * chosen.
	 */
	private boolean enabledFlag;
	private boolean notifyAllowedFlag;
	private boolean notifyFlag;
	private boolean pauseAllowedFlag;
	private boolean pauseFlag;
	private boolean skipAllowedFlag;
	private boolean skipFlag;
	private boolean rowCountReportAllowedFlag;
	private boolean rowCountReportFlag;
	private boolean preProcessCMDAllowedFlag;
	/**
	 * The two commands are spelled preProcessCMD and postprocessCMD, with different case, and the
	 * bean property names follow those spellings exactly.
	 */
	private String preProcessCMD;
	private boolean postprocessCMDAllowedFlag;
	private String postprocessCMD;

	public int getProcessStepId() {
		return processStepId;
	}

	public void setProcessStepId(int processStepId) {
		this.processStepId = processStepId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getProgramDesc() {
		return programDesc;
	}

	public void setProgramDesc(String programDesc) {
		this.programDesc = programDesc;
	}

	public String getStepSequence() {
		return stepSequence;
	}

	public void setStepSequence(String stepSequence) {
		this.stepSequence = stepSequence;
	}

	public void setEnabledFlag(boolean enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	/**
	 * Boolean getters use the get prefix rather than is; JavaBeans introspection accepts either
	 * form for a boolean property.
	 */
	public boolean getNotifyAllowedFlag() {
		return notifyAllowedFlag;
	}

	public void setNotifyAllowedFlag(boolean notifyAllowedFlag) {
		this.notifyAllowedFlag = notifyAllowedFlag;
	}

	public boolean getNotifyFlag() {
		return notifyFlag;
	}

	public void setNotifyFlag(boolean notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	public boolean getPauseAllowedFlag() {
		return pauseAllowedFlag;
	}

	public void setPauseAllowedFlag(boolean pauseAllowedFlag) {
		this.pauseAllowedFlag = pauseAllowedFlag;
	}

	public boolean getPauseFlag() {
		return pauseFlag;
	}

	public void setPauseFlag(boolean pauseFlag) {
		this.pauseFlag = pauseFlag;
	}

	public boolean getSkipAllowedFlag() {
		return skipAllowedFlag;
	}

	public void setSkipAllowedFlag(boolean skipAllowedFlag) {
		this.skipAllowedFlag = skipAllowedFlag;
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public void setSkipFlag(boolean skipFlag) {
		this.skipFlag = skipFlag;
	}

	public boolean getRowCountReportAllowedFlag() {
		return rowCountReportAllowedFlag;
	}

	public void setRowCountReportAllowedFlag(boolean rowCountReportAllowedFlag) {
		this.rowCountReportAllowedFlag = rowCountReportAllowedFlag;
	}

	public boolean getRowCountReportFlag() {
		return rowCountReportFlag;
	}

	public void setRowCountReportFlag(boolean rowCountReportFlag) {
		this.rowCountReportFlag = rowCountReportFlag;
	}

	/**
	 * Both command allowed flags have setters only, so whether a command is permitted cannot be
	 * read back through this class; only the command text can.
	 */
	public void setPreProcessCMDAllowedFlag(boolean preProcessCMDAllowedFlag) {
		this.preProcessCMDAllowedFlag = preProcessCMDAllowedFlag;
	}

	public String getPreProcessCMD() {
		return preProcessCMD;
	}

	public void setPreProcessCMD(String preProcessCMD) {
		this.preProcessCMD = preProcessCMD;
	}

	public void setPostprocessCMDAllowedFlag(boolean postprocessCMDAllowedFlag) {
		this.postprocessCMDAllowedFlag = postprocessCMDAllowedFlag;
	}

	public String getPostprocessCMD() {
		return postprocessCMD;
	}

	public void setPostprocessCMD(String postprocessCMD) {
		this.postprocessCMD = postprocessCMD;
	}

}
