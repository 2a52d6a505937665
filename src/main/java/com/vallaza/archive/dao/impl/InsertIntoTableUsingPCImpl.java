/*
 * Runs one archive job step that moves entity tables into a destination by way of Informatica
 * PowerCenter. On a first run, execute writes control and scope XML into a "mapgen" folder under
 * the staging directory, has MapGenUtil generate and upload mappings and workflows, and may stop
 * with a PauseServiceException. On a rerun, it reuses the workflow names already recorded as job
 * step threads. Either way it runs the workflows through ETLTaskHandler, can store per-table row
 * counts as a report, and then removes empty BCP files and the mapgen folder. Connection and
 * tuning values come from system properties, gathered into inputAttr by checkWhetherAllPropSet;
 * two static blocks set the row separator and the pause flag once per class load.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.PCIntegrationConstant;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.util.ETLTaskHandler;
import com.vallaza.archive.util.MapGenUtil;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.services.exception.PauseServiceException;
import com.informatica.powercenter.sdk.lm.IJLMConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

public class InsertIntoTableUsingPCImpl extends InsertIntoDestinationTableDAOImpl
		implements PCIntegrationConstant {

	/**
	 * Set by execute from its arguments. jobId also picks which BCP files count as this job's in
	 * the cleanup step.
	 */
	int jobId;
	int jobStepId;
	/**
	 * Filled from system properties on each execute. The same map is handed to MapGenUtil, so
	 * later puts are visible through it.
	 */
	Map<String, String> inputAttr = new HashMap<String, String>();

	private static final Log log = LogFactory
			.getLog(InsertIntoTableUsingPCImpl.class);
	AMJdbcTemplate amJdbcTemplate;

	/**
	 * Static initialisers run in the order they appear, so this block runs before the pause-flag
	 * block at the end of the class.
	 */
	static String rowSeparator;
	public static boolean invalidRowSeparator = false;
	public static String invalidSeparatorMessage = "";
	static {
		String rowSeparatorTemp = System
				.getProperty("informia.bcp.rowSeparator");
		// Removes only the first two-character sequence backslash-n. For example, a property value
		// AB\nCD becomes ABCD.
		if (rowSeparatorTemp != null
				&& rowSeparatorTemp.indexOf("\\n") != -1) {
			rowSeparatorTemp = rowSeparatorTemp.substring(0, rowSeparatorTemp
					.indexOf("\\n"))
					+ rowSeparatorTemp
							.substring(rowSeparatorTemp.indexOf("\\n") + 2);
		}

		// A rejected separator is reported only through the printed stack trace, the
		// invalidRowSeparator flag and invalidSeparatorMessage. Class loading goes on, and
		// rowSeparator still takes the rejected value.
		try {
			if (rowSeparatorTemp != null
					&& !"".equalsIgnoreCase(rowSeparatorTemp)) {

				for (String invalidStr : INVALID_SEPARATORS) {
					if (rowSeparatorTemp.contains(invalidStr)) {
						invalidRowSeparator = true;
					}
				}
				if (invalidRowSeparator) {
					invalidSeparatorMessage = "Invalid RowSeparator "
							+ rowSeparatorTemp
							+ " :RowSeparator having invalid character or having space";
					throw new Exception(invalidSeparatorMessage);
				}

				// Rejects any separator made of one repeated character, such as "##" or a single
				// "#". The default "%#%#" passes this test because it mixes two characters.
				char ch = rowSeparatorTemp.charAt(0);
				if (StringUtils.containsOnly(rowSeparatorTemp, new char[] { ch })) {
					invalidSeparatorMessage = "Invalid RowSeparator - " + rowSeparatorTemp
							+ " :RowSeparator should have different characters";
					throw new Exception(invalidSeparatorMessage);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The default applies only when the property is missing or is empty after the backslash-n
		// removal.
		if (rowSeparatorTemp == null || "".equalsIgnoreCase(rowSeparatorTemp)) {
			rowSeparatorTemp = "%#%#";
		}
		rowSeparator = rowSeparatorTemp;
	}
	/**
	 * Statement keys passed to amJdbcTemplate together with the home platform id in the row count
	 * report step of execute.
	 */
	final static String PRESTEP_ROWCOUNT_INSERT = "ARCHIVE#PRESTEP_ROWCOUNT_REPORT#INSERT";
	final static String AM_REPORT_INSERT = "AM#REPORT#INSERT";
	final static String GET_AM_REPORT_ID = "AM#REPORT_ID#SELECT";
	/**
	 * Column types that checkEntityHasSpecialNumericTypes compares against, ignoring case.
	 */
	String specialTypes[] = { "DOUBLE", "FLOAT", "NUM64", "NUM64U", "PACKED",
			"SPACKED", "ZONED", "UZONED", "NUMCHAR" };

	@Override
	public void createMetadataXml(int jobId, DefinitionBean definitionBean,
			int entityId) throws Exception {
		// Delegates unchanged to the superclass.
		super.createMetadataXml(jobId, definitionBean, entityId);
	}

	/**
	 * Deletes a file, or a directory tree depth-first, ignoring every delete result. Each call,
	 * recursive ones included, first runs System.gc and sleeps two seconds, so a tree with three
	 * subdirectories waits at least eight seconds.
	 */
	public static void deleteFileAndDir(File in) {

		System.gc();
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		if (in.isDirectory() && in.exists()) {
			File[] tableTempFiles = in.listFiles();
			for (File tempFile : tableTempFiles) {
				if (tempFile.isFile()) {
					tempFile.delete();
				} else {
					deleteFileAndDir(tempFile);
				}
			}
		}
		// A directory is removed here only if all its children were deleted first, since
		// File.delete does not remove a non-empty directory.
		in.delete();

	}

	/**
	 * Looks only at the top level of the directory and returns how many files matched, whether or
	 * not their deletes succeeded.
	 */
	public static int deleteZeropSizeBcps(int jobId, File in) {
		int count = 0;
		if (in.isDirectory() && in.exists()) {
			File[] tableTempFiles = in.listFiles();
			for (File tempFile : tableTempFiles) {
				// The prefix test uses the decimal jobId, so jobId 12 matches both "12_a.bcp" and
				// "123.bcp" when they are empty.
				if (tempFile.isFile() && tempFile.getName().startsWith(jobId+"") && tempFile.getName().endsWith(".bcp")
						&& (tempFile.length() == 0)) {
					count++;
					tempFile.delete();
				}
			}
		}
		return count;
	}

	/**
	 * Must be called with the staging directory attribute REP_DIRECTORY present in definitionBean.
	 * Either it finishes the whole load or it throws, and a PauseServiceException leaves thread
	 * records behind so a later call takes the rerun branch.
	 */
	public void execute(int jobId, int jobStepId, int entityId,
			DefinitionBean definitionBean, DataRepositoryDAO dataRepDAOObj,
			Map<String, List<ColumnBean>> tableColumnMap,
			List<EntityTableBean> entityTableList) throws PauseServiceException,
			Exception {
		this.jobId = jobId;
		this.jobStepId = jobStepId;
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory
				.get("jobStepThreadDAO", getHomePlatformId());
		ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());

		String stageDir = definitionBean.getDestinationRepositoryAttribute(
				"REP_DIRECTORY").getAttributeValue();
		String mapGenDir = stageDir + File.separatorChar
				+ "mapgen";

		// mkdir creates only the last path element, so the staging directory itself must already
		// exist.
		File mapGenTempDirF = new File(mapGenDir);
		if (!mapGenTempDirF.exists()) {
			mapGenTempDirF.mkdir();
		}
		// Must come before MapGenUtil is used, because it fills inputAttr and throws if a required
		// property is missing.
		checkWhetherAllPropSet();

		MapGenUtil mapgenUtil = new MapGenUtil(jobId, columnSeparator,
				rowSeparator, dataRepDAOObj);
		mapgenUtil.setInputAttr(inputAttr);
		Set<String> workflowNames = new HashSet<String>();

		List<JobStepThreadBean> incompleteThreadBeanList = amJobStepThreadDAO
				.getExistingIncompleteJobStepThreads(jobStepId);
		// Only a non-null, empty list of incomplete threads counts as a first run that generates
		// and uploads mappings.
		if (incompleteThreadBeanList != null && incompleteThreadBeanList.isEmpty()) {
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
					.message(jobStepId,
							"Generating Metadata xml's required for Mapping and Workflow generation");
			mapgenUtil.generateControlXml(mapGenDir, definitionBean,
					tableColumnMap, entityTableList);
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
					.message(jobStepId, "Generated Control xml");
			// A source database type starting with "PWX_" selects the PowerExchange variant of the
			// scope XML.
			if (inputAttr.get("informia.pc.sourceDatabaseType") != null
					&& inputAttr.get("informia.pc.sourceDatabaseType").trim().startsWith(
							"PWX_")) {

				mapgenUtil
						.generateScopeXmlForPowerExchangeSources(
								mapGenDir,
								definitionBean.getSourceRepositoryAttribute(
										"APPS_USERNAME").getAttributeValue(),
								tableColumnMap, entityTableList);
			} else {
				mapgenUtil.generateScopeXml(mapGenDir, definitionBean
						.getSourceRepositoryAttribute("APPS_USERNAME")
						.getAttributeValue(), tableColumnMap, entityTableList);
			}
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
					.message(jobStepId, "Generated Scope xml");

			try {
				// Generates the mappings and workflows from the mapgen XML, uploads them, and
				// returns the workflow names that the rest of the method runs.
				workflowNames = mapgenUtil.getWorkFlows(mapGenDir);
				((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
						.message(jobStepId,
								"Mapping(s) and Workflow(s) genarated and upload to Power Center");
				if (workflowNames.size() > 0) {
					((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
							.message(jobStepId, "Workflow Name(s) : ");
					for (String workflowName : workflowNames) {
						((AMEngineLogAdvice) AMBeanFactory
								.get("amEngineLogAdvice")).message(jobStepId,
								"    " + workflowName);
					}
				}
				boolean isEntityContainsSpNumericTypes = false;
				Map<String, List<String>> tableSpColumn = new HashMap<String, List<String>>();
				isEntityContainsSpNumericTypes = checkEntityHasSpecialNumericTypes(
						tableSpColumn, tableColumnMap);

				// Before pausing, every workflow is stored as a job step thread. After a resume,
				// the incomplete-thread lookup then finds them and skips regeneration.
				if (pauseAfterUpload || isEntityContainsSpNumericTypes) {
					
						for (String workflowName : workflowNames) {
							amJobStepThreadDAO.insertNewJobStepThreadDetails(
									jobStepId, workflowName, null);
						}
						
					String pauseMessage = "";
					// When both conditions hold, the special numeric type message is the one
					// logged and thrown.
					if (isEntityContainsSpNumericTypes) {
						pauseMessage = "Job is Paused due to Special Numeric Types in entity table , this may lead to data truncation. Verify mapping in Power Center Designer and change as required then resume the job";
						((AMEngineLogAdvice) AMBeanFactory
								.get("amEngineLogAdvice")).message(jobStepId,
								pauseMessage);
					} else if (pauseAfterUpload) {
						pauseMessage = "Job is Paused due to property(informia.pc.pauseAfterMappingsUpload) is enabled and set to 'Y'. Verify the mapping in Power Center Designer and Resume the Job";
						((AMEngineLogAdvice) AMBeanFactory
								.get("amEngineLogAdvice")).message(jobStepId,
								pauseMessage);
					}
					if (tableSpColumn.size() > 0) {
						log.info("Following Columns Has Special Numeric Types");
						for (String tableName : tableSpColumn.keySet()) {
							for (String columnName : tableSpColumn
									.get(tableName)) {
								log.info("Table Name:" + tableName
										+ "  ColumnName:" + columnName);
							}
						}
					} 
					// Sent through unchanged by the first catch. Any other exception is rewrapped
					// with only its message text.
					throw new PauseServiceException(pauseMessage);
				}
			} catch (PauseServiceException pse) {
				throw pse;
			} catch (Exception e) {
				throw new Exception(
						"Exception while generating mapping and upload to Power Center:"
								+ e.getMessage());
			}
		} else {
			// Mappings were uploaded by an earlier run; reuse their workflow names
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
					.message(jobStepId,
							"Mapping(s) and Workflow(s) are already uploaded to Power Center ");
			// The thread names recorded before a pause are the workflow names.
			for (JobStepThreadBean jobStepThreadBean : incompleteThreadBeanList) {
				workflowNames.add(jobStepThreadBean
						.getThreadName());
			}
		}
		// Keys expected by ETLTaskHandler, taken from properties that checkWhetherAllPropSet has
		// already required (DomainName, DomainHost, UserName, Password, PCRSName, PCISName and the
		// folder name).
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("IJLM_REPO_HOST_NAME", inputAttr.get("DomainHost"));
		paramMap.put("IJLM_REPO_SERVICE_NAME", inputAttr.get("PCRSName"));
		paramMap.put("IJLM_REPO_USER_NAME", inputAttr.get("UserName"));
		paramMap.put("IJLM_REPO_PASSWORD", inputAttr.get("Password"));
		paramMap.put("IJLMFolderNameForETLTask", inputAttr.get("informia.pc.foldername"));
		paramMap.put("DomainName", inputAttr.get("DomainName"));
		paramMap.put("PCISName", inputAttr.get("PCISName"));
		ETLTaskHandler handler = new ETLTaskHandler();
		handler.setAmJobStepThreadDAO(amJobStepThreadDAO);
		((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(
				jobStepId, "Connecting to Informatica Power Center");

		IJLMConnection connection = handler.connectToPC(paramMap);
		Map<String, Integer> finalRowCountMap;
		// Workflows run first, then their status and row counts are collected. The connection is
		// closed even if either step throws.
		try {
			handler.executeWorkflows(jobStepId, connection, workflowNames,
					paramMap);
			finalRowCountMap = handler
					.CheckWorkflowStatusAndGetStat(jobStepId, connection, workflowNames,
							paramMap);
			if (finalRowCountMap.size() == 0) {

			}
		} finally {
			handler.closeConnection(connection);
		}
		String rowCountReportFlag = archiveDefnDao.getRowCountReportFlag(
				definitionBean.getId(), entityId, jobStepId);
		// The flag is compared case-sensitively, so only an exact "Y" produces the report.
		if ("Y".equals(rowCountReportFlag)) {
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice"))
					.message(jobStepId, "Generating Row Count Report");
			int jobStepReportId = 0;
			// A missing report row leaves jobStepReportId at 0. A row is then inserted and its id
			// read back, so each job step keeps at most one such report through this path.
			try {
				jobStepReportId = amJdbcTemplate
						.queryForInt(GET_AM_REPORT_ID, getHomePlatformId(),
								new Object[] {
										new Integer(jobStepId),
										"View Row Count Report" });
			} catch (EmptyResultDataAccessException dre) {
			}
			if (jobStepReportId == 0) {
				amJdbcTemplate.update(AM_REPORT_INSERT, getHomePlatformId(),
						new Object[] {
								new Integer(jobStepId),
								"View Row Count Report",
								Calendar.getInstance().getTime() });
				jobStepReportId = amJdbcTemplate
						.queryForInt(GET_AM_REPORT_ID, getHomePlatformId(),
								new Object[] {
										new Integer(jobStepId),
										"View Row Count Report" });
			}
			for (EntityTableBean tableBean : entityTableList) {
				// Row counts are keyed by the table name followed by its id string. For example,
				// name ORDERS with id string 7 gives the key ORDERS7. Tables without a count are
				// skipped.
				if (finalRowCountMap.containsKey(tableBean.getName()
						+ tableBean.getIdString())) {
					amJdbcTemplate.update(PRESTEP_ROWCOUNT_INSERT,
							getHomePlatformId(), new Object[] {
									new Integer(jobStepReportId),
									tableBean.getMetaTableId(),
									new Long(finalRowCountMap.get(
											tableBean.getName()
													+ tableBean.getIdString())
											.intValue()) });
				}
			}
		}
		((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(
				jobStepId, "Deleting Empty BCP file(s)");
		// BCP files sit in the staging directory, which is the parent of mapgen, not in mapgen
		// itself.
		int deleteCount = deleteZeropSizeBcps(this.jobId,mapGenTempDirF
				.getParentFile());
		((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(
				jobStepId, "Deleted " + deleteCount + " Empty BCP file(s)");
		((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(
				jobStepId, "Cleaning Staging Directory");
		deleteFileAndDir(mapGenTempDirF);

	}

	/**
	 * Returns true if any column matches. It also fills the caller's tableSpColumn with table name
	 * to column names, adding only tables that have at least one match.
	 */
	boolean checkEntityHasSpecialNumericTypes(
			Map<String, List<String>> tableSpColumn,
			Map<String, List<ColumnBean>> tableColumnMap) {
		boolean hasSpecialNumericType = false;
		for (String tableName : tableColumnMap.keySet()) {
			List<String> spColumnList = new ArrayList<String>();
			for (ColumnBean cBean : tableColumnMap.get(tableName)) {
				for (String type : specialTypes) {
					// A column is flagged when its type matches a name in specialTypes and its
					// precision or scale is at least 15. For example, DOUBLE with precision 15 and
					// scale 0 is flagged, while FLOAT with precision 10 and scale 2 is not.
					if ((type.trim().equalsIgnoreCase(cBean.getColumnType()))
							&& ((cBean.getPrecision() >= 15 || cBean.getScale() >= 15))) {
						hasSpecialNumericType = true;
						spColumnList.add(cBean.getColumnName());
					}
				}
			}
			if (spColumnList.size() > 0)
				tableSpColumn.put(tableName, spColumnList);
		}

		return hasSpecialNumericType;
	}

	/**
	 * Overwrites every key on each call. An unset property is stored as null, which is what
	 * checkWhetherAllPropSet tests for.
	 */
	void getAllproperties() {

		inputAttr.put("DomainName", System.getProperty("DomainName"));
		inputAttr.put("DomainHost", System.getProperty("DomainHost"));
		inputAttr.put("DomainPort", System.getProperty("DomainPort"));
		inputAttr.put("informia.pc.repname", System
				.getProperty("informia.pc.repname"));
		inputAttr
				.put("informia.pc.codepage", System.getProperty("informia.pc.codepage"));
		inputAttr.put("UserName", System
				.getProperty("UserName"));
		inputAttr.put("Password", System
				.getProperty("Password"));
		inputAttr.put("UserNameSpace", System
				.getProperty("UserNameSpace"));
		inputAttr.put("informia.pc.repdbtype", System
				.getProperty("informia.pc.repdbtype"));

		inputAttr.put("PCISName", System
				.getProperty("PCISName"));
		inputAttr.put("PCRSName", System
				.getProperty("PCRSName"));
		inputAttr.put("informia.pc.foldername", System.getProperty("informia.pc.foldername"));
		inputAttr.put("version", System.getProperty("version"));

		// Stores INFA_HOME followed by server and bin with the platform separator, or null when
		// the environment variable is unset, which then fails the mandatory check.
		inputAttr
				.put("INFA_HOME",
						System.getenv("INFA_HOME") != null ? System
								.getenv("INFA_HOME")
								+ File.separatorChar
								+ "server"
								+ File.separatorChar + "bin"
								: null);

		inputAttr.put("informia.pc.pmrepcachedir", System
				.getProperty("informia.pc.pmrepcachedir"));
		inputAttr.put("informia.pc.cachedir", System.getProperty("informia.pc.cachedir"));
		inputAttr.put("informia.pc.treatsourcerowas", System
				.getProperty("informia.pc.treatsourcerowas"));
		inputAttr.put("informia.pc.tablesperworkflow", System
				.getProperty("informia.pc.tablesperworkflow"));
		inputAttr.put("informia.pc.recoverystrategy", System
				.getProperty("informia.pc.recoverystrategy"));
		inputAttr.put("informia.pc.committype", System.getProperty("informia.pc.committype"));
		inputAttr.put("informia.pc.truncatetargettables", System
				.getProperty("informia.pc.truncatetargettables"));
		inputAttr.put("informia.pc.userowid", System.getProperty("informia.pc.userowid"));
		inputAttr.put("informia.pc.updatestrategy", System
				.getProperty("informia.pc.updatestrategy"));
		inputAttr.put("informia.pc.disableconstraints", System
				.getProperty("informia.pc.disableconstraints"));
		inputAttr.put("informia.pc.datatimeformatstring", System
				.getProperty("informia.pc.datatimeformatstring"));

		inputAttr.put("informia.pc.commitinterval", System
				.getProperty("informia.pc.commitinterval"));
		inputAttr.put("informia.pc.inplacebatchupdate", System
				.getProperty("informia.pc.inplacebatchupdate"));
		inputAttr.put("informia.pc.rollbacktransactions", System
				.getProperty("informia.pc.rollbacktransactions"));
		inputAttr.put("informia.pc.enablehighprecision", System
				.getProperty("informia.pc.enablehighprecision"));
		inputAttr.put("informia.pc.dropandcreateindexes", System
				.getProperty("informia.pc.dropandcreateindexes"));
		inputAttr.put("informia.pc.sqljointype", System.getProperty("informia.pc.sqljointype"));
		inputAttr.put("informia.pc.stoponerrors", System.getProperty("informia.pc.stoponerrors"));
		inputAttr.put("informia.pc.enableHArecovery", System
				.getProperty("informia.pc.enableHArecovery"));
		inputAttr.put("informia.pc.suspendonerros", System
				.getProperty("informia.pc.suspendonerros"));

		inputAttr.put("informia.pc.targetloadtype", System
				.getProperty("informia.pc.targetloadtype"));
		inputAttr.put("informia.pc.localecode", System.getProperty("informia.pc.localecode"));

		inputAttr.put("informia.pc.maskingtype", System.getProperty("informia.pc.maskingtype"));

		inputAttr.put("informia.pc.sourceDatabaseType", System
				.getProperty("informia.pc.sourceDatabaseType"));

		inputAttr.put("informia.pc.pwx.accessMethod", System
				.getProperty("informia.pc.pwx.accessMethod"));

	}

	/**
	 * Loads the properties and then requires 14 of them. Keys such as the repository name, cache
	 * directories and load options are read but may stay null.
	 */
	void checkWhetherAllPropSet() throws Exception {

		try {
			getAllproperties();
			if ((inputAttr.get("DomainName") == null)
					|| (inputAttr.get("DomainHost") == null)
					|| (inputAttr.get("DomainPort") == null)
					|| (inputAttr.get("informia.pc.codepage") == null)
					|| (inputAttr.get("UserName") == null)
					|| (inputAttr.get("Password") == null)
					|| (inputAttr.get("UserNameSpace") == null)
					|| (inputAttr.get("informia.pc.repdbtype") == null)
					|| (inputAttr.get("PCISName") == null)
					|| (inputAttr.get("PCRSName") == null)
					|| (inputAttr.get("informia.pc.foldername") == null)
					|| (inputAttr.get("version") == null)
					|| (inputAttr.get("INFA_HOME") == null)
					|| (inputAttr.get("informia.pc.sourceDatabaseType") == null)) {
				// The message does not say which property is missing.
				throw new Exception(
						"Check Whether All Mandatory Properties are "
								+ "Enabled "
								+ " or not");
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * @return the jobId
	 */
	public int getJobId() {
		return jobId;
	}

	/**
	 * @param jobId
	 *            the jobId to set
	 */
	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the jobStepId
	 */
	public int getJobStepId() {
		return jobStepId;
	}

	/**
	 * @param jobStepId
	 *            the jobStepId to set
	 */
	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	/**
	 * execute reads this class's own field, so the template must be set through this setter before
	 * execute runs.
	 */
	@Override
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	/**
	 * @param amJdbcTemplate
	 *            the amJdbcTemplate to set
	 */
	@Override
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	/**
	 * Set once per class load by the static block below it. When true, every first run pauses
	 * after upload, whatever the column types.
	 */
	public static boolean pauseAfterUpload = false;

	static {
		// Accepts "Y" in either case, with surrounding whitespace ignored.
		if (System.getProperty("informia.pc.pauseAfterMappingsUpload") != null
				&& System.getProperty("informia.pc.pauseAfterMappingsUpload").trim()
						.equalsIgnoreCase("Y")) {
			pauseAfterUpload = true;
		}
	}

}
