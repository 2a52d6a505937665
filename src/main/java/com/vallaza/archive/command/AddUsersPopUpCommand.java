/*
 * Holds the user picked in a popup (name, id, and active start and end dates as strings) and loads
 * the list of users to choose from. Each call to getUserList queries the security group DAO again
 * and neither reads nor fills the stored user list.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.SecurityGroupDAO;
import com.vallaza.domain.impl.UserBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

public class AddUsersPopUpCommand {
	List<UserBean> lstUserBean = null;
	String selectedUserName;
	String selectedUserId;
	String startDateActive;
	String endDateActive;

	
	/**
	 * Looked up from the bean factory when each instance is created, so the factory must be ready
	 * before construction.
	 */
	SecurityGroupDAO secGrpDAO = (SecurityGroupDAO) AMBeanFactory.get("securityGroupDAO");
	public List<UserBean> getLstUserBean() {
		return lstUserBean;
	}

	public void setLstUserBean(List<UserBean> lstUserBean) {
		this.lstUserBean = lstUserBean;
	}
	public List<UserBean>  getUserList() {
		
		
		List<UserBean> lstUserbean = null;
		try {
			// If the DAO throws, the stack trace is printed and null is returned, so callers must
			// handle a null list.
			lstUserbean = secGrpDAO.getUserList();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lstUserbean;

		
		
	}
	public String getSelectedUserId() {
		return selectedUserId;
	}

	public void setSelectedUserId(String selectedUserId) {
		this.selectedUserId = selectedUserId;
	}

	public String getSelectedUserName() {
		return selectedUserName;
	}

	public void setSelectedUserName(String selectedUserName) {
		this.selectedUserName = selectedUserName;
	}
	public String getEndDateActive() {
		return endDateActive;
	}

	public void setEndDateActive(String endDateActive) {
		this.endDateActive = endDateActive;
	}

	public String getStartDateActive() {
		return startDateActive;
	}

	public void setStartDateActive(String startDateActive) {
		this.startDateActive = startDateActive;
	}
	

}
