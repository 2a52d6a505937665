/*
 * Runs the generate-candidates step of an archive or restore job for one entity. It works out the
 * entity from the definition's process type and checks the definition's steps for the archive,
 * purge and restore processes. When a reference-data repository is set, it opens a database link
 * before the work and drops it in the finally block. It builds one GenerateCandidateThread per
 * qualifying entity step, either by resuming recorded incomplete threads or by inserting new
 * thread records chained parent to child. It then queues the threads and fails if any is
 * incomplete, optionally analyzes the interim tables, and writes the candidate report.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.services.thread.GenerateCandidateThread;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class GenerateCandidateServiceImpl extends ArchiveServiceImpl {

	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		// DEFINITION_ID must be present and numeric: a missing key fails on toString and a
		// non-numeric value throws NumberFormatException.
		int definitionId = Integer.valueOf(args.get("DEFINITION_ID").toString());
		int entityId = -1;
		String processName = archiveDefnDAO.getProcessName(definitionId);
		// Restore processes look up the entity from the definition, FULL_RESTORE is rejected, and
		// every other process name, null included, reads ENTITY_ID from args; for example
		// ARCHIVE_ONLY with ENTITY_ID 10726 gives entityId 10726.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
		} else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		} else if ("FULL_RESTORE".equals(processName)) {
			throw new Exception("The Generate Candidates step is not required or supported for full restore.");
		} else {
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString());
		}
		DefinitionBean definitionBean = archiveDefnDAO.getDefinitionDetails(definitionId);
		if("ARCHIVE_PURGE".equals(processName) || "ARCHIVE_ONLY".equals(processName) || "PURGE_ONLY".equals(processName)
				|| "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
			validateDefinitionSteps(jobStepId, definitionBean);
		}
		// The definition is read again through the DAO bound to its source platform, and every
		// later attribute lookup uses this second bean.
		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", definitionBean.getSourcePlatformId());
		definitionBean = archiveDefnDAOForSource.getDefinitionDetails(definitionId);

		boolean archiveFromHistory = false;
		String refDataRepId = null;
		// PURGE_ONLY takes REF_DATA_REP_ID from the source repository and the other processes take
		// it from the destination; any non-blank value turns on history mode.
		if("PURGE_ONLY".equalsIgnoreCase(processName))
			refDataRepId = definitionBean.getSourceRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
		else
			refDataRepId = definitionBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID").getAttributeValue();
			
		if(refDataRepId != null && refDataRepId.trim().length() > 0) {
			archiveFromHistory = true;
		}
		
		// The link is created before the try, so the finally block drops it only after creation
		// succeeded.
		if(archiveFromHistory) {
			AbstractArchiveEngineDAOImpl.createDbLink(definitionBean.getSourceRepositoryId(), Integer.parseInt(refDataRepId), jobId, jobStepId);
		}		
		
		try {
		EntityBean entityBean = archiveDefnDAO.getEntityDetails(entityId, definitionId, jobId); 		
		String isSapOnWindows = System.getProperty("informia.isSapOnWindows"); 
		// This check applies only when the system property informia.isSapOnWindows is Y, in any
		// case.
		if(isSapOnWindows != null && "Y".equalsIgnoreCase(isSapOnWindows) && archiveDefnDAO.isEntityHasSplNRegTabs(entityId)) {
			throw new Exception("The entity has both special and regular tables.");
		}
		String parallelEntityRun = null;
		if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null) {
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
		}
		
		// Only the exact value N blocks a second run of the same entity; Y or an absent attribute
		// skips this check.
		if("N".equals(parallelEntityRun) && archiveDefnDAO.isEntityRunningOrPausedOrError(jobId, jobStepId, entityId))
			throw new Exception("A job in with the same entity " + entityBean.getEntityName() + " is already either running, paused, or unable to complete.");
		
		List<EntityStepBean> entitySteps = entityBean.getEntitySteps();
		List<EntityParamBean> entityParams = entityBean.getEntityParams();
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get("jobStepThreadDAO", getHomePlatformId());
		int[] parentThreadIds = null;
		List<AMThread> threadList = new ArrayList<AMThread>();
		// If incomplete thread records exist, they are resumed; if none exist and no thread has
		// completed yet, fresh threads are created; if only completed records remain, threadList
		// stays empty and nothing is queued.
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO.getExistingIncompleteJobStepThreads(jobStepId);
		List<EntityStepBean> entityStepsForCalculation = new ArrayList<EntityStepBean>();
		entityStepsForCalculation.addAll(entitySteps);
		if(incompleteJobStepThreads != null && incompleteJobStepThreads.size() > 0) {
			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				String threadNameInDatabase = amJobStepThreadBean.getThreadName();
				if(threadNameInDatabase != null && !"".equals(threadNameInDatabase.trim())) {
					for (EntityStepBean entityStepBean : entityStepsForCalculation) {
						// In restore or history mode, a step that neither creates nor inserts into
						// an interim table is skipped, except that restore processes keep
						// run-procedure steps.
						if(("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || archiveFromHistory) 
								&& !archiveMetadataDAO.isStepCreateInterimTable(entityStepBean) && !archiveMetadataDAO.isStepInsertInterimTable(entityStepBean)
								&& ((!"TXN_RESTORE".equals(processName) && !"JOB_RESTORE".equals(processName)) 
										|| !archiveMetadataDAO.isStepRunProcedure(entityStepBean)))
							continue;
						String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
						String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
						// The stored name joins the step id and the interim table name with $, so
						// two steps sharing one interim table get distinct records; for example
						// step 12 on table X gives 12$X, while the worker itself is named after X
						// alone.
						String threadNameInDB = getRepSpecificThreadName(entityStepBean.getId() + "$" + interimTableName, 
								definitionBean.getSourceRepositoryId());
						// A resumed worker keeps its recorded thread id and parent ids, and its
						// status is set back to N before it is queued.
						if(threadNameInDatabase.equals(threadNameInDB)) {
							GenerateCandidateThread gcThread = (GenerateCandidateThread) AMBeanFactory.get("generateCandidateThread");
							gcThread.setDefinitionBean(definitionBean);
							gcThread.setEntityParams(entityParams);
							gcThread.setEntityStepBean(entityStepBean);
							gcThread.setName(threadName);
							int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
							gcThread.setId(jobStepThreadId);
							gcThread.setJobId(jobId);
							gcThread.setJobStepId(jobStepId);
							gcThread.setParentIds(amJobStepThreadBean.getParentThreadIds());
							threadList.add(gcThread);
							amJobStepThreadDAO.updateJobStepThreadStatus(jobStepThreadId, "N");
						}
					}
				}
			}
		} else if (!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {
			for (EntityStepBean entityStepBean : entitySteps) {
				if(entityStepBean.isPartOfGenerateCandidatesStep()) { //NOPMD
					// Uses the same filter as the resume loop, written as the condition for
					// keeping a step.
					if(!("TXN_RESTORE".equals(processName)  || "JOB_RESTORE".equals(processName) || archiveFromHistory) 
							|| archiveMetadataDAO.isStepCreateInterimTable(entityStepBean) || archiveMetadataDAO.isStepInsertInterimTable(entityStepBean)
							|| (("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) && archiveMetadataDAO.isStepRunProcedure(entityStepBean))) {
						String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
						String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
						String threadNameInDB = getRepSpecificThreadName(entityStepBean.getId() + "$" + interimTableName, 
								definitionBean.getSourceRepositoryId());
						GenerateCandidateThread gcThread = (GenerateCandidateThread) AMBeanFactory.get("generateCandidateThread");
						gcThread.setDefinitionBean(definitionBean);
						gcThread.setEntityParams(entityParams);
						gcThread.setEntityStepBean(entityStepBean);
						gcThread.setName(threadName);
						gcThread.setParentIds(parentThreadIds);
						// parentThreadIds starts null, so the first new thread has no parent, and
						// each insert then makes the new id the parent of the next; for ids 501,
						// 502 and 503, 502 points to 501 and 503 points to 502.
						int newThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, parentThreadIds);
						gcThread.setId(newThreadId);
						gcThread.setJobId(jobId);
						gcThread.setJobStepId(jobStepId);
						threadList.add(gcThread);
						parentThreadIds = new int[1];
						parentThreadIds[0] = newThreadId;
					}
				}
			}
		}
		if (threadList.size() > 0) {
			AMThreadQueueManager.queueThreadList(threadList);
		}
		// After queueing, any worker that does not report complete makes the step fail through
		// throwErrorForThread.
		for (AMThread amThread : threadList) {
			GenerateCandidateThread gcThread = (GenerateCandidateThread) amThread;
			if (!gcThread.isComplete()) {
				throwErrorForThread();
			}
		}

		String analyzeInterim = definitionBean.getSourceRepositoryAttribute("ANALYZE_INTERIM").getAttributeValue();
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());

		// Interim statistics are gathered only when ANALYZE_INTERIM is AFTER_UPDATE or BOTH.
		if ("AFTER_UPDATE".equals(analyzeInterim) || "BOTH".equals(analyzeInterim)) {
			String estimatePercent = definitionBean.getSourceRepositoryAttribute("ANALYZE_ESTIMATE_PERCENT").getAttributeValue();
			String dop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
			String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			Map<Integer, String> allInterims = archiveMetadataDAO.getAllInterims(entityId);

			JdbcTemplate sourceJdbcTemplate = AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
			for (Integer interimId : allInterims.keySet()) {
				String interimTableName = allInterims.get(interimId);
				// When parallel entity runs are Y or unset, the interim tables are per job, so the
				// job id is appended to the name before analysis; N keeps the shared name.
				if ("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null) {
					interimTableName = archiveMetadataDAO.appendJobIdtoInterim(jobId.intValue(), interimTableName.trim(), null);
				}
				boolean isInterimAvailable = false;
				// Only an interim that a generate-candidates step creates or fills is analyzed;
				// other interims of the entity are passed over.
				for (EntityStepBean entityStepBean : entitySteps) {
					if (entityStepBean.isPartOfGenerateCandidatesStep() && (archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)
							|| archiveMetadataDAO.isStepInsertInterimTable(entityStepBean))
							&& (entityStepBean.getInterimId() == interimId.intValue())) {
						isInterimAvailable = true;
					}
				}
				if (isInterimAvailable) {
					dbUtilsDAO.analyzeTable(sourceJdbcTemplate, stagingSchemaName, interimTableName, estimatePercent, null, dop);
				}
			}
			AbstractArchiveEngineDAOImpl.closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(),jobId.intValue());
		}
		
		ArchiveReportsDAO archiveReportsDAO = (ArchiveReportsDAO) AMBeanFactory.get("archiveReportsDAO", definitionBean.getSourcePlatformId());
		archiveReportsDAO.generateGCReport(jobId, jobStepId, definitionBean, entityId);

		// Cached JDBC templates for this job are cleared only on the success path; the finally
		// block handles the database link alone.
		AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);
		
		} finally {
		if (archiveFromHistory) {
			AbstractArchiveEngineDAOImpl.dropDbLink(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
		}
		}
		
	}

	/**
	 * Builds sample arguments with definition 1 and entity 10726, sets home platform 1, runs
	 * execute for job 1 and step 1, and prints the stack trace of any exception.
	 */
	public static void main(String[] args) {
		Map<String,String> test = new HashMap<String,String>();
		test.put("One","1");
		int t = Integer.valueOf(test.get("One"));
		System.out.println(t);
		GenerateCandidateServiceImpl service = new GenerateCandidateServiceImpl();

		Map argss = new HashMap();
		argss.put("DEFINITION_ID", new Integer(1));
		argss.put("ENTITY_ID", new Integer(10726));
		DbDataRepositoryBean bean = new DbDataRepositoryBean();
		bean.setPlatformId(1);

		service.setHomePlatformId(1);
		try {
			service.execute(1, 1, (HashMap)argss);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
