/*
 * Runs both kinds of restore, a whole job and a single transaction, over a freshly archived cycle
 * of the README example. Each test archives a cycle under a unique name, creates a restore
 * definition, runs it at once, and checks the step statuses and the rows back in the source. For
 * the whole-job restore, the test also checks what remains in the archive.
 */
package com.vallaza.archive;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;

/** Restore jobs over an archived cycle of the README example, run by the engine's scheduler. */
public class RestoreJobTest {

	/**
	 * Both restore kinds are expected to run exactly these six steps, in this order, all ending as
	 * C.
	 */
	private static final String RESTORE_STEPS = "[Generate Candidates=C, Build Staging=C, Copy to Staging=C, "
			+ "Validate Destination=C, Copy to Destination=C, Delete from Staging=C]";

	@BeforeClass
	public static void start() throws Exception {
		EngineTestSupport.start();
	}

	@Test
	public void jobRestorePutsTheArchivedCycleBackIntoTheSource() throws Exception {
		String name = "Restore cycle " + System.nanoTime();
		int archiveJobId = ArchiveExample.archivedCycle(name + " archive");
		// The archive job id ties the restore to the rows that job archived.
		int restoreId = ArchiveExample.createRestoreDefinition("JOB_RESTORE", name, archiveJobId, null);

		int jobId = ArchiveExample.runNow(restoreId);

		assertEquals(RESTORE_STEPS, ArchiveExample.jobSteps(jobId));
		// All three orders and all five lines return to the source.
		assertEquals("[1, 2, 3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
		assertEquals("[11, 12, 21, 31, 32]", ArchiveExample.values("src", "SELECT LINE_ID FROM APPS.ORDER_LINES ORDER BY 1"));
		// the archive keeps its copy; the restore's staging and interim tables are gone
		assertEquals("[1, 2]", ArchiveExample.values("arc", "SELECT ORDER_ID FROM ARCHIVE.ORDERS ORDER BY 1"));
		// Only these three tables are expected in the ARCHIVE schema after the restore.
		assertEquals("[EX_ORD_INT, ORDERS, ORDER_LINES]", ArchiveExample.values("arc",
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'ARCHIVE' ORDER BY 1"));
	}

	@Test
	public void transactionRestorePutsBackOnlyTheSelectedOrder() throws Exception {
		String name = "Restore order " + System.nanoTime();
		ArchiveExample.archivedCycle(name + " archive");
		// Restores just ORDER_ID 2 out of the archived orders 1 and 2.
		int restoreId = ArchiveExample.createTxnRestoreDefinition(name, "ORDER_ID", "2");

		int jobId = ArchiveExample.runNow(restoreId);

		assertEquals(RESTORE_STEPS, ArchiveExample.jobSteps(jobId));
		assertEquals("[2, 3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
		assertEquals("[21, 31, 32]", ArchiveExample.values("src", "SELECT LINE_ID FROM APPS.ORDER_LINES ORDER BY 1"));
	}
}
