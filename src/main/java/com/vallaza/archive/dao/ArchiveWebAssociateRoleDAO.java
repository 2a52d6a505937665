/*
 * Declares data access for associating roles with entities and with partitions of an entity.
 * Lookups return lists of AssociateRoleBean for product family versions, meta applications,
 * entities (by entity id or by repository id), role names and partitions. Write methods insert,
 * update or delete plain role associations and partition-role associations, and each group has its
 * own statement keys. getAssociatedPartitions is the only method that takes all its inputs as
 * Strings and returns a String.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.AssociateRoleBean;

import java.util.List;

public interface ArchiveWebAssociateRoleDAO {

    String BEAN_NAME = "associateRoleDAO";
    String GET_ASSO_ROLE_PFV__STMT = "ARCHIVE#ASSO_ROLE_PFV#SELECT";
    String GET_ASSO_ROLE_APPLICATION__STMT = "ARCHIVE#ASSO_ROLE_APPLICATION#SELECT";
    String GET_ASSO_ROLE_ENTITY__STMT = "ARCHIVE#ASSO_ROLE_ENTITY#SELECT";
    String GET_ASSO_ROLE_DETAILS = "ARCHIVE#ASSO_ROLE_DETAILS#SELECT";
    String GET_ASSO_ROLE_NAME__STMT = "ARCHIVE#ASSO_ROLE_NAME#SELECT";
    String INSERT_ASSO_ROLE_DETAILS__STMT = "ARCHIVE#NEW_ASSO_ROLE_DETAILS#INSERT";
    String GET_ASSO_ROLE_DELETE = "ARCHIVE#ASSO_ROLE_DELETE#DELETE";
    String GET_ASSO_FAS_REP_DETAILS = "ARCHIVE#ASSO_FAS_REP_DETAILS#SELECT";
    String CHECK_IF_DISCOVERY_PFV = "ARCHIVE#CHECK_DISCOVERY_PFV#SELECT";
    String GET_META_APP_DETAILS = "ARCHIVE#GET_META_APP_DETAILS#SELECT";
    String GET_ASSO_ROLE_ENTITY_BASED_ON_REP_ID_STMT = "ARCHIVE#GET_ENTITIES_BASED_ON_REP_ID#SELECT";

    /**
     * These five keys cover the partition-role association, apart from the keys above for plain
     * role associations.
     */
    String INSERT_NEW_ASSOCIATE_PARTITION_ROLE_STMT = "ARCHIVE#NEW_ASSO_PARTITION_ROLE_DETAILS#INSERT";
    String UPDATE_ENTITY_PARTITION_ROLE_ASSOCITION = "ARCHIVE#UPDATE_ASSOCIATED_PARTITIONS_FOR_TO_ROLE#UPDATE";
    String DELETE_ENTITY_PARTITION_ROLE_ASSOCIATION = "ARCHIVE#DELETE_ASSO_PARTITION_ROLE#DELETE";
    String SELECT_ASSOCIATED_PARTITION_ROLES = "ARCHIVE#SELECT_ASSOCIATED_ROLE_PARTITIONS#SELECT";
    String SELECT_PARTITIONS_FOR_ENTITY_AND_REP_ID = "ARCHIVE#GET_PARTITIONS_FOR_ENTITY_AND_REP_ID#SELECT";

    List<AssociateRoleBean> getAllProductFamilyVersions() throws Exception;

    List<AssociateRoleBean> getMetaApplications(int pfv_id) throws Exception;

    List<AssociateRoleBean> getAllEnitytyNames(int entityid) throws Exception;

    List<AssociateRoleBean> getRoleDetails(int id);

    List<AssociateRoleBean> getAllRoleNames() throws Exception;

    void insertAssociateRole(AssociateRoleBean obj) throws Exception;

    void deleteRoleDetails(int id);

    void insertAssociatePartitionRole(AssociateRoleBean obj) throws Exception;

    /**
     * The only write method here that returns a value, an int.
     */
    int updateAssociatePartitionRole(AssociateRoleBean obj) throws Exception;

    /**
     * Takes a role id as well as an id, while deleteAssociatedPartitionRole takes only an id.
     */
    List<AssociateRoleBean> getPartitionRoleDetails(int id, int role_id);

    void deleteAssociatedPartitionRole(int id);

    List<AssociateRoleBean> getPartitions(int entity_id, int repository_id) throws Exception;

    List<AssociateRoleBean> getAllEnitytyNamesBasedOnRepId(int repId) throws Exception;

    /**
     * All five inputs, entityId and roleId included, are Strings, although other methods here take
     * entity and role ids as ints.
     */
    String getAssociatedPartitions(String entityName, String entityId, String roleId, String roleType, String applicationType);
}
