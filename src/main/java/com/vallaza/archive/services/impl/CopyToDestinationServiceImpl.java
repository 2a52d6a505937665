/*
 * Runs the copy-to-destination job step for one entity. It either hands every entity table to
 * InsertIntoTableUsingPCImpl, or builds CopyToDestinationThread workers for table insert steps,
 * reference tables and interim tables and queues them through AMThreadQueueManager. On a rerun,
 * the workers are rebuilt from the incomplete rows of the job step thread table by matching the
 * stored names, which take the form "id$name", against the current metadata. On a first run, new
 * rows are inserted, and they are chained through parent ids when an ordered run is needed. After
 * queueing, any incomplete thread leads to throwErrorForThread; otherwise the step produces a
 * post-step row count report, or metadata and XSL files, depending on the destination platform.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.InsertIntoDestinationTableDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.dao.impl.InsertIntoTableUsingPCImpl;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.CopyToDestinationThread;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.exception.PauseServiceException;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Relies on members inherited from ArchiveServiceImpl: getHomePlatformId, validateDefinitionSteps,
 * getRepSpecificThreadName, throwErrorForThread, EXOTIC_TYPES and log. The static JdbcTemplate
 * helpers at the end stand apart from execute and can be called without an instance.
 */
public class CopyToDestinationServiceImpl extends ArchiveServiceImpl {
	
	final static String BEAN_To_USE_PC = "insertIntoDestinationTableDAO";
	/**
	 * When true, threads writing to a LEGACY_FAS destination get flatFileThreadNamePostfix
	 * appended to their display name. Only the name given to the thread object changes; the name
	 * stored in the job step thread table stays the same either way.
	 */
	private static boolean postfixFlatFileThreadNames = true;
	private static String flatFileThreadNamePostfix = "$FLAT_FILE";
	static{
		// allow setting back to the behavior of having the same thread names as database threads
		String propertyValue = System.getProperty("informia.postfixFlatFileThreadNames");
		// An absent property keeps the default of true. Any value other than "true", ignoring
		// case, turns the postfix off, because Boolean parsing treats every other string as false.
		if(propertyValue != null)
			postfixFlatFileThreadNames = new Boolean(propertyValue);
	}
	/**
	 * Returns true if the column type is one of the exotic types.
	 * @param cBean the column to check
	 * @return true if the column is exotic
	 */
	boolean isColumnExotic(ColumnBean cBean ){
		// Compares the column type with each entry of EXOTIC_TYPES, ignoring case, and stops at
		// the first match, so the column type must be non-null.
		for (String exotic : EXOTIC_TYPES) {
			if (cBean.getColumnType().equalsIgnoreCase(exotic)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Entry point of the copy to destination step.
	 * 
	 * If the destination repository is set to use Power Center and no table has an exotic column type,
	 * the copy is done through Power Center. Otherwise the ILM engine is used:
	 * 
	 * 1) Incomplete job step threads are resumed, or, if no thread has completed yet, new threads
	 *    are registered in the job step thread table for each table, reference table and interim table.
	 * 
	 * 2) All threads are queued and run.
	 * 
	 * 3) If any thread is incomplete, an error is thrown.
	 * 
	 * 4) Row count reports or metadata files are generated, depending on the destination platform.
	 */
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws PauseServiceException, Exception {
		// DEFINITION_ID must be present in args; its string form is parsed, so a missing key
		// throws NullPointerException and a non-numeric value throws NumberFormatException.
		int definitionId = Integer.valueOf(args.get("DEFINITION_ID").toString());
		
		// Bound to the home platform. It supplies the process name, which drives nearly every
		// branch below, and the entity id for the two restore kinds.
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		int entityId = -1;
		String processName = archiveDefnDAO.getProcessName(definitionId);

		// Transaction and job restores derive the entity from the definition, a full restore is
		// rejected outright, and every other process name takes ENTITY_ID from args.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
		} else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		} else if ("FULL_RESTORE".equals(processName)) {
			throw new Exception("The Copy to Destination step is not required or supported for a full restore.");
		}else{
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString());
		}
		
		//Get definition details
		DefinitionBean definitionBean	= archiveDefnDAO.getDefinitionDetails(definitionId);
		// The metadata DAO is bound to the source platform, so the entity tables, entity steps and
		// reference table lists all come from the source side.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());
		DataRepositoryDAO dataRepDAOObj = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		List<EntityTableBean> entityTableList	= archiveMetadataDAO.getEntityTables(entityId);
		
		// This property chooses Power Center or the ILM engine for execution.
		// Comment this property or set to N , then ILM engine will be used as default.
		String usePCForExec = definitionBean.getDestinationRepositoryAttribute("USE_PC_FOR_EXECUTION").getAttributeValue();
		// Filled only when the external execution path is requested for a non-restore process. It
		// maps each table name to its column list and is passed as a whole to
		// InsertIntoTableUsingPCImpl.
		Map<String, List<ColumnBean>> tableColumnMap = new HashMap<String, List<ColumnBean>>();
		boolean anyTableHasExotic  = false;
		
		/** 
		 * Restores are always treated as having exotic data types.
		 * For other processes the tables are checked for exotic data types when Power Center is requested.
		 */
		
		if("TXN_RESTORE".equals(processName) || "FULL_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
			// Restores skip the column scan and always take the thread-based path.
			anyTableHasExotic = true;
		}else{
			/**
			 * if flat property is enabled with Y but still any of the table has any exotic second approach will be used.
			 */
			if(usePCForExec != null && usePCForExec.equalsIgnoreCase("Y")){
				// Columns are read through a staging template of the source repository;
				// getJdbcTemplateForStaging may also switch on database tracing for it.
				DBUtilsDAO dbUtilsDAO 				= (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
				JdbcTemplate sourceJdbcTemplate 	= getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
				for (EntityTableBean tableBean : entityTableList) {
		 			List<ColumnBean> columnBeanList = dbUtilsDAO.getColumnDetails(tableBean.getName(), tableBean.getSchema(), sourceJdbcTemplate);
					for(ColumnBean cBean : columnBeanList){
						if(isColumnExotic(cBean)) {
							anyTableHasExotic=true;
							// Leaves only the column loop: the remaining tables are still scanned,
							// and every table's column list is still put in the map.
							break;
						}
					}	
					tableColumnMap.put(tableBean.getName(), columnBeanList);
				}
			}
		}
		
		// For example, "y" with no exotic columns takes this path, while "Y" with a single exotic
		// column in any table falls through to the threads. This path ends after the metadata XML,
		// with no threads, DB links or row count reports.
		if (null != usePCForExec && usePCForExec.equalsIgnoreCase("Y") && !anyTableHasExotic) {
			log.info("Property 'informia.exposePCForExecution' is enabled and set to Y , going to use Power Center as Execution engine for extract ...");
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId, "Property 'informia.exposePCForExecution' is enabled and set to Y , going to use Power Center as Execution engine for extract");
			AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
			InsertIntoTableUsingPCImpl insertUsingPC = new InsertIntoTableUsingPCImpl();
			insertUsingPC.setAmJdbcTemplate(amJdbcTemplate);
			insertUsingPC.execute(jobId, jobStepId, entityId, definitionBean, dataRepDAOObj, tableColumnMap, entityTableList);
			insertUsingPC.createMetadataXml(jobId, definitionBean, entityId);
		} else {
			
			// These branches only log. Any other value, for example "X", silently uses the
			// thread-based path.
			if (usePCForExec == null) {
				log.info("Property 'informia.exposePCForExecution' is commented(or not added), going to use ILM engine for extract");
			} else if (null != usePCForExec && usePCForExec.equalsIgnoreCase("N")) {
				log.info("Property 'informia.exposePCForExecution' is enabled and set to N , going to use ILM engine for extract ...");
			} 
			
			if (null != usePCForExec && usePCForExec.equalsIgnoreCase("Y") && anyTableHasExotic) {
				log.info("Property 'informia.exposePCForExecution' is enabled and set to Y but some of the  tables has exotic, going to use ILM engine for extract ...");
				((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,"Property 'informia.exposePCForExecution' is enabled and set to Y but some of the  tables has exotic, going to use ILM engine for extract ");
			}
			
			log.debug("Starting copyToDestinationServiceImpl");
		
			// Definition steps are validated only for these five process names; any other process
			// name skips validation.
			if(	"ARCHIVE_PURGE".equals(processName) ||
				"ARCHIVE_ONLY".equals(processName) || 
				"PURGE_ONLY".equals(processName) || 
				"TXN_RESTORE".equals(processName)  ||
				"JOB_RESTORE".equals(processName)) {
				
				validateDefinitionSteps(jobStepId, definitionBean);
			}
			
			// The definition is reloaded through the source-platform DAO, and this copy replaces
			// the home-platform copy for everything that follows, including what is handed to each
			// thread.
			ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", definitionBean.getSourcePlatformId());
			definitionBean							= archiveDefnDAOForSource.getDefinitionDetails(definitionId);
			
			boolean archiveFromHistory = false;
			String refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			
			// A non-blank REF_DATA_REP_ID marks an archive from history and becomes the link
			// target. Otherwise the destination repository id is turned into a string, so the
			// parseInt below works in both cases; for example, "  " falls back to the destination
			// id.
			if(refDataRepId != null && refDataRepId.trim().length() > 0) {
				archiveFromHistory = true;
			} else{
				refDataRepId = definitionBean.getDestinationRepositoryId()+"";
			}
			
			// The same three-way condition guards the link drop on the error path and again after
			// the reports, so a link is only dropped where one was created.
			if(archiveFromHistory || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
				log.debug("Creating DB Link to use for restore");
				
				// link from the source repository to the reference data repository
				AbstractArchiveEngineDAOImpl.createDbLink(definitionBean.getSourceRepositoryId(), Integer.parseInt(refDataRepId), jobId, jobStepId);
			}
		
			List<EntityStepBean> entityStepList	= archiveMetadataDAO.getEntitySteps(entityId);
			List<AMThread> threadList						= new ArrayList<AMThread>();
			// Shared across new-thread creation: each new table or reference thread takes the
			// current value as its parents, and ordered runs replace it with the newest id. It
			// starts as null, so the first thread has no parent.
			int[] parentThreadIds = null;
			
			JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get("jobStepThreadDAO", getHomePlatformId());
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
			PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
			
			log.debug("About to check commit_transaction setting/After get Platfor details");
			String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
			JdbcTemplate jdbcTemplate = null;
			Connection conn = null;
			// Only a transaction restore with COMMIT_TRANSACTION exactly "Y" opens this
			// connection. It is committed, or first rolled back, once after the thread queue
			// returns; in every other case conn stays null and is never touched.
			if("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
				log.debug("Setting up one time connection for single commit");
				jdbcTemplate	= AbstractArchiveEngineDAOImpl.getPersistedJdbcTemplateForApps(jobId, definitionBean.getDestinationRepositoryId());
				conn = jdbcTemplate.getDataSource().getConnection();
			}
			
			// A non-empty result selects the resume branch; otherwise the step builds new threads,
			// but only if none has completed yet.
			List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO.getExistingIncompleteJobStepThreads(jobStepId);
			ArchiveReportsDAO archiveReportsDestinationDAO = (ArchiveReportsDAO) AMBeanFactory.get("archiveReportsDAO", definitionBean.getDestinationPlatformId());
			ArchiveReportsDAO archiveReportsSourceDAO = (ArchiveReportsDAO) AMBeanFactory.get("archiveReportsDAO", definitionBean.getSourcePlatformId());
			
			String includeRefData = definitionBean.getDestinationRepositoryAttribute("INCLUDE_REF_DATA").getAttributeValue();
			List<String> lstMetaTableNames = null;
			// lstMetaTableNames stays null unless INCLUDE_REF_DATA is "Y", ignoring case; both
			// loops over it sit behind the same check.
			if("Y".equalsIgnoreCase(includeRefData)) {
				lstMetaTableNames = archiveMetadataDAO.getAllRefMetaTables(entityId);
			}
				
			if(incompleteJobStepThreads != null && incompleteJobStepThreads.size() > 0) {
				for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
					String threadNameInDatabase = amJobStepThreadBean.getThreadName();
					
					// Rows with a null or blank thread name are skipped and produce no thread.
					if(threadNameInDatabase != null && !"".equals(threadNameInDatabase.trim())) {
					
						boolean entityTable = false;
						
						// Stored names are the repository-specific form of "tableId$tableName",
						// while the display name leaves out the id. For example, table 12 named
						// ORDERS is matched against getRepSpecificThreadName("12$ORDERS", ...) but
						// runs under the name for "ORDERS". Only the first matching table is used.
						for (EntityTableBean entityTableBean : entityTableList) {
							String threadName = getRepSpecificThreadName(entityTableBean.getName(), definitionBean.getSourceRepositoryId());
							// append the table id if possible to have duplicates
							String threadNameInDB = getRepSpecificThreadName(entityTableBean.getId() + "$" + entityTableBean.getName(), definitionBean.getSourceRepositoryId());
							
							String refDataThreadNameInDB = null;
							String refDataThreadName = null;
							
							if(threadNameInDatabase.equals(threadNameInDB)) {
								CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
								int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
								copyToDestinationThread.setId(jobStepThreadId);
								copyToDestinationThread.setDefinitionBean(definitionBean);
								copyToDestinationThread.setEntityTableBean(entityTableBean);
								// Attaches the first insert step that belongs to this table; if
								// none exists, the thread has no step bean.
								for (EntityStepBean entityStepBean : entityStepList) {
									if(entityTableBean.getId() == entityStepBean.getEntityTableId() &&
											archiveMetadataDAO.isStepInsertIntoTable(entityStepBean)) { //Promote entityStepBean if the step is insert
										copyToDestinationThread.setEntityStepBean(entityStepBean);
										break;
									}
								}
								if(postfixFlatFileThreadNames && "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()))
									copyToDestinationThread.setName(threadName + flatFileThreadNamePostfix);
								else
									copyToDestinationThread.setName(threadName);
								
								copyToDestinationThread.setJobId(jobId);
								copyToDestinationThread.setJobStepId(jobStepId);
								copyToDestinationThread.setParentIds(amJobStepThreadBean.getParentThreadIds());
								// The stored thread status becomes the run-or-resume mode, while
								// newly created threads get null instead.
								copyToDestinationThread.setRunOrResumeMode(amJobStepThreadBean.getThreadStatus());
								threadList.add(copyToDestinationThread);
								entityTable = true;
								break;
							} 
						}
						
							// Runs for every stored name, whether or not a table matched above,
							// and looks up each reference table again for each stored name.
							// Reference names are stored as "refTableId$REF_metaTableName".
							if("Y".equalsIgnoreCase(includeRefData)) {
							
								for (String metaTableId : lstMetaTableNames) {
									EntityRefTableBean entityRefTable = archiveMetadataDAO.getEntityRefTableDetails(new Integer(metaTableId),entityId);
									String refDataThreadNameInDB = getRepSpecificThreadName(entityRefTable.getEntityRefTableId() + "$" + "REF" + "_" + entityRefTable.getMetaTableName(), definitionBean.getSourceRepositoryId());
									String refDataThreadName = getRepSpecificThreadName("REF_" + entityRefTable.getMetaTableName(), definitionBean.getSourceRepositoryId());
									
									if(threadNameInDatabase.equals(refDataThreadNameInDB)) {
										CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
										int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
										copyToDestinationThread.setId(jobStepThreadId);
										copyToDestinationThread.setDefinitionBean(definitionBean);
										// Reference threads get an empty EntityTableBean, and the
										// reference table bean carries the table to copy.
										copyToDestinationThread.setEntityTableBean(new EntityTableBean());
										copyToDestinationThread.setEntityRefTableBean(entityRefTable);
										if(postfixFlatFileThreadNames && "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()))
											copyToDestinationThread.setName(refDataThreadName + flatFileThreadNamePostfix);
										else
											copyToDestinationThread.setName(refDataThreadName);
										copyToDestinationThread.setReferenceDataThread(true);
										copyToDestinationThread.setJobId(jobId);
										copyToDestinationThread.setJobStepId(jobStepId);
										copyToDestinationThread.setParentIds(amJobStepThreadBean.getParentThreadIds());
										copyToDestinationThread.setRunOrResumeMode(amJobStepThreadBean.getThreadStatus());
										threadList.add(copyToDestinationThread);
									}
								}
							}
						
						// Interim tables are tried only when no entity table matched. The step
						// must also be a create-interim-table step, and the stored name uses the
						// interim id, "interimId$interimTableName".
						if(!entityTable) {
							
							for (EntityStepBean entityStepBean : entityStepList) {
								String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
								String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
								String threadNameInDB = getRepSpecificThreadName(entityStepBean.getInterimId() + "$" + interimTableName, definitionBean.getSourceRepositoryId());
								if(	threadNameInDatabase.equals(threadNameInDB) && 
										archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)) {
									CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
									int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
									copyToDestinationThread.setId(jobStepThreadId);
									copyToDestinationThread.setDefinitionBean(definitionBean);
									copyToDestinationThread.setEntityStepBean(entityStepBean);
									copyToDestinationThread.setName(threadName);
									copyToDestinationThread.setJobId(jobId);
									copyToDestinationThread.setJobStepId(jobStepId);
									copyToDestinationThread.setRunOrResumeMode(amJobStepThreadBean.getThreadStatus());
									
									log.debug("Setting jdbctempleate for thread TWO");
									threadList.add(copyToDestinationThread);
								}
							}
						}
					}
					
					
				}
			} else {
				
				// new threads are only created when no thread has completed yet
				if(!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {
					
					// A blank or absent PARALLEL_DEGREE_INSERT means 1, and a non-numeric value
					// throws. A value above 1 turns on chaining of the new threads.
					String strInsertDop = definitionBean.getDestinationRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
					log.debug("strInsertDOP is " + strInsertDop);
					
					int insertDop = 1;
					
					if(strInsertDop != null && strInsertDop.trim().length() > 0) {
						insertDop = Integer.parseInt(strInsertDop.trim());
					}
					
					// The pre-step row count report is taken on the source side, with true passed
					// for the LEGACY_FAS, FAS and EXTERNAL_STORAGE destinations and false for all
					// others.
					if("LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) ||
						"FAS".equalsIgnoreCase(platformBean.getPlatformName()) ||
						"EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) { //LEGACY_FAS, FAS and EXTERNAL_STORAGE platforms 
						archiveReportsSourceDAO.generateApplicationTablesPreStepRowCountReport(jobId, jobStepId, definitionBean, entityId, true);
					} else {
						archiveReportsSourceDAO.generateApplicationTablesPreStepRowCountReport(jobId, jobStepId, definitionBean, entityId, false);
					}
					
					// Holds table names. Under JOB_RESTORE it caps each table name at one thread,
					// while other processes get one thread per matching insert step, even for the
					// same table.
					List<String> addedEntityTableIds = new ArrayList<String>();
					
					// Holds the id of the last table or reference thread inserted, or -1 when none
					// was; the interim loop checks it.
					int lastNewJobStepThreadId = -1;
					
					for (EntityStepBean entityStepBean : entityStepList) {
						// Only insert steps that are part of copy-to-staging produce table
						// threads.
						if(	entityStepBean.isPartOfCopyToStagingStep() && 
								archiveMetadataDAO.isStepInsertIntoTable(entityStepBean)) { //Promote entityStepBean if the step is of copy to staging  AND  the step is insert
							for (EntityTableBean entityTableBean : entityTableList) {
								if(entityTableBean.getId() == entityStepBean.getEntityTableId() &&
									(! "JOB_RESTORE".equals(processName) || ! addedEntityTableIds.contains(entityTableBean.getName()))) {
									
									//Promote entityTableBean if the step is insert into table of this table
									addedEntityTableIds.add(entityTableBean.getName());
									
									CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
									copyToDestinationThread.setDefinitionBean(definitionBean);
									copyToDestinationThread.setEntityTableBean(entityTableBean);
									copyToDestinationThread.setJobId(jobId);
									copyToDestinationThread.setJobStepId(jobStepId);
									copyToDestinationThread.setEntityStepBean(entityStepBean); //Promote entityStepBean if the step is insert
									String threadName = getRepSpecificThreadName(entityTableBean.getName(), definitionBean.getSourceRepositoryId());
									String threadNameInDB = getRepSpecificThreadName(entityTableBean.getId() + "$" + entityTableBean.getName(), definitionBean.getSourceRepositoryId());
									if(postfixFlatFileThreadNames && "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()))
										copyToDestinationThread.setName(threadName + flatFileThreadNamePostfix);
									else
										copyToDestinationThread.setName(threadName);
									
									copyToDestinationThread.setRunOrResumeMode(null);
									
									// The row is stored under the id-prefixed name with the
									// current parents, and the returned id becomes the thread id,
									// which is what a later resume matches against.
									int newJobStepThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, parentThreadIds);
									copyToDestinationThread.setId(newJobStepThreadId);
									copyToDestinationThread.setParentIds(parentThreadIds);
									// Chains threads for restores, or when insertDop is above 1.
									// For example, with tables A, B and C and insertDop 4, A has
									// no parent, B has [A] and C has [B]; with insertDop 1 on an
									// archive, all three have null parents.
									if("TXN_RESTORE".equals(processName)  || "JOB_RESTORE".equals(processName)|| insertDop > 1) {
										parentThreadIds = new int[1];
										
										parentThreadIds[0] = newJobStepThreadId;
									}
									threadList.add(copyToDestinationThread);
									lastNewJobStepThreadId = newJobStepThreadId;
								}
							}
						}
					}
					
					// Reference threads take the current parentThreadIds but never advance it, so
					// under chaining they all share the last table thread as parent. They do
					// update lastNewJobStepThreadId.
					if("Y".equalsIgnoreCase(includeRefData)) {
						for (String metaTableId : lstMetaTableNames) {
							EntityRefTableBean entityRefTable = archiveMetadataDAO.getEntityRefTableDetails(new Integer(metaTableId),entityId);
							EntityTableBean entityTableBean = new EntityTableBean();
							
							log.debug("Creating refDataThread for table " + entityRefTable.getMetaTableName());
							
							CopyToDestinationThread copyToDestinationThreadForRefData = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
							copyToDestinationThreadForRefData.setDefinitionBean(definitionBean);
			
							copyToDestinationThreadForRefData.setEntityRefTableBean(entityRefTable);
							copyToDestinationThreadForRefData.setEntityTableBean(entityTableBean);
							
							copyToDestinationThreadForRefData.setJobId(jobId);
							copyToDestinationThreadForRefData.setJobStepId(jobStepId);
							
							String refDataThreadName = getRepSpecificThreadName("REF_" + entityRefTable.getMetaTableName(), definitionBean.getSourceRepositoryId());
							String refDataThreadNameInDB = getRepSpecificThreadName(entityRefTable.getEntityRefTableId() + "$" + "REF" + "_" + entityRefTable.getMetaTableName(), definitionBean.getSourceRepositoryId());
							
							if(postfixFlatFileThreadNames && "LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()))
								copyToDestinationThreadForRefData.setName(refDataThreadName + flatFileThreadNamePostfix);
							else
								copyToDestinationThreadForRefData.setName(refDataThreadName);
							copyToDestinationThreadForRefData.setRunOrResumeMode(null);
							copyToDestinationThreadForRefData.setReferenceDataThread(true);
			
							int newJobStepThreadIdForRefData = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, refDataThreadNameInDB, parentThreadIds);
							copyToDestinationThreadForRefData.setId(newJobStepThreadIdForRefData);
							copyToDestinationThreadForRefData.setParentIds(parentThreadIds);
							
							threadList.add(copyToDestinationThreadForRefData);
				
							lastNewJobStepThreadId = newJobStepThreadIdForRefData;
						}
					}
					// Interim threads are built only for non-restore processes on destinations
					// other than LEGACY_FAS, FAS and EXTERNAL_STORAGE.
					if(!"TXN_RESTORE".equals(processName) && 
							!"JOB_RESTORE".equals(processName)) {
						// interim table threads are not created for LEGACY_FAS, FAS and EXTERNAL_STORAGE platforms
						if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
								!"FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
								!"EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) {
							for (EntityStepBean entityStepBean : entityStepList) {
								if(archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)) {
									CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) AMBeanFactory.get("copyToDestinationThread");
									copyToDestinationThread.setDefinitionBean(definitionBean);
									copyToDestinationThread.setEntityStepBean(entityStepBean);
									copyToDestinationThread.setJobId(jobId);
									copyToDestinationThread.setJobStepId(jobStepId);
									String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
									String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
									String threadNameInDB = getRepSpecificThreadName(entityStepBean.getInterimId() + "$" + interimTableName, definitionBean.getSourceRepositoryId());
									copyToDestinationThread.setName(threadName);
									
									// Interim rows are stored with null parents, whatever the
									// chaining state.
									int newJobStepThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, null);
									
									copyToDestinationThread.setId(newJobStepThreadId);
									if(insertDop > 1 && lastNewJobStepThreadId > -1) {
										parentThreadIds = new int[1];
										parentThreadIds[0] = lastNewJobStepThreadId;
									} else {
										copyToDestinationThread.setParentIds(null);
									}
									copyToDestinationThread.setRunOrResumeMode(null);
									threadList.add(copyToDestinationThread);
								}
							}
						}
					}
				}
			}
			
			// The list can be empty, for instance on a rerun after every thread completed; nothing
			// is queued, no thread counts as incomplete, and the step goes straight to the
			// reports.
			if(threadList.size() > 0) {
				AMThreadQueueManager.queueThreadList(threadList);
			}
			
			boolean hasIncompleteThreads = false;
			
			// A single incomplete thread is enough to fail the step.
			for (AMThread amThread : threadList) {
				CopyToDestinationThread copyToDestinationThread = (CopyToDestinationThread) amThread;
				if(! copyToDestinationThread.isComplete()) {
					hasIncompleteThreads = true;
				}
			}
			
			// On failure, every thread's row is set to status "A" before the rollback, so all of
			// them are picked up again as incomplete on the next run.
			if("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
				if(hasIncompleteThreads) {
					for (AMThread amThread : threadList) {
						// reset the threads and throw error. Also rollback.
						log.info("Transaction Restore Error: Has Incomplete Threads, reset thread stack");
						CopyToDestinationThread ctdThread = (CopyToDestinationThread) amThread;
						amJobStepThreadDAO.updateJobStepThreadStatus(ctdThread.getId(), "A");
					}
					
					log.info("Transaction Restore Error: ROLLBACK");
					conn.rollback();
				}
				
				log.debug("++++++++++++++++++++++++++++++Committing all tables at once++++++++++++++++++++++++++++++++++++");
				// Reached whether or not the rollback above ran.
				conn.commit();
			}
			
			// The DB link is dropped before throwErrorForThread, under the same condition that
			// created it.
			if(hasIncompleteThreads) {
				if(archiveFromHistory || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
					AbstractArchiveEngineDAOImpl.dropDbLink(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
				}
				throwErrorForThread();
			}
			
			// Database destinations get a post-step row count report through the
			// destination-platform DAO; the three file-style platforms get metadata and XSL files
			// instead.
			if(!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
					!"FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
					!"EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) { //not LEGACY_FAS, FAS or EXTERNAL_STORAGE platforms 
				
				archiveReportsDestinationDAO.generateApplicationTablesPostStepRowCountReport(jobId, jobStepId, definitionBean, entityId, false);
			} else {
				// GENERATE METADATA.XML FOR THIS STEP
				InsertIntoDestinationTableDAO insertToDestinationDAO = (InsertIntoDestinationTableDAO) AMBeanFactory.get("insertIntoDestinationTableDAO", definitionBean.getDestinationPlatformId());
				
				// Metadata XML is skipped only when the platform is EXTERNAL_STORAGE and
				// STORAGE_TYPE equals the value checked here; every other combination creates it.
				if(!"EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName()) ||
						!"EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue())) { // else do not create metadata.xml for EMC XDB
					
					insertToDestinationDAO.createMetadataXml(jobId, definitionBean, entityId);
				}
				
				// XSL is copied for every LEGACY_FAS, FAS and EXTERNAL_STORAGE destination,
				// including the case where the metadata XML was skipped.
				insertToDestinationDAO.copyXSL(entityId, definitionBean.getDestinationRepositoryId(), jobId);
			}
		
			if(archiveFromHistory || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
				AbstractArchiveEngineDAOImpl.dropDbLink(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
			}
		}
	}
	
	/**
	 * Asks JdbcTemplateFactory for a staging template of the repository, then applies the
	 * repository's trace settings to it before returning it.
	 */
	public static JdbcTemplate getJdbcTemplateForStaging(int repId, int jobId) throws Exception {
		JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForStaging(repId, 1, false);
		
		setTrace(repId, jdbcTemplate, jobId);
		
		return jdbcTemplate;
	}
	
	/**
	 * Same as the staging helper, but builds an apps template.
	 */
	public static JdbcTemplate getJdbcTemplateForApps(int repId, int jobId) throws Exception {
		JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(repId, 1, false);
		
		setTrace(repId, jdbcTemplate, jobId);
		
		return jdbcTemplate;
	}
	
	/**
	 * Tracing is enabled only when ENABLE_DB_TRACE is exactly "Y". A blank level falls back to
	 * "4", and the identifier is the job id followed by an underscore, for example "57_" for job
	 * 57. Any exception is printed and swallowed, so the caller still gets its template.
	 */
	private static void setTrace(int repId, JdbcTemplate jdbcTemplate, int jobId) {
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		
		try{
			String[] traceAttr = getEnableTraceAttribute(repId, jdbcTemplate);
			String enableTrace = traceAttr[0];
			if("Y".equals(enableTrace)) {
				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", repDAO.getPlatformIdOfRepository(repId));
				String traceLevel = traceAttr[1];
				if(traceLevel == null || traceLevel.trim().length() == 0) traceLevel = "4";
				String identifier = "" + jobId + "_";
				// Takes a new connection from the template's data source and passes it to the
				// platform's DBUtilsDAO to turn tracing on.
				dbUtilsDAO.enableTrace(jdbcTemplate.getDataSource().getConnection(), traceLevel, identifier);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {enableTrace, traceLevel}, and both are empty strings when the attributes are
	 * missing. If an attribute name appears more than once, the last value wins.
	 */
	private static String[] getEnableTraceAttribute(int repId, JdbcTemplate jdbcTemplate) throws Exception{
		String enableTrace = "";
		String dbTraceLevel = "";
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		List<RepositoryAttributeBean> repAttributes = repDAO.getRepositoryAttributes(repId);

		for(RepositoryAttributeBean repAttr : repAttributes){
			if("ENABLE_DB_TRACE".equals(repAttr.getAttributeName())) {
				enableTrace = repAttr.getAttributeValue();
			} else if("DB_TRACE_LEVEL".equals(repAttr.getAttributeName())) {
				dbTraceLevel = repAttr.getAttributeValue();
			}
		}
		
		return new String[]{enableTrace, dbTraceLevel};
	}
}
