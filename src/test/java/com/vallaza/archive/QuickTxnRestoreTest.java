package com.vallaza.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.services.jobhandler.impl.QuickTxnRestoreJobHandlerImpl;
import com.vallaza.dao.JobDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.RunDefinition;

/** Quick transaction restore (bean quickTxnRestoreJobHandler) over an archived cycle of the README example. */
public class QuickTxnRestoreTest {

	/**
	 * Filled by the engine's callback and drained by the tests, so it is static to match the
	 * static callback method, and thread-safe because the two may run on different threads.
	 * Entries look like "42=C".
	 */
	private static final BlockingQueue<String> CALLBACKS = new LinkedBlockingQueue<String>();

	/**
	 * Cast to the implementation class so the test can reach addJobNoQueue as well as addJob.
	 */
	private static QuickTxnRestoreJobHandlerImpl handler;

	@BeforeClass
	public static void start() throws Exception {
		EngineTestSupport.start();
		handler = (QuickTxnRestoreJobHandlerImpl) AMBeanFactory.get("quickTxnRestoreJobHandler");
	}

	/** The callback of the quick restore below (java://class.method(args): the arguments come as text). */
	public static void restored(String scheduleId, String returnCode) {
		// The text form "scheduleId=returnCode" lets an assertion compare one string, for example
		// "17=C".
		CALLBACKS.add(scheduleId + "=" + returnCode);
	}

	@Test
	public void quickRestoreRunsACopyWithTheGivenValueAndCallsBackWhenTheJobEnds() throws Exception {
		String name = "Quick restore " + System.nanoTime();
		ArchiveExample.archivedCycle(name + " archive");
		// The definition is created for ORDER_ID 1, but the parameters below ask for 2.
		int defnId = ArchiveExample.createTxnRestoreDefinition(name, "ORDER_ID", "1");
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("ORDER_ID", new String[] { "2" });
		params.put("Callback", new String[] { "java://" + QuickTxnRestoreTest.class.getName() + ".restored($ScheduleID,$ReturnCode)" });

		int scheduleId = handler.addJobNoQueue(defnId, params, "127.0.0.1");
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// A queue row with ORDER_ID 2 must exist under this schedule, and its definition id must
		// differ from defnId.
		assertEquals(1, home.queryForInt("SELECT COUNT(*) FROM XA_QUICK_RESTORE_QUEUE Q JOIN XA_QUICK_RESTORE_QUEUE_PARAMS P"
				+ " ON P.SCHEDULE_ID = Q.SCHEDULE_ID WHERE Q.SCHEDULE_ID = ? AND Q.DEFINITION_ID <> ? AND P.PARAM_NAME = 'ORDER_ID'"
				+ " AND P.PARAM_VALUE = '2'", new Object[] { scheduleId, defnId }));
		EngineTestSupport.scheduler().runOnce();

		// Waits up to 30 seconds for the callback; a null here means the job never called back in
		// time.
		assertEquals(scheduleId + "=C", CALLBACKS.poll(30, TimeUnit.SECONDS));
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		// The job name carries the restored value, with two spaces after the dash exactly as
		// stored.
		assertEquals("Txn Restore -  ORDER_ID=2", jobDAO.getJob(jobDAO.getJobIdsForSchedule(scheduleId).get(0)).getName());
		// Order 2 is back in the source while order 1 stays archived; order 3 was never archived.
		assertEquals("[2, 3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
		// Polls up to 50 times 100 ms, which is 5 seconds, for the queue row to disappear rather
		// than asserting at once after the callback.
		for (int i = 0; i < 50 && queued(scheduleId) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, queued(scheduleId));
	}

	/** addJob queues a schedule; with jobs not run serially it is started at once and called back when its job ends. */
	@Test
	public void queuedRestoreRunsAndCallsBackWhenJobsAreNotRunSerially() throws Exception {
		String name = "Queued restore " + System.nanoTime();
		ArchiveExample.archivedCycle(name + " archive");
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("ORDER_ID", new String[] { "1" });
		params.put("Callback", new String[] { "java://" + QuickTxnRestoreTest.class.getName() + ".restored($ScheduleID,$ReturnCode)" });

		// The definition says ORDER_ID 2 and the parameter says 1; the result [1, 3] shows the
		// parameter is used.
		int scheduleId = handler.addJob(ArchiveExample.createTxnRestoreDefinition(name, "ORDER_ID", "2"), params);
		EngineTestSupport.scheduler().runOnce();

		assertEquals(scheduleId + "=C", CALLBACKS.poll(30, TimeUnit.SECONDS));
		assertEquals("[1, 3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
	}

	private static int queued(int scheduleId) throws Exception {
		// Counts the queue rows still held for the schedule; 0 means the queue entry was removed.
		return EngineTestSupport.homeJdbc().queryForInt("SELECT COUNT(*) FROM XA_QUICK_RESTORE_QUEUE WHERE SCHEDULE_ID = ?",
				new Object[] { scheduleId });
	}

	@Test
	public void onlyTheAllowedHostsMayRunDefinitions() throws Exception {
		assertTrue(RunDefinition.testHost("127.0.0.1"));
		// Any host not allowed, including a null one, is rejected.
		assertFalse(RunDefinition.testHost("192.0.2.1"));
		assertFalse(RunDefinition.testHost(null));
		// With a rejected host, addJob returns -1 instead of a schedule id.
		assertEquals(-1, handler.addJob(1, new HashMap<String, String[]>(), "192.0.2.1"));
	}
}
