/*
 * Runs the Archive Storage and Manage External Attachments programs as scheduled jobs and checks
 * their effects on the file system. The Archive Storage test first produces an archive job with a
 * retention policy through the archive test helpers. After the program runs, it compares the
 * retention file of each stored file with the job's RETENTION_DATE, and it also checks the error
 * raised once the repository directory is gone. The attachments test writes the history rows and
 * the shell script that the program looks up by archive job id, and proves the script ran by the
 * file it creates.
 */
package com.vallaza.archive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.ArchiveExample;
import com.vallaza.archive.FileDestinationArchiveTest;
import com.vallaza.archive.command.ArchivePolicyCommand;
import com.vallaza.archive.command.AssociatePolicyCommand;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;

/** Archive Storage and Manage External Attachments run as scheduled standalone jobs. */
public class FileProgramsTest {

	@Test
	public void archiveStorageStoresTheFilesOfTheDestinationWithTheRetentionDateOfItsArchiveJobs() throws Exception {
		// The engine is started before the policy commands and the archive run, which need it.
		EngineTestSupport.start();
		ArchivePolicyBean keep = new ArchivePolicyBean();
		keep.setPolicyName(Programs.unique("KEEP"));
		keep.setRetentionSchedule(7);
		keep.setRetentionScheduleType("Y");
		AssociatePolicyBean policy = new AssociatePolicyBean();
		// The new policy's id is passed on to the association, and the entity-policy id is read
		// back as a string and parsed.
		policy.setPolicyId(new ArchivePolicyCommand().addNewArchivePolicy(keep));
		policy.setEntityId(ArchiveExample.ENTITY_ID);
		AssociatePolicyCommand associate = new AssociatePolicyCommand();
		associate.insertAsoociatePolicy(policy);
		policy.setEntityPolicyId(Integer.parseInt(associate.getEntityPolicyId(policy)));
		// The archive job writes its files into the directory of repository 9111, and that
		// repository is what Archive Storage is later run on.
		int archiveJob = FileDestinationArchiveTest.archiveToFiles(9111, 10, "FAS", "BCP", null, policy);
		// The format matches the text of the retentionDate property, for example 2030-01-31
		// 00:00:00.
		String retentionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Programs.home().queryForObject(
				"SELECT RETENTION_DATE FROM XA_JOB_POLICY WHERE JOB_ID = ?", Timestamp.class, archiveJob));
		File repDir = FileDestinationArchiveTest.directory("FAS");
		// The files are listed before the run because storing moves them out of the directory.
		File[] files = repDir.listFiles(File::isFile);

		int jobId = Programs.run("ARCHIVE_STORAGE", "DEST_REP_ID", "9111");

		Programs.assertStatus("C", jobId);
		assertTrue(files.length > 1);
		for (File file : files) {
			Properties retention = new Properties();
			FileInputStream in = new FileInputStream(new File(ArchiveExample.dataDir(), "storage/rep_9111/"
					+ file.getName() + ".retention"));
			retention.load(in);
			in.close();
			assertEquals(retentionDate, retention.getProperty("retentionDate"));
			assertFalse("stored files leave the repository directory", file.exists());
		}

		// Renaming the directory away leaves the repository pointing at a path that no longer
		// exists, so the second run ends in E.
		assertTrue(repDir.renameTo(new File(repDir.getPath() + Programs.unique(".gone"))));
		jobId = Programs.run("ARCHIVE_STORAGE", "DEST_REP_ID", "9111");
		Programs.assertStatus("E", jobId);
		assertTrue(Programs.log(jobId), Programs.log(jobId).contains("The ILM repository directory does not point to a valid directory."));
	}

	@Test
	public void manageExternalAttachmentsRunsTheMoveScriptOfTheArchiveJob() throws Exception {
		File tempFolder = new File(EngineTestSupport.home(), Programs.unique("attach"));
		tempFolder.mkdirs();
		// The temporary folder is the source's SBL_SERVER attribute, and that is where the move
		// script is placed.
		Programs.Repo src = Programs.repository(21, null).attr("SBL_SERVER", tempFolder.getPath());
		Programs.Repo dest = Programs.repository(21, null);
		// an earlier archive job of a definition between the two repositories
		int archiveDefn = Programs.home().queryForInt("SELECT AM_DEFN_S.NEXTVAL FROM DUAL");
		// The definition links the two repositories with process 3 and type A, and the archive job
		// below is stored as completed (C).
		Programs.home().update("INSERT INTO AM_DEFN (DEFN_ID, DEFN_NAME, PROCESS_ID, SRC_REP_ID, DEST_REP_ID, DEFN_TYPE)"
				+ " VALUES (?, ?, 3, ?, ?, 'A')", archiveDefn, Programs.unique("Archive "), src.id, dest.id);
		int archiveJob = Programs.home().queryForInt("SELECT AM_JOBS_S.NEXTVAL FROM DUAL");
		Programs.home().update("INSERT INTO AM_JOBS (JOB_ID, JOB_NAME, DEFN_ID, STATUS_CODE) VALUES (?, ?, ?, 'C')",
				archiveJob, "archive", archiveDefn);
		File moved = new File(tempFolder, "moved.txt");
		File script = new File(tempFolder, "MOVE_ATTACHMENTS_" + archiveJob + ".sh");
		// The script only writes a marker file, so running it leaves behind a file the test can
		// detect.
		Files.write(script.toPath(), ("echo moved > '" + moved.getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));

		int jobId = Programs.run("MANAGE_EXTERNAL_ATTACHMENTS", "ARCHIVE_JOB_ID", "" + archiveJob, "PROCESS_NAME",
				"ARCHIVE_PURGE");

		Programs.assertStatus("C", jobId);
		// The marker file exists only if the job ran the script.
		assertTrue(Programs.log(jobId), moved.isFile());
		assertFalse("the script is removed once run", script.exists());
	}
}
