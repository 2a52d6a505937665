/*
 * Stand-in for an SAP system reached through the SAP Java connector (com.sap.mw.jco). Not the real product and no
 * SAP system is rebuilt: it runs, in-process and at once, the ZINFA_* functions the archive code calls, answering
 * from their inputs, and keeps each program's log for ZINFA_RETRIEVE_RETIREMENT_LOG:
 * - ZINFA_TRIGGER_SYSTEM_PREPARE checks its inputs and logs the preparation;
 * - ZINFA_CALCULATE_REQUIRED_SPACE answers the size (MB, rounded up) of the system's table files;
 * - ZINFA_CREATE_BCP_FILES_MAIN / ZINFA_COPY_ADK_BCP_FILES_MAIN write table SAPTABNAME as BCP files
 *   BCP_FILE_PREFIX<n>.bcp (NO_OF_BCP_ROWS rows each, COL_SEP / ROW_SEP) into STAGING_PATH;
 * - ZINFA_DOWNLOAD_ATTACHMENT_MAIN copies the files of folder SAP_PATH into DWNLD_PATH.
 * The system's tables are tab-separated text files <TABNAME>.txt in the folder of setting sap.system.dir
 * (no folder: the tables are empty).
 */
package com.sap.mw.jco;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imitates an SAP system in-process: get keeps one instance per system id in a static map for the
 * life of the JVM, so the logs and the job counter last between calls, while getTemplate builds
 * input, output and tables parameter lists whose field names match what execute later reads.
 * execute is synchronized per instance and dispatches on the function name; it throws
 * IllegalArgumentException for any other name, whereas getTemplate answers null for one. Logs are
 * kept per trimmed table name, and a null name shares the preparation log. A retrieval copies the
 * pending lines into T_LOG but empties them only when I_UPDATE_LOG_CONTROL is X, so a retrieval
 * without X returns the same lines again. In the file-writing functions, I/O failures and a
 * non-numeric NO_OF_BCP_ROWS are not thrown but end the table's log with an INFA_E line, and
 * success ends it with an INFA_S line; job numbers count up from 00000001 per system and reach
 * EV_JOBNUMBER only when the output has that field.
 */
class SapSystem {

	static final String RETRIEVE_LOG = "ZINFA_RETRIEVE_RETIREMENT_LOG";
	static final String REQUIRED_SPACE = "ZINFA_CALCULATE_REQUIRED_SPACE";
	static final String PREPARE = "ZINFA_TRIGGER_SYSTEM_PREPARE";
	static final String CREATE_BCP = "ZINFA_CREATE_BCP_FILES_MAIN";
	static final String ADK_BCP = "ZINFA_COPY_ADK_BCP_FILES_MAIN";
	static final String DOWNLOAD_ATTACHMENT = "ZINFA_DOWNLOAD_ATTACHMENT_MAIN";

	private static final Map<String, SapSystem> systems = new HashMap<String, SapSystem>();

	/** Unread log lines by table name ("" for the system preparation). */
	private final Map<String, List<String>> logs = new HashMap<String, List<String>>();
	private int lastJobNumber;

	static synchronized SapSystem get(String systemId) {
		SapSystem system = systems.get(systemId);
		if (system == null) {
			system = new SapSystem();
			systems.put(systemId, system);
		}
		return system;
	}

	static IFunctionTemplate getTemplate(final String functionName) {
		final String[][] fields;
		if (RETRIEVE_LOG.equals(functionName)) {
			fields = new String[][] { { "I_UPDATE_LOG_CONTROL", "I_TABNAME" }, {}, { "T_LOG" } };
		} else if (REQUIRED_SPACE.equals(functionName)) {
			fields = new String[][] { {}, { "E_SIZE_MBYTES" }, {} };
		} else if (PREPARE.equals(functionName)) {
			fields = new String[][] { { "I_ATT_PATH", "I_ILM_ATT_PATH", "I_PACKSIZE" }, { "E_ERROR" }, {} };
		} else if (CREATE_BCP.equals(functionName) || ADK_BCP.equals(functionName)) {
			fields = new String[][] { { "SAPTABNAME", "STAGING_PATH", "BCP_FILE_PREFIX", "COL_SEP", "ROW_SEP", "NO_OF_BCP_ROWS" },
					{ "EV_JOBNUMBER" }, {} };
		} else if (DOWNLOAD_ATTACHMENT.equals(functionName)) {
			fields = new String[][] { { "TABNAME", "SAP_PATH", "DWNLD_PATH" }, { "EV_JOBNUMBER" }, {} };
		} else {
			return null;
		}
		return new IFunctionTemplate() {
			public JCO.Function getFunction() {
				JCO.ParameterList tables = list("TABLES", fields[2]);
				for (String table : fields[2]) {
					tables.setValue(new JCO.Table(), table);
				}
				return new JCO.Function(functionName, list("INPUT", fields[0]), list("OUTPUT", fields[1]), tables);
			}
		};
	}

	static JCO.ParameterList list(String name, String[] fieldNames) {
		JCO.MetaData metaData = new JCO.MetaData(name);
		for (String fieldName : fieldNames) {
			metaData.addInfo(fieldName, 0, 1024, 2048, -1, 0, null, null, 0, null, null);
		}
		return JCO.createParameterList(metaData);
	}

	/** Runs a function; unknown functions fail. */
	synchronized void execute(String functionName, JCO.ParameterList input, JCO.ParameterList output,
			JCO.ParameterList tables) {
		if (RETRIEVE_LOG.equals(functionName)) {
			String tableName = input.getString("I_TABNAME");
			List<String> lines = lines(tableName);
			JCO.Table log = tables.getTable("T_LOG");
			for (String line : lines) {
				log.appendRow(line);
			}
			if ("X".equals(input.getString("I_UPDATE_LOG_CONTROL"))) {
				lines.clear();
			}
		} else if (REQUIRED_SPACE.equals(functionName)) {
			long bytes = 0;
			File dir = dataDir();
			File[] files = dir == null ? null : dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(".txt")) {
						bytes += file.length();
					}
				}
			}
			output.setValue((bytes + 1024 * 1024 - 1) / (1024 * 1024), "E_SIZE_MBYTES");
		} else if (PREPARE.equals(functionName)) {
			prepare(input, output);
		} else if (CREATE_BCP.equals(functionName)) {
			writeBcpFiles(input, output, "SPECIAL TABLES ARE PROCESSED TO BCP WITH NO ERRORS",
					"ALERT: SPECIAL TABLES PROCESSING TO BCP FINISHED ***WITH*** ERRORS");
		} else if (ADK_BCP.equals(functionName)) {
			writeBcpFiles(input, output, "ADK FILES ARE PROCESSED TO BCP WITH NO ERRORS",
					"ALERT: ADK FILES PROCESSING TO BCP FINISHED ***WITH*** ERRORS");
		} else if (DOWNLOAD_ATTACHMENT.equals(functionName)) {
			downloadAttachments(input, output);
		} else {
			throw new IllegalArgumentException("Function module " + functionName + " not found");
		}
	}

	List<String> lines(String tableName) {
		String key = tableName == null ? "" : tableName.trim();
		List<String> lines = logs.get(key);
		if (lines == null) {
			lines = new ArrayList<String>();
			logs.put(key, lines);
		}
		return lines;
	}

	String nextJobNumber(JCO.ParameterList output) {
		String jobNumber = String.format("%08d", ++lastJobNumber);
		if (output != null && output.hasField("EV_JOBNUMBER")) {
			output.setValue(jobNumber, "EV_JOBNUMBER");
		}
		return jobNumber;
	}

	void prepare(JCO.ParameterList input, JCO.ParameterList output) {
		List<String> log = lines("");
		String attachmentPath = input.getString("I_ATT_PATH");
		String ilmAttachmentPath = input.getString("I_ILM_ATT_PATH");
		String packSize = input.getString("I_PACKSIZE");
		log.add("System preparation for retirement started");
		log.add("Attachment path: " + attachmentPath + ", ILM attachment path: " + ilmAttachmentPath + ", package size: " + packSize);
		String error = null;
		try {
			if (Integer.parseInt(packSize.trim()) <= 0) {
				error = "Package size must be greater than 0";
			}
		} catch (RuntimeException e) {
			error = "Invalid package size: " + packSize;
		}
		if (error == null && (JCO.Client.isEmpty(attachmentPath) || JCO.Client.isEmpty(ilmAttachmentPath))) {
			error = "Attachment paths are required";
		}
		if (output != null && output.hasField("E_ERROR")) {
			output.setValue(error == null ? "" : error, "E_ERROR");
		}
		if (error != null) {
			log.add(error);
			log.add("ALERT: SAP RETIREMENT PREPARATION STEP FINISHED ***WITH*** ERRORS");
		} else {
			log.add("SAP RETIREMENT PREPARATION STEP FINISHED WITH NO ERRORS");
		}
	}

	static File dataDir() {
		String dir = System.getProperty("sap.system.dir");
		return dir == null || dir.trim().length() == 0 ? null : new File(dir.trim());
	}

	void writeBcpFiles(JCO.ParameterList input, JCO.ParameterList output, String success, String failure) {
		String tableName = input.getString("SAPTABNAME");
		List<String> log = lines(tableName);
		log.add("Job " + nextJobNumber(output) + " started for table " + tableName);
		try {
			if (JCO.Client.isEmpty(tableName)) {
				throw new IOException("Parameter SAPTABNAME is required");
			}
			String stagingPath = input.getString("STAGING_PATH");
			if (JCO.Client.isEmpty(stagingPath)) {
				throw new IOException("Parameter STAGING_PATH is required");
			}
			File dir = new File(stagingPath.trim());
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create staging path " + dir);
			}
			String prefix = input.getString("BCP_FILE_PREFIX") == null ? "" : input.getString("BCP_FILE_PREFIX");
			String columnSeparator = input.getString("COL_SEP") == null ? "" : input.getString("COL_SEP");
			String rowSeparator = input.getString("ROW_SEP") == null ? "" : input.getString("ROW_SEP");
			int rowsPerFile = 0;
			String rowsSetting = input.getString("NO_OF_BCP_ROWS");
			if (!JCO.Client.isEmpty(rowsSetting)) {
				rowsPerFile = Integer.parseInt(rowsSetting.trim());
			}

			List<String[]> rows = readTable(tableName.trim());
			int fileCount = 0;
			Writer writer = null;
			try {
				for (int i = 0; i < rows.size() || fileCount == 0; i++) {
					if (writer == null || (rowsPerFile > 0 && i % rowsPerFile == 0 && i < rows.size())) {
						if (writer != null) {
							writer.close();
						}
						fileCount++;
						writer = new OutputStreamWriter(new FileOutputStream(new File(dir, prefix + fileCount + ".bcp")), "UTF-8");
					}
					if (i >= rows.size()) {
						break;
					}
					String[] row = rows.get(i);
					for (int c = 0; c < row.length; c++) {
						if (c > 0) {
							writer.write(columnSeparator);
						}
						writer.write(row[c]);
					}
					writer.write(rowSeparator);
					writer.write("\n");
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			log.add("Table " + tableName + ": " + rows.size() + " row(s) written to " + fileCount + " BCP file(s) in " + dir.getPath());
			log.add("INFA_S: " + success);
		} catch (IOException e) {
			log.add(e.getMessage());
			log.add("INFA_E: " + failure);
		} catch (NumberFormatException e) {
			log.add("Invalid NO_OF_BCP_ROWS: " + input.getString("NO_OF_BCP_ROWS"));
			log.add("INFA_E: " + failure);
		}
	}

	/** Rows of the table's file (tab-separated); none when the system has no such table. */
	static List<String[]> readTable(String tableName) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File dir = dataDir();
		File file = dir == null ? null : new File(dir, tableName + ".txt");
		if (file == null || !file.isFile()) {
			return rows;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					rows.add(line.split("\t", -1));
				}
			}
		} finally {
			reader.close();
		}
		return rows;
	}

	void downloadAttachments(JCO.ParameterList input, JCO.ParameterList output) {
		String tableName = input.getString("TABNAME");
		List<String> log = lines(tableName);
		log.add("Job " + nextJobNumber(output) + " started for attachments of " + tableName);
		try {
			String from = input.getString("SAP_PATH");
			String to = input.getString("DWNLD_PATH");
			if (JCO.Client.isEmpty(from) || !new File(from.trim()).isDirectory()) {
				throw new IOException("Attachment folder " + from + " not found");
			}
			if (JCO.Client.isEmpty(to)) {
				throw new IOException("Parameter DWNLD_PATH is required");
			}
			File target = new File(to.trim());
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new IOException("Cannot create download path " + target);
			}
			int count = 0;
			File[] files = new File(from.trim()).listFiles();
			for (File file : files == null ? new File[0] : files) {
				if (file.isFile()) {
					copy(file, new File(target, file.getName()));
					count++;
				}
			}
			log.add(count + " attachment(s) downloaded from " + from + " to " + target.getPath());
			log.add("INFA_S: ATTACHMENTS ARE DOWNLOADED WITH NO ERRORS");
		} catch (IOException e) {
			log.add(e.getMessage());
			log.add("INFA_E: ALERT: ATTACHMENTS DOWNLOAD FINISHED ***WITH*** ERRORS");
		}
	}

	static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
