package com.vallaza.archive.services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.vallaza.EngineTestSupport;
import com.vallaza.command.SchedulerCommand;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * Test helper: H2 repositories registered in the home repository, metadata rows, and standalone
 * programs run as the console schedules them (SchedulerCommand) and the engine runs them (one
 * scheduler pass).
 */
final class Programs {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private Programs() {
	}

	static String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 100000 + "_" + COUNTER.incrementAndGet();
	}

	static AMJdbcTemplate home() throws Exception {
		return EngineTestSupport.homeJdbc();
	}

	/**
	 * Schedules the standalone program process processName with the given parameters
	 * (name, value, name, value ...), runs one scheduler pass and returns the id of the job.
	 */
	static int run(String processName, String... nameValues) throws Exception {
		int defnId = define(processName, nameValues);
		EngineTestSupport.scheduler().runOnce();
		return home().queryForInt("SELECT MAX(JOB_ID) FROM AM_JOBS WHERE DEFN_ID = ?", defnId);
	}

	/** The definition of a standalone program as the console stores it, scheduled to start now. */
	private static int define(String processName, String... nameValues) throws Exception {
		AMJdbcTemplate home = home();
		int processId = home.queryForInt("SELECT PROCESS_ID FROM AM_PROCESS WHERE PROCESS_NAME = ?", processName);
		List<ProgramParamBean> params = new ArrayList<ProgramParamBean>();
		for (int i = 0; i < nameValues.length; i += 2) {
			ProgramParamBean param = new ProgramParamBean();
			param.setProgramParamId(home.queryForInt("SELECT MIN(PP.PROGRAM_PARAM_ID) FROM AM_PROGRAM_PARAMS PP"
					+ " JOIN AM_PROCESS_STEPS PS ON PS.PROGRAM_ID = PP.PROGRAM_ID WHERE PS.PROCESS_ID = ?"
					+ " AND PP.PARAM_NAME = ?", processId, nameValues[i]));
			param.setParamName(nameValues[i]);
			param.setParamValue(nameValues[i + 1]);
			params.add(param);
		}
		ScheduleJobBean bean = new ScheduleJobBean();
		bean.setDefId(processId);
		bean.setDefName(unique(processName + " "));
		bean.setParams(params);
		SchedulerCommand command = new SchedulerCommand();
		command.createDefinitionForStandAloneProgram(bean);
		command.addScheduleBean(bean);
		command.setScheduleName(bean.getDefName());
		command.createSchedule();
		return bean.getDefId();
	}

	static String status(int jobId) throws Exception {
		return home().queryForObject("SELECT STATUS_CODE FROM AM_JOBS WHERE JOB_ID = ?", String.class, jobId);
	}

	/** The job's step logs, for failure messages. */
	static String log(int jobId) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Object line : home().queryForList("SELECT L.LOG_TEXT FROM AM_JOB_STEP_LOGS L JOIN AM_JOB_STEPS S"
				+ " ON S.JOB_STEP_ID = L.JOB_STEP_ID WHERE S.JOB_ID = ? ORDER BY L.JOB_STEP_LOG_ID", String.class,
				jobId)) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	static int stepId(int jobId) throws Exception {
		return home().queryForInt("SELECT MIN(JOB_STEP_ID) FROM AM_JOB_STEPS WHERE JOB_ID = ?", jobId);
	}

	/** Fails with the step log unless the job ended with the expected status. */
	static void assertStatus(String expected, int jobId) throws Exception {
		org.junit.Assert.assertEquals(log(jobId), expected, status(jobId));
	}

	// ------------------------------------------------------------------ repositories

	/** An H2 repository: its database, schemas APPS, STAGING, ADMIN (one user each) and its home rows. */
	static final class Repo {
		final int id;
		final String url;

		Repo(int id, String url) {
			this.id = id;
			this.url = url;
		}

		/** A connection as user (APPS, STAGING, ADMIN) in its own schema. */
		JdbcTemplate as(String user) {
			SingleConnectionDataSource ds = new SingleConnectionDataSource(url + ";SCHEMA=" + user, user,
					user.toLowerCase(), true);
			return new JdbcTemplate(ds);
		}

		Repo attr(String name, String value) throws Exception {
			home().update("INSERT INTO AM_DATA_REP_ATTR_VALUES (ATTR_VALUE_ID, REP_ID, ATTR_ID, ATTR_VALUE)"
					+ " SELECT AM_DATA_REP_ATTR_VALUES_S.NEXTVAL, ?, ATTR_ID, ? FROM AM_DATA_REP_ATTR WHERE ATTR_NAME = ?",
					id, value, name);
			return this;
		}
	}

	static Repo repository(int platformId, Integer pfvId) throws Exception {
		String name = unique("REP");
		File file = new File(new File(EngineTestSupport.home(), "data"), name.toLowerCase());
		String mode = home().queryForObject("SELECT COALESCE(H2_MODE, 'Oracle') FROM AM_PLATFORMS WHERE PLATFORM_ID = ?",
				String.class, platformId);
		String url = "jdbc:h2:file:" + file.getAbsolutePath() + ";MODE=" + mode + ";DEFAULT_NULL_ORDERING=HIGH";
		JdbcTemplate sa = new JdbcTemplate(new SingleConnectionDataSource(url, "SA", "sa", true));
		for (String user : new String[] { "APPS", "STAGING", "ADMIN" }) {
			sa.execute("CREATE USER " + user + " PASSWORD '" + user.toLowerCase() + "' ADMIN");
			sa.execute("CREATE SCHEMA " + user + " AUTHORIZATION " + user);
		}
		return register(url, platformId, pfvId, "APPS");
	}

	/** A repository without a database (file or external-storage destination): only its home row. */
	static Repo destination(int platformId) throws Exception {
		int id = home().queryForInt("SELECT AM_DATA_REPOSITORY_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO AM_DATA_REPOSITORY (REP_ID, REP_NAME, PLATFORM_ID) VALUES (?, ?, ?)", id,
				unique("REP"), platformId);
		return new Repo(id, null);
	}

	/** A repository on the database of url whose application user is appsUser (APPS or STAGING). */
	static Repo register(String url, int platformId, Integer pfvId, String appsUser) throws Exception {
		int id = home().queryForInt("SELECT AM_DATA_REPOSITORY_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO AM_DATA_REPOSITORY (REP_ID, REP_NAME, PLATFORM_ID, PRODUCT_FAMILY_VERSION_ID)"
				+ " VALUES (?, ?, ?, ?)", id, unique("REP"), platformId, pfvId);
		Repo repo = new Repo(id, url);
		repo.attr("JDBC_URL", url).attr("APPS_USERNAME", appsUser).attr("APPS_PASSWORD", appsUser.toLowerCase());
		for (String user : new String[] { "STAGING", "ADMIN" }) {
			repo.attr(user + "_USERNAME", user).attr(user + "_PASSWORD", user.toLowerCase());
		}
		return repo;
	}

	// ------------------------------------------------------------------ metadata

	/** A product family (not family 1) with one version; returns the version id. */
	static int productFamilyVersion(String name) throws Exception {
		int pf = home().queryForInt("SELECT AM_PRODUCT_FAMILY_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO AM_PRODUCT_FAMILY (PRODUCT_FAMILY_ID, PRODUCT_FAMILY_NAME) VALUES (?, ?)", pf, name);
		int pfv = home().queryForInt("SELECT AM_PRODUCT_FAMILY_VERSIONS_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO AM_PRODUCT_FAMILY_VERSIONS (PRODUCT_FAMILY_VERSION_ID, PRODUCT_FAMILY_ID,"
				+ " PRODUCT_FAMILY_VERSION_NAME) VALUES (?, ?, ?)", pfv, pf, name);
		return pfv;
	}

	/**
	 * Metadata of one table: AM_META_SCHEMAS (once per version and schema), AM_META_TABLES and
	 * AM_META_COLUMNS ("NAME TYPE LENGTH" each, length optional); returns META_TABLE_ID.
	 */
	static int metaTable(int pfv, String schema, String table, String... columns) throws Exception {
		List<Integer> schemas = home().queryForList("SELECT META_SCHEMA_ID FROM AM_META_SCHEMAS WHERE"
				+ " PRODUCT_FAMILY_VERSION_ID = ? AND META_SCHEMA_NAME = ?", Integer.class, pfv, schema);
		int schemaId;
		if (schemas.isEmpty()) {
			schemaId = home().queryForInt("SELECT AM_META_SCHEMAS_S.NEXTVAL FROM DUAL");
			home().update("INSERT INTO AM_META_SCHEMAS (META_SCHEMA_ID, PRODUCT_FAMILY_VERSION_ID, META_SCHEMA_NAME)"
					+ " VALUES (?, ?, ?)", schemaId, pfv, schema);
		} else {
			schemaId = schemas.get(0);
		}
		int tableId = home().queryForInt("SELECT AM_META_TABLES_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO AM_META_TABLES (META_TABLE_ID, PRODUCT_FAMILY_VERSION_ID, META_SCHEMA_ID,"
				+ " META_TABLE_NAME) VALUES (?, ?, ?, ?)", tableId, pfv, schemaId, table);
		int order = 1;
		for (String column : columns) {
			String[] parts = column.split(" ");
			home().update("INSERT INTO AM_META_COLUMNS (META_COLUMN_ID, META_TABLE_ID, PRODUCT_FAMILY_VERSION_ID,"
					+ " META_COLUMN_NAME, META_COLUMN_ORDER, DATA_TYPE, DATA_LENGTH) VALUES (AM_META_COLUMNS_S.NEXTVAL,"
					+ " ?, ?, ?, ?, ?, ?)", tableId, pfv, parts[0], order++, parts[1],
					parts.length > 2 ? Integer.valueOf(parts[2]) : null);
		}
		return tableId;
	}

	/** An entity of the version driven by the first table, with all the tables; returns ENTITY_ID. */
	static int entity(int pfv, String name, int... metaTableIds) throws Exception {
		int entityId = home().queryForInt("SELECT XA_ENTITIES_S.NEXTVAL FROM DUAL");
		home().update("INSERT INTO XA_ENTITIES (ENTITY_ID, ENTITY_NAME, PRODUCT_FAMILY_VERSION_ID,"
				+ " ENTITY_DRIVING_TABLE_ID) VALUES (?, ?, ?, ?)", entityId, name, pfv, metaTableIds[0]);
		int order = 1;
		for (int tableId : metaTableIds) {
			home().update("INSERT INTO XA_ENTITY_TABLES (ENTITY_TABLE_ID, ENTITY_ID, META_TABLE_ID, INSERT_ORDER,"
					+ " DELETE_ORDER) VALUES (XA_ENTITY_TABLES_S.NEXTVAL, ?, ?, ?, ?)", entityId, tableId, order,
					order);
			order++;
		}
		return entityId;
	}
}
