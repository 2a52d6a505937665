package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.FullRestoreDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

/**
 * Full restore thread
 * 
 * 
 */
public class FullRestoreThread extends ArchiveThread {

	private DefinitionBean definitionBean;

	/**
	 * There is no default. It stays null unless setTableName is called.
	 */
	private String tableName;

	public static final String BEAN_NAME = "fullRestoreThread";

	public DefinitionBean getDefinitionBean() {
		return definitionBean;
	}

	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}

	/**
	 * Runs on the destination platform's FullRestoreDAO.
	 */
	public boolean run() {
		// Validation runs before the copy. If validateTable throws, copyData never runs and the
		// status becomes 'E'.
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			// Call the copy table executor
			FullRestoreDAO fullRestoreDAO = (FullRestoreDAO) AMBeanFactory
					.get("fullRestoreDAO", definitionBean.getDestinationPlatformId());

			//validate table  
			fullRestoreDAO.validateTable(getJobId(), getJobStepId(), definitionBean, tableName);

			//Copy the table data
			fullRestoreDAO.copyData(getJobId(), getJobStepId(), definitionBean, tableName);
			
			// Roll up the status as 'C' in the thread table
			threadPostProcess();

		} catch (Exception ex) {
			threadErrorProcess(ex);
			return false;
			
		} catch (Error re) {
			threadErrorProcess(new RuntimeException(re.getMessage(), re));
			return false;
		}

		// Returns true only when both validation and copy succeeded.
		return true;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
