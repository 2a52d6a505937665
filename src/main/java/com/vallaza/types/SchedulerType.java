package com.vallaza.types;

/**
 * Schedule type flags (AM_SCHEDULES.SCHEDULE_TYPE_FLAG) and frequencies (AM_SCHEDULES.FREQUENCY).
 */
public final class SchedulerType {

	/** Due as soon as the scheduler sees it. */
	public static final String START_IMMEDIATE = "START_IMMEDIATE";

	/** Due at the schedule's start date. */
	public static final String START_LATER = "START_LATER";

	public static final String ONCE = "ONCE";
	public static final String HOURLY = "HOURLY";
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";

	private SchedulerType() {
	}
}
