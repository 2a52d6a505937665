/*
 * Holds one repository definition filled through setters; of its eight fields only the repository
 * name, repository type id and product family version id have getters, so the rest can be set but
 * not read back through this class.
 */
package com.vallaza.domain.impl;

/**
 * Definition row of a data repository (AM_DATA_REPOSITORIES) with its product family version.
 */
public class DataRepositoryDefBean extends DomainImpl {

	private int repositoryId;
	private String repositoryName;
	private String description;
	private int repTypeId;
	private int platformId;
	private int productId;
	/**
	 * pfvId and pfvName are set separately, and nothing here keeps them describing the same
	 * version.
	 */
	private int pfvId;
	private String pfvName;

	public void setRepositoryId(int repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRepTypeId() {
		return repTypeId;
	}

	public void setRepTypeId(int repTypeId) {
		this.repTypeId = repTypeId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getPfvId() {
		return pfvId;
	}

	public void setPfvId(int pfvId) {
		this.pfvId = pfvId;
	}

	public void setPfvName(String pfvName) {
		this.pfvName = pfvName;
	}

}
