package com.vallaza.archive.dao;

import com.vallaza.archive.command.CreateSecGroupCommand;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.archive.domain.impl.SecurityGroupBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.UserBean;

import java.util.List;

/**
 * DAO Interface for Security Group
 * 
 * 
 */
public interface SecurityGroupDAO {

    public static final String BEAN_NAME = "securityGroupDAO";
    public static final String GET_SECURITY_GRP_LIST_STMT = "ARCHIVE#SECURITY_GRP_LIST#SELECT";
    public static final String GET_USER_LIST_STMT = "ARCHIVE#USER_LIST_FOR_SECURITY_GRP#SELECT";
    public static final String GET_PERMISSIONS_LIST_FOR_SEC_GRP_ID_STMT = "ARCHIVE#PERMISSIONS_LIST_FOR_SECURITY_GRP#SELECT";
    public static final String GET_PERMISSIONS_LIST_REP_ID_STMT = "ARCHIVE#PERMISSIONS_LIST_FOR_REP_ID#SELECT";
    public static final String GET_ROW_COUNT_STMT = "ARCHIVE#TOTAL_NO_OF_ROWS#SELECT";
    public static final String GET_LOOK_UPS_FOR_LISTOF_ROWS_STMT = "AM#LOOK_UPS_FOR_NO_OF_ROWS#SELECT";
    public static final String INSERT_SEC_GRP_BASICS_STMT = "ARCHIVE#SAVE_SECURITY_GRP_BASICS#INSERT";
    public static final String GET_USER_LIST = "ARCHIVE#GET_USER_LIST#SELECT";
    public static final String GET_SECURITY_GRP_ID = "ARCHIVE#GET_SECURITY_GRP_ID#SELECT";
    public static final String INSERT_SEC_GRP_ELEMNT_TYPES_STMT = "ARCHIVE#SAVE_SECURITY_GRP_ELMNT_TYPES#INSERT";
    public static final String INSERT_USER_SEC_GRP_STMT = "ARCHIVE#SAVE_USER_SECURITY_GRP_DETIALS#INSERT";
    /**
     * This is a second insert key for user group rows that have no end date. The choice between it
     * and INSERT_USER_SEC_GRP_STMT is made by the caller.
     */
    public static final String INSERT_USER_SEC_GRP_STMT_NO_END_DATE = "ARCHIVE#SAVE_USER_SECURITY_GRP_DETIALS#INSERT_NO_END_DATE";
    public static final String VALIDATE_SECURITY_GRP_NAME_STMT = "ARCHIVE#VALIDATE_SEC_GRP_NAME#SELECT";
    public static final String GET_SECURITY_GRP_BEAN_STMT = "ARCHIVE#GET_SEC_GRP_BEAN_FOR_ID#SELECT";
    public static final String GET_USER_BEAN_FOR_SEC_GRP_ID_STMT = "ARCHIVE#GET_USER_BEAN_FOR_SEC_GRP_ID#SELECT";
    public static final String GET_PERMISSIONS_BEAN_FOR_SEC_GRP_ID_STMT = "ARCHIVE#GET_PERMISSIONS_BEAN_FOR_SEC_GRP_ID#SELECT";
    public static final String GET_REPNAME_FOR_ID_STMT = "ARCHIVE#GET_REPNAME_FOR_ID#SELECT";
    public static final String DELETE_SECURITY_GRP_BASICS_STMT = "ARCHIVE#DELETE_SECURTY_GRP_BASICS#DELETE";
    public static final String DELETE_SECURITY_GRP_USERS_STMT = "ARCHIVE#DELETE_SECURTY_GRP_USERS#DELETE";
    public static final String DELETE_SECURITY_GRP_ELMNT_TYPES_STMT = "ARCHIVE#DELETE_SECURTY_GRP_ELMNT_TYPES#DELETE";
    public static final String DELETE_SECURITY_GRP_ELMNT_TYPE_FROM_SECGRP_STMT = "ARCHIVE#DELETE_SECURTY_GRP_ELMNT_TYPE_FROM_SECGRP#DELETE";
    public static final String DELETE_USER_FROM_SECURITY_GRP = "ARCHIVE#DELETE_USER_FROM_SECURTY_GRP#DELETE";
    /**
     * The value ends in #DELETE although the constant name says UPDATE. Code that matches keys
     * sees the value, not the name.
     */
    public static final String UPDATE_USER_FROM_SECURITY_GRP = "ARCHIVE#UPDATE_USER_FROM_SECURTY_GRP#DELETE";
    /**
     * The value ends in #SELECT although the constant name says UPDATE.
     */
    public static final String UPDATE_SEC_GRP_BASICS_STMT = "ARCHIVE#UPDATE_SECURITY_GRP#SELECT";
    public static final String GET_SECGRP_PERMISSION_DISPLAY_VALUE = "ARCHIVE#GET_SECGRP#PERMISSION#DISPLAY#VALUE";
    public static final String GET_ARCHIVE_INCLUDE_REF_DATA = "ARCHIVE#INCLUDE_REF_DATA#SELECT";

    /**
     * This key uses the ARC# prefix, not ARCHIVE# like its neighbours.
     */
    public static final String VALIDATE_SEC_ELEMENT = "ARC#SEC_GRP_VALIDATE#CUR_SEC_ELEMENT";

    /**
     * Returns all the permissionBeans associated with the secGrpId.
     * 
     * @param secGrpId
     * @param repId
     * @return
     */
    public abstract List<PermissionsBean> getPermissionsListForId(int secGrpId, String repId);

    /**
     * get the List of all the SecurityGroupBeans.
     * 
     * @return
     */
    public abstract List<SecurityGroupBean> getSecurityGrpBeanList();

    /**
     * Returns list of all users for a given securityGroup.
     * 
     * @param secGrpId
     * @return
     */
    public abstract List<UserBean> getUserListForSecGrp(int secGrpId);

    /**
     * Get total No of rows in AM_USERS table.
     * 
     * @return
     */
    public abstract int getTotalNoOfRows();

    /**
     * Gets All the entries from AM_LookUps table for MinVal MaxVal pair.
     * 
     * @return
     */
    public abstract List<LookupBean> getAMLokupsForNoofRows();

    /**
     * Saves the new SecurityGroup.
     * 
     * @param command
     */
    public abstract void saveSecurityGrp(CreateSecGroupCommand command);

    /**
     * Gets All the AM_USERS entries
     * 
     * @return
     */
    public abstract List<UserBean> getUserList();

    /**
     * If the name is not currently used returns TRUE and FALSE if it is.
     * 
     * @param name
     * @return
     */
    public abstract boolean validateName(String name);

    /**
     * Returns the SecurityGroupBean associated with the secGrpId
     * 
     * @param secGrpId
     * @return
     */
    public abstract SecurityGroupBean getSecurityGroupBean(int secGrpId);

    /**
     * Returns the repName associated with the repId
     * 
     * @param repId
     * @return
     */
    public abstract String getRepName(int repId);

    /**
     * This removes a group by id alone. The other delete methods remove single permissions or
     * users, either from a command or from a (secGrpId, repId) or (secGrpId, userId) pair.
     */
    public abstract void deleteSecurityGrp(int secGrpId);

    public abstract void deletePermissionFromSecGrp(CreateSecGroupCommand command);

    public abstract void deleteUserFromSecGrp(CreateSecGroupCommand command);

    public abstract void deletePermissionForSecGrpId(int secGrpId, int repId);

    public abstract void deleteUserForSecGrpId(int secGrpId, int userId);

    public abstract void updateSecurityGrp(CreateSecGroupCommand command);

    /**
     * The group id is passed separately from the command, so these inserts attach rows to the
     * securityGrp given, not to any id held in the command.
     */
    public abstract void insertSecElmntTypes(CreateSecGroupCommand command, int securityGrp);

    public abstract void insertUserDetail(CreateSecGroupCommand command, int securityGrp);

    public abstract String getHelpRecord(String helpString);

    /**
     * This returns a String, not a boolean, so a caller must interpret the text of the result.
     */
    public abstract String validateConflictingSecurityGroups(
			SecurityGroupBean searchSecurityGrpBean);
    
    /**
     * @return boolean
     */
    public abstract boolean getIncludeRefData(int messageId);
    
    /**
     * This takes the repository id as an int, while getPermissionsListForId takes repId as a
     * String.
     */
    public abstract String getPermissionDisplayValue(int p_repId);

}
