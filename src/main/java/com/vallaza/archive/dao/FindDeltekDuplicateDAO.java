package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.DeltekBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.JobBean;

import java.util.List;

/**
 * Define the DAO bean to be used to handle the business logic
 * related to the Deltek extension for duplicate records
 * from the AURORA or historical tables. 
 * 
 * 
 *
 */
public interface FindDeltekDuplicateDAO {

	public static final String BEAN_NAME = "findDeltekDuplicateDAO";

	public static final String GET_SCHEMA_NAME= "ARCHIVE#SCHEMA#NAME#SELECT";

	public static final String GET_PRODUCT_FAMILY_VERSION_ID= "ARCHIVE#PRODUCT#FAMILY#VERSION#ID#SELECT";

	public static final String GET_ENTITIES= "ARCHIVE#ENTITIES#SELECT";
	
	/**
	 * This key uses the AM# prefix and mixed case instead of the ARCHIVE#...#SELECT form of its
	 * neighbours. Because it is matched as an exact string, that form must be kept.
	 */
	public static final String GETMAILHOST_STMT = "AM#HomeMailServer#Select";

	public static final String GET_JOB_INFO = "ARCHIVE#JOB#INFO#SELECT";
	
	/**
	 * The list query and the count query are separate keys. getDuplicatedRecords and
	 * getDuplicatedRecordsCount take the same nine arguments, including a caller-supplied
	 * StringBuffer named errors.
	 */
	public static final String GET_DISTINCT_DUP_RECORDS_STMT = "ARCHIVE#DUPLICATE#RECORDS#SELECT";
	
	public static final String GET_COUNT_DUP_RECORDS_STMT = "ARCHIVE#COUNT#DUPLICATE#RECORDS#SELECT";
	
	/**
	 * The same constant name is used in DiscoveryDAO with a different value. Where both interfaces
	 * are in scope, qualify it with the interface name.
	 */
	public static final String GET_COLUMNS = "ARCHIVE#GET#COLUMNS#SELECT";
	
	/**
	 * Unlike the other keys here, this one has no #SELECT suffix.
	 */
	public static final String GET_DB_OWNER = "ARCHIVE#GET#DB#OWNER";
	
	/**
	 * This will get the duplicated records of a table.
	 * 
	 * @param entityTable
	 * @param extractionViewId corresponds to the extraction view 
	 * @param tableName
	 * @param dupColumnDesc
	 * @param defnId
	 * @param entityId 
	 * @param jobId 
	 * @param errors
	 * @param columns 
	 * @return List<DeltekBean> the duplicated records
	 */
	public abstract List<DeltekBean> getDuplicatedRecords(EntityTableBean entityTable,
			String extractionViewId, String tableName, String dupColumnDesc, Integer defnId, Integer entityId,
			Integer jobId, StringBuffer errors, List<String> columns) throws Exception;


	/**
	 * This will get the number of duplicated records of a table.
	 * 
	 * @param entityTable
	 * @param extractionViewId corresponds to the extraction view 
	 * @param tableName
	 * @param dupColumnDesc
	 * @param defnId
	 * @param entityId 
	 * @param jobId 
	 * @param errors
	 * @param columns 
	 * @return int the number of duplicated records
	 */
	public abstract int getDuplicatedRecordsCount(EntityTableBean entityTable,
			String extractionViewId, String tableName, String dupColumnDesc, Integer defnId, Integer entityId,
			Integer jobId, StringBuffer errors, List<String> columns) throws Exception;

	/**
	 * This will get the schema name associated to the requested Plastorm environment.
	 * 
	 * @param defnId is the ID of the Plastorm environment
	 * @return String the schema name (e.g. "APLMTN")
	 */
	public abstract String getSchemaName(int defnId);


	/**
	 * This will get the version of the Product family for the requested product.
	 * 
	 * @param productId is the ID of the product
	 * @return Integer the version of the productFamily
	 */
	public abstract Integer getProductFamilyVersion(int productId);


	/**
	 * This will get the entity tables for the requested definition.
	 * 
	 * @param defnId is the ID of the Plastorm environment
	 * @return List<EntityTableBean> the entity tables
	 */
	public abstract List<EntityTableBean> getEntities(Integer defnId);


	/**
	 * All email should be sent using the Home Mail server only.
	 * 
	 * @return String mailServerName is the name of the mail server instance
	 * @throws Exception as necessary
	 */
	public abstract String getMailServer() throws Exception;


	/**
	 * This will get the job information.
	 * 
	 * @param productId
	 * @return JobBean the job information
	 */
	public abstract JobBean getJobInfo(Integer productId);


	/**
	 * Return a list of columnName to display for an archive table 
	 * @param tableName is the archive table name
	 * @param productFamilyVersion 
	 * @return List<String> is a list containing columnName values of the requested table
	 */
	public abstract List<String> getColumns(String tableName, int productFamilyVersion);

}
