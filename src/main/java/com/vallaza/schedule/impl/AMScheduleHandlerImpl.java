/*
 * Runs a polling scheduler in which each pass first carries out job control requests, then turns
 * due schedules into jobs, then starts every new job on a thread of its own. The order lets a job
 * that a request resumes (set back to N) be started in the same pass. The runningJobs map is
 * shared by the poll thread, job threads and step threads: request handling looks a job up there
 * and sets flags on its JobRun, which runJob reads between step groups. Schedules, requests and
 * jobs are each claimed through a DAO call before use, and an item is skipped when the claim
 * fails.
 */
package com.vallaza.schedule.impl;

import com.vallaza.dao.JobDAO;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.ProgramBean;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.services.EmailService;
import com.vallaza.services.Service;
import com.vallaza.services.exception.CompletedWithWarningsException;
import com.vallaza.services.exception.PauseServiceException;
import com.vallaza.services.jobhandler.JobHandler;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The scheduler (bean "amScheduleHandler"). Each pass handles pause / resume / terminate requests
 * (AM_JOB_REQUESTS), turns due schedules (AM_SCHEDULES) into jobs through the job handler of each
 * definition's process (standalone programs: one job with one step) and starts every new job
 * (status N). A job runs its steps in STEP_SEQ order, steps with the same STEP_SEQ in parallel,
 * each through the Service bean named by its program's PROGRAM_CMD. start() polls every
 * pollSeconds in a background thread, stop() ends the polling, runOnce() does one pass and waits
 * for the jobs it started.
 * Schedules and requests through SchedulerDAO, jobs through JobDAO; other SQL: FRAMEWORK#... keys
 * (statements/framework.xml).
 */
public class AMScheduleHandlerImpl {

	public static final String BEAN_NAME = "amScheduleHandler";

	private static final Log log = LogFactory.getLog(AMScheduleHandlerImpl.class);

	private AMJdbcTemplate amJdbcTemplate;

	/**
	 * Platform id passed to every DAO lookup and FRAMEWORK query; it is also the platform of the
	 * home bean given to each service.
	 */
	private int homePlatformId = 1;

	/**
	 * Seconds slept between passes; values below 1 count as 1, so 0 gives a 1000 ms sleep.
	 */
	private int pollSeconds = 5;

	private String notifyEmailFrom;

	/**
	 * Volatile because stop() writes it on the caller's thread while the poll thread reads it in
	 * its loop condition.
	 */
	private volatile boolean polling = false;

	private Thread pollThread;

	/**
	 * Jobs running in this engine, keyed by job id: an entry is added once the job is claimed and
	 * is removed by its job thread in a finally block. Pause, resume and terminate use it to tell
	 * whether a job runs here.
	 */
	private final Map<Integer, JobRun> runningJobs = Collections.synchronizedMap(new HashMap<Integer, JobRun>());

	// ------------------------------------------------------------------ polling

	public synchronized void start() {
		// A second start() does nothing while the poll thread lives; after stop() clears
		// pollThread, a new thread is made.
		if (pollThread != null && pollThread.isAlive()) {
			return;
		}
		polling = true;
		pollThread = new Thread(new Runnable() {
			public void run() {
				log.info("Scheduler started, polling every " + pollSeconds + " s");
				while (polling) {
					try {
						// No waiting for job threads here, so the polling keeps going while jobs
						// run.
						pass(false);
					} catch (Throwable t) {
						// Catching Throwable keeps one failing pass from ending the poll thread.
						log.error("Scheduler pass failed: " + t.getMessage(), t);
					}
					try {
						Thread.sleep(Math.max(1, pollSeconds) * 1000L);
					} catch (InterruptedException e) {
						// stop() or a shutdown; the loop condition decides
					}
				}
				log.info("Scheduler stopped");
			}
		}, "am-scheduler");
		pollThread.start();
	}

	public synchronized void stop() {
		// The flag is cleared before the interrupt, so the thread woken from its sleep sees false
		// and leaves the loop; a pass in progress still finishes, and jobs already started keep
		// running.
		polling = false;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
	}

	/** One pass; returns when the jobs started by it are over. */
	public void runOnce() {
		pass(true);
	}

	private void pass(boolean waitForJobs) {
		processRequests();
		createJobsForDueSchedules();
		List<Thread> started = startNewJobs();
		if (waitForJobs) {
			// Only the threads started by this pass are joined; on interrupt the flag is restored
			// and the remaining jobs are left running.
			for (Thread t : started) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	// ------------------------------------------------------------------ schedules

	private void createJobsForDueSchedules() {
		SchedulerDAO schedulerDAO = getSchedulerDAO();
		for (Integer scheduleId : schedulerDAO.getDueScheduleIds()) {
			// claim it: another engine on the same repository may poll too
			if (!schedulerDAO.claimSchedule(scheduleId)) {
				continue;
			}
			Map<String, Object> schedule = schedulerDAO.getSchedule(scheduleId);
			int defnId = toInt(schedule.get("DEFINITION_ID"));
			// C when the jobs were created, E when createJobs threw; the status is written in both
			// cases.
			String status = "C";
			try {
				// A null USER_ID becomes 0 through toInt.
				int[] jobIds = createJobs(defnId, scheduleId, toInt(schedule.get("USER_ID")));
				log.info("Schedule " + scheduleId + ", definition " + defnId + ": created jobs " + Arrays.toString(jobIds));
			} catch (Throwable t) {
				status = "E";
				log.error("Schedule " + scheduleId + ": jobs of definition " + defnId + " not created: " + t.getMessage(), t);
			}
			schedulerDAO.updateScheduleStatus(scheduleId, status);
		}
	}

	/**
	 * Jobs of one definition: through the job handler of its process, or one job for a
	 * standalone program.
	 */
	@SuppressWarnings("unchecked")
	public int[] createJobs(int defnId, int scheduleId, int userId) throws Exception {
		// Only the first row is used; when the definition has no row, get(0) throws, and
		// createJobsForDueSchedules records the schedule as E.
		Map<String, Object> defn = (Map<String, Object>) amJdbcTemplate
				.queryForList("FRAMEWORK#DEFN_PROCESS#SELECT", homePlatformId, new Object[] { defnId }).get(0);
		JobHandler handler = getJobHandler(null, (String) defn.get("JOB_HANDLER"));
		if (handler != null) {
			return handler.createJob(defnId, scheduleId, userId);
		}
		return createStandaloneJob(defnId, toInt(defn.get("PROCESS_ID")), (String) defn.get("DEFN_NAME"), scheduleId,
				userId);
	}

	/**
	 * One job with the definition's steps (AM_DEFN_STEPS, else the process steps) and their
	 * parameters (AM_DEFN_STEP_PARAMS, else the program defaults).
	 */
	@SuppressWarnings("unchecked")
	private int[] createStandaloneJob(int defnId, int processId, String defnName, int scheduleId, int userId)
			throws Exception {
		// Decides where step parameters come from: the definition's own rows when it has steps,
		// else the program defaults.
		boolean fromDefn = true;
		List<Map<String, Object>> stepRows = amJdbcTemplate.queryForList("FRAMEWORK#DEFN_STEPS#SELECT",
				homePlatformId, new Object[] { defnId });
		if (stepRows.isEmpty()) {
			fromDefn = false;
			stepRows = amJdbcTemplate.queryForList("FRAMEWORK#PROCESS_STEPS#SELECT", homePlatformId,
					new Object[] { processId });
		}
		// Neither the definition nor its process has steps, so there is nothing to put in a job.
		if (stepRows.isEmpty()) {
			throw new Exception("Definition " + defnId + " has no program to run.");
		}
		List<JobStepsBean> steps = new ArrayList<JobStepsBean>();
		for (Map<String, Object> row : stepRows) {
			ProgramBean program = new ProgramBean();
			program.setProgramId(toInt(row.get("PROGRAM_ID")));
			program.setProgramName((String) row.get("PROGRAM_NAME"));
			program.setProgramCmd((String) row.get("PROGRAM_CMD"));
			program.setProgramDesc((String) row.get("PROGRAM_DESC"));

			List<JobStepParamsBean> params = new ArrayList<JobStepParamsBean>();
			// Definition steps read their parameters by STEP_ID; program defaults carry no display
			// value, so newParam copies the value into it.
			if (fromDefn) {
				for (Map<String, Object> paramRow : (List<Map<String, Object>>) amJdbcTemplate.queryForList(
						"FRAMEWORK#DEFN_STEP_PARAMS#SELECT", homePlatformId, new Object[] { row.get("STEP_ID") })) {
					params.add(newParam(toInt(paramRow.get("PROGRAM_PARAM_ID")), (String) paramRow.get("PARAM_NAME"),
							(String) paramRow.get("PARAM_VALUE"), (String) paramRow.get("PARAM_DISPLAY_VALUE"), userId));
				}
			} else {
				for (ProgramParamBean programParam : getSchedulerDAO().getProgramParamDetails(program.getProgramId())) {
					params.add(newParam(programParam.getProgramParamId(), programParam.getParamName(),
							programParam.getParamValue(), null, userId));
				}
			}
			JobStepsBean step = new JobStepsBean();
			step.setCreatedBy(userId);
			// Step name precedence: STEP_NAME, then PROGRAM_DESC, then PROGRAM_NAME.
			step.setStepName(row.get("STEP_NAME") != null ? (String) row.get("STEP_NAME")
					: program.getProgramDesc() != null ? program.getProgramDesc() : program.getProgramName());
			step.setStepSeq(toInt(row.get("STEP_SEQ")));
			step.setStatusCode("N");
			// Each flag is true only for exactly "Y"; null, "N" or lower case give false.
			step.setNotifyFlag("Y".equals(row.get("NOTIFY_FLAG")));
			step.setPauseFlag("Y".equals(row.get("PAUSE_FLAG")));
			step.setProgram(program);
			step.setJobStepParams(params);
			steps.add(step);
		}
		JobBean job = new JobBean();
		job.setName(defnName);
		job.setDefinitionId(defnId);
		job.setScheduleId(scheduleId);
		job.setCreatedBy(userId);
		job.setStatusCode("N");
		job.setSteps(steps);
		List<JobBean> jobs = new ArrayList<JobBean>();
		jobs.add(job);
		// insertJob gets a one-element list and its returned ids are the result.
		return getJobDAO().insertJob(jobs);
	}

	private static JobStepParamsBean newParam(int programParamId, String name, String value, String displayValue,
			int userId) {
		JobStepParamsBean param = new JobStepParamsBean();
		param.setProgramParamId(programParamId);
		param.setName(name);
		param.setValue(value);
		// A null display value falls back to the value.
		param.setDisplayValue(displayValue != null ? displayValue : value);
		param.setCreatedBy(userId);
		return param;
	}

	/** Job handler of the definition of a job, or null for a standalone program. */
	private JobHandler getJobHandlerOfJob(int jobId) {
		return getJobHandler(null, amJdbcTemplate.queryForObject("FRAMEWORK#JOB_PROCESS#SELECT", homePlatformId,
				new Object[] { jobId }, String.class));
	}

	/**
	 * The job handler of a process: the bean named by its AM_PROCESS.JOB_HANDLER; null (a standalone
	 * program) when that is empty. processName is not used.
	 */
	public JobHandler getJobHandler(String processName, String processJobHandler) {
		// A whitespace-only JOB_HANDLER counts as empty, giving null.
		return processJobHandler == null || processJobHandler.trim().length() == 0 ? null
				: (JobHandler) AMBeanFactory.get(processJobHandler);
	}

	// ------------------------------------------------------------------ jobs

	private List<Thread> startNewJobs() {
		List<Thread> started = new ArrayList<Thread>();
		for (final Integer jobId : getJobDAO().getJobIdsByStatus("N")) {
			// Skips jobs still running in this engine.
			if (runningJobs.containsKey(jobId)) {
				continue;
			}
			// claim the job (N -> R)
			if (!getJobDAO().updateJobStatusWithTime(jobId, "R")) {
				continue;
			}
			final JobRun run = new JobRun(jobId);
			// Registered before the thread starts, so a request handled in a later pass finds the
			// job.
			runningJobs.put(jobId, run);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						runJob(run);
					} finally {
						// Removed in finally, even when runJob throws, so resumeJob later accepts
						// the job again.
						runningJobs.remove(jobId);
					}
				}
			}, "am-job-" + jobId);
			t.start();
			started.add(t);
		}
		return started;
	}

	/** State of a job being run by this engine. */
	private static class JobRun {
		final int jobId;
		/**
		 * Set by request handling on the poll thread and read by the job thread between step
		 * groups, hence volatile.
		 */
		volatile boolean pauseRequested;
		volatile boolean terminateRequested;
		/**
		 * Ids of the steps now inside executeStep; pause and terminate act only on these.
		 */
		final Set<Integer> runningSteps = Collections.synchronizedSet(new HashSet<Integer>());

		JobRun(int jobId) {
			this.jobId = jobId;
		}
	}

	private void runJob(JobRun run) {
		int jobId = run.jobId;
		String jobStatus = "C";
		boolean warnings = false;
		log.info("Job " + jobId + " started");
		try {
			// Ascending STEP_SEQ: steps with seq 10, 20, 20 give group {10} and then group {20,
			// 20}, whose two steps run together.
			TreeMap<Integer, List<JobStepsBean>> bySeq = new TreeMap<Integer, List<JobStepsBean>>();
			for (JobStepsBean step : getJobDAO().getJobSteps(jobId)) {
				if (!bySeq.containsKey(step.getStepSeq())) {
					bySeq.put(step.getStepSeq(), new ArrayList<JobStepsBean>());
				}
				bySeq.get(step.getStepSeq()).add(step);
			}
			for (List<JobStepsBean> group : bySeq.values()) {
				List<AMThread> stepThreads = new ArrayList<AMThread>();
				for (JobStepsBean step : group) {
					String status = step.getStatusCode();
					// Steps already C or W are skipped, so a resumed job restarts at its first
					// unfinished group; a step left in N, R, P, E or T runs again, and an earlier
					// W still counts as a warning.
					if ("W".equals(status)) {
						warnings = true;
					}
					if (!"C".equals(status) && !"W".equals(status)) {
						stepThreads.add(new JobStepThread(run, step));
					}
				}
				if (stepThreads.isEmpty()) {
					continue;
				}
				// Checked before each group is queued, so a request stops the job without starting
				// more steps.
				if (run.terminateRequested) {
					jobStatus = "T";
					break;
				}
				if (run.pauseRequested) {
					jobStatus = "P";
					break;
				}
				AMThreadQueueManager.queueThreadList(stepThreads);
				boolean pauseAfter = false;
				for (AMThread t : stepThreads) {
					JobStepThread st = (JobStepThread) t;
					// Statuses are read once queueThreadList returns. E always overrides, while P
					// applies only when no E or T was seen, so steps ending P and E give E in
					// either order.
					if ("E".equals(st.status) || "T".equals(st.status)) {
						jobStatus = run.terminateRequested ? "T" : "E";
					} else if ("P".equals(st.status) && !"E".equals(jobStatus) && !"T".equals(jobStatus)) {
						jobStatus = "P";
					} else if ("W".equals(st.status)) {
						warnings = true;
					}
					// One step with PAUSE_FLAG pauses the job after its group, even when every
					// step completed.
					pauseAfter |= st.pauseFlag;
				}
				// Any non-C status stops the later groups.
				if (!"C".equals(jobStatus)) {
					break;
				}
				if (run.terminateRequested) {
					jobStatus = "T";
					break;
				}
				if (pauseAfter || run.pauseRequested) {
					jobStatus = "P";
					break;
				}
			}
		} catch (Throwable t) {
			log.error("Job " + jobId + " failed: " + t.getMessage(), t);
			jobStatus = "E";
		}
		// Warnings turn only C into W; E, P and T keep their status.
		if ("C".equals(jobStatus) && warnings) {
			jobStatus = "W";
		}
		// T goes through terminate, which also runs the handler clean-up and marks unfinished
		// steps T.
		if ("T".equals(jobStatus)) {
			terminate(jobId);
		} else {
			finishJob(jobId, jobStatus);
		}
		log.info("Job " + jobId + " ended with status " + jobStatus);
	}

	/**
	 * Failures are only logged, so the job thread still ends and its runningJobs entry is removed.
	 */
	private void finishJob(int jobId, String status) {
		try {
			getJobDAO().updateJobStatusWithTime(jobId, status);
		} catch (Exception e) {
			log.error("Status " + status + " of job " + jobId + " not recorded: " + e.getMessage(), e);
		}
	}

	/** One job step run as an AMThread of group "JOB$&lt;jobId&gt;", named by the step. */
	private class JobStepThread implements AMThread {
		private final JobRun run;
		private final int jobStepId;
		private final String stepName;
		private final String programName;
		private final String programCmd;
		private final boolean notifyFlag;
		/**
		 * Read by runJob after the group to decide a pause after it.
		 */
		final boolean pauseFlag;
		/**
		 * Written by the step thread at the end of executeStep and read by the job thread, hence
		 * volatile.
		 */
		volatile String status = "N";
		private Exception error;

		JobStepThread(JobRun run, JobStepsBean step) {
			this.run = run;
			this.jobStepId = step.getJobStepId();
			this.stepName = step.getStepName();
			this.programName = step.getProgram().getProgramName();
			this.programCmd = step.getProgram().getProgramCmd();
			this.notifyFlag = step.isNotifyFlag();
			this.pauseFlag = step.isPauseFlag();
		}

		public boolean run() {
			// The id stays in runningSteps only while executeStep runs, which is when pause and
			// terminate can reach it; true is returned for C or W.
			run.runningSteps.add(jobStepId);
			try {
				executeStep(this);
			} finally {
				run.runningSteps.remove(jobStepId);
			}
			return isComplete();
		}

		public void abort() {
			// Acts on the step's own group, STEP_GROUP_PREFIX plus the step id, the same group
			// executeStep clears.
			AMThreadQueueManager.abort(AMThreadQueueManager.STEP_GROUP_PREFIX + jobStepId);
		}

		public boolean pause() {
			return AMThreadQueueManager.pause(AMThreadQueueManager.STEP_GROUP_PREFIX + jobStepId);
		}

		public boolean isPaused() {
			return "P".equals(status);
		}

		public boolean isComplete() {
			return "C".equals(status) || "W".equals(status);
		}

		public Exception getErrorStack() {
			return error;
		}

		public String getGroupId() {
			return AMThreadQueueManager.JOB_GROUP_PREFIX + run.jobId;
		}

		public int getId() {
			return jobStepId;
		}

		public String getName() {
			return stepName;
		}

		public int[] getParentIds() {
			return null;
		}

		public int getPriority() {
			return 1;
		}

		public void notifyCompletion() {
		}
	}

	private void executeStep(JobStepThread step) {
		String group = AMThreadQueueManager.STEP_GROUP_PREFIX + step.jobStepId;
		// Cleared before the service runs and again after its status is recorded, so each
		// execution starts on an empty group.
		AMThreadQueueManager.clearGroup(group);
		JobDAO jobDAO = getJobDAO();
		String status;
		String message = null;
		try {
			// The step is marked R before the service bean is even looked up, so a lookup failure
			// still ends in E.
			jobDAO.updateJobStepStatusWithTime(step.jobStepId, "R");
			Service service = getService(step.programName, step.programCmd);
			service.setAMHome(getHomeBean());
			service.execute(step.run.jobId, step.jobStepId, getStepArgs(step.jobStepId));
			status = "C";
			// a service may pause its step itself (DeleteFromSourceServiceImpl) and return normally
			if ("P".equals(jobDAO.getJobStep(step.jobStepId).getStatusCode())) {
				status = "P";
			}
		} catch (CompletedWithWarningsException e) {
			// A warning completion stores its message in the step log.
			status = "W";
			message = e.getMessage();
		} catch (PauseServiceException e) {
			status = "P";
			message = e.getMessage();
			step.error = e;
		} catch (Throwable e) {
			log.error("Job step " + step.jobStepId + " (" + step.stepName + ") failed", e);
			// Any other failure gives E, or T when a terminate request was made for the job;
			// Errors are wrapped so getErrorStack returns an Exception.
			status = step.run.terminateRequested ? "T" : "E";
			// getMessage may be null, so toString is used and a log row is always written on
			// failure.
			message = e.getMessage() != null ? e.getMessage() : e.toString();
			step.error = e instanceof Exception ? (Exception) e : new RuntimeException(e);
		}
		// A failed status update is only logged, so step.status is still set and the job thread
		// sees the outcome.
		try {
			if (message != null) {
				jobDAO.insertJobStepLog(step.jobStepId, message);
			}
			jobDAO.updateJobStepStatusWithTime(step.jobStepId, status);
		} catch (Exception e) {
			log.error("Status " + status + " of job step " + step.jobStepId + " not recorded: " + e.getMessage(), e);
		}
		// runJob reads this field, not the database, so it is set even when recording failed.
		step.status = status;
		AMThreadQueueManager.clearGroup(group);
		// Notification is sent for every outcome when the step's flag is set.
		if (step.notifyFlag) {
			notifyStep(step, message);
		}
	}

	/** Step arguments from AM_JOB_STEP_PARAMS by PARAM_NAME; ProductFamilyVersionId as an Integer. */
	private Map<String, Object> getStepArgs(int jobStepId) {
		Map<String, Object> args = new HashMap<String, Object>();
		// Duplicate parameter names leave the last value in the map.
		for (JobStepParamsBean param : getJobDAO().getJobStepParams(jobStepId)) {
			Object value = param.getValue();
			// "  42 " becomes Integer 42 and "-7" becomes -7, while "abc" stays a String; a number
			// beyond int range passes the regex but makes Integer.valueOf throw, and executeStep
			// records that as E.
			if ("ProductFamilyVersionId".equals(param.getName()) && value != null
					&& value.toString().trim().matches("-?\\d+")) {
				value = Integer.valueOf(value.toString().trim());
			}
			args.put(param.getName(), value);
		}
		return args;
	}

	/** The Service bean named by the program's PROGRAM_CMD. */
	public Service getService(String programName, String programCmd) throws Exception {
		try {
			// Any RuntimeException from the lookup becomes a checked Exception naming the program,
			// which executeStep records as E.
			return (Service) AMBeanFactory.get(programCmd);
		} catch (RuntimeException e) {
			throw new Exception("Program " + programName + ": no Service bean \"" + programCmd + "\"", e);
		}
	}

	private DbDataRepositoryBean getHomeBean() {
		DbDataRepositoryBean home = new DbDataRepositoryBean();
		// Repository id 0 with the home platform.
		home.setRepositoryId(0);
		home.setPlatformId(homePlatformId);
		return home;
	}

	private void notifyStep(JobStepThread step, String message) {
		try {
			String to = null;
			try {
				to = amJdbcTemplate.queryForObject("FRAMEWORK#JOB_NOTIFY_EMAIL#SELECT", homePlatformId,
						new Object[] { step.run.jobId }, String.class);
			} catch (Exception e) {
				log.debug("No e-mail address of the job's user: " + e.getMessage());
			}
			if (to == null || to.trim().length() == 0) {
				// With no address for the job's user (query failure or blank), the message goes to
				// the sender address itself.
				to = getNotifyEmailFrom();
			}
			String subject = "Job " + step.run.jobId + ", step " + step.stepName + ": " + statusText(step.status);
			String body = subject + (message == null ? "" : "\n\n" + message);
			getEmailService().notify(null, subject, body, getNotifyEmailFrom(), to, null);
		} catch (Throwable t) {
			// Failures are only warned about and do not change the step's status.
			log.warn("Notification of job step " + step.jobStepId + " not sent: " + t.getMessage());
		}
	}

	private static String statusText(String status) {
		if ("C".equals(status)) return "Completed";
		if ("W".equals(status)) return "Completed with warnings";
		if ("P".equals(status)) return "Paused";
		if ("T".equals(status)) return "Terminated";
		// Every other code, N and E included, reads Error.
		return "Error";
	}

	// ------------------------------------------------------------------ job control

	/** Carries out the job control requests of SchedulerDAO (pauseJob, resumeJob, terminateJob). */
	private void processRequests() {
		SchedulerDAO schedulerDAO = getSchedulerDAO();
		for (Map<String, Object> request : schedulerDAO.getPendingJobRequests()) {
			int requestId = toInt(request.get("REQUEST_ID"));
			// A request whose claim fails is skipped.
			if (!schedulerDAO.claimJobRequest(requestId)) {
				continue;
			}
			int jobId = toInt(request.get("JOB_ID"));
			String action = (String) request.get("ACTION_CODE");
			boolean done = false;
			try {
				// An unknown action leaves done false, so the request is marked E.
				if (SchedulerDAO.ACTION_PAUSE.equals(action)) {
					done = pauseJob(jobId);
				} else if (SchedulerDAO.ACTION_RESUME.equals(action)) {
					done = resumeJob(jobId);
				} else if (SchedulerDAO.ACTION_TERMINATE.equals(action)) {
					done = terminateJob(jobId);
				}
			} catch (Exception e) {
				log.error("Request " + action + " on job " + jobId + " failed: " + e.getMessage(), e);
			}
			// Exceptions from the action are logged above and also give E.
			schedulerDAO.updateJobRequestStatus(requestId, done ? "C" : "E");
		}
	}

	/**
	 * Pauses a running job: steps whose job handler allows it are paused now, the job stops before
	 * its next steps. Returns false when the job is not running here.
	 */
	private boolean pauseJob(int jobId) throws Exception {
		JobRun run = runningJobs.get(jobId);
		// Only jobs running in this engine can be paused.
		if (run == null) {
			return false;
		}
		run.pauseRequested = true;
		JobHandler handler = getJobHandlerOfJob(jobId);
		if (handler != null) {
			DefinitionBean definition = handler.getDefinition(jobId);
			for (JobStepsBean stepBean : getJobDAO().getJobSteps(jobId)) {
				// Only steps running now that the handler allows are paused; a standalone job (no
				// handler) stops only between groups.
				if (run.runningSteps.contains(stepBean.getJobStepId()) && handler.isPauseAllowed(definition, stepBean)) {
					AMThreadQueueManager.pause(AMThreadQueueManager.STEP_GROUP_PREFIX + stepBean.getJobStepId());
				}
			}
		}
		// True even when no step was paused now, since the flag alone stops the job before its
		// next group.
		return true;
	}

	/** Makes a paused or failed job new again; the next pass runs it from its first unfinished step. */
	private boolean resumeJob(int jobId) {
		// A job whose thread still runs cannot be resumed; a paused one must first let runJob end.
		if (runningJobs.containsKey(jobId)) {
			return false;
		}
		String status = getJobDAO().getJob(jobId).getStatusCode();
		if (!"P".equals(status) && !"E".equals(status)) {
			return false;
		}
		// processRequests runs before startNewJobs, so the same pass claims and starts the job
		// again.
		getJobDAO().updateJobStatus(jobId, "N");
		return true;
	}

	/**
	 * Terminates a job: a running one is aborted and ends as T when its running steps return;
	 * otherwise the job handler cleans up now and the job and its unfinished steps become T.
	 */
	private boolean terminateJob(int jobId) throws Exception {
		JobBean job = getJobDAO().getJob(jobId);
		// Finished jobs (C, T, W) cannot be terminated.
		if ("C".equals(job.getStatusCode()) || "T".equals(job.getStatusCode()) || "W".equals(job.getStatusCode())) {
			return false;
		}
		JobHandler handler = getJobHandlerOfJob(jobId);
		if (handler != null && !handler.isTerminateAllowed(jobId)) {
			log.warn("Termination of job " + jobId + " is not allowed");
			return false;
		}
		JobRun run = runningJobs.get(jobId);
		if (run != null) {
			run.terminateRequested = true;
			// Iterating a Collections.synchronizedSet requires holding its lock, so the set does
			// not change during the loop.
			synchronized (run.runningSteps) {
				for (Integer stepId : run.runningSteps) {
					AMThreadQueueManager.abort(AMThreadQueueManager.STEP_GROUP_PREFIX + stepId);
				}
			}
			// runJob sees terminateRequested and calls terminate itself once the running steps
			// return.
			return true;
		}
		terminate(jobId);
		return true;
	}

	private void terminate(int jobId) {
		try {
			// Clean-up failures are only logged; the steps and the job are still marked T.
			JobHandler handler = getJobHandlerOfJob(jobId);
			if (handler != null) {
				handler.terminateJob(jobId);
			}
		} catch (Exception e) {
			log.error("Clean-up of terminated job " + jobId + " failed: " + e.getMessage(), e);
		}
		for (JobStepsBean step : getJobDAO().getJobSteps(jobId)) {
			// Completed steps keep C or W; all others become T.
			if (!"C".equals(step.getStatusCode()) && !"W".equals(step.getStatusCode())) {
				getJobDAO().updateJobStepStatusWithTime(step.getJobStepId(), "T");
			}
		}
		finishJob(jobId, "T");
	}

	// ------------------------------------------------------------------ helpers and properties

	private JobDAO getJobDAO() {
		// Beans are fetched by name and home platform on every call, not cached.
		return (JobDAO) AMBeanFactory.get("jobDao", homePlatformId);
	}

	private SchedulerDAO getSchedulerDAO() {
		return (SchedulerDAO) AMBeanFactory.get("schedulerDAO", homePlatformId);
	}

	private EmailService getEmailService() {
		return (EmailService) AMBeanFactory.get("amEmailEngine");
	}

	private static int toInt(Object value) {
		// null gives 0; a value that is not a Number throws ClassCastException.
		return value == null ? 0 : ((Number) value).intValue();
	}

	public String getNotifyEmailFrom() {
		return notifyEmailFrom;
	}

	public void setNotifyEmailFrom(String notifyEmailFrom) {
		this.notifyEmailFrom = notifyEmailFrom;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public void setPollSeconds(int pollSeconds) {
		this.pollSeconds = pollSeconds;
	}
}
