/*
 * Runs two standalone programs with a shared set of login parameters and checks their final status
 * and log lines. with() places the LOGIN pairs in front of program-specific pairs, keeping the
 * flat name, value layout that Programs.run takes.
 */
package com.vallaza.archive.services;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.vallaza.EngineTestSupport;

/** Prepare SAP for Retirement and Estimate Staging Size, against the SAP connector stand-in. */
public class SapProgramsTest {

	/**
	 * Parameter names and values alternate and are passed to Programs.run as they stand.
	 */
	private static final String[] LOGIN = { "SAP_CLIENT", "800", "SAP_USER", "ILM", "SAP_USER_PASSWORD", "secret",
			"SAP_LANGUAGE", "EN", "SAP_HOST", "localhost", "SAP_SYSTEM_NUMBER", "00" };

	private static String[] with(String... more) {
		String[] all = new String[LOGIN.length + more.length];
		System.arraycopy(LOGIN, 0, all, 0, LOGIN.length);
		System.arraycopy(more, 0, all, LOGIN.length, more.length);
		return all;
	}

	@Test
	public void prepareSapForRetirementSubmitsThePreparationAndEndsOnItsSuccessLine() throws Exception {
		File attachments = new File(EngineTestSupport.home(), Programs.unique("sapatt"));

		int jobId = Programs.run("PREPARE_SAP_FOR_RETIREMENT", with("SAP_PACKSIZE", "500",
				"SAP_STG_ATTACHMENT_LOCATION", attachments.getPath() + "/stg", "SAP_ILM_ATTACHMENT_LOCATION",
				attachments.getPath() + "/ilm"));

		Programs.assertStatus("C", jobId);
		String log = Programs.log(jobId);
		assertTrue(log, log.contains("Submitted request successfully\n"));
		assertTrue(log, log.contains("package size: 500\n"));
		// endsWith requires the finished line to be the last text logged.
		assertTrue(log, log.endsWith("SAP RETIREMENT PREPARATION STEP FINISHED WITH NO ERRORS\n"));
	}

	@Test
	public void estimateStagingSizeLogsTheSpaceTheSystemsTablesNeed() throws Exception {
		File system = new File(EngineTestSupport.home(), Programs.unique("sapsys"));
		system.mkdirs();
		// One table file of 1536 KB, which is 1.5 MB; the log below must report 2 MB for it.
		Files.write(new File(system, "BKPF.txt").toPath(), new byte[1536 * 1024]);
		// Set only around the run and cleared in finally, so later tests do not inherit it.
		System.setProperty("sap.system.dir", system.getPath());
		int jobId;
		try {
			jobId = Programs.run("ESTIMATE_STAGING_SIZE_FOR_SAP", LOGIN);
		} finally {
			System.clearProperty("sap.system.dir");
		}

		Programs.assertStatus("C", jobId);
		String log = Programs.log(jobId);
		assertTrue(log, log.contains("Required free space in the database to prepare the system for retirement (in MB): 2\n"));
	}
}
