/*
 * Holds the state for linking user roles to entities. Most work goes through the associate-role
 * DAO, while the associate-policy DAO serves updateAsoociatePolicy and help text. The void get
 * methods fill list fields that the page reads through getters. getRolesAssigned has two forms:
 * the one without arguments returns a field that only its setter changes, and
 * getRolesAssigned(int) queries the DAO on every call and stores nothing.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebAssociatePolicyDAO;
import com.vallaza.archive.dao.ArchiveWebAssociateRoleDAO;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.domain.impl.AssociateRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

public class AssociateRoleCommand {
	
	private List<AssociateRoleBean> productFamilyVersionList = new ArrayList<AssociateRoleBean>();
	
	private List<AssociateRoleBean> metaApplicationsList = new ArrayList<AssociateRoleBean>();

	private List<AssociateRoleBean> entityNamesList = new ArrayList<AssociateRoleBean>();

	private List<AssociateRoleBean> roleNamesList = new ArrayList<AssociateRoleBean>();
	
	private List<AssociateRoleBean> rolesAssigned = new ArrayList<AssociateRoleBean>();
	
	private int countRole;
	
    /**
     * Holds integers set from outside through setListint; no method here fills it.
     */
    private List<Integer> listint = new ArrayList<Integer>();
    
    public String submitType;
    
    private AssociateRoleBean associateRoleBeanObj;
    
    /**
     * Created non-null so that setGivenId can write into it; setting it to null makes setGivenId
     * throw NullPointerException.
     */
    private AssociateRoleBean selectedIdBean = new AssociateRoleBean();
    
    ArchiveWebAssociatePolicyDAO associatePolicyDao = (ArchiveWebAssociatePolicyDAO)AMBeanFactory.get("associatePolicyDAO");
    
    ArchiveWebAssociateRoleDAO associateRoleDao = (ArchiveWebAssociateRoleDAO)AMBeanFactory.get("associateRoleDAO");
    
    private String findFilter;
    
    /**
     * Stored and returned only; nothing here acts on its value.
     */
    private String fromPage;

	  public String getFromPage()
	  {
	    return fromPage;
	  }

	  public void setFromPage(String fromPage)
	  {
	    this.fromPage = fromPage;
	  }


	public List<AssociateRoleBean> getProductFamilyVersionList() {
		return productFamilyVersionList;
	}

	/**
	 * DAO exceptions propagate, and the list keeps its previous value when one is thrown.
	 */
	public void getProductFamilyVersions() throws Exception{
		this.productFamilyVersionList = associateRoleDao.getAllProductFamilyVersions();
	}
	
	public void setProductFamilyVersionList(
			List<AssociateRoleBean> productFamilyVersionList) {
		this.productFamilyVersionList = productFamilyVersionList;
	}

	public List<AssociateRoleBean> getMetaApplicationsList() {
		return metaApplicationsList;
	}

	public void getMetaApplications(int pfvId) throws Exception{
		this.metaApplicationsList =associateRoleDao.getMetaApplications(pfvId);
	}
	
	public void setMetaApplicationsList(
			List<AssociateRoleBean> metaApplicationsList) {
		this.metaApplicationsList = metaApplicationsList;
	}

	public List<AssociateRoleBean> getEntityNamesList() {
		return entityNamesList;
	}

	public void getEnityNames(int metaAppId) throws Exception{
		this.entityNamesList =associateRoleDao.getAllEnitytyNames(metaAppId);
	}
	
	public void setEntityNamesList(List<AssociateRoleBean> entityNamesList) {
		this.entityNamesList = entityNamesList;
	}

	public List<AssociateRoleBean> getRoleNamesList() {
		return roleNamesList;
	}

	public void getRoleNames() throws Exception{
		this.roleNamesList =associateRoleDao.getAllRoleNames();
	}
	
	public void setRoleNamesList(List<AssociateRoleBean> roleNamesList) {
		this.roleNamesList = roleNamesList;
	}
	
	public List<AssociateRoleBean> getRolesAssigned() {
		return rolesAssigned;
	}
	
	public List<AssociateRoleBean> getRolesAssigned(int entityId) {
		// Runs a fresh DAO query on each call and leaves the rolesAssigned field untouched.
		return this.associateRoleDao.getRoleDetails(entityId);
	}

	public void setRolesAssigned(List<AssociateRoleBean> rolesAssigned) {
		this.rolesAssigned = rolesAssigned;
	}

	public int getCountRole() {
		return countRole;
	}

	public void setCountRole(int countRole) {
		this.countRole = countRole;
	}
	
	public List<Integer> getListint() {
		return listint;
	}

	public void setListint(List<Integer> listint) {
		this.listint = listint;
	}
	
	public String getSubmitType() {
		return submitType;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}
	
	public AssociateRoleBean getAssociateRoleBeanObj() {
		return associateRoleBeanObj;
	}

	public void setAssociateRoleBeanObj(AssociateRoleBean associateRoleBeanObj) {
		this.associateRoleBeanObj = associateRoleBeanObj;
	}

	public AssociateRoleBean getSelectedIdBean() {
		return selectedIdBean;
	}

	public void setSelectedIdBean(AssociateRoleBean selectedIdBean) {
		this.selectedIdBean = selectedIdBean;
	}

	public String getFindFilter() {
		return findFilter;
	}

	public void setFindFilter(String findFilter) {
		this.findFilter = findFilter;
	}
	
	public void insertAssociateRole(AssociateRoleBean associateRoleBeanObj) throws Exception{
		// Unlike the update and delete methods, this one declares throws Exception, so callers
		// must handle the DAO's checked failures.
		this.associateRoleDao.insertAssociateRole(associateRoleBeanObj);
	}
	
	/**
	 * Takes an AssociatePolicyBean and updates it through the associate-policy DAO, not the role
	 * DAO.
	 */
	public void updateAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj){
		associatePolicyDao.updateAsoociatePolicy(associatePolicyBeanObj);
	}
	
	public void deleteRoleDetails(int entityId){
		// Passes the entity id straight to the role DAO with no try block, so failures reach the
		// caller.
		this.associateRoleDao.deleteRoleDetails(entityId);
	}
	
	public void setGivenId(int selectedId)
	{
		// Stores the id as pfvId on selectedIdBean, the same way AssociatePolicyCommand does.
		selectedIdBean.setPfvId(selectedId);
	}
	
	public String getHelpRecord(String windowName)
	{
		return associatePolicyDao.getHelpRecord(windowName);
	}
}
