/*
 * Builds row-count reports and schema-adjusted SQL for archive jobs whose repositories run on
 * Microsoft SQL Server. generateRowCountReport is the main path. It reads the definition's
 * repository attributes and the job step's program, then builds one COUNT(*) query per entity
 * table and runs it on the source staging or destination application connection. It records each
 * count against a report id. The schema-rewrite methods swap three hard-coded schema prefixes, and
 * the entity table's own schema, for the configured application schema. getTableSize and
 * getArchiveCount open raw connections, which SQL Server needs for the database switch and for the
 * sp_spaceused call.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimStatementBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class ArchiveReportsForMicrosoftSqlServerDAOImpl extends
		ArchiveReportsDAOImpl {
	private static final Log logger = LogFactory
			.getLog(ArchiveReportsForMicrosoftSqlServerDAOImpl.class);

	/**
	 * stagingSchema picks staging-table names over application tables. preStep picks between
	 * inserting the report header and count rows, and updating the counts. isSource picks the
	 * source staging connection over the destination application connection. The post-step branch
	 * only updates rows keyed by report id and meta table id. It therefore expects an earlier
	 * pre-step call for the same job step to have created them.
	 */
	@Override
	protected void generateRowCountReport(int jobId, int jobStepId,
			DefinitionBean definitionBean, int entityId,
			boolean stagingSchema, boolean preStep, 
			boolean isSource) throws Exception {

		// Collaborators are resolved on every call through AMBeanFactory, keyed by platform id.
		// platformBean describes the destination platform, and its name decides whether the
		// file-based report label and where-clause handling apply.
		int sourcePlatformId = definitionBean.getSourcePlatformId();
		PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO",this.getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",this.getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",this.getHomePlatformId());
		ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO",definitionBean.getSourcePlatformId());

		// Only a flag of exactly "Y" produces a report; any other value, including null, ends the
		// method after this setup.
		String rowCountReportFlag = archiveDefnDao.getRowCountReportFlag(
				definitionBean.getId(), entityId, jobStepId);
		boolean archiveFromHistory = false;
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", this.getHomePlatformId());
		// programName stays null when no step of the job has this jobStepId, so the
		// COPY_TO_DESTINATION branches below are then never taken.
		List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
		String programName = null;
		for(JobStepsBean jsb: jobStepList){
			if(jsb.getJobStepId() == jobStepId){
				programName = jsb.getProgram().getProgramName();
				break;
			}
		}
		
		String refDataRepIdStr = null;
		// For PURGE_ONLY the reference-data repository id is read from the source repository,
		// otherwise from the destination. Any non-blank value turns on archiveFromHistory.
		if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDao.getProcessName(definitionBean.getId()))){
			refDataRepIdStr = definitionBean.getSourceRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		}else{
			refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		}
		
		if (refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0) {
			archiveFromHistory = true;
		}

		String processName = archiveDefnDao.getProcessName(definitionBean.getId());
		boolean isRestore = false;
		
		if("TXN_RESTORE".equals(processName)||"JOB_RESTORE".equals(processName)||"FULL_RESTORE".equals(processName))
		{
			isRestore=true;
		}
		
		if ("Y".equals(rowCountReportFlag)) {
			/*
			 * get the list of tables belonging to this entity
			 */
			List<EntityTableBean> entityTables = archiveMetadataDAO.getEntityTables(entityId);
			// The staging schema always comes from the source repository, even when isSource is
			// false.
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			String applicationSchema = "";
			JdbcTemplate jdbcTemplate = null;
			int repId = -1;
			// repId records which repository's template was opened, so the finally block closes
			// the matching one.
			if(isSource){
				applicationSchema = definitionBean.getSourceRepositoryAttribute(
						"APPS_USERNAME").getAttributeValue();
				jdbcTemplate = getJdbcTemplateForStaging(definitionBean
						.getSourceRepositoryId(), jobId);
				repId = definitionBean.getSourceRepositoryId();
			}else{
				applicationSchema = definitionBean.getDestinationRepositoryAttribute(
						"APPS_USERNAME").getAttributeValue();
				jdbcTemplate = getJdbcTemplateForApps(definitionBean
						.getDestinationRepositoryId(), jobId);
				repId = definitionBean.getDestinationRepositoryId();
			
			}
			
			int jobStepReportId = 0;
			// The header label is "View Row Count Report" only when the destination platform is
			// LEGACY_FAS, DELIMITER_FILE or FAS and the step runs COPY_TO_DESTINATION. Every other
			// case uses "Rowcount Report". For example, a FAS destination in a step running some
			// other program gets "Rowcount Report".
			if (preStep) {
				if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) 
						|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
						|| "FAS".equalsIgnoreCase(platformBean.getPlatformName())){
					if("COPY_TO_DESTINATION".equals(programName)){
						getAmJdbcTemplate().update(
								"AM#REPORT#INSERT",
								this.getHomePlatformId(),
								new Object[] {
										jobStepId,
										"View Row Count Report",
										Calendar.getInstance().getTime() });
					}else{
						getAmJdbcTemplate().update(
								"AM#REPORT#INSERT",
								this.getHomePlatformId(),
								new Object[] {
										jobStepId,
										"Rowcount Report",
										Calendar.getInstance().getTime() });									
					}
				}else {
					getAmJdbcTemplate().update(
								"AM#REPORT#INSERT",
								this.getHomePlatformId(),
								new Object[] {
										jobStepId,
										"Rowcount Report",
										Calendar.getInstance().getTime() });
				}
			}
			// The id lookup repeats the pre-step label choice, so both the pre-step and post-step
			// calls resolve the same header row for this job step.
			if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) 
					|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
					|| "FAS".equalsIgnoreCase(platformBean.getPlatformName())){
				if("COPY_TO_DESTINATION".equals(programName)){
					jobStepReportId = getAmJdbcTemplate().queryForInt(
							"AM#REPORT_ID#SELECT", this.getHomePlatformId(),
							new Object[] {jobStepId,"View Row Count Report"});
				}else{
					jobStepReportId = getAmJdbcTemplate().queryForInt(
							"AM#REPORT_ID#SELECT", this.getHomePlatformId(),
							new Object[] {jobStepId,"Rowcount Report"});									
				}
			}else{
				
				jobStepReportId = getAmJdbcTemplate().queryForInt(
						"AM#REPORT_ID#SELECT", this.getHomePlatformId(),
						new Object[] {jobStepId,"Rowcount Report"});
			}

			ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",this.getHomePlatformId());
			/*
			 * For each of these tables get the row count and store it in
			 * the table
			 */
			try {
			for (EntityTableBean entityTable : entityTables) {
				int metaTableId = entityTable.getMetaTableId();
				// A table type of "V" (any case) is counted through its virtual-view select
				// statement; every other type is counted as a physical table.
				String tableType = archiveMetadataDao.getTableType(metaTableId);
				String tableSql = "SELECT COUNT(*) FROM ";
				if(!"V".equalsIgnoreCase(tableType)){
					// Staging counts use the staging table name derived from the entity table id,
					// jobId and processName, qualified by the source staging schema.
					if (stagingSchema) {
						this
								.logMessage(jobStepId, "Collecting rowcount for "
										+ StringUtil
												.surroundWithQuotes(archiveMetadataDAO
														.getEntityTableNameForStagingSchema(
																entityTable
																		.getId(),
																jobId,
																processName)));
						tableSql += stagingSchemaName
								+ "."
								+ StringUtil
										.surroundWithQuotes(archiveMetadataDAO
												.getEntityTableNameForStagingSchema(
														entityTable.getId(),
														jobId,
														processName));
					} else {
						
						
						this.logMessage(jobStepId, "Collecting rowcount for "
								+ StringUtil.surroundWithQuotes(entityTable
										.getName()));
						
						DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", this.getHomePlatformId());
						
						ArchiveMetadataDAO archiveMetadataDAOForSource;
						RepositoryAttributeBean useMetaSchemaBean; 
						int productFamilyId;
						
						// Meta-schema settings and the product family are taken from the same
						// side, source or destination, that is being counted.
						if(isSource){
							archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());				
							useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
							productFamilyId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
						} else {
							archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getDestinationPlatformId());
							useMetaSchemaBean = definitionBean.getDestinationRepositoryAttribute("USE_META_SCHEMA");
							productFamilyId = repDAO.getProductFamilyId(definitionBean.getDestinationRepositoryId());
						}
						
						
						// When the meta schema is used, the table's own schema replaces
						// applicationSchema, keeping any suffix from the first dot onward. For
						// example, "APPDB.dbo" with table schema "META" becomes "META.dbo". The
						// reassignment stays in effect for the later tables of this loop and for
						// the schema fix below.
						if(archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean,productFamilyId)){
							
							String metaSchemaName = null;
							metaSchemaName = entityTable.getSchema();
							String dboStr = null;
							if(applicationSchema.contains(".")){
								dboStr = applicationSchema.substring(applicationSchema.indexOf("."));
								metaSchemaName = metaSchemaName+dboStr;
							}
							applicationSchema = metaSchemaName;
						}
						
						
						tableSql += applicationSchema + "."
								+ StringUtil.surroundWithQuotes(entityTable
										.getName());
					}
					tableSql += " A";
	
					String appendWhereClause = null;
					/*
					 * For file based destinations during copy to destination,
					 * add the where clause to the query
					 */
					if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
							|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
							|| "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
							&& "COPY_TO_DESTINATION".equals(programName)){
	
						// Element 0 of the returned array is the from clause and element 1 is the
						// where clause; a null or empty array leaves the count unfiltered.
						ArchiveMetadataDAO archiveMetadataDAOForSourcePlatform = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
						String[] fromWhereClause = archiveMetadataDAOForSourcePlatform
								.getEntityTableFromAndWhereClause(entityTable
										.getSchema(), entityTable
										.getName(), entityTable
										.getInsertStmt(), definitionBean,
										entityId);
						String parallelEntityRun = null;
						if(fromWhereClause != null && fromWhereClause.length > 0){
	
							// Both clauses are upper-cased according to the entity's product
							// family version before any schema replacement.
							int productFamilyVesrionId = 
								archiveMetadataDAO.getProductFamilyVersionId(entityId);
							String fromClause = archiveMetadataDAOForSourcePlatform
							.convertFromWhereClasueToUpperCase(fromWhereClause[0],productFamilyVesrionId);
							String whereClause = archiveMetadataDAOForSourcePlatform
							.convertFromWhereClasueToUpperCase(fromWhereClause[1], productFamilyVesrionId);
							// When archiving from history, schema names are first replaced with
							// the source APPS_USERNAME. Unmanaged-table schemas are then rewritten
							// using the database link and the destination REF_DATA_REP_ID.
							// Integer.parseInt throws if that attribute is not an integer.
							if(archiveFromHistory){
							
							fromClause = archiveUtilsDAOForSourcePlatform
									.replaceSchemaName(
											fromClause,
											archiveMetadataDAOForSourcePlatform
													.getEntityTables(entityId),
											definitionBean
													.getSourceRepositoryAttribute(
															"APPS_USERNAME")
													.getAttributeValue());
							whereClause = archiveUtilsDAOForSourcePlatform
									.replaceSchemaName(
											whereClause,
											archiveMetadataDAOForSourcePlatform
													.getEntityTables(entityId),
											definitionBean
													.getSourceRepositoryAttribute(
															"APPS_USERNAME")
													.getAttributeValue());

							String refDataRepId = definitionBean
									.getDestinationRepositoryAttribute(
											"REF_DATA_REP_ID")
									.getAttributeValue();
							logger.info("ref data rep id is " + refDataRepId);
							fromClause = archiveUtilsDAOForSourcePlatform
									.replaceUnmanagedTableSchemaName(
											fromClause,
											entityId,
											getDblinkName(jobId, jobStepId),
											definitionBean
													.getSourceRepositoryId(),
											Integer.parseInt(refDataRepId));
							whereClause = archiveUtilsDAOForSourcePlatform
									.replaceUnmanagedTableSchemaName(
											whereClause,
											entityId,
											getDblinkName(jobId, jobStepId),
											definitionBean
													.getSourceRepositoryId(),
											Integer.parseInt(refDataRepId));
							}
						
							System.out.println("Where clause returned for "
									+ StringUtil.surroundWithQuotes(entityTable.getName())
									+ " : " + whereClause);

							// A bare "WHERE" means the entity has no condition, so nothing is
							// appended and all rows are counted.
							if (!"WHERE".equals(whereClause)) {
								// If the PARALLEL_ENTITY_RUN attribute is absent, or its value is
								// null or "Y" in any case, the job id is added to interim-table
								// references. A value such as "N" leaves the where clause
								// unchanged.
								if (definitionBean
										.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null){
									parallelEntityRun = definitionBean
											.getSourceRepositoryAttribute(
													"PARALLEL_ENTITY_RUN")
											.getAttributeValue();
								}
								if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null){
									whereClause = archiveMetadataDAO
										.appendJobIdtoInterim(jobId,
												whereClause,
												stagingSchemaName);
								}
								tableSql += " " + whereClause;
								System.out
										.println("ROWCOUNT VALIDATION REPORT : Statement for "
												+ StringUtil.surroundWithQuotes(entityTable.getName())
												+ " "
												+ tableSql);
							}
						} 
						
					}
				}else {
					// The view's select is wrapped in parentheses after "SELECT COUNT(*) FROM ".
					// The source-platform DAO then adds the alias arc_rep_cnt, which a derived
					// table in SQL Server needs.
					String selectQuery =archiveMetadataDao.getSelectStmtForVirtualView(metaTableId, "");
					selectQuery  = "("+selectQuery+")";
					tableSql +=selectQuery;
					ArchiveMetadataDAO arcDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",sourcePlatformId);
					String aliasName = "arc_rep_cnt";
					tableSql = arcDAO.getCountQueryAlias(tableSql, aliasName);
					System.out.println("tableSQL " + tableSql);
				}
				logger.info("tableSQL before fixing source schema:" + tableSql);
				// Every statement, including staging and view counts, has the entity table's
				// schema replaced with the current applicationSchema before it runs.
				tableSql = archiveUtilsDAOForSourcePlatform
						.fixSourceSchemaNameInStatement(tableSql, entityTable
								.getSchema(), applicationSchema);
				logger.info("tableSQL after fixing source schema:" + tableSql);
				// The count runs on the connection picked earlier: source staging when isSource,
				// destination application otherwise.
				long rowCount = jdbcTemplate.queryForLong(tableSql);
				
				// The pre-step inserts one row per table holding the initial count. The post-step
				// overwrites the count on the row matching this report id and meta table id.
				if (preStep) {
					
					getAmJdbcTemplate().update(				
							"ARCHIVE#PRESTEP_ROWCOUNT_REPORT#INSERT",
							this.getHomePlatformId(),
							new Object[] {
									jobStepReportId,
									entityTable.getMetaTableId(), rowCount });										
				} else {
					getAmJdbcTemplate().update(
							"ARCHIVE#POSTSTEP_ROWCOUNT_REPORT#UPDATE",
							this.getHomePlatformId(),
							new Object[] { rowCount, jobStepReportId,
									entityTable.getMetaTableId(), });
				}
			}
			} finally {
				this.closeJdbcTemplate(jdbcTemplate, repId, jobId);
			}
		}
	}
	/**
	 * The passed array is changed in place and returned; it must have a from clause at index 0 and
	 * a where clause at index 1. The three fixed prefixes are always replaced without regard to
	 * case. The table-schema rewrite happens only when applicationSchema contains a dot and the
	 * entity's product family id is not 1.
	 */
	@Override
	protected String[] updateSchemaNameInFromWhere(String[] fromWhere,
			String applicationSchema,ArchiveMetadataDAO archiveMetadataDAO, EntityTableBean entityTable) {
		int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityTable.getEntityId());

		fromWhere[0] = StringUtil.replaceAllIgnoreCase(fromWhere[0], "SYSADM.",
				applicationSchema + ".");

		fromWhere[0] = StringUtil.replaceAllIgnoreCase(fromWhere[0], "SIEBEL.",
				applicationSchema + ".");
		fromWhere[0] = StringUtil.replaceAllIgnoreCase(fromWhere[0], "DELTEK.",
				applicationSchema + ".");
		
		fromWhere[1] = StringUtil.replaceAllIgnoreCase(fromWhere[1], "SYSADM.",
				applicationSchema + ".");
		fromWhere[1] = StringUtil.replaceAllIgnoreCase(fromWhere[1], "SIEBEL.",
				applicationSchema + ".");
		fromWhere[1] = StringUtil.replaceAllIgnoreCase(fromWhere[1], "DELTEK.",
				applicationSchema + ".");
		
		String appsDbOwner = "";
		if(applicationSchema.contains(".")){
			// The owner is the text after the first dot, so "APPDB.dbo" gives "dbo", and "APPDB."
			// gives an empty owner that skips the long-prefix branch.
			appsDbOwner = applicationSchema.substring(applicationSchema.indexOf(".")+1,applicationSchema.length());
			if(productFamilyId != 1){
	 			String tableSchemaName = entityTable.getSchema();
	 			// The schema-plus-owner prefix is tried first, because replacing only "SRC." in
	 			// "SRC.dbo.T" with "APPDB.dbo." would leave "APPDB.dbo.dbo.T". The contains test
	 			// is case-sensitive, while the replacement ignores case.
	 			if(appsDbOwner.trim().length()>0 && fromWhere[0].contains(tableSchemaName+"."+appsDbOwner+".")){
	 				fromWhere[0] = StringUtil.replaceAllIgnoreCase(fromWhere[0], tableSchemaName+"."+appsDbOwner+".",applicationSchema + ".");
	 			}else{
	 				fromWhere[0] = StringUtil.replaceAll(fromWhere[0], tableSchemaName +".",applicationSchema + ".");
	 			}
	 			
	 			if(appsDbOwner.trim().length()>0 && fromWhere[1].contains(tableSchemaName+"."+appsDbOwner+".")){
	 				fromWhere[1] = StringUtil.replaceAllIgnoreCase(fromWhere[1], tableSchemaName+"."+appsDbOwner+".",applicationSchema + ".");
	 			}else{
	 				fromWhere[1] = StringUtil.replaceAll(fromWhere[1], tableSchemaName +".",applicationSchema + ".");
	 			}
			}
		}
		
		return fromWhere;
	}

	/**
	 * Each bean's SQL is changed in place, and the returned list holds those same beans in the
	 * same order; an empty input gives an empty list.
	 */
	@Override
	protected List<InterimStatementBean> updateSchemaNameInInterimStmts(
			List<InterimStatementBean> statements, String applicationSchema) {

		List<InterimStatementBean> modifiedStatements = new ArrayList<InterimStatementBean>();
		for (InterimStatementBean statement : statements) {
			statement.setSqlStatement(StringUtil.replaceAllIgnoreCase(statement
					.getSqlStatement(), "SYSADM.", applicationSchema + "."));
			statement.setSqlStatement(StringUtil.replaceAllIgnoreCase(statement
					.getSqlStatement(), "SIEBEL.", applicationSchema + "."));
			statement.setSqlStatement(StringUtil.replaceAllIgnoreCase(statement
					.getSqlStatement(), "DELTEK.", applicationSchema + "."));

			modifiedStatements.add(statement);
		}
		return modifiedStatements;
	}

	/**
	 * oldSchemaName is replaced only when it is non-null and does not already contain
	 * applicationDbOwner. The three fixed prefixes are then replaced regardless. For example, with
	 * owner "dbo", an old name "SRC" is rewritten, but "SRC.dbo" is left as is.
	 */
	@Override
	protected String updateSchemaNameInSQLStmt(String tableSql,
			String oldSchemaName, String applicationDbOwner,
			String applicationSchema) {
		
		if (oldSchemaName != null
				&& !oldSchemaName.contains(applicationDbOwner))
			tableSql = StringUtil.replaceAllIgnoreCase(tableSql, oldSchemaName
					+ ".", applicationSchema + ".");

		tableSql = StringUtil.replaceAllIgnoreCase(tableSql, "SYSADM.",
				applicationSchema + ".");

		tableSql = StringUtil.replaceAllIgnoreCase(tableSql, "SIEBEL.",
				applicationSchema + ".");
		tableSql = StringUtil.replaceAllIgnoreCase(tableSql, "DELTEK.",
				applicationSchema + ".");
		return tableSql;
	}

	/**
	 * The connection comes straight from the DataSource, so the "use" statement switches the
	 * database for this connection only. The database name is the part of schemaName before the
	 * first dot.
	 */
	@Override
	protected long getTableSize(JdbcTemplate sourceAdminJdbcTemplate, String schemaName,
			String tableSizeSql, EntityTableBean entityTable) {
		long tableSize = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = sourceAdminJdbcTemplate.getDataSource().getConnection();
			String schemaNameNodbo = schemaName;
			if(schemaName.indexOf(".") != -1)
				schemaNameNodbo = schemaName.substring(0,schemaName.indexOf("."));
			pstmt = conn.prepareStatement("use " + schemaNameNodbo);
			pstmt.executeUpdate();
			pstmt.close();
			
			// sp_spaceused reports sizes as text such as "16 KB". The number before the first
			// space is scaled by 1024 per unit step, and data and index sizes are added. For
			// example, "16 KB" and "8 KB" give 16384 + 8192 = 24576. A unit other than KB, MB or
			// GB adds nothing.
			pstmt = conn.prepareStatement("sp_spaceused '" + schemaName + "." + StringUtil.surroundWithQuotes(entityTable.getName()) + "'");
			pstmt.execute();
			ResultSet rs = pstmt.getResultSet();
			// If the first result is an update count rather than rows, the next result is fetched
			// to reach the size row.
			if(rs == null){
				pstmt.getMoreResults();
				rs = pstmt.getResultSet();
			}
			if (rs.next()) {
				String dataSize = rs.getString("data");
				String indexSize = rs.getString("index_size");
				if(dataSize.toUpperCase().contains("KB"))
					tableSize = Long.parseLong(dataSize.substring(0,dataSize.indexOf(" ")).trim())*1024;
				else if(dataSize.toUpperCase().contains("MB"))
					tableSize = Long.parseLong(dataSize.substring(0,dataSize.indexOf(" ")).trim())*1024*1024;
				else if(dataSize.toUpperCase().contains("GB"))
					tableSize = Long.parseLong(dataSize.substring(0,dataSize.indexOf(" ")).trim())*1024*1024*1024;
				
				if(indexSize.toUpperCase().contains("KB"))
					tableSize += Long.parseLong(indexSize.substring(0,indexSize.indexOf(" ")).trim())*1024;
				else if(indexSize.toUpperCase().contains("MB"))
					tableSize += Long.parseLong(indexSize.substring(0,indexSize.indexOf(" ")).trim())*1024*1024;
				else if(indexSize.toUpperCase().contains("GB"))
					tableSize += Long.parseLong(indexSize.substring(0,indexSize.indexOf(" ")).trim())*1024*1024*1024;
			}
			
			return tableSize;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Exception getting table size in getTableSize method of "
					+ getClass() + e);

		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException sqle) {
			}
		}
	}

	/**
	 * Runs tableSql on its own auto-commit connection and returns the first column of the first
	 * row. The result is 0 when the query returns no rows. SQL errors are rethrown unchecked, and
	 * the statement and connection are closed whatever happens.
	 */
	@Override
	protected long getArchiveCount(JdbcTemplate jdbcTemplate, String tableSql) {
		Connection conn = null;
		Statement stmt = null;
		long rowCount = 0;
		try {
			conn = jdbcTemplate.getDataSource().getConnection();
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(tableSql);
			if(rs.next()){
				rowCount = rs.getLong(1);
			}
		} catch (SQLException e) {
			
			throw new RuntimeException("Class name: "+this.getClass() +" Error retrieving the row count. Details:"+e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException sqle) {
			}
		}
		return rowCount;
	}
}
