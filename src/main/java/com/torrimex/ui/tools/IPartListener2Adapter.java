package com.torrimex.ui.tools;

import org.eclipse.ui.IPartListener2;

/**
 * A part listener whose methods do nothing (IPartListener2 gives every method an empty default),
 * so that a subclass overrides only the events it needs.
 */
public class IPartListener2Adapter implements IPartListener2 {
}
