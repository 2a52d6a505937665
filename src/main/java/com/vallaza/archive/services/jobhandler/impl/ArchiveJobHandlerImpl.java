/*
 * Builds and runs support for archive and restore jobs. createJob looks up the definition's
 * process name and steps, then expands each definition step into job steps: an optional pre
 * OS-command step, the main program step and an optional post OS-command step, with sequence
 * numbers renumbered to fit. It inserts the jobs through the job DAO, and for archive processes it
 * also stores a policy link and resolved parameter values for each job's entity. terminateJob
 * drops a job's staging tables once isTerminatable allows it. isPauseAllowed decides from a system
 * property, the step name and source platform and repository attributes. Every lookup goes through
 * getAmJdbcTemplate with the home platform id, and DAOs come from AMBeanFactory per platform.
 */
package com.vallaza.archive.services.jobhandler.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.impl.AbstractArchiveEngineDAOImpl;
import com.vallaza.archive.dao.impl.ArchiveUtilsDAOImpl;
import com.vallaza.archive.domain.impl.DefnStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.services.jobhandler.ArchiveJobHandler;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.impl.JobDAOImpl;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.JobStepParamsBean;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.domain.impl.ProgramBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.services.jobhandler.JobHandler;
import com.vallaza.util.DateUtil;
import com.vallaza.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * getAmJdbcTemplate and getHomePlatformId are not declared here, so they come from the JobHandler
 * side of the hierarchy, and every query below depends on them.
 */
public class ArchiveJobHandlerImpl extends JobHandler implements
		ArchiveJobHandler {
	
	/**
	 * SimpleDateFormat pattern giving two-digit day, abbreviated month name in the default locale
	 * and four-digit year, used only by monthDiff.
	 */
	protected final static String DDMMMYYYY_HYPHEN = "dd-MMM-yyyy";
	protected static final String DFS_PAUSE_RESUME_PROPERTY = "informia.DFS.PauseResume";
	/**
	 * Set once when the class loads and read by terminateJob to decide whether interim tables are
	 * dropped as well as entity tables.
	 */
	private static boolean dropInterimTablesOnTerminate = false;

	private static final String DROP_INTERIM_TABLES_ON_TERMINATE ="informia.dropInterimTablesOnTerminate";
	
	static {
		// When the property is absent the flag stays false; new Boolean(String) yields true only
		// for "true" in any letter case, so any other text also gives false.
		String propertyValue = System.getProperty(DROP_INTERIM_TABLES_ON_TERMINATE);
		if (propertyValue != null)
			dropInterimTablesOnTerminate = new Boolean(propertyValue);
	}

	public static void main(String args[]) {
	}
	
	/**
	 * Casts the single queried value to String; createRestoreJobs uses it both as the job name and
	 * as the DEFINITION_ID display value.
	 */
	private String getDefinitionName(int defId){
		String definitionName = "";
		definitionName = (String)getAmJdbcTemplate().queryForObject("ARCHIVE#JOBHANDLER#DEFINITAIONNAME#SELECT",getHomePlatformId(), new Object[] {defId},Object.class);		
		return definitionName;				
	}
	
	private String getEntityName(int entityId){
		String entityName = "";
		entityName = (String)getAmJdbcTemplate().queryForObject("ARCHIVE#JOBHANDLER#ENTITYNAME#SELECT",getHomePlatformId(), new Object[] {entityId},Object.class);
		return entityName;				
	}
	/**
	 * Returns {definition name, entity name} from the first mapped row; an empty result makes
	 * rows.get(0) throw IndexOutOfBoundsException.
	 */
	private String[] getJobName(int def_Id, int entity_Id){
		
		@SuppressWarnings("unchecked")
		List<String[]> rows = getAmJdbcTemplate().query("ARCHIVE#JOBHANDLER#JOBNAME#SELECT",getHomePlatformId(),
				new Object[]{def_Id, entity_Id},
			    new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum) throws SQLException
					{
						return new String[]{rs.getString("DEFN_NAME"),rs.getString("ENTITY_NAME")};
					}
			    });
		return rows.get(0);
	}
	
	/**
	 * Shifts the current date by the given months and formats it; createJob passes a negated
	 * count, so an input of -6 yields the date six months before today.
	 */
	private String monthDiff(int months) {
		//get todays date  
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, months);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DDMMMYYYY_HYPHEN);
		String pastDay = simpleDateFormat.format(cal.getTime());
		return pastDay;
	}

	/**
	 * Creates one job per entity of the definition, each named "definition entity" and each with
	 * its own copy of the step layout built from defnSteps, walked in list order.
	 */
	private List<JobBean> createArchiveJobs(List<DefnStepBean> defnSteps,
			int defnId, int amUserId, int scheduleId) throws Exception {
		
		// Template step for OS commands; each pre and post step below is a clone of it with its
		// first parameter overwritten by the command text.
		JobStepsBean osJobStepBean = getOsUtilityProgram();
		List<Integer> defnEntities = getEntities(defnId);
		List<JobBean> jobs = new ArrayList<JobBean>();
		
		for (Integer entityId : defnEntities) {
			String [] defnEntityName =getJobName(defnId,entityId);
			String jobName = defnEntityName[0] + " " + defnEntityName[1];
			JobBean job = new JobBean();
			job.setName(jobName);
			job.setDefinitionId(defnId);
			job.setCreatedBy(amUserId);
			job.setStatusCode("N");

			List<JobStepsBean> jobSteps = new ArrayList<JobStepsBean>();

			// prevDefnStepSeq is the definition sequence last seen, prevJobStepSeq the job
			// sequence last assigned including post steps, and logicalNextStepSeq the next free
			// job sequence; all three reset for each entity.
			int prevDefnStepSeq = -1;
			int prevJobStepSeq = -1;
			int logicalNextStepSeq = -1;
			for (DefnStepBean defnStep : defnSteps) {
				int stepSeq = defnStep.getStepSeq();
				// Remapping happens only when the definition number would not move past numbers
				// already used and the numbering has already drifted from the definition. Example:
				// steps 1 (with pre and post) then 2. Step 1 gives pre 1, main 2, post 3, leaving
				// logicalNext 4. Step 2 then becomes 4, because 1 differs from 3. Steps without
				// pre or post keep their own numbers, because prevDefn equals prevJob.
				if (prevDefnStepSeq != -1 && (logicalNextStepSeq >= stepSeq)) {
					if (prevDefnStepSeq != prevJobStepSeq) { // this is a Sub
						// sequence
						if (prevDefnStepSeq == stepSeq) {
							// Definition steps sharing a sequence number run as one group, so a
							// repeated number reuses the job sequence given to the previous step
							// of that group.
							stepSeq = prevJobStepSeq;
						} else
							stepSeq = logicalNextStepSeq;
					}
				} else
					logicalNextStepSeq = stepSeq;

				// Records the raw definition sequence, not the remapped one, so the next step's
				// "same group" test compares definition numbers.
				prevDefnStepSeq = defnStep.getStepSeq();

				// Add pre job step
				if (!StringUtil.isEmpty(defnStep.getPreProcessCommand())) {
					JobStepsBean preJobStep = (JobStepsBean) osJobStepBean
							.clone();
					preJobStep.setCreatedBy(amUserId);
					preJobStep.setStepName("Pre-" + defnStep.getStepName());
					preJobStep.setNotifyFlag(defnStep.isNotifyFlag());
					preJobStep.setPauseFlag(defnStep.isPauseFlag());
					preJobStep.setStatusCode("N");
					preJobStep.setStepSeq(stepSeq);
					preJobStep.getJobStepParams().get(0).setValue(
							defnStep.getPreProcessCommand());
					
                    // For this command the pre step keeps the command as its parameter value but
                    // swaps its program for a newly built ARCHIVE_CRAWLER program bean and renames
                    // the step.
                    if ("FILE_ARCHIVE_LOADER".equalsIgnoreCase(defnStep.getPreProcessCommand())){
						 preJobStep.setStepName("File Archive Loader");
						 ProgramBean loader = new ProgramBean();
						 loader.setProgramId(41);
						 loader.setProgramName("ARCHIVE_CRAWLER");
						 loader.setProgramDesc("Archive Crawler");
						 preJobStep.setProgram(loader);
		             }
					
					jobSteps.add(preJobStep);

					// The pre step takes the current number, so the main step moves one later and
					// the next free number advances with it.
					stepSeq++;
					logicalNextStepSeq++;
				}

				JobStepsBean jobStep = new JobStepsBean();
				jobStep.setCreatedBy(amUserId);
				jobStep.setStepName(defnStep.getStepName());
				jobStep.setNotifyFlag(defnStep.isNotifyFlag());
				jobStep.setPauseFlag(defnStep.isPauseFlag());
				jobStep.setStatusCode("N");
				jobStep.setStepSeq(stepSeq);
				jobStep.setProgram(defnStep
						.getStepProgram());

				List<JobStepParamsBean> stepParams = new ArrayList<JobStepParamsBean>();

				JobStepParamsBean defnIdParam = new JobStepParamsBean();
				defnIdParam.setName("DEFINITION_ID");
				defnIdParam.setValue(String.valueOf(defnId));
				defnIdParam.setDisplayValue(defnEntityName[0]);
				stepParams.add(defnIdParam);

				JobStepParamsBean entityIdParam = new JobStepParamsBean();
				entityIdParam.setName("ENTITY_ID");
				entityIdParam.setValue(entityId.toString());
				entityIdParam.setCreatedBy(amUserId);
				entityIdParam.setDisplayValue(defnEntityName[1]);
				stepParams.add(entityIdParam);
				
								//Resolve the program param id of each param
				int programParamId;
				// Each parameter is matched to the main program's parameter definition by name; a
				// -1 lookup result leaves programParamId unset rather than failing.
				for(JobStepParamsBean stepParam : stepParams){
					programParamId = getProgramParamId(jobStep.getProgram().getProgramId(),stepParam.getName());
                    if (programParamId !=-1){
						stepParam.setProgramParamId(programParamId);					
					}
 				}				
																
				jobStep.setJobStepParams(stepParams);
				jobSteps.add(jobStep);

				// Add post job step
				if (!StringUtil.isEmpty(defnStep.getPostProcessCommand())) {
					JobStepsBean postJobStep = (JobStepsBean) osJobStepBean
							.clone();
					postJobStep.setCreatedBy(amUserId);
					postJobStep
							.setStepName("Post-" + defnStep.getStepName());
					postJobStep.setNotifyFlag(defnStep.isNotifyFlag());
					postJobStep.setPauseFlag(defnStep.isPauseFlag());
					postJobStep.setStatusCode("N");
					// The post step takes the number after the main step, so it runs after it.
					stepSeq++;
					logicalNextStepSeq++;
					postJobStep.setStepSeq(stepSeq);
					postJobStep.getJobStepParams().get(0).setValue(
							defnStep.getPostProcessCommand());
					
					if ("FILE_ARCHIVE_LOADER".equalsIgnoreCase(defnStep.getPostProcessCommand())){
						postJobStep.setStepName("File Archive Loader");
						ProgramBean loader = new ProgramBean();
						loader.setProgramId(41);
						loader.setProgramName("ARCHIVE_CRAWLER");
						loader.setProgramDesc("Archive Crawler");
						postJobStep.setProgram(loader);
					}
					jobSteps.add(postJobStep);
				}
				// Stored after any post increment, so a following step of the same group is placed
				// on the post step's number.
				prevJobStepSeq = stepSeq;
				// Advances past the slot just used; the remapping above reads this on the next
				// definition step.
				logicalNextStepSeq++;
			}
			job.setSteps(jobSteps);

			job.setScheduleId(scheduleId);
			job.setDefinitionId(defnId);

			jobs.add(job);
		}
		return jobs;
	}
	
	/**
	 * Builds a single job for the whole definition, named after it, and gives the main steps only
	 * a DEFINITION_ID parameter, with no entity loop and no FILE_ARCHIVE_LOADER substitution.
	 */
	private List<JobBean> createRestoreJobs(List<DefnStepBean> defnSteps,
			int defnId, int amUserId, int scheduleId) throws Exception {
		
		JobStepsBean osJobStepBean = getOsUtilityProgram();
		List<JobBean> jobs = new ArrayList<JobBean>();
		
		String jobName = getDefinitionName(defnId);
			JobBean job = new JobBean();
			job.setName(jobName);
			job.setDefinitionId(defnId);
			job.setCreatedBy(amUserId);
			job.setStatusCode("N");

			List<JobStepsBean> jobSteps = new ArrayList<JobStepsBean>();
			
			int prevDefnStepSeq = -1;
			int prevJobStepSeq = -1;
			int logicalNextStepSeq = -1;
			
			for (DefnStepBean defnStep : defnSteps) {
				int stepSeq = defnStep.getStepSeq();
				// Unlike the archive variant, there is no logicalNext >= stepSeq test: once the
				// numbering drifts, every later step is remapped. Example: steps 1 (with pre) and
				// 2 give pre 1, main 2, then step 2 becomes 3.
				if (prevDefnStepSeq == -1){
					logicalNextStepSeq = stepSeq;
				} else if(prevDefnStepSeq != prevJobStepSeq){
					if (prevDefnStepSeq == stepSeq) {
						stepSeq = prevJobStepSeq;
					} else {
						stepSeq = logicalNextStepSeq;
					}
				}
				
				prevDefnStepSeq = defnStep.getStepSeq();

				// Add pre job step
				if (!StringUtil.isEmpty(defnStep.getPreProcessCommand())) {
					JobStepsBean preJobStep = (JobStepsBean) osJobStepBean
							.clone();
					preJobStep.setCreatedBy(amUserId);
					preJobStep.setStepName("Pre-" + defnStep.getStepName());
					preJobStep.setNotifyFlag(defnStep.isNotifyFlag());
					preJobStep.setPauseFlag(defnStep.isPauseFlag());
					preJobStep.setStatusCode("N");
					preJobStep.setStepSeq(stepSeq);
					preJobStep.getJobStepParams().get(0).setValue(
							defnStep.getPreProcessCommand());
					jobSteps.add(preJobStep);
					
					// Shifts the main step past the pre step, as in createArchiveJobs.
					stepSeq++;
					logicalNextStepSeq++;
				}

				JobStepsBean jobStep = new JobStepsBean();
				jobStep.setCreatedBy(amUserId);
				jobStep.setStepName(defnStep.getStepName());
				jobStep.setNotifyFlag(defnStep.isNotifyFlag());
				jobStep.setPauseFlag(defnStep.isPauseFlag());
				jobStep.setStatusCode("N");
				jobStep.setStepSeq(stepSeq);
				prevJobStepSeq = stepSeq;  // Have to be stored here before incremented
				jobStep.setProgram(defnStep.getStepProgram());

				List<JobStepParamsBean> stepParams = new ArrayList<JobStepParamsBean>();

				JobStepParamsBean defnIdParam = new JobStepParamsBean();
				defnIdParam.setName("DEFINITION_ID");
				defnIdParam.setValue(String.valueOf(defnId));
				defnIdParam.setDisplayValue(jobName);
				stepParams.add(defnIdParam);
				
				//Resolve the program param id of each param
				int programParamId;
				for(JobStepParamsBean stepParam : stepParams){
					programParamId = getProgramParamId(jobStep.getProgram().getProgramId(),stepParam.getName());
                    if (programParamId !=-1){
						stepParam.setProgramParamId(programParamId);					
					}
 				}				
				jobStep.setJobStepParams(stepParams);
				jobSteps.add(jobStep);

				// Add post job step
				if (!StringUtil.isEmpty(defnStep.getPostProcessCommand())) {
					JobStepsBean postJobStep = (JobStepsBean) osJobStepBean
							.clone();
					postJobStep.setCreatedBy(amUserId);
					postJobStep
							.setStepName("Post-" + defnStep.getStepName());
					postJobStep.setNotifyFlag(defnStep.isNotifyFlag());
					postJobStep.setPauseFlag(defnStep.isPauseFlag());
					postJobStep.setStatusCode("N");
					stepSeq++;
					logicalNextStepSeq++;
					postJobStep.setStepSeq(stepSeq);
					postJobStep.getJobStepParams().get(0).setValue(defnStep.getPostProcessCommand());
					jobSteps.add(postJobStep);
				}
				// Moves logicalNextStepSeq past the main or post slot for the next definition
				// step.
				logicalNextStepSeq++;
			}
			
			job.setSteps(jobSteps);

			job.setScheduleId(scheduleId);
			job.setDefinitionId(defnId);

			jobs.add(job);
		
		return jobs;
	}

	@SuppressWarnings("unchecked")
	public int[] createJob(int defnId, int scheduleId, int amUserId)
			throws Exception {
		
		String processName = getProcessName(defnId);
		// Only the three archive and three restore process names pass; anything else, including a
		// null name, stops here before any job is built or inserted.
		if (!(isRestoreProcess(processName) || isArchiveProcess(processName)))
			throw new Exception(
					"Should be an Archive or Restore Job to be Processed with ArchiveJobHandler");

		List<DefnStepBean> defnSteps = getDefnSteps(defnId);

		// Cast to the implementation type so the home platform id can be set on the DAO before
		// insertJob is called.
		JobDAOImpl jobDAO = (JobDAOImpl) AMBeanFactory.get("jobDao",getHomePlatformId());
    	jobDAO.setHomePlatformId(getHomePlatformId());
    	
		List<JobBean> jobs;
		if (isArchiveProcess(processName)) {
			jobs = createArchiveJobs(defnSteps, defnId, amUserId, scheduleId);
		} else{
			jobs = createRestoreJobs(defnSteps, defnId, amUserId, scheduleId);
		}

		// Returns the generated job ids; the archive branch below reads each job's ENTITY_ID
		// parameter back through these ids to pair it with its entity.
		int[] jobIds = jobDAO.insertJob(jobs);
		if (isArchiveProcess(processName)) {
	    	ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
			DefinitionBean archiveDefnBean = archiveDefnDAO.getDefinitionDetails(defnId);
			Timestamp date = DateUtil.getCurrentDate();
			List<Integer> defnEntities = getEntities(defnId);
			for (int jobId : jobIds) {

				// Reads the ENTITY_ID value that createArchiveJobs stored on the job's main steps.
				int jobEntityId = getJobEntityId(jobId);
				// Policy failures are swallowed inside storeJobPolicy, so a missing policy does
				// not stop parameter storage.
				storeJobPolicy(defnId, jobId, jobEntityId, amUserId);
				
				int srcRepId = archiveDefnBean.getSourceRepositoryId();
				int destRepId = archiveDefnBean.getDestinationRepositoryId();
								
				// Only the entity matching this job's ENTITY_ID is processed, so each job gets
				// just its own entity's parameter rows.
				for (Integer entityId : defnEntities) {
					if (jobEntityId == entityId.intValue()) {
        				LovBean lovBeanObj = new LovBean();
        				ArchiveUtilsDAOImpl archUtilDAO = (ArchiveUtilsDAOImpl)AMBeanFactory.get("archiveUtilsDAO",getHomePlatformId());
			    		// Date resolution runs through the DAO of the source platform, while the
			    		// entity parameter query and inserts below use the home platform template.
			    		ArchiveUtilsDAOImpl archUtilDAOForSorcePlatform = (ArchiveUtilsDAOImpl)AMBeanFactory.get("archiveUtilsDAO",archiveDefnBean.getSourcePlatformId());						
        				List<Object> paramValues = getAmJdbcTemplate().queryForList(
        						"ARCHIVE#JOBHANDLER#DATATYPE#SELECT",getHomePlatformId(),
        						new Object[] { entityId, defnId});
        				// Built once per entity and filled row by row, so each LOV resolution sees
        				// the values of the current and all earlier rows of that entity;
        				// lovBeanObj is likewise shared across these rows.
        				List<Object> lovParams = new ArrayList<Object>();
        				for (Object obj : paramValues) {
        					ListOrderedMap map = (ListOrderedMap) obj;
        					int lovId = 0;
        					boolean lovIdIsNull = true;
        					// A null LOV_ID leaves lovIdIsNull true, which sends a "T" value down
        					// the month-count branch instead of the LOV branch.
        					if (map.get("LOV_ID")!=null){
        						lovIdIsNull = false;
        						lovId =  Integer.parseInt(map.get("LOV_ID").toString());
        					}
        					String paramdataType = (String) map.get("PARAM_DATA_TYPE");
        					String paramValue = (String) map.get("PARAM_VALUE");
        					String paramDisplayValue = (String) map.get("PARAM_DISPLAY_VALUE");
        					int paramValue1 = 0;
        					// Values beginning with "null" are passed to the LOV query as null,
        					// while the value itself is still stored below.
        					if (paramValue != null && !(paramValue.startsWith("null"))) 
        						lovParams.add(paramValue);
        					else 
        						lovParams.add(null);
        					
        					// Blank or null values skip resolution and are inserted as they are,
        					// with null written as an empty string.
        					if ( paramValue !=null && paramValue.trim().length() > 0 ){
        						// With an LOV, the value is read as a number and handed to
        						// getTheNewestArchivableDate with the "Older than" mode; the
        						// returned date replaces both the value and its display text.
        						if (!lovIdIsNull && "T".equalsIgnoreCase(paramdataType)) {
        							try {
        								paramValue1 = Integer.parseInt(paramValue);
        								lovBeanObj.setLovId(lovId);
        								lovBeanObj.setPlatformId("" + getHomePlatformId());
        								lovBeanObj.setLovParams(lovParams);
        								int refDataRepId =-1;
        								RepositoryAttributeBean destAttr = null; 
        								// PURGE_ONLY reads REF_DATA_REP_ID from the source
        								// repository and other archive processes from the
        								// destination; without the attribute refDataRepId stays
        								// -1.
        								if ("PURGE_ONLY".equalsIgnoreCase(processName)){
        									destAttr = archiveDefnBean.getSourceRepositoryAttribute("REF_DATA_REP_ID");
        								}else{
        									destAttr = archiveDefnBean.getDestinationRepositoryAttribute("REF_DATA_REP_ID");
        								}
        								
        								if (destAttr !=null && destAttr.getAttributeValue() != null){
        									refDataRepId = Integer.parseInt(destAttr.getAttributeValue());
        								}
        								//Resolve the date with the source platform DAO against the source repository
        								paramValue = archUtilDAOForSorcePlatform.getTheNewestArchivableDate(entityId,lovBeanObj,paramValue1,srcRepId,refDataRepId,"Older than");
        								paramDisplayValue = paramValue;
        							} catch (Exception e) {
        								// On any failure, including a non-numeric value, the stack
        								// trace is printed and the row is inserted with its
        								// unresolved value and display text.
        								e.printStackTrace();
        							}
        						} else if ("T".equalsIgnoreCase(paramdataType)) {				
        							// A "T" value without an LOV is a month count: "6" becomes -6
        							// and monthDiff returns the date six months ago. This parse is
        							// outside a try, so non-numeric text throws out of createJob
        							// after the jobs are already inserted.
        							paramValue1 = -1 * Integer.parseInt(paramValue);				
        							paramValue = monthDiff(paramValue1);
        							paramDisplayValue = paramValue;					
        						}
        					}
        					// One row per parameter for this job, keyed by ENTITY_PARAM_ID, with
        					// nulls replaced by empty strings.
        					getAmJdbcTemplate()
        							.update(
        									"ARCHIVE#JOBHANDLER#XAJOBENTITYPARAMVALUES#INSERT",getHomePlatformId(),
        									new Object[] {
        											map.get("ENTITY_PARAM_ID"),
        											jobId,
        											paramValue == null? "" : paramValue,
        											paramDisplayValue == null? "" : paramDisplayValue,
        											date, 1, date, 1 });
        				}
        			}
        		}
			}
		}
		return jobIds;
	}
	
	/**
	 * Throws when isTerminatable refuses. When the source repository has no STAGING_USERNAME
	 * attribute nothing is dropped, yet true is still returned.
	 */
	public boolean terminateJob(int jobId) throws Exception {
		if (isTerminatable(jobId)) {
			int srcRepId = getSourceRepId(jobId);

			DataRepositoryDAO dataRepDao = (DataRepositoryDAO) AMBeanFactory
					.get("dataRepositoryDAO", getHomePlatformId());
			JobDAO jobDao = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
			ArchiveMetadataDAO arcMetadataDao = (ArchiveMetadataDAO) AMBeanFactory
						.get("archiveMetadataDAO", getHomePlatformId());
														
			// The DB utility DAO is fetched for the source repository's platform, since the
			// staging tables live there rather than on the home platform.
			int srcRepPlatformId = dataRepDao.getPlatformIdOfRepository(srcRepId);
			DBUtilsDAO dbUtilsDao = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",srcRepPlatformId);
			
			RepositoryAttributeBean stagingAttribute = dataRepDao.getRepositoryAttributeValue("STAGING_USERNAME", srcRepId);
			RepositoryAttributeBean stagingDbOwnerAttr = dataRepDao.getRepositoryAttributeValue("STAGING_DATABASE_OWNER", srcRepId);
						
			if(stagingAttribute!=null) {
				String stagingSchemaName = stagingAttribute.getAttributeValue();
				
				// Appends ".owner" to the staging user unless the name already ends with it, so
				// the owner is never added twice.
				if (stagingDbOwnerAttr != null) {
						if (!stagingSchemaName.endsWith("." + stagingDbOwnerAttr.getAttributeValue()))
							stagingSchemaName = stagingSchemaName + "." + stagingDbOwnerAttr.getAttributeValue();
                                                           }
					
				JdbcTemplate stagingJdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForStaging(srcRepId);
				try {
					JobBean job = jobDao.getJob(jobId);					
					List<EntityTableBean> entityTables = new ArrayList<EntityTableBean>();
					List<Integer> entityIds = new ArrayList<Integer>();
					int defnId=  job.getDefinitionId() ;
					String processName = getProcessName(defnId);
					ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
					// Transaction and job restores each clear one entity's tables, full restore
					// leaves the list empty so no entity tables are dropped, and every other
					// process uses all entities of the definition.
					if ("TXN_RESTORE".equals(processName)) {
						entityIds.add(archiveDefnDAO.getEntityIdForTxnRestore(defnId));
					} else if ("JOB_RESTORE".equals(processName)) {
						entityIds.add(archiveDefnDAO.getEntityIdForJobRestore(defnId));
					} else if (!"FULL_RESTORE".equals(processName)) {
						entityIds = getEntities(defnId);
					}
					for (Integer entityId :entityIds) {
						entityTables.addAll(arcMetadataDao.getEntityTables(entityId));
					}
					// Staging table names depend on the job id and process name, and each table is
					// dropped only if it exists, so repeating a terminate does not fail on tables
					// already removed.
					for (EntityTableBean  entityTable:  entityTables){											
						String tableName = arcMetadataDao.getEntityTableNameForStagingSchema(entityTable.getId(),jobId, processName);
						if (dbUtilsDao.doesTableExist(tableName, stagingSchemaName,stagingJdbcTemplate))
							dbUtilsDao.dropTable(tableName, stagingSchemaName,
									stagingJdbcTemplate);					
					}
					
					if (dropInterimTablesOnTerminate) {
						for (Integer entityId :entityIds) {
							Map<Integer, String> interims = arcMetadataDao.getAllInterims(entityId);
		
							for (Integer interimId :interims.keySet()) {
								// Interim tables are named by appending "_" and the job id to each
								// interim name of the entity.
								String tableName = interims.get(interimId) + "_" + jobId;
								if (dbUtilsDao.doesTableExist(tableName, stagingSchemaName,stagingJdbcTemplate))
									dbUtilsDao.dropTable(tableName, stagingSchemaName,
											stagingJdbcTemplate);
							}
						}
					}		
				} finally {
					// Runs whether or not a drop fails, closing the staging template and clearing
					// the job's cached engine templates.
					JdbcTemplateFactory.closeJdbcTemplate(stagingJdbcTemplate);
					AbstractArchiveEngineDAOImpl.clearAllJdbcTemplate(jobId);					
				}
			}
		}else{
			 throw new Exception("Job Termination not Allowed");
		}
		return true;
	}
	
	/**
	 * Exposes the same check terminateJob applies, without dropping anything.
	 */
	public boolean isTerminateAllowed(int jobId) throws Exception {
		return isTerminatable(jobId);
	}
	
	/**
	 * Finds the job's definition id through the job DAO, then loads the full archive definition,
	 * including repository attributes, for that id.
	 */
	public DefinitionBean getDefinition(int jobId) {
		JobDAO jobDao = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
		JobBean job = jobDao.getJobDetails(jobId);
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO)AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
    	DefinitionBean definition = archiveDefnDAO.getDefinitionDetails(job.getDefinitionId());
		return definition;
	}
	
	/**
	 * All three gates must hold: the pause system property set to "Y", a step named "Delete From
	 * Source" in any letter case, and process id 3. Otherwise false.
	 */
	public boolean isPauseAllowed(DefinitionBean definition,JobStepsBean jobStepBean) throws Exception {
		if ("Y".equalsIgnoreCase(System.getProperty(DFS_PAUSE_RESUME_PROPERTY)) && 
				"Delete From Source".equalsIgnoreCase(jobStepBean.getStepName()) &&
				definition.getProcessId() == 3) {
			// For these source platforms, pausing also needs USE_ORACLE_DELETE_DOP not "Y" and
			// either USE_STAGING or USE_ROWID set to "Y"; the next listed platforms are allowed
			// with no attribute check.
			if(definition.getSourcePlatformId()== 5
					||definition.getSourcePlatformId()== 6
					||definition.getSourcePlatformId()== 14
					||definition.getSourcePlatformId()== 21)
			{
				String useDOP =definition.getSourceRepositoryAttribute("USE_ORACLE_DELETE_DOP").getAttributeValue();				
				String useStaging = definition.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue();
				String useRowIdFordelete = definition.getSourceRepositoryAttribute("USE_ROWID").getAttributeValue();				
				if(!"Y".equalsIgnoreCase(useDOP) && ("Y".equalsIgnoreCase(useStaging) || "Y".equalsIgnoreCase(useRowIdFordelete)))
				return true;				
			}
			else
			if(definition.getSourcePlatformId()== 22
					|| definition.getSourcePlatformId() == 30
					|| definition.getSourcePlatformId() == 50)
			return true;
		} 
		return false;
	}
	
	private boolean isTerminatable(int jobId) {
    	JobDAO jobDao = (JobDAO)AMBeanFactory.get("jobDao",getHomePlatformId());
	    List<JobStepsBean> jobSteps = jobDao.getJobSteps(jobId);
	    JobStepsBean jobStep = null;
	    int i = 0;
	    // Searches for the first VALIDATE_DESTINATION step; resetting jobStep to null inside the
	    // loop leaves it null when none matches.
	    for (i=0; i < jobSteps.size(); i++){
	    	jobStep = jobSteps.get(i);
	    	if (jobStep.getProgram().getProgramName().equalsIgnoreCase("VALIDATE_DESTINATION"))
	    		break;
	    	jobStep = null;
	    }
	    
	    // Termination is refused only when validation has completed ("C") and the step after it
	    // has left status "N". If that validation step is last in the list, get(++i) throws
	    // IndexOutOfBoundsException.
	    if (jobStep != null && jobStep.getStatusCode().equals("C")) {
	    	jobStep = jobSteps.get(++i);
	    	if (!jobStep.getStatusCode().equals("N")) {
	    		return false;	
	    	}
	    }
		return true;
	}
	
	/**
	 * createJob and terminateJob branch on the value returned here, which is one of the archive or
	 * restore names checked by isArchiveProcess and isRestoreProcess.
	 */
	protected String getProcessName(int defnId)
	{
		Object[] args = {defnId};
		String processName = getAmJdbcTemplate().queryForObject("ARCHIVE#JOB_HANDLER#PROCESS_NAME#SELECT",getHomePlatformId(), args, String.class);
    	return processName;
	}
	
	@SuppressWarnings("unchecked")
	private List<DefnStepBean> getDefnSteps(int defnId) {
		List<DefnStepBean> defnSteps = (List<DefnStepBean>) getAmJdbcTemplate()
				.query("ARCHIVE#JOB_HANDLER#DEFN_STEPS#SELECT",getHomePlatformId(),
						new Object[] { defnId }, new RowMapper() {
							public Object mapRow(ResultSet rs, int rowNum)
									throws SQLException {
								DefnStepBean stepBean = new DefnStepBean();
								stepBean.setStepName(rs
										.getString("DEFN_STEP_NAME"));
								stepBean.setStepSeq(rs.getInt("STEP_SEQ"));
								// Flag text is turned into booleans by StringUtil.convert2Boolean,
								// and those booleans are copied onto every pre, main and post
								// step.
								stepBean.setNotifyFlag(StringUtil
										.convert2Boolean(rs
												.getString("NOTIFY_FLAG")));
								stepBean.setPauseFlag(StringUtil
										.convert2Boolean(rs
												.getString("PAUSE_FLAG")));

								ProgramBean stepProgBean = new ProgramBean();
								stepProgBean
										.setProgramId(rs.getInt("PROGRAM_ID"));
								stepProgBean.setProgramName(rs
										.getString("PROGRAM_NAME"));
								stepProgBean.setProgramCmd(rs
										.getString("PROGRAM_CMD"));
								stepBean.setStepProgram(stepProgBean);
								stepBean.setPreProcessCommand(rs
										.getString("PRE_PROCESS_CMD"));
								stepBean.setPostProcessCommand(rs
										.getString("POST_PROCESS_CMD"));
								return stepBean;
							}
						});
		return defnSteps;
	}

	/**
	 * PURGE_ONLY counts as an archive process here, so it also gets per-entity jobs, policies and
	 * parameter values in createJob.
	 */
	private boolean isArchiveProcess(String processName) {
		List<String> archiveProcessNames = Arrays.asList("ARCHIVE_ONLY",
				"ARCHIVE_PURGE", "PURGE_ONLY");
		return archiveProcessNames.contains(processName);
	}

	private boolean isRestoreProcess(String processName) {
		List<String> archiveProcessNames = Arrays.asList("TXN_RESTORE",
				"FULL_RESTORE","JOB_RESTORE");
		return archiveProcessNames.contains(processName);
	}

	/**
	 * Source repository id of the job; terminateJob uses it to find the staging platform,
	 * attributes and connection.
	 */
	private int getSourceRepId(int jobId)
	{
		int repId = getAmJdbcTemplate().queryForInt("ARCHIVE#JOB_HANDLER#JOB_SRC_REP_ID#SELECT", getHomePlatformId(), new Object[] { jobId });
		return repId;
	}
	
	@SuppressWarnings("unchecked")
	private List<Integer> getEntities(int defnId)
	{
		List<Integer> defnEntities = (List<Integer>) getAmJdbcTemplate().queryForList("ARCHIVE#JOBHANDLER#ENTITIES#SELECT",getHomePlatformId(),
				new Object[]{defnId}, Integer.class);
		return defnEntities;
	}
	
	@SuppressWarnings("unchecked")
	private JobStepsBean getOsUtilityProgram()
	{
		JobStepsBean osJobStepBean = (JobStepsBean) getAmJdbcTemplate()
				.queryForObject("ARCHIVE#JOB_HANDLER#CALL_OS_PROGRAM#SELECT",getHomePlatformId(),
						new Object[] { "CALL_OS_PROGRAM" },
						new RowMapper() {
							public Object mapRow(ResultSet rs, int rowNum)
									throws SQLException {
								ProgramBean progBean = new ProgramBean();
								progBean.setProgramId(rs.getInt("PROGRAM_ID"));
								progBean.setProgramName("CALL_OS_PROGRAM");
								progBean.setProgramCmd(rs
										.getString("PROGRAM_CMD"));

								JobStepsBean bean = new JobStepsBean();
								bean.setProgram(progBean);

								JobStepParamsBean paramsBean = new JobStepParamsBean();
								paramsBean.setName(rs.getString("PARAM_NAME"));
								paramsBean.setProgramParamId(rs.getInt("PROGRAM_PARAM_ID"));

								List<JobStepParamsBean> paramsList = new ArrayList<JobStepParamsBean>();
								paramsList.add(paramsBean);
								bean.setJobStepParams(paramsList);
								return bean;
							}
						});
		return osJobStepBean;
	}
	/**
	 * Parses the job's stored ENTITY_ID parameter text as an int, so non-numeric text throws
	 * NumberFormatException.
	 */
	private int getJobEntityId(int jobId)
	{
		int entityId = Integer
		.parseInt(getAmJdbcTemplate().queryForObject(
				"ARCHIVE#JOB_HANDLER#JOB_PARAM_VALUE#SELECT",getHomePlatformId(),
				new Object[] { "ENTITY_ID",
						jobId }, String.class).toString());
		return entityId;
	}
	/**
	 * Returns without inserting when the policy id is null or blank, and any exception from the
	 * lookup, parse or insert is swallowed, so createJob carries on.
	 */
	private void storeJobPolicy(int defnId,int jobId,int entityId,int amUserId)
	{
		try {
			// Finding Policy Id From Entity Id
			String strPolicyId = getAmJdbcTemplate()
					.queryForObject(
							"ARCHIVE#JOB_HANDLER#POLICY_ID#SELECT",getHomePlatformId(),
							new Object[] { entityId, defnId }, String.class);
			int policyId = -1;
			if (strPolicyId == null || 0 == strPolicyId.trim().length())
				return;
			policyId = Integer.parseInt(strPolicyId);

			Timestamp currentDate = DateUtil.getCurrentDate();
			getAmJdbcTemplate().update("ARCHIVE#JOB_HANDLER#JOB_POLICY#INSERT",getHomePlatformId(),
					new Object[] { jobId, policyId, currentDate, amUserId, currentDate, amUserId });

		} catch (Exception e) {
		}
	}

	/**
	 * Any DataAccessException, such as no matching parameter, becomes -1, which the create methods
	 * read as "leave programParamId unset".
	 */
	private int getProgramParamId(int programId, String paramName) {
		try {
			int programParamId = getAmJdbcTemplate()
					.queryForInt(
							"ARCHIVE#JOB_HANDLER#PROGRAM_PARAM_ID#SELECT",getHomePlatformId(),
							new Object[] { programId, paramName });
			return programParamId;
		} catch (DataAccessException e) {
			return -1;
		}
	}

}
