package com.vallaza.services;

import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Service of the CALL_OS_PROGRAM program (the pre and post steps of a definition step): runs the
 * step's one parameter as a command line through the OS shell, writes its output into the step
 * log and fails the step when the command exits with a non-zero code.
 */
public class CallOsProgramService implements Service {

	private int homePlatformId = 1;

	public void setAMHome(DbDataRepositoryBean homeBean) {
		this.homePlatformId = homeBean.getPlatformId();
	}

	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		String command = null;
		for (Object value : args.values()) {
			if (value != null && value.toString().trim().length() > 0) {
				command = value.toString().trim();
				break;
			}
		}
		if (command == null) {
			throw new Exception("No command given to run.");
		}
		JobDAO jobDao = (JobDAO) AMBeanFactory.get("jobDao", homePlatformId);
		jobDao.insertJobStepLog(jobStepId, "Running: " + command);
		String[] shell = System.getProperty("os.name", "").toLowerCase().startsWith("windows")
				? new String[] { "cmd", "/c", command } : new String[] { "sh", "-c", command };
		ProcessBuilder builder = new ProcessBuilder(shell);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				jobDao.insertJobStepLog(jobStepId, line);
			}
		} finally {
			reader.close();
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new Exception("The command ended with exit code " + exitCode + ".");
		}
	}
}
