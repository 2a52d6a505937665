/*
 * Backs the entity list screen by passing entity, LOV and security-element queries to DAOs. Most
 * calls use one ArchiveWebDefnDAO, looked up when the object is built. Newest-archivable-date and
 * LOV fetches first look up the source repository's platform id. They then ask AMBeanFactory for a
 * DAO bound to that platform. The entity list, filter and LOV bean fields only hold values set
 * through their setters.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityListBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.LovDAO;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

public class EntityListCommand {

	private List<EntityListBean> entitiesList;
	private LovBean lovBean;
	private String entityFilter;
	private String lovFilter;
	/**
	 * Shared by every query method that doesn't need a platform-specific DAO.
	 */
	ArchiveWebDefnDAO archiveDefnWebDAO = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO");

	public EntityListCommand(){
	}
	
	/**
	 * Returns the DAO list directly; entitiesList is not filled by this call.
	 */
	public List<EntityBean> getEntityDetails(final int repId,final int amUserId)
	{

		final List<EntityBean> entityListBeanList = archiveDefnWebDAO.getEntityDetails(repId,amUserId);

		return entityListBeanList;

	}
	public int getPfvId(final int scourceRepId){
		final int pfvId = archiveDefnWebDAO.getPfvId(scourceRepId);
		return pfvId;
	}
	/**
	 * Same as getEntityDetails but narrows the result by the filter string passed in.
	 */
	public List<EntityBean> getEntityForName(final int repId,final int amUserId,final String entityFilterList)
	{

		final List<EntityBean> entityListBeanList = archiveDefnWebDAO.getEntityForName(repId,amUserId,entityFilterList);

		return entityListBeanList;

	}
	public List<EntityListBean> getEntitiesList() {
		return entitiesList;
	}

	public void setEntitiesList(List<EntityListBean> entitiesList) {
		this.entitiesList = entitiesList;
	}
	
	public String getEntityFilter() {
		return entityFilter;
	}

	public void setEntityFilter(String entityFilter) {
		this.entityFilter = entityFilter;
	}

	/**
	 * Works in three steps: find the platform of repId, get that platform's ArchiveUtilsDAO, then
	 * turn operatorId into its description. The DAO receives that description instead of the
	 * numeric id.
	 */
	public String getTheNewestArchivableDate(final int entityId,final LovBean lovBeanObj,final int months,
			final int repId,final int refDataRepId,final int operatorId) throws Exception
	{
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
		int sourcePlatformId = dataRepositoryDAO.getPlatformIdOfRepository(repId);
		ArchiveUtilsDAO arcUtilsDao=(ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",sourcePlatformId);
		String operatorDesc = archiveDefnWebDAO.getOperatorDesc(operatorId);
		String resultValue = arcUtilsDao.getTheNewestArchivableDate(entityId, lovBeanObj, months, repId, refDataRepId, operatorDesc);
		return resultValue;
	}
	/**
	 * The LOV DAO is chosen by the platform of scourceRepId. The bean is handed to it and nothing
	 * is returned, so any result comes back through the bean.
	 */
	public void fetchLov(final LovBean lovBeanObj,final int scourceRepId) throws Exception {
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
		int homePlatformId = dataRepositoryDAO.getPlatformIdOfRepository(scourceRepId);
		LovDAO lovDAOObj=(LovDAO)AMBeanFactory.get("lovDAO",homePlatformId);
		// A failure here is printed together with the LOV SQL and then rethrown to the caller.
		try{
			lovDAOObj.fetchLov(lovBeanObj, scourceRepId);
		}catch(Exception e){
			System.err.println("LOV SQL: "+lovBeanObj.getLovSQL());
			e.printStackTrace();
			throw e;
		}
	}

	public LovBean getLovBean() {
		return lovBean;
	}

	public void setLovBean(LovBean lovBean) {
		this.lovBean = lovBean;
	}

	public String getLovFilter() {
		return lovFilter;
	}

	public void setLovFilter(String lovFilter) {
		this.lovFilter = lovFilter;
	}

	/**
	 * Passes the three ids straight to the shared DAO and returns its value unchanged.
	 */
	public String getSecurityGroupElementValue(int parameterId,int userId,int repId)
	{
		return archiveDefnWebDAO.getSecurityGroupElementValue(parameterId,userId,repId);
	}
}
