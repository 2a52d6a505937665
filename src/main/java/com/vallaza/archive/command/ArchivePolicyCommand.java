/*
 * Holds the form state for the archive policy screens and passes each policy operation to an
 * ArchiveWebPolicyDAO fetched from AMBeanFactory under "archivePolicyDAO". Query methods return
 * void and store their results in fields (arcPolicyList, arcPolicyRolesList, arcRolesList,
 * countRole). A caller therefore runs the query first and then reads the matching getter. Three
 * queries write the same arcPolicyList, so the one that ran last decides what getArcPolicyList
 * returns. The submit type strings are read back as flags by isSubmitCreate, isSubmitEdit and
 * isSubmitCancel.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebPolicyDAO;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.domain.impl.UserRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

public class ArchivePolicyCommand
{ 
	private String submitTypeDelete;

	/**
	 * Starts as an empty list, so getArcPolicyList returns a non-null list until a setter or a DAO
	 * call replaces it; getArchivePolicyList, getArchivePolicyListByName and getPolicyInfo all
	 * overwrite it.
	 */
	private List<ArchivePolicyBean> arcPolicyList = new ArrayList<ArchivePolicyBean>();
	
	private List<ArchivePolicyBean> arcRolesList=new ArrayList<ArchivePolicyBean>();

	/**
	 * Package-private and non-null from construction; isPolicyExists(int) checks this bean's name,
	 * so it must hold the submitted policy before that call.
	 */
	ArchivePolicyBean archivePolicyBeanObj = new ArchivePolicyBean();
	
	private List<ArchivePolicyBean> arcPolicyRolesList = new ArrayList<ArchivePolicyBean>();
	
	private String submitTypeAdd;
	
	private String submitTypeEdit;

	private String submitTypeCancel;

	/**
	 * Looked up when each command instance is created; if the factory returns another type, the
	 * cast throws ClassCastException during construction.
	 */
	ArchiveWebPolicyDAO arcPolicydao = (ArchiveWebPolicyDAO)AMBeanFactory.get("archivePolicyDAO");
	
	private int countRole; 
	
	private List<UserRoleBean> userRoleBean;
	
	private String findFilter;

	/**
	 * Keeps the last answer from isPolicyExisting; when that method gets a null bean, it returns
	 * this stored value, which is false before any check.
	 */
	private boolean isPolicyExists;
	
	/**
	 * Despite the name, this returns nothing and refills arcPolicyList. If the DAO throws, the
	 * trace is printed, the list keeps its previous value and the exception is rethrown.
	 */
	public void getArchivePolicyList()
	{
		try
		{
			this.arcPolicyList=arcPolicydao.getArchivePolicyList();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
	}
	
	/**
	 * Same failure rule as getArchivePolicyList: a DAO exception is printed and wrapped, and
	 * arcPolicyList keeps its previous contents.
	 */
	public void getArchivePolicyListByName(String policyName)
	{
		
		try
		{
			this.arcPolicyList=arcPolicydao.getArchivePolicyByName(policyName);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the DAO's int result unchanged; any DAO exception reaches the caller as is, because
	 * this method has no try block.
	 */
	public int addNewArchivePolicy(ArchivePolicyBean archivePolicyBeanObj)
	{
		
		return (arcPolicydao.insertPolicyDetails(archivePolicyBeanObj));
		
	}
	/**
	 * No try block here, so a DAO exception propagates unwrapped and arcPolicyRolesList is left as
	 * it was.
	 */
	public void getArchivePolicyRoles(ArchivePolicyBean archivePolicyBean)
	{
		
		this.arcPolicyRolesList=arcPolicydao.getArchivePolicyRoles(archivePolicyBean);
	}
	
	/**
	 * Exceptions are printed and rethrown, so the caller can tell whether the insert
	 * happened.
	 */
	public void insertRoleDetailsForPolicy(ArchivePolicyBean archivePolicyBeanObj)
	{
		try
		{
			arcPolicydao.insertRoleDetailsForPolicy(archivePolicyBeanObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same wrap-and-rethrow handling as insertRoleDetailsForPolicy, but it calls the DAO's
	 * insertRolesForPolicy instead.
	 */
	public void insertRolesForPolicy(ArchivePolicyBean archivePolicyBeanObj)
	{
		try
		{
			arcPolicydao.insertRolesForPolicy(archivePolicyBeanObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public void deletePolicy(int policyId)
	{
		try
		{
			arcPolicydao.deletePolicy(policyId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public void getRoleDetails()
	{
		try
		{
		// On failure the trace is printed and nothing is rethrown, so the caller gets no signal
		// and arcRolesList keeps its old value, which is an empty list the first time.
		arcRolesList =arcPolicydao.getAllRoles();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The count is only stored; read it afterwards through getCountRole.
	 */
	public void getRoleCount(int policyId)
	{
		this.countRole=arcPolicydao.getRolesCount(policyId);
		
	}
	
	public void updatePolicy(ArchivePolicyBean archivePolicyBeanObj)
	{
		arcPolicydao.editPolicyDetails(archivePolicyBeanObj);
	}
	
	public List<ArchivePolicyBean> getArcPolicyList()
	{
		return arcPolicyList;
	}

	public void setArcPolicyList(List<ArchivePolicyBean> arcPolicyList)
	{
		this.arcPolicyList = arcPolicyList;
	}
	/**
	 * Exceptions are printed and rethrown. The caller therefore sees a
	 * failure, and arcPolicyList keeps its old value.
	 */
	public void getPolicyInfo(int policyid)throws Exception
	{
		try
		{
			this.arcPolicyList = arcPolicydao.getPolicyInfo(policyid);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrows the original exception without wrapping it, which is why the method
			// declares throws Exception.
			throw e;
		}	
	}

	public List<ArchivePolicyBean> getArcRolesList()
	{
		return arcRolesList;
	}

	public void setArcRolesList(List<ArchivePolicyBean> arcRolesList) {
		this.arcRolesList = arcRolesList;
	}

	public String getSubmitTypeDelete()
	{
		return submitTypeDelete;
	}

	public void setSubmitTypeDelete(String submitTypeDelete) {
		this.submitTypeDelete = submitTypeDelete;
	}

	public ArchivePolicyBean getArchivePolicyBeanObj() {
		return archivePolicyBeanObj;
	}

	public void setArchivePolicyBeanObj(ArchivePolicyBean archivePolicyBeanObj) {
		this.archivePolicyBeanObj = archivePolicyBeanObj;
	}

	public String getSubmitTypeAdd() {
		return submitTypeAdd;
	}

	public void setSubmitTypeAdd(String submitTypeAdd) {
		this.submitTypeAdd = submitTypeAdd;
	}

	public String getSubmitTypeEdit() {
		return submitTypeEdit;
	}

	public void setSubmitTypeEdit(String submitTypeEdit) {
		this.submitTypeEdit = submitTypeEdit;
	}

	public List<ArchivePolicyBean> getArcPolicyRolesList() {
		return arcPolicyRolesList;
	}

	public void setArcPolicyRolesList(List<ArchivePolicyBean> arcPolicyRolesList) {
		this.arcPolicyRolesList = arcPolicyRolesList;
	}

	public int getCountRole() {
		return countRole;
	}

	public void setCountRole(int countRole) {
		this.countRole = countRole;
	}

	public List<UserRoleBean> getUserRoleBean()
	{
		return userRoleBean;
	}

	public void setUserRoleBean(List<UserRoleBean> userRoleBean)
	{
		this.userRoleBean = userRoleBean;
	}

	public String getHelpRecord(String windowName)
	{
		return arcPolicydao.getHelpRecord(windowName);
	}

	public String getFindFilter() {
		return findFilter;
	}

	public void setFindFilter(String findFilter) {
		this.findFilter = findFilter;
	}

	public String getSubmitTypeCancel() {
		return submitTypeCancel;
	}

	public void setSubmitTypeCancel(String submitTypeCancel) {
		this.submitTypeCancel = submitTypeCancel;
	}
	
	/**
	 * Trims the policy name before the DAO lookup, so " Daily " and "Daily" are checked as the
	 * same name; a bean whose name is null throws NullPointerException at trim.
	 */
	public boolean isPolicyExisting(ArchivePolicyBean archivePolicyBeanObj, int policyId)
	{
		if (archivePolicyBeanObj!=null) 
		{
			this.isPolicyExists = arcPolicydao.isPolicyExisting(archivePolicyBeanObj.getPolicyName().trim(), policyId);			
		}
		return this.isPolicyExists; 
	}

	/**
	 * Uses the bean bound to this command rather than one passed in by the caller.
	 */
	public boolean isPolicyExists(int policyId) {
		return isPolicyExisting(this.archivePolicyBeanObj, policyId);
	}
	
	public boolean isSubmitCreate()
	{
		// The literal comes first, so a null submitTypeAdd gives false instead of throwing; "TRUE"
		// or "true" gives true.
		return ("true".equalsIgnoreCase(this.submitTypeAdd));
	}
	
	public boolean isSubmitEdit()
	{
		return ("true".equalsIgnoreCase(this.submitTypeEdit)); 
	}

	public boolean isSubmitCancel()
	{
		// Matches the word "cancel", ignoring case, not "true" as the create and edit flags do.
		return ("cancel".equalsIgnoreCase(getSubmitTypeCancel())); 
	}
}
