/*
 * Writes the rows of JDBC result sets to archive files. handleType turns one column of the current
 * row into text on a transaction stream. Large binary and character values can go to a separate
 * large-object stream made by createOutputStreamForLargeColumn, and the transaction stream then
 * gets only that file's name. File names are built from the job id, the table name, the job's
 * creation date and the counters fileCount or largeFileCount. Column names and types are cached
 * per result set by setColumnInformation and reset by initColumnInformation. Oracle object and
 * array values are written as nested elements by handleStruct and handleArray, and
 * outPutFileFormat switches on the EMC_XDB rules.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.archive.file.impl.AMFileOutputStream;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.RAW;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import sun.misc.BASE64Encoder;

/**
 * Instances carry mutable state: the two file counters, the column caches and one shared date
 * formatter. No method synchronizes any of it, so concurrent use of one instance would mix these
 * values between threads.
 */
public class CopyTableDataToFileDAOImpl implements InformiaArchiveConstants {
	/**
	 * Compared with "EMC_XDB" throughout handleType and passed to getOnlyFileName. Any other
	 * value, null included, gives the default text output with an unconditional column prefix and
	 * suffix.
	 */
	public String outPutFileFormat = null;

	private static final String EXTENSION_DAT = ".dat";
	private static final String EXTENSION_XML = ".xml";
	/**
	 * The file-name builders put "_" on both sides of this prefix, so job 7 and table ORDERS give
	 * names starting "7_REF__ORDERS_", with a double underscore.
	 */
	private static final String APPND_STRING_REF = "REF_"; //appended to reference table records
	/**
	 * As with the REF prefix, the name gets a double underscore, for example "7_DOCUMENT__ORDERS_"
	 * followed by the date and largeFileCount.
	 */
	private static final String APPND_STRING_DOC = "DOCUMENT_"; //appended to large object(incl document) records
	private static final String DOT_STRING = ".";
	public static final String METADATA = "METADATA";
	public static final String INFORMATICA_UDD_START = "<INFORMATICA_UDD>";
	public static final String INFORMATICA_UDD_END = "</INFORMATICA_UDD>";
	/**
	 * Static and set once in the static block, so it applies to every instance. Only the BIT, CHAR
	 * and VARCHAR branch of handleType reads it.
	 */
	static boolean stripSpecialChar = false;
	/**
	 * Passed to AMBeanFactory.get for each DAO lookup, so it picks which platform's DAOs serve
	 * file naming and metadata queries.
	 */
	private int homePlatformId = 1;
	public AMJdbcTemplate homeJdbcTemplate = null;
	/**
	 * One formatter shared by all the date getters. Each getter re-applies its own pattern before
	 * returning it, so the result is only valid until the next getter call.
	 */
	private SimpleDateFormat simpleDateFormatForDB = null;
	/**
	 * Suffix for transaction, metadata and REF file names that are built without an explicit
	 * counter. Nothing in this class changes it, but it is protected.
	 */
	protected int fileCount = 1;
	/**
	 * Raised after every createOutputStreamForLargeColumn call, so each non-XDB large-object file
	 * name ends with the next number, starting at 1.
	 */
	protected int largeFileCount = 1;
	/**
	 * Maps "table.column" to "Y" or "N" for the whole life of the instance. initColumnInformation
	 * does not clear it, so each key is looked up in the DAO at most once.
	 */
	private final HashMap<String, String> columnReferenceMap = new HashMap<String, String>();
	/**
	 * Both maps are keyed by the 1-based JDBC column index and filled together by
	 * setColumnInformation.
	 */
	private HashMap<Integer, String> columnNameMap = new HashMap<Integer, String>();
	private HashMap<Integer, Integer> columnTypeMap = new HashMap<Integer, Integer>();
	private boolean bundleFlag;
	private boolean compressFile;
	private static final String EXTENSION_BCP = ".bcp";

	public boolean isCompressFile() {
		return compressFile;
	}

	public String getOutPutFileFormat() {
		return outPutFileFormat;
	}

	public void setOutPutFileFormat(String fileType) {
		outPutFileFormat = fileType;
	}

	public void setCompressFile(boolean compressFile) {
		this.compressFile = compressFile;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public AMJdbcTemplate getHomeJdbcTemplate() {
		return homeJdbcTemplate;
	}

	public void setHomeJdbcTemplate(AMJdbcTemplate homeJdbcTemplate) {
		this.homeJdbcTemplate = homeJdbcTemplate;
	}

	/**
	 * Type names that override the driver's numeric type code. A column whose reported type name
	 * is exactly "DATE" or "TIMESTAMP" is treated as Types.DATE or Types.TIMESTAMP, whatever
	 * getColumnType returns.
	 */
	private static HashMap<String, Integer> typeMap = new HashMap<String, Integer>();

	static {
		typeMap.put("DATE", Types.DATE);
		typeMap.put("TIMESTAMP", Types.TIMESTAMP);
				
		// Read once when the class loads. Only "Y" or "y" turns stripping on, and an absent
		// property leaves it off.
		String strStripSpecialChar = System.getProperty("informia.stripSpecialChars");

		if ("Y".equalsIgnoreCase(strStripSpecialChar)) {
			stripSpecialChar = true;
		}
	}

	/**
	 * Gives yyyy-MM-dd-HH.mm.ss.SSS, with hyphens between the date and the time and dots inside
	 * the time. DATE columns and struct DATE and TIMESTAMP attributes use it.
	 */
	public SimpleDateFormat getColumnDateFormat() {
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS");
		return simpleDateFormatForDB;
	}

	/**
	 * Only the TIME branch uses it. It applies its pattern to the shared formatter, which replaces
	 * whatever pattern the other getters set.
	 */
	public SimpleDateFormat getColumnTimeFormat() {
		String timeFormat = "HH.mm.ss.SSS";
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern(timeFormat);
		return simpleDateFormatForDB;
	}

	/**
	 * Whole seconds only. The TIMESTAMP branch adds the fractional digits itself, to the scale the
	 * column metadata reports.
	 */
	public SimpleDateFormat getColumnTimestampFormat() {
		String dateFormat = "yyyy-MM-dd-HH.mm.ss";
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern(dateFormat);
		return simpleDateFormatForDB;
	}

	/**
	 * Date only, no time part. DATE, TIMESTAMP and TIMESTAMPTZ columns use it when EMC_XDB output
	 * has a retention schedule.
	 */
	public SimpleDateFormat getColumnDateFormatForXdb() {
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		simpleDateFormatForDB.applyPattern("yyyy-MM-dd");
		return simpleDateFormatForDB;
	}

	BASE64Encoder base64 = new BASE64Encoder();

	private JobDAO jobDao;

	/**
	 * This method is to create largeOutputStream objct based on any condition or default.
	 */
	public ArchiveOutputStream createOutputStreamForLargeColumn(
			String pathName, String tableName, int jobId, long maxFileSize,
			String fileType, DefinitionBean definitionBean, String fileNamePart)
			throws Exception {

		// Stays null unless the XDB branch runs. getLargeObjFileName only reads it when the file
		// type is "EMC_XDB".
		String fileNamePartLocal = null;
		ArchiveOutputStream largeObjOutputStream = null;
		File largeObjDataFile = new File(pathName);
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get(
				"platformDAO", getHomePlatformId());
		Map<String, Object> args = new HashMap<String, Object>();
		// Only this branch obtains a stream, so callers must pass a non-null definitionBean for
		// initializeOutputStream below to have a stream to call.
		if (definitionBean != null) {

			PlatformBean platformBean = platformDAO
					.getPlatformDetails(definitionBean
							.getDestinationPlatformId());
			// The XDB stream is chosen only when the destination platform is named
			// EXTERNAL_STORAGE and its STORAGE_TYPE attribute is EMC_XDB, both compared
			// case-insensitively. The repository attributes copied into args are handed to the
			// stream's initializer.
			if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean
					.getPlatformName())
					&& "EMC_XDB"
							.equalsIgnoreCase(definitionBean
									.getDestinationRepositoryAttribute(
											"STORAGE_TYPE").getAttributeValue())) {
				largeObjOutputStream = (ArchiveOutputStream) AMBeanFactory
						.get("infaXdbOutputStream");
				args.put("ARCHIVE_DATASET", definitionBean
						.getDestinationRepositoryAttribute("ARCHIVE_DATASET")
						.getAttributeValue());
				args.put("ATTACHMENT_DOMAIN", definitionBean
						.getDestinationRepositoryAttribute("ATTACHMENT_DOMAIN")
						.getAttributeValue());
				args.put("ATTACHMENT_STORE", definitionBean
						.getDestinationRepositoryAttribute("ATTACHMENT_STORE")
						.getAttributeValue());
				args.put("ATTACHMENT_DATASET", definitionBean
						.getDestinationRepositoryAttribute("ATTACHMENT_DATASET")
						.getAttributeValue());
				args.put(
						"ARCHIVE_DATASET_PATH",
						definitionBean.getDestinationRepositoryAttribute(
								"ARCHIVE_DATASET_PATH").getAttributeValue());
				args.put("REP_DIRECTORY", definitionBean
						.getDestinationRepositoryAttribute("REP_DIRECTORY")
						.getAttributeValue());
				args.put("INCOMING_DIRECTORY", definitionBean
						.getDestinationRepositoryAttribute("INCOMING_DIRECTORY")
						.getAttributeValue());
				args.put("OUTGOING_DIRECTORY", definitionBean
						.getDestinationRepositoryAttribute("OUTGOING_DIRECTORY")
						.getAttributeValue());
				fileNamePartLocal = fileNamePart;
			} else {
				largeObjOutputStream = (ArchiveOutputStream) AMBeanFactory
						.get("archiveOutputStream");
			}
		}
		// If pathName is an existing directory, the file is created inside it and the stream gets
		// a File. Otherwise the stream gets only the bare name, and FILECOUNT is taken from that
		// name's trailing number.
		if (largeObjDataFile.isDirectory()) {
			String largeObjectsFileName = getLargeObjFileName(tableName, jobId,
					fileType, fileNamePartLocal);
			largeObjDataFile = new File(pathName, largeObjectsFileName);
			args.put("MAXFILESIZE", maxFileSize);			
			largeObjOutputStream.initializeOutputStream(largeObjDataFile,
					"ATTACHMENT", args);
		} else {
			String largeObjectsFileName = getLargeObjFileName(tableName, jobId,
					fileType, fileNamePartLocal);
			args.put("MAXFILESIZE", maxFileSize);
			// Non-XDB large-object names have no extension, so getFileCount reads up to the end.
			// "7_DOCUMENT__ORDERS_<date>_2" gives 2, and an XDB name such as "7_ORDERS_A.ATT"
			// gives 1 because "A" is not a number.
			args.put("FILECOUNT", getFileCount(largeObjectsFileName));
			largeObjOutputStream.initializeOutputStream(largeObjectsFileName,
					"ATTACHMENT", args);
		}

		// Raised in both branches and for XDB too, so the counter moves on once per stream
		// created.
		largeFileCount++;
		// Compression is set after initialization, on the stream the method returns.
		if (isCompressFile()) {
			largeObjOutputStream.setCompress(true);
		}
		return largeObjOutputStream;
	}

	/**
	 * Returns the job's creation date formatted as yyyyMMdd.
	 */
	public String getCurrentTimeStampString(int jobId) {
		// Uses the job's stored creation date, not the current clock, so every file of one job
		// shares the same date segment. Each call does a fresh DAO lookup.
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());
		JobBean jobBean = jobDAO.getJobDetails(jobId);

		Date date = jobBean.getCreationDate();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern("yyyyMMdd");
		return simpleDateFormat.format(date);

	}

	/**
	 * This method is to get the file count.
	 */
	public int getFileCount(String fileName) {
		int fileCount = 0;
		try {
			// Takes the text between the last "_" and the last ".", or the end when there is no
			// ".". For example, "7_ORDERS_X_3.dat" gives 3. A non-numeric segment gives 1.
			int endIndex = fileName.lastIndexOf(".");
			fileCount = Integer.parseInt(fileName.substring(fileName.lastIndexOf("_") + 1, endIndex == -1 ? fileName.length() : endIndex));
		} catch (NumberFormatException nfe) {
			fileCount = 1;
		}
		return fileCount;
	}

	/**
	 * This method is to get the metadata file name.
	 */
	public String getMetadataFileName(int jobId) {
		// "METADATA" has no "#", so the name uses fileCount. Job 7 gives
		// "7_METADATA_<yyyyMMdd>_1.xml", with ".zip" added when compression is on.
		String fileName = getTransactionFileName(METADATA, jobId, "XML");
		if (isCompressFile()) {
			fileName = fileName + ".zip";
		}
		return fileName;
	}

	/**
	 * This method is to build the transaction file name.
	 */
	public String getTransactionFileName(String tableName, int jobId, String fileType) {
		
		// A "#" in the table name marks a thread number. For job 7, "ORDERS#3" gives
		// "7_ORDERS_<date>_3_1". "ORDERS#" splits into one piece, because split drops trailing
		// empties, and "A#B#C" splits into three, so both keep the whole text and fall to the
		// fileCount branch.
		String[] tableNameArray = tableName.split("#");
		String fileName = null;
		if (tableNameArray.length == 2) {
			tableName = tableNameArray[0];
			String threadCount = tableNameArray[1];
			fileName = jobId + "_" + tableName + "_" + getCurrentTimeStampString(jobId) + "_" + threadCount + "_" + 1;
		} else {
			fileName = jobId + "_" + tableName + "_"	+ getCurrentTimeStampString(jobId) + "_" + fileCount;
		}

		// The extension test ignores case. Any type other than DAT, XML or BCP gives a name with
		// no extension.
		if (fileType.equalsIgnoreCase("DAT")) {
			fileName = fileName + EXTENSION_DAT;
		} else if (fileType.equalsIgnoreCase("XML")) {
			fileName = fileName + EXTENSION_XML;
		} else if (fileType.equalsIgnoreCase("BCP")) {
			fileName = fileName + EXTENSION_BCP;
		}
		return fileName;
	}

/**
 * This method is to return the file name in the format used for XDB output.
 * @param tableName
 * @param jobId
 * @param fileType
 * @return the file name
 */
	public String getTransactionFileNameForXdb(String tableName, int jobId, String fileType) {
		
		// Unlike getTransactionFileName, the name has no date segment. "ORDERS#3" gives
		// "7_ORDERS_3_1" and "ORDERS" gives "7_ORDERS_<fileCount>_1". Only DAT and XML get
		// extensions here, so BCP gives none.
		String[] tableNameArray = tableName.split("#");
		String fileName = null;
		if (tableNameArray.length == 2) {
			tableName = tableNameArray[0];
			String threadCount = tableNameArray[1];
			fileName = jobId + "_" + tableName + "_" + threadCount + "_" + "1";
		} else {
			fileName = jobId + "_" + tableName + "_" + fileCount + "_" + "1";
		}
		if (fileType.equalsIgnoreCase("DAT")) {
			fileName = fileName + EXTENSION_DAT;
		} else if (fileType.equalsIgnoreCase("XML")) {
			fileName = fileName + EXTENSION_XML;
		}
		return fileName;
	}

	/**
	 * This method is to build the transaction file name for the given file counter.
	 */
	public String getTransactionFileName(String tableName, int jobId, String fileType, int fileCounter) {
		// The counter comes from the caller, and "#" gets no special handling here, so it stays in
		// the name as given.
		String fileName = jobId + "_" + tableName + "_" + getCurrentTimeStampString(jobId) + "_" + fileCounter;
		if (fileType.equalsIgnoreCase("DAT")) {
			fileName = fileName + EXTENSION_DAT;
		} else if (fileType.equalsIgnoreCase("XML")) {
			fileName = fileName + EXTENSION_XML;
		} else if (fileType.equalsIgnoreCase("BCP")) {
			fileName = fileName + EXTENSION_BCP;
		}
		return fileName;
	}

	public String getTransactionFileNameForXdb(String tableName, int jobId,
			String fileType, int fileCounter) {

		// The counter comes first and "1" is fixed last. "ORDERS" with counter 4 and type BCP
		// gives "7_ORDERS_4_1.bcp".
		String fileName = jobId + "_" + tableName + "_" + fileCounter + "_"
				+ "1";
		if (fileType.equalsIgnoreCase("DAT")) {
			fileName = fileName + EXTENSION_DAT;
		} else if (fileType.equalsIgnoreCase("XML")) {
			fileName = fileName + EXTENSION_XML;
		} else if (fileType.equalsIgnoreCase("BCP")) {
			fileName = fileName + EXTENSION_BCP;
		}

		return fileName;
	}

	/**
	 * This method is to the the file name of the REF File.
	 */
	public String getRefFileName(String tableName, int jobId, String fileType) {
		// Job 7 and table ORDERS give "7_REF__ORDERS_<date>_<fileCount>" plus the extension for
		// the type.
		String fileName = jobId + "_" + APPND_STRING_REF + "_" + tableName + "_" + getCurrentTimeStampString(jobId) + "_" + fileCount;

		if (fileType.equalsIgnoreCase("DAT")) {
			fileName = fileName + EXTENSION_DAT;
		} else if (fileType.equalsIgnoreCase("XML")) {
			fileName = fileName + EXTENSION_XML;
		} else if (fileType.equalsIgnoreCase("BCP")) {
			fileName = fileName + EXTENSION_BCP;
		}
		return fileName;
	}

	/**
	 * This method is to the the file name of the large object File.
	 */
	public String getLargeObjFileName(String tableName, int jobId,
			String fileType, String fileNamePart) {

		String fileName = null;
		// The match is case-sensitive. XDB names end "_part.ATT", with no date or counter, and a
		// null fileNamePart puts the text "null" in the name. Other types get no extension at all.
		if ("EMC_XDB".equals(fileType)) {
			fileName = jobId + "_" + tableName + "_" + fileNamePart + ".ATT";
			return fileName;
		}
		fileName = jobId + "_" + APPND_STRING_DOC + "_" + tableName + "_" + getCurrentTimeStampString(jobId) + "_" + largeFileCount;
		return fileName;
	}

	/**
	 * This method is to delete all files matching jobId.
	 */
	public void delete(int jobId, String path) {
		// Key "7_" removes every file of job 7 in the directory. It never matches job 17, because
		// startsWith needs the name to begin with "7_".
		delete(jobId, path, null, null);
	}

	public void deleteMetadataFile(int jobId, String path) {
		// Key "7_METADATA" also matches any other file whose name begins with that text.
		delete(jobId, path, METADATA, null);
	}

	/**
	 * Returns bare names, not paths. The key is a prefix, so table "ORDERS" also matches
	 * "7_ORDERS_HIST_..." files.
	 */
	public List<String> getAllFiles(int jobId, String path, String tableName, String fileNamePart) {
		File newFile = new File(path);
		String key = jobId + "_";

		if (fileNamePart != null) {
			key = key + fileNamePart;
		} else if (tableName != null) {
			key = key + tableName;
		}
		File dirPath = null;

		List<String> files = new ArrayList<String>();

		if (newFile.isFile()) {
			dirPath = new File(newFile.getParent());
		} else {
			dirPath = newFile;
		}

		// File.list returns null when dirPath is not a readable directory, so path must name an
		// existing directory or a file inside one.
		String[] fileNames = dirPath.list();

		for (String fileName : fileNames) {
			if (fileName.startsWith(key)) {
				files.add(fileName);
			}
		}

		return files;
	}

	public void delete(int jobId, String path, String tableName,
			String fileNamePart) {
		File fileToDelete = null;
		File newFile = new File(path);
		String key = jobId + "_";

		if (fileNamePart != null) {
			key = key + fileNamePart;
		} else if (tableName != null) {
			key = key + tableName;
		}
		// When path is not a directory, the path itself is deleted and the key is not used.
		// File.delete only reports failure through its return value, which goes unchecked here.
		if (newFile.isDirectory()) {
			String[] fileNames = newFile.list();
			for (String fileName : fileNames) {
				if (fileName.startsWith(key)) {
					fileToDelete = new File(path + File.separator + fileName);
					fileToDelete.delete();
				}
			}
		} else {
			fileToDelete = new File(path);
			fileToDelete.delete();
		}
	}

	/**
	 * XDB formats put an empty reference in the transaction file. Otherwise the reference is the
	 * text after the last separator of the stream's path, so "out/7_DOCUMENT__ORDERS_<date>_2"
	 * gives "7_DOCUMENT__ORDERS_<date>_2".
	 */
	public String getOnlyFileName(
			ArchiveOutputStream outputStreamForLargeObj, String outputFileFormat) {
		if ("EMC_XDB".equals(outputFileFormat)
				|| "XDB_XML".equals(outputFileFormat)) {
			return "";
		} else {
			String fullFileNameForForLargeObj = outputStreamForLargeObj
					.getPathFileName();
			String fileNameForForLargeObj = fullFileNameForForLargeObj
					.substring(fullFileNameForForLargeObj
							.lastIndexOf(File.separator) + 1);
			return fileNameForForLargeObj;
		}
	}

	/**
	 * Fills the maps only while they are empty. Call initColumnInformation before a result set
	 * with other columns, or the old names and types stay in use.
	 */
	protected void setColumnInformation(ResultSetMetaData rsmd)
			throws SQLException {
		if (columnNameMap.size() == 0) {
			int columnCount = rsmd.getColumnCount();
			for (int columnIndexForName = 1; columnIndexForName <= columnCount; columnIndexForName++) {
				columnNameMap.put(columnIndexForName, rsmd.getColumnName(columnIndexForName));

				// The type name is matched exactly against typeMap. Any other name keeps the
				// driver's numeric code.
				if (typeMap.containsKey(rsmd.getColumnTypeName(columnIndexForName))) {
					columnTypeMap.put(columnIndexForName, typeMap.get(rsmd.getColumnTypeName(columnIndexForName)));
				} else {
					columnTypeMap.put(columnIndexForName, rsmd.getColumnType(columnIndexForName));
				}

			}
		}
	}

	/**
	 * Replaces the maps with new ones instead of clearing them. The reference cache is not
	 * touched.
	 */
	protected void initColumnInformation() {
		columnNameMap = new HashMap<Integer, String>();
		columnTypeMap = new HashMap<Integer, Integer>();
	}

	protected String getColumnName(int columnIndex) {
		return columnNameMap.get(columnIndex);
	}

	/**
	 * Returns null for an index that setColumnInformation has not loaded. getReferenceColumnSql
	 * unboxes this value into an int parameter, so the index must be loaded before that call.
	 */
	protected Integer getColumnType(int columnIndex) {
		return columnTypeMap.get(columnIndex);

	}

	/**
	 * Returns null when the column has no reference entry. Otherwise the DAO builds the display
	 * query from the current row's value as a string, or null for SQL NULL, so rs must be on a
	 * row.
	 */
	protected String getReferenceColumnSql(int columnIndex, int productFamilyVersionId, String metaTableName, ResultSet rs, int jobId, String refSchemaName) throws Exception {
		String refSql = null;
		if (doesReferenceInformationExist(getColumnName(columnIndex), getColumnType(columnIndex), productFamilyVersionId, metaTableName)) {
			ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
			String columnValueStr = null;
			Object columnValueObject = rs.getObject(columnIndex);
			if (columnValueObject != null) {
				columnValueStr = columnValueObject.toString();
			}
			refSql = archiveMetadataDAO.getRefColumnsDisplayQuery(getColumnName(columnIndex), productFamilyVersionId, metaTableName, columnValueStr, jobId, refSchemaName);
		}
		return refSql;
	}

	/**
	 * Only numeric and character JDBC types are looked up. Every other type is cached as "N" with
	 * no DAO call, and a returned id of -1 also means no reference.
	 */
	private boolean doesReferenceInformationExist(String columnName, int columnType, int productFamilyVersionId, String metaTableName) {
		String key = metaTableName + "." + columnName;
		if (!columnReferenceMap.containsKey(key)) {
			int refColId = -1;
			if (Types.INTEGER == columnType || Types.NUMERIC == columnType || Types.TINYINT == columnType
					|| Types.SMALLINT == columnType || Types.BIGINT == columnType || Types.DOUBLE == columnType || Types.FLOAT == columnType
					|| Types.CHAR == columnType || Types.REAL == columnType || Types.VARCHAR == columnType) {
				ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
				refColId = archiveMetadataDAO.getRefColId(columnName, productFamilyVersionId, metaTableName);
			}
			if (refColId == -1) {
				columnReferenceMap.put(key, "N");
			} else {
				columnReferenceMap.put(key, "Y");
			}
		}
		return "Y".equals(columnReferenceMap.get(key));

	}

	/**
	 * Writes one column of the current row: prefix, value by JDBC type, then suffix. When
	 * largeObjOutputStream is given, large values go into it, the transaction stream gets its file
	 * name, and the stream is closed here. Nulling the parameter does not change the caller's
	 * reference, which now points to a closed stream.
	 */
	void handleType(ResultSet sourceDataResultSet, int columnType, int columnIndex, String columnPrefix, String columnSeparator, String columnSuffix, String arraySeparatorStart,
			String arraySeparatorEnd, ArchiveOutputStream transOutputStream, ArchiveOutputStream largeObjOutputStream, String tableName, String pathName, int jobId, String columnName,
			Integer retentionSchedule, boolean isBulKModeExtractEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate) throws Exception {
		String stringValue = null;
		// With EMC_XDB and a retention schedule, DATE, TIMESTAMP and TIMESTAMPTZ values are
		// written date-only as yyyy-MM-dd.
		boolean useYYYYMMDDHHmmDateFormat = false;
		if ("EMC_XDB".equals(outPutFileFormat) && retentionSchedule != null) {			
			useYYYYMMDDHHmmDateFormat = true;
		}
		// For EMC_XDB the prefix is written only for non-null values that are not blank after
		// trimming, and never for BLOB columns here. The BLOB and BFILE branches then write the
		// prefix themselves, after the file name.
		if ("EMC_XDB".equals(outPutFileFormat)) {
			if (sourceDataResultSet.getObject(columnIndex) != null
					&& sourceDataResultSet.getObject(columnIndex).toString()
							.trim().length() != 0 && Types.BLOB != columnType) {
				transOutputStream.write(columnPrefix);
			}
		} else {
			transOutputStream.write(columnPrefix);
		}
		BigDecimal bigDecimal;
		switch (columnType) {
		// The value is shifted by the retention months before formatting. The default format gives
		// milliseconds followed by "000", for example ".045000".
		case OracleTypes.TIMESTAMPTZ:
			Timestamp timeStampwithzone = sourceDataResultSet.getTimestamp(columnIndex);
			if (timeStampwithzone != null) {
				if (retentionSchedule != null) {
					timeStampwithzone = addMonthsToTimestamp(timeStampwithzone, retentionSchedule);
				}
				if (useYYYYMMDDHHmmDateFormat) {
					transOutputStream.write(getColumnDateFormatForXdb().format(timeStampwithzone).toString());
				} else {
					transOutputStream.write(getTimestampFormat().format(timeStampwithzone).toString());
				}
			}
			
			
			break;
			
		// The cast to OracleResultSet means this branch needs an Oracle driver result set. The
		// file is opened only if it is not already open.
		case OracleTypes.BFILE:
			BFILE bfile = ((OracleResultSet) sourceDataResultSet)
					.getBFILE(columnIndex);
			if (bfile != null) {
				if (!bfile.isFileOpen()) {
					bfile.openFile();
				}
				BufferedInputStream inputStream = new BufferedInputStream(
						bfile.getBinaryStream());
				if (!"EMC_XDB".equals(outPutFileFormat)) {
					int chars = 0;
					int target = 10000;
					// 10000 % 12 is 4, so the buffer is 10000 + 8 = 10008 bytes, a multiple of 3.
					// A full chunk encodes to 13344 base64 characters with no padding, so only the
					// final short chunk can end in "=".
					int actual = target + (12 - target % 12);
					byte bytes[] = new byte[actual];
					if (largeObjOutputStream != null) {
						try {
							while ((chars = inputStream.read(bytes, 0,
									bytes.length)) != -1) {
								String tempStr = null;
								// A short read is copied into an array of exactly that length, so
								// the encoder does not also encode stale bytes left in the buffer
								// from the previous chunk.
								if (chars != bytes.length) {
									byte bytesArr[] = new byte[chars];
									System.arraycopy(bytes, 0, bytesArr, 0,
											chars);
									tempStr = base64.encode(bytesArr);
									// Each encoded chunk is checked for the column separator, and
									// a hit throws a RuntimeException that stops the export.
									tempStr = isColumnSeparatorPartOfData(
											columnName, tempStr,
											columnSeparator,
											isBulKModeExtractEnabled,
											concatenatedColumnCout);
									largeObjOutputStream.write(tempStr
											.getBytes());
								} else {
									tempStr = base64.encode(bytes);
									tempStr = isColumnSeparatorPartOfData(
											columnName, tempStr,
											columnSeparator,
											isBulKModeExtractEnabled,
											concatenatedColumnCout);
									largeObjOutputStream.write(tempStr
											.getBytes());
								}
							}
							// The name is written only after all the data is in the large-object
							// file, and the finally block closes both sources even if a read
							// fails.
							transOutputStream
									.write(getOnlyFileName(
											largeObjOutputStream,
											outPutFileFormat));
						} finally {
							bfile.close();
							largeObjOutputStream.close();
							largeObjOutputStream = null;
						}
					} else {
						// Without a large-object stream the encoded chunks go straight into the
						// transaction stream, and no separator check is made.
						try {
						while ((chars = inputStream.read(bytes, 0,
								bytes.length)) != -1) {
							if (chars != bytes.length) {
								byte bytesArr[] = new byte[chars];
								System.arraycopy(bytes, 0, bytesArr, 0, chars);
								transOutputStream.write(base64.encode(bytesArr)
										.getBytes());
							} else {
								transOutputStream.write(base64.encode(bytes)
										.getBytes());
							}
						}
						} finally {
							inputStream.close();
							bfile.close();
						}
					}
				} else {
					// For EMC_XDB the bytes are copied raw, one at a time, with no base64.
					// writePrefixTag becomes true once at least one byte is written, and the
					// prefix is then written after the file name.
					if (largeObjOutputStream != null) {
						boolean writePrefixTag = false;
						try {
							int chars = 0;
							byte temp[] = new byte[1];
							while ((chars = inputStream.read()) != -1) {
								temp[0] = (byte) chars;
								largeObjOutputStream.write(temp);
								writePrefixTag = true;
							}
							transOutputStream.write(getOnlyFileName(
									largeObjOutputStream, outPutFileFormat));
						} finally {
							bfile.close();
							largeObjOutputStream.close();
							largeObjOutputStream = null;
						}
						if (writePrefixTag) {
							transOutputStream.write(columnPrefix);
						}
					} else {
						// EMC_XDB output cannot carry BFILE content inline, so a missing
						// large-object stream is an error.
						throw new Exception(
								"The external large output stream is null");
					}
				}
			}
			break;
		case Types.BLOB:
			Blob blobData = sourceDataResultSet.getBlob(columnIndex);
			if (blobData != null) {
				BufferedInputStream is = new BufferedInputStream(
						blobData.getBinaryStream());
				// The outer finally closes the BLOB input stream on every path, including the
				// exception thrown when no XDB stream is given.
				try {
				if (!"EMC_XDB".equals(outPutFileFormat)) {
					int chars = 0;
					int target = 10000;
					int actual = target + (12 - target % 12);
					byte bytes[] = new byte[actual];
					if (largeObjOutputStream != null) {
						try {
							while ((chars = is
									.read(bytes, 0, bytes.length)) != -1) {
								String tempStr = null;
								if (chars != bytes.length) {
									byte bytesArr[] = new byte[chars];
									System.arraycopy(bytes, 0, bytesArr, 0,
											chars);
									tempStr = base64.encode(bytesArr);
									tempStr = isColumnSeparatorPartOfData(
											columnName, tempStr,
											columnSeparator,
											isBulKModeExtractEnabled,
											concatenatedColumnCout);
									largeObjOutputStream.write(tempStr
											.getBytes());
								} else {
									tempStr = base64.encode(bytes);
									tempStr = isColumnSeparatorPartOfData(
											columnName, tempStr,
											columnSeparator,
											isBulKModeExtractEnabled,
											concatenatedColumnCout);
									largeObjOutputStream.write(tempStr
											.getBytes());
								}
							}
							transOutputStream
									.write(getOnlyFileName(
											largeObjOutputStream,
											outPutFileFormat));
						} finally {
							largeObjOutputStream.close();
							largeObjOutputStream = null;
						}
					} else {
						while ((chars = is.read(bytes, 0, bytes.length)) != -1) {
							if (chars != bytes.length) {
								byte bytesArr[] = new byte[chars];
								System.arraycopy(bytes, 0, bytesArr, 0, chars);
								transOutputStream.write(base64.encode(bytesArr)
										.getBytes());
							} else {
								transOutputStream.write(base64.encode(bytes)
										.getBytes());
							}
						}
					}
				} else {
					if (largeObjOutputStream != null) {
						boolean writePrefixTag = false;
						try {
							int chars = 0;
							byte temp[] = new byte[1];
							while ((chars = is.read()) != -1) {
								temp[0] = (byte) chars;
								largeObjOutputStream.write(temp);
								writePrefixTag = true;
							}
							transOutputStream.write(getOnlyFileName(
									largeObjOutputStream, outPutFileFormat));
						} finally {
							largeObjOutputStream.close();
							largeObjOutputStream = null;
						}
						if (writePrefixTag) {
							transOutputStream.write(columnPrefix);
						}
					} else {
						throw new Exception(
								"The external large output stream is null");
					}
				}
				} finally {
					is.close();
				}
			}
			break;
		// toPlainString never uses exponent notation, so a value stored as 1E+3 is written "1000".
		// Scale is kept, so 1.50 stays "1.50".
		case Types.TINYINT:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
			// TODO:Depending on the target the scale needs to include the exp
			// value.
			bigDecimal = sourceDataResultSet
					.getBigDecimal(columnIndex);
			if (bigDecimal != null) {
				transOutputStream.write(bigDecimal.toPlainString());
			}
			break;
		case Types.BIGINT:
			bigDecimal = sourceDataResultSet
					.getBigDecimal(columnIndex);
			if (bigDecimal != null) {
				transOutputStream.write(bigDecimal.toPlainString());
			}
			break;
		// getBigDecimal here only detects SQL NULL. The value is written through getDouble, and
		// Double.toString switches to scientific notation at 10^7 and above, for example "1.0E7".
		case Types.REAL:
			bigDecimal = sourceDataResultSet.getBigDecimal(columnIndex);
			if (bigDecimal != null) {
				double doubleValue = sourceDataResultSet.getDouble(columnIndex);
				transOutputStream.write(Double.toString(doubleValue));
			}
			break;
		// Empty and null arrays write nothing. Non-empty values are encoded whole in memory, not
		// in chunks.
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
			byte[] bytes = sourceDataResultSet.getBytes(columnIndex);
			if (bytes != null && bytes.length > 0) {
				if (largeObjOutputStream != null) {
					try {
						largeObjOutputStream.write(base64.encode(bytes).getBytes());
						transOutputStream.write(getOnlyFileName(largeObjOutputStream, outPutFileFormat));
						largeObjOutputStream.close();
					} finally {
						largeObjOutputStream.close();
						largeObjOutputStream = null;
					}
				} else {
					transOutputStream.write(base64.encode(bytes).getBytes());
				}
			}
			break;
		// A column typed NULL adds nothing between the prefix and the suffix.
		case Types.NULL:
			transOutputStream.write("");
			break;
		case Types.BOOLEAN:
			// getBoolean returns a primitive, so SQL NULL is detected with wasNull and nothing is
			// written for it.
			Boolean booleanValue = sourceDataResultSet.getBoolean(columnIndex);
			if (sourceDataResultSet.wasNull()) {
				booleanValue = null;
			}
			if (booleanValue != null) {
				transOutputStream.write(booleanValue.toString());
			}
			break;
		// printHexBinary gives two upper-case hex digits per byte, so {0x0A, 0xFF} becomes "0AFF".
		case Types.BINARY:
			byte[] binary = sourceDataResultSet.getBytes(columnIndex);
			if (binary != null && binary.length > 0) {
				transOutputStream.write(DatatypeConverter.printHexBinary(binary));
			}
			break;
		case Types.LONGVARCHAR:
			stringValue = sourceDataResultSet.getString(columnIndex);
			if (stringValue != null) {
				// Unlike the CHAR branch, any non-null separator triggers the check, even a blank
				// one.
				if (columnSeparator != null) {
					stringValue = isColumnSeparatorPartOfData(columnName,
							stringValue, columnSeparator,
							isBulKModeExtractEnabled, concatenatedColumnCout);
				}
				if (largeObjOutputStream != null) {
					try {
						largeObjOutputStream.write(stringValue);
						transOutputStream.write(getOnlyFileName(
								largeObjOutputStream, outPutFileFormat));
						largeObjOutputStream.close();
					} finally {
						largeObjOutputStream.close();
						largeObjOutputStream = null;
					}
				} else {
					transOutputStream.write(stringValue);
				}
			}
			break;
		// The CLOB is read 1024 characters at a time. With a large-object stream each chunk is
		// checked for the separator, while direct output to the transaction stream is not checked.
		case Types.CLOB:
			Clob clobData = sourceDataResultSet.getClob(columnIndex);
			if (clobData != null) {
				BufferedReader reader = new BufferedReader(
						clobData.getCharacterStream());
				char[] charBytes = new char[1024];
				int count = 0;
				if (largeObjOutputStream != null) {
					try {
						String tempString = null;
						while ((count = reader.read(charBytes)) != -1) {
							tempString = new String(charBytes, 0, count);
							tempString = isColumnSeparatorPartOfData(
									columnName, tempString, columnSeparator,
									isBulKModeExtractEnabled,
									concatenatedColumnCout);
							largeObjOutputStream.write(tempString);
						}
						transOutputStream.write(getOnlyFileName(
								largeObjOutputStream, outPutFileFormat));
					} finally {
						largeObjOutputStream.close();
						largeObjOutputStream = null;
					}
				} else {
					while ((count = reader.read(charBytes)) != -1) {
						transOutputStream.write(new String(charBytes, 0, count));
					}
				}
			}
			break;
		case Types.DATE:
			Date date = null;
			try {
				date = sourceDataResultSet.getDate(columnIndex);
			} catch (NumberFormatException ne) {
				log.debug("Conversion Exception : Proceeding with NULL value for column "+ columnName + " Of table " + tableName);
				date = null;
				transOutputStream.write("");
			}

			// The format is chosen this way: EMC_XDB with retention gives yyyy-MM-dd, retention
			// alone gives yyyy-MM-dd plus " 00:00:00:000", and no retention gives the full date
			// format with milliseconds.
			if (date != null) {
				if (retentionSchedule != null) {
					date = addMonthsToDate(date, retentionSchedule);
				}
				if (useYYYYMMDDHHmmDateFormat) {
					transOutputStream.write(getColumnDateFormatForXdb().format(date).toString());
				} else {
					if (retentionSchedule != null) {
						transOutputStream.write(getColumnDateFormatForXdb().format(date).toString() + " 00:00:00:000");
					} else {
						transOutputStream.write(getColumnDateFormat().format(date).toString());
					}
				}
			}

			break;
		// Empty strings write nothing. The separator check runs only when the separator has
		// non-blank content, and stripping wins over the EMC_XDB CDATA wrapping.
		case Types.BIT:
		case Types.CHAR:
		case Types.VARCHAR:
			stringValue = sourceDataResultSet.getString(columnIndex);

			if (stringValue != null && stringValue.length() > 0) {
				if (columnSeparator != null
						&& columnSeparator.trim().length() > 0) {
					stringValue = isColumnSeparatorPartOfData(columnName,
							stringValue, columnSeparator,
							isBulKModeExtractEnabled, concatenatedColumnCout);
				}
				if (stripSpecialChar) {
					transOutputStream.write(stripSpecialChars(stringValue));
				} else {
					if ("EMC_XDB".equals(outPutFileFormat)) {
						transOutputStream.write("<![CDATA[" + stringValue + "]]>");
					} else {
						transOutputStream.write(stringValue);
					}
				}
			}
			break;
		case Types.TIME:
			Time time = sourceDataResultSet.getTime(columnIndex);
			if (time != null) {
				transOutputStream.write(getColumnTimeFormat().format(time)
						.toString());
			}
			break;
		case Types.TIMESTAMP:
			Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
			ResultSetMetaData metaData = sourceDataResultSet.getMetaData();
			// The metadata scale gives the number of fractional-second digits the column holds.
			int scale = metaData.getScale(columnIndex);
			if (timeStamp != null) {
				log.debug("In Types.TIMESTAMP tableName+columnName = " + tableName + columnName + " :: retentionSchedule = " + retentionSchedule);
				int fractionalSecondsPartTemp = timeStamp.getNanos();
				// nanoseconds as nine digits so leading zeros are kept
				String fractionalPartTemp = String.format("%09d", fractionalSecondsPartTemp);
				String fractionalSecondsPart = "";
				// Nanos of 5000000 give "005000000", and scale 3 keeps "005". A scale above 9
				// keeps all nine digits and pads with zeros.
				if (fractionalPartTemp.length() >= scale) {
					fractionalSecondsPart = fractionalPartTemp.substring(0, scale);
				} else {
					fractionalSecondsPart = fractionalPartTemp;
					for (int i = 1; i <= (scale - fractionalPartTemp.length()); i++) {
						fractionalSecondsPart = fractionalSecondsPart + "0";
					}
				}
				
				// The fraction is taken before this shift, because the month arithmetic rebuilds
				// the Timestamp from milliseconds and would drop the digits below a millisecond.
				if (retentionSchedule != null) {
					timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
				}
				
				if (useYYYYMMDDHHmmDateFormat) {
					transOutputStream.write(getColumnDateFormatForXdb().format(timeStamp).toString());
				} else {
					// Scale 0 writes whole seconds only, with no trailing dot.
					if (scale > 0) {
						transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString() + "."
								+ fractionalSecondsPart);
					} else {
						transOutputStream.write(getColumnTimestampFormat().format(timeStamp).toString());
					}
				}
			}
			break;
		// The column type name is expected as "OWNER.TYPE". Without a dot, owner and dataType stay
		// null and the text "null" appears in the tag.
		case Types.STRUCT:
			STRUCT strObj = null;
			Connection conn = null;
			String owner = null;
			String dataType = null;
			ResultSetMetaData rsmd = sourceDataResultSet.getMetaData();
			String colClassName = rsmd.getColumnClassName(columnIndex);
			String colTypeName = rsmd.getColumnTypeName(columnIndex);
			String[] colTypeNameArr = colTypeName.split("\\.");

			if (colTypeNameArr.length > 1) {
				owner = colTypeNameArr[0] != null ? colTypeNameArr[0] : "";
				dataType = colTypeNameArr[1];
			}

			// The value is cast to Oracle's STRUCT, and the connection it reports is reused to
			// describe its attributes.
			strObj = (STRUCT) sourceDataResultSet.getObject(columnIndex);

			if (strObj != null) {
				conn = strObj.getJavaSqlConnection();
				// The struct is wrapped in the UDD markers, then in an element named after its
				// type, with DATATYPE and JAVATYPE attributes. handleStruct writes the attributes
				// inside it.
				transOutputStream.write(INFORMATICA_UDD_START);
				transOutputStream.write("<" + dataType + " DATATYPE=\"" + owner
						+ "." + dataType + "\"" + " JAVATYPE=\"" + colClassName
						+ "\">");
				handleStruct(conn, colTypeName, strObj, owner,
						transOutputStream);
				transOutputStream.write("</" + dataType + ">");
				transOutputStream.write(INFORMATICA_UDD_END);
			}
			break;
		// Other types are written with toString and no escaping or separator check.
		default:
			if (sourceDataResultSet.getObject(columnIndex) != null) {
				transOutputStream
						.write(sourceDataResultSet.getObject(columnIndex)
								.toString());
			}

			break;
		}// end switch

		// The suffix follows the same non-blank rule as the prefix for EMC_XDB, but without the
		// BLOB exception.
		if ("EMC_XDB".equals(outPutFileFormat)) {
			if (sourceDataResultSet.getObject(columnIndex) != null
					&& sourceDataResultSet.getObject(columnIndex).toString()
							.trim().length() != 0) {
				transOutputStream.write(columnSuffix);
			}
		} else {
			transOutputStream.write(columnSuffix);
		}
	}

	public String getFileNameWithPath(AMFileOutputStream outputStream) {
		String fileNameWithPath = outputStream.getPathFileName();
		return fileNameWithPath;
	}

	/**
	 * @return the bundleFlag, if not set will return default value as false
	 */
	public boolean isBundleFlag() {
		// Only stores the flag. Nothing in this class reads it.
		return bundleFlag;
	}

	/**
	 * @param bundleFlag
	 */
	public void setBundleFlag(boolean bundleFlag) {
		this.bundleFlag = bundleFlag;
	}

	/**
	 * This method is to get rid of special characters in the data
	 */
	public String stripSpecialChars(String stringValue) {
		int i = 0;
		String newStr = "";
		// A string whose only byte is NUL returns empty. Characters from 0x80 upward are dropped
		// along with control characters. For example, "A\tB"
		// becomes "AB".
		if ((stringValue.getBytes().length == 1)
				&& (stringValue.getBytes()[0] == 0)) {
			;// a single NUL byte yields an empty string
		} else {
			char codeChar;
			byte[] byteArray = stringValue.getBytes();

			for (i = 0; i < stringValue.length(); i++) {
				codeChar = stringValue.charAt(i);
				// Strip off control and Non-ASCII characters
				if (codeChar > 31 && codeChar < 128)
					newStr = newStr + codeChar;
			}
		}
		return newStr;
	}

	/**
	 * Returns the data unchanged when the check passes, so callers can assign the result in one
	 * step.
	 */
	private String isColumnSeparatorPartOfData(String columnName, String data,
			String columnSeparator, boolean bulkModeEnabled,
			int concatenatedColumnCout) {
		boolean isColumnSeparatorPartOfData = false;
		// In bulk mode the value is split on the separator taken literally, and trailing
		// empty pieces are dropped. With "@@" and an expected count of 3, "a@@b@@c" passes and
		// "a@@b@@c@@d" throws. Outside bulk mode the separator is matched literally, and any
		// occurrence throws.
		if (bulkModeEnabled) {
			String[] columnData = data.split(Pattern.quote(columnSeparator));
			if (columnData.length > concatenatedColumnCout) {
				log.info("Expected no of concatenated columns "+ concatenatedColumnCout + " Actual concatenated columns"+ columnData.length);
				log.info("Column Sperator is present in  "+data );
				isColumnSeparatorPartOfData = true;
			}

		} else {
			if (data.indexOf(columnSeparator) != -1) {
				isColumnSeparatorPartOfData = true;
			}
		}

		if (isColumnSeparatorPartOfData) {
			// The exception is unchecked, so it passes through handleType without being declared
			// and ends the column write.
			throw new RuntimeException(
					"The BCP column separator is part of "
							+ columnName
							+ " column data. Change the column separator to be unique.");
		}
		return data;

	}

	/**
	 * Describes the Oracle object type by name over the connection, then writes one element per
	 * attribute. Metadata columns are 1-based and the attributes array is 0-based, hence i + 1
	 * against i.
	 */
	public void handleStruct(Connection con, String type_Name, Struct javaStrcut, String owner, ArchiveOutputStream transOutputStream) throws Exception {

		if (javaStrcut != null) {
			StructDescriptor desc = StructDescriptor.createDescriptor(type_Name,
					con);
			ResultSetMetaData md = desc.getMetaData();
			int numAttrs = desc.getLength();
			javaStrcut.getClass().getName();
			Object[] objArr = new Object[] {};

			// The attribute values come in declaration order, matching the descriptor's metadata
			// columns.
			objArr = javaStrcut.getAttributes();
			javaStrcut.getSQLTypeName();

			for (int i = 0; i < numAttrs; i++) {
				String attr_name = md.getColumnName(i + 1);
				int attr_type = md.getColumnType(i + 1);
				String attr_typeName = md.getColumnTypeName(i + 1);
				// Each attribute's type name is split the same way as the column's, so "HR.ADDR_T"
				// gives owner "HR" and the tag name "ADDR_T".
				String[] typeNameArr = attr_typeName.split("\\.");
				owner = null;
				if (typeNameArr.length > 1) {
					owner = typeNameArr[0] != null ? typeNameArr[0] : "";
					attr_typeName = typeNameArr[1];
				}

				String colType = "";
				// Class.toString gives "class java.math.BigDecimal", and cutting after the last
				// space leaves "java.math.BigDecimal". A null attribute leaves JAVATYPE empty.
				if (objArr[i] != null) {
					colType = objArr[i].getClass().toString();
					colType = colType.substring(colType.lastIndexOf(" ") + 1);
				}

				// Nested objects and arrays open an element here and recurse. The branch for type
				// code 2003 casts the attribute to ARRAY and hands it to handleArray.
				if ((attr_type == Types.STRUCT) || (attr_type == 2003)) {

					transOutputStream.write("<" + attr_name + " DATATYPE=\""
							+ attr_typeName + "\"" + " JAVATYPE= \"" + colType
							+ "\">");

					if (attr_type == Types.STRUCT)
					{
						// The shortened name lacks the owner, so the full metadata type name is
						// fetched again for the nested descriptor lookup.
						attr_typeName = md.getColumnTypeName(i + 1);
						STRUCT oraStruc = (STRUCT) objArr[i];
						handleStruct(con, attr_typeName, oraStruc, null,
								transOutputStream);
						transOutputStream.write("</" + attr_name + ">");
					}
					if (attr_type == 2003) {
						attr_typeName = md.getColumnTypeName(i + 1);
						ARRAY oraArray = (ARRAY) objArr[i];
						handleArray(con, attr_typeName, oraArray,
								transOutputStream);
						transOutputStream.write("</" + attr_name + ">");

					}
				} else {
					switch (attr_type) {
					case Types.TIMESTAMP:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + colType + "\"" + ">");
						if (objArr[i] != null) {

							// The attribute's string form is parsed back with DateUtil.getDate and
							// written in the shared millisecond date format.
							Timestamp timeStamp = new Timestamp(DateUtil.getDate(objArr[i].toString()).getTime());
							transOutputStream.write(getColumnDateFormat().format(timeStamp).toString());
						}
						transOutputStream.write("</" + attr_name + ">");
						break;
					case Types.DATE:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + colType + "\">");

						if (objArr[i] != null) {
							Timestamp timeStamp = new Timestamp(DateUtil.getDate(objArr[i].toString()).getTime());
							transOutputStream.write(getColumnDateFormat().format(timeStamp).toString());
						}
						transOutputStream.write("</" + attr_name + ">");
						break;
					case Types.BLOB:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + colType + "\">");
						handleUDTBLOB(objArr[i], transOutputStream);
						transOutputStream.write("</" + attr_name + ">");
						break;
					case Types.CLOB:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + colType + "\">");
						handleUDTCLOB(objArr[i], transOutputStream);
						transOutputStream.write("</" + attr_name + ">");
						break;

					case OracleTypes.RAW:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + "RAW" + "\">");
						handleUDTRAW(objArr[i], transOutputStream);
						transOutputStream.write("</" + attr_name + ">");
						break;
					// Only the attribute value is escaped. Element names and the DATATYPE and
					// JAVATYPE values are written as they are.
					default:
						transOutputStream.write("<" + attr_name
								+ " DATATYPE=\"" + attr_typeName + "\""
								+ " JAVATYPE=\"" + colType + "\">"
								+ (objArr[i] != null ? escapeXml(objArr[i].toString()) : "")
								+ "</" + attr_name + ">");
						break;
					}
				}
			} // for

		}

	}

	/**
	 * "&" is replaced first, so the entities made by the later replacements are not escaped again.
	 * "a<b&c" becomes "a&lt;b&amp;c", and quotes are left as they are.
	 */
	static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Walks the array's Oracle datums and writes STRUCT elements as nested typed elements and CHAR
	 * elements as text elements. Any other datum, null included, writes nothing.
	 */
	public void handleArray(Connection con, String type_Name,
			ARRAY javaArray, ArchiveOutputStream transOutputStream)
			throws Exception {

		if (javaArray != null) {
			Struct structObj = null;

			String attr_Name = null;
			javaArray.getDescriptor();
			Datum[] datum;
			String objName = null;
			datum = javaArray.getOracleArray();

			String strObj = null;
			CHAR chrValue = null;
			for (int i = 0; i < datum.length; i++) {
				Object object = datum[i];
				if (object instanceof STRUCT) {
					structObj = (Struct) datum[i];
					attr_Name = structObj.getSQLTypeName();
					objName = structObj.getClass().getName();
					transOutputStream.write("<" + attr_Name + " DATATYPE=\""
							+ attr_Name + "\"" + " JAVATYPE= \"" + objName
							+ "\">");
					handleStruct(con, attr_Name, structObj, null, transOutputStream);
					transOutputStream.write("</" + attr_Name + ">");
				}
				// The element name is the datum's Java class name, and the text is written without
				// escaping.
				if (object instanceof CHAR) {
					strObj = object.toString();
					objName = "java.lang.String";
					attr_Name = object.getClass().getName();
					transOutputStream.write("<" + attr_Name + " DATATYPE=\""
							+ attr_Name + "\"" + " JAVATYPE= \"" + objName
							+ "\">" + strObj + "</" + attr_Name + ">");
				}

			}
		}
	}

	/**
	 * Streams the whole CLOB in 1024-character chunks, with no escaping or separator check. A null
	 * value writes nothing.
	 */
	public void handleUDTCLOB(Object clobObj, ArchiveOutputStream transOutputStream)
			throws Exception {
		Clob clobData = (Clob) clobObj;

		if (clobData != null) {
			BufferedReader reader = new BufferedReader(clobData
					.getCharacterStream());
			char[] charBytes = new char[1024];
			int count = 0;
			while ((count = reader.read(charBytes)) != -1) {
				transOutputStream.write(new String(charBytes, 0, count));
			}
		}
	}

	public void handleUDTBLOB(Object blobObj, ArchiveOutputStream transOutputStream)
			throws Exception {
		// The cast requires a java.sql.Blob, and a null attribute writes nothing between its tags.
		Blob blobData = (Blob) blobObj;

		if (blobData != null) {
			// The value is encoded as a whole, as the VARBINARY branch does.
			transOutputStream.write(base64.encode(blobData.getBytes(1, (int) blobData.length())));
		}
	}

	public void handleUDTRAW(Object obj, ArchiveOutputStream transoutputStream)
			throws Exception {
		if (obj != null) {
			RAW rawData = new RAW(obj);
			transoutputStream.write(rawData.stringValue());
		}
	}

	/**
	 * Fetched lazily without a platform id, unlike the DAO lookups elsewhere in this class, which
	 * pass homePlatformId.
	 */
	protected JobDAO getJobDao() {
		if (jobDao == null) {
			jobDao = (JobDAO) AMBeanFactory.get("jobDao");
		}
		return jobDao;
	}

	/**
	 * Built from getClass, so subclasses log under their own class name.
	 */
	protected transient Log log = LogFactory.getLog(getClass());

	/**
	 * The message is logged locally first, then stored as a job step log row through JobDAO.
	 */
	protected void logToDB(int jobStepId, String message) {
		log.info(message);
		getJobDao().insertJobStepLog(jobStepId, message);
	}

	/**
	 * Adds the months to the timestamp.
	 * 
	 * @param timestamp
	 * @param months
	 * @return the shifted timestamp
	 */
	public Timestamp addMonthsToTimestamp(Timestamp timestamp, int months) {
		// Calendar.add clamps the day to the target month's length, so a 31st plus one month lands
		// on the last day of a shorter month. The result keeps only millisecond precision, in the
		// default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		cal.add(Calendar.MONTH, months);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Adds the months to the date.
	 * 
	 * @param date
	 * @param months
	 * @return the shifted date
	 */
	private Date addMonthsToDate(Date date, int months) {
		// Same month arithmetic as for timestamps. It returns a plain java.util.Date whatever
		// subtype was passed in.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, months);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Called only from the TIMESTAMPTZ branch, and it changes the same shared formatter the other
	 * getters use.
	 */
	private SimpleDateFormat getTimestampFormat() {
		if (simpleDateFormatForDB == null) {
			simpleDateFormatForDB = new SimpleDateFormat();
		}
		// S is the millisecond field in SimpleDateFormat, so three millisecond digits are
		// followed by three zeros. For example, 45 ms is written as "045000".
		simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS'000'");
		return simpleDateFormatForDB;
	}

	/**
	 * Splits the statement on "###DERIVED_COLUMN_SEPARATOR###" and counts the pieces each part
	 * yields when split on the literal separator. For example, "a||'@@'||b||'@@'||c" with "@@"
	 * gives 3. Ten entries of 1 are then appended.
	 */
	public List<Integer> getConcatenatedColumnCount(String sqlStmt,String columnSeparator) {
		List<Integer> concatenatedColumnList = new ArrayList<Integer>();
		// Returns null when the separator is null, absent, or first found at index 0 or 1.
		if (columnSeparator != null && sqlStmt.indexOf(columnSeparator) > 1) {
			try {
				String[] columnArray = sqlStmt.split("###DERIVED_COLUMN_SEPARATOR###");
				for (int i = 0; i < columnArray.length; i++) {
					String[] derivedColumnArray = columnArray[i]
							.split(Pattern.quote(columnSeparator));
					concatenatedColumnList.add(derivedColumnArray.length);
				}
				// pad with ten entries of a single column each
				for (int i = 0; i < 10; i++) {
					concatenatedColumnList.add(1);
				}

			} catch (Throwable t) {
				t.printStackTrace();
				log.error("Error in getConcatenatedColumnCount", t);

			}
			return concatenatedColumnList;
		}
		return null;
	}

	/**
	 * Prints the counts for a sample statement. It has fourteen "@@"-joined expressions and no
	 * derived-column marker, so it prints 14 for index 0 and then 1 for indexes 1 to 10.
	 */
	public static void main(String[] args) {
		String sqlstmt = "SELECT  \"A\".\"EMPLOYEE_ID\" ||"
				+ "'@@'"
				+ "|| \"A\".\"FIRST_NAME\" ||'@@'|| \"A\".\"LAST_NAME\" ||'@@'|| \"A\".\"EMAIL\" ||'@@'|| \"A\".\"PHONE_NUMBER\" ||'@@'||DECODE ( A.\"HIRE_DATE\",null,'',TO_CHAR (A.\"HIRE_DATE\",'DD-MON-YYYY HH24:MI:SS')||':000')"
				+ " ||"
				+ "'@@'"
				+ "|| \"A\".\"JOB_ID\" ||'@@'|| \"A\".\"SALARY\" ||'@@'|| \"A\".\"MANAGER_ID\" ||'@@'|| \"A\".\"DEPARTMENT_ID\" ||'@@'|| \"A\".\"SSN\" ||'@@'|| \"A\".\"GENDER\" ||'@@'|| \"A\".\"BONUS\" ||'@@'|| \"A\".\"COMMISSION\" FROM SHA_AM_STG.\"AA_M143_38\" A";

		List<Integer> concatenatedColumn = new CopyTableDataToFileDAOImpl().getConcatenatedColumnCount(sqlstmt,"@@");
		for (int i = 0; i < concatenatedColumn.size(); i++) {
			System.out.println("no of columns in column " + i + " = "
					+ concatenatedColumn.get(i));
		}
	}

}
