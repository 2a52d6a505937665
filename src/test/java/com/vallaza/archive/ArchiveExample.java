package com.vallaza.archive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import com.vallaza.ArchiveEngine;
import com.vallaza.archive.command.ArchiveDefinitionCommand;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.command.SchedulerCommand;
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

	/** Runs example/source.sql and example/destination.sql, then example/repository.sql on the home repository. */
	public static void loadScripts(File exampleDir, File dataDir) throws Exception {
		String data = dataDir.getAbsolutePath().replace('\\', '/');
		runH2("jdbc:h2:file:" + data + "/example_src;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", new File(exampleDir, "source.sql"), data);
		runH2("jdbc:h2:file:" + data + "/example_arc;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", new File(exampleDir, "destination.sql"), data);
		File repository = substituted(new File(exampleDir, "repository.sql"), data);
		((AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME)).execute(
				"RUNSCRIPT FROM '" + repository.getAbsolutePath().replace('\\', '/') + "'");
	}

	/** An ARCHIVE_PURGE definition of the example entity, with "echo pre" / "echo post" around Generate Candidates. */
	@SuppressWarnings("unchecked")
	public static int createDefinition(String name, String archiveBefore) throws Exception {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		command.setUserId(1);
		ArchiveDefinitionBean definition = new ArchiveDefinitionBean();
		definition.setArcDefName(name);
		definition.setArcDefDesc("Archive and purge old orders");
		definition.setUserId(1);
		int processId = command.getProcessDetailsForProcessName("ARCHIVE_PURGE").get(0).getProcessId();
		definition.setSelectedProcessId(processId);
		definition.setSelectedSrcRepId(SOURCE_REP_ID);
		definition.setSelectedDestRepId(ARCHIVE_REP_ID);

		// The DAO stores each step's *AllowedFlag as the definition's choice: no pause, skip or e-mail
		// notification here, row-count reports where the process offers them.
		List<ProcessStepBean> steps = command.getProcessStepBeans(processId);
		for (ProcessStepBean step : steps) {
			step.setPauseAllowedFlag(false);
			step.setSkipAllowedFlag(false);
			step.setNotifyAllowedFlag(false);
		}
		steps.get(0).setPreProcessCMD("echo pre");
		steps.get(0).setPostprocessCMD("echo post");
		definition.setProcessStepBeanList(steps);

		EntityBean entity = new EntityBean();
		entity.setEntityId(ENTITY_ID);
		entity.setEnabledType("on");
		entity.setReportType("S");
		List<EntityParamBean> params = command.getEntityParamsList(ENTITY_ID);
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

	private static void runH2(String url, File script, String data) throws Exception {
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
