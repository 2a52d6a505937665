/*
 * Mutable data holder for one entity: its ids, name and description, its parameter and step lists,
 * report and enabled types, and the policy, meta application and role details tied to it. Each
 * field has a plain getter and setter, and no method validates or combines values, so callers can
 * set and read fields in any order. Lists and maps are stored and returned by reference, never
 * copied, so changes made through a getter's result stay in the bean.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.LookupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityBean extends DomainImpl {
	/**
	 * The int ids default to 0 when never set, so within this class a 0 id cannot be told apart
	 * from an unset one.
	 */
	private int defnEntityId;
	private int entityId;
	private String entityName;
	private String entityDesc;
	/**
	 * entityParams, entitySteps and reportTypeBean start null, unlike associatedPolicyList and
	 * retrRoleList, so callers must check for null before iterating them.
	 */
	private List<EntityParamBean> entityParams;
	private List<EntityStepBean> entitySteps;
	private String reportType;
	private String enabledType;
	private List<LookupBean> reportTypeBean;
	/**
	 * Keyed by Integer; starts null until setPolicyNameList is called, as does roleNameList.
	 */
	private Map<Integer, String> policyNameList;
	/**
	 * Initialised to an empty list so getAssociatedPolicyList can be iterated or appended to on a
	 * fresh bean; a later setter call with null undoes this.
	 */
	private List<AssociatePolicyBean> associatedPolicyList = new ArrayList<AssociatePolicyBean>(); 
	private int policyId;
	private int entityPolicyId;
	private int metaApplicationId;
	private String metaApplicationName;
	private String drivingTableId;
	private Map<Integer, String> roleNameList;
	private int roleId;
	/**
	 * Also starts empty; getRetrRoleList returns this same list, so additions made through the
	 * getter persist in the bean.
	 */
	private List<RolesBean> retrRoleList = new ArrayList<RolesBean>();
	private String roleName;
	
	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getDrivingTableId() {
		return drivingTableId;
	}

	public int getEntityPolicyId() {
		return entityPolicyId;
	}

	public void setEntityPolicyId(int entityPolicyId) {
		this.entityPolicyId = entityPolicyId;
	}

	public void setDrivingTableId(String drivingTableId) {
		this.drivingTableId = drivingTableId;
	}

	public String getEntityDesc() {
		return entityDesc;
	}
	public void setEntityDesc(String entityDesc) {
		this.entityDesc = entityDesc;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public List<EntityParamBean> getEntityParams() {
		return entityParams;
	}
	public void setEntityParams(List<EntityParamBean> entityParams) {
		this.entityParams = entityParams;
	}
	public List<EntityStepBean> getEntitySteps() {
		return entitySteps;
	}
	public void setEntitySteps(List<EntityStepBean> entitySteps) {
		this.entitySteps = entitySteps;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public String getEnabledType() {
		return enabledType;
	}
	public void setEnabledType(String enabledType) {
		this.enabledType = enabledType;
	}
	public List<LookupBean> getReportTypeBean() {
		return reportTypeBean;
	}
	public void setReportTypeBean(List<LookupBean> reportTypeBean) {
		this.reportTypeBean = reportTypeBean;
	}
	
	public int getPolicyId() {
		return policyId;
	}
	public void setPolicyId(int policyId) {
		this.policyId = policyId;
	}
	public Map<Integer, String> getPolicyNameList() {
		return policyNameList;
	}
	public void setPolicyNameList(Map<Integer, String> policyNameList) {
		this.policyNameList = policyNameList;
	}
	public int getDefnEntityId() {
		return defnEntityId;
	}
	public void setDefnEntityId(int defnEntityId) {
		this.defnEntityId = defnEntityId;
	}
	
	public int getMetaApplicationId() {
		return metaApplicationId;
	}
	public void setMetaApplicationId(int metaApplicationId) {
		this.metaApplicationId = metaApplicationId;
	}
	public String getMetaApplicationName() {
		return metaApplicationName;
	}
	public void setMetaApplicationName(String metaApplicationName) {
		this.metaApplicationName = metaApplicationName;
	}
	public List<AssociatePolicyBean> getAssociatedPolicyList() {
		return associatedPolicyList;
	}
	/**
	 * Replaces the list reference outright, so the previous list, including anything added through
	 * the getter, is no longer held by the bean.
	 */
	public void setAssociatedPolicyList(
			List<AssociatePolicyBean> associatedPolicyList) {
		this.associatedPolicyList = associatedPolicyList;
	}
	public Map<Integer, String> getRoleNameList() {
		return roleNameList;
	}
	
	public void setRoleNameList(Map<Integer, String> roleNameList) {
		this.roleNameList = roleNameList;
	}
	
	public int getRoleId() {
		return roleId;
	}
	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}
	public List<RolesBean> getRetrRoleList() {
		return retrRoleList;
	}
	public void setRetrRoleList(List<RolesBean> retrRoleList) {
		this.retrRoleList = retrRoleList;
	}
	
}
