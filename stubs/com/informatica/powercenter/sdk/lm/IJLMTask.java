/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): a task of a workflow run.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMTask {

	IJLMTaskDetails getTaskDetails(Object options);

	/** The session, or null when the task is not a session task. */
	IJLMSession getSession(Object options);
}
