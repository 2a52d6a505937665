/*
 * Rewrites SQL statement text for archiving jobs and reads a few dates and repository facts that
 * the rewriting depends on. Most methods are pure string transformations: they swap schema
 * prefixes, put literal values in place of named bind parameters, and append a database link name
 * to table references, working token by token on whitespace-split text.
 * getTheNewestArchivableDate, replaceUnmanagedTableSchemaName, getRetentionDate and
 * isSourceAndTargetSame fetch DAOs from AMBeanFactory or use the injected AMJdbcTemplate. The
 * injected amJdbcTemplate and homePlatformId are the only instance state; amJdbcTemplate must be
 * set before the two methods that run named queries through it. fixSchemaName and
 * makeDBSpecificChanges return their input unchanged.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.LovDAO;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.DateUtil;
import com.vallaza.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class ArchiveUtilsDAOImpl implements ArchiveUtilsDAO,InformiaArchiveConstants {

  protected transient Log log = LogFactory.getLog(getClass());
  protected static final String SYSADM_DOT = "SYSADM.";
  protected static final String DOT = ".";
  /**
   * Type code for timestamp parameters; bindParams compares it with equals, so only an upper-case
   * "T" matches, while every other type code is compared ignoring case.
   */
  protected static final String TIMESTAMP = "T";
  protected static final String VARCHAR = "VARCHAR";
  protected static final String VARCHAR2 = "VARCHAR2";
  protected static final String DATE = "DATE";
  protected static final String NUMBER = "NUMBER";
  protected static final String DECIMAL = "DECIMAL";
  protected static final String MMDDYYYY = "MMDDYYYY";
  protected static final String DDMMMYYYY_HYPHEN = "dd-MMM-yyyy";
  protected static final String DDMMMYYYY_SLASH = "dd/MMM/yyyy";
  /**
   * Indexed by month number minus one in the DATE branch of bindParams, so a value whose first two
   * characters are "03" picks months[2], "MAR".
   */
  public static final String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
      "SEP", "OCT", "NOV", "DEC"};

  /**
   * Runs named queries identified by a key string together with homePlatformId; getRetentionDate
   * and replaceUnmanagedTableSchemaName fail with a NullPointerException if it was never set.
   */
  private AMJdbcTemplate amJdbcTemplate;

  /**
 * @param amJdbcTemplate the amJdbcTemplate to set
 */
public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
	this.amJdbcTemplate = amJdbcTemplate;
}
/**
 * @return the amJdbcTemplate
 */
public AMJdbcTemplate getAmJdbcTemplate() {
	return amJdbcTemplate;
}

 /**
  * Defaults to 1 and is passed with every named query sent through amJdbcTemplate.
  */
 private int homePlatformId=1;
/**
 * @param homePlatformId the homePlatformId to set
 */
public void setHomePlatformId(int homePlatformId) {
	this.homePlatformId = homePlatformId;
}
/**
 * @return the homePlatformId
 */
public int getHomePlatformId() {
	return homePlatformId;
}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String appsSchemaName, String metaSchemaName, int pfId) {
		
		// Only platform ids above 1 other than 100 are rewritten; for 1, 100, zero or negative ids
		// the statement comes back unchanged. The fixed vendor prefixes are replaced first, then
		// any metaSchemaName prefix is moved to appsSchemaName.
		if (pfId > 1 && pfId != 100) {
			statement = fixSourceSchemaNameInStatement(statement,
					appsSchemaName);
			if (metaSchemaName != null) {
				statement = fixSourceSchemaNameInStatement(statement,
						metaSchemaName, appsSchemaName);
			}	
		}
		return statement;
	}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String metaSchemaName, String appsSchemaName) {
		
		String stmt = "";
		// Each pattern needs a space, comma, asterisk or opening parenthesis just before the
		// upper-cased schema name and a dot after it; the leading space added to every token below
		// guarantees such a character exists at the start.
		String pattern=".*[\\s,*\\s\\(*\\s]"+metaSchemaName.toUpperCase()+"\\..*";
		String pattern2=".*[\\s,*\\s\\(*\\s]"+appsSchemaName.toUpperCase()+"\\..*";
		 

		// Splitting on single spaces keeps empty tokens for runs of spaces, and each token gets a
		// leading space again, so "a b" comes back as " a b" with one extra leading space.
		String[] tokens = statement.split(" ");
		for (String token : tokens) {
			token = " " + token;
			// Tokens that already name the apps schema are left alone; otherwise the first
			// meta-schema occurrence is swapped ignoring case, so with meta "META" and apps "APPS"
			// the token "(meta.T1," becomes "(APPS.T1,".
			if (!token.toUpperCase().matches(pattern2)) {
				if(token.toUpperCase().matches(pattern)) token= StringUtil.replaceFirstIgnoreCase(token, metaSchemaName,appsSchemaName);
				
				}
			stmt += token;
		}
		log.debug("The statement after schema replace is " + stmt);
		return stmt;
	}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String sourceSchemaName) {

		String stmt = "";
		log.debug("The statement before PS/SIEBEL schema replace is "
				+ statement);
		// Replaces every occurrence of the three prefixes ignoring case, with no check on the
		// character before them, unlike replaceSchemaPrefix.
		stmt = StringUtil.replaceAllIgnoreCase(statement.toString(),
				SYSADM_DOT, (sourceSchemaName + DOT));
		stmt = StringUtil.replaceAllIgnoreCase(stmt, "SIEBEL.",
				(sourceSchemaName + DOT));
		stmt = StringUtil.replaceAllIgnoreCase(stmt, "DELTEK.",
				(sourceSchemaName + DOT));
		log.debug("The statement after PS/SIEBEL schema replace is " + stmt);
		return stmt;

	}

	@Override
	public String bindParams(String stmt, List<EntityParamBean> entityParams,
			int repositoryId) throws Exception {

		// Working copy that accumulates every substitution; the caller's string is not touched.
		String insertStmt = new String(stmt);
		String bindParamString = null;
		String bindParamType = null;
		String bindParamFormat = null;
		String bindParamValue = null;
		SimpleDateFormat simpleDateFormat = null;

		// Longer names go first, so a name is never replaced inside a longer one it prefixes.
		for (EntityParamBean entityParamBean : longestNamesFirst(entityParams)) {
			// The placeholder is a colon followed by the parameter name, matched ignoring case.
			bindParamString = ":" + entityParamBean.getParamName();

			// Parameters whose placeholder does not occur are skipped entirely, so their type is
			// never checked.
			if (insertStmt.toUpperCase().indexOf(bindParamString.toUpperCase()) != -1) {

				bindParamType = entityParamBean.getParamDataType();
				bindParamFormat = entityParamBean.getParamFormat();
				bindParamValue = entityParamBean.getParamValue();

				Date dateValue = null;

				if (TIMESTAMP.equals(bindParamType)) {

					// A null value, or a non-blank format other than MMDDYYYY, is inserted as a
					// quoted literal without parsing; otherwise the value is parsed and
					// reformatted with the same pattern.
					if ((bindParamValue == null)
							|| (bindParamFormat != null
									&& !"".equals(bindParamFormat.trim()) && !MMDDYYYY
										.equalsIgnoreCase(bindParamFormat))) {
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, quoteLiteral(StringUtil
												.handleNullStringForDB(bindParamValue)));
					} else {
						// A hyphen picks the dd-MMM-yyyy pattern and anything else dd/MMM/yyyy; a
						// value not matching the chosen pattern throws ParseException out of the
						// method.
						if (bindParamValue.indexOf("-") != -1)
							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_HYPHEN);
						else
							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_SLASH);
						dateValue = simpleDateFormat.parse(bindParamValue);
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, "'"
										+ simpleDateFormat.format(dateValue)
										+ "'");
					}
				} else if (NUMBER.equalsIgnoreCase(bindParamType)
						|| DECIMAL.equalsIgnoreCase(bindParamType)) {
					// numericLiteral only checks that the value parses as a number; it is inserted
					// unquoted, and non-numeric text throws NumberFormatException.
					insertStmt = StringUtil.replaceAllIgnoreCase(insertStmt,
							bindParamString, numericLiteral(bindParamValue));
				} else if (VARCHAR.equalsIgnoreCase(bindParamType)
						|| VARCHAR2.equalsIgnoreCase(bindParamType)) {
					// Character parameters in MMDDYYYY format are parsed and reformatted like
					// timestamps; a null value here throws NullPointerException at indexOf.
					if (MMDDYYYY.equalsIgnoreCase(bindParamFormat)) {
						if (bindParamValue.indexOf("-") != -1)
							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_HYPHEN);
						else
							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_SLASH);
						dateValue = simpleDateFormat.parse(bindParamValue);
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, "'"
										+ simpleDateFormat.format(dateValue)
										+ "'");
					} else {
						// Plain character values become quoted literals with embedded single
						// quotes doubled.
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, quoteLiteral(StringUtil
												.handleNullStringForDB(bindParamValue)));
					}
				} else if (DATE.equalsIgnoreCase(bindParamType)) {

					if (MMDDYYYY.equalsIgnoreCase(bindParamFormat)) {
						if (bindParamValue.indexOf("-") != -1) {

							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_HYPHEN);
						} else {

							simpleDateFormat = new SimpleDateFormat(
									DDMMMYYYY_SLASH);
						}
						dateValue = simpleDateFormat.parse(bindParamValue);
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, "'"
										+ simpleDateFormat.format(dateValue)
										+ "'");
					} else {
						// Expects month at characters 0-1, day at 3-4 and year at 6-9, and emits
						// DD-MON-YYYY using the months table. A month outside 01-12 throws
						// ArrayIndexOutOfBoundsException, a shorter string throws
						// StringIndexOutOfBoundsException, and a non-digit month throws
						// NumberFormatException.
						String dateString = StringUtil
								.handleNullStringForDB(bindParamValue);
						dateString = dateString.trim();
						int month = Integer.parseInt(dateString.substring(0, 2));
						String formattedDate = dateString.substring(3, 5)
								+ "-" + months[month - 1] + "-"
								+ dateString.substring(6, 10);
						insertStmt = StringUtil.replaceAllIgnoreCase(insertStmt,
								bindParamString, quoteLiteral(formattedDate));
					}
				} else {
					// Any other type code aborts the whole call, discarding substitutions already
					// made.
					String errorMessage = "Error! Invalid Bind Param Type: "
							+ bindParamType;
					throw new Exception(errorMessage);
				}
			}
		}
		return insertStmt;
	}

	private static String quoteLiteral(String value) {
		// Doubling single quotes keeps the value inside one SQL literal, so "it's" becomes 'it''s'
		// and null becomes ''.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * Sorts a copy, leaving the caller's list in its original order.
	 */
	protected static List<EntityParamBean> longestNamesFirst(List<EntityParamBean> entityParams) {
		List<EntityParamBean> orderedParams = new ArrayList<EntityParamBean>(entityParams);
		Collections.sort(orderedParams, new Comparator<EntityParamBean>() {
			@Override
			public int compare(EntityParamBean a, EntityParamBean b) {
				// Descending by length; Collections.sort is stable, so names of equal length keep
				// their input order, and null names count as length 0 and go last.
				return paramNameLength(b) - paramNameLength(a);
			}
		});
		return orderedParams;
	}

	private static int paramNameLength(EntityParamBean bean) {
		return bean.getParamName() == null ? 0 : bean.getParamName().length();
	}

	/**
	 * Matching is case-sensitive and the prefix and replacement are taken literally; in "FROM
	 * AM.T, XAM.U" only "AM.T" changes. A null sql yields null.
	 */
	protected static String replaceSchemaPrefix(String sql, String prefix, String replacement) {
		// Only a standalone prefix is replaced; names that merely end in it are kept.
		return sql == null ? null : sql.replaceAll("(?<![\\w$#])" + Pattern.quote(prefix),
				Matcher.quoteReplacement(replacement));
	}

	private static String numericLiteral(String value) {
		if (value != null) {
			// Built only to validate; the result is discarded and the untrimmed original value is
			// returned.
			new java.math.BigDecimal(value.trim());
		}
		return value;
	}

	/**
	 * Returns the newest date returned by the LOV query that lies on or before
	 * the current date shifted by the given number of months.
	 * 
	 * @param entityId
	 * @param modifiedLOV
	 * @param criteriaValue
	 * @param targetRepId
	 * @param refRepId
	 * @param descOperator
	 * @return
	 */
	@Override
	public String getTheNewestArchivableDate(int entityId,
			LovBean modifiedLOV, int criteriaValue, int targetRepId,
			int refRepId, String descOperator) throws Exception {

		LovDAO lovDao = (LovDAO) AMBeanFactory.get("lovDAO");
		lovDao.generateLovSQLForTimestamp(modifiedLOV);
		// Fills ":PARAMS.PARAM" placeholders in the LOV SQL from the LOV's own parameter list,
		// only when that list is non-empty.
		if (modifiedLOV.getLovParams() != null
				&& modifiedLOV.getLovParams().size() != 0) {
			List<Object> lovParams = modifiedLOV.getLovParams();
			// "PARAM" is will be used as a contact point for replacing
			modifiedLOV.setLovSQL(StringUtil.replaceSequence(
					modifiedLOV.getLovSQL(), ":PARAMS.PARAM", lovParams, true));
		}
		String username = null;
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		// A positive reference repository id takes precedence over the target for the schema name,
		// matching the choice of connection made below.
		if (refRepId > 0) {
			username = repDAO
					.getRepositoryAttributeValue("APPS_USERNAME", refRepId)
					.getAttributeValue();
		} else {
			username = repDAO
					.getRepositoryAttributeValue("APPS_USERNAME", targetRepId)
					.getAttributeValue();
		}
		// With a user name, the AM., SYSADM. and SIEBEL. prefixes all point to that user's schema;
		// without one they are removed, leaving table names unqualified.
		if (username != null) {
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), "AM.", username + "."));
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), SYSADM_DOT, username + "."));
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), "SIEBEL.", username + "."));
		} else {
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), SYSADM_DOT, ""));
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), "SIEBEL.", ""));
			modifiedLOV.setLovSQL(replaceSchemaPrefix(
					modifiedLOV.getLovSQL(), "AM.", ""));
		}
		String lovQuery = modifiedLOV.getLovSQL();

		//MAX TO_DATE
		String sql = "SELECT " + " TO_CHAR(MAX(TO_DATE(RETURN_DATE)),'DD-MON-YYYY')" + " FROM ("
				+ lovQuery + ") TBL WHERE TO_DATE(RETURN_DATE) <= ? ";

		// "Older than" negates the offset, so a criteriaValue of 6 moves the bound six months
		// back; any other operator moves it forward.
		if ((descOperator != null) && ("Older than".equalsIgnoreCase(descOperator))) {
			criteriaValue = criteriaValue * -1;
		}
		Timestamp time = DateUtil.getCurrentDate();

		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Calendar month arithmetic clamps the day, so the 31st shifted by one month lands on the
		// last day of a shorter month.
		cal.add(Calendar.MONTH, criteriaValue);

		time = new java.sql.Timestamp(cal.getTimeInMillis());
		JdbcTemplate appsJdbcTemplate = null;
		// The finally block closes the connection-specific template even when the query throws.
		try {
			if (refRepId > 0) {
				appsJdbcTemplate = JdbcTemplateFactory
						.getJdbcTemplateForApps(refRepId);
			} else {
				appsJdbcTemplate = JdbcTemplateFactory
						.getJdbcTemplateForApps(targetRepId);
			}
			String lstrResult = appsJdbcTemplate
					.queryForObject(sql,
							new Object[] { time }, String.class);
			return lstrResult;
		} finally {
			JdbcTemplateFactory.closeJdbcTemplate(appsJdbcTemplate);
		}

	}

	@Override
	public String replaceSchemaName(String stmt,
			List<EntityTableBean> entityTables, String newSchemaName) {

		// Null or blank statements are returned as given; every other statement comes back
		// re-joined with single spaces and a trailing space.
		if (stmt == null || stmt.trim().length() == 0) {
			return stmt;
		}

		// Line breaks and tabs become spaces so the tokenizer splits on them too.
		stmt = stmt.replaceAll("\r\n", " ");
		stmt = stmt.replaceAll("\n", " ");
		stmt = stmt.replaceAll("\t", " ");
		StringTokenizer tokensForSpace = new StringTokenizer(stmt);
		StringBuffer buff = new StringBuffer();

		while (tokensForSpace.hasMoreTokens()) {
			String token = tokensForSpace.nextToken().trim();
			boolean endsWithComma = false;
			// Comma-joined tokens are matched piece by piece, so "A.T1,B.T2" with entity table
			// A.T1 and new schema NEW becomes "NEW.T1,B.T2"; here the table name is not quoted.
			if (token.indexOf(",") != -1) {
				String[] tokensForComm = token.split(",");
				if (tokensForComm != null && tokensForComm.length > 1) {
					String lastToken = tokensForComm[tokensForComm.length - 1];
					// split drops trailing empty pieces, so the last piece never ends with a
					// comma; a token such as "A,B," is marked so its trailing comma is re-added.
					if (!lastToken.trim().endsWith(",")
							&& token.trim().endsWith(","))
						endsWithComma = true;
				}
				// A token made only of commas splits into zero pieces and is written back as a
				// single comma.
				if (tokensForComm != null && tokensForComm.length == 0) {
					buff.append(",");
				}

				for (int i = 0; i < tokensForComm.length; i++) {
					String tokenComma = tokensForComm[i];
					// Every entity table is tried and the comparison ignores case, so the last
					// matching table decides the replacement.
					for (EntityTableBean entityTableBean : entityTables) {

						String tableSchema = entityTableBean.getSchema()
								+ DOT + entityTableBean.getName();
						String newTableSchema = newSchemaName
								+ DOT
								+ entityTableBean.getName();
						if (tokenComma.equalsIgnoreCase(tableSchema)) {
							tokenComma = newTableSchema;
						}
					}
					if (i == 0) {
						if (tokensForComm.length == 1) {
							if (token.indexOf(",") == 0)
								buff.append("," + tokenComma);
							else
								buff.append(tokenComma + ",");
						} else
							buff.append(tokenComma);
					} else {
						buff.append("," + tokenComma);
					}
				}
				if (endsWithComma)
					buff.append(",");
				buff.append(" ");
				continue;
			}
			String tableSchemaWithTableNameinQuotes = null;
			String tableSchema = null;
			String newTableSchema = null;
			for (EntityTableBean entityTableBean : entityTables) {
				tableSchema = entityTableBean.getSchema() + DOT
						+ entityTableBean.getName();
				// Outside comma lists both schema.name and schema."name" are matched, and the
				// replacement always wraps the table name in double quotes.
				tableSchemaWithTableNameinQuotes = entityTableBean.getSchema()
						+ DOT + StringUtil.surroundWith(entityTableBean.getName(), "\"");
				newTableSchema = newSchemaName + DOT
						+ StringUtil.surroundWith(entityTableBean.getName(), "\"");
				if (token.equalsIgnoreCase(tableSchema)) {
					token = newTableSchema;
				} else if (token.equalsIgnoreCase(tableSchemaWithTableNameinQuotes)) {
					token = newTableSchema;
				}
			}
			buff.append(token).append(" ");
		}
		return buff.toString();
	}

	@Override
	public String appendDBLinkName(String stmt,
			List<EntityTableBean> entityTables, String dbLinkName,
			String tableSchemaName, String tableName) {
		if (stmt == null || stmt.trim().length() == 0) {
			return stmt;
		}

		stmt = stmt.replaceAll("\r\n", " ");
		stmt = stmt.replaceAll("\n", " ");
		stmt = stmt.replaceAll("\t", " ");
		// Padding commas with spaces makes each table in a FROM list its own token; the output
		// keeps the " , " spacing.
		stmt = stmt.replace(",", " , ");
		StringTokenizer tokens = new StringTokenizer(stmt);
		StringBuffer buff = new StringBuffer();

		while (tokens.hasMoreTokens()) {
			// Tokens are upper-cased before matching, so the whole returned statement is upper
			// case, literals included.
			String token = tokens.nextToken().toUpperCase().trim();

			for (EntityTableBean entityTableBean : entityTables) {
				String tableSchema = entityTableBean.getSchema() + DOT
						+ entityTableBean.getName();
				String tableSchemaWithQuotes = entityTableBean.getSchema()
						+ DOT + StringUtil.surroundWithQuotes(entityTableBean.getName());

				// The replacement keeps the entity table's schema, quotes the table name and
				// appends "@" plus the link name.
				String newTableSchema = entityTableBean.getSchema() + DOT
						+ StringUtil.surroundWithQuotes(entityTableBean.getName())
						+ "@" + dbLinkName;
				String tableNameWithoutQuotes = null;
				String tableNameWithQuotes = null;
				String tableNameWithDbLink = null;
				// When a separate schema and table are given and that schema differs from the
				// entity table's, only that pair is matched and continue skips the entity table's
				// own check.
				if (tableSchemaName != null && tableName != null && !tableSchemaName.trim().equalsIgnoreCase(entityTableBean.getSchema())) {
					 tableNameWithoutQuotes = tableSchemaName + DOT
							+ tableName;
					 tableNameWithQuotes = tableSchemaName + DOT + StringUtil.surroundWithQuotes(tableName);
					 tableNameWithDbLink = tableSchemaName + DOT + StringUtil.surroundWithQuotes(tableName)
								+ "@" + dbLinkName;
					if (token.equalsIgnoreCase(tableNameWithoutQuotes)) {
						token = tableNameWithDbLink;
					}else if(token.equalsIgnoreCase(tableNameWithQuotes)){
						token = tableNameWithDbLink;
					}
					continue;
				}
				if (token.equalsIgnoreCase(tableSchema)) {
					token = newTableSchema;
				} else if (token.equalsIgnoreCase(tableSchemaWithQuotes)) {
					token = newTableSchema;
				}
			}
			buff.append(token).append(" ");
		}
		return buff.toString();
	}

	@Override
	public String replaceUnmanagedTableSchemaName(String stmt, int entityId,
			String dbLinkName, Integer srcRepId, final Integer refRepId) {
		if (stmt == null || stmt.trim().length() == 0) {
			return stmt;
		}
		stmt = stmt.replaceAll("\r\n", " ");
		stmt = stmt.replaceAll("\n", " ");
		stmt = stmt.replaceAll("\t", " ");
		// A one-element array lets the anonymous callback replace the statement; each result row
		// rewrites the output of the previous row.
		final String[] temp = { stmt };
		final String dbLinkName1 = dbLinkName;

		getAmJdbcTemplate().query(
				"ARCHIVE#UTILS#UNMANAGED_TABLE_SCHEMA#SELECT",homePlatformId,
				new Object[]{ Integer.valueOf(
						entityId), Integer.valueOf(entityId)}, new RowCallbackHandler() {

					@Override
					public void processRow(ResultSet rs) {
						try {
                                                         // Four spellings are matched for each row:
                                                         // schema."name", "name", schema.name and bare name;
                                                         // all become the quoted name plus "@" and the link,
                                                         // dropping the schema.
                                                         String tableName = rs.getString("META_TABLE_NAME");
							 String tableSchema = rs.getString("META_SCHEMA_NAME")
									+ "."
									+  rs.getString("META_TABLE_NAME");

							 String tableNameWithQuotes = StringUtil.surroundWithQuotes(tableName);
							
	 
							 String tableSchemaWithQuotes = rs.getString("META_SCHEMA_NAME")
									+ DOT + StringUtil.surroundWithQuotes( rs.getString("META_TABLE_NAME")); 

							 String newTableSchema = StringUtil.surroundWithQuotes(rs
									.getString("META_TABLE_NAME"))
									+ "@" + dbLinkName1;
									
 
							StringTokenizer tokens = new StringTokenizer(
									temp[0]);
							StringBuffer buff = new StringBuffer();
							String oldToken="";
							while (tokens.hasMoreTokens()) {
								    String token = tokens.nextToken()
									.trim();
								     oldToken = oldToken.trim();
								 /* Strip the schema prefix from the previous token */
								    if(oldToken.contains(".")){
								    	oldToken =oldToken.substring(oldToken.indexOf(".")+1,oldToken.length());
							            	if(oldToken.endsWith("\"") && !oldToken.startsWith("\"")){     
								    	      oldToken ="\"" + oldToken;
								            }
								    }
								    // A token equal to the reduced previous token is kept, so in
								    // "S.T T" the qualified name is replaced but the alias T that
								    // follows it stays.
								    if(StringUtil.surroundWithQuotes(oldToken).equals(StringUtil.surroundWithQuotes(token))){
								    	oldToken=token;
								    	buff.append(token).append(" ");
								    	continue;
								    }
								    
								    oldToken=token;
									if (token
											.equalsIgnoreCase(tableSchemaWithQuotes)) {
										token = newTableSchema;

									} else if (token
											.equalsIgnoreCase(tableNameWithQuotes)) {
										token = newTableSchema;

									} else if (token
											.equalsIgnoreCase(tableSchema)) {
										token = newTableSchema;

									} else if (token
											.equalsIgnoreCase(tableName)) {
										token = newTableSchema;

									}
									buff.append(token).append(" ");
								} 
							
							
							
							temp[0] = buff.toString();
							
						} catch (SQLException sqle) {
							// processRow cannot throw SQLException here, so it is wrapped in
							// Spring's unchecked DataRetrievalFailureException.
							throw new DataRetrievalFailureException(sqle
									.getMessage(), sqle);
						}
					}
				});
		return temp[0];
  }
  @Override
  public Date getRetentionDate(Integer jobId) throws Exception {
	  // The Timestamp is returned as a Date, which it extends.
	  Timestamp retentionDate =amJdbcTemplate.queryForObject("ARCHIVE#JOB_RETENTION_DATE#SELECT",homePlatformId, 
			  new Object[]{jobId},Timestamp.class);
	  return retentionDate;
  }
  @Override
  public Map<String, RepositoryAttributeBean> fixSchemaName(
		  Map<String, RepositoryAttributeBean> origAttributes) {

		return origAttributes;
  }
  @Override
  public boolean isSourceAndTargetSame(int srcRepID ,int destRepID ) throws Exception{
	  
	  // Six connection attributes are compared in order, and the first difference returns false.
	  DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
	  Map<String, String> srcRepAttrMap = dataRepositoryDAO.getRepositoryAttributeNameValue(srcRepID);
	  Map<String, String> destRepAttrMap = dataRepositoryDAO.getRepositoryAttributeNameValue(destRepID);
	  boolean isSrcAndDestSame = true;
	  
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"JDBC_URL"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"DRIVER_NAME"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"HOST"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }	  
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"PORT"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"SID"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }
	  if(!(isAttributeValuesSame(srcRepAttrMap,destRepAttrMap,"APPS_USERNAME"))){
		  isSrcAndDestSame =false;
		  return isSrcAndDestSame;
	  }
	  
	  return isSrcAndDestSame;	  
  }
  
  private boolean isAttributeValuesSame(Map<String, String> srcRepAttrMap,Map<String, String> destRepAttrMap,String AttrName){
	  
	  // A source attribute that is missing or blank counts as equal whatever the destination
	  // holds; otherwise values are compared ignoring case without trimming, and a missing
	  // destination value makes them differ, e.g. HOST "db1" against "DB1" is equal.
	  if(srcRepAttrMap.containsKey(AttrName) && srcRepAttrMap.get(AttrName)!=null && srcRepAttrMap.get(AttrName).trim().length()>0){
		  if(srcRepAttrMap.get(AttrName).equalsIgnoreCase(destRepAttrMap.get(AttrName))){
			  return true;
		  }
		  else{
			  return false;
		  }
	  }
	  else{
		  return true;
	  }  
  }
 
@Override
public String makeDBSpecificChanges(String insertStmt) {
	
	return insertStmt;
}


}
