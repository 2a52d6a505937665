package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * One parameter of an API entity step (a stored procedure or function call). paramType tells
 * IN, OUT or IN/OUT; interimColumnName names the interim table column the value is read from or written to.
 */
public class EntityStepApiParamBean extends DomainImpl {

	private int entityStepApiId;
	private String paramName;
	private String paramType;
	private String paramDataType;
	private String paramDefaultValue;
	private String paramDesc;
	private int paramOrder;
	private String interimColumnName;

	public void setEntityStepApiId(int entityStepApiId) {
		this.entityStepApiId = entityStepApiId;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getParamDataType() {
		return paramDataType;
	}

	public void setParamDataType(String paramDataType) {
		this.paramDataType = paramDataType;
	}

	public String getParamDefaultValue() {
		return paramDefaultValue;
	}

	public void setParamDefaultValue(String paramDefaultValue) {
		this.paramDefaultValue = paramDefaultValue;
	}

	public void setParamDesc(String paramDesc) {
		this.paramDesc = paramDesc;
	}

	public void setParamOrder(int paramOrder) {
		this.paramOrder = paramOrder;
	}

	public String getInterimColumnName() {
		return interimColumnName;
	}

	public void setInterimColumnName(String interimColumnName) {
		this.interimColumnName = interimColumnName;
	}

}
