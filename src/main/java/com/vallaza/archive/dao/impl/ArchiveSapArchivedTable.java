/*
 * Runs one SAP archive step over JCo, turning ADK files into BCP files. executeStep reads
 * connection and staging settings from the definition, connects, and calls submitRequest to start
 * the remote function with separators, rows per file, staging path and a BCP file-name prefix. It
 * then calls monitorStatus in a sleep-separated loop until the remote log shows the success or
 * error line, or until too many empty polls have passed. Separators, poll interval, poll limit and
 * the special-character list are static: the static block sets them once per class load from
 * system properties, and every instance shares them.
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

/**
 * Runs the SAP program that processes ADK files into BCP files and monitors
 * its log until it reports success or an error.
 */
public class ArchiveSapArchivedTable extends EntityStepDAOImpl {

	private static final Log logger = LogFactory
			.getLog(ArchiveSapArchivedTable.class);

	private static String SAP_HOST = "SAP_HOST";
	private static String SAP_CLIENT = "SAP_CLIENT";
	private static String SAP_SYSTEM_NUMBER = "SAP_SYSTEM_NUMBER";
	private static String SAP_LANGUAGE = "SAP_LANGUAGE";
	private static String SAP_USER = "SAP_USER";
	private static String SAP_USER_PASSWORD = "SAP_USER_PASSWORD";
	/**
	 * SUCCESS and ERROR are compared to log fields with equals, so a field must match exactly,
	 * including case and spacing.
	 */
	private static String SUCCESS = "INFA_S: ADK FILES ARE PROCESSED TO BCP WITH NO ERRORS";
	private static String ERROR = "INFA_E: ALERT: ADK FILES PROCESSING TO BCP FINISHED ***WITH*** ERRORS";

	/**
	 * Status codes returned by monitorStatus and compared only inside executeStep.
	 */
	private static int COMPLETED = 0;
	private static int NORESULTS = 1;
	private static int ALERT = -1;
	private static int KEEPLOOPING = 2;
	/**
	 * The loop throws once the empty-poll count exceeds this value, so the default of 1000 allows
	 * 1000 empty polls and fails on the 1001st.
	 */
	private static int maxNoResultsCounter = 1000;

	/**
	 * Pause between polls; with both defaults, 1000 sleeps of 5000 ms, about 5000 seconds of empty
	 * polls, come before the timeout.
	 */
	private static long sleepTimeMillis = 5000;

	private static final String PREPARE_SAP_SLEEP_TIME_PROPERTY = "informia.prepareSapForRetirementSleepTime";
	private static final String MAX_NO_RESULTS_ITERATION = "informia.maxNoResultsIteration";

	public static String rowSeparator = null;
	public static String columnSeparator = null;

	final String NO_ROWS_PER_XMLFILE = "NO_ROWS_PER_XMLFILE";
	
	/**
	 * Characters replaced in the file-name part; the property override is split on single spaces,
	 * so a space itself cannot be listed.
	 */
	public static String[] splChars = { "/", "\\" };

	public static final String INFORMIA_BCP_SPECIAL_CHARS_LIST = "informia.bcp.specialChars";

	static {
		// Integer.parseInt on a non-numeric value throws here, which fails class initialisation
		// and makes the class unusable.
		if (System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY) != null) {
			sleepTimeMillis = Integer.parseInt(System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY).trim());
		}
		if (System.getProperty(MAX_NO_RESULTS_ITERATION) != null) {
			maxNoResultsCounter = Integer.parseInt(System.getProperty(
					MAX_NO_RESULTS_ITERATION).trim());
		}
		if(System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST) != null) {
			splChars = System.getProperty(INFORMIA_BCP_SPECIAL_CHARS_LIST)
					.split(" ");
		}
		String columnSeparatorTemp = System
				.getProperty("informia.bcp.columnSeparator");
		String rowSeparatorTemp = System.getProperty("informia.bcp.rowSeparator");
		
		// Drop the first literal "\n" sequence from the configured row separator
		if(rowSeparatorTemp != null) {
			// Only the first literal backslash-n pair is removed, so "%#\n%#" becomes "%#%#";
			// later pairs stay.
			if(rowSeparatorTemp.indexOf("\\n") != -1) {
				rowSeparatorTemp = rowSeparatorTemp.substring(0, rowSeparatorTemp.indexOf("\\n")) + rowSeparatorTemp.substring(rowSeparatorTemp.indexOf("\\n")+2);
			}
		}
		
		boolean invalidRowSeparator = false;
		boolean invalidColumnSeparator = false;

		try{
			// Validation runs on the untrimmed value and only when one is configured; the defaults
			// applied below are not checked.
			if(rowSeparatorTemp != null && !"".equalsIgnoreCase(rowSeparatorTemp)) {
				for(String invalidStr : INVALID_SEPARATORS){
					if(rowSeparatorTemp.contains(invalidStr)){
						invalidRowSeparator = true;							
					}				
				}
				if(invalidRowSeparator){
					throw new Exception("The row separator value contains an invalid character or a space.  Edit the row separator value in the conf.properties file.");						
				}else {
					// Rejects any separator made of one repeated character, including a single
					// character: "##" or "#" throws, while "#@%" passes.
					char character = rowSeparatorTemp.charAt(0);
					boolean validRowSeparator = StringUtils.containsOnly(rowSeparatorTemp, new char[] { character });
					if(validRowSeparator){
						throw new Exception("Invalid row separator value.  Contact the Data Archive administrator to review the row separator value.");	
					}
				}
			}			
			if(columnSeparatorTemp != null && !"".equalsIgnoreCase(columnSeparatorTemp)) {
				for(String invalidStr : INVALID_SEPARATORS){
					if(columnSeparatorTemp.contains(invalidStr)){
						invalidColumnSeparator = true;							
					}				
				}
				if(invalidColumnSeparator){
					throw new Exception("The column separator value contains an invalid character or a space.  Contact the Data Archive administrator to review the column separator value.");						
				}else {
					char character = columnSeparatorTemp.charAt(0);
					boolean validColumnSeparator = StringUtils.containsOnly(columnSeparatorTemp, new char[] { character });
					if(validColumnSeparator){
						throw new Exception("Invalid column separator value.  Contact the Data Archive administrator to review the column separator value.");	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing from the static block fails class initialisation, so every later use of
			// the class fails too.
			throw new IllegalStateException(e.getMessage(), e);
		}
		
		// A missing or empty value falls back to "%#%#" for rows and "#@%" for columns.
		if (rowSeparatorTemp == null || "".equalsIgnoreCase(rowSeparatorTemp))
			rowSeparatorTemp = "%#%#";
		
		if (columnSeparatorTemp == null || "".equalsIgnoreCase(columnSeparatorTemp))
			columnSeparatorTemp = "#@%";
		
		columnSeparator = columnSeparatorTemp != null ? columnSeparatorTemp
				.trim() : null;
		rowSeparator = rowSeparatorTemp != null ? rowSeparatorTemp.trim()
				: null;
	}

	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {

		// Declared outside the try so the finally block can disconnect; it stays null if
		// createClient throws.
		JCO.Client client = null;

		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory
				.get("archiveMetadataDAO", getHomePlatformId());

		EntityTableBean entityTableBean = archiveMetadataDAO
				.getEntityTableDetails(entityStepBean.getEntityTableId());

		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor");

		String sapClient = definitionBean.getSourceRepositoryAttribute(
				SAP_CLIENT).getAttributeValue();
		String sapHost = definitionBean.getSourceRepositoryAttribute(SAP_HOST)
				.getAttributeValue();
		String sapUser = definitionBean.getSourceRepositoryAttribute(SAP_USER)
				.getAttributeValue();
		// The stored password is encrypted and is decrypted only to open the connection.
		String sapPassword = encryptor.decrypt((definitionBean
				.getSourceRepositoryAttribute(SAP_USER_PASSWORD)
				.getAttributeValue()));
		String sapLanguage = definitionBean.getSourceRepositoryAttribute(
				SAP_LANGUAGE).getAttributeValue();
		String sapSystemNumber = definitionBean.getSourceRepositoryAttribute(
				SAP_SYSTEM_NUMBER).getAttributeValue();

		// Rows per file come from the destination repository attributes, unlike the other
		// settings, which come from the source.
		String noOfRowsForFile = definitionBean.getDestinationRepositoryAttribute(NO_ROWS_PER_XMLFILE).getAttributeValue();

		String sapStagePath = definitionBean.getSourceRepositoryAttribute(
				"SBL_FROM").getAttributeValue();
		
		String fileNamePart = entityTableBean.getIdString() + "_" + entityTableBean.getMetaTableId();
		
		fileNamePart = StringUtil.replaceSpaceAndSpecialCharsWithUnderscore(fileNamePart, splChars);
		
		// With jobId 42, idString "T1" and meta table id 7, the prefix is "42_T1_7_" followed by
		// the job creation day as yyyyMMdd and "_".
		String bcpFilePrefix = jobId+"_"+fileNamePart+"_"
				+ getCurrentTimeStampString(jobId)+"_";

		try {
			jobDAO.insertJobStepLog(jobStepId,
					"Version of the JCO-library:"
							+ JCO.getMiddlewareVersion());
			client = JCO.createClient(sapClient, sapUser, sapPassword,
					sapLanguage, sapHost, sapSystemNumber);
			client.connect();
			JCO.Repository repository = new JCO.Repository("ILMRepository", client);

			// The fixed keys are put after the executable params, so they replace any same-named
			// entries.
			HashMap<String, String> prgParams = getXecutableParams();
			prgParams.put("COL_SEP", columnSeparator);
			prgParams.put("ROW_SEP", rowSeparator);
			prgParams.put("NO_OF_BCP_ROWS", noOfRowsForFile);
			prgParams.put("STAGING_PATH", sapStagePath);
			prgParams.put("BCP_FILE_PREFIX", bcpFilePrefix);

			submitRequest(jobId, jobStepId, jobDAO, repository, client,
					prgParams);

			// The count is cumulative for the whole run; KEEPLOOPING polls do not reset it.
			int noResultsCounter = 0;
			while (true) {
				int status = monitorStatus(jobId, jobStepId, jobDAO, repository,
						client, prgParams.get("SAPTABNAME"));

				if (status == KEEPLOOPING) {
					// Keep looping
				} else if (status == NORESULTS) {
					noResultsCounter++;
				} else if (status == ALERT) {
					throw new Exception(
							"The SAP system returned an error.  Review the system logs.");
				} else if (status == COMPLETED) {
					return;
				}

				// With the default limit, the 1001st empty poll throws instead of sleeping.
				if (noResultsCounter > maxNoResultsCounter) {
					throw new Exception(
							"The maximum timeout value was exceeded with no results returned from the SAP system.");
				} else {
					try {
						Thread.sleep(sleepTimeMillis);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag before rethrowing so callers can still see
						// the interruption.
						Thread.currentThread().interrupt();
						throw ie;
					}
				}
			}
		} finally {
			if (client != null) {
				client.disconnect();
			}
		}
	}

	/**
	 * Uses the job's creation date rather than the current time, so every step of one job gets the
	 * same day string; formatting follows the default locale.
	 */
	public String getCurrentTimeStampString(int jobId) {
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
		JobBean jobBean = jobDAO.getJobDetails(jobId);
		Date date = jobBean.getCreationDate();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern("yyyyMMdd");
		return simpleDateFormat.format(date);
	}

	/** Submitting the load request to SAP backend. */
	public void submitRequest(Integer jobID, Integer jobStepID,
			JobDAO jobDAO, JCO.Repository repository, JCO.Client client,
			HashMap<String, String> prgParams) throws Exception {
		JCO.Attributes attributes = client.getAttributes();
		boolean is_backend_unicode;
		// For partner codepages 4102 or 4103, byte lengths below are doubled to fit two bytes per
		// character.
		is_backend_unicode = (attributes.getPartnerCodepage()
				.equals("4102") || attributes.getPartnerCodepage()
				.equals("4103")) ? true : false;

		// Buid the input parameter table.
		JCO.MetaData input_md = new JCO.MetaData("INPUT");
		// Init the meta data with proper fieldnames, type, length and description
		Set<String> keys = prgParams.keySet();
		
		// Each map key becomes an input field; NO_OF_BCP_ROWS is declared with type 8 and length
		// 255, and every other key with type 0 and length 1024.
		for(String key : keys){
			if("NO_OF_BCP_ROWS".equals(key)){
				input_md.addInfo(key, 8, 255, 255 * ( is_backend_unicode ? 2 : 1 ), -1, 0, null, null, 0, null, null); 
			} else {
				input_md.addInfo(key, 0, 1024, 1024 * ( is_backend_unicode ? 2 : 1 ), -1, 0, null, null, 0, null, null);
			}
		}

		JCO.ParameterList input = JCO.createParameterList(input_md);
		for(String key : keys){
			// Values are set by field name, so HashMap iteration order does not matter.
			input.setValue(prgParams.get(key), key);
			logger.info("ArchiveSapArchivedTable.submitRequest parameter "+key+"="+prgParams.get(key));
		}
		
		JCO.MetaData output_md = new JCO.MetaData("OUTPUT");
		output_md.addInfo("EV_JOBNUMBER", 0, 255, 255 * ( is_backend_unicode ? 2 : 1 ), -1, 0, null, null, 0, null, null);
		JCO.ParameterList output = JCO.createParameterList(output_md);

		String FUNPREFIX = "ZINFA_";
		String SAPSTG = "COPY_ADK_BCP_FILES";
		String FUNCMAIN = FUNPREFIX + SAPSTG + "_MAIN";
		
		logger.info("In ArchiveSapArchivedTable submitRequest executing Function : "+ FUNCMAIN);
		// Calls the function by name with the hand-built parameter lists, not through the
		// repository.
		client.execute(FUNCMAIN, input, output);
		jobDAO
				.insertJobStepLog(jobStepID, "Submitted request successfully");

		// The job number is read from the first output field and only logged; any failure reading
		// it is ignored so the step continues.
		try {
			jobDAO.insertJobStepLog(jobStepID, "SAP Job Number = "
					+ output.getString(0));
		} catch (Exception e) {

		}
	}

	// Monitor if the jobs are successful or not
	public int monitorStatus(Integer jobID, Integer jobStepID,
			JobDAO jobDAO, JCO.Repository repository, JCO.Client client, String tableName)
			throws Exception {

		String function = "ZINFA_RETRIEVE_RETIREMENT_LOG";

		// A null template means the log function is absent, which ends the step with an exception.
		IFunctionTemplate ftemplate = repository
				.getFunctionTemplate(function);
		if (ftemplate != null) {
			JCO.Function logFunction = ftemplate.getFunction();
			JCO.ParameterList input = logFunction.getImportParameterList();
			// Sets the control flag and the table to query before execution.
			input.setValue("X", "I_UPDATE_LOG_CONTROL"); // Update Log Control
															// table 

			input.setValue(tableName, "I_TABNAME");

			client.execute(logFunction);
			// After Calling the function, you can access the data using
			// ParameterList methods, like this:
			JCO.Table log_entries = logFunction.getTableParameterList().getTable(
					"T_LOG");
			int rows = log_entries.getNumRows();
			// Scans every field of every row in order, logging each one, and returns at the first
			// field equal to the success or error line.
			if (rows > 0) {
				do {
					JCO.FieldIterator e = log_entries.fields();
					while (e.hasMoreElements()) {
						JCO.Field field = e.nextField();
						String fieldstr = field.getString();
						jobDAO.insertJobStepLog(jobStepID, fieldstr);
						if (SUCCESS.equals(fieldstr)) {
							return COMPLETED;
						} else if (ERROR.equals(fieldstr)) {
							return ALERT;
						}
					}
				} while (log_entries.nextRow());
			} else {
				System.out.println("No results found");
				// An empty log counts toward the timeout in executeStep.
				return NORESULTS;
			}

		} else {
			throw new Exception(
					"Function not found in SAP system: "
							+ function
							+ ". Contact Informatica Global Customer Support.");
		}

		// The log had rows but neither marker, so the caller polls again without counting an empty
		// poll.
		return KEEPLOOPING;
	}
}
