package com.torrimex.ui.tools;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Helpers shared by the form pages.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * A section with a title bar; the caller sets its client and layout data.
	 */
	public static Section createSection(FormToolkit toolkit, Composite parent, String title) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(title);
		return section;
	}
}
