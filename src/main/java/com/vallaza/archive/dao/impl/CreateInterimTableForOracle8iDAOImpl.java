package com.vallaza.archive.dao.impl;

import org.apache.log4j.Logger;

/**
 * For Oracle 8i, no updation is needed![No change to column type]
 */


public class CreateInterimTableForOracle8iDAOImpl extends CreateInterimTableDAOImpl{
	private static Logger log = Logger.getLogger(CreateInterimTableForOracle8iDAOImpl.class);
	/**
	 * The type is returned exactly as given. Unlike the Oracle subclass, no CHAR qualifier is
	 * added.
	 */
	@Override
	protected String getUpdatedColumnType(String columnType){
		String updatedColumnType = columnType;
	    //no changes
	    log.debug("********** in CreateInterimTableForOracle8iDAOImpl ********** updatedColumnType="+updatedColumnType);
		return updatedColumnType;		 
	}
	
}
