/*
 * Mutable description of one column of an interim: its id and interim id, name, description and
 * type, an exclude-from-sum flag, business rule and column order, an extra purge clause, and a
 * condition type and statement. Getters and setters pass values through unchanged.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class InterimColumnBean extends DomainImpl {

	/**
	 * The fields have package access, so other classes in this package can read and write them
	 * directly without the accessors.
	 */
	int gId;
	int gInterimId;
	String gColumnName;
	String gColumnDesc;
	String gColumnType;
	/**
	 * Defaults to false, so a new column is not excluded from sums until the flag is set.
	 */
	boolean gExcludeFromSumFlag;
	/**
	 * Both order fields default to 0, and nothing here sorts by them.
	 */
	int gBusinessRuleOrder;
	String gExtraPurgeClause;
	String gConditionType;
	String gConditionStatement;
	int gColumnOrder;

	public int getBusinessRuleOrder() {
		return gBusinessRuleOrder;
	}

	public void setBusinessRuleOrder(int pBusinessRuleOrder) {
		gBusinessRuleOrder = pBusinessRuleOrder;
	}

	public String getColumnName() {
		return gColumnName;
	}

	public void setColumnName(String pColumnName) {
		gColumnName = pColumnName;
	}

	public String getColumnType() {
		return gColumnType;
	}

	public void setColumnType(String pColumnType) {
		gColumnType = pColumnType;
	}

	public String getConditionStatement() {
		return gConditionStatement;
	}

	public void setConditionStatement(String pConditionStatement) {
		gConditionStatement = pConditionStatement;
	}

	public String getConditionType() {
		return gConditionType;
	}

	public void setConditionType(String pConditionType) {
		gConditionType = pConditionType;
	}

	public boolean isExcludeFromSumFlag() {
		return gExcludeFromSumFlag;
	}

	public void setExcludeFromSumFlag(boolean pExcludeFromSumFlag) {
		gExcludeFromSumFlag = pExcludeFromSumFlag;
	}

	public String getExtraPurgeClause() {
		return gExtraPurgeClause;
	}

	public void setExtraPurgeClause(String pExtraPurgeClause) {
		gExtraPurgeClause = pExtraPurgeClause;
	}

	public int getId() {
		return gId;
	}

	public void setId(int pId) {
		gId = pId;
	}

	public int getInterimId() {
		return gInterimId;
	}

	public void setInterimId(int pInterimId) {
		gInterimId = pInterimId;
	}

	public int getColumnOrder() {
		return gColumnOrder;
	}

	public void setColumnOrder(int pColumnOrder) {
		gColumnOrder = pColumnOrder;
	}

	public String getColumnDesc() {
		return gColumnDesc;
	}

	public void setColumnDesc(String pColumnDesc) {
		gColumnDesc = pColumnDesc;
	}
	

}
