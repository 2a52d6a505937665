package com.vallaza.archive.services;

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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.util.FileCopyUtils;

import com.vallaza.EngineTestSupport;

/**
 * Find Duplicates, Data Access and Data Access Script run as scheduled standalone jobs. Data Access
 * (Oracle) first checks its database link with SELECT ... FROM DUAL@link and Data Access Script (DB2)
 * reads the SYSIBM catalog: neither exists on H2, so those tests go as far as the programs can here.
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
	public void dataAccessScriptOpensSeamlessAccessScriptOfTheJobInTheScriptLocation() throws Exception {
		int pfv = Programs.productFamilyVersion(Programs.unique("DS"));
		Programs.Repo src = Programs.repository(16, pfv);
		Programs.Repo dest = Programs.repository(16, null);
		dest.as("ADMIN").execute("CREATE SCHEMA QUERYU");
		File location = new File(EngineTestSupport.home(), Programs.unique("scripts"));
		location.mkdirs();

		int jobId = Programs.run("DATA_ACCESS_SCRIPT", "SRC_REP_ID", "" + src.id, "DEST_REP_ID", "" + dest.id,
				"DBLINK", "NONE", "QUERY_USERNAME", "queryu", "WHERE_IS_USER", "D", "GENERATE_SCRIPT", "Y",
				"SCRIPT_LOCATION", location.getPath());

		// the script is opened and the work table made, then the DB2 catalog (SYSIBM) is read: not on H2
		assertTrue(new File(location, "SEAMLESS_ACCESS_" + jobId + ".SQL").isFile());
		Programs.assertStatus("E", jobId);
		assertTrue(Programs.log(jobId), Programs.log(jobId).contains("SYSIBM"));
	}
}
