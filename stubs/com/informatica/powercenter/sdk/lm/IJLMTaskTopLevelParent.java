/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): a task entry of a workflow run with its top-level parent.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMTaskTopLevelParent {

	String getTaskInstanceName();

	/** Empty for a task that sits directly in the workflow. */
	String getTopLevelParentName();
}
