/*
 * Carries one archive policy: its id, name and description, a retention count with a separate type
 * string, audit user ids and dates, the details of an attached role, active-date strings, an
 * updatable flag, a records id, and a list of further policy beans. Each method reads or replaces
 * one field, with no checks and no copying.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * arcPolicyList holds ArchivePolicyBean objects, so one instance can carry a list of others of the
 * same type.
 */
public class ArchivePolicyBean extends DomainImpl{

	private int policyId;
	private String policyName;
	private String policyDescription;
	/**
	 * The retention count is an int and its type is a separate String; nothing here ties a number
	 * to a type or rejects negative values.
	 */
	private int retentionSchedule;
	private String retentionScheduleType;
	/**
	 * creationDate and lastUpdatedDate are mutable java.util.Date objects, and both are stored and
	 * returned by reference, so changing a returned Date changes the one held here.
	 */
	private Date creationDate;
	private int createdByAmuid;
	private Date lastUpdatedDate;
	private int lastUpdatedByAmuid;
	private int roleId;
	private String roleName;
	private String roleType;
	private String roleDescription;
	/**
	 * Unlike the two Date fields, the active start and end dates are Strings, and nothing parses
	 * them or checks that the start comes before the end.
	 */
	private String startDateActive;
	private String endDateActive;
	private boolean updatable;
	private String recordsMgmtId;
	
	
	public String getRecordsMgmtId() {
		return recordsMgmtId;
	}

	public void setRecordsMgmtId(String recordsMgmtId) {
		this.recordsMgmtId = recordsMgmtId;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	/**
	 * Starts as an empty ArrayList, so getArcPolicyList returns a non-null list until
	 * setArcPolicyList stores null.
	 */
	private List<ArchivePolicyBean> arcPolicyList = new ArrayList<ArchivePolicyBean>() ;


	public List<ArchivePolicyBean> getArcPolicyList() {
		return arcPolicyList;
	}

	public void setArcPolicyList(List<ArchivePolicyBean> arcPolicyList) {
		// Replaces the list reference, so the bean no longer holds the earlier list.
		this.arcPolicyList = arcPolicyList;
	}

	public int getCreatedByAmuid() {
		return createdByAmuid;
	}

	public void setCreatedByAmuid(int createdByAmuid) {
		this.createdByAmuid = createdByAmuid;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getEndDateActive() {
		return endDateActive;
	}

	public void setEndDateActive(String endDateActive) {
		this.endDateActive = endDateActive;
	}

	public int getLastUpdatedByAmuid() {
		return lastUpdatedByAmuid;
	}

	public void setLastUpdatedByAmuid(int lastUpdatedByAmuid) {
		this.lastUpdatedByAmuid = lastUpdatedByAmuid;
	}

	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.lastUpdatedDate = lastUpdatedDate;
	}

	public String getPolicyDescription() {
		return policyDescription;
	}

	public void setPolicyDescription(String policyDescription) {
		this.policyDescription = policyDescription;
	}

	public int getPolicyId() {
		return policyId;
	}

	public void setPolicyId(int policyId) {
		this.policyId = policyId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public int getRetentionSchedule() {
		return retentionSchedule;
	}

	public void setRetentionSchedule(int retentionSchedule) {
		this.retentionSchedule = retentionSchedule;
	}

	public String getRetentionScheduleType() {
		return retentionScheduleType;
	}

	public void setRetentionScheduleType(String retentionScheduleType) {
		this.retentionScheduleType = retentionScheduleType;
	}

	public String getRoleDescription() {
		return roleDescription;
	}

	public void setRoleDescription(String roleDescription) {
		this.roleDescription = roleDescription;
	}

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

	public String getRoleType() {
		return roleType;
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
}
