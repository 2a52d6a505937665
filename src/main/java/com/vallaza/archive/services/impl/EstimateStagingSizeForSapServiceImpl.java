package com.vallaza.archive.services.impl;

import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.util.Map;

/**
 * This service class will interface with the SAP module for calculating 
 * how large the staging area size needs to be.
 */
public class EstimateStagingSizeForSapServiceImpl implements Service{

	private DbDataRepositoryBean homeBean;
	
	// SAP client connection argument keys
	private static String P_SAP_CLIENT = "SAP_CLIENT";
	private static String P_SAP_USER = "SAP_USER";
	private static String P_SAP_USER_PASSWORD = "SAP_USER_PASSWORD";
	private static String P_SAP_LANGUAGE = "SAP_LANGUAGE";
	private static String P_SAP_HOST = "SAP_HOST";
	private static String P_SAP_SYSTEM_NUMBER = "SAP_SYSTEM_NUMBER";
	
	/**
	 * Calls ZINFA_CALCULATE_REQUIRED_SPACE without setting any import parameters and logs
	 * E_SIZE_MBYTES, a size in megabytes. Fails the step when the function is not in the
	 * repository.
	 */
	public void submitRequest(Integer jobID,Integer jobStepID,JobDAO jobDAO,JCO.Repository repository,JCO.Client client) 
	throws Exception {
		
		JCO.ParameterList output = null;
		JCO.Function function = null;
		IFunctionTemplate ftemplate;
		ftemplate = repository.getFunctionTemplate("ZINFA_CALCULATE_REQUIRED_SPACE");        
      	if(ftemplate != null) {
      		function = ftemplate.getFunction();      		
			// The export list belongs to the function, so it holds the results once execute
			// returns.
			output = function.getExportParameterList();
			// Execute function call
			client.execute(function);
			
			// Get return parameters
			Long size = output.getLong("E_SIZE_MBYTES");

			// Update the log for the Job-Step
			jobDAO.insertJobStepLog(jobStepID, "Required free space in the database to prepare the system for retirement (in MB): "+size.toString());
      	}
      	else {
    		throw new Exception("Function not found in SAP system: ZINFA_CALCULATE_REQUIRED_SPACE. Contact Acme Customer Support.");
      	}
	}
	
	@Override
	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {
		JCO.Client client = null;
		JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
		Encryptor encryptor = (Encryptor)AMBeanFactory.get("encryptor");
		// All six keys must be present in args. The password arrives encrypted and is decrypted
		// before connecting.
		String sapClient = args.get(P_SAP_CLIENT).toString();
		String sapHost = args.get(P_SAP_HOST).toString();
		String sapUser = args.get(P_SAP_USER).toString();
		String sapPassword = encryptor.decrypt(args.get(P_SAP_USER_PASSWORD).toString());
		String sapLanguage = args.get(P_SAP_LANGUAGE).toString();
		String sapSystemNumber = args.get(P_SAP_SYSTEM_NUMBER).toString();
		
		try{
			// Log the JCO library version
			jobDAO.insertJobStepLog(jobStepId, "Version of the JCO-library:" + JCO.getMiddlewareVersion());
			
			// Create the basic SAP JCO interface
			client = JCO.createClient(
					sapClient,
					sapUser,
					sapPassword,
					sapLanguage,
					sapHost,
					sapSystemNumber);
			client.connect();
			          
			// Access RFC-repository
			JCO.Repository repository = new JCO.Repository("ILMRepository", client);
	      
			// Pass responsibility over to another method to handle the submitting
			submitRequest(jobId, jobStepId, jobDAO, repository, client);
		}
		finally{
			// client is still null if createClient threw. Otherwise the disconnect runs whether or
			// not the request succeeded.
			if(client != null){
				client.disconnect();
			}
		}
	}

	@Override
	public void setAMHome(DbDataRepositoryBean homeBeanIn) {
		this.homeBean = homeBeanIn;
	}
}
