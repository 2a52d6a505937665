/*
 * Deletes rows from a SQL Server table when their primary-key values (or a row id) also appear in
 * another table, as a SQL Server form of the inherited delete logic.
 * deleteAnyExistingDataUsingPrimaryKeys chooses between two paths. The row-by-row path reads key
 * values on one connection and binds them into a parameterised DELETE on another. The set-based
 * path, deleteUsingExistsAndCommitInterval, runs DELETE ... WHERE EXISTS against a staging table.
 * When a commit interval is set, it first copies the staging keys with sequential row numbers into
 * a work table named after the staging table plus _T1, deletes in row-number ranges and then drops
 * that table; each executeQuery variant closes the connections it is given, so callers pass a
 * fresh connection per call.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Log4jConfigurer;

public class DeleteFromAppsForMicrosoftSqlserverDAOImpl extends DeleteFromAppsDAOImpl {

	/**
	 * Marker staging-table name meaning no staging table exists; the shorter
	 * deleteAnyExistingDataUsingPrimaryKeys overload passes it, and the longer one compares
	 * against it both to pick the restore path and to skip row-count validation.
	 */
	public final String NOT_AVAILABLE = "NOT_AVAILABLE";
	
	/**
	 * Forwards to the overload below with a null staging table, which that overload never reads.
	 */
	@Override
	public void executeQuery(
			int jobId, int jobStepId,
			String stmt, Connection conn, String statementType, 
			String metaTableSchema, String tableName, DefinitionBean definitionBean) 
				throws Exception {
		
		executeQuery(jobId, 
				jobStepId, 
				stmt, 
				conn,
				statementType, 
				metaTableSchema, 
				tableName, 
				definitionBean, 
				null);
	}
	
	/**
	 * Runs one statement on the given connection and logs the affected row count; the connection
	 * is closed in the finally block when still open, so the caller cannot reuse it afterwards.
	 */
	@Override
	protected void executeQuery(
			int jobId, int jobStepId,
			String stmt, Connection conn, String statementType, 
			String metaTableSchema, String tableName,  
			DefinitionBean definitionBean, 
			String stagingTable) 
				throws Exception {

		PreparedStatement pStmt = null;
		try{

			logTableWorking(jobStepId, tableName);
			// ARITHABORT is switched on for this session before the real statement so that
			// statement runs with the setting; it is committed and its statement closed before the
			// next one is prepared.
			pStmt = conn.prepareStatement("set ARITHABORT on");
			pStmt.execute();			
			conn.commit();
			pStmt.close();
			log.debug(stmt);
			pStmt 	= conn.prepareStatement(stmt);
			// executeUpdate returns the number of rows affected, which is what gets logged as
			// deleted.
			long count = pStmt.executeUpdate();
			conn.commit();
			logTableDeleted(jobStepId, tableName, count);
		}
		finally{
			if(pStmt != null){
				pStmt.close();
			}
			if(conn != null 
					&& !conn.isClosed()){
				conn.close();
			}
		}
	}
	
	/**
	 * No staging table is known here, so NOT_AVAILABLE is passed and the longer overload treats
	 * full, job and transaction restores as having no staging table.
	 */
	@Override
	public void deleteAnyExistingDataUsingPrimaryKeys(
			int jobId, int jobStepId,
			String useRowId, 
			int sourceMetaTableId,
			JdbcTemplate jdbcTemplate,
			DefinitionBean definitionBean,
			String metaTableSchema,
			String schemaName,
			String tableName, /*SOURCE AND DESTINATION SAME TABLE NAME*/
			String destinationSchemaName,
			String destinationTableName) 
				throws Exception {
		
		//STAGING TABLE NAME NOT AVAILABLE
		deleteAnyExistingDataUsingPrimaryKeys(jobId, 
				jobStepId, 
				useRowId, 
				sourceMetaTableId,
				jdbcTemplate, 
				definitionBean,
				metaTableSchema,
				schemaName,
				tableName,
				destinationSchemaName,
				destinationTableName,
				NOT_AVAILABLE);
		
	}
		
	/**
	 * Chooses how to remove destination rows whose keys appear in the source or staging table.
	 */
	@Override
	public void deleteAnyExistingDataUsingPrimaryKeys(
			int jobId, int jobStepId,
			String useRowId, 
			int sourceMetaTableId,
			JdbcTemplate jdbcTemplate,
			DefinitionBean definitionBean,
			String metaTableSchema,
			String schemaName,
			String tableName, /*SOURCE AND DESTINATION SAME TABLE NAME*/
			String destinationSchemaName,
			String destinationTableName,
			String stagingTableName) 
				throws Exception {
		
		// Defaults to the set-based path; a system property can switch to row by row.
		boolean deleteUsingSubselect = true;
		
		//TO SEE IF WE SHOULD USE 'DELETE...WHERE EXISTS' OR DELETE ROW BY ROW
		String propertyValue = System.getProperty("informia.sqlserver.deleteUsingExistsAndCommitInterval");
		if(propertyValue != null){
			// Boolean parsing yields true only for the text true in any letter case, so any other
			// value, such as yes or 1, selects the row-by-row path.
			deleteUsingSubselect = new Boolean(propertyValue).booleanValue(); 
		}
		
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", 
				definitionBean.getSourcePlatformId());
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
        
		//FOR FULL, JOB AND TXN RESTORE WITHOUT A STAGING TABLE, DELETE ROW BY ROW USING THE PRIMARY KEYS
		if(!deleteUsingSubselect
				|| ("FULL_RESTORE".equalsIgnoreCase(processName) ||
					"JOB_RESTORE".equalsIgnoreCase(processName) || 
					"TXN_RESTORE".equalsIgnoreCase(processName)) 
					&& (stagingTableName != null && "NOT_AVAILABLE".equals(stagingTableName))
					){

			// Reached when the property turned the set-based path off, or when a full, job or
			// transaction restore has no staging table; because && binds tighter than ||, the
			// restore test and the staging test must both hold for that second case.
			ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", 
					getHomePlatformId());
	
			DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
					definitionBean.getSourcePlatformId());
			// Link name is later stripped from the generated SQL, wherever it appears followed by
			// a dot.
			String dbLinkName = getDblinkName(jobId, jobStepId);
	
			List<String> primaryKeyColumns = 
				archiveMetadataDAO.getPrimaryKeyColumns(sourceMetaTableId);
	
			// Without primary-key columns nothing is deleted on this path.
			if(primaryKeyColumns != null && primaryKeyColumns.size() > 0){
	
				// Column details of the destination table supply the nullability of each key
				// column.
				List<ColumnBean> columns = 
					dbUtilsDAO.getColumnDetails(destinationTableName, destinationSchemaName, jdbcTemplate);
				
				String type = "DELETE_USING_PK";
				StringBuffer stagePrimaryKeys	= new StringBuffer();
				StringBuffer sourcePrimaryKeys	= new StringBuffer();
				StringBuffer countPrimaryKeys	= new StringBuffer();
	
				// With row ids enabled the row id column comes first in both the select and the
				// delete, so its value binds to the first placeholder; the key columns still
				// follow it.
				if("Y".equals(useRowId)
						&& dbUtilsDAO.getRowIdColumnDetails() != null){
					stagePrimaryKeys.append("VALLAZA_ROWID");
					sourcePrimaryKeys.append(dbUtilsDAO.getRowIdColumnDetails()[0]+" = ?");
					countPrimaryKeys.append("A."+dbUtilsDAO.getRowIdColumnDetails()[0]+" = B.VALLAZA_ROWID");
					type = "DELETE_USING_ROWID";
				}
				
				// Counts destination rows that have a match in the source table, using the same
				// key comparison the delete uses.
				String countBeforeDeleteSQLStr = 
					"SELECT COUNT(*) FROM "+destinationSchemaName+
					"."+StringUtil.surroundWithQuotes(destinationTableName)+
					" A  WHERE EXISTS (SELECT 1 FROM "+schemaName+"."+tableName+" B WHERE ";
				
				String selectSqlStr = 
						"SELECT ";
				
				// SQL Server DELETE ... FROM form, so the target can carry the alias A in the
				// WHERE clause.
				String deleteSqlStr = 
						"DELETE "+destinationSchemaName+
						"."+StringUtil.surroundWithQuotes(destinationTableName)+" FROM "
							+destinationSchemaName+
						"."+StringUtil.surroundWithQuotes(destinationTableName)+
						" A  WHERE ";
				
				// Builds three lists in the same column order: the select list, the delete
				// predicate with one placeholder per column, and the join used by the count.
				// Example for keys ID (not null) and CODE (nullable): select ID,CODE and delete
				// where A.ID = ? AND COALESCE(A.CODE,' ') = COALESCE(?,' ').
				for(String primaryKeyColumn : primaryKeyColumns){
					
					if(stagePrimaryKeys.length() > 0){
						stagePrimaryKeys.append(",");
						sourcePrimaryKeys.append(" AND ");
						countPrimaryKeys.append(" AND ");
					}
					
					stagePrimaryKeys.append(primaryKeyColumn);
	
					// A key column missing from the destination's column details is treated as
					// nullable.
					boolean isColumnNullable 	= true;
	
					for(ColumnBean columnBean : columns){
	
						if(columnBean.getColumnName().equalsIgnoreCase(primaryKeyColumn)){
							isColumnNullable	= columnBean.isNullable();
							break;
						}
					}
					
					// COALESCE to a blank lets a null key match a null key, since null = null is
					// not true in SQL.
					if(isColumnNullable){
						sourcePrimaryKeys.append("COALESCE(A."+primaryKeyColumn+",' ') = COALESCE(?,' ')");
						countPrimaryKeys.append("COALESCE(A."+primaryKeyColumn+",' ') = COALESCE(B."+primaryKeyColumn+",' ')");
					}else{
						sourcePrimaryKeys.append("A."+primaryKeyColumn+" = ?");	
						countPrimaryKeys.append("A."+primaryKeyColumn+" = B."+primaryKeyColumn);
					}
				}
				
				selectSqlStr += stagePrimaryKeys
						+" FROM "+schemaName+"."+tableName;
	
				deleteSqlStr += sourcePrimaryKeys.toString()+"";
				
				countBeforeDeleteSQLStr += countPrimaryKeys.toString()+")";
				// Drops every occurrence of the link name plus dot, leaving plain schema-qualified
				// names.
				deleteSqlStr = StringUtil.replaceAll(deleteSqlStr, dbLinkName+".", ""); 			
				countBeforeDeleteSQLStr = StringUtil.replaceAll(countBeforeDeleteSQLStr, dbLinkName+".", ""); 			
				
				log.debug("select statement  "+selectSqlStr);
				log.debug("delete statement  "+deleteSqlStr);
				
				Connection destinationConn = null;
				
				// Restores without a staging table delete through a connection from the apps
				// template for the destination repository; all other cases delete through the
				// passed template.
				if(("FULL_RESTORE".equalsIgnoreCase(processName) ||
						"JOB_RESTORE".equalsIgnoreCase(processName) || 
						"TXN_RESTORE".equalsIgnoreCase(processName)) 
						&& (stagingTableName != null && "NOT_AVAILABLE".equals(stagingTableName))
					){
					
					destinationConn = getJdbcTemplateForApps(definitionBean.getDestinationRepositoryId(), jobId).getDataSource().getConnection();
				}else{
					destinationConn = jdbcTemplate.getDataSource().getConnection();
				}
								
				// Row-count validation needs a real staging table name: non-blank and not the
				// marker value.
				if(stagingTableName != null 
						&& stagingTableName.trim().length() > 0
						&& !stagingTableName.equals(NOT_AVAILABLE)){
					
					if(validateRowCountBeforeDelete){
						// The count is stored for this job and table and then checked by
						// validateRowCount before the delete runs.
						Long rowCount = jdbcTemplate.queryForLong(countBeforeDeleteSQLStr);
						archiveMetadataDAO.updateRowCountInRowCountValidationTable(jobId, sourceMetaTableId, rowCount);
						archiveMetadataDAO.validateRowCount(jobId, sourceMetaTableId);
					}
				}
				
				// The source side always gets a new connection from the passed template; this
				// executeQuery closes both connections when done.
				executeQuery(
						jobId, 
						jobStepId,
						selectSqlStr, 
						deleteSqlStr, 
						jdbcTemplate.getDataSource().getConnection(), 
						destinationConn,
						type, 
						destinationTableName,
						definitionBean, 
						stagingTableName);
			}

		//FOR DELETE ARCHIVE , DO THE "DELETE...WHERE EXISTS" 
		}else{
			// Arguments change meaning here: schemaName and stagingTableName name the staging
			// table, while the destination schema and table become the table rows are deleted
			// from.
			deleteUsingExistsAndCommitInterval(
					jobId, 
					jobStepId,
					useRowId,
					sourceMetaTableId, 
					jdbcTemplate,
					definitionBean,
					metaTableSchema,
					schemaName,
					stagingTableName, /*STAGING TABLE NAME*/
					destinationSchemaName,
					destinationTableName);
		}
	}	

	/**
	 * Row-by-row delete: streams key values from the select on sourceConn and runs the
	 * parameterised delete on destinationConn once per row. The select columns must be in the same
	 * order as the delete's placeholders, because column i binds to placeholder i.
	 */
	protected void executeQuery(
			int jobId, int jobStepId, String selectStmt, String deleteStmt, 
			Connection sourceConn, Connection destinationConn, String statementType, 
			String tableName, /*SOURCE AND DESTINATION TABLENAME SAME*/
			DefinitionBean definitionBean, 
			String stagingTable) 
				throws Exception {
		
		PreparedStatement pStmt 			= null;
		PreparedStatement destinationPStmt 	= null;
		ResultSet rs			= null;
		
		// Interval comes from the destination repository's COMMIT_INTERVAL_DELETE; null or empty
		// gives -1, meaning commit only at the end, and a non-numeric value makes parseInt throw
		// before any work starts.
		String commitIntervalValue 	= definitionBean.getDestinationRepositoryAttribute("COMMIT_INTERVAL_DELETE").getAttributeValue();
		int commitInterval 			= 
			commitIntervalValue == null?-1:commitIntervalValue.length() > 0 ?Integer.parseInt(commitIntervalValue):-1;
		long count		= 0;
		long lastCommitCount	= 0;
		try{ 

			pStmt 	= sourceConn.prepareStatement("set ARITHABORT on");
			pStmt.executeUpdate();
			pStmt.close();

			pStmt 	= sourceConn.prepareStatement(selectStmt);
			rs		= pStmt.executeQuery();

			int countParams = 0;
			
			// The placeholder count is found by counting question marks in the delete text; each
			// row then binds that many leading result-set columns.
			for(int i = 0; i < deleteStmt.length(); i++){
				
				if('?' == deleteStmt.charAt(i)){
					countParams++;
				}
			}
			
			destinationPStmt 	= destinationConn.prepareStatement(deleteStmt);

			while(rs.next()){
				
				//START FROM 1		
				for(int i = 1; i <= countParams; i++){
					// Every value is bound as a string, leaving conversion to the key column's
					// type to the driver and server.
					destinationPStmt.setString(i, rs.getString(i));
				}

				count += destinationPStmt.executeUpdate();

				// Commits once the rows deleted since the last commit reach the interval. Example
				// with interval 1000 and one row per key: commits after 1000, 2000 and so on; a
				// key matching 3 rows adds 3 at once, so a commit can land past a multiple.
				if(commitInterval > 0){
					if(count - lastCommitCount >= commitInterval){
						destinationConn.commit();
						lastCommitCount = count;
					}
				}
			}

			// These final commits cover the rows deleted since the last interval commit.
			sourceConn.commit();
			destinationConn.commit();
			System.err.println("DELETED ROWS "+count);
			sourceConn.commit();
			logTableDeleted(jobStepId, tableName, count);
		}
		finally{

			// Resources close in reverse order of opening, and both connections are closed here,
			// so callers hand over connections meant for this call only.
			if(rs != null){
				rs.close();
			}

			if(pStmt != null){
				pStmt.close();
			}
			
			if(destinationPStmt != null){
				destinationPStmt.close();
			}

			if(sourceConn != null){
				sourceConn.close();
			}

			if(destinationConn != null){
				destinationConn.close();
			}
		}
	}

	/**
	 * Standalone setup run: replaces any arguments with fixed file locations, configures logging
	 * and the bean factory, fetches a template for repository 1, then opens a jTDS connection and
	 * runs one query.
	 */
	public static void main(String[] args) throws Exception{

		args = new String[5];
		args[0] = "D:/apache-tomcat-5.5.20/webapps/vallaza/WEB-INF/log4j.properties";
		args[1] = "D:/apache-tomcat-5.5.20/webapps/vallaza/WEB-INF/archive-core.xml";
		args[2] = "D:/apache-tomcat-5.5.20/webapps/vallaza/WEB-INF/amhome.properties";
		args[3] = "D:/apache-tomcat-5.5.20/webapps/vallaza/WEB-INF/quartz.properties";	
		

		Log4jConfigurer.initLogging(args[0]);
		
		Resource resource = new FileSystemResource(new File(args[1]));
		XmlBeanFactory factory = new XmlBeanFactory(resource);
		
		PropertyPlaceholderConfigurer cfg 	= new PropertyPlaceholderConfigurer();
		cfg.setLocation(new FileSystemResource(new File(args[2])));
		// Placeholders in the bean definitions are resolved from the properties file before the
		// factory is given to AMBeanFactory, which every DAO lookup above goes through.
		cfg.postProcessBeanFactory(factory);
		
		AMBeanFactory.setBeanFactory(factory);

		int jobId 	= 91;
		
		JdbcTemplate jdbcTemplate = getJdbcTemplateForApps(1, jobId);
		
		Class.forName( "net.sourceforge.jtds.jdbc.Driver" );
        Connection conn = DriverManager.getConnection("jdbc:jtds:sqlserver://192.168.141.102:1433", "sa", "<password>");
		Statement stmt = conn.createStatement();
		System.out.println("now execute ...");
		// WHERE 1 = 2 returns no rows, so this only shows whether the statement runs at all.
		stmt.executeQuery("select * from costpoint6.fin88.dbo.PS_LEDGER WHERE 1 = 2");
		System.out.println("got executed");
	}	
	
	/**
	 * Always uses the source repository's APPS_USERNAME attribute as the schema; the entity table
	 * bean is not consulted.
	 */
	@Override
	protected String getTableSchemaName(
			DefinitionBean definitionBean, EntityTableBean entityTableBean){
		return definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

	}
		
	/**
	 * Builds the head of a SQL Server join delete, e.g. schema dbo and table ORDERS give DELETE
	 * dbo."ORDERS" FROM , leaving the caller to append the table, alias and conditions.
	 */
	@Override
	protected String addSchemaNameAndTableNameToDeleteSqlStmt(
			String schemaName,
			String tableName){
		StringBuffer buf 	= new StringBuffer();
		buf.append("DELETE " + schemaName + "."+StringUtil.surroundWith(tableName, "\""));
		buf.append(" FROM ");
		return buf.toString();		
	}
	
	/**
	 * Set-based delete: removes rows from the source table that have a matching key in the staging
	 * table, either in one statement or, with a commit interval, in committed row-number ranges
	 * through the _T1 work table.
	 */
	protected void deleteUsingExistsAndCommitInterval(
			int jobId, 
			int jobStepId,
			String useRowId, 
			int sourceMetaTableId,
			JdbcTemplate jdbcTemplate, 
			DefinitionBean definitionBean,
			String metaTableSchema, /*REPOSITORY_SCHEMA*/
			String stagingSchemaName /*STAGING USERNAME*/,
			String stagingTableName, /*STAGING TABLE NAME*/
			String sourceSchemaName  /*SOURCE USERNAME*/,
			String sourceTableName /*SOURCE TABLE NAME*/
			) throws Exception{
				
				ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", 
						getHomePlatformId());

				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
						definitionBean.getSourcePlatformId());
				String dbLinkName = getDblinkName(jobId, jobStepId);

				JdbcTemplate jdbcTemplateForStaging = null;
				
				try{
			
					// Staging template opened here is closed in the finally block whichever path
					// runs.
					jdbcTemplateForStaging = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);

					List<String> primaryKeyColumns = 
						archiveMetadataDAO.getPrimaryKeyColumns(sourceMetaTableId);

					// This path reads COMMIT_INTERVAL_DELETE from the source repository, while the
					// row-by-row path reads it from the destination; 0 means one single delete.
					String commitIntervalValue 	= definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_DELETE").getAttributeValue();
					int commitInterval 			= 0;//TO NOT SPLIT THE RANGES
					
					if(commitIntervalValue != null 
							&& commitIntervalValue.length() > 0){
						commitInterval = Integer.parseInt(commitIntervalValue);
					}
					
					long insertCount = 0;
					// The work table is filled only when ranges will be used; insertCount is its
					// row count and the upper bound for the ranges.
					if(commitInterval > 0
							&& primaryKeyColumns != null && primaryKeyColumns.size() > 0){
						Object[] items 	= populateTempTable(jobId,
								jobStepId,
								metaTableSchema,
								sourceTableName,
								definitionBean,
								jdbcTemplateForStaging,
								stagingTableName,
								stagingSchemaName,
								primaryKeyColumns);
						insertCount 	= (Long)items[1];					
					}
					
					// Without key columns no delete runs, though the staging template is still
					// closed.
					if(primaryKeyColumns != null && primaryKeyColumns.size() > 0){
			
						List<ColumnBean> sourceTableColumns = 
							dbUtilsDAO.getColumnDetails(sourceTableName, sourceSchemaName, jdbcTemplate);
						
						String type 					= "DELETE_USING_PK";		
						String tempTableNameInStagingSchema1 		= stagingTableName+"_T1";
					
						StringBuffer stagePrimaryKeys	= new StringBuffer();
						StringBuffer sourcePrimaryKeys	= new StringBuffer();
						List<String> sourcePrimaryKeysList = new ArrayList<String>();
						List<String> stagePrimaryKeysList = new ArrayList<String>();
						
						// Fills the two lists with matching A-side and B-side key expressions,
						// nullable columns wrapped in COALESCE.
						getPrimaryKeyColumnList(sourceTableColumns, primaryKeyColumns, sourcePrimaryKeysList, stagePrimaryKeysList);
						
						StringBuffer buf 					= new StringBuffer();
						StringBuffer rowCountValidationSQL 	= new StringBuffer();
						
						buf.append("DELETE "+sourceSchemaName+"."+StringUtil.surroundWithQuotes(sourceTableName));
						buf.append(" FROM "+sourceSchemaName+"."+StringUtil.surroundWithQuotes(sourceTableName)+" A");
						buf.append(" WHERE EXISTS (SELECT 1 FROM ");
						
						rowCountValidationSQL.append("SELECT COUNT(*) FROM "+sourceSchemaName+"."+StringUtil.surroundWithQuotes(sourceTableName)+" A");
						rowCountValidationSQL.append(" WHERE EXISTS (SELECT 1 FROM ");

						// With an interval the EXISTS subquery reads the numbered work table;
						// otherwise it reads the staging table directly.
						if(commitInterval > 0){
							buf.append(stagingSchemaName+"."+StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1)+" B");						
							rowCountValidationSQL.append(stagingSchemaName+"."+StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1)+" B");						
						}else{
							buf.append(stagingSchemaName+"."+StringUtil.surroundWithQuotes(stagingTableName)+" B");	
							rowCountValidationSQL.append(stagingSchemaName+"."+StringUtil.surroundWithQuotes(stagingTableName)+" B");
						}
				
						buf.append(" WHERE ");
						rowCountValidationSQL.append(" WHERE ");
			
						for(int i = 0; i < sourcePrimaryKeysList.size(); i++){
							
							if(i > 0){
								buf.append(" AND ");
								rowCountValidationSQL.append(" AND ");
							}
							
							// Example for keys ID (not null) and CODE (nullable): A.ID = B.ID AND
							// COALESCE(A.CODE,' ') = COALESCE(B.CODE,' ').
							buf.append(sourcePrimaryKeysList.get(i)+ " = "+stagePrimaryKeysList.get(i));
							rowCountValidationSQL.append(sourcePrimaryKeysList.get(i)+ " = "+stagePrimaryKeysList.get(i));
						}
						
						// Only the delete gets the range filter; the validation count covers all
						// matching rows.
						if(commitInterval > 0){
							buf.append(" AND B.VALLAZA_ROWNUM BETWEEN ? AND ?");
						}
						
						buf.append(")");
						rowCountValidationSQL.append(")");
						String deleteStatement 	= buf.toString();
						deleteStatement			= StringUtil.replaceAll(deleteStatement, dbLinkName+".", "");

						// The count is recorded and validated before any range or single delete is
						// issued.
						if(validateRowCountBeforeDelete){
							String strRowCountValidationSQL 	= rowCountValidationSQL.toString();
							strRowCountValidationSQL			= StringUtil.replaceAll(strRowCountValidationSQL, dbLinkName+".", "");
							Long rowCount						= jdbcTemplate.queryForLong(strRowCountValidationSQL);
							archiveMetadataDAO.updateRowCountInRowCountValidationTable(jobId, sourceMetaTableId, rowCount);
							archiveMetadataDAO.validateRowCount(jobId, sourceMetaTableId);
						}
						
						// Ranges are inclusive and cover 1 to insertCount. Example with interval
						// 1000 and 2500 rows: 1-1000, 1001-2000, 2001-2500; with 500 rows only
						// 1-500.
						if(commitInterval > 0){
							long startRange 		= 1;
							long endRange 			= commitInterval;
							if(insertCount <= commitInterval){
								endRange = (int)insertCount;
							}

							long totalRowsDeleted 	= 0;
							
							if(insertCount > 0){
								while(true){
									
									// Each range uses its own connection, committed inside
									// executeRangeDelete and closed here, so ranges already done
									// stay committed if a later one throws.
									Connection rangeConn = jdbcTemplate.getDataSource().getConnection();
									try{
										totalRowsDeleted += executeRangeDelete(
											jobId,
											jobStepId, 
											deleteStatement, 
											rangeConn, 
											metaTableSchema,
											sourceTableName,
											startRange,
											endRange);
									}finally{
										rangeConn.close();
									}
											
										// Stops once the range just deleted reached the last row
										// number.
										if(endRange >= insertCount){
											break;
										}
										
										startRange = endRange + 1;
										//SINCE THE ENDRANGE IS INCLUDED AS PART OF THE TOTAL COUNT, 
										//WE HAVE TO REDUCE 1 FROM THE COMMIT-INTERVAL
										endRange = startRange + commitInterval - 1;
										
										if(endRange > insertCount){
											endRange = insertCount;
										}
									}
								}

							// Work table is dropped after the ranges; with zero inserted rows no
							// range runs but the table is still dropped.
							dbUtilsDAO.dropTable(
									StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), 
									stagingSchemaName, jdbcTemplateForStaging);
						} else{
							// Single statement with no placeholders; this executeQuery closes the
							// new connection it receives.
							executeQuery(
									jobId,
									jobStepId, 
									deleteStatement, 
									jdbcTemplate.getDataSource().getConnection(), 
									type,
									sourceSchemaName,
									sourceTableName, 
									definitionBean, 
									stagingTableName);
						}
					}
				}
				finally{
					// Runs after both paths and after any exception.
					closeJdbcTemplate(jdbcTemplateForStaging, 
							definitionBean.getSourceRepositoryId(), 
							jobId);
				}
			}
	
	/**
	 * Fills the work table with the staging table's key columns plus a sequential row number, and
	 * returns an array holding the column list and the inserted row count as a Long.
	 */
	private Object[] populateTempTable(
			int jobId, int jobStepId,
			String metaTableSchema,
			String tableName,
			DefinitionBean definitionBean,
			JdbcTemplate jdbcTemplate,
			String stagingTable,
			String stagingSchemaName,
			List<String> primaryKeyColumns) throws Exception{
        
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", 
        		definitionBean.getSourcePlatformId());
        
        DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", 
        		getHomePlatformId());
		
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO", 
				getHomePlatformId());
		String processName 			= archiveDefnDAO.getProcessName(definitionBean.getId());
		String sourceSchemaName="";
		  
		//PRODUCT FAMILY OF THE DESTINATION REPOSITORY
		int productFamilyId=repDAO.getProductFamilyId(definitionBean.getDestinationRepositoryId() );
		int refDataRepId=-1;
		
		//IF REF_DATA_REP_ID PROPERTY EXISTS AND IS NOT EMPTY 
		
		if(definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue() != null &&
			definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue().trim().length()>0){
		    	 
			refDataRepId=Integer.parseInt(definitionBean.getDestinationRepositoryAttribute(("REF_DATA_REP_ID")).getAttributeValue().trim());
		}		
		
		// Schema for reading the source table's columns: APPS_USERNAME for transaction restores;
		// otherwise the metadata schema when the destination's product family id is 1 and no
		// positive REF_DATA_REP_ID is set, else APPS_USERNAME.
		if("TXN_RESTORE".equals(processName)){
			sourceSchemaName=definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		}
		else{
		if(productFamilyId==1 && refDataRepId <= 0){
			sourceSchemaName=metaTableSchema;
		}
		else{
			log.debug("[populateTempTable] Using Application User for Siebel/PS/Custom");
			sourceSchemaName=definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
    	}
		}
	
		
		ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",
				definitionBean.getSourcePlatformId());
        RepositoryAttributeBean useMetaSchemaBean 	= definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
		
        // useMetaSchema can override that choice with the metadata schema.
        if(archiveMetadataDAOForSource.useMetaSchema( useMetaSchemaBean, productFamilyId)){
           	sourceSchemaName=metaTableSchema;
        }
        
		log.debug("[populateTempTable] Calling getColumnDetails for "+sourceSchemaName+"."+tableName);
		List<ColumnBean> columns = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName, jdbcTemplate);

		List<ColumnBean> tempTableColumns = new ArrayList<ColumnBean>();
		// Keeps the table's primary-key columns in the table's column order, not the key list's
		// order.
		for(ColumnBean columnBean : columns){
			for(String primaryKeyColumn : primaryKeyColumns){
				if(columnBean.getColumnName().equalsIgnoreCase(primaryKeyColumn)){
					tempTableColumns.add(columnBean);
					break;
				}
			}
		}

		// Extra INT, not-null key column holding the row number that the range delete filters on.
		ColumnBean columnBean = new ColumnBean();
		columnBean.setColumnName("VALLAZA_ROWNUM");
		columnBean.setColumnType("INT");
		columnBean.setNullable(false);
		columnBean.setPrimaryKey(true);
		tempTableColumns.add(columnBean);
		String tempTableNameInStagingSchema1 						= stagingTable+"_T1";
		
		// An existing work table is emptied and reused; otherwise it is created, with the staging
		// tablespace attribute passed for both tablespace arguments.
		if(dbUtilsDAO.doesTableExist(tempTableNameInStagingSchema1, stagingSchemaName, jdbcTemplate)){
			dbUtilsDAO.purgeTable(StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1), stagingSchemaName, jdbcTemplate);
		}else{
			dbUtilsDAO.createTable(jdbcTemplate, tempTableNameInStagingSchema1, stagingSchemaName, 
					tempTableColumns, 
					definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
					definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
					0);
		}

		String sql 	= "SELECT ";
		int i 		= 0;
		for(ColumnBean selectColumnBean : tempTableColumns){
			
			if(i > 0){
				sql += ",";
			}
			
			// The row number is ROW_NUMBER() ordered by the first key column, giving 1 to n, and
			// is selected last; other columns are selected by quoted name. Example for ID and
			// CODE: SELECT "ID","CODE",ROW_NUMBER() OVER (ORDER BY ID) FROM schema."STAGE" T.
			if("VALLAZA_ROWNUM".equals(selectColumnBean.getColumnName())){
				//Microsoft SQL Server does not directly have a system column for line number, so we added a row_number() function to give line number.
				sql += "ROW_NUMBER() OVER (ORDER BY " + primaryKeyColumns.get(0) +")";
			}
			else{
				sql +=  StringUtil.surroundWithQuotes(selectColumnBean.getColumnName());
			}
			i++;
		}
		
		sql += " FROM "+stagingSchemaName+"."+StringUtil.surroundWithQuotes(stagingTable)+" T";

		CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO", 
				definitionBean.getSourcePlatformId());
		log.debug("[populateTempTable] "+sql);

		String insertCommitIntervalValue 	= definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
		String fetchSizeValue				= definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
		String strInsertDop 				= definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
		
		logTableWorking(jobStepId, tempTableNameInStagingSchema1+" ["+tableName+"]");
		// Copies inside the staging repository: the same template, platform and repository serve
		// as both source and target.
		long insertCount 	= copyTableDataDAO.copyTableDataUsingJDBC(tempTableNameInStagingSchema1, stagingSchemaName, 
				tempTableColumns, sql, 
				jdbcTemplate, 
				jdbcTemplate, 
				definitionBean.getSourcePlatformId(),
				definitionBean.getSourcePlatformId(),
				definitionBean.getSourceRepositoryId(),
				definitionBean.getSourceRepositoryId(),
				insertCommitIntervalValue, 
				fetchSizeValue, 
				strInsertDop,
				null,
				false 
				);
		logTableInserted(jobStepId, tempTableNameInStagingSchema1+" ["+tableName+"]", insertCount);

		return new Object[]{tempTableColumns, new Long(insertCount)};
	}

	/**
	 * Deletes one row-number range: binds startRange and endRange to the two BETWEEN placeholders,
	 * commits, logs and returns the affected count. A SQL error is rethrown with the statement
	 * text; the statement is closed but the connection is left to the caller.
	 */
	protected long executeRangeDelete(
			int jobId, int jobStepId,
			String stmt, Connection conn, 
			String metaTableSchema,
			String tableName,
			long startRange,
			long endRange) 
				throws Exception {

		PreparedStatement pStmt = null;
		
		try{
			log.debug("[executeRangeDelete] "+stmt+" (using "+startRange+" and "+endRange+")");
			
			pStmt 	= conn.prepareStatement(stmt);
			logToDB(jobStepId, "Deleting rows "+startRange+ " to "+endRange+" from "+tableName);
			pStmt.setLong(1, startRange);
			pStmt.setLong(2, endRange);
			long count = pStmt.executeUpdate();
			log.info("[executeRangeDelete] "+count+" row(s) deleted from "+metaTableSchema+"."+tableName);
			log.info("[executeRangeDelete] COMMIT "+metaTableSchema+"."+tableName);
			conn.commit();
			logTableDeleted(jobStepId, tableName, count);
			
			return count;
		}catch(SQLException sqle){
			sqle.printStackTrace();
			throw new Exception("SQL exception '"+sqle.getMessage()+"' occurred while executing statement: "+stmt);
		}
		finally{
			if(pStmt != null){
				pStmt.close();
			}
		}
	}
	
	
	/**
	 * Builds matching A-side and B-side key expressions in primaryKeyColumns order; a key not
	 * found among the columns is treated as nullable and wrapped in COALESCE.
	 */
	protected void getPrimaryKeyColumnList(
			List<ColumnBean> columns,
			List<String> primaryKeyColumns,
			List<String> sourcePrimaryKeysList,
			List<String> stagePrimaryKeysList){
		
			for(String primaryKeyColumn : primaryKeyColumns){
		
				boolean isColumnNullable 	= true;
				String columnDataType		= "";
				
				for(ColumnBean columnBean : columns){
		
					if(columnBean.getColumnName().equalsIgnoreCase(primaryKeyColumn)){
						isColumnNullable	= columnBean.isNullable();
						columnDataType		= columnBean.getColumnType();
						break;
					}
				}
				
				if(isColumnNullable){
					sourcePrimaryKeysList.add("COALESCE(A."+primaryKeyColumn+",' ')");
					stagePrimaryKeysList.add("COALESCE(B."+primaryKeyColumn+",' ')");
				}else{
					sourcePrimaryKeysList.add("A."+primaryKeyColumn);
					stagePrimaryKeysList.add("B."+primaryKeyColumn);
				}
			}
		}	
}
