/*
 * Holds an interim table's id, name, FROM and WHERE clause text and a distinct flag as plain
 * fields with matching accessors.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class InterimTableClauseBean extends DomainImpl {
	/**
	 * The fields are package-private, so classes in this package can read or write them without
	 * going through the accessors.
	 */
	int gInterimId;

	String gInterimTableName;

	String gFromClause;

	String gWhereClause;

	boolean gDistinct;

	public String getInterimTableName() {
		return gInterimTableName;
	}

	public void setInterimTableName(String interimTableName) {
		gInterimTableName = interimTableName;
	}

	public String getFromClause() {
		return gFromClause;
	}

	public void setFromClause(String fromClause) {
		gFromClause = fromClause;
	}

	public int getInterimId() {
		return gInterimId;
	}

	public void setInterimId(int interimId) {
		gInterimId = interimId;
	}

	public boolean isDistinct() {
		return gDistinct;
	}

	/**
	 * Pairs with isDistinct; the flag stays false until this is called.
	 */
	public void setIsDistinct(boolean distinct) {
		gDistinct = distinct;
	}

	public String getWhereClause() {
		return gWhereClause;
	}

	public void setWhereClause(String whereClause) {
		gWhereClause = whereClause;
	}
}
