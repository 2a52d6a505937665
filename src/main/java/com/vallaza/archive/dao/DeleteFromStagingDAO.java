package com.vallaza.archive.dao;

import com.vallaza.domain.impl.DefinitionBean;

/**
 * Define the DAO bean to be used to delete data from the staging tables.  
 * 
 *
 */
public interface DeleteFromStagingDAO {

	/**
	 * purgeTable receives maxRows as a String. Converting it to a number, and handling a null or
	 * non-numeric value, is left to the implementation.
	 */
	public static final String BEAN_NAME = "deleteFromStagingDAO";

	/**
	 * Purges the staging table.
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity is cycle
	 * @param maxRows
	 * @param definition contains the definition for the cycle
	 * @param inclusiveStage0
	 */
	public abstract void purgeTable(int processId, int defnId,
			String maxRows, DefinitionBean definition, final boolean inclusiveStage0) throws Exception;

}
