/*
 * Turns a table's triggers off and on for one job step, using two databases. The JdbcTemplate
 * passed in reaches the table's database, where triggers are dropped and created again.
 * getAmJdbcTemplate() reaches the home repository, where the saved CREATE statements are kept.
 * disableTriggers has to run before enableTriggers with the same job id, step id, schema and
 * table, because those four values, with schema and table upper-cased, are the key both methods
 * use for the saved rows.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.TriggerStatePersistorDAO;

/**
 * Disables triggers by dropping them (the base platform cannot switch a trigger off) and keeps
 * their CREATE statements in AM_TRIGGER_STATES until enableTriggers creates them again, so a step
 * that failed in between can still restore them.
 */
public class TriggerStatePersistorDAOImpl extends AMHomeDAOImpl implements TriggerStatePersistorDAO {

	private static final Log log = LogFactory.getLog(TriggerStatePersistorDAOImpl.class);

	/**
	 * Set through setDbUtilsDAO, which casts, so passing any DBUtilsDAO other than a
	 * DBUtilsDAOImpl fails there with a ClassCastException.
	 */
	private DBUtilsDAOImpl dbUtilsDAO;

	public void setDbUtilsDAO(DBUtilsDAO dbUtilsDAO) {
		this.dbUtilsDAO = (DBUtilsDAOImpl) dbUtilsDAO;
	}

	public void disableTriggers(int jobId, int jobStepId, JdbcTemplate jdbcTemplate, String tableName,
			String schemaName, String triggeringEvent) {
		// Keys are trigger names and values their CREATE statements for this table and event; an
		// empty map means nothing is stored or dropped.
		Map<String, String> triggers = dbUtilsDAO.getTriggerDefinitions(jdbcTemplate, schemaName, tableName,
				triggeringEvent);
		for (Map.Entry<String, String> trigger : triggers.entrySet()) {
			// stored first, so a failed drop leaves a row that enableTriggers can retry
			getAmJdbcTemplate().update("CORE#TRIGGER_STATE#INSERT", getHomePlatformId(),
					new Object[] { nextId("CORE#TRIGGER_STATE#NEXTVAL"), jobId, jobStepId, upper(schemaName),
							upper(tableName), trigger.getKey(), trigger.getValue(), JobDAOImpl.now() });
			jdbcTemplate.execute("DROP TRIGGER " + trigger.getKey());
			log.info("Trigger " + trigger.getKey() + " disabled for job step " + jobStepId);
		}
	}

	public void enableTriggers(int jobId, int jobStepId, JdbcTemplate jdbcTemplate, String tableName,
			String schemaName) {
		List<String[]> triggers = getAmJdbcTemplate().query("CORE#TRIGGER_STATES#SELECT", getHomePlatformId(),
				new Object[] { jobId, jobStepId, upper(schemaName), upper(tableName) }, new RowMapper<String[]>() {
					public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new String[] { rs.getString("TRIGGER_STATE_ID"), rs.getString("TRIGGER_NAME"),
								rs.getString("TRIGGER_DDL") };
					}
				});
		for (String[] trigger : triggers) {
			// The trigger is created again before its row is deleted, so a failing CREATE throws
			// with the row still saved, and that trigger and any after it stay for another call.
			jdbcTemplate.execute(trigger[2]);
			getAmJdbcTemplate().update("CORE#TRIGGER_STATE#DELETE", getHomePlatformId(),
					new Object[] { Integer.valueOf(trigger[0]) });
			log.info("Trigger " + trigger[1] + " enabled for job step " + jobStepId);
		}
	}

	/**
	 * Null passes through, so a null schema or table is stored as null and looked up as null.
	 */
	private static String upper(String value) {
		return value == null ? null : value.toUpperCase();
	}
}
