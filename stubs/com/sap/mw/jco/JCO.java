/*
 * Stand-in for the SAP Java connector (JCo 2, com.sap.mw.jco.JCO and its nested types). Not the real product, and
 * no SAP system is rebuilt: a client "connects" to an in-process stand-in system (SapSystem, one per host, system
 * number and client) that executes the ZINFA_* functions the archive code calls by answering from their inputs.
 * Only the members the archive code calls are here.
 */
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.List;

public class JCO {

	public static String getMiddlewareVersion() {
		return "JCo stand-in 2.1";
	}

	public static Client createClient(String client, String user, String password, String language, String host,
			String systemNumber) {
		return new Client(client, user, password, host, systemNumber);
	}

	public static ParameterList createParameterList(MetaData metaData) {
		return new ParameterList(metaData);
	}

	/** Field descriptions of a parameter list or table: names in order (the stand-in keeps every value as given). */
	public static class MetaData {

		final String name;
		final List<String> fieldNames = new ArrayList<String>();

		public MetaData(String name) {
			this.name = name;
		}

		/** Adds a field; the stand-in uses its name only. */
		public void addInfo(String fieldName, int type, int length, int byteLength, int offset, int decimals,
				Object defaultValue, Object description, int flags, Object classOrMetaData, Object extendedMetaData) {
			fieldNames.add(fieldName);
		}

		int indexOf(String fieldName) {
			return fieldNames.indexOf(fieldName);
		}
	}

	/** Named values (a table parameter list holds Tables as values). */
	public static class ParameterList {

		final MetaData metaData;
		final Object[] values;

		ParameterList(MetaData metaData) {
			this.metaData = metaData;
			this.values = new Object[metaData.fieldNames.size()];
		}

		int index(String fieldName) {
			int index = metaData.indexOf(fieldName);
			if (index < 0) {
				throw new IllegalArgumentException("Field " + fieldName + " not a member of " + metaData.name);
			}
			return index;
		}

		boolean hasField(String fieldName) {
			return metaData.indexOf(fieldName) >= 0;
		}

		public void setValue(Object value, String fieldName) {
			values[index(fieldName)] = value;
		}

		Object getValue(String fieldName) {
			return values[index(fieldName)];
		}

		/** The value as text; null when unset. */
		String getString(String fieldName) {
			Object value = getValue(fieldName);
			return value == null ? null : value.toString();
		}

		public String getString(int index) {
			Object value = values[index];
			return value == null ? null : value.toString();
		}

		public long getLong(String fieldName) {
			Object value = getValue(fieldName);
			if (value == null) {
				return 0L;
			}
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		}

		public Table getTable(String fieldName) {
			return (Table) getValue(fieldName);
		}
	}

	/** Rows of text fields with a current row; a filled table starts on its first row. */
	public static class Table {

		final List<String[]> rows = new ArrayList<String[]>();
		int row;

		void appendRow(String... fieldValues) {
			rows.add(fieldValues);
		}

		public int getNumRows() {
			return rows.size();
		}

		/** Moves to the next row; false (staying put) on the last one. */
		public boolean nextRow() {
			if (row + 1 < rows.size()) {
				row++;
				return true;
			}
			return false;
		}

		/** The fields of the current row. */
		public FieldIterator fields() {
			String[] current = rows.isEmpty() ? new String[0] : rows.get(row);
			return new FieldIterator(current);
		}
	}

	public static class Field {

		final String value;

		Field(String value) {
			this.value = value;
		}

		public String getString() {
			return value;
		}
	}

	public static class FieldIterator {

		final String[] values;
		int next;

		FieldIterator(String[] values) {
			this.values = values;
		}

		public boolean hasMoreElements() {
			return next < values.length;
		}

		public Field nextField() {
			Field field = new Field(values[next]);
			next++;
			return field;
		}
	}

	/** One call of a remote function with its import, export and table parameters. */
	public static class Function {

		final String name;
		final ParameterList importList;
		final ParameterList exportList;
		final ParameterList tableList;

		Function(String name, ParameterList importList, ParameterList exportList, ParameterList tableList) {
			this.name = name;
			this.importList = importList;
			this.exportList = exportList;
			this.tableList = tableList;
		}

		public ParameterList getImportParameterList() {
			return importList;
		}

		public ParameterList getExportParameterList() {
			return exportList;
		}

		public ParameterList getTableParameterList() {
			return tableList;
		}
	}

	/** Looks functions up in the system of a client. */
	public static class Repository {

		public Repository(String name, Client client) {
		}

		/** The function's template, or null when the system has no such function. */
		public IFunctionTemplate getFunctionTemplate(String functionName) {
			return SapSystem.getTemplate(functionName);
		}
	}

	public static class Attributes {

		final String partnerCodepage;

		Attributes(String partnerCodepage) {
			this.partnerCodepage = partnerCodepage;
		}

		public String getPartnerCodepage() {
			return partnerCodepage;
		}
	}

	public static class Client {

		final String client;
		final String user;
		final String password;
		final String host;
		final String systemNumber;
		SapSystem system;

		Client(String client, String user, String password, String host, String systemNumber) {
			this.client = client;
			this.user = user;
			this.password = password;
			this.host = host;
			this.systemNumber = systemNumber;
		}

		/** Logs on; client, user, password, host and system number must be given. */
		public void connect() {
			if (isEmpty(client) || isEmpty(user) || password == null || isEmpty(host) || isEmpty(systemNumber)) {
				throw new IllegalStateException("Logon failed: client, user, password, host and system number are required");
			}
			system = SapSystem.get(host.trim() + "/" + systemNumber.trim() + "/" + client.trim());
		}

		public void disconnect() {
			system = null;
		}

		SapSystem system() {
			if (system == null) {
				throw new IllegalStateException("Client is not connected");
			}
			return system;
		}

		/** The stand-in system is a Unicode system (codepage 4103). */
		public Attributes getAttributes() {
			system();
			return new Attributes("4103");
		}

		public void execute(Function function) {
			system().execute(function.name, function.importList, function.exportList, function.tableList);
		}

		public void execute(String functionName, ParameterList input, ParameterList output) {
			system().execute(functionName, input, output, null);
		}

		static boolean isEmpty(String value) {
			return value == null || value.trim().length() == 0;
		}
	}
}
