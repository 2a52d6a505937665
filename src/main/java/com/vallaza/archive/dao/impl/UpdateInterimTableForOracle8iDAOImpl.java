package com.vallaza.archive.dao.impl;

/**
 * This is responsible for updating the interim table in oracle 8i database.
 *
 */
public class UpdateInterimTableForOracle8iDAOImpl extends
		UpdateInterimTableDAOImpl {

	
	/**
	 * Oracle 8i statements use NVL as the null-check function.
	 */
	protected String getNullCheckFuntionName(){
		
		log.debug("********** in getNullCheckFuntionName ********** returning NVL ");
		
		return "NVL";
	}
}
