package com.vallaza.archive.dao;

import com.vallaza.archive.constants.InformiaArchiveConstants;

/**
 * Define the DAO bean to be used to handle the propagation step
 * records within an entity
 * 
 *
 */
public interface DataAccessScriptDAO extends InformiaArchiveConstants{

	/**
	 * This mirrors DataAccessDAO: the constants are identical, and execute takes two extra final
	 * arguments, isChildRecursivePropagation and foreignKeyColumnName. A class implementing both
	 * interfaces must qualify the shared constant names.
	 */
	public static final String BEAN_NAME = "dataAccessScriptDAO";

	public static final String TEMP_TABLE = "XA_OBJ_TEMP_TABLE";

	public static final String TEMP_NICKNAME = "XA_TEMP_VIEWDEP_NN";

	public static final String META_TABLE_SQL = "ARCHIVE#DATA_ACCESS#META_TABLES#SELECT";

	public static final String META_SCHEMA_SQL="ARCHIVE#DATA_ACCESS#META_SCHEMA#SELECT";


	/**
	 * Defines the path, but also notifies the DAO of an entity propagation
	 * where an entity my have more than one recursive parent table 
	 *
	 * @param processId is a unique key to identify a cycle
	 * @param defnId is a unique key that identifies an entity for referential purposes
	 * @param subObjectNumber is sequential numbero f the recursion for uniqueness
	 * @param parentObjectNumber is the table number that is the parent of this table
	 * @param useTransactionLogs
	 * @param workflowOneInstancePerByte
	 * @param extractionViewId
	 * @param tableName is the name of the table
	 * @param isChildRecursivePropagation
	 * @param foreignKeyColumnName
	 */
	public abstract void execute(
			final int processId,
			final int defnId,
			final int subObjectNumber,
			final int parentObjectNumber,
			final boolean useTransactionLogs,
			final boolean workflowOneInstancePerByte,
			final String extractionViewId,
			final String tableName,
			final boolean isChildRecursivePropagation,
			final String foreignKeyColumnName
			) throws Exception;


}
