/*
 * Holds a constraint record and a second, r-prefixed set of the same attributes: id, table name,
 * concatenated column text and owner. Each field has its own getter and setter and nothing links
 * the two sets, so each value must be set on its own.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class MetaConstraintBean extends DomainImpl {
	/**
	 * Package-private like the rest; both int ids read 0 until set.
	 */
	int metaConstrintId;
	int rMetaConstrintId;
	String metaTableName;
	String rTableName;
	String concatConsCols;
	String rConcatConsCols;
	String owner;
	String rOwner;
	
	public int getMetaConstrintId() {
		return metaConstrintId;
	}
	public void setMetaConstrintId(int metaConstrintId) {
		this.metaConstrintId = metaConstrintId;
	}
	public int getRMetaConstrintId() {
		return rMetaConstrintId;
	}
	/**
	 * Writes rMetaConstrintId, not metaConstrintId, whatever the parameter name says; the other R
	 * setters below follow the same pattern.
	 */
	public void setRMetaConstrintId(int metaConstrintId) {
		rMetaConstrintId = metaConstrintId;
	}
	public String getMetaTableName() {
		return metaTableName;
	}
	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}
	public String getRTableName() {
		return rTableName;
	}
	public void setRTableName(String tableName) {
		rTableName = tableName;
	}
	public String getConcatConsCols() {
		return concatConsCols;
	}
	public void setConcatConsCols(String concatConsCols) {
		this.concatConsCols = concatConsCols;
	}
	
	public String getRConcatConsCols() {
		return rConcatConsCols;
	}
	public void setRConcatConsCols(String concatConsCols) {
		rConcatConsCols = concatConsCols;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getROwner() {
		return rOwner;
	}
	public void setROwner(String owner) {
		rOwner = owner;
	}
}
