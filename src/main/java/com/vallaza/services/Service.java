package com.vallaza.services;

import com.vallaza.domain.impl.DbDataRepositoryBean;

import java.util.Map;

/**
 * A program the engine runs as one job step. The scheduler hands it the home repository and then
 * calls execute with the step's parameters (AM_JOB_STEP_PARAMS by PARAM_NAME).
 * A normal return completes the step (C), CompletedWithWarningsException gives W,
 * PauseServiceException pauses it (P) and any other exception fails it (E).
 */
public interface Service {

	void setAMHome(DbDataRepositoryBean homeBean);

	void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception;
}
