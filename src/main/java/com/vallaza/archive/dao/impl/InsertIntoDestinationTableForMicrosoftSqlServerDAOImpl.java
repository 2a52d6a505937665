/*
 * Specialises the destination-insert DAO for Microsoft SQL Server. getSelectStmt builds a SELECT
 * and a matching COUNT(*) query over the source table, with quoted column names, an optional job
 * id and entity table id as constant columns, an optional parallel hint placeholder and an
 * optional db link prefix. The restore delete works out which schema and table hold the rows to
 * compare, then hands off to the destination platform's delete DAO. Other overrides switch
 * ARITHABORT on for a connection and fix the source schema name in the parent's archive insert
 * statement.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class InsertIntoDestinationTableForMicrosoftSqlServerDAOImpl extends InsertIntoDestinationTableDAOImpl {
	
	

	@Override
	protected String[] getSelectStmt(int jobId ,int jobStepId, String tableName, String schemaName,
			List<ColumnBean> columnList, String dbLinkName,
			String strInsertDop, boolean appendJobId, int entityTableId, boolean useBulkMode, EntityTableBean entityTableBean) throws Exception {
		
		// The step's program name later decides bulk mode and the expiry-date column; it stays
		// null if no step has jobStepId.
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		List<JobStepsBean> jobSteps = jobDAO.getJobSteps(jobId);
		String programName = null;
		for(JobStepsBean jobStep:jobSteps){
			if(jobStepId==jobStep.getJobStepId()){
				programName = jobStep.getProgram().getProgramName();
				break;
			}
		}
		
		StringBuffer selectStatementBuffer = new StringBuffer("SELECT "); 
		StringBuffer selectStatementBufferForCount = new StringBuffer("SELECT "); 
		int insertDop =0;
		// The degree of parallelism is read only when a db link is given; without one strInsertDop
		// becomes "0", and that string is returned as the second element.
		if(dbLinkName!=null && dbLinkName.trim().length()>0) {
			if(strInsertDop!=null && strInsertDop.trim().length()>0){
				insertDop = Integer.parseInt(strInsertDop.trim());
			}
		} else {
			strInsertDop = "0";
			insertDop =0;
		}
		if(insertDop>1){
			selectStatementBuffer.append("/*+ PARALLEL (A,").append("#").append(") */");
			selectStatementBufferForCount.append("/*+ PARALLEL (A,").append("#").append(") */");
		}
		//Append jobId to the selectStatement
		boolean appendComma = false;
		ArchiveDefnDAO archiveDefnDao = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
		DefinitionBean defnBean = archiveDefnDao.getDefinitionDetails(getDefnId(jobId));
		int destinationPlatformId = defnBean.getDestinationPlatformId();
		PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO", getHomePlatformId());
		PlatformBean platformBean = platformDAO.getPlatformDetails(destinationPlatformId);
		
		// The job id literal becomes the first select item, and appendComma makes every later
		// column start with a comma.
		if(appendJobId){
			selectStatementBuffer.append(" "+jobId);
			appendComma=true;
		}
		
		ArchiveMetadataDAO archiveMetadataDaoForSource = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",defnBean.getSourcePlatformId());
		// Bulk mode needs all four conditions; "LEGACY_FAS" is matched case-sensitively while
		// "FAS" and the program name ignore case.
		if(useBulkMode && archiveMetadataDaoForSource.isBulkExtractModeEnabled() && ("LEGACY_FAS".equals(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) 
				&& "COPY_TO_DESTINATION".equalsIgnoreCase(programName)){  
		getSelectClauseForBulkMode(jobId, columnList,appendJobId, selectStatementBuffer,
				archiveMetadataDaoForSource,"A");
		} else {
			for(ColumnBean columnBean:columnList){
				//Skip the APP_ENTITY_TABLE_ID column
				if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName()))continue;
				if(appendComma){
					selectStatementBuffer.append(",");
				}else{
					appendComma=true;
				}
				
					selectStatementBuffer.append(StringUtil.surroundWithQuotes(columnBean.getColumnName()));
				
			}
		}
			// The entity table id is added as a constant column only for destinations other than
			// LEGACY_FAS and FAS, and only when it is nonzero.
			if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) && !"FAS".equalsIgnoreCase(platformBean.getPlatformName()) && entityTableId!=0) 
				selectStatementBuffer.append(", " + entityTableId);
			
		if(("LEGACY_FAS".equals(platformBean.getPlatformName()) || "FAS".equalsIgnoreCase(platformBean.getPlatformName())) 
				&& "COPY_TO_DESTINATION".equalsIgnoreCase(programName)){
			addExipryDateColumn(entityTableBean, jobId, archiveMetadataDaoForSource, selectStatementBuffer, insertDop);
		}
		selectStatementBuffer.append(" FROM ");
			
		// The count query shares the FROM clause and alias A, so it counts the rows the select
		// reads.
		selectStatementBufferForCount.append(" COUNT(*) FROM ");
		
		// With a link the source becomes link.schema."table", for example LNK.SRC."ORDERS" A.
		if(dbLinkName!=null && dbLinkName.trim().length()>0) {
			selectStatementBuffer.append(dbLinkName+".");
			selectStatementBufferForCount.append(dbLinkName+".");
		}
		selectStatementBuffer.append(schemaName);
		selectStatementBuffer.append(".");
		selectStatementBuffer.append(StringUtil.surroundWithQuotes(tableName));

		selectStatementBufferForCount.append(schemaName);
		selectStatementBufferForCount.append(".");
		selectStatementBufferForCount.append(StringUtil.surroundWithQuotes(tableName));

		selectStatementBuffer.append(" A ");
		selectStatementBufferForCount.append(" A ");	
		
		log.info("Copy to destination select query "+selectStatementBuffer.toString());
		// Element 0 is the select, 1 the parallel degree text, 2 the count query.
		return new String[]{selectStatementBuffer.toString(),strInsertDop,selectStatementBufferForCount.toString()};
	}
		
	/**
	 * Deletes any data already present in the destination table before a restore.
	 * @param jobId
	 * @param jobStepId
	 * @param definitionBean
	 * @param jdbcTemplate
	 * @param entityTableBean
	 * @throws Exception 
	 */
	@Override
	protected void deleteAnyExistingDataInDestinationForRestore(int jobId,
			int jobStepId, DefinitionBean definitionBean, JdbcTemplate jdbcTemplate,
			EntityTableBean entityTableBean)
			throws Exception {
		// The delete DAO belongs to the destination platform, while the metadata and definition
		// DAOs come from the home platform.
		DeleteFromAppsDAO deleteFromAppsDAO = (DeleteFromAppsDAO)AMBeanFactory.get("deleteFromAppsDAO",definitionBean.getDestinationPlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
		int entityTableId = entityTableBean.getId();
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		String tableNameInStagingSchema = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableId,jobId,processName);
		String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
		String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();
		
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String schemaName = stagingSchemaName;
		String tableName = tableNameInStagingSchema;
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getSourcePlatformId());
		
		// The staging schema and staging table stay in use when USE_ROWID is "Y" and row id column
		// details exist, or when USE_STAGING is "Y"; otherwise the source APPS schema and the
		// entity table name are used.
		if (!"Y".equals(useRowId) || dbUtilsDAO.getRowIdColumnDetails() == null) {
			if (!"Y".equals(useStaging)) {
				schemaName = sourceSchemaName;
				tableName = entityTableBean.getName();
			}
		}
		String destinationTableName = entityTableBean.getName();
		String dblkName = getDblinkName(jobId, jobStepId);
		// The destination schema is prefixed with the step's db link name, so link LNK and schema
		// APPS give LNK.APPS.
		destinationSchemaName = dblkName+"."+destinationSchemaName;
		deleteFromAppsDAO.deleteAnyExistingDataUsingPrimaryKeys(jobId,jobStepId, useRowId, entityTableBean.getMetaTableId(), jdbcTemplate,	definitionBean, entityTableBean.getSchema(),
				schemaName, tableName, destinationSchemaName, destinationTableName);
	}
	
	@Override
	protected boolean setNullableForVallazaJobId() {
		return true;
	}
	@Override
	protected void setArithabortOn(Connection conn) throws Exception {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The setting is committed right away; a failure is thrown again as a new SQLException
			// whose message holds the original's text but not the original as cause.
			stmt.execute("set ARITHABORT on");
			conn.commit();
		}catch(SQLException e) {
			throw new SQLException("Error switching ARITHABORT ON. Details: "+e);
		}finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	@Override
	public String addArchiveInsertStmt(int entityId, int jobId,
			String whereClause, String stagingSchemaName,
			DefinitionBean definitionBean) {
		String stmtWithWhereClause = super.addArchiveInsertStmt(entityId, jobId,whereClause, stagingSchemaName, definitionBean);
		
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
		jobDAO.getJob(jobId).getDefinitionId();
		
		// Get the application schema name
		String appSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAO",definitionBean.getSourcePlatformId());
		// The parent's statement is rewritten by the source platform's utils DAO using the source
		// APPS_USERNAME value.
		stmtWithWhereClause = archiveUtilsDAO.fixSourceSchemaNameInStatement(stmtWithWhereClause, appSchemaName);
		return stmtWithWhereClause;
	}

}
