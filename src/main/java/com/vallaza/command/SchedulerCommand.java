package com.vallaza.command;

import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.domain.impl.SchedulerBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Console command that schedules definitions and standalone programs: add the definitions with
 * addScheduleBean (a standalone program first gets a definition of its own through
 * createDefinitionForStandAloneProgram), then createSchedule. The schedule is due now; the running
 * engine picks it up on its next pass (AMScheduleHandlerImpl). Rows are written for user 1.
 */
public class SchedulerCommand {

	private static final int USER_ID = 1;

	private static final int HOME_PLATFORM_ID = 1;

	private SchedulerDAO schedulerDAO;

	private List<ScheduleJobBean> scheduleBeans = new ArrayList<ScheduleJobBean>();

	private String scheduleName;

	private int scheduleId = -1;

	public void addScheduleBean(ScheduleJobBean scheduleJobBean) {
		scheduleBeans.add(scheduleJobBean);
	}

	/**
	 * Stores a definition (AM_DEFN, type P) of the standalone program process
	 * scheduleJobBean.getDefId(): one AM_DEFN_STEPS row per step of the process and the bean's
	 * parameter values in AM_DEFN_STEP_PARAMS (on the step of the parameter's program); then
	 * points the bean at the new definition. A parameter IndexImportFileAbsolutePath (Import Index
	 * Columns) has its file copied to the program's working copy tmp/<definition id>.csv under mainPath;
	 * a missing file is not copied, and the program's step ends E on the missing working copy.
	 */
	@SuppressWarnings("unchecked")
	public void createDefinitionForStandAloneProgram(ScheduleJobBean scheduleJobBean) throws IOException {
		AMJdbcTemplate template = getAmJdbcTemplate();
		int processId = scheduleJobBean.getDefId();
		int defnId = template.queryForInt("FRAMEWORK#DEFN_ID#SELECT", HOME_PLATFORM_ID, new Object[] {});
		String name = scheduleJobBean.getDefName() == null ? "Program " + processId : scheduleJobBean.getDefName();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		template.update("FRAMEWORK#STANDALONE_DEFN#INSERT", HOME_PLATFORM_ID, new Object[] { defnId, name,
				scheduleJobBean.getDefDescription(), processId, scheduleJobBean.getDatedDefnId(), USER_ID, USER_ID, now,
				USER_ID, now });

		List<Map<String, Object>> processSteps = template.queryForList("FRAMEWORK#PROCESS_STEPS#SELECT",
				HOME_PLATFORM_ID, new Object[] { processId });
		Map<Integer, Integer> stepOfProgram = new HashMap<Integer, Integer>();
		int firstStepId = -1;
		for (Map<String, Object> processStep : processSteps) {
			int defnStepId = template.queryForInt("FRAMEWORK#DEFN_STEP_ID#SELECT", HOME_PLATFORM_ID, new Object[] {});
			int programId = ((Number) processStep.get("PROGRAM_ID")).intValue();
			template.update("FRAMEWORK#DEFN_STEP#INSERT", HOME_PLATFORM_ID, new Object[] { defnStepId, defnId,
					processStep.get("STEP_ID"), programId, processStep.get("STEP_NAME"), processStep.get("STEP_SEQ"),
					processStep.get("NOTIFY_FLAG"), processStep.get("PAUSE_FLAG"), USER_ID, now });
			if (firstStepId < 0) {
				firstStepId = defnStepId;
			}
			if (!stepOfProgram.containsKey(programId)) {
				stepOfProgram.put(programId, defnStepId);
			}
		}
		if (scheduleJobBean.getParams() != null && firstStepId > 0) {
			for (ProgramParamBean param : scheduleJobBean.getParams()) {
				Integer defnStepId = null;
				List<Map<String, Object>> owner = template.queryForList("FRAMEWORK#PROGRAM_PARAM_PROGRAM#SELECT",
						HOME_PLATFORM_ID, new Object[] { param.getProgramParamId() });
				if (!owner.isEmpty()) {
					defnStepId = stepOfProgram.get(((Number) owner.get(0).get("PROGRAM_ID")).intValue());
				}
				template.update("FRAMEWORK#DEFN_STEP_PARAM#INSERT", HOME_PLATFORM_ID, new Object[] {
						defnStepId != null ? defnStepId : firstStepId,
						param.getProgramParamId() > 0 ? Integer.valueOf(param.getProgramParamId()) : null,
						param.getParamName(), param.getParamValue(), param.getParamValue(), USER_ID, now });
				if ("IndexImportFileAbsolutePath".equals(param.getParamName()) && Files.exists(Paths.get(param.getParamValue()))) {
					Files.copy(Paths.get(param.getParamValue()), Paths.get(AMBeanFactory.mainPath, "tmp", defnId + ".csv"));
				}
			}
		}
		scheduleJobBean.setDefId(defnId);
	}

	/** Stores the schedule of the added definitions (one AM_SCHEDULES row each), due now. */
	public void createSchedule() {
		SchedulerBean bean = new SchedulerBean();
		bean.setScheduleName(scheduleName);
		bean.setDefinitionIDs(new ArrayList<ScheduleJobBean>(scheduleBeans));
		if (schedulerDAO == null) {
			schedulerDAO = (SchedulerDAO) AMBeanFactory.get("schedulerDAO");
		}
		scheduleId = schedulerDAO.createSchedule(bean, USER_ID);
	}

	private AMJdbcTemplate getAmJdbcTemplate() {
		return (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
	}

	public void setSchedulerDAO(SchedulerDAO schedulerDAO) {
		this.schedulerDAO = schedulerDAO;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	/** Id of the schedule stored by createSchedule, -1 before. */
	public int getScheduleId() {
		return scheduleId;
	}
}
