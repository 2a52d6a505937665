/*
 * Interim-table step for a staging database that needs different DDL, following the parent's flow.
 * It picks the staging template and derives the table name from PARALLEL_ENTITY_RUN. It then
 * purges, drops or fails depending on existence and the DDL flag, builds CREATE TABLE and runs the
 * index DDL. It differs in three places: column types go through an override that rewrites NUMBER,
 * DTTM and VARCHAR2 names, and index statements lose any STORAGE tail and the BITMAP keyword
 * before renaming. Also, table and index creation are given INDEX_TABLESPACE values.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Create Interim Table For DB2 Implementation
 **/

public class CreateInterimTableForDb2AdapterDAOImpl extends CreateInterimTableDAOImpl {

	static private Logger log = Logger.getLogger(CreateInterimTableForTeradataDAOImpl.class);

	/**
	 * Overrides the whole step instead of delegating, so a change to the parent flow has to be
	 * repeated here. The case table is the same: exists with N purges and keeps; exists without
	 * DDL purges and returns; exists with DDL drops and rebuilds; missing without DDL throws;
	 * missing with DDL creates.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {
		int interimId = entityStepBean.getInterimId();
		int sourcePlatformId = definitionBean.getSourcePlatformId();
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				sourcePlatformId);
		JdbcTemplate sourceJdbcTemplate = null;
		// If only default steps are queued up, a plain staging jdbctemplate is enough.
		// Otherwise the persisted staging jdbctemplate of the job is used.
		boolean hasOnlyDefaultSteps = false;
		// hasOnlyDefaultSteps stays false, so the persisted job template is used and, in finally,
		// released rather than closed.
		try {
			if(hasOnlyDefaultSteps) {
				// All default steps, so fetch the staging jt
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
			} else {
				// Some entity steps are queued up, so use the persisted jt
				sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
			}
			String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME")
					.getAttributeValue();
			// By default set the PARALLEL_ENTITY_RUN flag to Y if the user has not set it. 
			String parallelEntityRun = null;
			if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
				parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")
						.getAttributeValue();
			}
			// Y or a missing attribute makes the name job-specific and uppercase. Any other value
			// leaves the metadata name as stored, and only N keeps an existing table.
			if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
				interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null)
						.toUpperCase();
			}
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);
			boolean interimTableExists = dbUtilsDAO.doesTableExist(interimTableName, stagingSchemaName,
					sourceJdbcTemplate);
			if (interimTableExists) {
				// Without parallel runs the existing table is only purged
				if ("N".equalsIgnoreCase(parallelEntityRun)) {
					dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
				} else {
					if (entityStepBean.isAllowDDL() == false) {
						dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
						return;
					}
					dbUtilsDAO.dropTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
				}
			} else {
				if (entityStepBean.isAllowDDL() == false) {
					String errorMessage = "ERROR! DDL Operations are not allowed and Interim Table "
							+ interimTableName + " does not exist in staging!";
					throw new Exception(errorMessage);
				}
			}
			int entityId = entityStepBean.getEntityId();
			// The rebuild runs unless the table existed under N, in which case it was purged above
			// and keeps its structure and indexes.
			if (!interimTableExists || !"N".equalsIgnoreCase(parallelEntityRun)) {
				List<InterimDefaultColumnBean> interimDefaultColumns = archiveMetadataDAO
						.getDefaultColumns(entityId, interimId);
				List<InterimColumnBean> interimColumns = archiveMetadataDAO.getAllInterimColumns(interimId);
				String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME")
						.getAttributeValue();
				StringBuffer createStatement = new StringBuffer();
				createStatement.append("CREATE TABLE ");
				createStatement.append(sourceSchemaName);
				createStatement.append(".");
				createStatement.append(StringUtil.surroundWithQuotes(interimTableName));
				createStatement.append("(");
				int i = 0;
				boolean defaultColumnsExist = false;
				ArrayList<String> tableCols = new ArrayList<String>();
				// Default columns are written first through surroundWithQuotes and remembered in
				// tableCols. With a null or empty list, defaultColumnsExist stays false, so no
				// comma goes before the first interim column.
				if (interimDefaultColumns != null && interimDefaultColumns.size() > 0) {
					i = 0;
					InterimDefaultColumnBean interimDefaultColumnBean = interimDefaultColumns.get(i);
					createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()));
					createStatement.append(" ");
					createStatement.append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
					tableCols.add(interimDefaultColumnBean.getColumnName());
					for (i = 1; i < interimDefaultColumns.size(); i++) {
						createStatement.append(",");
						interimDefaultColumnBean = interimDefaultColumns.get(i);
						createStatement.append(StringUtil.surroundWithQuotes(interimDefaultColumnBean.getColumnName()));
						tableCols.add(interimDefaultColumnBean.getColumnName());
						createStatement.append(" ");
						createStatement.append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
					}
					defaultColumnsExist = true;
				}
				if (interimColumns != null && interimColumns.size() > 0) {
					i = 0;
					InterimColumnBean interimColumnBean = null;
					boolean addedInterimColumn = false;
					for (i = 0; i < interimColumns.size(); i++) {
						interimColumnBean = interimColumns.get(i);
						// Skip interim columns that were already added as default columns
						if (tableCols.contains(interimColumnBean.getColumnName())) {
							log.debug("Skipping column: " + interimColumnBean.getColumnName());
							continue;
						}
						// Every kept interim column after the first gets a comma, and the first
						// gets one only after default columns. Names are compared case-sensitively
						// with tableCols and written unquoted.
						if (addedInterimColumn) {
							createStatement.append(",");
						} else {
							if (defaultColumnsExist) {
								createStatement.append(",");
							}
							addedInterimColumn = true;
							createStatement.append(" ");
						}
						createStatement.append(interimColumnBean.getColumnName());
						createStatement.append(" ");
						createStatement.append(getUpdatedColumnType(interimColumnBean.getColumnType()));
					}
				}
				createStatement.append(")");
				// The table is created with the STAGING_TABLESPACE and INDEX_TABLESPACE values.
				// Both must be set because getAttributeValue is called on each lookup directly.
				dbUtilsDAO.executeCreateTable(sourceJdbcTemplate, createStatement,
						definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
						definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue());
			}
			// Indexes are built only with a newly created table; a purged and kept table still has them.
			if (entityStepBean.isAllowDDL() && (!interimTableExists || !"N".equalsIgnoreCase(parallelEntityRun))) {
				List<String> createInterimIndexStatements = archiveMetadataDAO.getCreateInterimIndexStatements(interimId);
				for (String createInterimIndexStatement : createInterimIndexStatements) {
					String origInterimName = archiveMetadataDAO.getInterimTableName(interimId);
					// Points the statement from the base interim name to interimTableName,
					// case-insensitively, before the other rewrites.
					createInterimIndexStatement = StringUtil.replaceAllIgnoreCase(createInterimIndexStatement, origInterimName, interimTableName);
					//Remove the STORAGE clause from the index DDL
					if (createInterimIndexStatement.indexOf(" STORAGE ") != -1 ){
						createInterimIndexStatement = createInterimIndexStatement.substring(0,createInterimIndexStatement.indexOf(" STORAGE "));
					}
					
					//Remove the word BITMAP from the index DDL
					createInterimIndexStatement = StringUtil.replaceAllIgnoreCase(createInterimIndexStatement, " BITMAP ", " ");
					// Example with job 7 and flag Y: CREATE BITMAP INDEX IX ON T (C) STORAGE
					// (INITIAL 1M) becomes CREATE INDEX IX ON T (C) after the two cuts, then
					// CREATE INDEX IX_7 ON T (C) here.
					createInterimIndexStatement = replaceIndexName(createInterimIndexStatement, jobId, definitionBean);
					if (createInterimIndexStatement != null && !"".equals(createInterimIndexStatement.trim())) {
						// Index DDL gets INDEX_TABLESPACE for both tablespace arguments, where the
						// parent passes STAGING_TABLESPACE.
						dbUtilsDAO.executeCreateIndex(sourceJdbcTemplate, new StringBuffer(createInterimIndexStatement),
								definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue(),
								definitionBean.getSourceRepositoryAttribute("INDEX_TABLESPACE").getAttributeValue());
					}
				}
			}
		} finally {
			// Runs on normal exit, on the purge-and-return path and when the missing-table
			// exception is thrown.
			if(hasOnlyDefaultSteps) {
				closeJdbcTemplate(sourceJdbcTemplate ,definitionBean.getSourceRepositoryId(), jobId);
			} else {
				releaseJdbcTemplate(sourceJdbcTemplate);
			}
		}
	}

	/**
	 * A separate copy of the renaming, because the parent's method is private static and cannot be
	 * reached here. It appends _jobId to the name between INDEX and ON when the flag is Y or
	 * absent, and otherwise returns the text unchanged.
	 */
	private static String replaceIndexName(String indexStmt, int jobId, DefinitionBean definitionBean) {
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",
				definitionBean.getSourcePlatformId());
		// Group 1 captures the index name between INDEX and ON
		String regex = "CREATE[ \t\n\r][ \t\n\r]*.*[ \t\n\r]*INDEX[ \t\n\r][ \t\n\r]*([^ \t\n\r]*)[ \t\n\r][ \t\n\r]*ON[ \t\n\r][ \t\n\r]*";
		final Matcher matcher = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(indexStmt);
		if (matcher.find()) {
			if (matcher.groupCount() > 0) {
				String indexName = matcher.group(1);
				StringBuffer buf = new StringBuffer(indexStmt.substring(0, matcher.start(1)));
				String parallelEntityRun = null;
				if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
					parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")
							.getAttributeValue();
				}
				if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
					indexName += ("_" + jobId);
				}
				buf.append(indexName);
				buf.append(indexStmt.substring(matcher.end(1)));
				String indexStmtWithJobId = buf.toString();
				return indexStmtWithJobId;
			}
		}
		return indexStmt;
	}

	/**
	 * Rewrites a type in fixed order: NUMBER to DECIMAL, DTTM to TIMESTAMP, VARCHAR2 to VARCHAR,
	 * then strips any parenthesised part from INTEGER and TIMESTAMP types. The order matters: DTTM
	 * becomes TIMESTAMP before the strip test, so DTTM(6) ends as TIMESTAMP. A null type throws
	 * NullPointerException at the first toUpperCase.
	 */
	@Override
	protected String getUpdatedColumnType(String columnType) {
		String updatedColumnType = columnType;
		
		// Each replacement uppercases the whole string, while a type matching none of the names
		// keeps its case, so char(5) stays char(5). Examples: number(10,2) gives DECIMAL(10,2) and
		// varchar2(30) gives VARCHAR(30).
		if(updatedColumnType.toUpperCase().contains("NUMBER")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("NUMBER", "DECIMAL");
		}
		if(updatedColumnType.toUpperCase().contains("DTTM")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("DTTM", "TIMESTAMP");
		}		
		if(updatedColumnType.toUpperCase().contains("VARCHAR2")) {
			updatedColumnType = updatedColumnType.toUpperCase().replace("VARCHAR2", "VARCHAR");
		}
		// The test uppercases, but the cut works on the current text at its first "(", so
		// INTEGER(10) becomes INTEGER and timestamp(6) becomes timestamp.
		if (updatedColumnType.toUpperCase().contains("INTEGER") || updatedColumnType.toUpperCase().contains("TIMESTAMP")) {
			if(updatedColumnType.indexOf("(")!=-1){
				updatedColumnType = updatedColumnType.substring(0, updatedColumnType.indexOf("("));
			}
		}
		log.debug("********** in CreateInterimTableForDB2DAOImpl ********** updatedColumnType=" + updatedColumnType);
		// trim removes a space left before the cut parenthesis, so TIMESTAMP (6) gives TIMESTAMP.
		return updatedColumnType.trim();
	}

}
