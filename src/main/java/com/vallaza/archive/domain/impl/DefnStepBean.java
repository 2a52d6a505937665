package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.ProgramBean;

import java.io.Serializable;

/**
 * Class to store the details of defn step. It contains all atribute related to defn step like step name, order, flags, program, pre and post process commands
 * 
 *
 */
public class DefnStepBean extends DomainImpl implements Serializable {

	/**
	 * Fixed at 1L. Changing it makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** Defn Step Id **/
	private int defnStepId;

	/** Step Name**/
	private String stepName;

	/** Step Order or Sequence**/
	private int stepSeq;

	/** Notify Flag**/
	private boolean notifyFlag;

	/** Pause Flag**/
	private boolean pauseFlag;

	/** Skip Flag**/
	private boolean skipFlag;

	/** Program of Steps**/
	private ProgramBean stepProgram;

	/** Pre Process command**/
	private String preProcessCommand;

	/** Post Process command**/
	private String postProcessCommand;

	/**
	 * @return Returns the defnStepId.
	 */
	public int getDefnStepId() {
		return this.defnStepId;
	}

	/**
	 * @param defnStepId The defnStepId to set.
	 */
	public void setDefnStepId(int defnStepId) {
		this.defnStepId = defnStepId;
	}

	/**
	 * @return Returns the stepName.
	 */
	public String getStepName() {
		return this.stepName;
	}

	/**
	 * @param stepName The stepName to set.
	 */
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	/**
	 * @return Returns the stepSeq.
	 */
	public int getStepSeq() {
		return this.stepSeq;
	}

	/**
	 * @param stepSeq The stepSeq to set.
	 */
	public void setStepSeq(int stepSeq) {
		// No range or uniqueness check; ordering among steps relies on callers assigning distinct
		// values.
		this.stepSeq = stepSeq;
	}

	/**
	 * @return Returns the notifyFlag.
	 */
	public boolean isNotifyFlag() {
		return this.notifyFlag;
	}

	/**
	 * @param notifyFlag The notifyFlag to set.
	 */
	public void setNotifyFlag(boolean notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	/**
	 * @return Returns the pauseFlag.
	 */
	public boolean isPauseFlag() {
		// The notify, pause and skip flags are independent, all start false, and nothing stops
		// more than one from being true at once.
		return this.pauseFlag;
	}

	/**
	 * @param pauseFlag The pauseFlag to set.
	 */
	public void setPauseFlag(boolean pauseFlag) {
		this.pauseFlag = pauseFlag;
	}

	/**
	 * @return Returns the skipFlag.
	 */
	public boolean isSkipFlag() {
		return this.skipFlag;
	}

	/**
	 * @param skipFlag The skipFlag to set.
	 */
	public void setSkipFlag(boolean skipFlag) {
		this.skipFlag = skipFlag;
	}

	/**
	 * @return Returns the stepProgram.
	 */
	public ProgramBean getStepProgram() {
		// Null until setStepProgram is called. The setter keeps the caller's object rather than a
		// copy.
		return this.stepProgram;
	}

	/**
	 * @param stepProgramBean The stepProgram to set.
	 */
	public void setStepProgram(ProgramBean stepProgramBean) {
		this.stepProgram = stepProgramBean;
	}

	/**
	 * @return Returns the preProcessCommand.
	 */
	public String getPreProcessCommand() {
		return this.preProcessCommand;
	}

	/**
	 * @param preProcessCommand The preProcessCommand to set.
	 */
	public void setPreProcessCommand(String preProcessCommand) {
		this.preProcessCommand = preProcessCommand;
	}
	
	/**
	 * @return Returns the postProcessCommand.
	 */
	public String getPostProcessCommand() {
		return this.postProcessCommand;
	}

	/**
	 * @param postProcessCommand The postProcessCommand to set.
	 */
	public void setPostProcessCommand(String postProcessCommand) {
		this.postProcessCommand = postProcessCommand;
	}

}
