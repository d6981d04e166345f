package com.zenriza.engine.log.engine;

import com.zenriza.engine.common.IEngineServerAPIV1_2;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reaches the engines of the runtimes by host and port. User and password identify the caller to
 * engines that ask for them; the engine reached here does not.
 */
public final class EngineRegistry {

	private static final EngineRegistry DEFAULT = new EngineRegistry();

	private static final int[] VERSION_17_1_16 = { 17, 1, 16 };

	private final Logger logger = LogManager.getLogger(getClass());

	private EngineRegistry() {
	}

	public static EngineRegistry getDefault() {
		return DEFAULT;
	}

	public IEngineServerAPIV1_2 getEngine(String host, int port, String user, String password)
			throws RemoteException, NotBoundException {
		return (IEngineServerAPIV1_2) LocateRegistry.getRegistry(host, port).lookup(IEngineServerAPIV1_2.class.getName());
	}

	public List<String> getAllPurge(String host, int port, String user, String password)
			throws RemoteException, NotBoundException {
		return getEngine(host, port, user, password).getAllPurge();
	}

	/**
	 * Whether the runtime's version, compared number by number, is 17.1.16 or later.
	 */
	public boolean isRuntimes17_1_16(String host, int port) throws RemoteException, NotBoundException {
		String[] version = getEngine(host, port, null, null).getVersion().split("\\.");
		for (int i = 0; i < VERSION_17_1_16.length; i++) {
			int number = i < version.length ? Integer.parseInt(version[i].trim()) : 0;
			if (number != VERSION_17_1_16[i]) {
				return number > VERSION_17_1_16[i];
			}
		}
		return true;
	}

	public Map<String, Object> getTriggerDetails(String host, int port, String user, String password,
			String triggerName, String group) throws RemoteException, NotBoundException {
		return getEngine(host, port, user, password).getTriggerDetails(triggerName, group);
	}

	/**
	 * A failure is logged: the trigger is then still listed on the next reload.
	 */
	public void removeJobTrigger(String host, int port, String user, String password, String triggerName,
			String group) {
		try {
			getEngine(host, port, user, password).removeJobTrigger(triggerName, group);
		} catch (RemoteException | NotBoundException e) {
			logger.warn("unexpected", e);
		}
	}

	public void scheduleJobTrigger(String host, int port, String user, String password, String triggerName,
			String group, Map<String, Object> purge, boolean isNew)
			throws RemoteException, NotBoundException, ParseException {
		getEngine(host, port, user, password).scheduleJobTrigger(triggerName, group, purge, isNew);
	}
}
