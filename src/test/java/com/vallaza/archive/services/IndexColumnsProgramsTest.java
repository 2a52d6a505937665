/*
 * Runs Export Index Columns and Import Index Columns as scheduled jobs over the metadata rows that
 * Programs writes. Export is checked through the CSV report stored for the job's first step.
 * Import is fed hand-written CSV files in the same layout: a comment line, a header, then one row
 * per column that carries META_TABLE_ID and META_COLUMN_ID. After each import the tests read
 * QUICK_SEARCH_INDEX in AM_META_COLUMNS back, and they also check that the number of open H2
 * sessions is unchanged and that a missing file ends the job in error.
 */
package com.vallaza.archive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.factory.AMBeanFactory;

/** Export Index Columns and Import Index Columns run as scheduled standalone jobs. */
public class IndexColumnsProgramsTest {

	@Test
	public void exportIndexColumnsStoresTheColumnsOfTheVersionAsTheIndexColumnsCsvReport() throws Exception {
		String name = Programs.unique("EXP");
		int pfv = Programs.productFamilyVersion(name);
		// The two columns get orders 1 and 2, so CUSTOMER_ID is the first data row of the report.
		Programs.metaTable(pfv, "APPS", "CUSTOMERS", "CUSTOMER_ID NUMBER", "CUSTOMER_NAME VARCHAR2 80");

		int jobId = Programs.run("EXPORT_INDEX_COLUMNS", "ProductFamilyVersionId", "" + pfv,
				"ProductFamilyVersionName", name);

		Programs.assertStatus("C", jobId);
		// The report is found by the job's lowest step id and the report name Index Columns.
		byte[] csv = Programs.home().queryForObject("SELECT REPORT_FILE_DATA FROM XA_JOB_STEP_REPORT_FILES"
				+ " WHERE JOB_STEP_ID = ? AND REPORT_NAME = 'Index Columns'", byte[].class, Programs.stepId(jobId));
		// split drops trailing empty strings, so a final newline does not add a line to the count.
		String[] lines = new String(csv, StandardCharsets.UTF_8).split("\n");
		assertEquals("#Export index columns for " + name, lines[0]);
		assertTrue(lines[1], lines[1].endsWith("META_COLUMN_NAME,DATA_TYPE,QUICK_SEARCH_INDEX"));
		// The four lines are the comment line, the header and one row for each of the two columns.
		assertEquals(4, lines.length);
		// The middle fields hold table and column ids that vary from run to run, so only the two
		// ends of the line are checked; the trailing N is the flag of a column that was never set.
		assertTrue(lines[2], lines[2].startsWith(name + ",APPS,CUSTOMERS,") && lines[2].endsWith(",CUSTOMER_ID,NUMBER,N"));
	}

	@Test
	public void importIndexColumnsSetsTheQuickSearchFlagsOfTheUploadedCsv() throws Exception {
		String name = Programs.unique("IMP");
		int pfv = Programs.productFamilyVersion(name);
		int tableId = Programs.metaTable(pfv, "APPS", "SUPPLIERS", "SUPPLIER_ID NUMBER", "SUPPLIER_NAME VARCHAR2 80");
		// The CSV row needs the real META_COLUMN_ID of SUPPLIER_NAME, so it is looked up rather
		// than assumed.
		int columnId = Programs.home().queryForInt("SELECT META_COLUMN_ID FROM AM_META_COLUMNS WHERE META_TABLE_ID = ?"
				+ " AND META_COLUMN_NAME = 'SUPPLIER_NAME'", tableId);
		File csv = File.createTempFile("suppliers", ".csv");
		Files.write(csv.toPath(), ("#Export index columns for " + name + "\n"
				+ "PRODUCT_FAMILY_VERSION_NAME,META_SCHEMA_NAME,META_TABLE_NAME,META_TABLE_ID,META_COLUMN_ID,"
				+ "META_COLUMN_NAME,DATA_TYPE,QUICK_SEARCH_INDEX\n"
				+ name + ",APPS,SUPPLIERS," + tableId + "," + columnId + ",SUPPLIER_NAME,VARCHAR2,Y\n")
				.getBytes(StandardCharsets.UTF_8));

		int jobId = Programs.run("IMPORT_INDEX_COLUMNS", "ProductFamilyVersionId", "" + pfv,
				"IndexImportFileAbsolutePath", csv.getAbsolutePath());

		Programs.assertStatus("C", jobId);
		assertEquals("Y", Programs.home().queryForObject("SELECT QUICK_SEARCH_INDEX FROM AM_META_COLUMNS"
				+ " WHERE META_COLUMN_ID = ?", String.class, columnId));
		// A count of one shows SUPPLIER_ID, which is absent from the file, kept its flag.
		assertEquals(1, Programs.home().queryForInt("SELECT COUNT(*) FROM AM_META_COLUMNS WHERE META_TABLE_ID = ?"
				+ " AND QUICK_SEARCH_INDEX = 'Y'", tableId));
	}

	@Test
	public void importIndexColumnsTakesAnEmptyQuickSearchFlagAsCleared() throws Exception {
		String name = Programs.unique("IME");
		int pfv = Programs.productFamilyVersion(name);
		int tableId = Programs.metaTable(pfv, "APPS", "VENDORS", "VENDOR_ID NUMBER");
		int columnId = Programs.home().queryForInt("SELECT META_COLUMN_ID FROM AM_META_COLUMNS WHERE META_TABLE_ID = ?", tableId);
		// The flag is set to Y first, so clearing it is a visible change.
		Programs.home().update("UPDATE AM_META_COLUMNS SET QUICK_SEARCH_INDEX = 'Y' WHERE META_COLUMN_ID = ?", columnId);
		File csv = File.createTempFile("vendors", ".csv");
		// The row ends with a comma, which makes the flag an empty last field.
		Files.write(csv.toPath(), ("#Export index columns for " + name + "\n"
				+ "PRODUCT_FAMILY_VERSION_NAME,META_SCHEMA_NAME,META_TABLE_NAME,META_TABLE_ID,META_COLUMN_ID,"
				+ "META_COLUMN_NAME,DATA_TYPE,QUICK_SEARCH_INDEX\n"
				+ name + ",APPS,VENDORS," + tableId + "," + columnId + ",VENDOR_ID,NUMBER,\n").getBytes(StandardCharsets.UTF_8));

		int jobId = Programs.run("IMPORT_INDEX_COLUMNS", "ProductFamilyVersionId", "" + pfv,
				"IndexImportFileAbsolutePath", csv.getAbsolutePath());

		Programs.assertStatus("C", jobId);
		// COALESCE counts both a null flag and N as cleared.
		assertEquals("N", Programs.home().queryForObject("SELECT COALESCE(QUICK_SEARCH_INDEX, 'N') FROM AM_META_COLUMNS"
				+ " WHERE META_COLUMN_ID = ?", String.class, columnId));
	}

	@Test
	public void importIndexColumnsLeavesNoSessionOpen() throws Exception {
		String name = Programs.unique("IMS");
		int pfv = Programs.productFamilyVersion(name);
		File csv = File.createTempFile("sessions", ".csv");
		// The file has only the comment line and the header, so the job runs with no rows to
		// apply.
		Files.write(csv.toPath(), ("#Export index columns for " + name + "\n"
				+ "PRODUCT_FAMILY_VERSION_NAME,META_SCHEMA_NAME,META_TABLE_NAME,META_TABLE_ID,META_COLUMN_ID,"
				+ "META_COLUMN_NAME,DATA_TYPE,QUICK_SEARCH_INDEX\n").getBytes(StandardCharsets.UTF_8));
		String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
		// The session count is taken before the run, so a connection left open by the job raises
		// it afterwards.
		int before = Programs.home().queryForInt(sessions);

		int jobId = Programs.run("IMPORT_INDEX_COLUMNS", "ProductFamilyVersionId", "" + pfv,
				"IndexImportFileAbsolutePath", csv.getAbsolutePath());

		Programs.assertStatus("C", jobId);
		assertEquals(before, Programs.home().queryForInt(sessions));
	}

	@Test
	public void importIndexColumnsOfAMissingFileEndsInError() throws Exception {
		// The path names no existing file, so the job fails before it reads any rows.
		int jobId = Programs.run("IMPORT_INDEX_COLUMNS", "ProductFamilyVersionId", "1",
				"IndexImportFileAbsolutePath", "/no/such/index-columns.csv");
		try {
			Programs.assertStatus("E", jobId);
		} finally {
			// an import job in error blocks later imports: terminate it
			((SchedulerDAO) AMBeanFactory.get("schedulerDAO")).terminateJob(jobId, 1);
			// One more scheduler pass runs after terminateJob, the same way Programs.run follows
			// scheduling with a pass.
			EngineTestSupport.scheduler().runOnce();
		}
	}
}
