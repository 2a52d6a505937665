/*
 * Builds the reports an archive job step records in the home repository: candidate-generation
 * summary, detail and exception reports, simulation row counts, pre-step and post-step row counts,
 * and the job's retention date. Most reports follow the same path: old rows for the job step and
 * report type are deleted, a header row is inserted through AM#REPORT#INSERT, its id is read back
 * with AM#REPORT_ID#SELECT, and child rows keyed by that id are written through named statements
 * on the home platform. Counts come from SQL text assembled here and run on staging, application,
 * admin or reference-data connections opened per job and closed in finally blocks. Post-step row
 * counts update rows that the matching pre-step call inserted, so the pre-step call must run first
 * for the same job step. Three schema-rewriting hooks return their input unchanged so a subclass
 * can adjust the generated SQL.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimStatementBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.StringUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Report DAO built on the inherited engine helpers: the home-repository template, per-job staging,
 * application and admin connections, db-link names and step logging. Apart from the static logger
 * it keeps no fields of its own, and every method takes the job, step and definition as arguments.
 */
public class ArchiveReportsDAOImpl
	extends AbstractArchiveEngineDAOImpl
	implements ArchiveReportsDAO, InformiaArchiveConstants
{
	private static final Log logger = LogFactory.getLog(ArchiveReportsDAOImpl.class);
	
	protected void updateRetentionDate(int jobId, int jobStepId,
			DefinitionBean definitionBean, int entityId)
		throws Exception
	{
		logger.debug("*********updateRetentionDate************* Start");
		ArchiveMetadataDAO archiveMetadataDAO =
			(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		
		JdbcTemplate sourceJdbcTemplate = null;
		try {
			String row[] = archiveMetadataDAO.getEntityPolicyDetails(jobId, entityId);

			java.util.Date expiryDate = new java.util.Date();

			if(row != null && row[0] != null) {
				logger.debug("*********updateRetentionDate************* ENTITY_TABLE_ID="+row[0]+"::META_COLUMN_NAME="+row[1]+"::RETENTION_SCHEDULE="+row[2]+"::RETENTION_SCHEDULE_TYPE="+row[3]);
			
				logger.debug("*********updateRetentionDate************* Record Level Retention is Set");
				EntityTableBean entityTable = archiveMetadataDAO.getEntityTableDetails(Integer.parseInt(row[0]));
				String applicationSchema = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
				String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
				String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
				int insertDop = 0;
	
				String tableSql = "SELECT ";
	
				// Index 0 is the FROM part and index 1 the WHERE part for the entity table's
				// insert statement in the application schema; they are concatenated directly
				// below.
				String fromWhere[] = archiveMetadataDAO.getEntityTableFromAndWhereClause(
						applicationSchema, StringUtil.surroundWithQuotes(entityTable.getName()), entityTable.getInsertStmt(), definitionBean, entityId);
	
				logger.debug("*********updateRetentionDate*************fromWhere[0]="+fromWhere[0]+"::fromWhere[1]="+fromWhere[1]);
	
				// Goes through the overridable hook so a subclass can rewrite schema names in both
				// clauses before any SQL is built from them.
				fromWhere = updateSchemaNameInFromWhere(fromWhere, applicationSchema, archiveMetadataDAO, entityTable);
	
				// The parallel degree applies only when the FROM or WHERE clause carries a DOP
				// parameter; otherwise it is forced to zero and no hint is added, whatever
				// PARALLEL_DEGREE_INSERT holds.
				if(! EntityStepDAOImpl.containsDopParam( fromWhere[0])
						&& ! EntityStepDAOImpl.containsDopParam(fromWhere[1]))
				{
					strInsertDop = "0";
					insertDop = 0;
				}
				else
				{
					if(strInsertDop != null
							&& strInsertDop.trim().length() > 0)
					{
						// A blank attribute leaves the degree at 0; a non-numeric value throws
						// NumberFormatException out of the method.
						insertDop = Integer.parseInt(strInsertDop.trim());
					}
				}

				if(insertDop > 1)
				{
					tableSql += " /*+ PARALLEL (A,"+insertDop+") */";
				}

				//Expiry Date will be null in case view has no records
				
				String parallelEntityRun = null;
					// A missing PARALLEL_ENTITY_RUN attribute is treated like Y in the test below.
					if(definitionBean.getSourceRepositoryAttribute(
							"PARALLEL_ENTITY_RUN")!=null)
						parallelEntityRun = definitionBean.getSourceRepositoryAttribute(
							"PARALLEL_ENTITY_RUN").getAttributeValue();

				// With Y or no attribute the staging tables carry the job id, so
				// appendJobIdtoInterim rewrites the staging references in both clauses for this
				// job; any other value uses the clauses as stored.
				if("Y".equalsIgnoreCase(parallelEntityRun) 
						|| parallelEntityRun == null)
				{
					tableSql += " MAX("+StringUtil.surroundWith(row[1], "\"")+") FROM "
							+ (archiveMetadataDAO).appendJobIdtoInterim(jobId, fromWhere[0], stagingSchemaName)
							+ (archiveMetadataDAO).appendJobIdtoInterim(jobId, fromWhere[1], stagingSchemaName);
				}
				else
				{
					tableSql += " MAX("+StringUtil.surroundWith(row[1], "\"")+") FROM "+fromWhere[0]+ fromWhere[1];
				}
				
				logger.debug("*********updateRetentionDate*************tableSql="+tableSql);
				sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
					expiryDate = sourceJdbcTemplate.queryForObject(tableSql, java.util.Date.class);
			}
				logger.debug("*********updateRetentionDate*************Max Record Date="+expiryDate);
				if(expiryDate != null && row != null){

					// row[2] must be an integer count of months, or of years when row[3] is Y: a
					// schedule of 7 with type Y becomes 84 months added to the newest record's
					// date.
					int schedule = Integer.parseInt(row[2]);

					if("Y".equals(row[3])) schedule = schedule * 12;

					Calendar calendar = Calendar.getInstance();

					calendar.setTime(expiryDate);
					calendar.add(Calendar.MONTH, schedule);
					expiryDate = calendar.getTime();

					logger.debug("*********updateRetentionDate*************expiryDate="+expiryDate);
					// Parameter order is the date first and then the job id, matching the
					// placeholders of ARCHIVE#UPDATE_RETENTION_DATE#UPDATE.
					getAmJdbcTemplate().update("ARCHIVE#UPDATE_RETENTION_DATE#UPDATE",
										getHomePlatformId(),
										new Object[] { expiryDate, new Integer(jobId) });
				}
		}catch (EmptyResultDataAccessException erdae) {
			//silently ignore
		}finally {
			// Closed here rather than by the caller, also when the query threw or found no row.
			if(sourceJdbcTemplate != null) {
		        JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			}
		}
		logger.debug("*********updateRetentionDate************* End");
	}
	
	/**
	 * Writes the candidate-generation report for one entity, then always runs the simulation
	 * row-count report. Report type S stores counts per driving interim, per org and per rule
	 * column; D adds a per-record detail report; E stores rule counts only when they are nonzero.
	 * The staging connection, plus a reference-data connection when REF_DATA_REP_ID is set, is
	 * opened up front and closed on every exit from the report block.
	 */
	public void generateGCReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId)
		throws Exception
	{
		definitionBean.getSourcePlatformId();
		

		ArchiveDefnDAO archiveDefnDao =
			(ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		
		DataRepositoryDAO dataRepDAO =
			(DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		String processName = archiveDefnDao.getProcessName(definitionBean.getId());
		String gcReportType ="";
		  // Restores leave gcReportType empty and skip the retention update, so for them only the
		  // row-count report at the end runs.
		  if(!("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "FULL_RESTORE".equals(processName))) //don't show for Restores
		 {
			 gcReportType = archiveDefnDao.getEntityGenerateCandidateReportType(definitionBean.getId(), entityId);
		 	updateRetentionDate(jobId, jobStepId, definitionBean, entityId);
		} 
		// Any other value, including the empty string, goes straight to the row-count report.
		if("S".equals(gcReportType) || "D".equals(gcReportType) || "E".equals(gcReportType))
		{
		
		
		boolean archiveFromHistory = false;
		int refDataRepId = -1;
		String refDataRepIdStr = null;
		// PURGE_ONLY keeps the reference-data repository id on the source repository, other
		// processes on the destination; a null or blank value means rows are not read from
		// history.
		if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDao.getProcessName(definitionBean.getId())))
			refDataRepIdStr = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		else
			refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		
		String refDataRepAppsSchema = null;
		
		JdbcTemplate refJdbcTemplate = null;
		JdbcTemplate stagingJdbcTemplate = null;
		try {
			// History mode needs the reference repository's application schema for org-name
			// lookups over the db link and its own connection for detail statements.
			if(refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0) {
				archiveFromHistory = true;
				refDataRepId =  Integer.parseInt(refDataRepIdStr);
				refDataRepAppsSchema = dataRepDAO.getRepositoryAttributeValue("APPS_USERNAME", refDataRepId).getAttributeValue();
				refJdbcTemplate = getJdbcTemplateForApps(refDataRepId, jobId);
			}
			
			stagingJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
		}
		catch(Exception e){
			if(stagingJdbcTemplate != null)
				closeJdbcTemplate(stagingJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
			if(refJdbcTemplate != null)
				closeJdbcTemplate(refJdbcTemplate, refDataRepId, jobId);
			throw e;
		}
		
		// Final copies so the anonymous row handler below can use the connections and the history
		// flag.
		final JdbcTemplate refJdbcTemplateF = refJdbcTemplate;
		final boolean archiveFromHistoryF = archiveFromHistory;
		final JdbcTemplate sourceJdbcTemplate = stagingJdbcTemplate;
		try {
			// Clears earlier summary, detail and simulation rows for this step so a rerun does not
			// leave duplicates or a second header.
			deleteGCReport(jobStepId);
		
			final ArchiveMetadataDAO archiveMetadataDAO =
				 (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		
			// Maps interim id to staging table name; one summary block is written per entry, in
			// the map's iteration order.
			Map<Integer,String> interims = archiveMetadataDAO.getDrivingInterims(entityId);
			Set<Integer> interimIds = interims.keySet();
		
			final AMJdbcTemplate hmJdbcTemplate = getAmJdbcTemplate();
			final int hmPlatformId = getHomePlatformId();
		 
			final String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			final String applicationSchema = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
			// Caches org id to name for the whole call, so each org's name is looked up once
			// across all interims.
			final HashMap<String,String> orgList =new HashMap<String,String>();
			hmJdbcTemplate.update("AM#REPORT#INSERT",
							       		 hmPlatformId,
							      		 new Object[] { new Integer(jobStepId), "Summary Report", Calendar.getInstance().getTime() });


			// queryForInt needs exactly one header row for the step and type, which the delete
			// above makes possible.
			final int jobStepReportId = hmJdbcTemplate.queryForInt("AM#REPORT_ID#SELECT",  hmPlatformId, new Object[] { new Integer(jobStepId), "Summary Report"}  );

			int jobStepReportDetailIdTemp=0;
			// Only type D gets a second header; for S and E the detail id stays 0 and the detail
			// block below does not run.
			if("D".equals(gcReportType)){
			hmJdbcTemplate.update("AM#REPORT#INSERT",
				    		 hmPlatformId,
				    		 new Object[] { new Integer(jobStepId), "Detail Report", Calendar.getInstance().getTime() });

			jobStepReportDetailIdTemp = hmJdbcTemplate.queryForInt("AM#REPORT_ID#SELECT",  hmPlatformId, new Object[] { new Integer(jobStepId), "Detail Report" } );
			}
			final int jobStepReportDetailId = jobStepReportDetailIdTemp;
			for(Integer interimId : interimIds)
			{
				String parallelEntityRun = null;
				String interimName = interims.get(interimId);
				
					if(definitionBean.getSourceRepositoryAttribute(
							"PARALLEL_ENTITY_RUN")!=null)
						parallelEntityRun = definitionBean.getSourceRepositoryAttribute(
							"PARALLEL_ENTITY_RUN").getAttributeValue();
			
				// Matches the job-suffixed staging tables, e.g. interim AM_INT in job 42 is read
				// from AM_INT_42.
				if("Y".equalsIgnoreCase(parallelEntityRun) 
						|| parallelEntityRun == null)
				{
					//append job id to staging tables
					interimName = interimName + "_" + jobId;
				}
				
				
				logMessage(jobStepId, "Working summary report for "+interimName);

				List<InterimColumnBean> columns = archiveMetadataDAO.getInterimColumns(interimId);
				
				// Same SQL runs once with Y and once with N; rows with a null flag fall into
				// neither count, since the equality excludes nulls.
				String purgeSql = "SELECT COUNT(\"PURGEABLE_FLAG\") FROM "+StringUtil.surroundWithQuotes(stagingSchemaName)+"."+StringUtil.surroundWithQuotes(interimName)+" WHERE \"PURGEABLE_FLAG\" = ?";
				long purgeableCount = 0;
				long nonPurgeableCount = 0;
				purgeableCount = sourceJdbcTemplate.queryForLong(purgeSql, new Object[]{"Y"});
				nonPurgeableCount = sourceJdbcTemplate.queryForLong(purgeSql, new Object[]{"N"});
				
				
				hmJdbcTemplate.update("ARCHIVE#GC_INTERIM_SUMMARY#INSERT",
						 			  hmPlatformId,
									  new Object[] { new Integer(jobStepReportId), interimId, new Long(purgeableCount), new Long(nonPurgeableCount) });

				 // Reads back the new summary row's id by report id and interim id; the org rows
				 // below hang off it.
				 int gcReportId = hmJdbcTemplate.queryForInt("ARCHIVE#GC_REPORT_ID#SELECT",
				  		hmPlatformId,
				 		 new Object[] { new Integer(jobStepReportId), interimId  } );          

				System.err.println(interimName+" purgecount="+purgeableCount+" nonPurgeCount="+nonPurgeableCount);

				// A null ORG_ID shows up here as one group of its own.
				String orgSql = "SELECT DISTINCT \"ORG_ID\" FROM "+StringUtil.surroundWithQuotes(stagingSchemaName)+"."+StringUtil.surroundWithQuotes(interimName);
					List<String> orgIds = sourceJdbcTemplate.query(orgSql, new RowMapper() {
				 		 			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
   	    								return rs.getString("ORG_ID");
				 					}});

					// Each distinct org gets its own purgeable counts, summary row and rule
					// breakdown.
					for(String orgId : orgIds)
					{
				      String orgPurgeSql = "SELECT COUNT(\"PURGEABLE_FLAG\") FROM "+StringUtil.surroundWithQuotes(stagingSchemaName)+"."+StringUtil.surroundWithQuotes(interimName)+" WHERE \"PURGEABLE_FLAG\" = ? AND \"ORG_ID\" = ?";
				      String orgNameSql ="";
				     long orgPurgeableCount = 0;
				     long orgNonPurgeableCount = 0;
				    // ORG_ID = ? never matches null, so a null org is counted with IS NULL, and
				    // orgPurgeSql is rebuilt so the rule counts below bind only the flag.
				    if(orgId != null) {				    
				     orgPurgeableCount = sourceJdbcTemplate.queryForLong(orgPurgeSql, new Object[]{"Y", orgId});
				     orgNonPurgeableCount = sourceJdbcTemplate.queryForLong(orgPurgeSql, new Object[]{"N", orgId});
				   	}else{
				    	orgPurgeSql = "SELECT COUNT(\"PURGEABLE_FLAG\") FROM "+StringUtil.surroundWithQuotes(stagingSchemaName)+"."+StringUtil.surroundWithQuotes(interimName)+" WHERE \"PURGEABLE_FLAG\" = ? AND \"ORG_ID\" IS NULL";
					    orgPurgeableCount = sourceJdbcTemplate.queryForLong(orgPurgeSql, new Object[]{"Y"});
				    	orgNonPurgeableCount = sourceJdbcTemplate.queryForLong(orgPurgeSql, new Object[]{"N"});
					    }	
				   
					   	// A null org is stored as a single space; for product family 1 the name is
					   	// looked up once and cached; any other family stores the id itself as the
					   	// name.
					   	String orgName =" ";
					   	if(orgId==null){ 
					   		orgName=" ";	
					   	} else if (1 ==  archiveMetadataDAO.getProductFamilyId(entityId)) {
					   if(orgList.containsKey(""+orgId))
						   orgName= orgList.get(""+orgId);
					   else {
						 // In history mode the name comes from the reference repository's table
						 // over the job's db link, yet the query still runs on the staging
						 // connection; the id is bound as an Integer, so ORG_ID must hold digits
						 // once trimmed.
						 orgNameSql = "SELECT NAME FROM "+applicationSchema+".HR_ALL_ORGANIZATION_UNITS WHERE ORGANIZATION_ID = ?";
						 if(archiveFromHistory)
						 	orgNameSql = "SELECT NAME FROM "+refDataRepAppsSchema+".HR_ALL_ORGANIZATION_UNITS@"+getDblinkName(jobId, jobStepId)+" WHERE ORGANIZATION_ID = ?";
					
					   try {
						   if(orgId != null)
							   orgId = orgId.trim();
						   orgName = (String) sourceJdbcTemplate.queryForObject(orgNameSql, new Object[]{new Integer(orgId)}, "".getClass());			
					   } catch (EmptyResultDataAccessException erdae) {
						   // An org with no name row is shown by its id.
						   orgName = ""+orgId;
					   }
					   orgList.put(""+orgId, orgName);
							  }
					 }	else orgName = ""+orgId;

				// The org name is stored, not the id, and the new row's id is read back by summary
				// id and org name.
				hmJdbcTemplate.update("ARCHIVE#GC_INTERIM_ORG_SUMMARY#INSERT",
					  hmPlatformId,
				 	 new Object[] { new Integer(gcReportId), orgName, new Long(orgPurgeableCount), new Long(orgNonPurgeableCount) });

				 int gcOrgReportId = hmJdbcTemplate.queryForInt("ARCHIVE#GC_ORG_REPORT_ID#SELECT", 
						 hmPlatformId,
				  		 new Object[] { new Integer(gcReportId), orgName  } );

					for(InterimColumnBean column : columns)
					{
						// Rule counts start from the org-filtered SQL, so each rule is counted
						// within the current org and only among non-purgeable rows.
						String columnOrgSql = orgPurgeSql;
						// F rules and rules excluded from the sum are not counted; an L rule flags
						// a row by a null column, any other rule by a column equal to 1.
						if( !"F".equals(column.getConditionType()) && !column.isExcludeFromSumFlag() ) {
							if("L".equals(column.getConditionType()))
								columnOrgSql += " AND "+StringUtil.surroundWithQuotes(column.getColumnName())+" IS NULL";
							else
								columnOrgSql += " AND "+StringUtil.surroundWithQuotes(column.getColumnName())+" =1";
						
							long colOrgNonPurgeableCount = 0;
							if(orgId != null)
								colOrgNonPurgeableCount = sourceJdbcTemplate.queryForLong(columnOrgSql, new Object[]{"N", orgId});
							else
								colOrgNonPurgeableCount = sourceJdbcTemplate.queryForLong(columnOrgSql, new Object[]{"N"});
						boolean captureException = true;
						// Exception-only reports (E) drop rules with no hits; S and D store every
						// counted rule, zeros included.
						if ("E".equals(gcReportType)
								&& colOrgNonPurgeableCount <= 0)
							captureException = false;

						if (captureException) {
							hmJdbcTemplate
									.update(
											"ARCHIVE#GC_INTERIM_ORG_INTERIM#INSERT",
											 hmPlatformId,
											new Object[] { new Integer(gcOrgReportId),
													new Integer(column.getId()),
													new Long(colOrgNonPurgeableCount) });

							System.out.println("     rule: "
									+ column.getColumnDesc()
									+ " nonPurgeCount="
									+ colOrgNonPurgeableCount);
						}
						}
			       }
		   }

	// Runs inside the interim loop, so the detail lines use this interim's name, rule columns and
	// report statements.
	if("D".equals(gcReportType)){
				List<InterimStatementBean> statements = null;
		 		statements = archiveMetadataDAO.getInterimStatements(interimId);

				definitionBean.getSourceRepositoryId();
				// Goes through the overridable hook; the handler below uses only the returned
				// list.
				final List<InterimStatementBean> modifiedStatements = updateSchemaNameInInterimStmts(statements, applicationSchema);
			
				//Collect details of the records in the interim

				logMessage(jobStepId, "Working detail report for "+interimName);
				// Each rule column and default column is followed by a comma and the last one is
				// trimmed off; at least one column must exist, since with none lastIndexOf gives
				// -1 and substring throws.
				String columnSql = "SELECT ";

				//add interim columns to interim query to get value of T/F type columns
				for(InterimColumnBean column : columns)
				{
				  columnSql += column.getColumnName()+", ";
				}			
				//add the default columns of the interim
				List<InterimDefaultColumnBean> defaultColumns = archiveMetadataDAO.getDefaultColumns(entityId, interimId);
				for(InterimDefaultColumnBean column : defaultColumns)
				{
				  columnSql += column.getColumnName()+", ";
				}			
				
				columnSql = columnSql.substring(0,columnSql.lastIndexOf(", "))+" ";
				// Only non-purgeable rows get a detail line.
				columnSql += " FROM "+StringUtil.surroundWithQuotes(stagingSchemaName)+"."+StringUtil.surroundWithQuotes(interimName)+" WHERE \"PURGEABLE_FLAG\" = 'N'";
				final List<InterimDefaultColumnBean> defaultColumnsF = defaultColumns;
				// Builds one detail line per row: a primary and a secondary description plus the
				// list of rules that hold the row back. Checked SQL errors are wrapped in
				// DataRetrievalFailureException because processRow cannot throw SQLException.
				sourceJdbcTemplate.query(columnSql, new RowCallbackHandler() {
					public void processRow(ResultSet rs) {
					  String primaryLiteral = "";
					  String secondaryLiteral = "";
					  String exceptionList = "";
					  // With report statements, each one adds its literal plus a value; with none,
					  // the primary text falls back to the default primary-key columns.
					  if(modifiedStatements.size() > 0) {
						  for ( InterimStatementBean statement : modifiedStatements) {
							  String statementSql = statement.getSqlStatement();
							  List<String> params = statement.getParams();
							  String value = "";
							  // A statement whose text is interim_value takes its value from the
							  // current row; any other text is SQL run with arguments taken from
							  // the row.
							  if(!"interim_value".equalsIgnoreCase(statementSql)) {
								  final ArrayList<Object> lstParams = new ArrayList<Object>();

								  // Each parameter names a column of this row, matched
								  // case-insensitively through the metadata; a name not found adds
								  // no argument, so later arguments move up one position.
								  for ( String param : params)
								  {
									 try {
		  						int columnCount = rs.getMetaData().getColumnCount();
		  						int dataType = 0;
		  						boolean found = false;
		  						for(int i=1; i<=columnCount; i++) {
		  							if(rs.getMetaData().getColumnName(i).equalsIgnoreCase(param)) {
		  								dataType = rs.getMetaData().getColumnType(i);
		  								found = true;
		  								break;
		  								}
		  						}
	  							if(found) {
	  								// columns of type NULL add an extra empty parameter
									switch(dataType)
			  						{
				  						case Types.NULL :
						  					lstParams.add("");
				  							break;
	    					        default:
	    					        	break;
				  					}
	    					        	// A null column value is bound as an empty string instead
	    					        	// of null.
	    					        	if(rs.getObject(param) != null) {
		  								lstParams.add(rs.getObject(param));
			  						} 
	    					        	else
			  						lstParams.add("");	
								}	
				  			 }catch(Exception sqle) {
				  				 throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
								}  
								  }
								  //remove semicolons before executing the statement
								  statementSql = statementSql.replace(";", "");
								  // Copies the arguments in order; their number must match the
								  // statement's placeholders.
								  Object[] args = new Object[lstParams.size()];
								  for(int i = 0; i < lstParams.size(); i++)
								  {
									  args[i] = lstParams.get(i);
								  }
								  try {
									  List<String> rows = null;
									  // History mode runs report statements on the reference-data
									  // connection, other runs on staging.
									  if(archiveFromHistoryF) {
										  rows = refJdbcTemplateF.query(statementSql, args, new RowMapper() {
									 			public Object mapRow(ResultSet rs, int rownum) throws SQLException {
									 				return rs.getString(1);
									 			}});
									  }
									  else {
										  rows = sourceJdbcTemplate.query(statementSql, args, new RowMapper() {
									 			public Object mapRow(ResultSet rs, int rownum) throws SQLException {
									 				return rs.getString(1);
									 			}});
									  }
									  // Only the first column of the last returned row is kept; no
									  // rows leave the value empty.
									  for(String row : rows)
									  {
	    						  
										  value = row;
									  }
								  } catch (EmptyResultDataAccessException erdae) {
									  //silently ignore this query does not generate a value
								  }
							  }
							  else {
								  // Joins the named row values with commas, e.g. params INVOICE_ID
								  // and LINE_NUM give 1001,2; a null column adds the text null.
								  for(String param : params) {
 									  if(value.length() > 0)
									  value += ",";

									  try {
										value += rs.getString(param);
									} catch (SQLException sqle) {
										throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
									}
								  }
							  }
							  // Literals of one kind are joined by single spaces, e.g. primary
							  // literals Invoice: and Line: with values 1001 and 2 give
							  // Invoice:1001 Line:2.
							  if(statement.isPrimary()) {
								  if(primaryLiteral.length() > 0)
									  primaryLiteral += " ";
								  primaryLiteral += statement.getLiteral()+value;
							  }
							  else {
								  if(secondaryLiteral.length() > 0)
									  secondaryLiteral += " ";
								  secondaryLiteral += statement.getLiteral()+ value;
 							  }
						  }
					  }
					  else {
						// Each default column flagged Y as primary key adds NAME=value,
						// space-separated, e.g. HEADER_ID=7 LINE_ID=3; with none flagged, a fixed
						// message is stored instead.
						boolean pkSet = false;
					    for(InterimDefaultColumnBean defaultColumnBean : defaultColumnsF) {
					    		if("Y".equals(defaultColumnBean.getPrimaryKeyColumn())) {
					    			if(primaryLiteral.length() > 0)
					    				primaryLiteral += " ";
					    			String value = "";
									try {
										value = rs.getString(defaultColumnBean.getColumnName());
									} catch (SQLException sqle) {
										throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
									}
									pkSet = true;
									primaryLiteral += defaultColumnBean.getColumnName()+"="+value;
								}
					    }
					    if(!pkSet) {
					    	primaryLiteral = "No primary key or report statement defined"; 
					        }
					  }
				          try {
					    	 // Uses the same rule test as the counts: an L column that is null, or
					    	 // another column that parses to 1, adds its description. A non-blank
					    	 // value must parse as an integer. Descriptions get a trailing period
					    	 // if missing and are space-separated, e.g. Open balance and On hold.
					    	 // give Open balance. On hold.
					    	 for(InterimColumnBean column : columns)
					    	 {
					    		String columnValue =  rs.getString(column.getColumnName().trim());
					    		boolean addColumn = false;
					   		if( !"F".equals(column.getConditionType()) && !column.isExcludeFromSumFlag() ) {
					    		if( "L".equals(column.getConditionType()) && columnValue == null)
					    			addColumn = true;
					    		else if(columnValue != null && columnValue.trim().length() > 0 && Integer.parseInt(columnValue) == 1)
					    			addColumn = true;
						    	
					    		if(addColumn) {
					    			if(exceptionList.length() > 0)
					    				exceptionList += " ";
					    			exceptionList += column.getColumnDesc();
					    			if(!exceptionList.endsWith("."))
					    				exceptionList += ".";
					    		}
					    	  }
					    	}

 					    	// STATS_DATE must be among the selected columns or getDate throws; the
 					    	// explicit SQL types let a null date bind as a typed null.
 					    	hmJdbcTemplate.update("ARCHIVE#GC_INTERIM_DETAIL#INSERT",
										       	  hmPlatformId,
												  new Object[] { new Integer(jobStepReportDetailId), rs.getDate("STATS_DATE"), primaryLiteral, secondaryLiteral, exceptionList },
												  new int[] { Types.INTEGER, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR });
									
					    	 System.out.println(rs.getDate("STATS_DATE")+"    "+primaryLiteral+"    "+secondaryLiteral+"    "+exceptionList);
				          }
				          catch (SQLException sqle) {
					    	        throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
					    	 }
					}});
	}
	 }	 
		}
		finally
		{
			// Runs after success or failure; the reference connection exists only when
			// archiveFromHistory was set, so it is closed only then.
			closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
			if(archiveFromHistory)
				closeJdbcTemplate(refJdbcTemplate, refDataRepId, jobId);
		}
	}
		
		// Runs for every process and report type, restores included; the method applies its own
		// row-count flag check.
		generateGCRowCountReport(jobId,jobStepId,definitionBean, entityId);

	}
			
	/**
	 * Removes one job step's summary, detail and simulation reports. Each child table is cleared
	 * before the AM#REPORT header of the same type, and every delete is selected by step id and
	 * report type; keep that child-before-header order when adding report tables.
	 */
	protected void deleteGCReport(int jobStepId)
	{
			getAmJdbcTemplate().update("ARCHIVE#GC_INTERIM_ORG_INTERIM#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Summary Report" });

			getAmJdbcTemplate().update("ARCHIVE#GC_INTERIM_ORG_SUMMARY#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Summary Report" });

			getAmJdbcTemplate().update("ARCHIVE#GC_INTERIM_SUMMARY#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Summary Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Summary Report" });

			getAmJdbcTemplate().update("ARCHIVE#GC_INTERIM_DETAIL#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Detail Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Detail Report" });
			
			getAmJdbcTemplate().update("ARCHIVE#GC_ROWCOUNT_REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Simulation Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Simulation Report" });
			  	
			
	}
	
	/**
	 * Clears the step's Rowcount Report rows and then its header, before pre-step counts are
	 * regenerated.
	 */
	protected void deleteRowCountReport(int jobStepId)
	{
			getAmJdbcTemplate().update("ARCHIVE#PRESTEP_ROWCOUNT_REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Rowcount Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Rowcount Report" });
			  	
			
	}
	
	/**
	 * Same as deleteRowCountReport for the View Row Count Report type that copy-to-destination
	 * steps use on the LEGACY_FAS, DELIMITER_FILE and FAS platforms.
	 */
	protected void deleteRowCountValidationReport(int jobStepId) 
	{
			getAmJdbcTemplate().update("ARCHIVE#PRESTEP_ROWCOUNT_REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "View Row Count Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "View Row Count Report" });
	}
	/**
	 * Removes only the simulation report rows and header; generateGCRowCountReport calls it before
	 * inserting a new Simulation Report header.
	 */
	protected void deleteGCSimulationReport(int jobStepId)
	{
			getAmJdbcTemplate().update("ARCHIVE#GC_ROWCOUNT_REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Simulation Report" });

			getAmJdbcTemplate().update("AM#REPORT#DELETE",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Simulation Report" });
			  	
			
	}
	
	/**
	 * Pre-step counts over the job's staging tables: clears the previous Rowcount Report and
	 * inserts fresh rows that the post-step call later updates.
	 */
	public void generateStagingTablesPreStepRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, boolean isSource)
	throws Exception
	{
		deleteRowCountReport(jobStepId);
		generateRowCountReport(jobId, jobStepId, definitionBean, entityId, true, true, isSource);
	}

	// Copy to destination steps on LEGACY_FAS, DELIMITER_FILE and FAS platforms
	// use the report type 'View Row Count Report'
	
	public void generateApplicationTablesPreStepRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, boolean isSource)
	throws Exception
	{
		PlatformDAO platformDAO =
			(PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId());	
			PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
		// The step's program name decides which report type is cleared; if the step is not in the
		// job, programName stays null and the plain Rowcount Report is cleared.
		List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
		String programName = null;
		for (JobStepsBean jsb : jobStepList) {
			if(jsb.getJobStepId() == jobStepId) {
				programName = jsb.getProgram().getProgramName();
				break;
			}
		}
		if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
				|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
				|| "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
			 && "COPY_TO_DESTINATION".equals(programName))
		{
			deleteRowCountValidationReport(jobStepId);
		}
		else
		{
			deleteRowCountReport(jobStepId);
		}
		generateRowCountReport(jobId, jobStepId, definitionBean, entityId, false,true, isSource);
	}

	/**
	 * Post-step counterpart: deletes nothing and updates the rows the pre-step call inserted,
	 * matched by report id and meta table id.
	 */
	public void generateStagingTablesPostStepRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, boolean isSource)
	throws Exception
	{
		generateRowCountReport(jobId, jobStepId, definitionBean, entityId, true, false, isSource);
	}

	/**
	 * Post-step counts over application tables; the header of the same report type must already
	 * exist from the pre-step call.
	 */
	public void generateApplicationTablesPostStepRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, boolean isSource)
	throws Exception
	{
		generateRowCountReport(jobId, jobStepId, definitionBean, entityId, false, false, isSource);
	}
	
	/**
	 * Simulation report, run only when the entity's row-count flag is Y. For each entity table
	 * that is not a view and has an insert statement, it stores the rows the entity would select
	 * (archive count), the table's total rows and its size under a new Simulation Report header.
	 * In history or restore mode the SQL targets the application schema and is passed through
	 * replaceSchemaName and replaceUnmanagedTableSchemaName with the job's db link and the
	 * reference repository id.
	 */
	protected void generateGCRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId)
	throws Exception
	{
			RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");

		
		
			int sourcePlatformId = definitionBean.getSourcePlatformId();
			// Entity metadata here comes from the source platform's DAO, while table types come
			// from the home platform's DAO created further down.
			ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", sourcePlatformId);
			int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityId);
			archiveMetadataDAO.getProductFamilyVersionId(entityId);
			ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO) AMBeanFactory.get(
					"archiveDefnDAO", getHomePlatformId());

			ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform =
				(ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());

			String rowCountReportFlag = archiveDefnDao.getRowCountReportFlag(definitionBean.getId(), entityId, jobStepId);
			
			boolean archiveFromHistory = false;
			
			String refDataRepIdStr = null;
			if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDao.getProcessName(definitionBean.getId())))
			{
				refDataRepIdStr = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}
			else
			{
				refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}
			
			if(refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0)
			{
				archiveFromHistory = true;
			}
			
		String processName = archiveDefnDao.getProcessName(definitionBean.getId());
		boolean isRestore = false;
		if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "FULL_RESTORE".equals(processName)){
			isRestore = true;
		}
		// A purge-only process whose source repository includes reference data also counts as
		// history, and -1 is then passed as the reference repository id.
		if("PURGE_ONLY".equals(processName))
		{
			ArchiveWebDefnDAO webDefn = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO", getHomePlatformId());
			boolean is_source_history = webDefn.getIncludeRefData(definitionBean.getSourceRepositoryId());
			if(is_source_history){
				archiveFromHistory = true;
				refDataRepIdStr = "-1";
			}
		}	
		log.debug("archive / purge from history is "+archiveFromHistory);
	
			if("Y".equals(rowCountReportFlag))
			{
				deleteGCSimulationReport(jobStepId);
				ArchiveMetadataDAO archiveMetadataDao =
					(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
				List <EntityTableBean> entityTables = archiveMetadataDAO.getEntityTables(entityId);
				JdbcTemplate sourceJdbcTemplate =
					getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
				// The admin connection is used only for the table-size query.
				JdbcTemplate sourceAdminJdbcTemplate =
					getJdbcTemplateForAdmin(definitionBean.getSourceRepositoryId(), jobId);
				int jobStepReportId = 0;
				getAmJdbcTemplate().update("AM#REPORT#INSERT",
				       getHomePlatformId(),
					   new Object[] { new Integer(jobStepId), "Simulation Report", Calendar.getInstance().getTime() });

				// The header id is read back by step and type; the delete just above leaves a
				// single matching row.
				jobStepReportId = getAmJdbcTemplate().queryForInt("AM#REPORT_ID#SELECT",
					  getHomePlatformId(),
				 	 new Object[] { new Integer(jobStepId), "Simulation Report"    }  );            
				try {
					for(int i = 0; i < entityTables.size(); i++)
						{
						int metaTableId =0;
						EntityTableBean entityTable = entityTables.get(i);
					    int entityTableId = entityTables.get(i).getId();
					    EntityTableBean entityTableForVV = archiveMetadataDAO.getEntityTableDetails(entityTableId);
					   metaTableId = entityTableForVV.getMetaTableId();
					   // Views (type V) get no simulation row, only a log line.
					   String tableType = archiveMetadataDao.getTableType(metaTableId);
						
						log.info("table type="+tableType);
					if(! "V".equalsIgnoreCase(tableType)){
					    
						String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();

						
						
						String applicationSchema = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
						RepositoryAttributeBean repAttrBean = definitionBean.getSourceRepositoryAttribute("APPS_DATABASE_OWNER");
						String applicationDbOwner = null;
						if(repAttrBean != null)
						{
							applicationDbOwner = repAttrBean.getAttributeValue();
						}
						String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
						int insertDop = 0;
				
						logMessage(jobStepId, "Collecting simulation rowcount for "+StringUtil.surroundWithQuotes(entityTable.getName()));
		
						String tableSql = "SELECT ";
		
						
						String tableSchemaName = entityTable.getSchema();
						
							// For the three fixed schema names in this test, or when the
							// definition does not use metadata schemas, the application schema
							// replaces the table's own schema.
							if("SYSADM".equalsIgnoreCase(tableSchemaName) || "SIEBEL".equalsIgnoreCase(tableSchemaName)
								|| "DELTEK".equalsIgnoreCase(tableSchemaName)
									|| !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
								logger.debug("schema name updated from  "+tableSchemaName+" to "+applicationSchema);
							tableSchemaName = applicationSchema;
							}
						
						String[] fromWhere = null;
						
						// Normal runs build the clauses for the table's schema; history and
						// restore runs build them for the application schema of the repository
						// being read.
						if(!archiveFromHistory && !isRestore)
						{
						fromWhere = archiveMetadataDAO.getEntityTableFromAndWhereClause(
								tableSchemaName, StringUtil.surroundWith(entityTable.getName(),"\""), entityTable.getInsertStmt(), definitionBean, entityId);
						}
						else
						{
							//from and where clause will be generated from schema/repository from where data is to be archived/restored from for
							//history archive/ history restore
							
							fromWhere = archiveMetadataDAO.getEntityTableFromAndWhereClause(
									applicationSchema, StringUtil.surroundWith(entityTable.getName(),"\""), entityTable.getInsertStmt(), definitionBean, entityId);		
						}
						// An entity table without an insert statement is an update table: it is
						// logged and gets no report row.
						if(entityTable.getInsertStmt() == null)
						{
							logMessage(jobStepId, StringUtil.surroundWith(entityTable.getName(),"\"") + "is Update table and excluded from simulation rowcount ");
						}
						else
						{
						// Same rule as in the retention query: the degree applies only when a
						// clause carries a DOP parameter.
						if(! EntityStepDAOImpl.containsDopParam( fromWhere[0])
								&& ! EntityStepDAOImpl.containsDopParam(fromWhere[1]))
						{
							strInsertDop = "0";
							insertDop = 0;
						}
						else
						{
							if(strInsertDop != null
									&& strInsertDop.trim().length() > 0)
							{
								insertDop = Integer.parseInt(strInsertDop.trim());
							}
						}

						if(insertDop > 1)
						{
							tableSql += " /*+ PARALLEL (A,"+insertDop+") */";
						}
		
						String parallelEntityRun = null;
							if(definitionBean.getSourceRepositoryAttribute(
									"PARALLEL_ENTITY_RUN")!=null)
								parallelEntityRun = definitionBean.getSourceRepositoryAttribute(
									"PARALLEL_ENTITY_RUN").getAttributeValue();
		
						if("Y".equalsIgnoreCase(parallelEntityRun) 
								|| parallelEntityRun == null)
						{
							tableSql += " COUNT(*) FROM "+ (archiveMetadataDAO).appendJobIdtoInterim(jobId, fromWhere[0], stagingSchemaName)
							+ (archiveMetadataDAO).appendJobIdtoInterim(jobId, fromWhere[1], stagingSchemaName);
						}
						else
						{
							tableSql += " COUNT(*) FROM "+fromWhere[0]+fromWhere[1];
						}
		
						// Fills # placeholders in parallel and cardinality hints with the degree,
						// which is 0 when no clause carries a DOP parameter.
						tableSql = replaceDop(tableSql, insertDop);
		
						// refDataRepIdStr must hold an integer here; with no reference repository
						// id, Integer.parseInt(null) throws NumberFormatException.
						if(archiveFromHistory || isRestore)
						{
							tableSql = archiveUtilsDAOForSourcePlatform.replaceSchemaName(tableSql, archiveMetadataDAO.getEntityTables(entityId), applicationSchema);
							
							
							tableSql = archiveUtilsDAOForSourcePlatform.replaceUnmanagedTableSchemaName(tableSql, entityId, getDblinkName(jobId, jobStepId),
														definitionBean.getSourceRepositoryId(), Integer.parseInt(refDataRepIdStr));
						}
						
						// Overridable hook; the returned text is what runs.
						tableSql = updateSchemaNameInSQLStmt(tableSql, null, applicationDbOwner, applicationSchema);
						
						// Repeats the schema test so references to the table's own schema inside
						// the statement become the application schema.
						if("SYSADM".equalsIgnoreCase(tableSchemaName) || "SIEBEL".equalsIgnoreCase(tableSchemaName)
								|| "DELTEK".equalsIgnoreCase(tableSchemaName)
									|| !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
								logger.debug("schema name updated from  "+tableSchemaName+" to "+applicationSchema);
							tableSql = archiveUtilsDAOForSourcePlatform.fixSourceSchemaNameInStatement(tableSql, entityTable.getSchema(), applicationSchema);
							}
						logger.debug("before calling  archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges tableSql = "+tableSql);
						tableSql = archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges(tableSql);
						logger.debug("after calling  archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges tableSql = "+tableSql);
						
						// Archive count: the rows the entity's FROM and WHERE clauses select from
						// this table.
						long archiveCount = getArchiveCount(sourceJdbcTemplate, tableSql);
		
						
						//collect schema name and total count to collect table size
						String schemaName = entityTable.getSchema();
						
							if("SYSADM".equalsIgnoreCase(schemaName) || "SIEBEL".equalsIgnoreCase(schemaName)
									|| "DELTEK".equalsIgnoreCase(schemaName) 
										|| !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
								logger.debug("schema name updated from  "+schemaName+" to "+applicationSchema);
							schemaName = applicationSchema;
						}
							// Carries a qualifier after the first dot of the application schema
							// over to a schema without one, e.g. application schema FIN.dbo and
							// table schema GL give GL.dbo.
							if(archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)){
							if(applicationSchema.contains(".") && !schemaName.contains(".")){
							String dboStr = null;	
							dboStr = applicationSchema.substring(applicationSchema.indexOf("."));
								schemaName = schemaName+dboStr;
							}
						}
						
						String totalCountSql = "SELECT ";
						if(insertDop > 1)
						{
							totalCountSql += " /*+ PARALLEL (A,"+insertDop+") */";
						}
						// The total count covers the whole table with no WHERE clause; normal runs
						// use the same schema as the table size, history and restore runs the
						// application schema.
						if(!archiveFromHistory && !isRestore)
						{
							totalCountSql += " COUNT(*) FROM "+StringUtil.surroundWithQuotes(schemaName)+"."+StringUtil.surroundWith(entityTable.getName(), "\"")+" A";
						}
						else
						{
							totalCountSql += " COUNT(*) FROM "+StringUtil.surroundWithQuotes(applicationSchema)+"."+StringUtil.surroundWith(entityTable.getName(), "\"")+" A";
						}
						
						
						long totalCount = sourceJdbcTemplate.queryForLong(totalCountSql);
						
						//Collecting Table Size
						String tableSizeSql = 
							getAmJdbcTemplate().getStatement("ARCHIVE#TABLE_SIZE#SELECT",
							definitionBean.getSourcePlatformId()); 
						
						Long tableSizeL = null;
						
						//No table size statement is available for this platform
						if(tableSizeSql != null &&  "NO_SQL_AVAILABLE".equalsIgnoreCase(tableSizeSql))
							logger.debug("NO_SQL_AVAILABLE for tabaleSize");
						else{
							long tableSize = getTableSize(sourceAdminJdbcTemplate, schemaName, tableSizeSql, entityTable);
							logger.debug("table size "+schemaName+"."+StringUtil.surroundWithQuotes(entityTable.getName())+" : "+tableSize);
	
							tableSizeL = new Long(tableSize);
						}

						insertGCRowcountReportData(jobStepReportId, entityTable.getMetaTableId(), archiveCount, totalCount, tableSizeL);
		
						
		
						logger.debug("Table "+entityTable.getName()+" archive rowcount="+archiveCount);
						
						
				
				} 
					}
					else {
						log.info("Virtual views do not support row count reports. Disable the Row Count Report option in the Generate Candidates step in the retirement project.");
					}
				}
				}finally {
					// Closes both source connections whether or not a table failed.
					closeJdbcTemplate(sourceJdbcTemplate, sourceAdminJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(), jobId);
				}
			}
	}

	/**
	 * Binds report id, meta table id, total count, archive count and size in that order, so total
	 * precedes archive even though the method takes archive first; a null size is passed through
	 * as null.
	 */
	public void insertGCRowcountReportData(int jobStepReportId, int metaTableId, long archiveCount, long totalCount,
			Long tableSizeL) {
		getAmJdbcTemplate().update("ARCHIVE#GC_ROWCOUNT_REPORT#INSERT",
									getHomePlatformId(),
									new Object[] { new Integer(jobStepReportId), new Integer(metaTableId), new Long(totalCount), new Long(archiveCount), tableSizeL });
	}
	
	/**
	 * Counts rows per entity table for the four public row-count entry points. stagingSchema picks
	 * the job's staging copies or the application tables, isSource picks the source staging
	 * connection or the destination application connection, and preStep picks insert or update.
	 * Copy-to-destination steps on the LEGACY_FAS, DELIMITER_FILE or FAS destination platforms
	 * record under View Row Count Report and restrict counts with the entity's WHERE clause; other
	 * steps count whole tables under Rowcount Report.
	 */
	protected void generateRowCountReport(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, boolean stagingSchema, boolean preStep, boolean isSource)
	throws Exception
	{
			RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		
			int sourcePlatformId = definitionBean.getSourcePlatformId();
			
			DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
			
			// Product family comes from the source repository here, not from the entity as in the
			// simulation report.
			int productFamilyId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
		
			ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO) AMBeanFactory.get(
					"archiveDefnDAO", getHomePlatformId());
			
			ArchiveMetadataDAO archiveMetadataDAO =
				(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

			ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform =
				(ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO", definitionBean.getSourcePlatformId());

			String rowCountReportFlag = archiveDefnDao.getRowCountReportFlag(definitionBean.getId(), entityId, jobStepId);
			boolean archiveFromHistory = false;
			
			String refDataRepIdStr = null;
			if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDao.getProcessName(definitionBean.getId())))
			{
				refDataRepIdStr = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}
			else
			{
				refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			}
			
			if(refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0)
			{
				archiveFromHistory = true;
			}
		String processName = archiveDefnDao.getProcessName(definitionBean.getId());
		boolean isRestore = false;
		if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "FULL_RESTORE".equals(processName)){
			isRestore = true;
		}
		if("PURGE_ONLY".equals(processName))
		{
			ArchiveWebDefnDAO webDefn = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO", getHomePlatformId());
			boolean is_source_history = webDefn.getIncludeRefData(definitionBean.getSourceRepositoryId());
			if(is_source_history){
				archiveFromHistory = true;
				refDataRepIdStr = "-1";
			}
		}	
		log.debug("archive / purge from history is "+archiveFromHistory);
	
			if("Y".equals(rowCountReportFlag))
			{
				List<EntityTableBean> entityTables =  archiveMetadataDAO.getEntityTables(entityId);
				String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
				String applicationSchema = "";
				JdbcTemplate jdbcTemplate = null;
				int repId =-1;
				// The source side uses the staging connection even when application tables are
				// counted; the destination side uses its application connection. repId records
				// which repository's connection to close.
				if(isSource){
					applicationSchema = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
					jdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
					repId = definitionBean.getSourceRepositoryId();
				}
				else{
					applicationSchema = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
					jdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId);	
					repId= definitionBean.getDestinationRepositoryId();
				}
				int jobStepReportId = 0;
				PlatformDAO platformDAO =
					(PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId());	
					PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
				JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
				List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
				String programName = null;
				for (JobStepsBean jsb : jobStepList) {
					if(jsb.getJobStepId() == jobStepId) {
						programName = jsb.getProgram().getProgramName();
						break;
					}
				}
				// Only the pre-step inserts the header; the post-step reads the header the
				// pre-step created.
				if (preStep) {
					if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
						|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
						|| "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
					 && "COPY_TO_DESTINATION".equals(programName))
					{
						getAmJdbcTemplate().update("AM#REPORT#INSERT",
							       getHomePlatformId(),
								   new Object[] { new Integer(jobStepId),"View Row Count Report", Calendar.getInstance().getTime() });
					}
					else
					{
						getAmJdbcTemplate().update("AM#REPORT#INSERT",
							       getHomePlatformId(),
								   new Object[] { new Integer(jobStepId), "Rowcount Report", Calendar.getInstance().getTime() });
					}
				}
				if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
						|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
						|| "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
					 && "COPY_TO_DESTINATION".equals(programName))
				{
					jobStepReportId = getAmJdbcTemplate().queryForInt("AM#REPORT_ID#SELECT",
							  getHomePlatformId(),
						 	 new Object[] { new Integer(jobStepId), "View Row Count Report"    }  );            
				}
				else
				{
					jobStepReportId = getAmJdbcTemplate().queryForInt("AM#REPORT_ID#SELECT",
									    getHomePlatformId(),
									    new Object[] { new Integer(jobStepId), "Rowcount Report"    }  );            
				}
				
				// Unlike the simulation report, the degree is taken from the attribute directly,
				// with no check for a DOP parameter in the clauses.
				String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
				int insertDop = 0;
				if(strInsertDop != null
						&& strInsertDop.trim().length() > 0)
				{
					insertDop = Integer.parseInt(strInsertDop.trim());
				}
				
				ArchiveMetadataDAO archiveMetadataDao =
					(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
				
				
				// Holds the meta tables already counted in this call. It filters only post-step
				// runs: a pre-step inserts one row per entity table even when two entity tables
				// share a meta table, while a post-step updates each meta table once.
				HashSet<Integer> processedMetatables  = new HashSet<Integer>();
				try {
				for(EntityTableBean entityTable : entityTables) {
 
					int metaTableId = entityTable.getMetaTableId();
					//Processing each meta table once
					if( preStep || (!preStep && !processedMetatables.contains(metaTableId)) ) {
						
						processedMetatables.add(metaTableId);
						
						String tableType = archiveMetadataDao.getTableType(metaTableId);
						String tableSql = "SELECT COUNT(*) FROM ";
						
						if(! "V".equalsIgnoreCase(tableType)) {
							if(insertDop > 1)
							{
								tableSql = StringUtil.replaceAll(tableSql, "SELECT", "SELECT /*+ PARALLEL (A,"+insertDop+") */");
							}
		
		
							// Staging table names come from the metadata DAO per table, job and
							// process; the staging schema is left unquoted.
							if(stagingSchema)
							{
								logMessage(jobStepId, "Collecting rowcount for "+StringUtil.surroundWithQuotes(
										archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTable.getId(), jobId, processName)
										));
								tableSql += stagingSchemaName+"."+StringUtil.surroundWithQuotes(
										archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTable.getId(), jobId, processName)
										);
							}
							else
							{
								logMessage(jobStepId, "Collecting rowcount for "+StringUtil.surroundWithQuotes(entityTable.getName()));
									if(isSource){
										archiveMetadataDAO.getProductFamilyVersionId(entityId);
										
										// Source side: history, restore or no metadata schema
										// reads the quoted application schema, otherwise the
										// table's own schema, unquoted.
										if(archiveFromHistory || isRestore
												|| !archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
											tableSql += StringUtil.surroundWithQuotes(applicationSchema)+"."+StringUtil.surroundWith(entityTable.getName(), "\"");
										}else{
											tableSql += entityTable.getSchema()+"."+StringUtil.surroundWith(entityTable.getName(), "\"");
										}
									}
									else 
									{
										archiveMetadataDAO.getProductFamilyVersionId(entityId);
										
										// Destination side is the reverse: the table's own schema
										// only for history or restore with metadata schemas, the
										// application schema otherwise.
										if((archiveFromHistory || isRestore)
												&& archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, productFamilyId)) {
											tableSql += StringUtil.surroundWithQuotes(entityTable.getSchema())+"."+StringUtil.surroundWith(entityTable.getName(), "\"");
										}else{
											tableSql += StringUtil.surroundWithQuotes(applicationSchema)+"."+StringUtil.surroundWith(entityTable.getName(), "\"");
										}
									}
							}
		
							tableSql += " A";
							String appendWhereClause = null;
							// Validation counts on copy-to-destination steps are limited to the
							// rows the entity selects by appending the entity's WHERE clause.
							if(("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName())
								|| "DELIMITER_FILE".equalsIgnoreCase(platformBean.getPlatformName())
								|| "FAS".equalsIgnoreCase(platformBean.getPlatformName()))
							 && "COPY_TO_DESTINATION".equals(programName))
							{
		
								ArchiveMetadataDAO archiveMetadataDAOForSourcePlatform =
									(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());	
								// Clauses come from the source platform's metadata DAO for the
								// table's own schema and unquoted name; both parts are then
								// upper-cased for the entity's product family version.
								String fromWhereClause[] =	archiveMetadataDAOForSourcePlatform.getEntityTableFromAndWhereClause(entityTable.getSchema(), entityTable.getName(), entityTable.getInsertStmt(),definitionBean, entityId);
								String parallelEntityRun = null;
								if(fromWhereClause!=null && fromWhereClause.length>0){
									int productFamilyVesrionId = archiveMetadataDAO.getProductFamilyVersionId(entityId);
									String fromClause=archiveMetadataDAOForSourcePlatform.convertFromWhereClasueToUpperCase(fromWhereClause[0], productFamilyVesrionId);
									String whereClause=archiveMetadataDAOForSourcePlatform.convertFromWhereClasueToUpperCase(fromWhereClause[1], productFamilyVesrionId);
									// In history mode the clauses are rewritten for the source
									// application schema and the destination's REF_DATA_REP_ID,
									// which must then hold an integer.
									if (archiveFromHistory) {
										fromClause = archiveUtilsDAOForSourcePlatform
												.replaceSchemaName(fromClause,
														archiveMetadataDAOForSourcePlatform
																.getEntityTables(entityId),
														definitionBean.getSourceRepositoryAttribute(
																"APPS_USERNAME")
																.getAttributeValue());
										whereClause = archiveUtilsDAOForSourcePlatform
												.replaceSchemaName(whereClause,
														archiveMetadataDAOForSourcePlatform
																.getEntityTables(entityId),
														definitionBean.getSourceRepositoryAttribute(
																"APPS_USERNAME")
																.getAttributeValue());
		
										
										String refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
										
										logger.info("ref data rep id is " + refDataRepId);
		
										fromClause = archiveUtilsDAOForSourcePlatform
												.replaceUnmanagedTableSchemaName(
														fromClause, entityId,
														getDblinkName(jobId,
																jobStepId),
														definitionBean
																.getSourceRepositoryId(),
														Integer.parseInt(refDataRepId));
										whereClause = archiveUtilsDAOForSourcePlatform
												.replaceUnmanagedTableSchemaName(
														whereClause, entityId,
														getDblinkName(jobId,
																jobStepId),
														definitionBean
																.getSourceRepositoryId(),
														Integer.parseInt(refDataRepId));
										}
									System.out.println("Where clause returned for "+StringUtil.surroundWithQuotes(entityTable.getName())+" : "+whereClause);
									// A bare WHERE means the entity has no condition, so the whole
									// table is counted.
									if (!"WHERE".equals(whereClause)) {
										if (definitionBean
												.getSourceRepositoryAttribute(
														"PARALLEL_ENTITY_RUN") != null)
											parallelEntityRun = definitionBean
													.getSourceRepositoryAttribute(
															"PARALLEL_ENTITY_RUN")
													.getAttributeValue();
										// Same job-suffix rule as elsewhere, applied to the WHERE
										// clause only.
										if ("Y".equalsIgnoreCase(parallelEntityRun) 
												|| parallelEntityRun == null) {
											whereClause = archiveMetadataDAO
											.appendJobIdtoInterim(jobId,
													whereClause,
													stagingSchemaName);
										}
										tableSql += " " + whereClause;
										System.out.println("ROWCOUNT VALIDATION REPORT : Statement for "+StringUtil.surroundWithQuotes(entityTable.getName())+" "+tableSql);
									}
								}
							}
						} else {
							// A view is counted by putting its select in parentheses after FROM
							// and passing the SQL with alias arc_rep_cnt to the source platform's
							// getCountQueryAlias, which returns the final query.
							String selectQuery = archiveMetadataDao.getSelectStmtForVirtualView(metaTableId, "");
							selectQuery= "("+selectQuery+")";
							tableSql = tableSql + selectQuery;
												ArchiveMetadataDAO arcDAO =
						(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", sourcePlatformId);
						String aliasName = "arc_rep_cnt";
						tableSql = arcDAO.getCountQueryAlias(tableSql, aliasName);						
						System.out.println("tableSQL " + tableSql );
						}
						
						logger.debug("before calling  archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges tableSql = "+tableSql);
						tableSql = archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges(tableSql);
						logger.debug("after calling  archiveUtilsDAOForSourcePlatform.makeDBSpecificChanges tableSql = "+tableSql);
						// Runs on the connection chosen by isSource; the result is inserted or
						// updated according to preStep.
						long rowCount = jdbcTemplate.queryForLong(tableSql);
		
						updateRowCount(preStep, jobStepReportId, entityTable.getMetaTableId(), rowCount);
					}
				}
				
				processedMetatables.clear();
				processedMetatables = null;
				} finally {
				closeJdbcTemplate(jdbcTemplate, repId, jobId);
				}
			}
	}
	
	/**
	 * A pre-step inserts one row per report and meta table; a post-step updates that row's count,
	 * binding the count first and then the keys. A post-step for a meta table with no pre-step row
	 * updates nothing.
	 */
	public void updateRowCount(boolean preStep, int jobStepReportId, int metaTableId, long rowCount) {
		if(preStep)
		{
			getAmJdbcTemplate().update("ARCHIVE#PRESTEP_ROWCOUNT_REPORT#INSERT",
										getHomePlatformId(),
										new Object[] { new Integer(jobStepReportId), new Integer(metaTableId), new Long(rowCount) });
		}
		else
		{
			getAmJdbcTemplate().update("ARCHIVE#POSTSTEP_ROWCOUNT_REPORT#UPDATE",
										getHomePlatformId(),
										new Object[] { new Long(rowCount), new Integer(jobStepReportId), new Integer(metaTableId) });
		}
	}
	
		/**
		 * Returns the clauses unchanged; the hook is protected so a subclass can rewrite schema
		 * names, and its caller uses the returned array.
		 */
		protected String[] updateSchemaNameInFromWhere(String fromWhere[], String applicationSchema, ArchiveMetadataDAO archiveMetadataDAO, EntityTableBean entityTable)
		{
			return fromWhere;	
		}
		
		/**
		 * Returns the statements unchanged; the detail report uses whatever list a subclass
		 * returns.
		 */
		protected List<InterimStatementBean> updateSchemaNameInInterimStmts(List<InterimStatementBean> statements, String applicationSchema)
		{
			return statements;
		}
		
		/**
		 * Returns the SQL unchanged; the simulation count runs the returned text.
		 */
		protected String updateSchemaNameInSQLStmt(String tableSql, String oldSchemaName, String applicationDbOwner, String applicationSchema)
		{
			return tableSql;
		}
		
		/**
		 * Binds the schema name and then the unquoted table name to the platform's size statement,
		 * run on the admin connection.
		 */
		protected long getTableSize(JdbcTemplate sourceAdminJdbcTemplate, String schemaName, String tableSizeSql, EntityTableBean entityTable) {
			return sourceAdminJdbcTemplate.queryForLong(tableSizeSql, new Object[]{schemaName, entityTable.getName()});
		}
		/**
		 * Manual entry point: loads logging and bean definitions from files named in args,
		 * resolves placeholders, registers the factory with AMBeanFactory, and runs
		 * updateRetentionDate for a hand-built definition that carries only the application and
		 * staging user names.
		 */
		public static void main(String[] args) throws Exception{
			args = new String[5];
			args[0] = "C:/dev_workspace/Informia53/InformiaArchive/src/web/resources/log4j.properties";
			args[1] = "C:/dev_workspace/Informia53/InformiaArchive/src/web/resources/archive-core.xml";
			args[2] = "C:/dev_workspace/Informia53/InformiaArchive/src/web/resources/amhome.properties";
			args[3] = "C:/dev_workspace/Informia53/InformiaArchive/src/web/resources/quartz.properties";	
			org.springframework.util.Log4jConfigurer.initLogging( args[0] );
			org.springframework.core.io.Resource r = new FileSystemResource(
					new File(args[1]));
			
			org.springframework.beans.factory.xml.XmlBeanFactory factory =
			new org.springframework.beans.factory.xml.XmlBeanFactory(r);
			
			// Placeholders in the XML bean definitions are resolved from the properties file
			// before any bean is fetched.
			org.springframework.beans.factory.config.PropertyPlaceholderConfigurer cfg=new org.springframework.beans.factory.config.PropertyPlaceholderConfigurer();
		    cfg.setLocation(new FileSystemResource(new File(args[2])));
		    cfg.postProcessBeanFactory(factory);
		    // Registered so the AMBeanFactory.get calls inside the DAO methods resolve against
		    // this factory.
		    AMBeanFactory.setBeanFactory(factory);
			ArchiveReportsDAOImpl dao = (ArchiveReportsDAOImpl)factory.getBean("archiveReportsDAO");
			DefinitionBean defn = new DefinitionBean();
			defn.setId(617);
			defn.setSourceRepositoryId(752);
			defn.setSourcePlatformId(6);
			
			RepositoryAttributeBean repAttrBean1 = new RepositoryAttributeBean();
			RepositoryAttributeBean repAttrBean2 = new RepositoryAttributeBean(); 
			Map attributes = new HashMap();
			repAttrBean1.setAttributeName("APPS_USERNAME");
			repAttrBean1.setAttributeValue("APPS");
			repAttrBean2.setAttributeName("STAGING_USERNAME");
			repAttrBean2.setAttributeValue("AMSTAGE");
			
			attributes.put("APPS_USERNAME", repAttrBean1);
			attributes.put("STAGING_USERNAME", repAttrBean2);
			defn.setSourceRepositoryAttributes(attributes);
			dao.setHomePlatformId(6);
			
			dao.updateRetentionDate(598,-1, defn, 4142);
			
		}
		
		/**
		 * Runs the simulation count query; protected so a subclass can change how it is executed.
		 */
		protected long getArchiveCount(JdbcTemplate jdbcTemplate,
				String tableSql) {
			return jdbcTemplate.queryForLong(tableSql);		
		}
		
	/**
	 * Applies two hint patterns in turn, parallel or parallel_index and cardinality, each matched
	 * case-insensitively with a name, a comma and digits or #; only the # characters inside a
	 * match are replaced. With dop 4, PARALLEL(A, #) becomes PARALLEL(A, 4), while PARALLEL(A, 8)
	 * and text outside hints stay as they were.
	 */
	private String replaceDop(String stmt, int dop) 
	{
		String[] regExs = new String[2];
		regExs[0] = "parallel(_index)*\\s*\\(\\s*\\w+\\s*,\\s*[\\d#]+[\\s*\\,\\s*)\\s*]*";
		regExs[1] = "cardinality*\\s*\\(\\s*\\w+\\s*,\\s*[\\d#]+[\\s*\\,\\s*)\\s*]*";
		for ( String regex : regExs)
		{
			stmt = replaceDop(stmt, ""+dop, regex);
		}
		
		return stmt;
	}
	
	/**
	 * appendReplacement copies the text before each match and then the match with # replaced;
	 * appendTail adds the rest, so a statement with no match comes back unchanged.
	 */
	private String replaceDop(String stmt, String dop, String regex)
	{
			
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(stmt);
		StringBuffer sb = new StringBuffer(); 
		String sb1 = stmt;
		while (matcher.find()) {
			sb1 = matcher.group().toString();
			sb1 = sb1.replace("#", dop);
			matcher.appendReplacement( sb , sb1.toString()); 
		}
		matcher.appendTail(sb);
		return sb.toString();
	
	}

	/**
	 * Replaces a step's header of the given type: delete, then insert with the current time, so a
	 * later AM#REPORT_ID#SELECT for that step and type finds the new row.
	 */
	public void insertJobStepReport(int jobId, int jobStepId, String reportType) throws Exception
	{
		getAmJdbcTemplate().update("AM#REPORT#DELETE",
			       getHomePlatformId(),
				   new Object[] { new Integer(jobStepId), reportType });

		getAmJdbcTemplate().update("AM#REPORT#INSERT",
			       getHomePlatformId(),
				   new Object[] { new Integer(jobStepId), reportType, Calendar.getInstance().getTime() });
	}
	
	/**
	 * Stores report bytes as a BLOB in the home repository: parameter 1 is the bytes, 2 the step
	 * id and 3 the report name, in the placeholder order of
	 * ARCHIVE#RETENTION_SUMMARY_REPORT#INSERT. Spring's LOB-creating callback creates the BLOB
	 * through DefaultLobHandler and releases the LobCreator after the statement runs.
	 */
	public void storeFileToHomeDB(final Integer jobStepId,final String reportName,final byte[] pdf) {
	 LobHandler lobHandler = new DefaultLobHandler();
	 String stmt = getAmJdbcTemplate().getStatement("ARCHIVE#RETENTION_SUMMARY_REPORT#INSERT", getHomePlatformId());
		getAmJdbcTemplate().execute(stmt,
		new
		AbstractLobCreatingPreparedStatementCallback(lobHandler)
		{
		protected void setValues(PreparedStatement ps, LobCreator lobCreator) 
		throws SQLException, DataAccessException {
			lobCreator.setBlobAsBytes(ps, 1, pdf);
			// The boxed step id is unboxed for setInt, so a null jobStepId throws
			// NullPointerException here.
			ps.setInt(2, new Integer(jobStepId));
			ps.setString(3, reportName);
		}});
			
	}

	
}
