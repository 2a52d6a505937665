/*
 * Creates a cycle index on a destination repository by reading DEST_REP_ID (required, must be an
 * integer) and an optional ENTITY_ID from the arguments and passing both to the
 * createCycleIndexDAO bean.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.CreateCycleIndexDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.util.Map;

import org.apache.log4j.Logger;

public class CreateCycleIndexServiceImpl implements Service, InformiaArchiveConstants {
	
	private static final Logger logger = Logger.getLogger(CreateCycleIndexServiceImpl.class);
	private static final String DEST_REP_ID_PARAM = "DEST_REP_ID";
	private static final String ENTITY_ID = "ENTITY_ID";

	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
	
		//get the destination repository id
		Integer destinationRepositoryId = new Integer(args.get(DEST_REP_ID_PARAM).toString());
		// entityId stays null when ENTITY_ID is missing or mapped to null, and that null is passed
		// on to the DAO as is.
		Integer entityId = null;
		if (args.containsKey(ENTITY_ID)) {
			if (args.get(ENTITY_ID) != null)
				entityId = new Integer(args.get(ENTITY_ID).toString());
		}
		
		// The DAO bean is looked up without a platform id, unlike the archive services above.
		CreateCycleIndexDAO createCycleIndexDAO = (CreateCycleIndexDAO) AMBeanFactory.get("createCycleIndexDAO");
		
		createCycleIndexDAO.createCycleIndex(jobId, jobStepId, destinationRepositoryId, entityId);
		
	}

	public void setAMHome(DbDataRepositoryBean repositoryBean1) {
	}
}
