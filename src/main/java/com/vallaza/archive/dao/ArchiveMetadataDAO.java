/*
 * Declares the contract for reading and maintaining archive metadata: entity tables and steps,
 * interim tables with their columns, clauses, statements and indexes, schema and meta table
 * lookups, primary keys, bulk-mode column handling, virtual views and a row-count validation
 * table. Most methods take several int ids for entities, entity versions, meta tables, interims,
 * processes or jobs. Because all of these share one type, the compiler cannot tell them apart, and
 * argument order must be kept by hand. The string constants are hash-separated labels; most start
 * with ARCHIVE, but some use other prefixes or have no trailing operation segment. A handful of
 * methods declare throws Exception, and they are the only ones whose callers must handle a checked
 * failure.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepApiParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimStatementBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public interface ArchiveMetadataDAO
{
	String 				GET_INTERIM_INDEX_STMT 								= "ARCHIVE#INTERIM_INDEX_STMTS#SELECT";
	String 				GET_INTERIM_DEFAULT_COLS_STMT 						= "ARCHIVE#INTERIM_DEFAULT_COLUMNS#SELECT";
	String 				GET_INTERIM_COLS_STMT 								= "ARCHIVE#INTERIM_COLUMNS#SELECT";
	String 				GET_ALL_INTERIM_COLS_STMT 							= "ARCHIVE#INTERIM_COLUMNS#SELECT#ALL";
	String 				GET_INTERIM_COLS_FOR_RULE_ORDER_STMT 				= "ARCHIVE#INTERIM_COLUMNS#SELECT#BUSINESS_RULE_ORDER";
	String 				GET_INTERIM_CLAUSES_STMT 							= "ARCHIVE#INTERIM_CLAUSES#SELECT";
	String 				GET_INTERIM_TABLE_NAME_STMT 						= "ARCHIVE#INTERIM_TABLE_NAME#SELECT";
	/**
	 * This label neither starts with ARCHIVE nor ends in an operation segment, so it cannot be
	 * recognised by pattern; refer to it only through this constant.
	 */
	String 				GET_REQUIRED_ENTITY_TABLE_ID_STMT 					= "ARC#UTIL#UTILDB";
	String 				GET_METADATA_API 									= "ARCHIVE#METADATA_API#SELECT";
	String 				GET_DRIVING_INTERIM									= "ARCHIVE#DRIVING_INTERIM#SELECT";
	String 				GET_ALL_INTERIMS									= "ARCHIVE#ALL_INTERIM_FOR_ENTITY#SELECT";
	String 				GET_INTERIM_STATEMENT								= "ARCHIVE#INTERIM_STATEMENT#SELECT";
	String 				GET_INTERIM_STATEMENT_PARAMS						= "ARCHIVE#INTERIM_STATEMENT_PARAMS#SELECT";
	String 				GET_PF_FOR_ENTITY									= "ARCHIVE#ENTITY_PRODUCT_FAMILY#SELECT";
	String 				GET_USER_DEFINED_DATAYPE_FOR_TABLE					= "ARCHIVE#USER_DEFINED_TYPES#SELECT";
	String 				GET_ENTITY_TABLES_STMT								= "ARCHIVE#ENTITY_TABLES#SELECT";
	String 				GET_ENTITY_TABLE_SCHEMA_STMT						= "ARCHIVE#ENTITY_TABLE_SCHEMA#SELECT";

	String 				GET_ENTITY_STEPS_STMT								= "ARCHIVE#ENTITY_STEPS#SELECT";
	String 				GET_ENTITY_TABLE_FOR_ENTITY_ID						= "ARCHIVE#ENTITY_TABLE_FOR_ENTITY_TABLE_ID#SELECT";

	String 				GET_PRIMARY_KEY_COLUMNS								= "ARCHIVE#PRIMARY_KEY_FOR_TABLE#SELECT";

	String 				GET_ENTITIES_FOR_PFVID								= "ARCHIVE#ENTITIES_FOR_PFVID#SELECT";
	String 				GET_ENTITY_STEP_API_DETAILS							= "ARCHIVE#PARAMS_FOR_API#SELECT";

	/**
	 * These constant names are spelled LABLE, so a search for LABEL will miss them.
	 */
	String 				REF_ID_SELECT_STMT_LABLE								= "ARCHIVE#REF_ID#SELECT";
	String 				REF_COL_BEAN_SELECT_STMT_LABLE 						= "ARCHIVE#REF_COL_BEAN#SELECT";

	String 				FROM_CLAUSE_SELECT_STMT_LABLE 						= "ARCHIVE#FROM_CLAUSE#SELECT";
	String 				FORIEGNKEY_CLAUSE_SELECT_STMT_LABLE 				= "ARCHIVE#FORIEGNKEY_CLAUSE#SELECT";
	/**
	 * The second foreign-key label is a separate key, not an alias; the two constants hold
	 * different strings, as do the two select-clause labels below.
	 */
	String 				FORIEGNKEY_CLAUSE_SELECT_STMT_LABLE2 				= "ARCHIVE#FORIEGNKEY_CLAUSE_2#SELECT";

	String 				WHERE_CLAUSE_SELECT_STMT_LABLE 						= "ARCHIVE#WHERE_CLAUSE#SELECT";

	String 				SELECT_CLAUSE_SELECT_STMT_LABLE 					= "ARCHIVE#SELECT_CLAUSE#SELECT";
	String 				SELECT_CLAUSE_SELECT_STMT_LABLE2 					= "ARCHIVE#SELECT_CLAUSE_2#SELECT";

	String 				SUB_DEREFERENCE_COLUMNS_CLAUSE_SELECT_STMT_LABLE 	= "ARCHIVE#SUB_DEREFERENCE_COLUMNS_CLAUSE#SELECT";
	String 				GET_ALL_TABLES_FOR_PFV_ID 							= "ARCHIVE#ALL_TABLES_FOR_PFV_ID#SELECT";
	String				GET_DATATYPES_FOR_COLUMNIDS							= "ARCHIVE#GET_DATATYPES_FOR_COLUMN_ID#SELECT";

	String				GET_METATABLEID_FOR_NAME							= "ARCHIVE#GET_METATABLEID_FOR_NAME#SELECT";
	String				GET_METATABLEID_FOR_NAME_SCHEMA						= "ARCHIVE#GET_METATABLEID_FOR_NAME_SCHEMA#SELECT";
	String				GET_METASCHEMA_FOR_TABLE							= "ARCHIVE#GET_METASCHEMA_FOR_TABLE#SELECT";

	String 				JOB_SRC_REP_ID_QUERY								= "ARCHIVE#JOB_HANDLER#JOB_SRC_REP_ID#SELECT";
	String				GET_CONSTANT_VALUE_FOR_META_CONS_COL_ID				= "ARCHIVE#GET_CONSTANT_VALUE_FOR_ID#SELECT";
	/**
	 * This sits among the statement labels but is a bean name, not a label, and has no hash
	 * segments.
	 */
	String 				BEAN_NAME 											= "archiveMetadataDAO";

	String				GET_INTERIM_NAMES_FOR_JOB_ID_STMT					= "ARCHIVE#GET_INTERIM_NAMES#SELECT";
	String				GET_WHERE_CLAUSE_FOR_REFCOLUMNS						= "ARCHIVE#GET_WHERE_CLAUSE_FOR_REF_COLUMNS";
	String				GET_ALL_REF_METATABLES								= "ARCHIVE#GET_ALL_REF_METATABLES#SELECT";
	String 				GET_ENTITY_REF_TABLE_DETAILS						= "ARCHIVE#GET_ENTITY_REF_TABLE_DETAILS#SELECT";
	String 				INSERT_REP_TABLE_COLUMNS							= "ARCHIVE#REP_TABLE_COLUMNS#INSERT";
	String 				GET_TABLE_COLUMNS_EXISTS							= "ARCHIVE#DOES_TABLE_COLUMNS_EXISTS#SELECT";
	String 				DELETE_COLUMNS_FOR_METATABLE						= "ARCHIVE#DELETE_COLUMNS_FOR_META_TABLE#SELECT";
	String 				GET_ENTITY_REF_TABLES_STMT							= "ARCHIVE#GET_ENTITY_REF_TABLES_STMT#SELECT";
	
	String				GET_ENTITY_DETAILS									= "ARCHIVE#ENTITY#DETAILS";
	String				GET_ENTITY_POLICY_DETAILS							= "ARCHIVE#GET_POLICY_DETAILS#SELECT";
	String 				GET_EXPORT_ENTITY_DETAILS							= "ARCHIVE#META_DATA_EXPORT#XA_ENTITIES#SELECT";
	String				GET_ENTITY_CONSTRAINTS_OF_TABLE						= "ARCHIVE#GET_ENTITY_CONSTRAINTS_OF_TABLE#SELECT";
	
	String 				GET_CONS_COL_META_COL_ID							= "ARCHIVE#GET_CONS_COL_META_COL_ID#SELECT";
	
	String 				GET_CONSTRAINT_DETAILS								= "ARCHIVE#GET_CONSTRAINT_DETAILS#SELECT";
	
	String				GET_TABLE_TYPE_FOR_VIRTUAL_VIEW						= "ARCHIVE#GET_VIRTUAL_VIEW_TABLE_TYPE#SELECT";
	
	String				GET_QRY_TEXT_FOR_VIRTUAL_VIEW						= "ARCHIVE#GET_VIRTUAL_VIEW_QRY_TEXT#SELECT";
	
	String				CHECK_ENTITY_PUBLISH_STATUS							= "ARCHIVE#CHECK_ENTITY_PUBLISH_STATUS#SELECT";
	
	String 				INSERT_ROWCOUNT 									=	"ARCHIVE#INSERT_ROWCOUNT#INSERT";
	String				DELETE_ROWCOUNT_OF_META_TABLE_FOR_JOB_ID			= 	"ARCHIVE#DELETE_ROWCOUNT#DELETE";
	String				UPDATE_ROWCOUNT_OF_META_TABLE_FOR_JOB_ID			= "ARCHIVE#UPDATE_ROWCOUNT#UPDATE";
	String				GET_ROW_COUNT_FROM_ROW_COUNT_VALIDATION_TABLE		= "ARCHIVE#SELECT_ROWCOUNT#SELECT";
	String				SELECT_ENTITY_TABLE_COUNT_FOR_META_TABLE			= "ARCHIVE#SELECT_ENTITY_TABLE_COUNT_FOR_META_TABLE#SELECT";
	String				SELECT_ROW_COUNT_ENTRY_EXISTS						= "ARCHIVE#SELECT_ROW_COUNT_ENTRY_EXISTS#SELECT";
	String				SELECT_META_TABLE_NAME								= "ARCHIVE#SELECT_META_TABLE_NAME#SELECT";

	/**
	 * The FAS-prefixed labels and the ARCHIVE label placed between them form one constraint group;
	 * because their prefixes differ, look each one up by its constant rather than by prefix.
	 */
	String				GET_ENTITY_DRIVING_TABLE_DETAILS					= "FAS#ENTITY_DRIVING_TABLE_DETAILS";
	String				GET_ENTITY_TABLE_CONSTRAINTS						= "FAS#ENTITY_TABLE_CONSTRAINTS";
	String                      GET_TABLE_ENABLED_PRIMARYKEY_CONSTRAINTS            = "ARCHIVE#TABLE_ENABLED_PRIMARYKEY_CONSTRAINTS";
	String				GET_ENTITY_TABLE_REFERENCE_CONSTRAINTS				= "FAS#ENTITY_REFERENCE_TABLE_CONSTRAINTS";
	String				GET_ENTITY_TABLE_CONSTRAINTS_COUNT					= "FAS#ENTITY_TABLE_CONSTRAINTS_COUNT";
	String				GET_ENTITY_TABLE_REFERENCE_CONSTRAINTS_COUNT		= "FAS#ENTITY_REFERENCE_TABLE_CONSTRAINTS_COUNT";
	String				GET_ENTITY_CONSTRAINTS								= "FAS#GET_ENTITY_CONSTRAINTS";
	
	String				GET_PFVID_FROM_INTERIM_ID							=	 "ARCHIVE#GET#PFVID#FROM#INTERIM_ID";
		
	public List<EntityTableBean> getEntityTables(int entityId);

	public List<Integer> getEntityMetaTableIds(int entityId);

	public List<EntityStepBean> getEntitySteps(int entityId);

	/**
	 * Two overloads: this one takes a meta table id with the entity id as a String, and the next
	 * takes an entity table id. An int passed alone selects the other overload.
	 */
	public String getSchemaName(int metaTableId, String entityIdStr);

	public String getSchemaName(int entityTableId);

	public Map<String, String> getTableSchemaMap(int entityId);

	public EntityTableBean getEntityTableDetails(int metaTableId);

	public Map<Integer, String> getDrivingInterims(int entityId);

	public Map<Integer, String> getAllInterims(int entityId);

	public String getInterimTableName(int interimId);

	public List<InterimDefaultColumnBean> getDefaultColumns(int interimId, int jobId);

	public List<InterimColumnBean> getInterimColumns(int interimId);

	public List<InterimColumnBean> getAllInterimColumns(int interimId);

	public List<InterimStatementBean> getInterimStatements(int entityId);

	public List<String> getCreateInterimIndexStatements(int interimId);

	public InterimTableClauseBean getInterimTableClause(int interimId);

	public List<InterimColumnBean> getInterimColumnsForBusinessRuleOrder(int interimId, int processId);

	public String getEntityTableNameForStagingSchema(int entityId, int jobId, String tableName);

	public List<String> getMetadataApi(String apiName, int entityId);

	public int getProductFamilyId(int entityId);
	public int getEntityIdForArchiveJob(int jobId);
	/**
	 * These overloads let a caller that already holds an EntityBean pass it directly, while others
	 * pass only the entity id.
	 */
	public boolean hasOnlyDefaultSteps(EntityBean entityBean);
	public boolean hasOnlyDefaultSteps(int entityId);

	/**
	 * Returns a String array, so callers depend on element positions rather than named fields;
	 * entityTableId is a String here, while defnEntityId is an int.
	 */
	public String[] getEntityTableFromAndWhereClause(String entityTableId, String tableName, String schemaName, DefinitionBean definitionBean, int defnEntityId);
	/**
	 * The annotation makes the compiler warn at each use; the return type is the concrete HashMap,
	 * unlike the Map returned by getTableSchemaMap.
	 */
	@Deprecated
	public HashMap<String, String> getUserDefinedDataTypes(int metaTableId);
	public List<String> getPrimaryKeyColumns(int metaTableId);
	/**
	 * The two getMetaTableId overloads differ only by the added tableName; both take an existing
	 * metaTableId as the last argument.
	 */
	public int getMetaTableId(String schemaName, int metaTableId);
	public int getMetaTableId(String schemaName, String tableName, int metaTableId);
	
	public List<EntityStepApiParamBean>	getEntityStepApiParams(int metaTableId);

	public boolean isStepCreateInterimTable(EntityStepBean entityStep);

	public boolean isStepInsertInterimTable(EntityStepBean entityStep);
	
	public boolean isStepInsertIntoTable(EntityStepBean entityStep);
	public boolean isStepDeleteFromApps(EntityStepBean entityStep);
	public boolean isStepRunProcedure(EntityStepBean entityStep);
	public boolean isStepUpdateAppsTable(EntityStepBean entityStep);
	/**
	 * Declares throws Exception, so callers must handle a checked failure. constraintId,
	 * processKey, entityKey and tableName are Strings, while processId and jobId are ints.
	 */
	public String getRefColumnsDisplayQuery(String constraintId, int processId,String processKey, String entityKey, int jobId, String tableName) throws Exception;

	public List<String> getAllTablesForProductFamilyVersion(int entityVersionId);

	public int getRefColId(String colName, int metaTableId, String schemaName);
	public List<EntityBean> getAllEntities(int productFamilyVersionId);
	public String getDrivingTableName(int entityId) ;
	public String getMetaSchemaName(String metaTableName, int entityId);
	public List<String> getAllInterimTableNamesForEntity(int entityId);
	/**
	 * There are three appendJobIdtoInterim overloads: one with a list of job-id columns, one with
	 * only the schema prefix, and one that adds an entity id. They omit the public modifier, but
	 * interface methods are public regardless.
	 */
	String appendJobIdtoInterim(int jobId, String interimName, List<String> jobIdColumns, String schemaNamePrefix);
	public boolean isBulkExtractModeEnabled();
	String appendJobIdtoInterim(int jobId, String interimName, String schemaNamePrefix);
	String appendJobIdtoInterim(int jobId, int entityId, String interimName, String schemaNamePrefix);
	/**
	 * Each list element is its own map keyed by Integer, so callers walk the list and look up each
	 * element by int key.
	 */
	List<HashMap<Integer, String>> getWhereClauseForRefData(int entityId);
	List<String> getAllRefMetaTables(int entityId);
	EntityRefTableBean getEntityRefTableDetails(int entityId, int metaTableId);
	/**
	 * This method and the next two all declare throws Exception, so a caller that checks for
	 * existing columns before deleting or inserting must handle a failure at each step.
	 */
	void insertIntoAMRepTableColumns(	ColumnBean columnBean, int entityId, int processId, int jobId, int metaTableId, String tableName)throws Exception;
	boolean doesColumnsExistForMetaTable(int processId, int metaTableId)throws Exception;
	void deleteColumnsForMetaTable(int processId, int metaTableId)throws Exception;
	String getRefSchemaNameByJobId(int entityId);

	/**
	 * The method name is spelled Clasue, so search for it as written.
	 */
	String convertFromWhereClasueToUpperCase(String tableClause, int entityId);

	List<EntityTableBean> getRefTables(int entityId);

	/**
	 * The boolean flag is positional and carries no name at call sites, so check existing callers
	 * before passing it.
	 */
	String replaceMetaSchemaNameWithSourceSchemaName(String queryTxt,
			DefinitionBean defnBean, boolean flag);
	
	public int getProductFamilyVersionId(int entityId);

	public boolean hasMultipleSchemas(int jobId,int pfId, int entityId);

	public EntityBean getEntityDetails(int entityId);

	public String[] getEntityPolicyDetails(int entityId, int policyId);

	public boolean isEntityDrivingTable(int metaTableId, int entityTableId);

	/**
	 * The three String arguments come first, and whereColId and metaTableId are separate ints, so
	 * argument order must be kept exactly; the compiler will not catch swapped ids.
	 */
	public String getMaxRetentionColSqlStmt(String refColumns, String schemaName, int whereColId, int entityId, String tableName, int metaTableId);
	
	public String addSchemaNameToInterims(int entityVersionId, String interimName, String schemaName);
	
	/**
	 * Four of the five parameters are Strings, so swapping interimName, refSchemaName,
	 * schemaSuffix or segDblink still compiles.
	 */
	public String appendDblinkToInterim(int entityVersionId, String interimName, String refSchemaName, String schemaSuffix, String segDblink);

	/**
	 * Needs a DefinitionBean and an EntityTableBean as well as the version id, and returns whole
	 * months as an int.
	 */
	public int getRetentionScheduleInMonths(int entityVersionId, DefinitionBean defnBean, EntityTableBean eTable );
	
	public List<String> getPrimaryKeyColumns(int definitionId, String schemaNamePrefix, int entityVersionId);
	
	/**
	 * isBulkModeSupported is overloaded on either a ColumnBean with a version id or a bare data
	 * type String. getSelectStmtForBulkModeColumn similarly has a one-argument form and a form
	 * that also takes appsPrefix.
	 */
	public boolean isBulkModeSupported(ColumnBean columnBean,int entityVersionId);
	public boolean isBulkModeSupported(String dataType);
	public int getMaxConcatenatedStringLength();
	public String getConcatOperator();
	public List<String> getbulkModeCompatibleColList();
	String getSelectStmtForBulkModeColumn(ColumnBean columnBean);
	public String getSelectStmtForBulkModeColumn(ColumnBean columnBean,	String appsPrefix);
	public String getTableType(int metaTableId) throws Exception;
 	public String getSelectStmtForVirtualView(int entityVersionId, String query) throws Exception ;
 	/**
 	 * Unlike most methods here, this one receives its JdbcTemplate as an argument instead of
 	 * holding one, and it declares throws Exception; isBulkModeSupportedForTable below does the
 	 * same.
 	 */
 	public List<ColumnBean> getColumnDetailsForVirtualView(int entityVersionId, JdbcTemplate jdbcTemplate)throws Exception;
	public boolean isEntityPublished(int entityId,int productFamilyVersionId);
	public String getCountQueryAlias(String nameNoAlias, String nameAlias);
	public int getMaxSupportedLengthOfDataType(String datatype);
	/**
	 * Row counts are long while the ids are int, so counts beyond the int range still fit. The
	 * insert and update take the same three arguments, and validateRowCount takes only the two
	 * ids.
	 */
	public void insertRowCountInRowCountValidationTable(int definitionId, int entityVersionId, long rowCount);
	public void updateRowCountInRowCountValidationTable(int definitionId, int entityVersionId, long rowCount);
	public boolean validateRowCount(int definitionId, int entityVersionId);
	public String getMetaTableName(int entityVersionId);
	public String validateEntity(int entityVersionId);
	boolean isBulkModeSupportedForTable(String tableNameNoAlias,String schemaName,int entityVersionId,JdbcTemplate jdbcTemplate)throws Exception; 
	public boolean useMetaSchema(RepositoryAttributeBean repAttrBean, int entityVersionId); 
	/**
	 * getPfvId and getProductFamilyVersionId both map an entity id to an int, but they are
	 * separate abstract methods, so every implementer must supply both.
	 */
	public int getPfvId(int entityId);
	public boolean isPfvCustom(int pfvId);
}
