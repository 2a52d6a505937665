package com.vallaza.domain.impl;

/**
 * A database repository handed to a Service (the home repository has id 0).
 */
public class DbDataRepositoryBean extends DomainImpl {

	private int repositoryId;
	private int platformId;

	public void setRepositoryId(int repositoryId) {
		this.repositoryId = repositoryId;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

}
