/*
 * Holds the state of one archive definition as it moves through a multi-step form: the chosen
 * source and destination repositories, the selected process and its steps, entity and program
 * lists, naming text, flags and a set of submit-type strings. Each method is a plain getter or
 * setter over one field, except getEntitiesList, which substitutes an empty list for a missing
 * one. Nothing is validated, and no setter copies its argument, so callers share list objects with
 * the bean. Several fields are public, so code can write them without the setters, and both routes
 * touch the same field.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.DomainImpl;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Whatever DomainImpl declares is inherited as well. Fields here start as 0, false or null unless
 * an initializer below says otherwise.
 */
public class ArchiveDefinitionBean extends DomainImpl{

	/**
	 * Reads as 0 until setDefId is called.
	 */
	private int defId;
	private List<EntityBean> entitiesList;
	/**
	 * Raw List with no element type, so any object can be stored and readers must cast each
	 * element.
	 */
	private List programs;
	private List<DataRepositoryBean> destinationRepList;
	private List<DataRepositoryBean> srcRepList;
	private List<ProcessStepBean> processStepBeanList;
	private List<RepositoryAttributeBean> srcRepositoryAttrBeanList;
	private List<RepositoryAttributeBean> destRepositoryAttrBeanList;
	/**
	 * Public, like selectedProcessId, productId, userId, processId and the first group of
	 * submit-type strings, so a direct write and a setter call change the same field.
	 */
	public List<ProcessBean> processBeanList;

	/** Get Selected DestRepId **/
	public int getSelectedDestRepId() {
		// Reads a field declared further down, which Java allows; the value is 0 until
		// setSelectedDestRepId is called.
		return selectedDestRepId;
	}

	/** Set Selected DestRepId **/
	public void setSelectedDestRepId(int selectedDestRepId) {
		this.selectedDestRepId = selectedDestRepId;
	}

	/** Get Selected SrcRepId **/
	public int getSelectedSrcRepId() {
		return selectedSrcRepId;
	}

	/** Set Selected SrcRepId **/
	public void setSelectedSrcRepId(int selectedSrcRepId) {
		this.selectedSrcRepId = selectedSrcRepId;
	}

	/**
	 * The selected source and destination repositories are kept as ids, apart from srcRepList and
	 * destinationRepList, and nothing checks that a selected id appears in its list.
	 */
	private int selectedSrcRepId;
	private int selectedDestRepId;
	/**
	 * Separate from processId; setting one leaves the other unchanged.
	 */
	public int selectedProcessId;
	/**
	 * variables to be used for wizard navigation
	 */
	public String submitTypeSrc;
	/**
	 * Each submit-type string is stored exactly as given, null included, and this class gives no
	 * meaning to its content; the code that reads it decides what a value means.
	 */
	public String submitTypeDest;
	public String submitTypeProcess;
	public String submitTypeNext;
	public String submitTypePrevious;
	public String submitTypeSaveDraft;
	public String submitTypeSubmit;
	
	public int productId;
	public int userId;
	public int processId;




	/**
	 * These start as empty strings rather than null, so String methods can be called on them
	 * without a null check until a setter stores null.
	 */
	private String arcDefName="";
	private String arcDefDesc="";
	/**
	 * Null until setStepSequenceBeanList is called.
	 */
	private List<StepSequenceBean> stepSequenceBeanList;
	
	public List<StepSequenceBean> getStepSequenceBeanList() {
		return stepSequenceBeanList;
	}

	public void setStepSequenceBeanList(
			List<StepSequenceBean> stepSequenceBeanList) {
		this.stepSequenceBeanList = stepSequenceBeanList;
	}

	/**
	 * A single String kept apart from stepSequenceBeanList; this class does not keep the two in
	 * step.
	 */
	private String stepSequence="";
	private boolean stagingFlag;
	/** Restore Flag **/
	private boolean restoreFlag = false;
	private String processName;

	/**
	 * @return the destRepositoryAttrBeanList
	 */
	public List<RepositoryAttributeBean> getDestRepositoryAttrBeanList() {
		return destRepositoryAttrBeanList;
	}

	/**
	 * @param destRepositoryAttrBeanList the destRepositoryAttrBeanList to set
	 */
	public void setDestRepositoryAttrBeanList(
			List<RepositoryAttributeBean> destRepositoryAttrBeanList) {
		this.destRepositoryAttrBeanList = destRepositoryAttrBeanList;
	}

	/**
	 * @return the srcRepositoryAttrBeanList
	 */
	public List<RepositoryAttributeBean> getSrcRepositoryAttrBeanList() {
		return srcRepositoryAttrBeanList;
	}

	/**
	 * @param srcRepositoryAttrBeanList the srcRepositoryAttrBeanList to set
	 */
	public void setSrcRepositoryAttrBeanList(
			List<RepositoryAttributeBean> srcRepositoryAttrBeanList) {
		this.srcRepositoryAttrBeanList = srcRepositoryAttrBeanList;
	}

	

	/**
	 * @return the entitiesList
	 */
	public List<EntityBean> getEntitiesList() {
		// When no list has been set, each call returns a new empty ArrayList that is not stored in
		// the field. Elements added to it are lost: getEntitiesList().add(e) followed by
		// getEntitiesList().size() gives 0. Call setEntitiesList to keep entries.
		if (entitiesList == null) {
			List<EntityBean> entities = new ArrayList<EntityBean>();
			return entities;
		}
		// Once a list is set, the same object is returned, so changes made through it are seen by
		// every holder of that reference.
		return entitiesList;
	}

	/**
	 * @param entitiesList the entitiesList to set
	 */
	public void setEntitiesList(List<EntityBean> entitiesList) {
		// Storing null brings back the empty-list fallback in getEntitiesList.
		this.entitiesList = entitiesList;
	}

	/**
	 * @return the processStepBeanList
	 */
	public List<ProcessStepBean> getProcessStepBeanList() {
		// Unlike getEntitiesList, this getter and the other list getters return null when nothing
		// has been set, so callers must check before iterating.
		return processStepBeanList;
	}

	/**
	 * @param processStepBeanList the processStepBeanList to set
	 */
	public void setProcessStepBeanList(List<ProcessStepBean> processStepBeanList) {
		this.processStepBeanList = processStepBeanList;
	}


	/**
	 * @return the programs
	 */
	public List getPrograms() {
		return programs;
	}


	/**
	 * @param programs the programs to set
	 */
	public void setPrograms(List programs) {
		// Stores the reference as given, with elements of any type.
		this.programs = programs;
	}


	/**
	 * @return the destinationRepList
	 */
	public List<DataRepositoryBean> getDestinationRepList() {
		return destinationRepList;
	}


	/**
	 * @param destinationRepList the destinationRepList to set
	 */
	public void setDestinationRepList(List<DataRepositoryBean> destinationRepList) {
		this.destinationRepList = destinationRepList;
	}


	/**
	 * @return the srcRepList
	 */
	public List<DataRepositoryBean> getSrcRepList() {
		return srcRepList;
	}


	/**
	 * @param srcRepList the srcRepList to set
	 */
	public void setSrcRepList(List<DataRepositoryBean> srcRepList) {
		this.srcRepList = srcRepList;
	}


	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}


	/**
	 * @param productId the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}


	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}


	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}


	/**
	 * @return the processId
	 */
	public int getProcessId() {
		return processId;
	}


	/**
	 * @param processId the processId to set
	 */
	public void setProcessId(int processId) {
		this.processId = processId;
	}


	/**
	 * @return the processBeanList
	 */
	public List<ProcessBean> getProcessBeanList() {
		return processBeanList;
	}


	/**
	 * @param processBeanList the processBeanList to set
	 */
	public void setProcessBeanList(List<ProcessBean> processBeanList) {
		this.processBeanList = processBeanList;
	}


	/**
	 * @return the selectedProcessId
	 */
	public int getSelectedProcessId() {
		return selectedProcessId;
	}


	/**
	 * @param selectedProcessId the selectedProcessId to set
	 */
	public void setSelectedProcessId(int selectedProcessId) {
		this.selectedProcessId = selectedProcessId;
	}


	public String getSubmitTypeDest() {
		return submitTypeDest;
	}


	public void setSubmitTypeDest(String submitTypeDest) {
		this.submitTypeDest = submitTypeDest;
	}


	public String getSubmitTypeProcess() {
		return submitTypeProcess;
	}


	public void setSubmitTypeProcess(String submitTypeProcess) {
		this.submitTypeProcess = submitTypeProcess;
	}


	public String getSubmitTypeSrc() {
		return submitTypeSrc;
	}


	public void setSubmitTypeSrc(String submitTypeSrc) {
		this.submitTypeSrc = submitTypeSrc;
	}


	public String getSubmitTypeNext() {
		return submitTypeNext;
	}


	public void setSubmitTypeNext(String submitTypeNext) {
		this.submitTypeNext = submitTypeNext;
	}


	public String getSubmitTypePrevious() {
		return submitTypePrevious;
	}


	public void setSubmitTypePrevious(String submitTypePrevious) {
		this.submitTypePrevious = submitTypePrevious;
	}


	public String getSubmitTypeSaveDraft() {
		return submitTypeSaveDraft;
	}


	public void setSubmitTypeSaveDraft(String submitTypeSaveDraft) {
		this.submitTypeSaveDraft = submitTypeSaveDraft;
	}


	public String getSubmitTypeSubmit() {
		return submitTypeSubmit;
	}


	public void setSubmitTypeSubmit(String submitTypeSubmit) {
		this.submitTypeSubmit = submitTypeSubmit;
	}


	public String getArcDefDesc() {
		return arcDefDesc;
	}


	public void setArcDefDesc(String arcDefDesc) {
		this.arcDefDesc = arcDefDesc;
	}


	public String getArcDefName() {
		return arcDefName;
	}


	public void setArcDefName(String arcDefName) {
		this.arcDefName = arcDefName;
	}
	
	public int getDefId() {
		return defId;
	}

	public void setDefId(int defId) {
		this.defId = defId;
	}
	
	public String getStepSequence() {
		return stepSequence;
	}


	public void setStepSequence(String stepSequence) {
		this.stepSequence = stepSequence;
	}


	public boolean isStagingFlag() {
		return stagingFlag;
	}


	public void setStagingFlag(boolean stagingFlag) {
		this.stagingFlag = stagingFlag;
	}
	
	/**
	 * @return the restoreFlag
	 */
	public boolean isRestoreFlag() {
		return restoreFlag;
	}


	/**
	 * @param restoreFlag the restoreFlag to set
	 */
	public void setRestoreFlag(boolean restoreFlag) {
		this.restoreFlag = restoreFlag;
	}


	/**
	 * dataSource and dataDestination are free text, separate from the repository id and list
	 * fields above.
	 */
	private String dataSource;
	private String dataDestination;
	private String createdBy;
	/**
	 * createdDate is a String, so no date parsing or format check happens here.
	 */
	private String createdDate;
	private String  submitTypeDelete;
	private String  submitTypeEdit;
	private String  submitTypeView;
	private String  submitTypeAdd;
	private String  submitTypeFilter;
	private String  submitTypeResetFilter;

	public String getSubmitTypeDelete() {
		return submitTypeDelete;
	}


	public void setSubmitTypeDelete(String submitTypeDelete) {
		this.submitTypeDelete = submitTypeDelete;
	}


	public String getSubmitTypeEdit() {
		return submitTypeEdit;
	}


	public void setSubmitTypeEdit(String submitTypeEdit) {
		this.submitTypeEdit = submitTypeEdit;
	}


	public String getCreatedBy() {
		return createdBy;
	}


	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}


	public String getCreatedDate() {
		return createdDate;
	}


	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}


	public String getDataDestination() {
		return dataDestination;
	}


	public void setDataDestination(String dataDestination) {
		this.dataDestination = dataDestination;
	}


	public String getDataSource() {
		return dataSource;
	}


	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}


	public String getProcessName() {
		return processName;
	}


	public void setProcessName(String processName) {
		this.processName = processName;
	}

	private String message;
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * A String rather than a boolean, so its possible values are whatever callers store.
	 */
	private String includeRefData;
	
	public String getIncludeRefData() {
		return includeRefData;
	}


	public void setIncludeRefData(String includeRefData) {
		this.includeRefData = includeRefData;
	}
	
	private boolean jobStatus;
	/**
	 * Read through a get-prefixed getter rather than an is-prefixed one; starts false.
	 */
	public boolean getJobStatus() {
		return jobStatus;
	}
	
	public void setJobStatus(boolean jobStatus) {
		this.jobStatus=jobStatus;
	}



	public String getSubmitTypeView() {
		return submitTypeView;
	}


	public void setSubmitTypeView(String submitTypeView) {
		this.submitTypeView = submitTypeView;
	}

	private String submitTypeSchedule;

	public String getSubmitTypeSchedule() {
		return submitTypeSchedule;
	}


	public void setSubmitTypeSchedule(String submitTypeSchedule) {
		this.submitTypeSchedule = submitTypeSchedule;
	}



	public String getSubmitTypeAdd() {
		return submitTypeAdd;
	}


	public void setSubmitTypeAdd(String submitTypeAdd) {
		this.submitTypeAdd = submitTypeAdd;
	}
	
	public String getSubmitTypeFilter() {
		return submitTypeFilter;
	}


	public void setSubmitTypeFilter(String submitTypeFilter) {
		this.submitTypeFilter = submitTypeFilter;
	}
	
	public String getSubmitTypeResetFilter() {
		return submitTypeResetFilter;
	}


	public void setSubmitTypeResetFilter(String submitTypeResetFilter) {
		this.submitTypeResetFilter = submitTypeResetFilter;
	}

	/**
	 * @return the editableByUser
	 */
	public boolean isEditableByUser() {
		return editableByUser;
	}

	/**
	 * @param editableByUser the editableByUser to set
	 */
	public void setEditableByUser(boolean editableByUser) {
		this.editableByUser = editableByUser;
	}

	/**
	 * Starts true, unlike the other boolean flags here, which start false; it stays true until
	 * setEditableByUser(false) is called.
	 */
	private boolean editableByUser = true;
	
}
