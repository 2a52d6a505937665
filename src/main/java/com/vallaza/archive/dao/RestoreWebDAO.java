package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.RestoreCycleBean;

import java.util.List;

/**
 * Define the DAO bean to be used to look up restore cycle
 * and entity information
 * 
 *
 */
public interface RestoreWebDAO {

	/**
	 * These statement keys are matched by exact string, so each value must be kept character for
	 * character as written.
	 */
	public static final String BEAN_NAME = "restoreWebDAO";

	public static final String GET_CYCLE_STMT = "ARCHIVE#RESTORE_CYCLE_DETAILS#SELECT";

	public static final String GET_CYCLE_DEF_NAME_STMT = "ARCHIVE#RESTORE_CYCLE_DEF_NAME#SELECT";

	public static final String GET_CYCLE_ENTITY_NAME_STMT = "ARCHIVE#RESTORE_CYCLE_ENTITY_NAME#SELECT";

	public static final String GET_CYCLE_ENTITY_PARAM_STMT = "ARCHIVE#RESTORE_CYCLE_ENTITY_PARAM#SELECT";

	public static final String GET_TRANS_ENTITY_NAME_STMT = "ARCHIVE#RESTORE_TRANS_ENITY_NAME#SELECT";

	public static final String GET_CYCLE_JOB_FIND_NAMES_STMT = "ARCHIVE#RESTORE_FIND_JOB#SELECT";

	public static final String GET_TRANS_ENTITY_FIND_NAMES_STMT = "ARCHIVE#RESTORE_FIND_ENTITY#SELECT";
	
	/**
	 * getProcessId takes the job identifier as a String, while the other lookups in this interface
	 * take int ids.
	 */
	public static final String GET_PROCESS_ID = "ARCHIVE#RESTORE_PROCESS_ID#SELECT";
	
	/**
	 * getInterimTableName and getCycleEntityName both take an int enityId.
	 */
	public static final String GET_INTERIM_TABLE_NAME_STMT = "ARCHIVE#RESTORE_INTERIM_TABLE_NAME#SELECT";


	/**
	 * Get the restore cycle information.
	 * 
	 * @return
	 */
	public abstract List<RestoreCycleBean> getCycleDetails();

	/**
	 * Translate cycleId to Definition Name.
	 * 
	 * @param cycleId
	 * @return
	 */
	public abstract String getCycleDefName(int cycleId);

	/**
	 * Translate enityId to Entity Name.
	 * 
	 * @param enityId
	 * @return
	 */
	public abstract String getCycleEntityName(int enityId);

	/**
	 * Get the parameters associated with an entity.
	 * 
	 * @param entityId
	 * @return
	 */
	public abstract List<EntityParamBean> getCycleParameters(int entityId);

	/**
	 * Get the entity and search parameter information for a transaction ID.
	 * 
	 * @param trand_id
	 * @return
	 */
	public abstract List<EntityBean> getEntityDetails(int trand_id);

	/**
	 * Search for cycle information for a cycle name.
	 * 
	 * @param cycleName
	 * @param definitionId
	 * @return
	 */
	public abstract List<RestoreCycleBean> getCycleForName(String cycleName, int definitionId);

	/**
	 * Search for transaction information for a entity name.
	 * 
	 * @param entityName
	 * @return
	 */
	public abstract List<EntityBean> getEntityForName(String entityName);
	
	/**
	 * Get Process Id for jobId
	 */
	public abstract int getProcessId(String jobId);
	
	/**
	 * Get interim table name for enityId
	 */
	public abstract String getInterimTableName(int enityId);

}
