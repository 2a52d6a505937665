/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): monitor modes for server details.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public enum EJLMMonitorServerMode {
	ALL
}
