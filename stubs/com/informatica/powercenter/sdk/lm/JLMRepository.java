/*
 * Stand-in for the workflow server's repository (com.informatica.powercenter.sdk.lm). Not the real
 * product: keeps the workflows the MappingGenerator stand-in uploads, one properties file per workflow under
 * <workflowserver.repository.dir>/<folder>/ (setting; default <am.home.dir>/tmp/workflowserver), and the runs of this
 * process in memory.
 */
package com.informatica.powercenter.sdk.lm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class JLMRepository {

	private static final AtomicInteger lastRunId = new AtomicInteger();

	/** Runs by "folder/workflow" (the latest) and by run id. */
	private static final Map<String, JLMRun> latestRuns = new HashMap<String, JLMRun>();
	private static final Map<Integer, JLMRun> runsById = new HashMap<Integer, JLMRun>();

	static File repositoryDir() {
		String dir = System.getProperty("workflowserver.repository.dir");
		if (dir == null || dir.trim().length() == 0) {
			return new File(new File(System.getProperty("am.home.dir", "."), "tmp"), "workflowserver");
		}
		return new File(dir.trim());
	}

	static String safeName(String name) {
		return String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	static File workflowFile(String folderName, String workflowName) {
		return new File(new File(repositoryDir(), safeName(folderName)), safeName(workflowName) + ".properties");
	}

	/** Adds one session task (reading one source, writing one target file) to a workflow definition. */
	public static void addSession(Properties definition, String sessionName, String sourceName, String targetName,
			String targetFile) {
		int index = Integer.parseInt(definition.getProperty("session.count", "0"));
		definition.setProperty("session." + index + ".name", sessionName);
		definition.setProperty("session." + index + ".source", sourceName);
		definition.setProperty("session." + index + ".target", targetName);
		definition.setProperty("session." + index + ".targetFile", targetFile);
		definition.setProperty("session.count", String.valueOf(index + 1));
	}

	/** Stores (or replaces) a workflow in a repository folder. */
	public static synchronized void saveWorkflow(String folderName, String workflowName, Properties definition)
			throws IOException {
		File file = workflowFile(folderName, workflowName);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create repository folder " + dir);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			definition.store(out, "Workflow " + workflowName + " of folder " + folderName);
		} finally {
			out.close();
		}
	}

	/** The stored workflow, or null when the folder has no such workflow. */
	public static synchronized Properties loadWorkflow(String folderName, String workflowName) {
		File file = workflowFile(folderName, workflowName);
		if (!file.isFile()) {
			return null;
		}
		Properties definition = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				definition.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read workflow " + workflowName + ": " + e.getMessage(), e);
		}
		return definition;
	}

	static JLMRun startRun(String folderName, String workflowName, Properties definition) {
		JLMRun run = new JLMRun(lastRunId.incrementAndGet(), workflowName, definition);
		run.execute();
		synchronized (JLMRepository.class) {
			latestRuns.put(folderName + "/" + workflowName, run);
			runsById.put(run.getRunId(), run);
		}
		return run;
	}

	/** The run with the id, or the latest run of the workflow when runId is null. */
	static synchronized JLMRun getRun(String folderName, String workflowName, Integer runId) {
		if (runId != null) {
			return runsById.get(runId);
		}
		return latestRuns.get(folderName + "/" + workflowName);
	}
}
