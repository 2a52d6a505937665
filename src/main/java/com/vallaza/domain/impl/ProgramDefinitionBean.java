/*
 * Holds one definition's id, its source and destination repository ids and its steps as plain
 * properties with no logic of its own.
 */
package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A definition seen as a run of programs: its repositories and its steps in step order.
 */
public class ProgramDefinitionBean extends DomainImpl {

	private int defnId;
	private int srcRepId;
	private int destRepId;
	/**
	 * Starts empty rather than null; the getter returns this list itself and the setter keeps the
	 * list it is given, so changes show on both sides.
	 */
	private List<ProgramDefinitionStepsBean> lstProgramDefnSteps = new ArrayList<ProgramDefinitionStepsBean>();

	public void setDefnId(int defnId) {
		this.defnId = defnId;
	}

	public int getSrcRepId() {
		return srcRepId;
	}

	public void setSrcRepId(int srcRepId) {
		this.srcRepId = srcRepId;
	}

	public int getDestRepId() {
		return destRepId;
	}

	public void setDestRepId(int destRepId) {
		this.destRepId = destRepId;
	}

	public List<ProgramDefinitionStepsBean> getLstProgramDefnSteps() {
		return lstProgramDefnSteps;
	}

	public void setLstProgramDefnSteps(List<ProgramDefinitionStepsBean> lstProgramDefnSteps) {
		this.lstProgramDefnSteps = lstProgramDefnSteps;
	}

}
