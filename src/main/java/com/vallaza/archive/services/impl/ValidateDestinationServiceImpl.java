/*
 * Runs the validate-destination job step for a definition by building ValidateDestinationThread
 * objects, queueing them, and failing the step if any of them is not complete afterwards. One
 * thread is built for each entity table, and for non-restore processes also one for each interim
 * table that a step creates. The entity is taken from the definition for transaction and job
 * restores, and from the ENTITY_ID parameter otherwise; full restores are rejected. Job step
 * thread rows let a rerun resume: incomplete rows are matched back to tables by their stored
 * "id$name" key and reset to N. A step with no rows at all gets new rows inserted.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.thread.ValidateDestinationThread;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class  ValidateDestinationServiceImpl extends ArchiveServiceImpl {

    /**
     * Expects map to hold DEFINITION_ID, and ENTITY_ID for any process other than the two restore
     * types; a missing key makes toString throw a NullPointerException before any thread row is
     * touched.
     */
    public void execute(Integer jobId, Integer jobStepId, Map<String, Object> map ) throws Exception {
        int definitionId = Integer.valueOf(map.get("DEFINITION_ID").toString());
        ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        String processName = archiveDefnDAO.getProcessName(definitionId);
        // -1 never survives, because every branch below either assigns a real id or throws.
        int entityId = -1;
        if ("TXN_RESTORE".equals(processName)) {
            entityId = archiveDefnDAO.getEntityIdForTxnRestore(definitionId);
        } else if ("JOB_RESTORE".equals(processName)) {
            entityId = archiveDefnDAO.getEntityIdForJobRestore(definitionId);
        } else if ("FULL_RESTORE".equals(processName)) {
            throw new Exception("The Validate Destination step is not required or supported for full restore.");
        } else {
            entityId = Integer.valueOf(map.get("ENTITY_ID").toString());
        }
        DefinitionBean definitionBean = archiveDefnDAO.getDefinitionDetails(definitionId);

        // Definition steps are checked only for these five process names; any other name skips the
        // check but still gets threads.
        if ("ARCHIVE_PURGE".equals(processName) || "ARCHIVE_ONLY".equals(processName) || "PURGE_ONLY".equals(processName)
                || "TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName)) {
            validateDefinitionSteps(jobStepId, definitionBean);
        }

        // get the definition bean from the remote source database to which this job is destined.
        ArchiveDefnDAO archiveDefnDAOForSource = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", definitionBean.getSourcePlatformId());
        // Reloaded from the source platform, and this copy supplies the destination platform id
        // and the source repository id used below; the home copy only served to locate that
        // platform.
        definitionBean = archiveDefnDAOForSource.getDefinitionDetails(definitionId);

        PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
        // The destination platform's name decides later whether interim-table threads are built on
        // a fresh run.
        PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
        List<EntityTableBean> entityTableList = archiveMetadataDAO.getEntityTables(entityId);
        List<EntityStepBean> entityStepList = archiveMetadataDAO.getEntitySteps(entityId);

        JobStepThreadDAO amJobStepThreadDAO = (JobStepThreadDAO) AMBeanFactory.get("jobStepThreadDAO", getHomePlatformId());
        List<AMThread> threadList = new ArrayList<AMThread>();

        // Incomplete rows mean a rerun of a step that stopped partway, so only those rows are
        // rebuilt and tables whose rows already completed are not validated again.
        List incompleteJobStepThreads = amJobStepThreadDAO.getExistingIncompleteJobStepThreads(jobStepId);
        if (incompleteJobStepThreads != null && incompleteJobStepThreads.size() > 0) {
            Iterator jobStepThreadsIteraor = incompleteJobStepThreads.iterator();
            while (jobStepThreadsIteraor.hasNext()) {
                JobStepThreadBean amJobStepThreadBean = (JobStepThreadBean) jobStepThreadsIteraor.next();
                String threadNameInDatabase = amJobStepThreadBean.getThreadName();
                // A blank stored name cannot match any table key, so that row is left in its
                // current status and gets no thread.
                if (threadNameInDatabase != null && !"".equals(threadNameInDatabase.trim())) {
                    boolean entityTable = false;
                    for (EntityTableBean entityTableBean : entityTableList) {
                        // threadName is the name given to the thread, while threadNameInDB
                        // prefixes the table id and a $ so that tables sharing a name map to
                        // distinct rows; a table with id 12 named ORDERS is stored as the
                        // repository-specific form of "12$ORDERS".
                        String threadName = getRepSpecificThreadName(entityTableBean.getName(), definitionBean.getSourceRepositoryId());
                        String threadNameInDB = getRepSpecificThreadName(entityTableBean.getId() + "$" + entityTableBean.getName(), definitionBean.getSourceRepositoryId());
                        if (threadNameInDatabase.equals(threadNameInDB)) {
                            ValidateDestinationThread validateDestinationThread = (ValidateDestinationThread) AMBeanFactory.get("validateDestinationThread");
                            int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
                            validateDestinationThread.setId(jobStepThreadId);
                            validateDestinationThread.setDefinitionBean(definitionBean);
                            validateDestinationThread.setEntityTableBean(entityTableBean);
                            validateDestinationThread.setName(threadName);
                            validateDestinationThread.setJobId(jobId);
                            validateDestinationThread.setJobStepId(jobStepId);
                            threadList.add(validateDestinationThread);
                            // The existing row id is reused and its status reset to N, so a rerun
                            // inserts no duplicate row.
                            amJobStepThreadDAO.updateJobStepThreadStatus(jobStepThreadId, "N");
                            entityTable = true;
                            // Stops at the first table whose key matches, so one row yields at
                            // most one thread.
                            break;
                        }
                    }
                    // Only rows that matched no entity table are tried against the interim tables
                    // of the entity's steps.
                    if (!entityTable) {
                        for (EntityStepBean entityStepBean : entityStepList) {
                            String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
                            String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
                            String threadNameInDB = getRepSpecificThreadName(entityStepBean.getInterimId() + "$" + interimTableName, definitionBean.getSourceRepositoryId());
                            // A match also requires that the step creates its interim table, the
                            // same condition the fresh run applies.
                            if (threadNameInDatabase.equals(threadNameInDB) && archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)) {
                                ValidateDestinationThread validateDestinationThread = (ValidateDestinationThread) AMBeanFactory.get("validateDestinationThread");
                                int jobStepThreadId = amJobStepThreadBean.getJobStepThreadId();
                                validateDestinationThread.setId(jobStepThreadId);
                                validateDestinationThread.setDefinitionBean(definitionBean);
                                validateDestinationThread.setEntityStepBean(entityStepBean);
                                validateDestinationThread.setName(threadName);
                                validateDestinationThread.setJobId(jobId);
                                validateDestinationThread.setJobStepId(jobStepId);
                                threadList.add(validateDestinationThread);
                                amJobStepThreadDAO.updateJobStepThreadStatus(jobStepThreadId, "N");
                                break;
                            }
                        }
                    }
                }
            }
        } else if (!amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId)) {
            for (EntityTableBean entityTableBean : entityTableList) {
                ValidateDestinationThread validateDestinationThread = (ValidateDestinationThread) AMBeanFactory.get("validateDestinationThread");
                validateDestinationThread.setDefinitionBean(definitionBean);
                validateDestinationThread.setEntityTableBean(entityTableBean);
                validateDestinationThread.setJobId(jobId);
                validateDestinationThread.setJobStepId(jobStepId);
                String threadName = getRepSpecificThreadName(entityTableBean.getName(), definitionBean.getSourceRepositoryId());
                String threadNameInDB = getRepSpecificThreadName(entityTableBean.getId() + "$" + entityTableBean.getName(), definitionBean.getSourceRepositoryId());
                validateDestinationThread.setName(threadName);
                // The new row's id becomes the thread's id, linking the thread to the row stored
                // under threadNameInDB.
                int newJobStepThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, null);
                validateDestinationThread.setId(newJobStepThreadId);
                threadList.add(validateDestinationThread);
            }
            // Interim tables get threads only for non-restore processes; transaction and job
            // restores validate entity tables alone.
            if (!"TXN_RESTORE".equals(processName) && !"JOB_RESTORE".equals(processName)) {
                for (EntityStepBean entityStepBean : entityStepList) {
                    if (archiveMetadataDAO.isStepCreateInterimTable(entityStepBean)) {
                        // Interim-table threads are skipped when the destination platform name is
                        // LEGACY_FAS, FAS or EXTERNAL_STORAGE, compared case-insensitively.
                        if (!"LEGACY_FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
                                 !"FAS".equalsIgnoreCase(platformBean.getPlatformName()) &&
                                 !"EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) {
                            ValidateDestinationThread validateDestinationThread = (ValidateDestinationThread) AMBeanFactory.get("validateDestinationThread");
                            validateDestinationThread.setDefinitionBean(definitionBean);
                            validateDestinationThread.setEntityStepBean(entityStepBean);
                            validateDestinationThread.setJobId(jobId);
                            validateDestinationThread.setJobStepId(jobStepId);
                            String interimTableName = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
                            String threadName = getRepSpecificThreadName(interimTableName, definitionBean.getSourceRepositoryId());
                            String threadNameInDB = getRepSpecificThreadName(entityStepBean.getInterimId() + "$" + interimTableName, definitionBean.getSourceRepositoryId());
                            validateDestinationThread.setName(threadName);
                            int newJobStepThreadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, threadNameInDB, null);
                            validateDestinationThread.setId(newJobStepThreadId);
                            threadList.add(validateDestinationThread);
                        }
                    }
                }
            }
        }

        // Nothing is handed to the queue manager when no thread was built, for example when all
        // rows had completed or no incomplete row matched.
        if (threadList.size() > 0) {
            AMThreadQueueManager.queueThreadList(threadList);
        }

        // Clear the JdbcTemplates from the cache which were used by the threads just finished.
        AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);

        // Completion is read after queueing and clearing the templates; the first thread found
        // incomplete fails the step through throwErrorForThread, and an empty list passes.
        for (AMThread amThread : threadList) {
            ValidateDestinationThread validateDestinationThread = (ValidateDestinationThread) amThread;
            if (!validateDestinationThread.isComplete()) {
                throwErrorForThread();
            }
        }
    }

    /**
     * Ad hoc entry point that runs a service with definition 1 and entity 10726 on home platform
     * 1, printing any exception instead of rethrowing it.
     */
    public static void main(String[] args) {
        BuildStagingServiceImpl service = new BuildStagingServiceImpl();
        Map argss = new HashMap();
        argss.put("DEFINITION_ID",new Integer(1));
        argss.put("ENTITY_ID", new Integer(10726));
        DbDataRepositoryBean bean = new DbDataRepositoryBean();
        bean.setPlatformId(1);

        service.setHomePlatformId(1);
        try {
            service.execute(1,1,(HashMap)argss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
