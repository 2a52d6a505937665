package com.vallaza.domain.impl;

import java.util.Map;

/**
 * One connection or behaviour attribute of a repository (AM_DATA_REP_ATTR_VALUES joined with its
 * attribute definition): JDBC_URL, APPS_USERNAME, STAGING_USERNAME, USE_STAGING, ... The value is
 * always text, as stored; passwords stay encrypted here. The remaining fields describe how the
 * console shows the attribute (display element, prompt, drop-down values).
 */
public class RepositoryAttributeBean extends DomainImpl implements Cloneable {

	private static final long serialVersionUID = 1L;

	private int attributeId;
	private int attributeValueId;
	private String attributeName;
	private String attributeValue;
	private String attributeDataType;
	private String attributeDisplayElement;
	private String attributePrompt;
	/**
	 * Name of the statement key that fills the drop-down, if any.
	 */
	private String statementLable;
	/**
	 * Y when the drop-down statement runs on the home repository.
	 */
	private String queryOnHome;
	/**
	 * Drop-down key to shown value.
	 */
	private Map<String, String> dropdownNameValues;

	public int getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public void setAttributeValueId(int attributeValueId) {
		this.attributeValueId = attributeValueId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public void setAttributeDataType(String attributeDataType) {
		this.attributeDataType = attributeDataType;
	}

	public String getAttributeDisplayElement() {
		return attributeDisplayElement;
	}

	public void setAttributeDisplayElement(String attributeDisplayElement) {
		this.attributeDisplayElement = attributeDisplayElement;
	}

	public void setAttributePrompt(String attributePrompt) {
		this.attributePrompt = attributePrompt;
	}

	public void setStatementLable(String statementLable) {
		this.statementLable = statementLable;
	}

	public void setQueryOnHome(String queryOnHome) {
		this.queryOnHome = queryOnHome;
	}

	public void setDropdownNameValues(Map<String, String> dropdownNameValues) {
		this.dropdownNameValues = dropdownNameValues;
	}

	/**
	 * A shallow copy (the drop-down map is shared), so changing the value of the copy leaves this
	 * bean as it is.
	 */
	@Override
	public RepositoryAttributeBean clone() {
		try {
			return (RepositoryAttributeBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
