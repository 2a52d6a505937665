/*
 * Legacy adapter overrides that leave interim names untouched and can drop the table alias A from
 * the superclass FROM clause.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.util.StringUtil;

public class ArchiveMetadataForLegacyAdapterDAOImpl extends ArchiveMetadataDAOImpl {
	
	private static boolean stripAlias = false;
	
	static{
		
		// Read once at class load; stripping is turned on only when the system property
		// informia.legacyAppStripAlias is Y in either case.
		if("Y".equalsIgnoreCase(System.getProperty("informia.legacyAppStripAlias"))){
			stripAlias = true;
		}
		
	}

  @Override
  public String appendJobIdtoInterim(int jobId, String strToModify, String stagingSchemaName) {

     return strToModify; // returned unchanged
     
  }
  
  @Override
  public String[] getEntityTableFromAndWhereClause(String tableSchema, String tableName, String insertArchStmt,
			DefinitionBean definitionBean, int entityId) {
	  
	  String[] fromWhere = super.getEntityTableFromAndWhereClause(tableSchema, tableName, insertArchStmt, definitionBean, entityId);
	  if(stripAlias){
		  String fromClause = fromWhere[0];
		  String whereClause = fromWhere[1];
		  // Every " A" becomes a space, so "S.T A" becomes "S.T ". The WHERE part at index 1 is
		  // returned as built, and the superclass array is changed in place.
		  fromClause = StringUtil.replaceAll(fromClause, " A"," ");
		  fromWhere[0] = fromClause;
		  return fromWhere;
	  }else{
		  return fromWhere;
	  }
	  
  }

}
