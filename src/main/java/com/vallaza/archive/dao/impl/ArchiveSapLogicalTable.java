/*
 * Runs one archive step that asks an SAP backend, through the JCo library, to write BCP files for
 * a table and then polls the SAP log until it reports success or error. The static blocks read
 * system properties once per class load: the polling interval, the cap on empty polls, special
 * characters for file names, and the row and column separators. Separator problems are stored
 * rather than thrown, so executeStep raises them at the start of each run. executeStep builds the
 * parameter map, calls submitRequest once, then loops on monitorStatus, whose status code chooses
 * whether to wait, count an empty poll, fail or finish.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveSapLogicalTable extends EntityStepDAOImpl{

    private static final Log logger = LogFactory.getLog(ArchiveSapLogicalTable.class);
    
    private static String SAP_HOST = "SAP_HOST";
    private static String SAP_CLIENT = "SAP_CLIENT";
    private static String SAP_SYSTEM_NUMBER = "SAP_SYSTEM_NUMBER";
    private static String SAP_LANGUAGE = "SAP_LANGUAGE";
    private static String SAP_USER = "SAP_USER";
    private static String SAP_USER_PASSWORD = "SAP_USER_PASSWORD";
    private static String SUCCESS = "INFA_S: SPECIAL TABLES ARE PROCESSED TO BCP WITH NO ERRORS";
    private static String ERROR = "INFA_E: ALERT: SPECIAL TABLES PROCESSING TO BCP FINISHED ***WITH*** ERRORS";
    /**
     * Status codes returned by monitorStatus and compared by value in the executeStep loop.
     */
    private static int COMPLETED = 0;
    private static int NORESULTS = 1;
    private static int ALERT = -1;
    private static int KEEPLOOPING = 2;
    /**
     * Defaults for the polling loop; the static block below can override both, and a non-numeric
     * property value throws during class initialization.
     */
    private static int maxNoResultsCounter = 1000;
    private static long sleepTimeMillis = 5000;
    private static final String PREPARE_SAP_SLEEP_TIME_PROPERTY = "informia.prepareSapForRetirementSleepTime";
    private static final String MAX_NO_RESULTS_ITERATION = "informia.maxNoResultsIteration";


    static {
        if(System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY) != null) {
            sleepTimeMillis = Integer.parseInt(System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY).trim());
        }
        if(System.getProperty(MAX_NO_RESULTS_ITERATION) != null) {
            maxNoResultsCounter = Integer.parseInt(System.getProperty(MAX_NO_RESULTS_ITERATION).trim());
        }
    }
    
    public static String rowSeparator = null; 
    
    public static String columnSeparator = null; 
    
    /**
     * Holds the first separator validation failure from the static block, so that a bad
     * configuration fails each step run instead of the class load.
     */
    private static Exception separatorError = null;
    
    final String NO_ROWS_PER_XMLFILE = "NO_ROWS_PER_XMLFILE";
    
    public static String[] splChars = {"/","\\"};
    public static final String INFORMIA_BCP_SPECIAL_CHARS_LIST = "informia.bcp.specialChars";

    
    
    static {
        if(System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST) != null) {
            // Splits on a single space, so a property such as "/ \\ :" gives three characters to
            // replace in the file name part.
            splChars = System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST).split(" ");
        }
        
        String columnSeparatorTemp = System.getProperty("informia.bcp.columnSeparator");
        String rowSeparatorTemp = System.getProperty("informia.bcp.rowSeparator");
       
        // Removes the first literal backslash-n pair (two characters), for example "%#\n#" becomes
        // "%##"; a second pair is kept.
        if((rowSeparatorTemp != null) && (rowSeparatorTemp.indexOf("\\n") != -1)){
        	rowSeparatorTemp = rowSeparatorTemp.substring(0, rowSeparatorTemp.indexOf("\\n")) + rowSeparatorTemp.substring(rowSeparatorTemp.indexOf("\\n") + 2);
        }
        
        boolean invalidRowSeparator = false;
        boolean invalidColumnSeparator = false;

        try {
	        if(rowSeparatorTemp != null && !"".equalsIgnoreCase(rowSeparatorTemp)){
	        	// INVALID_SEPARATORS is inherited; any match flags the separator, and the check
	        	// does not stop at the first match.
	        	for (String invalidStr : INVALID_SEPARATORS) {
	        		if(rowSeparatorTemp.contains(invalidStr)) {
	        			invalidRowSeparator = true;
	        		}
	        	}
	        	
	        	if(invalidRowSeparator) {
	        	  	throw new Exception("The row separator value contains an invalid character or a space.  Edit the row separator value in the conf.properties file."); 
	        	  }       	

	        	// only one distinct character
	        	char character = rowSeparatorTemp.charAt(0);
	        	 // Rejects a separator made of one repeated character, so "##" and a single "#"
	        	 // both fail, while "%#%#" passes because it has two distinct characters.
	        	 if(StringUtils.containsOnly(rowSeparatorTemp, new char[]{character})){
	        		 throw new Exception("Invalid row separator value.  Contact the Data Archive administrator to review the row separator value.");
	        	 }   
	        }

	        if(columnSeparatorTemp != null && !"".equalsIgnoreCase(columnSeparatorTemp)){
	        	for (String invalidStr : INVALID_SEPARATORS) {
	        		if(columnSeparatorTemp.contains(invalidStr)) {
	        			invalidColumnSeparator = true;
	        		}
	        	}
	        	if(invalidColumnSeparator) {
	        	  	throw new Exception("The column separator value contains an invalid character or a space.  Edit the column separator value in the conf.properties file."); 
	        	  }       	

	        	// only one distinct character
	        	char character = columnSeparatorTemp.charAt(0);
	        	 if(StringUtils.containsOnly(columnSeparatorTemp, new char[]{character})){
	        		 throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");
	        	 }        
	        }
         } catch (Exception e){
        	 e.printStackTrace();
        	 separatorError = e;
         }
                
        // An unset or empty property falls back to a built-in default; a value that failed
        // validation is kept, but executeStep refuses to run with it.
        if(rowSeparatorTemp == null || "".equalsIgnoreCase(rowSeparatorTemp)){
        	rowSeparatorTemp = "%#%#";
        }
        
        if(columnSeparatorTemp == null || "".equalsIgnoreCase(columnSeparatorTemp)){
        	columnSeparatorTemp = "#@%";
        }
        
        columnSeparator = columnSeparatorTemp != null ? columnSeparatorTemp.trim() : null;
        rowSeparator = rowSeparatorTemp != null ? rowSeparatorTemp.trim() : null;
    }
    
    @Override
    public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean,
            List<EntityParamBean> entityParams) throws Exception {

        logger.info("Start of ArchiveSapLogicalTable.executeStep");
        // Rethrows the stored configuration error before any SAP connection is made, so nothing is
        // submitted with a rejected separator.
        if (separatorError != null) {
            throw separatorError;
        }

      
        JCO.Client client = null;
        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
        EntityTableBean entityTableBean = archiveMetadataDAO.getEntityTableDetails(entityStepBean.getEntityTableId());  
        JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
    	Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor");
    	String sapClient = definitionBean.getSourceRepositoryAttribute(SAP_CLIENT).getAttributeValue();
    	String sapHost = definitionBean.getSourceRepositoryAttribute(SAP_HOST).getAttributeValue();
        String sapUser = definitionBean.getSourceRepositoryAttribute(SAP_USER).getAttributeValue();
    	// Only the password attribute is stored encrypted and must be decrypted before it reaches
    	// the JCo client.
    	String sapPassword = encryptor.decrypt(definitionBean.getSourceRepositoryAttribute(SAP_USER_PASSWORD).getAttributeValue());
      	String sapLanguage = definitionBean.getSourceRepositoryAttribute(SAP_LANGUAGE).getAttributeValue(); 
    	String sapSystemNumber = definitionBean.getSourceRepositoryAttribute(SAP_SYSTEM_NUMBER).getAttributeValue();
        String noOfRowsForFile = definitionBean.getDestinationRepositoryAttribute(NO_ROWS_PER_XMLFILE).getAttributeValue();
        String sapStagePath = definitionBean.getSourceRepositoryAttribute("SBL_FROM").getAttributeValue();
       
        
      //Generate name for bcp file
        String fileNamePart = entityTableBean.getIdString() + "_" + entityTableBean.getMetaTableId();
        fileNamePart = StringUtil.replaceSpaceAndSpecialCharsWithUnderscore(fileNamePart, splChars);
        
        // For job 42, table id "ABC" and meta table 7 this gives "42_ABC_7_" plus the job's
        // creation day as yyyyMMdd and a trailing underscore; special characters in the id part
        // are replaced by underscores first.
        String bcpFilePrefix = jobId+"_"+fileNamePart +"_" + getCurrentTimeStampString(jobId)+"_";
        
        try {

            jobDAO.insertJobStepLog(jobStepId,"Version of the JCO-library:" + JCO.getMiddlewareVersion());

            client = JCO.createClient(sapClient,  // SAP client
                            sapUser,             // userid
                            sapPassword,     // password
                            sapLanguage,           // language
                            sapHost,    // application server host name
                            sapSystemNumber);       // system number

            client.connect();

            // Repository used to look up function modules on the backend
             JCO.Repository repository = new JCO.Repository("ILMRepository", client);

            // The executable parameters are sent alongside the five entries below, and the later
            // entries overwrite any key of the same name; SAPTABNAME from this map is reused by
            // monitorStatus.
            HashMap<String,String> prgParams = getXecutableParams();
           prgParams.put("COL_SEP", columnSeparator);
           prgParams.put("ROW_SEP", rowSeparator);
           prgParams.put("NO_OF_BCP_ROWS", noOfRowsForFile);
           prgParams.put("STAGING_PATH", sapStagePath);
           prgParams.put("BCP_FILE_PREFIX", bcpFilePrefix);
                      
                   
            //Submit the request to SAP Function
             submitRequest(jobId,jobStepId, jobDAO, repository, client, prgParams);            
            
              //Monitor the status and log the messages  Success | Error
            int status;  
            int noResultsCounter = 0;
            
            while (true) {
           
              status = monitorStatus(jobId, jobStepId, jobDAO, repository, client, prgParams.get("SAPTABNAME"));
               
                // KEEPLOOPING means log rows came back without a final message; it neither resets
                // nor increases the empty-poll counter.
                if (status == KEEPLOOPING) {
                    // do nothing (wait the next round)
                } else if (status == NORESULTS) {
                    noResultsCounter++;
                } else if (status == ALERT) {
                    // if there are any errors in the log
                    throw new Exception("The SAP system returned an error.  Review the system logs.");
                } else if (status == COMPLETED) {
                    break;
                }

                // The counter never resets, so with the default cap of 1000 the step fails on the
                // 1001st empty poll in total, after at least 1001 sleeps of 5000 ms, about 83
                // minutes.
                if (noResultsCounter > maxNoResultsCounter) {
                    throw new Exception("The maximum timeout value was exceeded with no results returned from the SAP system.");
                }

                // An interrupt stops the polling and ends the step.
                try {
                    // The sleep comes after each non-final status, so a COMPLETED result ends the
                    // step without waiting.
                    Thread.sleep(sleepTimeMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing, so callers further up can
                    // still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }

        } finally {
            // Disconnects on every exit path, including ALERT, timeout and interrupt exceptions;
            // client stays null if createClient itself throws.
            if (client != null)
                client.disconnect();
        }
        logger.info("End of ArchiveSapLogicalTable.executeStep");

    }
    
    /**
     * Uses the job's creation date rather than the current clock, so every step of the same job
     * gets the same date part in its file prefix.
     */
    public String getCurrentTimeStampString(int jobId){
    	JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
		JobBean jobBean = jobDAO.getJobDetails(jobId);		
		Date date = jobBean.getCreationDate();
		SimpleDateFormat s = new SimpleDateFormat();
		s.applyPattern("yyyyMMdd");
		return s.format(date);    	
    }
    
    /**
     * Builds the input metadata dynamically from the map keys, so each entry becomes an import
     * parameter of ZINFA_CREATE_BCP_FILES_MAIN under its own name.
     */
    public void submitRequest(Integer jobID, Integer jobStepID, JobDAO jobDAO, JCO.Repository repository, JCO.Client client,
                    HashMap<String, String> prgParams)
                    throws Exception {
        // Executing the function
        JCO.Attributes attributes = client.getAttributes();

        // check if we connected to a Unicode backend
        boolean is_backend_unicode = attributes.getPartnerCodepage().equals("4102")
                        || attributes.getPartnerCodepage().equals("4103");

        // input parameters
        JCO.MetaData input_md = new JCO.MetaData("INPUT");
        // The same key set is walked twice, first to declare metadata and then to set values, so
        // names and values stay in matching order.
        Set<String> keys = prgParams.keySet();
        for(String key : keys){
        	if("NO_OF_BCP_ROWS".equals(key)){            
                 // Field lengths are doubled when the partner codepage is one of the two Unicode
                 // codes, e.g. 255 becomes 510 bytes; NO_OF_BCP_ROWS gets a different type code
                 // and a shorter length than the 1024 used for other keys.
                 input_md.addInfo(key, 8, 255, 255 * (is_backend_unicode ? 2 : 1),
                     -1, 0, null, null, 0, null, null);
        	}else{
        		input_md.addInfo(key, 0, 1024, 1024 * (is_backend_unicode ? 2 : 1),
        					-1, 0, null, null, 0, null, null);        		
        	}
        }        

        JCO.ParameterList input = JCO.createParameterList(input_md);
        
        for(String key : keys){
        	input.setValue(prgParams.get(key), key);
        	logger.info("ArchiveSapLogicalTable.submitRequest parameter " + key + "=" + prgParams.get(key) );
        }            

        // output parameters
        JCO.MetaData output_md = new JCO.MetaData("OUTPUT");
        output_md.addInfo("EV_JOBNUMBER", 0, 255, 255 * (is_backend_unicode ? 2 : 1),
                        -1, 0, null, null, 0, null, null);

        JCO.ParameterList output = JCO.createParameterList(output_md);
        logger.info("In ArchiveSapLogicalTable submitRequest executing Function : ZINFA_CREATE_BCP_FILES_MAIN");
        client.execute("ZINFA_CREATE_BCP_FILES_MAIN", input, output);
        
        jobDAO.insertJobStepLog(jobStepID,"Submitted request successfully");
        // The job number is only logged; any failure reading the single output field is swallowed
        // so a submitted request is not reported as failed.
        try{
            jobDAO.insertJobStepLog(jobStepID,"SAP Job Number = " + output.getString(0));
        }catch(Exception ex){
        	// a missing job number is ignored
        }


    }

    /**
     * Runs once per polling round: it calls ZINFA_RETRIEVE_RETIREMENT_LOG for the table, copies
     * every returned log field into the job step log and maps the fields to a status code.
     */
    public int monitorStatus(Integer jobID, Integer jobStepID, JobDAO jobDAO, JCO.Repository repository, JCO.Client client, String tableName) throws Exception {
        // monitoring the current status
        IFunctionTemplate ftemplate = repository.getFunctionTemplate("ZINFA_RETRIEVE_RETIREMENT_LOG");

        if (ftemplate != null) {
            JCO.Function function = ftemplate.getFunction();
            JCO.ParameterList input = function.getImportParameterList();

            // The "X" flag and table name are the import values the log function receives on every
            // poll.
            input.setValue("X", "I_UPDATE_LOG_CONTROL");
            input.setValue(tableName, "I_TABNAME");
            
            // get values
            client.execute(function);
            
            JCO.Table log_entries = function.getTableParameterList().getTable("T_LOG");
            // Each field of each row is logged in order; the first field that exactly equals
            // SUCCESS or ERROR ends the call, so later fields from that poll are not logged.
            if (log_entries.getNumRows() > 0) {
                do {
                    for (JCO.FieldIterator e = log_entries.fields(); e.hasMoreElements();) {
                        JCO.Field field = e.nextField();

                        String fieldstr = field.getString();

                        jobDAO.insertJobStepLog(jobStepID,fieldstr);
                        
                        if (SUCCESS.equals(fieldstr)) {
                            return COMPLETED;
                        }
                        if (ERROR.equals(fieldstr)) {
                            return ALERT;
                        }

                    }

                } while (log_entries.nextRow());
                
                // All rows were read without a final message, so the caller waits and polls again.
                return KEEPLOOPING;
                
            } else {
                System.out.println("No results found");
                // An empty T_LOG counts toward the empty-poll limit in executeStep.
                return NORESULTS;
            }

        } else {
            // cannot find the function
            throw new Exception("Function not found in SAP system: ZINFA_RETRIEVE_RETIREMENT_LOG. Contact Informatica Global Customer Support.");

        }
      
    }
 
}
