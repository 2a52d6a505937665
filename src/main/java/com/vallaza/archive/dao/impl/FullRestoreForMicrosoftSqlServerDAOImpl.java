/*
 * Adapts the full restore to Microsoft SQL Server, where a remote table is reached through a
 * linked-server prefix instead of an "@link" suffix. It overrides the three protected hooks of
 * FullRestoreDAOImpl and inherits everything else, so copyData and the constraint methods run
 * unchanged around these versions.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class FullRestoreForMicrosoftSqlServerDAOImpl extends FullRestoreDAOImpl {

	/**
	 * Makes the same lookups as the parent. The difference is that the link from getDblinkName is
	 * put in front of the destination schema, so link L and schema dbo give "L.dbo", and the table
	 * name is passed without a suffix.
	 */
	@Override
	protected void deleteExistingData(int jobId, int jobStepId,	JdbcTemplate sourceJdbcTemplate, DefinitionBean definitionBean, String tableName) throws Exception {

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		int pfvId = dataRepDAO.getProductFamilyVersionId(definitionBean.getSourceRepositoryId());

		DeleteFromAppsDAO deleteFromAppsDAO = (DeleteFromAppsDAO) AMBeanFactory.get("deleteFromAppsDAO", definitionBean.getDestinationPlatformId());

		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		String destinationTableName = tableName;
		destinationSchemaName = getDblinkName(jobId, jobStepId) + "." + destinationSchemaName;
		
		
		String metaTableSchema = archiveMetadataDAO.getMetaSchemaName(tableName, pfvId);

		deleteFromAppsDAO.deleteAnyExistingDataUsingPrimaryKeys(jobId, jobStepId, "N", archiveMetadataDAO.getMetaTableId(tableName, pfvId), sourceJdbcTemplate, definitionBean, metaTableSchema, sourceSchemaName, tableName, destinationSchemaName, destinationTableName);
		
	}
	
	/**
	 * Keeps the APPS_USERNAME schema for every table, so copyData disables triggers and inserts in
	 * the same schema it checked for existence.
	 */
	@Override
	protected String replaceSchemaNames(String destinationSchemaName, DefinitionBean definitionBean, ArchiveMetadataDAO archiveMetadataDAO, String tableName){
		return destinationSchemaName;
	}
	
	/**
	 * Link L, schema dbo and table T give "L.dbo.T", while a null or blank link gives "dbo.T".
	 * Unlike the parent version, the table name is not passed through surroundWith.
	 */
	@Override
	protected String addDblink(String schemaName, String tableName, String dbLinkName){
		
		// In MS SQL, the dblink name would be the linked server name.
		// The remote object is referenced as DblinkName.SchemaName.TableName
		
		return (dbLinkName == null ? "" : (dbLinkName.trim().length() == 0 ? "" : dbLinkName + ".")) + schemaName + "." + tableName;
	}
}
