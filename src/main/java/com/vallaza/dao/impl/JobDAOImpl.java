/*
 * Reads and writes jobs, their steps, step parameters and step logs in the home repository through
 * keyed statements bound with the home platform id. Reads nest: getJob fills its steps through
 * getJobSteps, which fills each step's parameters through getJobStepParams. insertJob walks the
 * same nesting downward, taking each new id from nextId before its insert so child rows can
 * reference it, and writing the id back to the bean. Status updates stamp the time from now(),
 * which the thread and scheduler DAOs in this package also call.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.ProgramBean;

/** Jobs, job steps, step parameters and step logs in the home repository. */
public class JobDAOImpl extends AMHomeDAOImpl implements JobDAO {

	private static final Log log = LogFactory.getLog(JobDAOImpl.class);

	/** Longest message kept in one step log row. */
	private static final int MAX_LOG_MESSAGE = 4000;

	/**
	 * Maps one job row. The steps list stays unset here and is filled only by getJob.
	 */
	private static final RowMapper<JobBean> JOB_MAPPER = new RowMapper<JobBean>() {
		public JobBean mapRow(ResultSet rs, int rowNum) throws SQLException {
			JobBean job = new JobBean();
			job.setJobId(rs.getInt("JOB_ID"));
			job.setName(rs.getString("JOB_NAME"));
			job.setDescription(rs.getString("JOB_DESC"));
			job.setDefinitionId(rs.getInt("DEFN_ID"));
			job.setScheduleId(rs.getInt("SCHEDULE_ID"));
			job.setStatusCode(rs.getString("STATUS_CODE"));
			job.setCreatedBy(rs.getInt("CREATED_BY"));
			job.setCreationDate(rs.getTimestamp("CREATION_DATE"));
			job.setStartTime(rs.getTimestamp("START_DATE"));
			job.setEndTime(rs.getTimestamp("END_DATE"));
			return job;
		}
	};

	/**
	 * Step rows also carry the program columns, so every step statement must return the program
	 * fields as well. The parameter list is left unset and is filled by the callers of this
	 * mapper.
	 */
	private static final RowMapper<JobStepsBean> STEP_MAPPER = new RowMapper<JobStepsBean>() {
		public JobStepsBean mapRow(ResultSet rs, int rowNum) throws SQLException {
			JobStepsBean step = new JobStepsBean();
			step.setJobStepId(rs.getInt("JOB_STEP_ID"));
			step.setJobId(rs.getInt("JOB_ID"));
			step.setStepName(rs.getString("STEP_NAME"));
			step.setStepSeq(rs.getInt("STEP_SEQ"));
			step.setStatusCode(rs.getString("STATUS_CODE"));
			step.setNotifyFlag(isFlag(rs.getString("NOTIFY_FLAG")));
			step.setPauseFlag(isFlag(rs.getString("PAUSE_FLAG")));
			step.setCreatedBy(rs.getInt("CREATED_BY"));
			step.setStartTime(rs.getTimestamp("START_DATE"));
			step.setEndTime(rs.getTimestamp("END_DATE"));
			ProgramBean program = new ProgramBean();
			program.setProgramId(rs.getInt("PROGRAM_ID"));
			program.setProgramName(rs.getString("PROGRAM_NAME"));
			program.setProgramDesc(rs.getString("PROGRAM_DESC"));
			program.setProgramCmd(rs.getString("PROGRAM_CMD"));
			step.setProgram(program);
			return step;
		}
	};

	private static final RowMapper<JobStepParamsBean> PARAM_MAPPER = new RowMapper<JobStepParamsBean>() {
		public JobStepParamsBean mapRow(ResultSet rs, int rowNum) throws SQLException {
			JobStepParamsBean param = new JobStepParamsBean();
			param.setJobStepParamId(rs.getInt("JOB_STEP_PARAM_ID"));
			param.setJobStepId(rs.getInt("JOB_STEP_ID"));
			param.setProgramParamId(rs.getInt("PROGRAM_PARAM_ID"));
			param.setName(rs.getString("PARAM_NAME"));
			param.setValue(rs.getString("PARAM_VALUE"));
			param.setDisplayValue(rs.getString("PARAM_DISPLAY_VALUE"));
			param.setCreatedBy(rs.getInt("CREATED_BY"));
			return param;
		}
	};

	public JobBean getJob(int jobId) {
		// with its steps: callers walk getJob(id).getSteps() (ArchiveMetadataDAOImpl.getEntityIdForArchiveJob)
		JobBean job = getAmJdbcTemplate().queryForObject("CORE#JOB#SELECT", getHomePlatformId(),
				new Object[] { jobId }, JOB_MAPPER);
		job.setSteps(getJobSteps(jobId));
		return job;
	}

	/**
	 * Same result as getJob, with steps and parameters included.
	 */
	public JobBean getJobDetails(int jobId) {
		return getJob(jobId);
	}

	public List<JobStepsBean> getJobSteps(int jobId) {
		List<JobStepsBean> steps = getAmJdbcTemplate().query("CORE#JOB_STEPS#SELECT", getHomePlatformId(),
				new Object[] { jobId }, STEP_MAPPER);
		// This runs one parameter query per step. A job with 5 steps costs 1 + 5 queries here, or
		// 7 when called from getJob.
		for (JobStepsBean step : steps) {
			step.setJobStepParams(getJobStepParams(step.getJobStepId()));
		}
		return steps;
	}

	public JobStepsBean getJobStep(int jobStepId) {
		JobStepsBean step = getAmJdbcTemplate().queryForObject("CORE#JOB_STEP#SELECT", getHomePlatformId(),
				new Object[] { jobStepId }, STEP_MAPPER);
		// The parameters are attached here as well, so a single step has the same shape as the
		// steps in getJobSteps.
		step.setJobStepParams(getJobStepParams(jobStepId));
		return step;
	}

	public List<JobStepParamsBean> getJobStepParams(int jobStepId) {
		return getAmJdbcTemplate().query("CORE#JOB_STEP_PARAMS#SELECT", getHomePlatformId(),
				new Object[] { jobStepId }, PARAM_MAPPER);
	}

	public List<JobBean> getJobsOtherThanCompletedAndTerminated(int programId) {
		return getAmJdbcTemplate().query("CORE#JOBS_NOT_COMPLETED_FOR_PROGRAM#SELECT", getHomePlatformId(),
				new Object[] { programId }, JOB_MAPPER);
	}

	public int getScheduleId(int jobId) {
		return getAmJdbcTemplate().queryForInt("CORE#JOB_SCHEDULE_ID#SELECT", getHomePlatformId(),
				new Object[] { jobId });
	}

	public void insertJobStepLog(int jobStepId, String message) {
		// A null message is logged and stored as the four-letter text null rather than as a SQL
		// null.
		String text = message == null ? "null" : message;
		// The text is cut by characters, not bytes: a 4500-character message keeps its first 4000.
		if (text.length() > MAX_LOG_MESSAGE) {
			text = text.substring(0, MAX_LOG_MESSAGE);
		}
		log.debug("step " + jobStepId + ": " + text);
		// Binds the step id, the text and the insert time, in that order.
		getAmJdbcTemplate().update("CORE#JOB_STEP_LOG#INSERT", getHomePlatformId(),
				new Object[] { jobStepId, text, now() });
	}

	public boolean isDefnRunnable(int defnId) {
		// Runnable only when the count is zero. One active job for the definition makes this
		// false.
		return getAmJdbcTemplate().queryForInt("CORE#DEFN_ACTIVE_JOBS#COUNT", getHomePlatformId(),
				new Object[] { defnId }) == 0;
	}

	public void updateJobStatus(Integer jobId, String statusCode) {
		getAmJdbcTemplate().update("CORE#JOB_STATUS#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, now(), jobId });
	}

	public void updateJobStepStatus(Integer jobStepId, String statusCode) {
		getAmJdbcTemplate().update("CORE#JOB_STEP_STATUS#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, now(), jobStepId });
	}

	public boolean updateJobStatusWithTime(int jobId, String statusCode) {
		Timestamp now = now();
		// Status R uses the start statement, which binds the current time twice. Every other
		// status uses the end statement.
		if ("R".equals(statusCode)) {
			return getAmJdbcTemplate().update("CORE#JOB_STATUS_START#UPDATE", getHomePlatformId(),
					new Object[] { statusCode, now, now, jobId }) == 1;
		}
		return getAmJdbcTemplate().update("CORE#JOB_STATUS_END#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, "P".equals(statusCode) ? null : now, now, jobId }) == 1;
	}

	public void updateJobStepStatusWithTime(int jobStepId, String statusCode) {
		Timestamp now = now();
		// Same split as for jobs, but the row count is not returned, so an unknown step id goes
		// unnoticed.
		if ("R".equals(statusCode)) {
			getAmJdbcTemplate().update("CORE#JOB_STEP_STATUS_START#UPDATE", getHomePlatformId(),
					new Object[] { statusCode, now, now, jobStepId });
		} else {
			getAmJdbcTemplate().update("CORE#JOB_STEP_STATUS_END#UPDATE", getHomePlatformId(),
					new Object[] { statusCode, "P".equals(statusCode) ? null : now, now, jobStepId });
		}
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getJobIdsForSchedule(int scheduleId) {
		return getAmJdbcTemplate().queryForList("CORE#JOB_IDS_FOR_SCHEDULE#SELECT", getHomePlatformId(),
				new Object[] { scheduleId }, Integer.class);
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getJobIdsByStatus(String statusCode) {
		return getAmJdbcTemplate().queryForList("CORE#JOB_IDS_BY_STATUS#SELECT", getHomePlatformId(),
				new Object[] { statusCode }, Integer.class);
	}

	/**
	 * Inserts every job with its steps and their parameters; steps without a status get N. The
	 * beans get their new ids. Returns the new job ids in list order.
	 */
	@SuppressWarnings("unchecked")
	public int[] insertJob(List<JobBean> jobs) {
		// The returned array lines up with the input list index by index: jobIds[i] is the id of
		// jobs.get(i).
		int[] jobIds = new int[jobs.size()];
		for (int i = 0; i < jobs.size(); i++) {
			JobBean job = jobs.get(i);
			// One timestamp per job serves as creation and update time for the job, all its steps
			// and their parameters.
			Timestamp now = now();
			int jobId = nextId("CORE#JOB#NEXTVAL");
			// A schedule id of 0 is stored as null, and a null status becomes N. The job's creator
			// fills both the created-by and updated-by columns.
			getAmJdbcTemplate().update("CORE#JOB#INSERT", getHomePlatformId(),
					new Object[] { jobId, job.getName(), job.getDescription(), job.getDefinitionId(),
							job.getScheduleId() == 0 ? null : Integer.valueOf(job.getScheduleId()),
							job.getStatusCode() == null ? "N" : job.getStatusCode(), job.getCreatedBy(), now,
							job.getCreatedBy(), now });
			job.setJobId(jobId);
			jobIds[i] = jobId;
			List<JobStepsBean> steps = job.getSteps();
			// A job with a null step list still gets its row and its id.
			if (steps == null) {
				continue;
			}
			for (JobStepsBean step : steps) {
				int jobStepId = nextId("CORE#JOB_STEP#NEXTVAL");
				// A step with created-by 0 inherits the job's creator, and its parameters are
				// stamped with the same user.
				int createdBy = step.getCreatedBy() != 0 ? step.getCreatedBy() : job.getCreatedBy();
				getAmJdbcTemplate().update("CORE#JOB_STEP#INSERT", getHomePlatformId(),
						new Object[] { jobStepId, jobId, step.getStepName(), step.getStepSeq(),
								step.getProgram() == null ? null : Integer.valueOf(step.getProgram().getProgramId()),
								step.getStatusCode() == null ? "N" : step.getStatusCode(),
								flag(step.isNotifyFlag()), flag(step.isPauseFlag()), createdBy, now, createdBy, now });
				step.setJobStepId(jobStepId);
				step.setJobId(jobId);
				if (step.getJobStepParams() == null) {
					continue;
				}
				for (JobStepParamsBean param : step.getJobStepParams()) {
					int paramId = nextId("CORE#JOB_STEP_PARAM#NEXTVAL");
					// A program parameter id of zero or less is stored as null, so a free
					// parameter has no program link.
					getAmJdbcTemplate().update("CORE#JOB_STEP_PARAM#INSERT", getHomePlatformId(),
							new Object[] { paramId, jobStepId,
									param.getProgramParamId() <= 0 ? null : Integer.valueOf(param.getProgramParamId()),
									param.getName(), param.getValue(), param.getDisplayValue(), createdBy, now,
									createdBy, now });
					param.setJobStepParamId(paramId);
					param.setJobStepId(jobStepId);
				}
			}
		}
		return jobIds;
	}

	/**
	 * Package-private so the other DAOs here share one clock source. It uses the system clock in
	 * milliseconds.
	 */
	static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
