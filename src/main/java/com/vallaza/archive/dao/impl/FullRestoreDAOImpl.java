/*
 * Restores whole tables from a source repository into a destination repository over JDBC. Each
 * public method opens one JdbcTemplate per repository and closes both in a finally block.
 * validateTable checks that the table exists in the destination and that its columns match the
 * source once four bookkeeping columns are dropped. copyData first calls deleteExistingData, then
 * builds a SELECT over the source, disables the destination table's insert and update triggers and
 * copies the rows. deleteExistingData, replaceSchemaNames and addDblink are protected hooks that a
 * subclass can override to change the delete target, the insert schema and the remote table
 * reference.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.archive.dao.FullRestoreDAO;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Schema names throughout come from each repository's APPS_USERNAME attribute, read from the
 * DefinitionBean on every call rather than kept in fields.
 */
public class FullRestoreDAOImpl extends AbstractArchiveEngineDAOImpl implements FullRestoreDAO, InformiaArchiveConstants{

	/**
	 * Throws when the table is absent from the destination schema or when getColumnDifferences
	 * reports any column; otherwise it returns normally. Unlike copyData, it compares the columns
	 * without first stripping formula columns.
	 */
	@Override
	public void validateTable(int jobId, int jobStepId, DefinitionBean definitionBean, String tableName) throws Exception{
		
		String sourceAppsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getDestinationPlatformId());
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destinationJdbcTemplate = null;
		try{
			sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
			destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId);

			boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableName, destinationSchemaName, destinationJdbcTemplate);

			if(!tableAlreadyExists){
				throw new Exception("Table " + tableName + " does not exist in the target.");
			}

			List<ColumnBean> sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceAppsSchemaName, sourceJdbcTemplate);

			// Remove the vallaza_rowid, vallaza_lob_id , vallaza_job_id, app_entity_table_id
			List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
			// Names are matched ignoring case, so a source column spelled vallaza_rowid is
			// dropped as well.
			for(ColumnBean columnBean : sourceColumnList){
				
				if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}

			}

			// Removal happens in a second loop because removing from sourceColumnList while the
			// for-each above iterates it would throw ConcurrentModificationException. Each remove
			// finds its entry through ColumnBean equality.
			for(ColumnBean columnBean : applColumns){
				sourceColumnList.remove(columnBean);
			}


			if(tableAlreadyExists){

				List<ColumnBean> destColumnList = dbUtilsDAO.getColumnDetails(tableName, destinationSchemaName, destinationJdbcTemplate);

				// Only the map's keys are used, and each differing name is followed by a space, so
				// columns A and B produce "Columns: A B ".
				Map<ColumnBean, String> diffCols = dbUtilsDAO.getColumnDifferences(sourceColumnList, destColumnList);
				if(diffCols.size() > 0){
					StringBuffer buff = new StringBuffer();
					for(ColumnBean columnBean : diffCols.keySet()){
						buff.append(columnBean.getColumnName()).append(" ");
					}
					throw new Exception("Column mismatch found between source and destination tables. Table name: " + tableName + " Columns: "+ buff.toString());
				}

			}
			
			
		}finally{
			// Runs even when a lookup or check throws, so a template obtained before the failure
			// is still handed back; the second template may still be null at this point.
			closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(), jobId);
		}
	}

	/**
	 * Runs inside copyData before any rows are copied. It resolves the metadata table id and
	 * schema under the source repository's product family version. It then hands the delete to
	 * deleteAnyExistingDataUsingPrimaryKeys, addressing the destination table through the link
	 * from getDblinkName rather than the DBLINK_NAME attribute that copyData reads.
	 */
	protected void deleteExistingData(int jobId, int jobStepId, JdbcTemplate sourceJdbcTemplate, DefinitionBean definitionBean, String tableName) throws Exception{

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());

		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		int pfvId = dataRepDAO.getProductFamilyVersionId(definitionBean.getSourceRepositoryId());

		DeleteFromAppsDAO deleteFromAppsDAO = (DeleteFromAppsDAO) AMBeanFactory.get("deleteFromAppsDAO", definitionBean.getDestinationPlatformId());

		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		// Table T with link L gives "T@L".
		String destinationTableName = tableName + "@" + getDblinkName(jobId, jobStepId);

		String metaTableSchema = archiveMetadataDAO.getMetaSchemaName(tableName, pfvId);

		deleteFromAppsDAO.deleteAnyExistingDataUsingPrimaryKeys(jobId, jobStepId, "N", 
				archiveMetadataDAO.getMetaTableId(tableName, pfvId), 
				sourceJdbcTemplate, definitionBean, metaTableSchema, 
				sourceSchemaName, 
				tableName, destinationSchemaName, destinationTableName);

	}
	
	/**
	 * The delete runs before the destination existence check. Commit interval, fetch size and
	 * insert parallel degree come from source repository attributes and are passed on as unparsed
	 * strings.
	 */
	@Override
	public void copyData(int jobId, int jobStepId, DefinitionBean definitionBean, String tableName) throws Exception{
		
		String sourceAppsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getDestinationPlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destinationJdbcTemplate = null;
		try{
			sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
			destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId);
			
			deleteExistingData(jobId, jobStepId, sourceJdbcTemplate, definitionBean, tableName);
			
			String commitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
			String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
			String insertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
			String dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();

			boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableName, destinationSchemaName, destinationJdbcTemplate);

			if(!tableAlreadyExists){
				throw new Exception("Table " + tableName + " does not exist in the target.");
			}
			
			List<ColumnBean> sourceColumnList = dbUtilsDAO.getColumnDetails(tableName, sourceAppsSchemaName, sourceJdbcTemplate);
			// The list returned by removeFormulaColumn replaces the original, so the SELECT and
			// the insert both use only the columns it keeps.
			sourceColumnList = dbUtilsDAO.removeFormulaColumn(sourceColumnList);

			// Remove the vallaza_rowid, vallaza_lob_id , vallaza_job_id, app_entity_table_id
			List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
			for(ColumnBean columnBean : sourceColumnList){
				
				if("VALLAZA_ROWID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("VALLAZA_LOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}else if("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())){
					applColumns.add(columnBean);
				}
				
			}

			for(ColumnBean columnBean : applColumns){
				sourceColumnList.remove(columnBean);
			}

			
			// Joins the kept names with a comma and no space, each passed through
			// StringUtil.surroundWith with a double quote, so the SELECT list and the insert share
			// one column order.
			StringBuffer buff  = new StringBuffer();
			for(ColumnBean columnBean : sourceColumnList){
				if(buff.length() > 0){
					buff.append(",");
				}
				buff.append(StringUtil.surroundWith(columnBean.getColumnName(), "\""));
			}
			
			// The FROM target comes from addDblink, so the overriding subclass decides how the
			// remote table is named; with no link the source table is read by schema and name
			// alone.
			String selectStmt = "SELECT " + buff.toString() + " FROM " + addDblink(sourceAppsSchemaName, tableName, dbLinkName) ;
			System.out.println(selectStmt);
			
			CopyTableDataDAO copyTableDAO = (CopyTableDataDAO)AMBeanFactory.get("copyTableDataDAO", definitionBean.getDestinationPlatformId());
			
			// The three listed schemas, matched ignoring case, keep the APPS_USERNAME name. Any
			// other schema is swapped for whatever replaceSchemaNames returns, which the trigger
			// calls and the copy below then use.
			if("SYSADM".equalsIgnoreCase(destinationSchemaName) || "SIEBEL".equalsIgnoreCase(destinationSchemaName) || "DELTEK".equalsIgnoreCase(destinationSchemaName)){
				// No changes required.
			}else{
				// Get the meta data schema name.
				destinationSchemaName = replaceSchemaNames(destinationSchemaName, definitionBean, archiveMetadataDAO, tableName);
				
			}
			
			// Triggers are disabled in the schema chosen above, which can differ from the schema
			// used for the existence check.
			List<String> insertTriggers = dbUtilsDAO.disableEnabledTriggers(destinationJdbcTemplate, destinationSchemaName, tableName, "INSERT");
			List<String> updateTriggers = dbUtilsDAO.disableEnabledTriggers(destinationJdbcTemplate, destinationSchemaName, tableName, "UPDATE");
			
			try{
				// Rows are read through sourceJdbcTemplate with selectStmt and inserted into
				// tableName in destinationSchemaName, using the same column list.
				copyTableDAO.copyTableDataUsingJDBC(tableName, destinationSchemaName, sourceColumnList, selectStmt, sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourcePlatformId(), definitionBean.getDestinationPlatformId(), definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(), commitIntervalValue, fetchSizeValue, insertDop, dbLinkName, true);
			}finally{
				// Enable the disabled insert and update triggers.
				dbUtilsDAO.enableDisabledTriggers(destinationJdbcTemplate, insertTriggers, destinationSchemaName);
				// Only the names returned by the two disable calls are re-enabled, and this
				// happens even when the copy throws.
				dbUtilsDAO.enableDisabledTriggers(destinationJdbcTemplate, updateTriggers, destinationSchemaName);
			}
			
		}finally{
			// Closes both templates whether the copy succeeded or failed.
			closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(), jobId);
		}
	}

	/**
	 * The table list comes from the source connection, and each name is checked in the destination
	 * APPS_USERNAME schema. Tables missing there are skipped without error, while an exception on
	 * any table stops the loop and leaves earlier tables' constraints disabled.
	 */
	@Override
	public void disableAllConstraints(int jobId, int jobStepId,DefinitionBean definitionBean) throws Exception{
		definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getDestinationPlatformId());
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destinationJdbcTemplate = null;
		try{
			sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
			destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId);
			
			List<String> allUserTables = dbUtilsDAO.getAllUserTables(sourceJdbcTemplate);
			
			for(String tableName : allUserTables){
				boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableName, destinationSchemaName, destinationJdbcTemplate);
				if(tableAlreadyExists){
					dbUtilsDAO.disableConstraints(destinationJdbcTemplate, destinationSchemaName, tableName, null, true);
				}
			}
		}finally{
			closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(), jobId);
		}
	
	}

	/**
	 * Walks the same source-derived table list as disableAllConstraints and re-enables constraints
	 * for each table present in the destination.
	 */
	@Override
	public void enableAllConstraints(int jobId, int jobStepId,DefinitionBean definitionBean) throws Exception{
		definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		String destinationSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();

		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getDestinationPlatformId());
		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destinationJdbcTemplate = null;
		try{
			sourceJdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
			destinationJdbcTemplate = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId);
			
			List<String> allUserTables = dbUtilsDAO.getAllUserTables(sourceJdbcTemplate);
			
			for(String tableName : allUserTables){
				boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableName, destinationSchemaName, destinationJdbcTemplate);
				if(tableAlreadyExists){
					dbUtilsDAO.enableConstraints(destinationJdbcTemplate, destinationSchemaName, tableName, null);
				}
			}
		}finally{
			closeJdbcTemplate(sourceJdbcTemplate, destinationJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getDestinationRepositoryId(), jobId);
		}
	
	}
	
	/**
	 * Ignores the schema name passed in and returns the metadata schema recorded for the table
	 * under the destination repository's product family version. deleteExistingData instead
	 * resolves its metadata schema with the source repository's version.
	 */
	protected String replaceSchemaNames(String destinationSchemaName, DefinitionBean definitionBean, ArchiveMetadataDAO archiveMetadataDAO, String tableName){
		
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
		int pfvId = repDAO.getProductFamilyVersionId(definitionBean.getDestinationRepositoryId());
		
		String metaSchemaName = archiveMetadataDAO.getMetaSchemaName(tableName, pfvId);
		return metaSchemaName;
	}
	
	/**
	 * Returns the schema, a dot and the table name passed through surroundWith with a double
	 * quote. It appends "@" and the link only when the link is non-null and not blank after
	 * trimming, and the appended link is left untrimmed, so " L" gives "@ L".
	 */
	protected String addDblink(String schemaName, String tableName, String dbLinkName){
		return schemaName + "." + StringUtil.surroundWith(tableName, "\"") + (dbLinkName == null ? "" : (dbLinkName.trim().length() == 0 ? "" : "@" + dbLinkName));
	}
}
