/*
 * Reads role data from the home repository: getUserRoles turns each row of the user roles query
 * into a UserRoleBean, and isUserHasAccesToEntity decides access to an entity from two counts.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.UserDAO;
import com.vallaza.domain.impl.UserRoleBean;

/** Users' roles (AM_PRODUCT_USER_ROLES, AM_ROLES) and role access to entities (XA_ENTITY_PARTITION_ROLE). */
public class UserDAOImpl extends AMHomeDAOImpl implements UserDAO {

	public List<UserRoleBean> getUserRoles(int userId) {
		return getAmJdbcTemplate().query("CORE#USER_ROLES#SELECT", getHomePlatformId(), new Object[] { userId },
				new RowMapper<UserRoleBean>() {
					public UserRoleBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						UserRoleBean role = new UserRoleBean();
						role.setUserId(rs.getInt("USER_ID"));
						role.setRoleId(rs.getInt("ROLE_ID"));
						role.setRoleName(rs.getString("ROLE_NAME"));
						role.setRoleDescription(rs.getString("ROLE_DESCRIPTION"));
						return role;
					}
				});
	}

	public boolean isUserHasAccesToEntity(String userId, String entityId) {
		// Both ids arrive as text and are trimmed and parsed, so text that is not a whole number
		// throws NumberFormatException.
		Integer entity = Integer.valueOf(entityId.trim());
		int entityRoles = getAmJdbcTemplate().queryForInt("CORE#ENTITY_ROLES#COUNT", getHomePlatformId(),
				new Object[] { entity });
		// An entity with no roles attached is open to every user; otherwise the answer is whether
		// the user-entity role count is above zero, so 3 entity roles and 0 matches give false.
		if (entityRoles == 0) {
			return true;
		}
		return getAmJdbcTemplate().queryForInt("CORE#USER_ENTITY_ROLES#COUNT", getHomePlatformId(),
				new Object[] { entity, Integer.valueOf(userId.trim()) }) > 0;
	}
}
