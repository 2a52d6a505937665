package com.vallaza.aop;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * Writes the progress of a job step into its step log, AM_JOB_STEP_LOGS of the home repository (one
 * row per call: LOG_TEXT always; PROCESS the object worked on; INSERTED_ROWS, UPDATED_ROWS or
 * DELETED_ROWS the row count), and into the program log. Bean "amEngineLogAdvice"; its property
 * amJdbcTemplate is optional (default: the bean "amJdbcTemplate").
 */
public class AMEngineLogAdvice {

	private static final Log log = LogFactory.getLog(AMEngineLogAdvice.class);

	private static final String INSERT_LOG = "INSERT INTO AM_JOB_STEP_LOGS (JOB_STEP_LOG_ID, JOB_STEP_ID, LOG_TEXT, PROCESS, "
			+ "INSERTED_ROWS, UPDATED_ROWS, DELETED_ROWS, CREATION_DATE) VALUES (AM_JOB_STEP_LOGS_S.NEXTVAL, ?, ?, ?, ?, ?, ?, ?)";

	private JdbcTemplate amJdbcTemplate;

	public void setAmJdbcTemplate(JdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public JdbcTemplate getAmJdbcTemplate() {
		if (amJdbcTemplate == null) {
			amJdbcTemplate = (JdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
		}
		return amJdbcTemplate;
	}

	/** A free text line. */
	public void message(int jobStepId, String text) {
		write(jobStepId, text, null, null, null, null);
	}

	/** The step starts working on an object (table, index, ...). */
	public void process(int jobStepId, String name) {
		write(jobStepId, "Processing " + name, name, null, null, null);
	}

	public void insertedRows(int jobStepId, String tableName, long count) {
		write(jobStepId, tableName + ": " + count + " rows inserted", tableName, Long.valueOf(count), null, null);
	}

	public void updatedRows(int jobStepId, String tableName, int count) {
		write(jobStepId, tableName + ": " + count + " rows updated", tableName, null, Long.valueOf(count), null);
	}

	public void deletedRows(int jobStepId, String tableName, long count) {
		write(jobStepId, tableName + ": " + count + " rows deleted", tableName, null, null, Long.valueOf(count));
	}

	private void write(int jobStepId, String text, String process, Long inserted, Long updated, Long deleted) {
		if (log.isInfoEnabled()) {
			log.info("Job step " + jobStepId + ": " + text);
		}
		try {
			getAmJdbcTemplate().update(INSERT_LOG, new Object[] { Integer.valueOf(jobStepId), cut(text, 4000),
					cut(process, 240), inserted, updated, deleted, new Timestamp(System.currentTimeMillis()) });
		} catch (RuntimeException e) {
			// A log line that cannot be stored must not fail the step.
			log.error("Cannot write the log of job step " + jobStepId + ": " + e.getMessage(), e);
		}
	}

	private static String cut(String text, int max) {
		return text != null && text.length() > max ? text.substring(0, max) : text;
	}
}
