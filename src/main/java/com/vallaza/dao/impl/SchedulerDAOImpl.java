/*
 * Creates schedules for definitions, records pause, resume and terminate requests for jobs, and
 * serves a poller that picks up due schedules and pending requests. Creation goes through
 * insertSchedules and insertSchedule, which write one row per definition with the current time as
 * the due time. The poller lists due schedule ids or pending request rows, claims each one with an
 * update that must change exactly one row, and records the outcome through the status updates. Job
 * control calls only add a request row with status N; they do not touch the job row.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProgramDetailsBean;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.domain.impl.SchedulerBean;
import com.vallaza.types.SchedulerType;

/** Schedules (AM_SCHEDULES) and job control requests (AM_JOB_REQUESTS) in the home repository. */
public class SchedulerDAOImpl extends AMHomeDAOImpl implements SchedulerDAO {

	private static final Log log = LogFactory.getLog(SchedulerDAOImpl.class);

	@SuppressWarnings("unchecked")
	public Integer getJobId(int defnId) {
		// The first row of the statement is taken, and no job gives null.
		List<Integer> ids = getAmJdbcTemplate().queryForList("CORE#DEFN_LAST_JOB_ID#SELECT", getHomePlatformId(),
				new Object[] { defnId }, Integer.class);
		return ids.isEmpty() ? null : ids.get(0);
	}

	public List<ProcessBean> getProcessDetails(String processName) {
		return getAmJdbcTemplate().query("CORE#PROCESS_BY_NAME#SELECT", getHomePlatformId(),
				new Object[] { processName }, new RowMapper<ProcessBean>() {
					public ProcessBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProcessBean process = new ProcessBean();
						process.setProcessId(rs.getInt("PROCESS_ID"));
						process.setProcessName(rs.getString("PROCESS_NAME"));
						process.setProcessDesc(rs.getString("PROCESS_DESC"));
						process.setEnabledFlag(rs.getString("ENABLED_FLAG"));
						process.setProductID(rs.getInt("PRODUCT_ID"));
						return process;
					}
				});
	}

	public List<ProgramDetailsBean> getProgramDetails(int processId) {
		return getAmJdbcTemplate().query("CORE#PROCESS_PROGRAMS#SELECT", getHomePlatformId(),
				new Object[] { processId }, new RowMapper<ProgramDetailsBean>() {
					public ProgramDetailsBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProgramDetailsBean program = new ProgramDetailsBean();
						program.setProgramId(rs.getInt("PROGRAM_ID"));
						program.setProgramName(rs.getString("PROGRAM_NAME"));
						return program;
					}
				});
	}

	public List<ProgramParamBean> getProgramParamDetails(int programId) {
		return getAmJdbcTemplate().query("CORE#PROGRAM_PARAMS#SELECT", getHomePlatformId(),
				new Object[] { programId }, new RowMapper<ProgramParamBean>() {
					public ProgramParamBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProgramParamBean param = new ProgramParamBean();
						param.setProgramParamId(rs.getInt("PROGRAM_PARAM_ID"));
						param.setParamName(rs.getString("PARAM_NAME"));
						param.setParamValue(rs.getString("PARAM_VALUE"));
						return param;
					}
				});
	}

	public int createScheduleOnly(SchedulerBean schedulerBean, int userId) {
		// These schedules are stored with status D; createSchedule uses N. startScheduleOnly later
		// updates the row by its id.
		return insertSchedules(schedulerBean, "D", userId);
	}

	public void startScheduleOnly(SchedulerBean schedulerBean, int userId, int scheduleId) {
		// Binds the current time twice, with the user and the schedule id.
		getAmJdbcTemplate().update("CORE#SCHEDULE_START#UPDATE", getHomePlatformId(),
				new Object[] { JobDAOImpl.now(), userId, JobDAOImpl.now(), scheduleId });
	}

	public int createSchedule(SchedulerBean schedulerBean, int userId) {
		return insertSchedules(schedulerBean, "N", userId);
	}

	public int insertScheduleForDefinition(int defnId, int userId) {
		// Writes a single schedule with no name and no time zone, the start-immediate type, order
		// 1 and status N.
		return insertSchedule(defnId, null, SchedulerType.START_IMMEDIATE, null, 1, "N", userId);
	}

	public void pauseJob(int jobId, int userId) {
		log.info("Pause requested for job " + jobId);
		insertJobRequest(jobId, ACTION_PAUSE, userId);
	}

	public void resumeJob(int jobId, int userId) {
		log.info("Resume requested for job " + jobId);
		insertJobRequest(jobId, ACTION_RESUME, userId);
	}

	public void terminateJob(int jobId, int userId) {
		log.info("Terminate requested for job " + jobId);
		insertJobRequest(jobId, ACTION_TERMINATE, userId);
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getDueScheduleIds() {
		// The current time is the only bind value, and the statement compares due times against
		// it.
		return getAmJdbcTemplate().queryForList("CORE#SCHEDULES_DUE#SELECT", getHomePlatformId(),
				new Object[] { JobDAOImpl.now() }, Integer.class);
	}

	public boolean claimSchedule(int scheduleId) {
		// Callers should act on the schedule only when this returns true, which means exactly one
		// row changed.
		return getAmJdbcTemplate().update("CORE#SCHEDULE_CLAIM#UPDATE", getHomePlatformId(),
				new Object[] { JobDAOImpl.now(), JobDAOImpl.now(), scheduleId }) == 1;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getSchedule(int scheduleId) {
		// The first row is returned as a column map. No schedule row makes get(0) throw
		// IndexOutOfBoundsException.
		return (Map<String, Object>) getAmJdbcTemplate().queryForList("CORE#SCHEDULE#SELECT", getHomePlatformId(),
				new Object[] { scheduleId }).get(0);
	}

	public void updateScheduleStatus(int scheduleId, String statusCode) {
		getAmJdbcTemplate().update("CORE#SCHEDULE_STATUS#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, JobDAOImpl.now(), scheduleId });
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getPendingJobRequests() {
		return getAmJdbcTemplate().queryForList("CORE#JOB_REQUESTS_PENDING#SELECT", getHomePlatformId(),
				new Object[] {});
	}

	public boolean claimJobRequest(int requestId) {
		// Same claim rule as for schedules: true only when exactly one row changed.
		return getAmJdbcTemplate().update("CORE#JOB_REQUEST_CLAIM#UPDATE", getHomePlatformId(),
				new Object[] { JobDAOImpl.now(), requestId }) == 1;
	}

	public void updateJobRequestStatus(int requestId, String statusCode) {
		getAmJdbcTemplate().update("CORE#JOB_REQUEST_STATUS#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, JobDAOImpl.now(), requestId });
	}

	private void insertJobRequest(int jobId, String action, int userId) {
		// Each request gets the next id, status N, the user and the current time.
		getAmJdbcTemplate().update("CORE#JOB_REQUEST#INSERT", getHomePlatformId(),
				new Object[] { nextId("CORE#JOB_REQUEST#NEXTVAL"), jobId, action, "N", userId, JobDAOImpl.now() });
	}

	/** One schedule per definition of the bean, due now, in list order; returns the first id (0 when none). */
	private int insertSchedules(SchedulerBean bean, String status, int userId) {
		// A missing type flag defaults to start-immediate. The time zone is stored by its ID, or
		// as null.
		String type = bean.getScheduleTypeFlag() == null ? SchedulerType.START_IMMEDIATE : bean.getScheduleTypeFlag();
		String zone = bean.getScheduleTimezone() == null ? null : bean.getScheduleTimezone().getID();
		int firstId = 0;
		int order = 1;
		for (ScheduleJobBean job : bean.getDefinitionIDs()) {
			// The bean's schedule name applies to every definition, and without one each schedule
			// takes its definition's name. A positive selected order wins, else the position from
			// 1: orders 0, 5, 0 give 1, 5, 3.
			int scheduleId = insertSchedule(job.getDefId(),
					bean.getScheduleName() != null ? bean.getScheduleName() : job.getDefName(), type, zone,
					job.getSelectedOrder() > 0 ? job.getSelectedOrder() : order, status, userId);
			order++;
			// Only the first created id is returned. An empty definition list returns 0.
			if (firstId == 0) {
				firstId = scheduleId;
			}
		}
		return firstId;
	}

	private int insertSchedule(int defnId, String name, String typeFlag, String timezone, int order, String status,
			int userId) {
		int scheduleId = nextId("CORE#SCHEDULE#NEXTVAL");
		Timestamp now = JobDAOImpl.now();
		// One timestamp is bound as the due, creation and update time, and the user fills all
		// three user columns.
		getAmJdbcTemplate().update("CORE#SCHEDULE#INSERT", getHomePlatformId(),
				new Object[] { scheduleId, name, defnId, now, timezone, typeFlag, order, status, userId, userId, now,
						userId, now });
		return scheduleId;
	}
}
