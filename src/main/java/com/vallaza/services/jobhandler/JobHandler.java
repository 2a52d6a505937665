package com.vallaza.services.jobhandler;

import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * Creates and controls the jobs of one kind of process. The scheduler asks the handler of a
 * definition's process to create the jobs of a due schedule and consults it on pause and
 * terminate requests.
 */
public abstract class JobHandler {

	private AMJdbcTemplate amJdbcTemplate;

	private int homePlatformId = 1;

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Creates the jobs (status N) of a definition for a schedule and returns their ids.
	 */
	public abstract int[] createJob(int defnId, int scheduleId, int amUserId) throws Exception;

	/**
	 * Cleans up after a job that is being terminated; throws when termination is not allowed.
	 */
	public abstract boolean terminateJob(int jobId) throws Exception;

	public abstract boolean isTerminateAllowed(int jobId) throws Exception;

	public abstract DefinitionBean getDefinition(int jobId);

	public abstract boolean isPauseAllowed(DefinitionBean definition, JobStepsBean jobStepBean) throws Exception;

	protected abstract String getProcessName(int defnId);
}
