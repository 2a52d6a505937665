/*
 * Keeps the thread rows of job steps, turning the int array of parent thread ids into
 * comma-separated text on insert and back into an array on read. New threads start at status N and
 * are stamped with the time from JobDAOImpl.now. formatIds and parseIds are the two halves of that
 * conversion, so a change to one must be matched in the other.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.JobStepThreadBean;

/**
 * Thread rows of job steps (AM_JOB_STEP_THREADS). Parent thread ids are kept as a comma-separated
 * list in PARENT_THREAD_IDS.
 */
public class JobStepThreadDAOImpl extends AMHomeDAOImpl implements JobStepThreadDAO {

	private static final RowMapper<JobStepThreadBean> THREAD_MAPPER = new RowMapper<JobStepThreadBean>() {
		public JobStepThreadBean mapRow(ResultSet rs, int rowNum) throws SQLException {
			JobStepThreadBean thread = new JobStepThreadBean();
			thread.setJobStepThreadId(rs.getInt("JOB_STEP_THREAD_ID"));
			thread.setJobStepId(rs.getInt("JOB_STEP_ID"));
			thread.setThreadName(rs.getString("THREAD_NAME"));
			thread.setThreadStatus(rs.getString("STATUS_CODE"));
			thread.setParentThreadIds(parseIds(rs.getString("PARENT_THREAD_IDS")));
			return thread;
		}
	};

	/**
	 * Linear scan by id. A null list counts as no match instead of failing.
	 */
	public boolean doesJobStepThreadIdExistInList(int jobStepThreadId, List<JobStepThreadBean> threads) {
		if (threads == null) {
			return false;
		}
		for (JobStepThreadBean thread : threads) {
			if (thread.getJobStepThreadId() == jobStepThreadId) {
				return true;
			}
		}
		return false;
	}

	public List<JobStepThreadBean> getExistingIncompleteJobStepThreads(int jobStepId) {
		return getAmJdbcTemplate().query("CORE#JOB_STEP_THREADS_INCOMPLETE#SELECT", getHomePlatformId(),
				new Object[] { jobStepId }, THREAD_MAPPER);
	}

	/**
	 * True when the count statement returns 1 or more.
	 */
	public boolean hasAnyCompletedThreads(Integer jobStepId) {
		return getAmJdbcTemplate().queryForInt("CORE#JOB_STEP_THREADS_COMPLETED#COUNT", getHomePlatformId(),
				new Object[] { jobStepId }) > 0;
	}

	public int insertNewJobStepThreadDetails(int jobStepId, String threadName, int[] parentThreadIds) {
		int threadId = nextId("CORE#JOB_STEP_THREAD#NEXTVAL");
		// Binds the new id, the step, the name, the formatted parents, status N and the current
		// time twice.
		getAmJdbcTemplate().update("CORE#JOB_STEP_THREAD#INSERT", getHomePlatformId(),
				new Object[] { threadId, jobStepId, threadName, formatIds(parentThreadIds), "N",
						JobDAOImpl.now(), JobDAOImpl.now() });
		return threadId;
	}

	public void updateJobStepThreadStatus(int jobStepThreadId, String statusCode) {
		getAmJdbcTemplate().update("CORE#JOB_STEP_THREAD_STATUS#UPDATE", getHomePlatformId(),
				new Object[] { statusCode, JobDAOImpl.now(), jobStepThreadId });
	}

	/**
	 * A null or empty array becomes null, not an empty string. The array {3, 7, 12} becomes
	 * 3,7,12.
	 */
	static String formatIds(int[] ids) {
		if (ids == null || ids.length == 0) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			if (text.length() > 0) {
				text.append(',');
			}
			text.append(id);
		}
		return text.toString();
	}

	static int[] parseIds(String text) {
		// Null or blank text gives null. The text 3, 7 gives {3, 7} because each part is trimmed,
		// and a part that is not a number makes Integer.parseInt throw NumberFormatException.
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String[] parts = text.split(",");
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = Integer.parseInt(parts[i].trim());
		}
		return ids;
	}
}
