package com.vallaza.archive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.dao.impl.MoveFileAttachmentsDAOImpl;
import com.vallaza.archive.dao.impl.MoveFileDAOImpl;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.file.impl.AMFileOutputStream;
import com.vallaza.dao.JobDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * The archive job of the README example into file destinations (Copy to Destination's file branches):
 * an ARCHIVE_ONLY definition into a FAS (BCP files), LEGACY_FAS (XML files) or DELIMITER_FILE repository,
 * scheduled and run by the engine's scheduler.
 */
public class FileDestinationArchiveTest {

	/** FAS: BCP files, named by the metadata XML's TRANSACTION_DATA, with the separators its GLOBAL gives. */
	@Test
	public void archiveOnlyIntoFasWritesBcpFilesAndMetadata() throws Exception {
		int jobId = archiveToFiles(9111, 10, "FAS", "BCP", null, null);
		Element metadata = metadata("FAS", jobId);
		String colSep = text(metadata, "INFORMIA_BCP_COLUMN_SEPARATOR");
		String rowSep = text(metadata, "INFORMIA_BCP_ROW_SEPARATOR");
		assertEquals(ORDERS, bcpRows(dataFiles("FAS", metadata, "ORDERS").get(0), colSep, rowSep));
		assertEquals(LINES, bcpRows(dataFiles("FAS", metadata, "ORDER_LINES").get(0), colSep, rowSep));
	}

	/**
	 * LEGACY_FAS with OUTPUT_FILE_FORMAT XML and NO_ROWS_PER_XMLFILE 2: each table's rows split over numbered XML
	 * files of at most 2 rows, each a whole document pointing back at the metadata XML.
	 */
	@Test
	public void archiveOnlyIntoLegacyFasWritesXmlFilesAndMetadata() throws Exception {
		int jobId = archiveToFiles(9112, 52, "LEGACY_FAS", "XML", null, null);
		String metadataName = only(directory("LEGACY_FAS"), jobId + "_METADATA_").getName();
		Element metadata = metadata("LEGACY_FAS", jobId);
		// the file is rolled over after its 2nd row, so 2 rows leave an empty (closed once) 2nd file
		assertEquals("[_1.xml " + ORDERS + ", _2.xml []]", xmlRows(dataFiles("LEGACY_FAS", metadata, "ORDERS"), metadataName));
		assertEquals("[_1.xml [11|1|Pen|2, 12|1|Ink|1], _2.xml [21|2|Pad|5]]",
				xmlRows(dataFiles("LEGACY_FAS", metadata, "ORDER_LINES"), metadataName));
	}

	/**
	 * DELIMITER_FILE: the code treats it as a database destination that also gets delimited files (Validate
	 * Destination creates the tables, Copy to Destination fills them and writes one file per table, no metadata
	 * XML). Its pre-step row count runs on the destination connection with the source's STAGING interim table,
	 * so the destination schema (DLMARC) lives in the source database.
	 */
	@Test
	public void archiveOnlyIntoDelimiterFileWritesDelimitedFiles() throws Exception {
		int jobId = archiveToFiles(9113, 11, "DELIMITER_FILE", null, "DLMARC", null);
		File dir = directory("DELIMITER_FILE");
		// each row ends with its APP_ENTITY_TABLE_ID, each value with the column separator
		assertEquals("[1|Ada|2018-05-01|9101|, 2|Bob|2019-03-15|9101|]", delimitedRows(only(dir, jobId + "_ORDERS_")));
		assertEquals("[11|1|Pen|2|9102|, 12|1|Ink|1|9102|, 21|2|Pad|5|9102|]", delimitedRows(only(dir, jobId + "_ORDER_LINES_")));
		assertEquals("[1, 2]", ArchiveExample.values("src", "SELECT ORDER_ID FROM DLMARC.ORDERS ORDER BY 1"));
	}

	/** A compressed file written again after close() stays one zip, its one entry holding both writes. */
	@Test
	public void compressedFileWrittenAgainAfterCloseStaysOneZip() throws Exception {
		File file = new File(Files.createTempDirectory(EngineTestSupport.home().toPath(), "zip").toFile(), "orders_1.xml");
		AMFileOutputStream out = new AMFileOutputStream();
		out.initializeAMFileOutputStream(file);
		out.setCompress(true);
		out.write("<a/>");
		out.close();
		out.write("<b/>");
		out.close();
		assertEquals("orders_1.xml:\n<a/><b/>", ExternalCopyArchiveTest.unzip(new File(file.getPath() + ".zip")));
	}

	/**
	 * The attachment-move entity step (RUN PROCEDURE java://...MoveFileDAOImpl) of a PURGE_ONLY job over two
	 * SBL_FROM folders: the files the interim lists (orders 1 and 2) are removed from both, the others stay.
	 */
	@Test
	public void purgeOnlyRemovesTheListedAttachmentsFromEverySourceFolder() throws Exception {
		// the example's entity, its interim naming each order's file (order-<id>.pdf), and the step
		ArchiveExample.addOrdersEntity(ORDER_FILES_ENTITY_ID, "(%1$d + 6, %1$d, 'RUN PROCEDURE', 'DFS', %1$d, %1$d, 7, 'java://"
				+ MoveFileDAOImpl.class.getName() + "', 'Y')", "INSERT INTO XA_INTERIM_DEFAULT_COLUMNS (DEFAULT_COLUMN_ID, "
				+ "INTERIM_ID, ENTITY_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_ORDER, SOURCE_SELECT_VALUE) VALUES (%1$d + 5, %1$d, %1$d, "
				+ "'ATTACHMENT_NAME', 'VARCHAR2(50)', 6, '''order-'' || H.ORDER_ID || ''.pdf'''), "
				+ "(%1$d + 6, %1$d, %1$d, 'ZIPPED_FILE_EXT', 'VARCHAR2(10)', 7, 'NULL')");
		File dir = directory("ATTACHMENTS");
		deleteAll(dir);
		File a = new File(dir, "a"), b = new File(dir, "b");
		for (File folder : new File[] { a, b, new File(dir, "to"), new File(dir, "tmp") }) {
			folder.mkdirs();
		}
		for (File file : new File[] { new File(a, "order-1.pdf"), new File(b, "order-2.pdf"), new File(b, "order-3.pdf") }) {
			file.createNewFile();
		}
		attachmentAttributes(a + "," + b, dir + "/to", dir + "/tmp", "Y");
		try {
			int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("Order files " + System.nanoTime(), "PURGE_ONLY",
					ArchiveExample.ARCHIVE_REP_ID, ORDER_FILES_ENTITY_ID, "01/01/2020", null, false));
			assertEquals("[Generate Candidates=C, Build Staging=C, Copy to Staging=C, Delete From Source=C, "
					+ "Delete from Staging=C]", ArchiveExample.jobSteps(jobId));
			assertEquals("[] [order-3.pdf]", Arrays.toString(a.list()) + " " + Arrays.toString(b.list()));
		} finally {
			attachmentAttributes(null, null, null, null);
		}
	}

	/** A command of the attachment move (MoveFileAttachmentsDAOImpl) that prints many lines, as copy does per file, ends. */
	@Test(timeout = 60000)
	public void attachmentCommandPrintingManyLinesEnds() throws Exception {
		new MoveFileAttachmentsDAOImpl() {
			{
				assertEquals(0, runOSCommand(0, new String[] { "seq", "100000" }, false));
			}
		};
	}

	/** The archive-only attachment copy from a folder whose name has parentheses puts the file into the target folder. */
	@Test
	public void attachmentCopyFromFolderWithParenthesesReachesTarget() throws Exception {
		assertEquals("[a.pdf]", attachmentCopy("att(old)"));
	}

	/** The same copy with its scripts in a folder whose name has a space. */
	@Test
	public void attachmentCopyWithScriptsInFolderWithSpaceReachesTarget() throws Exception {
		assertEquals("[a.pdf]", attachmentCopy("att dir"));
	}

	private static final int ORDER_FILES_ENTITY_ID = 9151;

	/**
	 * Copies folder/a.pdf to the folder "to" through the archive-only script of MoveFileAttachmentsDAOImpl, saved
	 * and run in folder, and returns the files of "to".
	 */
	private static String attachmentCopy(String folder) throws Exception {
		File dir = directory("ATTACHMENT_COPY");
		deleteAll(dir);
		final File from = new File(dir, folder), to = new File(dir, "to");
		from.mkdirs();
		to.mkdirs();
		new File(from, "a.pdf").createNewFile();
		final List<String> names = Collections.singletonList(new File(from, "a.pdf").getPath());
		new MoveFileAttachmentsDAOImpl() {
			{
				File script = new File(from, "attachments.sh");
				// job type 1: archive only
				saveScript(0, 0, 1, names, from.getPath(), to.getPath(), script);
				assertEquals(0, moveFiles(0, 0, 1, names, from.getPath(), to.getPath(), script));
			}
		};
		return Arrays.toString(to.list());
	}

	/** Sets the source's SBL_FROM, SBL_TO, SBL_SERVER and SYNCHRONOUS_MODE. */
	private static void attachmentAttributes(String... values) throws Exception {
		String[] names = { "SBL_FROM", "SBL_TO", "SBL_SERVER", "SYNCHRONOUS_MODE" };
		for (int i = 0; i < names.length; i++) {
			ArchiveExample.setAttribute(ArchiveExample.SOURCE_REP_ID, names[i], values[i]);
		}
	}

	private static final String ORDERS = "[1|Ada|2018-05-01, 2|Bob|2019-03-15]";
	private static final String LINES = "[11|1|Pen|2, 12|1|Ink|1, 21|2|Pad|5]";

	/**
	 * Registers file repository repId on platformId (directory REP_DIRECTORY afresh under the engine home;
	 * with a database schema, the connection attributes of that user in the example source database), runs an
	 * ARCHIVE_ONLY job of the example entity (with the retention policy, if any) into it through the scheduler and
	 * returns the job id, ended C.
	 */
	public static int archiveToFiles(int repId, int platformId, String name, String format, String schema,
			AssociatePolicyBean policy) throws Exception {
		EngineTestSupport.start();
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		File dir = directory(name);
		deleteAll(dir);
		dir.mkdirs();
		new File(dir, "sct").mkdirs();
		String url = null;
		if (schema != null) {
			url = "jdbc:h2:file:" + ArchiveExample.dataDir().getAbsolutePath().replace('\\', '/')
					+ "/example_src;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
			Connection con = DriverManager.getConnection(url, "SA", "");
			try {
				con.createStatement().execute("CREATE USER IF NOT EXISTS " + schema + " PASSWORD 'pw' ADMIN");
				con.createStatement().execute("CREATE SCHEMA IF NOT EXISTS " + schema + " AUTHORIZATION " + schema);
			} finally {
				con.close();
			}
		}
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		if (home.queryForInt("SELECT COUNT(*) FROM AM_DATA_REPOSITORY WHERE REP_ID = ?", new Object[] { repId }) == 0) {
			home.update("INSERT INTO AM_DATA_REPOSITORY (REP_ID, REP_NAME, REP_DESC, PLATFORM_ID, REP_TYPE_ID, "
					+ "PRODUCT_FAMILY_VERSION_ID) VALUES (?, ?, ?, ?, 2, 9100)", new Object[] { repId, "EXAMPLE_" + name, name, platformId });
			// The Oracle definition reader upper-cases APPS_USERNAME and ADMIN_USERNAME, so they need a value.
			home.update("INSERT INTO AM_DATA_REP_ATTR_VALUES (ATTR_VALUE_ID, REP_ID, ATTR_ID, ATTR_VALUE) "
					+ "SELECT ? * 1000 + A.ATTR_ID, ?, A.ATTR_ID, CASE A.ATTR_NAME WHEN 'REP_DIRECTORY' THEN ? "
					+ "WHEN 'SSA_SCT_DIRECTORY' THEN ? WHEN 'COMPRESS_FILE' THEN 'N' WHEN 'MAX_FILE_SIZE' THEN '10' "
					+ "WHEN 'NO_ROWS_PER_XMLFILE' THEN ? WHEN 'OUTPUT_FILE_FORMAT' THEN ? "
					+ "WHEN 'DELIMITER_FILE_COL_SEP' THEN '|' WHEN 'DELIMITER_FILE_ROW_SEP' THEN '\\n' WHEN 'JDBC_URL' THEN ? "
					+ "WHEN 'APPS_PASSWORD' THEN 'pw' WHEN 'STAGING_PASSWORD' THEN 'pw' WHEN 'ADMIN_PASSWORD' THEN 'pw' "
					+ "WHEN 'APPS_USERNAME' THEN ? WHEN 'STAGING_USERNAME' THEN ? WHEN 'ADMIN_USERNAME' THEN ? END "
					+ "FROM AM_DATA_REP_ATTR A WHERE A.ATTR_ID IN (SELECT AP.ATTR_ID FROM AM_DATA_REP_ATTR_PLATFORM AP "
					+ "WHERE AP.PLATFORM_ID = ? AND AP.REP_TYPE_ID = 2)",
					new Object[] { repId, repId, dir.getAbsolutePath(), new File(dir, "sct").getAbsolutePath(), "XML".equals(format) ? "2" : "1000", format, url,
							schema == null ? "FILES" : schema, schema, schema == null ? "FILES" : schema, platformId });
		}
		int jobId = ArchiveExample.runNow(ArchiveExample.createDefinition("Old orders to " + name + " " + System.nanoTime(),
				"ARCHIVE_ONLY", repId, ArchiveExample.ENTITY_ID, "01/01/2020", null, false, policy));
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		assertEquals(ArchiveExample.jobSteps(jobId), "C", jobDAO.getJob(jobId).getStatusCode());
		return jobId;
	}

	public static File directory(String name) throws Exception {
		return new File(EngineTestSupport.home(), "files/" + name);
	}

	/** The one file of the directory whose name starts with prefix. */
	private static File only(File dir, String prefix) {
		List<File> files = new ArrayList<File>();
		for (File file : dir.listFiles()) {
			if (file.getName().startsWith(prefix)) {
				files.add(file);
			}
		}
		assertEquals(prefix + " in " + Arrays.toString(dir.list()), 1, files.size());
		return files.get(0);
	}

	/** The job's metadata XML in the directory of the kind, checked to record the job (AM_JOBS). */
	private static Element metadata(String kind, int jobId) throws Exception {
		Element root = parse(only(directory(kind), jobId + "_METADATA_"));
		List<String> jobs = new ArrayList<String>();
		for (Element table : children(child(root, "METADATA"), "TABLE")) {
			if ("AM_JOBS".equals(table.getAttribute("NAME"))) {
				for (Element row : children(child(table, "ROWS"), "ROW")) {
					jobs.add(values(row).get(0));
				}
			}
		}
		assertEquals("[" + jobId + "]", jobs.toString());
		return root;
	}

	/** The data files the metadata's TRANSACTION_DATA names for the table, by name. */
	private static List<File> dataFiles(String kind, Element metadata, String table) throws Exception {
		List<File> files = new ArrayList<File>();
		for (Element element : children(child(metadata, "TRANSACTION_DATA"), "TABLE")) {
			if (table.equals(element.getAttribute("NAME"))) {
				for (Element name : children(element, "FILENAME")) {
					files.add(new File(directory(kind), name.getTextContent()));
				}
			}
		}
		Collections.sort(files);
		return files;
	}

	private static String text(Element root, String global) {
		return child(child(root, "GLOBAL"), global).getTextContent();
	}

	private static String bcpRows(File file, String colSep, String rowSep) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (String row : read(file).split(Pattern.quote(rowSep))) {
			if (row.trim().length() > 0) {
				rows.add(day(Arrays.asList(row.trim().split(Pattern.quote(colSep), -1))));
			}
		}
		return rows.toString();
	}

	/** Each XML data file's counter and rows; each file's METADATA names the metadata file metadataName. */
	private static String xmlRows(List<File> files, String metadataName) throws Exception {
		List<String> found = new ArrayList<String>();
		for (File file : files) {
			Element root = parse(file);
			assertEquals(metadataName, child(child(root, "METADATA"), "FILENAME").getTextContent());
			List<String> rows = new ArrayList<String>();
			for (Element row : children(child(child(child(root, "TRANSACTION_DATA"), "TABLE"), "ROWS"), "ROW")) {
				rows.add(day(values(row)));
			}
			found.add(file.getName().substring(file.getName().lastIndexOf('_')) + " " + rows);
		}
		return found.toString();
	}

	private static String delimitedRows(File file) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (String row : read(file).split("\n", -1)) {
			rows.add(day(Arrays.asList(row.split(Pattern.quote("|"), -1))));
		}
		return rows.toString();
	}

	/** "v1|v2|..." with date-times cut to their day (each format writes its own time part). */
	private static String day(List<String> values) {
		StringBuilder row = new StringBuilder();
		for (String value : values) {
			row.append(row.length() == 0 ? "" : "|").append(value.matches("\\d{4}-\\d\\d-\\d\\d.*") ? value.substring(0, 10) : value);
		}
		return row.toString();
	}

	private static List<String> values(Element row) {
		List<String> values = new ArrayList<String>();
		for (Element column : children(row, "COLUMN")) {
			values.add(column.getTextContent());
		}
		return values;
	}

	private static Element parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		if (found.size() != 1) {
			throw new AssertionError(found.size() + " elements " + name + " in " + parent.getTagName());
		}
		return found.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
