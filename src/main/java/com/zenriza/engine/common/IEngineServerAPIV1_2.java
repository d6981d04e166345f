package com.zenriza.engine.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * The remote API of a runtime's engine, served over Java RMI under this interface's name.
 */
public interface IEngineServerAPIV1_2 extends Remote {

	/**
	 * Answers a map from FunctionType names to their parameters with a map holding each result
	 * under the same name.
	 */
	Map<String, Object> get(Map<String, Object> question) throws RemoteException;

	/**
	 * Runs the console command under "singleCommand", unless it is listed under
	 * "disableCommands", and answers its output under "singleResult".
	 */
	Map<String, Object> invokeCommand(Map<String, Object> command) throws RemoteException;

	String getVersion() throws RemoteException;

	/**
	 * The names of the purge triggers.
	 */
	List<String> getAllPurge() throws RemoteException;

	/**
	 * The details of a trigger looked up by name alone, as runtimes before 17.1.16 give them.
	 */
	Map<String, Object> getTriggerDetail(String triggerName) throws RemoteException;

	/**
	 * The details of the trigger of that name in that group, or null when there is none.
	 */
	Map<String, Object> getTriggerDetails(String triggerName, String group) throws RemoteException;

	void removeJobTrigger(String triggerName, String group) throws RemoteException;

	/**
	 * Schedules the purge as a new trigger of that name and group, or when isNew is false
	 * reschedules the trigger there is. A cron expression that does not parse is refused.
	 */
	void scheduleJobTrigger(String triggerName, String group, Map<String, Object> purge, boolean isNew)
			throws RemoteException, ParseException;
}
