/*
 * Entity step that only writes an entry log line and returns, without touching the database or
 * reading its arguments.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;

import java.util.List;

import org.apache.log4j.Logger;

public class DeleteFromAppsEmptyDAOImpl extends EntityStepDAOImpl {

	private static Logger logger = Logger.getLogger(DeleteFromAppsEmptyDAOImpl.class);

	/**
	 * The step returns normally, so the job continues with no rows deleted.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {

		logger.info("DeleteFromSiebelAppsBlankImpl.executeStep() :: Entering......");

		
	}

}
