/*
 * Builds the output for a job step's report on request, either by filling a Jasper template with
 * SQL statements and parameters or by streaming a report or export blob already stored in the home
 * database to the caller's output stream. generateWebReport chooses a branch by comparing the
 * report name case-insensitively. It loads named statements for the home platform through the JDBC
 * template, writes job or job step ids straight into their text, and passes reportPath plus a
 * configured template file name to the reports manager. The Rowcount Report branch assembles its
 * own query from per-step row count flags, and the summary branch adds an operating-unit prompt
 * that getOrgID resolves through entity, definition, repository and stored-statement lookups.
 * Template file names arrive through the setters and must be set before the reports that use them
 * are requested, and the three export readers first run deleteMoreThanTwoDayOld on stored entries
 * older than two days.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveWebReportsDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.UserDAO;
import com.vallaza.dao.impl.DataRepositoryDAOImpl;
import com.vallaza.dao.impl.WebReportsDAOImpl;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.ProgramBean;
import com.vallaza.domain.impl.UserRoleBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.DateUtil;
import com.vallaza.util.StringUtil;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Everything a report needs comes from WebReportsDAOImpl's JDBC template, home platform id, report
 * parameter map and reports manager; the instance fields here only hold template file names, a
 * role name and lookup defaults.
 */
public class ArchiveWebReportsDAOImpl extends WebReportsDAOImpl implements ArchiveWebReportsDAO,InformiaArchiveConstants {
	private static final Log logger = LogFactory.getLog(ArchiveWebReportsDAOImpl.class);
	
	/**
	 * Each template file name is appended to the reportPath entry of the report parameter map; an
	 * unset name yields a path ending in the text null, because String concatenation turns a null
	 * reference into that word.
	 */
	public String summaryReportFileName;
	public String detailReportFileName;
	public String rowcountReportFileName;
	public String rowcountValidationReportFileName;
	public String migrationRowCountValidationReportFileName;
	/**
	 * Restore names are picked only when the job's program type is FILE_ARCHIVE_RESTORE: two row
	 * count validation templates split by whether the requested step runs FILE_ARCHIVE_DELETE, a
	 * simulation subreport, and TRANSACTION versus cycle variants of the simulation and Rowcount
	 * templates.
	 */
	private String restorerowcountValidationReportFileName; 
	private String restoredeleterowcountValidationReportFileName;
	private String restoresmltDetailReportFileName;
	private String txnrestoresimulationReportFileName;
	private String cyclerestoresimulationReportFileName;
	private String txnrestorerowcountReportFileName;
	private String cyclerestorerowcountReportFileName;
	/**
	 * Compared with equals against each role description of the user, so case and spacing must
	 * match exactly for the Retention Modification Report to be served.
	 */
	final String RETENTION_ADMINISTRATOR_ROLE = "Retention Administrator";
	
	
	/**
	 * Template for Simulation Report and View Row Count when the job's program type is not
	 * FILE_ARCHIVE_RESTORE.
	 */
	public String simulationReportFileName;
	public String getTxnrestoresimulationReportFileName() {
		return txnrestoresimulationReportFileName;
	}
	public void setTxnrestoresimulationReportFileName(
			String txnrestoresimulationReportFileName) {
		this.txnrestoresimulationReportFileName = txnrestoresimulationReportFileName;
	}
	public String getCyclerestoresimulationReportFileName() {
		return cyclerestoresimulationReportFileName;
	}
	public void setCyclerestoresimulationReportFileName(
			String cyclerestoresimulationReportFileName) {
		this.cyclerestoresimulationReportFileName = cyclerestoresimulationReportFileName;
	}
	
	public String getTxnrestorerowcountReportFileName() {
		return txnrestorerowcountReportFileName;
	}
	public void setTxnrestorerowcountReportFileName(
			String txnrestorerowcountReportFileName) {
		this.txnrestorerowcountReportFileName = txnrestorerowcountReportFileName;
	}
	public String getCyclerestorerowcountReportFileName() {
		return cyclerestorerowcountReportFileName;
	}
	public void setCyclerestorerowcountReportFileName(
			String cyclerestorerowcountReportFileName) {
		this.cyclerestorerowcountReportFileName = cyclerestorerowcountReportFileName;
	}
	public String getRestoresmltDetailReportFileName() {
		return restoresmltDetailReportFileName;
	}
	public void setRestoresmltDetailReportFileName(
			String restoresmltDetailReportFileName) {
		this.restoresmltDetailReportFileName = restoresmltDetailReportFileName;
	}

	public String getRestoredeleterowcountValidationReportFileName() {
		return restoredeleterowcountValidationReportFileName;
	}
	public void setRestoredeleterowcountValidationReportFileName(
			String restoredeleterowcountValidationReportFileName) {
		this.restoredeleterowcountValidationReportFileName = restoredeleterowcountValidationReportFileName;
	}
	public String getRestorerowcountValidationReportFileName() {
		return restorerowcountValidationReportFileName;
	}
	public void setRestorerowcountValidationReportFileName(
			String restorerowcountValidationReportFileName) {
		this.restorerowcountValidationReportFileName = restorerowcountValidationReportFileName;
	}
	public String getRowcountValidationReportFileName() {
		return rowcountValidationReportFileName;
	}
	public void setRowcountValidationReportFileName(String rowcountValidationReportFileName) {
		this.rowcountValidationReportFileName = rowcountValidationReportFileName;
	}
	public String getMigrationRowCountValidationReportFileName() {
		return migrationRowCountValidationReportFileName;
	}
	public void setMigrationRowCountValidationReportFileName(
			String migrationRowCountValidationReportFileName) {
		this.migrationRowCountValidationReportFileName = migrationRowCountValidationReportFileName;
	}

	
	public String getSmltDetailReportFileName() {
		return smltDetailReportFileName;
	}

	public void setSmltDetailReportFileName(String smltDetailReportFileName) {
		this.smltDetailReportFileName = smltDetailReportFileName;
	}

	public String getSmltDtlWithoutSizeRepFileName() {
		return smltDtlWithoutSizeRepFileName;
	}

	public void setSmltDtlWithoutSizeRepFileName(String smltDtlWithoutSizeRepFileName) {
		this.smltDtlWithoutSizeRepFileName = smltDtlWithoutSizeRepFileName;
	}
	/**
	 * These two are passed as the SubreportName parameter of the simulation template: the
	 * without-size variant when the source platform's ARCHIVE#TABLE_SIZE#SELECT statement text is
	 * NO_SQL_AVAILABLE, the other one otherwise.
	 */
	public String smltDetailReportFileName;
	public String smltDtlWithoutSizeRepFileName;
		
	
	/**
	 * Static and shared by every instance; getPromptMsgForReport reassigns it from the bean
	 * factory on each call and keeps the previous value if that lookup throws.
	 */
	public static ReloadableResourceBundleMessageSource menuSource = null;

	public ArchiveWebReportsDAOImpl() {
		super();
	}

	/**
	 * Defaults used only by the one-argument getOrgIdList; getOrgID declares its own locals with
	 * these names and never changes these fields.
	 */
	public String columnName = "SQL_STATEMENT";
	public int columnIndex = 0;
	

	public String getDetailReportFileName() {
		return detailReportFileName;
	}

	public void setDetailReportFileName(String detailReportFileName) {
		this.detailReportFileName = detailReportFileName;
	}

	public String getRowcountReportFileName() {
		return rowcountReportFileName;
	}

	public void setRowcountReportFileName(String rowcountReportFileName) {
		this.rowcountReportFileName = rowcountReportFileName;
	}

	public String getSimulationReportFileName() {
		return simulationReportFileName;
	}

	public void setSimulationReportFileName(String simulationReportFileName) {
		this.simulationReportFileName = simulationReportFileName;
	}

	/**
	 * @return the summary report file name
	 */
	public String getSummaryReportFileName() {
		return summaryReportFileName;
	}

	/**
	 * @param summaryReportFileName
	 *            the summary report file name to set
	 */
	public void setSummaryReportFileName(String summaryReportFileName) {
		this.summaryReportFileName = summaryReportFileName;
	}

	/**
	 * Builds the queries and parameters of the requested report and writes
	 * the report to the output stream.
	 */
	public void generateWebReport(int jobId, int jobStepId, String reportName, OutputStream os,int userId) throws Exception {
		
		// Parameters handed to the Jasper template; header and subreport queries go in as finished
		// SQL text under ReportQuery and the SubreportQuery keys, not as bind parameters.
		HashMap<String, Object> params = new HashMap<String, Object>();
		String Stmt1 = null;
		String Stmt2 = null;
		String Stmt3 = null;
		String Stmt4 = null;
		String Stmt1WithJobStepId = null;
		String Stmt2WithJobStepId = null;
		String Stmt3WithJobStepId = null;
		String Stmt4WithJobStepId = null;
		String fileName="";
		String jobStepProgramName=null;
		
		// The program name of the requested step is needed later to tell FILE_ARCHIVE_DELETE steps
		// apart in the View Row Count Report branch; the full step list is also reused by the
		// Rowcount flag scan.
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", this.getHomePlatformId());
		List<JobStepsBean> jobStepList = jobDAO.getJobSteps(jobId);
		// If no step matches the requested id, jobStepProgramName stays null; if several matched,
		// the last one would win.
		for (JobStepsBean JobStepsBean1 : jobStepList) {
			if(JobStepsBean1.getJobStepId() == jobStepId){
				jobStepProgramName = JobStepsBean1.getProgram().getProgramName();
			}
		}
		
		// Common entries such as reportPath come from the shared report parameter map; branch
		// entries put afterwards replace any key of the same name.
		params.putAll(getReportParamMap());

		// Summary, Detail, Rowcount, Simulation, View Row Count and View Row Count Report fill a
		// template; the other names in the final else chain stream stored blobs, and the test
		// before the Jasper call must list exactly those stored names.
		if("Summary Report".equalsIgnoreCase(reportName)){
			Stmt1 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY1#SELECT",this.getHomePlatformId());
			
			Stmt2 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT",this.getHomePlatformId());

			Stmt3 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_SUMMARY_PDF_QUERY3#SELECT",this.getHomePlatformId());

			Stmt4 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_SUMMARY_PDF_QUERY4#SELECT",this.getHomePlatformId());

			// Every question mark in the statement text is replaced by the literal step id, so
			// WHERE JOB_STEP_ID = ? with step 42 becomes WHERE JOB_STEP_ID = 42; the template
			// receives complete SQL.
			Stmt1WithJobStepId = StringUtil.replaceAll(Stmt1, "?", (new Integer(jobStepId)).toString());
			Stmt2WithJobStepId = StringUtil.replaceAll(Stmt2, "?", (new Integer(jobStepId)).toString());
			Stmt3WithJobStepId = StringUtil.replaceAll(Stmt3, "?", (new Integer(jobStepId)).toString());
			Stmt4WithJobStepId = StringUtil.replaceAll(Stmt4, "?", (new Integer(jobStepId)).toString());
			
			params.put("ReportQuery", Stmt1WithJobStepId);		
			params.put("SubreportQuery1", Stmt2WithJobStepId);
			// The pairing is crossed: QUERY4 is stored under SubreportQuery2 and QUERY3 under
			// SubreportQuery3, so keep it when changing either statement.
			params.put("SubreportQuery2", Stmt4WithJobStepId);
			params.put("SubreportQuery3", Stmt3WithJobStepId);
			
			// Only the summary template receives p_operating_unit; getOrgID returns a fallback
			// label instead of throwing when its lookups fail.
			String p_operating_unit = this.getOrgID(jobId);
			params.put("p_operating_unit",p_operating_unit);
			// The template path is reportPath followed by the configured file name, e.g. /reports/
			// and summary.jasper give /reports/summary.jasper; reportPath is read from a fresh
			// getReportParamMap call, not from params.
			fileName = (String) this.getReportParamMap().get("reportPath") + this.summaryReportFileName;
			
		} else if ("Detail Report".equalsIgnoreCase(reportName)) {
			// Same two header statements as the summary, with one detail statement as
			// SubreportQuery2 and no operating-unit prompt.
			Stmt1 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY1#SELECT",this.getHomePlatformId());
			
			Stmt2 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT",this.getHomePlatformId());

			Stmt3 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_DETAIL_PDF_QUERY3#SELECT",this.getHomePlatformId());

			Stmt1WithJobStepId = StringUtil.replaceAll(Stmt1, "?", (new Integer(jobStepId)).toString());
			Stmt2WithJobStepId = StringUtil.replaceAll(Stmt2, "?", (new Integer(jobStepId)).toString());
			Stmt3WithJobStepId = StringUtil.replaceAll(Stmt3, "?", (new Integer(jobStepId)).toString());
			
			params.put("ReportQuery", Stmt1WithJobStepId);		
			params.put("SubreportQuery1", Stmt2WithJobStepId);
			params.put("SubreportQuery2", Stmt3WithJobStepId);
			fileName = (String) this.getReportParamMap().get("reportPath") + this.detailReportFileName;

		} else if ("Rowcount Report".equalsIgnoreCase(reportName)) {
			// Program type of the job, used at the end of this branch to send FILE_ARCHIVE_RESTORE
			// jobs to the restore templates.
			String programType = (String) getAmJdbcTemplate()
					.queryForObject("ARCHIVE#GET_PROGRAM_TYPE#SELECT",this.getHomePlatformId(),
							new Object[] { new Integer(jobId) },"".getClass());

			
			// Loads steps of the job through ARCHIVE#ROWCOUNT_BUILD_QUERY#SELECT, mapping only
			// status code and program name into a bare JobStepsBean; these candidates decide which
			// row count column groups appear.
			List<JobStepsBean> lstJobStepBean = getAmJdbcTemplate().query(
					"ARCHIVE#ROWCOUNT_BUILD_QUERY#SELECT",this.getHomePlatformId(),
					new Object[] { jobId },  new RowMapper() {

						public Object mapRow(ResultSet rs, int rowNum)
								throws SQLException {

							JobStepsBean jobstepBean = new JobStepsBean();
							ProgramBean prgBeanObj= new ProgramBean();
							jobstepBean.setProgram(prgBeanObj);
							jobstepBean.setStatusCode(rs.getString("STATUS_CODE"));
							jobstepBean.getProgram().setProgramName(rs.getString("PROGRAM_NAME"));

							return jobstepBean;
						}
					});

			/**
			 *  Checks whether the Rowcount Report is enabled and was fired for the
			 *  completed job steps (CTS, CTD and DFS)
			 **/

			
			int useCTS = 0, useDFS = 0, useCTD = 0;	
			
			// useCTS, useDFS and useCTD start at 0 and, once set to 1 by any completed enabled
			// candidate, stay 1 for the rest of the loop.
			for (JobStepsBean jobStepsBean : lstJobStepBean) {	
				
				// The enabled flags are reset for each candidate, so one candidate's flag never
				// carries over to the next.
				boolean reportEnabledForCTS = false, reportEnabledForDFS = false, reportEnabledForCTD = false;	
				
				String rowCountFlagCTS = null, rowCountFlagCTD = null,rowCountFlagDFS = null;
				
				ArchiveDefnDAO archiveDAO1 = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO");

				// The definition id is looked up from the job for each candidate, and entID stays
				// 0 for every flag lookup.
				int defID = archiveDAO1.getDefnId(jobId);
				int entID = 0;	

				// Read the report flag of the first job step running the same program
				for (JobStepsBean step : jobStepList) {
					
					// Scans the job's full step list for a step with the same program name as the
					// candidate; that program name also decides which of the three flag variables
					// is set.
					if (jobStepsBean.getProgram()
							.getProgramName().equals(
									step.getProgram()
											.getProgramName())
							&& "COPY_TO_STAGING".equals(step.getProgram()
											.getProgramName())) {
						try {
								int stepjobstepId = step.getJobStepId();							

								rowCountFlagCTS = archiveDAO1.getRowCountReportFlag(defID,entID,stepjobstepId);
								if("Y".equals(rowCountFlagCTS)){
									reportEnabledForCTS = true;
								}
							
						} catch (EmptyResultDataAccessException erdae) {
							// No report flag found in the database.
							reportEnabledForCTS = false;
							// A step without a flag row is skipped and the scan moves on to the
							// next step running the same program.
							continue;
						}
						// The scan stops at the first matching step whose flag row exists, whether
						// or not its flag is Y.
						break;
					} else if (jobStepsBean.getProgram()
							.getProgramName().equals(
									step.getProgram()
											.getProgramName())
							&& ("DELETE_FROM_SOURCE".equals(step.getProgram()
									.getProgramName())  || "FILE_ARCHIVE_DELETE".equals(step.getProgram()
											.getProgramName()) )) {
						try {
								int stepjobstepId = step.getJobStepId();							

								rowCountFlagDFS = archiveDAO1.getRowCountReportFlag(defID,entID,stepjobstepId);
								if("Y".equals(rowCountFlagDFS)){
									reportEnabledForDFS = true;
								}
							
						} catch (EmptyResultDataAccessException erdae) {
							// No report flag found in the database.
							reportEnabledForDFS = false;
							continue;
						}
						break;
					} else if (jobStepsBean.getProgram()
							.getProgramName().equals(
									step.getProgram()
											.getProgramName())
							&& ("COPY_TO_DESTINATION".equals(step.getProgram()
									.getProgramName()) || "FILE_ARCHIVE_RESTORE_GC".equals(step.getProgram()
											.getProgramName()) || "FILE_ARCHIVE_RESTORE".equals(step.getProgram()
											.getProgramName()))) {
						try {
								int stepjobstepId = step.getJobStepId();	
								
								/**
								 * Check whether the requested report name is one of 
								 * the report names stored for the job step
								 */
								boolean isReportNameEqual = this.isReportFromDatabaseEqualsToReportNameFromUI(reportName, stepjobstepId);								

								// This program group also needs the requested report name stored
								// for that step; the name is compared exactly as the caller passed
								// it, while the branch itself matched it ignoring case.
								rowCountFlagCTD =archiveDAO1.getRowCountReportFlag(defID,entID,stepjobstepId);
								if("Y".equals(rowCountFlagCTD) && isReportNameEqual){
									reportEnabledForCTD = true;
								}

							
						} catch (EmptyResultDataAccessException erdae) {
							// No report flag found in the database.
							reportEnabledForCTD = false;
							continue;
						}
						break;
					}				
				}
				
				// A column group is used only when a candidate of that program finished with
				// status C and its flag lookup enabled it; e.g. a COPY_TO_STAGING step with status
				// C and flag Y sets useCTS, while any other status leaves it at 0.
				if("COPY_TO_STAGING".equals(jobStepsBean.getProgram().getProgramName()) && "C".equals(jobStepsBean.getStatusCode()) && reportEnabledForCTS)
					useCTS =1;
				else if(("DELETE_FROM_SOURCE".equals(jobStepsBean.getProgram().getProgramName()) || "FILE_ARCHIVE_DELETE".equals(jobStepsBean.getProgram().getProgramName())) && "C".equals(jobStepsBean.getStatusCode()) && reportEnabledForDFS)
					useDFS =1;
				else if(( "COPY_TO_DESTINATION".equals(jobStepsBean.getProgram().getProgramName())||"FILE_ARCHIVE_RESTORE_GC".equalsIgnoreCase(jobStepsBean.getProgram().getProgramName())|| "FILE_ARCHIVE_RESTORE".equalsIgnoreCase(jobStepsBean.getProgram().getProgramName()))  && "C".equals(jobStepsBean.getStatusCode()) && reportEnabledForCTD)
					useCTD =1;
				
			}		
			
			logger.info("Row Count report was enabled for steps.  CTS "+ useCTS + "  DFS "+ useDFS + " CTD "+ useCTD);
			
			// Based on boolean flags create the sql		
			StringBuffer rowCountSql = new StringBuffer(" SELECT DISTINCT AMT.META_TABLE_NAME,");						
	 		
			// A disabled group still emits its two columns as CAST(null as integer), so the result
			// always has the same eight columns in the same order whatever flags are set.
			if(useCTS == 1)
				rowCountSql.append(
						"XSRR1.PRE_STEP_ROW_COUNT PRE_STAGING_SOURCE, " +
						"XSRR1.POST_STEP_ROW_COUNT POST_STAGING_SOURCE, ");
			else {
				rowCountSql.append("CAST (null as integer) PRE_STAGING_SOURCE, ");
			    	rowCountSql.append("CAST (null as integer) POST_STAGING_SOURCE, ");
			}
			    	
			if(useDFS == 1)
				rowCountSql.append(
						"XSRR2.PRE_STEP_ROW_COUNT PRE_DELETE_SOURCE, "+
					    "XSRR2.POST_STEP_ROW_COUNT POST_DELETE_SOURCE, ");
			else {
				rowCountSql.append("CAST (null as integer) PRE_DELETE_SOURCE, ");
			    	rowCountSql.append("CAST (null as integer) POST_DELETE_SOURCE, ");
			}
			    	
			if(useCTD == 1)
				rowCountSql.append(
						"XSRR3.PRE_STEP_ROW_COUNT PRE_COPY_DESTINATION, "+
					    "XSRR3.POST_STEP_ROW_COUNT POST_COPY_DESTINATION, ");
			else {
				rowCountSql.append("CAST (null as integer) PRE_COPY_DESTINATION, ");
			    	rowCountSql.append("CAST (null as integer) POST_COPY_DESTINATION, ");
			}
			    	
			// DISCREPANCY is rows removed by the delete step minus rows added by the copy step:
			// delete 100 to 0 and copy 0 to 98 give (100-0)-(98-0) = 2; it needs both groups,
			// otherwise it is null.
			if(useCTD == 1 && useDFS == 1)
				rowCountSql.append("((XSRR2.PRE_STEP_ROW_COUNT-XSRR2.POST_STEP_ROW_COUNT) - " +
									"(XSRR3.POST_STEP_ROW_COUNT-XSRR3.PRE_STEP_ROW_COUNT)) DISCREPANCY");
			else
				rowCountSql.append("CAST (null as integer) DISCREPANCY");

			// Only the enabled aliases are added to FROM, each a separate join of
			// XA_STEP_ROWCOUNT_REPORT to AM_META_TABLES.
			rowCountSql.append(" FROM AM_META_TABLES AMT");

			if(useCTS == 1)
				rowCountSql.append(", XA_STEP_ROWCOUNT_REPORT XSRR1");	
			if(useDFS == 1)
				rowCountSql.append(", XA_STEP_ROWCOUNT_REPORT XSRR2");
			if(useCTD == 1)
				rowCountSql.append(", XA_STEP_ROWCOUNT_REPORT XSRR3");

			// The first join condition opens the WHERE clause and later ones use AND, decided by
			// looking for WHERE in the text built so far; with no group enabled there is no WHERE
			// at all.
			if(useCTS == 1)
				rowCountSql.append((rowCountSql.toString().contains("WHERE")?" AND ":" WHERE ")+"XSRR1.META_TABLE_ID = AMT.META_TABLE_ID");
			if(useDFS == 1)
				rowCountSql.append((rowCountSql.toString().contains("WHERE")?" AND ":" WHERE ")+"XSRR2.META_TABLE_ID = AMT.META_TABLE_ID");
			if(useCTD == 1)
				rowCountSql.append((rowCountSql.toString().contains("WHERE")?" AND ":" WHERE ")+"XSRR3.META_TABLE_ID = AMT.META_TABLE_ID");
			
			// These start with AND, relying on the WHERE added for the same enabled group. Each
			// alias is limited to the report row of the matching program in the requested step's
			// job; COALESCE falls back to the alias's own id when no such report exists, which
			// keeps every row of that alias with a non-null id.
			if(useCTS == 1)
				rowCountSql.append(
			" AND XSRR1.JOB_STEP_REPORT_ID = COALESCE((SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEPS AJS, AM_PROGRAMS AP, AM_JOB_STEP_REPORTS AJSR"+
			" WHERE AJS.PROGRAM_ID = AP.PROGRAM_ID AND AP.PROGRAM_NAME = 'COPY_TO_STAGING' AND AJSR.JOB_STEP_ID = AJS.JOB_STEP_ID AND AJSR.REPORT_NAME = 'Rowcount Report' AND AJS.JOB_ID = (SELECT JOB_ID FROM AM_JOB_STEPS WHERE JOB_STEP_ID = ?)),XSRR1.JOB_STEP_REPORT_ID)");
	 	      if(useDFS == 1)
			rowCountSql.append(
			" AND XSRR2.JOB_STEP_REPORT_ID = COALESCE((SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEPS AJS, AM_PROGRAMS AP, AM_JOB_STEP_REPORTS AJSR"+
			" WHERE AJS.PROGRAM_ID = AP.PROGRAM_ID AND AP.PROGRAM_NAME IN ( 'DELETE_FROM_SOURCE' , 'FILE_ARCHIVE_DELETE' ) AND AJSR.JOB_STEP_ID = AJS.JOB_STEP_ID AND AJSR.REPORT_NAME = 'Rowcount Report' AND AJS.JOB_ID = (SELECT JOB_ID FROM AM_JOB_STEPS WHERE JOB_STEP_ID = ?)),XSRR2.JOB_STEP_REPORT_ID)");
			if(useCTD == 1)
			rowCountSql.append(
			" AND XSRR3.JOB_STEP_REPORT_ID = COALESCE((SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEPS AJS, AM_PROGRAMS AP, AM_JOB_STEP_REPORTS AJSR"+
			" WHERE AJS.PROGRAM_ID = AP.PROGRAM_ID AND AP.PROGRAM_NAME IN ( 'COPY_TO_DESTINATION' ,'FILE_ARCHIVE_RESTORE_GC' ,'FILE_ARCHIVE_RESTORE') "+
			" AND AJSR.JOB_STEP_ID = AJS.JOB_STEP_ID AND AJSR.REPORT_NAME IN ('Rowcount Report','View Row Count Report' ) AND AJS.JOB_ID = (SELECT JOB_ID FROM AM_JOB_STEPS WHERE JOB_STEP_ID = ?)),XSRR3.JOB_STEP_REPORT_ID)");
			rowCountSql.append(" ORDER BY META_TABLE_NAME");
			
			String stmt1 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY1#SELECT",this.getHomePlatformId());
			
			String stmt2 = getAmJdbcTemplate()
					.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT",this.getHomePlatformId());
			
			Stmt1WithJobStepId = StringUtil.replaceAll(stmt1, "?",
					(new Integer(jobStepId)).toString());
			Stmt2WithJobStepId = StringUtil.replaceAll(stmt2, "?",
					(new Integer(jobStepId)).toString());
			// The question marks inside the COALESCE subqueries become the requested step id, e.g.
			// JOB_STEP_ID = ? becomes JOB_STEP_ID = 42, which locates the job whose steps are
			// searched.
			Stmt3WithJobStepId = StringUtil.replaceAll(rowCountSql.toString(), "?",
					(new Integer(jobStepId)).toString());			

			
			params.put("ReportQuery", Stmt1WithJobStepId);		
			params.put("SubreportQuery1", Stmt2WithJobStepId);
			params.put("SubreportQuery2", Stmt3WithJobStepId);
			
			// Restore jobs get their own templates and extra parameters taken from the requested
			// step's parameters.
			if("FILE_ARCHIVE_RESTORE".equalsIgnoreCase(programType)){
				List<JobStepParamsBean> jobStepParamList =jobDAO.getJobStepParams(jobStepId);
				Map<String, String> jobStepParamMap = new HashMap<String, String>();
				// TOTAL_TRANSACTION_COUNT keeps the stored value while every other parameter keeps
				// its display value, so RESTORE_TYPE, WHERE_CLAUSE and JOB_ID below are display
				// values.
				for(JobStepParamsBean jobStepParamsBean:jobStepParamList){
					if("TOTAL_TRANSACTION_COUNT".equalsIgnoreCase(jobStepParamsBean.getName()))
						jobStepParamMap.put(jobStepParamsBean.getName(), jobStepParamsBean.getValue());
					else
						jobStepParamMap.put(jobStepParamsBean.getName(), jobStepParamsBean.getDisplayValue());
				}
				// Any RESTORE_TYPE other than TRANSACTION, including a missing one, takes the
				// cycle template.
				if("TRANSACTION".equalsIgnoreCase(jobStepParamMap.get("RESTORE_TYPE")))
				{
					fileName = (String) this.getReportParamMap().get("reportPath") + this.txnrestorerowcountReportFileName;
					// getRestoreParam returns the WHERE_CLAUSE value here because RESTORE_TYPE is
					// TRANSACTION.
					params.put("RESTORE_PARAM",getRestoreParam(jobStepParamMap));
					params.put("TOTAL_TRANSACTION_COUNT",jobStepParamMap.get("TOTAL_TRANSACTION_COUNT"));
					params.put("SELECTED_TXN_COUNT",jobStepParamMap.get("SELECTED_TRANSACTION_COUNT"));
				}
				else
				{
					fileName = (String) this.getReportParamMap().get("reportPath") + this.cyclerestorerowcountReportFileName;
					params.put("ARCHIVE_JOB_ID",jobStepParamMap.get("JOB_ID"));
					// Only the text before the first hyphen of the JOB_ID display value is used:
					// 1234-Nightly yields ( VALLAZA_JOB_ID = 1234 ); a missing JOB_ID makes this
					// line throw.
					params.put("RESTORE_PARAM","( VALLAZA_JOB_ID = "+jobStepParamMap.get("JOB_ID").split("\\-")[0]+" )");
					params.put("TOTAL_TRANSACTION_COUNT",jobStepParamMap.get("TOTAL_TRANSACTION_COUNT"));
				}
			}
			else
			{
				// Every other program type uses the plain Rowcount template with only the three
				// queries.
				fileName = (String) this.getReportParamMap().get("reportPath") + this.rowcountReportFileName;
			}

		} else if ("Simulation Report".equalsIgnoreCase(reportName)|| ("View Row Count".equalsIgnoreCase(reportName))) {
				// Simulation Report and View Row Count share this branch; View Row Count Report,
				// with Report at the end, is a different name handled further down.
				String programType = (String) getAmJdbcTemplate()
						.queryForObject("ARCHIVE#GET_PROGRAM_TYPE#SELECT",this.getHomePlatformId(),
								new Object[] { new Integer(jobId) },"".getClass()); 
				
	
			Stmt1 = getAmJdbcTemplate()
			.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY1#SELECT",this.getHomePlatformId());
			
			Stmt2 = getAmJdbcTemplate()
			.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT",this.getHomePlatformId());

			Stmt3 = getAmJdbcTemplate()
			.getStatement("ARCHIVE#ROWCOUNT_SIMLTN_QUERY#SELECT",this.getHomePlatformId());

			
			Stmt1WithJobStepId = StringUtil.replaceAll(Stmt1, "?", (new Integer(jobStepId)).toString());
			Stmt2WithJobStepId = StringUtil.replaceAll(Stmt2, "?", (new Integer(jobStepId)).toString());
			Stmt3WithJobStepId = StringUtil.replaceAll(Stmt3, "?", (new Integer(jobStepId)).toString());
			
			params.put("ReportQuery", Stmt1WithJobStepId);		
			params.put("SubreportQuery1", Stmt2WithJobStepId);
			params.put("SubreportQuery2", Stmt3WithJobStepId);
			
				// Source platform of the job's definition
				JobBean jobBean = jobDAO.getJob(jobId);
				ArchiveDefnDAO archiveDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO");
				// The table size statement is looked up for the source platform of the job's
				// definition, not for the home platform.
				int sourcePlatformId = archiveDAO.getDefinitionDetails(jobBean.getDefinitionId()).getSourcePlatformId();
				
				// The sub-report depends on whether the source platform has a table size statement.

				String tableSizeSql = getAmJdbcTemplate().getStatement("ARCHIVE#TABLE_SIZE#SELECT",sourcePlatformId);
				
				logger.debug("In generateWebReport SIMULATION_REPORT_NAME tableSizeSql="+tableSizeSql);
				String subReportName =null;
				// Only the literal statement text NO_SQL_AVAILABLE, in any case, selects the
				// template without sizes; a null statement selects the size template.
				if((!(tableSizeSql  == null)) && ("NO_SQL_AVAILABLE").equalsIgnoreCase(tableSizeSql))
					subReportName = this.smltDtlWithoutSizeRepFileName;
				else
					subReportName = this.smltDetailReportFileName;
				logger.debug("In generateWebReport SIMULATION_REPORT_NAME subReportName="+subReportName);
				params.put("SubreportName", subReportName);
				
				
				// Restore jobs replace the SubreportName chosen above with the restore simulation
				// subreport.
				if("FILE_ARCHIVE_RESTORE".equalsIgnoreCase(programType)){
					subReportName = this.restoresmltDetailReportFileName;
					params.put("SubreportName", subReportName);
					List<JobStepParamsBean> jobStepParamList =jobDAO.getJobStepParams(jobStepId);
					Map<String, String> jobStepParamMap = new HashMap<String, String>();
					for(JobStepParamsBean jobStepParamsBean:jobStepParamList){
						// Here ENTITY_ID keeps its stored value so Integer.parseInt below gets a
						// number, and TOTAL_TRANSACTION_COUNT, unlike in the Rowcount branch, is
						// the display value.
						if("ENTITY_ID".equalsIgnoreCase(jobStepParamsBean.getName()))
							jobStepParamMap.put(jobStepParamsBean.getName(), jobStepParamsBean.getValue());
						else
							jobStepParamMap.put(jobStepParamsBean.getName(), jobStepParamsBean.getDisplayValue());
					}
					if("TRANSACTION".equalsIgnoreCase(jobStepParamMap.get("RESTORE_TYPE")))
					{
						fileName = (String) this.getReportParamMap().get("reportPath") + this.txnrestoresimulationReportFileName;
						params.put("RESTORE_PARAM",getRestoreParam(jobStepParamMap));
						params.put("TOTAL_TRANSACTION_COUNT",jobStepParamMap.get("TOTAL_TRANSACTION_COUNT"));
						params.put("SELECTED_TXN_COUNT",jobStepParamMap.get("SELECTED_TRANSACTION_COUNT"));
					}
					else
					{
						fileName = (String) this.getReportParamMap().get("reportPath") + this.cyclerestoresimulationReportFileName;
						params.put("ARCHIVE_JOB_ID",jobStepParamMap.get("JOB_ID"));
						params.put("RESTORE_PARAM","( VALLAZA_JOB_ID = "+jobStepParamMap.get("JOB_ID").split("\\-")[0]+" )");
						int entityId = Integer.parseInt(jobStepParamMap.get("ENTITY_ID"));
						int drivingTableId = getDrivingTableId(entityId);
						// Stmt3 is used before substitution: its question mark stays a bind
						// parameter filled with jobStepId, and the driving table filter is
						// appended, e.g. table 7 adds AND AMT.META_TABLE_ID = 7.
						String resultSetCountStmt =Stmt3+" AND AMT.META_TABLE_ID = "+drivingTableId;
						
						List<String> rowCountList  = getAmJdbcTemplate().query(resultSetCountStmt, new Object[] { jobStepId }, new RowMapper() {

							public Object mapRow(ResultSet rs, int arg1)
									throws SQLException {
								return rs.getString("ARCHIVE_ROW_COUNT");
							}
						});
						
						// The first row's ARCHIVE_ROW_COUNT becomes TOTAL_TRANSACTION_COUNT; with
						// no rows the parameter is left out.
						if(rowCountList!=null && rowCountList.size()>0 )
							params.put("TOTAL_TRANSACTION_COUNT",rowCountList.get(0));
					}
				}
				else
				{
					fileName = (String) this.getReportParamMap().get("reportPath") + this.simulationReportFileName;
				}
		}else {

			// Header and row queries here are fixed text chosen by program type, and their
			// question marks take the job id, not the step id; only SubreportQuery1 uses the step
			// id.
			if ("View Row Count Report".equalsIgnoreCase(reportName)) {
				String programType = (String) getAmJdbcTemplate()
						.queryForObject("ARCHIVE#GET_PROGRAM_TYPE#SELECT",this.getHomePlatformId(),
								new Object[] { new Integer(jobId) },"".getClass());
				String rowCountReportSql = null;
				String headerQuery = null;

				// Plain archive jobs read the COPY_TO_DESTINATION step reports of the job, with
				// DISCREPANCY as pre minus post count and 0 when either is null.
				if ("ARCHIVE_ONLY".equals(programType) || "ARCHIVE_PURGE".equals(programType)) {
					rowCountReportSql = "SELECT DISTINCT AMT.META_TABLE_NAME,XSRR.PRE_STEP_ROW_COUNT PRE_COPY_DESTINATION,XSRR.POST_STEP_ROW_COUNT POST_COPY_DESTINATION, COALESCE((XSRR.PRE_STEP_ROW_COUNT-XSRR.POST_STEP_ROW_COUNT),0) DISCREPANCY FROM AM_META_TABLES AMT,XA_STEP_ROWCOUNT_REPORT XSRR WHERE XSRR.META_TABLE_ID = AMT.META_TABLE_ID AND JOB_STEP_REPORT_ID IN (SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEP_REPORTS WHERE JOB_STEP_ID \t IN (SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID =? \t\t\tAND PROGRAM_ID = (SELECT PROGRAM_ID FROM AM_PROGRAMS \t\t\t\tWHERE PROGRAM_NAME = 'COPY_TO_DESTINATION')))";
					headerQuery = "SELECT AJ.JOB_NAME CYCLE_NAME,(SELECT REP_NAME FROM AM_DATA_REPOSITORY ADP, AM_DEFN AD WHERE ADP.REP_ID = AD.SRC_REP_ID AND AD.DEFN_ID =AJ.DEFN_ID)TARGET_NAME, AD.DEFN_NAME DEFINITION_NAME, AJ.JOB_ID SCHEDULE_JOB_ID,AJ.CREATION_DATE RUNDATE,AJ.JOB_ID ARCHIVE_JOB_ID, ( SELECT PROGRAM_PARAM_DISPLAY_VALUE FROM AM_JOB_STEP_PARAMS AJSP,AM_PROGRAM_PARAMS APP, AM_JOB_STEPS AJS  WHERE AJSP.JOB_STEP_ID = AJS.JOB_STEP_ID AND  AJSP.PROGRAM_PARAM_ID = APP.PROGRAM_PARAM_ID AND  APP.PARAM_NAME = 'ENTITY_ID' AND AJS.JOB_ID = AJ.JOB_ID AND AJSP.PROGRAM_PARAM_ID = 38) ENTITY_NAME FROM AM_JOBS AJ,AM_DEFN AD, AM_PROCESS AP WHERE AJ.JOB_ID =? AND AJ.DEFN_ID = AD.DEFN_ID AND AP.PROCESS_ID = AD.PROCESS_ID";
				} else if ("FILE_ARCHIVE_RESTORE".equalsIgnoreCase(programType)) {
					// For restore jobs the requested step picks the pair of programs whose counts
					// are summed per table: FILE_ARCHIVE_RESTORE_GC with FILE_ARCHIVE_DELETE when
					// the step runs FILE_ARCHIVE_DELETE, FILE_ARCHIVE_RESTORE_GC with
					// FILE_ARCHIVE_RESTORE otherwise.
					if ("FILE_ARCHIVE_DELETE".equalsIgnoreCase(jobStepProgramName)) {
						rowCountReportSql = "SELECT DISTINCT AMT.META_TABLE_NAME,SUM(XSRR.PRE_STEP_ROW_COUNT) PRE_COPY_DESTINATION,SUM(XSRR.POST_STEP_ROW_COUNT) POST_COPY_DESTINATION, (SUM(XSRR.PRE_STEP_ROW_COUNT) - SUM(XSRR.POST_STEP_ROW_COUNT)) DISCREPANCY FROM AM_META_TABLES AMT,XA_STEP_ROWCOUNT_REPORT XSRR WHERE XSRR.META_TABLE_ID = AMT.META_TABLE_ID AND JOB_STEP_REPORT_ID IN (SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEP_REPORTS WHERE JOB_STEP_ID \t IN (SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID =? \t\t\tAND PROGRAM_ID IN (SELECT PROGRAM_ID FROM AM_PROGRAMS \t\t\t\tWHERE PROGRAM_NAME IN ('FILE_ARCHIVE_RESTORE_GC','FILE_ARCHIVE_DELETE')))) GROUP BY AMT.META_TABLE_NAME";
					} else {
						rowCountReportSql = "SELECT DISTINCT AMT.META_TABLE_NAME,SUM(XSRR.PRE_STEP_ROW_COUNT) PRE_COPY_DESTINATION,SUM(XSRR.POST_STEP_ROW_COUNT) POST_COPY_DESTINATION, (SUM(XSRR.PRE_STEP_ROW_COUNT) - SUM(XSRR.POST_STEP_ROW_COUNT)) DISCREPANCY FROM AM_META_TABLES AMT,XA_STEP_ROWCOUNT_REPORT XSRR WHERE XSRR.META_TABLE_ID = AMT.META_TABLE_ID AND JOB_STEP_REPORT_ID IN (SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEP_REPORTS WHERE JOB_STEP_ID \t IN (SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID =? \t\t\tAND PROGRAM_ID IN (SELECT PROGRAM_ID FROM AM_PROGRAMS \t\t\t\tWHERE PROGRAM_NAME IN ('FILE_ARCHIVE_RESTORE_GC','FILE_ARCHIVE_RESTORE')))) GROUP BY AMT.META_TABLE_NAME";
					}
					headerQuery = "SELECT AJ.JOB_NAME CYCLE_NAME,(SELECT REP_NAME FROM AM_DATA_REPOSITORY ADP, AM_DEFN AD WHERE ADP.REP_ID = AD.SRC_REP_ID AND AD.DEFN_ID =AJ.DEFN_ID)TARGET_NAME, AD.DEFN_NAME DEFINITION_NAME, AJ.JOB_ID SCHEDULE_JOB_ID,AJ.CREATION_DATE RUNDATE,AJ.JOB_ID ARCHIVE_JOB_ID, ( SELECT DISTINCT PROGRAM_PARAM_DISPLAY_VALUE FROM AM_JOB_STEP_PARAMS AJSP,AM_PROGRAM_PARAMS APP, AM_JOB_STEPS AJS  WHERE AJSP.JOB_STEP_ID = AJS.JOB_STEP_ID AND  AJSP.PROGRAM_PARAM_ID = APP.PROGRAM_PARAM_ID AND  APP.PARAM_NAME = 'ENTITY_ID' AND AJS.JOB_ID = AJ.JOB_ID AND AJSP.PROGRAM_PARAM_ID = 2982) ENTITY_NAME FROM AM_JOBS AJ,AM_DEFN AD, AM_PROCESS AP WHERE AJ.JOB_ID =? AND AJ.DEFN_ID = AD.DEFN_ID AND AP.PROCESS_ID = AD.PROCESS_ID";
				}

				// Crawler jobs are keyed by the crawler job id; XA_CRAWLER_HISTORY maps it to the
				// archive jobs whose COPY_TO_DESTINATION reports are read.
				if ("ARCHIVE_CRAWLER".equals(programType)) {
					rowCountReportSql = "SELECT DISTINCT AMT.META_TABLE_NAME,XSRR.PRE_STEP_ROW_COUNT PRE_COPY_DESTINATION, XSRR.POST_STEP_ROW_COUNT POST_COPY_DESTINATION, COALESCE((XSRR.PRE_STEP_ROW_COUNT-XSRR.POST_STEP_ROW_COUNT),0) DISCREPANCY FROM AM_META_TABLES AMT,XA_STEP_ROWCOUNT_REPORT XSRR,XA_ENTITY_TABLES XET,XA_ENTITIES XE WHERE XSRR.META_TABLE_ID = AMT.META_TABLE_ID AND XET.ENTITY_ID=XE.ENTITY_ID AND XSRR.META_TABLE_ID= XET.META_TABLE_ID  AND JOB_STEP_REPORT_ID IN (SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEP_REPORTS WHERE JOB_STEP_ID IN (SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID IN (SELECT ARCHIVE_JOB_ID FROM XA_CRAWLER_HISTORY WHERE JOB_ID=?) AND PROGRAM_ID=(SELECT PROGRAM_ID FROM AM_PROGRAMS WHERE PROGRAM_NAME='COPY_TO_DESTINATION')))  AND XE.ENTITY_NAME='ENTITYNAME' ";
					headerQuery = "SELECT (SELECT REP_NAME FROM AM_DATA_REPOSITORY ADP, AM_DEFN AD WHERE ADP.REP_ID = AD.SRC_REP_ID AND AD.DEFN_ID =AJ.DEFN_ID)TARGET_NAME, AD.DEFN_NAME DEFINITION_NAME, XCH.JOB_ID SCHEDULE_JOB_ID,AJ.CREATION_DATE RUNDATE,AJ.JOB_ID ARCHIVE_JOB_ID, ( SELECT PROGRAM_PARAM_DISPLAY_VALUE FROM AM_JOB_STEP_PARAMS AJSP,AM_PROGRAM_PARAMS APP, AM_JOB_STEPS AJS  WHERE AJSP.JOB_STEP_ID = AJS.JOB_STEP_ID AND  AJSP.PROGRAM_PARAM_ID = APP.PROGRAM_PARAM_ID AND  APP.PARAM_NAME = 'ENTITY_ID' AND AJS.JOB_ID = AJ.JOB_ID AND AJSP.PROGRAM_PARAM_ID = 38) ENTITY_NAME FROM AM_JOBS AJ,AM_DEFN AD, AM_PROCESS AP,XA_CRAWLER_HISTORY XCH  WHERE AJ.JOB_ID =XCH.ARCHIVE_JOB_ID  AND AJ.DEFN_ID = AD.DEFN_ID AND AP.PROCESS_ID = AD.PROCESS_ID and XCH.JOB_ID=?";
				} else if ("File Archive 5.3.x to Optimized File Archive Data Migration".trim()
						.equals(programType.trim())) {
					// The migration type compares legacy and new row counts per table from
					// XA_MIGRATION_ROWCOUNT_REPORT.
					rowCountReportSql = "SELECT TABLE_NAME,LEGACYFAS_ROW_COUNT ,NEWFAS_ROW_COUNT, COALESCE((LEGACYFAS_ROW_COUNT-NEWFAS_ROW_COUNT),0) DISCREPANCY FROM XA_MIGRATION_ROWCOUNT_REPORT WHERE  JOB_STEP_REPORT_ID IN (SELECT JOB_STEP_REPORT_ID FROM AM_JOB_STEP_REPORTS WHERE JOB_STEP_ID IN (SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID =? \tAND PROGRAM_ID IN ( 2806,2825) )) order by META_TABLE_ID ";
					headerQuery = "SELECT AD.DEFN_NAME DEFNNAME,AJ.JOB_ID JOBID, (SELECT REP_NAME FROM AM_DATA_REPOSITORY ADR WHERE REP_ID= (SELECT AJSP1.PROGRAM_PARAM_VALUE FROM AM_JOB_STEP_PARAMS AJSP1, AM_JOB_STEPS AJS1 WHERE AJS1.JOB_ID=AJ.JOB_ID AND AJS1.JOB_STEP_ID=AJSP1.JOB_STEP_ID AND AJSP1.PROGRAM_PARAM_ID IN (3245,3279) ) ) SOURCE_CONNECTION_NAME, (SELECT ATTR_VALUE FROM AM_DATA_REP_ATTR_VALUES WHERE REP_ID= (SELECT AJSP1.PROGRAM_PARAM_VALUE FROM AM_JOB_STEP_PARAMS AJSP1, AM_JOB_STEPS AJS1 WHERE AJS1.JOB_ID=AJ.JOB_ID AND AJS1.JOB_STEP_ID=AJSP1.JOB_STEP_ID AND AJSP1.PROGRAM_PARAM_ID IN (3245,3279)) AND ATTR_ID=1105) SOURCE_ARCHIVE_FOLDER, (SELECT REP_NAME FROM AM_DATA_REPOSITORY ADR WHERE REP_ID= (SELECT AJSP1.PROGRAM_PARAM_VALUE FROM AM_JOB_STEP_PARAMS AJSP1, AM_JOB_STEPS AJS1 WHERE AJS1.JOB_ID=AJ.JOB_ID AND AJS1.JOB_STEP_ID=AJSP1.JOB_STEP_ID AND AJSP1.PROGRAM_PARAM_ID IN (3246,3280) )) TARGET_CONNECTION_NAME , (SELECT ATTR_VALUE FROM AM_DATA_REP_ATTR_VALUES WHERE REP_ID= (SELECT AJSP1.PROGRAM_PARAM_VALUE FROM AM_JOB_STEP_PARAMS AJSP1, AM_JOB_STEPS AJS1 WHERE AJS1.JOB_ID=AJ.JOB_ID AND AJS1.JOB_STEP_ID=AJSP1.JOB_STEP_ID AND AJSP1.PROGRAM_PARAM_ID IN (3246,3280)) AND ATTR_ID=1105) TARGET_ARCHIVE_FOLDER FROM AM_DEFN AD,AM_JOBS AJ,AM_JOB_STEPS AJS WHERE AJ.JOB_ID=? AND AJ.JOB_ID=AJS.JOB_ID AND AD.DEFN_ID=AJ.DEFN_ID";
				}

				String stmt2 = getAmJdbcTemplate()
						.getStatement("ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT",this.getHomePlatformId());

				// Every ? in the header query, including those in subqueries, becomes the job id:
				// JOB_ID =? with job 15 becomes JOB_ID =15.
				String Stmt1WithJobId = StringUtil.replaceAll(headerQuery, "?",
						(new Integer(jobId)).toString());
				Stmt2WithJobStepId = StringUtil.replaceAll(stmt2, "?",
						(new Integer(jobStepId)).toString());
				String Stmt3WithJobId = StringUtil.replaceAll(rowCountReportSql.toString(), "?",
						(new Integer(jobId)).toString());

				params.put("ReportQuery", Stmt1WithJobId);
				params.put("SubreportQuery1", Stmt2WithJobStepId);
				params.put("SubreportQuery2", Stmt3WithJobId);

				// The template follows the same program type tests as the queries; any type not
				// named uses the generic validation template.
				if ("FILE_ARCHIVE_RESTORE".equalsIgnoreCase(programType)) {
					if ("FILE_ARCHIVE_DELETE".equalsIgnoreCase(jobStepProgramName))
						fileName = (String) this.getReportParamMap().get("reportPath") + this.restoredeleterowcountValidationReportFileName;
					else
						fileName = (String) this.getReportParamMap().get("reportPath") + this.restorerowcountValidationReportFileName;
				} else if ("File Archive 5.3.x to Optimized File Archive Data Migration".equals(programType)) {
					fileName = (String) this.getReportParamMap().get("reportPath") + this.migrationRowCountValidationReportFileName;
				} else {
					fileName = (String) this.getReportParamMap().get("reportPath") + this.rowcountValidationReportFileName;
				}
			}
			else if ("Retention Expiry Summary Report"
					.equalsIgnoreCase(reportName)) {

				// Stored report: fetched by step id and report name and copied to the stream
				// unchanged; no template is filled.
				byte[] pdf = getPDFFromHomeDB(jobStepId,
						"Retention Expiry Summary Report");
				// Blobs of three bytes or fewer, including the empty array returned when no row
				// exists, write nothing and raise no error for this report.
				if ((pdf != null) && pdf.length > 3) {
					os.write(pdf, 0, pdf.length);
					os.flush();
					// The stream is closed here, so nothing else may write to it once this branch
					// has run.
					os.close();
				}

				
			}
			else if ("EXPORT ALL RECORDS OF FAS"
					.equalsIgnoreCase(reportName)) {

				// The export reader first expires stored entries older than two days, and a
				// missing or short blob is reported as expired data.
				byte[] zip = getExportAllZipFromHomeDB(jobStepId,
						"EXPORT ALL RECORDS OF FAS");

				if ((zip != null) && zip.length > 3) {

					os.write(zip, 0, zip.length);
					os.flush();
					os.close();
				} else {
					throw new Exception("The exported data has expired.");
				}
			}
			else if ("BROWSE DATA EXPORT"
					.equalsIgnoreCase(reportName)) {

				byte[] zip = getBrowseExportZipFromHomeDB(jobStepId,
						"BROWSE DATA EXPORT");

				if ((zip != null) && zip.length > 3) {

					os.write(zip, 0, zip.length);
					os.flush();
					os.close();
				} else {
					throw new Exception("The exported data has expired.");
				}
			}
			
			else if ("METADATA EXPORT"	
					.equalsIgnoreCase(reportName)) {

				byte[] zip = getMetadataExportZipFromHomeDB(jobStepId, "METADATA EXPORT");

				if ((zip != null) && zip.length > 3) {

					os.write(zip, 0, zip.length);
					os.flush();
					os.close();
				} else {
					throw new Exception("The exported data has expired.");
				}

			}
			
			
			
			else if ("Keyword Search Results".equalsIgnoreCase(reportName)) {

				byte[] pdf = getPDFFromHomeDB(jobStepId,
						"Keyword Search Results");
				if ((pdf != null) && pdf.length > 3) {
					os.write(pdf, 0, pdf.length);
					os.flush();
					os.close();
				}

						}
			
			
			else if ("Retention Expiry Detail Report"
					.equalsIgnoreCase(reportName)) {

				byte[] pdf = getPDFFromHomeDB(jobStepId,
						"Retention Expiry Detail Report");
				if ((pdf != null) && pdf.length > 3) {
					os.write(pdf, 0, pdf.length);
					os.flush();
					os.close();
				}

			}
			else if ("Retention Modification Report"
					.equalsIgnoreCase(reportName)) {


				// the logged in user needs access to the entity and the retention administrator role.
				String entityId = this.getParamValue(jobStepId, "ENTITY_ID");
				boolean isUserHasAccessToEntity = false;
				boolean isUserHasRetentionRole = false;
				
				UserDAO userDAO = (UserDAO)AMBeanFactory.get("UserDAO");
				
				// Entity access is checked with the user id as text and the ENTITY_ID value of the
				// requested step, which is empty text when the step has no such parameter.
				isUserHasAccessToEntity = userDAO.isUserHasAccesToEntity(userId+"", entityId);
				
				List<UserRoleBean> roles = userDAO.getUserRoles(userId);
				// The role flag is set if any of the user's roles has exactly this description;
				// the loop does not stop early.
				for (UserRoleBean usrRole:roles){
					if(usrRole.getRoleDescription().equals(RETENTION_ADMINISTRATOR_ROLE))
						isUserHasRetentionRole = true;
				}
				
				if(isUserHasAccessToEntity && isUserHasRetentionRole){
					
					byte[] pdf = getPDFFromHomeDB(jobStepId,
							"Retention Modification Report");
					if ((pdf != null) && pdf.length > 3) {
						os.write(pdf, 0, pdf.length);
						os.flush();
						os.close();
					}
				}else{
					// Lacking either the entity access or the role throws before any bytes are
					// read.
					throw new Exception("To view this report, you need the retention administrator role and permission to view the entities.");
				}
			}
			else if ("Migrated Tables Row Count Report"
					.equalsIgnoreCase(reportName)) {

				// This and Index Columns use the same stored-blob reader as the PDF reports; the
				// bytes are copied unchanged.
				byte[] csv = getPDFFromHomeDB(jobStepId,"Migrated Tables Row Count Report");
				if ((csv != null) && csv.length > 3) {
					os.write(csv, 0, csv.length);
					os.flush();
					os.close();
				}

			}else if ("Index Columns"
					.equalsIgnoreCase(reportName)) {

				byte[] csv = getPDFFromHomeDB(jobStepId,"Index Columns");
				if ((csv != null) && csv.length > 3) {
					os.write(csv, 0, csv.length);
					os.flush();
					os.close();
				}

			}

			else {
				// Any report name not matched above is rejected here, before any template is
				// filled.
				throw new Exception("Report exception encountered in "+ reportName + ".");
			}
		}
			
			// These names were fully handled above by streaming stored bytes; every other name
			// reaching here fills the template at fileName with params and a connection from the
			// template's data source. A new stored-blob branch must be added to this list, or the
			// Jasper call would run with fileName still empty.
			if("Retention Expiry Summary Report".equalsIgnoreCase(reportName) 
					|| "EXPORT ALL RECORDS OF FAS".equalsIgnoreCase(reportName)
					|| "BROWSE DATA EXPORT".equalsIgnoreCase(reportName)
					|| "METADATA EXPORT".equalsIgnoreCase(reportName)
					|| "Retention Expiry Detail Report".equalsIgnoreCase(reportName)
					|| "Keyword Search Results".equalsIgnoreCase(reportName)
					|| "Retention Modification Report".equalsIgnoreCase(reportName)
					|| "Migrated Tables Row Count Report".equalsIgnoreCase(reportName)
					|| "Index Columns".equalsIgnoreCase(reportName)){
				
				//do not generate the jasper report
				
			}else{
				//generate the jasper report
				
				this.getReportsManager().generateReport(fileName, params,this.getAmJdbcTemplate().getDataSource().getConnection(), os);
				
			}
		
	}
	
	/**
	 * Gets the Id of the driving Table
	 * @param entityId
	 * @return tableId
	 */
	private int getDrivingTableId(int entityId){
		// Uses the entity's driving table id when set, otherwise the first meta table id listed
		// for the entity, e.g. ids [12, 15] give 12; an empty list makes get(0) throw.
		ArchiveMetadataDAO archiveMetadataDAO  = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		EntityBean entity =archiveMetadataDAO.getEntityDetails(entityId);
		int drivingTableId=0;
		if( entity.getDrivingTableId() != null )
			drivingTableId = Integer.parseInt(entity.getDrivingTableId());
		else
			drivingTableId = archiveMetadataDAO.getEntityMetaTableIds(entityId).get(0);
		
		return drivingTableId;
	}
	
	/**
	 * Returns the where clause of a transaction restore
	 * @param jobStepParamMap
	 * @return
	 */
	private String getRestoreParam(Map<String,String> jobStepParamMap){
		// Returns the WHERE_CLAUSE parameter only for a TRANSACTION restore and null for any other
		// type; callers put the text under RESTORE_PARAM.
		String restoreParams = null;
		if("TRANSACTION".equalsIgnoreCase(jobStepParamMap.get("RESTORE_TYPE")))
			restoreParams = jobStepParamMap.get("WHERE_CLAUSE");
		
		return restoreParams;
	}
	
	/**
	 * @param key message key
	 * @return the message for the key
	 */
	public static String getPromptMsgForReport(String key) {
		try {

			// The message source is fetched again on each call; if that throws, the stack trace is
			// printed and the previously stored source, possibly null, is used.
			menuSource = (ReloadableResourceBundleMessageSource) AMBeanFactory
					.get("messageSource");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message takes no arguments and uses the JVM default locale.
		return menuSource.getMessage(key, new Object[] {}, Locale.getDefault());
	}
	
	/**
	 * Gets the operating unit prompt for the header query of the report
	 */
	public String getOrgID(int jobId) {
		// Returns the operating-unit prompt for the summary header, null when the job has no
		// entity value, or the text Operating Unit when any lookup throws.
		String Stmt5WithJobStepId = null;
		String Stmt6WithJobStepId = null;
		String p_operating_unit = null;
		String columnName = "SQL_STATEMENT";
		int columnIndex = 0;
		// the label placeholder is replaced textually
		String CR_REPORT_QUERY_ORG_ID_STMT = "select SQL_STATEMENT from AM_META_SQL_STATEMENTS where SQL_LABEL='?'";

		// The single try covers every step below, so a failure anywhere, such as no definition id
		// row making Integer.parseInt(null) throw, ends in the fallback label.
		try {
			String entityStmt = getAmJdbcTemplate().getStatement("ARCHIVE#GET_ENTITY_ID_FOR_JOB_ID#SELECT",this.getHomePlatformId());
			// The entity value is read from the PROGRAM_PARAM_VALUE column of the entity
			// statement, with the job id written into its text.
			columnName = "PROGRAM_PARAM_VALUE";
			Stmt5WithJobStepId = StringUtil.replaceAll(entityStmt, "?",
					(new Integer(jobId)).toString());
			List<String> entityList = getOrgIdList(Stmt5WithJobStepId, columnName, columnIndex);
			
			String defIDQuery = getAmJdbcTemplate().getStatement("ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT",this.getHomePlatformId());	
			String Stmt11WithJobStepId = StringUtil.replaceAll(defIDQuery, "?",
					(new Integer(jobId)).toString());
			columnName = "DEFN_ID";
			 List<String> defList = getOrgIdList(Stmt11WithJobStepId, columnName, columnIndex);
			 String defID = null;
			if (defList.size() > 0 && defList.get(0) != null) {
				defID = defList.get(0);
			}
			
			// The definition's source repository gives the product family version id that narrows
			// the stored-statement lookup.
			ArchiveDefnDAOImpl archDefImpl = (ArchiveDefnDAOImpl)AMBeanFactory.get("archiveDefnDAO");
		    DefinitionBean definitionDetails = archDefImpl.getDefinitionDetails(Integer.parseInt(defID));
			int sourceRepositoryId = definitionDetails.getSourceRepositoryId();
			
			DataRepositoryDAOImpl dataRepoImpl = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO");
			DataRepositoryDefBean repositoryDetails = dataRepoImpl.getRepositoryDetails(sourceRepositoryId);
			int pfvId = repositoryDetails.getPfvId();
			
			// Appended after the label condition, e.g. version id 3 gives ... WHERE SQL_LABEL='?'
			// AND PRODUCT_FAMILY_VERSION_ID=3.
			CR_REPORT_QUERY_ORG_ID_STMT = CR_REPORT_QUERY_ORG_ID_STMT + "  AND PRODUCT_FAMILY_VERSION_ID="+pfvId;
			
			if (entityList.size() > 0 && entityList.get(0) != null) {
				String queryOrgPrompt =entityList.get(0);
					// The label looked up is the entity value plus _ORG_ID_PROMPT: value 101
					// becomes SQL_LABEL='101_ORG_ID_PROMPT', since the question mark inside the
					// quotes is replaced as text.
					String concatID =queryOrgPrompt + "_ORG_ID_PROMPT";
					Stmt6WithJobStepId = StringUtil.replaceAll(
							CR_REPORT_QUERY_ORG_ID_STMT, "?", concatID);
					if ((queryOrgPrompt != null) && queryOrgPrompt != "") {
						columnName = "SQL_STATEMENT";
						// This first query returns the stored SQL text for that label, read by
						// column name.
						List<String> sqlStmt = getOrgIdList(Stmt6WithJobStepId, columnName, columnIndex);
						if (sqlStmt.size() > 0 && sqlStmt.get(0) != null) {
							// The stored statement is then run and its first column read by
							// position, since its column name is not known; the first row is the
							// prompt, and an empty result throws into the fallback.
							columnIndex = 1;
							List<String> sqlStmt2 = getOrgIdList(sqlStmt.get(0), columnName, columnIndex);
							p_operating_unit = sqlStmt2.get(0);
						} else {
							// Without an entity-specific statement the generic PFV_ORG_ID_PROMPT
							// label is tried for the same product family version.
							String entIDDefault = "PFV_ORG_ID_PROMPT";
							Stmt6WithJobStepId = StringUtil.replaceAll(
									CR_REPORT_QUERY_ORG_ID_STMT, "?", entIDDefault);
							List<String> sqlStmtdefault = getOrgIdList(Stmt6WithJobStepId, columnName, columnIndex);
							if (sqlStmtdefault.size() > 0
									&& sqlStmtdefault.get(0) != null) {
								columnIndex = 1;
								List<String> sqlStmt3 = getOrgIdList(sqlStmtdefault
										.get(0), columnName, columnIndex);
								if (sqlStmt3.size() > 0 && sqlStmt3.get(0) != null) {
									p_operating_unit = sqlStmt3.get(0);
								} else {
									// When the generic statement returns nothing, or does not
									// exist, the p_operating_unit message from the message source
									// is used.
									p_operating_unit = getPromptMsgForReport("p_operating_unit");
								}
							} else {
								p_operating_unit = getPromptMsgForReport("p_operating_unit");
							}
						}

					}
				
			}
		} catch (Exception exp) {
			exp.printStackTrace();

			System.err.println("Exception: " + exp.getMessage());
			// Fixed fallback text so the summary report can still be generated.
			p_operating_unit="Operating Unit";
		}

		return p_operating_unit;
	}

	/**
	 * Runs the query with the instance defaults, reading SQL_STATEMENT by name unless columnIndex
	 * has been changed.
	 */
	public List<String> getOrgIdList(final String query) {
		return getOrgIdList(query, columnName, columnIndex);
	}

	private List<String> getOrgIdList(final String query, final String column, final int index) {
		return getAmJdbcTemplate().query(query, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Index 0 means read by column name; any other index reads by 1-based position,
				// e.g. 1 gives the first column. One string per row, in query order.
				return index == 0 ? rs.getString(column) : rs.getString(index);
			}
		});
	}

	/**
	 * @param jobStepId
	 * @param reportName
	 * @return byte[]
	 */
	public byte[] getPDFFromHomeDB(final Integer jobStepId,final String reportName) throws Exception {

		// Starts as an empty array so a step with no stored row returns length 0 instead of null.
		byte[] pdf = new byte[0];
		final LobHandler lobHandler = new DefaultLobHandler();

		try {

			// ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT is bound with the step id and report name
			// and read as a single row whose first column holds the blob.
			pdf = (byte[]) getAmJdbcTemplate().queryForObject(
					"ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT",
					this.getHomePlatformId(), new Object[] { jobStepId, reportName},
					new RowMapper() {

						public Object mapRow(ResultSet rs, int i)
								throws SQLException {
							byte[] pdfarray = new byte[0];
							try {
								// DefaultLobHandler reads column 1 as a byte array.
								pdfarray = lobHandler.getBlobAsBytes(rs, 1);
								return pdfarray;
							} catch (SQLException e) {
								throw e;
							}

						}
					});
		} catch (EmptyResultDataAccessException e) {
			// No stored report for the job step.
		} catch (Exception e) {
			e.printStackTrace();
			// Other failures are printed and rethrown to the caller of generateWebReport.
			throw e;
		}
		return pdf;
	}

	
	
public byte[] getExportAllZipFromHomeDB(final Integer jobStepId,final String reportName) throws Exception {
		
		byte[] zip = new byte[0];

		// Same lookup as getPDFFromHomeDB, preceded by deleteMoreThanTwoDayOld; a failure there
		// propagates before any read.
		this.deleteMoreThanTwoDayOld();
		
		final LobHandler lobHandler = new DefaultLobHandler();

		try {

			zip = (byte[]) getAmJdbcTemplate().queryForObject(
					"ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT",
					this.getHomePlatformId(), new Object[] { jobStepId, reportName},
					new RowMapper() {

						public Object mapRow(ResultSet rs, int i)
								throws SQLException {
							byte[] ziparray = new byte[0];
							try {
								ziparray = lobHandler.getBlobAsBytes(rs, 1);
								return ziparray;
							} catch (SQLException e) {
								throw e;
							}

						}
					});
		} catch (EmptyResultDataAccessException e) {
			// No stored export for the job step.
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return zip;
	}
	
	public byte[] getBrowseExportZipFromHomeDB(final Integer jobStepId,final String reportName) throws Exception {
		
		byte[] zip = new byte[0];

		// Identical to getExportAllZipFromHomeDB apart from its name; the report name argument
		// alone selects which stored row is read.
		this.deleteMoreThanTwoDayOld();
		
		final LobHandler lobHandler = new DefaultLobHandler();

		try {

			zip = (byte[]) getAmJdbcTemplate().queryForObject(
					"ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT",
					this.getHomePlatformId(), new Object[] { jobStepId, reportName},
					new RowMapper() {

						public Object mapRow(ResultSet rs, int i)
								throws SQLException {
							byte[] ziparray = new byte[0];
							try {
								ziparray = lobHandler.getBlobAsBytes(rs, 1);
								return ziparray;
							} catch (SQLException e) {
								throw e;
							}

						}
					});
		} catch (EmptyResultDataAccessException e) {
			// No stored export for the job step.
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return zip;
	}
	
	
	
	public byte[] getMetadataExportZipFromHomeDB(final Integer jobStepId,final String reportName) throws Exception {
		
		byte[] zip = new byte[0];

		// Also identical to getExportAllZipFromHomeDB; only the report name passed by the caller
		// differs.
		this.deleteMoreThanTwoDayOld();
		
		final LobHandler lobHandler = new DefaultLobHandler();

		try {

			zip = (byte[]) getAmJdbcTemplate().queryForObject(
					"ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT",
					this.getHomePlatformId(), new Object[] { jobStepId, reportName},
					new RowMapper() {

						public Object mapRow(ResultSet rs, int i)
								throws SQLException {
							byte[] ziparray = new byte[0];
							try {
								ziparray = lobHandler.getBlobAsBytes(rs, 1);
								return ziparray;
							} catch (SQLException e) {
								throw e;
							}

						}
					});
		} catch (EmptyResultDataAccessException e) {
			// No stored export for the job step.
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return zip;
	}

	/**
	 * gets the value of the parameter based on the parameter Name
	 * @param jobStepId
	 * @param paramName
	 * @return
	 */
	private String getParamValue(int jobStepId, String paramName) {
		// Uses the jobDao bean without a platform id, unlike generateWebReport.
		JobDAO jobDAOObj = (JobDAO) AMBeanFactory.get("jobDao");
		String value ="";
		List<JobStepParamsBean> paramBeanList = jobDAOObj.getJobStepParams(jobStepId);
		for (JobStepParamsBean paramBeam: paramBeanList) {
			// Parameter names are trimmed and compared ignoring case; if several match, the last
			// one's stored value wins, and with none the result is empty text.
			if(paramBeam.getName().trim().equalsIgnoreCase(paramName)){
				value = paramBeam.getValue();
			}
		}
		return value;
	}

	
	
	/**
	 * Checks if the given timestamp is more than 2 days old 
	 * @param lastModified
	 * @param currentTimeStamp
	 * @return
	 */
	public boolean isMoreThanTwoDayOld(Timestamp lastModified,Timestamp currentTimeStamp){
		
		// Whole days via integer division: 47 hours gives 1 day and false, 48 hours gives 2 and
		// true; a lastModified in the future gives a negative count and false.
		long diff_milli =  currentTimeStamp.getTime() - lastModified.getTime();
		long days = diff_milli/(24*60*60*1000);
		if(days >= 2)
			return true;
		else
			return false;
		
	}
	
	
	/**
	 * Expires the report data that is more than 2 days old.
	 */
	public void deleteMoreThanTwoDayOld() {

		List<Map<String, Timestamp>> reportList = null;

		// Each row becomes a one-entry map from the JOB_STEP_REPORT_ID text to its REPORT_DATE.
		reportList = getAmJdbcTemplate().query(
				"REPORT_DATA#LIST",
				getHomePlatformId(), new RowMapper() {

					public Object mapRow(ResultSet rs, int arg1)
							throws SQLException {
						Map<String, Timestamp> map = new HashMap<String, Timestamp>();
						map.put(rs.getString("JOB_STEP_REPORT_ID"), rs.getTimestamp("REPORT_DATE"));

						return map;
					}
				
				});
		
		List<Integer> deletedList = new ArrayList<Integer>();

		// Expired ids are collected first by comparing each date with DateUtil.getCurrentDate();
		// the key is parsed back to an int, so a non-numeric id would throw NumberFormatException.
		for (Map m : reportList) {
			Timestamp lastModified =null;
			Set<String> s = m.keySet();
			for(String key:s)
			{
				lastModified = (Timestamp)m.get(key);
				if (isMoreThanTwoDayOld(lastModified,DateUtil.getCurrentDate())) {
					deletedList.add(new Integer(Integer.parseInt(key)));
				}
			}
		}

		// One UPDATE#REPORT#DATA statement per expired id, each bound with that id.
		for (int integer : deletedList) {
			int integer1 = integer;
			
			getAmJdbcTemplate()
			.update("UPDATE#REPORT#DATA",
					this.getHomePlatformId(), new Object[] { integer1 });
			
		}
	}
	
	/**
	 * Checks whether the report name is one of the report names stored for the job step
	 * @param reportName
	 * @param jobStepId
	 * @return
	 */
	public boolean isReportFromDatabaseEqualsToReportNameFromUI(final String reportName,
	int jobStepId) {
		boolean isReportNameEqual = false;
		List<String> lstReportName = null;

		// Reads every REPORT_NAME stored for the step through ARCHIVE#REPORT_NAME#SELECT.
		lstReportName = getAmJdbcTemplate().query(
				"ARCHIVE#REPORT_NAME#SELECT", this.getHomePlatformId(),
				new Object[] { jobStepId }, new RowMapper() {

					public Object mapRow(ResultSet rs, int arg1)
							throws SQLException {

						return rs.getString("REPORT_NAME");
					}
					
				});

		for (String reportNameFromDb : lstReportName) {
			logger.debug("reportName from db "+ reportNameFromDb);			
			// Exact, case-sensitive comparison; the loop stops at the first match, and an empty
			// list gives false.
			if(reportName.equals(reportNameFromDb)){
				isReportNameEqual = true;
				break;
			}
		}
		
		return isReportNameEqual;

	}

}
