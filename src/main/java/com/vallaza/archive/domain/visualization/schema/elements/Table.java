package com.vallaza.archive.domain.visualization.schema.elements;

/**
 * A table of the report-domain schema, named by its schema (owner) and table name. Its normalized
 * name is "SCHEMA_TABLE" with every character that cannot appear in an identifier turned into '_';
 * for plain names it is the id SchemaXMLBuilder gives the table's jdbcTable resource, so join
 * strings can refer to it. Its alias is that normalized name.
 */
public class Table {

	private String schema;
	private String name;

	/**
	 * @param schema the schema (owner) of the table
	 */
	public Table(String schema) {
		this.schema = schema;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "SCHEMA_TABLE", or only the table name when no schema is known, made safe for an identifier.
	 */
	public String getNormalizedName() {
		String qualified = (schema == null || schema.length() == 0) ? name : schema + "_" + name;
		return normalize(qualified);
	}

	/**
	 * The normalized name.
	 */
	public String getAlias() {
		return getNormalizedName();
	}

	public String getNormalizedAlias() {
		return normalize(getAlias());
	}

	/**
	 * Keeps letters, digits, '_' and '$'; every other character becomes '_'. A leading digit gets a
	 * '_' in front. Null stays null.
	 */
	static String normalize(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder str = new StringBuilder(value.length() + 1);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			str.append(Character.isLetterOrDigit(c) || c == '_' || c == '$' ? c : '_');
		}
		if (str.length() > 0 && Character.isDigit(str.charAt(0))) {
			str.insert(0, '_');
		}
		return str.toString();
	}

	@Override
	public String toString() {
		return schema + "." + name;
	}
}
