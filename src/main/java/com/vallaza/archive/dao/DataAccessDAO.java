package com.vallaza.archive.dao;

import com.vallaza.archive.constants.InformiaArchiveConstants;

/**
 * Define the DAO bean to be used to handle the propagation step
 * records within an entity
 * 
 *
 */
public interface DataAccessDAO extends InformiaArchiveConstants{

	public static final String BEAN_NAME = "dataAccessDAO";

	/**
	 * The same names and values are declared in DataAccessScriptDAO. A class implementing both
	 * interfaces must qualify TEMP_TABLE and TEMP_NICKNAME, because unqualified use is ambiguous
	 * and does not compile.
	 */
	public static final String TEMP_TABLE = "XA_OBJ_TEMP_TABLE";

	public static final String TEMP_NICKNAME = "XA_TEMP_VIEWDEP_NN";

	/**
	 * These are lookup keys in the ARCHIVE#...#SELECT form, not SQL text, and are matched by exact
	 * string.
	 */
	public static final String META_TABLE_SQL = "ARCHIVE#DATA_ACCESS#META_TABLES#SELECT";

	public static final String META_SCHEMA_SQL="ARCHIVE#DATA_ACCESS#META_SCHEMA#SELECT";


	/**
	 * Defines the path, but also notifies the DAO of an entity propagation
	 * where an entity my have more than one recursive parent table 
	 *
	 * @param processId is a unique key to identify a cycle
	 * @param defnId is a unique key that identifies an entity for referential purposes
	 * @param subObjectId is sequential numbero f the recursion for uniqueness
	 * @param parentObjectId is the table number that is the parent of this table
	 * @param useTransactionLogs
	 * @param workflowOneInstancePerByte
	 * @param extractionViewId
	 * @param tableName is the name of the table
	 */
	public abstract void execute(
			int processId,
			int defnId,
			int subObjectId,
			int parentObjectId,
			boolean useTransactionLogs,
			boolean workflowOneInstancePerByte,
			String extractionViewId,
			String tableName
			) throws Exception;


}
