/*
 * Holds an operator's id, the text shown for it and a description; the description has a setter
 * only, so it is written here but never read back through this class.
 */
package com.vallaza.domain.impl;

/**
 * An operator offered for entity parameters (=, <, LIKE, ...).
 */
public class OperatorBean extends DomainImpl {

	private int operatorId;
	private String operatorDisplay;
	private String operatorDesc;

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public String getOperatorDisplay() {
		return operatorDisplay;
	}

	public void setOperatorDisplay(String operatorDisplay) {
		this.operatorDisplay = operatorDisplay;
	}

	public void setOperatorDesc(String operatorDesc) {
		this.operatorDesc = operatorDesc;
	}

}
