/*
 * Holds one role's id, name, description, type and active date range as a mutable bean on top of
 * DomainImpl, filled and read only through its accessors.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * A security role. Start and end dates are kept as display text; nothing is parsed here.
 */
public class RolesBean extends DomainImpl {

	/**
	 * Defaults to 0 until setRoleId is called, because an int field cannot be null.
	 */
	private int roleId;
	private String roleName;
	private String roleDescription;
	private String roleType;
	/**
	 * The text is stored exactly as the caller gives it, in whatever format that is.
	 */
	private String startDateActive;
	private String endDateActive;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleDescription() {
		return roleDescription;
	}

	public void setRoleDescription(String roleDescription) {
		this.roleDescription = roleDescription;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getStartDateActive() {
		return startDateActive;
	}

	public void setStartDateActive(String startDateActive) {
		this.startDateActive = startDateActive;
	}

	public String getEndDateActive() {
		return endDateActive;
	}

	public void setEndDateActive(String endDateActive) {
		this.endDateActive = endDateActive;
	}

}
