package com.vallaza.archive.dao;

/**
 * Define the DAO bean to be used to create the index for the cycles.  
 * 
 *
 */
public interface CreateCycleIndexDAO {

	public static final String BEAN_NAME = "createCycleIndexDAO";
	/**
	 * Oracle identifiers are limited to this many characters, so any generated name must fit
	 * within it.
	 */
	public static final int ORACLE_MAX_IDENTIFIER_LENGTH = 30;
	/**
	 * This suffix is 4 characters long. A base name joined with it can therefore be at most 26
	 * characters and still fit in 30.
	 */
	public static final String VALLAZA_NON_UNIQUE_INDEX_SUFFIX="_AN1";
	/**
	 * This key is repeated verbatim in CreateIndexDAO and CreateTableDAO. The three copies must
	 * stay identical to resolve to the same statement.
	 */
	public static final String GET_PLATFORM_IDS_FOR_PLATFORM=
		"ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT";

	
	/**
	 * Creates a "generic" unique index for the cycle table.  A "unique" index will always be 
	 * created since it will be a part of the primary key
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity in the cycle
	 * @param packageId is the package identifier 
	 * @param transactionId is the transaction identifier to create an index on
	 */
	public void createCycleIndex(int processId, int defnId, 
			Integer packageId, Integer transactionId);

}
