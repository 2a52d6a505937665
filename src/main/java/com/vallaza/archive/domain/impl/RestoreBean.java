/*
 * Gathers the inputs and lookup data for a restore: source and destination repository lists with
 * their attribute lists, a selected cycle job, entity and interim-table details, schedule types,
 * filters, submit types and flags. Each member is a private field with a plain getter and setter,
 * and no method reads any other field, so setters can be called in any order. No setter validates
 * its input.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.util.List;
import java.util.Map;

public class RestoreBean extends DomainImpl {

	/**
	 * Source and destination lists are separate references; if the same list is passed to both, a
	 * change made through one getter shows through the other.
	 */
	private List<DataRepositoryBean> sourceRepList;

	private List<DataRepositoryBean> destinationRepList;

	private int cycleJobId;

	/**
	 * Kept as a String with no parsing or format check, so it holds whatever text the caller
	 * supplies.
	 */
	private String cycleJobRunDate;

	private String cycleName;

	private String cycleDefName;

	private String cycleEntityName;

	/**
	 * Callers iterating this or the other lists must handle null, since no getter substitutes an
	 * empty list.
	 */
	private List<RestoreCycleBean> restoreCycleList;

	private List<EntityParamBean> entityParamsList;

	/**
	 * Three source and destination id pairs follow: plain, Full and Trans. Each is a separate
	 * field, so setting one pair never changes another, and each reads 0 until set.
	 */
	private int selectedSrcRepId;

	private int selectedDestRepId;

	private int selectedFullSrcRepId;

	private int selectedFullDestRepId;

	private int selectedTransSrcRepId;

	private int selectedTransDestRepId;

	private List<EntityBean> entityBeanList;

	/**
	 * Keyed by Integer, so int arguments are autoboxed on get and put.
	 */
	private Map<Integer, String> interimTable;

	private List<InterimDefaultColumnBean> interimDefaultColumnList;

	private List<InterimColumnBean> interimColumList;

	/**
	 * The trans name, entity id and interim table id are set independently; nothing here checks
	 * that they describe the same entity.
	 */
	private String transEntityName;

	private int transEntityId;

	private int transInterimTableId;

	/**
	 * Stored by reference, so edits to the list after setOperatorList show through
	 * getOperatorList.
	 */
	private List<OperatorBean> operatorList;

	/**
	 * The three schedule types are free Strings; no set of allowed values is enforced.
	 */
	private String cycleScheduleType;

	private String fullScheduleType;

	private String transScheduleType;

	/**
	 * An int, so 0 means both a real 0 and a value never set; there is no separate unset marker.
	 */
	private int processId;

	private String sourceRepName;

	private String interimTableName;

	/**
	 * The filters are Strings, jobIdFilter included, so it accepts any text rather than only
	 * numbers.
	 */
	private String jobFilter;

	private String entityFilter;

	private String jobIdFilter;

	private String interimTableDesc;

	private String findBy;

	/**
	 * One submit type per side; the two are stored and read separately.
	 */
	private String submitTypeSrc;

	private String submitTypeDest;

	/**
	 * Attribute lists kept per side, stored by reference like the repository lists.
	 */
	private List<RepositoryAttributeBean> srcRepositoryAttrBeanList;

	private List<RepositoryAttributeBean> destRepositoryAttrBeanList;

	/**
	 * Held as a String; no allowed values are enforced here.
	 */
	private String restoreFlag;
	
	/**
	 * Only stored and returned; no method in this class reads it.
	 */
	private String cancelType;

	public String getCancelType() {
		return cancelType;
	}

	public void setCancelType(String cancelType) {
		this.cancelType = cancelType;
	}

	public List<RepositoryAttributeBean> getDestRepositoryAttrBeanList() {
		return destRepositoryAttrBeanList;
	}

	/**
	 * Keeps the given reference rather than a copy, as every setter in this class does.
	 */
	public void setDestRepositoryAttrBeanList(List<RepositoryAttributeBean> destRepositoryAttrBeanList) {
		this.destRepositoryAttrBeanList = destRepositoryAttrBeanList;
	}

	public List<RepositoryAttributeBean> getSrcRepositoryAttrBeanList() {
		return srcRepositoryAttrBeanList;
	}

	public void setSrcRepositoryAttrBeanList(List<RepositoryAttributeBean> srcRepositoryAttrBeanList) {
		this.srcRepositoryAttrBeanList = srcRepositoryAttrBeanList;
	}

	public String getSubmitTypeDest() {
		return submitTypeDest;
	}

	public void setSubmitTypeDest(String submitTypeDest) {
		this.submitTypeDest = submitTypeDest;
	}

	public String getSubmitTypeSrc() {
		return submitTypeSrc;
	}

	public void setSubmitTypeSrc(String submitTypeSrc) {
		this.submitTypeSrc = submitTypeSrc;
	}

	public int getSelectedDestRepId() {
		return selectedDestRepId;
	}

	public void setSelectedDestRepId(int selectedDestRepId) {
		this.selectedDestRepId = selectedDestRepId;
	}

	public int getSelectedSrcRepId() {
		return selectedSrcRepId;
	}

	public void setSelectedSrcRepId(int selectedSrcRepId) {
		this.selectedSrcRepId = selectedSrcRepId;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes this bean's state.
	 */
	public List<DataRepositoryBean> getDestinationRepList() {
		return destinationRepList;
	}

	public void setDestinationRepList(List<DataRepositoryBean> destinationRepList) {
		this.destinationRepList = destinationRepList;
	}

	public List<DataRepositoryBean> getSourceRepList() {
		return sourceRepList;
	}

	public void setSourceRepList(List<DataRepositoryBean> sourceRepList) {
		this.sourceRepList = sourceRepList;
	}

	public String getCycleDefName() {
		return cycleDefName;
	}

	public void setCycleDefName(String cycleDefName) {
		this.cycleDefName = cycleDefName;
	}

	public String getCycleEntityName() {
		return cycleEntityName;
	}

	public void setCycleEntityName(String cycleEntityName) {
		this.cycleEntityName = cycleEntityName;
	}

	public int getCycleJobId() {
		return cycleJobId;
	}

	public void setCycleJobId(int cycleJobId) {
		this.cycleJobId = cycleJobId;
	}

	public String getCycleJobRunDate() {
		return cycleJobRunDate;
	}

	public void setCycleJobRunDate(String cycleJobRunDate) {
		this.cycleJobRunDate = cycleJobRunDate;
	}

	public String getCycleName() {
		return cycleName;
	}

	public void setCycleName(String cycleName) {
		this.cycleName = cycleName;
	}

	/**
	 * Returns the stored map itself, or null if setInterimTable has not run.
	 */
	public Map<Integer, String> getInterimTable() {
		return interimTable;
	}

	public void setInterimTable(Map<Integer, String> interimTable) {
		this.interimTable = interimTable;
	}

	public String getTransEntityName() {
		return transEntityName;
	}

	public void setTransEntityName(String transEntityName) {
		this.transEntityName = transEntityName;
	}

	public int getTransInterimTableId() {
		return transInterimTableId;
	}

	public void setTransInterimTableId(int transInterimTableId) {
		this.transInterimTableId = transInterimTableId;
	}

	public int getTransEntityId() {
		return transEntityId;
	}

	public void setTransEntityId(int transEntityId) {
		this.transEntityId = transEntityId;
	}

	public int getSelectedFullDestRepId() {
		return selectedFullDestRepId;
	}

	public void setSelectedFullDestRepId(int selectedFullDestRepId) {
		this.selectedFullDestRepId = selectedFullDestRepId;
	}

	public int getSelectedFullSrcRepId() {
		return selectedFullSrcRepId;
	}

	public void setSelectedFullSrcRepId(int selectedFullSrcRepId) {
		this.selectedFullSrcRepId = selectedFullSrcRepId;
	}

	public int getSelectedTransDestRepId() {
		return selectedTransDestRepId;
	}

	public void setSelectedTransDestRepId(int selectedTransDestRepId) {
		this.selectedTransDestRepId = selectedTransDestRepId;
	}

	public int getSelectedTransSrcRepId() {
		return selectedTransSrcRepId;
	}

	public void setSelectedTransSrcRepId(int selectedTransSrcRepId) {
		this.selectedTransSrcRepId = selectedTransSrcRepId;
	}

	public List<OperatorBean> getOperatorList() {
		return operatorList;
	}

	public void setOperatorList(List<OperatorBean> operatorList) {
		this.operatorList = operatorList;
	}

	public String getCycleScheduleType() {
		return cycleScheduleType;
	}

	public void setCycleScheduleType(String cycleScheduleType) {
		this.cycleScheduleType = cycleScheduleType;
	}

	public String getFullScheduleType() {
		return fullScheduleType;
	}

	public void setFullScheduleType(String fullScheduleType) {
		this.fullScheduleType = fullScheduleType;
	}

	public String getTransScheduleType() {
		return transScheduleType;
	}

	public void setTransScheduleType(String transScheduleType) {
		this.transScheduleType = transScheduleType;
	}

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public String getSourceRepName() {
		return sourceRepName;
	}

	public void setSourceRepName(String sourceRepName) {
		this.sourceRepName = sourceRepName;
	}

	public String getInterimTableName() {
		return interimTableName;
	}

	public void setInterimTableName(String interimTableName) {
		this.interimTableName = interimTableName;
	}

	public List<EntityBean> getEntityBeanList() {
		return entityBeanList;
	}

	public void setEntityBeanList(List<EntityBean> entityBeanList) {
		this.entityBeanList = entityBeanList;
	}

	public List<EntityParamBean> getEntityParamsList() {
		return entityParamsList;
	}

	public void setEntityParamsList(List<EntityParamBean> entityParamsList) {
		this.entityParamsList = entityParamsList;
	}

	/**
	 * Accessor names follow the field spelling interimColumList, so JavaBeans property lookups
	 * must use that spelling.
	 */
	public List<InterimColumnBean> getInterimColumList() {
		return interimColumList;
	}

	public void setInterimColumList(List<InterimColumnBean> interimColumList) {
		this.interimColumList = interimColumList;
	}

	public List<InterimDefaultColumnBean> getInterimDefaultColumnList() {
		return interimDefaultColumnList;
	}

	public void setInterimDefaultColumnList(List<InterimDefaultColumnBean> interimDefaultColumnList) {
		this.interimDefaultColumnList = interimDefaultColumnList;
	}

	public List<RestoreCycleBean> getRestoreCycleList() {
		return restoreCycleList;
	}

	public void setRestoreCycleList(List<RestoreCycleBean> restoreCycleList) {
		this.restoreCycleList = restoreCycleList;
	}

	public String getJobFilter() {
		return jobFilter;
	}

	public void setJobFilter(String jobFilter) {
		this.jobFilter = jobFilter;
	}

	public String getEntityFilter() {
		return entityFilter;
	}

	public void setEntityFilter(String entityFilter) {
		this.entityFilter = entityFilter;
	}

	public String getJobIdFilter() {
		return jobIdFilter;
	}

	public void setJobIdFilter(String jobIdFilter) {
		this.jobIdFilter = jobIdFilter;
	}

	public String getInterimTableDesc() {
		return interimTableDesc;
	}

	public void setInterimTableDesc(String interimTableDesc) {
		this.interimTableDesc = interimTableDesc;
	}

	public String getFindBy() {
		return findBy;
	}

	public void setFindBy(String findBy) {
		this.findBy = findBy;
	}

	/**
	 * @return the restoreFlag
	 */
	public String getRestoreFlag() {
		// Null until setRestoreFlag runs; no default value is assigned.
		return restoreFlag;
	}

	/**
	 * @param restoreFlag the restoreFlag to set
	 */
	public void setRestoreFlag(String restoreFlag) {
		this.restoreFlag = restoreFlag;
	}
	
	

}
