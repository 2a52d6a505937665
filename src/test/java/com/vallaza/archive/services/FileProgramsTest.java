package com.vallaza.archive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.vallaza.EngineTestSupport;

/** Archive Storage and Manage External Attachments run as scheduled standalone jobs. */
public class FileProgramsTest {

	@Test
	public void archiveStorageStoresEachFileOfTheRepositoryDirectoryWithTheJobsRetentionDate() throws Exception {
		File repDir = new File(EngineTestSupport.home(), Programs.unique("ilm"));
		File storeDir = new File(EngineTestSupport.home(), Programs.unique("store"));
		repDir.mkdirs();
		Files.write(new File(repDir, "orders.bcp").toPath(), "1,ACME".getBytes(StandardCharsets.UTF_8));
		Programs.Repo dest = Programs.repository(10, null).attr("REP_DIRECTORY", repDir.getPath())
				.attr("ARCHIVE_DATASET_PATH", storeDir.getPath());
		int defnId = Programs.define("ARCHIVE_STORAGE", "DEST_REP_ID", "" + dest.id);
		// the retention date is the job's policy date (XA_JOB_POLICY), as an archive job records it
		int jobId = EngineTestSupport.scheduler().createJobs(defnId, 0, 1)[0];
		Programs.home().update("INSERT INTO XA_JOB_POLICY (JOB_POLICY_ID, JOB_ID, POLICY_ID, RETENTION_DATE)"
				+ " VALUES (XA_JOB_POLICY_S.NEXTVAL, ?, 1, DATE '2031-05-17')", jobId);
		Programs.home().update("UPDATE AM_SCHEDULES SET STATUS = 'C' WHERE DEFINITION_ID = ?", defnId);

		EngineTestSupport.scheduler().runOnce();

		Programs.assertStatus("C", jobId);
		assertEquals("1,ACME", new String(Files.readAllBytes(new File(storeDir, "orders.bcp").toPath()),
				StandardCharsets.UTF_8));
		Properties retention = new Properties();
		FileInputStream in = new FileInputStream(new File(storeDir, "orders.bcp.retention"));
		retention.load(in);
		in.close();
		assertTrue(retention.getProperty("retentionDate"), retention.getProperty("retentionDate").startsWith("2031-05-17"));
		assertFalse("stored files leave the repository directory", new File(repDir, "orders.bcp").exists());
	}

	@Test
	public void manageExternalAttachmentsRunsTheMoveScriptOfTheArchiveJob() throws Exception {
		File tempFolder = new File(EngineTestSupport.home(), Programs.unique("attach"));
		tempFolder.mkdirs();
		Programs.Repo src = Programs.repository(21, null).attr("SBL_SERVER", tempFolder.getPath());
		Programs.Repo dest = Programs.repository(21, null);
		// an earlier archive job of a definition between the two repositories
		int archiveDefn = Programs.home().queryForInt("SELECT AM_DEFN_S.NEXTVAL FROM DUAL");
		Programs.home().update("INSERT INTO AM_DEFN (DEFN_ID, DEFN_NAME, PROCESS_ID, SRC_REP_ID, DEST_REP_ID, DEFN_TYPE)"
				+ " VALUES (?, ?, 3, ?, ?, 'A')", archiveDefn, Programs.unique("Archive "), src.id, dest.id);
		int archiveJob = Programs.home().queryForInt("SELECT AM_JOBS_S.NEXTVAL FROM DUAL");
		Programs.home().update("INSERT INTO AM_JOBS (JOB_ID, JOB_NAME, DEFN_ID, STATUS_CODE) VALUES (?, ?, ?, 'C')",
				archiveJob, "archive", archiveDefn);
		File moved = new File(tempFolder, "moved.txt");
		File script = new File(tempFolder, "MOVE_ATTACHMENTS_" + archiveJob + ".sh");
		Files.write(script.toPath(), ("echo moved > '" + moved.getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));

		int jobId = Programs.run("MANAGE_EXTERNAL_ATTACHMENTS", "ARCHIVE_JOB_ID", "" + archiveJob, "PROCESS_NAME",
				"ARCHIVE_PURGE");

		Programs.assertStatus("C", jobId);
		assertTrue(Programs.log(jobId), moved.isFile());
		assertFalse("the script is removed once run", script.exists());
	}
}
