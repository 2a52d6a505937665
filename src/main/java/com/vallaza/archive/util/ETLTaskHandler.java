package com.vallaza.archive.util;

import com.informatica.powercenter.sdk.lm.IJLMConnection;
import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.JobStepThreadBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drives the workflow server for a job step: connects and logs in (connectToPC), starts the
 * workflows (executeWorkflows), waits for them in one PCWorkFlowStatus thread each and gathers
 * their target row counts (CheckWorkflowStatusAndGetStat), and closes (closeConnection).
 * Every workflow has a job step thread row named after it, so a resumed step runs only the
 * workflows that did not complete.
 */
public class ETLTaskHandler {

	private static final Log log = LogFactory.getLog(ETLTaskHandler.class);

	private JobStepThreadDAO amJobStepThreadDAO;

	private final ETLTaskUtil etlTaskUtil = new ETLTaskUtil();

	/** workflow name -> job step thread id */
	private final Map<String, Integer> threadIds = new HashMap<String, Integer>();

	public void setAmJobStepThreadDAO(JobStepThreadDAO amJobStepThreadDAO) {
		this.amJobStepThreadDAO = amJobStepThreadDAO;
	}

	/**
	 * Opens a connection to the integration service and logs into the repository service.
	 */
	public IJLMConnection connectToPC(HashMap<String, Object> paramMap) throws Exception {
		IJLMConnection connection = etlTaskUtil.openETLServerConn(paramMap);
		etlTaskUtil.loginToRepoService(connection, paramMap);
		etlTaskUtil.getIntegServiceDetails(connection, paramMap);
		return connection;
	}

	/**
	 * Records a thread row per workflow (reusing the incomplete rows of an earlier run) and
	 * starts the workflows. On a resumed step a workflow without an incomplete row completed
	 * earlier and is not started again.
	 */
	public void executeWorkflows(int jobStepId, IJLMConnection connection, Set<String> workflowNames,
			HashMap<String, Object> paramMap) throws Exception {
		Map<String, Integer> existing = new HashMap<String, Integer>();
		List<JobStepThreadBean> incomplete = amJobStepThreadDAO.getExistingIncompleteJobStepThreads(jobStepId);
		if (incomplete != null) {
			for (JobStepThreadBean bean : incomplete) {
				existing.put(bean.getThreadName(), bean.getJobStepThreadId());
			}
		}
		boolean resumed = !existing.isEmpty() || amJobStepThreadDAO.hasAnyCompletedThreads(jobStepId);
		for (String workflowName : workflowNames) {
			Integer threadId = existing.get(workflowName);
			if (threadId == null && resumed) {
				continue;
			} else if (threadId == null) {
				threadId = amJobStepThreadDAO.insertNewJobStepThreadDetails(jobStepId, workflowName, null);
			} else {
				amJobStepThreadDAO.updateJobStepThreadStatus(threadId, "N");
			}
			threadIds.put(workflowName, threadId);
			getLogAdvice().message(jobStepId, "Starting workflow " + workflowName);
			etlTaskUtil.startWorkflow(connection, workflowName, paramMap);
		}
	}

	/**
	 * Waits for every workflow started by executeWorkflows and returns the row counts of their
	 * target tables (by target name). Throws when a workflow did not succeed.
	 */
	public Map<String, Integer> CheckWorkflowStatusAndGetStat(int jobStepId, IJLMConnection connection,
			Set<String> workflowNames, HashMap<String, Object> paramMap) throws Exception {
		List<AMThread> threads = new ArrayList<AMThread>();
		int threadNo = 1;
		for (String workflowName : workflowNames) {
			Integer threadId = threadIds.get(workflowName);
			if (threadId == null) {
				continue;
			}
			PCWorkFlowStatus thread = new PCWorkFlowStatus(threadNo++, workflowName, jobStepId, connection, paramMap);
			thread.setId(threadId);
			thread.setName(workflowName);
			threads.add(thread);
		}
		AMThreadQueueManager.queueThreadList(threads);

		Map<String, Integer> rowCounts = new HashMap<String, Integer>();
		StringBuilder failed = new StringBuilder();
		for (AMThread amThread : threads) {
			PCWorkFlowStatus thread = (PCWorkFlowStatus) amThread;
			if (thread.isComplete()) {
				rowCounts.putAll(thread.getRowCountMap());
			} else {
				failed.append(failed.length() > 0 ? "; " : "").append(thread.getWorkFlowName());
				if (thread.getWorkFlowStatus() != null) {
					failed.append(" (").append(thread.getWorkFlowStatus()).append(")");
				}
				if (thread.getErrorStack() != null && thread.getErrorStack().getMessage() != null) {
					failed.append(": ").append(thread.getErrorStack().getMessage());
				}
			}
		}
		if (failed.length() > 0) {
			throw new Exception("Workflow(s) did not succeed: " + failed);
		}
		return rowCounts;
	}

	/**
	 * Releases the driver of the connection.
	 */
	public void closeConnection(IJLMConnection connection) {
		try {
			etlTaskUtil.deInitializeJLMDriver();
		} catch (Exception e) {
			log.warn("Closing the workflow server connection failed: " + e.getMessage());
		}
	}

	private AMEngineLogAdvice getLogAdvice() {
		return (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
	}
}
