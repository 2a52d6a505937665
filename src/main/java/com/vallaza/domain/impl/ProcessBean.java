/*
 * A plain holder for one process row; the product id can be set but has no getter.
 */
package com.vallaza.domain.impl;

/**
 * A process (AM_PROCESSES): ARCHIVE_ONLY, JOB_RESTORE, ... enabledFlag is Y or N.
 */
public class ProcessBean extends DomainImpl {

	private int processId;
	private String processName;
	private String processDesc;
	/**
	 * Kept as the text Y or N rather than a boolean, so callers compare strings, and any other
	 * text or null passes through unchecked.
	 */
	private String enabledFlag;
	private int productID;

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessDesc() {
		return processDesc;
	}

	public void setProcessDesc(String processDesc) {
		this.processDesc = processDesc;
	}

	public String getEnabledFlag() {
		return enabledFlag;
	}

	public void setEnabledFlag(String enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	public void setProductID(int productID) {
		this.productID = productID;
	}

}
