/*
 * Builds the SELECT that reads one entity table's rows, and runs the copy of those rows into that
 * table's copy in the staging schema. The two shorter getSelectStmt overloads fill in defaults and
 * call the ten-argument version. That version gets the table's from and where clauses from
 * source-platform metadata and rewrites their schema, interim-table and db link names. It then
 * writes a column list aliased A, with optional job id, ROWNUM, retention date and row id columns,
 * and returns the statement together with the insert parallel degree. executeStep picks the
 * JdbcTemplates and fixes the staging table's extra columns before it reads that table's column
 * list, so the list matches the select built afterwards. It then purges an existing staging table,
 * builds the select, copies the rows, logs the count and releases the templates in a finally
 * block.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/*
 * This subclass behaves in the same manner as InsertIntoTableDAOImpl, but copies the rows into the
 * tables of the staging schema and adds the retention date column to the select statement where an
 * entity policy applies.
 */
public class InsertIntoTableForExternalStorageDAOImpl extends
		InsertIntoTableDAOImpl {
	
	  /**
		 * This is the select statement that does not involve any join conditions
		 * 
		 * @param sourceJdbcTemplate
		 * @param entityTableBean 
		 * @param definitionBean
		 * @param useRowId
		 * @param jobId
		 * @param appendJobId
		 * @param jobStepId
		 * @param entityTableId
		 * @param _enablebulkMode
		 * @return
		 * @throws Exception
		 */
		@Override
		public String[] getSelectStmt(
				JdbcTemplate sourceJdbcTemplate,			
				EntityTableBean entityTableBean,			
				DefinitionBean definitionBean,
				String useRowId,							
				int jobId,									
				boolean appendJobId,
				int jobStepId,
				int entityTableId,
				boolean _enablebulkMode
				) throws Exception{
			// Passes null as the column list, so the full version reads every column of the table
			// from the source schema, and passes false for bulk mode whatever the caller gave.
			return getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, null, useRowId, jobId, appendJobId, jobStepId, entityTableId, false);
		}

	 	
		/**
		 * This is the select statement that does not involve any join conditions
		 * 
		 * @param sourceJdbcTemplate
		 * @param entityTableBean 
		 * @param definitionBean
		 * @param columnList
		 * @param useRowId
		 * @param jobId
		 * @param appendJobId
		 * @param jobStepId
		 * @param _enablebulkMode
		 * @return
		 * @throws Exception
		 */
		@Override
		public String[] getSelectStmt(
			JdbcTemplate sourceJdbcTemplate,			
			EntityTableBean entityTableBean,			
			DefinitionBean definitionBean,				
			List<ColumnBean> columnList,				
			String useRowId,							
			int jobId,									
			boolean appendJobId,
			int jobStepId,
			boolean _enablebulkMode
			) throws Exception{
		// Passes 0 as the entity table id and false for bulk mode. A non-null column list is used
		// as given, so in history mode the full version removes columns from this same list
		// object.
		return getSelectStmt(sourceJdbcTemplate, entityTableBean, definitionBean, columnList, useRowId, jobId, appendJobId, jobStepId, 0, false);
		
		}

	/**This is method for getting the SELECT Statement.
         * @param sourceJdbcTemplate
         * @param entityTableBean
         * @param definitionBean
         * @param columnList -- Should be null if you want all all columns.
         * @param useRowId
         * @param jobId  
         * @param appendJobId
         * @param jobStepId
         * @param entityTableId 
         * @param _enablebulkMode
         * @return
         * @throws Exception
	 **/
	@Override
        public String[] getSelectStmt(
        		JdbcTemplate sourceJdbcTemplate,
                EntityTableBean entityTableBean,
                DefinitionBean definitionBean,
                List<ColumnBean> columnList,
                String useRowId,
                int jobId,
                boolean appendJobId,
                int jobStepId,
            	int entityTableId, 
                boolean _enablebulkMode
                ) throws Exception{ 
               	// The metadata, utils and definition DAOs are looked up for the home platform. The
               	// DB utils DAO is looked up for the source platform, because it reads column
               	// details from the source database.
               	ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
               	ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",getHomePlatformId());		
               	DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
               	ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
             	archiveDefnDAO.getProcessName(definitionBean.getId());

                // The entity table's stored insert statement is the text from which the from and
                // where clauses are split below.
                String stmt = entityTableBean.getInsertStmt(); 
                String fromClause;
                String whereClause;
                String tableName = entityTableBean.getName();
                String tableSchemaName = entityTableBean.getSchema();
        		ArchiveMetadataDAO archiveMetadataDAOForSourcePlatform = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
                
                /*This statement gives the From Clause and the WHere Clause for a single 
                 * table in the Entity. This is operation is required to substitute the 'from'
                 * and 'where' clause with the tablename in the staging schema.*/
                String[] fromWhereClause = archiveMetadataDAOForSourcePlatform.getEntityTableFromAndWhereClause(
                                                                                				tableSchemaName,
                                                                                				tableName,
                                                                                				stmt,
                                                                                				definitionBean,
                                                                                				entityTableBean.getEntityId()
                                                                                				);
                // Element 0 of the returned pair is the from clause and element 1 is the where
                // clause; both are still without their FROM keyword at this point.
                fromClause = fromWhereClause[0];
                whereClause = fromWhereClause[1];
                // The staging user name doubles as the staging schema name passed to
                // appendJobIdtoInterim. The attribute must be present, or getAttributeValue on a
                // null bean throws NullPointerException.
                RepositoryAttributeBean stagingSchemaUserName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME");
                
    			RepositoryAttributeBean parallelTransactionFlagBean = definitionBean.getSourceRepositoryAttribute("PARALLEL_TRANSACTION_RESTORE");
                
    			String stagingSchemaName = stagingSchemaUserName.getAttributeValue();

    			parallelTransactionFlagBean.getAttributeValue();
    			String parallelEntityRun=null;
    			// The attribute is looked up a second time only after the null check, so a
    			// definition without PARALLEL_ENTITY_RUN leaves the value null rather than
    			// failing.
    			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
    				parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
    			}
    			
    			// Interim table names get the job id both when PARALLEL_ENTITY_RUN is Y, in any
    			// case, and when it is absent. Any other value, such as N, leaves both clauses
    			// unchanged.
    			if("Y".equalsIgnoreCase(parallelEntityRun)||parallelEntityRun==null){

    				whereClause  		= archiveMetadataDAOForSourcePlatform.appendJobIdtoInterim(jobId, whereClause, stagingSchemaName);
    				fromClause	 		= archiveMetadataDAOForSourcePlatform.appendJobIdtoInterim(jobId, fromClause, stagingSchemaName);	
    			}
                // appendJobId is true only for callers that read across to another database;
                // executeStep passes false, so neither the db link nor the job id column is added
                // there.
                if (appendJobId){
                	 String dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();
                	 // A blank or null link name skips the rewrite. Otherwise the link is appended
                	 // to the names of every table of the entity, in both clauses.
                	 if (dbLinkName!=null && dbLinkName.trim().length()>0){
             		 List<EntityTableBean> listEntityTables = archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId());
	    				 fromClause= archiveUtilsDAO.appendDBLinkName(fromClause,listEntityTables,dbLinkName,null,null);
	    				 whereClause =archiveUtilsDAO.appendDBLinkName(whereClause,listEntityTables,dbLinkName,null,null);	    		 
                  }
                }
                // useStaging decides below whether ROWNUM is added and whether the retention date
                // block runs.
                RepositoryAttributeBean useStagingBean = definitionBean.getSourceRepositoryAttribute("USE_STAGING");
                String useStaging=useStagingBean.getAttributeValue();
                
                // append From
                fromClause              = " FROM " + fromClause;
                
                /*Determine the schemaName to be used for the tables used in the 'from' and the 'where' clause.
                 * If 'APPS_USERNAME' is mentioned, then all the tablenames mentioned with the 'tableschemaname.'
                 * is same as the Oracle EBusiness schema 'APPS'. In order to restore the table back to the 
                 * EBusiness schema, we need to replace all occurrences of this schema nae with the 
                 * 'APPS_USERNAME'
                */
                String sourceTableSchemaName = entityTableBean.getSchema();
                
                // The value of APPS_USERNAME replaces the metadata schema prefixes whenever
                // useMetaSchema returns false for the entity's product family.
                String appsSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();

                int productFamilyId = archiveMetadataDAO.getProductFamilyId(entityTableBean.getEntityId());

                archiveMetadataDAO.getProductFamilyVersionId(entityTableBean.getEntityId());
                int entityId=entityTableBean.getEntityId();
                // When the meta schema is used, the branch is empty and the prefixes from metadata
                // stay as they are.
                if (archiveMetadataDAO.useMetaSchema(definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA"),productFamilyId)){

                }else{
			// Each clause is checked against the three fixed prefixes and then the table's own
			// schema, in that order, and only the first one found is replaced. contains is
			// case-sensitive but the replacement ignores case. For example, with APPS_USERNAME set
			// to APPS, "SYSADM.PS_X A" becomes "APPS.PS_X A".
			sourceTableSchemaName=appsSchemaName;
			if (fromClause.contains("SYSADM.")) {
				fromClause = StringUtil.replaceAllIgnoreCase(fromClause, "SYSADM.", sourceTableSchemaName + ".");
			} else if (fromClause.contains("SIEBEL.")) {
				fromClause = StringUtil.replaceAllIgnoreCase(fromClause, "SIEBEL.", sourceTableSchemaName + ".");
			} else if (fromClause.contains("DELTEK.")) {
				fromClause = StringUtil.replaceAllIgnoreCase(fromClause, "DELTEK.", sourceTableSchemaName + ".");
			}else if (fromClause.contains(tableSchemaName + ".")){
	        	fromClause	= StringUtil.replaceAllIgnoreCase(fromClause, tableSchemaName + ".", sourceTableSchemaName + ".");			    	
			}
			// The where clause is checked on its own, so the prefix replaced there can differ from
			// the one replaced in the from clause.
			if (whereClause.contains("SYSADM.")) {
				whereClause = StringUtil.replaceAllIgnoreCase(whereClause, "SYSADM.", sourceTableSchemaName + ".");
			} else if (whereClause.contains("SIEBEL.")) {
				whereClause = StringUtil.replaceAllIgnoreCase(whereClause, "SIEBEL.", sourceTableSchemaName + ".");
			} else if (whereClause.contains("DELTEK.")) {
				whereClause = StringUtil.replaceAllIgnoreCase(whereClause, "DELTEK.", sourceTableSchemaName + ".");
			}else if (whereClause.contains(tableSchemaName + ".")){
				whereClause=StringUtil.replaceAllIgnoreCase(whereClause, tableSchemaName + ".", sourceTableSchemaName + ".");			    	
			}
                }
			boolean archiveFromHistory = false;
			// A non-blank REF_DATA_REP_ID puts the method in history mode. The value must parse as
			// an integer with no surrounding spaces, or Integer.parseInt below throws
			// NumberFormatException.
			String refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			if (refDataRepId!=null&& refDataRepId.trim().length()>0) archiveFromHistory = true;
			/*archive from History table*/
			if (archiveFromHistory){
	        	// In history mode the source schema becomes the APPS_USERNAME value even when the
	        	// meta schema branch kept the metadata names. This also changes the schema used
	        	// for the column lookup below.
	        	sourceTableSchemaName=appsSchemaName;
	            	ArchiveUtilsDAO archiveUtilsDAOForSourcePlatform = (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",definitionBean.getSourcePlatformId());		
				// Only the from clause is rewritten here: first the schema names of all the
				// entity's tables, then the unmanaged tables, using the db link name for this job
				// and step.
				fromClause = archiveUtilsDAOForSourcePlatform.replaceSchemaName(fromClause, 
	        			archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId()), appsSchemaName);

	        	if(archiveFromHistory)
	        	fromClause = archiveUtilsDAO.replaceUnmanagedTableSchemaName(fromClause, entityTableBean.getEntityId(), getDblinkName(jobId, jobStepId), definitionBean.getSourceRepositoryId() , Integer.parseInt(refDataRepId));
			}
                        
                	/*Retrieve the ColumList of the table in the Source Schema 
                 * 
                 */
	                //List to store information for a column.
	                List<ColumnBean> columnListForTableInSourceSchema   = null;
	                List<ColumnBean> columnListForTableInDestSchema     = null;
	                
	                // A caller-supplied list is used directly. Only a null list triggers a lookup
	                // of the columns in the source schema.
	                if (columnList != null) {
	                	columnListForTableInSourceSchema = columnList;
	                } else {
	                	// The lookup uses sourceTableSchemaName, which by now may have been
	                	// replaced with the APPS_USERNAME value above.
	                	columnListForTableInSourceSchema  = dbUtilsDAO.getColumnDetails(tableName, sourceTableSchemaName, sourceJdbcTemplate);	                
	                }
	                
	                /* remove columns from entitytable*/
	                
	                if (archiveFromHistory){
	                	// Matching columns are first collected and then removed in a second loop.
	                	// Removing them while iterating the same list would throw
	                	// ConcurrentModificationException.
	                	List<ColumnBean> applColumns = new ArrayList<ColumnBean>();
	                	for (ColumnBean columnBean : columnListForTableInSourceSchema){
	    	                  if ("VALLAZA_JOB_ID".equalsIgnoreCase(columnBean.getColumnName())){
	    	                	  applColumns.add(columnBean);
	    	                  }
	    	                  if ("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnBean.getColumnName())){
	    	                	  applColumns.add(columnBean);
	    	                  }
	                    }
	                	 for (ColumnBean columnBean :  applColumns){
	    	                  columnListForTableInSourceSchema.remove(columnBean);
	    	                }
	                }
                	
	                StringBuffer selectStmtBuffer = new StringBuffer();
                        
                	selectStmtBuffer.append("SELECT ");
                	int i=0;
                	// The source's insert degree is the default. When appendJobId is true, the
                	// destination's degree replaces it.
                	String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
                	if (appendJobId) strInsertDop = definitionBean.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();        			
		    		// A degree counts only when one of the clauses holds the degree placeholder.
		    		// Without one, the returned degree is "0". With one but a blank value,
		    		// insertDop stays 0 while the blank text is still returned.
		    		boolean hasDop= containsDopParam(fromClause) || containsDopParam(whereClause);
		    		int insertDop = 0;
		    		if (!hasDop){
		    			strInsertDop="0";
		    			insertDop=0;
		    		}else{ 
		    			if (strInsertDop!=null && strInsertDop.trim().length()>0){
		    		    insertDop= Integer.parseInt(strInsertDop.trim());		
		    			}
		    		}		    		
                	if (insertDop>1){
                		selectStmtBuffer.append("/*+ PARALLEL (A,").append("#").append(") */");
                	}
                	// The job id becomes a literal first column. For example, jobId 57 yields
                	// "SELECT  57, A.COL1, ...".
                	if (appendJobId) {
                		selectStmtBuffer.append(" ").append(jobId).append(", ");
                	}
			
			        		// The first column that is not APP_ENTITY_TABLE_ID is written first. The
			        		// list must hold such a column, or get(i) throws IndexOutOfBoundsException.
			        		while ("APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnListForTableInSourceSchema.get(i).getColumnName())) i++;
			        		selectStmtBuffer.append("A");            
			              selectStmtBuffer.append(".");            
			        selectStmtBuffer.append(columnListForTableInSourceSchema.get(i).getColumnName());
                        for (i=i+1;i< columnListForTableInSourceSchema.size();i++){
                                // APP_ENTITY_TABLE_ID is skipped in the remaining columns too. This keeps
                                // the select list in step with the insert column list, which
                                // executeStep strips of that column.
                                if(!"APP_ENTITY_TABLE_ID".equalsIgnoreCase(columnListForTableInSourceSchema.get(i).getColumnName())){
	            			selectStmtBuffer.append(", ");

		                		selectStmtBuffer.append("A");
		                		selectStmtBuffer.append(".");
	                	selectStmtBuffer.append(columnListForTableInSourceSchema.get(i).getColumnName());
                                }
                        }
                        selectStmtBuffer.append(" ");
                        
                        DBUtilsDAO dbUtils = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",definitionBean.getSourcePlatformId());
                        
                        // Element 0 of the row number details names the source platform's row
                        // number column. A null result means no ROWNUM is added.
                        String [] rownumColumn = dbUtils.getRowNumberColumnDetails();
                        
                        int destinationPlatformId = definitionBean.getDestinationPlatformId();
                        PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
                        platformDAO.getPlatformDetails(destinationPlatformId);
                        // ROWNUM is added only when staging is used and the source platform
                        // reports VALLAZA_ROWNUM as its row number column.
                        if("Y".equalsIgnoreCase(useStaging) && rownumColumn!=null && rownumColumn[0].equalsIgnoreCase("VALLAZA_ROWNUM")){
                        	selectStmtBuffer.append(", ROWNUM ");
                        }
                        
                        /*
                         * Get the Entity policy details.
                         */
                        if  ("Y".equalsIgnoreCase(useStaging) || !"Y".equals(useRowId) ){
	                        String initialExpiryDateSQL		= null;	                        
                                
	                        try{    
                                    // In the policy row, element 0 is the id of the entity table
                                    // that holds the retention column and element 1 is that
                                    // column. Element 2 is parsed as an integer, element 3 flags a
                                    // scale by 12, and element 4 is passed to the max retention
                                    // query. Only a row with a retention column continues.
                                    String row[] = archiveMetadataDAO.getEntityPolicyDetails(jobId,entityTableBean.getEntityId());
                                    /* retain latest version of row , if policy with purge start date exist.*/
                                    if (row!=null && row[1]!=null){
                                    	
                                    	// Only the entity's driving table gets a retention column.
                                    	// Every other table leaves initialExpiryDateSQL null.
                                    	if (archiveMetadataDAO.isEntityDrivingTable(entityTableBean.getEntityId(),entityTableBean.getMetaTableId())){
                                    	           // A non-numeric element 2 throws
                                    	           // NumberFormatException, which the generic catch
                                    	           // below prints and rethrows. When element 3 is Y, a
                                    	           // value of 2 becomes 24.
                                    	           int schedule =  Integer.parseInt(row[2]);	
                                    	           if ("Y".equals(row[3])){
                                    	                   schedule = schedule *12;
                                    	           }

                                    	           // The table that holds the retention column selects
                                    	           // it directly, as " A." plus the column name. Any
                                    	           // other driving table gets a subquery wrapped in
                                    	           // parentheses, built with the same insert degree. A
                                    	           // null subquery adds no column.
                                    	           if (entityTableBean.getId() == Integer.parseInt(row[0])){
                                    	        	   initialExpiryDateSQL 	= " A."+row[1];
                                    	           }else{
                                    	        	   String maxRetentionColSqlStmt =  archiveMetadataDAO.getMaxRetentionColSqlStmt(row[4], entityTableBean.getName(),entityTableBean.getEntityId(), jobId,row[1],insertDop);
                                    	        	   if (maxRetentionColSqlStmt!=null ) initialExpiryDateSQL 	= " ( "+maxRetentionColSqlStmt+")";
                                    	           }
                                    	}else{
                     	                        initialExpiryDateSQL = null;	
                                    	}
                                    }

	                        }catch(EmptyResultDataAccessException erdae){
	                            // no policy details: no retention date column
	                        }catch(Exception e){
	                            // Any other failure is printed and then rethrown unchanged, so the
	                            // step fails.
	                            e.printStackTrace();
	                            throw e;
	                        }        
	                        if(initialExpiryDateSQL != null) {
	                        	selectStmtBuffer.append(", ");
                                selectStmtBuffer.append(initialExpiryDateSQL);
	                        	selectStmtBuffer.append(" ");
                                // The alias names the extra column, for example ", A.EXP_DATE
                                // VALLAZA_RETENTION_DATE".
                                selectStmtBuffer.append("VALLAZA_RETENTION_DATE");
	                        }
	               }	                        
                        // The row id column comes last. It matches the VALLAZA_ROWID column
                        // that executeStep adds to the staging table.
                        if("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails()!=null){
                        	selectStmtBuffer.append(", A.").append(dbUtilsDAO.getRowIdColumnDetails()[0]);
                        }
                        // The FROM prefix was added earlier, so the statement ends with the hint
                        // and columns, then the from clause and then the where clause, with single
                        // spaces between them.
                        selectStmtBuffer.append(" ");
                        selectStmtBuffer.append(fromClause);
                        selectStmtBuffer.append(" ");
                        selectStmtBuffer.append( whereClause);
                        
	                String selectStmt	= selectStmtBuffer.toString();
	                
	        	// Element 0 is the finished statement and element 1 is the degree text;
	        	// executeStep hands the second element to the copy.
	        	return new String[]{selectStmt,strInsertDop};                
        }
	    
	        	    
		/**
		 * @param _processFlowId
		 * @param _processStepId
		 * @param definitionBean
		 * @param _stepBean
		 * @param _paramBeans
		 * @throws Exception
		 */
	    	@Override
	        public void executeStep(
	    		int _processFlowId,
	    		int _processStepId,
	    		DefinitionBean definitionBean,
	    		EntityStepBean _stepBean,
	    		List<EntityParamBean> _paramBeans
	    		) throws Exception 
	    	{
			try{		   
				// The step names only the entity table id; the table's details and its staging
				// name are derived from it.
				int entityTableId						= _stepBean.getEntityTableId();
				ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
				String processName=archiveDefnDAO.getProcessName(definitionBean.getId());
				ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());
				
				/*This method retrieves the details of an entity table based on the entityTableId*/
				EntityTableBean entityTableBean				= archiveMetadataDAO.getEntityTableDetails(entityTableId);
				// The staging table name depends on the process flow id and the process name as
				// well as the table id.
				String tableNameInStagingSchema 	= archiveMetadataDAO.getEntityTableNameForStagingSchema(entityTableId,_processFlowId,processName);
				logTableWorking(_processStepId, tableNameInStagingSchema);

				/*Obtain the name of the staging schema.*/
				String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
				// The default is a commit per table, with templates that are closed when this step
				// ends.
				boolean commitTransactionTableByTable = true;
		    	JdbcTemplate sourceJdbcTemplate		= null;
		    	JdbcTemplate targetJdbcTemplate		= null;
				boolean hasOnlyDefaultSteps = archiveMetadataDAO.hasOnlyDefaultSteps(_stepBean.getEntityId());
		    	String commitTransaction			= definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
				
				// There are three cases. If the entity has only default steps, runs TXN_RESTORE
				// and COMMIT_TRANSACTION is Y, both templates are persisted for the flow and
				// nothing is closed at the end. With only default steps otherwise, both templates
				// are fresh and both are closed. With other steps, the source is persisted and
				// released while the target is fresh and closed.
				if (hasOnlyDefaultSteps){
	    			if ("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
						System.out.println("commitTransactionTableByTable is false");
	    			commitTransactionTableByTable = false;
		    			sourceJdbcTemplate		= getPersistedJdbcTemplateForStaging(_processFlowId, definitionBean.getSourceRepositoryId());
	    			}else{
	    				sourceJdbcTemplate		= getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), _processFlowId);				
	    			}
				}else {
	    			sourceJdbcTemplate		= getPersistedJdbcTemplateForStaging(_processFlowId, definitionBean.getSourceRepositoryId());
				}
				if (!commitTransactionTableByTable){
	    			targetJdbcTemplate		= getPersistedJdbcTemplateForStaging(_processFlowId, definitionBean.getSourceRepositoryId());
				}else {
					targetJdbcTemplate		= getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), _processFlowId);
				}

				
				int sourcePlatformId = definitionBean.getSourcePlatformId();
				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
				
				boolean addRowIdColumn = false;
				
				//Check the value of the USE_ROWID.
				String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();
				// The row id column is added only when the select will also end with a row id.
				// That is the same condition getSelectStmt checks, so the staging columns and the
				// select list stay in step. The column type comes from element 1 of the row id
				// details.
				if ("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails()!=null){
					if (!dbUtilsDAO.doesColumnExist("VALLAZA_ROWID", tableNameInStagingSchema, stagingSchemaName,sourceJdbcTemplate)){
						dbUtilsDAO.addColumnToTable(tableNameInStagingSchema, "VALLAZA_ROWID", dbUtilsDAO.getRowIdColumnDetails()[1], stagingSchemaName,sourceJdbcTemplate);
						addRowIdColumn = true;
					}
				}else{
					//A column vallaza_rowid might persist from a previous run.
					if (dbUtilsDAO.doesColumnExist("VALLAZA_ROWID", tableNameInStagingSchema, stagingSchemaName,  sourceJdbcTemplate)){
						// When row ids are off, a row id column left from an earlier run is
						// dropped, because the select will not produce a value for it.
						dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema, "VALLAZA_ROWID", stagingSchemaName,sourceJdbcTemplate);
					}
				}
				//Check if there is a column known as lob locator. If so remove it.
				if (dbUtilsDAO.doesColumnExist("VALLAZA_LOB_ID", tableNameInStagingSchema, stagingSchemaName,  sourceJdbcTemplate)){
					// The lob id column is dropped because the select never includes it.
					dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema, "VALLAZA_LOB_ID", stagingSchemaName, sourceJdbcTemplate);
				}
				
	    	
	                //Retrieve all columns for the table in the current schema.
					List<ColumnBean> columnListForTableInStagingSchema  = dbUtilsDAO.getColumnDetails(tableNameInStagingSchema,stagingSchemaName, sourceJdbcTemplate);
					// A copy is iterated so that columns can be removed from the original list
					// without ConcurrentModificationException.
					List<ColumnBean> stageColumns = new ArrayList<ColumnBean>(columnListForTableInStagingSchema);
					
					/* remove application columns from entitytable*/
					
					for (ColumnBean stageColumn : stageColumns){
		                  if ("APP_ENTITY_TABLE_ID".equalsIgnoreCase(stageColumn.getColumnName())){
		                		  columnListForTableInStagingSchema.remove(stageColumn);
		                  }
						
					}
					// The finally block of this try releases or closes the templates whether the
					// copy succeeds or throws.
					try{
				//Create the select statement.
					String[] selectStmtAndDop			=  getSelectStmt(
	   				            							sourceJdbcTemplate,
	    				            						entityTableBean,
	    				            						definitionBean,
	    				            						useRowId,
	    				            						_processFlowId,
					                                                                false,
					                                                                _processStepId,
					                                                                0,
	    				            						false
	    				            						);
					// The select was built with the process flow id as the job id, appendJobId
					// false, a null column list so every source column is read, and entity table
					// id 0.
					String selectStmt = selectStmtAndDop[0];
					String insertDop  = selectStmtAndDop[1];	    				            				
					
					// The commit interval and fetch size are passed on as text; the copy DAO
					// handles their conversion.
					String commitIntervalValue			= definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
					String fetchSizeValue				= definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue(); 
					
					// purgeTable runs only when the staging table already exists, and always
					// before any rows are copied in.
					boolean tableAlreadyExists = dbUtilsDAO.doesTableExist(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);
				    if (tableAlreadyExists){
						dbUtilsDAO.purgeTable(tableNameInStagingSchema, stagingSchemaName, sourceJdbcTemplate);						
					}
					CopyTableDataDAO copyTableDataDAO =(CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO",definitionBean.getSourcePlatformId());
					boolean dropVallazaJobId=false;
					boolean archiveFromHistory = false;
					String refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
					if (refDataRepId!=null&& refDataRepId.trim().length()>0) archiveFromHistory = true;
					if (archiveFromHistory){
						int srcRepId = definitionBean.getSourceRepositoryId();
						// Both ids are converted with Integer.valueOf inside the try, so a failure
						// there, like a failure to create the link, is ignored. The parseInt below
						// is not inside this try and still throws.
						try{
							createDbLink(Integer.valueOf(refDataRepId), Integer.valueOf(srcRepId), _processFlowId, _processStepId);
						}catch (Exception ex){
							// a failure to create the link is ignored
						}
						// The link name is looked up again for this flow and step. It rewrites the
						// unmanaged tables, and then the schema names of all the entity's tables
						// are replaced with the APPS_USERNAME value.
						String dbLinkName = getNewDblinkName(_processFlowId, _processStepId);						
						ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",getHomePlatformId());					
						selectStmt = archiveUtilsDAO.replaceUnmanagedTableSchemaName(selectStmt, entityTableBean.getEntityId(), dbLinkName, srcRepId , Integer.parseInt(refDataRepId));
						List<EntityTableBean> lstentityTableBean = archiveMetadataDAO.getEntityTables(entityTableBean.getEntityId());
						selectStmt = archiveUtilsDAO.replaceSchemaName(selectStmt,lstentityTableBean,definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue());
					}
					
					try{
					// The source and target are both the staging repository on the source
					// platform. The rows go into the staging table's filtered column list, and the
					// degree text from getSelectStmt is passed on. The returned row count is
					// logged once the copy finishes.
					long count = copyTableDataDAO.copyTableDataUsingJDBC(	tableNameInStagingSchema,
																		stagingSchemaName,
																		columnListForTableInStagingSchema,
																		selectStmt,
																		sourceJdbcTemplate,
																		targetJdbcTemplate,
																		definitionBean.getSourcePlatformId(),
																		definitionBean.getSourcePlatformId(),
																		definitionBean.getSourceRepositoryId(),
																		definitionBean.getSourceRepositoryId(),
																		commitIntervalValue,
																		fetchSizeValue,
																		insertDop,
																		null,
																		true, commitTransactionTableByTable
																		); 
					logTableInserted(_processStepId,tableNameInStagingSchema, count);
					}
					finally{
						if (dropVallazaJobId){
		                	dbUtilsDAO.dropColumnFromTable(tableNameInStagingSchema, "VALLAZA_JOB_ID", stagingSchemaName,sourceJdbcTemplate);			
		                }    						
					}
					
					}finally{
					// Templates are released only in the per-table commit case. Persisted
					// templates for the transaction restore case are left open for the rest of the
					// flow.
					if (hasOnlyDefaultSteps){
						if (commitTransactionTableByTable) closeJdbcTemplate(sourceJdbcTemplate, targetJdbcTemplate, definitionBean.getSourceRepositoryId(), definitionBean.getSourceRepositoryId(), _processFlowId );
					}else{
						if (commitTransactionTableByTable) {
							releaseJdbcTemplate(sourceJdbcTemplate);
							closeJdbcTemplate(targetJdbcTemplate, definitionBean.getSourceRepositoryId(), _processFlowId);
						}
					}
					
					}
			}	catch(Exception t) {
			    	// Any exception from the step is passed on unchanged to the caller.
			    	throw t;
			}
		}
	    	
	    
}
