/*
 * Reads archive definitions, entities, job parameters and restore settings through AMJdbcTemplate
 * using named query keys, and writes back a few definition and restore values. Every query runs
 * against homePlatformId. getDefinitionDetails builds a DefinitionBean from one row, adds source
 * and destination repository attribute maps keyed by attribute name, and runs those maps through
 * the source platform's ArchiveUtilsDAO.fixSchemaName on a copy. getEntityDetails combines the
 * entity row with getJobEntityParams and the entity steps from ArchiveMetadataDAO. Both
 * amJdbcTemplate and homePlatformId must be set before any query is made.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class ArchiveDefnDAOImpl implements ArchiveDefnDAO, InformiaArchiveConstants {

    /**
     * Set through setAmJdbcTemplate; every query in this class dereferences it, so calling a query
     * method before injection ends in a NullPointerException.
     */
    protected AMJdbcTemplate amJdbcTemplate;

    /**
     * Platform id passed with every query and used for the encryptor and archiveMetadataDAO
     * lookups; it stays 1 unless setHomePlatformId is called.
     */
    protected int homePlatformId = 1;

    public ArchiveDefnDAOImpl() {

    }

    public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
        this.amJdbcTemplate = amJdbcTemplate;
    }

    public AMJdbcTemplate getAmJdbcTemplate() {
        return amJdbcTemplate;
    }

    public void setHomePlatformId(int homePlatformId) {
        this.homePlatformId = homePlatformId;
    }

    public int getHomePlatformId() {
        return homePlatformId;
    }

    /**
     * This method shall get all the job params which were used for this job run.
     * Password params are decrypted.
     * 
     * @param entityId
     * @param definitionId
     * @param jobId
     * @return List of EntityParamBeans
     */
    @SuppressWarnings("unchecked")
    public List<EntityParamBean> getJobEntityParams(final int entityId, final int definitionId, final int jobId) {

        // Rows are selected by jobId alone, and entityId and definitionId take no part in the
        // query. Each row becomes one EntityParamBean, in the order the query returns them.
        List<EntityParamBean> entityParams = amJdbcTemplate.query("ARCHIVE#ENTITY_PARAMS#SELECT", this.homePlatformId,
                new Object[] { new Integer(jobId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        EntityParamBean entityParamBean = new EntityParamBean();
                        entityParamBean.setEntityParamId(rs.getInt("ENTITY_PARAM_ID"));
                        entityParamBean.setParamDataType(rs.getString("PARAM_DATA_TYPE"));
                        entityParamBean.setParamName(rs.getString("PARAM_NAME"));
                        entityParamBean.setParamValue(rs.getString("JOB_PARAM_VALUE"));
                        
                        // Only PASSWORD values that are non-null and non-empty are decrypted. A
                        // null or empty PASSWORD value is returned as read and keeps its PASSWORD
                        // type.
                        if ("PASSWORD".equals(entityParamBean.getParamDataType()) && entityParamBean.getParamValue() != null
                                && entityParamBean.getParamValue().length() > 0) {
                            // The encryptor is fetched from the bean factory for the home platform
                            // once for each matching row.
                            Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor", getHomePlatformId()
                                    );
                            try {
                                String decryptedString = encryptor.decrypt(entityParamBean.getParamValue());
                                entityParamBean.setParamValue(decryptedString);
                                // After decryption the type is switched to VARCHAR2, so the
                                // returned bean carries the plain value under an ordinary string
                                // type rather than PASSWORD.
                                entityParamBean.setParamDataType("VARCHAR2");
                            }
                            catch (Exception e) {
                                // mapRow may only throw SQLException, so any decryption failure is
                                // wrapped unchecked. One bad value therefore aborts the whole
                                // query.
                                throw new RuntimeException(e);
                            }
                        }
                        
                        return entityParamBean;
                    }
                });
        return entityParams;
    }

    /**
     * @param entityId
     * @param definitionId
     * @param jobId
     * @return EntityBean Retrieves all entity related details for given entityId
     */
    public EntityBean getEntityDetails(int entityId, int definitionId, int jobId) throws Exception {
        // Loads the entity row by entityId. At this point the mapped bean holds only its id, name
        // and description.
        EntityBean entityBean = (EntityBean) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY#SELECT", this.homePlatformId,
                new Object[] { new Integer(entityId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        EntityBean entityBean = new EntityBean();
                        entityBean.setEntityId(rs.getInt("ENTITY_ID"));
                        entityBean.setEntityName(rs.getString("ENTITY_NAME"));
                        entityBean.setEntityDesc(rs.getString("ENTITY_DESC"));
                        return entityBean;
                    }
                });

        //Get ArchiveMetadataDAO bean's object using AMBeanFactory
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
                this.homePlatformId);

        // Parameters and steps are attached only when an entity bean came back; otherwise the null
        // result is returned unchanged. Parameters come from the job run and steps from the entity
        // itself.
        if (entityBean != null) {
            List<EntityParamBean> entityParams = getJobEntityParams(entityId, definitionId, jobId);
            List<EntityStepBean> entitySteps = archiveMetadataDAO.getEntitySteps(entityId);
            entityBean.setEntityParams(entityParams);
            entityBean.setEntitySteps(entitySteps);
        }

        return entityBean;
    }

    /**
     * @param definitionId
     * @return DefinitionBean Returns all definition related details (including attribute values) for a given definition
     *         id
     */
    public DefinitionBean getDefinitionDetails(int definitionId) {
        // Loads the definition row. The source platform id read here decides which ArchiveUtilsDAO
        // is used further down.
        DefinitionBean definitionBean = (DefinitionBean) amJdbcTemplate.queryForObject("ARCHIVE#DEFINITION#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        DefinitionBean definitionBean = new DefinitionBean();
                        definitionBean.setId(rs.getInt("DEFN_ID"));
                        definitionBean.setName(rs.getString("DEFN_NAME"));
                        definitionBean.setSourceRepositoryId(rs.getInt("SRC_REP_ID"));
                        definitionBean.setDestinationRepositoryId(rs.getInt("DEST_REP_ID"));
                        definitionBean.setSourcePlatformId(rs.getInt("SRC_PLATFORM_ID"));
                        definitionBean.setDestinationPlatformId(rs.getInt("DEST_PLATFORM_ID"));
                        definitionBean.setProcessId(rs.getInt("PROCESS_ID"));
                        return definitionBean;
                    }
                });

        //Get source and dest target repository attributes
        List<RepositoryAttributeBean> sourceRepositoryAttributes = getSourceRepositoryAttributes(definitionId);
        Map<String, RepositoryAttributeBean> sourceRepositoryAttributesMap = new HashMap<String, RepositoryAttributeBean>();
        // The map is keyed by attribute name, so when two rows share a name the later row replaces
        // the earlier one.
        for (RepositoryAttributeBean repositoryAttributeBean : sourceRepositoryAttributes) {
            sourceRepositoryAttributesMap.put(repositoryAttributeBean.getAttributeName(), repositoryAttributeBean);
        }
        
        //Purge-only processes have no destination attributes
        String processName = getProcessName(definitionBean.getId());
        List<RepositoryAttributeBean> destRepositoryAttributes = null;
        if (!"PURGE_ONLY".equals(processName)) {
            destRepositoryAttributes = getDestinationRepositoryAttributes(definitionId);
        }
        else {
            destRepositoryAttributes = new ArrayList();
        }
        
        Map<String, RepositoryAttributeBean> destRepositoryAttributesMap = new HashMap<String, RepositoryAttributeBean>();
        for (RepositoryAttributeBean repositoryAttributeBean : destRepositoryAttributes) {
            destRepositoryAttributesMap.put(repositoryAttributeBean.getAttributeName(), repositoryAttributeBean);
        }

        definitionBean.setSourceRepositoryAttributes(sourceRepositoryAttributesMap);
        definitionBean.setDestinationRepositoryAttributes(destRepositoryAttributesMap);
        
        // The utils DAO is fetched for the definition's source platform id, not for
        // homePlatformId.
        ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO",
                definitionBean.getSourcePlatformId());
        // Schema fixing is applied to a copy made by createCopy. Its two attribute maps are
        // replaced by fixSchemaName's results, and that copy, not definitionBean, is returned.
        DefinitionBean newDefinitionBean = definitionBean.createCopy();
        newDefinitionBean.setSourceRepositoryAttributes(archiveUtilsDAO.fixSchemaName(definitionBean
                .getSourceRepositoryAttributes()));
        newDefinitionBean.setDestinationRepositoryAttributes(archiveUtilsDAO.fixSchemaName(definitionBean
                .getDestinationRepositoryAttributes()));
        
        return newDefinitionBean;
    }



    /**
     * @param definitionId
     * @param entityId
     * @return String This will return a string denoting type of report to be generated
     */
    public String getEntityGenerateCandidateReportType(int definitionId, int entityId) {
        // Binds definitionId and entityId and returns the single String column as read.
        String reportType = (String) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY_GC_REPORT_TYPE#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId), new Integer(entityId) },
                "".getClass());
        return reportType;
    }

    /**
     * @param definitionId
     * @param entityId
     * @param jobStepId
     * @return String the row count report flag
     */
    public String getRowCountReportFlag(int definitionId, int entityId, int jobStepId) {
        // Binds definitionId and jobStepId and returns the flag column as a String.
        String reportType = (String) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY_ROWCOUNT_REPORT_FLAG#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId), new Integer(jobStepId) }, "".getClass());
        return reportType;
    }

    /**
     * @param jobId
     * @param jobStepId
     * @param entityId
     * @return boolean TRUE if the entity is already running, paused or in error
     */
    public boolean isEntityRunningOrPausedOrError(int jobId, int jobStepId, int entityId) {
        // The entity id is bound as a String and the job id as an Integer. Any count above zero
        // gives true, so 2 matching rows give true and 0 gives false.
        int count = amJdbcTemplate.queryForInt("ARCHIVE#ENTITY_JOB_STATUS#SELECT",
                this.homePlatformId, new Object[] { entityId + "", new Integer(jobId) });

        if (count > 0) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * @param entityId
     * @return boolean TRUE if specified entity has special and regular tables.
     */
    public boolean isEntityHasSplNRegTabs(int entityId) {
        // A count of one or more gives true and zero gives false.
        int count = amJdbcTemplate.queryForInt("ARCHIVE#ENTITY_SPLNREGTAB_COUNT#SELECT",
                this.homePlatformId, new Object[] { new Integer(entityId) });
        if (count > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param entityId
     * @return boolean True if specified entity has special table defined
     */
    public boolean isEntityHasSplTabs(int entityId) {
        // A count of one or more gives true and zero gives false.
        int count = amJdbcTemplate.queryForInt("ARCHIVE#ENTITY_SPLTAB_COUNT#SELECT",
                this.homePlatformId, new Object[] { new Integer(entityId) });

        if (count > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param definitionId
     * @return String Process name used by the definition
     */
    public String getProcessName(int definitionId) {
        // Returns the process name as a String; getDefinitionDetails compares it against
        // PURGE_ONLY.
        String processName = (String) amJdbcTemplate.queryForObject("ARCHIVE#PROCESS_FOR_DEFN#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) }, "".getClass());
        return processName;
    }

    /**
     * @param definitionId
     * @return int entity id to be used for job restore
     */
    public int getEntityIdForJobRestore(int definitionId) {
        String entityId = (String) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY_FOR_JOB_RESTORE#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) }, "".getClass());
        // The query yields a String that is parsed here, so "42" becomes 42. A null or non-numeric
        // value ends in NumberFormatException.
        return Integer.parseInt(entityId);
    }

    /**
     * @param definitionId
     * @return int entity id to be used for transaction restore
     */
    public int getEntityIdForTxnRestore(int definitionId) {
        String entityId = (String) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY_FOR_TXN_RESTORE#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) }, "".getClass());
        // Parsed from a String as in getEntityIdForJobRestore, with the same NumberFormatException
        // on null or non-numeric values.
        return Integer.parseInt(entityId);
    }

    /**
     * @param definitionId
     * @return int jobId to be restored
     */
    public int getJobIdToRestore(int definitionId) {
        // Returns the query's int result directly.
        int jobId = amJdbcTemplate.queryForInt("ARCHIVE#JOBID_FOR_JOB_RESTORE#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) });
        return jobId;
    }

    /**
     * @param definitionId
     * @return List <TxnRestoreParamsBean>
     */
    public List<TxnRestoreParamsBean> getTxnRestoreParams(int definitionId) {
        // One TxnRestoreParamsBean per row. DEFN_RESTORE_TXN_PARAM_ID becomes paramId, the key
        // that updateTxnRestoreValue takes.
        List<TxnRestoreParamsBean> txnParams = amJdbcTemplate.query("ARCHIVE#TXN_PARAMS_RESTORE#SELECT",
                this.homePlatformId, new Object[] { new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        TxnRestoreParamsBean txnRestoreParamBean = new TxnRestoreParamsBean();
                        txnRestoreParamBean.setInterimId(rs.getInt("INTERIM_ID"));
                        txnRestoreParamBean.setInterimColumnName(rs.getString("INTERIM_COLUMN_NAME"));
                        txnRestoreParamBean.setOperatorValue(rs.getString("OPERATOR_VALUE"));
                        txnRestoreParamBean.setColumnValue(rs.getString("COLUMN_VALUE"));
                        txnRestoreParamBean.setConditionType(rs.getString("CONDITION_TYPE"));
                        txnRestoreParamBean.setParamId(rs.getInt("DEFN_RESTORE_TXN_PARAM_ID"));
                        return txnRestoreParamBean;
                    }
                });
        return txnParams;
    }
    
    /**
     * @param definitionId
     * @return List with all Source Repository Attributes
     */
    protected List<RepositoryAttributeBean> getSourceRepositoryAttributes(final int definitionId) {
        // definitionId is bound twice, once for each placeholder the query takes. Each row maps to
        // one RepositoryAttributeBean with its value as stored.
        List<RepositoryAttributeBean> sourceRepositoryAttributes = amJdbcTemplate.query(
                "ARCHIVE#SRC_REP_ATTRIBUTES#SELECT", this.homePlatformId, new Object[] { new Integer(definitionId),
                        new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
                        repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
                        repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
                        repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));
                        String attributeValue = rs.getString("ATTR_VALUE");
                        repositoryAttributeBean.setAttributeValue(attributeValue);
                        repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
                        return repositoryAttributeBean;
                    }
                });
        return sourceRepositoryAttributes;
    }

    /**
     * @param definitionId
     * @return List with all Destination Repository Attributes
     */
    protected List<RepositoryAttributeBean> getDestinationRepositoryAttributes(final int definitionId) {
        // Same mapping as the source query, but under the destination query key.
        // getDefinitionDetails does not call this method for PURGE_ONLY processes.
        List<RepositoryAttributeBean> destinationRepositoryAttributes = amJdbcTemplate.query(
                "ARCHIVE#DEST_REP_ATTRIBUTES#SELECT", this.homePlatformId, new Object[] { new Integer(definitionId),
                        new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
                        repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
                        repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
                        repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));
                        String attributeValue = rs.getString("ATTR_VALUE");
                        repositoryAttributeBean.setAttributeValue(attributeValue);
                        repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
                        return repositoryAttributeBean;
                    }
                });
        return destinationRepositoryAttributes;
    }

    public void updateTxnRestoreValue(int paramID, String value) {

        // Arguments go in the order value, then paramID.
        Object[] args = { value, new Integer(paramID) };

        amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS_VALUE#UPDATE", this.homePlatformId,
                args);

    }

    public static void main(String args[]) {

    }
    
    public void updateDefinition(DefinitionBean def) {
        
        // Bound in this order: destination repository id, source repository id, name, description,
        // the current time, the literal 0, and the definition id last.
        Object[] args = { def.getDestinationRepositoryId(), def.getSourceRepositoryId(), def.getName(),
                def.getDescription(), new java.util.Date(), 0, def.getId()};
        amJdbcTemplate.update("AM#UpdateDefinitionwithDefId#Update", this.homePlatformId, args);
    }
    
    public int getDefnId(int jobId) {
        AMJdbcTemplate homeJdbc = getAmJdbcTemplate();
        // Returns the int from the query for the given job id, read through the getter for the
        // template.
        int defnId = homeJdbc.queryForInt("ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT", this.homePlatformId ,new Object[] {Integer.valueOf(jobId)});
        return defnId;
    }
    
    public int getEntityId(int jobId) {
        AMJdbcTemplate homeJdbc = getAmJdbcTemplate();
        // Returns the int from the query for the given job id, in the same way as getDefnId.
        int entityId = homeJdbc.queryForInt("ARCHIVE#GET_ENTITY_ID_FOR_JOB_ID#SELECT", this.homePlatformId ,new Object[] {Integer.valueOf(jobId)});
        return entityId;
    }
    
}
