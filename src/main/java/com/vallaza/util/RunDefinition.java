package com.vallaza.util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.vallaza.dao.JobDAO;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.factory.AMBeanFactory;

/**
 * Runs a definition now from outside the console (quick transaction restore): a schedule due now is
 * inserted for it (SchedulerDAO, bean "schedulerDAO") and the running scheduler creates and runs its
 * jobs. Only hosts listed in the setting runDefinition.allowedHosts may ask for it.
 */
public class RunDefinition {

	private static final Log log = LogFactory.getLog(RunDefinition.class);

	private static final String ALLOWED_HOSTS_PROPERTY = "runDefinition.allowedHosts";

	/**
	 * Schedules the definition to run now for user 0 and returns the schedule id (as text;
	 * getJobStatus takes it). SecurityException when testHost refuses remoteAddress. The caller
	 * (QuickTxnRestoreJobHandlerImpl) passes user null and waitForCompletion false; neither is used.
	 */
	public static String runImmediate(int definitionId, String remoteAddress, Object user, boolean waitForCompletion) {
		if (!testHost(remoteAddress)) {
			throw new SecurityException("Host " + remoteAddress + " may not run definitions (setting "
					+ ALLOWED_HOSTS_PROPERTY + ")");
		}
		SchedulerDAO schedulerDAO = (SchedulerDAO) AMBeanFactory.get("schedulerDAO");
		int scheduleId = schedulerDAO.insertScheduleForDefinition(definitionId, 0);
		log.info("Definition " + definitionId + " scheduled to run now (schedule " + scheduleId + ") for "
				+ remoteAddress);
		return String.valueOf(scheduleId);
	}

	/**
	 * Status of the jobs of the schedule: "" while the scheduler has not created them yet; with one job
	 * its status; with several E if any failed, else the status of the first job that has not ended
	 * (N, R, P), else T if any was terminated, W if any had warnings, else C.
	 */
	public static String getJobStatus(int scheduleId) {
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		List<Integer> jobIds = jobDAO.getJobIdsForSchedule(scheduleId);
		if (jobIds.isEmpty()) {
			return "";
		}
		String pending = null;
		boolean error = false;
		boolean terminated = false;
		boolean warnings = false;
		for (Integer jobId : jobIds) {
			JobBean job = jobDAO.getJob(jobId.intValue());
			String status = job.getStatusCode();
			if (jobIds.size() == 1) {
				return status;
			}
			if ("E".equals(status)) {
				error = true;
			} else if ("T".equals(status) || "A".equals(status)) {
				terminated = true;
			} else if ("W".equals(status)) {
				warnings = true;
			} else if (!"C".equals(status) && pending == null) {
				pending = status;
			}
		}
		if (error) {
			return "E";
		}
		if (pending != null) {
			return pending;
		}
		return terminated ? "T" : warnings ? "W" : "C";
	}

	/** True when the host is one of the comma-separated setting runDefinition.allowedHosts. */
	public static boolean testHost(String remoteAddress) {
		if (remoteAddress == null) {
			return false;
		}
		String allowed = System.getProperty(ALLOWED_HOSTS_PROPERTY, "127.0.0.1,localhost,0:0:0:0:0:0:0:1");
		for (String host : allowed.split(",")) {
			if (host.trim().equalsIgnoreCase(remoteAddress.trim())) {
				return true;
			}
		}
		log.warn("Host " + remoteAddress + " is not in " + ALLOWED_HOSTS_PROPERTY);
		return false;
	}
}
