package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * Unset int ids read as 0, so a 0 cannot be told apart from a value never set.
 */
public class PermissionsBean extends DomainImpl {


	private String scope;
	private String displayValue;
	/**
	 * Public, unlike the other fields, so it can be read or written without the accessors.
	 */
	public String returnValue;
	/**
	 * Held as a String, not a boolean, and the bean does not check its value.
	 */
	private String enableFlag;
	private int lovId;
	private int id;
	private int secElmntTypeId;
	/**
	 * A String, while the other ids in this bean are ints.
	 */
	private String deletePermissionId;

	/**
	 * @return the secElmntTypeId
	 */
	public int getSecElmntTypeId() {
		return secElmntTypeId;
	}
	/**
	 * @param secElmntTypeId the secElmntTypeId to set
	 */
	public void setSecElmntTypeId(int secElmntTypeId) {
		this.secElmntTypeId = secElmntTypeId;
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the lovId
	 */
	public int getLovId() {
		return lovId;
	}
	/**
	 * @param lovId the lovId to set
	 */
	public void setLovId(int lovId) {
		this.lovId = lovId;
	}

	/**
	 * @return the enableFlag
	 */
	public String getEnableFlag() {
		return enableFlag;
	}

	/**
	 * @param enableFlag the enableFlag to set
	 */
	public void setEnableFlag(String enableFlag) {
		this.enableFlag = enableFlag;
	}

	/**
	 * This method returns the scope
	 * @return scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * This method sets the scope name
	 * @param scope
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * This method returns the display value
	 * @return displayValue
	 */
	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * This method sets the display value
	 * @param displayValue
	 */
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/**
	 * This method returns the return value
	 * @return the returnValue
	 */
	public String getReturnValue() {
		return returnValue;
	}

	/**
	 * This method sets the return value
	 * @param returnValue the returnValue to set
	 */
	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	/**
	 * @return the deletePermissionId
	 */
	public String getDeletePermissionId() {
		return deletePermissionId;
	}

	/**
	 * @param deletePermissionId the deletePermissionId to set
	 */
	public void setDeletePermissionId(String deletePermissionId) {
		this.deletePermissionId = deletePermissionId;
	}
}
