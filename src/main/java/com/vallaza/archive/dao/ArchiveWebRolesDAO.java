package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.RolesBean;

import java.util.List;

/**
 * Data access object that provides access to the database to manages Role details.
 * 
 */
public interface ArchiveWebRolesDAO
{
    /**
     * Bean name of the implementation object as defined in the Spring context configuration file.
     */
    String BEAN_NAME = "rolesDAO";
    /**
     * Statement label to get Role details.
     */
    String GET_ROLES_STMT = "ARCHIVE#ROLES#SELECT";
    /**
     * Statement label to set Role details.
     */
    String SET_ROLE_STMT = "ARCHIVE#ROLE#INSERT";
    /**
     * Statement label to get the role details by id .
     */
    String EDIT_ROLE_STMT = "ARCHIVE#ROLE#SELECTROW";

    /**
     * Statement label to update role details .
     */
    String UPDATE_ROLE_STMT = "ARCHIVE#ROLE#INSERTROW";
    /**
     * Statement label to get the system date.
     */
    String GET_SYSDATE_STMT = "ARCHIVE#GET_SYSDATE#SELECT";
    /**
     * Ends in #SELECTCOUNT, the same suffix as GET_POLICIES_COUNT in ArchiveWebPolicyDAO.
     */
    String GET_ROLES_COUNT = "ARCHIVE#ROLES#SELECTCOUNT";

    /**
     * Retrieves all roles.
     * 
     * @return List<RolesBean>
     */
    List<RolesBean> getAllRoles() throws Exception;

    /**
     * Adds a new role
     * 
     * @param role
     * 
     * @return void
     */
    void addRole(final RolesBean role) throws Exception;

    /**
     * Updates a role
     * 
     * @param role
     * 
     * @return void
     */
    void updateRole(final RolesBean role) throws Exception;

    /**
     * Retrieves the System date
     * 
     * @return String
     */
    String getSystemDate();

    /**
     * Same signature as getHelpRecord in the definition and policy DAOs.
     */
    String getHelpRecord(final String label);
    
    /**
     * @param roleName
     */
    boolean isRoleExisting(final String roleName);
    
    /**
     * @param roleId
     * @throws Exception
     */
    RolesBean getRoleDetails(final int roleId) throws Exception;
    

}
