/*
 * Runs as an archive thread that waits for one already started PowerCenter workflow to finish and
 * reports the outcome to the engine log for its job step. A caller supplies the thread number,
 * workflow name, job step id, an open connection and the parameter map, then runs it. Afterwards
 * the final status and per-target row counts can be read from the getters. A workflow that does
 * not succeed becomes an exception carrying the first session error message, which goes to the
 * thread's error processing.
 */
package com.vallaza.archive.util;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.PCIntegrationConstant;
import com.vallaza.archive.services.thread.ArchiveThread;
import com.vallaza.factory.AMBeanFactory;
import com.informatica.powercenter.sdk.lm.EJLMWorkflowStatus;
import com.informatica.powercenter.sdk.lm.IJLMConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * this class is to get the status of work flow. this class extends archive
 * thread.
 * 
 */
@SuppressWarnings("unused")
class PCWorkFlowStatus extends ArchiveThread implements PCIntegrationConstant 
{

	String workFlowName;
	String workFlowStatus;
	int jobStepId;
	IJLMConnection connection;
	HashMap<String, Object> paramMap;
	/**
	 * Each instance gets its own helper, but the helper's driver-initialized flag is shared across
	 * the whole class.
	 */
	ETLTaskUtil etlTaskExecUtil = new ETLTaskUtil();
	int threadNo;
	/**
	 * Filled only when the workflow succeeds, mapping each target table name to its affected row
	 * count.
	 */
	Map<String, Integer> rowCountMap = new HashMap<String, Integer>();

	public PCWorkFlowStatus(int _threadNo, String _workFlowName, int _jobStepId,
			IJLMConnection _connection, HashMap<String, Object> _paramMap) {

		super();

		workFlowName = _workFlowName;

		jobStepId = _jobStepId;

		connection = _connection;

		paramMap = _paramMap;

		threadNo = _threadNo;

	}

	/**
	 * this is no arguments constructor of class
	 */
	public PCWorkFlowStatus() 
	{
	}

	/**
	 * this method is to execute.
	 */
	public boolean run() 
	{
		try 
		{	
			threadPreProcess();
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId, 
					"Thread" + threadNo + " Started Execution");

			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
					"Thread" + threadNo + " picked Workflow " + workFlowName);

			String status = etlTaskExecUtil.checkWorkFlowStatus(connection,	workFlowName, paramMap);
			
			System.out.println("Status of workflow "+workFlowName + ":"+ status);
			
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
					"Thread" + threadNo + " Status of Workflow "+workFlowName+":"+status);
			
			// Stored before the success check, so the status can be read even when the run ends in
			// error processing.
			workFlowStatus = status;

			// Any final status other than SUCCEEDED, such as FAILED or STOPPED, is treated as a
			// failure.
			if (!status.equals(EJLMWorkflowStatus.SUCCEEDED.toString())) 
			{
				String errorMessage = etlTaskExecUtil.getSessionLogInCaseOfFailure(jobStepId, 
						connection, workFlowName, paramMap);
				
				((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
						"Thread" + threadNo + " WorkFlow " + workFlowName	+ " Execution is not completed due to "+errorMessage);
				
				// Throwing sends control to the catch block, which skips the table statistics and
				// threadPostProcess.
				throw new Exception(errorMessage);
			}
			
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
					"Thread" + threadNo + " Getting Table Statistics of Workflow"
							+":"+ workFlowName);
			// Reached only after success; the counts come from the target tables of the workflow's
			// session tasks.
			Map<String, Integer> tableRowCountMap = etlTaskExecUtil.getTableStat(jobStepId, 
					connection, workFlowName, paramMap);
			
			for(String tableName : tableRowCountMap.keySet())
			{
				((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
						"Thread" + threadNo + " Extracted "+tableRowCountMap.get(tableName)+" rows From "+tableName);
				
				rowCountMap.putAll(tableRowCountMap);
			}
			
			((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).message(jobStepId,
					"Thread" + threadNo + " Ended Execution");

			threadPostProcess();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Failures go to the thread's error processing instead of propagating, so run returns
			// true whether or not the workflow succeeded.
			threadErrorProcess(e);

		} catch (Error re) {

			// The Error itself is wrapped as the cause.
			threadErrorProcess(new RuntimeException(re));

		}

		return true;
	}

	/**
	 * get work flow name
	 * 
	 * @return this.workFlowName work flow name
	 */
	public String getWorkFlowName() {
		return this.workFlowName;
	}

	/**
	 * get work flow status
	 * 
	 * @return this.workFlowStatus workFlowStatus
	 */
	public String getWorkFlowStatus() {
		return this.workFlowStatus;
	}

	/**
	 * set workflow status
	 * 
	 * @param workFlowStatus workFlowStatus
	 */
	public void setWorkFlowStatus(String workFlowStatus) {
		this.workFlowStatus = workFlowStatus;
	}

	/**
	 * get jobstep id
	 * 
	 * @return this.jobStepId jobStepId
	 */
	@Override
	public int getJobStepId() {
		return this.jobStepId;
	}

	/**
	 * set jobstep id
	 * 
	 * @param jobStepId job step id
	 */
	@Override
	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	public IJLMConnection getConnection() {
		return this.connection;
	}

	public void setConnection(IJLMConnection connection) {
		this.connection = connection;
	}

	public HashMap<String, Object> getParamMap() {
		return this.paramMap;
	}

	public void setParamMap(HashMap<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public int getThreadNo() {
		return this.threadNo;
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public void setWorkFlowName(String workFlowName) {
		this.workFlowName = workFlowName;
	}

	@Override
	public void setId(int threadId) {
		super.setId(threadId);
	}

	@Override
	public int getId() {
		return super.getId();
	}

	@Override
	public void setName(String threadName) {
		super.setName(threadName);
	}

	@Override
	public String getName() {
		return super.getName();
	}

	/**
	 * Returns the field itself, not a copy; it stays empty unless run finished successfully.
	 */
	public Map<String, Integer> getRowCountMap() {
		return this.rowCountMap;
	}
}
