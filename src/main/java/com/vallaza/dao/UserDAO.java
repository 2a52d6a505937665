package com.vallaza.dao;

import java.util.List;

import com.vallaza.domain.impl.UserRoleBean;

/** Users (AM_USERS) and their roles. */
public interface UserDAO {

	List<UserRoleBean> getUserRoles(int userId);

	/** True when the entity has no roles or the user has one of them. */
	boolean isUserHasAccesToEntity(String userId, String entityId);
}
