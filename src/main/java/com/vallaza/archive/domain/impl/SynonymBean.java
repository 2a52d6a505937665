/*
 * Carries the four parts of one synonym definition as plain strings, each set and read through its
 * accessors without checks.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * A database synonym: name points at tableOwner.tableName, over dbLink when dbLink is not null.
 */
public class SynonymBean extends DomainImpl {

	/**
	 * No field is trimmed or changed in case, so values keep the form they were set with.
	 */
	private String name;
	private String tableOwner;
	private String tableName;
	private String dbLink;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTableOwner() {
		return tableOwner;
	}

	public void setTableOwner(String tableOwner) {
		this.tableOwner = tableOwner;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDbLink() {
		return dbLink;
	}

	public void setDbLink(String dbLink) {
		this.dbLink = dbLink;
	}

}
