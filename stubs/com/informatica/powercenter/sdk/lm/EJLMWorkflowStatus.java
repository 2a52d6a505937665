/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): final workflow run statuses.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public enum EJLMWorkflowStatus {
	SUCCEEDED, FAILED, ABORTED, STOPPED, SUSPENDED, TERMINATED
}
