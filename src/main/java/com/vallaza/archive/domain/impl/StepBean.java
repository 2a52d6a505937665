/*
 * Holds the data for one step: an int id, a name, and three ProgramBean references for the step
 * program and the pre-step and post-step programs. Each setter stores its value as given, with no
 * checks.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.ProgramBean;

public class StepBean extends DomainImpl {
	/**
	 * Stays 0 until setId is called; gName and all three program fields stay null until they are
	 * set.
	 */
	private int 	 gId;
	private String 	 gName;
	/**
	 * The setters store the caller's ProgramBean reference itself, so later changes to that object
	 * show through the getters.
	 */
	private ProgramBean  gStepProgram;
	private ProgramBean  gPreStepProgram;
	private ProgramBean  gPostStepProgram;
	
	/**
	 * 
	 * @return gId. 
	 */
	public int getId() {
		return gId;
	}
	
	/**
	 * 
	 * @param pId.
	 */
	public void setId(int pId) {
		this.gId = pId;
	}
	
	/**
	 * 
	 * @return gName.
	 */
	public String getName() {
		return gName;
	}
	
	/**
	 * 
	 * @param pName. 
	 * 
	 */
	public void setName(String pName) {
		this.gName = pName;
	}
	
	/**
	 * 
	 * @return gStepProgram
	 */
	public ProgramBean getStepProgram() {
		return gStepProgram;
	}
	
	/**
	 * 
	 * @param pStepProgram. 
	 */
	public void setStepProgram(ProgramBean pStepProgram) {
		this.gStepProgram = pStepProgram;
	}
	
	/**
	 * 
	 * @return gPreStepProgram. 
	 */
	public ProgramBean getPreStepProgram() {
		return gPreStepProgram;
	}
	
	/**
	 * 
	 * @param pPreStepProgram
	 */
	public void setPreStepProgram(ProgramBean pPreStepProgram) {
		this.gPreStepProgram = pPreStepProgram;
	}
	
	/**
	 * 
	 * @return gPostStepProgram
	 */
	public ProgramBean getPostStepProgram() {
		return gPostStepProgram;
	}
	
	/**
	 * 
	 * @param pPostStepProgram
	 */
	public void setPostStepProgram(ProgramBean pPostStepProgram) {
		this.gPostStepProgram = pPostStepProgram;
	}
}
