package com.vallaza.archive.dao;

/**
 * Define the DAO bean to be used to create the metadata definition.  
 * 
 *
 */
public interface PushMetadataDefinitionDAO {

	/**
	 * createMetadataDefinition takes objectNo and subObjectNo as boxed Integers, so either can be
	 * null. The implementation decides what a null means.
	 */
	public static final String BEAN_NAME = "pushMetadataDefinitionDAO";

	/**
	 * Creates a metadata file and pushes it to the archive table.  This method enables paging, but does not restrict
	 * the recordset to only archivable elements
	 * 
	 * @param processId is the process for a restore job
	 * @param defnId is the Informia unique identifier for a restore cycle
	 * @param objectNo is the Informia unique temp table index identifier
	 * @param subObjectNo is Informia's "sub index" identifier for tables in a chain
	 * 
	 * @throws Exception if the definition file can't be created, or can't be written to.  
	 */
	public abstract void createMetadataDefinition(int processId, int defnId,
			Integer objectNo, Integer subObjectNo) throws Exception;

}
