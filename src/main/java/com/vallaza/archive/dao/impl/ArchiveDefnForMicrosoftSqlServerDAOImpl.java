/*
 * Adapts the base definition DAO for SQL Server by overriding four of its methods. Job parameters
 * are read as in the base class, except that blank values become null before the PASSWORD check,
 * so blanks are never decrypted. The destination attribute query returns null outright for
 * PURGE_ONLY processes. getDefinitionDetails takes the base result, whose attribute maps have
 * already passed through fixSchemaName, and passes them through the source platform's
 * fixSchemaName again on a fresh copy.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * This class retrieves the jobs and definitions for Microsoft SQL Server.
 */
public class ArchiveDefnForMicrosoftSqlServerDAOImpl extends ArchiveDefnDAOImpl {
    
    

    /**
     * @param definitionId
     */
    @Override
    public DefinitionBean getDefinitionDetails(int definitionId) {
    	// The base method has already built both attribute maps and run them through fixSchemaName
    	// on its own copy; the copy made here receives a second pass.
    	DefinitionBean definitionBean = super.getDefinitionDetails(definitionId);
        //Fix the schema names of the repository attributes on a copy
        DefinitionBean newDefinitionBean = definitionBean.createCopy();
        // The utils DAO is chosen by the definition's source platform id, the same lookup the base
        // class makes.
        ArchiveUtilsDAO arcUtilsDAO = (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
        newDefinitionBean.setSourceRepositoryAttributes(arcUtilsDAO.fixSchemaName(definitionBean.getSourceRepositoryAttributes()));
        newDefinitionBean.setDestinationRepositoryAttributes(arcUtilsDAO.fixSchemaName(definitionBean.getDestinationRepositoryAttributes()));
        return newDefinitionBean;
    }

    /**
     * Gets all the job params which were used for this job run.
     * 
     * @param entityId
     * @param definitionId
     * @param jobId
     * @return List of EntityParamBeans
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<EntityParamBean> getJobEntityParams(final int entityId, final int definitionId, final int jobId) {

        // Uses the same query key and jobId-only binding as the base method, reading the template
        // and platform id through their getters.
        List<EntityParamBean> entityParams = getAmJdbcTemplate().query("ARCHIVE#ENTITY_PARAMS#SELECT",
                getHomePlatformId(), new Object[] { new Integer(jobId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        EntityParamBean entityParamBean = new EntityParamBean();
                        entityParamBean.setEntityParamId(rs.getInt("ENTITY_PARAM_ID"));
                        entityParamBean.setParamDataType(rs.getString("PARAM_DATA_TYPE"));
                        entityParamBean.setParamName(rs.getString("PARAM_NAME"));
                        // blank values are treated as null
                        String jobParamValue = rs.getString("JOB_PARAM_VALUE");
                        // Null or whitespace-only values become null, so "   " gives null. A value
                        // such as " abc " is kept as it is, untrimmed.
                        entityParamBean.setParamValue(jobParamValue == null ? null : jobParamValue.trim().length() == 0 ? null: jobParamValue);
                        
                        // Blank values are already null at this point, so a whitespace-only
                        // PASSWORD value skips decryption and keeps its PASSWORD type.
                        if ("PASSWORD".equals(entityParamBean.getParamDataType()) && entityParamBean.getParamValue() != null
                                && entityParamBean.getParamValue().length() > 0) {
                            Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor", getHomePlatformId()
                                    );
                            try {
                                String decryptedString = encryptor.decrypt(entityParamBean.getParamValue());
                                entityParamBean.setParamValue(decryptedString);
                                // The decrypted value is relabelled VARCHAR2, as in the base
                                // class.
                                entityParamBean.setParamDataType("VARCHAR2");
                            }
                            catch (Exception e) {
                                // Wrapped because mapRow can only throw SQLException; one failed
                                // decryption ends the whole query.
                                throw new RuntimeException(e);
                            }
                        }
                        return entityParamBean;
                    }
                });
        return entityParams;
    }

    /**
     * Binds definitionId twice and maps each row to a RepositoryAttributeBean with its id, value
     * id, name, value and data type.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<RepositoryAttributeBean> getSourceRepositoryAttributes(final int definitionId) {
        List<RepositoryAttributeBean> sourceRepositoryAttributes = getAmJdbcTemplate().query(
                "ARCHIVE#SRC_REP_ATTRIBUTES#SELECT", getHomePlatformId(), new Object[] { new Integer(definitionId),
                        new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
                        repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
                        repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
                        repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));
                        if ("STAGING_USERNAME".equals(repositoryAttributeBean.getAttributeName())
                                || "APPS_USERNAME".equals(repositoryAttributeBean.getAttributeName())
                                || "ADMIN_USERNAME".equals(repositoryAttributeBean.getAttributeName())) {
                            String attributeValue = rs.getString("ATTR_VALUE");
                            repositoryAttributeBean.setAttributeValue(attributeValue);
                        }
                        else {
                            repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE"));
                        }
                        repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
                        return repositoryAttributeBean;
                    }
                });
        return sourceRepositoryAttributes;
    }

    /**
     * This method returns the destination repository attributes for a given definition ID,
     * or null for purge-only processes.
     * 
     * @param definitionId The definition id for which needs to be checked
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<RepositoryAttributeBean> getDestinationRepositoryAttributes(final int definitionId) {
        
        // The process is checked before any query runs. PURGE_ONLY yields null rather than an
        // empty list, so direct callers must test for null before iterating. The base
        // getDefinitionDetails never calls this method for PURGE_ONLY.
        if("PURGE_ONLY".equals(getProcessName(definitionId))) {
            return null;
        }
        
        // For all other processes definitionId is bound twice and each row becomes one
        // RepositoryAttributeBean.
        List<RepositoryAttributeBean> destinationRepositoryAttributes = getAmJdbcTemplate().query(
                "ARCHIVE#DEST_REP_ATTRIBUTES#SELECT", getHomePlatformId(), new Object[] { new Integer(definitionId),
                        new Integer(definitionId) }, new RowMapper() {
                    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                        RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
                        repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
                        repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
                        repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));
                        if ("APPS_USERNAME".equals(repositoryAttributeBean.getAttributeName())
                                || "ADMIN_USERNAME".equals(repositoryAttributeBean.getAttributeName())) {
                            String attributeValue = rs.getString("ATTR_VALUE");
                            repositoryAttributeBean.setAttributeValue(attributeValue);
                        }
                        else {
                            repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE"));
                        }
                        repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
                        return repositoryAttributeBean;
                    }

                });

        return destinationRepositoryAttributes;
    }
    
    
}
