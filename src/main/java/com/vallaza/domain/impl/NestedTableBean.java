package com.vallaza.domain.impl;

/**
 * A nested table column and the collection type it is declared with.
 */
public class NestedTableBean extends DomainImpl {

	private String columnName;
	private String tableTypeName;
	private String tableTypeOwner;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getTableTypeName() {
		return tableTypeName;
	}

	public void setTableTypeName(String tableTypeName) {
		this.tableTypeName = tableTypeName;
	}

	public String getTableTypeOwner() {
		return tableTypeOwner;
	}

	public void setTableTypeOwner(String tableTypeOwner) {
		this.tableTypeOwner = tableTypeOwner;
	}

}
