package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Overrides getArchiveSelectStatement of InsertIntoInterimTableDAOImpl with DB2 SQL forms such as
 * DATE(...) and CAST(null AS DATE).
 */
public class InsertIntoInterimTableForDb2AdapterDAOImpl extends InsertIntoInterimTableDAOImpl
{
	/**
	 * @see com.vallaza.archive.dao.impl.InsertIntoInterimTableDAOImpl#getArchiveSelectStatement(int,
	 *      int, org.springframework.jdbc.core.JdbcTemplate,
	 *      com.vallaza.archive.domain.impl.EntityStepBean, java.util.List,
	 *      com.vallaza.domain.impl.DefinitionBean)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object[] getArchiveSelectStatement(int jobId, int jobStepId,
			JdbcTemplate sourceJdbcTemplate, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams, DefinitionBean definitionBean)
			throws Exception
	{
		int interimId = entityStepBean.getInterimId();
		// May be null when the attribute is not defined; it is passed as is to useMetaSchema
		// further down.
		RepositoryAttributeBean useMetaSchemaBean = definitionBean
				.getSourceRepositoryAttribute("USE_META_SCHEMA");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		
		ArchiveDefnDAO archiveDefnDAO=(ArchiveDefnDAO)AMBeanFactory
		.get("archiveDefnDAO", getHomePlatformId());
		
		InterimTableClauseBean interimTableClauseBean = archiveMetadataDAO
				.getInterimTableClause(interimId);
		// APPS_USERNAME must be defined on the source repository, or getAttributeValue throws
		// NullPointerException; the same holds for STAGING_USERNAME and REF_DATA_REP_ID below.
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute(
				"APPS_USERNAME").getAttributeValue();
		String interimTableName = null;
		String parallelEntityRun = null; 
		interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
		// PARALLEL_ENTITY_RUN is optional, so a missing attribute leaves parallelEntityRun null,
		// and null counts as a parallel run.
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null){
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
		}
		
		// Parallel entity runs (the default) use job-specific interim tables.
		if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null){
			interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId,
					interimTableName.trim(),null);
		}
		int entityId = entityStepBean.getEntityId();
		String stagingSchmemaName = definitionBean.getSourceRepositoryAttribute(
				"STAGING_USERNAME").getAttributeValue();
		List<InterimDefaultColumnBean> defaultColumnList = archiveMetadataDAO
				.getDefaultColumns(entityId, interimId);
		String sourceSelectValue = "";
		StringBuffer sourceSelectBuffer = new StringBuffer();
		ArrayList<ColumnBean> columnListForTableInStagingSchema = new ArrayList<ColumnBean>();
		boolean archiveFromHistory = false;
		boolean businessRule = false;
		String refDataRepId=null;
		
		// For PURGE_ONLY processes the reference repository id is read from the source repository;
		// for every other process it is read from the destination.
		if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId())))
		{
			refDataRepId = definitionBean.getSourceRepositoryAttribute(
			"REF_DATA_REP_ID").getAttributeValue();
		}
		else
		{
			refDataRepId = definitionBean.getDestinationRepositoryAttribute(
			"REF_DATA_REP_ID").getAttributeValue();
		}
		
		// A non-blank reference repository id marks the run as archiving from history; this
		// changes the PURGEABLE_FLAG default and drops the condition columns.
		if(refDataRepId != null && refDataRepId.trim().length() > 0)
		{
			archiveFromHistory=true;
		}

		List<InterimColumnBean> interimColumnList=archiveMetadataDAO.getInterimColumns(interimId);
		
		// businessRule is true when the interim has at least one condition column; it only affects
		// the PURGEABLE_FLAG default.
		if(interimColumnList!=null && interimColumnList.size()>0)
		{
			businessRule=true;
		}
		
		if(refDataRepId != null && refDataRepId.trim().length() > 0)
		{
			archiveFromHistory=true;
		}

		// Builds one comma-separated select expression and one ColumnBean per default column, in
		// the same order, so select positions line up with the column list.
		for (InterimDefaultColumnBean interimDefaultColumnBean : defaultColumnList)
		{
			if (sourceSelectBuffer.length() > 0)
			{
				sourceSelectBuffer.append(",");
			}
			sourceSelectValue = interimDefaultColumnBean.getSourceSelectValue();

			// PURGEABLE_FLAG with no source value: when archiving from history it is always 'Y'.
			// Otherwise it is 'Y' with no interim columns and 'N' with some. For example, two
			// condition columns and no history give 'N'.
			if(archiveFromHistory && "PURGEABLE_FLAG".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim()) )
			{
				if((sourceSelectValue == null || sourceSelectValue.toString().trim().length() == 0))
				{
					sourceSelectValue="'Y'";
				}
			}
			if(!archiveFromHistory && "PURGEABLE_FLAG".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim()) )
			{
				if((sourceSelectValue == null || sourceSelectValue.toString().trim().length() == 0))
				{
					if(!businessRule)
						sourceSelectValue="'Y'";
						else
						sourceSelectValue="'N'";
				}
			}
			
			// On a DATE type, a non-empty value without a colon or TO_DATE is wrapped, so CURRENT
			// DATE becomes DATE(CURRENT DATE); values containing either are left as they are.
			if (interimDefaultColumnBean.getColumnType().toUpperCase().contains("DATE") 
					&& StringUtils.isNotEmpty(sourceSelectValue)) {
				
				String upperCaseSelVal = sourceSelectValue.toUpperCase();
				
				if (!upperCaseSelVal.contains(":")
						&& !upperCaseSelVal.contains("TO_DATE")) {
					sourceSelectValue = "DATE(" + sourceSelectValue + ")";
				}
			}

			// Runs after the wrapping step, which only touches non-empty values, so an empty DATE
			// value becomes a typed null rather than an empty expression.
			if (interimDefaultColumnBean.getColumnType().toUpperCase().contains("DATE") && StringUtils.isEmpty(sourceSelectValue))
			{
				sourceSelectValue = "CAST(null AS DATE)";
			}

			// STATS_DATE gets a typed null when blank, even if its declared type does not contain
			// DATE.
			if ("STATS_DATE".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim())  )
			{
				if(sourceSelectValue == null || sourceSelectValue.toString().trim().length() == 0)
				{
					sourceSelectValue = "CAST(null AS DATE)";
				}				
			}
			// A blank ORG_ID becomes '0' for character types and 0 for any other type, so the
			// column never gets an empty expression.
			if ("ORG_ID".equalsIgnoreCase(interimDefaultColumnBean.getColumnName().trim())   )
			{
				if(sourceSelectValue == null || sourceSelectValue.toString().trim().length() == 0)
				{
					if(interimDefaultColumnBean.getColumnType().toUpperCase().contains("CHAR"))
					{
						sourceSelectValue = "'0'";
					}
					else
					{
					sourceSelectValue = "0";
					}
				}
			}
			
			// StringBuffer.append writes a value that is still null as the text null.
			sourceSelectBuffer.append(sourceSelectValue);
			
			ColumnBean columnBean = new ColumnBean();
			columnBean.setColumnName(interimDefaultColumnBean.getColumnName());
			String columntype = interimDefaultColumnBean.getColumnType();
			String length = "";
			String dataType = columntype;
			// "DECIMAL(10,2)" gives type DECIMAL, length 10 and scale 2, and "VARCHAR(30)" gives
			// VARCHAR with length 30. A type without parentheses is kept as it is, with the
			// length unset. Blank or zero numbers are not set, and non-numeric ones throw
			// NumberFormatException.
			if (columntype.indexOf("(") > -1) {
				dataType = columntype.substring(0, columntype.indexOf("("));
				length = columntype.substring(columntype.indexOf("(") + 1,
						columntype.indexOf(")"));
				}
			columnBean.setColumnType(dataType);
			if (length.indexOf(",") > -1) {
				columnBean.setLength(0);
				String dataPrecision = length.substring(0, length
						.indexOf(","));
				String scale = length.substring(length.indexOf(",") + 1);
				if (dataPrecision.trim().length() > 0
						&& Integer.parseInt(dataPrecision.trim()) > 0)
					columnBean.setLength(Integer
							.parseInt(dataPrecision.trim()));
				if (scale.trim().length() > 0
						&& Integer.parseInt(scale.trim()) > 0)
					columnBean.setScale(Integer.parseInt(scale
							.trim()));
			} else {
				if (length.trim().length() > 0
						&& Integer.parseInt(length.trim()) > 0)
					columnBean.setLength(Integer.parseInt(length
							.trim()));
			}
			// Every staging column is declared nullable, whatever the source value.
			columnBean.setNullable(true);
			columnListForTableInStagingSchema.add(columnBean);
		}

		StringBuffer conditionValuesBuffer = new StringBuffer();
		for(InterimColumnBean interimColumnBean:interimColumnList)
		{
			businessRule=true;
			if("I".equals(interimColumnBean.getConditionType()) && !archiveFromHistory)
			{
				if (conditionValuesBuffer.length() > 0)
				{
					conditionValuesBuffer.append(",");
				}
				conditionValuesBuffer
						.append(interimColumnBean.getConditionStatement());
				
				ColumnBean columnBean = new ColumnBean();
				columnBean.setColumnName(interimColumnBean.getColumnName());
				String columntype = interimColumnBean.getColumnType();
				String length = "";
				String dataType = columntype;
				// Same type parsing as in the default-column loop, so condition columns get type,
				// length and scale the same way.
				if (columntype.indexOf("(") > -1) {
					dataType = columntype.substring(0, columntype.indexOf("("));
					length = columntype.substring(columntype.indexOf("(") + 1,
							columntype.indexOf(")"));
					}
				columnBean.setColumnType(dataType);
				if (length.indexOf(",") > -1) {
					columnBean.setLength(0);
					String dataPrecision = length.substring(0, length
							.indexOf(","));
					String scale = length.substring(length.indexOf(",") + 1);
					if (dataPrecision.trim().length() > 0
							&& Integer.parseInt(dataPrecision.trim()) > 0)
						columnBean.setLength(Integer
								.parseInt(dataPrecision.trim()));
					if (scale.trim().length() > 0
							&& Integer.parseInt(scale.trim()) > 0)
						columnBean.setScale(Integer.parseInt(scale
								.trim()));
				} else {
					if (length.trim().length() > 0
							&& Integer.parseInt(length.trim()) > 0)
						columnBean.setLength(Integer.parseInt(length
								.trim()));
				}
				columnBean.setNullable(true);
				columnListForTableInStagingSchema.add(columnBean);
			}
		}
		
		
		StringBuffer selectStmtBuffer = new StringBuffer();
		selectStmtBuffer.append(" SELECT ");
		selectStmtBuffer.append((interimTableClauseBean.isDistinct()) ? " DISTINCT " : "");
		selectStmtBuffer.append(sourceSelectBuffer.toString());
		// Condition expressions come after the default columns, matching the order in which their
		// ColumnBeans were appended.
		if (conditionValuesBuffer.length() > 0)
		{
			selectStmtBuffer.append(",");
			selectStmtBuffer.append(conditionValuesBuffer);
		}
		selectStmtBuffer.append(" FROM ");
		String fromClause = null; 
		String whereClause = null;
		// A PARALLEL_ENTITY_RUN set to anything but Y uses the stored clauses unchanged. Null or Y
		// runs them through appendJobIdtoInterim with the staging schema, consistent with the
		// table name rewrite above.
		if (!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null){ 
			fromClause=  interimTableClauseBean.getFromClause(); 
			whereClause= interimTableClauseBean.getWhereClause(); 
		} 
		else{ 
			fromClause=  archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableClauseBean.getFromClause(), stagingSchmemaName); 
			whereClause= archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTableClauseBean.getWhereClause(), stagingSchmemaName); 
		} 
		selectStmtBuffer.append(fromClause);
		selectStmtBuffer.append(" WHERE ");
		selectStmtBuffer.append(whereClause);

		AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
		
		String metaSchemaName = null;
		DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",this.getHomePlatformId());
		int productFamilyId = repDAO.getProductFamilyId(definitionBean.getSourceRepositoryId());
		archiveMetadataDAO.getProductFamilyVersionId(entityId);
		
		// When useMetaSchema returns false, the meta schema name is looked up by entity id through
		// a named query; otherwise it stays null when passed to bindParams.
		if(!archiveMetadataDAO.useMetaSchema(useMetaSchemaBean,productFamilyId))
		{
			metaSchemaName = amJdbcTemplate.queryForObject(
					"ARCHIVE#ENTITY#META_SCHEMA_NAME",this.getHomePlatformId(),
					new Object[] {
							Integer.valueOf(entityId)
						},String.class);
				System.out.println("Using metaSchemaName " + metaSchemaName);
		}

		String selectStmt = selectStmtBuffer.toString();
		// When archiving from history, entity table schemas are first replaced with the APPS
		// schema, then unmanaged tables are rewritten using the step's database link name.
		if(archiveFromHistory)
		{
			ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO)AMBeanFactory.get(
					"archiveUtilsDAO", definitionBean
							.getSourcePlatformId());
			String appsSchemaName = definitionBean.getSourceRepositoryAttribute(
					"APPS_USERNAME").getAttributeValue();
			selectStmt = archiveUtilsDAO.replaceSchemaName(
					selectStmt, archiveMetadataDAO
							.getEntityTables(entityId), appsSchemaName);
			selectStmt = archiveUtilsDAO
					.replaceUnmanagedTableSchemaName(selectStmt, entityId,
							getDblinkName(jobId,jobStepId), null, null);
		}
		// The last rewrite of interim references mirrors the FROM/WHERE choice: the staging schema
		// name is added for non-parallel runs and the job id is appended for parallel ones. Entity
		// parameters are bound after that.
		if (!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun != null){ 
			selectStmt = bindParams(
				sourceJdbcTemplate,
				archiveMetadataDAO.addSchemaNameToInterims(jobId,selectStmt,stagingSchmemaName),
				entityParams, sourceSchemaName, metaSchemaName, definitionBean);
		} 
		else{
			selectStmt = bindParams(
					sourceJdbcTemplate,
					archiveMetadataDAO.appendJobIdtoInterim(jobId,selectStmt,stagingSchmemaName),
					entityParams, sourceSchemaName, metaSchemaName, definitionBean);
		}
		// Index 0 holds the finished SQL string and index 1 the ArrayList of ColumnBean for the
		// staging table, in select-list order.
		return new Object[] { selectStmt, columnListForTableInStagingSchema };
	}
}
