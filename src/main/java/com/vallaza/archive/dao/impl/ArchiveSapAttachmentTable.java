/*
 * Runs an SAP attachment download over JCo in two phases: submit the job, then poll its log.
 * executeStep connects with the source repository credentials, adds the download path and SAP-side
 * path to the executable params, and calls submitRequest to start the remote download function. It
 * then polls monitorStatus with sleeps until the log shows the success or error line, or until
 * empty polls exceed the limit. Poll interval and limit are static; they are read once from system
 * properties at class load and shared by all instances.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveSapAttachmentTable extends EntityStepDAOImpl {

	private static final Log logger = LogFactory
			.getLog(ArchiveSapAttachmentTable.class);

	private static String SAP_HOST = "SAP_HOST";
	private static String SAP_CLIENT = "SAP_CLIENT";
	private static String SAP_SYSTEM_NUMBER = "SAP_SYSTEM_NUMBER";
	private static String SAP_LANGUAGE = "SAP_LANGUAGE";
	private static String SAP_USER = "SAP_USER";
	private static String SAP_USER_PASSWORD = "SAP_USER_PASSWORD";
	/**
	 * Log fields are compared with equals, so these lines must match exactly.
	 */
	private static String SUCCESS = "INFA_S: ATTACHMENTS ARE DOWNLOADED WITH NO ERRORS";
	private static String ERROR = "INFA_E: ALERT: ATTACHMENTS DOWNLOAD FINISHED ***WITH*** ERRORS";

	private static int COMPLETED = 0;
	private static int NORESULTS = 1;
	private static int ALERT = -1;
	private static int KEEPLOOPING = 2;
	/**
	 * The loop throws once empty polls exceed this value; the default fails on the 1001st empty
	 * poll.
	 */
	private static int maxNoResultsCounter = 1000;

	private static long sleepTimeMillis = 5000;

	private static final String PREPARE_SAP_SLEEP_TIME_PROPERTY = "informia.prepareSapForRetirementSleepTime";
	private static final String MAX_NO_RESULTS_ITERATION = "informia.maxNoResultsIteration";

	static {
		// A non-numeric property value makes parseInt throw during class initialisation, leaving
		// the class unusable.
		if (System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY) != null) {
			sleepTimeMillis = Integer.parseInt(System.getProperty(
					PREPARE_SAP_SLEEP_TIME_PROPERTY).trim());
		}
		if (System.getProperty(MAX_NO_RESULTS_ITERATION) != null) {
			maxNoResultsCounter = Integer.parseInt(System.getProperty(
					MAX_NO_RESULTS_ITERATION).trim());
		}
	}

	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean,
			List<EntityParamBean> entityParams) throws Exception {

		// Kept outside the try so the finally block can disconnect; null if createClient fails.
		JCO.Client client = null;

		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor");

		String sapClient = definitionBean.getSourceRepositoryAttribute(
				SAP_CLIENT).getAttributeValue();
		String sapHost = definitionBean.getSourceRepositoryAttribute(SAP_HOST)
				.getAttributeValue();
		String sapUser = definitionBean.getSourceRepositoryAttribute(SAP_USER)
				.getAttributeValue();
		String sapPassword = encryptor.decrypt((definitionBean
				.getSourceRepositoryAttribute(SAP_USER_PASSWORD)
				.getAttributeValue()));
		String sapLanguage = definitionBean.getSourceRepositoryAttribute(
				SAP_LANGUAGE).getAttributeValue();
		String sapSystemNumber = definitionBean.getSourceRepositoryAttribute(
				SAP_SYSTEM_NUMBER).getAttributeValue();

		// SBL_TO is sent as the download path and SBL_FROM as the SAP-side path.
		String downloadPath = definitionBean.getSourceRepositoryAttribute(
				"SBL_TO").getAttributeValue();

		String sapStagePath = definitionBean.getSourceRepositoryAttribute(
				"SBL_FROM").getAttributeValue();

		try {
			jobDAO.insertJobStepLog(jobStepId,
					"Version of the JCO-library:"
							+ JCO.getMiddlewareVersion());
			client = JCO.createClient(sapClient, sapUser, sapPassword,
					sapLanguage, sapHost, sapSystemNumber);
			client.connect();
			JCO.Repository repository = new JCO.Repository("ILMRepository", client);

			HashMap<String, String> prgParams = getXecutableParams();

			// Put after the executable params, so these values replace any same-named entries.
			prgParams.put("DWNLD_PATH", downloadPath);
			prgParams.put("SAP_PATH", sapStagePath);

			submitRequest(jobId, jobStepId, jobDAO, repository, client,
					prgParams);

			// The count never resets, so empty polls add up over the whole run even with non-empty
			// polls in between.
			int noResultsCounter = 0;
			while (true) {
				// The table name comes from the TABNAME entry; if that key is absent, get returns
				// null, which is passed as I_TABNAME.
				int status = monitorStatus(jobId, jobStepId, jobDAO, repository,
						client, prgParams.get("TABNAME"));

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

				// With defaults, 1000 sleeps of 5000 ms pass before the 1001st empty poll throws.
				if (noResultsCounter > maxNoResultsCounter) {
					throw new Exception(
							"The maximum timeout value was exceeded with no results returned from the SAP system.");
				} else {
					try {
						Thread.sleep(sleepTimeMillis);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before rethrowing.
						Thread.currentThread().interrupt();
						throw e;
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
	 * Formats the job's creation date as yyyyMMdd in the default locale, so the result is the same
	 * for every call on one job.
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
		// Partner codepage 4102 or 4103 doubles every declared byte length below.
		is_backend_unicode = (attributes.getPartnerCodepage().equals("4102") || attributes
				.getPartnerCodepage().equals("4103")) ? true : false;

		// Buid the input parameter table.
		JCO.MetaData input_md = new JCO.MetaData("INPUT");
		// Init the meta data with proper fieldnames, type, length and
		// description
		Set<String> keys = prgParams.keySet();

		// Every key becomes an input field; the NO_OF_BCP_ROWS branch applies only if the
		// executable params carry that key.
		for (String key : keys) {
			if ("NO_OF_BCP_ROWS".equals(key)) {
				input_md.addInfo(key, 8, 255,
						255 * (is_backend_unicode ? 2 : 1),
						-1, 0, null, null,
						0, null, null);
			} else {
				input_md.addInfo(key, 0, 1024,
						1024 * (is_backend_unicode ? 2 : 1),
						-1, 0, null, null,
						0, null, null);
			}
		}

		JCO.ParameterList input = JCO.createParameterList(input_md);
		for (String key : keys) {
			// Values are set by field name, so map iteration order does not matter.
			input.setValue(prgParams.get(key), key);
			logger.info("ArchiveSapAttachmentTable.submitRequest parameter "
					+ key + "=" + prgParams.get(key));
		}

		JCO.MetaData output_md = new JCO.MetaData("OUTPUT");
		output_md.addInfo("EV_JOBNUMBER", 0, 255,
				255 * (is_backend_unicode ? 2 : 1),
				-1, 0, null, null, 0,
				null, null);
		JCO.ParameterList output = JCO.createParameterList(output_md);

		String FUNPREFIX = "ZINFA_";
		String SAPSTG = "DOWNLOAD_ATTACHMENT";
		String FUNCMAIN = FUNPREFIX + SAPSTG + "_MAIN";

		logger
				.info("In ArchiveSapLogicalTable submitRequest executing Function : "
						+ FUNCMAIN);
		client.execute(FUNCMAIN, input, output);

		jobDAO.insertJobStepLog(jobStepID, "Submitted request successfully");

		// The job number is only logged; a failure reading it is ignored.
		try {
			jobDAO.insertJobStepLog(jobStepID, "SAP Job Number = "
					+ output.getString(0));
		} catch (Exception e) {

		}
	}

	// Monitor if the jobs are successful or not
	public int monitorStatus(Integer jobID, Integer jobStepID,
			JobDAO jobDAO, JCO.Repository repository, JCO.Client client,
			String tableName) throws Exception {

		String function = "ZINFA_RETRIEVE_RETIREMENT_LOG";

		// A missing function template ends the step with an exception.
		IFunctionTemplate ftemplate = repository.getFunctionTemplate(function);
		if (ftemplate != null) {
			JCO.Function logFunction = ftemplate.getFunction();
			JCO.ParameterList input = logFunction.getImportParameterList();
			input.setValue("X", "I_UPDATE_LOG_CONTROL"); // Update Log Control
															// table

			input.setValue(tableName, "I_TABNAME");

			client.execute(logFunction);
			// After Calling the function, you can access the data using
			// ParameterList methods, like this:
			JCO.Table log_entries = logFunction.getTableParameterList().getTable(
					"T_LOG");
			int rows = log_entries.getNumRows();
			// Each field of each row is logged in order until one equals the success or error
			// line.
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
				// An empty log counts as an empty poll toward the timeout.
				return NORESULTS;
			}

		} else {
			throw new Exception(
					"Function not found in SAP system: "
							+ function
							+ ". Contact Informatica Global Customer Support.");
		}

		// Rows were present but held no marker, so the caller keeps polling without counting an
		// empty poll.
		return KEEPLOOPING;
	}
}
