package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.impl.EntityStepDAOImpl;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.util.List;

/**
 * This class is used as a thread for executing one generate-candidates entity step (create,
 * insert into, update or drop an interim table, run a procedure) on the source platform. The
 * step DAO is looked up from the step name.
 */
public class GenerateCandidateThread extends ArchiveThread {

	private EntityStepBean entityStepBean;

	private List<EntityParamBean> entityParams;

	private DefinitionBean definitionBean;

	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}

	public void setEntityParams(List<EntityParamBean> entityParams) {
		this.entityParams = entityParams;
	}

	public void setEntityStepBean(EntityStepBean entityStepBean) {
		this.entityStepBean = entityStepBean;
	}

	/**
	 * Runs the step DAO named after the step ("Insert Into Interim Table" gives
	 * insertIntoInterimTableDAO) on the source platform and records thread status 'R', then 'C'
	 * or 'E'.
	 */
	public boolean run() {
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			String entityStepDAOName = StringUtil.removeTokensAndAdjustString(
					entityStepBean.getStepName(), " ") + "DAO";
			EntityStepDAOImpl entityStepDAO = (EntityStepDAOImpl) AMBeanFactory
					.get(entityStepDAOName, definitionBean.getSourcePlatformId());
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
