package com.vallaza;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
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

	/** The home repository's scripts under sql/, in the order they run on the first start. */
	private static final String[] SCRIPTS = { "schema.sql", "schema-metadata.sql", "schema-dao.sql", "schema-console.sql",
			"seed.sql", "seed-dao.sql", "seed-console.sql" };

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
		new File(settings.getProperty("am.home.dir", "."), "tmp").mkdirs();
		Log4jConfigurer.initLogging(LOG4J);

		XmlBeanFactory factory = new XmlBeanFactory(new ClassPathResource(BEANS));
		PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
		cfg.setProperties(settings);
		cfg.postProcessBeanFactory(factory);
		AMBeanFactory.setBeanFactory(factory);

		AMJdbcTemplate home = (AMJdbcTemplate) factory.getBean(AMJdbcTemplate.BEAN_NAME);
		if (home.queryForInt("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'AM_PLATFORMS'") == 0) {
			log.info("Creating the home repository at " + settings.getProperty("am.home.url"));
			for (String script : SCRIPTS) {
				log.info("Running sql/" + script);
				home.execute("RUNSCRIPT FROM 'classpath:/sql/" + script + "'");
			}
		}
		writeHomeAttributes(home, (Encryptor) factory.getBean("encryptor"), settings);
		return factory;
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
			home.update("UPDATE AM_DATA_REP_ATTR_VALUES SET ATTR_VALUE = ? WHERE REP_ID = 0 AND ATTR_ID IN "
					+ "(SELECT ATTR_ID FROM AM_DATA_REP_ATTR WHERE ATTR_NAME = ?)", new Object[] { value, attribute[0] });
		}
	}
}
