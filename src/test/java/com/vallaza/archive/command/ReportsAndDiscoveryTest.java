/*
 * Tests start the engine once, then draw a repository id and create one meta schema that every
 * test in the class shares. Fixture rows are written straight through JDBC, and the report,
 * discovery and schema-XML components are fetched from AMBeanFactory or constructed directly and
 * checked on what they return. rowCountJob builds a three-step job with row-count reports, which
 * report() renders into memory and splits into lines. joinedEntity builds a two-table entity with
 * a primary key, a foreign key and a join row, and feeds both the discovery tests and the
 * schema-XML tests. Each fixture name comes from ConsoleFixture.unique.
 */
package com.vallaza.archive.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.dao.ArchiveReportsDAO;
import com.vallaza.archive.dao.ArchiveWebReportsDAO;
import com.vallaza.archive.dao.DiscoveryDAO;
import com.vallaza.archive.dao.impl.ArchiveWebReportsDAOImpl;
import com.vallaza.archive.domain.visualization.schema.xml.SchemaXMLBuilder;
import com.vallaza.factory.AMBeanFactory;

/** Console reports of a job, discovery look-ups and the report-domain schema XML of an entity. */
public class ReportsAndDiscoveryTest {

	/**
	 * Id drawn from the AM_DATA_REPOSITORY id source and passed as the repository argument to
	 * every metadata fixture in this class.
	 */
	private static int pfv;
	/**
	 * Shared by all tests, so each meta table created by rowCountJob and joinedEntity lands in
	 * this one schema.
	 */
	private static int schemaId;
	/**
	 * The schema-XML test expects table ids in the form schemaName + "_" + tableName.
	 */
	private static String schemaName;

	@BeforeClass
	public static void setUp() throws Exception {
		// Started before any id is drawn or any bean is fetched from the factory.
		EngineTestSupport.start();
		pfv = ConsoleFixture.nextId("AM_DATA_REPOSITORY");
		schemaName = ConsoleFixture.unique("SCH");
		schemaId = ConsoleFixture.metaSchema(schemaName, pfv);
	}

	/** An ARCHIVE_PURGE job whose three steps each report row counts of one table: {jobId, ctdStepId}. */
	private static int[] rowCountJob(String table, String[] status, String[] flag, long[][] counts) throws Exception {
		// Each call adds a new meta table to the shared schema, so each test reports on a table of
		// its own.
		int tableId = ConsoleFixture.metaTable(schemaId, table, pfv);
		int defnId = ConsoleFixture.nextId("AM_DEFN");
		String name = ConsoleFixture.unique("RCDEFN");
		ConsoleFixture.jdbc().update("INSERT INTO AM_DEFN (DEFN_ID, DEFN_NAME, PROCESS_ID) VALUES (?, ?, 3)", defnId, name);
		int jobId = ConsoleFixture.nextId("AM_JOBS");
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOBS (JOB_ID, JOB_NAME, DEFN_ID, STATUS_CODE) VALUES (?, ?, ?, 'C')",
				jobId, name + " job", defnId);
		// programs and steps are parallel arrays indexed by i, as are status, flag and counts, so
		// each of those must hold at least three entries; step i gets STEP_SEQ i + 1.
		int[] programs = { 3, 7, 5 };
		String[] steps = { "Copy to Staging", "Delete From Source", "Copy to Destination" };
		// Overwritten on each pass, so the returned id is the job step of the last step, "Copy to
		// Destination".
		int stepId = 0;
		for (int i = 0; i < 3; i++) {
			// The row-count flag sits on the definition step, while the status sits on the job
			// step, so the two can be varied separately.
			ConsoleFixture.jdbc().update("INSERT INTO AM_DEFN_STEPS (DEFN_STEP_ID, DEFN_ID, PROGRAM_ID, DEFN_STEP_NAME, STEP_SEQ,"
					+ " ROW_COUNT_REPORT_FLAG) VALUES (?, ?, ?, ?, ?, ?)", ConsoleFixture.nextId("AM_DEFN_STEPS"),
					defnId, programs[i], steps[i], i + 1, flag[i]);
			stepId = ConsoleFixture.nextId("AM_JOB_STEPS");
			ConsoleFixture.jdbc().update("INSERT INTO AM_JOB_STEPS (JOB_STEP_ID, JOB_ID, PROGRAM_ID, STEP_NAME, STEP_SEQ, STATUS_CODE)"
					+ " VALUES (?, ?, ?, ?, ?, ?)", stepId, jobId, programs[i], steps[i], i + 1, status[i]);
			// Each job step gets its own report row named 'Rowcount Report', and one row-count
			// line that ties it to the table with pre count counts[i][0] and post count
			// counts[i][1].
			int reportId = ConsoleFixture.nextId("AM_JOB_STEP_REPORTS");
			ConsoleFixture.jdbc().update("INSERT INTO AM_JOB_STEP_REPORTS (JOB_STEP_REPORT_ID, JOB_STEP_ID, REPORT_NAME)"
					+ " VALUES (?, ?, 'Rowcount Report')", reportId, stepId);
			ConsoleFixture.jdbc().update("INSERT INTO XA_STEP_ROWCOUNT_REPORT (STEP_ROWCOUNT_REPORT_ID, JOB_STEP_REPORT_ID,"
					+ " META_TABLE_ID, PRE_STEP_ROW_COUNT, POST_STEP_ROW_COUNT) VALUES (?, ?, ?, ?, ?)",
					ConsoleFixture.nextId("XA_STEP_ROWCOUNT_REPORT"), reportId, tableId,
					counts[i][0], counts[i][1]);
		}
		return new int[] { jobId, stepId };
	}

	/**
	 * Writes the named report for the given job, step and user into a memory buffer, decodes it as
	 * UTF-8 and splits it on CRLF; String.split drops trailing empty strings, so a final CRLF adds
	 * no empty line.
	 */
	private static String[] report(int jobId, int jobStepId, String reportName, int userId) throws Exception {
		ArchiveWebReportsDAOImpl dao = (ArchiveWebReportsDAOImpl) AMBeanFactory.get(ArchiveWebReportsDAO.BEAN_NAME);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dao.generateWebReport(jobId, jobStepId, reportName, out, userId);
		return out.toString("UTF-8").split("\r\n");
	}

	/**
	 * One {pre, post} pair per step in order: staging 0 to 10, source 10 to 2, destination 0 to 7.
	 */
	private static final long[][] COUNTS = { { 0, 10 }, { 10, 2 }, { 0, 7 } };

	@Test
	public void rowCountReportComparesDeletedAndCopiedRows() throws Exception {
		String table = ConsoleFixture.unique("RC_ORDERS");
		int[] job = rowCountJob(table, new String[] { "C", "C", "C" }, new String[] { "Y", "Y", "Y" }, COUNTS);

		// The step id passed is that of the last step, as returned by rowCountJob.
		String[] lines = report(job[0], job[1], "Rowcount Report", 1);

		// The second line holds the job name, which rowCountJob always ends with " job".
		assertTrue(Arrays.toString(lines), lines[1].contains(" job,"));
		// staging 0 -> 10, source 10 -> 2 (8 deleted), destination 0 -> 7 (7 copied): one row short
		assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains(table + ",0,10,10,2,0,7,1"));
	}

	@Test
	public void rowCountReportLeavesOutUnflaggedAndIncompleteSteps() throws Exception {
		String table = ConsoleFixture.unique("RC_LINES");
		// delete from source failed; copy to destination has no row-count flag
		int[] job = rowCountJob(table, new String[] { "C", "E", "C" }, new String[] { "Y", "Y", "N" }, COUNTS);

		String[] lines = report(job[0], job[1], "Rowcount Report", 1);

		// With the delete step in status 'E' and the copy-to-destination step flagged 'N', only
		// the staging pair 0,10 is filled and the five fields after it stay empty.
		assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains(table + ",0,10,,,,,"));
	}

	/** Reports a program stored as a file are written as stored (the retention one to a retention administrator). */
	@Test
	public void storedReportsAreWrittenAsStored() throws Exception {
		// The job here only supplies a job step to store files against; its row counts are never
		// asserted.
		int[] job = rowCountJob(ConsoleFixture.unique("ST_ORDERS"), new String[] { "C", "C", "C" },
				new String[] { "Y", "Y", "Y" }, COUNTS);
		int userId = ConsoleFixture.user(ConsoleFixture.unique("RETUSER"));
		int roleId = ConsoleFixture.nextId("AM_ROLES");
		// The role is given the description 'Retention Administrator', and the user is linked to
		// it on the next insert.
		ConsoleFixture.jdbc().update("INSERT INTO AM_ROLES (ROLE_ID, ROLE_NAME, ROLE_DESCRIPTION) VALUES (?, ?,"
				+ " 'Retention Administrator')", roleId, ConsoleFixture.unique("RETROLE"));
		ConsoleFixture.jdbc().update("INSERT INTO AM_PRODUCT_USER_ROLES (PRODUCT_USER_ROLE_ID, USER_ID, ROLE_ID) VALUES (?, ?, ?)",
				ConsoleFixture.nextId("AM_PRODUCT_USER_ROLES"), userId, roleId);
		// ENTITY_ID is set on the last job step and points to a freshly created entity.
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOB_STEP_PARAMS (JOB_STEP_PARAM_ID, JOB_STEP_ID, PARAM_NAME,"
				+ " PROGRAM_PARAM_VALUE) VALUES (?, ?, 'ENTITY_ID', ?)", ConsoleFixture.nextId("AM_JOB_STEP_PARAMS"), job[1],
				"" + ConsoleFixture.entity(ConsoleFixture.unique("RET_ENTITY"), pfv, 1));
		ArchiveReportsDAO reports = (ArchiveReportsDAO) AMBeanFactory.get(ArchiveReportsDAO.BEAN_NAME);
		for (String name : new String[] { "Index Columns", "Migrated Tables Row Count Report", "Retention Modification Report" }) {
			// The stored content is two CRLF-separated lines, so output written as stored splits
			// back into exactly [REPORT, name].
			reports.storeFileToHomeDB(job[1], name, ("REPORT\r\n" + name).getBytes("UTF-8"));

			assertEquals("[REPORT, " + name + "]", Arrays.toString(report(job[0], job[1], name, userId)));
		}
	}

	/** Two tables of one entity: a driving ORDERS table and its LINES child joined on ORDER_ID. */
	private static int[] joinedEntity(String entityName, String parent, String child) throws Exception {
		int entityId = ConsoleFixture.entity(entityName, pfv, 1);
		int parentId = ConsoleFixture.metaTable(schemaId, parent, pfv);
		int childId = ConsoleFixture.metaTable(schemaId, child, pfv);
		// Makes the parent the entity's driving table.
		ConsoleFixture.jdbc().update("UPDATE XA_ENTITIES SET ENTITY_DRIVING_TABLE_ID = ? WHERE ENTITY_ID = ?", parentId, entityId);
		// Only ORDER_ID of the parent gets a description; ORDERED_ON's null description is what
		// the discovery test expects to fall back to "table.column".
		ConsoleFixture.metaColumn(parentId, "ORDER_ID", "NUMBER", "Order number", 1);
		ConsoleFixture.metaColumn(parentId, "ORDERED_ON", "DATE", null, 2);
		ConsoleFixture.metaColumn(childId, "LINE_ID", "INTEGER", null, 1);
		ConsoleFixture.metaColumn(childId, "ORDER_ID", "NUMBER", null, 2);
		ConsoleFixture.entityTable(entityId, parentId, 1);
		ConsoleFixture.entityTable(entityId, childId, 2);
		// Both ids are drawn before either insert because the foreign key row refers to pk through
		// R_META_CONSTRAINT_ID.
		int pk = ConsoleFixture.nextId("AM_META_CONSTRAINTS");
		int fk = ConsoleFixture.nextId("AM_META_CONSTRAINTS");
		ConsoleFixture.jdbc().update("INSERT INTO AM_META_CONSTRAINTS (META_CONSTRAINT_ID, META_TABLE_ID, META_TABLE_NAME,"
				+ " META_CONSTRAINT_NAME, META_CONSTRAINT_TYPE) VALUES (?, ?, ?, ?, 'P')", pk, parentId, parent, parent + "_PK");
		ConsoleFixture.jdbc().update("INSERT INTO AM_META_CONSTRAINTS (META_CONSTRAINT_ID, META_TABLE_ID, META_TABLE_NAME,"
				+ " META_CONSTRAINT_NAME, META_CONSTRAINT_TYPE, R_META_CONSTRAINT_ID) VALUES (?, ?, ?, ?, 'R', ?)",
				fk, childId, child, child + "_FK", pk);
		// Both constraints list ORDER_ID at position 1, which pairs the parent and child columns
		// for the join.
		ConsoleFixture.jdbc().update("INSERT INTO AM_META_CONS_COLUMNS (META_CONS_COL_ID, META_CONSTRAINT_ID, META_COLUMN_NAME,"
				+ " POSITION) VALUES (?, ?, 'ORDER_ID', 1)", ConsoleFixture.nextId("AM_META_CONS_COLUMNS"), pk);
		ConsoleFixture.jdbc().update("INSERT INTO AM_META_CONS_COLUMNS (META_CONS_COL_ID, META_CONSTRAINT_ID, META_COLUMN_NAME,"
				+ " POSITION) VALUES (?, ?, 'ORDER_ID', 1)", ConsoleFixture.nextId("AM_META_CONS_COLUMNS"), fk);
		// The join row uses the foreign key constraint with the parent on the parent side and
		// JOIN_ORDER 1.
		ConsoleFixture.jdbc().update("INSERT INTO XA_ENTITY_JOINS (ENTITY_JOIN_ID, ENTITY_ID, META_CONSTRAINT_ID,"
				+ " PARENT_META_TABLE_ID, CHILD_META_TABLE_ID, JOIN_ORDER) VALUES (?, ?, ?, ?, ?, 1)",
				ConsoleFixture.nextId("XA_ENTITY_JOINS"), entityId, fk, parentId, childId);
		// Returned as {entityId, parentId, childId}; the tests shown read only the entity id.
		return new int[] { entityId, parentId, childId };
	}

	@Test
	public void discoveryListsEntityTablesColumnsAndDescriptions() throws Exception {
		String parent = ConsoleFixture.unique("DSC_ORDERS");
		String child = ConsoleFixture.unique("DSC_LINES");
		int[] entity = joinedEntity(ConsoleFixture.unique("DSC_ENTITY"), parent, child);
		DiscoveryDAO discovery = (DiscoveryDAO) AMBeanFactory.get(DiscoveryDAO.BEAN_NAME);

		// Compared as a list, so the order counts: parent then child, matching entity-table
		// sequence 1 then 2.
		assertEquals(Arrays.asList(parent, child), discovery.getTables(entity[0]));
		Map<String, String> columns = discovery.getColumns(parent);
		// Exactly the two columns added to the parent by joinedEntity, keyed by name with the data
		// type as value.
		assertEquals(2, columns.size());
		assertEquals("DATE", columns.get("ORDERED_ON"));
		assertEquals("Order number", discovery.getColumnDesc(parent, "ORDER_ID"));
		// A column with no stored description comes back as table name, a dot and the column name.
		assertEquals(parent + ".ORDERED_ON", discovery.getColumnDesc(parent, "ORDERED_ON"));
	}

	@Test
	public void discoverySearchCriteriaHoldTheUsersActivePolicies() throws Exception {
		int userId = ConsoleFixture.user(ConsoleFixture.unique("DSCUSER"));
		int roleId = ConsoleFixture.nextId("AM_ROLES");
		// Unlike the retention test, this role is inserted without a description.
		ConsoleFixture.jdbc().update("INSERT INTO AM_ROLES (ROLE_ID, ROLE_NAME) VALUES (?, ?)", roleId, ConsoleFixture.unique("DSCROLE"));
		ConsoleFixture.jdbc().update("INSERT INTO AM_PRODUCT_USER_ROLES (PRODUCT_USER_ROLE_ID, USER_ID, ROLE_ID) VALUES (?, ?, ?)",
				ConsoleFixture.nextId("AM_PRODUCT_USER_ROLES"), userId, roleId);
		String[] policies = { ConsoleFixture.unique("A_POL"), ConsoleFixture.unique("B_POL"), ConsoleFixture.unique("C_POL") };
		for (int i = 0; i < policies.length; i++) {
			int policyId = ConsoleFixture.nextId("XA_POLICY");
			ConsoleFixture.jdbc().update("INSERT INTO XA_POLICY (POLICY_ID, POLICY_NAME) VALUES (?, ?)", policyId, policies[i]);
			// the third policy's role assignment has ended
			ConsoleFixture.jdbc().update("INSERT INTO XA_POLICY_ROLE (POLICY_ROLE_ID, POLICY_ID, ROLE_ID, END_DATE_ACTIVE)"
					+ " VALUES (?, ?, ?, " + (i == 2 ? "SYSDATE - 1" : "NULL") + ")",
					ConsoleFixture.nextId("XA_POLICY_ROLE"), policyId, roleId);
		}
		DiscoveryDAO discovery = (DiscoveryDAO) AMBeanFactory.get(DiscoveryDAO.BEAN_NAME);

		// Only the first two policies appear, quoted and joined with OR in insert order; the ended
		// third one is left out.
		assertEquals("\"XA_POLICY.POLICY_NAME\"=\"" + policies[0] + "\" OR \"XA_POLICY.POLICY_NAME\"=\"" + policies[1] + "\"",
				discovery.getImplicitAdditionalSearchCriteriaAsString(userId));
	}

	@Test
	public void schemaXmlHoldsBothTablesTheirFieldsAndTheJoin() throws Exception {
		String entityName = ConsoleFixture.unique("VIS_ENTITY");
		String parent = ConsoleFixture.unique("VIS_ORDERS");
		String child = ConsoleFixture.unique("VIS_LINES");
		int[] entity = joinedEntity(entityName, parent, child);

		// Built with the entity id, its name, data source "ds1" and the home JDBC access; the
		// returned path is read back in full as UTF-8.
		String path = new SchemaXMLBuilder().build(entity[0], entityName, "ds1", EngineTestSupport.homeJdbc());

		String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		String parentId = schemaName + "_" + parent;
		String childId = schemaName + "_" + child;
		assertTrue(xml, xml.contains("id=\"" + parentId + "\""));
		assertTrue(xml, xml.contains("id=\"" + childId + "\""));
		// Declared types map DATE to java.sql.Date and INTEGER to java.lang.Integer.
		assertTrue(xml, xml.contains("id=\"ORDERED_ON\" type=\"java.sql.Date\""));
		assertTrue(xml, xml.contains("id=\"LINE_ID\" type=\"java.lang.Integer\""));
		// ORDER_ID exists in both tables, so the child's field is checked in its table-qualified
		// form.
		assertTrue(xml, xml.contains("id=\"" + childId + ".ORDER_ID\""));
		// The join clause names the child id twice and compares the parent's and child's ORDER_ID
		// with ==.
		assertTrue(xml, xml.contains(" join " + childId + " " + childId + " on (" + parentId + ".ORDER_ID == " + childId
				+ ".ORDER_ID)"));
	}

	@Test
	public void schemaXmlOfTheHomeRepositoryIsNamedAfterTheEntity() throws Exception {
		String entityName = ConsoleFixture.unique("VIS_HOME");
		int[] entity = joinedEntity(entityName, ConsoleFixture.unique("VIS_HDR"), ConsoleFixture.unique("VIS_DTL"));
		// Fetched from the factory under "schemaXMLBuilder"; the two-argument build takes only the
		// entity id and data source.
		SchemaXMLBuilder builder = (SchemaXMLBuilder) AMBeanFactory.get("schemaXMLBuilder");

		String path = builder.build(entity[0], "ds1");

		// The written file takes the entity's name plus ".xml" and must not be empty.
		assertEquals(entityName + ".xml", new File(path).getName());
		assertTrue(new File(path).length() > 0);
	}
}
