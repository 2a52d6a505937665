/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): details of a session run.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMSessionDetails {

	/** The first error of the session, empty when it had none. */
	String getFirstErrorMsg();

	Integer getNumSrcSuccessRows();

	IJLMTableStat[] getTableStatistics();
}
