package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Legacy adapter variant. It fills the interim table by a JDBC copy that reads and writes through
 * the same staging template.
 */
public class InsertIntoInterimTableForLegacyAdapterDAOImpl extends
		InsertIntoInterimTableDAOImpl
{

	/**
	 * This field stores the JdbcTemplate for the common/home schema.
	 */
	public JdbcTemplate homeJdbcTemplate;

	/**
	 * Constructor.
	 */
	public InsertIntoInterimTableForLegacyAdapterDAOImpl()
	{
		super();
	}

	/**
	 * This method fills the interim table in the staging schema.
	 * 
	 * @param jobId
	 *            The ID of the running job.
	 * @param jobStepId
	 *            The ID of the running job step.
	 * @param definitionBean
	 *            A handle on a DefinitionBean object.
	 * @param entityStepBean
	 *            A handle on the EntityStepBean object for the step that is
	 *            currently being executed.
	 * @param entityParams
	 *            The entity parameters bound into the select statement.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams)
			throws Exception
	{
		// Step 1) Get the Interim table name.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", this.getHomePlatformId());
		int interimId = entityStepBean.getInterimId();
		
		ArchiveDefnDAO archiveDefnDAO=(ArchiveDefnDAO)AMBeanFactory
				.get("archiveDefnDAO", getHomePlatformId());
		
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());		
		
		InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO
				.getInterimTableClause(interimId);
		// The interim table name is used as stored in the clause, without a job id suffix.
		String interimTableName = interimTableClauseBean.getInterimTableName();

		// Step 1.a) Log a status update.
		this.logTableWorking(jobStepId, interimTableName);

		// Step 2) Open the connection to the source staging schema.
		JdbcTemplate sourceJdbcTemplate = null;
		boolean hasOnlyDefaultSteps = false;

		if (hasOnlyDefaultSteps)
		{
			sourceJdbcTemplate = this.getJdbcTemplateForStaging(definitionBean
					.getSourceRepositoryId(), jobId);
		}
		else
		{
			sourceJdbcTemplate = this.getPersistedJdbcTemplateForStaging(
					jobId, definitionBean.getSourceRepositoryId());
		}

		try
		{
		// Step 3) Copy the data into the table in the source staging schema.
		CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory
				.get("copyTableDataDAO", definitionBean
						.getSourcePlatformId());

		// Get the different RepositoryAttributes.
		String commitIntervalValue = definitionBean
				.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT")
				.getAttributeValue();
		// These source repository attributes are dereferenced directly, so each must be defined.
		String fetchSizeValue = definitionBean.getSourceRepositoryAttribute(
				"FETCH_SIZE").getAttributeValue();
		String strInsertDop = definitionBean.getSourceRepositoryAttribute(
				"PARALLEL_DEGREE_INSERT").getAttributeValue();
		String stagingSchemaName = definitionBean
				.getSourceRepositoryAttribute("STAGING_USERNAME")
				.getAttributeValue();

		
		Object[] selectStmtAndColumns = null;		
		// Restore processes build their select from getRestoreSelectStatement, and all other
		// processes from the archive select.
		if("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName))
		{
			selectStmtAndColumns=getRestoreSelectStatement(jobId, jobStepId, sourceJdbcTemplate, entityStepBean, definitionBean, processName);
		}
		else
		{
			selectStmtAndColumns = getArchiveSelectStatement(jobId,
				jobStepId, sourceJdbcTemplate, entityStepBean, entityParams, definitionBean);
		}
		
		
		// Index 0 holds the select SQL and index 1 holds the ArrayList of staging columns in
		// select order.
		String selectStmt = (String) selectStmtAndColumns[0];
		System.err.println(selectStmt);
		
		ArrayList<ColumnBean> columnListForTableInStagingSchema = (ArrayList<ColumnBean>) selectStmtAndColumns[1];
		// A select with no DOP parameter copies with an insert degree of "0".
		if (!containsDopParam(selectStmt))
		{
			strInsertDop = "0";
		}
		// Perform the copy.
		long count = copyTableDataDAO.copyTableDataUsingJDBC(interimTableName,
				stagingSchemaName, columnListForTableInStagingSchema,
				selectStmt, sourceJdbcTemplate, sourceJdbcTemplate,
				definitionBean.getSourcePlatformId(), definitionBean
						.getSourcePlatformId(), definitionBean
						.getSourceRepositoryId(), definitionBean
						.getSourceRepositoryId(), commitIntervalValue,
				fetchSizeValue, strInsertDop, null, true);
		this.logTableInserted(jobStepId, interimTableName, count);

		// Step 4) Analyze the Staging Table, if needed.
		String analyzeInterim = definitionBean.getSourceRepositoryAttribute(
				"ANALYZE_INTERIM").getAttributeValue();
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get(
				"dbUtilsDAO", definitionBean.getSourcePlatformId());
		// Analysis runs only for AFTER_INSERT or BOTH. It rereads PARALLEL_DEGREE_INSERT, so it is
		// not affected by the zeroing before the copy.
		if ("AFTER_INSERT".equals(analyzeInterim)
				|| "BOTH".equals(analyzeInterim))
		{
			String estimatePercent = definitionBean.getSourceRepositoryAttribute(
					"ANALYZE_ESTIMATE_PERCENT").getAttributeValue();
			String dop = definitionBean.getSourceRepositoryAttribute(
					"PARALLEL_DEGREE_INSERT").getAttributeValue();
			dbUtilsDAO.analyzeTable(sourceJdbcTemplate, stagingSchemaName,
					interimTableName, estimatePercent, null, dop);
		}

		}
		finally
		{
		// Step 5) Finish up.
		if (hasOnlyDefaultSteps)
		{
			this.closeJdbcTemplate(sourceJdbcTemplate, definitionBean
					.getSourceRepositoryId(), jobId);
		}
		else
		{
			this.releaseJdbcTemplate(sourceJdbcTemplate);
		}
		// The home template is closed at the end of every run, whichever branch was taken.
		this.closeJdbcTemplate(this.homeJdbcTemplate, definitionBean
				.getSourceRepositoryId(), jobId);
		}
	}
	

	public JdbcTemplate getHomeJdbcTemplate()
	{
		return homeJdbcTemplate;
	}

	/**
	 * The template set here is closed at the end of each executeStep.
	 */
	public void setHomeJdbcTemplate(JdbcTemplate homeJdbcTemplate)
	{
		this.homeJdbcTemplate = homeJdbcTemplate;
	}

}
