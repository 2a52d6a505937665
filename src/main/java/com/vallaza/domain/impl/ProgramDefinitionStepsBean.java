/*
 * Carries a step's name, the name of the program it runs and its sequence number as plain
 * properties; the program is held by name, not by id.
 */
package com.vallaza.domain.impl;

/**
 * One step of a definition and the program it runs.
 */
public class ProgramDefinitionStepsBean extends DomainImpl {

	private String defnStepName;
	private String programName;
	private int stepSeq;

	public String getDefnStepName() {
		return defnStepName;
	}

	public void setDefnStepName(String defnStepName) {
		this.defnStepName = defnStepName;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public void setStepSeq(int stepSeq) {
		this.stepSeq = stepSeq;
	}

}
