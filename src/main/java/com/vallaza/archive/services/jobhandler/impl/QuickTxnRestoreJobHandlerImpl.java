/*
 * Keeps a database-backed queue of quick transaction restore jobs, keyed by schedule ID, and
 * reports each job's outcome through a callback string. In serial mode, only the job in runningJob
 * is active. A low-priority background thread polls its status each second, fires its callback,
 * deletes it from the queue and starts the next queued job. In parallel mode, each request copies
 * its definition and runs at once, and the same thread polls every job in runningJobs until the
 * list is empty. The mode, the shared runningJob and runningJobs state, the delayed flag and the
 * lastQueueMonitor heartbeat together decide when a monitor thread is started. Resume, terminate
 * and standalone-program runs are separate entry points, each gated by the host check.
 */
package com.vallaza.archive.services.jobhandler.impl;

import com.vallaza.archive.dao.impl.ArchiveDefnDAOImpl;
import com.vallaza.archive.dao.impl.ArchiveWebDefnDAOImpl;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.QuickTxnRestoreJobBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.archive.services.jobhandler.QuickTxnRestoreJobHandler;
import com.vallaza.archive.util.ModifyTxnRestoreParameters;
import com.vallaza.command.SchedulerCommand;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.dao.impl.SchedulerDAOImpl;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.ProgramDetailsBean;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;
import com.vallaza.util.RunDefinition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * A handler for the Quick Transaction Restore app that implements the
 * queuing of jobs. The queue itself is backed by the database. This is
 * intended for upper level services that consume the Quick Transaction
 * Restore functionality.
 * 
 */
public class QuickTxnRestoreJobHandlerImpl implements QuickTxnRestoreJobHandler, Runnable {
	
	/**
	 * Sets runJobsSeriallySet so that the add methods read the property only once. Only "Y", in
	 * any case, selects serial mode; an absent property or any other value selects parallel mode.
	 */
	public void loadProperties()
	{
		runJobsSeriallySet =  true;
		String prop = System.getProperty("runJobsSerially");
		if (prop != null && "Y".equalsIgnoreCase(prop))
			runJobsSerially = true;
		else
			runJobsSerially = false;
	} 
	
	/**
	 * Sleeps ten seconds and logs the elapsed milliseconds between two Date readings. Nothing else
	 * in the class calls it.
	 */
	public static void main(String[] args)
	{
		Date d1 = new Date();
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		Date d2 = new Date();
		log.debug("Date compare: "+(d2.getTime() - d1.getTime()));
	}

	private static final Log log = LogFactory.getLog(QuickTxnRestoreJobHandlerImpl.class);

	// In milliseconds (1 second)
	public static final int MONITOR_INTERVAL = 1000;
	
	/**
	 * Return code placed into $ReturnCode when runCallbackDelayed tells a waiting job that it is
	 * held up.
	 */
	public static final String DELAYED_CODE = "E";
	
	/* This must be set */
	private int homePlatformId;

	/* Database Stuff */
	private AMJdbcTemplate amJdbcTemplate;
	private SchedulerDAOImpl schedulerDAO;
	private JobDAO jobDao;
	
	/*
	 * In order to simultaneously monitor the queue in the database for status
	 * as well as a persistant status of the job that is running
	 */
	private QuickTxnRestoreJobBean runningJob = null;
	/**
	 * The thread runs this object's run(). isMonitorRunning judges it by isAlive together with the
	 * heartbeat in lastQueueMonitor, which each loop pass refreshes.
	 */
	private Thread backgroundMonitor;
	/**
	 * Set when the serial running job first reaches a bad end status and cleared when a later
	 * running job ends well. This keeps the delayed callbacks from repeating on every poll.
	 */
	private boolean delayed = false;
	private Date lastQueueMonitor = null;
	
	/**
	 * Defaults to true. loadProps can only turn it off, so once false it stays false for this
	 * instance.
	 */
	public boolean callbackOnDelay = true;
	 
	/**
	 * Jobs watched in parallel mode. Code here reads and changes it while holding runningJobsLock.
	 */
	private List <QuickTxnRestoreJobBean> runningJobs = new ArrayList<QuickTxnRestoreJobBean>();
	private final Object runningJobsLock = new Object();
	
    private boolean runJobsSerially = false;
    /**
     * Checked by both add methods so that loadProperties runs lazily, on the first add.
     */
    private boolean runJobsSeriallySet = false; 
    
    /**
     * Name of a system property. When it is absent or equals "Y", addJobNoQueue starts the
     * background monitor.
     */
    private static String MONITOR_JOB_QUEUE = "informia.MonitorQuickTxnRestoreQueue";
    
	/**
	 * The string is parsed before the int overload's try block runs, so a non-numeric ID throws
	 * NumberFormatException instead of returning -1.
	 */
	public int addJob(String definitionID, Map<String, String[]> params) {
		return  addJob(Integer.parseInt(definitionID), params);
	}

    public int addJobNoQueue(String definitionID, Map<String, String[]> params, String remoteIPAddress )
    {
    	int d = Integer.parseInt(definitionID);
    	return addJobNoQueue(d, params, remoteIPAddress);
    }
    

	/**
	 * Parallel path: the definition is copied, the request parameters are written into the copy,
	 * the copy is run at once and the job is added to runningJobs. Serial mode instead goes
	 * through addJob with the host check. Any exception after that point is printed and the method
	 * returns -1.
	 */
	public int addJobNoQueue(int definitionID, Map<String, String[]> params, String remoteIPAddress){
    	if (!runJobsSeriallySet){
    		loadProperties();
    	}
		log.debug("runJobsSerially? "+runJobsSerially);
		
		try {
			if (runJobsSerially)
				return addJob(definitionID, params,remoteIPAddress);

			// copy the definition to a new one
			ArchiveWebDefnDAOImpl archiveWebDefnDao = (ArchiveWebDefnDAOImpl) AMBeanFactory
					.get("archiveWebDefnDAO");

			 ArchiveDefinitionBean newDef = archiveWebDefnDao.copyTxnRestoreDefinition(definitionID);
			 
		 	QuickTxnRestoreJobBean job = new QuickTxnRestoreJobBean();

		 	// The job carries the ID returned by copyTxnRestoreDefinition, not definitionID, so
		 	// the parameter writes that follow target that returned definition.
		 	job.setDefinitionID(newDef.getDefId());
			// Build bean for insertion into queue
			job.setParamsMap(params);
			// set map params and run it
			ModifyTxnRestoreParameters mod = new ModifyTxnRestoreParameters();
			mod.setDefId(job.getDefinitionID());
			mod.setNewParams(job.getParamsMap());
			mod.execute();
				
			// Begin Schedule Instance and get schedule ID
			int jobId = Integer.parseInt(RunDefinition.runImmediate(newDef.getDefId(), remoteIPAddress, null, false));
			job.setScheduleID(jobId);
 
			// The queue row is written before the job joins runningJobs. loadJobsFromQueue can
			// therefore find the job again from the database.
			insertIntoQueue(job);
			// The add and the monitor check share the lock that countRunningJobs uses when the
			// monitor finds the list empty and clears backgroundMonitor. An add made after that
			// point sees no monitor and starts a new one.
			synchronized (runningJobsLock) {
			getRunningJobs().add(job);
			
			String monitorQueue = System.getProperty(MONITOR_JOB_QUEUE);
			// True when the property is absent or is "Y". Any other value leaves the job in
			// runningJobs without starting a monitor here.
			if (monitorQueue == null || monitorQueue != null && monitorQueue.equals("Y"))
			{
				if (!isMonitorRunning()) { 
					monitorQueueBackground();
				}
			}
			}
			// Return jobId to user
			return jobId;		 

		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

    /**
     * A host rejected by testHost gets -1, and nothing is created or queued.
     */
    public int addJob(int definitionID, Map<String, String[]> params,String remoteIPAddress)
    {
    	if (!RunDefinition.testHost(remoteIPAddress))
    	{
    		return -1;
    	}
    	return addJob(definitionID, params);
    	
    }
    
	/**
	 * Serial path: a schedule is created without being started, and the job is queued. If nothing
	 * is running, the queue is started. If the running job is delayed, the new job gets its
	 * delayed callback at once and the queue is restarted when the monitor looks stale. Returns
	 * the schedule ID, or -1 on any exception.
	 */
	public int addJob(int definitionID, Map<String, String[]> params) {
		if (!runJobsSeriallySet){
			loadProperties();
		}
		log.debug("runJobsSerially? "+runJobsSerially);
		
		try {
			 
			QuickTxnRestoreJobBean job = new QuickTxnRestoreJobBean();
			job.setDefinitionID(definitionID);

			// Begin Schedule Creation and get schedule ID
			int scheduleID = getSchedulerDAO().createScheduleOnly(
					job.getSchedulerBean(), 0);
			job.setScheduleID(scheduleID);
			
			// Build bean for insertion into queue
			job.setParamsMap(params);

			// Insert into queue
			insertIntoQueue(job);

			
			if (!isRunningJob()) {
				// start up the queue
				startQueue();
			} else {
				// if something is running check and see if that job was
				// delayed
				if (isDelayed()) {
					// notify this job that it is delayed; the callback is
					// only run when callbackOnDelay is set
					runCallbackDelayed(job, getRunningJob());
					// Restarts the queue walker only when no monitor thread has checked in
					// recently, which avoids a second walker beside a live one.
					if (!isMonitorRunning()) {
						startQueue();
					}
				}
			}
			
			// Return jobId to user
			return scheduleID;

		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

	
	}

	/**
	 * loadProps must run first so that callbackOnDelay is current before any callbacks fire.
	 * runJobsSerially is read as loadProperties last set it, and its field default is false.
	 */
	public void startQueue() throws Exception{
		loadProps();
		if (runJobsSerially){
			//run jobs one after another
			if (!isMonitorRunning()) {
				// Kick off the next job -- and the background monitor for
				// continuity
				runNextJobInQueue();
				// runNextJobInQueue must come first because the serial loop in monitorQueue runs
				// only while runningJob is set. With an empty queue, runningJob stays null and the
				// new thread exits straight away.
				monitorQueueBackground();
			}
		}
		else{
			//load jobs synchronously for independant running
			loadJobsFromQueue();
			// monitorQueueBackground checks isMonitorRunning itself, so a live monitor is not
			// duplicated here.
			monitorQueueBackground();
		}
	}
	
	/**
	 * Starts a new thread only when isMonitorRunning reports none. The thread runs at minimum
	 * priority and calls run() on this same object, so it shares every field.
	 */
	public void monitorQueueBackground()
	{
		if (!isMonitorRunning()){
			backgroundMonitor = new Thread(this);
			backgroundMonitor.setPriority(Thread.MIN_PRIORITY);
			backgroundMonitor.start();
		}
	}

	public void run() {
		//run in background or in multithread scenario
		//call monitor
		monitorQueue();
	}
	
	
	/**
	 * Parallel loop: each pass sleeps, polls every watched job through RunDefinition.getJobStatus,
	 * and for each job at a good or bad end status runs its callback, deletes its queue rows and
	 * drops it from the list, until the list is empty. Serial loop: polls the single running job.
	 * A good end starts the next job. The first bad end marks the queue delayed and notifies every
	 * queued job, and that job stays current until its status changes.
	 */
	public void monitorQueue()
	{
		if (!runJobsSerially){
			
			int totalJobs = countRunningJobs();
			
			while (totalJobs > 0)
			{
				// The heartbeat is set before the sleep so that isMonitorRunning, which allows 6 ×
				// 1000 = 6000 ms, sees this thread as live.
				setLastQueueMonitor(new Date());
				try { Thread.sleep(MONITOR_INTERVAL); } catch (InterruptedException ie) {}
				
				log.debug("Monitoring QuickTxnQueue (No queuing)");
				//keep going until there is no more jobs running. 
				List<QuickTxnRestoreJobBean> jobs;
				synchronized (runningJobsLock) {
					// Works on a copy so the lock is not held during status calls, callbacks and
					// deletes, and so removing a job during the loop does not disturb the
					// iteration.
					jobs = new ArrayList<QuickTxnRestoreJobBean>(getRunningJobs());
				}
				for (QuickTxnRestoreJobBean job : jobs)
				{
					String status = RunDefinition.getJobStatus(job.getScheduleID());
					job.setStatus(status);
					if (job.hasBadEndStatus() || job.hasGoodEndStatus())
					{
						updateErrorString(job);
						// The status is already set by the poll, so the three-argument form is
						// used. runCallback(job) would query the status again.
						runCallback(job, job.getStatus(), job.getErrorString()); 
						// remove from queue and list
						deleteFromQueue(job);
						synchronized (runningJobsLock) {
							getRunningJobs().remove(job);
						}
					}
				}
				
				// countRunningJobs also clears backgroundMonitor when the count reaches zero, so
				// this thread marks itself gone under the lock just before it exits.
				totalJobs = countRunningJobs();
			}
		}
		else { 
			while(isRunningJob()) {
				setLastQueueMonitor(new Date());
				try { Thread.sleep(MONITOR_INTERVAL); } catch (InterruptedException ie) {}
				
				log.debug("Monitoring QuickTxnQueue...");
				
				// Update status
				QuickTxnRestoreJobBean job = getRunningJob();
				// updateJobStatus sets "" when the job has no status row yet, and that matches
				// neither end status.
				updateJobStatus(job);
			 
				if (job.hasGoodEndStatus()) {
					try {
						// Clearing the flag lets a later failure send delayed notices again.
						if (isDelayed())
							setDelayed(false);
						// Run the callback
						runCallback(job);
						deleteFromQueue(job);
						// Runs after the delete so that the head of the queue is the next job. On
						// an empty queue it clears runningJob, which ends this loop.
						runNextJobInQueue();
					}
					catch (Exception e) {
						log.error("Failed during monitor of Quick Restore Queue: ");
						e.printStackTrace();
					}
				}
				else {
					// if job failed and we haven't signaled that its delayed
					// then do so; the delayed callbacks are only run when
					// callbackOnDelay is set
					if (job.hasBadEndStatus() && !isDelayed()) {
						setDelayed(true);
						// run regular callback
						runCallback(job);
						// run delayed callback
						for (QuickTxnRestoreJobBean qjob : getQuickTxnRestoreJobs()) {
							runCallbackDelayed(qjob, job);
						}
					}
				}
			}
		}
	}
	
	/**
	 * When the count is zero and the caller is the monitor thread, backgroundMonitor is cleared
	 * inside the same lock that the adds use.
	 */
	private int countRunningJobs() {
		synchronized (runningJobsLock) {
			int total = getRunningJobs().size();
			if (total == 0 && backgroundMonitor == Thread.currentThread())
				backgroundMonitor = null;
			return total;
		}
	}
	
	/**
	 * Example: job 42 waiting behind schedule 17 gets $ReturnCode "E" and a $ReturnText that names
	 * Schedule ID 17. Nothing is sent to the failing job itself, or when callbackOnDelay is false.
	 */
	public void runCallbackDelayed(QuickTxnRestoreJobBean job, QuickTxnRestoreJobBean offendingJob) {
		if (job.getScheduleID() != offendingJob.getScheduleID() && callbackOnDelay) {
			runCallback(job, DELAYED_CODE, "Job has been delayed because of Schedule ID "+
					offendingJob.getScheduleID()+" and may take longer than usual to process");
		}
	}
	
	/**
	 * Reads the queued schedule IDs for the home platform, then loads each job and its parameters
	 * with separate queries. The order is whatever the list query returns.
	 */
	public List<QuickTxnRestoreJobBean> getQuickTxnRestoreJobs() {
		
		ArrayList<QuickTxnRestoreJobBean> list = new ArrayList<QuickTxnRestoreJobBean>();
		
		List<Integer> qJobs = getAmJdbcTemplate().query(
				"ARCHIVE#XA_QUICK_RESTORE_QUEUE_LIST#SELECT", 
				getHomePlatformId(),
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new Integer(rs.getInt("SCHEDULE_ID"));
					}
				});
		
		for (int jId: qJobs) {
			QuickTxnRestoreJobBean j = getQuickTxnRestoreJob(jId);
			list.add(j);
		}
		
		return list;
	}
	/**
	 * Adds each queued schedule that is not already watched to runningJobs. An empty queue returns
	 * before any job is loaded.
	 */
	public void loadJobsFromQueue() throws Exception{
		
		
		List<Integer> qJobs = getAmJdbcTemplate().query(
				"ARCHIVE#XA_QUICK_RESTORE_QUEUE_LIST#SELECT", 
				getHomePlatformId(),
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new Integer(rs.getInt("SCHEDULE_ID"));
					}
				});
		
		if (qJobs.size() == 0)
			return;
		
		//load all jobs in the queue since there is no serialization
		for (Integer jobId: qJobs) {
			QuickTxnRestoreJobBean job = getQuickTxnRestoreJob(jobId);
			synchronized (runningJobsLock) {
				// a job loaded before is monitored already
				boolean loaded = false;
				for (QuickTxnRestoreJobBean running : getRunningJobs())
					loaded = loaded || running.getScheduleID() == jobId.intValue();
				if (loaded)
					continue;
				// The scan and the add sit under one lock, so two concurrent loads cannot add the
				// same schedule twice.
				getRunningJobs().add(job);
			}
			// a schedule that addJob queued has no job yet: start it (this mode has no running
			// job of the serial queue, which startSchedule sets)
			updateJobStatus(job);
			if (job.getStatus().equals("")) {
				startSchedule(job);
				setRunningJob();
			}
		}
		
	}
	
	
	/**
	 * Takes the first listed schedule as the head of the queue. An empty queue clears runningJob.
	 */
	public void runNextJobInQueue() throws Exception{
		
		// Kick off runs
		List<Integer> qJobs = getAmJdbcTemplate().query(
				"ARCHIVE#XA_QUICK_RESTORE_QUEUE_LIST#SELECT", 
				getHomePlatformId(),
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new Integer(rs.getInt("SCHEDULE_ID"));
					}
				});
		
		if (qJobs.size() == 0)
		{
			setRunningJob();
		} 
		else 
		{
			// Get the first one
			QuickTxnRestoreJobBean jb = getQuickTxnRestoreJob(qJobs.get(0));
			updateJobStatus(jb);
			// The null check covers a STATUS_CODE column that is null. An empty status means the
			// schedule was never started.
			if (jb.getStatus() == null || jb.getStatus().equals("")) { 
				// start it 
				startSchedule(jb); 
			}
			else 
			{
				// A head job that already has a status is tracked without being started again.
				setRunningJob(jb);
			}
		}
	}
	
	/**
	 * Loads one queue row and its parameter rows. get(0) throws IndexOutOfBoundsException when no
	 * queue row exists for the schedule.
	 */
	public QuickTxnRestoreJobBean getQuickTxnRestoreJob(int scheduleID) {

		List<QuickTxnRestoreJobBean> qJobs = getAmJdbcTemplate().query(
				"ARCHIVE#XA_QUICK_RESTORE_QUEUE#SELECT", 
				getHomePlatformId(),
				new Object[] { Integer.valueOf(scheduleID) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						QuickTxnRestoreJobBean qJob = new QuickTxnRestoreJobBean();
						qJob.setScheduleID(rs.getInt("SCHEDULE_ID"));
						qJob.setDefinitionID(rs.getInt("DEFINITION_ID"));
						qJob.setDateEntered(rs.getTimestamp("DATE_ENTERED"));
						return qJob;
					}
				});
		
		QuickTxnRestoreJobBean qJob = qJobs.get(0);
		
		List<Map<String, String[]>> params = getAmJdbcTemplate().query(
				"ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#SELECT", 
				getHomePlatformId(),
				new Object[] { Integer.valueOf(scheduleID) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						Map<String, String[]> map = new HashMap<String, String[]>();
							// Each parameter row becomes a one-element array. If a name repeats,
							// the later row's value replaces the earlier one in putAll.
							map.put(rs.getString("PARAM_NAME"), new String[]{rs.getString("PARAM_VALUE")});
						return map;
					}
				});
		
		for (Map<String, String[]> map: params)
		{
			qJob.getParamsMap().putAll(map);
		}
		
		return qJob;
	}
	
	/**
	 * runningJob is set before anything else so the serial monitor tracks this job. The parameters
	 * are written into the definition before the schedule from createScheduleOnly is started, so
	 * the run picks them up.
	 */
	public void startSchedule(QuickTxnRestoreJobBean job) throws Exception {
		
		setRunningJob(job);
		// set map params and run it
		ModifyTxnRestoreParameters mod = new ModifyTxnRestoreParameters();
		mod.setDefId(job.getDefinitionID());
		mod.setNewParams(job.getParamsMap());
		mod.execute();
		getSchedulerDAO().startScheduleOnly(job.getSchedulerBean(), 0, job.getScheduleID()); 
	}
	
	/***********************************/
	/************* Job Queue ***********/
	/***********************************/
	
	public int getHomePlatformId()
	{
		return homePlatformId;
	}
	
	public void setHomePlatformId(int homePlatformId)
	{
		this.homePlatformId = homePlatformId;
	}
	
	
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public SchedulerDAOImpl getSchedulerDAO() {
		return schedulerDAO;
	}

	public void setSchedulerDAO(SchedulerDAOImpl schedulerDAO) {
		this.schedulerDAO = schedulerDAO;
	}

	public boolean isRunningJob(){
		if (runningJob == null)
		{
			return false;
		}
		return true;
	}
	
	public QuickTxnRestoreJobBean getRunningJob()
	{
		return runningJob;
	}
	
	public void setRunningJob(QuickTxnRestoreJobBean runningJob)
	{
		this.runningJob = runningJob;
	}
	
	/**
	 * The no-argument overload clears runningJob, which ends the serial monitor loop.
	 */
	public void setRunningJob()
	{
		this.runningJob = null;
	}
	
	/**
	 * Writes one queue row stamped with the current date, then one parameter row per key holding
	 * job.getParameter(key).
	 */
	public void insertIntoQueue(QuickTxnRestoreJobBean job){

		getAmJdbcTemplate().update("ARCHIVE#XA_QUICK_RESTORE_QUEUE#INSERT", 
				getHomePlatformId(), 
				new Object[] { 
					Integer.valueOf(job.getScheduleID()),
					Integer.valueOf(job.getDefinitionID()),
					job.getCallBack(),
	                DateUtil.getCurrentDate() });
		
		
		 for (String key: job.getParamKeys()) {
             
			 getAmJdbcTemplate().update("ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#INSERT", getHomePlatformId(),
	                new Object[] {
					  Integer.valueOf(job.getScheduleID()),
					  key,
					  job.getParameter(key)
	                                });
		 	}
	}
	
	public void deleteFromQueue(QuickTxnRestoreJobBean job){
		deleteFromQueue(job.getScheduleID());
	}
		
	public void deleteFromQueue(String scheduleID){
		//parse string
		int s = Integer.parseInt(scheduleID);
		//pass to int version
		deleteFromQueue(s);
	}
	
	/**
	 * Removes the queue row and then its parameter rows for the same schedule ID.
	 */
	public void deleteFromQueue(int scheduleID){
		
		getAmJdbcTemplate().update("ARCHIVE#XA_QUICK_RESTORE_QUEUE#DELETE", getHomePlatformId(), 
				new Object[] { Integer.valueOf(scheduleID) } );
		
		getAmJdbcTemplate().update("ARCHIVE#XA_QUICK_RESTORE_QUEUE_PARAMS#DELETE", getHomePlatformId(), 
				new Object[] { Integer.valueOf(scheduleID) });
	}
	
	/**
	 * Refreshes the error string and then the status from the database before expanding the
	 * callback.
	 */
	public void runCallback(QuickTxnRestoreJobBean job){
		updateErrorString(job);
		updateJobStatus(job);
		runCallback(job, job.getStatus(), job.getErrorString());
	}
	
	/**
	 * Expands $ placeholders in the stored callback, then dispatches on the protocol prefix.
	 * Example: for schedule 42 with status C, "?id=$JobId&rc=$ReturnCode" becomes "?id=42&rc=C". A
	 * null callback becomes "", which has no "://" and so runs nothing.
	 */
	public void runCallback(QuickTxnRestoreJobBean job, String returnCode, String returnText) {

		
		
		String process = job.getCallBack();
		if (process == null)
			process = "";
		
		String callback = process;
		for (String key: job.getParamKeys()){
			// Parameter keys are replaced first, in key order. Each value is encoded by
			// callbackValue according to the unexpanded callback's protocol and quoted so that $
			// and backslashes in it stay literal.
			process = process.replaceAll("\\$"+Pattern.quote(key), Matcher.quoteReplacement(callbackValue(callback, job.getParameter(key))));
		}
		process = process.replaceAll("\\$ScheduleID", Integer.toString(job.getScheduleID()));
		process = process.replaceAll("\\$ScheduleId", Integer.toString(job.getScheduleID()));
		process = process.replaceAll("\\$JobId", Integer.toString(job.getScheduleID()));
		process = process.replaceAll("\\$JobID", Integer.toString(job.getScheduleID()));
		// The return code is inserted as it is, without callbackValue encoding.
		process = process.replaceAll("\\$ReturnCode", returnCode);
		// Apostrophes are removed from the text before it is encoded for the callback's protocol.
		process = process.replaceAll("\\$ReturnText", Matcher.quoteReplacement(callbackValue(callback, returnText.replaceAll("'",""))));
		
		log.debug("About to execute callback: "+process);
		// find protocol
		if (process.matches(".*://.*")) {
			// The protocol is the text before the first colon, and it is compared without regard
			// to case.
			String protocol = process.substring(0, process.indexOf(":"));
			try {

				if (protocol.equalsIgnoreCase("java")) {
					String noProtnoArg = process.substring(process.indexOf("//") + 2, process.indexOf("("));

					String className = noProtnoArg.substring(0, noProtnoArg.lastIndexOf("."));

					String[] parts = noProtnoArg.split("\\.");
					String methodName = parts[parts.length - 1];

					String methodArgsStr = process.substring(process.indexOf("(") + 1,
							process.lastIndexOf(")"));
					
					// arguments are passed as strings to a static method
					Object[] methodArgs = methodArgsStr.split(",");					
					// Every argument is a String, so the lookup wants a method whose parameters
					// are all Strings. Empty parentheses look up a no-argument method.
					Class[] parameterTypes = null;
					if (methodArgs.length == 1 && methodArgs[0].toString().equals(""))
					{
						methodArgs = null;
					}
					else
					{
						parameterTypes = new Class[methodArgs.length];
						for (int i = 0; i < methodArgs.length; i++) {
							parameterTypes[i] = methodArgs[i].getClass();
						}
					}
					Class c = Class.forName(className);
					// getDeclaredMethod finds only methods declared on that class itself. invoke
					// with a null target requires the method to be static.
					Method m = c.getDeclaredMethod(methodName,
							parameterTypes);
					m.invoke(null, methodArgs);
				}
				else if (protocol.equalsIgnoreCase("http")
						|| protocol.equalsIgnoreCase("https")) {
					
					// Opens the URL, logs each response line and closes the reader in finally,
					// even if reading fails.
					URL url = new URL(process);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							url.openStream()));
					try {

					String line = null;
					log.debug("Start of Result of Callback: "+process);
					while ((line = in.readLine()) != null) {
						log.debug(line);
					}
					log.debug("End of Result of Callback: "+process);
					} finally {
						in.close();
					}
				}
				else if (protocol.equalsIgnoreCase("sql")) {
					// Everything after "//" is run as one statement on the template taken from the
					// bean factory, not on the injected amJdbcTemplate field.
					String statement = process.substring(process.indexOf("//") + 2, process.length());
					AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
					amJdbcTemplate.execute(statement);
				}				
				else {
					log.debug("Unknown Callback protocol in "+process+" SKIPPED!");
				}
				
				// Also logged after an unknown protocol has been skipped.
				log.debug("Callback "+process+" Succeeded");
			}
			catch (Exception e) {
				// Callback failures are only logged, so they never stop the monitor loops.
				log.error("Callback "+process+" had an Error:");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Chooses encoding by the callback's prefix, ignoring case. For sql, O'Neil becomes O''Neil.
	 * For http or https, "a b" becomes "a+b" through UTF-8 URL encoding. Other protocols get the
	 * value unchanged.
	 */
	private static String callbackValue(String callback, String value) {
		if (callback.regionMatches(true, 0, "sql:", 0, 4)) {
			return value.replace("'", "''");
		}
		if (callback.regionMatches(true, 0, "http:", 0, 5)
				|| callback.regionMatches(true, 0, "https:", 0, 6)) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return value;
			}
		}
		return value;
	}
	
	public boolean isDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}
	
	public Date getLastQueueMonitor() {
		return lastQueueMonitor;
	}

	public void setLastQueueMonitor(Date lastQueueMonitor) {
		this.lastQueueMonitor = lastQueueMonitor;
	}
	
	/**
	 * Returns false with no thread, with no heartbeat, with a dead thread or with a heartbeat
	 * older than 6000 ms. Example: a live thread last seen 7 s ago counts as not running.
	 */
	public boolean isMonitorRunning() {
		
		if (backgroundMonitor == null)
			return false;
		
		if (getLastQueueMonitor() == null)
			return false;

		Date now = new Date();
		
		// alive and checked in within the last six intervals
		if (backgroundMonitor.isAlive()
			&& ((now.getTime() - getLastQueueMonitor().getTime()) <= (6*MONITOR_INTERVAL))) { 
			return true;
		}
		
		return false;
	}
	
	/**
	 * Takes STATUS_CODE from the first row the query returns. With no row, the status is "", which
	 * callers treat as not yet started.
	 */
	public void updateJobStatus(QuickTxnRestoreJobBean job) {
		
		List<String> qResults = getAmJdbcTemplate().query(
				"ARCHIVE#JOB_STATUS_BY_SCHEDULE_ID#SELECT", 
				getHomePlatformId(),
				new Object[] { Integer.valueOf(job.getScheduleID()) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString("STATUS_CODE");
					}
				});
		
		if (qResults.size() != 0) {
			job.setStatus(qResults.get(0));
		}
		else {
			job.setStatus("");
		}
	}
	
	/**
	 * Populates the error string of the job from the job error summary.
	 * 
	 * @param job Quick Txn Restore Job bean to populate
	 */
	public void updateErrorString(QuickTxnRestoreJobBean job) {
		
		// Builds "STEP: text " from the first row's step name and every row's log text, then turns
		// CR and LF into spaces. Example: rows (Load, bad key) and (Load, retry) give "Load: bad
		// key retry ". With no rows, the string is "".
		List<List<String>> qResults = getAmJdbcTemplate().query(
				"ARCHIVE#JOB_ERROR_SUMMARY_BY_SCHEDULE_ID#SELECT", 
				getHomePlatformId(),
				new Object[] { Integer.valueOf(job.getScheduleID()) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						ArrayList<String> l = new ArrayList<String>();
						l.add(rs.getString("JOB_STEP_NAME"));
						l.add(rs.getString("LOG_TEXT"));
						return l;
					}
				});
		
		if (qResults.size() != 0)
		{
			String text = qResults.get(0).get(0) + ": ";
			
			for (List<String> t: qResults)
			{
				try { text += t.get(1)+" "; } catch (Exception e) { continue; } 
			}
			
			text = text.replaceAll("\r"," ");
			text = text.replaceAll("\n"," ");
			
			job.setErrorString(text);
		}
		else
		{
			job.setErrorString("");
		}
	}
	
	private void loadProps() {
		
		String prop = System.getProperty("callbackOnDelay");
		// Any value starting with N or n, such as "No", turns delayed callbacks off.
		if (prop != null && (prop.startsWith("N") || prop.startsWith("n"))) 
		{
			callbackOnDelay = false;
		}
		
	}
	
	/**
	 * Test helper; always returns -1.
	 */
	public int testAddJob(int definitionID, Map<String, String[]> params){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:S");
		Date now = new Date();
		
		getAmJdbcTemplate();

		ArchiveWebDefnDAOImpl archiveWebDefnDao = (ArchiveWebDefnDAOImpl) AMBeanFactory.get("archiveWebDefnDAO");
		ArchiveDefnDAOImpl arcDefDAO = (ArchiveDefnDAOImpl)AMBeanFactory.get("archiveDefnDAO");
		// The same definition is loaded twice. arcDefBean is renamed and given ID 100 as the new
		// definition, while oldArcDefBean remains the source whose steps are copied.
		ArchiveDefinitionBean arcDefBean =
			archiveWebDefnDao.getArchiveDefDetails(
			definitionID);
		ArchiveDefinitionBean oldArcDefBean =
			archiveWebDefnDao.getArchiveDefDetails(
			definitionID);
		int entityId = arcDefDAO.getEntityIdForTxnRestore(definitionID);
		archiveWebDefnDao.getEntityName(entityId);

		// Stays 0 when the definition has no restore parameters; otherwise the first parameter's
		// interim ID is used.
		int interimId = 0;
 		List<TxnRestoreParamsBean> txnRestoreParams = arcDefDAO.getTxnRestoreParams(definitionID);
		if (null != txnRestoreParams && txnRestoreParams.size()>0) {
			interimId = txnRestoreParams.get(0).getInterimId(); 
		}
		
		// The new name is the old name, a space and the current time in the pattern yyyy.MM.dd
		// HH:mm:ss:S.
		String newDesc = arcDefBean.getArcDefName()+" "+formatter.format(now);
		arcDefBean.setArcDefName(newDesc);
		arcDefBean.setDefId(100);
		arcDefBean.getProcessId();

        List<ProcessStepBean> processes =
			archiveWebDefnDao.getProcessStepBeanForDefn(
				oldArcDefBean.getSelectedProcessId(),
				oldArcDefBean.getDefId());

		oldArcDefBean.setProcessStepBeanList(processes);
		
		//Insert details in ARC_DEFINITION
		archiveWebDefnDao.insertArcDefnDetails(
			arcDefBean,
			false);

		//copy the steps from the definition that was passed in
		archiveWebDefnDao.insertCopyArcDefnStepDetails(
			arcDefBean,
			oldArcDefBean);

		archiveWebDefnDao.insertDefRestoreTrans(arcDefBean, entityId, interimId); 

		archiveWebDefnDao.getRestoreDefId(
				arcDefBean.getArcDefName(),
			arcDefBean.getSelectedSrcRepId(),
			arcDefBean.getSelectedDestRepId(),
			arcDefBean.getSelectedProcessId(),
	        arcDefBean.getCreatedDate(),
			new Integer(arcDefBean.getCreatedBy()
			));

		archiveWebDefnDao.getDefRestoreTransId(
				arcDefBean.getDefId(),
				entityId,
				interimId);

		arcDefDAO.getTxnRestoreParams(definitionID); 
		
		return -1;
	}


    /**
     * Returns the live list, not a copy, so callers in this class use it while holding
     * runningJobsLock.
     */
    public List<QuickTxnRestoreJobBean> getRunningJobs() {
		return runningJobs;
	}

	public void setRunningJobs(List<QuickTxnRestoreJobBean> runningJobs) {
		this.runningJobs = runningJobs;
	}

	/**
	 * The two IDs are parsed before the try block, so a non-numeric ID throws. Inside, any
	 * Throwable's message becomes the returned text.
	 */
	public String resumeJob(String jobId,String amuId,String remoteIPAddress) throws Exception {
		log.debug("Begin Resume Job - "+jobId);
		String resultMsg = null;
		int jobNo = Integer.parseInt(jobId);
		int userId = Integer.parseInt(amuId);
		JobBean jobBean = null;
		try{
			
			if(validateIP(remoteIPAddress)){
				
				try
				{
				     // A job number with no row leaves jobBean null, which produces the "does not
				     // exist" reply.
				     jobBean = jobDao.getJob(jobNo);
				}
				catch(EmptyResultDataAccessException e)
				{
					//Do nothing				
				}
				if(jobBean!=null){
					// Resumes only status codes P, E and N. T, R and C get their own refusal
					// messages, and any other code gets a generic refusal.
					if("P".equalsIgnoreCase(jobBean.getStatusCode())||"E".equalsIgnoreCase(jobBean.getStatusCode())||"N".equalsIgnoreCase(jobBean.getStatusCode())){ //Paused jobs, errored jobs and not yet started jobs are resumed
						log.info("Submitting the Resume Request for the job "+jobId);
						getSchedulerDAO().resumeJob(jobNo,userId);
						resultMsg = "Request for Resume Operation on Job Id "+jobId+" Submitted Successfully";
						
					}else{
						if("T".equalsIgnoreCase(jobBean.getStatusCode())){ //Jobs that are terminated cannot be resumed
							resultMsg = "Job with Id "+jobId+" has been terminated and it cannot be resumed";
						}else if("R".equalsIgnoreCase(jobBean.getStatusCode())){ // Jobs that are running don't need a resume operation
							 resultMsg = "Job with Id "+jobId+" is already running";
						}else if("C".equalsIgnoreCase(jobBean.getStatusCode())){ // Jobs that are completed cannot be resumed
							 resultMsg = "Job with Id "+jobId+" has completed and it cannot be resumed";
						}else{
							 resultMsg = "Job with Id "+jobId+" cannot be resumed";
						}
						
					}
				}else{
					resultMsg = "Job with Id "+jobId+" does not exist";
				}
				
			}else{
				resultMsg = INVALID_HOST_MSG_1+remoteIPAddress+INVALID_HOST_MSG_2;
			}
		}catch(Throwable t){
			log.error(t.getMessage());
			resultMsg = t.getMessage();
		}
		log.debug("result Resume Job - "+jobId+" : "+resultMsg);
		return resultMsg;

	}





	/**
	 * Same host check and lookup as resumeJob. Every status except T and C, including unknown
	 * codes, is sent for termination.
	 */
	public String terminateJob(String jobId,String amuId,String remoteIPAddress) throws Exception {
		String resultMsg = null;
		int jobNo = Integer.parseInt(jobId);
		int userId = Integer.parseInt(amuId);
		JobBean jobBean = null;
		try{
			if(validateIP(remoteIPAddress)){
				try
				{
				     jobBean = jobDao.getJob(jobNo);
				}
				catch(EmptyResultDataAccessException e)
				{
					//Do nothing				
				}
				if(jobBean!=null){
					if("T".equalsIgnoreCase(jobBean.getStatusCode())){ // Already terminated, do nothing
						 resultMsg = "Job with Id "+jobId+" has already been terminated";
					}else if("C".equalsIgnoreCase(jobBean.getStatusCode())){ // Completed jobs cannot be terminated
						 resultMsg = "Job with Id "+jobId+" has completed and it cannot be terminated";
					}else{
						log.info("Submitting the Terminate Request for the job "+jobId);
						getSchedulerDAO().terminateJob(jobNo,userId);
						resultMsg = "Request for Terminate Operation on Job Id "+jobId+" Submitted Successfully";
						
					}
				}else{
					resultMsg = "Job with Id "+jobId+" does not exist";
				}
			}else{
				resultMsg = INVALID_HOST_MSG_1+remoteIPAddress+INVALID_HOST_MSG_2;
			}
		}catch(Throwable t){
			log.error(t.getMessage());
			resultMsg = t.getMessage();
		}
		return resultMsg;
	}





	private boolean validateIP(String remoteIPAddress) {
		if(!RunDefinition.testHost(remoteIPAddress)){
			return false;
		}
		return true;
	}

    /**
     * The rejected address is placed between these two parts.
     */
    public static String INVALID_HOST_MSG_1 = "Unable to recognize the machine :";
    public static String INVALID_HOST_MSG_2 = " as a authorized hosts for this operation. Contact System Administrator to set the validHosts property";

	public void setJobDao(JobDAO jobDao) {
		this.jobDao = jobDao;
	}


	/**
	 * Finds a standalone process by name, merges the caller's values into its program parameters,
	 * creates a definition and a schedule for it, then waits and checks whether a job ID exists.
	 */
	public String runJob(String processName,Map parameterMap,String amuId,String remoteIPAddress) throws Exception {
		if(validateIP(remoteIPAddress)){
			SchedulerDAO schedulerDAO = (SchedulerDAO)AMBeanFactory.get("schedulerDAO");
			ScheduleJobBean ScheduleJobBeanObj = new ScheduleJobBean();
			int programId = 0;
			List<ProcessBean> processLst = schedulerDAO.getProcessDetails(processName);
			if(processLst ==null || processLst.size() ==0){
				return "Error starting a job.No Standalone Program found with Process Name : "+processName;
			}else{
				// Filtering by the enabled flag applies only when the name matches more than one
				// process. A single match is used whatever its flag.
				if(processLst !=null && processLst.size() > 1){
					int enabledCount = 0;
					List<ProcessBean> processLstTemp = new ArrayList<ProcessBean>();
					for(ProcessBean processBean:processLst){
						if("Y".equals(processBean.getEnabledFlag())){
							enabledCount++;
							processLstTemp.add(processBean);
						}
					}
					if(enabledCount ==0 ){
						return "Error starting a job. Process Name ambiguously defined,Name :"+processName+" returns more than one process, and none has Enabled_Flag=Y";
					}else if(enabledCount >1 ){
						return "Error starting a job. Process Name ambiguously defined,Name :"+processName+" returns more than one process";
					}
					processLst = processLstTemp;
				}
			}
			List<ProgramParamBean> params = null;
			for(ProcessBean processBean:processLst){
				ScheduleJobBeanObj.setDefId(processBean.getProcessId());
				// The value is the process ID, a comma and the current time in milliseconds.
				ScheduleJobBeanObj.setDatedDefnId(""+processBean.getProcessId()+","+System.currentTimeMillis());
				ScheduleJobBeanObj.setDefName(processBean.getProcessName());
				ScheduleJobBeanObj.setDefDescription(processBean.getProcessDesc());
				List<ProgramDetailsBean> programDetails = schedulerDAO.getProgramDetails(processBean.getProcessId());
				for(ProgramDetailsBean pgmDetailsBean:programDetails){
					programId = pgmDetailsBean.getProgramId();
					List<ProgramParamBean> paramsT = schedulerDAO.getProgramParamDetails(programId);
					// The first program's parameter list is used as the accumulator, and later
					// programs' lists are appended to it.
					if(params ==null){
						params = paramsT;
					}else{
						params.addAll(paramsT);
					}
				}
			}
			ScheduleJobBeanObj.setType("P");
			if(params != null){
				for(int i=0;i<params.size();i++){
					// Only parameter names that have a non-null entry in parameterMap are
					// overridden, with the value's string form; the others keep their stored
					// values.
					if(parameterMap.get(params.get(i).getParamName())!=null){
					System.out.println(parameterMap.get(params.get(i).getParamName()));
						params.get(i).setParamValue(""+parameterMap.get(params.get(i).getParamName()));
					}
				}
			}
			SchedulerCommand schedulerCommandObj = new SchedulerCommand();
			schedulerCommandObj.setSchedulerDAO(schedulerDAO);
			schedulerCommandObj.addScheduleBean(ScheduleJobBeanObj);
			ScheduleJobBeanObj.setParams(params);
			schedulerCommandObj.createDefinitionForStandAloneProgram(ScheduleJobBeanObj);
			schedulerCommandObj.createSchedule();
			// A fixed wait of 6000 ms gives the scheduler time before the job ID is looked up. If
			// no job ID has appeared by then, the method reports failure.
			Thread.sleep(6000);
			Integer jobId = schedulerDAO.getJobId(ScheduleJobBeanObj.getDefId());
			if(jobId!=null){
				return " Submitted request for starting the job for the process : "+processName;
			}else{
				return "Request to start the job failed. See Logs for more details";
			}
		}else{
			return INVALID_HOST_MSG_1+remoteIPAddress+INVALID_HOST_MSG_2;
		}
	}

}
