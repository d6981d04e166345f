package com.zenriza.ui.common.resource;

/**
 * A resource of the workspace, such as a runtime, known by its id.
 */
public interface IResource {

	String getResourceId();
}
