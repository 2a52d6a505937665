/*
 * Deletes the rows picked out by a delete statement from an Oracle source table in one of two
 * ways: as one statement that Oracle may run with parallel DML hints, or by numbering the target
 * keys into a staging threading table (T1) and deleting ranges of those numbers. executeQuery
 * picks the path. populateTempTables fills T1 and returns its key list, columns and row count.
 * deleteRecords builds a keys-IN-subquery delete for one range, and VallazaDeleteDOPThread works
 * through one range in commit-sized chunks. Progress per thread is kept in a _PARAMS table that
 * survives a pause, so a later call resumes from it, and static flags read from system properties
 * shape how T1 is built and hinted.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.services.thread.DeleteFromSourceThread;
import com.vallaza.dao.CopyTableDataDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.exception.PauseServiceException;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;
import com.vallaza.util.DateUtil;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * This DAO allows the user to use Oracle's inherent parallelism or
 * A multi-threaded parallelism via the queue manager.
 *  It deletes rows from the source system in batches, optionally using multiple threads.   
 **/
public class DeleteFromAppsForOracleDAOImpl extends DeleteFromAppsDAOImpl
{
    /**
     * Name of the source repository attribute whose value "Y" sends executeQuery down the Oracle
     * DOP path instead of the thread-per-range path.
     */
    private static final String USE_ORACLE_DELETE_DOP = "USE_ORACLE_DELETE_DOP";
    
    /**
     * Column of the threading table T1 that numbers the target rows 1..n. Every range that a
     * thread, a chunk or the params table refers to is a range of these numbers.
     */
    private static final String VALLAZA_ROWNUM = "VALLAZA_ROWNUM";
    
    /* Properties dealing with the staging table for DFS parallelism */
    private static boolean createThreadingTableAsIOT = true;
    
    /**
     * Only used when T1 is a heap table (createThreadingTableAsIOT false). Then true builds a
     * unique index on VALLAZA_ROWNUM after loading, and deleteRecords adds an INDEX(X) hint for
     * single-degree deletes.
     */
    private static boolean createIndexOnThreadingTable = true;
    
    /**
     * System property names. Each is read once, in the static block, when the class is loaded.
     */
    private static final String CREATE_THREADING_TABLE_AS_IOT = "informia.createDFSThreadingTableAsIOT";
    
    private static final String CREATE_INDEX_ON_THREADING_TABLE = "informia.createIndexOnDFSThreadingTable";
    
    /**
     * With T1 as an IOT, true builds it in one CREATE TABLE ... AS SELECT and takes its row count
     * from MAX(VALLAZA_ROWNUM). False creates the table first and fills it through a JDBC copy.
     */
    private static boolean createThreadingIOTUsingCTAS = true;
    
    private static final String CREATE_THREADING_IOT_USING_CTAS = "informia.createDFSThreadingIOTUsingCTAS";
    
    /**
     * When true, populateTempTables gathers statistics on T1 after loading it, using the insert
     * DOP and the ANALYZE_ESTIMATE_PERCENT attribute.
     */
    private static boolean analyzeDFSThreadingTable = false;
    
    private static final String ANALYZE_THREADING_TABLE = "informia.analyzeDFSThreadingTable";
    
    /**
     * When true, the range deletes built by deleteRecords start with a CARDINALITY(A, 10000000)
     * hint, plus ROWID(A) when USE_ROWID is "Y".
     */
    private static boolean useDeleteCardinalityHint = true;
    
    private static final String USE_DELETE_CARDINALITY_HINT = "informia.useDFSDeleteCardinalityHint";
    
    /**
     * A property that is absent keeps the default above. A property that is present goes through
     * Boolean.valueOf, which yields true only for "true" in any case, so a value such as "yes" or
     * "1" turns the flag off.
     */
    static
    {
        String propertyValue = System.getProperty(CREATE_THREADING_TABLE_AS_IOT);
        if (propertyValue != null)
        {
            createThreadingTableAsIOT = Boolean.valueOf(propertyValue);
        }
    
        propertyValue = System.getProperty(CREATE_INDEX_ON_THREADING_TABLE);
        if (propertyValue != null)
        {
            createIndexOnThreadingTable = Boolean.valueOf(propertyValue);
        }
        
        propertyValue = System.getProperty(CREATE_THREADING_IOT_USING_CTAS);
        if (propertyValue != null)
        {
            createThreadingIOTUsingCTAS = Boolean.valueOf(propertyValue);
        }
        
        propertyValue = System.getProperty(ANALYZE_THREADING_TABLE);
        if (propertyValue != null)
        {
            analyzeDFSThreadingTable = Boolean.valueOf(propertyValue);
        }  
        
        propertyValue = System.getProperty(USE_DELETE_CARDINALITY_HINT);
        if (propertyValue != null)
        {
            useDeleteCardinalityHint = Boolean.valueOf(propertyValue);
        }  
    }
    
    /**
     * Chooses between the thread-per-range path and the Oracle path, then runs the delete. Both
     * paths fall back to the parent executeQuery when there is no commit interval or no staging
     * table. Otherwise they build T1 through populateTempTables and delete it range by range. The
     * caller's conn is used for the Oracle path and for a single-thread DIY run. Multi-thread runs
     * open one connection per thread.
     */
    @Override
    protected void executeQuery(int jobId,int jobStepId,String stmt, Connection conn, String statementType, String metaTableSchema, String tableName,DefinitionBean definitionBean,String stagingTable) throws Exception
    {
        AMEngineLogAdvice amEngineLogAdvice = (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");     
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());      
        log.debug("[executeQuery] " + metaTableSchema + "." + tableName);
        log.debug("statementType = " + statementType);
        log.debug("Statement = " + stmt);
                
        // Attribute values are strings. Blank DOP and commit-interval values are handled below,
        // and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        String strDeleteDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_DELETE").getAttributeValue();  
        String commitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_DELETE").getAttributeValue();
        String useOracleDop = definitionBean.getSourceRepositoryAttribute(USE_ORACLE_DELETE_DOP).getAttributeValue();
        log.debug("useOracleDop = " + useOracleDop);
        String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());             
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
      
        // A commitInterval of -1 means "no chunking". Every branch below that sees -1 hands the
        // whole statement to the parent executeQuery.
        int commitInterval =  -1;       
        int dopDelete =  0;
        boolean enableDop = false;
        
        // Normalises the delete DOP to at least 1. For example a blank value or "0" gives 1, and "
        // 4 " gives 4.
        if(strDeleteDop != null && strDeleteDop.trim().length() > 0)
        {
           dopDelete = Integer.parseInt(strDeleteDop.trim()); 
        }
        
        if(dopDelete < 1)
        {
           dopDelete = 1;   
        }
        
        if(commitIntervalValue != null && commitIntervalValue.trim().length() > 0)
        {
            commitInterval = Integer.parseInt(commitIntervalValue);           
        }
        // Zero or a negative commit interval is treated the same as an unset one, by mapping it to
        // -1.
        if(commitInterval < 1)
        {
            commitInterval = -1;
        }
     
        /* The rows to delete are numbered in a temp table. At the end of each chunk the params table
         * is updated with the next range to run, so the delete can be paused and resumed.
         */
        
        String tableNameTemp = tableName;
        // A single-commit transaction restore must leave every delete uncommitted on one
        // connection. Separate thread connections and per-chunk commits would break that, so the
        // Oracle path and a single statement are forced.
        if("TXN_RESTORE".equals(processName) &&  "Y".equals(commitTransaction)) { 
        	if("N".equals(useOracleDop)) { 
        		log.info("Switching to Oracle Parallel DML because Single Commit Transaction Restore cannot use DIY parallelism.");
        		useOracleDop = "Y"; 
        	}
        	if(commitInterval > 0) {
                log.info("Single Commit Transaction Restore must not use a commit interval, changing it to 0");
        		commitInterval = -1;
        	}
        }

        // The sentinel -1 is logged as 0, the value the attribute would need to mean "no
        // interval".
        log.debug("commitInterval = " + (commitInterval == -1?0:commitInterval));  
        // The DIY path is taken only when useOracleDop is not "Y" and the statement is not
        // DELETE_USING_WHERE. The restore clause here cannot change the outcome, since that case
        // already set useOracleDop to "Y" above.
        if(!"Y".equals(useOracleDop) && !"DELETE_USING_WHERE".equals(statementType) && !("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction))) 
        {
            log.debug("Using Vallaza DIY Parallelism");
            // Without a commit interval or a staging table there is nothing to split, so the
            // statement runs unchanged through the parent implementation on the caller's
            // connection.
            if(commitInterval == -1 || stagingTable == null || stagingTable.trim().length() ==  0)
            {                
            	tableName = tableNameTemp;
                super.executeQuery(jobId,jobStepId,stmt,conn,statementType,metaTableSchema,tableName,definitionBean,null);
            }
            else
            {
                // deleteConns collects the templates opened for each worker thread so that the
                // finally block can close them whether the run succeeds, pauses or fails.
                JdbcTemplate jdbcTemplate = null;  
                JdbcTemplate jdbcTemplateForStaging = null;  
                
                List<JdbcTemplate> deleteConns = new ArrayList<JdbcTemplate>();
                
                try
                {
                    String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
                  
                    jdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
                    jdbcTemplateForStaging = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
         
                    // T1's name is the staging table name, with the job id appended unless the run
                    // is a parallel entity run, followed by "_T1". populateTempTables derives the
                    // same name, and both must agree.
                    String tempTableNameInStagingSchema1 = getStagingTableWithJobId(jobId, stagingTable,definitionBean) + "_T1";            
                    
                    // The returned array is positional: [0] key column names, [1] T1 column beans,
                    // [2] row count as a Long. The casts below depend on that order.
                    Object [] items = populateTempTables(jobId,jobStepId,stmt,conn,statementType,
                                 metaTableSchema,tableName,definitionBean,
                                 jdbcTemplateForStaging,stagingTable);                  
                    
                    List<String> primaryKeyColumns = (List<String>)items[0];  
                    
                    List<ColumnBean> tempTableColumns = (List<ColumnBean>)items[1];
                    
                    long insertCount = (Long)items[2];
                    
                    int startRange = 0;
                                       
                    int endRange = 0;
                    
                    // Restores skip the per-table DOP override and keep the repository's delete
                    // DOP.
                    if(!("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)))
                    {
                        /* 
                         * The delete DOP of a particular table can be overridden with the system property
                         * delete_dop_override="<tablename>=<dop>,<tablename2>=<dop2>"
                         */
                        String propertyName = "delete_dop_override";
                        String propertyValue = System.getProperty(propertyName);
                        if(propertyValue != null && propertyValue.length()>0) {
                            // Parses entries such as "ORDERS=8,LINES=2". With tableName "orders"
                            // the match ignores case and sets dopDelete to 8. An entry without "="
                            // makes tableAndDOP[1] throw ArrayIndexOutOfBoundsException, and a
                            // non-numeric DOP makes parseInt throw.
                            String [] tables = propertyValue.split(",");
                            for(int i =0; i< tables.length;i++)
                            {
                                String[] tableAndDOP = tables[i].split("=");
                                String table = tableAndDOP[0];
                                String dop = tableAndDOP[1];
                                if(table != null && dop != null && table.equalsIgnoreCase(tableName)){
                                    log.info("Delete DOP override for " + tableName + " is " + dop);
                                    dopDelete = Integer.parseInt(dop);
                                    break;
                                }                        
                        }
                    }
                }             
                    // Splits the row count evenly, and the last thread takes the remainder. For
                    // example 10 rows with DOP 4 give a range of 2, so the threads get 1-2, 3-4,
                    // 5-6 and 7-10. With 3 rows and DOP 4 the range is 0, and the single-thread
                    // branch below runs.
                    int eachThreadRange = (int)insertCount/dopDelete;
                    long totalDeletedRowCount = 0;
                    // The params table holds one row per thread (THREAD_NUM, STARTING_ROW_NUM,
                    // ENDING_ROW_NUM). Each thread moves its start forward as it commits, and the
                    // table is dropped only after every thread completes.
                    String deleteParamTable = getStagingTableWithJobId(jobId,stagingTable,definitionBean) + "_PARAMS";
                   
                    if(insertCount > 0)
                    {
                        List<Integer[]> threadRowRangeList = null;
                      
                        // An existing params table means an earlier run stopped part way. Its
                        // rows, ordered by thread number, supply the saved ranges, and list index
                        // i-1 is taken to belong to thread i. A fresh run creates an empty table
                        // instead.
                        if(dbUtilsDAO.doesTableExist(deleteParamTable, stagingSchemaName, jdbcTemplateForStaging))
                        {
                            threadRowRangeList = getThreadDeleteRowrange(stagingSchemaName,deleteParamTable,jdbcTemplateForStaging);                                               
                        }
                        else {
                            createDeleteParamTable(deleteParamTable,definitionBean,jdbcTemplateForStaging,stagingSchemaName);                                                          
                        }                  
                        
                        List<AMThread> deleteThreads = new ArrayList<AMThread>();                     
                        
                        // If this table's delete-from-source thread is itself queued with the
                        // thread manager, its priority is set to -1 before the worker threads are
                        // queued.
                        AMThread myThread = AMThreadQueueManager.findThread(jobStepId, definitionBean.getSourceRepositoryId(), tableName);
                        
                        if(myThread != null && myThread instanceof DeleteFromSourceThread) {
                            log.debug("Changing priority of DFS thread for table " + tableName);
                            ((DeleteFromSourceThread)myThread).setPriority(-1);
                        }                 
                      
                        // initialStartRange is the first row a thread was originally given, and
                        // startRange is where it actually begins, which is later when resuming.
                        // The difference is the count of rows already deleted, summed into
                        // totalRowsProcessed.
                        int initialStartRange = 0;
                        int totalRowsProcessed = 0;
                        long totalRowsRemaining = 0;
                        
                        /* 
                         * If there are fewer rows than threads, all rows are deleted in a single thread
                         */ 
                        if(eachThreadRange == 0)
                        {
                            // Single-thread case: the range starts at 1, or at the saved start of
                            // thread 1 when resuming, and ends at the row count. Only a fresh run
                            // writes the params row. This thread uses the caller's connection
                            // rather than opening one of its own.
                            startRange = endRange + 1;
                            initialStartRange = startRange;
                            if(threadRowRangeList != null && threadRowRangeList.size() > 0) 
                            {
                                startRange  = threadRowRangeList.get(0)[0];
                            }
                            
                            endRange = (int)insertCount;
                            if(threadRowRangeList == null || threadRowRangeList.size() == 0)
                            {
                                insertThreadParam(1,stagingSchemaName,deleteParamTable,startRange,endRange,jdbcTemplateForStaging);
                            }
                            log.debug("Start Range =" + startRange);
                            log.debug("End Range =" + endRange);
                            // Counts the rows still to delete. For example a resumed range saved
                            // as start 41 and end 50 adds 10.
                            totalRowsRemaining += ((endRange - startRange) + 1);
                         
                            VallazaDeleteDOPThread deleteDopThread = new VallazaDeleteDOPThread();
                            deleteDopThread.setCommitInterval(commitInterval);
                            deleteDopThread.setInitialStartRange(initialStartRange);
                            deleteDopThread.setConn(conn);
                            deleteDopThread.setDefinitionBean(definitionBean);
                            deleteDopThread.setEndRange(endRange);                          
                            deleteDopThread.setStartRange(startRange);
                            deleteDopThread.setJobId(jobId);
                            deleteDopThread.setJobStepId(jobStepId);
                            deleteDopThread.setPrimaryKeyColumns(primaryKeyColumns);
                            deleteDopThread.setStatementType(statementType);
                            deleteDopThread.setStmt(stmt);
                            deleteDopThread.setTableName(tableName);
                            deleteDopThread.setTempTableColumns(tempTableColumns);
                            deleteDopThread.setTempTableNameInStagingSchema1(tempTableNameInStagingSchema1);
                            deleteDopThread.setStagingSchemaName(stagingSchemaName);
                            deleteDopThread.setThreadNumber(1);
                            deleteDopThread.setMetaTableSchema(metaTableSchema);
                            deleteDopThread.setDeleteParamTable(deleteParamTable);  
                            deleteDopThread.setTotalNumberOfRowsToDelete(insertCount);
                        
                            deleteThreads.add(deleteDopThread);                        
                        }
                        else 
                        {
                          
                            // Builds one worker per DOP slot. Threads with a saved range reuse it
                            // and rebuild their original start as the previous thread's end plus
                            // one. For example with saved ranges (41,50) and (56,100), thread 1
                            // has initial start 1, so 40 rows were already done; thread 2 has
                            // initial start 51, so 5 were done; 45 in total.
                            for(int i=1;i<=dopDelete;i++)
                            {  
                                if(threadRowRangeList != null && threadRowRangeList.size() >= i) 
                                {
                                    initialStartRange = endRange + 1;
                                    startRange  = threadRowRangeList.get(i-1)[0];
                                    endRange = threadRowRangeList.get(i-1)[1];
                                    totalRowsProcessed += (startRange-initialStartRange);
                                }
                                else
                                {
                                    // Fresh thread: the range continues right after the previous
                                    // thread's end. For example the second of four threads over 10
                                    // rows gets 3-4. The row is then recorded in the params table
                                    // so that a pause can resume it.
                                    startRange = endRange + 1;
                                    initialStartRange = startRange;
                                    if(i == dopDelete) {
                                        endRange = (int) insertCount;
                                    } 
                                    else 
                                    {
                                        endRange += eachThreadRange;
                                    }                               
                                    
                                    if(threadRowRangeList != null && threadRowRangeList.size() >= i) 
                                    {                               
                                        startRange = threadRowRangeList.get(i-1)[0];
                                    }                      
                                    insertThreadParam(i,stagingSchemaName,deleteParamTable,startRange,endRange,jdbcTemplateForStaging);                                 
                                } 
                                totalRowsRemaining += ((endRange - startRange) + 1);
                                log.debug("Start Range for thread " + i + " = " + startRange);
                                log.debug("End Range for thread " + i +  " = " + endRange);
                                
                                VallazaDeleteDOPThread deleteDopThread = new VallazaDeleteDOPThread();
                                deleteDopThread.setCommitInterval(commitInterval);
                               
                                // Use either the APPS or the STAGING user to delete the records
                                String useStagingUserToDelete = definitionBean.getSourceRepositoryAttribute("USE_STAGING_USER_TO_DELETE").getAttributeValue();
                                // Each worker deletes through its own connection, taken from the
                                // staging or the application template as
                                // USE_STAGING_USER_TO_DELETE decides. The template is kept in
                                // deleteConns for closing later.
                                JdbcTemplate jdbcTemplateTemp = null;
                                if("Y".equals(useStagingUserToDelete)) {
                                
                                    jdbcTemplateTemp = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
                                }
                                else {
                                    jdbcTemplateTemp = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
                                }
                                deleteConns.add(jdbcTemplateTemp);
                                Connection connTemp = jdbcTemplateTemp.getDataSource().getConnection();                               
                                deleteDopThread.setConn(connTemp);
                                deleteDopThread.setDefinitionBean(definitionBean);
                                deleteDopThread.setEndRange(endRange);                          
                                deleteDopThread.setStartRange(startRange);
                                deleteDopThread.setInitialStartRange(initialStartRange);
                                deleteDopThread.setJobId(jobId);
                                deleteDopThread.setJobStepId(jobStepId);
                                deleteDopThread.setPrimaryKeyColumns(primaryKeyColumns);
                                deleteDopThread.setStatementType(statementType);
                                deleteDopThread.setStmt(stmt);
                                deleteDopThread.setTableName(tableName);
                                deleteDopThread.setTempTableColumns(tempTableColumns);
                                deleteDopThread.setTempTableNameInStagingSchema1(tempTableNameInStagingSchema1);
                                deleteDopThread.setThreadNumber(i);
                                deleteDopThread.setMetaTableSchema(metaTableSchema);
                                deleteDopThread.setDeleteParamTable(deleteParamTable);                            
                                deleteDopThread.setStagingSchemaName(stagingSchemaName);
                                deleteDopThread.setTotalNumberOfRowsToDelete(insertCount);
                                deleteThreads.add(deleteDopThread);                        
                            }
                        }  
                        // The shared delete counter is reset, then credited with rows a previous
                        // run already deleted, so the "N of total" progress messages continue from
                        // the resumed position.
                        amEngineLogAdvice.message(jobStepId,"Starting to delete " + totalRowsRemaining + (totalRowsRemaining == 1?" row":" rows")  + " from " + tableName);
                        resetDeleteCount(jobId,jobStepId,tableName);
                        if(totalRowsProcessed > 0 ) {
                            increaseDeleteCount(jobId,jobStepId,tableName,totalRowsProcessed);                        
                        }
                        // After queueThreadList returns, every thread's completion flag is checked
                        // in list order. The first one not complete has its recorded exception
                        // rethrown, which is a PauseServiceException when it was paused.
                        AMThreadQueueManager.queueThreadList(deleteThreads);
                       
                        for(AMThread amThread : deleteThreads)
                        {
                            VallazaDeleteDOPThread deleteDOPThread = (VallazaDeleteDOPThread) amThread;                            
                            if(!deleteDOPThread.isComplete())
                            {                                                     
                                Exception errorStack = deleteDOPThread.getErrorStack();                               
                                throw errorStack;
                            }                           
                            // getDeletedRows includes the rows a thread had already deleted before
                            // a resume, so this total covers the whole table and not only this
                            // run.
                            totalDeletedRowCount += deleteDOPThread.getDeletedRows();
                        }
                       
                        /* Drop the params table */
                        amEngineLogAdvice.message(jobStepId,"Finished deleting " + totalDeletedRowCount + (totalDeletedRowCount==1?" row":" rows") + " from " + tableName);
                        // The params table and then T1 are dropped only on this success path. An
                        // exception, including a pause, leaves both in place, which is what lets
                        // the next call resume from the saved ranges with the same row numbering.
                        removeTableFromDeleteCountMap(jobId,jobStepId,tableName);
                        dbUtilsDAO.dropTable(deleteParamTable,stagingSchemaName,jdbcTemplateForStaging);
                    }
                    dbUtilsDAO.dropTable(tempTableNameInStagingSchema1,stagingSchemaName,jdbcTemplateForStaging);
                }
                catch(Exception e)
                {
                	// A pause is reported as a plain message and not logged as an error. Either
                	// way the exception is rethrown to the caller.
                	if(e instanceof PauseServiceException){
                		logMessage(jobStepId, "The Delete From Source processing is paused");
                	}else{
                		logMessage(jobStepId, "Error: " + e.getClass() + " : " + e.getMessage());
                		log.error("Error in DFS of job_id " + jobId, e);
                	}
                    throw e;
                }
                finally
                {
                	// Per-thread templates are closed first, then the two templates opened for the
                	// table setup.
                	for(JdbcTemplate tempObject : deleteConns) {
                		closeJdbcTemplate(tempObject,definitionBean.getSourceRepositoryId(),jobId);
                	}
                    closeJdbcTemplate(jdbcTemplate,definitionBean.getSourceRepositoryId(),jobId);
                    closeJdbcTemplate(jdbcTemplateForStaging,definitionBean.getSourceRepositoryId(),jobId);                    
                }
            }
        }
        else
        {
           
            // Oracle path: stmt itself is run, either as one statement or in commit-interval
            // chunks staged through T2, with parallelism left to Oracle hints.
            log.debug("Using Oracle DOP");
        
            // Deletes not using rowid or PK use the where clause and cannot use a commit interval
            if(!"DELETE_USING_ROWID".equals(statementType) && !"DELETE_USING_PK".equals(statementType)) 
            {
                // Where-clause deletes have no key list to split into ranges, so any commit
                // interval is dropped here. That forces the single-statement branch further down.
                if(commitInterval > 0)
                {
                	log.warn("Changing the commit interval to 0 because we are deleting using the where clause");
                }
                commitInterval = -1;
                
                // The interim table names in a where-clause statement get the job id appended by
                // appendJobIdtoInterim. For TXN_RESTORE this happens unless PARALLEL_ENTITY_RUN is
                // "N" in any case, for JOB_RESTORE it always happens, and otherwise only when the
                // attribute is missing, has no value or is "Y".
                ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());                      	
            	int entityId=0;
                if("TXN_RESTORE".equals(processName))
                {  
                    entityId=archiveDefnDAO.getEntityIdForTxnRestore(definitionBean.getId());   
                    // need to check if PARALLEL ENTITY RUN is checked or not. If not, no need to append the job_id in the statement.
                    String parallelEntityRun = null;
                    parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
                    if(!"N".equalsIgnoreCase(parallelEntityRun)){
                    	stmt=archiveMetadataDAO.appendJobIdtoInterim(jobId, entityId, stmt,null);  
                    }
                } else if("JOB_RESTORE".equals(processName)) {                
                	entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionBean.getId());
                	stmt=archiveMetadataDAO.appendJobIdtoInterim(jobId, entityId, stmt,null);  
                } else	{
                	
                	// see if the PARALLEL ENTITY RUN property is null
                	String parallelEntityRun = null;
                	 if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null)
                		 parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
                	if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null){                	 
                		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();	
                		stmt=archiveMetadataDAO.appendJobIdtoInterim(jobId, stmt,stagingSchemaName);  
                	}
                }
            	
	            // Statements carrying a DOP placeholder (as containsDopParam reports) get it
	            // filled. With a DOP above 1 the configured value goes in, and otherwise 1.
	            if(containsDopParam(stmt))
	            {        
	                if(dopDelete > 1)
	                {
	                    // Parallel DML stays off only for a where-clause delete with useOracleDop
	                    // explicitly "N", which is how a DIY setting that reached this path is
	                    // honoured.
	                    if("DELETE_USING_WHERE".equals(statementType) && "N".equals(useOracleDop))
	                    {
	                        enableDop = false;
	                    }
	                    else
	                    {
	                        enableDop = true;
	                    }
	                    
	                    stmt = replaceDop(stmt, strDeleteDop);
	                    
	                    if(enableDop)
	                    {
	                        stmt = StringUtil.replaceAll(stmt, "DELETE FROM ", "DELETE /*+ PARALLEL(A," + strDeleteDop + ") */ FROM ");           
	                    }
	                }
	                else
	                {
	                    stmt = replaceDop(stmt,1);
	                }
	            }
            }
            else if(dopDelete > 1)
            {
            	// Row-id and key statements with a DOP above 1 hint both the delete on alias A and
            	// every SELECT on alias X. CARDINALITY(X,1) tells the optimizer the staging
            	// subquery is small.
            	enableDop = true;
            	stmt = StringUtil.replaceAll(stmt, "DELETE ", "DELETE /*+ PARALLEL(A," + strDeleteDop + ") */ ");
            	stmt = StringUtil.replaceAll(stmt, "SELECT ", "SELECT /*+ CARDINALITY(X,1) PARALLEL(X," + strDeleteDop + ") */ ");
            }
            else
            {
            	// At DOP 1 only the cardinality hint is added, and parallel DML stays disabled.
            	stmt = StringUtil.replaceAll(stmt, "SELECT ", "SELECT /*+ CARDINALITY(X,1) */ ");
            }
                    
            if(enableDop)
            {
                // Parallel DML is enabled on the caller's connection and disabled again after the
                // delete finishes.
                dbUtilsDAO.enableParallelDml(conn);
            }      
            
            // No commit interval or no staging table: the whole statement runs once through the
            // parent implementation.
            if(commitInterval == -1 || stagingTable == null || stagingTable.trim().length() ==  0)
            {
            	tableName = tableNameTemp;
                super.executeQuery(jobId,jobStepId,stmt,conn,statementType,metaTableSchema,tableName,definitionBean,null);
                
                if(enableDop)
                {
                    dbUtilsDAO.disableParallelDml(conn);
                }
            }
            else
            {
                // Chunked Oracle path: T1 numbers the target keys, and each chunk of numbers is
                // copied into T2. deleteRecords then deletes against T2 as a whole, with the
                // Oracle hints.
                JdbcTemplate jdbcTemplate = null;  
                JdbcTemplate jdbcTemplateForStaging = null;  
                           
                try
                {
                    String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
                  
                    jdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId);
                    jdbcTemplateForStaging = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
                            
                    String tempTableNameInStagingSchema1 = getStagingTableWithJobId(jobId, stagingTable,definitionBean) + "_T1";                            
                    
                    Object [] items = populateTempTables(jobId,jobStepId,stmt,conn,statementType,
                                 metaTableSchema,tableName,definitionBean,
                                 jdbcTemplateForStaging,stagingTable);                  
                    
                    List<String> primaryKeyColumns = (List<String>)items[0];  
                    
                    List<ColumnBean> tempTableColumns = (List<ColumnBean>)items[1];
                    
                    long insertCount = (Long)items[2];
                                
                    // T2 is named from the staging table without the job-id suffix used for T1. A
                    // leftover T2 is dropped so that it can be recreated with the current column
                    // list.
                    String tempTableNameInStagingSchema2 = stagingTable + "_T2";
                    
                    if(dbUtilsDAO.doesTableExist(tempTableNameInStagingSchema2,stagingSchemaName,jdbcTemplateForStaging))
                    {
                        dbUtilsDAO.dropTable(tempTableNameInStagingSchema2,stagingSchemaName,jdbcTemplateForStaging);
                        
                    }
                    
                    // The VALLAZA_ROWNUM bean is marked non-key so that T2 is created without a
                    // key on it even when T1 is an IOT. This changes the shared bean objects in
                    // tempTableColumns.
                    for(ColumnBean columnBean: tempTableColumns)
                    {
                        if(columnBean.getColumnName().equalsIgnoreCase(VALLAZA_ROWNUM))
                        {
                            columnBean.setPrimaryKey(false);
                        }
                    }
                    
                    // The last argument 0 is the same value populateTempTables passes when T1 is
                    // not built as an IOT.
                    dbUtilsDAO.createTable(jdbcTemplateForStaging,
                                          tempTableNameInStagingSchema2,
                                          stagingSchemaName,
                                          tempTableColumns,
                                          definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                          definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                          0);
                    
                    int startRange = 0;
                    
                    int endRange = 0;              
                    
                    // Walks the rows in commit-interval chunks. For example 2500 rows with an
                    // interval of 1000 give 1-1000, 1001-2000 and 2001-2500, and the loop stops
                    // once endRange reaches insertCount.
                    if(insertCount  > 0)
                    {                   
                        do {                   
                            startRange = endRange + 1;
                            if(endRange + commitInterval< insertCount )
                            {
                                endRange += commitInterval;
                            }
                            else {
                                endRange = (int)insertCount;
                            }                       
                            log.debug("Start Range =" + startRange +
                                              ": End Range=" + endRange);
                 
                            // With a T2 name, deleteRecords refills T2 with this chunk and deletes
                            // through the parent executeQuery. Its -1 return carries no count and
                            // is ignored here.
                            deleteRecords(jobId,jobStepId,stmt,conn,statementType,
                                          metaTableSchema,tableName,definitionBean,
                                          jdbcTemplateForStaging,tempTableNameInStagingSchema1,
                                          tempTableNameInStagingSchema2,tempTableColumns,primaryKeyColumns,
                                          startRange,endRange,dopDelete,enableDop);                    
                        }
                       while(endRange != insertCount);
                    }
                    // Both staging tables are dropped only after every chunk succeeded. An
                    // exception skips the drops but still closes the templates in finally.
                    dbUtilsDAO.dropTable(tempTableNameInStagingSchema1,stagingSchemaName,jdbcTemplateForStaging);
                    dbUtilsDAO.dropTable(tempTableNameInStagingSchema2,stagingSchemaName,jdbcTemplateForStaging);
                }
                finally
                {
                    closeJdbcTemplate(jdbcTemplate,definitionBean.getSourceRepositoryId(),jobId);
                    closeJdbcTemplate(jdbcTemplateForStaging,definitionBean.getSourceRepositoryId(),jobId);
                    
                }
                if(enableDop)
                {
                    dbUtilsDAO.disableParallelDml(conn);
                }
            }
        }   
    }

  
    /**
        * This method gets the thread delete row range value
        * 
        * @param schemaName
        * @param tableName
        * @param jdbcTemplate
        * @return
        */
    @SuppressWarnings("unchecked")
    private List<Integer[]> getThreadDeleteRowrange(String schemaName,String tableName,JdbcTemplate jdbcTemplate)
    {
        // Reads every saved thread range in THREAD_NUM order and maps each row to
        // {STARTING_ROW_NUM, ENDING_ROW_NUM}. The caller indexes the list by thread number minus
        // one.
        String query = " SELECT * from "+ StringUtil.surroundWithQuotes(schemaName) + "." +  StringUtil.surroundWithQuotes(tableName) + " ORDER By THREAD_NUM ASC ";
        return (List<Integer[]>) jdbcTemplate.query(query, new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException
            {
                return new Integer[] { rs.getInt("STARTING_ROW_NUM"), rs.getInt("ENDING_ROW_NUM") };
            }
        });
    }
    
    
    private void updateThreadParam(int threadNumber, String schemaName,String tableName,int startRowNumber,int endRowNumber,JdbcTemplate jdbcTemplate) throws SQLException{
    
        // Moves a thread's saved start forward after a chunk. ENDING_ROW_NUM is written back with
        // the thread's unchanged end, so it keeps the original boundary that resume logic and the
        // row-count check depend on.
        String query = "UPDATE "+ StringUtil.surroundWithQuotes(schemaName) + "." +  StringUtil.surroundWithQuotes(tableName) + " SET STARTING_ROW_NUM  = ? ," 
        + "ENDING_ROW_NUM = ? ," +
          " UPDATE_DATE = ? WHERE THREAD_NUM = ? ";
        jdbcTemplate.update(query, new Object[] {Integer.valueOf(startRowNumber),Integer.valueOf(endRowNumber),DateUtil.getCurrentDate(),Integer.valueOf(threadNumber)});
        // The commit is issued on a connection obtained from the template's data source.
        jdbcTemplate.getDataSource().getConnection().commit();
    
    }
    private void insertThreadParam(int threadNumber, String schemaName,String tableName,int startRowNumber,int endRowNumber,JdbcTemplate jdbcTemplate) throws SQLException{      
        // Records a fresh thread's full range. UPDATE_DATE is left unset, which is why that column
        // is nullable.
        String query = "INSERT INTO "+ StringUtil.surroundWithQuotes(schemaName) + "." +  StringUtil.surroundWithQuotes(tableName) + " (THREAD_NUM, STARTING_ROW_NUM," + "ENDING_ROW_NUM,CREATION_DATE) VALUES (?,?,?,?)";
        jdbcTemplate.update(query, new Object[] {Integer.valueOf(threadNumber),Integer.valueOf(startRowNumber),Integer.valueOf(endRowNumber),DateUtil.getCurrentDate()});
        jdbcTemplate.getDataSource().getConnection().commit();
    
    }
    /**
     * This method will create Param table for 
     * parallel delete related operation.
     * 
     * 
     * @param tableName
     * @param definitionBean
     * @param jdbcTemplate
     * @param stagingSchemaName
     * 
     * @throws Exception
     */
    
    private void createDeleteParamTable(String tableName,DefinitionBean definitionBean,JdbcTemplate jdbcTemplate,String stagingSchemaName) throws Exception
    {
         // THREAD_NUM is the key, so each thread has at most one row. The two row-number columns
         // and CREATION_DATE are NOT NULL, while UPDATE_DATE stays null until the first chunk
         // commits.
         List<ColumnBean> columnList =  new ArrayList<ColumnBean>();
         
         /* Add Thread Number as Primary key */
         ColumnBean threadNumColumnBean = new ColumnBean(); 
         threadNumColumnBean.setColumnName("THREAD_NUM");
         threadNumColumnBean.setColumnType("NUMERIC"); 
         threadNumColumnBean.setNullable(false);
         threadNumColumnBean.setPrimaryKey(true);
         columnList.add(threadNumColumnBean);
         
         /* Add Starting Row Number column*/
         ColumnBean startRowNumColumnBean = new ColumnBean();
         startRowNumColumnBean.setColumnName("STARTING_ROW_NUM");
         startRowNumColumnBean.setColumnType("NUMERIC");
         startRowNumColumnBean.setNullable(false);
         startRowNumColumnBean.setPrimaryKey(false);
         columnList.add(startRowNumColumnBean);
         
         /* Add Ending Row Number column*/
         ColumnBean endRowNumColumnBean = new ColumnBean();
         endRowNumColumnBean.setColumnName("ENDING_ROW_NUM");
         endRowNumColumnBean.setColumnType("NUMERIC");
         endRowNumColumnBean.setNullable(false);
         endRowNumColumnBean.setPrimaryKey(false);
         columnList.add(endRowNumColumnBean);
         
         /* Add Created date column*/
         ColumnBean createDateColumnBean = new ColumnBean();
         createDateColumnBean.setColumnName("CREATION_DATE");
         createDateColumnBean.setColumnType("DATE");
         createDateColumnBean.setNullable(false);
         createDateColumnBean.setPrimaryKey(false);
         columnList.add(createDateColumnBean);
         /* Add Updated date column*/
         ColumnBean updateDateColumnBean = new ColumnBean();
         updateDateColumnBean.setColumnName("UPDATE_DATE");
         updateDateColumnBean.setColumnType("DATE");
         updateDateColumnBean.setNullable(true);
         updateDateColumnBean.setPrimaryKey(false);
         columnList.add(updateDateColumnBean);
         
         DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());      
        
         /* Now create the table */                           
          dbUtilsDAO.createTable(jdbcTemplate, 
                                   tableName, 
                                   stagingSchemaName, 
                                   columnList, 
                                   definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
                                   definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());       
    }
    
    
    /**
     * Builds and runs a delete of source rows whose key tuple, with the row id first when used,
     * appears in a slice of the staging data. With a T2 name, T2 is refilled from T1 for the
     * range, the delete runs through the parent, and the method returns -1. With T2 null, the
     * delete binds the range against T1 and returns the deleted row count.
     */
    private int deleteRecords(int jobId,int jobStepId,String stmt,Connection conn, String statementType,
                               String metaTableSchema,String tableName,
                               DefinitionBean definitionBean,
                               JdbcTemplate jdbcTemplate,
                               String tempTableNameInStagingSchema1,
                               String tempTableNameInStagingSchema2,
                               List<ColumnBean> tempTableColumns, 
                               List<String> primaryKeyColumns,
                               int startRange, 
                               int endRange,int dopDelete,boolean useOracleDop) throws Exception 
    {    
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());              
        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();         
        String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();        
        String insertCommitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
        String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
        String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();       
        String sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());      
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
        ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
        
        // REF_DATA_REP_ID is read from the source repository for PURGE_ONLY definitions and from
        // the destination otherwise. Any non-blank value means the data comes from a reference
        // data repository.
        String refDataRepId = null;
        if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId())))
        {   
            refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();	
        }
        else 
        {
            refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();                                         
        }
        boolean archiveFromHistory = false;
        if(refDataRepId != null && refDataRepId.trim().length() > 0)
        {
            archiveFromHistory = true;
        }
        /* The meta tables are not considered for restores or when archiving from a reference data source */   
        if(!("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || archiveFromHistory))
        {            
            // Schema choice for non-restore runs that are not from reference data. The meta-table
            // schema is used when the product family is 1 with a source user other than SYSADM or
            // SIEBEL, or when useMetaSchema agrees. The two branches below give the same result
            // either way useOracleDop is set. Otherwise the APPS_USERNAME schema stays.
            int productFamilyId = repDAO.getProductFamilyId(definitionBean.getDestinationRepositoryId());          
            log.debug("Product Family from DeleteFromAppsForOracle is " + productFamilyId);
            
            if("SYSADM".equalsIgnoreCase(sourceSchemaName) || "SIEBEL".equalsIgnoreCase(sourceSchemaName) || productFamilyId != 1)
            {
            	if(useOracleDop && archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean,productFamilyId))
            	{
            		sourceSchemaName =  metaTableSchema;
            	}
            	else if(archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean,productFamilyId) && !useOracleDop)
            	{
	                sourceSchemaName = metaTableSchema;
	            }         
            }
            else 
            {
                sourceSchemaName = metaTableSchema;
            }
        }
        
        if(tempTableNameInStagingSchema2 != null)
        { 
            // T2 is emptied first so that it holds only the current chunk.
            dbUtilsDAO.purgeTable(tempTableNameInStagingSchema2,stagingSchemaName,jdbcTemplate);
                   
            String sql = "SELECT ";
            
            for(ColumnBean selectColumnBean: tempTableColumns)
            {
                if(!sql.equals("SELECT "))
                {
                    sql += ",";
                }
                sql += selectColumnBean.getColumnName();
            }
            
            // For example a range of 1001 to 2000 gives "... FROM <staging>.<T1> WHERE
            // VALLAZA_ROWNUM BETWEEN 1001 AND 2000". Here the names are not quoted.
            sql += " FROM " + stagingSchemaName + "." + tempTableNameInStagingSchema1  + " WHERE " + VALLAZA_ROWNUM + " BETWEEN " + startRange + " AND " +  endRange;               
            
            CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO", definitionBean.getSourcePlatformId());            
            log.debug(sql);
            
                copyTableDataDAO.copyTableDataUsingJDBC(tempTableNameInStagingSchema2,
                    stagingSchemaName, 
                    tempTableColumns,
                    sql,
                    jdbcTemplate, 
                    jdbcTemplate,
                    definitionBean.getSourcePlatformId(),
                    definitionBean.getSourcePlatformId(),
                    definitionBean.getSourceRepositoryId(),
                    definitionBean.getSourceRepositoryId(),
                    insertCommitIntervalValue,
                    fetchSizeValue,
                    strInsertDop,
                    null,true); 
                
        }
        
        String deleteSqlStr = null;
        
		if(useDeleteCardinalityHint)
		{
			if("Y".equals(useRowId))
			{
            	// The ROWID(A) hint is added only when USE_ROWID is "Y", since only then does the
            	// key tuple start with the row-id column.
            	deleteSqlStr =  "DELETE /*+ ROWID(A) CARDINALITY(A, 10000000) */ FROM ";
			}
			else
			{
				deleteSqlStr =  "DELETE /*+ CARDINALITY(A, 10000000) */ FROM ";
			}
		}
		else
		{
			deleteSqlStr =  "DELETE FROM ";
		}
        
        // The target table is aliased A, which is the alias the hints refer to, and the key tuple
        // inside the parentheses follows.
        deleteSqlStr += StringUtil.surroundWithQuotes(sourceSchemaName) + "." + StringUtil.surroundWith(tableName, "\"") + " A WHERE (";
        
        StringBuffer stagePrimaryKeys = new StringBuffer();
        
        StringBuffer sourcePrimaryKeys = new StringBuffer();
        
        // The row id goes first in both tuples. getPrimaryKeyColumnList then appends a comma
        // before the first key because the stage buffer is no longer empty.
        if("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails() != null)
        {
            stagePrimaryKeys.append("VALLAZA_ROWID");
            sourcePrimaryKeys.append(dbUtilsDAO.getRowIdColumnDetails()[0]);
        }
        
        getPrimaryKeyColumnList(tempTableColumns, primaryKeyColumns,sourcePrimaryKeys, stagePrimaryKeys);
        
        // Builds "(keys) IN (SELECT keys FROM staging)". For example, with row-ids on and a key
        // ID, the source side lists the row-id column and "ID", and the staging side lists
        // VALLAZA_ROWID and "ID".
        deleteSqlStr += sourcePrimaryKeys.toString() + 
                    ") IN (SELECT " + stagePrimaryKeys.toString() + 
                    " FROM " + stagingSchemaName + ".";
        
        // Against T2 the subquery reads the whole table, which holds one chunk. Against T1 it
        // filters by row number with two bind parameters that executeRangeDelete fills.
        if(tempTableNameInStagingSchema2 != null)
        {
            deleteSqlStr +=  tempTableNameInStagingSchema2 + " X";
        }
        else 
        {
          deleteSqlStr +=  tempTableNameInStagingSchema1 + " X WHERE " + VALLAZA_ROWNUM  + " BETWEEN ? AND ?";  
        }
        
        deleteSqlStr += " )";
        
        /* With a delete DOP above 1 add parallel hints,
         * otherwise only optimizer hints for the threading table
         */
        if(dopDelete > 1)
        {
            // For example with dopDelete 4 the delete gets PARALLEL(A,4) and the subquery gets
            // CARDINALITY(X,1) PARALLEL(X,4). Worker threads pass 1, so they never get these
            // hints.
            deleteSqlStr = StringUtil.replaceAll(deleteSqlStr, "DELETE ", "DELETE /*+ PARALLEL(A," + dopDelete + ") */ ");
            deleteSqlStr = StringUtil.replaceAll(deleteSqlStr, "SELECT ", "SELECT /*+ CARDINALITY(X,1) PARALLEL(X," + dopDelete + ") */ ");
        }
        else 
        {    
            // If using IOT we need the Cardinality hint only.
            if(createThreadingTableAsIOT)
            {
            	// At degree 1 an IOT needs only the cardinality hint. A heap T1 with its
            	// VALLAZA_ROWNUM index adds INDEX(X), and a heap T1 without the index gets no
            	// subquery hint.
            	deleteSqlStr = StringUtil.replaceAll(deleteSqlStr, "SELECT ", "SELECT /*+ CARDINALITY(X,1) */ ");
            }
        	else if(!createThreadingTableAsIOT && createIndexOnThreadingTable)
            {
        		deleteSqlStr = StringUtil.replaceAll(deleteSqlStr, "SELECT ", "SELECT /*+ CARDINALITY(X,1) INDEX(X) */ ");
            }
        }        
        
        if(tempTableNameInStagingSchema2 != null)
        {
        	// The T2 form has no bind parameters, so the parent runs it as is. No row count comes
        	// back, hence -1.
        	super.executeQuery(jobId,jobStepId,deleteSqlStr,conn,statementType, sourceSchemaName, tableName, definitionBean, null);
        	return -1;
        }
        else {
        	// The T1 form binds startRange and endRange and returns the delete count that the
        	// worker threads add to their totals.
        	return this.executeRangeDelete(jobId,jobStepId,deleteSqlStr,conn,statementType, sourceSchemaName, tableName, definitionBean, null, startRange, endRange);
        }
        
      
    }
    /**
     * Builds the threading table T1. It holds the key columns of the targeted rows, optionally the
     * row-id, and VALLAZA_ROWNUM numbering them 1..n.
     */
    private Object[] populateTempTables(int jobId,int jobStepId,String stmt,Connection conn,String statementType,
                            String metaTableSchema,String tableName,DefinitionBean definitionBean,
                            JdbcTemplate jdbcTemplate,String stagingTable) throws Exception
    {
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());      
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());        
        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
        
        // The key columns come from the metadata for the meta table, looked up by schema, table
        // name and the source repository's product family version.
        int sourceMetaTableId = archiveMetadataDAO.getMetaTableId(metaTableSchema, tableName,dataRepDAO.getProductFamilyVersionId(definitionBean.getSourceRepositoryId()));
        
       
        List<String> primaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(sourceMetaTableId);
        
        String useRowId = definitionBean.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();
        String UseStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
              
        DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());        
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
        String sourceSchemaName = new String(); 

        // The query schema for column details is resolved as follows: TXN_RESTORE uses
        // APPS_USERNAME, product family 1 without a reference data repository uses the meta-table
        // schema, and all other cases let useMetaSchema pick between the two. A non-numeric
        // REF_DATA_REP_ID makes parseInt throw.
        int productFamilyId = repDAO.getProductFamilyId(definitionBean.getDestinationRepositoryId());            
        int refDataRepId = -1;
        
        String refDataRepIdStr = null;
        if("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId())))
        {   
        	refDataRepIdStr = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();	
        }
        else 
        {
        	refDataRepIdStr = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();                                         
        }
        if(refDataRepIdStr != null && refDataRepIdStr.trim().length() > 0)
        {
        	refDataRepId = Integer.parseInt(refDataRepIdStr.trim());
        }
               
        if("TXN_RESTORE".equals(processName))
        {
            sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();           
        }
        else if(productFamilyId ==  1 && refDataRepId <= 0)
        {
            sourceSchemaName = metaTableSchema;            
        }
        else 
        {
        	ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());        	
        	RepositoryAttributeBean useMetaSchemaBean = definitionBean.getSourceRepositoryAttribute("USE_META_SCHEMA");
        	if(archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean,productFamilyId))
        	{
        		sourceSchemaName = metaTableSchema;
        	}
        	else
        	{
        		log.debug("[populateTempTables] Using Application User for Siebel/PS/Custom");
        		sourceSchemaName = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
        	}
        }
        
        String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();        
        log.debug("[populateTempTables] Calling getColumnDetails for " + sourceSchemaName + "." + tableName);        
        // Column details, including names, types and nullability, are read from the resolved
        // source schema through the staging template passed in by the caller.
        List<ColumnBean> columns = dbUtilsDAO.getColumnDetails(tableName, sourceSchemaName,jdbcTemplate);
        List<ColumnBean> tempTableColumns = new ArrayList<ColumnBean>();
        
        // Keeps only the key columns, in the source table's column order rather than the order of
        // the key list. Names are matched case-sensitively. VALLAZA_ROWID and
        // VALLAZA_ROWNUM are appended afterwards, with the row number always last.
        for(ColumnBean columnBean: columns)
        {
            for(String primaryKeyColumn: primaryKeyColumns)
            {
                if(columnBean.getColumnName().equals(primaryKeyColumn))
                {
                    tempTableColumns.add(columnBean);
                    break;
                }
            }
        }
        
        
        // The row-id column's type comes from element [1] of getRowIdColumnDetails. deleteRecords
        // uses element [0] as the source-side column name.
        if("Y".equals(useRowId) && dbUtilsDAO.getRowIdColumnDetails() != null)
        {
            ColumnBean columnBean = new ColumnBean();
            columnBean.setColumnName("VALLAZA_ROWID");
            columnBean.setColumnType(dbUtilsDAO.getRowIdColumnDetails()[1]);
            columnBean.setNullable(false);
            tempTableColumns.add(columnBean);
        }
        
        
        ColumnBean columnBean = new ColumnBean();
        columnBean.setColumnName(VALLAZA_ROWNUM);
        columnBean.setColumnType("NUMERIC");
        columnBean.setNullable(false);
        
        // Set column as primary key if creating table as IOT
        columnBean.setPrimaryKey(createThreadingTableAsIOT);
        
        // VALLAZA_ROWNUM is a key only when the threading table is an IOT.
        tempTableColumns.add(columnBean);
        
        // Must match the T1 name that executeQuery computes, since executeQuery later deletes
        // against it and drops it.
        String tempTableNameInStagingSchema1 = getStagingTableWithJobId(jobId, stagingTable,definitionBean) + "_T1";        
              
        // A non-empty threading table left by an earlier run is reused as it is, so a resumed
        // delete sees the same row numbering that its params table refers to. COUNT(*) stands in
        // for the row count because VALLAZA_ROWNUM runs 1..n without gaps. A table that exists
        // but is empty falls through and is filled again.
        if(dbUtilsDAO.doesTableExist(tempTableNameInStagingSchema1,stagingSchemaName,jdbcTemplate))
        {
        	// The count is read through the staging template. Returning early skips loading,
        	// indexing and analysing, so a reused table keeps its existing numbering.
        	String countQuery = " SELECT  COUNT(*) FROM " + StringUtil.surroundWithQuotes(stagingSchemaName) + "."  +  StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1);
        	
        	long count = jdbcTemplate.queryForLong(countQuery);
        	if(count > 0)
        	{
        		return new Object[] {primaryKeyColumns,tempTableColumns,count};
        	}
        }
        // Create the threading table up front unless it is built as an IOT using CTAS
        else if(!createThreadingTableAsIOT || (createThreadingTableAsIOT && !createThreadingIOTUsingCTAS)) 
        {
            // The table is created up front for a heap T1, or for an IOT that is loaded through
            // JDBC. The last argument is 1 for an IOT and 0 for a heap. An existing empty T1 skips
            // this and is refilled or dropped below.
            dbUtilsDAO.createTable(jdbcTemplate,
                                  tempTableNameInStagingSchema1,
                                  stagingSchemaName,
                                  tempTableColumns,
                                  definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                  definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(),
                                  createThreadingTableAsIOT ? 1 : 0);
        }      

        // The insert DOP defaults to 1 when the attribute is blank. It sets the PARALLEL hint of
        // the loading query, and in the CTAS build the table's parallel clause.
        String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
        int insertDop = 1;
        if(strInsertDop != null && strInsertDop.trim().length() > 0)
        {
            insertDop = Integer.parseInt(strInsertDop.trim());
        }
        
        String sql = "SELECT /*+ PARALLEL(A, " + insertDop + ") */ ";
        
        int i = 0;
        
        for(ColumnBean selectColumnBean: tempTableColumns)
        {
            if(i > 0)
            {
                sql += ",";
            }
            
            if(VALLAZA_ROWNUM.equals(selectColumnBean.getColumnName()))
            {
                sql += "ROWNUM"; 
            }
            else if(!"Y".equalsIgnoreCase(UseStaging) && "VALLAZA_ROWID".equals(selectColumnBean.getColumnName()))
            {
                // When not reading from a staging copy, the source ROWID is captured directly.
                // With staging, VALLAZA_ROWID is read as an ordinary column of the staging
                // table.
                sql += "ROWID"; 
            }
            else 
            {
                sql += StringUtil.surroundWith(selectColumnBean.getColumnName(), "\"");
            }
            i++;
        }
        // With staging the rows come from the staging table aliased A. Otherwise everything from
        // the first " FROM " of the delete statement is reused, so stmt must contain that text;
        // without it substring(-1) throws StringIndexOutOfBoundsException.
        if("Y".equalsIgnoreCase(UseStaging)) {
        	
        	sql += " FROM " + stagingSchemaName + "." + stagingTable + " A";
        }
        else {
        	sql += stmt.substring(stmt.indexOf(" FROM "));
        }
        
        CopyTableDataDAO copyTableDataDAO = (CopyTableDataDAO) AMBeanFactory.get("copyTableDataDAO", definitionBean.getSourcePlatformId());            
        log.debug("[populateTempTables] " + sql);
        String insertCommitIntervalValue = definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
        String fetchSizeValue = definitionBean.getSourceRepositoryAttribute("FETCH_SIZE").getAttributeValue();
        long insertCount = 0;
        
        // If DFS CTAS as IOT is enabled copy data using CTAS
        if(createThreadingTableAsIOT && (!createThreadingTableAsIOT || createThreadingIOTUsingCTAS))
        {
            // The condition above is true exactly when T1 is an IOT built by CTAS. Any existing,
            // necessarily empty, T1 is dropped because CREATE TABLE ... AS SELECT needs the name
            // free.
            if(dbUtilsDAO.doesTableExist(tempTableNameInStagingSchema1,stagingSchemaName,jdbcTemplate))
            {
                dbUtilsDAO.dropTable(tempTableNameInStagingSchema1,stagingSchemaName,jdbcTemplate);
            }
        	logToDB(jobStepId, "Creating table "  + tempTableNameInStagingSchema1 + " [" + tableName + "]"); 
            // Build the CREATE TABLE ... AS SELECT statement for the threading table
            StringBuffer buf = new StringBuffer();
            // The column list names the columns only, and CTAS takes their types from the query.
            // VALLAZA_ROWNUM is declared PRIMARY KEY because ORGANIZATION INDEX requires a key.
            // The table name is unqualified, so Oracle creates it in the connected user's default
            // schema.
            buf.append("CREATE TABLE " +  StringUtil.surroundWith(tempTableNameInStagingSchema1, "\"") + " (");
            i = 0;
            for(ColumnBean selectColumnBean : tempTableColumns)
            {
                if (++i > 1 )
                {
                    buf.append(", ");
                }
                buf.append(StringUtil.surroundWith(selectColumnBean.getColumnName(), "\""));
                if(VALLAZA_ROWNUM.equals(selectColumnBean.getColumnName()))
                {
                    buf.append(" PRIMARY KEY");
                }
            }
            // ORGANIZATION INDEX needs the primary key declared on VALLAZA_ROWNUM just above.
            buf.append(") ORGANIZATION INDEX NOLOGGING");
            
            if (insertDop > 1)
            {
                buf.append(" PARALLEL " + insertDop);
            }
            
            buf.append(" AS ");
            buf.append(sql);

            log.debug("Creating DFS threading table: " + buf.toString());
            jdbcTemplate.execute(buf.toString());
            
            
            // Alter table to remove parallel
            buf = new StringBuffer();
            // A table created with PARALLEL keeps that degree as its default, so it is reset to
            // NOPARALLEL before the range deletes query T1.
            buf.append("ALTER TABLE " + StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1) + " NOPARALLEL");
            log.debug("Altering DFS threading table to NOPARALLEL: " + buf.toString());
            jdbcTemplate.execute(buf.toString());
            
            /* The highest row number gives the total number of records. */
            
            buf = new StringBuffer();
            // MAX(VALLAZA_ROWNUM) equals the row count because the numbers run 1..n. On an
            // empty table queryForLong yields 0.
            buf.append("SELECT MAX(" + VALLAZA_ROWNUM + ") FROM " + StringUtil.surroundWithQuotes(tempTableNameInStagingSchema1));                        
            log.debug("Getting threading table count: " + buf.toString());
            // The count comes from MAX and not from COUNT(*), relying on ROWNUM having numbered
            // the rows 1..n without gaps.
            insertCount = jdbcTemplate.queryForLong(buf.toString());
            logToDB(jobStepId, "Table " + tempTableNameInStagingSchema1 + " [" + tableName + "]" + " created with " + insertCount + (insertCount==1?" row":" rows"));            
        }
        else 
        {
	        logTableWorking(jobStepId, tempTableNameInStagingSchema1 + " [" + tableName + "]");	        
	        
		    // JDBC copy path: the copy returns the number of rows inserted, which becomes the row
		    // count handed back to executeQuery.
		    insertCount = copyTableDataDAO.copyTableDataUsingJDBC(tempTableNameInStagingSchema1,
		                    stagingSchemaName, 
		                    tempTableColumns,
		                    sql,
		                    jdbcTemplate, 
		                    jdbcTemplate,
		                    definitionBean.getSourcePlatformId(),
		                    definitionBean.getSourcePlatformId(),
		                    definitionBean.getSourceRepositoryId(),
		                    definitionBean.getSourceRepositoryId(),
		                    insertCommitIntervalValue,
		                    fetchSizeValue,
		                    strInsertDop,
		                    null,true);
		    logTableInserted(jobStepId, tempTableNameInStagingSchema1 + " [" + tableName + "]", insertCount);
        }
        
        // Build Index now if flag is set true
        if(!createThreadingTableAsIOT && createIndexOnThreadingTable)
        {
        	// A unique index is built only for a heap threading table, since an IOT is already
        	// keyed on VALLAZA_ROWNUM. The index takes the table's name, and a DOP below 2
        	// builds it serially.
        	int insertDOP = 0;
            // A blank PARALLEL_DEGREE_INSERT leaves insertDOP at 0, so the index is built without
            // a PARALLEL clause.
            if(strInsertDop != null && strInsertDop.trim().length() > 0)
            {
            	insertDOP = Integer.parseInt(strInsertDop.trim());
            }
        	// Build statement for index on ST Temp Table for vallaza_rownum column
        	StringBuffer createIndexStatement = new StringBuffer();
        	// The unique index reuses T1's name. For example T1 "STG_X_42_T1" gets an index of the
        	// same name on its VALLAZA_ROWNUM column.
        	createIndexStatement.append("CREATE UNIQUE INDEX " + tempTableNameInStagingSchema1 + 
					                 " ON " + tempTableNameInStagingSchema1);
	        createIndexStatement.append("(" + VALLAZA_ROWNUM + ") NOLOGGING");
	        if (insertDOP > 1)
	        {
	            createIndexStatement.append(" PARALLEL " + insertDOP);
	        }
	        
	        // execute index statement
        	log.info("Creating threading table index: " + createIndexStatement.toString());
        	dbUtilsDAO.executeCreateIndex(jdbcTemplate, createIndexStatement, 
                    definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue(), 
                    definitionBean.getSourceRepositoryAttribute("STAGING_TABLESPACE").getAttributeValue());
        }
        
        // Analyze table if flag is set to true
        if (analyzeDFSThreadingTable)
        {
        	// Execute the analyze
        	String dop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
        	// The analyze uses the insert DOP and the configured estimate percent. Both are passed
        	// as the raw attribute strings.
        	String estimatePercent = definitionBean.getSourceRepositoryAttribute("ANALYZE_ESTIMATE_PERCENT").getAttributeValue();
        	dbUtilsDAO.analyzeTable(jdbcTemplate, stagingSchemaName, tempTableNameInStagingSchema1, estimatePercent, null, dop);
        }

        // Same positional layout as the early return above: keys, T1 columns, row count.
        return new Object[] {primaryKeyColumns,tempTableColumns,insertCount};
    }
    
    /**
     * Worker that deletes one thread's range of T1 in commit-interval chunks on the connection the
     * caller set. After each chunk it records the next start in the params table and adds to the
     * shared delete counter. executeQuery reads complete, errorStack and getDeletedRows after the
     * queue manager returns.
     */
    @SuppressWarnings("rawtypes")
	protected class VallazaDeleteDOPThread implements AMThread
        {
            private int jobId;
            
            private int jobStepId;
            
            private String stmt;
            
            private Connection conn;
            
            private String statementType;
            
            private String tableName;
            
            private DefinitionBean definitionBean;
            
            private String tempTableNameInStagingSchema1;
                 
            private String deleteParamTable;
            
            private List<ColumnBean> tempTableColumns;
            
            private List<String> primaryKeyColumns;
            
            /**
             * The first row originally assigned to this thread. run() subtracts it from startRange
             * to count the rows deleted before a resume.
             */
            private int initialStartRange;
            
            private int startRange;
            
            private int endRange;
            
            private int commitInterval;
            
            private int threadNumber;
            
            private Exception errorStack;
            
            private boolean complete;
            
            private String metaTableSchema;
            
            /**
             * Rows deleted for this thread's range, including those credited from before a resume.
             * It is an int, while totalNumberOfRowsToDelete is a long.
             */
            private int threadDeleteCount;
            
            private long totalNumberOfRowsToDelete;
            
            /**
             * Volatile because pause() is called from another thread while run() checks the flag
             * before each chunk.
             */
            private volatile boolean isPaused = false;
            
            protected transient Log log = LogFactory.getLog(getClass());
            
            /**
             * End of the chunk in progress. It starts at startRange - 1 so that the first chunk
             * begins exactly at startRange.
             */
            private int endRangeTemp;
            
            private String stagingSchemaName;
            
            /**
             * Does nothing. Stopping a running thread goes through pause() instead.
             */
            public void abort()
            {
            }

            public String getGroupId()
            {
                // All workers for one job step and table share this group id. Combined with
                // getName, it identifies each thread by step, table and thread number.
                return "STEP$" + jobStepId + "_DELETETABLE" + tableName;
            }

            @Override
            public int getId()
            {
                return this.threadNumber;
            }

            public String getName()
            {
                return this.jobStepId + "_" + tableName + "_" + threadNumber;
            }

            public int[] getParentIds()
            {
                return null;
            }
            
            /**
             * Includes rows counted as already deleted before a resume, so executeQuery's total
             * covers the whole range.
             */
            public long getDeletedRows()
            {
                return this.threadDeleteCount;
            }

            public int getPriority()
            {
                return 0;
            }

            public void notifyCompletion()
            {
            }
            
            /**
             * Deletes from startRange to endRange in chunks of commitInterval rows. executeQuery
             * uses this path only with a positive interval. Returns true and sets complete only
             * when the range is finished. A pause or any exception or Error records errorStack and
             * returns false, leaving complete false.
             */
            public boolean run()
            {
                complete = false;
                JdbcTemplate jdbcTemplate = null;                
                JdbcTemplate jdbcTemplateForStaging = null;      
                try
                {
                    AMEngineLogAdvice amEngineLogAdvice = (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");                                                 
                    
                    jdbcTemplate = AbstractArchiveEngineDAOImpl.getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(),jobId); 
                    
                    jdbcTemplateForStaging = AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
                    
                    int startRangeTemp = 0;
                    
                    endRangeTemp = startRange -  1;
                       
                    // For example with initial start 1, a saved start of 41 and an end of 50, the
                    // credit is 40 and numRowsToDelete is 50 - 1 + 1 - 40 = 10.
                    threadDeleteCount = startRange - initialStartRange;
                    
                    int numRowsToDelete = (endRange - initialStartRange) + 1 - threadDeleteCount;
                    
                    amEngineLogAdvice.message(jobStepId, tableName + " Thread " + threadNumber + " started deleting " + numRowsToDelete + (numRowsToDelete==1?" row":" rows") );
                    
                    while(true && !isPaused)
                    {              
                        startRangeTemp = endRangeTemp + 1;
                        
                        // For example with a start of 41, an end of 50 and an interval of 4, the
                        // chunks are 41-44, 45-48 and then 49-50, the last one clamped to
                        // endRange.
                        if(endRangeTemp  + commitInterval< endRange )
                        {
                            endRangeTemp  += commitInterval;
                        }
                        else {
                            endRangeTemp  = endRange;
                        }                       
                        log.debug("Start Range Temp =" + startRangeTemp +
                                          ": End Range Temp=" + endRangeTemp);
                        
                        // Passing null for T2 selects the bound-range delete against T1 on this
                        // thread's own connection. DOP 1 and false keep the statement free of
                        // parallel hints.
                        int deleteRowCount = deleteRecords(jobId,jobStepId,stmt,conn,statementType,                                                                                          
                                                           metaTableSchema,tableName,definitionBean,
                                                           jdbcTemplateForStaging,tempTableNameInStagingSchema1,
                                                           null,tempTableColumns,primaryKeyColumns,
                                                           startRangeTemp,endRangeTemp,1,false);
                        
                        threadDeleteCount += deleteRowCount;                        
                        // The bracketed figure is the shared running total returned by
                        // increaseDeleteCount after adding this chunk, shown against the table's
                        // full row count.
                        amEngineLogAdvice.message(jobStepId,tableName + " Thread " + threadNumber + " deleted " + deleteRowCount + (deleteRowCount==1?" row":" rows") + " [" + DeleteFromAppsDAOImpl.increaseDeleteCount(jobId, jobStepId, tableName,deleteRowCount) + " of " + this.totalNumberOfRowsToDelete + (this.totalNumberOfRowsToDelete==1?" row":" rows") + " processed] ");                        
                         
                        // The saved start moves by the rows actually deleted, not by the chunk
                        // size. For example chunk 41-44 deleting 4 rows stores 45, while deleting
                        // 3 would store 44.
                        updateThreadParam(threadNumber,stagingSchemaName,deleteParamTable,startRangeTemp + deleteRowCount,endRange,jdbcTemplateForStaging);                    
                        
                        if(endRangeTemp  == endRange )
                        {
                            break;
                        }
                        // The loop also stops after an empty chunk, for example a
                        // resumed thread whose stored start is already past its end.
                        if(startRangeTemp  >  endRangeTemp )
                        {
                            break;
                        }                    
                    }
                    // A paused thread reports itself and returns with a PauseServiceException as
                    // its error. executeQuery rethrows it and leaves T1 and the params table for a
                    // later resume.
                    if(isPaused)
                    {
                        amEngineLogAdvice.message(jobStepId,tableName + " Thread " + threadNumber + " is paused");
                        errorStack =  new PauseServiceException("Delete from Source is paused");
                        return false;    
                    }
                    amEngineLogAdvice.message(jobStepId, tableName + " Thread " + threadNumber + " completed deleting " + threadDeleteCount + (threadDeleteCount==1?" row":" rows") );
                }
                catch ( Exception e )
                {
                	// Any exception is kept for executeQuery to rethrow. An Error is wrapped
                	// because errorStack only holds an Exception.
                	e.printStackTrace(); 
                    errorStack = e;
                    return false;
                }
                catch ( Error e )
                {
                	e.printStackTrace(); 
                    errorStack = new RuntimeException(e);
                    return false;
                }
                finally
                {
                    // Only the two templates opened in run() are closed here. The connection set
                    // by the caller belongs to a template that executeQuery closes.
                    AbstractArchiveEngineDAOImpl.closeJdbcTemplate(jdbcTemplate,definitionBean.getSourceRepositoryId(),jobId);
                    AbstractArchiveEngineDAOImpl.closeJdbcTemplate(jdbcTemplateForStaging,definitionBean.getSourceRepositoryId(),jobId);

                }
                // Reached only when no branch above returned false.
                complete = true;
                return true;
            }

            public Connection getConn()
            {
                return conn;
            }

            public void setConn(Connection conn)
            {
                this.conn = conn;
            }

            public DefinitionBean getDefinitionBean()
            {
                return definitionBean;
            }

            public int getInitialStartRange()
            {
                return initialStartRange;
            }

            public void setInitialStartRange(int initialStartRange)
            {
                this.initialStartRange = initialStartRange;
            }

            public void setDefinitionBean(DefinitionBean definitionBean)
            {
                this.definitionBean = definitionBean;
            }
            
            public Exception getErrorStack()
            {
                return errorStack;
            }
            
            public void setErrorStack(Exception e)
            {
                this.errorStack = e;
            }

            public int getEndRange()
            {
                return endRange;
            }

            public void setEndRange(int endRange)
            {
                this.endRange = endRange;
            }

            public int getJobId()
            {
                return jobId;
            }

            public void setJobId(int jobId)
            {
                this.jobId = jobId;
            }

            public int getJobStepId()
            {
                return jobStepId;
            }
            
            public int getEndRangeTemp() {
                return endRangeTemp;
            }

            public void setEndRangeTemp(int endRangeTemp) {
                this.endRangeTemp = endRangeTemp;
            }

            public void setJobStepId(int jobStepId)
            {
                this.jobStepId = jobStepId;
            }

            public List<String> getPrimaryKeyColumns()
            {
                return primaryKeyColumns;
            }

            public void setPrimaryKeyColumns(List<String> primaryKeyColumns)
            {
                this.primaryKeyColumns = primaryKeyColumns;
            }

            public int getStartRange()
            {
                return startRange;
            }

            public void setStartRange(int startRange)
            {
                this.startRange = startRange;
            }

            public String getStatementType()
            {
                return statementType;
            }

            public void setStatementType(String statementType)
            {
                this.statementType = statementType;
            }

            public String getStmt()
            {
                return stmt;
            }

            public void setStmt(String stmt)
            {
                this.stmt = stmt;
            }

            public String getTableName()
            {
                return tableName;
            }

            public void setTableName(String tableName)
            {
                this.tableName = tableName;
            }

            public List<ColumnBean> getTempTableColumns()
            {
                return tempTableColumns;
            }

            public void setTempTableColumns(List<ColumnBean> tempTableColumns)
            {
                this.tempTableColumns = tempTableColumns;
            }

            public String getTempTableNameInStagingSchema1()
            {
                return tempTableNameInStagingSchema1;
            }

            public void setTempTableNameInStagingSchema1(
                    String tempTableNameInStagingSchema1)
            {
                this.tempTableNameInStagingSchema1 = tempTableNameInStagingSchema1;
            }

            public int getThreadNumber()
            {
                return threadNumber;
            }

            public void setThreadNumber(int threadNumber)
            {
                this.threadNumber = threadNumber;
            }

            public int getCommitInterval()
            {
                return commitInterval;
            }

            public void setCommitInterval(int commitInterval)
            {
                this.commitInterval = commitInterval;
            }

            public boolean isComplete()
            {
                return complete;
            }

            public String getMetaTableSchema() {
                return metaTableSchema;
            }

            public void setMetaTableSchema(String metaTableSchema) {
                this.metaTableSchema = metaTableSchema;
            }

            public boolean isPaused() {
                return isPaused;
            }

            /**
             * Only raises the flag. A chunk already running finishes and commits before the loop
             * notices and stops.
             */
            public boolean pause() {
                this.isPaused = true;
                return true;
            }                  
            
            public String getDeleteParamTable()
            {
                return deleteParamTable;
            }

            public void setDeleteParamTable(String deleteParamTable)
            {
                this.deleteParamTable = deleteParamTable;
            }

            public String getStagingSchemaName()
            {
                return stagingSchemaName;
            }

            public void setStagingSchemaName(String stagingSchemaName)
            {
                this.stagingSchemaName = stagingSchemaName;
            }  
            
            /**
             * Used only in the progress messages, as the denominator of the "N of total" count.
             */
            public void setTotalNumberOfRowsToDelete(long totalNumberOfRowsToDelete)
            {
                this.totalNumberOfRowsToDelete = totalNumberOfRowsToDelete;
            }
        }  
        
    
    /**
     * Deletes rows from the destination table whose keys, and row id when enabled, appear in
     * schemaName.tableName, then hands the statement to executeQuery with the staging table name
     * so the chunked paths can apply. With a staging table and row-count validation on, it first
     * counts the matching rows and records that count for validation. Nothing happens when the
     * meta table has no key columns.
     */
    @Override
    public void deleteAnyExistingDataUsingPrimaryKeys(int jobId,int jobStepId,String useRowId,int sourceMetaTableId,JdbcTemplate jdbcTemplate,DefinitionBean definitionBean,String metaTableSchema,
            String schemaName,String tableName,String destinationSchemaName, String destinationTableName, String stagingTableName) throws Exception
    {
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());               
        List<String> primaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(sourceMetaTableId);
        
        if(primaryKeyColumns != null && primaryKeyColumns.size() > 0)
        {
            String type = "DELETE_USING_PK";
                        
            StringBuffer stagePrimaryKeys = new StringBuffer();
            
            StringBuffer sourcePrimaryKeys = new StringBuffer();
            
            String deleteSqlStr = null;	
            String countBeforeDeleteSQLStr = null;	
            
        	// A name with a database link is split at "@". For example "ORDERS@ARCH" gives the
        	// table ORDERS, which is quoted, and "@ARCH", which is appended after it unquoted.
        	if(destinationTableName.contains("@"))
            {
            	int endIndex = destinationTableName.indexOf("@");
            	String dbLink = destinationTableName.substring(endIndex,destinationTableName.length());                
            	String tname = destinationTableName.substring(0,endIndex);               	
            	deleteSqlStr = "DELETE FROM " + destinationSchemaName + "." + StringUtil.surroundWith(tname, "\"") +   dbLink  + " A WHERE (";                
                countBeforeDeleteSQLStr = "SELECT COUNT(*) FROM " + destinationSchemaName + "." + StringUtil.surroundWithQuotes(tname) + dbLink +" "+ " WHERE (";
            	
            }
            else 
            {
            	deleteSqlStr = "DELETE FROM " + destinationSchemaName + "." + StringUtil.surroundWith(destinationTableName, "\"") + " A WHERE (";
                countBeforeDeleteSQLStr = "SELECT COUNT(*) FROM " + destinationSchemaName + "." + StringUtil.surroundWith(destinationTableName, "\"")  + " A WHERE (";
            }
            
            // Row-id matching puts the row-id column first and changes the statement type to
            // DELETE_USING_ROWID, which executeQuery treats like a key delete.
            if("Y".equals(useRowId) &&  dbUtilsDAO.getRowIdColumnDetails() != null)
            {
                stagePrimaryKeys.append("VALLAZA_ROWID");
                
                sourcePrimaryKeys.append(dbUtilsDAO.getRowIdColumnDetails()[0]);
                type = "DELETE_USING_ROWID";
            }           
        
            // Destination column details supply each key's nullability and type, which decide the
            // NVL wrapping in getPrimaryKeyColumnList.
            List<ColumnBean> columns = dbUtilsDAO.getColumnDetails(destinationTableName,destinationSchemaName,jdbcTemplate);
            getPrimaryKeyColumnList(columns, primaryKeyColumns,sourcePrimaryKeys, stagePrimaryKeys);
            deleteSqlStr += sourcePrimaryKeys.toString() + 
                          " ) IN (SELECT " + stagePrimaryKeys.toString() +                      
                          " FROM " + schemaName + "." + StringUtil.surroundWith(tableName, "\"") + " X)";
            
            countBeforeDeleteSQLStr += sourcePrimaryKeys.toString() + 
            ") IN (SELECT " + stagePrimaryKeys.toString() +                      
            " FROM " + schemaName + "." + StringUtil.surroundWith(tableName, "\"") + " X)";
            
            // Validation runs only with a non-blank staging table name and the
            // validateRowCountBeforeDelete flag on. The count matches the delete's own key tuple,
            // so it is the number of rows the delete would remove right now.
            if(stagingTableName != null && stagingTableName.trim().length() > 0 && validateRowCountBeforeDelete)
            {
              
               Long rowCount = jdbcTemplate.queryForLong(countBeforeDeleteSQLStr);
              
               String pauseResumeTemptableName =   tableName + "_PARAMS";
               boolean tableExists = dbUtilsDAO.doesTableExist(pauseResumeTemptableName, schemaName, jdbcTemplate,true);
               
               if(tableExists)
               {
        	       // The rows a paused run deleted equal SUM(start) - SUM(end) + MAX(end) minus
        	       // the number of threads. For example, saved ranges (41,50) and (56,100) give 97
        	       // - 150 + 100 = 47, and 47 - 2 = 45, matching 40 + 5 rows done.
        	       String selectSQL = "SELECT SUM(STARTING_ROW_NUM) - SUM(ENDING_ROW_NUM) + MAX(ENDING_ROW_NUM) FROM " + schemaName + "." + pauseResumeTemptableName;
        	       String countSQL  = "SELECT COUNT(STARTING_ROW_NUM) FROM " + schemaName + "." + pauseResumeTemptableName;
        	       
        	        int tempTableRowCount = jdbcTemplate.queryForInt(countSQL);
        	       
        	        long startingRowNum =  jdbcTemplate.queryForLong(selectSQL);
        	      
        	        if(tempTableRowCount > 0) {
                        	startingRowNum -= tempTableRowCount;
                        	
                    	}        	       
               	 	
                    // Adds the rows a paused run already deleted, so they are still counted. Each
                    // params row contributes STARTING_ROW_NUM minus the previous thread's end plus
                    // one; for example, a single row holding 41 adds 40. A params table with no
                    // rows adds 0.
                    rowCount = rowCount +  startingRowNum;
                
               	}          
               
            	// The adjusted count is stored for this job and meta table and then checked by
            	// validateRowCount before any row is deleted.
            	archiveMetadataDAO.updateRowCountInRowCountValidationTable(jobId, sourceMetaTableId, rowCount);               
                archiveMetadataDAO.validateRowCount(jobId, sourceMetaTableId);
            	 
            }
          
            // The delete runs on a connection obtained from the template's data source, passing
            // metaTableSchema and the destination table name as given, including any database
            // link.
            executeQuery(jobId,jobStepId,deleteSqlStr,jdbcTemplate.getDataSource().getConnection(),type, metaTableSchema, destinationTableName, definitionBean, stagingTableName);
        }        
    }
    
    /**
     * Appends one expression per key column to both buffers, in key-list order. A comma goes first
     * whenever the stage buffer already holds something, such as the row-id column. Both sides use
     * the same column names, so the staging table must carry the keys under the source names.
     */
    protected void getPrimaryKeyColumnList(List<ColumnBean> columns,List<String> primaryKeyColumns,
            StringBuffer sourcePrimaryKeys,StringBuffer stagePrimaryKeys)
    {
        for(String primaryKeyColumn: primaryKeyColumns)
        {
            if(stagePrimaryKeys.length() > 0)
            {
                stagePrimaryKeys.append(",");
                sourcePrimaryKeys.append(",");
            } 
            boolean isColumnNullable = true;
            String columnDataType = "";
            
            for(ColumnBean columnBean: columns)
            {
                if(columnBean.getColumnName().equals(primaryKeyColumn))
                {
                    isColumnNullable = columnBean.isNullable();
                    columnDataType = columnBean.getColumnType();
                    break;
                }
            }
            
            // NULLs never match in an IN comparison, so nullable keys are wrapped in NVL with the
            // same default on both sides. A key missing from the column list counts as nullable
            // with type "", and so gets NVL(col,-1).
            if(isColumnNullable)
            {
                // Defaults by type: DATE uses SYSDATE, TIMESTAMP types use 1900-01-01, RAW uses
                // 'a', and everything else uses -1. For example a nullable numeric "AMT" becomes
                // NVL("AMT",-1) on both sides.
                if("DATE".equals(columnDataType))
                {
                    stagePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",SYSDATE)");
                    sourcePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",SYSDATE)");
                }
                else if(columnDataType.startsWith("TIMESTAMP"))
                {
                    stagePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",TO_TIMESTAMP('1900-01-01','YYYY-MM-DD'))");
                    sourcePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",TO_TIMESTAMP('1900-01-01','YYYY-MM-DD'))");
                }
                else if("RAW".equals(columnDataType))
                {
                    stagePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",'a')");
                    sourcePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",'a')");
                }
                else {
                    stagePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",-1)");
                    sourcePrimaryKeys.append("NVL(").append(StringUtil.surroundWith(primaryKeyColumn, "\"")).append(",-1)");
                }
            }
            else 
            {
                stagePrimaryKeys.append(StringUtil.surroundWith(primaryKeyColumn, "\""));
                sourcePrimaryKeys.append(StringUtil.surroundWith(primaryKeyColumn, "\""));
            }
        }
    }
    
    /**
     * Deletes the rows whose row number lies between startRange and endRange
     * and returns the number of deleted rows.
     */
    protected int executeRangeDelete(int jobId,int jobStepId,String stmt,Connection conn, String statementType,
                               String metaTableSchema,String tableName, 
                               DefinitionBean definitionBean, 
                               String stagingTable,int startRange,int endRange) throws Exception
    {
        // Binds startRange and endRange to the two placeholders of the BETWEEN filter and runs the
        // delete on the given connection. It commits unless this is a single-commit transaction
        // restore. A SQLException is rethrown as a plain Exception carrying its message and the
        // statement text, and the statement is closed in every case.
        PreparedStatement pStmt = null;
        int count;      
        String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();        
        try
        {
            log.debug("[executeQuery] " + stmt + " (using " + startRange + " and " + endRange +  ")");
            
            pStmt = conn.prepareStatement(stmt);
            pStmt.setInt(1,startRange);
            pStmt.setInt(2,endRange);
            count = pStmt.executeUpdate();
            
            log.info("[executeQuery] " + count + " row(s) deleted from " + metaTableSchema + "." + tableName);           
            
            ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
            String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
            
            if("Y".equals(commitTransaction) && "TXN_RESTORE".equals(processName)) { 
             
                log.info("[executeQuery] Skipping commit (" + metaTableSchema + "." + tableName + ")");                
            }
            else 
            {
                log.info("[executeQuery] COMMIT " + metaTableSchema + "." + tableName);
                // This commit ends one chunk, and only after it does a worker record its new start
                // in the params table. A crash between the two therefore leaves the saved start
                // behind the rows actually deleted.
                conn.commit();
            }
        }
        catch(SQLException sqle)
        {
            sqle.printStackTrace();
            throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing statement: " + stmt);
        }
        finally
        {
            if(pStmt != null)
            {
                pStmt.close();
            }
        }
        
        return count;
    }
    
    /**
     * Decides whether staging names carry the job id. For example with "STG_ORDERS" and job 42, a
     * missing attribute or a value of "N" gives "STG_ORDERS_42", while a "Y" or an unset value
     * gives "STG_ORDERS".
     */
    protected String getStagingTableWithJobId(int jobId,String stagingTable,DefinitionBean definitionBean){
		
    	String parallelEntityRun = null;
    	if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null){
    		parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
    		
	    	if(parallelEntityRun == null || "Y".equalsIgnoreCase(parallelEntityRun))
	    		return stagingTable ;
    	}
    		return stagingTable + "_" + jobId;

}
}
