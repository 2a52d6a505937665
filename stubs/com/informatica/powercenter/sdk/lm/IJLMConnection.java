/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): a connection to an integration service.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMConnection {

	/** Logs in to a repository service; the first argument (domain) may be empty, options may be null. */
	void login(String domainName, String repositoryServiceName, String userName, String password, Object options);

	IJLMServerDetails getServerDetails(EJLMMonitorServerMode mode, Object options);

	/** A handle on a workflow of a repository folder; fails if the repository has no such workflow. */
	IJLMWorkflow getWorkflow(String folderName, String workflowName, Object options);
}
