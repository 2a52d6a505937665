/*
 * Builds DB2 federated access to one schema's tables, using catalog-driven DDL that runs in a
 * fixed order through createSeamlessAccess. First it records the views that depend on the managed
 * tables, level by level, in the work table XA_OBJ_TEMP_TABLE. Then it creates nicknames and
 * column-listing views for the managed tables, optional nicknames for source items, and aliases
 * for source items not handled elsewhere. Next it recreates the recorded dependent views in order
 * of level, and finally drops the work table and the VIEWDEP nickname. Every DDL statement is
 * followed by executeCommit, so each object persists on its own even if a later step fails.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * DB2 variant of DataAccessDAOImpl. Every statement reads the DB2 SYSCAT catalog views or builds
 * DB2 DDL (nicknames, aliases), so it only suits DB2 platforms.
 */
public class DataAccessForDb2DAOImpl extends DataAccessDAOImpl {
	 
	/**
	 * &schemaName is filled with String.replaceAll, whose replacement string treats '$' and
	 * backslash specially. The schema names passed in must therefore be plain identifiers.
	 */
	private static final String CREATE_SCHEMA_SQL				 = "CREATE SCHEMA &schemaName";
	/**
	 * Callers use queryForObject, which throws when no row matches. That exception is swallowed,
	 * so a missing schema shows up as a null result.
	 */
	private static final String SCHEMA_QUERY_SQL				 = "SELECT DISTINCT SCHEMANAME FROM SYSCAT.SCHEMATA where SCHEMANAME = ?"; 
	private static final String VIEW_TEXT_SQL				     = "SELECT TEXT FROM SYSCAT.VIEWS WHERE VIEWSCHEMA = ? AND VIEWNAME = ?";
	private static final String TABLE_QUERY_SQL 				 = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ?";
	/**
	 * The placeholders are replaced one at a time. For example, target DA, nickname ORDERS, link
	 * SRV, remote schema ARC and table ORDERS give "CREATE NICKNAME DA.ORDERS FOR SRV.ARC.ORDERS".
	 */
	private static final String CREATE_NICKNAME_SQL				 = "CREATE NICKNAME &targetSchemaName.&targetNickName FOR &dbLink.&sourceSchemaName.&sourceTableName";
	
	
	/**
	 * The step order matters. The work table must be filled before the alias step, which excludes
	 * names listed in it, and before createDependentViews, which reads it. dropTempTables must
	 * come last.
	 */
	@Override
	protected void createSeamlessAccess(
			String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, 			
			String destinationSchemaName, 
			JdbcTemplate destinationJdbcTemplate,
			String dbLink, 
			String dataAccessUserName, 
			JdbcTemplate dataAccessJdbcTemplate, 
			int productFamilyVersionId,
			int productFamilyId, 
			int sourcePlatformId, 
			int destinationPlatformId, 
			boolean createViewsInSource,
			boolean createCombinedViews,
			int jobStepId,
			String actualTableOwner			
			
			) throws Exception {
		
	    // SYSCAT compares names exactly with '=', and DB2 stores unquoted identifiers in upper
	    // case. Upper-casing here lets the catalog lookups below match, so mixed-case input still
	    // works.
	    sourceSchemaName 		= sourceSchemaName.toUpperCase();
	    destinationSchemaName 	= destinationSchemaName.toUpperCase();
	    dataAccessUserName 		= dataAccessUserName.toUpperCase();
	    
	    // Create the required objects for all the processes to follow
		storeDependentViewDetailsInTempTable(sourceSchemaName, sourceJdbcTemplate, 
												   destinationSchemaName, destinationJdbcTemplate, 
												   dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
												   sourcePlatformId, destinationPlatformId, 
												   createViewsInSource,jobStepId);
		
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"*** Nicknames for Managed Tables *** ");
		
		// Create Nicknames for Managed Tables in DataAccess schema	 
		createNicknamesForManagedTables(sourceSchemaName, sourceJdbcTemplate, 
										      destinationSchemaName, destinationJdbcTemplate, 
										      dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
										      createViewsInSource,
										      createCombinedViews,
										      jobStepId);
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"*** views for Managed Tables *** ");
		
		// These views are built from the column metadata of the source schema's copy of each
		// managed table.
		createViewsForManagedTables(sourceSchemaName, sourceJdbcTemplate, 
							             destinationSchemaName, destinationJdbcTemplate, 
							             dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
							             createViewsInSource,
							             createCombinedViews,jobStepId);

		// Source-schema nicknames are only needed when the views live on the destination side.
		// When createViewsInSource is true the source objects are local, so this step is skipped.
		if (! createViewsInSource) {
			
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"*** Nicknames for Source schema objects in Destination *** ");			
			
			// Create Nicknames to SourceSchemaItems in DestinationSchema			 			 		
			createNickNamesForSourceSchemaItemsInDestination(sourceSchemaName, sourceJdbcTemplate, 
															 destinationSchemaName, destinationJdbcTemplate, 
															 dbLink, dataAccessUserName, dataAccessJdbcTemplate,
															 jobStepId);
		}
				
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"*** Aliases for Independent Source schema objects *** ");

		// Create aliases for Independent Source Schema Items
		createAliasesForIndependentSourceSchemaItems(sourceSchemaName, sourceJdbcTemplate, 
													      destinationSchemaName, destinationJdbcTemplate, 
													      dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
													      createViewsInSource,jobStepId);
		
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"*** Creating Dependent Views *** ");
		
		// Create dependent views
		createDependentViews(sourceSchemaName, sourceJdbcTemplate, 
								 destinationSchemaName, destinationJdbcTemplate, 
								 dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
								 sourcePlatformId, destinationPlatformId, 
								 createViewsInSource,jobStepId);

		// Drop the temp table and the VIEWDEP nickname
		dropTempTables(dataAccessUserName, 
					   sourceJdbcTemplate, 
					   destinationJdbcTemplate, 
					   sourcePlatformId, 
					   destinationPlatformId, 
					   createViewsInSource);
	}
	
	// Create Nicknames for Managed Tables in DataAccess schema
	private void createNicknamesForManagedTables(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
			 									 String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
			 									 String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			 									 boolean createViewsInSource,
			 									 boolean createCombinedViews,
			 									 int jobStepId) throws Exception {
		// Table names always come from the destination schema. The flag only decides which schema
		// receives the nicknames and which remote schema they point at.
		String sqlStr = "";
		List<String> managedTableList = null;

		// When the flag is true, the nicknames go into destinationSchemaName and point to
		// dbLink.destinationSchemaName.table. Otherwise they go into sourceSchemaName and point to
		// dbLink.sourceSchemaName.table.
		if(createViewsInSource){
			
			String destSchema = null;
			try{
				// Any exception, including the one for "no row", leaves destSchema null. The
				// schema is then created on the next lines.
				destSchema = dataAccessJdbcTemplate.queryForObject(SCHEMA_QUERY_SQL, new String[]{destinationSchemaName}, String.class);
			}catch(Exception ne){}
			
			if(destSchema == null){
				// For example, "ARC" gives "CREATE SCHEMA ARC".
				sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName" ,destinationSchemaName);
				dataAccessJdbcTemplate.execute(sqlStr);
				executeCommit(dataAccessJdbcTemplate);
			}
			
		    // Get existing Nicknames if any
			List<String> existingNicknames = getExistingObjects(destinationSchemaName, dataAccessJdbcTemplate,"N");
		    
		    // Get list of Managed Tables
			managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);
			
			// Calculate remaining Nicknames that are yet to be created
			managedTableList.removeAll(existingNicknames);
			
			// Create nicknames for managed tables
			for(String managedTableName : managedTableList){
				((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,managedTableName);
				
				// Example: ARC, ORDERS and link SRV give "CREATE NICKNAME ARC.ORDERS FOR
				// SRV.ARC.ORDERS". Because existing nicknames were removed from the list, a rerun
				// only creates the missing ones.
				sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", destinationSchemaName);
				sqlStr = sqlStr.replaceAll("&targetNickName",managedTableName);				 
				sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
				sqlStr = sqlStr.replaceAll("&sourceSchemaName",destinationSchemaName);
				sqlStr = sqlStr.replaceAll("&sourceTableName",managedTableName);
				
				dataAccessJdbcTemplate.execute(sqlStr);
				// Committing after each nickname keeps the ones already created if a later
				// statement fails.
				executeCommit(dataAccessJdbcTemplate);
			}
		}
		else{
			// Create the source schema if it does not exist yet
			String destSchema = null;
			try{
				// Same existence check as above, but for the schema that will hold the nicknames
				// in this branch.
				destSchema = dataAccessJdbcTemplate.queryForObject(SCHEMA_QUERY_SQL, new String[]{sourceSchemaName},String.class);
			}catch(Exception ne){}
			
			if(destSchema == null){
				sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName" ,sourceSchemaName);
				dataAccessJdbcTemplate.execute(sqlStr);
				executeCommit(dataAccessJdbcTemplate);
			}			
			
		    // Get existing Nicknames if any
			List<String> existingNicknames = getExistingObjects(sourceSchemaName, dataAccessJdbcTemplate,"N");
		    
		    // Get list of Managed Tables
			managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);
			
			// Calculate remaining Nicknames that are yet to be created
			managedTableList.removeAll(existingNicknames);
			
			// Create nicknames for managed tables
			for(String managedTableName : managedTableList){
				((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,managedTableName);
				// Example: SRC, ORDERS and link SRV give "CREATE NICKNAME SRC.ORDERS FOR
				// SRV.SRC.ORDERS". The table name comes from the destination list, but the remote
				// schema is sourceSchemaName.
				sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&targetNickName",managedTableName);				 
				sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
				sqlStr = sqlStr.replaceAll("&sourceSchemaName",sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&sourceTableName",managedTableName);				
				
				dataAccessJdbcTemplate.execute(sqlStr);
				executeCommit(dataAccessJdbcTemplate);
			}
		}
	}
	
	// Create views for all Managed Tables in DataAccess schema
	private void createViewsForManagedTables(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
			 								 String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
			 								 String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			 								 boolean createViewsInSource,
			 								 boolean createCombinedView,
			 								 int jobStepId) throws Exception {

		// Get list of existing views
		List<String> existingViewNames = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate,"V");
	    
	    // Get list of Managed Tables
	    List<String> managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);

		// Calculate remaining View Names that are yet to be created
	    managedTableList.removeAll(existingViewNames);
	    
	    // Statements are only collected here. They are executed after the loop, once every
	    // metadata connection has been closed.
	    String sqlStr = ""; 
	    List<String> createViewTextList = new ArrayList<String>();
	    for(String managedTableName : managedTableList){
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,managedTableName);
	    	// WHERE 1=2 returns no rows but still exposes the result-set metadata. This yields the
	    	// column list without reading any data.
	    	sqlStr = "SELECT * FROM " + sourceSchemaName + "." + managedTableName + " WHERE 1=2";	    	
	    	String createViewText = "CREATE VIEW " + dataAccessUserName + "." + managedTableName + " AS SELECT ";

			ResultSet rs = null;
			PreparedStatement pStmt = null;	   		
			Connection conn = null;
			try{
				// The connection is taken straight from the DataSource and closed in finally. The
				// template's own connection handling does not apply here.
				if(createViewsInSource)
					conn = sourceJdbcTemplate.getDataSource().getConnection();
				else
					conn = destinationJdbcTemplate.getDataSource().getConnection();

				pStmt = conn.prepareStatement(sqlStr);
	    		rs = pStmt.executeQuery();	    		
	    		ResultSetMetaData metaData = rs.getMetaData();
	    		int columnCount = metaData.getColumnCount();
	    		
	    		String colText ="";
	    		// Columns are joined with commas. For example, ID and NAME give "ID,NAME," and the
	    		// next step trims it to "ID,NAME".
	    		for(int i=1; i<=columnCount;i++){
	    			String columnName = metaData.getColumnName(i);
	    			colText = colText + columnName+",";
	    		}
	    		colText = colText.substring(0, colText.length()-1);
	    		// Example: "CREATE VIEW DA.ORDERS AS SELECT ID,NAME FROM ARC.ORDERS". With
	    		// createCombinedView this continues " UNION ALL SELECT ID,NAME FROM SRC.ORDERS",
	    		// so both schemas must share the same column names.
	    		createViewText = createViewText + colText + " FROM "+ destinationSchemaName + "."+managedTableName;
	    		if(createCombinedView)
	    			createViewText = createViewText + " UNION ALL SELECT "+colText + " FROM "+ sourceSchemaName + "."+managedTableName;
				
				createViewTextList.add(createViewText);
	    		
			}catch (SQLException se) {}
			finally {
				// Resources are closed in reverse order of opening. An exception thrown by close
				// propagates out of the method.
				if (rs != null) 	{rs.close();	rs = null;	}
				if (pStmt != null)	{pStmt.close(); pStmt = null;}
				if (conn != null)	{conn.close();	conn = null;}
			}
	    }	    
		// Views are created in list order on the data-access database.
		createViewsFromSqlStmtList(createViewTextList, dataAccessJdbcTemplate,jobStepId);
	    
	}
	
	
	
	// Create Nicknames to SourceSchemaItems in DestinationSchema
	private void createNickNamesForSourceSchemaItemsInDestination(String sourceSchemaName, 
			                                                      JdbcTemplate sourceJdbcTemplate,
			                                                      String destinationSchemaName,
			                                                      JdbcTemplate destinationJdbcTemplate,
			                                                      String dbLink,
			                                                      String dataAccessUserName, 
			                                                      JdbcTemplate dataAccessJdbcTemplate,
			                                                      int jobStepId) throws Exception{

		//Nicknames are created only for source schema items that do not exist yet
		//in the source schema or the DataAccess schema of the DataAccess database
		
		//find out source schema items exist in dataaccess user 
		String sqlStr = TABLE_QUERY_SQL + " OR TABSCHEMA = ?";
		// This query runs on the data-access database. It lists the names already present there in
		// either the source schema or the data-access schema.
		Object[] args = new Object[]{sourceSchemaName,dataAccessUserName};
		List<String> sourceSchemaItemsAlreadyCreated = dataAccessJdbcTemplate.queryForList(sqlStr, args, String.class);
		
		// The source schema is the first bind value, followed by one '?' per existing name. For
		// example, names A and B give "?,?" with args [SRC, A, B].
		List<Object> argList = new ArrayList<Object>();
		argList.add(sourceSchemaName);
		String commaSeparatedStr ="";
		for(String sourceSchemaItemAlreadyCreated : sourceSchemaItemsAlreadyCreated){
			commaSeparatedStr = commaSeparatedStr + "?,";
			argList.add(sourceSchemaItemAlreadyCreated);
		}
		if(commaSeparatedStr.length() > 0 ){
			commaSeparatedStr = commaSeparatedStr.substring(0,commaSeparatedStr.length()-1);			
		}
		
		// TABLE_QUERY_SQL + NOT IN (<Placeholders for above result as comma separated string>)
		sqlStr = TABLE_QUERY_SQL;
		args = argList.toArray();
		
		if(commaSeparatedStr.length() > 0 ){			
			// NOT IN is only added when at least one name exists, because an empty "NOT IN ()" is
			// not valid SQL. With no existing names, every table in the source schema is selected.
			sqlStr = sqlStr + " AND TABNAME NOT IN ("+ commaSeparatedStr + ")";		
		}

		// This query runs on the source database, so it returns source tables that have no
		// counterpart yet on the data-access side.
		List<String> sourceSchemaItemsToBeCreated = sourceJdbcTemplate.queryForList(sqlStr, args, String.class);
		
		for(String sourceSchemaItemToBeCreated : sourceSchemaItemsToBeCreated){
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,sourceSchemaItemToBeCreated);
			sqlStr = "CREATE NICKNAME " + sourceSchemaName +"."+ sourceSchemaItemToBeCreated + " FOR "+ dbLink + "." + sourceSchemaName + "." + sourceSchemaItemToBeCreated;
			
			// Example: SRC, T1 and link SRV give "CREATE NICKNAME SRC.T1 FOR SRV.SRC.T1". The
			// nickname has the same schema and name as the remote object.
			sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", sourceSchemaName);
			sqlStr = sqlStr.replaceAll("&targetNickName",sourceSchemaItemToBeCreated);				 
			sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
			sqlStr = sqlStr.replaceAll("&sourceSchemaName",sourceSchemaName);
			sqlStr = sqlStr.replaceAll("&sourceTableName",sourceSchemaItemToBeCreated);

			dataAccessJdbcTemplate.execute(sqlStr);	
			executeCommit(dataAccessJdbcTemplate);
		}		
	}

	// Create aliases for Independent Source Schema Items
	private void createAliasesForIndependentSourceSchemaItems(String sourceSchemaName, 
			                                                  JdbcTemplate sourceJdbcTemplate,
			                                                  String destinationSchemaName,
			                                                  JdbcTemplate destinationJdbcTemplate,
			                                                  String dbLink,
			                                                  String dataAccessUserName,
			                                                  JdbcTemplate dataAccessJdbcTemplate,
			                                                  boolean createViewsInSource,
			                                                  int jobStepId)throws Exception{

		//Aliases are created in DataAccess schema only for source schema items that:
		//	a) are not in the destination or DataAccess schema
		//	b) are not listed as dependent views in XA_OBJ_TEMP_TABLE
		
		String sqlStr = TABLE_QUERY_SQL  + " AND TABNAME NOT IN (" + TABLE_QUERY_SQL + ")";
		// The finished query selects source-schema names that are absent from the destination
		// schema, the data-access schema and the work table. The three '?' bind, in order, to the
		// source, destination and data-access schema names.
		sqlStr = sqlStr + " AND TABNAME NOT IN (" + TABLE_QUERY_SQL + ")";
		// This subquery reads XA_OBJ_TEMP_TABLE. The method therefore depends on
		// storeDependentViewDetailsInTempTable having run and on dropTempTables not having run
		// yet.
		sqlStr = sqlStr + "AND TABNAME NOT IN (SELECT OBJECT_NAME FROM "+ dataAccessUserName+"."+"XA_OBJ_TEMP_TABLE)";

		List<String> sourceItems = null;
		
		Object[] args = new Object[] { sourceSchemaName,destinationSchemaName,
										dataAccessUserName};
		
        //get source schema items
		sourceItems = dataAccessJdbcTemplate.queryForList(sqlStr, args, String.class);

		// Create Aliases
		for(String sourceItem : sourceItems){
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,sourceItem);
			// Example: "CREATE ALIAS DA.T2 FOR SRC.T2". The alias sits in the data-access schema
			// and resolves to the same-named object in the source schema.
			sqlStr = "CREATE ALIAS " +dataAccessUserName +"."+ sourceItem + " FOR "+ sourceSchemaName + "." + sourceItem;
			dataAccessJdbcTemplate.execute(sqlStr);
			executeCommit(dataAccessJdbcTemplate);
		}
	}	
	
	
	// Store details of dependent views of Managed Tables in DataAccess schema
	private void storeDependentViewDetailsInTempTable(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
			                                          String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
			                                          String dbLink, String dataAccessUserName, 
			                                          JdbcTemplate dataAccessJdbcTemplate,			                                           
		                                              int sourcePlatformId,
			                                          int destinationPlatformId,
			                                          boolean createViewsInSource,
			                                          int jobStepId)throws Exception{
		
		
		// The DBUtilsDAO is chosen for the platform of the side that holds the views.
		DBUtilsDAO dbUtilsDAO = null;
		if(createViewsInSource)
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);		
		else
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",destinationPlatformId);			
			
		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,"XA_OBJ_TEMP_TABLE");
		
		//Recreate XA_OBJ_TEMP_TABLE table in DataAccess schema
	    if(dbUtilsDAO.doesTableExist("XA_OBJ_TEMP_TABLE",dataAccessUserName, dataAccessJdbcTemplate))
	    	dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE",dataAccessUserName, dataAccessJdbcTemplate);
	   
	    // Any existing copy was dropped just above, so each run starts from an empty work table
	    // with no rows left from an earlier run.
	    String sqlStr = "CREATE TABLE "+ dataAccessUserName + "." + "XA_OBJ_TEMP_TABLE(OBJECT_NAME VARCHAR(2000),OBJECT_TYPE VARCHAR(2000),"+
	    				"OBJECT_OWNER VARCHAR(2000),DEPENDENCE_LEVEL INTEGER)";
		
		dataAccessJdbcTemplate.execute(sqlStr);
		executeCommit(dataAccessJdbcTemplate);
	    
    	AMJdbcTemplate amJdbcTemplate = getAmJdbcTemplate();

		// Get list of Managed Tables
	    List<String> managedTableList = getManagedTableList(destinationSchemaName, destinationJdbcTemplate);
		
    	// Get list of Meta Tables for the Managed Tables
	    Object args[] = new Object[managedTableList.size()];
	    // This needs at least one managed table, because get(0) on an empty list throws
	    // IndexOutOfBoundsException. Example: three tables give "?,?,?" and args holding the three
	    // names.
	    args[0] = managedTableList.get(0);
	    String questionMarkList = "?";
	    for(int i=1; i<managedTableList.size();i++){
	    	questionMarkList = questionMarkList + ",?";
	    	args[i] = managedTableList.get(i);
	    }

	    // The statement text is looked up by key for the home platform. Its &questionMarkList
	    // placeholder receives the '?' list built above.
	    sqlStr = amJdbcTemplate.getStatement("ARCHIVE#DATA_ACCESS#META_TABLES#SELECT", 
	    		getHomePlatformId());
	    
	    sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", questionMarkList);
	    
		
		// Each row is mapped to its META_TABLE_NAME column. The list is later read by index, in
		// parallel with managedTableList.
		List<String> managedTableAndSchemaNameList =  amJdbcTemplate.query(sqlStr, args, new RowMapper(){
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException{
				String tableName = rs.getString("META_TABLE_NAME");
				return tableName;
	 		}
		});
		
		// When views are not created in Source, the source VIEWDEP table is read
		// through a Nickname in the DataAccess schema.
		if(!createViewsInSource){
			// Create Nickname to VIEWDEP table which is in SYSCAT in DataAccess schema
			sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", dataAccessUserName);
			// Result: "CREATE NICKNAME DA.XA_TEMP_VIEWDEP_NN FOR SRV.SYSCAT.VIEWDEP". This lets
			// the data-access database read the remote dependency catalog.
			sqlStr = sqlStr.replaceAll("&targetNickName","XA_TEMP_VIEWDEP_NN");				 
			sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
			sqlStr = sqlStr.replaceAll("&sourceSchemaName","SYSCAT");
			sqlStr = sqlStr.replaceAll("&sourceTableName","VIEWDEP");			
			
			dataAccessJdbcTemplate.execute(sqlStr);
			executeCommit(dataAccessJdbcTemplate);
			
		}		
		// Populating Level-1 entries (Views directly dependent on managed tables) in temp table XA_OBJ_TEMP_TABLE
		sqlStr =  " INSERT INTO " + dataAccessUserName + "." + "XA_OBJ_TEMP_TABLE" + 
				  " (OBJECT_NAME, OBJECT_TYPE,OBJECT_OWNER,DEPENDENCE_LEVEL)    "+
	  			  " SELECT VIEWNAME,'VIEW',VIEWSCHEMA, 1 "+
	  			  " FROM ";

		// The dependency rows are read either through the nickname created above or from the local
		// SYSCAT.VIEWDEP, matching where the views are created.
		if(!createViewsInSource)		  			 
	  		sqlStr+=dataAccessUserName + "." + "XA_TEMP_VIEWDEP_NN";		// Nickname from DataAccess schema to VIEWDEP in SYSCAT (DB2)
		else
	  		sqlStr += " SYSCAT.VIEWDEP ";												// VIEWDEP in source SYSCAT (DB2)

		sqlStr+=  "  WHERE VIEWSCHEMA = ?"+										
				  "   AND BNAME IN"+				 							
				  "   ( ?";
		
		
		// Slot 0 holds the view schema. Slots 1 to n hold the first comma-separated token of each
		// META_TABLE_NAME value; for example "A,B" binds "A". The query text already has the first
		// '?', so the loop adds ",?" for each further table.
		args = new Object[managedTableList.size() + 1];
		args[0] = sourceSchemaName;
		StringTokenizer tokenizer = new StringTokenizer(managedTableAndSchemaNameList.get(0),",");
		args[1] = tokenizer.nextToken();
		
		// This reads managedTableAndSchemaNameList at every index below managedTableList.size().
		// That list must therefore have at least as many rows as there are managed tables.
		for(int i=1; i<managedTableList.size();i++){
			sqlStr += ",?";
			tokenizer = new StringTokenizer(managedTableAndSchemaNameList.get(i),",");											
			args[i+1] = tokenizer.nextToken();
	    }
		sqlStr = sqlStr + ")";

	  	// This inserts level 1: views in the source schema whose base object (BNAME) is one of the
	  	// bound names.
	  	dataAccessJdbcTemplate.update(sqlStr, args);
		executeCommit(dataAccessJdbcTemplate);
	  				 							  	  		
	  	// Populating Level-n dependent views on Level 1 views into temp table XA_OBJ_TEMP_TABLE
		sqlStr =  new StringBuilder().append("INSERT INTO ").append(dataAccessUserName).append(".").
										append("XA_OBJ_TEMP_TABLE").
											append(" (OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL) ").
											append(" SELECT D.VIEWNAME,'VIEW', D.VIEWSCHEMA ,DEPENDENCE_LEVEL_PARAM ").
											append(" FROM ").
		  								toString();	    


	  	if(!createViewsInSource)
	  		sqlStr  = new StringBuilder().append(sqlStr).
	  										append(dataAccessUserName).append(".").
	  											append("XA_TEMP_VIEWDEP_NN").
	  											append(" D ").
	  									  toString();

	  	else
	  		sqlStr  = sqlStr + " SYSCAT.VIEWDEP D ";

	  	// Only dependencies within the same schema are followed (VIEWSCHEMA = BSCHEMA). The base
	  	// name must be a view already recorded at the level bound to the second '?'.
	  	sqlStr  = new StringBuilder().append(sqlStr).
	  										append(" WHERE D.VIEWSCHEMA= ? ").
	  											append(" AND D.VIEWSCHEMA = D.BSCHEMA ").
	  											append(" AND D.BNAME IN  ").append("(SELECT ATT1.OBJECT_NAME ").
	  											append(" FROM ").append(dataAccessUserName).append(".").
	  												append("XA_OBJ_TEMP_TABLE").append(" ATT1 ").
	  														append(" WHERE ATT1.DEPENDENCE_LEVEL = ?").
	  														append(" ) ").
	  								  toString();

	  	// args[1] is a placeholder here and is overwritten with the level on each pass of the
	  	// loop.
	  	int initialLevel = 1;			// level for the very next level of views dependent on Managed Tables, i.e, level-1 views.
	  	args = new Object[] {sourceSchemaName,""};	
	  										// Views depending on level-n views are inserted with level n+1,
	  										// until no more rows are inserted
	  	while(true){
	  		// The new level cannot be a bind parameter in the select list, so
	  		// DEPENDENCE_LEVEL_PARAM is replaced textually. The original sqlStr keeps the token
	  		// for the next pass.
	  		String sqlStmt = sqlStr.replace("DEPENDENCE_LEVEL_PARAM", Integer.toString(initialLevel+1));
	  		args[1] = initialLevel;																// Level for DEPENDENCE_LEVEL
	  		// Trace: with V1 at level 1, V2 on V1 and V3 on V2, the passes insert V2 at 2, then V3
	  		// at 3, then nothing, and the loop ends. Rows are not deduplicated, so a view
	  		// reachable through paths of different lengths gets one row per level.
	  		int rowCount  =	dataAccessJdbcTemplate.update(sqlStmt, args);						// No of rows inserted into XA_OBJ_TEMP_TABLE
	  		executeCommit(dataAccessJdbcTemplate);
	  		if(rowCount==0) break;  		
	  		initialLevel++;																        // Level for the very next dependent view level. 
	  	}
	    				
	}
	
	
	/**
	 * Rebuilds each recorded dependent view in the data-access schema from its source definition.
	 * The work table is read in ascending level order so that base views exist before the views
	 * that use them.
	 */
	private void createDependentViews(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
			                          String destinationSchemaName, JdbcTemplate destinationJdbcTemplate,
			                          String dbLink,String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			                          int sourcePlatformId,int destinationPlatformId,
			                          boolean createViewsInSource,
			                          int jobStepId)throws Exception{
										 
		// Names of views already in the data-access schema. removeAll drops every occurrence of
		// these from the work-table list, including duplicates.
		List<String> existingViews = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
		String sqlStr =	   new StringBuilder().append("SELECT OBJECT_NAME FROM ").append(dataAccessUserName).append(".").
						      					append("XA_OBJ_TEMP_TABLE").
					      								append(" ORDER BY DEPENDENCE_LEVEL").
								    		  toString();
		List<String> dependentViews = dataAccessJdbcTemplate.query(sqlStr, new RowMapper(){
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException{
							return rs.getString("OBJECT_NAME");
				 		}
				});
		
		//Eliminate the views(create view statement) if available as existing views.
		dependentViews.removeAll(existingViews);
	    
		String viewText = "";		
		Object[] args = new Object[] { sourceSchemaName, "" };
		List<String> viewTextList = new ArrayList<String>();
		
		for(String dependentView : dependentViews){
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,dependentView);
	    	args[1] = dependentView;
			// Each definition is read from SYSCAT.VIEWS on the source database. queryForObject
			// throws if the view is not found there, which aborts the method.
			viewText = sourceJdbcTemplate.queryForObject(VIEW_TEXT_SQL, args, String.class);
			viewTextList.add(viewText);
		}	
		new ArrayList<String>();
		// j walks dependentViews in step with viewTextList. Both lists were filled in the same
		// order, so index j names the view whose text is being processed.
		int j =0;
		for(String viewText1 : viewTextList){
			String dependentView = dependentViews.get(j);
			((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,dependentView);			
			String createViewText = "CREATE VIEW "+dataAccessUserName+".";
			try{
				
				// The drop is attempted before each create, and any failure is ignored. A view
				// that does not exist therefore does not stop the loop.
				dataAccessJdbcTemplate.execute(" DROP VIEW "+ dataAccessUserName+ "." +dependentView);
				executeCommit(dataAccessJdbcTemplate);
			}catch(Exception e){}
			
		    // This keeps the text after the first "CREATE VIEW " and places the DataAccess schema
		    // in front. For example, "CREATE VIEW V1 AS SELECT ..." becomes "CREATE VIEW DA.V1 AS
		    // SELECT ...". A source schema prefix on the view name is dropped.
		    int startIndex = viewText1.indexOf("CREATE VIEW ") + "CREATE VIEW ".length();			//locate the end of CREATE VIEW and obtain the view name and body.
		    viewText1 = viewText1.substring(startIndex);
		    if(viewText1.startsWith(sourceSchemaName+".")){
		    	viewText1 = viewText1.substring(sourceSchemaName.length()+1);
		    }
		    
			// Unqualified objects inside the body are not rewritten, so they resolve against the
			// data-access schema's rules.
			dataAccessJdbcTemplate.execute(createViewText+viewText1);
			executeCommit(dataAccessJdbcTemplate); 	
			j++;
		}
	}
	
	
	/**
	 * Runs fully built CREATE VIEW statements in list order, with a commit after each.
	 */
	private void createViewsFromSqlStmtList(List<String> createViewStmts, JdbcTemplate jdbcTemplate, int jobStepId) throws SQLException{

		for(String createViewStmt : createViewStmts){

			// The view name is the text between "CREATE VIEW " and the next space. For example,
			// "CREATE VIEW DA.ORDERS AS ..." gives "DA.ORDERS". The name is used only for the log
			// entry.
			int startIndex = "CREATE VIEW ".length();
			int endIndex   = createViewStmt.indexOf(" ", startIndex);
			String viewName= createViewStmt.substring(startIndex, endIndex);
			
    		((AMEngineLogAdvice)AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId,viewName);
			
			jdbcTemplate.execute(createViewStmt);
			executeCommit(jdbcTemplate);
		}
	}
	
	/**
	 * Returns every SYSCAT.TABLES name in the schema, of every object type. Callers later call
	 * removeAll on this list.
	 */
	private List<String> getManagedTableList(String destinationSchemaName, 
            								 JdbcTemplate destinationJdbcTemplate){
		List<String> managedTableList = new ArrayList<String>();
		String sqlStr = TABLE_QUERY_SQL;
	    Object[] args = new Object[] { destinationSchemaName };
		
	    managedTableList = destinationJdbcTemplate.queryForList(sqlStr, args, String.class);
		
	    return managedTableList;
	}

	
	/**
	 * type is matched against the SYSCAT.TABLES TYPE column. Callers pass "N" for nicknames and
	 * "V" for views.
	 */
	private List<String> getExistingObjects(String schemaName, JdbcTemplate jdbcTemplate, String type){
		
		List<String> existingObjects = new ArrayList<String>();
		
		String sql = TABLE_QUERY_SQL + " AND TYPE = ?";
		Object args[] = new Object[]{schemaName, type};
		
		existingObjects = jdbcTemplate.queryForList(sql, args, String.class);	
		
		return existingObjects;
	}


	/**
	 * The schema's objects are dropped through the source template when createViewsInSource is
	 * true, and through the destination template otherwise.
	 */
	private void dropTempTables(String dataAccessSchemaName, 
								JdbcTemplate sourceJdbcTemplate,
								JdbcTemplate destinationJdbcTemplate,
								int sourcePlatformId,
								int destinationPlatformId,
								boolean createViewsInSource) throws Exception{
		
		JdbcTemplate dataAccessJdbcTemplate = null;
		DBUtilsDAO dbUtilsDAO = null;
		if(createViewsInSource){
			dataAccessJdbcTemplate = sourceJdbcTemplate;
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
		}
		else{
			dataAccessJdbcTemplate = destinationJdbcTemplate;
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",destinationPlatformId);			
		}
			
	    // The work table is dropped without checking that it exists.
	    // storeDependentViewDetailsInTempTable always creates it earlier in the same run.
	    dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE",dataAccessSchemaName, dataAccessJdbcTemplate);
	    if(!createViewsInSource) {
	    	// The nickname name is unqualified, so DB2 resolves it against the connection's
	    	// current schema.
	    	String sqlStr = "DROP NICKNAME XA_TEMP_VIEWDEP_NN";
	    	dataAccessJdbcTemplate.execute(sqlStr);
			executeCommit(dataAccessJdbcTemplate);
	    }
	}
	
	/**
	 * Commits on whatever connection the template's DataSource hands out. The finally block makes
	 * sure that connection is closed even when commit throws.
	 */
	private void executeCommit(JdbcTemplate jdbcTemplate) throws SQLException{
		
		Connection conn = jdbcTemplate.getDataSource().getConnection();
		try {
			conn.commit();
		} finally {
			conn.close();
		}
		
	}
}
