package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.DataAccessDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.impl.DataRepositoryDAOImpl;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base data-access setup between a source and a destination repository. createSeamlessAccess must
 * be overridden per database, or execute fails after opening connections and logging.
 */
public class DataAccessDAOImpl implements DataAccessDAO {

	private String errorMessageForImplementationSpecificMethods = "Error! This method is implementation specific! Derived classes need to implement their own methods specific to the Database Techstack!";
	private AMJdbcTemplate amJdbcTemplate;
	
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate){
		this.amJdbcTemplate=amJdbcTemplate;
	}
	public AMJdbcTemplate getAmJdbcTemplate(){
		return this.amJdbcTemplate;
	}

	/**
	 * Platform id for home-repository bean lookups. It defaults to 1.
	 */
	private int homePlatformId = 1;
	public void  setHomePlatformId(int platformId){
		this.homePlatformId = platformId;
	}
	public int getHomePlatformId(){
		return this.homePlatformId;
	}
	
	/** Key of the query to get the primary key columns for a table */
	protected final String GET_PRIMARY_KEY_COLS_STMT = "ARCHIVE#PRIMARY_KEY_COLUMN#SELECT";	
	
	/**
	 * Sets up the data access between the source and the destination repository.
	 * 
	 * @param sourceRepId - source repositoryid
	 * @param destinationRepId - Destination repository id
	 * @param createViewsInSource - Whether the views are created in the source or in destination
	 * @param createCombinedViews - Whether the views are combined Views
	 * 
	 * @throws Exception
	 */
	@Override
	public void execute(int jobId, int jobStepId,int sourceRepId, int destinationRepId,
		boolean createViewsInSource, boolean createCombinedViews, String dataAccessUserName, String dbLink) throws Exception{
		
		//get the platformId
		DataRepositoryDAOImpl dataRepositoryAttributesDAO = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO",homePlatformId);	
		// The DAO bean is given the same home platform id before its repositories are queried.
		dataRepositoryAttributesDAO.setHomePlatformId(homePlatformId);
		int sourcePlatformId = dataRepositoryAttributesDAO.getPlatformIdOfRepository(sourceRepId);		
		int destinationPlatformId = dataRepositoryAttributesDAO.getPlatformIdOfRepository(destinationRepId);

		JdbcTemplate sourceJdbcTemplate = null;
		JdbcTemplate destinationJdbcTemplate = null;
		JdbcTemplate dataAccessJdbcTemplate = null;
		try{
			sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
			destinationJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForAdmin(destinationRepId);				
			
			int dataAccessRepId = -1;
			if(createViewsInSource){
				dataAccessRepId =  sourceRepId;
			}else{
				dataAccessRepId = destinationRepId;
			}
			
			int productFamilyVersionId = dataRepositoryAttributesDAO.getProductFamilyVersionId(sourceRepId);
			int productFamilyId = dataRepositoryAttributesDAO.getProductFamilyId(sourceRepId);
			String sourceSchemaName = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_USERNAME",sourceRepId).getAttributeValue();
			RepositoryAttributeBean sourceDbOwnerAttr = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER",sourceRepId);
			// A non-empty APPS_DATABASE_OWNER is appended to the username. E.g. APPS and DBO give
			// APPS.DBO. A missing or empty owner leaves the username as is.
			if(sourceDbOwnerAttr != null && sourceDbOwnerAttr.getAttributeValue() != null && sourceDbOwnerAttr.getAttributeValue().length() > 0) {
				sourceSchemaName += "." + sourceDbOwnerAttr.getAttributeValue();
			}
			
			String destinationSchemaName = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_USERNAME",destinationRepId).getAttributeValue();
			RepositoryAttributeBean destDbOwnerAttr = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER",destinationRepId);
			if(destDbOwnerAttr != null && destDbOwnerAttr.getAttributeValue() != null && destDbOwnerAttr.getAttributeValue().length() > 0) {
				destinationSchemaName += "." + destDbOwnerAttr.getAttributeValue();
			}

			RepositoryAttributeBean repositoryAttributeBean = dataRepositoryAttributesDAO.getRepositoryAttributeValue("TAB_OWNER_SCHEMA",sourceRepId);
			String actualTableOwner = null;
			if(repositoryAttributeBean != null){
				actualTableOwner = repositoryAttributeBean.getAttributeValue();
			}

			// A missing or empty TAB_OWNER_SCHEMA falls back to the source schema name, including
			// any owner suffix.
			if(actualTableOwner == null || actualTableOwner.length() == 0){
				actualTableOwner = sourceSchemaName;
			}

			logToDB(jobStepId,"********************************************************************************");
			DataRepositoryDefBean sourceRep = dataRepositoryAttributesDAO.getRepositoryDetails(sourceRepId);
			logToDB(jobStepId,"Source Repository: " + sourceRep.getRepositoryName());
			logToDB(jobStepId,"Source Application Username: " + sourceSchemaName.toUpperCase());
			// The comparison ignores case. The owner is logged only when it differs.
			if(!actualTableOwner.toUpperCase().equals(sourceSchemaName.toUpperCase())) {
				logToDB(jobStepId,"Actual Table Owner: " + actualTableOwner);
			}
			DataRepositoryDefBean destRep = dataRepositoryAttributesDAO.getRepositoryDetails(destinationRepId);
			logToDB(jobStepId,"Destination Repository: " + destRep.getRepositoryName());
			logToDB(jobStepId,"Destination Application Username: " + destinationSchemaName.toUpperCase());
			logToDB(jobStepId,"Data Access Schema: " + dataAccessUserName.toUpperCase());
			logToDB(jobStepId,"Data Access Schema Location: " + (createViewsInSource?"Source":"Destination"));
			logToDB(jobStepId,"********************************************************************************");
			
			// The data-access connection is opened only after the repository summary is logged.
			dataAccessJdbcTemplate = getJdbcTemplateForDataAccess(jobStepId,createCombinedViews, createViewsInSource,dataAccessUserName);
			
			
			createSeamlessAccess(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName,
				destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, 
				productFamilyVersionId,  productFamilyId, 
				sourcePlatformId, destinationPlatformId, createViewsInSource, createCombinedViews, 
				jobStepId, actualTableOwner);
		} finally{
			// All three templates are closed even when a step above throws. Any of them may still
			// be null here.
			JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			JdbcTemplateFactory.closeJdbcTemplate(destinationJdbcTemplate);
			// A failure closing the data-access template is written to the job step log, not
			// thrown.
			try{
				JdbcTemplateFactory.closeJdbcTemplate(dataAccessJdbcTemplate);
			}catch(Exception e){
				logToDB(jobStepId,e.getMessage());
			}
		}
	}
	
	/**
	 * Create the views for the various copy combinations 
	 * @param sourceSchemaName - name of the source schema
	 * @param sourceJdbcTemplate - JDBCTemplate of the Apps schema of the source repository
	 * @param destinationSchemaName - name of the destination schema
	 * @param destinationJdbcTemplate - JDBCTemplate of the Admin schema of the destination repository
	 * @param dbLink - If dblinks connect between the source and the destination, then object connected the sourceSchemaName 
	 * 	destinationSchemaName will be active. Otherwise, it will be null
	 * @param dataAccessUserName - dataAccessUserName
	 * @param dataAccessJdbcTemplate - JDBCTemplate of the dataAccess schema
	 * @param productFamilyVersionId - productFamilyVersionId
	 * @param productFamilyId
	 * @param sourcePlatformId - platformid of the source repository
	 * @param destinationPlatformId - platform id of the destination repository
	 * @param createViewsInSource - Whether to create the views in source or not
	 * @param createCombinedViews - Whether the views that need to be created are combined Views or just plain View
	 * @param jobStepId - the jobStepId
	 * @param actualTableOwner - owner of the source tables
	 * @throws Exception
	 */
	protected void createSeamlessAccess(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate,
		String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink,
		String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int productFamilyVersionId,
		int productFamilyId, int sourcePlatformId, int destinationPlatformId,boolean createViewsInSource,boolean createCombinedViews, 
		int jobStepId, String actualTableOwner) throws Exception{
		// The base version always throws. Each database subclass must supply its own.
		throw new Exception(errorMessageForImplementationSpecificMethods);
	}
	
	/**
	 * This is the JdbcTemplate for the DataAccess User that would be got
	 * @param jobStepId
	 * @return - the JdbcTemplate used for for dataAccess user
	 * @throws Exception
	 */
	
	protected JdbcTemplate getJdbcTemplateForDataAccess(int jobStepId,boolean createCombinedViews,
		boolean createViewsInSource, String dataAccessUserName) throws Exception{
		// Reads COMBINED_PASSWORD for combined views, otherwise QUERY_PASSWORD. A missing
		// parameter leaves the password empty and a missing repository id leaves 0. If a name
		// repeats, the last value wins.
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
		List<JobStepParamsBean> params = jobDAO.getJobStepParams(jobStepId);
		String password = "";
		int sourceRepId = 0;
		int targetRepId = 0;
				
		for (JobStepParamsBean param : params){
			if (createCombinedViews) {
				if ("COMBINED_PASSWORD".equals(param.getName())){
					password = param.getValue();
				}
			}else {
				if ("QUERY_PASSWORD".equals(param.getName())){
					password = param.getValue();
				}
			}
			
			if ("SRC_REP_ID".equals(param.getName())){
				// A non-numeric value throws NumberFormatException.
				sourceRepId = Integer.parseInt(param.getValue());
			}
			
			if ("DEST_REP_ID".equals(param.getName())){
				targetRepId = Integer.parseInt(param.getValue());
			}
		}
		
		// The repository hosting the data-access account follows createViewsInSource, as in
		// execute.
		int dataAccessRepId = -1;
		if(createViewsInSource){
			dataAccessRepId =  sourceRepId;
		}else{
			dataAccessRepId = targetRepId;
		}
		
		DataRepositoryDAO dataRepositoryAttributesDAO = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO",getHomePlatformId());		
		List<RepositoryAttributeBean> attrs = dataRepositoryAttributesDAO.getRepositoryAttributes(dataAccessRepId);		

		RepositoryAttributeBean usernameAttr = new RepositoryAttributeBean();
		usernameAttr.setAttributeName("USERNAME");
		usernameAttr.setAttributeValue(dataAccessUserName);
		RepositoryAttributeBean passwordAttr = new RepositoryAttributeBean();
		passwordAttr.setAttributeName("PASSWORD");
		passwordAttr.setAttributeValue(password);
		// The list returned for the repository is extended in place, so it must be mutable.
		attrs.add(usernameAttr);
		attrs.add(passwordAttr);
		
		int dataAccessPlatformId = dataRepositoryAttributesDAO.getPlatformIdOfRepository(dataAccessRepId);
		JdbcTemplate dataAccessJdbcTemplateTemp = JdbcTemplateFactory.createJdbcTemplateForUsername(attrs,dataAccessPlatformId);
		
		return dataAccessJdbcTemplateTemp;
	}
		
	/**
	 * @return Returns the jobDao.
	 */
	protected JobDAO getJobDao() {
		// The first call looks the bean up without a platform id, and later calls reuse it.
		if (this.jobDao == null) {
			this.jobDao = (JobDAO) AMBeanFactory.get("jobDao");
		}
		return this.jobDao;
	}
	
	/**
	 * Every message goes both to the logger and to a job step log row. The error and warning
	 * variants prefix [ERROR] or [WARNING].
	 */
	protected void logToDB(int jobStepId,String message){
		log.info(message);
		getJobDao().insertJobStepLog(jobStepId, message);
	}
	
	protected void logErrorToDB(int jobStepId,String message){
		log.error(message);
		getJobDao().insertJobStepLog(jobStepId, "[ERROR] " + message);
	}
	
	protected void logWarningToDB(int jobStepId,String message){
		log.warn(message);
		getJobDao().insertJobStepLog(jobStepId, "[WARNING] " + message);
	}
	
	private JobDAO jobDao;
    /**
     * getClass() makes entries carry the subclass name.
     */
    protected transient Log log = LogFactory.getLog(getClass());
}
