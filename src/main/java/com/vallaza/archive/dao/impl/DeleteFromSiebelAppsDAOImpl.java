/*
 * Runs an external delete task for an entity step by launching a server-manager command whose
 * credentials and task settings come from the entity parameters and the staging schema name.
 * executeStep gathers those values and builds an argument array plus a copy for the log with the
 * password masked. It hands the array to the private deleteFromSiebel, which starts the process,
 * logs its merged output line by line and fails on a non-zero exit. A string overload splits a
 * whole command line on whitespace before taking the same path. main assembles sample parameters
 * and runs executeStep once.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DeleteFromSiebelAppsDAOImpl extends EntityStepDAOImpl {
	private static Logger logger = Logger.getLogger(DeleteFromSiebelAppsDAOImpl.class);
	/**
	 * Runs the Siebel EIM task through srvrmgr, built from the entity
	 * parameters and the staging schema name.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {
		logger.info("DeleteFromSiebelAppsDAOImpl.executeStep() :: Entering.......");
		String gatewayName = null;
		String enterprizeServer = null;
		String siebelServer = null;
		String adminUserName = null;
		String adminPassword = null;
		String ifbFile = null;
		
		// Parameter names match ignoring case, and unknown names are ignored. A repeated name
		// keeps its last value, and a missing one stays null and reaches the command as the text
		// null through String.valueOf.
		for (EntityParamBean entityParamBean : entityParams ) {
			if (entityParamBean.getParamName().equalsIgnoreCase("p_gateway_name")) {
				gatewayName = entityParamBean.getParamValue();
			} else if (entityParamBean.getParamName().equalsIgnoreCase("p_enterprise_server")) {
				enterprizeServer = entityParamBean.getParamValue();
			} else if (entityParamBean.getParamName().equalsIgnoreCase("p_siebel_server_name")) {
				siebelServer = entityParamBean.getParamValue();
			} else if (entityParamBean.getParamName().equalsIgnoreCase("p_admin_user_name")) {
				adminUserName = entityParamBean.getParamValue();
			} else if (entityParamBean.getParamName().equalsIgnoreCase("p_admin_pwd")) {
				adminPassword = entityParamBean.getParamValue();
			} else if (entityParamBean.getParamName().equalsIgnoreCase("p_ifb_file")) {
				ifbFile = entityParamBean.getParamValue();
			}
		}

		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		logger.info("DeleteFromSiebelAppsDAOImpl.executeStep() :: After obtaining the entity parameters and staging schema name");
		// Passed as the single argument after /c, so its embedded quotes become part of the text
		// the command receives. The staging schema is supplied as the STAGEDATABASE extended
		// parameter.
		String taskCommand = "\"run task for component EIM with config=\""+ifbFile+"\",ExtendedParams='STAGEDATABASE="+stagingSchemaName+"',TraceFLags=7, ErrorFlags=7, SQLFlags=8\"";
		String[] cmdArray = new String[] {
				"srvrmgr",
				"/g", String.valueOf(gatewayName),
				"/e", String.valueOf(enterprizeServer),
				"/s", String.valueOf(siebelServer),
				"/u", String.valueOf(adminUserName),
				"/p", String.valueOf(adminPassword),
				"/c", taskCommand };
		// A second copy of the command as one string, used only for logging.
		StringBuffer cmdBfr = new StringBuffer();
		cmdBfr.append("srvrmgr");
		cmdBfr.append(" /g ").append(gatewayName);
		cmdBfr.append(" /e ").append(enterprizeServer);
		cmdBfr.append(" /s ").append(siebelServer);
		cmdBfr.append(" /u ").append(adminUserName);
		cmdBfr.append(" /p ").append(adminPassword);
		cmdBfr.append(" /c ").append(taskCommand);
		// The admin password is masked in the log
		logger.info("DeleteFromSiebelAppsDAOImpl.executeStep() :: Command to run = "+cmdBfr.toString().replace(" /p " + adminPassword, " /p ****"));
		
		try {
			// An IOException, including one raised for a non-zero exit or an interruption, is
			// rethrown as a RuntimeException. Failures while starting the process or reading its
			// output already arrive as RuntimeException.
			deleteFromSiebel(cmdArray);
		} catch (IOException e) {
			logger.error("DeleteFromSiebelAppsDAOImpl.executeStep() :: "+e.getMessage());
			throw new RuntimeException(e);
		} 
		logger.info("DeleteFromSiebelAppsDAOImpl.executeStep() :: Exiting.......");
	} 

	/**
	 * Splits on whitespace with no quote handling, so an argument containing spaces becomes
	 * several arguments. For example, a /c "x y" gives four tokens: a, /c, "x and y".
	 */
	void deleteFromSiebel(String cmd) throws IOException {
		StringTokenizer tokenizer = new StringTokenizer(cmd);
		String[] cmdArray = new String[tokenizer.countTokens()];
		for (int i = 0; tokenizer.hasMoreTokens(); i++) {
			cmdArray[i] = tokenizer.nextToken();
		}
		deleteFromSiebel(cmdArray);
	}

	private void deleteFromSiebel(String[] cmd) throws IOException {
		logger.info("DeleteFromSiebelAppsDAOImpl.deleteFromSiebel() :: Entering.......");
		Process proc = null;
		try {
			// Standard error is merged into standard output, so reading that one stream to its end
			// drains both and the process cannot stall on a full error pipe.
			proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
							
			InputStream inputStream = proc.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			// Reads until end of stream, which arrives when the process closes its output.
			while ((line = bufferedReader.readLine()) != null) {
				logger.info(line);
			}
		} catch (Exception e) {
			logger.error("DeleteFromSiebelAppsDAOImpl.deleteFromSiebel() :: "+e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if (proc != null) {
				proc.getInputStream().close();
				proc.getErrorStream().close();
				proc.getOutputStream().close();
			}
		}
		try {      
			// Waits only after the output has been exhausted, and treats only a zero exit as
			// success.
			if (proc.waitFor() != 0) {
				logger.error("DeleteFromSiebelAppsDAOImpl.deleteFromSiebel() :: exit value = "+proc.exitValue());
				throw new IOException("Siebel EIM task failed, exit value = "+proc.exitValue());
			}
		} catch (InterruptedException e) {
			logger.error("DeleteFromSiebelAppsDAOImpl.deleteFromSiebel() :: thread interrupted");
			// Restores the thread's interrupt flag before reporting the interruption as an
			// InterruptedIOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the Siebel EIM task");
		}
		logger.info("DeleteFromSiebelAppsDAOImpl.deleteFromSiebel() :: Exiting.......");
	}
	
	/**
	 * Builds the six parameters and a STAGING_USERNAME attribute by hand, then runs executeStep
	 * with job 1, step 2 and no step bean.
	 */
	public static void main(String[] args) {
		
		List<EntityParamBean> entityParams = new ArrayList<EntityParamBean> ();
		EntityParamBean param = null;
		
		param = new EntityParamBean();
		param.setParamName("p_gateway_name");
		param.setParamValue("siebel-gw.example");
		entityParams.add(param);

		param = new EntityParamBean();
		param.setParamName("p_enterprise_server");
		param.setParamValue("Sieb78");
		entityParams.add(param);
		
		param = new EntityParamBean();
		param.setParamName("p_siebel_server_name");
		param.setParamValue("siebel-gw.example");
		entityParams.add(param);
		
		param = new EntityParamBean();
		param.setParamName("p_admin_user_name");
		param.setParamValue("sadmin");
		entityParams.add(param);
		
		param = new EntityParamBean();
		param.setParamName("p_admin_pwd");
		param.setParamValue("<admin-password>");
		entityParams.add(param);
		
		param = new EntityParamBean();
		param.setParamName("p_ifb_file");
		param.setParamValue("Service_Request_Delete.ifb");
		entityParams.add(param);
		
		RepositoryAttributeBean stagingSchemaAttr = new RepositoryAttributeBean();
		stagingSchemaAttr.setAttributeValue("KG_AMSTAGE_DATA");
		
		Map<String, RepositoryAttributeBean> gSourceRepositoryAttributes = new HashMap<String, RepositoryAttributeBean>();
		gSourceRepositoryAttributes.put("STAGING_USERNAME",stagingSchemaAttr);
		
		DefinitionBean definitionBean = new DefinitionBean();
		definitionBean.setSourceRepositoryAttributes(gSourceRepositoryAttributes);
		try {
			new DeleteFromSiebelAppsDAOImpl().executeStep(1, 2, definitionBean, null, entityParams);
		} catch (Exception e) {
		}
		logger.info("success");
	}
}
