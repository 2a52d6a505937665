package com.vallaza.archive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.h2.tools.Server;
import org.junit.Test;
import org.springframework.util.FileCopyUtils;

import com.vallaza.EngineTestSupport;

/**
 * Find Duplicates, Data Access, Data Access Script and Db2 Bind Package run as scheduled standalone
 * jobs. Data Access (Oracle) first checks its database link with SELECT ... FROM DUAL@link: H2 has
 * none, so that test goes as far as the program can here. Data Access Script (DB2) reads the SYSIBM
 * catalog of the stand-in script stubs/db2-catalog.sql, on Db2 for i the QSYS2 catalog of
 * stubs/db2-as400-catalog.sql; Db2 Bind Package connects through the stand-in driver to an H2 TCP
 * server.
 */
public class AccessProgramsTest {

	@Test
	public void findDuplicatesMailsTheRowsFoundInBothRepositoriesWithItsLogFile() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("FD"));
		Programs.Repo src = Programs.repository(21, pfv);
		// the destination is the STAGING schema of the same database: no database link between them
		Programs.Repo dest = Programs.register(src.url, 21, pfv, "STAGING");
		src.as("APPS").execute("CREATE TABLE PROJECTS (PROJECT_ID NUMBER(10), NAME VARCHAR2(40))");
		src.as("APPS").update("INSERT INTO PROJECTS VALUES (1, 'BRIDGE'), (2, 'TUNNEL')");
		src.as("STAGING").execute("CREATE TABLE PROJECTS (PROJECT_ID NUMBER(10), NAME VARCHAR2(40))");
		src.as("STAGING").update("INSERT INTO PROJECTS VALUES (2, 'TUNNEL'), (3, 'DAM')");
		Programs.entity(pfv, "Projects", Programs.metaTable(pfv, "APPS", "PROJECTS", "PROJECT_ID NUMBER", "NAME VARCHAR2 40"));

		FutureTask<String> mail;
		int jobId;
		try (ServerSocket sink = new ServerSocket(Integer.getInteger("smtp.port"), 1, InetAddress.getByName("127.0.0.2"))) {
			sink.setSoTimeout(60000);
			mail = new FutureTask<String>(() -> receive(sink));
			new Thread(mail).start();
			jobId = Programs.run("FIND_DUPLICATES", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
					"EMAIL_TO", "archivist@localhost", "DB_LINK", " ");
		}

		Programs.assertStatus("C", jobId);
		Multipart parts = (Multipart) new MimeMessage(null, new ByteArrayInputStream(
				mail.get(60, TimeUnit.SECONDS).getBytes(StandardCharsets.ISO_8859_1))).getContent();
		String body = parts.getBodyPart(0).getContent().toString();
		assertTrue(body, body.contains("Projects") && body.contains("PROJECTS"));
		BodyPart log = parts.getBodyPart(1);
		assertTrue(log.getFileName(), log.getFileName().matches(jobId + "_\\d{8}_1\\.log"));
		String report = new String(FileCopyUtils.copyToByteArray(log.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("-----table name:PROJECTS---------") && report.contains("TUNNEL")
				&& !report.contains("BRIDGE") && !report.contains("DAM"));

		Programs.assertStatus("E", Programs.run("FIND_DUPLICATES", "SRC_REP_ID", "" + src.id, "DEST_REP_ID",
				"" + dest.id, "EMAIL_TO", "", "DB_LINK", " "));
	}

	/** A one-mail SMTP sink: says 250 to each command and returns the message sent after DATA. */
	private static String receive(ServerSocket sink) throws Exception {
		try (Socket client = sink.accept()) {
			client.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1);
			StringBuilder data = new StringBuilder();
			out.write("220 sink\r\n");
			out.flush();
			for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
				if (line.equals("DATA")) {
					out.write("354 go\r\n");
					out.flush();
					for (String text; !(text = in.readLine()).equals(".");) {
						data.append(text).append("\r\n");
					}
				}
				out.write("250 ok\r\n");
				out.flush();
			}
			return data.toString();
		}
	}

	@Test
	public void dataAccessLogsTheRepositoriesAndStopsAtTheDatabaseLinkCheck() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("DA"));
		Programs.Repo src = Programs.repository(21, pfv);
		Programs.Repo dest = Programs.repository(21, null);
		dest.as("ADMIN").execute("CREATE USER QUERYU PASSWORD 'query'");
		dest.as("ADMIN").execute("CREATE SCHEMA QUERYU AUTHORIZATION QUERYU");

		int jobId = Programs.run("DATA_ACCESS", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id, "DBLINK",
				"TO_SOURCE", "QUERY_USERNAME", "queryu", "QUERY_PASSWORD", "query", "WHERE_IS_USER", "D");

		Programs.assertStatus("E", jobId);
		String log = Programs.log(jobId);
		assertTrue(log, log.contains("Data Access Schema: QUERYU\nData Access Schema Location: Destination\n"));
		assertTrue(log, log.contains("Invalid database link: TO_SOURCE."));
		assertTrue(log, log.contains("An exception occured for queryu; please check complete logs"));
	}

	@Test
	public void dataAccessScriptWritesTheViewsOfBothUsersFromTheDb2Catalog() throws Exception {
		Programs.Repo src = db2Library(16, "stubs/db2-catalog.sql");
		// no database link: the archive tables (STAGING) are in the source's database
		Programs.Repo dest = Programs.register(src.url, 16, null, "STAGING");
		File location = new File(EngineTestSupport.home(), Programs.unique("scripts"));
		location.mkdirs();

		int jobId = Programs.run("DATA_ACCESS_SCRIPT", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
				"DBLINK", "NONE", "COMBINED_USERNAME", "combu", "QUERY_USERNAME", "queryu", "WHERE_IS_USER", "S",
				"GENERATE_SCRIPT", "Y", "SCRIPT_LOCATION", location.getPath());

		Programs.assertStatus("C", jobId);
		String script = new String(Files.readAllBytes(new File(location, "SEAMLESS_ACCESS_" + jobId + ".SQL").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(script, script.contains("CREATE VIEW COMBU.ORDERS AS SELECT ORDER_ID,CUSTOMER FROM STAGING.ORDERS"
				+ " UNION ALL SELECT ORDER_ID,CUSTOMER FROM APPS.ORDERS;")
				&& script.contains("CREATE VIEW QUERYU.ORDERS AS SELECT ORDER_ID,CUSTOMER FROM STAGING.ORDERS;"));
		assertTrue(script, script.replaceAll("\\s+", " ").contains("CREATE VIEW COMBU.ACME_ORDERS AS SELECT ORDER_ID"
				+ " FROM COMBU.ORDERS WHERE CUSTOMER = 'ACME';") && script.contains("CREATE VIEW QUERYU.ACME_ORDERS"));
		assertTrue(script, script.replaceAll("\\s+", " ").contains("CREATE VIEW COMBU.BIG_SHIPMENTS AS SELECT SHIP_ID"
				+ " FROM COMBU.SHIPMENTS WHERE SHIP_ID > 9;"));
	}

	@Test
	public void dataAccessScriptWithoutAScriptCreatesTheViewsOfBothUsersInTheDb2Source() throws Exception {
		assertViewsAndSynonymsWithoutAScript(16, "stubs/db2-catalog.sql");
	}

	@Test
	public void dataAccessScriptOnDb2ForICreatesTheViewsOfBothUsersAndTheirSynonyms() throws Exception {
		assertViewsAndSynonymsWithoutAScript(17, "stubs/db2-as400-catalog.sql");
	}

	/** Runs Data Access Script without a script on {@link #db2Library} and checks each user's views and synonyms. */
	private static void assertViewsAndSynonymsWithoutAScript(int platformId, String catalog) throws Exception {
		Programs.Repo src = db2Library(platformId, catalog);
		Programs.Repo dest = Programs.register(src.url, platformId, null, "STAGING");
		// a source table not archived: each user gets a synonym for it
		src.as("APPS").execute("CREATE TABLE CUSTOMERS (CUSTOMER VARCHAR(40))");

		int jobId = Programs.run("DATA_ACCESS_SCRIPT", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
				"DBLINK", "NONE", "COMBINED_USERNAME", "combu", "QUERY_USERNAME", "queryu", "WHERE_IS_USER", "S",
				"GENERATE_SCRIPT", "N");

		Programs.assertStatus("C", jobId);
		// the views on both archived tables, the first in the catalog's list too, are views, not synonyms
		assertEquals("COMBU.ACME_ORDERS COMBU.BIG_SHIPMENTS COMBU.ORDERS COMBU.SHIPMENTS QUERYU.ACME_ORDERS"
				+ " QUERYU.BIG_SHIPMENTS QUERYU.ORDERS QUERYU.SHIPMENTS", views(src));
		assertEquals("COMBU.CUSTOMERS QUERYU.CUSTOMERS", synonyms(src));
	}

	/**
	 * An H2 source (DB2 mode) of the platform with the catalog stand-in, the users QUERYU and COMBU and
	 * the archived tables ORDERS and SHIPMENTS (APPS, their copies in STAGING) with a view on each.
	 */
	private static Programs.Repo db2Library(int platformId, String catalog) throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("DS"));
		Programs.Repo src = Programs.repository(platformId, pfv);
		src.as("ADMIN").execute("RUNSCRIPT FROM '" + new File(catalog).getAbsolutePath() + "'");
		src.as("ADMIN").execute("CREATE SCHEMA QUERYU");
		src.as("ADMIN").execute("CREATE SCHEMA COMBU");
		src.as("APPS").execute("CREATE TABLE ORDERS (ORDER_ID INT, CUSTOMER VARCHAR(40))");
		src.as("APPS").execute("CREATE VIEW ACME_ORDERS AS SELECT ORDER_ID FROM ORDERS WHERE CUSTOMER = 'ACME'");
		src.as("STAGING").execute("CREATE TABLE ORDERS (ORDER_ID INT, CUSTOMER VARCHAR(40))");
		Programs.metaTable(pfv, "APPS", "ORDERS", "ORDER_ID NUMBER", "CUSTOMER VARCHAR2 40");
		// a second archived table (after ORDERS by name), with a view on it alone
		src.as("APPS").execute("CREATE TABLE SHIPMENTS (SHIP_ID INT)");
		src.as("APPS").execute("CREATE VIEW BIG_SHIPMENTS AS SELECT SHIP_ID FROM SHIPMENTS WHERE SHIP_ID > 9");
		src.as("STAGING").execute("CREATE TABLE SHIPMENTS (SHIP_ID INT)");
		Programs.metaTable(pfv, "APPS", "SHIPMENTS", "SHIP_ID NUMBER");
		return src;
	}

	/** The views of QUERYU and COMBU, "SCHEMA.NAME" each, by name. */
	private static String views(Programs.Repo src) {
		return src.as("ADMIN").queryForObject("SELECT LISTAGG(TABLE_SCHEMA || '.' || TABLE_NAME, ' ') WITHIN GROUP"
				+ " (ORDER BY TABLE_SCHEMA, TABLE_NAME) FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA IN ('QUERYU', 'COMBU')",
				String.class);
	}

	/** The synonyms, "SCHEMA.NAME" each, by schema. */
	private static String synonyms(Programs.Repo src) {
		return src.as("ADMIN").queryForObject("SELECT LISTAGG(SYNONYM_SCHEMA || '.' || SYNONYM_NAME, ' ') WITHIN GROUP"
				+ " (ORDER BY SYNONYM_SCHEMA) FROM INFORMATION_SCHEMA.SYNONYMS", String.class);
	}

	@Test
	public void dataAccessScriptWithoutScriptLocationEndsInError() throws Exception {
		Programs.Repo src = Programs.destination(16);

		int jobId = Programs.run("DATA_ACCESS_SCRIPT", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + src.id,
				"DBLINK", "NONE", "GENERATE_SCRIPT", "Y", "SCRIPT_LOCATION", " ");

		Programs.assertStatus("E", jobId);
		assertTrue(Programs.log(jobId), Programs.log(jobId).contains("A script location is mandatory"));
	}

	@Test
	public void db2BindPackageConnectsThroughItsDriverToTheDb2Host() throws Exception {
		// the Db2 host: an H2 TCP server (local connections only) in the test's home folder
		Server db2 = Server.createTcpServer("-tcpPort", "0", "-baseDir",
				new File(EngineTestSupport.home(), "db2").getPath(), "-ifNotExists").start();
		try {
			int jobId = bindPackage("127.0.0.1", db2.getPort());

			Programs.assertStatus("C", jobId);
			assertTrue(Programs.log(jobId), Programs.log(jobId).contains("Binding is successful"));
		} finally {
			db2.stop();
		}
	}

	@Test
	public void db2BindPackageWhereNoDb2HostListensEndsInError() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		int jobId = bindPackage("127.0.0.1", port);
		Programs.assertStatus("E", jobId);
		assertTrue(Programs.log(jobId), Programs.log(jobId).contains("Connection refused"));
	}

	private static int bindPackage(String host, int port) throws Exception {
		return Programs.run("DB2_BIND_PACKAGE", "DB2_HOST", host, "DB2_PORT", "" + port, "DB2_DATABASE", "SAMPLE",
				"DB2_USER", "binder", "DB2_PASSWORD", "bind");
	}
}
