/*
 * Holds the state for linking archive policies to entities. It uses the associate-policy DAO for
 * lookup lists, inserts, updates, deletes and help text, and the archive policy DAO only to
 * resolve a policy id in setPolicy(int). The void get methods store DAO results in list fields
 * that the page then reads through the matching getters. The id each of them takes is passed
 * straight to the DAO. entityDetails works both as the last loaded result of getEntityDetails(int)
 * and as the source for getEntityCount. The two get forms for policy details behave differently:
 * getPolicyDetails(int) queries the DAO and stores nothing, while the no-argument form returns a
 * field that only its setter changes.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebAssociatePolicyDAO;
import com.vallaza.archive.dao.ArchiveWebPolicyDAO;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

public class AssociatePolicyCommand {
    
	private List<AssociatePolicyBean> productFamilyVersionList = new ArrayList<AssociatePolicyBean>();
	
	private List<AssociatePolicyBean> metaApplicationsList = new ArrayList<AssociatePolicyBean>();

	private List<AssociatePolicyBean> entityNamesList = new ArrayList<AssociatePolicyBean>();

    private List<AssociatePolicyBean> policyNamesList = new ArrayList<AssociatePolicyBean>();

    private List<AssociatePolicyBean> entityTableList = new ArrayList<AssociatePolicyBean>();
    
    private List<AssociatePolicyBean> retentionColList = new ArrayList<AssociatePolicyBean>();
    
    /**
     * Changed only through setPolicyDetails; getPolicyDetails(int) returns its query result
     * without storing it here.
     */
    private List<AssociatePolicyBean> policyDetails = new ArrayList<AssociatePolicyBean>();
    
    private List<AssociatePolicyBean> entityDetails = new ArrayList<AssociatePolicyBean>();
    
    private ArchivePolicyBean policy;
    
    private int countRole; 
    
    /**
     * Public, yet it also has a getter and setter, so it can be read or written by either route.
     */
    public String submitType;
    
    private AssociatePolicyBean associatePolicyBeanObj;
    
    /**
     * Both DAOs are looked up from AMBeanFactory when the command instance is created.
     */
    private ArchiveWebAssociatePolicyDAO associatePolicyDao = (ArchiveWebAssociatePolicyDAO)AMBeanFactory.get("associatePolicyDAO");
    
    private ArchiveWebPolicyDAO arcPolicydao = (ArchiveWebPolicyDAO)AMBeanFactory.get("archivePolicyDAO");
    
    /**
     * Created non-null so that setGivenId can write into it; if the setter replaces it with null,
     * setGivenId throws NullPointerException.
     */
    private AssociatePolicyBean selectedIdBean = new AssociatePolicyBean();
    
    private String findFilter;
    
    private AssociatePolicyBean expression;
    
    /**
     * Counts whatever getEntityDetails(int) or the setter last stored; for example, after a load
     * that returned 3 rows it gives 3, and it gives 0 if the list was set to null.
     */
    public int getEntityCount()
    {
    	if (this.entityDetails!=null)
    		return entityDetails.size();
    	return 0;
    }
    
    public ArchivePolicyBean getPolicy()
    {
        return policy;
    }

    public void setPolicy(ArchivePolicyBean policy)
    {
        this.policy = policy;
    }
    
    /**
     * Takes only the first row of getPolicyInfo. For policy 42 with no rows, it throws "There is
     * no policy associated with the policy 42." and leaves the current policy unchanged.
     */
    public void setPolicy(int policyId) throws Exception{

        
        List<ArchivePolicyBean> policyList = arcPolicydao.getPolicyInfo(policyId);
        if ((policyList!=null) && (policyList.size()>0))
        {
            this.policy =  policyList.get(0);
        }
        else
            throw new Exception("There is no policy associated with the policy " + policyId + ".");
    }
    
    public String getFindFilter()
    {
        return findFilter;
    }

    public void setFindFilter(String findFilter)
    {
        this.findFilter = findFilter;
    }
	
	/**
	 * DAO exceptions propagate, and the list keeps its previous value when one is thrown.
	 */
	public void getProductFamilyVersions() throws Exception{
		this.productFamilyVersionList = associatePolicyDao.getAllProductFamilyVersions();
	}

	public void getMetaApplications(int pfvId) throws Exception{
		this.metaApplicationsList =associatePolicyDao.getMetaApplications(pfvId);
	}

	/**
	 * Writes the same field as getMetaApplications(int), but calls the DAO overload that takes no
	 * id.
	 */
	public void getMetaApplications() throws Exception{
		this.metaApplicationsList =associatePolicyDao.getMetaApplications();
	}
	
	
	public void getEnityNames(int metaAppId) throws Exception{
		this.entityNamesList =associatePolicyDao.getAllEnitytyNames(metaAppId);
	}
	
	public void getPolicyNames() throws Exception{
		this.policyNamesList =associatePolicyDao.getAllPolicyNames();
	}
	
	public void getEntityTables(int tableId) throws Exception{
		this.entityTableList =associatePolicyDao.getAllEntityTables(tableId);
	}
	
	public void getRetentionColumns(int retenColId) throws Exception{
		this.retentionColList =associatePolicyDao.getAllRetentionColumns(retenColId);
	}
	
	public void insertAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj){
		associatePolicyDao.insertAsoociatePolicy(associatePolicyBeanObj);
	}
	
	public void updateAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj){
		associatePolicyDao.updateAsoociatePolicy(associatePolicyBeanObj);
	}
	
	/**
	 * Writes only the pfvId of the shared selectedIdBean; the other fields of that bean stay as
	 * they were.
	 */
	public void setGivenId(int selectedId)
	{
		selectedIdBean.setPfvId(selectedId);
	}

	public List<AssociatePolicyBean> getProductFamilyVersionList() {
		return productFamilyVersionList;
	}

	public void setProductFamilyVersionList(
			List<AssociatePolicyBean> productFamilyVersionList) {
		this.productFamilyVersionList = productFamilyVersionList;
	}

	public AssociatePolicyBean getSelectedIdBean() {
		return selectedIdBean;
	}

	public void setSelectedIdBean(AssociatePolicyBean selectedIdBean) {
		this.selectedIdBean = selectedIdBean;
	}	
	
	public List<AssociatePolicyBean> getMetaApplicationsList() {
		return metaApplicationsList;
	}

	public void setMetaApplicationsList(
			List<AssociatePolicyBean> metaApplicationsList) {
		this.metaApplicationsList = metaApplicationsList;
	}

	public List<AssociatePolicyBean> getEntityNamesList() {
		return entityNamesList;
	}

	public void setEntityNamesList(List<AssociatePolicyBean> entityNamesList) {
		this.entityNamesList = entityNamesList;
	}
	
	public List<AssociatePolicyBean> getPolicyNamesList() {
		return policyNamesList;
	}

	public void setPolicyNamesList(List<AssociatePolicyBean> policyNamesList) {
		this.policyNamesList = policyNamesList;
	}

	public List<AssociatePolicyBean> getEntityTableList() {
		return entityTableList;
	}

	public void setEntityTableList(List<AssociatePolicyBean> entityTableList) {
		this.entityTableList = entityTableList;
	}

	public List<AssociatePolicyBean> getRetentionColList() {
		return retentionColList;
	}

	public void setRetentionColList(List<AssociatePolicyBean> retentionColList) {
		this.retentionColList = retentionColList;
	}
	public List<AssociatePolicyBean> getPolicyDetails(int entityId) {
		// The DAO result is held as a raw List and returned through an unchecked conversion;
		// neither policyDetails nor any other field is updated.
		List policyList = associatePolicyDao.getPolicyDetails(entityId);
		return policyList;
	}
	
	public List<AssociatePolicyBean> getEntityDetails(int policyId) {
		// Stores the result before returning it, so a later getEntityCount or getEntityDetails()
		// sees this same list.
		this.entityDetails = associatePolicyDao.getEntityDetails(policyId);
		return this.entityDetails;
	}
	public List<AssociatePolicyBean> getEntityDetails() {
		return this.entityDetails;
	}

	public void setEntityDetails(List<AssociatePolicyBean> entityDetails) {
		this.entityDetails = entityDetails;
	}
	
	public void deletePolicyDetails(int entityId) {
		associatePolicyDao.deletePolicyDetails(entityId);
		
	}
	
	public AssociatePolicyBean getAssociatePolicyBeanObj() {
		return associatePolicyBeanObj;
	}

	public void setAssociatePolicyBeanObj(
			AssociatePolicyBean associatePolicyBeanObj) {
		this.associatePolicyBeanObj = associatePolicyBeanObj;
	}

	public List<AssociatePolicyBean> getPolicyDetails() {
		return policyDetails;
	}

	public void setPolicyDetails(List<AssociatePolicyBean> policyDetails) {
		this.policyDetails = policyDetails;
	}

	public int getCountRole() {
		return countRole;
	}

	public void setCountRole(int countRole) {
		this.countRole = countRole;
	}

	public String getHelpRecord(String windowName)
	{
		return associatePolicyDao.getHelpRecord(windowName);
	}

	public String getSubmitType() {
		return submitType;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}
	
	public AssociatePolicyBean getExpression()
	{
		return expression;
	}

	public void setExpression(AssociatePolicyBean expression)
	{
		this.expression = expression;
	}

	public String getEntityPolicyId(AssociatePolicyBean assocPolicyBean)throws Exception
	{
		String entityPolicyId=null;
	    // The null set just above is always replaced by the DAO's return value, which is passed
	    // back unchanged.
	    entityPolicyId = associatePolicyDao.getEntityPolicyId(assocPolicyBean);
	    return entityPolicyId;
	}
}
