package com.vallaza.archive.dao;

/**
 * Define the DAO bean to be used to create indexes on Master Temp tables.  
 * The condition that must be meant for created an index is that 
 * the same type of store procedure needs to be executed more than
 * once in a cycle and the WHERE clause selects data that is good
 * candidate for an index
 * 
 *
 */
public interface CreateIndexDAO {

	/**
	 * The two execute overloads differ only in the type of the last argument. A String
	 * expectedMaxDuplicates selects the sub-object form, and an int transactionId selects the
	 * package/transaction form.
	 */
	public static final String BEAN_NAME = "createIndexDAO";

	/**
	 * This key is shared character for character with CreateCycleIndexDAO and CreateTableDAO.
	 * Changing one copy alone makes them point to different statements.
	 */
	public static final String GET_PLATFORM_IDS_FOR_PLATFORM=
		"ARCHIVE#PLATFORM_IDS_FOR_PLATFORM#SELECT";

	/**
	 * Creates an index on the temp table of the given sub object
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity in the cycle
	 * @param subObjectNo is the index number of the table to create an index for
	 * @param expectedMaxDuplicates is the number of duplicate rows of this transaction type to create
	 */
	public abstract void execute(int processId, int defnId, int subObjectNo,
			String expectedMaxDuplicates);

	/**
	 * Creates an index for the given package and transaction
	 * 
	 * @param processId is the PROCESS_ID for the cycle
	 * @param defnId is the entityId for any entity in the cycle
	 * @param packageId is the package identifier to create the index on
	 * @param transactionId is the transaction identifier to create an index on
	 */
	public abstract void execute(int processId, int defnId, int packageId,
			int transactionId);

}
