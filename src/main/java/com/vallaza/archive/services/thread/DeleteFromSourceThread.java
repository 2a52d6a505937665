package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.impl.EntityStepDAOImpl;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.exception.PauseServiceException;
import com.vallaza.util.StringUtil;

import java.util.List;

/**
 * This class is used as an thread for executing an entity step on the
 * source platform. The thread is paused when the step signals a pause.
 * 
 * 
 */
public class DeleteFromSourceThread extends ArchiveThread {

	private EntityStepBean entityStepBean;

	private List<EntityParamBean> entityParams;

	private DefinitionBean definitionBean;

	public static final String BEAN_NAME = "deleteFromSourceThread";

	public DefinitionBean getDefinitionBean() {
		return definitionBean;
	}

	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}

	public List<EntityParamBean> getEntityParamBean() {
		return entityParams;
	}

	public void setEntityParams(List<EntityParamBean> entityParams) {
		this.entityParams = entityParams;
	}

	public EntityStepBean getEntityStepBean() {
		return entityStepBean;
	}

	public void setEntityStepBean(EntityStepBean entityStepBean) {
		this.entityStepBean = entityStepBean;
	}

	/**
	 * Runs the step on the source platform. A PauseServiceException pauses the thread instead of
	 * failing it.
	 */
	public boolean run() {
		String entityStepName = entityStepBean.getStepName();
		// Computed outside the try, so an exception here skips status updates and reaches the
		// caller.
		String entityStepDAOName = StringUtil.removeTokensAndAdjustString(
				entityStepName, " ")
				+ "DAO";

		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			// Get the implementation DAO reference
			EntityStepDAOImpl entityStepDAO = (EntityStepDAOImpl) AMBeanFactory
					.get(entityStepDAOName, definitionBean
							.getSourcePlatformId());
			// Execute the step
			entityStepDAO.executeStep(getJobId(), getJobStepId(),
					definitionBean, this.entityStepBean, this.entityParams);

			// Roll up the status as 'C' in the thread table
			threadPostProcess();

		} catch (Exception ex) {
			
			// A pause sets status 'P' and writes no error log rows, and the status never becomes
			// 'E'.
			if (ex instanceof PauseServiceException) {
				// Pause the thread
				pauseThread();

				// The pause exception is kept so callers can read it through getErrorStack.
				errorStack = ex;
				// Returns false as on failure. Callers tell the two apart with isPaused.
				return false;
			} else {
				threadErrorProcess(ex);
				return false;
			}
		} catch (Error re) {
			threadErrorProcess(new RuntimeException(re.getMessage(), re));
			return false;
		}

		return true;
	}
	
	@Override
	public boolean isPaused() {
		return paused;
	}
	
	
}
