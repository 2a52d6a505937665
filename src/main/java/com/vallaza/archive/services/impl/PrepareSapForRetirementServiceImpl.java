/*
 * Triggers a preparation run on an SAP backend through JCo and then polls that backend's
 * retirement log until it reports success, reports an error, or returns too many empty reads.
 * execute reads connection and job settings from the argument map, connects a client, and calls
 * submitRequest once to start the remote run. It then calls monitorStatus repeatedly, pausing
 * between calls. Every log field read, and the submit confirmation, is written to the job step log
 * through JobDAO. The pause and the empty-read limit are class-wide values set from system
 * properties when the class loads, and once a client exists execute disconnects it on every exit.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.util.Map;

/**
 * The Class PrepareSapForRetirementServiceImpl.
 */
public class PrepareSapForRetirementServiceImpl implements Service {

	/** The map data repository bean. */
	private DbDataRepositoryBean homeBean;

	/** The Constant SUCCESS. */
	private static String SUCCESS = "SAP RETIREMENT PREPARATION STEP FINISHED WITH NO ERRORS";

	/** The Constant ERROR. */
	private static String ERROR = "ALERT: SAP RETIREMENT PREPARATION STEP FINISHED ***WITH*** ERRORS";

	/** The Constant P_SAP_PACKSIZE. */
	private static String P_SAP_PACKSIZE = "SAP_PACKSIZE";

	/** The Constant P_SAP_CLIENT. */
	private static String P_SAP_CLIENT = "SAP_CLIENT";

	/** The Constant P_SAP_USER. */
	private static String P_SAP_USER = "SAP_USER";

	/** The Constant P_SAP_USER_PASSWORD. */
	private static String P_SAP_USER_PASSWORD = "SAP_USER_PASSWORD";

	/** The Constant P_SAP_LANGUAGE. */
	private static String P_SAP_LANGUAGE = "SAP_LANGUAGE";

	/** The Constant P_SAP_HOST. */
	private static String P_SAP_HOST = "SAP_HOST";

	/** The Constant P_SAP_SYSTEM_NUMBER. */
	private static String P_SAP_SYSTEM_NUMBER = "SAP_SYSTEM_NUMBER";

	/** The Constant P_SAP_STG_ATTACHMENT_LOCATION. */
	private static String P_SAP_STG_ATTACHMENT_LOCATION = "SAP_STG_ATTACHMENT_LOCATION";

	/** The Constant P_SAP_ILM_ATTACHMENT_LOCATION. */
	private static String P_SAP_ILM_ATTACHMENT_LOCATION = "SAP_ILM_ATTACHMENT_LOCATION";

	/** The Constant COMPLETED. */
	private static int COMPLETED = 0;

	/** The Constant NORESULTS. */
	private static int NORESULTS = 1;

	/** The Constant ALERT. */
	private static int ALERT = -1;

	/** The Constant KEEPLOOPING. */
	private static int KEEPLOOPING = 2;

	/** The Constant maxNoResultsCounter. */
	private static int maxNoResultsCounter = 1000;

	/** The Constant sleepTimeMillis. */
	private static long sleepTimeMillis = 5000;

	/** The Constant PREPARE_SAP_SLEEP_TIME_PROPERTY. */
	private static final String PREPARE_SAP_SLEEP_TIME_PROPERTY = "informia.prepareSapForRetirementSleepTime";

	/** The Constant MAX_NO_RESULTS_ITERATION. */
	private static final String MAX_NO_RESULTS_ITERATION = "informia.maxNoResultsIteration";

	static {
		// The property value is trimmed and parsed as an int, so a non-numeric value throws during
		// class initialisation and the class fails to load instead of keeping the 5000 ms default.
		if (System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY) != null) {
			sleepTimeMillis = Integer.parseInt(System.getProperty(PREPARE_SAP_SLEEP_TIME_PROPERTY).trim());
		}

		// The empty-read limit is parsed the same way, with a default of 1000.
		if (System.getProperty(MAX_NO_RESULTS_ITERATION) != null) {
			maxNoResultsCounter = Integer.parseInt(System.getProperty(MAX_NO_RESULTS_ITERATION).trim());
		}

	}

	/**
	 * Monitor status.
	 * 
	 * @param jobID
	 *            the job id
	 * @param jobStepID
	 *            the job entry id
	 * @param jobDAO
	 *            the job dao
	 * @param repository
	 *            the repository
	 * @param client
	 *            the client
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	public int monitorStatus(Integer jobID, Integer jobStepID, JobDAO jobDAO, JCO.Repository repository, JCO.Client client) throws Exception {
		int returnStatus;
		// The log function is looked up by name in the repository metadata; when the backend lacks
		// it, the method throws instead of returning a status.
		IFunctionTemplate ftemplate = repository.getFunctionTemplate("ZINFA_RETRIEVE_RETIREMENT_LOG");

		if (ftemplate != null) {

			JCO.Function function = ftemplate.getFunction();
			JCO.ParameterList input = function.getImportParameterList();
			input.setValue("X", "I_UPDATE_LOG_CONTROL");

			client.execute(function);

			// Every field of every row in T_LOG is logged in order, and the first field exactly
			// equal to SUCCESS or ERROR ends the scan; fields read before that field stay logged.
			JCO.Table log_entries = function.getTableParameterList().getTable("T_LOG");
			if (log_entries.getNumRows() > 0) {
				do {
					JCO.FieldIterator e = log_entries.fields();
					while (e.hasMoreElements()) {
						JCO.Field field = e.nextField();
						String fieldstr = field.getString();
						jobDAO.insertJobStepLog(jobStepID, fieldstr);
						if (SUCCESS.equals(fieldstr)) {
							returnStatus = COMPLETED;
							return returnStatus;
						} else if (ERROR.equals(fieldstr)) {
							returnStatus = ALERT;
							return returnStatus;
						}
					}
				} while (log_entries.nextRow());

				// Rows existed but none held a final marker, so the caller polls again; an empty
				// table yields NORESULTS instead.
				returnStatus = KEEPLOOPING;
			} else {
				System.out.println("No results found");
				returnStatus = NORESULTS;
			}
		} else
			throw new Exception("Function not found in SAP system: ZINFA_RETRIEVE_RETIREMENT_LOG. Contact Acme Global Customer Support.");

		return returnStatus;
	}

	/**
	 * Starts the remote preparation by calling ZINFA_TRIGGER_SYSTEM_PREPARE with parameter lists
	 * built here from explicit metadata, not from a repository template; if the call throws,
	 * nothing is logged and the exception reaches execute.
	 */
	public void submitRequest(Integer jobID, Integer jobStepID, JobDAO jobDAO, JCO.Repository repository, JCO.Client client, int sapPackSize, String sapStagingAttachmentLocation,
			String ilmAttachmentLocation) throws Exception {
		// Check if backend system uses unicode
		JCO.Attributes attributes = client.getAttributes();
		// Two partner codepage values count as unicode, and for them the second length passed to
		// addInfo is doubled: 1024 becomes 2048 for each path field, and 255 becomes 510 for
		// I_PACKSIZE and E_ERROR.
		boolean is_backend_unicode = attributes.getPartnerCodepage().equals("4102") || attributes.getPartnerCodepage().equals("4103");

		JCO.MetaData input_md = new JCO.MetaData("INPUT");
		input_md.addInfo("I_ATT_PATH", 0, 1024, 1024 * (is_backend_unicode ? 2 : 1), -1, 0, null, null, 0, null, null);
		input_md.addInfo("I_ILM_ATT_PATH", 0, 1024, 1024 * (is_backend_unicode ? 2 : 1), -1, 0, null, null, 0, null, null);
		input_md.addInfo("I_PACKSIZE", 8, 255, 255 * (is_backend_unicode ? 2 : 1), -1, 0, null, null, 0, null, null);
		JCO.ParameterList input = JCO.createParameterList(input_md);
		input.setValue(sapStagingAttachmentLocation, "I_ATT_PATH");
		input.setValue(ilmAttachmentLocation, "I_ILM_ATT_PATH");
		input.setValue(sapPackSize, "I_PACKSIZE");

		JCO.MetaData output_md = new JCO.MetaData("OUTPUT");
		output_md.addInfo("E_ERROR", 0, 255, 255 * (is_backend_unicode ? 2 : 1), -1, 0, null, null, 0, null, null);
		JCO.ParameterList output = JCO.createParameterList(output_md);

		client.execute("ZINFA_TRIGGER_SYSTEM_PREPARE", input, output);
		// The confirmation is logged only after client.execute has returned without throwing.
		jobDAO.insertJobStepLog(jobStepID, "Submitted request successfully");
	}

	/**
	 * Execute.
	 * 
	 * @param jobId
	 *            the job id
	 * @param jobStepId
	 *            the job entry id
	 * @param args
	 *            the args
	 * @throws Exception
	 *             the exception
	 */
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		JCO.Client client = null;
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor");
		// Each key is read with toString, so a missing key throws NullPointerException before any
		// connection is attempted; the password arrives encrypted and is decrypted here, and
		// SAP_PACKSIZE must parse as an int.
		String sapClient = args.get(P_SAP_CLIENT).toString();
		String sapHost = args.get(P_SAP_HOST).toString();
		String sapUser = args.get(P_SAP_USER).toString();
		String sapPassword = encryptor.decrypt(args.get(P_SAP_USER_PASSWORD).toString());
		String sapLanguage = args.get(P_SAP_LANGUAGE).toString();
		String sapSystemNumber = args.get(P_SAP_SYSTEM_NUMBER).toString();
		int sapPackSize = Integer.parseInt(args.get(P_SAP_PACKSIZE).toString());
		String sapStagingAttachmentLocation = args.get(P_SAP_STG_ATTACHMENT_LOCATION).toString();
		String ilmStagingAttachmentLocation = args.get(P_SAP_ILM_ATTACHMENT_LOCATION).toString();

		int status;
		int noResultsCounter = 0;

		try {
			// The client and repository are created inside the try, so the finally block
			// disconnects the client even when submission or polling fails.
			jobDAO.insertJobStepLog(jobStepId, "Version of the JCO-library:" + JCO.getMiddlewareVersion());
			client = JCO.createClient(sapClient, sapUser, sapPassword, sapLanguage, sapHost, sapSystemNumber);
			client.connect();
			JCO.Repository repository = new JCO.Repository("ILMRepository", client);

			submitRequest(jobId, jobStepId, jobDAO, repository, client, sapPackSize, sapStagingAttachmentLocation, ilmStagingAttachmentLocation);

			do {
				status = monitorStatus(jobId, jobStepId, jobDAO, repository, client);
				// KEEPLOOPING only leads to another pause and poll; it does not reset
				// noResultsCounter, so the limit counts every empty read over the whole run, not
				// only consecutive ones.
				if (status == KEEPLOOPING)
					;
				else if (status == NORESULTS) {
					noResultsCounter++;
				} else if (status == ALERT) {
					throw new Exception("The SAP system returned an error.  Review the system logs.");
				} else if (status == COMPLETED) {
					// Returning on success still runs the finally block, which disconnects the
					// client.
					return;
				}

				// The check is strictly greater-than, so with the defaults the 1001st empty read
				// throws, after 1000 pauses of 5000 ms, about 83 minutes of sleeping.
				if (noResultsCounter > maxNoResultsCounter)
					throw new Exception("The maximum timeout value was exceeded with no results returned from the SAP system.");

				// An interrupt restores the interrupted flag and stops polling.
				try {
					Thread.sleep(sleepTimeMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				}
			} while (true);
		} finally {
			if (client != null) {
				client.disconnect();
			}
		}
	}

	/**
	 * Sets the a m home.
	 * 
	 * @param homeBean
	 *            the new a m home
	 */
	public void setAMHome(DbDataRepositoryBean homeBean) {
		this.homeBean = homeBean;
	}

	public static void main(String[] args) {
	}
}
