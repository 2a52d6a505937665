/*
 * Holds one user's id, names, enabled flag, active date range and security group id as plain
 * properties; nothing here checks the flag or parses the dates.
 */
package com.vallaza.domain.impl;

/**
 * A console user as a member of a security group. Dates are display text; enabledFlag is Y or N.
 */
public class UserBean extends DomainImpl {

	private int userId;
	private String userName;
	private String fullName;
	/**
	 * Kept as text rather than a boolean, so callers test it by string comparison; any other text
	 * or null is stored unchanged.
	 */
	private String enabledFlag;
	/**
	 * Either date may be null, and neither is checked against the other here.
	 */
	private String startDateActive;
	private String endDateActive;
	private int userSecGrpId;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEnabledFlag() {
		return enabledFlag;
	}

	public void setEnabledFlag(String enabledFlag) {
		this.enabledFlag = enabledFlag;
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

	public void setUserSecGrpId(int userSecGrpId) {
		this.userSecGrpId = userSecGrpId;
	}

}
