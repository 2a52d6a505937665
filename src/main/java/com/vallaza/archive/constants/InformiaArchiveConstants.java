/*
 * Holds the shared string and number constants for the archive code: attribute and property key
 * names looked up by exact text, int defaults paired with some keys, step and report display
 * names, separators, and date patterns. The interface adds these to everything in
 * InformiaConstants, so any class that implements or names it sees both sets. Interface fields are
 * implicitly public, static and final, so the mixed modifiers below change nothing. Nothing here
 * runs or holds state; each value matters only where other code compares, formats or splits with
 * it.
 */
package com.vallaza.archive.constants;

import com.vallaza.constants.InformiaConstants;

public interface InformiaArchiveConstants extends InformiaConstants {
    /**
     * The three interim-analysis choices are compared as text; the after-GC choice carries the
     * value AFTER_UPDATE, so code matching on the setting must test for that string, not one built
     * from the constant's name.
     */
    final String ANALYZE_INTERIM_BOTH = "BOTH";
    final String ANALYZE_INTERIM_AFTER_INSERT = "AFTER_INSERT";
    final String ANALYZE_INTERIM_AFTER_GC = "AFTER_UPDATE";
    final String WHERE_BUSINESS_RULE_TYPE = "W";
    final String FULL_BUSINESS_RULE_TYPE = "F";
    final String LOOP_BUSINESS_RULE_TYPE = "L";
    final String SET_BUSINESS_RULE_TYPE = "S";
    final String INLINE_BUSINESS_RULE_TYPE = "I";
    final String DEFINITION_ID = "DEFINITION_ID";
    final String ENTITY_ID = "ENTITY_ID";
    final String USE_ROWID = "USE_ROWID";
    final String USE_ORACLE_DELETE_DOP = "USE_ORACLE_DELETE_DOP";
    final String USE_STAGING = "USE_STAGING";
    final String USE_STAGING_USER_TO_DELETE = "USE_STAGING_USER_TO_DELETE";
    final String DBLINK_NAME = "DBLINK_NAME";
    final String USE_DBLINK = "USE_DBLINK";
    final String DISABLE_TRIGGERS = "DISABLE_TRIGGERS";
    final String COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
    final String ANALYZE_INTERIM = "ANALYZE_INTERIM";
    final String ANALYZE_ESTIMATE_PERCENT = "ANALYZE_ESTIMATE_PERCENT";
    final String DROP_INDEX = "DROP_INDEX";
    /**
     * APPS_SCHEMA_NAME, APPS_USERNAME and APPS_SCHEMA_NAME_ATTR all hold APPS_USERNAME, so a
     * lookup through any of the three reads the same attribute.
     */
    final String APPS_SCHEMA_NAME = "APPS_USERNAME";
    final String STAGING_SCHEMA_NAME = "STAGING_USERNAME";
    final String ADMIN_SCHEMA_NAME = "ADMIN_USERNAME";
    final String SUPPORT_SOURCE_STRUCTURE = "SUPPORT_SOURCE_STRUCTURE";
    /**
     * Both staging tablespace constants resolve to STAGING_TABLESPACE, so the data and index
     * settings come from one attribute; likewise DB2_INDEX_TABLE_SPACE and INDEX_TABLE_SPACE both
     * hold INDEX_TABLESPACE.
     */
    final String STAGING_DATA_TABLE_SPACE = "STAGING_TABLESPACE";
    final String STAGING_INDEX_TABLE_SPACE = "STAGING_TABLESPACE";
    final String DB2_INDEX_TABLE_SPACE = "INDEX_TABLESPACE";
    final String COMMIT_INTERVAL_INSERT = "COMMIT_INTERVAL_INSERT";
    final String COMMIT_INTERVAL_DELETE = "COMMIT_INTERVAL_DELETE";
    final String FETCH_SIZE = "FETCH_SIZE";
    final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
    final String EXTERNAL_LARGE_OBJECTS = "EXTERNAL_LARGE_OBJECTS";
    final String REP_DIRECTORY = "REP_DIRECTORY";
    final String SSA_SCT_DIRECTORY = "SSA_SCT_DIRECTORY";
    final String STORAGE_TYPE = "STORAGE_TYPE";
    final String EMC_XDB = "EMC_XDB";
    final String CENTERA_HOST = "CENTERA_HOST";
    final String SEAMLESS_ACCESS_DATA_REP_ID = "SEAMLESS_ACCESS_DATA_REP_ID";
    final String REF_DATA_REP_ID = "REF_DATA_REP_ID";
    final String INCLUDE_REF_DATA = "INCLUDE_REF_DATA";
    final String SEAMLESS_ACCESS_REQD = "SEAMLESS_ACCESS_REQD";
    final String BUNDLE = "BUNDLE";
    final String COMPRESS_FILE = "COMPRESS_FILE";
    final String DELIMITER_FILE_ROW_SEP = "DELIMITER_FILE_ROW_SEP";
    final String DELIMITER_FILE_COL_SEP = "DELIMITER_FILE_COL_SEP";
    final String DELIMITER_FILE_ARRAY_SEP = "DELIMITER_FILE_ARRAY_SEP";
    final String PRODUCT_INSTALL_DATE = "PRODUCT_INSTALL_DATE";
    final String ENABLE_DB_TRACE = "ENABLE_DB_TRACE";
    final String DB_TRACE_LEVEL = "DB_TRACE_LEVEL";
    final String DBLINK_TO_PROD = "DBLINK_TO_PROD";
    final String DBLINK_TO_HOME = "DBLINK_TO_HOME";
    /**
     * The default row separator is a real newline character, unlike NEW_LINE_CHAR further down,
     * which is the two-character text backslash-n.
     */
    final String DEFAULT_DELIMITER_FILE_ROW_SEP = "\n";
    final String DEFAULT_DELIMITER_FILE_COL_SEP = ",";
    final String DEFAULT_DELIMITER_FILE_ARRAY_SEP = "$";
    final String FAS = "FAS";
    final String DELIMITER_FILE = "DELIMITER_FILE";
    /**
     * Equals 2^30, that is 1024 * 1024 * 1024; it fits in an int, but doubling it gives 2^31, one
     * past Integer.MAX_VALUE, and overflows to a negative number.
     */
    final int DEFAULT_MAX_FILE_SIZE = 1073741824;
    final String DATA_TABLE_SPACE = "DATA_TABLESPACE";
    final String INDEX_TABLE_SPACE = "INDEX_TABLESPACE";
    final String IN_PARAM = "IN";
    final String OUT_PARAM = "OUT";
    /**
     * Parameter modes are matched as these exact words, and the in-out mode carries a single space
     * between IN and OUT.
     */
    final String INOUT_PARAM = "IN OUT";
    final String ARCHIVE_ONLY = "ARCHIVE_ONLY";
    final String PURGE_ONLY = "PURGE_ONLY";
    final String ARCHIVE_PURGE = "ARCHIVE_PURGE";
    final String JOB_RESTORE = "JOB_RESTORE";
    final String TXN_RESTORE = "TXN_RESTORE";
    final String FULL_RESTORE = "FULL_RESTORE";
    final String APPS_USERNAME = "APPS_USERNAME";
    final String CUST_ATTR1 = "CUST_ATTR1";
    /**
     * A full display name rather than a key, so any comparison against it must match the whole
     * sentence character for character.
     */
    final String LEGACYFAS_TO_FAS_MIGRATION = "File Archive 5.3.x to Optimized File Archive Data Migration";
    final String INCLUDE_DOCUMENT_INTERNAL = "INTERNAL";
    final String INCLUDE_DOCUMENT_EXTERNAL = "EXTERNAL";
    /**
     * With Java-style pattern letters, yyyyMMdd gives eight digits with no separators, which keeps
     * dots and dashes out of file names built from it.
     */
    final String DATE_FORMAT_FOR_FILE = "yyyyMMdd";
    final String TIME_FORMAT = "HH.mm.ss.SSS";
    final String DATE_FORMAT_FOR_DATA = "yyyy-MM-dd-HH.mm.ss.SSS";
    /**
     * The SAND variants use MM, SS and NNN for the time part instead of the Java letters in the
     * pattern above, so the two strings are not interchangeable even though they describe a
     * similar layout.
     */
    final String DATE_FORMAT_FOR_DATA_FOR_SAND = "yyyy-MM-dd-HH.MM.SS.NNN";
    final String DATE_AND_TIME_FORMAT_FOR_DATA = "yyyy-MM-dd-HH.mm.ss";
    final String DATE_FORMAT_FOR_TIMESTAMP = "yyyy-MM-dd-HH.mm.ss.SSSSSS";
    final String DATE_FORMAT_FOR_TIMESTAMP_SAND = "yyyy-mm-dd-HH.MM.SS.NNNNNN";
    final String DATE_FORMAT_FOR_XDB_DATA = "yyyy-MM-dd";
    final String DATE_TIMESTAMP_FORMAT_FOR_PC = "A  26 YYYY-MM-DD-HH24.MI.SS.US";
    final String FILE_TYPE_DAT = "DAT";
    final String FILE_TYPE_XML = "XML";
    final String UNDERSCORE = "_";
    final String COMMA = ",";
    final String DOT = ".";
    final String SPACE = " ";
    final String HASH = "#";
    /**
     * Report names are display text matched exactly, so changing a capital letter or a space here
     * changes which report a lookup finds.
     */
    final String ROWCOUNT_REPORT_NAME = "Rowcount Report";
    final String FILE_RESTORE_ROWCOUNT_REPORT_NAME = "View Row Count";
    final String SIMULATION_REPORT_NAME = "Simulation Report";
    final String SUMMARY_REPORT_NAME = "Summary Report";
    final String DETAIL_REPORT_NAME = "Detail Report";
    final String ROWCOUNT_VALIDATION_REPORT_NAME = "View Row Count Report";
    final String JOB_STATUS_REPORT = "View Job Status Report";
    final String FILE_ARCHVIE_JOB_STATUS_REPORT = "View File Archive Job Status Report";
    final String RETENTION_SUMMARY_REPORT_NAME = "Retention Expiry Summary Report";
    final String RETENTION_DETAIL_REPORT_NAME = "Retention Expiry Detail Report";
    final String RETENTION_CALCULATION_REPORT = "Retention Modification Report";
    final String KEYWORD_SEARCH_EXPORT_REPORT_NAME = "Keyword Search Results";
    final String INSERT_DOP = "PARALLEL_DEGREE_INSERT";
    final String UPDATE_DOP = "PARALLEL_DEGREE_UPDATE";
    final String DELETE_DOP = "PARALLEL_DEGREE_DELETE";
    /**
     * These step names also appear inside DEFAULT_STEPS with identical spelling, which lets an
     * entry from that list be compared to them with equals.
     */
    final String CREATE_INTERIM_STEP = "CREATE INTERIM TABLE";
    final String INSERT_INTERIM_STEP = "INSERT INTO INTERIM TABLE";
    final String INSERT_INTO_TABLE_STEP = "INSERT INTO TABLE";
    final String DELETE_FROM_APPS_STEP = "DELETE FROM APPS";
    final String RUN_PROCEDURE_STEP = "RUN PROCEDURE";
    final String UPDATE_APPS_TABLE_STEP = "UPDATE APPS TABLE";
    /**
     * Seven step names in this order, from dropping the interim table to deleting from apps; DROP
     * INTERIM TABLE, UPDATE INTERIM TABLE and CREATE TABLE have no separate constant. final fixes
     * only the array reference, so its elements can still be reassigned and every user shares the
     * one array.
     */
    final String DEFAULT_STEPS[] = { "DROP INTERIM TABLE", "CREATE INTERIM TABLE", "INSERT INTO INTERIM TABLE", "UPDATE INTERIM TABLE", "CREATE TABLE", "INSERT INTO TABLE", "DELETE FROM APPS" };
    final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
    final String ROLE_TYPE = "C";
    final String SBL_FROM = "SBL_FROM";
    final String TEMP_FOLDER_LOCATION = "SBL_SERVER";
    final String SBL_TO = "SBL_TO";
    final String SYNCHRONOUS_MODE = "SYNCHRONOUS_MODE";
    final String SBL_FILE_SERVER = "SBL_FILE_SERVER";
    final String VALLAZA_ROWNUM = "VALLAZA_ROWNUM";
    final String VALLAZA_ROWID = "VALLAZA_ROWID";
    final String APPS_SCHEMA_NAME_ATTR = "APPS_USERNAME";
    final int MAX_ACTIVE_CONNECTIONS = 100;
    final String PARALLEL_TRANSACTION_RESTORE = "PARALLEL_TRANSACTION_RESTORE";
    final String REF = "REF";
    final String WEB = "/web";
    final String ROWID = "ROWID";
    final String XSL = "XSL";
    final int APP_ENTITY_TABLE_ID_NOT_IN_USE = 0;
    final String DBO = "dbo";
    final String OUTPUT_FILE_FORMAT = "OUTPUT_FILE_FORMAT";
    final String OUTPUT_FILE_FORMAT_BCP = "BCP";
    final String OUTPUT_FILE_FORMAT_XML = "XML";
    final String OUTPUT_FILE_FORMAT_XDB_XML = "XDB_XML";
    final String FILE_TYPE_BCP = "BCP";
    /**
     * The dotted lower-case keys name properties, while the STR_ constants below hold upper-case
     * names for the same five BCP separators and affixes; a value stored under one form is not
     * found by a lookup with the other.
     */
    final String INFORMIA_BCP_COLUMN_SEPARATOR = "informia.bcp.columnSeparator";
    final String INFORMIA_BCP_ROW_SEPARATOR = "informia.bcp.rowSeparator";
    final String INFORMIA_BCP_ARRAY_SEPARATOR = "informia.bcp.arraySeparator";
    final String INFORMIA_BCP_COLUMN_SUFFIX = "informia.bcp.columnSuffix";
    final String INFORMIA_BCP_COLUMN_PREFIX = "informia.bcp.columnPrefix";
    final String INFORMIA_VALIDATE_ROWCOUNT_BEFORE_DELETE = "informia.validateRowCountBeforeDelete";
    final String STR_INFORMIA_BCP_COLUMN_SEPARATOR = "INFORMIA_BCP_COLUMN_SEPARATOR";
    final String STR_INFORMIA_BCP_ROW_SEPARATOR = "INFORMIA_BCP_ROW_SEPARATOR";
    final String STR_INFORMIA_BCP_ARRAY_SEPARATOR = "INFORMIA_BCP_ARRAY_SEPARATOR";
    final String STR_INFORMIA_BCP_COLUMN_SUFFIX = "INFORMIA_BCP_COLUMN_SUFFIX";
    final String STR_INFORMIA_BCP_COLUMN_PREFIX = "INFORMIA_BCP_COLUMN_PREFIX";
    /**
     * The default BCP separators are multi-character sequences, so splitting on them must treat
     * the whole sequence as one token rather than as a set of single characters.
     */
    final String DEFAULT_BCP_ROW_SEPARATOR = "%#%#";
    final String DEFAULT_BCP_COLUMN_SEPARATOR = "#@%";
    /**
     * Three single-character strings: a dollar sign, a space and an asterisk.
     */
    final String INVALID_SEPARATORS[] = { "$", " ", "*" };
    final String DEFAULT_VIRTUAL_VIEW_COLUMN_SEPARATOR = "=&COL_SEPARATOR";
    /**
     * Under the XML standard, text between these two markers is not parsed as markup, and the
     * first ]]> inside the wrapped text ends the section early.
     */
    final String CDATA_START = "<![CDATA[";
    final String CDATA_END = "]]>";
    /**
     * Both hold a backslash followed by a letter, two characters each, not the newline or
     * carriage-return characters themselves.
     */
    final String NEW_LINE_CHAR = "\\n";
    final String CR_CHAR = "\\r";
    final String EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    final String ILM_ARCHIVE_CONTAINER_REPOSITORY = "ILM_ARCHIVE_CONTAINER_REPOSITORY";
    final String TABLE_OWNER_SCHEMA = "TAB_OWNER_SCHEMA";
    final String LEGACY_ADAPTER = "LEGACY_ADAPTER";
    final String INFORMIA_STRIP_SPECIAL_CHARS = "informia.stripSpecialChars";
    final String PARALLEL_ENTITY_RUN = "PARALLEL_ENTITY_RUN";
    final String USE_ROW_ID_FOR_FILE_GEN = "USE_ROW_ID_FOR_FILE_GEN";
    final String INFORMIA_ARCHIVE = "INFORMIA_ARCHIVE";
    /**
     * Process and product ids are kept as strings, so they compare with equals against other
     * strings, not numerically.
     */
    final String ARCHIVE_CRAWLER_PROCESS_ID = "21";
    final String MOVE_EXTERNAL_ATTACHMENTS_PROCESS_ID = "2587";
    final String EXTERNAL_STORAGE_PROCESS_ID = "24";
    /**
     * DEFAULT_DASHBOARD_TABLES below is the int fallback that goes with this property key.
     */
    final String DASHBOARD_TABLES_PARAM = "informia.dashboardTables";
    final int DEFAULT_DASHBOARD_TABLES = 100;
    final String COPY_TO_STAGING = "COPY_TO_STAGING";
    final String COPY_TO_DESTINATION = "COPY_TO_DESTINATION";
    final String ARCHIVE_PRODUCT_ID = "3";
    final String SOURCE_REP_TYPE_ID = "1";
    final String DEST_REP_TYPE_ID = "2";
    final String PLATFORM_NAME_FOR_DIGITAL_RECORDS = "DIGITAL_RECORDS";
    final String PROCESS_NAME_FOR_DIGITAL_RECORDS = "ARC_STRUCTURED_DIGITAL_RECS";
    final String PROCESS_NAME_FOR_EXTERNAL_ATTACHMENTS = "LOAD_EXTERNAL_ATTACHMENTS";
    final String ARCHIVING_DIGITAL_ASSETS = "ArchivingDigitalAssets";
    final String MAXFILESIZE = "MAXFILESIZE";
    final String FILECOUNT = "FILECOUNT";
    final String ADDFILECOUNTTONAME = "ADDFILECOUNTTONAME";
    final String OPEN = "OPEN";
    final String CURRFILESIZE = "CURRFILESIZE";
    final String PATHNAME = "PATHNAME";
    final String FILENAME = "FILENAME";
    final String EXTENSION = "EXTENSION";
    final String BUFFSIZE = "BUFFSIZE";
    final String AND = "AND";
    final String ARCHIVE_DATASET = "ARCHIVE_DATASET";
    final String ATTACHMENT_DOMAIN = "ATTACHMENT_DOMAIN";
    final String ATTACHMENT_STORE = "ATTACHMENT_STORE";
    final String ATTACHMENT_DATASET = "ATTACHMENT_DATASET";
    final String ARCHIVE_DATASET_PATH = "ARCHIVE_DATASET_PATH";
    final String OUTGOING_DIRECTORY = "OUTGOING_DIRECTORY";
    final String INCOMING_DIRECTORY = "INCOMING_DIRECTORY";
    public static final String xDB_DATASET_PATH = "xdbDatasetPath";
    /**
     * The xDB block pairs property keys with int defaults: the ticket polling time defaults to 5
     * and the server inactive time to 1800000.
     */
    public static final String XDB_TICKET_FILE_POLING_TIME_IN_SECONDS = "informia.xdbTicketFilePolingTimeInSeconds";
    public static final int DEFAULT_XDB_SERVER_MAX_INACTIVE_TIME = 1800000;
    public static final String XDB_SERVER_MAX_INACTIVE_TIME_PROPERTY = "informia.xdbMaxInactiveTimeInMinutes";
    public static final int DEFAULT_XDB_RESPONSE_TICKET_POLING_TIME_IN_SECONDS = 5;
    final String AUDIT_RETN_POLICY_NAME = "ILM_AUDIT_RETN_POLICY";
    final String AUDIT_RETN_POLICY_DESC = "ILM Audit Log Retention Policy ";
    final String ARC_DEFN_NAME = "ILM_AUDIT_ARCHIVE_DFN";
    final String DERIVED_COLUMN_SEPARATOR = "###DERIVED_COLUMN_SEPARATOR###";
    final String NO_LOGGING_MODE = "NO_LOGGING_MODE";
    final String MAINTAIN_SOURCE_COMPRESSION_ON_TARGET = "MAINTAIN_SOURCE_COMPRESSION_ON_TARGET";
    final String MAINTAIN_SOURCE_PARTITIONS_ON_TARGET = "MAINTAIN_SOURCE_PARTITIONS_ON_TARGET";
    public static final String METADATA_EXPORT = "METADATA EXPORT";
    public static final String BROWSE_EXPORT = "BROWSE DATA EXPORT";
    public static final String EXPORT_ALL_FAS = "EXPORT ALL RECORDS OF FAS";
    /**
     * The NCHAR limit of 8192 is one quarter of the CHAR limit of 32768, and the TEXT limit of
     * 2028 is smaller still.
     */
    final int MAX_LENGTH_LIMIT_FOR_CHAR_COL_SAND = 32768;
    final int MAX_LENGTH_LIMIT_FOR_NCHAR_COL_SAND = 8192;
    final int MAX_LENGTH_LIMIT_FOR_TEXT_COL_SAND = 2028;
    final String INFA_UDT = "INFA_UDT";
    /**
     * These keys join their words with #, the same character as HASH, and are matched as whole
     * strings.
     */
    public static final String GET_RUNNING_DAEMON_JOBS_COUNT = "ARCHIVE#GET#DAEMON#JOBS";
    public static final String GET_CRAWLER_JOBS_PARTOFSCHEDULE = "ARCHIVE#GET#CRAWLER#JOBS#PARTOFSCHEDULE";
    public static final String GET_STANDARDALONE_CRAWLER_JOBS_COUNT = "ARCHIVE#GET#STANDARDALONE#CRAWLER#JOBS";
    public static final String USE_META_SCHEMA = "USE_META_SCHEMA";
    /**
     * The Java escape yields the four characters backslash, x, 7 and F, not the single character
     * with that code.
     */
    public static final String FAS_NULL_REPRESNTATION_IN_HEX = "\\x7F";
    public static final String FAS_NULL_REPRESNTATION_PROPERTY = "informia.NULLRepresentationInBcp";
    public static final String REP_ATTR_USE_PC_FOR_EXEC = "USE_PC_FOR_EXECUTION";
    /**
     * Thirty-two entries, with NTEXT and INFA_UDT each listed twice, so there are thirty distinct
     * names; a membership test is unaffected, but counting entries gives thirty-two. As with the
     * other arrays here, final fixes only the reference.
     */
    public static final String[] EXOTIC_TYPES = { "CLOB", "BLOB", "LONG RAW", "BFILE", "IMAGE", "TEXT", "INFA_UDT", "LONG", "VARBINARY", "VARBYTE", "LONGVARBYTE", "BINARY", "NTEXT", "BYTE", "LONG VARCHAR", "LONGVARCHAR", "LONGVAR", "NTEXT", "NCLOB", "DBCLOB", "LCHR", "LRAW", "RAWSTRING", "STRING", "VARC", "LOB", "XML", "XMLTYPE", "INFA_UDT", "UDCLOB", "BIN", "VARBIN" };
    public static final String EXPORT_INDEX_COLUMNS_PROCESS_ID = "3049";
    public static final String IMPORT_INDEX_COLUMNS_PROCESS_ID = "3048";
    public static final String PRODUCT_FAMILY_VERSION_ID = "ProductFamilyVersionId";
    public static final String PRODUCT_FAMILY_VERSION_NAME = "ProductFamilyVersionName";
    public static final String INDEX_IMPORT_FILE_ABSOLUTE_PATH = "IndexImportFileAbsolutePath";
}
