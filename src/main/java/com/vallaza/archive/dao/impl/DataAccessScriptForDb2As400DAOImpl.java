/*
 * Builds DB2 for IBM i access objects so that one user's schema exposes managed tables and their
 * dependent views. The public entry point runs several steps in a fixed order. It fills the work
 * table XA_OBJ_TEMP_TABLE with views that depend on managed tables, level by level. Next it
 * creates one view per managed table, then synonyms for the remaining source objects, and finally
 * it re-creates the recorded dependent views. Each step either executes its statements and commits
 * or appends them to a script file. In script mode the field objectNames carries the names already
 * written from one step to the next, so a later step does not write them again.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.util.StringUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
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
 * Overrides the generic seamless-access flow with DB2 for IBM i catalog queries against QSYS2
 * views, and sends every generated statement either to the database or to a script writer.
 */
public class DataAccessScriptForDb2As400DAOImpl extends DataAccessScriptDAOImpl {

	/**
	 * The SQL templates use &-prefixed tokens that are filled in by text replacement, not by bind
	 * parameters.
	 */
	private static final String CREATE_SCHEMA_SQL = "CREATE SCHEMA &schemaName";
	private static final String SCHEMA_QUERY_SQL = "SELECT DISTINCT TABLE_SCHEMA FROM QSYS2.SYSTABLES where TABLE_SCHEMA = ?"; 
	private static final String VIEW_TEXT_SQL = "SELECT VIEW_DEFINITION FROM QSYS2.SYSVIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
	private static final String TABLE_QUERY_SQL = "SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ?";
	/**
	 * Example with target S, nickname T, no link, source schema S2 and table T: removing
	 * "&dbLink." and filling the other tokens gives "CREATE SYNONYM S.T FOR S2.T".
	 */
	private static final String CREATE_NICKNAME_SQL = "CREATE SYNONYM &targetSchemaName.&targetNickName FOR &dbLink.&sourceSchemaName.&sourceTableName";
	/**
	 * A link value equal to this sentinel, in any letter case, means the two schemas are reached
	 * without a database link.
	 */
	private static final String NO_DB_LINK = "NONE";
	/**
	 * In script mode this list holds the object names already written to the script, so later
	 * steps can skip duplicates. Each script-mode call resets it, and createViewsForManagedTables
	 * replaces it with its own list.
	 */
	private List<String> objectNames = null;
	
	@Override
	protected void createSeamlessAccess(String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, 
			String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate,
			String dbLink,
			String dataAccessUserName,
			JdbcTemplate dataAccessJdbcTemplate,
			int productFamilyVersionId,
			int productFamilyId, int sourcePlatformId,
			int destinationPlatformId,
			boolean createViewsInSource,
			boolean createCombinedViews,
			boolean generateScript,
			String scriptLocation)throws Exception {
		// In script mode the file is opened for appending, and it first sets CURRENT SQLID to the
		// data access user as given, before that name is uppercased.
		PrintWriter createScriptWriter = null;
		if(generateScript){
			createScriptWriter = getFileWriter(scriptLocation, true);
			createScriptWriter.println("SET CURRENT SQLID = \""+dataAccessUserName+"\";");
			createScriptWriter.println();
			objectNames = new ArrayList<String>();			
		}
		try{
		// Any letter case of "NONE" is turned into a null link.
		if(NO_DB_LINK.equalsIgnoreCase(dbLink)){
			dbLink = null;
		}
		
		// Any other link aborts the job with a warnings exception; the finally block below still
		// closes the script writer.
		if(dbLink != null){
			throw new CompletedWithWarningsException("Seamless access between two DB2 systems linked thru  database link is not supported via this job. "
					+ "Please consult the Informatica Support Team for the details.");
		}		
		// Uppercased because the name is later compared with TABLE_SCHEMA values, and DB2 stores
		// unquoted identifiers in uppercase.
		dataAccessUserName = dataAccessUserName.toUpperCase();	
		
		//populating the temporary table with the dependent views and their details
		
		storeDependentViewDetailsInTempTable(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, 
				dataAccessUserName, dataAccessJdbcTemplate, sourcePlatformId, destinationPlatformId, createViewsInSource, generateScript, createScriptWriter);
		
		// At this point dbLink is always null, since a non-null link has already thrown, so this
		// nickname step is skipped.
		if(dbLink != null){
			createNicknamesForManagedTables(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink,
					dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, createCombinedViews, generateScript, createScriptWriter);
		}
		
		createViewsForManagedTables(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, 
				dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, createCombinedViews, generateScript, createScriptWriter);
		
		if(!createViewsInSource && dbLink != null){
			createNickNamesForSourceSchemaItemsInDestination(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink,
					dataAccessUserName, dataAccessJdbcTemplate, generateScript, createScriptWriter);
		}
		// Aliases are created after the managed-table views, so that script mode can skip names
		// that objectNames already holds.
		createAliasesForIndependentSourceSchemaItems(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink,
				dataAccessUserName, dataAccessJdbcTemplate, createViewsInSource, generateScript, createScriptWriter);
		// Dependent views come last because their definitions may refer to the views and synonyms
		// created above.
		createDependentViews(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink,
				dataAccessUserName, dataAccessJdbcTemplate, sourcePlatformId, destinationPlatformId, createViewsInSource, generateScript, createScriptWriter);
		
		// The work tables are dropped only in execute mode. In script mode XA_OBJ_TEMP_TABLE,
		// which was created or cleared for real, stays in place.
		if(generateScript){
			createScriptWriter.flush();
			createScriptWriter.close();
		}else{
			// drop the temporary tables 
			dropTempTables(dataAccessUserName,sourceJdbcTemplate,destinationJdbcTemplate,sourcePlatformId,destinationPlatformId,createViewsInSource,generateScript);
		}
		}finally{
			// This runs on success and on failure. Closing a PrintWriter a second time has no
			// effect.
			if(createScriptWriter != null){
				createScriptWriter.close();
			}
		}
		
	}

	/**
	 * Makes sure the target schema exists, then creates one synonym per managed table that does
	 * not yet exist as a type "N" object in that schema. The destination schema is used when views
	 * go to the source, and the source schema is used otherwise.
	 */
	private void createNicknamesForManagedTables(String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			boolean createViewsInSource,boolean createCombinedViews,
			boolean generateScript,PrintWriter createScriptWriter)throws Exception {
		String sqlStr = "";
		List<String> managedTableList = null;
		
		String destSchema;
		
		if (createViewsInSource) {
			
			destSchema = null;
			try{
				// queryForObject throws when no row matches. The exception is swallowed, so a null
				// destSchema means the schema was not found and must be created.
				destSchema = dataAccessJdbcTemplate.queryForObject(SCHEMA_QUERY_SQL, new String[]{destinationSchemaName}, String.class);
			}catch(Exception e){
				
			}	
			if(destSchema == null){
				sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName", destinationSchemaName);
				
				if(generateScript){
					createScriptWriter.println(sqlStr+";");
				}else{
					dataAccessJdbcTemplate.execute(sqlStr);
					executeCommit(dataAccessJdbcTemplate);
				}
			}
			
			List<String> existingNicknames = getExistingObjects(destinationSchemaName, dataAccessJdbcTemplate, "N");
			
			managedTableList = getManagedTableList(destinationSchemaName,destinationJdbcTemplate);
			// Tables that already have a matching type "N" object are removed, so a repeated run
			// only adds the missing ones.
			managedTableList.removeAll(existingNicknames);
			for (String managedTableName: managedTableList) {
				sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", destinationSchemaName);
				sqlStr = sqlStr.replaceAll("&targetNickName", managedTableName);
				if(dbLink == null){
					// Without a link, the token and its trailing dot are removed together; in this
					// regex the dot matches any single character, here the literal dot.
					sqlStr = sqlStr.replaceAll("&dbLink.", "");
				}else{
					sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
				}
				sqlStr = sqlStr.replaceAll("&sourceSchemaName", destinationSchemaName);
				sqlStr = sqlStr.replaceAll("&sourceTableName", managedTableName);
				if(generateScript){
					createScriptWriter.println(sqlStr+";");
				}else{
					dataAccessJdbcTemplate.execute(sqlStr);
					executeCommit(dataAccessJdbcTemplate);
				}
			} // for (String managedTableName: managedTableList)
			
		}else{
			destSchema = null;
			try{
				destSchema = dataAccessJdbcTemplate.queryForObject(sqlStr, new String[]{sourceSchemaName}, String.class);
			}catch(Exception e){
				
			}	
			if(destSchema == null){
				sqlStr = CREATE_SCHEMA_SQL.replaceAll("&schemaName", sourceSchemaName);
				
				if(generateScript){
					createScriptWriter.println(sqlStr+";");
				}else{
					dataAccessJdbcTemplate.execute(sqlStr);
					executeCommit(dataAccessJdbcTemplate);
				}
			}
			
			// In this branch the table names for the source schema are read through the
			// destination template.
			List<String> existingNicknames = getExistingObjects(sourceSchemaName, dataAccessJdbcTemplate, "N");
			
			managedTableList = getManagedTableList(sourceSchemaName,destinationJdbcTemplate);
			
			managedTableList.removeAll(existingNicknames);
			
			for (String managedTableName: managedTableList) {
				sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&targetNickName", managedTableName);
				if(dbLink == null){
					sqlStr = sqlStr.replaceAll("&dbLink.", "");
				}else{
					sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
				}
				sqlStr = sqlStr.replaceAll("&sourceSchemaName", sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&sourceTableName", managedTableName);
				if(generateScript){
					createScriptWriter.println(sqlStr+";");
				}else{
					dataAccessJdbcTemplate.execute(sqlStr);
					executeCommit(dataAccessJdbcTemplate);
				}
			} // for (String managedTableName: managedTableList)
			
		} // (createViewsInSource) {
	}

	/**
	 * For each managed table, builds "CREATE VIEW user.table AS SELECT cols FROM dest.table". When
	 * combined views are requested, it appends "UNION ALL" with the same columns taken from the
	 * source schema. All statements are collected first and then run or written together.
	 */
	private void createViewsForManagedTables(String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			boolean createViewsInSource,boolean createCombinedView,
			boolean generateScript,PrintWriter createScriptWriter)throws Exception {
		String sqlStr = null;
		Connection conn = null;
		
		// In script mode the view names already in the user schema are merged with the names
		// written so far. objectNames then points to this merged list, so the alias step skips
		// these names.
		List<String> existingViewNames = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
		if(generateScript){
			existingViewNames.addAll(objectNames);
		}
		objectNames = existingViewNames;
		List<String> managedTableList = getManagedTableList(destinationSchemaName,destinationJdbcTemplate);

		// A managed table whose name already exists as a view in the user schema is skipped.
		managedTableList.removeAll(existingViewNames);		

		sqlStr = "";
		List<String> createViewTextList = new ArrayList<String>();
		for (String managedTableName: managedTableList) {
			// The condition 1=2 returns no rows, so the query only yields column metadata of the
			// source table.
			sqlStr = "SELECT * FROM "+sourceSchemaName+"."+managedTableName+" WHERE 1=2";
			String createViewText = "CREATE VIEW " + dataAccessUserName+"."+managedTableName+" AS SELECT ";
	
			ResultSet rs = null;
			PreparedStatement pStmt = null;
			try{
			    if(createViewsInSource){
					conn  = sourceJdbcTemplate.getDataSource().getConnection();	
				} else {	
					conn = destinationJdbcTemplate.getDataSource().getConnection();
				}
			    pStmt = conn.prepareStatement(sqlStr);
			    rs = pStmt.executeQuery();
			    ResultSetMetaData metaData = rs.getMetaData();
			    int columnCount = metaData.getColumnCount();

			    String colText = "";
			    for (int i=1;i <= columnCount; i++) {
			    	String columnName = metaData.getColumnName(i);
			    	colText +=columnName+",";
			    }
			    // Drops the trailing comma: columns A and B give "A,B," and then "A,B".
			    colText = colText.substring(0,colText.length()-1);
		    	// Example with user U, table T, destination D and source S: "CREATE VIEW U.T AS
		    	// SELECT A,B FROM D.T", plus " UNION ALL SELECT A,B FROM S.T" for a combined view.
		    	createViewText+= colText+" FROM "+destinationSchemaName+"."+managedTableName;
		    	if(createCombinedView){
		    		createViewText+= " UNION ALL SELECT "+colText+" FROM "+sourceSchemaName+"."+managedTableName;
		    	}
		    	createViewTextList.add(createViewText);
		    	if(generateScript){
		    		objectNames.add(managedTableName);
				}
			} catch (SQLException e) {
				
			}finally {
				if(rs != null){
					rs.close();
				}
				if(pStmt != null){
					pStmt.close();
				}
				if(createViewsInSource){
					JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
				} else {
					JdbcTemplateFactory.closeJdbcTemplate(destinationJdbcTemplate);
				}
				
		}	
	}
		// The statements run only after every table has been examined, so one failing CREATE stops
		// the rest but not the metadata collection.
		createViewsFromSqlStmtList(createViewTextList,dataAccessJdbcTemplate,generateScript,createScriptWriter);
	
	}

	/**
	 * Looks up the names already present in the source schema or the user schema, then queries the
	 * source for the other tables of the source schema. For each such table it creates a synonym
	 * that reaches the source table through the link.
	 */
	private void createNickNamesForSourceSchemaItemsInDestination(
			String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			boolean generateScript,PrintWriter createScriptWriter)throws Exception {
		String sqlStr = "SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ? OR TABSCHEMA = ?";
		List<String> sourceSchemaItemsToBeCreated = null;
		Object[] args = {sourceSchemaName,dataAccessUserName};	

		List<String> sourceSchemaItemsAlreadyCreated = dataAccessJdbcTemplate.queryForList(sqlStr,args,String.class);
		String commaSeparatedStr = "";
		// One placeholder is built per existing name; three names give "?,?,?".
		for (int i = 0; i < sourceSchemaItemsAlreadyCreated.size(); i++) {
			commaSeparatedStr += "?,";
		}
		if (commaSeparatedStr.length() > 0) {
			commaSeparatedStr = commaSeparatedStr.substring(0, commaSeparatedStr.length()-1);
		}
		//retrieving the source schema items that are to be created in the destination schema
		sqlStr = "SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ?";
		// The bind array holds the schema first, then the excluded names in the same order as the
		// placeholders.
		args = new Object[1 + sourceSchemaItemsAlreadyCreated.size()];
		args[0] = sourceSchemaName;
		for (int i = 0; i < sourceSchemaItemsAlreadyCreated.size(); i++) {
			args[i + 1] = sourceSchemaItemsAlreadyCreated.get(i);
		}
		if (commaSeparatedStr.length() > 0){
			sqlStr += " AND TABNAME NOT IN ("+commaSeparatedStr+")";
		}

		sourceSchemaItemsToBeCreated= sourceJdbcTemplate.queryForList(sqlStr,args,String.class);
		for(String sourceSchemaItemToBeCreated: sourceSchemaItemsToBeCreated){
			if (dbLink != null) {
				sqlStr = "CREATE NICKNAME "+sourceSchemaName
						+"."+sourceSchemaItemToBeCreated+" FOR "+
						dbLink+"."+sourceSchemaName+"."+sourceSchemaItemToBeCreated;
				// The synonym is named after the source table in the source schema and points
				// through the link to the same table.
				sqlStr = CREATE_NICKNAME_SQL.replaceAll("&targetSchemaName", sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&targetNickName", sourceSchemaItemToBeCreated);
				sqlStr = sqlStr.replaceAll("&dbLink", dbLink);
				sqlStr = sqlStr.replaceAll("&sourceSchemaName", sourceSchemaName);
				sqlStr = sqlStr.replaceAll("&sourceTableName", sourceSchemaItemToBeCreated);
			}
			if(generateScript){
				createScriptWriter.println(sqlStr+";");
			}else{
				dataAccessJdbcTemplate.execute(sqlStr);
				executeCommit(dataAccessJdbcTemplate);
			}
		}
	}

	/**
	 * Finds source-schema objects that are not in the destination schema, not in the user schema
	 * and not recorded in the work table. For each one it creates a synonym in the user schema
	 * that points to the source object, so the user schema can reach every independent source
	 * object by its plain name.
	 */
	private void createAliasesForIndependentSourceSchemaItems(
			String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			boolean createViewsInSource,boolean generateScript,PrintWriter createScriptWriter)throws Exception {
		String sqlStr = "SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ? AND NAME"+	
				" NOT IN (SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ?)"+
				" AND NAME NOT IN (SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ?)"+				
				"AND NAME NOT IN (SELECT OBJECT_NAME FROM "+dataAccessUserName+"."+
				"XA_OBJ_TEMP_TABLE" +
				")";
		List<String> sourceItems = null; // objects from the source schema that are to be renamed to source objects in the dest schema
		// The binds follow the order of the three "?" marks: source schema, destination schema,
		// then user schema.
		Object[] args = {sourceSchemaName,destinationSchemaName,dataAccessUserName};	
		sourceItems= dataAccessJdbcTemplate.queryForList(sqlStr,args,String.class);
		for(String sourceItem: sourceItems){
			sqlStr = StringUtil.replaceAll(CREATE_NICKNAME_SQL, "&targetSchemaName", dataAccessUserName);
			sqlStr = StringUtil.replaceAll(sqlStr, "&targetNickName", sourceItem);
			// The link and schema tokens are replaced as one piece, so user U, item X and source S
			// give "CREATE SYNONYM U.X FOR S.X".
			sqlStr = StringUtil.replaceAll(sqlStr, "&dbLink.&sourceSchemaName", sourceSchemaName);
			sqlStr = StringUtil.replaceAll(sqlStr, "&sourceTableName", sourceItem);
			
			if(generateScript){
				// Only script mode checks for duplicates against objectNames; execute mode runs
				// every statement.
				if(!(objectNames.contains(sourceItem))){
					createScriptWriter.println(sqlStr+";");
					objectNames.add(sourceItem);	
				}
			}else{
				dataAccessJdbcTemplate.execute(sqlStr);
				executeCommit(dataAccessJdbcTemplate);
			}
		}
	}

	/**
	 * Creates or empties XA_OBJ_TEMP_TABLE, then records the views that depend on managed tables.
	 * Level 1 holds the views owned by the source schema that reference a managed table directly.
	 * Level n+1 holds the views that reference objects recorded at level n.
	 */
	private void storeDependentViewDetailsInTempTable(String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			int sourcePlatformId, int destinationPlatformId,
			boolean createViewsInSource,boolean generateScript,PrintWriter createScriptWriter) throws Exception {
	
		DBUtilsDAO dbUtilsDAO = null;
		// The DAO is looked up for the platform where the views will be created.
		if(createViewsInSource){
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
		} else {
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",destinationPlatformId);
		}
		String sqlStr = null;
		if(!dbUtilsDAO.doesTableExist("XA_OBJ_TEMP_TABLE", dataAccessUserName, dataAccessJdbcTemplate)){
			sqlStr = "CREATE TABLE "+dataAccessUserName+"." +
					"XA_OBJ_TEMP_TABLE" + 
					"(OBJECT_NAME VARCHAR(2000)," +
					"OBJECT_TYPE VARCHAR(2000)," +
					"OBJECT_OWNER VARCHAR(2000)," +
					"DEPENDENCE_LEVEL INTEGER)";
			dataAccessJdbcTemplate.execute(sqlStr);
			executeCommit(dataAccessJdbcTemplate);
		}else{
			// An existing work table is emptied through its own connection and committed
			// explicitly before it is refilled.
			sqlStr = "DELETE FROM "+dataAccessUserName+"." +
			"XA_OBJ_TEMP_TABLE" ;
			Connection con = null;
			PreparedStatement pstmt = null;
			try{
				con = dataAccessJdbcTemplate.getDataSource().getConnection();
				pstmt = con.prepareStatement(sqlStr);
				pstmt.executeUpdate();
				con.commit();
			}finally {
				if (pstmt != null) pstmt.close();
				JdbcTemplateFactory.closeJdbcTemplate(dataAccessJdbcTemplate);
			}
			
		}
		//Getting the list of managed source tables
		AMJdbcTemplate amJdbcTemplate = getAmJdbcTemplate();
		List<String> managedTableList = getManagedTableList(destinationSchemaName,destinationJdbcTemplate);
		// With no managed tables the work table stays empty, so the later steps find nothing to
		// re-create.
		if(managedTableList.isEmpty()){
			return;
		}
		Object[] args = new Object[managedTableList.size()];
		args[0] = managedTableList.get(0);
		String questionMarkList = "?";
		sqlStr = amJdbcTemplate.getStatement("ARCHIVE#DATA_ACCESS#META_TABLES#SELECT", getHomePlatformId());
		// From the second name on, one placeholder is added per name. When i % 1000 == 999, a copy
		// of the statement is appended after "UNION ALL", with its "&questionMarkList )" text
		// turned into "?", so a new IN list begins. With 2500 names, indexes 999 and 1999 start
		// new copies.
		for(int i = 1; i < managedTableList.size(); i++){
			if(i % 1000 == 999){
				questionMarkList += ") UNION ALL " + sqlStr;
				questionMarkList = StringUtil.replaceAll(questionMarkList, "&questionMarkList )", "?");
			}else{
				questionMarkList += ",?";
			}
			args[i] = managedTableList.get(i);
		}
		// Puts the accumulated placeholder text in place of the token that remains in the first
		// copy of the statement.
		sqlStr = StringUtil.replaceAll(sqlStr, "&questionMarkList", questionMarkList);

		List<String> managedTableAndSchemaNameList = amJdbcTemplate.query(sqlStr,args
				,new RowMapper<String>() {
			public String mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				String tableName = rs.getString("META_TABLE_NAME");
				return tableName;
			}
		});
		sqlStr = " INSERT INTO "+dataAccessUserName+"."+"XA_OBJ_TEMP_TABLE"+
				" (OBJECT_NAME, OBJECT_TYPE,OBJECT_OWNER,DEPENDENCE_LEVEL)    "+
				" SELECT VIEW_NAME,'VIEW',VIEW_OWNER, 1 "+
				" FROM ";
				// The dependency source is XA_TEMP_VIEWDEP_NN in the user schema when views are
				// built in the destination, and QSYS2.SYSVIEWDEP otherwise.
				if(!createViewsInSource){
					sqlStr += dataAccessUserName +"."+"XA_TEMP_VIEWDEP_NN";
				}else{
					sqlStr += " QSYS2.SYSVIEWDEP ";
				}
		sqlStr += "  WHERE VIEW_OWNER = ?"+
		"   AND TABLE_NAME IN "+
		"   ( ?";
		
		// The first bind is the owning schema; the others are the table names, each cut at its
		// first comma by the tokenizer. A name without a comma is kept whole.
		args = new Object[managedTableList.size()+1];
		args[0] = sourceSchemaName;
		
		StringTokenizer tokenizer = new StringTokenizer(managedTableList.get(0),",");
		args[1] = tokenizer.nextToken();
		
		for(int i =1;i < managedTableList.size(); i++){
			sqlStr += ",?";
			tokenizer = new StringTokenizer(managedTableList.get(i),",");
			args[i+1] = tokenizer.nextToken();
		}
		
		sqlStr+= ")";
		// These limits are set on the shared template, so they also apply to later calls made
		// through it.
		dataAccessJdbcTemplate.setFetchSize(250000);
		dataAccessJdbcTemplate.setMaxRows(250000);
		int recordCount = dataAccessJdbcTemplate.update(sqlStr, args);
		executeCommit(dataAccessJdbcTemplate);
		
		sqlStr = "INSERT INTO "+dataAccessUserName+"."+"XA_OBJ_TEMP_TABLE" +
				" (OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER,DEPENDENCE_LEVEL) "+
				" SELECT D.VIEW_NAME,'VIEW', D.VIEW_OWNER ,DEPENDENCE_LEVEL_PARAM "+
				" FROM ";
		if(!createViewsInSource){
			sqlStr += dataAccessUserName +"."+"XA_TEMP_VIEWDEP_NN"+" D ";
		}else{
			sqlStr += " QSYS2.SYSVIEWDEP D ";
		}
				
				// Only views whose owner is also the owner of the referenced object are followed
				// to the next level.
				sqlStr+=" WHERE D.VIEW_OWNER= ?  AND D.VIEW_OWNER = D.TABLE_OWNER "+
				" AND D.TABLE_NAME IN  (SELECT ATT1.OBJECT_NAME  FROM "+dataAccessUserName+"."+"XA_OBJ_TEMP_TABLE"+" ATT1 "+
				" WHERE ATT1.DEPENDENCE_LEVEL = ? ) ";
		
		// The level number is written into the SQL text, while the previous level is bound.
		// Example: the first pass inserts level 2 rows for views that reference level 1 objects.
		// The loop stops after the first pass that inserts no rows, and it always runs at least
		// once.
		int intialLevel = 1;
		args = new Object[2];
		args[0] = sourceSchemaName;
		do{
			String sqlStmt = sqlStr.replace("DEPENDENCE_LEVEL_PARAM", Integer.toString(intialLevel+1));
			args[1] = intialLevel;
			recordCount = dataAccessJdbcTemplate.update(sqlStmt, args);
			executeCommit(dataAccessJdbcTemplate);
			intialLevel = intialLevel+1;
		}while (recordCount != 0);
		
	
	}

	/**
	 * Reads the recorded views ordered by level, so that base views are created before the views
	 * that use them. It skips views that already exist in the user schema, fetches each definition
	 * from the source catalog, then drops and re-creates the view under the user schema.
	 */
	private void createDependentViews(String sourceSchemaName,
			JdbcTemplate sourceJdbcTemplate, String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate, String dbLink,
			String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate,
			int sourcePlatformId, int destinationPlatformId,
			boolean createViewsInSource,
			boolean generateScript,PrintWriter createScriptWriter) throws Exception {
		
		List<String> existingViews = getExistingObjects(dataAccessUserName, dataAccessJdbcTemplate, "V");
		String sqlStr = "SELECT OBJECT_NAME FROM "+dataAccessUserName+"."+"XA_OBJ_TEMP_TABLE" +" ORDER BY DEPENDENCE_LEVEL";
		List<String> dependentViews = dataAccessJdbcTemplate.query(sqlStr,
				new RowMapper<String>() {
            public String mapRow(ResultSet rs, int rowNum)
                            throws SQLException {
            	return rs.getString("OBJECT_NAME");
                    }
            });
		// The list is filtered before the definitions are fetched, so dependentViews and
		// viewTextList stay aligned by index j.
		dependentViews.removeAll(existingViews);
		Object[] args = new Object[2];
		args[0] = sourceSchemaName;
		List<String> viewTextList = new ArrayList<String>();
		for(String dependentView: dependentViews){
		
			args[1] = dependentView;
			// queryForObject throws if no definition row is found for the view.
			String viewText = sourceJdbcTemplate.queryForObject(VIEW_TEXT_SQL, args, String.class);
			viewTextList.add(viewText);
		}
		int j = 0;
		for(String viewText : viewTextList){
			String dependentView = dependentViews.get(j);
			String createViewText = "CREATE VIEW "+dataAccessUserName+".";
			try{
				// A DROP is tried first, and any failure, such as the view not existing, is
				// ignored. In script mode the DROP is simply written out.
				String dropViewStmt = " DROP VIEW "+dataAccessUserName+"."+dependentView;
				if(generateScript){
					createScriptWriter.println(dropViewStmt+";");
				}else{
					dataAccessJdbcTemplate.execute(dropViewStmt);
					executeCommit(dataAccessJdbcTemplate);
				}
			}catch(Exception e){
				// suppress exception...
			}
			// Example: "CREATE VIEW SRC.V1 AS SELECT ..." becomes "V1 AS SELECT ...", and with
			// user U the statement becomes "CREATE VIEW U.V1 AS SELECT ...". Text without "CREATE
			// VIEW " is treated as the query body and gets "V1 AS " in front.
			int startIndex = viewText.indexOf("CREATE VIEW ");
			if(startIndex < 0){
				viewText = dependentView+" AS "+viewText;
			}else{
				viewText = viewText.substring(startIndex+"CREATE VIEW ".length());
				if(viewText.startsWith(sourceSchemaName+".")){
					viewText = viewText.substring(sourceSchemaName.length()+1);
				}else if(viewText.startsWith("\""+sourceSchemaName+"\".")){
					// The quoted form "SRC". is three characters longer than the schema name: two
					// quotes and a dot.
					viewText = viewText.substring(sourceSchemaName.length()+3);
				}
			}
			if(generateScript){
				createScriptWriter.println(createViewText+viewText+";");
			}else{
				dataAccessJdbcTemplate.execute(createViewText+viewText);
				executeCommit(dataAccessJdbcTemplate);
			}
			j++;
		}
		if(generateScript){
			createScriptWriter.flush();
		}
	}
	
	/**
	 * In script mode, writes each statement followed by a semicolon and flushes once. Otherwise it
	 * executes each statement and commits after each one.
	 */
	private void createViewsFromSqlStmtList(List<String> createViewStmts,
			JdbcTemplate jdbcTemplate,
			boolean generateScript,
			PrintWriter createScriptWriter) throws SQLException {
		if(generateScript){
			for(String createViewStmt:createViewStmts){
				createScriptWriter.println(createViewStmt+";");
			}
			createScriptWriter.flush();		
		}else{
			for(String createViewStmt:createViewStmts){
				jdbcTemplate.execute(createViewStmt);
				executeCommit(jdbcTemplate);
			}
		}
		
	}

	/**
	 * Returns the names of all QSYS2.SYSTABLES entries in the given schema, read through the given
	 * template. Callers remove entries from the returned list.
	 */
	private List<String> getManagedTableList(String destinationSchemaName,
			JdbcTemplate destinationJdbcTemplate) {
		List<String> managedTableList = new ArrayList<String>();
		String sqlStr = null;
		Object[] args = null;
		{
			sqlStr = TABLE_QUERY_SQL;
			args = new Object[1];
			args[0] = destinationSchemaName;
		}
		managedTableList = destinationJdbcTemplate.queryForList(sqlStr,args,String.class);
		return managedTableList;
	}	
	
	/**
	 * Returns the names in a schema whose catalog TYPE equals the given code; callers pass "V" for
	 * views and "N" elsewhere.
	 */
	private List<String> getExistingObjects(String schemaName,
			JdbcTemplate jdbcTemplate, String type ) {
		List<String> existingObjects = new ArrayList<String>();
		String sqlStr = null;
		Object[] args = null;
		{
			sqlStr = "SELECT TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = ? AND TYPE = ?";
			args = new Object[2];
			args[0] = schemaName;
			args[1] = type;
		}
		existingObjects = jdbcTemplate.queryForList(sqlStr,args,String.class);
		return existingObjects;
	}
	
	/**
	 * Drops XA_OBJ_TEMP_TABLE from the side chosen by createViewsInSource. When views were built
	 * in the destination, it also drops the XA_TEMP_VIEWDEP_NN nickname.
	 */
	private void dropTempTables(String dataAccessSchemaName
			, JdbcTemplate sourceJdbcTemplate, JdbcTemplate destinationJdbcTemplate
			,int sourcePlatformId, int destinationPlatformId
			,boolean createViewsInSource ,boolean generateScript) throws Exception {

		JdbcTemplate dataAccessJdbcTemplate =  null;
		DBUtilsDAO dbUtilsDAO = null;
		if(createViewsInSource){
			dataAccessJdbcTemplate = sourceJdbcTemplate;
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
		} else {
			dataAccessJdbcTemplate = destinationJdbcTemplate;
			dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",destinationPlatformId);
		}
		dbUtilsDAO.dropTable("XA_OBJ_TEMP_TABLE", dataAccessSchemaName, dataAccessJdbcTemplate);
		if(!createViewsInSource){
			dataAccessJdbcTemplate.execute("DROP NICKNAME XA_TEMP_VIEWDEP_NN");
			executeCommit(dataAccessJdbcTemplate);
		}
		
	}
	
	/**
	 * Commits on a connection obtained from the template's data source.
	 */
	private void executeCommit(JdbcTemplate jdbcTemplate) throws SQLException{
		Connection conn = jdbcTemplate.getDataSource().getConnection();
		conn.commit();
	}
	/**
	 * A failure to open the file is rethrown as a RuntimeException. Append mode keeps any content
	 * already in the file.
	 */
	private PrintWriter getFileWriter(String fileName, boolean append){
		PrintWriter printWriter = null;
		try {
			printWriter = new PrintWriter(new FileWriter(fileName, append));
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return printWriter;
	}
}
