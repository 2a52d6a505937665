/*
 * Tests the FULL_RESTORE job on a second example entity of tickets and their notes.
 * addTicketsEntity reloads the example, creates and fills the two source tables, and registers the
 * entity's metadata in the home database only once. Each test archives the tickets opened before
 * 01/01/2020, then runs a restore definition made under the same name. It checks the job's step
 * status and that the TICKET_NOTES foreign key still refuses an orphan afterwards. The second test
 * breaks one managed table so the restore ends in error, and the constraint must still be enabled
 * again.
 */
package com.vallaza.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;

import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * FULL_RESTORE: every managed table of the archive copied back into the source, constraints disabled around the
 * copy. Its delete of existing rows goes through a database link when the table's metadata has primary keys
 * (none on H2), so it runs here on a second example entity whose metadata declares none.
 */
public class FullRestoreTest {

	/**
	 * The entity's metadata inserts in addTicketsEntity hard-code ids starting at this same value,
	 * so changing it alone would make the existence check and the inserted rows disagree.
	 */
	static final int TICKETS_ENTITY_ID = 9121;

	@Test
	public void fullRestoreCopiesTheArchivedTablesBackAndEnablesTheConstraintsAgain() throws Exception {
		EngineTestSupport.start();
		// The nanoTime suffix keeps the definition names of repeated runs distinct.
		String name = "Full restore " + System.nanoTime();
		addTicketsEntity();
		// With the date 01/01/2020, ticket 1 (2018-02-01) and ticket 2 (2019-07-01) match the
		// interim's OPENED filter and move; ticket 3 (2023-01-10) stays, as the next two asserts
		// check.
		ArchiveExample.runNow(ArchiveExample.createDefinition(name + " archive", TICKETS_ENTITY_ID, "01/01/2020", null));
		assertEquals("[1, 2]", ArchiveExample.values("arc", "SELECT TICKET_ID FROM ARCHIVE.TICKETS ORDER BY 1"));
		assertEquals("[3]", ArchiveExample.values("src", "SELECT TICKET_ID FROM APPS.TICKETS ORDER BY 1"));
		int restoreId = ArchiveExample.createRestoreDefinition("FULL_RESTORE", name, 0, null);

		int jobId = ArchiveExample.runNow(restoreId);

		assertEquals("[Full Restore=C]", ArchiveExample.jobSteps(jobId));
		// The restore puts tickets 1 and 2 back beside 3, and notes 11 and 21 back beside 31.
		assertEquals("[1, 2, 3]", ArchiveExample.values("src", "SELECT TICKET_ID FROM APPS.TICKETS ORDER BY 1"));
		assertEquals("[11, 21, 31]", ArchiveExample.values("src", "SELECT NOTE_ID FROM APPS.TICKET_NOTES ORDER BY 1"));
		// An orphan still being refused after the copy shows the constraints disabled around it
		// were enabled again.
		assertTicketNotesForeignKeyEnabled();
	}

	@Test
	public void fullRestoreEnablesTheConstraintsAgainWhenAManagedTableIsMissingInTheTarget() throws Exception {
		EngineTestSupport.start();
		String name = "Full restore missing " + System.nanoTime();
		addTicketsEntity();
		ArchiveExample.runNow(ArchiveExample.createDefinition(name + " archive", TICKETS_ENTITY_ID, "01/01/2020", null));
		// The archive gets an ORDER_LINES table while the source loses its own, so the restore
		// meets a managed table with no target.
		ArchiveExample.execute("arc", "CREATE TABLE ARCHIVE.ORDER_LINES (LINE_ID NUMBER(10))");
		ArchiveExample.execute("src", "DROP TABLE APPS.ORDER_LINES");

		int jobId = ArchiveExample.runNow(ArchiveExample.createRestoreDefinition("FULL_RESTORE", name, 0, null));

		assertEquals("[Full Restore=E]", ArchiveExample.jobSteps(jobId));
		// Even though the step ended E, the foreign key must be back on.
		assertTicketNotesForeignKeyEnabled();
	}

	/** An orphan note is refused: the foreign key of TICKET_NOTES is enabled. */
	private static void assertTicketNotesForeignKeyEnabled() throws Exception {
		try {
			// No ticket 999 exists, so only a disabled foreign key would let this row in.
			ArchiveExample.execute("src", "INSERT INTO APPS.TICKET_NOTES VALUES (99, 999, 'orphan')");
			fail("the foreign key of TICKET_NOTES is not enabled again");
		} catch (SQLException e) {
			assertEquals(23506, e.getErrorCode()); // referential integrity violated
		}
	}

	/**
	 * The example afresh plus a second entity, EXAMPLE_TICKETS (tickets opened before a date, and their notes),
	 * the same shape as the example entity but without AM_META_CONSTRAINTS rows: its metadata has no primary keys.
	 */
	static void addTicketsEntity() throws Exception {
		// The tables and rows are created on every call, after the reload, while the entity
		// metadata below goes into the home database only on the first call.
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		ArchiveExample.execute("src",
				"CREATE TABLE APPS.TICKETS (TICKET_ID NUMBER(10) PRIMARY KEY, TITLE VARCHAR2(50), OPENED DATE)");
		ArchiveExample.execute("src", "CREATE TABLE APPS.TICKET_NOTES (NOTE_ID NUMBER(10) PRIMARY KEY, "
				+ "TICKET_ID NUMBER(10) REFERENCES APPS.TICKETS, NOTE VARCHAR2(50))");
		ArchiveExample.execute("src", "INSERT INTO APPS.TICKETS VALUES (1, 'Login', DATE '2018-02-01'), "
				+ "(2, 'Print', DATE '2019-07-01'), (3, 'Mail', DATE '2023-01-10')");
		ArchiveExample.execute("src",
				"INSERT INTO APPS.TICKET_NOTES VALUES (11, 1, 'Reset'), (21, 2, 'Driver'), (31, 3, 'Quota')");
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// The home database keeps these rows between calls, so later calls skip the inserts.
		if (home.queryForInt("SELECT COUNT(*) FROM XA_ENTITIES WHERE ENTITY_ID = " + TICKETS_ENTITY_ID) > 0) {
			return;
		}
		// The tickets are inserted first and deleted last (INSERT_ORDER 1, DELETE_ORDER 2), so
		// notes never refer to a missing ticket. The steps run in BUSINESS_RULE_ORDER: create and
		// fill the interim (GC), copy tickets then notes (CTS), then delete notes then tickets
		// (DFS).
		String[] rows = {
				"INSERT INTO AM_META_TABLES (META_TABLE_ID, PRODUCT_FAMILY_VERSION_ID, META_SCHEMA_ID, META_APPLICATION_ID, "
						+ "META_TABLE_NAME) VALUES (9121, 9100, 9101, 9101, 'TICKETS'), (9122, 9100, 9101, 9101, 'TICKET_NOTES')",
				"INSERT INTO AM_META_COLUMNS (META_COLUMN_ID, META_TABLE_ID, PRODUCT_FAMILY_VERSION_ID, META_COLUMN_NAME, "
						+ "META_COLUMN_ORDER, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE_FLAG) VALUES "
						+ "(9121, 9121, 9100, 'TICKET_ID', 1, 'NUMBER', 22, 10, 0, 'N'), "
						+ "(9122, 9121, 9100, 'TITLE', 2, 'VARCHAR2', 50, NULL, NULL, 'Y'), "
						+ "(9123, 9121, 9100, 'OPENED', 3, 'DATE', 7, NULL, NULL, 'Y'), "
						+ "(9124, 9122, 9100, 'NOTE_ID', 1, 'NUMBER', 22, 10, 0, 'N'), "
						+ "(9125, 9122, 9100, 'TICKET_ID', 2, 'NUMBER', 22, 10, 0, 'Y'), "
						+ "(9126, 9122, 9100, 'NOTE', 3, 'VARCHAR2', 50, NULL, NULL, 'Y')",
				"INSERT INTO XA_ENTITIES (ENTITY_ID, ENTITY_NAME, ENTITY_DESC, META_APPLICATION_ID, PRODUCT_FAMILY_VERSION_ID, "
						+ "ENTITY_DRIVING_TABLE_ID, GC_REPORT_TYPE) VALUES (9121, 'EXAMPLE_TICKETS', 'Tickets and their notes', "
						+ "9101, 9100, 9121, 'S')",
				"INSERT INTO XA_ENTITY_TABLES (ENTITY_TABLE_ID, ENTITY_ID, META_TABLE_ID, PARENT_ENTITY_TABLE_ID, "
						+ "INSERT_ARCHIVE_STMT, DELETE_APPS_STMT, INSERT_ORDER, DELETE_ORDER) VALUES "
						+ "(9121, 9121, 9121, NULL, '" + CANDIDATE + "', '" + CANDIDATE + "', 1, 2), "
						+ "(9122, 9121, 9122, 9121, '" + CANDIDATE + "', '" + CANDIDATE + "', 2, 1)",
				"INSERT INTO XA_INTERIMS (INTERIM_ID, ENTITY_ID, PRODUCT_FAMILY_VERSION_ID, INTERIM_NAME, DRIVING_INTERIM_FLAG, "
						+ "SOURCE_FROM_CLAUSE, SOURCE_WHERE_CLAUSE) VALUES (9121, 9121, 9100, 'EX_TKT_INT', 'Y', 'APPS.TICKETS H', "
						+ "'H.OPENED < TO_DATE(:OPENED_BEFORE, ''DD-MON-YYYY'')')",
				"INSERT INTO XA_INTERIM_DEFAULT_COLUMNS (DEFAULT_COLUMN_ID, INTERIM_ID, ENTITY_ID, COLUMN_NAME, COLUMN_TYPE, "
						+ "COLUMN_ORDER, SOURCE_SELECT_VALUE, PRIMARY_KEY_COLUMN_FLAG) VALUES "
						+ "(9121, 9121, 9121, 'TICKET_ID', 'NUMBER(10)', 1, 'H.TICKET_ID', 'Y'), "
						+ "(9122, 9121, 9121, 'PURGEABLE_FLAG', 'VARCHAR2(1)', 2, '''Y''', 'N'), "
						+ "(9123, 9121, 9121, 'ORG_ID', 'NUMBER(10)', 3, 'NULL', 'N')",
				"INSERT INTO XA_ENTITY_PARAMS (ENTITY_PARAM_ID, ENTITY_ID, PARAM_NAME, PROMPT, PARAM_DATA_TYPE, MANDATORY_FLAG, "
						+ "INTERIM_ID, INTERIM_COLUMN_NAME, PARAM_ORDER) VALUES (9121, 9121, 'OPENED_BEFORE', "
						+ "'Tickets opened before (MM/DD/YYYY)', 'DATE', 'Y', 9121, 'OPENED', 1)",
				"INSERT INTO XA_ENTITY_STEPS (ENTITY_STEP_ID, ENTITY_ID, STEP_NAME, STEP_TYPE, INTERIM_ID, ENTITY_TABLE_ID, "
						+ "BUSINESS_RULE_ORDER, ALLOW_DDL) VALUES "
						+ "(9121, 9121, 'CREATE INTERIM TABLE', 'GC', 9121, NULL, 1, 'Y'), "
						+ "(9122, 9121, 'INSERT INTO INTERIM TABLE', 'GC', 9121, NULL, 2, 'Y'), "
						+ "(9123, 9121, 'INSERT INTO TABLE', 'CTS', NULL, 9121, 3, 'Y'), "
						+ "(9124, 9121, 'INSERT INTO TABLE', 'CTS', NULL, 9122, 4, 'Y'), "
						+ "(9125, 9121, 'DELETE FROM APPS', 'DFS', NULL, 9122, 5, 'Y'), "
						+ "(9126, 9121, 'DELETE FROM APPS', 'DFS', NULL, 9121, 6, 'Y')" };
		for (String row : rows) {
			home.update(row);
		}
	}

	/**
	 * The same filter serves as both the archive insert and the source delete statement of each
	 * table. Its quotes are doubled because it is spliced into a SQL string literal. The interim's
	 * PURGEABLE_FLAG default is 'Y', so every candidate ticket qualifies.
	 */
	private static final String CANDIDATE =
			"A.TICKET_ID IN (SELECT I.TICKET_ID FROM EX_TKT_INT I WHERE I.PURGEABLE_FLAG = ''Y'')";
}
