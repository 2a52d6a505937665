/*
 * Pairs a step sequence code with its meaning as two strings, each null until its setter is
 * called; the setters store values without checks or trimming.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class StepSequenceBean extends DomainImpl {
	
	private String stepSequenceCode;
	private String stepSequenceMeaning;
	
	public String getStepSequenceCode() {
		return stepSequenceCode;
	}
	
	public void setStepSequenceCode(String stepSequenceCode) {
		this.stepSequenceCode = stepSequenceCode;
	}
	
	public String getStepSequenceMeaning() {
		return stepSequenceMeaning;
	}
	
	
	
	public void setStepSequenceMeaning(String stepSequenceMeaning) {
		this.stepSequenceMeaning = stepSequenceMeaning;
	}

}
