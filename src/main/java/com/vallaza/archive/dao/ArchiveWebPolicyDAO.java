package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.ArchivePolicyBean;

import java.util.List;

/**
 * Data access object that provides access to the database to manages Retention Policy details.
 * 
 */
public interface ArchiveWebPolicyDAO
{
    /**
     * Bean name of the implementation object as defined in the Spring context configuration file.
     */
    String BEAN_NAME = "archivePolicyDAO";

    /**
     * Statement label to get archive filtered Policy details.
     */
    String GET_ARC_FILTERED_POLICY_DETAILS_STMT = "ARCHIVE#ARC_FILTERED_POLICY_DETAILS#SELECT";    

    /**
     * Statement label to get archive Policy details.
     */
    String GET_ARC_POLICY_DETAILS_STMT = "ARCHIVE#ARC_POLICY_DETAILS#SELECT";
    /**
     * Statement label to get archive Policy details by name.
     */
    String GET_ARC_POLICY_DETAILS_BY_NAME = "ARCHIVE#ARC_POLICY_DETAILS_NAME#SELECT";
    /**
     * Statement label to get archive Policy details for editing.
     */
    String GET_ARC_EDIT_POLICY_DETAILS_STMT = "ARCHIVE#ARC_EDIT_POLICY_DETAILS#SELECT";
    /**
     * Statement label to insert archive Policy details.
     */
    String GET_ARC_POLICY_INSERT_STMT = "ARCHIVE#ARC_POLICY_INSERT#INSERT";
    /**
     * Statement label to update archive Policy details.
     */
    String GET_ARC_POLICY_UPDATE_STMT = "ARCHIVE#ARC_POLICY_UPDATE#UPDATE";
    /**
     * Statement label to delete archive Policy details.
     */
    String GET_ARC_POLICY_DELETE_STMT = "ARCHIVE#ARC_POLICY_DELETE#DELETE";
    /**
     * Statement label to insert archive Policy roles records.
     */
    String GET_ARC_POLICY_ROLE_STMT = "ARCHIVE#ARC_POLICY_ROLE#INSERT";
    /**
     * delete archive Policy roles records.
     */
    String GET_ARC_POLICY_ROLES_DEL_STMT = "ARCHIVE#ARC_POLICY_ROLES#DELETE";
    /**
     * Statement label to get all roles.
     */
    String GET_ARC_ROLES_DETAILS_STMT = "ARCHIVE#ARC_ROLES_DETAILS#SELECT";

    /**
     * Statement label to insert archive Policy roles.
     */
    String GET_ARC_POLICY_ROLES_DETAILS_STMT = "ARCHIVE#ARC_POLICY_ROLES#INSERT";
    
    /**
     * Statement label to get roles for a policy.
     */
    String GET_ARC_POLICY_ROLES_STMT = "ARCHIVE#ARC_POLICY_ROLES_LIST#SELECT";
    
    /**
     * Statement label to get roles count for a policy.
     */
    String GET_ARC_POLICY_ROLE_COUNT_STMT = "ARCHIVE#ARC_POLICY_ROLE_COUNT#SELECT";
    
    /**
     * Statement label to get Archive policy ID.
     */
    String GET_POLICY_ID_STMT = "ARCHIVE#ARC_POLICY_ID#SELECT";
    
    /**
     * Statement label to get job count for an MR policy.
     */
    String GET_JOBCOUNT_MR_POLICY = "ARCHIVE#GET_JOBCOUNT_MR_POLICY#SELECT";

    /**
     * Statement label to get job count for an AR policy.
     */
    String GET_JOBCOUNT_AR_POLICY = "ARCHIVE#GET_JOBCOUNT_AR_POLICY#SELECT";
    
    /**
     * Count label ending in #SELECTCOUNT rather than #SELECT. ArchiveWebRolesDAO uses the same
     * suffix for GET_ROLES_COUNT.
     */
    String GET_POLICIES_COUNT = "ARCHIVE#POLICIES#SELECTCOUNT";
    
    /**
     * Retrieves a list of archive Retention policies.
     * 
     * @return List<ArchivePolicyBean>
     */
    List<ArchivePolicyBean> getArchivePolicyList();
    /**
     * Retrieves a list of archive Retention policies for a search string
     * 
     * @param policyName
     * 
     * @return List<ArchivePolicyBean>
     */
    List<ArchivePolicyBean> getArchivePolicyByName(final String policyName);
    
    /**
     * Inserts a new  policy record into application DB
     * 
     * @param policy
     * 
     * @return int
     */
        public int insertPolicyDetails(final ArchivePolicyBean policy);
    
    /**
     * Retrieves the details of an archive Retention policy.
     * 
     * @return List<ArchivePolicyBean>
     */
    List<ArchivePolicyBean> getPolicyInfo(final int policyId) throws Exception;
    /**
     * Retrieves a list of roles.
     * 
     * @return List<ArchivePolicyBean>
     */
    List<ArchivePolicyBean> getAllRoles() throws Exception;

    /**
     * Inserts a new role record into application DB
     * 
     * @param policy
     * 
     * @return void
     */
    public void insertRoleDetailsForPolicy(final ArchivePolicyBean policy);

    /**
     * Deletes policy
     * 
     * @param policyId
     * 
     * @return void
     */
    public void deletePolicy(final int policyId);
    /**
     * returns no of roles for the policy
     * 
     * @param policyId
     * 
     * @return int
     */
    public int getRolesCount(final int policyId);

    /**
     * Inserts roles for the policy id
     * 
     * @param policy
     */
    public void insertRolesForPolicy(final ArchivePolicyBean policy);
    
    /**
     * Edits policy details
     * 
     * @param policy
     */
    public void editPolicyDetails(final ArchivePolicyBean policy);
    /**
     * Retrieves the roles of the policy
     * 
     * @param policy
     */

    List<ArchivePolicyBean> getArchivePolicyRoles(ArchivePolicyBean policy);

    /**
     * Same signature as getHelpRecord in ArchiveWebDefnDAO and ArchiveWebRolesDAO, so one class
     * implementing all three needs only one method for it.
     */
    String getHelpRecord(final String label);
    
    /**
     * @param policyName
     * @param policyId
     * @return Returns true if policy name already exists.
     */
    boolean isPolicyExisting(final String policyName, final int policyId);

}
