package com.vallaza.domain.impl;

/**
 * A platform row (AM_PLATFORMS): id, name (ORACLE, MICROSOFT_SQL_SERVER, FAS, ...) and JDBC URL pattern.
 */
public class PlatformBean extends DomainImpl {

	private int platformId;
	private String platformName;
	private String jdbcUrl;

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

}
