/*
 * Builds on the security-group list command to create, update and trim security groups. Most write
 * methods pass the whole command to a DAO, which reads the fields set through the setters here,
 * above all secGrpBean. Some calls go through the inherited secGrpDAO. Others go through
 * getSecurityGroupDAO, which picks a platform-specific DAO from AMBeanFactory. For
 * insertSecElmntTypes and insertUserDetails, secGrpBean must be set and carry the group id first.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.dao.SecurityGroupDAO;
import com.vallaza.archive.domain.impl.SecurityGroupBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.UserDAO;
import com.vallaza.factory.AMBeanFactory;

public class CreateSecGroupCommand extends ViewSecurityGroupListCommand{

	private SecurityGroupBean secGrpBean; 
	private String submitType; 
	private int userId;
	private String selectedSecId;
	private String selectedPermissionId;
	private String selectedUserId;
	private String successMsg;
	private String id;
	private String deleteId;
	
	/**
	 * Looked up from the factory when the object is built; the setter lets callers replace it.
	 */
	private UserDAO userDAO=(UserDAO)AMBeanFactory.get("UserDAO");

	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	public UserDAO getUserDAO() {
		return userDAO;
	}

	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubmitType() {
		return submitType;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public String getSelectedSecId() {
		return selectedSecId;
	}

	public void setSelectedSecId(final String selectedSecId) {
		this.selectedSecId = selectedSecId;
	}
	
	public String getSelectedPermissionId() {
		return selectedPermissionId;
	}

	public void setSelectedPermissionId(String selectedPermissionId) {
		this.selectedPermissionId = selectedPermissionId;
	}

	public String getSelectedUserId() {
		return selectedUserId;
	}

	public void setSelectedUserId(String selectedUserId) {
		this.selectedUserId = selectedUserId;
	}

	public SecurityGroupBean getSecGrpBean() {
		return secGrpBean;
	}

	public void setSecGrpBean(SecurityGroupBean secGrpBean) {
		this.secGrpBean = secGrpBean;
	}

	/**
	 * Save, update and security-element inserts use the platform-specific DAO from
	 * getSecurityGroupDAO. The delete and user-insert methods use the inherited secGrpDAO.
	 */
	public void saveSecurityGrp(CreateSecGroupCommand command) {
		getSecurityGroupDAO(command).saveSecurityGrp(command);
	}
	public void updateSecurityGrp(CreateSecGroupCommand command){
		getSecurityGroupDAO(command).updateSecurityGrp(command);
	}
	/**
	 * Passes the whole command, so the DAO decides from its fields which users to remove.
	 */
	public void deleteUserFromSecGrp(final CreateSecGroupCommand commandObj){
		secGrpDAO.deleteUserFromSecGrp(commandObj);
	}
	
	public void deletePermissionforSecGrp(final CreateSecGroupCommand commandObj){
	    secGrpDAO.deletePermissionFromSecGrp(commandObj);
    }
	/**
	 * Removes one user from one group by the two ids, without reading any command fields.
	 */
	public void deleteUserForSecGrp( int secGrpId, int userId){
		secGrpDAO.deleteUserForSecGrpId( secGrpId, userId);
	}
	
	public void deletePermissionforSecGrp( int secGrpId, int secElmtTypeId){
	    secGrpDAO.deletePermissionForSecGrpId( secGrpId, secElmtTypeId);
    }
	/**
	 * Returns whatever the DAO reports for the name; status starts false only as a placeholder.
	 */
	public boolean validateSecGrpName(final String name){
		boolean status = false;
		status = secGrpDAO.validateName(name);
		return status;
	}	
	public String getRepositoryName(final int repId){
		String name = secGrpDAO.getRepName(repId);
		return name;
	}	
	/**
	 * Fetches the full repository details just to read their type id, through a DataRepositoryDAO
	 * looked up on each call.
	 */
	public int getRepTypeId(final int repId){
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		return repDAO.getRepositoryDetails(repId).getRepTypeId();
	}
	public boolean getIncludeRefData(final int srcRefId){
		boolean status = secGrpDAO.getIncludeRefData(srcRefId);
		return status;
	}
	public void insertSecElmntTypes(CreateSecGroupCommand command){
		// Reads the group id from secGrpBean, so calling this while secGrpBean is null throws a
		// NullPointerException.
		getSecurityGroupDAO(command).insertSecElmntTypes(command, command.getSecGrpBean().getId());
	}
	
	public void insertUserDetails(CreateSecGroupCommand command) {
		secGrpDAO.insertUserDetail(command, command.getSecGrpBean().getId());
	}
	
	public String getDeleteId() {
		return deleteId;
	}

	public void setDeleteId(String deleteId) {
		this.deleteId = deleteId;
	}

	public String getHelpRecord(final String windowName) {
		return secGrpDAO.getHelpRecord(windowName);
	}
	/**
	 * The platform id always comes from repository 0, so the returned DAO does not depend on the
	 * command passed in.
	 */
	public SecurityGroupDAO getSecurityGroupDAO(CreateSecGroupCommand command)
	{
		int platformId=((DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO")).getPlatformIdOfRepository(0);
		return (SecurityGroupDAO)AMBeanFactory.get("securityGroupDAO", platformId);
		
	}
	/**
	 * Returns an empty string unless enhanced security is enforced. Only then does it ask the DAO
	 * to check secGrpBean against other groups.
	 */
	public String validateConflictingSecurityGroups()
	{
		String returnVal="";
		ArchiveWebDefnDAO archiveWebDefnDAO = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO");
		if(archiveWebDefnDAO.isEnhancedSecurityEnforced())
			returnVal = secGrpDAO.validateConflictingSecurityGroups(secGrpBean);
		return returnVal;
	}
}
