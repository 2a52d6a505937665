/*
 * Builds and runs the step that copies one entity table's rows into its table in the staging
 * schema. executeStep prepares the staging table's columns, asks getSelectStmt for a SELECT built
 * from the entity's stored insert statement, and hands that SELECT to a copy DAO along with the
 * commit interval, fetch size and degree of parallelism. getSelectStmt rewrites the FROM and WHERE
 * clauses for interim tables, db links, schema names and restore or history runs. It then builds
 * the column list either as plain quoted columns or, in bulk mode, through
 * getSelectClauseForBulkMode, and may add ROWNUM, retention-date, row-id and entity-table-id
 * columns. The separator, prefix, suffix and hint switch are static values read once from system
 * properties and shared by every instance, while DAOs are looked up from AMBeanFactory on each
 * call, keyed by platform id.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Entity step for the staging insert. It relies on inherited helpers for staging JDBC templates,
 * db link names and status logging, and implements the constants interface so that
 * INVALID_SEPARATORS resolves unqualified.
 */
public class InsertIntoTableDAOImpl extends EntityStepDAOImpl implements
		InformiaArchiveConstants {

	/**
	 * Class-level logger for debug traces of the statement being built; getSelectStmt also writes
	 * through the inherited log field.
	 */
	private static final Log logger = LogFactory.getLog(InsertIntoTableDAOImpl.class);

	/**
	 * Marks that no entity table id is to be appended. The overloads without an entityTableId pass
	 * it, and the last column step in getSelectStmt skips appending the id when it equals this
	 * value.
	 */
	protected static final int APP_ENTITY_TABLE_ID_NOT_IN_USE = 0;

	/**
	 * Separator placed between concatenated columns in bulk mode and passed to the virtual-view
	 * query. After the static block runs it is never null: it is either a validated property value
	 * or the default "#@%".
	 */
	public static String columnSeparator = null;

	/**
	 * Trimmed value of informia.bcp.columnSuffix, or null when that property is unset.
	 */
	public static String columnSuffix = null;

	/**
	 * Trimmed value of informia.bcp.columnPrefix, or null when that property is unset.
	 */
	public static String columnPrefix = null;
	
	/**
	 * When true, getSelectStmt leaves any INFA_SELECT_HINTS comment in the insert statement and
	 * puts no hints in front of the select list.
	 */
	public static boolean ignoreInfaSelectHints = false;
	
	static {
		String propertyValue = System.getProperty("informia.ignoreInfaSelectHints");
		if(null != propertyValue){
			// new Boolean(String) is true only for "true" in any letter case, so a value such as
			// "yes" leaves hints enabled.
			ignoreInfaSelectHints = new Boolean(propertyValue);
		}
		String columnSeparatorTemp = System.getProperty("informia.bcp.columnSeparator");
		String columnSuffixTemp = System.getProperty("informia.bcp.columnSuffix");
		String columnPrefixTemp = System.getProperty("informia.bcp.columnPrefix");
		boolean invalidColumnSeparator=false;
		try
		{
			// A blank or unset separator skips validation and falls through to the default below.
			if(columnSeparatorTemp!=null && (!"".equalsIgnoreCase(columnSeparatorTemp))){
				// Rejects any separator that contains one of the INVALID_SEPARATORS entries
				// anywhere in it, not only as an exact match.
				for(String invalidStr:INVALID_SEPARATORS){
					if(columnSeparatorTemp.contains(invalidStr)){
						invalidColumnSeparator=true;
					}
				}
				if(invalidColumnSeparator){
					throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");
				}
				char character = columnSeparatorTemp.charAt(0);
				// Also rejects a separator made of one repeated character, and so any
				// single-character separator: "##" and "|" both fail, while "#@%" passes this
				// check.
				if(StringUtils.containsOnly(columnSeparatorTemp, new char[]{character})){
					throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");			
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A rejected separator is cleared so that the default below replaces it; the class
			// still loads, and only the stack trace shows the rejection.
			columnSeparatorTemp = null;
		}
		if (columnSeparatorTemp == null || "".equalsIgnoreCase(columnSeparatorTemp)) {
			columnSeparatorTemp = "#@%";
		} 
		// Trimming happens after validation, so leading or trailing spaces are checked but never
		// used.
		columnSeparator = columnSeparatorTemp != null ? columnSeparatorTemp.trim() : null;
		
		columnSuffix = columnSuffixTemp != null ? columnSuffixTemp.trim() : null;
		
		columnPrefix = columnPrefixTemp != null ? columnPrefixTemp.trim() : null;
		
		
	}
	
	/**
	 * Same as the full overload, with no entity table id to append.
	 */
	public String[] getSelectStmt(JdbcTemplate sourceJdbcTemplate,
			EntityTableBean entityTableBean, DefinitionBean definitionBean,
			List<ColumnBean> columnList, String useRowId, int jobId,
			boolean appendJobId, int jobStepId, boolean useBulkMode) throws Exception {
		return getSelectStmt(sourceJdbcTemplate, entityTableBean,
				definitionBean, columnList, useRowId, jobId, appendJobId,
				jobStepId, APP_ENTITY_TABLE_ID_NOT_IN_USE, useBulkMode);
	}

	/**
	 * Passes a null column list, so the columns are read from the source table through
	 * sourceJdbcTemplate; no entity table id is appended.
	 */
	public String[] getSelectStmt(JdbcTemplate sourceJdbcTemplate,
			EntityTableBean entityTableBean, DefinitionBean definitionBean,
			String useRowId, int jobId, boolean appendJobId, int jobStepId, boolean useBulkMode)
			throws Exception {
		return getSelectStmt(sourceJdbcTemplate, entityTableBean,
				definitionBean, null, useRowId, jobId, appendJobId, jobStepId,
				APP_ENTITY_TABLE_ID_NOT_IN_USE, useBulkMode);
	}

	/**
	 * Like the overload above, but passes entityTableId so that the id can be appended as a
	 * literal column when the other conditions allow.
	 */
	public String[] getSelectStmt(JdbcTemplate sourceJdbcTemplate,
			EntityTableBean entityTableBean, DefinitionBean definitionBean,
			String useRowId, int jobId, boolean appendJobId, int jobStepId,
			int entityTableId, boolean useBulkMode) throws Exception {
		return getSelectStmt(sourceJdbcTemplate, entityTableBean,
				definitionBean, null, useRowId, jobId, appendJobId, jobStepId,
				entityTableId, useBulkMode);
	}

	/*
	 * Builds the select statement used to insert the rows of the entity
	 * table. Returns the select statement, the insert degree of parallelism
	 * and a matching count statement.
	 */
	public String[] getSelectStmt(JdbcTemplate sourceJdbcTemplate,
			EntityTableBean entityTableBean, DefinitionBean definitionBean,
			List<ColumnBean> columnList, String useRowId, int jobId,
			boolean appendJobId, int jobStepId, int entityTableId, boolean useBulkMode)
			throws Exception {

		// Looked up now because useMetaSchema later needs it to decide whether source schema names
		// are replaced by the apps schema.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		String strInsertDop = null;
		log.debug("in getSelectStmt() in InsertIntoDestinationDAOImpl.java");
		String selectStatement = null;

		int metaTableId = entityTableBean.getMetaTableId();

		ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());

		// The table type is read through the home platform's metadata DAO, while every later
		// lookup uses the source platform's DAO.
		String tableType = archiveMetadataDao.getTableType(metaTableId);

		// virtual views have their own select statement
		if ("V".equalsIgnoreCase(tableType)) {
			// Virtual views return early with only two elements, the statement and DOP "0", and no
			// count statement at index 2, so callers must not assume three elements.
			selectStatement = archiveMetadataDao.getSelectStmtForVirtualView(
					metaTableId, columnSeparator);
			log.info("selectStatement=" + selectStatement);
			strInsertDop = "0";
			return new String[] { selectStatement, strInsertDop };
		}

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean
						.getSourcePlatformId());
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get(
				"archiveUtilsDAO", definitionBean.getSourcePlatformId());
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getSourcePlatformId());

		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		// The process name selects the restore, history, purge and archive branches further down.
		String processName = archiveDefnDAO.getProcessName(definitionBean
				.getId());

		/*
		 * Strip an INFA_SELECT_HINTS comment from the insert statement; its
		 * hints are placed at the beginning of the select statement.
		 */

		String stmt = entityTableBean.getInsertStmt();
		String selectHints = null;
		if(!ignoreInfaSelectHints){
			StringBuffer stmtWithoutInfaHint = new StringBuffer();
			// The helper fills the buffer in every case, but the statement is swapped only when a
			// non-empty hint was actually extracted, so an insert statement without the comment
			// passes through unchanged.
			selectHints = getInfaSelectHints(stmt, stmtWithoutInfaHint);
			if (null != selectHints && selectHints.length() > 0) {
				stmt = stmtWithoutInfaHint.toString();
			}
		}

		String tableName = entityTableBean.getName();
		String tableSchemaName = entityTableBean.getSchema();

		ArchiveMetadataDAO archiveMetadataDAOForSourcePlatform = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean
						.getSourcePlatformId());
		// Index 0 holds the FROM clause text and index 1 the WHERE clause text; both are
		// normalized per product family version before any rewriting.
		String[] fromWhereClause = archiveMetadataDAOForSourcePlatform
				.getEntityTableFromAndWhereClause(tableSchemaName, tableName,
						stmt, definitionBean, entityTableBean.getEntityId());
		int productFamilyVesrionId = archiveMetadataDAO
				.getProductFamilyVersionId(entityTableBean.getEntityId());

		String fromClause = archiveMetadataDAOForSourcePlatform
				.convertFromWhereClasueToUpperCase(fromWhereClause[0],
						productFamilyVesrionId);
		String whereClause = archiveMetadataDAOForSourcePlatform
				.convertFromWhereClasueToUpperCase(fromWhereClause[1],
						productFamilyVesrionId);
		// staging for table in staging schema
		String stagingSchemaName = definitionBean
				.getSourceRepositoryAttribute("STAGING_USERNAME")
				.getAttributeValue();
		String parallelEntityRun = null;
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute(
					"PARALLEL_ENTITY_RUN").getAttributeValue();
		}
		// A null attribute goes to the else branch, because this branch needs a value that is set
		// and not "Y". With interim X_INT and staging schema STG, "X_INT a" becomes "STG.X_INT a",
		// and the quoted form is qualified as well; the trailing space keeps names such as X_INT2
		// from matching.
		if (!"Y".equalsIgnoreCase(parallelEntityRun)
				&& parallelEntityRun != null) {
			Map<Integer, String> interims = archiveMetadataDAO
					.getAllInterims(entityTableBean.getEntityId());
			for (Integer interim : interims.keySet()) {
				String interimTable = interims.get(interim);
				whereClause = StringUtil.replaceAllIgnoreCase(
						whereClause, interimTable + " ", stagingSchemaName + "." + interimTable + " ");
				whereClause = StringUtil.replaceAllIgnoreCase(
						whereClause,
						StringUtil.surroundWithQuotes(interimTable) + " ",
						stagingSchemaName
								+ "."
								+ StringUtil.surroundWithQuotes(interimTable)
								+ " ");
			}
		} else {
			// When entities may run in parallel or the attribute is unset, the job id is attached
			// to the interim table names in the WHERE clause instead.
			whereClause = archiveMetadataDAO.appendJobIdtoInterim(jobId,
					entityTableBean.getEntityId(), whereClause,
					stagingSchemaName);
		}
		// The FROM clause always goes through the job-id rewrite, whatever the parallel setting.
		fromClause = archiveMetadataDAO.appendJobIdtoInterim(jobId,
				entityTableBean.getEntityId(), fromClause, stagingSchemaName);

		if (appendJobId) {

			// Reads the destination's db link; a blank or null value leaves both clauses
			// untouched.
			String dbLinkName = definitionBean
					.getDestinationRepositoryAttribute("DBLINK_NAME")
					.getAttributeValue();
			if (dbLinkName != null && dbLinkName.trim().length() > 0) {
				List<EntityTableBean> listEntityTables = archiveMetadataDAO
						.getEntityTables(entityTableBean.getEntityId());
				String appsSchemaName = definitionBean
						.getSourceRepositoryAttribute("APPS_USERNAME")
						.getAttributeValue();
				// Entity tables and then interim tables in both clauses are qualified with the db
				// link, FROM clause first and WHERE clause second.
				fromClause = archiveUtilsDAO.appendDBLinkName(fromClause,
						listEntityTables, dbLinkName, appsSchemaName, tableName);
				fromClause = archiveMetadataDAOForSourcePlatform
						.appendDblinkToInterim(jobId, dbLinkName, fromClause,
								stagingSchemaName, parallelEntityRun);
				whereClause = archiveUtilsDAO.appendDBLinkName(whereClause,
						listEntityTables, dbLinkName, appsSchemaName, tableName);
				whereClause = archiveMetadataDAOForSourcePlatform
						.appendDblinkToInterim(jobId, dbLinkName, whereClause,
								stagingSchemaName, parallelEntityRun);
			}

		}
		String useStaging = definitionBean.getSourceRepositoryAttribute(
				"USE_STAGING").getAttributeValue();
		// Restore processes that do not use staging reach the source over the same db link rewrite
		// as the appendJobId case.
		if (("TXN_RESTORE".equals(processName) || "JOB_RESTORE"
				.equals(processName)) && !"Y".equals(useStaging)) {

			String dbLinkName = definitionBean
					.getDestinationRepositoryAttribute("DBLINK_NAME")
					.getAttributeValue();
			if (dbLinkName != null && dbLinkName.trim().length() > 0) {
				List<EntityTableBean> listEntityTables = archiveMetadataDAO
						.getEntityTables(entityTableBean.getEntityId());
				String appsSchemaName = definitionBean
						.getSourceRepositoryAttribute("APPS_USERNAME")
						.getAttributeValue();
				fromClause = archiveUtilsDAO.appendDBLinkName(fromClause,
						listEntityTables, dbLinkName, appsSchemaName, tableName);
				fromClause = archiveMetadataDAOForSourcePlatform
						.appendDblinkToInterim(jobId, dbLinkName, fromClause,
								stagingSchemaName, parallelEntityRun);
				whereClause = archiveUtilsDAO.appendDBLinkName(whereClause,
						listEntityTables, dbLinkName, appsSchemaName, tableName);
				whereClause = archiveMetadataDAOForSourcePlatform
						.appendDblinkToInterim(jobId, dbLinkName, whereClause,
								stagingSchemaName, parallelEntityRun);

			}

		}

		// The FROM keyword is added only after every rewrite, so the schema-prefix checks below
		// see the full " FROM ..." text.
		fromClause = " FROM " + fromClause;
		String sourceTableSchemaName = entityTableBean.getSchema();
		org.jfree.util.Log
				.info("Schema from Entity tables is " + sourceTableSchemaName);

		String appsSchemaName = definitionBean.getSourceRepositoryAttribute(
				"APPS_USERNAME").getAttributeValue();
		// Empty unless APPS_DATABASE_OWNER is configured.
		String appsDBOwner = "";
		if (definitionBean.getSourceRepositoryAttribute("APPS_DATABASE_OWNER") != null)
			appsDBOwner = definitionBean.getSourceRepositoryAttribute(
					"APPS_DATABASE_OWNER").getAttributeValue();
		int productFamilyId = archiveMetadataDAO
				.getProductFamilyId(entityTableBean.getEntityId());
		int entityId = entityTableBean.getEntityId();

		// Schema fixing is skipped for product family id 1.
		if (productFamilyId != 1) {
			if (!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean,
					productFamilyId)) {
				// When the metadata schema is not used, the entity table's schema is replaced by
				// the apps schema in both clauses, and the column list below is then read from the
				// apps schema.
				fromClause = archiveUtilsDAO.fixSourceSchemaNameInStatement(
						fromClause, entityTableBean.getSchema(), appsSchemaName);
				whereClause = archiveUtilsDAO.fixSourceSchemaNameInStatement(
						whereClause, entityTableBean.getSchema(),
						appsSchemaName);
				sourceTableSchemaName = appsSchemaName;
			}
			// Each clause has its hard-coded schema prefixes checked in order, and only the first
			// one found is replaced. The check is case sensitive while the replacement ignores
			// case.
			if (fromClause.contains("SYSADM.")) {
				fromClause = StringUtil
						.replaceAllIgnoreCase(fromClause, "SYSADM.",
								sourceTableSchemaName + ".");
			} else if (fromClause.contains("SIEBEL.")) {
				// This prefix is replaced only when it follows whitespace, a comma, '*' or '(', so
				// an identifier that merely ends with these letters is left alone.
				if (fromClause.matches(".*[\\s,*\\s\\(*\\s]SIEBEL\\..*")) {
					fromClause = StringUtil.replaceAllIgnoreCase(fromClause,
							"SIEBEL.", sourceTableSchemaName + ".");
				}
			} else if (fromClause.contains("DELTEK.")) {
				fromClause = StringUtil.replaceAllIgnoreCase(fromClause,
						"DELTEK.", sourceTableSchemaName + ".");
			}

			if (whereClause.contains("SYSADM.")) {
				whereClause = StringUtil
						.replaceAllIgnoreCase(whereClause, "SYSADM.",
								sourceTableSchemaName + ".");
			} else if (whereClause.contains("SIEBEL.")) {
				if (whereClause.matches(".*[\\s,*\\s\\(*\\s]SIEBEL\\..*")) {
					whereClause = StringUtil.replaceAllIgnoreCase(whereClause,
							"SIEBEL.", sourceTableSchemaName + ".");
				}
			} else if (whereClause.contains("DELTEK.")) {
				whereClause = StringUtil.replaceAllIgnoreCase(whereClause,
						"DELTEK.", sourceTableSchemaName + ".");
			}
		}

		boolean archiveFromHistory = false;

		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		// Finds the program of this job step; programName stays null when no step id matches,
		// which rules out both COPY_TO_STAGING and COPY_TO_DESTINATION below.
		List<JobStepsBean> jobSteps = jobDAO.getJobSteps(jobId);
		String programName = null;
		for (JobStepsBean jobStep : jobSteps) {
			if (jobStepId == jobStep.getJobStepId()) {
				programName = jobStep.getProgram().getProgramName();
				break;
			}
		}
		// check if flag set to archive from history database
		String refDataRepId = null;
		// Purge-only runs read the history repository id from the source repository, and all other
		// processes read it from the destination. A non-blank value switches on
		// archive-from-history mode.
		if ("PURGE_ONLY".equalsIgnoreCase(processName)) {
			refDataRepId = definitionBean.getSourceRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		} else {
			refDataRepId = definitionBean.getDestinationRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		}
		if (refDataRepId != null && refDataRepId.trim().length() > 0) {
			archiveFromHistory = true;
		}

		if ("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)
				|| archiveFromHistory) {
			// Restore and history runs read columns from the apps schema and rename entity table
			// schemas in the FROM clause to match.
			sourceTableSchemaName = appsSchemaName;
			ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform = (ArchiveUtilsDAO) AMBeanFactory
					.get("archiveUtilsDAO", definitionBean
							.getSourcePlatformId());
			fromClause = archiveUtilsDAOForSourcePlatform.replaceSchemaName(
					fromClause, archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId()),
					appsSchemaName);
			if ("TXN_RESTORE".equals(processName))
				whereClause = archiveUtilsDAO
						.replaceUnmanagedTableSchemaName(whereClause,
								entityTableBean.getEntityId(), getDblinkName(jobId, jobStepId),
								definitionBean.getSourceRepositoryId(),
								definitionBean.getDestinationRepositoryId());
			if (archiveFromHistory)
				fromClause = archiveUtilsDAO.replaceUnmanagedTableSchemaName(
						fromClause, entityTableBean.getEntityId(), getDblinkName(jobId, jobStepId),
						definitionBean.getSourceRepositoryId(), Integer
								.parseInt(refDataRepId));
		}

		List<ColumnBean> columnListForTableInSourceSchema = null;

		org.jfree.util.Log
				.info("The sourceTableSchemaName for column list is "
						+ sourceTableSchemaName);
		if (columnList != null) {
			// A supplied list is used as is, so the column removals below change the caller's
			// list.
			columnListForTableInSourceSchema = columnList;
		} else {
			columnListForTableInSourceSchema = dbUtilsDAO.getColumnDetails(
					tableName, sourceTableSchemaName, sourceJdbcTemplate);

			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory
					.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(
					definitionBean.getDestinationPlatformId());

			// Formula columns are removed when the program is COPY_TO_STAGING or when the
			// destination platform is neither FAS nor LEGACY_FAS.
			if ("COPY_TO_STAGING".equalsIgnoreCase(programName)
					|| (!"LEGACY_FAS".equalsIgnoreCase(platformBean
							.getPlatformName())
							&& !"FAS".equalsIgnoreCase(platformBean
									.getPlatformName()))) {

				// handle formula column before returning the select statement
				columnListForTableInSourceSchema = dbUtilsDAO
						.removeFormulaColumn(columnListForTableInSourceSchema);
			}
		}
		if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || archiveFromHistory){
			// Matches are gathered first and removed afterwards, because removing from the list
			// inside the for-each would throw ConcurrentModificationException.
			List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
			for(ColumnBean columnBean:columnListForTableInSourceSchema)
			{
				if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}
				if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}
			}
			for(ColumnBean columnBean:applColumns)
			{
				columnListForTableInSourceSchema.remove(columnBean);
			}
		}
		StringBuffer selectStmtBuffer = new StringBuffer();
		StringBuffer selectStmtForCount = new StringBuffer();
		selectStmtBuffer.append("SELECT ");
		selectStmtForCount.append("SELECT ");

		// The source repository's insert DOP is the default; appendJobId runs use the
		// destination's value instead.
		strInsertDop = definitionBean.getSourceRepositoryAttribute(
				"PARALLEL_DEGREE_INSERT").getAttributeValue();
		if (appendJobId) {
			strInsertDop = definitionBean
					.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT")
					.getAttributeValue();
		}

		int insertDop = 0;
		// Without a DOP parameter in either clause the DOP is forced to 0. Otherwise a blank value
		// leaves insertDop at 0 but returns the string as it was, and a non-numeric value throws
		// NumberFormatException.
		if (!containsDopParam(fromClause) && !containsDopParam(whereClause)) {
			strInsertDop = "0";
			insertDop = 0;

		} else if (strInsertDop != null && strInsertDop.trim().length() > 0) {
			insertDop = Integer.parseInt(strInsertDop.trim());
		}

		if (null != selectHints && selectHints.length() > 0
				&& ("ARCHIVE_ONLY".equals(processName) || "ARCHIVE_PURGE".equals(processName))) {
			selectStmtBuffer.append("/*+ " + selectHints + " */ ");
			selectStmtForCount.append("/*+ " + selectHints + " */ ");
		} else if (insertDop > 1) {
			// The parallel hint writes a literal '#' for the degree, not insertDop, and it is
			// added only when insertDop is 2 or more.
			selectStmtBuffer.append("/*+ PARALLEL (A,").append(
					"#").append(") */ ");
			selectStmtForCount.append("/*+ PARALLEL (A,").append(
					"#").append(") */ ");
		}

		int i = 0;
		int destinationPlatformId = definitionBean.getDestinationPlatformId();
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get(
				"platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO
				.getPlatformDetails(destinationPlatformId);
		// Bulk extraction needs all four conditions: the caller's flag, the source DAO enabling
		// it, a FAS or LEGACY_FAS destination, and the COPY_TO_DESTINATION program.
		if (useBulkMode
				&& archiveMetadataDAOForSourcePlatform.isBulkExtractModeEnabled()
				&& ("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || 
						"FAS".equalsIgnoreCase(platformBean.getPlatformName()))
				&& "COPY_TO_DESTINATION".equalsIgnoreCase(programName)) {

			// For source platform ids 22 and 50, every TIMESTAMP or TIMESTMP column is given scale
			// 6. This changes the column beans in the list itself.
			if (definitionBean.getSourcePlatformId() == 22 || definitionBean.getSourcePlatformId() == 50) {
				
				for (ColumnBean colBean : columnListForTableInSourceSchema) {
					if (colBean.getColumnType().trim().toUpperCase().equals("TIMESTAMP")
							|| colBean.getColumnType().trim().toUpperCase().equals("TIMESTMP")) {
							colBean.setScale(6);
					}
				}
			}
			
			// For source platform id 30, only timestamp columns with length 10 and scale 0 are
			// raised to scale 6.
			if (definitionBean.getSourcePlatformId() == 30) {
				for (ColumnBean colBean : columnListForTableInSourceSchema) {
					if ((colBean.getColumnType().trim().toUpperCase().equals("TIMESTAMP")
							|| colBean.getColumnType().trim().toUpperCase().equals("TIMESTMP"))
							&& colBean.getLength() == 10 && colBean.getScale() == 0) {
							colBean.setScale(6);
					}
				}
			}

			getSelectClauseForBulkMode(jobId, columnListForTableInSourceSchema,
					appendJobId, selectStmtBuffer,
					archiveMetadataDAOForSourcePlatform,
					"A");
		} else {
			// A job id, when requested, comes first as a literal, followed by a comma.
			if (appendJobId) {
				selectStmtBuffer.append(" ").append(jobId).append(", ");
			}

			// The first column is always written, without the APP_ENTITY_TABLE_ID and
			// VALLAZA_JOB_ID filter applied to the rest. An empty column list throws
			// IndexOutOfBoundsException here. With job id 42 and columns C1 and C2 the list reads
			// " 42, A."C1", A."C2"".
			selectStmtBuffer.append("A");
			selectStmtBuffer.append(".\"");
			selectStmtBuffer.append(columnListForTableInSourceSchema.get(i)
					.getColumnName());
			selectStmtBuffer.append("\"");
			// The loop starts at 1 because the first column has already been written.
			for (i = 1; i < columnListForTableInSourceSchema.size(); i++) {
				if (!"APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnListForTableInSourceSchema
						.get(i).getColumnName()) && !"VALLAZA_JOB_ID".equalsIgnoreCase(columnListForTableInSourceSchema
								.get(i).getColumnName())) {
					selectStmtBuffer.append(", ");
					selectStmtBuffer.append("A");
					selectStmtBuffer.append(".\"");
					selectStmtBuffer.append(columnListForTableInSourceSchema
							.get(i).getColumnName());
					selectStmtBuffer.append("\"");
				}
			}
		}

		// Extra columns are added after the main list in this order: ROWNUM, retention date, row
		// id, then the entity table id.
		if (("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) || 
				"FAS".equalsIgnoreCase(platformBean.getPlatformName()))
				&& "Y".equalsIgnoreCase(useStaging)) {
			DBUtilsDAO dbUtils = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
					definitionBean.getSourcePlatformId());
			String rownumColumn[] = dbUtils.getRowNumberColumnDetails();
			// ROWNUM is added only when the platform's row number column is named
			// VALLAZA_ROWNUM.
			if (rownumColumn != null
					&& rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")) {
				selectStmtBuffer.append(" ");
				selectStmtBuffer.append(", ROWNUM ");
			}
		}

		if ((("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())) || 
				"FAS".equalsIgnoreCase(platformBean.getPlatformName()))
				&& ("Y".equalsIgnoreCase(useStaging) || !"Y".equals(useRowId))) {
			// The retention date is added for FAS destinations when staging is used or row ids are
			// not.
			addExipryDateColumn(entityTableBean, jobId, archiveMetadataDAO,
					selectStmtBuffer, insertDop);
		}

		if ("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails() != null) {
			// The row id column is added under the platform's own name, taken from element 0 of
			// its details.
			selectStmtBuffer.append(", A.").append(
					dbUtilsDAO.getRowIdColumnDetails()[0]);
		}
		// The entity table id is added only for appendJobId runs to destinations other than FAS,
		// outside restore and history modes, and only when a real id was given. For id 17 the text
		// is ",17".
		if (!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName())
				&& !"TXN_RESTORE".equals(processName)
				&& !"JOB_RESTORE".equals(processName)
				&& !archiveFromHistory
				&& entityTableId != APP_ENTITY_TABLE_ID_NOT_IN_USE && appendJobId) {

			selectStmtBuffer.append("," + entityTableId);
		}

		selectStmtBuffer.append(" ");
		selectStmtBuffer.append(fromClause);
		selectStmtBuffer.append(" ");

		// The count statement reuses the hint, the FROM clause and the filter, but has no column
		// list.
		selectStmtForCount.append(" COUNT(*) ");
		selectStmtForCount.append(fromClause);
		selectStmtForCount.append(" ");
		
		// Job restores ignore the computed WHERE clause and filter on the job being restored; for
		// restore job 42 the text is " WHERE VALLAZA_JOB_ID = 42".
		if ("JOB_RESTORE".equals(processName)) {
			int restoreJobId = archiveDefnDAO.getJobIdToRestore(definitionBean
					.getId());
			selectStmtBuffer.append(" WHERE ");
			selectStmtBuffer.append("VALLAZA_JOB_ID").append(" = ").append(
					restoreJobId);
			selectStmtForCount.append(" WHERE ");
			selectStmtForCount.append("VALLAZA_JOB_ID").append(" = ").append(
					restoreJobId);
		} else {
			if ("TXN_RESTORE".equals(processName)) {
				// Transaction restores rename entity table schemas to the apps schema in the WHERE
				// clause, which then feeds both statements.
				whereClause = archiveUtilsDAO.replaceSchemaName(whereClause,
						archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId()),
						appsSchemaName);
				System.out.println("whereClause after schema replace is (insertIntoTableDAOImpl)" + whereClause);
			}
			selectStmtBuffer.append(whereClause);
			selectStmtForCount.append(whereClause);
		}

		String selectStmt = selectStmtBuffer.toString();
		logger.debug("before calling  "
				+"archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges selectStmt = "
				+ selectStmt);
		
		ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform = (ArchiveUtilsDAO) AMBeanFactory
				.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());
		// Database-specific changes are applied only to the main select; the count statement is
		// returned without them.
		selectStmt = archiveUtilsDAOForSourcePlatform
				.makeDBSpecificChanges(selectStmt);

		logger
				.debug("after calling  "
								+ "archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges selectStmt = "
								+ selectStmt);
		logger.debug("********Retention Management******** entityTableBean.getId()=" +
				entityTableBean.getId() + " before return selectStmt=" + selectStmt);
		// Index 0 is the select, index 1 the DOP string and index 2 the count statement.
		return new String[] { selectStmt, strInsertDop,
				selectStmtForCount.toString() };
	}

	/**
	 * Adds VALLAZA_RETENTION_DATE only when the entity has policy details with a retention
	 * column and this table is its driving table. If no policy row is found, no column is added;
	 * other failures are rethrown.
	 */
	protected void addExipryDateColumn(EntityTableBean entityTableBean,
			int jobId, ArchiveMetadataDAO archiveMetadataDAO,
			StringBuffer selectStmtBuffer, int insertDop) throws Exception {

		logger.debug("********Retention Management******** entityTableBean.getId()=" +
				entityTableBean.getId() + "  Changes Start");

		String initialExpiryDateSQL = null;
		try {
			// Elements used from the policy row: index 0 is the policy's entity table id, 1 the
			// retention column, 2 and 3 the schedule and its "Y" flag, and 4 is passed on to
			// getMaxRetentionColSqlStmt.
			String[] row = archiveMetadataDAO.getEntityPolicyDetails(jobId,
					entityTableBean.getEntityId());
			if (row != null
					&& row[1] != null
					&& archiveMetadataDAO.isEntityDrivingTable(entityTableBean
							.getEntityId(), entityTableBean.getMetaTableId())) {
				int schedule = Integer.parseInt(row[2]);

				if ("Y".equals(row[3])) {
					schedule = schedule * 12;
				}

				// When this table holds the retention column itself, the column is read directly;
				// for column END_DATE this gives ", A."END_DATE" VALLAZA_RETENTION_DATE".
				if (entityTableBean.getId() == Integer.parseInt(row[0])) {
					initialExpiryDateSQL = " "
							+ "A"
							+ "."
							+ StringUtil
									.surroundWith(row[1], "\"");
				} else {
					// For other tables the value comes from a subquery wrapped in parentheses; a
					// null statement adds no column.
					String maxRetentionColSqlStmt = archiveMetadataDAO
							.getMaxRetentionColSqlStmt(row[4], entityTableBean
									.getName(), entityTableBean.getEntityId(),
									jobId, row[1], insertDop);
					if (maxRetentionColSqlStmt != null) {
						initialExpiryDateSQL = " ( " + maxRetentionColSqlStmt
								+ ")";
					}
				}
			} else {
				initialExpiryDateSQL = null;
			}
		} catch (EmptyResultDataAccessException erdae) {
			/*
			 * Some policy has been created, and no values have been set on
			 * driving table.
			 */
			initialExpiryDateSQL = null;
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is printed and rethrown, so getSelectStmt fails and no statement is
			// built.
			throw e;
		}

		if (initialExpiryDateSQL != null) {
			selectStmtBuffer.append(", ");
			selectStmtBuffer.append(initialExpiryDateSQL);
			selectStmtBuffer.append(" ");
			selectStmtBuffer.append("VALLAZA_RETENTION_DATE");
		}

		logger.debug("********Retention Management******** entityTableBean.getId()=" +
				entityTableBean.getId() + " Changes End initialExpiryDateSQL=" + initialExpiryDateSQL);
	}

	/**
	 * Runs the insert step for one entity table. It fixes the staging table's columns, builds the
	 * select, empties the staging table, copies the rows, and in the finally block closes or
	 * releases the templates it obtained.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {

		// Retrieve the entity table id
		int entityTableId = entityStepBean.getEntityTableId();

		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		// using the definitionBean object get the processName
		String processName = archiveDefnDAO.getProcessName(definitionBean
				.getId());

		// metadata DAO for the source platform
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean
						.getSourcePlatformId());

		/*
		 * - using the entity table id get all the details for entity table
		 */
		EntityTableBean entityTableBean = archiveMetadataDAO
				.getEntityTableDetails(entityTableId);

		// get table name in staging schema
		String tableNameInStagingSchema = archiveMetadataDAO
		.getEntityTableNameForStagingSchema(entityTableId, jobId,
				processName);

		// set table working message
		logTableWorking(jobStepId, tableNameInStagingSchema + " ["
				+ entityTableBean.getName() + "]");

		// get the staging schema name
		String stagingSchemaName = definitionBean
				.getSourceRepositoryAttribute("STAGING_USERNAME")
				.getAttributeValue();

		// When this is false, both templates are persisted and the finally block closes neither,
		// so the connection and its table lock stay open after the step.
		boolean commitTransactionTableByTable = true;

		JdbcTemplate sourceJdbcTemplate = null, targetJdbcTemplate = null;

		boolean hasOnlyDefaultSteps = archiveMetadataDAO
				.hasOnlyDefaultSteps(entityStepBean.getEntityId());
		

		try {
			/*
			 * chk if only default steps has to be executed for the entity
			 * 
			 * 
			 * sourceJdbcTemplate = have specially created JdbcTemplate for
			 * entity done to handle long running transactions in staging
			 * extract (based on incremental commit) else sourceJdbcTemplate
			 * = getPersistedJdbcTemplateForStaging() common connection
			 * between multiple processes on staging schema
			 */

			

			/*
			 * check if staging extract using incremental commit or not
			 */
			String commitTransaction="N";
			// Entities with only default steps get their own staging template; others share the
			// persisted template for the job and source repository.
			if (hasOnlyDefaultSteps) {

				if ("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
					// JDBC Template won't be closed so that the lock of the table will be hold.
					System.out.println("commitTransactionTableByTable is false");
					sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
							definitionBean.getSourceRepositoryId());
					commitTransactionTableByTable = false;
				} else {
					sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean
							.getSourceRepositoryId(), jobId);
				}
			} else {
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
						definitionBean.getSourceRepositoryId());
			}
			// The target template is persisted only when commits are not table by table; otherwise
			// a separate staging template is used and closed at the end.
			if (!commitTransactionTableByTable) {
				targetJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId,
						definitionBean.getSourceRepositoryId());
			} else {
				targetJdbcTemplate = getJdbcTemplateForStaging(definitionBean
						.getSourceRepositoryId(), jobId);
			}
			/*
			 * create the rowid column in the staging table if not exist use
			 * the table exist method in dbutilsdao
			 */
			int sourcePlatformId = definitionBean.getSourcePlatformId();
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
					sourcePlatformId);
			boolean addRowIdColumn = false;
			String useRowId = definitionBean.getSourceRepositoryAttribute(
					"USE_ROWID").getAttributeValue();
			// Keeps the staging table in step with the select: the row-id column is added, with
			// the type from element 1 of the platform's details, when row ids are used and
			// supported, and dropped otherwise.
			if ("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails() != null) {
				if (!dbUtilsDAO.doesColumnExist("VALLAZA_ROWID",
						tableNameInStagingSchema, stagingSchemaName,
						sourceJdbcTemplate)) {
					dbUtilsDAO
					.addColumnToTable(
							tableNameInStagingSchema,
							"VALLAZA_ROWID",
							dbUtilsDAO.getRowIdColumnDetails()[1],
							stagingSchemaName,
							sourceJdbcTemplate);
					addRowIdColumn = true;
				}
			} else {
				if (dbUtilsDAO.doesColumnExist("VALLAZA_ROWID",
						tableNameInStagingSchema, stagingSchemaName,
						sourceJdbcTemplate)) {
					dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema,
							"VALLAZA_ROWID", stagingSchemaName,
							sourceJdbcTemplate);
				}
			}
			/*
			 * Delete the appl_lob_id column , if it exists, so that select
			 * statement gets created properly
			 */
			if (dbUtilsDAO.doesColumnExist("VALLAZA_LOB_ID",
					tableNameInStagingSchema, stagingSchemaName,
					sourceJdbcTemplate)) {
				dbUtilsDAO
						.dropColumnFromTable(tableNameInStagingSchema,
								"VALLAZA_LOB_ID",
								stagingSchemaName, sourceJdbcTemplate);

			}
			/*
			 * get the column list for table in staging schema using get
			 * column details method
			 */
			List<ColumnBean> columnListForTableInStagingSchema = dbUtilsDAO
					.getColumnDetails(tableNameInStagingSchema,
							stagingSchemaName, sourceJdbcTemplate);
			
			// The copy is iterated while entries are removed from the original. The removals leave
			// out APP_ENTITY_TABLE_ID, ROWID-typed columns and, for restores, the job id column.
			List<ColumnBean> stageColumns = new ArrayList<ColumnBean>(
					columnListForTableInStagingSchema);
			for(ColumnBean stageColumn:stageColumns)
			{
				if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(stageColumn.getColumnName()) || "ROWID".equalsIgnoreCase(stageColumn.getColumnType())
						|| (("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName))
								&& "VALLAZA_JOB_ID".equalsIgnoreCase(stageColumn.getColumnName())))
				{
					columnListForTableInStagingSchema.remove(stageColumn);
				}
			}
			/* get the select statement and insert DOP for the entity
			 * table
			 */
			String[] selectStmtAndDop = getSelectStmt(sourceJdbcTemplate,
					entityTableBean, definitionBean, useRowId, jobId, false,
					jobStepId, false);

			// Recieve the retrieved object details in Strings
			String selectStmt = selectStmtAndDop[0];
			// Only the select and the DOP are used here; the count statement at index 2 is
			// ignored.
			String insertDop = selectStmtAndDop[1];

			// get commit interval and source fetch size from definition bean
			String commitIntervalValue = definitionBean
					.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT")
					.getAttributeValue();
			String fetchSizeValue = definitionBean
					.getSourceRepositoryAttribute("FETCH_SIZE")
					.getAttributeValue();

			// --if staging schema table exist of not
			boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(
					tableNameInStagingSchema, stagingSchemaName,
					sourceJdbcTemplate);
			// An existing staging table is emptied before the copy, so rows from an earlier run
			// are not inserted twice.
			if (tableAlreadyExists) {
				dbUtilsDAO.purgeTable(tableNameInStagingSchema,
						stagingSchemaName, sourceJdbcTemplate);
			}

			CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory
					.get("copyTableDataDAO", definitionBean
							.getSourcePlatformId());
			boolean dropVallazaJobId = false;
			if ("TXN_RESTORE".equals(processName)
					|| "JOB_RESTORE".equals(processName)) {
				// if column is present in the sourcetable Remove the column
				// vallaza job id
				if (dbUtilsDAO.doesColumnExist("VALLAZA_JOB_ID",
						tableNameInStagingSchema, stagingSchemaName,
						sourceJdbcTemplate)) {
					// For restores the job id column is dropped through the source template, and
					// the entity table id column below is dropped through the target template.
					dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema,
							"VALLAZA_JOB_ID", stagingSchemaName,
							sourceJdbcTemplate);
				}
				
						if (dbUtilsDAO.doesColumnExist("APP_ENTITY_TABLE_ID",
								tableNameInStagingSchema, stagingSchemaName,
								targetJdbcTemplate)) {
							dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema,
									"APP_ENTITY_TABLE_ID", stagingSchemaName,
									targetJdbcTemplate);
						}
			}

			boolean archiveFromHistory = false;

			// check if flag set to archive from history database
			String refDataRepId = null;
			// Decides history mode from the same attribute and in the same way as getSelectStmt.
			if ("PURGE_ONLY".equalsIgnoreCase(processName)) {
				refDataRepId = definitionBean.getSourceRepositoryAttribute(
						"REF_DATA_REP_ID").getAttributeValue();
			} else {
				refDataRepId = definitionBean
						.getDestinationRepositoryAttribute("REF_DATA_REP_ID")
						.getAttributeValue();
			}
			if (refDataRepId != null && refDataRepId.trim().length() > 0) {
				archiveFromHistory = true;
			}

			if (archiveFromHistory) {
				int srcRepId = definitionBean.getSourceRepositoryId();
				try {
					createDbLink(new Integer(refDataRepId), new Integer(
							srcRepId), jobId, jobStepId);
				} catch (Exception e) {
					// failures creating the db link are ignored
				}
				// The link name is fetched after the create attempt, whether or not that attempt
				// succeeded.
				String dbLinkName = getNewDblinkName(jobId, jobStepId);
				ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
						.get("archiveUtilsDAO", definitionBean
								.getSourcePlatformId());
				// The built select is rewritten again for history mode: unmanaged tables point at
				// the history repository, then entity table schemas become the apps schema.
				selectStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(
						selectStmt, entityTableBean.getEntityId(), dbLinkName,
						srcRepId, Integer.parseInt(refDataRepId));
				List<EntityTableBean> lstentityTableBean = archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId());
				selectStmt = archiveUtilsDAO.replaceSchemaName(selectStmt, lstentityTableBean,
						definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue());
			}

			// The copy passes the source platform and source repository for both sides, because
			// reading and writing both happen in the staging database; a failure skips the logging
			// and count recording below.
			try {
				// call copy table data DAO implementation copy table data
				// using JDBC method
				long count = copyTableDataDAO.copyTableDataUsingJDBC(
						tableNameInStagingSchema, stagingSchemaName,
						columnListForTableInStagingSchema, selectStmt,
						sourceJdbcTemplate, targetJdbcTemplate,
						definitionBean.getSourcePlatformId(), definitionBean
								.getSourcePlatformId(), definitionBean
								.getSourceRepositoryId(), definitionBean
								.getSourceRepositoryId(), commitIntervalValue,
						fetchSizeValue, insertDop, null, false,
						commitTransactionTableByTable);

				// set table inserted message
						logTableInserted(jobStepId, tableNameInStagingSchema + " ["
								+ entityTableBean.getName() + "]", count);
				// record the row count for validation
				 if("TXN_RESTORE".equals(processName) ||
						 "JOB_RESTORE".equals(processName) ||
						 "ARCHIVE_PURGE".equals(processName)
				) 
				{
				 // Row counts are stored for validation only for TXN_RESTORE, JOB_RESTORE and
				 // ARCHIVE_PURGE.
				 archiveMetadataDAO.insertRowCountInRowCountValidationTable(jobId, entityTableBean.getMetaTableId(), count);
				}
				
			}
			finally {
				if (dropVallazaJobId) {
					dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema,
							"VALLAZA_JOB_ID", stagingSchemaName,
							sourceJdbcTemplate);
				}
			}
		} finally {
			/*
			 * closing database connections
			 * 
			 * chk if only default steps has been executed
			 */
			if (hasOnlyDefaultSteps) {
				/*
				 * chk if method was called to extract using incremental
				 * commit if yes closeJdbcTemplate() else no work out for
				 * releaseJdbcTemplate()
				 */
				if (commitTransactionTableByTable) {
					// Only templates from a table-by-table commit are closed; persisted ones are
					// left open for the rest of the job.
					closeJdbcTemplate(sourceJdbcTemplate, targetJdbcTemplate,
							definitionBean.getSourceRepositoryId(),
							definitionBean.getSourceRepositoryId(), jobId);
				}
			} else {
				if (commitTransactionTableByTable) {
					// The shared persisted source template is released rather than closed, while
					// the target template is closed.
					releaseJdbcTemplate(sourceJdbcTemplate);
					closeJdbcTemplate(targetJdbcTemplate,
							definitionBean.getSourceRepositoryId(), jobId);
				}
			}
		}
	}
	
	
	/**
	 * Writes the bulk-mode select list. Supported columns are joined into one derived string, with
	 * columnSeparator between them, until their summed lengths pass the source's maximum. A new
	 * derived column then starts after the " ###DERIVED_COLUMN_SEPARATOR### " marker.
	 * APP_ENTITY_TABLE_ID and VALLAZA_JOB_ID columns are skipped.
	 */
	protected void getSelectClauseForBulkMode(int jobId,
			List<ColumnBean> columnList, boolean appendJobId,
			StringBuffer selectStatementBuffer,
			ArchiveMetadataDAO archiveMetadataDaoForSource, String tableAlias) {

		boolean concatColumn = false;
		boolean appendComma = false;
		if (appendJobId) {
			// A leading job id starts a concatenation chain, so the first real column is joined to
			// it with the separator and does not begin a new group.
			selectStatementBuffer.append(" ").append(jobId);
			concatColumn = true;
			appendComma = true;
		}
		// set the bean to retrieve the object
		ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		// call the getDefnId() function on defndao passing jobid
		int defnId = archiveDefnDao.getDefnId(jobId);
		// get the definition details for the definition id
		DefinitionBean defnBean = archiveDefnDao.getDefinitionDetails(defnId);
		// Use the defnBean to retrieve the destinationPlatformId from
		// definition bean
		int destinationPlatformId = defnBean.getDestinationPlatformId();
		boolean isBulkModeSupportedForColumn = true;
		int concatenatedColumnLength = 0;
		// Example: with job id 42, operator "||", a maximum of 4000 and supported columns C1 and
		// C2, the output is " 42 ||'#@%'||" then C1's expression, then " ||'#@%'||" and C2's
		// expression. With a maximum of 25 and lengths 10 and 20, C2 instead starts a new group
		// after the marker.
		for (ColumnBean columnBean : columnList) {
			if (!"APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName()) && !"VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())) {
				isBulkModeSupportedForColumn = archiveMetadataDaoForSource
						.isBulkModeSupported(columnBean, destinationPlatformId);
				// Add column length to concatenatedColumnLength
				concatenatedColumnLength = concatenatedColumnLength
						+ columnBean.getLength();
				// Check if concatenatedColumnLength is less than or equal to
				// archiveMetadataDaoForSource.getMaxConcatenatedStringLength()
				if (concatenatedColumnLength <= archiveMetadataDaoForSource
						.getMaxConcatenatedStringLength()
						&& concatColumn
						&& isBulkModeSupportedForColumn) {
					selectStatementBuffer.append(" ").append(
							archiveMetadataDaoForSource.getConcatOperator())
							.append("'").append(columnSeparator)
							.append("'").append(
									archiveMetadataDaoForSource
											.getConcatOperator());
					if (archiveMetadataDaoForSource
							.getbulkModeCompatibleColList().contains(
									columnBean.getColumnType().toUpperCase())) {
						// get the bulk mode select expression for the column
						selectStatementBuffer
								.append(archiveMetadataDaoForSource
										.getSelectStmtForBulkModeColumn(
												columnBean, tableAlias));
					} else {
						// no bulk mode expression for this column type, so
						// the quoted column name is used
						selectStatementBuffer.append("\""
								+ columnBean.getColumnName()
								+ "\"");
					}
				} else {
					// The first column with no job id before it gets no marker. Every later column
					// that cannot be joined opens a new group, and the running length restarts at
					// that column's length.
					if (appendComma) {
						// append a separator string "DERIVED_COLUMN_SEPARATOR"
						selectStatementBuffer
								.append(" ###DERIVED_COLUMN_SEPARATOR### ");
						concatenatedColumnLength = columnBean.getLength();
					}
					// use the bulk mode select expression if the length fits
					// and the column type is bulk mode compatible
					if (concatenatedColumnLength <= archiveMetadataDaoForSource
							.getMaxConcatenatedStringLength()
							&& archiveMetadataDaoForSource
									.getbulkModeCompatibleColList().contains(
											columnBean.getColumnType()
													.toUpperCase())
							&& isBulkModeSupportedForColumn) {
						selectStatementBuffer
								.append(archiveMetadataDaoForSource
										.getSelectStmtForBulkModeColumn(
												columnBean, tableAlias));
					} else if (columnBean.getColumnType().equalsIgnoreCase(
							"XMLTYPE")) {
						// XMLTYPE columns that cannot use a bulk expression are read through
						// getCLOBVal() on the quoted alias and column.
						selectStatementBuffer.append(" " + "\""
								+ tableAlias + "\"" + "." + "\"")
								.append(columnBean.getColumnName()).append(
										"\"");
						selectStatementBuffer.append(".getCLOBVal() ");
					} else {
						selectStatementBuffer.append(" " + "\""
								+ tableAlias + "\"" + "." + "\"")
								.append(columnBean.getColumnName()).append(
										"\"");
					}

				}
				// An unsupported column cannot be joined to, so the next column starts a new
				// group.
				if (isBulkModeSupportedForColumn) {
					concatColumn = true;
				} else {
					concatColumn = false;
				}
				appendComma = true;
			}
		}

	}
	
	public String getInfaSelectHints(String whereClause, StringBuffer whereClauseWithoutHint){
		String regex = "^[ \t\n\r]*/\\*[ \t\n\r]*INFA_SELECT_HINTS[ \t\n\r]*=[ \t\n\r]*(.*)";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(whereClause);
		String infaHint = null;
		if (matcher.find()) {
			String match = matcher.group().toString();
			if (null != match && match.length() > 0 && match.indexOf("*/") >= 0) {
				infaHint = match.substring(0, match.indexOf("*/") + 2);
			}
			if (null != infaHint && infaHint.length() > 0) {
				// Text before and after the comment is kept; only the comment is removed.
				whereClauseWithoutHint.append(whereClause.substring(0, matcher.start())).append(
						whereClause.substring(matcher.start()
								+ infaHint.length()).trim());
				infaHint = infaHint.replaceFirst(
						"^[ \t\n\r]*/\\*[ \t\n\r]*INFA_SELECT_HINTS[ \t\n\r]*=[ \t\n\r]*", "");
				infaHint = infaHint.replaceFirst("[ \t\n\r]*\\*/[ \t\n\r]*", "");
				return infaHint;
			}
		}
		whereClauseWithoutHint.append(whereClause);
		return null;
	}

}
