/*
 * Runs the PUSH_METADATA_DEFINITION program against a destination whose storage is a set of
 * directories watched by an ImportServer thread, then checks what the program leaves behind. Each
 * test first sets up an entity in the metadata tables. It then starts the store thread on the
 * incoming and outgoing directories and runs the program through run(), which interrupts and joins
 * that thread in a finally block. The checks read the job log, each import ticket and the single
 * XML entry of each zip written to the incoming directory.
 */
package com.vallaza.archive.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import com.vallaza.EngineTestSupport;

import xdb.ImportServer;

/**
 * Push Metadata Definition run as a scheduled standalone job against an external (xDB) store, whose
 * import server stand-in (stubs/) answers every import ticket the program drops in INCOMING_DIRECTORY
 * with its "_done" ticket in OUTGOING_DIRECTORY.
 */
public class PushMetadataProgramTest {

	static {
		// the program's own settings (read once, when the service class loads): poll every second
		// and give up after a minute instead of 5 s / 30 min
		if (System.getProperty("informia.xdbTicketFilePolingTimeInSeconds") == null) {
			// Set only when absent, so a value already passed to the test JVM is kept.
			System.setProperty("informia.xdbTicketFilePolingTimeInSeconds", "1");
		}
		if (System.getProperty("informia.xdbMaxInactiveTimeInMinutes") == null) {
			System.setProperty("informia.xdbMaxInactiveTimeInMinutes", "1");
		}
	}

	/**
	 * Query names expected for one entity; each gives a zip entity_query.zip holding query.xml and
	 * a ticket entity_query_import_ticket.xml, both in the incoming directory.
	 */
	private static final String[] QUERIES = { "expand", "add-hold", "remove-hold", "set-retention",
			"remove-retired", "check-retired" };

	/**
	 * Set by entityAndStore and overwritten by aSingleTableEntityGetsItsXQueriesToo, so run()
	 * pushes whichever entity was set last.
	 */
	private String entity;
	private int entityId;
	/**
	 * Directories under a root with a unique name, so one test never sees another test's tickets
	 * or answers.
	 */
	private File staging, incoming, outgoing;
	/**
	 * Its id is passed to the program as DESTINATION_REPOSITORY.
	 */
	private Programs.Repo dest;

	@Before
	public void entityAndStore() throws Exception {
		// A product family version with a unique name keeps these metadata rows apart from other
		// tests' rows.
		int pfv = Programs.productFamilyVersion(Programs.unique("PM"));
		int orders = Programs.metaTable(pfv, "APPS", "ORDERS", "ORDER_ID NUMBER", "CUSTOMER VARCHAR2 40");
		int lines = Programs.metaTable(pfv, "APPS", "ORDER_LINES", "LINE_ID NUMBER", "ORDER_ID NUMBER");
		entity = Programs.unique("Orders");
		entityId = Programs.entity(pfv, entity, orders, lines);
		// The primary key P on ORDERS; its column row is inserted separately, because constraint()
		// writes no column rows.
		int pk = constraint(entityId, orders, "ORDERS", "P", null, null, null, null);
		Programs.home().update("INSERT INTO AM_META_CONS_COLUMNS (META_CONS_COL_ID, META_CONSTRAINT_ID,"
				+ " META_COLUMN_NAME, POSITION) VALUES (AM_META_CONS_COLUMNS_S.NEXTVAL, ?, 'ORDER_ID', 1)", pk);
		// The reference R from ORDER_LINES to the ORDERS key, with ORDER_ID#1 as both column
		// lists; this link is what the expand and remove-retired queries are checked against.
		constraint(entityId, lines, "ORDER_LINES", "R", "ORDERS", pk, "ORDER_ID#1", "ORDER_ID#1");

		File root = new File(EngineTestSupport.home(), Programs.unique("xdb"));
		staging = new File(root, "staging");
		incoming = new File(root, "incoming");
		outgoing = new File(root, "outgoing");
		staging.mkdirs();
		incoming.mkdirs();
		outgoing.mkdirs();
		// The dataset name and path given here come back in every generated query as
		// <dataset>orders-ds</dataset> and $path :='/db/orders';.
		dest = Programs.destination(12).attr("STORAGE_TYPE", "EMC_XDB")
				.attr("REP_DIRECTORY", staging.getPath()).attr("INCOMING_DIRECTORY", incoming.getPath())
				.attr("OUTGOING_DIRECTORY", outgoing.getPath()).attr("ARCHIVE_DATASET", "orders-ds")
				.attr("ARCHIVE_DATASET_PATH", "/db/orders").attr("ATTACHMENT_DOMAIN", "att")
				.attr("ATTACHMENT_STORE", "store").attr("ATTACHMENT_DATASET", "att-ds");
	}

	@Test
	public void pushMetadataDefinitionZipsTheEntitysXQueriesWithImportTicketsAndWaitsForTheStore() throws Exception {
		int jobId = run(ImportServer.start(incoming, outgoing));

		// C is the completed job status; the missing-zip test expects E instead.
		Programs.assertStatus("C", jobId);
		String log = Programs.log(jobId);
		for (String query : QUERIES) {
			// For every query the log must report both the file's creation and the success answer
			// for its zip.
			assertTrue(log, log.contains("File " + entity + "_" + query + " created Successfully"));
			assertTrue(log, log.contains(" Status of file " + entity + "_" + query + ".zip is success"));
			String ticket = text(new File(incoming, entity + "_" + query + "_import_ticket.xml"));
			// The ticket points at a per-entity xqueries location, asks for the zip to be unzipped
			// and names the zip as its system id.
			assertTrue(ticket, ticket.contains("<location>dds://DOMAIN=resource/xqueries/" + entity + "/</location>")
					&& ticket.contains("<unzip>true</unzip>")
					&& ticket.contains("<systemid>" + entity + "_" + query + ".zip</systemid>"));
			String xquery = unzip(new File(incoming, entity + "_" + query + ".zip"), query + ".xml");
			assertTrue(xquery, xquery.contains("<name>" + query + "</name>")
					&& xquery.contains("<dataset>orders-ds</dataset>") && xquery.contains("$path :='/db/orders';"));
		}
		// the lines follow their order through the entity's constraint
		String expand = unzip(new File(incoming, entity + "_expand.zip"), "expand.xml");
		// The type lists both tables in lower case, comma-joined, and both selects match ORDER_ID
		// against the same $orders_order_id variable.
		assertTrue(expand, expand.contains("<type>orders,order_lines</type>")
				&& expand.contains("doc($path)/ORDERS/RECORD[ORDER_ID = $orders_order_id]")
				&& expand.contains("doc($path)/ORDER_LINES/RECORD[ORDER_ID = $orders_order_id]"));
		String removeRetired = unzip(new File(incoming, entity + "_remove-retired.zip"), "remove-retired.xml");
		// Each retired order element is deleted together with the lines whose ORDER_ID equals its
		// own.
		assertTrue(removeRetired, removeRetired.contains(
				"let $order_lines := doc($path)/ORDER_LINES/RECORD[ORDER_ID = $elem/ORDER_ID]")
				&& removeRetired.contains("return delete node $elem | $order_lines"));
		// once every ticket was answered the program removes its staging tickets and the answers
		assertArrayEquals(new String[0], staging.list());
		assertArrayEquals(new String[0], outgoing.list());
	}

	@Test
	public void aSingleTableEntityGetsItsXQueriesToo() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("PM"));
		int orders = Programs.metaTable(pfv, "APPS", "ORDERS", "ORDER_ID NUMBER", "CUSTOMER VARCHAR2 40");
		// Overwrites the fields set in entityAndStore, so run() pushes this one-table entity,
		// which has no reference constraint, to the same destination.
		entity = Programs.unique("Orders");
		entityId = Programs.entity(pfv, entity, orders);
		int pk = constraint(entityId, orders, "ORDERS", "P", null, null, null, null);
		Programs.home().update("INSERT INTO AM_META_CONS_COLUMNS (META_CONS_COL_ID, META_CONSTRAINT_ID,"
				+ " META_COLUMN_NAME, POSITION) VALUES (AM_META_CONS_COLUMNS_S.NEXTVAL, ?, 'ORDER_ID', 1)", pk);

		int jobId = run(ImportServer.start(incoming, outgoing));

		Programs.assertStatus("C", jobId);
		String expand = unzip(new File(incoming, entity + "_expand.zip"), "expand.xml");
		// With one table the type holds just orders.
		assertTrue(expand, expand.contains("<type>orders</type>")
				&& expand.contains("doc($path)/ORDERS/RECORD[ORDER_ID = $orders_order_id]"));
	}

	@Test
	public void aTicketNamingAMissingZipIsAnsweredWithAnErrorAndTheStepEndsE() throws Exception {
		// the zip of the first ticket goes missing before the store starts
		Thread store = new Thread(() -> {
			try {
				File[] tickets;
				// Polls every 100 ms until at least one ticket exists, then deletes the zip named
				// by the first ticket found.
				while ((tickets = incoming.listFiles((dir, name) -> name.endsWith("_import_ticket.xml"))).length == 0) {
					Thread.sleep(100);
				}
				Files.delete(new File(incoming, tickets[0].getName().replace("_import_ticket.xml", ".zip")).toPath());
				// Runs the server on this thread, so it begins answering only after the zip is
				// gone.
				new ImportServer(incoming, outgoing).run();
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions; an interrupt from run() during the
				// sleep also ends the thread here.
				throw new RuntimeException(e);
			}
		});
		// Started here rather than by ImportServer.start, but run() still interrupts and joins it.
		store.start();
		int jobId = run(store);
		Programs.assertStatus("E", jobId);
		String log = Programs.log(jobId);
		// The log must show both the error status and the reason given for the missing zip.
		assertTrue(log, log.contains(" is error") && log.contains("failed: no readable zip"));
	}

	/**
	 * Runs the program with the entity and destination ids as string parameters and returns its
	 * job id; the finally block stops the store thread even when the run throws.
	 */
	private int run(Thread store) throws Exception {
		try {
			return Programs.run("PUSH_METADATA_DEFINITION", "ENTITY", "" + entityId, "DESTINATION_REPOSITORY", "" + dest.id);
		} finally {
			store.interrupt();
			store.join();
		}
	}

	/**
	 * Inserts a constraint named table_type and links it to the entity in XA_ENTITY_CONSTRAINTS.
	 * For a P key the reference arguments are null; for R they name the referenced table, its
	 * constraint id and both column lists. Returns the new constraint id.
	 */
	private static int constraint(int entityId, int tableId, String table, String type, String rTable, Integer rId,
			String cols, String rCols) throws Exception {
		// The id is drawn from the sequence first, so the same value can key the constraint row
		// and fill the link row.
		int id = Programs.home().queryForInt("SELECT AM_META_CONSTRAINTS_S.NEXTVAL FROM DUAL");
		Programs.home().update("INSERT INTO AM_META_CONSTRAINTS (META_CONSTRAINT_ID, META_TABLE_ID, META_TABLE_NAME,"
				+ " META_CONSTRAINT_NAME, META_CONSTRAINT_TYPE, R_TABLE_NAME, R_META_CONSTRAINT_ID, CONCAT_CONS_COLS,"
				+ " R_CONCAT_CONS_COLS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, tableId, table, table + "_" + type,
				type, rTable, rId, cols, rCols);
		Programs.home().update("INSERT INTO XA_ENTITY_CONSTRAINTS (ENTITY_CONSTRAINT_ID, ENTITY_ID, META_CONSTRAINT_ID)"
				+ " VALUES (XA_ENTITY_CONSTRAINTS_S.NEXTVAL, ?, ?)", entityId, id);
		return id;
	}

	private static String text(File file) throws Exception {
		// Reads the whole file and decodes it as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The one entry of the zip, which must be named entryName. */
	private static String unzip(File zip, String entryName) throws Exception {
		InputStream in = new FileInputStream(zip);
		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry = zin.getNextEntry();
			assertEquals(entryName, entry.getName());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the entry in 4 KB chunks until read returns -1 at the end of the entry.
			for (int n; (n = zin.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// A second entry fails the test, so the zip must hold exactly one.
			assertEquals(null, zin.getNextEntry());
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
