/*
 * Backs the security group list screen by holding the paging, selection and message fields bound
 * by the page and by wrapping a security group DAO taken from AMBeanFactory. Most DAO wrappers
 * catch any exception, print its stack trace and return a default: null for objects and lists, and
 * 0 for the row count. Callers therefore see a failed call as that default. The wrappers return
 * fresh results and do not store them in the fields.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.SecurityGroupDAO;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.archive.domain.impl.SecurityGroupBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.UserBean;
import com.vallaza.domain.impl.UserRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

public class ViewSecurityGroupListCommand {

	/**
	 * Not filled by getSecurityGrpList; it changes only through its setter.
	 */
	private List<SecurityGroupBean> lstSecurityBean;
	private String NoOfRowsFrom;
	private String NoOfRowsTo;
	private String rowCount;
	/**
	 * Paging, row-count and submit state are kept as strings exactly as the page sends them; no
	 * method here parses them.
	 */
	private String selectedNoofRows = null;
	private String pagenationType = null;
	/**
	 * Separate from getAMLookups, which queries the DAO each time and leaves this field untouched.
	 */
	private List<LookupBean> lstAMLookUpsFornoOfJobs;
	private String submitType = null;	
	SecurityGroupDAO secGrpDAO = (SecurityGroupDAO) AMBeanFactory.get("securityGroupDAO");
	private String selectedIdForEdit;
	private String successMsg;
	private String selectedIdForDelete;
	private  List<UserRoleBean> userRoleBean;
	private String selectedSecGrpName;

	/**
	 * @return the selectedSecGrpName
	 */
	public String getSelectedSecGrpName() {
		return selectedSecGrpName;
	}

	/**
	 * @param selectedSecGrpName the selectedSecGrpName to set
	 */
	public void setSelectedSecGrpName(String selectedSecGrpName) {
		this.selectedSecGrpName = selectedSecGrpName;
	}

	public String getSelectedIdForDelete() {
		return selectedIdForDelete;
	}
	
	public void setSelectedIdForDelete(String selectedIdForDelete) {
		this.selectedIdForDelete = selectedIdForDelete;
	}

	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	public List<SecurityGroupBean> getSecurityGrpList() {
		// Starts at null, so a DAO exception yields null rather than an empty list; callers must
		// check for null before iterating.
		List<SecurityGroupBean> lstSecGrp = null;

		try {
			lstSecGrp = secGrpDAO.getSecurityGrpBeanList();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lstSecGrp;
	}

	public List<UserBean> getUserBeanListForSecurityGrp(int secGrpId) {
		List<UserBean> lstUserBean = null;

		try {
			lstUserBean = secGrpDAO.getUserListForSecGrp(secGrpId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lstUserBean;
	}

	public List<PermissionsBean> getPermissionsListForSecGrp(int secGrpId) {
		List<PermissionsBean> lstPermissionBean = null;

		try {
			// Passes the group id with the key name securityGrpId, unlike the other lookups here,
			// which take only the id.
			lstPermissionBean = secGrpDAO.getPermissionsListForId(secGrpId, "securityGrpId");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lstPermissionBean;
	}

	public int getTotalNoOfRows() {
		// Starts at 0, so a failed count reads the same as a table with no rows.
		int count = 0;

		try {
			count = secGrpDAO.getTotalNoOfRows();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	public SecurityGroupBean getSecurityGrpBeanForId(int secGrpId) {
		// A DAO exception gives null, so null does not tell whether the group was found.
		SecurityGroupBean secBean = null;

		try {
			secBean = secGrpDAO.getSecurityGroupBean(secGrpId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return secBean;
	}

	public List<LookupBean> getAMLookups() {
		List<LookupBean> lstLookupBean = null;
		try {
			lstLookupBean = secGrpDAO.getAMLokupsForNoofRows();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lstLookupBean;
	}

	/**
	 * Returns nothing either way; a failed delete shows only as the printed stack trace.
	 */
	public void deleteSecurityGrp(int secGrpId) {
		try {
			secGrpDAO.deleteSecurityGrp(secGrpId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public List<SecurityGroupBean> getLstSecurityBean() {
		return lstSecurityBean;
	}

	public void setLstSecurityBean(List<SecurityGroupBean> lstSecurityBean) {
		this.lstSecurityBean = lstSecurityBean;
	}

	public String getNoOfRowsFrom() {
		return NoOfRowsFrom;
	}

	public void setNoOfRowsFrom(String noOfRowsFrom) {
		NoOfRowsFrom = noOfRowsFrom;
	}

	public String getNoOfRowsTo() {
		return NoOfRowsTo;
	}

	public void setNoOfRowsTo(String noOfRowsTo) {
		NoOfRowsTo = noOfRowsTo;
	}

	public String getRowCount() {
		return rowCount;
	}

	public void setRowCount(String rowCount) {
		this.rowCount = rowCount;
	}

	public String getPagenationType() {
		return pagenationType;
	}

	public void setPagenationType(String pagenationType) {
		this.pagenationType = pagenationType;
	}

	public String getSelectedNoofRows() {
		return selectedNoofRows;
	}

	public void setSelectedNoofRows(String selectedNoofJobs) {
		this.selectedNoofRows = selectedNoofJobs;
	}

	public List<LookupBean> getLstAMLookUpsFornoOfJobs() {
		return lstAMLookUpsFornoOfJobs;
	}

	public void setLstAMLookUpsFornoOfJobs(List<LookupBean> lstAMLookUpsFornoOfJobs) {
		this.lstAMLookUpsFornoOfJobs = lstAMLookUpsFornoOfJobs;
	}

	public String getSubmitType() {
		return submitType;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public String getSelectedIdForEdit() {
		return selectedIdForEdit;
	}

	public void setSelectedIdForEdit(String selectedIdForEdit) {
		this.selectedIdForEdit = selectedIdForEdit;
	}

	public List<UserRoleBean> getUserRoleBean() {
		return userRoleBean;
	}

	public void setUserRoleBean(List<UserRoleBean> userRoleBean) {
		this.userRoleBean = userRoleBean;
	}
	
	/**
	 * Unlike the other DAO wrappers, this call has no try block, so any exception from the DAO
	 * reaches the caller.
	 */
	public String getHelpRecord(String menuName) {
		return secGrpDAO.getHelpRecord(menuName);
	}
}
