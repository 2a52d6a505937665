/*
 * Turns one or more SQL queries into CSV text on the given stream. generateReport takes the
 * queries from the parameter map or from a SQL file, writeSection runs each one on the caller's
 * connection and writes its rows, and csv quotes single fields. The caller hands over the
 * connection: it is closed after the sections are written or one fails, and also when reading the
 * file fails.
 */
package com.vallaza.dao.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a report as CSV. The report's queries are the ReportQuery and SubreportQuery1, 2, ...
 * parameters; without them, the SQL of the report file (fileName, or the class path resource
 * reports/<base name of fileName>.sql) is run; with neither, nothing is written. Each query becomes
 * one section: a header line with the column labels, then one line per row. The connection is
 * closed afterwards.
 */
public class ReportsManager {

	private static final Log log = LogFactory.getLog(ReportsManager.class);

	public void generateReport(String fileName, HashMap<String, Object> params, Connection connection,
			OutputStream out) throws Exception {
		List<String> queries = new ArrayList<String>();
		if (params != null && params.get("ReportQuery") != null) {
			queries.add(params.get("ReportQuery").toString());
			// Subreports are read from 1 upward and stop at the first missing number. With
			// SubreportQuery1 and SubreportQuery3 set, only the first is used.
			for (int i = 1; params.get("SubreportQuery" + i) != null; i++) {
				queries.add(params.get("SubreportQuery" + i).toString());
			}
		} else {
			String sql;
			try {
				sql = readReportSql(fileName);
			} catch (Exception e) {
				// The file is read outside the try below, so the connection has to be closed here
				// as well.
				connection.close();
				throw e;
			}
			if (sql != null) {
				queries.add(sql);
			}
		}
		// The writer is flushed but never closed, so the caller's stream stays open.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		try {
			for (int i = 0; i < queries.size(); i++) {
				// An empty line separates one section from the next.
				if (i > 0) {
					writer.write("\r\n");
				}
				writeSection(queries.get(i), connection, writer);
			}
			writer.flush();
		} finally {
			connection.close();
		}
	}

	private void writeSection(String sql, Connection connection, Writer writer) throws SQLException, IOException {
		log.debug("Report query: " + sql);
		Statement statement = connection.createStatement();
		try {
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			for (int i = 1; i <= count; i++) {
				// Column labels are quoted by csv the same way as the data.
				writer.write((i > 1 ? "," : "") + csv(meta.getColumnLabel(i)));
			}
			writer.write("\r\n");
			while (rs.next()) {
				for (int i = 1; i <= count; i++) {
					Object value = rs.getObject(i);
					// A SQL null becomes an empty field, and any other value is written through
					// getString.
					writer.write((i > 1 ? "," : "") + csv(value == null ? "" : rs.getString(i)));
				}
				writer.write("\r\n");
			}
		} finally {
			statement.close();
		}
	}

	private String readReportSql(String fileName) throws IOException {
		String baseName = fileName;
		// Both slash kinds are cut, and then everything from the first dot: dir/sales.v2.sql gives
		// the base name sales.
		int slash = Math.max(baseName.lastIndexOf('/'), baseName.lastIndexOf('\\'));
		baseName = baseName.substring(slash + 1);
		if (baseName.indexOf('.') > 0) {
			baseName = baseName.substring(0, baseName.indexOf('.'));
		}
		InputStream in = null;
		java.io.File file = new java.io.File(fileName);
		// A readable .sql file on disk wins. Otherwise the class path resource is tried, and null
		// from both means no report.
		if (fileName.toLowerCase().endsWith(".sql") && file.isFile()) {
			in = new java.io.FileInputStream(file);
		} else {
			in = ReportsManager.class.getClassLoader().getResourceAsStream("reports/" + baseName + ".sql");
		}
		if (in == null) {
			return null;
		}
		try {
			StringBuilder sql = new StringBuilder();
			java.io.Reader reader = new java.io.InputStreamReader(in, "UTF-8");
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0;) {
				sql.append(buffer, 0, n);
			}
			String text = sql.toString().trim();
			// One trailing semicolon is dropped because the text goes straight to executeQuery.
			return text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
		} finally {
			in.close();
		}
	}

	private static String csv(String value) {
		// A field is quoted only when it holds a comma, quote, CR or LF, and inner quotes are
		// doubled: a"b becomes "a""b".
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0) {
			return '"' + value.replace("\"", "\"\"") + '"';
		}
		return value;
	}
}
