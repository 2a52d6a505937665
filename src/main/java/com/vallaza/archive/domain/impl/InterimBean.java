/*
 * Mutable description of an interim: its id, name, description, a list of business rules, and the
 * insert and create statements, each behind a plain getter and setter with no checks.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

import java.util.List;

public class InterimBean extends DomainImpl {

	private int gId;
	private String gName;
	private String gDesc;
	/**
	 * Raw List with no element type, so callers must cast what they read; it starts null until
	 * setBusinessRules is called.
	 */
	private List gBusinessRules;
	private String gInsertStatement;
	private String gCreateStatement;

	public int getId() {
		return gId;
	}

	public void setId(int pId) {
		gId = pId;
	}

	public String getName() {
		return gName;
	}

	public void setName(String pName) {
		gName = pName;
	}

	public String getDesc() {
		return gDesc;
	}

	public void setDesc(String pDesc) {
		gDesc = pDesc;
	}

	public List getBusinessRules() {
		return gBusinessRules;
	}

	public void setBusinessRules(List pBusinessRules) {
		this.gBusinessRules = pBusinessRules;
	}

	public String getInsertStatement() {
		return gInsertStatement;
	}

	public void setInsertStatement(String pInsertStatement) {
		gInsertStatement = pInsertStatement;
	}

	public String getCreateStatement() {
		return gCreateStatement;
	}

	public void setCreateStatement(String pCreateStatement) {
		gCreateStatement = pCreateStatement;
	}

}
