/*
 * Holds a schedule's id, name, type flag, start date, time zone and job entries as plain
 * properties, with no checks or conversions between them.
 */
package com.vallaza.domain.impl;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A schedule: the definitions it runs, its type flag and the time zone its times are given in.
 */
public class SchedulerBean extends DomainImpl {

	private int scheduleId;
	private String scheduleName;
	private String scheduleTypeFlag;
	private Date startDate;
	/**
	 * startDate is a java.util.Date, an instant with no zone of its own, so this zone is kept
	 * beside it to say in which zone the schedule's times are meant.
	 */
	private TimeZone scheduleTimezone;
	/**
	 * Each entry is a full ScheduleJobBean (id, name, parameters, order, type); the list is stored
	 * and returned by reference.
	 */
	private List<ScheduleJobBean> definitionIDs;

	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getScheduleTypeFlag() {
		return scheduleTypeFlag;
	}

	public void setScheduleTypeFlag(String scheduleTypeFlag) {
		this.scheduleTypeFlag = scheduleTypeFlag;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public TimeZone getScheduleTimezone() {
		return scheduleTimezone;
	}

	public void setScheduleTimezone(TimeZone scheduleTimezone) {
		this.scheduleTimezone = scheduleTimezone;
	}

	public List<ScheduleJobBean> getDefinitionIDs() {
		return definitionIDs;
	}

	public void setDefinitionIDs(List<ScheduleJobBean> definitionIDs) {
		this.definitionIDs = definitionIDs;
	}

}
