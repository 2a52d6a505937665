/*
 * Declares data access for associating policies with entities. Lookups feed choices (product
 * family versions, meta applications, entity names, policy names, entity tables, retention
 * columns), and write methods insert, update and delete one association by its bean or id. Every
 * list method returns AssociatePolicyBean, so one bean type carries each kind of row. The
 * constants follow the area#object#operation key form.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.AssociatePolicyBean;

import java.util.List;

public interface ArchiveWebAssociatePolicyDAO {

    String BEAN_NAME = "associatePolicyDAO";
    String GET_ASSO_POLICY_PFV__STMT = "ARCHIVE#ASSO_POLICY_PFV#SELECT";
    String GET_ASSO_POLICY_APPLICATION__STMT = "ARCHIVE#ASSO_POLICY_APPLICATION#SELECT";
    String GET_ASSO_POLICY_APPLICATION_ALL__STMT = "ARCHIVE#ASSO_POLICY_APPLICATION#SELECT_ALL";
    String GET_ASSO_POLICY_ENTITY__STMT = "ARCHIVE#ASSO_POLICY_ENTITY#SELECT";
    String GET_ASSO_POLICY_NAME__STMT = "ARCHIVE#ASSO_POLICY_NAME#SELECT";
    String GET_ASSO_POLICY_ENTITYTBL__STMT = "ARCHIVE#ASSO_POLICY_ENTITYTBL#SELECT";
    String GET_ASSO_POLICY_RETENTION__STMT = "ARCHIVE#ASSO_POLICY_RETENTION#SELECT";
    String INSERT_ASSO_POLICY_DETAILS__STMT = "ARCHIVE#NEW_ASSO_POLICY_DETAILS#INSERT";
    String GET_ASSO_POLICY_DETAILS = "ARCHIVE#ASSO_PLICY_DETAILS#SELECT";
    String GET_ASSO_POLICY_ENTITY__DETAILS = "ARCHIVE#ASSO_PLICY_ENTITY_DETAILS#SELECT";
    String GET_ASSO_POLICY_DELETE = "ARCHIVE#ASSO_PLICY_DELETE#DELETE";
    String GET_ASSO_POLICY_UPDATE = "ARCHIVE#ASSO_PLICY_UPDATE#UPDATE";
    String GET_ENTITY_POLICY_ID = "ARCHIVE#ENTITY_POLICY_ID#SELECT";

    List<AssociatePolicyBean> getAllProductFamilyVersions() throws Exception;

    /**
     * Overloaded with the no-argument form below; the constants hold both a SELECT and a
     * SELECT_ALL key for the application query.
     */
    List<AssociatePolicyBean> getMetaApplications(int pfv_id) throws Exception;

    List<AssociatePolicyBean> getMetaApplications() throws Exception;

    List<AssociatePolicyBean> getAllEnitytyNames(int entityid) throws Exception;

    List<AssociatePolicyBean> getAllPolicyNames() throws Exception;

    /**
     * Insert and update take a whole bean and declare no checked exception, unlike most lookups
     * here.
     */
    void insertAsoociatePolicy(AssociatePolicyBean obj);

    List<AssociatePolicyBean> getAllEntityTables(int id) throws Exception;

    List<AssociatePolicyBean> getAllRetentionColumns(int id) throws Exception;

    List<AssociatePolicyBean> getPolicyDetails(int id);

    List<AssociatePolicyBean> getEntityDetails(int id);

    void deletePolicyDetails(int id);

    String getHelpRecord(String help_key);

    void updateAsoociatePolicy(AssociatePolicyBean obj);

    /**
     * Returns the policy id as a String, not an int.
     */
    String getEntityPolicyId(AssociatePolicyBean obj) throws Exception;
}
