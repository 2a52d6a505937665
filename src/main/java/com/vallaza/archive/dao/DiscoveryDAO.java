package com.vallaza.archive.dao;

import java.util.List;
import java.util.Map;

/**
 * Define the DAO bean to be used to discover existing Informia releted policies
 *  
 * 
 *
 */
public interface DiscoveryDAO {
	
	/**
	 * This name is spelled discoveryDao, with a lower-case Dao, unlike the DAO suffix of the other
	 * bean names. A lookup by name must use this exact case.
	 */
	public static final String BEAN_NAME = "discoveryDao";
	
	public static final String GET_TABLES = "ARCHIVE#DISCOVERY_TABLES#SELECT";
	
	/**
	 * GET_COLUMNS is also declared in FindDeltekDuplicateDAO with a different value. A class
	 * implementing both must qualify it.
	 */
	public static final String GET_COLUMNS = "ARCHIVE#DISCOVERY_TABLES_COLUMNS#SELECT";
	
	public static final String GET_TABLES_COLUMN_DESC = "ARCHIVE#DISCOVERY_TABLES_COLUMN_DESC#SELECT";
	
	public static final String GET_POLICIES = "ARCHIVE#DISCOVERY_POLICIES#SELECT";
	
	/**
	 * Discover existing policies for an identified product
	 * 
	 * @param productId is a unique application identifier  
	 */
	public abstract List<String> getTables(int productId);
	
	
	/**
	 * Retrieves the columns associated to a table
	 * 
	 * 
	 * @param tableName is the name of table for which columns need to be retrieved 
	 */
	public abstract Map<String,String> getColumns(String tableName);
	
	
	/**
	 * Discover tables\columns which could be used for user\entity implicit additional Search criteria
	 *
	 * 
	 * @param implicitAdditionalSearchCriteria 
	 */
	public abstract Map<String,String> getImplicitAdditionalSearchCriteria(String implicitAdditionalSearchCriteria);
	
	/**
	 * This method takes a boxed Integer, so null can be passed here. getTables takes a primitive
	 * int instead.
	 */
	public abstract String getImplicitAdditionalSearchCriteriaAsString(Integer productId);
	
	/**
	 * Based on toplinkWrapper and displayName return appropriate columnDesc
	 * 
	 * @param toplinkWrapper 
	 * @param displayName
	 */
	public abstract String getColumnDesc(String toplinkWrapper, String displayName);

}
