/*
 * Builds the SELECT statements that fill interim tables on a SQL Server source, for both archive
 * and restore runs. For archive, getArchiveSelectStatement builds the select list from default
 * columns and insert-condition columns, then adds the clause's FROM and WHERE text. It passes the
 * result through bindParams, which substitutes schema names and entity parameter values; when a
 * reference data repository is set, it also rewrites schema names. For restore,
 * getRestoreSelectStatement reads the live interim table's columns and filters rows by job id or
 * by transaction restore parameters.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 
 * database metadata function customized for microsoft sql server database
 *
 */
public class InsertIntoInterimTableForMicrosoftSqlServerDAOImpl extends InsertIntoInterimTableDAOImpl
{
	/**
	 * Returns {statement, column list}. Default columns are added first, then insert-condition
	 * columns, in the same order in both the select list and the ColumnBean list, so each staging
	 * column lines up with its select expression.
	 */
	@Override
	protected Object[] getArchiveSelectStatement(int jobId, int jobStepId, JdbcTemplate sourceJdbcTemplate,
			EntityStepBean entityStepBean, List<EntityParamBean> entityParams, DefinitionBean definitionBean)
			throws Exception
	{
		int interimId = entityStepBean.getInterimId();
		// May be null; it is passed as is to useMetaSchema further down.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get(
				"archiveMetadataDAO", getHomePlatformId());
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());

		// Get interim table clause for interim table
		InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO.getInterimTableClause(interimId);

		// Get schema names for repository
		String sourceSchemaName = ((definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")).getAttributeValue());
		// Both attributes are dereferenced directly, so the source repository must define
		// APPS_USERNAME and STAGING_USERNAME.
		String stagingSchemaName = ((definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME")).getAttributeValue());

		String interimTableName = interimTableClauseBean.getInterimTableName();
		// A missing PARALLEL_ENTITY_RUN attribute is treated like "Y", so the job id is added to
		// the name unless some other value is set.
		String parallelEntityRun=null;
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") !=null)
		 parallelEntityRun = (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")).getAttributeValue();
		
		if("Y".equalsIgnoreCase(parallelEntityRun) ||  parallelEntityRun ==null) 
		interimTableName=archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableName.trim(), null);

		int entityId = entityStepBean.getEntityId();
		List<InterimDefaultColumnBean> defaultColumnList = archiveMetadataDAO.getDefaultColumns(entityId, interimId);

		// Get the source select statement for the interim table
		String sourceSelectValue = "";
		StringBuffer sourceSelectBuffer = new StringBuffer();
		ArrayList<ColumnBean> columnListForTableInStagingSchema = new ArrayList<ColumnBean>();
		boolean archiveFromHistory = false;
		
		String refDataRepId = null;
		// PURGE_ONLY processes read REF_DATA_REP_ID from the source repository, while all others
		// read it from the destination; either way the attribute must exist. A value that is not
		// blank once trimmed turns on archiveFromHistory.
		if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))){
			refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		}else{
			refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		}
		
		if (refDataRepId != null && refDataRepId.trim().length() > 0){
			archiveFromHistory = true;
		}
		
		// Loop through the list of the default columns and create the select statement
		for(InterimDefaultColumnBean interimDefaultColumnBean : defaultColumnList)
		{
			// Adds the separator only between items, so the list never starts with a comma.
			if(sourceSelectBuffer.length() > 0)
			{
				sourceSelectBuffer.append(",");
			}

			sourceSelectValue = interimDefaultColumnBean.getSourceSelectValue();
			if(sourceSelectValue != null){
				// A blank value becomes the literal null, so the column still has a slot in the
				// select list. Otherwise, Oracle-style "||" is replaced by the + concatenation
				// operator, e.g. "A||'-'||B" becomes "A+'-'+B".
				if (sourceSelectValue.trim().length() == 0){
					sourceSelectValue = "null";
				}else{
					sourceSelectValue = sourceSelectValue.replace("||", "+");
				}
			}
			
			// In history runs, a PURGEABLE_FLAG column with no value selects 'Y'. In other cases a
			// null value is still appended, and StringBuffer writes it as the text null.
			if(archiveFromHistory && "PURGEABLE_FLAG".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim()) 
					&& (sourceSelectValue == null || "null".equalsIgnoreCase(sourceSelectValue))){
				sourceSelectValue = "'Y'";
			}
			
			sourceSelectBuffer.append(sourceSelectValue);

			ColumnBean columnBean = new ColumnBean();
			columnBean.setColumnName(interimDefaultColumnBean.getColumnName().toUpperCase());

			// Splits the type text at the parentheses. "NUMERIC(10,2)" gives type NUMERIC, length
			// 10 and scale 2; "VARCHAR(30)" gives length 30; "DATE" has no parentheses, so no
			// length is set. A blank or zero precision leaves the length at 0, and text that is
			// not numeric throws NumberFormatException.
			String columntype = interimDefaultColumnBean.getColumnType();
			String length = "";
			String dataType = columntype;
			if (columntype.indexOf("(") > -1)
			{
				dataType = columntype.substring(0, columntype.indexOf("("));
				length = columntype.substring((columntype.indexOf("(") + 1), (columntype.indexOf(")")));
			}
			columnBean.setColumnType(dataType);

			if (length.indexOf(",") > -1)
			{
				columnBean.setLength(0);
				String dataPrecision = length.substring(0, length.indexOf(","));
				String scale = length.substring(length.indexOf(",") + 1);

				if (dataPrecision.trim().length() > 0 && Integer.parseInt(dataPrecision) > 0)
				{
					columnBean.setLength(Integer.parseInt(dataPrecision));
				}

				if (scale.trim().length() > 0 && Integer.parseInt(scale) > 0)
				{
					columnBean.setScale(Integer.parseInt(scale));
				}
			}
			else
			{
				if (length.trim().length() > 0 && Integer.parseInt(length) > 0)
				{
					columnBean.setLength(Integer.parseInt(length));
				}
			}

			// Every staging column is created nullable, whatever the source column allows.
			columnBean.setNullable(true);
			columnListForTableInStagingSchema.add(columnBean);
		}

		// Check if any condition type of insert are present for interim table
		List<InterimColumnBean> interimColumnList = archiveMetadataDAO.getInterimColumns(interimId);
		StringBuffer conditionValuesBuffer = new StringBuffer();
		for(InterimColumnBean interimColumnBean : interimColumnList)
		{
			// Only condition type "I" columns are added, and none at all in history runs, so those
			// statements hold default columns only.
			if("I".equals(interimColumnBean.getConditionType()) && !archiveFromHistory)
			{
				if(conditionValuesBuffer.length() > 0)
				{
					conditionValuesBuffer.append(",");
				}

				conditionValuesBuffer.append(interimColumnBean.getConditionStatement());

				ColumnBean columnBean = new ColumnBean();
				// The name is kept as given here, whereas default column names are upper-cased.
				columnBean.setColumnName(interimColumnBean.getColumnName());

				String columntype = interimColumnBean.getColumnType();
				String length = "";
				String dataType = columntype;

				if (columntype.indexOf("(") > -1)
				{

					dataType = columntype.substring(0, columntype.indexOf("("));
					length = columntype.substring((columntype.indexOf("(") + 1), (columntype.indexOf(")")));
				}

				columnBean.setColumnType(dataType);

				if (length.indexOf(",") > -1)
				{
					columnBean.setLength(0);
					String dataPrecision = length.substring(0, length.indexOf(","));
					String scale = length.substring(length.indexOf(",") + 1);

					if (dataPrecision.trim().length() > 0 && Integer.parseInt(dataPrecision) > 0)
					{
						columnBean.setLength(Integer.parseInt(dataPrecision));
					}

					if (scale.trim().length() > 0 && Integer.parseInt(scale) > 0)
					{
						columnBean.setScale(Integer.parseInt(scale));
					}
				}
				else
				{
					if (length.trim().length() > 0 && Integer.parseInt(length) > 0)
					{
						columnBean.setLength(Integer.parseInt(length));
					}
				}

				columnBean.setNullable(true);
				columnListForTableInStagingSchema.add(columnBean);
			}
		}

		// Append the source select strings along with the from and where clauses to form the entire select statement
		StringBuffer selectStmtBuffer = new StringBuffer();

		selectStmtBuffer.append(" SELECT ");
		selectStmtBuffer.append((interimTableClauseBean.isDistinct() ? " DISTINCT " : ""));
		selectStmtBuffer.append(sourceSelectBuffer);

		// Prevent a comma being appended to the select statement when no insert type columns are present
		if(conditionValuesBuffer.length() > 0)
		{
			selectStmtBuffer.append(",");
			selectStmtBuffer.append(conditionValuesBuffer);
		}

		selectStmtBuffer.append(" FROM ");
		selectStmtBuffer.append(interimTableClauseBean.getFromClause());
		selectStmtBuffer.append(" WHERE ");
		// WHERE is always appended, so the clause bean's where clause must hold a condition.
		selectStmtBuffer.append(interimTableClauseBean.getWhereClause());

		AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
		String metaSchemaName = null, metaSchemaName2 = null;
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		int pfId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
		archiveMetadataDAO.getProductFamilyVersionId(entityId);
		// When the meta schema is not used, metaSchemaName is looked up and handed to bindParams
		// to be swapped for the source schema. Otherwise metaSchemaName stays null and only
		// sourceSchemaName may be rebuilt.
		if(!(archiveMetadataDAO.useMetaSchema(useMetaSchemaBean, pfId)))
		{
			metaSchemaName = amJdbcTemplate.queryForObject("ARCHIVE#ENTITY#META_SCHEMA_NAME", getHomePlatformId(), new Object[] { entityId }, String.class);
			System.out.println("Using metaSchemaName " + metaSchemaName);
		}
		else
		{
			metaSchemaName2 = amJdbcTemplate.queryForObject("ARCHIVE#ENTITY#META_SCHEMA_NAME", getHomePlatformId(), new Object[] { entityId }, String.class);
			// Keep the owner suffix (e.g. ".dbo") of the source schema when the meta schema has none
			String dboStr = null;
			// Example: a source of "APPS.dbo" and a meta schema of "ARCH" give "ARCH.dbo". A meta
			// schema that already contains a dot leaves the source name unchanged.
			if (sourceSchemaName.contains(".") && metaSchemaName2.contains(".") == false)
			{
				dboStr = sourceSchemaName.substring(sourceSchemaName.indexOf("."));
				sourceSchemaName = metaSchemaName2 + dboStr;
			}
		}
		// The job-id step runs on the whole statement text with the staging schema, before schema
		// names and parameters are bound.
		String selectStmt = bindParams(sourceJdbcTemplate, archiveMetadataDAO.appendJobIdtoInterim(jobId, selectStmtBuffer.toString(),
				stagingSchemaName), entityParams, sourceSchemaName, metaSchemaName, definitionBean);
		if(archiveFromHistory){
			ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO", 
					definitionBean.getSourcePlatformId());
			
			String appsSchemaName = ((definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")).getAttributeValue());
			// History runs point entity tables at the APPS_USERNAME schema, then rewrite unmanaged
			// tables using this job step's dblink name and the reference repository id, which must
			// parse as an int.
			selectStmt = archiveUtilsDAO.replaceSchemaName(selectStmt,archiveMetadataDAO.getEntityTables(entityId),appsSchemaName);
			selectStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(selectStmt,entityId, getDblinkName(jobId,jobStepId),
					definitionBean.getSourceRepositoryId(),Integer.parseInt(refDataRepId));
		}
		return new Object[] { selectStmt, columnListForTableInStagingSchema };
	}

	/**
	 * Lists the interim table's current columns under the source schema; JOB_RESTORE and
	 * TXN_RESTORE each add their own row filter. Returns {statement, columns}.
	 */
	@Override
	protected Object[] getRestoreSelectStatement(int jobId, int jobStepId, JdbcTemplate sourceJdbcTemplate,
			EntityStepBean entityStepBean, DefinitionBean definitionBean, String processType) throws Exception
	{

		int interimId = entityStepBean.getInterimId();
		int sourcePlatformId = definitionBean.getSourcePlatformId();
		// Unlike the archive path, these DAOs are looked up for the source platform, not the home
		// platform.
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", sourcePlatformId);

		// Get schema names for repository
		String sourceSchemaName = ((definitionBean.getSourceRepositoryAttribute("APPS_USERNAME")).getAttributeValue());

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get(
				"archiveMetadataDAO", sourcePlatformId);
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", sourcePlatformId);

		// Get interim table clause for interim table
		InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO.getInterimTableClause(interimId);

		String interimTableName = interimTableClauseBean.getInterimTableName();

		// Get the column list for the interim table to be restored
		List<ColumnBean> columns = dbUtilsDAO.getColumnDetails(interimTableName, sourceSchemaName, sourceJdbcTemplate);

		// Get the source select statement for the interim table
		StringBuffer sourceSelectBuffer = new StringBuffer();

		boolean purgeableFlagExists = false;
		//Remove the job id column from interim table columns list as we are handling it seperately
		for(ColumnBean columnBean : columns){
			// Only the first VALLAZA_JOB_ID match is removed. Breaking right after the removal
			// ends the for-each before its iterator can throw ConcurrentModificationException.
			if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
				columns.remove(columnBean);
				break;
			}
		}
		
		// Loop through the list of the columns
		for(ColumnBean columnBean : columns)
		{
			if("PURGEABLE_FLAG".equalsIgnoreCase(columnBean.getColumnName())){
				purgeableFlagExists = true;
			}
			if(sourceSelectBuffer.length() > 0)
			{
				sourceSelectBuffer.append(",");
			}

			sourceSelectBuffer.append(columnBean.getColumnName());
		}

		// Append the source select strings along with the from and where clauses to form the entire select statement

		StringBuffer selectStmtBuffer = new StringBuffer();

		selectStmtBuffer.append(" SELECT ");
		selectStmtBuffer.append(sourceSelectBuffer);

		selectStmtBuffer.append(" FROM ");
		selectStmtBuffer.append(sourceSchemaName).append(".");
		selectStmtBuffer.append(interimTableName);
		selectStmtBuffer.append(" WHERE ");
		if("JOB_RESTORE".equals(processType)){
			int restoreJobId = archiveDefnDAO.getJobIdToRestore(definitionBean.getId());
			// The restore job id is a number, so it is appended without quotes.
			selectStmtBuffer.append("VALLAZA_JOB_ID").append(" = ").append(restoreJobId);
			if(purgeableFlagExists){
				selectStmtBuffer.append(" AND PURGEABLE_FLAG = 'Y'");
			}
		}else if("TXN_RESTORE".equals(processType)){
			List<TxnRestoreParamsBean> txnRestoreParamsBean = archiveDefnDAO.getTxnRestoreParams(definitionBean.getId());
			
			boolean paramMatched = false;
			// Each parameter for this interim table appends "column operator 'value'
			// conditionType". For example, STATUS, =, O'K and AND give " STATUS = 'O''K' AND",
			// with single quotes doubled. A null value becomes the quoted text 'null'.
			for(TxnRestoreParamsBean restoreParam : txnRestoreParamsBean){
				if(interimId == restoreParam.getInterimId()){
					paramMatched = true;
					selectStmtBuffer.append(" ").append(restoreParam.getInterimColumnName());
					selectStmtBuffer.append(" ").append(restoreParam.getOperatorValue());
					selectStmtBuffer.append(" '").append(String.valueOf(restoreParam.getColumnValue()).replace("'", "''")).append("'");
					selectStmtBuffer.append(" ");
					// The condition type is written only when it is non-null and not the text
					// "null"; it joins this term to the next one.
					if(restoreParam.getConditionType() != null && !"null".equalsIgnoreCase(restoreParam.getConditionType())){
						selectStmtBuffer.append(restoreParam.getConditionType());
					}
				}
			}
			//Return no records if no parameter has the same interim id
			if(!paramMatched){
				// An always-false condition, so the select returns no rows when no parameter
				// targets this interim table.
				selectStmtBuffer.append("1=2");
			}
			if(purgeableFlagExists){
				selectStmtBuffer.append(" AND PURGEABLE_FLAG = 'Y'");
			}
		}
		
		return new Object[] { selectStmtBuffer.toString(), columns };
	}

	/**
	 * A meta schema name that is not blank and differs from the source schema (ignoring case) uses
	 * the three-argument rewrite; otherwise the two-argument form is used. Entity parameters are
	 * then bound against the source repository id.
	 */
	@Override
	protected String bindParams(JdbcTemplate sourceJdbcTemplate, String stmt, List<EntityParamBean> entityParams,
			String sourceSchemaName, String metaSchemaName, DefinitionBean definitionBean) throws Exception
	{
		// Create the instance of the archive utils DAO
		ArchiveUtilsDAO archiveUtilsDAO =
				(ArchiveUtilsDAO) AMBeanFactory.get(
						"archiveUtilsDAO", definitionBean.getSourcePlatformId());

		String selectStmt = null;
		if((metaSchemaName != null) && metaSchemaName.trim().length() != 0 && !metaSchemaName.equalsIgnoreCase(sourceSchemaName))
		{
			selectStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt, metaSchemaName, sourceSchemaName);
		}
		else
		{
			selectStmt = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt, sourceSchemaName);
		}
		archiveUtilsDAO.fixSourceSchemaNameInStatement(stmt, sourceSchemaName);

		// Bind the parameter values in the select statement
		selectStmt = archiveUtilsDAO.bindParams(selectStmt, entityParams, definitionBean.getSourceRepositoryId());
		return selectStmt;
	}
}
