package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.BuildStagingDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

/**
 * This class is used as an thread for executing Staging table creation and populate.
 * This will refer to the BuildStagingDao
 * 
 *
 */
public class BuildStagingThread extends ArchiveThread{

	private DefinitionBean definitionBean;
	
	private EntityTableBean entityTableBean; 
	
	public static final String BEAN_NAME="buildStagingThread";
	
	public EntityTableBean getEntityTableBean() {
		return entityTableBean;
	}
	public void setEntityTableBean(EntityTableBean entityTableBean) {
		this.entityTableBean = entityTableBean;
	}
	
	public DefinitionBean getDefinitionBean() {
		return definitionBean;
	}
	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}
	
	/**
	 * Runs the staging table creation on the source platform and records thread status 'R', then
	 * 'C' or 'E'.
	 */
	public boolean run() {
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();
			
			// Call the staging table creator
			int platFormId = definitionBean.getSourcePlatformId();
			// The DAO is looked up on the source platform, not the home platform.
			BuildStagingDAO bsd = (BuildStagingDAO) AMBeanFactory
					.get("buildStagingDAO", platFormId);
			bsd.createTable(
					getJobId(),
					getJobStepId(),
					entityTableBean,
					definitionBean);
			
			// Roll up the status as 'C' in the thread table
			threadPostProcess();
			
		} catch(Exception ex){
			threadErrorProcess(ex);
		} catch (Error re){
			// The Error is wrapped so the shared error path can log it. The Error itself is kept
			// as the wrapper's cause.
			threadErrorProcess(new RuntimeException(re.getMessage(), re));
		}
		
		// Always returns true, even after an error. Failure shows only through status 'E' and
		// getErrorStack.
		return true;
	}
	
	@Override
	public boolean pause() {
		return false;
	}

}
