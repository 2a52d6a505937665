/*
 * Runs the delete-from-source job step for one archive definition: it resolves the entity and
 * process type, opens a database link in history or restore mode, turns the entity's
 * delete-from-source steps into DeleteFromSourceThread workers, queues them and then records each
 * worker's outcome. On a fresh step it inserts job-step-thread rows and chains them through parent
 * ids. On a rerun it rebuilds only the workers whose stored rows are still incomplete, matching
 * them to steps by thread name. For a transaction restore with single commit, all work is
 * committed or rolled back together on one connection after the workers finish.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.DeleteFromAppsDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.DeleteFromSourceThread;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteFromSourceServiceImpl extends ArchiveServiceImpl {
	/**
	 * Executable names allowed to run as procedures in archive-from-history mode. Matching uses
	 * String.contains, and the system property value is appended directly with no separator, so
	 * any executable name that occurs anywhere in the combined text passes.
	 */
	private static String ProceduresToExecute = "java://com.vallaza.archive.dao.impl.MoveFileDAOImpl";
	static {
		String paramVal = System
				.getProperty("informia.proceduresToExecute.inArchiveFromHistory");
		// When the property is unset, the list keeps only its built-in entry.
		if (paramVal != null) {
			ProceduresToExecute += paramVal;
		}
	}

	/**
	 * DEFINITION_ID, and ENTITY_ID outside restores, are read from args via toString and parsed,
	 * so a missing key fails with a NullPointerException before any work starts.
	 */
	@Override
	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {
		int definitionId = Integer.valueOf(args.get("DEFINITION_ID").toString());
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());
		int entityId = -1;
		String processName = archiveDefnDAO.getProcessName(definitionId);
		// Restores take the entity id from the definition itself; any other process except
		// FULL_RESTORE needs ENTITY_ID in args.
		if ("TXN_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
			log.debug("Delete Service for Transaction restore");
		} else if ("JOB_RESTORE".equals(processName)) {
			entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
		} else if ("FULL_RESTORE".equals(processName)) {
			throw new Exception(
					"The Copy to Staging step is not required or supported for a full restore.");
		} else {
			entityId = Integer.valueOf(args.get("ENTITY_ID").toString());
		}

		DefinitionBean definitionBean = archiveDefnDAO
				.getDefinitionDetails(definitionId);
		// Step validation runs only for these five process types, and it runs against the
		// home-platform definition, before that definition is replaced by the source-platform
		// copy.
		if ("ARCHIVE_PURGE".equals(processName)
				|| "ARCHIVE_ONLY".equals(processName)
				|| "PURGE_ONLY".equals(processName)
				|| "TXN_RESTORE".equals(processName)
				|| "JOB_RESTORE".equals(processName)) {
			validateDefinitionSteps(jobStepId, definitionBean);
		}

		// From here on, definitionBean is the copy read through the source platform's DAO, while
		// archiveDefnDAO still points at the home platform.
		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO", definitionBean
						.getSourcePlatformId());
		definitionBean = archiveDefnDAOForSource
				.getDefinitionDetails(definitionId);

		boolean archiveFromHistory = false;
		String refDataRepId = null;
		// PURGE_ONLY keeps its reference-data repository on the source side; other processes read
		// it from the destination. A non-blank id switches the whole step into
		// archive-from-history mode.
		if ("PURGE_ONLY".equalsIgnoreCase(archiveDefnDAO
				.getProcessName(definitionBean.getId()))) {
			refDataRepId = definitionBean.getSourceRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		} else {
			refDataRepId = definitionBean.getDestinationRepositoryAttribute(
					"REF_DATA_REP_ID").getAttributeValue();
		}
		if (refDataRepId != null && refDataRepId.trim().length() > 0) {
			archiveFromHistory = true;
		}
		// History mode links the source repository to the reference-data repository. A transaction
		// restore without history links source to destination instead. Only the history link is
		// dropped in the outer finally.
		if (archiveFromHistory) {
			AbstractArchiveEngineDAOImpl.createDbLink(definitionBean
					.getSourceRepositoryId(), Integer.parseInt(refDataRepId),
					jobId, jobStepId);
		} else if ("TXN_RESTORE".equals(processName)) {
			AbstractArchiveEngineDAOImpl.createDbLink(definitionBean
					.getSourceRepositoryId(), definitionBean
					.getDestinationRepositoryId(), jobId, jobStepId);
		}

		// Everything after link creation sits in this try, so the finally below drops the history
		// link on every exit, including a pause or an exception.
		try {
		EntityBean entityBean = archiveDefnDAO.getEntityDetails(entityId,
				definitionId, jobId);
		List<EntityStepBean> entitySteps = entityBean.getEntitySteps();
		List<EntityParamBean> entityParams = entityBean.getEntityParams();
		List<EntityTableBean> entityTables = archiveMetadataDAO
				.getEntityTables(entityId);

		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory
				.get("jobStepThreadDAO", getHomePlatformId());
		int[] parentThreadIds = null;
		List<AMThread> threadList = new ArrayList<AMThread>();
		// A non-empty list means this step ran before and stopped; only those rows are turned back
		// into workers below.
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO
				.getExistingIncompleteJobStepThreads(jobStepId);
		List<EntityStepBean> entityStepsForCalculation = new ArrayList<EntityStepBean>();
		entityStepsForCalculation.addAll(entitySteps);
		// Starts true and is cleared on a kept step when the entity has non-default steps; it
		// selects how the fresh-run branch chains parent ids.
		boolean containsDefaultSteps = true;

		ArchiveReportsDAO archiveReportsDAO = (ArchiveReportsDAO) AMBeanFactory
				.get("archiveReportsDAO", definitionBean
						.getSourcePlatformId());

		DeleteFromAppsDAO deleteFromAppsDaoImpl = (DeleteFromAppsDAO) AMBeanFactory
				.get("deleteFromAppsDAO", definitionBean
						.getSourcePlatformId());

		// Y here, together with TXN_RESTORE, means the workers' deletes and the interim cleanup
		// are committed or rolled back as one unit at the end.
		String commitTransaction = definitionBean
				.getSourceRepositoryAttribute(
						"COMMIT_TRANSACTION").getAttributeValue();

		// A transaction restore with single commit shares one connection across all threads
		JdbcTemplate jdbcTemplate = null;
		Connection conn = null;
		// The persisted template is keyed by job and source repository. USE_STAGING_USER_TO_DELETE
		// chooses staging or apps credentials, and conn is the connection later committed or
		// rolled back. Outside this mode, conn and jdbcTemplate stay null.
		if ("TXN_RESTORE".equals(processName)
				&& "Y".equals(commitTransaction)) {
			log.debug("Setting up one time connection for single commit");
			String useStagingUserToDelete = definitionBean
					.getSourceRepositoryAttribute(
							"USE_STAGING_USER_TO_DELETE")
					.getAttributeValue();
			if ("Y".equals(useStagingUserToDelete)) {
				jdbcTemplate = AbstractArchiveEngineDAOImpl
						.getPersistedJdbcTemplateForStaging(jobId, definitionBean
								.getSourceRepositoryId());
			} else {
				jdbcTemplate = AbstractArchiveEngineDAOImpl
						.getPersistedJdbcTemplateForApps(jobId, definitionBean
								.getSourceRepositoryId());
			}
			conn = jdbcTemplate.getDataSource().getConnection();
		}

		if (incompleteJobStepThreads != null
				&& incompleteJobStepThreads.size() > 0) {
			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				String threadNameInDatabase = amJobStepThreadBean
						.getThreadName();
				log.debug("Incomplete thread name "
						+ threadNameInDatabase);

				// Rows without a thread name cannot be matched to any step and are left as they
				// are.
				if (threadNameInDatabase == null
						|| "".equals(threadNameInDatabase.trim())) {
					continue;
				}

				for (EntityStepBean entityStepBean : entityStepsForCalculation) {

					// The same step filter as the fresh-run branch is applied so stored names are
					// only compared with steps that could have produced a row.
					// Non-delete-from-source steps are skipped, as are update-apps-table steps in
					// archive-only or restore runs.
					if (entityStepBean.isPartOfDeleteFromSourceStep()) {
						if (archiveMetadataDAO
								.isStepUpdateAppsTable(entityStepBean)
								&& ("ARCHIVE_ONLY"
										.equalsIgnoreCase(processName)
										|| "TXN_RESTORE"
												.equalsIgnoreCase(processName)
										|| "JOB_RESTORE"
												.equalsIgnoreCase(processName) || "FULL_RESTORE"
										.equalsIgnoreCase(processName))) {
							continue;
						}

					} else {
						continue;
					}

					// In restore or history mode a step is kept only if it deletes from apps, if
					// it is a procedure in a restore, or if it is a procedure in history mode
					// whose executable name appears in ProceduresToExecute.
					if ("TXN_RESTORE".equals(processName)
							|| "JOB_RESTORE".equals(processName)
							|| archiveFromHistory) {
						log.debug("DeleteFromSourceDAOImpl threads txn restore ");

						// Only delete steps, restore procedures and the allowed history procedures are resumed
						if (!archiveMetadataDAO
								.isStepDeleteFromApps(entityStepBean)
								&& (!"TXN_RESTORE"
										.equals(processName) && !"JOB_RESTORE"
										.equals(processName)
										|| !archiveMetadataDAO
												.isStepRunProcedure(entityStepBean))
								&& (!archiveFromHistory
										|| !archiveMetadataDAO
												.isStepRunProcedure(entityStepBean)
										|| entityStepBean.getExecutableName() == null
										|| !ProceduresToExecute
												.contains(entityStepBean
														.getExecutableName()))) {
							continue;
						}
					}

					int entityTableId = entityStepBean.getEntityTableId();
					String tableName = "";

					for (EntityTableBean entityTableBean : entityTables) {
						if (entityTableBean.getId() == entityTableId) {
							tableName = entityTableBean.getName();
							break;
						}
					}

					String threadName = "";
					String threadNameInDB = "";

					// Naming must match the fresh-run branch exactly. Non-delete steps use the
					// step id. Delete steps display the table name but store
					// entityTableId$tableName; for example, table 12 named ORDERS is stored as the
					// getRepSpecificThreadName form of 12$ORDERS.
					if (!archiveMetadataDAO
							.isStepDeleteFromApps(entityStepBean)) {
						threadName = getRepSpecificThreadName(""
								+ entityStepBean.getId(), definitionBean
								.getSourceRepositoryId());
						threadNameInDB = getRepSpecificThreadName(""
								+ entityStepBean.getId(), definitionBean
								.getSourceRepositoryId());
					} else {

						threadName = getRepSpecificThreadName(tableName,
								definitionBean.getSourceRepositoryId());
						threadNameInDB = getRepSpecificThreadName(entityTableId
								+ "$" + tableName, definitionBean
								.getSourceRepositoryId());
					}

					// On a match, the worker reuses the stored row's id instead of inserting a new
					// row.
					if (threadNameInDatabase.equals(threadNameInDB)) {
						DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) AMBeanFactory
								.get("deleteFromSourceThread");
						deleteFromSourceThread.setDefinitionBean(definitionBean);
						deleteFromSourceThread.setEntityParams(entityParams);
						deleteFromSourceThread.setEntityStepBean(entityStepBean);
						deleteFromSourceThread.setName(threadName);

						int jobStepThreadId = amJobStepThreadBean
								.getJobStepThreadId();

						deleteFromSourceThread.setId(jobStepThreadId);
						deleteFromSourceThread.setJobId(jobId);
						deleteFromSourceThread.setJobStepId(jobStepId);

						int[] amJobStepParentThreadIds = amJobStepThreadBean
								.getParentThreadIds();
						// Only the first stored parent id is carried over, and only when
						// doesJobStepThreadIdExistInList finds the row among the incomplete ones;
						// otherwise the worker runs without a parent.
						if (amJobStepParentThreadIds != null) {
							if (amJobStepThreadDAO
									.doesJobStepThreadIdExistInList(
											jobStepThreadId,
											incompleteJobStepThreads)) {
								parentThreadIds = new int[1];
								parentThreadIds[0] = amJobStepParentThreadIds[0];

								deleteFromSourceThread
										.setParentIds(parentThreadIds);
							} else {
								deleteFromSourceThread.setParentIds(null);
							}
						} else {
							deleteFromSourceThread.setParentIds(null);
						}

						threadList.add(deleteFromSourceThread);

						// The stored status becomes the worker's run-or-resume mode before the row
						// is reset to N. The break moves on to the next stored row, so one row
						// yields at most one worker.
						deleteFromSourceThread
								.setRunOrResumeMode(amJobStepThreadBean
										.getThreadStatus());

						amJobStepThreadDAO.updateJobStepThreadStatus(
								jobStepThreadId, "N");
						break;
					}

				}
			}
		} else if (!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {

			// Adding the Pre Step Row count report
			archiveReportsDAO
					.generateApplicationTablesPreStepRowCountReport(jobId,
							jobStepId, definitionBean, entityId, true);

			// This branch runs only when the step has no incomplete and no completed rows. If some
			// rows completed and none are incomplete, no worker is built and control goes straight
			// to the outcome checks. The starting value of -100 makes the first kept step count as
			// a change of delete order.
			int previousDeleteOrder = -100;
			for (EntityStepBean entityStepBean : entitySteps) {
				if (!entityStepBean.isPartOfDeleteFromSourceStep()) {
					continue;
				}
				// Outside restore and history mode every delete-from-source step is kept;
				// otherwise the same three cases as in the resume branch apply.
				if ((!"TXN_RESTORE".equals(processName)
						&& !"JOB_RESTORE".equals(processName) && !archiveFromHistory)
						|| archiveMetadataDAO
								.isStepDeleteFromApps(entityStepBean)
						|| (("TXN_RESTORE".equals(processName)
								|| "JOB_RESTORE".equals(processName))
								&& archiveMetadataDAO
										.isStepRunProcedure(entityStepBean))
						|| (archiveFromHistory
								&& archiveMetadataDAO
										.isStepRunProcedure(entityStepBean)
								&& entityStepBean.getExecutableName() != null && ProceduresToExecute
								.contains(entityStepBean
										.getExecutableName()))) {
					if (archiveMetadataDAO
							.isStepUpdateAppsTable(entityStepBean)
							&& ("ARCHIVE_ONLY"
									.equalsIgnoreCase(processName)
									|| "TXN_RESTORE"
											.equalsIgnoreCase(processName)
									|| "JOB_RESTORE"
											.equalsIgnoreCase(processName) || "FULL_RESTORE"
									.equalsIgnoreCase(processName))) {
						continue;
					}
					String tableName = "";
					int entityTableId = entityStepBean.getEntityTableId();
					int deleteOrder = -100;

					// If the step's table is not among entityTables, deleteOrder stays -100 and
					// tableName stays empty.
					for (EntityTableBean entityTableBean : entityTables) {
						if (entityTableBean.getId() == entityTableId) {
							tableName = entityTableBean.getName();
							deleteOrder = entityTableBean.getDeleteOrder();
							break;
						}
					}

					// The check is made on the whole entity, not on the current step.
					if (!archiveMetadataDAO.hasOnlyDefaultSteps(entityBean)) {
						containsDefaultSteps = false;
					}
					String threadName = "";
					String threadNameInDB = "";

					if (!archiveMetadataDAO
							.isStepDeleteFromApps(entityStepBean)) {
						threadName = getRepSpecificThreadName(""
								+ entityStepBean.getId(), definitionBean
								.getSourceRepositoryId());
						threadNameInDB = getRepSpecificThreadName(""
								+ entityStepBean.getId(), definitionBean
								.getSourceRepositoryId());
					} else {
						// A delete step whose table name cannot be resolved has no thread name, so
						// the step fails here. Rows for earlier steps have already been inserted
						// by then.
						if (tableName.trim().length() == 0) {
							throw new Exception(
									"Error retrieving the meta_table_name and meta_schema_name for entity_table_id= "
											+ entityStepBean
													.getEntityTableId());
						}

						threadName = getRepSpecificThreadName(tableName,
								definitionBean.getSourceRepositoryId());
						threadNameInDB = getRepSpecificThreadName(entityTableId
								+ "$" + tableName, definitionBean
								.getSourceRepositoryId());
					}

					DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) AMBeanFactory
							.get("deleteFromSourceThread");
					deleteFromSourceThread.setDefinitionBean(definitionBean);
					deleteFromSourceThread.setEntityParams(entityParams);
					deleteFromSourceThread.setEntityStepBean(entityStepBean);
					deleteFromSourceThread.setName(threadName);
					deleteFromSourceThread.setParentIds(parentThreadIds);

					deleteFromSourceThread.setJobId(jobId);
					deleteFromSourceThread.setJobStepId(jobStepId);
					// The row is stored with the current parentThreadIds, which is null for the
					// first kept step, and its generated id becomes the worker's id.
					int newThreadId = amJobStepThreadDAO
							.insertNewJobStepThreadDetails(jobStepId,
									threadNameInDB, parentThreadIds);
					deleteFromSourceThread.setId(newThreadId);

					// Default steps chain only between different delete orders; otherwise every step chains
					if (containsDefaultSteps == false) {
						parentThreadIds = new int[1];
						parentThreadIds[0] = newThreadId;
					} else {
						if (previousDeleteOrder != deleteOrder) {
							parentThreadIds = new int[1];
							parentThreadIds[0] = newThreadId;
						}
						previousDeleteOrder = deleteOrder;
					}

					threadList.add(deleteFromSourceThread);
				}
			}
		}
		// Workers are queued only when there are any. The checks below read each worker's state
		// once queueThreadList has returned.
		if (threadList.size() > 0) {
			AMThreadQueueManager.queueThreadList(threadList);
		}

		Exception errorStack = null;
		boolean hasIncompleteThreads = false;
		boolean hasPausedThreads = false;
		log.debug("hasIncompleteThreads = " + hasIncompleteThreads);
		// An incomplete worker that is neither aborted nor paused supplies its error stack, and
		// the last such worker wins. Any incomplete worker sets hasIncompleteThreads.
		for (AMThread amThread : threadList) {
			DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) amThread;
			// Status codes written here: A for aborted, P for paused. A paused thread marks the
			// job and step paused after the loop.
			if (!(deleteFromSourceThread.isComplete())) {
				if ((deleteFromSourceThread.isAborted())) {
					amJobStepThreadDAO.updateJobStepThreadStatus(
							deleteFromSourceThread.getId(), "A");
				} else if (deleteFromSourceThread.isPaused() == true) {
					hasPausedThreads = true;
					amJobStepThreadDAO.updateJobStepThreadStatus(
							deleteFromSourceThread.getId(), "P");
				} else {
					errorStack = deleteFromSourceThread.getErrorStack();
				}
				hasIncompleteThreads = true;
			}
		}

		// A pause takes priority over errors. The job and step are marked P, and the method
		// returns without the interim cleanup, commit or post-step report; the outer finally still
		// runs.
		if (hasPausedThreads == true) {
			JobDAO jobDao = (JobDAO) AMBeanFactory.get("jobDao");
			jobDao.updateJobStatus(jobId, "P");
			jobDao.updateJobStepStatus(jobStepId, "P");
			return;
		}
		// In single-commit restore mode, every worker row is marked A, completed ones included.
		// The shared connection is rolled back and the persisted template is closed before
		// throwErrorForThread is called.
		if ((errorStack != null) || hasIncompleteThreads) {
			if ("TXN_RESTORE".equals(processName)
					&& "Y".equals(commitTransaction)) {
				log
						.error("Transaction Restore Error: Incomplete Threads, resetting thread stack");

				for (AMThread amThread : threadList) {
					DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) amThread;
					amJobStepThreadDAO.updateJobStepThreadStatus(
							deleteFromSourceThread.getId(), "A");
				}
				log.error("Transaction Restore Error: ROLLBACK");
				conn.rollback();
				AbstractArchiveEngineDAOImpl.closeJdbcTemplate(
						jdbcTemplate, definitionBean.getSourceRepositoryId(),
						jobId);
			}
			throwErrorForThread();
		}

		// With no incomplete workers, the interim history rows are deleted and conn is committed,
		// so the workers' deletes and this cleanup are finished by one commit.
		if ("TXN_RESTORE".equals(processName)
				&& "Y".equals(commitTransaction)) {
			try {
				if (hasIncompleteThreads == true) {
					log
							.error("Transaction Restore Error: Incomplete Threads, resetting thread stack");

					for (AMThread amThread : threadList) {
						DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) amThread;
						amJobStepThreadDAO.updateJobStepThreadStatus(
								deleteFromSourceThread.getId(), "A");
					}
					log.error("Transaction Restore Error: ROLLBACK");
					conn.rollback();
					throwErrorForThread();
				}

				/* Delete from Interim */
				try {
					deleteFromAppsDaoImpl.deleteFromHistoryInterim(jobId,
							jobStepId, definitionBean, entityId, processName);
					log
							.debug("++++++++++++++++++++++++++++++Committing all tables at once++++++++++++++++++++++++++++++++++++");

					conn.commit();
				} catch (Exception e) {
					log
							.error("Transaction Restore Error: Delete from Interim failed, resetting thread stack");

					// If the interim delete or the commit fails, all rows are marked A, conn is
					// rolled back and the original exception is rethrown.
					for (AMThread amThread : threadList) {
						DeleteFromSourceThread deleteFromSourceThread = (DeleteFromSourceThread) amThread;
						amJobStepThreadDAO.updateJobStepThreadStatus(
								deleteFromSourceThread.getId(), "A");
					}
					log.error("Transaction Restore Error: ROLLBACK");
					conn.rollback();
					throw e;
				}
			} finally {
				// The persisted template is closed whether the commit succeeded or not.
				if (jdbcTemplate != null)
					AbstractArchiveEngineDAOImpl.closeJdbcTemplate(
							jdbcTemplate, definitionBean.getSourceRepositoryId(),
							jobId);
			}
		} else if ("TXN_RESTORE".equals(processName)
				|| "JOB_RESTORE".equals(processName)) {
			// Restores without single commit clear the interim rows with no explicit commit in
			// this method.
			deleteFromAppsDaoImpl.deleteFromHistoryInterim(jobId, jobStepId,
					definitionBean, entityId, processName);
		}

		// The post-step report is also written on a resumed run, where this call produced no
		// pre-step report.
		archiveReportsDAO.generateApplicationTablesPostStepRowCountReport(jobId,
				jobStepId, definitionBean, entityId, true);
		} finally {
		if (archiveFromHistory) {
			// The link is dropped also when the step fails or pauses; a resumed run creates it again.
			AbstractArchiveEngineDAOImpl.dropDbLink(definitionBean
					.getSourceRepositoryId(), jobId, jobStepId);
		}
		}
	}

	/**
	 * Gets a staging template for the repository from JdbcTemplateFactory and turns on database
	 * tracing for it when the repository's attributes ask for it.
	 */
	public static JdbcTemplate getJdbcTemplateForStaging(int repId, int jobId)
			throws Exception {
		JdbcTemplate jdbcTemplate = JdbcTemplateFactory
				.getJdbcTemplateForStaging(repId, 1, false);
		setTrace(repId, jdbcTemplate, jobId);
		return jdbcTemplate;

	}

	/**
	 * Same as the staging variant, but for the apps connection of the repository.
	 */
	public static JdbcTemplate getJdbcTemplateForApps(int repId, int jobId)
			throws Exception {
		JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(
				repId, 1, false);
		setTrace(repId, jdbcTemplate, jobId);
		return jdbcTemplate;
	}

	/**
	 * Tracing is enabled only when ENABLE_DB_TRACE is exactly Y. A blank DB_TRACE_LEVEL falls back
	 * to 4, and the identifier is the job id plus an underscore, so job 57 gives 57_. Any
	 * exception is printed and swallowed, so a tracing failure does not stop the caller from
	 * getting its template.
	 */
	private static void setTrace(int repId, JdbcTemplate jdbcTemplate, int jobId) {
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		try {
			String[] traceAttr = getEnableTraceAttribute(repId, jdbcTemplate);
			String enableTrace = traceAttr[0];
			if ("Y".equals(enableTrace)) {
				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get(
						"dbUtilsDAO", repDAO.getPlatformIdOfRepository(repId));

				String traceLevel = traceAttr[1];
				if (traceLevel == null || traceLevel.trim().length() == 0) {
					traceLevel = "4";
				}
				String identifier = "" + jobId + "_";
				dbUtilsDAO.enableTrace(jdbcTemplate.getDataSource()
						.getConnection(), traceLevel, identifier);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every repository attribute. A missing attribute leaves its slot as an empty string,
	 * and if a name repeats, the last value wins. Index 0 holds the enable flag and index 1 the
	 * level.
	 */
	private static String[] getEnableTraceAttribute(int repId,
			JdbcTemplate jdbcTemplate) throws Exception {
		String enableTrace = "";
		String dbTraceLevel = "";

		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		List<RepositoryAttributeBean> repAttributes = repDAO
				.getRepositoryAttributes(repId);
		for (RepositoryAttributeBean repAttr : repAttributes) {
			if ("ENABLE_DB_TRACE".equals(repAttr.getAttributeName())) {
				enableTrace = repAttr.getAttributeValue();
			} else if ("DB_TRACE_LEVEL".equals(repAttr.getAttributeName())) {
				dbTraceLevel = repAttr.getAttributeValue();
			}
		}
		return new String[] { enableTrace, dbTraceLevel };
	}

}
