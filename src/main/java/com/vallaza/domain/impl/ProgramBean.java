package com.vallaza.domain.impl;

/**
 * A program (AM_PROGRAMS): what a job step runs. programCmd is the command or bean it maps to.
 */
public class ProgramBean extends DomainImpl {

	private int programId;
	private String programName;
	private String programDesc;
	private String programCmd;

	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	public String getProgramName() {
		return programName;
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

	public String getProgramCmd() {
		return programCmd;
	}

	public void setProgramCmd(String programCmd) {
		this.programCmd = programCmd;
	}

}
