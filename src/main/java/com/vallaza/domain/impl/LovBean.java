package com.vallaza.domain.impl;

import java.util.List;

/**
 * A list of values: the SQL that fetches it, the bind values for that SQL in order, and the platform
 * id (as text) the SQL is written for.
 */
public class LovBean extends DomainImpl {

	private int lovId;
	private String lovSQL;
	private List<Object> lovParams;
	private String platformId;

	public int getLovId() {
		return lovId;
	}

	public void setLovId(int lovId) {
		this.lovId = lovId;
	}

	public String getLovSQL() {
		return lovSQL;
	}

	public void setLovSQL(String lovSQL) {
		this.lovSQL = lovSQL;
	}

	public List<Object> getLovParams() {
		return lovParams;
	}

	public void setLovParams(List<Object> lovParams) {
		this.lovParams = lovParams;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

}
