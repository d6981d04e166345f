/*
 * Creates one ResourcePluginTorrimex when the class loads, so every caller of getDefault() adds,
 * removes and notifies listeners on the same ResourceListenerManager.
 */
package com.torrimex.ui.resource;

/**
 * Gives the one resource listener manager of the application.
 */
public final class ResourcePluginTorrimex {

	private static final ResourcePluginTorrimex DEFAULT = new ResourcePluginTorrimex();

	private final ResourceListenerManager resourceListenerManager = new ResourceListenerManager();

	private ResourcePluginTorrimex() {
	}

	public static ResourcePluginTorrimex getDefault() {
		return DEFAULT;
	}

	public ResourceListenerManager getResourceListenerManager() {
		return resourceListenerManager;
	}
}
