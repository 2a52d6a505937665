package com.vallaza.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** How a step's outcome becomes the step's and the job's status (the scheduler running standalone jobs). */
public class StepOutcomeTest {

	@Test
	public void failingStepEndsErrorWithItsMessageAndStopsTheJob() throws Exception {
		int defnId = OsJobs.define("echo before failing; exit 3");
		OsJobs.addStep(defnId, 2, "echo never", false);

		int jobId = OsJobs.run(defnId);

		assertEquals("E", OsJobs.jobStatus(jobId));
		assertEquals("EN", OsJobs.stepStatuses(jobId));
		List<String> log = OsJobs.log(jobId);
		assertTrue(log.toString(), log.contains("before failing"));
		assertTrue(log.toString(), log.contains("The command ended with exit code 3."));
		assertTrue(log.toString(), !log.contains("never"));
	}

	/** Each of the two steps of seq 1 completes only if the other one runs at the same time. */
	@Test
	public void stepsOfTheSameSeqRunInParallel() throws Exception {
		File dir = Files.createTempDirectory("parallel").toFile();
		String a = new File(dir, "a").getPath();
		String b = new File(dir, "b").getPath();
		int defnId = OsJobs.define(handshake(a, b));
		OsJobs.addStep(defnId, 1, handshake(b, a), false);
		OsJobs.addStep(defnId, 2, "echo after both", false);

		int jobId = OsJobs.run(defnId);

		assertEquals(OsJobs.log(jobId).toString(), "C", OsJobs.jobStatus(jobId));
		assertEquals("CCC", OsJobs.stepStatuses(jobId));
	}

	/** Creates mine, then waits up to 10 s for other. */
	private static String handshake(String mine, String other) {
		return "touch '" + mine + "'; i=0; while [ ! -f '" + other + "' ]; do i=$((i+1)); "
				+ "[ $i -gt 100 ] && exit 1; sleep 0.1; done";
	}
}
