/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): the driver.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public interface IJLMDriver {

	/** Loads the server locale files from the given folder; once per process. */
	void initialize(String serverBinPath);

	void deinitialize();

	/** Sets up the calling thread's locale; call on each thread that uses the driver. */
	void createThreadLocale();

	/** Connects to an integration service of a domain; options may be null. */
	IJLMConnection getConnectionEx(String domainName, String integrationServiceName, int timeoutSeconds, Object options);
}
