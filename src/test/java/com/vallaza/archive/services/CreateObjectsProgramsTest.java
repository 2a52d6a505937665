/*
 * Runs the Create Table, Create Index and Create Cycle Index programs against H2 repositories and
 * checks what each job leaves behind. Each test builds its repositories, metadata rows and
 * entities through Programs, then starts the program with Programs.run, which schedules a
 * standalone definition, makes one scheduler pass and returns the newest job of that definition.
 * The job status is checked before anything else, so a failure shows the step log. The test then
 * looks at the destination database, or at the DDL file written under OUTPUT_LOCATION.
 */
package com.vallaza.archive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.vallaza.EngineTestSupport;

/** Create Table, Create Index, Create Cycle Index run as scheduled standalone jobs. */
public class CreateObjectsProgramsTest {

	/**
	 * The source table exists only in the source APPS schema, so the job has to build it in the
	 * destination from the source and its metadata.
	 */
	@Test
	public void createTableCreatesTheSourceTablesInTheDestinationAndWritesTheirDdl() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("CT"));
		// Each attr call adds an AM_DATA_REP_ATTR_VALUES row for the repository and returns the
		// same Repo, so the settings chain onto one another.
		Programs.Repo src = Programs.repository(21, pfv).attr("MAINTAIN_SOURCE_COMPRESSION_ON_TARGET", "N")
				.attr("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET", "N").attr("NO_LOGGING_MODE", "N");
		// The destination is a separate H2 database with no product family version, and its two
		// tablespace attributes are set to empty strings.
		Programs.Repo dest = Programs.repository(21, null).attr("DATA_TABLESPACE", "").attr("INDEX_TABLESPACE", "");
		src.as("APPS").execute("CREATE TABLE ORDERS (ORDER_ID NUMBER(10) NOT NULL, CUSTOMER VARCHAR2(40))");
		// metaTable returns the META_TABLE_ID, and entity makes that table the driving table of a
		// new entity named Orders.
		Programs.entity(pfv, "Orders", Programs.metaTable(pfv, "APPS", "ORDERS", "ORDER_ID NUMBER", "CUSTOMER VARCHAR2 40"));
		File out = new File(EngineTestSupport.home(), Programs.unique("ddl"));
		out.mkdirs();

		int jobId = Programs.run("CREATE_TABLE", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
				"OUTPUT_LOCATION", out.getPath());

		Programs.assertStatus("C", jobId);
		// Inserting into both columns throws, and so fails the test, unless the job created ORDERS
		// in the destination with ORDER_ID and CUSTOMER.
		dest.as("APPS").update("INSERT INTO ORDERS (ORDER_ID, CUSTOMER) VALUES (1, 'ACME')");
		// The DDL file name is made from the job id, for example CREATE_TABLE_42.DDL for job 42.
		String ddl = new String(Files.readAllBytes(new File(out, "CREATE_TABLE_" + jobId + ".DDL").toPath()),
				StandardCharsets.UTF_8);
		// The DDL is upper-cased before matching, so the check does not depend on the case the
		// program writes in.
		assertTrue(ddl, ddl.toUpperCase().contains("ORDERS") && ddl.toUpperCase().contains("CUSTOMER"));
	}

	/** A program that completes with warnings ends its step and its job W. */
	@Test
	public void createTableOfADb2SourceWithoutADestinationCompletesWithWarnings() throws Exception {
		// destination adds only a home repository row with a null URL, so this source on platform
		// 22 has no database of its own.
		Programs.Repo src = Programs.destination(22);
		File out = new File(EngineTestSupport.home(), Programs.unique("ddl"));
		out.mkdirs();

		// No DEST_REP_ID is passed, and the log explains the warning status.
		int jobId = Programs.run("CREATE_TABLE", "SRC_REP_ID", "" + src.id, "OUTPUT_LOCATION", out.getPath());

		Programs.assertStatus("W", jobId);
		assertTrue(Programs.log(jobId), Programs.log(jobId).contains("requires Destination connection"));
	}

	/**
	 * The destination already has INVOICES but not its index, so INVOICES_N1 on CUSTOMER is the
	 * one index the job has to add.
	 */
	@Test
	public void createIndexAddsTheMissingSourceIndexesToTheDestinationAndWritesTheirDdl() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("CI"));
		Programs.Repo src = Programs.repository(21, pfv).attr("MAINTAIN_SOURCE_COMPRESSION_ON_TARGET", "N")
				.attr("MAINTAIN_SOURCE_PARTITIONS_ON_TARGET", "N").attr("NO_LOGGING_MODE", "N");
		Programs.Repo dest = Programs.repository(21, null).attr("DATA_TABLESPACE", "").attr("INDEX_TABLESPACE", "");
		src.as("APPS").execute("CREATE TABLE INVOICES (INVOICE_ID NUMBER(10), CUSTOMER VARCHAR2(40))");
		src.as("APPS").execute("CREATE INDEX INVOICES_N1 ON INVOICES (CUSTOMER)");
		dest.as("APPS").execute("CREATE TABLE INVOICES (INVOICE_ID NUMBER(10), CUSTOMER VARCHAR2(40))");
		Programs.entity(pfv, "Invoices", Programs.metaTable(pfv, "APPS", "INVOICES", "INVOICE_ID NUMBER", "CUSTOMER VARCHAR2 40"));
		File out = new File(EngineTestSupport.home(), Programs.unique("ddl"));
		out.mkdirs();

		int jobId = Programs.run("CREATE_INDEX", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
				"OUTPUT_LOCATION", out.getPath());

		Programs.assertStatus("C", jobId);
		// A count of exactly one shows the index was added on CUSTOMER, and added only once.
		assertEquals(1, dest.as("APPS").queryForInt("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEX_COLUMNS"
				+ " WHERE TABLE_SCHEMA = 'APPS' AND TABLE_NAME = 'INVOICES' AND COLUMN_NAME = 'CUSTOMER'"));
		String ddl = new String(Files.readAllBytes(new File(out, "CREATE_INDEX_" + jobId + ".DDL").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(ddl, ddl.toUpperCase().contains("INVOICES_N1") && ddl.toUpperCase().contains("CUSTOMER"));
	}

	/**
	 * The SHIPMENTS table has a VALLAZA_JOB_ID column that is missing from its metadata, which
	 * lists SHIPMENT_ID alone.
	 */
	@Test
	public void createCycleIndexIndexesTheJobIdColumnOfTheEntityTables() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("CY"));
		Programs.Repo dest = Programs.repository(21, pfv).attr("DATA_TABLESPACE", "").attr("INDEX_TABLESPACE", "");
		dest.as("APPS").execute("CREATE TABLE SHIPMENTS (SHIPMENT_ID NUMBER(10), VALLAZA_JOB_ID NUMBER(10))");
		int entityId = Programs.entity(pfv, "Shipments", Programs.metaTable(pfv, "APPS", "SHIPMENTS", "SHIPMENT_ID NUMBER"));

		// This program takes no source repository, only the destination and the entity.
		int jobId = Programs.run("CREATE_CYCLE_INDEX", "DEST_REP_ID", "" + dest.id, "ENTITY_ID", "" + entityId);

		Programs.assertStatus("C", jobId);
		// The test finds the new index by its name, SHIPMENTS_AN1, in the APPS schema.
		assertEquals(1, dest.as("APPS").queryForInt("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES"
				+ " WHERE TABLE_SCHEMA = 'APPS' AND INDEX_NAME = 'SHIPMENTS_AN1'"));
	}
}
