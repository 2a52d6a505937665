package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.services.thread.DeleteFromStagingThread;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one DeleteFromStagingThread per staging or interim table of the entity, queues them all,
 * and fails the step if any thread does not complete.
 */
public class DeleteFromStagingServiceImpl extends ArchiveServiceImpl {
	
	public void execute(Integer jobId, Integer jobStepId, Map<String,Object> args) throws Exception {
		
		// DEFINITION_ID must be present in args, otherwise toString throws a NullPointerException.
		int definitionId = Integer.valueOf(args.get("DEFINITION_ID").toString());
		int entityId = -1;
		boolean allowDDLforDrop = true;

		// Get the archive definition DAO on the home platform
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
		
		// Also get the metadata DAO on the home platform
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO",getHomePlatformId());

		// Run different queries to get entity ID based on process
		String processName = archiveDefnDAO.getProcessName(definitionId);
		// Restore processes look up the entity from the definition; every other process must
		// supply ENTITY_ID in args.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
		}
		else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		}
		else if ("FULL_RESTORE".equals(processName)) {
			// A full restore always fails this step.
			throw new Exception ("The Copy to Staging step is not required or supported for a full restore.");
		}
		else {
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString());
		}

		// Get the definition details on the home platform
		DefinitionBean definitionBean = archiveDefnDAO.getDefinitionDetails(definitionId);
		
		// check whether param exists for parallel entity run
		String parallelEntityRun = null;
		// parallelEntityRun stays null when the attribute is absent, and null is treated like "Y"
		// when the thread names are built below.
		if (definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
		
		// Also get the definition bean on the source platform
		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",definitionBean.getSourcePlatformId());
		// From here on the definition comes from the source platform, so its repository id and
		// attributes drive thread naming and the threads themselves.
		definitionBean = archiveDefnDAOForSource.getDefinitionDetails(definitionId);
		
		// Get the steps related to this entity
		List<EntityStepBean> entityStepList = archiveMetadataDAO.getEntitySteps(entityId);
		
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO)AMBeanFactory.get("jobStepThreadDAO",getHomePlatformId());
		List<AMThread> threadList = new ArrayList<AMThread>();
		
		// Get all initially existing JobStepThreads for this current job-step
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO.getExistingIncompleteJobStepThreads(jobStepId);
		
		// For all the existing threads, find the ones which have not completed successfully
		if((incompleteJobStepThreads!=null ) && (incompleteJobStepThreads.size() > 0)){
			
			// Recovery path: each incomplete row with a non-blank name is matched to an entity
			// step by rebuilding the name a fresh run stored for it.
			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				
				// Get the thread name of this current thread
				String threadNameInDatabase = amJobStepThreadBean.getThreadName();

				if ((null != threadNameInDatabase) && (!"".equals(threadNameInDatabase.trim())) ) {
						/// try to construct the name and pick it up from the list( if exists) and queue it
						for (EntityStepBean entityStepBean:entityStepList) {
							String threadName = "";
							String tableName = "";
							String threadNameInDB = "";
							if( "INSERT INTO TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
								threadName = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityStepBean.getEntityTableId(),jobId,processName);
								threadNameInDB = threadName;
							}
							else {
								definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
								String interimName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
								if(entityStepBean.isPartOfGenerateCandidatesStep()) {
									if("CREATE INTERIM TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
										// allowDDLforDrop carries forward to every later step in
										// the list, so the order of entityStepList decides which
										// threads get this value.
										allowDDLforDrop = entityStepBean.isAllowDDL();
									}
								}
				               if ("Y".equalsIgnoreCase(parallelEntityRun)||parallelEntityRun==null)
				            	 threadName = archiveMetadataDAO.appendJobIdtoInterim(jobId.intValue(), interimName,null);
								else
									threadName = interimName;
								// Only the part after the last dot is kept, so "SCHEMA.T1" becomes
								// "T1".
								if (threadName.contains("."))
									threadName = threadName.substring(threadName.lastIndexOf(".")+1, threadName.length());
								// The stored name is the step id, "$" and the plain interim name,
								// so step 7 with interim X gives "7$X". It must match the name
								// written on a fresh run.
								threadNameInDB = entityStepBean.getId() +"$"+archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
							}
							tableName = threadName;

							threadName = this.getRepSpecificThreadName(threadName, definitionBean.getSourceRepositoryId());
							threadNameInDB = this.getRepSpecificThreadName(threadNameInDB, definitionBean.getSourceRepositoryId());
							
							// Rows match only on the stored name. The break ensures each row
							// yields at most one thread.
							if (threadNameInDatabase.equals(threadNameInDB)) {
								DeleteFromStagingThread deleteStagingThread = (DeleteFromStagingThread)AMBeanFactory.get("deleteFromStagingThread");
								final int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
								deleteStagingThread.setId(jobStepThreadId);
								deleteStagingThread.setDefinitionBean(definitionBean);
								deleteStagingThread.setName(threadName);
								deleteStagingThread.setTableName(tableName);
								deleteStagingThread.setPriority(1);
								deleteStagingThread.setJobId(jobId);
								deleteStagingThread.setJobStepId(jobStepId);
								deleteStagingThread.setAllowDrop(allowDDLforDrop);
								threadList.add(deleteStagingThread);
								
								// Update the status of the thread detail to 'N' i.e. Not Complete.
								amJobStepThreadDAO.updateJobStepThreadStatus(jobStepThreadId, "N");
								break;
							}
						}
						
						
				}				
			}
		}
		else { // for recovery case check on first time invocation 
			// if we reach here then the step may have never run before OR has completely
			// run before. In any case we check if there were any thread records. If yes
			// then we are dealing with a recovery run else its a fresh run
			
			if (!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {
				// A fresh run happens only when there are no completed threads. If threads
				// completed and none are incomplete, nothing is queued.
				allowDDLforDrop = true;
				// This is a fresh run of the step.
		        //  Create the threads based on interim/staging temp tables and then execute
				for (EntityStepBean entityStepBean:entityStepList) {
					
					// Only these two step kinds own a table to clean up; all other steps are
					// skipped.
					if( "INSERT INTO TABLE".equalsIgnoreCase(entityStepBean.getStepName()) ||
					    "CREATE INTERIM TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
				
						
						DeleteFromStagingThread deleteStagingThread = (DeleteFromStagingThread)AMBeanFactory.get("deleteFromStagingThread");
						deleteStagingThread.setDefinitionBean(definitionBean);
						String threadName = "";
						String threadNameInDB = "";
						String tableName = "";
						if( "INSERT INTO TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
							threadName = archiveMetadataDAO.getEntityTableNameForStagingSchema(entityStepBean.getEntityTableId(),jobId,processName);
							threadNameInDB = threadName;
						}
						else {
							String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
							String interimName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
							if ("Y".equalsIgnoreCase( parallelEntityRun) || parallelEntityRun==null)
								threadName = archiveMetadataDAO.appendJobIdtoInterim(jobId.intValue(), interimName,stagingSchemaName);
							else
								threadName = interimName;
							if(entityStepBean.isPartOfGenerateCandidatesStep()) {
								if("CREATE INTERIM TABLE".equalsIgnoreCase(entityStepBean.getStepName())) {
									allowDDLforDrop = entityStepBean.isAllowDDL();
								}
							}
							
							if (threadName.contains("."))
								threadName = threadName.substring(threadName.lastIndexOf(".")+1, threadName.length());
							threadNameInDB = entityStepBean.getId()+ "$"+archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
						}
						tableName = threadName;

						threadName = this.getRepSpecificThreadName(threadName, definitionBean.getSourceRepositoryId());
						threadNameInDB = this.getRepSpecificThreadName(threadNameInDB, definitionBean.getSourceRepositoryId());
						
						deleteStagingThread.setName(threadName);
						deleteStagingThread.setTableName(tableName);
						
						// The stored name must be built exactly as in the recovery branch, or a
						// rerun cannot match this row to its step.
						final int newJobStepThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, null);	
						deleteStagingThread.setId(newJobStepThreadId);
						deleteStagingThread.setJobId(jobId);
						deleteStagingThread.setJobStepId(jobStepId);
						deleteStagingThread.setAllowDrop(allowDDLforDrop);
						threadList.add(deleteStagingThread);
					}
					
				}				
			}
		}
		
		//Queue up the threads into the waiting queue for further processing
		if(threadList.size() > 0){
			
			AMThreadQueueManager.queueThreadList(threadList);
		}

		// Clear all the JdbcTemplates for the current Job id
		AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);
		
		// Once all after the submitted runnable threads are complete.
		for (AMThread amThread : threadList) {
			
			// Every queued thread is checked, and the first incomplete one makes the whole step
			// fail.
			DeleteFromStagingThread dropStagingThread = (DeleteFromStagingThread) amThread;

			// If any thread has not completed successfully or has thrown error
			// then make this step as errored too
			if (!dropStagingThread.isComplete()) {
				
				this.throwErrorForThread();
			}
		}
	}
}
