package com.zenriza.engine.core.common;

/**
 * The names of the parameters that go with a FunctionType in the engine's maps.
 */
public enum ParameterType {
	lastAccessTime,
	path,
	ip,
	port
}
