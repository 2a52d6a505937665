package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;

/**
 * Define the DAO bean to be used to create the application master table and
 * any temporary tesing work tables needed to archive the data.  
 *
 */
public interface ValidateDestinationDAO extends BuildStagingDAO{

	/**
	 * This interface extends BuildStagingDAO. Accessed through ValidateDestinationDAO, this
	 * BEAN_NAME hides any BEAN_NAME declared in BuildStagingDAO.
	 */
	public static final String BEAN_NAME = "validateDestinationDAO";

	/**
	 * Creates an interim table for the propagation step
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity is cycle
	 * @param propStmt defines the propagation step
	 * @param definition contains the metadata definition for the cycle
	 */
	public abstract void createInterimTable(
					int processId, 
					int defnId,
					EntityStepBean propStmt,
					DefinitionBean definition
					) throws Exception;


}
