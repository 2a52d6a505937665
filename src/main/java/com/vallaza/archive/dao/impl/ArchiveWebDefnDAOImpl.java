/*
 * Reads and writes archive definitions, and the entities, steps, attributes, parameters and
 * restore records that hang off them, by passing statement labels such as "ARCHIVE#...#SELECT" to
 * AMJdbcTemplate along with a platform id. Read methods map each result row into a bean through an
 * anonymous RowMapper. A definition is saved in stages: insertArcDefnDetails writes the header row
 * first, and each later insert finds the new definition id again, by name through getDefId or by
 * the compound restore key through getRestoreDefId. Update methods delete child rows and then call
 * the matching insert method again. Every write stamps rows from the shared currentDate field, and
 * collaborating DAOs and the encryptor come from AMBeanFactory.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.RestoreBean;
import com.vallaza.archive.domain.impl.RolesBean;
import com.vallaza.archive.domain.impl.StepSequenceBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.MenuDAO;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Besides the injected template and platform id, the only state held between calls is currentDate,
 * which each write method replaces before using it.
 */
public class ArchiveWebDefnDAOImpl implements ArchiveWebDefnDAO {

	/**
	 * Written to only by the security lookups and isEnhancedSecurityEnforced, which log a failure
	 * here and then return null or false instead of throwing.
	 */
	Log log = LogFactory.getLog(ArchiveWebDefnDAOImpl.class);
	
	/**
	 * A two-digit day, a three-letter month and a four-digit year, each separated by a hyphen. It
	 * formats creation dates in both definition listings and parses the custom start and end
	 * strings of getArchDefFileterList.
	 */
	final String DATE_FORMAT = "dd-MMM-yyyy";

	/**
	 * Each write method overwrites this with DateUtil.getCurrentDate() and binds it as both the
	 * creation and the last-update time. The value from one call is replaced by the next call,
	 * whatever that call is.
	 */
	Timestamp currentDate = null;

	private AMJdbcTemplate amJdbcTemplate;

	/**
	 * Defaults to 1 and is passed with almost every labelled statement. getIncludeRefData and
	 * getListForLabel run on other platforms.
	 */
	private int homePlatformId = 1;

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setHomePlatformId(int platformId) {
		homePlatformId = platformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	/**
	 * The seven bind values interleave user id and repository id as user, rep, user, rep, user,
	 * rep, rep, so their order must match the placeholders of the labelled statement. Only entity
	 * id and name are mapped, by column name.
	 */
	public List<EntityBean> getEntityDetails(int repId, int amUserId) {
		String sql = "";
		Object[] args = null;
		args = new Object[] { amUserId, repId, amUserId, repId, amUserId, repId, repId };
		sql = "ARCHIVE#ALL_ENTITY_NAMES#SELECT";

		List<EntityBean> entityBeanLst = (ArrayList) amJdbcTemplate.query(sql, homePlatformId, args,
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityBean entityBeanObj = new EntityBean();
						entityBeanObj.setEntityId(rs.getInt("ENTITY_ID"));
						entityBeanObj.setEntityName(rs.getString("ENTITY_NAME"));

						return entityBeanObj;
					}
				});
		return entityBeanLst;
	}

	/**
	 * @param repId
	 * @return List<EntityBean> Returns the EntityDetails for specified criteria
	 */
	public List<EntityBean> getEntityForName(int repId, int amUserId, String entityFilterList) {

		// A null filter becomes an empty string, and the text is upper-cased so the statement can
		// compare it with upper-case names.
		if (entityFilterList != null)
			entityFilterList = entityFilterList.toUpperCase();
		else
			entityFilterList = "";

		// Adding a trailing '%' turns the filter into a prefix pattern: "cust" becomes "CUST%", a
		// null filter becomes "%" (every name), and "ab%" stays as "AB%" without a second
		// wildcard.
		if (!entityFilterList.endsWith("%"))
			entityFilterList = entityFilterList + "%";

		// The bind order is user, rep, user, rep, rep, then the pattern. The mapper reads columns
		// by position, so the statement must select the id first and the name second.
		List<EntityBean> entityBeanLst = (ArrayList) amJdbcTemplate.query("ARCHIVE#FIND_ENTITIES#SELECT", homePlatformId,
				new Object[] { new Integer(amUserId), new Integer(repId), new Integer(amUserId),
						new Integer(repId), new Integer(repId), entityFilterList }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityBean entityBeanObj = new EntityBean();
						entityBeanObj.setEntityId(rs.getInt(1));
						entityBeanObj.setEntityName(rs.getString(2));

						return entityBeanObj;
					}
				});
		return entityBeanLst;
	}

	/**
	 * Gives the parameter definitions of one entity. No values are set here;
	 * getEntityParamsForDefn adds the values saved for a definition.
	 */
	public List<EntityParamBean> getEntityParamsList(int entityId) {
		List<EntityParamBean> entityParams = amJdbcTemplate.query("ARCHIVE#ENTITIE_PARAMS#SELECT", homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityParamBean entityParamBean = new EntityParamBean();
						entityParamBean.setEntityParamId(rs.getInt("ENTITY_PARAM_ID"));
						entityParamBean.setParamName(rs.getString("PARAM_NAME"));
						entityParamBean.setPrompt(rs.getString("PROMPT"));
						entityParamBean.setParamDataType(rs.getString("PARAM_DATA_TYPE"));
						entityParamBean.setMandatoryFlag(rs.getString("MANDATORY_FLAG"));
						entityParamBean.setParamLOVId(rs.getInt("LOV_ID"));
						return entityParamBean;
					}
				});
		return entityParams;
	}

	/**
	 * 
	 * @param dataType
	 * @return List<OperatorBean>
	 */
	public List<OperatorBean> getEntityOperatorList(final String dataType) {

		// Both public variants share the private normaliser below and differ only in the statement
		// label they run.
		return getEntityOperatorList(dataType, "ARCHIVE#AM_OPERATORS#SELECT");
	}

	public List<OperatorBean> getEntityOperatorListForTransRestore(final String dataType) {

		return getEntityOperatorList(dataType, "ARCHIVE#AM_OPERATORS#TRANSACTION#RESTORE#SELECT");
	}

	/**
	 * Turns a free-form database type name into the one-letter category that the operator
	 * statement filters on, then loads the operators of that category.
	 */
	private List<OperatorBean> getEntityOperatorList(final String dataTypeIn, String statementLabel) {
		String dataType = dataTypeIn;

		if (dataType == null)
			dataType = "";

		// The tests run in order and the first match wins. "varchar2(30)" gives "V", "DATETIME"
		// gives "D" because DATE is tested before TIMESTAMP, "TIMESTAMP(6)" gives "T" and
		// "NUMBER(10,2)" gives "N". A type that matches none, such as "BLOB", is bound unchanged
		// with its original case, and a null type is bound as "".
		if (dataType.toUpperCase().contains("VARCHAR") || dataType.toUpperCase().contains("CHAR")
				|| dataType.toUpperCase().contains("PASSWORD"))
			dataType = "V";
		else if (dataType.toUpperCase().contains("DATE"))
			dataType = "D";
		else if (dataType.toUpperCase().contains("TIMESTAMP") || dataType.toUpperCase().contains("DTTM"))
			dataType = "T";
		else if (dataType.toUpperCase().contains("NUMBER") || dataType.toUpperCase().contains("NUMERIC")
				|| dataType.toUpperCase().contains("INTEGER") || dataType.toUpperCase().contains("DECIMAL")
				|| dataType.toUpperCase().contains("INT"))
			dataType = "N";

		List<OperatorBean> entityOperatorList = amJdbcTemplate.query(statementLabel, homePlatformId,
				new Object[] { dataType }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						OperatorBean entityOperatorBean = new OperatorBean();
						// The operator statement must return id, display text and description in
						// that column order.
						entityOperatorBean.setOperatorId(rs.getInt(1));
						entityOperatorBean.setOperatorDisplay(rs.getString(2));
						entityOperatorBean.setOperatorDesc(rs.getString(3));
						return entityOperatorBean;
					}
				});
		return entityOperatorList;

	}

	/**
	 * Retrieve all the steps associated with the specified entityId
	 */
	public List<EntityStepBean> getEntitySteps(int entityId) {
		// Kept final so the anonymous mapper can use it. Every step gets its entity id from this
		// argument, not from a result column.
		final int entityIdHolder = entityId; // placeholder for entityId to be
												// copied to each step

		List<EntityStepBean> entitySteps = amJdbcTemplate.query("ARCHIVE#ENTITY_STEPS#SELECT", homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityStepBean entityStepBean = new EntityStepBean();
						entityStepBean.setId(rs.getInt("ENTITY_STEP_ID"));
						entityStepBean.setStepName(rs.getString("STEP_NAME"));
						entityStepBean.setInterimId(rs.getInt("INTERIM_ID"));
						entityStepBean.setEntityTableId(rs.getInt("ENTITY_TABLE_ID"));
						entityStepBean.setBusinessRuleOrder(rs.getInt("BUSINESS_RULE_ORDER"));
						entityStepBean.setExecutableName(rs.getString("EXECUTABLE_NAME"));
						// STEP_TYPE sets at most one of the three step-kind booleans. Any other
						// value, or null, leaves all three false.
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

	public List<ProcessStepBean> getProcessStepBean(int processId) {

		// Each "_FLAG" column becomes true only when it equals "Y". "N", any other text and null
		// all give false.
		List<ProcessStepBean> processStepBeanLst = (ArrayList) amJdbcTemplate.query(
				"ARCHIVE#PROGRAMS_FOR_PROCESS#SELECT", homePlatformId, new Object[] { new Integer(processId) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessStepBean processStepBean = new ProcessStepBean();
						processStepBean.setProcessId(rs.getInt("PROCESS_ID"));
						processStepBean.setProgramName(rs.getString("PROGRAM_NAME"));
						processStepBean.setProgramDesc(rs.getString("PROGRAM_DESC"));
						processStepBean.setProcessStepId(rs.getInt("PROCESS_STEP_ID"));
						processStepBean.setProgramId(rs.getString("PROGRAM_ID"));
						processStepBean.setStepSequence(rs.getString("STEP_SEQUENCE"));
						processStepBean.setEnabledFlag("Y".equals(rs.getString("ENABLED_FLAG")) ? true : false);
						processStepBean.setNotifyAllowedFlag("Y".equals(rs.getString("NOTIFY_ALLOWED_FLAG")) ? true
								: false);
						processStepBean.setPauseAllowedFlag("Y".equals(rs.getString("PAUSE_ALLOWED_FLAG")) ? true
								: false);
						processStepBean.setSkipAllowedFlag("Y".equals(rs.getString("SKIP_ALLOWED_FLAG")) ? true : false);
						processStepBean.setRowCountReportAllowedFlag("Y".equals(rs
								.getString("ROWCOUNT_REPORT_ALLOWED_FLAG")) ? true : false);
						processStepBean.setPreProcessCMDAllowedFlag("Y".equals(rs
								.getString("PRE_PROCESS_CMD_ALLOWED_FLAG")) ? true : false);
						processStepBean.setPostprocessCMDAllowedFlag("Y".equals(rs
								.getString("POST_PROCESS_CMD_ALLOWED_FLAG")) ? true : false);

						return processStepBean;
					}
				});
		System.out.println("Bean Size() =====>" + processStepBeanLst.size());
		return processStepBeanLst;
	}

	/**
	 * @param lookupType
	 *            Look Up Type
	 * @return list<stepSequenceBean> for the Specified lookupType
	 */
	public List<StepSequenceBean> getStepSequenceList(String lookupType) {
		// The empty list made here is replaced by the query result on the next statement.
		List<StepSequenceBean> stepSequenceList = new ArrayList<StepSequenceBean>();
		stepSequenceList = amJdbcTemplate.query("ARCHIVE#AM_STEP_SEQUENCE#SELECT", homePlatformId,
				new Object[] { lookupType }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						StepSequenceBean stepSequenceBeanObj = new StepSequenceBean();
						stepSequenceBeanObj.setStepSequenceCode(rs.getString(1));
						stepSequenceBeanObj.setStepSequenceMeaning(rs.getString(2));
						return stepSequenceBeanObj;
					}
				});
		return stepSequenceList;
	}

	/**
	 * Passes user 0. That id is bound only when enhanced security is enforced.
	 */
	public List<DataRepositoryBean> getSrcRepositoryList(int reptypeId) {
		return getSrcRepositoryList(reptypeId, 0);
	}

	/**
	 * Chooses the statement by the global security setting. When it is enforced, the user id is
	 * bound as well, so the result depends on the user. Otherwise only the repository type is
	 * bound.
	 */
	public List<DataRepositoryBean> getSrcRepositoryList(int reptypeId, int userId) {
		List<DataRepositoryBean> repositoryList = new ArrayList<DataRepositoryBean>();
		String sql = "";
		Object[] args = null;

		// isEnhancedSecurityEnforced looks the setting up again through DataRepositoryDAO on every
		// call.
		if (isEnhancedSecurityEnforced()) {
			sql = "ARCHIVE#SRC_REPOSITORY_NAME#SELECT";
			args = new Object[] { reptypeId, userId };
		} else {
			sql = "ARCHIVE#DEST_REPOSITORY_NAME#SELECT";
			args = new Object[] { reptypeId };
		}

		// Each repository row carries name, id and platform id. The platform id lets callers run
		// statements on that repository's own database.
		repositoryList = amJdbcTemplate.query(sql, homePlatformId, args, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				DataRepositoryBean repBeanObj = new DataRepositoryBean();
				repBeanObj.setRepName(rs.getString("REP_NAME"));
				repBeanObj.setRepId(rs.getInt("REP_ID"));
				repBeanObj.setPlatformId(rs.getInt("PLATFORM_ID"));
				return repBeanObj;
			}
		});
		return repositoryList;
	}

	/**
	 * Passes user 0, as the source-list overload does.
	 */
	public List<DataRepositoryBean> getDestRepositoryList(int reptypeId) {
		return getDestRepositoryList(reptypeId, 0);
	}

	/**
	 * Chooses the statement label and bind values exactly as getSrcRepositoryList does, so for the
	 * same inputs both methods run the same statement.
	 */
	public List<DataRepositoryBean> getDestRepositoryList(int reptypeId, int userId) {
		List<DataRepositoryBean> repositoryList = new ArrayList<DataRepositoryBean>();
		String sql = "";
		Object[] args = null;

		if (isEnhancedSecurityEnforced()) {
			sql = "ARCHIVE#SRC_REPOSITORY_NAME#SELECT";
			args = new Object[] { reptypeId, userId };
		} else {
			sql = "ARCHIVE#DEST_REPOSITORY_NAME#SELECT";
			args = new Object[] { reptypeId };
		}

		repositoryList = amJdbcTemplate.query(sql, homePlatformId, args, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				DataRepositoryBean repBeanObj = new DataRepositoryBean();
				repBeanObj.setRepName(rs.getString("REP_NAME"));
				repBeanObj.setRepId(rs.getInt("REP_ID"));
				repBeanObj.setPlatformId(rs.getInt("PLATFORM_ID"));
				return repBeanObj;
			}
		});

		return repositoryList;
	}

	/**
	 * 
	 * @param platformId
	 * @param repTypeId
	 * @return List<Repository> for the specified criteria
	 */
	public List<RepositoryAttributeBean> getRepositoryAttrList(int platformId, int repTypeId, int processId) {
		List<RepositoryAttributeBean> repositoryAttrBeanList = new ArrayList<RepositoryAttributeBean>();
		// The bind order is platform, process, repository type, which differs from the order of
		// the method's parameters. DEFAULT_VALUE fills the attribute value, so new definitions
		// start from defaults.
		repositoryAttrBeanList = amJdbcTemplate.query("ARCHIVE#REPOSITORY_ATTRIBUTES_ARCHIVE_DEF#SELECT",
				homePlatformId, new Object[] { new Integer(platformId), new Integer(processId), new Integer(repTypeId) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						RepositoryAttributeBean repAttrBeanObj = new RepositoryAttributeBean();
						repAttrBeanObj.setAttributeId(rs.getInt("ATTR_ID"));
						repAttrBeanObj.setAttributeName(rs.getString("ATTR_NAME"));
						repAttrBeanObj.setAttributePrompt(rs.getString("ATTR_PROMPT"));
						repAttrBeanObj.setAttributeValue(rs.getString("DEFAULT_VALUE"));
						repAttrBeanObj.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
						repAttrBeanObj.setStatementLable(rs.getString("STATEMENT_LABEL"));

						// When an attribute carries a statement label and QUERY_HOME is "Y", that
						// label is run on the home platform while the row is being mapped. The
						// first column becomes the key and the second the shown name. Duplicate
						// keys keep the last row, and the HashMap does not keep row order. Other
						// attributes get no dropdown map.
						if (rs.getString("STATEMENT_LABEL") != null && "Y".equals(rs.getString("QUERY_HOME"))) {
							Map map = new HashMap();
							List<String[]> rows = getAmJdbcTemplate().query(rs.getString("STATEMENT_LABEL"),
									getHomePlatformId(), new RowMapper() {
										public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
											return new String[] { rs.getString(1), rs.getString(2) };
										}
									});
							for (String[] row : rows) {
								map.put(row[0], row[1]);
							}
							repAttrBeanObj.setDropdownNameValues(map);
						}

						repAttrBeanObj.setQueryOnHome(rs.getString("QUERY_HOME"));
						repAttrBeanObj.setAttributeDisplayElement(rs.getString("ATTR_DISPLAY_ELEMENT"));
						return repAttrBeanObj;
					}
				});
		return repositoryAttrBeanList;
	}

	/**
	 * Writes the header row of a new definition. It must run before the attribute, step and entity
	 * inserts, because they find the definition id by querying for it.
	 */
	public void insertArcDefnDetails(ArchiveDefinitionBean arcDefnBean, boolean draft) {
		final String defnName = arcDefnBean.getArcDefName();
		final String defnDesc = arcDefnBean.getArcDefDesc();
		int processId = arcDefnBean.getSelectedProcessId();
		int srcRepId = arcDefnBean.getSelectedSrcRepId();
		int destRepId = arcDefnBean.getSelectedDestRepId();
		int userID = arcDefnBean.getUserId();
		// A draft is stored as "N" and a non-draft as "P".
		String draftFlag = draft ? "N" : "P";
		currentDate = DateUtil.getCurrentDate();

		// The creation time is kept on the bean as Timestamp.toString() text. getRestoreDefId
		// later parses it back to find this row, so restore callers must pass this same bean on to
		// the later inserts.
		arcDefnBean.setCreatedDate(currentDate.toString());

		String sql = "";
		Object[] args = null;
		sql = "ARCHIVE#ARC_DEFN_DETILS#INSERT";
		// The bind order is process, destination repository, source repository, name, description,
		// flag, then the created and updated time and user pair.
		args = new Object[] { new Integer(processId), new Integer(destRepId), new Integer(srcRepId), defnName,
				defnDesc, draftFlag, currentDate, new Integer(userID), currentDate, new Integer(userID) };
		amJdbcTemplate.update(sql, homePlatformId, args);
	}

	public void insertArcDefnAttributes(ArchiveDefinitionBean arcDefnBean) {

		boolean restoreFlag = arcDefnBean.isRestoreFlag();
		int defintionId = 0;
		// Restore definitions are found by the full restore key, and others by name alone. So for
		// a non-restore definition the name must match exactly one header row.
		if (restoreFlag) {
			defintionId = getRestoreDefId(arcDefnBean.getArcDefName(), arcDefnBean.getSelectedSrcRepId(),
					arcDefnBean.getSelectedDestRepId(), arcDefnBean.getSelectedProcessId(),
					arcDefnBean.getCreatedDate(), arcDefnBean.getUserId());
		} else {
			defintionId = getDefId(arcDefnBean.getArcDefName());
		}

		int userID = arcDefnBean.getUserId();
		String args = null;
		String attrValue = null;
		List<RepositoryAttributeBean> destRepAttrtBeanList = arcDefnBean.getDestRepositoryAttrBeanList();

		// Refreshes the shared timestamp, so attribute rows can carry a slightly later time than
		// the header row.
		currentDate = DateUtil.getCurrentDate();
		if (destRepAttrtBeanList != null) {
			for (RepositoryAttributeBean repositoryAttributeBean : destRepAttrtBeanList) {
				if (repositoryAttributeBean.getAttributeValue() != null) {
					attrValue = repositoryAttributeBean.getAttributeValue();
				} else {
					attrValue = "";
				}
				// Only destination attributes shown as a checkbox are converted. "on" in any case
				// becomes "Y", and anything else, including a missing value, becomes "N". A null
				// value of any attribute is stored as "".
				if ("CHECKBOX".equalsIgnoreCase(repositoryAttributeBean.getAttributeDisplayElement())) {
					if ("on".equalsIgnoreCase(attrValue))
						attrValue = "Y";
					else
						attrValue = "N";
				}

				args = "ARCHIVE#ARC_DEFN_ATTR_VALUES#INSERT";
				// Each row is keyed by definition, destination repository and attribute id, so the
				// same attribute id can appear once for each repository.
				amJdbcTemplate.update(args, homePlatformId, new Object[] { new Integer(defintionId),
						new Integer(arcDefnBean.getSelectedDestRepId()),
						new Integer(repositoryAttributeBean.getAttributeId()), attrValue, currentDate,
						new Integer(userID), currentDate, new Integer(userID) });

			}
		}

		// Source attributes are stored the same way under the source repository id, but without
		// the checkbox conversion.
		List<RepositoryAttributeBean> srcRepAttrtBeanList = arcDefnBean.getSrcRepositoryAttrBeanList();
		if (srcRepAttrtBeanList != null) {
			for (RepositoryAttributeBean repositoryAttributeBean : srcRepAttrtBeanList) {
				if (repositoryAttributeBean.getAttributeValue() != null) {
					attrValue = repositoryAttributeBean.getAttributeValue();
				} else {
					attrValue = "";
				}
				args = "ARCHIVE#ARC_DEFN_ATTR_VALUES#INSERT";
				amJdbcTemplate.update(args, homePlatformId, new Object[] { new Integer(defintionId),
						new Integer(arcDefnBean.getSelectedSrcRepId()),
						new Integer(repositoryAttributeBean.getAttributeId()), attrValue, currentDate,
						new Integer(userID), currentDate, new Integer(userID) });
			}
		}
	}

	/**
	 * @return List<Process> returns the Processes of the given product
	 */
	public List<ProcessBean> getProcessDetails(int productId) {

		List<ProcessBean> processBeanList = new ArrayList<ProcessBean>();

		// Lists the processes of one product with id, name and description.
		processBeanList = amJdbcTemplate.query("ARCHIVE#PROCESS_DETAILS#SELECT", homePlatformId,
				new Object[] { new Integer(productId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessBean processBeanObj = new ProcessBean();
						processBeanObj.setProcessId(rs.getInt("PROCESS_ID"));
						processBeanObj.setProcessName(rs.getString("PROCESS_NAME"));
						processBeanObj.setProcessDesc(rs.getString("PROCESS_DESC"));
						return processBeanObj;
					}
				});
		return processBeanList;
	}

	/**
	 * Copies the steps of originalArcDefnBean under the id already set on newArcDefnBean, so the
	 * caller must set getDefId first. It writes the chosen pause, skip, notify and row-count
	 * flags, as loaded by getProcessStepBeanForDefn, and not the allowed flags. A null step list
	 * throws NullPointerException in the loop.
	 */
	public void insertCopyArcDefnStepDetails(ArchiveDefinitionBean newArcDefnBean,
			ArchiveDefinitionBean originalArcDefnBean) {

		List<ProcessStepBean> processStepBeanObjList = originalArcDefnBean.getProcessStepBeanList();
		currentDate = DateUtil.getCurrentDate();
		int defnId = newArcDefnBean.getDefId();
		for (ProcessStepBean processStepBeanObj : processStepBeanObjList) {

			String pauseAllowedFlag = processStepBeanObj.getPauseFlag() ? "Y" : "N";
			String skipAllowedFlag = processStepBeanObj.getSkipFlag() ? "Y" : "N";
			String notifyAllowedFlag = processStepBeanObj.getNotifyFlag() ? "Y" : "N";
			String rowCountReportFlag = processStepBeanObj.getRowCountReportFlag() ? "Y" : "N";
			// getStepSequence() is a string converted with new Integer, so a non-numeric sequence
			// throws NumberFormatException. The row-count flag is the last bind value, after the
			// time and user pairs.
			amJdbcTemplate.update("ARCHIVE#ARC_DEFN_STEPS#INSERT", homePlatformId, new Object[] { new Integer(defnId),
					new Integer(processStepBeanObj.getProcessStepId()), processStepBeanObj.getProgramDesc(),
					new Integer(processStepBeanObj.getStepSequence()), pauseAllowedFlag, skipAllowedFlag,
					notifyAllowedFlag, processStepBeanObj.getPreProcessCMD(),
					processStepBeanObj.getPostprocessCMD(), currentDate, new Integer(newArcDefnBean.getUserId()),
					currentDate, new Integer(newArcDefnBean.getUserId()), rowCountReportFlag });
		}
	}

	public List<ProcessBean> getProcessDetailsForProcessID(String processID) {

		List<ProcessBean> processBeanList = new ArrayList<ProcessBean>();

		// The id is trimmed before binding, and a null id throws NullPointerException.
		processBeanList = amJdbcTemplate.query("ARCHIVE#PROCESS_DETAILS#FOR_PROCESS_NAME#SELECT", homePlatformId,
				new Object[] { processID.trim() }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessBean processBeanObj = new ProcessBean();
						processBeanObj.setProcessId(rs.getInt("PROCESS_ID"));
						processBeanObj.setProcessName(rs.getString("PROCESS_NAME"));
						processBeanObj.setProcessDesc(rs.getString("PROCESS_DESC"));
						// PRODUCT_ID is read as text, trimmed and parsed. A null or non-numeric
						// value throws during mapping and ends the query.
						processBeanObj.setProductID(Integer.parseInt(rs.getString("PRODUCT_ID").trim()));
						processBeanObj.setEnabledFlag(rs.getString("ENABLED_FLAG"));

						return processBeanObj;
					}
				});
		return processBeanList;
	}

	public ProcessBean getProcessDetailsForProcessName(String processName) {

		// The bean made here is replaced by the single row that queryForObject maps.
		ProcessBean processBean = new ProcessBean();

		processBean = (ProcessBean) amJdbcTemplate.queryForObject(
				"ARCHIVE#GET_PROCESS_DETAILS_FOR_PROCESS_NAME#SELECT", homePlatformId,
				new Object[] { processName.trim() }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessBean processBeanObj = new ProcessBean();
						processBeanObj.setProcessId(rs.getInt("PROCESS_ID"));
						processBeanObj.setProcessName(rs.getString("PROCESS_NAME"));
						processBeanObj.setProcessDesc(rs.getString("PROCESS_DESC"));
						processBeanObj.setProductID(Integer.parseInt(rs.getString("PRODUCT_ID").trim()));
						processBeanObj.setEnabledFlag(rs.getString("ENABLED_FLAG"));

						return processBeanObj;
					}
				});
		return processBean;
	}

	/**
	 * Writes one step row per step in the bean. Unlike the copy variant it stores the allowed
	 * flags, which is what getProcessStepBean loads for a new definition.
	 */
	public void insertArcDefnStepDetails(ArchiveDefinitionBean arcDefnBean) {

		List<ProcessStepBean> processStepBeanObjList = arcDefnBean.getProcessStepBeanList();

		currentDate = DateUtil.getCurrentDate();
		boolean restoreFlag = arcDefnBean.isRestoreFlag();
		int defnId = 0;
		// The definition is found the same way insertArcDefnAttributes finds it, so the header row
		// must already exist.
		if (restoreFlag) {
			defnId = getRestoreDefId(arcDefnBean.getArcDefName(), arcDefnBean.getSelectedSrcRepId(),
					arcDefnBean.getSelectedDestRepId(), arcDefnBean.getSelectedProcessId(),
					arcDefnBean.getCreatedDate(), arcDefnBean.getUserId());
		} else {
			defnId = getDefId(arcDefnBean.getArcDefName());
		}

		for (ProcessStepBean processStepBeanObj : processStepBeanObjList) {

			String pauseAllowedFlag = processStepBeanObj.getPauseAllowedFlag() ? "Y" : "N";
			String skipAllowedFlag = processStepBeanObj.getSkipAllowedFlag() ? "Y" : "N";
			String notifyAllowedFlag = processStepBeanObj.getNotifyAllowedFlag() ? "Y" : "N";
			String rowCountReportFlag = processStepBeanObj.getRowCountReportAllowedFlag() ? "Y" : "N";
			amJdbcTemplate.update("ARCHIVE#ARC_DEFN_STEPS#INSERT", homePlatformId, new Object[] { new Integer(defnId),
					new Integer(processStepBeanObj.getProcessStepId()), processStepBeanObj.getProgramDesc(),
					new Integer(processStepBeanObj.getStepSequence()), pauseAllowedFlag, skipAllowedFlag,
					notifyAllowedFlag, processStepBeanObj.getPreProcessCMD(),
					processStepBeanObj.getPostprocessCMD(), currentDate, new Integer(arcDefnBean.getUserId()),
					currentDate, new Integer(arcDefnBean.getUserId()), rowCountReportFlag });
		}
	}

	/**
	 * Writes one definition-entity row per entity. The definition id is always found by name
	 * through getDefId, even when the bean is a restore definition.
	 */
	public void insertEntityDetails(ArchiveDefinitionBean arcDefnBean) {

		List<EntityBean> entityBeanObjList = arcDefnBean.getEntitiesList();
		int defnId = getDefId(arcDefnBean.getArcDefName());

		String enableType = null;
		int policyId = 0;
		int roleId = 0;
		int entityId =0;
		currentDate = DateUtil.getCurrentDate();
		for (EntityBean entityBeanObj : entityBeanObjList) {

			// These values are reset for each entity so that a policy, role or enabled flag cannot
			// carry over from the previous entity.
			enableType = "N";
			policyId = 0;
			roleId = 0;
			entityId = 0;
			// Only "on", in any case, enables the entity. A null value or any other text stores
			// "N".
			if ("on".equalsIgnoreCase(entityBeanObj.getEnabledType())) {
				enableType = "Y";
			}
			if (entityBeanObj.getPolicyId() != 0){
				policyId = entityBeanObj.getPolicyId();
			
			}
			if (entityBeanObj.getEntityId() != 0) {
				entityId = entityBeanObj.getEntityId();
			
			}
			// For entity id 1027, and only when a policy is set, the labelled update is also run
			// with the policy and the definition id, before the entity row is inserted.
			if (entityId == 1027 && policyId !=0){
				amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ENTITY#UPDATE", homePlatformId, new Object[] {
						new Integer(policyId), new Integer(defnId)});
			}
			if (entityBeanObj.getRoleId() != 0){
				roleId = entityBeanObj.getRoleId();
			
			}
			
			// The entity id bound here comes straight from the bean, not from the local copy. The
			// bind order after the time and user pairs is report type, enabled flag, policy,
			// entity-policy id, role.
			amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ENTITY#INSERT", homePlatformId,
					new Object[] { new Integer(entityBeanObj.getEntityId()), new Integer(defnId), currentDate,
							new Integer(arcDefnBean.getUserId()), currentDate, new Integer(arcDefnBean.getUserId()),
							entityBeanObj.getReportType(), enableType,
							new Integer(policyId),new Integer(entityBeanObj.getEntityPolicyId()),new Integer(roleId) });

		}

	}

	/**
	 * Must run after insertEntityDetails, because each parameter row hangs off the
	 * definition-entity id that getDefEntityId finds. If that lookup fails, the rows are written
	 * with -1.
	 */
	public void insertEntityParamDetails(ArchiveDefinitionBean arcDefnBean) throws Exception {

		List<EntityBean> entityBeanObjList = arcDefnBean.getEntitiesList();
		int defnId = getDefId(arcDefnBean.getArcDefName());
		currentDate = DateUtil.getCurrentDate();

		// Fetched once for the whole call and used for every password parameter.
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor", getHomePlatformId());

		for (EntityBean entityBeanObj : entityBeanObjList) {
			List<EntityParamBean> entityParamBeanObjList = entityBeanObj.getEntityParams();
			int arcDefnEntityId = getDefEntityId(entityBeanObj.getEntityId(), defnId);
			for (EntityParamBean entityParamBeanObj : entityParamBeanObjList) {

				// For type "T" the shown value is also used as the stored value.
				if ("T".equals(entityParamBeanObj.getParamDataType()))
					entityParamBeanObj.setParamValue(entityParamBeanObj.getParamDisplayValue());

				// A non-empty password is encrypted, and the ciphertext replaces both the value
				// and the shown value on the bean itself. An empty or null password is written as
				// it is.
				if ("PASSWORD".equals(entityParamBeanObj.getParamDataType())
						&& entityParamBeanObj.getParamDisplayValue() != null
						&& entityParamBeanObj.getParamDisplayValue().length() > 0) {
					String encryptedString = encryptor.encrypt(entityParamBeanObj.getParamDisplayValue());
					entityParamBeanObj.setParamValue(encryptedString);
					entityParamBeanObj.setParamDisplayValue(encryptedString);
				}

				// Null value and null shown value are both stored as "". The shown value is the
				// last bind value.
				amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ENTITY_PARAMS#INSERT", homePlatformId, new Object[] {
						new Integer(arcDefnEntityId), new Integer(entityParamBeanObj.getEntityParamId()),
						entityParamBeanObj.getParamValue() == null ? "" : entityParamBeanObj.getParamValue(),
						currentDate, new Integer(arcDefnBean.getUserId()), currentDate,
						new Integer(arcDefnBean.getUserId()),
						entityParamBeanObj.getParamDisplayValue() == null ? "" : entityParamBeanObj.getParamDisplayValue() });
			}
		}
	}

	/**
	 * Any exception from the lookup is caught and -1 is returned, so a caller gets -1 instead of
	 * an error.
	 */
	public int getDefEntityId(int entityId, int defnId) throws Exception {
		int arcDefEntityId = -1;
		try {
			arcDefEntityId = amJdbcTemplate.queryForInt("ARCHIVE#GET_ARC_DEFN_ENTITY_ID#SELECT", homePlatformId,
					new Object[] { new Integer(entityId), new Integer(defnId) });
		} catch (Exception e) {

		}
		return arcDefEntityId;
	}

	/**
	 * 
	 * @param defName
	 * @return int for ArcDefId
	 */
	public int getDefId(String defName) {
		// Unlike getDefEntityId this does not catch failures, so a failing lookup throws. The
		// initial -1 is always replaced when the query returns.
		int arcDefId = -1;
		arcDefId = amJdbcTemplate.queryForInt("ARCHIVE#GET_ARC_DEFN_ID#SELECT", homePlatformId,
				new Object[] { defName });

		return arcDefId;
	}

	/**
	 * 
	 * @param scourceRepId
	 *            source repository id
	 * @return the pfv id of the source repository
	 */

	public int getPfvId(int scourceRepId) {
		// Returns the single integer that the labelled statement yields for the source repository,
		// with no handling of failure.
		int pfvId = -1;
		pfvId = amJdbcTemplate.queryForInt("ARCHIVE#PFV_ID#SELECT", homePlatformId,
				new Object[] { new Integer(scourceRepId) });
		return pfvId;
	}

	/**
	 * 
	 * @param defId
	 *            definition id
	 * @return count of the move file steps of the definition
	 */

	public int getMoveFileDAOImpleStepsCount(int defId) {
		int count = 0;
		// Returns the count from the labelled statement for the definition id.
		count = amJdbcTemplate.queryForInt("ARCHIVE#GET_MoveFileDAOImpl_SETPS#COUNT", homePlatformId, new Object[] {
				new Integer(defId) });
		return count;
	}

	/**
	 * @return true if no archive definition with the given name exists
	 */
	public boolean getArcDefName(String arcDefName) {
		// Returns true only when the count of definitions with this name is 0. A count of 1 or 2
		// gives false.
		boolean status = false;
		int count = 0;
		count = amJdbcTemplate.queryForInt("ARCHIVE#ARC_DEFN_NAME#SELECT", homePlatformId,
				new Object[] { arcDefName });
		if (count == 0) {
			status = true;

		}

		return status;
	}

	public List<LookupBean> getReportTypeList(String lookUpType) {

		List<LookupBean> reportTypeList = amJdbcTemplate.query("ARCHIVE#AM_REPORT_TYPE#SELECT", homePlatformId,
				new Object[] { lookUpType }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						LookupBean reportTypeBean = new LookupBean();
						reportTypeBean.setReportTypeCode(rs.getString(1));
						reportTypeBean.setReportMeaning(rs.getString(2));

						return reportTypeBean;
					}
				});
		return reportTypeList;
	}

	/**
	 * Returns true when the labelled count for the source repository is positive, and false when
	 * it is 0.
	 */
	public boolean getStagingUserStatus(int srcRepId) {
		boolean status = false;
		int count = 0;
		count = amJdbcTemplate.queryForInt("ARCHIVE#AM_STAGING_USER#SELECT", homePlatformId,
				new Object[] { new Integer(srcRepId) });
		if (count > 0) {
			status = true;
		}
		return status;
	}

	/**
	 * Reads a single string column as the description of one operator id.
	 */
	public String getOperatorDesc(int operatorId) {
		String operatorDesc = amJdbcTemplate.queryForObject("ARCHIVE#AM_OPERATOR_DESC#SELECT",
				homePlatformId, new Object[] { new Integer(operatorId) }, String.class);

		return operatorDesc;
	}
	
	
	/**
	 * This will execute SQL statement referenced by statementLabel on platformToExecute database
	 * and return the result retrived via query.
	 * SqlStatement is expected to have SELECT command only .  
	 */
	public List<String> getListForLabel(String statementLabel, int platformToExecute) {
		// Runs on the platform the caller passes, not the home platform, with no bind values. The
		// statement must return a TABLESPACE_NAME column, since only that column is read.
		List<String> listofValues = amJdbcTemplate.query(statementLabel, platformToExecute, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String tableSpaceName = rs.getString("TABLESPACE_NAME");
				return tableSpaceName;
			}
		});
		return listofValues;
	}

	public List<ArchiveDefinitionBean> getArchiveDefList() {
		// Each row is mapped by column position, and the creation date in column 8 is formatted
		// with DATE_FORMAT.
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		sdfObjDate.applyPattern(DATE_FORMAT);

		List<ArchiveDefinitionBean> archiveDefList = new ArrayList<ArchiveDefinitionBean>();
		archiveDefList = amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_DEF_LIST#SELECT", homePlatformId,
				new Object[] { "ILM_AUDIT_ARCHIVE_DFN" }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

						ArchiveDefinitionBean archiveDefinitionBeanObj = new ArchiveDefinitionBean();
						archiveDefinitionBeanObj.setDefId(rs.getInt(1));
						archiveDefinitionBeanObj.setArcDefName(rs.getString(2));
						archiveDefinitionBeanObj.setArcDefDesc(rs.getString(3));
						archiveDefinitionBeanObj.setProcessName(rs.getString(4));
						archiveDefinitionBeanObj.setDataSource(rs.getString(5));
						archiveDefinitionBeanObj.setDataDestination(rs.getString(6));
						archiveDefinitionBeanObj.setCreatedBy(rs.getString(7));
						archiveDefinitionBeanObj.setCreatedDate(sdfObjDate.format(rs.getDate(8)));

						return archiveDefinitionBeanObj;
					}
				});

		return archiveDefList;
	}

	/**
	 * Builds case-insensitive prefix patterns from the filter bean, a process-code list and an
	 * optional date range, then runs the filter statement. Any exception is printed and an empty
	 * list is returned.
	 */
	public List<ArchiveDefinitionBean> getArchDefFileterList(ArchiveDefinitionBean archDefnFilterBean, String startDate,
			String endDate) {
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		sdfObjDate.applyPattern(DATE_FORMAT);

		SimpleDateFormat sDtFmt = new SimpleDateFormat();
		sDtFmt.applyPattern("MM-dd-yyyy");

		List<ArchiveDefinitionBean> archiveDefFilterList = new ArrayList<ArchiveDefinitionBean>();
		String createdDate = "";
		java.sql.Date eDate = null;
		java.sql.Date stDate = null;
		String defnName, defnDesc, processName, createdBy, srcRep, destRep;
		// A non-empty text filter is upper-cased and becomes a prefix pattern, so "sales" becomes
		// "SALES%". A null or empty filter becomes "%" and matches every value.
		if (archDefnFilterBean.getArcDefName() != null && !archDefnFilterBean.getArcDefName().equals("")) {
			defnName = "" + (archDefnFilterBean.getArcDefName()).toUpperCase() + "%";
		} else {
			defnName = "%";
		}
		if (archDefnFilterBean.getArcDefDesc() != null && !archDefnFilterBean.getArcDefDesc().equals("")) {
			defnDesc = "" + (archDefnFilterBean.getArcDefDesc()).toUpperCase() + "%";
		} else {
			defnDesc = "%";
		}
		if (archDefnFilterBean.getDataSource() != null && !archDefnFilterBean.getDataSource().equals("")) {
			srcRep = "" + (archDefnFilterBean.getDataSource()).toUpperCase() + "%";
		} else {
			srcRep = "%";
		}
		if (archDefnFilterBean.getDataDestination() != null && !archDefnFilterBean.getDataDestination().equals("")) {
			destRep = "" + (archDefnFilterBean.getDataDestination()).toUpperCase() + "%";
		} else {
			destRep = "%";
		}
		
		// The specific process names are tested first. Otherwise the first keyword that matches
		// wins, PURGE before ARCHIVE, so any other name containing PURGE gives
		// ('PURGE_ONLY','ARCHIVE_PURGE'). A name with
		// neither keyword gives ('ARCHIVE_ONLY'), and an empty name gives all three codes.
		if (archDefnFilterBean.getProcessName() != null && !archDefnFilterBean.getProcessName().equals("")) {
			if (archDefnFilterBean.getProcessName().toUpperCase().contains("PURGE ONLY")) {
				processName = "('PURGE_ONLY')";
			} else if (archDefnFilterBean.getProcessName().toUpperCase().contains("ARCHIVE ONLY")) {
				processName = "('ARCHIVE_ONLY')";
			} else if (archDefnFilterBean.getProcessName().toUpperCase().contains("ARCHIVE & PURGE")) {
				processName = "('ARCHIVE_PURGE')";
			} else if (archDefnFilterBean.getProcessName().toUpperCase().contains("PURGE")) {
				processName = "('PURGE_ONLY','ARCHIVE_PURGE')";
			} else if (archDefnFilterBean.getProcessName().toUpperCase().contains("ARCHIVE")) {
				processName = "('ARCHIVE_ONLY','ARCHIVE_PURGE')";
			} else {
				processName = "('ARCHIVE_ONLY')";
			}
		} else {
			processName = "('ARCHIVE_ONLY','PURGE_ONLY','ARCHIVE_PURGE')";
		}

		if (archDefnFilterBean.getCreatedBy() != null && !archDefnFilterBean.getCreatedBy().equals("")) {
			createdBy = "" + (archDefnFilterBean.getCreatedBy()).toUpperCase() + "%";
		} else {
			createdBy = "%";
		}
		// created date filter: 1 = last day, 2 = last week, 3 = last month, 4 = given range
		try {
			// For codes 1, 2 and 3 the end is now and the start is the same calendar moved back a
			// day, seven days or a month. Code 4 parses both caller strings with DATE_FORMAT. Any
			// other code, or an empty one, leaves both dates null, and then no date condition is
			// added.
			Calendar c1 = Calendar.getInstance();
			if ((archDefnFilterBean.getCreatedDate() != null) && (!archDefnFilterBean.getCreatedDate().equals(""))) {
				if (archDefnFilterBean.getCreatedDate().equals("1")) {
					eDate = new java.sql.Date(c1.getTimeInMillis());
					c1.add(Calendar.DAY_OF_MONTH, -1);
					stDate = new java.sql.Date(c1.getTimeInMillis());
				} else if ((archDefnFilterBean.getCreatedDate()).equals("2")) {
					eDate = new java.sql.Date(c1.getTimeInMillis());
					c1.add(Calendar.DAY_OF_MONTH, -7);
					stDate = new java.sql.Date(c1.getTimeInMillis());
				} else if ((archDefnFilterBean.getCreatedDate()).equals("3")) {
					eDate = new java.sql.Date(c1.getTimeInMillis());
					c1.add(Calendar.MONTH, -1);
					stDate = new java.sql.Date(c1.getTimeInMillis());
				} else if ((archDefnFilterBean.getCreatedDate()).equals("4")) {
					stDate = new java.sql.Date((sdfObjDate.parse(startDate)).getTime());
					eDate = new java.sql.Date((sdfObjDate.parse(endDate)).getTime());
				}

			} else {
				createdDate = "";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			String query = null;
			Object[] args = null;
			// The SQL text is fetched for the label, and the literal token processValues is
			// replaced with the parenthesised code list, such as ('PURGE_ONLY','ARCHIVE_PURGE').
			// The list is pasted into the text and not bound as a parameter.
			query = amJdbcTemplate.getStatement("ARCHIVE#DEFN_LIST#FILTER", homePlatformId);
			query = query.replace("processValues", processName);
			// The range is added only when both ends are set. It is appended to the end of the
			// text, so the statement must end where an AND condition can follow. The start date is
			// bound before the end date.
			if (eDate != null && stDate != null) {
				query = query.concat(" AND AD.CREATION_DATE BETWEEN ? AND ?");
				args = new Object[] { defnName, defnDesc, srcRep, destRep, createdBy, stDate, eDate };
			} else {
				args = new Object[] { defnName, defnDesc, srcRep, destRep, createdBy };
			}
			// The resolved SQL text is passed here rather than a label, together with the five or
			// seven bind values in placeholder order.
			archiveDefFilterList = (ArrayList) amJdbcTemplate.query(query, args, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

					ArchiveDefinitionBean archiveDefnBean = new ArchiveDefinitionBean();
					archiveDefnBean.setDefId(rs.getInt("DEFN_ID"));
					archiveDefnBean.setArcDefName(rs.getString("DEFN_NAME"));
					archiveDefnBean.setArcDefDesc(rs.getString("DEFN_DESC"));
					archiveDefnBean.setProcessName(rs.getString("PROCESS_NAME"));
					archiveDefnBean.setDataSource(rs.getString("DATA_SOURCE"));
					archiveDefnBean.setDataDestination(rs.getString("DATA_DEST"));
					archiveDefnBean.setCreatedBy(rs.getString("CREATED_BY_AMUID"));
					archiveDefnBean.setCreatedDate(sdfObjDate.format(rs.getDate("CREATION_DATE")));
					return archiveDefnBean;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return archiveDefFilterList;

	}

	/**
	 * Maps policy id to policy name for the entity. Only the entity id is bound. Duplicate ids
	 * keep the last name, and no rows give an empty map.
	 */
	public Map<Integer, String> getPolicyName(int destRepId, int entityId) {
		HashMap map = null;
		List policyList = amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_FILTERED_POLICY_LIST#SELECT", homePlatformId,
				new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

						Object[] policyList = new Object[2];
						policyList[0] = new Integer(rs.getInt(1));
						policyList[1] = rs.getString(2);
						return policyList;
					}
				});
		map = new HashMap();
		for (int i = 0; i < policyList.size(); i++) {
			Object[] policyDetails = (Object[]) policyList.get(i);
			map.put(policyDetails[0], policyDetails[1]);
		}
		return map;
	}

	public List<PlatformBean> getPlatformName(int repId) {

		// Only the platform name is read, from the first column.
		List<PlatformBean> platformBeanLst = (ArrayList) amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_PLATFORM_NAME#SELECT",
				homePlatformId, new Object[] { new Integer(repId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						PlatformBean platformBean = new PlatformBean();

						platformBean.setPlatformName(rs.getString(1));
						return platformBean;
					}
				});
		return platformBeanLst;
	}

	/**
	 * Runs the statement on the platform of the source repository, found through
	 * DataRepositoryDAO, and not on the home platform. The repository id is bound four times, and
	 * any non-zero result gives true.
	 */
	public boolean getIncludeRefData(int selectedSrcRepId) {
		boolean status = false;
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO",
				getHomePlatformId());
		int sourcePlatformId = dataRepositoryDAO.getPlatformIdOfRepository(selectedSrcRepId);
		int result = amJdbcTemplate.queryForInt("ARCHIVE#INCLUDE_REF_DATA#SELECT", sourcePlatformId, new Object[] {
				selectedSrcRepId, selectedSrcRepId, selectedSrcRepId, selectedSrcRepId });
		if (result != 0) {
			status = true;

		}
		return status;
	}

	/**
	 * Returns true when the labelled update changes at least one row, and false when it changes
	 * none.
	 */
	public boolean deleteArchiveDefn(int defnId) {
		boolean status = false;
		int result = amJdbcTemplate.update("ARCHIVE#AM_ARCHIVE_DEFN_DELETE#UPDATE", homePlatformId,
				new Object[] { new Integer(defnId) });
		if (result != 0) {
			status = true;
		}
		return status;
	}

	public ArchiveDefinitionBean getArchiveDefDetails(int defnId) {

		// Columns are read by position. Column 5 is the destination repository and column 6 is the
		// source, in the reverse of the order the setters' names might suggest.
		ArchiveDefinitionBean archiveDefinitionObj = (ArchiveDefinitionBean) amJdbcTemplate.queryForObject(
				"ARCHIVE#AM_ARCHIVE_DEFN_DETAILS#SELECT", homePlatformId, new Object[] { new Integer(defnId) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ArchiveDefinitionBean archiveDefinitionObj = new ArchiveDefinitionBean();
						archiveDefinitionObj.setDefId(rs.getInt(1));
						archiveDefinitionObj.setArcDefName(rs.getString(2));
						archiveDefinitionObj.setArcDefDesc(rs.getString(3));
						archiveDefinitionObj.setSelectedProcessId(rs.getInt(4));
						archiveDefinitionObj.setSelectedDestRepId(rs.getInt(5));
						archiveDefinitionObj.setSelectedSrcRepId(rs.getInt(6));
						return archiveDefinitionObj;
					}
				});
		return archiveDefinitionObj;
	}

	/**
	 * Works like getRepositoryAttrList, but reads ATTR_VALUE, the value saved for the definition
	 * and repository, instead of DEFAULT_VALUE. It binds definition and repository ids after the
	 * first three values, and builds the dropdown the same way.
	 */
	public List<RepositoryAttributeBean> getRepositoryAttrDetails(int platformId, int repTypeId, int processId,
			int defnId, int repId) {
		List<RepositoryAttributeBean> repositoryAttrBeanList = new ArrayList<RepositoryAttributeBean>();
		repositoryAttrBeanList = amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_REPOSITORY_DETAILS#SELECT", homePlatformId,
				new Object[] { new Integer(platformId), new Integer(processId), new Integer(repTypeId),
						new Integer(defnId), new Integer(repId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						RepositoryAttributeBean repAttrBeanObj = new RepositoryAttributeBean();
						repAttrBeanObj.setAttributeId(rs.getInt("ATTR_ID"));
						repAttrBeanObj.setAttributeName(rs.getString("ATTR_NAME"));
						repAttrBeanObj.setAttributePrompt(rs.getString("ATTR_PROMPT"));
						repAttrBeanObj.setAttributeValue(rs.getString("ATTR_VALUE"));
						repAttrBeanObj.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
						repAttrBeanObj.setStatementLable(rs.getString("STATEMENT_LABEL"));

						if (rs.getString("STATEMENT_LABEL") != null && "Y".equals(rs.getString("QUERY_HOME"))) {
							Map map = new HashMap();
							List<String[]> rows = getAmJdbcTemplate().query(rs.getString("STATEMENT_LABEL"),
									getHomePlatformId(), new RowMapper() {
										public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
											return new String[] { rs.getString(1), rs.getString(2) };
										}
									});
							for (String[] row : rows) {
								map.put(row[0], row[1]);
							}
							repAttrBeanObj.setDropdownNameValues(map);
						}

						repAttrBeanObj.setQueryOnHome(rs.getString("QUERY_HOME"));
						repAttrBeanObj.setAttributeDisplayElement(rs.getString("ATTR_DISPLAY_ELEMENT"));
						return repAttrBeanObj;
					}
				});
		return repositoryAttrBeanList;
	}

	/**
	 * Mixes positional columns 1 to 5 with named columns. The first five select columns must keep
	 * their order: definition-entity id, entity id, report type, enabled flag, policy.
	 */
	public List<EntityBean> getEntitiesForDefn(int defnId) {

		List<EntityBean> entityBeanLst = (ArrayList) amJdbcTemplate.query("ARCHIVE#ALL_ENTITY_FOR_DEFN#SELECT",
				homePlatformId, new Object[] { new Integer(defnId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityBean entityBeanObj = new EntityBean();
						entityBeanObj.setDefnEntityId(rs.getInt(1));
						entityBeanObj.setEntityId(rs.getInt(2));
						entityBeanObj.setReportType(rs.getString(3));
						entityBeanObj.setEnabledType(rs.getString(4));
						entityBeanObj.setPolicyId(rs.getInt(5));
						entityBeanObj.setEntityPolicyId(rs.getInt("ENTITY_POLICY_ID"));
						entityBeanObj.setMetaApplicationId(rs.getInt("META_APPLICATION_ID"));
						entityBeanObj.setRoleId(rs.getInt("ROLE_ID"));
						return entityBeanObj;
					}
				});
		return entityBeanLst;
	}

	public EntityBean getEntityName(int entityId) {

		// Reads name and description for a single entity id.
		EntityBean entityBeanLst = (EntityBean) amJdbcTemplate.queryForObject("ARCHIVE#ALL_ENTITY_NAME#SELECT",
				homePlatformId, new Object[] { new Integer(entityId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityBean entityBeanObj = new EntityBean();
						entityBeanObj.setEntityName(rs.getString(1));
						entityBeanObj.setEntityDesc(rs.getString(2));
						return entityBeanObj;
					}
				});
		return entityBeanLst;
	}

	/**
	 * Loads parameter definitions with the values saved for the definition.
	 */
	public List<EntityParamBean> getEntityParamsForDefn(int entityId, int defnId) {
		List<EntityParamBean> entityParams = amJdbcTemplate.query("ARCHIVE#ENTITIE_PARAMS_FOR_DEFN#SELECT",
				homePlatformId, new Object[] { new Integer(entityId), new Integer(defnId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						EntityParamBean entityParamBean = new EntityParamBean();
						entityParamBean.setEntityParamId(rs.getInt("ENTITY_PARAM_ID"));
						entityParamBean.setParamName(rs.getString("PARAM_NAME"));
						entityParamBean.setPrompt(rs.getString("PROMPT"));
						entityParamBean.setParamDataType(rs.getString("PARAM_DATA_TYPE"));
						entityParamBean.setMandatoryFlag(rs.getString("MANDATORY_FLAG"));
						entityParamBean.setParamLOVId(rs.getInt("LOV_ID"));
						entityParamBean.setParamValue(rs.getString("PARAM_VALUE"));
						entityParamBean.setParamDisplayValue(rs.getString("PARAM_DISPLAY_VALUE"));

						// Reverses the encryption done by insertEntityParamDetails, putting the
						// decrypted password back into both the value and the shown value. The
						// encryptor is fetched again for each password row. A decryption failure
						// is rethrown unchecked, which ends the whole query.
						if ("PASSWORD".equals(entityParamBean.getParamDataType())
								&& entityParamBean.getParamDisplayValue() != null
								&& entityParamBean.getParamDisplayValue().length() > 0) {

							Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor", getHomePlatformId());
							String decryptedString;
							try {
								decryptedString = encryptor.decrypt(entityParamBean.getParamDisplayValue());
								entityParamBean.setParamValue(decryptedString);
								entityParamBean.setParamDisplayValue(decryptedString);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}

						return entityParamBean;
					}
				});
		return entityParams;
	}

	public List<ProcessStepBean> getProcessStepBeanForDefn(int processId, int defnId) {

		// Loads both the allowed flags and the chosen flags and commands of each step.
		// insertCopyArcDefnStepDetails relies on the chosen flags loaded here.
		List<ProcessStepBean> processStepBeanLst = amJdbcTemplate.query("ARCHIVE#PROCESS_STEP_FOR_DEFN#SELECT",
				homePlatformId, new Object[] { new Integer(processId), new Integer(defnId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessStepBean processStepBean = new ProcessStepBean();
						processStepBean.setProcessId(rs.getInt("PROCESS_ID"));
						processStepBean.setProgramDesc(rs.getString("PROGRAM_DESC"));
						processStepBean.setProgramName(rs.getString("PROGRAM_NAME"));
						processStepBean.setProcessStepId(rs.getInt("PROCESS_STEP_ID"));
						processStepBean.setProgramId(rs.getString("PROGRAM_ID"));
						processStepBean.setStepSequence(rs.getString("STEP_SEQ"));
						processStepBean.setEnabledFlag("Y".equals(rs.getString("ENABLED_FLAG")) ? true : false);
						processStepBean.setNotifyAllowedFlag("Y".equals(rs.getString("NOTIFY_ALLOWED_FLAG")) ? true
								: false);
						processStepBean.setPauseAllowedFlag("Y".equals(rs.getString("PAUSE_ALLOWED_FLAG")) ? true
								: false);
						processStepBean.setSkipAllowedFlag("Y".equals(rs.getString("SKIP_ALLOWED_FLAG")) ? true : false);
						processStepBean.setRowCountReportAllowedFlag("Y".equals(rs
								.getString("ROWCOUNT_REPORT_ALLOWED_FLAG")) ? true : false);
						processStepBean.setPreProcessCMDAllowedFlag("Y".equals(rs
								.getString("PRE_PROCESS_CMD_ALLOWED_FLAG")) ? true : false);
						processStepBean.setPostprocessCMDAllowedFlag("Y".equals(rs
								.getString("POST_PROCESS_CMD_ALLOWED_FLAG")) ? true : false);

						processStepBean.setNotifyFlag("Y".equals(rs.getString("NOTIFY_FLAG")) ? true : false);
						processStepBean.setPauseFlag("Y".equals(rs.getString("PAUSE_FLAG")) ? true : false);
						processStepBean.setSkipFlag("Y".equals(rs.getString("SKIP_FLAG")) ? true : false);
						processStepBean.setRowCountReportFlag("Y".equals(rs.getString("ROWCOUNT_REPORT_FLAG")) ? true
								: false);
						processStepBean.setPreProcessCMD(rs.getString("PRE_PROCESS_CMD"));
						processStepBean.setPostprocessCMD(rs.getString("POST_PROCESS_CMD"));

						return processStepBean;
					}
				});
		return processStepBeanLst;
	}

	/**
	 * Updates the header row found by getDefId on the bean. Only one timestamp and user id are
	 * bound, for the last update, and the definition id is the final bind value.
	 */
	public void updateArcDefnDetails(ArchiveDefinitionBean arcDefnBean, boolean draft) {
		final String defnName = arcDefnBean.getArcDefName();
		final String defnDesc = arcDefnBean.getArcDefDesc();
		int processId = arcDefnBean.getSelectedProcessId();
		int srcRepId = arcDefnBean.getSelectedSrcRepId();
		int destRepId = arcDefnBean.getSelectedDestRepId();
		int userID = arcDefnBean.getUserId();
		String draftFlag = draft ? "N" : "P";
		currentDate = DateUtil.getCurrentDate();

		amJdbcTemplate.update("ARCHIVE#ARC_DEFN_DETILS#UPDATE", homePlatformId,
				new Object[] { new Integer(processId), new Integer(destRepId), new Integer(srcRepId), defnName,
						defnDesc, draftFlag, currentDate, new Integer(userID), new Integer(arcDefnBean.getDefId()) });

	}

	/**
	 * Deletes every attribute row of the definition and then reinserts them.
	 * insertArcDefnAttributes finds the definition id again by name or restore key, so that key
	 * must still lead to the same definition id.
	 */
	public void updateArcDefnAttributes(ArchiveDefinitionBean arcDefnBean) {
		int defintionId = arcDefnBean.getDefId();
		amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ATTR_VALUES#DELETE", homePlatformId, new Object[] { new Integer(
				defintionId) });
		insertArcDefnAttributes(arcDefnBean);
	}

	public void updateArcDefnStepDetails(ArchiveDefinitionBean arcDefnBean) {

		int defnId = arcDefnBean.getDefId();
		// Deletes the steps by the bean's id, and insertArcDefnStepDetails then finds the id again
		// before reinserting.
		amJdbcTemplate.update("ARCHIVE#ARC_DEFN_STEPS#DELETE", homePlatformId, new Object[] { new Integer(defnId) });
		insertArcDefnStepDetails(arcDefnBean);

	}

	/**
	 * Deletes the saved parameter rows of each entity in the bean's list, finding each
	 * definition-entity id with getDefEntityId.
	 */
	private void updateEntityParamDetails(ArchiveDefinitionBean arcDefnBean) throws Exception {

		List<EntityBean> entityBeanObjList = arcDefnBean.getEntitiesList();
		int defnId = arcDefnBean.getDefId();

		for (EntityBean entityBeanObj : entityBeanObjList) {

			int arcDefnEntityId = getDefEntityId(entityBeanObj.getEntityId(), defnId);
			amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ENTITY_PARAMS#DELETE", homePlatformId,
					new Object[] { new Integer(arcDefnEntityId) });
		}
	}

	/**
	 * The order matters. Parameter rows are deleted while the old definition-entity rows still
	 * exist to find their ids. The entity rows are then deleted and reinserted, and the parameters
	 * are inserted last against the new definition-entity ids.
	 */
	public void updateEntityDetails(ArchiveDefinitionBean arcDefnBean) throws Exception {
		updateEntityParamDetails(arcDefnBean);
		int defnId = arcDefnBean.getDefId();
		amJdbcTemplate.update("ARCHIVE#ARC_DEFN_ENTITY#DELETE", homePlatformId, new Object[] { new Integer(defnId) });
		insertEntityDetails(arcDefnBean);
		insertEntityParamDetails(arcDefnBean);
	}

	/**
	 * Links the restore definition, found by its full restore key, to the job id.
	 */
	public void insertDefRestoreJob(ArchiveDefinitionBean arcDefnBean, int jobId) {
		currentDate = DateUtil.getCurrentDate();
		int defnId = getRestoreDefId(arcDefnBean.getArcDefName(), arcDefnBean.getSelectedSrcRepId(),
				arcDefnBean.getSelectedDestRepId(), arcDefnBean.getSelectedProcessId(), arcDefnBean.getCreatedDate(),
				arcDefnBean.getUserId());
		int userID = arcDefnBean.getUserId();
		amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_JOB#INSERT", homePlatformId, new Object[] {
				new Integer(defnId), new Integer(jobId), currentDate, new Integer(userID), currentDate,
				new Integer(userID) });

	}
	
    /**
     * Records the entity and interim table for a restore definition, found by its full restore
     * key. getDefRestoreTransId can find the new row by the same three ids.
     */
    public void insertDefRestoreTrans(ArchiveDefinitionBean arcDefnBean, int entityId, int interimTableId) {		
		currentDate = DateUtil.getCurrentDate();
		int defnId = getRestoreDefId(arcDefnBean.getArcDefName(), arcDefnBean.getSelectedSrcRepId(),
				arcDefnBean.getSelectedDestRepId(), arcDefnBean.getSelectedProcessId(), arcDefnBean.getCreatedDate(),
				arcDefnBean.getUserId());
		int userID = arcDefnBean.getUserId();
		amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS#INSERT", homePlatformId, new Object[] {
				new Integer(defnId), new Integer(entityId), new Integer(interimTableId), currentDate, new Integer(userID), currentDate,
				new Integer(userID) });
	}
	
    /**
     * Writes one condition row per parameter under an existing restore-transaction id. The created
     * and updated user are bound as 1 instead of a caller id.
     */
    public void insertDefRestoreTransParams(List<TxnRestoreParamsBean> txnRestoreParams, int defRestoreTransId ) {		
		currentDate = DateUtil.getCurrentDate();
		int userID = 1;
	
 		for(TxnRestoreParamsBean param : txnRestoreParams){
			amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS#INSERT", homePlatformId, new Object[] {
				new Integer(defRestoreTransId),param.getInterimColumnName(), param.getOperatorValue(), param.getColumnValue(), param.getConditionType(),  currentDate, new Integer(userID), currentDate,
				new Integer(userID) });
		}
	}	

    /**
     * Writes the conditions of each interim column under the restore transaction found for this
     * definition's entity and interim table.
     */
    public void insertDefRestoreTransParams(ArchiveDefinitionBean arcDefnBean, RestoreBean restoreBeanObj ) {		
		currentDate = DateUtil.getCurrentDate();
		int defnId = getRestoreDefId(arcDefnBean.getArcDefName(), arcDefnBean.getSelectedSrcRepId(),
				arcDefnBean.getSelectedDestRepId(), arcDefnBean.getSelectedProcessId(), arcDefnBean.getCreatedDate(), arcDefnBean.getUserId());
		List<InterimDefaultColumnBean> interimDefaultColumnBeanList = restoreBeanObj.getInterimDefaultColumnList();
		int defRestoreTransId = getDefRestoreTransId(defnId, restoreBeanObj.getTransEntityId(), restoreBeanObj.getTransInterimTableId());
		int userID = 1;
	
 		for(InterimDefaultColumnBean interimDefaultColumnBeanObj : interimDefaultColumnBeanList){
 			// Only an exact empty string is skipped. A null column value is still written.
 			if(!"".equals(interimDefaultColumnBeanObj.getColumnValue())){
				amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS#INSERT", homePlatformId, new Object[] {
						new Integer(defRestoreTransId),interimDefaultColumnBeanObj.getColumnName(), interimDefaultColumnBeanObj.getOperatorDisplay(), interimDefaultColumnBeanObj.getColumnValue(), interimDefaultColumnBeanObj.getConditionType(),  currentDate, new Integer(userID), currentDate,
						new Integer(userID) });
 			}
 			// A column with a second value also gets a second row, and the bean's operator is
 			// changed to "<=" first. A column with value 10 and second value 20 gives (its
 			// operator, 10) and then ("<=", 20), each with its own condition type.
 			if(interimDefaultColumnBeanObj.getColumnBetweenValue()!=null){
 				interimDefaultColumnBeanObj.setOperatorDisplay("<=");
 				amJdbcTemplate.update("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS#INSERT", homePlatformId, new Object[] {
						new Integer(defRestoreTransId),interimDefaultColumnBeanObj.getColumnName(), interimDefaultColumnBeanObj.getOperatorDisplay(), interimDefaultColumnBeanObj.getColumnBetweenValue(), interimDefaultColumnBeanObj.getColumnBetweenConditionType(),  currentDate, new Integer(userID), currentDate,
						new Integer(userID) });
 			}
		}
	}

    public int getDefRestoreTransId(int defnId, int entityId, int interimId){
       	
    		// Returns the single integer id for the definition, entity and interim ids, bound in
    		// that order.
    		int defRestoreTransId = amJdbcTemplate.queryForInt("ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_ID#SELECT", homePlatformId, new Object[] {new Integer(defnId), new Integer(entityId), new Integer(interimId) });
    		return defRestoreTransId;
    }    
	/**
	 * 
	 * @param defName
	 * @return int for ArcDefId
	 */
	public int getRestoreDefId(String defName, int sourceId, int destId, int processId, String createDate, int createBy) {
		// Restore definitions are told apart by name, source, destination, process, creation time
		// and creator, not by name alone. Any exception, from parsing the date string or from the
		// query, is rethrown unchecked.
		int arcDefId = -1;
		try {
			// createDate must match "yyyy-MM-dd HH:mm:ss.S". The text that insertArcDefnDetails
			// stores on the bean is what callers pass here, and it is bound as a Timestamp.
			Timestamp createDateTemp = new Timestamp((DateUtil.getDate(createDate, "yyyy-MM-dd HH:mm:ss.S")).getTime());
			arcDefId = amJdbcTemplate.queryForInt("ARCHIVE#RESTORE_DEFN_ID#SELECT", homePlatformId, new Object[] { defName, new Integer(sourceId), new Integer(destId), new Integer(processId), createDateTemp, new Integer(createBy) });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return arcDefId;
	}

	public String getHelpRecord(String windowName) {
		String helpPage = null;
		try {

			// Fetches MenuDAO from the factory without a platform id and wraps any failure in an
			// unchecked exception.
			MenuDAO menuDAO = (MenuDAO) AMBeanFactory.get("menuDAO");
			helpPage = menuDAO.getHelpRecord(windowName);
			return helpPage;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
     * Will return the value associated for a given security group identified by parameterId
     * 
     */
    public String getSecurityGroupElementValue(int parameterId, int userId, int repId) {
        // Looks up the security element type for the parameter, then passes it as text to the
        // overload. A failing type lookup returns null without calling the overload.
        int secElementType = -1;
        try {
            secElementType = amJdbcTemplate.queryForInt("ARCHIVE#ENTITY_PARAM#SECURITY_ELEMENT_TYPE#SELECT", homePlatformId, new Object[] { parameterId });
        } catch (DataAccessException e) {
        	 return null;
        }
        return getSecurityGroupElementValue(String.valueOf(secElementType), userId, repId);
    }
    
    /**
     * Makes a new copy of Txn Restore Definition.
     *  
     * 
     */
    public ArchiveDefinitionBean copyTxnRestoreDefinition(int definitionId){
	 // Makes the copy's name unique by adding the current time: a space, then year.month.day
	 // hours:minutes:seconds:milliseconds.
	 SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss:S");
	 java.util.Date now = new java.util.Date();
	 
	 ArchiveWebDefnDAOImpl archiveWebDefnDao = this;
	 ArchiveDefnDAOImpl arcDefDAO = (ArchiveDefnDAOImpl) AMBeanFactory.get("archiveDefnDAO");
	 // The definition is loaded twice. arcDefBean is renamed and saved as the copy, and
	 // oldArcDefBean keeps the original ids for reading its steps.
	 ArchiveDefinitionBean arcDefBean = archiveWebDefnDao.getArchiveDefDetails(definitionId);
	 ArchiveDefinitionBean oldArcDefBean = archiveWebDefnDao.getArchiveDefDetails(definitionId);
	 int entityId = arcDefDAO.getEntityIdForTxnRestore(definitionId);
	 archiveWebDefnDao.getEntityName(entityId);
	 List<ProcessStepBean> processes = archiveWebDefnDao.getProcessStepBeanForDefn(oldArcDefBean.getSelectedProcessId(), oldArcDefBean.getDefId());
	 oldArcDefBean.setProcessStepBeanList(processes);
	 
	 int interimId = 0;
	 // The interim id comes from the first saved restore parameter. With no parameters it stays 0.
	 List<TxnRestoreParamsBean> txnRestoreParams = arcDefDAO.getTxnRestoreParams(definitionId);
	 if(txnRestoreParams!=null && txnRestoreParams.size()>0)
		 interimId = txnRestoreParams.get(0).getInterimId();
	 
	 String newName = arcDefBean.getArcDefName() + " " + formatter.format(now); 
	 arcDefBean.setArcDefName(newName);
	 // This value is overwritten by insertArcDefnDetails with its own timestamp, and that later
	 // value is the one getRestoreDefId uses.
	 arcDefBean.setCreatedDate(DateUtil.getCurrentDate().toString());
	 arcDefBean.setCreatedBy(new Integer(arcDefBean.getUserId()).toString());
	 	 
	 // Saved as a non-draft ("P"). The new id is then found by name, repositories, process,
	 // creation time and creator.
	 archiveWebDefnDao.insertArcDefnDetails(arcDefBean, false);
	 
	 int newDefId = archiveWebDefnDao.getRestoreDefId(arcDefBean.getArcDefName(), arcDefBean.getSelectedSrcRepId(), arcDefBean.getSelectedDestRepId(), 
			 arcDefBean.getSelectedProcessId(), arcDefBean.getCreatedDate(), new Integer(arcDefBean.getCreatedBy()));
	 
	 arcDefBean.setDefId(newDefId);
	 
	 // The new id must be set first, because the steps, transaction and parameter inserts are all
	 // keyed by it. The parameters go under the transaction id read back just after the
	 // transaction row is inserted.
	 archiveWebDefnDao.insertCopyArcDefnStepDetails(arcDefBean, oldArcDefBean);

	 archiveWebDefnDao.insertDefRestoreTrans(arcDefBean, entityId, interimId);
	 
	 int txnResId = archiveWebDefnDao.getDefRestoreTransId(arcDefBean.getDefId(), entityId, interimId);
		
	 archiveWebDefnDao.insertDefRestoreTransParams(txnRestoreParams, txnResId);
	 
	 return arcDefBean;
 }
	
	
	/**
     * To get the application entity securiy element type
     * return null if securiy element type cannot be obtained
     */
    public String getApplicationSecurityElementType(int userId, int repId){
    	// Returns null when the labelled query fails with a DataAccessException, after logging it.
    	Object[] args = {userId, repId};
        String secElementType = null;
        try{
        	secElementType = amJdbcTemplate.queryForObject("ARCHIVE#SECGRP#GET_APP_SEC_ELEMENT_TYPE", homePlatformId, args, String.class);
        }catch(DataAccessException e){
        	log.error("Security Element Type blank", e);
        }
        return secElementType;

    }
    
    /**
     * To get the entity securiy element type
     * return null if securiy element type cannot be obtained
     */
    public String getEntitySecurityElementType(int userId, int repId){
    	// Same handling as the application variant, with the entity statement label.
    	Object[] args = {userId, repId};
        String secElementType = null;
        try{
        	secElementType = amJdbcTemplate.queryForObject("ARCHIVE#SECGRP#GET_ENTITY_SEC_ELEMENT_TYPE", homePlatformId, args, String.class);
        }catch(DataAccessException e){
        	log.error("Security Element Type blank", e);
        }
        return secElementType;

    }
    
    
    /**
     * Returns the secgroupelement value
     */
    public String getSecurityGroupElementValue(String secElementType, int userId, int repId) {
       	// The bind order is type, user, repository, user, repository. Any DataAccessException is
       	// logged and null is returned.
       	Object[] args = {secElementType, userId, repId, userId, repId};
       	try {
            String securityGroupElementValue = amJdbcTemplate.queryForObject("AM#SECURITYPERMISSION#GET", homePlatformId, args, String.class);
            return securityGroupElementValue;
        } catch (DataAccessException e) {
           log.error("Security Group element Blank", e);
            return null;
        }
   }
    
    public boolean isAccessToRepAllowed(int repId, int userId){
    	
    	DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    	// Checks run in order. Repository type 2 passes when enhanced security is off, and type 0
    	// always passes. Every other case, including type 2 with security on, passes only when the
    	// user has at least one security group for the repository.
    	int repType = dataRepDAO.getRepositoryDetails(repId).getRepTypeId();
    	
    	if((2 == repType) && !isEnhancedSecurityEnforced())
    		return true;
    
    	if(0 == repType)
    			return true;
    	
    	//other source
    	Object[] args = {userId, repId};
    	int count = amJdbcTemplate.queryForInt("ARCHIVE#GET_SECURITY_GROUPS#COUNT", homePlatformId, args);
    	if(count > 0)
    		return true;
    	return false;
    }

    
    /**
     * Reads the ENFORCE_ENHANCED_SECURITY attribute through DataRepositoryDAO with id 0. It is
     * true only for "Y" in any case. A missing attribute, any other value, or an exception (which
     * is logged) gives false.
     */
    public boolean isEnhancedSecurityEnforced(){
    	DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    	    	
    	try{
    		RepositoryAttributeBean repAttrBean = dataRepDAO.getRepositoryAttributeValue("ENFORCE_ENHANCED_SECURITY", 0);
    		if(repAttrBean == null) return false;
    		
    		boolean enforceSecurity = "Y".equalsIgnoreCase(repAttrBean.getAttributeValue());	
    		return enforceSecurity;
    	}catch(Exception e){
    		log.error("Exception while determining the settings for Target Repository security enforcement", e);
    	}
    	return false;
    }
    
    
     /**
      * Maps role id to role name for the entity. Only the entity id is bound, and duplicate ids
      * keep the last name.
      */
     public Map<Integer,String> getRoleName(int destRepId,int entityId){
    	HashMap map = null;
        List roleList = amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_FILTERED_ROLE_LIST#SELECT", homePlatformId,  new Object[]{new Integer(entityId)}, new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            	
            	Object[] roleList = new Object[2];
            	roleList[0] = new Integer(rs.getInt(1));
            	roleList[1] = rs.getString(2);
                 return roleList;
            }        
        });
        map = new HashMap();
        for(int i=0;i<roleList.size();i++){
        	Object[] roleDetails = (Object[])roleList.get(i);
        	map.put(roleDetails[0], roleDetails[1]);
        }
        return map;
    	    	
    }
     
    public List<RolesBean> getRoleDetails(final int entityId) {

		// Runs the labelled statement with no bind values.
		List<RolesBean> roleBeanList = ((ArrayList) amJdbcTemplate.query("ARCHIVE#AM_ARCHIVE_ASSOCIATED_ROLE_DETAILS_LIST#SELECT",
				homePlatformId, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						RolesBean appRetrRoleBean = new RolesBean();
						appRetrRoleBean.setRoleId(rs.getInt("ROLE_ID"));
						appRetrRoleBean.setRoleName(rs.getString("ROLE_NAME"));
						appRetrRoleBean.setRoleDescription(rs.getString("ROLE_DESCRIPTION"));
						String sartDate =rs.getString("START_DATE_ACTIVE");
						
						if(sartDate != null){
							// Takes the text before the first whitespace, such as the date part of
							// a date-time string, parses it as yyyy-MM-dd and stores it as
							// dd-MMM-yyyy. A parse failure is printed and leaves the start date
							// unset. A blank string has no token, so nextToken throws
							// NoSuchElementException outside the try.
							StringTokenizer Tok = new StringTokenizer(sartDate);
						    String sartDt = Tok.nextToken();
							String strTmp= sartDt;
							
						try{
							java.util.Date dtTmp = (new SimpleDateFormat("yyyy-MM-dd")).parse(strTmp);
							String strOutDt = new SimpleDateFormat("dd-MMM-yyyy").format(dtTmp);
							appRetrRoleBean.setStartDateActive(strOutDt);
						} catch(Exception e){
							e.printStackTrace();
						}
						
						}else{
							appRetrRoleBean.setStartDateActive(rs.getString("START_DATE_ACTIVE"));	
						}
						String endDate =rs.getString("END_DATE_ACTIVE");
						
						// The end date is converted the same way. A null end date is stored as
						// null.
						if(endDate != null){
							StringTokenizer Tok1 = new StringTokenizer(endDate);
							
						    String endDt = Tok1.nextToken();
						    	
							try{
								java.util.Date dtTmp = (new SimpleDateFormat("yyyy-MM-dd")).parse(endDt);
								String endOutDt = new SimpleDateFormat("dd-MMM-yyyy").format(dtTmp);
								appRetrRoleBean.setEndDateActive(endOutDt);
							} catch(Exception e){
								e.printStackTrace();
							}
						
						}else{
							appRetrRoleBean.setEndDateActive(rs.getString("END_DATE_ACTIVE"));
						}
						
						return appRetrRoleBean;
					}
				}));
	return roleBeanList;	

	}

}
