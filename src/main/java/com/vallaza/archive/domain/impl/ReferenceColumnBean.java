/*
 * Holds a reference id with a WHERE clause and the aliases of a parent table and a referenced
 * table; accessors store and return values unchanged.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class ReferenceColumnBean extends DomainImpl {

	/**
	 * Reads 0 until setRefID is called; the String fields stay null until set.
	 */
	private int refID;

	private String whereClause;

	private String parentTableAlias;

	private String refTableAlias;

	public String getParentTableAlias() {
		return parentTableAlias;
	}

	public void setParentTableAlias(String parentTableAlias) {
		this.parentTableAlias = parentTableAlias;
	}

	public int getRefID() {
		return refID;
	}

	public void setRefID(int refID) {
		this.refID = refID;
	}

	public String getRefTableAlias() {
		return refTableAlias;
	}

	public void setRefTableAlias(String refTableAlias) {
		this.refTableAlias = refTableAlias;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

}
