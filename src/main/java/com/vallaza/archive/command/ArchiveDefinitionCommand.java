package com.vallaza.archive.command;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.ArchiveWebAssociatePolicyDAO;
import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.dao.ArchiveWebPolicyDAO;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.StepSequenceBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.ProgramDefinitionDAO;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.ProgramDefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.domain.impl.UserRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This is the command object for binding the parameters supplied by the user
 * on the web page.
 * 
 */
public class ArchiveDefinitionCommand implements InformiaArchiveConstants {

	private ArchiveDefinitionBean archiveDefinition;
	private List archiveDefList;
	public int homePlatformId = 1;
	public int pfvId;
	public String submitTypeCancel;
	/**
	 * Paging state is kept as strings. The defaults select page 1 with rows 0 to 10 and index 0.
	 */
	public String currentPage = "1";
	public String currentPageFirstRow = "0";
	public String currentPageLastRow = "10";
	public String selectedIndex = "0";
	private boolean subsetMode = false;
	// by default user id is 0; it is set to the logged-in user's id
	private int userId = 0;

	private List<UserRoleBean> userRoleBean;

	/**
	 * The DAOs are looked up from AMBeanFactory once, when each command instance is constructed.
	 */
	protected ArchiveWebDefnDAO archiveDefnWebDAO = (ArchiveWebDefnDAO) AMBeanFactory
			.get("archiveWebDefnDAO");
	protected DataRepositoryDAO dataRepDAOObj = (DataRepositoryDAO) AMBeanFactory
			.get("dataRepositoryDAO");
	protected JobDAO jobDAOObj = (JobDAO) AMBeanFactory.get("jobDao");

	private ArchiveWebAssociatePolicyDAO associatePolicyDao = (ArchiveWebAssociatePolicyDAO) AMBeanFactory
			.get("associatePolicyDAO");

	ArchiveWebPolicyDAO arcPolicydao = (ArchiveWebPolicyDAO) AMBeanFactory
			.get("archivePolicyDAO");

	/**
	 * This method will return the process step list for the given process
	 * 
	 */
	public List getProcessStepBeans(int processId) {
		List<ProcessStepBean> processBeanObj = archiveDefnWebDAO
				.getProcessStepBean(processId);
		return processBeanObj;
	}

	// Returns the archive policy list
	public List<ArchivePolicyBean> getPolicyList() {
		return arcPolicydao.getArchivePolicyList();
	}

	// Returns the policies associated with the given entity
	public List<AssociatePolicyBean> getPolicyDetails(int entityId) {
		return associatePolicyDao.getPolicyDetails(entityId);
	}

	/**
	 * @param lookupType
	 * @return It will return the step sequence list for the lookup type
	 */
	public List getStepSequenceList(String lookupType) {
		List<StepSequenceBean> stepSequenceObj = archiveDefnWebDAO
				.getStepSequenceList(lookupType);
		return stepSequenceObj;
	}

	/**
	 * Results are filtered by userId, which stays 0 until setUserId is called.
	 */
	public List<DataRepositoryBean> getSrcRepList(int reptypeId) {
		List<DataRepositoryBean> repAttrBeanObjList = archiveDefnWebDAO
				.getSrcRepositoryList(reptypeId, userId);
		return repAttrBeanObjList;
	}

	/**
	 * Filtered by userId in the same way as the source list.
	 */
	public List<DataRepositoryBean> getDestRepList(int reptypeId) {
		List<DataRepositoryBean> repAttrBeanObjList = archiveDefnWebDAO
				.getDestRepositoryList(reptypeId, userId);
		return repAttrBeanObjList;
	}

	public List<ProcessBean> getProcessDetails(int productId) {
		List<ProcessBean> repAttrBeanObjList = archiveDefnWebDAO
				.getProcessDetails(productId);
		return repAttrBeanObjList;
	}

	public List<ProcessBean> getProcessDetailsForProcessName(String processName) {
		List<ProcessBean> repAttrBeanObjList = archiveDefnWebDAO
				.getProcessDetailsForProcessID(processName);
		return repAttrBeanObjList;
	}

	/**
	 * This method will return the source repository attribute name list
	 * 
	 */
	public List<RepositoryAttributeBean> getSrcRepositoryAttrList(
			ArchiveDefinitionBean archiveDefinitionBean, int repTypeId) {
		DataRepositoryBean dataRepObj = new DataRepositoryBean();
		List<DataRepositoryBean> srcDataRepBeanLst = archiveDefinitionBean
				.getSrcRepList();
		int platformId = 0;
		// Finds the platform of the selected source repository. For example, selected id 7
		// matching an entry on platform 3 queries platform 3. With a null list or no match,
		// platformId stays 0. If several entries match, the last one wins.
		if (srcDataRepBeanLst != null) {
			Iterator ite = srcDataRepBeanLst.iterator();
			while (ite.hasNext()) {
				dataRepObj = (DataRepositoryBean) ite.next();
				if (dataRepObj.getRepId() == archiveDefinitionBean
						.getSelectedSrcRepId()) {
					platformId = dataRepObj.getPlatformId();

				}
			}
		}
		List<RepositoryAttributeBean> repAttrBeanObjList = archiveDefnWebDAO
				.getRepositoryAttrList(platformId, repTypeId,
						archiveDefinitionBean.selectedProcessId);
		return repAttrBeanObjList;
	}

	/**
	 * This method will return the destination repository attribute name list
	 * 
	 */
	public List<RepositoryAttributeBean> getDestRepositoryAttrList(
			ArchiveDefinitionBean archiveDefinitionBean, int repTypeId) {
		DataRepositoryBean dataRepObj = new DataRepositoryBean();
		List<DataRepositoryBean> destDataRepBeanLst = archiveDefinitionBean
				.getDestinationRepList();
		int platformId = 0;
		// Same platform lookup as for the source, keyed on the selected destination repository.
		// The fallback to 0 and the last-match rule apply here too.
		if (destDataRepBeanLst != null) {
			Iterator ite = destDataRepBeanLst.iterator();
			while (ite.hasNext()) {
				dataRepObj = (DataRepositoryBean) ite.next();
				if (dataRepObj.getRepId() == archiveDefinitionBean
						.getSelectedDestRepId()) {
					platformId = dataRepObj.getPlatformId();
				}
			}
		}

		List<RepositoryAttributeBean> repAttrBeanObjList = archiveDefnWebDAO
				.getRepositoryAttrList(platformId, repTypeId,
						archiveDefinitionBean.selectedProcessId);
		return repAttrBeanObjList;
	}

	/**
	 * This method is use to insert the Archive defination details entered by
	 * the user into different table of database using the functionality at
	 * the DAO layer; an existing definition name is updated instead
	 * 
	 * @param arcDefnBean
	 * @throws Exception
	 */
	public void insertArcDefnDetails(ArchiveDefinitionBean arcDefnBean,
			boolean draft) throws Exception {
		// True means no definition has this name yet. The insert path writes the header, then
		// attributes, then policy associations before entity and parameter rows, then steps.
		boolean status = getArcDefName(arcDefnBean.getArcDefName());
		// if the defn name is unique
		if (status) {
			archiveDefnWebDAO.insertArcDefnDetails(arcDefnBean, draft);
			// for inserting the defn. attribute details
			archiveDefnWebDAO.insertArcDefnAttributes(arcDefnBean);
			// A null list skips these writes. An empty list still reaches the DAO calls.
			if (arcDefnBean.getEntitiesList() != null) {
				insertAssociatePolicy(arcDefnBean);
				archiveDefnWebDAO.insertEntityDetails(arcDefnBean);
				archiveDefnWebDAO.insertEntityParamDetails(arcDefnBean);
			}

			if (arcDefnBean.getProcessStepBeanList() != null) {
				archiveDefnWebDAO.insertArcDefnStepDetails(arcDefnBean);
			}
		} else {// if the defn name is non-unique
			updateArcDefnDetails(arcDefnBean, draft);

		}
	}

	public void insertAssociatePolicy(ArchiveDefinitionBean arcDefnBean) {

		int entityPolicyId = 0;
		// Callers check for a null entities list before calling; this loop does not.
		for (EntityBean entity : arcDefnBean.getEntitiesList()) {
			// If new entity being created with existing policy selected
			if (entity.getEntityPolicyId() == 0) {
				if (entity.getPolicyId() != 0) {
					List<AssociatePolicyBean> assocEntityList = associatePolicyDao
							.getPolicyDetails(entity.getEntityId());
					// This is reset for each entity, so an association found for an earlier entity
					// cannot suppress the insert for this one.
					entityPolicyId = 0;
					if (assocEntityList != null) {
						for (AssociatePolicyBean policy : assocEntityList) {
							// reuse an existing association of the same policy
							// without a retention column
							if (policy.getRetentionColumnId() == 0
									&& policy.getPolicyId() == entity
											.getPolicyId()) {
								// The found id only suppresses the insert. It is not written back
								// to the entity.
								entityPolicyId = policy.getEntityPolicyId();
								break;
							}
						}
					}

					if (entityPolicyId == 0) {
						AssociatePolicyBean associatePolicyBeanObj = new AssociatePolicyBean();
						associatePolicyBeanObj.setPolicyId(entity
								.getPolicyId());
						associatePolicyBeanObj.setEntityId(entity
								.getEntityId());
						associatePolicyDao
								.insertAsoociatePolicy(associatePolicyBeanObj);
					}
				}
			}
		}
	}

	/***
	 * This method return the entity parameters for the given entity
	 * 
	 * @param entityId
	 * @return
	 */
	public List<EntityParamBean> getEntityParamsList(int entityId) {
		List<EntityParamBean> entityParamBeanList = archiveDefnWebDAO
				.getEntityParamsList(entityId);
		return entityParamBeanList;

	}

	/***
	 * This method return operator list for the given data type
	 * 
	 * @param dataType
	 * @return
	 */
	public List<OperatorBean> getEntityOperatorList(String dataType) {
		List<OperatorBean> entityListBeanList = archiveDefnWebDAO
				.getEntityOperatorList(dataType);
		return entityListBeanList;
	}

	/**
	 * This method is use for checking the Archive defination name in the
	 * database using the functionality at the DAO layer
	 * 
	 * @param arcDefName
	 * @return boolean value for the defination name
	 */
	public boolean getArcDefName(String arcDefName) {
		boolean status = archiveDefnWebDAO.getArcDefName(arcDefName);
		return status;
	}

	/**
	 * It will return the drop down list for the multiple row data
	 * 
	 * @param statementLabel
	 * @return It will return the dropdown list
	 */
	public List getListForLabel(String statementLabel, int platformToExecute) {
		// The DAO must return an ArrayList; any other List type fails this cast with
		// ClassCastException.
		ArrayList dropdowndownList = (ArrayList) archiveDefnWebDAO
				.getListForLabel(statementLabel, platformToExecute);
		return dropdowndownList;

	}

	public List<LookupBean> getReportTypeList(String lookUpType) {
		List<LookupBean> reportTypeBeanList = archiveDefnWebDAO
				.getReportTypeList(lookUpType);
		return reportTypeBeanList;
	}

	/**
	 * This method is used for checking the Staging User Status
	 * 
	 * @param srcRepId
	 * @return boolean value for status=true or false
	 */
	public boolean getStagingUserStatus(int srcRepId) {
		boolean status = archiveDefnWebDAO.getStagingUserStatus(srcRepId);
		return status;
	}

	/**
	 * This method is use for getting the policy name for the given
	 * destinationRepositoryId
	 * 
	 * @param destRepId
	 * @return Map containing the policy name
	 */
	public Map<Integer, String> getPolicyName(int destRepId, int entityId) {
		Map<Integer, String> policyList = archiveDefnWebDAO.getPolicyName(
				destRepId, entityId);
		return policyList;
	}

	/**
	 * * This method is use for deleting the Archive Defination Details
	 * 
	 * @param defnId
	 * @return
	 */
	public boolean deleteArchiveDefn(int defnId) {
		boolean status = archiveDefnWebDAO.deleteArchiveDefn(defnId);
		return status;
	}

	public List<PlatformBean> getPlatformName(int repId) {
		List<PlatformBean> reportTypeBeanList = archiveDefnWebDAO
				.getPlatformName(repId);
		return reportTypeBeanList;
	}

	/**
	 * This method is use for getting the value of Include Reference Data in Src
	 * Repository
	 * 
	 * @param selectedSrcRepId
	 * @return boolean true or false value based on Include Reference Data in
	 *         Src Repository
	 */
	public boolean getIncludeRefData(int selectedSrcRepId) {
		boolean includeRefDataFlag = archiveDefnWebDAO
				.getIncludeRefData(selectedSrcRepId);
		return includeRefDataFlag;
	}

	/**
	 * This method is use for getting the Archive Defination Details for
	 * selected archive
	 * 
	 * @param defnId
	 * @return
	 */
	public ArchiveDefinitionBean getArchiveDefDetails(int defnId) {
		ArchiveDefinitionBean archiveDefinitionObj = archiveDefnWebDAO
				.getArchiveDefDetails(defnId);
		return archiveDefinitionObj;
	}

	public List<RepositoryAttributeBean> getRepositoryAttrDetails(
			int platformId, int repTypeId, int selectedProcessId, int defnId,
			int repId) {
		// for fetching the RepositoryAttribute details on the basis of
		// process Id
		List<RepositoryAttributeBean> repAttrBeanObjList = archiveDefnWebDAO
				.getRepositoryAttrDetails(platformId, repTypeId,
						selectedProcessId, defnId, repId);
		return repAttrBeanObjList;
	}

	public DataRepositoryDefBean getRepositoryDetails(int repId) {
		DataRepositoryDefBean dataRepositoryDefBeanObj = dataRepDAOObj
				.getRepositoryDetails(repId);
		return dataRepositoryDefBeanObj;
	}

	public List<EntityBean> getEntitiesForDefn(int defnId) {

		List<EntityBean> entityList = archiveDefnWebDAO
				.getEntitiesForDefn(defnId);
		return entityList;
	}

	public EntityBean getEntityName(int entityId) {

		EntityBean entityBean = archiveDefnWebDAO.getEntityName(entityId);
		return entityBean;

	}

	public List<EntityParamBean> getEntityParamsForDefn(int entityId, int defnId) {
		// for fetching EntityParameterList on the basis of EntityId for
		// getting the details of EntityParameter
		List<EntityParamBean> entityParamList = archiveDefnWebDAO
				.getEntityParamsForDefn(entityId, defnId);
		return entityParamList;
	}

	/**
	 * This method will return the process step list for the given definition,
	 * falling back to the process defaults
	 * 
	 */
	public List getProcessStepBeanForDefn(int processId, int defnId) {
		// for fetching process steps on the basis of definition Id
		List<ProcessStepBean> processBeanObj = archiveDefnWebDAO
				.getProcessStepBeanForDefn(processId, defnId);
		// An empty definition-specific result falls back to the process's default steps.
		if (processBeanObj.size() == 0) {
			processBeanObj = archiveDefnWebDAO.getProcessStepBean(processId);
		}
		return processBeanObj;
	}

	/**
	 * This method is use to update the Archive defination details entered by
	 * the user in the case of edit archive defination into different table of
	 * database using the functionality at the DAO layer
	 * 
	 * @param arcDefnBean
	 * @throws Exception
	 */

	public void updateArcDefnDetails(ArchiveDefinitionBean arcDefnBean,
			boolean draft) throws Exception {
		// Uses the same order as the insert path. Entity parameters are not written separately
		// here.
		archiveDefnWebDAO.updateArcDefnDetails(arcDefnBean, draft);
		archiveDefnWebDAO.updateArcDefnAttributes(arcDefnBean);
		if (arcDefnBean.getEntitiesList() != null) {
			insertAssociatePolicy(arcDefnBean);
			archiveDefnWebDAO.updateEntityDetails(arcDefnBean);
		}
		if (arcDefnBean.getProcessStepBeanList() != null) {
			archiveDefnWebDAO.updateArcDefnStepDetails(arcDefnBean);
		}
	}

	/**
	 * This method is used to get the defId of archive object
	 * 
	 * @param defName
	 * @param sourceId
	 * @param destId
	 * @param processId
	 * @param createDate
	 * @param createBy
	 * @return the definition id, or -1 on error
	 */
	public int getRestoreDefId(String defName, int sourceId, int destId,
			int processId, String createDate, int createBy) {
		// -1 is returned when the DAO throws. The exception is printed, not rethrown.
		int defnId = -1;
		try {
			defnId = archiveDefnWebDAO.getRestoreDefId(defName, sourceId,
					destId, processId, createDate, createBy);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return defnId;
	}

	public int getArchiveDefinitionIdByName(String archiveDefinitionName) {
		int archiveDefinitionId = -1;
		// The DAO result is returned unchanged; the -1 initial value is always overwritten, and
		// exceptions propagate.
		archiveDefinitionId = archiveDefnWebDAO.getDefId(archiveDefinitionName);
		return archiveDefinitionId;
	}

	public ArchiveDefinitionBean getArchiveDefinition() {
		return archiveDefinition;
	}

	public void setArchiveDefinition(ArchiveDefinitionBean archiveDefinition) {
		this.archiveDefinition = archiveDefinition;
	}

	/**
	 * @return the archiveDefList
	 */
	public List getArchiveDefList() {
		return archiveDefList;
	}

	/**
	 * Rebuilds the list from the database and, for each definition, sets job status and the
	 * editable flag for the current userId. Call setUserId first, or the access checks run for
	 * user 0.
	 */
	public List<ArchiveDefinitionBean> getArchiveDefListFromDb() {
		List<ArchiveDefinitionBean> archiveDefList = archiveDefnWebDAO
				.getArchiveDefList();

		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		ProgramDefinitionDAO progDefnDAO = (ProgramDefinitionDAO) AMBeanFactory
				.get("programDefinitionDAO");
		for (ArchiveDefinitionBean archiveDefinitionBeanObj : archiveDefList) {
			int defnId = archiveDefinitionBeanObj.getDefId();
			archiveDefinitionBeanObj.setJobStatus(jobDAOObj
					.isDefnRunnable(defnId));

			ProgramDefinitionBean progBean = progDefnDAO
					.getProgramDefinition(defnId);

			// Set editable by user to false if source or dest repository is not
			// accessible by user
			int[] reps = { progBean.getSrcRepId(), progBean.getDestRepId() };
			// The source is checked before the destination. An inaccessible repository, or a
			// security element check that denies the source, sets the flag false and stops further
			// checks. Otherwise the destination's result replaces the source's.
			for (int repId : reps) {
				boolean isRepAccessible = archiveDefnWebDAO
						.isAccessToRepAllowed(repId, userId);

				// Check whether user has access to source/dest repositories
				if (!isRepAccessible) {
					archiveDefinitionBeanObj.setEditableByUser(false);
					break;
				} else {
					int repTypeId = repDAO.getRepositoryDetails(repId)
							.getRepTypeId();
					// Apply security element checks only for repository type 1
					if (1 == repTypeId) {

						String appSecElement = archiveDefnWebDAO
								.getApplicationSecurityElementType(userId, repId);
						String entitySecElement = archiveDefnWebDAO
								.getEntitySecurityElementType(userId, repId);
						String appSecElementValue = null;
						String entitySecElementValue = null;

						if (appSecElement != null) {
							appSecElementValue = archiveDefnWebDAO
									.getSecurityGroupElementValue(appSecElement,
											userId, repId);
						}

						if (entitySecElement != null) {
							entitySecElementValue = archiveDefnWebDAO
									.getSecurityGroupElementValue(
											entitySecElement, userId, repId);

						}

						// If no security element value applies, mark it
						// editable
						if ((appSecElementValue == null)
								&& (entitySecElementValue == null)) {

							archiveDefinitionBeanObj.setEditableByUser(true);
						} else {
							// Every entity overwrites the flag: a match on application id or
							// entity id sets true, anything else sets false, so the last entity in
							// the list decides. Both security values must parse as integers, or
							// NumberFormatException propagates out of the whole listing.
							List<EntityBean> entityList = archiveDefnWebDAO
									.getEntitiesForDefn(defnId);
							boolean denied = false;
							for (EntityBean entity : entityList) {
								denied = false;
								if (appSecElementValue != null) {
									int entityApplicationId = entity
											.getMetaApplicationId();
									int appSecElementIntValue = Integer
											.parseInt(appSecElementValue);
									if (appSecElementIntValue == entityApplicationId) {
										archiveDefinitionBeanObj
												.setEditableByUser(true);
										// A matching entity skips the false assignment below,
										// leaving the flag true for that entity.
										continue;
									}
								}
								if (entitySecElementValue != null) {
									int entityId = entity.getEntityId();
									int entitySecElementIntValue = Integer
											.parseInt(entitySecElementValue);
									if (entityId == entitySecElementIntValue) {
										archiveDefinitionBeanObj
												.setEditableByUser(true);
										continue;
									}
								}
								archiveDefinitionBeanObj
										.setEditableByUser(false);
								denied = true;
							}
							if (denied) {
								break;
							}
						}

					}
				}
			}

		}
		return archiveDefList;
	}

	/**
	 * @param archiveDefList
	 *            the archiveDefList to set
	 */
	public void setArchiveDefList(List archiveDefList) {
		this.archiveDefList = archiveDefList;
	}

	/**
	 * @return the userRoleBean
	 */
	public List<UserRoleBean> getUserRoleBean() {
		return userRoleBean;
	}

	/**
	 * @param userRoleBean
	 *            the userRoleBean to set
	 */
	public void setUserRoleBean(List<UserRoleBean> userRoleBean) {
		this.userRoleBean = userRoleBean;
	}

	/**
	 * @param windowName
	 * @return It will return the help text message for the given window
	 */
	public String getHelpRecord(String windowName) {
		return archiveDefnWebDAO.getHelpRecord(windowName);

	}

	/**
	 * @return the submitTypeCancel
	 */
	public String getSubmitTypeCancel() {
		return submitTypeCancel;
	}

	/**
	 * @param submitTypeCancel
	 *            the submitTypeCancel to set
	 */
	public void setSubmitTypeCancel(String submitTypeCancel) {
		this.submitTypeCancel = submitTypeCancel;
	}

	/**
	 * @return the currentPage
	 */
	public String getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param currentPage
	 *            the currentPage to set
	 */
	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @return the currentPageFirstRow
	 */
	public String getCurrentPageFirstRow() {
		return currentPageFirstRow;
	}

	/**
	 * @param currentPageFirstRow
	 *            the currentPageFirstRow to set
	 */
	public void setCurrentPageFirstRow(String currentPageFirstRow) {
		this.currentPageFirstRow = currentPageFirstRow;
	}

	/**
	 * @return the currentPageLastRow
	 */
	public String getCurrentPageLastRow() {
		return currentPageLastRow;
	}

	/**
	 * @param currentPageLastRow
	 *            the currentPageLastRow to set
	 */
	public void setCurrentPageLastRow(String currentPageLastRow) {
		this.currentPageLastRow = currentPageLastRow;
	}

	

	/**
	 * @return the selectedIndex
	 */
	public String getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * @param selectedIndex
	 *            the selectedIndex to set
	 */
	public void setSelectedIndex(String selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * @return whether the archive mode system property is set to subset
	 */
	public boolean isSubsetMode() {
		// The result comes only from the informia.archiveMode system property, compared with
		// "subset" ignoring case. An unset property gives false. The subsetMode field is not read.
		if ("subset".equalsIgnoreCase(System.getProperty("informia.archiveMode")))
			return true;
		else
			return false;

	}

	/**
	 * @param subsetMode
	 *            the subsetMode to set
	 */
	public void setSubsetMode(boolean subsetMode) {
		this.subsetMode = subsetMode;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/*
	 * Method to get the role name for the given dest repository id and entity
	 * id
	 */
	public Map<Integer, String> getRoleName(int destRepId, int entityId) {
		Map<Integer, String> roleList = archiveDefnWebDAO.getRoleName(
				destRepId, entityId);
		return roleList;
	}

	/**
	 * This method determines whether to use DAO or Move file implementation
	 * based on the source repository ID and number of implementation included
	 * in that particular job flow.
	 * 
	 */

	public boolean isMoveAttachmentsProgramRequired() throws Exception {
		// for fetching the source repository sync mode attribute value
		RepositoryAttributeBean syncModeAttributeBean = dataRepDAOObj
				.getRepositoryAttributeValue("SYNCHRONOUS_MODE",
						archiveDefinition.getSelectedSrcRepId());

		int defId = archiveDefinition.getDefId();
		// A defId of 0 is resolved through the DAO by definition name before counting steps.
		if(defId == 0)
		{
			defId = archiveDefnWebDAO.getDefId(archiveDefinition.getArcDefName());
		}
		// Only "N", in any case, leads to the step count. A missing attribute, a null value or any
		// other value returns false. For example, "n" with 2 move-file steps returns true, and "Y"
		// returns false.
		if (syncModeAttributeBean != null
				&& syncModeAttributeBean.getAttributeValue() != null
				&& "N".equalsIgnoreCase(syncModeAttributeBean.getAttributeValue())) {
			// This means that sync mode is selected N (NO) and we need to move
			// attachments if move-file program is included in the job flow

			int moveFileImplCount = archiveDefnWebDAO.getMoveFileDAOImpleStepsCount(defId);
			if (moveFileImplCount > 0) {
				return true;
			} else {
				return false;
			}

		}

		return false;

	}
	/** for comparing the source and destination repository **/
	public boolean isSourceAndDestSame(int srcRepID,int destRepID){
		// Any failure, including the factory lookup, surfaces as an unchecked RuntimeException, so
		// callers need no throws clause.
		try{
			ArchiveUtilsDAO archiveUtilsDAO =(ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO");
			return archiveUtilsDAO.isSourceAndTargetSame(srcRepID, destRepID);
		}catch(Exception ex){
			throw new RuntimeException("Error encountered while comparing the source repository with the target repository.");
		}
		
	}

}
