/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): details of a task.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMTaskDetails {

	EJLMTaskType getTaskType();
}
