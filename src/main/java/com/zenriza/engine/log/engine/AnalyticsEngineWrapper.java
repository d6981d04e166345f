/*
 * Forwards three engine calls to the RMI stub it was given, each in the same try/catch shape. Code
 * that gets a wrapper from RuntimeEditorInput.getEngine therefore declares no RemoteException.
 */
package com.zenriza.engine.log.engine;

import com.zenriza.engine.common.IEngineServerAPIV1_2;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Client of one runtime's engine. A remote failure is thrown as an UncheckedIOException whose
 * cause is the RemoteException.
 */
public class AnalyticsEngineWrapper {

	/**
	 * Fixed at construction; RuntimeEditorInput.getEngine looks up a fresh stub for each new
	 * wrapper.
	 */
	private final IEngineServerAPIV1_2 engine;

	public AnalyticsEngineWrapper(IEngineServerAPIV1_2 engine) {
		this.engine = engine;
	}

	public Map<String, Object> get(Map<String, Object> question) {
		try {
			return engine.get(question);
		} catch (RemoteException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Map<String, Object> invokeCommand(Map<String, Object> command) {
		try {
			return engine.invokeCommand(command);
		} catch (RemoteException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Map<String, Object> getTriggerDetail(String triggerName) {
		try {
			return engine.getTriggerDetail(triggerName);
		} catch (RemoteException e) {
			throw new UncheckedIOException(e);
		}
	}
}
