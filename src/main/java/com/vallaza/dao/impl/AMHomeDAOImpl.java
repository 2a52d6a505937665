package com.vallaza.dao.impl;

import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * Base of the DAOs that work on the home repository: holds its AMJdbcTemplate and the home
 * platform id (statement keys are resolved for that platform). Bean amhomeDao is one of these.
 */
public class AMHomeDAOImpl {

	private AMJdbcTemplate amJdbcTemplate;

	private int homePlatformId = 1;

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/** The next value of the sequence statement key (a SELECT seq.NEXTVAL FROM DUAL). */
	protected int nextId(String sequenceKey) {
		return getAmJdbcTemplate().queryForInt(sequenceKey, getHomePlatformId(), new Object[] {});
	}

	protected static boolean isFlag(String value) {
		return "Y".equalsIgnoreCase(value);
	}

	protected static String flag(boolean value) {
		return value ? "Y" : "N";
	}
}
