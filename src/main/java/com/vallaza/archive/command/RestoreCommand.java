/*
 * Serves restore screens by passing requests to three DAOs that it takes from AMBeanFactory when
 * an instance is built. Repository, operator and definition-writing calls go to the archive
 * definition DAO. Cycle, entity and process lookups go to the restore DAO, and interim table
 * metadata comes from the metadata DAO. Most methods return the DAO result unchanged;
 * getDestRepList filters it and getDefaultColumns upper-cases column types. Saving a restore runs
 * insertFullRestoreDetails first, and the cycle and transaction variants then add job or
 * transaction rows only for their own process id.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.dao.RestoreWebDAO;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.RestoreBean;
import com.vallaza.archive.domain.impl.RestoreCycleBean;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestoreCommand {

	/**
	 * Held only for the getter and setter below; no other method here reads it, and
	 * insertTransRestoreDetails uses its own parameter of the same name instead.
	 */
	private RestoreBean restoreBeanObj;

	/**
	 * Each command instance looks up its own DAO references from the factory at construction, so
	 * the factory must be ready before any RestoreCommand is created.
	 */
	ArchiveWebDefnDAO archiveDefnWebDAO = (ArchiveWebDefnDAO) AMBeanFactory
			.get("archiveWebDefnDAO");
	
	RestoreWebDAO restoreDAO = (RestoreWebDAO) AMBeanFactory.get("restoreWebDAO");

	ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)

	AMBeanFactory.get("archiveMetadataDAO");

	// Method is used for get source connection list details from DB
	public List<DataRepositoryBean> getSrcRepList(int reptypeId) {
		List<DataRepositoryBean> repAttrBeanObjList = archiveDefnWebDAO
				.getSrcRepositoryList(reptypeId);
		return repAttrBeanObjList;
	}
	// Method is used for get destination connection list details from DB
	public List<DataRepositoryBean> getDestRepList(int reptypeId) {
		List<DataRepositoryBean> repAttrBeanObjList = archiveDefnWebDAO
				.getDestRepositoryList(reptypeId);
		// Builds a new list rather than removing entries from the DAO result, so the list the DAO
		// returned is left as it was.
		List<DataRepositoryBean> retRepositoryList = new ArrayList<DataRepositoryBean>();
		// repositories on platforms 52 and 10 are left out of the destination list
		for (DataRepositoryBean bean: repAttrBeanObjList) {
			if (((bean.getPlatformId() != 52) && (bean.getPlatformId() != 10))) {
				retRepositoryList.add(bean);
			}
		}
		return retRepositoryList;
	}

	public List<RestoreCycleBean> getCycleDetails() {
		List<RestoreCycleBean> restoreCycleList = restoreDAO.getCycleDetails();
		return restoreCycleList;
	}
	public List<RestoreCycleBean> getCycleForName(String jobFilterName, int jobId) {
		List<RestoreCycleBean> restoreCycleList = restoreDAO.getCycleForName(jobFilterName, jobId);
		return restoreCycleList;
	}
	public String getCycleDefName(int jobId) {
		String cycleDefName = restoreDAO.getCycleDefName(jobId);
		return cycleDefName;
	}
	public String getCycleEntityName(int jobId) {
		String cycleEntityName = restoreDAO.getCycleEntityName(jobId);
		return cycleEntityName;
	}
	
	public List<EntityParamBean> getCycleParameters(int jobId) {
		List<EntityParamBean> entityParamList = restoreDAO.getCycleParameters(jobId);
		return entityParamList;
	}
	
	// Method is used for get entity list based on repositoryId
	public List<EntityBean> getEntityList(int repId) {
		List<EntityBean> entityList = restoreDAO
				.getEntityDetails(repId);
		return entityList;
	}
	// Method is used for get entity details for the given entity name from DB
	public List<EntityBean> getEntityForName(String entityName) {
		List<EntityBean> entityList = restoreDAO.getEntityForName(entityName);
		return entityList;
	}
	// Method is used for get interim table details from DB
	public Map<Integer, String> getInterimTableDetails(int entityId) {
		Map<Integer, String> interimTableMap= archiveMetadataDAO.getDrivingInterims(entityId);
		return interimTableMap;
	}

    public List<InterimDefaultColumnBean> getDefaultColumns( int entityId,  int interimId ){
		
		List<InterimDefaultColumnBean> interimDefaultColumnBeanList= archiveMetadataDAO.getDefaultColumns(entityId, interimId);
		// Upper-cases each column type in place on the beans the DAO returned, so a type of
		// varchar comes back as VARCHAR, while beans with a null type keep null. The loop needs a
		// non-null list from the DAO.
		for(InterimDefaultColumnBean interimDefaultColumnBeanObj : interimDefaultColumnBeanList){
			if( interimDefaultColumnBeanObj.getColumnType()!=null )
				interimDefaultColumnBeanObj.setColumnType(interimDefaultColumnBeanObj.getColumnType().toUpperCase());
		}
		return interimDefaultColumnBeanList;
	}

	public List<InterimColumnBean> getInterimColumns(int interimId) {
		List<InterimColumnBean> interimColumnBeanList = archiveMetadataDAO.getInterimColumns(interimId);
		return interimColumnBeanList;
	}

	public List<OperatorBean> getEntityOperatorList(String paramDataType) {
		List<OperatorBean> entityListBeanList = archiveDefnWebDAO
				.getEntityOperatorList(paramDataType);
		return entityListBeanList;
	}
	public List<OperatorBean> getEntityOperatorListForTransRestore(String paramDataType) {
		List<OperatorBean> entityListBeanList = archiveDefnWebDAO.getEntityOperatorListForTransRestore(paramDataType);
		return entityListBeanList;
	}	
	/**
	 * Writes the definition header, then its attributes, then process steps only when a step list
	 * is present; an empty list is still passed on. Both variants below call this first, so the
	 * definition is written before any job or transaction rows.
	 */
	public void insertFullRestoreDetails(ArchiveDefinitionBean arcDefnBean, boolean draft) {
		archiveDefnWebDAO.insertArcDefnDetails(arcDefnBean, draft);
		archiveDefnWebDAO.insertArcDefnAttributes(arcDefnBean);
		if (arcDefnBean.getProcessStepBeanList()!=null)
			archiveDefnWebDAO.insertArcDefnStepDetails(arcDefnBean);
	}

	public void insertCycleRestoreDetails(ArchiveDefinitionBean arcDefnBean, boolean draft, int jobId) {
		this.insertFullRestoreDetails(arcDefnBean, draft);
		// Adds the job link only for process id 4; for any other id, including 0, only the
		// definition from insertFullRestoreDetails is written.
		if ((arcDefnBean.getSelectedProcessId()!=0) && (arcDefnBean.getSelectedProcessId()==4)){
			archiveDefnWebDAO.insertDefRestoreJob(arcDefnBean, jobId);
		}
	}

	public void insertTransRestoreDetails(ArchiveDefinitionBean arcDefnBean, RestoreBean restoreBeanObj, boolean draft) {
		this.insertFullRestoreDetails(arcDefnBean, draft);
		// Only process id 5 writes the transaction row, using the entity and interim table ids
		// from the passed restore bean; the parameter rows follow only when that bean has a
		// default column list.
		if ((arcDefnBean.getSelectedProcessId()!=0) && (arcDefnBean.getSelectedProcessId()==5)) {
			int entityId = restoreBeanObj.getTransEntityId();
			int interimTableId = restoreBeanObj.getTransInterimTableId();
			archiveDefnWebDAO.insertDefRestoreTrans(arcDefnBean, entityId, interimTableId);
			
			if (restoreBeanObj.getInterimDefaultColumnList()!=null)
			   archiveDefnWebDAO.insertDefRestoreTransParams(arcDefnBean, restoreBeanObj);
		}
	}
	
	public int getProcessId(String processName) {
		int processId = restoreDAO.getProcessId(processName);
	    return processId;
	}

	public int getRestoreDefId(String defName, int sourceId, int destId, int processId, String createDate, int createBy) {
		// Starts at -1 so that, when the DAO throws, the stack trace is printed and the caller
		// receives -1 instead of an exception.
		int defnId = -1;
		try {
			defnId = archiveDefnWebDAO.getRestoreDefId(defName, sourceId, destId, processId, createDate, createBy);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return defnId;
	}

	
	public String getInterimTableName(int interimId) {
		String interimTableName = restoreDAO.getInterimTableName(interimId);
		return interimTableName;
	}
	
	/**
	 * @return the restoreBeanObj
	 */
	public RestoreBean getRestoreBeanObj() {
		return restoreBeanObj;
	}

	/**
	 * @param restoreBeanObj
	 *            the restoreBeanObj to set
	 */
	public void setRestoreBeanObj(RestoreBean restoreBeanObj) {
		this.restoreBeanObj = restoreBeanObj;
	}
	
	/**
	 * Method is used for get help record 
	 * @param windowName
	 * @return help record
	 */

	public String getHelpRecord(String windowName) {
		return archiveDefnWebDAO.getHelpRecord(windowName);

	}
	
	public boolean isSourceAndDestSame(int srcRepID, int destRepID) {
		try {
			// The utils DAO is fetched on each call rather than held as a field. Any exception
			// from the lookup or the comparison is rethrown as an unchecked exception with a fixed
			// message.
			ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO) AMBeanFactory
					.get("archiveUtilsDAO");
			return archiveUtilsDAO.isSourceAndTargetSame(srcRepID, destRepID);
		} catch (Exception e) {
			throw new RuntimeException(
					"Error encountered while comparing the source repository "
							+ "with the destination repository.");
		}
	}

}
