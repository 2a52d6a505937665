package com.vallaza.domain.impl;

/**
 * One column of a database table as read from the data dictionary or built by the engine: name,
 * data type (with the owner of a user-defined type, null for built-in types), length, precision,
 * scale, nullability and whether it belongs to the primary key.
 *
 * Two beans are equal when they describe the same column definition: same name and type (both
 * ignoring case), length, precision and scale. Nullability, primary key and type owner are left
 * out. The hash uses the name only, so a bean kept as a map key (as in the column differences of
 * DBUtilsDAO) can still be found after its type or type owner is changed.
 */
public class ColumnBean extends DomainImpl {

	private static final long serialVersionUID = 1L;

	private String columnName;
	private String columnType;
	private String columnTypeOwner;
	private int length;
	private int precision;
	private int scale;
	/**
	 * True unless set: a column built without a nullability is never made NOT NULL.
	 */
	private boolean nullable = true;
	private boolean primaryKey;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnTypeOwner() {
		return columnTypeOwner;
	}

	public void setColumnTypeOwner(String columnTypeOwner) {
		this.columnTypeOwner = columnTypeOwner;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public int hashCode() {
		return columnName == null ? 0 : columnName.toUpperCase().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ColumnBean)) {
			return false;
		}
		ColumnBean other = (ColumnBean) obj;
		return equalsIgnoreCase(columnName, other.columnName) && equalsIgnoreCase(columnType, other.columnType)
				&& length == other.length && precision == other.precision && scale == other.scale;
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public String toString() {
		return columnName + " " + columnType + "(" + length + "," + precision + "," + scale + ")" + (nullable ? "" : " NOT NULL");
	}
}
