/*
 * Mutable description of one entity parameter: its name, value and display value, format, data
 * type, prompt, mandatory flag, list-of-values id, operator choices and a dependent parameter id.
 * Every member is a private field with a direct getter and setter. Nothing is parsed or validated
 * here, so the String-typed flag, data type and date are kept exactly as given.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.OperatorBean;

import java.util.List;

public class EntityParamBean extends DomainImpl {
	private int entityParamId;
	private String paramName;
	/**
	 * paramValue and paramDisplayValue are separate fields; setting one never updates the other.
	 */
	private String paramValue; 
	private String paramDisplayValue;
	private String paramFormat;
	private String paramDataType;
	private String prompt;
	private String mandatoryFlag;
	/**
	 * paramLOVId, operatorId and dependentEntityParamId are ints, so an unset one reads as 0.
	 */
	private int paramLOVId;
	/**
	 * Starts null; getEntityOperators returns the stored list itself, not a copy.
	 */
	private List<OperatorBean> entityOperators;
	private int operatorId;
	/**
	 * Held as a String; no date parsing or formatting happens in this class.
	 */
	private String calculatedDate;
	private int dependentEntityParamId;
	public int getEntityParamId() {
		return entityParamId;
	}
	public void setEntityParamId(int entityParamId) {
		this.entityParamId = entityParamId;
	}
	public String getParamDataType() {
		return paramDataType;
	}
	public void setParamDataType(String paramDataType) {
		this.paramDataType = paramDataType;
	}
	public String getParamFormat() {
		return paramFormat;
	}
	public void setParamFormat(String paramFormat) {
		this.paramFormat = paramFormat;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public String getParamValue() {
		return paramValue;
	}
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
	public String getPrompt() {
		return prompt;
	}
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
	public String getMandatoryFlag() {
		return mandatoryFlag;
	}
	public void setMandatoryFlag(String mandatoryFlag) {
		this.mandatoryFlag = mandatoryFlag;
	}
	public int getParamLOVId() {
		return paramLOVId;
	}
	public void setParamLOVId(int paramLOVId) {
		this.paramLOVId = paramLOVId;
	}
	public List<OperatorBean> getEntityOperators() {
		return entityOperators;
	}
	public void setEntityOperators(List<OperatorBean> entityOperators) {
		this.entityOperators = entityOperators;
	}
	public int getOperatorId() {
		return operatorId;
	}
	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}
	public String getCalculatedDate() {
		return calculatedDate;
	}
	public void setCalculatedDate(String calculatedDate) {
		this.calculatedDate = calculatedDate;
	}
	public String getParamDisplayValue() {
		return paramDisplayValue;
	}
	public void setParamDisplayValue(String paramDisplayValue) {
		this.paramDisplayValue = paramDisplayValue;
	}
	public int getDependentEntityParamId() {
		return dependentEntityParamId;
	}
	public void setDependentEntityParamId(int dependentEntityParamId) {
		this.dependentEntityParamId = dependentEntityParamId;
	}
	
}
