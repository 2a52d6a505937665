/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): row statistics of one source or target of a session.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMTableStat {

	String getWidgetName();

	/** "source" or "target". */
	String getWidgetType();

	Integer getAffectedRowsNum();
}
