package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebDefnDAO;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

/**
 * Backs a repository-name pop-up. getRepNames queries the shared ArchiveWebDefnDAO for source
 * repositories. The public fields hold the list and the chosen name and id set through the
 * setters.
 */
public class RepositoryNamesPopupCommand {

	public List<DataRepositoryBean> lstRepBean;
	/**
	 * The selected id is kept as a String, like the name, and is not parsed here.
	 */
	public String selectedRepName;
	public String selectedRepId;
	ArchiveWebDefnDAO archiveWebDefnImpl = (ArchiveWebDefnDAO)AMBeanFactory.get("archiveWebDefnDAO");

	/**
	 * Always asks for repository type id 1 and returns the list without storing it in lstRepBean.
	 */
	public List<DataRepositoryBean> getRepNames(){
		final int repTypeId = 1;
		final List<DataRepositoryBean> lstDataRepList = archiveWebDefnImpl.getSrcRepositoryList(repTypeId);
		return lstDataRepList;		
	}

	public List<DataRepositoryBean> getLstRepBean() {
		return lstRepBean;
	}

	public void setLstRepBean(final List<DataRepositoryBean> lstRepBean) {
		this.lstRepBean = lstRepBean;
	}

	public String getSelectedRepId() {
		return selectedRepId;
	}

	public void setSelectedRepId(final String selectedRepId) {
		this.selectedRepId = selectedRepId;
	}

	public String getSelectedRepName() {
		return selectedRepName;
	}

	public void setSelectedRepName(final String selectedRepName) {
		this.selectedRepName = selectedRepName;
	}	
}
