/*
 * Declares helpers that rewrite statement text and look up retention data for archive jobs. Most
 * methods take a string and return a new one with schema names fixed or replaced, parameters
 * bound, a DB link name appended or database-specific changes made, so one statement can pass
 * through several calls in turn. The rest compute the newest archivable date, read a job's
 * retention date, check whether source and target are the same, and fix schema names in an
 * attribute map.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ArchiveUtilsDAO {

    String BEAN_NAME = "archiveUtilsDAO";
    String GET_RET_DATE_STMT = "ARCHIVE#JOB_RETENTION_DATE#SELECT";
    String SELECT_UNMANAGED_TABLE_SCHEMA = "ARCHIVE#UTILS#UNMANAGED_TABLE_SCHEMA#SELECT";

    /**
     * Three overloads share this name; the others also take either a table owner with a definition
     * id or an entity name.
     */
    String fixSourceSchemaNameInStatement(String str, String sourceSchemaName);

    String fixSourceSchemaNameInStatement(String statement, String sourceSchemaName, String tableOwner, int definitionId);

    String fixSourceSchemaNameInStatement(String str, String sourceSchemaName, String entityName);

    String bindParams(String str, List<EntityParamBean> parameters, int repositoryId) throws Exception;

    String replaceSchemaName(String str, List<EntityTableBean> tableDetails, String sourceSchemaName);

    /**
     * Both version ids are boxed Integers, so either may be null.
     */
    String replaceUnmanagedTableSchemaName(String str, int repId, String entityName, Integer fixedDestinationVersionId, Integer destinationVersionId);

    String appendDBLinkName(String str, List<EntityTableBean> tableDetails, String sourceSchemaName, String homeDBName, String sourceVersion);

    /**
     * Returns the date as a String, while getRetentionDate returns a java.util.Date.
     */
    String getTheNewestArchivableDate(int repId, LovBean units, int n, int jobId, int strPolicyId, String sourceSchemaName) throws Exception;

    Date getRetentionDate(Integer jobSchdAuditId) throws Exception;

    Map<String, RepositoryAttributeBean> fixSchemaName(Map<String, RepositoryAttributeBean> attributes);

    boolean isSourceAndTargetSame(int repId, int destinationVersionId) throws Exception;

    String makeDBSpecificChanges(String statement);
}
