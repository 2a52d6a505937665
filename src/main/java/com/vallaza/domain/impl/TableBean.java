package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata table (AM_META_TABLES) of an entity with its constraints, as used to validate an
 * entity. Two beans are equal when they have the same metadata table id.
 */
public class TableBean extends DomainImpl {

	private static final long serialVersionUID = 1L;

	private long metaTableId;
	private String metaTableName;
	private String metaSchemaName;
	private boolean referenceTable;
	private boolean havingChildren;
	private boolean havingReferenceTables;
	private List<ConstraintBean> constraintList = new ArrayList<ConstraintBean>();

	public long getMetaTableId() {
		return metaTableId;
	}

	public void setMetaTableId(long metaTableId) {
		this.metaTableId = metaTableId;
	}

	public String getMetaTableName() {
		return metaTableName;
	}

	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}

	public void setMetaSchemaName(String metaSchemaName) {
		this.metaSchemaName = metaSchemaName;
	}

	/**
	 * True for a reference (look-up) table of the entity rather than one of its entity tables.
	 */
	public boolean isReferenceTable() {
		return referenceTable;
	}

	public void setHavingChildren(boolean havingChildren) {
		this.havingChildren = havingChildren;
	}

	public void setHavingReferenceTables(boolean havingReferenceTables) {
		this.havingReferenceTables = havingReferenceTables;
	}

	public List<ConstraintBean> getConstraintList() {
		return constraintList;
	}

	public void setConstraintList(List<ConstraintBean> constraintList) {
		this.constraintList = constraintList;
	}

	@Override
	public int hashCode() {
		return (int) (metaTableId ^ (metaTableId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof TableBean && ((TableBean) obj).metaTableId == metaTableId;
	}

	@Override
	public String toString() {
		return metaSchemaName + "." + metaTableName + " (" + metaTableId + ")";
	}
}
