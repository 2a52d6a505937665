/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): the driver
 * and its connections. Not the real product, and no workflow server is rebuilt: workflows come from the stand-in
 * repository (JLMRepository, filled by the MappingGenerator stand-in); starting one runs it at once in-process, and
 * the run reports, per session, the rows found in the session's target file (no data is moved). A session whose
 * target folder is missing fails, and then the workflow fails; otherwise the workflow ends SUCCEEDED.
 */
package com.informatica.powercenter.sdk.lm;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JLMDriver10 implements IJLMDriver {

	private static final Log log = LogFactory.getLog(JLMDriver10.class);

	/** The driver is set up once per process, as a native client library would be. */
	private static volatile String serverBinPath;

	private static final ThreadLocal<Boolean> threadLocale = new ThreadLocal<Boolean>();

	public void initialize(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Server bin path is required to initialize the driver");
		}
		serverBinPath = path;
		log.info("JLM driver stand-in initialized with " + path);
	}

	public void deinitialize() {
		serverBinPath = null;
	}

	public void createThreadLocale() {
		threadLocale.set(Boolean.TRUE);
	}

	public IJLMConnection getConnectionEx(String domainName, String integrationServiceName, int timeoutSeconds,
			Object options) {
		if (serverBinPath == null) {
			throw new IllegalStateException("Driver is not initialized");
		}
		if (integrationServiceName == null || integrationServiceName.trim().length() == 0) {
			throw new IllegalArgumentException("Integration service name is required");
		}
		return new Connection(domainName, integrationServiceName);
	}

	static class Connection implements IJLMConnection, IJLMServerDetails {

		final String domainName;
		final String integrationServiceName;
		String userName;

		Connection(String domainName, String integrationServiceName) {
			this.domainName = domainName;
			this.integrationServiceName = integrationServiceName;
		}

		public void login(String domain, String repositoryService, String user, String password, Object options) {
			if (repositoryService == null || repositoryService.trim().length() == 0) {
				throw new IllegalArgumentException("Login failed: repository service name is required");
			}
			if (user == null || user.trim().length() == 0) {
				throw new IllegalArgumentException("Login failed: user name is required");
			}
			userName = user;
		}

		public IJLMServerDetails getServerDetails(EJLMMonitorServerMode mode, Object options) {
			return this;
		}

		public IJLMWorkflow getWorkflow(String folderName, String workflowName, Object options) {
			if (userName == null) {
				throw new IllegalStateException("Not logged in to a repository service");
			}
			Properties definition = JLMRepository.loadWorkflow(folderName, workflowName);
			if (definition == null) {
				throw new IllegalArgumentException("Workflow " + workflowName + " not found in folder " + folderName);
			}
			return new Workflow(folderName, workflowName, definition);
		}

		@Override
		public String toString() {
			return "Integration service " + integrationServiceName + " of domain " + domainName;
		}
	}

	static class Workflow implements IJLMWorkflow {

		final String folderName;
		final String workflowName;
		final Properties definition;
		String reason;
		Integer runId;

		Workflow(String folderName, String workflowName, Properties definition) {
			this.folderName = folderName;
			this.workflowName = workflowName;
			this.definition = definition;
		}

		public void setWorkflowReason(String reason) {
			this.reason = reason;
		}

		public IJLMStartWorkflowReplyDetail startEx(EJLMRequestMode mode, Object options) {
			JLMRun run = JLMRepository.startRun(folderName, workflowName, definition);
			log.info("Workflow " + workflowName + " (" + reason + ") run " + run.getRunId() + ": "
					+ run.getWorkflowRunStatus());
			return run;
		}

		public void setRunId(Integer runId) {
			this.runId = runId;
		}

		JLMRun run() {
			JLMRun run = JLMRepository.getRun(folderName, workflowName, runId);
			if (run == null) {
				throw new IllegalStateException("Workflow " + workflowName + " in folder " + folderName
						+ " has no run" + (runId == null ? "" : " with id " + runId));
			}
			return run;
		}

		public IJLMWorkflowDetails getWorkflowDetails(Object options) {
			return run();
		}

		public IJLMWorkflowTasks getWorkflowTasksByStatus(EJLMTaskStatus status, Object options) {
			return run().tasksWithStatus(status);
		}

		public IJLMTask getTask(Object options, String taskInstanceName) {
			return run().getTask(taskInstanceName);
		}
	}
}
