package com.vallaza.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;

/**
 * Opens JdbcTemplates on a repository as one of its users: APPS_USERNAME (the application schema),
 * STAGING_USERNAME or ADMIN_USERNAME, with the matching *_PASSWORD attribute (decrypted by the
 * Encryptor) on the repository's JDBC_URL. The attributes are read through the bean
 * "dataRepositoryDAO" (AM_DATA_REP_ATTR_VALUES of the home repository).
 * <p>
 * Every call opens a template of its own on one dedicated connection, which the caller closes with
 * closeJdbcTemplate: session settings made through getDataSource().getConnection() (trace, parallel
 * DML) apply to all its statements and getConnection() always returns that connection. The int and
 * boolean arguments of the longer forms do not change that: the callers pass 1 and false (the
 * two-argument form gets a job id).
 * <p>
 * On H2 (jdbc:h2 URLs) a user is a schema: when the URL has no SCHEMA= setting, ";SCHEMA=&lt;USER&gt;" is
 * appended.
 */
public class JdbcTemplateFactory {

	private static final Log log = LogFactory.getLog(JdbcTemplateFactory.class);

	public static final String APPS_USERNAME = "APPS_USERNAME";
	public static final String STAGING_USERNAME = "STAGING_USERNAME";
	public static final String ADMIN_USERNAME = "ADMIN_USERNAME";
	private static final String JDBC_URL = "JDBC_URL";

	// ----- by repository -----

	public static JdbcTemplate getJdbcTemplateForApps(int repId) {
		return getJdbcTemplateForUserType(repId, APPS_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForApps(int repId, int connections) {
		return getJdbcTemplateForUserType(repId, APPS_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForApps(int repId, int connections, boolean shared) {
		return getJdbcTemplateForUserType(repId, APPS_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForStaging(int repId) {
		return getJdbcTemplateForUserType(repId, STAGING_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForStaging(int repId, int connections, boolean shared) {
		return getJdbcTemplateForUserType(repId, STAGING_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForAdmin(int repId) {
		return getJdbcTemplateForUserType(repId, ADMIN_USERNAME);
	}

	public static JdbcTemplate getJdbcTemplateForAdmin(int repId, int connections, boolean shared) {
		return getJdbcTemplateForUserType(repId, ADMIN_USERNAME);
	}

	/** userType is the attribute name of the user: APPS_USERNAME, STAGING_USERNAME or ADMIN_USERNAME. */
	private static JdbcTemplate getJdbcTemplateForUserType(int repId, String userType) {
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		Map<String, String> attributes = repDAO.getRepositoryAttributeNameValue(repId);
		String url = attributes.get(JDBC_URL);
		String username = attributes.get(userType);
		if (url == null || url.trim().length() == 0) {
			throw new IllegalStateException("Repository " + repId + " has no " + JDBC_URL);
		}
		if (username == null || username.trim().length() == 0) {
			throw new IllegalStateException("Repository " + repId + " has no " + userType);
		}
		String password = attributes.get(passwordAttributeFor(userType));
		return createJdbcTemplate(url, username, decrypt(password));
	}

	// ----- from attribute lists -----

	/**
	 * Template for the user named by the attribute userType (e.g. APPS_USERNAME) with its *_PASSWORD,
	 * on JDBC_URL, all taken from the list (the last entry of a name wins).
	 */
	public static JdbcTemplate createJdbcTemplateForUserType(List<RepositoryAttributeBean> attributes,
			int platformId, String userType, int connections, boolean shared) {
		String url = attributeValue(attributes, JDBC_URL);
		String username = attributeValue(attributes, userType);
		if (url == null || username == null) {
			throw new IllegalStateException("Attributes " + JDBC_URL + " and " + userType + " are needed (platform "
					+ platformId + ")");
		}
		String password = attributeValue(attributes, passwordAttributeFor(userType));
		return createJdbcTemplate(url, username, decrypt(password));
	}

	/** Template for the attributes USERNAME and PASSWORD of the list on its JDBC_URL, one connection. */
	public static JdbcTemplate createJdbcTemplateForUsername(List<RepositoryAttributeBean> attributes, int platformId) {
		return createJdbcTemplateForUserType(attributes, platformId, "USERNAME", 1, false);
	}

	// ----- closing -----

	/** Closes the template's connection. Null and already closed templates are ignored. */
	public static void closeJdbcTemplate(JdbcTemplate jdbcTemplate) {
		if (jdbcTemplate == null) {
			return;
		}
		DataSource ds = jdbcTemplate.getDataSource();
		if (ds instanceof SingleConnectionDataSource) {
			// Closes the connection; the data source would open a new one if used again.
			((SingleConnectionDataSource) ds).resetConnection();
		}
	}

	/**
	 * Gives the template back without closing it, for templates kept for the whole job
	 * (AbstractArchiveEngineDAOImpl.getPersistedJdbcTemplateFor...), which are closed at the job's end.
	 * Nothing is held per use, so there is nothing to do.
	 */
	public static void releaseJdbcTemplate(JdbcTemplate jdbcTemplate) {
		if (log.isDebugEnabled() && jdbcTemplate != null) {
			log.debug("Released " + describe(jdbcTemplate.getDataSource()));
		}
	}

	/** True when both templates reach the same database as the same user. */
	public static boolean areJdbcTemplateSame(JdbcTemplate first, JdbcTemplate second) {
		if (first == null || second == null) {
			return false;
		}
		if (first == second || first.getDataSource() == second.getDataSource()) {
			return true;
		}
		String[] a = identity(first);
		String[] b = identity(second);
		return a[0] != null && a[0].equalsIgnoreCase(b[0]) && a[1] != null && a[1].equalsIgnoreCase(b[1]);
	}

	// ----- database links (Oracle) -----

	/**
	 * Creates, as the admin user of repository repId, the database link name to the application
	 * schema of repository targetRepId (CREATE DATABASE LINK name CONNECT TO user IDENTIFIED BY
	 * "password" USING 'connect string'). Only Oracle has database links: on a repository in H2 (Oracle mode)
	 * none is made or dropped, and a statement naming the link fails there.
	 */
	public static void createDbLink(int repId, int targetRepId, String name) {
		if (isH2(repId)) {
			log.info("Repository " + repId + " is an H2 database, which has no database links: " + name + " not created");
			return;
		}
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		Map<String, String> target = repDAO.getRepositoryAttributeNameValue(targetRepId);
		String url = target.get(JDBC_URL);
		String connectString = url.indexOf('@') >= 0 ? url.substring(url.indexOf('@') + 1) : url;
		String password = decrypt(target.get(passwordAttributeFor(APPS_USERNAME)));
		String sql = "CREATE DATABASE LINK " + name + " CONNECT TO " + target.get(APPS_USERNAME) + " IDENTIFIED BY \""
				+ (password == null ? "" : password.replace("\"", "")) + "\" USING '" + connectString.replace("'", "''") + "'";
		JdbcTemplate admin = getJdbcTemplateForAdmin(repId);
		try {
			admin.execute(sql);
			log.info("Created database link " + name + " in repository " + repId + " to repository " + targetRepId);
		} finally {
			closeJdbcTemplate(admin);
		}
	}

	public static void dropDbLink(int repId, String name) {
		if (isH2(repId)) {
			return;
		}
		JdbcTemplate admin = getJdbcTemplateForAdmin(repId);
		try {
			admin.execute("DROP DATABASE LINK " + name);
			log.info("Dropped database link " + name + " in repository " + repId);
		} finally {
			closeJdbcTemplate(admin);
		}
	}

	// ----- helpers -----

	private static boolean isH2(int repId) {
		String url = ((DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO")).getRepositoryAttributeNameValue(repId).get(JDBC_URL);
		return url != null && url.trim().toLowerCase().startsWith("jdbc:h2:");
	}

	private static JdbcTemplate createJdbcTemplate(String url, String username, String password) {
		String jdbcUrl = url.trim();
		if (jdbcUrl.toLowerCase().startsWith("jdbc:h2:") && jdbcUrl.toUpperCase().indexOf(";SCHEMA=") < 0) {
			jdbcUrl = jdbcUrl + ";SCHEMA=" + username.toUpperCase();
		}
		if (log.isDebugEnabled()) {
			log.debug("New JdbcTemplate for " + username + " on " + jdbcUrl);
		}
		SingleConnectionDataSource ds = new SingleConnectionDataSource(jdbcUrl, username, password, true);
		ds.setAutoCommit(true);
		return new JdbcTemplate(ds);
	}

	/** {url, user} of the template's data source. */
	private static String[] identity(JdbcTemplate template) {
		DataSource ds = template.getDataSource();
		if (ds instanceof DriverManagerDataSource) {
			DriverManagerDataSource dmds = (DriverManagerDataSource) ds;
			return new String[] { dmds.getUrl(), dmds.getUsername() };
		}
		try {
			return template.execute(new ConnectionCallback<String[]>() {
				public String[] doInConnection(Connection con) throws SQLException, DataAccessException {
					DatabaseMetaData md = con.getMetaData();
					return new String[] { md.getURL(), md.getUserName() };
				}
			});
		} catch (DataAccessException e) {
			log.warn("Cannot read the connection of a template: " + e.getMessage());
			return new String[2];
		}
	}

	private static String describe(DataSource ds) {
		if (ds instanceof DriverManagerDataSource) {
			return ((DriverManagerDataSource) ds).getUsername() + " on " + ((DriverManagerDataSource) ds).getUrl();
		}
		return String.valueOf(ds);
	}

	/** APPS_USERNAME gives APPS_PASSWORD, USERNAME gives PASSWORD. */
	private static String passwordAttributeFor(String userType) {
		if (userType.endsWith("USERNAME")) {
			return userType.substring(0, userType.length() - "USERNAME".length()) + "PASSWORD";
		}
		return userType + "_PASSWORD";
	}

	private static String attributeValue(List<RepositoryAttributeBean> attributes, String name) {
		String value = null;
		if (attributes != null) {
			for (RepositoryAttributeBean attribute : attributes) {
				if (attribute != null && name.equals(attribute.getAttributeName())) {
					value = attribute.getAttributeValue();
				}
			}
		}
		return value;
	}

	private static String decrypt(String password) {
		return ((Encryptor) AMBeanFactory.get("encryptor")).decrypt(password);
	}
}
