/*
 * Describes one runtime for an editor: its id, its display name, and the host, port and
 * credentials used to reach its engine. getEngine looks the engine up anew through EngineRegistry
 * on each call and wraps the stub, so each caller gets its own AnalyticsEngineWrapper.
 */
package com.zenriza.ui.common.editor.input;

import com.zenriza.engine.log.engine.AnalyticsEngineWrapper;
import com.zenriza.engine.log.engine.EngineRegistry;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input of one runtime: its id, its name and how to reach its engine.
 */
public class RuntimeEditorInput implements IEditorInput {

	private final String runtimeId;
	private final String name;
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	/**
	 * RuntimeEditorApplication passes the same name as both runtimeId and name.
	 */
	public RuntimeEditorInput(String runtimeId, String name, String host, int port, String user, String password) {
		this.runtimeId = runtimeId;
		this.name = name;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * A new client of the runtime's engine, or null when nothing answers on its host and port.
	 */
	public AnalyticsEngineWrapper getEngine() {
		// A failed lookup gives null rather than an exception, so a caller must check for null
		// before use. Remote failures after that come from the wrapper as UncheckedIOException.
		try {
			return new AnalyticsEngineWrapper(EngineRegistry.getDefault().getEngine(host, port, user, password));
		} catch (RemoteException | NotBoundException e) {
			return null;
		}
	}

	public String getRuntimeId() {
		return runtimeId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		// For example, host "localhost" and port 1099 give "localhost:1099".
		return host + ":" + port;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
