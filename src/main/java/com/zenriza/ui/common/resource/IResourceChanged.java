package com.zenriza.ui.common.resource;

/**
 * The change of a resource, as passed to IResourceListener.resourceChanged.
 */
public interface IResourceChanged {
}
