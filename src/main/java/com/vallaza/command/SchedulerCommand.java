package com.vallaza.command;

import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.domain.impl.SchedulerBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.types.SchedulerType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Console command that schedules definitions and standalone programs: add the definitions with
 * addScheduleBean (a standalone program first gets a definition of its own through
 * createDefinitionForStandAloneProgram), then createSchedule. Without a start date the schedule
 * starts immediately; the running engine picks it up on its next pass (AMScheduleHandlerImpl).
 */
public class SchedulerCommand {

	private SchedulerDAO schedulerDAO;

	private List<ScheduleJobBean> scheduleBeans = new ArrayList<ScheduleJobBean>();

	private String scheduleName;

	private String frequency = SchedulerType.ONCE;

	private int interval = 1;

	private Date startDate;

	private int userId = 1;

	private int homePlatformId = 1;

	private int scheduleId = -1;

	public void addScheduleBean(ScheduleJobBean scheduleJobBean) {
		scheduleBeans.add(scheduleJobBean);
	}

	/**
	 * Stores a definition (AM_DEFN, type P) of the standalone program process
	 * scheduleJobBean.getDefId(): one AM_DEFN_STEPS row per step of the process and the bean's
	 * parameter values in AM_DEFN_STEP_PARAMS (on the step of the parameter's program); then
	 * points the bean at the new definition.
	 */
	@SuppressWarnings("unchecked")
	public void createDefinitionForStandAloneProgram(ScheduleJobBean scheduleJobBean) {
		AMJdbcTemplate template = getAmJdbcTemplate();
		int processId = scheduleJobBean.getDefId();
		int defnId = template.queryForInt("FRAMEWORK#DEFN_ID#SELECT", homePlatformId, new Object[] {});
		String name = scheduleJobBean.getDefName() == null ? "Program " + processId : scheduleJobBean.getDefName();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		template.update("FRAMEWORK#STANDALONE_DEFN#INSERT", homePlatformId, new Object[] { defnId, name,
				scheduleJobBean.getDefDescription(), processId, scheduleJobBean.getDatedDefnId(), userId, userId, now,
				userId, now });

		List<Map<String, Object>> processSteps = template.queryForList("FRAMEWORK#PROCESS_STEPS#SELECT",
				homePlatformId, new Object[] { processId });
		Map<Integer, Integer> stepOfProgram = new HashMap<Integer, Integer>();
		int firstStepId = -1;
		for (Map<String, Object> processStep : processSteps) {
			int defnStepId = template.queryForInt("FRAMEWORK#DEFN_STEP_ID#SELECT", homePlatformId, new Object[] {});
			int programId = ((Number) processStep.get("PROGRAM_ID")).intValue();
			template.update("FRAMEWORK#DEFN_STEP#INSERT", homePlatformId, new Object[] { defnStepId, defnId,
					processStep.get("STEP_ID"), programId, processStep.get("STEP_NAME"), processStep.get("STEP_SEQ"),
					processStep.get("NOTIFY_FLAG"), processStep.get("PAUSE_FLAG"), userId, now });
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
						homePlatformId, new Object[] { param.getProgramParamId() });
				if (!owner.isEmpty()) {
					defnStepId = stepOfProgram.get(((Number) owner.get(0).get("PROGRAM_ID")).intValue());
				}
				template.update("FRAMEWORK#DEFN_STEP_PARAM#INSERT", homePlatformId, new Object[] {
						defnStepId != null ? defnStepId : firstStepId,
						param.getProgramParamId() > 0 ? Integer.valueOf(param.getProgramParamId()) : null,
						param.getParamName(), param.getParamValue(), param.getParamValue(), userId, now });
			}
		}
		scheduleJobBean.setDefId(defnId);
		if (scheduleJobBean.getType() == null) {
			scheduleJobBean.setType("P");
		}
	}

	/**
	 * Stores the schedule of the added definitions (one AM_SCHEDULES row each), due at the start
	 * date, or now when none is set.
	 */
	public void createSchedule() {
		SchedulerBean bean = new SchedulerBean();
		bean.setScheduleName(scheduleName);
		bean.setScheduleTypeFlag(startDate == null ? SchedulerType.START_IMMEDIATE : SchedulerType.START_LATER);
		bean.setStartDate(startDate);
		bean.setScheduleTimezone(TimeZone.getDefault());
		int order = 1;
		for (ScheduleJobBean defn : scheduleBeans) {
			if (defn.getSelectedOrder() <= 0) {
				defn.setSelectedOrder(order);
			}
			order++;
		}
		bean.setDefinitionIDs(new ArrayList<ScheduleJobBean>(scheduleBeans));
		if (schedulerDAO == null) {
			schedulerDAO = (SchedulerDAO) AMBeanFactory.get("schedulerDAO");
		}
		scheduleId = schedulerDAO.createSchedule(bean, userId, frequency, interval);
	}

	private AMJdbcTemplate getAmJdbcTemplate() {
		return (AMJdbcTemplate) AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
	}

	public SchedulerDAO getSchedulerDAO() {
		return schedulerDAO;
	}

	public void setSchedulerDAO(SchedulerDAO schedulerDAO) {
		this.schedulerDAO = schedulerDAO;
	}

	public List<ScheduleJobBean> getScheduleBeans() {
		return scheduleBeans;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getFrequency() {
		return frequency;
	}

	/** SchedulerType.ONCE (default), HOURLY, DAILY, WEEKLY or MONTHLY. */
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public int getInterval() {
		return interval;
	}

	/** Number of frequency units between two runs. */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/** Id of the schedule stored by createSchedule, -1 before. */
	public int getScheduleId() {
		return scheduleId;
	}
}
