package com.vallaza.archive.dao;

import com.vallaza.domain.impl.DefinitionBean;

/**
 * Define the DAO bean to be used to create the application master table and
 * any temporary testing work tables needed to archive the data.  
 * 
 *
 */
public interface FullRestoreDAO {

	/**
	 * validateTable and copyData work on one table, named by tableName. disableAllConstraints and
	 * enableAllConstraints work on the whole cycle and take only processId, defnId and cycle. All
	 * four throw Exception, so a failed copy surfaces to the caller before any later call is made.
	 */
	public static final String BEAN_NAME = "fullRestoreDAO";

	/**
	 * Performs a top level validation of the table to ensure it exists as expected
	 *
	 * @param processId is the process for a restore job
	 * @param defnId is the Informia unique identifier for a restore cycle
	 * @param cycle contains the native cycle definition of the entities to be restored
	 * @param tableName is the name of the table to be processed
	 * 
	 * @throws Exception if the table doesn't exist as expected
	 */
	public abstract void validateTable(int processId, int defnId,
			DefinitionBean cycle, String tableName) throws Exception;

	/**
	 * Copy the restore data to the expected tables using the definitions found in the adapter 
	 *
	 * @param processId is the process for a restore job
	 * @param defnId is the Informia unique identifier for a restore cycle
	 * @param cycle contains the native cycle definition of the entities to be restored
	 * @param tableName is the name of the table to be processed
	 * 
	 * @throws Exception if the table doesn't exist as expected, or an error is encountered when copying data
	 */
	public abstract void copyData(int processId, int defnId,
			DefinitionBean cycle, String tableName) throws Exception;

	/**
	 * Disable all constraints for the current cycle (this will apply to all objects used in a cycle so that each cycle exists in its own self-contained virtual territory)
	 *
	 * @param processId is the process for a restore job
	 * @param defnId is the Informia unique identifier for a restore cycle
	 * @param cycle contains the native cycle definition of the entities to be restored
	 * 
	 * @throws Exception if the table doesn't exist as expected
	 */
	public abstract void  disableAllConstraints(int processId, int defnId,
			DefinitionBean cycle) throws Exception;

	/**
	 * Enable all constraints for the current cycle (this will apply to all objects used in a cycle so that each cycle exists in its own self-contained virtual territory)
	 *
	 * @param processId is the process for a restore job
	 * @param defnId is the Informia unique identifier for a restore cycle
	 * @param cycle contains the native cycle definition of the entities to be restored
	 * 
	 * @throws Exception if the table doesn't exist as expected
	 */
	public abstract void enableAllConstraints(int processId, int defnId,
			DefinitionBean cycle) throws Exception;

}
