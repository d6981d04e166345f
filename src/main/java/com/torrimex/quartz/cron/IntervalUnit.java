package com.torrimex.quartz.cron;

/**
 * The units of a daily interval trigger's repeat interval.
 */
public enum IntervalUnit {
	SECOND,
	MINUTE,
	HOUR
}
