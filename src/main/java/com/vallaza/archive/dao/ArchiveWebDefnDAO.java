package com.vallaza.archive.dao;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.RestoreBean;
import com.vallaza.archive.domain.impl.RolesBean;
import com.vallaza.archive.domain.impl.StepSequenceBean;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.util.List;
import java.util.Map;

/**
 * Data access interface definition of APIs to interact with the Information
 * Informia Installation Data Model and get WEB Archive definition related
 * details.
 * 
 */
public interface ArchiveWebDefnDAO extends InformiaArchiveConstants
{

    /**
     * Spring bean name of this DAO.
     */
    String BEAN_NAME = "archiveWebDefnDAO";

    /**
     * Statement label to get Entity details
     */
    String GET_ENTITY_DETAILS_STMT = "ARCHIVE#ENTITY#SELECT";

    /**
     * Statement labels are matched by their exact text, so editing a value detaches the constant
     * from its statement even though every caller still compiles.
     */
    String GET_DEFINITION_STMT = "ARCHIVE#DEFINITION#SELECT";

    /**
     * Statement label to get Source Repository Attributes
     */
    String GET_SRC_REP_ATTRS_STMT = "ARCHIVE#SRC_REP_ATTRIBUTES#SELECT";

    /**
     * Statement label to get Destination Repository Attributes
     */
    String GET_DEST_REP_ATTRS_STMT = "ARCHIVE#DEST_REP_ATTRIBUTES#SELECT";

    String GET_ENTITY_GC_REPORT_TYPE = "ARCHIVE#ENTITY_GC_REPORT_TYPE#SELECT";

    String GET_ENTITY_ROWCOUNT_REPORT_FLAG = "ARCHIVE#ENTITY_ROWCOUNT_REPORT_FLAG#SELECT";

    String GET_PROCESS_STEP_BEAN = "ARCHIVE#PROGRAMS_FOR_PROCESS#SELECT";

    /**
     * This label starts with AM# rather than ARCHIVE#; keep the prefix as written.
     */
    String GET_ENTITY_RUNNING_IN_OTHER_JOB = "AM#ENTITY_JOB_STATUS#SELECT";

    /**
     * Statement label to get Entity Steps
     */
    String GET_ENTITY_STEPS_STMT = "ARCHIVE#ENTITY_STEPS#SELECT";

    /**
     * Statement label to get Source DataBase Repository
     */
    String GET_SOURCE_REP_LIST_STMT = "ARCHIVE#SRC_REPOSITORY_NAME#SELECT";

    /**
     * Statement label to get Destination DataBase Repository
     */
    String GET_DEST_REP_LIST_STMT = "ARCHIVE#DEST_REPOSITORY_NAME#SELECT";

    /**
     * Statement label to get Repository Attribute
     */
    String GET_REP_ATTR_LIST_STMT = "ARCHIVE#REPOSITORY_ATTRIBUTES_ARCHIVE_DEF#SELECT";

    String GET_PROCESS_DETAILS_STMT = "ARCHIVE#PROCESS_DETAILS#SELECT";

    /**
     * Insert labels for the definition detail, step, entity and entity parameter rows. Steps,
     * entity and entity parameters have matching #DELETE labels further down; the detail row has
     * an #UPDATE label instead.
     */
    String GET_ARC_DEFN_DETL_INSTR_STMT = "ARCHIVE#ARC_DEFN_DETILS#INSERT";

    String GET_ARC_DEFN_STEPS_INSTR_STMT = "ARCHIVE#ARC_DEFN_STEPS#INSERT";

    String GET_ARC_DEFN_ENTITY_INSTR_STMT = "ARCHIVE#ARC_DEFN_ENTITY#INSERT";

    String GET_ARC_DEFN_ENTITY_UPDATE_STMT = "ARCHIVE#ARC_DEFN_ENTITY#UPDATE";

    String GET_ARC_DEFN_ENTITY_PARAMS_INSTR_STMT = "ARCHIVE#ARC_DEFN_ENTITY_PARAMS#INSERT";

    String GET_ARC_DEFN_ENTITY_PARAMS_STMT = "ARCHIVE#ENTITIE_PARAMS#SELECT";

    String GET_ARC_DEFN_ENTITY_ID_STMT = "ARCHIVE#GET_ARC_DEFN_ENTITY_ID#SELECT";

    String GET_ARC_DEFN_ID_STMT = "ARCHIVE#GET_ARC_DEFN_ID#SELECT";

    String GET_ALL_ENTITY_NAMES_STMT = "ARCHIVE#ALL_ENTITY_NAMES#SELECT";

    /**
     * Same text as GET_ALL_ENTITY_NAMES_STMT plus a trailing #ESM section, so the two name
     * different statements.
     */
    String GET_ALL_ENTITY_NAMES_STMT_ESM = "ARCHIVE#ALL_ENTITY_NAMES#SELECT#ESM";

    String GET_FIND_ENTITY_NAMES_STMT = "ARCHIVE#FIND_ENTITIES#SELECT";

    String GET_AM_OPERATORS_STMT = "ARCHIVE#AM_OPERATORS#SELECT";
    
    /**
     * Pairs with GET_ARC_DEFN_ATTR_VALUES_DELETE_STMT, which uses the same ARC_DEFN_ATTR_VALUES
     * section.
     */
    String GET_ARC_DEFN_ATTR_VALUES_INSERT_STMT = "ARCHIVE#ARC_DEFN_ATTR_VALUES#INSERT";

    String GET_SOURCE_REP_PFV_ID_STMT = "ARCHIVE#PFV_ID#SELECT";

    String GET_ARC_DEFN_NAME = "ARCHIVE#ARC_DEFN_NAME#SELECT";

    String GET_AM_REPORT_TYPE_STMT = "ARCHIVE#AM_REPORT_TYPE#SELECT";
    
    String GET_ARC_DEFN_STEP_SQUENCE_STMT = "ARCHIVE#AM_STEP_SEQUENCE#SELECT";
    
    String GET_STAGING_USER = "ARCHIVE#AM_STAGING_USER#SELECT";
    
    String GET_OPERATOR_DESC = "ARCHIVE#AM_OPERATOR_DESC#SELECT";
    
    String GET_ARCHIVE_DEF_LIST = "ARCHIVE#AM_ARCHIVE_DEF_LIST#SELECT";

    /**
     * The last section here is FILTER, not an operation word like SELECT.
     */
    String GET_ARCHIVE_DEF_FILTER_LIST = "ARCHIVE#DEFN_LIST#FILTER";

    String GET_ARCHIVE_POLICY_LIST = "ARCHIVE#AM_ARCHIVE_FILTERED_POLICY_LIST#SELECT";
    
    String GET_ARCHIVE_ROLE_LIST = "ARCHIVE#AM_ARCHIVE_FILTERED_ROLE_LIST#SELECT";
    
    String GET_ARCHIVE_ASSOCIATED_ROLE_DETAILS_LIST = "ARCHIVE#AM_ARCHIVE_ASSOCIATED_ROLE_DETAILS_LIST#SELECT";
    
    String GET_ARCHIVE_PLATFORM_NAME = "ARCHIVE#AM_ARCHIVE_PLATFORM_NAME#SELECT";

    /**
     * Despite the constant name, this label's last section is UPDATE.
     */
    String DELETE_ARCHIVE_DEFN = "ARCHIVE#AM_ARCHIVE_DEFN_DELETE#UPDATE";
    
    String GET_ARCHIVE_INCLUDE_REF_DATA = "ARCHIVE#INCLUDE_REF_DATA#SELECT";
    
    String GET_ARCHIVE_DEFN_DETAILS = "ARCHIVE#AM_ARCHIVE_DEFN_DETAILS#SELECT";

    String GET_ARCHIVE_REPOSITORY_DETAILS = "ARCHIVE#AM_ARCHIVE_REPOSITORY_DETAILS#SELECT";
    
    String GET_ALL_ENTITY_FOR_DEFN_STMT = "ARCHIVE#ALL_ENTITY_FOR_DEFN#SELECT";
    
    String GET_ALL_ENTITY_NAME_STMT = "ARCHIVE#ALL_ENTITY_NAME#SELECT";
    
    /**
     * Per-definition form of GET_ARC_DEFN_ENTITY_PARAMS_STMT; both keep the ENTITIE spelling,
     * which is part of the matched text.
     */
    String GET_ARC_DEFN_ENTITY_PARAMS_FOR_DEFN_STMT = "ARCHIVE#ENTITIE_PARAMS_FOR_DEFN#SELECT";
    
    String GET_PROCESS_STEP_FOR_DEFN = "ARCHIVE#PROCESS_STEP_FOR_DEFN#SELECT";
    
    String GET_ARC_DEFN_DETL_UPDATE_STMT = "ARCHIVE#ARC_DEFN_DETILS#UPDATE";

    String GET_ARC_DEFN_ATTR_VALUES_DELETE_STMT = "ARCHIVE#ARC_DEFN_ATTR_VALUES#DELETE";
    
    String GET_ARC_DEFN_STEPS_DELETE_STMT = "ARCHIVE#ARC_DEFN_STEPS#DELETE";
    
    String GET_ARC_DEFN_ENTITY_DELETE_STMT = "ARCHIVE#ARC_DEFN_ENTITY#DELETE";
    
    String GET_ARC_DEFN_ENTITY_PARAMS_DELETE_STMT = "ARCHIVE#ARC_DEFN_ENTITY_PARAMS#DELETE";

    /**
     * Inserts for the restore job, transaction and transaction parameter rows, declared in the
     * same order as insertDefRestoreJob, insertDefRestoreTrans and insertDefRestoreTransParams.
     */
    String GET_ARC_DEFN_RESTORE_JOB_INSTR_STMT = "ARCHIVE#RESTORE_DEFN_RESTORE_JOB#INSERT";
    
    String GET_ARC_DEFN_RESTORE_TRANS_INSTR_STMT = "ARCHIVE#RESTORE_DEFN_RESTORE_TRANS#INSERT";
    
    String GET_ARC_DEFN_RESTORE_TRANS_PARAMS_INSTR_STMT = "ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS#INSERT";
    
    String GET_RESTORE_DEFN_TRANS_ID_STMT = "ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_ID#SELECT";
    
    String GET_RESTORE_DEFN_ID_STMT = "ARCHIVE#RESTORE_DEFN_ID#SELECT";
    
    String GET_PARAM_SECURITY_ELEMENT_TYPE = "ARCHIVE#ENTITY_PARAM#SECURITY_ELEMENT_TYPE#SELECT";
    
    /**
     * AM# prefix with GET as the last section, unlike the ARCHIVE#...#SELECT labels around it.
     */
    String SECURITY_TYPES_SELECT = "AM#SECURITYPERMISSION#GET";
    
    /**
     * The label text says FOR_PROCESS_NAME although the constant name says PROCESS_ID. The by-name
     * statement is the separate label on the next line, so the two values must not be swapped.
     */
    String GET_PROCESS_DETAILS_FOR_PROCESS_ID_STMT = "ARCHIVE#PROCESS_DETAILS#FOR_PROCESS_NAME#SELECT";
    
    String GET_PROCESS_DETAILS_FOR_PROCESS_NAME_STMT = "ARCHIVE#GET_PROCESS_DETAILS_FOR_PROCESS_NAME#SELECT";
    
    /**
     * Both SECGRP labels end in a descriptive section rather than an operation word.
     */
    String GET_APP_SEC_ELEMENT_TYPE = "ARCHIVE#SECGRP#GET_APP_SEC_ELEMENT_TYPE";
    
    String GET_ENTITY_SEC_ELEMENT_TYPE = "ARCHIVE#SECGRP#GET_ENTITY_SEC_ELEMENT_TYPE";
    
    String GET_SECURITY_GROUPS_FOR_REP = "ARCHIVE#GET_SECURITY_GROUPS#COUNT";
    
    /**
     * The label embeds the MoveFileDAOImpl text and ends in COUNT. getMoveFileDAOImpleStepsCount
     * returns the step count for a definition as an int.
     */
    String GET_MoveFileDAOImpl_SETPS_COUNT = "ARCHIVE#GET_MoveFileDAOImpl_SETPS#COUNT";
    
    /**
     * Extends the GET_AM_OPERATORS_STMT text with #TRANSACTION#RESTORE sections, making it a
     * separate statement.
     */
    String GET_AM_OPERATORS_FOR_TRANSACTION_RESTORE_STMT = "ARCHIVE#AM_OPERATORS#TRANSACTION#RESTORE#SELECT";
    
    /**
     * @param processId
     * @return List<ProcessStepBean>
     */
    List<ProcessStepBean> getProcessStepBean(int processId);
    
    /**
     * @param definitionName
     * @return List<StepSequenceBean>
     * This gets the step sequence for a given definition name.
     */
    List<StepSequenceBean> getStepSequenceList(String definitionName);

    /**
     * @param platformId
     * @return List<DataRepositoryBean>
     */
    List<DataRepositoryBean> getSrcRepositoryList(final int platformId);

    /**
     * Overload with an extra int type. Both arguments are int, so passing them in swapped order
     * still compiles.
     */
    List<DataRepositoryBean> getSrcRepositoryList(final int platformId, final int type);
    
    /**
     * @param platformId
     * @return List<DataRepositoryBean>
     */
    List<DataRepositoryBean> getDestRepositoryList(final int platformId);

    /**
     * Same overload pattern and same swapped-argument risk as the source repository variant.
     */
    List<DataRepositoryBean> getDestRepositoryList(final int platformId, final int type);

    /**
     * @param repositoryId
     * @param platformId
     * @param defnType
     * @return List<RepositoryAttributeBean>
     */
    List<RepositoryAttributeBean> getRepositoryAttrList(final int repositoryId, final int platformId,
        final int defnType);

    /**
     * @param platformId
     * @return List<ProcessBean>
     */
    List<ProcessBean> getProcessDetails(final int platformId);

    /**
     * @param definition
     */
    void insertArcDefnStepDetails(final ArchiveDefinitionBean definition);

    /**
     * @param definition
     * @param lnk
     */
    void insertArcDefnDetails(final ArchiveDefinitionBean definition, final boolean lnk);

    /**
     * @param definition
     */
    void insertArcDefnAttributes(final ArchiveDefinitionBean definition);
    
    /**
     * @param defnId
     */
    boolean deleteArchiveDefn(final int defnId);
    
    /**
     * @param platformId
     * @return List<PlatformBean>
     */
    List<PlatformBean> getPlatformName(final int platformId);
    
    /**
     * @param defnId
     */
    boolean getIncludeRefData(int defnId);
    /**
     * @param defnId
     */
    ArchiveDefinitionBean getArchiveDefDetails(int defnId);

    /**
     * @param defnId
     * @param esmLabel
     * @param platformId
     * @param entity
     * @param processId
     * @return List<RepositoryAttributeBean>
     */
    List<RepositoryAttributeBean> getRepositoryAttrDetails(final int defnId, final int esmLabel,
        final int platformId, final int entity, final int processId);

    /**
     * @param definition
     */
    public void updateArcDefnDetails(final ArchiveDefinitionBean definition, final boolean lnk);
    
    /**
     * @param definition
     */
    public void updateArcDefnAttributes(final ArchiveDefinitionBean definition);
    
    /**
     * @param definition
     */
    public void updateArcDefnStepDetails(final ArchiveDefinitionBean definition);
    

    /** Interface to get all entity schema details AM EntityModel table
     * @param esmLabelId 
     */
    List<EntityBean> getEntityDetails(final int platformId, final int esmLabelId);

    /** Interface to get all entity schema details AM EntityModel table
     * according to the entity name filter
     * @param esmLabelId 
     */
    List<EntityBean> getEntityForName(final int platformId, final int esmLabelId,
        final String entityName);
    
    /**
     * @param esmLabelId
     */
    public List<OperatorBean> getEntityOperatorList(final String esmLabelId);

    /**
     * Takes the same String esmLabelId as getEntityOperatorList, while getEntityDetails and
     * getEntityForName take esmLabelId as an int.
     */
    public List<OperatorBean> getEntityOperatorListForTransRestore(final String esmLabelId);
    /**
     * @param arcEntityId
     */
    List<EntityParamBean> getEntityParamsList(final int arcEntityId);

    /**
     * @param definition
     */
    void insertEntityParamDetails(final ArchiveDefinitionBean definition) throws Exception;

    /**
     * @param definition
     */
    public void insertEntityDetails(final ArchiveDefinitionBean definition);
    
    /**
     * @param repositoryId
     */
    public int getPfvId(final int repositoryId);
    
    /**
     * @param arcDefName
     */
    public boolean getArcDefName(final String arcDefName);
    
    /**
     * @param width
     */
    public List<LookupBean> getReportTypeList(final String width);
    
    /**
     * @param userId
     */
    public boolean getStagingUserStatus(final int userId);
    
    /**
     * @param operatorId
     */
    public String getOperatorDesc(final int operatorId);
    
    /**
     * @param label
     * @param platformId
     * @return List<String>
     */
    public List<String> getListForLabel(final String label, final int platformId);
    
    /**
     * @return List
     */
    public List<ArchiveDefinitionBean> getArchiveDefList();

    /**
     * @param platformId
     * @param orgId
     * @return Map
     */
    public Map<Integer, String> getPolicyName(final int platformId, final int orgId);
    
    /**
     * @param platformId
     * @param roleId
     * @return Map
     */
    public Map<Integer, String> getRoleName(final int platformId, final int roleId);

    /**
     * @param roleId
     * @return List<RolesBean>
     */
    public List<RolesBean> getRoleDetails(final int roleId);
    
    /**
     * @param defnId
     * @return List<EntityBean>
     */
    public List<EntityBean> getEntitiesForDefn(final int defnId);

    /**
     * @param arcEntityId
     * @return EntityBean
     */
    public EntityBean getEntityName(final int arcEntityId);
    
    /**
     * @param defnId
     * @param arcEntityId
     * @return List<EntityParamBean>
     */
    public List<EntityParamBean> getEntityParamsForDefn(final int defnId, final int arcEntityId);

    /**
     * @param defnId
     * @param esmLabelId
     * @return List<ProcessStepBean>
     */
    public List<ProcessStepBean> getProcessStepBeanForDefn(final int defnId, final int esmLabelId);
    
    /**
     * @param definition
     * @throws Exception
     */
    public void updateEntityDetails(final ArchiveDefinitionBean definition) throws Exception;

    /**
     * @param definition
     * @param jobId
     */
    void insertDefRestoreJob (final ArchiveDefinitionBean definition, final int jobId);
    
    /**
     * @param definition
     * @param platformId
     * @param restoreTransId
     */
    void insertDefRestoreTrans (final ArchiveDefinitionBean definition, final int platformId, final int restoreTransId);
    
    /**
     * @param definition
     * @param restoreTrnBean
     */
    void insertDefRestoreTransParams (final ArchiveDefinitionBean definition,final RestoreBean restoreTrnBean);

    /**
     * @param user
     * @param userId
     * @param platformId
     * @param defnId
     * @param time
     * @param runNo
     */
    public int getRestoreDefId(final String user, final int userId, final int platformId, final int defnId, final String time, final int runNo) throws Exception;
    
    /**
     * @param bean
     * @return List<ArchiveDefinitionBean>
     */
    public List<ArchiveDefinitionBean> getArchDefFileterList(ArchiveDefinitionBean bean, final String label, 
        		final String orderBy);
    
    /**
     * @param label
     */
    String getHelpRecord(final String label);
    
    /**
     * @param groupId
     * @param securityGroupId
     * @param typeId
     */
    public String getSecurityGroupElementValue(final int groupId, final int securityGroupId, final int typeId);

    /**
     * @param userId
     * @param processId
     * @param typeId
     */
    public String getSecurityGroupElementValue(final String userId, final int processId, final int typeId);

    /**
     * @param platformId
     * @param userId
     */
    public String getApplicationSecurityElementType(final int platformId, final int userId);
    
    /**
     * @param processId
     * @param userId
     */
    public String getEntitySecurityElementType(final int processId, final int userId);
    
    /**
     * @param repositoryId
     * @param platformId
     */
    public boolean isAccessToRepAllowed(final int repositoryId,final int platformId);

    /**
     * @param processId
     */
    public List<ProcessBean> getProcessDetailsForProcessID(final String processId);

    /**
     * Takes no arguments, unlike the other security lookups, which take a platform, process,
     * repository or user id.
     */
    public boolean isEnhancedSecurityEnforced();

    /**
     * @param processName
     */
    public ProcessBean getProcessDetailsForProcessName(final String processName);

    /**
     * @param defnName
     */
    public int getDefId(final String defnName);

    /**
     * @param defnId
     * @return step count   Returns the count of steps in archive definition.
     */
    public int getMoveFileDAOImpleStepsCount(final int defnId);

}
