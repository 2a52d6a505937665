/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): the reply to a workflow start.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMStartWorkflowReplyDetail {

	Integer getRunId();
}
