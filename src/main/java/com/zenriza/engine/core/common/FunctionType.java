package com.zenriza.engine.core.common;

/**
 * The functions that the engine answers through get: a question map holds the function's name
 * with its parameters, and the answer map holds the result under the same name.
 */
public enum FunctionType {
	getAllThreads,
	getConnectedClient,
	getInetAddress,
	getMonitoringSummary,
	doesDirectoryExist,
	ping
}
