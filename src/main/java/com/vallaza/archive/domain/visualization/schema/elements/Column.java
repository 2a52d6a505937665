package com.vallaza.archive.domain.visualization.schema.elements;

/**
 * A column of a table in the report-domain schema: its name, its database data type and the Java
 * type the domain exposes it as.
 */
public class Column {

	private String name;
	private String columnType;
	private String javaType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getJavaType() {
		return javaType;
	}

	public void setJavaType(String javaType) {
		this.javaType = javaType;
	}

	@Override
	public String toString() {
		return name;
	}
}
