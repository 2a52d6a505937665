package com.vallaza.dao;

import java.util.HashMap;
import java.util.List;

import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

/** Repositories (AM_DATA_REPOSITORY) and their connection attributes (AM_DATA_REP_ATTR_VALUES). */
public interface DataRepositoryDAO {

	int getPlatformIdOfRepository(int repId);

	int getProductFamilyId(int repId);

	int getProductFamilyVersionId(int repId);

	/** Attribute name to value of every attribute the repository has a value for. */
	HashMap<String, String> getRepositoryAttributeNameValue(int repId);

	/** The named attribute of the repository, or null when the repository has no such attribute. */
	RepositoryAttributeBean getRepositoryAttributeValue(String attributeName, int repId);

	List<RepositoryAttributeBean> getRepositoryAttributes(int repId);

	DataRepositoryDefBean getRepositoryDetails(int repId);
}
