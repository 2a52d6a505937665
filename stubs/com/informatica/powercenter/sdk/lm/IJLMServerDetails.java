/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): details of the integration service.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMServerDetails {
}
