/*
 * Reads one platform row by id from the home repository and maps its id, name and JDBC URL into a
 * bean.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;

/** Platforms (AM_PLATFORMS). */
public class PlatformDAOImpl extends AMHomeDAOImpl implements PlatformDAO {

	/**
	 * Only these three columns are read, so any other field of the returned bean stays unset.
	 */
	public PlatformBean getPlatformDetails(int platformId) {
		return getAmJdbcTemplate().queryForObject("CORE#PLATFORM#SELECT", getHomePlatformId(),
				new Object[] { platformId }, new RowMapper<PlatformBean>() {
					public PlatformBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						PlatformBean platform = new PlatformBean();
						platform.setPlatformId(rs.getInt("PLATFORM_ID"));
						platform.setPlatformName(rs.getString("PLATFORM_NAME"));
						platform.setJdbcUrl(rs.getString("JDBC_URL"));
						return platform;
					}
				});
	}
}
