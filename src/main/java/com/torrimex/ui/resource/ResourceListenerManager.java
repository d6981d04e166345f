package com.torrimex.ui.resource;

import com.zenriza.ui.common.resource.IResource;
import com.zenriza.ui.common.resource.IResourceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the resource listeners and tells each of them when a resource is removed. Listeners may
 * come and go while a notification runs, from any thread.
 */
public class ResourceListenerManager {

	private final List<IResourceListener> listeners = new CopyOnWriteArrayList<>();

	public void addResourceListener(IResourceListener listener) {
		listeners.add(listener);
	}

	public void removeResourceListener(IResourceListener listener) {
		listeners.remove(listener);
	}

	public void fireResourceRemoved(IResource resource) {
		for (IResourceListener listener : listeners) {
			listener.resourceRemoved(resource);
		}
	}
}
