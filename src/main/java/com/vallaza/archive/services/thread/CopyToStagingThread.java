package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.impl.EntityStepDAOImpl;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.List;

/**
 * This class is used as an thread for executing an entity step on the
 * destination platform. The step DAO is looked up from the step name.
 * 
 * 
 */
public class CopyToStagingThread extends ArchiveThread {

	private EntityStepBean entityStepBean;

	private List<EntityParamBean> entityParams;

	private DefinitionBean definitionBean;

	public static final String BEAN_NAME = "copyToStagingThread";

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

	public boolean run() {
		// The bean name is the adjusted step name plus "DAO". This is computed outside the try, so
		// an exception here skips status updates and reaches the caller.
		String entityStepName = entityStepBean.getStepName();
		String entityStepDAOName = StringUtil.removeTokensAndAdjustString(
				entityStepName, " ")
				+ "DAO";

		// Records thread status 'R', then 'C', or 'E' with the log written on failure.
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			// Call the copy step executor
			EntityStepDAOImpl entityStepDAO = (EntityStepDAOImpl) AMBeanFactory
					.get(entityStepDAOName, definitionBean
							.getDestinationPlatformId());
			// The step runs on the destination platform. A bean that is not an EntityStepDAOImpl
			// fails the cast and ends with status 'E'.
			entityStepDAO.executeStep(getJobId(), getJobStepId(),
					definitionBean, this.entityStepBean, this.entityParams);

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

	@Override
	public boolean pause() {
		// This thread never pauses on request.
		return false;
	}

}
