/*
 * Rewrites generic SQL text into Microsoft SQL Server form for the archive module. bindParams puts
 * each bind value into the statement as a literal, then hands the text to getDbStatement.
 * getDbStatement looks up the repository's schema and database-owner attributes, prefixes the
 * listed built-in function calls with them, turns SYSDATE into GETDATE() and fixes source schema
 * names. The other methods rewrite schema and table prefixes token by token, wrap a list-of-values
 * query to find the newest archivable date, and append owners to user names; the function list in
 * gFunctionList is static state shared by every call.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.LovDAO;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.DateUtil;
import com.vallaza.util.SQLTextUtil;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * SQL Server subclass of ArchiveUtilsDAOImpl; helpers used here but not declared, such as
 * longestNamesFirst, months, replaceSchemaPrefix, getAmJdbcTemplate and the log field, come from
 * that superclass chain.
 */
public class ArchiveUtilsForMicrosoftSqlServerDAOImpl extends ArchiveUtilsDAOImpl {

	/**
	 * Substitutes the bind parameter values into the statement and returns it
	 * in native syntax for the given repository.
	 * 
	 */
	@Override
	public String bindParams(final String stmt,
			final List<EntityParamBean> entityParams, final int repositoryId)
			throws Exception {

		// Check if the SQL statement has the bind parmameter
		String insertStmt = stmt;

		// Longer names go first, so a name is never replaced inside a longer one it prefixes.
		for (EntityParamBean entityParamBean : longestNamesFirst(entityParams)) {

			// Placeholders are the parameter name after a colon, so a parameter named ID is looked
			// for as :ID; parameters whose placeholder is absent, in any case, are skipped, so an
			// unknown type only throws for a placeholder the statement really uses.
			String bindParamString = ":" + entityParamBean.getParamName();

			if (insertStmt.toUpperCase().indexOf(
					bindParamString.toUpperCase()) != -1) {
				String bindParamType = entityParamBean.getParamDataType();
				String bindParamFormat = entityParamBean.getParamFormat();
				String bindParamValue = entityParamBean.getParamValue();

				// Blank or whitespace-only values are turned into null here, so every type branch
				// below sees "no value" in a single form.
				if (bindParamValue == null
						|| bindParamValue.trim().length() == 0) {
					bindParamValue = null;
				}

				// The "T" type is matched case-sensitively, unlike the other types, and a non-null
				// value is wrapped in single quotes after passing through handleNullStringForDB.
				if ("T".equals(bindParamType)) {
					if (bindParamValue == null) {
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString, bindParamValue);
					} else {
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt,
								bindParamString,
								"'"
										+ StringUtil
												.handleNullStringForDB(bindParamValue)
										+ "'");
					}
				} else if ("NUMBER".equalsIgnoreCase(bindParamType)) {
					if (bindParamValue != null) {
						// The BigDecimal is built only as a check: text that is not a number
						// throws NumberFormatException and stops the binding, and the untrimmed
						// value is then inserted without quotes.
						new java.math.BigDecimal(bindParamValue.trim());
					}
					insertStmt = StringUtil.replaceAllIgnoreCase(insertStmt,
							bindParamString, bindParamValue);
				} else if ("VARCHAR".equalsIgnoreCase(bindParamType)
						|| "VARCHAR2".equalsIgnoreCase(bindParamType)) {
					if (bindParamValue != null) {
						// Quotes inside the value are doubled, so O'Brien is inserted as
						// 'O''Brien'.
						bindParamValue = "'" + escapeLiteral(bindParamValue) + "'";
					}
					insertStmt = StringUtil.replaceAllIgnoreCase(insertStmt,
							bindParamString, bindParamValue);
				} else if ("DATE".equalsIgnoreCase(bindParamType)) {

					// With no format or the MMDDYYYY format, the value goes in as a quoted literal
					// exactly as given.
					if (bindParamFormat == null || "".equals(bindParamFormat.trim())
							|| "MMDDYYYY".equalsIgnoreCase(bindParamFormat)) {
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString,
								bindParamValue == null ? null
										: "'" + escapeLiteral(bindParamValue) + "'");
					} else {
						//Converting date format to dd-mon-yyyy
						String dateString = StringUtil.handleNullStringForDB(bindParamValue);
						dateString = dateString.trim();
						
						// Fixed positions are read from the trimmed value: indices 1-2 give the
						// month number used, minus one, as the index into months, indices 4-5 the
						// day and 7-10 the year, so fewer than 11 characters throws
						// StringIndexOutOfBoundsException and non-digits throw
						// NumberFormatException.
						int month = Integer.parseInt(dateString.substring(1, 3));
						String formattedDate = dateString.substring(4, 6) + "-" + months[month -1] + "-" + dateString.substring(7, 11);
						
						insertStmt = StringUtil.replaceAllIgnoreCase(
								insertStmt, bindParamString,
								"'" + escapeLiteral(formattedDate) + "'");
					}
				} else {
					String errorMessage = "Error! Invalid Bind Param Type: "
							+ bindParamType;
					throw new Exception(errorMessage);
				}
			}

		}

		System.out.println("in bind params stmt is :" + insertStmt);
		// Values are substituted first, so the native rewrite below also sees the literal text
		// just inserted.
		return getDbStatement(insertStmt, repositoryId);

	}

	/**
	 * Fix the source statement to return a Native syntax statement that can be
	 * used against the source database.
	 * 
	 */
	public static String getDbStatement(final String stmt, final int repositoryId) {
		String newStmt = stmt;

		// The generic TO_CHAR and TO_DATE calls are handed to SQLTextUtil with their typed variant
		// names; this must run before replaceDBOwner, because gFunctionList holds the variant
		// names, not TO_CHAR or TO_DATE.
		newStmt = SQLTextUtil.replaceSpecialFunction(newStmt, "TO_CHAR",
				"TO_CHAR_INT", "TO_CHAR_DATE");

		newStmt = SQLTextUtil.replaceSpecialFunction(newStmt, "TO_DATE",
				"TO_DATE_INT", "TO_DATE_CHAR");

		// Set here for the schemaname, if we are using schemaname & Dbowner
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");

		String schemaName = "";
		String appsSchemaName = "";
		String stageDbOwner = "";
		String appsDbOwner = "";
		try {
			// With repository id 0 no attributes are read, so no function is prefixed and an empty
			// apps schema name reaches the fix at the end.
			if (repositoryId != 0) {
				schemaName = repDAO.getRepositoryAttributeValue(
						"STAGING_USERNAME", repositoryId)
						.getAttributeValue();
				stageDbOwner = repDAO.getRepositoryAttributeValue(
						"STAGING_DATABASE_OWNER",
						repositoryId).getAttributeValue();
				// check for Db Owner
				if (stageDbOwner != null && stageDbOwner.trim().length() > 0) {
					// For example, staging user STG with owner dbo gives STG.dbo, and function
					// calls then become STG.dbo.TRUNC(...).
					schemaName = schemaName + "." + stageDbOwner;
				}
				appsSchemaName = repDAO.getRepositoryAttributeValue(
						"APPS_USERNAME", repositoryId)
						.getAttributeValue();
				appsDbOwner = repDAO.getRepositoryAttributeValue(
						"APPS_DATABASE_OWNER",
						repositoryId).getAttributeValue();
				// check for Db Owner
				if (appsDbOwner != null && appsDbOwner.trim().length() > 0) {
					appsSchemaName = appsSchemaName + "." + appsDbOwner;
				}

				// Only the staging schema is used to prefix functions; the apps schema name is
				// used solely by the schema fix after the try block.
				newStmt = replaceDBOwner(newStmt, schemaName);
			}
			ArchiveUtilsForMicrosoftSqlServerDAOImpl.log(schemaName);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the attribute lookups, including one thrown by reading a value
			// from a missing attribute, surfaces as this RuntimeException.
			throw new RuntimeException(
					"Error returning the schema name from Microsoft SQL Server.  Details:"
							+ e);
		}

		// Only the whole word is replaced, in any case: SYSDATE-1 becomes GETDATE()-1, while a
		// name such as MYSYSDATE is left alone.
		newStmt = replaceVariable(newStmt, "SYSDATE", "GETDATE()");

		// The method is static, so it fetches the SQL Server bean from the factory to reach the
		// instance method that fixes source schema names.
		newStmt = ((ArchiveUtilsDAO) AMBeanFactory.get("archiveUtilsDAOForMicrosoftSqlServer"))
				.fixSourceSchemaNameInStatement(newStmt, appsSchemaName);

		System.out.println("statement is " + newStmt);
		return newStmt;
	}

	private static String escapeLiteral(String value) {
		// Doubles every single quote so that the value can sit inside a quoted SQL literal; null
		// passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	private static String replaceVariable(String stmt,
			String originalVariableName, String newVariableName) {
		// The \b anchors restrict the match to a whole word; the name itself is used as a regular
		// expression without escaping.
		String pattern = "\\b" + originalVariableName + "\\b";
		String newStmt = StringUtil.replaceRegexIgnoreCase(stmt, pattern,
				originalVariableName, newVariableName);
		return newStmt;
	}
	/**
	 * Returns the source select statement with the source schema name replaced
	 * by the destination schema name
	 * 
	 */
	@Override
	public String replaceSchemaName(String stmt,
			List<EntityTableBean> entityTables, String newSchemaName) {
		// newSchemaName must not be null; the owner is whatever follows its first dot, so ARCH.dbo
		// gives dbo, and a name without a dot gives no owner.
		String dbOwner = "";
		if (newSchemaName.contains(".")) {
			dbOwner = newSchemaName.substring(
					(newSchemaName.indexOf(".") + 1), newSchemaName.length());
		}
		if (stmt != null && stmt.trim().length() != 0) {
			// Windows line ends are replaced before single newlines, so each line break becomes
			// exactly one space.
			stmt = stmt.replaceAll("\r\n", " ");
			stmt = stmt.replaceAll("\n", " ");
			stmt = stmt.replaceAll("\t", " ");
			// The result is rebuilt from whitespace-separated tokens joined by single spaces, with
			// a trailing space, so the original spacing is lost.
			StringTokenizer tokens = new StringTokenizer(stmt);
			StringBuffer buff = new StringBuffer();
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken().trim();
				for (EntityTableBean entityTableBean : entityTables) {
					String tableSchema = entityTableBean.getSchema();
					String tableSchemawithQuotes = entityTableBean.getSchema();
					if (dbOwner.trim().length() > 0) {
						// The owner is added to the schema only for tokens that already carry it;
						// for example, with new name ARCH.dbo and table SRC.ORDERS, the token
						// SRC.dbo.ORDERS is matched as SRC.dbo.ORDERS and becomes ARCH.dbo.
						// followed by the quoted ORDERS.
						if (token.contains(tableSchema + "." + dbOwner)) {
							tableSchema = tableSchema + "." + dbOwner;
						}
					}
					tableSchema = tableSchema + "." + entityTableBean.getName();
					tableSchemawithQuotes = tableSchemawithQuotes
							+ "."
							+ StringUtil.surroundWithQuotes(entityTableBean
									.getName());
					String newTableSchema = newSchemaName
							+ "."
							+ StringUtil.surroundWithQuotes(entityTableBean
									.getName());
					// The unquoted form is tried before the quoted one; replaceAll reads the
					// pattern as a regular expression, so its dots match any character, and each
					// table in turn sees the token as already rewritten by the previous ones.
					if (token.indexOf(tableSchema) > -1) {
						token = token.replaceAll(tableSchema, newTableSchema);

					} else if (token.indexOf(tableSchemawithQuotes) > -1) {
						token = token.replaceAll(tableSchemawithQuotes,
								newTableSchema);
					}

				}
				buff.append(token).append(" ");

			}
			return buff.toString();
		}

		return stmt;
	}

	/**
	 * Returns the source select statement with the dblink name appended
	 * 
	 */
	@Override
	public String appendDBLinkName(String stmt,
			List<EntityTableBean> entityTables, String dbLinkName,
			String tableSchemaName, String tableName) {

		if (stmt != null && stmt.trim().length() != 0) {
			stmt = stmt.replaceAll("\r\n", " ");
			stmt = stmt.replaceAll("\n", " ");
			stmt = stmt.replaceAll("\t", " ");
			StringTokenizer tokens = new StringTokenizer(stmt);
			StringBuffer buff = new StringBuffer();
			while (tokens.hasMoreTokens()) {
				// Tokens are upper-cased before matching and matching is case-sensitive, so the
				// schema and table names of the beans only match when they are in upper case.
				String token = tokens.nextToken().toUpperCase().trim();
				for (EntityTableBean entityTableBean : entityTables) {
					String tableSchema = entityTableBean.getSchema();
					tableSchema = tableSchema + "." + entityTableBean.getName();
					// For example, link LNK with table SRC.T turns a token containing SRC.T into
					// LNK.SRC.T.
					String newTableSchema = dbLinkName + "." + tableSchema;
					if (token.indexOf(tableSchema) > -1) {
						token = token.replaceAll(tableSchema, newTableSchema);

					}
				}
				buff.append(token).append(" ");

			}
			// Convert "DBO" into "dbo"
			buff = new StringBuffer(StringUtil.replaceAll(buff.toString(),
					"DBO", "dbo"));

			return buff.toString();
		}

		return stmt;
	}

	/**
	 * Returns the source select statement with the schema name of the
	 * unmanaged tables of the entity replaced by the dblink, reference schema
	 * and database owner
	 * 
	 */
	@Override
	public String replaceUnmanagedTableSchemaName(String stmt, int entityId,
			String dbLinkName, Integer srcRepId, Integer refRepId) {
		if (stmt != null && stmt.trim().length() != 0) {
			stmt = stmt.replaceAll("\r\n", " ");
			stmt = stmt.replaceAll("\n", " ");
			stmt = stmt.replaceAll("\t", " ");

			// A one-element array holds the statement so that the row callback below can replace
			// it while the local variable stays effectively final.
			final String[] temp = { stmt };

			DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory
					.get("dataRepositoryDAO");
			String srcRepAppsSchemaName = "";
			String srcAppsDbOwner = "";
			String refRepAppsSchemaName = "";
			String refAppsDbOwner = "";
			try {

				// Both the source and the reference repository supply an apps user name and owner;
				// any failure in these lookups becomes a RuntimeException.
				srcRepAppsSchemaName = dataRepositoryDAO
						.getRepositoryAttributeValue("APPS_USERNAME", srcRepId)
						.getAttributeValue();
				srcAppsDbOwner = dataRepositoryDAO
						.getRepositoryAttributeValue("APPS_DATABASE_OWNER",
								srcRepId).getAttributeValue();
				refRepAppsSchemaName = dataRepositoryDAO
						.getRepositoryAttributeValue("APPS_USERNAME", refRepId)
						.getAttributeValue();
				refAppsDbOwner = dataRepositoryDAO
						.getRepositoryAttributeValue("APPS_DATABASE_OWNER",
								refRepId).getAttributeValue();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Class Name: "
								+ this.getClass()
								+ " Error encountered while retrieving the schema name from the ILM repository attributes. Details: "
								+ e);
			}
			// Three source forms are matched: schema.table, schema.owner.table and the bare table
			// name. Each is mapped to link.refSchema.refOwner.table.
			String tableSchema = srcRepAppsSchemaName + ".";
			String tableSchemaWithDbo = srcRepAppsSchemaName + "."
					+ srcAppsDbOwner + ".";
			String newTableSchemaWithDbo = dbLinkName + "."
					+ refRepAppsSchemaName + "." + refAppsDbOwner + ".";

			// The named query takes the entity id twice and returns one row for each table name;
			// each row rewrites the whole statement again.
			getAmJdbcTemplate().query("ARCHIVE#UTILS#UNMANAGED_TABLE_SCHEMA#SELECT", getHomePlatformId(),
					new Object[] { entityId, entityId },
					new RowCallbackHandler() {
						public void processRow(ResultSet rs) {
							try {
								String tableName = rs
										.getString("META_TABLE_NAME");
								String tableNameWithQuotes = StringUtil
										.surroundWithQuotes(tableName);
								// The callback tokenizes the current temp[0], so the rewrites made
								// for earlier rows are kept and build on one another.
								StringTokenizer tokens = new StringTokenizer(
										temp[0]);
								StringBuffer buff = new StringBuffer();
								while (tokens.hasMoreTokens()) {
									String token = tokens.nextToken().trim();
									// Tokens must equal a form exactly: with source APPS, owner
									// dbo, link LNK and reference REF.dbo, the token APPS.dbo.T1
									// becomes LNK.REF.dbo.T1, while T1, with a trailing comma, is
									// left as it is.
									if (token.equals(tableSchemaWithDbo
											+ tableName)) {
										token = token.replaceAll(
												tableSchemaWithDbo + tableName,
												newTableSchemaWithDbo
														+ tableName);
									} else if (token.equals(tableSchema
											+ tableName)) {
										token = token.replaceAll(tableSchema
												+ tableName,
												newTableSchemaWithDbo
														+ tableName);
									} else if (token.equals(tableName)) {
										token = token.replaceAll(tableName,
												newTableSchemaWithDbo
														+ tableName);
									} else if (token
											.equals(tableSchemaWithDbo
													+ tableNameWithQuotes)) {
										token = token
												.replaceAll(
														tableSchemaWithDbo
																+ tableNameWithQuotes,
														newTableSchemaWithDbo
																+ tableNameWithQuotes);
									} else if (token.equals(tableSchema
											+ tableNameWithQuotes)) {
										token = token.replaceAll(tableSchema
												+ tableNameWithQuotes,
												newTableSchemaWithDbo
														+ tableNameWithQuotes);
									} else if (token
											.equals(tableNameWithQuotes)) {
										token = token
												.replaceAll(
														tableNameWithQuotes,
														newTableSchemaWithDbo
																+ tableNameWithQuotes);
									}
									buff.append(token).append(" ");
								}
								temp[0] = buff.toString();

							} catch (SQLException sqle) {
								// Column read errors are rethrown as Spring's unchecked
								// DataRetrievalFailureException, which ends the query.
								throw new DataRetrievalFailureException(sqle
										.getMessage(), sqle);
							}
						}
					});
			// If the query returns no rows, the result is just the statement with its line breaks
			// and tabs turned into spaces.
			return temp[0];
		}

		return stmt;
	}

	/**
	 * Prefixes the calls of the built-in functions in the statement with the
	 * given schema name and database owner.
	 * 
	 */
	private static String replaceDBOwner(String stmt, String dbOwner) {

		String newStmt = stmt;
		StringBuffer funcNameLCase;
		String functionPattern = null;

		Iterator<String> iter = gFunctionList.iterator();
		while (iter.hasNext()) {
			funcNameLCase = new StringBuffer();

			String function = iter.next();
			// The pattern needs one character before the name that is neither a dot nor a word
			// character, then whitespace or "(", then text up to the first ")"; so calls that are
			// already qualified, names inside longer identifiers, and a call at the very start of
			// the text are not prefixed.
			functionPattern = "((([^\\.\\w]))" + function
					+ "((\\s|\\(){1}([^\\)])*\\)))";
			newStmt = StringUtil.insertMatchingStringBeforeRegex(newStmt,
					functionPattern, dbOwner + ".", function);
		}

		return newStmt;
	}

	/**
	 * Function names that get the schema prefix; the four TO_CHAR and TO_DATE variants match the
	 * names that getDbStatement produces from the generic calls.
	 */
	private static List<String> gFunctionList = new ArrayList<String>();
	private static List<String> specialFunctionList;
	static {
		// The list is created in its declaration, which runs before this static block, so it is
		// never null when the block adds to it.
		gFunctionList.add("TO_DATE_INT");
		gFunctionList.add("TO_DATE_CHAR");
		gFunctionList.add("ADD_MONTHS");
		gFunctionList.add("TO_CHAR_INT");
		gFunctionList.add("TO_CHAR_DATE");
		gFunctionList.add("TRUNC");
		gFunctionList.add("TO_NUMBER");
		gFunctionList.add("CEIL");
		gFunctionList.add("MOD");
		gFunctionList.add("SUBSTR");
		gFunctionList.add("RPAD");
		gFunctionList.add("LPAD");
		gFunctionList.add("INITCAP");
		gFunctionList.add("INSTR");
		gFunctionList.add("CONCAT");
		gFunctionList.add("NEXT_DAY");
		gFunctionList.add("TO_YEAR");
		specialFunctionList = new ArrayList<String>();
		specialFunctionList.add("TO_CHAR");
		specialFunctionList.add("TO_DATE");
	}

	/**
	 * This method is to get the maximum value of the Lov
	 * 
	 */
	@Override
	public String getTheNewestArchivableDate(int entityId, LovBean bean,
			int months, int targetRepId, int refRepId, String operatorDesc)
			throws Exception {

		// Determine the source platform of the records returned by the Lov
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		// The platform of the target repository picks which LovDAO bean generates the timestamp
		// SQL.
		int sourcePlatformId = dataRepositoryDAO
				.getPlatformIdOfRepository(targetRepId);

		LovDAO lovDao = (LovDAO) AMBeanFactory
				.get("lovDAO", sourcePlatformId);
		// The generated SQL is stored in the bean itself; every later step reads and rewrites
		// bean.getLovSQL().
		lovDao.generateLovSQLForTimestamp(bean);

		if (bean.getLovParams() != null && bean.getLovParams().size() != 0) {
			List<Object> lovParams = bean.getLovParams();

			// The :PARAMS.PARAM placeholders are filled from the list of parameters only when that
			// list is non-empty.
			bean.setLovSQL(StringUtil.replaceSequence(bean.getLovSQL(),
					":PARAMS.PARAM", lovParams, true));
		}

		String username = null;
		String appsDbOwner = null;
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO");
		// Set here for the schemaname, if we are using schemaname & Dbowner
		if (refRepId > 0) {
			// A reference repository, when its id is positive, takes the place of the target for
			// both the attributes and the connection below.
			username = repDAO.getRepositoryAttributeValue(
					"APPS_USERNAME", refRepId)
					.getAttributeValue();
			appsDbOwner = repDAO.getRepositoryAttributeValue(
					"APPS_DATABASE_OWNER", refRepId)
					.getAttributeValue();
		} else {
			username = repDAO.getRepositoryAttributeValue(
					"APPS_USERNAME", targetRepId)
					.getAttributeValue();
			appsDbOwner = repDAO.getRepositoryAttributeValue(
					"APPS_DATABASE_OWNER", targetRepId)
					.getAttributeValue();
		}
		if (username != null) {
			// The owner is appended only when the user name does not already contain it in any
			// case, so APPS with owner dbo becomes APPS.dbo while APPS.DBO stays as it is.
			if (appsDbOwner != null && appsDbOwner.trim().length() > 0
					&& username.toUpperCase().indexOf("." + appsDbOwner.toUpperCase()) < 0) {
				username = username + "." + appsDbOwner;
			}

			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "AM.",
					username + "."));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SYSADM.",
					username + "."));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SIEBEL.",
					username + "."));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "DELTEK.",
					username + "."));

		} else {
			// Without an apps user name, the four fixed prefixes are removed rather than replaced.
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SYSADM.",
					""));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SIEBEL.",
					""));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "DELTEK.",
					""));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "AM.", ""));
		}

		String lovQuery = bean.getLovSQL();

		// The match is case-sensitive and needs a space before it; all text from the first ORDER
		// BY onward is dropped, since SQL Server rejects ORDER BY inside a derived table without
		// TOP.
		if (lovQuery.indexOf(" ORDER BY") > -1) {
			lovQuery = lovQuery.substring(0, lovQuery.indexOf(" ORDER BY"));
		}

		// The LOV query must expose a RETURN_DATE column; the wrapper returns the largest such
		// date that is not later than the bound passed as the single parameter.
		String sql = "SELECT  TO_CHAR_DATE(MAX(TO_DATE_CHAR(RETURN_DATE,'DD-MON-YYYY')),'DD-MON-YYYY') FROM ("
				+ lovQuery
				+ ") TBL WHERE TO_DATE_CHAR(RETURN_DATE,'DD-MON-YYYY') <= ?  ";

		// For Older than the offset is negated, so months 6 becomes -6 and the bound is six months
		// before the current date; any other operator moves the bound forward.
		if (operatorDesc != null && "Older than".equalsIgnoreCase(operatorDesc)) {
			months = months * -1;
		}

		if (refRepId > 0) {
			sql = ArchiveUtilsForMicrosoftSqlServerDAOImpl.getDbStatement(sql,
					refRepId);
		} else {
			sql = ArchiveUtilsForMicrosoftSqlServerDAOImpl.getDbStatement(sql,
					targetRepId);
		}
		// Runs after getDbStatement and changes every ||, including any inside string literals, to
		// SQL Server's + concatenation.
		sql = sql.replace("||", "+");
		System.out.println("   sql statement is " + sql);

		Timestamp time = DateUtil.getCurrentDate();

		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		cal.add(Calendar.MONTH, months);

		time = new Timestamp(cal.getTimeInMillis());

		String lstrResult = "";

		JdbcTemplate appsJdbcTemplate = null;
		try {
			if (refRepId > 0) {
				appsJdbcTemplate = JdbcTemplateFactory
						.getJdbcTemplateForApps(refRepId);
			} else {
				appsJdbcTemplate = JdbcTemplateFactory
						.getJdbcTemplateForApps(targetRepId);
			}

			// MAX always yields one row, so when no row passes the filter the result is null
			// rather than an exception.
			lstrResult = appsJdbcTemplate.queryForObject(sql,
					new Object[] { time }, String.class);
		} finally {
			// The template is released even when the query throws.
			JdbcTemplateFactory.closeJdbcTemplate(appsJdbcTemplate);
		}

		if (lstrResult != null) {
			// Parts of the returned date that are separated by spaces come back separated by
			// hyphens.
			lstrResult = lstrResult.replace(" ", "-");
		}
		return lstrResult;
	}

	/**
	 * Appends the database owner to the staging, apps and admin user names
	 * when it is not already there
	 * 
	 */
	@Override
	public Map<String, RepositoryAttributeBean> fixSchemaName(
			Map<String, RepositoryAttributeBean> origAttributes) {

		Map<String, RepositoryAttributeBean> newRepositoryAttributes = new HashMap<String, RepositoryAttributeBean>();

		// putAll copies references, so the beans in both maps are the same objects and the values
		// set below also change origAttributes.
		newRepositoryAttributes.putAll(origAttributes);

		String adminDbOwner = "";
		String appsDbOwner = "";
		String stageDbOwner = "";

		// When a user name key is present, its matching DATABASE_OWNER key must be present too, or
		// a NullPointerException follows.
		if (origAttributes.get("STAGING_USERNAME") != null) {
			RepositoryAttributeBean oldAttributeBean = origAttributes
					.get("STAGING_USERNAME");
			RepositoryAttributeBean newAttributeBean = newRepositoryAttributes
					.get("STAGING_USERNAME");

			stageDbOwner = origAttributes
					.get("STAGING_DATABASE_OWNER")
					.getAttributeValue();

			// For example, STG with owner dbo becomes STG.dbo, while a value already ending in
			// .dbo is left unchanged.
			if (!oldAttributeBean.getAttributeValue().endsWith(
					"." + stageDbOwner)) {
				newAttributeBean
						.setAttributeValue(oldAttributeBean
								.getAttributeValue()
								+ "."
								+ stageDbOwner);
			}
		}

		if (origAttributes.get("APPS_USERNAME") != null) {
			RepositoryAttributeBean oldAttributeBean = origAttributes
					.get("APPS_USERNAME");
			RepositoryAttributeBean newAttributeBean = newRepositoryAttributes
					.get("APPS_USERNAME");

			appsDbOwner = origAttributes
					.get("APPS_DATABASE_OWNER")
					.getAttributeValue();

			if (!oldAttributeBean.getAttributeValue().endsWith(
					"." + appsDbOwner)) {
				newAttributeBean
						.setAttributeValue(oldAttributeBean
								.getAttributeValue()
								+ "."
								+ appsDbOwner);
			}
		}

		if (origAttributes.get("ADMIN_USERNAME") != null) {
			RepositoryAttributeBean oldAttributeBean = origAttributes
					.get("ADMIN_USERNAME");
			RepositoryAttributeBean newAttributeBean = newRepositoryAttributes
					.get("ADMIN_USERNAME");

			adminDbOwner = origAttributes
					.get("ADMIN_DATABASE_OWNER")
					.getAttributeValue();

			if (!oldAttributeBean.getAttributeValue().endsWith(
					"." + adminDbOwner)) {
				newAttributeBean
						.setAttributeValue(oldAttributeBean
								.getAttributeValue()
								+ "."
								+ adminDbOwner);
			}
		}

		return newRepositoryAttributes;
	}

	/**
	 * Returns a new connection in auto-commit mode that the caller owns and must close, for
	 * example through releaseResources; any SQLException becomes a RuntimeException.
	 */
	private Connection getConnectionAutoCommitTrue(JdbcTemplate jdbcTemplate) {
		Connection conn = null;
		try {
			conn = jdbcTemplate.getDataSource().getConnection();
			conn.setAutoCommit(true);
			return conn;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("Class name: " + this.getClass()
					+ "The system is unable to establish a connection to the"
					+ " data source. Details:" + e);
		}
	}

	private void releaseResources(Connection conn, PreparedStatement pstmt,
			Statement stmt, ResultSet rs) {
		// Closes the result set, the statements and the connection in that order, skipping nulls;
		// each close has its own try, so one failure does not stop the rest.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// ignore
		}
		try {
			if (pstmt != null) {
				pstmt.close();
			}

		} catch (SQLException e) {
			// ignore
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// ignore
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// ignore
		}
	}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String appsSchemaName, String metaSchemaName, int pfId) {
		// Platform 1 returns the statement unchanged. Other platforms first apply the apps schema
		// fix, then, when a meta schema name is given, pass it second and the apps schema name
		// third.
		if (pfId != 1)
		{
			statement = fixSourceSchemaNameInStatement(statement,
					appsSchemaName);
			if (metaSchemaName != null) {
				statement = fixSourceSchemaNameInStatement(statement,
						metaSchemaName, appsSchemaName);
			}
			return statement;
		}

		return statement;
	}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String metaSchemaName, String sourceSchemaName) {
		String dbOwner = null;
		// This log is the inherited logger field, not the static log(String) method below; Java
		// keeps fields and methods in separate namespaces.
		log.info("In fixSourceSchemaNameInStatement" + statement);
		log.info("In fixSourceSchemaNameInStatement" + metaSchemaName);
		log.info("In fixSourceSchemaNameInStatement" + sourceSchemaName);
		// All the work is done by the superclass; these callers always pass a bare or fixed name
		// second and the full target name third.
		statement = super.fixSourceSchemaNameInStatement(statement,
				metaSchemaName, sourceSchemaName);
		return statement;
	}

	@Override
	public String fixSourceSchemaNameInStatement(String statement,
			String sourceSchemaName) {
		String schemaNameWOdbo = null;
		// For a name with an owner, such as APPS.dbo, the bare APPS is handled first and then
		// SYSADM, SIEBEL and DELTEK, each paired with APPS.dbo; a null name throws
		// NullPointerException here.
		if (sourceSchemaName.contains(".")) {
			schemaNameWOdbo = sourceSchemaName.substring(0,
					sourceSchemaName.indexOf("."));
			statement = fixSourceSchemaNameInStatement(statement,
					schemaNameWOdbo, sourceSchemaName);
		}
		statement = fixSourceSchemaNameInStatement(statement, "SYSADM",
				sourceSchemaName);
		statement = fixSourceSchemaNameInStatement(statement, "SIEBEL",
				sourceSchemaName);
		statement = fixSourceSchemaNameInStatement(statement, "DELTEK",
				sourceSchemaName);

		log.debug("after replacing (SYSADM and  SIEBEL and DELTEK)  with "
				+ sourceSchemaName + " ");

		return statement;
	}

	/**
	 * Writes the message to standard error, not to the logger.
	 */
	public static void log(String msg) {
		System.err.println(msg);
	}
}
