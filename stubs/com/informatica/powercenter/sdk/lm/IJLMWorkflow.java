/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): a workflow handle.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMWorkflow {

	void setWorkflowReason(String reason);

	/** Starts a run of the workflow; options may be null. */
	IJLMStartWorkflowReplyDetail startEx(EJLMRequestMode mode, Object options);

	/** Makes the handle refer to the given run. */
	void setRunId(Integer runId);

	/** Details of the handle's run (the latest run when no run id was set). */
	IJLMWorkflowDetails getWorkflowDetails(Object options);

	/** The run's tasks that have the given status. */
	IJLMWorkflowTasks getWorkflowTasksByStatus(EJLMTaskStatus status, Object options);

	/** A task of the run by its instance name. */
	IJLMTask getTask(Object options, String taskInstanceName);
}
