package com.vallaza.schedule;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.vallaza.EngineTestSupport;
import com.vallaza.command.SchedulerCommand;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * Standalone CALL_OS_PROGRAM jobs (process 17, program 8, parameter 30 OS_COMMAND) made the way the
 * console makes them: a definition through SchedulerCommand, then a schedule; extra definition
 * steps through the same statement keys SchedulerCommand uses.
 */
final class OsJobs {

	static final int PROCESS_ID = 17;
	static final int PROGRAM_ID = 8;
	static final int OS_COMMAND_PARAM_ID = 30;

	private static int count;

	private OsJobs() {
	}

	/** A definition whose first step (seq 1) runs command; its id. */
	static int define(String command) throws Exception {
		EngineTestSupport.start();
		ScheduleJobBean bean = new ScheduleJobBean();
		bean.setDefId(PROCESS_ID);
		bean.setDefName("os test " + System.nanoTime() + "-" + (++count));
		ProgramParamBean param = new ProgramParamBean();
		param.setProgramParamId(OS_COMMAND_PARAM_ID);
		param.setParamName("OS_COMMAND");
		param.setParamValue(command);
		bean.setParams(Collections.singletonList(param));
		new SchedulerCommand().createDefinitionForStandAloneProgram(bean);
		return bean.getDefId();
	}

	/** Adds a CALL_OS_PROGRAM step to the definition. */
	static void addStep(int defnId, int stepSeq, String command, boolean pauseFlag) throws Exception {
		AMJdbcTemplate t = EngineTestSupport.homeJdbc();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int stepId = t.queryForInt("FRAMEWORK#DEFN_STEP_ID#SELECT", 1, new Object[] {});
		t.update("FRAMEWORK#DEFN_STEP#INSERT", 1, new Object[] { stepId, defnId, null, PROGRAM_ID,
				"Step " + stepSeq + " " + command, stepSeq, "N", pauseFlag ? "Y" : "N", 1, now });
		t.update("FRAMEWORK#DEFN_STEP_PARAM#INSERT", 1, new Object[] { stepId, OS_COMMAND_PARAM_ID, "OS_COMMAND",
				command, command, 1, now });
	}

	static void setPauseFlag(int defnId, int stepSeq) throws Exception {
		EngineTestSupport.homeJdbc().update("UPDATE AM_DEFN_STEPS SET PAUSE_FLAG = 'Y' WHERE DEFN_ID = ? AND STEP_SEQ = ?",
				new Object[] { defnId, stepSeq });
	}

	/** Schedules the definition now; the next scheduler pass makes and runs its job. */
	static void schedule(int defnId) throws Exception {
		schedulerDAO().insertScheduleForDefinition(defnId, 1);
	}

	/** Schedules the definition, runs one scheduler pass and returns the job's id. */
	static int run(int defnId) throws Exception {
		schedule(defnId);
		EngineTestSupport.scheduler().runOnce();
		return jobOf(defnId);
	}

	static int jobOf(int defnId) throws Exception {
		Integer jobId = schedulerDAO().getJobId(defnId);
		if (jobId == null) {
			throw new AssertionError("no job made for definition " + defnId);
		}
		return jobId.intValue();
	}

	static SchedulerDAO schedulerDAO() throws Exception {
		EngineTestSupport.start();
		return (SchedulerDAO) AMBeanFactory.get("schedulerDAO");
	}

	static String jobStatus(int jobId) throws Exception {
		return EngineTestSupport.homeJdbc().queryForObject("SELECT STATUS_CODE FROM AM_JOBS WHERE JOB_ID = ?",
				new Object[] { jobId }, String.class);
	}

	/** Step statuses in step order, e.g. "CPN". */
	static String stepStatuses(int jobId) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String s : EngineTestSupport.homeJdbc().queryForList(
				"SELECT STATUS_CODE FROM AM_JOB_STEPS WHERE JOB_ID = ? ORDER BY STEP_SEQ, JOB_STEP_ID",
				new Object[] { jobId }, String.class)) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** The job's step log lines, in order. */
	static List<String> log(int jobId) throws Exception {
		return new ArrayList<String>(EngineTestSupport.homeJdbc().queryForList(
				"SELECT L.LOG_TEXT FROM AM_JOB_STEP_LOGS L, AM_JOB_STEPS S WHERE L.JOB_STEP_ID = S.JOB_STEP_ID "
						+ "AND S.JOB_ID = ? ORDER BY L.JOB_STEP_LOG_ID", new Object[] { jobId }, String.class));
	}

	/** Starts a scheduler pass in the background (its failure in failure[0]) and waits until the file exists. */
	static Thread passUntil(File started, final Throwable[] failure) throws Exception {
		Thread pass = new Thread() {
			public void run() {
				try {
					EngineTestSupport.scheduler().runOnce();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		pass.start();
		for (int i = 0; i < 600 && !started.exists(); i++) {
			Thread.sleep(100);
		}
		if (!started.exists()) {
			throw new AssertionError("first step did not start");
		}
		return pass;
	}
}
