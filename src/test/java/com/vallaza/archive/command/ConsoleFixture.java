/*
 * Inserts the home-repository rows the console command tests need with plain SQL, bypassing the
 * commands under test. Each insert helper draws its key from the sequence named after its table
 * and returns it, so callers can chain rows together. For example, a meta table row takes the
 * schema id, and an entity table row takes the entity and table ids. unique() gives names that
 * differ across runs and across calls within a run.
 */
package com.vallaza.archive.command;

import java.util.concurrent.atomic.AtomicInteger;

import com.vallaza.EngineTestSupport;
import com.vallaza.jdbc.AMJdbcTemplate;

/** The few home-repository rows the console tests need, inserted with plain SQL. */
final class ConsoleFixture {

	/**
	 * Appended to each unique name, so two calls landing on the same nanosecond value still
	 * differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private ConsoleFixture() {
	}

	static AMJdbcTemplate jdbc() throws Exception {
		return EngineTestSupport.homeJdbc();
	}

	static String unique(String prefix) {
		// The modulus keeps the time part to at most eight digits; for example, prefix ROLE might
		// give ROLE_12345678_3.
		return prefix + "_" + System.nanoTime() % 100000000 + "_" + SEQ.incrementAndGet();
	}

	static int nextId(String table) throws Exception {
		// Relies on a sequence named after the table with an _S suffix; for example, AM_USERS
		// draws AM_USERS_S.NEXTVAL. Any missing sequence makes the query fail.
		return jdbc().queryForInt("SELECT " + table + "_S.NEXTVAL FROM DUAL");
	}

	/** A plain repository row on the home (Oracle) platform; type 1 source, 2 destination. */
	static int repository(String name, int repTypeId, int pfvId) throws Exception {
		// PLATFORM_ID is always 1 here, which is why callers expect "/1" and the platform name
		// ORACLE for these repositories.
		int id = nextId("AM_DATA_REPOSITORY");
		jdbc().update("INSERT INTO AM_DATA_REPOSITORY (REP_ID, REP_NAME, PLATFORM_ID, REP_TYPE_ID, PRODUCT_FAMILY_VERSION_ID)"
				+ " VALUES (?, ?, 1, ?, ?)", id, name, repTypeId, pfvId);
		return id;
	}

	static int entity(String name, int pfvId, int appId) throws Exception {
		int id = nextId("XA_ENTITIES");
		// The description is derived as the name plus " desc", and appId fills
		// META_APPLICATION_ID.
		jdbc().update("INSERT INTO XA_ENTITIES (ENTITY_ID, ENTITY_NAME, ENTITY_DESC, META_APPLICATION_ID,"
				+ " PRODUCT_FAMILY_VERSION_ID) VALUES (?, ?, ?, ?, ?)", id, name, name + " desc", appId, pfvId);
		return id;
	}

	static int entityParam(int entityId, String name, String dataType) throws Exception {
		int id = nextId("XA_ENTITY_PARAMS");
		// Every parameter is stored as mandatory with order 1, so two parameters on one entity
		// would share that order.
		jdbc().update("INSERT INTO XA_ENTITY_PARAMS (ENTITY_PARAM_ID, ENTITY_ID, PARAM_NAME, PROMPT, PARAM_DATA_TYPE,"
				+ " MANDATORY_FLAG, PARAM_ORDER) VALUES (?, ?, ?, ?, ?, 'Y', 1)", id, entityId, name, name, dataType);
		return id;
	}

	static int user(String name) throws Exception {
		int id = nextId("AM_USERS");
		// The same name fills both USER_NAME and FULL_NAME.
		jdbc().update("INSERT INTO AM_USERS (USER_ID, USER_NAME, FULL_NAME) VALUES (?, ?, ?)", id, name, name);
		return id;
	}

	/** A metadata schema row; its name is the owner the report-domain builder puts before each table. */
	static int metaSchema(String name, int pfvId) throws Exception {
		int id = nextId("AM_META_SCHEMAS");
		jdbc().update("INSERT INTO AM_META_SCHEMAS (META_SCHEMA_ID, PRODUCT_FAMILY_VERSION_ID, META_SCHEMA_NAME)"
				+ " VALUES (?, ?, ?)", id, pfvId, name);
		return id;
	}

	static int metaTable(int schemaId, String name, int pfvId) throws Exception {
		int id = nextId("AM_META_TABLES");
		jdbc().update("INSERT INTO AM_META_TABLES (META_TABLE_ID, PRODUCT_FAMILY_VERSION_ID, META_SCHEMA_ID, META_TABLE_NAME)"
				+ " VALUES (?, ?, ?, ?)", id, pfvId, schemaId, name);
		return id;
	}

	static int metaColumn(int tableId, String name, String dataType, String desc, int order) throws Exception {
		int id = nextId("AM_META_COLUMNS");
		jdbc().update("INSERT INTO AM_META_COLUMNS (META_COLUMN_ID, META_TABLE_ID, META_COLUMN_NAME, META_COLUMN_DESC,"
				+ " META_COLUMN_ORDER, DATA_TYPE) VALUES (?, ?, ?, ?, ?, ?)", id, tableId, name, desc, order, dataType);
		return id;
	}

	static int entityTable(int entityId, int tableId, int insertOrder) throws Exception {
		int id = nextId("XA_ENTITY_TABLES");
		// DELETE_ORDER is set equal to the insert order.
		jdbc().update("INSERT INTO XA_ENTITY_TABLES (ENTITY_TABLE_ID, ENTITY_ID, META_TABLE_ID, INSERT_ORDER, DELETE_ORDER)"
				+ " VALUES (?, ?, ?, ?, ?)", id, entityId, tableId, insertOrder, insertOrder);
		return id;
	}
}
