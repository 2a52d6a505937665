package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.UserBean;

import java.util.List;

/**
 * Holds one security group together with the user's pending edits. The name, description and
 * enable flag each have a "new" counterpart, and secGrpEdited marks that edits exist.
 */
public class SecurityGroupBean extends DomainImpl {

	int  id;
    String name;
    String repositoryName;
    String displayValue;
    String returnValue;
    /**
     * Starts at -1, while id and repTypeId start at 0, so an unset repository id reads as -1 and
     * not 0.
     */
    int repId = -1;
    
    int    repTypeId;
    
    /**
	 * @return the secGrpEdited
	 */
	public boolean isSecGrpEdited() {
		return secGrpEdited;
	}

	/**
	 * @param secGrpEdited the secGrpEdited to set
	 */
	public void setSecGrpEdited(boolean secGrpEdited) {
		this.secGrpEdited = secGrpEdited;
	}

	/**
	 * @return the newName
	 */
	public String getNewName() {
		return newName;
	}

	/**
	 * @param nameEdited the newName to set
	 */
	public void setNewName(String nameEdited) {
		this.newName = nameEdited;
	}

	/**
	 * @return the createdBy
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * @return the lastUpdateDateString
	 */
	public String getLastUpdateDateString() {
		return lastUpdateDateString;
	}

	/**
	 * @param lastUpdateDateString the lastUpdateDateString to set
	 */
	public void setLastUpdateDateString(String lastUpdateDateString) {
		this.lastUpdateDateString = lastUpdateDateString;
	}

	/**
	 * @return the lstPermissionsBean
	 */
	public List<PermissionsBean> getLstPermissionsBean() {
		// Returns the stored list itself, so changes made through it also change what getParams
		// builds next.
		return lstPermissionsBean;
	}

	/**
	 * @param lstPermissionsBean the lstPermissionsBean to set
	 */
	public void setLstPermissionsBean(List<PermissionsBean> lstPermissionsBean) {
		this.lstPermissionsBean = lstPermissionsBean;
	}

	/**
	 * @return the lstUserBean
	 */
	public List<UserBean> getLstUserBean() {
		return lstUserBean;
	}

	/**
	 * @param lstUserBean the lstUserBean to set
	 */
	public void setLstUserBean(List<UserBean> lstUserBean) {
		this.lstUserBean = lstUserBean;
	}

	private String description;
    /**
     * Starts as an empty string, so getEnableFlag gives "" until it is set, while newEnableFlag
     * stays null.
     */
    private String enableFlag = "";
    private List<UserBean> lstUserBean;
    private List<PermissionsBean> lstPermissionsBean;
    private String lastUpdateDateString;
    private String createdBy;
    private String newName; // user edited value of secgrp name.
    private String newDesc; // user edited value of secgrp desc
    private String newEnableFlag;
    private boolean secGrpEdited;
    private boolean includeRefData;
    
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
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
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param instanceName the repositoryName to set
	 */
	public void setRepositoryName(String instanceName) {
		this.repositoryName = instanceName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param secName the name to set
	 */
	public void setName(String secName) {
		this.name = secName;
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
	 * @return the repId
	 */
	public int getRepId() {
		return repId;
	}

	/**
	 * @param repId the repId to set
	 */
	public void setRepId(int repId) {
		this.repId = repId;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	/**
	 * @return the newDesc
	 */
	public String getNewDesc() {
		return newDesc;
	}

	/**
	 * @param newDesc the newDesc to set
	 */
	public void setNewDesc(String newDesc) {
		this.newDesc = newDesc;
	}

	/**
	 * @return the newEnableFlag
	 */
	public String getNewEnableFlag() {
		return newEnableFlag;
	}

	/**
	 * @param newEnableFlag the newEnableFlag to set
	 */
	public void setNewEnableFlag(String newEnableFlag) {
		this.newEnableFlag = newEnableFlag;
	}

	/**
	 * @return the includeRefData
	 */
	public boolean isIncludeRefData() {
		return includeRefData;
	}

	/**
	 * @param includeRefData the includeRefData to set
	 */
	public void setIncludeRefData(boolean includeRefData) {
		this.includeRefData = includeRefData;
	}

	public int getRepTypeId() {
		return repTypeId;
	}

	public void setRepTypeId(int repTypeId) {
		this.repTypeId = repTypeId;
	}

	/**
	 * Rebuilds params from lstPermissionsBean on every call, replacing any value given to
	 * setParams. An empty list gives "", and return values A, B and C give "A,B,C".
	 */
	public String getParams() {
		
		// populate 'params' from the permissions list; walk down the permissions list and seperate entries by ","
		params = "";
		// Throws NullPointerException if lstPermissionsBean was never set.
		for(PermissionsBean permBean : lstPermissionsBean) {
			// Add ",".  Will happen for all entries except the first one.
			if (!"".equals(params))
				params += ",";
			
			params += permBean.getReturnValue();
		}
		
		return params;
	}

	/**
	 * The value stored here is overwritten by the next getParams call.
	 */
	public void setParams(String params) {
		this.params = params;
	}

	private String params;

	
}
