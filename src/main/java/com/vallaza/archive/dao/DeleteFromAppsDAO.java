package com.vallaza.archive.dao;

import com.vallaza.domain.impl.DefinitionBean;

import java.sql.Connection;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Define the DAO bean to be used to delete data from the application tables.
 * 
 *
 */
public interface DeleteFromAppsDAO {

	public static final String BEAN_NAME = "deleteFromAppsDAO";

	/**
	 * The three delete modes are identified only by these strings. They must stay distinct from
	 * one another and be compared with equals, not ==.
	 */
	public static final String DELETE_TYPE_ROWID = "DELETE_USING_ROWID";

	public static final String DELETE_TYPE_PK = "DELETE_USING_PK";

	public static final String DELETE_TYPE_WHERE = "DELETE_USING_WHERE";

	/**
	 * Deletes any existing data of the table using its primary keys.  
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity in the cycle
	 * @param tableName is the name of the table
	 * @param pkIndex
	 * @param xaTemplate
	 * @param definitionBean
	 * @param primaryKeys
	 * @param additionalWhere
	 * @param schemaName
	 * @param interimTableName
	 * @param metadataDirectoryPath
	 */
	public abstract void deleteAnyExistingDataUsingPrimaryKeys(int processId, int defnId,
			String tableName, int pkIndex, JdbcTemplate xaTemplate, 
			DefinitionBean definitionBean, String primaryKeys, String additionalWhere, String schemaName, String interimTableName, String metadataDirectoryPath) throws Exception;


	/**
	 * Runs the requested query against the entity table
	 * 
	 * @param processId is the id related to the current job execution
	 * @param defnId is the entity id that the query relates to
	 * @param queryToExecute is the query to run
	 * @param connection is the connection to run the query on
	 * @param tableName is the name of the table to be queried on 
	 * @param schemaName
	 * @param interimTableName
	 * @param definitionBean
	 */
	public abstract void executeQuery(int processId, int defnId, String queryToExecute, 
			Connection connection, String tableName, String schemaName, String interimTableName, DefinitionBean definitionBean) throws Exception;


	/**
	 * Remove from the application according to the definition of how where the ids are stored
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity in the cycle
	 * @param definitionBean
	 * @param index
	 * @param interimTableName
	 */
	public abstract void deleteFromHistoryInterim(int processId, int defnId,
			DefinitionBean definitionBean, int index, String interimTableName) throws Exception;

}
