/*
 * Oracle version of the column-type adjustment, which gives character types character-length
 * semantics. Other types are returned unchanged.
 */
package com.vallaza.archive.dao.impl;

import org.apache.log4j.Logger;

public class CreateInterimTableForOracleDAOImpl extends CreateInterimTableDAOImpl{
	private static Logger log = Logger.getLogger(CreateInterimTableForOracleDAOImpl.class);
	@Override
	protected String getUpdatedColumnType(String columnType){
		String updatedColumnType = columnType;
		//Modify the character column types to add CHAR at the end of the length
		if(updatedColumnType.toUpperCase().startsWith("CHAR") || updatedColumnType.toUpperCase().startsWith("VARCHAR")){
			// For example, "VARCHAR2(20)" becomes "VARCHAR2(20 CHAR)". A "CHAR" without a
			// parenthesis is left as it is. The VARCHAR prefix check also matches VARCHAR2.
			if(updatedColumnType.indexOf(")") != -1){
				updatedColumnType = updatedColumnType.substring(0,updatedColumnType.indexOf(")"));
				updatedColumnType+=" CHAR)";
			}
		}			
		log.debug("********** in CreateInterimTableForOracleDAOImpl ********** updatedColumnType="+updatedColumnType);
		return updatedColumnType;		 
	}
}
