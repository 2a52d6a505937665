package com.vallaza.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.informatica.powercenter.sdk.lm.IJLMConnection;
import com.vallaza.EngineTestSupport;
import com.vallaza.archive.dao.impl.DeleteFromSiebelAppsDAOImpl;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.file.impl.InfaXdbZipOutputStream;
import com.vallaza.archive.services.thread.CopyToDestinationThread;
import com.vallaza.archive.util.ETLTaskHandler;
import com.vallaza.dao.JobStepThreadDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import xdb.ImportServer;

/**
 * The README example archived into destinations other than a database: through the workflow server
 * (destination attribute USE_PC_FOR_EXECUTION=Y) and into an external xDB store (EXTERNAL_STORAGE,
 * STORAGE_TYPE=EMC_XDB). Each job is scheduled and run by the engine's scheduler.
 */
public class ExternalCopyArchiveTest {

	static {
		// read once when CopyToDestinationThread loads: poll every second, give up after a minute
		if (System.getProperty("informia.xdbTicketFilePolingTimeInSeconds") == null) {
			System.setProperty("informia.xdbTicketFilePolingTimeInSeconds", "1");
		}
		if (System.getProperty("informia.xdbMaxInactiveTimeInMinutes") == null) {
			System.setProperty("informia.xdbMaxInactiveTimeInMinutes", "1");
		}
	}

	private static final String ALL_C = "[Generate Candidates=C, Build Staging=C, Copy to Staging=C, Validate Destination=C, Copy to Destination=C, "
			+ "Delete From Source=C, Delete from Staging=C]";

	/**
	 * USE_PC_FOR_EXECUTION=Y: the engine writes control and scope files, has the mapping generator make and
	 * upload one workflow of one session per entity table (source query, BCP target file in REP_DIRECTORY),
	 * starts and waits for the workflows and records their target row counts. The rows themselves are moved
	 * by the workflow server; its stand-in moves none, so the counts are the lines of the (absent) target
	 * files: 0.
	 */
	@Test
	public void workflowServerCopyGeneratesRunsAndCountsOneSessionPerTable() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		File root = Files.createTempDirectory(EngineTestSupport.home().toPath(), "pc").toFile();
		File staging = new File(root, "fas");
		File workflows = new File(root, "workflowserver");
		staging.mkdirs();
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("USE_PC_FOR_EXECUTION", "Y");
		attrs.put("REP_DIRECTORY", staging.getPath());
		attrs.put("SSA_SCT_DIRECTORY", staging.getPath());
		attrs.put("NO_ROWS_PER_XMLFILE", "1000");
		int destId = destination(10, attrs);

		String[] settings = { "DomainName", "Domain_Test", "DomainHost", "localhost", "DomainPort", "6005",
				"informia.pc.codepage", "UTF-8", "UserName", "pcuser", "Password", "pcpassword", "UserNameSpace",
				"Native", "informia.pc.repdbtype", "Oracle", "PCISName", "IS_Test", "PCRSName", "RS_Test",
				"informia.pc.foldername", "ARCHIVE_TEST", "version", "9.5", "informia.pc.sourceDatabaseType",
				"Oracle", "workflowserver.repository.dir", workflows.getPath() };
		Map<String, String> saved = new HashMap<String, String>();
		for (int i = 0; i < settings.length; i += 2) {
			saved.put(settings[i], System.setProperty(settings[i], settings[i + 1]));
		}
		int jobId;
		try {
			jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("PC old orders " + root.getName(), "ARCHIVE_PURGE",
					destId, ArchiveExample.ENTITY_ID, "01/01/2020", null, false));
			// the step resumed after its workflow completed: the workflow is neither recorded nor started again
			int stepId = EngineTestSupport.homeJdbc().queryForInt("SELECT JOB_STEP_ID FROM AM_JOB_STEPS WHERE JOB_ID = ?"
					+ " AND STEP_NAME = ?", jobId, "Copy to Destination");
			HashMap<String, Object> params = new HashMap<String, Object>();
			String[] keys = { "DomainName", "DomainName", "PCISName", "PCISName", "IJLM_REPO_SERVICE_NAME", "PCRSName",
					"IJLM_REPO_USER_NAME", "UserName", "IJLM_REPO_PASSWORD", "Password", "IJLMFolderNameForETLTask",
					"informia.pc.foldername" };
			for (int i = 0; i < keys.length; i += 2) {
				params.put(keys[i], System.getProperty(keys[i + 1]));
			}
			ETLTaskHandler handler = new ETLTaskHandler();
			handler.setAmJobStepThreadDAO((JobStepThreadDAO) AMBeanFactory.get("jobStepThreadDAO"));
			IJLMConnection connection = handler.connectToPC(params);
			Set<String> names = Collections.singleton("wf_Plan_Retire_" + jobId + "_1");
			handler.executeWorkflows(stepId, connection, names, params);
			assertEquals(Collections.emptyMap(), handler.CheckWorkflowStatusAndGetStat(stepId, connection, names, params));
			assertEquals(1, EngineTestSupport.homeJdbc().queryForInt("SELECT COUNT(*) FROM AM_JOB_STEP_THREADS WHERE"
					+ " JOB_STEP_ID = ?", stepId));
		} finally {
			for (Map.Entry<String, String> e : saved.entrySet()) {
				if (e.getValue() == null) {
					System.clearProperty(e.getKey());
				} else {
					System.setProperty(e.getKey(), e.getValue());
				}
			}
		}

		String log = jobLog(jobId);
		assertEquals(log, ALL_C, ArchiveExample.jobSteps(jobId));
		String workflow = "wf_Plan_Retire_" + jobId + "_1";
		assertTrue(log, log.contains("Generated Control xml") && log.contains("Generated Scope xml")
				&& log.contains("Starting workflow " + workflow) && log.contains("Status of Workflow " + workflow
				+ ":SUCCEEDED"));
		// the uploaded workflow: one session per entity table, each writing its BCP file into REP_DIRECTORY
		Properties wf = new Properties();
		InputStream in = new FileInputStream(new File(new File(workflows, "ARCHIVE_TEST"), workflow + ".properties"));
		try {
			wf.load(in);
		} finally {
			in.close();
		}
		String day = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		List<String> sessions = new ArrayList<String>();
		for (int i = 0; i < Integer.parseInt(wf.getProperty("session.count")); i++) {
			sessions.add(wf.getProperty("session." + i + ".source") + " -> "
					+ new File(wf.getProperty("session." + i + ".targetFile")).getAbsolutePath());
		}
		Collections.sort(sessions);
		assertEquals(Arrays.asList(
				"ORDERS9101 -> " + new File(staging, jobId + "_9101_9101__" + day + ".bcp").getAbsolutePath(),
				"ORDER_LINES9102 -> " + new File(staging, jobId + "_9102_9102__" + day + ".bcp").getAbsolutePath()),
				sessions);
		// the workflow's job step thread ended C; its row counts (none moved) are the step's row count report
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		assertEquals("C", home.queryForObject("SELECT T.THREAD_STATUS FROM AM_JOB_STEP_THREADS T JOIN AM_JOB_STEPS S"
				+ " ON S.JOB_STEP_ID = T.JOB_STEP_ID WHERE S.JOB_ID = ? AND T.THREAD_NAME = ?", String.class, jobId,
				workflow));
		assertTrue(log, log.contains("Extracted 0 rows From ORDERS9101") && log.contains("Extracted 0 rows From ORDER_LINES9102"));
		assertEquals("[9101=0, 9102=0]", home.queryForList("SELECT R.META_TABLE_ID || '=' || R.PRE_STEP_ROW_COUNT FROM"
				+ " XA_STEP_ROWCOUNT_REPORT R JOIN AM_JOB_STEP_REPORTS P ON P.JOB_STEP_REPORT_ID = R.JOB_STEP_REPORT_ID"
				+ " JOIN AM_JOB_STEPS S ON S.JOB_STEP_ID = P.JOB_STEP_ID WHERE S.JOB_ID = ? AND S.STEP_NAME = ?"
				+ " ORDER BY 1", String.class, jobId, "Copy to Destination").toString());
		// the generated files are cleaned up, no target file was written (none moved), the file archive's
		// metadata is written
		assertEquals("[" + jobId + "_METADATA_" + day + "_1.xml]", Arrays.toString(staging.list()));
	}

	/**
	 * EXTERNAL_STORAGE / EMC_XDB: each table's candidate rows are zipped into INCOMING_DIRECTORY with an import
	 * ticket, and the step waits for the store's done tickets in OUTGOING_DIRECTORY.
	 */
	@Test
	public void xdbCopyZipsTheCandidateRowsWithImportTicketsAndWaitsForTheStore() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		File root = Files.createTempDirectory(EngineTestSupport.home().toPath(), "xdb").toFile();
		File staging = new File(root, "staging");
		File incoming = new File(root, "incoming");
		File outgoing = new File(root, "outgoing");
		staging.mkdirs();
		incoming.mkdirs();
		outgoing.mkdirs();
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("STORAGE_TYPE", "EMC_XDB");
		attrs.put("REP_DIRECTORY", staging.getPath());
		attrs.put("INCOMING_DIRECTORY", incoming.getPath());
		attrs.put("OUTGOING_DIRECTORY", outgoing.getPath());
		attrs.put("ARCHIVE_DATASET", "orders-ds");
		attrs.put("ARCHIVE_DATASET_PATH", "/db/orders");
		attrs.put("ATTACHMENT_DOMAIN", "att");
		attrs.put("ATTACHMENT_STORE", "store");
		attrs.put("ATTACHMENT_DATASET", "att-ds");
		int destId = destination(12, attrs);

		Thread store = ImportServer.start(incoming, outgoing);
		int jobId;
		try {
			jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("xDB old orders " + root.getName(), "ARCHIVE_PURGE",
					destId, ArchiveExample.ENTITY_ID, "01/01/2020", null, false));
		} finally {
			store.interrupt();
			store.join();
		}

		String log = jobLog(jobId);
		assertEquals(log, ALL_C, ArchiveExample.jobSteps(jobId));
		// one zip of each table's candidate rows with its import ticket, both answered by the store
		String orders = jobId + "_ORDERS_9101_1_1";
		String lines = jobId + "_ORDER_LINES_9102_1_1";
		String[] names = incoming.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList(orders + ".zip", orders + "_import_ticket.xml", lines + ".zip",
				lines + "_import_ticket.xml"), Arrays.asList(names));
		String zip = unzip(new File(incoming, orders + ".zip"));
		assertTrue(zip, zip.startsWith(orders + ".xml:\n") && zip.contains("<CUSTOMER><![CDATA[Ada]]></CUSTOMER>"));
		assertEquals("[1, 2]", values(zip, "ORDER_ID"));
		zip = unzip(new File(incoming, lines + ".zip"));
		assertTrue(zip, zip.startsWith(lines + ".xml:\n"));
		assertEquals("[11, 12, 21]", values(zip, "LINE_ID"));
		String ticket = new String(Files.readAllBytes(new File(incoming, orders + "_import_ticket.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(ticket, ticket.contains("<location>dds://DOMAIN=data;DATASET=orders-ds/</location>")
				&& ticket.contains("<unzip>true</unzip>") && ticket.contains("<systemid>" + orders + ".zip</systemid>"));
		assertTrue(log, log.contains(" Status of file " + orders + ".zip is success")
				&& log.contains(" Status of file " + lines + ".zip is success"));
		// the step removes its staging tickets and the store's answers; only then are the rows purged
		assertEquals("[]", Arrays.toString(staging.list()));
		assertEquals("[]", Arrays.toString(outgoing.list()));
		assertEquals("[3]", ArchiveExample.values("src", "SELECT ORDER_ID FROM APPS.ORDERS ORDER BY 1"));
	}

	/** A table's xDB thread waits for and removes only its own tickets, not those of a table its name begins. */
	@Test
	public void xdbTicketsOfATableWhoseNameStartsWithTheTablesNameAreLeftAlone() throws Exception {
		EngineTestSupport.start();
		File root = Files.createTempDirectory(EngineTestSupport.home().toPath(), "xdb").toFile();
		File staging = new File(root, "staging"), outgoing = new File(root, "outgoing");
		staging.mkdirs();
		outgoing.mkdirs();
		new File(staging, "7_ORDERS_9101_1_1_import_ticket.xml").createNewFile();
		new File(staging, "7_ORDERS_ITEMS_9103_1_1_import_ticket.xml").createNewFile();
		Files.write(new File(outgoing, "7_ORDERS_9101_1_1_import_ticket_done.xml").toPath(), "<ticket/>".getBytes());
		Map<String, RepositoryAttributeBean> attrs = new HashMap<String, RepositoryAttributeBean>();
		for (String[] attr : new String[][] { { "STORAGE_TYPE", "EMC_XDB" }, { "REP_DIRECTORY", staging.getPath() },
				{ "INCOMING_DIRECTORY", root.getPath() }, { "OUTGOING_DIRECTORY", outgoing.getPath() } }) {
			attrs.put(attr[0], new RepositoryAttributeBean());
			attrs.get(attr[0]).setAttributeValue(attr[1]);
		}
		DefinitionBean definition = new DefinitionBean();
		definition.setDestinationRepositoryAttributes(attrs);
		EntityTableBean table = new EntityTableBean();
		table.setName("ORDERS");
		table.setId(9101);
		CopyToDestinationThread thread = (CopyToDestinationThread) AMBeanFactory.get(CopyToDestinationThread.BEAN_NAME);
		thread.setJobId(7);
		thread.setJobStepId(-7);
		thread.setEntityTableBean(table);
		int timeout = CopyToDestinationThread.xdbServermaxInactiveTime;
		CopyToDestinationThread.xdbServermaxInactiveTime = 3000;
		try {
			thread.parseTicket(definition);
		} finally {
			CopyToDestinationThread.xdbServermaxInactiveTime = timeout;
		}
		assertEquals("[7_ORDERS_ITEMS_9103_1_1_import_ticket.xml]", Arrays.toString(staging.list()));
	}

	/** A zip stream opened on the staging directory (four-argument constructor) writes a table's entry and ticket. */
	@Test
	public void xdbZipOpenedOnTheStagingDirectoryNamesItsEntryAndTicketLocation() throws Exception {
		File dir = Files.createTempDirectory(EngineTestSupport.home().toPath(), "xdb").toFile();
		InfaXdbZipOutputStream out = new InfaXdbZipOutputStream(dir.getPath(), "7_ORDERS_1.zip", "ORDERS", null);
		out.write("<ROW/>");
		out.close();
		assertEquals("7_ORDERS_1.zip:\n<ROW/>", unzip(new File(dir, "7_ORDERS_1.zip")));
		String ticket = new String(Files.readAllBytes(new File(dir, "7_ORDERS_1_import_ticket.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(ticket, ticket.contains("<location>dds://DOMAIN=data;"));
	}

	/**
	 * EXTERNAL_STORAGE with seamless access to the example archive: besides the xDB zips, the job's rows are
	 * written into the seamless repository's tables.
	 */
	@Test
	public void xdbCopyWithSeamlessAccessAlsoWritesTheRowsIntoTheSeamlessRepository() throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		// the archive's tables as a database archive left them, with the job and entity table id columns
		ArchiveExample.execute("arc", "CREATE TABLE ARCHIVE.ORDERS (VALLAZA_JOB_ID NUMBER(10), ORDER_ID NUMBER(10),"
				+ " CUSTOMER VARCHAR2(50), ORDER_DATE DATE, APP_ENTITY_TABLE_ID NUMBER(10))");
		ArchiveExample.execute("arc", "CREATE TABLE ARCHIVE.ORDER_LINES (VALLAZA_JOB_ID NUMBER(10), LINE_ID NUMBER(10),"
				+ " ORDER_ID NUMBER(10), ITEM VARCHAR2(50), QTY NUMBER(10), APP_ENTITY_TABLE_ID NUMBER(10))");

		int jobId = xdbJob(ArchiveExample.ENTITY_ID, " SEAMLESS_ACCESS_REQD=Y SEAMLESS_ACCESS_DATA_REP_ID="
				+ ArchiveExample.ARCHIVE_REP_ID);

		assertEquals(jobLog(jobId), ALL_C, ArchiveExample.jobSteps(jobId));
		// tagged with the job and entity table ids by which a rerun deletes them first
		assertEquals("[1, 2]", ArchiveExample.values("arc", "SELECT ORDER_ID FROM ARCHIVE.ORDERS WHERE VALLAZA_JOB_ID = "
				+ jobId + " AND APP_ENTITY_TABLE_ID = 9101 ORDER BY 1"));
		assertEquals("[11, 12, 21]", ArchiveExample.values("arc", "SELECT LINE_ID FROM ARCHIVE.ORDER_LINES WHERE"
				+ " VALLAZA_JOB_ID = " + jobId + " AND APP_ENTITY_TABLE_ID = 9102 ORDER BY 1"));
	}

	/** Copy to Staging for xDB of an entity with a step of its own closes the connection it copied each table into. */
	@Test
	public void xdbCopyToStagingOfAnEntityWithAStepOfItsOwnLeavesNoConnectionUnclosed() throws Exception {
		ArchiveExample.addOrdersEntity(9181, "(9187, 9181, 'CALL API', 'DFS', 9181, NULL, 7, 'APPS.NO_OP', 'Y')");
		ArchiveExample.execute("src", "CREATE ALIAS APPS.NO_OP FOR \"java.lang.Thread.yield\"");
		int unclosed = ArchiveExample.unclosedConnections();

		int jobId = xdbJob(9181, "");

		assertEquals(jobLog(jobId), ALL_C, ArchiveExample.jobSteps(jobId));
		assertEquals(unclosed, ArchiveExample.unclosedConnections());
	}

	/**
	 * A Siebel-style entity: its Delete From Source is the step java://...DeleteFromSiebelAppsDAOImpl, which has the
	 * Siebel server manager (srvrmgr; for the tests the stand-in stubs/bin/srvrmgr, on the PATH that pom.xml gives)
	 * run the EIM task on the job's staging schema, and logs the server manager's output in the engine log.
	 */
	@Test
	public void siebelDeleteRunsTheEimTaskOnTheStagingSchemaThroughTheServerManager() throws Exception {
		ArchiveExample.addOrdersEntity(9161, "(%1$d + 6, %1$d, 'RUN PROCEDURE', 'DFS', NULL, NULL, 7, 'java://"
				+ DeleteFromSiebelAppsDAOImpl.class.getName() + "', 'N')", "INSERT INTO XA_ENTITY_PARAMS (ENTITY_PARAM_ID, ENTITY_ID,"
				+ " PARAM_NAME, PARAM_DATA_TYPE, MANDATORY_FLAG, PARAM_ORDER) SELECT %1$d + X, %1$d, ARRAY['p_gateway_name',"
				+ " 'p_enterprise_server', 'p_siebel_server_name', 'p_admin_user_name', 'p_admin_pwd', 'p_ifb_file'][X], 'VARCHAR2',"
				+ " 'Y', X + 1 FROM SYSTEM_RANGE(1, 6)");
		int defnId = ArchiveExample.createDefinition("Siebel old orders", "ARCHIVE_PURGE", ArchiveExample.ARCHIVE_REP_ID, 9161,
				"01/01/2020", null, false);
		// the gateway, enterprise, server, user, password and ifb file
		EngineTestSupport.homeJdbc().update("UPDATE XA_DEFN_ENTITY_PARAM_VALUES SET PARAM_VALUE = 'siebel' WHERE DEFN_ID = ?"
				+ " AND ENTITY_PARAM_ID > 9161", defnId);
		StringWriter engineLog = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), engineLog);
		Logger.getLogger(DeleteFromSiebelAppsDAOImpl.class).addAppender(appender);
		int jobId;
		try {
			jobId = ArchiveExample.runNow(defnId);
		} finally {
			Logger.getLogger(DeleteFromSiebelAppsDAOImpl.class).removeAppender(appender);
		}

		assertEquals(jobLog(jobId), ALL_C, ArchiveExample.jobSteps(jobId));
		assertTrue(engineLog.toString(), engineLog.toString().contains(
				"Task for component EIM on server siebel: config file siebel, staging database STAGING"));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * A destination repository of the example's product family on a non-database platform: a row for every
	 * attribute the platform offers (the engine reads many of them), with the given values, and the archive
	 * owner ARCHIVE as APPS_USERNAME / ADMIN_USERNAME (the Oracle definition DAO upper-cases them as it reads).
	 */
	static int destination(int platformId, Map<String, String> attrs) throws Exception {
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		int id = home.queryForInt("SELECT AM_DATA_REPOSITORY_S.NEXTVAL FROM DUAL");
		home.update("INSERT INTO AM_DATA_REPOSITORY (REP_ID, REP_NAME, REP_DESC, PLATFORM_ID, REP_TYPE_ID,"
				+ " PRODUCT_FAMILY_VERSION_ID) VALUES (?, ?, ?, ?, 2, 9100)", id, "EXAMPLE_DEST_" + id,
				"Example destination", platformId);
		home.update("INSERT INTO AM_DATA_REP_ATTR_VALUES (ATTR_VALUE_ID, REP_ID, ATTR_ID, ATTR_VALUE)"
				+ " SELECT AM_DATA_REP_ATTR_VALUES_S.NEXTVAL, ?, A.ATTR_ID, NULL FROM AM_DATA_REP_ATTR A"
				+ " WHERE A.ATTR_ID IN (SELECT AP.ATTR_ID FROM AM_DATA_REP_ATTR_PLATFORM AP WHERE AP.PLATFORM_ID = ?"
				+ " AND AP.REP_TYPE_ID = 2)", id, platformId);
		attrs = new HashMap<String, String>(attrs);
		attrs.put("APPS_USERNAME", "ARCHIVE");
		attrs.put("ADMIN_USERNAME", "ARCHIVE");
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			assertEquals(attr.getKey(), 1, ArchiveExample.setAttribute(id, attr.getKey(), attr.getValue()));
		}
		return id;
	}

	/**
	 * Runs an EXTERNAL_STORAGE / EMC_XDB job of the entity (parameter before 01/01/2020) to a new destination with
	 * the further attributes moreAttrs (" NAME=value" each), the store answering; returns the job's id.
	 */
	static int xdbJob(int entityId, String moreAttrs) throws Exception {
		File root = Files.createTempDirectory(EngineTestSupport.home().toPath(), "xdb").toFile();
		File incoming = new File(root, "incoming");
		File outgoing = new File(root, "outgoing");
		incoming.mkdirs();
		outgoing.mkdirs();
		Map<String, String> attrs = new HashMap<String, String>();
		for (String attr : ("STORAGE_TYPE=EMC_XDB REP_DIRECTORY=" + root + " INCOMING_DIRECTORY=" + incoming
				+ " OUTGOING_DIRECTORY=" + outgoing + " ARCHIVE_DATASET=ds ARCHIVE_DATASET_PATH=/db ATTACHMENT_DOMAIN=att"
				+ " ATTACHMENT_STORE=store ATTACHMENT_DATASET=att-ds" + moreAttrs).split(" ")) {
			attrs.put(attr.split("=")[0], attr.split("=")[1]);
		}
		int destId = destination(12, attrs);
		Thread store = ImportServer.start(incoming, outgoing);
		try {
			return ArchiveExample.runNow(ArchiveExample.createDefinition("xDB " + root.getName(), "ARCHIVE_PURGE", destId,
					entityId, "01/01/2020", null, false));
		} finally {
			store.interrupt();
			store.join();
		}
	}

	/** The job's step log lines, one a line. */
	static String jobLog(int jobId) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String line : EngineTestSupport.homeJdbc().queryForList("SELECT L.LOG_TEXT FROM AM_JOB_STEP_LOGS L"
				+ " JOIN AM_JOB_STEPS S ON S.JOB_STEP_ID = L.JOB_STEP_ID WHERE S.JOB_ID = ?"
				+ " ORDER BY L.JOB_STEP_LOG_ID", String.class, jobId)) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	/** The values of the element in the XML text, in order, as "[v1, v2, ...]". */
	static String values(String xml, String element) {
		List<String> values = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + element + ">([^<]*)</" + element + ">")
				.matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values.toString();
	}

	/** "entry:\ncontent" of every entry of the zip. */
	static String unzip(File zip) throws Exception {
		StringBuilder text = new StringBuilder();
		InputStream in = new FileInputStream(zip);
		try {
			ZipInputStream zin = new ZipInputStream(in);
			for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = zin.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				text.append(entry.getName()).append(":\n").append(new String(out.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally {
			in.close();
		}
		return text.toString();
	}
}
