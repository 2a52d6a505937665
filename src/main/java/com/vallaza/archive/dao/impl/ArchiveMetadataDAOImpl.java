/*
 * Reads archive metadata from the home platform's repository and turns rows into beans for
 * interims, entity tables, steps, reference columns, constraints and row-count records.
 * amJdbcTemplate resolves each named statement key for a platform id and runs it. Several helpers
 * rewrite SQL text: interim table names get a job-id suffix, a schema prefix or a database link,
 * and entity-table statements are split into FROM and WHERE parts. Reference-column display
 * queries are built in four shared StringBuffers (from, join, filter, select), and nested
 * reference columns keep appending to them. Retention SQL is built in two steps: a recursive
 * search walks constraints from a child table up to the driving table, then IN subqueries are
 * nested along that path; the drivingTableFound field is shared between those two steps.
 * Class-wide switches are read once from system properties when the class loads.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepApiParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimStatementBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.archive.domain.impl.MetaConstraintBean;
import com.vallaza.archive.domain.impl.ReferenceColumnBean;
import com.vallaza.archive.domain.impl.RowCountValidationBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.ConstraintBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.domain.impl.TableBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Also implements the archive constants interface; DEFAULT_STEPS, which hasOnlyDefaultSteps reads,
 * is not declared here, so it comes from one of the implemented interfaces.
 */
public class ArchiveMetadataDAOImpl implements ArchiveMetadataDAO, InformiaArchiveConstants {

	/**
	 * Based on the system property, turns on/off bulk extraction mode.
	 */
	public static boolean bulkExtractionMode = false;
	/**
	 * Off unless the row-count validation system property is Y in any case. While false, the
	 * insert and update row-count methods do nothing and validateRowCount returns true at once.
	 */
	public static boolean validateRowCountBeforeDelete = false;
	/**
	 * Defaults to 2000. The static block replaces it with the property value through
	 * Integer.parseInt, so a non-numeric value makes class initialisation fail.
	 */
	private static int maxConCatColumnLenth = 2000;
	/**
	 * Token inside stored virtual-view SQL. In bulk mode getSelectStmtForVirtualView replaces
	 * every occurrence with the caller's separator. The static block sets it from the property
	 * (trimmed) or from the built-in default.
	 */
	public static String virtualViewColSeparator = null;
	
	/**
	 * Stays empty unless the null-representation property is present and non-empty; the value is
	 * then trimmed, so a value of only spaces ends up as an empty string.
	 */
	public static String FAS_NULL_REPRESNTATION = "";
	 
	/**
	 * Keys of the system properties read by the static initialiser below.
	 */
	private static final String BULK_MODE_PROPERTY = "informia.bulkExtractionMode";
	private static final String VIRTUAL_VIEW_PROPERTY = "informia.virtualView.colSeparatorConstant";
    private static final String BULK_MODE_MAX_CONCAT_COLUMN_LENGTH_PROPERTY = "informia.bulkModeMaxConcatenatedColumnLength";
    
	static {
		// A missing property turns bulk mode on; only a present value other than Y (any case)
		// leaves it off. getSelectStmtForVirtualView reads this flag directly.
		String bulkModeProperty = System.getProperty(BULK_MODE_PROPERTY);
		if (bulkModeProperty == null || "Y".equalsIgnoreCase(bulkModeProperty)) {
			bulkExtractionMode = true;
		}
		String validateRowCountBeforeDeleteProperty = System.getProperty("informia.validateRowCountBeforeDelete");
		if ("Y".equalsIgnoreCase(validateRowCountBeforeDeleteProperty)) {
			validateRowCountBeforeDelete = true;
		}
        // The property is read twice, once for the null test and once for parsing.
        if (System.getProperty(BULK_MODE_MAX_CONCAT_COLUMN_LENGTH_PROPERTY) != null) {
        	maxConCatColumnLenth = Integer.parseInt(System.getProperty(BULK_MODE_MAX_CONCAT_COLUMN_LENGTH_PROPERTY));
        }
        // Without the property, the built-in token is used, so virtualViewColSeparator is non-null
        // after class loading unless something later assigns the public field.
        if (System.getProperty(VIRTUAL_VIEW_PROPERTY) != null) {
        	virtualViewColSeparator = System.getProperty(VIRTUAL_VIEW_PROPERTY).trim();
        } else {
        	virtualViewColSeparator = "=&COL_SEPARATOR";
        }
        // Both conditions are needed: a set but empty property keeps the empty default instead of
        // being trimmed.
        if (System.getProperty("informia.NULLRepresentationInBcp") != null
                && (!System.getProperty("informia.NULLRepresentationInBcp").toString().isEmpty())) {
            FAS_NULL_REPRESNTATION = System.getProperty("informia.NULLRepresentationInBcp").trim();
        }

	}
	/**
	 * Class-level logger used by the retention and virtual-view code; the instance field log
	 * further down serves the remaining methods.
	 */
	private static final Log logger = LogFactory.getLog(ArchiveMetadataDAOImpl.class);
	
	/**
	 * Statement key used by getProductFamilyVersionId.
	 */
	public static final String GET_PFV_FOR_ENTITY      = "ARCHIVE#META_DATA_EXPORT#AM_PRODUCT_FAMILY_VERSIONS#SELECT";
	
	/**
	 * Statement key used by hasMultipleSchemas; it is bound to the version id and returns a Y/N
	 * style flag.
	 */
	public static final String GET_META_SCHEMA_FOR_PFV = "PLAT#PFV#HAS_MULTI_SCHEMA#GET";

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getEntityMetaTableIds(int)
	 */
	@Override
	public List<Integer> getEntityMetaTableIds(int entityId) {
		// Runs the same entity-table statement as getEntityTableSchema but keeps only
		// META_TABLE_ID, one list entry per row in the order the statement returns them.
		return amJdbcTemplate.query("ARCHIVE#ENTITY_TABLE_SCHEMA#SELECT", this.homePlatformId, new Object[] {
			new Integer(entityId)
		}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getInt("META_TABLE_ID");
			}
		});
	}

    @Override
    public String getSchemaName( int entity_id, String tableName ) {
	Map<String, String> tableSchemaMap = getEntityTableSchema( entity_id );
    if (tableSchemaMap.containsKey(tableName))
		return tableSchemaMap.get(tableName);
	else {// Check reference tables
        List<EntityTableBean> entityRefTableList = getRefTables(entity_id);
        if (entityRefTableList != null) {
            Iterator<EntityTableBean> inf = entityRefTableList.iterator();
            while (inf.hasNext()) {
			EntityTableBean entityTableBean = inf.next();
                // A null tableName can never match a reference table, so the method falls through
                // to null.
                if (tableName != null && tableName.equalsIgnoreCase(entityTableBean.getName()))
				return entityTableBean.getSchema();
            }
        }
	}
    return null;
    }

	@Override
	public String getSchemaName(int tableId) {
		return null;
	}


	/**
	 * Fills the map from inside the row mapper, which returns null for each row, so the list the
	 * template builds is thrown away. If two rows carry the same table name, the later row's
	 * schema overwrites the earlier one.
	 */
	private Map<String, String> getEntityTableSchema(int entityId) {
		final Map<String, String> tableSchemaMap = new HashMap<String, String>();

		amJdbcTemplate.query("ARCHIVE#ENTITY_TABLE_SCHEMA#SELECT", this.homePlatformId, new Object[] {
			new Integer(entityId)
		}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

				tableSchemaMap.put(rs.getString("META_TABLE_NAME"), rs.getString("META_SCHEMA_NAME"));
				return null;
			}
		});
		return tableSchemaMap;
	}

    @Override
    public Map<String, String> getTableSchemaMap(int entity_id) {
	Map<String, String> tableSchemaMap = getEntityTableSchema( entity_id );
        List<EntityTableBean> entityRefTableList = getRefTables(entity_id);
        if (entityRefTableList != null) {
            Iterator<EntityTableBean> inf = entityRefTableList.iterator();
            while (inf.hasNext()) {
			EntityTableBean entityTableBean = inf.next();
			tableSchemaMap.put(entityTableBean.getName(), entityTableBean.getSchema());
		}
        }
	return tableSchemaMap;
    }

    @Override
    public String replaceMetaSchemaNameWithSourceSchemaName(String metaSchemaName, DefinitionBean definitionBean,
            boolean isRefDataThread) {
	// The repository DAO belongs to the definition's source platform, while the definition DAO
	// that answers the process name belongs to the home platform.
	DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get( "dataRepositoryDAO", definitionBean.getSourcePlatformId() );
	ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get( "archiveDefnDAO", getHomePlatformId() );
	if( isRefDataThread ) {
	    String processName = archiveDefnDAO.getProcessName( definitionBean.getId() );
	    String refDataRepId = null;
            if ("PURGE_ONLY".equalsIgnoreCase(processName))
		refDataRepId = definitionBean.getSourceRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();
	    else
		refDataRepId = definitionBean.getDestinationRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();

            if (refDataRepId != null && refDataRepId.trim().length() > 0) {
        	// A non-numeric reference id or a failed attribute lookup is logged and rethrown
        	// wrapped in RuntimeException.
        	try {
        	    metaSchemaName = repDAO.getRepositoryAttributeValue(
        		    "APPS_USERNAME",
        		    Integer.parseInt(refDataRepId)).getAttributeValue();
        	} catch( Exception e ) {
        	    logger.error( "Error getting ref repository apps schema name " + e );
        	    throw new RuntimeException( e );
        	}
            } else
		metaSchemaName = definitionBean.getSourceRepositoryAttribute(
			"APPS_USERNAME").getAttributeValue();
	}
	    else
		metaSchemaName = definitionBean.getSourceRepositoryAttribute(
			"APPS_USERNAME").getAttributeValue();

	return metaSchemaName;
    }


	/**
	 * Instance logger used for debug output in the reference-query, row-count and policy methods.
	 */
	protected transient Log log = LogFactory.getLog(getClass());

	/**
	 * Injected through setAmJdbcTemplate; most query methods here use it, so it must be set before
	 * they are called.
	 */
	protected AMJdbcTemplate amJdbcTemplate;

	/**
	 * Platform id passed with every statement key so the template picks the statement for that
	 * platform; it is 1 until setHomePlatformId changes it.
	 */
	protected int homePlatformId = 1;

	private static final String SINGLE_QUOTE = "'";
	
	/**
	 * getDrivingTableSQL checks whether finalSql ends with these five characters to decide whether
	 * the next predicate continues an AND or opens a new WHERE.
	 */
	private static final String AND_SPACE = " AND ";

	private static final String EQUAL_SPACE = " = ";

	private static final int ENTITY_ID_NOT_USED = 0;

	/**
	 * Reset by getMaxRetentionColSqlStmt and set by getPathToTopTable when a constraint reaches
	 * the driving table. Once it is true, further recursive calls return at once, so both methods
	 * depend on this one field.
	 */
	protected boolean drivingTableFound = false;

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return this.homePlatformId;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getCreateInterimIndexStatements(int)
	 */
	@Override
	public List<String> getCreateInterimIndexStatements(int interimId) {
		// Returns one CREATE_INDEX_STMT text per row for the interim, in the statement's row
		// order; no rows gives an empty list.
		Object[] args = {new Integer(interimId) };
		List<String> createIndexStmts = amJdbcTemplate.query("ARCHIVE#INTERIM_INDEX_STMTS#SELECT",
				this.homePlatformId, args,
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						String indexStmt = rs.getString("CREATE_INDEX_STMT");
						return indexStmt;
					}
				});
		return createIndexStmts;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getDefaultColumns(int, int)
	 */
	@Override
	public List<InterimDefaultColumnBean> getDefaultColumns(int entityId, int interimId) {
		// The interim's product family version is looked up first. For a custom version (see
		// isPfvCustom) column names keep their stored case; otherwise they are upper-cased, and a
		// null COLUMN_NAME then throws NullPointerException inside the mapper.
		final boolean isPfvidCustom = isPfvCustom(getPfvId(interimId));
		List<InterimDefaultColumnBean> defaultColumns = amJdbcTemplate.query("ARCHIVE#INTERIM_DEFAULT_COLUMNS#SELECT"
			, this.homePlatformId, new Object[] {
				new Integer(entityId)
				, new Integer(interimId)
			}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				InterimDefaultColumnBean defaultColumnBean = new InterimDefaultColumnBean();
				
				defaultColumnBean.setId(rs.getInt("DEFAULT_COLUMN_ID"));
				defaultColumnBean.setInterimId(rs.getInt("INTERIM_ID"));
				defaultColumnBean.setEntityId(rs.getInt("ENTITY_ID"));
				
				if (isPfvidCustom) defaultColumnBean.setColumnName(rs.getString("COLUMN_NAME"));
				else defaultColumnBean.setColumnName(rs.getString("COLUMN_NAME").toUpperCase());
				defaultColumnBean.setColumnType(rs.getString("COLUMN_TYPE"));
				defaultColumnBean.setColumnOrder(rs.getInt("COLUMN_ORDER"));
				defaultColumnBean.setSourceSelectValue(rs.getString("SOURCE_SELECT_VALUE"));
				defaultColumnBean.setPrimaryKeyColumn(rs.getString("PRIMARY_KEY_COLUMN_FLAG"));
				
				return defaultColumnBean;
			}
		});
		return defaultColumns;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getInterimColumns(int)
	 */
	@Override
	public List<InterimColumnBean> getInterimColumns(int interimId) {
		// Same case rule as getDefaultColumns: column names keep their case only for custom
		// product family versions. EXCLUDE_FROM_SUM_FLAG counts as set only for Y in any case.
		final boolean isPfvidCustom = isPfvCustom(getPfvId(interimId));
		List<InterimColumnBean> interimColumns = amJdbcTemplate.query("ARCHIVE#INTERIM_COLUMNS#SELECT", this.homePlatformId,
				new Object[] {
					new Integer(interimId)
				}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						InterimColumnBean interimColumnBean = new InterimColumnBean();
						interimColumnBean.setId(rs.getInt("INTERIM_COLUMN_ID"));
						if (isPfvidCustom) interimColumnBean.setColumnName(rs.getString("INTERIM_COLUMN_NAME"));
						else interimColumnBean.setColumnName(rs.getString("INTERIM_COLUMN_NAME").toUpperCase());
						interimColumnBean.setColumnType(rs.getString("DATA_TYPE"));
						interimColumnBean.setExcludeFromSumFlag("Y".equalsIgnoreCase(rs.getString("EXCLUDE_FROM_SUM_FLAG")));
						interimColumnBean.setBusinessRuleOrder(rs.getInt("BUSINESS_RULE_ORDER"));
						interimColumnBean.setExtraPurgeClause(rs.getString("EXTRA_PURGEABLE_CLAUSE"));
						interimColumnBean.setConditionType(rs.getString("CONDITION_TYPE"));
						interimColumnBean.setConditionStatement(rs.getString("CONDITION_STMT"));
						interimColumnBean.setColumnOrder(rs.getInt("COLUMN_ORDER"));
						interimColumnBean.setColumnDesc(rs.getString("INTERIM_COLUMN_DESC"));
						return interimColumnBean;
					}
				});
		return interimColumns;
	}
	
	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getAllInterimColumns(int)
	 */
	@Override
	public List<InterimColumnBean> getAllInterimColumns(int interimId) {
		// Same mapping as getInterimColumns, but through the ALL variant of the statement key; the
		// choice of columns is made in that statement.
		final boolean isPfvidCustom = isPfvCustom(getPfvId(interimId));
		List<InterimColumnBean> interimColumns = amJdbcTemplate.query("ARCHIVE#INTERIM_COLUMNS#SELECT#ALL", this.homePlatformId,
				new Object[] {
					new Integer(interimId)
				}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						InterimColumnBean interimColumnBean = new InterimColumnBean();
						interimColumnBean.setId(rs.getInt("INTERIM_COLUMN_ID"));
						if (isPfvidCustom) interimColumnBean.setColumnName(rs.getString("INTERIM_COLUMN_NAME"));
						else interimColumnBean.setColumnName(rs.getString("INTERIM_COLUMN_NAME").toUpperCase());
						interimColumnBean.setColumnType(rs.getString("DATA_TYPE"));
						interimColumnBean.setExcludeFromSumFlag("Y".equalsIgnoreCase(rs.getString("EXCLUDE_FROM_SUM_FLAG")));
						interimColumnBean.setBusinessRuleOrder(rs.getInt("BUSINESS_RULE_ORDER"));
						interimColumnBean.setExtraPurgeClause(rs.getString("EXTRA_PURGEABLE_CLAUSE"));
						interimColumnBean.setConditionType(rs.getString("CONDITION_TYPE"));
						interimColumnBean.setConditionStatement(rs.getString("CONDITION_STMT"));
						interimColumnBean.setColumnOrder(rs.getInt("COLUMN_ORDER"));
						interimColumnBean.setColumnDesc(rs.getString("INTERIM_COLUMN_DESC"));

						return interimColumnBean;
					}
				});
		return interimColumns;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getInterimColumnsForBusinessRuleOrder(int, int)
	 */
	@Override
	public List<InterimColumnBean> getInterimColumnsForBusinessRuleOrder(int interimId, int businessRuleOrder) {
		// Unlike the other column readers, this one always upper-cases names, with no
		// custom-version check, and it leaves the column description unset.
		List<InterimColumnBean> interimColumns = amJdbcTemplate.query("ARCHIVE#INTERIM_COLUMNS#SELECT#BUSINESS_RULE_ORDER",
				this.homePlatformId, new Object[] {
					new Integer(interimId)
					, new Integer(businessRuleOrder)
				}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						InterimColumnBean interimColumnBean = new InterimColumnBean();
						interimColumnBean.setId(rs.getInt("INTERIM_COLUMN_ID"));
						interimColumnBean.setColumnName(rs.getString("INTERIM_COLUMN_NAME").toUpperCase());
						interimColumnBean.setColumnType(rs.getString("DATA_TYPE"));
						interimColumnBean.setExcludeFromSumFlag("Y".equalsIgnoreCase(rs.getString("EXCLUDE_FROM_SUM_FLAG")));
						interimColumnBean.setBusinessRuleOrder(rs.getInt("BUSINESS_RULE_ORDER"));
						interimColumnBean.setExtraPurgeClause(rs.getString("EXTRA_PURGEABLE_CLAUSE"));
						interimColumnBean.setConditionType(rs.getString("CONDITION_TYPE"));
						interimColumnBean.setConditionStatement(rs.getString("CONDITION_STMT"));
						interimColumnBean.setColumnOrder(rs.getInt("COLUMN_ORDER"));
						return interimColumnBean;
					}
				});
		return interimColumns;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getInterimTableClause(int)
	 */
	@Override
	public InterimTableClauseBean getInterimTableClause(int interimId) {
		// Single-row lookup of the interim's source FROM and WHERE text. The distinct flag is true
		// only when USE_SOURCE_SELECT_DISTINCT_FLG is Y in any case.
		InterimTableClauseBean interimTableClauseBean = (InterimTableClauseBean)amJdbcTemplate.queryForObject(
			"ARCHIVE#INTERIM_CLAUSES#SELECT"
			, this.homePlatformId, new Object[] {
				new Integer(interimId)
			}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				InterimTableClauseBean interimTableClauseBean = new InterimTableClauseBean();
				interimTableClauseBean.setInterimId(rs.getInt("INTERIM_ID"));
				interimTableClauseBean.setInterimTableName(rs.getString("INTERIM_NAME"));
				interimTableClauseBean.setFromClause(rs.getString("SOURCE_FROM_CLAUSE"));
				interimTableClauseBean.setWhereClause(rs.getString("SOURCE_WHERE_CLAUSE"));
				interimTableClauseBean.setIsDistinct("Y".equalsIgnoreCase(rs.getString("USE_SOURCE_SELECT_DISTINCT_FLG")));
				return interimTableClauseBean;
			}
		});
		return interimTableClauseBean;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getInterimTableName(int)
	 */
	@Override
	public String getInterimTableName(int interimId) {
		// The name comes back upper-cased, matching the case the rewrite helpers use when they add
		// job suffixes.
		return (String)amJdbcTemplate.queryForObject("ARCHIVE#INTERIM_TABLE_NAME#SELECT"
			, this.homePlatformId, new Object[] {
				new Integer(interimId)
			}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("INTERIM_NAME").toUpperCase();
			}
		});
	}

	/**
	 * Finds the interim names through the job's entity and rewrites with no schema prefix.
	 */
	public String appendJobIdtoInterim(int jobId, String sqlText) {
		List<String> interimNames = getAllInterimTableNamesForEntity(jobId);
		return appendJobIdtoInterim(jobId, sqlText, interimNames, null);
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#appendJobIdtoInterim(int, java.lang.String, java.lang.String)
	 */
	@Override
	public String appendJobIdtoInterim(int jobId, String sqlText, String stagingSchemaName) {
		List<String> interimNames = getAllInterimTableNamesForEntity(jobId);
		return appendJobIdtoInterim(jobId, sqlText, interimNames, stagingSchemaName);
	}

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#appendJobIdtoInterim(int, int, java.lang.String, java.lang.String)
         */
        @Override
        public String appendJobIdtoInterim(int jobId, int entityId, String sqlText, String schemaName) {
		// Takes the interim names straight from the entity instead of going through the job; the
		// names are already upper-cased by getAllInterims.
		Map<Integer, String> interims = getAllInterims(entityId);
		// Grab the interim names.
		List<String> interimNames = new ArrayList<String>();
		for (Integer interim : interims.keySet()) {
			interimNames.add(interims.get(interim));
		}
		return appendJobIdtoInterim(jobId, sqlText, interimNames, schemaName);
	}

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#appendJobIdtoInterim(int, java.lang.String, java.util.List, java.lang.String)
         */
	@Override
	public String appendJobIdtoInterim(int jobId, String sqlText, List<String> interimNames, String schemaName) {
		// Padding with one space on each side lets the delimiter classes in the pattern match a
		// name at the very start or end of the text; the padding is removed before returning.
		String sql = " " + sqlText + " ";
		// For each interim name in list of interim table names, see if there's a match in the SQL before the interim name.
		// If so, append the job id to the interim name.  If null or empty, schema name is disregarded
		for (String interimName : interimNames) {
			// The name must be bounded on both sides by whitespace or one of the listed
			// punctuation characters, so text where the name is only part of a longer identifier
			// is left alone. The name is put into the pattern without quoting, so any regex
			// metacharacters in it act as pattern syntax.
			String regex = "[ \t\n\r.,()-+*:/<>=!\"'](" + interimName + ")[ \t\n\r.,()-+*:/<>=!\"']";
			Matcher matcher;
			// Each pass recompiles the pattern and searches from the start of the rewritten text.
			// The loop ends because a rewritten name is followed by an underscore, which is not a
			// delimiter, so it no longer matches. Example: interim XA_INT1 and job 42 turn select
			// * from xa_int1 a into select * from XA_INT1_42 a, or STG.XA_INT1_42 when schemaName
			// is STG.
			while ((matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(sql)).find()) {
				if (matcher.groupCount() > 0) {
					StringBuffer buf = new StringBuffer(sql.substring(0, matcher.start(1)));
					// Only the matched group is replaced; the delimiters on either side are kept,
					// and the name is always written in upper case whatever case it had in the
					// SQL.
					buf.append(((schemaName != null && schemaName.length() > 0) ? (schemaName + '.') : "") + (interimName.toUpperCase()) + '_' + jobId);
					buf.append(sql.substring(matcher.end(1)));
					sql = buf.toString();
				} else {
					break;
				}
			}
		}

		// Drops the leading and trailing space added at the start.
		sql = sql.substring(1);
		sql = sql.substring(0, sql.length()-1);
		return sql;
	}

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#appendDblinkToInterim(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
         */
	@Override
	public String appendDblinkToInterim(int jobId, String dblink, String sqlText, String stagingSchemaName, String parallelEntityRun) {
		// Interim names are resolved through the job, just as in appendJobIdtoInterim.
		List<String> interimNames = getAllInterimTableNamesForEntity(jobId);
		return appenddbLinkToInterim(jobId, dblink, sqlText, interimNames, null, parallelEntityRun);
	}
	
	/**
	 * Same rewrite loop as appendJobIdtoInterim, but appends @ and the link. When
	 * parallelEntityRun is null or Y, each name first gets the _jobId suffix, so it matches only
	 * names already rewritten with the job id. Example: interim XA_INT1, job 42 and link LNK turn
	 * from XA_INT1_42 a into from XA_INT1_42@LNK a. The loop ends because @ is not a delimiter.
	 */
	public String appenddbLinkToInterim(int jobId, String dblink, String sqlText, List<String> interimNames, String schemaName, String parallelEntityRun) {
		schemaName = null;
		String sql = " " + sqlText + " ";
		// For each interim name in list of interim table names, see if there's a match in the SQL before the interim name.
		// If so, append the db link to the interim name.  If null or empty, schema name is disregarded
		for (String interimName : interimNames) {
			if (parallelEntityRun == null || "Y".equalsIgnoreCase(parallelEntityRun)) {
				interimName=interimName+'_'+jobId;
			}
			String regex = "[ \t\n\r.,()-+*:/<>=!\"'](" + interimName + ")[ \t\n\r.,()-+*:/<>=!\"']";
			Matcher matcher;
			while ((matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(sql)).find()) {
				if (matcher.groupCount() > 0) {
					StringBuffer buf = new StringBuffer(sql.substring(0, matcher.start(1)));
					// Unlike appendJobIdtoInterim, the name is written in the case it has in the
					// list, not forced to upper case.
					buf.append(((schemaName != null && schemaName.length() > 0) ? (schemaName + '.') : "") + interimName + '@' +dblink);
					buf.append(sql.substring(matcher.end(1)));
					sql = buf.toString();
				} else {
					break;
				}
			}
		}
		// Removes the padding spaces again.
		sql = sql.substring(1);
		sql = sql.substring(0, sql.length()-1);
		return sql;
	}


	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getAllInterimTableNamesForEntity(int)
	 */
	@Override
	public List<String> getAllInterimTableNamesForEntity(int jobId) {
        // The parameter is a job id. The entity is found by going from job to definition to
        // process name: the restore processes ask the source platform's definition DAO, and the
        // archive and purge processes scan the job's step parameters. Any other process name
        // leaves entityId at 0, and interims are then fetched for entity 0.
        JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
        int defnId = jobDAO.getJob(jobId).getDefinitionId();

		ArchiveDefnDAO defnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO");
        DefinitionBean defnBean = defnDAO.getDefinitionDetails(defnId);
        int srcPlatformId = defnBean.getSourcePlatformId();
        // Definition details come from the default definition DAO; the DAO is then replaced by the
        // one for the definition's source platform, which answers the process name and the restore
        // lookups.
        defnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", srcPlatformId);

	String processName = defnDAO.getProcessName(defnId);

	int entityId = 0;
	if ("TXN_RESTORE".equalsIgnoreCase(processName)) {
	    entityId = defnDAO.getEntityIdForTxnRestore(defnId);
	}
	else if ("JOB_RESTORE".equalsIgnoreCase(processName)) {
	    entityId = defnDAO.getEntityIdForJobRestore(defnId);
	}
	else if ("ARCHIVE_ONLY".equalsIgnoreCase(processName)
		|| "PURGE_ONLY".equalsIgnoreCase(processName)
		|| "ARCHIVE_PURGE".equalsIgnoreCase(processName)) {
            entityId = getEntityIdForArchiveJob(jobId);
	}

        // Copies the values of the id-to-name map, so names arrive in HashMap order and are
        // already upper-cased.
        List<String> lstInterimNames = new ArrayList<String>(getAllInterims(entityId).values());

		return lstInterimNames;
	}

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getEntityIdForArchiveJob(int)
         */
	@Override
	public int getEntityIdForArchiveJob(int jobId) {
	    // Walks the job's steps in order, loading each step's parameters, and returns the first
	    // ENTITY_ID value found; it returns 0 when no step has one. A non-numeric value throws
	    // NumberFormatException, and a value of 0 does not end the scan.
	    JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");

            JobBean jobBean = jobDAO.getJob(jobId);
            JobStepsBean jobStep = null;
            List<JobStepParamsBean> stepParams = null;
            int entityId = 0;
            for (int i = 0; i < jobBean.getSteps().size(); i++) {
		jobStep = jobBean.getSteps().get(i);
		stepParams = jobDAO.getJobStepParams(jobStep.getJobStepId());
                for (JobStepParamsBean paramBean : stepParams) {
                    if ("ENTITY_ID".equalsIgnoreCase(paramBean.getName())) {
                        entityId = Integer.parseInt(paramBean.getValue());
                        break;
                    }
                }
                // Stops at the first step that produced a non-zero id, so later steps' parameters
                // are never loaded.
                if (entityId != 0)
                    break;
            }
        return entityId;
        }

    @Override
    public String getEntityTableNameForStagingSchema(int entityTableId, int jobId, String processName) {
        // Builds the staging table name as AA_, then M for a negative id, then the absolute id,
        // then _jobId when the definition's PARALLEL_ENTITY_RUN attribute is absent, has a null
        // value or is Y. Example: id -17, job 42 and no attribute give AA_M17_42; id 17 with
        // attribute N gives AA_17.
        JobDAO jobDao = (JobDAO) AMBeanFactory.get("jobDao",
                getHomePlatformId());
        ArchiveDefnDAO defnDao = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",
                getHomePlatformId());

        JobBean jobBean = jobDao.getJob(jobId);

        DefinitionBean defnBean = defnDao.getDefinitionDetails(jobBean.getDefinitionId());

        String parallelEntityRun = null;
        if (defnBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null)
    	    parallelEntityRun = defnBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();

        String tableNameInStagingSchema = "AA_";
        if (entityTableId < 0) {
        	entityTableId=-1 * entityTableId;
        	tableNameInStagingSchema += "M";
        }
        tableNameInStagingSchema += entityTableId;
        
	if (parallelEntityRun == null || "Y".equalsIgnoreCase(parallelEntityRun))
	    tableNameInStagingSchema += "_" + jobId;
	return tableNameInStagingSchema;
    }

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getMetadataApi(java.lang.String, int)
         */
		@Override
		public List<String> getMetadataApi(String executableName, int dbPlatformId) {
			// Everything from the first dot onward is dropped before upper-casing, so pkg.proc and
			// PKG both look up the API name PKG. The bind values are the literal 3, that name and
			// the platform id, and each row's API_TEXT is returned in row order.
			String apiName = executableName.toUpperCase();
			if (apiName.indexOf('.') > -1) { apiName = apiName.substring(0, apiName.indexOf('.')); }

			List<ListOrderedMap> lomLst = amJdbcTemplate.queryForList("ARCHIVE#METADATA_API#SELECT", this.homePlatformId, new Object[] {
				new Integer(3)
				, apiName
				, new Integer(dbPlatformId)
			});
			List<String> apiLst = new ArrayList<String>();
			for (ListOrderedMap map : lomLst) {
				apiLst.add((String) map.get("API_TEXT"));
			}
			return apiLst;
		}

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getDrivingInterims(int)
         */
		@Override
		public Map<Integer, String> getDrivingInterims(int entityId) {
		// Rows are carried as two-element arrays and then folded into a map keyed by INTERIM_ID,
		// so a repeated id keeps the last name. Names keep their stored case here, unlike
		// getAllInterims.
		List rows = amJdbcTemplate.query("ARCHIVE#DRIVING_INTERIM#SELECT", this.homePlatformId, new Object[] {
			    new Integer(entityId)
		    }, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Object[] row = new Object[2];
				row[0] = rs.getInt("INTERIM_ID"); // Key
				row[1] = rs.getString("INTERIM_NAME"); // Value
			    return row;
		    }
	    });
	    HashMap<Integer, String> map = new HashMap<Integer, String>();
	    for (int i = 0; i < rows.size(); i++) {
		    Object[] row = (Object[])rows.get(i);
		    map.put((Integer)row[0], (String)row[1]);
	    }
	    return map;
    }

        /**
         * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getAllInterims(int)
         */
        @Override
        public Map<Integer, String> getAllInterims(int entityId) {
		// Same folding as getDrivingInterims, but names are upper-cased, so a null INTERIM_NAME
		// throws NullPointerException in the mapper. The rewrite helpers depend on the upper-case
		// names.
		List rows = amJdbcTemplate.query("ARCHIVE#ALL_INTERIM_FOR_ENTITY#SELECT", this.homePlatformId, new Object[] {
			    new Integer(entityId)
		    }, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Object[] row = new Object[2];
				row[0] = rs.getInt("INTERIM_ID"); // Key
                row[1] = rs.getString("INTERIM_NAME").toUpperCase(); // Value
			    return row;
		    }
	    });
	    HashMap<Integer, String> map = new HashMap<Integer, String>();
	    for (int i = 0; i < rows.size(); i++) {
		    Object[] row = (Object[])rows.get(i);
		    map.put((Integer)row[0], (String)row[1]);
	    }
	    return map;
    }

	    /**
	     * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getInterimStatements(int)
	     */
	    @Override
	    public List<InterimStatementBean> getInterimStatements(int interimId) {
			// Get the interim's Sql statements.
			List<InterimStatementBean> statements = amJdbcTemplate.query("ARCHIVE#INTERIM_STATEMENT#SELECT", this.homePlatformId, new Object[] {
				new Integer(interimId)
			}, new RowMapper() {
				// Maps the statement rows; each statement's parameter list is filled in by the
				// loop below once the whole list exists.
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				InterimStatementBean statementBean = new InterimStatementBean();
				statementBean.setLiteral(rs.getString("LITERAL"));
				statementBean.setMetaSqlStatementId(rs.getLong("META_SQL_STATEMENT_ID"));
				statementBean.setPrimarySecondaryFlag(rs.getInt("PRIMARY_SECONDARY_FLAG"));
				statementBean.setSqlStatement(rs.getString("SQL_STATEMENT"));
				statementBean.setSqlXrefMappingId(rs.getLong("SQL_XREF_MAPPING_ID"));
			    return statementBean;
		    }
	    });
			// Get each statement's parameters.
			for (InterimStatementBean statement : statements) {
				// Runs one parameter query per statement, keyed by its SQL_XREF_MAPPING_ID. The
				// COLUMN_NAME values are attached in row order, so a statement with no mapping
				// rows gets an empty list.
				List columns = amJdbcTemplate.query("ARCHIVE#INTERIM_STATEMENT_PARAMS#SELECT", this.homePlatformId, new Object[] {
					new Long(statement.getSqlXrefMappingId())
				}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString("COLUMN_NAME");
				    }
			    });
				statement.setParams(columns);
	        }
	    return statements;
    }

	@Override
	public int getProductFamilyId(int entityId) {
		// Returns the single integer the statement yields for the entity.
		return amJdbcTemplate.queryForInt("ARCHIVE#ENTITY_PRODUCT_FAMILY#SELECT", this.homePlatformId, new Object[] {
			new Integer(entityId)
		});
	}

	@Override
	public boolean hasOnlyDefaultSteps(EntityBean entityBean) {
		// Checks the steps already loaded on the bean, with no extra query.
		return hasOnlyDefaultSteps(entityBean.getEntitySteps());
	}

	@Override
	public boolean hasOnlyDefaultSteps(int entityId) {
		// Loads the entity's steps first, through getEntitySteps.
		return hasOnlyDefaultSteps(getEntitySteps(entityId));
	}

	/**
	 * Returns false at the first step that is not a default step. A step counts as default when
	 * its name is in DEFAULT_STEPS (compared case-insensitively) or when it is a RUN PROCEDURE
	 * step whose executable name contains MoveFileDAOImpl. An empty list returns true.
	 */
	private boolean hasOnlyDefaultSteps(List<EntityStepBean> entitySteps) {
		for (EntityStepBean entityStep : entitySteps) {
			// Despite its name, this holds whether the current step counts as a default step; it
			// starts false for each step.
			boolean hasOnlyDefaultSteps = false;

			for (String defaultStepName : DEFAULT_STEPS) {
				if (defaultStepName.equalsIgnoreCase(entityStep.getStepName())) {
					hasOnlyDefaultSteps = true;
					break;
				}
			}

			if (hasOnlyDefaultSteps == false) {
				if (isStepRunProcedure(entityStep)) {
					// A run-procedure step executing MoveFileDAOImpl also counts as a default step
					String executableName = entityStep.getExecutableName();
					if (executableName != null && executableName.contains("MoveFileDAOImpl")) {
						hasOnlyDefaultSteps = true;
					}
				}
				if (hasOnlyDefaultSteps == false) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Step kinds are told apart only by step name, compared case-insensitively against fixed text,
	 * and this holds for every isStep method below.
	 */
	@Override
	public boolean isStepCreateInterimTable(EntityStepBean entityStepBean) {
	    if ("CREATE INTERIM TABLE".equalsIgnoreCase(entityStepBean.getStepName()))
		return true;

		return false;
	}

	@Override
	public boolean isStepInsertInterimTable(EntityStepBean entityStepBean) {
		if ("INSERT INTO INTERIM TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStepInsertIntoTable(EntityStepBean entityStepBean) {
		if ("INSERT INTO TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStepDeleteFromApps(EntityStepBean entityStepBean) {
		if ("DELETE FROM APPS".equalsIgnoreCase(entityStepBean.getStepName())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStepRunProcedure(EntityStepBean entityStepBean) {
		// hasOnlyDefaultSteps relies on this check to let the file-move procedure count as a
		// default step.
		if ("RUN PROCEDURE".equalsIgnoreCase(entityStepBean.getStepName())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isStepUpdateAppsTable(EntityStepBean entityStepBean) {
		if ("UPDATE APPS TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
			return true;
		}
		return false;
	}

	/**
	 * Splits an entity table's stored statement into {from, where}. With a null statement both
	 * parts are empty strings. The statement's schema names are rewritten first, and
	 * tableSchemaName may change to the APPS_USERNAME value used as the FROM prefix.
	 */
	@Override
	public String[] getEntityTableFromAndWhereClause(String tableSchemaName, String tableName,
			String insertArchiveStmt, DefinitionBean definitionBean, int entityId) {
		String fromClause = "";
		String whereClause = "";

		Boolean useMetaSchema = false;
			RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
			ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
			DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", this.getHomePlatformId());
			ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", this.getHomePlatformId());
			int productFamilyId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
			// True for product family 1 whatever the attribute says; otherwise the USE_META_SCHEMA
			// attribute must be Y.
			useMetaSchema = useMetaSchema(useMetaSchemaBean, productFamilyId);


		String stmt = "";
		String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
			   boolean archiveFromHistory = false;
		   
		   String refDataRepIdStr = null;
				    // Archiving from history is assumed whenever a reference-data repository id is
				    // set: the source attribute is used under PURGE_ONLY and the destination
				    // attribute otherwise, the same rule as
				    // replaceMetaSchemaNameWithSourceSchemaName.
				    if( "PURGE_ONLY".equalsIgnoreCase( archiveDefnDAO.getProcessName( definitionBean.getId() ) ) )
						refDataRepIdStr = definitionBean.getSourceRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();
				    else
						refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();
		   
				    if (refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0) archiveFromHistory=true;

		if (insertArchiveStmt != null) {
				// With the meta schema in use and history, schema names of this entity's tables
				// are replaced with appsSchemaName, which also becomes the prefix. With the meta
				// schema but no history, the concatenated schema is fixed to tableSchemaName,
				// which stays the prefix. Without the meta schema the fix is given appsSchemaName
				// as well, and the prefix switches to it.
				if (useMetaSchema(useMetaSchemaBean, productFamilyId)) {
					if (archiveFromHistory) {
				stmt = archiveUtilsDAO.replaceSchemaName(insertArchiveStmt, getEntityTables(entityId), appsSchemaName);
											tableSchemaName = appsSchemaName;
	    }
					else {
					// fix the concatenated schema.schema to source schema
					stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(insertArchiveStmt, tableSchemaName);
					}
				}
				else {
					// fix the concatenated schema.schema to source schema
					stmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(insertArchiveStmt, tableSchemaName, appsSchemaName);
					tableSchemaName = appsSchemaName;
	}

			// indexOf is case-sensitive and takes the first occurrence, so only an upper-case
			// WHERE splits the statement.
			int whereClausePos = stmt.indexOf("WHERE");
			int leftParenPos = stmt.indexOf("(");
			// whereClausePos may be -1 in case WHERE clause does not exist.
			if (whereClausePos > 0 && ((leftParenPos == -1) || (leftParenPos > whereClausePos))
					&& !StringUtil.ltrim(StringUtil.ltrim(StringUtil.ltrim(stmt, " "), "("), " ").startsWith("A.")
					) {
				fromClause = stmt.substring(0, whereClausePos);
				whereClause = stmt.substring(whereClausePos);
				// If there is no comma in fromClause, we'll assume it's only one table and we'll add the schema name and table alias.
				if (fromClause.indexOf(",") == -1) {
					fromClause = tableSchemaName + "." + fromClause + " A";
				}
			} else {
				// No WHERE clause.
				fromClause = StringUtil.surroundWith(tableName, "\"");
				fromClause = tableSchemaName + "." + fromClause + " A";
				whereClause = " WHERE " + stmt;
			}
		}
		String[] fromWhere = new String[2];
		fromWhere[0] = fromClause;
		fromWhere[1] = whereClause;
		return fromWhere;
	}

    @Override
    @SuppressWarnings("unchecked")
    @Deprecated
	public HashMap<String, String> getUserDefinedDataTypes(int metaTableId) {
		List<String[]> rows = amJdbcTemplate.query("ARCHIVE#USER_DEFINED_TYPES#SELECT", this.homePlatformId, new Object[] {
			new Integer(metaTableId)
		}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] row = new String[2];
				row[0] = rs.getString("TYPE_NAME");
				row[1] = rs.getString("TYPE_OWNER");
			return row;
		}
		});
		HashMap<String, String> map = new HashMap<String, String>();
	for (String[] row : rows) {
			map.put(row[0], row[1]);
	}
	return map;
    }

    @Override
    @SuppressWarnings("unchecked")
	public EntityTableBean getEntityTableDetails(int entityTableId) {
		// Single-row lookup by entity table id. Unlike getEntityTables, the entity id is taken
		// from the row, and the select-count, insert and delete statements are all filled in.
		EntityTableBean entityTableBean = (EntityTableBean)amJdbcTemplate.queryForObject(
			"ARCHIVE#ENTITY_TABLE_FOR_ENTITY_TABLE_ID#SELECT"
			, this.homePlatformId, new Object[] {
				new Integer(entityTableId)
			}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				EntityTableBean entityTableBean = new EntityTableBean();
				entityTableBean.setEntityId(rs.getInt("ENTITY_ID"));
				entityTableBean.setId(rs.getInt("ENTITY_TABLE_ID"));
				entityTableBean.setName(rs.getString("META_TABLE_NAME"));
				entityTableBean.setDesc(rs.getString("META_TABLE_DESC"));
				entityTableBean.setSchema(rs.getString("META_SCHEMA_NAME"));
				entityTableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				String selectSourceStmt = rs.getString("SELECT_COUNT_STMT");
				entityTableBean.setSelectSourceStmt(selectSourceStmt);
				String insertStmt = rs.getString("INSERT_ARCHIVE_STMT");
				entityTableBean.setInsertStmt(insertStmt);
				String deleteSourceStmt = rs.getString("DELETE_APPS_STMT");
				entityTableBean.setDeleteSourceStmt(deleteSourceStmt);
				entityTableBean.setInsertOrder(rs.getInt("INSERT_ORDER"));
				entityTableBean.setDeleteOrder(rs.getInt("DELETE_ORDER"));
				return entityTableBean;
		}
		});
		return entityTableBean;
    }

    @Override
    @SuppressWarnings("unchecked")
	public EntityRefTableBean getEntityRefTableDetails(int metaTableId , int entityId) {
		// Looks up the reference table entry for one meta table within one entity, including its
		// where clause and schema.
		EntityRefTableBean entityRefTableBean = (EntityRefTableBean)amJdbcTemplate.queryForObject(
			"ARCHIVE#GET_ENTITY_REF_TABLE_DETAILS#SELECT"
			, this.homePlatformId, new Object[] {
				new Integer(metaTableId),
				new Integer(entityId)
			}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				EntityRefTableBean entityRefTableBean = new EntityRefTableBean();
				entityRefTableBean.setEntityId(rs.getInt("ENTITY_ID"));
				entityRefTableBean.setEntityRefTableId(rs.getInt("ENTITY_REF_ID"));
				entityRefTableBean.setWhereClause(rs.getString("WHERE_CLAUSE"));
				entityRefTableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				entityRefTableBean.setSchemaName(rs.getString("META_SCHEMA_NAME"));
				entityRefTableBean.setMetaTableName(rs.getString("META_TABLE_NAME"));
				return entityRefTableBean;
		}
		});
		return entityRefTableBean;
    }

    /**
     * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getEntityTables(int)
     */
	@Override
	public List<EntityTableBean> getEntityTables(int entityId) {
		// The entity id is copied into a final local so the anonymous mapper can stamp it on every
		// bean instead of reading it from the row.
		final int lEntityId = entityId;
		List<EntityTableBean> entityTables = amJdbcTemplate.query("ARCHIVE#ENTITY_TABLES#SELECT", this.homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	            EntityTableBean entityTableBean = new EntityTableBean();
				entityTableBean.setId(rs.getInt("ENTITY_TABLE_ID"));
	            entityTableBean.setName(rs.getString("META_TABLE_NAME"));
	            entityTableBean.setDesc(rs.getString("META_TABLE_DESC"));
	            entityTableBean.setSchema(rs.getString("META_SCHEMA_NAME"));
				entityTableBean.setSelectSourceStmt(rs.getString("SELECT_COUNT_STMT"));
	            entityTableBean.setInsertStmt(rs.getString("INSERT_ARCHIVE_STMT"));
	            entityTableBean.setDeleteSourceStmt(rs.getString("DELETE_APPS_STMT"));
	            entityTableBean.setEntityId(lEntityId);
				entityTableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				entityTableBean.setInsertOrder(rs.getInt("INSERT_ORDER"));
				entityTableBean.setDeleteOrder(rs.getInt("DELETE_ORDER"));
				return entityTableBean;
			}
		});
		return entityTables;
	}
    
    /**
     * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getRefTables(int)
     */
	@Override
	public List<EntityTableBean> getRefTables(int entityId) {
		// Reference tables reuse EntityTableBean: ENTITY_REF_ID goes into id, and the select,
		// insert and delete statements and the order fields stay unset.
		final int lEntityId = entityId;
		List<EntityTableBean> entityTables = amJdbcTemplate.query("ARCHIVE#GET_ENTITY_REF_TABLES_STMT#SELECT", this.homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	            EntityTableBean entityTableBean = new EntityTableBean();
	            entityTableBean.setName(rs.getString("META_TABLE_NAME"));
	            entityTableBean.setDesc(rs.getString("META_TABLE_DESC"));
	            entityTableBean.setSchema(rs.getString("META_SCHEMA_NAME"));
	            entityTableBean.setEntityId(lEntityId);
				entityTableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				entityTableBean.setId(rs.getInt("ENTITY_REF_ID"));
				return entityTableBean;
			}
		});
		return entityTables;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getEntitySteps(int)
	 */
	@Override
	public List<EntityStepBean> getEntitySteps(int entityId) {
		// STEP_TYPE is compared case-sensitively: GC, CTS and DFS each set one part-of flag, and
		// any other value leaves all three false. ALLOW_DDL must be exactly Y.
		final int entityIdHolder = entityId;
		List<EntityStepBean> entitySteps = amJdbcTemplate.query("ARCHIVE#ENTITY_STEPS#SELECT", this.homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityStepBean entityStepBean = new EntityStepBean();
						entityStepBean.setId(rs.getInt("ENTITY_STEP_ID"));
						entityStepBean.setStepName(rs.getString("STEP_NAME"));
						entityStepBean.setInterimId(rs.getInt("INTERIM_ID"));
						entityStepBean.setEntityTableId(rs.getInt("ENTITY_TABLE_ID"));
						entityStepBean.setBusinessRuleOrder(rs.getInt("BUSINESS_RULE_ORDER"));
						entityStepBean.setExecutableName(rs.getString("EXECUTABLE_NAME"));
						entityStepBean.setPartOfGenerateCandidatesStep("GC".equals(rs.getString("STEP_TYPE")));
						entityStepBean.setPartOfCopyToStagingStep("CTS".equals(rs.getString("STEP_TYPE")));
						entityStepBean.setPartOfDeleteFromSourceStep("DFS".equals(rs.getString("STEP_TYPE")));
						entityStepBean.setAllowDDL("Y".equals(rs.getString("ALLOW_DDL")));
						entityStepBean.setEntityId(entityIdHolder);
						return entityStepBean;
					}
				});

		return entitySteps;
	}

	/**
	 * Uses the schema of the first entity table returned for the entity, takes the named table to
	 * be in that schema, and resolves its meta table id. An entity with no tables makes get(0)
	 * throw IndexOutOfBoundsException.
	 */
	public List<String> getPrimaryKeycolumnsOfEntityTable(int entityId, String metaTableName, int pfvId)
    {
    	List<EntityTableBean> entityTables = this.getEntityTables(entityId);
    	String metaSchemaName = entityTables.get(0).getSchema();
    	int metaTableId = this.getMetaTableId(metaSchemaName, metaTableName, pfvId);
    	return this.getPrimaryKeyColumns(metaTableId);
    }
    
	@Override
	public List<String> getPrimaryKeyColumns(int jobId, String metaTableName, int pfvId) {
		// The entity comes from the job's ENTITY_ID step parameter, so a job without one looks up
		// tables of entity 0.
		int entityId = this.getEntityIdForArchiveJob(jobId);
		return this.getPrimaryKeycolumnsOfEntityTable(entityId, metaTableName, pfvId);
	}

	@Override
	public List<String> getPrimaryKeyColumns(int metaTableId) {
		// Returns META_COLUMN_NAME values in the statement's row order; a table without a primary
		// key gives an empty list.
		List<String> rows = amJdbcTemplate.query("ARCHIVE#PRIMARY_KEY_FOR_TABLE#SELECT", this.homePlatformId, new Object[] {
			    new Integer(metaTableId)
		    }, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString("META_COLUMN_NAME");
			    }
	    });

	    return rows;
	}

	@Override
	public List<EntityStepApiParamBean> getEntityStepApiParams(int entityStepId) {
		// Maps each API parameter row of the step, keeping PARAM_ORDER as a field; ordering the
		// list is left to the statement.
		List<EntityStepApiParamBean> entityStepApiParams = amJdbcTemplate.query("ARCHIVE#PARAMS_FOR_API#SELECT", this.homePlatformId, new Object[] {
			new Integer(entityStepId)
		}, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				EntityStepApiParamBean apiParamBean = new EntityStepApiParamBean();
				apiParamBean.setEntityStepApiId(rs.getInt("ENTITY_STEP_API_ID"));
				apiParamBean.setInterimColumnName(rs.getString("INTERIM_COLUMN_NAME"));
				apiParamBean.setParamDataType(rs.getString("PARAM_DATA_TYPE"));
				apiParamBean.setParamType(rs.getString("PARAM_TYPE"));
				apiParamBean.setParamOrder(rs.getInt("PARAM_ORDER"));
				apiParamBean.setParamDefaultValue(rs.getString("PARAM_DEFAULT_VALUE"));
				apiParamBean.setParamName(rs.getString("PARAM_NAME"));
				apiParamBean.setParamDesc(rs.getString("PARAM_DESC"));
				return apiParamBean;
		}
		});

		return entityStepApiParams;
	}

	/**
	 * Returns the first REF_COLUMN_ID for the column, version and table, or -999999999 when no row
	 * comes back or any exception is thrown, because both catch blocks swallow the error.
	 * getRefColumnsDisplayQuery proceeds only when the id is above 0;
	 * getNestedRefColumnsDisplayQuery proceeds for anything above that sentinel.
	 */
	@Override
	public int getRefColId(String columnName,
			int productFamilyVersionId , String MetaTableName ) {
		int refId = -999999999;
		try
		{
			List<Integer> rows = amJdbcTemplate.query("ARCHIVE#REF_ID#SELECT", this.homePlatformId,
				new Object[] {
					columnName
					, Integer.valueOf(productFamilyVersionId)
					, MetaTableName
				}
				, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getInt("REF_COLUMN_ID");
					}
			});
			if (rows.size()>0)
				refId = rows.get(0);
		} catch (EmptyResultDataAccessException ex) {

		} catch (Exception e) {

		}

		return refId;
	}

    @SuppressWarnings("unchecked")
	private ReferenceColumnBean getReferenceColumnBean(String columnName,
			int productFamilyVersionId , String MetaTableName ){
		ReferenceColumnBean refColBean = new ReferenceColumnBean();
		try
		{
			refColBean =(ReferenceColumnBean) amJdbcTemplate.queryForObject("ARCHIVE#REF_COL_BEAN#SELECT", this.homePlatformId,
					new Object[] {
						columnName
						, Integer.valueOf(productFamilyVersionId)
						, MetaTableName
					}
					, new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							ReferenceColumnBean refColBeanObj = new ReferenceColumnBean();
							refColBeanObj.setRefID(rs.getInt("REF_COLUMN_ID"));
							refColBeanObj.setParentTableAlias(rs.getString("PARENT_TABLE_ALIAS"));
							refColBeanObj.setRefTableAlias(rs.getString("REF_TABLE_ALIAS"));
							refColBeanObj.setWhereClause(rs.getString("WHERE_CLAUSE"));
							return refColBeanObj;
					}
					});
		} catch (EmptyResultDataAccessException ex) {

		}

		return refColBean;
	}

	/**
	 * Reads the stored FROM text for the reference column and turns each comma-separated TABLE
	 * ALIAS entry into schema.TABLE ALIAS. A plus sign in the alias cuts it at the first plus.
	 * Entries are keyed by alias, so a repeated alias keeps the last table, and the output follows
	 * HashMap order. Example: T1 P,T2 S+ gives P for T1 and S for T2.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getFromClause(ReferenceColumnBean refColBean, int productFamilyVersionId, int jobId) throws Exception {
		String fromClauseFromDB = (String)amJdbcTemplate.queryForObject("ARCHIVE#FROM_CLAUSE#SELECT", this.homePlatformId,
				new Object[] {
					Integer.valueOf(refColBean.getRefID())
				},new String().getClass());


		     String key = null ;
		     String value = null;
			 String tableName = null;
		     String metaSchema = null;
		     List<String> fromClauseListFromDB = new ArrayList<String>() ;
		     HashMap<String, String> tableAndAliasMap = new HashMap<String, String>() ;

		     String [] resultStr1 = fromClauseFromDB.split(",");
		    for(int i = 0; i < resultStr1.length ; i++)
		    {
		        String testStr2 = resultStr1[i] ;

		        // Splits on single whitespace characters; the first part is the table and the
		        // second the alias.
		        String[] resultStr2 = testStr2.split("\\s");
		            value = resultStr2[0];
		            key = resultStr2[1];
		            if(key.indexOf('+') != -1)
		            {
		            	String [] keyStringArray = key.split("\\+");
		            	tableAndAliasMap.put(keyStringArray[0], value);
		            }
		            else
		            {
		            	tableAndAliasMap.put(key, value);
		            }


		    }

			 Set keySet = tableAndAliasMap.keySet() ;
			 Iterator ite = keySet.iterator();
			 while(ite.hasNext())
			 {
				 String iteKey = (String)ite.next();
				 tableName = tableAndAliasMap.get(iteKey);
				 // The schema is the job's source repository APPS_USERNAME; for product family 1
				 // it is replaced by the table's meta schema for this version. These lookups run
				 // again for every alias.
				 int sourceRepId = this.getSourceRepId(jobId);
				 DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
				 RepositoryAttributeBean repAttrBean = repDAO.getRepositoryAttributeValue("APPS_USERNAME", sourceRepId );
				 metaSchema = repAttrBean.getAttributeValue();
				 int productFamilyId = repDAO.getProductFamilyId(sourceRepId);
				 log.debug("Metaschema is " + metaSchema);
				 log.debug("productFamilyId is " + productFamilyId);
				 if(productFamilyId == 1)
				 {
						 metaSchema = this.getMetaSchemaName(tableName, productFamilyVersionId);
				 }



				 fromClauseListFromDB.add(metaSchema+ "."+tableName+" "+iteKey);
				 tableAndAliasMap.put(iteKey, metaSchema + "."+ tableName);
				 log.debug("tableName: " + tableName +" metaSchema: " + metaSchema);

			 }


		    return fromClauseListFromDB ;
	}

	@SuppressWarnings("unchecked")
	private StringBuffer removeDuplicatesForFromClause(String fromClause, List lstWithGivenTableName)
	{
		Map<String, String> fromClauseMap = new HashMap<String, String>();
		List<String> lstWithOutRefTableName = new ArrayList<String>();
		StringBuffer strBuff = new StringBuffer();
		System.err.println(fromClause);
		String[] resultStrArry = fromClause.split(",");
		for (int i = 0 ; i < resultStrArry.length; i++)
		{
			String nstedStr = resultStrArry[i];
			String [] nstdStrResArry = nstedStr.split(" ");
			if(nstdStrResArry.length > 1)
			{
				String tableName = nstdStrResArry[0];
				String aliasName = nstdStrResArry[1];
				fromClauseMap.put(aliasName, tableName);
			}
   	 }

		if(fromClauseMap.size() > 0) {
			Set keySet = fromClauseMap.keySet() ;
			int count = 1;
			String tableForAliasStr = null;

			// Only the last element of the list survives this loop, so that is the table name
			// aliases are compared with.
			Iterator lstWithGivenTableNameIte = lstWithGivenTableName.iterator();

			while(lstWithGivenTableNameIte.hasNext())
			{
				tableForAliasStr = (String)lstWithGivenTableNameIte.next();
			}

			for (Iterator setIte = keySet.iterator(); setIte.hasNext();)
			{
				String key = (String)setIte.next();
				if(count < keySet.size())
				{
					if(fromClauseMap.get(key).equalsIgnoreCase(tableForAliasStr))
					{
						lstWithGivenTableName.add(key);
					}


					// Every entry except the last ends with a space and a comma, giving for
					// example S.T1 A ,S.T2 B.
					String strFromClause = fromClauseMap.get(key)+" "+key +" "+",";
					strBuff.append(strFromClause);
					count++;
				}

				else
				{
					String strFromClause = fromClauseMap.get(key)+" "+key;
					strBuff.append(strFromClause);
				}
	      	}
		}
		return strBuff;
	}

	@SuppressWarnings("unchecked")
	private List getForiegnClause(ReferenceColumnBean refColBean)
	{
		if(refColBean.getParentTableAlias() == null || refColBean.getRefTableAlias() == null)
		{
			List foriegnClauseList = amJdbcTemplate.queryForList("ARCHIVE#FORIEGNKEY_CLAUSE#SELECT", this.homePlatformId, new Object[] {
				Integer.valueOf(refColBean.getRefID())
			},new String().getClass());
			return foriegnClauseList;
		}
		else
		{
			List foriegnClauseList = new ArrayList();
            List foriegnClauseListTemp = null;
            int refColumnId = refColBean.getRefID() ;
			String sql = amJdbcTemplate.getStatement("ARCHIVE#FORIEGNKEY_CLAUSE_2#SELECT", this.homePlatformId);
			foriegnClauseListTemp = amJdbcTemplate.query("ARCHIVE#FORIEGNKEY_CLAUSE_2#SELECT", this.homePlatformId, new Object[] { Integer.valueOf(refColBean.getRefID()) }, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Packs WHERE_CLAUSE, LEFT_COLUMN_ID, RIGHT_COLUMN_ID, LEFT_META_CONS_COL_ID and
				// RIGHT_META_CONS_COL_ID into one colon-separated string; a JDBC null becomes the
				// text null through concatenation, which is why the checks below compare with the
				// word null.
				String whereClause = rs.getString("WHERE_CLAUSE")+":"+rs.getString("LEFT_COLUMN_ID") + ":"+rs.getString("RIGHT_COLUMN_ID") + ":"+rs.getString("LEFT_META_CONS_COL_ID") +":"+rs.getString("RIGHT_META_CONS_COL_ID");
				return whereClause;
				}
			});
            if (foriegnClauseListTemp.size() == 0)
				throw new DataRetrievalFailureException("There are no rows to return for column ID " +refColumnId+" for the query: " + sql);

            Iterator ite = foriegnClauseListTemp.iterator();

			while(ite.hasNext())
			{
				StringBuffer fariegnClause = new StringBuffer();
			 	boolean isFirstPartofClause = false ;
			 	String fariegnClauseTemp = null;
		    	String elemnt = (String)ite.next();
			   	 String[] elemntArray   = null;
			   	String dataTypes = null;
		    	 boolean appendTo_char_To_LHS = false;
		    	 boolean appendTo_char_To_RHS = false;

		    	if(elemnt != null)
		    	{
		    		elemntArray = elemnt.split(":");
		    		// Data types are looked up only when both column ids are present; they come
		    		// back as LHS_RHS.
		    		if((!("null".equalsIgnoreCase(elemntArray[1]))) && (!("null".equalsIgnoreCase(elemntArray[2]))) && elemntArray[2] != null && elemntArray[1]!= null)
		    		{
		    		 dataTypes = getDataTypeForColumnIds(elemntArray[1], elemntArray[2]);
		    		}
                    if(dataTypes != null)
                    {
                    	String [] typesArray = dataTypes.split("_");
                    	// When the two types differ, each side that is not VARCHAR2, VARCHAR or
                    	// CHAR is wrapped in CAST(... AS VARCHAR(50)) so both sides compare as
                    	// text. Example: NUMBER_VARCHAR2 casts only the left side, giving
                    	// CAST(P.ID AS VARCHAR(50)) = S.PARTY_ID.
                    	if(!(typesArray[0].equalsIgnoreCase(typesArray[1])))
                    	{
                    		if(!(typesArray[0].equalsIgnoreCase("VARCHAR2") || typesArray[0].equalsIgnoreCase("VARCHAR") || typesArray[0].equalsIgnoreCase("CHAR")))
                    		{
                    			appendTo_char_To_LHS = true;
                    		}
                    		if(!(typesArray[1].equalsIgnoreCase("VARCHAR2") || typesArray[1].equalsIgnoreCase("VARCHAR") || typesArray[1].equalsIgnoreCase("CHAR")))
                    		{
                    			appendTo_char_To_RHS = true;
                    		}
                    	}

		    		 // A plus sign marks an outer-join side: in that token the plus is removed and
		    		 // (+) is appended. Example: P.ID = S+.PARTY_ID split on = gives a right side
		    		 // of S.PARTY_ID(+).
		    		 if(elemntArray[0].indexOf('+') != -1)
		    		 {
			                StringTokenizer strToken = new StringTokenizer(elemntArray[0], "=");
			                while(strToken.hasMoreTokens())
			                {
			                String token = strToken.nextToken();
			                 if(token.indexOf('+') != -1)
			                 {
			                	 String part2OfFariegnClause = token.substring(token.indexOf('+') + 1);
			                	 String part1OfFariegnClause = token.substring(0, token.indexOf('+'));
			                	 fariegnClauseTemp = part1OfFariegnClause + part2OfFariegnClause;
			                	 fariegnClauseTemp = fariegnClauseTemp + "(+)";
			                 }
			                 else
			                 {
			                	 fariegnClauseTemp = token;

			                 }


			                 // The first token is the left side and later tokens the right side,
			                 // so each extra equals sign in the text adds another = part with the
			                 // right-side cast rule.
			                 if(!isFirstPartofClause)
			                 {
			                	if(appendTo_char_To_LHS)
			                		 fariegnClause.append("CAST(");

			                	fariegnClause.append(fariegnClauseTemp);

			                	 if(appendTo_char_To_LHS)
			                     fariegnClause.append(" AS VARCHAR(50))");



			                	 isFirstPartofClause = true ;

			                 }
			                 else
			                 {
			                	fariegnClause.append(" = ");

			                	if(appendTo_char_To_RHS)
			                		 fariegnClause.append("CAST(");

			                	 fariegnClause.append(fariegnClauseTemp);

			                	 if(appendTo_char_To_RHS)
			                	 fariegnClause.append(" AS VARCHAR(50))");
			                 }
				    		}
			                foriegnClauseList.add(fariegnClause.toString());
		    		 }

		    		 else
		    		 {
		    			 StringTokenizer strToken = new StringTokenizer(elemntArray[0], "=");
			                while(strToken.hasMoreTokens())
			                {
			                String token = strToken.nextToken();
			                 if(!isFirstPartofClause)
			                 {

			                	 if (appendTo_char_To_LHS)
			                		 fariegnClause.append("CAST(");
				                	fariegnClause.append(token);

				                	if(appendTo_char_To_LHS)
				                	fariegnClause.append(" AS VARCHAR(50))");
				                	isFirstPartofClause = true;
			                 }

			                 else
			                 {
			                	fariegnClause.append(" = ");
			                	if(appendTo_char_To_RHS)
			                		 fariegnClause.append("CAST(");

			                	 fariegnClause.append(token);

			                	 if(appendTo_char_To_RHS)
			                		 fariegnClause.append(" AS VARCHAR(50))");
			                 }


			                }
			                foriegnClauseList.add(fariegnClause.toString());
		    		 }
                    }
                    else
                    {
                    	// With no data types, the row is treated as a constant comparison only
                    	// when the left column id is missing. The right operand of the stored
                    	// clause is compared with the quoted constant looked up by
                    	// LEFT_META_CONS_COL_ID. In every other case an empty string is added to
                    	// the list.
                    	if("null".equalsIgnoreCase(elemntArray[1]) || elemntArray[1] == null)
                    	{
                    		// constant value in the constraint
                    		String constantValue = getValueForConstantInConstraint(elemntArray[3]);
		        			String[] strArray = elemntArray[0].split(" = ");
		        			fariegnClause.append(strArray[1].toString());
		        			fariegnClause.append(" = ");
		        			fariegnClause.append("'");
		        			fariegnClause.append(constantValue);
		        			fariegnClause.append("'");
                    	}
                    	foriegnClauseList.add(fariegnClause.toString());
                    }

		    	}
		    }
		return foriegnClauseList ;
		}

	}

	/**
	 * Returns LHS_TYPE_RHS_TYPE for the two column ids, or null when no row comes back.
	 */
	private String getDataTypeForColumnIds(String leftColumnId, String rightColumnId)
	{
		String dataTypes = null ;
		try{
		dataTypes = (String) amJdbcTemplate.queryForObject("ARCHIVE#GET_DATATYPES_FOR_COLUMN_ID#SELECT", this.homePlatformId,
				new Object[] {
			    leftColumnId,
			    rightColumnId
			    },
			    new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					String LHSType = rs.getString("LHS_TYPE");
					String RHSType = rs.getString("RHS_TYPE");
					return LHSType+"_"+RHSType;
				}
			});
		}
		catch (EmptyResultDataAccessException erde)
		{

		}
		return dataTypes;
	}



	@SuppressWarnings("unchecked")
	private List getWhereClause(int refColId)
	{
		List whereClauseList = amJdbcTemplate.queryForList("ARCHIVE#WHERE_CLAUSE#SELECT", this.homePlatformId, new Object [] {
			Integer.valueOf(refColId)
		}, new String().getClass()) ;

		return whereClauseList ;
	}


	@SuppressWarnings("unchecked")
	private List getSelectClause(ReferenceColumnBean refColBean)
	{
		if(refColBean.getParentTableAlias() == null || refColBean.getRefTableAlias() == null)
		{
			List selectClauseList = amJdbcTemplate.queryForList("ARCHIVE#SELECT_CLAUSE#SELECT", this.homePlatformId, new Object[] {
				Integer.valueOf(refColBean.getRefID())
			},new String().getClass());
			return selectClauseList;
		}
		else
		{
			List selectClauseList = amJdbcTemplate.queryForList("ARCHIVE#SELECT_CLAUSE_2#SELECT", this.homePlatformId,
					new Object [] {
				Integer.valueOf(refColBean.getRefID())
			}, new String().getClass());
		if(selectClauseList != null || selectClauseList.size() > 0 )
		{
				Iterator ite = selectClauseList.iterator();
				List selectList = new ArrayList();
				while(ite.hasNext())
				{
					String element = (String)ite.next();
                    String columnToken =  "";
					StringTokenizer sToken = new StringTokenizer(element, "+");
					while(sToken.hasMoreTokens())
	                {
	                String aliasToken = sToken.nextToken() ;
	                if(sToken.hasMoreTokens())
	                 columnToken = sToken.nextToken();
	                selectList.add(aliasToken+columnToken);
	                }


				}
				return selectList;
			}
			return selectClauseList;
		}
	}



	@SuppressWarnings("unchecked")
	private List getSubDeReferenceColumns(int refColId)
	{
		List subDeReffrenceClauseList = null ;
		try{
		 subDeReffrenceClauseList = amJdbcTemplate.queryForList("ARCHIVE#SUB_DEREFERENCE_COLUMNS_CLAUSE#SELECT",
				 this.homePlatformId, new Object [] {
					Integer.valueOf(refColId)
		}, new String().getClass());
		}
		catch (EmptyResultDataAccessException ex) {

		}

		return subDeReffrenceClauseList;
	}


	/**
	 * Appends this reference column's pieces to the shared buffers: [0] holds FROM entries joined
	 * by commas, [1] join conditions and [2] filters joined by AND, [3] select items joined by
	 * commas. The buffers change in place and the same array is returned, so nested calls add to
	 * the caller's query.
	 */
	private StringBuffer[] buildRefDisplayColumnsQueryBlocks(String columnName,
			int productFamilyVersionId, String MetaTableName , StringBuffer [] buffrArray , int jobId) throws Exception
	{
		ReferenceColumnBean refColBean = getReferenceColumnBean(columnName,
				productFamilyVersionId, MetaTableName);
		List<String> fromClauseList = getFromClause(refColBean,
				productFamilyVersionId , jobId);
		List<String> foriegnClauseList = getForiegnClause(refColBean);
		List<String> whereClauseList = getWhereClause(refColBean.getRefID());
		List<String> selectClause = getSelectClause(refColBean);

		boolean firstTime = true;
		for(String strObj:fromClauseList)
		{
				if (strObj != null) {
					if (firstTime) {
					firstTime = false;
					if (buffrArray[0].length() > 0) {
						// Only the first comma-separated token already in the buffer is compared
						// before appending, so an entry equal to that first token is skipped while
						// a repeat of any later entry is appended again;
						// removeDuplicatesForFromClause collapses those by alias afterwards.
						StringTokenizer tokens = new StringTokenizer (buffrArray[0].toString() , ",");
						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken ();
							if (!token.equalsIgnoreCase(strObj)) {
								buffrArray[0].append(",");
								buffrArray[0].append(strObj);
							}
							break ;
						}
					} else {
						buffrArray[0].append(strObj);
					}
					} else {
					if (buffrArray[0].length() > 0 ) {
						StringTokenizer tokens = new StringTokenizer (buffrArray[0].toString() , ",");
						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken ();
							if (!token.equalsIgnoreCase(strObj)) {
								buffrArray[0].append(",");
								buffrArray[0].append(strObj);
							}
							break ;
						}
					} else {
						buffrArray[0].append(strObj);
					}
					}
				}
		}
		firstTime = true;
		for(String strObj:foriegnClauseList)
		{
			if (strObj != null) {
				if (firstTime) {
					firstTime = false;
					// The first join condition is joined to earlier content with AND only when the
					// buffer already has text, so the buffer never starts with AND.
					if (buffrArray[1].length() > 0) {
						buffrArray[1].append(" AND ");
					}
					buffrArray[1].append(strObj);
				} else {
						buffrArray[1].append(" AND ");
						buffrArray[1].append(strObj);
				}
			}
		}
		firstTime = true;
		for(String strObj:selectClause)
		{
			if (strObj != null) {
					if (firstTime) {
					firstTime = false;
					if (buffrArray[3].length() > 0) {
						StringTokenizer tokens = new StringTokenizer (buffrArray[3].toString() , ",");
						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken ();
							if (!token.equalsIgnoreCase(strObj) && strObj != null) {
								buffrArray[3].append(",");
								buffrArray[3].append(strObj);
							}
							break ;
						}
					} else {
						if (strObj != null)
							buffrArray[3].append(strObj);
					}
				} else {
					// After the first item, every non-null select item is appended whenever the
					// buffer is non-empty, even one already present.
					if (buffrArray[3].length() > 0) {
						StringTokenizer tokens = new StringTokenizer (buffrArray[3].toString() , ",");
						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken ();
							if (!token.equalsIgnoreCase(strObj)) {
							}
							if (strObj != null) {
								buffrArray[3].append(",");
								buffrArray[3].append(strObj);
							}
							break ;
						}
					} else {
						if (strObj != null)
							buffrArray[3].append(strObj);
					}
				}
			}
		}
		firstTime = true;
		for(String strObj:whereClauseList)
		{
			if (strObj != null) {
				if (firstTime) {
					firstTime = false;
					// Filters follow the same joining rule as the join conditions, so buffer [2]
					// never begins with AND.
					if (buffrArray[2].length() > 0) {
						buffrArray[2].append(" AND ");
					}
					buffrArray[2].append(strObj);
				} else {
					buffrArray[2].append(" AND ");
					buffrArray[2].append(strObj);

				}
			}
		}
		return buffrArray;
	}


	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getRefColumnsDisplayQuery(java.lang.String, int, java.lang.String, java.lang.String, int, java.lang.String)
	 */
	@Override
	public String getRefColumnsDisplayQuery(String columnName,
			int productFamilyVersionId, String metaTableName,
			String columnValue, int jobId, String refSchemaName) throws Exception {
		// Builds SELECT DISTINCT select FROM deduplicated-from WHERE joins AND filters AND
		// alias.column = 'value' for one reference column, following nested reference columns
		// recursively. When the reference id is not positive nothing is built and the empty string
		// is returned.
		StringBuffer fromClauseBuffer  = new StringBuffer();
		StringBuffer foriegnClauseBuffer = new StringBuffer();
		StringBuffer whereClauseBuffer = new StringBuffer();
		StringBuffer selectClauseBuffer = new StringBuffer();
		String returnningQuery = new String ();
		StringBuffer returnningQueryBuffr = new StringBuffer();
		StringBuffer[] intialBuffArray = {fromClauseBuffer,foriegnClauseBuffer,whereClauseBuffer,selectClauseBuffer};
		StringBuffer[] bufferArrayWithColumns = null;
		List lstForAlias = new ArrayList();
		String strAlias = null;
		// The first list element is the table whose aliases removeDuplicatesForFromClause compares
		// against and collects.
		lstForAlias.add(metaTableName);
		
		int refColumnId = getRefColId(columnName, productFamilyVersionId,
				metaTableName) ;
		if (refColumnId > 0) {
			bufferArrayWithColumns = buildRefDisplayColumnsQueryBlocks(columnName,
					productFamilyVersionId, metaTableName,intialBuffArray , jobId);
			List<String> deRefferenceColList = getSubDeReferenceColumns(refColumnId);
			if(deRefferenceColList.size() > 0)
			{
				for(String obj : deRefferenceColList)
				{
					// Splits at the last dot, so SCH.TBL.COL gives table SCH.TBL and column COL.
					String metaTableNamenstd =obj.substring( 0 , obj.lastIndexOf("."));
					String metaColName = obj.substring(obj.lastIndexOf(".") + 1);
					getNestedRefColumnsDisplayQuery(metaTableNamenstd, metaColName,
							 bufferArrayWithColumns , productFamilyVersionId, jobId);
				}
			}
		}
		
		if (bufferArrayWithColumns != null) {
		returnningQueryBuffr.append("SELECT DISTINCT ");
		returnningQueryBuffr.append(bufferArrayWithColumns[3]);
				returnningQueryBuffr.append(" FROM  ");
				returnningQueryBuffr.append(removeDuplicatesForFromClause(bufferArrayWithColumns[0].toString(),  lstForAlias));
		returnningQueryBuffr.append(" WHERE ");
		if( bufferArrayWithColumns[1].length() > 0) {
			returnningQueryBuffr.append(bufferArrayWithColumns[1]);
		}
		if( bufferArrayWithColumns[1].length() > 0 &&  bufferArrayWithColumns[2].length() > 0) {
			returnningQueryBuffr.append(" AND ");
			returnningQueryBuffr.append(bufferArrayWithColumns[2]);
		} else if ( bufferArrayWithColumns[2].length() > 0) {
			returnningQueryBuffr.append(bufferArrayWithColumns[2]);
		}
		// A trailing AND is added only when a join or filter was written, so with both empty the
		// text reads WHERE alias.column = ....
		if (bufferArrayWithColumns[1].length() > 0 || bufferArrayWithColumns[2].length() > 0) {
			returnningQueryBuffr.append(" AND ");
		}

				//To get the Alias name from from clause for the driving table
				String strFromClause = bufferArrayWithColumns[0].toString();
				// Takes the alias of the FROM entry whose table part after the schema dot matches
				// metaTableName, ignoring case. The last match wins; with no match the alias stays
				// null and null. is written.
				String[] strSplitedFromClause = strFromClause.split(",");
				for(int i = 0; i < strSplitedFromClause.length; i++)
				{
					String strTablendAliasName = strSplitedFromClause[i];
					String[] strSplitedOnSpace = strTablendAliasName.split("\\s");
					String[] strSplitedOnDot = strSplitedOnSpace[0].split("\\.");
					if(metaTableName.equalsIgnoreCase(strSplitedOnDot[1]))
					{
						strAlias = strSplitedOnSpace[1];
					}
				}

				returnningQueryBuffr.append(strAlias);
		returnningQueryBuffr.append(".");
		returnningQueryBuffr.append(columnName);
		returnningQueryBuffr.append(" = ");
        // Quotes inside the value are doubled, so it's becomes 'it''s'. A null value is written as
        // the bare word null, so the condition compares with NULL.
        if (columnValue != null) {
            returnningQueryBuffr.append("'");
            // escape quotes so the value stays a single SQL literal
            returnningQueryBuffr.append(columnValue.replace("'", "''"));
            returnningQueryBuffr.append("'");
        } else {
            returnningQueryBuffr.append(columnValue);
        }
		returnningQuery = returnningQueryBuffr.toString();
		System.out.println("" +returnningQuery);
		}
		return returnningQuery;
	}

	/**
	 * Recurses through sub-reference columns, with every level appending into the same buffers.
	 * The guard only rules out getRefColId's not-found value, so ids of 0 or below still get query
	 * blocks here.
	 */
	public void getNestedRefColumnsDisplayQuery(String metaTableName,
			String metaColName, StringBuffer[] buffArray,
			int productFamilyVersionId, int jobId) throws Exception {
		StringBuffer[] nestedColumnsqueryBlocksArray = null;
		int refColumnIdForNested = getRefColId(metaColName,
				productFamilyVersionId, metaTableName );
		if ( refColumnIdForNested > -999999999 ) {

			nestedColumnsqueryBlocksArray = buildRefDisplayColumnsQueryBlocks (metaColName,
					productFamilyVersionId, metaTableName, buffArray , jobId);
			List<String> nestedRefferenceColList = getSubDeReferenceColumns(refColumnIdForNested);

			 // Check for sub ReferenceTableNames and column name
			if( nestedRefferenceColList.size() > 0 ) {
				for(String obj : nestedRefferenceColList) {
					String tableName = obj.substring( 0 , obj.lastIndexOf("."));
					String colName = obj.substring(obj.lastIndexOf(".") + 1);
					getNestedRefColumnsDisplayQuery( tableName,
							colName, nestedColumnsqueryBlocksArray , productFamilyVersionId, jobId);
				}
			}
		}
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getAllTablesForProductFamilyVersion(int)
	 */
	@Override
	public List<String> getAllTablesForProductFamilyVersion(int pfvId) {
		// Returns the table names for the version, one string per row.
		List<String> tableNames = amJdbcTemplate.queryForList(
				"ARCHIVE#ALL_TABLES_FOR_PFV_ID#SELECT"
				, this.homePlatformId, new Object[] {
					new Integer(pfvId)
				}, String.class);
		return tableNames;
	}


	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getAllEntities(int)
	 */
	@Override
	public List<EntityBean> getAllEntities(int pfvId) {
		// Maps only id, name and description; steps are not loaded, unlike getEntityDetails.
		Object[] args = { new Integer(pfvId) };
		List<EntityBean> entities = amJdbcTemplate.query(
			"ARCHIVE#ENTITIES_FOR_PFVID#SELECT"
			, this.homePlatformId, args, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityBean entity = new EntityBean();
						entity.setEntityId(rs.getInt("ENTITY_ID"));
						entity.setEntityName(rs.getString("ENTITY_NAME"));
						entity.setEntityDesc(rs.getString("ENTITY_DESC"));
				return entity;
			}
		});
		return entities;
	    }

    @Override
    public int getMetaTableId(String metaTableName , int pfvId )
    {
		// Resolves a meta table id from its name and version, without a schema.
		int metaTableId = amJdbcTemplate.queryForInt( "ARCHIVE#GET_METATABLEID_FOR_NAME#SELECT", this.homePlatformId,
					new Object[] { metaTableName, Integer.valueOf( pfvId ) } );
	return metaTableId;
    }

    @Override
    public int getMetaTableId(String metaTableSchema, String metaTableName , int pfvId )
    {
		// Resolves a meta table id from schema, name and version together;
		// getPrimaryKeycolumnsOfEntityTable uses this variant.
		int metaTableId = amJdbcTemplate.queryForInt( "ARCHIVE#GET_METATABLEID_FOR_NAME_SCHEMA#SELECT", this.homePlatformId,
					new Object[] { metaTableSchema, metaTableName,
				Integer.valueOf( pfvId ) } );
	return metaTableId;
    }



	@Override
	public String getMetaSchemaName(String metaTableName, int pfvId) {
		// Used by getFromClause to replace the repository schema for product family 1.
		String metaSchemaName =(String) amJdbcTemplate.queryForObject("ARCHIVE#GET_METASCHEMA_FOR_TABLE#SELECT",
				this.homePlatformId, new Object[] {
			    metaTableName
				, Integer.valueOf(pfvId)
				}, "".getClass());
		return metaSchemaName;
	}

    private int getSourceRepId( int jobId ) {
	// The job's source repository id, read from the home platform.
	int repId = getAmJdbcTemplate().queryForInt(
		"ARCHIVE#JOB_HANDLER#JOB_SRC_REP_ID#SELECT", getHomePlatformId(), new Object[] {
		Integer.valueOf( jobId ) }
		);
	return repId;
    }

	public String getValueForConstantInConstraint(String metaConsColId) {

		// Looks up the constant stored for a constraint column id; getForiegnClause quotes it into
		// a comparison.
		String value = (String)amJdbcTemplate.queryForObject("ARCHIVE#GET_CONSTANT_VALUE_FOR_ID#SELECT", this.homePlatformId, new Object[] {
			    metaConsColId
			}, "".getClass());
		return value;


	}



    @Override
    public String getRefSchemaNameByJobId( int jobId ) {

        JobDAO jobDAOImpl = (JobDAO)AMBeanFactory.get( "jobDao" );
        ArchiveDefnDAO archiveDefnDAO =
            (ArchiveDefnDAO)AMBeanFactory.get( "archiveDefnDAO" );

        JobBean jobBean = jobDAOImpl.getJobDetails( jobId );
        DefinitionBean definitionBean= archiveDefnDAO.getDefinitionDetails( jobBean.getDefinitionId() );
	definitionBean.getSourcePlatformId();

	// The definition is loaded a second time through the DAO for its source platform; the process
	// name and attributes below come from this copy.
	archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get( "archiveDefnDAO", definitionBean.getSourcePlatformId() ); 
        definitionBean = archiveDefnDAO.getDefinitionDetails( jobBean.getDefinitionId() );

    DataRepositoryDAO dataRepDAO =  (DataRepositoryDAO) AMBeanFactory.get( "dataRepositoryDAO" , definitionBean.getSourcePlatformId() );

    String refDataRepId = null;
    if( "PURGE_ONLY".equalsIgnoreCase( archiveDefnDAO.getProcessName( definitionBean.getId() ) ) )
	refDataRepId = definitionBean.getSourceRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();
    else
	refDataRepId = definitionBean.getDestinationRepositoryAttribute( "REF_DATA_REP_ID" ).getAttributeValue();

    String schemaName = "";
    String ownerSchemaName = null;
    RepositoryAttributeBean OwnerSchemaAttr = null;

    try {

	if( refDataRepId != null && refDataRepId.trim().length() > 0 ) {
	    schemaName = dataRepDAO.getRepositoryAttributeValue(
		    "APPS_USERNAME",
		    Integer.parseInt( refDataRepId ) ).getAttributeValue();
	    OwnerSchemaAttr = dataRepDAO.getRepositoryAttributeValue(
		    "APPS_DATABASE_OWNER", Integer.parseInt( refDataRepId ) );

	    if (OwnerSchemaAttr != null)
		ownerSchemaName = OwnerSchemaAttr.getAttributeValue();
	} else {
	    schemaName = definitionBean.getSourceRepositoryAttribute(
		    "APPS_USERNAME").getAttributeValue();

	    OwnerSchemaAttr = definitionBean.getSourceRepositoryAttribute(
		    "APPS_DATABASE_OWNER");
	    if (OwnerSchemaAttr != null)
		ownerSchemaName = OwnerSchemaAttr.getAttributeValue();
	}
    } catch( Exception e ) {
		// A non-numeric reference id or a failed attribute lookup is wrapped into a
		// RuntimeException carrying the cause's text.
		throw new RuntimeException("Class Name: " + this.getClass() +
				" Error encountered while retrieving reference schema name, due to the following reasons: " + e);
    }

	if (ownerSchemaName != null && ownerSchemaName.trim().length() > 0)
		schemaName = schemaName + "." + ownerSchemaName;

	return schemaName;
    }


    @Override
	public List<HashMap<Integer, String>> getWhereClauseForRefData(int metaTableId) {
		// Each row becomes its own single-entry map from ENTITY_REF_TABLE_ID to WHERE_CLAUSE, so
		// the list keeps one map per row instead of one merged map.
		List<HashMap<Integer, String>> whereClause = amJdbcTemplate.query("ARCHIVE#GET_WHERE_CLAUSE_FOR_REF_COLUMNS", this.homePlatformId,
				new Object[] {
					Integer.valueOf(metaTableId)
				},new RowMapper () {
				public  Object mapRow(ResultSet rs , int rowNum) throws SQLException {
					HashMap<Integer, String> map = new HashMap<Integer, String> ();
					Integer intObject = Integer.valueOf(rs.getInt("ENTITY_REF_TABLE_ID"));
					String whrClause = rs.getString("WHERE_CLAUSE");
					map.put(intObject,whrClause);
					return map;
				}
			});
		return whereClause;
	}

	@Override
	public List<String> getAllRefMetaTables(int entityId) {
		// Returns reference meta table names for the entity, one string per row.
		List<String> lstMetaTables = amJdbcTemplate.queryForList("ARCHIVE#GET_ALL_REF_METATABLES#SELECT", this.homePlatformId,
				new Object[] {
					Integer.valueOf(entityId)
				},
				"".getClass());
		return lstMetaTables;
	}

	@Override
	public void insertIntoAMRepTableColumns( ColumnBean colBean, int repId, int metaTableId, int pfv, int colOrder, String metaTableName)
			throws Exception
	{
		try
		{
			int[] argTypes = new int[] {
				Types.INTEGER
			, Types.INTEGER
			, Types.INTEGER
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.INTEGER
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.INTEGER
			, Types.VARCHAR
			, Types.INTEGER
			, Types.INTEGER
			, Types.INTEGER
			, Types.VARCHAR
			, Types.INTEGER
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.VARCHAR
			, Types.INTEGER
			};
			this.amJdbcTemplate.update(
					"ARCHIVE#REP_TABLE_COLUMNS#INSERT"
					, this.homePlatformId
					, new Object[] {
			        Integer.valueOf(repId)
			      , Integer.valueOf(metaTableId)
			      , Integer.valueOf(pfv)
			      , colBean.getColumnName()
			      , colBean.getColumnName()
			      , Integer.valueOf(colOrder)
			      , "N"
			      , metaTableName
			      , null
			      , ((colBean.getColumnType() == null) ? colBean
				      .getColumnType() : colBean.getColumnType().trim())
			      , Integer.valueOf(colBean.getLength())
			      , null
			      , Integer.valueOf(colBean.getScale())
			      , (colBean.isNullable()) ? "Y" : "N"
			      , null
			      , "N"
			      ,  null
			      , "N"
			      , "N"
			      , "N"
			      , "N"
			      , "N"
			      , null
			      , null
			     }
			, argTypes );
		} catch( Exception e ) {
			// Failures are printed and rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * True when the query returns at least one row for the meta table and repository; a failure is
	 * printed and rethrown.
	 */
	@Override
	public boolean doesColumnsExistForMetaTable(int metaTableId, int repId) throws Exception{
		List<String> lstMetaTableIds = new ArrayList<String>();
		try
		{
			lstMetaTableIds = amJdbcTemplate.queryForList("ARCHIVE#DOES_TABLE_COLUMNS_EXISTS#SELECT", this.homePlatformId,
					new Object[] {
					Integer.valueOf(metaTableId)
					, Integer.valueOf(repId)
					} , "".getClass()
					);
		} catch (Exception e) {
			// A failed query is printed and rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
		if (lstMetaTableIds.size() > 0 ) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void deleteColumnsForMetaTable (int metaTableId, int repId) throws Exception{
		try {
			this.amJdbcTemplate.update("ARCHIVE#DELETE_COLUMNS_FOR_META_TABLE#SELECT", this.homePlatformId,
					new Object[] {
					Integer.valueOf(metaTableId)
					, Integer.valueOf(repId)
					}
			);
		} catch (Exception e) {
		    e.printStackTrace();
		    throw e;
		}
	}

	 @Override
	    public String convertFromWhereClasueToUpperCase(String sql, int pfvId) {
			return sql;
	    }

		@Override
		public int getProductFamilyVersionId(int entityId){
			String productFamilyVersionId = (String)getAmJdbcTemplate().queryForObject(
					GET_PFV_FOR_ENTITY
					, this.getHomePlatformId()
					, new Object[] {
						Integer.valueOf(entityId)
					}
					, new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							return rs.getString("PRODUCT_FAMILY_VERSION_ID");
						}
					}
			);
			return Integer.parseInt(productFamilyVersionId.trim());
		}

		@Override
		public boolean useMetaSchema(RepositoryAttributeBean useMetaSchemaBean, int pfId) {
			boolean useMetaSchema = false;
			int PF_ID_ORACLE_APPS=1;

			if (pfId == PF_ID_ORACLE_APPS) return true;

		if (useMetaSchemaBean != null && "Y".equalsIgnoreCase(useMetaSchemaBean.getAttributeValue())) {
			useMetaSchema = true;
		}

			return useMetaSchema;
		}

		@Override
		public boolean hasMultipleSchemas (int pfId, int pfvId, int entityId) {
			String HAS_MULTIPLE_SCHEMA = null;

			if (pfvId == 100 || pfvId < 0 || pfId == 1) {
				AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
				HAS_MULTIPLE_SCHEMA = amJdbcTemplate.queryForObject(GET_META_SCHEMA_FOR_PFV, getHomePlatformId(),
						new Object[] {
							Integer.valueOf(pfvId)
						},String.class);
			}
			return "Y".equals(HAS_MULTIPLE_SCHEMA);
		}

		@Override
		public EntityBean getEntityDetails(int entityId) {

			final int entityIdLoc = entityId;

			EntityBean entity = (EntityBean) amJdbcTemplate.queryForObject("ARCHIVE#ENTITY#DETAILS", homePlatformId,
					new Object[]{ entityId}, new RowMapper() {
						public Object mapRow(ResultSet rset, int rowNum) throws SQLException {
							EntityBean entity = new EntityBean();
							entity.setEntityId(entityIdLoc);
							entity.setEntityDesc(rset.getString("ENTITY_DESC"));
							entity.setMetaApplicationId(rset.getInt("META_APPLICATION_ID"));
							entity.setEntityName(rset.getString("ENTITY_NAME"));
							entity.setDrivingTableId(rset.getString("ENTITY_DRIVING_TABLE_ID"));
							return entity;
						}
					});

			
			entity.setEntitySteps(getEntitySteps(entityId));
			
			return entity; 

		}

		/**
		 * Returns {ENTITY_TABLE_ID, META_COLUMN_NAME, RETENTION_SCHEDULE, RETENTION_SCHEDULE_TYPE,
		 * META_TABLE_NAME}. It returns null when the job has no policy for the entity; other
		 * errors propagate. The count runs first so the detail lookup only runs when rows exist.
		 */
		@Override
		 public String [] getEntityPolicyDetails(int jobId, int entityId ) {
			    String [] row  = null;
			    try {
	    	// Thanks to the left outer join, policies with no matching meta column still count,
	    	// and the detail query below then returns a null META_COLUMN_NAME for them.
	    	int count = amJdbcTemplate.queryForInt( "SELECT COUNT(*) FROM AM_JOBS AJ, XA_JOB_POLICY XJP, XA_DEFN_ENTITY XDE, " +
	    			"XA_ENTITY_POLICY XEP LEFT OUTER JOIN AM_META_COLUMNS AMC ON AMC.META_COLUMN_ID = XEP.META_COLUMN_ID, XA_POLICY XP " +
	    			"WHERE AJ.JOB_ID = XJP.JOB_ID AND AJ.DEFN_ID = XDE.DEFN_ID AND XJP.POLICY_ID = XDE.POLICY_ID " +
	    			"AND XEP.POLICY_ID = XP.POLICY_ID AND AJ.JOB_ID = "+jobId+" AND XDE.ENTITY_ID = " +entityId+
	    			" AND XDE.POLICY_ID = XEP.POLICY_ID AND XDE.ENTITY_ID = XEP.ENTITY_ID AND XDE.ENTITY_POLICY_ID = XEP.ENTITY_POLICY_ID");
	    	log.debug("count of policies"+count);
			if( count > 0) {
				row = ( String [] )amJdbcTemplate.queryForObject( "ARCHIVE#GET_POLICY_DETAILS#SELECT",
						this.homePlatformId, new Object[] { jobId, entityId },
				    new RowMapper() {
					public Object mapRow( ResultSet rs, int rowNum )
						throws SQLException {
					if (rs != null) {

						return new String[]{
									    rs.getString( "ENTITY_TABLE_ID" )
									    , rs.getString( "META_COLUMN_NAME" )
									    , rs.getString( "RETENTION_SCHEDULE" )
									    , rs.getString( "RETENTION_SCHEDULE_TYPE" )
									    , rs.getString( "META_TABLE_NAME" )
									    };
					    }
					return null;
					}
				    });
			}
			} catch ( EmptyResultDataAccessException e ) {
			}
			return row;
		}

		@Override
		public boolean isEntityDrivingTable( int entityId, int entityTableId )
			{
			String entityDrivingTableId = (String)getAmJdbcTemplate().queryForObject(
					"ARCHIVE#META_DATA_EXPORT#XA_ENTITIES#SELECT", this.getHomePlatformId(), new Object[] {
						Integer.valueOf(entityId)
			}, new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							return rs.getString("ENTITY_DRIVING_TABLE_ID");
							}
			});
		if (entityDrivingTableId != null
				&& Integer.parseInt(entityDrivingTableId) == entityTableId)
			return true;

		return false;
	    }


		 @Override
		 public String getMaxRetentionColSqlStmt(String childTableName , String drivingTableName, int entityId, int jobId, String retentionCol, int insertDop) {

				String childTableSqlStmt = null;
				ArrayList<String> constraintList = new ArrayList<String>();
				drivingTableFound = false;

				try {
				logger.debug("********Retention Management********getChildTableSqlStmt  before calling getPathToTopTable drivingTableName = "+drivingTableName +" :: childTableName = "+childTableName);
				getPathToTopTable(drivingTableName, childTableName, new ArrayList<String>(), constraintList, entityId);
				logger.debug("********Retention Management********getChildTableSqlStmt  constraintList = "+constraintList);
				if (!(constraintList.size() > 0 && drivingTableFound)) {
					logger.debug("Error!!! No Constraints linking table "+childTableName+" with Entity Top Table "+drivingTableName);
					throw new Exception(this.getClass() + " Error. There are no constraints linking table " + childTableName
							+ " with entity top driving table " + drivingTableName +".");
				}
				childTableSqlStmt = getDrivingTableSQL(constraintList, childTableName, entityId, retentionCol, insertDop);
				logger.debug("********Retention Management********getChildTableSqlStmt  childTableSqlStmt = "+childTableSqlStmt);
						return childTableSqlStmt;
				} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Class Name: " + this.getClass() +
						" Error encountered while trying to return the maximum retention period. Details: " + e);
				}

		 }


	/**
	 * Depth-first search over the entity's constraints. Each call reads the table's parents as
	 * R_TABLE_NAME to NAME # TABLE, marks the table processed, and stops with success when a
	 * parent is the driving table. Otherwise it adds each unvisited parent's constraint to
	 * constraintsList and recurses. On entry, if the target was already found, the call removes
	 * the list's current last entry and returns.
	 */
	private void getPathToTopTable(String drivingTableName, String tableName, ArrayList<String> processedTables, ArrayList<String> constraintsList, int entityId) throws Exception {
		String curConstraintName = null;
		logger.debug("********Retention Management********getPathToTopTable  tableName = "+tableName+" :: constraintsList="+constraintsList);
		if (constraintsList.size() > 0) {
			curConstraintName = constraintsList.get(constraintsList.size()-1);
		}
		if(drivingTableFound) {
			constraintsList.remove(curConstraintName);
		return;
		}
		@SuppressWarnings("unchecked")
		List<String[]> rows = amJdbcTemplate.query("ARCHIVE#GET_ENTITY_CONSTRAINTS_OF_TABLE#SELECT", this.homePlatformId, new Object[] {
							tableName, Integer.valueOf(entityId), Integer.valueOf(entityId)
						}, new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						String[] row = new String[2];
	            row[0] = rs.getString("R_TABLE_NAME");
	            // Packs the constraint name and its table with a spaced #, which
	            // getDrivingTableSQL splits back apart.
	            row[1] = rs.getString("META_CONSTRAINT_NAME")+ " # " + rs.getString("META_TABLE_NAME");
				return row;
		}
		});
		// Keyed by parent table, so two constraints to the same parent keep only the last one
		// read.
		HashMap<String, String> metaConsMap = new HashMap<String, String>();
		for (String[] row : rows) {
			metaConsMap.put(row[0], row[1]);
		}

		processedTables.add(tableName);
		// A table with no constraints is a dead end, so the constraint that led to it is removed
		// from the path.
		if(rows.size() ==  0)
			constraintsList.remove(curConstraintName);
		if(metaConsMap.get(drivingTableName) != null) {
		drivingTableFound = true;
			constraintsList.add(metaConsMap.get(drivingTableName));
			logger.debug("********Retention Management********getPathToTopTable  added metaConsMap.get(drivingTableName) = "+metaConsMap.get(drivingTableName));
			return;
		}
		String parentTableName = null;
		String constraintName = null;
		for (String cons : metaConsMap.keySet()) {
			parentTableName = cons;
			constraintName = metaConsMap.get(parentTableName);
			// A parent already processed is not visited again, which keeps the search from
			// looping; the constraint that led here is dropped instead.
			if (!processedTables.contains(parentTableName)) {
				if (!constraintsList.contains(constraintName)) {
				constraintsList.add(constraintName);
					logger.debug("********Retention Management********getPathToTopTable  added constraintName = "+constraintName);
				}
				getPathToTopTable(drivingTableName, parentTableName, processedTables, constraintsList, entityId);
			} else {
				constraintsList.remove(curConstraintName);
					}
		}

		return;
	}

	/**
	 * Builds a SELECT MAX(retentionCol) over the child table. Nested IN subqueries follow
	 * constraintList from the child toward the driving table, and the innermost one is tied to
	 * alias A. Example with one single-column constraint CHILD.PID to DRIVER.ID (quotes omitted):
	 * SELECT MAX(RET) FROM OWN.CHILD ZZZ WHERE (PID) IN ( SELECT ID FROM ROWN.DRIVER WHERE A.ID =
	 * ID). Any exception is printed and rethrown.
	 */
	private String getDrivingTableSQL(ArrayList<String> constraintList, String childTableName, int entityId, String retentionCol, int insertDop) throws Exception {

		ResultSet rs = null;
		StringBuffer finalSql = new StringBuffer();
		String metadataSql = null;
		String rColumns = null;
		String lColumns = null;
		String lTable = null;
		String rTable = null;
		String owner = null;
		String rOwner = null;

		int metaConstraintId = 0;
		int rMetaConstraintId = 0;


			Statement stmt = null;

			try {

				// Walks the path in order. The first constraint opens the outer MAX query over the
				// child table aliased ZZZ, and each later one becomes an IN subquery on its
				// parent. Multi-column keys compare columns as text by prefixing them with ''||.
				for( int i = 0; i < constraintList.size(); i++) {
					String [] constraintInfo = constraintList.get(i).split(" # ");
					String constraintName = constraintInfo[0];
					String metaTabName = constraintInfo[1];
					logger.debug("********Retention Management********getDrivingTableSQL Processing for constraintName = " +constraintName);
					@SuppressWarnings("unchecked")
					List<MetaConstraintBean> constraints = amJdbcTemplate.query("ARCHIVE#GET_CONSTRAINT_DETAILS#SELECT", this.homePlatformId, new Object[] {
										constraintName, metaTabName, Integer.valueOf(entityId)
									}, new RowMapper() {
									public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
									MetaConstraintBean constraint = new MetaConstraintBean();
						            constraint.setConcatConsCols(rs.getString("CONCAT_CONS_COLS"));
						            constraint.setMetaConstrintId(rs.getInt("META_CONSTRAINT_ID"));
						            constraint.setMetaTableName(rs.getString("META_TABLE_NAME"));
						            constraint.setRConcatConsCols(rs.getString("R_CONCAT_CONS_COLS"));
						            constraint.setRMetaConstrintId(rs.getInt("R_META_CONSTRAINT_ID"));
						            constraint.setRTableName(rs.getString("R_TABLE_NAME"));
						            constraint.setOwner(rs.getString("OWNER"));
						            constraint.setROwner(rs.getString("R_OWNER"));
						            return constraint;
							}
					});

					StringBuffer sqlStmt = new StringBuffer();

					for (MetaConstraintBean constraint : constraints) {
						rColumns = constraint.getRConcatConsCols();
						lColumns = constraint.getConcatConsCols();
						metaConstraintId = constraint.getMetaConstrintId();
						rMetaConstraintId = constraint.getRMetaConstrintId();
						lTable = constraint.getMetaTableName();
						rTable = constraint.getRTableName();
						lTable=StringUtil.surroundWith(lTable, "\"");
						rTable=StringUtil.surroundWith(rTable, "\"");
						owner = constraint.getOwner();
						rOwner = constraint.getROwner();

					logger.debug("********Retention Management********getDrivingTableSQL lTable = "+lTable +" :: lColumns = "+lColumns+" :: rTable = "+rTable+" :: rColumns = " + rColumns);

						// Both column lists are required; a constraint missing either one stops
						// the build with an exception naming it.
						if (rColumns == null || lColumns ==  null) {
							throw new Exception("Constraint "+constraintName+"improperly defined. Error Details : r_concat_cons_cols : "
									+rColumns+" concat_cons_cols : "+lColumns);
						}
					
						String rColString = getConsColList(rMetaConstraintId, rColumns, false);
						String lColString = getConsColList(metaConstraintId, lColumns, false);
					String [] rColList = rColString.split(",");
					String [] lColList = lColString.split(",");




					// Once the outer query exists, later constraints select the parent's key
					// columns, which the IN predicate below compares against.
					if(finalSql.length() > 0){
						sqlStmt.append(" SELECT ");
							for (int k = 0; k < rColList.length; k++) {
								sqlStmt.append(rTable + ".").append(rColList[k]);
								if ((k + 1) < rColList.length) {
							sqlStmt.append(" , ");
						}
							}
					}else {
						sqlStmt.append(" SELECT ");
							// With insertDop above 1, the outer SELECT gets a PARALLEL hint for
							// ZZZ with that degree.
							if(insertDop > 1)
								sqlStmt.append(" /*+ PARALLEL (ZZZ,").append(insertDop).append(") */ ");
						
						sqlStmt.append(" MAX(").append(StringUtil.surroundWith(retentionCol, "\"")).append(") ");}

					if (rColList.length > 1) {
						// For a multi-column first constraint, the child and parent are joined in
						// the FROM list with pairwise column equality, and a trailing AND is left
						// open for the next predicate.
						if(i == 0) {
								sqlStmt.append(" FROM ").append(owner).append(".").append(lTable).append(" ZZZ , ").append(rOwner).append(".").append(rTable+" ")
										.append(" WHERE  ");
							for (int ctr=0 ; ctr < lColList.length; ctr++) {
								if(ctr > 0)
									sqlStmt.append(" AND ");
									sqlStmt.append("''||").append(rTable + ".").append(StringUtil.surroundWith(rColList[ctr], "\"")).append(" = ").append("''||").append(lTable + ".").append(StringUtil.surroundWith(lColList[ctr], "\""));
							}

							sqlStmt.append(" AND ");
						}else {
								sqlStmt.append(" FROM ").append(rOwner).append(".").append(rTable).append("  ");
						}
						// The last constraint reaches the driving table, so its columns are tied
						// to the outer alias A.
						if( i == constraintList.size() -1) {
							sqlStmt.append(" WHERE ");
							for (int ctr=0 ; ctr < rColList.length; ctr++) {
								if(ctr > 0)
									sqlStmt.append(" AND ");
									sqlStmt.append(rTable+".").append(StringUtil.surroundWith(rColList[ctr], "\"")).append(" = ").append("A.").append(StringUtil.surroundWith(rColList[ctr], "\""));
							}
						}

					}else { //Single Column Constraints
					// Single-column case: the first constraint compares the child's column list
					// with an IN subquery on the parent, and the last one ties the parent column
					// to A.
					String consColListForMetaCon = getConsColList(rMetaConstraintId, rColumns, true);

						if(i == 0) {
						sqlStmt.append(" FROM ").append(owner).append(".").append(lTable).append(" ZZZ WHERE (").append(getConsColList(metaConstraintId, lColumns,true)).append(")");
							sqlStmt.append(" IN ( SELECT "+consColListForMetaCon+" FROM ").append(rOwner).append(".").append(rTable);


					}else {
						sqlStmt.append(" FROM ").append(rOwner).append(".").append(rTable).append("  ");
					}
						if( i == constraintList.size() -1) {
							sqlStmt.append(" WHERE A.").append(consColListForMetaCon).append(" = ").append(consColListForMetaCon);
					}
					}
				}
				logger.debug("********Retention Management********getDrivingTableSQL sqlStmt = "+sqlStmt);

					if(finalSql.length() > 0){

							// If finalSql already ends with AND and a space, the next predicate
							// opens with ( ; otherwise it opens with WHERE (. The left column list
							// comes from the last constraint bean read in this pass.
							if( finalSql.lastIndexOf(AND_SPACE) + 5 != finalSql.length())
							finalSql.append(" WHERE (");
							else finalSql.append("( ");

						finalSql.append(getConsColList(metaConstraintId, lColumns,true)).append(" ) ").append("IN (").append(sqlStmt).append(" ");
				} else {
					 finalSql.append(sqlStmt);
				}
				   logger.debug("********Retention Management********getDrivingTableSQL finalSql = "+finalSql);
			}

				// One closing parenthesis per constraint balances the IN groups opened along the
				// path.
				for( int i = 0; i < constraintList.size(); i++) {
					finalSql.append(")");
				}

		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}

		return finalSql.toString();
	}

	/**
	 * Splits the concatenated column text on @##@ or else on #, and keeps tokens 0, 2, 4 and so on
	 * as columns. StringTokenizer treats the four characters as separate delimiters, so runs of @
	 * and # both separate tokens. Each kept token is checked against its 1-based position;
	 * constants are quoted and prefixed with ''||, and columns are passed through
	 * StringUtil.surroundWith with a double quote. Example: ID#X#SITE#Y gives ID at position 1 and
	 * SITE at position 2.
	 */
	private String getConsColList(int constraintId,	String concatConsColumn, boolean convertToString	) throws Exception {

		if(concatConsColumn == null) return null;

		StringTokenizer tokenizeString = null;

		if(concatConsColumn.contains("@##@")) tokenizeString = new StringTokenizer(concatConsColumn,"@##@");
		else if (concatConsColumn.contains("#")) tokenizeString = new StringTokenizer(concatConsColumn,"#");

			StringBuffer columnBuffer = new StringBuffer();
		int i = 0;
			int position = 0;
		while (tokenizeString.hasMoreTokens()) {
			String colToken = tokenizeString.nextToken();
			if( i%2 == 0) {
					position++;
					if (isConstantValue(""+constraintId, position)) {
						colToken = "'" + colToken + "'";
						// The convertToString argument is replaced for each token by the result of
						// the constant check.
						convertToString = true;
					}
					else convertToString = false;
					if (columnBuffer.length() > 0) {
							columnBuffer.append(",");
					}
					if(!convertToString)
						columnBuffer.append(StringUtil.surroundWith(colToken, "\""));
					else columnBuffer.append("''||").append(colToken);
			}
			i++;
		}
			return columnBuffer.toString() ;
	}


	  /**
	   * True when any row for that constraint and position has a null META_COLUMN_ID; no rows
	   * gives false.
	   */
	  private boolean isConstantValue(String constraintId, int position ) throws Exception {
			boolean constantVal = false;
		@SuppressWarnings("unchecked")
		List<String> rows = amJdbcTemplate.query("ARCHIVE#GET_CONS_COL_META_COL_ID#SELECT", this.homePlatformId, new Object[] {
							constraintId, Integer.valueOf(position)
		}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					    return rs.getString("META_COLUMN_ID");
						}
				});
		for (String row : rows) {
				if(row == null )
				constantVal = true;
			}

			return constantVal;
	    }


	@Override
	public String addSchemaNameToInterims(int jobId, String sqlText,
			String schemaName) {
		List<String> interimNames = getAllInterimTableNamesForEntity(jobId);
		String sql = " " + sqlText + " ";
		// For each interim name in list of interim table names, see if there's a match in the SQL before the interim name.
		// If so, append the job id to the interim name.  If null or empty, schema name is disregarded
		for (String interimName : interimNames) {
			String regex = "[ \t\n\r.,()-+*:/<>=!\"'](" + interimName + ")[ \t\n\r.,()-+*:/<>=!\"']";
			Matcher matcher;
			while ((matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(sql)).find()) {
				if (matcher.groupCount() > 0) {
					StringBuffer buf = new StringBuffer(sql.substring(0, matcher.start(1)));
					buf.append(((schemaName != null && schemaName.length() > 0) ? (schemaName + '.') : "") + (interimName.toUpperCase()) + '_' + jobId);
					buf.append(sql.substring(matcher.end(1)));
					sql = buf.toString();
				} else {
					break;
				}
			}
		}
		for (String interimName : interimNames) {
			sql = StringUtil.replaceAll(sql, interimName + '_' + jobId, interimName);
		}
		sql = sql.substring(1);
		sql = sql.substring(0, sql.length()-1);
		return sql;
	}


	@Override
	public int getRetentionScheduleInMonths(int jobId,
			DefinitionBean definitionBean, EntityTableBean entityTableBean) {

		String [] row = null ;
		int schedule = 0;
	    try{
	    row = getEntityPolicyDetails(jobId, entityTableBean.getEntityId());
		if( row != null && row[1] != null &&
				isEntityDrivingTable( entityTableBean.getEntityId(), entityTableBean.getMetaTableId() ))  {
							schedule = Integer.parseInt( row[2] );

			if( "Y".equals( row[3] )) schedule = schedule * 12 ;
		 }
		} catch( EmptyResultDataAccessException erdae ) {

		}

	return schedule;
	}
	
	@Override
	public String getConcatOperator() {
		return "||";
	}
	
	@Override
	public String getCountQueryAlias(String ansiSQL, String aliasName) {
		return ansiSQL + " " + aliasName;
	}

	@Override
	public List<String> getbulkModeCompatibleColList( ) {
		return Collections.emptyList();
	}

	@Override
    public boolean isBulkModeSupported(ColumnBean column, int destinationPlatformId) {
		return false;
	}

	@Override
	public boolean isBulkModeSupported(String columnDataType) {
		return false;
	}

	/**
	 * @see com.vallaza.archive.dao.ArchiveMetadataDAO#getSelectStmtForBulkModeColumn(ColumnBean)
	 */
	@Override
    public String getSelectStmtForBulkModeColumn(ColumnBean columnBean) {
		return null;
	}
	
	@Override
    public String getSelectStmtForBulkModeColumn(ColumnBean columnBean, String tableAlias) {
	    return null;
	}

	@Override
	public boolean isBulkExtractModeEnabled() {
		return false;
	}

	@Override
	public int getMaxConcatenatedStringLength() {
		return maxConCatColumnLenth;
	}

	@Override
	public String getDrivingTableName(int entityId) {
		int drivingTableId = Integer.parseInt(getEntityDetails(entityId).getDrivingTableId());
		List<EntityTableBean> entityTables = this.getEntityTables(entityId);
		for (EntityTableBean etb : entityTables) {
			if (etb.getMetaTableId() == drivingTableId) {
				return etb.getName();
			}
		}
		return null;
	}

	
		@Override
	public String getTableType(int metaTableId) throws Exception {
		AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
				String tableType = null;
				if (metaTableId != 0) {
					tableType = (String) amJdbcTemplate.queryForObject("ARCHIVE#GET_VIRTUAL_VIEW_TABLE_TYPE#SELECT",
							homePlatformId, new Object[] { new Integer(metaTableId) },
							new RowMapper() {
								public Object mapRow(ResultSet rs, int rownum)
										throws SQLException {
									return rs.getString("TABLE_TYPE_CODE");
								}
							});
				}
					return tableType;
		}
	
	@Override
	public String getSelectStmtForVirtualView(int metaTableId, String columnSeparatorTemp) throws Exception{
		AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
				String selectStatement = (String) amJdbcTemplate.queryForObject("ARCHIVE#GET_VIRTUAL_VIEW_QRY_TEXT#SELECT",
						homePlatformId, new Object[] { new Integer(metaTableId) },
						new RowMapper() {
							public Object mapRow(ResultSet rs, int rownum)
									throws SQLException {
								return rs.getString("VIEW_TEXT");
							}
						});
				
				String finalStmt = selectStatement;
				
				// virtualViewColSeparator is public and can be reassigned, hence the null check.
				// replace treats both the separator and columnSeparatorTemp as literal text.
				if (bulkExtractionMode) {
					//Update the string prior to returning the SQL statement
					if (null == virtualViewColSeparator) {
						throw new Exception("A value for the virtual view column separator has not been defined in the conf.properties file.  Define the column separator value and run the job in bulk extraction mode.");
					}
					if (selectStatement.contains(virtualViewColSeparator)) {
						logger.info("columnSeparator value :" + columnSeparatorTemp);
						finalStmt = selectStatement.replace(virtualViewColSeparator, columnSeparatorTemp);
					}
				}
				logger.info("Virtual View Select Statement: " + finalStmt);
				return finalStmt;
	}


    @Override
    public List<ColumnBean> getColumnDetailsForVirtualView(int metaTableId, JdbcTemplate jdbcTemplate) throws Exception {
		String sqlStr = "SELECT META_COLUMN_NAME, DATA_TYPE, DATA_LENGTH, " +
				" DATA_PRECISION, DATA_SCALE, NULLABLE_FLAG FROM AM_META_COLUMNS WHERE META_TABLE_ID = ? ORDER BY META_COLUMN_ORDER";

		Object[] args = {metaTableId};
		List<ColumnBean> columns = (List<ColumnBean>) jdbcTemplate.query(sqlStr, args,
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum)
							throws SQLException {
						ColumnBean columnBean = new ColumnBean();
						columnBean.setColumnName(rs.getString("META_COLUMN_NAME"));
						columnBean.setColumnType(rs.getString("DATA_TYPE"));
						columnBean.setLength(rs.getInt("DATA_LENGTH"));
						rs.getInt("DATA_PRECISION");
						int dataScale = rs.getInt("DATA_SCALE");
						if (dataScale > 0) { // only positive scales are set
							columnBean.setScale(dataScale);
						}
						if ("Y".equalsIgnoreCase(rs.getString("NULLABLE_FLAG"))) {
							columnBean.setNullable(true);
						} else {
							columnBean.setNullable(false);
						}
						return columnBean;
					}
				});
		return columns;
	}

	@Override
	public boolean isEntityPublished(int entityId, int repId) {

		int publishedRepCount = 0;
		publishedRepCount = amJdbcTemplate.queryForInt("ARCHIVE#CHECK_ENTITY_PUBLISH_STATUS#SELECT", this.homePlatformId,
				new Object[] {
				new Integer(entityId), new Integer(repId)
				});

		if (publishedRepCount > 0) {
			return true;
		} else {
			return false;
		}
	}

 
	@Override
	public int getMaxSupportedLengthOfDataType(String dataType) {
		//defined the default value of -9999 so that it won't break any other implementation which is using this method
		return -9999;
	}

	@Override
	public String getMetaTableName(int metaTableId) {
		Object args[] = { metaTableId };
		int types[] = { Types.NUMERIC };
		return amJdbcTemplate.queryForObject("ARCHIVE#SELECT_META_TABLE_NAME#SELECT", this.getHomePlatformId(), args, types, String.class);
	}

	@Override
	public void insertRowCountInRowCountValidationTable(int jobId , int metaTableId, long rowCount) {
		if (validateRowCountBeforeDelete) {
			Object rowCountArgs[] = { jobId , metaTableId };
			int rowCountTypes[] = { Types.NUMERIC, Types.NUMERIC };
			//insert row count in Row Count Validation table if multiple entities are not selected else skip it
			//insert row count in Row Count Validation table if entry does not exists
			boolean insertRecord = false;

			if (isMultipleEntityTableExistsForMetaTable(metaTableId)) {
				int rowCountEntryAlreadyExists = amJdbcTemplate.queryForInt("ARCHIVE#SELECT_ROW_COUNT_ENTRY_EXISTS#SELECT", this.getHomePlatformId(), rowCountArgs, rowCountTypes);
				if (rowCountEntryAlreadyExists > 0) {
					if (rowCount > 0)  {
						//If row count at extract is zero then there is no use of having row count for
						// multiple entities for one entity table
						deleteRowCount(jobId , metaTableId);
						insertRecord = true;
					}
				} else {
					insertRecord = true;
				}
			} else {
    			deleteRowCount(jobId , metaTableId);
				insertRecord = true;
			}
			if (insertRecord) {
				Object args[] = {
							jobId , metaTableId, rowCount
				};
				int types[] = { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC };
				int insertedRecords  = amJdbcTemplate.update("ARCHIVE#INSERT_ROWCOUNT#INSERT", this.getHomePlatformId(), args, types);
				log.debug("inserted "+insertedRecords);
			}
		}
	}

	@Override
	public void updateRowCountInRowCountValidationTable(int jobId , int metaTableId, long rowCount) {
		if (validateRowCountBeforeDelete) {
			boolean updateRecord = true;

			if (isMultipleEntityTableExistsForMetaTable(metaTableId)) {
				RowCountValidationBean rowCountValidationBean = getRowCountOfMetaTable(jobId , metaTableId);
				//If row count at extract is zero and current row count is zero then do not update the row count
				//If row count at extract is zero and current row count is not zero then do not update the row count
				// because row count at extract has been inserted by other entity
				if (rowCount <= 0 && (rowCountValidationBean.getRowCountAtExtract() != 0 || rowCount != 0)) {
					updateRecord = false;
				} else {
					updateRecord = true;
				}
			}

			if (updateRecord) {
				Object args[] = {
							rowCount, jobId , metaTableId
				};
				int types[] = { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC };
				amJdbcTemplate.update("ARCHIVE#UPDATE_ROWCOUNT#UPDATE", this.getHomePlatformId(), args, types);
			}
		}
	}

	@Override
	public boolean validateRowCount(int jobId , int metaTableId) {
		boolean isRowCountSame = true;
		if (validateRowCountBeforeDelete) {
			RowCountValidationBean rowCountValidationBean = getRowCountOfMetaTable(jobId , metaTableId);
			if (isMultipleEntityTableExistsForMetaTable(metaTableId)) {
				if( rowCountValidationBean.getRowCountAtExtract() > rowCountValidationBean.getRowCountBeforeDelete()) {
					return isRowCountSame; //skip row count validation if any parallel entity is still running on that table
				}
			}
			log.debug("Row count at extract = "+rowCountValidationBean.getRowCountAtExtract() +"\n Row count before delete = "+rowCountValidationBean.getRowCountBeforeDelete());
			if (rowCountValidationBean.getRowCountAtExtract() != rowCountValidationBean.getRowCountBeforeDelete()) {
				isRowCountSame = false;
				throw new RuntimeException("Row count validation error.  Expected row count value " +
						rowCountValidationBean.getRowCountAtExtract() +
						" does not equal the expected delete count for the table " + getMetaTableName(metaTableId)+".");
			}
		}
		return isRowCountSame;
	}

	private RowCountValidationBean getRowCountOfMetaTable(int jobId , int metaTableId) {
		// Returns the first record for the job and meta table; with no record get(0) throws
		// IndexOutOfBoundsException.
		Object args[] = { jobId , metaTableId };

		@SuppressWarnings("unchecked")
		List<RowCountValidationBean> lstRowCountValidationBean = amJdbcTemplate.query("ARCHIVE#SELECT_ROWCOUNT#SELECT", this.getHomePlatformId(), args,
			new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				RowCountValidationBean rowCountValidationBean = new RowCountValidationBean();
				rowCountValidationBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				rowCountValidationBean.setRowCountAtExtract(rs.getLong("ROW_COUNT_AT_EXTRACT"));
				rowCountValidationBean.setRowCountBeforeDelete(rs.getLong("ROW_COUNT_BEFORE_DELETE"));
				return rowCountValidationBean;
			}
		});
		return lstRowCountValidationBean.get(0);
	}

	private void deleteRowCount(int jobId , int metaTableId) {
		// Removes the job's record for the meta table; the deleted row count is only logged.
		Object args[] = { jobId , metaTableId };
		int types[] = { Types.NUMERIC, Types.NUMERIC };
		int deletedRecords = amJdbcTemplate.update("ARCHIVE#DELETE_ROWCOUNT#DELETE", this.getHomePlatformId(), args, types);
		log.debug("deleted "+deletedRecords);
	}

	/**
	 * If multiple entities are selected for the same run then multiple entity table (ENTITY_TABLE_ID = -ve) will be inserted
	 * against one meta table (META_TABLE_ID)
	 * so if multiple entity table are there for the same meta table then isMultipleEntityTableExistsForMetaTable return true
	 */
	private boolean isMultipleEntityTableExistsForMetaTable(int metaTableId) {
		Object args[] = {metaTableId};
		int types[] = { Types.NUMERIC };

		int entityTableCount = amJdbcTemplate.queryForInt("ARCHIVE#SELECT_ENTITY_TABLE_COUNT_FOR_META_TABLE#SELECT", this.getHomePlatformId(), args, types);
		if (entityTableCount > 1) return true;
		else return false;
	}
	
	@Override
	public String validateEntity(int entityId){
		String errorMessage = "";

		getEntityDetails(entityId);

		TableBean entityDrivingTableBean = this.getEntityDrivingTableBean(entityId);
		if(entityDrivingTableBean == null) {
			errorMessage = "Invalid Entity Definition: Driving Table is not set in the entity";
		} else {
			List<EntityTableBean> tempEntityTableBeanList = getEntityTables(entityId);
			Set<TableBean> entityTableBeanList = new HashSet<TableBean>();
			TableBean tempTableBean = new TableBean();
			for(EntityTableBean entityTable : tempEntityTableBeanList){
				tempTableBean = new TableBean();
				tempTableBean.setMetaTableId(entityTable.getMetaTableId());
				tempTableBean.setMetaTableName(entityTable.getName());
                tempTableBean.setMetaSchemaName(entityTable.getSchema());
				populateTableBean(entityId, tempTableBean);
				entityTableBeanList.add(tempTableBean);
			}
			Set<TableBean> childTableBeanSet = new HashSet<TableBean>();
			for(TableBean entityTableBean : entityTableBeanList){
				// A table counts once however many entity tables it references, so every
				// non-driving table must reference some entity table for the sizes to match.
				childTableBeanSet.addAll(getChildTableSet(entityTableBean, entityTableBeanList));
			}
			if(entityTableBeanList.size()-1!=childTableBeanSet.size()){
				errorMessage = "Invalid Entity Definition: All entity tables are not reachable from the driving table";
				
			} else {
				List<ConstraintBean> entityConstraintBeanList = amJdbcTemplate.query("FAS#GET_ENTITY_CONSTRAINTS", 
						this.homePlatformId,new Object[] { Integer.valueOf(entityId) }, new RowMapper() {
			    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			    	ConstraintBean constraintBean= new ConstraintBean();
			    	 constraintBean.setId(rs.getInt("META_CONSTRAINT_ID"));
						constraintBean.setName(rs.getString("META_CONSTRAINT_NAME"));
						constraintBean.setType(rs.getString("META_CONSTRAINT_TYPE"));
						constraintBean.setRefSchema(rs.getString("R_OWNER"));
						constraintBean.setRefTable(rs.getString("R_TABLE_NAME"));
						constraintBean.setCheckCondition(rs.getString("CONSTRAINT_CONDITION"));
			        return constraintBean;
			    }
			});
				List<String> unConnectedTables = new ArrayList<String>();
				for (TableBean childTableBean : childTableBeanSet) {
					List<ConstraintBean> childTableConstraintsList = childTableBean.getConstraintList();
					boolean constraintFound = false;
					for (ConstraintBean constraintBean : childTableConstraintsList) {
						// A matched constraint is removed from the entity list, so one entity
						// constraint can connect only one child table; contains and remove use
						// ConstraintBean.equals.
						if (entityConstraintBeanList.contains(constraintBean)) {
							constraintFound = true;
							entityConstraintBeanList.remove(constraintBean);
						}
					}
					if (! constraintFound) {
						unConnectedTables.add(childTableBean.getMetaTableName());
					}
				}
				if (unConnectedTables.size()>0) {
					String tablesList = "";
					for (String unconnTable : unConnectedTables) {
						tablesList += unconnTable + ",";
					}
					// Drops the trailing comma, so A,B, becomes A,B.
					tablesList = tablesList.substring(0, tablesList.lastIndexOf(","));
					errorMessage = "Invalid Entity Definition: Entity Constraints for the tables "+tablesList+" are undefined";
				}
			if (errorMessage == "") {
				for (TableBean entityTableBean : entityTableBeanList) {
					List<String> primaryKeys = getTableEnabledPrimaryKeyConstraints(entityTableBean);
					if(primaryKeys.size()==0) {
						errorMessage = "Invalid Entity Definition: "+entityTableBean.getMetaTableName()+" does not have a primary key";
						break;
					}
				}
			}
		}
		}
		return errorMessage;

	}
	
	private List<String> getTableEnabledPrimaryKeyConstraints(TableBean tableBean){
		// Returns the column names of the table's enabled primary key; an empty list marks the
		// table as missing a key.
		List<String> primaryKeys = amJdbcTemplate.query("ARCHIVE#TABLE_ENABLED_PRIMARYKEY_CONSTRAINTS", this.homePlatformId, new Object[]{Long.valueOf(tableBean.getMetaTableId())},new RowMapper() {
		    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		    	String colName = null;
		    	colName = rs.getString("META_COLUMN_NAME");
		        return colName;
		    }
		});
		return primaryKeys;
	}
	
	public TableBean getEntityDrivingTableBean(int entityId) {
		// Returns the first row as the driving table, or null when the entity has none.
		List tableBeanList = amJdbcTemplate.query(
				"FAS#ENTITY_DRIVING_TABLE_DETAILS", this.homePlatformId, new Object[]{Integer.valueOf(entityId)}, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					TableBean tableBean = new TableBean();
					tableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
					tableBean.setMetaTableName(rs.getString("META_TABLE_NAME"));
					tableBean.setMetaSchemaName(rs.getString("META_SCHEMA_NAME"));
					return tableBean;
				}
			});
		TableBean tableBean = null;
		if (tableBeanList.size() > 0) {
			tableBean = (TableBean)tableBeanList.get(0);
		}
		return tableBean;
	}

	public Set<TableBean> getChildTableSet(TableBean tableBean, Set<TableBean> entityTableList) {
		// A table counts as a child of tableBean when any of its REFERENTIAL constraints names
		// tableBean's table as the referenced table, ignoring case; the break adds each table at
		// most once.
		Set<TableBean> childTableSet = new HashSet<TableBean>();
		for (TableBean entityTable : entityTableList) {
			for (ConstraintBean constraint : entityTable.getConstraintList()) {
				if(ConstraintBean.TYPE.REFERENTIAL.equalsIgnoreCase(constraint.getType()) &&
						constraint.getRefTable().equalsIgnoreCase(tableBean.getMetaTableName())) {
					childTableSet.add(entityTable);
					break;
				}
			}
		}
		return childTableSet;
	}

	private void populateTableBean (int entityId, final TableBean tableBean) {
		// Loads the table's constraints with their columns in two passes, then links each
		// constraint to its referenced constraint. In the first pass, rows for one constraint are
		// merged using ConstraintBean.equals. A column with a null META_COLUMN_NAME is stored with
		// CONSTANT_VALUE and flagged as a constant.
		final List<ConstraintBean> constraintList = new ArrayList<ConstraintBean>();
		amJdbcTemplate.query("FAS#ENTITY_TABLE_CONSTRAINTS", 
				this.homePlatformId,new Object[] { Integer.valueOf(entityId),Long.valueOf(tableBean.getMetaTableId()),Integer.valueOf(entityId),Long.valueOf(tableBean.getMetaTableId()) },
				new RowMapper() {
	    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	    	final ConstraintBean constraintBean= new ConstraintBean();
	    	 constraintBean.setId(rs.getInt("META_CONSTRAINT_ID"));
				constraintBean.setName(rs.getString("META_CONSTRAINT_NAME"));
				constraintBean.setType(rs.getString("META_CONSTRAINT_TYPE"));
				constraintBean.setRefSchema(rs.getString("R_OWNER"));
				constraintBean.setRefTable(rs.getString("R_TABLE_NAME"));
				constraintBean.setCheckCondition(rs.getString("CONSTRAINT_CONDITION"));
				ConstraintBean refConstraint = new ConstraintBean();
				refConstraint.setId(rs.getInt("REF_CONST_ID"));
				constraintBean.setRefConstraint(refConstraint);
	    	ConstraintBean.ConstraintColumn constraintColum = new ConstraintBean.ConstraintColumn(
	    			rs.getString("META_COLUMN_NAME") == null ? rs.getString("CONSTANT_VALUE") :  rs.getString("META_COLUMN_NAME"),rs.getString("DATA_TYPE"), rs.getString("META_COLUMN_ID")==null?true:false); 
				boolean doesConstraintExist = false;
		        for (ConstraintBean existingConstraint : constraintList) {
						if(constraintBean.equals(existingConstraint)) {
							// Later columns are inserted at POSITION-1, so rows for a constraint
							// must arrive with positions in ascending order, or the list index is
							// out of range.
							existingConstraint.getConstraintColumnList().add(rs.getInt("POSITION")-1, constraintColum);
							doesConstraintExist = true;
							break;
						}
					}
				if (! doesConstraintExist) {
					if(!constraintBean.getConstraintColumnList().isEmpty()) {
						constraintBean.getConstraintColumnList().add(rs.getInt("POSITION")-1,constraintColum);
					} else {
					constraintBean.getConstraintColumnList().add(constraintColum);
				}
					constraintList.add(constraintBean);
		        }
		        
	    return null;
	    }
		});
	  // Second pass: the referenced constraints, keyed by META_CONSTRAINT_ID, so rows for the same
	  // constraint add columns to one bean.
	  final Map<Long, ConstraintBean> refConstraintMap = new HashMap<Long, ConstraintBean>();
	  amJdbcTemplate.query("FAS#ENTITY_REFERENCE_TABLE_CONSTRAINTS", 
				this.homePlatformId,new Object[] { Integer.valueOf(entityId),Long.valueOf(tableBean.getMetaTableId()),Integer.valueOf(entityId),Long.valueOf(tableBean.getMetaTableId()) },
				new RowMapper() {
	    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
	    	ConstraintBean constraintBean= null;
	    	if(refConstraintMap.containsKey(rs.getLong("META_CONSTRAINT_ID"))){
	    		constraintBean = refConstraintMap.get( rs.getLong("META_CONSTRAINT_ID"));
	    	} else {
	    	constraintBean= new ConstraintBean();
	    	 constraintBean.setId(rs.getInt("META_CONSTRAINT_ID"));
				constraintBean.setName(rs.getString("META_CONSTRAINT_NAME"));
				constraintBean.setType(rs.getString("META_CONSTRAINT_TYPE"));
				constraintBean.setRefSchema(rs.getString("R_OWNER"));
				constraintBean.setRefTable(rs.getString("R_TABLE_NAME"));
				constraintBean.setCheckCondition(rs.getString("CONSTRAINT_CONDITION"));
	    		refConstraintMap.put(rs.getLong("META_CONSTRAINT_ID"), constraintBean);
	    	}
	    	ConstraintBean.ConstraintColumn constraintColum = new ConstraintBean.ConstraintColumn(
	    			rs.getString("META_COLUMN_NAME") ,rs.getString("DATA_TYPE"), rs.getString("META_COLUMN_ID")==null?true:false); 
					if(!constraintBean.getConstraintColumnList().isEmpty()) {
						constraintBean.getConstraintColumnList().add(rs.getInt("POSITION") -1,constraintColum);
					} else {
					constraintBean.getConstraintColumnList().add(constraintColum);
				}
		        return null;
	    }
		});
	  
	  // Each constraint's placeholder refConstraint, which holds only REF_CONST_ID, is replaced by
	  // the map entry for that id, or by null when the second pass had no such entry.
	  for(ConstraintBean constraint : constraintList) {
		  constraint.setRefConstraint(refConstraintMap.get(constraint.getRefConstraint().getId()));
	  }
	  tableBean.setConstraintList(constraintList);
	  // The two flags are computed last, each by a separate count query.
	  tableBean.setHavingChildren(this.isTableHavingChildren(entityId, tableBean));
	  tableBean.setHavingReferenceTables(this.isTableHavingReferenceTables(entityId,tableBean));
	}
	
	 

	public boolean isTableHavingChildren(int entityId, TableBean tableBean) {
	// Non-reference tables use the stored count statement. Reference tables use inline SQL
	// counting referential constraints from the entity's reference tables that point to this
	// table, within the driving table's product family version and the entity's constraints. Any
	// count above 0 gives true.
	boolean ishavingChildren = false;
	int referenceTablesCount;
	if(!tableBean.isReferenceTable()){
		referenceTablesCount = amJdbcTemplate.queryForInt("FAS#ENTITY_TABLE_CONSTRAINTS_COUNT", 
			this.homePlatformId, new Object[] { tableBean.getMetaTableName(),entityId,entityId,entityId });
	} else {
		String sql ="SELECT count(*) FROM AM_META_CONSTRAINTS WHERE META_CONSTRAINT_TYPE = 'R' AND META_TABLE_NAME <> R_TABLE_NAME AND R_TABLE_NAME = ? " 
			+"AND PRODUCT_FAMILY_VERSION_ID = ( SELECT  PRODUCT_FAMILY_VERSION_ID FROM AM_META_TABLES WHERE META_TABLE_ID = (SELECT ENTITY_DRIVING_TABLE_ID FROM "
			+"XA_ENTITIES WHERE ENTITY_ID=?) ) AND META_TABLE_ID  IN (SELECT META_TABLE_ID FROM XA_ENTITY_REF_TABLES WHERE ENTITY_ID=?) AND META_CONSTRAINT_ID IN (SELECT DISTINCT META_CONSTRAINT_ID FROM "
			+"XA_ENTITY_CONSTRAINTS WHERE ENTITY_ID=?) ";
		referenceTablesCount = amJdbcTemplate.queryForInt(sql, 
					new Object[] { tableBean.getMetaTableName(),entityId,entityId,entityId});
	}
	
	if (referenceTablesCount > 0) {
	ishavingChildren = true;
	}
	return ishavingChildren;
	}
	
	public boolean isTableHavingReferenceTables(int entityId, TableBean tableBean) {
	// True when the stored statement counts at least one reference-table constraint for the table
	// within the entity.
	boolean ishavingReferenceTables = false;
	int referenceTablesCount = amJdbcTemplate.queryForInt("FAS#ENTITY_REFERENCE_TABLE_CONSTRAINTS_COUNT",
		this.homePlatformId, new Object[] { entityId, entityId, tableBean.getMetaTableName() });
	
	if (referenceTablesCount > 0) {
	ishavingReferenceTables = true;
	}
	return ishavingReferenceTables;
	}

	@Override
	public boolean isBulkModeSupportedForTable(String tableName, String schemaName
			, int sourcePlatformId, JdbcTemplate srcJdbcTemplate) throws Exception {
		// Reads the source columns through the source platform's DBUtilsDAO and returns false at
		// the first column isBulkModeSupported rejects. With this class's isBulkModeSupported, any
		// table with a column gives false and a table with no columns gives true.
		boolean bulkModeSupported = true;
		
		DBUtilsDAO dbUtilDao = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
		List<ColumnBean> columnList = dbUtilDao.getColumnDetails(tableName, schemaName, srcJdbcTemplate);
		for (ColumnBean colBean : columnList) {
			if (!isBulkModeSupported(colBean, sourcePlatformId)) {
				bulkModeSupported = false;
				break;
			}
		}
		return bulkModeSupported;
	}
	
	@Override
	public int getPfvId(int interimId){
		int pfvId = amJdbcTemplate.queryForInt("ARCHIVE#GET#PFVID#FROM#INTERIM_ID", this.homePlatformId, new Object[] {Integer.valueOf(interimId)});
		return pfvId;
	}
	
	@Override
	public boolean isPfvCustom(int pfvId) {
		 if (pfvId == 100 || pfvId < 0){
			 return true;
		 } else {
			 return false;
		 }
	}
}
