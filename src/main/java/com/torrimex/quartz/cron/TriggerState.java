package com.torrimex.quartz.cron;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The states of a scheduler trigger, each with the literal shown to the user.
 */
public enum TriggerState {
	NONE("None"),
	NORMAL("Normal"),
	PAUSED("Paused"),
	COMPLETE("Complete"),
	ERROR("Error"),
	BLOCKED("Blocked"),
	UNKNOWN("Unknown");

	/**
	 * Every state, in declaration order.
	 */
	public static final List<TriggerState> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	private final String literal;

	TriggerState(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}
}
