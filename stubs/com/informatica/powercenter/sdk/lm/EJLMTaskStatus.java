/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): task run statuses.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public enum EJLMTaskStatus {
	ABORTED, ABORTING, DISABLED, FAILED, RUNNING, STOPPED, STOPPING, SUCCEEDED, SUSPENDED, SUSPENDING, TERMINATED, UNKNOWN, WAITING
}
