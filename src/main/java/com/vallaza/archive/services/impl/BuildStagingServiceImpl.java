/*
 * Builds staging data for each table of an entity by running one BuildStagingThread per table, and
 * resumes a job step when an earlier run left unfinished thread records. execute finds the entity
 * from the definition's process name and checks the definition steps for the known process names.
 * It then reads the definition and the entity tables from the source platform. Thread records on
 * the home platform decide the path: unfinished rows are matched to tables by name and queued
 * again, and if the step has no rows at all, a new row and thread are created for every table.
 * After queueing, the job's cached JDBC templates are cleared and any thread that is not complete
 * is reported through throwErrorForThread.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.BuildStagingThread;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuildStagingServiceImpl extends ArchiveServiceImpl {

	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {
		// DEFINITION_ID must be present, or toString throws a NullPointerException, and it must be
		// an integer string, or valueOf throws NumberFormatException.
		int definitionId = Integer.valueOf(args.get("DEFINITION_ID")
				.toString()).intValue();
		
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO", getHomePlatformId());
		
		int entityId = -1;
		String processName = archiveDefnDAO.getProcessName(definitionId);
		
		// Restore definitions take their entity from the definition itself. Every other process
		// name, including a null one, falls through to the ENTITY_ID argument.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
		} else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		} else if ("FULL_RESTORE".equals(processName)) {
			throw new Exception("The Build Staging step is not required or supported for a full restore.");
		} else {
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString()).intValue();
		}

		DefinitionBean definitionBean = archiveDefnDAO.getDefinitionDetails(definitionId);

		// Metadata is read from the definition's source platform, not from the home platform used
		// for the definition DAO.
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", definitionBean.getSourcePlatformId());

		// Step validation runs only for these five process names. Any other name skips it and goes
		// straight on to building threads.
		if ("ARCHIVE_PURGE".equals(processName) || "ARCHIVE_ONLY".equals(processName)
				|| "PURGE_ONLY".equals(processName) || "TXN_RESTORE".equals(processName)
				|| "JOB_RESTORE".equals(processName)) {
			validateDefinitionSteps(jobStepId, definitionBean);
		}

		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO",
						definitionBean.getSourcePlatformId());

		// The definition is loaded a second time through the source platform's DAO, and that copy
		// is the one handed to every thread.
		definitionBean = archiveDefnDAOForSource.getDefinitionDetails(definitionId);

		List<EntityTableBean> entityTableList = archiveMetadataDAO.getEntityTables(entityId);
		
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory
				.get("jobStepThreadDAO", getHomePlatformId());
		
		List<AMThread> threadList = new ArrayList<AMThread>();

		// A non-empty list of unfinished rows means this job step is being restarted, so existing
		// thread ids are reused instead of inserting new rows.
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO
				.getExistingIncompleteJobStepThreads(jobStepId);

		if (incompleteJobStepThreads != null
				&& incompleteJobStepThreads.size() > 0) {

			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				String threadNameInDatabase = amJobStepThreadBean.getThreadName();

				// Rows with a blank name can never match a table, so they are skipped and not
				// requeued.
				if (threadNameInDatabase != null
						&& !"".equals(threadNameInDatabase.trim())) {
					for (EntityTableBean entityTableBean : entityTableList) {

						// The expected name is the staging-schema table name made specific to the
						// source repository. It must be built exactly as in the fresh-start branch
						// below, or restarted rows will not find their table.
						String threadName = getRepSpecificThreadName(archiveMetadataDAO
								.getEntityTableNameForStagingSchema(
										entityTableBean.getId(), jobId, processName),
								definitionBean.getSourceRepositoryId());

						if (threadNameInDatabase.equals(threadName)) {

							BuildStagingThread buildStagingThread = (BuildStagingThread) AMBeanFactory
									.get("buildStagingThread");
							int jobStepThreadId = amJobStepThreadBean
									.getJobStepThreadId();

							buildStagingThread.setId(jobStepThreadId);
							buildStagingThread.setDefinitionBean(definitionBean);
							buildStagingThread.setEntityTableBean(entityTableBean);
							buildStagingThread.setName(threadName);
							buildStagingThread.setJobId(jobId);
							buildStagingThread.setJobStepId(jobStepId);

							threadList.add(buildStagingThread);

							// The reused row is set back to status "N" before it is queued again.
							// The break stops at the first matching table, so each row yields at
							// most one thread.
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

			// When there are no unfinished rows but some have completed, the step has already
			// finished, and nothing is queued.
			if (hasThreadsCompleted) {
				// do nothing
			} else {
				for (EntityTableBean entityTableBean : entityTableList) {
					BuildStagingThread buildStagingThread  = (BuildStagingThread) AMBeanFactory
							.get("buildStagingThread");
					
					buildStagingThread.setDefinitionBean(definitionBean);
					buildStagingThread.setEntityTableBean(entityTableBean);

					String threadName = getRepSpecificThreadName(
							archiveMetadataDAO.getEntityTableNameForStagingSchema(
									entityTableBean.getId(), jobId, processName),
									definitionBean.getSourceRepositoryId());

					buildStagingThread.setName(threadName);

					// A new thread record is inserted with no parent ids, so the table threads are
					// not ordered against each other. The returned id becomes the thread's id.
					int newJobStepThreadId = amJobStepThreadDAO
							.insertNewJobStepThreadDetails(jobStepId,
									threadName, null);

					buildStagingThread.setId(newJobStepThreadId);
					buildStagingThread.setJobId(jobId);
					buildStagingThread.setJobStepId(jobStepId);
					buildStagingThread.setPriority(Thread.MIN_PRIORITY);

					threadList.add(buildStagingThread);
				}
			}
		}

		// Queueing is skipped for an empty list, for example an entity with no tables or a step
		// that already completed.
		if (threadList.size() > 0) {
			AMThreadQueueManager.queueThreadList(threadList);
		}

		// Cached JDBC templates for the job are released before completion is checked, so they are
		// dropped on both success and failure.
		AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);
		
		// A single thread that is not complete is enough to hand over to throwErrorForThread.
		for (AMThread amThread : threadList) {
			BuildStagingThread buildStagingThread = (BuildStagingThread) amThread;

			if (!buildStagingThread.isComplete()) {
				throwErrorForThread();
			}
		}
	}

	public static void main(String[] args) {
	}
}
