/*
 * Loads the attributes of a source or a destination repository for an Oracle home platform by
 * overriding two superclass hooks. The two hooks differ only in the statement key and in which
 * attribute names get upper-cased values. Each method runs a keyed query through amJdbcTemplate
 * with homePlatformId and the repository id supplied twice. Every row is mapped into a
 * RepositoryAttributeBean holding the attribute id, value id, name, value and data type.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.RepositoryAttributeBean;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class ArchiveDefnForOracleDAOImpl extends ArchiveDefnDAOImpl {

	@Override
	protected List<RepositoryAttributeBean> getDestinationRepositoryAttributes(int id) {
		// The same id is bound to both parameters of the destination statement, and each row
		// becomes one bean in the returned list.
		List<RepositoryAttributeBean> destinationRepositoryAttributes = amJdbcTemplate.query(
				"ARCHIVE#DEST_REP_ATTRIBUTES#SELECT", homePlatformId, new Object[] { new Integer(id),
						new Integer(id) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
						repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
						repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
						repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));

						// Only APPS_USERNAME and ADMIN_USERNAME values are upper-cased here, so a
						// stored value of apps comes back as APPS; every other value is kept as
						// stored.
						if ("APPS_USERNAME".equals(repositoryAttributeBean.getAttributeName())
								|| "ADMIN_USERNAME".equals(repositoryAttributeBean.getAttributeName())) {
							repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE").toUpperCase());
						} else {
							repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE"));
						}

						repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
						return repositoryAttributeBean;
					}
				});
		return destinationRepositoryAttributes;
	}

	@Override
	protected List<RepositoryAttributeBean> getSourceRepositoryAttributes(int id) {
		// Mirrors the destination lookup but uses the source statement key, again binding the id
		// twice.
		List<RepositoryAttributeBean> sourceRepositoryAttributes = amJdbcTemplate.query(
				"ARCHIVE#SRC_REP_ATTRIBUTES#SELECT", homePlatformId, new Object[] { new Integer(id),
						new Integer(id) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
						repositoryAttributeBean.setAttributeId(rs.getInt("ATTR_ID"));
						repositoryAttributeBean.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
						repositoryAttributeBean.setAttributeName(rs.getString("ATTR_NAME"));

						// The source side upper-cases one more name than the destination side:
						// STAGING_USERNAME joins the two others, so staging becomes STAGING.
						if ("STAGING_USERNAME".equals(repositoryAttributeBean.getAttributeName())
								|| "APPS_USERNAME".equals(repositoryAttributeBean.getAttributeName())
								|| "ADMIN_USERNAME".equals(repositoryAttributeBean.getAttributeName())) {
							repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE").toUpperCase());
						} else {
							repositoryAttributeBean.setAttributeValue(rs.getString("ATTR_VALUE"));
						}

						repositoryAttributeBean.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
						return repositoryAttributeBean;
					}
				});
		return sourceRepositoryAttributes;
	}

}
