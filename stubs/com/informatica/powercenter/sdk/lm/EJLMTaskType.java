/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): task types (the stand-in's workflows hold session tasks only).
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public enum EJLMTaskType {
	SESSION_TASK
}
