/*
 * Builds the job's interim staging table for one entity step and then its indexes. executeStep
 * opens a staging JdbcTemplate and derives the table name from the interim id and the
 * PARALLEL_ENTITY_RUN attribute. From whether the table exists and the step's DDL flag, it purges,
 * drops and recreates, creates, or fails. The CREATE TABLE text lists default columns and then
 * interim columns, and each type passes through getUpdatedColumnType so subclasses can map types.
 * Index DDL from metadata is pointed at the table name and renamed by replaceIndexName before it
 * runs, and the template is given back in finally.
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
import com.vallaza.util.SQLTextUtil;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Create Interim Table Implementation
 **/

public class CreateInterimTableDAOImpl extends EntityStepDAOImpl {

	static private Logger log = Logger.getLogger(CreateInterimTableDAOImpl.class);

	/**
	 * Outcome by case: if the table exists under flag N, it is purged and kept. If it exists under
	 * any other flag without DDL allowed, it is purged and the method returns. If it exists with
	 * DDL allowed, it is dropped and rebuilt with indexes. If it is missing without DDL allowed,
	 * an exception is thrown. If it is missing with DDL allowed, it is created with indexes.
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
		// hasOnlyDefaultSteps is fixed at false, so the persisted staging template is taken here
		// and, in finally, released rather than closed.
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
			// A missing attribute counts as Y, so in both cases the name is made job-specific by
			// appendJobIdtoInterim and uppercased. Any other value, including N, keeps the
			// metadata name as stored.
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
			// Inverse of the purge-only case: only a table that existed under flag N skips the
			// rebuild, because it was purged above and keeps its structure.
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
				// Default columns come first, with quoted names recorded in tableCols so interim
				// columns of the same name are left out. The first has no leading comma and each
				// later one gets one.
				if (interimDefaultColumns != null && interimDefaultColumns.size() > 0) {
					i = 0;
					InterimDefaultColumnBean interimDefaultColumnBean = interimDefaultColumns.get(i);
					createStatement.append(StringUtil.surroundWith(interimDefaultColumnBean.getColumnName(), "\""));
					createStatement.append(" ");
					createStatement.append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
					tableCols.add(interimDefaultColumnBean.getColumnName());
					for (i = 1; i < interimDefaultColumns.size(); i++) {
						createStatement.append(",");
						interimDefaultColumnBean = interimDefaultColumns.get(i);
						createStatement.append(StringUtil.surroundWith(interimDefaultColumnBean.getColumnName(), "\""));
						tableCols.add(interimDefaultColumnBean.getColumnName());
						createStatement.append(" ");
						createStatement.append(getUpdatedColumnType(interimDefaultColumnBean.getColumnType()));
					}
					defaultColumnsExist = true;
				}
				// Interim names are matched against tableCols by exact, case-sensitive equality
				// and written unquoted. A comma comes before the first kept interim column only if
				// default columns were written. Example: defaults D1, D2 and interim D2, C3 give
				// the two quoted defaults followed by ", C3 type", with D2 not repeated.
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
				// Both tablespace arguments take the STAGING_TABLESPACE value, which must be set
				// because getAttributeValue is called on the lookup directly.
				dbUtilsDAO.executeCreateTable(sourceJdbcTemplate, createStatement,
						definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
						definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
			}
			// Indexes are built only with a newly created table; a purged and kept table still has them.
			if (entityStepBean.isAllowDDL() && (!interimTableExists || !"N".equalsIgnoreCase(parallelEntityRun))) {
				// Each metadata index statement names the base interim table. The case-insensitive
				// replace swaps in interimTableName, which may carry the job id, before the index
				// itself is renamed.
				List<String> createInterimIndexStatements = archiveMetadataDAO.getCreateInterimIndexStatements(interimId);
				for (String createInterimIndexStatement : createInterimIndexStatements) {
					String origInterimName = archiveMetadataDAO.getInterimTableName(interimId);
					createInterimIndexStatement = SQLTextUtil.replaceAllIgnoreCase(createInterimIndexStatement, origInterimName, interimTableName);
					createInterimIndexStatement = replaceIndexName(createInterimIndexStatement, jobId, definitionBean);
					if (createInterimIndexStatement != null && !"".equals(createInterimIndexStatement.trim())) {
						dbUtilsDAO.executeCreateIndex(sourceJdbcTemplate, new StringBuffer(createInterimIndexStatement),
								definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
								definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
					}
				}
			}
		} finally {
			// Matches the choice made when the template was acquired, and runs on normal exit, on
			// the purge-and-return path and when the missing-table exception is thrown.
			if(hasOnlyDefaultSteps) {
				closeJdbcTemplate(sourceJdbcTemplate ,definitionBean.getSourceRepositoryId(), jobId);
			} else {
				releaseJdbcTemplate(sourceJdbcTemplate);
			}
		}
	}

	/**
	 * The base mapping returns the type text unchanged and only logs it. Every column of the
	 * CREATE TABLE passes through here, so an override changes all column types at once.
	 */
	protected String getUpdatedColumnType(String columnType) {
		log.debug("********** in CreateInterimTableDAOImpl ********** updatedColumnType=" + columnType);
		return columnType;
	}

	/**
	 * Appends _jobId to the name between INDEX and ON when PARALLEL_ENTITY_RUN is Y or absent,
	 * matching the table-name rule. With another value, or no match, the text comes back
	 * unchanged. Example with job 42: CREATE UNIQUE INDEX IX_A ON T (C) becomes CREATE UNIQUE
	 * INDEX IX_A_42 ON T (C).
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
				// The text is rebuilt around group 1's span, so everything before and after the
				// name, whitespace and the ON clause included, stays as written.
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
}
