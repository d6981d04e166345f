package com.torrimex.quartz.cron;

/**
 * The end statuses of a session run that a purge may select, each with the literal shown to the
 * user.
 */
public enum RuntimeStatus {
	DEAD("Dead"),
	KILLED("Killed"),
	ERROR("Error"),
	DONE("Done");

	private final String literal;

	RuntimeStatus(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}
}
