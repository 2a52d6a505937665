/*
 * Checks the engine's start against the home repository, using the engine that EngineTestSupport
 * starts once and shares across the JVM's tests. One test reads the seeded rows and the encrypted
 * password. One defines and schedules an OS program through SchedulerCommand, then runs a single
 * scheduler pass. One scans the main sources for bean names and resolves each, together with every
 * program's service and every process's job handler. One checks that a platform id picks the
 * platform-specific bean.
 */
package com.vallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;

import com.vallaza.command.SchedulerCommand;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.schedule.impl.AMScheduleHandlerImpl;

@SuppressWarnings("deprecation")
public class StartTest {

	/** AMBeanFactory.get("name") and get("name", platformId), also spread over lines or with ("name"). */
	private static final Pattern LOOKUP = Pattern
			.compile("AMBeanFactory\\s*\\.\\s*get\\s*\\(\\s*\\(?\\s*\"([^\"]+)\"\\s*\\)?\\s*([,)])");

	@Test
	public void startCreatesSeedsAndAuthenticatesTheHomeRepository() throws Exception {
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		// Platform 1 is seeded as ORACLE; platformBeanIsChosenByPlatformName relies on this when
		// it expects id 1 to give the base bean.
		assertEquals("ORACLE", home.queryForObject("SELECT PLATFORM_NAME FROM AM_PLATFORMS WHERE PLATFORM_ID = 1",
				String.class));
		assertTrue(home.queryForInt("SELECT COUNT(*) FROM AM_PROGRAMS") > 0);
		// repository 0 gets its connection from the settings, password stored encrypted
		String stored = home.queryForObject("SELECT V.ATTR_VALUE FROM AM_DATA_REP_ATTR_VALUES V, AM_DATA_REP_ATTR A "
				+ "WHERE V.ATTR_ID = A.ATTR_ID AND V.REP_ID = 0 AND A.ATTR_NAME = 'APPS_PASSWORD'", String.class);
		Encryptor encryptor = (Encryptor) AMBeanFactory.get("encryptor");
		// The stored value has to decrypt to the password the settings supplied, and the next
		// check ensures it was not stored as plain text.
		assertEquals(System.getProperty("am.home.password"), encryptor.decrypt(stored));
		assertTrue(!stored.equals(System.getProperty("am.home.password")));
	}

	/** The console's way: SchedulerCommand defines CALL_OS_PROGRAM and schedules it; one pass runs the job. */
	@Test
	public void schedulerPassRunsAScheduledProgram() throws Exception {
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		ScheduleJobBean program = new ScheduleJobBean();
		program.setDefId(home.queryForInt("SELECT PROCESS_ID FROM AM_PROCESS WHERE PROCESS_NAME = 'CALL_OS_PROGRAM'"));
		// The engine and its home repository live for the whole JVM, so the nanoTime suffix keeps
		// the definition name unique when other tests also create definitions.
		program.setDefName("start test " + System.nanoTime());
		ProgramParamBean command = new ProgramParamBean();
		command.setProgramParamId(home.queryForInt("SELECT PROGRAM_PARAM_ID FROM AM_PROGRAM_PARAMS WHERE PARAM_NAME = 'OS_COMMAND'"));
		command.setParamName("OS_COMMAND");
		command.setParamValue("echo hello");
		program.setParams(Collections.singletonList(command));
		SchedulerCommand scheduler = new SchedulerCommand();
		scheduler.createDefinitionForStandAloneProgram(program);
		scheduler.addScheduleBean(program);
		scheduler.setScheduleName(program.getDefName());
		scheduler.createSchedule();

		// A single pass stands in for the polling loop, which the test engine does not run, so the
		// job has ended before the assertions below.
		EngineTestSupport.scheduler().runOnce();

		Integer jobId = ((SchedulerDAO) AMBeanFactory.get("schedulerDAO")).getJobId(program.getDefId());
		assertEquals("C", home.queryForObject("SELECT STATUS_CODE FROM AM_JOBS WHERE JOB_ID = ?",
				new Object[] { jobId }, String.class));
		// The step log must hold exactly one line "hello", the output of the "echo hello" command
		// set at 519.
		assertEquals(1, home.queryForInt("SELECT COUNT(*) FROM AM_JOB_STEP_LOGS L, AM_JOB_STEPS S "
				+ "WHERE L.JOB_STEP_ID = S.JOB_STEP_ID AND S.JOB_ID = ? AND S.STATUS_CODE = 'C' AND L.LOG_TEXT = 'hello'",
				new Object[] { jobId }));
		assertEquals("C", home.queryForObject("SELECT STATUS FROM AM_SCHEDULES WHERE SCHEDULE_ID = ?",
				new Object[] { scheduler.getScheduleId() }, String.class));
	}

	@Test
	public void everyBeanTheCodeLooksUpInstantiates() throws Exception {
		XmlBeanFactory factory = EngineTestSupport.start();
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		TreeSet<String> plain = new TreeSet<String>();
		TreeSet<String> perPlatform = new TreeSet<String>();
		for (File f : javaFiles(new File("src/main/java"), new ArrayList<File>())) {
			// With source text AMBeanFactory.get("dbUtilsDAO", platformId), group 1 is dbUtilsDAO
			// and group 2 is ",", so the name goes into perPlatform; with get("encryptor") group 2
			// is ")", so it goes into plain. Names built at run time are not string literals and
			// never match.
			Matcher m = LOOKUP.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				(",".equals(m.group(2)) ? perPlatform : plain).add(m.group(1));
			}
		}
		// If src/main/java is not found from the working directory, javaFiles returns an empty
		// list; this check makes that an error instead of an empty pass.
		assertTrue(plain.size() > 20 && perPlatform.size() > 20);
		List<String> failures = new ArrayList<String>();
		List<Integer> platformIds = home.queryForList("SELECT PLATFORM_ID FROM AM_PLATFORMS", Integer.class);
		for (String name : plain) {
			instantiate(name, -1, failures);
		}
		for (String name : perPlatform) {
			// A per-platform name is resolved once with no platform, then once for each platform
			// id in AM_PLATFORMS.
			instantiate(name, -1, failures);
			for (Integer platformId : platformIds) {
				instantiate(name, platformId.intValue(), failures);
			}
		}
		// and every bean of archive-core.xml (thread beans, services, DAO variants looked up by computed names)
		for (String name : factory.getBeanDefinitionNames()) {
			// Abstract definitions serve only as parents and cannot be instantiated, so they are
			// skipped.
			if (!factory.getBeanDefinition(name).isAbstract()) {
				instantiate(name, -1, failures);
			}
		}
		// every program's step resolves to a Service, every process with a job handler to a JobHandler
		AMScheduleHandlerImpl scheduler = EngineTestSupport.scheduler();
		// ARCHIVE_CRAWLER (the file archive loader) is a product outside this project: no service here
		for (Map<String, Object> p : home.queryForList("SELECT PROGRAM_NAME, PROGRAM_CMD FROM AM_PROGRAMS "
				+ "WHERE PROGRAM_NAME <> 'ARCHIVE_CRAWLER'")) {
			try {
				scheduler.getService((String) p.get("PROGRAM_NAME"), (String) p.get("PROGRAM_CMD"));
			} catch (Throwable t) {
				failures.add("program " + p.get("PROGRAM_NAME") + ": " + t);
			}
		}
		for (Map<String, Object> p : home.queryForList("SELECT PROCESS_NAME, JOB_HANDLER FROM AM_PROCESS "
				+ "WHERE JOB_HANDLER IS NOT NULL OR PROCESS_NAME IN ('ARCHIVE_ONLY', 'JOB_RESTORE', 'FULL_RESTORE')")) {
			if (scheduler.getJobHandler((String) p.get("PROCESS_NAME"), (String) p.get("JOB_HANDLER")) == null) {
				failures.add("process " + p.get("PROCESS_NAME") + ": no job handler");
			}
		}
		// Failures are collected rather than thrown at the first one, so a single run reports
		// every bean that fails, one per line.
		assertTrue(failures.size() + " failures:\n" + join(failures), failures.isEmpty());
	}

	/** name + "For" + CamelCase(PLATFORM_NAME) when there is such a bean, else the bean itself. */
	@Test
	public void platformBeanIsChosenByPlatformName() throws Exception {
		EngineTestSupport.start();
		// Platform 2 resolves to the MicrosoftSqlServer variant and platform 22 to the Db2Adapter
		// variant. Classes are compared rather than instances.
		assertEquals(AMBeanFactory.get("archiveUtilsDAOForMicrosoftSqlServer").getClass(),
				AMBeanFactory.get("archiveUtilsDAO", 2).getClass());
		assertEquals(AMBeanFactory.get("dbUtilsDAOForDb2Adapter").getClass(), AMBeanFactory.get("dbUtilsDAO", 22).getClass());
		// ORACLE (id 1) has no suffixed archiveUtilsDAO bean, and neither does the unknown id
		// 987654, so both fall back to the base bean.
		assertEquals(AMBeanFactory.get("archiveUtilsDAO").getClass(), AMBeanFactory.get("archiveUtilsDAO", 1).getClass());
		assertEquals(AMBeanFactory.get("archiveUtilsDAO").getClass(), AMBeanFactory.get("archiveUtilsDAO", 987654).getClass());
	}

	/**
	 * A null bean counts as a failure. For an exception, the innermost cause is recorded, because
	 * a bean-creation error usually wraps the real fault several levels deep.
	 */
	private static void instantiate(String name, int platformId, List<String> failures) {
		try {
			Object bean = platformId < 0 ? AMBeanFactory.get(name) : AMBeanFactory.get(name, platformId);
			if (bean == null) {
				failures.add(name + ": null");
			}
		} catch (Throwable t) {
			Throwable root = t;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			failures.add(name + (platformId < 0 ? "" : " (platform " + platformId + ")") + ": " + root);
		}
	}

	private static List<File> javaFiles(File dir, List<File> found) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder; that case is treated as an
		// empty folder.
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				javaFiles(f, found);
			} else if (f.getName().endsWith(".java")) {
				found.add(f);
			}
		}
		return found;
	}

	private static String join(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
