/*
 * Wraps the PowerCenter load-manager SDK calls this program needs: obtaining and initializing the
 * JLM driver, opening a connection to an Integration Service, logging into the repository service,
 * starting a workflow, polling it to a final status, and reading session error text or target row
 * counts. Callers connect, log in, start, poll, then read results. They pass the same parameter
 * map each time, and its IJLMFolderNameForETLTask key names the folder for every workflow call.
 * Driver initialization state lives in one static flag shared by all instances and guarded by the
 * class lock.
 */
package com.vallaza.archive.util;

import com.vallaza.archive.constants.PCIntegrationConstant;
import com.informatica.powercenter.sdk.lm.DriverFactory;
import com.informatica.powercenter.sdk.lm.EJLMMonitorServerMode;
import com.informatica.powercenter.sdk.lm.EJLMRequestMode;
import com.informatica.powercenter.sdk.lm.EJLMTaskStatus;
import com.informatica.powercenter.sdk.lm.EJLMTaskType;
import com.informatica.powercenter.sdk.lm.EJLMWorkflowStatus;
import com.informatica.powercenter.sdk.lm.IJLMConnection;
import com.informatica.powercenter.sdk.lm.IJLMDriver;
import com.informatica.powercenter.sdk.lm.IJLMServerDetails;
import com.informatica.powercenter.sdk.lm.IJLMSession;
import com.informatica.powercenter.sdk.lm.IJLMSessionDetails;
import com.informatica.powercenter.sdk.lm.IJLMStartWorkflowReplyDetail;
import com.informatica.powercenter.sdk.lm.IJLMTableStat;
import com.informatica.powercenter.sdk.lm.IJLMTask;
import com.informatica.powercenter.sdk.lm.IJLMTaskDetails;
import com.informatica.powercenter.sdk.lm.IJLMTaskTopLevelParent;
import com.informatica.powercenter.sdk.lm.IJLMWorkflow;
import com.informatica.powercenter.sdk.lm.IJLMWorkflowDetails;
import com.informatica.powercenter.sdk.lm.IJLMWorkflowTasks;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jfree.util.Log;

public class ETLTaskUtil implements PCIntegrationConstant
{
	/**
	 * Shared by every instance. It becomes true once the driver has been initialized with the
	 * server bin path, and deInitializeJLMDriver resets it so the next getJLMDriver call
	 * initializes again. It is read and written only inside the class lock.
	 */
	private static boolean  initialized = false;
	
	/**
	 * this method is to get JLMDriver class
	 * @return
	 * @throws Exception 
	 */
	public IJLMDriver getJLMDriver() throws Exception
	{
		IJLMDriver jlmDriver = null ;
		
		try
		{
			
			System.out.println("Getting JLM driver");
			
			// The driver class system property is set again on every call, before the factory
			// lookup.
			System.setProperty("com.informatica.powercenter.sdk.lm.DriverClass", "com.informatica.powercenter.sdk.lm.JLMDriver10");
			
			// The class lock keeps two threads from both seeing initialized as false and
			// initializing the driver twice.
			synchronized (ETLTaskUtil.class) 
			{
				// The driver is looked up first by its short name and, if the factory returns
				// null, by its fully qualified class name.
				jlmDriver = DriverFactory.getDriver("JLMDriver10");
				
				if(jlmDriver ==null)
				{
					jlmDriver = DriverFactory.getDriver("com.informatica.powercenter.sdk.lm.JLMDriver10");
				}
				
				// Initialization with the bin path runs once until the driver is deinitialized;
				// later calls go straight to the per-thread locale step.
				if (!initialized) 
				{
					String serverBinLocation = getServerBinPath();
					// An unset INFA_HOME variable makes the path null, so the method fails before
					// calling initialize on the driver.
					if (serverBinLocation == null) 
					{
						System.out.println("Failed to intialize Locale.Set Locale PATH properly");
						throw new Exception(
								"Failed to intialize Locale");
					}

					jlmDriver.initialize(serverBinLocation);
					
					Log.info("Locale Location:" + serverBinLocation);
					
					initialized = true;
				}

				// Runs on every call, so each thread that fetches the driver gets its locale set
				// up, not just the first thread.
				jlmDriver.createThreadLocale();
			}
			System.out.println("Got JLM driver");
		}
		catch(Exception e)
		{
			System.out.println("Exception while Getting Driver ");
			
			// The original exception is rethrown unchanged after the console message.
			throw e;
		}
		
		return jlmDriver;
		
	}
	
	/**
	 * Builds the server bin directory from the INFA_HOME environment variable with the platform
	 * separator; for example, an INFA_HOME of /opt/pc gives /opt/pc/server/bin. Returns null when
	 * the variable is unset.
	 */
	private String getServerBinPath()
	{
		String infaHome;
		infaHome = System.getenv("INFA_HOME");
		if (infaHome != null)
		{
			String serverBinLocation = (infaHome
					+ File.separatorChar + "server" + File.separatorChar + "bin");
			
			return serverBinLocation;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Deinitializes the driver only if it was initialized; when the flag is false the driver stays
	 * null and nothing is called. Any failure is replaced by a generic exception whose message
	 * drops the cause.
	 */
	public void deInitializeJLMDriver() throws Exception
	{
		try
		{
			synchronized (ETLTaskUtil.class) 
			{
				IJLMDriver jlmDriver = null;
				if (initialized)
				{
					jlmDriver = DriverFactory.getDriver("JLMDriver10");
					
					if(jlmDriver ==null)
					{
						jlmDriver = DriverFactory.getDriver("com.informatica.powercenter.sdk.lm.JLMDriver10");
					}
				}
				if (jlmDriver != null) 
				{
					jlmDriver.deinitialize();
					// Clearing the flag lets a later getJLMDriver call run the one-time
					// initialization again.
					initialized = false;
				}	
			}
		}
		catch(Exception e)
		{
			throw new Exception("Failed to deIntialize JLMDriver");
		}
	}

	/**
	 * this method is to get connection from etl server 
	 * @param paramMap
	 * @return
	 * @throws Exception IJLMConnection
	 */
	IJLMConnection openETLServerConn(Map<String, Object> paramMap) throws Exception
	{
		IJLMConnection jlmConn = null;
		
		// Getting the driver first ensures the one-time initialization and the calling thread's
		// locale are in place before the connection is opened.
		IJLMDriver jlmDriver = getJLMDriver();
		
		try 
		{
			System.out.println("Getting connection");
			
			// Domain and Integration Service names come from the DomainName and PCISName keys; a
			// missing key passes null to the driver.
			jlmConn = jlmDriver.getConnectionEx((String) paramMap.get("DomainName"), (String) paramMap.get("PCISName"), 360, null);

			System.out.println("Got connection");
			
		} 
		catch (Exception e) 
		{
			// The new exception keeps only the cause's message text, not the cause object itself.
			throw new Exception("Failed to get Server Connection "+e.getMessage());
		}

		return jlmConn;
	}
	
	/**
	 * this method is to login into repository service 
	 * @param jlmConn
	 * @throws Exception
	 */
	void loginToRepoService(IJLMConnection jlmConn	 ,Map<String, Object> paramMap) throws Exception
	{
		try
		{
			System.out.println("Logging into repository service");
			
			// Repository service, user and password are read from the IJLM_REPO_* keys of the map;
			// the connection must already be open.
			jlmConn.login("", (String) paramMap.get("IJLM_REPO_SERVICE_NAME"), (String) paramMap.get("IJLM_REPO_USER_NAME"), (String) paramMap.get("IJLM_REPO_PASSWORD"), null);
		
			System.out.println("Logged into repository service");
			
		}
		catch(Exception e)
		{
			throw new Exception("Failed to Login into Repo Service"+e.getMessage());
		}
		
	}
	
	/**
	 * this method is to get integration service details
	 * @param jlmConn
	 * @return
	 * @throws Exception
	 */
	IJLMServerDetails getIntegServiceDetails(IJLMConnection jlmConn	 ,Map<String, Object> paramMap) throws Exception
	{
		
		IJLMServerDetails jlmServerDetails = null;
		
		try
		{
			System.out.println("Getting integration service details");
			
			// Requests details in ALL mode from the server the connection points at.
			jlmServerDetails = jlmConn.getServerDetails(EJLMMonitorServerMode.ALL, null);
			
			System.out.println("Got integration service details");
		}
		catch(Exception e)
		{
			throw new Exception("Failed to get IntegService Details"+e.getMessage());
		}
		
		return jlmServerDetails;
	}
	
	/**
	 * this method is to start a workflows
	 * @param jlmConn
	 * @param workflowName
	 * @throws Exception
	 */
	void startWorkflow(IJLMConnection jlmConn, String workflowName,
			HashMap<String, Object> paramMap) throws Exception
	{
		try {

			IJLMWorkflow workflow;

			IJLMStartWorkflowReplyDetail startWFReplyDtl = null;

			// The workflow is located by the folder under IJLMFolderNameForETLTask plus the
			// workflow name.
			workflow = jlmConn.getWorkflow(
					(String) paramMap.get("IJLMFolderNameForETLTask"),
					workflowName, null);

			workflow.setWorkflowReason("Starting");

			System.out.println("Starting workflow: "+workflowName);
			
			// Starts the run in normal request mode; the reply carries the run id of the new run.
			startWFReplyDtl = workflow.startEx(EJLMRequestMode.NORMAL, null);

			System.out.println("Started workflow: "+workflowName);
			
			// The run id is stored only on this local workflow object, which is dropped when the
			// method returns. checkWorkFlowStatus looks the workflow up again by name.
			workflow.setRunId(startWFReplyDtl.getRunId());

		} catch (Exception e) 
		{
			throw new Exception("Error while Executing WorkFlow" + e.getMessage());
		}
	}
	
	
	/**
	 * this method is to get work flow status
	 * @param jlmConn
	 * @param workflowName
	 * @param paramMap
	 * @throws Exception
	 */
	public String checkWorkFlowStatus(IJLMConnection jlmConn, String workflowName, HashMap<String, Object> paramMap) throws Exception
	{
		
			String status = null;
			
			boolean isComplete = false;
			
			IJLMWorkflow workflow;
			
			// Blocks the calling thread until the workflow reaches a final state, polling the
			// server every six seconds with no limit on the number of polls. Because the sleep
			// comes before each check, even an already finished workflow returns only after at
			// least six seconds. The result is the status enum's toString, so it is never null
			// when the method returns normally.
			workflow = jlmConn.getWorkflow((String) paramMap.get("IJLMFolderNameForETLTask"), workflowName, null);

			while (!isComplete) 	
			{
				try {
					Thread.currentThread();
					Thread.sleep(6000);
				} catch (InterruptedException ie) 
				{
					// The interrupt flag is restored before the InterruptedException is rethrown,
					// so callers further up can still see it.
					Thread.currentThread().interrupt();
					throw ie;
				}

				IJLMWorkflowDetails wkDetails = workflow.getWorkflowDetails(null);
				
				EJLMWorkflowStatus wfStatus = wkDetails.getWorkflowRunStatus();
				
				// These six statuses count as final. Any other status, such as a running one,
				// leads to another sleep and poll.
				if (wfStatus.equals(EJLMWorkflowStatus.SUCCEEDED)
						|| wfStatus.equals(EJLMWorkflowStatus.FAILED)
						|| wfStatus.equals(EJLMWorkflowStatus.ABORTED) || wfStatus.equals(EJLMWorkflowStatus.STOPPED)
						|| wfStatus.equals(EJLMWorkflowStatus.SUSPENDED)
						|| wfStatus.equals(EJLMWorkflowStatus.TERMINATED)) 
				{
					status = wfStatus.toString();
					
					isComplete = true;
				}

				if (isComplete) 
				{
					break;
				}
			}// while

		return status;
	}
	
	
	/**
	 * this method is to get first error message in session log in case of failure
	 * @param jobStepId
	 * @param jlmConn
	 * @param workflowName
	 * @param paramMap
	 * @return
	 * @throws Exception
	 */
	String getSessionLogInCaseOfFailure(int jobStepId, IJLMConnection jlmConn,
			String workflowName, HashMap<String, Object> paramMap) throws Exception
	{
		// The map is checked before each task lookup but never filled here, so every matching
		// top-level entry is examined.
		Map<String, Object> completedSessionMap = new HashMap<String, Object>();
		
		IJLMWorkflow wk;
		
		wk = jlmConn.getWorkflow((String) paramMap.get("IJLMFolderNameForETLTask"), workflowName, null);

		String firstErrorMessage =  "";
		
		// Statuses are scanned in this order, so a session found under ABORTED wins over one under
		// FAILED; SUCCEEDED and RUNNING are not scanned at all.
		EJLMTaskStatus[] taskStatusArr = { EJLMTaskStatus.ABORTED,
				EJLMTaskStatus.ABORTING, EJLMTaskStatus.DISABLED,
				EJLMTaskStatus.FAILED, EJLMTaskStatus.STOPPED,
				EJLMTaskStatus.STOPPING, EJLMTaskStatus.SUSPENDED,
				EJLMTaskStatus.SUSPENDING, EJLMTaskStatus.TERMINATED,
				EJLMTaskStatus.UNKNOWN, EJLMTaskStatus.WAITING, };

		statusLoop:
		for (EJLMTaskStatus taskStatus : taskStatusArr) 
		{
			IJLMWorkflowTasks wfTasks = wk.getWorkflowTasksByStatus(taskStatus, null);

			IJLMTaskTopLevelParent[] ijlmTaskTopLevelParents = wfTasks.getTopLevelParents();
		
			if (ijlmTaskTopLevelParents == null) 
			{
				continue;
			}

			for (IJLMTaskTopLevelParent taskTopLevelParent : ijlmTaskTopLevelParents) 
			{
				// Only entries whose top-level parent name is null or empty are examined; all
				// others are skipped.
				if (taskTopLevelParent.getTopLevelParentName() == null || taskTopLevelParent.getTopLevelParentName().length() ==0) 
				{
					String taskInstancePath = taskTopLevelParent.getTaskInstanceName();

					if (completedSessionMap.get(taskInstancePath) == null) 
					{
						try 
						{

							IJLMTask task = wk.getTask(null, taskInstancePath);

							IJLMTaskDetails taskDetails = task.getTaskDetails(null);
							
							// Only session tasks are asked for session details and an error
							// message; other task types are passed over.
							if (taskDetails.getTaskType().equals(EJLMTaskType.SESSION_TASK)) 
							{
								IJLMSession session = task.getSession(null);
								
								if (session != null) 
								{
									IJLMSessionDetails sessionDetails = session.getSessionDetails(null);
							
									firstErrorMessage = sessionDetails.getFirstErrorMsg();
									
									// The break ends the scan of all statuses, so the first
									// session found keeps its message.
									break statusLoop;
								}
							}

						} 
						catch (Exception e) 
						{
							throw new Exception("Exception while getting session details"+e.getMessage());
						}			
					}
				}
				
			}// for taskTopLevelParent

		}

		// Returns the empty string when no session task was found under any scanned status.
		return firstErrorMessage;
		
	}
	
	
	
	/**
	 * Collects affected row counts for target tables across the workflow's session tasks. Unlike
	 * getSessionLogInCaseOfFailure, it also scans RUNNING and SUCCEEDED and does not stop at the
	 * first session, so every matching session contributes.
	 */
	Map<String, Integer> getTableStat(int jobStepId, IJLMConnection jlmConn,
			String workflowName, HashMap<String, Object> paramMap) throws Exception
	{
		Map<String, Integer> tableRowCount = new HashMap<String, Integer>();
		
		Map<String, Object> completedSessionMap = new HashMap<String, Object>();
		
		IJLMWorkflow wk;
		
		wk = jlmConn.getWorkflow((String) paramMap.get("IJLMFolderNameForETLTask"), workflowName, null);

		EJLMTaskStatus[] taskStatusArr = { EJLMTaskStatus.ABORTED,
				EJLMTaskStatus.ABORTING, EJLMTaskStatus.DISABLED,
				EJLMTaskStatus.FAILED,
				EJLMTaskStatus.RUNNING,
				EJLMTaskStatus.STOPPED,	EJLMTaskStatus.STOPPING,
				EJLMTaskStatus.SUCCEEDED,
				EJLMTaskStatus.SUSPENDED, EJLMTaskStatus.SUSPENDING,
				EJLMTaskStatus.TERMINATED, EJLMTaskStatus.UNKNOWN,
				EJLMTaskStatus.WAITING, };

		for (EJLMTaskStatus taskStatus : taskStatusArr) 
		{
			IJLMWorkflowTasks wfTasks = wk.getWorkflowTasksByStatus(taskStatus, null);

			IJLMTaskTopLevelParent[] ijlmTaskTopLevelParents = wfTasks.getTopLevelParents();
		
			if (ijlmTaskTopLevelParents == null) 
			{
				continue;
			}

			for (IJLMTaskTopLevelParent taskTopLevelParent : ijlmTaskTopLevelParents) 
			{
				if (taskTopLevelParent.getTopLevelParentName() == null || taskTopLevelParent.getTopLevelParentName().length() ==0) 
				{
					String taskInstancePath = taskTopLevelParent.getTaskInstanceName();

					if (completedSessionMap.get(taskInstancePath) == null) 
					{
						try {

							IJLMTask task = wk.getTask(null, taskInstancePath);

							IJLMTaskDetails taskDetails = task.getTaskDetails(null);
							
							if (taskDetails.getTaskType().equals(EJLMTaskType.SESSION_TASK)) 
							{
								
								IJLMSession session = task.getSession(null);
								
								if (session != null) 
								{
									IJLMSessionDetails sessionDetails = session.getSessionDetails(null);
							
									System.out.println(sessionDetails.getNumSrcSuccessRows());
									
									IJLMTableStat[] tableStats = sessionDetails.getTableStatistics();
									
									for(IJLMTableStat tableStat : tableStats)
									{
										// The widget type is matched against "target" through its
										// string form, ignoring case, so non-target entries are
										// skipped.
										if("target".equalsIgnoreCase(tableStat.getWidgetType().toString()))
										{
											System.out.println(tableStat.getWidgetName()+":"+tableStat.getAffectedRowsNum());
											System.out.println(tableStat.getWidgetType());
											// Keys are widget names, so when two sessions write
											// the same target, only the count from the one scanned
											// later remains. For example, 10 rows found under
											// FAILED and then 5 under SUCCEEDED leaves 5.
											tableRowCount.put(tableStat.getWidgetName(), tableStat.getAffectedRowsNum());
										}
									}
					
								}
							}

						} catch (Exception e) 
						{
							// A failure on any one task aborts the whole collection and discards
							// the counts gathered so far.
							throw new Exception("Exception while getting session details"+e.getMessage());
						}			
					}
				}
				
			}// for taskTopLevelParent

		}

		return tableRowCount;
		
	}
	
}
