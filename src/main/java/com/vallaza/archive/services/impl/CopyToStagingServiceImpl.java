/*
 * Copies entity data into staging by running one CopyToStagingThread per entity step, and resumes
 * unfinished thread records when a job step is restarted. execute resolves the entity and
 * definition and decides whether the run is an archive from history, which is the case when a
 * reference-data repository id is set. For history runs and for transaction restores it opens a
 * database link first. In restore and history runs, only insert-into-table steps and selected
 * procedure steps are processed. New threads can be chained through parent ids so that each waits
 * for the previous one, and row-count reports are written before new threads are created and after
 * the threads have been queued and checked. The finally block drops the database link for history
 * runs even when a step fails.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.CopyToStagingThread;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class CopyToStagingServiceImpl extends ArchiveServiceImpl {

	/**
	 * Executable names allowed in history runs. The system property value is appended directly,
	 * with no separator, and steps are matched with contains(), which is a substring test. For
	 * example, appending ",PKG.PROC" makes an executable named "PKG.PROC" eligible, and so is any
	 * name contained in the combined string.
	 */
	private static String ProceduresToExecute = "java://com.vallaza.archive.dao.impl.MoveFileDAOImpl";
	static {
		//Get the System parameter 
		String paramVal = System.getProperty("informia.proceduresToExecute.inArchiveFromHistory");
		if (paramVal != null) 
			ProceduresToExecute += paramVal;
	}
	
	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {

		int entityId = -1;

		int definitionId = Integer.valueOf(args.get("DEFINITION_ID")
				.toString()).intValue();
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO", getHomePlatformId());

		// Unlike the build step, the metadata DAO here is taken from the home platform.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		String processName = archiveDefnDAO.getProcessName(definitionId);
		
		// Restore definitions take their entity from the definition itself. Any other process name
		// reads the ENTITY_ID argument, which must then be present and numeric.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
		} else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		} else if ("FULL_RESTORE".equals(processName)) {
			throw new Exception("The Copy to Staging step is not required or supported for a full restore.");
		} else {
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString()).intValue();
		}

		DefinitionBean definitionBean =  archiveDefnDAO.getDefinitionDetails(definitionId);
		
	
		if ("ARCHIVE_PURGE".equals(processName) || "ARCHIVE_ONLY".equals(processName)
				|| "PURGE_ONLY".equals(processName) || "TXN_RESTORE".equals(processName)
				|| "JOB_RESTORE".equals(processName)) {
			validateDefinitionSteps(jobStepId, definitionBean);
		}

		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO",
						definitionBean.getSourcePlatformId());

		definitionBean = archiveDefnDAOForSource
				.getDefinitionDetails(definitionId);

		EntityBean entityBean = archiveDefnDAO.getEntityDetails(Integer
				.valueOf(entityId), definitionId, jobId);

		boolean archiveFromHistory = false;
		String refDataRepId = null;
		// The process name is read again through the definition id. PURGE_ONLY takes
		// REF_DATA_REP_ID from the source repository attributes and every other process takes it
		// from the destination repository attributes. A value that is only whitespace does not
		// count as set.
		if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO.getProcessName(definitionBean.getId()))) {
			refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		} else {
			refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		}
		if (refDataRepId != null && refDataRepId.trim().length() > 0) {
			archiveFromHistory = true;
		}
		// History runs link the source repository to the reference repository, whose id must parse
		// as an integer. Transaction restores without history link the source to the destination.
		// History takes precedence when both apply.
		if (archiveFromHistory){
			AbstractArchiveEngineDAOImpl.createDbLink(
					definitionBean.getSourceRepositoryId(), Integer
							.parseInt(refDataRepId), jobId, jobStepId);
		} else if ("TXN_RESTORE".equals(processName)) {
			AbstractArchiveEngineDAOImpl.createDbLink(
					definitionBean.getSourceRepositoryId(), definitionBean
							.getDestinationRepositoryId(), jobId, jobStepId);
		}
		
		// The try begins after the link is created, so the finally block below can drop it however
		// the step ends.
		try {
		List<EntityStepBean> entitySteps = entityBean.getEntitySteps();

		List<EntityTableBean> entityTables = archiveMetadataDAO
				.getEntityTables(entityId);

		List<EntityParamBean> entityParams = entityBean.getEntityParams();

		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory
				.get("jobStepThreadDAO", getHomePlatformId());

		// Carries the id of the previously inserted thread so the next new thread can be chained
		// after it. It stays null until chaining is switched on.
		int[] parentThreadIds = null;

		List<AMThread> threadList = new ArrayList<AMThread>();

		log.debug("About to check commit_transaction setting/After get Platform details");
		
		String commitTransaction = "N";
		
		//Start - transaction restore code	
		Connection conn = null;
		JdbcTemplate jdbcTemplate = null;
		// A dedicated connection on the destination repository is opened only for a transaction
		// restore committed as a single transaction. The commit and rollback calls further down
		// use it.
		if ("TXN_RESTORE".equals(processName) && "Y".equals(commitTransaction)) {
			log.debug("Setting up one time connection for single commit");
			jdbcTemplate = AbstractArchiveEngineDAOImpl
					.getPersistedJdbcTemplateForApps(jobId, definitionBean
							.getDestinationRepositoryId());
			conn = jdbcTemplate.getDataSource().getConnection();
		}
		//End - transaction restore code
		
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO
				.getExistingIncompleteJobStepThreads(jobStepId);

		// Restart matching walks a separate copy of the step list.
		List<EntityStepBean> entityStepsForCalculation = new ArrayList<EntityStepBean>();
		entityStepsForCalculation.addAll(entitySteps);

		// Becomes false once the entity is found to have steps other than the default ones. From
		// then on, new threads are chained.
		boolean containsDefaultSteps = true;
		ArchiveReportsDAO archiveReportsDAO = (ArchiveReportsDAO) AMBeanFactory
				.get("archiveReportsDAO", definitionBean
						.getSourcePlatformId());
		if (incompleteJobStepThreads != null
				&& incompleteJobStepThreads.size() > 0) {

			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				String threadNameInDatabase = amJobStepThreadBean.getThreadName();

				if (threadNameInDatabase != null
						&& !"".equals(threadNameInDatabase.trim())) {
					// In restore and history runs, insert-into-table steps are always kept. Other
					// steps are kept only if they run a procedure: for restores any procedure, and
					// for history runs only one whose executable name is contained in
					// ProceduresToExecute.
					for (EntityStepBean entityStepBean : entityStepsForCalculation) {
						// for restores and archive from history only selected steps are processed
						if ("TXN_RESTORE".equals(processName)
								|| "JOB_RESTORE".equals(processName) 
								|| archiveFromHistory) {
							if (!archiveMetadataDAO
									.isStepInsertIntoTable(entityStepBean)) {
								if ((("TXN_RESTORE".equals(processName)
										|| "JOB_RESTORE".equals(processName))
										&& archiveMetadataDAO
												.isStepRunProcedure(entityStepBean))
										|| (archiveFromHistory && archiveMetadataDAO
												.isStepRunProcedure(entityStepBean) &&
												entityStepBean.getExecutableName() != null 
												&& ProceduresToExecute.contains(entityStepBean.getExecutableName()))) {
									// process step
								}
								else {
									// do not process step, it is not one we need for transaction restore
									continue;
								}
							}
						}

						archiveMetadataDAO
								.getEntityTableNameForStagingSchema(entityStepBean
										.getEntityTableId(), jobId, processName);

						String threadName ="";
						String threadNameInDB ="";
						// Insert steps are named after their table and stored in the database as
						// table id, "$", table name. For example, table 12 named ORDERS is stored
						// as "12$ORDERS", both made repository-specific. Other steps use their
						// step id for both names.
						if (archiveMetadataDAO.isStepInsertIntoTable(entityStepBean)) {

							String entityTableName = "";
							int entityTableId = 0;

							for (EntityTableBean entityTableBean : entityTables) {
								if (entityTableBean.getId() == entityStepBean
										.getEntityTableId()) {
									entityTableName = entityTableBean.getName();
									entityTableId = entityTableBean.getId();
									break;
								}
							}

							threadName = getRepSpecificThreadName(entityTableName,
									definitionBean.getSourceRepositoryId());
							threadNameInDB = getRepSpecificThreadName(entityTableId+"$"+entityTableName
									,definitionBean.getSourceRepositoryId());
						} else {

							threadName = getRepSpecificThreadName(
									entityStepBean.getId() + "",
									definitionBean.getSourceRepositoryId());
							threadNameInDB = threadName;
						}

						// Restarted rows are matched against the stored form of the name, not the
						// display name given to the thread.
						if (threadNameInDatabase.equals(threadNameInDB)) {

							CopyToStagingThread copyToStagingThread = (CopyToStagingThread) AMBeanFactory
									.get("copyToStagingThread");

							copyToStagingThread
									.setDefinitionBean(definitionBean);
							copyToStagingThread.setEntityParams(entityParams);
							copyToStagingThread.setEntityStepBean(entityStepBean);
							copyToStagingThread.setName(threadName);
							
							int jobStepThreadId = amJobStepThreadBean
									.getJobStepThreadId();
							
	 						copyToStagingThread.setId(jobStepThreadId);
	 						copyToStagingThread.setJobId(jobId);
	 						copyToStagingThread.setJobStepId(jobStepId);
							
							int[] amJobStepParentThreadIds = amJobStepThreadBean
									.getParentThreadIds();

							// When the stored row has parent ids and the check passes, only the
							// first parent id is restored; otherwise the thread runs without
							// parents.
							if (amJobStepParentThreadIds != null) {

								if (amJobStepThreadDAO
										.doesJobStepThreadIdExistInList(
												jobStepThreadId,
												incompleteJobStepThreads)) {
									parentThreadIds = new int[1];
									parentThreadIds[0] = amJobStepParentThreadIds[0];
									copyToStagingThread
											.setParentIds(parentThreadIds);
								} else {

									copyToStagingThread.setParentIds(null);
								}
							} else {
								copyToStagingThread.setParentIds(null);
							}

							threadList.add(copyToStagingThread);

							// The reused row is set back to status "N" before it is queued, and
							// the break makes each row produce at most one thread.
							amJobStepThreadDAO.updateJobStepThreadStatus(
									jobStepThreadId,
									"N");

							break;
						}
					}
				}
			}
		} else {
			boolean hasThreadsCompleted = amJobStepThreadDAO
					.hasAnyCompletedThreads(jobStepId);

			// With no unfinished rows and at least one completed row, the step is treated as done,
			// and no threads or reports are created.
			if (hasThreadsCompleted) {
				// do nothing
			} else {
				
				// The pre-step row count report is written only when new threads are about to be
				// created, not when a step is restarted.
				archiveReportsDAO.generateApplicationTablesPreStepRowCountReport(jobId,jobStepId,definitionBean,entityId, true);
				
				// A blank or missing PARALLEL_DEGREE_INSERT leaves insertDop at 1. A value that is
				// not numeric makes parseInt throw, and the step fails before any thread is
				// created.
				String strInsertDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();

				int insertDop = 1; // default
				if (strInsertDop != null && strInsertDop.trim().length() > 0) {
					insertDop = Integer.parseInt(strInsertDop.trim());
				} 
				
				for (EntityStepBean entityStepBean : entitySteps) {
					if (entityStepBean.isPartOfCopyToStagingStep()) {
						// for restores and archive from history only selected steps are processed
						if ("TXN_RESTORE".equals(processName)
								|| "JOB_RESTORE".equals(processName) 
								|| archiveFromHistory) {
							if (!archiveMetadataDAO
									.isStepInsertIntoTable(entityStepBean)) {
								if ((("TXN_RESTORE".equals(processName)
										|| "JOB_RESTORE".equals(processName))
										&& archiveMetadataDAO
												.isStepRunProcedure(entityStepBean)) 
										|| (archiveFromHistory && archiveMetadataDAO
												.isStepRunProcedure(entityStepBean) &&
												entityStepBean.getExecutableName() != null 
												&& ProceduresToExecute.contains(entityStepBean.getExecutableName()))){
									// process step
								}
								else {
									// do not process step, it is not one we need for transaction restore
									continue;
								}
							}
						}
	
						archiveMetadataDAO
								.getEntityTableNameForStagingSchema(entityStepBean
										.getEntityTableId(), jobId, processName);
	
						String threadName ="";
						String threadNameInDB ="";
						
						if (archiveMetadataDAO.isStepInsertIntoTable(entityStepBean)) {
	
							String entityTableName = "";
							int entityTableId = 0;
	
							for (EntityTableBean entityTableBean : entityTables) {
								if (entityTableBean.getId() == entityStepBean
										.getEntityTableId()) {
									entityTableName = entityTableBean.getName();
									entityTableId = entityTableBean.getId();
									break;
								}
							}
	
							// The step's table id did not match any entity table, so no thread
							// name can be built and the step fails.
							if (entityTableName.trim().length()==0){
								throw new Exception("Error retrieving the meta_table_name and meta_schema_name for entity_table_id= "+entityStepBean.getEntityTableId());
							}
							
							threadName = getRepSpecificThreadName(entityTableName,
									definitionBean.getSourceRepositoryId());
							threadNameInDB = getRepSpecificThreadName(entityTableId+"$"+entityTableName
									,definitionBean.getSourceRepositoryId());
						} else {
	
							threadName = getRepSpecificThreadName(entityStepBean
									.getId()
									+ "", definitionBean.getSourceRepositoryId());
							threadNameInDB = threadName;
						} 
						
						StringUtil.removeTokensAndAdjustString(entityStepBean.getStepName(), " ");
						
						// The check looks at the whole entity, not the current step, so it gives
						// the same answer on every pass. Once false, it stays false.
						if (!archiveMetadataDAO.hasOnlyDefaultSteps(entityBean)) {
							containsDefaultSteps = false;
						}
						
						CopyToStagingThread copyToStagingThread = (CopyToStagingThread) AMBeanFactory
								.get("copyToStagingThread");
	
						copyToStagingThread.setDefinitionBean(definitionBean);
						copyToStagingThread.setEntityParams(entityParams);
						copyToStagingThread.setEntityStepBean(entityStepBean);
						copyToStagingThread.setName(threadName);
						copyToStagingThread.setParentIds(parentThreadIds);
						copyToStagingThread.setJobId(jobId);
						copyToStagingThread.setJobStepId(jobStepId);
						
						// The new row stores the database form of the name together with the
						// current parent ids, that is, the previous thread's id or null.
						int newThreadId = amJobStepThreadDAO
								.insertNewJobStepThreadDetails(jobStepId,
										threadNameInDB, parentThreadIds);
						copyToStagingThread.setId(newThreadId);
						
						// Chaining example: with non-default steps or insertDop 4, step A is
						// inserted with no parent and parentThreadIds becomes [A]. Step B then
						// gets parent A, and parentThreadIds becomes [B]. With default steps only
						// and insertDop 1, every thread keeps null parents.
						if (!containsDefaultSteps || insertDop > 1) {
							parentThreadIds = new int[1];
							parentThreadIds[0] = newThreadId;
						}
	
						threadList.add(copyToStagingThread);
					}
				}
			}
		}

		if (threadList.size() > 0) {
			AMThreadQueueManager.queueThreadList(threadList);
		}
		
		// Cached templates are cleared unless this is a single-commit transaction restore, whose
		// persisted template must survive until the commit below.
		if (!"TXN_RESTORE".equals(processName)
				|| !"Y".equals(commitTransaction)) {
			//we can only clear those that were not persisted
			//we are committing one time later for transaction restore
			AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);	
		}
		
		Exception errorStack = null;
		boolean hasIncompleteThreads = false;
		// Aborted threads are marked "A". For failed threads, the error stack of the last such
		// thread in list order is kept, and a null error stack leaves any earlier value replaced
		// by null.
		for (AMThread amThread : threadList) {
			CopyToStagingThread copyToStagingThread = (CopyToStagingThread) amThread;

			if (!copyToStagingThread.isComplete()) {
				// on demand commit single transaction
				hasIncompleteThreads = true;
				if ("TXN_RESTORE".equals(processName)
						&& "Y".equals(commitTransaction)) {
					log.info("Transaction Restore Error: Rolling Back");
					conn.rollback();
				} 
				
				if (copyToStagingThread.isAborted()) {
					amJobStepThreadDAO.updateJobStepThreadStatus(
							copyToStagingThread.getId(),
							"A");
				} else {
					errorStack = copyToStagingThread.getErrorStack();
				}
			}
		}

		// Only a non-null error stack from a thread that was not aborted reaches
		// throwErrorForThread. Aborted threads alone do not.
		if (errorStack != null) {
			throwErrorForThread();
			// on demand commit single transaction
			if ("TXN_RESTORE".equals(processName)
					&& "Y".equals(commitTransaction)) {
				log.info("Transaction Restore Error: Rolling Back");
			}
			conn.rollback();
		} 
			
		if ("TXN_RESTORE".equals(processName)
				&& "Y".equals(commitTransaction)) {
			// In a single-commit restore, any thread that is not complete causes every thread in
			// the list to be marked aborted before the commit.
			if (hasIncompleteThreads) {
				// mark all threads as aborted
				for (AMThread amThread : threadList) {
					CopyToStagingThread ctdThread = (CopyToStagingThread) amThread;
					amJobStepThreadDAO.updateJobStepThreadStatus(
							ctdThread.getId(), "A");

				}
			}		
			
			log.debug("++++++++++++++++++++++++++++++Committing all tables at once++++++++++++++++++++++++++++++++++++");
			conn.commit();
		}
		
		// The post-step row count report runs after success, and also on restarts where no new
		// threads were created.
		archiveReportsDAO.generateApplicationTablesPostStepRowCountReport(jobId,jobStepId,definitionBean,entityId, true);
		} finally {
		// The link is dropped only for history runs. A link created for a transaction restore
		// alone is left in place here.
		if (archiveFromHistory){
			AbstractArchiveEngineDAOImpl.dropDbLink(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
		}
		}
	}

	public static void main(String[] args) {
	}
}
