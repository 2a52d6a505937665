/*
 * Gathers the tables of one entity, or of every entity in the destination repository's product
 * family version, and keeps one table per name. It then connects to the destination with the
 * repository's schema attributes and checks each table in turn. A table gets a new index only if
 * it exists, has the job-id column and has no index that already covers that column. Platform ids
 * come from the metadata store through the injected template, and every connection is closed
 * before the method returns.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.CreateCycleIndexDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.IndexBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Adds a non-unique index on VALLAZA_JOB_ID to each entity table of a destination repository
 * that has that column but no index covering it.
 */
public class CreateCycleIndexDAOImpl implements CreateCycleIndexDAO, InformiaArchiveConstants{

	/**
	 * Platform whose SQL dialect is used to look up statements in the metadata store; defaults to
	 * 1 and can be changed through the setter.
	 */
	private int homePlatformId=1;  

	/**
	 * Injected through the setter and needed before createCycleIndex runs, since the SQL Server
	 * platform lookup goes through it.
	 */
	private AMJdbcTemplate amJdbcTemplate;

	@Override
	public void createCycleIndex(int jobId, int jobStepId, Integer destinationRepositoryId,  Integer entityId) {

		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		
		JdbcTemplate dJdbcTemplate = null;

        try {
			// Unboxes the repository id; a null id fails here and is rethrown wrapped by the catch
			// below.
			int destRepId = Integer.parseInt(destinationRepositoryId.toString());
			int pfvId = dataRepositoryDAO.getProductFamilyVersionId(destRepId);
			List<EntityBean> entityList = archiveMetadataDAO.getAllEntities(pfvId);
			List<EntityTableBean> allEntityTables = new ArrayList<EntityTableBean>();
			
			// With an entity id, only that entity's tables are used, and only if it is among the
			// version's entities; otherwise an error is printed and the method returns without
			// indexing anything.
			if (entityId != null && entityId.toString().trim().length() > 0) {
				boolean enityBelongsToPfvId = false;
				for (EntityBean entity : entityList) {
					if (entity.getEntityId() == entityId) {
						enityBelongsToPfvId = true;
						break;
					}
				}
				if (enityBelongsToPfvId) {
					allEntityTables = archiveMetadataDAO.getEntityTables(entityId);
				} else {
					System.err.println(entityId + " does not belong to Product Family Version Id " + pfvId);
					return;
				}
			} else {
			    for (EntityBean entity: entityList) {
			    	allEntityTables.addAll(archiveMetadataDAO.getEntityTables(entity.getEntityId()));
			    }
			}
			
			// Several entities can list the same table, so tables are kept by name, first seen
			// wins, and each physical table is checked once.
			Set<String> uniqueTableNames = new HashSet<String>();
			Set<EntityTableBean> uniqueEntityTables = new HashSet<EntityTableBean>();
			for (EntityTableBean entityTable : allEntityTables) {
				if (uniqueTableNames.add(entityTable.getName())) {
					uniqueEntityTables.add(entityTable);
				}
			}
        
            int destPlatformId = dataRepositoryDAO.getPlatformIdOfRepository(destRepId);
            DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destPlatformId);
            
			RepositoryAttributeBean destDataTablespaceAttr = dataRepositoryDAO.getRepositoryAttributeValue("DATA_TABLESPACE", destRepId);
			RepositoryAttributeBean destIndexTablespaceAttr = dataRepositoryDAO.getRepositoryAttributeValue("INDEX_TABLESPACE", destRepId);
			RepositoryAttributeBean destSchemaAttr = dataRepositoryDAO.getRepositoryAttributeValue("APPS_USERNAME", destRepId);
						
			String dataTablespace = destDataTablespaceAttr.getAttributeValue();
			String indexTablespace = destIndexTablespaceAttr.getAttributeValue();
			String destSchemaName = destSchemaAttr.getAttributeValue();
			
			RepositoryAttributeBean destSchemaOwnerAttr = null;
			// May be null; it is used only in the SQL Server case below and only when present.
			destSchemaOwnerAttr = dataRepositoryDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER", destRepId);
			
			List<Integer> sqlServerPlatformIds = getPlatformIdsForPlatform("MICROSOFT_SQL_SERVER");
			// On SQL Server the schema becomes user and owner joined by a dot, for example "ARCH"
			// and "dbo" give "ARCH.dbo", which is then passed to every metadata and DDL call.
			if (sqlServerPlatformIds.contains(destPlatformId) && destSchemaOwnerAttr != null) {
				destSchemaName = destSchemaName + "." + destSchemaOwnerAttr.getAttributeValue();
			}
			
			// Opened only after all metadata lookups; the finally block closes it, and that block
			// also runs on the early return while it is still null.
			dJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(destRepId);
			
		        for (EntityTableBean entityTable : uniqueEntityTables) {
		    	  		if (dbUtils.doesTableExist(entityTable.getName(), destSchemaName, dJdbcTemplate)) {
		    	  			List<ColumnBean> tableColumns = dbUtils.getColumnDetails(entityTable.getName(), destSchemaName, dJdbcTemplate);
		    	  			if (tableHasColumn("VALLAZA_JOB_ID", tableColumns)) {
		    	  				List<IndexBean> destIndexes = dbUtils.getIndexDetailsForTable(dJdbcTemplate, destSchemaName, entityTable.getName());
		    	  				// The column is matched ignoring case here, as in tableHasColumn.
		    	  				if (!indexExistsForColumn("VALLAZA_JOB_ID", destIndexes)) {
		    	  					IndexBean index = new IndexBean();
		    	  					// Every new index gets the "_AN1" suffix on the table name,
		    	  					// shortened to at most 30 characters.
		    	  					String indexName = generateIndexName(entityTable.getName(), "_AN1", destPlatformId);
		    	  					index.setIndexName(indexName);
		    	  					// The unique rule is stored as the string "false", so the
		    	  					// generated script builds a non-unique index.
		    	  					index.setUniqueRule(Boolean.FALSE.toString());
		    	  					List<String> indexColumns = new ArrayList<String>();
		    	  					indexColumns.add("VALLAZA_JOB_ID");
		    	  					index.setIndexColumns(indexColumns);
		    	  					String createIndexScript = dbUtils.getCreateIndexScript(index, entityTable.getName(), destSchemaName);
		    	  					// Both tablespaces from the repository attributes go with the
		    	  					// script, and each index is executed on its own as the loop
		    	  					// reaches it.
		    	  					dbUtils.executeCreateIndex(dJdbcTemplate, new StringBuffer(createIndexScript), dataTablespace, indexTablespace);
		    	  				}
		    	  			}
		    	  		}
		      } 
        }
        catch (Exception e) {
        	// Any failure is printed and rethrown unchecked, so the caller sees it and the loop
        	// stops at the failing table.
        	System.err.println("Exception :: " + e.getMessage());
        	throw new RuntimeException(e);      	
        } finally {
			JdbcTemplateFactory.closeJdbcTemplate(dJdbcTemplate);
        }
        
	}

    private List<Integer> getPlatformIdsForPlatform(String platform) {
		Object[] args = new Object[] {platform};
		// The statement text is looked up by key for the home platform, so the query runs in the
		// metadata store's own dialect.
		String stmt = amJdbcTemplate.getStatement("ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT", homePlatformId);
		List<Integer> platformIds = amJdbcTemplate.queryForList(stmt, args, Integer.class);
		return platformIds;
	}

    /**
     * Case-insensitive name match; an empty column list gives false.
     */
    private boolean tableHasColumn(String columnName, List<ColumnBean> tableColumns) {
    	boolean exists = false;    	
		for (Iterator<ColumnBean> iterator = tableColumns.iterator(); iterator.hasNext();) {
			ColumnBean column = iterator.next();
			if (column.getColumnName().equalsIgnoreCase(columnName)) {
				exists = true;
				break;
			}		
		}
		return exists;
    }
    
    /**
     * An index counts if the column appears at any position in it, not only the first; an empty
     * index list gives false.
     */
    private boolean indexExistsForColumn(String columnName, List<IndexBean> tableIndexes) {
    	boolean exists = false;    	
		for (Iterator<IndexBean> iterator = tableIndexes.iterator(); iterator.hasNext();) {			
			IndexBean index = iterator.next();
			for (String indexColumn : index.getIndexColumns()) {
				if (columnName.equalsIgnoreCase(indexColumn)) {
					exists = true;
				}
			}
		}
		return exists;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Opens the file for overwriting, not appending, and wraps any IOException in an unchecked
	 * exception.
	 */
	private FileWriter getFileWriter(String fileName) {
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(fileName, false);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}			
		return fileWriter;				
	}
	
	/**
	 * Builds the name with the 30-character rule for every platform id.
	 */
	private String generateIndexName(String tableName, String suffix, int platformId) {
		return generateIndexNameForOracle(tableName, suffix);
	}
	
	// Names longer than 30 characters are shortened by dropping the vowels of the middle words
	private String generateIndexNameForOracle(String tableName, String suffix) {
		// Example: CUSTOMER_ORDER_LINE_DETAILS_HISTORY + "_AN1" is 39 characters. It becomes
		// CUSTOMER_ORDR_LN_DTLS_HSTRY_AN1, which is 31 characters, and is then cut to 30
		// characters keeping the suffix.
		StringBuffer indexNameBfr = new StringBuffer(tableName);
		indexNameBfr.append(suffix);
		StringBuffer modifiedIndexName = new StringBuffer();
		// Names of 30 characters or fewer, suffix included, are returned unchanged.
		if (indexNameBfr.length() <= 30)
		{
			return indexNameBfr.toString();
		}
		// The first and last words stay whole; each middle word keeps its first letter and loses
		// its other vowels, so every middle word must be non-empty, or charAt(0) throws.
		String[] words = indexNameBfr.toString().split("_");
		int first = 0;
		int last = words.length - 1;
		modifiedIndexName.append(words[first]);
		for (int i = 0; i < words.length; i++) {
			if (i != first && i != last) {
				String word = words[i];
				char firstChar = word.charAt(0);
				String restOfWord = word.substring(1);
				String modifiedWord = restOfWord.replaceAll("[aeiouAEIOU]", "");
				modifiedIndexName.append("_").append(firstChar).append(modifiedWord);
			}
		}
		modifiedIndexName.append("_").append(words[last]);
		String shortName = modifiedIndexName.toString();
		if (shortName.length() > 30) {
			// The result is cut to exactly 30 characters with the suffix kept whole, so in the
			// example 26 characters of the shortened name are kept, giving
			// CUSTOMER_ORDR_LN_DTLS_HSTR_AN1.
			shortName = shortName.substring(0, 30 - suffix.length()) + suffix;
		}
		return shortName;
	}

}
