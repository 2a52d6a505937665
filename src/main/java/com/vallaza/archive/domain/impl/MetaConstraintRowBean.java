/*
 * Holds one constraint row with every value as a String, ids included, and unlike the other beans
 * here extends no base class. Accessors store and return values unchanged.
 */
package com.vallaza.archive.domain.impl;

public class MetaConstraintRowBean {

	String rTableName;
	String metaTableName;
	/**
	 * The ids are Strings, so no numeric parsing or range check happens here.
	 */
	String rMetaConstraintId;
	String metaConstraintId;
	String rConcatCols;
	String concatConsCols;
	String metaTableId;

	public String getMetaTableId() {
		return metaTableId;
	}

	public void setMetaTableId(String metaTableId) {
		this.metaTableId = metaTableId;
	}

	public String getConcatConsCols() {
		return concatConsCols;
	}

	public void setConcatConsCols(String concatConsCols) {
		this.concatConsCols = concatConsCols;
	}

	/**
	 * Maps to the metaConstraintId field; the accessor name carries an underscore that the field
	 * lacks.
	 */
	public String getMetaConstraint_Id() {
		return metaConstraintId;
	}

	public void setMetaConstraint_Id(String metaConstraint_Id) {
		this.metaConstraintId = metaConstraint_Id;
	}

	public String getMetaTableName() {
		return metaTableName;
	}

	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}

	public String getRConcatCols() {
		return rConcatCols;
	}

	public void setRConcatCols(String concatCols) {
		rConcatCols = concatCols;
	}

	public String getRMetaConstraintId() {
		return rMetaConstraintId;
	}

	/**
	 * Despite the parameter name, sets rMetaConstraintId and leaves metaConstraintId unchanged.
	 */
	public void setRMetaConstraintId(String metaConstraintId) {
		rMetaConstraintId = metaConstraintId;
	}

	public String getRTableName() {
		return rTableName;
	}

	public void setRTableName(String tableName) {
		rTableName = tableName;
	}

}
