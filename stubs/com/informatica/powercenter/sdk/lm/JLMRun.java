/*
 * Stand-in for a workflow run on the workflow server (com.informatica.powercenter.sdk.lm). Not the
 * real product and no data is moved: each session of the workflow looks at its target file and reports the rows
 * found there (lines; 0 when the file does not exist) for its source and its target. A session whose target folder
 * does not exist fails with that as its first error; the workflow fails if any session failed.
 */
package com.informatica.powercenter.sdk.lm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class JLMRun implements IJLMStartWorkflowReplyDetail, IJLMWorkflowDetails {

	private final int runId;
	private final String workflowName;
	private final List<Session> sessions = new ArrayList<Session>();
	private EJLMWorkflowStatus status;

	JLMRun(int runId, String workflowName, Properties definition) {
		this.runId = runId;
		this.workflowName = workflowName;
		int count = Integer.parseInt(definition.getProperty("session.count", "0"));
		for (int i = 0; i < count; i++) {
			String prefix = "session." + i + ".";
			sessions.add(new Session(definition.getProperty(prefix + "name"), definition.getProperty(prefix + "source"),
					definition.getProperty(prefix + "target"), definition.getProperty(prefix + "targetFile")));
		}
	}

	void execute() {
		EJLMWorkflowStatus result = EJLMWorkflowStatus.SUCCEEDED;
		for (Session session : sessions) {
			session.execute();
			if (session.status != EJLMTaskStatus.SUCCEEDED) {
				result = EJLMWorkflowStatus.FAILED;
			}
		}
		status = result;
	}

	public Integer getRunId() {
		return runId;
	}

	public EJLMWorkflowStatus getWorkflowRunStatus() {
		return status;
	}

	IJLMWorkflowTasks tasksWithStatus(EJLMTaskStatus taskStatus) {
		final List<IJLMTaskTopLevelParent> found = new ArrayList<IJLMTaskTopLevelParent>();
		for (Session session : sessions) {
			if (session.status == taskStatus) {
				found.add(session);
			}
		}
		return new IJLMWorkflowTasks() {
			public IJLMTaskTopLevelParent[] getTopLevelParents() {
				return found.isEmpty() ? null : found.toArray(new IJLMTaskTopLevelParent[found.size()]);
			}
		};
	}

	IJLMTask getTask(String taskInstanceName) {
		for (Session session : sessions) {
			if (session.name.equals(taskInstanceName)) {
				return session;
			}
		}
		throw new IllegalArgumentException("Task " + taskInstanceName + " not found in workflow " + workflowName);
	}

	/** Number of lines in the file; a last line without a line break counts too. */
	static int countLines(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			int lines = 0;
			int last = -1;
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\n') {
					lines++;
				}
				last = b;
			}
			if (last != -1 && last != '\n') {
				lines++;
			}
			return lines;
		} finally {
			in.close();
		}
	}

	static class Session implements IJLMTask, IJLMTaskDetails, IJLMTaskTopLevelParent, IJLMSession, IJLMSessionDetails {

		final String name;
		final String sourceName;
		final String targetName;
		final String targetFile;
		EJLMTaskStatus status = EJLMTaskStatus.UNKNOWN;
		String firstError = "";
		int rows;

		Session(String name, String sourceName, String targetName, String targetFile) {
			this.name = name;
			this.sourceName = sourceName;
			this.targetName = targetName;
			this.targetFile = targetFile;
		}

		void execute() {
			File file = new File(targetFile);
			File dir = file.getAbsoluteFile().getParentFile();
			try {
				if (dir == null || !dir.isDirectory()) {
					throw new IOException("Target directory " + dir + " does not exist");
				}
				rows = file.isFile() ? countLines(file) : 0;
				status = EJLMTaskStatus.SUCCEEDED;
			} catch (IOException e) {
				firstError = "Session " + name + ": " + e.getMessage();
				status = EJLMTaskStatus.FAILED;
			}
		}

		public IJLMTaskDetails getTaskDetails(Object options) {
			return this;
		}

		public IJLMSession getSession(Object options) {
			return this;
		}

		public EJLMTaskType getTaskType() {
			return EJLMTaskType.SESSION_TASK;
		}

		public String getTaskInstanceName() {
			return name;
		}

		public String getTopLevelParentName() {
			return "";
		}

		public IJLMSessionDetails getSessionDetails(Object options) {
			return this;
		}

		public String getFirstErrorMsg() {
			return firstError;
		}

		public Integer getNumSrcSuccessRows() {
			return rows;
		}

		public IJLMTableStat[] getTableStatistics() {
			return new IJLMTableStat[] { new TableStat(sourceName, "source", rows), new TableStat(targetName, "target", rows) };
		}
	}

	static class TableStat implements IJLMTableStat {

		final String widgetName;
		final String widgetType;
		final int affectedRows;

		TableStat(String widgetName, String widgetType, int affectedRows) {
			this.widgetName = widgetName;
			this.widgetType = widgetType;
			this.affectedRows = affectedRows;
		}

		public String getWidgetName() {
			return widgetName;
		}

		public String getWidgetType() {
			return widgetType;
		}

		public Integer getAffectedRowsNum() {
			return affectedRows;
		}
	}
}
