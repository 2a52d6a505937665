/*
 * Holds one restore parameter as plain fields: two int ids, an interim column name, an operator
 * value, a column value and a condition type, all strings. Each getter returns its field and each
 * setter replaces it with no checks.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class TxnRestoreParamsBean extends DomainImpl {
	/**
	 * Both int ids default to 0 and the four strings to null until their setters run, so an id
	 * explicitly set to 0 looks the same as one never set.
	 */
	private int interimId;
	 private int paramId;
    private String interimColumnName;
    private String operatorValue;
    private String columnValue;
    private String conditionType;
	/**
	 * @return the conditionType
	 */
	public String getConditionType() {
		return conditionType;
	}
	/**
	 * @param conditionType the conditionType to set
	 */
	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}
	public String getColumnValue() {
		return columnValue;
	}
	public void setColumnValue(String columnValue) {
		this.columnValue = columnValue;
	}
	public String getInterimColumnName() {
		return interimColumnName;
	}
	public void setInterimColumnName(String interimColumnName) {
		this.interimColumnName = interimColumnName;
	}
	public int getInterimId() {
		return interimId;
	}
	public void setInterimId(int interimId) {
		this.interimId = interimId;
	}
	public String getOperatorValue() {
		return operatorValue;
	}
	public void setOperatorValue(String operatorValue) {
		this.operatorValue = operatorValue;
	}
	public int getParamId() {
		return paramId;
	}
	public void setParamId(int paramId) {
		this.paramId = paramId;
	}
}
