package com.vallaza.dao;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Disables the triggers of a table for the time of a step and enables them again afterwards. Which
 * triggers were disabled is kept in the home repository (AM_TRIGGER_STATES), so they can be enabled
 * again after a failure too.
 */
public interface TriggerStatePersistorDAO {

	/** Disables the enabled triggers of schema.table that fire on the event (DELETE, INSERT, UPDATE). */
	void disableTriggers(int jobId, int jobStepId, JdbcTemplate jdbcTemplate, String tableName,
			String schemaName, String triggeringEvent);

	/** Enables the triggers of schema.table that this job step disabled. */
	void enableTriggers(int jobId, int jobStepId, JdbcTemplate jdbcTemplate, String tableName, String schemaName);
}
