package com.vallaza.archive.services.thread;

import com.vallaza.archive.dao.ValidateDestinationDAO;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

/**
 * This class is used as a thread for validating the destination of one entity table (the
 * table is created or aligned there) or creating one interim table of a CREATE INTERIM TABLE
 * step in the destination. Refers to the ValidateDestinationDAO of the destination platform.
 */
public class ValidateDestinationThread extends ArchiveThread {

	private DefinitionBean definitionBean;

	/** Set for a table thread. */
	private EntityTableBean entityTableBean;

	/** Set for an interim table thread. */
	private EntityStepBean entityStepBean;

	public void setDefinitionBean(DefinitionBean definitionBean) {
		this.definitionBean = definitionBean;
	}

	public void setEntityTableBean(EntityTableBean entityTableBean) {
		this.entityTableBean = entityTableBean;
	}

	public void setEntityStepBean(EntityStepBean entityStepBean) {
		this.entityStepBean = entityStepBean;
	}

	/**
	 * Records thread status 'R', then 'C' or 'E'.
	 */
	public boolean run() {
		try {
			// Roll up the status as 'R' in the thread table
			threadPreProcess();

			ValidateDestinationDAO validateDestinationDAO = (ValidateDestinationDAO) AMBeanFactory
					.get(ValidateDestinationDAO.BEAN_NAME, definitionBean.getDestinationPlatformId());
			if (entityTableBean != null) {
				validateDestinationDAO.createTable(getJobId(), getJobStepId(),
						entityTableBean, definitionBean);
			} else {
				validateDestinationDAO.createInterimTable(getJobId(), getJobStepId(),
						entityStepBean, definitionBean);
			}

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
		return false;
	}

}
