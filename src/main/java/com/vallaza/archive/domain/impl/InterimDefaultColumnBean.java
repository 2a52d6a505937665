/*
 * Mutable description of one default column for an interim within an entity. It holds ids, column
 * order, a source select value, column name and type, a value with its operator display and
 * condition type, a second between value with its own condition type, a primary key column and a
 * list of operators. Each member has a plain getter and setter, and no method checks or combines
 * them.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.OperatorBean;

import java.util.List;

public class InterimDefaultColumnBean extends DomainImpl {

	/**
	 * Most fields have package access and can be set directly from this package; only operatorList
	 * is private.
	 */
	int gId;
	int gInterimId;
	int gEntityId;
	String gSourceSelectValue;
	int gColumnOrder;
	String columnName;
	String columnType;
	/**
	 * Starts null; the getter returns the stored list, and the setter keeps the caller's list
	 * rather than copying it.
	 */
	private List<OperatorBean> operatorList;
	String columnValue;
	String operatorDisplay;
	String conditionType;
	/**
	 * columnBetweenValue and columnBetweenConditionType are kept apart from columnValue and
	 * conditionType, and no method here fills or checks one from the other.
	 */
	String columnBetweenValue;
	String columnBetweenConditionType;
	String primaryKeyColumn;

	public int getColumnOrder() {
		return gColumnOrder;
	}

	public void setColumnOrder(int pColumnOrder) {
		gColumnOrder = pColumnOrder;
	}

	public int getEntityId() {
		return gEntityId;
	}

	public void setEntityId(int pEntityId) {
		gEntityId = pEntityId;
	}

	public int getInterimId() {
		return gInterimId;
	}

	public void setInterimId(int pInterimId) {
		gInterimId = pInterimId;
	}

	public String getSourceSelectValue() {
		return gSourceSelectValue;
	}

	public void setSourceSelectValue(String pSourceSelectValue) {
		gSourceSelectValue = pSourceSelectValue;
	}

	public int getId() {
		return gId;
	}

	public void setId(int pId) {
		gId = pId;
	}

	public String getColumnBetweenValue() {
		return columnBetweenValue;
	}

	public void setColumnBetweenValue(String columnBetweenValue) {
		this.columnBetweenValue = columnBetweenValue;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnValue() {
		return columnValue;
	}

	public void setColumnValue(String columnValue) {
		this.columnValue = columnValue;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getOperatorDisplay() {
		return operatorDisplay;
	}

	public void setOperatorDisplay(String operatorDisplay) {
		this.operatorDisplay = operatorDisplay;
	}

	public List<OperatorBean> getOperatorList() {
		return operatorList;
	}

	public void setOperatorList(List<OperatorBean> operatorList) {
		this.operatorList = operatorList;
	}

	public String getColumnBetweenConditionType() {
		return columnBetweenConditionType;
	}

	public void setColumnBetweenConditionType(String columnBetweenConditionType) {
		this.columnBetweenConditionType = columnBetweenConditionType;
	}

	public String getPrimaryKeyColumn() {
		return primaryKeyColumn;
	}

	public void setPrimaryKeyColumn(String primaryKeyColumn) {
		this.primaryKeyColumn = primaryKeyColumn;
	}

}
