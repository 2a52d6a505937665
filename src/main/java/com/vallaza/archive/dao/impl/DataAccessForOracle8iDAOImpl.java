package com.vallaza.archive.dao.impl;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This DAO Implementaion class is used to create an access method in dataaccess schema for ORACLE8i.
 */

public class DataAccessForOracle8iDAOImpl extends DataAccessForOracleDAOImpl {
	/**
	 * used to create a synonym statement in oracle8i, through the target's own link, else the data access link
	 */
	protected void createSynonym(int jobStepId, JdbcTemplate jdbcTemplate, String synonymOwner, String synonymName,
				String targetObjectOwner, String targetObject, String targetDBLink, String dataAccessDBLink) throws Exception{
		String dbLink = targetDBLink != null ? targetDBLink : dataAccessDBLink;
		// Any existing synonym is dropped first so that CREATE SYNONYM can run.
		if(synonymExists(jdbcTemplate, synonymOwner, synonymName)){
			//synonym exists. drop synonym
			dropSynonym(jdbcTemplate, synonymOwner, synonymName);
		}
		// E.g. DA, EMP, APPS, EMP with dbLink L gives CREATE SYNONYM DA."EMP" FOR APPS."EMP"@L. A
		// null dbLink omits @.
		String sql = "CREATE SYNONYM "+synonymOwner+"."+"\""+
			synonymName+"\"" + " FOR "+targetObjectOwner+"."+"\""+targetObject + "\"" +(dbLink!=null?"@"+dbLink:"");

		try{
			jdbcTemplate.execute(sql);
		}catch(Exception e){
			log.error(sql);
			throw e;
		}
	}
}
