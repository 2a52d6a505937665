package com.vallaza.domain.impl;

/**
 * A database repository handed to a Service (the home repository has id 0).
 */
public class DbDataRepositoryBean extends DomainImpl {

	private int repositoryId;
	private String repositoryName;
	private int platformId;

	public int getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(int repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

}
