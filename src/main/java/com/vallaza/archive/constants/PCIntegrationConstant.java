/*
 * Defines the key names used to reach an integration service: attribute names for the domain and
 * repository connection, dotted informia.pc. property keys for run settings, and fixed values for
 * the driver, workflow parameters and timing. It extends InformiaArchiveConstants, so an
 * implementer sees those archive constants too. Each value is looked up or compared as the exact
 * text shown; the field names, some starting with a capital and some without, play no part in
 * lookups.
 */
package com.vallaza.archive.constants;

public interface PCIntegrationConstant extends InformiaArchiveConstants{
	
	//Local representation attributes
	String DomainName = "DomainName";
	String Host = "DomainHost";
	String Port = "DomainPort";
	/**
	 * Most connection entries here are bare attribute names, but these few use the dotted
	 * informia.pc. property-key form instead.
	 */
	String RepName = "informia.pc.repname";
	String RepCodePage = "informia.pc.codepage";
	String RepUserName = "UserName";
	String RepPass = "Password";
	String securityDomain = "UserNameSpace";
	String repDbType = "informia.pc.repdbtype";
	String IntgServiceName = "PCISName";
	String DomainServiceName = "PCRSName";
	String folderName = "informia.pc.foldername";
	String version = "version";
	String PMREPCacheDir = "informia.pc.pmrepcachedir";
	String cacheDir = "informia.pc.cachedir";
	//Dash board prorperties
	String treatSourceRowAs = "informia.pc.treatsourcerowas";
	String TablesPerWorkflow = "informia.pc.tablesperworkflow";
	String recoveryStrategy = "informia.pc.recoverystrategy";
	String commitType = "informia.pc.committype";
	String truncateTargetTables = "informia.pc.truncatetargettables";
	String useRowID = "informia.pc.userowid";
	String updateStrategy = "informia.pc.updatestrategy";
	String disableConstraints = "informia.pc.disableconstraints";
	String dateTimeFormatString = "informia.pc.datatimeformatstring";
	String commitInterval = "informia.pc.commitinterval";
	String inplaceBatchUpdate = "informia.pc.inplacebatchupdate";
	String rollbackTransactions = "informia.pc.rollbacktransactions";
	String enableHighPrecision = "informia.pc.enablehighprecision";
	String dropAndCreateIndexes = "informia.pc.dropandcreateindexes";
	String sqlJoinType = "informia.pc.sqljointype";
	/**
	 * The key text, not the field name, is what gets looked up: this one reads
	 * informia.pc.stoponerrors while the suspend key reads informia.pc.suspendonerros.
	 */
	String stopOnErros = "informia.pc.stoponerrors";
	String enableHARecovery = "informia.pc.enableHArecovery";
	String suspendOnErros = "informia.pc.suspendonerros";
	String targetLoadType = "informia.pc.targetloadtype";
	String localeCode = "informia.pc.localecode";
	String maskingType = "informia.pc.maskingtype";
	String pwxAccessMethod = "informia.pc.pwx.accessMethod";
	String pauseAfterMappingsUpload = "informia.pc.pauseAfterMappingsUpload";
	
	
	//IJLM Constant
	final String IJLM_DRIVER_STR_FULL_PATH = "com.informatica.powercenter.sdk.lm.JLMDriver10";
	/**
	 * The short driver name is the last dotted segment of IJLM_DRIVER_STR_FULL_PATH, so renaming
	 * the driver means changing both.
	 */
	final String IJLM_DRIVER_STR				= "JLMDriver10";
	final int TIME_OUT_VAL 						= 360;
	final String PC_REPO_SERVICE_NAME 			= "IJLM_REPO_SERVICE_NAME";
	final String PC_HOST_NAME 					= "IJLM_REPO_HOST_NAME";
	final String PC_PORT 						= "IJLM_IS_PORT";
	final String PC_REPO_USER_NAME 				= "IJLM_REPO_USER_NAME";
	final String PC_REPO_PASSWORD 				= "IJLM_REPO_PASSWORD";
	final String PC_FOLDER_NAME 				= "IJLMFolderNameForETLTask";
	final String PC_RUN_INSTANCE_ID				= "IJLMRunInstanceId";
	final String PC_WORKFLOW_NAME 				= "IJLMWorkflowName";
	final String PC_WORKFLOW_REASON_STARTING 	= "Starting";
	final String PC_WORKFLOW_REASON_ABORTING 	= "Aborting";
	final String PC_WORKFLOW_INSTANCE 			= "WorkflowInstance";
	
	final String INFA_HOME = "INFA_HOME";
	
	/**
	 * Declared short, so the value 6 widens to int wherever it meets int arithmetic.
	 */
	final short monitorInterval = 6; 
	
}
