package com.vallaza;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Log4jConfigurer;

import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.schedule.impl.AMScheduleHandlerImpl;

/**
 * Starts the archive engine: settings, logging, bean factory, home repository, scheduler.
 * Usage: java com.vallaza.ArchiveEngine [settings file overriding amhome.properties]
 */
@SuppressWarnings("deprecation")
public class ArchiveEngine {

	private static final Log log = LogFactory.getLog(ArchiveEngine.class);

	public static final String SETTINGS = "amhome.properties";
	public static final String BEANS = "archive-core.xml";
	public static final String LOG4J = "classpath:log4j.properties";

	/** Attribute of repository 0 -> setting holding its value (passwords are stored encrypted). */
	private static final String[][] HOME_ATTRIBUTES = {
		{ "JDBC_URL", "am.home.url" },
		{ "APPS_USERNAME", "am.home.username" }, { "APPS_PASSWORD", "am.home.password" },
		{ "STAGING_USERNAME", "am.home.username" }, { "STAGING_PASSWORD", "am.home.password" },
		{ "ADMIN_USERNAME", "am.home.username" }, { "ADMIN_PASSWORD", "am.home.password" } };

	public static void main(String[] args) throws Exception {
		Properties overrides = new Properties();
		if (args.length > 0) {
			InputStream in = new FileInputStream(args[0]);
			try {
				overrides.load(in);
			} finally {
				in.close();
			}
		}
		Properties settings = new Properties();
		init(overrides, settings);
		((AMScheduleHandlerImpl) AMBeanFactory.get("amScheduleHandler")).start();
		System.out.println("Archive engine started: scheduler running (home repository "
				+ settings.getProperty("am.home.url") + ")");
	}

	/** Does all of the start but the scheduler; overrides (may be null) win over amhome.properties. */
	public static XmlBeanFactory init(Properties overrides) throws Exception {
		return init(overrides, new Properties());
	}

	private static XmlBeanFactory init(Properties overrides, Properties settings) throws Exception {
		// amhome.properties, then -D system properties, then the explicit overrides
		InputStream in = new ClassPathResource(SETTINGS).getInputStream();
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		for (String key : settings.stringPropertyNames()) {
			String value = System.getProperty(key);
			if (value != null) {
				settings.setProperty(key, value);
			} else {
				System.setProperty(key, settings.getProperty(key));
			}
		}
		if (overrides != null) {
			for (String key : overrides.stringPropertyNames()) {
				settings.setProperty(key, overrides.getProperty(key));
				System.setProperty(key, overrides.getProperty(key));
			}
		}

		new File(settings.getProperty("am.data.dir", "data")).mkdirs();
		new File("logs").mkdirs();
		Log4jConfigurer.initLogging(LOG4J);

		XmlBeanFactory factory = new XmlBeanFactory(new ClassPathResource(BEANS));
		PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
		cfg.setProperties(settings);
		cfg.postProcessBeanFactory(factory);
		AMBeanFactory.setBeanFactory(factory);

		AMJdbcTemplate home = (AMJdbcTemplate) factory.getBean(AMJdbcTemplate.BEAN_NAME);
		if (!tableExists(home.getDataSource(), "AM_PLATFORMS")) {
			log.info("Creating the home repository at " + settings.getProperty("am.home.url"));
			try {
				for (String script : scripts("schema")) {
					runScript(home, script);
				}
				for (String script : scripts("seed")) {
					runScript(home, script);
				}
			} catch (RuntimeException e) {
				// leave an empty database, so that the next start creates it again
				home.execute("DROP ALL OBJECTS");
				throw e;
			}
		}
		writeHomeAttributes(home, (Encryptor) factory.getBean("encryptor"), settings);
		return factory;
	}

	private static boolean tableExists(DataSource ds, String table) throws Exception {
		Connection con = DataSourceUtils.getConnection(ds);
		try {
			ResultSet rs = con.getMetaData().getTables(null, null, table, null);
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			DataSourceUtils.releaseConnection(con, ds);
		}
	}

	/** Classpath sql/<prefix>*.sql file names: <prefix>.sql first, then the others alphabetically. */
	private static List<String> scripts(String prefix) throws Exception {
		Map<String, Resource> found = new TreeMap<String, Resource>();
		for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:sql/" + prefix + "*.sql")) {
			if (!found.containsKey(r.getFilename())) {
				found.put(r.getFilename(), r);
			}
		}
		List<String> names = new ArrayList<String>(found.keySet());
		if (names.remove(prefix + ".sql")) {
			names.add(0, prefix + ".sql");
		}
		return Collections.unmodifiableList(names);
	}

	private static void runScript(AMJdbcTemplate home, String name) {
		log.info("Running sql/" + name);
		home.execute("RUNSCRIPT FROM 'classpath:/sql/" + name + "'");
	}

	/**
	 * Repository 0 is the home repository itself: its connection attributes come from the settings
	 * at every start. On H2 the URL names the PUBLIC schema, where the home tables are, so that
	 * JdbcTemplateFactory does not switch to a schema named after the user.
	 */
	private static void writeHomeAttributes(AMJdbcTemplate home, Encryptor encryptor, Properties settings) {
		for (String[] attribute : HOME_ATTRIBUTES) {
			String value = settings.getProperty(attribute[1]);
			if (attribute[0].endsWith("_PASSWORD")) {
				value = encryptor.encrypt(value);
			} else if ("JDBC_URL".equals(attribute[0]) && value.startsWith("jdbc:h2:")
					&& !value.toUpperCase().contains(";SCHEMA=")) {
				value = value + ";SCHEMA=PUBLIC";
			}
			int rows = home.update("UPDATE AM_DATA_REP_ATTR_VALUES SET ATTR_VALUE = ? WHERE REP_ID = 0 AND ATTR_ID IN "
					+ "(SELECT ATTR_ID FROM AM_DATA_REP_ATTR WHERE ATTR_NAME = ?)", new Object[] { value, attribute[0] });
			if (rows == 0) {
				home.update("INSERT INTO AM_DATA_REP_ATTR_VALUES (ATTR_VALUE_ID, REP_ID, ATTR_ID, ATTR_VALUE) "
						+ "SELECT (SELECT COALESCE(MAX(ATTR_VALUE_ID), 0) + 1 FROM AM_DATA_REP_ATTR_VALUES), 0, MIN(ATTR_ID), ? "
						+ "FROM AM_DATA_REP_ATTR WHERE ATTR_NAME = ? HAVING COUNT(*) > 0", new Object[] { value, attribute[0] });
			}
		}
	}
}
