package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.FullRestoreDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.FullRestoreThread;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Fills the destination tables of an archive definition from the source, one FullRestoreThread per
 * managed table, with the destination constraints disabled around the run.
 */
public class FullRestoreServiceImpl extends ArchiveServiceImpl {

	@SuppressWarnings("unchecked")
	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {

		int definitionId = Integer.valueOf(args.get("DEFINITION_ID").toString());

		// Fetch the definition details
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", getHomePlatformId());

		DefinitionBean definitionBean = archiveDefnDAO
				.getDefinitionDetails(definitionId);

		// create the required daos
		DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get(
				"dataRepositoryDAO", getHomePlatformId());

		ArchiveMetadataDAO archiveMetaDataDAO = (ArchiveMetadataDAO) AMBeanFactory.get(
				"archiveMetadataDAO", getHomePlatformId());

		// These two DAOs are bound to the destination platform, while the definition and metadata
		// DAOs use the home platform.
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",
				definitionBean.getDestinationPlatformId());

		FullRestoreDAO fullRestoreDAO = (FullRestoreDAO) AMBeanFactory.get(
				"fullRestoreDAO", definitionBean.getDestinationPlatformId());

		ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory.get(
				"archiveDefnDAO", definitionBean.getSourcePlatformId());

		// reload the definition from the source platform and disable all constraints
		definitionBean = archiveDefnDAOForSource
				.getDefinitionDetails(definitionId);
		// Constraints are enabled again in the finally block of the try below, whether the restore
		// succeeds or fails; an exception before that try still leaves them disabled.
		fullRestoreDAO.disableAllConstraints(jobId, jobStepId, definitionBean);

		// check if step is being restarted. Obtain existing jobstepthreads in
		// incomplete state
		JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory
				.get("jobStepThreadDAO", getHomePlatformId());
		// This is read before any new thread rows are inserted, so the retry branch sees only rows
		// left by the earlier run.
		List<JobStepThreadBean> incompleteJobStepThreads = amJobStepThreadDAO
				.getExistingIncompleteJobStepThreads(jobStepId);

		// Retrieve source/target JdbcTemplate
		JdbcTemplate destinationJdbcTemplate = JdbcTemplateFactory
				.getJdbcTemplateForApps(definitionBean
						.getDestinationRepositoryId());
		JdbcTemplate sourceJdbcTemplate = JdbcTemplateFactory
				.getJdbcTemplateForApps(definitionBean.getSourceRepositoryId());
		boolean dbLinkCreated = false;
		try {

		// first obtain the list of all tables in source db

		List<String> allUserTables = dbUtilsDAO
				.getAllUserTables(sourceJdbcTemplate);

		// second obtain list of all managed tables by Archive
		List<AMThread> threadList = new ArrayList<AMThread>();
		int pfvId = dataRepDAO.getProductFamilyVersionId(definitionBean
				.getSourceRepositoryId());

		List<EntityBean> entities = archiveMetaDataDAO.getAllEntities(pfvId);
		List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();

		for (EntityBean entity : entities) {
			entityTables.addAll(archiveMetaDataDAO.getEntityTables(entity
					.getEntityId()));
		}

		List<String> allManagedTables = new ArrayList<String>();

		// A source table counts as managed when its name matches an entity table name, ignoring
		// case. The source's spelling is kept for later checks and thread names.
		for (String userTable : allUserTables) {
			boolean isManagedTable = false;
			for (EntityTableBean entityTableBean : entityTables) {
				if (userTable.equalsIgnoreCase(entityTableBean.getName())) {
					isManagedTable = true;
					break;
				}
			}
			if (isManagedTable)
				allManagedTables.add(userTable);
		}
		// third check if all these tables also exist in target db
		// obtain destination schema name prior to checking this
		String destinationSchemaName = definitionBean
				.getDestinationRepositoryAttribute("APPS_USERNAME")
				.getAttributeValue();

		// fourth obtain the list of all managed tables which dont exist in
		// target db. If the list is not empty throw exception
		StringBuffer buff = new StringBuffer();
		for (String managedTable : allManagedTables) {
			if (!dbUtilsDAO.doesTableExist(managedTable,
					destinationSchemaName, destinationJdbcTemplate)) {
				// The comma goes only between names, e.g. "A,B".
				if (buff.toString().trim().length() > 0)
					buff.append(",");

				buff.append(managedTable);
			}
		}

		// One missing table fails the whole step before the db link is created or any thread
		// starts.
		if (buff.toString().trim().length() > 0) {
			throw new Exception(
					"The following tables do not exist in the target, but are managed tables in the source: "
							+ buff.toString());
		}

		// create the db link
		AbstractArchiveEngineDAOImpl.createDbLink(
				definitionBean.getSourceRepositoryId(),
				definitionBean.getDestinationRepositoryId(), jobId, jobStepId);
		dbLinkCreated = true;

		// On a retry, recreate threads for the previously incomplete ones. On a
		// fresh run, create a thread for each managed table present in the target
		if (incompleteJobStepThreads != null
				&& incompleteJobStepThreads.size() > 0) {
			// On a retry, a previously incomplete row is rebuilt only if its name matches a
			// managed table's repository-specific thread name. Each rebuilt thread gets a new job
			// step thread row.
			for (JobStepThreadBean amJobStepThreadBean : incompleteJobStepThreads) {
				String threadNameInDB = amJobStepThreadBean.getThreadName();

				for (String userTable : allManagedTables) {
					String threadName = getRepSpecificThreadName(userTable,
							definitionBean.getDestinationRepositoryId());

					if (threadNameInDB.equals(threadName)) {
						// check if table exists in target
						if (dbUtilsDAO.doesTableExist(userTable,
								destinationSchemaName, destinationJdbcTemplate)) {
							FullRestoreThread fullRestoreThread = (FullRestoreThread) AMBeanFactory.get("fullRestoreThread");
							fullRestoreThread.setDefinitionBean(definitionBean);
							fullRestoreThread.setTableName(userTable);
							fullRestoreThread.setParentIds(null);
							fullRestoreThread.setName(threadName);
							int newThreadId = amJobStepThreadDAO
									.insertNewJobStepThreadDetails(jobStepId,
											threadName, null);
							fullRestoreThread.setId(newThreadId);
							fullRestoreThread.setJobId(jobId);
							fullRestoreThread.setJobStepId(jobStepId);
							threadList.add(fullRestoreThread);
						}
						break;
					}
				}
			}
		} else if (!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {
			// fresh run to create threads
			for (String userTable : allManagedTables) {
				// check if table exists in target
				if (dbUtilsDAO.doesTableExist(userTable, destinationSchemaName,
						destinationJdbcTemplate)) {
					String threadName = getRepSpecificThreadName(userTable,
							definitionBean.getDestinationRepositoryId());
					FullRestoreThread fullRestoreThread = (FullRestoreThread) AMBeanFactory.get("fullRestoreThread");
					fullRestoreThread.setDefinitionBean(definitionBean);
					fullRestoreThread.setTableName(userTable);
					fullRestoreThread.setParentIds(null);
					fullRestoreThread.setName(threadName);
					int newThreadId = amJobStepThreadDAO
							.insertNewJobStepThreadDetails(jobStepId,
									threadName, null);
					fullRestoreThread.setId(newThreadId);
					fullRestoreThread.setJobId(jobId);
					fullRestoreThread.setJobStepId(jobStepId);
					threadList.add(fullRestoreThread);
				}
			}
		}

		// run the threads and fail if any of them did not complete

		if (threadList.size() > 0) {
			AMThreadQueueManager.queueThreadList(threadList);
		}

		for (AMThread amThread : threadList) {
			FullRestoreThread fullRestoreThread = (FullRestoreThread) amThread;
			// Completion is checked once queueThreadList returns. The first incomplete thread
			// raises the error before constraints are enabled.
			if (!fullRestoreThread.isComplete()) {
				throwErrorForThread();
			}
		}

		} finally {
		// The JDBC templates are closed, the constraints enabled and the db link, if created, dropped
		// on every path.
		JdbcTemplateFactory.closeJdbcTemplate(destinationJdbcTemplate);
		JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
		fullRestoreDAO.enableAllConstraints(jobId, jobStepId, definitionBean);
		if (dbLinkCreated)
		AbstractArchiveEngineDAOImpl.dropDbLink(
				definitionBean.getSourceRepositoryId(), jobId, jobStepId);
		}

	}
}
