package com.vallaza.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.vallaza.EngineTestSupport;

/** Pause, resume and terminate of standalone jobs through the scheduler's requests (SchedulerDAO). */
public class JobControlTest {

	/** PAUSE_FLAG pauses after its step; a resume runs on from the next step, and re-runs a failed step. */
	@Test
	public void pausedAndFailedJobsResumeFromTheirUnfinishedStep() throws Exception {
		File marker = new File(Files.createTempDirectory("resume").toFile(), "failed-once");
		int defnId = OsJobs.define("echo first");
		OsJobs.setPauseFlag(defnId, 1);
		OsJobs.addStep(defnId, 2, "[ -f '" + marker + "' ] || { touch '" + marker + "'; exit 4; }", false);
		OsJobs.addStep(defnId, 3, "echo third", false);

		int jobId = OsJobs.run(defnId);
		assertEquals("P", OsJobs.jobStatus(jobId));
		assertEquals("CNN", OsJobs.stepStatuses(jobId));

		OsJobs.schedulerDAO().resumeJob(jobId, 1);
		EngineTestSupport.scheduler().runOnce();
		assertEquals("E", OsJobs.jobStatus(jobId));
		assertEquals("CEN", OsJobs.stepStatuses(jobId));

		OsJobs.schedulerDAO().resumeJob(jobId, 1);
		EngineTestSupport.scheduler().runOnce();
		assertEquals("C", OsJobs.jobStatus(jobId));
		assertEquals("CCC", OsJobs.stepStatuses(jobId));
		assertEquals(1, Collections.frequency(OsJobs.log(jobId), "first"));
		assertEquals(1, Collections.frequency(OsJobs.log(jobId), "third"));
	}

	/** A pause request for a running job: its running step completes, the job stops as P before the next; a resume finishes it. */
	@Test
	public void pauseRequestStopsARunningJobAfterItsStep() throws Exception {
		File dir = Files.createTempDirectory("pause").toFile();
		File started = new File(dir, "started");
		File go = new File(dir, "go");
		int defnId = OsJobs.define("touch '" + started + "'; while [ ! -f '" + go + "' ]; do sleep 0.1; done; echo first");
		OsJobs.addStep(defnId, 2, "echo second", false);
		OsJobs.schedule(defnId);
		Throwable[] failure = new Throwable[1];
		Thread pass = OsJobs.passUntil(started, failure);
		try {
			int jobId = OsJobs.jobOf(defnId);
			OsJobs.schedulerDAO().pauseJob(jobId, 1);
			EngineTestSupport.scheduler().runOnce();
			go.createNewFile();
			pass.join(60000);
			assertEquals(null, failure[0]);
			assertEquals("P", OsJobs.jobStatus(jobId));
			assertEquals("CN", OsJobs.stepStatuses(jobId));

			OsJobs.schedulerDAO().resumeJob(jobId, 1);
			EngineTestSupport.scheduler().runOnce();
			assertEquals("C", OsJobs.jobStatus(jobId));
			assertEquals("CC", OsJobs.stepStatuses(jobId));
			assertEquals(1, Collections.frequency(OsJobs.log(jobId), "first"));
		} finally {
			go.createNewFile();
			pass.join(60000);
		}
	}

	/** A terminate request for a running job: its running step ends, the job and its later steps become T. */
	@Test
	public void terminateRequestStopsARunningJob() throws Exception {
		File dir = Files.createTempDirectory("terminate").toFile();
		File started = new File(dir, "started");
		File go = new File(dir, "go");
		int defnId = OsJobs.define("touch '" + started + "'; while [ ! -f '" + go + "' ]; do sleep 0.1; done");
		OsJobs.addStep(defnId, 2, "echo never", false);
		OsJobs.schedule(defnId);
		Throwable[] failure = new Throwable[1];
		Thread pass = OsJobs.passUntil(started, failure);
		try {
			int jobId = OsJobs.jobOf(defnId);
			OsJobs.schedulerDAO().terminateJob(jobId, 1);
			EngineTestSupport.scheduler().runOnce();
			assertEquals("R", OsJobs.jobStatus(jobId));
			go.createNewFile();
			pass.join(60000);
			assertEquals(null, failure[0]);
			assertEquals("T", OsJobs.jobStatus(jobId));
			assertEquals("T", OsJobs.stepStatuses(jobId).substring(1));
			assertTrue(!OsJobs.log(jobId).contains("never"));
			// a terminated job cannot be resumed
			OsJobs.schedulerDAO().resumeJob(jobId, 1);
			EngineTestSupport.scheduler().runOnce();
			assertEquals("T", OsJobs.jobStatus(jobId));
		} finally {
			go.createNewFile();
			pass.join(60000);
		}
	}

	/** A terminate request for a paused job ends it at once. */
	@Test
	public void terminateRequestEndsAPausedJob() throws Exception {
		int defnId = OsJobs.define("echo one");
		OsJobs.setPauseFlag(defnId, 1);
		OsJobs.addStep(defnId, 2, "echo two", false);
		int jobId = OsJobs.run(defnId);
		assertEquals("P", OsJobs.jobStatus(jobId));

		OsJobs.schedulerDAO().terminateJob(jobId, 1);
		EngineTestSupport.scheduler().runOnce();

		assertEquals("T", OsJobs.jobStatus(jobId));
		assertEquals("CT", OsJobs.stepStatuses(jobId));
	}
}
