/*
 * Holds a program's id and name as plain properties with no checks or logic.
 */
package com.vallaza.domain.impl;

/**
 * A program that belongs to a process.
 */
public class ProgramDetailsBean extends DomainImpl {

	private int programId;
	private String programName;

	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

}
