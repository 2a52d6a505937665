package com.vallaza.domain.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table constraint from the metadata (AM_META_CONSTRAINTS): its type code (see TYPE), the table it
 * refers to for a referential constraint, the constraint it refers to, a check condition, and its
 * columns in position order.
 *
 * Two beans are equal when they have the same constraint id (META_CONSTRAINT_ID); ArchiveMetadataDAOImpl
 * relies on this to gather the rows of one constraint and to match entity constraints.
 */
public class ConstraintBean extends DomainImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Constraint type codes as stored in META_CONSTRAINT_TYPE (the Oracle dictionary codes).
	 */
	public interface TYPE {
		String REFERENTIAL = "R";
	}

	/**
	 * One column of a constraint. A constant is a fixed value taking the place of a column (the
	 * metadata row has no column id); its name then holds the value.
	 */
	public static class ConstraintColumn implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private boolean constant;

		public ConstraintColumn(String name, String dataType, boolean constant) {
			this.name = name;
			this.constant = constant;
		}

		@Override
		public String toString() {
			return constant ? "'" + name + "'" : name;
		}
	}

	/**
	 * A long, so that getId() boxes to the Long keys the DAO uses for its constraint maps.
	 */
	private long id;
	private String name;
	private String type;
	private String refSchema;
	private String refTable;
	private String checkCondition;
	private ConstraintBean refConstraint;
	private List<ConstraintColumn> constraintColumnList = new ArrayList<ConstraintColumn>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRefSchema(String refSchema) {
		this.refSchema = refSchema;
	}

	public String getRefTable() {
		return refTable;
	}

	public void setRefTable(String refTable) {
		this.refTable = refTable;
	}

	public void setCheckCondition(String checkCondition) {
		this.checkCondition = checkCondition;
	}

	public ConstraintBean getRefConstraint() {
		return refConstraint;
	}

	public void setRefConstraint(ConstraintBean refConstraint) {
		this.refConstraint = refConstraint;
	}

	/**
	 * The column list itself (never null), so callers add columns to it directly.
	 */
	public List<ConstraintColumn> getConstraintColumnList() {
		return constraintColumnList;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof ConstraintBean && ((ConstraintBean) obj).id == id;
	}

	@Override
	public String toString() {
		return name + " (" + type + ") " + constraintColumnList;
	}
}
