/*
 * Carries what PurgeEditor needs to reach one purge trigger: the runtime's host, port and
 * credentials, the trigger name as id, and whether to create or reschedule it. Every field is set
 * once in the constructor.
 */
package com.zenriza.quartz.cron.editor.editor.input;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input of one purge of a runtime: the id is the name of its trigger, and isNew tells
 * that the runtime has no such trigger yet.
 */
public class PurgeEditorInput implements IEditorInput {

	private final String name;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final String id;
	/**
	 * Boxed: PurgeEditor.init assigns isNew() to a boolean field, so a null here throws a
	 * NullPointerException when the editor opens.
	 */
	private final Boolean isNew;

	public PurgeEditorInput(String name, String host, int port, String user, String password, String id,
			Boolean isNew) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.id = id;
		this.isNew = isNew;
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

	public String getId() {
		return id;
	}

	public Boolean isNew() {
		return isNew;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean exists() {
		// With exists() false and getPersistable() null, the workbench neither lists this input
		// among recent editors nor restores it on restart.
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
		// The tooltip repeats the display name, whereas RuntimeEditorInput shows host:port.
		return name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
