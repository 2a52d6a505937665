package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.DeleteFromStagingDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

/**
 * This class is used as an thread for executing the delete of staging
 * table.
 * 
 * 
 */
public class DeleteFromStagingThread extends ArchiveThread {

	private DefinitionBean definitionBean;

	/**
	 * If setTableName is never called, an empty name is passed to purgeTable.
	 */
	private String tableName = "";
	
	/**
	 * Defaults to true and is passed to purgeTable unchanged.
	 */
	private boolean allowDrop = true;

	public static final String BEAN_NAME = "deleteFromStagingThread";

	public boolean getAllowDrop() {
		return allowDrop;
	}
	
	public void setAllowDrop(boolean allowDrop) {
		this.allowDrop = allowDrop;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public DefinitionBean getDefinitionBean() {
		return definitionBean;
	}

	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}

	/**
	 * Records thread status 'R', then 'C' or 'E'.
	 */
	public boolean run() {
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			// Purge the staging table
			DeleteFromStagingDAO deleteStagingDAO = (DeleteFromStagingDAO) AMBeanFactory
					.get("deleteFromStagingDAO", definitionBean
							.getSourcePlatformId());
			// Runs on the source platform's DeleteFromStagingDAO.
			deleteStagingDAO.purgeTable(
					getJobId(),
					getJobStepId(),
					getTableName(),
					definitionBean, 
					this.getAllowDrop());

			// Roll up the status as 'C' in the thread table
			threadPostProcess();

		} catch (Exception ex) {
			threadErrorProcess(ex);
			return false;
		} catch (Error re) {
			threadErrorProcess(new RuntimeException(re.getMessage(), re));
			return false;
		}

		return true;
	}

}
