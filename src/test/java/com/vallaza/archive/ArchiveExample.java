package com.vallaza.archive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;

import com.vallaza.ArchiveEngine;
import com.vallaza.EngineTestSupport;
import com.vallaza.archive.command.ArchiveDefinitionCommand;
import com.vallaza.archive.command.RestoreCommand;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.RestoreBean;
import com.vallaza.command.SchedulerCommand;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.JobStepsBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

/**
 * The README's example (section "Example"): with the engine's bean factory up, creates the example
 * source and archive databases (example/source.sql, example/destination.sql), registers them and
 * the entity's metadata in the home repository (example/repository.sql), then creates an
 * ARCHIVE_PURGE definition through ArchiveDefinitionCommand and schedules it now through
 * SchedulerCommand. The running engine then archives the orders dated before 01/01/2020.
 */
public final class ArchiveExample {

	public static final int SOURCE_REP_ID = 9101;
	public static final int ARCHIVE_REP_ID = 9102;
	public static final int ENTITY_ID = 9101;

	private ArchiveExample() {
	}

	/** Starts the engine (arguments as for ArchiveEngine), sets the example up and schedules it now. */
	public static void main(String[] args) throws Exception {
		ArchiveEngine.main(args);
		loadScripts(new File("example"), new File(System.getProperty("am.data.dir")));
		int definitionId = createDefinition("Example old orders", "01/01/2020");
		System.out.println("Definition " + definitionId + " scheduled: schedule " + scheduleNow(definitionId, "Example now"));
	}

	/**
	 * Runs example/source.sql and example/destination.sql (on emptied databases, so a second call starts the
	 * example afresh), then example/repository.sql on the home repository unless it is registered already.
	 */
	public static void loadScripts(File exampleDir, File dataDir) throws Exception {
		String data = dataDir.getAbsolutePath().replace('\\', '/');
		runH2("jdbc:h2:file:" + data + "/example_src;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", new File(exampleDir, "source.sql"), data);
		runH2("jdbc:h2:file:" + data + "/example_arc;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", new File(exampleDir, "destination.sql"), data);
		File repository = substituted(new File(exampleDir, "repository.sql"), data);
		AMJdbcTemplate home = (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
		if (home.queryForInt("SELECT COUNT(*) FROM AM_DATA_REPOSITORY WHERE REP_ID = " + SOURCE_REP_ID) > 0) {
			return;
		}
		home.execute(
				"RUNSCRIPT FROM '" + repository.getAbsolutePath().replace('\\', '/') + "'");
	}

	/**
	 * The example afresh plus entity id (ids id to id + 9) over the example's orders and lines, shaped as the example
	 * entity, its interim EX_INT_id (ORDER_ID, CUSTOMER, PURGEABLE_FLAG, ORG_ID, DUPLICATE_ROWS1), with the further
	 * entity steps (VALUES rows) and home repository rows given.
	 */
	public static void addOrdersEntity(int id, String steps, String... rows) throws Exception {
		EngineTestSupport.start();
		loadScripts(new File("example"), dataDir());
		AMJdbcTemplate home = EngineTestSupport.homeJdbc();
		if (home.queryForInt("SELECT COUNT(*) FROM XA_ENTITIES WHERE ENTITY_ID = ?", new Object[] { id }) > 0) {
			return;
		}
		String candidate = "'A.ORDER_ID IN (SELECT I.ORDER_ID FROM EX_INT_%1$d I WHERE I.PURGEABLE_FLAG = ''Y'')'";
		List<String> sql = new ArrayList<String>(Arrays.asList(
				"INSERT INTO XA_ENTITIES (ENTITY_ID, ENTITY_NAME, META_APPLICATION_ID, PRODUCT_FAMILY_VERSION_ID, "
						+ "ENTITY_DRIVING_TABLE_ID, GC_REPORT_TYPE) VALUES (%1$d, 'ORDERS_%1$d', 9101, 9100, %1$d, 'S')",
				"INSERT INTO XA_ENTITY_TABLES (ENTITY_TABLE_ID, ENTITY_ID, META_TABLE_ID, PARENT_ENTITY_TABLE_ID, INSERT_ARCHIVE_STMT, "
						+ "DELETE_APPS_STMT, INSERT_ORDER, DELETE_ORDER) VALUES (%1$d, %1$d, 9101, NULL, " + candidate + ", "
						+ candidate + ", 1, 2), (%1$d + 1, %1$d, 9102, %1$d, " + candidate + ", " + candidate + ", 2, 1)",
				"INSERT INTO XA_INTERIMS (INTERIM_ID, ENTITY_ID, PRODUCT_FAMILY_VERSION_ID, INTERIM_NAME, DRIVING_INTERIM_FLAG, "
						+ "SOURCE_FROM_CLAUSE, SOURCE_WHERE_CLAUSE) VALUES (%1$d, %1$d, 9100, 'EX_INT_%1$d', 'Y', 'APPS.ORDERS H', "
						+ "'H.ORDER_DATE < TO_DATE(:ARCHIVE_BEFORE, ''DD-MON-YYYY'')')",
				"INSERT INTO XA_INTERIM_DEFAULT_COLUMNS (DEFAULT_COLUMN_ID, INTERIM_ID, ENTITY_ID, COLUMN_NAME, COLUMN_TYPE, "
						+ "COLUMN_ORDER, SOURCE_SELECT_VALUE, PRIMARY_KEY_COLUMN_FLAG) VALUES "
						+ "(%1$d, %1$d, %1$d, 'ORDER_ID', 'NUMBER(10)', 1, 'H.ORDER_ID', 'Y'), "
						+ "(%1$d + 1, %1$d, %1$d, 'CUSTOMER', 'VARCHAR2(50)', 2, 'H.CUSTOMER', 'N'), "
						+ "(%1$d + 2, %1$d, %1$d, 'PURGEABLE_FLAG', 'VARCHAR2(1)', 3, '''Y''', 'N'), "
						+ "(%1$d + 3, %1$d, %1$d, 'ORG_ID', 'NUMBER(10)', 4, 'NULL', 'N'), "
						+ "(%1$d + 4, %1$d, %1$d, 'DUPLICATE_ROWS1', 'NUMBER(1)', 5, 'NULL', 'N')",
				"INSERT INTO XA_ENTITY_PARAMS (ENTITY_PARAM_ID, ENTITY_ID, PARAM_NAME, PROMPT, PARAM_DATA_TYPE, MANDATORY_FLAG, "
						+ "INTERIM_ID, INTERIM_COLUMN_NAME, PARAM_ORDER) VALUES (%1$d, %1$d, 'ARCHIVE_BEFORE', 'Before', 'DATE', 'Y', "
						+ "%1$d, 'ORDER_DATE', 1)",
				"INSERT INTO XA_ENTITY_STEPS (ENTITY_STEP_ID, ENTITY_ID, STEP_NAME, STEP_TYPE, INTERIM_ID, ENTITY_TABLE_ID, "
						+ "BUSINESS_RULE_ORDER, EXECUTABLE_NAME, ALLOW_DDL) VALUES "
						+ "(%1$d, %1$d, 'CREATE INTERIM TABLE', 'GC', %1$d, NULL, 1, NULL, 'Y'), "
						+ "(%1$d + 1, %1$d, 'INSERT INTO INTERIM TABLE', 'GC', %1$d, NULL, 2, NULL, 'Y'), "
						+ "(%1$d + 2, %1$d, 'INSERT INTO TABLE', 'CTS', NULL, %1$d, 3, NULL, 'Y'), "
						+ "(%1$d + 3, %1$d, 'INSERT INTO TABLE', 'CTS', NULL, %1$d + 1, 4, NULL, 'Y'), "
						+ "(%1$d + 4, %1$d, 'DELETE FROM APPS', 'DFS', NULL, %1$d + 1, 5, NULL, 'Y'), "
						+ "(%1$d + 5, %1$d, 'DELETE FROM APPS', 'DFS', NULL, %1$d, 6, NULL, 'Y'), " + steps));
		sql.addAll(Arrays.asList(rows));
		for (String row : sql) {
			home.update(String.format(row, id));
		}
	}

	/** An ARCHIVE_PURGE definition of the example entity, with "echo pre" / "echo post" around Generate Candidates. */
	public static int createDefinition(String name, String archiveBefore) throws Exception {
		return createDefinition(name, ENTITY_ID, archiveBefore, null);
	}

	/**
	 * As createDefinition(name, archiveBefore), of entity entityId (each of its parameters "&lt;" archiveBefore),
	 * with PAUSE_FLAG on the definition step named pauseStep (none when null).
	 */
	@SuppressWarnings("unchecked")
	public static int createDefinition(String name, int entityId, String archiveBefore, String pauseStep) throws Exception {
		return createDefinition(name, "ARCHIVE_PURGE", ARCHIVE_REP_ID, entityId, archiveBefore, pauseStep, true);
	}

	/** A definition of the process into the destination, with the OS commands "echo pre" / "echo post" on its first step or none. */
	public static int createDefinition(String name, String process, int destRepId, int entityId, String archiveBefore,
			String pauseStep, boolean osCommands) throws Exception {
		return createDefinition(name, process, destRepId, entityId, archiveBefore, pauseStep, osCommands, null);
	}

	/** As above, the entity with the retention policy of its association policy (none when null). */
	public static int createDefinition(String name, String process, int destRepId, int entityId, String archiveBefore,
			String pauseStep, boolean osCommands, AssociatePolicyBean policy) throws Exception {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		command.setUserId(1);
		ArchiveDefinitionBean definition = new ArchiveDefinitionBean();
		definition.setArcDefName(name);
		definition.setArcDefDesc("Archive and purge old orders");
		definition.setUserId(1);
		int processId = command.getProcessDetailsForProcessName(process).get(0).getProcessId();
		definition.setSelectedProcessId(processId);
		definition.setSelectedSrcRepId(SOURCE_REP_ID);
		definition.setSelectedDestRepId(destRepId);

		// The DAO stores each step's *AllowedFlag as the definition's choice: no pause, skip or e-mail
		// notification here, row-count reports where the process offers them.
		List<ProcessStepBean> steps = command.getProcessStepBeans(processId);
		for (ProcessStepBean step : steps) {
			step.setPauseAllowedFlag(step.getProgramDesc().equals(pauseStep));
			step.setSkipAllowedFlag(false);
			step.setNotifyAllowedFlag(false);
		}
		if (osCommands) {
			steps.get(0).setPreProcessCMD("echo pre");
			steps.get(0).setPostprocessCMD("echo post");
		}
		definition.setProcessStepBeanList(steps);

		EntityBean entity = new EntityBean();
		entity.setEntityId(entityId);
		entity.setEnabledType("on");
		entity.setReportType("S");
		if (policy != null) {
			entity.setPolicyId(policy.getPolicyId());
			entity.setEntityPolicyId(policy.getEntityPolicyId());
		}
		List<EntityParamBean> params = command.getEntityParamsList(entityId);
		for (EntityParamBean param : params) {
			for (OperatorBean operator : command.getEntityOperatorList(param.getParamDataType())) {
				if ("<".equals(operator.getOperatorDisplay())) {
					param.setOperatorId(operator.getOperatorId());
				}
			}
			param.setParamValue(archiveBefore);
			param.setParamDisplayValue(archiveBefore);
		}
		entity.setEntityParams(params);
		List<EntityBean> entities = new ArrayList<EntityBean>();
		entities.add(entity);
		definition.setEntitiesList(entities);

		command.insertArcDefnDetails(definition, false);
		return command.getArchiveDefinitionIdByName(name);
	}

	/** A schedule that runs the definition once, now; returns its id. */
	public static int scheduleNow(int definitionId, String scheduleName) {
		SchedulerCommand scheduler = new SchedulerCommand();
		ScheduleJobBean job = new ScheduleJobBean();
		job.setDefId(definitionId);
		scheduler.addScheduleBean(job);
		scheduler.setScheduleName(scheduleName);
		scheduler.createSchedule();
		return scheduler.getScheduleId();
	}

	/** The example's data folder in the test engine's home. */
	public static File dataDir() throws Exception {
		return new File(EngineTestSupport.home(), "data");
	}

	/**
	 * How many connections H2 has reported, in the trace files of the example's data folder, as garbage collected
	 * without having been closed: after a collection, the next connection opened reports those collected since.
	 */
	public static int unclosedConnections() throws Exception {
		System.gc();
		Thread.sleep(500);
		values("src", "SELECT 1");
		int count = 0;
		for (File trace : dataDir().listFiles()) {
			if (trace.getName().endsWith(".trace.db")) {
				count += new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8)
						.split("DbException: The connection was not closed", -1).length - 1;
			}
		}
		return count;
	}

	/**
	 * The example afresh and archived by the engine (definition archiveBefore 01/01/2020: orders 1 and 2 with
	 * lines 11, 12 and 21 in the archive, order 3 left in the source); returns the archive job's id.
	 */
	public static int archivedCycle(String definitionName) throws Exception {
		loadScripts(new File("example"), dataDir());
		int jobId = runNow(createDefinition(definitionName, "01/01/2020"));
		if (!"C".equals(jobDAO().getJob(jobId).getStatusCode())) {
			throw new IllegalStateException("archive job " + jobId + " ended " + jobSteps(jobId));
		}
		return jobId;
	}

	/** Schedules the definition now and runs one scheduler pass; returns the one job it made, ended. */
	public static int runNow(int definitionId) throws Exception {
		int scheduleId = scheduleNow(definitionId, "Run " + definitionId + " now");
		EngineTestSupport.scheduler().runOnce();
		List<Integer> jobIds = jobDAO().getJobIdsForSchedule(scheduleId);
		if (jobIds.size() != 1) {
			throw new IllegalStateException("schedule " + scheduleId + " made jobs " + jobIds);
		}
		return jobIds.get(0);
	}

	/**
	 * A restore definition (JOB_RESTORE, TXN_RESTORE or FULL_RESTORE) from the archive back to the source, saved
	 * through RestoreCommand as the console does: of the archive job archiveJobId (JOB_RESTORE), of the
	 * transactions of restore (TXN_RESTORE). Returns its id.
	 */
	public static int createRestoreDefinition(String process, String name, int archiveJobId, RestoreBean restore) {
		RestoreCommand command = new RestoreCommand();
		ArchiveDefinitionBean definition = new ArchiveDefinitionBean();
		definition.setArcDefName(name);
		definition.setRestoreFlag(true);
		definition.setUserId(1);
		definition.setSelectedProcessId(command.getProcessId(process));
		definition.setSelectedSrcRepId(ARCHIVE_REP_ID);
		definition.setSelectedDestRepId(SOURCE_REP_ID);
		List<ProcessStepBean> steps = new ArchiveDefinitionCommand().getProcessStepBeans(definition.getSelectedProcessId());
		for (ProcessStepBean step : steps) {
			step.setPauseAllowedFlag(false);
			step.setSkipAllowedFlag(false);
			step.setNotifyAllowedFlag(false);
		}
		definition.setProcessStepBeanList(steps);
		if ("JOB_RESTORE".equals(process)) {
			command.insertCycleRestoreDetails(definition, false, archiveJobId);
		} else if ("TXN_RESTORE".equals(process)) {
			command.insertTransRestoreDetails(definition, restore, false);
		} else {
			command.insertFullRestoreDetails(definition, false);
		}
		return command.getRestoreDefId(name, ARCHIVE_REP_ID, SOURCE_REP_ID, definition.getSelectedProcessId(),
				definition.getCreatedDate(), 1);
	}

	/** A TXN_RESTORE definition of the example entity restoring the transactions whose interim column equals value. */
	public static int createTxnRestoreDefinition(String name, String column, String value) {
		RestoreBean restore = new RestoreBean();
		restore.setTransEntityId(ENTITY_ID);
		restore.setTransInterimTableId(ENTITY_ID); // the driving interim EX_ORD_INT has the entity's id
		InterimDefaultColumnBean condition = new InterimDefaultColumnBean();
		condition.setColumnName(column);
		condition.setOperatorDisplay("=");
		condition.setColumnValue(value); // the last condition has no AND/OR after it
		List<InterimDefaultColumnBean> conditions = new ArrayList<InterimDefaultColumnBean>();
		conditions.add(condition);
		restore.setInterimDefaultColumnList(conditions);
		return createRestoreDefinition("TXN_RESTORE", name, 0, restore);
	}

	/** "[step=status, ...]" of a job, in step order. */
	public static String jobSteps(int jobId) {
		List<String> steps = new ArrayList<String>();
		for (JobStepsBean step : jobDAO().getJobSteps(jobId)) {
			steps.add(step.getStepName() + "=" + step.getStatusCode());
		}
		return steps.toString();
	}

	/** The first column of a query on example database "src" or "arc", as "[v1, v2, ...]". */
	public static String values(String database, String sql) throws Exception {
		Connection con = connect(database);
		try {
			List<String> values = new ArrayList<String>();
			ResultSet rs = con.createStatement().executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values.toString();
		} finally {
			con.close();
		}
	}

	/** Runs a statement on example database "src" or "arc". */
	public static void execute(String database, String sql) throws Exception {
		Connection con = connect(database);
		try {
			con.createStatement().execute(sql);
		} finally {
			con.close();
		}
	}

	/** Sets the attribute of the repository to the value; returns the rows updated (1 when it has the attribute). */
	public static int setAttribute(int repId, String name, String value) throws Exception {
		return EngineTestSupport.homeJdbc().update("UPDATE AM_DATA_REP_ATTR_VALUES SET ATTR_VALUE = ? WHERE REP_ID = ?"
				+ " AND ATTR_ID = (SELECT ATTR_ID FROM AM_DATA_REP_ATTR WHERE ATTR_NAME = ?)", value, repId, name);
	}

	private static Connection connect(String database) throws Exception {
		String data = dataDir().getAbsolutePath().replace('\\', '/');
		return DriverManager.getConnection("jdbc:h2:file:" + data + "/example_" + database
				+ ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", "SA", "");
	}

	private static JobDAO jobDAO() {
		return (JobDAO) AMBeanFactory.get("jobDao");
	}

	private static void runH2(String url, File script, String data) throws Exception {
		Connection con = DriverManager.getConnection(url, "SA", "");
		try {
			con.createStatement().execute("DROP ALL OBJECTS");
		} finally {
			con.close();
		}
		RunScript.execute(url, "SA", "", substituted(script, data).getPath(), StandardCharsets.UTF_8, false);
	}

	private static File substituted(File script, String data) throws Exception {
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).replace("${DATA}", data);
		File out = File.createTempFile(script.getName(), ".sql");
		out.deleteOnExit();
		Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return out;
	}
}
