/*
 * Base for archive services. It holds the home storage platform ID used to look up DAOs, looks up
 * the job DAO lazily to write job-step log lines, and checks a definition's steps against its
 * USE_STAGING setting. setAMHome copies the home repository's platform ID, and
 * validateDefinitionSteps uses that ID to fetch the program definition, so setAMHome must run
 * before it if the default ID 1 is not the right one.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.ProgramDefinitionDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.ProgramDefinitionBean;
import com.vallaza.domain.impl.ProgramDefinitionStepsBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ArchiveServiceImpl implements Service,
		InformiaArchiveConstants {
	public static final String THREAD_SEP = "$";
	/**
	 * The platform ID of the home storage
	 */
	private int homePlatformId = 1;

	/**
	 * Set the ID of the home storage
	 * @param homePlatformId
	 */
	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Retrieve the ID of the home storage
	 * @return
	 */
	public int getHomePlatformId() {
		return this.homePlatformId;
	}

	public void setAMHome(DbDataRepositoryBean homeBean) {
		this.setHomePlatformId(homeBean.getPlatformId());
	}

	/**
	 * Prefixes the table name with the repository ID, for example repId 3 and "ORDERS" give
	 * "3$ORDERS".
	 */
	public String getRepSpecificThreadName(String tableName,int repId){
		String repThreadName = repId + THREAD_SEP + tableName;
		return repThreadName;
	}

	/**
	 * Throw an error if one of the archive threads has an error.
	 */
	protected void throwErrorForThread() throws Exception {
			// Throws on every call, with no condition of its own.
			throw new Exception("One or more threads returned an error.");
	}
	
	private JobDAO jobDao;

	/**
	 * Looks up the DAO once and reuses it on later calls.
	 */
	protected JobDAO getJobDao() {
		if (this.jobDao == null) {
			this.jobDao = (JobDAO) AMBeanFactory.get("jobDao");
		}
		return this.jobDao;
	}

	protected void logToDB(int jobStepId, String message) {
		this.getJobDao().insertJobStepLog(jobStepId, message);
	}
	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected transient Log log = LogFactory.getLog(this.getClass());
	/**
	 * Validate definition steps against current attributes.
	 * @param jobStepId
	 * @param definitionBean
	 * @throws Exception
	 */
	protected void validateDefinitionSteps(Integer jobStepId,
			DefinitionBean definitionBean) throws Exception{
		ProgramDefinitionDAO pgmDefnDAO = (ProgramDefinitionDAO)AMBeanFactory.get("programDefinitionDAO",this.getHomePlatformId());	
		// Any value other than "Y" counts as staging off.
		String useStaging = definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
		ProgramDefinitionBean pgmDefnBean = new ProgramDefinitionBean();
		pgmDefnBean = pgmDefnDAO.getProgramDefinition(definitionBean.getId());
		log.debug("Validating definition steps for \""+definitionBean.getName()+"\" (defn_id "+definitionBean.getId()+")");
		List<ProgramDefinitionStepsBean> steps = pgmDefnBean.getLstProgramDefnSteps();
		boolean buildStagingStepExists = false;
		for (int i = 0; i < steps.size(); i++) {
			ProgramDefinitionStepsBean step = steps.get(i);
			log.debug("  " + step.getDefnStepName());
			// Matches on the step's program name, not its display name.
			if("BUILD_STAGING".equals(step.getProgramName())){
				buildStagingStepExists = true;
			}
		}
		log.debug("USE_STAGING is set to \""+useStaging+"\"");
		// The check runs both ways: "Y" needs at least one BUILD_STAGING step, and anything else
		// must have none. A mismatch is logged to the log and to the job step before the
		// exception.
		if("Y".equals(useStaging)){
			if( !buildStagingStepExists ){
				log.error("The definition steps do not match the current Use Staging setting.");
				log.error("Staging is enabled but no \"Build Staging\" step exists.");
				logToDB(jobStepId, "ERROR: The definition steps do not match the current Use Staging setting.");
				logToDB(jobStepId, "Staging is enabled but no \"Build Staging\" step exists");
				throw new Exception("The definition steps do not match the Use Staging setting.");
			}
		}
		else{
			if(buildStagingStepExists ){
				log.error("The definition steps do not match the current Use Staging setting.");
				log.error("Staging is disabled but a \"Build Staging\" step exists.");
				logToDB(jobStepId, "ERROR: The definition steps do not match the current Use Staging setting.");
				logToDB(jobStepId, "Staging is disabled but a \"Build Staging\" step exists");
				throw new Exception("The definition steps do not match the Use Staging setting.");
			}
		}
	}


}
