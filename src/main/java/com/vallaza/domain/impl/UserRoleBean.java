/*
 * Pairs a user id with one role's id, name and description, each a plain property with no checks;
 * one bean stands for one user-role pair.
 */
package com.vallaza.domain.impl;

/**
 * A role granted to a user.
 */
public class UserRoleBean extends DomainImpl {

	private int userId;
	private int roleId;
	private String roleName;
	private String roleDescription;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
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

}
