/*
 * Mutable description of one step of an entity: its id, step name, interim id and name, entity
 * table and entity ids, business rule order, executable name and four boolean flags. Getters and
 * setters only copy values. getInterimIdString is the one derived value, turning the interim id
 * into text with an "M" prefix for negative ids. Field names carry a g prefix and setter
 * parameters a p prefix.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class EntityStepBean extends DomainImpl {
	private int gId;
	private String gStepName;
	private int gInterimId;
	private String gInterimName;
	private int gEntityTableId; // Entity Table ID - e.g. a party entity will
								// have party, cust, cust_patl addr, etc. tables
								// in its entity
	private int gEntityId;
	/**
	 * Business rule order is a plain int; this class does not sort or compare steps by it.
	 */
	private int gBusinessRuleOrder;
	private String gExecutableName;						
	/**
	 * The four boolean fields default to false, so a new step is in none of the
	 * generate-candidates, copy-to-staging or delete-from-source groups, and isAllowDDL returns
	 * false until set.
	 */
	private boolean gPartOfGenerateCandidatesStep;
	private boolean gPartOfCopyToStagingStep;
	private boolean gPartOfDeleteFromSourceStep;
	private boolean gAllowDDL;

	public int getEntityId() {
		return this.gEntityId;
	}

	public void setEntityId(int entityId) {
		this.gEntityId = entityId;
	}

	public boolean isAllowDDL() {
		return gAllowDDL;
	}

	public void setAllowDDL(boolean pAllowDDL) {
		gAllowDDL = pAllowDDL;
	}

	public String getInterimName() {
		return gInterimName;
	}

	public void setInterimName(String pInterimName) {
		gInterimName = pInterimName;
	}

	public int getBusinessRuleOrder() {
		return gBusinessRuleOrder;
	}

	public void setBusinessRuleOrder(int pBusinessRuleOrder) {
		gBusinessRuleOrder = pBusinessRuleOrder;
	}

	public int getEntityTableId() {
		return this.gEntityTableId;
	}

	public void setEntityTableId(int pEntityTableId) {
		gEntityTableId = pEntityTableId;
	}

	public String getExecutableName() {
		return this.gExecutableName;
	}

	public void setExecutableName(String pExecutableName) {
		gExecutableName = pExecutableName;
	}

	public int getId() {
		return this.gId;
	}

	public void setId(int pId) {
		gId = pId;
	}

	public int getInterimId() {
		return this.gInterimId;
	}

	/**
	 * Uses the same scheme as the getIdString methods: -7 gives "M7" and 7 gives "7".
	 * Integer.MIN_VALUE stays negative after multiplying by -1, giving "M-2147483648".
	 */
	public String getInterimIdString() {
		int id = 0;
		id = getInterimId();
		String idStr = "";
		if (id < 0) {
			id = id * -1;
			idStr = "M" + id;
		} else {
			idStr = "" + id;
		}
		return idStr;
	}

	public void setInterimId(int pInterimId) {
		gInterimId = pInterimId;
	}

	public String getStepName() {
		return this.gStepName;
	}

	public void setStepName(String pStepName) {
		gStepName = pStepName;
	}

	public boolean isPartOfCopyToStagingStep() {
		return gPartOfCopyToStagingStep;
	}

	public void setPartOfCopyToStagingStep(boolean pPartOfCopyToStagingStep) {
		gPartOfCopyToStagingStep = pPartOfCopyToStagingStep;
	}

	public boolean isPartOfDeleteFromSourceStep() {
		return gPartOfDeleteFromSourceStep;
	}

	public void setPartOfDeleteFromSourceStep(boolean pPartOfDeleteFromSourceStep) {
		gPartOfDeleteFromSourceStep = pPartOfDeleteFromSourceStep;
	}

	public boolean isPartOfGenerateCandidatesStep() {
		return gPartOfGenerateCandidatesStep;
	}

	public void setPartOfGenerateCandidatesStep(
			boolean pPartOfGenerateCandidatesStep) {
		gPartOfGenerateCandidatesStep = pPartOfGenerateCandidatesStep;
	}

}
