package com.vallaza.factory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Static access to the program's beans (archive-core.xml). The start class, or a harness main, hands
 * the loaded factory over with setBeanFactory.
 * <p>
 * get(name, platformId) picks the platform's variant of a bean: name + "For" + CamelCase of the
 * platform's PLATFORM_NAME (ORACLE gives nameForOracle, MICROSOFT_SQL_SERVER nameForMicrosoftSqlServer,
 * DB2_ADAPTER nameForDb2Adapter) when the factory has such a bean, else the bean name itself.
 */
public class AMBeanFactory {

	private static final Log log = LogFactory.getLog(AMBeanFactory.class);

	private static final String PLATFORM_NAME_SQL = "SELECT PLATFORM_NAME FROM AM_PLATFORMS WHERE PLATFORM_ID = ?";

	/**
	 * The program's home folder (setting am.home.dir, default "."), always ending with a file
	 * separator, so both mainPath + "tmp" and mainPath + File.separator + "tmp" name its tmp folder.
	 */
	public static String mainPath = withSeparator(System.getProperty("am.home.dir", "."));

	private static volatile BeanFactory beanFactory;

	/** Platform id to the CamelCase form of its PLATFORM_NAME ("" when the platform is unknown). */
	private static final Map<Integer, String> platformSuffixes = new ConcurrentHashMap<Integer, String>();

	private static final AMContext context = new AMContext();

	/** Also takes mainPath again from the setting am.home.dir when it is set (it may be set after class loading). */
	public static void setBeanFactory(XmlBeanFactory factory) {
		beanFactory = factory;
		platformSuffixes.clear();
		String homeDir = System.getProperty("am.home.dir");
		if (homeDir != null) {
			mainPath = withSeparator(homeDir);
		}
	}

	public static Object get(String name) {
		return factory().getBean(name);
	}

	public static Object get(String name, int platformId) {
		BeanFactory factory = factory();
		String suffix = getPlatformSuffix(platformId);
		if (suffix.length() > 0) {
			String platformBeanName = name + "For" + suffix;
			if (factory.containsBean(platformBeanName)) {
				return factory.getBean(platformBeanName);
			}
		}
		return factory.getBean(name);
	}

	public static AMContext getContext() {
		return context;
	}

	/**
	 * ORACLE gives "Oracle", MICROSOFT_SQL_SERVER "MicrosoftSqlServer", DB2_ADAPTER "Db2Adapter": underscores
	 * dropped, the first letter of each part upper case, the rest lower case.
	 */
	public static String toCamelCase(String platformName) {
		StringBuilder sb = new StringBuilder();
		if (platformName == null) {
			return "";
		}
		boolean upper = true;
		for (char c : platformName.trim().toCharArray()) {
			if (c == '_' || c == ' ') {
				upper = true;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upper = false;
			}
		}
		return sb.toString();
	}

	private static String getPlatformSuffix(int platformId) {
		Integer key = Integer.valueOf(platformId);
		String suffix = platformSuffixes.get(key);
		if (suffix == null) {
			try {
				JdbcTemplate home = (JdbcTemplate) factory().getBean("amJdbcTemplate");
				String platformName = home.queryForObject(PLATFORM_NAME_SQL, new Object[] { key }, String.class);
				suffix = toCamelCase(platformName);
				platformSuffixes.put(key, suffix);
			} catch (EmptyResultDataAccessException e) {
				// No such platform: the plain bean, from now on.
				log.warn("No platform with id " + platformId + ", using the plain beans");
				suffix = "";
				platformSuffixes.put(key, suffix);
			} catch (DataAccessException e) {
				// Repository not reachable: the plain bean this time, asked again next time.
				log.warn("Cannot read the name of platform " + platformId + ": " + e.getMessage());
				suffix = "";
			}
		}
		return suffix;
	}

	private static BeanFactory factory() {
		BeanFactory factory = beanFactory;
		if (factory == null) {
			throw new IllegalStateException("AMBeanFactory.setBeanFactory has not been called");
		}
		return factory;
	}

	private static String withSeparator(String path) {
		if (path == null || path.length() == 0) {
			path = ".";
		}
		if (path.endsWith("/") || path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}
}
