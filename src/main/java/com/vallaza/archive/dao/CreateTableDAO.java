package com.vallaza.archive.dao;

/**
 * Define the DAO bean to be used to create the application master table and
 * any temporary tesing work tables needed to archive the data
 *
 */
public interface CreateTableDAO {

	/**
	 * Two of the execute overloads take four arguments and differ only in the last one. A String
	 * tableName selects the master-table form, and an int subObjectId selects the temp work table
	 * form. The five-argument form, with tableId and parserWhereClause, creates the temp table for
	 * SQL runs.
	 */
	public static final String BEAN_NAME = "createTableDAO";

	/**
	 * This is the same key string as in CreateIndexDAO and CreateCycleIndexDAO. Keep all three
	 * equal.
	 */
	public static final String GET_PLATFORM_IDS_FOR_PLATFORM=
		"ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT";


	/**
	 * Creates the definition for the application master temp table
	 * This will create the master table or use the current
	 * one if it already exists in the Plastorm repository.
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity is cycle
	 * @param entityId is the entity number for creating the objectNo
	 * @param tableName is a string that contains the name of the table
	 */
	public abstract void execute(int processId, int defnId, int entityId, String tableName) throws Exception;

	/**
	 * This will create a "temp table" for running SQL statements against
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity is cycle
	 * @param entityId is the entity number for creating the objectNo
	 * @param tableId is the "number" for the temp object table
	 * @param parserWhereClause is a string that contains the where clause
	 */
	public abstract void execute(int processId, int defnId, int entityId, int tableId, String parserWhereClause) throws Exception;
	
	/**
	 * This will create a temp work table for the given sub object.
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity is cycle
	 * @param entityId is the entity number for creating the objectNo
	 * @param subObjectId is the sub id for uniquely identifying a list of temp work tables
	 */
	public abstract void execute(int processId, int defnId, int entityId, int subObjectId) throws Exception;

}
