package com.zenriza.ui.tools.activity;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Builds the controls whose use depends on the user's rights.
 */
public final class ActivityManager {

	private ActivityManager() {
	}

	/**
	 * A button that is enabled only when the user may use it.
	 */
	public static Button createButton(FormToolkit toolkit, Composite parent, int style, String text, boolean enabled) {
		Button button = toolkit.createButton(parent, text, style);
		button.setEnabled(enabled);
		return button;
	}
}
