/*
 * Reads one repository's definition, its derived ids and its attribute rows from the home
 * repository. Each read runs a keyed statement with the home platform id and binds the repository
 * id, and the attribute lookup also binds the attribute name. Attribute rows go through one shared
 * row mapper, and both the name-to-value map and the attribute list are built from those mapped
 * beans. No method here writes, so calls can come in any order.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

/**
 * Repositories and their attribute values. Values are returned as stored (passwords stay
 * encrypted; callers decrypt them through the Encryptor).
 */
public class DataRepositoryDAOImpl extends AMHomeDAOImpl implements DataRepositoryDAO {

	/**
	 * One stateless mapper serves every attribute query. It reads nine columns by name, so each
	 * attribute statement must select all of them or mapping fails.
	 */
	private static final RowMapper<RepositoryAttributeBean> ATTRIBUTE_MAPPER = new RowMapper<RepositoryAttributeBean>() {
		public RepositoryAttributeBean mapRow(ResultSet rs, int rowNum) throws SQLException {
			RepositoryAttributeBean attribute = new RepositoryAttributeBean();
			attribute.setAttributeId(rs.getInt("ATTR_ID"));
			attribute.setAttributeValueId(rs.getInt("ATTR_VALUE_ID"));
			attribute.setAttributeName(rs.getString("ATTR_NAME"));
			attribute.setAttributeValue(rs.getString("ATTR_VALUE"));
			attribute.setAttributeDataType(rs.getString("ATTR_DATA_TYPE"));
			attribute.setAttributeDisplayElement(rs.getString("ATTR_DISPLAY_ELEMENT"));
			attribute.setAttributePrompt(rs.getString("ATTR_PROMPT"));
			attribute.setQueryOnHome(rs.getString("QUERY_ON_HOME"));
			attribute.setStatementLable(rs.getString("STATEMENT_LABEL"));
			return attribute;
		}
	};

	/**
	 * This method and the next two each return a single int from their own statement, with the
	 * repository id as the only bind value.
	 */
	public int getPlatformIdOfRepository(int repId) {
		return getAmJdbcTemplate().queryForInt("CORE#REPOSITORY_PLATFORM_ID#SELECT", getHomePlatformId(),
				new Object[] { repId });
	}

	public int getProductFamilyId(int repId) {
		return getAmJdbcTemplate().queryForInt("CORE#REPOSITORY_PRODUCT_FAMILY_ID#SELECT", getHomePlatformId(),
				new Object[] { repId });
	}

	public int getProductFamilyVersionId(int repId) {
		return getAmJdbcTemplate().queryForInt("CORE#REPOSITORY_PFV_ID#SELECT", getHomePlatformId(),
				new Object[] { repId });
	}

	/**
	 * Rows are put in query order, so if two rows share an attribute name the later value replaces
	 * the earlier one. No attributes give an empty map, not null.
	 */
	public HashMap<String, String> getRepositoryAttributeNameValue(int repId) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (RepositoryAttributeBean attribute : getRepositoryAttributes(repId)) {
			values.put(attribute.getAttributeName(), attribute.getAttributeValue());
		}
		return values;
	}

	public RepositoryAttributeBean getRepositoryAttributeValue(String attributeName, int repId) {
		List<RepositoryAttributeBean> attributes = getAmJdbcTemplate().query("CORE#REPOSITORY_ATTRIBUTE#SELECT",
				getHomePlatformId(), new Object[] { repId, attributeName }, ATTRIBUTE_MAPPER);
		// Only the first matching row is kept. No match gives null rather than an exception, so
		// callers must check for it.
		return attributes.isEmpty() ? null : attributes.get(0);
	}

	public List<RepositoryAttributeBean> getRepositoryAttributes(int repId) {
		return getAmJdbcTemplate().query("CORE#REPOSITORY_ATTRIBUTES#SELECT", getHomePlatformId(),
				new Object[] { repId }, ATTRIBUTE_MAPPER);
	}

	/**
	 * The repository id is the only bind value. The bean carries the ids of the type, platform,
	 * product and family version, plus the version name.
	 */
	public DataRepositoryDefBean getRepositoryDetails(int repId) {
		return getAmJdbcTemplate().queryForObject("CORE#REPOSITORY#SELECT", getHomePlatformId(),
				new Object[] { repId }, new RowMapper<DataRepositoryDefBean>() {
					public DataRepositoryDefBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						DataRepositoryDefBean repository = new DataRepositoryDefBean();
						repository.setRepositoryId(rs.getInt("REP_ID"));
						repository.setRepositoryName(rs.getString("REP_NAME"));
						repository.setDescription(rs.getString("REP_DESC"));
						repository.setRepTypeId(rs.getInt("REP_TYPE_ID"));
						repository.setPlatformId(rs.getInt("PLATFORM_ID"));
						repository.setProductId(rs.getInt("PRODUCT_ID"));
						repository.setPfvId(rs.getInt("PRODUCT_FAMILY_VERSION_ID"));
						repository.setPfvName(rs.getString("PRODUCT_FAMILY_VERSION_NAME"));
						return repository;
					}
				});
	}
}
