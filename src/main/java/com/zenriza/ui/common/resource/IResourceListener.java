package com.zenriza.ui.common.resource;

/**
 * Told of the resources that are added, removed, moved or changed.
 */
public interface IResourceListener {

	void resourceAdded(IResource resource);

	void resourceRemoved(IResource resource);

	void resourceMoved(IResource resource);

	void resourceChanged(IResourceChanged resourceChanged);
}
