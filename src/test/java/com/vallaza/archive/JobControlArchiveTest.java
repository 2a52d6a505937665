/*
 * Checks that terminating a paused archive job through the console path cleans up what the job
 * staged and leaves the source untouched. The job runs to its pause point, and the test asserts
 * its status and the per-job tables in the STAGING schema. It then asks for termination and runs
 * one scheduler pass. Afterwards it asserts the final status of the job and of each step, and that
 * the source data is unchanged.
 */
package com.vallaza.archive;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.factory.AMBeanFactory;

/** Job control of an archive job: terminate through the console's path (SchedulerDAO), carried out by the scheduler. */
public class JobControlArchiveTest {

	/**
	 * The ordered table names in the STAGING schema of the source, compared as a list string such
	 * as "[A, B]".
	 */
	private static final String STAGING_TABLES = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
			+ "WHERE TABLE_SCHEMA = 'STAGING' ORDER BY 1";

	@Test
	public void terminatingAJobPausedAfterCopyToStagingDropsItsStagingAndInterimTables() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		// The nanosecond suffix gives each run its own definition name in a shared database.
		String name = "Terminate " + System.nanoTime();
		int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition(name, ArchiveExample.ENTITY_ID, "01/01/2020",
				"Copy to Staging"));
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		// The job is expected to have stopped with status P, having created two staging tables and
		// the interim table, each suffixed with its job id.
		assertEquals("P", jobDAO.getJob(jobId).getStatusCode());
		assertEquals("[AA_9101_" + jobId + ", AA_9102_" + jobId + ", EX_ORD_INT_" + jobId + "]",
				ArchiveExample.values("src", STAGING_TABLES));

		((SchedulerDAO) AMBeanFactory.get("schedulerDAO")).terminateJob(jobId, 1);
		// The termination is carried out by this scheduler pass, so every assertion below depends
		// on it having run.
		EngineTestSupport.scheduler().runOnce();

		assertEquals("T", jobDAO.getJob(jobId).getStatusCode());
		// Steps finished before the pause keep C, and every step after it is expected to end as T
		// rather than run.
		assertEquals("[Pre-Generate Candidates=C, Generate Candidates=C, Post-Generate Candidates=C, Build Staging=C, "
				+ "Copy to Staging=C, Validate Destination=T, Copy to Destination=T, Delete From Source=T, "
				+ "Delete from Staging=T]", ArchiveExample.jobSteps(jobId));
		// Terminating drops the job's staging and interim tables, so the STAGING schema lists
		// none.
		assertEquals("[]", ArchiveExample.values("src", STAGING_TABLES));
		// Delete From Source never ran, so all three orders and all five lines remain in the
		// source.
		assertEquals("[1, 2, 3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
		assertEquals("[11, 12, 21, 31, 32]", ArchiveExample.values("src", "SELECT LINE_ID FROM APPS.ORDER_LINES ORDER BY 1"));
	}
}
