/*
 * Runs archive jobs on the example orders data through the engine, then checks the results in the
 * home repository and in the example source and archive H2 databases. Each test starts the engine
 * through EngineTestSupport, loads the example scripts, builds a definition with ArchiveExample
 * and runs it. It then reads the job and step statuses, the report rows and the table contents.
 * Tests that change repository attributes or add home rows undo the change in a finally block.
 * callApiStepCalls and recordCall work as a pair: the H2 alias APPS.RECORD_CALL points at
 * recordCall, which stores each call's arguments in APPS.API_CALLS for the helper to read back.
 */
package com.vallaza.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.dao.impl.DeltekArcDuplicatesDAOImpl;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

/** The engine's main job: the README example, scheduled and run by the engine's own scheduler. */
public class ArchiveJobTest {

	@Test
	public void archivePurgeJobMovesTheCandidateRowsToTheArchive() throws Exception {
		// The engine must be running before the scripts are loaded and the definition is built,
		// because both go through its home repository.
		EngineTestSupport.start();
		File data = new File(EngineTestSupport.home(), "data");
		// Loads the example scripts into the data directory under the engine home, which is the
		// same directory the H2 URL below is built from.
		ArchiveExample.loadScripts(new File("example"), data);
		// The cutoff 01/01/2020 makes orders 1 and 2 candidates, while order 3 stays in the
		// source, as the table checks below expect.
		int defnId = ArchiveExample.createDefinition("Example old orders", "01/01/2020");
		int scheduleId = ArchiveExample.scheduleNow(defnId, "Example old orders now");

		// A single scheduler pass runs the schedule created just above, so exactly one job is
		// expected for it.
		EngineTestSupport.scheduler().runOnce();

		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		List<Integer> jobIds = jobDAO.getJobIdsForSchedule(scheduleId);
		assertEquals(1, jobIds.size());
		int jobId = jobIds.get(0);
		JobBean job = jobDAO.getJob(jobId);
		List<String> steps = new ArrayList<String>();
		for (JobStepsBean step : jobDAO.getJobSteps(jobId)) {
			steps.add(step.getStepName() + "=" + step.getStatusCode());
		}
		// All nine steps must appear in this order, each with status C.
		assertEquals("[Pre-Generate Candidates=C, Generate Candidates=C, Post-Generate Candidates=C, Build Staging=C, "
				+ "Copy to Staging=C, Validate Destination=C, Copy to Destination=C, Delete From Source=C, "
				+ "Delete from Staging=C]", steps.toString());
		assertEquals("C", job.getStatusCode());
		assertTrue(home.queryForInt("SELECT COUNT(*) FROM AM_JOB_STEP_LOGS L JOIN AM_JOB_STEPS S "
				+ "ON S.JOB_STEP_ID = L.JOB_STEP_ID WHERE S.JOB_ID = ?", new Object[] { jobId }) > 0);
		// Copy steps write row-count report rows, joined back to the job through the step report
		// and the job step.
		assertTrue(home.queryForInt("SELECT COUNT(*) FROM XA_STEP_ROWCOUNT_REPORT R JOIN AM_JOB_STEP_REPORTS P "
				+ "ON P.JOB_STEP_REPORT_ID = R.JOB_STEP_REPORT_ID JOIN AM_JOB_STEPS S ON S.JOB_STEP_ID = P.JOB_STEP_ID "
				+ "WHERE S.JOB_ID = ?", new Object[] { jobId }) > 0);

		// The %s is filled with "arc" or "src" to open either example database directly.
		String url = "jdbc:h2:file:" + data.getAbsolutePath() + "/example_%s;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
		assertEquals("[1, 2]", ids(String.format(url, "arc"), "SELECT ORDER_ID FROM ARCHIVE.ORDERS ORDER BY 1"));
		assertEquals("[11, 12, 21]", ids(String.format(url, "arc"), "SELECT LINE_ID FROM ARCHIVE.ORDER_LINES ORDER BY 1"));
		assertEquals("[3]", ids(String.format(url, "src"), "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
		assertEquals("[31, 32]", ids(String.format(url, "src"), "SELECT LINE_ID FROM APPS.ORDER_LINES ORDER BY 1"));
		// An empty list means Delete from Staging dropped every table in the STAGING schema.
		assertEquals("[]", ids(String.format(url, "src"),
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'STAGING' ORDER BY 1"));
	}

	/** Without parallel entity runs an interim table left in staging, with its index, is emptied and used again. */
	@Test
	public void archiveJobWithoutParallelEntityRunsReusesTheInterimTableLeftInStaging() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		// The interim table and its index are created in advance, as a job before this one would
		// have left them.
		ArchiveExample.execute("src", "CREATE TABLE STAGING.EX_ORD_INT (ORDER_ID NUMBER(10), PURGEABLE_FLAG VARCHAR2(1), ORG_ID NUMBER(10))");
		ArchiveExample.execute("src", "CREATE INDEX STAGING.EX_ORD_INT_N1 ON STAGING.EX_ORD_INT (ORDER_ID)");
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// Registers the index statement for interim id 9101, so the engine knows the index that
		// belongs to the reused table.
		home.update("INSERT INTO XA_INTERIM_INDEXES (INTERIM_INDEX_ID, INTERIM_ID, CREATE_INDEX_STMT)"
				+ " VALUES (9101, 9101, 'CREATE INDEX EX_ORD_INT_N1 ON EX_ORD_INT (ORDER_ID)')");
		// Parallel entity runs are turned off for this test and turned back on to Y in the finally
		// block.
		ArchiveExample.setAttribute(ArchiveExample.SOURCE_REP_ID, "PARALLEL_ENTITY_RUN", "N");
		try {
			int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("Old orders, one interim table", "01/01/2020"));

			// The step list is the failure message, which shows the step that did not end C.
			assertEquals(ArchiveExample.jobSteps(jobId), "C", ((JobDAO) AMBeanFactory.get("jobDao")).getJob(jobId).getStatusCode());
			assertEquals("[1, 2]", ArchiveExample.values("arc", "SELECT ORDER_ID FROM ARCHIVE.ORDERS ORDER BY 1"));
		} finally {
			ArchiveExample.setAttribute(ArchiveExample.SOURCE_REP_ID, "PARALLEL_ENTITY_RUN", "Y");
			home.update("DELETE FROM XA_INTERIM_INDEXES WHERE INTERIM_INDEX_ID = 9101");
		}
	}

	/** Without parallel entity runs a second job of the entity stops before it writes the interim table a paused job uses. */
	@Test
	public void generateCandidatesWithoutParallelEntityRunsLeavesTheInterimTableOfAPausedJobAlone() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		ArchiveExample.setAttribute(ArchiveExample.SOURCE_REP_ID, "PARALLEL_ENTITY_RUN", "N");
		// The ids start at -1 so that, if a run fails, the finally update matches no job.
		int paused = -1, second = -1;
		try {
			// The definition is built with "Build Staging" as its last argument, which leaves this
			// job paused with candidates 1 and 2 in STAGING.EX_ORD_INT.
			paused = ArchiveExample.runNow(ArchiveExample.createDefinition("Paused old orders " + System.nanoTime(),
					ArchiveExample.ENTITY_ID, "01/01/2020", "Build Staging"));
			// The cutoff 01/01/2024 covers every order, so this job would overwrite the interim
			// table if it were allowed to go on.
			second = ArchiveExample.runNow(ArchiveExample.createDefinition("All orders " + System.nanoTime(), "01/01/2024"));

			assertTrue(ArchiveExample.jobSteps(second), ArchiveExample.jobSteps(second).contains("Generate Candidates=E"));
			// The interim table still holds the paused job's candidates.
			assertEquals("[1, 2]", ArchiveExample.values("src", "SELECT ORDER_ID FROM STAGING.EX_ORD_INT ORDER BY 1"));
		} finally {
			ArchiveExample.setAttribute(ArchiveExample.SOURCE_REP_ID, "PARALLEL_ENTITY_RUN", "Y");
			// Sets both jobs to status T so that neither stays open after the test.
			EngineTestSupport.homeJdbc().update("UPDATE AM_JOBS SET STATUS_CODE = 'T' WHERE JOB_ID IN (?, ?)", paused, second);
		}
	}

	/** Generate Candidates with its row-count report ticked counts each table's candidates in its Simulation Report. */
	@Test
	public void generateCandidatesWithTheRowCountReportFillsTheSimulationReport() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		int defnId = ArchiveExample.createDefinition("Simulated old orders", "01/01/2020");
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// The row-count flag is set on the definition's Generate Candidates step before the job
		// runs.
		home.update("UPDATE AM_DEFN_STEPS SET ROW_COUNT_REPORT_FLAG = 'Y' WHERE DEFN_ID = ?"
				+ " AND DEFN_STEP_NAME = 'Generate Candidates'", defnId);

		int jobId = ArchiveExample.runNow(defnId);

		assertEquals(ArchiveExample.jobSteps(jobId), "C", ((JobDAO) AMBeanFactory.get("jobDao")).getJob(jobId).getStatusCode());
		// candidates of total: orders 2 of 3, lines 3 of 5
		assertEquals("[2/3, 3/5]", home.queryForList("SELECT R.ARCHIVE_ROW_COUNT || '/' || R.TOTAL_ROW_COUNT"
				+ " FROM XA_GC_ROWCOUNT_REPORT R JOIN AM_JOB_STEP_REPORTS P ON P.JOB_STEP_REPORT_ID = R.JOB_STEP_REPORT_ID"
				+ " JOIN AM_JOB_STEPS S ON S.JOB_STEP_ID = P.JOB_STEP_ID WHERE S.JOB_ID = ? AND P.REPORT_NAME = 'Simulation Report'"
				+ " ORDER BY 1", String.class, jobId).toString());
	}

	/** CALL API in Delete From Source calls the procedure once per purgeable interim row, its parameters in order. */
	@Test
	public void callApiStepCallsTheProcedureForEachPurgeableInterimRow() throws Exception {
		// Each row reads customer, the default 'archived', ORDER_ID and the interim ORDER_DATE.
		// For example, order 1 gives "Ada archived 1 2018-05-01".
		assertEquals("[Ada archived 1 2018-05-01, Bob archived 2 2019-03-15]",
				callApiStepCalls(9131, "ORDER_DATE", "H.ORDER_DATE", "Old orders through an API"));
	}

	/** CALL API binds SQL NULL for an interim column holding NULL. */
	@Test
	public void callApiStepPassesNullForANullInterimValue() throws Exception {
		// The interim SHIPPED_DATE is selected as NULL, so the date argument reaches recordCall as
		// null and prints as "null".
		assertEquals("[Ada archived 1 null, Bob archived 2 null]",
				callApiStepCalls(9171, "SHIPPED_DATE", "NULL", "Old orders through an API, no date"));
	}

	/**
	 * Runs an archive job of an orders entity (ids from entityId) whose Delete From Source calls APPS.RECORD_CALL per
	 * purgeable interim row with CUSTOMER, 'archived', ORDER_ID and the interim column dateColumn (selected as
	 * dateSelect); asserts the job ends C and returns the recorded calls.
	 */
	private static String callApiStepCalls(int entityId, String dateColumn, String dateSelect, String defnName)
			throws Exception {
		// Every id is derived from entityId. For 9131, the step is 9137, the API params are 9131
		// to 9134 and the default column is 9136, so tests with different entity ids do not
		// collide.
		ArchiveExample.addOrdersEntity(entityId, "(" + (entityId + 6) + ", " + entityId + ", 'CALL API', 'DFS', " + entityId
				+ ", NULL, 7, 'APPS.RECORD_CALL', 'Y')",
				"INSERT INTO XA_ENTITY_STEP_API_PARAMS (ENTITY_STEP_API_ID, ENTITY_STEP_ID, PARAM_NAME, PARAM_ORDER, PARAM_TYPE, "
						+ "PARAM_DATA_TYPE, PARAM_DEFAULT_VALUE, INTERIM_COLUMN_NAME) VALUES "
						+ "(" + entityId + ", " + (entityId + 6) + ", 'P_CUSTOMER', 1, 'IN', 'VARCHAR2', NULL, 'CUSTOMER'), "
						+ "(" + (entityId + 1) + ", " + (entityId + 6) + ", 'P_NOTE', 2, 'IN', 'VARCHAR2', 'archived', NULL), "
						+ "(" + (entityId + 2) + ", " + (entityId + 6) + ", 'P_ORDER_ID', 3, 'IN', 'NUMBER', NULL, 'ORDER_ID'), "
						+ "(" + (entityId + 3) + ", " + (entityId + 6) + ", 'P_ORDER_DATE', 4, 'IN', 'DATE', NULL, '" + dateColumn + "')",
				"INSERT INTO XA_INTERIM_DEFAULT_COLUMNS (DEFAULT_COLUMN_ID, INTERIM_ID, ENTITY_ID, COLUMN_NAME, COLUMN_TYPE, "
						+ "COLUMN_ORDER, SOURCE_SELECT_VALUE, PRIMARY_KEY_COLUMN_FLAG) VALUES (" + (entityId + 5) + ", " + entityId + ", "
						+ entityId + ", '" + dateColumn + "', 'DATE', 6, '" + dateSelect + "', 'N')");
		ArchiveExample.execute("src", "CREATE TABLE APPS.API_CALLS (ARGS VARCHAR2(100))");
		// The alias binds the procedure name to the static recordCall of this class, looked up by
		// class name.
		ArchiveExample.execute("src", "CREATE ALIAS APPS.RECORD_CALL FOR \"" + ArchiveJobTest.class.getName() + ".recordCall\"");

		int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition(defnName, entityId, "01/01/2020", null));

		assertEquals(ArchiveExample.jobSteps(jobId), "C", ((JobDAO) AMBeanFactory.get("jobDao")).getJob(jobId).getStatusCode());
		// Ordering by the text itself makes the list independent of the order of the calls.
		return ArchiveExample.values("src", "SELECT ARGS FROM APPS.API_CALLS ORDER BY 1");
	}

	/** The procedure APPS.RECORD_CALL of the CALL API tests: records its arguments in APPS.API_CALLS. */
	public static void recordCall(Connection con, String customer, String note, int orderId, Date orderDate) throws SQLException {
		PreparedStatement insert = con.prepareStatement("INSERT INTO APPS.API_CALLS (ARGS) VALUES (?)");
		// String concatenation turns a null date into the text "null".
		insert.setString(1, customer + " " + note + " " + orderId + " " + orderDate);
		insert.execute();
		insert.close();
	}

	/** Copy to Staging of an entity with a step of its own closes the connection it copied each table into. */
	@Test
	public void copyToStagingOfAnEntityWithAStepOfItsOwnLeavesNoConnectionUnclosed() throws Exception {
		ArchiveExample.addOrdersEntity(9181, "(9187, 9181, 'CALL API', 'DFS', 9181, NULL, 7, 'APPS.NO_OP', 'Y')");
		// Mapping the alias to Thread.yield gives a procedure that does nothing, so only the
		// connection handling is under test.
		ArchiveExample.execute("src", "CREATE ALIAS APPS.NO_OP FOR \"java.lang.Thread.yield\"");
		// The count is taken before the run and must be the same after it.
		int unclosed = ArchiveExample.unclosedConnections();

		int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("Old orders, own step", 9181, "01/01/2020", null));

		assertEquals(ArchiveExample.jobSteps(jobId), "C", ((JobDAO) AMBeanFactory.get("jobDao")).getJob(jobId).getStatusCode());
		assertEquals(unclosed, ArchiveExample.unclosedConnections());
	}

	/**
	 * The Deltek archive duplicates step (destination DBLINK_NAME blank: key by key) of a later ARCHIVE_ONLY job marks
	 * the orders already archived and leaves the others to archive.
	 */
	@Test
	public void deltekArchiveDuplicatesStepLeavesOnlyTheArchivedOrdersOut() throws Exception {
		ArchiveExample.addOrdersEntity(9141, "(9147, 9141, 'RUN PROCEDURE', 'GC', 9141, 9141, 7, 'java://"
				+ DeltekArcDuplicatesDAOImpl.class.getName() + "', 'Y')",
				"INSERT INTO XA_ENTITY_PARAMS (ENTITY_PARAM_ID, ENTITY_ID, PARAM_NAME, PROMPT, PARAM_DATA_TYPE, MANDATORY_FLAG, "
						+ "PARAM_ORDER) VALUES (9142, 9141, 'P_DELETE', 'Delete from the archive', 'VARCHAR2', 'Y', 2)");
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// A single blank DBLINK_NAME selects the key-by-key comparison. It is reset to null in the
		// finally block.
		ArchiveExample.setAttribute(ArchiveExample.ARCHIVE_REP_ID, "DBLINK_NAME", " ");
		try {
			// The first ARCHIVE_ONLY job puts orders 1 and 2 in the archive.
			ArchiveExample.runNow(ArchiveExample.createDefinition("Orders before 2020 once", "ARCHIVE_ONLY",
					ArchiveExample.ARCHIVE_REP_ID, 9141, "01/01/2020", null, false));
			assertEquals("[1, 2]", ArchiveExample.values("arc", "SELECT ORDER_ID FROM ARCHIVE.ORDERS ORDER BY 1"));
			int defnId = ArchiveExample.createDefinition("Orders before 2024 once", "ARCHIVE_ONLY", ArchiveExample.ARCHIVE_REP_ID,
					9141, "01/01/2024", null, false);
			// P_DELETE is set to N for the later job only.
			home.update("UPDATE XA_DEFN_ENTITY_PARAM_VALUES SET PARAM_VALUE = 'N' WHERE DEFN_ID = ? AND ENTITY_PARAM_ID = 9142", defnId);

			int jobId = ArchiveExample.runNow(defnId);

			assertEquals(ArchiveExample.jobSteps(jobId), "C", ((JobDAO) AMBeanFactory.get("jobDao")).getJob(jobId).getStatusCode());
			// Order 3 is added and orders 1 and 2 are not archived again.
			assertEquals("[1, 2, 3]", ArchiveExample.values("arc", "SELECT ORDER_ID FROM ARCHIVE.ORDERS ORDER BY 1"));
		} finally {
			ArchiveExample.setAttribute(ArchiveExample.ARCHIVE_REP_ID, "DBLINK_NAME", null);
		}
	}

	/**
	 * Opens a new connection as SA with an empty password, collects column 1 of every row as text,
	 * returns the values as "[a, b]" and closes the connection even when the query fails.
	 */
	private static String ids(String url, String sql) throws Exception {
		Connection con = DriverManager.getConnection(url, "SA", "");
		try {
			List<String> values = new ArrayList<String>();
			ResultSet rs = con.createStatement().executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values.toString();
		} finally {
			con.close();
		}
	}
}
