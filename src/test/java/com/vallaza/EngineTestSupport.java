package com.vallaza;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.beans.factory.xml.XmlBeanFactory;

import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.schedule.impl.AMScheduleHandlerImpl;

/**
 * Brings the engine up once per test JVM through the program's own start (ArchiveEngine.init), on a
 * fresh home folder and home repository, without the polling loop: tests run the scheduler's passes.
 */
@SuppressWarnings("deprecation")
public final class EngineTestSupport {

	private static XmlBeanFactory factory;

	private static File home;

	private EngineTestSupport() {
	}

	public static synchronized XmlBeanFactory start() throws Exception {
		if (factory == null) {
			home = Files.createTempDirectory("archive-engine").toFile();
			File data = new File(home, "data");
			Properties settings = new Properties();
			settings.setProperty("am.home.dir", home.getPath());
			settings.setProperty("am.data.dir", data.getPath());
			settings.setProperty("am.home.url", "jdbc:h2:file:" + new File(data, "amhome").getAbsolutePath()
					+ ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
			settings.setProperty("visualization.tempLocation", new File(home, "tmp/visualization").getPath());
			// read once, when ArchiveJobHandlerImpl loads (JobControlArchiveTest)
			settings.setProperty("informia.dropInterimTablesOnTerminate", "true");
			// mail goes to 127.0.0.2 on a free port, where a test's SMTP sink may listen (AccessProgramsTest)
			settings.setProperty("smtp.host", "127.0.0.2");
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
				settings.setProperty("smtp.port", "" + free.getLocalPort());
			}
			factory = ArchiveEngine.init(settings);
		}
		return factory;
	}

	/** The engine's home folder (AMBeanFactory.mainPath). */
	public static File home() throws Exception {
		start();
		return home;
	}

	public static AMJdbcTemplate homeJdbc() throws Exception {
		start();
		return (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
	}

	public static AMScheduleHandlerImpl scheduler() throws Exception {
		start();
		return (AMScheduleHandlerImpl) AMBeanFactory.get(AMScheduleHandlerImpl.BEAN_NAME);
	}
}
