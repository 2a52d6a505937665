/*
 * Prepares to set up data access between two repositories: it resolves each repository's platform
 * id, upper-cased schema name and product family ids through the repository DAO, and opens JDBC
 * templates through the template factory. It then passes all of this to createSeamlessAccess,
 * which this class does not implement and which subclasses override for their database stack. The
 * three templates are closed after that call, whether it returns or throws.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.DataAccessScriptDAO;
import com.vallaza.dao.impl.DataRepositoryDAOImpl;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class DataAccessScriptDAOImpl implements DataAccessScriptDAO {

	/**
	 * This text is the message of the exception thrown by the base createSeamlessAccess, so a job
	 * run against this class fails instead of doing nothing.
	 */
	private String errorMessageForImplementationSpecificMethods = "Error! This method is implementation specific! Derived classes need to implement their own methods specific to the Database Techstack!";
	private AMJdbcTemplate amJdbcTemplate;
	
	/**
	 * Defaults to 1, and is used both to look up the repository DAO bean and to configure that
	 * DAO, so both resolve against the same platform.
	 */
	private int homePlatformId = 1;

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}


	public void setHomePlatformId(int platformId) {
		homePlatformId = platformId;
	}


	public int getHomePlatformId() {
		return homePlatformId;
	}


	protected final String GET_PRIMARY_KEY_COLS_STMT = "ARCHIVE#PRIMARY_KEY_COLUMN#SELECT";

	@Override
	public void execute(int jobId, int jobStepId, int sourceRepId, int destinationRepId, boolean createViewsInSource, boolean createCombinedViews, String dataAccessUserName, String dbLink, boolean generateScript, String scriptLocation) throws Exception {

		// The repository DAO is fetched from the bean factory on every call and is given this
		// object's home platform id before any lookups are made.
		DataRepositoryDAOImpl dataRepositoryAttributesDAO = (DataRepositoryDAOImpl)AMBeanFactory.get("dataRepositoryDAO", homePlatformId);
		dataRepositoryAttributesDAO.setHomePlatformId(homePlatformId);
		
		int sourcePlatformId = dataRepositoryAttributesDAO.getPlatformIdOfRepository(sourceRepId);
		int destinationPlatformId = dataRepositoryAttributesDAO.getPlatformIdOfRepository(destinationRepId);

		// Source access uses the apps-level template, while destination access uses the
		// admin-level template.
		JdbcTemplate sourceJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(sourceRepId);
		JdbcTemplate destinationJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForAdmin(destinationRepId);
		
		// Views are created either in the source or in the destination repository
		int dataAccessRepId = -1;
		
		// For example, with source 5, destination 9 and createViewsInSource true, the views are
		// created through an admin template for repository 5; when false, a second admin template
		// for repository 9 is opened, separate from destinationJdbcTemplate.
		if(createViewsInSource) {
			dataAccessRepId = sourceRepId;
		}
		else {
			dataAccessRepId = destinationRepId;
		}
		
		JdbcTemplate dataAccessJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForAdmin(dataAccessRepId);

		
		// Product family values come from the source repository only.
		int productFamilyVersionId = dataRepositoryAttributesDAO.getProductFamilyVersionId(sourceRepId);
		int productFamilyId = dataRepositoryAttributesDAO.getProductFamilyId(sourceRepId);
		

		// The schema names come from each repository's APPS_USERNAME attribute, and a null value
		// makes toUpperCase throw a NullPointerException.
		String sourceSchemaName = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_USERNAME", sourceRepId).getAttributeValue();
		String destinationSchemaName = dataRepositoryAttributesDAO.getRepositoryAttributeValue("APPS_USERNAME", destinationRepId).getAttributeValue();

		sourceSchemaName = sourceSchemaName.toUpperCase();
		destinationSchemaName = destinationSchemaName.toUpperCase();
		
		dataAccessUserName = dataAccessUserName.toUpperCase();

		try {

			createSeamlessAccess(sourceSchemaName, sourceJdbcTemplate, destinationSchemaName, destinationJdbcTemplate, dbLink, dataAccessUserName, dataAccessJdbcTemplate, productFamilyVersionId, productFamilyId, sourcePlatformId, destinationPlatformId, createViewsInSource, createCombinedViews, generateScript, scriptLocation);

		}
		catch(Exception e) {

			throw e;

		}
		finally {

			// This finally block closes all three templates whether createSeamlessAccess succeeds
			// or throws.
			JdbcTemplateFactory.closeJdbcTemplate(sourceJdbcTemplate);
			JdbcTemplateFactory.closeJdbcTemplate(destinationJdbcTemplate);
			JdbcTemplateFactory.closeJdbcTemplate(dataAccessJdbcTemplate);

		}


	}
	

	protected void createSeamlessAccess(String sourceSchemaName, JdbcTemplate sourceJdbcTemplate, String destinationSchemaName, JdbcTemplate destinationJdbcTemplate, String dbLink, String dataAccessUserName, JdbcTemplate dataAccessJdbcTemplate, int productFamilyVersionId, int productFamilyId, int sourcePlatformId, int destinationPlatformId, boolean createViewsInSource, boolean createCombinedViews, boolean generateScript, String scriptLocation) throws Exception {

		// The base version always throws, so execute only completes when a subclass overrides this
		// method.
		throw new Exception(errorMessageForImplementationSpecificMethods);

		
	}

	
}
